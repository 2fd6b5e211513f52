import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

    final class GameCanvas extends Canvas implements Runnable {

        private SoundManager musicPlayer = new SoundManager(6, trackNames);
        MIDlet midlet;
        private int[] counters = new int[6];

        private int[] dataOffsets;
        private int[] dataSizes;
        private byte[] resourceData; // array of resources
        private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private short[] entityData;

        //working variables
        public long elapsedTime;
        static public int[] gameVars = new int[69];
        static private int combo;
        static private int pairIndexB;

        static private int keyLeft = 2;
        static private int keyRight = 5;
        static public int currentLevel = 0;

        /**
         * Indexed by entity index, so gameVars[15] must not exceed 300.
         */
        static private int[] collected = new int[300];

        private byte[] tileMap;
        private byte[] tileTypes;
        private byte[] bufferC;
        private byte[] bufferD;
        private short[] entityStates;
        private short[][] spriteDefs;
        private short[][] entities;
        private Graphics bufferGraphics;
        private short[] initData;

        /**
         * Level record layout: width byte (unsigned), height byte (signed), width*height map
         * bytes, 6 bytes for bufferC, then two byte pairs for the start position. Cells past the
         * map keep 0xF0.
         */
        private void loadLevel(int level) {
            // Clear map to 0xF0
            for (int j = 0; j < tileMap.length; j++) {
                tileMap[j] = (byte) 0xF0;
            }

            gameVars[53] = resourceData[dataSizes[level]] & 0xFF;
            gameVars[54] = resourceData[dataSizes[level] + 1];
            int mapDataSize = gameVars[53] * gameVars[54];

            // Copy map data
            System.arraycopy(resourceData, dataSizes[level] + 2, tileMap, 0, mapDataSize);

            System.arraycopy(resourceData, dataSizes[level] + mapDataSize + 2, bufferC, 0, 6);

            // Only the low byte of each little-endian pair survives the 0xFF mask, and it is then
            // halved. For example, low 0x50 with high 0x01 gives 0x50 = 80, so the start X is 40.
            int playerStartX = (((resourceData[dataSizes[level] + mapDataSize + 8] | (resourceData[dataSizes[level] + mapDataSize + 9] << 8)) & 0xFF) / 2);
            int playerStartY = (((resourceData[dataSizes[level] + mapDataSize + 10] | (resourceData[dataSizes[level] + mapDataSize + 11] << 8)) & 0xFF) / 2);
            initData[0] = (short) playerStartX;
            initData[1] = (short) playerStartY;
            
            // Copy tile types
            System.arraycopy(resourceData, dataOffsets[6 + gameVars[9]], tileTypes, 0, 256);
        }



        private void activateSprites(int type) {
            for (int idx = 1; idx < gameVars[15]; ++idx) {
                // An entity's stored x must equal the argument exactly. movePlayer changes the
                // scroll in steps of 2, so only positions it lands on trigger activation. Entities
                // already active (slot 5 nonzero) are skipped, and entity 0 is never touched.
                if ((gameVars[10] == (int) entityData[(idx << 2) + 1])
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
                    // Slot 4 comes from the 14-entry bufferD record selected by definition word 9.
                    entities[idx][4] = bufferD[(spriteDefs[entities[idx][0]][9] * 14)];
                    entities[idx][5] = 0x1;

                    // Collected pickups of these types stay inactive. These checks run after slot
                    // 5 is set, so they override it.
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
         * Deactivates everything, including entityStates[0]. It then reactivates every entity for
         * gameVars[10] whose x lies left of scroll + 120, even ones already scrolled off the left.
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
                if ((gameVars[10] == (int) entityData[(idx << 2) + 1])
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
                    entities[idx][4] = bufferD[(spriteDefs[entities[idx][0]][9] * 14)];
                    entities[idx][5] = 0x1;
                    if ((gameVars[10] == 41) || (gameVars[10] == 63)) {
                        // combo ends up holding the highest matching index.
                        combo = idx;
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
         * spriteDefs[type][dir] names the next type, and 0 means no transition. The new type's
         * words 4 and 5 are added to the position.
         */
        private void advanceSprite(int id, int dir) {

            short type = entities[id][0];
            if (spriteDefs[type][dir] != (short) 0x0) {
                entities[id][0] = spriteDefs[type][dir];
                entities[id][2] = (short) (entities[id][2] + spriteDefs[spriteDefs[type][dir]][4]);
                entities[id][3] = (short) (entities[id][3] + spriteDefs[spriteDefs[type][dir]][5]);
                entities[id][7] = 0x0;
                entities[id][8] = 0x0;
                entities[id][6] = 0x0;
                // Slot 13 is kept only when the new definition's word 9 is 60 or more.
                if (spriteDefs[entities[id][0]][9] < 60) {
                    entities[id][13] = 0x0;
                }
                entityStates[id] = 0x0;
                // Slot 4 is reloaded only when word 9 changes.
                if (spriteDefs[type][9] != spriteDefs[spriteDefs[type][dir]][9]) {
                    entities[id][4] = bufferD[(spriteDefs[spriteDefs[type][dir]][9] * 14)];
                }
            }
        }

        private void spawnChildren(int parent) {
            // Each spawned child becomes the next parent. A chain of types linked through
            // definition word 21 spawns one entity per link until a type has no child type or
            // findFreeEntitySlot returns -1.
            while (true) {
                short type = entities[parent][0];
                if (spriteDefs[type][21] == (short) 0x0) {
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
                entities[child][4] = bufferD[(spriteDefs[entities[parent][0]][9] * 14)];
                // 0xffffffff cast to short is -1. Slot 9 below holds the parent's entity index.
                entities[child][6] = (short) 0xffffffff;
                entities[child][7] = 0x0;
                entities[child][8] = 0x0;
                entities[child][10] = 0x0;
                entities[child][9] = (short) parent;
                entities[child][11] = 0;
                entities[child][1] = (short) gameVars[10];
                entities[child][13] = 0;
                // When the high bit of the parent's definition word 23 is set, the parent records
                // its child index in slot 10.
                if ((spriteDefs[entities[parent][0]][23] & 0x8000) != 0x0) {
                    entities[parent][10] = (short) child;
                }
                short spawnType;
                if ((spawnType = spriteDefs[type][21]) != 0) {
                    entities[child][0] = spawnType;
                    // Replaces the slot 4 value taken from the parent's definition with the
                    // child's own.
                    entities[child][4] = bufferD[(spriteDefs[entities[child][0]][9] * 14)];
                }
                if (((gameVars[10] == 41) || (gameVars[10] == 63)) && (spriteDefs[spawnType][2] == 16)) {
                    pairIndexB = child;
                }
                if (entityStates[child] != 0x0) {
                    return;
                }
                entityStates[parent] = 0x1;
                parent = child;
            }
        }

        /**
         * Moves the player 2 px, or scrolls the view 2 px instead. When gameVars[12] is above 15,
         * the direction from gameVars[27] is reversed. At exactly 15 neither branch runs. A
         * blocking sprite returns from the whole method.
         */
        private void movePlayer() {

            int state = 0;

            // Any exception from the probes or drawing ends this call, leaving state as far as it
            // got.
            try {

                int misaligned = 0;
                short x = entities[0][2];
                short y = entities[0][3];
                int rowOffset = 0;

                if (gameVars[62] != 0) {
                    rowOffset = 1;
                }

                // Off-grid y probes one row lower. A nonzero gameVars[62] also moves the upper
                // probe down. Tile type 1 blocks.
                if ((y % 8) != 0) {
                    misaligned = 1;
                }

                // moving left
                if ((((gameVars[27] == 0) && (gameVars[12] < 15))
                        || ((gameVars[27] == 1) && (gameVars[12] > 15)))) {

                    if (x < 2) {
                        // Local x only feeds the tile probes below. With scroll 0, x = -8 probes
                        // column (-8 - 2) / 8 + 1 = 0, because Java division truncates toward
                        // zero; x = 1 would still probe column 1.
                        x = -8;
                    }

                    // blocked by a solid sprite
                    for (int k = 1; k < gameVars[15]; ++k) {

                        short[] other = entities[k];
                        short spriteFlags = spriteDefs[other[0]][22];

                        // Only active sprites whose definition word 22 has bit 0x80, other than
                        // index gameVars[66], can block, and only while gameVars[12] is 0. The
                        // player's world x (screen x plus scroll) is tested against the sprite
                        // box: x up to x plus word 2, and y minus word 3 up to y.
                        if ((other[5] == 1) && ((spriteFlags & 0x80) != 0) && (gameVars[66] != k) && (gameVars[12] == 0)) {
                            if (((entities[0][2] + gameVars[55]) <= (other[2] + spriteDefs[other[0]][2]))
                                    && (((entities[0][2] + gameVars[55] + 4) >= other[2]))
                                    && ((entities[0][3] - 8) <= other[3])
                                    && ((entities[0][3]) > (other[3] - spriteDefs[other[0]][3]))) {
                                return;
                            }
                        }
                    }

                    if (tileTypes[(0xFF & (int) tileMap[((y / 8) + 2 + rowOffset + misaligned) * gameVars[53] + ((x - 2 + gameVars[55]) / 8) + 1])] != 0x1) {
                        if (tileTypes[(0xFF & (int) tileMap[((y / 8) + 3 + misaligned) * gameVars[53] + ((x - 2 + gameVars[55]) / 8) + 1])] != 0x1) {
                            if (!((checkKeyBit(keyLeft) != 0) && (gameVars[12] <= 15) && (gameVars[62] == 0))) {
                                // Leftward movement stops once the player's x is -6 or less.
                                if (!(entities[0][2] <= -6)) {
                                    if (isOpenSpace((x + 2), y) == 0) {
                                        entities[0][4] = 0;
                                        return;
                                    }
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

                    if ((tileTypes[(0xFF & (int) tileMap[((y / 8) + 2 + rowOffset + misaligned) * gameVars[53] + ((x + gameVars[55]) / 8) + 2])] == 0x1)
                            || (tileTypes[(0xFF & (int) tileMap[((y / 8) + 0x3 + misaligned) * gameVars[53] + ((x + gameVars[55]) / 8) + 0x2])] == 0x1)) {
                        // against a wall: snap to an even position
                        entities[0][2] = (short) ((entities[0][2] / 2) << 0x1);
                    } else {
                        if (((checkKeyBit(keyRight) != 0) && (gameVars[12] <= 15) && (gameVars[62] == 0))
                                || (entities[0][2] >= 116)) {
                            return;
                        }

                        if (isOpenSpace(x + 5, y) == 0) {
                            entities[0][4] = 0;
                            return;
                        }
                        // Scrolling right stops at (width - 17) * 8, so a 40-column map stops once
                        // gameVars[55] reaches 184. Until then the player holds near x 56 and the
                        // map moves instead.
                        if ((entities[0][2] >= 56) && (gameVars[55] < ((gameVars[53] - 17) << 3))) {
                            // scroll the view right and draw the column coming in
                            for (int k = 0; k < 15; k++) {
                                // The column position wraps modulo 120, the same width that bounds
                                // the view.
                                drawSpriteTile(bufferGraphics, 0x5, 0x8, 8, gameVars[55] % 120, (k << 3), tileMap[(k + 0x4) * gameVars[53] + (gameVars[55] + 120) / 8 + 0x1] & 0xFF, (gameVars[55] / 120 / 8 << 3) + gameVars[55] % 8, 0, 2, 8);
                            }
                            gameVars[55] += 0x2;
                            // New sprites appear at the right edge of the view, scroll + 120.
                            activateSprites(gameVars[55] + 120);
                        } else {
                            entities[0][2] += 2;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

    }
