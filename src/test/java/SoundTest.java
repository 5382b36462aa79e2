/*
 * Checks that sound files opened through ScreenManager match the raw resource bytes, and that
 * playing a track creates a music or effect player only while effects are on. playAndWait starts a
 * track, then waits for its play thread so the player fields are settled before they are asserted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class SoundTest {
    /**
     * Copies the stream one byte at a time until -1, so that two streams can be compared as whole
     * arrays.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int read; (read = in.read()) != -1;) {
            out.write(read);
        }
        return out.toByteArray();
    }

    private static void playAndWait(int track) throws Exception {
        Phone.call("ScreenManager", "playTrack", track);
        Thread thread = (Thread) Phone.get("ScreenManager", "playThread");
        // The wait is capped at 5000 ms; if the thread is still running, the test goes on anyway.
        thread.join(5000);
    }

    @Test
    public void tracksReachThePlayerOnlyWhileEffectsAreOn() throws Exception {
        Phone.mainMenu();
        byte[] boom = read(SoundTest.class.getResourceAsStream("/sndboom"));
        // the explosion (track 20) is served from memory, filled at the start
        assertArrayEquals(boom, read((InputStream) Phone.call("ScreenManager", "openSound", "/sndboom", -1)));
        assertArrayEquals(read(SoundTest.class.getResourceAsStream("/sndgmovr")),
                read((InputStream) Phone.call("ScreenManager", "openSound", "/sndgmovr", -1)));

        Phone.set("GameCanvas", "effectsOn", false);
        // The player is cleared first, so a null afterwards shows that playTrack created nothing
        // while effects were off.
        Phone.set("ScreenManager", "musicPlayer", null);
        playAndWait(4);
        assertNull(Phone.get("ScreenManager", "musicPlayer"));
        Phone.set("GameCanvas", "effectsOn", true);
        playAndWait(4);
        assertNotNull(Phone.get("ScreenManager", "musicPlayer"));
        // The effect player is cleared in the same way, so that a non-null value proves track 20
        // built a new one.
        Phone.set("ScreenManager", "effectPlayer", null);
        playAndWait(20);
        assertNotNull(Phone.get("ScreenManager", "effectPlayer"));
    }
}
