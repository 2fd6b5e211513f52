import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entity rows are indexed by slot, and slot 0 is the player. Columns: [0] type, [2] x, [3] y, [4]
 * health, [5] 1 when active, [7] path step, [11] hit timer, [13] freeze counter.
 */
final class GameCanvas extends Canvas implements Runnable {
    private int fontScaleNum = 1;
    MIDlet midlet;                  // owning MIDlet, used to reach its Display
    private Image[] images = new Image[6];
    /**
     * Monospace face, plain style, small size.
     */
    private Font font = Font.getFont(32, 0, 8);
    private byte[][] levelData; // includes the vertical movement paths, indexed by spriteDefs[type][10]
    public long elapsedTime;
    public static int[] gameVars = new int[69]; // various game settings and values
    private static int bestScore;
    private static int combo;
    private static int pairIndexB; // second paired entity index (active dual-actor mode)
    private static int airMode;
    public static int currentLevel = 0;
    /**
     * Indexed by gameVars[24]. Pickups cap each entry at 80.
     */
    private static int[] cooldowns = new int[12];
    private static int[] collected = new int[300]; // 0 while the item is still in the level, 1 once it has been picked up
    private static int[] scores = new int[2];    // [0]=live score
    private byte[] tileMap; // entire level
    private byte[] tileTypes; // type of each tile: 1 = solid, 2 = platform
    private byte[] bufferD; // per-type stat table, 14 bytes per type
    private short[][] spriteDefs; // entity definitions [type]
    private short[][] entities; // sprites that are actually active (players, enemies) [idx]
    private Graphics bufferGraphics;

    /**
     * This runs one tick for entity slot i. Any exception thrown inside ends the tick silently,
     * and changes already written stay in place. A return anywhere also skips the later pair, link
     * and player-contact steps.
     */
    private void updateActor(int i) { // run one tick of logic for entity #i
        try {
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
            // Movement and path steps run only while the freeze counter [13] is zero. Otherwise it
            // counts down by one per tick, and collisions are still handled.
            if (entities[i][13] == 0) {
                // Counter [8] wraps to 0 when it reaches twice the definition's [8]. For example,
                // a definition value of 5 wraps at 10.
                if (entities[i][8] == spriteDefs[entityId][8] << 1) {
                    entities[i][8] = 0;
                }
                entities[i][6]++;
                short nx = (short) (x + dx); // new x of this entity
                short ny = (short) (y + dy); // new y
                l1: {
                    if ((spriteDefs[entityId][22] & 0x10) != 0) { // movement checked against the tile map
                        l2: {
                            // With 0x20 also set, the tile-checked move runs only if a solid or
                            // platform tile lies under one of the covered columns. Otherwise the
                            // whole move is skipped for this tick.
                            if ((spriteDefs[entityId][22] & 0x20) != 0) {
                                if ((spriteDefs[entityId][22] & 0x20) != 0) {
                                    int idx = i;
                                    GameCanvas game = this;
                                    short sx = entities[idx][2]; // x-position of entity
                                    short sh = game.spriteDefs[game.entities[idx][0]][2]; // width of entity
                                    // An x that is not a multiple of 8 straddles one more column.
                                    // For example, x = 12 with width 8 covers columns 1 and 2, so
                                    // two columns are probed.
                                    if (sx != sx / 8 << 3) { sh += 8; } // tile x-alignment check
                                    if (sh < 8) { sh = 8; } // minimum 8 pixels
                                    int t = 0;
                                    while (true) {
                                        int solid; // 1 = solid or platform tile found below
                                        if (t >= sh / 8) { solid = 0;
                                        } else if (game.tileTypes[game.tileMap[(game.entities[idx][3] / 8+ 4) * gameVars[53] + (sx + (t << 3)) / 8 + 1] & 0xff] != 1
                                                && game.tileTypes[game.tileMap[(game.entities[idx][3] / 8+ 4) * gameVars[53] + (sx + (t << 3)) / 8 + 1] & 0xff] != 2) { t++; continue; }
                                        else { solid = 1; }
                                        if (solid == 1) { break l2; }
                                        break;
                                    }
                                }
                                break l1; // nothing below: skip the tile-checked move
                            }
                        }
                        int free = 1; // 1 = free to move
                        // This widens the local w, so the vertical probes below also see the extra
                        // column and test their second column whenever w > 8.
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
                        if (dx != 0) {
                            if (free != 0) {
                                entities[i][2] = nx;
                            } else { nx -= dx;
                                if ((flags & 0x200) != 0) { // snap to the tile edge
                                    // Moving right snaps the old x down to its tile, e.g. 13
                                    // becomes 8. Moving left snaps the current x the same way.
                                    if (dx > 0) { entities[i][2] = (short) (nx / 8 << 3); }
                                    if (dx < 0) { entities[i][2] = (short) (entities[i][2] / 8 << 3); }
                                    nx = entities[i][2]; // get new x
                                    // An entity that follows a path only snaps. One without a path
                                    // also gets advanceSprite 14.
                                    if (spriteDefs[entities[i][0]][10] == 0) { // check if path reference is 0
                                        advanceSprite(i, 14);
                                    }
                                } else { advanceSprite(i, 14); }
                            } // end solid check
                        } // end moving left/right check
                        int k = 0; // 1 = solid tile found for vertical movement
                        if (dy < 0) {
                            if (tileTypes[tileMap[((ny - h) / 8+ 4) * gameVars[53] + nx / 8+ 1]& 0xff] == 1) { k = 1; }
                            if (w > 8) {
                                if (tileTypes[tileMap[((ny - h) / 8+ 4) * gameVars[53] + (nx + 8) / 8+ 1]& 0xff] == 1) { k = 1; }
                            }
                        }
                        if (dy > 0) {
                            // Downward moves probe the row at the old y (ny - dy), not the new
                            // one.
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
                // Cliff check. Only type 1 counts as ground here, so a platform edge also triggers
                // advanceSprite 17. The direction is taken from the definition's dx, not from the
                // blocked move.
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
                    if (pathStep <= levelData[spriteDefs[entityId][10]].length - 1) {
                        // The step is subtracted, so positive path bytes move up and negative ones
                        // move down.
                        entities[i][3] -= levelData[pathRow][pathStep];
                    }
                    short ey = entities[i][3]; // entity y-position
                    if ((flags & 0x10) != 0 || (flags & 0x20) != 0) {
                        short probeH = spriteDefs[entityId][2];
                        if (levelData[pathRow][pathStep] < 0) { // moving downward
                            int free = 1; // 1 = path is clear
                            if (nx % 8 != 0) { probeH += 8; } // alignment check: if x not tile-aligned, add one column
                            if (probeH < 8) { probeH = 8; }
                            for (int t = 0; t < probeH / 8; t++) {
                                if (tileTypes[tileMap[(ey / 8+ 4) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 1) { free = 0; }
                            }
                            // Below y = 120, no tile blocks the path.
                            if (ey > 120) { free = 1; } // below screen bottom, clear path
                            if (free == 0) {
                                entities[i][3] = (short) (ey / 8 << 3);
                                // This jumps to the last step so the path ends. The local pathStep
                                // is refreshed so the step counter is not incremented this tick.
                                entities[i][7] = (short) (levelData[pathRow].length - 1);
                                pathStep = entities[i][7]; // recompute pathStep from updated index
                                advanceSprite(i, 12);
                            }
                        } else { // moving upward
                            int free = 1; // 1 = path is clear
                            // Unlike the downward probe, no alignment column or 8-pixel minimum is
                            // added here.
                            for (int t = 0; t < probeH / 8; t++) {
                                if (tileTypes[tileMap[(ey / 8+ 2) * gameVars[53] + (nx + (t << 3)) / 8+ 1]& 0xff]== 1) { free = 0; }
                            }
                            if (ey > 120) { free = 1; }
                            if (free == 0) {
                                // This undoes this tick's rise when a solid tile is above.
                                entities[i][3] += levelData[pathRow][pathStep];
                                if ((flags & 0x200) == 0) { advanceSprite(i, 14); }
                            }
                        }
                    }
                    // The step index stops at the last entry. At the end, only entities without
                    // flags 0x10, 0x20 and 0x100 advance to 12.
                    if (pathStep < levelData[spriteDefs[entityId][10]].length - 1) {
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
                        // Slot 0 is never a carrier. A carrier needs flag 0x80 and must not be
                        // slot gameVars[66]. The landing entity is placed on the carrier's top at
                        // its y minus its height.
                        for (int m = 1; m < gameVars[15]; m++) {
                            if (entities[m][5] == 1) {
                                if (m != i) {
                                    short probeF = spriteDefs[entities[m][0]][22];
                                    if (nx == entities[m][2] && ny >= entities[m][3] - spriteDefs[entities[m][0]][3]
                                            && ny - h < entities[m][3]) {
                                        if ((probeF & 0x80) != 0 && gameVars[66] != m) {
                                            entities[i][3] = (short) (entities[m][3] - spriteDefs[entities[m][0]][3]);
                                            free = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        // A fall moves 8 pixels per tick.
                        if ((flags & 0x20) != 0) { entities[i][3] += 8; }
                        int k = 1; // 1 = move allowed
                        for (int m = 0; m < tileW / 8; m++) {
                            // Columns here are probed 16 pixels apart, not 8.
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
            // Only slots above i are paired, so over a full pass each pair is checked once.
            // Exactly one side must be tier 1. Slot 0 can never be src or dst, and nothing is
            // checked while slot 0's health is 0 or less.
            for (short j = (short) (i + 1); j < gameVars[15]; j++) {
                if (entities[j][5] == 1 && entities[i][5] == 1) {
                    int src = 0; // entity of tier 1 in the pair
                    int dst = 0; // the other entity it collides with
                    if (getEnemyTier(entityId) == 1) {
                        src = i;
                        dst = j;
                        // flags now holds the other entity's flags, and this value carries into
                        // the player-contact test further down.
                        flags = spriteDefs[entities[j][0]][22];
                        if (getEnemyTier(entities[j][0]) == 1) { continue; }
                    } else if (getEnemyTier(entities[j][0]) == 1) {
                        src = j;
                        dst = i;
                        flags = spriteDefs[entities[i][0]][22];
                    } // begin collision check
                    if (src != 0 && dst != 0 && entities[0][4] > 0) {
                        if (checkCollision(src, dst) == 1) {
                            if ((flags & 0x800) == 0) {
                                // Flag 0x800 ignores the hit. Flag 0x400 deflects it: the shot
                                // ends and the whole update returns.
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
                                    // Damage is read from the 14-byte row of the target's stat
                                    // type at column gameVars[24] + 3. For example, type 5 with
                                    // gameVars[24] = 2 reads byte 5*14 + 5 = 75. Values 10 and 11
                                    // fall back to column 3, because 11 + 3 would run into the
                                    // next type's row.
                                    byte damage = bufferD[spriteDefs[entities[dst][0]][9]* 14 + gameVars[24]+ 3];
                                    if (gameVars[24] == 10 || gameVars[24] == 11) {
                                        damage = bufferD[spriteDefs[entities[dst][0]][9]* 14+ 3];
                                    }
                                    // In paired mode both entities share the health kept in
                                    // gameVars[38]. At 10 or below, the combo entity switches to
                                    // its definition's [16] type, and the second one is released
                                    // and cleared.
                                    if ((gameVars[10] == 41 || gameVars[10] == 63) && pairIndexB != 0) { // dual mode: both share health
                                        gameVars[38] -= damage;
                                        entities[combo][4] = (short) gameVars[38];
                                        entities[pairIndexB][4] = (short) gameVars[38];
                                        if (gameVars[38] <= 10 && pairIndexB != 0) {
                                            entities[combo][0] = spriteDefs[entities[combo][0]][16];
                                            releaseEntity(pairIndexB);
                                            pairIndexB = 0;
                                            releaseEntity(src);
                                            return;
                                        }
                                    } else {
                                        entities[dst][4] -= damage; // single mode: subtract from entity hp
                                    }
                                    // The first tile byte marks the level kind. Values 240 and 241
                                    // use the capped-health branch below.
                                    if ((tileMap[0] & 0xff) != 240 && (tileMap[0] & 0xff) != 241) {
                                        if ((tileMap[0] & 0xff) == 241) {
                                            if (damage > 0 && entities[dst][10] != 0) {
                                                entities[entities[dst][10]][11] = 11;
                                            }
                                            releaseEntity(src);
                                            onEntityKilled((short) dst);
                                            gameVars[38] = entities[dst][4];
                                        } else {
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
                                                // Byte 2 is read unsigned and scaled, so 7 gives 700
                                                // points.
                                                scores[0] += (bufferD[spriteDefs[entities[dst][0]][9]* 14+ 2]& 0xff) * 100;
                                                entities[dst][13] = 0;
                                                entities[entities[dst][10]][13] = 0;
                                                // Drops occur only when gameVars[10] is not 9 and x
                                                // lies strictly between gameVars[55]+8 and
                                                // gameVars[55]+112.
                                                if (gameVars[10] != 9 && entities[dst][2] > gameVars[55] + 8
                                                        && entities[dst][2] < gameVars[55] + 112) {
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
                                        // Health is capped at 20 in these level kinds.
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
                            // Types 33 and 34 stay as they are. Others become 33 when lower than
                            // dst (larger y) and 34 otherwise.
                            if (bufferD[spriteDefs[entities[dst][0]][9]* 14+ 13] == 1 && gameVars[24] == 8) {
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
            if ((flags2 & 4) != 0) {
                if (entities[i][9] != 0) {
                    entities[entities[i][9]][2] = entities[i][2];
                }
            }
            if ((flags2 & 8) != 0) {
                if (entities[i][10] != 0) {
                    entities[entities[i][10]][2] = entities[i][2];
                    // The [10] chain must end in a 0 link, or this walk never stops.
                    for (short j = entities[i][10]; entities[j][10] != 0; j = entities[j][10]) {
                        entities[j][2] = entities[i][2];
                    }
                }
            }
            if (gameVars[9] == 5 && getEnemyTier(entityId) == 1) {
                if ((tileMap[(entities[i][3] / 8 + 4)* gameVars[53] + entities[i][2] / 8+ 1]& 0xff)== 8
                        && entities[i][2] < gameVars[55] + 114 && entities[i][2] > gameVars[55] + 4) {
                    tileMap[(entities[i][3] / 8 + 4)* gameVars[53] + entities[i][2] / 8+ 1] = 7;
                    int tileId = 7;
                    // The redraw uses x modulo 120 aligned to the tile, e.g. 133 draws at 8.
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
                if (checkCollision(0, i) == 1) { // player touches entity i
                    // Pickups do not return, so the same slot still reaches the damage checks
                    // below. collected is indexed by slot, not by item.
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
                        // This count stops at 9.
                        if (gameVars[16] < 9) { gameVars[16]++; }
                        releaseEntity(i);
                        playSound(19, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 93 || entities[i][0] == 89) {
                        releaseEntity(i);
                        if (gameVars[24] != 0) {
                            // This adds to the cooldown of the current gameVars[24], capped at 80,
                            // and only when that is nonzero.
                            cooldowns[gameVars[24]] += 8;
                            if (cooldowns[gameVars[24]] > 80) { cooldowns[gameVars[24]] = 80; }
                        }
                        playSound(17, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 95 || entities[i][0] == 91) {
                        releaseEntity(i);
                        if (gameVars[24] != 0) {
                            cooldowns[gameVars[24]] += 32;
                            if (cooldowns[gameVars[24]] > 80) { cooldowns[gameVars[24]] = 80; }
                        }
                        playSound(17, 1);
                        collected[i] = 1;
                    }
                    if (entities[i][0] == 98 || entities[i][0] == 99) {
                        releaseEntity(i);
                        // This count stops at 99.
                        if (gameVars[8] < 99) { gameVars[8]++; }
                        playSound(19, 1);
                        collected[i] = 1;
                    }
                    if (gameVars[9] == 8 && gameVars[38] == 0) { return; }
                    // gameVars[12] is 20 right after the player is hit, and no further contact
                    // damage applies while it is nonzero.
                    if (gameVars[12] == 0) {
                        if (bufferD[spriteDefs[entities[i][0]][9]* 14+ 1] > 0) {
                            byte damage;
                            // Byte 9 damages the touched entity when gameVars[49] is set and the
                            // entity's [11] timer is 0. When gameVars[49] is 0, the player instead
                            // loses byte 1.
                            if ((damage = bufferD[spriteDefs[entities[i][0]][9]* 14+ 9]) > 0
                                    && gameVars[49] != 0 && entities[i][11] == 0 && (flags & 0x400) == 0) {
                                if ((gameVars[10] == 41 || gameVars[10] == 63) && pairIndexB != 0) {
                                    gameVars[38] -= damage;
                                    entities[combo][4] = (short) gameVars[38];
                                    entities[pairIndexB][4] = (short) gameVars[38];
                                    if (gameVars[38] <= 10 && pairIndexB != 0) {
                                        entities[combo][0] = spriteDefs[entities[combo][0]][16];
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
                                    scores[0] += bufferD[spriteDefs[entities[i][0]][9]* 14+ 2]* 100;
                                }
                                if (entities[i][4] <= 0) { advanceSprite(i, 16); }
                                // This has no lower bound.
                                cooldowns[6] -= 4;
                                entities[i][11] = 8;
                            } else if (gameVars[49] == 0) { // the player takes damage
                                entities[0][4] -= bufferD[spriteDefs[entities[i][0]][9]* 14+ 1];
                                if (bufferD[spriteDefs[entities[i][0]][9]* 14+ 1] != 0) { gameVars[12] = 20; }
                                spriteDefs[0][7] = 27;
                                if (gameVars[27] == 1) { spriteDefs[0][7] = 13; }
                                bestScore = 2;
                                gameVars[65] = 0;
                                airMode = 0;
                                playSound(20, 1);
                                GameCanvas game = this;
                                if (gameVars[32] == 0) {
                                    // Vibrates for 200 ms unless gameVars[32] is set.
                                    Display.getDisplay(game.midlet).vibrate(200);
                                }
                            }
                        }
                    }
                    // This keeps the player's health from going below 0.
                    if (entities[0][4] <= 0) { entities[0][4] = 0; }
                }
            }
        } catch (Exception e) {
        }
    }

}
