import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as a player does and brings it to a screen, through the emulator's keys.
 */
public final class Play
{
	public static final int LEFT_SOFT = -6;

	public static final int RIGHT_SOFT = -7;

	public static final int FIRE = 53;

	public static final int UP = -1;

	public static final int DOWN = -2;

	public static final int LEFT = -3;

	public static final int RIGHT = -4;

	/** Starts the MIDlet with empty stores and waits for the title screen. */
	public static MainGame title()
	{
		return title(true);
	}

	/** The same; with freshStores false on what the last run stored. */
	public static MainGame title(boolean freshStores)
	{
		launch(freshStores);
		waitFor(() -> MainGame.gameState == 101);
		return (MainGame) Emulator.current();
	}

	/** Starts the MIDlet. */
	public static void launch(boolean freshStores)
	{
		// The game loop never ends by itself, so the last run's is stopped before the next.
		Displayable shown = Emulator.current();
		if (shown instanceof MainGame)
		{
			try
			{
				Field thread = MainGame.class.getDeclaredField("gameThread");
				thread.setAccessible(true);
				Thread loop = (Thread) thread.get(shown);
				loop.stop();
				loop.join();
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}
		MainGame.phase = 0;
		if (freshStores)
		{
			Emulator.start("AppMidlet");
		}
		else
		{
			Emulator.restart("AppMidlet");
		}
	}

	/** From the title, the role list (state 38). */
	public static MainGame roles()
	{
		MainGame game = title();
		Emulator.key(FIRE);
		Emulator.key(FIRE);
		return game;
	}

	/** Stores a new role with the name through the form, back on the role list. */
	public static void newRole(MainGame game, String name)
	{
		game.slotMenu.selectedValue = 0;
		Emulator.key(FIRE);
		game.nameField.setString(name);
		Emulator.key(RIGHT_SOFT);
		waitFor(() -> Emulator.current() == game);
	}

	/** A new game of a new role, in play in the town. */
	public static MainGame town()
	{
		MainGame game = roles();
		newRole(game, "Hero");
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		idle();
		return game;
	}

	/** From the town, through its trigger, in play in the field. */
	public static void field(MainGame game)
	{
		script(game, "021,12");
		hold(RIGHT, 400);
		waitFor(() -> "/2.s".equals(game.currentMapName));
		idle();
	}

	/** Waits until play goes on with no script running. */
	public static void idle()
	{
		waitFor(() -> MainGame.gameState == 11 && MainGame.phase == 5);
	}

	/**
	 * Runs a script line as a map script would, and waits for the game to be idle again; not for
	 * the lines that start another script (6, g), which only a running script may.
	 */
	public static void script(MainGame game, String line)
	{
		Emulator.flush();
		game.runScriptLine(line);
		idle();
	}

	public static void waitFor(java.util.function.BooleanSupplier condition)
	{
		assertTrue("timed out", Emulator.waitFor(condition, 15000));
	}

	/** Holds a key for ms, as a player holds a direction. */
	public static void hold(int key, long ms)
	{
		Emulator.press(key);
		Emulator.waitFor(() -> false, ms);
		Emulator.release(key);
	}
}
