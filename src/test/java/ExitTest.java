/*
 * Checks that firing the last menu item ends the MIDlet: the instance is cleared and the emulator
 * bridge no longer holds a context for it.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitEndsTheMidletThroughTheHost() {
        GameCanvas game = Phone.start();
        MIDlet midlet = RotateIt.instance;
        Phone.select(5);
        game.keyPressed(Phone.FIRE);
        Phone.await("the MIDlet ends", () -> RotateIt.instance == null);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
