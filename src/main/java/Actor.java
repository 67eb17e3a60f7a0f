import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player, an NPC, a monster or the return marker. Its type is its record in /x.spr: the
 * sheet, frame and collision box, frames, speed, stats, hostility and scripts.
 *
 * Facings: 1 down (+y), 2 left (-x), 3 up (-y), 4 right (+x). Move directions: 1 up, 2 right,
 * 3 down, 4 left, 5 up-left, 6 up-right, 7 down-left, 8 down-right.
 */
public class Actor
{
	public int id;

	/** 1 marks the player. */
	public int kind;

	public int x;

	public int y;

	public int screenX;

	public int screenY;

	public byte facing = 1;

	public int moveMode = 1;

	/** The two parts of a diagonal move direction. */
	public int[] dirs = new int[2];

	public int speed;

	public int frameW;

	public int frameH;

	public int boxOffX;

	public int boxOffY;

	public int boxW;

	public int boxH;

	public int frameCount;

	public int animIndex;

	/** It wanders (it has a speed). */
	public boolean moving;

	/** It turns, wanders and attacks; the return marker is inactive. */
	public boolean active = true;

	public boolean isHostile;

	public String interactScript;

	public String deathScript;

	public int level;

	public int exp;

	public int gold;

	public int hp;

	public int maxHp;

	public int mp;

	public int maxMp;

	public int stamina;

	public int maxStamina;

	public int power;

	public int defense;

	public int hitRate;

	public int upgradePoints;

	public int skillPoints;

	public int str;

	public int agi;

	public int vit;

	public int ene;

	public int selectedSkill;

	/** 0 idle; otherwise the action under way: 3 the player's skill, 1 a monster's attack. */
	public int actionState;

	private int actionTime;

	private boolean hitPending;

	private int hitTime;

	private String bubble;

	private int bubbleTime;

	private int drawX;

	private int drawY;

	private Image[] frames;

	public Actor(int type, int id)
	{
		this.id = id;
		String sheet = null;

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainGame.spriteData));
			// Records are read in turn up to the wanted one.
			for (int i = 0; i <= type; i++)
			{
				sheet = readName(in);
				this.frameW = in.readUnsignedByte();
				this.frameH = in.readUnsignedByte();
				this.boxOffX = in.readUnsignedByte();
				this.boxOffY = in.readUnsignedByte();
				this.boxW = in.readUnsignedByte();
				this.boxH = in.readUnsignedByte();
				this.frameCount = in.readUnsignedByte();
				this.speed = in.readUnsignedByte();
				this.maxHp = in.readShort();
				this.maxMp = in.readShort();
				this.maxStamina = in.readShort();
				this.power = in.readShort();
				this.defense = in.readShort();
				this.hitRate = in.readShort();
				this.level = in.readShort();
				this.str = in.readShort();
				this.agi = in.readShort();
				this.vit = in.readShort();
				this.ene = in.readShort();
				this.isHostile = in.readByte() != 0;
				this.interactScript = readName(in);
				this.deathScript = readName(in);
			}
		} catch (Exception e)
		{
		}

		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.stamina = this.maxStamina;
		this.moving = this.speed > 0;

		PakArchive archive = MainGame.pakArchive;
		if (archive.findEntry(sheet) < 0)
		{
			archive = MainGame.commonArchive;
		}
		this.frames = MainGame.loadCachedImages(archive, sheet, this.frameW, this.frameH);
	}

	/**
	 * A copy of the actor's place, size, movement and identity, used to probe ahead.
	 */
	public Actor(Actor actor)
	{
		this.id = actor.id;
		this.kind = actor.kind;
		this.x = actor.x;
		this.y = actor.y;
		this.facing = actor.facing;
		this.moveMode = actor.moveMode;
		this.speed = actor.speed;
		this.frameW = actor.frameW;
		this.frameH = actor.frameH;
		this.boxOffX = actor.boxOffX;
		this.boxOffY = actor.boxOffY;
		this.boxW = actor.boxW;
		this.boxH = actor.boxH;
		this.isHostile = actor.isHostile;
		this.hp = actor.hp;
	}

	private static String readName(DataInputStream in) throws Exception
	{
		byte[] name = new byte[in.readUnsignedByte()];
		if (name.length == 0)
		{
			return null;
		}
		in.readFully(name);
		return new String(name);
	}

	/**
	 * Faces 1-4; a diagonal move direction faces its side, left or right.
	 */
	public void turn(int direction)
	{
		if (direction == 5 || direction == 7)
		{
			direction = 2;
		} else if (direction == 6 || direction == 8)
		{
			direction = 4;
		}
		this.facing = (byte) direction;
	}

	/**
	 * Faces along a move direction; a diagonal one also gives its vertical and horizontal parts.
	 */
	public void setMoveDir(int direction)
	{
		switch (direction)
		{
		case 1:
			turn(3);
			break;
		case 2:
			turn(4);
			break;
		case 3:
			turn(1);
			break;
		case 4:
			turn(2);
			break;
		default:
			this.dirs[0] = direction < 7 ? 1 : 3;
			this.dirs[1] = direction % 2 == 1 ? 4 : 2;
			turn(direction);
			break;
		}
	}

	private int stepX(int direction)
	{
		return direction == 2 ? this.speed : direction == 4 ? -this.speed : 0;
	}

	/**
	 * Vertical steps are halved in diagonal modes, as canPlaceAt and scrollCamera halve them.
	 */
	private int stepY(int direction)
	{
		int step = this.moveMode > 4 ? this.speed / 2 : this.speed;
		return direction == 3 ? step : direction == 1 ? -step : 0;
	}

	private void nextFrame()
	{
		if (++this.animIndex >= this.frameCount)
		{
			this.animIndex = 0;
		}
	}

	/**
	 * Moves in the world while the camera scrolls, so the screen place stays.
	 */
	public void move(int direction)
	{
		this.x += stepX(direction);
		this.y += stepY(direction);
		nextFrame();
	}

	/**
	 * Moves in the world and on the screen, keeping the screen place inside the bounds.
	 */
	public void clipTo(int direction, int left, int top, int right, int bottom)
	{
		int newX = Math.max(left, Math.min(right - this.frameW, this.screenX + stepX(direction)));
		int newY = Math.max(top, Math.min(bottom - this.frameH, this.screenY + stepY(direction)));

		this.x += newX - this.screenX;
		this.y += newY - this.screenY;
		this.screenX = newX;
		this.screenY = newY;
		nextFrame();
	}

	/**
	 * Back to the origin, idle.
	 */
	public void reset()
	{
		this.x = 0;
		this.y = 0;
		this.screenX = 0;
		this.screenY = 0;
		this.animIndex = 0;
		this.actionState = 0;
	}

	public boolean containsPoint(int pointX, int pointY)
	{
		return pointX >= this.x + this.boxOffX && pointX < this.x + this.boxOffX + this.boxW
				&& pointY >= this.y + this.boxOffY && pointY < this.y + this.boxOffY + this.boxH;
	}

	/**
	 * Starts an action that lasts length ms, when none is under way; its hit goes through
	 * MainGame.attackActor. The player's skill costs its MP (sk.g column 5), or does not start.
	 */
	public void apply(byte action, int length)
	{
		if (this.actionState != 0)
		{
			return;
		}

		if (action == 3)
		{
			int cost = MainGame.getSkillStat(this.selectedSkill, 5);
			if (this.mp < cost)
			{
				return;
			}
			this.mp -= cost;
		}

		this.actionState = action;
		this.actionTime = length;
		this.hitPending = true;
	}

	/**
	 * A hit's reaction: the actor flashes.
	 */
	public void strike()
	{
		this.hitTime = 300;
	}

	public void showMessage(String text, int duration)
	{
		this.bubble = text;
		this.bubbleTime = duration;
	}

	/**
	 * One frame: the action's hit, then its time, and the flash's and bubble's.
	 */
	public void tick()
	{
		if (this.actionState != 0)
		{
			if (this.hitPending)
			{
				this.hitPending = false;
				((MainGame) Menu.owner).attackActor(this);
			}
			this.actionTime -= MainGame.frameDelay;
			if (this.actionTime <= 0)
			{
				this.actionState = 0;
			}
		}
		this.hitTime -= MainGame.frameDelay;
		this.bubbleTime -= MainGame.frameDelay;
	}

	public void draw(Graphics g, int cameraX, int cameraY)
	{
		this.drawX = this.x + cameraX;
		this.drawY = this.y + cameraY;

		int frame = (this.facing - 1) * this.frameCount + this.animIndex;
		if (this.frames != null && frame >= 0 && frame < this.frames.length)
		{
			g.drawImage(this.frames[frame], this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
		}

		if (this.hitTime > 0)
		{
			g.setColor(0xFFFFFF);
			g.drawRect(this.drawX, this.drawY, this.frameW - 1, this.frameH - 1);
		}

		// The action shows as a flash on the side the actor faces.
		if (this.actionState != 0)
		{
			g.setColor(this.kind == 1 ? 0xFFFF00 : 0xFF4000);
			int flashX = this.drawX + this.frameW / 2 - 3;
			int flashY = this.drawY + this.frameH / 2 - 3;
			flashX += this.facing == 2 ? -this.frameW : this.facing == 4 ? this.frameW : 0;
			flashY += this.facing == 1 ? this.frameH : this.facing == 3 ? -this.frameH : 0;
			g.fillRect(flashX, flashY, 6, 6);
		}
	}

	/**
	 * The bubble over the actor, drawn on top of everything.
	 */
	public void draw(Graphics g)
	{
		if (this.bubbleTime <= 0 || this.bubble == null)
		{
			return;
		}

		int width = MainGame.measureText(this.bubble, MainGame.smallFont) + 6;
		int height = MainGame.smallFont.getHeight() + 4;
		int left = this.drawX + this.frameW / 2 - width / 2;
		int top = this.drawY - height - 2;

		g.setColor(0xFFFFFF);
		g.fillRoundRect(left, top, width, height, 6, 6);
		g.setColor(0);
		g.drawRoundRect(left, top, width, height, 6, 6);
		g.drawString(this.bubble, left + 3, top + 2, Graphics.TOP | Graphics.LEFT);
	}
}
