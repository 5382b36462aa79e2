/*
 * Checks GameCanvas's screen queue rules directly, and its text loader through the running MIDlet.
 * The queue is three ints used as twelve byte slots, the lowest byte of screenQueue first.
 * queueScreen fills the next free byte, and processScreen runs the head and shifts every byte down
 * one place when that screen ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenQueueTest {
    @Test
    public void queueKeepsOrderAndSpillsIntoTheSecondAndThirdWords() {
        // the rules alone, on this JVM's own copy of GameCanvas: no MIDlet runs here
        GameCanvas.screenQueue = GameCanvas.screenQueueNext = GameCanvas.screenQueueLast = 0;
        // Twelve ids, 12 to 23, fill all three words: 12 to 15 go in screenQueue, 16 to 19 in
        // screenQueueNext and 20 to 23 in screenQueueLast.
        GameCanvas.queueScreen(12);
        for (int id = 13; id <= 23; id++) {
            GameCanvas.queueScreen(id);
        }
        assertEquals(12 | 13 << 8 | 14 << 16 | 15 << 24, GameCanvas.screenQueue);
        assertEquals(16 | 17 << 8 | 18 << 16 | 19 << 24, GameCanvas.screenQueueNext);
        assertEquals(20 | 21 << 8 | 22 << 16 | 23 << 24, GameCanvas.screenQueueLast);
        // screen 12 (unload graphics) ends at once and the queue moves down a byte
        assertTrue(GameCanvas.processScreen(null));
        // After the shift, 16 moves from the next word into the first word's top byte and 20
        // likewise, and the last word's top byte is left 0.
        assertEquals(13 | 14 << 8 | 15 << 16 | 16 << 24, GameCanvas.screenQueue);
        assertEquals(17 | 18 << 8 | 19 << 16 | 20 << 24, GameCanvas.screenQueueNext);
        assertEquals(21 | 22 << 8 | 23 << 16, GameCanvas.screenQueueLast);
        GameCanvas.screenQueue = GameCanvas.screenQueueNext = GameCanvas.screenQueueLast = 0;
        GameCanvas.queueScreen(12);
        GameCanvas.queueScreen(0xC3);
        assertTrue(GameCanvas.processScreen(null));
        // a dialog byte (0xC0 | n) turns into the dialog screen 17 for dialog n
        assertTrue(!GameCanvas.processScreen(null));
        // Once 0xC3 is at the head, processScreen returns false and the queue holds screen 17
        // alone, with dialogId 3.
        assertEquals(0x11, GameCanvas.screenQueue);
        assertEquals(3, GameCanvas.dialogId);
    }

    @Test
    public void loadTextsReadsTheLinesOfATextResource() throws Exception {
        Phone.start();
        // The menu text read this way has six non-empty lines, and every lower-cased character of
        // each line comes from the set below.
        String[] menu = (String[]) Phone.call("GameCanvas", "loadTexts", "/h", (byte) 51);
        assertEquals(6, menu.length);
        for (String line : menu) {
            assertTrue(line.length() > 0);
            for (char ch : line.toLowerCase().toCharArray()) {
                assertTrue(line, "abvgdewzijklmnoprstufhcx[]^~&@_0123456789!-.,?'\" #*".indexOf(ch) >= 0);
            }
        }
        // A missing resource returns null rather than throwing.
        assertNull(Phone.call("GameCanvas", "loadTexts", "/missing", (byte) 51));
    }
}
