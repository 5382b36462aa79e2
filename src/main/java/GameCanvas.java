/*
 * Drives a tile-scrolling platform game on a full-screen MIDP canvas. run re-queues itself on the
 * display thread with a 20 ms sleep per frame, and paint either draws the level or, while the
 * screen queue holds entries, runs the front screen: menus, dialogs, wipes, loading, credits or
 * the ending. The level is a column-major array of packed 16-bit cells, drawn 16 px per tile into
 * one of two off-screen buffers. When the view crosses a whole tile, the old buffer is copied into
 * the other one shifted by 16 px and the newly exposed strip is redrawn, while fineX and fineY
 * hold the sub-tile offset. During play the key handlers set hero movement states directly; while
 * a screen is queued they only raise flags that the screen code reads and clears. Level files,
 * images, texts and enemy configs come from packed resources, settings and per-level hero stats
 * live in two record stores, and nearly all state is static and shared with the level loader
 * thread that screen 10 starts and screen 18 waits on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state sits in static fields, so the static draw, scroll and load methods and the
 * loader thread all work on one shared set; the instance serves as the canvas and as the Runnable
 * for the frame loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Incremented once per frame in run; drawEnding masks it with rotorMask to flip the rotor
     * strip.
     */
    public static int frameCounter = 0;
    /**
     * Scratch list for drawMap's item pass: the tile pass packs each item's clip widening, source
     * x and cell position into one int, and the items are drawn after all tiles.
     */
    public static int[] spriteCommands;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Fill colour for every strip drawMap clears, read from the level file as a little-endian int.
     */
    public static int backgroundColor;
    /**
     * Margins that centre the view on the screen: offsetX centres viewWidth across and offsetY
     * centres the buffer height down; paint fills them black.
     */
    public static byte offsetX;
    public static byte offsetY;
    /**
     * Pending camera move in pixels, which paint spends 6 px per frame on each axis, so the key
     * handlers round it to a multiple of 6 to let it reach exactly zero. Positive scrollX pans
     * right, and positive scrollY pans toward map row 0.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Current back buffer, always bufferA or bufferB; the shiftBuffer methods copy it into the
     * other one, offset by a tile, and swap.
     */
    public static Image buffer;
    public static Image bufferA;
    public static Image bufferB;
    /**
     * Graphics of buffer; it is reassigned on every swap, so it must not be held across a shift.
     */
    public static Graphics bufferGraphics;
    /**
     * Translation that drawScreen applies before each screen frame: the view margins for screens
     * drawn over the level, 0 for full-screen ones.
     */
    public static short screenTranslateX;
    public static short screenTranslateY;
    /**
     * Image of whichever screen is running (splash, logos, menu splash, credits logo or
     * helicopter); the next screen that loads one replaces it.
     */
    public static Image screenImage;
    public static Image wallsImage;
    public static Image gruntImage;
    public static Image ammoImage;
    public static Image walls1Image;
    public static Image grunt1Image;
    /**
     * Dialog portraits, 20 px wide each. Screen 17 and the ending load them on demand, and
     * processScreen clears them each time a screen leaves the queue.
     */
    public static Image facesImage;
    /**
     * For portraits 0 to 2, the rectangle that drawDialog overlays while text is typing.
     * faceFrames packs source x, source y, width and height, one byte each from the low end.
     * faceOffsets packs the target x offset in its low byte and the y offset in its high byte,
     * both measured from the portrait corner at (5, 5).
     */
    public static final int[] faceFrames = {117965640, 118227772, 169151036};
    public static final short[] faceOffsets = {3078, 3332, 2560};
    /**
     * Current level number; levels 2 to 6 have save slots, and values above 6 switch the credits
     * to their end form.
     */
    public static byte level;
    /**
     * Sets the level-select rows: openedLevels - 1 level entries (levels 2 upward) plus a back
     * row. It is persisted in the settings record.
     */
    public static byte openedLevels;
    /**
     * Sub-tile scroll in pixels, kept within 0..15 by scrollByX and scrollByY; paint draws the
     * buffer at -fineX, -fineY.
     */
    public static byte fineX;
    public static byte fineY;
    /**
     * Map size in tiles, read from the level file; the ending overwrites mapWidth with tilesX.
     */
    public static short mapWidth;
    public static short mapHeight;
    public static int mapSize;
    /**
     * Map column at the left edge and map row at the bottom edge of the view. Rows count upward,
     * so row 0 is the lowest map row and the top of the screen shows higher rows.
     */
    public static short viewColumn;
    public static short viewRow;
    /**
     * Cell index of (viewColumn, viewRow), equal to viewColumn * mapHeight + viewRow; the scroll
     * methods update it together with the column and row.
     */
    public static int viewIndex;
    /**
     * View size in whole tiles; tilesY leaves one tile row of the screen height for the status
     * bar.
     */
    public static byte tilesX;
    public static byte tilesY;
    /**
     * viewWidth and viewHeight cover the visible map area. The buffer is one tile larger each way,
     * so the next column and row are already drawn when fine scrolling exposes them.
     */
    public static short viewWidth;
    public static short viewHeight;
    public static short bufferWidth;
    public static short bufferHeight;
    /**
     * Tile cells in column-major order, index = column * mapHeight + row. Each short packs a
     * background layer in its high byte and a foreground layer in its low byte.
     */
    public static short[] map;
    public static Enemy[] enemies;
    /**
     * Fixed 15 slots: spawnMissile fills the first null slot, and the loops here always scan all
     * 15.
     */
    public static Missile[] missiles;
    public static short enemyCount = 0;
    public static Boss boss = null;
    public static Boss secondBoss = null;
    /**
     * A FIFO of up to 12 screen bytes. The low byte of screenQueue is the head, screenQueueNext
     * and screenQueueLast hold the following entries, and a zero byte marks an empty slot. In a
     * head byte, bits 0-4 give the screen id and bits 5-7 a phase that processScreen reads.
     */
    public static int screenQueue;
    public static int screenQueueNext;
    public static int screenQueueLast;
    /**
     * Second 16-bit word of the level header, kept as read; the low byte of the first word is
     * queued as a screen.
     */
    public static short levelHeader;
    /**
     * Dialog table for the level: dialogOffsets[n] is where dialog n starts in dialogText, and the
     * final entry is the text's total length.
     */
    public static int[] dialogOffsets;
    public static byte[] dialogText;
    /**
     * Screen id queued after the options or text screen closes: 20 when opened from the main menu,
     * 22 when opened from the pause menu.
     */
    public static byte returnScreen;
    /**
     * Input flags set by keyPressed while a screen is queued; each screen clears the ones it
     * reads, so one press acts once.
     */
    public static boolean skipText = false;
    public static boolean confirmPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    /**
     * Last gameplay action and the time of the last key release, used to detect a second left or
     * right press within 800 ms.
     */
    public static int lastKeyAction;
    public static long lastKeyReleaseTime;
    /**
     * Off-screen status bar that drawStatusBar redraws from statusBarImage; paint copies it below
     * the view each frame.
     */
    public static Image statusBar;
    public static Graphics statusBarGraphics;
    public static Image statusBarImage;
    public static String levelName = "";
    /**
     * Set by screen 10 while loadLevel runs and cleared at the end of loadLevelData; screen 18
     * holds the queue until it is null.
     */
    public static Thread loaderThread;
    public static String[] gameTexts;
    public static boolean musicOn;
    public static boolean effectsOn;
    public static boolean fastMode;
    /**
     * Key code currently held, or 0; further presses are ignored until this key is released.
     */
    public static int pressedKey = 0;
    /**
     * General per-screen counter and offset whose meaning depends on screenType: menu cursor,
     * revealed characters, wipe width, scroll position, box slide or frame timer.
     */
    public static int screenCounter = 0;
    public static int screenOffset = 0;
    /**
     * Marks a screen as closing: dialog and message boxes slide out, and wipes run backward.
     */
    public static boolean closing = false;
    /**
     * Per-screen index: the start of the current dialog page, the first visible text-screen line,
     * or the y of the credits line just placed.
     */
    public static int screenIndex = 0;
    /**
     * Frame counter for the dialog's blinking wait arrow and, in the credits, the frames left
     * before they end.
     */
    public static int tick = 0;
    public static short dialogId;
    public static String[] menuTexts;
    /**
     * Selects what drawScreen draws for the running screen; startScreen sets it.
     */
    public static byte screenType = 1;
    public static Graphics screenGraphics;
    /**
     * Ending animation: the helicopter's top y, its per-frame step (positive is down, negative is
     * up, 0 is still) and the frameCounter mask that sets the rotor flip rate.
     */
    public static int heliY;
    public static int heliSpeed;
    public static int rotorMask;
    public static Image fontImage;

    public GameCanvas() {
        setFullScreenMode(true);
        // Waits briefly after switching to full-screen mode, before init reads getWidth and
        // getHeight.
        try {
            Thread.sleep(100L);
        } catch (Exception exception) {
        }
        init(getWidth(), getHeight());
    }

    /**
     * Derives the view geometry from the screen size, loads shared assets and starts the frame
     * loop. For a 130 x 160 screen: tilesX = 8, tilesY = 10 - 1 = 9, the buffer is 144 x 160, the
     * view is 128 x 144, offsetX = (130 - 128 + 1) / 2 = 1 and offsetY = (160 - 160 + 1) / 2 = 0.
     */
    public final void init(int width, int height) {
        // The font must be loaded before anything calls drawText.
        loadFont();
        screenWidth = (short) width;
        screenHeight = (short) height;
        tilesX = (byte) (screenWidth / 16);
        tilesY = (byte) (screenHeight / 16 - 1);
        bufferWidth = (short) ((tilesX + 1) * 16);
        bufferHeight = (short) ((tilesY + 1) * 16);
        spriteCommands = new int[(tilesX + 1) * (tilesY + 1)];
        viewWidth = (short) (bufferWidth - 16);
        viewHeight = (short) (bufferHeight - 16);
        offsetX = (byte) ((screenWidth - viewWidth + 1) / 2);
        offsetY = (byte) ((screenHeight - bufferHeight + 1) / 2);
        // The status bar is as wide as the view and one tile tall, matching the tile row that
        // tilesY leaves free.
        statusBar = Image.createImage(viewWidth, 16);
        statusBarGraphics = statusBar.getGraphics();
        try {
            statusBarImage = Image.createImage("/statbar.png");
        } catch (Exception exception) {
        }
        // Settings must be read before the menus and music use musicOn, effectsOn and fastMode.
        loadSettings();
        ScreenManager.loadBoomSound();
        gameTexts = loadTexts("/g", (byte) 51);
        Hero.loadImages();
        // Both buffers have the same size, so a shift can copy one into the other with only a 16
        // px offset.
        bufferA = Image.createImage(bufferWidth, bufferHeight);
        bufferB = Image.createImage(bufferWidth, bufferHeight);
        buffer = bufferA;
        bufferGraphics = buffer.getGraphics();
        missiles = new Missile[15];
        // queue the splash, logo and main menu screens
        queueScreen(27);
        queueScreen(28);
        queueScreen(14);
        queueScreen(20);
        // Showing the canvas and then calling callSerially starts the run loop, which repaints and
        // re-queues itself every frame.
        Display.getDisplay(Breaking.instance).setCurrent(this);
        Display.getDisplay(Breaking.instance).callSerially(this);
    }

    /**
     * Loads the level sprite sheets. The first load that fails ends the method silently and leaves
     * that image and all later ones unchanged. flash.png and flame.png go through loadImage, which
     * rebuilds them from the packed palette format; the rest are ordinary PNG resources.
     */
    public static final void loadGraphics() {
        try {
            gruntImage = Image.createImage("/grunt.png");
            wallsImage = Image.createImage("/walls.png");
            walls1Image = Image.createImage("/walls1.png");
            grunt1Image = Image.createImage("/grunt1.png");
            ammoImage = Image.createImage("/ammunition.png");
            Missile.boomImage = Image.createImage("/boom.png");
            Enemy.flashImage = loadImage("/flash.png");
            Enemy.deathImage = Image.createImage("/blood.png");
            Missile.spriteSheet = Image.createImage("/shoots.png");
            Enemy.hitImage = Image.createImage("/meat.png");
            Missile.explosionImage = loadImage("/flame.png");
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Drops the level's map, enemies, dialogs, boss and missiles so the garbage collector can
     * reclaim them before the next level loads; it runs as queued screen 11.
     */
    public static final void unloadLevel() {
        Hero.deathImage = null;
        levelName = "";
        map = null;
        // Only the first enemyCount entries are visited, and each enemy releases its images before
        // its slot is cleared.
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null) {
                enemies[i].releaseImages();
                enemies[i] = null;
            }
        }
        dialogOffsets = null;
        dialogText = null;
        boss = null;
        for (int i = 0; i < 15; i++) {
            missiles[i] = null;
        }
        System.gc();
    }

    /**
     * Clears every level sprite sheet; it runs as screen 12 before a load and before the pause
     * menu. loadGraphics (screen 13) has to run again before drawMap draws tiles or items.
     */
    public static final void unloadGraphics() {
        screenImage = null;
        wallsImage = null;
        gruntImage = null;
        ammoImage = null;
        walls1Image = null;
        grunt1Image = null;
        facesImage = null;
        Enemy.deathImage = null;
        Enemy.hitImage = null;
        Enemy.flashImage = null;
        Missile.spriteSheet = null;
        Missile.explosionImage = null;
        Missile.boomImage = null;
        System.gc();
    }

    /**
     * Runs on the loader thread started by screen 10: it resets fine and pending scroll, then
     * reads the level file for the current level.
     */
    public static final void loadLevel() {
        fineY = 0;
        fineX = 0;
        scrollY = 0;
        scrollX = 0;
        loadLevelData(level);
        // Level data sets viewColumn and viewRow through Hero.spawn, so the index is recomputed
        // only after the load.
        viewIndex = viewColumn * mapHeight + viewRow;
    }

    /**
     * Folds the device's game actions onto keypad digits, so arrow keys and number keys share one
     * path: UP gives KEY_NUM2, LEFT KEY_NUM4, RIGHT KEY_NUM6, DOWN KEY_NUM8 and FIRE KEY_NUM5.
     * Keys with no game action come back unchanged.
     */
    public final int mapGameAction(int keyCode) {
        int action;
        switch (getGameAction(keyCode)) {
            case UP:
                action = KEY_NUM2;
                break;
            case LEFT:
                action = KEY_NUM4;
                break;
            case RIGHT:
                action = KEY_NUM6;
                break;
            case DOWN:
                action = KEY_NUM8;
                break;
            case FIRE:
                action = KEY_NUM5;
                break;
            default:
                return keyCode;
        }
        return action;
    }

    /**
     * Routes one press. The raw codes -7 and -6 open the message box and the pause sequence; while
     * a screen is queued, other keys only set the screen flags; otherwise they drive the hero's
     * state machine.
     */
    public final void keyPressed(int keyCode) {
        // Only one key is tracked at a time, so a second key pressed while the first is held is
        // ignored entirely.
        if (pressedKey != 0) {
            return;
        }
        pressedKey = keyCode;
        // While level is above 6 and screen type 15 (the credits) is running, a press is only
        // recorded as held. confirmPressed therefore cannot be set, and only tick ends the end
        // credits.
        if (level > 6 && screenType == 15) {
            return;
        }
        // While the hero is dying and no screen is queued, fire is the only key that counts, and
        // it only raises confirmPressed.
        if (Hero.dying && screenQueue == 0) {
            if (mapGameAction(keyCode) == KEY_NUM5) {
                confirmPressed = true;
            }
            return;
        }
        switch (keyCode) {
            // Code -7 starts closing an open message box (screen type 7) or, when no screen is
            // queued, queues one (screen 19).
            case -7:
                if (screenType == 7 && !closing) {
                    closing = true;
                    return;
                }
                if (screenQueue == 0) {
                    queueScreen(19);
                }
                return;
            // Code -6 acts as confirm inside a screen; during play it queues unloading the
            // graphics, the menu splash and the pause menu.
            case -6:
                if (screenQueue != 0) {
                    confirmPressed = true;
                    return;
                }
                queueScreen(12);
                queueScreen(14);
                queueScreen(22);
                return;
            default: {
                int action = mapGameAction(keyCode);
                // While any screen is queued, keys only raise flags for it and never reach the
                // hero, and lastKeyAction is not updated.
                if (screenQueue != 0) {
                    switch (action) {
                        case KEY_NUM0:
                            skipText = true;
                            break;
                        case KEY_NUM2:
                            upPressed = true;
                            return;
                        case KEY_NUM5:
                            confirmPressed = true;
                            return;
                        case KEY_NUM8:
                            downPressed = true;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (!Hero.dying) {
                    switch (action) {
                        case KEY_POUND:
                            // Pound steps the weapon forward and star steps it back.
                            Hero.switchWeapon((byte) 1);
                            break;
                        case KEY_STAR:
                            Hero.switchWeapon((byte) -1);
                            break;
                        // From standing, key 1 starts a jump (state 1) with a sideways speed of 3
                        // toward the facing side; facing 2 is left, as key 4 sets it.
                        case KEY_NUM1:
                            switch (Hero.state) {
                                case 0:
                                    Hero.moveX = (byte) (Hero.facing == 2 ? -3 : 3);
                                    Hero.setState((byte) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM2:
                            switch (Hero.state) {
                                case 0:
                                    // At a ladder, the hero is snapped to the tile column by
                                    // undoing subTileX and climbs up in state 8; otherwise the
                                    // press starts a jump straight up.
                                    if (Hero.onLadder(0)) {
                                        Hero.moveHorizontal((byte) -Hero.subTileX);
                                        Hero.setState((byte) 8);
                                        Hero.moveY = -1;
                                        return;
                                    }
                                    Hero.setState((byte) 1);
                                    break;
                                case 3:
                                    // With weapon 3, a crouching hero can only start climbing and
                                    // does not stand up.
                                    if (Hero.weaponIndex == 3) {
                                        if (Hero.onLadder(0)) {
                                            Hero.moveHorizontal((byte) -Hero.subTileX);
                                            Hero.setState((byte) 8);
                                            Hero.moveY = -1;
                                            return;
                                        }
                                        return;
                                    }
                                    // While crouching (state 3), UP stands the hero back up
                                    // only if the cell at head height lets it pass.
                                    if (Hero.touchTile(Hero.tileIndex + Hero.probeAbove - 1)) {
                                        Hero.setState((byte) 0);
                                    }
                                    break;
                                case 8:
                                    Hero.moveY = -1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM3:
                            // Pans so the hero ends about 64 px above the view's bottom; dividing
                            // and multiplying by 6 rounds toward zero to a multiple of 6. Example:
                            // posY 200 and viewHeight 144 give 120 / 6 * 6 = 120, leaving the hero
                            // at y 80.
                            scrollY = (Hero.posY - viewHeight + 48 + 16) / 6;
                            scrollY *= 6;
                            break;
                        case KEY_NUM4:
                            // Pans so the hero ends about 32 px left of the view's right edge,
                            // rounded to a multiple of 6 like the vertical pans.
                            scrollX = (Hero.posX - viewWidth + 16 + 16) / 6;
                            scrollX *= 6;
                            Hero.setFacing(2);
                            // On a ladder with a passable cell at the hero's tile, key 4 steps off
                            // to the left. The sub-tile position is set to -15 for the one-tile
                            // move and then to 15, and the hero enters state 7. The state to
                            // follow (6 in fast mode, otherwise 2) goes into pendingState and the
                            // direction into savedMoveX.
                            if (Hero.state == 8 && Hero.canPass(Hero.tileIndex)) {
                                Hero.subTileX = -15;
                                Hero.moveHorizontal((byte) -1);
                                Hero.subTileX = 15;
                                Hero.setState((byte) 7);
                                Hero.pendingState = (byte) (fastMode ? 6 : 2);
                                Hero.savedMoveX = -1;
                                break;
                            }
                            // Horizontal speed is 2 in states 1 and 7, and 1 otherwise.
                            switch (Hero.state) {
                                case 1:
                                case 7:
                                    Hero.moveX = -2;
                                    break;
                                default:
                                    Hero.moveX = -1;
                                    break;
                            }
                            if (Hero.state == 0) {
                                // a second press within 800 ms starts running
                                if (!fastMode && (lastKeyAction != KEY_NUM4
                                        || System.currentTimeMillis() - lastKeyReleaseTime >= 800L)) {
                                    // Example: key 4 released at time t and pressed again at t +
                                    // 500 ms gives state 6; a press at t + 900 ms, or one after a
                                    // different key, gives state 2. Fast mode always gives 6.
                                    Hero.setState((byte) 2);
                                    break;
                                }
                                Hero.setState((byte) 6);
                            }
                            break;
                        case KEY_NUM5:
                            // FIRE calls Hero.beginAttack once unless an attack is running. The
                            // key release ends it.
                            if (!Hero.attacking) {
                                Hero.beginAttack();
                            }
                            break;
                        case KEY_NUM6:
                            // Pans so the hero ends about 16 px from the view's left edge, rounded
                            // to a multiple of 6.
                            scrollX = (Hero.posX - 16) / 6;
                            scrollX *= 6;
                            Hero.setFacing(0);
                            // Stepping off a ladder to the right checks the cell probeRight away
                            // rather than the hero's own cell, and mirrors the sub-tile values of
                            // the left step.
                            if (Hero.state == 8 && Hero.canPass(Hero.tileIndex + Hero.probeRight)) {
                                Hero.subTileX = 15;
                                Hero.moveHorizontal((byte) 1);
                                Hero.subTileX = -15;
                                Hero.setState((byte) 7);
                                Hero.pendingState = (byte) (fastMode ? 6 : 2);
                                Hero.savedMoveX = 1;
                                break;
                            }
                            switch (Hero.state) {
                                case 1:
                                case 7:
                                    Hero.moveX = 2;
                                    break;
                                default:
                                    Hero.moveX = 1;
                                    break;
                            }
                            if (Hero.state == 0) {
                                if (!fastMode && (lastKeyAction != KEY_NUM6
                                        || System.currentTimeMillis() - lastKeyReleaseTime >= 800L)) {
                                    Hero.setState((byte) 2);
                                    break;
                                }
                                Hero.setState((byte) 6);
                            }
                            break;
                        case KEY_NUM8:
                            // While climbing, key 8 climbs down. From standing or crouching, a
                            // ladder below starts a downward climb; otherwise the hero crouches
                            // (state 3). Other states ignore the key.
                            if (Hero.state == 8) {
                                Hero.moveY = 1;
                                return;
                            }
                            if (Hero.state != 0 && Hero.state != 3) {
                                break;
                            }
                            if (Hero.onLadder(-1)) {
                                Hero.moveHorizontal((byte) -Hero.subTileX);
                                Hero.setState((byte) 8);
                                Hero.moveY = 1;
                                return;
                            }
                            Hero.setState((byte) 3);
                            break;
                        case KEY_NUM9:
                            // Pans so the hero ends near the view's top edge, rounded toward zero
                            // to a multiple of 6.
                            scrollY = Hero.posY / 6;
                            scrollY *= 6;
                            break;
                        default:
                            break;
                    }
                }
                // Recorded for every gameplay key, so the next left or right press can compare
                // against it.
                lastKeyAction = action;
                return;
            }
        }
    }

    /**
     * Undoes what a held key started. Only the release of the tracked key counts, and each such
     * release clears skipText and stamps lastKeyReleaseTime.
     */
    public final void keyReleased(int keyCode) {
        if (pressedKey != keyCode) {
            return;
        }
        pressedKey = 0;
        skipText = false;
        switch (mapGameAction(keyCode)) {
            case KEY_NUM2:
                // Releasing up during a jump (state 1 or 7) over a ladder catches the hero on it,
                // centred on the tile and holding still; otherwise the release falls into the key
                // 8 case and only stops a climb.
                if (!Hero.dying && (Hero.state == 1 || Hero.state == 7) && Hero.onLadder(0)) {
                    Hero.moveHorizontal((byte) -Hero.subTileX);
                    Hero.setState((byte) 8);
                    Hero.moveY = 0;
                    break;
                }
                // falls through
            case KEY_NUM8:
                if (Hero.state == 8 && !Hero.dying) {
                    Hero.moveY = 0;
                }
                break;
            case KEY_NUM3:
            case KEY_NUM9:
                // Releasing a look key pans back so the hero sits at Hero.bottomLimit.
                scrollY = (Hero.posY - Hero.bottomLimit) / 6;
                scrollY *= 6;
                break;
            case KEY_NUM4:
            case KEY_NUM6:
                // Releasing left or right stops sideways motion, and walking or running (states 2
                // and 6) return to standing.
                Hero.savedMoveX = 0;
                Hero.moveX = 0;
                if (Hero.state != 2 && Hero.state != 6) {
                    break;
                }
                Hero.setState((byte) 0);
                break;
            case KEY_NUM5:
                // FIRE release ends the attack via stopAttack, except while dead with no attack,
                // during a screen, or with weapon 7.
                if (Hero.dying && !Hero.attacking || screenQueue != 0 && !Hero.dying || Hero.weaponIndex == 7) {
                    break;
                }
                Hero.stopAttack();
                break;
            default:
                break;
        }
        // The next left or right press reads this time to detect a quick second tap.
        lastKeyReleaseTime = System.currentTimeMillis();
    }

    /**
     * Creates a missile in the first free slot of 15 and returns that slot; when all slots are
     * taken, nothing is created and 15 is returned. checkBlocked runs straight after construction,
     * before the missile's first frame.
     */
    public static final int spawnMissile(byte kind, short x, short y, int speedX, int speedY, int transform, short power, int damage) {
        int slot;
        for (slot = 0; slot < 15; slot++) {
            if (missiles[slot] == null) {
                missiles[slot] = new Missile((byte) slot, kind, x, y, speedX, speedY, transform, power, damage);
                missiles[slot].checkBlocked();
                break;
            }
        }
        return slot;
    }

    /**
     * Returns true when the rectangles share area on both axes; each axis passes when an edge of
     * one lies inside the other. Edges that only touch give false. Example: x 0 width 10 overlaps
     * x 5 width 10, but not x 10 width 10.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 >= x2 && x1 < x2 + w2 || x1 + w1 > x2 && x1 + w1 < x2 + w2 || x2 >= x1 && x2 < x1 + w1
                || x2 + w2 > x1 && x2 + w2 < x1 + w1) && (y1 >= y2 && y1 < y2 + h2 || y1 + h1 > y2 && y1 + h1 < y2 + h2
                || y2 >= y1 && y2 < y1 + h1 || y2 + h2 > y1 && y2 + h2 < y1 + h1)) {
            return true;
        }
        return false;
    }

    /**
     * Moves every enemy by delta pixels when the view crosses a tile column, keeping screen
     * positions in step with the shifted buffer; updateInRangeX runs before each move.
     */
    public static final void shiftEnemiesX(int delta) {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].updateInRangeX();
            enemies[i].moveX(delta);
        }
    }

    public static final void shiftEnemiesY(int delta) {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].updateInRangeY();
            enemies[i].moveY(delta);
        }
    }

    /**
     * Moves every live missile and both bosses by a whole tile when the view crosses a column;
     * scrollByX passes +16 or -16.
     */
    public static final void shiftMissilesX(int delta) {
        for (int i = 0; i < 15; i++) {
            Missile missile;
            if ((missile = missiles[i]) != null) {
                missile.moveTileX(delta);
            }
        }
        if (boss != null) {
            boss.moveTileX(delta);
        }
        if (secondBoss != null) {
            secondBoss.moveTileX(delta);
        }
    }

    public static final void shiftMissilesY(int delta) {
        for (int i = 0; i < 15; i++) {
            Missile missile;
            if ((missile = missiles[i]) != null) {
                missile.moveTileY(delta);
            }
        }
        if (boss != null) {
            boss.moveTileY(delta);
        }
        if (secondBoss != null) {
            secondBoss.moveTileY(delta);
        }
    }

    /**
     * Used when the view moves one column right. The old buffer is copied 16 px to the left into
     * the other one, which becomes current, and then the exposed right column is drawn.
     */
    public static final void shiftBufferLeft() {
        if (buffer == bufferA) {
            bufferGraphics = (buffer = bufferB).getGraphics();
            bufferGraphics.drawImage(bufferA, -16, 0, 20);
        } else {
            bufferGraphics = (buffer = bufferA).getGraphics();
            bufferGraphics.drawImage(bufferB, -16, 0, 20);
        }
        // The buffer's right column shows map column viewColumn + tilesX, which exists only below
        // mapWidth. The bottom tile row is left out at viewRow 0, because it shows row viewRow -
        // 1.
        if (viewColumn + tilesX < mapWidth) {
            drawMap(bufferWidth - 16, 0, 16, bufferHeight - (viewRow == 0 ? 16 : 0), true);
        }
    }

    /**
     * Used when the view moves one column left; the new left column always exists, because
     * scrollByX never lets viewColumn drop below 0.
     */
    public static final void shiftBufferRight() {
        if (buffer == bufferA) {
            bufferGraphics = (buffer = bufferB).getGraphics();
            bufferGraphics.drawImage(bufferA, 16, 0, 20);
        } else {
            bufferGraphics = (buffer = bufferA).getGraphics();
            bufferGraphics.drawImage(bufferB, 16, 0, 20);
        }
        drawMap(0, 0, 16, bufferHeight - (viewRow == 0 ? 16 : 0), true);
    }

    /**
     * Used when viewRow grows: content moves 16 px down and the new top row is drawn, without the
     * right column at the map's right edge. Here drawMap redraws only the strip's foreground, not
     * the whole buffer's.
     */
    public static final void shiftBufferDown() {
        if (buffer == bufferA) {
            bufferGraphics = (buffer = bufferB).getGraphics();
            bufferGraphics.drawImage(bufferA, 0, 16, 20);
        } else {
            bufferGraphics = (buffer = bufferA).getGraphics();
            bufferGraphics.drawImage(bufferB, 0, 16, 20);
        }
        drawMap(0, 0, bufferWidth - (viewColumn + tilesX >= mapWidth ? 16 : 0), 16, false);
    }

    /**
     * Used when viewRow shrinks: content moves 16 px up, and the bottom row, which shows map row
     * viewRow - 1, is drawn only if that row exists.
     */
    public static final void shiftBufferUp() {
        if (buffer == bufferA) {
            bufferGraphics = (buffer = bufferB).getGraphics();
            bufferGraphics.drawImage(bufferA, 0, -16, 20);
        } else {
            bufferGraphics = (buffer = bufferA).getGraphics();
            bufferGraphics.drawImage(bufferB, 0, -16, 20);
        }
        if (viewRow > 0) {
            drawMap(0, bufferHeight - 16, bufferWidth - (viewColumn + tilesX >= mapWidth ? 16 : 0), 16, true);
        }
    }

    /**
     * Adds delta to fineX and, when fineX leaves 0..15, moves the view one column and shifts
     * entities and buffer by a tile. It returns the part of delta that could not scroll because a
     * map edge was hit, or 0, and paint takes that off the hero's move. Example: viewColumn 0,
     * fineX 3 and delta -6 give -3 and column -1, which is undone, so -3 is returned and the hero
     * moves only 3 px.
     */
    public static final int scrollByX(int delta) {
        int rest = delta;
        fineX += delta;
        if (fineX < 0) {
            viewIndex -= mapHeight;
            viewColumn--;
            // Past the left edge, the column change is undone and the negative fineX is returned
            // as the unscrolled amount.
            if (viewColumn < 0) {
                viewColumn++;
                viewIndex += mapHeight;
                byte overflow = fineX;
                fineX = 0;
                return overflow;
            }
            // Crossing into the previous column, fineX wraps back into 0..15: 3 - 6 = -3 becomes
            // 13.
            fineX = (byte) (16 + fineX);
            shiftEnemiesX(16);
            shiftMissilesX(16);
            shiftBufferRight();
        } else {
            if (fineX >= 16) {
                viewIndex += mapHeight;
                viewColumn++;
                fineX -= 16;
                rest = fineX;
                shiftEnemiesX(-16);
                shiftMissilesX(-16);
                shiftBufferLeft();
            }
            // At the right edge no sub-tile offset is allowed; if no column was crossed, rest is
            // still the full delta, so nothing scrolls.
            if (viewColumn + tilesX == mapWidth) {
                fineX = 0;
                return rest;
            }
        }
        return 0;
    }

    /**
     * Applies the scrollByX scheme to rows with the sign reversed: a negative fineY raises viewRow
     * by one, and a fineY of 16 or more lowers it. The limits are viewRow + tilesY = mapHeight at
     * the top and viewRow 0 at the bottom.
     */
    public static final int scrollByY(int delta) {
        int rest = delta;
        fineY += delta;
        if (fineY < 0) {
            viewIndex++;
            viewRow++;
            // Past the top, the row change is undone and the negative fineY is returned as
            // unscrolled.
            if (viewRow + tilesY > mapHeight) {
                viewRow--;
                viewIndex--;
                byte overflow = fineY;
                fineY = 0;
                return overflow;
            }
            fineY = (byte) (16 + fineY);
            shiftEnemiesY(16);
            shiftMissilesY(16);
            shiftBufferDown();
        } else {
            if (fineY >= 16) {
                viewIndex--;
                viewRow--;
                fineY -= 16;
                rest = fineY;
                shiftEnemiesY(-16);
                shiftMissilesY(-16);
                shiftBufferUp();
            }
            // At row 0, fineY is held at 0. Example: fineY 12 plus 6 moves to row 0 with 2 left
            // over, so 2 is returned and only 4 px were scrolled.
            if (viewRow == 0) {
                fineY = 0;
                return rest;
            }
        }
        return 0;
    }

    /**
     * Clears the strip (x, y, width, height) to the background colour and redraws it from the map
     * around viewIndex: first the background layer, then the foreground layer, then the queued
     * items. With full set, the foreground pass covers the whole visible buffer instead of only
     * the strip. Coordinates are buffer pixels.
     */
    public static final void drawMap(int x, int y, int width, int height, boolean full) {
        short itemCount = 0;
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.setClip(x, y, width, height);
        bufferGraphics.fillRect(x, y, width, height);
        // Cells one tile left of and above the strip are drawn again too, because foreground
        // sprites with a 20 px clip reach 4 px into the next cell to the right and below.
        if (x > 0) {
            x -= 16;
            width += 16;
        } else if (x < 0) {
            width += x;
            x = 0;
        }
        if (y > 0) {
            y -= 16;
            height += 16;
        }
        int column;
        // Offset from viewIndex of the strip's top-left cell: x / 16 columns to the right, and
        // tilesY - 1 - y / 16 rows above viewRow, because map rows count upward while py goes
        // down. Example: tilesY 9, mapHeight 20, x 32 and y 0 give 2 * 20 + 8 = 48.
        int startIndex = column = x / 16 * mapHeight + (tilesY - 1 - y / 16);
        byte row = 0;
        // background layer: bits 13-15 kind, bits 8-12 frame
        for (int px = x; px < width + x; px += 16) {
            for (int py = y; py < y + height; py += 16) {
                // Going down a screen column subtracts row, one map row per 16 px.
                short cell = map[viewIndex + column - row];
                // cell is signed, so a set bit 15 yields a negative kind that draws nothing; only
                // kinds 1 and 2 draw, each from a strip of 16 px frames.
                short kind = (short) (cell >> 13);
                byte frame = (byte) (cell >> 8 & 0x1f);
                switch (kind) {
                    case 1:
                        bufferGraphics.setClip(px, py, 16, 16);
                        bufferGraphics.drawImage(walls1Image, px - frame * 16, py, 20);
                        break;
                    case 2:
                        bufferGraphics.setClip(px, py, 16, 16);
                        bufferGraphics.drawImage(wallsImage, px - frame * 16, py, 20);
                        break;
                    default:
                        break;
                }
                row++;
            }
            column += mapHeight;
            row = 0;
        }
        int index;
        // Full mode restarts the foreground pass at the buffer's top-left cell (offset tilesY - 1)
        // and spans the whole buffer, leaving out the right column at the map's right edge and the
        // bottom row at row 0.
        if (full) {
            y = 0;
            x = 0;
            index = tilesY - 1;
            width = viewColumn + tilesX >= mapWidth ? bufferWidth - 16 : bufferWidth;
            height = viewRow == 0 ? bufferHeight - 16 : bufferHeight;
        } else {
            index = startIndex;
        }
        byte row2 = 0;
        // foreground layer: bits 5-7 kind, bits 0-4 frame
        for (int px = x; px < width + x; px += 16) {
            for (int py = y; py < y + height; py += 16) {
                short cell = map[viewIndex + index - row2];
                short kind = (short) (cell >> 5 & 7);
                byte frame = (byte) (cell & 0x1f);
                switch (kind) {
                    case 1:
                        bufferGraphics.setClip(px, py, 16, 16);
                        bufferGraphics.drawImage(walls1Image, px - frame * 16, py, 20);
                        break;
                    case 2:
                        bufferGraphics.setClip(px, py, 16, 16);
                        bufferGraphics.drawImage(wallsImage, px - frame * 16, py, 20);
                        break;
                    // Kinds 3 and 7 are 20 px frames drawn with a 20 x 20 clip, so they overlap
                    // the neighbouring cells.
                    case 3:
                        bufferGraphics.setClip(px, py, 20, 20);
                        bufferGraphics.drawImage(gruntImage, px - frame * 20, py, 20);
                        break;
                    case 4: {
                        // items are drawn last; packed as kind (bits 28-31), frame x (18-27), y (9-17), x (0-8)
                        if (frame >= 24) {
                            switch (frame - 24) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    kind = (short) ((frame - 24) * 70);
                                    break;
                                case 6:
                                    kind = 420;
                                    break;
                                case 7:
                                    kind = 455;
                                    break;
                                default:
                                    break;
                            }
                            // kind is reused here as a pixel offset and not a tile kind. The top
                            // nibble widens the clip by 9 px on each side of the cell.
                            spriteCommands[itemCount++] = 0x90000000 | kind << 18 | py << 9 | px;
                            break;
                        }
                        // Positions get 9 bits each, so px and py must stay below 512 to unpack
                        // correctly.
                        spriteCommands[itemCount++] = 0 | frame * 16 << 18 | py << 9 | px;
                        break;
                    }
                    case 7:
                        bufferGraphics.setClip(px, py, 20, 20);
                        bufferGraphics.drawImage(grunt1Image, px - frame * 20, py, 20);
                        break;
                    default:
                        break;
                }
                row2++;
            }
            index += mapHeight;
            row2 = 0;
        }
        // spriteCommands has an entry for each buffer cell.
        for (int n = 0; n < itemCount; n++) {
            int command;
            // The top nibble gives the extra clip width on each side and the matching left shift
            // of the draw, and items sit 7 px below the cell top. Nibble 0 draws a 16 x 16 ammo
            // frame; any other nibble draws a (16 + 2 * nibble) x 20 weapon frame.
            switch ((command = spriteCommands[n]) >> 28 & 0xf) {
                case 0:
                    bufferGraphics.setClip((command & 0x1ff) - (command >> 28 & 0xf), (command >> 9 & 0x1ff) + 7,
                            16 + ((command >> 28 & 0xf) << 1), 16);
                    bufferGraphics.drawImage(ammoImage,
                            (command & 0x1ff) - (command >> 18 & 0x3ff) - (command >> 28 & 0xf),
                            (command >> 9 & 0x1ff) + 7, 20);
                    break;
                default:
                    bufferGraphics.setClip((command & 0x1ff) - (command >> 28 & 0xf), (command >> 9 & 0x1ff) + 7,
                            16 + ((command >> 28 & 0xf) << 1), 20);
                    bufferGraphics.drawImage(Hero.weaponsImage,
                            (command & 0x1ff) - (command >> 18 & 0x3ff) - (command >> 28 & 0xf),
                            (command >> 9 & 0x1ff) + 7, 20);
                    break;
            }
        }
    }

    /**
     * Redraws around a changed cell: a 32 x 32 strip whose top-right cell is the changed one,
     * which drawMap widens a tile left and up, with a full foreground pass. Example: mapHeight 20,
     * tilesY 9, viewColumn 3, viewRow 2 and index 104 (column 5, row 4) give column 2, x 16 and y
     * (8 - 4 + 2) * 16 = 96.
     */
    public static final void redrawTile(int index) {
        int column = index / mapHeight - viewColumn;
        drawMap(column * 16 - 16, (tilesY - 1 - index % mapHeight + viewRow) * 16, 32, 32, true);
    }

    /**
     * Draws one frame: the buffer at the sub-tile offset, then either the queued screens or the
     * level's entities, one 6 px step of pending scroll and the status bar, and finally the black
     * margins.
     */
    public final void paint(Graphics graphics) {
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(buffer, -fineX, -fineY, 20);
        if (screenQueue != 0) {
            graphics.translate(-offsetX, -offsetY);
            // A screen that finishes in this frame leaves the queue and the next one starts at
            // once; the loop stops at the first screen that is still running. Both translations
            // are reset between screens.
            while (screenQueue != 0 && processScreen(graphics)) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
            }
            return;
        }
        // Entities are drawn 7 px lower, matching the 7 px offset that drawMap gives items.
        graphics.translate(0, 7);
        for (short s = 0; s < enemyCount; s++) {
            enemies[s].draw(graphics);
        }
        Hero.paint(graphics);
        if (boss != null) {
            boss.render(graphics);
        }
        if (secondBoss != null) {
            secondBoss.render(graphics);
        }
        for (short s = 0; s < 15; s++) {
            if (missiles[s] != null) {
                missiles[s].render(graphics);
            }
        }
        // Scroll is applied after drawing, so the moved buffer shows in the next frame. The hero's
        // screen position moves only by the pixels actually scrolled: 6 minus what scrollByX
        // returns.
        if (scrollX != 0) {
            if (scrollX > 0) {
                Hero.posX -= 6 - scrollByX(6);
                scrollX -= 6;
            } else {
                Hero.posX += 6 + scrollByX(-6);
                scrollX += 6;
            }
        }
        if (scrollY != 0) {
            if (scrollY > 0) {
                Hero.posY -= 6 - scrollByY(6);
                scrollY -= 6;
            } else {
                Hero.posY += 6 + scrollByY(-6);
                scrollY += 6;
            }
        }
        // In these translated coordinates, viewHeight - 7 is screen row viewHeight, so the bar
        // sits right below the view.
        graphics.setClip(0, viewHeight - 7, viewWidth, 16);
        graphics.drawImage(statusBar, 0, viewHeight - 7, 20);
        graphics.translate(-offsetX, -7 - offsetY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        // Black bars fill the top, left, right and bottom margins around the view and status bar.
        graphics.fillRect(0, 0, screenWidth, offsetY);
        graphics.fillRect(0, 0, offsetX, screenHeight);
        graphics.fillRect(offsetX + viewWidth, 0, offsetX, screenHeight);
        graphics.fillRect(0, offsetY + bufferHeight, screenWidth, offsetY);
    }

    /**
     * Redraws the status bar image once, not every frame. The ammo count masks off bit 15, so the
     * top bit of a weaponAmmo entry is left out of the count.
     */
    public static final void drawStatusBar() {
        statusBarGraphics.setClip(0, 0, viewWidth, 16);
        statusBarGraphics.drawImage(statusBarImage, 0, 0, 20);
        // Health below 1 shows as 0.
        if (Hero.health > 0) {
            drawText(statusBarGraphics, "" + Hero.health, 22, 5, 100);
        } else {
            drawText(statusBarGraphics, "0", 22, 5, 100);
        }
        drawText(statusBarGraphics, "" + Hero.energy, 76, 5, 100);
        // Weapon 8 shows no icon and no ammo count.
        if (Hero.weaponIndex != 8) {
            statusBarGraphics.setClip(110, 0, 16, 16);
            switch (Hero.weaponIndex) {
                case 6:
                    statusBarGraphics.drawImage(Hero.weaponsImage, -310, -2, 20);
                    break;
                case 7:
                    statusBarGraphics.drawImage(ammoImage, -66, 0, 20);
                    break;
                default:
                    // Other weapons use ammoImage frame 5 + weaponIndex; weapon 2, for example,
                    // shows the frame at source x 112.
                    statusBarGraphics.drawImage(ammoImage, 110 - (5 + Hero.weaponIndex) * 16, 0, 20);
                    break;
            }
            drawText(statusBarGraphics, "" + (Hero.weaponAmmo[Hero.weaponIndex] & 0x7fff), 130, 5, 100);
        }
    }

    // puts the screen id into the first free byte of the three queue words
    public static final void queueScreen(int id) {
        // Ids must be 1 to 255, because a zero byte reads as a free slot. Example: with 27, 28 and
        // 14 queued, screenQueue is 0x000E1C1B, so id 20 lands in bits 24-31 and the next id goes
        // into the low byte of screenQueueNext.
        byte shift = 0;
        while ((screenQueue >> shift & 0xff) > 0) {
            if ((shift += 8) > 24) {
                byte nextShift = 0;
                while ((screenQueueNext >> nextShift & 0xff) > 0) {
                    if ((nextShift += 8) > 24) {
                        byte lastShift;
                        for (lastShift = 0; (screenQueueLast >> lastShift & 0xff) > 0; lastShift += 8) {
                        }
                        screenQueueLast |= id << lastShift;
                        return;
                    }
                }
                screenQueueNext |= id << nextShift;
                return;
            }
        }
        screenQueue |= id << shift;
    }

    /**
     * Runs the head of the queue for one frame and returns true only when that screen finished and
     * was popped. Phase 0 starts or continues a screen. Phase 6 turns a head byte 0xC0 | n into
     * dialog n by rewriting the head to screen 17, and returns false so the dialog starts in the
     * next frame. Any other phase is dropped at once.
     */
    public static final boolean processScreen(Graphics graphics) {
        switch (screenQueue >> 5 & 7) {
            case 0:
                if (!startScreen(graphics, (short) (screenQueue & 0x1f))) {
                    return false;
                }
                break;
            case 6:
                dialogId = (short) (screenQueue & 0x1f);
                screenQueue = screenQueue & ~0xff | 0x11;
                Hero.stopAttack();
                return false;
            default:
                break;
        }
        // Portraits are freed whenever a screen leaves the queue.
        facesImage = null;
        // Pops one byte: each word shifts down 8 bits and takes the low byte of the word after it
        // into its top byte.
        screenQueue >>>= 8;
        screenQueue |= (screenQueueNext & 0xff) << 24;
        screenQueueNext >>>= 8;
        screenQueueNext |= (screenQueueLast & 0xff) << 24;
        screenQueueLast >>>= 8;
        return true;
    }

    /**
     * Sets up screen id and draws its first frame. Setup cases end by rewriting the head to 1, so
     * later frames go through case 1 and continue the same screen. Action cases (7, 10 to 13 and
     * 18) return directly, and a true result pops them.
     */
    public static final boolean startScreen(Graphics graphics, short id) {
        switch (id) {
            case 1:
                // When the last screen type was the white fill, the status bar is redrawn in its
                // place below the view.
                if (screenType == 1) {
                    graphics.setClip(offsetX, viewHeight + offsetY, viewWidth, 16);
                    graphics.drawImage(statusBar, offsetX, viewHeight + offsetY, 20);
                }
                // screenGraphics keeps the buffer's graphics while the loading screen draws into
                // the buffer; otherwise it follows this frame's graphics.
                if (screenGraphics != bufferGraphics) {
                    screenGraphics = graphics;
                }
                return drawScreen();
            case 2:
                // Screens 2 and 3 fill the screen white for one frame, drawn within the view
                // margins.
                screenType = 1;
                screenCounter = 0;
                closing = false;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                break;
            case 3:
                screenType = 1;
                screenCounter = 100;
                closing = true;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                break;
            case 4:
                // Screens 4 and 5 run the grid wipe: 4 grows the bars from 0 until the screen is
                // white, and 5 shrinks them from 6 back to nothing.
                screenType = 2;
                screenCounter = 0;
                closing = false;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                break;
            case 5:
                screenType = 2;
                screenCounter = 6;
                closing = true;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                break;
            case 6:
                // Screen 6 ends on its first frame; screenOffset is set to the number of 20 px
                // columns across the screen.
                screenType = 3;
                screenCounter = 0;
                screenOffset = (screenWidth + 19) / 20;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                break;
            case 7:
                // Screen 7 redraws the whole visible buffer from the freshly loaded map, refreshes
                // the status bar, turns off music looping and rearms the player.
                drawMap(0, 0, bufferWidth - (viewColumn + tilesX >= mapWidth ? 16 : 0),
                        bufferHeight - (viewRow == 0 ? 16 : 0), false);
                drawStatusBar();
                MusicPlayer.looping = false;
                MusicPlayer.getInstance().rearm();
                return true;
            case 8:
                // Screen 8 ends on its first frame.
                screenType = 4;
                screenCounter = viewWidth;
                closing = true;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                break;
            case 9:
                // Screen 9 shows one frame of the loading screen with the previous level name
                // cleared.
                screenType = 10;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                levelName = "";
                break;
            case 10:
                // Screen 10 starts the level load on its own thread and leaves the queue at once;
                // screen 18 waits for that thread.
                loaderThread = new Thread() {
                    public final void run() {
                        GameCanvas.loadLevel();
                    }
                };
                loaderThread.start();
                return true;
            case 11:
                unloadLevel();
                return true;
            case 12:
                unloadGraphics();
                return true;
            case 13:
                loadGraphics();
                return true;
            case 14:
            case 15:
                // Screens 14 and 15 load the menu splash image and end on their first frame,
                // because drawEmptyScreen returns true.
                screenType = 8;
                screenImage = loadImage("/msplash.png");
                if (id == 14) {
                    screenCounter = 0;
                    closing = false;
                } else {
                    screenCounter = (screenImage.getWidth() + screenWidth) / 2;
                    closing = true;
                }
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                break;
            case 17:
                // The dialog screen loads the portraits once and starts the box 50 px above, from
                // where it slides in; processScreen has already set dialogId.
                screenType = 6;
                try {
                    if (facesImage == null) {
                        facesImage = Image.createImage("/faces.png");
                    }
                } catch (Exception exception) {
                }
                screenCounter = 0;
                screenIndex = 0;
                screenOffset = -50;
                closing = false;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                ScreenManager.playTrack(10);
                break;
            case 18: {
                // Screen 18 stays at the head while the loader thread runs and draws the loading
                // screen into the level buffer. After the thread clears loaderThread, the screen
                // leaves and discards any confirm press made during loading.
                if (loaderThread == null) {
                    confirmPressed = false;
                    return true;
                }
                screenGraphics = bufferGraphics;
                drawLoadingScreen();
                return false;
            }
            case 19:
                screenType = 7;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                screenOffset = -50;
                closing = false;
                break;
            case 20:
                // Main menu: the cursor starts at row 0, the texts come from /h, and the music
                // loops.
                screenType = 11;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                screenCounter = 0;
                menuTexts = loadTexts("/h", (byte) 51);
                MusicPlayer.getInstance().playMelody();
                MusicPlayer.looping = true;
                break;
            case 21:
                // Options (/i), pause (/d), text (/e) and level select (/f) follow one pattern:
                // full screen, no translation, and texts loaded fresh on each opening.
                screenType = 12;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                screenCounter = 0;
                menuTexts = loadTexts("/i", (byte) 51);
                break;
            case 22:
                screenType = 13;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                screenCounter = 0;
                menuTexts = loadTexts("/d", (byte) 51);
                MusicPlayer.getInstance().playMelody();
                MusicPlayer.looping = true;
                break;
            case 23:
                screenType = 14;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                menuTexts = loadTexts("/e", (byte) 51);
                screenIndex = 0;
                confirmPressed = false;
                break;
            case 24:
                screenType = 15;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                screenImage = loadImage("/logo1.png");
                // After the last level (level above 6), the end credits start with their first
                // line at the screen bottom and end 21 frames after their %S% marker reaches the
                // title bar. Otherwise tick never runs out, and only confirm ends them.
                if (level > 6) {
                    screenCounter = screenHeight - 21;
                    menuTexts = loadTexts("/c", (byte) 51);
                    tick = 20;
                    break;
                }
                screenCounter = 0;
                menuTexts = loadTexts("/a", (byte) 51);
                tick = Integer.MAX_VALUE;
                break;
            case 25:
                screenType = 19;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                screenCounter = 0;
                menuTexts = loadTexts("/f", (byte) 51);
                break;
            case 26:
                // Screen 26 leaves the game.
                Breaking.quitGame();
                break;
            case 27:
                screenType = 16;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                try {
                    // A missing splash image is ignored here and leaves screenImage unchanged.
                    screenImage = Image.createImage("/splash.png");
                } catch (Exception exception) {
                }
                confirmPressed = false;
                break;
            case 28:
                screenType = 17;
                screenGraphics = graphics;
                screenTranslateY = 0;
                screenTranslateX = 0;
                // Logos start with /logo1.png, and each is shown for 70 frames.
                screenOffset = 1;
                screenImage = loadImage("/logo1.png");
                screenCounter = 70;
                break;
            case 29:
                screenType = 18;
                screenGraphics = graphics;
                screenTranslateX = offsetX;
                screenTranslateY = offsetY;
                // Ending: the helicopter starts 62 px above the view and descends 1 px per frame,
                // with ammoImage reused for the rotor strip. The view is forced to row 1 and the
                // hero moved 16 px down before the whole buffer is redrawn.
                heliY = -62;
                heliSpeed = 1;
                rotorMask = 2;
                dialogId = -1;
                screenImage = loadImage("/heli.png");
                ammoImage = loadImage("/vint.png");
                mapWidth = tilesX;
                viewRow = 1;
                viewIndex = viewColumn * mapHeight + viewRow;
                Hero.posY += 16;
                drawMap(0, 0, bufferWidth, bufferHeight, false);
                ScreenManager.playTrack(3);
                break;
            default:
                break;
        }
        // The head becomes 1, so the next frame continues this screen instead of setting it up
        // again.
        screenQueue = screenQueue & ~0xff | 1;
        return drawScreen();
    }

    /**
     * Draws the layered rounded dialog box at y = screenOffset and slides it 5 px per frame: in
     * from -50 to 0 (10 frames) while opening, and back to -50 while closing. It returns false
     * while moving. Once fully out after closing, it resets the dialog counters and returns true,
     * which ends the screen.
     */
    public static final boolean drawDialogBox(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, 50);
        graphics.setColor(0);
        graphics.fillRoundRect(0, screenOffset, viewWidth, 50, 15, 15);
        graphics.setColor(0x808080);
        graphics.fillRoundRect(1, screenOffset + 1, viewWidth - 2, 48, 15, 15);
        graphics.setColor(5, 168, 225);
        graphics.fillRoundRect(2, screenOffset + 2, viewWidth - 4, 46, 15, 15);
        graphics.setClip(0, 0, viewWidth - 3, 47);
        graphics.setColor(0);
        graphics.drawRoundRect(2, screenOffset + 2, viewWidth - 4, 46, 15, 15);
        graphics.setClip(4, 4, viewWidth - 4, 46);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(1, screenOffset + 1, viewWidth - 4, 46, 15, 15);
        if (closing) {
            if (screenOffset > -50) {
                screenOffset -= 5;
                return false;
            }
            screenCounter = 0;
            screenIndex = 0;
            screenOffset = -50;
            return true;
        }
        if (screenOffset < 0) {
            screenOffset += 5;
            return false;
        }
        return true;
    }

    /**
     * Types dialog id one character per frame: screenIndex is the start of the current page,
     * relative to dialogOffsets[id], and screenCounter counts the characters shown so far. Each
     * frame redraws the page from its start. %H, %T and %M pick portrait 0, 1 or 2 and indent the
     * text to x 27; %N breaks the line, %W waits for key 0, and a zero byte closes the box.
     */
    public static final boolean drawDialog(Graphics graphics, short id) {
        char ch = '\0';
        int textY = 5;
        int textX = 5;
        int frameRect = 0;
        short frameOffset = 0;
        byte face = -1;
        if (!drawDialogBox(graphics)) {
            return false;
        }
        if (closing) {
            return true;
        }
        String line = "";
        if (skipText) {
            // jump to the next %W (wait) marker or the end of the text
            int previous = screenCounter;
            // The first key-0 press reveals the rest of the page. If the page was already fully
            // shown, skipText stays set, so the wait handling below moves on to the next page.
            screenCounter = -1;
            int escaped = 0;
            while (true) {
                ch = (char) dialogText[screenIndex + ++screenCounter + dialogOffsets[id]];
                if (escaped == 0 || ch != 'W') {
                    if (ch == '%') {
                        escaped = 1;
                    } else {
                        escaped = 0;
                    }
                    if (ch != '\0') {
                        continue;
                    }
                }
                if (previous != screenCounter) {
                    skipText = false;
                }
                break;
            }
        }
        int escaped = 0;
        for (int n = 0; n <= screenCounter; n++) {
            graphics.setClip(4, screenOffset + 4, viewWidth - 4, 46);
            // The clip is reset for each character because drawText changes it.
            if ((ch = (char) dialogText[screenIndex + n + dialogOffsets[id]]) == '\0') {
                closing = true;
                return false;
            }
            if (ch == '%') {
                escaped = 1;
            } else {
                if (escaped != 0) {
                    if ("HTM".indexOf(ch) >= 0) {
                        face = (byte) "HTM".indexOf(ch);
                        textY = 5;
                        textX = 27;
                    }
                    switch (ch) {
                        case 'N': {
                            drawText(graphics, line, textX, textY, 100);
                            line = "";
                            textY += 10;
                            break;
                        }
                        case 'W':
                            // A %W ends the redraw here with ch and escaped still set, which the
                            // wait check below detects.
                            n = screenCounter;
                            continue;
                        default:
                            break;
                    }
                } else {
                    line = line + ch;
                }
                escaped = 0;
            }
        }
        // The last, unterminated line is drawn after the loop.
        drawText(graphics, line, textX, textY, 100);
        if (face >= 0) {
            frameRect = faceFrames[face];
            frameOffset = faceOffsets[face];
            graphics.setClip(5, 5, 20, 20);
            graphics.drawImage(facesImage, 5 - face * 20, 5, 20);
        }
        // Waiting at %W: a pending skip moves screenIndex past the marker to start a new page, and
        // a red arrow blinks 4 frames on and 4 off.
        if (ch == 'W' && escaped != 0) {
            if (skipText) {
                screenIndex += screenCounter + 1;
                screenCounter = 0;
                skipText = false;
            }
            if ((tick++ & 7) < 4) {
                graphics.setColor(0xff0000);
                graphics.setClip(viewWidth - 18, 40, 7, 4);
                graphics.fillRect(viewWidth - 18, 40, 7, 1);
                graphics.fillRect(viewWidth - 18 + 1, 41, 5, 1);
                graphics.fillRect(viewWidth - 18 + 2, 42, 3, 1);
                graphics.fillRect(viewWidth - 18 + 3, 43, 1, 1);
            }
            return false;
        }
        // While typing, the overlay from faceFrames and faceOffsets is drawn on alternating pairs
        // of frames ((screenCounter & 3) < 2), animating the portrait.
        if (face >= 0 && (screenCounter & 3) < 2) {
            graphics.setClip(5 + (frameOffset & 0xff), 5 + (frameOffset >> 8), frameRect >> 16 & 0xff,
                    frameRect >> 24 & 0xff);
            graphics.drawImage(facesImage, 5 + (frameOffset & 0xff) - (frameRect & 0xff),
                    5 + (frameOffset >> 8) - (frameRect >> 8 & 0xff), 20);
        }
        screenCounter++;
        return false;
    }

    /**
     * Draws one frame of the running screen by screenType and returns true when the screen is
     * finished. The translation is first moved to screenTranslateX and screenTranslateY, whatever
     * it was before.
     */
    public static final boolean drawScreen() {
        screenGraphics.translate(screenTranslateX - screenGraphics.getTranslateX(),
                screenTranslateY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        switch (screenType) {
            case 1:
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                return true;
            case 2:
                screenGraphics.setColor(0xffffff);
                // Bars of width screenCounter are drawn from both sides of every 12 px cell, so
                // from 6 up the screen is fully white. Opening draws widths 0 to 7 (8 frames) and
                // closing draws 6 down to 0 (7 frames); then the counter is reset.
                for (int n = 0; n < (screenWidth > screenHeight ? screenWidth : screenHeight); n += 12) {
                    screenGraphics.fillRect(n, 0, screenCounter, screenHeight);
                    screenGraphics.fillRect(12 - screenCounter + n, 0, screenCounter, screenHeight);
                    screenGraphics.fillRect(0, n, screenWidth, screenCounter);
                    screenGraphics.fillRect(0, 12 - screenCounter + n, screenWidth, screenCounter);
                }
                screenCounter += closing ? -1 : 1;
                if (screenCounter <= 7 && screenCounter >= 0) {
                    break;
                }
                screenCounter = 0;
                return true;
            case 3:
                return true;
            case 4:
                return true;
            case 6:
                // The dialog screen first draws the living, in-range enemies and the hero over the
                // view, then the box.
                screenGraphics.translate(0, 7);
                for (int n = 0; n < enemyCount; n++) {
                    if (!enemies[n].dead && enemies[n].inRangeX && enemies[n].inRangeY) {
                        enemies[n].drawSprite(screenGraphics);
                    }
                }
                Hero.graphics = screenGraphics;
                Hero.drawHero();
                screenGraphics.translate(0, -7);
                return drawDialog(screenGraphics, dialogId);
            case 7:
                return drawMessageBox();
            case 8:
                return drawEmptyScreen();
            case 10:
                return drawLoadingScreen();
            case 11:
                return drawMainMenu();
            case 12:
                return drawOptionsMenu();
            case 13:
                return drawPauseMenu();
            case 14:
                return drawTextScreen();
            case 15:
                return drawCredits();
            case 16:
                return drawSplash();
            case 17:
                return drawLogos();
            case 18:
                return drawEnding();
            case 19:
                return drawLevelSelect();
            default:
                break;
        }
        return false;
    }

    /**
     * Shows gameTexts[2] centred in the sliding box until key -7 sets closing; the screen ends
     * once the box has slid out.
     */
    public static final boolean drawMessageBox() {
        if (!drawDialogBox(screenGraphics)) {
            return false;
        }
        if (closing) {
            return true;
        }
        drawText(screenGraphics, gameTexts[2], viewWidth / 2, 21, 101);
        return false;
    }

    public static final boolean drawEmptyScreen() {
        return true;
    }

    /**
     * Draws a bar whose block, 3/10 of the view wide, moves 7 px per frame and wraps inside a
     * frame 8/10 of the view wide. Above it sit the level number (levels up to 6 only), the level
     * name and gameTexts[1]. Example: viewWidth 128 gives a frame at x 12 that is 102 px wide and
     * a 38 px block. It always returns true.
     */
    public static final boolean drawLoadingScreen() {
        screenGraphics.setColor(0xffffff);
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
        int y = screenHeight / 2;
        screenGraphics.setColor(0, 0, 200);
        screenGraphics.drawRect(viewWidth / 10, y, 8 * viewWidth / 10, viewHeight / 15);
        screenGraphics.setClip(viewWidth / 10, y, 8 * viewWidth / 10, viewHeight / 15);
        screenGraphics.fillRect(screenCounter % (8 * viewWidth / 10), y, 3 * viewWidth / 10, viewHeight / 15);
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        y -= 8;
        if (level <= 6) {
            drawText(screenGraphics, gameTexts[0] + level, viewWidth >> 1, y - 48, 101);
        }
        drawText(screenGraphics, levelName, viewWidth >> 1, y - 36, 101);
        drawText(screenGraphics, gameTexts[1], viewWidth >> 1, y - 12, 101);
        screenCounter += 7;
        return true;
    }

    /**
     * Six-row menu with a wrap-around cursor in screenCounter, drawn as a 128 px blue bar behind
     * the row text. Confirm first queues screen 15, then the chosen row's screens, and returns
     * true so the menu leaves the queue.
     */
    public static final boolean drawMainMenu() {
        int y = (screenHeight - 60) / 2;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (downPressed) {
            downPressed = false;
            if (++screenCounter > 5) {
                screenCounter = 0;
            }
        }
        if (upPressed) {
            upPressed = false;
            if (--screenCounter < 0) {
                screenCounter = 5;
            }
        }
        screenGraphics.setColor(255);
        screenGraphics.fillRect((screenWidth - 128) / 2, y + screenCounter * 10, 128, 8);
        for (int n = 0; n < 6; n++) {
            drawText(screenGraphics, menuTexts[n], screenWidth / 2, y + n * 10, 101);
        }
        if (confirmPressed) {
            confirmPressed = false;
            queueScreen(15);
            switch (screenCounter) {
                // Row 0 starts level 1 with: the loading screen, level and graphics unload, the
                // threaded load, the wait, the graphics load, the wipe to white, the map redraw,
                // then screen 3. The level file's own opening screen is appended after these while
                // the level loads.
                case 0:
                    level = 1;
                    queueScreen(9);
                    queueScreen(11);
                    queueScreen(12);
                    queueScreen(10);
                    queueScreen(18);
                    queueScreen(13);
                    queueScreen(4);
                    queueScreen(7);
                    queueScreen(3);
                    break;
                case 1:
                    // Row 1 opens the level select; rows 2 and 3 open the options and the text
                    // screen, both returning to the main menu. Row 4 shows the credits and then
                    // the menu again, and row 5 quits.
                    queueScreen(14);
                    queueScreen(25);
                    break;
                case 2:
                    returnScreen = 20;
                    queueScreen(14);
                    queueScreen(21);
                    break;
                case 3:
                    returnScreen = 20;
                    queueScreen(23);
                    break;
                case 4:
                    queueScreen(24);
                    queueScreen(14);
                    queueScreen(20);
                    break;
                case 5:
                    queueScreen(26);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Four rows: toggles for music, effects and fast mode, each shown as a label plus an on or off
     * text, and a back row. Toggling stays on this screen; only the back row ends it, saving the
     * settings and queueing returnScreen.
     */
    public static final boolean drawOptionsMenu() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - 40) / 2;
        if (downPressed) {
            downPressed = false;
            if (++screenCounter > 3) {
                screenCounter = 0;
            }
        }
        if (upPressed) {
            upPressed = false;
            if (--screenCounter < 0) {
                screenCounter = 3;
            }
        }
        screenGraphics.setColor(255);
        screenGraphics.fillRect((screenWidth - 128) / 2, y + screenCounter * 10, 128, 8);
        drawText(screenGraphics, menuTexts[0] + (musicOn ? menuTexts[1] : menuTexts[2]), screenWidth / 2, y, 101);
        y += 10;
        drawText(screenGraphics, menuTexts[3] + (effectsOn ? menuTexts[4] : menuTexts[5]), screenWidth / 2, y, 101);
        y += 10;
        drawText(screenGraphics, menuTexts[6] + (fastMode ? menuTexts[7] : menuTexts[8]), screenWidth / 2, y, 101);
        y += 10;
        drawText(screenGraphics, menuTexts[9], screenWidth / 2, y, 101);
        if (confirmPressed) {
            confirmPressed = false;
            switch (screenCounter) {
                case 0:
                    musicOn = !musicOn;
                    // Turning music on starts the melody; turning it off rearms the player.
                    if (musicOn) {
                        MusicPlayer.getInstance().playMelody();
                        break;
                    }
                    MusicPlayer.getInstance().rearm();
                    break;
                case 1:
                    effectsOn = !effectsOn;
                    break;
                case 2:
                    fastMode = !fastMode;
                    break;
                case 3:
                    queueScreen(15);
                    queueScreen(14);
                    queueScreen(returnScreen);
                    menuTexts = null;
                    saveSettings();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Four-row pause menu, reached with the graphics unloaded. Row 0 resumes by unloading and
     * reloading the graphics and redrawing the map. Rows 1 and 2 open the options and the text
     * screen, which return here, and row 3 goes to the main menu.
     */
    public static final boolean drawPauseMenu() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - 30) / 2;
        if (downPressed) {
            downPressed = false;
            if (++screenCounter > 3) {
                screenCounter = 0;
            }
        }
        if (upPressed) {
            upPressed = false;
            if (--screenCounter < 0) {
                screenCounter = 3;
            }
        }
        screenGraphics.setColor(255);
        screenGraphics.fillRect((screenWidth - 128) / 2, y + screenCounter * 10, 128, 8);
        for (int n = 0; n < 4; n++) {
            drawText(screenGraphics, menuTexts[n], screenWidth / 2, y + n * 10, 101);
        }
        if (confirmPressed) {
            confirmPressed = false;
            queueScreen(15);
            switch (screenCounter) {
                case 0:
                    menuTexts = null;
                    queueScreen(12);
                    queueScreen(13);
                    queueScreen(7);
                    break;
                case 1:
                    returnScreen = 22;
                    queueScreen(14);
                    queueScreen(21);
                    break;
                case 2:
                    returnScreen = 22;
                    queueScreen(23);
                    break;
                case 3:
                    queueScreen(14);
                    queueScreen(20);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Scrollable text: menuTexts[0] is the title, screenOffset lines fit below it, and screenIndex
     * is the first visible line, clamped so the last line stops at the bottom. The thumb moves 4
     * px per line and is 4 px shorter per hidden line. Example: screenHeight 160 fits 12 lines;
     * with 20 texts (last 19), screenIndex stops at 7, the track is 130 px and the thumb 102 px.
     */
    public static final boolean drawTextScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(screenWidth - 9 - 1, 12, 9, screenHeight - 12 - 1);
        screenGraphics.drawRect(screenWidth - 9 - 1, 12, 9, 7);
        screenGraphics.drawRect(screenWidth - 9 - 1, screenHeight - 7 - 1, 9, 7);
        screenOffset = (screenHeight - 21 - 10) / 10;
        int last = menuTexts.length - 1;
        if (upPressed) {
            screenIndex--;
        }
        if (downPressed) {
            screenIndex++;
        }
        downPressed = false;
        upPressed = false;
        if (screenIndex < 0) {
            screenIndex = 0;
        }
        if (screenIndex > last - screenOffset) {
            screenIndex = last - screenOffset;
        }
        screenCounter = screenHeight - 12 - 18;
        int barHeight = screenCounter - (last - screenOffset) * 4;
        int barY = screenIndex * 4;
        screenGraphics.fillRect(screenWidth - 9 - 1 + 2, 21 + barY, 6, barHeight);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1, 14, 1, 1);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1 - 1, 15, 3, 1);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1 - 2, 16, 5, 1);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1, screenHeight - 7 - 1 + 2 + 2, 1, 1);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1 - 1, screenHeight - 7 - 1 + 2 + 1, 3, 1);
        screenGraphics.drawRect(screenWidth - 9 + 4 - 1 - 2, screenHeight - 7 - 1 + 2 + 0, 5, 1);
        drawText(screenGraphics, menuTexts[0], screenWidth / 2, 5, 101);
        for (int n = 1; n <= screenOffset; n++) {
            drawText(screenGraphics, menuTexts[n + screenIndex], (screenWidth - 9) / 2, 21 + (n - 1) * 10, 101);
        }
        if (confirmPressed) {
            confirmPressed = false;
            queueScreen(14);
            queueScreen(returnScreen);
            menuTexts = null;
            return true;
        }
        return false;
    }

    /**
     * screenCounter is the scroll position. "%LOGO%" lines draw screenImage and "%S%" lines draw
     * nothing. It ends on confirm or when tick goes negative: the end credits, which hold a "%S%"
     * line, scroll up a pixel a frame until that line reaches the title bar, then tick counts down.
     */
    public static final boolean drawCredits() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenOffset = 0;
        for (int n = 1; n < menuTexts.length; n++) {
            // Each line's y is 21 plus 10 px per line below the scroll position.
            screenIndex = screenOffset + screenCounter + 21 + (n - 1) * 10;
            if (menuTexts[n].equals("%S%")) {
                if (screenIndex <= 21) {
                    tick--;
                } else {
                    screenCounter--;
                }
            } else if (menuTexts[n].equals("%LOGO%")) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(screenImage, screenWidth / 2, screenIndex, 17);
                screenGraphics.setColor(0, 0, 0);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawString("www.mobilegames.", screenWidth / 2,
                        screenIndex + screenImage.getHeight() + 8, 17);
                screenGraphics.drawString("example", screenWidth / 2, screenIndex + screenImage.getHeight() + 20, 17);
            } else {
                drawText(screenGraphics, menuTexts[n], screenWidth / 2, screenIndex, 101);
            }
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 255, 255);
        // The top 21 px are painted over after the lines, so text scrolls under the title.
        screenGraphics.fillRect(0, 0, screenWidth, 21);
        drawText(screenGraphics, menuTexts[0], screenWidth / 2, 5, 101);
        if (!confirmPressed && tick >= 0) {
            return false;
        }
        confirmPressed = false;
        // Ending the credits resets level to 1.
        level = 1;
        menuTexts = null;
        screenImage = null;
        return true;
    }

    /**
     * Lists levels 2 to openedLevels followed by a back row, centred vertically; row r selects
     * level r + 2. Example: openedLevels 3 shows levels 2 and 3 and puts the back row at index 2.
     * Choosing a level queues the same load sequence as a new game.
     */
    public static final boolean drawLevelSelect() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - openedLevels * 10) / 2;
        if (downPressed) {
            downPressed = false;
            if (++screenCounter > openedLevels - 1) {
                screenCounter = 0;
            }
        }
        if (upPressed) {
            upPressed = false;
            if (--screenCounter < 0) {
                screenCounter = openedLevels - 1;
            }
        }
        screenGraphics.setColor(255);
        screenGraphics.fillRect((screenWidth - 128) / 2, y + screenCounter * 10, 128, 8);
        int n;
        for (n = 0; n < openedLevels - 1; n++) {
            drawText(screenGraphics, menuTexts[0] + " " + (n + 2), screenWidth / 2, y + n * 10, 101);
        }
        drawText(screenGraphics, menuTexts[1], screenWidth / 2, y + n * 10, 101);
        if (confirmPressed) {
            confirmPressed = false;
            menuTexts = null;
            queueScreen(15);
            if (screenCounter == n) {
                queueScreen(14);
                queueScreen(20);
                return true;
            }
            level = (byte) (screenCounter + 2);
            queueScreen(9);
            queueScreen(11);
            queueScreen(12);
            queueScreen(10);
            queueScreen(18);
            queueScreen(13);
            queueScreen(4);
            queueScreen(7);
            queueScreen(3);
            return true;
        }
        return false;
    }

    /**
     * Fills the screen black and draws the splash image with its bottom-left corner at the
     * screen's bottom-left: anchor 33 is HCENTER | BOTTOM, at x = half the image width. Confirm
     * ends it and stops the music.
     */
    public static final boolean drawSplash() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(screenImage, screenImage.getWidth() / 2, screenHeight, 33);
        if (confirmPressed) {
            confirmPressed = false;
            screenImage = null;
            ScreenManager.stopMusic();
            return true;
        }
        return false;
    }

    /**
     * Shows /logo1.png, /logo2.png and so on, centred, each for 70 frames or until confirm.
     * loadImage returns null for a missing file, so the screen ends after the last numbered logo.
     */
    public static final boolean drawLogos() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(screenImage, screenWidth / 2, screenHeight / 2, 3);
        if (!confirmPressed && --screenCounter >= 0) {
            return false;
        }
        confirmPressed = false;
        screenOffset++;
        screenImage = loadImage("/logo" + screenOffset + ".png");
        if (screenImage != null) {
            screenCounter = 70;
            return false;
        }
        return true;
    }

    /**
     * The helicopter descends until its top passes viewHeight - 67, then stops and runs dialog 0.
     * After the dialog (or at once without dialog text) the hero enters state 6, and on reaching x
     * viewWidth - 105 state 2, which hides it and sends the helicopter up. Once above -62 it shows
     * gameTexts[3]; confirm then queues the wipe, level and graphics unload, credits, splash,
     * logos and main menu.
     */
    public static final boolean drawEnding() {
        screenGraphics.setClip(0, 0, viewWidth, viewHeight + 16);
        screenGraphics.drawImage(buffer, -8, 0, 20);
        if (Hero.state != 2 && Hero.posX >= viewWidth - 89 - 16) {
            Hero.setState((byte) 2);
            heliSpeed = -1;
        }
        if (dialogId >= 0) {
            if (dialogText == null) {
                dialogId = -1;
                Hero.setState((byte) 6);
            } else if (drawDialog(screenGraphics, dialogId)) {
                dialogId = -1;
                Hero.setState((byte) 6);
            }
        } else {
            heliY += heliSpeed;
        }
        if (heliY > viewHeight - 67) {
            heliY -= heliSpeed;
            heliSpeed = 0;
            rotorMask = 1;
            try {
                if (facesImage == null) {
                    facesImage = Image.createImage("/faces.png");
                }
            } catch (Exception exception) {
            }
            screenCounter = 0;
            screenOffset = -50;
            closing = false;
            dialogId = 0;
        }
        if (Hero.state != 2) {
            screenGraphics.translate(0, 7);
            Hero.paint(screenGraphics);
            screenGraphics.translate(0, -7);
        }
        screenGraphics.setClip(0, 0, viewWidth, viewHeight + 16);
        screenGraphics.drawImage(screenImage, viewWidth - 66, heliY + 13, 17);
        // The rotor strip alternates between mirrored and plain: every 2 frames while rotorMask is
        // 2, every frame once it is 1.
        screenGraphics.drawRegion(ammoImage, 0, 0, 100, 13, (frameCounter & rotorMask) > 0 ? 0 : 2,
                viewWidth - 66, heliY, 17);
        if (heliY < -62) {
            // On the first frame above the top, stopping also clears any earlier confirm press.
            if (heliSpeed != 0) {
                heliSpeed = 0;
                confirmPressed = false;
            }
            drawText(screenGraphics, gameTexts[3], viewWidth / 2, (viewHeight - 112 + 16 - 8) / 2, 101);
            if (confirmPressed) {
                confirmPressed = false;
                queueScreen(4);
                queueScreen(11);
                queueScreen(12);
                queueScreen(24);
                queueScreen(27);
                queueScreen(28);
                queueScreen(14);
                queueScreen(20);
                ScreenManager.stopMusic();
                return true;
            }
        }
        return false;
    }

    /**
     * One frame of the loop: request a full repaint, sleep 20 ms, count the frame, and queue
     * itself again with callSerially, so frames run on the display's event thread.
     */
    public final void run() {
        repaint(0, 0, screenWidth, screenHeight);
        try {
            Thread.sleep(20L);
        } catch (InterruptedException interruptedexception) {
        }
        frameCounter++;
        Display.getDisplay(Breaking.instance).callSerially(this);
    }

    public static final void loadFont() {
        fontImage = loadImage("/font.png");
    }

    /**
     * Draws lower-cased text with an 8 x 8 bitmap font whose glyphs sit in one row, in the order
     * of the character string below. Align 101 centres the text on x (half of 8 px per character);
     * any other value starts it at x. Returns the x after the last glyph. A character not in the
     * string gets index -1, which shifts the image out of the 8 px clip, so it draws as a blank.
     */
    public static final int drawText(Graphics graphics, String text, int x, int y, int align) {
        switch (align) {
            case 101:
                x -= text.length() * 4;
                break;
            default:
                break;
        }
        String lower = text.toLowerCase();
        for (int n = 0; n < lower.length(); n++) {
            graphics.setClip(x, y, 8, 8);
            char ch = lower.charAt(n);
            int offset = "abvgdewzijklmnoprstufhcx[]^~&@_0123456789!-.,?'\" #*".indexOf(ch) * 8;
            graphics.drawImage(fontImage, x - offset, y, 20);
            x += 8;
        }
        return x;
    }

    /**
     * Reads a little-endian level file: skip 1 byte, then a zero-ended name, width, height, 4
     * skipped bytes and the hero position. Then come the intro screen id, a header word, 2 skipped
     * bytes, the background colour, map cells in column order, enemy records of 16 bytes and
     * optional dialog offsets with text. Loading the saved hero state must follow spawn and come
     * before the map is read.
     */
    public static final int loadLevelData(byte number) {
        String path;
        InputStream in;
        // A missing level resource returns -1 at once.
        if ((in = (path = "/l" + number).getClass().getResourceAsStream(path)) == null) {
            return -1;
        }
        try {
            in.skip(1L);
            int read;
            // The name ends at a zero byte or at the end of the stream, and is appended to
            // levelName, which is cleared before a load.
            while ((read = in.read()) > 0) {
                levelName = levelName + (char) read;
            }
            mapWidth = (short) (in.read() & 0xff);
            mapWidth |= (short) ((in.read() & 0xff) << 8);
            mapHeight = (short) (in.read() & 0xff);
            mapHeight |= (short) ((in.read() & 0xff) << 8);
            in.skip(4L);
            // The hero position goes to Hero.spawn; loadGame then restores saved stats for levels
            // 2 to 6.
            Hero.spawn((short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8)),
                    (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8)));
            loadGame();
            levelHeader = (short) (in.read() & 0xff);
            levelHeader |= (short) ((in.read() & 0xff) << 8);
            // The low byte of the first header word is queued as a screen, behind the load
            // sequence already in the queue; a value 0xC0 | n starts dialog n.
            queueScreen(levelHeader & 0xff);
            levelHeader = (short) (in.read() & 0xff);
            levelHeader |= (short) ((in.read() & 0xff) << 8);
            in.skip(2L);
            mapSize = mapHeight * mapWidth;
            map = new short[mapSize];
            backgroundColor = in.read() & 0xff;
            backgroundColor |= (in.read() & 0xff) << 8;
            backgroundColor |= (in.read() & 0xff) << 16;
            backgroundColor |= (in.read() & 0xff) << 24;
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    // Each cell is two bytes, low byte first, stored column by column.
                    map[row + col * mapHeight] = (short) in.read();
                    map[row + col * mapHeight] |= (short) (in.read() << 8);
                }
            }
            enemyCount = (short) (in.read() & 0xff);
            enemyCount |= (short) ((in.read() & 0xff) << 8);
            enemies = new Enemy[enemyCount];
            // Each enemy record is 16 bytes: the kind, then tile x, tile y and hit points as
            // shorts, speeds x and y, the motion bits, a 4-byte flag word and a 2-byte drop
            // threshold, all little-endian.
            for (int n = 0; n < enemyCount; n++) {
                byte kind = (byte) in.read();
                short tileX = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
                short tileY = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
                short hp = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
                byte speedX = (byte) in.read();
                byte speedY = (byte) in.read();
                byte motionBits = (byte) in.read();
                int flags = in.read() & 0xff | (in.read() & 0xff) << 8 | (in.read() & 0xff) << 16
                        | (in.read() & 0xff) << 24;
                short dropThreshold = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
                enemies[n] = new Enemy(kind, tileX, tileY, hp, speedX, speedY, motionBits, flags, dropThreshold);
            }
            int count;
            // count dialogs come with count + 1 offsets, the last being the text length, so dialog
            // n starts at dialogOffsets[n] and runs to its zero byte.
            if ((count = (short) (in.read() & 0xff) | (short) ((in.read() & 0xff) << 8)) > 0) {
                dialogOffsets = new int[count + 1];
                for (int n = 0; n < count + 1; n++) {
                    dialogOffsets[n] = in.read() & 0xff;
                    dialogOffsets[n] |= (in.read() & 0xff) << 8;
                    dialogOffsets[n] |= (in.read() & 0xff) << 16;
                    dialogOffsets[n] |= (in.read() & 0xff) << 24;
                }
                int size;
                dialogText = new byte[size = dialogOffsets[count]];
                // read may return fewer bytes than asked for, so it is called until the buffer is
                // full.
                for (int offset = 0; offset < size; offset += in.read(dialogText, offset, size - offset)) {
                }
            }
        } catch (IOException ioexception) {
            try {
                in.close();
            } catch (IOException ioexception1) {
            }
            return -1;
        }
        try {
            in.close();
        } catch (IOException ioexception) {
        }
        try {
            // The three-second pause keeps screen 18 waiting, because loaderThread is cleared only
            // after it.
            Thread.sleep(3000L);
        } catch (Exception exception) {
        }
        loaderThread = null;
        return 0;
    }

    // builds a PNG in memory from the stored image data and the shared /plt palette
    public static final Image loadImage(String path) {
        System.out.println("Image IO_createImage() = " + path);
        System.gc();
        Image image = null;
        byte[] bytes = null;
        // Both streams are opened up front; a missing one makes the first read throw, the error is
        // printed and null is returned.
        InputStream palette = path.getClass().getResourceAsStream("/plt");
        InputStream data = path.getClass().getResourceAsStream(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // PNG signature
            stream.write(137);
            stream.write(80);
            stream.write(78);
            stream.write(71);
            stream.write(13);
            stream.write(10);
            stream.write(26);
            stream.write(10);
            // The image data starts with width and height as little-endian shorts, which go into
            // IHDR big-endian with zero high bytes.
            short width = (short) ((data.read() & 0xff) | ((data.read() & 0xff) << 8));
            short height = (short) ((data.read() & 0xff) | ((data.read() & 0xff) << 8));
            // IHDR chunk
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(13);
            stream.write(73);
            stream.write(72);
            stream.write(68);
            stream.write(82);
            stream.write(0);
            stream.write(0);
            stream.write(width >> 8 & 0xff);
            stream.write(width & 0xff);
            stream.write(0);
            stream.write(0);
            stream.write(height >> 8 & 0xff);
            stream.write(height & 0xff);
            // Bit depth 8 and colour type 3 (palette), then zero compression, filter and
            // interlace; the next four data bytes supply the IHDR CRC.
            stream.write(8);
            stream.write(3);
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(data.read());
            stream.write(data.read());
            stream.write(data.read());
            stream.write(data.read());
            // PLTE chunk
            stream.write(0);
            // The palette file begins with the low two bytes of the PLTE length; the rest of it is
            // copied unchanged and must hold the entries and the CRC.
            stream.write(0);
            stream.write(palette.read());
            stream.write(palette.read());
            stream.write(80);
            stream.write(76);
            stream.write(84);
            stream.write(69);
            int read;
            while ((read = palette.read()) != -1) {
                stream.write(read);
            }
            // IDAT chunk
            stream.write(0);
            // Two data bytes give the low half of the IDAT length, so an IDAT must be under 65536
            // bytes; the rest of the data file must hold the compressed pixels and the CRC.
            stream.write(0);
            stream.write(data.read());
            stream.write(data.read());
            stream.write(73);
            stream.write(68);
            stream.write(65);
            stream.write(84);
            int read1;
            while ((read1 = data.read()) != -1) {
                stream.write(read1);
            }
            // IEND chunk
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(73);
            stream.write(69);
            stream.write(78);
            stream.write(68);
            // The fixed CRC of the empty IEND chunk.
            stream.write(174);
            stream.write(66);
            stream.write(96);
            stream.write(130);
            bytes = stream.toByteArray();
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                palette.close();
                data.close();
            } catch (Exception exception) {
            }
        }
        System.gc();
        try {
            // createImage decodes the assembled PNG; any failure, including a null array from an
            // earlier error, is printed and null is returned.
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.out.println("OK " + path + "  loaded   " + Runtime.getRuntime().freeMemory());
        return image;
    }

    // each byte is XORed with a key that decreases by one per byte; lines end with '\n'
    public static final String[] loadTexts(String path, byte key) {
        // The first pass only counts decoded newlines to size the array; the second pass decodes
        // again from a fresh stream. Example: with key 51, the first byte is XORed with 51 and the
        // second with 50, and after the key wraps the 53rd byte is XORed with 0xFF. A key of 0
        // leaves bytes unchanged.
        byte mask = key;
        short count = 0;
        String[] lines = null;
        String line = "";
        InputStream in = path.getClass().getResourceAsStream(path);
        try {
            int read;
            while ((read = in.read()) != -1) {
                byte value = (byte) (read & 0xff);
                byte current;
                if (key != 0) {
                    current = mask;
                    mask = (byte) (current - 1);
                } else {
                    current = 0;
                }
                if ((byte) (value ^ current) == 10) {
                    count++;
                }
            }
            lines = new String[count];
            in.close();
            InputStream in2 = path.getClass().getResourceAsStream(path);
            byte mask2 = key;
            short index = 0;
            int read2;
            while ((read2 = in2.read()) != -1) {
                byte value = (byte) (read2 & 0xff);
                byte current;
                if (key != 0) {
                    current = mask2;
                    mask2 = (byte) (current - 1);
                } else {
                    current = 0;
                }
                byte decoded;
                if ((decoded = (byte) (value ^ current)) != 10) {
                    // Only decoded values 32 to 127 are kept, because the byte is signed: carriage
                    // returns, other control codes and bytes of 128 and above are dropped.
                    if (decoded > 31) {
                        line = line + (char) decoded;
                    }
                    continue;
                }
                lines[index++] = line;
                line = "";
            }
            in2.close();
        } catch (Exception exception) {
        }
        // Text after the last newline is never stored, and a missing file leaves lines null.
        return lines;
    }

    /**
     * Writes 4 bytes (music, effects, fast mode, openedLevels) as record 1 of the settings store,
     * creating the store if needed.
     */
    public static final void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Inca_settings", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4);
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(musicOn);
            output.writeBoolean(effectsOn);
            output.writeBoolean(fastMode);
            output.writeByte(openedLevels);
            byte[] bytes = stream.toByteArray();
            try {
                store.setRecord(1, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException invalidrecordidexception) {
                // A new store has no record 1 yet, so addRecord creates it; the first record added
                // to a store gets id 1.
                store.addRecord(bytes, 0, bytes.length);
            } catch (Exception exception) {
            }
        } catch (Exception exception1) {
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * Reads the 4 settings bytes in the order saveSettings writes them. Any failure, such as a
     * missing record, falls back to music and effects on, fast mode off and one opened level.
     */
    public static final void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Inca_settings", true);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            musicOn = input.readBoolean();
            effectsOn = input.readBoolean();
            fastMode = input.readBoolean();
            openedLevels = input.readByte();
        } catch (Exception exception) {
            musicOn = true;
            effectsOn = true;
            fastMode = false;
            openedLevels = 1;
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * Reads /e<kind>.cfg: seven single bytes, then bulletPower and fireCooldown as little-endian shorts. On a
     * missing file it returns without changes.
     */
    public static final void loadEnemyConfig(Enemy enemy) {
        InputStream in = enemy.getClass().getResourceAsStream("/e" + enemy.kind + ".cfg");
        try {
            enemy.width = (byte) (in.read() & 0xff);
            enemy.height = (byte) (in.read() & 0xff);
            enemy.muzzleX = (byte) (in.read() & 0xff);
            enemy.muzzleY = (byte) (in.read() & 0xff);
            enemy.bulletType = (byte) (in.read() & 0xff);
            enemy.flashX = (byte) (in.read() & 0xff);
            enemy.flashY = (byte) (in.read() & 0xff);
            enemy.bulletPower = (short) (in.read() & 0xff);
            enemy.bulletPower |= (short) ((in.read() & 0xff) << 8);
            enemy.fireCooldown = (short) (in.read() & 0xff);
            enemy.fireCooldown |= (short) ((in.read() & 0xff) << 8);
            in.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // each level from 2 to 6 keeps 11 shorts: energy, health, weapon and 8 ammo counters
    public static final void saveGame() {
        RecordStore store = null;
        short[] data = new short[55];
        // Level 1 has no slot, so nothing is saved.
        if (level < 2) {
            return;
        }
        try {
            store = RecordStore.openRecordStore("Inca_game", true);
            // The whole record is read first, so the other levels' slots are written back
            // unchanged; with no record yet they stay 0.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (short s = 0; s < 55; s++) {
                data[s] = (short) ((input.read() & 0xff) << 8);
                data[s] |= (short) (input.read() & 0xff);
            }
        } catch (Exception exception) {
            // Only a store that could not be opened stops the save.
            if (store == null) {
                return;
            }
        }
        // The current level's slot starts at 11 * (level - 2); level 4, for example, fills shorts
        // 22 to 32.
        data[11 * (level - 2)] = Hero.energy;
        data[11 * (level - 2) + 1] = Hero.health;
        data[11 * (level - 2) + 2] = Hero.weaponIndex;
        for (short s = 0; s < 8; s++) {
            data[3 + 11 * (level - 2) + s] = Hero.weaponAmmo[s];
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(86);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            for (short s = 0; s < 55; s++) {
                // Shorts are written big-endian, 110 bytes in all, in the same layout they were
                // read in and loadGame reads.
                output.writeShort(data[s]);
            }
            byte[] bytes = stream.toByteArray();
            try {
                store.setRecord(1, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException invalidrecordidexception) {
                store.addRecord(bytes, 0, bytes.length);
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Restores energy, health, weapon and ammo for levels 2 to 6 from the current level's slot;
     * other levels and a missing record leave the hero as spawned.
     */
    public static final void loadGame() {
        RecordStore store = null;
        if (level >= 2 && level <= 6) {
            try {
                store = RecordStore.openRecordStore("Inca_game", true);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (short s = 2; s < level; s++) {
                    // Each earlier level's slot is 22 bytes, so level 3 skips one slot.
                    input.skip(22L);
                }
                Hero.energy = (short) ((input.read() & 0xff) << 8);
                Hero.energy |= (short) (input.read() & 0xff);
                Hero.health = (short) ((input.read() & 0xff) << 8);
                Hero.health |= (short) (input.read() & 0xff);
                // weaponIndex was saved as a short, so its high byte is skipped.
                input.skip(1L);
                Hero.weaponIndex = (byte) (input.read() & 0xff);
                for (short s = 0; s < 8; s++) {
                    Hero.weaponAmmo[s] = (short) ((input.read() & 0xff) << 8);
                    Hero.weaponAmmo[s] |= (short) (input.read() & 0xff);
                }
                // checkWeapon runs on the loaded values before the store is closed.
                Hero.checkWeapon();
            } catch (Exception exception) {
                return;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception exception) {
                }
            }
            return;
        }
    }
}
