/**
 * Ring buffer of key events; when full, the oldest event is dropped.
 */
public final class KeyEventQueue {
    public static int[] eventTypes;
    public static int[] keyCodes;
    public static int readIndex;
    public static int writeIndex;

    static {
        KeyEventQueue.eventTypes = new int[10];
        KeyEventQueue.keyCodes = new int[10];
        KeyEventQueue.readIndex = 0;
        KeyEventQueue.writeIndex = 0;
    }

    public static void push(final int eventType, final int keyCode) {
        KeyEventQueue.eventTypes[KeyEventQueue.writeIndex] = eventType;
        KeyEventQueue.keyCodes[KeyEventQueue.writeIndex] = keyCode;
        ++KeyEventQueue.writeIndex;
        if (KeyEventQueue.writeIndex > KeyEventQueue.eventTypes.length - 1) {
            KeyEventQueue.writeIndex = 0;
        }
        // Write has caught up with read, so the oldest event is dropped, its slot marked empty, and
        // read advances; at most 9 of the 10 slots hold unread events.
        if (KeyEventQueue.writeIndex == KeyEventQueue.readIndex) {
            KeyEventQueue.eventTypes[KeyEventQueue.readIndex] = 0;
            ++KeyEventQueue.readIndex;
            if (KeyEventQueue.readIndex > KeyEventQueue.eventTypes.length - 1) {
                KeyEventQueue.readIndex = 0;
            }
        }
    }

    /**
     * Type 0 marks an empty slot, so popping an empty queue does nothing and pushed types must be
     * nonzero. With advance false the slot is cleared but read stays on it.
     */
    public static void pop(final boolean advance) {
        if (KeyEventQueue.eventTypes[KeyEventQueue.readIndex] != 0) {
            KeyEventQueue.eventTypes[KeyEventQueue.readIndex] = 0;
            if (advance) {
                ++KeyEventQueue.readIndex;
                if (KeyEventQueue.readIndex > KeyEventQueue.eventTypes.length - 1) {
                    KeyEventQueue.readIndex = 0;
                }
            }
        }
    }
}
