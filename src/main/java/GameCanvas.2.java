import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that draws one screen per repaint, chosen by gameVars[4]. Menu states also read keys
 * inside paint, so their input is handled once per repaint.
 */
final class GameCanvas extends Canvas implements Runnable {
    // Sound manager for music and sound effects
    private SoundManager musicPlayer = new SoundManager(6, trackNames);

    private int fontScaleNum = 1;
    private int fontScaleDen = 2;

    // Reference to the MIDlet (mobile app)
    MIDlet midlet;

    private int[] counters = new int[6];

    private int[] buffer;

    private int[] frameOffsets;

    private int[] dataOffsets;

    // Game font
    private Font font = Font.getFont(32, 0, 8);

    // Map/level data
    private byte[][] levelData;

    public long elapsedTime;

    // Game state variables array
    public static int[] gameVars = new int[69];

    private static int columnIndex;

    private static int bestScore;

    private static int exitTicks = 0;

    private static int bossSlot = 0;

    private static int climbFlag;

    private static int climbIndex;

    /**
     * Passed to checkKeyBit on the ending screen as a second key that leaves it.
     */
    private static int exitIndex = 57;

    public static int currentLevel = 0;

    /**
     * Exit code read by state 150. It must be 1..6 there, because it indexes bufferC[dirty - 1]
     * and picks the placement; that state sets it back to 0.
     */
    private static int dirty = 0;

    // High score and current score
    private static int[] scores = new int[2];

    // Key assignments shown on the key config screen
    private static int[] keyCodes = new int[7];

    /**
     * Filled from records 9..15 each time a 200/250/270/280/290 screen starts.
     */
    private static int[] slotSizes = new int[7];

    private byte[] tileMap;

    private byte[] bufferC;

    private short[][] spriteDefs;

    private short[][] entities;

    // Backbuffer image
    private Image backBuffer;

    // Graphics context for drawing to the screen
    private Graphics screenGraphics;

    // Graphics context for drawing to the backbuffer
    private Graphics bufferGraphics;

    // Text labels or dialog messages
    private String[] texts;

    private boolean actionPressed;

    private ServiceInfoScreen effects;

    private int menuType;

    private static Font menuFont;
    /**
     * menuFont is assigned inside this initializer, so it is set before the width is measured. The
     * width of one full-width glyph is used to centre whole CJK strings.
     */
    private static final int charWidth = (menuFont = Font.getFont(0, 0, 8)).charWidth('好');

    // State and soft key labels saved before opening a sub screen
    private int savedState;
    private String savedLabelLeft;
    private String savedLabelRight;

    private int lineHeight;

    // Soft key labels
    private String labelLeft;
    private String labelRight;

    public static boolean isPaused;

    public static boolean hintsEnabled;

    private byte spawnType;
    private byte spawnSubtype;

    public int gold;

    private int bestTime;

    /**
     * Draws the area of gameVars[2] by gameVars[3] units centred on the screen. It then paints the
     * margins around it, draws the soft labels on top, and clears gameVars[34].
     */
    public final void paint(Graphics graphics) {
        this.screenGraphics = graphics;

        this.screenGraphics.setFont(font);
        // Menu rows are spaced lineHeight + 1 apart. With a 24-pixel font, rows fall at 40, 53,
        // 66, 79 and 92.
        lineHeight = this.screenGraphics.getFont().getHeight() / 2;

        int width = this.getWidth();
        int height = this.getHeight();

        // Subtracting the current translation makes the origin absolute instead of adding to
        // earlier translations. On a 240x320 screen with a 240x240 area, the origin becomes (0,
        // 40).
        this.screenGraphics.translate(width / 2 - gameVars[2] / 2 - this.screenGraphics.getTranslateX(), height / 2 - gameVars[3] / 2 - this.screenGraphics.getTranslateY());

        System.out.println("iSys[4]---------->" + gameVars[4]);
        switch (gameVars[4]) {
            // Main menu
            case 5: {
                // Centres the 8-high cursor sprite in a text row. A 24-pixel font gives (12 - 8) /
                // 2 = 2.
                int offsetY = (this.screenGraphics.getFont().getHeight() / 2 - 8) / 2;
                // gameVars[7] == 0 means the screen has not been set up yet. Setup runs once and
                // sets it to 1, and paths that leave this screen set it back to 0 so the next
                // screen sets itself up.
                if(gameVars[7]== 0) {
                    elapsedTime = 0;
                    System.gc();
                    this.stopSound();
                    // -1 is treated as no stored high score.
                    scores[1] = loadRecordValue(4);
                    if(scores[1] == -1) {
                        scores[1] = 0;
                    }
                    loadImage(0);
                    loadImage(2);

                    gameVars[8] = 2;
                    gameVars[22] = 0;
                    gameVars[30] = 0;
                    // The backdrop is composed into the back buffer once. Each frame copies it and
                    // then draws the text and cursor over it.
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

                // Values above 1 keep counting up each frame. Keys below are read only while the
                // value is exactly 1.
                if(gameVars[7] > 1) {
                    gameVars[7] += 1;
                }

                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                drawImageScaled(this.screenGraphics, backBuffer, 0, 0);

                // Items 10..12 form the start sub menu, items 0..4 the main menu
                if(gameVars[30] >= 10) {
                    drawOutlinedText(this.screenGraphics, 12, 40, "开始游戏");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1), "继续游戏");
                    // + binds tighter than <<, so this is (lineHeight + 1) * 2, the third row.
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 1), texts[9]);
                } else {
                    drawOutlinedText(this.screenGraphics, 12, 40, texts[1]);
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1), texts[2]);
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 1), "游戏选项");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1) * 3, "帮助说明");
                    drawOutlinedText(this.screenGraphics, 12, 40 + (lineHeight + 1 << 2), "关于");
                }

                // The cursor y uses the same row formula as the text, 40 + (lineHeight + 1) * row,
                // plus offsetY.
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
                        // The up/down handling below wraps within 0..4 and does not produce 5.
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
                    // resets elapsedTime.
                    if(checkKeyBit(2) == 0) {
                        elapsedTime = 0;
                    }

                    if(checkKeyBit(5) == 0) {
                        elapsedTime = 0;
                    }

                    // The main-menu step is skipped for 10..12, so sub-menu indices move only
                    // once. From 0 it wraps to 4. From 10 it wraps to 12.
                    if(checkKeyBit(1) == 0) {
                        elapsedTime = 0;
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

                    // Mirror of the step above: 4 wraps to 0 and 12 wraps to 10.
                    if(checkKeyBit(6) == 0) {
                        elapsedTime = 0;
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

                    // Select goes on when key 8 is active or actionPressed is set. actionPressed
                    // is cleared right after, so each set fires once.
                    if(checkKeyBit(8) != 0 && !actionPressed) {
                        break;
                    }

                    this.actionPressed = false;
                    elapsedTime = 0;
                    // While gameVars[31] is above 1, select only plays track gameVars[31] - 2, and
                    // only if that lies in 18..32. For example, 22 plays track 20. Values 0 and 1
                    // are the music on/off settings shown in state 1001.
                    if(gameVars[31] > 1) {
                        if(gameVars[31] - 2 >= 18 && gameVars[31] - 2 <= 32) {
                            this.playSound(gameVars[31] - 2, -1);
                        }
                        break;
                    }

                    // Item 0 opens the sub menu with its cursor on 10.
                    if(gameVars[30] == 0) {
                        gameVars[30] = 10;
                        break;
                    }

                    // The state and soft labels are saved so the music screen can restore them. No
                    // break here: no later check matches 2, and the filter at the start-game check
                    // exits.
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

                    // 0xaa is 170, the key config state handled below.
                    if(gameVars[30]  == 3) {
                        this.pushState(0xaa);
                        gameVars[7] = 0;
                        drawBackdrop(bufferGraphics);
                        break;
                    }

                    // Item 12 closes the sub menu and puts the cursor back on item 0.
                    if(gameVars[30] == 12) {
                        gameVars[30]= 0;
                        break;
                    }

                    // Only items 1, 10 and 11 start play.
                    if(gameVars[30] != 1 && gameVars[30] != 10 && gameVars[30] != 11) {
                        break;
                    }

                    // A new game starts from these values. Item 11 then overwrites three of them
                    // from records 5, 6 and 23.
                    scores[0] = 0;
                    gameVars[16] = 0;
                    gameVars[63] = 0;
                    gameVars[46] = 3068;

                    if(gameVars[30] == 11) {
                        gameVars[46] = loadRecordValue(5);
                        gameVars[16] = loadRecordValue(6);
                        gameVars[63] = loadRecordValue(23);
                    }

                    // Memory is freed before entering state 50, which loads the game-start screen.
                    this.collectGarbage();
                    System.gc();

                    this.pushState(50);
                    gameVars[7] = 0;
                }
                break;
            }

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
                paintGameStart();
                break;

            case 60:
                paintStory();
                break;

            case 80:
            case 180:
                paintScene();
                break;

            case 120:
                paintSkills();
                break;

            // Switch to the next level
            case 150:
                // This block changes level. exitTicks makes the load run only once; it is set to 1
                // here and must be cleared elsewhere before the next change.
                bossSlot = 0;
                gameVars[28] = 0;

                if (exitTicks == 0) {
                    gameVars[58] = gameVars[53];
                    gameVars[59] = gameVars[55];
                    gameVars[57] = gameVars[10];   //Prev scene
                    // bufferC holds the next level number plus one for each exit code.
                    gameVars[10] = bufferC[dirty - 1] - 1;
                    loadLevel(gameVars[10]);
                    System.gc();
                    if (gameVars[53] == 17 || dirty == 6) {
                        gameVars[55] = 0;
                    }

                    // Moving to a lower-numbered scene with gameVars[53] above 17 gives
                    // gameVars[55] = (gameVars[53] - 17) * 8. For example, 20 gives 24. Every
                    // other case gives 0.
                    if (gameVars[57] > gameVars[10] ) {
                        if (gameVars[53] > 17) {
                            gameVars[55] = ((gameVars[53] - 17) << 3);
                        } else {
                            gameVars[55] = 0;
                        }
                    } else {
                        gameVars[55] = 0;
                    }
                    exitTicks = 1;
                }

                // The exit code sets one player coordinate: codes 1 and 5 set [3] to 120, 2 and 6
                // set [3] to 8, 3 sets [2] to 112, and 4 sets [2] to 0.
                if (dirty == 1 || dirty == 5) {
                    entities[0][3] = 120;
                    bestScore = 0;
                }

                if (dirty == 2 || dirty == 6) {
                    entities[0][3] = 8;
                }

                if (dirty == 3) {
                    entities[0][2] = 112;
                }

                if (dirty == 4) {
                    entities[0][2] = 0;
                }

                // Cleared so the next level change needs a fresh exit code.
                dirty = 0;
                gameVars[4] = 20;

                reloadSprites();
                drawMap();

                gameVars[49] = 0;

                // & 255 reads the byte as unsigned. Without it the marker values 240..242 would
                // read as -16..-14 and never match.
                if ((tileMap[0] & 255) == 240) {
                    setSoftLabels(" ", " ");
                    gameVars[27] = 1;
                    climbFlag = 0;
                    pushState(100);
                    playSound(12, -1);

                    if (gameVars[9] == 8 && gameVars[10] >= 58) {
                        reloadImage(5, gameVars[10] - 53);
                    }

                    elapsedTime = 0;
                }

                if ((tileMap[0] & 255) == 241 ) {
                    playSound(22, 1);
                    elapsedTime = 0;
                }

                if ((tileMap[0] & 255) == 242) {
                    gameVars[27] = 1;
                    climbFlag = 0;
                    this.setSoftLabels(" ", " ");
                    pushState(130);
                    gameVars[62] = 0;
                    entities[0][3] = 96;
                    bestScore = 0;
                    gameVars[65] = 0;
                    updatePlayerSprite();
                    playSound(22, 1);
                    elapsedTime = 0;
                }

                // These four are cleared after every level change, whatever marker the level has.
                gameVars[65] = 0;
                gameVars[48] = 0;
                gameVars[66] = 0;
                gameVars[60] = 0;

                // A column past the end of the new level's first row is pulled back to its last
                // column.
                if (columnIndex > levelData[0].length) {
                    columnIndex = levelData[0].length - 1;
                }

                break;

            // Key config
            case 170: {
                // 17 labels, indices 0..16. Every keyCodes entry must stay in that range to index
                // this table, and the steps below wrap within it.
                String[] keyLabels = {"↑", "↓", "←", "→", "OK", "１", "２", "３", "４", "５", "６", "７", "８", "９", "＊", "０", "＃",};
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

                int actionX = 32;
                int actionY = 100;
                if (gameVars[1] == 1) {

                    actionX=64;
                    actionY=200;
                }
                // Three black copies, offset right, down and diagonally, make a shadow under the
                // yellow text.
                screenGraphics.drawString(this.texts[13], actionX+1, actionY, 0);
                screenGraphics.drawString(this.texts[13], actionX+1, actionY+1, 0);
                screenGraphics.drawString(this.texts[13], actionX, actionY+1, 0);

                screenGraphics.setColor(255, 255, 0);
                screenGraphics.drawString(this.texts[13],actionX, actionY, 0);

                // Assigned keys shown on right ---
                drawOutlinedText(screenGraphics, 80, 16, keyLabels[keyCodes[0]]);
                drawOutlinedText(screenGraphics, 80, 28, keyLabels[keyCodes[1]]);
                drawOutlinedText(screenGraphics, 80, 40, keyLabels[keyCodes[2]]);
                drawOutlinedText(screenGraphics, 80, 52, keyLabels[keyCodes[3]]);
                drawOutlinedText(screenGraphics, 80, 64, keyLabels[keyCodes[4]]);
                drawOutlinedText(screenGraphics, 80, 76, keyLabels[keyCodes[5]]);
                drawOutlinedText(screenGraphics, 80, 88, keyLabels[keyCodes[6]]);

                // gameVars[18] is a repeat delay. A handled key sets it to 3 and the countdown at
                // the end runs every frame, so a held key repeats every third frame.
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

                // The cursor y is 16 + 12 * row, matching the text rows above.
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

            case 200:
            case 250:
            case 270:
            case 280:
            case 290:

                // Any exception ends the frame silently. If setup fails, gameVars[7] stays 0 and
                // setup is tried again on the next repaint.
                try {
                    if (gameVars[7] == 0) {

                        slotSizes[0] = loadRecordValue(9);
                        slotSizes[1] = loadRecordValue(10);
                        slotSizes[2] = loadRecordValue(11);
                        slotSizes[3] = loadRecordValue(12);
                        slotSizes[4] = loadRecordValue(13);
                        slotSizes[5] = loadRecordValue(14);
                        slotSizes[6] = loadRecordValue(15);
                        // gameVars[68] is the frame counter of the ending sequence.
                        gameVars[68] = 0;

                        if (gameVars[4] == 200) {
                            spriteDefs[entities[0][0]][7] = 14;
                            loadLevel(67);
                            reloadImage(5, 8);
                            drawMap();
                            System.gc();
                            loadStageImage(0);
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
                        elapsedTime = 0;
                    }

                    // The back buffer is drawn twice, 120 apart, so the scroll tiles without a
                    // gap. At counter 130 the copies land at 10 and -110.
                    if (gameVars[4] == 200) {

                        setClipScaled(bufferGraphics, 0, 0, 120, 120);
                        drawImageScaled(this.screenGraphics, backBuffer,  (gameVars[68] % 120), 0);
                        drawImageScaled(this.screenGraphics, backBuffer,  (gameVars[68] % 120) - 120, 0);

                        if ((checkKeyBit(8) == 0 || checkKeyBit(exitIndex) == 0)) {
                            elapsedTime = 0;
                            stopSound();
                            // The high score is saved only when it was beaten and gameVars[30] is
                            // 1.
                            if (scores[0] > scores[1] && gameVars[30] == 1) {
                                saveRecordValue(4, scores[0]);
                            }
                            collectGarbage();
                            pushState(5);
                            gameVars[7] = 0;
                            gameVars[30] = 0;
                            break;
                        }

                        // Text timeline in frames: up to 160, 240, 340 and 440, then the score
                        // until 600.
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

                        // The counter stops at 600. climbIndex steps by 2 and wraps, so it stays
                        // within 0..318.
                        if (gameVars[68] < 600) {
                            gameVars[68]++;
                            climbIndex += 2;
                            if (climbIndex >= 320)climbIndex = 0;
                        }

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
                    // 270 and 280 close the MIDlet once elapsedTime becomes non-zero. Setup zeroes
                    // it, so the message is shown first.
                    if (gameVars[4] == 270) {
                        setClipScaled(screenGraphics, 0, 0, 120, 120);
                        this.screenGraphics.setColor(0, 0, 0);
                        fillRectScaled(this.screenGraphics, 0, 0, 120, 120);

                        drawCenteredLabel(screenGraphics, 40, "会員登録が必要です");
                        drawCenteredLabel(screenGraphics, 70, "終了します");
                        if (elapsedTime != 0) {
                            midlet.notifyDestroyed();
                        }
                    }

                    if (gameVars[4] == 250) {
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
                        if (elapsedTime != 0) {
                            midlet.notifyDestroyed();
                        }
                    }
                } catch (Exception e) {
                }

                break;

            case 210:

                // Any other menuType keeps state 210 unchanged.
                if (menuType == 2) {
                    gameVars[4] = 2000;
                    spawnType = 3;
                    spawnSubtype = 1;
                }

                if (menuType == 1) {
                    gameVars[4] = 2000;
                    spawnType = 3;
                    spawnSubtype = 1;
                    effects.updateSentCounts(bestTime,3);
                }

                break;

            case 300:
                paintDpadMenu();
                break;

            case 996:
                paintReturnDialog(screenGraphics);
                break;

            // About screen
            case 997: {

                Graphics g3=screenGraphics;

                if (checkKeyBit(1) == 0) {
                    // Decrement, then clamp. 0 becomes -1 and is stored as 0, so the offset stays
                    // within 0..totalLines.
                    effects.scrollOffset = (--effects.scrollOffset < 0) ? 0 : effects.scrollOffset;
                } else if (checkKeyBit(6) == 0) {
                    effects.scrollOffset++;
                    if (effects.scrollOffset > effects.totalLines) effects.scrollOffset = effects.totalLines;
                }

                g3.setColor(0);

                // Clear screen
                g3.setColor(0);
                // This fill runs before the translation reset, so it is placed relative to the
                // centred origin.
                g3.fillRect(0, 0, 240, 320);

                // Set font and color
                g3.setFont(menuFont);
                g3.setColor(-1);

                // --- Reset translate ---
                g3.translate(-g3.getTranslateX(), -g3.getTranslateY());

                effects.paintCredits(g3,41);

                g3.translate(g3.getTranslateX(), g3.getTranslateY());
                break;
            }

            // Confirm exit
            case 998: {
                Graphics g1 = screenGraphics;
                // Clear screen
                g1.setColor(0);
                g1.fillRect(0, 0, 240, 320);

                // Set font and color
                g1.setFont(menuFont);
                g1.setColor(-1);

                // Center text
                String msg1 = "是否退出游戏？";
                // Assumes every character is charWidth wide. With charWidth 12, the 7 characters
                // give (240 - 84) / 2 = 78.
                int tx1 = (240 - charWidth * msg1.length()) >> 1;

                // --- Reset translate ---
                g1.translate(-g1.getTranslateX(), -g1.getTranslateY());

                g1.drawString(msg1, tx1, 160, 0);

                g1.translate(g1.getTranslateX(), g1.getTranslateY());
                break;
            }

            // Game paused
            case 999: {
                Graphics g2 = screenGraphics;
                // Clear screen
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);

                // Set font and color
                g2.setFont(menuFont);
                g2.setColor(-1);

                // Center text
                String msg2 = "游戏已暂停";
                int tx2 = (240 - charWidth * msg2.length()) >> 1;

                // --- Reset translate ---
                g2.translate(-g2.getTranslateX(), -g2.getTranslateY());

                g2.drawString(msg2, tx2, 160, 0);

                g2.translate(g2.getTranslateX(), g2.getTranslateY());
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
                Graphics g5 = screenGraphics;

                // The width of 4 glyphs, the length of both music labels.
                int tx = (240 - (charWidth << 2)) >> 1;
                g5.translate(-g5.getTranslateX(), -g5.getTranslateY());

                g5.setColor(0);
                g5.fillRect(0, 0, 240, 320);
                g5.setFont(menuFont);
                g5.setColor(-1);

                // Only 0 and 1 draw a label. Other values leave the screen blank.
                if (gameVars[31] == 0) {
                    g5.drawString("音乐：开", tx, 160, 0);
                } else if (gameVars[31] == 1) {
                    g5.drawString("音乐：关", tx, 160, 0);
                }
                g5.translate(g5.getTranslateX(), g5.getTranslateY());
                break;
            }


            case 2000:

                // Set font
                this.screenGraphics.setFont(menuFont);

                switch (spawnType) {

                    case 0:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.effects.drawWrappedText(this.screenGraphics, "发送成功", this.effects.linesPerPage, 1, 40, 0xFF0000);


                        this.setSoftLabels("确定", "");

                        break;

                    case 1:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.effects.drawWrappedText(this.screenGraphics, "您还未完成付费，建议您继续付费", this.effects.linesPerPage, 1, 40, 0xFF0000);

                        this.setSoftLabels("退出", "付费");

                        break;

                    case 2:
                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.effects.drawWrappedText(this.screenGraphics, "发送中.....", this.effects.linesPerPage, 1, 40, 0xFF0000);

                        this.setSoftLabels("", "");

                        break;

                    case 3: {

                        Graphics g = this.screenGraphics;

                        // Clear screen
                        g.setColor(-1);
                        g.fillRect(0, 0, getWidth(), getHeight());


                        switch (spawnSubtype) {
                            case 0:
                                if (checkKeyBit(1) == 0) {
                                    effects.scrollOffset = (--effects.scrollOffset < 0) ? 0 : effects.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    effects.scrollOffset++;
                                    if (effects.scrollOffset > effects.totalLines) effects.scrollOffset = effects.totalLines;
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
                                    effects.paintAllLevels(g,40);
                                }
                                if (menuType == 2) {
                                    effects.paintSms(g,40);
                                }

                                g.translate(g.getTranslateX(), g.getTranslateY());
                                break;

                            case 1:
                                if (checkKeyBit(1) == 0) {
                                    effects.scrollOffset = (--effects.scrollOffset < 0) ? 0 : effects.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    effects.scrollOffset++;
                                    if (effects.scrollOffset > effects.totalLines) effects.scrollOffset = effects.totalLines;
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
                                    effects.paintReviveCheap(g,40);
                                }
                                if (menuType == 2) {
                                    effects.paintRevive(g,40);
                                }
                                g.translate(g.getTranslateX(), g.getTranslateY());
                                break;

                            case 2:
                                if (checkKeyBit(1) == 0) {
                                    effects.scrollOffset = (--effects.scrollOffset < 0) ? 0 : effects.scrollOffset;
                                } else if (checkKeyBit(6) == 0) {
                                    effects.scrollOffset++;
                                    if (effects.scrollOffset > effects.totalLines) effects.scrollOffset = effects.totalLines;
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
                                    effects.paintEnergyCheap(g,40);
                                }
                                if (menuType == 2) {
                                    effects.paintEnergy(g,40);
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

                        Graphics g4 = this.screenGraphics;

                        // Clear screen
                        g4.setColor(-1);
                        g4.fillRect(0, 0, getWidth(), getHeight());
                        g4.setColor(0);
                        this.effects.drawWrappedText(g4, "您确定要发送短信吗？", this.effects.linesPerPage, 1, 40, 0xFF0000);

                        this.setSoftLabels("确定", "返回");

                        break;
                    }

                    case 5:

                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.effects.drawWrappedText(this.screenGraphics, "当前已发送" + gold + "条短信"+ "剩余1条", this.effects.linesPerPage, 1, 40, 0xFF0000);

                        this.setSoftLabels("确定", "返回");

                        break;

                    case 6:

                        this.screenGraphics.setColor(-1);
                        this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                        this.screenGraphics.setColor(0);
                        this.effects.drawWrappedText(this.screenGraphics, "您还未完成付费，建议您继续付费", this.effects.linesPerPage, 1, 40, 0xFF0000);

                        this.setSoftLabels("退出", "付费");

                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // The translation and clip are reset so the margins are drawn in screen pixels, whatever
        // the state above changed.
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
        // The labels are drawn after the bars so they stay visible. A null label is skipped.
        if (labelLeft != null)  {
            screenGraphics.drawString(labelLeft, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (labelRight != null)
            screenGraphics.drawString(labelRight, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        gameVars[34] = 0;
    }



}
