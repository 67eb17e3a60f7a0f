package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, built on MIDP 2.0.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}

	/**
	 * A mutable image filled with the colour. MIDP 2.0 mutable images are opaque, so the alpha
	 * byte is dropped.
	 */
	public static Image createImage(int width, int height, int argb)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();

		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
