/*
 * Fires the last title entry, one LEFT wrap from entry 0, then polls for up to five seconds for
 * MicroEmulator to drop this MIDlet and clear its static instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own.
 */
public class ExitTest extends Phone.Base {

    @Test
    public void job06_exitEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.toTitle();
        Phone.press(Phone.LEFT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        // Stops early once both changes have happened.
        for (int i = 0; i < 50 && (MIDletBridge.getCurrentMIDlet() == midlet
                || Phone.get(midlet.getClass(), "instance") != null); i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(Phone.get(midlet.getClass(), "instance"));
    }
}
