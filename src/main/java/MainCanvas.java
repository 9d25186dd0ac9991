/*
 * Full-screen canvas that turns key presses and releases into KeyEventQueue events of types 1 and
 * 2, and hands each paint to GameLoop.paint, drawing through a 128x128 off-screen image when the
 * device lacks double buffering.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas {
    private GameLoop gameLoop;
    public static MainCanvas instance;
    private Image offscreenBuffer;

    static {
        MainCanvas.instance = null;
    }

    public MainCanvas(final GameLoop gameLoop) {
        this.gameLoop = gameLoop;
        // The static reference lets requestRepaint reach the most recently built canvas.
        MainCanvas.instance = this;
        // Devices without native double buffering draw into an off-screen image first
        if (!isDoubleBuffered()) {
            System.out.println("KMemoryCanvas() ::isDoubleBuffered !!");
            this.offscreenBuffer = Image.createImage(128, 128);
        }
    }

    protected final void keyPressed(final int keyCode) {
        KeyEventQueue.push(1, keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        KeyEventQueue.push(2, keyCode);
    }

    /**
     * Auto-repeat is ignored, so a held key yields only one press event and one release event.
     */
    protected final void keyRepeated(final int keyCode) {
    }

    protected final void paint(final Graphics graphics) {
        Graphics g = graphics;
        if (this.offscreenBuffer != null) {
            g = this.offscreenBuffer.getGraphics();
        }
        g.translate(0, 0);
        g.setClip(0, 0, 128, 128);
        this.gameLoop.paint(g);
        if (this.offscreenBuffer != null) {
            // Anchor 20 is TOP | LEFT, so the finished frame is copied to the screen origin in one
            // call.
            graphics.drawImage(this.offscreenBuffer, 0, 0, 20);
        }
    }

    public static void requestRepaint() {
        if (MainCanvas.instance != null) {
            MainCanvas.instance.repaint();
            // serviceRepaints blocks until the pending paint has run, so the caller continues only
            // after the frame is drawn.
            MainCanvas.instance.serviceRepaints();
        }
    }
}
