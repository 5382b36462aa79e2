/*
 * Moves a projectile along a stepped path, turns it on map tiles, then plays an explosion that
 * hurts nearby enemies and the hero. The constructor fills frameTable from angleTable, mirrored
 * horizontally for a nonzero transform. Each render reads the entry at frameIndex as signed
 * horizontal and vertical speeds, moves by them, and steps to the next entry every 5 calls until
 * the last entry repeats. blockState and computeBlock react to tile types 3 and 7, either by
 * swapping the table or by jumping ahead in it. Once exploding, render steps through 34 px cells,
 * deals damage on the first cell change and finally clears whichever GameCanvas boss slot holds
 * this object.
 */
import javax.microedition.lcdui.Graphics;

final public class Boss extends Missile 
{
	//-----------------------------------
	
	/* low byte: horizontal speed, high byte: vertical speed */
	final public static short[] angleTable = 
	{
		(short) 0xFC04, 
		(short) 0xFE04, 
		(short) 0x0003, 
		(short) 0x0203, 
		(short) 0x0403, 
		(short) 0x0602
	};
	
	//-----------------------------------
	
	public short[] frameTable = 
	{ 
		(short)0x0000, 
		(short)0x0000, 
		(short)0x0000, 
		(short)0x0000, 
		(short)0x0000, 
		(short)0x0000 
	};
	
	public byte frameIndex;
	
	//-----------------------------------	
	
	public Boss(  short spawnX, 
				  short spawnY,
				  int transform,
				  boolean exploded, 
				  short power )
	{
		super( (byte)0,(byte)9,spawnX,spawnY,0,0,transform,power,7 );
		
		frameTimer = 5;
		initAngles( transform );
				
		frameIndex = 0;
		// A Boss created with exploded starts out already exploding.
		if( exploded ) explode();
	}

	//-----------------------------------
	
	public final void drawExplosion( Graphics g )
	{
		// Explosion cells are 34x41 and sit side by side in boomImage. The -17 and -41 put a
		// cell's bottom centre at the missile position, and frameOffset picks the cell.
		g.setClip( tileX + offsetX - GameCanvas.fineX - 17, speedY + offsetY + tileY - GameCanvas.fineY - 41, 34,41 );
		g.drawImage( boomImage, tileX - frameOffset + offsetX - GameCanvas.fineX - 17, speedY + offsetY + tileY - GameCanvas.fineY - 41, 20 );
	}
		
	//-----------------------------------
	
	public final void render( Graphics g )
	{
		// The byte casts sign-extend each half, so it reads as a signed speed: a byte of 252 reads
		// as -4.
		speedX = (byte)(frameTable[frameIndex]&0xFF);
		speedY = (byte)(frameTable[frameIndex]>>8&0xFF);
		
		if( exploding == true )
		{
			drawExplosion( g );
			
			if( --frameTimer > 0 ) return;
			
			// Only the first cell change finds frameOffset at 0, so the sound and the damage come
			// once; later cells last two calls, since frameTimer is set to 2 and the closing
			// decrement takes it to 1.
			if( frameOffset == 0 )
			{
				ScreenManager.playTrack( 20 );
				damageEnemies();
			}
			
			frameOffset += 34;
			if( frameOffset > 170 ) 
			{
				remove();
				return;
			}
			frameTimer = 2;
		}
		else
		{ 
			drawSprite( g );
			if( speedY != 0 ) moveY();
			if( speedX != 0 ) moveX();	
		}
	
		if( --frameTimer <= 0 )
		{
			frameTimer = 5;
			if( frameIndex != frameTable.length - 1 ) frameIndex++;
		}
	}
	
	//-----------------------------------
	
	final public void checkBlocked() {}
	
	//-----------------------------------
	
	final public short blockState()
	{
		byte blockId = (byte)(GameCanvas.map[mapIndex] >> 5 & 7);
		
		// Type 3 tile: mapIndex and tileX move one column (mapHeight entries, 16 px) while offsetX
		// moves 16 the other way, so the drawn position tileX + offsetX stays put and the two
		// branches leave speedX with opposite signs.
		if( blockId == 3 )
		{
		    if( offsetX < 0 )
			{
				mapIndex += GameCanvas.mapHeight;
				offsetX -= 16;
				tileX += 16;
				initAngles( 0 );
			}
			else
			{
				mapIndex -= GameCanvas.mapHeight;
				offsetX += 16;
				tileX -= 16;
				initAngles( 2 );
			}
			
			offsetX -= speedX;
		}
		
		return 0;
	}
	
	//-----------------------------------
	
	final public short computeBlock() 
	{
		switch( GameCanvas.map[mapIndex] >> 5&7 ) 
		{		
		case 3:
		case 7:
			// On type 3 or 7 with a positive speedY it reports 1; otherwise it jumps to entry 4
			// and takes back the speedY read at the start of this render.
			if( speedY > 0 ) return 1;
			frameIndex = 4;
			offsetY -= speedY;
			break;
		}
		
		return 0;
	}
	
	//-----------------------------------
	
	final public void initAngles( int transform )
	{
		switch( transform )
		{		
			case 0:
			{
				for (int i = 0; i < angleTable.length; i++) 
				{
					frameTable[i] = angleTable[i];
				}
				break;
			}
			default: 
			{
				for( int i = 0; i < angleTable.length; i++ )
				{
					// Keeps the vertical byte and replaces the horizontal byte h with 256 - h, its
					// negation as a signed byte: 4 becomes 252, read as -4.
					frameTable[i] = (short)( angleTable[i]&0xFF00 | 256 - (angleTable[i]&0xFF) );
				}
				break;
			}
		}
	}
	
	//-----------------------------------
	
	final public void remove()
	{
		if (this == GameCanvas.boss) GameCanvas.boss = null;
		if (this == GameCanvas.secondBoss) GameCanvas.secondBoss = null;
	}
	
	//-----------------------------------
	
	final public void damageEnemies()
	{		
		final int explodeW = 80;
		final int explodeH = 48;

		// The damage box is 80x48, reaching from 35 px left to 45 px right of the position and
		// from 39 px above to 9 px below it.
		final int explodeX = this.tileX + this.offsetX - 35;
		final int explodeY = this.tileY + this.offsetY - explodeH + 9;

		for (int i = 0; i < GameCanvas.enemyCount; i++) 
		{
			if( GameCanvas.enemies[i].dead == true ) continue;
			if( GameCanvas.rectsOverlap( 
				  GameCanvas.enemies[i].x + GameCanvas.enemies[i].offsetX, 
				  GameCanvas.enemies[i].y + GameCanvas.enemies[i].offsetY, 
				  GameCanvas.enemies[i].width, GameCanvas.enemies[i].height,
				  explodeX, explodeY, explodeW, explodeH ) ) 
			{
				GameCanvas.enemies[i].takeDamage(this.power, 7);
			}
		}

		// The hero is tested as a 16x48 rectangle against the box shifted by fineX and fineY,
		// while enemies use the unshifted box.
		if( GameCanvas.rectsOverlap( 
			  Hero.posX, Hero.posY, 16,48, 
			  explodeX - GameCanvas.fineX, explodeY - GameCanvas.fineY, explodeW, explodeH ) ) 
		{
			Hero.takeDamage( this.power );
		}
	}	
	
	//-----------------------------------
}
