import javax.microedition.lcdui.Graphics;

/**
 * A short animation in the world. Type 0, the death effect: a ring that grows from the victim's
 * centre to its size.
 */
public class Effect
{
	private static final int FRAMES = 8;

	public boolean done;

	private int x;

	private int y;

	private int size;

	private int frame;

	public Effect(byte type, Actor actor, MainGame game, int x, int y)
	{
		this.x = x;
		this.y = y;
		this.size = actor.frameW;
	}

	public void advance()
	{
		this.frame++;
		this.done = this.frame >= FRAMES;
	}

	public void draw(Graphics g, int cameraX, int cameraY)
	{
		if (this.done)
		{
			return;
		}

		int radius = this.size * (this.frame + 1) / FRAMES;
		g.setColor(0xFFFFFF);
		g.drawArc(this.x + cameraX - radius, this.y + cameraY - radius, radius * 2, radius * 2, 0, 360);
		g.setColor(0xFF8000);
		g.drawArc(this.x + cameraX - radius / 2, this.y + cameraY - radius / 2, radius, radius, 0, 360);
	}
}
