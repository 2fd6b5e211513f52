import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class rock3 extends MIDlet
{
    private GameCanvas gameCanvas;
    private LogoCanvas logoCanvas = null;
    private Display display = null;

    public rock3()
    {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        logoCanvas = new LogoCanvas(this, gameCanvas);
        // Progress is loaded here so the values logged below and the first startApp already
        // reflect it.
        gameCanvas.loadProgress();
        System.out.println("isTrial--------------->" + gameCanvas.isPaused);
        System.out.println("isOpen--------------->" + gameCanvas.hintsEnabled);
        System.out.println("mCount---------------->" + gameCanvas.gold);
    }

    public void startApp()
    {
        // startApp also runs on resume, so the screen matching the logo state is shown again.
        if (logoCanvas.active) {//logo界面启动
            display.setCurrent(logoCanvas);
        } else {//游戏界面启动
            display.setCurrent(gameCanvas);
        }
    }

    public void pauseApp()
    {
        // Pausing during the logo changes nothing; otherwise the game is hidden, its held keys are
        // cleared and its toggle delay is set to 1.
        if (!logoCanvas.active) {
            gameCanvas.hideNotify();
            gameCanvas.gameVars[34] = 1;
            gameCanvas.gameVars[25] = 0;
            gameCanvas.heldKeys = 0;
            gameCanvas.toggleDelay = 1;
        }
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
