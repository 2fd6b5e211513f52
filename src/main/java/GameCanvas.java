/*
 * Runs a tile-based scrolling action game on an MIDP Canvas with a 120 by 120 logical view,
 * doubled on screens at least 240 wide. A thread started by startLoop handles the purchase
 * sub-states and asks for a repaint at most every 100 ms. paint dispatches on the state code in
 * the static gameVars array to the loader, menus, play update and transition screens. The play
 * update moves the player, runs updateEntity and updateActor over every entity slot and draws from
 * a back buffer of scrolled tile columns. Keys set bits in heldKeys, and settings and progress
 * persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that runs its own update thread; every frame polls a state code in gameVars[4], then
 * repaints. paint draws one screen per repaint, chosen by gameVars[4]; menu states also read keys
 * inside paint, so their input is handled once per repaint. In play, gameVars[55] is the
 * horizontal scroll and gameVars[53] the tile-map row width.
 */
final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Image slots used by drawSprite: 1 holds the player sheet that loadPlayerImage rebuilds with
     * a weapon palette, 2 the sheet for borders, cursors, markers and the 4 by 4 glyphs, and 5 the
     * tile sheet that reloadImage swaps for each stage and that drawSpriteTile reads.
     */
    private static final int _IMG_PLAYER = 1;
    private static final int _IMG_FONT = 2;
    private static final int _IMG_ENEMY = 5;

    /**
     * Columns of an entities row given names; some accessors use them, while the rest of the code
     * writes the same columns as plain numbers.
     */
    private static final int _ENT_SPRITE = 0;
    private static final int _ENT_X = 2;
    private static final int _ENT_Y = 3;
    private static final int _ENT_HEALTH = 4;
    private static final int _ENT_STATE = 5;

    /**
     * Columns of a spriteDefs row: 2 and 3 are the frame width and height in logical pixels, and
     * 23 is the second flag word (read as flags2 elsewhere), with 22 holding the first.
     */
    private static final int _SPR_WIDTH = 2;
    private static final int _SPR_HEIGHT = 3;
    private static final int _SPR_FLAGS = 23;

	/**
	 * Names passed to the SoundManager constructor; playSound itself looks files and players up
	 * through SoundManager's static soundFiles and players arrays at index - 1.
	 */
	private String[] trackNames = {
		"1.mid","2.mid","3.mid","4.mid","5.mid","6.mid","7.mid","8.mid","9.mid","10.mid",
		"11.mid","12.mid","13.mid","14.mid","15.mid","16.mid","17.mid","18.mid","19.mid","20.mid",
		"21.mid","22.mid","23.mid","24.mid"
	};
	
	/**
	 * Reached only through loadSound in playSound, for SoundManager states 6 and 7, where a player
	 * is built on demand before it is started.
	 */
	private SoundManager music = new SoundManager(6, trackNames);
	
	/**
	 * Ratio 1/2 applied to the font height when a cursor sprite is centred on a text row in the
	 * pause menu and on the continue prompt.
	 */
	private int fontScaleNum = 1;
	private int fontScaleDen = 2;
	
    // 以下是程序用到的主要变量
    MIDlet midlet;                  // owning MIDlet, used to reach its Display
    /**
     * Six image slots, indexed by the imageIdx argument of drawSprite; loadImage(n) fills slot n
     * from /n.png, and reloadImage can put any numbered PNG into a slot.
     */
    private Image[] images = new Image[6]; 
    /**
     * Filled by readHeader: [0] the base offset added to every table entry, [1] a second header
     * short, and [2] to [5] the lengths of imageOffsets, frameOffsets, dataOffsets and
     * levelOffsets.
     */
    private int[] headerCounts = new int[6];
    /**
     * 图片数据在 resourceData 中的偏移量数组
     */
    private int[] imageOffsets;
    /**
     * Chunk boundaries read by splitResources, which copies the first 32 chunks in turn.
     */
    private int[] frameOffsets;
    /**
     * Section starts in resourceData: [1] to [2] holds the entity stats, [3] the entity table, [4]
     * the sprite definitions, and [6 + stage] a 256-byte tile-type table for each stage.
     */
    private int[] dataOffsets;
    /**
     * Start of each level record in resourceData, read by loadLevel with the level number kept in
     * gameVars[10].
     */
    private int[] levelOffsets;
    private byte[] resourceData; // array of resources
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Adds the checksum when loadPlayerImage assembles a replacement palette chunk.
     */
    private Crc32Appender crcAppender = new Crc32Appender();
    /**
     * Transform applied by drawSprite; callers set TRANS_MIRROR right before one draw and put
     * TRANS_NONE back right after, so every other draw is unmirrored.
     */
    private int flipFlag = Sprite.TRANS_NONE;
    /**
     * Row 0 is the player's jump table walked by jumpStep; the other rows are per-sprite vertical
     * paths, where 0 in field 10 means the sprite has none and each entry is subtracted from y, so
     * positive entries move up.
     */
    private byte[][] motionPaths; // includes the vertical movement paths, indexed by spriteDefs[type][10]
    /**
     * Per weapon index 0..11, how many tier-1 or tier-2 entities may be present before the attack
     * key is refused; updateFrame compares it with the count in gameVars[21].
     */
    private int[] shotLimits;
    /**
     * Stage intro names indexed by stage gameVars[9] 0..8, with entry 9 shown for the final stage
     * once progress gameVars[63] reaches 9.
     */
    private String[] bossNames;
    /**
     * Maps a key choice 0..16, the same index as the keyLabels on the key screen, to the bit
     * tested in heldKeys: 1, 6, 2, 5 and 8 are MIDP game actions, and the rest are the key codes
     * of the digits, star and pound.
     */
    private int[] labelKeyCodes;
    /**
     * Level entity table with four shorts per slot: [slot * 4] type, + 1 level number, + 2 start x
     * in level pixels and + 3 start y; reloadSprites and activateSprites copy these words into
     * columns 0 to 3 of entities.
     */
    private short[] entityData;
    /**
     * Bit n is set while key code or game action n is held; keyPressed sets and keyReleased clears
     * it, and many handlers zero the whole mask so that one press acts only once.
     */
    public long heldKeys;
    /**
     * Static, so every GameCanvas instance shares this array; index 4 holds the current state code
     * that run() and hideNotify() test, [5] the previous one and [7] the step within the state.
     */
    public static int[] gameVars = new int[69];
    
    /**
     * Index into the jump table motionPaths[0]; a rise counts it up and a fall counts it back
     * down.
     */
    private static int jumpStep;
    /**
     * Vertical phase of the player: 0 on the ground, 1 rising and 2 falling.
     */
    private static int jumpPhase;
    private static int jumpLatched = 0;
    /**
     * Animation counter for walking and climbing, read by updatePlayerSprite and advanced there
     * while the player moves.
     */
    private static int animStep;
    private static int transitionFrame;
    private static int levelLoaded = 0;
    /**
     * Slot of the last boss in level 66 once its first form is beaten, used by the health refill
     * in state 100; 0 at any other time.
     */
    private static int bossSlot = 0;
    /**
     * 1 while the player stands on the weapon-11 summon; grabbing a ladder, jumping, dying, a room
     * change or picking most weapons sets it back to 0.
     */
    private static int riding;
    /**
     * Player y at the moment the summon was fired; updateEntity switches the summon to its field
     * 19 once the summon's y equals it.
     */
    private static int summonY;
    /**
     * Slots of two entities that share one health pool in levels 41 and 63; pairIndexA is set by
     * reloadSprites and pairIndexB by spawnChildren.
     */
    private static int pairIndexA;
    private static int pairIndexB;
    /**
     * Counter advanced by 2 per ending frame and wrapped to 0 at 320.
     */
    private static int climbIndex;
    /**
     * 1 while the player is on a ladder, which turns off gravity and horizontal movement in
     * updateFrame.
     */
    private static int onLadder;
    /**
     * Frames spent riding; every second frame costs one point of weapon 11 energy.
     */
    private static int rideTicks;
    /**
     * Key codes for checkKeyBit, which gives 0 while held and -1 when released.
     */
    private static int keyUp = 1;
    private static int keyDown = 6;
    private static int keyLeft = 2;
    private static int keyRight = 5;
    private static int keyWeapon = 61;
    private static int keyAttack = 57;
    private static int keyJump = 35;
    /**
     * Refire delay for weapon 4: each shot sets it to 2, and it counts down by one per frame while
     * weapon 4 is selected.
     */
    private static int cooldown = 0;
    /**
     * Toggles between 0 and 1 each play frame to animate the freeze overlay.
     */
    private static int animFrame = 0;
    /**
     * Set to 1 by startLoop and by the pause menu toggles, and counted down to 0 by
     * updatePlayMenus.
     */
    public static int toggleDelay = 0;
    /**
     * Exit code read by state 150. It must be 1..6 there, because it indexes
     * exitLevels[exitCode - 1] and picks the placement; that state sets it back to 0.
     */
    private static int exitCode = 0;
    /**
     * Weapon energy, indexed by gameVars[24] from 0 to 11. Pickups cap each entry at 80.
     */
    private static int[] weaponEnergy = new int[12];
    /**
     * Indexed by entity index: 0 while the item is still in the level, 1 once it has been picked
     * up.
     */
    private static int[] collected = new int[300];
    // High score and current score: [0] the live score, [1] the high score
    private static int[] scores = new int[2];
    // Key assignments shown on the key config screen
    private static int[] keyCodes = new int[7];
    /**
     * Values of records 9 to 15, loaded when the ending or score screens open.
     */
    private static int[] slotSizes = new int[7];

    private byte[] tileMap; // entire level
    private byte[] tileTypes; // type of each tile: 1 = solid, 2 = platform
    /**
     * Exit targets of the current level, each the target level number plus one, or 0 for no exit:
     * [0] top and [1] bottom at scroll 0, [2] left, [3] right, and [4] top and [5] bottom once the
     * view has scrolled.
     */
    private byte[] exitLevels;
    /**
     * Records of 14 bytes chosen by sprite field 9: byte 0 starting health, 1 contact damage to
     * the player, 2 score in hundreds, 3 + w the damage taken from weapon w (weapons 10 and 11
     * read byte 3), and 13 a flag that weapon 8 tests.
     */
    private byte[] entityStats;
    /**
     * Per-slot marker: 1 on a parent after spawnChildren, -1 on a slot just released, 0 otherwise;
     * updateEntity turns -1 back into 0.
     */
    private short[] entityStates;
    /** 精灵数据，存储所有精灵的属性信息 */
    private short[][] spriteDefs;
    /**
     * 实体列表，按槽位存储每个实体的状态数据. Slot 0 is the player. Columns: [0] type, [2] x, [3] y,
     * [4] health, [5] 1 when active, [7] path step, [11] hit timer, [13] freeze counter.
     */
    private short[][] entities;
    /**
     * Holds one view width of tiles; level column c is drawn at x = (c * 8) mod 120, so two draws
     * 120 apart and shifted left by scroll mod 120 show the scrolled view.
     */
    private Image backBuffer;
    /**
     * Screen Graphics of the current paint; bufferGraphics draws into backBuffer.
     */
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private Random random;
    /**
     * Temporaries used only inside loadPlayerImage.
     */
    private byte[] imageBytes;
    private byte[] decodedBytes;
    /**
     * Shared input stream; readHeader, loadGameData and loadPlayerImage each open and close it.
     */
    private DataInputStream dataStream;
    /**
     * Start position read by loadLevel, both values halved: [0] the player's x, and [1] the y that
     * state 70 lowers the player towards.
     */
    private short[] playerStart;
    /**
     * 中文文本资源列表，用于界面文字显示
     */
    private String[] texts;
    private boolean keyPressed;
    /**
     * Set by keyPressed for the -6 and -7 keys outside states 999, 998, 1000 and 20, and cleared
     * by keyReleased or by the handler that consumes them.
     */
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    private ServiceInfoScreen serviceInfo;
    private GameConfig config;
    /**
     * 1 or 2 from config; picks which purchase texts, send counters and number of sends state 2000
     * uses.
     */
    private int menuType;
    private static Font menuFont;
    
    /**
     * Width of one CJK glyph in menuFont, used to centre the full-screen messages; the assignment
     * inside also creates menuFont before the static block reads it.
     */
    private final static int charWidth = (menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('好');
    /**
     * State and soft labels saved when a pause, exit confirmation, music or about screen opens,
     * and restored by keyPressed when it closes.
     */
    private int savedState;
    private String savedLabelLeft;
    private String savedLabelRight;
    private Image savedImage;
    /**
     * Last track and loop count given to playSound; hideNotify copies them into pendingSoundId and
     * pendingLoops so that resuming from state 999 restarts them.
     */
    private int currentTrack;
    private int currentLoops;
    private int pendingSoundId;
    private int pendingLoops;
    /**
     * Half the font height, set at the start of each paint; main menu rows are lineHeight + 1
     * apart.
     */
    private int lineHeight;
    /**
     * True while a PortalLinkThread runs, so hideNotify does not pause; clearGameReady sets it
     * back to false.
     */
    private boolean busy;
    /**
     * Set once slot 107 has been drawn from image 5; updateFrame then keeps the player at x 48 or
     * less while that slot is active.
     */
    private boolean bossSpawned;
    private String labelLeft;
    private String labelRight;
    /**
     * Outcome passed in through setResultReceived; sub-state 2 of state 2000 moves to the success
     * screen when it is true and to the unpaid screen when it is false.
     */
    private boolean finished;
    /**
     * keyPressed ignores every key while this is 2.
     */
    private byte keyMode;
    private GameSupport support = new GameSupport();
    /**
     * isPaused becomes true after the first stage intro and is saved; from then on stage select
     * allows only the stage stored in difficulty unless hintsEnabled is set, which a completed
     * purchase does.
     */
    public static boolean isPaused;
    public static boolean hintsEnabled;
    /**
     * Screen and item of state 2000: spawnType picks the screen that paint draws and run()
     * handles, and spawnSubtype the item, where 0 comes from stage select, 1 from state 210 after
     * a death and 2 from firing with negative energy.
     */
    private byte spawnType;
    private byte spawnSubtype;
    /**
     * Stage-select index saved with the first pick; see isPaused.
     */
    private static byte difficulty;
    /**
     * Confirmed send counters saved in feeRms: gold for menuType 2 subtype 0, and highScore,
     * bestTime and bestStage for menuType 1 subtypes 0, 1 and 2.
     */
    public int gold;
	private int highScore;
	private int bestTime;
	private int bestStage;
    /**
     * Two text pairs from config handed to runDialog: pair B while the counter for the current
     * subtype is still 0, and pair A after that.
     */
    private String labelA;
    private String descA;
    private String labelB;
    private String descB;
    /**
     * Set by validate; sub-state 2 waits for it before showing a result.
     */
    private boolean ready;
    
    static {
        menuFont.getHeight();
        isPaused = false;
        hintsEnabled = false;
    }
    
    /**
     * Fills the fixed tables, reads the purchase settings, picks the scale, allocates the back
     * buffer and seeds the record store, then leaves state 300 so the first paint starts loading;
     * the frame thread starts only in startLoop.
     */
    public GameCanvas(MIDlet midlet)
    {
        // 初始化相关变量
        this.shotLimits = new int[]{3, 1, 2, 3, 3, 1, 1, 1, 2, 1, 3, 2};
        this.bossNames = new String[]{"火花人", "蛇人", "针刺人", "坚硬人", "陀螺人", "双子星人", "磁铁人", "影子人", "全能机器人", "威利博士"};
        this.labelKeyCodes = new int[]{1, 6, 2, 5, 8, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        this.tileMap = new byte[3000];
        this.tileTypes = new byte[256];
        this.exitLevels = new byte[6];
        this.random = new Random();
        this.decodedBytes = null;
        this.playerStart = new short[2];
        this.texts = null;
        this.keyPressed = false;
        this.leftSoftPressed = false;
        this.rightSoftPressed = false;
        this.serviceInfo = new ServiceInfoScreen();
        this.savedLabelLeft = "";
        this.savedLabelRight = "";
        this.savedImage = null;
        this.busy = false;
        this.bossSpawned = false;
        this.finished = false;
        this.gold = 0;
        this.highScore = 0;
        this.bestTime = 0;
        this.bestStage = 0;
        this.ready = false;
        // 位移表
        byte[][] tables = new byte[][]{
            new byte[]{7, 7, 4, 4, 3, 2, 1, 1}, 
            {-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0}, 
            {3, 1, 0, -1, -3}, 
            {1, 1, 0, -1, -1, 0}, 
            {4, -4, -4, 4}, 
            {3, 2, 1, 0, -1, -2, -3}, 
            {8, 8, 8, 8, 6, 4, 3, 1, 0, -1, -3, -4, -6, -8, -8, -8, -8}, 
            {4, 4, -4, -4}, 
            {-4, 4, 4, -4}, 
            {5, 4, 3, 2, 1, -1, -2, -3, -4, -5}, 
            {7, 6, 6, 5, 4, 3, 2, 1}, 
            {-1, -2, -3, -4, -5, -6, -6, -7}, 
            {4, 3, 2, 1}, 
            {-1, -2, -3, -4}, 
            {8, 6, 4}, 
            {-4, -6, -8}, 
            {8, 6, 4, 2, 0, 0, -2, -4, -6, -8}, 
            {8, 8, 8, 6, 4, 2, 0, 0, -2, -4, -6, -8, -8}, 
            {8, 7, 6, 6, 6, 5, 5, 5, 3, 2, 1, -1, -2, -3, -5, -5, -5, -6, -6, -6, -7, -8}, 
            {8, 7, 6, 6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6, -6, -7, -8}, 
            {-4, -4, 4, 4}
        };
        // Row 0 sums to 29 pixels, the height of a full jump, and the fall that walks it backwards
        // covers the same 29.
        this.motionPaths = tables;
        this.setFullScreenMode(true); // 启用全屏模式
        // Settings object built once; its labels, descriptions, menu type and service number are
        // copied into fields here.
        config = ConfigFactory.create("149","001",null,null,"2");
		this.labelA = config.getLabelA();
        this.descA = config.getDescA();
        this.labelB = config.getLabelB();
        this.descB = config.getDescB();
        this.menuType = config.getMenuType();
        serviceInfo.setServiceNumber(config.getServiceNumber());
		this.midlet = midlet;
        // Sound starts off (0 means on) until loadGameData reads record 7.
        this.gameVars[31] = 1;
        // Key choices, as indices into labelKeyCodes, until the saved ones are read.
        this.keyCodes[0] = 0;
        this.keyCodes[1] = 1;
        this.keyCodes[2] = 2;
        this.keyCodes[3] = 3;
        this.keyCodes[4] = 15;
        this.keyCodes[5] = 16;
        this.keyCodes[6] = 14;
        this.gameVars[52] = 80;
        // The logical view is 120 by 120; on screens at least 240 wide gameVars[1] becomes 1 and
        // the view doubles, which every Scaled helper and drawSprite check.
        this.gameVars[2] = 120;
        this.gameVars[3] = 120;

        if (this.getWidth() >= 240) {
            this.gameVars[1] = 1;
            this.gameVars[2] <<= 1;
            this.gameVars[3] <<= 1;
        }

        // Offsets that centre the view on the screen; paint fills the margins outside it.
        this.gameVars[40] = (this.getWidth() - this.gameVars[2]) / 2;
        this.gameVars[41] = (this.getHeight() - this.gameVars[3]) / 2;
        this.backBuffer = Image.createImage(this.gameVars[2], this.gameVars[3]);
        this.bufferGraphics = this.backBuffer.getGraphics();
        this.bufferGraphics.setFont(this.font);

        try {
            RecordStore store;
            // On first run adds 23 records in order, so a fresh store numbers them 1 to 23: id 5
            // holds the unlock mask 3068 (bits 2 to 9 and 11 set), 7 and 8 hold 0 for sound and
            // vibration on, 16 to 22 the default key choices 0, 1, 2, 3, 13, 16 and 10 that the
            // key screen's reset also uses, and 23 the progress count 0.
            if ((store = RecordStore.openRecordStore("rec", true)).getNumRecords() == 0) {
                addRecordValue(store, 1);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 3068);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 0);
                addRecordValue(store, 1);
                addRecordValue(store, 2);
                addRecordValue(store, 3);
                addRecordValue(store, 13);
                addRecordValue(store, 16);
                addRecordValue(store, 10);
                addRecordValue(store, 0);
            }

            store.closeRecordStore();
        } catch (Throwable ignored) {
        }

        // The first paint runs loadGameData.
        this.gameVars[4] = 300;
    }

    /**
     * Starts the frame thread; gameVars[34] makes the loader draw its splash again before the next
     * load step.
     */
    public final void startLoop() {
        new Thread(this).start();
        this.gameVars[34] = 1;
        this.gameVars[25] = 0;
        this.heldKeys = 0L;
        toggleDelay = 1;
    }

    /**
     * Outer loop restarts the frame loop after any exception, so an exception does not end the
     * thread.
     */
    public final void run() {
        while(true) {
            try {
                long startTime;
                long elapsed;

                // Each pass runs state 2000's soft-key logic, asks for a repaint, which paint
                // answers on the UI thread, and sleeps so the pass takes at least 100 ms; e.g. 30
                // ms of work leaves a 70 ms sleep.
                while(true) {
                    startTime = System.currentTimeMillis();

                    // State 2000 runs a sub-state machine in spawnType/spawnSubtype.
                    // leftSoftPressed and rightSoftPressed are cleared when consumed, so one key
                    // press acts only once.
                    if (this.gameVars[4] == 2000) {
						GameCanvas canvas = this;

		                switch(spawnType) {
		                // Sub-state 0 is the success screen: the left soft key counts the send,
		                // then either reports progress and asks again or completes the purchase
		                // for the current subtype.
		                case 0:
		                	if (leftSoftPressed) {
					            leftSoftPressed = false;

					            if (canvas.menuType == 2) {
					                switch(spawnSubtype) {
					                    case 0:
					                    	// Subtype 0 of menuType 2 needs two sends: after the
					                    	// first gold is 1 and sub-state 5 shows progress, and
					                    	// the second sets hintsEnabled and opens stage select.
					                    	canvas.gold++;
					                    	if (canvas.gold < 2) {
					                    		spawnType = 5;
					                    		serviceInfo.updateSentCounts(canvas.gold, 2);
					                        } else {
					                        	hintsEnabled = true;
					                            gameVars[4] = 50;
					                        }
					                        saveProgress();
					                        break;
					                    case 1:
					                        // Subtypes 1 and 2 of menuType 2 complete on the first
					                        // send: 1 restarts the level and 2 resumes play with
					                        // the current weapon full.
					                        startGame();
					                        break;
					                    case 2:
											pushState(20);
											setSoftLabels("菜单","武器");
					                        // gameVars[24] must be 0..11 to index weaponEnergy.
					                        weaponEnergy[gameVars[24]] = 80;
					                        break;
					                }
					            }
					            
					            if (canvas.menuType == 1) {
					                switch(spawnSubtype) {
					                    case 0:
					                    	// menuType 1 needs five sends for subtype 0 and three
					                    	// each for subtypes 1 and 2; every count is saved at
					                    	// once so it survives a restart.
					                    	canvas.highScore++;
					                    	if (canvas.highScore < 5) {
					                    		spawnType = 3;
					                            serviceInfo.updateSentCounts(canvas.highScore, 5);
					                        } else {
					                            gameVars[4] = 50;
					                            hintsEnabled = true;
					                        }
					                        saveProgress();
					                        break;
					                    case 1:
					                        canvas.bestTime++;
					                        if (canvas.bestTime < 3) {
					                            spawnType = 3;
					                            serviceInfo.updateSentCounts(canvas.bestTime, 3);
					                        } else {
					                            startGame();
					                        }
					                        saveProgress();
					                        break;
					                    case 2:
					                        canvas.bestStage++;
					                        if (canvas.bestStage < 3) {
					                            spawnType = 3;
					                            serviceInfo.updateSentCounts(canvas.bestStage, 3);
					                        } else {
					                            pushState(20);
					                            setSoftLabels("菜单", "武器");
					                            weaponEnergy[gameVars[24]] = 80;
					                        }
					                        saveProgress();
					                        break;
					                }
					            }
		                }
		                break;
		                case 1:
		                	// Unpaid screen: left quits to the main menu, right reopens the detail
		                	// screen for the same subtype.
		                	if (leftSoftPressed) {
			                    leftSoftPressed = false;
			                    gameVars[4] = 5;
			                } else if(rightSoftPressed) {
				            rightSoftPressed = false;
				            // A subtype outside 0..2 leaves spawnType unchanged, so the right softkey
				            // then does nothing.
				            switch(spawnSubtype) {
				                case 0:
				            		spawnType = 3;
					                spawnSubtype = 0;
				                    break;
				                case 1:
				                    spawnType = 3;
					                spawnSubtype = 1;
				                    break;
				                case 2:
				                    spawnType = 3;
					                spawnSubtype = 2;
					                break;
				            }
				        }
		                break;
		                case 2:
		                // Polls ready, which validate sets, then shows the success screen when
		                // finished is true and the unpaid screen otherwise.
		                if (ready) {
		                    if (finished) {
		                        spawnType = 0;
		                    } else {
		                    	spawnType = 1;
		                    }
		                }
		                break;
		                case 3:
		                // Detail screen: left asks for confirmation; right returns to play for
		                // subtype 2 and shows the unpaid screen for the others.
		                if (leftSoftPressed) {
	                        leftSoftPressed = false;
	                        spawnType = 4;
	                    } else if(rightSoftPressed) {
				            rightSoftPressed = false;
				            if (spawnSubtype == 2) {
								pushState(20);
								setSoftLabels("菜单","武器");
                        	} else {
                        		spawnType = 6;
                        	}
				        }
						break;
		                case 4:
		                	// Confirmation: left starts runDialog and waits in sub-state 2; right
		                	// behaves as on the detail screen.
		                	if (leftSoftPressed) {
			                    leftSoftPressed = false;
			                    if (canvas.menuType == 1) {
				                    switch(spawnSubtype){
				                    case 0:
				                    	if (highScore == 0) {
				                            runDialog(labelB, descB);
				                        } else {
				                            runDialog(labelA, descA);
				                    	}
				                        break;
								    case 1:
				                        if (bestTime == 0) {
				                            runDialog(labelB, descB);
				                        } else {
				                            runDialog(labelA, descA);
				                        }
				                        break;
								    case 2:
							            if (bestStage == 0) {
							                runDialog(labelB, descB);
							            } else {
							                runDialog(labelA, descA);
				                        }
				                        break;
					                }
			                    } else if (canvas.menuType == 2) {
			                    	runDialog(labelA, descA);
			                    }
			                    spawnType = 2;
			                } else if(rightSoftPressed) {
					            rightSoftPressed = false;
					            if (spawnSubtype == 2) {
									pushState(20);
									setSoftLabels("菜单","武器");
	                        	} else {
	                        		spawnType = 6;
	                        	}
					        }
		                	break;
		                case 5:
		                	// Progress screen after a partial send: either soft key saves and goes
		                	// back to the detail screen for the next send.
		                	if (leftSoftPressed) {
								leftSoftPressed = false;
								saveProgress();
								spawnType = 3;
							} else if (rightSoftPressed) {
					            rightSoftPressed = false;
								saveProgress();
								spawnType = 3;
                            }
							break;
		                case 6:
		                	// The left softkey confirms into state 50; the right one cancels back
		                	// to sub-state 3. Both restore the select/back labels.
		                	if (leftSoftPressed) {
								leftSoftPressed = false;
								setSoftLabels("选择", "返回");
								gameVars[4] = 50;
							} else if (rightSoftPressed) {
					            rightSoftPressed = false;
								setSoftLabels("选择", "返回");
								spawnType = 3;
                            }
							break;
		                }
                    }

                    this.repaint();

                    if ((elapsed = System.currentTimeMillis() - startTime) < 100L) {
                        Thread.sleep(100L - elapsed);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Pauses into state 999 when the canvas is hidden, unless it is already paused, a link thread
     * is busy or the purchase screens show; it saves state and labels and, with sound on, stops
     * the music and keeps the track for the resume.
     */
    protected final void hideNotify() {
        if (this.gameVars[4] != 999 && !this.busy && this.gameVars[4] != 2000) {
            this.heldKeys = 0L;
            this.savedState = this.gameVars[4];
            this.savedLabelLeft = this.labelLeft;
            this.savedLabelRight = this.labelRight;
            this.setSoftLabels("确定", "");
            this.gameVars[4] = 999;
            if (this.gameVars[31] == 0) {
                this.pendingSoundId = this.currentTrack;
                this.pendingLoops = this.currentLoops;
                SoundManager.stopMidi();
            }
        }
    }
    
    /**
     * 绘制“是否返回主菜单”确认框。
     * @param g
     */
    private void paintReturnDialog(Graphics g) {
          //清除绘制区域
          setClipScaled(g, 0, 0, 120, 120);//设置绘制区域 Scale 缩放
          g.setColor(0, 0, 0);
          fillRectScaled(g, 0, 0, 120, 120);//填充黑色矩形
         //重新绘制背景 
         if (this.gameVars[43] == 0) {
            // Two copies 120 apart, shifted left by scroll mod 120, cover the wrap in the back
            // buffer, as in the play view.
            this.drawImageScaled(g, this.backBuffer, 0 - this.gameVars[55] % 120, 0);//绘制背景
            this.drawImageScaled(g, this.backBuffer, 120 - this.gameVars[55] % 120, 0);//绘制背景
            }
         //绘制对话框
         setClipScaled(g, 0, 0, 120, 120);//设置绘制区域 Scale 缩放
         g.setColor(0, 0, 255);//设置颜色
         fillRectScaled(g, 12, 8, 96, 106);//填充矩形
         //四角与边框
         g.setColor(0, 0, 255);//设置颜色
         fillRectScaled(g, 12, 8, 96, 106);//填充矩形
         // Corner frames 16 to 19 and edge frames 20 to 23 of image 2 frame the box; the pause
         // menu and stage-select cells use the same set.
         drawSprite(g, 2, 8, 8, 8, 4, 16);//绘制图像
         drawSprite(g, 2, 8, 8, 104, 4, 17);//绘制图像
         drawSprite(g, 2, 8, 8, 8, 108, 18);//绘制图像
         drawSprite(g, 2, 8, 8, 104, 108, 19);//绘制图像
         //上下边框重复
         for (int i = 0; i < 11; i++) {
            // Eleven 8-pixel top and bottom pieces from x 16 and twelve side pieces from y 12 fill
            // the gaps between the corners.
            drawSprite(g, 2, 8, 8, (i << 3) + 16, 4, 20);//绘制图像
            drawSprite(g, 2, 8, 8, (i << 3) + 16, 108, 23);//绘制图像
         }
         //左右边框重复
         for (int i = 0; i < 12; i++) {
            drawSprite(g, 2, 8, 8, 8, i * 8 + 12, 21);//绘制图像
            drawSprite(g, 2, 8, 8, 104, i * 8 + 12, 22);//绘制图像
         }
         drawCenteredLabel(g, 50, "是否返回主菜单");
    }

    /**
     * Draws one frame for the current state; several states also read heldKeys here, so their
     * input runs at the repaint rate. Afterwards it drops the translation, fills the margins
     * outside the view and draws the soft-key labels at the bottom corners.
     */
    public final void paint(Graphics graphics) {
        this.screenGraphics = graphics;

        this.screenGraphics.setFont(font);
        lineHeight = this.screenGraphics.getFont().getHeight() / 2;

        int width = this.getWidth();
        int height = this.getHeight();

        // Translates so logical (0, 0) is the top-left of the centred view; subtracting the
        // current translation makes the call absolute, since translate adds to what is already
        // set.
        this.screenGraphics.translate(width / 2 - gameVars[2] / 2 - this.screenGraphics.getTranslateX(), height / 2 - gameVars[3] / 2 - this.screenGraphics.getTranslateY());

        System.out.println("iSys[4]---------->" + gameVars[4]);
        switch (gameVars[4]) {
            // Main menu
            case 5: {
                // Centres the 8-pixel cursor on a text row of half the font height; e.g. a
                // 24-pixel font gives (12 - 8) / 2 = 2.
                int offsetY = (this.screenGraphics.getFont().getHeight() / 2 - 8) / 2;
                // Step 0 (gameVars[7]) prepares the menu once: stops music, reloads the high score
                // and images, draws the title into the back buffer and sets the labels; step 1
                // then handles input every frame.
                if(gameVars[7]== 0) {
                    heldKeys = 0;
                    System.gc();
                    this.stopSound();
                    // loadRecordValue returns -1 when the record cannot be read, which is shown as
                    // 0.
                    scores[1] = loadRecordValue(4);
                    if(scores[1] == -1) {
                        scores[1] = 0;
                    }
                    loadImage(0);
                    loadImage(2);

                    // gameVars[8] is the count that deaths in score mode lower and pickups 98 and
                    // 99 raise; it starts at 2.
                    gameVars[8] = 2;
                    gameVars[22] = 0;
                    // gameVars[30] is the menu cursor; when play starts its value stays, so 1
                    // later means score mode and 10 or 11 a new or continued run.
                    gameVars[30] = 0;
                    bufferGraphics.setColor(0, 0, 0);
                    setClipScaled(bufferGraphics, 0, 0, 120, 120);
                    fillRectScaled(bufferGraphics, 0, 0, 120, 120);
                    drawSprite(bufferGraphics, 0, 108, 32, 4, 8, 0);
                    drawSprite(bufferGraphics, 0, 28, 16, 84, 49, 6);
                    drawSprite(bufferGraphics, 0, 28, 16, 84, 65, 7);
                    drawSprite(bufferGraphics, 0, 28, 16, 84, 81, 8);
                    gameVars[7] = 1;
                    this.setSoftLabels("确定", "退出");
                }

                if(gameVars[7] > 1) {
                    gameVars[7] += 1;
                }

                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                drawImageScaled(this.screenGraphics, backBuffer, 0, 0);

                // Items 10..12 form the start sub menu, items 0..4 the main menu
                if(gameVars[30] >= 10) {
                    drawOutlinedText(this.screenGraphics, 12, 40, "开始游戏");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1), "继续游戏");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 1), texts[9]);
                } else {
                    drawOutlinedText(this.screenGraphics, 12, 40, texts[1]);
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1), texts[2]);
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 1), "游戏选项");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1) * 3, "帮助说明");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 2), "关于");
                }

                if(gameVars[30] >= 10) {
                    switch(gameVars[30]) {
                        case 10:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + offsetY, 31);
                            break;
                        case 11:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1) + offsetY, 31);
                            break;
                        case 12:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1 << 1) + offsetY, 31);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch(gameVars[30]) {
                        case 0:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + offsetY, 31);
                            break;
                        case 1:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1) + offsetY, 31);
                            break;
                        case 2:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1 << 1) + offsetY, 31);
                            break;
                        case 3:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1) * 3 + offsetY, 31);
                            break;
                        case 4:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1 << 2) + offsetY, 31);
                            break;
                        case 5:
                            drawSprite(this.screenGraphics, 2, 8, 8, 2, 40 + (lineHeight + 1) * 5 + offsetY, 31);
                            break;
                        default:
                            break;
                    }
                }

                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                if(gameVars[7]== 1) {
                    // checkKeyBit returning 0 is treated as the key being active. Any handled key
                    // resets heldKeys.
                    if(checkKeyBit(2) == 0) {
                        heldKeys = 0;
                    }

                    if(checkKeyBit(5) == 0) {
                        heldKeys = 0;
                    }

                    // Up cycles 0..4 with 0 wrapping to 4, and 10..12 with 10 wrapping to 12; the
                    // first block never moves a value into 10..12, so only one block acts per
                    // press.
                    if(checkKeyBit(1) == 0) {
                        heldKeys = 0;
                        if(gameVars[30] != 10 && gameVars[30] != 11 && gameVars[30] != 12) {
                            if(gameVars[30] != 0) {
                                gameVars[30] -= 1;
                            } else {
                                gameVars[30] = 4;
                            }
                        }

                        if(gameVars[30] >= 10) {
                            if(gameVars[30] == 10) {
                                gameVars[30] = 12;
                            } else {
                                gameVars[30] -= 1;
                            }
                        }
                    }

                    // Down mirrors up: 4 wraps to 0 and 12 wraps to 10.
                    if(checkKeyBit(6) == 0) {
                        heldKeys = 0;
                        if(gameVars[30] != 10 && gameVars[30] != 11 && gameVars[30] != 12) {
                            if(gameVars[30] != 4) {
                                gameVars[30] += 1;
                            } else {
                                gameVars[30] = 0;
                            }
                        }

                        if(gameVars[30] >= 10) {
                            if(gameVars[30] == 12) {
                                gameVars[30] = 10;
                            } else {
                                gameVars[30] += 1;
                            }
                        }
                    }

                    // Select goes on when key 8 is active or leftSoftPressed is set.
                    // leftSoftPressed is cleared right after, so each set fires once.
                    if(checkKeyBit(8) != 0 && !leftSoftPressed) {
                        break;
                    }

                    this.leftSoftPressed = false;
                    heldKeys = 0;
                    if(gameVars[31] > 1) {
                        if(gameVars[31] - 2 >= 18 && gameVars[31] - 2 <= 32) {
                            this.playSound(gameVars[31] - 2, -1);
                        }
                        break;
                    }

                    // Item 0 opens the sub menu with the cursor on 10.
                    if(gameVars[30] == 0) {
                        gameVars[30] = 10;
                        break;
                    }

                    // Items 2 and 4 open the music screen 1001 and the about screen 997, saving
                    // state and labels for keyPressed to restore on the right soft key; both then
                    // reach the final break below.
                    if(gameVars[30] == 2) {
                        savedState = gameVars[4];
                        gameVars[4] = 1001;
                        savedLabelLeft = labelLeft;
                        savedLabelRight = labelRight;
                        this.setSoftLabels("切换", "返回");
                    }

                    if(gameVars[30]  == 4) {
                        savedState = gameVars[4];
                        gameVars[4] = 997;
                        savedLabelLeft = labelLeft;
                        savedLabelRight = labelRight;
                        this.setSoftLabels("", "返回");
                    }

                    // Item 3 opens the key config, state 170.
                    if(gameVars[30]  == 3) {
                        this.pushState(170);
                        gameVars[7] = 0;
                        drawBackdrop(bufferGraphics);
                        break;
                    }

                    // Item 12 goes back to the main list.
                    if(gameVars[30] == 12) {
                        gameVars[30]= 0;
                        break;
                    }

                    // Only items 1, 10 and 11 start play; all others stop here.
                    if(gameVars[30] != 1 && gameVars[30] != 10 && gameVars[30] != 11) {
                        break;
                    }

                    // A fresh run uses score 0, tanks gameVars[16] 0, progress gameVars[63] 0 and
                    // the unlock mask 3068, the same values the record store is seeded with.
                    scores[0] = 0;
                    gameVars[16] = 0;
                    gameVars[63] = 0;
                    gameVars[46] = 3068;

                    // Continue (item 11) replaces these with records 5, 6 and 23.
                    if(gameVars[30] == 11) {
                        gameVars[46] = loadRecordValue(5);
                        gameVars[16] = loadRecordValue(6);
                        gameVars[63] = loadRecordValue(23);
                    }

                    this.collectGarbage();
                    System.gc();

                    // Opens stage select at its step 0.
                    this.pushState(50);
                    gameVars[7] = 0;
                }
                break;
            }

            // Play-related states share updateFrame, which branches on the exact code: 70 drops
            // the player in, 90 only draws, 100 and 130 run scripted entries, and 140 and 190 the
            // clear sequence.
            case 20:
            case 70:
            case 90:
            case 100:
            case 110:
            case 130:
            case 140:
            case 190:
                updateFrame();
                break;

            case 50:
                updateStageSelect();
                break;

            case 60:
                updateStageIntro();
                break;

            case 80:
            case 180:
                updatePlayMenus();
                break;

            case 120:
                updateWeaponGot();
                break;

            // Switch to the next level
            case 150:
                // This block changes level. levelLoaded makes the load run only once; it is set to
                // 1 here and must be cleared elsewhere before the next change.
                bossSlot = 0;
                gameVars[28] = 0;

                if (levelLoaded == 0) {
                    // Keeps the outgoing width, scroll and level; gameVars[57] decides below where
                    // the new view starts.
                    gameVars[58] = gameVars[53];
                    gameVars[59] = gameVars[55];
                    gameVars[57] = gameVars[10];   //Prev scene
                    // exitLevels holds the next level number plus one for each exit code.
                    gameVars[10] = exitLevels[exitCode - 1] - 1;
                    loadLevel(gameVars[10]);
                    System.gc();
                    // A width of 17 makes the right scroll limit (width - 17) * 8 equal to 0, so
                    // the view starts at 0; exit 6 also starts at the left.
                    if (gameVars[53] == 17 || exitCode == 6) {
                        gameVars[55] = 0;
                    }

                    // Going back to a lower level number starts at the right end: e.g. width 47
                    // gives a scroll of (47 - 17) * 8 = 240.
                    if (gameVars[57] > gameVars[10] ) {
                        if (gameVars[53] > 17) {
                            gameVars[55] = ((gameVars[53] - 17) << 3);
                        } else {
                            gameVars[55] = 0;
                        }
                    } else {
                        gameVars[55] = 0;
                    }
                    levelLoaded = 1;
                }

                // The exit code puts the player on the opposite edge: top exits 1 and 5 arrive at
                // y 120, bottom exits 2 and 6 at y 8, the left exit 3 at x 112 and the right exit
                // 4 at x 0.
                if (exitCode == 1 || exitCode == 5) {
                    entities[0][3] = 120;
                    jumpPhase = 0;
                }

                if (exitCode == 2 || exitCode == 6) {
                    entities[0][3] = 8;
                }

                if (exitCode == 3) {
                    entities[0][2] = 112;
                }

                if (exitCode == 4) {
                    entities[0][2] = 0;
                }

                exitCode = 0;
                gameVars[4] = 20;

                // Entities are rebuilt for the new level and scroll before the map is drawn.
                reloadSprites();
                drawMap();

                gameVars[49] = 0;

                // tileMap[0] marks the room kind: 240 is a boss room that starts the health fill
                // in state 100 with track 12, 241 plays sound 22, and 242 starts the scripted
                // entry state 130 with the player at y 96.
                if ((tileMap[0] & 255) == 240) {
                    setSoftLabels(" ", " ");
                    gameVars[27] = 1;
                    riding = 0;
                    pushState(100);
                    playSound(12, -1);

                    // Final-stage rooms 58 and up use tile sheet level - 53.
                    if (gameVars[9] == 8 && gameVars[10] >= 58) {
                        reloadImage(5, gameVars[10] - 53);
                    }

                    heldKeys = 0;
                }

                if ((tileMap[0] & 255) == 241 ) {
                    playSound(22, 1);
                    heldKeys = 0;
                }

                if ((tileMap[0] & 255) == 242) {
                    gameVars[27] = 1;
                    riding = 0;
                    this.setSoftLabels(" ", " ");
                    pushState(130);
                    gameVars[62] = 0;
                    entities[0][3] = 96;
                    jumpPhase = 0;
                    gameVars[65] = 0;
                    updatePlayerSprite();
                    playSound(22, 1);
                    heldKeys = 0;
                }

                // Boost, guided shot, summon and bar-redraw state are cleared on every room
                // change.
                gameVars[65] = 0;
                gameVars[48] = 0;
                gameVars[66] = 0;
                gameVars[60] = 0;

                // A jump step at or past the end of the rise table is pulled back to its last
                // entry.
                if (jumpStep >= motionPaths[0].length) {
                    jumpStep = motionPaths[0].length - 1;
                }

                break;

            // Key config
            case 170: {
                // Seventeen labels in the order of labelKeyCodes.
                String[] keyLabels = {"↑", "↓", "←", "→", "OK", "１", "２", "３", "４", "５", "６", "７", "８", "９", "＊", "０", "＃",};
                // Step 0 loads the saved choices from records 16 to 22 once and puts the row
                // cursor gameVars[37] on 0.
                if (gameVars[7] == 0) {

                    gameVars[37] = 0;
                    setClipScaled(bufferGraphics, 0, 0, 120, 120);

                    gameVars[7] = 1;
                    this.setSoftLabels("存储", this.texts[9]);

                    // Load saved key settings
                    keyCodes[0] = loadRecordValue(16); // UP
                    keyCodes[1] = loadRecordValue(17); // DOWN
                    keyCodes[2] = loadRecordValue(18); // LEFT
                    keyCodes[3] = loadRecordValue(19); // RIGHT
                    keyCodes[4] = loadRecordValue(20); // ATTACK
                    keyCodes[5] = loadRecordValue(21); // JUMP
                    keyCodes[6] = loadRecordValue(22); // WEAPON
                }
                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                drawImageScaled(this.screenGraphics, backBuffer, 0, 0);
                // Coming from the main menu (previous state 5) keeps its picture behind the list;
                // from the pause menu the view is cleared blue first.
                if (gameVars[5] != 5) {
                    setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                    this.screenGraphics.setColor(0, 0, 255);
                    fillRectScaled(this.screenGraphics, 0, 0, 120, 120);
                }

                drawCenteredLabel(screenGraphics, 4, "帮助说明");

                drawOutlinedText(screenGraphics, 32, 16, "上移动");
                drawOutlinedText(screenGraphics, 32, 28, "下移动");
                drawOutlinedText(screenGraphics, 32, 40, "左移动");
                drawOutlinedText(screenGraphics, 32, 52, "右移动");
                drawOutlinedText(screenGraphics, 32, 64, "攻击");
                drawOutlinedText(screenGraphics, 32, 76, "跳跃");
                drawOutlinedText(screenGraphics, 32, 88, "武器变更");

                // Reset label, drawn with a shadow
                screenGraphics.setColor(0, 0, 0);

                // The reset entry is drawn with plain drawString, so its position is doubled by
                // hand on wide screens.
                int resetX = 32;
                int resetY = 100;
                if (gameVars[1] == 1) {

                    resetX=64;
                    resetY=200;
                }
                screenGraphics.drawString(this.texts[13], resetX+1, resetY, 0);
                screenGraphics.drawString(this.texts[13], resetX+1, resetY+1, 0);
                screenGraphics.drawString(this.texts[13], resetX, resetY+1, 0);

                screenGraphics.setColor(255, 255, 0);
                screenGraphics.drawString(this.texts[13],resetX, resetY, 0);

                // Assigned keys shown on right ---
                drawOutlinedText(screenGraphics, 80, 16, keyLabels[keyCodes[0]]);
                drawOutlinedText(screenGraphics, 80, 28, keyLabels[keyCodes[1]]);
                drawOutlinedText(screenGraphics, 80, 40, keyLabels[keyCodes[2]]);
                drawOutlinedText(screenGraphics, 80, 52, keyLabels[keyCodes[3]]);
                drawOutlinedText(screenGraphics, 80, 64, keyLabels[keyCodes[4]]);
                drawOutlinedText(screenGraphics, 80, 76, keyLabels[keyCodes[5]]);
                drawOutlinedText(screenGraphics, 80, 88, keyLabels[keyCodes[6]]);

                // gameVars[18] is a key-repeat delay: an accepted key sets it to 3 and it counts
                // down once per frame, so a held key acts again three frames later.
                if (gameVars[18] == 0) {

                    // --- Navigate selection ---
                    if (checkKeyBit(1) == 0) {gameVars[18] = 3; gameVars[37]--; if (gameVars[37] == -1) gameVars[37] = 7;}
                    if (checkKeyBit(6) == 0) {gameVars[18] = 3; gameVars[37]++; if (gameVars[37] == 8) gameVars[37] = 0;}

                    // --- Change current selected key ---
                    if (checkKeyBit(2) == 0 && gameVars[37] != 7) {
                        gameVars[18] = 3;
                        keyCodes[gameVars[37]]--;
                        if (keyCodes[gameVars[37]] == -1) keyCodes[gameVars[37]] = 16;
                    }
                    if ((checkKeyBit(5) == 0 || checkKeyBit(8) == 0) && gameVars[37] != 7) {
                        gameVars[18] = 3;
                        keyCodes[gameVars[37]]++;
                        if (keyCodes[gameVars[37]] == 17) keyCodes[gameVars[37]] = 0;
                    }
                }

                // --- Reset to default keys ---
                if (checkKeyBit(8) == 0 && gameVars[37] == 7) {
                    keyCodes[0] = 0;
                    keyCodes[1] = 1;
                    keyCodes[2] = 2;
                    keyCodes[3] = 3;
                    keyCodes[4] = 13;
                    keyCodes[5] = 16;
                    keyCodes[6] = 10;

                }

                // Cursor rows are 12 apart from y 16.
                if(gameVars[37] ==0) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16, 31);
                if(gameVars[37] ==1) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12, 31);
                if(gameVars[37] ==2) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*2, 31);
                if(gameVars[37] ==3) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*3, 31);
                if(gameVars[37] ==4) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*4, 31);
                if(gameVars[37] ==5) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*5, 31);
                if(gameVars[37] ==6) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*6, 31);
                if(gameVars[37] ==7) drawSprite(this.screenGraphics, 2, 8, 8, 12, 16+12*7, 31);
                setClipScaled(screenGraphics, 0, 0, 120, 120);

                if (gameVars[18] != 0)
                    gameVars[18]--;
                break;
            }

            // Ending (200), high score (250) and the two notices 270 and 280 share this setup; 290
            // only draws the backdrop.
            case 200:
            case 250:
            case 270:
            case 280:
            case 290:

                try {
                    if (gameVars[7] == 0) {

                        slotSizes[0] = loadRecordValue(9);
                        slotSizes[1] = loadRecordValue(10);
                        slotSizes[2] = loadRecordValue(11);
                        slotSizes[3] = loadRecordValue(12);
                        slotSizes[4] = loadRecordValue(13);
                        slotSizes[5] = loadRecordValue(14);
                        slotSizes[6] = loadRecordValue(15);
                        gameVars[68] = 0;

                        // The ending loads level 67 with tile sheet 8 and plays track 14 in a
                        // loop.
                        if (gameVars[4] == 200) {
                            spriteDefs[entities[0][0]][7] = 14;
                            loadLevel(67);
                            reloadImage(5, 8);
                            drawMap();
                            System.gc();
                            loadPlayerImage(0);
                            reloadImage(5, 8);
                            playSound(14, -1);
                        } else if (gameVars[4] != 280 && gameVars[4] != 270) {
                            drawBackdrop(bufferGraphics);
                        } else {
                            bufferGraphics.setColor(0, 0, 0);
                            fillRectScaled(bufferGraphics, 0, 0, 120, 120);
                        }

                        gameVars[37] = 0;
                        gameVars[7] = 1;

                        if (gameVars[4] == 250) {
                            this.setSoftLabels(" ", texts[9]);
                        } else {
                            this.setSoftLabels(" ", " ");
                        }
                        heldKeys = 0;
                    }

                    if (gameVars[4] == 200) {

                        setClipScaled(bufferGraphics, 0, 0, 120, 120);
                        // gameVars[68] drives the ending: the view slides right one pixel per
                        // frame, captions change at 160, 240, 340 and 440, and the counter stops
                        // at 600.
                        drawImageScaled(this.screenGraphics, backBuffer,  (gameVars[68] % 120), 0);
                        drawImageScaled(this.screenGraphics, backBuffer,  (gameVars[68] % 120) - 120, 0);

                        // Select or attack returns to the main menu, storing the score in score
                        // mode when it beats the record.
                        if ((checkKeyBit(8) == 0 || checkKeyBit(keyAttack) == 0)) {
                            heldKeys = 0;
                            stopSound();
                            if (scores[0] > scores[1] && gameVars[30] == 1) {
                                saveRecordValue(4, scores[0]);
                            }
                            collectGarbage();
                            pushState(5);
                            gameVars[7] = 0;
                            gameVars[30] = 0;
                            break;
                        }

                        if (gameVars[68] <= 160) {
                            drawCenteredLabel(this.screenGraphics, 100, "信号连接");

                        } else if (gameVars[68] <= 240) {
                            drawCenteredLabel(this.screenGraphics, 100, "哦洛克醒来了？在爆炸");
                            drawCenteredLabel(this.screenGraphics, 110, "时有人暗中相助");

                        } else if (gameVars[68] <= 340) {
                            drawCenteredLabel(this.screenGraphics, 100, "可是...到底是谁...");

                        } else if (gameVars[68] <= 440) {
                            drawCenteredLabel(this.screenGraphics, 100, "这口哨声是...布鲁斯!!");

                        } else if (gameVars[68] <= 600) {

                            if (gameVars[30] == 1) drawCenteredText(this.screenGraphics, 108, "分数=" + scores[0]);
                        }

                        if (gameVars[68] < 600) {
                            gameVars[68]++;
                            climbIndex += 2;
                            if (climbIndex >= 320)climbIndex = 0;
                        }

                        // Before 600 the player is drawn walking at the centre; at 600 two image-5
                        // frames replace it.
                        if(gameVars[68]<600){
                            gameVars[27]=0;
                            gameVars[25]=2;
                            updatePlayerSprite();
                            drawSprite(this.screenGraphics, 1, 16, 16, 60 - 8, 60, spriteDefs[0][7]);
                        } else {
                            drawSprite(this.screenGraphics, 5, 12, 12, 60 - 6, 60, 46);
                            drawSprite(this.screenGraphics, 5, 16, 20, 8, 8, 31);
                        }

                        break;
                    }

                    setClipScaled(screenGraphics, 0, 0, 120, 120);
                    drawImageScaled(screenGraphics, backBuffer, 0, 0);
                    // 270 and 280 close the MIDlet once heldKeys becomes non-zero. Setup zeroes
                    // it, so the message is shown first.
                    if (gameVars[4] == 270) {
                        setClipScaled(screenGraphics, 0, 0, 120, 120);
                        this.screenGraphics.setColor(0, 0, 0);
                        fillRectScaled(this.screenGraphics, 0, 0, 120, 120);

                        drawCenteredLabel(screenGraphics, 40, "会員登録が必要です");
                        drawCenteredLabel(screenGraphics, 70, "終了します");
                        if (heldKeys != 0) {
                            midlet.notifyDestroyed();
                        }
                    }

                    if (gameVars[4] == 250) {
                        // Reloaded on every frame this screen shows.
                        scores[1] = loadRecordValue(4);

                        drawCenteredLabel(screenGraphics, 39, "最高分");
                        drawCenteredLabel(screenGraphics, 39 + 15, scores[1] + "");
                    }

                    if (gameVars[4] == 280) {
                        setClipScaled(screenGraphics, 0, 0, 120, 120);
                        screenGraphics.setColor(0, 0, 0);
                        fillRectScaled(this.screenGraphics, 0, 0, 120, 120);
                        drawCenteredLabel(screenGraphics, 25, "通信エラーです");
                        drawCenteredLabel(screenGraphics, 65, "通信環境を");
                        drawCenteredLabel(screenGraphics, 25 + 55, "お確かめ下さい");
                        if (heldKeys != 0) {
                            midlet.notifyDestroyed();
                        }
                    }
                } catch (Exception e) {
                }

                break;

            case 210:

                // After a death: opens the detail screen for subtype 1; only menuType 1 also
                // refreshes the send count shown.
                if (menuType == 2) {
                    gameVars[4] = 2000;
                    spawnType = 3;
                    spawnSubtype = 1;
                }

                if (menuType == 1) {
                    gameVars[4] = 2000;
                    spawnType = 3;
                    spawnSubtype = 1;
                    serviceInfo.updateSentCounts(bestTime,3);
                }

                break;

            case 300:
                loadGameData();
                break;

            case 996:
                paintReturnDialog(screenGraphics);
                break;

            // About screen
            case 997: {

                Graphics g = screenGraphics;

                // Up and down scroll the credits between 0 and totalLines.
                if (checkKeyBit(1) == 0) {
                    serviceInfo.scrollOffset = (--serviceInfo.scrollOffset < 0) ? 0 : serviceInfo.scrollOffset;
                } else if (checkKeyBit(6) == 0) {
                    serviceInfo.scrollOffset++;
                    if (serviceInfo.scrollOffset > serviceInfo.totalLines) serviceInfo.scrollOffset = serviceInfo.totalLines;
                }

                g.setColor(0);

                // Clear screen
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                // Set font and color
                g.setFont(menuFont);
                g.setColor(-1);

                // --- Reset translate ---
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                serviceInfo.paintCredits(g,41);

                g.translate(g.getTranslateX(), g.getTranslateY());
                break;
            }

            // Confirm exit
            case 998: {
                Graphics g = screenGraphics;
                // Clear screen
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                // Set font and color
                g.setFont(menuFont);
                g.setColor(-1);

                // Center text
                String msg = "是否退出游戏？";
                // Centres by treating each character as one CJK glyph on a 240-pixel screen; e.g.
                // 7 glyphs 12 pixels wide start at (240 - 84) / 2 = 78.
                int tx = (240 - charWidth * msg.length()) >> 1;

                // --- Reset translate ---
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                g.drawString(msg, tx, 160, 0);

                g.translate(g.getTranslateX(), g.getTranslateY());
                break;
            }

            // Game paused
            case 999: {
                Graphics g = screenGraphics;
                // Clear screen
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                // Set font and color
                g.setFont(menuFont);
                g.setColor(-1);

                // Center text
                String msg = "游戏已暂停";
                int tx = (240 - charWidth * msg.length()) >> 1;

                // --- Reset translate ---
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                g.drawString(msg, tx, 160, 0);

                g.translate(g.getTranslateX(), g.getTranslateY());
                break;
            }

            // Blank screen
            case 1000: {
                Graphics g = screenGraphics;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            }

            case 1001: {
                // Music on/off screen
                Graphics g = screenGraphics;

                // The four-character label is centred on a 240-pixel screen.
                int tx = (240 - (charWidth << 2)) >> 1;
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setFont(menuFont);
                g.setColor(-1);

                // gameVars[31] 0 means sound on.
                if (gameVars[31] == 0) {
                    g.drawString("音乐：开", tx, 160, 0);
                } else if (gameVars[31] == 1) {
                    g.drawString("音乐：关", tx, 160, 0);
                }
                g.translate(g.getTranslateX(), g.getTranslateY());
                break;
            }


            case 2000:

                // Set font
                this.screenGraphics.setFont(menuFont);

                // Draws the purchase screens for spawnType; their soft keys are handled in run().
                switch (spawnType) {

                    case 0:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.serviceInfo.drawWrappedText(this.screenGraphics, "发送成功", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);


                        this.setSoftLabels("确定", "");

                        break;

                    case 1:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.serviceInfo.drawWrappedText(this.screenGraphics, "您还未完成付费，建议您继续付费", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);

                        this.setSoftLabels("退出", "付费");

                        break;

                    case 2:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.serviceInfo.drawWrappedText(this.screenGraphics, "发送中.....", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);

                        this.setSoftLabels("", "");

                        break;

                    case 3: {

                        Graphics g = this.screenGraphics;

                        // Clear screen
                        g.setColor(-1);
                        g.fillRect(0, 0, getWidth(), getHeight());


                        // Detail pages per subtype, each scrollable with up and down, drawn by
                        // serviceInfo for the current menuType.
                        switch (spawnSubtype) {
                            case 0:
                                if (checkKeyBit(1) == 0) {
                                    serviceInfo.scrollOffset = (--serviceInfo.scrollOffset < 0) ? 0 : serviceInfo.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    serviceInfo.scrollOffset++;
                                    if (serviceInfo.scrollOffset > serviceInfo.totalLines) serviceInfo.scrollOffset = serviceInfo.totalLines;
                                }

                                g.setColor(0);

                                // Clear screen
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);

                                // Set font and color
                                g.setFont(menuFont);
                                g.setColor(-1);

                                // --- Reset translate ---
                                g.translate(-g.getTranslateX(), -g.getTranslateY());

                                if (menuType == 1) {
                                    serviceInfo.paintAllLevels(g,40);
                                }
                                if (menuType == 2) {
                                    serviceInfo.paintSms(g,40);
                                }

                                g.translate(g.getTranslateX(), g.getTranslateY());
                                break;

                            case 1:
                                if (checkKeyBit(1) == 0) {
                                    serviceInfo.scrollOffset = (--serviceInfo.scrollOffset < 0) ? 0 : serviceInfo.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    serviceInfo.scrollOffset++;
                                    if (serviceInfo.scrollOffset > serviceInfo.totalLines) serviceInfo.scrollOffset = serviceInfo.totalLines;
                                }
                                g.setColor(0);

                                // Clear screen
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);

                                // Set font and color
                                g.setFont(menuFont);
                                g.setColor(-1);

                                // --- Reset translate ---
                                g.translate(-g.getTranslateX(), -g.getTranslateY());
                                if (menuType == 1) {
                                    serviceInfo.paintReviveCheap(g,40);
                                }
                                if (menuType == 2) {
                                    serviceInfo.paintRevive(g,40);
                                }
                                g.translate(g.getTranslateX(), g.getTranslateY());
                                break;

                            case 2:
                                if (checkKeyBit(1) == 0) {
                                    serviceInfo.scrollOffset = (--serviceInfo.scrollOffset < 0) ? 0 : serviceInfo.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    serviceInfo.scrollOffset++;
                                    if (serviceInfo.scrollOffset > serviceInfo.totalLines) serviceInfo.scrollOffset = serviceInfo.totalLines;
                                }
                                g.setColor(0);

                                // Clear screen
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);

                                // Set font and color
                                g.setFont(menuFont);
                                g.setColor(-1);

                                // --- Reset translate ---
                                g.translate(-g.getTranslateX(), -g.getTranslateY());

                                if (menuType == 1) {
                                    serviceInfo.paintEnergyCheap(g,40);
                                }
                                if (menuType == 2) {
                                    serviceInfo.paintEnergy(g,40);
                                }

                                g.translate(g.getTranslateX(), g.getTranslateY());
                                break;

                            default:
                                break;
                        }

                        this.setSoftLabels("确定", "返回");

                        break;
                    }

                    case 4: {

                        Graphics g = this.screenGraphics;

                        // Clear screen
                        g.setColor(-1);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(0);
                        this.serviceInfo.drawWrappedText(g, "您确定要发送短信吗？", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);

                        this.setSoftLabels("确定", "返回");

                        break;
                    }

                    case 5:

                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        // Progress message with the running count in gold.
                        this.serviceInfo.drawWrappedText(this.screenGraphics, "当前已发送" + gold + "条短信"+ "剩余1条", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);

                        this.setSoftLabels("确定", "返回");

                        break;

                    case 6:

                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.serviceInfo.drawWrappedText(this.screenGraphics, "您还未完成付费，建议您继续付费", this.serviceInfo.charsPerLine, 1, 40, 0xFF0000);

                        this.setSoftLabels("退出", "付费");

                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Back to device coordinates to fill the four margins around the view and draw the labels
        // over the whole screen.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, getWidth(), getHeight());

        screenGraphics.setColor(22, 22, 22);

        // Top
        screenGraphics.fillRect(0, 0, getWidth(), gameVars[41]);

        // Bottom
        screenGraphics.fillRect(0, gameVars[41] + gameVars[3], getWidth(), (getHeight() - gameVars[3])+10);

        // Left
        screenGraphics.fillRect(0, gameVars[41], gameVars[40], gameVars[3]);

        // Right
        screenGraphics.fillRect(gameVars[2] + gameVars[40], gameVars[41], getWidth() - (gameVars[40] + gameVars[2]), gameVars[3]);

        // --- Labels ---
        screenGraphics.setColor(255, 255, 255);
        if (labelLeft != null)  {
            screenGraphics.drawString(labelLeft, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (labelRight != null)
            screenGraphics.drawString(labelRight, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        // Clears the loader's splash flag after every frame.
        gameVars[34] = 0;
    }

        /**
         * Level record layout: width byte (unsigned), height byte (signed), width*height map
         * bytes, 6 bytes for exitLevels, then two byte pairs for the start position. Cells past the
         * map keep 0xF0.
         */
        private void loadLevel(int level) {
            // Clear map to 0xF0
            for (int j = 0; j < tileMap.length; j++) {
                tileMap[j] = (byte) 0xF0;
            }

            gameVars[53] = resourceData[levelOffsets[level]] & 0xFF;
            gameVars[54] = resourceData[levelOffsets[level] + 1];
            // e.g. a 47 by 20 level copies 940 map bytes; the six exit bytes and the start words
            // follow at offset + 2 + size.
            int mapDataSize = gameVars[53] * gameVars[54];

            // Copy map data
            System.arraycopy(resourceData, levelOffsets[level] + 2, tileMap, 0, mapDataSize);

            System.arraycopy(resourceData, levelOffsets[level] + mapDataSize + 2, exitLevels, 0, 6);

            // Each start coordinate ORs two bytes, but masking to 0xFF keeps only the first byte,
            // read unsigned and halved; e.g. 0x40 gives 32.
            int playerStartX = (((resourceData[levelOffsets[level] + mapDataSize + 8] | (resourceData[levelOffsets[level] + mapDataSize + 9] << 8)) & 0xFF) / 2);
            int playerStartY = (((resourceData[levelOffsets[level] + mapDataSize + 10] | (resourceData[levelOffsets[level] + mapDataSize + 11] << 8)) & 0xFF) / 2);
            playerStart[0] = (short) playerStartX;
            playerStart[1] = (short) playerStartY;
            
            // Copy tile types
            System.arraycopy(resourceData, dataOffsets[6 + gameVars[9]], tileTypes, 0, 256);
        }



        /**
         * Brings in entities of the current level whose start x equals the given x; callers pass
         * the column a scroll step has just revealed, and active slots are skipped. Each one
         * copies its four table words, zeroes the rest, takes its health from entityStats and
         * stays hidden if it is a pickup already collected.
         */
        private void activateSprites(int type) {
            for (int idx = 1; idx < gameVars[15]; ++idx) {
                if ((gameVars[10] == entityData[(idx << 2) + 1])
                        && (entityData[(idx << 2) + 2] == type)
                        && (entities[idx][5] == 0)) {
                    entityStates[idx] = 0x0;
                    entities[idx][5] = 0x0;
                    for (int k = 0; k < 14; k++) {
                        if (k < 4) {
                            entities[idx][k] = entityData[(idx << 2) + k];
                        } else {
                            entities[idx][k] = 0x0;
                        }
                    }
                    // Slot 4 comes from the 14-byte entityStats record picked by definition word 9.
                    entities[idx][4] = entityStats[(spriteDefs[entities[idx][0]][9] * 14)];
                    entities[idx][5] = 0x1;

                    // Pickup types 88 to 95 and 97 to 99 stay inactive once collected[idx] is 1,
                    // so they do not return when the area is revisited.
                    if (((entities[idx][0] == 92) || (entities[idx][0] == 88)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 94) || (entities[idx][0] == 90)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 93) || (entities[idx][0] == 89)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 95) || (entities[idx][0] == 91)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 98) || (entities[idx][0] == 99)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (entities[idx][0] == 97 && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                }
            }
        }

        /**
         * Clears every non-player slot, then re-creates each entity of the current level whose
         * start x lies left of the view's right edge (scroll + 120), in the same way as
         * activateSprites. gameVars[64] is reset for the boss-room wall fill.
         */
        private void reloadSprites() {
            for (int idx = 1; idx < gameVars[15]; ++idx) {
                entities[idx][5] = 0x0;
                entities[idx][11] = 0x0;
                entities[idx][13] = 0x0;
            }
            for (int idx = 0; idx < gameVars[15]; ++idx) {
                entityStates[idx] = 0x0;
            }
            for (int idx = 1; idx < gameVars[15]; ++idx) {
                if ((gameVars[10] == entityData[(idx << 2) + 1])
                        && (entityData[(idx << 2) + 2] < (gameVars[55] + 120))) {
                    entityStates[idx] = 0x0;
                    entities[idx][5] = 0x0;
                    for (int k = 0; k < 14; k++) {
                        if (k < 4) {
                            entities[idx][k] = entityData[(idx << 2) + k];
                        } else {
                            entities[idx][k] = 0x0;
                        }
                    }
                    entities[idx][4] = entityStats[(spriteDefs[entities[idx][0]][9] * 14)];
                    entities[idx][5] = 0x1;
                    if ((gameVars[10] == 41) || (gameVars[10] == 63)) {
                        // pairIndexA ends up holding the highest matching index.
                        pairIndexA = idx;
                    }
                    if (((entities[idx][0] == 92) || (entities[idx][0] == 88)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 94) || (entities[idx][0] == 90)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 93) || (entities[idx][0] == 89)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 95) || (entities[idx][0] == 91)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (((entities[idx][0] == 98) || (entities[idx][0] == 99)) && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                    if (entities[idx][0] == 97 && (collected[idx] == 0x1)) {
                        entities[idx][5] = 0x0;
                    }
                }
            }
            gameVars[64] = 0x0;
            System.gc();

        }

        /**
         * Switches entity id to the definition number stored in field dir of its current
         * definition, if that is not 0; fields 12 to 20 hold these targets. The new definition's
         * fields 4 and 5 are added to x and y, the counters in columns 6 to 8 restart, and health
         * is reloaded only when the stat record in field 9 changes.
         */
        private void advanceSprite(int id, int dir) {

            short type = entities[id][0];
            if (spriteDefs[type][dir] != 0) {
                entities[id][0] = spriteDefs[type][dir];
                entities[id][2] = (short) (entities[id][2] + spriteDefs[spriteDefs[type][dir]][4]);
                entities[id][3] = (short) (entities[id][3] + spriteDefs[spriteDefs[type][dir]][5]);
                entities[id][7] = 0x0;
                entities[id][8] = 0x0;
                entities[id][6] = 0x0;
                // Stat indices 60 and above keep their freeze counter across the change.
                if (spriteDefs[entities[id][0]][9] < 60) {
                    entities[id][13] = 0x0;
                }
                entityStates[id] = 0x0;
                if (spriteDefs[type][9] != spriteDefs[spriteDefs[type][dir]][9]) {
                    entities[id][4] = entityStats[(spriteDefs[spriteDefs[type][dir]][9] * 14)];
                }
            }
        }

        /**
         * Follows the field-21 chain: each definition with a child type claims a free slot from
         * parent on, places the child at the parent's position plus the child's field 4 and 5
         * offset and links it back through column 9. The loop continues from the child, so chained
         * definitions stack entities until field 21 is 0 or no slot is free.
         */
        private void spawnChildren(int parent) {
            while (true) {
                short type = entities[parent][0];
                if (spriteDefs[type][21] == 0) {
                    return;
                }
                short childType = spriteDefs[type][21];
                int child;
                if ((child = findFreeEntitySlot(parent)) == -1) {
                    return;
                }
                entityStates[child] = 0x0;
                entities[child][5] = 0x1;
                entities[child][2] = (short) (entities[parent][2] + spriteDefs[childType][4]);
                entities[child][3] = (short) (entities[parent][3] + spriteDefs[childType][5]);
                // Health first comes from the parent's record and is replaced by the child's once
                // its type is set below.
                entities[child][4] = entityStats[(spriteDefs[entities[parent][0]][9] * 14)];
                // Slot 9 below holds the parent's entity index.
                entities[child][6] = -1;
                entities[child][7] = 0x0;
                entities[child][8] = 0x0;
                entities[child][10] = 0x0;
                entities[child][9] = (short) parent;
                entities[child][11] = 0;
                entities[child][1] = (short) gameVars[10];
                entities[child][13] = 0;
                // Flags2 bit 0x8000 also links the parent forward to its child through column 10.
                if ((spriteDefs[entities[parent][0]][23] & 0x8000) != 0x0) {
                    entities[parent][10] = (short) child;
                }
                short spawnedType;
                if ((spawnedType = spriteDefs[type][21]) != 0) {
                    entities[child][0] = spawnedType;
                    entities[child][4] = entityStats[(spriteDefs[entities[child][0]][9] * 14)];
                }
                if (((gameVars[10] == 41) || (gameVars[10] == 63)) && (spriteDefs[spawnedType][2] == 16)) {
                    pairIndexB = child;
                }
                if (entityStates[child] != 0x0) {
                    return;
                }
                // Marks the parent as having spawned.
                entityStates[parent] = 0x1;
                parent = child;
            }
        }

        /**
         * Moves the player 2 pixels left or right per call: the facing gameVars[27] picks the
         * side, reversed during knockback (gameVars[12] above 15). A solid entity or wall stops it
         * and a spike tile kills it; near the middle of the view it scrolls the level instead,
         * drawing the incoming column. Any exception ends the call.
         */
        private void movePlayer() {

            int state = 0;

            try {

                int misaligned = 0;
                short x = entities[0][2];
                short y = entities[0][3];
                int rowOffset = 0;

                // During a slide (gameVars[62]) the upper test row is one row lower.
                if (gameVars[62] != 0) {
                    rowOffset = 1;
                }

                // A y off the 8-pixel grid covers one more row, so both tests move down one.
                if ((y % 8) != 0) {
                    misaligned = 1;
                }

                // moving left
                if ((((gameVars[27] == 0) && (gameVars[12] < 15))
                        || ((gameVars[27] == 1) && (gameVars[12] > 15)))) {

                    // Below x 2 the lookup uses x = -8, which at scroll 0 gives column (-10 / 8) +
                    // 1 = 0.
                    if (x < 2) {
                        x = -8;
                    }

                    // blocked by a solid sprite
                    for (int k = 1; k < gameVars[15]; ++k) {

                        short[] other = entities[k];
                        short spriteFlags = spriteDefs[other[0]][22];

                        // Entities with flag 0x80 block, except the summon slot, and only while
                        // the player is not stunned.
                        if ((other[5] == 1) && ((spriteFlags & 0x80) != 0) && (gameVars[66] != k) && (gameVars[12] == 0)) {
                            if (((entities[0][2] + gameVars[55]) <= (other[2] + spriteDefs[other[0]][2]))
                                    && (((entities[0][2] + gameVars[55] + 4) >= other[2]))
                                    && ((entities[0][3] - 8) <= other[3])
                                    && ((entities[0][3]) > (other[3] - spriteDefs[other[0]][3]))) {
                                return;
                            }
                        }
                    }

                    // drawMap shows map row r at view y (r - 4) * 8 and level column c at about (c
                    // - 1) * 8 - scroll, so y / 8 + 2 and + 3 are the rows beside the body and + 4
                    // the row under the feet.
                    if (tileTypes[(0xFF & tileMap[((y / 8) + 2 + rowOffset + misaligned) * gameVars[53] + ((x - 2 + gameVars[55]) / 8) + 1])] != 0x1) {
                        if (tileTypes[(0xFF & tileMap[((y / 8) + 3 + misaligned) * gameVars[53] + ((x - 2 + gameVars[55]) / 8) + 1])] != 0x1) {
                            // The key must still be held, except when knockback or a slide drives
                            // the move.
                            if (!((checkKeyBit(keyLeft) != 0) && (gameVars[12] <= 15) && (gameVars[62] == 0))) {
                                // Walking stops at x -6; the left exit in updateFrame already
                                // fires at -4.
                                if (!(entities[0][2] <= -6)) {
                                    if (checkSpikes((x + 2), y) == 0) {
                                        entities[0][4] = 0;
                                        return;
                                    }
                                    // With some scroll left and x at or left of 60 the view
                                    // scrolls; at scroll 0 the player walks instead.
                                    if ((gameVars[55] != 0) && (entities[0][2] <= 60)) {
                                        // scroll the view left and draw the column coming in
                                        gameVars[55] -= 0x2;
                                        for (int k = 0; k < 15; k++) {
                                            drawSpriteTile(bufferGraphics, 0x5, 0x8, 8, gameVars[55] % 120, (k << 3), tileMap[(k + 0x4) * gameVars[53] + gameVars[55] / 8 + 0x1] & 0xFF, (gameVars[55] / 120 / 8 << 3) + gameVars[55] % 8, 0, 2, 8);
                                        }
                                        activateSprites(gameVars[55]);
                                    } else {
                                        entities[0][2] -= 2;
                                    }
                                }
                            }
                        }
                    }
                }

                // moving right
                if ((((gameVars[27] == 1) && (gameVars[12] < 15))
                        || ((gameVars[27] == 0) && (gameVars[12] > 15)))) {

                    // blocked by a solid sprite
                    for (int k = 1; k < gameVars[15]; ++k) {
                        short[] other = entities[k];
                        short spriteFlags = spriteDefs[other[0]][22];
                        if ((other[5] == 1) && ((spriteFlags & 0x80) != 0) && (gameVars[66] != k) && (gameVars[12] == 0)) {
                            if (((entities[0][2] + gameVars[55] + 2) <= (other[2] + spriteDefs[other[0]][2]))
                                    && (((entities[0][2] + gameVars[55] + 8) >= other[2]))
                                    && ((entities[0][3] - 8) <= other[3])
                                    && ((entities[0][3]) > (other[3] - spriteDefs[other[0]][3]))) {
                                return;
                            }
                        }
                    }

                    if ((tileTypes[(0xFF & tileMap[((y / 8) + 2 + rowOffset + misaligned) * gameVars[53] + ((x + gameVars[55]) / 8) + 2])] == 0x1)
                            || (tileTypes[(0xFF & tileMap[((y / 8) + 0x3 + misaligned) * gameVars[53] + ((x + gameVars[55]) / 8) + 0x2])] == 0x1)) {
                        // against a wall: snap to an even position
                        entities[0][2] = (short) ((entities[0][2] / 2) << 0x1);
                    } else {
                        // Stops at x 116, where the right exit fires.
                        if (((checkKeyBit(keyRight) != 0) && (gameVars[12] <= 15) && (gameVars[62] == 0))
                                || (entities[0][2] >= 116)) {
                            return;
                        }

                        if (checkSpikes(x + 5, y) == 0) {
                            entities[0][4] = 0;
                            return;
                        }
                        // Scrolls while x is at least 56 and the scroll is below (width - 17) * 8;
                        // the incoming column is drawn before the scroll moves.
                        if ((entities[0][2] >= 56) && (gameVars[55] < ((gameVars[53] - 17) << 3))) {
                            // scroll the view right and draw the column coming in
                            for (int k = 0; k < 15; k++) {
                                drawSpriteTile(bufferGraphics, 0x5, 0x8, 8, gameVars[55] % 120, (k << 3), tileMap[(k + 0x4) * gameVars[53] + (gameVars[55] + 120) / 8 + 0x1] & 0xFF, (gameVars[55] / 120 / 8 << 3) + gameVars[55] % 8, 0, 2, 8);
                            }
                            gameVars[55] += 0x2;
                            activateSprites(gameVars[55] + 120);
                        } else {
                            entities[0][2] += 2;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

    /**
     * Runs movement, tile tests, path motion and collisions for slot i, then contact with the
     * player. A frozen entity (column 13 set) skips the movement part and counts down instead. Any
     * exception, such as a map index outside tileMap, ends the tick quietly.
     */
    private void updateActor(int i) { // run one tick of logic for entity #i
        try {
            // Nothing moves while the player drops in (state 70).
            if (gameVars[4] == 70) { return; }
            short x = entities[i][2]; // x pos
            short y = entities[i][3]; // y pos
            short entityId = entities[i][0]; // entity type
            short dx = spriteDefs[entityId][0]; // pixels per movement step on x
            short dy = spriteDefs[entityId][1]; // pixels per movement step on y
            short w = spriteDefs[entityId][2]; // width
            short h = spriteDefs[entityId][3]; // height
            short flags = spriteDefs[entityId][22]; // flags
            short flags2 = spriteDefs[entityId][23]; // flags2
            short pathRow = spriteDefs[entityId][10]; // index of the path in the level data
            short pathStep = entities[i][7]; // index of the current step in the path
            int hit = 0;
            if (entities[i][13] == 0) {
                // Column 8 is the animation counter; it wraps at twice field 8.
                if (entities[i][8] == spriteDefs[entityId][8] << 1) {
                    entities[i][8] = 0;
                }
                entities[i][6]++;
                short nx = (short) (x + dx); // new x of this entity
                short ny = (short) (y + dy); // new y
                l1: {
                    if ((spriteDefs[entityId][22] & 0x10) != 0) { // movement checked against the tile map
                        l2: {
                            // A falling sprite (flag 0x20) uses the tile-checked walk only while a
                            // solid or platform tile is under it; in the air it skips straight to
                            // the ledge and path steps.
                            if ((spriteDefs[entityId][22] & 0x20) != 0) {
                                if ((spriteDefs[entityId][22] & 0x20) != 0) {
                                    short sx = entities[i][2]; // x-position of entity
                                    short sh = spriteDefs[entities[i][0]][2]; // width of entity
                                    if (sx != sx / 8 << 3) { sh += 8; } // tile x-alignment check
                                    if (sh < 8) { sh = 8; } // minimum 8 pixels
                                    int t = 0;
                                    while (true) {
                                        int solid; // 1 = solid or platform tile found below
                                        if (t >= sh / 8) { solid = 0;
                                        } else if (tileTypes[tileMap[(entities[i][3] / 8+ 4) * gameVars[53] + (sx + (t << 3)) / 8 + 1] & 0xff] != 1
                                                && tileTypes[tileMap[(entities[i][3] / 8+ 4) * gameVars[53] + (sx + (t << 3)) / 8 + 1] & 0xff] != 2) { t++; continue; }
                                        else { solid = 1; }
                                        if (solid == 1) { break l2; }
                                        break;
                                    }
                                }
                                break l1; // nothing below: skip the tile-checked move
                            }
                        }
                        int free = 1; // 1 = free to move
                        // An x off the grid straddles one more column.
                        if (nx != nx / 8 << 3) { w += 8; } // x-alignment check: if not tile-aligned, expand width by 8
                        if (dx < 0) { // moving left
                            for (int t = 0; t < w / 8; t++) {
                                if (tileTypes[tileMap[(ny / 8+ 3) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff] == 1) { // solid tile found
                                    free = 0;
                                }
                            }
                        }
                        if (dx > 0) { // moving right
                            for (int t = 0; t < w / 8; t++) {
                                if (tileTypes[tileMap[(ny / 8+ 3) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff] == 1) { free = 0; }
                            }
                        }
                        // When blocked, flag 0x200 snaps the sprite to the tile edge and only
                        // path-less sprites switch to field 14; without the flag the switch always
                        // happens.
                        if (dx != 0) {
                            if (free != 0) {
                                entities[i][2] = nx;
                            } else { nx -= dx;
                                if ((flags & 0x200) != 0) { // snap to the tile edge
                                    if (dx > 0) { entities[i][2] = (short) (nx / 8 << 3); }
                                    if (dx < 0) { entities[i][2] = (short) (entities[i][2] / 8 << 3); }
                                    nx = entities[i][2]; // get new x
                                    if (spriteDefs[entities[i][0]][10] == 0) { // check if path reference is 0
                                        advanceSprite(i, 14);
                                    }
                                } else { advanceSprite(i, 14); }
                            } // end solid check
                        } // end moving left/right check
                        // Vertical test: moving up checks the row at the sprite's top (ny - h),
                        // moving down the row at the old y.
                        int k = 0; // 1 = solid tile found for vertical movement
                        if (dy < 0) {
                            if (tileTypes[tileMap[((ny - h) / 8+ 4) * gameVars[53] + nx / 8+ 1]& 0xff] == 1) { k = 1; }
                            if (w > 8) {
                                if (tileTypes[tileMap[((ny - h) / 8+ 4) * gameVars[53] + (nx + 8) / 8+ 1]& 0xff] == 1) { k = 1; }
                            }
                        }
                        if (dy > 0) {
                            if (tileTypes[tileMap[((ny - dy) / 8+ 4) * gameVars[53] + nx / 8+ 1]& 0xff] == 1) { k = 1; }
                            if (w > 8) {
                                if (tileTypes[tileMap[((ny - dy) / 8+ 4) * gameVars[53] + (nx + 8) / 8+ 1]& 0xff] == 1) { k = 1; }
                            }
                        }
                        if (dy != 0) {
                            if (k == 0) { entities[i][3] = ny;
                            } else if (spriteDefs[entities[i][0]][10] == 0) {
                                advanceSprite(i, 14);
                            } else { ny = entities[i][3]; }
                        }
                    } else { // free movement, no tile checks
                        entities[i][2] = nx;
                        entities[i][3] = ny;
                    }
                } // end movement, begin cliff detection
                // Flag 0x40 turns at ledges: when the tile ahead of the feet is not solid the
                // sprite switches to field 17.
                if ((flags & 0x40) != 0) {
                    if (spriteDefs[entityId][0] > 0) {
                        if (tileTypes[0xff& tileMap[(ny / 8+ 4) * gameVars[53] + (nx + w) / 8]]!= 1) { advanceSprite(i, 17); }
                    } else if (spriteDefs[entityId][0] < 0
                            && tileTypes[tileMap[(ny / 8+ 4) * gameVars[53] + (nx - 2) / 8+ 1]& 0xff]!= 1) {
                        advanceSprite(i, 17);
                    }
                } // begin vertical path behavior
                short tileW = spriteDefs[entityId][2];
                if (spriteDefs[entityId][10] != 0) { // path reference is nonzero
                    // Each step subtracts the entry from y, so positive entries move up; e.g. row
                    // 2 {3, 1, 0, -1, -3} rises 4 and comes back down 4.
                    if (pathStep <= motionPaths[spriteDefs[entityId][10]].length - 1) {
                        entities[i][3] -= motionPaths[pathRow][pathStep];
                    }
                    short ey = entities[i][3]; // entity y-position
                    if ((flags & 0x10) != 0 || (flags & 0x20) != 0) {
                        short probeW = spriteDefs[entityId][2];
                        if (motionPaths[pathRow][pathStep] < 0) { // moving downward
                            int free = 1; // 1 = path is clear
                            if (nx % 8 != 0) { probeW += 8; } // alignment check: if x not tile-aligned, add one column
                            if (probeW < 8) { probeW = 8; }
                            for (int t = 0; t < probeW / 8; t++) {
                                if (tileTypes[tileMap[(ey / 8+ 4) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 1) { free = 0; }
                            }
                            if (ey > 120) { free = 1; } // below screen bottom, clear path
                            if (free == 0) {
                                entities[i][3] = (short) (ey / 8 << 3);
                                entities[i][7] = (short) (motionPaths[pathRow].length - 1);
                                pathStep = entities[i][7]; // recompute pathStep from updated index
                                advanceSprite(i, 12);
                            }
                        } else { // moving upward
                            int free = 1; // 1 = path is clear
                            for (int t = 0; t < probeW / 8; t++) {
                                if (tileTypes[tileMap[(ey / 8+ 2) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 1) { free = 0; }
                            }
                            if (ey > 120) { free = 1; }
                            if (free == 0) {
                                entities[i][3] += motionPaths[pathRow][pathStep];
                                if ((flags & 0x200) == 0) { advanceSprite(i, 14); }
                            }
                        }
                    }
                    // At the last step tile-checked sprites keep applying the final entry, while
                    // free sprites without flags 0x10, 0x20 or 0x100 switch to field 12.
                    if (pathStep < motionPaths[spriteDefs[entityId][10]].length - 1) {
                        entities[i][7]++;
                    } else if ((flags & 0x10) == 0 && (flags & 0x20) == 0 && (flags & 0x100) == 0) {
                        advanceSprite(i, 12);
                    }
                } else if ((flags & 0x20) != 0) { // falling: land on solid tiles, platforms or carrying entities
                    short ey = entities[i][3];
                    int free = 1;
                    if (nx != nx / 8 << 3) { tileW += 8; } // x unaligned: expand width probe by one column
                    if (tileW < 8) { tileW = 8; } // minimum width: 8 pixels
                    for (int t = 0; t < tileW / 8; t++) {
                        if (tileTypes[tileMap[(ey / 8+ 4) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 1
                                || (tileTypes[tileMap[(ey / 8+ 4) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 2 && spriteDefs[entities[i][0]][9] != 60)) { free = 0; }
                        // Another active entity with flag 0x80 at the same x also stops the fall
                        // and puts the faller on its top.
                        for (int m = 1; m < gameVars[15]; m++) {
                            if (entities[m][5] == 1) {
                                if (m != i) {
                                    short carrierFlags = spriteDefs[entities[m][0]][22];
                                    if (nx == entities[m][2] && ny >= entities[m][3] - spriteDefs[entities[m][0]][3]
                                            && ny - h < entities[m][3]) {
                                        if ((carrierFlags & 0x80) != 0 && gameVars[66] != m) {
                                            entities[i][3] = (short) (entities[m][3] - spriteDefs[entities[m][0]][3]);
                                            free = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        // Falls 8 pixels per frame; landing inside a solid row snaps y to that
                        // row.
                        if ((flags & 0x20) != 0) { entities[i][3] += 8; }
                        int k = 1; // 1 = move allowed
                        for (int m = 0; m < tileW / 8; m++) {
                            if (tileTypes[tileMap[(entities[i][3] / 8+ 4) * gameVars[53] + (nx + (m << 4)) / 8+ 1]& 0xff]== 1) { k = 0; }
                        }
                        if (k == 0) {
                            entities[i][3] = (short) (entities[i][3] / 8 << 3);
                            if (spriteDefs[entityId][10] == 0) {
                                if ((flags & 0x100) == 0) { advanceSprite(i, 14); }
                            }
                        }
                    } else {
                        entities[i][3] = (short) (entities[i][3] / 8 << 3);
                        if ((flags & 0x100) == 0) { advanceSprite(i, 14); }
                    }
                }
            } else { entities[i][13]--; }
            // Pair tests against later slots: one entity must be tier 1 (types 10 to 44) and the
            // other not; src is the tier-1 one, and flags switch to dst's flag word.
            for (short j = (short) (i + 1); j < gameVars[15]; j++) {
                if (entities[j][5] == 1 && entities[i][5] == 1) {
                    int src = 0; // entity of tier 1 in the pair
                    int dst = 0; // the other entity it collides with
                    if (getEnemyTier(entityId) == 1) {
                        src = i;
                        dst = j;
                        flags = spriteDefs[entities[j][0]][22];
                        if (getEnemyTier(entities[j][0]) == 1) { continue; }
                    } else if (getEnemyTier(entities[j][0]) == 1) {
                        src = j;
                        dst = i;
                        flags = spriteDefs[entities[i][0]][22];
                    } // begin collision check
                    // src or dst stays 0 when neither is tier 1; the test also needs the player
                    // alive.
                    if (src != 0 && dst != 0 && entities[0][4] > 0) {
                        if (checkCollision(src, dst) == 1) {
                            // Flag 0x800 on dst ignores hits; 0x400 plays sound 21 and sends src
                            // to its field 16, or releases it when field 16 is 0.
                            if ((flags & 0x800) == 0) {
                                if ((flags & 0x400) != 0) {
                                    playSound(21, 1);
                                    if (spriteDefs[entities[src][0]][16] == 0) {
                                        if (getEnemyTier(entities[src][0]) != 0) {
                                            releaseEntity(src);
                                            return;
                                        }
                                        return;
                                    }
                                    advanceSprite(src, 16);
                                    return;
                                }
                                if (entities[dst][11] == 0 && entities[dst][4] > 0) { // not invincible and still alive
                                    // Damage is byte 3 + weapon of dst's stat record; e.g. weapon
                                    // 2 reads byte 5.
                                    byte damage = entityStats[spriteDefs[entities[dst][0]][9]* 14 + gameVars[24]+ 3];
                                    if (gameVars[24] == 10 || gameVars[24] == 11) {
                                        damage = entityStats[spriteDefs[entities[dst][0]][9]* 14+ 3];
                                    }
                                    // In paired mode both entities share the health kept in
                                    // gameVars[38]. At 10 or below, the pairIndexA entity switches
                                    // to its definition's [16] type, and the second one is released
                                    // and cleared.
                                    if ((gameVars[10] == 41 || gameVars[10] == 63) && pairIndexB != 0) { // dual mode: both share health
                                        gameVars[38] -= damage;
                                        entities[pairIndexA][4] = (short) gameVars[38];
                                        entities[pairIndexB][4] = (short) gameVars[38];
                                        if (gameVars[38] <= 10 && pairIndexB != 0) {
                                            entities[pairIndexA][0] = spriteDefs[entities[pairIndexA][0]][16];
                                            releaseEntity(pairIndexB);
                                            pairIndexB = 0;
                                            releaseEntity(src);
                                            return;
                                        }
                                    } else {
                                        entities[dst][4] -= damage; // single mode: subtract from entity hp
                                    }
                                    if ((tileMap[0] & 0xff) != 240 && (tileMap[0] & 0xff) != 241) {
                                        if ((tileMap[0] & 0xff) == 241) {
                                            if (damage > 0 && entities[dst][10] != 0) {
                                                entities[entities[dst][10]][11] = 11;
                                            }
                                            releaseEntity(src);
                                            onEntityKilled((short) dst);
                                            gameVars[38] = entities[dst][4];
                                        } else {
                                            // A damaging hit flashes dst for 3 frames; a harmless
                                            // hit by weapon 2 on a stat index of 60 or more
                                            // freezes dst and its column-10 child for 30 frames;
                                            // any other harmless hit deflects the shot to field
                                            // 16.
                                            if (damage > 0) {
                                                playSound(20, 1);
                                                entities[dst][11] = 3;
                                                if (entities[dst][10] != 0
                                                        && (spriteDefs[entities[entities[dst][10]][0]][22] & 0x400) != 0) {
                                                    entities[entities[dst][10]][11] = 4;
                                                }
                                            } else if (spriteDefs[entities[dst][0]][9] >= 60 && gameVars[24] == 2) {
                                                entities[dst][13] = 30; // freeze for 30 ticks
                                                if (entities[dst][10] != 0
                                                        && spriteDefs[entities[entities[dst][10]][0]][2] > 1) {
                                                    entities[entities[dst][10]][13] = 30;
                                                }
                                                releaseEntity(src);
                                            } else {
                                                playSound(21, 1);
                                                advanceSprite(src, 16);
                                            }
                                            if (entities[dst][4] <= 0) { // killed: award score and maybe drop a pickup
                                                scores[0] += (entityStats[spriteDefs[entities[dst][0]][9]* 14+ 2]& 0xff) * 100;
                                                entities[dst][13] = 0;
                                                entities[entities[dst][10]][13] = 0;
                                                if (gameVars[10] != 9 && entities[dst][2] > gameVars[55] + 8
                                                        && entities[dst][2] < gameVars[55] + 112) {
                                                    // Drops only for kills inside the view, 8 pixels in
                                                    // from each edge, and not in level 9: 1 in 5 gives
                                                    // one of pickups 88 to 91, else 1 in 20 gives type
                                                    // 99 in score mode.
                                                    if (randomInt(5) == 0) {
                                                        spawnEntity(entities[dst][2], entities[dst][3], 88 + randomInt(4));
                                                    } else if (randomInt(20) == 0 && gameVars[30] == 1) {
                                                        spawnEntity((short) (entities[dst][2] - 1), entities[dst][3], 99);
                                                    }
                                                }
                                                advanceSprite(dst, 16);
                                            }
                                            if (damage > 0) {
                                                releaseEntity(src);
                                            }
                                        }
                                    } else {
                                        // Boss rooms cap health at 20 and leave the outcome to
                                        // onEntityKilled; gameVars[38] mirrors the boss health for
                                        // its bar.
                                        if (entities[dst][4] > 20) { entities[dst][4] = 20; } // cap health at 20
                                        if (damage > 0) {
                                            playSound(20, 1);
                                            entities[dst][11] = 8;
                                        }
                                        if (damage == 0) {
                                            playSound(21, 1);
                                            advanceSprite(src, 16);
                                        } else {
                                            releaseEntity(src);
                                        }
                                        onEntityKilled((short) dst);
                                        gameVars[38] = entities[dst][4];
                                    }
                                }
                            }
                        }
                        else if (checkCollision(src, dst) == 2) {
                            // Result 2 means horizontal overlap only: with weapon 8 and stat byte
                            // 13 set, src becomes type 33 when it is below dst and 34 when above.
                            if (entityStats[spriteDefs[entities[dst][0]][9]* 14+ 13] == 1 && gameVars[24] == 8) {
                                if (entities[src][0] != 33) {
                                    if (entities[src][0] != 34) {
                                        entities[src][0] = (short) (entities[src][0] - 2);
                                        if (entities[src][3] > entities[dst][3]) {
                                            entities[src][0] = 33;
                                        } else {
                                            entities[src][0] = 34;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Flags2 4 keeps the column-9 parent at this x; flags2 8 carries the whole column-10
            // chain along.
            if ((flags2 & 4) != 0) {
                if (entities[i][9] != 0) {
                    entities[entities[i][9]][2] = entities[i][2];
                }
            }
            if ((flags2 & 8) != 0) {
                if (entities[i][10] != 0) {
                    entities[entities[i][10]][2] = entities[i][2];
                    for (short j = entities[i][10]; j != 0; j = entities[j][10]) {
                        entities[j][2] = entities[i][2];
                    }
                }
            }
            // In stage 5 a tier-1 entity over tile 8 inside the view turns it into tile 7, redraws
            // it, spawns type 100 on the row below and is released.
            if (gameVars[9] == 5 && getEnemyTier(entityId) == 1) {
                if ((tileMap[(entities[i][3] / 8 + 4)* gameVars[53] + entities[i][2] / 8+ 1]& 0xff)== 8
                        && entities[i][2] < gameVars[55] + 114 && entities[i][2] > gameVars[55] + 4) {
                    tileMap[(entities[i][3] / 8 + 4)* gameVars[53] + entities[i][2] / 8+ 1] = 7;
                    int tileId = 7;
                    int px = entities[i][2] % 120 / 8 << 3;
                    int py = entities[i][3] / 8 << 3;
                    drawSprite(bufferGraphics, 5, 8, 8, px, py, tileId);
                    spawnEntity((short) (entities[i][2] / 8 << 3),
                            (short) ((entities[i][3] / 8 << 3) + 8), 100);
                    releaseEntity(i);
                }
            }
            if ((tileMap[0]& 0xff)== 240) {
                if (gameVars[38] <= 0) {
                    if (gameVars[4] == 140) {
                        return;
                    }
                }
            }
            if (gameVars[51] != 0) { return; }
            if (entities[0][4] != 0) {
                // Pickups: 88 and 92 give 2 health, 90 and 94 give 8, both capped at 20; 97 adds a
                // tank up to 9; 89 and 93 give 8 and 91 and 95 give 32 energy to the current
                // weapon, capped at 80 and skipped for weapon 0; 98 and 99 add to gameVars[8] up
                // to 99.
                if (checkCollision(0, i) == 1) { // player touches entity i
                    if (entities[i][0] == 92 || entities[i][0] == 88) {
                        releaseEntity(i);
                        entities[0][4] += 2;
                        if (entities[0][4] > 20) { entities[0][4] = 20; }
                        collected[i] = 1;
                        playSound(17, 1);
                    }
                    if (entities[i][0] == 94 || entities[i][0] == 90) {
                        releaseEntity(i);
                        entities[0][4] += 8;
                        if (entities[0][4] > 20) { entities[0][4] = 20; }
                        collected[i] = 1;
                        playSound(17, 1);
                    }
                    if (entities[i][0] == 97) {
                        if (gameVars[16] < 9) { gameVars[16]++; }
                        releaseEntity(i);
                        playSound(19, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 93 || entities[i][0] == 89) {
                        releaseEntity(i);
                        if (gameVars[24] != 0) {
                            weaponEnergy[gameVars[24]] += 8;
                            if (weaponEnergy[gameVars[24]] > 80) { weaponEnergy[gameVars[24]] = 80; }
                        }
                        playSound(17, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 95 || entities[i][0] == 91) {
                        releaseEntity(i);
                        if (gameVars[24] != 0) {
                            weaponEnergy[gameVars[24]] += 32;
                            if (weaponEnergy[gameVars[24]] > 80) { weaponEnergy[gameVars[24]] = 80; }
                        }
                        playSound(17, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 98 || entities[i][0] == 99) {
                        releaseEntity(i);
                        if (gameVars[8] < 99) { gameVars[8]++; }
                        playSound(19, 1);
                        collected[i] = 1;
                    }
                    if (gameVars[9] == 8 && gameVars[38] == 0) { return; }
                    // Contact needs no stun and a positive byte 1. While weapon 6's timer
                    // gameVars[49] runs, the entity takes byte 9 as damage and weapon 6 loses 4
                    // energy; otherwise the player loses byte 1 health, gets 20 frames of stun and
                    // is knocked into a fall.
                    if (gameVars[12] == 0) {
                        if (entityStats[spriteDefs[entities[i][0]][9]* 14+ 1] > 0) {
                            byte damage;
                            if ((damage = entityStats[spriteDefs[entities[i][0]][9]* 14+ 9]) > 0
                                    && gameVars[49] != 0 && entities[i][11] == 0 && (flags & 0x400) == 0) {
                                if ((gameVars[10] == 41 || gameVars[10] == 63) && pairIndexB != 0) {
                                    gameVars[38] -= damage;
                                    entities[pairIndexA][4] = (short) gameVars[38];
                                    entities[pairIndexB][4] = (short) gameVars[38];
                                    if (gameVars[38] <= 10 && pairIndexB != 0) {
                                        entities[pairIndexA][0] = spriteDefs[entities[pairIndexA][0]][16];
                                        releaseEntity(pairIndexB);
                                        pairIndexB = 0;
                                        return;
                                    }
                                } else {
                                    entities[i][4] -= damage;
                                }
                                playSound(20, 1);
                                if ((tileMap[0] & 0xff) == 240 || (tileMap[0] & 0xff) == 241) {
                                    onEntityKilled((short) i);
                                    gameVars[38] = entities[i][4];
                                } else {
                                    scores[0] += entityStats[spriteDefs[entities[i][0]][9]* 14+ 2]* 100;
                                }
                                if (entities[i][4] <= 0) { advanceSprite(i, 16); }
                                weaponEnergy[6] -= 4;
                                entities[i][11] = 8;
                            } else if (gameVars[49] == 0) { // the player takes damage
                                entities[0][4] -= entityStats[spriteDefs[entities[i][0]][9]* 14+ 1];
                                if (entityStats[spriteDefs[entities[i][0]][9]* 14+ 1] != 0) { gameVars[12] = 20; }
                                spriteDefs[0][7] = 27;
                                if (gameVars[27] == 1) { spriteDefs[0][7] = 13; }
                                jumpPhase = 2;
                                gameVars[65] = 0;
                                onLadder = 0;
                                playSound(20, 1);
                                // Vibrates unless gameVars[32], saved as record 8, is 1.
                                if (gameVars[32] == 0) {
                                    Display.getDisplay(midlet).vibrate(200);
                                }
                            }
                        }
                    }
                    if (entities[0][4] <= 0) { entities[0][4] = 0; }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs timers and behaviour flags for slot i: field 11 is a period after which the entity
     * spawns children or switches to field 15, and it is released when it has neither. Flags and
     * flags2 pick player-tracking moves through fields 18 to 20, carry the player, and release or
     * replace entities that leave the view.
     */
    private void updateEntity(int i) {
        short defIdx = this.entities[i][0];
        short flags = spriteDefs[defIdx][22];
        short flags2 = spriteDefs[defIdx][23];
        short width = spriteDefs[defIdx][2];
        short height = spriteDefs[defIdx][3];
        short px = this.entities[i][2];
        short py = this.entities[i][3];
        int playerX = this.entities[0][2] + gameVars[55];
        short playerY = this.entities[0][3];
        // Column 6 counts frames since the last change; updateActor increments it.
        if (spriteDefs[defIdx][11] != 0) {
            if (this.entities[i][6] >= spriteDefs[defIdx][11]) {
                if (spriteDefs[defIdx][21] != 0) {
                    spawnChildren(i);
                }
                if (spriteDefs[defIdx][15] != 0) {
                    advanceSprite(i, 15);
                }
                if (spriteDefs[defIdx][15] == 0 && spriteDefs[defIdx][21] == 0) {
                    releaseEntity(i);
                }
                this.entities[i][6] = 0;
            }
        } else if (spriteDefs[defIdx][11] == 0 && spriteDefs[defIdx][15] != 0 && (flags2 & 256) == 0) {
            advanceSprite(i, 15);
        }
        if (flags != 0) {
            // 0x1000 blanks the background this frame through gameVars[43], which updateFrame
            // clears at the start of the next.
            if ((flags & 4096) != 0) {
                gameVars[43] = 1;
            }
            if ((flags & 32768) != 0) {
                // 0x8000: while the living player is left of the entity and up to 16 pixels above
                // its y, the player moves 2 right if the way is clear, scrolling instead from x 56
                // when more level lies right; otherwise, in boss rooms, the player is pushed 2
                // left.
                if (this.entities[0][2] + gameVars[55] < px && this.entities[0][4] > 0) {
                    if (playerY <= py && playerY >= py - 16) {
                        px = this.entities[0][2];
                        py = this.entities[0][3];
                        int tileRow = py / 8;
                        int tileCol = (px + gameVars[55]) / 8;
                        int tileA = tileMap[(tileRow + 2) * gameVars[53] + tileCol + 2] & 0xFF;
                        if (tileTypes[tileA] != 1
                                && tileTypes[tileMap[(tileRow + 3) * gameVars[53] + tileCol + 2] & 0xFF] != 1) {
                            if (this.entities[0][2] < 56 || gameVars[55] >= gameVars[53] - 17 << 3) {
                                this.entities[0][2] += 2;
                            } else {
                                // Scroll the view: redraw the incoming tile column, then advance
                                for (int row = 0; row < 15; row++) {
                                    drawSpriteTile(
                                        this.bufferGraphics,
                                        5, 8, 8,
                                        gameVars[55] % 120, row << 3,
                                        tileMap[(row + 4) * gameVars[53] + (gameVars[55] + 120) / 8 + 1] & 0xFF,
                                        (gameVars[55] / 120 / 8 << 3) + gameVars[55] % 8,
                                        0, 2, 8
                                    );
                                }
                                gameVars[55] += 2;
                                activateSprites(gameVars[55] + 120);
                            }
                        }
                    }
                } else if ((tileMap[0] & 255) == 240) {
                    this.entities[0][2] -= 2;
                }
            }
        }
        if (flags2 != 0) {
            if ((flags2 & 16) != 0) {
                // Flags2 0x10 stops player control for 8 frames through gameVars[17].
                gameVars[17] = 8;
            }
            if ((flags2 & 128) != 0) {
                // Flags2 0x80 picks field 18 or 19 at random every frame.
                advanceSprite(i, 18 + randomInt(2));
            }
            // Horizontal distance from the entity's centre to the player's centre at x + 3 in
            // level pixels.
            int distX = Math.abs(px + width / 2 - (playerX + 3));
            // 0x200 and 0x400 use field 18 within 30 or 60 pixels and field 20 beyond; 0x1 faces
            // the player through 18 or 20 and uses 19 within 2 pixels.
            if ((flags2 & 512) != 0) {
                if (spriteDefs[defIdx][18] != 0 && distX <= 30) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && distX > 30) {
                    advanceSprite(i, 20);
                }
            } else if ((flags2 & 1024) != 0) {
                if (spriteDefs[defIdx][18] != 0 && distX <= 60) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && distX > 60) {
                    advanceSprite(i, 20);
                }
            } else if ((flags2 & 1) != 0) {
                if (distX <= 2) {
                    advanceSprite(i, 19);
                } else if (spriteDefs[defIdx][18] != 0 && px <= playerX) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && px > playerX) {
                    advanceSprite(i, 20);
                }
            }
            // The entity whose slot is in gameVars[66] skips every vertical-distance rule. It only
            // goes to field 19 when its y equals summonY.
            if (gameVars[66] == i) {
                if (summonY == py) {
                    advanceSprite(i, 19);
                }
            } else {
                // Vertical versions: 0x800 and 0x1000 use 30 and 60 pixels; 0x2 uses field 19 at
                // the player's y (or at its own start y with flags2 0x40), field 18 when its
                // centre is higher and 20 when lower.
                int distY = Math.abs(py - playerY);
                if ((flags2 & 2048) != 0) {
                    if (spriteDefs[defIdx][18] != 0 && distY <= 30) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && distY > 30) {
                        advanceSprite(i, 20);
                    }
                } else if ((flags2 & 4096) != 0) {
                    if (spriteDefs[defIdx][18] != 0 && distY <= 60) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && distY > 60) {
                        advanceSprite(i, 20);
                    }
                } else if ((flags2 & 2) != 0) {
                    if ((flags2 & 64) != 0) {
                        if (py == this.entityData[(i << 2) + 3]) {
                            advanceSprite(i, 19);
                        }
                    } else if (py == playerY) {
                        advanceSprite(i, 19);
                    } else if (spriteDefs[defIdx][18] != 0 && py - height / 2 <= playerY - 8) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && py - height / 2 > playerY - 8) {
                        advanceSprite(i, 20);
                    }
                }
            }
        }
        // This reads the same definition field 2 as width. It is compared against the left edge
        // below.
        short currentWidth = spriteDefs[this.entities[i][0]][2];
        // Flags 1, 2, 8 and 4 act when the sprite leaves over the top, below y 136, 16 past the
        // right edge or off the left edge; field 13 then replaces it unless flags2 0x4000, and
        // with no field 13 it is released, together with a stat-4 parent outside boss rooms.
        if ((flags & 1) != 0 && this.entities[i][3] + height <= 0
            || (flags & 2) != 0 && this.entities[i][3] >= 136
            || (flags & 8) != 0 && this.entities[i][2] >= gameVars[55] + 136
            || (flags & 4) != 0 && this.entities[i][2] + currentWidth <= gameVars[55] + 2) {
            if (spriteDefs[defIdx][13] == 0) {
                releaseEntity(i);
                if (this.entities[i][9] != 0 && spriteDefs[this.entities[i][0]][9] == 4 && (tileMap[0] & 255) != 240) {
                    releaseEntity(this.entities[i][9]);
                }
            } else if ((flags2 & 16384) == 0) {
                advanceSprite(i, 13);
            }
        }
        if (this.entityStates[i] == -1) {
            this.entityStates[i] = 0;
        }
    }

    /**
     * Saves the current state in gameVars[5] before switching, so a screen can go back with
     * pushState(gameVars[5]).
     */
    private void pushState(int i) {
        gameVars[5] = gameVars[4];
        gameVars[4] = i;
        // Clears bits 60 and 61 of heldKeys and leaves the other bits alone.
        heldKeys &= 0xefffffffffffffffL;
        heldKeys &= 0xdfffffffffffffffL;
    }

    // Loads in steps, one per call; gameVars[7] holds the current step
    private void loadGameData() {
        // Step 0, and any paint while gameVars[34] is set, only draws the splash, so the first
        // load step runs on a later frame.
        if (gameVars[7] == 0 || gameVars[34] == 1) {
            screenGraphics.setColor(0, 0, 0);
            fillRectScaled(screenGraphics, 0, 0, 120, 120);
            drawCenteredLabel(screenGraphics, 32, "游戏初始化");
            drawCenteredLabel(screenGraphics, 44, "资料加载中");
            if (gameVars[7] == 0) {
                gameVars[7] = 1;
            }
            gameVars[34] = 0;
            return;
        }
        if (gameVars[7] == 1) {

            try {
                // Step 1 reads the string table: an int count, then that many modified UTF-8
                // strings.
                this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/t.dat"));
                int strCount = this.dataStream.readInt();

                this.texts = new String[strCount];
                for (int i = 0; i < strCount; i++) {
                    this.texts[i] = this.dataStream.readUTF();
                }
                this.dataStream.close();
                this.dataStream = null;
                System.gc();
            } catch (Exception ignored) {
            }

            System.gc();
            gameVars[7] = 2;
            return;
        }
        if (gameVars[7] == 2) {

            // Step 2 reads the packed resource file.
            this.loadResources();
            gameVars[7] = 3;
            return;
        }
        if (gameVars[7] == 3) {

            // Step 3 reads progress, key choices, sound (record 7) and vibration (record 8), and
            // loads image 4.
            gameVars[63] = this.loadRecordValue(23);
            keyCodes[0] = this.loadRecordValue(16);
            keyCodes[1] = this.loadRecordValue(17);
            keyCodes[2] = this.loadRecordValue(18);
            keyCodes[3] = this.loadRecordValue(19);
            keyCodes[4] = this.loadRecordValue(20);
            keyCodes[5] = this.loadRecordValue(21);
            keyCodes[6] = this.loadRecordValue(22);
            // The seven stored codes are mapped through labelKeyCodes in record order 16 to 22.
            // That order feeds keyUp, keyDown, keyLeft, keyRight, keyAttack, keyJump and keyWeapon.
            keyUp = this.labelKeyCodes[keyCodes[0]];
            keyDown = this.labelKeyCodes[keyCodes[1]];
            keyLeft = this.labelKeyCodes[keyCodes[2]];
            keyRight = this.labelKeyCodes[keyCodes[3]];
            keyAttack = this.labelKeyCodes[keyCodes[4]];
            keyJump = this.labelKeyCodes[keyCodes[5]];
            keyWeapon = this.labelKeyCodes[keyCodes[6]];
            System.gc();
            gameVars[31] = this.loadRecordValue(7);
            gameVars[32] = this.loadRecordValue(8);
            this.loadImage(4);
            System.gc();
            gameVars[7] = 4;
            return;
        }
        if (gameVars[7] == 4) {

            try {
                // Step 4 cuts three sections from resourceData: the stats after a 4-byte header;
                // the entity table as a count, a word count per entry and big-endian words; and
                // the sprite definitions as row and column counts followed by words.
                this.entityStats = new byte[dataOffsets[2] - dataOffsets[1]];
                System.arraycopy(resourceData, dataOffsets[1] + 4, this.entityStats, 0, dataOffsets[2] - dataOffsets[1] - 4);
                gameVars[15] = (short)((resourceData[dataOffsets[3]] << 8) | (resourceData[dataOffsets[3] + 1] & 255));
                short lastWord = (short)((resourceData[dataOffsets[3] + 2] << 8) | (resourceData[dataOffsets[3] + 3] & 255));
                // Holds count * (lastWord + 1) values plus 10 spare. With 20 entities and lastWord
                // 3 that is 80 values and 90 slots.
                this.entityData = new short[gameVars[15] * (lastWord + 1) + 10];
                int idx = 0;
                for (int i = 0; i < (lastWord + 1) * gameVars[15]; i++) {
                    this.entityData[idx] = (short)(((resourceData[dataOffsets[3] + 4 + (i << 1)] & 255) << 8) | (resourceData[dataOffsets[3] + 5 + (i << 1)] & 255));
                    idx++;
                }
                // One row per table entry plus one; slot 0 is the player.
                this.entities = new short[gameVars[15] + 1][14];
                this.entityStates = new short[gameVars[15] + 1];
                gameVars[13] = (short)((resourceData[dataOffsets[4]] << 8) | (resourceData[dataOffsets[4] + 1] & 255));
                gameVars[14] = (short)((resourceData[dataOffsets[4] + 2] << 8) | (resourceData[dataOffsets[4] + 3] & 255));
                spriteDefs = new short[gameVars[13]][gameVars[14]];
                for (int i = 0; i < gameVars[13]; i++) {
                    for (int k = 0; k < gameVars[14]; k++) {
                        spriteDefs[i][k] = (short)(((resourceData[dataOffsets[4] + 4 + ((i * gameVars[14] + k) << 1)] & 255) << 8) | (resourceData[dataOffsets[4] + 5 + ((i * gameVars[14] + k) << 1)] & 255));
                    }
                }
            } catch (Exception ignored) {
            }

            System.gc();
            // A new back buffer replaces the constructor's, then the main menu opens.
            this.backBuffer = Image.createImage(gameVars[2], gameVars[3]);
            this.bufferGraphics = this.backBuffer.getGraphics();
            this.bufferGraphics.setFont(this.font);
            pushState(5);
            gameVars[7] = 0;
        }
    }

    /**
     * Runs stage select: a 3 by 3 grid drawn once into the back buffer, a blinking cursor, and the
     * rules that decide whether a pick starts the stage intro (state 60) or opens a purchase.
     */
    private void updateStageSelect() {
        this.bossSpawned = false;
        // Step 0 draws the grid with cell frames, names and a portrait for each stage whose bit
        // stage + 2 is still set in gameVars[46].
        if (gameVars[7] == 0) {
            playSound(1, -1);
            this.loadImage(3);
            gameVars[10] = 0;
            this.playerStart[0] = 0;
            this.playerStart[1] = 0;
            setClipScaled(this.bufferGraphics, 0, 0, 120, 120);
            this.bufferGraphics.setColor(0, 115, 239);
            fillRectScaled(this.bufferGraphics, 0, 0, 120, 120);
            drawMarker(this.bufferGraphics, 8, 12, 0);
            drawMarker(this.bufferGraphics, 48, 12, 0);
            drawMarker(this.bufferGraphics, 88, 12, 0);
            drawMarker(this.bufferGraphics, 8, 44, 0);
            drawMarker(this.bufferGraphics, 88, 44, 0);
            drawMarker(this.bufferGraphics, 8, 76, 0);
            drawMarker(this.bufferGraphics, 48, 76, 0);
            drawMarker(this.bufferGraphics, 88, 76, 0);
            drawMarker(this.bufferGraphics, 48, 44, 0);
            drawLabel(this.bufferGraphics, 8, 36, "火花人");
            drawLabel(this.bufferGraphics, 48, 36, "蛇人");
            drawLabel(this.bufferGraphics, 88, 36, "针刺人");
            drawLabel(this.bufferGraphics, 8, 68, "坚硬人");
            drawLabel(this.bufferGraphics, 88, 68, "陀螺人");
            drawLabel(this.bufferGraphics, 8, 100, "双子星人");
            drawLabel(this.bufferGraphics, 48, 100, "磁铁人");
            drawLabel(this.bufferGraphics, 88, 100, "影子人");
            if ((gameVars[46] & 4) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 12, 16, 0);
            }
            if ((gameVars[46] & 8) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 52, 16, 1);
            }
            if ((gameVars[46] & 16) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 92, 16, 2);
            }
            if ((gameVars[46] & 32) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 12, 48, 3);
            }
            if ((gameVars[46] & 64) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 92, 48, 4);
            }
            if ((gameVars[46] & 128) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 12, 80, 5);
            }
            if ((gameVars[46] & 256) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 52, 80, 6);
            }
            if ((gameVars[46] & 512) != 0) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 92, 80, 7);
            }
            // The centre cell shows the final stage by progress gameVars[63]: 8 and 9 change its
            // picture and name.
            if (gameVars[63] == 8) {
                drawSprite(this.bufferGraphics, 3, 16, 16, 52, 48, 9);
                drawLabel(this.bufferGraphics, 48, 68, "全能机器人");
            } else if (gameVars[63] == 9) {
                System.gc();
                System.gc();
                this.reloadImage(5, 13);
                drawSprite(this.bufferGraphics, 5, 16, 16, 52, 48, 21);
                System.gc();
                drawLabel(this.bufferGraphics, 48, 68, "威利博士");
                this.loadImage(3);
            } else {
                drawSprite(this.bufferGraphics, 3, 16, 16, 52, 48, 8);
            }
            setClipScaled(this.screenGraphics, 0, 0, 120, 120);
            this.screenGraphics.setColor(0, 0, 0);
            fillRectScaled(this.screenGraphics, 0, 0, 120, 120);
            gameVars[7] = 1;
            gameVars[37] = 4;
            gameVars[68] = 0;
            heldKeys = 0L;
            setSoftLabels("选择", this.texts[9]);
        }
        setClipScaled(this.screenGraphics, 0, 0, 120, 120);
        drawImageScaled(this.screenGraphics, this.backBuffer, 0, 0);
        if (gameVars[37] == 0) {
            drawMarker(this.screenGraphics, 8, 12, 1);
        }
        if (gameVars[37] == 1) {
            drawMarker(this.screenGraphics, 48, 12, 1);
        }
        if (gameVars[37] == 2) {
            drawMarker(this.screenGraphics, 88, 12, 1);
        }
        if (gameVars[37] == 3) {
            drawMarker(this.screenGraphics, 8, 44, 1);
        }
        if (gameVars[37] == 4) {
            drawMarker(this.screenGraphics, 48, 44, 1);
        }
        if (gameVars[37] == 5) {
            drawMarker(this.screenGraphics, 88, 44, 1);
        }
        if (gameVars[37] == 6) {
            drawMarker(this.screenGraphics, 8, 76, 1);
        }
        if (gameVars[37] == 7) {
            drawMarker(this.screenGraphics, 48, 76, 1);
        }
        if (gameVars[37] == 8) {
            drawMarker(this.screenGraphics, 88, 76, 1);
        }

        // Cursor gameVars[37] covers 0..8: up and down move by 3 inside the grid, left and right
        // stay in the row (index mod 3).
        if (gameVars[7] == 1) {

            if (this.checkKeyBit(keyUp) == 0 && gameVars[37] > 2) {
                heldKeys = 0L;
                gameVars[37] -= 3;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyDown) == 0 && gameVars[37] < 6) {
                heldKeys = 0L;
                gameVars[37] += 3;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyLeft) == 0 && gameVars[37] % 3 != 0) {
                heldKeys = 0L;
                gameVars[37]--;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyRight) == 0 && gameVars[37] % 3 != 2) {
                heldKeys = 0L;
                gameVars[37]++;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(8) == 0 || this.checkKeyBit(keyAttack) == 0 || this.leftSoftPressed) {
                this.leftSoftPressed = false;

                System.out.println("isTrial--> " + isPaused);
                System.out.println("isOpen--->" + hintsEnabled);
                // Until isPaused is set any stage may be picked and is kept in difficulty;
                // afterwards only that stage unless hintsEnabled, and any other pick opens the
                // purchase detail for subtype 0 when menuType is 1 or 2.
                if (!isPaused || hintsEnabled || difficulty == gameVars[37]) {
                    if (!isPaused) {
                        difficulty = (byte) gameVars[37];
                        this.saveProgress();
                    }

                    // Grid index to stage: 0 to 3 stay, 5 to 8 become 4 to 7, and the centre 4
                    // becomes stage 8.
                    gameVars[9] = (byte)gameVars[37];
                    if (gameVars[37] > 4) {
                        gameVars[9] = (byte)gameVars[37] - 1;
                    }

                    if (gameVars[37] == 4) {
                        gameVars[9] = 8;
                    }
                    // The centre needs gameVars[46] to be 0; in score mode a stage also needs its
                    // bit still set, except the final stage at progress 8 or 9.
                    if (gameVars[37] == 4 && gameVars[46] == 0 || gameVars[37] != 4) {
                        int unlocked = 0;
                        if ((gameVars[46] & 1 << gameVars[9] + 2) != 0) {
                            unlocked = 1;
                        }
                        if (gameVars[30] != 1 || unlocked == 1 || (gameVars[63] == 8 || gameVars[63] == 9) && gameVars[9] == 8) {
                            GameCanvas self = this;
                            SoundManager.stopMidi();
                            gameVars[4] = 60;
                            heldKeys = 0L;
                            gameVars[7] = 0;
                            System.gc();
                            System.gc();

                            // Slot 0 of weaponEnergy is left as it was.
                            for (int i = 1; i < 12; i++) {
                                weaponEnergy[i] = 80;
                            }
                        }
                    }
                } else {

                    if (this.menuType == 2) {
                        gameVars[4] = 2000;
                        this.spawnType = 3;

                        this.spawnSubtype = 0;
                        this.serviceInfo.updateSentCounts(this.gold, 2);
                    }

                    if (this.menuType == 1) {
                        gameVars[4] = 2000;
                        this.spawnType = 3;

                        this.spawnSubtype = 0;
                        this.serviceInfo.updateSentCounts(this.highScore, 5);
                    }
                }
            }
        }
        // Toggles gameVars[68] between 0 and 1 each frame so drawMarker blinks the cursor.
        gameVars[68]++;
        if (gameVars[68] > 1) {
            gameVars[68] = 0;
        }
    }

    /**
     * Plays a stage's boss intro on the counter gameVars[22], then at 80 resets the player and
     * loads the stage's first level in state 70.
     */
    private void updateStageIntro() {

        // Pairs of image slot and frame, 14 shorts per stage for 7 poses, read at stage * 14 +
        // pose * 2.
        short[] introFrames = new short[]{5, 28, 5, 32, 5, 33, 5, 32, 5, 33, 5, 32, 5, 28, 5, 23, 5, 38, 5, 38, 5, 38, 5, 38, 5, 31, 5, 31, 5, 32, 5, 32, 5, 32, 5, 32, 5, 32, 5, 34, 5, 34, 5, 20, 5, 19, 5, 20, 5, 19, 5, 20, 5, 19, 5, 20, 5, 35, 5, 36, 5, 37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 18, 5, 30, 5, 19, 5, 19, 5, 19, 5, 19, 5, 19, 5, 29, 5, 28, 5, 27, 5, 30, 5, 30, 5, 30, 5, 30, 5, 32, 5, 33, 5, 34, 5, 34, 5, 34, 5, 34, 5, 34, 5, 29, 5, 29, 5, 29, 5, 29, 5, 29, 5, 29, 5, 29};
        if (gameVars[7] == 0) {
            drawBackdrop(this.bufferGraphics);
            setClipScaled(this.bufferGraphics, 0, 0, 120, 120);
            this.bufferGraphics.setColor(57, 190, 255);
            fillRectScaled(this.bufferGraphics, 0, 45, 120, 30);
            this.bufferGraphics.setColor(255, 255, 255);
            fillRectScaled(this.bufferGraphics, 0, 44, 120, 1);
            fillRectScaled(this.bufferGraphics, 0, 75, 120, 1);
            setSoftLabels(" ", " ");
            gameVars[7] = 1;
            gameVars[22] = 0;
            onLadder = 0;

            // Normal stages load tile sheet 5 + stage and play the intro jingle; the final stage
            // starts the counter at 80, which skips the intro.
            if ((gameVars[63] != 8 && gameVars[63] != 9) || gameVars[9] != 8) {

                this.reloadImage(5, 5 + gameVars[9]);
                playSound(2, 1);
            } else {
                if (gameVars[63] == 8) {

                    this.reloadImage(5, 8);
                } else {

                    this.reloadImage(5, 5 + gameVars[9]);
                }

                gameVars[22] = 80;
            }
        }
        if (gameVars[7] > 0) {
            // At 80 the stage starts: state reset, player image, starting level per stage,
            // collected pickups cleared, then entities and the level.
            if (gameVars[22] >= 80) {

                gameVars[36] = 0;
                this.resetState();
                spriteDefs[this.entities[0][0]][7] = 0;
                gameVars[7] = 0;
                pushState(70);

                System.gc();
                this.loadPlayerImage(0);
                switch (gameVars[9]) {
                    case 1:
                        gameVars[10] = 7;
                        break;
                    case 2:
                        gameVars[10] = 14;
                        break;
                    case 3:
                        gameVars[10] = 20;
                        break;
                    case 4:
                        gameVars[10] = 27;
                        break;
                    case 5:
                        gameVars[10] = 35;
                        break;
                    case 6:
                        gameVars[10] = 42;
                        break;
                    case 7:
                        gameVars[10] = 50;
                        break;
                    case 8:
                        // Progress 8 plays level 56 with stage number 3; progress 9 plays level
                        // 57.
                        if (gameVars[63] == 8) {
                            gameVars[10] = 56;
                            gameVars[9] = 3;
                        }
                        if (gameVars[63] == 9) {
                            gameVars[10] = 57;
                        }
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < collected.length; i++) {
                    collected[i] = 0;
                }
                this.reloadSprites();

                this.loadLevel(gameVars[10]);
                System.gc();

                // The player's x is the low byte of playerStart[0], read once the level is loaded.
                this.entities[0][2] = (short)(this.playerStart[0] & 255);
            } else {
                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                drawImageScaled(this.screenGraphics, this.backBuffer, 0, 0);
                int spriteW = 16;
                int spriteH = 16;
                // For 8 frames the portrait drops from the top (y = counter * 8 - 15), then stands
                // at 66 - height.
                if (gameVars[22] < 8) {
                    if (gameVars[9] == 2) {
                        spriteW = 16;
                        spriteH = 20;
                    }
                    if (gameVars[9] == 3) {
                        spriteW = 20;
                        spriteH = 20;
                    }
                    drawSprite(this.screenGraphics, introFrames[gameVars[9] * 14 + (gameVars[36] << 1)], spriteW, spriteH, 52, (gameVars[22] << 3) - 15, introFrames[gameVars[9] * 14 + (gameVars[36] << 1) + 1]);
                } else {
                    if (gameVars[9] == 2) {
                        spriteW = 16;
                        spriteH = 20;
                    }
                    if (gameVars[9] == 3) {
                        spriteW = 20;
                        spriteH = 20;
                    }
                    drawSprite(this.screenGraphics, introFrames[gameVars[9] * 14 + (gameVars[36] << 1)], spriteW, spriteH, 52, 66 - spriteH, introFrames[gameVars[9] * 14 + (gameVars[36] << 1) + 1]);
                }

                if (gameVars[22] >= 40) {
                    if (gameVars[63] == 9 && gameVars[9] == 8) {
                        drawCenteredLabel(this.screenGraphics, 68, bossNames[9]);
                    } else {
                        drawCenteredLabel(this.screenGraphics, 68, bossNames[gameVars[9]]);
                    }
                }
                // The pose advances at 50 and then every second frame from 54 until pose 6.
                if (gameVars[22] == 50) {
                    gameVars[36]++;
                }
                if (gameVars[22] >= 54 && (gameVars[22] - 54) % 2 == 0 && gameVars[36] < 6) {
                    gameVars[36]++;
                }

                // Select jumps to the last intro frame.
                if (this.checkKeyBit(8) == 0) {
                    heldKeys = 0L;
                    gameVars[22] = 79;
                    GameCanvas self = this;
                    SoundManager.stopMidi();
                }
                gameVars[22]++;
            }
        }
        // After the first intro isPaused is set and saved.
        if (!isPaused) {

            isPaused = true;

            this.saveProgress();
        }
    }

   /**
    * Draws and runs two overlays on the play view: state 180 is the pause menu with sound, help,
    * stage select and main menu, and state 80 the weapon screen with energy bars and the selected
    * weapon's text. The weapon screen also runs the tank refill while gameVars[7] is 2.
    */
   private void updatePlayMenus() {
      // gameVars[7] is 0 only on the first frame of a screen. Soft labels are set once here, and
      // gameVars[7] becomes 1 further down.
      if (gameVars[7] == 0) {
         if (gameVars[4] == 180) {
            SoundManager.stopMidi();
            this.setSoftLabels("确定", "返回");
         } else {
            // The weapon screen keeps the weapon in use in gameVars[22] so that cancelling
            // restores it.
            gameVars[22] = gameVars[24];
            this.setSoftLabels(" ", this.texts[9]);
         }
      }

      // The back buffer is drawn twice, 120 apart and shifted left by gameVars[55] % 120, so it wraps
      // across the view. For example, 130 draws the copies at -10 and 110.
      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      this.screenGraphics.setColor(0, 0, 0);
      fillRectScaled(this.screenGraphics, 0, 0, 120, 120);
      if (gameVars[43] == 0) {
         drawImageScaled(this.screenGraphics, this.backBuffer, 0 - gameVars[55] % 120, 0);
         drawImageScaled(this.screenGraphics, this.backBuffer, 120 - gameVars[55] % 120, 0);
      }

      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      this.screenGraphics.setColor(0, 0, 255);
      fillRectScaled(this.screenGraphics, 12, 8, 96, 106);
      this.screenGraphics.setColor(0, 0, 255);
      fillRectScaled(this.screenGraphics, 12, 8, 96, 106);
      drawSprite(this.screenGraphics, 2, 8, 8, 8, 4, 16);
      drawSprite(this.screenGraphics, 2, 8, 8, 104, 4, 17);
      drawSprite(this.screenGraphics, 2, 8, 8, 8, 108, 18);
      drawSprite(this.screenGraphics, 2, 8, 8, 104, 108, 19);

      for(int i = 0; i < 11; ++i) {
         drawSprite(this.screenGraphics, 2, 8, 8, (i << 3) + 16, 4, 20);
         drawSprite(this.screenGraphics, 2, 8, 8, (i << 3) + 16, 108, 23);
      }

      for(int i = 0; i < 12; ++i) {
         drawSprite(this.screenGraphics, 2, 8, 8, 8, i * 8 + 12, 21);
         drawSprite(this.screenGraphics, 2, 8, 8, 104, i * 8 + 12, 22);
      }

      if (gameVars[4] != 180) {
         // Loads the player image only when it is not already loaded.
         if (this.images[1] == null) {
            loadPlayerImage(0);
         }

         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 0);
         this.screenGraphics.fillRect(56, 24, 61, 16);
         this.screenGraphics.setColor(255, 255, 255);

         // Health bars are in device pixels, one 2-pixel bar per point at 3-pixel spacing.
         for(int i = 0; i < this.entities[0][4]; ++i) {
            this.screenGraphics.fillRect(57 + i * 3, 25, 2, 14);
         }

         // A set bit i in gameVars[46] hides slot i, both its bar here and its icon below. Bits 0 and
         // 1 are never tested, so slots 0 and 1 always show.
         if ((gameVars[46] & 4) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 48, 61, 16);
            this.screenGraphics.setColor(255, 255, 0);

            for(int i = 0; i < weaponEnergy[2] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 49, 2, 14);
            }
         }

         if ((gameVars[46] & 8) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 48, 61, 16);
            this.screenGraphics.setColor(0, 255, 0);

            // Some bars use (energy + 3) / 4 and round up, others energy / 4; 80 gives 20 bars
            // either way.
            for(int i = 0; i < (weaponEnergy[3] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 49, 2, 14);
            }
         }

         if ((gameVars[46] & 16) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 72, 61, 16);
            this.screenGraphics.setColor(160, 60, 0);

            for(int i = 0; i < (weaponEnergy[4] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 73, 2, 14);
            }
         }

         if ((gameVars[46] & 32) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 72, 61, 16);
            this.screenGraphics.setColor(0, 0, 255);

            for(int i = 0; i < weaponEnergy[5] / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 73, 2, 14);
            }
         }

         if ((gameVars[46] & 64) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 96, 61, 16);
            this.screenGraphics.setColor(128, 128, 128);

            for(int i = 0; i < weaponEnergy[6] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 97, 2, 14);
            }
         }

         if ((gameVars[46] & 128) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 96, 61, 16);
            this.screenGraphics.setColor(0, 255, 255);

            for(int i = 0; i < weaponEnergy[7] / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 97, 2, 14);
            }
         }

         if ((gameVars[46] & 256) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 120, 61, 16);
            this.screenGraphics.setColor(255, 100, 0);

            for(int i = 0; i < weaponEnergy[8] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 121, 2, 14);
            }
         }

         if ((gameVars[46] & 512) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 120, 61, 16);
            this.screenGraphics.setColor(255, 0, 255);

            for(int i = 0; i < (weaponEnergy[9] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 121, 2, 14);
            }
         }

         if ((gameVars[46] & 1024) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 144, 61, 16);
            this.screenGraphics.setColor(255, 0, 0);

            for(int i = 0; i < (weaponEnergy[10] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 145, 2, 14);
            }
         }

         if ((gameVars[46] & 2048) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 144, 61, 16);
            this.screenGraphics.setColor(255, 0, 0);

            for(int i = 0; i < (weaponEnergy[11] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 145, 2, 14);
            }
         }
      } else {
         drawCenteredLabel(this.screenGraphics, 20, "====菜单====");
         if (gameVars[31] == 0) {
            drawOutlinedText(this.screenGraphics, 34, 40, "音效 开");
         } else {
            drawOutlinedText(this.screenGraphics, 34, 40, "音效 关");
         }

         drawOutlinedText(this.screenGraphics, 34, 60, "帮助说明");
         if (gameVars[30] == 1) {
            // disabled entry: grey text with a black shadow
            Graphics graphics = this.screenGraphics;
            String label = "回选关";
            int y = 70;
            int x = 34;
            // When gameVars[1] is 1, the entry moves to (68, 140) instead of (34, 70).
            if (gameVars[1] == 1) {
               x = 68;
               y = 140;
            }

            graphics.setFont(menuFont);
            graphics.setColor(0);
            graphics.drawString(label, x + 1, y + 1, 0);
            graphics.drawString(label, x, y + 1, 0);
            graphics.drawString(label, x + 1, y, 0);
            graphics.setColor(6710886);
            graphics.drawString(label, x, y, 0);
         } else {
            drawOutlinedText(this.screenGraphics, 34, 70, "回选关");
         }

         drawOutlinedText(this.screenGraphics, 34, 80, "回主菜单");
      }

      if (gameVars[7] != 2) {
         gameVars[7] = 1;
      }

      if (toggleDelay > 0) {
         --toggleDelay;
      }

      // Step 2 refills health by one per frame with sound 17 until 20, after a tank is used.
      if (gameVars[7] == 2) {
         if (this.entities[0][4] < 20) {
            playSound(17, 1);
            this.entities[0][4]++;
            this.screenGraphics.setColor(255, 255, 255);

            for(int i = 0; i < this.entities[0][4]; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 25, 2, 14);
            }
         } else {
            gameVars[7] = 1;
         }
      }

      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      if (gameVars[4] == 180) {
         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 24, 40, 8, 48);
         int offsetY = (this.screenGraphics.getFont().getHeight() * this.fontScaleNum / this.fontScaleDen - 8) / 2;
         // Rows of gameVars[23]: 0 sound, 2 help, 3 stage select, 4 main menu; navigation skips
         // row 1.
         switch(gameVars[23]) {
         case 0:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 40, 31);
            break;
         case 1:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 50, 31);
            break;
         case 2:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 60, 31);
            break;
         case 3:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 70, 31);
            break;
         case 4:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 80, 31);
         }

         if (checkKeyBit(1) == 0) {
            this.heldKeys = 0L;
            gameVars[23]--;
            // Skips row 3 while gameVars[30] is 1, wraps -1 to 4, and steps over the empty row 1.
            if (gameVars[23] == 3 && gameVars[30] == 1) {
               gameVars[23]--;
            }

            if (gameVars[23] == -1) {
               gameVars[23] = 4;
            }

            if (gameVars[23] == 1) {
               gameVars[23] = 0;
            }
         }

         if (checkKeyBit(6) == 0) {
            this.heldKeys = 0L;
            gameVars[23]++;
            if (gameVars[23] == 3 && gameVars[30] == 1) {
               gameVars[23]++;
            }

            if (gameVars[23] == 5) {
               gameVars[23] = 0;
            }

            if (gameVars[23] == 1) {
               gameVars[23] = 2;
            }
         }

         if (checkKeyBit(2) == 0 || checkKeyBit(5) == 0 || checkKeyBit(8) == 0) {
            if (gameVars[23] == 0) {
               this.heldKeys = 0L;
               // Stops the MIDI when gameVars[31] is 1 before the toggle, which turns it into 0.
               if (gameVars[31] == 1) {
                  SoundManager.stopMidi();
               }

               gameVars[31]++;
               if (gameVars[31] > 1) {
                  gameVars[31] = 0;
               }

               saveRecordValue(7, gameVars[31]);
            }

            // Row 1 toggles vibration (record 8).
            if (gameVars[23] == 1) {
               this.heldKeys = 0L;
               gameVars[32]++;
               if (gameVars[32] == 2) {
                  gameVars[32] = 0;
               }

               saveRecordValue(8, gameVars[32]);
            }

            toggleDelay = 1;
         }

         // The toggle block above clears heldKeys, so select on the sound row toggles once there
         // and fails this key check; the left softkey (leftSoftPressed) toggles here.
         if (checkKeyBit(8) == 0 || this.leftSoftPressed) {
            this.leftSoftPressed = false;
            this.heldKeys = 0L;
            if (gameVars[23] == 0) {
               gameVars[31]--;
               if (gameVars[31] == 1) {
                  SoundManager.stopMidi();
               }

               if (gameVars[31] == -1) {
                  gameVars[31] = 1;
               }

               saveRecordValue(7, gameVars[31]);
            }

            // Opening help resets gameVars[7], so the next screen sets its labels again.
            if (gameVars[23] == 2) {
               pushState(170);
               gameVars[7] = 0;
               gameVars[23] = 0;
               return;
            }

            // Stage select is offered only outside score mode.
            if (gameVars[23] == 3 && gameVars[30] != 1) {
               riding = 0;
               setClipScaled(this.screenGraphics, 0, 0, 120, 120);
               // Clears only bit 60 of heldKeys and keeps the other bits.
               this.heldKeys &= 0xefffffffffffffffL;
               pushState(50);
               gameVars[7] = 0;
               gameVars[29] = 0;
               gameVars[64] = 0;
               gameVars[37] = 4;
               gameVars[23] = 0;
               return;
            }

            // Main menu goes through the confirmation state 996.
            if (gameVars[23] == 4) {
               gameVars[4] = 996;
               return;
            }
         }
      } else {
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 12, 8, 16, 104);
         fillRectScaled(this.screenGraphics, 60, 8, 5, 104);
         fillRectScaled(this.screenGraphics, 12, 80, 80, 32);
         drawSprite(this.screenGraphics, 2, 8, 8, 20, 12, 37);
         // Tank icon with the tank count gameVars[16] beside it.
         drawSprite(this.screenGraphics, 1, 8, 8, 64, 12, 118);
         if ((gameVars[46] & 4) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 24, 38);
         }

         if ((gameVars[46] & 8) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 24, 39);
         }

         if ((gameVars[46] & 16) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 36, 40);
         }

         if ((gameVars[46] & 32) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 36, 41);
         }

         if ((gameVars[46] & 64) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 48, 42);
         }

         if ((gameVars[46] & 128) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 48, 43);
         }

         if ((gameVars[46] & 256) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 60, 44);
         }

         if ((gameVars[46] & 512) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 60, 45);
         }

         if ((gameVars[46] & 1024) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 72, 46);
         }

         if ((gameVars[46] & 2048) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 72, 47);
         }

         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 78, 14, 6, 4);
         drawLabel(this.screenGraphics, 74, 14, "=" + gameVars[16]);
         // Three strings per weapon from texts[16 + weapon * 3]: the title and two description
         // lines.
         String title = this.texts[16 + (gameVars[24] << 1) + gameVars[24]];
         String detail1 = this.texts[16 + (gameVars[24] << 1) + gameVars[24] + 1];
         String detail2 = this.texts[16 + (gameVars[24] << 1) + gameVars[24] + 2];
         Graphics g = this.screenGraphics;
         g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         setClipScaled(g, 0, 0, 120, 120);
         // white outline around the red item title
         g.setColor(255, 255, 255);
         g.drawString(title, 28, 169, 0);
         g.drawString(title, 29, 169, 0);
         g.drawString(title, 29, 168, 0);
         g.drawString(title, 29, 167, 0);
         g.drawString(title, 28, 167, 0);
         g.drawString(title, 27, 167, 0);
         g.drawString(title, 27, 168, 0);
         g.drawString(title, 27, 169, 0);
         g.setColor(255, 0, 0);
         g.drawString(title, 28, 168, 0);
         drawOutlinedText(g, 18, 93, detail1);
         drawOutlinedText(g, 18, 103, detail2);
         g.setFont(this.font);
         // Cursor for weapon slots: even slots in the left column, odd ones in the right, rows 12
         // apart.
         if (gameVars[24] == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 12, 31);
         }

         if (gameVars[24] == 1) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 12, 31);
         }

         if (gameVars[24] == 2) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 24, 31);
         }

         if (gameVars[24] == 3) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 24, 31);
         }

         if (gameVars[24] == 4) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 36, 31);
         }

         if (gameVars[24] == 5) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 36, 31);
         }

         if (gameVars[24] == 6) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 48, 31);
         }

         if (gameVars[24] == 7) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 48, 31);
         }

         if (gameVars[24] == 8) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 60, 31);
         }

         if (gameVars[24] == 9) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 60, 31);
         }

         if (gameVars[24] == 10) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 72, 31);
         }

         if (gameVars[24] == 11) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 72, 31);
         }

         // Input waits while a refill runs.
         if (gameVars[7] == 2) {
            return;
         }

         if (checkKeyBit(8) == 0 || checkKeyBit(keyAttack) == 0) {
            this.heldKeys = 0L;
            // Slot 1 spends one gameVars[16] to start the refill and does nothing when the count is 0.
            // It never leaves the screen.
            if (gameVars[24] == 1) {
               if (gameVars[16] > 0) {
                  gameVars[16]--;
                  gameVars[7] = 2;
                  return;
               }

               return;
            }

            if (gameVars[24] != 11) {
               riding = 0;
            }

            // Choosing a weapon returns to the saved state and loads its palette.
            this.setSoftLabels(this.texts[67], this.texts[68]);
            gameVars[23] = gameVars[24];
            pushState(gameVars[5]);
            // Slot 11 shares the player image and cursor value of slot 10.
            if (gameVars[23] > 10) {
               gameVars[23] = 10;
            }

            int weapon;
            if ((weapon = gameVars[23]) == 11) {
               weapon = 10;
            }

            // Frees memory before the player image is loaded.
            System.gc();
            loadPlayerImage(weapon);
            gameVars[22] = 0;
            return;
         }

         // && binds tighter than ||, so keyJump != keyUp guards only the third key test.
         if (checkKeyBit(keyWeapon) == 0 || checkKeyBit(61) == 0 || checkKeyBit(keyJump) == 0 && keyJump != keyUp) {
            this.setSoftLabels(this.texts[67], this.texts[68]);
            this.heldKeys = 0L;
            pushState(gameVars[5]);
            // Cancel restores the weapon saved on entry.
            gameVars[24] = gameVars[22];
            gameVars[22] = 0;
            if (gameVars[24] == 11) {
               loadPlayerImage(gameVars[24] - 1);
               return;
            }

            loadPlayerImage(gameVars[24]);
            return;
         }

         // Up moves by two within a column, wrapping -1 to 11 and -2 to 10; a hidden slot is
         // passed over downward, falling back to 0. E.g. from 6 with 4 and 2 hidden, the search
         // goes 4, 2 and ends at 0.
         if (checkKeyBit(keyUp) == 0) {
            this.heldKeys = 0L;
            gameVars[18] = 1;
            gameVars[24] -= 2;
            if (gameVars[24] == -1) {
               gameVars[24] = 11;
            }

            if (gameVars[24] == -2) {
               gameVars[24] = 10;
            }

            int selected = gameVars[24];
            if ((gameVars[46] & 1 << selected) != 0) {
               int i;
               for(i = gameVars[24]; i > 0; i -= 2) {
                  if ((gameVars[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     gameVars[24] = i;
                     break;
                  }
               }

               if (i == 0 || i == -1) {
                  gameVars[24] = 0;
               }
            }

            playSound(24, 1);
         }

         // Down mirrors up: 12 wraps to 0 and 13 to 1, and a hidden slot is passed over upward;
         // e.g. from 8 with 10 hidden the search reaches 12 and falls back to 0.
         if (checkKeyBit(keyDown) == 0) {
            this.heldKeys = 0L;
            gameVars[18] = 1;
            gameVars[24] += 2;
            if (gameVars[24] == 12) {
               gameVars[24] = 0;
            }

            if (gameVars[24] == 13) {
               gameVars[24] = 1;
            }

            int selected = gameVars[24];
            if ((gameVars[46] & 1 << selected) != 0) {
               int i;
               for(i = gameVars[24]; i < 12; i += 2) {
                  if ((gameVars[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     gameVars[24] = i;
                     break;
                  }
               }

               if (i == 12) {
                  gameVars[24] = 0;
               }

               if (i == 13) {
                  gameVars[24] = 1;
               }
            }

            playSound(24, 1);
         }

         // Left and right step by one, wrapping at 0 and 11, and skip hidden slots in the press
         // direction; left always finds slot 1 at worst, right falls back to 0.
         if (checkKeyBit(keyLeft) == 0) {
            this.heldKeys = 0L;
            gameVars[18] = 1;
            gameVars[24]--;
            if (gameVars[24] == -1) {
               gameVars[24] = 11;
            }

            int selected = gameVars[24];
            if ((gameVars[46] & 1 << selected) != 0) {
               for(int i = gameVars[24]; i > 0; --i) {
                  if ((gameVars[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     gameVars[24] = i;
                     break;
                  }
               }
            }

            playSound(24, 1);
         }

         if (checkKeyBit(keyRight) == 0) {
            this.heldKeys = 0L;
            gameVars[18] = 1;
            gameVars[24]++;
            if (gameVars[24] == 12) {
               gameVars[24] = 0;
            }

            int selected = gameVars[24];
            if ((gameVars[46] & 1 << selected) != 0) {
               int i;
               for(i = gameVars[24]; i < 12; ++i) {
                  if ((gameVars[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     gameVars[24] = i;
                     break;
                  }
               }

               if (i == 12) {
                  gameVars[24] = 0;
               }
            }

            playSound(24, 1);
         }
      }

   }

    /**
     * Runs one play frame: timers, then either a scripted phase (drop-in, room entry, stage clear,
     * death) or the normal update of entities, firing, jumping, ladders, walking, hazards and
     * exits; then it draws the view, entities, player and bars, and last checks the key that opens
     * the weapon screen.
     */
    private void updateFrame() {
        short playerSpriteType = entities[0][0];  // 玩家精灵类型ID
        gameVars[26] = 0;
        if (gameVars[24] == 4 && cooldown != 0) {
            cooldown--;
        }
        // gameVars[49] is weapon 6's timer and gameVars[50] the summon's lifetime in frames.
        if (gameVars[49] != 0) {
            gameVars[49]--;
        }
        if (gameVars[50] != 0) {
            gameVars[50]--;
            // 计时归零时释放已召唤的实体
            if (gameVars[50] == 0 && gameVars[66] != 0 && (gameVars[24] == 10 || gameVars[24] == 11)) {
                releaseEntity(gameVars[66]);
            }
        }
        // 动画帧在0/1间循环
        if (++animFrame >= 2) {
            animFrame = 0;
        }
        // Cleared each frame; updateEntity sets it again while an entity with flag 0x1000 is
        // active.
        gameVars[43] = 0;
        // Releasing the jump key re-arms jumping. jumpLatched is set when a jump or slide starts,
        // so holding the key never chains jumps.
        if (checkKeyBit(keyJump) == -1) {
            jumpLatched = 0;
        }
        // gameVars[20] blocks repeated fire: it stays 1 after a shot until attack is released, but
        // weapon 4 clears it every frame and so fires while held.
        if (checkKeyBit(keyAttack) == -1 || gameVars[24] == 4) {
            gameVars[20] = 0;
        }
        // State 90 only shows the view.
        if (gameVars[4] == 90) {
            setClipScaled(screenGraphics, 0, 0, 120, 120);
            drawImageScaled(screenGraphics, backBuffer, 0 - gameVars[55] % 120, 0);
            drawImageScaled(screenGraphics, backBuffer, 120 - gameVars[55] % 120, 0);
            return;
        }
        // 初次进入场景
        if (gameVars[7] == 0) {
            if (gameVars[31] == 0 && entities[0][4] > 0 && gameVars[4] == 70) {
                if ((tileMap[0] & 0xff) == 240) {
                    playSound(12, -1);
                } else {
                    playSound(3 + gameVars[9], -1);
                }
            }
            gameVars[55] = 0;
            gameVars[22] = 0;
            if (gameVars[10] >= 58) {
                reloadImage(5, 13);
            }
            drawMap();
            if (gameVars[10] >= 58) {
                reloadImage(5, gameVars[10] - 53);
            }
            gameVars[7] = 1;
            jumpPhase = 0;
            return;
        }
        // 场景结束后的状态转移与存档
        if (gameVars[7] == 2) {
            if (gameVars[4] == 190) {
                gameVars[62] = 0;
                jumpPhase = 0;
                pushState(200);
            } else {
                pushState(120);
                if (gameVars[9] != 8) {
                    if ((gameVars[46] & 1 << gameVars[9] + 2) == 0) {
                        pushState(50);
                    } else {
                        gameVars[63]++;
                        gameVars[46] &= gameVars[46] ^ 1 << gameVars[9] + 2;
                        if (gameVars[63] == 4) {
                            gameVars[46] ^= 0x800;
                        }
                    }
                    if (gameVars[30] != 1) {
                        saveRecordValue(23, gameVars[63]);
                        saveRecordValue(5, gameVars[46]);
                        saveRecordValue(6, gameVars[16]);
                    }
                    if (scores[0] > scores[1] && gameVars[30] == 1) {
                        saveRecordValue(4, scores[0]);
                    }
                }
            }
            gameVars[7] = 0;
            gameVars[29] = 0;
            gameVars[28] = 0;
            gameVars[37] = 4;
            System.gc();
            return;
        }
        // 过关演示
        if (gameVars[4] == 140 || gameVars[4] == 190) {
            gameVars[29]++;
            if (gameVars[29] == 40) {
                playSound(13, 1);
                gameVars[68] = 0;
            }
            if (gameVars[29] >= 230 || gameVars[29] == 110 || gameVars[29] == 30 && gameVars[9] == 8) {
                if (gameVars[10] == 56) {
                    gameVars[63] = 9;
                }
                if (gameVars[9] != 8) {
                    gameVars[7] = 2;
                    if (gameVars[30] != 1) {
                        saveRecordValue(5, gameVars[46]);
                        saveRecordValue(6, gameVars[16]);
                    }
                    if (scores[0] > scores[1] && gameVars[30] == 1) {
                        saveRecordValue(4, scores[0]);
                    }
                    return;
                }
                if (gameVars[10] >= 58) {
                    reloadImage(5, 13);
                    tileMap[12 * gameVars[53] + 15] = 7;
                    tileMap[13 * gameVars[53] + 15] = 7;
                    tileMap[14 * gameVars[53] + 15] = 7;
                    tileMap[15 * gameVars[53] + 15] = 7;
                    drawSprite(bufferGraphics, 5, 8, 8, 112, 64, 7);
                    drawSprite(bufferGraphics, 5, 8, 8, 112, 72, 7);
                    drawSprite(bufferGraphics, 5, 8, 8, 112, 80, 7);
                    drawSprite(bufferGraphics, 5, 8, 8, 112, 88, 7);
                    gameVars[64] = 0;
                    gameVars[28] = 0;
                    if (gameVars[10] != 66) {
                        gameVars[29] = 0;
                        gameVars[4] = 20;
                        setSoftLabels(texts[67], texts[68]);
                    }
                }
                if (gameVars[29] >= 230) {
                    pushState(190);
                    gameVars[7] = 2;
                }
                if (gameVars[10] < 66) {
                    setSoftLabels(texts[67], texts[68]);
                    playSound(3 + gameVars[9], -1);
                    gameVars[29] = 0;
                    gameVars[28] = 0;
                    gameVars[4] = 20;
                }
            }
            if (gameVars[29] >= 90) {
                if (gameVars[29] == 90) {
                    playSound(16, 1);
                }
                setClipScaled(screenGraphics, 0, 0, 120, 120);
                drawImageScaled(screenGraphics, backBuffer, 0 - gameVars[55] % 120, 0);
                drawImageScaled(screenGraphics, backBuffer, 120 - gameVars[55] % 120, 0);
                if (gameVars[68] != 15) {
                    drawSprite(screenGraphics, 1, 8, 8, entities[0][2], entities[0][3] - (gameVars[68] << 3) - 8, 120);
                    drawSprite(screenGraphics, 1, 8, 8, entities[0][2], entities[0][3] - (gameVars[68] << 3) - 16, 120);
                    gameVars[68]++;
                }
                if (gameVars[29] >= 180) {
                    setClipScaled(screenGraphics, 0, 0, 120, 120);
                    screenGraphics.setColor(0, 0, 0);
                    fillRectScaled(screenGraphics, 0, 100, 120, 20);
                    drawCenteredLabel(screenGraphics, 102, "\u5f88\u9057\u61be...\u53c8\u88ab\u5a01\u5229\u9003\u4e86!");
                    return;
                }
                if (gameVars[29] >= 120) {
                    setClipScaled(screenGraphics, 0, 0, 120, 120);
                    screenGraphics.setColor(0, 0, 0);
                    fillRectScaled(screenGraphics, 0, 100, 120, 20);
                    drawCenteredLabel(screenGraphics, 102, "\u4f60\u4e0d\u8981\u7d27\u5427?\u6d1b\u514b!");
                }
                return;
            }
        }
        // 通常游戏逻辑
        if (gameVars[67] == 0) {
            if (gameVars[64] != 6 && gameVars[28] > 16 && gameVars[10] != 56) {
                setClipScaled(bufferGraphics, 0, 0, 120, 120);
                if ((tileMap[0] & 0xff) == 240 && gameVars[10] != 66) {
                    playSound(23, 1);
                    gameVars[64]++;
                    tileMap[(gameVars[64] / 2 + 4 + 8) * gameVars[53] + 1] = 0;
                    drawSprite(bufferGraphics, 5, 8, 8, 0, gameVars[64] / 2 + 8 << 3, 0);
                    if (gameVars[9] == 8 && gameVars[10] != 16) {
                        tileMap[(gameVars[64] / 2 + 4 + 8) * gameVars[53] + 15] = 0;
                        drawSprite(bufferGraphics, 5, 8, 8, 112, gameVars[64] / 2 + 8 << 3, 0);
                    }
                }
            }
            if (gameVars[4] == 100 || gameVars[4] == 130) {
                heldKeys &= 0xdfffffffffffffffL;
                gameVars[28]++;
                if (gameVars[28] > 21) {
                    gameVars[25] = 0;
                    if (gameVars[4] == 100) {
                        playSound(17, 1);
                        gameVars[38]++;
                        if (gameVars[10] == 66 && bossSlot != 0) {
                            entities[bossSlot][4]++;
                        }
                        if (gameVars[28] > 40) {
                            setSoftLabels(texts[67], texts[68]);
                            if (gameVars[4] == 100) {
                                gameVars[4] = 110;
                            }
                            if (bossSlot != 0) {
                                playSound(12, -1);
                            }
                        }
                    }
                    if (gameVars[4] == 130 && gameVars[28] > 120) {
                        setSoftLabels(texts[67], texts[68]);
                        gameVars[4] = 20;
                        for (int row = 14; row < 19; row++) {
                            for (int column = 7; column < 11; column++) {
                                tileMap[row * gameVars[53] + column] = 7;
                                drawSprite(bufferGraphics, 5, 8, 8, column - 1 << 3, row - 4 << 3, 7);
                            }
                        }
                        gameVars[28] = 0;
                        spawnEntity((short) 58, (short) 104, 108);
                    }
                }
                if (gameVars[28] < 6) {
                    if (gameVars[5] != 210 && bossSlot == 0) {
                        gameVars[25] = 0;
                        gameVars[25] = 5;
                        entities[0][2] += 2;
                    } else {
                        gameVars[25] = 0;
                    }
                } else {
                    gameVars[25] = 0;
                    if (gameVars[10] < 10) {
                        animStep = 0;
                        updatePlayerSprite();
                    }
                }
            }
            // 更新所有实体并统计活跃数
            gameVars[21] = 0;
            for (int slot = 1; slot < gameVars[15]; slot++) {
                short[] entity;
                if ((entity = entities[slot])[5] == -1) {
                    entity[5] = 0;
                }
                if (entity[5] == 1) {
                    if (gameVars[48] == slot) {
                        if (checkKeyBit(keyUp) == 0) {
                            entity[3]--;
                        }
                        if (checkKeyBit(keyDown) == 0) {
                            entity[3]++;
                        }
                    }
                    if (entity[11] != 0) {
                        entity[11]--;
                    }
                    if (gameVars[4] != 100) {
                        updateEntity(slot);
                        updateActor(slot);
                    }
                    // gameVars[21] counts active entities with a non-zero tier, plus each new
                    // shot. Firing stops at shotLimits[weapon], and weapon 7 fires only at 0.
                    if (getEnemyTier(entity[0]) != 0) {
                        gameVars[21]++;
                    }
                }
            }
            if (gameVars[4] != 70 && gameVars[17] == 0) {
                if (gameVars[12] != 0) {
                    gameVars[12]--;
                }
                if (gameVars[12] < 15) {
                    if (gameVars[4] != 100 && entities[0][4] > 0) {
                        // 开火
                        if (checkKeyBit(keyAttack) == 0 && gameVars[20] == 0 && gameVars[11] < 14 && gameVars[4] != 140
                                && shotLimits[gameVars[24]] > gameVars[21] && gameVars[62] == 0
                                && gameVars[29] == 0) {
                            // With menuType 1 or 2 and negative energy for the current weapon, the
                            // frame mode becomes 2000 with spawnType 3 and spawnSubtype 2. Only
                            // menuType 1 also reports to serviceInfo for bestStage.
                            if (menuType == 2 && weaponEnergy[gameVars[24]] < 0) {
                                gameVars[4] = 2000;
                                spawnType = 3;
                                spawnSubtype = 2;
                            }
                            if (menuType == 1 && weaponEnergy[gameVars[24]] < 0) {
                                gameVars[4] = 2000;
                                spawnType = 3;
                                spawnSubtype = 2;
                                serviceInfo.updateSentCounts(bestStage, 3);
                            }
                            int fired = 0;
                            int bulletType = 0;
                            if (gameVars[24] == 0) {
                                bulletType = 10;
                                if (gameVars[27] == 0) {
                                    bulletType = 11;
                                }
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 2 && weaponEnergy[2] > 0) {
                                bulletType = 12;
                                if (gameVars[27] == 0) {
                                    bulletType = 13;
                                }
                                weaponEnergy[2] -= 4;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 3 && weaponEnergy[3] > 0) {
                                bulletType = 15;
                                if (gameVars[27] == 0) {
                                    bulletType = 16;
                                }
                                weaponEnergy[3] -= 2;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 4 && weaponEnergy[4] > 0 && cooldown == 0) {
                                bulletType = 23;
                                if (gameVars[27] == 0) {
                                    bulletType = 24;
                                }
                                weaponEnergy[4]--;
                                fired = 1;
                                cooldown = 2;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 5 && weaponEnergy[5] > 0) {
                                bulletType = 25;
                                if (gameVars[27] == 0) {
                                    bulletType = 26;
                                }
                                weaponEnergy[5] -= 8;
                                fired = 1;
                                playSound(15, 1);
                            }
                            // Weapon 6 spawns nothing and spends no energy here. With jumpPhase
                            // non-zero it sets gameVars[49] to 16, which landing or grabbing a
                            // ladder clears.
                            if (gameVars[24] == 6 && weaponEnergy[6] > 0 && gameVars[49] == 0 && jumpPhase != 0) {
                                gameVars[49] = 16;
                            }
                            if (gameVars[24] == 7 && weaponEnergy[7] > 0 && gameVars[21] == 0) {
                                bulletType = 45;
                                if (gameVars[27] == 0) {
                                    bulletType = 48;
                                }
                                weaponEnergy[7] -= 4;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 8 && weaponEnergy[8] > 0) {
                                bulletType = 31;
                                if (gameVars[27] == 0) {
                                    bulletType = 32;
                                }
                                weaponEnergy[8] -= 8;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 9 && weaponEnergy[9] > 0) {
                                bulletType = 43;
                                if (gameVars[27] == 0) {
                                    bulletType = 35;
                                }
                                if (checkKeyBit(keyUp) == 0) {
                                    bulletType = 39;
                                    if (checkKeyBit(keyRight) == 0) {
                                        bulletType = 41;
                                    }
                                    if (checkKeyBit(keyLeft) == 0) {
                                        bulletType = 37;
                                    }
                                }
                                weaponEnergy[9] -= 2;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 10 && weaponEnergy[10] > 0) {
                                if (gameVars[66] == 0) {
                                    bulletType = 68;
                                    if (gameVars[27] == 0) {
                                        bulletType = 69;
                                    }
                                } else {
                                    bulletType = 10;
                                    if (gameVars[27] == 0) {
                                        bulletType = 11;
                                    }
                                }
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 11 && weaponEnergy[11] > 0) {
                                if (gameVars[66] == 0 && riding == 0) {
                                    rideTicks = 0;
                                    bulletType = 76;
                                    if (gameVars[27] == 0) {
                                        bulletType = 77;
                                    }
                                } else {
                                    bulletType = 10;
                                    if (gameVars[27] == 0) {
                                        bulletType = 11;
                                    }
                                }
                                fired = 1;
                                playSound(15, 1);
                            }
                            // 射击成功后生成子弹实体
                            if (fired == 1) {
                                if (weaponEnergy[gameVars[24]] < 0) {
                                    weaponEnergy[gameVars[24]] = 0;
                                }
                                gameVars[20] = 1;
                                int bulletSlot;
                                if ((bulletSlot = findFreeEntitySlot(1)) == -1 || bulletType == 0) {
                                    return;
                                }
                                if (gameVars[24] == 5) {
                                    gameVars[48] = bulletSlot;
                                }
                                entities[bulletSlot][2] = (short) (entities[0][2] + spriteDefs[bulletType][4] + gameVars[55]);
                                entities[bulletSlot][3] = (short) (entities[0][3] + spriteDefs[bulletType][5]);
                                if (onLadder == 1) {
                                    entities[bulletSlot][3] += 4;
                                }
                                // This parses as weapon 10, or weapon 11 with riding 0. The
                                // first such shot becomes the summon: its y is zeroed, its slot
                                // goes into gameVars[66], and gameVars[50] gives it 32 frames
                                // before it is released.
                                if (gameVars[66] == 0 && (gameVars[24] == 10 || gameVars[24] == 11 && riding == 0)) {
                                    entities[bulletSlot][3] = 0;
                                    gameVars[66] = bulletSlot;
                                    gameVars[50] = 32;
                                    summonY = entities[0][3];
                                }
                                if (gameVars[24] == 4) {
                                    if (gameVars[47] != 0) {
                                        entities[bulletSlot][3] += 2;
                                    }
                                    gameVars[47] = ~gameVars[47];
                                }
                                if (onLadder != 0) {
                                    entities[bulletSlot][3] -= 4;
                                }
                                entities[bulletSlot][0] = (short) bulletType;
                                entities[bulletSlot][5] = 1;
                                entities[bulletSlot][4] = 0;
                                entities[bulletSlot][6] = 0;
                                entities[bulletSlot][7] = 0;
                                entities[bulletSlot][8] = 0;
                                entities[bulletSlot][9] = 0;
                                gameVars[11] = 5;
                                animStep = 0;
                                gameVars[21]++;
                            }
                        }
                        // 跳跃
                        if (gameVars[65] != 0) {
                            // jumpPhase is the vertical phase: 1 rising and 2 falling, and a jump
                            // starts only from 0 or while riding is set. x is made even here,
                            // so 37 becomes 36 and -3 becomes -2.
                            jumpPhase = 1;
                            if (entities[0][2] % 2 != 0) {
                                entities[0][2] = (short) (entities[0][2] / 2 << 1);
                            }
                        } else if (checkKeyBit(keyJump) == 0 && jumpLatched == 0) {
                            if (onLadder == 0) {
                                if (jumpPhase == 0 || riding != 0) {
                                    int extraColumn = 0;
                                    if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                        extraColumn = 1;
                                    }
                                    if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff]
                                            != 1 && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1
                                            + extraColumn] & 0xff] != 1) {
                                        gameVars[62] = 0;
                                        jumpLatched = 1;
                                        jumpPhase = 1;
                                        if (entities[0][2] % 2 != 0) {
                                            entities[0][2] = (short) (entities[0][2] / 2 << 1);
                                        }
                                        riding = 0;
                                    }
                                }
                            } else if (checkKeyBit(keyUp) == -1 && checkKeyBit(keyDown) == -1) {
                                jumpPhase = 2;
                                jumpStep = 5;
                                onLadder = 0;
                                updatePlayerSprite();
                            }
                        }
                        if (checkKeyBit(keyJump) == -1 && onLadder == 0 && gameVars[65] == 0) {
                            jumpPhase = 2;
                        }
                        // 左右移动
                        if (onLadder == 0) {
                            int extraColumn = 0;
                            if (checkKeyBit(keyLeft) != 0 && (gameVars[62] == 0 || gameVars[27] != 0)) {
                                if (checkKeyBit(keyRight) != 0 && (gameVars[62] == 0 || gameVars[27] != 1)) {
                                    // gameVars[11] is set to 5 per shot and counts down each
                                    // frame. The standing frame, 0 or 21 by facing, is reset only
                                    // after it expires and while jumpPhase is 0.
                                    if (gameVars[11] == 0) {
                                        animStep = 0;
                                        if (jumpPhase == 0) {
                                            spriteDefs[playerSpriteType][7] = 0;
                                            if (gameVars[27] == 0) {
                                                spriteDefs[playerSpriteType][7] = 21;
                                            }
                                        }
                                    } else {
                                        gameVars[25] = 0;
                                    }
                                } else {
                                    gameVars[27] = 1;
                                    if (gameVars[27] != 1 || checkKeyBit(keyLeft) == 0) {
                                        animStep = 0;
                                        if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                            extraColumn = 1;
                                        }
                                        if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff]
                                                != 1 && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8
                                                + 1 + extraColumn] & 0xff] != 1) {
                                            gameVars[62] = 0;
                                        } else {
                                            gameVars[27] = 0;
                                        }
                                    }
                                    gameVars[25] = 2;
                                    if (gameVars[62] != 0) {
                                        gameVars[25] = 4;
                                    }
                                }
                            } else {
                                gameVars[27] = 0;
                                if (gameVars[27] != 0 || checkKeyBit(keyRight) == 0) {
                                    animStep = 0;
                                    if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                        extraColumn = 1;
                                    }
                                    if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff]
                                            != 1 && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1
                                            + extraColumn] & 0xff] != 1) {
                                        gameVars[62] = 0;
                                    } else {
                                        gameVars[27] = 1;
                                    }
                                }
                                gameVars[25] = 2;
                                if (gameVars[62] != 0) {
                                    gameVars[25] = 4;
                                }
                            }
                        } else {
                            if (checkKeyBit(keyLeft) == 0) {
                                gameVars[27] = 0;
                            }
                            if (checkKeyBit(keyRight) == 0) {
                                gameVars[27] = 1;
                            }
                        }
                    }
                } else if (gameVars[27] == 0) {
                    gameVars[25] = 2;
                } else {
                    gameVars[25] = -2;
                }
                if (entities[0][4] > 0) {
                    int[] footTiles;
                    (footTiles = new int[2])[0] = tileMap[(entities[0][3] / 8 + 4) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff;
                    footTiles[1] = tileMap[(entities[0][3] / 8 + 4) * gameVars[53] + (entities[0][2] + 8 + gameVars[55]) / 8 + 1] & 0xff;
                    // 上升阶段
                    if (jumpPhase == 1) {
                        int extraColumn = 0;
                        int headClear = 0;
                        if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                            extraColumn = 1;
                        }
                        try {
                            if (tileTypes[tileMap[((entities[0][3] - 4) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff] != 1
                                    && tileTypes[tileMap[((entities[0][3] - 4) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1 + extraColumn] & 0xff]
                                    != 1) {
                                headClear = 1;
                            }
                        } catch (Exception ex) {
                            jumpPhase = 2;
                            gameVars[65] = 0;
                        }
                        // A blocked head stops the rise except on the first step (jumpStep 0),
                        // where the player still moves up 2. The snap puts y on the row's last
                        // pixel: y = 18 gives (16 / 8) * 8 + 7 = 23.
                        if (headClear != 1 && jumpStep != 0) {
                            entities[0][3] = (short) (((entities[0][3] - 2) / 8 << 3) + 7);
                            jumpPhase = 2;
                            gameVars[65] = 0;
                        } else {
                            if (gameVars[65] != 0) {
                                entities[0][3] -= 8;
                                gameVars[65]--;
                                gameVars[62] = 0;
                            } else if (jumpStep == 0 && headClear == 0) {
                                entities[0][3] -= 2;
                            } else {
                                // motionPaths[0] is walked as a per-frame rise table. Each frame
                                // subtracts the entry at jumpStep and advances, and the last
                                // entry turns the phase to falling. The fall adds the same entries
                                // while stepping jumpStep back toward 0, so the descent mirrors
                                // the rise.
                                entities[0][3] -= motionPaths[0][jumpStep];
                            }
                            if (jumpStep == motionPaths[0].length - 1) {
                                jumpPhase = 2;
                                gameVars[65] = 0;
                            } else {
                                jumpStep++;
                            }
                        }
                    }
                    // 下落判定
                    if ((jumpPhase == 2 || jumpPhase == 0) && onLadder == 0 && riding == 0) {
                        if (checkGround() == 0) {
                            entities[0][3] += motionPaths[0][jumpStep];
                            entities[0][2] = (short) (entities[0][2] / 2 << 1);
                            gameVars[62] = 0;
                            jumpPhase = 2;
                            updatePlayerSprite();
                        } else {
                            gameVars[49] = 0;
                        }
                        if (jumpStep != 0) {
                            jumpStep--;
                        }
                    }
                    // 向上：抓梯子或上爬
                    if (checkKeyBit(keyUp) == 0) {
                        if (onLadder == 0) {
                            if (entities[0][3] >= 0) {
                                // A ladder (checkLadder 0) is grabbed in the player's column or
                                // else in the column under x + 4, snapping x down or up to a
                                // multiple of 8. With scroll 0, x = 13 snaps to 8 or 16.
                                if (checkLadder((entities[0][3] / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1) == 0) {
                                    entities[0][2] = (short) (entities[0][2] / 8 << 3);
                                    onLadder = 1;
                                    riding = 0;
                                    gameVars[65] = 0;
                                    gameVars[49] = 0;
                                    jumpPhase = 0;
                                    jumpStep = 0;
                                    animStep = 0;
                                } else if (checkLadder((entities[0][3] / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 0) {
                                    entities[0][2] = (short) (entities[0][2] / 8 + 1 << 3);
                                    onLadder = 1;
                                    riding = 0;
                                    gameVars[65] = 0;
                                    gameVars[49] = 0;
                                    jumpPhase = 0;
                                    jumpStep = 0;
                                    animStep = 0;
                                } else if (riding == 1) {
                                    int extraColumn = 0;
                                    if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                        extraColumn = 1;
                                    }
                                    if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff]
                                            != 1 && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1
                                            + extraColumn] & 0xff] != 1 && entities[0][3] - 14 > 0) {
                                        entities[0][3]--;
                                        entities[gameVars[66]][3]--;
                                    }
                                }
                            }
                        } else if (entities[0][3] > -8) {
                            if (checkLadder(((entities[0][3] - 4) / 8 + 3) * gameVars[53] + ((entities[0][2] + gameVars[55]) / 8 + 1)) == 0) {
                                entities[0][2] = (short) (entities[0][2] / 8 << 3);
                                entities[0][3] -= 2;
                                gameVars[25] = 0;
                                animStep++;
                            } else {
                                entities[0][3] = (short) ((entities[0][3] - 4) / 8 << 3);
                                onLadder = 0;
                                animStep = 0;
                            }
                        }
                    }
                    // 向下：下梯子或下爬
                    if (checkKeyBit(keyDown) == 0 && (jumpPhase == 0 || riding != 0) && gameVars[62] == 0) {
                        if (onLadder == 1) {
                            if (entities[0][3] < 110) {
                                if (checkLadder(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 1) {
                                    animStep++;
                                    onLadder = 0;
                                    spriteDefs[playerSpriteType][7] = 0;
                                    entities[0][3] = (short) (entities[0][3] / 4 << 2);
                                    animStep = 0;
                                    jumpPhase = 2;
                                    gameVars[11] = 0;
                                    updatePlayerSprite();
                                } else {
                                    entities[0][3] += 2;
                                    animStep++;
                                }
                            } else {
                                entities[0][3] += 2;
                                animStep++;
                            }
                        } else if (checkLadder(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1) == 0) {
                            entities[0][2] = (short) (entities[0][2] / 8 << 3);
                            onLadder = 1;
                            riding = 0;
                            gameVars[65] = 0;
                            gameVars[49] = 0;
                            spriteDefs[playerSpriteType][7] = 11;
                            jumpPhase = 0;
                            jumpStep = 0;
                            entities[0][3] += 8;
                            gameVars[25] = 0;
                        } else if (checkLadder(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 0) {
                            entities[0][2] = (short) (entities[0][2] / 8 + 1 << 3);
                            onLadder = 1;
                            riding = 0;
                            gameVars[65] = 0;
                            spriteDefs[playerSpriteType][7] = 11;
                            jumpPhase = 0;
                            jumpStep = 0;
                            entities[0][3] += 8;
                            gameVars[25] = 0;
                        } else if (riding == 1) {
                            if (checkGround() == 0) {
                                entities[0][3]++;
                                entities[gameVars[66]][3]++;
                            }
                        } else if (gameVars[62] == 0 && gameVars[65] == 0) {
                            // Pressing down with nothing to climb starts a 6-frame slide, except
                            // in modes 100 and 130. jumpLatched makes the jump key need a release
                            // first.
                            if (gameVars[4] != 100 && gameVars[4] != 130) {
                                gameVars[62] = 6;
                                jumpLatched = 1;
                            }
                        } else {
                            int extraColumn = 0;
                            if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                extraColumn = 1;
                            }
                            if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff] != 1
                                    && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1 + extraColumn] & 0xff]
                                    != 1) {
                                gameVars[62] = 0;
                                jumpLatched = 1;
                                jumpPhase = 1;
                                if (entities[0][2] % 2 != 0) {
                                    entities[0][2] = (short) (entities[0][2] / 2 << 1);
                                }
                            }
                        }
                    }
                    if (onLadder == 1) {
                        updatePlayerSprite();
                    }
                    if (gameVars[4] != 100 && onLadder == 0) {
                        for (int step = 0; step < Math.abs(gameVars[25]) / 2; step++) {
                            movePlayer();
                        }
                        if (checkKeyBit(keyRight) != 0 && checkKeyBit(keyLeft) != 0) {
                            gameVars[25] = 0;
                        }
                    }
                    // 四角碰撞检测
                    if ((gameVars[12] == 0 || entities[0][3] > 120) && (checkSpikes(entities[0][2], entities[0][3] + 8) == 0 || checkSpikes(entities[0][2], entities[0][3]) == 0
                            || checkSpikes(entities[0][2] + 6, entities[0][3] + 8) == 0 || checkSpikes(entities[0][2] + 6, entities[0][3]) == 0)) {
                        entities[0][4] = 0;
                    }
                    // 走出画面边缘时切换场景
                    if (entities[0][3] <= 0 && onLadder == 1) {
                        if (gameVars[55] == 0) {
                            if (exitLevels[0] != 0) {
                                exitCode = 1;
                                gameVars[4] = 150;
                                transitionFrame = 0;
                                levelLoaded = 0;
                            }
                        } else if (exitLevels[4] != 0) {
                            exitCode = 5;
                            gameVars[4] = 150;
                            transitionFrame = 0;
                            levelLoaded = 0;
                        }
                    }
                    if (entities[0][3] >= 128) {
                        if (gameVars[55] == 0) {
                            if (exitLevels[1] != 0) {
                                exitCode = 2;
                                gameVars[4] = 150;
                                transitionFrame = 0;
                                levelLoaded = 0;
                            }
                        } else if (exitLevels[5] != 0) {
                            exitCode = 6;
                            gameVars[4] = 150;
                            transitionFrame = 0;
                            levelLoaded = 0;
                        }
                    }
                    if (exitLevels[2] != 0 && entities[0][2] <= -4) {
                        exitCode = 3;
                        gameVars[4] = 150;
                        transitionFrame = 0;
                        levelLoaded = 0;
                    }
                    if (exitLevels[3] != 0 && entities[0][2] >= 116) {
                        exitCode = 4;
                        gameVars[4] = 150;
                        transitionFrame = 0;
                        levelLoaded = 0;
                    }
                    if (entities[0][3] >= 128 && exitCode != 2 && exitCode != 6 && onLadder != 1) {
                        entities[0][4] = 0;
                    }
                }
            } else {
                gameVars[17]--;
                if (gameVars[17] <= 0) {
                    gameVars[17] = 0;
                }
            }
            // 玩家死亡处理
            if (entities[0][4] <= 0) {
                setSoftLabels(" ", " ");
                riding = 0;
                if (gameVars[22] == 0) {
                    spawnEntity((short) (entities[0][2] + 2 + gameVars[55]), (short) (entities[0][3] + 2), 1);
                    stopSound();
                    playSound(18, 1);
                    if (gameVars[30] == 1 && gameVars[8] >= 0) {
                        gameVars[8]--;
                    }
                }
                gameVars[22]++;
                if (gameVars[22] >= 30) {
                    pushState(210);
                    gameVars[7] = 0;
                    gameVars[37] = 0;
                    if (gameVars[30] == 1 && gameVars[8] >= 0) {
                        for (int weapon = 1; weapon < 12; weapon++) {
                            weaponEnergy[weapon] = 80;
                        }
                        pushState(210);
                        gameVars[7] = 0;
                        resetState();
                        entities[0][2] = (short) (playerStart[0] & 0xff);
                        spriteDefs[entities[0][0]][7] = 0;
                        loadPlayerImage(0);
                        reloadSprites();
                        loadLevel(gameVars[10]);
                        return;
                    }
                }
            }
            if (gameVars[62] != 0) {
                gameVars[62]--;
                if (gameVars[62] == 0 && tileTypes[0xff & tileMap[(entities[0][3] / 8 + 2) * gameVars[53] + (entities[0][2] - 2 + gameVars[55]) / 8 + 2]] == 1
                        && gameVars[27] == 0
                        || tileTypes[0xff & tileMap[(entities[0][3] / 8 + 2) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1]] == 1 && gameVars[27] == 1) {
                    gameVars[62] = 1;
                }
            }
            if (gameVars[11] != 0) {
                gameVars[11]--;
            }
            if (gameVars[17] == 0) {
                updatePlayerSprite();
            }
            // 绘制背景
            setClipScaled(screenGraphics, 0, 0, 120, 120);
            if (gameVars[43] == 0) {
                drawImageScaled(screenGraphics, backBuffer, 0 - gameVars[55] % 120, 0);
                drawImageScaled(screenGraphics, backBuffer, 120 - gameVars[55] % 120, 0);
            } else {
                screenGraphics.setColor(0, 0, 0);
                fillRectScaled(screenGraphics, 0, 0, 120, 120);
            }
            // 绘制所有活跃实体
            for (int slot = 1; slot < gameVars[15]; slot++) {
                short[] entity;
                if ((entity = entities[slot])[5] == 1) {
                    short defType = entity[0];
                    int frameOffset = 0;
                    if ((spriteDefs[entity[0]][23] & 0x20) != 0) {
                        if (entity[8] >= spriteDefs[defType][8] / 2) {
                            frameOffset = 1;
                        }
                        if (entity[8] >= spriteDefs[defType][8] / 2 << 1) {
                            frameOffset = 2;
                        }
                        if (entity[8] >= spriteDefs[defType][8] / 2 * 3) {
                            frameOffset = 1;
                        }
                    } else if (entity[8] < spriteDefs[defType][8]) {
                        frameOffset = 1;
                    }
                    entity[8]++;
                    int drawY = entity[3] - spriteDefs[defType][3];
                    if (entity[11] % 2 == 0) {
                        if ((spriteDefs[defType][22] & 0x2000) != 0) {
                            flipFlag = Sprite.TRANS_MIRROR;
                        }
                        if (slot == gameVars[66] && gameVars[24] == 11) {
                            drawY -= 2;
                            if (gameVars[27] == 0) {
                                flipFlag = Sprite.TRANS_MIRROR;
                            }
                        }
                        if (spriteDefs[defType][6] == 5 && slot == 107) {
                            bossSpawned = true;
                        }
                        drawSprite(screenGraphics, spriteDefs[defType][6], spriteDefs[defType][2], spriteDefs[defType][3], entity[2] - gameVars[55], drawY, spriteDefs[defType][7] + frameOffset);
                        flipFlag = Sprite.TRANS_NONE;
                        if (entity[13] != 0 && spriteDefs[entity[0]][2] > 2) {
                            drawSprite(screenGraphics, 2, 12, 16, entity[2] - gameVars[55] + spriteDefs[entity[0]][2] / 2 - 6, drawY + spriteDefs[entity[0]][3] / 2 - 6, 10 + animFrame);
                        }
                    } else if (spriteDefs[defType][2] >= 16 && spriteDefs[defType][3] >= 16 && spriteDefs[defType][2] <= 32 && spriteDefs[defType][2] < 24 && entity[11] > 0) {
                        drawSprite(screenGraphics, 2, 12, 16, entity[2] - gameVars[55] + spriteDefs[entity[0]][2] / 2 - 6, drawY + spriteDefs[entity[0]][3] / 2 - 6, 12);
                    }
                    setClipScaled(screenGraphics, 0, 0, 120, 120);
                }
            }
        } else {
            // 场景准备倒计时
            heldKeys &= 0xdfffffffffffffffL;
            setClipScaled(screenGraphics, 0, 0, 120, 120);
            drawImageScaled(screenGraphics, backBuffer, 0 - gameVars[55] % 120, 0);
            drawImageScaled(screenGraphics, backBuffer, 120 - gameVars[55] % 120, 0);
            gameVars[67]--;
            if (gameVars[67] == 0) {
                if (gameVars[10] == 56) {
                    playSound(22, 1);
                }
                if ((tileMap[0] & 0xff) != 240) {
                    setSoftLabels(texts[67], texts[68]);
                }
                if ((tileMap[0] & 0xff) == 241) {
                    playSound(22, 1);
                }
            }
        }
        if (gameVars[4] == 70) {
            drawSprite(screenGraphics, 1, 8, 8, entities[0][2], entities[0][3] - 16, 120);
            drawSprite(screenGraphics, 1, 8, 8, entities[0][2], entities[0][3] - 8, 120);
            // Mode 70 lowers the player 8 pixels per frame until y + 24 reaches the low 12 bits of
            // playerStart[1]. It then switches to mode 20, or to 100 when tileMap[0] is 240.
            if (entities[0][3] + 24 < (playerStart[1] & 0xfff)) {
                entities[0][3] += 8;
            } else {
                playSound(16, 1);
                entities[0][3] += 8;
                gameVars[4] = 20;
                if ((tileMap[0] & 0xff) == 240) {
                    gameVars[4] = 100;
                }
            }
        } else {
            if (entities[107][5] == 1 && bossSpawned && entities[0][2] >= 48) {
                entities[0][2] = 48;
            }
            if (entities[0][4] > 0 && (gameVars[12] % 2 == 0 || gameVars[17] > 0)) {
                drawSprite(screenGraphics, 1, 16, 16, entities[0][2] - 4, entities[0][3] - 16 + 4, spriteDefs[playerSpriteType][7]);
            }
            if (riding != 0 && gameVars[24] == 11) {
                if (gameVars[27] == 0) {
                    flipFlag = Sprite.TRANS_MIRROR;
                }
                drawSprite(screenGraphics, 2, 16, 8, entities[gameVars[66]][2] - 4, entities[gameVars[66]][3] - 2, 40);
                flipFlag = Sprite.TRANS_NONE;
            }
        }
        if (gameVars[67] != 0 && gameVars[67] % 8 != 0) {
            drawLabel(screenGraphics, 56, 56, "\u51c6\u5907");
        }
        // HP 与武器能量条
        setClipScaled(screenGraphics, 0, 0, 120, 120);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawRect(16, 214, 82, 9);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(17, 215, 81, 8);
        if (gameVars[24] != 0) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(16, 228, 82, 9);
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(17, 229, 81, 8);
            switch (gameVars[24]) {
                case 2:
                    screenGraphics.setColor(255, 255, 0);
                    break;
                case 3:
                    screenGraphics.setColor(0, 255, 0);
                    break;
                case 4:
                    screenGraphics.setColor(160, 60, 0);
                    break;
                case 5:
                    screenGraphics.setColor(0, 0, 255);
                    break;
                case 6:
                    screenGraphics.setColor(128, 128, 128);
                    break;
                case 7:
                    screenGraphics.setColor(0, 255, 255);
                    break;
                case 8:
                    screenGraphics.setColor(255, 100, 0);
                    break;
                case 9:
                    screenGraphics.setColor(255, 0, 255);
                    break;
                case 10:
                    screenGraphics.setColor(255, 0, 0);
                    break;
                case 11:
                    screenGraphics.setColor(255, 0, 0);
                    break;
                default:
                    break;
            }
            for (int bar = 0; bar < (weaponEnergy[gameVars[24]] + 3) / 4; bar++) {
                screenGraphics.fillRect(18 + (bar << 2), 230, 3, 6);
            }
        }
        screenGraphics.setColor(255, 231, 165);
        for (int bar = 0; bar < entities[0][4]; bar++) {
            screenGraphics.fillRect(18 + (bar << 2), 216, 3, 6);
        }
        screenGraphics.setColor(255, 255, 255);
        for (int bar = 0; bar < entities[0][4]; bar++) {
            screenGraphics.fillRect(18 + (bar << 2), 218, 3, 2);
        }
        // BOSS HP 条
        if ((tileMap[0] & 0xff) == 240 && gameVars[38] > 0) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(136, 214, 82, 9);
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(137, 215, 81, 8);
            for (int bar = 0; bar < gameVars[38]; bar++) {
                colorChosen: {
                    useRed: switch (gameVars[9]) {
                        case 0:
                            screenGraphics.setColor(255, 255, 0);
                            break colorChosen;
                        case 1:
                            screenGraphics.setColor(0, 255, 0);
                            break colorChosen;
                        case 2:
                            screenGraphics.setColor(160, 60, 0);
                            break colorChosen;
                        case 3:
                            screenGraphics.setColor(0, 0, 255);
                            if (gameVars[10] == 56) {
                                break;
                            }
                            break colorChosen;
                        case 4:
                            screenGraphics.setColor(128, 128, 128);
                            break colorChosen;
                        case 5:
                            screenGraphics.setColor(0, 255, 255);
                            break colorChosen;
                        case 6:
                            screenGraphics.setColor(255, 100, 0);
                            break colorChosen;
                        case 7:
                            screenGraphics.setColor(255, 0, 255);
                            break colorChosen;
                        case 8:
                            switch (gameVars[10]) {
                                case 58:
                                    screenGraphics.setColor(255, 255, 0);
                                    break;
                                case 59:
                                    screenGraphics.setColor(0, 255, 0);
                                    break;
                                case 60:
                                    screenGraphics.setColor(160, 60, 0);
                                    break;
                                case 61:
                                    screenGraphics.setColor(0, 0, 255);
                                    break;
                                case 62:
                                    screenGraphics.setColor(128, 128, 128);
                                    break;
                                case 63:
                                    screenGraphics.setColor(0, 255, 255);
                                    break;
                                case 64:
                                    screenGraphics.setColor(255, 100, 0);
                                    break;
                                case 65:
                                    screenGraphics.setColor(255, 0, 255);
                                    break;
                                default:
                                    break useRed;
                            }
                            break colorChosen;
                        default:
                            break colorChosen;
                    }
                    screenGraphics.setColor(255, 0, 0);
                }
                for (bar = 0; bar < gameVars[38]; bar++) {
                    screenGraphics.fillRect(138 + (bar << 2), 216, 3, 6);
                }
            }
        }
        // Normally the frame ends here. It falls through only in mode 20 or 110, with gameVars[17]
        // and gameVars[21] zero, the player alive, no ready countdown, and a read of 0 from
        // keyWeapon or key 61. Then heldKeys is cleared and state 80 is queued.
        if (gameVars[4] != 20 && gameVars[4] != 110 || gameVars[17] != 0 || gameVars[21] != 0 || checkKeyBit(keyWeapon) != 0 && checkKeyBit(61) != 0 || entities[0][4] <= 0
                || gameVars[67] != 0) {
            // This clears bits 60 and 61 of heldKeys. The intro and countdown paths clear bit
            // 61 alone.
            heldKeys &= 0xefffffffffffffffL;
            heldKeys &= 0xdfffffffffffffffL;
            // 分数显示
            if (gameVars[30] == 1) {
                if (scores[0] < 100) {
                    drawCenteredText(screenGraphics, 4, "00000000");
                } else if (scores[0] < 1000) {
                    drawCenteredText(screenGraphics, 4, "00000" + scores[0]);
                } else if (scores[0] < 10000) {
                    drawCenteredText(screenGraphics, 4, "0000" + scores[0]);
                } else if (scores[0] < 100000) {
                    drawCenteredText(screenGraphics, 4, "000" + scores[0]);
                } else if (scores[0] < 1000000) {
                    drawCenteredText(screenGraphics, 4, "00" + scores[0]);
                } else if (scores[0] < 10000000) {
                    drawCenteredText(screenGraphics, 4, "0" + scores[0]);
                } else {
                    drawCenteredText(screenGraphics, 4, "" + scores[0]);
                }
            }
            // 武器11挂在梯子上时每2帧消耗1点能量
            if (gameVars[24] == 11 && riding != 0 && entities[0][4] != 0 && ++rideTicks == 2) {
                weaponEnergy[11]--;
                if (weaponEnergy[11] == 0) {
                    riding = 0;
                }
                rideTicks = 0;
            }
            return;
        }
        heldKeys = 0L;
        pushState(80);
        gameVars[7] = 0;
    }

    private void updateWeaponGot() {
        String[] str = {"\u706b\u82b1\u653b\u51fb", "\u641c\u5bfb\u86c7\u5f39", "\u9488\u3000\u3000\u70ae", "\u575a\u786c\u62f3", "\u9640\u87ba\u65cb\u8f6c", "\u53cc\u5b50\u956d\u5c04", "\u78c1\u94c1\u5bfc\u5f39", "\u9634\u5f71\u5200\u7247"};
        int offY;
        if (gameVars[7] == 0) {
            heldKeys = 0L;
            gameVars[17] = 0;
            System.gc();
            loadPlayerImage(0);
            // Slot 0 of weaponEnergy is left untouched.
            for (int i = 1; i < 12; i++) {
                weaponEnergy[i] = 80;
            }
            gameVars[37] = 0;
            setClipScaled(bufferGraphics, 0, 0, 120, 120);
            bufferGraphics.setColor(0, 115, 239);
            fillRectScaled(bufferGraphics, 0, 0, 120, 120);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 7; j++) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 0 - 8 + j * 20, (i << 4) + 4, 76);
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (0 - 8 + j * 20) + 8, (i << 4) + 4, 77);
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (0 - 8 + j * 20) + 4, (i << 4) + 12, 78);
                }
            }
            setClipScaled(bufferGraphics, 0, 0, 120, 120);
            bufferGraphics.setColor(0, 0, 255);
            fillRectScaled(bufferGraphics, 24, 28, 72, 64);
            drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 20, 24, 16);
            drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 92, 24, 17);
            drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 20, 88, 18);
            drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 92, 88, 19);
            for (int j = 0; j < 8; j++) {
                drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (j << 3) + 28, 24, 20);
            }
            for (int j = 0; j < 8; j++) {
                drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (j << 3) + 28, 88, 23);
            }
            for (int j = 0; j < 7; j++) {
                drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 20, j * 8 + 32, 21);
            }
            for (int j = 0; j < 7; j++) {
                drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 92, j * 8 + 32, 22);
            }
            if (gameVars[4] == 120) {
                drawCenteredLabel(bufferGraphics, 30, texts[85]);
                drawCenteredLabel(bufferGraphics, 40, str[gameVars[9]]);
                bufferGraphics.setColor(0, 0, 0);
                setClipScaled(bufferGraphics, 0, 0, 120, 120);
                bufferGraphics.fillRect(103, 136, 62, 16);
                if (gameVars[63] == 4) {
                    bufferGraphics.fillRect(103, 160, 62, 16);
                    drawCenteredLabel(bufferGraphics, 50, "\u62c9\u4f11\u5674\u5c04");
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 80, 47);
                }
                if (gameVars[9] == 0) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 38);
                }
                if (gameVars[9] == 1) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 39);
                }
                if (gameVars[9] == 2) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 40);
                }
                if (gameVars[9] == 3) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 41);
                }
                if (gameVars[9] == 4) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 42);
                }
                if (gameVars[9] == 5) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 43);
                }
                if (gameVars[9] == 6) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 44);
                }
                if (gameVars[9] == 7) {
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 40, 68, 45);
                }
            } else if (gameVars[8] >= 0) {
                if (gameVars[30] < 10) {
                    drawSprite(bufferGraphics, _IMG_PLAYER, 8, 8, 96, 120, 113);
                    drawCenteredLabel(bufferGraphics, 160, texts[62] + scores[0]);
                }
                offY = ((bufferGraphics.getFont().getHeight() * fontScaleNum) / fontScaleDen - 8) / 2;
                drawOutlinedText(bufferGraphics, 40, 40 - offY, texts[63]);
                drawOutlinedText(bufferGraphics, 40, 56 - offY, texts[64]);
            } else {
                drawCenteredLabel(bufferGraphics, 50, texts[65]);
                drawCenteredLabel(bufferGraphics, 76, texts[62] + scores[0]);
            }
            gameVars[7] = 1;
            setSoftLabels(" ", " ");
            heldKeys = 0L;
        }
        drawImageScaled(screenGraphics, backBuffer, 0, 0);
        if (gameVars[4] != 120) {
            if (gameVars[8] >= 0) {
                if (checkKeyBit(keyUp) == 0 || checkKeyBit(keyDown) == 0) {
                    heldKeys = 0L;
                    if (gameVars[37] == 0) {
                        gameVars[37] = 1;
                    } else {
                        gameVars[37] = 0;
                    }
                }
                if (gameVars[37] == 0) {
                    drawSprite(screenGraphics, _IMG_FONT, 8, 8, 32, 40, 31);
                }
                if (gameVars[37] == 1) {
                    drawSprite(screenGraphics, _IMG_FONT, 8, 8, 32, 56, 31);
                }
            }
        } else {
            gameVars[37] = 1;
            gameVars[7]++;
            if (gameVars[7] >= 20 && gameVars[7] < 40) {
                setClipScaled(bufferGraphics, 0, 0, 120, 120);
                playSound(17, 1);
                switch (gameVars[9]) {
                    case 0:
                        bufferGraphics.setColor(255, 255, 0);
                        break;

                    case 1:
                        bufferGraphics.setColor(0, 255, 0);
                        break;

                    case 2:
                        bufferGraphics.setColor(160, 60, 0);
                        break;

                    case 3:
                        bufferGraphics.setColor(0, 0, 255);
                        break;

                    case 4:
                        bufferGraphics.setColor(128, 128, 128);
                        break;

                    case 5:
                        bufferGraphics.setColor(0, 255, 255);
                        break;

                    case 6:
                        bufferGraphics.setColor(255, 100, 0);
                        break;

                    case 7:
                        bufferGraphics.setColor(255, 0, 255);
                        break;
                }
                bufferGraphics.fillRect(105 + (gameVars[7] - 20) * 3, 137, 2, 14);
                if (gameVars[63] == 4) {
                    bufferGraphics.setColor(255, 0, 0);
                    bufferGraphics.fillRect(105 + (gameVars[7] - 20) * 3, 161, 2, 14);
                }
            }
        }
        // This parses as key 8, or keyAttack, or (gameVars[4] == 120 and gameVars[7] == 70).
        if (checkKeyBit(8) == 0 || checkKeyBit(keyAttack) == 0 || gameVars[4] == 120 && gameVars[7] == 70) {
            SoundManager.stopMidi();
            heldKeys = 0L;
            if (gameVars[8] < 0) {
                if (scores[0] > scores[1] && gameVars[30] == 1) {
                    saveRecordValue(4, scores[0]);
                }
                gameVars[7] = 0;
                pushState(5);
                return;
            }
            gameVars[7] = 0;
            gameVars[17] = 0;
            if (gameVars[37] == 0) {
                System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                pushState(70);
                gameVars[7] = 0;
                // resetState runs first, then the player x is restored from the low 12 bits of
                // playerStart[0]. The player image, sprites and level gameVars[10] are then
                // reloaded.
                resetState();
                entities[0][2] = (short) (playerStart[0] & '\u0FFF');
                spriteDefs[entities[0][0]][7] = 0;
                loadPlayerImage(0);
                reloadSprites();
                loadLevel(gameVars[10]);
            }
            if (gameVars[37] == 1) {
                pushState(50);
                gameVars[7] = 0;
                gameVars[37] = 4;
                entities[0][4] = 20;
                System.gc();
            }
        }
    }

    private void loadPlayerImage(int section) {
        images[_IMG_PLAYER] = null;
        System.gc();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4000);
            // The raw image bytes for this slot lie between imageOffsets[1] and imageOffsets[2] in
            // resourceData. The palette inside this copy is overwritten below.
            stream.write(resourceData, imageOffsets[_IMG_PLAYER], imageOffsets[2] - imageOffsets[_IMG_PLAYER]);
            imageBytes = stream.toByteArray();
            stream.reset();
            stream.write("PLTE".getBytes());
            dataStream = new DataInputStream(getClass().getResourceAsStream("/5.bin"));
            if (section != 0) {
                for (int j = 0; j < section * 18; j++) {
                    dataStream.read();
                }
            }
            int temp;
            while ((temp = dataStream.read()) != -1) {
                stream.write(temp);
            }
            dataStream.close();
            dataStream = null;
            decodedBytes = crcAppender.appendCrc(stream.toByteArray(), 22);
            System.arraycopy(decodedBytes, 0, imageBytes, 37, 26);
            images[_IMG_PLAYER] = Image.createImage(imageBytes, 0, imageBytes.length);
            decodedBytes = null;
            imageBytes = null;
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * 释放精灵数据到可重新使用的状态
     */
    private void releaseEntity(int slot) {
        entities[slot][5] = -1;
        entityStates[slot] = -1;
        if (slot == gameVars[48]) {
            gameVars[48] = 0;
        }
        if (slot == gameVars[66]) {
            gameVars[66] = 0;
        }
        if ((spriteDefs[entities[entities[slot][9]][_ENT_SPRITE]][_SPR_FLAGS] & 0x4000) != 0 && entities[entities[slot][9]][10] == slot) {
            entities[entities[slot][9]][10] = 0;
            advanceSprite(entities[slot][9], 13);
        }
        if ((spriteDefs[entities[entities[slot][10]][_ENT_SPRITE]][_SPR_FLAGS] & 0x2000) != 0 && entities[entities[slot][10]][9] == slot) {
            entities[entities[slot][10]][9] = 0;
            advanceSprite(entities[slot][10], 13);
        }
    }

    private int findFreeEntitySlot(int start) {
        int i = start;
        do {
            if (entities[i][_ENT_STATE] != 1 && entityData[(i << 2) + 1] != gameVars[10]) {
                return i;
            }
            i++;
        } while (i != gameVars[15]);
        return -1;
    }

    // Tier of a sprite id: 10..44 -> 1, 45..79 -> 2, otherwise 0
    private static int getEnemyTier(int code) {
        if (code >= 10 && code <= 79) {
            return (code < 45) ? 1 : 2;
        }
        return 0;
    }

    private int checkCollision(int slotA, int slotB) {
        short width1 = spriteDefs[entities[slotA][_ENT_SPRITE]][_SPR_WIDTH];
        short height1 = spriteDefs[entities[slotA][_ENT_SPRITE]][_SPR_HEIGHT];
        short width2 = spriteDefs[entities[slotB][_ENT_SPRITE]][_SPR_WIDTH];
        short height2 = spriteDefs[entities[slotB][_ENT_SPRITE]][_SPR_HEIGHT];
        int dx = Math.abs((entities[slotA][_ENT_X] + width1 / 2) - (entities[slotB][_ENT_X] + width2 / 2));
        int dy = Math.abs((entities[slotA][_ENT_Y] - height1 / 2) - (entities[slotB][_ENT_Y] - height2 / 2));
        if (slotA == 0) {
            int maxDy = 8;
            if (gameVars[62] != 0) {
                dy = Math.abs((entities[slotA][_ENT_Y] - 4) - (entities[slotB][_ENT_Y] - height2 / 2));
                maxDy = 4;
            }
            dx = Math.abs((entities[slotA][_ENT_X] + gameVars[55] + 4) - (entities[slotB][_ENT_X] + width2 / 2));
            if (dx <= Math.max(8, width2 / 2 + 2) && dy < Math.max(maxDy, height2 / 2 + 2)) {
                return 1;
            }
        } else if (dx < Math.max(width1 / 2, width2 / 2 + 4) && dy < Math.max(height1 / 2, height2 / 2) + 4) {
            return 1;
        }
        if (dx < Math.max(width1 / 2, width2 / 2 + 4)) {
            return 2;
        }
        return 0;
    }

    private void onEntityKilled(short slotIdx) {
        if (entities[slotIdx][_ENT_HEALTH] <= 0) {
            if (gameVars[10] == 66 && entityStats[spriteDefs[entities[slotIdx][_ENT_SPRITE]][9] * 14 + 2] <= 0) {
                scores[0] += 20000;
            } else {
                scores[0] += (entityStats[spriteDefs[entities[slotIdx][_ENT_SPRITE]][9] * 14 + 2] & 0xFF) * 100;
            }
            if (spriteDefs[entities[slotIdx][_ENT_SPRITE]][16] != 0) {
                advanceSprite(slotIdx, 16);
            }
            entities[slotIdx][_ENT_HEALTH] = 0;
            if ((tileMap[0] & 0xFF) == 240) {
                if (gameVars[10] == 66 && bossSlot == 0) {
                    pushState(100);
                    gameVars[29] = 0;
                    gameVars[28] = 0;
                    bossSlot = slotIdx;
                    for (short s = 1; s < gameVars[15]; s++) {
                        if (entities[s][_ENT_STATE] == 1) {
                            if (entities[s][9] != 0) {
                                releaseEntity(s);
                            }
                            if (getEnemyTier(entities[s][_ENT_SPRITE]) != 0) {
                                releaseEntity(s);
                            }
                        }
                    }
                } else {
                    gameVars[4] = 140;
                    gameVars[29] = 0;
                    for (short s = 1; s < gameVars[15]; s++) {
                        if (entityStats[spriteDefs[entities[s][_ENT_SPRITE]][9] * 14 + 1] > 0) {
                            releaseEntity(s);
                        }
                    }
                }
                SoundManager.stopMidi();
            }
            if ((tileMap[0] & 0xFF) == 241) {
                for (int j; gameVars[10] == 23; ) {
                    for (j = 14; j < 19; j++) {
                        for (int k = 7; k < 10; k++) {
                            tileMap[j * gameVars[53] + k] = 16;
                            drawSprite(bufferGraphics, _IMG_ENEMY, 8, 8, k - 1 << 3, j - 4 << 3, 16);
                        }
                    }
                    spawnEntity((short) 54, (short) 104, 108);
                    break;
                }
                for (int j; gameVars[10] == 43; ) {
                    for (j = 16; j < 19; j++) {
                        for (int k = 2; k < 4; k++) {
                            tileMap[j * gameVars[53] + k] = 9;
                            drawSprite(bufferGraphics, _IMG_ENEMY, 8, 8, k - 1 << 3, j - 4 << 3, 9);
                        }
                    }
                    spawnEntity((short) 10, (short) 112, 108);
                    break;
                }
                for (int j; gameVars[10] == 53; ) {
                    for (j = 16; j < 19; j++) {
                        for (int k = 3; k < 5; k++) {
                            tileMap[j * gameVars[53] + k] = 30;
                            drawSprite(bufferGraphics, _IMG_ENEMY, 8, 8, k - 1 << 3, j - 4 << 3, 30);
                        }
                    }
                    spawnEntity((short) 16, (short) 112, 108);
                    break;
                }
            } else {
                setSoftLabels(" ", " ");
                if (gameVars[10] != 56) {
                    playSound(18, 1);
                }
            }
        }
    }
    
    private int checkLadder(int i) {
        if (tileTypes[tileMap[i] & 0xff] != 2 && tileTypes[tileMap[i] & 0xff] != 3) {
            return 1;
        } else {
            return 0;
        }
    }

    private int checkSpikes(int x, int y) {
        if (tileTypes[tileMap[(y / 8 + 3) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff] == 4) {
            return 0;
        } else {
            return 1;
        }
    }

    private void updatePlayerSprite() {
        short s = entities[0][_ENT_SPRITE];
        if (gameVars[49] != 0) {
            if (gameVars[49] % 3 == 0) {
                spriteDefs[s][7] = 9;
            }
            if (gameVars[49] % 3 == 1) {
                spriteDefs[s][7] = 11;
            }
            if (gameVars[49] % 3 == 2) {
                spriteDefs[s][7] = 23;
            }
            return;
        }
        if (gameVars[12] > 15) {
            return;
        }
        if (riding == 1) {
            spriteDefs[s][7] = 0;
            if (gameVars[27] == 0) {
                spriteDefs[s][7] = 14;
            }
            if (gameVars[11] != 0) {
                spriteDefs[s][7] = 4;
                if (gameVars[27] == 0) {
                    spriteDefs[s][7] = 18;
                }
            }
            return;
        }
        if (gameVars[62] != 0) {
            spriteDefs[s][7] = 6;
            if (gameVars[27] == 0) {
                spriteDefs[s][7] = 20;
            }
            return;
        }
        if (onLadder == 1) {
            spriteDefs[s][7] = 11;
            if (animStep % 3 == 0 || animStep % 4 == 0) {
                spriteDefs[s][7] = 25;
            }
            if (gameVars[11] != 0) {
                spriteDefs[s][7] = 12;
                if (gameVars[27] == 0) {
                    spriteDefs[s][7] = 26;
                }
            }
            return;
        }
        if (jumpPhase == 0) {
            if (spriteDefs[s][7] == 9 || spriteDefs[s][7] == 10 || spriteDefs[s][7] == 23 || spriteDefs[s][7] == 24) {
                playSound(16, 1);
                animStep = 0;
            }
            // animStep changes the frame only at 0, 2, 5, 8, 11 and 14; the values in between
            // keep the previous frame. 14 folds back to 2, so after the first pass the cycle runs
            // 2..13.
            switch (animStep) {
                case 0:
                    spriteDefs[s][7] = 0;
                    if (gameVars[27] == 0) {
                        spriteDefs[s][7] = 14;
                    }
                    if (gameVars[11] != 0) {
                        spriteDefs[s][7] = 4;
                        if (gameVars[27] == 0) {
                            spriteDefs[s][7] = 18;
                        }
                    }
                    break;
                case 2:
                case 14:
                    spriteDefs[s][7] = 2;
                    if (gameVars[27] == 0) {
                        spriteDefs[s][7] = 16;
                    }
                    if (gameVars[11] != 0) {
                        spriteDefs[s][7] = 7;
                        if (gameVars[27] == 0) {
                            spriteDefs[s][7] = 21;
                        }
                    }
                    if (animStep == 14) {
                        animStep = 2;
                    }
                    break;
                case 5:
                    spriteDefs[s][7] = 1;
                    if (gameVars[27] == 0) {
                        spriteDefs[s][7] = 15;
                    }
                    if (gameVars[11] != 0) {
                        spriteDefs[s][7] = 5;
                        if (gameVars[27] == 0) {
                            spriteDefs[s][7] = 19;
                        }
                    }
                    break;
                case 8:
                    spriteDefs[s][7] = 3;
                    if (gameVars[27] == 0) {
                        spriteDefs[s][7] = 17;
                    }
                    if (gameVars[11] != 0) {
                        spriteDefs[s][7] = 8;
                        if (gameVars[27] == 0) {
                            spriteDefs[s][7] = 22;
                        }
                    }
                    break;
                case 11:
                    spriteDefs[s][7] = 1;
                    if (gameVars[27] == 0) {
                        spriteDefs[s][7] = 15;
                    }
                    if (gameVars[11] != 0) {
                        spriteDefs[s][7] = 5;
                        if (gameVars[27] == 0) {
                            spriteDefs[s][7] = 19;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            spriteDefs[s][7] = 9;
            if (gameVars[27] == 0) {
                spriteDefs[s][7] = 23;
            }
            if (gameVars[11] != 0) {
                spriteDefs[s][7] = 10;
                if (gameVars[27] == 0) {
                    spriteDefs[s][7] = 24;
                }
            }
            animStep = 0;
        }
        // animStep advances only while gameVars[25] is nonzero.
        if (gameVars[25] != 0) {
            animStep++;
        }
    }

    /**
     * Returns 0 while the player is still over open tiles, 1 after landing, and 2 when a platform
     * is touched while riding is 1. motionPaths[0][jumpStep] is the vertical step tested this
     * tick.
     */
    private final int checkGround() {
        int moved = 0;
        short x = entities[0][_ENT_X];
        short y = entities[0][_ENT_Y];
        int flag = 0;
        int[] tiles = new int[3];
        if (jumpStep >= motionPaths[0].length) {
            jumpStep = motionPaths[0].length - 1;
        }
        tiles[0] = tileMap[(y / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff;
        if (x < -8) {
            x = 8;
        }
        tiles[0] = tileMap[((y + motionPaths[0][jumpStep]) / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff;
        tiles[1] = tileMap[((y + motionPaths[0][jumpStep]) / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 2] & 0xff;
        if (onLadder == 0) {
            for (int i = 1; i < gameVars[15]; i++) {
                if (entities[i][_ENT_STATE] == 1) {
                    short flags = spriteDefs[entities[i][_ENT_SPRITE]][22];
                    flag = spriteDefs[entities[i][_ENT_SPRITE]][23];
                    if ((flags & 0x80) != 0 && entities[0][_ENT_X] + gameVars[55] + 2 <= entities[i][_ENT_X] + spriteDefs[entities[i][_ENT_SPRITE]][_SPR_WIDTH] && entities[0][_ENT_X] + gameVars[55] + 6 >= entities[i][_ENT_X] && entities[0][_ENT_Y] - 8 <= entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT] && entities[0][_ENT_Y] + motionPaths[0][jumpStep] / 2 >= entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT] && entities[0][_ENT_Y] > 4) {
                        if (riding == 1) {
                            return 2;
                        }
                        jumpPhase = 0;
                        jumpStep = 0;
                        int h = 0;
                        if ((entities[0][_ENT_X] + gameVars[55]) % 8 != 0) {
                            h = 1;
                        }
                        entities[0][_ENT_Y] = (short) (entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT]);
                        gameVars[26] = spriteDefs[entities[i][_ENT_SPRITE]][0];
                        if (gameVars[66] == i && jumpPhase == 0 && gameVars[65] == 0) {
                            if (gameVars[24] == 10 && tileTypes[tileMap[(entities[0][_ENT_Y] / 8 + 3) * gameVars[53] + (entities[0][_ENT_X] + gameVars[55]) / 8 + 1] & 0xff] == 0 && tileTypes[tileMap[(entities[0][_ENT_Y] / 8 + 3) * gameVars[53] + (entities[0][_ENT_X] + gameVars[55]) / 8 + 1 + h] & 0xff] == 0) {
                                gameVars[65] = 6;
                                advanceSprite(i, 15);
                                weaponEnergy[10] -= 12;
                            }
                            if (gameVars[24] == 11 && riding == 0) {
                                riding = 1;
                                entities[gameVars[66]][_ENT_X] = entities[0][_ENT_X];
                                entities[gameVars[66]][_ENT_Y] = entities[0][_ENT_Y];
                                releaseEntity(gameVars[66]);
                            }
                        } else if ((flag & 0x100) != 0) {
                            advanceSprite(i, 15);
                        }
                        return 1;
                    }
                }
            }
            boolean isWalkable = false;
            if (y < 128) {
                int h;
                if ((x + gameVars[55]) % 8 != 0) {
                    h = 1;
                } else {
                    h = 0;
                }
                if ((tileTypes[tiles[0]] == 0 || tileTypes[tiles[0]] == 3 || tileTypes[tiles[0]] == 4) && (tileTypes[tiles[h]] == 0 || tileTypes[tiles[h]] == 3 || tileTypes[tiles[h]] == 4)) {
                    isWalkable = true;
                }
            }
            if (!isWalkable) {
                moved = 1;
                entities[0][_ENT_Y] = (short) ((entities[0][_ENT_Y] + motionPaths[0][jumpStep]) / 8 << 3);
            }
            if (moved == 0) {
                return 0;
            }
            if (entities[0][_ENT_Y] < 124) {
                jumpPhase = 0;
            }
            jumpStep = 0;
            return 1;
        }
        // While onLadder is set nothing is tested, and the result is always 1.
        jumpPhase = 0;
        jumpStep = 0;
        return 1;
    }

    /*
      0 - 精灵数据的索引值，从 spriteDefs 中获取精灵信息
      2 - 精灵所在的位置 x 坐标，单位为像素
      3 - 精灵所在的位置 y 坐标，单位为像素
      4 - 精灵的血量
      5 - 精灵所处的状态
    */
    private int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * 创建新的精灵对象，并返回索引
     * @param x - 创建对象的位置 x 坐标
     * @param y - 创建对象的位置 y 坐标
     * @param spriteId - 新对象使用的精灵数据索引
     * @return - 返回新对象所在的槽位
     */
    private int spawnEntity(short x, short y, int spriteId) {
        int slot = findFreeEntitySlot(1);
        entities[slot][_ENT_SPRITE] = (short) spriteId;
        entities[slot][_ENT_STATE] = 1;
        entities[slot][_ENT_X] = x;
        entities[slot][_ENT_Y] = y;
        // Starting health is byte 0 of the sprite's entityStats record, read as a signed byte.
        entities[slot][_ENT_HEALTH] = entityStats[spriteDefs[spriteId][9] * 14];
        entities[slot][6] = 0;
        entities[slot][7] = 0;
        entities[slot][8] = 0;
        entities[slot][11] = 0;
        entities[slot][13] = 0;
        entities[slot][9] = 0;
        entities[slot][10] = 0;
        return slot;
    }

    /**
     * 文字添加描边效果
     * @param g  图像对象，用于绘制图像内容
     * @param x  要绘制文字的x坐标
     * @param y  要绘制文字的y坐标
     * @param str  要绘制的文字
     */
    private void drawOutlinedText(Graphics g, int x, int y, String str) {
        if (gameVars[1] == 1) {
            x *= 2;
            y *= 2;
        }
        setClipScaled(g, 0, 0, 120, 120);
        if (str.equals("\u66f4\u591a\u6e38\u620f")) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 0, 0);
        }
        g.drawString(str, x + 1, y + 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.drawString(str, x + 1, y, 0);
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, 0);
    }

    private void drawCenteredText(Graphics g, int y, String txt) {
        int l = (120 - (txt.length() << 2)) / 2;
        for (int i = 0, ch = 0; i < txt.length(); i++, ch++) {
            if (texts[84].indexOf(txt.charAt(ch)) != -1) {
                drawSprite(g, _IMG_FONT, 4, 4, l, y, texts[84].indexOf(txt.charAt(ch)));
            }
            l += 4;
        }
    }

   private void drawLabel(Graphics g, int x, int y, String text) {
      drawOutlinedText(g, x, y, text);
   }

   private void drawCenteredLabel(Graphics g, int yScaled, String text) {
      int padding = 120;
      int x;
      int y = yScaled;
      if (gameVars[1] == 1) {
         padding = 240;
         x = (padding - font.stringWidth(text)) / 4;
      } else {
         x = (padding - font.stringWidth(text)) / 2;
      }

      drawOutlinedText(g, x, y, text);
   }

   private void drawMarker(Graphics g, int x, int y, int mode) {
      if (mode == 0) {
         setClipScaled(g, 0, 0, 120, 120);
         g.setColor(0, 0, 0);
         fillRectScaled(g, x + 4, y + 4, 16, 16);
         drawSprite(g, 2, 8, 8, x, y, 16);
         drawSprite(g, 2, 8, 8, x + 8, y, 20);
         drawSprite(g, 2, 8, 8, x + 16, y, 17);
         drawSprite(g, 2, 8, 8, x, y + 8, 21);
         drawSprite(g, 2, 8, 8, x + 16, y + 8, 22);
         drawSprite(g, 2, 8, 8, x, y + 16, 18);
         drawSprite(g, 2, 8, 8, x + 8, y + 16, 23);
         drawSprite(g, 2, 8, 8, x + 16, y + 16, 19);
         return;
      }
      drawSprite(g, 2, 4, 4, x, y, 50);
      drawSprite(g, 2, 4, 4, x + 20, y, 50);
      drawSprite(g, 2, 4, 4, x, y + 20, 50);
      drawSprite(g, 2, 4, 4, x + 20, y + 20, 50);
      if (gameVars[68] == 1) {
         drawSprite(g, 2, 4, 4, x, y, 51);
         drawSprite(g, 2, 4, 4, x + 20, y, 51);
         drawSprite(g, 2, 4, 4, x, y + 20, 51);
         drawSprite(g, 2, 4, 4, x + 20, y + 20, 51);
      }
   }

   private void drawBackdrop(Graphics g) {
      // Pure blue backdrop first
      setClipScaled(g, 0, 0, 120, 120);
      g.setColor(0, 115, 239);
      fillRectScaled(g, 0, 0, 120, 120);
      // Then tile the decorative pattern over it
      for (int row = 0; row < 8; row++) {
         for (int col = 0; col < 7; col++) {
            drawSprite(g, 2, 8, 8, -8 + col * 20, row * 16 + 4, 76);
            drawSprite(g, 2, 8, 8, -8 + col * 20 + 8, row * 16 + 4, 77);
            drawSprite(g, 2, 8, 8, -8 + col * 20 + 4, row * 16 + 12, 78);
         }
      }
   }

   private void drawMap() {
      int tile = 0;
      if (gameVars[9] == 0) {
         this.bufferGraphics.setColor(0, 113, 239);
      }
      if (gameVars[9] == 1 || gameVars[9] == 4) {
         this.bufferGraphics.setColor(59, 187, 255);
      }
      if (gameVars[9] == 2 || gameVars[9] == 3 || gameVars[9] == 5 || gameVars[9] == 6 || gameVars[9] == 8) {
         this.bufferGraphics.setColor(0, 0, 0);
      }

      if (gameVars[9] == 7) {
         if (gameVars[10] > 4) {
            this.bufferGraphics.setColor(0, 0, 0);
         } else {
            this.bufferGraphics.setColor(0, 113, 239);
         }
      }

      setClipScaled(this.bufferGraphics, 0, 0, 120, 120);
      fillRectScaled(this.bufferGraphics, 0, 0, 120, 120);

      for (int row = 3; row < gameVars[54] - 2; ++row) {
         for (int index = 0; index < 15; ++index) {
            tile = this.tileMap[(row + 1) * gameVars[53] + index + 1 + gameVars[55] / 8] & 255;

            drawSprite(this.bufferGraphics, 5, 8, 8, ( gameVars[55] + (index << 3)) % 120, row - 3 << 3, tile);

            if ((gameVars[55] + (index << 3) - 4) % 120 == 116) {
               tile = this.tileMap[(row + 1) * gameVars[53] + index + 1 + gameVars[55] / 8] & 255;
               drawSprite(this.bufferGraphics, 5, 8, 8, ( gameVars[55] + (index << 3)) % 120, row - 3 << 3, tile);
            }
         }
      }

      gameVars[60] = 0;
      System.gc();
   }

   private static void fillRectScaled(Graphics g, int x, int y, int width, int height) {
	   
      if (gameVars[1] == 1) {
      x <<= 1;
	  y <<= 1;
      width <<= 1;
      height <<= 1;
	  }
	   
      g.fillRect(x, y, width, height);
   }

   private static void setClipScaled(Graphics g, int x, int y, int width, int height) {
      int w = width;
      int h = height;
      if (gameVars[1] == 1) {
         w = 240;
         h = 240;
      }
      g.setClip(0, 0, w, h);
   }

   private static void drawImageScaled(Graphics g, Image img, int x, int y) {
      if (img != null) {
         int adjX = x;
         if (gameVars[1] == 1) {
            adjX = x << 1;
         }

         g.drawImage(img, adjX, 0, 0);
      }

   }

   private static void collectGarbage() {
      System.gc();
   }
   
   private int checkKeyBit(int key) {
      return ((1L << key) & this.heldKeys) != 0L ? 0 : -1;
   }
   
   private void drawSprite(Graphics g, int imageIdx, int srcW, int srcH, int dstX, int dstY, int frame) {
      int srcY = 0;
      // width of the sprite sheet the frames are laid out in
      int sheetWidth = 128;
      if (imageIdx == 1) {
         sheetWidth = 112;
      }

      if (imageIdx == 3) {
         sheetWidth = 80;
      }

      if (imageIdx == 0) {
         sheetWidth = 108;
      }

      if (gameVars[1] == 1) {
         dstX <<= 1;
         dstY <<= 1;
         srcW <<= 1;
         srcH <<= 1;
         sheetWidth <<= 1;
      }

      int clipX = dstX;
      int clipY = dstY;
      int clipW = srcW;
      int clipH = srcH;
      int srcX = frame * srcW;
      if (frame >= sheetWidth / srcW) {
         srcY = frame / (sheetWidth / srcW) * srcH;
         srcX = frame % (sheetWidth / srcW) * srcW;
      }

      if (dstX + srcW <= 0) {
         clipX = 0;
         clipW = dstX + srcW;
      }

      if (dstY + srcH <= 0) {
         clipY = 0;
         clipH = dstY + srcH;
      } else if (dstY + srcH >= 240) {
         clipH = 240 - dstY;
      }

      if (dstX + srcW > 0 && dstY + srcH > 0 && dstX <= 240 && dstY <= 240) {
         if (dstX + srcW > 1 && dstY + srcH > 1 && dstX < 240 && dstY < 240) {
            if (this.flipFlag == Sprite.TRANS_NONE) {
               g.setClip(clipX, clipY, clipW, clipH);
               g.drawImage(this.images[imageIdx], dstX - srcX, dstY - srcY, 0);
               return;
            }

            setClipScaled(g, 0, 0, 120, 120);
            g.drawRegion(this.images[imageIdx], srcX, srcY, clipW, clipH, this.flipFlag, dstX, dstY, 0);
            return;
         }

         g.setClip(0, 0, 1, 1);
      }
   }

   private void drawSpriteTile(Graphics g, int bufIdx, int srcW, int srcH, int dstX, int dstY, int frame, int srcOffset, int srcRow, int clipW, int clipH) {
      int srcY = 0;
      int scale = 1;
      if (gameVars[1] == 1) {
         scale = 2;
      }

      if (scale == 2) {
         dstX <<= 1;
         dstY <<= 1;
         srcW = 16;
         srcH = 16;
         srcOffset <<= 1;
         clipW = 4;
         clipH = 16;
      }

      int srcSingleX = frame * srcW;
      if (frame >= 16) {
         srcY = frame / 16 * srcH;
         srcSingleX = frame % 16 * srcW;
      }

      setClipScaled(g, 0, 0, 120, 120);
      g.drawRegion(this.images[5], srcSingleX + srcOffset, srcY, clipW, clipH, Sprite.TRANS_NONE, dstX, dstY, 0);
   }

   private void resetState() {
      gameVars[28] = 0;
      gameVars[24] = 0;
      gameVars[27] = 1;
      gameVars[12] = 0;
      gameVars[62] = 0;
      gameVars[22] = 0;
      gameVars[11] = 0;
      gameVars[38] = 0;
      gameVars[55] = 0;
      gameVars[17] = 0;
      gameVars[49] = 0;
      gameVars[48] = 0;
      gameVars[66] = 0;
      gameVars[65] = 0;
      riding = 0;
      bossSlot = 0;
      this.entities[0][3] = 0;
      gameVars[67] = 30;
      this.entities[0][4] = 20;
   }
   
   private void setSoftLabels(String left, String right) {
      labelLeft = left;
      labelRight = right;
   }
   
   
   private synchronized void playSound(int index, int loopCount) {
      if (gameVars[31] == 0 && (index < 15 || index == 18)) {
         this.currentTrack = index;
         this.currentLoops = loopCount;
         if (index - 1 >= 0) {
            boolean isWav = false;
            String ext = SoundManager.soundFiles[index - 1].substring(SoundManager.soundFiles[index - 1].lastIndexOf('.')).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".awb")) {
               isWav = true;

            }

            if (!isWav) {
               SoundManager.stopMidi();
            }

            try {
               switch(SoundManager.state) {
               case 0:
               case 1:
               case 5:
                  if (loopCount == 0) {
                     loopCount = -1;

                  }

                  if (isWav) {
                     SoundManager.stopWav();
                     SoundManager.wavPlayer = SoundManager.players[index - 1];
                     SoundManager.wavPlayer.setLoopCount(loopCount);
                     SoundManager.wavPlayer.start();
                  } else {
                     SoundManager.midiPlayer = SoundManager.players[index - 1];
                     SoundManager.midiPlayer.setLoopCount(loopCount);
                     SoundManager.midiPlayer.start();
                  }
                  break;
               case 2:
                  break;
               case 6:
               case 7:
                  if (loopCount == 0) {
                     loopCount = -1;

                  }

                  if (isWav) {
                     if (ext.equals(".awb") && SoundManager.wavPlayer != null && SoundManager.wavPlayer.getState() == Player.STARTED) {
                        break;
                     }

                     SoundManager.stopWav();
                     music.loadSound(index - 1);
                     SoundManager.wavPlayer.setLoopCount(loopCount);
                     SoundManager.wavPlayer.start();
                  } else {
                     music.loadSound(index - 1);
                     SoundManager.midiPlayer.setLoopCount(loopCount);
                     SoundManager.midiPlayer.start();
                  }
               }
            } catch (Exception ex) {
               System.out.println("state:" + SoundManager.state + " no:" + (index - 1) + " Bug:" + ex);
            }
         }
      }
   }

   private void stopSound() {
      SoundManager.stopMidi();
   }

   public final void keyPressed(int key) {
      if (this.keyMode != 2) {
         if (gameVars[4] != 999 && gameVars[4] != 998 && gameVars[4] != 1000 && gameVars[4] != 20) {
            switch(key) {
            case -7:
                  this.rightSoftPressed = true;
               break;
            case -6:
                  this.leftSoftPressed = true;
            }
         }

         if (gameVars[4] == 5 && gameVars[7] == 1) {
            if (key == -7) {
               this.leftSoftPressed = false;
               this.rightSoftPressed = false;
               this.savedState = gameVars[4];
               gameVars[4] = 998;
               this.savedLabelLeft = this.labelLeft;
               this.savedLabelRight = this.labelRight;
               setSoftLabels("\u5426", "\u662f");
            }
         } else if (gameVars[4] == 998) {
            if (key == -7) {
               this.midlet.notifyDestroyed();
               return;
            }
            if (key == -6) {
               this.leftSoftPressed = false;
               this.leftSoftPressed = false;
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            }
            return;
         } else if (gameVars[4] == 999) {
            if (key == -6) {
               this.leftSoftPressed = false;
            this.leftSoftPressed = false;
            gameVars[4] = this.savedState;
            if (gameVars[31] == 0) {
               playSound(this.pendingSoundId, this.pendingLoops);
            }

            setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
               return;
         }
         } else if (gameVars[4] == 1000) {
            if (key == -6) {
               this.busy = true;
               new PortalLinkThread(this).start();
            } else if (key == -7) {
               this.midlet.notifyDestroyed();
            }
         } else if (gameVars[4] == 996) {
            if (key == -6) {
            this.leftSoftPressed = false;
            this.leftSoftPressed = false;
            if (scores[0] > scores[1]
                  && gameVars[30] == 1) {
               saveRecordValue(4, scores[0]);
            }

            pushState(5);
            gameVars[7] = 0;
            gameVars[30] = 0;
            gameVars[23] = 0;
            } else if (key == -7) {
               gameVars[4] = 180;
            }
         } else if (gameVars[4] == 997) {
            if (key == -7) {
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            }
         } else if (gameVars[4] == 1001) {
            if (key == -7) {
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            } else if (key == -6) {
               --gameVars[31];
               if (gameVars[31] == -1) {
               gameVars[31] = 1;
               }

               saveRecordValue(7, gameVars[31]);
            }
         } else if (gameVars[4] == 50) {
            if (key == -7) {
               if (scores[0] > scores[1] && gameVars[30] == 1) {
               saveRecordValue(4, scores[0]);
            }

               collectGarbage();
               collectGarbage();
            pushState(5);
            gameVars[7] = 0;
            gameVars[30] = 0;
               return;
            }
         } else if (gameVars[4] == 170) {
            if (key == -6 || key == -7) {
               if (key == -6) {
               this.leftSoftPressed = false;
               this.rightSoftPressed = false;
               saveRecordValue(16, keyCodes[0]);
               saveRecordValue(17, keyCodes[1]);
               saveRecordValue(18, keyCodes[2]);
               saveRecordValue(19, keyCodes[3]);
               saveRecordValue(20, keyCodes[4]);
               saveRecordValue(21, keyCodes[5]);
               saveRecordValue(22, keyCodes[6]);
               keyUp = labelKeyCodes[keyCodes[0]];
               keyDown = labelKeyCodes[keyCodes[1]];
               keyLeft = labelKeyCodes[keyCodes[2]];
               keyRight = labelKeyCodes[keyCodes[3]];
               keyAttack = labelKeyCodes[keyCodes[4]];
               keyJump = labelKeyCodes[keyCodes[5]];
               keyWeapon = labelKeyCodes[keyCodes[6]];
            }

               this.heldKeys = 0L;
            gameVars[7] = 0;
            pushState(gameVars[5]);
            }
         } else if (gameVars[4] == 250) {
            if (key == -7) {
               gameVars[37] = 0;
               gameVars[33] = 0;
            pushState(5);
            collectGarbage();
            gameVars[7] = 0;
            }
         } else if (gameVars[4] == 180) {
            if (key == -7) {
               this.leftSoftPressed = false;
            this.leftSoftPressed = false;

               setSoftLabels(texts[67], texts[68]);
            this.heldKeys = 0L;
            gameVars[23] = 0;
            if (gameVars[6] != 20) {
               playSound(12, -1);
               } else {
               playSound(3 + gameVars[9], -1);
            }

            pushState(gameVars[6]);
            }
         } else if (gameVars[4] == 80) {
            if (key == -7) {
               setSoftLabels(texts[67], texts[68]);
               this.heldKeys = 0L;
            pushState(gameVars[5]);
               gameVars[24] = gameVars[22];
               gameVars[22] = 0;
               if (gameVars[24] == 11 ) {
                  loadPlayerImage(gameVars[24] - 1);
               } else {
                  loadPlayerImage(gameVars[24]);
               }
            }
         } else if (gameVars[4] == 20 || gameVars[4] == 110) {
            if (key == -6 && gameVars[67] == 0 && gameVars[29] == 0 && (gameVars[28] == 0 || gameVars[4] == 110) && gameVars[17] == 0 && this.entities[0][4] > 0) {
               this.leftSoftPressed = false;
            this.leftSoftPressed = false;
               this.heldKeys = 0L;
            pushState(180);
                  gameVars[6] = gameVars[5];
                  gameVars[23] = 0;
                  gameVars[7] = 0;
            }

            if ((gameVars[4] == 20 || gameVars[4] == 110) && gameVars[17] == 0 && gameVars[21] == 0 && (this.checkKeyBit(keyWeapon) == 0 || key == -7) && this.entities[0][4] > 0 && gameVars[67] == 0) {
               this.heldKeys = 0L;
               pushState(80);
               gameVars[7] = 0;
               return;
            }
         }

         if (key == -1 || key == -2 || key == -3 || key == -4 || key == -5) {
            key = this.getGameAction(key);
         }

         if (key != -6 && key != -7) {
            this.heldKeys |= 1L << key;
         }

      }
   }

   public final void keyReleased(int key) {
      switch(key) {
      case -7:
            this.rightSoftPressed = false;
         break;
      case -6:
            this.leftSoftPressed = false;
      }

      if (key == -1 || key == -2 || key == -3 || key == -4 || key == -5) {
         key = this.getGameAction(key);
      }

      this.heldKeys &= ~(1L << key);
   }

   private static void addRecordValue(RecordStore rs, int value) throws RecordStoreException {
       String s = Integer.toString(value);
       byte[] data = s.getBytes();
       rs.addRecord(data, 0, data.length);
   }
   
   private static void saveRecordValue(int slot, int value) {
       RecordStore rs = null;
       try {
           rs = RecordStore.openRecordStore("rec", false);
           String s = Integer.toString(value);
           byte[] data = s.getBytes();
           rs.setRecord(slot, data, 0 ,data.length);
       } catch (Exception ignored) {
       } finally {
           closeRecords(rs);
       }
   }
   
   private static int loadRecordValue(int slot) {
       RecordStore rs = null;
       try {
           rs = RecordStore.openRecordStore("rec", false);
           byte[] data = rs.getRecord(slot);
           String s = new String(data);
           int value = Integer.parseInt(s);
           return value;
       } catch (Exception e) {
           return -1;
       } finally {
           closeRecords(rs);
       }
   }

   /** Closes a store that was opened, also when a read or write on it threw. */
   private static void closeRecords(RecordStore rs) {
       try {
           if (rs != null) {
               rs.closeRecordStore();
           }
       } catch (Exception ignored) {}
   }
   
   private void loadImage(int index) {
      while(true) {
         try {
            this.images[index] = Image.createImage("/" + index + ".png");
            return;
         } catch (Exception ex) {
         }
      }
   }

   private void reloadImage(int index, int imageId) {
      while(true) {
         try {
            this.images[index] = null;
            collectGarbage();
            this.images[index] = Image.createImage("/" + imageId + ".png");
            return;
         } catch (Exception ex) {
         }
      }
   }

   private final int loadResources() {
      try {
         loadRecordValue(1);
         this.readHeader();
         DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/0.cdi"));
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int read;
         while ((read = is.read(buffer)) > 0) {
             bos.write(buffer, 0, read);
         }
         bos.flush();
         resourceData = bos.toByteArray();
         is.close();
         collectGarbage();
         this.splitResources();
         return 0;
      } catch (Throwable throwable) {}

      collectGarbage();
      return 0;
   }

   private final void readHeader() throws IOException {
      this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/0.cdi"));

      headerCounts[0] = this.dataStream.readShort(); // dataStart
      headerCounts[1] = this.dataStream.readShort();

      for(int k = 0; k < 6; ++k) {
         this.dataStream.readByte(); // skip
      }

      headerCounts[2] = this.dataStream.readShort(); // imageCount
      headerCounts[3] = this.dataStream.readShort(); // frameCount
      headerCounts[4] = this.dataStream.readShort(); // dataCount
      headerCounts[5] = this.dataStream.readShort(); // levelCount

      for(int k = 0; k < 14; ++k) {
         this.dataStream.readByte(); // skip
      }

      this.imageOffsets = new int[headerCounts[2]];
      this.frameOffsets = new int[headerCounts[3]];
      this.dataOffsets = new int[headerCounts[4]];
      this.levelOffsets = new int[headerCounts[5] + 1];

      // all offsets are stored relative to dataStart
      for(int k = 0; k < headerCounts[2]; ++k) {
         this.imageOffsets[k] = this.dataStream.readInt() + headerCounts[0];
      }

      for(int k = 0; k < headerCounts[3]; ++k) {
         this.frameOffsets[k] = this.dataStream.readInt() + headerCounts[0];
      }

      for(int k = 0; k < headerCounts[4]; ++k) {
         this.dataOffsets[k] = this.dataStream.readInt() + headerCounts[0];
      }

      for(int k = 0; k < headerCounts[5]; ++k) {
         this.levelOffsets[k] = this.dataStream.readInt() + headerCounts[0];
      }

      this.levelOffsets[headerCounts[5]] = this.dataStream.readInt() + headerCounts[0];
      this.dataStream.close();
      collectGarbage();
   }

   private final void splitResources() {
      collectGarbage();

      for(int i = 0; i < 32; ++i) {
         try {
            byte[] chunk = new byte[this.frameOffsets[i + 1] - this.frameOffsets[i]];
            System.arraycopy(this.resourceData, this.frameOffsets[i], chunk, 0, this.frameOffsets[i + 1] - this.frameOffsets[i]);
         } catch (Exception ex) {
         }
      }
      this.dataStream = null;
      

      scores[1] = loadRecordValue(4);
      collectGarbage();
   }

   private void startGame() {
      pushState(70);
      gameVars[7] = 0;
      resetState();
      this.entities[0][2] = (short)(playerStart[0] & 4095);
      this.spriteDefs[this.entities[0][0]][7] = 0;
      loadPlayerImage(0);
      reloadSprites();
      loadLevel(gameVars[10]);
   }

   private void runDialog(String user, String pass) {
      new ResultThread(this, user, pass).start();
   }
   
   private boolean validate(String user, String pass) {
      ready = false;
      boolean success = true;
      ready = true;
      return success;
   }

   // Saves the fee state to the "feeRms" record store
   private void saveProgress() {
       RecordStore rms = null;
       try {
           rms = RecordStore.openRecordStore("feeRms", true);
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           DataOutputStream data = new DataOutputStream(baos);

           data.writeBoolean(isPaused);
           data.writeBoolean(hintsEnabled);
           data.writeByte(difficulty);
           data.writeInt(gold);
           data.writeInt(highScore);
           data.writeInt(bestTime);
           data.writeInt(bestStage);

           byte[] record = baos.toByteArray();
           if (rms.getNumRecords() == 0) {
               rms.addRecord(record, 0, record.length);
           } else {
               rms.setRecord(1, record, 0, record.length);
           }

           baos.close();
           data.close();
           rms.closeRecordStore();
       } catch (Exception e) {
           System.out.println("save hero rms error");
       }
   }

   public final void loadProgress() {
       RecordStore rms = null;
       try {
           rms = RecordStore.openRecordStore("feeRms", true);
           if (rms.getNumRecords() == 0) {
               isPaused = false;
               hintsEnabled = false;
               gold = 0;
               highScore = 0;
               bestTime = 0;
               bestStage = 0;
               rms.closeRecordStore();
               return;
           }

           byte[] record = rms.getRecord(1);
           ByteArrayInputStream bais = new ByteArrayInputStream(record);
           DataInputStream data = new DataInputStream(bais);

           isPaused = data.readBoolean();
           hintsEnabled = data.readBoolean();
           difficulty = data.readByte();
           gold = data.readInt();
           highScore = data.readInt();
           bestTime = data.readInt();
           bestStage = data.readInt();

           bais.close();
           data.close();
           rms.closeRecordStore();
       } catch (Exception e) {
           System.out.println("load rms error");
       }
   }

   static void clearGameReady(GameCanvas canvas, boolean flag) {
      canvas.busy = false;
   }

   static boolean validateFor(GameCanvas canvas, String user, String pass) {
      return canvas.validate(user, pass);
   }

   static void setResultReceived(GameCanvas canvas, boolean finished) {
      canvas.finished = finished;
   }
}
