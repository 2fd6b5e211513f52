import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that draws the pause menu and the item screen. Most of its state lives in the shared game
 * array, indexed by fixed slots.
 */
final class GameCanvas extends Canvas implements Runnable {
   private int fontScaleNum = 1;
   private int fontScaleDen = 2;
   MIDlet midlet;
   private Image[] images = new Image[6];
   private int[] counters = new int[6];
   private Font smallFont = Font.getFont(32, 0, 8);
   public long lt = 0L;
   public static int[] game = new int[69];
   private static int climbFlag;
   private static int keyUp = 1;
   private static int keyDown = 6;
   private static int keyLeft = 2;
   private static int keyRight = 5;
   private static int keyCancel = 61;
   private static int exitIndex = 57;
   private static int fieldWidth = 35;
   public static int currentLevel = 0;
   private static int[] cooldowns = new int[12];
   private short[][] entities;
   private Image backBuffer;
   private Graphics screenGraphics;
   private String[] texts;
   private boolean actionPressed;
   private static Font menuFont;
   public static boolean isPaused = false;
   public static boolean hintsEnabled = false;

   private void renderFrame() {
      // game[7] is 0 only on the first frame of a screen. Soft labels are set once here, and
      // game[7] becomes 1 further down.
      if (game[7] == 0) {
         if (game[4] == 180) {
            SoundManager.stopMidi();
            this.setSoftLabels("确定", "返回");
         } else {
            // Saves the current item selection on entry so that cancel can restore it.
            game[22] = game[24];
            this.setSoftLabels(" ", this.texts[9]);
         }
      }

      // The back buffer is drawn twice, 120 apart and shifted left by game[55] % 120, so it wraps
      // across the view. For example, 130 draws the copies at -10 and 110.
      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      this.screenGraphics.setColor(0, 0, 0);
      fillRectScaled(this.screenGraphics, 0, 0, 120, 120);
      if (game[43] == 0) {
         drawImageScaled(this.screenGraphics, this.backBuffer, 0 - game[55] % 120, 0);
         drawImageScaled(this.screenGraphics, this.backBuffer, 120 - game[55] % 120, 0);
      }

      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      this.screenGraphics.setColor(0, 0, 255);
      fillRectScaled(this.screenGraphics, 12, 8, 96, 106);
      this.screenGraphics.setColor(0, 0, 255);
      fillRectScaled(this.screenGraphics, 12, 8, 96, 106);
      // Frame corners first, then 11 top and bottom tiles from x 16 to 96 and 12 side tiles from y
      // 12 to 100, all 8 units wide.
      drawSprite(this.screenGraphics, 2, 8, 8, 8, 4, 16);
      drawSprite(this.screenGraphics, 2, 8, 8, 104, 4, 17);
      drawSprite(this.screenGraphics, 2, 8, 8, 8, 108, 18);
      drawSprite(this.screenGraphics, 2, 8, 8, 104, 108, 19);

      for(int i = 0; i < 11; ++i) {
         drawSprite(this.screenGraphics, 2, 8, 8, (i << 3) + 16, 4, 20);
         drawSprite(this.screenGraphics, 2, 8, 8, (i << 3) + 16, 108, 23);
      }

      for(int i = 0; i < 12; ++i) {
         drawSprite(this.screenGraphics, 2, 8, 8, 8, i * 8 + 12, 21);
         drawSprite(this.screenGraphics, 2, 8, 8, 104, i * 8 + 12, 22);
      }

      if (game[4] != 180) {
         // Loads the stage image only when it is not already loaded.
         if (this.images[1] == null) {
            loadStageImage(0);
         }

         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 0);
         this.screenGraphics.fillRect(56, 24, 61, 16);
         this.screenGraphics.setColor(255, 255, 255);

         // Each tick is 2 wide on a 3 pitch, starting inside the 61-wide black box. At the cap of
         // 20, the last tick ends at 57 + 19 * 3 + 2 = 116.
         for(int i = 0; i < this.entities[0][4]; ++i) {
            this.screenGraphics.fillRect(57 + i * 3, 25, 2, 14);
         }

         // A set bit i in game[46] hides slot i, both its bar here and its icon below. Bits 0 and
         // 1 are never tested, so slots 0 and 1 always show.
         if ((game[46] & 4) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 48, 61, 16);
            this.screenGraphics.setColor(255, 255, 0);

            for(int i = 0; i < cooldowns[2] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 49, 2, 14);
            }
         }

         if ((game[46] & 8) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 48, 61, 16);
            this.screenGraphics.setColor(0, 255, 0);

            // (c + 3) / 4 rounds up, so any nonzero value shows at least one tick. For example, 5
            // gives 2 ticks here but 1 tick in the bars that use plain / 4.
            for(int i = 0; i < (cooldowns[3] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 49, 2, 14);
            }
         }

         if ((game[46] & 16) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 72, 61, 16);
            this.screenGraphics.setColor(160, 60, 0);

            for(int i = 0; i < (cooldowns[4] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 73, 2, 14);
            }
         }

         if ((game[46] & 32) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 72, 61, 16);
            this.screenGraphics.setColor(0, 0, 255);

            for(int i = 0; i < cooldowns[5] / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 73, 2, 14);
            }
         }

         if ((game[46] & 64) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 96, 61, 16);
            this.screenGraphics.setColor(128, 128, 128);

            for(int i = 0; i < cooldowns[6] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 97, 2, 14);
            }
         }

         if ((game[46] & 128) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 96, 61, 16);
            this.screenGraphics.setColor(0, 255, 255);

            for(int i = 0; i < cooldowns[7] / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 97, 2, 14);
            }
         }

         if ((game[46] & 256) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 120, 61, 16);
            this.screenGraphics.setColor(255, 100, 0);

            for(int i = 0; i < cooldowns[8] / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 121, 2, 14);
            }
         }

         if ((game[46] & 512) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 120, 61, 16);
            this.screenGraphics.setColor(255, 0, 255);

            for(int i = 0; i < (cooldowns[9] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 121, 2, 14);
            }
         }

         if ((game[46] & 1024) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(56, 144, 61, 16);
            this.screenGraphics.setColor(255, 0, 0);

            for(int i = 0; i < (cooldowns[10] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 145, 2, 14);
            }
         }

         if ((game[46] & 2048) == 0) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(144, 144, 61, 16);
            this.screenGraphics.setColor(255, 0, 0);

            for(int i = 0; i < (cooldowns[11] + 3) / 4; ++i) {
               this.screenGraphics.fillRect(145 + i * 3, 145, 2, 14);
            }
         }
      } else {
         drawCenteredLabel(this.screenGraphics, 20, "====菜单====");
         if (game[31] == 0) {
            drawOutlinedText(this.screenGraphics, 34, 40, "音效 开");
         } else {
            drawOutlinedText(this.screenGraphics, 34, 40, "音效 关");
         }

         drawOutlinedText(this.screenGraphics, 34, 60, "帮助说明");
         if (game[30] == 1) {
            // disabled entry: grey text with a black shadow
            Graphics graphics = this.screenGraphics;
            String label = "回选关";
            int y = 70;
            int x = 34;
            // When game[1] is 1, the entry moves to (68, 140) instead of (34, 70).
            if (game[1] == 1) {
               x = 68;
               y = 140;
            }

            graphics.setFont(menuFont);
            graphics.setColor(0);
            graphics.drawString(label, x + 1, y + 1, 0);
            graphics.drawString(label, x, y + 1, 0);
            graphics.drawString(label, x + 1, y, 0);
            graphics.setColor(6710886);
            graphics.drawString(label, x, y, 0);
         } else {
            drawOutlinedText(this.screenGraphics, 34, 70, "回选关");
         }

         drawOutlinedText(this.screenGraphics, 34, 80, "回主菜单");
      }

      // Leaves the refill state 2 alone. Every other state becomes 1, so the first-frame setup
      // runs only once.
      if (game[7] != 2) {
         game[7] = 1;
      }

      // Counts down by one per frame and stops at 0. The menu toggles set it to 1.
      if (currentLevel > 0) {
         --currentLevel;
      }

      // Refill step: adds one unit to entities[0][4] per frame, with a sound, until it reaches 20,
      // then returns to state 1. The ticks are redrawn over the bar drawn earlier in this frame.
      if (game[7] == 2) {
         if (this.entities[0][4] < 20) {
            playSound(17, 1);
            this.entities[0][4]++;
            this.screenGraphics.setColor(255, 255, 255);

            for(int i = 0; i < this.entities[0][4]; ++i) {
               this.screenGraphics.fillRect(57 + i * 3, 25, 2, 14);
            }
         } else {
            game[7] = 1;
         }
      }

      setClipScaled(this.screenGraphics, 0, 0, 120, 120);
      if (game[4] == 180) {
         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 24, 40, 8, 48);
         // Centres the 8-high cursor on a text line. For example, font height 24 at the default
         // 1/2 gives (12 - 8) / 2 = 2.
         int offsetY = (this.screenGraphics.getFont().getHeight() * this.fontScaleNum / this.fontScaleDen - 8) / 2;
         // Cursor rows are 0 sound, 1 an empty row that is never selected, 2 help, 3 back to stage
         // select and 4 main menu.
         switch(game[23]) {
         case 0:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 40, 31);
            break;
         case 1:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 50, 31);
            break;
         case 2:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 60, 31);
            break;
         case 3:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 70, 31);
            break;
         case 4:
            drawSprite(this.screenGraphics, 2, 8, 8, 24, offsetY + 80, 31);
         }

         if (checkKeyBit(1) == 0) {
            this.lt = 0L;
            game[23]--;
            // Skips row 3 while game[30] is 1, wraps -1 to 4, and steps over the empty row 1.
            if (game[23] == 3 && game[30] == 1) {
               game[23]--;
            }

            if (game[23] == -1) {
               game[23] = 4;
            }

            if (game[23] == 1) {
               game[23] = 0;
            }
         }

         if (checkKeyBit(6) == 0) {
            this.lt = 0L;
            game[23]++;
            // Same skipping going down: 5 wraps to 0 and 1 moves on to 2.
            if (game[23] == 3 && game[30] == 1) {
               game[23]++;
            }

            if (game[23] == 5) {
               game[23] = 0;
            }

            if (game[23] == 1) {
               game[23] = 2;
            }
         }

         if (checkKeyBit(2) == 0 || checkKeyBit(5) == 0 || checkKeyBit(8) == 0) {
            if (game[23] == 0) {
               this.lt = 0L;
               // Stops the MIDI when game[31] is 1 before the toggle, which turns it into 0.
               if (game[31] == 1) {
                  SoundManager.stopMidi();
               }

               game[31]++;
               if (game[31] > 1) {
                  game[31] = 0;
               }

               saveRecordValue(7, game[31]);
            }

            if (game[23] == 1) {
               this.lt = 0L;
               game[32]++;
               if (game[32] == 2) {
                  game[32] = 0;
               }

               saveRecordValue(8, game[32]);
            }

            currentLevel = 1;
         }

         // An empty return value from the key check also satisfies the toggle block above, so both
         // blocks run for it on the same frame.
         if (checkKeyBit(8) == 0 || this.actionPressed) {
            this.actionPressed = false;
            this.lt = 0L;
            if (game[23] == 0) {
               game[31]--;
               if (game[31] == 1) {
                  SoundManager.stopMidi();
               }

               if (game[31] == -1) {
                  game[31] = 1;
               }

               saveRecordValue(7, game[31]);
            }

            // Opening help resets game[7], so the next screen sets its labels again.
            if (game[23] == 2) {
               pushState(170);
               game[7] = 0;
               game[23] = 0;
               return;
            }

            if (game[23] == 3 && game[30] != 1) {
               climbFlag = 0;
               setClipScaled(this.screenGraphics, 0, 0, 120, 120);
               // Clears only bit 60 of lt and keeps the other bits.
               this.lt &= 0xefffffffffffffffL;
               pushState(50);
               game[7] = 0;
               game[29] = 0;
               game[64] = 0;
               game[37] = 4;
               game[23] = 0;
               return;
            }

            if (game[23] == 4) {
               game[4] = 996;
               return;
            }
         }
      } else {
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 12, 8, 16, 104);
         fillRectScaled(this.screenGraphics, 60, 8, 5, 104);
         fillRectScaled(this.screenGraphics, 12, 80, 80, 32);
         drawSprite(this.screenGraphics, 2, 8, 8, 20, 12, 37);
         drawSprite(this.screenGraphics, 1, 8, 8, 64, 12, 118);
         if ((game[46] & 4) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 24, 38);
         }

         if ((game[46] & 8) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 24, 39);
         }

         if ((game[46] & 16) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 36, 40);
         }

         if ((game[46] & 32) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 36, 41);
         }

         if ((game[46] & 64) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 48, 42);
         }

         if ((game[46] & 128) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 48, 43);
         }

         if ((game[46] & 256) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 60, 44);
         }

         if ((game[46] & 512) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 60, 45);
         }

         if ((game[46] & 1024) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 20, 72, 46);
         }

         if ((game[46] & 2048) == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 64, 72, 47);
         }

         setClipScaled(this.screenGraphics, 0, 0, 120, 120);
         this.screenGraphics.setColor(0, 0, 255);
         fillRectScaled(this.screenGraphics, 78, 14, 6, 4);
         drawLabel(this.screenGraphics, 74, 14, "=" + game[16]);
         // Each slot owns three consecutive texts starting at 16 + 3 * slot. For example, slot 2
         // uses texts[22] to texts[24].
         String val1 = this.texts[16 + (game[24] << 1) + game[24]];
         String val2 = this.texts[16 + (game[24] << 1) + game[24] + 1];
         String val3 = this.texts[16 + (game[24] << 1) + game[24] + 2];
         Graphics g = this.screenGraphics;
         g.setFont(Font.getFont(32, 0, 8));
         setClipScaled(g, 0, 0, 120, 120);
         // white outline around the red item title
         g.setColor(255, 255, 255);
         g.drawString(val1, 28, 169, 0);
         g.drawString(val1, 29, 169, 0);
         g.drawString(val1, 29, 168, 0);
         g.drawString(val1, 29, 167, 0);
         g.drawString(val1, 28, 167, 0);
         g.drawString(val1, 27, 167, 0);
         g.drawString(val1, 27, 168, 0);
         g.drawString(val1, 27, 169, 0);
         g.setColor(255, 0, 0);
         g.drawString(val1, 28, 168, 0);
         drawOutlinedText(g, 18, 93, val2);
         drawOutlinedText(g, 18, 103, val3);
         g.setFont(this.smallFont);
         // Slots form two columns of six: even slots at x 13, odd slots at x 57, with row slot / 2
         // at y 12 + 12 * row.
         if (game[24] == 0) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 12, 31);
         }

         if (game[24] == 1) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 12, 31);
         }

         if (game[24] == 2) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 24, 31);
         }

         if (game[24] == 3) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 24, 31);
         }

         if (game[24] == 4) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 36, 31);
         }

         if (game[24] == 5) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 36, 31);
         }

         if (game[24] == 6) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 48, 31);
         }

         if (game[24] == 7) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 48, 31);
         }

         if (game[24] == 8) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 60, 31);
         }

         if (game[24] == 9) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 60, 31);
         }

         if (game[24] == 10) {
            drawSprite(this.screenGraphics, 2, 8, 8, 13, 72, 31);
         }

         if (game[24] == 11) {
            drawSprite(this.screenGraphics, 2, 8, 8, 57, 72, 31);
         }

         // Input is ignored while the refill runs.
         if (game[7] == 2) {
            return;
         }

         if (checkKeyBit(8) == 0 || checkKeyBit(exitIndex) == 0) {
            this.lt = 0L;
            // Slot 1 spends one game[16] to start the refill and does nothing when the count is 0.
            // It never leaves the screen.
            if (game[24] == 1) {
               if (game[16] > 0) {
                  game[16]--;
                  game[7] = 2;
                  return;
               }

               return;
            }

            if (game[24] != 11) {
               climbFlag = 0;
            }

            this.setSoftLabels(this.texts[67], this.texts[68]);
            game[23] = game[24];
            pushState(game[5]);
            // Slot 11 shares the stage image and cursor value of slot 10.
            if (game[23] > 10) {
               game[23] = 10;
            }

            int stage;
            if ((stage = game[23]) == 11) {
               stage = 10;
            }

            // Frees memory before the stage image is loaded.
            System.gc();
            loadStageImage(stage);
            game[22] = 0;
            return;
         }

         // && binds tighter than ||, so fieldWidth != keyUp guards only the third key test.
         if (checkKeyBit(keyCancel) == 0 || checkKeyBit(61) == 0 || checkKeyBit(fieldWidth) == 0 && fieldWidth != keyUp) {
            this.setSoftLabels(this.texts[67], this.texts[68]);
            this.lt = 0L;
            pushState(game[5]);
            // Cancel restores the selection saved on entry and reloads its image, with 11 mapped
            // to 10.
            game[24] = game[22];
            game[22] = 0;
            if (game[24] == 11) {
               loadStageImage(game[24] - 1);
               return;
            }

            loadStageImage(game[24]);
            return;
         }

         if (checkKeyBit(keyUp) == 0) {
            this.lt = 0L;
            game[18] = 1;
            // Up moves two slots within the same column. -2 wraps to 10 and -1 wraps to 11.
            game[24] -= 2;
            if (game[24] == -1) {
               game[24] = 11;
            }

            if (game[24] == -2) {
               game[24] = 10;
            }

            int selected = game[24];
            if ((game[46] & 1 << selected) != 0) {
               int i;
               // Scans toward the top of the column for a visible slot. Slot 1 is always accepted
               // inside the loop. When the scan reaches 0, the loop ends and the selection falls
               // back to 0.
               for(i = game[24]; i > 0; i -= 2) {
                  if ((game[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     game[24] = i;
                     break;
                  }
               }

               if (i == 0 || i == -1) {
                  game[24] = 0;
               }
            }

            playSound(24, 1);
         }

         if (checkKeyBit(keyDown) == 0) {
            this.lt = 0L;
            game[18] = 1;
            // Down moves two slots within a column, and 12 and 13 wrap to 0 and 1.
            game[24] += 2;
            if (game[24] == 12) {
               game[24] = 0;
            }

            if (game[24] == 13) {
               game[24] = 1;
            }

            int selected = game[24];
            if ((game[46] & 1 << selected) != 0) {
               int i;
               // If every slot below is hidden, the scan runs off the end and the selection
               // returns to the top of its column.
               for(i = game[24]; i < 12; i += 2) {
                  if ((game[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     game[24] = i;
                     break;
                  }
               }

               if (i == 12) {
                  game[24] = 0;
               }

               if (i == 13) {
                  game[24] = 1;
               }
            }

            playSound(24, 1);
         }

         if (checkKeyBit(keyLeft) == 0) {
            this.lt = 0L;
            game[18] = 1;
            game[24]--;
            if (game[24] == -1) {
               game[24] = 11;
            }

            int selected = game[24];
            if ((game[46] & 1 << selected) != 0) {
               // Scans back one slot at a time. Slot 1 is always accepted, so the scan never gets
               // past it.
               for(int i = game[24]; i > 0; --i) {
                  if ((game[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     game[24] = i;
                     break;
                  }
               }
            }

            playSound(24, 1);
         }

         if (checkKeyBit(keyRight) == 0) {
            this.lt = 0L;
            game[18] = 1;
            game[24]++;
            if (game[24] == 12) {
               game[24] = 0;
            }

            int selected = game[24];
            if ((game[46] & 1 << selected) != 0) {
               int i;
               // If no visible slot lies ahead, the selection wraps to slot 0.
               for(i = game[24]; i < 12; ++i) {
                  if ((game[46] & 1 << i) == 0 || i == 0 || i == 1) {
                     game[24] = i;
                     break;
                  }
               }

               if (i == 12) {
                  game[24] = 0;
               }
            }

            playSound(24, 1);
         }
      }

   }

}
