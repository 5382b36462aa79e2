/*
 * Keeps the player character's whole state in static fields and drives it once per tick from
 * paint. paint moves the hero by the current frame table and, while an attack runs, lets
 * updateAttack do the per-weapon work before drawHero draws the body, the overlay and the weapon.
 * moveHorizontal and moveVertical shift the sub-tile position and either move the sprite or scroll
 * the view through GameCanvas. touchTile checks the map cells the hero reaches for blocking, and
 * also applies pickups, hazards and triggers. loadImages must run before the first paint, and
 * spawn must run once the map is loaded, since it reads the map size and sets tileIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one hero and other classes read and write its fields
 * directly.
 */
public final class Hero {

    /**
     * Sprite sheet holding the 16x48 body frames; spriteFrame and overlayFrame are x offsets into
     * it.
     */
    public static Image heroImage;
    /**
     * Sheet of 35x20 weapon cells; weaponFrame is the x offset of the cell to draw.
     */
    public static Image weaponsImage;
    /**
     * Loaded by die and cleared by spawn; paint draws it only while dying is set.
     */
    public static Image deathImage;

    /**
     * Position in frames; setState resets it to 0 and paint advances it when frameTimer runs out.
     */
    public static byte frameIndex = 0;

    /**
     * For weapon 4 it counts the trail segments drawn, capped at 7; for weapon 7 it indexes
     * chargeFrames. beginAttack resets it.
     */
    public static byte attackStep = 0;

    // high byte: vertical offset, low byte: horizontal offset of the weapon's muzzle
    public static final short[] muzzleOffsets = {
            8 << 8 | 27, 8 << 8 | 29, 6 << 8 | 30, 3 << 8 | 30,
        -486, -1250, -2551, -2549
    };

    // high word: hit box height, low word: hit box width
    public static final int[] weaponHitboxes = {
            131392, 196928, 262464, 0,
            1507440, 655680, 3146048, 0
    };

    /**
     * Copied from weaponDamage in switchWeapon and passed to each enemy hit in hitAllVisible and
     * hitTargets.
     */
    public static byte currentDamage = 0;

    /**
     * Indexed by weaponIndex 0 to 7. switchWeapon reads it only after one of those weapons is
     * selected, and fireCharge uses entry 7 directly.
     */
    public static final byte[] weaponDamage = {
            5, 15, 20, 35, 10, 30, 40, 45
    };

    /**
     * Added to a weapon's ammo count when touchTile picks up a type-4 cell.
     */
    public static final byte[] rechargeRates = {
            9, 25, 55, 5, 15, 20, 1, 5
    };

    // each frame: movement x (bits 28-31), movement y (bits 24-27), duration (bits 20-23), sprite offset (low 12 bits)
    public static final int idleFrames[] = {
        0
    };

    /**
     * Used by setState(2). In paint a movement nibble is signed by its bit 3: a raw value of 10
     * gives -(10 & 7) = -2, and the sign is then flipped again when moveX is negative.
     */
    public static final int walkFrames[] = {
        538968064,
        271581200,
        538968096,
        271581232
    };

    /**
     * Used by setState(6).
     */
    public static final int runFrames[] = {
        808452176,
        808452160,
        808452192,
        808452160
    };

    /**
     * Used by setState(1); when paint steps past the last entry it switches the hero to state 7.
     */
    public static final int jumpFrames[] = {
        255852656,
        226492544,
        92274816
    };

    /**
     * Used by setState(3). Entry 0's sprite bits also give the crouching rest sprite in setState
     * and paint.
     */
    public static final int crouchFrames[] = {
        271581328,
        271581344
    };

    /**
     * Used by setState(7).
     */
    public static final int fallFrames[] = {
            67108976
    };

    /**
     * Used by setState(8).
     */
    public static final int climbFrames[] = {
            5243216
    };

    /**
     * Read by updateAttack for weapon 7 by attackStep. The whole entry, cast to short, becomes
     * spriteFrame without masking.
     */
    public static final int chargeFrames[] = {
            3145920,
            3145936,
            3145952
    };

    /**
     * One entry for each weapon index 0 to 8. Bits 24 and up give cooldownTicks, bits 16-19 the
     * horizontal grip used for weaponOffsetX, bits 12-15 a value subtracted from baseHeight for
     * weaponOffsetY, and the low 12 bits the idle weapon cell. Entry 8 serves the unarmed index
     * that spawn selects.
     */
    public static final int weaponData[] = {
            117440512, 50331718, 33554572, 336142546,
            50331928, 50397534, 420, 455,
            490
    };

    /**
     * Pixels of vertical frame movement summed while jumping or falling; land turns it into tiles
     * and applies fall damage.
     */
    public static short fallDistance = 0;
    /**
     * Index 0 to 7 selects a weapon. 8 means unarmed: spawn sets it, and switchWeapon sets it when
     * no weapon is owned.
     */
    public static byte weaponIndex = 0;
    /**
     * Body height used for the weapon's vertical offset: 10 normally and 25 in state 3.
     */
    public static int baseHeight = 0;
    /**
     * Vertical distance from posY to the top of the weapon cell, recomputed whenever the state or
     * the weapon changes.
     */
    public static int weaponOffsetY = 0;
    /**
     * Horizontal shift of the weapon cell from posX, derived from the weapon grip nibble and the
     * facing.
     */
    public static int weaponOffsetX = 0;
    /**
     * Horizontal bob applied to the weapon in drawHero. paint toggles it between 0 and 2 while
     * walking, and between 0 and 1 in states 3 and 6.
     */
    public static int animPhase = 0;
    /**
     * Set by moveVertical to -2 on downward steps and 2 on upward ones; drawTrail tilts trail
     * segments by it.
     */
    public static byte verticalSpeed = 0;
    /**
     * Set to twice screenHeight by weapon 6 and lowered by 45 on each drawHero call. The ring
     * radius drawn is twice screenHeight minus this value, so the rings grow from zero.
     */
    public static short shockwaveRadius = 0;
    /**
     * Vertical muzzle offset from posY, set in beginAttack and used by every attack drawing and
     * hit test.
     */
    public static byte spriteOffsetY = 0;
    /**
     * Horizontal muzzle offset from posX, set in beginAttack for the current facing.
     */
    public static byte drawXOffset = 0;
    /**
     * Screen y the hero is held at while moving vertically; past it the view scrolls. A viewHeight
     * of 208 gives (208 - 48) / 2 = 80, centring the 48-pixel body.
     */
    public static short bottomLimit;
    // per weapon: low 15 bits hold the ammo, the top bit is set once the weapon is owned
    public static short[] weaponAmmo = new short[9];
    /**
     * Written by setState before state changes; moveHorizontal reads it to let an ongoing fall
     * keep drifting sideways.
     */
    public static byte previousState;
    /**
     * Movement state (2, 3 or 6) that land restores when a fall ends with saved horizontal speed.
     */
    public static byte pendingState;
    /**
     * Set by beginAttack once an attack may start; while it is true paint calls updateAttack every
     * tick.
     */
    public static boolean attacking = false;
    /**
     * Passed straight to drawRegion as the transform, so 0 draws unmirrored and 2 draws with the
     * MIDP mirror transform; climbing toggles it with facing ^ 2.
     */
    public static int facing;
    /**
     * Column-major map index of the cell one column left of the hero at foot level; the probe
     * offsets are added to it.
     */
    public static int tileIndex;
    public static short probeRight;
    public static short probeFloor;
    public static short probeAbove;
    /**
     * Pixel offset inside the current tile column. moveHorizontal wraps it at ±16, and onLadder
     * and touchTile snap it to the next column past ±8.
     */
    public static byte subTileX;
    /**
     * Pixel offset inside the current tile row. Negative values move up, and moveVertical wraps it
     * at ±16 by stepping tileIndex one row.
     */
    public static byte subTileY;
    /**
     * Reduced by takeDamage after energy is used up; pickups cap it at 100, and reaching 0 or less
     * calls die.
     */
    public static short health;
    /**
     * Absorbs damage before health; pickups add to it and cap it at 100.
     */
    public static short energy;
    /**
     * Base x in heroImage for attack overlay frames: 240 normally and 272 when crouching.
     */
    public static short frameRow;
    /**
     * x in heroImage of an extra frame drawn over the body, with 0 meaning none. While dying it
     * instead shifts deathImage by 0 or 32.
     */
    public static short overlayFrame;
    /**
     * Overlay that the default weapons show on a firing tick, chosen per weapon in beginAttack.
     */
    public static short overlayFrameAlt;
    /**
     * While set, paint keeps the hit pose chosen in takeDamage instead of the frame table's
     * sprite, until frameTimer runs out.
     */
    public static boolean hurt;
    /**
     * Set by die; paint then plays the death sequence instead of the normal animation once the
     * hero is in state 0 or 3.
     */
    public static boolean dying;
    /**
     * Taken from paint on each call; drawHero, drawTrail and drawBeam draw through it, so they
     * only work after paint has stored a context.
     */
    public static Graphics graphics;
    /**
     * Length in pixels of the hit box. It is loaded from the low word of weaponHitboxes, and
     * traceReach and drawTrail shorten it to the reach actually found.
     */
    public static short attackWidth;
    /**
     * Height of the hit box, loaded from the high word of weaponHitboxes.
     */
    public static short attackHeight;
    /**
     * Frame table of the current state, chosen by setState.
     */
    public static int[] frames;
    /**
     * Weapon cell shown between shots; the firing cell is the next one, 35 pixels to the right.
     */
    public static short idleWeaponFrame;
    /**
     * Weapon cell drawn this tick; 490 means no weapon is drawn.
     */
    public static short weaponFrame;
    /**
     * x in heroImage of the 16x48 body frame to draw.
     */
    public static short spriteFrame;
    /**
     * Sign gives the direction of frame movement; in states 1 and 7 its value is also added to
     * each horizontal step.
     */
    public static int moveX;
    /**
     * Sign gives the vertical direction, and its value is added to each step while climbing.
     */
    public static int moveY;
    /**
     * moveX stored when a fall begins; land restores it so the hero resumes moving after touching
     * ground.
     */
    public static int savedMoveX;
    /**
     * Minimum frames between shots of the default weapons, from the top byte of weaponData.
     */
    public static byte cooldownTicks;
    /**
     * Ticks left on the current frame, loaded from bits 20-23 of the frame entry. setState(0)
     * leaves it at -1.
     */
    public static int frameTimer;
    /**
     * frameCounter at the last shot, used for weapon cooldowns; the death sequence reuses it as a
     * countdown.
     */
    public static int lastTick;
    /**
     * frameCounter when a hazard cell last hurt the hero, so hazard damage comes at most once
     * every 20 frames.
     */
    public static int lastHurtTick;
    /**
     * Screen x of the sprite's left edge in pixels.
     */
    public static short posX;
    /**
     * Screen y of the sprite's top edge in pixels.
     */
    public static short posY;
    /**
     * setState maps it to a frame table: 0 idle, 1 jump, 2 walk, 3 crouch, 6 run, 7 fall and 8
     * climb frames.
     */
    public static byte state;

    /**
     * Any exception is swallowed, so a missing image leaves its field null.
     */
    public final static void loadImages() {
        bottomLimit = (short)((GameCanvas.viewHeight - 48) / 2);
        try {
            heroImage = Image.createImage("/hero.png");
            weaponsImage = Image.createImage("/weapons.png");
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Centres the view on the spawn cell, clamped at 0, and resets the hero to an unarmed idle
     * start. For example tilesX 15 and column 20 give viewColumn 20 - 7 = 13 and posX (20 - 13) *
     * 16 = 112, while column 3 clamps viewColumn to 0 and gives posX 48.
     */
    public final static void spawn(short column, short row)
    {
        deathImage = null;
        GameCanvas.viewColumn = (short)(column - (GameCanvas.tilesX >> 1));
        if (GameCanvas.viewColumn < 0)
        {
            GameCanvas.viewColumn = 0;
        }
        GameCanvas.viewRow = (short)(row - (GameCanvas.tilesY >> 1));
        if (GameCanvas.viewRow < 0)
        {
            GameCanvas.viewRow = 0;
        }
        subTileX = 0;
        subTileY = 0;
        hurt = false;
        dying = false;
        lastHurtTick = 0;
        fallDistance = 0;
        // Runs before weaponIndex changes, so the weapon frames it restores are overwritten next
        // with the unarmed frame 490.
        stopAttack();
        weaponIndex = 8;
        idleWeaponFrame = 490;
        weaponFrame = 490;
        // setState reads weaponData[weaponIndex], so index 8 needs the ninth weaponData entry.
        setState((byte)0);
        setFacing(0);
        health = 100;
        energy = 0;
        // The map is stored column-major, mapHeight cells per column, so one column step is
        // +mapHeight and one row step is ±1; tileIndex starts one column left of the spawn
        // column.
        tileIndex = (column - 1) * GameCanvas.mapHeight + row;
        // Cell offsets from tileIndex used for collision probes: probeRight is the column right of
        // the hero, probeFloor the cell under its feet and probeAbove the cell over its 48-pixel
        // body.
        probeRight = (short)(2 * GameCanvas.mapHeight);
        probeFloor = (short)(GameCanvas.mapHeight - 1);
        probeAbove = (short)(GameCanvas.mapHeight + 3);
        // Screen position in pixels from the tile scroll offsets; 16 pixels per tile, and rows
        // count upward, so the row is flipped against tilesY and the 48-pixel sprite
        // height is taken off.
        posX = (short)((column - GameCanvas.viewColumn) * 16);
        posY = (short)(((GameCanvas.tilesY - row) + GameCanvas.viewRow) * 16 - 48);
    }

    /**
     * Starts an attack when checkWeapon keeps the current weapon and the hero is not climbing. It
     * sets the weapon's overlay, places the muzzle from muzzleOffsets, and for weapons other than
     * 6 and 7 checks two map columns around the muzzle. attacking stays true only if none of those
     * cells is a type 3 or type 7 tile, unless the tile's value is 20.
     */
    public final static void beginAttack()
    {
        int startCell;
        scan:
        {
            int leftOffset = 0;
            int rightOffset = 0;
            if (!checkWeapon())
            {
                return;
            }
            if (state == 8)
            {
                return;
            }
            overlayFrame = frameRow;
            switch (weaponIndex)
            {
            default:
                break;
            case 0:
                overlayFrameAlt = 0;
                break;
            case 1:
                overlayFrameAlt = frameRow;
                break;
            case 2:
                overlayFrameAlt = (short)(frameRow + 16);
                break;
            case 3:
                // Weapon 3 returns here while jumping or falling, leaving any attack already
                // running untouched.
                if (state != 1 && state != 7)
                {
                    overlayFrame = 0;
                    break;
                }
                return;
            case 6:
            case 7:
                overlayFrame = 0;
                // In state 3, weapons 6 and 7 need the cell at probeAbove - 1 to pass touchTile,
                // which can also apply that cell's pickup or hazard.
                if (state == 3 && !touchTile(tileIndex + probeAbove - 1))
                {
                    return;
                }
                weaponFrame = 490;
                break;
            }
            // The high byte of a muzzleOffsets entry is the vertical muzzle offset; the arithmetic
            // shift keeps negative entries negative.
            spriteOffsetY = (byte)(weaponOffsetY + (muzzleOffsets[weaponIndex] >> 8));
            if (facing == 0)
            {
                // Facing 0 uses the low byte as the muzzle x. Mirrored, it is measured from the
                // far side of the 35-pixel weapon cell: the first entry's 27 gives 35 - 27 = 8,
                // minus weaponOffsetX.
                drawXOffset = (byte)((byte)muzzleOffsets[weaponIndex] - weaponOffsetX);
                // Facing 0 also checks the column behind the muzzle, and any other facing checks
                // the column after it.
                leftOffset = -GameCanvas.mapHeight;
            } else
            {
                drawXOffset = (byte)(-weaponOffsetX + (35 - (byte)muzzleOffsets[weaponIndex]));
                rightOffset = GameCanvas.mapHeight;
            }
            // Map cell at the muzzle: the scroll index plus the screen column times the column
            // stride, plus the screen row flipped against tilesY; attackHeight/2 + 7 aims
            // at the middle of the hit box.
            int base = (GameCanvas.viewIndex + (posX + drawXOffset) / 16 * GameCanvas.mapHeight + (GameCanvas.tilesY - (posY + spriteOffsetY + (attackHeight >> 1) + 7) / 16)) - 1;
            startCell = leftOffset + base;
            int endCell = rightOffset + base;
            attackStep = 0;
            trailIndex = 0;
            attacking = true;
            // Weapons 6 and 7 skip the tile check and keep attacking set.
            if (weaponIndex == 6 || weaponIndex == 7)
            {
                break scan;
            }
            // the attack is blocked if a solid tile lies next to the weapon
            int cell = startCell;
            // Steps one column (mapHeight) at a time from startCell to endCell, so two cells are
            // checked. A cell outside the map cancels the attack.
            do
            {
                if (cell > endCell)
                {
                    break;
                }
                if (cell < 0 || cell >= GameCanvas.mapWidth * GameCanvas.mapHeight)
                {
                    attacking = false;
                    break;
                }
                short tile;
                // Bits 5-7 of a map cell give its type and the low 5 bits its value. Using &=
                // keeps attacking false once any blocking cell is seen.
                if (((tile = GameCanvas.map[cell]) >> 5 & 7) == 7)
                {
                    attacking &= (tile & 0x1f) == 20;
                }
                if ((tile >> 5 & 7) == 3)
                {
                    attacking &= (tile & 0x1f) == 20;
                }
                cell += GameCanvas.mapHeight;
            } while (true);
        }
        // attacking is the flag that paint reads; when it is false the overlay and
        // weapon go back to idle.
        if (!attacking)
        {
            overlayFrame = 0;
            weaponFrame = idleWeaponFrame;
            return;
        }
    }

    public final static void stopAttack()
    {
        attacking = false;
        overlayFrame = 0;
        weaponFrame = idleWeaponFrame;
    }

    /**
     * Every state change resets the frame index, body height, weapon height and overlay row before
     * the chosen state adjusts them. State 0 returns early, leaving frameTimer at -1. The other
     * states update previousState and state, then load frameTimer from bits 20-23 of the first
     * frame.
     */
    public final static void setState(byte newState)
    {
        frameIndex = 0;
        baseHeight = 10;
        // With a grip nibble of 4 this gives 10 - 4 = 6. Crouching then adds 15, giving 21, which
        // equals 25 - 4 for the crouching baseHeight.
        weaponOffsetY = (byte)(baseHeight - (weaponData[weaponIndex] >> 12 & 0xf));
        frameRow = 240;
        frameTimer = -1;
        switch (newState)
        {
        case 0:
            moveX = 0;
            moveY = 0;
            previousState = state;
            state = newState;
            frames = idleFrames;
            animPhase = 0;
            verticalSpeed = 0;
            pendingState = 0;
            spriteFrame = (short)(frames[0] & 0xfff);
            return;

        case 1:
            frames = jumpFrames;
            animPhase = 0;
            break;

        case 2:
            frames = walkFrames;
            pendingState = newState;
            break;

        case 3:
            frames = crouchFrames;
            baseHeight = 25;
            // The crouching pose raises the body height by 15, so the weapon is moved the
            // same amount.
            weaponOffsetY += 15;
            frameRow = 272;
            spriteFrame = (short)(crouchFrames[0] & 0xfff);
            pendingState = newState;
            break;

        case 6:
            frames = runFrames;
            pendingState = newState;
            break;

        case 7:
            // Only the first entry into a fall saves moveX and clears fallDistance; calling again
            // mid-fall keeps them.
            if (state != 7)
            {
                savedMoveX = moveX;
                moveX = 0;
                moveY = 0;
                fallDistance = 0;
            }
            frames = fallFrames;
            animPhase = 0;
            // A fall starting from a negative row offset first moves by -subTileY % 4, so an
            // offset of -6 moves 2 pixels.
            if (subTileY < 0)
            {
                moveVertical((byte)(-subTileY % 4));
            }
            break;

        case 8:
            frames = climbFrames;
            animPhase = 0;
            break;
        }
        previousState = state;
        state = newState;
        frameTimer = (byte)(frames[0] >> 20 & 0xf);
    }

    /**
     * Energy absorbs the hit first and the rest comes off health. With energy 20 and amount 35,
     * energy becomes 0 and health loses 15. A passable cell under the feet starts a fall unless
     * the hero is climbing. A hit pose is shown, and health at 0 or below calls die.
     */
    public final static void takeDamage(short amount)
    {
        if (touchTile(tileIndex + probeFloor) && state != 8)
        {
            setState((byte)7);
        }
        short healthDamage;
        if (energy - amount >= 0)
        {
            energy -= amount;
            healthDamage = 0;
        } else
        {
            healthDamage = (short)(amount - energy);
            energy = 0;
        }
        health -= healthDamage;
        // Health below -100 is reset to -99.
        if (health < -100)
        {
            health = -99;
        }
        GameCanvas.drawStatusBar();
        hurt = true;
        switch (state)
        {
        case 3:
            spriteFrame = 320;
            break;

        default:
            spriteFrame = 304;
            break;
        }
        // During a jump the current frame keeps its timer, so the jump arc's timing is unchanged.
        if (state != 1)
        {
            frameTimer = 10;
        }
        if (health <= 0)
        {
            die();
        }
    }

    /**
     * Loads the death image, then sets state 0 and state 7 so that paint's death branch waits
     * until the hero has landed in state 0 or 3. Setting state 0 first makes setState(7) treat
     * this as a new fall, saving moveX and zeroing movement.
     */
    public final static void die()
    {
        if (touchTile(tileIndex + probeFloor) && state == 8)
        {
            setState((byte)7);
        }
        try
        {
            deathImage = Image.createImage("/dh.png");
        }
        catch (Exception ignored) { }
        dying = true;
        stopAttack();
        setState((byte)0);
        setState((byte)7);
        overlayFrame = 0;
        frameTimer = 10;
    }

    public final static boolean consumeAmmo()
    {
        // Stops the attack and reports false when the low 15 bits are 0.
        if ((weaponAmmo[weaponIndex] & 0x7fff) == 0)
        {
            stopAttack();
            return false;
        }
        // Keeps the ownership bit and lowers the count, so 0x8005 becomes 0x8004.
        weaponAmmo[weaponIndex] = (short)(weaponAmmo[weaponIndex] & 0x8000 | (weaponAmmo[weaponIndex] & 0x7fff) - 1);
        GameCanvas.drawStatusBar();
        return true;
    }

    // returns true if the current weapon is usable and stays selected
    public final static boolean checkWeapon()
    {
        byte count = 0;
        byte index;
        if ((index = weaponIndex) > 7)
        {
            index = 0;
        } else
        if (index < 0)
        {
            index = 7;
        }
        // Skips entries that are positive (not owned, with ammo) and entries with no ammo. It
        // stops at the first owned weapon with ammo, wrapping past 7, and gives up after 8 steps.
        // If weapon 2 is empty and weapon 3 is usable, it steps once, switches to 3 and returns
        // false, so beginAttack waits for the next call.
        while ((weaponAmmo[index] > 0 || (weaponAmmo[index] & 0x7fff) == 0) && count < 8)
        {
            count++;
            if (++index > 7)
            {
                index = 0;
            } else
            if (index < 0)
            {
                index = 7;
            }
        }
        if (count == 8)
        {
            return false;
        }
        byte startIndex = weaponIndex;
        switchWeapon((byte)(index - weaponIndex));
        return startIndex == index;
    }

    /**
     * Moves the selection by step to the next owned weapon and loads its damage, frames, offsets,
     * hit box and cooldown. It does nothing while weapon 7 is attacking.
     */
    public final static void switchWeapon(byte step)
    {
        if (weaponIndex == 7 && attacking)
        {
            return;
        }
        byte count = 0;
        if (step != 0)
        {
            // Zeroing lastTick makes frameCounter - lastTick large, so the new weapon's first shot
            // is not held back by a cooldown.
            lastTick = 0;
        }
        weaponIndex += step;
        if (weaponIndex > 7)
        {
            weaponIndex = 0;
        } else
        if (weaponIndex < 0)
        {
            weaponIndex = 7;
        }
        // An entry of 0 or more has the top bit clear and is not owned. With step 0 the index does
        // not move, so an unowned current weapon runs the count to 8 and selects no weapon.
        while (weaponAmmo[weaponIndex] >= 0 && count < 8)
        {
            count++;
            weaponIndex += step;
            if (weaponIndex > 7)
            {
                weaponIndex = 0;
            } else
            if (weaponIndex < 0)
            {
                weaponIndex = 7;
            }
        }
        if (count == 8)
        {
            // With nothing owned the hero becomes unarmed, and the fields below are not reloaded.
            weaponIndex = 8;
            idleWeaponFrame = 490;
            weaponFrame = 490;
            try {
                GameCanvas.drawStatusBar();
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        try
        {
            GameCanvas.drawStatusBar();
        }
        catch (Exception ignored) { }
        // Selecting weapon 3 puts the hero in state 3 unless it is jumping, falling or climbing.
        switch (weaponIndex)
        {
        case 3:
            if (state != 1 && state != 7 && state != 8)
            {
                // Weapon 3 is used from the state-3 pose unless the hero is busy jumping, falling
                // or climbing.
                setState((byte)3);
            }
            break;
        default:
            break;
        }
        currentDamage = weaponDamage[weaponIndex];
        idleWeaponFrame = (short)(weaponData[weaponIndex] & 0xfff);
        weaponFrame = idleWeaponFrame;
        if (facing == 0)
        {
            // A grip nibble n gives n - 5 when facing 0 and 24 - n when mirrored, the same as
            // setFacing.
            weaponOffsetX = (byte)(-5 + (weaponData[weaponIndex] >> 16 & 0xf));
        } else
        {
            weaponOffsetX = (byte)(5 + (19 - (weaponData[weaponIndex] >> 16 & 0xf)));
        }
        weaponOffsetY = (byte)(baseHeight - (weaponData[weaponIndex] >> 12 & 0xf));
        attackWidth = (short)(weaponHitboxes[weaponIndex] & 0xffff);
        attackHeight = (short)(weaponHitboxes[weaponIndex] >> 16);
        cooldownTicks = (byte)(weaponData[weaponIndex] >> 24);
    }

    /**
     * Updates the facing, recomputes weaponOffsetX from the weapon's grip nibble, and picks the
     * trail table for that side.
     */
    public final static void setFacing(int direction)
    {
        facing = direction;
        if (direction == 0)
        {
            weaponOffsetX = (byte)(-5 + (weaponData[weaponIndex] >> 16 & 0xf));
            trailOffsets = trailOffsetsRight;
            return;
        } else
        {
            weaponOffsetX = (byte)(5 + (19 - (weaponData[weaponIndex] >> 16 & 0xf)));
            trailOffsets = trailOffsetsLeft;
            return;
        }
    }

    /**
     * Moves the hero horizontally by dx pixels. Crossing a tile edge moves tileIndex one column,
     * and the step is cut at the edge: subTileX 14 plus 4 moves tileIndex right, sets dx to 2 and
     * subTileX to 0. Collision is tested only when the move starts on a tile boundary.
     */
    public final static void moveHorizontal(byte dx)
    {
        byte oldSub = subTileX;
        subTileX += dx;
        if (subTileX <= -16)
        {
            tileIndex -= GameCanvas.mapHeight;
            dx = (byte)(-16 - oldSub);
            subTileX = 0;
        } else
        if (subTileX >= 16)
        {
            tileIndex += GameCanvas.mapHeight;
            dx = (byte)(16 - oldSub);
            subTileX = 0;
        }
        if (oldSub == 0)
        {
            // On the step that starts a fall, sideways movement from a tile edge is cancelled,
            // unless the hero is jumping or was already falling.
            if (!checkFall() && previousState != 7 && state != 1)
            {
                subTileX = 0;
                return;
            }
            // Moving right tests the column at probeRight. Moving left tests the column at
            // tileIndex, one left of the hero, with canPass checking the body-high cells there.
            if (!canPass(dx > 0 ? tileIndex + probeRight : tileIndex))
            {
                subTileX = 0;
                return;
            }
        }
        if (dx > 0)
        {
            // Past 16 pixels from the left edge the map scrolls instead, and posX changes only by
            // whatever scrollByX returns.
            if ((posX + dx) > 16)
            {
                posX += GameCanvas.scrollByX(dx);
                return;
            } else
            {
                posX += dx;
                return;
            }
        }
        // Moving left scrolls the view while the new posX is below viewWidth - 32; otherwise only
        // the sprite moves.
        if ((posX + dx) < GameCanvas.viewWidth - 32)
        {
            posX += GameCanvas.scrollByX(dx);
            return;
        } else
        {
            posX += dx;
            return;
        }
    }

    /**
     * Moves the hero vertically, with negative dy going up the screen and up the map. Crossing a
     * tile edge moves tileIndex one row and cuts the step at the edge. From a tile boundary, a
     * downward move needs a passable floor cell, and a blocked floor lands a falling or climbing
     * hero. An upward move needs a passable cell above.
     */
    public final static void moveVertical(byte dy)
    {
        byte oldSub = subTileY;
        subTileY += dy;
        if (subTileY <= -16)
        {
            tileIndex++;
            dy = (byte)(-16 - oldSub);
            subTileY = 0;
        } else
        if (subTileY >= 16)
        {
            tileIndex--;
            dy = (byte)(16 - oldSub);
            subTileY = 0;
        }
        if (oldSub == 0)
        {
            if (dy > 0)
            {
                // verticalSpeed records the last direction for the trail tilt before the floor
                // check.
                verticalSpeed = -2;
                if (!touchTile(tileIndex + probeFloor))
                {
                    if (state == 7 || state == 8)
                    {
                        land();
                    }
                    subTileY = 0;
                    return;
                }
            } else
            {
                verticalSpeed = 2;
                if (!touchTile(tileIndex + probeAbove))
                {
                    subTileY = 0;
                    return;
                }
                // A climbing hero stops moving down when the cell below is no longer a ladder.
                if (state == 8 && !onLadder(0))
                {
                    land();
                    subTileY = 0;
                    return;
                }
            }
        }
        if (dy > 0)
        {
            // Moving down past bottomLimit scrolls the view and changes posY by what scrollByY
            // returns.
            if (posY + dy > bottomLimit)
            {
                posY += GameCanvas.scrollByY(dy);
                return;
            } else
            {
                posY += dy;
                return;
            }
        }
        // Moving up scrolls while the hero would be above bottomLimit, which keeps the hero near
        // that line.
        if (posY + dy < bottomLimit)
        {
            posY += GameCanvas.scrollByY(dy);
            return;
        } else
        {
            posY += dy;
            return;
        }
    }

    /**
     * Draws the shockwave rings if any, then the body, the overlay and the weapon, in that order.
     * A climbing hero gets only the body, and the unarmed weapon frame 490 draws nothing.
     */
    public final static void drawHero()
    {
        // Three rings 15 pixels apart are centred on the muzzle, lifted 15 when crouching. With
        // screenHeight 160, shockwaveRadius runs 320, 275, …, 5 over 8 calls, and the inner ring
        // grows from 0 to 315.
        if (shockwaveRadius > 0)
        {
            graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            int radius = (GameCanvas.screenHeight << 1) - shockwaveRadius;
            int yLift = state == 3 ? 15 : 0;
            graphics.setColor(0xffff00);
            graphics.drawArc((posX + drawXOffset) - radius / 2, (posY + spriteOffsetY - yLift) - radius / 2, radius, radius, 0, 360);
            radius += 15;
            graphics.drawArc((posX + drawXOffset) - radius / 2, (posY + spriteOffsetY - yLift) - radius / 2, radius, radius, 0, 360);
            radius += 15;
            graphics.drawArc((posX + drawXOffset) - radius / 2, (posY + spriteOffsetY - yLift) - radius / 2, radius, radius, 0, 360);
            shockwaveRadius -= 45;
        }
        graphics.setClip(posX, posY, 16, 48);
        // Anchor 20 is the MIDP TOP | LEFT anchor, and facing is the transform, so 2 mirrors the
        // frame.
        graphics.drawRegion(heroImage, spriteFrame, 0, 16, 48, facing, posX, posY, 20);
        if (state == 8)
        {
            return;
        }
        if (overlayFrame != 0)
        {
            graphics.drawRegion(heroImage, overlayFrame, 0, 16, 48, facing, posX, posY, 20);
        }
        if (weaponFrame == 490)
        {
            return;
        }
        // The 35x20 weapon cell is shifted by animPhase against the facing, and drawn mirrored
        // with transform 2 when facing is not 0.
        if (facing == 0)
        {
            graphics.setClip((-animPhase + posX) - weaponOffsetX, posY + weaponOffsetY, 35, 20);
            graphics.drawRegion(weaponsImage, weaponFrame, 0, 35, 20, 0, (-animPhase + posX) - weaponOffsetX, posY + weaponOffsetY, 20);
            return;
        } else
        {
            graphics.setClip((animPhase + posX) - weaponOffsetX, posY + weaponOffsetY, 35, 20);
            graphics.drawRegion(weaponsImage, weaponFrame, 0, 35, 20, 2, (animPhase + posX) - weaponOffsetX, posY + weaponOffsetY, 20);
            return;
        }
    }

    /**
     * Called once per tick with the screen's Graphics. It either plays the death sequence or runs
     * one animation step: move by the current frame, update the attack, draw, then advance the
     * frame when its timer runs out. Idle and still crouching states skip movement and only count
     * down their pose.
     */
    public final static void paint(Graphics gc)
    {
        graphics = gc;
        if (dying && (state == 0 || state == 3))
        {
            // Shows a 32x41 window of deathImage 7 pixels below posY; overlayFrame 32 shifts the
            // image to show its second frame.
            gc.setClip(posX, posY + 7, 32, 41);
            gc.drawImage(deathImage, posX - overlayFrame, posY + 7, 20);
            if (--frameTimer > 0)
            {
                return;
            }
            frameTimer = 10;
            // On the first 10-tick expiry the second death frame is selected and the scroll values
            // are set to multiples of 6. With posX 100 and viewWidth 176: (100 - 72) / 6 = 4,
            // giving 24. A 10-step countdown and track 4 start at the same point.
            if (overlayFrame == 0)
            {
                overlayFrame ^= 32;
                GameCanvas.scrollX = (posX - (GameCanvas.viewWidth - 32) / 2) / 6;
                GameCanvas.scrollX *= 6;
                GameCanvas.scrollY = (posY - bottomLimit) / 6;
                GameCanvas.scrollY *= 6;
                lastTick = 10;
                GameCanvas.confirmPressed = false;
                ScreenManager.playTrack(4);
            }
            // lastTick drops once every 10 ticks; when it passes zero or confirm is pressed, the
            // fixed screen series is queued and the music stops.
            if(--lastTick < 0 || GameCanvas.confirmPressed) {
                GameCanvas.confirmPressed = false;
                GameCanvas.queueScreen(6);
                GameCanvas.queueScreen(4);
                GameCanvas.queueScreen(11);
                GameCanvas.queueScreen(12);
                GameCanvas.queueScreen(14);
                GameCanvas.queueScreen(20);
                ScreenManager.stopMusic();
            }
            
            
            return;
        }
        animate:
        {
            // Idle, and crouching with no horizontal input, skip frame movement and go to the rest
            // handling after this block.
            switch (state)
            {
            case 0:
                break animate;

            case 3:
                if (moveX != 0)
                {
                    break;
                }
                break animate;

            default:
                break;
            }
            int frameData;
            // The top nibble is x movement and the next nibble y movement, each sign-magnitude
            // with bit 3 as the sign; the sign of moveX or moveY then sets the direction.
            byte rawX = (byte)((frameData = frames[frameIndex]) >> 28);
            byte rawY = (byte)(frameData >> 24 & 0xf);
            byte magX = (byte)((rawX & 8) > 0 ? -(rawX & 7) : rawX & 7);
            byte magY = (byte)((rawY & 8) > 0 ? -(rawY & 7) : rawY & 7);
            byte deltaX = (byte)(moveX < 0 ? -magX : magX);
            byte deltaY = (byte)(moveY < 0 ? -magY : magY);
            switch (state)
            {
            default:
                break;

            // Jumping and falling add moveX as sideways drift and sum vertical steps into
            // fallDistance for land.
            case 1:
            case 7:
                deltaX += moveX;
                fallDistance += deltaY;
                break;

            case 8:
                // Climbing adds moveY to the vertical step, so the climb speed follows the input.
                deltaY += moveY;
                break;
            }
            if (deltaX != 0)
            {
                moveHorizontal(deltaX);
            }
            if (deltaY != 0)
            {
                moveVertical(deltaY);
            }
            if (!hurt)
            {
                spriteFrame = (short)(frames[frameIndex] & 0xfff);
            }
            if (attacking)
            {
                updateAttack();
            }
            drawHero();
            // Returns here until the current frame's timer has run out.
            if (--frameTimer > 0)
            {
                return;
            }
            hurt = false;
            switch (state)
            {
            case 2:
                if (animPhase == 0)
                {
                    animPhase = 2;
                } else
                {
                    animPhase = 0;
                }
                break;

            case 3:
            case 6:
                if (animPhase == 0)
                {
                    animPhase = 1;
                } else
                {
                    animPhase = 0;
                }
                break;

            // A climber that is moving flips the mirror each frame, alternating the climb pose.
            case 8:
                if (moveY != 0)
                {
                    setFacing(facing ^ 2);
                }
                break;
            }
            // Frames wrap to 0; a jump that reaches its end becomes a fall.
            if (++frameIndex > frames.length - 1)
            {
                frameIndex = 0;
                switch (state)
                {
                case 1:
                    setState((byte)7);
                    break;
                }
            }
            frameTimer = (byte)(frames[frameIndex] >> 20 & 0xf);
            return;
        }
        // In the rest states a passable floor still starts a fall.
        checkFall();
        if (attacking)
        {
            updateAttack();
        }
        drawHero();
        // frameTimer counts down the hit pose; once it is spent, the pose returns to the plain
        // idle or crouching sprite.
        if (frameTimer > 0)
        {
            frameTimer--;
            return;
        }
        hurt = false;
        if (state == 0)
        {
            spriteFrame = 0;
            return;
        } else
        {
            spriteFrame = (short)(crouchFrames[0] & 0xfff);
            return;
        }
    }

    /**
     * Weapon 6's area hit: damages every live enemy with both range flags set, except kinds 6 and
     * 7.
     */
    public final static void hitAllVisible()
    {
        for (int n = 0; n < GameCanvas.enemyCount; n++)
        {
            if (!GameCanvas.enemies[n].dead && GameCanvas.enemies[n].inRangeX && GameCanvas.enemies[n].inRangeY)
            {
                switch (GameCanvas.enemies[n].kind)
                {
                case 6:
                case 7:
                    break;
                default:
                    GameCanvas.enemies[n].takeDamage(currentDamage, weaponIndex);
                    break;
                }
            }
        }
    }

    /**
     * Tests the hit box against each live enemy in horizontal range. The box starts at the muzzle
     * and extends right when facing 0, or attackWidth to the left otherwise. Enemy boxes are put
     * into screen coordinates by subtracting fineX and fineY. With hitEvery, every overlapping
     * enemy is damaged; otherwise only the one horizontally closest to posX, keeping the first on
     * a tie.
     */
    public final static void hitTargets(boolean hitEvery)
    {
        int nearest = -1;
        int hitX = posX + drawXOffset + (facing == 0 ? 0 : -attackWidth);
        int bestDist = 0x7fffffff;
        for (int n = 0; n < GameCanvas.enemyCount; n++)
        {
            if (!GameCanvas.enemies[n].dead && GameCanvas.enemies[n].inRangeX && GameCanvas.rectsOverlap(hitX, posY + spriteOffsetY, attackWidth, attackHeight, GameCanvas.enemies[n].offsetX + GameCanvas.enemies[n].x - GameCanvas.fineX, GameCanvas.enemies[n].offsetY + GameCanvas.enemies[n].y - GameCanvas.fineY, GameCanvas.enemies[n].width, GameCanvas.enemies[n].height))
            {
                if (hitEvery)
                {
                    GameCanvas.enemies[n].takeDamage(currentDamage, weaponIndex);
                } else
                {
                    int dist;
                    if ((dist = (posX - GameCanvas.enemies[n].offsetX) - GameCanvas.enemies[n].x + GameCanvas.fineX) < 0)
                    {
                        dist = -dist;
                    }
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        nearest = n;
                    }
                }
            }
        }

        if (nearest >= 0)
        {
            GameCanvas.enemies[nearest].takeDamage(currentDamage, weaponIndex);
        }
    }

    /**
     * Draws attackStep segments of Missile.explosionImage, each clipped to 22x23. x comes from the
     * high byte of trailOffsets, and the low byte picks the source offset in the image. y wobbles
     * by the trailYTable row and tilts by verticalSpeed * step. The first segment whose end passes
     * attackWidth is the last drawn, and attackWidth is clamped to that segment's end from
     * trailOffsetsRight.
     */
    public final static void drawTrail()
    {
        int last = 0;
        int baseY = posY + spriteOffsetY;
        for (int step = 0; step < attackStep; step++)
        {
            short offset = trailOffsets[step];
            int y = baseY - trailYTable[trailIndex][step] + verticalSpeed * step;
            graphics.setClip(posX + (offset >> 8) + drawXOffset, y, 22, 23);
            graphics.drawImage(Missile.explosionImage, (posX - (offset & 0xff)) + (offset >> 8) + drawXOffset, y, 20);
            last = step;
            if(attackWidth < 22 + (trailOffsetsRight[step] >> 8)) {
                break;
            }
        }

        if(attackWidth > 22 + (trailOffsetsRight[last] >> 8)) {
            attackWidth = (short)(22 + (trailOffsetsRight[last] >> 8));
        }
    }

    /**
     * Tiles 22-pixel segments from the muzzle in the facing direction, up to tilesX of them,
     * drawing the 22-pixel strip that starts 66 pixels into the image. It stops once a segment
     * reaches past attackWidth. Each segment moves up or down one pixel by the parity of its index
     * against frameCounter, so neighbours jitter in opposite directions.
     */
    public final static void drawBeam()
    {
        int y = posY + spriteOffsetY;
        int stepX;
        int offsetX;
        switch (facing)
        {
        case 0:
            stepX = 22;
            offsetX = 0;
            break;

        default:
            stepX = -22;
            offsetX = -22;
            break;
        }
        for (int n = 0; n < GameCanvas.tilesX; n++)
        {
            graphics.setClip(posX + drawXOffset + offsetX, y, 22, 23);
            graphics.drawImage(Missile.explosionImage, (posX - 66 + drawXOffset + offsetX), y + (((n & 1 ^ GameCanvas.frameCounter & 1) == 0 ? 1 : -1)), 20);
            if (offsetX < 0)
            {
                if (-offsetX > attackWidth)
                {
                    return;
                }
            } else
            if (offsetX + 22 > attackWidth)
            {
                return;
            }
            offsetX += stepX;
        }

    }

    /**
     * Stores the projectile in GameCanvas.boss; while it is non-null, updateAttack stops any new
     * weapon 7 attack at once.
     */
    public final static void fireCharge()
    {
        GameCanvas.boss = new Boss((short)(posX + drawXOffset), (short)(posY + spriteOffsetY - (state == 3 ? 15 : 0)), facing, false, weaponDamage[7]);
    }

    /**
     * Runs each tick while attacking. Weapon 3 fires a missile every 20 frames. Weapon 4 spends
     * ammo every tick and grows the trail a segment per frame. Weapon 5 draws the beam and spends
     * ammo every tick. Weapon 6 sends a shockwave every 10 frames. Weapon 7 steps through
     * chargeFrames every 5 frames and fires at the end. The remaining weapons hit the nearest
     * enemy once per cooldownTicks.
     */
    public final static void updateAttack()
    {
        switch (weaponIndex)
        {
        case 3:
        {
            if (GameCanvas.frameCounter - lastTick < 20)
            {
                weaponFrame = idleWeaponFrame;
                return;
            }
            lastTick = GameCanvas.frameCounter;
            weaponFrame = (short)(idleWeaponFrame + 35);
            if (!consumeAmmo())
            {
                return;
            }
            // A mirrored shot starts 9 pixels further left and moves at -5 pixels per step instead
            // of 5.
            GameCanvas.spawnMissile((byte)7, (short)(posX + drawXOffset - (facing == 0 ? 0 : 9)), (short)(posY + spriteOffsetY), facing == 0 ? 5 : -5, 0, facing, weaponDamage[weaponIndex], weaponIndex);
            return;
        }
        case 4:
            weaponFrame = (short)(idleWeaponFrame + 35);
            traceReach();
            drawTrail();
            hitTargets(true);
            if (!consumeAmmo())
            {
                return;
            }
            if (GameCanvas.frameCounter - lastTick < 1)
            {
                return;
            }
            if (++trailIndex > 2)
            {
                trailIndex = 0;
            }
            if (++attackStep > 7)
            {
                attackStep = 7;
            }
            // Toggles the overlay between frameRow and frameRow + 16: with frameRow 240, 240
            // becomes 256 and 256 becomes 240.
            overlayFrame = (short)(frameRow + (overlayFrame - frameRow ^ 0x10));
            lastTick = GameCanvas.frameCounter;
            return;

        case 5:
        {
            weaponFrame = (short)(idleWeaponFrame + 35);
            traceReach();
            drawBeam();
            hitTargets(true);
            consumeAmmo();
            return;
        }
        case 6:
        {
            spriteFrame = 176;
            if (GameCanvas.frameCounter - lastTick < 10)
            {
                return;
            }
            shockwaveRadius = (short)(GameCanvas.screenHeight << 1);
            lastTick = GameCanvas.frameCounter;
            hitAllVisible();
            consumeAmmo();
            return;
        }
        case 7:
            if (GameCanvas.boss != null)
            {
                stopAttack();
                return;
            }
            spriteFrame = (short)chargeFrames[attackStep];
            if (GameCanvas.frameCounter - lastTick < 5)
            {
                return;
            }
            // After the last charge frame the shot is fired, the attack ends, and one ammo is
            // spent.
            if (++attackStep > chargeFrames.length - 1)
            {
                fireCharge();
                stopAttack();
                consumeAmmo();
            }
            lastTick = GameCanvas.frameCounter;
            return;

        default:
            // Between shots the idle weapon and no overlay are shown, so each shot shows for one
            // tick.
            if (GameCanvas.frameCounter - lastTick >= cooldownTicks)
            {
                weaponFrame = (short)(idleWeaponFrame + 35);
                lastTick = GameCanvas.frameCounter;
                overlayFrame = overlayFrameAlt;
                traceReach();
                hitTargets(false);
                consumeAmmo();
                return;
            } else
            {
                overlayFrame = 0;
                weaponFrame = idleWeaponFrame;
                return;
            }
        }
    }

    // measures how far the attack reaches before a solid tile, breaking destructible tiles
    public final static void traceReach()
    {
        // The sample point is the muzzle, lowered to the middle of the hit box the same way
        // beginAttack does.
        short x = (short)(posX + drawXOffset);
        short y = (short)(posY + spriteOffsetY + (attackHeight >> 1) + 7);
        short reach = 0;
        short col = (short)(x / 16);
        short row = (short)(y / 16);
        int baseCell = (GameCanvas.viewIndex + col * GameCanvas.mapHeight + (GameCanvas.tilesY - row)) - 1;
        int step = 0;
        // Checks at most hit-box width / 16 cells. The first cell adds only the distance from the
        // muzzle to its edge: x = 37 facing 0 gives 16 - 5 = 11, and each further clear cell adds
        // 16.
        while (step < (weaponHitboxes[weaponIndex] & 0xffff) / 16)
        {
            short cellValue;
            if (((cellValue = GameCanvas.map[baseCell + (GameCanvas.mapHeight * (facing == 0 ? step : -step))]) >> 5 & 7) != 3)
            {
                if (step == 0)
                {
                    reach += facing == 0 ? (short)(16 - x % 16) : (short)(x % 16);
                } else
                {
                    reach += 16;
                }
                step++;
                continue;
            }
            // Only weapons 0 to 2 break cells, and only type-3 cells with value 14 or 15. The rest
            // of the type-3 cells simply end the reach.
            switch (weaponIndex)
            {
            case 0:
            case 1:
            case 2:
                if ((cellValue & 0x1f) > 13 && (cellValue & 0x1f) < 16)
                {
                    // The broken cell gets an exploding missile at its screen position, its low
                    // byte is cleared, and the 32x32 area is redrawn.
                    GameCanvas.missiles[GameCanvas.spawnMissile((byte)7, (short)(16 * (col + (facing == 0 ? step : -step)) - GameCanvas.fineX), (short)(16 * row - GameCanvas.fineY), 1, 0, facing, (short)1, 8)].explode();
                    int pos = baseCell + (GameCanvas.mapHeight * (facing == 0 ? step : -step));
                    GameCanvas.map[pos] &= 0xff00;
                    pos = col + (facing == 0 ? step : -step);
                    GameCanvas.drawMap((short)(pos * 16), (short)(row * 16), 32, 32, true);
                }
                break;
            }
            break;
        }
        attackWidth = reach;
    }

    /**
     * Ends a fall or climb. Saved speed restores pendingState, otherwise the hero goes idle, and
     * weapon 3 forces state 3. fallDistance is turned into tiles: 112 pixels give 7 tiles, and
     * each tile over 5 costs 10, so 20 damage.
     */
    public final static void land()
    {
        if (state != 7)
        {
            fallDistance = 0;
        }
        if (savedMoveX != 0)
        {
            moveX = savedMoveX;
            savedMoveX = 0;
            setState(pendingState);
        } else
        {
            setState((byte)0);
        }
        if (weaponIndex == 3)
        {
            setState((byte)3);
        }
        fallDistance /= 16;
        if (fallDistance > 5)
        {
            takeDamage((short)((fallDistance - 5) * 10));
        }
    }

    /**
     * Returns false when the floor cell is passable and a fall is started or continued. A hero
     * already falling onto a blocking floor lands. Jumping skips the test.
     */
    public final static boolean checkFall()
    {
        if (state != 1)
        {
            if (touchTile(tileIndex + probeFloor))
            {
                setState((byte)7);
                return false;
            }
            if (state == 7)
            {
                land();
            }
        }
        return true;
    }

    /**
     * Tests three stacked cells, about the 48-pixel body height; crouching drops the top one. The
     * non-short-circuit & runs touchTile on each tested cell, so their pickups and hazards apply.
     */
    public final static boolean canPass(int cell)
    {
        boolean passable = true;
        if (state != 3)
        {
            passable = touchTile(cell + 2);
        }
        return passable & touchTile(cell + 1) & touchTile(cell);
    }

    /**
     * Climbable cells are type 2 with value 23, or type 3 with value 20. More than 8 pixels into a
     * neighbouring column, that column is checked, and on success tileIndex and subTileX snap to
     * it: subTileX 10 becomes -6.
     */
    public final static boolean onLadder(int offset)
    {
        if (subTileX > 8)
        {
            short tile;
            if ((((tile = GameCanvas.map[tileIndex + 2 * GameCanvas.mapHeight + offset]) >> 5 & 7) == 2 && (tile & 0x1f) == 23) || ((tile >> 5 & 7) == 3 && (tile & 0x1f) == 20))
            {
                tileIndex += GameCanvas.mapHeight;
                subTileX -= 16;
                return true;
            }
        } else
        if (subTileX < -8)
        {
            short tile;
            if ((((tile = GameCanvas.map[tileIndex + offset]) >> 5 & 7) == 2 && (tile & 0x1f) == 23) || ((tile >> 5 & 7) == 3 && (tile & 0x1f) == 20))
            {
                tileIndex -= GameCanvas.mapHeight;
                subTileX = (byte)(16 + subTileX);
                return true;
            }
        } else
        {
            short tile;
            if ((((tile = GameCanvas.map[tileIndex + GameCanvas.mapHeight + offset]) >> 5 & 7) == 2 && (tile & 0x1f) == 23) || ((tile >> 5 & 7) == 3 && (tile & 0x1f) == 20))
            {
                return true;
            }
        }
        return false;
    }

    // handles contact with a map cell; returns false if the cell blocks movement
    public final static boolean touchTile(int index)
    {
        if (subTileX > 8) {
            tileIndex += GameCanvas.mapHeight;
            subTileX -= 16;
        }
        else if (subTileX < -8) {
            tileIndex -= GameCanvas.mapHeight;
            subTileX = (byte)(16 + subTileX);
        }
        short tile;
        byte cellType = (byte)((tile = GameCanvas.map[index]) >> 5 & 7);
        byte cellValue = (byte)(tile & 0x1f);
        // Type 3 blocks, type 7 blocks, type 4 is a pickup that is used up, and type 6 is a
        // trigger. Other types let the hero pass.
        switch (cellType)
        {
        case 3:
            switch(cellValue) {
            // Value 13 changes this cell's low byte to 127, redraws the cell below, and spawns
            // secondBoss at that cell's screen position.
            case 13:
                GameCanvas.map[index] = (short)(GameCanvas.map[index] & 0xff00 | 127);
                index ++;
                GameCanvas.redrawTile(index);
                GameCanvas.secondBoss = new Boss(
                        (short)((index / GameCanvas.mapHeight - GameCanvas.viewColumn) * 16 + 8), 
                        (short)((GameCanvas.tilesY - index % GameCanvas.mapHeight + GameCanvas.viewRow) * 16), 
                        facing, true, (short)15);
                break;
            case 21:
            case 22:
            case 23:
                // Hazard values 21 to 23 cost 10 damage at most once every 20 frames.
                if (GameCanvas.frameCounter - lastHurtTick >= 20) {
                    lastHurtTick = GameCanvas.frameCounter;
                    takeDamage((short)10);
                }
                break;
            }
            
            // Type 3 blocks, except value 20 for a climbing hero.
            if (state == 8 && cellValue == 20)
            {
                return true;
            }
            return false;

        case 4:
            // Values above 23 give weapon value - 24: value 24 adds rechargeRates[0], 9 ammo, and
            // marks it owned. The game switches to it if the current weapon is empty or it was not
            // owned before.
            if (cellValue > 23)
            {
                int wasReady = weaponAmmo[cellValue - 24] >= 0 ? 1 : 0;
                weaponAmmo[cellValue - 24] = (short)((weaponAmmo[cellValue - 24] & 0x7fff) + rechargeRates[cellValue - 24]);
                weaponAmmo[cellValue - 24] |= 0x8000;
                if ((weaponAmmo[weaponIndex] & 0x7fff) == 0 || wasReady != 0)
                {
                    switchWeapon((byte)((cellValue - 24) - weaponIndex));
                }
            } else
            if (cellValue > 4 && cellValue < 12)
            {
                if (cellValue - 5 == 6)
                {
                    cellValue++;
                    int wasReady = weaponAmmo[cellValue - 5] >= 0 ? 1 : 0;
                    weaponAmmo[cellValue - 5] |= 0x8000;
                    if ((weaponAmmo[weaponIndex] & 0x7fff) == 0 || wasReady != 0)
                    {
                        switchWeapon((byte)((cellValue - 24) - weaponIndex));
                    }
                }
                weaponAmmo[cellValue - 5] = (short)(weaponAmmo[cellValue - 5] & 0x8000 | (weaponAmmo[cellValue - 5] & 0x7fff) + rechargeRates[cellValue - 5]);
            } else
            {
                // Health and energy pickups are left in the map while the value is already 100 or
                // more; returning true skips clearing the cell.
                switch (cellValue)
                {
                case 0:
                    if (health >= 100)
                    {
                        return true;
                    }
                    health += 25;
                    break;

                case 1:
                    if (health >= 100)
                    {
                        return true;
                    }
                    health += 50;
                    break;

                case 2:
                    if (energy >= 100)
                    {
                        return true;
                    }
                    energy += 10;
                    break;

                case 3:
                    if (energy >= 100)
                    {
                        return true;
                    }
                    energy += 25;
                    break;

                case 4:
                    if (energy >= 100)
                    {
                        return true;
                    }
                    energy += 50;
                    break;

                case 12:
                case 13:

                    // Values 12 and 13 end the level. Past level 6 a fixed screen series is queued
                    // without saving; otherwise progress is recorded and saved first.
                    GameCanvas.queueScreen(GameCanvas.levelHeader & 0xff);
                    GameCanvas.level += 1;
                    if(GameCanvas.level > 6) {
                        GameCanvas.queueScreen(2);
                        GameCanvas.queueScreen(11);
                        GameCanvas.queueScreen(9);
                        GameCanvas.queueScreen(10);
                        GameCanvas.queueScreen(18);
                        GameCanvas.queueScreen(29);
                        break;
                    } else if(GameCanvas.openedLevels < GameCanvas.level) {
                        GameCanvas.openedLevels = GameCanvas.level;
                    }
                    GameCanvas.saveSettings();
                    GameCanvas.saveGame();
                    GameCanvas.queueScreen(2);
                    GameCanvas.queueScreen(9);
                    GameCanvas.queueScreen(11);
                    GameCanvas.queueScreen(12);
                    GameCanvas.queueScreen(10);
                    GameCanvas.queueScreen(18);
                    GameCanvas.queueScreen(13);
                    GameCanvas.queueScreen(4);
                    GameCanvas.queueScreen(7);
                    GameCanvas.queueScreen(3);
                    break;
                }
            }
            // Clearing the low byte removes the pickup; health and energy pickups are then capped
            // at 100.
            GameCanvas.map[index] &= 0xff00;
            GameCanvas.redrawTile(index);
            if (cellValue < 5)
            {
                if (health > 100)
                {
                    health = 100;
                }
                if (energy > 100)
                {
                    energy = 100;
                }
            }
            GameCanvas.drawStatusBar();
            break;

        case 6:
            // Removes every map cell whose low byte matches this one, then queues the screen
            // numbered by that byte.
            for (int cell = 0; cell < GameCanvas.mapWidth * GameCanvas.mapHeight; cell++)
            {
                if ((GameCanvas.map[cell] & 0xff) == (tile & 0xff))
                {
                    GameCanvas.map[cell] &= 0xff00;
                }
            }

            GameCanvas.queueScreen(tile & 0xff);
            break;

        case 7:
            return false;
        default:
            break;
        }
        return true;
    }

    /**
     * Points at trailOffsetsRight or trailOffsetsLeft, as set by setFacing.
     */
    public static short[] trailOffsets = new short[7];

    // high byte: x offset of a trail segment, low byte: source offset in the image
    public static final short[] trailOffsetsRight = {
            0, 2582, 4886, 7980,
            11564, 15404, 19756
        };

    /**
     * Negative entries make the high byte, taken with an arithmetic shift, a leftward x offset.
     */
    public static final short[] trailOffsetsLeft = {
            -5632, -8170, -10474, -13524,
            -17108, -20948, -25300
        };

    /**
     * Three wobble rows, one per trailIndex value, with one column per trail segment.
     */
    public static final byte[][] trailYTable = {
        {
            0, -1, 1, 0, -1, 1, -2
        }, {
            0, 0, 0, 1, 0, 0, 0
        }, {
            0, 1, -1, 0, 1, -1, 2
        }
    };

    /**
     * Row of trailYTable used by drawTrail; weapon 4 cycles it through 0, 1 and 2 each frame.
     */
    public static byte trailIndex = 0;

}
