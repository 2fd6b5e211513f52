import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs its own update thread; every frame polls a state code in gameVars[4], then
 * repaints.
 */
final class GameCanvas extends Canvas implements Runnable
{
	private String[] trackNames = {
		"1.mid","2.mid","3.mid","4.mid","5.mid","6.mid","7.mid","8.mid","9.mid","10.mid",
		"11.mid","12.mid","13.mid","14.mid","15.mid","16.mid","17.mid","18.mid","19.mid","20.mid",
		"21.mid","22.mid","23.mid","24.mid"
	};
	
	/**
	 * Instance fields initialize in textual order, so trackNames is already filled when the sound
	 * manager is built here.
	 */
	private SoundManager music = new SoundManager(6, trackNames);
	
	private int fontScaleNum = 1;
	private int fontScaleDen = 2;
	
    // 以下是程序用到的主要变量
    MIDlet midlet;
    private Image[] images = new Image[6]; 
    private int[] counters = new int[6];
    private int[] buffer; //缓冲
    private int[] frameOffsets;
    private int[] dataOffsets;
    private int[] dataSizes;
    private byte[] resourceData;
    /**
     * Monospace, plain, small (MIDP constants 32, 0, 8).
     */
    private Font font = Font.getFont(32, 0, 8);
    private Crc32Appender decoder = new Crc32Appender();
    private int flipFlag = 0;
    private byte[][] levelData;
    private int[] tileAttributes;
    private String[] labels;
    private int[] indexTable;
    private short[] entityData;
    public long elapsedTime;
    /**
     * Static, so every GameCanvas instance shares this array; index 4 holds the current state code
     * that run() and hideNotify() test.
     */
    public static int[] gameVars = new int[69];
    
    private static int columnIndex;
    private static int bestScore;
    private static int blockedFlag = 0;
    private static int attackStep;
    private static int exitTicks = 0;
    private static int bossSlot = 0;
    private static int climbFlag;
    private static int ladderY;
    private static int combo;
    private static int pairIndexB;
    private static int climbIndex;
    private static int airMode;
    private static int bonus;
    private static int keyUp = 1;
    private static int keyDown = 6;
    private static int keyLeft = 2;
    private static int keyRight = 5;
    private static int keyAction = 61;
    private static int exitIndex = 57;
    private static int fieldWidth = 35;
    private static int cooldown = 0;
    private static int animFrame = 0;
    public static int currentLevel = 0;
    private static int dirty = 0;
    private static int[] cooldowns = new int[12];
    private static int[] collected = new int[300];
    private static int[] scores = new int[2];
    private static int[] keyCodes = new int[7];
    private static int[] slotSizes = new int[7];

    private byte[] tileMap;
    private byte[] tileTypes;
    private byte[] bufferC;
    private byte[] bufferD;
    private short[] entityStates;
    private short[][] spriteDefs;
    private short[][] entities;
    private Image backBuffer;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private Random random;
    private byte[] imageBytes;
    private byte[] decodedBytes;
    private DataInputStream dataStream;
    private short[] initData;
    private String[] texts;
    private boolean keyPressed;
    private boolean actionPressed;
    private boolean fireReleased;
    private ServiceInfoScreen effects;
    private GameConfig config;
    private int menuType;
    private static Font menuFont;
    
    /**
     * Assigning menuFont here is what makes it non-null before the static block below runs, since
     * static initializers also run in textual order.
     */
    private final static int charWidth = (menuFont = Font.getFont(0, 0, 8)).charWidth('好');
    private int savedState;
    private String savedLabelLeft;
    private String savedLabelRight;
    private Image savedImage;
    private int savedX;
    private int loopCount;
    private int pendingSoundId;
    private int pendingLoops;
    private int lineHeight;
    private boolean busy;
    private boolean bossSpawned;
    private String labelLeft;
    private String labelRight;
    private boolean finished;
    public static boolean isPaused;
    public static boolean hintsEnabled;
    private byte spawnType;
    private byte spawnSubtype;
    private static byte difficulty;
    public int gold;
	private int highScore;
	private int bestTime;
	private int bestStage;
    private String labelA;
    private String descA;
    private String labelB;
    private String descB;
    private boolean ready;
    
    static {
        menuFont.getHeight();
        isPaused = false;
        hintsEnabled = false;
    }
    
    public GameCanvas(MIDlet midlet)
    {
        // 初始化相关变量
        this.tileAttributes = new int[]{3, 1, 2, 3, 3, 1, 1, 1, 2, 1, 3, 2};
        this.labels = new String[]{"火花人", "蛇人", "针刺人", "坚硬人", "陀螺人", "双子星人", "磁铁人", "影子人", "全能机器人", "威利博士"};
        this.indexTable = new int[]{1, 6, 2, 5, 8, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        this.tileMap = new byte[3000];
        this.tileTypes = new byte[256];
        this.bufferC = new byte[6];
        this.random = new Random();
        this.decodedBytes = null;
        this.initData = new short[2];
        this.texts = null;
        this.keyPressed = false;
        this.actionPressed = false;
        this.fireReleased = false;
        this.effects = new ServiceInfoScreen();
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
        this.levelData = tables;
        // Called before getWidth() and getHeight() are read below, so the centering uses the
        // full-screen size.
        this.setFullScreenMode(true); // 启用全屏模式
        config = ConfigFactory.create("149","001",null,null,"2");
		this.labelA = config.getLabelA();
        this.descA = config.getDescA();
        this.labelB = config.getLabelB();
        this.descB = config.getDescB();
        this.menuType = config.getMenuType();
        effects.setServiceNumber(config.getServiceNumber());
		this.midlet = midlet;
        this.gameVars[31] = 1;
        this.keyCodes[0] = 0;
        this.keyCodes[1] = 1;
        this.keyCodes[2] = 2;
        this.keyCodes[3] = 3;
        this.keyCodes[4] = 15;
        this.keyCodes[5] = 16;
        this.keyCodes[6] = 14;
        this.gameVars[52] = 80;
        this.gameVars[2] = 120;
        this.gameVars[3] = 120;

        // Screens at least 240 wide get a doubled logical area (240x240) and gameVars[1] marks the
        // doubling; narrower ones keep 120x120.
        if (this.getWidth() >= 240) {
            this.gameVars[1] = 1;
            this.gameVars[2] <<= 1;
            this.gameVars[3] <<= 1;
        }

        // Centers the logical area; for example, 176x208 gives offsets 28 and 44, and 240x320
        // gives 0 and 40. A screen smaller than the area makes the offset negative.
        this.gameVars[40] = (this.getWidth() - this.gameVars[2]) / 2;
        this.gameVars[41] = (this.getHeight() - this.gameVars[3]) / 2;
        // Sized once here, so a later screen size change does not resize the back buffer.
        this.backBuffer = Image.createImage(this.gameVars[2], this.gameVars[3]);
        this.bufferGraphics = this.backBuffer.getGraphics();
        this.bufferGraphics.setFont(this.font);

        try {
            RecordStore store;
            // Seeds defaults only when the store is empty, so saved values survive restarts; the
            // order of the calls is the order the records are stored.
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

        // Initial state code, set last so the earlier setup is done before the state is entered.
        this.gameVars[4] = 300;
    }

    public final void startLoop() {
        Thread thread;
        (thread = new Thread(this)).start();
        this.gameVars[34] = 1;
        this.gameVars[25] = 0;
        this.elapsedTime = 0L;
        currentLevel = 1;
    }

    /**
     * The outer loop restarts the inner one after any exception, so a failing frame never ends the
     * thread; there is no exit path.
     */
    public final void run() {
        while(true) {
            try {
                long startTime;
                long elapsed;

                while(true) {
                    startTime = System.currentTimeMillis();

                    // State 2000 runs a sub-state machine in spawnType/spawnSubtype. actionPressed
                    // and fireReleased are cleared when consumed, so one key press acts only once.
                    if (this.gameVars[4] == 2000) {
						GameCanvas canvas = this;

		                switch(spawnType) {
		                case 0:
		                	if (actionPressed) {
					            actionPressed = false;

					            // Subtype 0 needs two confirmations: the first leaves gold at 1
					            // and shows 1 of 2, and the second reaches 2, enables hints and
					            // moves to state 50. Progress is saved either way.
					            if (canvas.menuType == 2) {
					                switch(spawnSubtype) {
					                    case 0:
					                    	canvas.gold++;
					                    	if (canvas.gold < 2) {
					                    		spawnType = 5;
					                    		effects.updateSentCounts(canvas.gold, 2);
					                        } else {
					                        	hintsEnabled = true;
					                            gameVars[4] = 50;
					                        }
					                        saveProgress();
					                        break;
					                    case 1:
					                        startGame();
					                        break;
					                    case 2:
											pushState(20);
											setSoftLabels("菜单","武器");
					                        // gameVars[24] must be 0..11 to index cooldowns.
					                        cooldowns[gameVars[24]] = 80;
					                        break;
					                }
					            }
					            
					            // Per subtype the thresholds are 5, 3 and 3 confirmations before
					            // the final action. The counter is saved after every press, not
					            // just when the threshold is reached.
					            if (canvas.menuType == 1) {
					                switch(spawnSubtype) {
					                    case 0:
					                    	canvas.highScore++;
					                    	if (canvas.highScore < 5) {
					                    		spawnType = 3;
					                            effects.updateSentCounts(canvas.highScore, 5);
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
					                            effects.updateSentCounts(canvas.bestTime, 3);
					                        } else {
					                            startGame();
					                        }
					                        saveProgress();
					                        break;
					                    case 2:
					                        canvas.bestStage++;
					                        if (canvas.bestStage < 3) {
					                            spawnType = 3;
					                            effects.updateSentCounts(canvas.bestStage, 3);
					                        } else {
					                            pushState(20);
					                            setSoftLabels("菜单", "武器");
					                            cooldowns[gameVars[24]] = 80;
					                        }
					                        saveProgress();
					                        break;
					                }
					            }
		                }
		                break;
		                case 1:
		                	if (actionPressed) {
			                    actionPressed = false;
			                    gameVars[4] = 5;
			                } else if(fireReleased) {
				            fireReleased = false;
				            // A subtype outside 0..2 leaves spawnType unchanged, so the fire key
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
		                // Waits until ready is set; finished then picks sub-state 0 or 1.
		                if (ready) {
		                    if (finished) {
		                        spawnType = 0;
		                    } else {
		                    	spawnType = 1;
		                    }
		                }
		                break;
		                case 3:
		                if (actionPressed) {
	                        actionPressed = false;
	                        spawnType = 4;
	                    } else if(fireReleased) {
				            fireReleased = false;
				            // Subtype 2 leaves to state 20 with menu labels; the others go to
				            // sub-state 6.
				            if (spawnSubtype == 2) {
								pushState(20);
								setSoftLabels("菜单","武器");
                        	} else {
                        		spawnType = 6;
                        	}
				        }
						break;
		                case 4:
		                	// Under menuType 1, the B texts are shown while the counter for the
		                	// subtype is still zero, and the A texts once it has been counted.
		                	// Either way the flow then waits in sub-state 2.
		                	if (actionPressed) {
			                    actionPressed = false;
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
			                } else if(fireReleased) {
					            fireReleased = false;
					            if (spawnSubtype == 2) {
									pushState(20);
									setSoftLabels("菜单","武器");
	                        	} else {
	                        		spawnType = 6;
	                        	}
					        }
		                	break;
		                case 5:
		                	// Both keys do the same thing: save, then return to sub-state 3.
		                	if (actionPressed) {
								actionPressed = false;
								saveProgress();
								spawnType = 3;
							} else if (fireReleased) {
					            fireReleased = false;
								saveProgress();
								spawnType = 3;
                            }
							break;
		                case 6:
		                	// Action confirms into state 50; fire cancels back to sub-state 3.
		                	// Both restore the select/back labels.
		                	if (actionPressed) {
								actionPressed = false;
								setSoftLabels("选择", "返回");
								gameVars[4] = 50;
							} else if (fireReleased) {
					            fireReleased = false;
								setSoftLabels("选择", "返回");
								spawnType = 3;
                            }
							break;
		                }
                    }

                    this.repaint();

                    // Pads each pass to at least 100 ms. For example, 30 ms of work sleeps 70 ms.
                    // A slower frame is not made up.
                    if ((elapsed = System.currentTimeMillis() - startTime) < 100L) {
                        Thread.sleep(100L - elapsed);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    protected final void hideNotify() {
        // Skips when already paused (999), so a second hide cannot overwrite the saved state with
        // 999. Busy and state 2000 are never interrupted.
        if (this.gameVars[4] != 999 && !this.busy && this.gameVars[4] != 2000) {
            this.elapsedTime = 0L;
            this.savedState = this.gameVars[4];
            this.savedLabelLeft = this.labelLeft;
            this.savedLabelRight = this.labelRight;
            this.setSoftLabels("确定", "");
            this.gameVars[4] = 999;
            // Only when gameVars[31] is 0 is MIDI stopped and the current track and loop count
            // kept as pending.
            if (this.gameVars[31] == 0) {
                this.pendingSoundId = this.savedX;
                this.pendingLoops = this.loopCount;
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
            // Two copies offset by gameVars[55] % 120 scroll the background horizontally; for
            // example, 30 draws them at x = -30 and x = 90.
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
         // Corners are 8x8 tiles at the four ends of the frame: x 8 and 104, y 4 and 108.
         drawSprite(g, 2, 8, 8, 8, 4, 16);//绘制图像
         drawSprite(g, 2, 8, 8, 104, 4, 17);//绘制图像
         drawSprite(g, 2, 8, 8, 8, 108, 18);//绘制图像
         drawSprite(g, 2, 8, 8, 104, 108, 19);//绘制图像
         //上下边框重复
         for (int i = 0; i < 11; i++) {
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
    
}
