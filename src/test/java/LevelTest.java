/*
 * Plays through level changes from end to end: finishing level 1 into level 2, dying on level 1,
 * and leaving level 6 into the ending. Each test starts from the main menu through Phone and moves
 * the hero by writing its fields on the game's event thread. It then follows the screen type,
 * dialog ids, stored settings and the hero's saved state through GameCanvas and Hero statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void exitSavesOpensAndLoadsTheNextLevelThatLevelSelectThenLists() throws Exception {
        Phone.newGame();
        // Level 1 starts the hero at column 3, so 30 more columns put it at 33, one short of the
        // exit column 34 it then walks into.
        Phone.carryHero(30);
        Phone.walkTo(Phone.RIGHT, 34);
        // level 1's exit opens its dialog before the next level loads
        assertTrue(Phone.await(() -> Phone.showing(6), 50));
        assertEquals(3, Phone.num("GameCanvas", "dialogId"));
        Phone.playOn();
        assertEquals(2, Phone.num("GameCanvas", "level"));
        assertEquals("the mine", Phone.get("GameCanvas", "levelName"));
        int energy = Phone.num("Hero", "energy");
        // Forces the in-memory count back to 1, so the 2 that loadSettings reads can only come
        // from storage written when the exit opened level 2.
        Phone.set("GameCanvas", "openedLevels", (byte) 1);
        Phone.call("GameCanvas", "loadSettings");
        assertEquals(2, Phone.num("GameCanvas", "openedLevels"));

        Phone.mainMenu();
        Phone.choose(1);
        assertTrue(Phone.await(() -> Phone.showing(19), 50));
        // level 2 and Back
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num("GameCanvas", "screenCounter"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("GameCanvas", "screenCounter"));
        // Overwrites the live energy, so the equality below holds only if choosing level 2 loads
        // the state saved as level 1 was left.
        Phone.set("Hero", "energy", (short) 77);
        Phone.tap(Phone.FIRE);
        Phone.playOn();
        assertEquals(2, Phone.num("GameCanvas", "level"));
        // the hero's state saved for level 2
        assertEquals(energy, Phone.num("Hero", "energy"));
    }

    @Test
    public void deathPlaysItsFramesAndTheGameOverTuneThenTheMainMenu() throws Exception {
        Phone.newGame();
        Phone.set("Hero", "health", (short) 10);
        Phone.carryHero(13);
        assertTrue(Phone.await(() -> Phone.num("Hero", "dying") == 1, 100));
        assertTrue(Phone.await(() -> Phone.num("Hero", "overlayFrame") == 32, 100));
        assertEquals(4, Phone.num("ScreenManager", "trackId"));
        assertTrue(Phone.await(Phone::inMainMenu, 600));
    }

    @Test
    public void leavingLevelSixRunsTheEnding() throws Exception {
        Phone.mainMenu();
        // as level 5's exit leaves it: level 6 opened, the hero's state saved for it
        Phone.onGameThread(() -> {
            Phone.set("GameCanvas", "level", (byte) 6);
            Phone.set("Hero", "health", (short) 100);
            Phone.call("GameCanvas", "saveGame");
            Phone.set("GameCanvas", "openedLevels", (byte) 6);
        });
        Phone.choose(1);
        assertTrue(Phone.await(() -> Phone.showing(19), 50));
        // With six levels opened the list runs from level 2 to level 6, then Back. Four steps down
        // from level 2 therefore reach level 6.
        Phone.choose(4);
        Phone.playOn();
        assertEquals(6, Phone.num("GameCanvas", "level"));
        Phone.carryHero(30);
        Phone.walkTo(Phone.RIGHT, 34);
        assertTrue(Phone.await(() -> Phone.showing(18), 1000));
        assertEquals(7, Phone.num("GameCanvas", "level"));
        // the helicopter lands and its dialog opens
        assertTrue(Phone.await(() -> Phone.num("GameCanvas", "dialogId") == 0, 400));
        for (int n = 0; n < 20 && Phone.num("GameCanvas", "dialogId") == 0; n++) {
            Phone.tap('0');
            Phone.frames(20);
        }
        // the hero boards and the helicopter lifts off
        assertTrue(Phone.await(() -> Phone.num("GameCanvas", "heliSpeed") == -1, 300));
        assertTrue(Phone.await(() -> Phone.num("GameCanvas", "heliY") < -62, 400));
        Phone.frames(10);
        assertTrue(Phone.showing(18));
        // FIRE leaves screen 18 for screen 15, the same type the About item shows, with level past
        // 6.
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(() -> Phone.showing(15), 100));
        assertTrue(Phone.num("GameCanvas", "level") > 6);
        // the end credits scroll up and end by themselves, keys or not
        int[] scroll = new int[1];
        // screenCounter is sampled between frames and compared after a FIRE tap. A smaller value
        // shows the credits kept scrolling rather than FIRE ending them.
        Phone.onGameThread(() -> scroll[0] = Phone.num("GameCanvas", "screenCounter"));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.num("GameCanvas", "screenCounter") < scroll[0]);
        assertTrue(Phone.await(() -> Phone.showing(16), 800));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 300));
    }
}
