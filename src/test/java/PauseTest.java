/*
 * Pauses the MIDlet through the emulator while options are shown, checks the pause screen (state
 * 999) with its own left label, then checks that resuming restores options and their label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pausingShowsThePauseScreenAndTheLeftSoftkeyResumes() {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForState(1001);
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitForState(999);
        assertEquals("确定", Phone.field("labelLeft"));
        // A second hide keeps the screen it left.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1001);
        assertEquals("切换", Phone.field("labelLeft"));
    }
}
