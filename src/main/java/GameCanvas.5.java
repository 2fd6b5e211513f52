import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {

    MIDlet midlet;

    /**
     * Shared state slots: [4] is the current state, [5] the previous one and [7] the step within
     * the state.
     */
    public static int[] gameVars = new int[69];
    private byte spawnType;
    private byte spawnSubtype;

    // Per-entity slots; [0] indexes spriteDefs, [2] and [3] hold the position
    private short[][] entities;

    private short[] entityStates;

    private short[][] spriteDefs;
    private byte[] tileMap;
    private byte[] tileTypes;
    private byte[] levelData;

    private Image[] images = new Image[6];
    private int[] counters = new int[6];
    private int[] buffer;

    private int[] frameOffsets;

    private Image backBuffer;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;

    private int[] dataOffsets;
    private int[] dataSizes;
    private byte[] resourceData;

    private DataInputStream dataStream;
    private short[] initData;

    /**
     * Monospace face, plain style, small size.
     */
    private Font font = Font.getFont(32, 0, 8);

    private String[] texts;
    private boolean actionPressed;
    private ServiceInfoScreen effects;
    private int menuType;
    private boolean bossSpawned;
    private String[] labels;
    private int flipFlag = 0;
    private int[] indexTable;
    private short[] entityData;
    public long elapsedTime;
    private static int ladderY;
    private static int airMode;
    private static int keyUp = 1;
    private static int keyDown = 6;
    private static int keyLeft = 2;
    private static int keyRight = 5;
    private static int keyFire = 61;
    private static int exitIndex = 57;
    private static int fieldWidth = 35;
    public int gold;
    private int highScore;
    public static int currentLevel = 0;
    private static int[] cooldowns = new int[12];
    private static int[] collected = new int[300];
    private static int[] keyCodes = new int[7];
    public static boolean isPaused;
    public static boolean hintsEnabled;
    private static byte difficulty;

    private void updateEntity(int i) {
        short defIdx = this.entities[i][0];
        short defDataOffset = spriteDefs[defIdx][22];
        short defType2 = spriteDefs[defIdx][23];
        short pw = spriteDefs[defIdx][2];
        short velX = spriteDefs[defIdx][3];
        short px = this.entities[i][2];
        short py = this.entities[i][3];
        // Player x in entities[0][2] is relative to the screen. Adding the scroll offset
        // gameVars[55] puts it in the same world space as other entities' x. With screen x 40 and
        // scroll 96, playerX is 136.
        int playerX = this.entities[0][2] + gameVars[55];
        short playerY = this.entities[0][3];
        // Field 11 is a period measured in entities[i][6]. On reaching it, children spawn if field
        // 21 is set and the sprite advances through field 15. It is released only when both fields
        // are 0, and the count starts again from 0.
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
        } else if (spriteDefs[defIdx][11] == 0 && spriteDefs[defIdx][15] != 0 && (defType2 & 256) == 0) {
            advanceSprite(i, 15);
        }
        if (defDataOffset != 0) {
            if ((defDataOffset & 4096) != 0) {
                gameVars[43] = 1;
            }
            if ((defDataOffset & 32768) != 0) {
                if (this.entities[0][2] + gameVars[55] < px && this.entities[0][4] > 0) {
                    if (playerY <= py && playerY >= py - 16) {
                        px = this.entities[0][2];
                        py = this.entities[0][3];
                        // Tiles are 8 pixels square, so world x 100 is column 12. Rows are
                        // gameVars[53] tiles wide, and the map index adds 2 to both row and
                        // column.
                        int tileRow = py / 8;
                        int tileCol = (px + gameVars[55]) / 8;
                        int mapIdx1 = tileMap[(tileRow + 2) * gameVars[53] + tileCol + 2] & 0xFF;
                        // Tile type 1 in either of the two rows checked blocks the push entirely.
                        // The player is then neither moved nor scrolled.
                        if (tileTypes[mapIdx1] != 1
                                && tileTypes[tileMap[(tileRow + 3) * gameVars[53] + tileCol + 2] & 0xFF] != 1) {
                            // The shift binds looser than the minus, so the limit is (gameVars[53]
                            // - 17) << 3 pixels. With a 40-tile row that is 23 * 8 = 184. Left of
                            // x = 56, or once the scroll reaches that limit, the player moves on
                            // screen. Otherwise the view scrolls and the player's screen x stays
                            // put.
                            if (this.entities[0][2] < 56 || gameVars[55] >= gameVars[53] - 17 << 3) {
                                this.entities[0][2] += 2;
                            } else {
                                // Scroll the view: redraw the incoming tile column, then advance
                                for (int row = 0; row < 15; row++) {
                                    // The incoming column is drawn at gameVars[55] % 120, so the
                                    // back buffer wraps every 120 pixels. Scrolling 2 pixels never
                                    // has to shift what is already drawn. The source tile is read
                                    // four rows down and one column past the new right edge.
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
                                // Called with the world x of the view's new right edge, (scroll +
                                // 120), after the scroll has advanced.
                                activateSprites(gameVars[55] + 120);
                            }
                        }
                    }
                } else if ((tileMap[0] & 255) == 240) {
                    this.entities[0][2] -= 2;
                }
            }
        }
        if (defType2 != 0) {
            if ((defType2 & 16) != 0) {
                gameVars[17] = 8;
            }
            if ((defType2 & 128) != 0) {
                advanceSprite(i, 18 + randomInt(2));
            }
            // Horizontal gap between the entity's centre and playerX + 3. For px 50, width 16 and
            // playerX 40, the gap is |58 - 43| = 15.
            int distX = Math.abs(px + pw / 2 - (playerX + 3));
            // The bits are tried in order 512, 1024, 1. Only the first one set chooses a branch,
            // so a definition with several of them acts on the first alone. 512 and 1024 differ
            // only in the radius: 30 or 60 pixels.
            if ((defType2 & 512) != 0) {
                if (spriteDefs[defIdx][18] != 0 && distX <= 30) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && distX > 30) {
                    advanceSprite(i, 20);
                }
            } else if ((defType2 & 1024) != 0) {
                if (spriteDefs[defIdx][18] != 0 && distX <= 60) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && distX > 60) {
                    advanceSprite(i, 20);
                }
            } else if ((defType2 & 1) != 0) {
                // Within 2 pixels the entity switches to field 19, whatever field 18 or 20 holds.
                if (distX <= 2) {
                    advanceSprite(i, 19);
                } else if (spriteDefs[defIdx][18] != 0 && px <= playerX) {
                    advanceSprite(i, 18);
                } else if (spriteDefs[defIdx][20] != 0 && px > playerX) {
                    advanceSprite(i, 20);
                }
            }
            // The entity whose slot is in gameVars[66] skips every vertical-distance rule. It only
            // goes to field 19 when its y equals ladderY.
            if (gameVars[66] == i) {
                if (ladderY == py) {
                    advanceSprite(i, 19);
                }
            } else {
                int distY = Math.abs(py - playerY);
                if ((defType2 & 2048) != 0) {
                    if (spriteDefs[defIdx][18] != 0 && distY <= 30) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && distY > 30) {
                        advanceSprite(i, 20);
                    }
                } else if ((defType2 & 4096) != 0) {
                    if (spriteDefs[defIdx][18] != 0 && distY <= 60) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && distY > 60) {
                        advanceSprite(i, 20);
                    }
                } else if ((defType2 & 2) != 0) {
                    if ((defType2 & 64) != 0) {
                        // entityData is read four shorts per entity here. Slot 3 of entity i's
                        // group is the y that triggers field 19.
                        if (py == this.entityData[(i << 2) + 3]) {
                            advanceSprite(i, 19);
                        }
                    } else if (py == playerY) {
                        advanceSprite(i, 19);
                    } else if (spriteDefs[defIdx][18] != 0 && py - velX / 2 <= playerY - 8) {
                        advanceSprite(i, 18);
                    } else if (spriteDefs[defIdx][20] != 0 && py - velX / 2 > playerY - 8) {
                        advanceSprite(i, 20);
                    }
                }
            }
        }
        // This reads the same definition field 2 as pw. It is compared against the left edge
        // below.
        short weaponId = spriteDefs[this.entities[i][0]][2];
        // && binds tighter than ||, so each bit pairs only with its own edge test. Bit 1 is above
        // the top, 2 is y >= 136, and 8 is past scroll + 136. Bit 4 is when x plus field 2 is at
        // or left of scroll + 2.
        if ((defDataOffset & 1) != 0 && this.entities[i][3] + velX <= 0
            || (defDataOffset & 2) != 0 && this.entities[i][3] >= 136
            || (defDataOffset & 8) != 0 && this.entities[i][2] >= gameVars[55] + 136
            || (defDataOffset & 4) != 0 && this.entities[i][2] + weaponId <= gameVars[55] + 2) {
            // With no field 13 the entity is released. Otherwise it moves to field 13, unless bit
            // 16384 holds it where it is.
            if (spriteDefs[defIdx][13] == 0) {
                releaseEntity(i);
                // The entity linked in slot 9 is released as well. This happens only when the
                // definition's field 9 is 4 and tileMap[0] is not 240.
                if (this.entities[i][9] != 0 && spriteDefs[this.entities[i][0]][9] == 4 && (tileMap[0] & 255) != 240) {
                    releaseEntity(this.entities[i][9]);
                }
            } else if ((defType2 & 16384) == 0) {
                advanceSprite(i, 13);
            }
        }
        // A state of -1 lasts for one update only and is cleared here.
        if (this.entityStates[i] == -1) {
            this.entityStates[i] = 0;
        }
    }

    private void pushState(int i) {
        // gameVars[5] keeps the state being left, and gameVars[4] takes the new one.
        gameVars[5] = gameVars[4];
        gameVars[4] = i;
        // Clears bits 60 and 61 of elapsedTime and leaves the rest of the count alone.
        elapsedTime &= 0xefffffffffffffffL;
        elapsedTime &= 0xdfffffffffffffffL;
    }

    // Loads in steps, one per call; gameVars[7] holds the current step
    private void loadGameData() {
        // Step 0 only paints the loading screen and returns, so it appears before any slow loading
        // starts. gameVars[34] == 1 repaints it without moving to the next step.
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
                this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/t.dat"));
                // t.dat holds an int count followed by that many UTF strings. Any exception ends
                // the read where it stopped, and loading still goes on to step 2.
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

            this.loadResources();
            gameVars[7] = 3;
            return;
        }
        if (gameVars[7] == 3) {

            gameVars[63] = this.loadRecordValue(23);
            keyCodes[0] = this.loadRecordValue(16);
            keyCodes[1] = this.loadRecordValue(17);
            keyCodes[2] = this.loadRecordValue(18);
            keyCodes[3] = this.loadRecordValue(19);
            keyCodes[4] = this.loadRecordValue(20);
            keyCodes[5] = this.loadRecordValue(21);
            keyCodes[6] = this.loadRecordValue(22);
            // The seven stored codes are mapped through indexTable in record order 16 to 22. That
            // order feeds keyUp, keyDown, keyLeft, keyRight, exitIndex, fieldWidth and keyFire.
            keyUp = this.indexTable[keyCodes[0]];
            keyDown = this.indexTable[keyCodes[1]];
            keyLeft = this.indexTable[keyCodes[2]];
            keyRight = this.indexTable[keyCodes[3]];
            exitIndex = this.indexTable[keyCodes[4]];
            fieldWidth = this.indexTable[keyCodes[5]];
            keyFire = this.indexTable[keyCodes[6]];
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
                // The block between dataOffsets[1] and [2] begins with a 4-byte header that is
                // skipped. The array keeps its full length, so its last four bytes stay 0.
                this.levelData = new byte[dataOffsets[2] - dataOffsets[1]];
                System.arraycopy(resourceData, dataOffsets[1] + 4, this.levelData, 0, dataOffsets[2] - dataOffsets[1] - 4);
                // Header values are big-endian signed 16-bit: the high byte keeps its sign, the
                // low byte is masked.
                gameVars[15] = (short)((resourceData[dataOffsets[3]] << 8) | (resourceData[dataOffsets[3] + 1] & 255));
                short lh = (short)((resourceData[dataOffsets[3] + 2] << 8) | (resourceData[dataOffsets[3] + 3] & 255));
                // Holds count * (lh + 1) values plus 10 spare. With 20 entities and lh 3 that is
                // 80 values and 90 slots.
                this.entityData = new short[gameVars[15] * (lh + 1) + 10];
                int idx = 0;
                for (int i = 0; i < (lh + 1) * gameVars[15]; i++) {
                    this.entityData[idx] = (short)(((resourceData[dataOffsets[3] + 4 + (i << 1)] & 255) << 8) | (resourceData[dataOffsets[3] + 5 + (i << 1)] & 255));
                    idx++;
                }
                // One row more than the count, because slot 0 is the player and its x and y are
                // read throughout.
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
            // The back buffer is created after the tables so that the memory freed by gc is
            // available to it. Step 7 returns to 0 so that state 5 starts at its own step 0.
            this.backBuffer = Image.createImage(gameVars[2], gameVars[3]);
            this.bufferGraphics = this.backBuffer.getGraphics();
            this.bufferGraphics.setFont(this.font);
            pushState(5);
            gameVars[7] = 0;
        }
    }

    private void updateMenu() {
        this.bossSpawned = false;
        if (gameVars[7] == 0) {
            playSound(1, -1);
            this.loadImage(3);
            gameVars[10] = 0;
            this.initData[0] = 0;
            this.initData[1] = 0;
            setClipScaled(this.bufferGraphics, 0, 0, 120, 120);
            this.bufferGraphics.setColor(0, 115, 239);
            fillRectScaled(this.bufferGraphics, 0, 0, 120, 120);
            // A 3 by 3 grid at x 8/48/88 and y 12/44/76. gameVars[37] is the cell, numbered 0 to 8
            // row by row, and starts at 4, the centre.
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
            // Bits 2 to 9 of gameVars[46] stand for the eight outer cells. Cell c maps to stage c,
            // or c - 1 past the centre, and bit stage + 2 shows that cell's portrait. Cell 5 gives
            // stage 4, bit 64.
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
                // Slot 3 is loaded again after slot 5 was used for the centre portrait.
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
            elapsedTime = 0L;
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

        if (gameVars[7] == 1) {

            // Moves stop at the grid edges: up needs row > 0, down row < 2, left column > 0, right
            // column < 2.
            if (this.checkKeyBit(keyUp) == 0 && gameVars[37] > 2) {
                elapsedTime = 0L;
                gameVars[37] -= 3;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyDown) == 0 && gameVars[37] < 6) {
                elapsedTime = 0L;
                gameVars[37] += 3;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyLeft) == 0 && gameVars[37] % 3 != 0) {
                elapsedTime = 0L;
                gameVars[37]--;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(keyRight) == 0 && gameVars[37] % 3 != 2) {
                elapsedTime = 0L;
                gameVars[37]++;
                gameVars[68] = 0;
                playSound(24, 1);
            }
            if (this.checkKeyBit(8) == 0 || this.checkKeyBit(exitIndex) == 0 || this.actionPressed) {
                this.actionPressed = false;

                System.out.println("isTrial--> " + isPaused);
                System.out.println("isOpen--->" + hintsEnabled);
                // Once isPaused is set, only hintsEnabled or picking the cell stored in difficulty
                // passes. Any other pick falls to the menuType branch.
                if (!isPaused || hintsEnabled || difficulty == gameVars[37]) {
                    if (!isPaused) {
                        difficulty = (byte) gameVars[37];
                        this.saveProgress();
                    }

                    gameVars[9] = (byte)gameVars[37];
                    if (gameVars[37] > 4) {
                        gameVars[9] = (byte)gameVars[37] - 1;
                    }

                    if (gameVars[37] == 4) {
                        gameVars[9] = 8;
                    }
                    // Read as (centre && gameVars[46] == 0) || not centre. The centre can only be
                    // entered while no stage bit is set.
                    if (gameVars[37] == 4 && gameVars[46] == 0 || gameVars[37] != 4) {
                        int unlocked = 0;
                        // The centre maps to stage 8, which tests bit 1 << 10.
                        if ((gameVars[46] & 1 << gameVars[9] + 2) != 0) {
                            unlocked = 1;
                        }
                        if (gameVars[30] != 1 || unlocked == 1 || (gameVars[63] == 8 || gameVars[63] == 9) && gameVars[9] == 8) {
                            GameCanvas self = this;
                            SoundManager.stopMidi();
                            gameVars[4] = 60;
                            elapsedTime = 0L;
                            gameVars[7] = 0;
                            System.gc();
                            System.gc();

                            // Slot 0 of cooldowns is left as it was.
                            for (int i = 1; i < 12; i++) {
                                cooldowns[i] = 80;
                            }
                        }
                    }
                } else {

                    if (this.menuType == 2) {
                        gameVars[4] = 2000;
                        this.spawnType = 3;

                        this.spawnSubtype = 0;
                        this.effects.updateSentCounts(this.gold, 2);
                    }

                    if (this.menuType == 1) {
                        gameVars[4] = 2000;
                        this.spawnType = 3;

                        this.spawnSubtype = 0;
                        this.effects.updateSentCounts(this.highScore, 5);
                    }
                }
            }
        }
        // gameVars[68] toggles between 0 and 1 on each call.
        gameVars[68]++;
        if (gameVars[68] > 1) {
            gameVars[68] = 0;
        }
    }

    private void updateIntro() {

        // Pairs of (image slot, frame), seven pairs per stage. The index is gameVars[9] * 14 +
        // gameVars[36] * 2. gameVars[36] never goes past 6, so the index stays inside its stage's
        // row.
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
            airMode = 0;

            if ((gameVars[63] != 8 && gameVars[63] != 9) || gameVars[9] != 8) {

                this.reloadImage(5, 5 + gameVars[9]);
                playSound(2, 1);
            } else {
                if (gameVars[63] == 8) {

                    this.reloadImage(5, 8);
                } else {

                    this.reloadImage(5, 5 + gameVars[9]);
                }

                // When the centre alternative is in use, the counter starts at 80. The animation
                // and the intro sound are skipped.
                gameVars[22] = 80;
            }
        }
        if (gameVars[7] > 0) {
            if (gameVars[22] >= 80) {

                gameVars[36] = 0;
                this.resetState();
                spriteDefs[this.entities[0][0]][7] = 0;
                gameVars[7] = 0;
                pushState(70);

                System.gc();
                this.loadStageImage(0);
                // Stage 0 keeps gameVars[10] as it was; menu step 0 sets it to 0. With
                // gameVars[63] at 8, stage 8 also switches to stage 3 for its level.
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
                // Cleared before the sprites and the level are loaded for the new stage.
                for (int i = 0; i < collected.length; i++) {
                    collected[i] = 0;
                }
                this.reloadSprites();

                this.loadLevel(gameVars[10]);
                System.gc();

                // The player's x is the low byte of initData[0], read once the level is loaded.
                this.entities[0][2] = (short)(this.initData[0] & 255);
            } else {
                setClipScaled(this.screenGraphics, 0, 0, 120, 120);
                drawImageScaled(this.screenGraphics, this.backBuffer, 0, 0);
                int spriteW = 16;
                int spriteH = 16;
                // For the first 8 ticks the figure drops 8 pixels a tick from y = -15. After that
                // it rests with its feet at y 66.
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
                        drawCenteredLabel(this.screenGraphics, 68, labels[9]);
                    } else {
                        drawCenteredLabel(this.screenGraphics, 68, labels[gameVars[9]]);
                    }
                }
                if (gameVars[22] == 50) {
                    gameVars[36]++;
                }
                // After tick 50, the frame steps every second tick from 54 until the seventh pair
                // is reached.
                if (gameVars[22] >= 54 && (gameVars[22] - 54) % 2 == 0 && gameVars[36] < 6) {
                    gameVars[36]++;
                }

                if (this.checkKeyBit(8) == 0) {
                    elapsedTime = 0L;
                    // Set to 79 so the increment below brings it to 80. The stage then loads on
                    // the next call.
                    gameVars[22] = 79;
                    GameCanvas self = this;
                    SoundManager.stopMidi();
                }
                gameVars[22]++;
            }
        }
        // The first pass through the intro sets isPaused and saves once. After that, the menu's
        // gate at selection applies.
        if (!isPaused) {

            isPaused = true;

            this.saveProgress();
        }
    }
}
