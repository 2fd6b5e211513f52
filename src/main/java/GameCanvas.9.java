import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas implements Runnable {
   private SoundManager musicPlayer = new SoundManager(6, trackNames);
   MIDlet midlet;
   private Graphics bufferGraphics;

   private Image[] images = new Image[6];
   private int[] counters = new int[6];
   private int[] buffer;
   private int[] frameOffsets;
   private int[] dataOffsets;
   private int[] dataSizes;

   private Font font = Font.getFont(32, 0, 8);
   private GameSupport support = new GameSupport();

   private int flipFlag = 0;
   private int[] indexTable;
   public long elapsedTime;
   public static int[] gameVars = new int[69];
   private static int bossSlot = 0;
   private static int climbFlag;
   private static int keyUp = 1;
   private static int keyDown = 6;
   private static int keyLeft = 2;
   private static int keyRight = 5;
   private static int keyFire = 61;
   private static int exitIndex = 57;
   private static int fieldWidth = 35;
   public static int currentLevel = 0;
   private static int[] scores = new int[2];
   private static int[] keyCodes = new int[7];

   private byte[] resourceData;
   private DataInputStream dataStream;
   private short[] initData;

   private byte[] tileMap;
   private short[][] spriteDefs;
   private short[][] entities;

   private boolean actionPressed;
   private boolean fireReleased;
   private int savedState;

   private String[] texts;
   private String savedLabelLeft;
   private String savedLabelRight;
   private int savedX;
   private int loopCount;

   private String labelLeft; // softkey label left
   private String labelRight; // softkey label right

   private boolean ready;

   private boolean gameReady;
   private int pendingSoundId;
   private int pendingLoops;
   private boolean resultReceived;
   private byte keyMode;
   private static byte difficultyIndex;
   public int gold;
   private int highScore;
   private int bestTime;
   private int bestStage;
   public static boolean isPaused;
   public static boolean hintsEnabled;

   private void drawLabel(Graphics g, int x, int y, String text) {
      drawOutlinedText(g, x, y, text);
   }

   private void drawCenteredLabel(Graphics g, int yScaled, String text) {
      int padding = 120;
      int x;
      int y = yScaled;
      if (gameVars[1] == 1) {
         padding = 240;
         x = (padding - font.stringWidth(text)) / 4;
      } else {
         x = (padding - font.stringWidth(text)) / 2;
      }

      drawOutlinedText(g, x, y, text);
   }

   private void drawMarker(Graphics g, int x, int y, int mode) {
      if (mode == 0) {
         setClipScaled(g, 0, 0, 120, 120);
         g.setColor(0, 0, 0);
         fillRectScaled(g, x + 4, y + 4, 16, 16);
         drawSprite(g, 2, 8, 8, x, y, 16);
         drawSprite(g, 2, 8, 8, x + 8, y, 20);
         drawSprite(g, 2, 8, 8, x + 16, y, 17);
         drawSprite(g, 2, 8, 8, x, y + 8, 21);
         drawSprite(g, 2, 8, 8, x + 16, y + 8, 22);
         drawSprite(g, 2, 8, 8, x, y + 16, 18);
         drawSprite(g, 2, 8, 8, x + 8, y + 16, 23);
         drawSprite(g, 2, 8, 8, x + 16, y + 16, 19);
         return;
      }
      drawSprite(g, 2, 4, 4, x, y, 50);
      drawSprite(g, 2, 4, 4, x + 20, y, 50);
      drawSprite(g, 2, 4, 4, x, y + 20, 50);
      drawSprite(g, 2, 4, 4, x + 20, y + 20, 50);
      if (gameVars[68] == 1) {
         drawSprite(g, 2, 4, 4, x, y, 51);
         drawSprite(g, 2, 4, 4, x + 20, y, 51);
         drawSprite(g, 2, 4, 4, x, y + 20, 51);
         drawSprite(g, 2, 4, 4, x + 20, y + 20, 51);
      }
   }

   private void drawBackdrop(Graphics g) {
      // Pure blue backdrop first
      setClipScaled(g, 0, 0, 120, 120);
      g.setColor(0, 115, 239);
      fillRectScaled(g, 0, 0, 120, 120);
      // Then tile the decorative pattern over it
      for (int row = 0; row < 8; row++) {
         for (int col = 0; col < 7; col++) {
            drawSprite(g, 2, 8, 8, -8 + col * 20, row * 16 + 4, 76);
            drawSprite(g, 2, 8, 8, -8 + col * 20 + 8, row * 16 + 4, 77);
            drawSprite(g, 2, 8, 8, -8 + col * 20 + 4, row * 16 + 12, 78);
         }
      }
   }

   private void drawMap() {
      int tile = 0;
      if (gameVars[9] == 0) {
         this.bufferGraphics.setColor(0, 113, 239);
      }
      if (gameVars[9] == 1 || gameVars[9] == 4) {
         this.bufferGraphics.setColor(59, 187, 255);
      }
      if (gameVars[9] == 2 || gameVars[9] == 3 || gameVars[9] == 5 || gameVars[9] == 6 || gameVars[9] == 8) {
         this.bufferGraphics.setColor(0, 0, 0);
      }

      if (gameVars[9] == 7) {
         if (gameVars[10] > 4) {
            this.bufferGraphics.setColor(0, 0, 0);
         } else {
            this.bufferGraphics.setColor(0, 113, 239);
         }
      }

      setClipScaled(this.bufferGraphics, 0, 0, 120, 120);
      fillRectScaled(this.bufferGraphics, 0, 0, 120, 120);

      for (int row = 3; row < gameVars[54] - 2; ++row) {
         for (int index = 0; index < 15; ++index) {
            tile = this.tileMap[(row + 1) * gameVars[53] + index + 1 + gameVars[55] / 8] & 255;

            drawSprite(this.bufferGraphics, 5, 8, 8, ( gameVars[55] + (index << 3)) % 120, row - 3 << 3, tile);

            if ((gameVars[55] + (index << 3) - 4) % 120 == 116) {
               tile = this.tileMap[(row + 1) * gameVars[53] + index + 1 + gameVars[55] / 8] & 255;
               drawSprite(this.bufferGraphics, 5, 8, 8, ( gameVars[55] + (index << 3)) % 120, row - 3 << 3, tile);
            }
         }
      }

      gameVars[60] = 0;
      System.gc();
   }

   private static void fillRectScaled(Graphics g, int x, int y, int width, int height) {
	   
      if (gameVars[1] == 1) {
      x <<= 1;
	  y <<= 1;
      width <<= 1;
      height <<= 1;
	  }
	   
      g.fillRect(x, y, width, height);
   }

   private static void setClipScaled(Graphics g, int x, int y, int width, int height) {
      int w = width;
      int h = height;
      if (gameVars[1] == 1) {
         w = 240;
         h = 240;
      }
      g.setClip(0, 0, w, h);
   }

   private static void drawImageScaled(Graphics g, Image img, int x, int y) {
      if (img != null) {
         int adjX = x;
         if (gameVars[1] == 1) {
            adjX = x << 1;
         }

         g.drawImage(img, adjX, 0, 0);
      }

   }

   private static void collectGarbage() {
      System.gc();
   }
   
   private int checkKeyBit(int key) {
      return ((1L << key) & this.elapsedTime) != 0L ? 0 : -1;
   }
   
   private void drawSprite(Graphics g, int imageIdx, int srcW, int srcH, int dstX, int dstY, int frame) {
      int srcY = 0;
      // width of the sprite sheet the frames are laid out in
      int sheetWidth = 128;
      if (imageIdx == 1) {
         sheetWidth = 112;
      }

      if (imageIdx == 3) {
         sheetWidth = 80;
      }

      if (imageIdx == 0) {
         sheetWidth = 108;
      }

      if (gameVars[1] == 1) {
         dstX <<= 1;
         dstY <<= 1;
         srcW <<= 1;
         srcH <<= 1;
         sheetWidth <<= 1;
      }

      int clipX = dstX;
      int clipY = dstY;
      int clipW = srcW;
      int clipH = srcH;
      int srcX = frame * srcW;
      if (frame >= sheetWidth / srcW) {
         srcY = frame / (sheetWidth / srcW) * srcH;
         srcX = frame % (sheetWidth / srcW) * srcW;
      }

      if (dstX + srcW <= 0) {
         clipX = 0;
         clipW = dstX + srcW;
      }

      if (dstY + srcH <= 0) {
         clipY = 0;
         clipH = dstY + srcH;
      } else if (dstY + srcH >= 240) {
         clipH = 240 - dstY;
      }

      if (dstX + srcW > 0 && dstY + srcH > 0 && dstX <= 240 && dstY <= 240) {
         if (dstX + srcW > 1 && dstY + srcH > 1 && dstX < 240 && dstY < 240) {
            if (this.flipFlag == 0) {
               g.setClip(clipX, clipY, clipW, clipH);
               g.drawImage(this.images[imageIdx], dstX - srcX, dstY - srcY, 0);
               return;
            }

            setClipScaled(g, 0, 0, 120, 120);
            g.drawRegion(this.images[imageIdx], srcX, srcY, clipW, clipH, this.flipFlag, dstX, dstY, 0);
            return;
         }

         g.setClip(0, 0, 1, 1);
      }
   }

   private void drawSpriteTile(Graphics g, int bufIdx, int srcW, int srcH, int dstX, int dstY, int frame, int srcOffset, int srcRow, int clipW, int clipH) {
      int srcY = 0;
      int scale = 1;
      if (gameVars[1] == 1) {
         scale = 2;
      }

      if (scale == 2) {
         dstX <<= 1;
         dstY <<= 1;
         srcW = 16;
         srcH = 16;
         srcOffset <<= 1;
         clipW = 4;
         clipH = 16;
      }

      int srcSingleX = frame * srcW;
      if (frame >= 16) {
         srcY = frame / 16 * srcH;
         srcSingleX = frame % 16 * srcW;
      }

      setClipScaled(g, 0, 0, 120, 120);
      g.drawRegion(this.images[5], srcSingleX + srcOffset, srcY, clipW, clipH, 0, dstX, dstY, 0);
   }

   private void resetState() {
      gameVars[28] = 0;
      gameVars[24] = 0;
      gameVars[27] = 1;
      gameVars[12] = 0;
      gameVars[62] = 0;
      gameVars[22] = 0;
      gameVars[11] = 0;
      gameVars[38] = 0;
      gameVars[55] = 0;
      gameVars[17] = 0;
      gameVars[49] = 0;
      gameVars[48] = 0;
      gameVars[66] = 0;
      gameVars[65] = 0;
      climbFlag = 0;
      bossSlot = 0;
      this.entities[0][3] = 0;
      gameVars[67] = 30;
      this.entities[0][4] = 20;
   }
   
   private void setSoftLabels(String left, String right) {
      labelLeft = left;
      labelRight = right;
   }
   
   
   private synchronized void playSound(int index, int loopCount) {
      if (gameVars[31] == 0 && (index < 15 || index == 18)) {
         this.savedX = index;
         this.loopCount = loopCount;
         SoundManager sm = this.musicPlayer;
         if (index - 1 >= 0) {
            boolean isWav = false;
            String ext = SoundManager.soundFiles[index - 1].substring(SoundManager.soundFiles[index - 1].lastIndexOf(46)).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".awb")) {
               isWav = true;

            }

            if (!isWav) {
               SoundManager.stopMidi();
            }

            try {
               switch(SoundManager.state) {
               case 0:
               case 1:
               case 5:
                  if (loopCount == 0) {
                     loopCount = -1;

                  }

                  if (isWav) {
                     SoundManager.stopWav();
                     SoundManager.wavPlayer = SoundManager.players[index - 1];
                     SoundManager.wavPlayer.setLoopCount(loopCount);
                     SoundManager.wavPlayer.start();
                  } else {
                     SoundManager.midiPlayer = SoundManager.players[index - 1];
                     SoundManager.midiPlayer.setLoopCount(loopCount);
                     SoundManager.midiPlayer.start();
                  }
                  break;
               case 2:
                  break;
               case 6:
               case 7:
                  if (loopCount == 0) {
                     loopCount = -1;

                  }

                  if (isWav) {
                     if (ext.equals(".awb") && SoundManager.wavPlayer != null && SoundManager.wavPlayer.getState() == 400) {
                        break;
                     }

                     SoundManager.stopWav();
                     sm.loadSound(index - 1);
                     SoundManager.wavPlayer.setLoopCount(loopCount);
                     SoundManager.wavPlayer.start();
                  } else {
                     sm.loadSound(index - 1);
                     SoundManager.midiPlayer.setLoopCount(loopCount);
                     SoundManager.midiPlayer.start();
                  }
               }
            } catch (Exception ex) {
               System.out.println("state:" + SoundManager.state + " no:" + (index - 1) + " Bug:" + ex);
            }
         }
      }
   }

   private void stopSound() {
      SoundManager.stopMidi();
   }

   public final void keyPressed(int key) {
      if (this.keyMode != 2) {
         if (gameVars[4] != 999 && gameVars[4] != 998 && gameVars[4] != 1000 && gameVars[4] != 20) {
            switch(key) {
            case -7:
                  this.fireReleased = true;
               break;
            case -6:
                  this.actionPressed = true;
            }
         }

         if (gameVars[4] == 5 && gameVars[7] == 1) {
            if (key == -7) {
               this.actionPressed = false;
               this.fireReleased = false;
               this.savedState = gameVars[4];
               gameVars[4] = 998;
               this.savedLabelLeft = this.labelLeft;
               this.savedLabelRight = this.labelRight;
               setSoftLabels("\u5426", "\u662f");
            }
         } else if (gameVars[4] == 998) {
            if (key == -7) {
               this.midlet.notifyDestroyed();
               return;
            }
            if (key == -6) {
               this.actionPressed = false;
               this.actionPressed = false;
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            }
            return;
         } else if (gameVars[4] == 999) {
            if (key == -6) {
               this.actionPressed = false;
            this.actionPressed = false;
            gameVars[4] = this.savedState;
            if (gameVars[31] == 0) {
               playSound(this.pendingSoundId, this.pendingLoops);
            }

            setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
               return;
         }
         } else if (gameVars[4] == 1000) {
            if (key == -6) {
               this.gameReady = true;
               new PortalLinkThread(this).start();
            } else if (key == -7) {
               this.midlet.notifyDestroyed();
            }
         } else if (gameVars[4] == 996) {
            if (key == -6) {
            this.actionPressed = false;
            this.actionPressed = false;
            if (scores[0] > scores[1]
                  && gameVars[30] == 1) {
               saveRecordValue(4, scores[0]);
            }

            pushState(5);
            gameVars[7] = 0;
            gameVars[30] = 0;
            gameVars[23] = 0;
            } else if (key == -7) {
               gameVars[4] = 180;
            }
         } else if (gameVars[4] == 997) {
            if (key == -7) {
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            }
         } else if (gameVars[4] == 1001) {
            if (key == -7) {
               gameVars[4] = this.savedState;
               setSoftLabels(this.savedLabelLeft, this.savedLabelRight);
            } else if (key == -6) {
               --gameVars[31];
               if (gameVars[31] == -1) {
               gameVars[31] = 1;
               }

               saveRecordValue(7, gameVars[31]);
            }
         } else if (gameVars[4] == 50) {
            if (key == -7) {
               if (scores[0] > scores[1] && gameVars[30] == 1) {
               saveRecordValue(4, scores[0]);
            }

               collectGarbage();
               collectGarbage();
            pushState(5);
            gameVars[7] = 0;
            gameVars[30] = 0;
               return;
            }
         } else if (gameVars[4] == 170) {
            if (key == -6 || key == -7) {
               if (key == -6) {
               this.actionPressed = false;
               this.fireReleased = false;
               saveRecordValue(16, keyCodes[0]);
               saveRecordValue(17, keyCodes[1]);
               saveRecordValue(18, keyCodes[2]);
               saveRecordValue(19, keyCodes[3]);
               saveRecordValue(20, keyCodes[4]);
               saveRecordValue(21, keyCodes[5]);
               saveRecordValue(22, keyCodes[6]);
               keyUp = indexTable[keyCodes[0]];
               keyDown = indexTable[keyCodes[1]];
               keyLeft = indexTable[keyCodes[2]];
               keyRight = indexTable[keyCodes[3]];
               exitIndex = indexTable[keyCodes[4]];
               fieldWidth = indexTable[keyCodes[5]];
               keyFire = indexTable[keyCodes[6]];
            }

               this.elapsedTime = 0L;
            gameVars[7] = 0;
            pushState(gameVars[5]);
            }
         } else if (gameVars[4] == 250) {
            if (key == -7) {
               gameVars[37] = 0;
               gameVars[33] = 0;
            pushState(5);
            collectGarbage();
            gameVars[7] = 0;
            }
         } else if (gameVars[4] == 180) {
            if (key == -7) {
               this.actionPressed = false;
            this.actionPressed = false;

               setSoftLabels(texts[67], texts[68]);
            this.elapsedTime = 0L;
            gameVars[23] = 0;
            if (gameVars[6] != 20) {
               playSound(12, -1);
               } else {
               playSound(3 + gameVars[9], -1);
            }

            pushState(gameVars[6]);
            }
         } else if (gameVars[4] == 80) {
            if (key == -7) {
               setSoftLabels(texts[67], texts[68]);
               this.elapsedTime = 0L;
            pushState(gameVars[5]);
               gameVars[24] = gameVars[22];
               gameVars[22] = 0;
               if (gameVars[24] == 11 ) {
                  loadStageImage(gameVars[24] - 1);
               } else {
                  loadStageImage(gameVars[24]);
               }
            }
         } else if (gameVars[4] == 20 || gameVars[4] == 110) {
            if (key == -6 && gameVars[67] == 0 && gameVars[29] == 0 && (gameVars[28] == 0 || gameVars[4] == 110) && gameVars[17] == 0 && this.entities[0][4] > 0) {
               this.actionPressed = false;
            this.actionPressed = false;
               this.elapsedTime = 0L;
            pushState(180);
                  gameVars[6] = gameVars[5];
                  gameVars[23] = 0;
                  gameVars[7] = 0;
            }

            if ((gameVars[4] == 20 || gameVars[4] == 110) && gameVars[17] == 0 && gameVars[21] == 0 && (this.checkKeyBit(keyFire) == 0 || key == -7) && this.entities[0][4] > 0 && gameVars[67] == 0) {
               this.elapsedTime = 0L;
               pushState(80);
               gameVars[7] = 0;
               return;
            }
         }

         if (key == -1 || key == -2 || key == -3 || key == -4 || key == -5) {
            key = this.getGameAction(key);
         }

         if (key != -6 && key != -7) {
            this.elapsedTime |= 1L << key;
         }

      }
   }

   public final void keyReleased(int key) {
      switch(key) {
      case -7:
            this.fireReleased = false;
         break;
      case -6:
            this.actionPressed = false;
      }

      if (key == -1 || key == -2 || key == -3 || key == -4 || key == -5) {
         key = this.getGameAction(key);
      }

      this.elapsedTime &= ~(1L << key);
   }

   private static void addRecordValue(RecordStore rs, int value) throws RecordStoreException {
       String s = Integer.toString(value);
       byte[] data = s.getBytes();
       rs.addRecord(data, 0, data.length);
   }
   
   private static void saveRecordValue(int slot, int value) {
       try {
           RecordStore rs = RecordStore.openRecordStore("rec", false);
           String s = Integer.toString(value);
           byte[] data = s.getBytes();
           rs.setRecord(slot, data, 0 ,data.length);
           rs.closeRecordStore();
       } catch (Exception ignored) {}
   }
   
   private static int loadRecordValue(int slot) {
       try {
           RecordStore rs = RecordStore.openRecordStore("rec", false);
           byte[] data = rs.getRecord(slot);
           String s = new String(data);
           int value = Integer.parseInt(s);
           rs.closeRecordStore();
           return value;
       } catch (Exception e) {
           return -1;
       }
   }
   
   private void loadImage(int index) {
      while(true) {
         try {
            this.images[index] = Image.createImage("/" + index + ".png");
            return;
         } catch (Exception ex) {
         }
      }
   }

   private void reloadImage(int index, int imageId) {
      while(true) {
         try {
            this.images[index] = null;
            collectGarbage();
            this.images[index] = Image.createImage("/" + imageId + ".png");
            return;
         } catch (Exception ex) {
         }
      }
   }

   private final int loadResources() {
      try {
         loadRecordValue(1);
         this.readHeader();
         DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/0.cdi"));
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int read;
         while ((read = is.read(buffer)) > 0) {
             bos.write(buffer, 0, read);
         }
         bos.flush();
         resourceData = bos.toByteArray();
         is.close();
         collectGarbage();
         this.splitResources();
         return 0;
      } catch (Throwable throwable) {}

      collectGarbage();
      return 0;
   }

   private final void readHeader() throws IOException {
      this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/0.cdi"));

      counters[0] = this.dataStream.readShort(); // dataStart
      counters[1] = this.dataStream.readShort();

      for(int k = 0; k < 6; ++k) {
         this.dataStream.readByte(); // skip
      }

      counters[2] = this.dataStream.readShort(); // bufferCount
      counters[3] = this.dataStream.readShort(); // frameCount
      counters[4] = this.dataStream.readShort(); // dataCount
      counters[5] = this.dataStream.readShort(); // sizeCount

      for(int k = 0; k < 14; ++k) {
         this.dataStream.readByte(); // skip
      }

      this.buffer = new int[counters[2]];
      this.frameOffsets = new int[counters[3]];
      this.dataOffsets = new int[counters[4]];
      this.dataSizes = new int[counters[5] + 1];

      // all offsets are stored relative to dataStart
      for(int k = 0; k < counters[2]; ++k) {
         this.buffer[k] = this.dataStream.readInt() + counters[0];
      }

      for(int k = 0; k < counters[3]; ++k) {
         this.frameOffsets[k] = this.dataStream.readInt() + counters[0];
      }

      for(int k = 0; k < counters[4]; ++k) {
         this.dataOffsets[k] = this.dataStream.readInt() + counters[0];
      }

      for(int k = 0; k < counters[5]; ++k) {
         this.dataSizes[k] = this.dataStream.readInt() + counters[0];
      }

      this.dataSizes[counters[5]] = this.dataStream.readInt() + counters[0];
      this.dataStream.close();
      collectGarbage();
   }

   private final void splitResources() {
      collectGarbage();

      for(int i = 0; i < 32; ++i) {
         try {
            byte[] chunk = new byte[this.frameOffsets[i + 1] - this.frameOffsets[i]];
            System.arraycopy(this.resourceData, this.frameOffsets[i], chunk, 0, this.frameOffsets[i + 1] - this.frameOffsets[i]);
         } catch (Exception ex) {
         }
      }
      this.dataStream = null;
      

      scores[1] = loadRecordValue(4);
      collectGarbage();
   }

   private void startGame() {
      pushState(70);
      gameVars[7] = 0;
      resetState();
      this.entities[0][2] = (short)(initData[0] & 4095);
      this.spriteDefs[this.entities[0][0]][7] = 0;
      loadStageImage(0);
      reloadSprites();
      loadLevel(gameVars[10]);
   }

   private void runDialog(String user, String pass) {
      new ResultThread(this, user, pass).start();
   }
   
   private boolean validate(String user, String pass) {
      ready = false;
      boolean success = true;
      ready = true;
      return success;
   }

   // Saves the fee state to the "feeRms" record store
   private void saveProgress() {
       RecordStore rms = null;
       try {
           rms = RecordStore.openRecordStore("feeRms", true);
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           DataOutputStream data = new DataOutputStream(baos);

           data.writeBoolean(isPaused);
           data.writeBoolean(hintsEnabled);
           data.writeByte(difficultyIndex);
           data.writeInt(gold);
           data.writeInt(highScore);
           data.writeInt(bestTime);
           data.writeInt(bestStage);

           byte[] record = baos.toByteArray();
           if (rms.getNumRecords() == 0) {
               rms.addRecord(record, 0, record.length);
           } else {
               rms.setRecord(1, record, 0, record.length);
           }

           baos.close();
           data.close();
           rms.closeRecordStore();
       } catch (Exception e) {
           System.out.println("save hero rms error");
       }
   }

   public final void loadProgress() {
       RecordStore rms = null;
       try {
           rms = RecordStore.openRecordStore("feeRms", true);
           if (rms.getNumRecords() == 0) {
               isPaused = false;
               hintsEnabled = false;
               gold = 0;
               highScore = 0;
               bestTime = 0;
               bestStage = 0;
               rms.closeRecordStore();
               return;
           }

           byte[] record = rms.getRecord(1);
           ByteArrayInputStream bais = new ByteArrayInputStream(record);
           DataInputStream data = new DataInputStream(bais);

           isPaused = data.readBoolean();
           hintsEnabled = data.readBoolean();
           difficultyIndex = data.readByte();
           gold = data.readInt();
           highScore = data.readInt();
           bestTime = data.readInt();
           bestStage = data.readInt();

           bais.close();
           data.close();
           rms.closeRecordStore();
       } catch (Exception e) {
           System.out.println("load rms error");
       }
   }

   static void clearGameReady(GameCanvas canvas, boolean flag) {
      canvas.gameReady = false;
   }

   static boolean validateFor(GameCanvas canvas, String user, String pass) {
      return canvas.validate(user, pass);
   }

   static void setResultReceived(GameCanvas canvas, boolean resultReceived) {
      canvas.resultReceived = resultReceived;
   }
}
