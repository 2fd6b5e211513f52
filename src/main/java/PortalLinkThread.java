/*
 * On its own thread, asks the owner's MIDlet to open a fixed web address, then calls
 * notifyDestroyed even if that request throws, and finally calls clearGameReady with false.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class PortalLinkThread extends Thread {
    private GameCanvas owner;

    PortalLinkThread(GameCanvas gamecanvas) {
        owner = gamecanvas;
    }

    public final void run() {
        try {
            owner.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            owner.midlet.notifyDestroyed();
        }
        GameCanvas.clearGameReady(owner, false);
    }
}
