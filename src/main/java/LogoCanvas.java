/*
 * Shows three logo images in turn, each centred over a full-screen fill, then hands the display to
 * the given GameCanvas. The constructor loads the first image and starts a thread whose loop
 * repaints every 50 ms. paint counts frames, and run advances stage once that count passes
 * frameDelay, so paint and the thread share stage, logo and frameCounter without locks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {
    private byte stage;
    private Image logo;
    /**
     * Stage length is measured in painted frames, not time: paint adds one per frame and run
     * resets it on each advance.
     */
    private byte frameCounter;
    private byte frameDelay;
    private int screenWidth;
    private int screenHeight;
    private GameCanvas nextScreen;
    private MIDlet midlet;
    private Thread animThread;
    private boolean running;
    public boolean active;

    public LogoCanvas(MIDlet midlet, GameCanvas nextScreen) {
        logo = null;
        frameDelay = 35;
        // A fixed 240 by 320 area; the canvas size is never queried, so the image is centred at
        // (120, 160) on any screen.
        screenWidth = 240;
        screenHeight = 320;
        this.nextScreen = null;
        this.midlet = null;
        animThread = null;
        running = false;
        active = false;
        setFullScreenMode(true);
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        stage = 0;
        logo = loadLogo("logo0.png");
        running = true;
        active = true;
        animThread = new Thread(this);
        animThread.start();
    }

    private static Image loadLogo(String name) {
        Image image = null;
        try {
            image = Image.createImage("/logo/" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFF9300);
        frameCounter++;
        // run() may clear the field meanwhile, so this frame draws the image read here. When an
        // image fails to load, nothing is filled or drawn.
        Image image = logo;
        if(image != null) {
            switch(stage) {
                case 0:
                    g.setColor(0);
                    break;

                case 1:
                    // -1 is 0xFFFFFFFF, which is white in the low 24 bits; stages 0 and 2 fill
                    // black.
                    g.setColor(-1);
                    break;

                case 2:
                    g.setColor(0);
                    break;

                default:
                    return;
            }

            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void run() {
        do {
            if(!running)
                break;
            try {
                switch(stage) {
                    case 0:
                        // With frameDelay 35, the stage advances once paint has run 36 times since
                        // the last reset.
                        if(frameCounter > frameDelay) {
                            // The old image is released before the next load; a paint in between
                            // sees null and draws nothing.
                            logo = null;
                            logo = loadLogo("logo1.png");
                            stage++;
                            frameCounter = 0;
                        }
                        break;

                    case 1:
                        if(frameCounter > frameDelay) {
                            logo = null;
                            logo = loadLogo("logo2.png");
                            stage++;
                            frameCounter = 0;
                        }
                        break;

                    case 2:
                        if(frameCounter > frameDelay) {
                            logo = null;
                            // The loop stops at its next check, after this pass's repaint and
                            // sleep.
                            running = false;
                            Thread.yield();

                            animThread = null;
                            System.gc();
                            // The game loop is started before nextScreen becomes the current
                            // display.
                            nextScreen.startLoop();
                            active = false;
                            Display.getDisplay(midlet).setCurrent(nextScreen);
                        }
                        break;
                }
                repaint();
                Thread.sleep(50L);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        } while(true);
    }
}
