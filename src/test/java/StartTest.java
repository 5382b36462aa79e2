/*
 * Starts the game and follows the screens from the splash through the logo to the main menu, then
 * checks the menu size and the state of the melody.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashWaitsForFireThenLogosThenTheMainMenuWithItsMelody() throws Exception {
        Phone.start();
        assertNotNull(Phone.get("Breaking", "engine"));
        // after the splash: logos 28, the splash image 14 and the main menu 20
        assertEquals(28 | 14 << 8 | 20 << 16, Phone.num("GameCanvas", "screenQueue") >>> 8);
        Phone.frames(100);
        // After 100 frames with no input the splash (16) is still showing.
        assertEquals(16, Phone.num("GameCanvas", "screenType"));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(() -> Phone.showing(17), 20));
        // the logo stays 70 frames
        Phone.frames(30);
        // Thirty frames later the logo (17) still shows.
        assertEquals(17, Phone.num("GameCanvas", "screenType"));
        assertTrue(Phone.await(Phone::inMainMenu, 200));
        assertEquals(6, ((String[]) Phone.get("GameCanvas", "menuTexts")).length);
        assertEquals(1, Phone.num("MusicPlayer", "looping"));
        Object player = Phone.call("MusicPlayer", "getInstance");
        assertEquals(false, player.getClass().getField("shouldPlay").get(player));
    }
}
