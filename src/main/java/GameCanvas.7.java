import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The play screen. In gameVars, slot 4 is the frame mode, 55 the horizontal scroll and 53 the
 * tile-map row width.
 */
final class GameCanvas extends Canvas implements Runnable {
    private SoundManager musicPlayer = new SoundManager(6, trackNames);
    private int primaryOption = 1;
    private int secondaryOption = 2;
    MIDlet midlet;
    private Image[] images = new Image[6];
    private int[] counters = new int[6];
    private int[] dataOffsets;
    private int flipFlag = 0;
    private byte[][] levelData;
    private int[] KA_LOCATIONS;
    public long elapsedTime;
    /**
     * gameVars is static and shared by every instance. Its 69 slots are indexed 0 to 68.
     */
    public static int[] gameVars = new int[69];
    private static int columnIndex;
    private static int bestScore;
    private static int blockedFlag = 0;
    private static int bestStage;
    private static int transitionCounter = 0;
    private static int bossSlot = 0;
    private static int climbFlag;
    private static int ladderY;
    private static int transitionFrame;
    private static int airMode;
    private static int bonus;
    /**
     * Key codes for checkKeyBit. This file treats a result of 0 as held and -1 as released;
     * fieldWidth serves as the jump key and exitIndex as fire.
     */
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
    private static int exitDirection = 0;
    /**
     * Weapon energy, indexed by gameVars[24] from 0 to 11.
     */
    private static int[] cooldowns = new int[12];
    private static int[] scores = new int[2];
    private byte[] tileMap;
    private byte[] tileTypes;
    private byte[] bufferC;
    private short[][] spriteDefs;
    private short[][] entities;
    private Image backBuffer;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private short[] initData;
    private String[] texts;
    private ServiceInfoScreen effects;
    private int menuType;
    private boolean bossSpawned;
    public static boolean isPaused;
    public static boolean hintsEnabled;
    private byte spawnType;
    private byte spawnSubtype;
    private int serviceIndex;

    /**
     * One tick of play: timers, input, physics, entity updates and drawing. Many branches return
     * early, and the HUD and closing checks run only on the normal path.
     */
    private void updateFrame() {
        int cameraOffset = 0;
        short playerSpriteType = entities[0][0];  // 玩家精灵类型ID
        Object levelDataObj = null;
        gameVars[26] = 0;
        // The weapon-4 shot delay counts down only while weapon 4 is selected.
        if (gameVars[24] == 4 && cooldown != 0) {
            cooldown--;
        }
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
        gameVars[43] = 0;
        // Releasing the jump key re-arms jumping. blockedFlag is set when a jump or slide starts,
        // so holding the key never chains jumps.
        if (checkKeyBit(fieldWidth) == -1) {
            blockedFlag = 0;
        }
        // Releasing the fire key clears the latch gameVars[20], which every shot sets, so other
        // weapons fire once per press. Weapon 4 is always kept unlatched.
        if (checkKeyBit(exitIndex) == -1 || gameVars[24] == 4) {
            gameVars[20] = 0;
        }
        // Mode 90 only redraws the background. It skips input, entities and the HUD.
        if (gameVars[4] == 90) {
            setClipScaled(screenGraphics, 0, 0, 120, 120);
            // The background is drawn twice, at -(scroll % 120) and 120 - (scroll % 120), so any
            // scroll fills the 120-pixel view. Scroll 150 draws at -30 and 90.
            drawImageScaled(screenGraphics, backBuffer, 0 - gameVars[55] % 120, 0);
            drawImageScaled(screenGraphics, backBuffer, 120 - gameVars[55] % 120, 0);
            return;
        }
        // 初次进入场景
        if (gameVars[7] == 0) {
            // Music starts only when gameVars[31] is 0, the player is alive and the mode is 70.
            // Maps with tileMap[0] 240 use track 12, and others use 3 + gameVars[9].
            if (gameVars[31] == 0 && entities[0][4] > 0 && gameVars[4] == 70) {
                if ((tileMap[0] & 0xff) == 240) {
                    playSound(12, -1);
                } else {
                    playSound(3 + gameVars[9], -1);
                }
            }
            gameVars[55] = 0;
            gameVars[22] = 0;
            // For levels 58 and up, slot 5 holds set 13 while drawMap runs and is swapped
            // afterwards to set gameVars[10] - 53, so level 60 loads 7.
            if (gameVars[10] >= 58) {
                reloadImage(5, 13);
            }
            drawMap();
            if (gameVars[10] >= 58) {
                reloadImage(5, gameVars[10] - 53);
            }
            // gameVars[7] sequences the scene: 0 builds it, 1 runs it, and 2 tears it down and
            // returns to 0.
            gameVars[7] = 1;
            bestScore = 0;
            return;
        }
        // 场景结束后的状态转移与存档
        if (gameVars[7] == 2) {
            if (gameVars[4] == 190) {
                gameVars[62] = 0;
                bestScore = 0;
                pushState(200);
            } else {
                pushState(120);
                if (gameVars[9] != 8) {
                    // The shift binds after the addition, so the bit tested is gameVars[9] + 2;
                    // gameVars[9] = 0 tests mask 4. A clear bit queues state 50. A set bit is
                    // counted into gameVars[63] and cleared.
                    if ((gameVars[46] & 1 << gameVars[9] + 2) == 0) {
                        pushState(50);
                    } else {
                        gameVars[63]++;
                        // This branch runs only with the bit set, so x & (x ^ mask) clears just
                        // that bit. Example: gameVars[9] = 1 gives mask 8, and 14 & (14 ^ 8) = 14
                        // & 6 = 6.
                        gameVars[46] &= gameVars[46] ^ 1 << gameVars[9] + 2;
                        // Once the fourth bit has been counted, bit 11 of gameVars[46] is toggled.
                        if (gameVars[63] == 4) {
                            gameVars[46] ^= 0x800;
                        }
                    }
                    // Records 23, 5 and 6 are written only when gameVars[30] is not 1. Record 4
                    // takes scores[0] only when gameVars[30] is 1 and scores[0] beats scores[1].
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
            // This parses as frame 230 or later, frame 110, or frame 30 when gameVars[9] is 8.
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
                    // Tile (row r, column c) sits in the back buffer at ((c - 1) * 8, (r - 4) *
                    // 8). Rows 12 to 15 of column 15 become tile 7 and are redrawn at x 112, y 64
                    // to 88, so the map and the picture stay in step.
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
            // From frame 90 on, modes 140 and 190 only draw: the background, two sprites rising 8
            // pixels per frame for 15 frames, and from frames 120 and 180 a caption in the bottom
            // strip. Before frame 90 the frame continues into normal play.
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
                    // gameVars[64] runs 1 to 6 and the row is gameVars[64] / 2 + 12, so rows 12,
                    // 13, 13, 14, 14 and 15 are cleared. The shift binds last, so the draw is at y
                    // = (gameVars[64] / 2 + 8) * 8.
                    tileMap[(gameVars[64] / 2 + 4 + 8) * gameVars[53] + 1] = 0;
                    drawSprite(bufferGraphics, 5, 8, 8, 0, gameVars[64] / 2 + 8 << 3, 0);
                    if (gameVars[9] == 8 && gameVars[10] != 16) {
                        tileMap[(gameVars[64] / 2 + 4 + 8) * gameVars[53] + 15] = 0;
                        drawSprite(bufferGraphics, 5, 8, 8, 112, gameVars[64] / 2 + 8 << 3, 0);
                    }
                }
            }
            if (gameVars[4] == 100 || gameVars[4] == 130) {
                elapsedTime &= 0xdfffffffffffffffL;
                gameVars[28]++;
                // After frame 21 of mode 100, gameVars[38] gains 1 per frame until frame 41
                // switches to mode 110. From 0 that is 20 bars, the width of the bar frame. The
                // entity in bossSlot gains HP in step.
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
                    // Mode 130 waits 120 frames, then writes tile 7 into rows 14 to 18, columns 7
                    // to 10, and draws each cell to match (column 7, row 14 at 48, 80).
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
                // For the first 6 frames of modes 100 and 130, the player is pushed right 2 pixels
                // per frame unless gameVars[5] is 210 or bossSlot is set.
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
                        bestStage = 0;
                        updatePlayerSprite();
                    }
                }
            }
            // 更新所有实体并统计活跃数
            gameVars[21] = 0;
            // Slot 0 is the player, and slots 1 to gameVars[15] - 1 are the rest. entity[5] is 1
            // while active, and -1 is reset to 0 here.
            for (int slot = 1; slot < gameVars[15]; slot++) {
                short[] entity;
                if ((entity = entities[slot])[5] == -1) {
                    entity[5] = 0;
                }
                if (entity[5] == 1) {
                    // The slot in gameVars[48], the last weapon-5 shot, is steered vertically with
                    // the up and down keys.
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
                    // In mode 100 entities still tick their blink counter but are not updated.
                    if (gameVars[4] != 100) {
                        updateEntity(slot);
                        updateActor(slot);
                    }
                    // gameVars[21] counts active entities with a non-zero tier, plus each new
                    // shot. Firing stops at KA_LOCATIONS[weapon], and weapon 7 fires only at 0.
                    if (getEnemyTier(entity[0]) != 0) {
                        gameVars[21]++;
                    }
                }
            }
            if (gameVars[4] != 70 && gameVars[17] == 0) {
                if (gameVars[12] != 0) {
                    gameVars[12]--;
                }
                // While gameVars[12] is 15 or more, input is ignored and gameVars[25] pushes the
                // player: +2 when facing 0, -2 when facing 1.
                if (gameVars[12] < 15) {
                    if (gameVars[4] != 100 && entities[0][4] > 0) {
                        // 开火
                        if (checkKeyBit(exitIndex) == 0 && gameVars[20] == 0 && gameVars[11] < 14 && gameVars[4] != 140
                                && KA_LOCATIONS[gameVars[24]] > gameVars[21] && gameVars[62] == 0
                                && gameVars[29] == 0) {
                            // With menuType 1 or 2 and negative energy for the current weapon, the
                            // frame mode becomes 2000 with spawnType 3 and spawnSubtype 2. Only
                            // menuType 1 also reports to effects for serviceIndex.
                            if (menuType == 2 && cooldowns[gameVars[24]] < 0) {
                                gameVars[4] = 2000;
                                spawnType = 3;
                                spawnSubtype = 2;
                            }
                            if (menuType == 1 && cooldowns[gameVars[24]] < 0) {
                                gameVars[4] = 2000;
                                spawnType = 3;
                                spawnSubtype = 2;
                                effects.updateSentCounts(serviceIndex, 3);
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
                            if (gameVars[24] == 2 && cooldowns[2] > 0) {
                                bulletType = 12;
                                if (gameVars[27] == 0) {
                                    bulletType = 13;
                                }
                                cooldowns[2] -= 4;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 3 && cooldowns[3] > 0) {
                                bulletType = 15;
                                if (gameVars[27] == 0) {
                                    bulletType = 16;
                                }
                                cooldowns[3] -= 2;
                                fired = 1;
                                playSound(15, 1);
                            }
                            // Weapon 4 ignores the fire latch and is paced by cooldown instead. It
                            // is set to 2 here and decremented at the start of each frame, so it
                            // is 0 again two frames later and the weapon shoots every second frame
                            // while held.
                            if (gameVars[24] == 4 && cooldowns[4] > 0 && cooldown == 0) {
                                bulletType = 23;
                                if (gameVars[27] == 0) {
                                    bulletType = 24;
                                }
                                cooldowns[4]--;
                                fired = 1;
                                cooldown = 2;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 5 && cooldowns[5] > 0) {
                                bulletType = 25;
                                if (gameVars[27] == 0) {
                                    bulletType = 26;
                                }
                                cooldowns[5] -= 8;
                                fired = 1;
                                playSound(15, 1);
                            }
                            // Weapon 6 spawns nothing and spends no energy here. With bestScore
                            // non-zero it sets gameVars[49] to 16, which landing or grabbing a
                            // ladder clears.
                            if (gameVars[24] == 6 && cooldowns[6] > 0 && gameVars[49] == 0 && bestScore != 0) {
                                gameVars[49] = 16;
                            }
                            if (gameVars[24] == 7 && cooldowns[7] > 0 && gameVars[21] == 0) {
                                bulletType = 45;
                                if (gameVars[27] == 0) {
                                    bulletType = 48;
                                }
                                cooldowns[7] -= 4;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 8 && cooldowns[8] > 0) {
                                bulletType = 31;
                                if (gameVars[27] == 0) {
                                    bulletType = 32;
                                }
                                cooldowns[8] -= 8;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 9 && cooldowns[9] > 0) {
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
                                cooldowns[9] -= 2;
                                fired = 1;
                                playSound(15, 1);
                            }
                            if (gameVars[24] == 10 && cooldowns[10] > 0) {
                                // While a summon is out (gameVars[66] set), weapons 10 and 11 fire
                                // the plain types 10 and 11.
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
                            if (gameVars[24] == 11 && cooldowns[11] > 0) {
                                if (gameVars[66] == 0 && climbFlag == 0) {
                                    bonus = 0;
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
                                // Energy is clamped at 0 after a shot, so 2 units under a cost of
                                // 4 leaves 0, not -2.
                                if (cooldowns[gameVars[24]] < 0) {
                                    cooldowns[gameVars[24]] = 0;
                                }
                                gameVars[20] = 1;
                                int bulletSlot;
                                // Returning here ends the whole frame, skipping drawing and the
                                // HUD. The latch is already set, so the press is used up.
                                if ((bulletSlot = findFreeEntitySlot(1)) == -1 || bulletType == 0) {
                                    return;
                                }
                                if (gameVars[24] == 5) {
                                    gameVars[48] = bulletSlot;
                                }
                                entities[bulletSlot][2] = (short) (entities[0][2] + spriteDefs[bulletType][4] + gameVars[55]);
                                entities[bulletSlot][3] = (short) (entities[0][3] + spriteDefs[bulletType][5]);
                                if (airMode == 1) {
                                    entities[bulletSlot][3] += 4;
                                }
                                // This parses as weapon 10, or weapon 11 with climbFlag 0. The
                                // first such shot becomes the summon: its y is zeroed, its slot
                                // goes into gameVars[66], and gameVars[50] gives it 32 frames
                                // before it is released.
                                if (gameVars[66] == 0 && (gameVars[24] == 10 || gameVars[24] == 11 && climbFlag == 0)) {
                                    entities[bulletSlot][3] = 0;
                                    gameVars[66] = bulletSlot;
                                    gameVars[50] = 32;
                                    ladderY = entities[0][3];
                                }
                                if (gameVars[24] == 4) {
                                    if (gameVars[47] != 0) {
                                        entities[bulletSlot][3] += 2;
                                    }
                                    // gameVars[47] flips between 0 and -1, so every other weapon-4
                                    // shot starts 2 pixels lower.
                                    gameVars[47] = ~gameVars[47];
                                }
                                if (airMode != 0) {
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
                                bestStage = 0;
                                gameVars[21]++;
                            }
                        }
                        // 跳跃
                        if (gameVars[65] != 0) {
                            // bestScore is the vertical phase: 1 rising and 2 falling, and a jump
                            // starts only from 0 or while climbFlag is set. x is made even here,
                            // so 37 becomes 36 and -3 becomes -2.
                            bestScore = 1;
                            if (entities[0][2] % 2 != 0) {
                                entities[0][2] = (short) (entities[0][2] / 2 << 1);
                            }
                        } else if (checkKeyBit(fieldWidth) == 0 && blockedFlag == 0) {
                            if (airMode == 0) {
                                if (bestScore == 0 || climbFlag != 0) {
                                    int extraColumn = 0;
                                    if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                                        extraColumn = 1;
                                    }
                                    // Tile index: row = y / 8 + 3 (y - 2 here), column = (x +
                                    // scroll) / 8 + 1, and each row is gameVars[53] wide. When x +
                                    // scroll is not a multiple of 8 the player spans two columns,
                                    // and both must be of a type other than 1. x + scroll = 20
                                    // checks columns 3 and 4.
                                    if (tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff]
                                            != 1 && tileTypes[tileMap[((entities[0][3] - 2) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1
                                            + extraColumn] & 0xff] != 1) {
                                        gameVars[62] = 0;
                                        blockedFlag = 1;
                                        bestScore = 1;
                                        if (entities[0][2] % 2 != 0) {
                                            entities[0][2] = (short) (entities[0][2] / 2 << 1);
                                        }
                                        climbFlag = 0;
                                    }
                                }
                            } else if (checkKeyBit(keyUp) == -1 && checkKeyBit(keyDown) == -1) {
                                bestScore = 2;
                                columnIndex = 5;
                                airMode = 0;
                                updatePlayerSprite();
                            }
                        }
                        if (checkKeyBit(fieldWidth) == -1 && airMode == 0 && gameVars[65] == 0) {
                            bestScore = 2;
                        }
                        // 左右移动
                        if (airMode == 0) {
                            int extraColumn = 0;
                            // With no direction key held, a slide keeps its facing: facing 0 takes
                            // the keyLeft branch and facing 1 the keyRight branch.
                            if (checkKeyBit(keyLeft) != 0 && (gameVars[62] == 0 || gameVars[27] != 0)) {
                                if (checkKeyBit(keyRight) != 0 && (gameVars[62] == 0 || gameVars[27] != 1)) {
                                    // gameVars[11] is set to 5 per shot and counts down each
                                    // frame. The standing frame, 0 or 21 by facing, is reset only
                                    // after it expires and while bestScore is 0.
                                    if (gameVars[11] == 0) {
                                        bestStage = 0;
                                        if (bestScore == 0) {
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
                                        bestStage = 0;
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
                                    // A slide (gameVars[62] non-zero) raises the speed to 4.
                                    if (gameVars[62] != 0) {
                                        gameVars[25] = 4;
                                    }
                                }
                            } else {
                                gameVars[27] = 0;
                                if (gameVars[27] != 0 || checkKeyBit(keyRight) == 0) {
                                    bestStage = 0;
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
                    if (bestScore == 1) {
                        int extraColumn = 0;
                        int headClear = 0;
                        if ((entities[0][2] + gameVars[55]) % 8 != 0) {
                            extraColumn = 1;
                        }
                        // Any exception from the head lookup, such as an index outside tileMap or
                        // tileTypes near the top edge, ends the rise and starts the fall instead
                        // of leaving the frame.
                        try {
                            if (tileTypes[tileMap[((entities[0][3] - 4) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1] & 0xff] != 1
                                    && tileTypes[tileMap[((entities[0][3] - 4) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1 + extraColumn] & 0xff]
                                    != 1) {
                                headClear = 1;
                            }
                        } catch (Exception ex) {
                            bestScore = 2;
                            gameVars[65] = 0;
                        }
                        // A blocked head stops the rise except on the first step (columnIndex 0),
                        // where the player still moves up 2. The snap puts y on the row's last
                        // pixel: y = 18 gives (16 / 8) * 8 + 7 = 23.
                        if (headClear != 1 && columnIndex != 0) {
                            entities[0][3] = (short) (((entities[0][3] - 2) / 8 << 3) + 7);
                            bestScore = 2;
                            gameVars[65] = 0;
                        } else {
                            // gameVars[65] forces a climb of 8 pixels per frame that overrides the
                            // table and counts down.
                            if (gameVars[65] != 0) {
                                entities[0][3] -= 8;
                                gameVars[65]--;
                                gameVars[62] = 0;
                            } else if (columnIndex == 0 && headClear == 0) {
                                entities[0][3] -= 2;
                            } else {
                                // levelData[0] is walked as a per-frame rise table. Each frame
                                // subtracts the entry at columnIndex and advances, and the last
                                // entry turns the phase to falling. The fall adds the same entries
                                // while stepping columnIndex back toward 0, so the descent mirrors
                                // the rise.
                                entities[0][3] -= levelData[0][columnIndex];
                            }
                            if (columnIndex == levelData[0].length - 1) {
                                bestScore = 2;
                                gameVars[65] = 0;
                            } else {
                                columnIndex++;
                            }
                        }
                    }
                    // 下落判定
                    if ((bestScore == 2 || bestScore == 0) && airMode == 0 && climbFlag == 0) {
                        if (checkGround() == 0) {
                            entities[0][3] += levelData[0][columnIndex];
                            entities[0][2] = (short) (entities[0][2] / 2 << 1);
                            gameVars[62] = 0;
                            bestScore = 2;
                            updatePlayerSprite();
                        } else {
                            gameVars[49] = 0;
                        }
                        if (columnIndex != 0) {
                            columnIndex--;
                        }
                    }
                    // 向上：抓梯子或上爬
                    if (checkKeyBit(keyUp) == 0) {
                        if (airMode == 0) {
                            if (entities[0][3] >= 0) {
                                // A ladder (isTilePassable 0) is grabbed in the player's column or
                                // else in the column under x + 4, snapping x down or up to a
                                // multiple of 8. With scroll 0, x = 13 snaps to 8 or 16.
                                if (isTilePassable((entities[0][3] / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1) == 0) {
                                    entities[0][2] = (short) (entities[0][2] / 8 << 3);
                                    airMode = 1;
                                    climbFlag = 0;
                                    gameVars[65] = 0;
                                    gameVars[49] = 0;
                                    bestScore = 0;
                                    columnIndex = 0;
                                    bestStage = 0;
                                } else if (isTilePassable((entities[0][3] / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 0) {
                                    entities[0][2] = (short) (entities[0][2] / 8 + 1 << 3);
                                    airMode = 1;
                                    climbFlag = 0;
                                    gameVars[65] = 0;
                                    gameVars[49] = 0;
                                    bestScore = 0;
                                    columnIndex = 0;
                                    bestStage = 0;
                                } else if (climbFlag == 1) {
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
                            // Climbing up moves 2 pixels while the tile 4 pixels up is still
                            // climbable. Otherwise y snaps to ((y - 4) / 8) * 8 and the player
                            // steps off.
                            if (isTilePassable(((entities[0][3] - 4) / 8 + 3) * gameVars[53] + ((entities[0][2] + gameVars[55]) / 8 + 1)) == 0) {
                                entities[0][2] = (short) (entities[0][2] / 8 << 3);
                                entities[0][3] -= 2;
                                gameVars[25] = 0;
                                bestStage++;
                            } else {
                                entities[0][3] = (short) ((entities[0][3] - 4) / 8 << 3);
                                airMode = 0;
                                bestStage = 0;
                            }
                        }
                    }
                    // 向下：下梯子或下爬
                    if (checkKeyBit(keyDown) == 0 && (bestScore == 0 || climbFlag != 0) && gameVars[62] == 0) {
                        if (airMode == 1) {
                            if (entities[0][3] < 110) {
                                // Going down a ladder ends once the tile 8 pixels below at x + 4
                                // is passable. y is then rounded down to a multiple of 4, so 47
                                // becomes 44.
                                if (isTilePassable(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 1) {
                                    bestStage++;
                                    airMode = 0;
                                    spriteDefs[playerSpriteType][7] = 0;
                                    entities[0][3] = (short) (entities[0][3] / 4 << 2);
                                    bestStage = 0;
                                    bestScore = 2;
                                    gameVars[11] = 0;
                                    updatePlayerSprite();
                                } else {
                                    entities[0][3] += 2;
                                    bestStage++;
                                }
                            } else {
                                entities[0][3] += 2;
                                bestStage++;
                            }
                        } else if (isTilePassable(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + gameVars[55]) / 8 + 1) == 0) {
                            entities[0][2] = (short) (entities[0][2] / 8 << 3);
                            airMode = 1;
                            climbFlag = 0;
                            gameVars[65] = 0;
                            gameVars[49] = 0;
                            spriteDefs[playerSpriteType][7] = 11;
                            bestScore = 0;
                            columnIndex = 0;
                            entities[0][3] += 8;
                            gameVars[25] = 0;
                        } else if (isTilePassable(((entities[0][3] + 8) / 8 + 3) * gameVars[53] + (entities[0][2] + 4 + gameVars[55]) / 8 + 1) == 0) {
                            entities[0][2] = (short) (entities[0][2] / 8 + 1 << 3);
                            airMode = 1;
                            climbFlag = 0;
                            gameVars[65] = 0;
                            spriteDefs[playerSpriteType][7] = 11;
                            bestScore = 0;
                            columnIndex = 0;
                            entities[0][3] += 8;
                            gameVars[25] = 0;
                        } else if (climbFlag == 1) {
                            if (checkGround() == 0) {
                                entities[0][3]++;
                                entities[gameVars[66]][3]++;
                            }
                        } else if (gameVars[62] == 0 && gameVars[65] == 0) {
                            // Pressing down with nothing to climb starts a 6-frame slide, except
                            // in modes 100 and 130. blockedFlag makes the jump key need a release
                            // first.
                            if (gameVars[4] != 100 && gameVars[4] != 130) {
                                gameVars[62] = 6;
                                blockedFlag = 1;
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
                                blockedFlag = 1;
                                bestScore = 1;
                                if (entities[0][2] % 2 != 0) {
                                    entities[0][2] = (short) (entities[0][2] / 2 << 1);
                                }
                            }
                        }
                    }
                    if (airMode == 1) {
                        updatePlayerSprite();
                    }
                    if (gameVars[4] != 100 && airMode == 0) {
                        // movePlayer runs |gameVars[25]| / 2 times: 2 gives 1 step, and 4 or 5
                        // give 2.
                        for (int step = 0; step < Math.abs(gameVars[25]) / 2; step++) {
                            movePlayer();
                        }
                        if (checkKeyBit(keyRight) != 0 && checkKeyBit(keyLeft) != 0) {
                            gameVars[25] = 0;
                        }
                    }
                    // 四角碰撞检测
                    if ((gameVars[12] == 0 || entities[0][3] > 120) && (isOpenSpace(entities[0][2], entities[0][3] + 8) == 0 || isOpenSpace(entities[0][2], entities[0][3]) == 0
                            || isOpenSpace(entities[0][2] + 6, entities[0][3] + 8) == 0 || isOpenSpace(entities[0][2] + 6, entities[0][3]) == 0)) {
                        entities[0][4] = 0;
                    }
                    // 走出画面边缘时切换场景
                    if (entities[0][3] <= 0 && airMode == 1) {
                        if (gameVars[55] == 0) {
                            if (bufferC[0] != 0) {
                                exitDirection = 1;
                                gameVars[4] = 150;
                                transitionFrame = 0;
                                transitionCounter = 0;
                            }
                        } else if (bufferC[4] != 0) {
                            exitDirection = 5;
                            gameVars[4] = 150;
                            transitionFrame = 0;
                            transitionCounter = 0;
                        }
                    }
                    if (entities[0][3] >= 128) {
                        if (gameVars[55] == 0) {
                            if (bufferC[1] != 0) {
                                exitDirection = 2;
                                gameVars[4] = 150;
                                transitionFrame = 0;
                                transitionCounter = 0;
                            }
                        } else if (bufferC[5] != 0) {
                            exitDirection = 6;
                            gameVars[4] = 150;
                            transitionFrame = 0;
                            transitionCounter = 0;
                        }
                    }
                    // The side exits trigger at x -4 and 116, and the bottom exit at y 128.
                    if (bufferC[2] != 0 && entities[0][2] <= -4) {
                        exitDirection = 3;
                        gameVars[4] = 150;
                        transitionFrame = 0;
                        transitionCounter = 0;
                    }
                    if (bufferC[3] != 0 && entities[0][2] >= 116) {
                        exitDirection = 4;
                        gameVars[4] = 150;
                        transitionFrame = 0;
                        transitionCounter = 0;
                    }
                    // Falling past y 128 kills unless a down exit was taken or the player is on a
                    // ladder.
                    if (entities[0][3] >= 128 && exitDirection != 2 && exitDirection != 6 && airMode != 1) {
                        entities[0][4] = 0;
                    }
                }
            } else {
                // While gameVars[17] counts down, player input and physics are skipped. The
                // counter stops at 0.
                gameVars[17]--;
                if (gameVars[17] <= 0) {
                    gameVars[17] = 0;
                }
            }
            // 玩家死亡处理
            if (entities[0][4] <= 0) {
                setSoftLabels(" ", " ");
                climbFlag = 0;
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
                    // A life is taken only while gameVars[8] is 0 or more, so it can reach -1.
                    // Only while it is still 0 or more does the level restart, with weapons 1 to
                    // 11 refilled to 80; weapon 0 fires without energy.
                    if (gameVars[30] == 1 && gameVars[8] >= 0) {
                        for (int weapon = 1; weapon < 12; weapon++) {
                            cooldowns[weapon] = 80;
                        }
                        pushState(210);
                        gameVars[7] = 0;
                        resetState();
                        entities[0][2] = (short) (initData[0] & 0xff);
                        spriteDefs[entities[0][0]][7] = 0;
                        loadStageImage(0);
                        reloadSprites();
                        loadLevel(gameVars[10]);
                        return;
                    }
                }
            }
            if (gameVars[62] != 0) {
                gameVars[62]--;
                // && binds before ||. The first test needs the counter to have just reached 0, a
                // solid tile up-left and facing 0; the second (a solid tile in the player's
                // column, facing 1) holds on its own. Either one sets the counter back to 1, so
                // the slide ends only under open tiles in row y / 8 + 2.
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
            // gameVars[43] is cleared every frame. If an update sets it, this frame shows black
            // instead of the background.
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
                    // With flag 0x20 in def[23] the frame steps 0, 1, 2, 1 every def[8] / 2
                    // counts. With def[8] = 8 the counter gives frame 0 for 0 to 3, 1 for 4 to 7,
                    // 2 for 8 to 11, and 1 from 12 on. Otherwise frame 1 shows while the counter
                    // is below def[8], then frame 0.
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
                    // Odd values of entity[11], which counts down in the update loop, skip the
                    // normal sprite, so a hit entity flickers. On those frames only sprites 16 to
                    // 23 wide and at least 16 high show frame 12 of image 2 instead.
                    if (entity[11] % 2 == 0) {
                        if ((spriteDefs[defType][22] & 0x2000) != 0) {
                            flipFlag = 2;
                        }
                        if (slot == gameVars[66] && gameVars[24] == 11) {
                            drawY -= 2;
                            if (gameVars[27] == 0) {
                                flipFlag = 2;
                            }
                        }
                        // Only slot 107 drawn from image 5 sets bossSpawned. While that slot stays
                        // active, the player is held at x 48 or less.
                        if (spriteDefs[defType][6] == 5 && slot == 107) {
                            bossSpawned = true;
                        }
                        drawSprite(screenGraphics, spriteDefs[defType][6], spriteDefs[defType][2], spriteDefs[defType][3], entity[2] - gameVars[55], drawY, spriteDefs[defType][7] + frameOffset);
                        flipFlag = 0;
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
            elapsedTime &= 0xdfffffffffffffffL;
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
            // initData[1]. It then switches to mode 20, or to 100 when tileMap[0] is 240.
            if (entities[0][3] + 24 < (initData[1] & 0xfff)) {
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
            // The player is drawn only on even gameVars[12], so it blinks while that counts down.
            // It is always drawn while gameVars[17] is running.
            if (entities[0][4] > 0 && (gameVars[12] % 2 == 0 || gameVars[17] > 0)) {
                drawSprite(screenGraphics, 1, 16, 16, entities[0][2] - 4, entities[0][3] - 16 + 4, spriteDefs[playerSpriteType][7]);
            }
            if (climbFlag != 0 && gameVars[24] == 11) {
                if (gameVars[27] == 0) {
                    flipFlag = 2;
                }
                drawSprite(screenGraphics, 2, 16, 8, entities[gameVars[66]][2] - 4, entities[gameVars[66]][3] - 2, 40);
                flipFlag = 0;
            }
        }
        // The label is hidden whenever gameVars[67] is a multiple of 8, so it blinks once every 8
        // frames of the countdown.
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
            // (energy + 3) / 4 rounds up, one bar per 4 units. 80 gives 20 bars ending at x = 97
            // inside the frame, 1 gives 1, and 0 or any negative value gives none.
            for (int bar = 0; bar < (cooldowns[gameVars[24]] + 3) / 4; bar++) {
                screenGraphics.fillRect(18 + (bar << 2), 230, 3, 6);
            }
        }
        screenGraphics.setColor(255, 231, 165);
        // Health draws one bar per point. A second white pass at y 218 gives each bar a 2-pixel
        // stripe. The HUD uses Graphics directly, not the scaled helpers.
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
                // The labels pick the bar color. "break colorChosen" keeps the color just set. A
                // plain break out of the outer switch (case 3 with gameVars[10] == 56) or "break
                // useRed" (gameVars[9] == 8 outside levels 58 to 65) falls through to the red
                // below. A gameVars[9] outside 0 to 8 sets nothing, so the black from the fill
                // above stays.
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
                // This inner loop reuses bar, so it exits with bar equal to gameVars[38] and the
                // outer loop ends after one pass. The color is chosen once, and gameVars[38] bars
                // are filled 4 pixels apart from x = 138.
                for (bar = 0; bar < gameVars[38]; bar++) {
                    screenGraphics.fillRect(138 + (bar << 2), 216, 3, 6);
                }
            }
        }
        // Normally the frame ends here. It falls through only in mode 20 or 110, with gameVars[17]
        // and gameVars[21] zero, the player alive, no ready countdown, and a read of 0 from
        // keyAction or key 61. Then elapsedTime is cleared and state 80 is queued.
        if (gameVars[4] != 20 && gameVars[4] != 110 || gameVars[17] != 0 || gameVars[21] != 0 || checkKeyBit(keyAction) != 0 && checkKeyBit(61) != 0 || entities[0][4] <= 0
                || gameVars[67] != 0) {
            // This clears bits 60 and 61 of elapsedTime. The intro and countdown paths clear bit
            // 61 alone.
            elapsedTime &= 0xefffffffffffffffL;
            elapsedTime &= 0xdfffffffffffffffL;
            // 分数显示
            if (gameVars[30] == 1) {
                // Scores are padded to 8 digits: 250 shows as "00000250" and 12345 as "00012345".
                // Anything under 100 shows all zeros.
                if (scores[0] < 100) {
                    drawCenteredText(screenGraphics, 4, "00000000");
                } else if (scores[0] < 1000) {
                    drawCenteredText(screenGraphics, 4, new StringBuffer("00000").append(scores[0]).toString());
                } else if (scores[0] < 10000) {
                    drawCenteredText(screenGraphics, 4, new StringBuffer("0000").append(scores[0]).toString());
                } else if (scores[0] < 100000) {
                    drawCenteredText(screenGraphics, 4, new StringBuffer("000").append(scores[0]).toString());
                } else if (scores[0] < 1000000) {
                    drawCenteredText(screenGraphics, 4, new StringBuffer("00").append(scores[0]).toString());
                } else if (scores[0] < 10000000) {
                    drawCenteredText(screenGraphics, 4, new StringBuffer("0").append(scores[0]).toString());
                } else {
                    drawCenteredText(screenGraphics, 4, new StringBuffer().append(scores[0]).toString());
                }
            }
            // 武器11挂在梯子上时每2帧消耗1点能量
            if (gameVars[24] == 11 && climbFlag != 0 && entities[0][4] != 0 && ++bonus == 2) {
                cooldowns[11]--;
                if (cooldowns[11] == 0) {
                    climbFlag = 0;
                }
                bonus = 0;
            }
            return;
        }
        elapsedTime = 0L;
        pushState(80);
        gameVars[7] = 0;
    }
}
