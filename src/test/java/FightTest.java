/*
 * Fight tests drive the game from outside through Emulator key presses and the Play helpers, then
 * read the game's public state directly. Most tests get a game from Play.town, move it on with
 * Play.field, and set game.random to fixed(n) so every roll the game makes gives the same result.
 * A slime is often frozen beside the player, and the player presses fire through fire(). Each test
 * then polls with Play.waitFor until the game's own threads show the result, and asserts on stats,
 * messages, the loaded tune or screen pixels.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fights, monsters, level up, skills in play and the special items.
 */
public class FightTest
{
	/** A random source that always gives the value, so hits, loot and turns are known. */
	private static Random fixed(int value)
	{
		// Only the no-argument nextInt is overridden, and it returns value on every call, whatever
		// came before.
		return new Random()
		{
			public int nextInt()
			{
				return value;
			}
		};
	}

	/** In the field, the slime with the id stands still right in front of the player. */
	private static Actor slimeInFront(MainGame game, int id)
	{
		Actor slime = game.getActorById(id);
		// Inactive, it neither turns, wanders nor attacks, so its hp and place change only through
		// the player's hits.
		slime.active = false;
		// One 16-pixel tile to the right on the player's row, the distance every fight test here
		// uses.
		slime.x = MainGame.player.x + 16;
		slime.y = MainGame.player.y;
		return slime;
	}

	private static void fire()
	{
		// Actor.apply ignores a new action while actionState is not 0, so pressing fire before the
		// last action ends would do nothing.
		Play.waitFor(() -> MainGame.player.actionState == 0);
		Emulator.key(Play.FIRE);
	}

	@Test
	public void fireHitsAMonsterThatDiesAndLeavesGold()
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;
		Actor slime = slimeInFront(game, 1);
		game.random = fixed(5);

		fire();
		// With roll 5 the hit takes exactly the player's power, so maxHp 20 and power 7 leave 13.
		Play.waitFor(() -> slime.hp == slime.maxHp - player.power);
		// The hit monster turns to the player.
		assertEquals(2, slime.facing);

		int gold = player.gold;
		int exp = player.exp;
		slime.hp = 1;
		fire();
		Play.waitFor(() -> game.getActorById(1) == null);
		// The kill gives half the monster's maxHp, truncated: maxHp 15 gives 7 exp.
		assertEquals(exp + slime.maxHp / 2, player.exp);
		// Roll 5 gives gold: the power times 65 %.
		assertEquals(gold + slime.power * 65 / 100, player.gold);
		assertEquals("得到：" + slime.power * 65 / 100 + "金币", game.lastMessage);
		assertEquals("/w.o", game.loadedTune);
		// The kill adds one Effect, the death ring.
		assertEquals(1, MainGame.effects.size());
	}

	@Test
	public void lootIsAnItemOrNothingAndAMissDoesNoHarm()
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;

		Actor slime = slimeInFront(game, 1);
		slime.hp = 1;
		game.random = fixed(6);
		fire();
		Play.waitFor(() -> game.getActorById(1) == null);
		// Roll 6 gives an item: region 6, its first, the copper ring.
		assertEquals(26, MainGame.itemSlots[0]);
		assertEquals("得到：铜戒指", game.lastMessage);
		assertEquals("/g.o", game.loadedTune);

		slime = slimeInFront(game, 2);
		slime.hp = 1;
		int gold = player.gold;
		// Roll 7 gives neither gold nor an item, so the second slot stays -1.
		game.random = fixed(7);
		fire();
		Play.waitFor(() -> game.getActorById(2) == null);
		assertEquals(gold, player.gold);
		assertEquals(-1, MainGame.itemSlots[1]);

		slime = slimeInFront(game, 3);
		// With hitRate 0 the attack misses, and once the action ends the slime still has full hp.
		player.hitRate = 0;
		fire();
		Play.waitFor(() -> player.actionState == 0);
		assertEquals(slime.maxHp, slime.hp);
	}

	@Test
	public void theLeadersDeathScriptSetsTheQuest()
	{
		MainGame game = Play.town();
		Play.script(game, "8q,1");
		Play.field(game);
		Actor leader = slimeInFront(game, 7);
		leader.hp = 1;
		game.random = fixed(7);
		fire();
		// In state 14 the game shows dialogLines as a message.
		Play.waitFor(() -> MainGame.gameState == 14);
		assertEquals("头目被打败了！", MainGame.dialogLines[0]);
		// The message closes by itself, with no key.
		Play.idle();
		assertEquals(2, game.getVarValue("q"));
	}

	@Test
	public void monstersWanderTurnToThePlayerAndWalkToIt()
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;
		Actor slime = game.getActorById(1);
		game.random = fixed(7);
		slime.x = player.x + 32;
		slime.y = player.y;
		slime.facing = 4;
		// With roll 7 the slime turns to face left, towards the player, and steps closer than its
		// starting 32 pixels.
		Play.waitFor(() -> slime.facing == 2 && slime.x < player.x + 32);
	}

	@Test
	public void aTouchingMonsterHitsThroughDefenceAndDeathRunsTheEnd()
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;
		Actor slime = game.getActorById(1);
		game.random = fixed(4);
		slime.x = player.x + 16;
		slime.y = player.y;
		slime.facing = 2;

		Play.waitFor(() -> player.hp < player.maxHp);
		// Damage is power minus defence: power 12 against defence 4 takes 8 hp.
		assertEquals(player.maxHp - (slime.power - player.defense), player.hp);

		// Defence at or above the power still lets a third through. After a hit the monster turns
		// away, by the fixed random downwards, so it is turned back.
		player.defense = 100;
		int hp = player.hp;
		slime.facing = 2;
		Play.waitFor(() -> player.hp < hp);
		// Power 12 against defence 100 takes 12 / 3 = 4 hp.
		assertEquals(hp - slime.power / 3, player.hp);

		player.hp = 1;
		slime.facing = 2;
		Play.waitFor(() -> MainGame.gameState == 14);
		assertEquals("你倒下了……", MainGame.dialogLines[0]);
		game.random = new Random();
		Emulator.key(Play.FIRE);
		// After the death message, fire takes the player to map /1.s with hp above 0.
		Play.waitFor(() -> "/1.s".equals(game.currentMapName));
		Play.idle();
		assertTrue(player.hp > 0);
	}

	@Test
	public void enoughExperienceRaisesTheLevelAndSaves() throws Exception
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;
		Actor slime = slimeInFront(game, 1);
		slime.hp = 1;
		// One point short, so the kill's exp crosses the threshold.
		player.exp = game.getExpNeeded() - 1;
		int maxHp = player.maxHp;
		game.random = fixed(7);
		fire();
		Play.waitFor(() -> MainGame.gameState == 14);
		assertEquals("升级至：2", MainGame.dialogLines[0]);
		assertEquals(2, player.level);
		// Max hp grows by 5 %, truncated: 200 becomes 210.
		assertEquals(maxHp * 105 / 100, player.maxHp);
		assertEquals(5, player.upgradePoints);
		assertEquals(1, player.skillPoints);
		assertEquals("/l.o", game.loadedTune);
		RecordStore roles = RecordStore.openRecordStore("RLS", false);
		// Record 1 of the RLS store begins with a UTF string naming the hero and the new level.
		assertEquals("Hero 2级", new java.io.DataInputStream(new java.io.ByteArrayInputStream(roles.getRecord(1))).readUTF());
		roles.closeRecordStore();
	}

	@Test
	public void experienceThresholdsByTier()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		int[] levels = { 0, 1, 2, 3, 7, 11, 20, 30 };
		// Paired by index with the levels under expBase 1000: the threshold rises through level 3,
		// then falls at the higher tiers.
		int[] needed = { 100, 400, 1000, 1904, 1542, 1421, 1219, 1020 };
		game.expBase = 1000;
		for (int i = 0; i < levels.length; i++)
		{
			player.level = levels[i];
			assertEquals(needed[i], game.getExpNeeded());
		}
	}

	@Test
	public void skillsCycleHealAndAreRefusedInTown()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// Each '*' press moves to the next skill; the next press gives 2.
		Emulator.key('*');
		assertEquals(0, player.selectedSkill);

		// The heal: 30 HP for 5 MP.
		player.hp = 10;
		player.mp = player.maxMp;
		fire();
		Play.waitFor(() -> player.hp == 40);
		assertEquals(player.maxMp - 5, player.mp);

		// Without the MP it does nothing.
		player.mp = 2;
		player.hp = 10;
		fire();
		// MP 2 is below the heal's cost of 5, so apply returns before setting actionState and
		// nothing happens.
		assertEquals(10, player.hp);
		assertEquals(0, player.actionState);

		// The attack is refused where talk is allowed.
		Emulator.key('*');
		assertEquals(2, player.selectedSkill);
		fire();
		assertEquals(0, player.actionState);
	}

	@Test
	public void mpAndStaminaComeBackAndTheBarsShow()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		player.mp = 0;
		player.stamina = 0;
		Play.waitFor(() -> player.mp > 0 && player.stamina > 0);

		// The HP orb empties at 0.
		int x = MainGame.sideMargin + 8;
		// This pixel lies inside the HP orb near the bottom-left corner, and its colour changes
		// once hp reaches 0.
		int y = MainGame.screenHeight - MainGame.bottomMargin - 4;
		int full = Emulator.screen().getRGB(x, y);
		player.hp = 0;
		Play.waitFor(() -> Emulator.screen().getRGB(x, y) != full);
	}

	@Test
	public void theReturnScrollAndItsMarkerGoToTownAndBack()
	{
		MainGame game = Play.town();
		Play.field(game);
		Actor player = MainGame.player;
		MainGame.itemSlots[0] = 5;
		int column = player.x / 16;
		int row = player.y / 16;
		Emulator.key('#');
		Emulator.key(Play.FIRE);
		Emulator.key(Play.FIRE);
		assertEquals(11, MainGame.gameState);
		assertEquals(0, game.startPhase);
		Actor marker = (Actor) MainGame.actors.lastElement();
		// The marker lies one tile above the player's tile: row 10 gives y 144.
		assertTrue(!marker.active && marker.x == column * 16 && marker.y == (row - 1) * 16);

		Play.hold(Play.UP, 500);
		Play.waitFor(() -> "/1.s".equals(game.currentMapName));
		Play.idle();
		assertEquals(2, game.startPhase);
		marker = (Actor) MainGame.actors.lastElement();
		assertTrue(!marker.active && marker.x == 19 * 16 && marker.y == 8 * 16);

		Play.script(game, "019,10");
		Play.hold(Play.UP, 500);
		Play.waitFor(() -> "/2.s".equals(game.currentMapName));
		Play.idle();
		assertEquals(-1, game.startPhase);
		assertEquals(column, player.x / 16);
		assertEquals(row - 1, player.y / 16);
	}

	@Test
	public void theMapShowsTheMinimapForAWhile()
	{
		MainGame game = Play.town();
		Play.field(game);
		MainGame.itemSlots[0] = 6;
		Emulator.key('#');
		Emulator.key(Play.FIRE);
		Emulator.key(Play.FIRE);
		// Floor tile (1, 1) of the 30x20 field is a white dot of the centred minimap.
		int x = (MainGame.screenWidth - 60) / 2 + 2;
		int y = (MainGame.screenHeight - 40) / 2 + 2;
		// getRGB gives -1 for opaque white, so this waits for the minimap to show and then to go.
		Play.waitFor(() -> Emulator.screen().getRGB(x, y) == -1);
		Play.waitFor(() -> Emulator.screen().getRGB(x, y) != -1);
		assertTrue(game.idleTimer >= 3000);
	}
}
