/*
 * Pushes twelve events into KeyEventQueue's ring of ten slots and reads them back with pop. It
 * checks that overflow drops the oldest events and that readIndex equals writeIndex once the queue
 * is drained.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyEventQueueTest {
    @Test
    public void aFullQueueDropsItsOldestEvents() {
        for (int code = 0; code < 12; code++) {
            // Twelve pushes are three more than the nine unread events the ring can hold.
            KeyEventQueue.push(1, code);
        }
        // Ten slots hold at most nine unread events: codes 0 to 2 are gone.
        for (int code = 3; code < 12; code++) {
            assertEquals(code, KeyEventQueue.keyCodes[KeyEventQueue.readIndex]);
            KeyEventQueue.pop(true);
        }
        assertEquals(KeyEventQueue.writeIndex, KeyEventQueue.readIndex);
        // The dropped slot counts as empty, so popping the drained queue does nothing.
        KeyEventQueue.pop(true);
        assertEquals(KeyEventQueue.writeIndex, KeyEventQueue.readIndex);
    }
}
