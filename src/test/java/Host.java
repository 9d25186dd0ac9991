/*
 * Drives the game for the UI tests. start launches GameApp headless with an in-memory record
 * store. The key helpers call MainCanvas and wait until KeyEventQueue is drained. pause and resume
 * hold the game thread still while tests write the game's static fields. The higher helpers build
 * on each other in order: title reaches the menu, choose picks an entry, newGame gets through the
 * intro and first dialog, and play loads any area as an exit would. monster and placePlayer then
 * set up a scene.
 */
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameApp in MicroEmulator without a window and drives it with the phone's key codes.
 * The game keeps its state in static fields, so each test class runs in a JVM of its own.
 */
final class Host {
    /**
     * The negative codes are the phone's game keys; the digit keys use their character codes, 49
     * for '1' up to 55 for '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55;

    interface Condition {
        boolean holds();
    }

    private Host() {
    }

    static GameApp start() {
        // Later calls in the same JVM reuse the running MIDlet, so any helper can call start.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameApp)) {
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "GameApp"});
            // Waiting until state leaves 0 makes sure the loop has begun before any key is sent.
            waitFor("the MIDlet to start", () -> MainCanvas.instance != null && GameLoop.state != 0);
        }
        return (GameApp) MIDletBridge.getCurrentMIDlet();
    }

    static GameLoop gameLoop() {
        // GameLoop is itself a Thread, so it is looked up among all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof GameLoop) {
                return (GameLoop) t;
            }
        }
        throw new IllegalStateException("no game loop");
    }

    /** Polls every few milliseconds; the game ticks every 80 ms on a noisy machine. */
    static void waitFor(String what, Condition condition) {
        // The timeout is 30 seconds. The condition is tested before the first sleep, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the given number of the game's ticks in play (GameLoop.frame counts them). */
    static void ticks(int count) {
        // The target is fixed from frame as it is now. If frame is reset, as play sets it to 0,
        // the wait lasts until it counts past the target again.
        final int end = GameLoop.frame + count;
        waitFor(count + " ticks", () -> GameLoop.frame >= end);
    }

    static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        // A press counts as taken once readIndex has caught up with writeIndex, which keeps key
        // events in step with the game's ticks.
        waitFor("the press to be taken", () -> KeyEventQueue.readIndex == KeyEventQueue.writeIndex);
    }

    static void release(int key) {
        MainCanvas.instance.keyReleased(key);
        waitFor("the release to be taken", () -> KeyEventQueue.readIndex == KeyEventQueue.writeIndex);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Stops updates and waits until the loop rests in its sleep, so fields can be set safely. */
    static void pause() {
        // Clearing ready stops updates. The wait then finds the frame just above GameLoop.run in
        // the loop's stack, and accepts only when that call is a sleep, which shows the current
        // tick is over.
        GameLoop.ready = false;
        final Thread loop = gameLoop();
        waitFor("the loop to rest", () -> {
            StackTraceElement[] stack = loop.getStackTrace();
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameLoop") && stack[i].getMethodName().equals("run")) {
                    return stack[i - 1].getMethodName().startsWith("sleep");
                }
            }
            return false;
        });
    }

    static void resume() {
        GameLoop.ready = true;
    }

    /** From the splash or the title, to the title menu ready for keys. */
    static void title() {
        start();
        // State 1 is the splash, which fire skips.
        if (GameLoop.state == 1) {
            tap(FIRE);
        }
        // Passing frame 17 as well as reaching state 2 gives the title menu time to become ready
        // for keys.
        waitFor("the title menu", () -> GameLoop.state == 2 && GameLoop.frame > 17);
    }

    static void choose(int index) {
        title();
        // Down moves menuIndex one entry at a time until it reaches the wanted index; fire then
        // chooses that entry.
        while (gameLoop().menuIndex != index) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** 开始游戏, the intro skipped, the first area loaded and the chapter 1 dialog read. */
    static void newGame() {
        // When the intro already shows, only skipping it is left to do.
        if (GameLoop.state != 3) {
            choose(0);
            waitFor("the intro", () -> GameLoop.state == 3);
        }
        tap(RIGHT_SOFT);
        waitFor("the chapter dialog", () -> GameLoop.state == 5 && GameLoop.mode == 2 && GameLoop.subMode == 3);
        readDialog();
    }

    static void readDialog() {
        // Each fire pages on until play mode returns; with no dialog open, the method returns at
        // once.
        while (GameLoop.mode != 1) {
            tap(FIRE);
        }
    }

    /** A game in play, standing, in the given area, loaded by the game as when an exit is taken. */
    static void play(int area) {
        start();
        // A new game is started only when none is in play; otherwise the current game goes on.
        if (GameLoop.state != 5 || GameLoop.player == null) {
            newGame();
        }
        waitFor("play", () -> GameLoop.mode == 1 && GameLoop.player.state == 1);
        if (GameLoop.areaId != area) {
            pause();
            // The fields are set as an exit sets them: prevAreaId keeps the old area, mode 3 loads
            // the new one, and loading starts from phase 1 and frame 0.
            GameLoop.prevAreaId = GameLoop.areaId;
            GameLoop.areaId = (byte) area;
            GameLoop.mode = 3;
            GameLoop.phase = 1;
            GameLoop.frame = 0;
            resume();
            // Loading ends either in play or, when the area opens a chapter dialog, in subMode 3,
            // which readDialog then pages through.
            waitFor("area " + area, () -> GameLoop.mode == 1 || GameLoop.mode == 2 && GameLoop.subMode == 3);
            readDialog();
        }
    }

    /** Leaves no monster in the area, and marks every spawn point used so that none comes back. */
    static void clearMonsters() {
        pause();
        for (Monster monster : GameLoop.enemies) {
            if (monster != null) {
                monster.active = false;
            }
        }
        if (GameLoop.boss != null) {
            GameLoop.boss.active = false;
        }
        if (GameLoop.spawned != null) {
            Arrays.fill(GameLoop.spawned, true);
        }
        resume();
    }

    /** Puts a monster of the given type into enemy slot 0 at (x, y), with spawn point 0 as its zone. */
    static Monster monster(int type, int x, int y) {
        clearMonsters();
        pause();
        // The constructor gets y + 10, and spawn point 0 as the zone; the other byte arguments are
        // 0.
        GameLoop.enemies[0] = new Monster((short) x, (short) (y + 10), (byte) 0, (byte) 0, (byte) 0, (byte) type);
        resume();
        return GameLoop.enemies[0];
    }

    static void placePlayer(int x, int y, int direction) {
        pause();
        GameLoop.player.setPosition(x, y, direction);
        resume();
    }
}
