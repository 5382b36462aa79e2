/*
 * Represents one map enemy with its position, hit points, motion and shooting, and draw drives it
 * once per call. draw moves it by vx and vy tile by tile, checking map tiles through isPassable.
 * While it is in view, draw also renders it and, every 8 calls, flips its walking cell and runs
 * think, which handles stun timers and the firing in chaseHero. takeDamage lowers hp, can queue an
 * id through GameCanvas.queueScreen, flashes and stuns, and calls die at zero; after that draw
 * plays death frames and then the falling body. Images are shared per kind through images and
 * imageRefs, and the screen position x + offsetX stays in step with tileX and tileY as tiles are
 * crossed.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map enemy placed by tile column and row plus an offset of 0..15 px. Each column spans
 * mapHeight entries of map, so one column is ±mapHeight in tileIndex and one row is
 * ±1. A larger tileY is higher on screen.
 */
final public class Enemy 
{
	//-----------------------------------------------------------------------------------------------
	
	final public static Random random = new Random(System.currentTimeMillis());
	
	public short hp;
	public short bulletPower;

	public short dropThreshold;
	public Image image;

	/**
	 * Indexed by kind - 1, so kind runs 1 to 7; imageRefs counts how many constructed enemies took
	 * each image.
	 */
	public static Image[] images = new Image[7];
	public static short[] imageRefs = new short[7];
	
	public byte kind;

	public static Image flashImage;
	public static Image deathImage;
	public static Image hitImage;
	public Image currentImage;
	
	public short srcX;
	public short x, y;
	public short tileX;
	public short tileY;
	public byte offsetX;
	public byte offsetY;
	
	/**
	 * Map index of column tileX - 1 at row tileY; the movement and fall checks measure from it.
	 */
	public int tileIndex;
		
	/**
	 * (tilesW + 1) * mapHeight, so from tileIndex it reaches column tileX + tilesW.
	 */
	public short extent;
	public byte tilesW;
	public byte tilesH;

	public byte width, height;
	public byte speedX, speedY;
	
	public boolean gravity;
	public byte vx, vy;
	/**
	 * savedVx and savedVy hold the velocity to restore when a stun ends; tryFall and landing also
	 * go through savedVx.
	 */
	public byte savedVx, savedVy;
	
	public byte animTimer;
	
	public boolean inRangeX;
	public boolean inRangeY;
	
	/**
	 * Also passed as the drawRegion transform: 0 draws the sprite as is, 2 is Sprite.TRANS_MIRROR;
	 * turning toward positive x sets 0.
	 */
	public int facing;
	public boolean shooting;

	public byte muzzleX;
	public byte muzzleY;

	public byte bulletType;
	
	public boolean flashing;
	public int flashOffset;
	public byte flashX;
	public byte flashY;

	public boolean dead;
	public boolean dying;
	
	public int lastDamageType;

	public byte deathHeight;
	
	public int[] frames;
	public short fireCooldown;
	public short cooldownTimer;
	public short stunTimer;
	public boolean stunned;
	
	public int flags;
	
	final public static byte[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	final public static byte[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	/* frame word: clip width << 24 | y offset << 16 | x offset << 8 | source x */
	final public static int[] idleFrames =
	{
		0x120A0000, 0x120F0012, 0x12020324, 0x120FF800, 0x12150012, 0x12110724, 0x1214EF00,
		0x120F0012, 0x12170724, 0x120EEF00, 0x120A0012, 0x120A0724, 0x1205EF00, 0x12000012,
		0x12030724,
	};

	final public static int[] deathFrames = 
	{
		0x18000000,
		0x18000018,
		0x18000030,
		0x18000018,
		0x18000030,
		0x18000000,
		0x18000048
    };
    
    //-----------------------------------------------------------------------------------------------
	
	public Enemy( byte kind, 
		short tileX, short tileY, 
		short hp, 
		byte speedX, byte speedY, byte motionBits, 
		int flags, 
		short dropThreshold )
	{
		this.kind = kind;
		this.flags = flags;
		this.dropThreshold = dropThreshold;
		this.srcX = 0;
		this.animTimer = 8;
		
		try
		{
			if( Enemy.images[ this.kind - 1 ] == null )
				Enemy.images[ this.kind - 1 ] = Image.createImage( "/e"+ this.kind+ ".png" );
		} 
		catch( Exception e ) 
		{ 
		}
		
		this.image = Enemy.images[ this.kind - 1 ]; 
		Enemy.imageRefs[ this.kind - 1 ]++;
		
		// Called before width and height are read below, where they feed deathHeight, tilesW,
		// tilesH, extent and y.
		GameCanvas.loadEnemyConfig( this );
		
		this.frames = Enemy.idleFrames;
		this.frameCount = 3;
		
		this.cooldownTimer = 0;
		this.stunTimer = 0;
		this.stunned = false;
		
		this.speedX = speedX;
		this.speedY = speedY;
		this.hp = hp;
		
		// motionBits bits 0-2 pick a direction from dirX and dirY, bit 3 mirrors, and bit 4 turns
		// on gravity. Speed 2 with direction 3 gives vx 2 and vy 2.
		byte dir = (byte)( motionBits & 7 );
		this.savedVx = this.vx = (byte)(this.speedX * Enemy.dirX[dir]);
		this.vy = (byte)(this.speedY * Enemy.dirY[dir]);

		this.facing = ( motionBits >> 3 & 1 ) == 0 ? 0 : 2;
		this.gravity = ( motionBits >> 4 & 1 ) != 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.shooting = false;
		this.flashing = false;
		this.flashOffset = 0;
		this.dead = false;
		this.dying = false;
		// 23 is the height of a flash cell, so the death cell is drawn against the bottom of the
		// body.
		this.deathHeight = (byte)(this.height - 23);
		
		this.tileX = tileX;
		this.tileY = tileY;
		
		// Rounds up to whole tiles: a width of 25 gives 1, plus 1 for the remainder, so 2.
		this.tilesW = (byte)( this.width / 16 );
		if( this.width % 16 > 0 ) this.tilesW++;
		this.tilesH = (byte)( this.height / 16 );
		if( this.height % 16 > 0 ) this.tilesH++;
		
		updateInRangeX();
		updateInRangeY();
		
		this.tileIndex = 
		( this.tileX - 1 ) * GameCanvas.mapHeight + this.tileY;
		
		this.extent = (short)( this.tilesW * GameCanvas.mapHeight + GameCanvas.mapHeight );
		
		this.x = (short)( ( this.tileX - GameCanvas.viewColumn ) * 16 );
		// Rows count upward, so the sprite's bottom sits on the bottom edge of row tileY: with
		// tilesY 10, viewRow 0, tileY 3 and height 32, y is 7 * 16 - 32 = 80.
		this.y = (short)( ( GameCanvas.tilesY - this.tileY + GameCanvas.viewRow ) * 16 - this.height );
 	}
 
	//-----------------------------------------------------------------------------------------------

    public final void releaseImages()
    {
    	image = null;
    	
    	// This enemy's image was nulled above, so it does not count itself; the shared image is
    	// dropped when no enemy of this kind in enemies still holds it, or when imageRefs reaches
    	// 0.
    	int counter = 0;
        for( int i = 0; i < GameCanvas.enemyCount; i++ ) 
        {
            if( GameCanvas.enemies[i] != null && GameCanvas.enemies[i].kind == kind ) 
			{
            	if (GameCanvas.enemies[i].image != null) counter++;
            }
        }
        
        if (counter == 0) Enemy.images[ this.kind - 1 ] = null;
        --Enemy.imageRefs[ this.kind - 1 ];
        if (Enemy.imageRefs[ this.kind - 1 ] == 0 ) Enemy.images[ this.kind - 1 ] = null;
    }
    
	//-----------------------------------------------------------------------------------------------
    
	public final void takeDamage( short amount, int dmgType ) 
	{
		hp -= amount;
		lastDamageType = dmgType;
		
		// Once hp falls to dropThreshold, flags bits 8-15 are queued and cleared, so this
		// happens at most once.
		if ( dropThreshold > 0 && hp <= dropThreshold ) 
		{
			queueTrigger( ( flags >> 8 ) & 0xFF );
			flags = flags & ~0xFF00;
		}
		
		if (hp <= 0) 
		{
			die();
			return;
		}
		
		flashing = true;
		// Alternates between the first two 25 px cells of flashImage on each hit.
		flashOffset = flashOffset == 0 ? 25 : 0;
		facing = Hero.posX - x - offsetX > 0 ? 0 : 2;
		
		// A hit during a stun zeroes stunTimer, so the next think ends the stun and restores
		// motion; otherwise it is stunned for 0 to 7 think calls.
		if ( stunned == true ) stunTimer = 0;
		else stun( (short)( random.nextInt() & 7 ) );
	}
	
	//-----------------------------------------------------------------------------------------------
    
    public final void die() 
    {
		dead = true;
		currentImage = deathImage;

    	// Damage types 4 and 5 play deathFrames from hitImage, one cell per step; other types keep
    	// frames and frameCount as they are, with deathImage.
    	switch ( lastDamageType ) 
		{
    	case 4:
    	case 5:
			currentImage = hitImage;
			frames = deathFrames;
			frameCount = 1;
    		break;
    	}

		gravity = true;
		// Tile just below column tileX; if it is passable the body starts falling with vy 3.
		tryFall( tileIndex + GameCanvas.mapHeight - 1 );
		releaseImages();

		// An enemy that dies out of view skips the death frames and shows the falling body once it
		// is drawn.
		if (!inRangeX || !inRangeY) dying = true;

		animTimer = 3;
		frameIdx = 0;
    }
    
	//-----------------------------------------------------------------------------------------------
	
	public final void drawFrames( Graphics gr )
	{
		final int baseX = x + offsetX - GameCanvas.fineX + flashX;
		final int baseY = y + offsetY - GameCanvas.fineY;

		if ( dying ) 
		{
			gr.setClip( baseX, baseY + deathHeight, 25, 23 );
			// Third 25 px cell of flashImage. The body falls through moveVertical, and on landing
			// it queues flags bits 0-7 and breaks a tile, each once because the bits are cleared.
			gr.drawImage( flashImage, baseX - 50, baseY + deathHeight, 20 );

			if ( vy != 0 ) moveVertical();
			else 
			{
				queueTrigger( flags & 0xFF );
				flags &= ~0xFF;
				breakTile();
			}
			return;
		}

		for ( int i = 0; i < frameCount; i++ ) 
		{
			final int frame = frames[frameIdx + i];
			final byte spriteOffsetX = (byte)(frame >> 8);
			// frame >> 24 is the clip width and the byte casts take the x offset and the source x;
			// this line bottom-aligns the image on the body, then lifts it by the y offset.
			final byte spriteOffsetY = (byte)(-(frame >> 0x10) + height - currentImage.getHeight());
			gr.setClip( baseX + spriteOffsetX, baseY + spriteOffsetY, frame >> 24,
					currentImage.getHeight() );
			// Shifting left by the source x puts that column of the image at the clip's left edge.
			gr.drawImage( currentImage, baseX + spriteOffsetX - (byte)frame, baseY + spriteOffsetY,
					20);
		}

		// Every 3 calls it advances one step of frameCount cells: idleFrames gives 5 steps of 3,
		// deathFrames 7 steps of 1, and running past the end switches to the falling body.
		if ( --animTimer > 0 ) return;
		animTimer = 3;
		frameIdx += frameCount;

		if ( frameIdx > frames.length - 1 )
			dying = true;
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void fire( int targetFacing )
	{
		// cooldownTimer is also counted down at the end of chaseHero, so while it keeps trying to
		// fire it drops by 2 per think.
		if( --cooldownTimer > 0 ) return;
		
		cooldownTimer = fireCooldown;
		shooting = true;
		
		animTimer = 16;
		facing = targetFacing;
		// Third sprite cell, the shooting pose; animTimer 16 holds it until draw resets srcX to 0.
		srcX = (short)( width << 1 );

		GameCanvas.spawnMissile(  
			bulletType, 
			(short)( x + offsetX - GameCanvas.fineX + ( facing == 0 ? muzzleX : width - muzzleX - 9 ) ), 
			(short)( y + offsetY - GameCanvas.fineY + muzzleY ), 
			facing == 0 ? 5 : -5, gravity ? 0 : 5, 
			facing, 
			bulletPower, 
			8 );
	}
	
	//-----------------------------------------------------------------------------------------------

	public final void updateInRangeX()
	{
		// In range when the anchor column, or the column tilesW to its right, lies within the
		// view's tilesX columns; the second test is strict at both ends.
		inRangeX = tileX >= GameCanvas.viewColumn 
				&& tileX < GameCanvas.viewColumn + GameCanvas.tilesX 
				|| tileX + tilesW > GameCanvas.viewColumn 
				&& tileX + tilesW < GameCanvas.viewColumn + GameCanvas.tilesX; 
	}

	//-----------------------------------------------------------------------------------------------

	public final void updateInRangeY() 
	{
		inRangeY = tileY >= GameCanvas.viewRow 
				&& tileY < GameCanvas.viewRow + GameCanvas.tilesY 
				|| tileY - tilesH > GameCanvas.viewRow 
				&& tileY - tilesH < GameCanvas.viewRow + GameCanvas.tilesY;
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void moveHorizontal() 
	{
		offsetX += vx;

		if ( offsetX < 0 ) 
		{
			// Moving left with gravity: if the tile below its rightmost column is passable it
			// starts to fall, and this step is taken back.
			if ( gravity && tryFall( tileIndex + extent - 1 - GameCanvas.mapHeight ) ) 
			{
				offsetX -= vx;
				return;
			}

			// tileIndex is the column to the left, tested over tilesH rows; a wall reverses vx and
			// turns it toward positive x.
			if (!isPathFree(tileIndex)) 
			{  
				offsetX -= vx;
				vx = (byte) -vx;
				facing = 0;
				return;
			}

			// Crossing a boundary moves 16 px between offsetX and x, so x + offsetX is unchanged
			// and offsetX is back in 0..15 for speeds up to 16.
			tileX--;
			tileIndex -= GameCanvas.mapHeight;

			offsetX += 16;

			updateInRangeX();
			moveX( -16 );
		} 
		else if ( offsetX >= 16 ) 
		{
			// With gravity, the tile below column tileX + 1 is checked the same way.
			if ( gravity && tryFall( tileIndex - 1 + 2 * GameCanvas.mapHeight ) ) 
			{
				offsetX -= vx;
				return;
			}

			// Checks column tileX + tilesW + 1 over tilesH rows; a wall reverses vx and sets
			// facing 2.
			if (!isPathFree( tileIndex + extent + GameCanvas.mapHeight ) ) 
			{
				offsetX -= vx;
				vx = (byte) -vx;
				facing = 2;
				return;
			}

			tileX++;
			tileIndex += GameCanvas.mapHeight;

			offsetX -= 16;

			updateInRangeX();
			moveX( 16 );
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void moveVertical()
	{
		offsetY += vy;
		
		if ( offsetY < 0 ) 
		{
			// Rising enters row tileY + 1; row tileY + tilesH, just above the body, must be free
			// across tilesW columns, or vy reverses.
			if ( !isFloorFree( tileIndex + tilesH + GameCanvas.mapHeight ) ) 
			{
				offsetY -= vy;
				vy = (byte) -vy;
				return;
			}

			tileY++;
			tileIndex++;

			offsetY += 16;

			updateInRangeY();
			moveY( -16 );
		} 
		else if ( offsetY >= 16 ) 
		{
			// Descending tests row tileY - 2 across tilesW columns from column tileX.
			if ( !isFloorFree( tileIndex - 2 + GameCanvas.mapHeight ) ) 
			{
				if ( !gravity) {
					offsetY -= vy;
					vy = (byte) -vy;
					return;
				}
				// A gravity enemy lands: offsetY 16 becomes 0 below, snapping to the row edge;
				// with offsetY 14 and vy 3 it rests one whole row lower instead of 17 px.
				vx = savedVx;
				vy = 0;
				offsetY = 16;
			}

			tileY--;
			tileIndex--;

			offsetY -= 16;

			updateInRangeY();
			moveY( 16 );
		}
	}

	//-----------------------------------------------------------------------------------------------

	public final void moveX( int deltaX ) 
	{
		x += deltaX;
	}

	//-----------------------------------------------------------------------------------------------

	public final void moveY( int deltaY ) 
	{
		y += deltaY;
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void draw( Graphics gr ) 
	{
		if ( dead == true ) 
		{
			if ( inRangeX && inRangeY ) drawFrames( gr );
			return;
		}

		// Movement runs even out of view, but drawing, the animation clock and think run only in
		// view.
		if (vx != 0) moveHorizontal();
		if (vy != 0) moveVertical();

		if ( inRangeX && inRangeY ) 
		{
			try { drawSprite( gr ); } 
			catch (Exception ex) { } 

			if ( --animTimer > 0 ) return;
			animTimer = 8;
			
			flashing = false;
			
			if ( shooting == true ) {
				shooting = false;
				srcX = 0;
			} else {
				// Toggles between the first two cells, srcX 0 and width, to walk.
				srcX ^= width;
			}
			
			think();
		} else {
			flashing = false;
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void stun( short time )
	{
		stunTimer = time;
		
		// Velocities are saved only on entry, so a stun during a stun keeps the motion from before
		// the first one.
		if ( !stunned ) 
		{
			savedVx = vx;
			savedVy = vy;
		}		

		stunned = true;
		vx = 0;
		vy = 0;
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void think()
	{
		if ( stunTimer > 0 ) 
		{
			stunTimer--;
			if ( gravity ) 
				srcX = 0;

			// On average one call in 16 turns it and negates the saved velocities, so it leaves
			// the stun going the other way.
			if ( ( random.nextInt() & 0xF ) == 0xF ) {
				facing = facing == 2 ? 0 : 2;
				savedVx = (byte) -savedVx;
				savedVy = (byte) -savedVy;
			}

			chaseHero();

			return;
		}

		if ( stunned ) 
		{
			vx = savedVx;
			vy = savedVy;
			// 0x80 is the byte's sign bit: a zero or positive vx faces 0, a negative one faces 2.
			facing = ( vx & 0x80 ) == 0 ? 0 : 2;
			stunned = false;
		}
		
		// On average one think in 32 starts a stun of 0 to 63 calls; a stun of 0 ends on the next
		// think.
		if ( ( random.nextInt() & 0x1F ) == 0x1F ) {
			stun( (short) ( random.nextInt() & 0x3F ) );
		}

		chaseHero();
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void chaseHero() 
	{
		if (Hero.dying) return;
		
		if (gravity) 
		{
			int areaBottom = y + height + offsetY - GameCanvas.fineY;
			int heroTop = Hero.posY;
			int areaTop = y + offsetY - GameCanvas.fineY;
			int heroBottom = Hero.posY + 48;

			// Gravity enemies act only when their vertical span overlaps the hero's 48 px;
			// otherwise only the cooldown runs.
			if (!(Hero.posY >= areaTop && Hero.posY < areaBottom
					|| heroBottom > areaTop && heroBottom < areaBottom
					|| areaTop >= heroTop && areaTop < heroBottom
					|| areaBottom > heroTop && areaBottom < heroBottom)) 
			{
				if (cooldownTimer > 0) cooldownTimer--;
				return;
			}
		}

		short deltaX = (short) (Hero.posX - x - offsetX);
		
		// It turns only when the hero is close behind: within 32 + width px for facing 0, or under
		// 48 px for facing 2.
		if ( facing == 0 ) 
		{
			if (deltaX > 0) 
			{ 
				// About 15 in 32 shots come with a stun of 0 to 3 calls, so it pauses while
				// shooting.
				if ((random.nextInt() & 0x1F) < 0xF ) stun((short) (random.nextInt() & 3));
				fire( 0 );
			}
			else if (deltaX > -(32 + width)) facing = 2;
		}
		else // facing == 2
		{	 
			if (deltaX < 0) 
			{
				if ((random.nextInt() & 0x1F) < 0xF ) stun((short) (random.nextInt() & 3));
				fire( 2 );
			} 
			else if (deltaX < 48) facing = 0;
		}

		if (cooldownTimer > 0) cooldownTimer--;
	}

	//-----------------------------------------------------------------------------------------------
	
	public final boolean tryFall(int tileIndex)
	{
		if ( isPassable( tileIndex ) )
		{
			// vx may already be the speed a type 5 tile set inside isPassable, and that speed is
			// what gets saved for after landing.
			savedVx = vx;
			vx = 0;
			vy = 3;
			return true;
		}

		return false;
	}

	//-----------------------------------------------------------------------------------------------

	public final boolean isPathFree( int tileIndex )
	{
		boolean allFree = true;

		for ( byte i = 0; i < tilesH; i++ ) 
		{
			// isPassable is false only for types 3 and 7, so this returns true only when none of the
			// tilesH tiles is one of them.
			allFree &= isPassable( tileIndex + i );
		}

		return allFree;
	}

	//-----------------------------------------------------------------------------------------------

	public final boolean isFloorFree( final int tileIndex ) 
	{
		byte offset = 0;
		boolean allFree = true;

		// Same row across tilesW columns, mapHeight apart.
		for ( byte i = 0; i < tilesW; i++ ) {
			allFree &= isPassable( tileIndex + offset );
			offset += GameCanvas.mapHeight;
		}

		return allFree;
	}

	//-----------------------------------------------------------------------------------------------

	public final boolean isPassable(int tileIndex) 
	{
		short tile = GameCanvas.map[tileIndex];
		byte type = (byte) ( tile >> 5 & 7 );

		// The type is bits 5-7; types 3 and 7 block, and type 5 passes but also redirects, so
		// every path check can change vx, vy and facing.
		switch ( type ) 
		{
		default: 
			return true;

		case 3: 
		case 7: 
			return false;

		case 5: 
			if ( dying ) return true;
			// Gravity enemies follow only type 5 tiles with direction 2 or 6, the purely
			// horizontal entries of dirX and dirY.
			if ( gravity && ( tile & 7 ) != 2 && ( tile & 7 ) != 6) return true;

			// Bits 0-2 pick the direction and bits 3-4 add 0 to 3 to the speed: direction 2, extra
			// 1 and speedX 2 give vx 3.
			vx = (byte) (dirX[tile & 7] * ( speedX + ( tile >> 3 & 3 ) ) );
			if ( vx != 0 ) facing = ( vx & 0x80 ) == 0 ? 0 : 2;
			if ( speedY > 0 ) vy = (byte) (dirY[tile & 7] * ( speedY + ( tile >> 3 & 3 ) ) );
			break;
		}

		return true;
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void queueTrigger( int id ) 
	{
		// Nothing is queued while the hero is dying, or for id 0.
		if ( Hero.dying ) return;
		if ( id > 0 ) GameCanvas.queueScreen( id );
	}
	
	//-----------------------------------------------------------------------------------------------
	
	public final void breakTile() 
	{
		final short tileBreak = (short)( flags >> 16 & 0xFF );

		if ( tileBreak == 0 ) return;

		// Column tileX at row tileY; if that tile's low byte is set, the column to the left is
		// used if empty, else the one to the right, and if both are taken the break is dropped.
		int i = tileX * GameCanvas.mapHeight + tileY;
		if ( ( GameCanvas.map[i] & 0xFF ) != 0 ) 
		{
			if ( ( GameCanvas.map[i - GameCanvas.mapHeight] & 0xFF ) == 0 ) i -= GameCanvas.mapHeight;
			else if ( ( GameCanvas.map[i + GameCanvas.mapHeight] & 0xFF ) != 0 ) 
			{
				flags = flags & ~0xFF0000;
				return;
			} 
			else i += GameCanvas.mapHeight;
		}
		
		// The whole low byte, type bits included, becomes tileBreak; the high byte is kept.
		GameCanvas.map[i] = (short)( GameCanvas.map[i] & 0xFF00 | tileBreak );
		GameCanvas.redrawTile( i );
		flags &= ~0xFF0000;
	}	
	
	//-----------------------------------------------------------------------------------------------
	
	public byte frameIdx;
	public byte frameCount;
	
	public final void drawSprite( Graphics gr )
	{
		int baseX = x + offsetX - GameCanvas.fineX;
		int baseY = y + offsetY - GameCanvas.fineY;
		gr.setClip( baseX, baseY, width, height );
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, as in every draw here.
		gr.drawRegion( image, srcX, 0, width, height, facing, baseX, baseY, 20 );
		
		if( flashing == true )
		{
			gr.setClip( baseX + flashX, baseY + flashY, 25, 23 );
			gr.drawImage( flashImage, baseX - flashOffset + flashX, baseY + flashY, 20 );
		}
	}
	
	//-----------------------------------------------------------------------------------------------
}
