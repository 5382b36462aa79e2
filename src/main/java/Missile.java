/*
 * Moves a small projectile across a tile map one cell at a time, then plays a three-frame
 * explosion before clearing its slot in GameCanvas.missiles. Position is kept as a tile-aligned
 * pixel corner plus a 0–15 offset inside that tile, alongside mapIndex, the matching cell in
 * GameCanvas.map. render is the per-frame entry: it draws and then moves. Entering a new cell
 * calls computeBlock, which reports solid tiles and also applies hits to enemies or the hero, and
 * any of these calls explode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Missile {

    public short tileX;
    public short tileY;
    public byte offsetX;
    public byte offsetY;
    public int speedX;
    public int speedY;
    /**
     * Index into GameCanvas.map; one column is mapHeight cells and rows count upward, so moving
     * down decrements it.
     */
    public int mapIndex;
    public static Image spriteSheet;
    public static Image explosionImage;
    public static Image boomImage;
    public int transform;
    /**
     * Horizontal pixel offset of the current frame: 9-pixel columns in spriteSheet while flying,
     * 22-pixel steps in explosionImage while exploding.
     */
    public short frameOffset;
    public byte slot;
    public boolean exploding;
    public byte frameTimer;
    public boolean checkEnemies;
    public short power;
    public int damage;

    // type codes 7 and above collide with the sprites, lower ones with the hero
    public Missile(byte slot, byte typeCode, short spawnX, short spawnY, int speedX, int speedY,
            int transform, short power, int damage) {
        this.slot = slot;
        this.transform = transform;
        checkEnemies = (typeCode >= 7);
        this.power = power;
        this.damage = damage;
        exploding = false;
        // Spawn point is in screen pixels, and adding the scroll offsets gives map pixels. For
        // example, adjX 37 gives tile column 2, tileX 32 and offsetX 5.
        short adjX = (short) (spawnX + GameCanvas.fineX);
        short adjY = (short) (spawnY + GameCanvas.fineY);
        short tx = (short) (adjX / 16);
        short ty = (short) (adjY / 16);
        // Rows are stored bottom-up inside each column, hence tilesY - ty - 1.
        mapIndex = GameCanvas.viewIndex + (tx * GameCanvas.mapHeight)
                + ((GameCanvas.tilesY - ty) - 1);
        tileX = (short) (tx * 16);
        tileY = (short) (ty * 16);
        offsetX = (byte) (adjX - tileX);
        offsetY = (byte) (adjY - tileY);
        this.speedX = speedX;
        this.speedY = speedY;
        // typeCode 1 picks the first 9-pixel frame, and typeCode 3 picks x=18.
        frameOffset = (short) ((typeCode - 1) * 9);
    }

    public void checkBlocked() {
        // Only solid tiles return a positive value; hits on enemies or the hero explode the
        // missile inside computeBlock itself.
        if (computeBlock() > 0) {
            explode();
        }
    }

    public void remove() {
        GameCanvas.missiles[slot] = null;
    }

    public final void explode() {
        exploding = true;
        frameOffset = 0;
        frameTimer = 2;
    }

    public final void moveX() {
        offsetX += speedX;
        // On crossing a tile edge, mapIndex steps to the neighbouring column and that cell is
        // tested. On a solid cell both index and offset are restored, so the explosion is drawn
        // where the missile last stood.
        if (offsetX < 0) {
            mapIndex -= GameCanvas.mapHeight;
            if (blockState() > 0) {
                mapIndex += GameCanvas.mapHeight;
                offsetX -= speedX;
                explode();
            } else {
                offsetX += 16;
                moveTileX(-16);
            }
        } else if (offsetX >= 16) {
            mapIndex += GameCanvas.mapHeight;
            if (blockState() > 0) {
                mapIndex -= GameCanvas.mapHeight;
                offsetX -= speedX;
                explode();
            } else {
                offsetX -= 16;
                moveTileX(16);
            }
        }
    }

    public final void moveY() {
        offsetY += speedY;
        if (offsetY < 0) {
            // Rows run bottom-up in the map, so moving up increments mapIndex.
            mapIndex++;
            if (computeBlock() > 0) {
                mapIndex--;
                offsetY -= speedY;
                explode();
            } else {
                offsetY += 16;
                moveTileY(-16);
            }
        } else if (offsetY >= 16) {
            mapIndex--;
            if (computeBlock() > 0) {
                mapIndex++;
                offsetY -= speedY;
                explode();
            } else {
                offsetY -= 16;
                moveTileY(16);
            }
        }
    }

    public final void moveTileX(int dx) {
        tileX += dx;
    }

    public final void moveTileY(int dy) {
        tileY += dy;
    }

    public void drawExplosion(Graphics g) {
        g.setClip((tileX + offsetX) - GameCanvas.fineX, (offsetY + tileY) - GameCanvas.fineY - 7, 22, 23);
        // Shifting the image left by frameOffset puts the current 22-pixel frame inside the clip;
        // anchor 20 is TOP|LEFT.
        g.drawImage(explosionImage, ((tileX - frameOffset) + offsetX) - GameCanvas.fineX, (offsetY + tileY) - GameCanvas.fineY - 7, 20);
    }

    public final void drawSprite(Graphics g) {
        g.setClip((tileX + offsetX) - GameCanvas.fineX, offsetY + tileY - GameCanvas.fineY, 9, 9);
        g.drawRegion(spriteSheet, frameOffset, 0, 9, 9, transform, (tileX + offsetX) - GameCanvas.fineX, offsetY + tileY - GameCanvas.fineY, 20);
    }

    public void render(Graphics g) {
        if (exploding) {
            drawExplosion(g);
            // Each explosion frame lasts two renders; offsets 0, 22 and 44 are shown, and reaching
            // 66 frees the slot.
            if (--frameTimer <= 0) {
                frameOffset += 22;
                if (frameOffset > 44) {
                    remove();
                } else {
                    frameTimer = 2;
                }
            }
        } else {
            drawSprite(g);
            // Drawing happens before moving, so the sprite shows the previous position.
            if (speedX != 0) {
                moveX();
            }
            if (speedY != 0) {
                moveY();
            }
        }
    }

    public short blockState() {
        return computeBlock();
    }

    public short computeBlock() {
        // Bits 5-7 of the cell give the tile type. Types 3 and 7 are solid and return 1; every
        // other type returns 0 after the hit tests.
        int tileType = (GameCanvas.map[mapIndex] >> 5) & 0x7;
        switch (tileType) {
            default:
                if (checkEnemies) {
                    // The loop does not stop on a hit, so every overlapping live enemy takes
                    // damage in the same check.
                    for (int i = 0; i < GameCanvas.enemyCount; i++) {
                        if (GameCanvas.enemies[i].dead) {
                            continue;
                        }
                        boolean hit = GameCanvas.rectsOverlap(
                                GameCanvas.enemies[i].x + GameCanvas.enemies[i].offsetX,
                                GameCanvas.enemies[i].y + GameCanvas.enemies[i].offsetY,
                                GameCanvas.enemies[i].width,
                                GameCanvas.enemies[i].height,
                                tileX + offsetX,
                                tileY + offsetY,
                                9, 9);
                        if (hit) {
                            GameCanvas.enemies[i].takeDamage(power, damage);
                            explode();
                        }
                    }
                } else {
                    // Hero hitbox is 48 tall, cut to the bottom 26 in state 3 unless attacking with
                    // weapon 6 or 7.
                    int damageOffset = 48;
                    if (Hero.state == 3) {
                        damageOffset = 26;
                        if (Hero.attacking) {
                            switch (Hero.weaponIndex) {
                                case 6:
                                case 7:
                                    damageOffset = 48;
                                    break;
                            }
                        }
                    }
                    // The hero rectangle is compared against the missile's position minus the
                    // scroll offsets, whereas enemies use the unadjusted map position.
                    boolean hitHero = GameCanvas.rectsOverlap(
                            Hero.posX,
                            Hero.posY + 48 - damageOffset,
                            16,
                            damageOffset,
                            (tileX + offsetX) - GameCanvas.fineX,
                            (tileY + offsetY) - GameCanvas.fineY,
                            9, 9);
                    if (hitHero) {
                        Hero.takeDamage(power);
                        explode();
                    }
                }
                return 0;
            case 3:
            case 7:
                return 1;
        }
    }
}
