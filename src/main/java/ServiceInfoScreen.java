/*
 * Paints scrollable text pages for a 240-pixel-wide screen: a credits page and six notices about
 * text-message charges. Text is wrapped by character count, taking every character to be as wide
 * as one CJK glyph in a small monospace font. Each page is drawn in a clip, shifted up by
 * scrollOffset rows, beside a scroll bar scaled by the rows that overflow one page. Notice arrays
 * hold the charge text in slot 0 and the number from setServiceNumber in slot 1; for four of them,
 * slot 2 holds updateSentCounts' progress line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ServiceInfoScreen {
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int cjkCharWidth = font.charWidth('你');
    private static final int lineHeight = font.getHeight();
    /**
     * The wrap width in characters: 240 px over the glyph width, minus one. For example, a 16 px
     * glyph gives 240 / 16 - 1 = 14.
     */
    public final byte charsPerLine = (byte)(240 / cjkCharWidth - 1);
    /**
     * Credit rows that do not fit on one page, set once by the constructor; 0 means all rows fit.
     */
    public int totalLines;
    /**
     * Overflow rows of smsTexts; it stays 0 until updateSentCounts runs, and all six notice pages
     * scale their scroll bar by it.
     */
    private int smsLines;
    /**
     * Scroll position in rows, set from outside; pages draw their text scrollOffset times
     * lineHeight pixels higher.
     */
    public int scrollOffset;
    private boolean scrollEnabled = false;
    private String[] smsTexts = {
        "短信点播，您将获取开启全部关卡，享受游戏带来的精彩挑战。信息费2元/条，共2条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        ""
    };
    private String[] reviveTexts = {
        "短信点播，您将获取复活信息费2元/条，共1条，合计2元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        "您已发送0条,还需发送1条"
    };
    private String[] energyTexts = {
        "短信点播，您将获取能量信息费2元/条，共1条，合计2元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        "您已发送0条,还需发送1条"
    };
    private String[] allLevelsTexts = {
        "短信点播，您将获取开启全部关卡，享受游戏带来的精彩挑战。信息费1元/条，共4条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        "",
        "第一条免费短信是用来接收免费游戏信息"
    };
    private String[] reviveCheapTexts = {
        "短信点播，您将获取复活信息费1元/条，共2条，合计2元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        "",
        "第一条免费短信是用来接收免费游戏信息"
    };
    private String[] energyCheapTexts = {
        "短信点播，您将获取能量信息费1元/条，共2条，合计2元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678",
        "",
        "",
        "第一条免费短信是用来接收免费游戏信息"
    };
    private final String[] creditTexts = {
		"【游戏名称】",
		"洛克人-威利博士末日(DEVCO)",
		"【版本】",
		"1.0",
		"【开发商】",
		"DEVCO",
		"【发行商】",
		"DEVCO公司授权示例发行商在中国大陆从事本游戏的商业运行。示例发行商同时负责处理本游戏的运行的相关客服服务及技术支持。",
		"【客服电话】",
		"010-87654321",
		"【客服邮箱】",
		"service@publisher.example"
    };

    public final void setServiceNumber(String s) {
        smsTexts[1] = s;
        reviveTexts[1] = s;
        energyTexts[1] = s;
        allLevelsTexts[1] = s;
        reviveCheapTexts[1] = s;
        energyCheapTexts[1] = s;
    }

    /**
     * Remaining is total minus sent, so sent 1 of total 4 reports 3 to go; reviveTexts and
     * energyTexts keep their fixed slot 2.
     */
    public final void updateSentCounts(int sent, int total) {
        smsTexts[2] = "您已经发送" + sent + "还需发送" + (total - sent) + "条短信";
        allLevelsTexts[2] = "您已经发送" + sent + "还需发送" + (total - sent) + "条短信";
        reviveCheapTexts[2] = "您已经发送" + sent + "还需发送" + (total - sent) + "条短信";
        energyCheapTexts[2] = "您已经发送" + sent + "还需发送" + (total - sent) + "条短信";
        smsLines = countLines(smsTexts, charsPerLine, 240);
    }

    public ServiceInfoScreen() {
        totalLines = countLines(creditTexts, charsPerLine, 240);
    }

    public final void paintCredits(Graphics g, int i) {
        g.setColor(0xffffff);
        // Lines at y 40 and 279 frame the text, and the clip below confines it to rows 41 to 278.
        g.drawLine(0, 40, 240, 40);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 41, 240, 238);
        i = 1;
        int k=41 - scrollOffset*lineHeight;
        drawWrappedLines(g, creditTexts, i, k, charsPerLine, 0xf5e78c);
        g.setColor(0);
        g.fillRect(234, 59, 4, 203);
        g.setColor(0xe6b664);
        if(totalLines > 0) {
            // The 100-pixel thumb moves down a track spanning y 59 to 261: totalLines 5 and
            // scrollOffset 2 give i = 60 + 200 / 5 = 100, a thumb from 101 to 200.
            i = 60 + (100 * scrollOffset) / totalLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            // With nothing to scroll, the thumb fills the track, 200 pixels from y 61.
            g.fillRect(235, 61, 2, 200);
        }
        // The clip is left at the top 279 rows, so drawing below y 279 stays cut off until the
        // caller changes it.
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Same layout as paintCredits, one pixel higher, with red text and a dark red track; the i
     * argument is not read, only reused for the thumb.
     */
    public final void paintSms(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, smsTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Paints reviveTexts in the notice layout; its bar is scaled by smsLines, which is counted
     * from smsTexts.
     */
    public final void paintRevive(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, reviveTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Paints energyTexts in the notice layout, with its bar also scaled by smsLines.
     */
    public final void paintEnergy(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, energyTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Paints allLevelsTexts, whose fourth entry appears as its own line below the progress line.
     */
    public final void paintAllLevels(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, allLevelsTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Paints reviveCheapTexts, whose slot 2 is rewritten by each updateSentCounts call.
     */
    public final void paintReviveCheap(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, reviveCheapTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }

    /**
     * Paints energyCheapTexts; until updateSentCounts runs, its slot 2 is empty and draws as a
     * blank row.
     */
    public final void paintEnergyCheap(Graphics g, int i) {
        g.setColor(0xffffff);
        g.drawLine(0, 39, 240, 39);
        g.drawLine(0, 279, 240, 279);
        g.setColor(0xf5e78c);
        g.setFont(font);
        g.drawString("", 120, 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 40, 240, 239);
        int k=40 - scrollOffset*lineHeight;
        drawWrappedLines(g, energyCheapTexts, 1, k, charsPerLine, 0xff0000);
        g.setColor(0x530707);
        g.fillRect(234, 58, 4, 203);
        g.setColor(0xe6b664);
        if(smsLines > 0) {
            i = 59 + (100 * scrollOffset) / smsLines;
            g.fillRect(235, i+1, 2, 100);
        } else {
            g.fillRect(235, 60, 2, 200);
        }
        g.setClip(0, 0, 240, 279);
    }




    /**
     * Stacks entries down from y, each taking at least one row; the x argument is not read and
     * text always starts at x = 1.
     */
    private final void drawWrappedLines(Graphics g, String lines[], int x, int y, int wrapWidth, int color) {
        int count = lines.length;
        g.setColor(color);
        int row = 0;
        int index;
        for(index = 0; index < count; index++) {
            int len;
            // Empty entries and entries starting with a space count as length 0, so entries
            // starting with a space are drawn whole on one row, unwrapped.
            if(lines[index].equals("")) {
                len = 0;
            } else if(lines[index].charAt(0) == ' ') {
                len = 0;
            } else {
                len = lines[index].length();
            }
            if(len < wrapWidth) {
                // Rows outside 0 < y < 279 are skipped but still counted, so later entries keep
                // their places.
                if(y+row*lineHeight > 0 && y+row*lineHeight < 279) {
                    g.drawString(lines[index], 1, y+row*lineHeight, 0);
                }
                row++;
                continue;
            }
            drawWrappedText(g, lines[index], wrapWidth, 1, y+row*lineHeight, color);
            // Row advance matches countLines: 30 characters at 14 per line take 30 / 14 + 1 = 3
            // rows.
            row += len / wrapWidth + 1;
        }
    }

    /**
     * Cuts s into rows of wrapWidth characters, lineHeight pixels apart, leaving the remainder on
     * the last row; MIDP treats anchor 0 as TOP | LEFT.
     */
    public final void drawWrappedText(Graphics g, String s, int wrapWidth, int x, int y, int color) {
        int len;
        if((len = s.length()) == 0) {
            return;
        }
        int rows = len / wrapWidth;
        if(len % wrapWidth != 0) {
            rows++;
        }
        g.setColor(color);
        if(len < wrapWidth) {
            g.drawSubstring(s, 0, len, x, y, 0);
            return;
        }
        if(len % wrapWidth == 0) {
            for(int row = 0; row < rows; row++) {
                if(y+row*lineHeight > 0 && y+row*lineHeight < 279) {
                    g.drawSubstring(s, row*wrapWidth, wrapWidth, x, y+row*lineHeight, 0);
                }
            }

            return;
        }
        if(len % wrapWidth != 0) {
            int row;
            for(row = 0; row < rows-1; row++) {
                if(y+row*lineHeight > 0 && y+row*lineHeight < 279) {
                    g.drawSubstring(s, row*wrapWidth, wrapWidth, x, y+row*lineHeight, 0);
                }
            }

            if(y+row*lineHeight > 0 && y+row*lineHeight < 279) {
                // For 30 characters at 14 per line, rows is 3 and this draws the 2 characters from
                // index 28 on the third row.
                g.drawSubstring(s, (rows-1)*wrapWidth, len-(rows-1)*wrapWidth, x, y+row*lineHeight, 0);
            }
            return;
        }
        
    }

    // Number of wrapped lines that do not fit on one page (0 if all fit).
    private static int countLines(String lines[], int wrapWidth, int width) {
        int count = lines.length;
        int index = 0;
        int total = 0;
        while(index < count) {
            // Counted as in drawWrappedLines, except that entries starting with a space use their
            // real length here.
            if(lines[index].length() < wrapWidth) {
                total++;
            } else {
                total += lines[index].length() / wrapWidth + 1;
            }
            index++;
        }
        
        int overflow;
        // 240 / lineHeight rows fit on a page: with a 16-pixel line height that is 15, so 20 rows
        // overflow by 5. The width argument is not read.
        if((overflow = total - 240 / lineHeight) < 0) {
            return 0;
        } else {
            return overflow;
        }
    }
}
