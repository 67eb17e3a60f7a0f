/*
 * Runs a tile-map role-playing game on a full-screen canvas. The constructor starts one thread
 * whose run loop executes one script line per frame, updates whatever the static gameState
 * selects, and repaints; keyPressed and paint switch on the same value. Maps, images, item and
 * skill tables, and scripts come from pak archives. A small line-based script language, loaded by
 * runScriptFile and executed by stepScript and runScriptLine, drives map loading, messages,
 * spawning, variables and respawning, and the static phase field says whether a script is busy,
 * stepping or finished. Settings, role names and one save per slot are kept in record stores, and
 * saveGame and startNewGame write and read the save in the same fixed order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The constructor sets Menu.owner to this instance, and onMenuEvent is also called directly here
 * with a menu as the source, so menu choices from any screen arrive at one dispatcher.
 */
public class MainGame extends FullCanvas
	implements
		Runnable,
		GameInputHandler,
		CommandListener
{
	/**
	 * Entry 0 is the controls page and entry 1 the about page; keyPressed shows
	 * aboutText[selectedIndex - 1] for main menu items 1 and 2.
	 */
	public static final String[] aboutText = {
			"*键：切换魔法\n#键：打开物品箱\n5键：攻击及确定\n数字键：8方向行走\n左软键：系统菜单\n右软键：游戏菜单\n",
			"版本号：1.0.0\n游戏盒子\n更多精彩请访问：\nhttp://www.games.example\n客服电话：\n000-00000000\n客服E-mail：\nsupport@games.example\n\n星河工作室\nSAMPLE版权所有" };

	/**
	 * The order matches the switch in keyPressed for state 104: 0 opens the slot menu, 1 and 2
	 * show text pages, and 3 exits.
	 */
	public static final String[] mainMenuItems = { "开始游戏", "游戏帮助", "关于游戏", "退出游戏" };

	/**
	 * updateOptionLabels uses entry 0 when a settings byte is non-zero and entry 1 when it is
	 * zero.
	 */
	public static final String[] onOffOptions = { "开", "关" };

	/**
	 * These are the captions of the four game-menu icons, and their order matches onMenuEvent: 0
	 * status, 1 item box, 2 skills, 3 the "/ms.s" script.
	 */
	public static final String[] characterTabs = { "人物", "装备", "技能", "任务" };

	/**
	 * The order matches the attribute menu cases in onMenuEvent, which raise str, agi, vit and ene
	 * in that order.
	 */
	public static final String[] attributeNames = { "力量", "敏捷", "活力", "能量" };

	/**
	 * buildStatStrings builds one line per label in this order, so a new label needs a matching
	 * line there.
	 */
	public static final String[] statLabels = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数" };

	/**
	 * Entries 1 and 2 get the current on/off word appended by updateOptionLabels, and onMenuEvent
	 * handles the options menu by these indexes.
	 */
	public static final String[] pauseMenuItems = { "保存并退出", "音效：", "震动：", "返回游戏" };

	/**
	 * The four action-option arrays are told apart by identity: action menus are built from these
	 * exact arrays, and keyPressed and onMenuEvent compare with equals to learn which action is
	 * open.
	 */
	public static final String[] useDiscardOptions = { "使用", "丢弃" };

	public static final String[] unequipDiscardOptions = { "卸下", "丢弃" };

	public static final String[] buyCancelOptions = { "买进", "取消" };

	public static final String[] sellCancelOptions = { "卖出", "取消" };

	public static final String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };

	/**
	 * Indexed by item table column minus 3, matching itemStatColumns.
	 */
	public static final String[] itemStatLabels = {
			"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力" };

	/**
	 * Entry 0 is the level requirement, 1 the current skill level, 3 the mana cost, and 4 to 8 the
	 * value caption chosen by skill type 0 to 4 in refreshSkillInfo.
	 */
	public static final String[] skillLabels = { "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "回复生命", "回复魔法", "回复体力", "回复所有" };

	/**
	 * The item table columns listed in the action menu; column 3 is the level requirement and
	 * columns 4 to 9 the bonuses that addItemStat applies.
	 */
	public static final int[] itemStatColumns = { 3, 4, 5, 6, 7, 8, 9 };

	/**
	 * Item ids form consecutive regions of these sizes, 35 in all: ids 0-6 are region 0, ids 7-9
	 * region 1, and so on. findRegion and getRegionItemId convert between the two forms.
	 */
	public static final int[] regionSizes = { 7, 3, 3, 3, 6, 4, 6, 3 };

	public static final int[] regionCaps = { 12, 14, 12, 13, 12, 16, 13, 13 };

	public static final int[] regionLimits = { 12, 14, 8, 10, 16, 16, 16, 16 };

	/**
	 * Equipment cell rectangles, indexed by equipment slot, given to the equipment menu through
	 * setSlots together with equipSlotY, equipSlotW and equipSlotH.
	 */
	public static final int[] equipSlotX = { 7, 23, 42, 7, 22, 40, 23 };

	/**
	 * The order in which left and right step through the skill screen in state 28, independent of
	 * the skill menu's own ordering.
	 */
	public static final int[] skillOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };

	public static final int[] equipSlotY = { 18, 7, 16, 51, 31, 52, 85 };

	public static final int[] equipSlotW = { 13, 15, 14, 14, 17, 16, 15 };

	public static final int[] equipSlotH = { 13, 15, 14, 19, 19, 16, 15 };

	/**
	 * Skill cell positions for the skill menu; paint also uses them to draw the lock icon over
	 * each skill whose level is 0 or below.
	 */
	public static final int[] skillSlotX = { 0x18, 0x18, 0x49, 0x3c, 0x3c, 0x56, 0x56, 0x56 };

	public static final int[] skillSlotY = { 0x27, 0x40, 0x0c, 0x27, 0x40, 0x27, 0x40, 0x59 };

	/**
	 * Shop stock as item ids; -1 marks an empty cell, which buildImageArray leaves without an icon
	 * and onMenuEvent ignores.
	 */
	public static final byte[] shopItemIds = {
			0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 0x1b, 0x20, -1, -1 };

	/**
	 * Equipment slot i accepts items whose findRegion result equals equipRegions[i]; region 0 is
	 * absent, so its items are consumed on use.
	 */
	public static final byte[] equipRegions = { 3, 1, 2, 4, 5, 6, 7 };

	/**
	 * Selects the screen for run, keyPressed and paint: 11 map play, 13 loading transition, 14
	 * timed message, 16 game menu, 17 status, 18 options, 24 item box, 28 skills, 38 slot choice,
	 * 100 splash, 101 title, 102 text page, 104 main menu.
	 */
	public static byte gameState;

	/**
	 * The state that showMessage interrupted, restored by closeMessage.
	 */
	public byte savedState;

	public final byte maxLevel = 51;

	/**
	 * The four direction flags are set by keyPressed and cleared by keyReleased; a diagonal key
	 * sets two at once, and handleMovement combines them into one of eight directions.
	 */
	public boolean upPressed;

	public boolean downPressed;

	public boolean leftPressed;

	public boolean rightPressed;

	/**
	 * Set by enterMap and cleared by finishScript; while it is set, keyPressed ignores every key.
	 */
	public boolean pausedFlag;

	public boolean fireHeld;

	public boolean poundPressed;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Values passed as the manipulation argument of drawImageDirect; drawStatusBar uses
	 * flipHorizontal to mirror the left cap image for the right side.
	 */
	public static int rotate90 = 90;

	public static int rotate180 = 180;

	public static int rotate270 = 270;

	public static int flipHorizontal = 8192;

	public static int flipVertical = 16384;

	/**
	 * Cell size for cutting "/q.i" into barImages in startNewGame.
	 */
	public static int barCellWidth = 16;

	public static int barCellHeight = 16;

	/**
	 * Layout margins for the hp and mp gauges drawn by drawBar.
	 */
	public static int sideMargin = 5;

	public static int bottomMargin = 6;

	/**
	 * Height in pixels of the status strip at the bottom; the item and skill screens leave this
	 * much room for it.
	 */
	public static int barHeight = 9;

	public static int scrollStep = 2;

	public static int statusRowHeight = 24;

	private Thread gameThread;

	/**
	 * Milliseconds per frame. The run loop waits until this much time has passed, showMessage
	 * durations count in it, and mana regenerates every frameDelay / 10 frames.
	 */
	public static int frameDelay;

	/**
	 * The archive of the current map, replaced by loadArchive; commonArchive holds shared data and
	 * is the fallback in runScriptFile.
	 */
	public static PakArchive pakArchive;

	public static PakArchive commonArchive;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Name of the tune currently held in bgMusic, so playMusic can skip reloading it.
	 */
	public String loadedTune = " ";

	private static Sound bgMusic;

	public Random random = new Random();

	public static Image splashImage;

	public static Image menuBackground;

	public static Image cursorImage;

	public static Image[] panelImages;

	public static Image statusBarImage;

	public static Image selectedSkillIcon;

	public static Image statusBackground;

	public static Image skillBackground;

	public static Image skillIcon;

	/**
	 * After startNewGame, cell 0 is the hp fill, cell 1 the mp fill and cell 2 the empty gauge
	 * drawn behind both.
	 */
	public Image[] barImages = new Image[2];

	public int selectedIndex;

	/**
	 * Cycles 0 to 3 in paint to bob the cursor image up and down.
	 */
	public int animFrame;

	public Menu messageMenu;

	public Menu mainMenu;

	public Command okCommand = new Command("确定", Command.OK, 0);

	public Command backCommand = new Command("返回", Command.BACK, 0);

	/**
	 * Byte 0 is the sound switch and byte 1 the vibration switch, 1 for on; stored as record 1 of
	 * the "ST" store.
	 */
	public byte[] settingsRecord = new byte[2];

	/**
	 * Four header bytes (width, height, tile width, tile height), then two bytes per tile for
	 * layers 0 and 1, then the trigger list and the walkable tile number.
	 */
	public byte[] mapData;

	public static byte[] spriteData;

	public static byte bgColorTag = 44;

	public Image[] mapImages;

	/**
	 * loadMapData puts the player at index 0 of actors; run and canPlaceAt rely on that index.
	 */
	public static Actor player;

	public static Vector actors = new Vector();

	public static Vector effects = new Vector();

	/**
	 * Number of tile layers per cell in mapData, used to skip the tile block and to check blocking
	 * in isWalkable.
	 */
	public byte layerCount = 2;

	/**
	 * cameraX and cameraY are pixel offsets added when drawing, 0 at the top-left and negative
	 * once the view scrolls.
	 */
	public int cameraX;

	public int cameraY;

	public String currentMapName;

	/**
	 * Parallel to triggerTiles: entry i names the script run when the player steps onto tile
	 * triggerTiles[i].
	 */
	public String[] triggerNames;

	public int[] triggerTiles;

	public int mapWidth;

	public int mapHeight;

	public int tileWidth;

	public int tileHeight;

	/**
	 * Whole tiles that fit on screen, set by loadMapData; getVisibleTileCols and
	 * getVisibleTileRows add one for a partly scrolled edge.
	 */
	public int visibleColsBase;

	public int visibleRowsBase;

	/**
	 * Number of filled entries in cachedNames and cachedImages, reset by clearImageCache.
	 */
	public static byte cachedCount;

	public static byte imageCacheSize = 6;

	public static String[] cachedNames = new String[imageCacheSize];

	public static Image[][] cachedImages = new Image[imageCacheSize][1];

	/**
	 * Id of the actor the last collision involved, set by canPlaceAt and cleared to -1 by
	 * removeActor or when the player finds no actor.
	 */
	public int targetActorId;

	/**
	 * The last tile probed by canPlaceAt, or -1 before any probe.
	 */
	public int targetTile;

	/**
	 * True when the last canPlaceAt failed on an unwalkable tile rather than on an actor;
	 * tryMoveFallback only acts when it is set.
	 */
	public boolean blockedFlag;

	/**
	 * True when a hostile actor ran into the player in canPlaceAt; updateActor then lets it
	 * attack.
	 */
	public boolean blockedByActor;

	/**
	 * Read position for readMapByte inside mapData.
	 */
	public int dataPointer;

	/**
	 * Frames since the last enterMap, or since start: it times the splash, animates the loading
	 * lines, and shows the notice while below 20.
	 */
	public int frameTick;

	/**
	 * Below 20 paint shows the selected skill name, from 20 to 39 it shows lastMessage, and
	 * afterwards it clears lastMessage; dropLoot sets it to 20 to show the loot text.
	 */
	public int messageTimer;

	public int fireCount;

	public String currentPakName = null;

	/**
	 * The tile under the player on the previous move, so a trigger fires only when the player
	 * enters its tile.
	 */
	public int lastTile;

	public String currentMapFile;

	/**
	 * Archive the running map script came from, stored in the save so a restore can load it again.
	 */
	public String scriptArchive;

	/**
	 * Name of the archive now loaded in pakArchive; loadArchive skips reloading a matching name.
	 */
	public String loadedArchiveName = " ";

	/**
	 * Source of actor ids, reset to 0 by loadMapData and raised before each spawnActor.
	 */
	public int actorIdCounter;

	/**
	 * Set when a chosen slot has a save; finishScript then puts the camera and player back at the
	 * saved* values once the map script finishes.
	 */
	public boolean restoreFlag;

	public int savedCameraX;

	public int savedCameraY;

	public int savedPlayerX;

	public int savedPlayerY;

	public int savedScreenX;

	public int savedScreenY;

	public byte savedFacing;

	/**
	 * Capacity of spawnKinds and spawnCounts; spawnMonsters records at most maxSpawnRecords - 1
	 * requests.
	 */
	public int maxSpawnRecords = 5;

	public int[] spawnKinds = new int[maxSpawnRecords];

	public int[] spawnCounts = new int[maxSpawnRecords];

	public int spawnRecordCount;

	/**
	 * Layer-0 tile number that counts as open floor for spawning and for the minimap.
	 */
	public int walkableTile;

	/**
	 * Item stats as 16-bit big-endian values, ten per item, after a two-byte count; read only
	 * through getItemStat.
	 */
	public static byte[] itemTable;

	/**
	 * Row length and bytes per value for the skill table, used by getSkillStat; itemRowLen and
	 * itemStride do the same for items.
	 */
	public static byte skillRowLen = 10;

	public static byte skillStride = 2;

	public static byte itemRowLen = 10;

	public static byte itemStride = 2;

	public String[] itemNames;

	public String[] itemDescs;

	public static byte[] skillTable;

	public String[] skillNames;

	public String[] skillDescs;

	public Image[] itemIcons;

	/**
	 * Index of the selected skill; the star key moves it to the next learned skill.
	 */
	public static int cursorIndex;

	/**
	 * Slot menu index of the chosen role; also the record id of its name in "RLS" and the suffix
	 * of its "S" save store.
	 */
	public int saveSlot;

	public TextField nameField;

	/**
	 * True while the item box serves as a shop, which replaces the equipment menu with shopMenu
	 * and turns item actions into buy and sell.
	 */
	public boolean shopMode;

	/**
	 * Set by enterMap and cleared by the script command 'f'; while set, the fire key neither talks
	 * to actors nor shows the skill refusal.
	 */
	public boolean messageLock;

	/**
	 * Archive and map script of the respawn point, recorded by saveRespawnPoint and loaded by the
	 * script command 'g'.
	 */
	public String respawnArchive = " ";

	public String respawnScript = " ";

	/**
	 * Tile where the respawn marker stands and where resetCameraTo places the player in startPhase
	 * 3; -1 means not yet chosen.
	 */
	public int spawnTileX;

	public int spawnTileY;

	/**
	 * Respawn sequence marker used by finishScript and the 'g' command: 0 after a respawn point is
	 * saved, 1 and 2 after start.s runs, 3 when the player must be moved to the spawn tile, -1
	 * when idle.
	 */
	public int startPhase = -1;

	public String lastMessage = "";

	/**
	 * Milliseconds since the minimap was last requested; paint adds frameDelay each frame and
	 * shows the minimap while it is below 3000, and item type 6 resets it to 0.
	 */
	public long idleTimer = 3000L;

	/**
	 * Thirty inventory cells holding item ids, -1 for empty; saved and restored as 30 bytes.
	 */
	public static byte[] itemSlots;

	public static byte equipSlotCount = 7;

	/**
	 * Item id worn in each of the seven equipment slots, -1 for none.
	 */
	public static byte[] equipSlots = new byte[equipSlotCount];

	/**
	 * Experience figure for the previous level, which getExpNeeded scales to get the next
	 * threshold.
	 */
	public int expBase;

	/**
	 * Per-skill level: -1 locked, 0 unlocked with no points, above 0 learned; only learned skills
	 * can be selected.
	 */
	public static byte[] skillLevels;

	public String playerName;

	public Menu gameMenu;

	public Menu statusMenu;

	public Menu attributeMenu;

	public Menu optionsMenu;

	public Menu dialogMenu;

	public Menu actionMenu;

	public Menu skillInfoMenu;

	public Menu inventoryMenu;

	public Menu equipMenu;

	public Menu shopMenu;

	public Menu skillMenu;

	public Menu tipMenu;

	public Menu slotMenu;

	/**
	 * messageTime counts up by frameDelay in state 14 until it reaches messageDuration, both in
	 * milliseconds.
	 */
	public int messageDuration;

	public int messageTime;

	public static String[] dialogLines;

	public boolean inputReady = true;

	/**
	 * Map title drawn in large text for the first 20 frames after enterMap.
	 */
	public String notice;

	public String pendingText = " ";

	/**
	 * Index of the next script line for stepScript; running past the end sets phase to 5.
	 */
	private static int scriptPos;

	private static Vector scriptLines;

	/**
	 * Script variables as Stat entries, defined by "/var.s" and saved in this order.
	 */
	public static Vector statList;

	/**
	 * Script status: 4 while loading or busy so stepScript waits, 3 while lines are stepped, 5
	 * when the script is finished or idle. Triggers and actor scripts only start at 5.
	 */
	public static int phase;

	/**
	 * Name of the script most recently loaded by runScriptFile; loadMapData copies it into
	 * currentMapName.
	 */
	public String currentScriptName;

	/**
	 * Builds the canvas, reads or creates the settings record, loads the splash image and starts
	 * the game thread in the splash state 100, so the first frames run before any menu exists.
	 */
	public MainGame()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();

		PakArchive.init();

		try
		{
			// The settings store holds one record; on first run it is created with sound and
			// vibration on, later runs read record 1 back.
			RecordStore store = RecordStore.openRecordStore("ST", true);
			if (store.getNumRecords() > 0)
			{
				settingsRecord = store.getRecord(1);
			} else
			{
				settingsRecord[1] = 1;
				settingsRecord[0] = 1;
				store.addRecord(settingsRecord, 0, settingsRecord.length);
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
		}

		// Menu gets a reference to this game before any Menu is built.
		Menu.owner = this;
		pakArchive = new PakArchive("/ma.pak", true);
		splashImage = pakArchive.loadImage("/sp.png");

		gameState = 100;
		frameDelay = 80;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Stores the vibration switch and writes the settings record at once, so the choice survives a
	 * restart.
	 */
	public void setVibraEnabled(boolean enabled)
	{
		if (enabled)
		{
			this.settingsRecord[1] = 1;
		} else
		{
			this.settingsRecord[1] = 0;
		}

		saveSettings();
	}

	/**
	 * Turning sound off also stops the tune now playing; turning it on does not restart one, the
	 * next playMusic call does.
	 */
	public void setSoundEnabled(boolean enabled)
	{
		if (enabled)
		{
			this.settingsRecord[0] = 1;
		} else
		{
			this.settingsRecord[0] = 0;
			stopMusic();
		}
		saveSettings();
	}

	/**
	 * Overwrites record 1, which the constructor created, so this must not run before the
	 * constructor has opened the store.
	 */
	private void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("ST", true);

			store.setRecord(1, this.settingsRecord, 0, this.settingsRecord.length);

			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Does nothing when vibration is switched off in settingsRecord[1].
	 */
	private void vibrate()
	{
		if (this.settingsRecord[1] == 0)
		{
			return;
		}

		try
		{
			DeviceControl.startVibra(100, 100L);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Plays the named tune from commonArchive, loading it only when the name differs from
	 * loadedTune; nothing happens while sound is off.
	 */
	public void playMusic(String soundName)
	{
		if (this.settingsRecord[0] == 0)
		{
			return;
		}

		// loadedTune holds the name of the loaded tune, so the same name replays the existing Sound
		// without reloading.
		if (soundName.compareTo(this.loadedTune) != 0)
		{
			// The old Sound is stopped and released and System.gc runs before the new one is
			// created, so the previous tune's data can be reclaimed first.
			byte[] data = commonArchive.loadBytes(soundName);
			this.settingsRecord[0] = 0;

			if (bgMusic != null)
			{
				bgMusic.stop();
			}

			bgMusic = null;

			System.gc();

			bgMusic = new Sound(data, 1);

			this.settingsRecord[0] = 1;
		}

		this.loadedTune = soundName;

		try
		{
			bgMusic.play(1);
		} catch (Exception e)
		{
		}
	}

	public static void stopMusic()
	{
		if (bgMusic != null)
		{
			bgMusic.stop();
		}
	}

	/**
	 * Handles the name form: OK with a non-blank name stores a new role and rebuilds the slot
	 * menu; any command then returns the display to this canvas.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == this.okCommand && this.nameField.getString().trim().length() > 0)
		{
			saveRoleName(this.nameField.getString(), false, 0);
			openSlotMenu();
		}

		AppMidlet.display.setCurrent(this);
	}

	/**
	 * Writes one UTF string per record; replace false appends a new record (the next slot), true
	 * overwrites record recordId.
	 */
	public void saveRoleName(String roleName, boolean replace, int recordId)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			RecordStore store = RecordStore.openRecordStore("RLS", true);

			out.writeUTF(roleName);

			byte[] data = bytes.toByteArray();
			if (!replace)
			{
				store.addRecord(data, 0, data.length);
			} else
			{
				store.setRecord(recordId, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Frees the splash, loads the title background, cursor and the 8x8 frame cells that drawPanel
	 * uses, and enters title state 101.
	 */
	public void loadMainResources()
	{
		splashImage = null;

		pakArchive = new PakArchive("/ma.pak", true);

		System.gc();

		menuBackground = pakArchive.loadImage("/m.i");

		pakArchive = new PakArchive("/oe.pak", true);
		cursorImage = pakArchive.loadImage("/ad.i");

		panelImages = splitImage(pakArchive.loadImage("/r.i"), 8, 8, -1);
		this.selectedIndex = 0;

		gameState = 101;
	}

	/**
	 * One frame per pass: step the script, count ticks, update the current state, repaint, then
	 * wait out the rest of frameDelay.
	 */
	public void run()
	{
		while (true)
		{
			long frameStart = System.currentTimeMillis();
			stepScript();
			frameTick++;
			messageTimer++;
			switch (gameState)
			{
			case 11:
				handleMovement();

				// With frameDelay 80 this fires every 8th frame, and a level-4 player gains 5 mana
				// each time.
				if (frameTick % (frameDelay / 10) == 0)
				{
					addMp(player.level + 1);
				}

				// Stamina regenerates every third frame by agi / 10 + 1, so agi 25 gives 3 per
				// tick.
				if (frameTick % 3 == 0)
				{
					addStamina(player.agi / 10 + 1);
				}

				// A finished effect is removed and i is stepped back so the element shifted into
				// its place is not skipped.
				for (int i = 0; i < effects.size(); i++)
				{
					Effect effect = (Effect) effects.elementAt(i);
					if (effect.done)
					{
						effects.removeElementAt(i--);
					} else
					{
						effect.advance();
					}
				}

				try
				{
					// loadMapData adds the player first, so starting at 1 updates only the other
					// actors.
					for (int i = 1; i < actors.size(); i++)
					{
						if (isOnScreen((Actor) actors.elementAt(i)))
						{
							updateActor((Actor) actors.elementAt(i));
						}
					}
				} catch (Exception e)
				{
				}
				break;
			case 14:
				// messageTime counts milliseconds, and the message closes once it reaches
				// messageDuration.
				messageTime += frameDelay;
				dialogMenu.tick();

				if (messageTime >= messageDuration)
				{
					closeMessage();
				}
				break;
			case 100:
				// The splash sequence is timed by frames: the common archive loads at frame 10,
				// the second splash at 25, and after frame 35 the title resources load.
				if (this.frameTick == 10)
				{
					commonArchive = new PakArchive("/co.pak", true);
				}
				if (this.frameTick == 25)
				{
					splashImage = pakArchive.loadImage("/m8.i");
				}

				if (this.frameTick > 35)
				{
					loadMainResources();
				}

				repaint();
				break;
			// Title and main menu repaint and flush at once every frame.
			case 101:
			case 104:
				repaint();
				serviceRepaints();
				break;
			case 102:
				messageMenu.tick();
				repaint();
				break;
			default:
				break;
			}
			// Every state also gets an immediate repaint at the end of each frame.
			repaintNow();

			// Waits out the rest of frameDelay, so a frame takes at least that long however little
			// work it did.
			while (System.currentTimeMillis() - frameStart < frameDelay)
			{
				Thread.yield();
			}
		}
	}

	/**
	 * Adds the width of each character one by one.
	 */
	public static int measureText(String text, Font font)
	{
		int width = 0;

		for (int i = 0; i < text.length(); i++)
		{
			width += font.charWidth(text.charAt(i));
		}

		return width;
	}

	/**
	 * A null image is skipped, so images that have been freed can be passed safely.
	 */
	public static void drawImageIfLoaded(Graphics g, Image image, int x, int y)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4); manipulation is a flip or rotation value
	 * such as flipHorizontal.
	 */
	public static void drawImageDirect(Graphics g, Image image, int x, int y, int manipulation)
	{
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, 20, manipulation);
	}

	/**
	 * Walks running totals of regionSizes until the total passes itemId: for id 9 the totals are 7
	 * then 10, so region 1. Ids of 35 or more give -1.
	 */
	public int findRegion(int itemId)
	{
		int total = 0;

		for (int i = 0; i < regionSizes.length; i++)
		{
			total += regionSizes[i];
			if (total > itemId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Kind 0 builds the inventory grid from itemSlots and any other kind the shop grid from
	 * shopItemIds; itemIcons must already be loaded, as openItemBox does.
	 */
	private Menu makeItemMenu(int kind)
	{
		Menu menu;
		if (kind == 0)
		{
			menu = new Menu(buildImageArray(itemSlots), 66, 8, 5, 3);
		} else
		{
			menu = new Menu(buildImageArray(shopItemIds), 2, 8, 5, 3);
		}
		menu.cellH = 17;
		menu.cellW = 17;
		menu.cols = 1;
		menu.drawBg = false;
		menu.outlineCells = false;
		menu.layout();
		menu.exitAtEdges = true;
		menu.init();
		return menu;
	}

	/**
	 * Builds the seven equipment cells at the fixed rectangles, with icons from equipSlots; needs
	 * itemIcons loaded.
	 */
	private Menu makeEquipMenu()
	{
		Menu menu = new Menu(buildImageArray(equipSlots), 0, 0, equipSlotCount, 1);

		menu.setSlots(equipSlotX, equipSlotY, equipSlotW, equipSlotH);
		menu.drawBg = false;
		menu.outlineCells = false;
		menu.setWrap(true);
		menu.exitAtEdges = true;
		menu.filled = true;
		menu.init();
		return menu;
	}

	/**
	 * Maps each item id to its icon, leaving null where the id is negative.
	 */
	private Image[] buildImageArray(byte[] ids)
	{
		Image[] images = new Image[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] >= 0)
			{
				images[i] = this.itemIcons[ids[i]];
			}
		}
		return images;
	}

	/**
	 * Draws the text offset one pixel left, right, up and down in the outline colour, then once in
	 * place in the text colour.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts an image into cells; with only >= 0 just that single cell is returned.
	 */
	public static Image[] splitImage(Image image, int cellWidth, int cellHeight, int only)
	{
		int offset = 0;

		int columns = image.getWidth() / cellWidth;
		int rows = image.getHeight() / cellHeight;
		Image[] cells = new Image[columns * rows];

		int index = 0;
		while (index < columns * rows)
		{
			cells[index] = DirectUtils.createImage(cellWidth, cellHeight, 0);
			// The source is drawn at a negative offset so the wanted cell lands at 0,0. With a
			// 32-pixel-wide image and 8-pixel cells, index 5 has offset -40, giving drawX -8 and
			// drawY -8, the second cell of the second row. The image width must be a multiple of
			// cellWidth.
			int drawX = offset % image.getWidth();
			int drawY = offset / image.getWidth() * cellHeight;

			// With only set, cells up to that index are still allocated, and the loop then returns
			// a new one-element array holding just that cell.
			if (only >= 0 && only == index)
			{
				Image[] single = new Image[1];
				single[0] = DirectUtils.createImage(cellWidth, cellHeight, 0);
				single[0].getGraphics().drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				return single;
			}

			cells[index].getGraphics().drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			index++;
			offset -= cellWidth;
		}

		System.gc();
		return cells;
	}

	/**
	 * Breaks text into lines of at most maxWidth pixels in smallFont, and also at each newline.
	 */
	public static String[] wrapText(String text, int maxWidth)
	{
		int start = 0;
		int width = 0;
		Vector lines = new Vector();

		// The added newline makes the last line get flushed; an empty text gives a single empty
		// line.
		text += '\n';

		for (int i = 0; i < text.length(); i++)
		{
			width += smallFont.charWidth(text.charAt(i));

			// A width break ends the line before character i, and that character starts the next
			// line; a newline is dropped by moving start past it.
			if (width >= maxWidth || text.charAt(i) == '\n')
			{
				lines.addElement(new String(text.substring(start, i)));

				start = i;
				if (text.charAt(i) == '\n')
				{
					start++;
				}

				width = 0;
			}
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
		{
			result[i] = (String) lines.elementAt(i);
		}

		return result;
	}

	/**
	 * Loads the shared game data and sets up a fresh player, then either restores slot saveSlot
	 * when restore is true or runs the start script.
	 */
	public void startNewGame(boolean restore)
	{
		// Shows the loading transition (state 13) while the tables load.
		enterMap("");

		spriteData = pakArchive.loadBytes("/x.spr");

		player = new Actor(0, 0);
		player.kind = 1;

		// Sets the first experience threshold from the player's starting level.
		this.expBase = getExpNeeded();
		statusBarImage = pakArchive.loadImage("/bar.i");

		this.barImages = splitImage(pakArchive.loadImage("/q.i"), barCellWidth, barCellHeight, -1);
		itemTable = pakArchive.loadBytes("/arm.g");

		// The first two bytes are a big-endian entry count, so 0x00 0x1E gives 30. getItemStat
		// skips the same two bytes.
		int itemCount = itemTable[0] << 8 | itemTable[1] & 0xFF;
		this.itemNames = new String[itemCount];
		this.itemDescs = new String[itemCount];

		loadStringTable("/arm.ini", itemCount, this.itemNames, this.itemDescs);
		skillTable = pakArchive.loadBytes("/sk.g");

		// Same count header as arm.g, and getSkillStat skips it.
		int skillCount = skillTable[0] << 8 | skillTable[1] & 0xFF;
		this.skillNames = new String[skillCount];
		this.skillDescs = new String[skillCount];

		loadStringTable("/sk.ini", skillCount, this.skillNames, this.skillDescs);
		this.cameraY = 0;
		this.cameraX = 0;
		this.startPhase = -1;
		this.spawnTileY = -1;
		this.spawnTileX = -1;
		// Every skill starts locked at -1 except skills 0 and 2, which start learned at level 1,
		// with skill 2 selected.
		skillLevels = new byte[this.skillNames.length];
		itemSlots = new byte[30];

		for (int i = 0; i < itemSlots.length; i++)
		{
			itemSlots[i] = -1;
		}

		for (int i = 0; i < equipSlots.length; i++)
		{
			equipSlots[i] = -1;
		}

		for (int i = 1; i < this.skillNames.length; i++)
		{
			skillLevels[i] = -1;
		}

		skillLevels[0] = 1;
		skillLevels[2] = 1;
		cursorIndex = 2;
		player.selectedSkill = cursorIndex;

		// Cuts only the selected skill's 12x12 cell from the skill icon strip.
		selectedSkillIcon = splitImage(commonArchive.loadImage("/mf.i"), 12, 12, player.selectedSkill)[0];
		gameState = 13;
		repaintNow();
		// loadVariables runs "/var.s" to the end before returning, so statList exists before a
		// save is read into it.
		loadVariables();

		if (restore)
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("S" + this.saveSlot, true);

				// A slot with no save record just leaves the script ready to step.
				if (store.getNumRecords() <= 0)
				{
					phase = 3;
					store.closeRecordStore();
					return;
				}

				// Phase 5 keeps stepScript idle while the save is read; scriptLines is cleared and
				// the archive name reset so the restored archive loads fresh.
				phase = 5;
				scriptLines.removeAllElements();
				this.loadedArchiveName = " ";

				enterMap("");
				repaintNow();

				byte[] record = store.getRecord(1);
				ByteArrayInputStream bytes = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(bytes);

				// Values are restored by position, so "/var.s" must define the same variables in
				// the same order as when the save was written.
				short statCount = in.readShort();
				for (int i = 0; i < statCount; i++)
				{
					((Stat) statList.elementAt(i)).value = in.readInt();
				}

				// The reads below must mirror saveGame field for field: same order, same sizes.
				this.cameraX = in.readShort();
				this.cameraY = in.readShort();
				player.level = in.readShort();
				player.exp = in.readInt();
				player.gold = in.readInt();
				this.expBase = in.readInt();
				player.hp = in.readInt();
				player.maxHp = in.readInt();
				player.mp = in.readInt();
				player.maxMp = in.readInt();
				player.power = in.readInt();
				player.defense = in.readInt();
				player.x = in.readShort();
				player.y = in.readShort();
				player.screenX = in.readShort();
				player.screenY = in.readShort();
				player.facing = in.readByte();
				player.stamina = in.readInt();
				player.maxStamina = in.readInt();
				player.upgradePoints = in.readShort();
				player.skillPoints = in.readShort();
				player.str = in.readShort();
				player.agi = in.readShort();
				player.vit = in.readShort();
				player.ene = in.readShort();
				// startPhase is read here and again after the spawn tile; the second value is the
				// one kept.
				this.startPhase = in.readByte();

				for (int i = 0; i < skillLevels.length; i++)
				{
					skillLevels[i] = in.readByte();
				}

				for (int i = 0; i < 30; i++)
				{
					itemSlots[i] = in.readByte();
				}

				for (int i = 0; i < equipSlots.length; i++)
				{
					equipSlots[i] = in.readByte();
				}

				// Each string in the save is a one-byte length followed by that many bytes.
				byte[] fileBytes = new byte[in.readByte()];
				in.read(fileBytes);
				this.scriptArchive = new String(fileBytes);

				byte[] scriptBytes = new byte[in.readByte()];
				in.read(scriptBytes);
				// This is the currentMapName that saveGame wrote, the script of the map the player
				// was on.
				String scriptName = new String(scriptBytes);

				// The restored positions are kept aside because loading the map resets them;
				// finishScript copies them back when restoreFlag is set.
				this.savedCameraX = this.cameraX;
				this.savedCameraY = this.cameraY;
				this.savedPlayerX = player.x;
				this.savedPlayerY = player.y;
				this.savedScreenX = player.screenX;
				this.savedScreenY = player.screenY;
				this.savedFacing = player.facing;

				this.spawnTileX = in.readShort();
				this.spawnTileY = in.readShort();
				this.startPhase = in.readByte();

				byte[] mapNameBytes = new byte[in.readByte()];
				in.read(mapNameBytes);
				this.respawnArchive = new String(mapNameBytes);

				byte[] savedScriptBytes = new byte[in.readByte()];
				in.read(savedScriptBytes);
				this.respawnScript = new String(savedScriptBytes);

				// Queues an 'M' line to load the saved archive and a '6' line to run the saved map
				// script; the run loop steps them once phase becomes 3.
				scriptPos = 0;
				addScriptLine("M" + this.scriptArchive);
				addScriptLine("6" + scriptName);

				in.close();
				store.closeRecordStore();
			} catch (Exception e)
			{
			}

			System.gc();
			phase = 3;
			return;
		}

		runScriptFile(commonArchive, "/start.s");
		phase = 3;
	}

	/**
	 * Reads a comma separated list of alternating name and description entries.
	 */
	private void loadStringTable(String fileName, int count, String[] names, String[] descs)
	{
		// Fields alternate name, description, name, ...; each comma closes one, so "a,x,b,y,"
		// gives names {a, b} and descriptions {x, y}. Text after the last comma is ignored.
		String text = pakArchive.loadText(fileName);

		int field = 0;
		int start = 0;

		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ',')
			{
				if (field % 2 == 0)
				{
					names[field / 2] = new String(text.substring(start, i));
				} else
				{
					descs[field / 2] = new String(text.substring(start, i));
				}

				field++;
				start = i + 1;
			}
		}
	}

	/**
	 * Renames the slot with its level, then writes the whole state as one record of store "S" +
	 * saveSlot. Field order must match the reader in startNewGame.
	 */
	public void saveGame()
	{
		// The slot label is "name level" after the first save, so only its first space-separated
		// word is kept before the new level is added.
		saveRoleName(splitField(this.playerName, 1, " ") + " " + player.level + "级", true,
				this.saveSlot);

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(bytes);

			// Variable values are written by position, preceded by their count.
			out.writeShort(statList.size());

			for (int i = 0; i < statList.size(); i++)
			{
				out.writeInt(((Stat) statList.elementAt(i)).value);
			}

			out.writeShort(this.cameraX);
			out.writeShort(this.cameraY);
			out.writeShort(player.level);
			out.writeInt(player.exp);
			out.writeInt(player.gold);
			out.writeInt(this.expBase);
			out.writeInt(player.hp);
			out.writeInt(player.maxHp);
			out.writeInt(player.mp);
			out.writeInt(player.maxMp);
			out.writeInt(player.power);
			out.writeInt(player.defense);
			out.writeShort(player.x);
			out.writeShort(player.y);
			out.writeShort(player.screenX);
			out.writeShort(player.screenY);
			out.writeByte(player.facing);
			out.writeInt(player.stamina);
			out.writeInt(player.maxStamina);
			out.writeShort(player.upgradePoints);
			out.writeShort(player.skillPoints);
			out.writeShort(player.str);
			out.writeShort(player.agi);
			out.writeShort(player.vit);
			out.writeShort(player.ene);
			out.writeByte(this.startPhase);

			for (int i = 0; i < skillLevels.length; i++)
			{
				out.writeByte(skillLevels[i]);
			}

			for (int i = 0; i < 30; i++)
			{
				out.writeByte(itemSlots[i]);
			}

			for (int i = 0; i < equipSlots.length; i++)
			{
				out.writeByte(equipSlots[i]);
			}

			// Strings are written as a one-byte length from String.length and then their bytes.
			out.writeByte(this.scriptArchive.length());
			out.write(this.scriptArchive.getBytes());
			out.writeByte(this.currentMapName.length());
			out.write(this.currentMapName.getBytes());
			out.writeShort(this.spawnTileX);
			out.writeShort(this.spawnTileY);
			out.writeByte(this.startPhase);
			out.writeByte(this.respawnArchive.length());
			out.write(this.respawnArchive.getBytes());
			out.writeByte(this.respawnScript.length());
			out.write(this.respawnScript.getBytes());

			// Each slot keeps its save in record 1 of its own store, overwritten after the first
			// save.
			RecordStore store = RecordStore.openRecordStore("S" + this.saveSlot, true);

			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
			} else
			{
				store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
			}

			out.close();
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Empties the actor list and the six-entry image cache; loadMapData then adds the player
	 * again.
	 */
	public static void clearImageCache()
	{
		// Clearing the actor list means the next map must add the player again, which loadMapData
		// does.
		actors.removeAllElements();

		// Old arrays are dropped and System.gc runs before new ones are made, so both sets are
		// never held at once.
		cachedNames = null;
		cachedImages = null;

		System.gc();

		cachedNames = new String[imageCacheSize];
		cachedImages = new Image[imageCacheSize][1];
		cachedCount = 0;
	}

	/**
	 * Returns the cells of fileName cut to cellWidth x cellHeight, cutting and caching them on
	 * first use. Names are matched exactly, and later calls reuse the first cut whatever cell size
	 * they pass.
	 */
	public static Image[] loadCachedImages(PakArchive archive, String fileName, int cellWidth, int cellHeight)
	{
		int found = -1;

		for (int i = 0; i < cachedCount; i++)
		{
			// Between calls to clearImageCache, at most imageCacheSize (6) different files can be
			// cached.
			if (fileName.compareTo(cachedNames[i]) == 0)
			{
				found = i;
				break;
			}
		}

		if (found == -1)
		{
			cachedNames[cachedCount] = fileName;

			cachedImages[cachedCount] = splitImage(archive.loadImage(fileName), cellWidth, cellHeight, -1);
			cachedCount++;

			return cachedImages[cachedCount - 1];
		}
		return cachedImages[found];
	}

	/**
	 * Reports whether the named store has records; opening creates an empty store when it is
	 * missing, and any failure counts as no records.
	 */
	private boolean hasRecords(String storeName)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			int count = store.getNumRecords();
			store.closeRecordStore();
			if (count <= 0)
			{
				return false;
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Levels 0 to 2 have fixed thresholds; later levels scale expBase, the previous threshold.
	 * Leveling 2 to 3 sets expBase to 1000, so level 3 needs 1000 * 200 / 105 = 1904. From level
	 * 30 on, each threshold is 2% above the last.
	 */
	public int getExpNeeded()
	{
		if (player.level == 0)
		{
			return 100;
		}

		if (player.level == 1)
		{
			return 400;
		}
		if (player.level == 2)
		{
			return 1000;
		}
		if (player.level > 2 && player.level < 7)
		{
			return this.expBase * (200 - (player.level - 3) * 10) / 105;
		}

		if (player.level >= 7 && player.level <= 10)
		{
			return this.expBase * (170 - (player.level - 6) * 8) / 105;
		}

		if (player.level >= 11 && player.level < 20)
		{
			return this.expBase * (150 - (player.level - 10) * 5) / 102;
		}

		if (player.level >= 20 && player.level < 30)
		{
			return this.expBase * (130 - (player.level - 19) * 2) / 105;
		}

		return this.expBase * 102 / 100;
	}

	/**
	 * expBase is taken before the level rises, so it holds the threshold just reached. Max hp and
	 * stamina grow 5% and max mp 3%, all refilled, and the player gets 5 attribute points and 1
	 * skill point.
	 */
	public void levelUp()
	{
		this.expBase = getExpNeeded();

		player.maxHp = player.maxHp * 105 / 100;
		player.hp = player.maxHp;
		player.maxMp = player.maxMp * 103 / 100;
		player.mp = player.maxMp;
		player.maxStamina = player.maxStamina * 105 / 100;
		player.stamina = player.maxStamina;

		player.upgradePoints += 5;
		player.skillPoints++;

		player.level++;
		player.hitRate++;

		if (player.hitRate > 100)
		{
			player.hitRate = 100;
		}
		playMusic("/l.o");
		saveGame();
	}

	/**
	 * Enters the loading state and replaces pakArchive, except when the same name is already
	 * loaded, which keeps the archive and the image cache.
	 */
	public void loadArchive(String pakName)
	{
		gameState = 13;
		this.currentPakName = pakName;

		// The same archive name keeps the loaded archive and cache. resetGame sets loadedArchiveName
		// to " " to force a reload.
		if (this.loadedArchiveName.compareTo(pakName) == 0)
		{
			return;
		}

		clearEffects();
		clearImageCache();

		pakArchive = null;

		System.gc();

		this.loadedArchiveName = pakName;
		pakArchive = new PakArchive(pakName, true);
	}

	/**
	 * cameraX is 0 or negative, so its absolute value is the scrolled distance: -40 with 16-pixel
	 * tiles gives column 2. A zero tile size gives 0 before a map is loaded.
	 */
	public final int getCameraTileX()
	{
		if (this.tileWidth <= 0)
		{
			return 0;
		}
		return Math.abs(this.cameraX) / this.tileWidth;
	}

	public final int getCameraTileY()
	{
		if (this.tileHeight <= 0)
		{
			return 0;
		}
		return Math.abs(this.cameraY) / this.tileHeight;
	}

	/**
	 * One more column is drawn unless the map's right edge lines up exactly with the screen's,
	 * because a scrolled view shows a partial tile; with a 176-pixel screen and 16-pixel tiles
	 * that is 12 instead of 11.
	 */
	public final int getVisibleTileCols()
	{
		if (this.mapWidth * this.tileWidth + this.cameraX == screenWidth)
		{
			return this.visibleColsBase;
		}

		return this.visibleColsBase + 1;
	}

	public final int getVisibleTileRows()
	{
		if (this.mapHeight * this.tileHeight + this.cameraY == screenHeight)
		{
			return this.visibleRowsBase;
		}

		return this.visibleRowsBase + 1;
	}

	/**
	 * Tiles are stored row by row, so tile (col, row) is at index mapWidth * row + col.
	 */
	public final byte getTileLayer(int col, int row, int layer)
	{
		return getTileByte(this.mapWidth * row + col, layer);
	}

	/**
	 * Skips the 4-byte header and reads the layer byte of the tile's pair; tile 10, layer 1 is
	 * byte 25. The absolute value strips the negative sign that isWalkable treats as blocking,
	 * leaving the tile image number.
	 */
	public final byte getTileByte(int tileIndex, int layer)
	{
		return (byte) Math.abs(this.mapData[tileIndex * 2 + layer + 4]);
	}

	public byte readMapByte()
	{
		byte value = this.mapData[this.dataPointer];
		this.dataPointer++;
		return value;
	}

	/**
	 * Loads a map file from pakArchive: resets camera and actors, re-adds the player, reads the
	 * header, skips the tile block, reads triggers and the walkable tile, then cuts the tile
	 * images. Phase 4 holds scripts until it ends.
	 */
	public boolean loadMapData(String mapFile, String tileFile)
	{
		phase = 4;
		this.cameraY = 0;
		this.cameraX = 0;

		// The map is known by the name of the script that loads it, and that name is what saves
		// and respawn compare.
		this.currentMapName = this.currentScriptName;
		this.triggerNames = null;

		clearImageCache();

		System.gc();
		this.actorIdCounter = 0;

		// The player is added first, so it sits at index 0 of actors.
		actors.addElement(player);

		player.reset();

		this.dataPointer = 0;

		this.mapData = pakArchive.loadBytes(mapFile);

		// Header bytes are signed, so each dimension is read as -128 to 127.
		this.mapWidth = readMapByte();
		this.mapHeight = readMapByte();
		this.tileWidth = readMapByte();
		this.tileHeight = readMapByte();

		this.dataPointer += this.mapWidth * this.mapHeight * this.layerCount;

		byte triggerCount = readMapByte();
		this.triggerNames = new String[triggerCount];
		this.triggerTiles = new int[triggerCount];

		int slot = 0;
		for (int i = 0; i < triggerCount; i++)
		{
			// Each trigger is a two-byte big-endian tile index, a one-byte name length, and the
			// name bytes.
			int tileId = readMapByte() << 8 | readMapByte() & 0xFF;
			byte nameLength = readMapByte();
			this.triggerTiles[slot] = tileId;
			String name = new String(this.mapData, this.dataPointer, nameLength);
			this.dataPointer += nameLength;
			this.triggerNames[slot] = name;

			slot++;
		}

		this.walkableTile = readMapByte();

		// Tile images need tileWidth and tileHeight, so they load only after the header is read.
		loadMap(tileFile);

		this.currentMapFile = tileFile;
		this.visibleColsBase = screenWidth / this.tileWidth;
		this.visibleRowsBase = screenHeight / this.tileHeight;
		phase = 3;

		return true;
	}

	/**
	 * Also drops the tile images to free memory; loadMap rebuilds them.
	 */
	public void clearEffects()
	{
		effects.removeAllElements();

		this.mapImages = null;

		System.gc();
	}

	/**
	 * Cuts the tile sheet into map-tile cells; tile number n in mapData draws mapImages[n - 1].
	 */
	public void loadMap(String tileFile)
	{
		System.gc();

		clearEffects();

		this.mapImages = splitImage(pakArchive.loadImage(tileFile), this.tileWidth,
				this.tileHeight, -1);

		System.gc();
	}

	/**
	 * Returns the first trigger slot on tileId with a name, or -1.
	 */
	public int findTrigger(int tileId)
	{
		for (int i = 0; i < this.triggerTiles.length; i++)
		{
			if (tileId == this.triggerTiles[i] && this.triggerNames[i] != null)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Keys -6, -5 and 53 count as confirm.
	 */
	public static boolean isFireKey(int keyCode)
	{
		if (keyCode != -6 && keyCode != 53 && keyCode != -5)
		{
			return false;
		}

		return true;
	}

	/**
	 * Dispatches a key press by gameState; in map play it also updates the movement flags and
	 * moves the player at once.
	 */
	public void keyPressed(int keyCode)
	{
		if (this.pausedFlag)
		{
			return;
		}

		// The pound flag is set before the state switch, so it is recorded in every state.
		if (keyCode == 35)
		{
			this.poundPressed = true;
		}

		switch (gameState)
		{
		case 11:
			switch (keyCode)
			{
			// In map play key -7 builds the four-tab game menu from 16x16 icons and enters state
			// 16.
			case -7:
			{
				Image[] icons = splitImage(commonArchive.loadImage("/i.i"), 16, 16, -1);
				this.gameMenu = new Menu(icons, 40, 80, 1, 4);
				this.gameMenu.init();
				this.gameMenu.cellH = 18;
				this.gameMenu.cellW = 18;
				this.gameMenu.captions = characterTabs;
				this.gameMenu.layout();
				gameState = 16;
				break;
			}
			// pauseMenuItems is copied so updateOptionLabels can append on/off words without
			// changing the static array.
			case -6:
			{
				String[] items = new String[pauseMenuItems.length];
				for (int i = 0; i < pauseMenuItems.length; i++)
				{
					items[i] = pauseMenuItems[i];
				}
				this.optionsMenu = new Menu(null, items, 22, 12, pauseMenuItems.length, 1, 76);
				updateOptionLabels();
				this.optionsMenu.cursorItem();
				this.optionsMenu.layout();
				this.optionsMenu.setWrap(true);
				gameState = 18;
				break;
			}
			case -5:
			case 53:
			{
				// Confirm does nothing while the player's actionState is non-zero.
				if (player.actionState == 0)
				{
					// If the step ahead is blocked by an actor rather than a wall, and a valid
					// target and tile exist, confirm runs that actor's interact script instead of
					// casting.
					if (!canPlaceAt(player) && !this.messageLock && !this.blockedFlag
							&& getActorById(this.targetActorId) != null
							&& this.targetTile >= 0
							&& this.targetTile < this.mapWidth * this.mapHeight)
					{
						if (getActorById(this.targetActorId).interactScript != null)
						{
							runScriptFile(pakArchive, getActorById(this.targetActorId).interactScript);
						}
						phase = 3;
						break;
					}
					// A skill whose column 1 is non-zero is refused with a short message while
					// messageLock is clear.
					if (!this.messageLock && getSkillStat(player.selectedSkill, 1) != 0)
					{
						player.showMessage("这边不行", 500);
						break;
					}
					if (player.selectedSkill >= 0)
					{
						int skillType = getSkillStat(player.selectedSkill, 8);
						int skillValue = getSkillDamage(player.selectedSkill);

						// Enough mana for column 5 lets a type-1 skill heal hp and a type-4 skill
						// restore hp, mp and stamina by getSkillDamage; other types change nothing
						// here.
						if (player.mp >= getSkillStat(player.selectedSkill, 5))
						{
							switch (skillType)
							{
							case 1:
								addHp(skillValue);
								break;
							case 4:
								addHp(skillValue);
								addMp(skillValue);
								addStamina(skillValue);
								break;
							default:
								break;
							}
						}
						// The action is applied whether or not the mana check passed, with the
						// skill's column 9 as its parameter.
						player.apply((byte) 3, getSkillStat(player.selectedSkill, 9));
					}
				}
				return;
			}
			case -4:
			case 54:
				rightPressed = true;
				break;
			case -3:
			case 52:
				leftPressed = true;
				break;
			case -2:
			case 56:
				downPressed = true;
				break;
			case -1:
			case 50:
				upPressed = true;
				break;
			case 35:
				openItemBox();
				break;
			// The star key moves to the next skill with a level above 0, wrapping to 0; after a
			// full round without one, the index ends where it started.
			case 42:
				for (int i = 0; i < skillLevels.length; i++)
				{
					cursorIndex++;
					if (cursorIndex >= skillLevels.length)
					{
						cursorIndex = 0;
					}
					if (skillLevels[cursorIndex] > 0)
					{
						break;
					}
				}
				player.selectedSkill = cursorIndex;
				selectedSkillIcon = splitImage(commonArchive.loadImage("/mf.i"), 12, 12,
						player.selectedSkill)[0];
				this.messageTimer = 0;
				break;
			// Keys 49, 51, 55 and 57 set two flags for the four diagonals.
			case 49:
				upPressed = true;
				leftPressed = true;
				break;
			case 51:
				upPressed = true;
				rightPressed = true;
				break;
			case 55:
				downPressed = true;
				leftPressed = true;
				break;
			case 57:
				downPressed = true;
				rightPressed = true;
				break;
			default:
				break;
			}
			// Moves the player once on the key press itself rather than waiting for the next
			// frame.
			handleMovement();
			fireCount = 0;
			break;

		case 12:
			phase = 3;
			gameState = 11;
			break;

		case 14:
			closeMessage();
			break;

		// The game menu takes keys until -7 closes it; a selection arrives in onMenuEvent.
		case 16:
			this.gameMenu.onKey(keyCode);
			if (keyCode == -7)
			{
				this.gameMenu = null;
				gameState = 11;
			}
			break;

		case 17:
			// Three rows shown from row 7 is the attribute page, where up and down move and right
			// or 5 spends a point. Key -6 toggles between it and the stats page (seven rows).
			if (this.statusMenu.rowsShown == 3)
			{
				if (keyCode == -1 || keyCode == -2)
				{
					this.attributeMenu.onKey(keyCode);
				}
				if (keyCode == -4 || keyCode == 53)
				{
					onMenuEvent(this.attributeMenu, 0, this.attributeMenu.getSelected());
				}
			}

			// Key -6 switches between the seven-row stats page and the three-row attribute page.
			if (keyCode == -6)
			{
				if (this.statusMenu.rowsShown == 7)
				{
					this.statusMenu.rowsShown = 3;
					this.statusMenu.firstRow = 7;
					this.attributeMenu.layout();
					break;
				}
				this.statusMenu.rowsShown = 7;
				this.statusMenu.firstRow = 0;
				this.statusMenu.layout();
				break;
			}
			// Leaving the status screen reloads the tile images that onMenuEvent freed on entry.
			if (keyCode == -7)
			{
				this.statusMenu = null;
				this.attributeMenu = null;
				loadMap(this.currentMapFile);
				gameState = 11;
			}
			break;

		case 18:
			optionsMenu.onKey(keyCode);
			if (keyCode == -7)
			{
				optionsMenu = null;
				gameState = 11;
			}
			break;

		// An open action menu takes every key; -7 closes it and re-lays out the menu it came from.
		case 24:
			if (this.actionMenu != null)
			{
				this.actionMenu.onKey(keyCode);

				if (keyCode == -7)
				{
					// equals on arrays compares identity, so action menus must be built with these
					// same static arrays, as openItemActions does.
					if (this.actionMenu.labels.equals(useDiscardOptions))
					{
						this.inventoryMenu.layout();
					} else if (this.actionMenu.labels.equals(unequipDiscardOptions))
					{
						this.equipMenu.layout();
					} else if (this.actionMenu.labels.equals(buyCancelOptions))
					{
						this.shopMenu.layout();
					} else if (this.actionMenu.labels.equals(sellCancelOptions))
					{
						this.inventoryMenu.layout();
					}
					this.actionMenu = null;
				}
				break;
			}

			// Outside the shop, the equipment menu takes keys while active, and right first
			// re-lays out the inventory so focus can move there.
			if (!this.shopMode)
			{
				if (this.equipMenu.isActive())
				{
					if (keyCode == -4)
					{
						this.inventoryMenu.layout();
					}
					this.equipMenu.onKey(keyCode);
				}
			} else if (this.shopMenu.isActive())
			{
				this.shopMenu.onKey(keyCode);
			}

			if (this.inventoryMenu.isActive())
			{
				if (keyCode == 35)
				{
					// Sort the item box, keeping empty slots at the end
					for (int i = 0; i < itemSlots.length; i++)
					{
						if (itemSlots[i] == -1)
						{
							itemSlots[i] = 127;
						}
					}

					for (int i = 0; i < itemSlots.length - 1; i++)
					{
						byte smallest = itemSlots[i];
						int smallestIndex = i;
						for (int j = i + 1; j < itemSlots.length; j++)
						{
							if (itemSlots[j] < smallest)
							{
								smallest = itemSlots[j];
								smallestIndex = j;
							}
						}

						itemSlots[smallestIndex] = itemSlots[i];
						itemSlots[i] = smallest;
					}

					for (int i = 0; i < itemSlots.length; i++)
					{
						if (itemSlots[i] == 127)
						{
							itemSlots[i] = -1;
						}
					}

					this.inventoryMenu = makeItemMenu(0);
				}

				this.inventoryMenu.onKey(keyCode);
			}

			// -7 frees all item-box images and menus and clears shop mode before returning to map
			// play.
			if (keyCode == -7)
			{
				statusBackground = null;
				this.inventoryMenu = null;
				this.equipMenu = null;
				this.shopMenu = null;
				this.itemIcons = null;
				this.shopMode = false;
				System.gc();

				// Reloads the map tiles dropped by openItemBox.
				loadMap(this.currentMapFile);
				gameState = 11;
			}
			break;

		case 28:
		{
			if (this.skillInfoMenu != null)
			{
				if (isFireKey(keyCode))
				{
					// A point is spent only when the info menu shows the "can upgrade" label and
					// points remain.
					if (player.skillPoints > 0
							&& this.skillInfoMenu.labels[0].compareTo(upgradeLabels[0]) == 0)
					{
						player.skillPoints--;

						// A locked skill at -1 goes to 0 first, so one point takes it straight to
						// level 1.
						if (skillLevels[this.skillMenu.getSelected()] == -1)
						{
							skillLevels[this.skillMenu.getSelected()]++;
						}

						skillLevels[this.skillMenu.getSelected()]++;
						refreshSkillInfo();
					}
					break;
				}
				// Closing the info panel rebuilds the skill menu and keeps the selection that was
				// on it.
				if (keyCode == -7)
				{
					this.skillInfoMenu = null;

					int selected = this.skillMenu.getSelected();
					makeSkillMenu();
					this.skillMenu.selectedValue = selected;
					this.skillMenu.layout();
				}
				break;
			}

			this.skillMenu.onKey(keyCode);

			int position = 0;
			// Left and right step through skillOrder rather than the menu's own order: from skill 0
			// (position 1), right selects skillOrder[2] = 3.
			for (int i = 0; i < skillOrder.length; i++)
			{
				if (skillOrder[i] == this.skillMenu.getSelected())
				{
					position = i;
				}
			}
			if ((keyCode == -3 || keyCode == 52) && position > 0)
			{
				position--;
			}
			if ((keyCode == -4 || keyCode == 54) && position < skillOrder.length - 1)
			{
				position++;
			}
			this.skillMenu.selectedValue = skillOrder[position];
			if (keyCode == -7)
			{
				skillMenu = null;
				skillBackground = null;
				skillIcon = null;
				System.gc();

				loadMap(currentMapFile);
				gameState = 11;
			}
			break;
		}

		// The slot menu takes keys; -7 goes back to the main menu.
		case 38:
			this.slotMenu.onKey(keyCode);
			if (keyCode == -7)
			{
				this.slotMenu = null;
				gameState = 104;
			}
			break;

		// Any key on the title screen builds the main menu and shows it.
		case 101:
			this.mainMenu = new Menu(null, mainMenuItems, 23, 22, mainMenuItems.length, 1, 64);
			this.mainMenu.highlightMode = 1;
			this.mainMenu.cursorItem();
			gameState = 104;
			repaint();
			break;

		// A text page closes on confirm or -7 and returns to the main menu.
		case 102:
			this.messageMenu.onKey(keyCode);
			if (isFireKey(keyCode))
			{
				this.mainMenu.layout();
				gameState = 104;
			}

			if (keyCode == -7)
			{
				this.messageMenu = null;
				gameState = 104;
			}
			repaint();
			break;

		case 104:
			this.mainMenu.onKey(keyCode);
			this.selectedIndex = this.mainMenu.getSelected();

			switch (keyCode)
			{
			case -7:
				gameState = 101;
				return;
			case -6:
			case 53:
				switch (this.selectedIndex)
				{
				case 0:
					openSlotMenu();
					gameState = 38;
					break;
				case 1:
				case 2:
				{
					// Items 1 and 2 wrap aboutText[0] or aboutText[1] to the screen width minus 20
					// and show it as a page.
					String[] lines = wrapText(aboutText[this.selectedIndex - 1], screenWidth - 20);
					this.messageMenu = new Menu(null, lines, -2, 5, 7, 1, screenWidth);
					this.messageMenu.selectable = false;
					this.messageMenu.textColor = 16777215;
					this.messageMenu.drawBg = false;
					this.messageMenu.dismissOnKey = true;
					gameState = 102;
					break;
				}
				case 3:
					AppMidlet.exitApp();
					break;
				default:
					break;
				}

				repaint();
				serviceRepaints();
				return;
			default:
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Lists "new role" first, then one entry per record of "RLS", so menu index k is record k and
	 * save slot k.
	 */
	private void openSlotMenu()
	{
		String[] names = new String[1];
		names[0] = "新建角色";
		try
		{
			RecordStore store = RecordStore.openRecordStore("RLS", true);

			if (store.getNumRecords() > 0)
			{
				names = new String[store.getNumRecords() + 1];
				names[0] = "新建角色";

				for (int i = 0; i < store.getNumRecords(); i++)
				{
					byte[] record = store.getRecord(i + 1);
					ByteArrayInputStream bytes = new ByteArrayInputStream(record);
					names[i + 1] = new DataInputStream(bytes).readUTF();
				}
			}

			store.closeRecordStore();
		} catch (Exception e)
		{
		}

		// At most four rows are shown at once.
		int rows = names.length;
		if (rows > 4)
		{
			rows = 4;
		}

		this.slotMenu = new Menu("选择角色", names, 0, 0, rows, 1, screenWidth - 40);
		this.slotMenu.highlightMode = 1;
		this.slotMenu.cursorItem();

		this.slotMenu.layout();
	}

	/**
	 * Clears the flags that keyPressed set for the same key; diagonal keys clear both of theirs.
	 */
	public void keyReleased(int keyCode)
	{
		if (keyCode == -4 || keyCode == 54)
		{
			rightPressed = false;
		} else if (keyCode == -3 || keyCode == 52)
		{
			leftPressed = false;
		} else if (keyCode == -2 || keyCode == 56)
		{
			downPressed = false;
		} else if (keyCode == -1 || keyCode == 50)
		{
			upPressed = false;
		} else if (keyCode == 35)
		{
			poundPressed = false;
		} else if (keyCode == 42)
		{
			fireHeld = false;
		} else if (keyCode == 49)
		{
			upPressed = false;
			leftPressed = false;
		} else if (keyCode == 51)
		{
			upPressed = false;
			rightPressed = false;
		} else if (keyCode == 55)
		{
			downPressed = false;
			leftPressed = false;
		} else if (keyCode == 57)
		{
			downPressed = false;
			rightPressed = false;
		}
	}

	/**
	 * nextInt() % spread lies between -(spread - 1) and spread - 1, so percent 60, spread 30 gives
	 * 31% to 89% of base: base 50 yields 15 to 44.
	 */
	private int randomDamage(int base, int percent, int spread)
	{
		return Math.abs(base * (percent + this.random.nextInt() % spread) / 100);
	}

	/**
	 * Probes one double-length step ahead with a copy of attacker. A player attacker damages the
	 * target it runs into; any other attacker damages the player.
	 */
	public void attackActor(Actor attacker)
	{
		Actor probe = new Actor(attacker);
		probe.speed *= 2;

		if (!canPlaceAt(probe) && this.targetActorId > 0)
		{
			Actor target = getActorById(this.targetActorId);

			if (probe.kind == 1 && this.targetActorId > 0)
			{
				if (target.power > 0)
				{
					target.strike();
				}

				// abs(nextInt() % 100) + 1 lies in 1..100, so a hitRate of 80 lands about 80 hits
				// in 100.
				if (Math.abs(this.random.nextInt() % 100) + 1 <= player.hitRate)
				{
					target.hp -= player.power;
				}

				if (target.hp <= 0)
				{
					dropLoot(target, this.targetActorId);
				}
			} else if (player.hp >= 0 && !this.blockedFlag)
			{
				vibrate();

				// Damage is power minus defense, or power / 3 when that is not positive: power 20
				// against defense 25 deals 6.
				int damage = target.power - player.defense;
				if (damage <= 0)
				{
					damage = target.power / 3;
				}

				// nextInt() % 2 is -1, 0 or 1, and only 1 skips the damage, so about three hits in
				// four land.
				if (this.random.nextInt() % 2 != 1)
				{
					player.hp -= damage;
				}

				// Hp below zero, not zero, runs the ending script.
				if (player.hp < 0)
				{
					runScriptFile(commonArchive, "/end.s");
					this.gameMenu = null;
				}
			}
		}
	}

	/**
	 * Rolls 0 to 9: 0-5 give gold, 6 gives a random item, 7-9 give nothing. The victim's exp,
	 * death script, effect and removal follow, then a level check.
	 */
	public void dropLoot(Actor victim, int actorId)
	{
		int roll = Math.abs(this.random.nextInt() % 10);
		int gotItem = 0;

		if (roll <= 5)
		{
			int coins = randomDamage(victim.power, 60, 30);

			player.gold += coins;

			this.messageTimer = 20;
			this.lastMessage = "得到：" + coins + "金币";

		} else if (roll == 6)
		{
			int found = 0;
			int offset = 0;
			int region = 0;

			// Picks random region/offset pairs until the item's level requirement is at most the
			// player's level plus 3.
			while (found == 0)
			{
				region = Math.abs(this.random.nextInt() % regionSizes.length);
				offset = Math.abs(this.random.nextInt() % regionSizes[region]);

				if (getItemStat(getRegionItemId(region, offset), 3) - player.level <= 3)
				{
					found = 1;
				}
			}
			playMusic("/g.o");
			gotItem = 1;
			addItem((byte) getRegionItemId(region, offset), false);
			this.messageTimer = 20;
			this.lastMessage = "得到：" + this.itemNames[getRegionItemId(region, offset)];
		}

		if (gotItem == 0)
		{
			playMusic("/w.o");
		}

		// Experience gained is half the victim's max hp.
		player.exp += victim.maxHp / 2;

		if (victim != null)
		{
			runScriptFile(pakArchive, victim.deathScript);
		}

		victim.selectedSkill = -1;

		// The effect is placed at the centre of the victim's frame.
		Effect effect = new Effect((byte) 0, victim, this, victim.x + victim.frameW / 2,
				victim.y + victim.frameH / 2);
		effects.addElement(effect);

		player.actionState = 0;

		removeActor(actorId);

		// Experience is cumulative and compared with the next threshold, so a single kill raises
		// at most one level here.
		if (player.exp >= getExpNeeded())
		{
			levelUp();
			showMessage("升级至：" + player.level, 500, false);
		}
	}

	/**
	 * Inverse of findRegion: region 2, offset 1 is 7 + 3 + 1 = 11.
	 */
	private int getRegionItemId(int region, int offset)
	{
		int total = 0;

		for (int i = 0; i < region; i++)
		{
			total += regionSizes[i];
		}

		return total + offset;
	}

	/**
	 * Reads a 16-bit value from the item table; row 0 holds the entry count.
	 */
	public static int getItemStat(int itemId, int column)
	{
		// Rows are itemRowLen 16-bit values, and the extra stride skips the 2-byte count at the
		// start. Item 3, column 2 is 3*10*2 + 2*2 + 2 = 66, so bytes 66 and 67.
		int offset = itemId * itemRowLen * itemStride + column * itemStride + 1 * itemStride;

		return itemTable[offset] << 8 | itemTable[offset + 1] & 0xFF;
	}

	/**
	 * Reads a 16-bit value from the skill table; row 0 holds the entry count.
	 */
	public static int getSkillStat(int skillId, int column)
	{
		// Same layout as getItemStat but over skillTable. Skill 1, column 5 reads bytes 20+10+2
		// = 32 and 33.
		int offset = skillId * skillRowLen * skillStride + column * skillStride + 1 * skillStride;

		return skillTable[offset] << 8 | skillTable[offset + 1] & 0xFF;
	}

	/**
	 * Builds the eight skill cells from the 12x12 icon strip at the fixed positions, each 15 by
	 * 15.
	 */
	private void makeSkillMenu()
	{
		Image[] icons = splitImage(commonArchive.loadImage("/mf.i"), 12, 12, -1);
		int[] sizes = new int[8];

		for (int i = 0; i < sizes.length; i++)
		{
			sizes[i] = 15;
		}

		this.skillMenu = new Menu(icons, 0, 0, 8, 1);
		this.skillMenu.setSlots(skillSlotX, skillSlotY, sizes, sizes);

		this.skillMenu.init();
		this.skillMenu.drawBg = false;
		this.skillMenu.filled = true;
		this.skillMenu.setWrap(true);

		this.skillMenu.layout();
	}

	/**
	 * Rebuilds the ten status lines from the player's current values; call again after any change.
	 */
	private String[] buildStatStrings()
	{
		String[] lines = new String[statLabels.length];

		lines[0] = statLabels[0] + "：" + player.level;
		lines[1] = statLabels[1] + "：" + player.exp;
		lines[2] = statLabels[2] + "：" + getExpNeeded();
		lines[3] = statLabels[3] + "：" + player.hp + "/" + player.maxHp;
		lines[4] = statLabels[4] + "：" + player.mp + "/" + player.maxMp;
		lines[5] = statLabels[5] + "：" + player.stamina + "/" + player.maxStamina;

		int bonus = 0;
		if (getSkillStat(player.selectedSkill, 1) == 2)
		{
			bonus = getSkillDamage(player.selectedSkill);
		}

		// Damage is shown as 80% to 120% of power plus the selected skill's value when its column
		// 1 is 2: power 50 alone shows 40-60.
		lines[6] = statLabels[6] + "：" + (player.power * 80 / 100 + bonus) + "-"
				+ (player.power * 120 / 100 + bonus);
		lines[7] = statLabels[7] + "：" + player.defense;
		lines[8] = statLabels[8] + "：" + player.hitRate + "%";
		lines[9] = statLabels[9] + "：" + player.upgradePoints;

		return lines;
	}

	/**
	 * Lines read "name - value" for str, agi, vit and ene in the order of attributeNames.
	 */
	private String[] buildAttributeLines()
	{
		String[] lines = new String[attributeNames.length];

		lines[0] = attributeNames[0] + " - " + player.str;
		lines[1] = attributeNames[1] + " - " + player.agi;
		lines[2] = attributeNames[2] + " - " + player.vit;
		lines[3] = attributeNames[3] + " - " + player.ene;

		return lines;
	}

	/**
	 * Frees the map tiles, loads item icons, and builds the inventory and, outside the shop, the
	 * equipment panel before entering state 24.
	 */
	private void openItemBox()
	{
		gameState = 13;

		this.mapImages = null;
		System.gc();

		if (!this.shopMode)
		{
			statusBackground = commonArchive.loadImage("/p.i");
		}

		this.itemIcons = splitImage(commonArchive.loadImage("/a.i"), 16, 16, -1);
		this.inventoryMenu = makeItemMenu(0);
		if (!this.shopMode)
		{
			this.equipMenu = makeEquipMenu();
		}

		gameState = 24;
	}

	/**
	 * Handles a choice from any menu, found by comparing source with each menu field.
	 */
	public void onMenuEvent(Object source, int event, int index)
	{
		if (source == this.gameMenu)
		{
			switch (index)
			{
			// Index 0 frees the map tiles and builds the stats page and the attribute list; key -7
			// in state 17 later reloads the tiles.
			case 0:
				this.mapImages = null;
				System.gc();

				this.statusMenu = new Menu(null, buildStatStrings(), 5, 4, 7, 1, screenWidth - 8);
				this.statusMenu.setWrap(true);
				this.statusMenu.textColor = 16777215;
				this.statusMenu.drawBg = false;
				this.attributeMenu = new Menu(null, buildAttributeLines(), 0, 53, 4, 1, 60);
				this.attributeMenu.setWrap(true);
				this.attributeMenu.drawBg = false;

				gameState = 17;
				break;
			case 1:
				openItemBox();
				break;
			case 2:
				this.mapImages = null;
				System.gc();

				skillBackground = commonArchive.loadImage("/sk.i");
				makeSkillMenu();

				skillIcon = commonArchive.loadImage("/mk.i");
				gameState = 28;
				break;
			// Index 3 returns to map play and queues the "/ms.s" script.
			case 3:
				gameState = 11;
				runScriptFile(commonArchive, "/ms.s");
				break;
			default:
				break;
			}

			// The game menu is discarded after any choice.
			this.gameMenu.itemIcons = null;
			this.gameMenu = null;
			System.gc();
		} else if (source == this.optionsMenu)
		{
			switch (index)
			{
			// Saving and quitting shows a message, saves, then resets to the title screen.
			case 0:
				showMessage("正在保存数据...", 5000, false);
				repaintNow();
				saveGame();
				resetGame();
				break;
			// Each toggle flips the stored byte, writes it, and refreshes the label.
			case 1:
				if (this.settingsRecord[0] == 1)
				{
					setSoundEnabled(false);
				} else
				{
					setSoundEnabled(true);
				}

				updateOptionLabels();
				break;
			case 2:
				if (this.settingsRecord[1] == 1)
				{
					setVibraEnabled(false);
				} else
				{
					setVibraEnabled(true);
				}

				updateOptionLabels();
				break;
			case 3:
				this.optionsMenu = null;
				gameState = 11;
				break;
			default:
				break;
			}
		} else if (source == this.attributeMenu && player.upgradePoints > 0)
		{
			// Each attribute point raises a stat by a percentage with integer division: str takes
			// power 100 to 103, but power 20 stays 20, since 2060 / 100 is 20.
			switch (this.attributeMenu.getSelected())
			{
			case 0:
				player.power = player.power * 103 / 100;
				player.str++;
				break;
			case 1:
				player.defense = player.defense * 104 / 100;
				if (player.hitRate < 100)
				{
					player.hitRate++;
				}
				player.agi++;
				break;
			case 2:
				player.maxStamina = player.maxStamina * 103 / 100;
				player.maxHp = player.maxHp * 103 / 100;
				player.vit++;
				break;
			case 3:
				player.maxMp = player.maxMp * 104 / 100;
				player.ene++;
				break;
			default:
				break;
			}

			// The point is spent and both lists rebuilt, so the screen shows the new values.
			player.upgradePoints--;
			this.statusMenu.labels = buildStatStrings();
			this.attributeMenu.labels = buildAttributeLines();
		} else if (source == this.slotMenu)
		{
			// Entry 0 opens a form for a new role name; commandAction handles its commands.
			if (this.slotMenu.getSelected() == 0)
			{
				Form form = new Form("新建角色");

				this.nameField = new TextField("输入玩家名字：", "", 10, TextField.ANY);
				form.append(this.nameField);

				form.addCommand(this.okCommand);
				form.addCommand(this.backCommand);
				form.setCommandListener(this);

				AppMidlet.display.setCurrent(form);
			} else
			{
				// Any other entry starts that slot, restoring it when its store has a save.
				this.saveSlot = this.slotMenu.getSelected();
				this.restoreFlag = hasRecords("S" + this.saveSlot);
				this.playerName = this.slotMenu.labels[this.saveSlot];
				this.slotMenu = null;
				menuBackground = null;
				this.mainMenu = null;

				System.gc();

				startNewGame(this.restoreFlag);
				gameState = 99;
			}
		} else if (source == this.shopMenu)
		{
			// Event -2 from the shop hands focus to the inventory; a normal choice on a stocked
			// cell opens buy options.
			if (event == -2)
			{
				this.inventoryMenu.layout();
			} else if (event >= 0 && shopItemIds[this.shopMenu.getSelected()] >= 0)
			{
				openItemActions(shopItemIds[this.shopMenu.getSelected()]);
			}
		} else if (source == this.inventoryMenu)
		{
			// Event -1 from the inventory hands focus to the equipment or shop panel.
			if (event == -1)
			{
				if (!this.shopMode)
				{
					this.equipMenu.layout();
				} else
				{
					this.shopMenu.layout();
				}
			} else if (event >= 0 && itemSlots[this.inventoryMenu.getSelected()] >= 0)
			{
				openItemActions(itemSlots[this.inventoryMenu.getSelected()]);
			}
		} else if (source == this.equipMenu)
		{
			// An occupied equipment cell opens the unequip/discard options.
			if (equipSlots[this.equipMenu.getSelected()] >= 0)
			{
				openItemActions(equipSlots[this.equipMenu.getSelected()]);
			}
		} else if (source == this.skillMenu)
		{
			refreshSkillInfo();
		} else if (source == this.actionMenu)
		{
			// Option 0 is use, unequip, buy or sell, depending on which option array the action
			// menu was built from.
			switch (this.actionMenu.getSelected())
			{
			case 0:
				if (this.actionMenu.labels.equals(useDiscardOptions))
				{
					int slot = this.inventoryMenu.getSelected();
					// The region maps to an equipment slot through equipRegions. -1 (region 0 or
					// unknown) means a consumable that is used up.
					int equipSlot = findEquipSlot(findRegion(itemSlots[slot]));
					byte usedItem = itemSlots[slot];
					// Consumables apply their stats and leave the inventory.
					if (equipSlot < 0)
					{
						addItemStat(itemSlots[slot], 1);
						itemSlots[slot] = -1;
						this.inventoryMenu.itemIcons[slot] = null;
					} else if (player.level < getItemStat(itemSlots[slot], 3))
					{
						showMessage("等级未达到", 1000, false);
					} else
					{
						// Equipping swaps: the old item returns to the inventory cell with its
						// bonuses removed, and the new item's bonuses are added.
						byte previous = -1;
						Image previousIcon = null;

						if (equipSlots[equipSlot] > 0)
						{
							previous = equipSlots[equipSlot];
							previousIcon = this.equipMenu.itemIcons[equipSlot];
						}

						equipSlots[equipSlot] = itemSlots[slot];
						this.equipMenu.itemIcons[equipSlot] = this.inventoryMenu.itemIcons[slot];
						addItemStat(itemSlots[slot], 1);

						if (previous >= 0)
						{
							itemSlots[slot] = previous;
							this.inventoryMenu.itemIcons[slot] = previousIcon;
							addItemStat(previous, -1);
						} else
						{
							itemSlots[slot] = -1;
							this.inventoryMenu.itemIcons[slot] = null;
						}
					}

					this.actionMenu = null;
					this.inventoryMenu.layout();

					// Item type 5 (column 0) records the current place as the respawn point and
					// closes the item box.
					if (getItemStat(usedItem, 0) == 5)
					{
						this.startPhase = -1;
						this.spawnTileY = -1;
						this.spawnTileX = -1;
						saveRespawnPoint();
						keyPressed(-7);
					}

					// Item type 6 resets idleTimer, which shows the minimap for 3000 ms, then
					// closes the item box.
					if (getItemStat(usedItem, 0) == 6)
					{
						this.idleTimer = 0L;
						keyPressed(-7);
					}
				} else if (this.actionMenu.labels.equals(unequipDiscardOptions))
				{
					// Unequipping only happens if addItem finds a free inventory cell.
					int slot = this.equipMenu.getSelected();
					int freeSlot = addItem(equipSlots[slot], false);
					if (freeSlot >= 0)
					{
						addItemStat(equipSlots[slot], -1);
						equipSlots[slot] = -1;
						this.inventoryMenu.itemIcons[freeSlot] = this.equipMenu.itemIcons[slot];
						this.equipMenu.itemIcons[slot] = null;
					}

					this.actionMenu = null;
					this.equipMenu.layout();
				} else if (this.actionMenu.labels.equals(buyCancelOptions))
				{
					byte itemId = shopItemIds[this.shopMenu.getSelected()];
					// Price is column 2, charged only when the item fits; the inventory icons are
					// rebuilt to show it.
					if (player.gold >= getItemStat(itemId, 2))
					{
						if (addItem(itemId, false) >= 0)
						{
							player.gold -= getItemStat(itemId, 2);
						}
						this.inventoryMenu.itemIcons = buildImageArray(itemSlots);
					} else
					{
						showMessage("金钱不足！", 500, false);
					}
					this.actionMenu = null;
					this.shopMenu.layout();
				} else if (this.actionMenu.labels.equals(sellCancelOptions))
				{
					int slot = this.inventoryMenu.getSelected();
					// Selling pays half the price with integer division, so price 25 pays 12.
					player.gold += getItemStat(itemSlots[slot], 2) / 2;
					itemSlots[slot] = -1;
					this.inventoryMenu.itemIcons[slot] = null;
					this.actionMenu = null;
					this.inventoryMenu.layout();
				}
				break;
			// Option 1 discards or cancels; a discard removes the item and its icon without
			// undoing any stats.
			case 1:
				if (this.actionMenu.labels.equals(useDiscardOptions))
				{
					itemSlots[this.inventoryMenu.getSelected()] = -1;
					this.inventoryMenu.itemIcons[this.inventoryMenu.getSelected()] = null;
					this.inventoryMenu.layout();
				} else if (this.actionMenu.labels.equals(unequipDiscardOptions))
				{
					equipSlots[this.equipMenu.getSelected()] = -1;
					this.equipMenu.itemIcons[this.equipMenu.getSelected()] = null;
					this.equipMenu.layout();
				} else if (this.actionMenu.labels.equals(buyCancelOptions))
				{
					this.shopMenu.layout();
				} else if (this.actionMenu.labels.equals(sellCancelOptions))
				{
					this.inventoryMenu.layout();
				}
				this.actionMenu = null;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the equipment slot for an item region, or -1 when the region has none.
	 */
	private int findEquipSlot(int itemClass)
	{
		for (int i = 0; i < equipRegions.length; i++)
		{
			if (itemClass == equipRegions[i])
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * sign is +1 when using or equipping and -1 when removing. Items with column 1 at 0 restore
	 * current hp, mp and stamina; others change the maxima. Power, defense and hit rate change
	 * either way, with hit rate capped at 100.
	 */
	private void addItemStat(int itemId, int sign)
	{
		if (getItemStat(itemId, 1) == 0)
		{
			addHp(sign * getItemStat(itemId, 4));
			addMp(sign * getItemStat(itemId, 5));
			addStamina(sign * getItemStat(itemId, 9));
		} else
		{
			player.maxHp += sign * getItemStat(itemId, 4);
			player.maxMp += sign * getItemStat(itemId, 5);
			player.maxStamina += sign * getItemStat(itemId, 9);
		}

		player.power += sign * getItemStat(itemId, 6);
		player.defense += sign * getItemStat(itemId, 7);
		player.hitRate += sign * getItemStat(itemId, 8);

		if (player.hitRate > 100)
		{
			player.hitRate = 100;
		}
	}

	/**
	 * Checks in order: player level below column 3 means "cannot upgrade", skill level at or above
	 * column 4 means "maximum", and a prerequisite in column 2 (999 for none) that is not learned
	 * means "cannot upgrade".
	 */
	private String getSkillText(int skillId)
	{
		if (player.level < getSkillStat(skillId, 3))
		{
			return upgradeLabels[2];
		}

		if (skillLevels[skillId] >= getSkillStat(skillId, 4))
		{
			return upgradeLabels[1];
		}

		int required = getSkillStat(skillId, 2);
		if (required != 999 && skillLevels[required] <= 0)
		{
			return upgradeLabels[2];
		}

		return upgradeLabels[0];
	}

	/**
	 * Starts from column 6 and grows by column 7 percent for each level above 1: base 20, growth
	 * 10, level 3 gives 20, 22, 24.
	 */
	public int getSkillDamage(int skillId)
	{
		int value = getSkillStat(skillId, 6);
		for (int i = 1; i < skillLevels[skillId]; i++)
		{
			value = value * (100 + getSkillStat(skillId, 7)) / 100;
		}

		return value;
	}

	/**
	 * Builds the info panel for the selected skill: its description when it has one, otherwise
	 * level, cost and value lines.
	 */
	private void refreshSkillInfo()
	{
		int skillId = skillMenu.getSelected();
		String text = "";

		String[] options = new String[1];
		// A description of one character or fewer counts as none.
		if (skillDescs[skillId].length() > 1)
		{
			text += skillDescs[skillId];
			options[0] = getSkillText(skillId);
		} else
		{
			if (skillLevels[skillId] > 0)
			{
				options[0] = getSkillText(skillId);
				text += skillLabels[1] + "：" + skillLevels[skillId] + "\n";
			} else
			{
				// An unlearned skill gets a second line with its required level.
				options = new String[2];
				options[0] = getSkillText(skillId);
				options[1] = skillLabels[0] + "：" + getSkillStat(skillId, 3);
			}

			if (getSkillStat(skillId, 5) > 0)
			{
				text += skillLabels[3] + "：" + getSkillStat(skillId, 5);
			}

			// Skill type (column 8) picks the caption: 0 or below damage, 1 hp, 2 mp, 3 stamina, 4
			// everything.
			int skillType = getSkillStat(skillId, 8);

			if (skillType <= 0 && getSkillStat(skillId, 6) > 0)
			{
				text += "\n" + skillLabels[4] + "：" + getSkillDamage(skillId);
			} else if (skillType == 1 && getSkillStat(skillId, 6) > 0)
			{
				text += "\n" + skillLabels[5] + "：" + getSkillDamage(skillId);
			} else if (skillType == 2 && getSkillStat(skillId, 6) > 0)
			{
				text += "\n" + skillLabels[6] + "：" + getSkillDamage(skillId);
			} else if (skillType == 3 && getSkillStat(skillId, 6) > 0)
			{
				text += "\n" + skillLabels[7] + "：" + getSkillDamage(skillId);
			} else if (skillType == 4 && getSkillStat(skillId, 6) > 0)
			{
				text += "\n" + skillLabels[8] + "：" + getSkillDamage(skillId);
			}
		}

		this.skillInfoMenu = new Menu(skillNames[skillId] + "\n" + text, options, 0, 0, options.length, 1,
				screenWidth - 40);
		this.skillInfoMenu.textColor = 16777215;
		this.skillInfoMenu.setWrap(true);
		this.skillInfoMenu.cursorItem();
		this.skillInfoMenu.selectedValue = -1;

		this.skillInfoMenu.layout();
	}

	/**
	 * Opens the options for itemId with its name, price in shops, and stats or description; the
	 * option array depends on which panel is active and on shopMode.
	 */
	private void openItemActions(int itemId)
	{
		int priceDivisor = 1;

		String[] options;
		// In the shop the inventory side sells at half price; the other side buys at full price.
		if (this.inventoryMenu.isActive())
		{
			if (!this.shopMode)
			{
				options = useDiscardOptions;
			} else
			{
				options = sellCancelOptions;
				priceDivisor = 2;
			}
		} else if (!this.shopMode)
		{
			options = unequipDiscardOptions;
		} else
		{
			options = buyCancelOptions;
		}

		String stats = "";

		// Columns 3-9 are labelled with itemStatLabels[column - 3]. Only positive values
		// appear, and the item description is used when none do.
		for (int i = 0; i < itemStatColumns.length; i++)
		{
			int value = getItemStat(itemId, itemStatColumns[i]);

			if (value > 0)
			{
				stats = stats + itemStatLabels[itemStatColumns[i] - 3] + "：" + value + "\n";
			}
		}

		String description;
		// Only positive stats appear; when none do, the description from the item string table is
		// shown instead.
		if (stats.length() <= 1)
		{
			description = this.itemDescs[itemId];
		} else
		{
			description = stats.substring(0, stats.length() - 1);
		}

		String text;
		if (!this.shopMode)
		{
			text = this.itemNames[itemId] + '\n' + description;
		} else
		{
			text = this.itemNames[itemId] + "\n" + "价格："
					+ getItemStat(itemId, 2) / priceDivisor + "金币" + '\n' + description;
		}

		this.actionMenu = new Menu(text, options, 0, 0, 2, 1, screenWidth - 36);

		this.actionMenu.cursorItem();
		this.actionMenu.init();
		this.actionMenu.highlightMode = 1;
		this.actionMenu.layout();
	}

	/**
	 * Caps at the maximum only; negative amounts can push the value below zero.
	 */
	public void addHp(int amount)
	{
		player.hp += amount;
		if (player.hp > player.maxHp)
		{
			player.hp = player.maxHp;
		}
	}

	public void addStamina(int amount)
	{
		player.stamina += amount;
		if (player.stamina > player.maxStamina)
		{
			player.stamina = player.maxStamina;
		}
	}

	public void addMp(int amount)
	{
		player.mp += amount;
		if (player.mp > player.maxMp)
		{
			player.mp = player.maxMp;
		}
	}

	/**
	 * Asks for a repaint and flushes it at once, so paint runs before this returns.
	 */
	public void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps the flags to a direction (1 up, 2 right, 3 down, 4 left, 5-8 diagonals), checking
	 * diagonals first, then ticks the player.
	 */
	public void handleMovement()
	{
		if (this.upPressed && this.leftPressed)
		{
			moveActorDir(5);
		} else if (this.upPressed && this.rightPressed)
		{
			moveActorDir(6);
		} else if (this.downPressed && this.leftPressed)
		{
			moveActorDir(7);
		} else if (this.downPressed && this.rightPressed)
		{
			moveActorDir(8);
		} else if (this.downPressed)
		{
			moveActorDir(3);
		} else if (this.upPressed)
		{
			moveActorDir(1);
		} else if (this.rightPressed)
		{
			moveActorDir(2);
		} else if (this.leftPressed)
		{
			moveActorDir(4);
		} else if (this.fireHeld)
		{
			this.fireCount++;
		}
		player.tick();
	}

	/**
	 * Runs one frame of a non-player actor: it faces the player when within two tiles on one axis,
	 * tries to step, and may turn at random. Returns true only when it has the player in reach.
	 */
	public boolean updateActor(Actor actor)
	{
		actor.tick();

		if (!actor.active)
		{
			return false;
		}
		// Distances are counted in whole tiles; 0 means the same tile column or row, so the turn
		// only happens at 1 or 2 tiles.
		int distanceX = Math.abs(actor.x - player.x) / this.tileWidth;
		int distanceY = Math.abs(actor.y - player.y) / this.tileHeight;

		byte facing = actor.facing;

		if (distanceX <= 2 && distanceX > 0)
		{
			if (actor.x > player.x)
			{
				actor.turn(2);
			} else if (actor.x < player.x)
			{
				actor.turn(4);
			}
		} else if (distanceY <= 2 && distanceY > 0)
		{
			if (actor.y > player.y)
			{
				actor.turn(3);
			} else if (actor.y < player.y)
			{
				actor.turn(1);
			}
		}

		// canPlaceAt here both tests the step and, for a hostile actor touching the player, can
		// start its script.
		if (!canPlaceAt(actor))
		{
			if (!this.blockedFlag && this.blockedByActor)
			{
				if (this.targetActorId > 0)
				{
					// nextInt() % 3 == 1 holds about one time in three, and only actors with power
					// attack.
					if (this.random.nextInt() % 3 == 1 && actor.power > 0)
					{
						actor.apply((byte) 1, 200);
					}
					return true;
				}
				actor.facing = facing;
				randomTurn(actor, 1);
				return false;
			}
			// Blocked by a wall or another actor, the actor always picks a new direction, since
			// chance 1 always passes, and steps only if that way is free.
			randomTurn(actor, 1);
			if (canPlaceAt(actor))
			{
				advanceAnim(actor);
			}
		} else
		{
			advanceAnim(actor);
		}

		if (actor.active)
		{
			// Any still active actor then turns at random about once in 30 frames.
			randomTurn(actor, 30);
		}
		return false;
	}

	/**
	 * Returns to the state the message interrupted, or to map play when that was itself the
	 * message state, and lets the script resume.
	 */
	private void closeMessage()
	{
		messageTime = 0;
		dialogMenu = null;
		phase = 3;
		if (gameState == savedState)
		{
			gameState = 11;
		} else
		{
			gameState = savedState;
		}
		repaintNow();
	}

	/**
	 * Draws the screen for the current gameState; map play, the game menu and options share the
	 * map drawing.
	 */
	public void paint(Graphics g)
	{
		g.setFont(smallFont);

		switch (gameState)
		{
		case 11:
		case 16:
		case 18:
			try
			{
				// Nothing of the map is drawn until a map with tile sizes is loaded.
				if (this.tileWidth != 0 && this.tileHeight != 0 && gameState != 13)
				{
					this.idleTimer += frameDelay;
					// The minimap is only shown for a while after it was last reset
					int showMinimap = 1;
					if (this.idleTimer >= 3000L)
					{
						showMinimap = 0;
					}

					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);

					for (int row = getCameraTileY(); row < getCameraTileY() + getVisibleTileRows(); row++)
					{
						for (int col = getCameraTileX(); col < getCameraTileX() + getVisibleTileCols(); col++)
						{
							if (row < this.mapHeight && col < this.mapWidth && row >= 0 && col >= 0)
							{
								// Layer 0 is the ground: tile n draws mapImages[n - 1], and 0 is
								// filled with the current colour.
								if (getTileLayer(col, row, 0) != 0)
								{
									drawImageIfLoaded(g, this.mapImages[getTileLayer(col, row, 0) - 1],
											col * this.tileWidth + this.cameraX, row * this.tileHeight + this.cameraY);
								} else
								{
									g.fillRect(col * this.tileWidth + this.cameraX,
											row * this.tileHeight + this.cameraY, this.tileWidth, this.tileHeight);
								}

								// Layer-1 tiles on blocked cells are drawn before the actors; on
								// walkable cells they are drawn after them, so they cover actors.
								if (!isWalkable(row * this.mapWidth + col) && getTileLayer(col, row, 1) > 0)
								{
									drawImageIfLoaded(g, this.mapImages[getTileLayer(col, row, 1) - 1],
											col * this.tileWidth + this.cameraX, row * this.tileHeight + this.cameraY);
								}
							}
						}
					}

					// Only on-screen actors are sorted by the bottom of their frame, so actors
					// lower on the screen are drawn later and overlap those above.
					int[] sortKeys = new int[actors.size()];
					int[] order = new int[actors.size()];
					int visibleCount = 0;

					for (int i = 0; i < sortKeys.length; i++)
					{
						Actor actor = (Actor) actors.elementAt(i);

						if (isOnScreen(actor))
						{
							sortKeys[visibleCount] = actor.y + actor.frameH;
							order[visibleCount] = i;
							visibleCount++;
						}
					}

					// A selection sort that swaps key and actor index together.
					for (int i = 0; i < visibleCount - 1; i++)
					{
						int minKey = sortKeys[i];
						int minIndex = order[i];
						int minPosition = i;

						for (int j = i + 1; j < visibleCount; j++)
						{
							if (sortKeys[j] < minKey)
							{
								minKey = sortKeys[j];
								minIndex = order[j];
								minPosition = j;
							}
						}

						sortKeys[minPosition] = sortKeys[i];
						sortKeys[i] = minKey;
						order[minPosition] = order[i];
						order[i] = minIndex;
					}

					for (int i = 0; i < visibleCount; i++)
					{
						((Actor) actors.elementAt(order[i])).draw(g, this.cameraX, this.cameraY);
					}

					for (int row = getCameraTileY(); row < getCameraTileY() + getVisibleTileRows(); row++)
					{
						for (int col = getCameraTileX(); col < getCameraTileX() + getVisibleTileCols(); col++)
						{
							if (row < this.mapHeight && col < this.mapWidth && row >= 0 && col >= 0
									&& getTileLayer(col, row, 1) != 0
									&& isWalkable(row * this.mapWidth + col))
							{
								drawImageIfLoaded(g, this.mapImages[getTileLayer(col, row, 1) - 1],
										col * this.tileWidth + this.cameraX, row * this.tileHeight + this.cameraY);
							}
						}
					}

					// The minimap puts each map cell at 2x2 pixels, centred on the screen, with a
					// dot for each layer-0 tile equal to walkableTile.
					int minimapX = (screenWidth - this.mapWidth * 2) / 2;
					int minimapY = (screenHeight - this.mapHeight * 2) / 2;

					for (int row = 0; row < this.mapHeight; row++)
					{
						for (int col = 0; col < this.mapWidth; col++)
						{
							if (showMinimap != 0 && getTileLayer(col, row, 0) == this.walkableTile)
							{
								g.setColor(16777215);
								g.fillRect(col * 2 + minimapX, row * 2 + minimapY, 1, 1);
							}
						}
					}

					if (showMinimap != 0)
					{
						g.setColor(16711680);
						// The player's marker uses player.x / 16 and player.y / 16, placed on the
						// same 2-pixel grid.
						g.fillRect(player.x / 16 * 2 + minimapX, player.y / 16 * 2 + minimapY, 3, 3);
					}

					// A second pass calls draw(g) on every actor, on screen or not, over the map.
					for (int i = 0; i < actors.size(); i++)
					{
						((Actor) actors.elementAt(i)).draw(g);
					}
				}

				for (int i = 0; i < effects.size(); i++)
				{
					((Effect) effects.elementAt(i)).draw(g, this.cameraX, this.cameraY);
				}
			} catch (Exception e)
			{
			}

			g.setColor(16776960);
			g.drawRoundRect(2, 2, 15, 15, 3, 3);

			g.setColor(0);
			g.fillRect(3, 3, 14, 14);

			drawImageIfLoaded(g, selectedSkillIcon, 4, 4);

			if (this.gameMenu != null)
			{
				this.gameMenu.draw(g);
			}

			if (this.optionsMenu != null)
			{
				this.optionsMenu.draw(g);
			}

			if (this.tipMenu != null)
			{
				this.tipMenu.draw(g);
			}

			// messageTimer picks what shows at the top: the skill name for 20 frames after a
			// change, then lastMessage for 20 more.
			if (this.messageTimer < 20)
			{
				drawOutlinedText(g, this.skillNames[player.selectedSkill], 20, 4, 0, 16777215);
			} else if (this.messageTimer >= 20 && this.messageTimer < 40)
			{
				drawOutlinedText(g, this.lastMessage, screenWidth - measureText(this.lastMessage, smallFont) - 5,
						4, 0, 16777215);
			} else
			{
				this.lastMessage = "";
			}

			if (this.frameTick < 20 && this.notice != null)
			{
				g.setFont(largeFont);
				drawOutlinedText(g, this.notice, screenWidth - measureText(this.notice, largeFont) - 3, 2, 0,
						16711680);
				g.setFont(smallFont);
			}

			drawStatusBar(g);
			break;

		case 13:
			g.setColor(0);
			// Lines every 8 px shift down one pixel per frame as frameTick counts up from 0;
			// enterMap resets it.
			for (int y = 0; y < screenHeight; y += 8)
			{
				g.drawLine(0, y + this.frameTick - 1, screenWidth, y + this.frameTick - 1);
			}
			break;

		case 14:
			if (this.dialogMenu != null)
			{
				this.dialogMenu.draw(g);
			}
			break;

		case 17:
			// animFrame cycles 0 to 3 to bob the cursor at the bottom of the status screen.
			if (this.animFrame++ >= 3)
			{
				this.animFrame = 0;
			}
			drawPanel(g, 0, 0, screenWidth, screenHeight);
			this.statusMenu.draw(g);
			if (this.statusMenu.firstRow == 7)
			{
				this.attributeMenu.draw(g);
			}
			if (cursorImage != null)
			{
				g.drawImage(cursorImage, 3, screenHeight - 9 + this.animFrame, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 24:
			// The item box draws two half-width panels above the status strip, with the gold count
			// on the left one.
			drawPanel(g, 0, 0, screenWidth / 2, screenHeight - barHeight);
			drawPanel(g, screenWidth / 2, 0, screenWidth / 2, screenHeight - barHeight);

			drawImageIfLoaded(g, statusBackground, 7, 7);

			g.setColor(16776960);
			g.drawString(player.gold + "", 75, 100, Graphics.TOP | Graphics.LEFT);

			this.inventoryMenu.draw(g);
			if (this.equipMenu != null)
			{
				this.equipMenu.draw(g);
			}

			if (this.shopMenu != null)
			{
				this.shopMenu.draw(g);
			}

			if (this.actionMenu != null)
			{
				this.actionMenu.draw(g);
			}
			drawStatusBar(g);
			break;

		case 28:
			drawPanel(g, 0, 0, screenWidth, screenHeight - barHeight);
			drawImageIfLoaded(g, skillBackground, 24, 12);

			g.setColor(16777215);
			g.drawString("技能点：" + player.skillPoints, 8, 8, Graphics.TOP | Graphics.LEFT);

			this.skillMenu.draw(g);

			// Every skill with level 0 or below gets the lock icon on its cell.
			for (int i = 0; i < skillLevels.length; i++)
			{
				if (skillLevels[i] <= 0)
				{
					drawImageIfLoaded(g, skillIcon, skillSlotX[i] + 1, skillSlotY[i] + 1);
				}
			}

			if (this.skillInfoMenu != null)
			{
				this.skillInfoMenu.draw(g);
			}
			drawStatusBar(g);
			break;

		case 38:
		case 104:
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.mainMenu.draw(g);
			if (this.slotMenu != null)
			{
				this.slotMenu.draw(g);
			}
			repaint();
			break;

		case 100:
			// From frame 25 the screen is cleared behind the second splash image.
			if (this.frameTick >= 25)
			{
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			if (splashImage != null)
			{
				g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;

		case 101:
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (this.animFrame++ >= 3)
			{
				this.animFrame = 0;
			}
			if (cursorImage != null)
			{
				g.drawImage(cursorImage, screenWidth - 10, screenHeight - 9 + this.animFrame, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 102:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			this.messageMenu.draw(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the bottom strip: a frame, the stamina fill, mirrored end caps, then the mp gauge on
	 * the right and the hp gauge on the left.
	 */
	public void drawStatusBar(Graphics g)
	{
		g.setColor(2695707);
		int capWidth = statusBarImage.getWidth();
		g.fillRect(capWidth, screenHeight - barHeight, screenWidth - capWidth * 2, barHeight);

		g.setColor(10592673);
		g.drawLine(capWidth, screenHeight - barHeight, screenWidth - capWidth, screenHeight - barHeight);
		g.drawLine(screenWidth - capWidth - 1, screenHeight - barHeight + 3, screenWidth - capWidth - 1,
				screenHeight - barHeight + 7);

		g.setColor(7500402);
		g.drawLine(capWidth, screenHeight - barHeight + 1, screenWidth - capWidth, screenHeight - barHeight + 1);
		g.drawLine(capWidth, screenHeight - barHeight + 7, screenWidth - capWidth, screenHeight - barHeight + 7);

		g.setColor(5963776);
		g.fillRect(capWidth + 1, screenHeight - barHeight + 2, screenWidth - capWidth * 2 - 2, barHeight - 5);
		g.setColor(16776960);

		// The stamina fill is 50 pixels at full, so 30 of 60 draws 25; negative values draw
		// nothing.
		int staminaWidth = player.stamina * 50 / player.maxStamina;
		if (staminaWidth < 0)
		{
			staminaWidth = 0;
		}
		g.fillRect(capWidth + 1, screenHeight - barHeight + 3, staminaWidth, barHeight - 5);

		drawImageIfLoaded(g, statusBarImage, 0, screenHeight - statusBarImage.getHeight());
		drawImageDirect(g, statusBarImage, screenWidth - capWidth, screenHeight - statusBarImage.getHeight(),
				flipHorizontal);

		// Each gauge fill height is value / (max / gauge height): max hp 160 with a 16-pixel gauge
		// gives a divisor of 10, so hp 80 fills 8 pixels.
		drawBar(g, this.barImages[1], player.mp / (player.maxMp / this.barImages[0].getHeight()),
				screenWidth - this.barImages[2].getWidth() - sideMargin);
		drawBar(g, this.barImages[0], player.hp / (player.maxHp / this.barImages[1].getHeight()), sideMargin);
	}

	/**
	 * Draws the empty gauge, then the full image clipped to its bottom fillHeight rows, then
	 * restores the whole-screen clip.
	 */
	private void drawBar(Graphics g, Image image, int fillHeight, int x)
	{
		drawImageIfLoaded(g, this.barImages[2], x, screenHeight - image.getHeight() - bottomMargin);
		g.setClip(x, image.getHeight() - fillHeight + screenHeight - image.getHeight() - bottomMargin,
				image.getWidth(), image.getHeight());
		drawImageIfLoaded(g, image, x, screenHeight - image.getHeight() - bottomMargin);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Moves the player one step in dir: fires any trigger on the entered tile, updates speed from
	 * stamina, then moves or slides for each part of a diagonal.
	 */
	public void moveActorDir(int dir)
	{
		player.setMoveDir(dir);
		// The tile under the centre of the collision box is the one that triggers.
		int tile = getTileIndexAt(player.x + player.boxOffX + player.boxW / 2,
				player.y + player.boxOffY + player.boxH / 2);

		int slot = findTrigger(tile);
		// The trigger runs only when the player enters the tile and no script is active (phase 5).
		if (slot != -1 && this.lastTile != tile && phase == 5)
		{
			runScriptFile(pakArchive, "/" + this.triggerNames[slot]);
			phase = 3;
		}

		this.lastTile = tile;

		// Running at speed 6 costs a stamina point per step; at or below a fifth of max stamina
		// the speed drops to 4, so with max 100 the player runs above 20.
		if (gameState == 11)
		{
			if (player.stamina > 0 && player.speed == 6)
			{
				player.stamina--;
			}

			if (player.stamina > player.maxStamina / 5)
			{
				player.speed = 6;
			} else
			{
				player.speed = 4;
			}
		}

		if (dir <= 4)
		{
			player.moveMode = dir;
			if (canPlaceAt(player))
			{
				tryMoveDir(dir);
			} else
			{
				tryMoveFallback(dir);
			}
		} else
		{
			// A diagonal moves along each direction in player.dirs in turn, then faces the
			// diagonal.
			player.moveMode = dir;

			for (int i = 0; i < player.dirs.length; i++)
			{
				player.setMoveDir(player.dirs[i]);
				if (canPlaceAt(player))
				{
					tryMoveDir(player.dirs[i]);
				} else
				{
					tryMoveFallback(player.dirs[i]);
				}
			}

			player.turn(player.moveMode);
		}
	}

	/**
	 * When blocked by a wall, slides the player sideways around a tile corner.
	 */
	public void tryMoveFallback(int dir)
	{
		// Only a wall block (blockedFlag) is handled; an actor block is left alone.
		if (!blockedFlag)
		{
			return;
		}

		int left = player.x + player.boxOffX;
		int top = player.y + player.boxOffY;

		int centerX = left + player.boxW / 2;
		int centerY = top + player.boxH / 2;
		int right = left + player.boxW;
		int bottom = top + player.boxH;

		// Sliding uses speed 4 and restores the previous speed at the end.
		int savedSpeed = player.speed;
		player.speed = 4;

		switch (dir)
		{
		case 1:
			// If the tile just beyond the blocked edge is open at the box centre, the player is
			// nudged sideways toward it, depending on which side of the tile edge player.x lies.
			if (isWalkable(getTileIndexAt(centerX, top - player.speed)))
			{
				int tileLeft = centerX / this.tileWidth * this.tileWidth;
				if (player.x - tileLeft < 0)
				{
					tryMoveDir(2);
					break;
				}
				tryMoveDir(4);
			}
			break;

		case 2:
			if (isWalkable(getTileIndexAt(right + player.speed, centerY)))
			{
				// The tile edge used is one row above the centre's tile row.
				int tileTop = (centerY / this.tileHeight - 1) * this.tileHeight;
				if (player.y - tileTop < 0)
				{
					tryMoveDir(3);
					break;
				}
				tryMoveDir(1);
			}
			break;

		case 3:
			if (isWalkable(getTileIndexAt(centerX, bottom + player.speed)))
			{
				int tileLeft = centerX / this.tileWidth * this.tileWidth;
				if (player.x - tileLeft < 0)
				{
					tryMoveDir(2);
					break;
				}
				tryMoveDir(4);
			}
			break;

		case 4:
			if (isWalkable(getTileIndexAt(left - player.speed, centerY)))
			{
				int tileTop = (centerY / this.tileHeight - 1) * this.tileHeight;
				if (player.y - tileTop < 0)
				{
					tryMoveDir(3);
					break;
				}
				tryMoveDir(1);
			}
			break;

		default:
			break;
		}

		player.speed = savedSpeed;
	}

	/**
	 * Tests whether actor can take one step in its facing. It checks that the frame stays on the
	 * map, that nine points of the moved collision box are on walkable tiles, and that no nearby
	 * actor covers a corner or the centre. It sets targetTile, blockedFlag, blockedByActor and
	 * targetActorId, and can start an actor's script.
	 */
	public boolean canPlaceAt(Actor actor)
	{
		targetTile = -1;
		blockedFlag = false;
		blockedByActor = false;

		int left = actor.x + actor.boxOffX;
		int top = actor.y + actor.boxOffY;

		int nextX = actor.x;
		int nextY = actor.y;

		// Diagonal moves halve the step for the facings that use step; the other two always use
		// the full speed.
		int step = actor.speed;
		if (actor.moveMode > 4)
		{
			step /= 2;
		}

		switch (actor.facing)
		{
		case 1:
			top += step;
			nextY += step;
			break;
		case 2:
			left -= actor.speed;
			nextX -= actor.speed;
			break;
		case 3:
			top -= step;
			nextY -= step;
			break;
		case 4:
			left += actor.speed;
			nextX += actor.speed;
			break;
		default:
			break;
		}

		// A step that would leave the map fails without setting blockedFlag.
		if (nextX >= 0 && nextY >= 0 && nextX + actor.frameW < mapWidth * tileWidth
				&& nextY + actor.frameH < this.mapHeight * this.tileHeight)
		{
			// Each failing probe leaves its tile in targetTile and sets blockedFlag before
			// returning false.
			int tile = getTileIndexAt(left + actor.boxW / 2, top);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left + actor.boxW / 2, top + actor.boxH);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left, top + actor.boxH / 2);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left + actor.boxW, top + actor.boxH / 2);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left, top);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left + actor.boxW, top);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left + actor.boxW, top + actor.boxH);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left, top + actor.boxH);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			tile = getTileIndexAt(left + actor.boxW / 2, top + actor.boxH / 2);
			this.targetTile = tile;
			if (!isWalkable(tile))
			{
				blockedFlag = true;
				return false;
			}

			try
			{
				int free = 1;

				for (int i = 0; i < actors.size(); i++)
				{
					Actor other = (Actor) actors.elementAt(i);
					// Only actors within two tiles on both axes are tested for overlap.
					int distanceX = Math.abs(other.x - actor.x) / this.tileWidth;
					int distanceY = Math.abs(other.y - actor.y) / this.tileHeight;

					if (other.id != actor.id && distanceX < 2 && distanceY < 2)
					{
						if (other.containsPoint(left, top))
						{
							free = 0;
						} else if (other.containsPoint(left + actor.boxW, top))
						{
							free = 0;
						} else if (other.containsPoint(left, top + actor.boxH))
						{
							free = 0;
						} else if (other.containsPoint(left + actor.boxW, top + actor.boxH))
						{
							free = 0;
						} else if (other.containsPoint(left + actor.boxW / 2, top + actor.boxH / 2))
						{
							free = 0;
						}

						if (free == 0)
						{
							// A hostile non-player actor touching the player, index 0, marks
							// blockedByActor, targets itself and runs its interact script, but
							// only while no script is running.
							if (actor.kind != 1 && i == 0 && actor.isHostile && actor.hp > 0 && phase == 5)
							{
								this.blockedByActor = true;
								this.targetActorId = actor.id;

								if (player.hp > 0)
								{
									runScriptFile(pakArchive, actor.interactScript);
								}

								phase = 3;
							}

							// When the player touches an actor, that actor becomes the target; a
							// hostile one is turned to the player's facing and its script runs.
							if (actor.kind == 1)
							{
								this.targetActorId = other.id;
								if (getActorById(this.targetActorId) != null && phase == 5
										&& getActorById(this.targetActorId).isHostile)
								{
									getActorById(this.targetActorId).setMoveDir(player.facing);

									if (player.hp > 0)
									{
										runScriptFile(pakArchive, getActorById(this.targetActorId).interactScript);
									}

									phase = 3;
									return false;
								}
							}

							return false;
						}
					}
				}
				// Exceptions in the actor scan count as free space.
				return true;
			} catch (Exception e)
			{
				return true;
			}
		}

		// An off-map step by the player clears the target.
		if (actor.id == 0)
		{
			targetActorId = -1;
		}

		return false;
	}

	/**
	 * Appends the current on/off word to the sound and vibration entries of the options menu.
	 */
	public void updateOptionLabels()
	{
		String soundState = onOffOptions[0];

		if (this.settingsRecord[0] == 0)
		{
			soundState = onOffOptions[1];
		}

		this.optionsMenu.labels[1] = pauseMenuItems[1] + soundState;
		String vibraState = onOffOptions[0];

		if (this.settingsRecord[1] == 0)
		{
			vibraState = onOffOptions[1];
		}

		this.optionsMenu.labels[2] = pauseMenuItems[2] + vibraState;
	}

	/**
	 * About once in chance calls, since nextInt() % chance == 0, the actor turns to a random
	 * direction 1 to 4; chance 1 always turns.
	 */
	public void randomTurn(Actor actor, int chance)
	{
		int dir = 0;

		if (this.random.nextInt() % chance == 0)
		{
			dir = Math.abs(this.random.nextInt() % 4) + 1;
		}

		switch (dir)
		{
		case 1:
			actor.turn(1);
			break;
		case 2:
			actor.turn(2);
			break;
		case 3:
			actor.turn(3);
			break;
		case 4:
			actor.turn(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves an active, moving actor by its speed in its facing and advances its animation frame,
	 * wrapping at frameCount.
	 */
	public void advanceAnim(Actor actor)
	{
		if (actor.active && actor.moving)
		{
			switch (actor.facing)
			{
			case 1:
				actor.y += actor.speed;
				break;
			case 2:
				actor.x -= actor.speed;
				break;
			case 3:
				actor.y -= actor.speed;
				break;
			case 4:
				actor.x += actor.speed;
				break;
			default:
				break;
			}

			if (++actor.animIndex >= actor.frameCount)
			{
				actor.animIndex = 0;
			}
		}
	}

	/**
	 * A tile is blocked when its layer-0 byte is 0 or any layer byte is negative; an index outside
	 * mapData also counts as blocked.
	 */
	public boolean isWalkable(int tileIndex)
	{
		try
		{
			if (this.mapData[tileIndex * 2 + 4] == 0)
			{
				return false;
			}

			for (int layer = 0; layer < this.layerCount; layer++)
			{
				if (this.mapData[tileIndex * 2 + layer + 4] < 0)
				{
					return false;
				}
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Pixel to row-major tile index: (40, 20) with 16-pixel tiles on a 30-wide map is 1 * 30 + 2 =
	 * 32.
	 */
	public int getTileIndexAt(int x, int y)
	{
		return y / this.tileHeight * this.mapWidth + x / this.tileWidth;
	}

	/**
	 * Tests the actor's frame against the view, using the absolute camera offsets as the world
	 * position of the screen's top-left.
	 */
	public boolean isOnScreen(Actor actor)
	{
		if (actor.x + actor.frameW > Math.abs(cameraX) && actor.y + actor.frameH > Math.abs(cameraY)
				&& actor.x < Math.abs(cameraX) + screenWidth && actor.y < Math.abs(cameraY) + screenHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tells whether the player has reached the screen centre in the given direction,
	 * so the camera should scroll instead of the player moving on screen.
	 */
	public boolean reachedScreenCentre(int dir)
	{
		// Compares the player's on-screen centre with the screen centre in the direction asked;
		// codes other than 1 to 4 count as reached.
		int centerX = player.screenX + player.frameW / 2;
		int centerY = player.screenY + player.frameH / 2;

		int screenCenterX = screenWidth / 2;
		int screenCenterY = screenHeight / 2;

		if (dir == 2)
		{
			if (centerX < screenCenterX)
			{
				return false;
			}
			return true;
		}

		if (dir == 4)
		{
			if (centerX > screenCenterX)
			{
				return false;
			}
			return true;
		}

		if (dir == 3)
		{
			if (centerY < screenCenterY)
			{
				return false;
			}
			return true;
		}

		if (dir == 1)
		{
			if (centerY > screenCenterY)
			{
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Returns null when no actor has the id, since elementAt(-1) throws and is caught.
	 */
	public Actor getActorById(int actorId)
	{
		try
		{
			int index = findActorIndex(actorId);
			return (Actor) actors.elementAt(index);
		} catch (Exception e)
		{
			return null;
		}
	}

	public int findActorIndex(int actorId)
	{
		try
		{
			for (int i = 0; i < actors.size(); i++)
			{
				if (((Actor) actors.elementAt(i)).id == actorId)
				{
					return i;
				}
			}
			return -1;
		} catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Scrolls the camera if the map edge allows and returns whether it moved. cameraY stays
	 * between 0 and screenHeight minus the map's pixel height; diagonals halve only the vertical
	 * scroll.
	 */
	public boolean scrollCamera(int dir, int amount)
	{
		int speed = amount;
		if (player.moveMode > 4)
		{
			speed = amount / 2;
		}

		switch (dir)
		{
		case 1:
			if (cameraY < 0)
			{
				cameraY += speed;
				return true;
			}
			return false;
		case 2:
			// The amount cancels on both sides, so the camera can scroll while cameraX is above
			// screenWidth minus the map's pixel width: a 640-pixel map on a 176-pixel screen stops
			// at -464.
			if (cameraX - amount > screenWidth - mapWidth * tileWidth - amount)
			{
				cameraX -= amount;
				return true;
			}
			return false;
		case 3:
			if (cameraY - speed > screenHeight - mapHeight * tileHeight - speed)
			{
				cameraY -= speed;
				return true;
			}
			return false;
		case 4:
			if (cameraX < 0)
			{
				cameraX += amount;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * When the player is at the screen centre and the camera can still scroll, the world moves and
	 * player.move runs; otherwise clipTo moves the player inside the screen bounds.
	 */
	private void tryMoveDir(int dir)
	{
		if (reachedScreenCentre(dir))
		{
			if (scrollCamera(dir, player.speed))
			{
				player.move(dir);
			} else
			{
				player.clipTo(dir, 0, 0, screenWidth, screenHeight);
			}
		} else
		{
			player.clipTo(dir, 0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Puts the player on tile (targetX, targetY) by resetting the camera and stepping one tile at
	 * a time through tryMoveDir, so the camera scrolls as it would in play: tile (5, 3) takes five
	 * steps in direction 2, then three in direction 3.
	 */
	public void resetCameraTo(int targetX, int targetY)
	{
		phase = 4;

		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.moveMode = 1;
		int savedSpeed = player.speed;
		player.speed = tileWidth;
		for (int i = 0; i < targetX * tileWidth; i += player.speed)
		{
			tryMoveDir(2);
		}

		player.speed = tileHeight;
		for (int i = 0; i < targetY * tileHeight; i += player.speed)
		{
			tryMoveDir(3);
		}
		player.speed = savedSpeed;
		phase = 3;
	}

	/**
	 * Shows a wrapped message box for duration milliseconds and pauses the script until
	 * closeMessage; dismissOnKey is passed to the menu.
	 */
	public void showMessage(String text, int duration, boolean dismissOnKey)
	{
		this.messageDuration = duration;

		dialogLines = wrapText(text, screenWidth - 40);
		int rows = dialogLines.length;

		if (rows >= 5)
		{
			rows = 4;
		}

		// The box is centred on the full line count at 17 pixels per line, but shows at most four
		// rows.
		dialogMenu = new Menu(null, dialogLines, 8, (screenHeight - dialogLines.length * 17) / 2, rows, 1,
				screenWidth - 26);

		dialogMenu.selectable = false;
		dialogMenu.dismissOnKey = dismissOnKey;
		dialogMenu.setWrap(true);
		dialogMenu.cursorItem();

		// The interrupted state is kept so closeMessage can return to it.
		savedState = gameState;

		gameState = 14;
		phase = 4;
	}

	/**
	 * Drops map, effects, actors and cached images and returns to the title; loadedArchiveName " "
	 * forces the next loadArchive to reload.
	 */
	public void resetGame()
	{
		effects.removeAllElements();
		this.loadedArchiveName = " ";
		currentMapFile = null;
		this.mapImages = null;
		this.triggerNames = null;

		clearImageCache();

		mapData = null;
		this.optionsMenu = null;
		System.gc();

		loadMainResources();
	}

	/**
	 * Places count actors of actorKind on random tiles whose cell and the cell below are open
	 * floor and free of other actors, each with a random facing. Rows are picked from 1 to
	 * mapHeight - 3.
	 */
	public void spawnMonsters(int actorKind, int count)
	{
		// Up to maxSpawnRecords - 1 spawn requests are recorded.
		if (this.spawnRecordCount + 1 < this.maxSpawnRecords)
		{
			this.spawnKinds[this.spawnRecordCount] = actorKind;
			this.spawnCounts[this.spawnRecordCount] = count;

			spawnRecordCount++;
		}

		int row = 0;
		int col = 0;
		int found = 0;

		for (int i = 0; i < count; i++)
		{
			while (found == 0)
			{
				// The search repeats until a fitting tile turns up.
				col = Math.abs(this.random.nextInt() % this.mapWidth);
				row = Math.abs(this.random.nextInt() % (this.mapHeight - 3)) + 1;

				if (getTileLayer(col, row, 0) == this.walkableTile
						&& getTileLayer(col, row + 1, 0) == this.walkableTile
						&& isWalkable(row * this.mapWidth + col)
						&& isWalkable((row + 1) * this.mapWidth + col)
						&& !isOccupied(col, row))
				{
					found = 1;
				}
			}

			spawnActor(actorKind, Math.abs(this.random.nextInt() % 4) + 1, col, row);

			found = 0;
		}
	}

	/**
	 * A cell counts as taken when any actor's top-left lies in it or in the cell below it.
	 */
	private boolean isOccupied(int col, int row)
	{
		try
		{
			for (int i = 0; i < actors.size(); i++)
			{
				Actor actor = (Actor) actors.elementAt(i);

				if (actor.x / this.tileWidth == col && actor.y / this.tileHeight == row)
				{
					return true;
				}

				if (actor.x / this.tileWidth == col && actor.y / this.tileHeight == row + 1)
				{
					return true;
				}
			}
			return false;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Creates an actor with the next id at tile (col, row). A non-player actor overlapping the
	 * saved player position is moved down a tile, else up one, else one tile right at the player's
	 * y, else one tile left, stopping at the first place canPlaceAt accepts.
	 */
	public Actor spawnActor(int actorKind, int facing, int col, int row)
	{
		actorIdCounter++;
		phase = 4;

		Actor actor = new Actor(actorKind, actorIdCounter);
		actor.turn(facing);

		actor.x = col * tileWidth;
		actor.y = row * tileHeight;

		// Keep new actors from spawning on top of the saved player position
		if (actor.kind != 1 && (actor.containsPoint(savedPlayerX + player.boxOffX, savedPlayerY + player.boxOffY)
				|| actor.containsPoint(savedPlayerX + player.boxOffX, savedPlayerY + player.boxOffY + player.boxH)
				|| actor.containsPoint(savedPlayerX + player.boxOffX + player.boxW, savedPlayerY + player.boxOffY + player.boxH)
				|| actor.containsPoint(savedPlayerX + player.boxOffX + player.boxW, savedPlayerY + player.boxOffY)))
		{
			actor.y += tileHeight;
			if (!canPlaceAt(actor))
			{
				actor.y -= tileHeight * 2;
			}

			if (!canPlaceAt(actor))
			{
				actor.x += tileWidth;
				actor.y = player.y;
			}

			if (!canPlaceAt(actor))
			{
				actor.x -= tileWidth * 2;
				actor.y = player.y;
			}
		}

		actors.addElement(actor);
		phase = 3;
		return actor;
	}

	/**
	 * Clears the target before removing, so nothing keeps pointing at the removed actor.
	 */
	public void removeActor(int actorId)
	{
		targetActorId = -1;
		actors.removeElementAt(findActorIndex(actorId));
	}

	/**
	 * Opens the item box as a shop: a throwaway game menu with selection 1 is passed to
	 * onMenuEvent, which opens the item box and loads item icons.
	 */
	public void startShopMode()
	{
		gameMenu = new Menu(null, null, 1, 1, 1, 1, 0);
		gameMenu.selectedValue = 1;
		shopMode = true;

		// shopMode is set first, so openItemBox (reached through game menu index 1) skips the
		// equipment menu and background.
		onMenuEvent(gameMenu, 0, 1);
		// The shop panel is built after openItemBox has loaded the item icons it needs.
		shopMenu = makeItemMenu(1);
	}

	/**
	 * Puts the item in the first empty inventory cell and returns that index, or shows "box full"
	 * and returns -1.
	 */
	public int addItem(byte itemId, boolean showMessage)
	{
		int slot = -1;

		for (int i = 0; i < itemSlots.length; i++)
		{
			if (itemSlots[i] == -1)
			{
				slot = i;
				break;
			}
		}

		if (slot >= 0)
		{
			itemSlots[slot] = itemId;

			if (showMessage)
			{
				showMessage("得到：" + itemNames[itemId], 1000, false);
			}
		} else
		{
			showMessage("物品箱已满", 1000, false);
		}

		return slot;
	}

	/**
	 * Starts the loading transition and locks input until finishScript; frameTick restarts so the
	 * lines animate and the notice shows for 20 frames.
	 */
	public void enterMap(String notice)
	{
		this.notice = notice;
		this.frameTick = 0;

		gameState = 13;
		this.pausedFlag = true;
		this.messageLock = true;

		this.inputReady = false;
	}

	/**
	 * Ends a map load script: restores a saved position, advances the respawn sequence, moves to
	 * the spawn tile when needed, autosaves and returns to map play.
	 */
	public void finishScript()
	{
		if (restoreFlag)
		{
			restoreFlag = false;

			cameraX = savedCameraX;
			cameraY = savedCameraY;

			player.x = savedPlayerX;
			player.y = savedPlayerY;

			player.screenX = savedScreenX;
			player.screenY = savedScreenY;

			player.facing = savedFacing;
		}

		// Back on the respawn map with startPhase 0, the respawn point and its marker are set
		// again.
		if (startPhase == 0 && this.currentMapName.compareTo(this.respawnScript) == 0)
		{
			saveRespawnPoint();
		}

		if (startPhase == 1)
		{
			startPhase = 2;
		}

		// On "/1.s" in phase 2 an inactive actor of kind 4 is placed at tile (19, 8).
		if (startPhase == 2 && this.currentMapName.compareTo("/1.s") == 0)
		{
			spawnActor(4, 1, 19, 8).active = false;
		}

		// Phase 3 moves the player to the saved spawn tile and clears the respawn sequence.
		if (startPhase == 3)
		{
			resetCameraTo(spawnTileX, spawnTileY);
			startPhase = -1;
			spawnTileX = -1;
			spawnTileY = -1;
		}

		if (player.hp < 0)
		{
			player.hp = 0;
		}

		// Every finished map script writes the save.
		saveGame();

		gameState = 11;
		inputReady = true;
		pausedFlag = false;
	}

	/**
	 * Runs "/var.s" to completion at once, so the variables exist before anything reads them.
	 */
	public void loadVariables()
	{
		statList = new Vector();
		scriptLines = new Vector();

		runScriptFile(pakArchive, "/var.s");
		phase = 3;

		while (phase != 5)
		{
			stepScript();
		}
	}

	private void addScriptLine(String line)
	{
		scriptLines.addElement(line);
	}

	/**
	 * Loads a script into scriptLines, one trimmed line per carriage return, skipping blank lines,
	 * and resets scriptPos. A name missing from archive is read from commonArchive; null does
	 * nothing.
	 */
	private boolean runScriptFile(PakArchive archive, String scriptName)
	{
		if (scriptName == null)
		{
			return false;
		}

		if (archive.findEntry(scriptName) < 0)
		{
			archive = commonArchive;
		}

		phase = 4;
		this.currentScriptName = scriptName;
		// The added carriage return closes the last line.
		String text = archive.loadText(scriptName) + '\r';

		int start = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();

		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '\r')
			{
				String line = new String(text.substring(start, i).trim());

				// start stays on the carriage return, and trim strips it and any newline from the
				// next line.
				start = i;
				if (line.trim().length() > 0)
				{
					scriptLines.addElement(line);
				}
			}
		}

		System.gc();
		phase = 3;

		return true;
	}

	private void runMapScript(String scriptName)
	{
		// scriptArchive records the archive the script came from, for saveGame.
		this.scriptArchive = this.currentPakName;
		phase = 5;
		runScriptFile(pakArchive, scriptName);
		scriptPos = -1;
	}

	/**
	 * Runs one script line. The first character is the command and the rest are comma-separated
	 * arguments numbered from 1. Lines ending in ':' are labels and are skipped.
	 */
	public final boolean runScriptLine(String line)
	{
		if (line.charAt(line.length() - 1) == ':')
		{
			return true;
		}

		System.out.println("CID:" + (int) line.charAt(0) + "[" + line + "]");
		Stat stat = new Stat();

		switch (line.charAt(0))
		{
		// '0' moves the player to tile (arg1, arg2).
		case '0':
			resetCameraTo(getScriptInt(line, 1), getScriptInt(line, 2));
			break;

		// '2' saves and returns to the title.
		case '2':
			saveGame();
			resetGame();
			break;

		// '3' loads map file arg1 with tile image arg2 from pakArchive.
		case '3':
			loadMapData(getScriptArg(line, 1), getScriptArg(line, 2));
			break;

		// '4' shows arg1 for arg2 milliseconds (1000 when missing), dismissable when arg3 is
		// "true"; the script waits for it.
		case '4':
		{
			int duration = getScriptInt(line, 2);
			if (duration <= 0)
			{
				duration = 1000;
			}

			showMessage(getScriptArg(line, 1), duration, getScriptBool(line, 3));
			break;
		}

		// '6' replaces the running script with map script arg1.
		case '6':
			runMapScript(getScriptArg(line, 1));
			break;

		// '7' defines variable arg1 with value arg2; the order of definitions is the order saves
		// use.
		case '7':
		{
			String name = getScriptArg(line, 1);
			int value = getScriptInt(line, 2);

			stat.name = name;
			stat.value = value;

			statList.addElement(stat);
			break;
		}

		// '8' sets variable arg1 to arg2.
		case '8':
			((Stat) statList.elementAt(findStatIndex(getScriptArg(line, 1)))).value = getScriptInt(line, 2);
			break;

		case '9':
			// A failed condition skips ahead to the next line reading "a"
			if (!evalCondition(getScriptArg(line, 1)))
			{
				// scriptPos still points at this '9' line, so it stops on the "a" line, and
				// stepScript's increment resumes after it.
				for (int i = scriptPos; i < scriptLines.size()
						&& ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++)
				{
					scriptPos++;
				}
			}
			break;

		// ';' ends the script at once.
		case ';':
			phase = 5;
			scriptPos = scriptLines.size();
			break;

		// '<' spawns kind arg1 facing arg2 ("l", "r", "u", other) at tile (arg3, arg4).
		case '<':
			spawnActor(getScriptInt(line, 1), parseDirection(getScriptArg(line, 2).toLowerCase()),
					getScriptInt(line, 3), getScriptInt(line, 4));
			break;

		case '>':
			player.turn(parseDirection(getScriptArg(line, 1).toLowerCase()));
			break;

		// 'C' makes actor arg1 active or inactive.
		case 'C':
			getActorById(getScriptInt(line, 1)).active = getScriptBool(line, 2);
			break;

		case 'G':
			startShopMode();
			break;

		// 'H' starts the loading transition with arg1 as the map title.
		case 'H':
			enterMap(getScriptArg(line, 1));
			break;

		// 'I' finishes the map script and returns control to the player.
		case 'I':
			finishScript();
			break;

		// 'M' loads archive arg1.
		case 'M':
			loadArchive(getScriptArg(line, 1));
			break;

		// 'V' refills hp, mp and stamina.
		case 'V':
			addHp(player.maxHp);
			addMp(player.maxMp);
			addStamina(player.maxStamina);
			break;

		case ']':
			levelUp();
			break;

		// 'd' spawns arg2 actors of kind arg1 at random.
		case 'd':
			spawnMonsters(getScriptInt(line, 1), getScriptInt(line, 2));
			break;

		// 'f' lets the fire key talk to actors again.
		case 'f':
			messageLock = false;
			break;

		// 'g' runs "/start.s" when startPhase is 0; otherwise it loads the respawn archive and
		// script and sets startPhase 3 so finishScript moves the player.
		case 'g':
			if (startPhase == 0)
			{
				runMapScript("/start.s");
				startPhase = 1;
				break;
			}
			loadArchive(respawnArchive);
			runMapScript(respawnScript);
			startPhase = 3;
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Records the current archive, map script and tile as the respawn point, defaulting the tile
	 * to the player's column and the row above, and marks it with an inactive actor of kind 4.
	 */
	private void saveRespawnPoint()
	{
		respawnArchive = scriptArchive;
		respawnScript = currentMapName;
		if (spawnTileX == -1)
		{
			spawnTileX = player.x / tileWidth;
		}
		if (spawnTileY == -1)
		{
			spawnTileY = player.y / tileHeight - 1;
		}
		startPhase = 0;
		spawnActor(4, 1, spawnTileX, spawnTileY).active = false;
	}

	/**
	 * Only the first letter counts: "l" 2, "r" 4, "u" 3, anything else 1.
	 */
	public int parseDirection(String direction)
	{
		char first = direction.charAt(0);

		if (first == 'l')
		{
			return 2;
		}
		if (first == 'r')
		{
			return 4;
		}
		if (first == 'u')
		{
			return 3;
		}
		return 1;
	}

	/**
	 * Compares a variable with a number, as in "gold>5". Operators are searched in the order <, =,
	 * >, ! and the first present one splits the text, so not-equal is written "name!value".
	 * Unknown variables read as 0, bad numbers as 0, and text with no operator is false.
	 */
	public final boolean evalCondition(String expression)
	{
		String[] operators = { "<", "=", ">", "!" };

		int operator = 0;
		int position = 0;

		for (int i = 0; i < operators.length; i++)
		{
			position = expression.indexOf(operators[i]);

			if (position >= 0)
			{
				operator = i;
				break;
			}
		}

		if (position < 0)
		{
			return false;
		}

		int left = getVarValue(expression.substring(0, position));
		int right = parseIntSafe(expression.substring(position + 1, expression.length()));

		switch (operator)
		{
		case 0:
			return left < right;
		case 1:
			return left == right;
		case 2:
			return left > right;
		case 3:
			return left != right;
		default:
			return true;
		}
	}

	/**
	 * Finds a variable by case-insensitive name, or -1.
	 */
	public final int findStatIndex(String name)
	{
		for (int i = 0; i < statList.size(); i++)
		{
			if (((Stat) statList.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns 0 for an unknown name, the same as a variable holding 0.
	 */
	public final int getVarValue(String name)
	{
		for (int i = 0; i < statList.size(); i++)
		{
			Stat stat = (Stat) statList.elementAt(i);

			if (stat.name.toLowerCase().compareTo(name.toLowerCase()) == 0)
			{
				return stat.value;
			}
		}

		return 0;
	}

	/**
	 * Drops the command character and trims, then adds a comma so the last argument ends like the
	 * rest: for "4hi,1000" argument 2 is "1000". Returns null when the argument is missing.
	 */
	public final String getScriptArg(String line, int argIndex)
	{
		try
		{
			String args = new String(line.substring(1, line.length()).trim());

			return splitField(args + ",", argIndex, ",");
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * True only for "true" in any case; a missing argument gives false.
	 */
	public final boolean getScriptBool(String line, int argIndex)
	{
		try
		{
			if (getScriptArg(line, argIndex).toLowerCase().compareTo("true") != 0)
			{
				return false;
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A missing or non-numeric argument gives 0.
	 */
	public final int getScriptInt(String line, int argIndex)
	{
		try
		{
			return parseIntSafe(getScriptArg(line, argIndex));
		} catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Runs at most one line per call and only in phase 3; at the end of the list it sets phase 5
	 * and clears the lines.
	 */
	public final void stepScript()
	{
		if (phase == 3)
		{
			if (scriptPos < scriptLines.size())
			{
				runScriptLine((String) scriptLines.elementAt(scriptPos));
				scriptPos++;
			} else
			{
				phase = 5;
				scriptLines.removeAllElements();
			}
		}
	}

	/**
	 * Draws a framed panel from the nine 8x8 cells in panelImages, then restores the full-screen
	 * clip.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		// panelImages is a 3x3 frame set: 0, 2, 6 and 8 are corners, 1 and 7 the top and bottom
		// edges, 3 and 5 the sides. Edges repeat under a clip, then the corners go on top.
		g.setColor(2236962);
		// The inner fill is inset 3 pixels on each side, under the frame.
		g.fillRect(x + 3, y + 3, width - 6, height - 6);

		g.setClip(x - 3, y, width - 4, height);
		for (int i = 0; i < width / panelImages[1].getWidth() + 1; i++)
		{
			drawImageIfLoaded(g, panelImages[1], x + panelImages[1].getWidth() * i + 4, y);
			drawImageIfLoaded(g, panelImages[7], x + panelImages[1].getWidth() * i + 4,
					y + height - panelImages[7].getHeight());
		}

		g.setClip(x, y + 3, width, height - 6);
		for (int i = 0; i < height / panelImages[3].getHeight() + 1; i++)
		{
			drawImageIfLoaded(g, panelImages[3], x, y + panelImages[3].getHeight() * i);
			drawImageIfLoaded(g, panelImages[5], x + width - panelImages[5].getWidth(),
					y + panelImages[5].getHeight() * i);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		drawImageIfLoaded(g, panelImages[0], x, y);
		drawImageIfLoaded(g, panelImages[2], x + width - panelImages[2].getWidth(), y);
		drawImageIfLoaded(g, panelImages[6], x, y + height - panelImages[6].getHeight());
		drawImageIfLoaded(g, panelImages[8], x + width - panelImages[8].getWidth(),
				y + height - panelImages[8].getHeight());
	}

	/**
	 * Returns the 1-based index-th field of text split by separator, or null if there is none.
	 */
	public static String splitField(String text, int index, String separator)
	{
		// For "a,b,c" and index 2 the field starts after the first comma (2) and ends at the
		// second (3), giving "b"; a field beyond the last separator runs to the end.
		int start = findSplitStart(text, index, separator);
		if (start == -1)
		{
			return null;
		}
		return new String(text.substring(start, findSplitEnd(text, index, separator)));
	}

	/**
	 * Skips index - 1 separators and returns where the field starts, or -1 when too few separators
	 * exist.
	 */
	public static int findSplitStart(String text, int index, String separator)
	{
		if (index == 1)
		{
			return 0;
		}

		int from = 0;
		int counter = 1;

		do
		{
			int found = text.indexOf(separator, from);
			counter++;

			if (found == -1)
			{
				return -1;
			}

			from = found + separator.length();
		} while (counter != index);

		return from;
	}

	/**
	 * Returns the position of the index-th separator, or the text length when there are fewer.
	 */
	public static int findSplitEnd(String text, int index, String separator)
	{
		int counter = 0;
		int from = 0;

		while (true)
		{
			int found = text.indexOf(separator, from);
			counter++;

			if (found == -1)
			{
				return text.length();
			}

			if (counter == index)
			{
				return found;
			}

			from = found + separator.length();
		}
	}

	/**
	 * Returns 0 for null or non-numeric text, so a bad script number reads as 0.
	 */
	public static int parseIntSafe(String text)
	{
		try
		{
			return Integer.valueOf(text).intValue();
		} catch (Exception e)
		{
			return 0;
		}
	}
}
