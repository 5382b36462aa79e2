/*
 * Calls Hero and GameCanvas methods directly, with fields set first, to pin down single rules of
 * play. The rules are damage and fall damage, weapon switching, per-level save slots, rectangle
 * overlap, an enemy's turning, tile redraws, and single-target hits. Setups run through
 * onGameThread, between two frames, and an assert failing inside one reaches the test through the
 * exception onGameThread rethrows. rectsOverlap is called on this JVM's own GameCanvas class, not
 * through the MIDlet's loader.
 */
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
            // Energy 8 absorbs the first 8 of the 15 damage and health takes the other 7, so 100
            // becomes 93.
            Phone.set("Hero", "energy", (short) 8);
            Phone.call("Hero", "takeDamage", (short) 15);
        });
        assertEquals(0, Phone.num("Hero", "energy"));
        assertEquals(93, Phone.num("Hero", "health"));
        Phone.onGameThread(() -> {
            Phone.set("Hero", "state", (byte) 7);
            // 5 × 16 + 15 = 95 px, just under six tiles, costs nothing. The 128 px fall, eight
            // tiles, costs 30 health and takes 93 down to 63.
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
        // This is the live array, so the writes below change the hero's weapons directly.
        short[] weaponAmmo = (short[]) Phone.get("Hero", "weaponAmmo");
        Phone.onGameThread(() -> {
            java.util.Arrays.fill(weaponAmmo, (short) 0);
            weaponAmmo[0] = (short) 0x8000; // owned, empty
            weaponAmmo[1] = 5; // ammo, not owned
            weaponAmmo[2] = (short) (0x8000 | 3);
            weaponAmmo[5] = (short) (0x8000 | 1);
            Phone.set("Hero", "weaponIndex", (byte) 0);
        });
        // Weapon 0 is owned but empty, and weapon 1 has ammo but is not owned. So weapon 2 is the
        // first usable one that checkWeapon moves to.
        Phone.onGameThread(() -> {
            // the first call only moves to the next usable weapon
            assertFalse((Boolean) Phone.call("Hero", "checkWeapon"));
            assertEquals(2, Phone.num("Hero", "weaponIndex"));
            assertTrue((Boolean) Phone.call("Hero", "checkWeapon"));
        });
        // '#' steps from 2 past the cleared 3 and 4 to 5, then wraps from 5 to the owned, empty 0.
        // '*' steps back from 0 to 5.
        Phone.tap('#');
        assertEquals(5, Phone.num("Hero", "weaponIndex"));
        Phone.tap('#');
        // owned but empty still takes the switch keys' turn
        assertEquals(0, Phone.num("Hero", "weaponIndex"));
        Phone.tap('*');
        assertEquals(5, Phone.num("Hero", "weaponIndex"));
        // With every entry cleared, no weapon is left to take, and '#' ends on index 8.
        Phone.onGameThread(() -> java.util.Arrays.fill(weaponAmmo, (short) 0));
        Phone.tap('#');
        assertEquals(8, Phone.num("Hero", "weaponIndex"));
    }

    @Test
    public void saveGameKeepsEachLevelsSlot() throws Exception {
        Phone.newGame();
        Phone.onGameThread(() -> {
            // Level n saves energy 10n and health n + 1, so each slot holds values no other level
            // has. Loading from 6 down to 2 shows that no later save overwrote an earlier slot.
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
        // Read as x, y, width, height: a 10-wide rectangle at 0 ends where one starting at 10
        // begins, which is no overlap. Sharing the single pixel at 9,9, or lying fully inside, is
        // an overlap.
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

    @Test
    public void aChangedCellRedrawsAtTheMapsLeftEdgeAndAmongElevenItemsInView() throws Exception {
        Phone.newGame();
        int mapHeight = Phone.num("GameCanvas", "mapHeight");
        short[] map = (short[]) Phone.get("GameCanvas", "map");
        assertEquals(0, Phone.num("GameCanvas", "viewColumn"));
        // Cells are indexed column × mapHeight + row. So 1 is column 0, row 1, and 5 × mapHeight +
        // 1 is column 5, row 1. The test passes if neither redraw throws.
        Phone.onGameThread(() -> {
            // column 0, row 1, with the view at the map's left edge
            Phone.call("GameCanvas", "redrawTile", 1);
            // a full redraw meets eleven health pickups
            for (int column = 1; column <= 11; column++) {
                map[column * mapHeight + 1] = (short) 0x80;
            }
            // Columns 1 to 11 of row 1 now each hold 0x80, the health pickup value, so this redraw
            // meets eleven items in view.
            Phone.call("GameCanvas", "redrawTile", 5 * mapHeight + 1);
        });
    }

    /**
     * Puts an enemy at map x with no draw offsets, at y 100, level with the hero, and marks it in
     * range for the hit check.
     */
    private static void place(Object enemy, int x) throws Exception {
        enemy.getClass().getField("x").set(enemy, (short) x);
        enemy.getClass().getField("offsetX").set(enemy, (byte) 0);
        enemy.getClass().getField("y").set(enemy, (short) 100);
        enemy.getClass().getField("offsetY").set(enemy, (byte) 0);
        enemy.getClass().getField("inRangeX").set(enemy, true);
    }

    @Test
    public void aSingleTargetHitTakesTheEnemyNearestTheHeroOnScreen() throws Exception {
        Phone.newGame();
        Object[] enemies = (Object[]) Phone.get("GameCanvas", "enemies");
        int hp0 = Phone.num(enemies[0], "hp"), hp1 = Phone.num(enemies[1], "hp");
        Phone.onGameThread(() -> {
            // the view scrolled 8 px into a tile: the hero at 100 stands 14 px from the one seen at
            // 86 and 10 px from the one seen at 110, both in the hit box
            Phone.set("GameCanvas", "fineX", (byte) 8);
            Phone.set("GameCanvas", "fineY", (byte) 0);
            place(enemies[0], 94);
            place(enemies[1], 118);
            Phone.set("Hero", "posX", (short) 100);
            Phone.set("Hero", "posY", (short) 100);
            Phone.set("Hero", "facing", 0);
            // A hit box 60 px wide starting 20 px left of the hero covers both enemies. Passing
            // false to hitTargets must still hit only one of them.
            Phone.set("Hero", "drawXOffset", (byte) -20);
            Phone.set("Hero", "spriteOffsetY", (byte) 0);
            Phone.set("Hero", "attackWidth", (short) 60);
            Phone.set("Hero", "attackHeight", (short) 30);
            Phone.set("Hero", "currentDamage", (byte) 1);
            Phone.call("Hero", "hitTargets", false);
        });
        // Enemy 0, 14 px away, keeps its hp, while enemy 1, 10 px away, loses the 1 point of
        // currentDamage.
        assertEquals(hp0, Phone.num(enemies[0], "hp"));
        assertEquals(hp1 - 1, Phone.num(enemies[1], "hp"));
    }
}
