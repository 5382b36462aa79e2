/*
 * Drives the main menu and its screens by key taps: bar wrapping, the options toggles and their
 * storage, help scrolling, the still About screen and the level list with one level opened. Each
 * test starts from the main menu and reads GameCanvas statics, the bar position mostly from
 * screenCounter, through num.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads a GameCanvas static as an int. Booleans come back as 1 or 0, which is how musicOn,
     * effectsOn and fastMode are compared below.
     */
    private static int num(String name) throws Exception {
        return Phone.num("GameCanvas", name);
    }

    @Test
    public void mainMenuBarWrapsAtBothEnds() throws Exception {
        Phone.mainMenu();
        assertEquals(0, num("screenCounter"));
        Phone.tap(Phone.UP);
        // The bar has six items, indices 0 to 5. UP from 0 wraps to 5 and DOWN from 5 wraps back
        // to 0.
        assertEquals(5, num("screenCounter"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, num("screenCounter"));
    }

    @Test
    public void optionsToggleAndBackSavesThemForTheNextStart() throws Exception {
        Phone.mainMenu();
        Phone.choose(2);
        assertTrue(Phone.await(() -> Phone.showing(12), 50));
        Object melody = Phone.call("MusicPlayer", "getInstance");
        Phone.tap(Phone.FIRE);
        assertEquals(0, num("musicOn"));
        // the melody stops and waits to be played again
        assertEquals(true, melody.getClass().getField("shouldPlay").get(melody));
        // The options rows run music, effects, fast mode, then Back. Starting on music, two DOWN
        // and FIRE pairs turn effects off and fast mode on, and a third pair picks Back.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(0, num("effectsOn"));
        assertEquals(1, num("fastMode"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 100));
        // The two fields are first set opposite to what was saved, so the asserts after
        // loadSettings can pass only on values read back from storage.
        Phone.set("GameCanvas", "musicOn", true);
        Phone.set("GameCanvas", "fastMode", false);
        Phone.call("GameCanvas", "loadSettings");
        assertEquals(0, num("musicOn"));
        assertEquals(0, num("effectsOn"));
        assertEquals(1, num("fastMode"));
        assertEquals(1, num("openedLevels"));

        Phone.choose(2);
        assertTrue(Phone.await(() -> Phone.showing(12), 50));
        Phone.tap(Phone.FIRE);
        assertEquals(1, num("musicOn"));
        assertEquals(false, melody.getClass().getField("shouldPlay").get(melody));
        // UP from the music row wraps the bar to Back, so this FIRE leaves with music on again.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 100));
    }

    @Test
    public void helpScrollsWithItsBarAndFireGoesBack() throws Exception {
        Phone.mainMenu();
        Phone.choose(3);
        assertTrue(Phone.await(() -> Phone.showing(14), 50));
        // Unlike the main menu bar, UP at the top stays at 0 here.
        Phone.tap(Phone.UP);
        assertEquals(0, num("screenIndex"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(2, num("screenIndex"));
        int lines = ((String[]) Phone.get("GameCanvas", "menuTexts")).length;
        for (int n = 0; n < lines; n++) {
            Phone.tap(Phone.DOWN);
        }
        // clamped so the last line stays on the last row
        assertEquals(lines - 1 - num("screenOffset"), num("screenIndex"));
        Phone.tap(Phone.UP);
        assertEquals(lines - 2 - num("screenOffset"), num("screenIndex"));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 100));
    }

    @Test
    public void aboutStandsStillUntilFire() throws Exception {
        Phone.mainMenu();
        Phone.choose(4);
        assertTrue(Phone.await(() -> Phone.showing(15), 50));
        Phone.frames(60);
        assertEquals(15, num("screenType"));
        assertEquals(0, num("screenCounter"));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 100));
    }

    @Test
    public void levelSelectShowsBackAloneWhileOneLevelIsOpened() throws Exception {
        Phone.mainMenu();
        Phone.choose(1);
        assertTrue(Phone.await(() -> Phone.showing(19), 50));
        Phone.tap(Phone.DOWN);
        assertEquals(0, num("screenCounter"));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inMainMenu, 100));
    }
}
