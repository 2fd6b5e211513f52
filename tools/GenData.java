import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files and placeholder art into src/main/resources, in the formats the
 * game's readers define. Run from the project root: java tools/GenData.java
 */
public class GenData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        new File(OUT + "logo").mkdirs();
        for (int i = 0; i < 3; i++) {
            write("logo/logo" + i + ".png", png(120, 60, new int[] {0x000000, 0xFF9300 - 0x3000 * i}, false, (x, y) -> 1));
        }
        // Sheet widths as drawSprite slices them, doubled for the 240-wide screen.
        write("0.png", sheet(108, 128, 0x3050A0));
        write("2.png", sheet(128, 128, 0xE0E0E0));
        write("3.png", sheet(80, 64, 0xC08040));
        write("4.png", sheet(128, 128, 0x808080));
        // Stage sheets: the 8x8 cells of tiles 0..4 (open, solid, ladder top, ladder, spikes)
        // get their own flat colours, and so do the enemies' frames (32 on). The open tile is opaque, since scrolling draws tile strips
        // over the old ones.
        for (int i = 5; i <= 13; i++) {
            write(i + ".png", png(256, 512, new int[] {0x0071EF, 0x40A040 + 0x0C0000 * (i - 5), 0xA06020, 0xE00000, 0xF08000}, false,
                (x, y) -> y >= 128 ? 4 : y >= 16 || x >= 80 ? 1 : new int[] {0, 1, 2, 2, 3}[x / 16]));
        }
        write("t.dat", texts());
        write("0.cdi", cdi());
        write("5.bin", palettes());
        for (int i = 1; i <= 18; i++) {
            if (i <= 14 || i == 18) {
                write(i + ".mid", midi());
            }
        }
    }

    interface Pixels {
        int at(int x, int y);
    }

    /** A flat-coloured sheet whose first 8x8 cell is transparent; w and h are in game units. */
    static byte[] sheet(int w, int h, int rgb) throws IOException {
        return png(w * 2, h * 2, new int[] {0, rgb}, true, (x, y) -> x < 16 && y < 16 ? 0 : 1);
    }

    /** An 8-bit indexed PNG: signature, IHDR, PLTE right after it (at byte 33), tRNS, IDAT, IEND. */
    static byte[] png(int w, int h, int[] palette, boolean clearZero, Pixels px) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (clearZero) {
            chunk(out, "tRNS", new byte[] {0});
        }
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) px.at(x, y);
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.write(type.getBytes("US-ASCII"));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** t.dat: an int count, then that many readUTF strings. */
    static byte[] texts() throws IOException {
        String[] t = new String[86];
        java.util.Arrays.fill(t, "");
        t[1] = "游戏开始";
        t[2] = "积分模式";
        t[9] = "返回";
        t[13] = "恢复默认";
        String[] bosses = {"火花人", "蛇人", "针刺人", "坚硬人", "陀螺人", "双子星人", "磁铁人", "影子人"};
        String[][] weapons = new String[12][];
        weapons[0] = new String[] {"基础炮", "不耗能量", "按攻击键发射"};
        weapons[1] = new String[] {"能量罐", "补满生命", "选中后按确定"};
        for (int i = 0; i < 8; i++) {
            weapons[i + 2] = new String[] {bosses[i] + "武器", "击败" + bosses[i] + "获得", "发射消耗能量"};
        }
        weapons[10] = new String[] {"辅助道具", "踩上可以高跳", "使用消耗能量"};
        weapons[11] = new String[] {"额外道具", "击败四个头目后出现", "使用消耗能量"};
        for (int i = 0; i < 12; i++) {
            System.arraycopy(weapons[i], 0, t, 16 + i * 3, 3);
        }
        t[62] = "分数=";
        t[63] = "重新开始";
        t[64] = "选择关卡";
        t[65] = "游戏结束";
        t[67] = "菜单";
        t[68] = "武器";
        t[84] = "0123456789=分数";
        t[85] = "获得武器";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(t.length);
        for (String s : t) {
            d.writeUTF(s);
        }
        return b.toByteArray();
    }

    // Tile numbers of the maps; tile n has type n in every tile set (0 open, 1 solid, 2 ladder
    // top, 3 ladder, 4 spikes). Map row r is drawn at y (r - 4) * 8, column c at x (c - 1) * 8.
    static final int OPEN = 0, SOLID = 1, LADDER_TOP = 2, LADDER = 3, SPIKES = 4;
    static final int GROUND_Y = 104;
    static final int WALKER = 110, BOSS = 120, CENTRE_BOSS = 140, FINAL_BOSS = 142, FINAL_PHASE_2 = 144;
    static final int[] STAGE_START = {0, 7, 14, 20, 27, 35, 42, 50};
    static final int CENTRE_ROOM = 56, LAST_CORRIDOR = 57, FINAL_ROOM = 66, ENDING = 67;
    static final int LEVELS = 68, ENTITIES = 140;

    /** 0.cdi: header and offset tables, then the player sheet, stats, entities, sprites, tiles, levels. */
    static byte[] cdi() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] buffers = new int[3];
        int[] offsets = new int[15];
        int[] levels = new int[LEVELS + 1];
        // The player sheet: a 6-colour indexed PNG whose PLTE chunk follows IHDR, as
        // loadPlayerImage expects.
        data.write(png(224, 256, new int[] {0, 0xFFFFFF, 0x0070EC, 0x00E8D8, 0xF8B800, 0x000000}, true, (x, y) -> 1));
        buffers[2] = data.size();
        offsets[1] = data.size();
        data.write(new byte[4]);
        data.write(stats());
        offsets[2] = offsets[3] = data.size();
        data.write(entities());
        offsets[4] = data.size();
        data.write(sprites());
        offsets[5] = data.size();
        for (int set = 0; set < 9; set++) {
            offsets[6 + set] = offsets[5];
        }
        byte[] types = new byte[256];
        for (int t = 0; t <= SPIKES; t++) {
            types[t] = (byte) t;
        }
        data.write(types);
        java.util.Arrays.fill(levels, -1);
        for (int s = 0; s < 8; s++) {
            levels[STAGE_START[s]] = data.size();
            data.write(level(24, s % 2 == 0, true, STAGE_START[s] + 1));
            levels[STAGE_START[s] + 1] = data.size();
            data.write(bossRoom());
        }
        levels[CENTRE_ROOM] = levels[FINAL_ROOM] = data.size();
        data.write(bossRoom());
        levels[LAST_CORRIDOR] = data.size();
        data.write(level(17, false, false, FINAL_ROOM));
        int plain = data.size();
        data.write(level(17, false, false, -1));
        for (int l = 0; l <= LEVELS; l++) {
            if (levels[l] < 0) {
                levels[l] = plain;
            }
        }
        levels[LEVELS] = data.size();

        int start = 32 + 4 * (buffers.length + offsets.length + levels.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(start);
        d.writeShort(0);
        d.write(new byte[6]);
        d.writeShort(buffers.length);
        d.writeShort(0);
        d.writeShort(offsets.length);
        d.writeShort(LEVELS);
        d.write(new byte[14]);
        for (int[] table : new int[][] {buffers, offsets, levels}) {
            for (int offset : table) {
                d.writeInt(offset);
            }
        }
        d.write(data.toByteArray());
        return b.toByteArray();
    }

    /**
     * One level: width, height 20, the map, six exit targets (level + 1; only the right exit is
     * used) and the start position as doubled little-endian pairs. Ground is rows 17 to 19; a
     * stage level has spikes or a pit at columns 14 and 15 and a ladder at column 19 up to a
     * ledge in row 11.
     */
    static byte[] level(int w, boolean spikes, boolean stage, int rightExit) {
        int h = 20;
        byte[] map = new byte[w * h];
        for (int c = 0; c < w; c++) {
            for (int r = 17; r < h; r++) {
                map[r * w + c] = SOLID;
            }
        }
        for (int r = 4; r < 17; r++) {
            map[r * w + 1] = SOLID;
        }
        if (stage) {
            for (int c = 14; c <= 15; c++) {
                map[17 * w + c] = (byte) (spikes ? SPIKES : OPEN);
                for (int r = 18; r < h && !spikes; r++) {
                    map[r * w + c] = OPEN;
                }
            }
            for (int c = 17; c <= 21; c++) {
                map[11 * w + c] = SOLID;
            }
            map[11 * w + 19] = LADDER_TOP;
            for (int r = 12; r < 17; r++) {
                map[r * w + 19] = LADDER;
            }
        }
        return levelBytes(w, h, map, rightExit);
    }

    /** A one-screen room marked 240, walled on the right, entered from the left. */
    static byte[] bossRoom() {
        int w = 17, h = 20;
        byte[] map = new byte[w * h];
        map[0] = (byte) 240;
        for (int c = 0; c < w; c++) {
            for (int r = 17; r < h; r++) {
                map[r * w + c] = SOLID;
            }
        }
        for (int r = 4; r < 17; r++) {
            map[r * w + 16] = SOLID;
        }
        for (int r = 4; r < 12; r++) {
            map[r * w + 1] = SOLID;
        }
        return levelBytes(w, h, map, -1);
    }

    static byte[] levelBytes(int w, int h, byte[] map, int rightExit) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(w);
        b.write(h);
        b.write(map, 0, map.length);
        b.write(new byte[] {0, 0, 0, (byte) (rightExit + 1), 0, 0}, 0, 6);
        b.write(new byte[] {32, 0, (byte) ((GROUND_Y + 8) * 2), 0}, 0, 4);
        return b.toByteArray();
    }

    /** Stat records, 14 bytes: health, contact damage, score / 100, damage from weapons 0..9, magnet flag. */
    static byte[] stats() {
        int[][] records = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {20, 4, 100, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0},
            {20, 4, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0},
        };
        byte[] b = new byte[records.length * 14];
        for (int r = 0; r < records.length; r++) {
            for (int i = 0; i < 14; i++) {
                b[r * 14 + i] = (byte) records[r][i];
            }
        }
        return b;
    }

    /** The entity table: count, words per entity - 1, then type, level, x, y per slot. */
    static byte[] entities() throws IOException {
        java.util.List<int[]> list = new java.util.ArrayList<>();
        list.add(new int[] {0, -1, 0, 0});
        for (int s = 0; s < 8; s++) {
            int l = STAGE_START[s];
            list.add(new int[] {WALKER, l, 88, GROUND_Y});
            list.add(new int[] {97, l, 48, GROUND_Y});
            list.add(new int[] {95, l, 136, 56});
            list.add(new int[] {BOSS + 2 * s, l + 1, 96, GROUND_Y});
        }
        list.add(new int[] {CENTRE_BOSS, CENTRE_ROOM, 96, GROUND_Y});
        list.add(new int[] {WALKER, LAST_CORRIDOR, 88, GROUND_Y});
        list.add(new int[] {FINAL_BOSS, FINAL_ROOM, 96, GROUND_Y});
        // Spare slots, in no level, for shots, drops and bursts.
        while (list.size() < ENTITIES) {
            list.add(new int[] {0, -1, 0, 0});
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(ENTITIES);
        d.writeShort(3);
        for (int[] e : list) {
            for (int v : e) {
                d.writeShort(v);
            }
        }
        return b.toByteArray();
    }

    static short[][] defs = new short[150][24];

    /** Words 0..9: step x, step y, width, height, offset x, offset y, image, frame, frame period, stat record. */
    static short[] def(int type, int dx, int dy, int w, int h, int ox, int oy, int image, int frame, int period, int record) {
        int[] v = {dx, dy, w, h, ox, oy, image, frame, period, record};
        for (int i = 0; i < v.length; i++) {
            defs[type][i] = (short) v[i];
        }
        return defs[type];
    }

    /** Sprite definitions, 24 words each (see def; 11 lifetime, 13..20 next types, 21 child, 22 and 23 flags). */
    static byte[] sprites() throws IOException {
        def(0, 0, 0, 8, 16, 0, 0, 1, 0, 0, 0);
        def(1, 0, 0, 16, 16, 0, 0, 1, 28, 4, 0)[11] = 12;
        // Shots, in pairs facing right and left; off-screen ones are released (flags 4 and 8).
        int[][] shots = {{10, 11}, {12, 13}, {15, 16}, {23, 24}, {25, 26}, {31, 32}, {43, 35}, {44, 42}};
        for (int[] pair : shots) {
            def(pair[0], 4, 0, 8, 8, 8, -4, 1, 118, 0, 0)[22] = 0xF;
            def(pair[1], -4, 0, 8, 8, -4, -4, 1, 118, 0, 0)[22] = 0xF;
        }
        def(39, 0, -4, 8, 8, 0, -12, 1, 118, 0, 0)[22] = 0xF;
        def(41, 4, -4, 8, 8, 8, -12, 1, 118, 0, 0)[22] = 0xF;
        def(37, -4, -4, 8, 8, -4, -12, 1, 118, 0, 0)[22] = 0xF;
        def(33, 0, -4, 8, 8, 0, 0, 1, 118, 0, 0)[22] = 0xF;
        def(34, 0, 4, 8, 8, 0, 0, 1, 118, 0, 0)[22] = 0xF;
        // Weapon 7's shots turn at once into the plain movers 44 and 42.
        def(45, 0, 0, 8, 8, 8, -4, 1, 118, 0, 0)[15] = 44;
        def(48, 0, 0, 8, 8, -4, -4, 1, 118, 0, 0)[15] = 42;
        // Weapons 10 and 11 summon a platform that drops in front of the player and carries them.
        for (int[] pair : new int[][] {{68, 69}, {76, 77}}) {
            def(pair[0], 0, 0, 16, 8, 16, 0, 1, 116, 0, 0)[22] = 0x30 | 0x80;
            def(pair[1], 0, 0, 16, 8, -16, 0, 1, 116, 0, 0)[22] = 0x30 | 0x80;
        }
        // Pickups; the random drops (88..91, 99) go away after a while.
        for (int t = 88; t <= 99; t++) {
            def(t, 0, 0, 8, 8, 0, 0, 2, t - 88 + 52, 0, 0);
        }
        for (int t : new int[] {88, 89, 90, 91, 99}) {
            defs[t][11] = 100;
        }
        def(100, 0, 0, 8, 8, 0, 0, 5, 7, 0, 0)[11] = 8;
        def(108, 0, 0, 16, 16, 0, 0, 2, 64, 0, 0);
        // The stage enemy walks, turning at walls and edges, and bursts when shot.
        walker(WALKER, -1, WALKER + 1);
        walker(WALKER + 1, 1, WALKER);
        // Bosses walk towards the player; the final boss's first form turns into its second.
        for (int b = BOSS; b <= FINAL_PHASE_2; b += 2) {
            boss(b, b == FINAL_BOSS || b == FINAL_PHASE_2 ? 3 : 2, b == FINAL_BOSS ? FINAL_PHASE_2 : 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(defs.length);
        d.writeShort(24);
        for (short[] def : defs) {
            for (short v : def) {
                d.writeShort(v);
            }
        }
        return b.toByteArray();
    }

    static void walker(int type, int dx, int other) {
        short[] w = def(type, dx, 0, 16, 16, 0, 0, 5, 32, 4, 1);
        w[14] = w[17] = (short) other;
        w[16] = 1;
        w[22] = 0x10 | 0x40;
    }

    static void boss(int type, int record, int onDeath) {
        short[] left = def(type, -1, 0, 16, 16, 0, 0, 5, 40, 4, record);
        short[] right = def(type + 1, 1, 0, 16, 16, 0, 0, 5, 40, 4, record);
        left[18] = (short) (type + 1);
        right[20] = (short) type;
        left[16] = right[16] = (short) onDeath;
        left[22] = right[22] = 0x10;
        left[23] = right[23] = 1;
    }

    /** 5.bin: 18 palette bytes (six colours) for each weapon section 0..10. */
    static byte[] palettes() {
        int[] colours = {0xF8F8F8, 0xFFE000, 0x00C000, 0xA03C00, 0xFF8080, 0x808080, 0x00FFFF, 0xFF6400, 0xFF00FF, 0xC0C0C0, 0xFF0000};
        byte[] b = new byte[18 * colours.length];
        for (int s = 0; s < colours.length; s++) {
            int[] pal = {0x000000, colours[s], 0x00E8D8, 0xFFFFFF, 0xF8B800, 0x000000};
            for (int i = 0; i < 6; i++) {
                b[s * 18 + i * 3] = (byte) (pal[i] >> 16);
                b[s * 18 + i * 3 + 1] = (byte) (pal[i] >> 8);
                b[s * 18 + i * 3 + 2] = (byte) pal[i];
            }
        }
        return b;
    }

    /** A blank MIDI track: format 0, one track holding only its end. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }
}
