/*
 * Checks that choosing the main menu's last item, five steps down from the top, ends the MIDlet:
 * MicroEmulator holds a context for it before FIRE and drops it afterwards.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.mainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        for (int n = 0; n < 5; n++) {
            Phone.tap(Phone.DOWN);
        }
        // the frame loop ends with the MIDlet, so no frames are awaited after FIRE
        Phone.press(Phone.FIRE);
        // Polls rather than counting frames: 250 sleeps of 20 ms allow about five seconds for the
        // context to go.
        for (int n = 0; n < 250 && MIDletBridge.getMIDletContext(midlet) != null; n++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
