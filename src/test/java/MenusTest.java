/*
 * Exercises the menus in play and the saving of a role, starting from a role that Play.town has
 * placed in the town. Tests set player fields and MainGame's static arrays directly, drive the
 * menus with keys, and read the results back from the same statics, such as itemSlots, equipSlots,
 * skillLevels and dialogLines. The save and settings tests relaunch with Play.title(false), so the
 * next launch reads what the previous one stored in RMS. The helpers only send key sequences; tab
 * expects play to be showing.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The menus in play, save and continue.
 */
public class MenusTest
{
	/**
	 * Sends each key in order through Emulator.key, with no wait between them.
	 */
	private static void keys(int... keys)
	{
		for (int key : keys)
		{
			Emulator.key(key);
		}
	}

	/** From play, the right soft key's tab with the index. */
	private static void tab(int index)
	{
		// RIGHT_SOFT opens the tab bar at tab 0, each RIGHT moves one tab and FIRE opens it; for
		// example, tab(2) sends RIGHT_SOFT, RIGHT, RIGHT, FIRE and reaches the skill tree in state
		// 28.
		Emulator.key(Play.RIGHT_SOFT);
		for (int i = 0; i < index; i++)
		{
			Emulator.key(Play.RIGHT);
		}
		Emulator.key(Play.FIRE);
	}

	@Test
	public void aSavedRoleContinuesAsItWasSaved()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// These lines change the player's position and set variable q, which getVarValue must read
		// back as 2 after loading.
		Play.script(game, "015,10");
		Play.script(game, "8q,2");
		// Each value differs from a new role's, so the reload can tell a restored value from a
		// reset one.
		player.gold = 77;
		player.power = 33;
		player.level = 4;
		player.upgradePoints = 3;
		MainGame.itemSlots[4] = 9;
		MainGame.equipSlots[2] = 11;
		MainGame.skillLevels[3] = 2;
		int x = player.x;
		int y = player.y;
		int cameraX = game.cameraX;

		// LEFT_SOFT opens the system menu and FIRE picks its first item, which leads back to the
		// title; the reload below shows that the role was saved.
		keys(Play.LEFT_SOFT, Play.FIRE);
		Play.waitFor(() -> MainGame.gameState == 101);

		// Relaunches with the stores kept, so the role list comes from the save.
		game = Play.title(false);
		keys(Play.FIRE, Play.FIRE);
		// A saved role is listed as its name and level, e.g. Hero at level 4 gives "Hero 4级".
		assertEquals("Hero 4级", game.slotMenu.labels[1]);
		// DOWN selects the saved role at index 1 and FIRE loads it.
		keys(Play.DOWN, Play.FIRE);
		Play.idle();
		// Read again from MainGame rather than kept from before the relaunch.
		player = MainGame.player;
		assertEquals("/1.s", game.currentMapName);
		assertEquals(2, game.getVarValue("q"));
		assertEquals(77, player.gold);
		assertEquals(33, player.power);
		assertEquals(4, player.level);
		assertEquals(3, player.upgradePoints);
		assertEquals(9, MainGame.itemSlots[4]);
		assertEquals(11, MainGame.equipSlots[2]);
		assertEquals(2, MainGame.skillLevels[3]);
		assertEquals(x, player.x);
		assertEquals(y, player.y);
		assertEquals(cameraX, game.cameraX);
	}

	@Test
	public void aMapEntrySavesTheRoleWhereItIs()
	{
		MainGame game = Play.town();
		// Play.field only walks through the trigger and makes no menu save, so the entry below
		// comes from the save made on entering the map.
		Play.field(game);
		game = Play.title(false);
		keys(Play.FIRE, Play.FIRE);
		assertEquals("Hero 1级", game.slotMenu.labels[1]);
		keys(Play.DOWN, Play.FIRE);
		Play.idle();
		assertEquals("/2.s", game.currentMapName);
		// Eight actors: the player, four slimes, two wolves and the leader, the same count
		// WorldTest uses for the field.
		assertEquals(8, MainGame.actors.size());
	}

	@Test
	public void theItemBoxUsesEquipsSwapsUnequipsDiscardsAndSorts()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// Item ids for slots 0 to 4: potion, short sword, iron helmet, cloth gloves, leather
		// gloves; each step below is one DOWN further, so this order matters.
		byte[] items = { 0, 13, 8, 16, 17 };
		System.arraycopy(items, 0, MainGame.itemSlots, 0, items.length);
		// HP 10 leaves room for the potion's 50 to show as 60.
		player.hp = 10;
		int power = player.power;
		// '#' in play opens the item box in state 24.
		Emulator.key('#');
		assertEquals(24, MainGame.gameState);

		// A potion restores 50 HP and is used up.
		keys(Play.FIRE);
		// assertSame checks that the action menu uses the useDiscardOptions array itself, not a
		// copy.
		assertSame(MainGame.useDiscardOptions, game.actionMenu.labels);
		keys(Play.FIRE);
		assertEquals(60, player.hp);
		// An emptied slot holds -1.
		assertEquals(-1, MainGame.itemSlots[0]);

		// The short sword goes to the weapon slot and adds its attack.
		keys(Play.DOWN, Play.FIRE, Play.FIRE);
		assertEquals(13, MainGame.equipSlots[0]);
		assertEquals(power + 5, player.power);

		// The iron helmet needs level 3.
		keys(Play.DOWN, Play.FIRE, Play.FIRE);
		// The failed level check shows a dialog in state 14; FIRE closes it back to the box, and
		// the helmet slot stays at -1.
		assertEquals(14, MainGame.gameState);
		assertEquals("等级未达到", MainGame.dialogLines[0]);
		keys(Play.FIRE);
		assertEquals(24, MainGame.gameState);
		assertEquals(-1, MainGame.equipSlots[1]);

		// The cloth gloves, then the leather ones in their place: the cloth ones come back.
		keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE);
		// The leather gloves take equipment slot 3, and the cloth gloves go to item slot 4, the
		// slot the leather ones left.
		assertEquals(17, MainGame.equipSlots[3]);
		assertEquals(16, MainGame.itemSlots[4]);

		// Left hands the focus to the equipment; the sword is taken off, the gloves thrown away.
		keys(Play.LEFT);
		// isActive tells which of the box's two lists has the focus.
		assertTrue(game.equipMenu.isActive());
		keys(Play.FIRE, Play.FIRE);
		assertEquals(-1, MainGame.equipSlots[0]);
		assertEquals(13, MainGame.itemSlots[0]);
		// With the sword off and the leather gloves still worn, power ends at power + 1 rather
		// than at power.
		assertEquals(power + 1, player.power);
		// Three DOWNs reach equipment slot 3, FIRE opens its actions, and DOWN, FIRE picks the
		// second action.
		keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
		assertEquals(-1, MainGame.equipSlots[3]);

		// # sorts the box, the empty slots last.
		keys(Play.RIGHT);
		assertTrue(game.inventoryMenu.isActive());
		keys('#');
		// Only the first four slots are compared: ids 8, 13 and 16 in ascending order, then -1.
		assertArrayEquals(new byte[] { 8, 13, 16, -1 }, java.util.Arrays.copyOf(MainGame.itemSlots, 4));

		keys(Play.RIGHT_SOFT);
		// RIGHT_SOFT closes the box back to play in state 11.
		assertEquals(11, MainGame.gameState);
	}

	@Test
	public void theShopSellsForGoldWhileTheBoxHasRoomAndBuysAtHalf()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// After these setup lines, FIRE starts the talk that opens the shop; the wait covers that
		// script.
		Play.script(game, "03,5");
		Play.script(game, ">r");
		Emulator.key(Play.FIRE);
		Play.waitFor(() -> game.shopMenu != null && game.shopMenu.isActive());
		assertTrue(game.shopMode);

		// With no gold, FIRE on shop item 0 and FIRE again to buy ends in the 金钱不足！ dialog.
		keys(Play.FIRE, Play.FIRE);
		assertEquals("金钱不足！", MainGame.dialogLines[0]);
		keys(Play.FIRE);
		assertEquals(-1, MainGame.itemSlots[0]);

		player.gold = 100;
		// With 100 gold, item id 0 costs 10, which leaves 90, and the item lands in item slot 0.
		keys(Play.FIRE, Play.FIRE);
		assertEquals(90, player.gold);
		assertEquals(0, MainGame.itemSlots[0]);

		// Right at the shop's edge hands the focus to the box; selling gives half the price.
		keys(Play.RIGHT);
		assertTrue(game.inventoryMenu.isActive());
		keys(Play.FIRE);
		assertSame(MainGame.sellCancelOptions, game.actionMenu.labels);
		// Selling pays half the price: 10 / 2 = 5, so gold goes from 90 to 95.
		keys(Play.FIRE);
		assertEquals(95, player.gold);
		assertEquals(-1, MainGame.itemSlots[0]);

		// Filling every slot with id 1 leaves no room, so buying shows 物品箱已满 and gold stays at 95.
		java.util.Arrays.fill(MainGame.itemSlots, (byte) 1);
		keys(Play.LEFT, Play.FIRE, Play.FIRE);
		assertEquals("物品箱已满", MainGame.dialogLines[0]);
		keys(Play.FIRE);
		assertEquals(95, player.gold);
	}

	@Test
	public void theCharacterPageShowsTheStatsAndSpendsPoints()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// Tab 0 opens the character page in state 17.
		tab(0);
		assertEquals(17, MainGame.gameState);
		assertEquals("等级：1", game.statusMenu.labels[0]);
		// Seven rows fit on a page; LEFT_SOFT moves to the second page at firstRow 7.
		assertEquals(7, game.statusMenu.rowsShown);

		keys(Play.LEFT_SOFT);
		assertEquals(7, game.statusMenu.firstRow);
		// No points: nothing changes.
		int agi = player.agi;
		// With zero points, FIRE on this row changes nothing.
		keys(Play.DOWN, Play.FIRE);
		assertEquals(agi, player.agi);

		player.upgradePoints = 4;
		int defense = player.defense;
		int hitRate = player.hitRate;
		// One point spent on agi: agi + 1, defense up 4 % rounded down by integer division (50
		// becomes 52), hit rate + 1, and points go from 4 to 3, as label 9 shows.
		keys(Play.FIRE);
		assertEquals(agi + 1, player.agi);
		assertEquals(defense * 104 / 100, player.defense);
		assertEquals(hitRate + 1, player.hitRate);
		assertEquals("剩余点数：3", game.statusMenu.labels[9]);

		int maxMp = player.maxMp;
		keys(Play.DOWN, Play.DOWN, Play.RIGHT);
		// RIGHT also spends a point; here max MP rises 4 %.
		assertEquals(maxMp * 104 / 100, player.maxMp);

		// A point on 活力 raises max HP and max stamina by 3 % each.
		int maxHp = player.maxHp;
		int maxStamina = player.maxStamina;
		keys(Play.UP, Play.FIRE);
		// Integer division rounds down: 100 * 103 / 100 = 103.
		assertEquals(maxHp * 103 / 100, player.maxHp);
		assertEquals(maxStamina * 103 / 100, player.maxStamina);

		// A point on 力量 raises the attack by 3 %, and the damage shown with it.
		int power = player.power;
		String damage = game.statusMenu.labels[6];
		keys(Play.UP, Play.UP, Play.FIRE);
		assertEquals(power * 103 / 100, player.power);
		// Checked separately because 3 % of a power below 34 rounds down to no gain.
		assertTrue(player.power > power);
		// Label 6 shows damage derived from power, so it must change as well.
		assertNotEquals(damage, game.statusMenu.labels[6]);
		assertEquals(0, player.upgradePoints);

		keys(Play.LEFT_SOFT);
		// LEFT_SOFT goes back to the first page.
		assertEquals(0, game.statusMenu.firstRow);
		keys(Play.RIGHT_SOFT);
		assertEquals(11, MainGame.gameState);
	}

	@Test
	public void theSkillTreeLearnsAndRaisesSkillsByTheirRules()
	{
		MainGame game = Play.town();
		Actor player = MainGame.player;
		// Three points cover the two levels bought below; the first try is refused at level 1.
		player.skillPoints = 3;
		tab(2);
		assertEquals(28, MainGame.gameState);

		// Right from skill 0 steps to skill 3 in the tree's order.
		keys(Play.RIGHT);
		// RIGHT follows the tree's layout rather than index order, so it lands on skill 3.
		assertEquals(3, game.skillMenu.getSelected());
		keys(Play.FIRE);
		// At level 1 the info starts with upgradeLabels[2], and FIRE leaves skill 3 unlearned at
		// -1.
		assertEquals(MainGame.upgradeLabels[2], game.skillInfoMenu.labels[0]);
		keys(Play.FIRE);
		assertEquals(-1, MainGame.skillLevels[3]);
		keys(Play.RIGHT_SOFT);

		// At level 2 the info shows upgradeLabels[0], and each FIRE raises skill 3 by one level
		// for one point.
		player.level = 2;
		keys(Play.FIRE);
		assertEquals(MainGame.upgradeLabels[0], game.skillInfoMenu.labels[0]);
		keys(Play.FIRE);
		assertEquals(1, MainGame.skillLevels[3]);
		assertEquals(2, player.skillPoints);
		keys(Play.FIRE);
		assertEquals(2, MainGame.skillLevels[3]);
		keys(Play.RIGHT_SOFT);

		// Skill 5 needs level 5 even with its prerequisite learned.
		keys(Play.RIGHT, Play.FIRE);
		assertEquals(5, game.skillMenu.getSelected());
		assertEquals(MainGame.upgradeLabels[2], game.skillInfoMenu.labels[0]);
		// The first RIGHT_SOFT closes the info and the second closes the tree.
		keys(Play.RIGHT_SOFT, Play.RIGHT_SOFT);
		assertEquals(11, MainGame.gameState);
	}

	@Test
	public void theQuestTabTellsTheQuestsState()
	{
		MainGame game = Play.town();
		// Setting q to 2 picks the quest line that tab 3 shows.
		Play.script(game, "8q,2");
		tab(3);
		// The quest tab answers through a dialog in state 14.
		Play.waitFor(() -> MainGame.gameState == 14);
		assertEquals("任务：回村子向村长报告", MainGame.dialogLines[0]);
		keys(Play.FIRE);
		Play.idle();
	}

	@Test
	public void theSystemMenuSwitchesSoundAndVibrationAndKeepsThem() throws Exception
	{
		MainGame game = Play.town();
		// This sequence opens the options through the system menu; afterwards both labels read 关.
		keys(Play.LEFT_SOFT, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
		assertEquals("音效：关", game.optionsMenu.labels[1]);
		assertEquals("震动：关", game.optionsMenu.labels[2]);
		// DOWN, FIRE leaves the options and returns to play in state 11.
		keys(Play.DOWN, Play.FIRE);
		assertEquals(11, MainGame.gameState);

		game = Play.title(false);
		// After a relaunch that keeps the stores, settingsRecord holds the two stored bytes, and
		// ST holds one record.
		assertArrayEquals(new byte[] { 0, 0 }, game.settingsRecord);
		RecordStore store = RecordStore.openRecordStore("ST", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
