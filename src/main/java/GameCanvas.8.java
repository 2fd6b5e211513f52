import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static final int _IMG_SPLASH = 1;
    private static final int _IMG_FONT = 2;
    private static final int _IMG_ENEMY = 5;
    /**
     * This is the same index as _IMG_SPLASH, so loading the stage image replaces images[1].
     */
    private static final int _IMG_TILE_B = 1;

    /**
     * Entity fields 9 and 10 link two entity slots, and 0 means no link.
     */
    private static final int _ENT_SPRITE = 0;
    private static final int _ENT_X = 2;
    private static final int _ENT_Y = 3;
    private static final int _ENT_HEALTH = 4;
    private static final int _ENT_STATE = 5;

    private static final int _SPR_WIDTH = 2;
    private static final int _SPR_HEIGHT = 3;
    private static final int _SPR_FLAGS = 23;

    /**
     * 中文文本资源列表，用于界面文字显示
     */
    private String[] texts;
    private byte[] decodedBytes;
    MIDlet midlet;
    private Random random;
    private Image[] images = new Image[6];
    
    private int[] counters = new int[6];
    
    /**
     * 图片数据在 resourceData 中的偏移量数组
     */
    private int[] buffer;
    
    private int[] frameOffsets;
    
    private byte[] resourceData;
    private byte[] imageBytes;
    private Crc32Appender decoder = new Crc32Appender();
    
    private byte[][] levelData;
    /**
     * Holds four shorts per entity slot. Field 1 holds a level number that findFreeEntitySlot
     * compares with gameVars[10].
     */
    private short[] spawnInfo;
    
    private SoundManager musicPlayer = new SoundManager(6, trackNames);
    private short[] entityStates;
    /** 精灵数据，存储所有精灵的属性信息 */
    private short[][] spriteDefs;
    /** 实体列表，按槽位存储每个实体的状态数据 */
    private short[][] entities;
    private byte[] tileMap;
    private byte[] tileTypes;
    /**
     * Holds 14-byte records selected by sprite field 9. Byte 0 is starting health, byte 1 is
     * tested on the 240 marker, and byte 2 times 100 is the score.
     */
    private byte[] bufferD;
    private DataInputStream dataStream;
    /** 全局状态变量，用于存储游戏中的各种状态信息 */
    public static int[] gameVars = new int[69];
    public long elapsedTime;
    
    private static int columnIndex;
    
    private Image backBuffer;
    private static int bestScore;
    private static int attackStep, bossSlot = 0;
    
    private static int climbFlag, airMode;
    
    /** 获取按键状态的值 */
    private static int keyUp = 1,
            keyDown = 6,
            exitIndex = 57;
            
    public static int currentLevel = 0;
    private static int[] cooldowns = new int[12];
    
    /** 积分数据存储列表 */
    private static int[] scores = new int[2];
    
    /** 游戏绘图对象，用于绘制游戏画面和文字信息 */
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    
    private short[] initData;
    
    public static boolean isPaused;
    public static boolean hintsEnabled;
    
    /** 全局默认界面规格参数 */
    private int fontScaleNum = 1;
    private int fontScaleDen = 2;
    
    /**
     * gameVars[7] is a frame counter for this screen. At 0 the back buffer is rebuilt once; after
     * that each frame only blits it and draws the cursor.
     */
    private void drawFrame() {
        // Indexed by gameVars[9], in 0..7. The same index picks icon 38 + index and the bar colour
        // below.
        String[] str = {"\u706b\u82b1\u653b\u51fb", "\u641c\u5bfb\u86c7\u5f39", "\u9488\u3000\u3000\u70ae", "\u575a\u786c\u62f3", "\u9640\u87ba\u65cb\u8f6c", "\u53cc\u5b50\u956d\u5c04", "\u78c1\u94c1\u5bfc\u5f39", "\u9634\u5f71\u5200\u7247"};
        int offY;
        if (gameVars[7] == 0) {
            elapsedTime = 0L;
            gameVars[17] = 0;
            System.gc();
            loadStageImage(0);
            // Slot 0 of cooldowns is left untouched.
            for (int i = 1; i < 12; i++) {
                cooldowns[i] = 80;
            }
            gameVars[37] = 0;
            setClipScaled(bufferGraphics, 0, 0, 120, 120);
            bufferGraphics.setColor(0, 115, 239);
            fillRectScaled(bufferGraphics, 0, 0, 120, 120);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 7; j++) {
                    // The background tiles in 8 rows 16 pixels apart and 7 columns 20 apart,
                    // starting at x -8 so the left column is cut by the clip.
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, 0 - 8 + j * 20, (i << 4) + 4, 76);
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (0 - 8 + j * 20) + 8, (i << 4) + 4, 77);
                    drawSprite(bufferGraphics, _IMG_FONT, 8, 8, (0 - 8 + j * 20) + 4, (i << 4) + 12, 78);
                }
            }
            setClipScaled(bufferGraphics, 0, 0, 120, 120);
            bufferGraphics.setColor(0, 0, 255);
            // A 72 x 64 panel framed by corner glyphs 16..19 and edge glyphs 20..23. Eight 8-pixel
            // edge glyphs span x 28..92.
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
                    drawSprite(bufferGraphics, _IMG_SPLASH, 8, 8, 96, 120, 113);
                    drawCenteredLabel(bufferGraphics, 160, new StringBuffer(String.valueOf(texts[62])).append(scores[0]).toString());
                }
                // This offset centres text on an 8-pixel row using the font height times
                // fontScaleNum/fontScaleDen. For example, height 20 gives (10 - 8)/2 = 1.
                offY = ((bufferGraphics.getFont().getHeight() * fontScaleNum) / fontScaleDen - 8) / 2;
                drawOutlinedText(bufferGraphics, 40, 40 - offY, texts[63]);
                drawOutlinedText(bufferGraphics, 40, 56 - offY, texts[64]);
            } else {
                drawCenteredLabel(bufferGraphics, 50, texts[65]);
                drawCenteredLabel(bufferGraphics, 76, new StringBuffer(String.valueOf(texts[62])).append(scores[0]).toString());
            }
            gameVars[7] = 1;
            setSoftLabels(" ", " ");
            elapsedTime = 0L;
        }
        drawImageScaled(screenGraphics, backBuffer, 0, 0);
        if (gameVars[4] != 120) {
            if (gameVars[8] >= 0) {
                // Each frame where either check returns 0, the selection flips between 0 and 1,
                // matching the text rows at 40 and 56.
                if (checkKeyBit(keyUp) == 0 || checkKeyBit(keyDown) == 0) {
                    elapsedTime = 0L;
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
            // The selection is forced to 1 so the exit at gameVars[7] == 70 takes the state-50
            // branch.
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
                // Bars go into the back buffer, so they accumulate. Frames 20..39 add 20 bars 3
                // pixels apart, from x 105 to 162.
                bufferGraphics.fillRect(105 + (gameVars[7] - 20) * 3, 137, 2, 14);
                if (gameVars[63] == 4) {
                    bufferGraphics.setColor(255, 0, 0);
                    bufferGraphics.fillRect(105 + (gameVars[7] - 20) * 3, 161, 2, 14);
                }
            }
        }
        // This parses as key 8, or exitIndex, or (gameVars[4] == 120 and gameVars[7] == 70).
        if (checkKeyBit(8) == 0 || checkKeyBit(exitIndex) == 0 || gameVars[4] == 120 && gameVars[7] == 70) {
            SoundManager.stopMidi();
            elapsedTime = 0L;
            if (gameVars[8] < 0) {
                // The record is saved only when the score beats scores[1] and gameVars[30] is 1.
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
                // initData[0]. The stage image, sprites and level gameVars[10] are then reloaded.
                resetState();
                entities[0][2] = (short) (initData[0] & '\u0FFF');
                spriteDefs[entities[0][0]][7] = 0;
                loadStageImage(0);
                reloadSprites();
                loadLevel(gameVars[10]);
            }
            if (gameVars[37] == 1) {
                pushState(50);
                gameVars[7] = 0;
                gameVars[37] = 4;
                // Player health is set to 20 on this path.
                entities[0][4] = 20;
                System.gc();
            }
        }
    }

    private void loadStageImage(int section) {
        // The old image is dropped and collected first so the old and new images are not held at
        // the same time. If any step throws, the method returns and this slot stays null.
        images[_IMG_TILE_B] = null;
        System.gc();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4000);
            // The raw image bytes for this slot lie between buffer[1] and buffer[2] in
            // resourceData. The palette inside this copy is overwritten below.
            stream.write(resourceData, buffer[_IMG_TILE_B], buffer[2] - buffer[_IMG_TILE_B]);
            imageBytes = stream.toByteArray();
            stream.reset();
            stream.write("PLTE".getBytes());
            dataStream = new DataInputStream(getClass().getResourceAsStream("/5.bin"));
            if (section != 0) {
                // Each section is 18 bytes of /5.bin, so section 2 skips 36 bytes. Reading then
                // goes on to end of file, but only the first 26 bytes of the result are copied
                // into the image.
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
            // 22 is the 4-byte "PLTE" type plus 18 palette bytes, which are the bytes a PNG chunk
            // CRC covers.
            decodedBytes = decoder.appendCrc(stream.toByteArray(), 22);
            // Offset 37 is where the PLTE chunk type starts in a PNG stream: the 8-byte signature,
            // the 25-byte IHDR chunk, then the 4-byte PLTE length. The 26 bytes copied are the
            // chunk type, 18 palette bytes and the 4-byte CRC.
            System.arraycopy(decodedBytes, 0, imageBytes, 37, 26);
            images[_IMG_TILE_B] = Image.createImage(imageBytes, 0, imageBytes.length);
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
        // State -1 marks the slot free for findFreeEntitySlot. Tracked slots in gameVars[48] and
        // gameVars[66] are cleared so they do not point at a freed entity.
        entities[slot][5] = -1;
        entityStates[slot] = -1;
        if (slot == gameVars[48]) {
            gameVars[48] = 0;
        }
        if (slot == gameVars[66]) {
            gameVars[66] = 0;
        }
        short flags;
        // A partner with flag 0x4000 (or 0x2000 for field 10) that points back at this slot is
        // unlinked and moved on with advanceSprite(…, 13). A link value of 0 makes these checks
        // run against entities[0].
        if (((flags = spriteDefs[entities[entities[slot][9]][_ENT_SPRITE]][_SPR_FLAGS]) & 0x4000) != 0 && entities[entities[slot][9]][10] == slot) {
            entities[entities[slot][9]][10] = 0;
            advanceSprite(entities[slot][9], 13);
        }
        if (((flags = spriteDefs[entities[entities[slot][10]][_ENT_SPRITE]][_SPR_FLAGS]) & 0x2000) != 0 && entities[entities[slot][10]][9] == slot) {
            entities[entities[slot][10]][9] = 0;
            advanceSprite(entities[slot][10], 13);
        }
    }

    /**
     * Scans from start up to gameVars[15] - 1, so start must be below gameVars[15]. A slot
     * qualifies only if it is not active (state 1) and its spawn record's field 1 differs from the
     * current level gameVars[10]. Returns -1 when no slot qualifies.
     */
    private int findFreeEntitySlot(int start) {
        int i = start;
        do {
            if (entities[i][_ENT_STATE] != 1 && spawnInfo[(i << 2) + 1] != gameVars[10]) {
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

    /**
     * Returns 1 when the boxes overlap, 2 when only the horizontal distance is in range, and 0
     * otherwise. Positions are left/bottom, so centres are x + width/2 and y - height/2.
     */
    private int checkCollision(int slotA, int slotB) {
        short width1 = spriteDefs[entities[slotA][_ENT_SPRITE]][_SPR_WIDTH];
        short height1 = spriteDefs[entities[slotA][_ENT_SPRITE]][_SPR_HEIGHT];
        short width2 = spriteDefs[entities[slotB][_ENT_SPRITE]][_SPR_WIDTH];
        short height2 = spriteDefs[entities[slotB][_ENT_SPRITE]][_SPR_HEIGHT];
        int dx = Math.abs((entities[slotA][_ENT_X] + width1 / 2) - (entities[slotB][_ENT_X] + width2 / 2));
        int dy = Math.abs((entities[slotA][_ENT_Y] - height1 / 2) - (entities[slotB][_ENT_Y] - height2 / 2));
        if (slotA == 0) {
            int maxDy = 8;
            // With gameVars[62] set, the player's centre is taken 4 above y and the vertical limit
            // drops from 8 to 4.
            if (gameVars[62] != 0) {
                dy = Math.abs((entities[slotA][_ENT_Y] - 4) - (entities[slotB][_ENT_Y] - height2 / 2));
                maxDy = 4;
            }
            // For the player the box is a fixed 8 pixels wide, starting at x + gameVars[55]. For
            // example, a 16-wide target gives a horizontal limit of max(8, 10) = 10.
            dx = Math.abs((entities[slotA][_ENT_X] + gameVars[55] + 4) - (entities[slotB][_ENT_X] + width2 / 2));
            if (dx <= Math.max(8, width2 / 2 + 2) && dy < Math.max(maxDy, height2 / 2 + 2)) {
                return 1;
            }
        } else if (dx < Math.max(width1 / 2, width2 / 2 + 4) && dy < Math.max(height1 / 2, height2 / 2) + 4) {
            return 1;
        }
        // This horizontal-only test uses the player's own sprite width even for slot 0, not the
        // 8-pixel box above.
        if (dx < Math.max(width1 / 2, width2 / 2 + 4)) {
            return 2;
        }
        return 0;
    }

    private void onEntityKilled(short slotIdx) {
        if (entities[slotIdx][_ENT_HEALTH] <= 0) {
            // The score is byte 2 times 100, so 35 gives 3500 and 200 gives 20000. In level 66, a
            // byte of 0 or 128..255 (zero or negative as signed) gives 20000 instead.
            if (gameVars[10] == 66 && bufferD[spriteDefs[entities[slotIdx][_ENT_SPRITE]][9] * 14 + 2] <= 0) {
                scores[0] += 20000;
            } else {
                scores[0] += (bufferD[spriteDefs[entities[slotIdx][_ENT_SPRITE]][9] * 14 + 2] & 0xFF) * 100;
            }
            if (spriteDefs[entities[slotIdx][_ENT_SPRITE]][16] != 0) {
                advanceSprite(slotIdx, 16);
            }
            entities[slotIdx][_ENT_HEALTH] = 0;
            // tileMap[0] selects one of the two handlers below: 240 or 241.
            if ((tileMap[0] & 0xFF) == 240) {
                // The first such kill in level 66 stores bossSlot and pushes state 100. Once
                // bossSlot is nonzero, later kills take the else branch. Active linked entities
                // and active tiered enemies are released.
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
                    // Otherwise every slot from 1 to gameVars[15] - 1 whose record byte 1 is
                    // positive is released, whether active or not.
                    gameVars[4] = 140;
                    gameVars[29] = 0;
                    for (short s = 1; s < gameVars[15]; s++) {
                        if (bufferD[spriteDefs[entities[s][_ENT_SPRITE]][9] * 14 + 1] > 0) {
                            releaseEntity(s);
                        }
                    }
                }
                SoundManager.stopMidi();
            }
            if ((tileMap[0] & 0xFF) == 241) {
                // Each of these loops runs at most once because of the break, so it acts as an if
                // on the level number. Tiles are changed in tileMap and drawn into the back buffer
                // at ((k-1)*8, (j-4)*8), the same column 1 / row 4 offset the map lookups use.
                for (int j; gameVars[10] == 23; ) {
                    for (j = 14; j < 19; j++) {
                        for (int k = 7; k < 10; k++) {
                            tileMap[j * gameVars[53] + k] = 16;
                            // k - 1 << 3 parses as (k - 1) << 3, since shift binds looser than
                            // minus.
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
    
    private int isTilePassable(int i) {
        // Tile types 2 and 3 return 0; every other type returns 1.
        if (tileTypes[tileMap[i] & 0xff] != 2 && tileTypes[tileMap[i] & 0xff] != 3) {
            return 1;
        } else {
            return 0;
        }
    }

    private int isOpenSpace(int x, int y) {
        // Row y/8 + 3 and column (x + gameVars[55])/8 + 1 map a pixel point into tileMap, whose
        // row width is gameVars[53]. Only type 4 returns 0.
        if (tileTypes[tileMap[(y / 8 + 3) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff] == 4) {
            return 0;
        } else {
            return 1;
        }
    }

    private void updatePlayerSprite() {
        // The chosen frame goes into spriteDefs[s][7]. The checks run in priority order and the
        // first match returns. When gameVars[27] is 0, most frames use the +14 variant, for
        // example 0 becomes 14 and 4 becomes 18.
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
        if (climbFlag == 1) {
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
        if (airMode == 1) {
            spriteDefs[s][7] = 11;
            if (attackStep % 3 == 0 || attackStep % 4 == 0) {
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
        if (bestScore == 0) {
            // Coming from the frames set in the else branch (9, 10, 23, 24) plays sound 16 and
            // restarts the cycle at 0.
            if (spriteDefs[s][7] == 9 || spriteDefs[s][7] == 10 || spriteDefs[s][7] == 23 || spriteDefs[s][7] == 24) {
                playSound(16, 1);
                attackStep = 0;
            }
            // attackStep changes the frame only at 0, 2, 5, 8, 11 and 14; the values in between
            // keep the previous frame. 14 folds back to 2, so after the first pass the cycle runs
            // 2..13.
            switch (attackStep) {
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
                    if (attackStep == 14) {
                        attackStep = 2;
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
                            spriteDefs[s][7] = 18;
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
            attackStep = 0;
        }
        // attackStep advances only while gameVars[25] is nonzero.
        if (gameVars[25] != 0) {
            attackStep++;
        }
    }

    /**
     * Returns 0 while the player is still over open tiles, 1 after landing, and 2 when a platform
     * is touched while climbFlag is 1. levelData[0][columnIndex] is the vertical step tested this
     * tick.
     */
    private final int updatePlayerPosition() {
        int moved = 0;
        short x = entities[0][_ENT_X];
        short y = entities[0][_ENT_Y];
        int flag = 0;
        int[] tiles = new int[3];
        if (columnIndex > levelData[0].length) {
            columnIndex = levelData[0].length;
        }
        tiles[0] = tileMap[(y / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff;
        if (x < -8) {
            x = 8;
        }
        tiles[0] = tileMap[((y + levelData[0][columnIndex]) / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 1] & 0xff;
        tiles[1] = tileMap[((y + levelData[0][columnIndex]) / 8 + 4) * gameVars[53] + (x + gameVars[55]) / 8 + 2] & 0xff;
        if (airMode == 0) {
            for (int i = 1; i < gameVars[15]; i++) {
                if (entities[i][_ENT_STATE] == 1) {
                    short flags = spriteDefs[entities[i][_ENT_SPRITE]][22];
                    flag = spriteDefs[entities[i][_ENT_SPRITE]][23];
                    // Sprite flag 0x80 in field 22 marks an entity the player can stand on. The
                    // test needs horizontal overlap with the player's x+2..x+6, and the player's
                    // feet within the step below the entity's top.
                    if ((flags & 0x80) != 0 && entities[0][_ENT_X] + gameVars[55] + 2 <= entities[i][_ENT_X] + spriteDefs[entities[i][_ENT_SPRITE]][_SPR_WIDTH] && entities[0][_ENT_X] + gameVars[55] + 6 >= entities[i][_ENT_X] && entities[0][_ENT_Y] - 8 <= entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT] && entities[0][_ENT_Y] + levelData[0][columnIndex] / 2 >= entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT] && entities[0][_ENT_Y] > 4) {
                        if (climbFlag == 1) {
                            return 2;
                        }
                        bestScore = 0;
                        columnIndex = 0;
                        int h = 0;
                        if ((entities[0][_ENT_X] + gameVars[55]) % 8 != 0) {
                            h = 1;
                        }
                        // The player is placed on top of the entity, at its y minus its height.
                        entities[0][_ENT_Y] = (short) (entities[i][_ENT_Y] - spriteDefs[entities[i][_ENT_SPRITE]][_SPR_HEIGHT]);
                        gameVars[26] = spriteDefs[entities[i][_ENT_SPRITE]][0];
                        if (gameVars[66] == i && bestScore == 0 && gameVars[65] == 0) {
                            // Mode 10 needs both tiles in the row above the feet to be type 0. h
                            // adds the second column when x is not on an 8-pixel boundary.
                            if (gameVars[24] == 10 && tileTypes[tileMap[(entities[0][_ENT_Y] / 8 + 3) * gameVars[53] + (entities[0][_ENT_X] + gameVars[55]) / 8 + 1] & 0xff] == 0 && tileTypes[tileMap[(entities[0][_ENT_Y] / 8 + 3) * gameVars[53] + (entities[0][_ENT_X] + gameVars[55]) / 8 + 1 + h] & 0xff] == 0) {
                                gameVars[65] = 6;
                                advanceSprite(i, 15);
                                cooldowns[10] -= 12;
                            }
                            if (gameVars[24] == 11 && climbFlag == 0) {
                                climbFlag = 1;
                                releaseEntity(gameVars[66]);
                                entities[gameVars[66]][_ENT_X] = entities[0][_ENT_X];
                                entities[gameVars[66]][_ENT_Y] = entities[0][_ENT_Y];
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
                // Types 0, 3 and 4 count as open, and both covered columns must be open. At y 128
                // or more the check is skipped, so the player always lands.
                if ((tileTypes[tiles[0]] == 0 || tileTypes[tiles[0]] == 3 || tileTypes[tiles[0]] == 4) && (tileTypes[tiles[h]] == 0 || tileTypes[tiles[h]] == 3 || tileTypes[tiles[h]] == 4)) {
                    isWalkable = true;
                }
            }
            if (!isWalkable) {
                moved = 1;
                // Snaps to the 8-pixel row reached by this step. For example, y 37 plus a step of
                // 5 gives 42, which becomes 40.
                entities[0][_ENT_Y] = (short) ((entities[0][_ENT_Y] + levelData[0][columnIndex]) / 8 << 3);
            }
            if (moved == 0) {
                return 0;
            }
            if (entities[0][_ENT_Y] < 124) {
                bestScore = 0;
            }
            columnIndex = 0;
            return 1;
        }
        // While airMode is set nothing is tested, and the result is always 1.
        bestScore = 0;
        columnIndex = 0;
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
        // >>> 1 clears the sign bit, so the result is in 0..bound-1. bound must be positive.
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
        // Starting health is byte 0 of the sprite's bufferD record, read as a signed byte.
        entities[slot][_ENT_HEALTH] = bufferD[spriteDefs[spriteId][9] * 14];
        entities[slot][6] = 0;
        entities[slot][7] = 0;
        entities[slot][8] = 0;
        // Field 12 keeps whatever the slot held before.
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
        // drawString bypasses the scaled helpers, so coordinates are doubled here when gameVars[1]
        // is 1.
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
        // The copies at right, below and diagonal form the outline, and the white copy is drawn
        // last on top. One fixed label gets a red outline instead of black.
        g.drawString(str, x + 1, y + 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.drawString(str, x + 1, y, 0);
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, 0);
    }

    private void drawCenteredText(Graphics g, int y, String txt) {
        // Each glyph is 4 pixels wide, so 10 characters start at (120 - 40)/2 = 40. Characters
        // missing from texts[84] leave a gap but still advance. The glyph index is the character's
        // position in texts[84].
        int l = (120 - (txt.length() << 2)) / 2;
        for (int i = 0, ch = 0; i < txt.length(); i++, ch++) {
            if (texts[84].indexOf(txt.charAt(ch)) != -1) {
                drawSprite(g, _IMG_FONT, 4, 4, l, y, texts[84].indexOf(txt.charAt(ch)));
            }
            l += 4;
        }
    }

}
