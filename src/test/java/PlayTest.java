/*
 * Plays level 1 by keys and by carrying the hero along its row: the loading screen, walking,
 * climbing, falling and jumping, pickups, hurting tiles and the trap, enemies that shoot and die,
 * dialogs and the soft-key screens. Each test begins a fresh game through Phone and checks Hero,
 * GameCanvas and enemy fields and map cells after the game's own frames have run. Columns in the
 * asserts are absolute columns of level 1, reached from start column 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Each weaponAmmo entry keeps its count in the low 15 bits, and its top bit, which makes the
     * short negative, marks ownership. Masking with 0x7fff leaves the count alone.
     */
    private static int ammo(int weapon) throws Exception {
        return ((short[]) Phone.get("Hero", "weaponAmmo"))[weapon] & 0x7fff;
    }

    private static Object enemy(int n) throws Exception {
        return ((Object[]) Phone.get("GameCanvas", "enemies"))[n];
    }

    @Test
    public void newGameShowsTheLoadingScreenThenPlaysLevelOne() throws Exception {
        Phone.mainMenu();
        Phone.choose(0);
        assertTrue(Phone.await(() -> Phone.showing(10) && Phone.get("GameCanvas", "loaderThread") != null, 50));
        Phone.frames(20);
        // the loading screen stays while the level loads on its own thread
        assertEquals(10, Phone.num("GameCanvas", "screenType"));
        // level 1's start opens its dialog
        assertTrue(Phone.await(() -> Phone.showing(6), 400));
        Phone.playOn();
        assertEquals(1, Phone.num("GameCanvas", "level"));
        assertEquals("the cave", Phone.get("GameCanvas", "levelName"));
        // Column 3 is the base that every carryHero count in these tests adds to.
        assertEquals(3, Phone.heroColumn());
        assertEquals(100, Phone.num("Hero", "health"));
    }

    @Test
    public void heroWalksClimbsFallsAndJumps() throws Exception {
        Phone.newGame();
        Phone.walkTo(Phone.RIGHT, 5);
        assertEquals(5, Phone.heroColumn());
        // Cells run column by column, mapHeight per column, so tileIndex modulo mapHeight is the
        // hero's row. Column 5 stands at the foot of a ladder.
        int row = Phone.num("Hero", "tileIndex") % Phone.num("GameCanvas", "mapHeight");
        Phone.press(Phone.UP);
        assertTrue(Phone.await(() -> Phone.num("Hero", "state") == 8, 10));
        assertTrue(Phone.await(() -> Phone.num("Hero", "state") == 0, 300));
        Phone.release(Phone.UP);
        // on top of the ladder, five rows up
        assertEquals(row + 5, Phone.num("Hero", "tileIndex") % Phone.num("GameCanvas", "mapHeight"));
        Phone.walkTo(Phone.RIGHT, 9);
        // Walking off the ladder top at column 9 gives state 7, the state Hero.land ends in
        // RulesTest. The hero comes back down to the starting row.
        assertTrue(Phone.await(() -> Phone.num("Hero", "state") == 7, 50));
        assertTrue(Phone.await(() -> Phone.num("Hero", "state") == 0, 100));
        assertEquals(row, Phone.num("Hero", "tileIndex") % Phone.num("GameCanvas", "mapHeight"));
        // five rows is no fall damage
        assertEquals(100, Phone.num("Hero", "health"));
        int posY = Phone.num("Hero", "posY");
        // The 1 key jumps: posY is lower after the tap and back at its old value once state
        // returns to 0.
        Phone.tap('1');
        assertTrue(Phone.num("Hero", "posY") < posY);
        assertTrue(Phone.await(() -> Phone.num("Hero", "state") == 0, 100));
        assertEquals(posY, Phone.num("Hero", "posY"));
    }

    @Test
    public void pickupsGiveEnergyAWeaponAndAmmo() throws Exception {
        Phone.newGame();
        // Weapon 0's count before the pickups between columns 10 and 12, which should add 9 twice.
        int ammo = ammo(0);
        Phone.carryHero(7);
        Phone.walkTo(Phone.RIGHT, 12);
        assertEquals(10, Phone.num("Hero", "energy"));
        // A negative short means the top bit is set, so the pickup made weapon 0 owned.
        assertTrue(((short[]) Phone.get("Hero", "weaponAmmo"))[0] < 0);
        assertEquals(ammo + 9 + 9, ammo(0));
        assertEquals(0, Phone.cell(11, 1));
        assertEquals(0, Phone.cell(12, 1));
    }

    @Test
    public void hurtingTilesHurtHealthMendsAndTheTrapBurstsOnce() throws Exception {
        Phone.newGame();
        Phone.carryHero(13);
        // Column 16 lies on hurting tiles that take health to 80 or less. Walking on to column 19
        // takes a health pickup, whose cell in row 1 then clears.
        assertTrue(Phone.await(() -> Phone.num("Hero", "health") <= 80, 100));
        int hurt = Phone.num("Hero", "health");
        Phone.walkTo(Phone.RIGHT, 19);
        assertEquals(0, Phone.cell(19, 1));
        assertTrue(Phone.num("Hero", "health") > hurt);
        // From 19, carrying the hero 3 columns and stepping once reaches column 23. There the trap
        // takes exactly 15 health and writes 0x7f into row 0 of its column, and secondBoss is
        // awaited back to null.
        Phone.carryHero(3);
        int health = Phone.num("Hero", "health");
        Phone.walkTo(Phone.RIGHT, 23);
        assertTrue(Phone.await(() -> Phone.num("Hero", "health") == health - 15, 60));
        assertEquals(0x7f, Phone.cell(23, 0));
        assertTrue(Phone.await(() -> Phone.get("GameCanvas", "secondBoss") == null, 60));
        Phone.walkTo(Phone.LEFT, 22);
        Phone.walkTo(Phone.RIGHT, 23);
        // a spent trap stays a plain tile
        assertFalse(Phone.await(() -> Phone.get("GameCanvas", "secondBoss") != null, 30));
    }

    @Test
    public void enemyFacesAndShootsTheHero() throws Exception {
        Phone.newGame();
        Phone.carryHero(21);
        assertTrue(Phone.await(() -> Phone.num("Hero", "health") < 100, 400));
        assertEquals(2, Phone.num(enemy(0), "facing"));
    }

    @Test
    public void weaponHitsAnEnemyThatDiesAndLeavesATile() throws Exception {
        Phone.newGame();
        Phone.carryHero(8);
        Phone.walkTo(Phone.RIGHT, 13);
        // Each '#' tap steps the weapon choice. Up to eight taps bring it round to weapon 0, the
        // weapon the pickups stocked.
        for (int n = 0; n < 8 && Phone.num("Hero", "weaponIndex") != 0; n++) {
            Phone.tap('#');
        }
        assertEquals(0, Phone.num("Hero", "weaponIndex"));
        Phone.carryHero(24 - Phone.heroColumn());
        Object guard = enemy(0);
        // FIRE is held, not tapped, so attacks go on after the first enemy dies until the second
        // one falls and its dialog opens.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(() -> Phone.num(guard, "hp") < 20, 100));
        assertTrue(Phone.await(() -> Phone.num(guard, "dead") == 1, 300));
        // the body leaves a health pickup where it fell
        assertTrue(Phone.await(() -> Phone.cell(27, 1) == 0x80, 200));
        // the next one's body opens a dialog when it lands
        assertTrue(Phone.await(() -> Phone.showing(6), 600));
        Phone.release(Phone.FIRE);
        assertEquals(1, Phone.num(enemy(1), "dead"));
        assertEquals(2, Phone.num("GameCanvas", "dialogId"));
        Phone.playOn();
    }

    @Test
    public void triggerOpensItsDialogThatZeroPagesToItsEnd() throws Exception {
        Phone.newGame();
        Phone.carryHero(21);
        Phone.walkTo(Phone.RIGHT, 25);
        assertTrue(Phone.await(() -> Phone.showing(6), 50));
        assertEquals(1, Phone.num("GameCanvas", "dialogId"));
        Phone.frames(80);
        // the first page waits for the 0 key
        assertEquals(0, Phone.num("GameCanvas", "screenIndex"));
        // One 0 tap leaves the first page and playOn pages the rest. Afterwards the trigger's cell
        // in row 2 of column 25 reads 0.
        Phone.tap('0');
        assertTrue(Phone.num("GameCanvas", "screenIndex") > 0);
        Phone.playOn();
        assertEquals(0, Phone.cell(25, 2));
    }

    @Test
    public void softKeysOpenTheMessageBoxAndThePauseMenu() throws Exception {
        Phone.newGame();
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(() -> Phone.showing(7), 20));
        Phone.frames(30);
        assertEquals(7, Phone.num("GameCanvas", "screenType"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(Phone::inPlay, 50));
        // The left soft key opens the pause menu, screen 13. FIRE on its first item resumes play
        // with level 1 still loaded.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.await(() -> Phone.showing(13), 50));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(Phone::inPlay, 50));
        assertEquals(1, Phone.num("GameCanvas", "level"));
    }
}
