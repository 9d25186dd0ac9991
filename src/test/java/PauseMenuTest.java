/*
 * Goes through the pause menu's entries from the top: resume, save, two screens that the right
 * soft key leaves (states 6 and 7), and back to the title (state 2). Record 1 of store s3 is read
 * to check that both saving and leaving store the gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseMenuTest {
    /**
     * Opens the pause menu, moves down index times and picks with key 5, so index 0 is the top
     * entry.
     */
    private static void pauseMenu(int index) {
        Host.tap(Host.LEFT_SOFT);
        assertEquals(2, GameLoop.mode);
        assertEquals(1, GameLoop.subMode);
        for (int i = 0; i < index; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.KEY_5);
    }

    private static byte[] save() throws Exception {
        // Opening with false makes this throw if no save has created s3 yet.
        RecordStore store = RecordStore.openRecordStore("s3", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void resumeSaveHelpAboutAndBackToTheTitle() throws Exception {
        Host.play(0);
        pauseMenu(0);
        assertEquals(1, GameLoop.mode);

        Player.gold = 1234;
        pauseMenu(1);
        // The record is read only after saving has turned on and back off.
        Host.waitFor("存档成功", () -> Host.gameLoop().saving);
        Host.waitFor("the save", () -> !Host.gameLoop().saving);
        byte[] record = save();
        // The record holds 188 bytes. The gold is an int at byte 10, after a 2-byte short and 8
        // skipped bytes.
        assertEquals(84 + 99 + 5, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(Player.playerX, in.readShort());
        in.skipBytes(2 + 1 + 1 + 2 + 2);
        assertEquals(1234, in.readInt());
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(1, GameLoop.mode);

        pauseMenu(2);
        assertEquals(6, GameLoop.state);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(5, GameLoop.state);
        assertEquals(1, GameLoop.mode);
        pauseMenu(3);
        assertEquals(7, GameLoop.state);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(5, GameLoop.state);

        Player.gold = 4321;
        pauseMenu(4);
        assertEquals(2, GameLoop.state);
        assertTrue(GameLoop.player == null);
        in = new DataInputStream(new ByteArrayInputStream(save()));
        // 2 + 2 + 1 + 1 + 2 + 2 = 10 reaches the same gold offset as the short and skip above.
        in.skipBytes(2 + 2 + 1 + 1 + 2 + 2);
        assertEquals(4321, in.readInt());
    }
}
