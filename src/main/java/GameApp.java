/*
 * MIDlet entry point: builds the game loop and its canvas, loads image group 0 and starts the loop
 * only on the first startApp, and switches GameLoop.ready on at every start and off at every
 * pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet {
    public Display display;
    private GameLoop gameLoop;
    public MainCanvas mainCanvas;
    private static boolean firstStart = true;

    public GameApp() {
        display = Display.getDisplay(this);
        gameLoop = new GameLoop(this, (byte) 1);
        mainCanvas = new MainCanvas(gameLoop);
    }

    protected void startApp() {
        // Only the first start loads images and launches the loop thread
        if (firstStart) {
            ImageDraw.loadGroup(0);
            gameLoop.start();
            firstStart = false;
        }
        // Set on every start, so a resume restores the flag that pauseApp cleared.
        GameLoop.ready = true;
        display.setCurrent(mainCanvas);
    }

    protected void pauseApp() {
        GameLoop.ready = false;
    }

    protected void destroyApp(boolean unconditional) {
        // The loop is halted before the display is released and destruction is reported.
        gameLoop.halt();
        display.setCurrent(null);
        notifyDestroyed();
    }
}
