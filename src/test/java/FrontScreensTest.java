/*
 * Drives the MIDlet with emulator key presses from launch to the role list, then checks MainGame's
 * static state and menu objects after each step. Each test starts with a launch through Play,
 * which first stops the previous game loop. Role names go in through the name Form, and the test
 * counts the records in the RMS store RLS.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Start, main menu, help and about, exit, the role list and a new role.
 */
public class FrontScreensTest
{
	@Test
	public void startShowsTheSplashesThenTheTitle()
	{
		Play.launch(true);
		assertEquals(100, MainGame.gameState);
		// Samples one splash pixel so the title frame can be compared with it later; the point
		// must lie where the two screens differ.
		int splash = Emulator.screen().getRGB(88, 110);

		Play.waitFor(() -> MainGame.gameState == 101);
		Emulator.flush();
		assertNotEquals(splash, Emulator.screen().getRGB(88, 110));
		assertTrue(MainGame.menuBackground != null && MainGame.cursorImage != null);
	}

	@Test
	public void anyKeyOpensTheMainMenuAndRightSoftGoesBack()
	{
		MainGame game = Play.title();
		// '3' is used rather than FIRE to show that a key other than a navigation key also leaves
		// the title.
		Emulator.key('3');
		assertEquals(104, MainGame.gameState);
		assertArrayEquals(MainGame.mainMenuItems, game.mainMenu.labels);

		// UP on the first item leaves the selection at 0, so the main menu does not wrap upward;
		// two DOWNs then reach index 2.
		Emulator.key(Play.UP);
		assertEquals(0, game.mainMenu.getSelected());
		Emulator.key(Play.DOWN);
		Emulator.key(Play.DOWN);
		assertEquals(2, game.mainMenu.getSelected());

		Emulator.key(Play.RIGHT_SOFT);
		assertEquals(101, MainGame.gameState);
	}

	@Test
	public void helpAndAboutShowTheirTextAndGoBack()
	{
		MainGame game = Play.title();
		// FIRE enters the main menu, DOWN selects item 1 and FIRE opens it, which shows
		// aboutText[0] in state 102.
		Emulator.key(Play.FIRE);
		Emulator.key(Play.DOWN);
		Emulator.key(Play.FIRE);
		assertEquals(102, MainGame.gameState);
		// The box's labels are the text wrapped to the screen width less 20 pixels, so this check
		// tracks any change to that margin.
		assertArrayEquals(MainGame.wrapText(MainGame.aboutText[0], MainGame.screenWidth - 20), game.messageMenu.labels);
		Emulator.key(Play.FIRE);
		assertEquals(104, MainGame.gameState);

		// The main menu still has item 1 selected, so one DOWN reaches item 2, which shows
		// aboutText[1].
		Emulator.key(Play.DOWN);
		Emulator.key(Play.FIRE);
		assertEquals(MainGame.wrapText(MainGame.aboutText[1], MainGame.screenWidth - 20)[0], game.messageMenu.labels[0]);
		// The about text is longer than the box: down scrolls it.
		Emulator.key(Play.DOWN);
		assertEquals(1, game.messageMenu.firstRow);
		Emulator.key(Play.RIGHT_SOFT);
		assertEquals(104, MainGame.gameState);
		// Leaving sets the message menu to null rather than keeping it hidden.
		assertNull(game.messageMenu);
	}

	@Test
	public void exitEndsTheMidlet()
	{
		Play.title();
		Emulator.key(Play.FIRE);
		// Three DOWNs from item 0 select item 3, which ends the MIDlet.
		for (int i = 0; i < 3; i++)
		{
			Emulator.key(Play.DOWN);
		}
		Emulator.key(Play.FIRE);
		assertTrue(Emulator.destroyed());
	}

	@Test
	public void roleListOffersANewRoleAndRightSoftClosesIt()
	{
		MainGame game = Play.roles();
		assertEquals(38, MainGame.gameState);
		// With fresh stores the list holds only the new-role entry.
		assertArrayEquals(new String[] { "新建角色" }, game.slotMenu.labels);

		Emulator.key(Play.RIGHT_SOFT);
		assertEquals(104, MainGame.gameState);
		assertNull(game.slotMenu);
	}

	@Test
	public void aNamedRoleIsStoredAndListedButABlankOneIsNot() throws Exception
	{
		MainGame game = Play.roles();
		Emulator.key(Play.FIRE);
		// FIRE on entry 0 replaces the canvas with the name Form.
		assertTrue(Emulator.current() instanceof Form);

		Play.newRole(game, "Bob");
		// The name of spaces only is dropped, so the list gains only Bob and the store holds only
		// one record.
		Play.newRole(game, "   ");
		assertArrayEquals(new String[] { "新建角色", "Bob" }, game.slotMenu.labels);
		RecordStore store = RecordStore.openRecordStore("RLS", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		// 返回 leaves the form without storing.
		Emulator.key(Play.FIRE);
		game.nameField.setString("Ann");
		// This form is left through LEFT_SOFT, while Play.newRole confirms with RIGHT_SOFT; the
		// canvas comes back later, hence the wait.
		Emulator.key(Play.LEFT_SOFT);
		Play.waitFor(() -> Emulator.current() == game);
		assertEquals(2, game.slotMenu.labels.length);
	}

	@Test
	public void theRoleListShowsFourRowsAndScrolls()
	{
		MainGame game = Play.roles();
		for (int i = 0; i < 4; i++)
		{
			Play.newRole(game, "R" + i);
		}
		assertEquals(5, game.slotMenu.labels.length);
		// There are five entries and four rows. Selecting index 4 moves firstRow to 1, so rows 1
		// to 4 show and the selection sits on the last visible row.
		assertEquals(4, game.slotMenu.rowsShown);
		for (int i = 0; i < 4; i++)
		{
			Emulator.key(Play.DOWN);
		}
		assertEquals(4, game.slotMenu.getSelected());
		assertEquals(1, game.slotMenu.firstRow);
		// The list does not wrap: down at the end stays.
		Emulator.key(Play.DOWN);
		assertEquals(4, game.slotMenu.getSelected());
	}
}
