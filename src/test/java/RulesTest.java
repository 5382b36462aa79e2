import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs of play rest on, in a running level 1. */
public class RulesTest {
    @Test
    public void energyTakesDamageBeforeHealthAndOnlyFallsOverFiveTilesHurt() throws Exception {
        Phone.newGame();
        Phone.onGameThread(() -> {
            Phone.set("Hero", "energy", (short) 8);
            Phone.call("Hero", "takeDamage", (short) 15);
        });
        assertEquals(0, Phone.num("Hero", "energy"));
        assertEquals(93, Phone.num("Hero", "health"));
        Phone.onGameThread(() -> {
            Phone.set("Hero", "state", (byte) 7);
            Phone.set("Hero", "fallDistance", (short) (5 * 16 + 15));
            Phone.call("Hero", "land");
        });
        assertEquals(93, Phone.num("Hero", "health"));
        Phone.onGameThread(() -> {
            Phone.set("Hero", "state", (byte) 7);
            Phone.set("Hero", "fallDistance", (short) (8 * 16));
            Phone.call("Hero", "land");
        });
        assertEquals(63, Phone.num("Hero", "health"));
    }

    @Test
    public void weaponChoiceSkipsUnownedAndEmptyWeapons() throws Exception {
        Phone.newGame();
        short[] tiles = (short[]) Phone.get("Hero", "tiles");
        Phone.onGameThread(() -> {
            java.util.Arrays.fill(tiles, (short) 0);
            tiles[0] = (short) 0x8000; // owned, empty
            tiles[1] = 5; // ammo, not owned
            tiles[2] = (short) (0x8000 | 3);
            tiles[5] = (short) (0x8000 | 1);
            Phone.set("Hero", "weaponIndex", (byte) 0);
        });
        Phone.onGameThread(() -> {
            // the first call only moves to the next usable weapon
            assertFalse((Boolean) Phone.call("Hero", "checkWeapon"));
            assertEquals(2, Phone.num("Hero", "weaponIndex"));
            assertTrue((Boolean) Phone.call("Hero", "checkWeapon"));
        });
        Phone.tap('#');
        assertEquals(5, Phone.num("Hero", "weaponIndex"));
        Phone.tap('#');
        // owned but empty still takes the switch keys' turn
        assertEquals(0, Phone.num("Hero", "weaponIndex"));
        Phone.tap('*');
        assertEquals(5, Phone.num("Hero", "weaponIndex"));
        Phone.onGameThread(() -> java.util.Arrays.fill(tiles, (short) 0));
        Phone.tap('#');
        assertEquals(8, Phone.num("Hero", "weaponIndex"));
    }

    @Test
    public void saveGameKeepsEachLevelsSlot() throws Exception {
        Phone.newGame();
        Phone.onGameThread(() -> {
            for (int level = 2; level <= 6; level++) {
                Phone.set("GameCanvas", "level", (byte) level);
                Phone.set("Hero", "energy", (short) (10 * level));
                Phone.set("Hero", "health", (short) (level + 1));
                Phone.call("GameCanvas", "saveGame");
            }
            for (int level = 6; level >= 2; level--) {
                Phone.set("GameCanvas", "level", (byte) level);
                Phone.call("GameCanvas", "loadGame");
                assertEquals(10 * level, Phone.num("Hero", "energy"));
                assertEquals(level + 1, Phone.num("Hero", "health"));
            }
            Phone.set("GameCanvas", "level", (byte) 1);
        });
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 2, 2, 4, 4));
    }

    @Test
    public void walkingEnemyTurnsAtAWall() throws Exception {
        Phone.newGame();
        // out of view it neither thinks nor shoots, it only walks: left from column 31
        Object walker = ((Object[]) Phone.get("GameCanvas", "enemies"))[1];
        assertTrue(Phone.num(walker, "vx") < 0);
        assertTrue(Phone.await(() -> Phone.num(walker, "vx") > 0, 400));
        // the steering cell of column 28 sends it back
        assertTrue(Phone.num(walker, "tileX") <= 29);
        // the wall of column 35 turns it again
        assertTrue(Phone.await(() -> Phone.num(walker, "vx") < 0, 400));
        assertEquals(32, Phone.num(walker, "tileX"));
    }
}
