/*
 * Calls pauseApp and startApp on the running GameApp through MicroEmulator's MIDletAccess. It
 * checks that frame stops counting while paused and counts again afterwards. ImageDraw.images[1]
 * must be the same Image object, so resuming does not load the images again, and the title must
 * still show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostPauseTest {
    @Test
    public void pauseAppStopsTheUpdatesAndStartAppResumesWithoutLoadingAgain() throws Exception {
        GameApp app = Host.start();
        Host.title();
        Image face = ImageDraw.images[1];
        MIDletAccess host = MIDletBridge.getMIDletAccess(app);
        host.pauseApp();
        int frame = GameLoop.frame;
        // Nothing is expected to happen here, so a plain wait of several ticks shows it.
        Thread.sleep(500);
        assertEquals(frame, GameLoop.frame);
        host.startApp();
        Host.waitFor("the updates", () -> GameLoop.frame > frame);
        assertSame(face, ImageDraw.images[1]);
        assertEquals(2, GameLoop.state);
    }
}
