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
        for (int i = 5; i <= 13; i++) {
            write(i + ".png", sheet(128, 256, 0x40A040 + 0x0C0000 * (i - 5)));
        }
        write("t.dat", texts());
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

    /** 5.bin: 18 palette bytes (six colours) for each weapon section 0..10. */
    static byte[] palettes() {
        int[] colours = {0x0070EC, 0xFFE000, 0x00C000, 0xA03C00, 0x0000FF, 0x808080, 0x00FFFF, 0xFF6400, 0xFF00FF, 0xC0C0C0, 0xFF0000};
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
