/*
 * Moves the title selection up until menuIndex is 4 and presses fire. It then checks that the host
 * no longer runs this GameApp and that GameLoop.state is back to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        GameApp app = Host.start();
        Host.title();
        GameLoop loop = Host.gameLoop();
        while (loop.menuIndex != 4) {
            Host.tap(Host.UP);
        }
        Host.press(Host.FIRE);
        // The host takes the MIDlet down and shows its launcher.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
        assertEquals(0, GameLoop.state);
    }
}
