import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsWithTheStartScreensQueued() throws Exception {
        Phone.start();
        assertNotNull(Phone.get("Breaking", "engine"));
        // splash (27, or 1 once running), then logos 28, splash image 14 and the main menu 20
        assertEquals(28 | 14 << 8 | 20 << 16, Phone.num("GameCanvas", "screenQueue") >>> 8);
    }
}
