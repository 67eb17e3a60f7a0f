/*
 * Drives a new role through the town and field maps and checks walking, the camera, map triggers,
 * talks and the script parser. Positions are kept in pixels and turned into tiles by dividing by
 * TILE. Script lines run through Play.script place the player or set variables directly, so each
 * test reaches its situation without walking there.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new game, walking, map changes, talk and the scripts.
 */
public class WorldTest
{
	/**
	 * Pixel size of one map tile; for example, x from 192 to 207 gives tile column 12.
	 */
	private static final int TILE = 16;

	@Test
	public void aNewGameEntersTheTownAndSavesIt() throws Exception
	{
		MainGame game = Play.town();
		assertEquals("/1.s", game.currentMapName);
		assertEquals("新手村", game.notice);
		assertEquals(0, game.getVarValue("q"));
		assertEquals(12, MainGame.player.x / TILE);
		assertEquals(8, MainGame.player.y / TILE);
		// The player and the four townsfolk.
		assertEquals(5, MainGame.actors.size());
		// Entering the town writes one record to the save store S1.
		RecordStore save = RecordStore.openRecordStore("S1", false);
		assertEquals(1, save.getNumRecords());
		save.closeRecordStore();
	}

	@Test
	public void thePlayerWalksTheCameraFollowsAndWallsAndActorsBlock()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		int x = player.x;
		int cameraX = game.cameraX;
		int screenX = player.screenX;
		Play.hold(Play.RIGHT, 600);
		assertTrue(player.x > x);
		// Past the screen's middle the camera scrolls and the player keeps its screen place.
		assertTrue(game.cameraX < cameraX);
		// cameraX fell while screenX stayed the same, which shows the camera took up the movement.
		assertEquals(screenX, player.screenX);
		assertTrue(player.stamina < player.maxStamina);

		// Up-left moves on both axes, the vertical at half speed.
		x = player.x;
		int y = player.y;
		// '1' is the up-left key.
		Play.hold('1', 300);
		assertTrue(player.x < x && player.y < y);

		// The border wall above row 1.
		Play.script(game, "05,1");
		Play.hold(Play.UP, 600);
		// Holding UP for 600 ms from row 1 still leaves the player in row 1.
		assertEquals(1, player.y / TILE);

		// The shopkeeper at (4, 5) stands in the way.
		Play.script(game, "04,7");
		Play.hold(Play.UP, 800);
		// The player stops in row 6: y stays above row 7, and the collision box's top, y +
		// boxOffY, never goes above row 6 into the shopkeeper's row 5.
		assertTrue(player.y < 7 * TILE && player.y + player.boxOffY >= 6 * TILE);
	}

	@Test
	public void belowAFifthOfStaminaThePlayerWalksSlower()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// Stamina 1 is below a fifth of the maximum, so one DOWN press sets speed to 4.
		player.stamina = 1;
		Emulator.key(Play.DOWN);
		assertEquals(4, player.speed);
	}

	@Test
	public void triggersLeadToTheFieldAndBack()
	{
		MainGame game = Play.town();
		Play.field(game);
		// Each map has its own script archive, which changes along with the map.
		assertEquals("/2.pak", game.scriptArchive);
		// Coming in from the town puts the player at tile column 3.
		assertEquals(3, MainGame.player.x / TILE);

		Play.hold(Play.LEFT, 600);
		Play.waitFor(() -> "/1.s".equals(game.currentMapName));
		Play.idle();
		assertEquals("/1.pak", game.scriptArchive);
	}

	@Test
	public void theElderTalksByTheQuestVariable()
	{
		MainGame game = Play.town();
		Play.script(game, "018,6");
		Play.script(game, ">u");
		// FIRE starts the elder's talk set up by the two lines above.
		Emulator.key(Play.FIRE);
		Play.waitFor(() -> MainGame.gameState == 14);
		assertTrue(MainGame.dialogLines[0].startsWith("年轻人"));
		Emulator.key(Play.FIRE);
		Play.idle();
		// The first talk raises q from 0 to 1; the second gives the line for q = 1 and leaves q at
		// 1.
		assertEquals(1, game.getVarValue("q"));

		Emulator.key(Play.FIRE);
		Play.waitFor(() -> MainGame.gameState == 14);
		assertEquals("头目还在野外。", MainGame.dialogLines[0]);
		Emulator.key(Play.FIRE);
		Play.idle();
		assertEquals(1, game.getVarValue("q"));
	}

	@Test
	public void theFieldScriptPlacesMonstersAndTheLeader()
	{
		MainGame game = Play.town();
		Play.field(game);
		assertEquals("野外", game.notice);
		// The player, four slimes, two wolves and the leader, none on the player.
		assertEquals(8, MainGame.actors.size());
		// Ids 1 to 6 are the monsters and 7 is the leader, as this lookup and the loop below
		// assume.
		Actor leader = game.getActorById(7);
		assertTrue(leader.active && leader.isHostile);
		assertEquals(2, leader.facing);
		assertEquals(4, MainGame.player.facing);
		for (int i = 1; i < 7; i++)
		{
			Actor monster = game.getActorById(i);
			assertTrue(game.isWalkable(game.getTileIndexAt(monster.x, monster.y)));
			// The point 8 pixels into the player's tile is the middle of a 16-pixel tile, and no
			// monster's box may hold it.
			assertFalse(monster.containsPoint(MainGame.player.x + 8, MainGame.player.y + 8));
		}

		// The C line with id 7 and false deactivates the leader.
		Play.script(game, "C7,false");
		assertFalse(leader.active);
	}

	@Test
	public void theClerkSavesAndGoesBackToTheTitle()
	{
		MainGame game = Play.town();
		Play.script(game, "04,9");
		Play.script(game, ">d");
		Emulator.key(Play.FIRE);
		Play.waitFor(() -> MainGame.gameState == 14);
		Emulator.key(Play.FIRE);
		// Closing the clerk's dialog goes straight to the title in state 101.
		Play.waitFor(() -> MainGame.gameState == 101);
		assertNotEquals(null, MainGame.menuBackground);
	}

	@Test
	public void conditionsAndArguments()
	{
		MainGame game = Play.town();
		assertTrue(game.evalCondition("q<1") && game.evalCondition("q=0") && game.evalCondition("Q!2"));
		assertFalse(game.evalCondition("q>0") || game.evalCondition("q"));
		// An unknown variable and an unparsable number read 0.
		assertTrue(game.evalCondition("none=0") && game.evalCondition("q=x"));
		// getScriptInt gives 0 for index 2 of "4text", and getScriptArg gives null for index 3.
		assertEquals(0, game.getScriptInt("4text", 2));
		assertEquals(null, game.getScriptArg("4text", 3));
	}
}
