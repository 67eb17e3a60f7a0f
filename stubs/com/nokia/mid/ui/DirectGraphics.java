package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * flipped or turned through MIDP 2.0's drawRegion. Nokia turns counter-clockwise, MIDP clockwise.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	public static final int FLIP_VERTICAL = 16384;

	private Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform;

		switch (manipulation)
		{
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case FLIP_HORIZONTAL | FLIP_VERTICAL:
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 90:
			transform = Sprite.TRANS_ROT270;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}

		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
