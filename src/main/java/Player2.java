/*
 * The player-controlled hero. It holds the hero's stats, turns key codes into requested states,
 * and runs a per-tick animation state machine that picks sprite frames and moves the hero with
 * tile collision. It also draws the hero from pieces of a sprite sheet. onKey only records a
 * request through setState and setDirection; update then commits nextState and direction, runs the
 * branch for the current state and computes renderX/renderY, which render passes to drawSprite.
 * The static game and moving fields are shared by every instance and by other code.
 */
import java.util.Vector;

public final class Player2 extends GameObject {

	/**
	 * Pixels per walking, running or dash step. update sets it to 9 while the state is 24 and to 5
	 * otherwise.
	 */
	public static byte moveStep = 5;

	public static final byte IDLE = 0;
	public static Game game;
	/**
	 * move writes this on both axes, vertical check last, so after a call it holds the outcome of
	 * the vertical check.
	 */
	public static boolean moving = false;
	Vector effects = new Vector();

	/**
	 * Ticks of immunity: takeDamage ignores hits while this is nonzero, and update counts it down.
	 * A survived hit sets 5 and the combo attack sets 24.
	 */
	byte cooldown;
	/**
	 * Ticks of the glow from skill 2. While it is positive, takeDamage ignores hits and render
	 * draws the glow; it is set to 50*(tier+1), so tier 1 gives 100 ticks.
	 */
	short flashTimer;
	/**
	 * Frame index shared by setFrameSize and drawSprite, which handle 0 to 52.
	 */
	byte frame;

	byte[][] drawData;
	byte[][] hitboxData;

	/**
	 * Source rectangles {x, y, width, height} on image 37; the first byte of each drawSprite entry
	 * is an index into this table.
	 */
	int [][] frameRects = new int[][]{
			{0,0,19,31},
			{19,0,19,30},
			{38,0,19,30},
			{57,0,19,28},
			{76,0,19,27},
			{95,0,19,28},
			{114,0,19,30},
			{1,31,18,31},
			{20,30,18,30},
			{38,30,18,31},
			{56,29,18,31},
			{74,27,24,31},
			{98,29,18,31},
			{116,30,18,30},
			{0,62,17,30},
			{17,61,18,29},
			{36,61,18,28},
			{55,60,18,29},
			{74,58,18,26},
			{92,60,17,31},
			{109,60,17,31},
			{0,92,18,31},
			{18,90,18,31},
			{36,90,24,31},
			{60,89,18,31},
			{78,91,19,30},
			{97,91,19,30},
			{116,94,19,28},
			{0,123,19,27},
			{19,121,19,28},
			{38,121,19,29},
			{57,121,20,29},
			{77,121,20,27},
			{97,121,20,30},
			{117,122,20,27},
			{0,150,25,31},
			{26,150,23,22},
			{49,150,29,24},
			{78,150,19,30},
			{97,151,21,19},

			{134,0,11,61},
			{145,0,9,56},
			{154,0,33,10},

			{127,60,7,34},
			{135,61,19,22},
			{154,55,37,10},
			{172,66,19,20},
			{135,83,15,24},
			{150,99,41,7},
			{137,107,28,36},
			{165,120,6,32},
			{127,149,28,21},
			{155,154,34,7},
			{155,163,31,10},
			{154,10,32,18},
			{154,28,26,26},
			{154,65,18,32},

			{165,106,13,14},
			{118,150,9,13},
			{97,172,34,7},
	};

	/**
	 * Level-up effect countdown. render decrements it before drawing, so the first draw lands at
	 * posY-30+9*2 = posY-12 and the image rises to posY-30.
	 */
	byte effectTimer;

	/**
	 * Double-tap window: starting a walk from standing sets it to 4, and a direction press within
	 * those 4 ticks (once standing again) starts a run instead.
	 */
	byte attackCooldown = 0;
	/**
	 * Set by a fire press during a normal attack; the attack continues past step 4 only when this
	 * is set.
	 */
	boolean attackQueued = false;

	/**
	 * Index into Game.tierLevels of the skill that key 51 casts; nextSkill advances it.
	 */
	byte skillIndex = 0;

	// The hero's stats. attack (GameObject) is the total with items, strengthBase the part
	// without them; comboCount and comboTarget are the rage bar.
	short baseHp;
	short maxMana;
	short mana;
	short comboTarget;
	short comboCount;
	short strengthBase;
	short strength;
	short defenseBase;
	short vitality;
	short agility;
	short level;
	short experience;
	short skillPoints;
	short spawnX;
	int gold;
	int ingots;

	/**
	 * hitOffsetX is the horizontal draw offset used for every facing except 2, hitOffsetY the one
	 * used for facing 2, and hitOffsetYFix the vertical one; setFrameSize fills all three.
	 */
	int hitOffsetX;// hit rectangle offsets
	int hitOffsetY;
	int hitOffsetYFix;

	/**
	 * Rectangles {x, y, width, height} on image 49, indexed by the entries in drawBody.
	 */
	byte[][] bodyRects = new byte[][]{
			{0,0,52,9},
			{0,9,56,5},
			{0,14,50,11},
			{0,25,47,9},
			{0,34,31,11},
			{0,45,18,11},
			{31,34,34,12},
			{18,46,32,17},
	};

	/**
	 * Rectangles {x, y, width, height} on image 48, indexed by the entries in drawTail.
	 */
	byte[][] tailRects = new byte[][]{
			{0,0,24,47},
			{24,0,20,40},
			{44,0,13,26},
			{44,26,5,9},
	};

	/**
	 * game is static, so the last constructed Player2 sets the Game seen by all instances.
	 */
	public Player2(Game g){
		game = g;
	}

	/**
	 * Resets the hero to level-1 stats at (50, 230), resets the global item arrays and game
	 * counters, and loads draw.dat and rwh.dat. When Game.verifyHash2() returns true it returns
	 * before any of this, leaving every field at its default.
	 */
	public void initialize(){

		if(Game.verifyHash2()){
			return;
		}

		baseHp = 10;
		maxMana = 10;
		comboTarget = 100;
		
		strengthBase = 3;
		defenseBase = 2;
		level = 1;
		strength = 3;
		vitality = 2;
		agility = 2;

		skillPoints = 3;

		spawnX = 50;
		
		posX = spawnX;
		posY = 230;
		game.stage = -1;

		// tierLevels starts with only skill 0 at tier 0. The -1 entries are skills that nextSkill
		// skips.
		Game.equippedItems = new byte[]{-1,-1,-1,-1,0};
		Game.tierLevels = new byte[]{0,-1,-1};
		Game.itemCounts = new byte[Game.items.length];
		game.collisionMode = 0;
		game.stepTarget = 0;
		game.stepCount = 0;
		game.sceneId = 0;


		// The current values are copied from the base stats after these are set, so hp and mana
		// start full and attack and defense start without items.
		mana = maxMana;
		hp = baseHp;
		comboCount = 0;
		maxHp = baseHp;
		attack = strengthBase;
		defense = defenseBase;

		// load frame data
		drawData = game.loadPackedBytes("draw.dat");
		hitboxData = game.loadByteTable("rwh.dat");

	}

	/**
	 * Both state and nextState become 9 (standing) and facing becomes 3, so the next update does
	 * not see a change and does not reset frameStep. renderX/renderY hold these values only until
	 * update recomputes them.
	 */
	public void resetState(int x){
		this.nextState = 9;
		state = 9;
		direction = facing = 3;
		attackQueued = false;
		effectTimer = 0;
		frame = 0;
		renderX = posX - 3;
		renderY = posY;
		cooldown = 0;
		flashTimer = 0;
	}

	/**
	 * Works only below level 36. The gain is halved by integer division unless
	 * game.screen.buyTripled is set. At most one level is gained per call, and the surplus is
	 * kept. Example: at level 2 the threshold is 2*2*20 = 80; with 70 stored and a raw gain of 60,
	 * 30 is added to make 100, so 20 remains, the level becomes 3, hp and mana refill, and 3 skill
	 * points are added.
	 */
	public void addExperience(final short experience){

		if(level < 36){
			this.experience += game.screen.buyTripled ? experience :  (experience/2);
			if(this.experience >= (level * level * 20))
			{
				this.experience -= (level * level * 20);
				level++;
				hp = maxHp;
				mana = maxMana;
				skillPoints += 3;
				effectTimer = 10;

			}
		}

	}

	/**
	 * Moves each axis on its own, testing two points per axis against the tile map. X is probed at
	 * posY and posY-10, and y is probed at posX and posX+width. The probe sits at the right edge
	 * (width + xDir) when moving right and 10 px higher when moving up. A blocked axis snaps to
	 * the edge of the tile instead of moving. The (0,0) calls from the static states still run the
	 * hotspot, push and clamp steps.
	 */
	public void move(int xDir, int yDir) {

		TileMap map = game.level;

		setFrameSize(frame);
		int offsetX = (xDir > 0 ? width : 0) + xDir;
		int offsetY = (yDir < 0 ? -10 : 0) + yDir;
		//x collision
		if(!map.isWalkable(posX + offsetX, posY)){
			moving = false;
			// Left snaps to the right edge of the blocked tile, right snaps to width+1 before its
			// left edge. With 16-pixel tiles, a left probe at 37 gives 2*16+16 = 48, and a right
			// probe at 50 gives 48-12-1 = 35.
			if ( xDir < 0 ) // moving left
				posX = (short)(((posX + offsetX)/TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth);
			else if (xDir  > 0)// moving right
				posX = (short)(((posX + offsetX)/ TileMap.tileWidth) * TileMap.tileWidth - width  - 1);
		}else if(!map.isWalkable(posX + offsetX , posY-10)){
			moving = false;
			if ( xDir < 0) // moving left
				posX = (short)(((posX + offsetX)/TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth);
			else if (xDir  > 0)// moving right
				posX = (short)(((posX + offsetX)/ TileMap.tileWidth) * TileMap.tileWidth - width -1 );
		}
		else{
			posX += xDir;
			moving = true;
		}

		//y collision

		if(!map.isWalkable(posX, posY + offsetY)){
			moving = false;
			// Up adds 10 so that the point probed 10 px above posY lands below the blocked tile.
			// Down puts posY one pixel above the tile's top.
			if ( yDir < 0 ) // moving up
				posY = (short)(((posY + offsetY)/TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight +10);
			else if (yDir  > 0)// moving down
				posY = (short)(((posY + offsetY)/ TileMap.tileHeight) * TileMap.tileHeight - 1);
		}else if(!map.isWalkable(posX + width, posY + offsetY)){
			moving = false;
			if ( yDir < 0 ) // moving up
				posY = (short)(((posY + offsetY)/TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight +10);
			else if (yDir  > 0)// moving down
				posY = (short)(((posY + offsetY)/ TileMap.tileHeight) * TileMap.tileHeight - 1);
		}
		else{
			posY += yDir;
			moving = true;
		}


		// Only collision mode 0 tests the map hotspots, using a box 10 pixels tall. On a hit the
		// position comes from map.collisionX/collisionY.
		if (game.collisionMode == 0){
			if (map.resolveCollision(posX, posY, width, 10, map.hotspots , 22, 12, xDir, yDir)){
				posX = map.collisionX;
				posY = map.collisionY;
			}
		}

		game.pushMonsters((byte)xDir,(byte)yDir);

		// Clamps only while playing: x to [0, mapWidth*16 - width] and y to [10, mapHeight*16 -
		// 1]. The lower bound 10 keeps the probe 10 px above in range.
		if( GameScreen.currentState == GameScreen.STATE_PLAY ){// keep the player inside the map
			posX = (short)Math.max( 0, posX );
			posX = (short)Math.min( posX, map.mapSize[0] * 16 - width );
			posY = (short)Math.max( 10, posY );
			posY = (short)Math.min( posY, map.mapSize[1] * 16 - 1 );
		}
	}

	/**
	 * Draws at the renderX/renderY computed by the last update, after the glow (centred on the
	 * body) and the rising level-up image.
	 */
	public void render() {

		game.setMonsterSize(this.frame);

		if(flashTimer>0){
			drawGlow(posX + width/2, posY - height/2);
		}

		if(effectTimer>0){
			effectTimer --;
			SpriteManager.addImageObject(43,
					posX - 6, posY - 30 + effectTimer *2 , 36, (byte) 0, posY + 25);
		}

		drawSprite(renderX,renderY,this.frame);

	}

	/**
	 * Runs once per tick in this order: timers, step size, state and direction commits, the branch
	 * for the current state, then the render position from the chosen frame's offsets.
	 */
	public void update() {

		if(attackCooldown > 0)
		{
			attackCooldown --;
		}

		if(flashTimer>0){
			flashTimer --;
		}

		// This switch runs before the commit below, so the tick that commits a state still uses
		// the old state's step. The first running tick moves 5, and the first dash tick after
		// running moves 9.
		switch(state){
		case 24:
			moveStep = 9;
			break;
		default:
			moveStep = 5;
		}

		setFrameSize(frame);
		// Requests from setState take effect here, and frameStep restarts at 0, so every sequence
		// starts from its first frame.
		if (nextState !=  state) {
			frameStep = 0;
			state = nextState;
		}

		if (direction !=  facing) {
			facing = direction;
		}

		renderX= 0;
		renderY = 0;

		if(cooldown > 0)
			cooldown--;

		switch(state){
		case 9: //STANDING
			switch (facing) {
			case 0:
			case 2:
				frame = 35;
				break;
			case 1:
				frame = 18;
				break;
			case 3:
				frame = 0;
				break;
			}
			move(0,0);
			break;
		// Nine ticks that cycle facing 3, 2, 1, 0 with frames 0, 10, 20, 10, then end on frame 35.
		// After the last tick the screen switches to STATE_REVIVE.
		case 8: //DEATH
			frameSeq = new byte[]{0, 10, 20 , 10, 0, 10, 20 , 10, 35};
			byte[] directionSeq = new byte[]{3, 2, 1,0, 3, 2, 1,0, 3};
			facing = directionSeq[frameStep];
			frame = frameSeq[frameStep];
			setFrameSize(frame);
			frameStep++;
			if (frameStep >= frameSeq.length) {
				GameScreen.setState(GameScreen.STATE_REVIVE);
			}
			break;


		// Holds one hurt frame for two ticks, then requests standing.
		case 14: // HURT
			switch (facing) {
			case 0:
			case 2:
				frame = 41;
				break;
			case 1:
				frame = 24;
				break;
			case 3:
				frame = 6;
				break;
			}
			move(0, 0);
			frameStep++;
			if (frameStep >= 2) {
				setState((byte)9);
			}
			break;

		// Three hits in 12 frames, lunging 2 px toward the facing on steps 1, 5 and 9. The only
		// continuation check is at step 4, so one queued press plays steps 4 to 11, covering both
		// remaining hits.
		case 10: //NORMAL ATTACKS

			switch (facing) {
			case 0:
			case 2:
				frameSeq = new byte[]{46, 47, 48,49,42,43,44,45,42,50,51,52};
				break;
			case 1:
				frameSeq = new byte[]{28,29, 30,31,25,26,27,27,31,32,33,34};
				break;
			case 3:
				frameSeq = new byte[]{11, 12, 13,14,7,8,9,10,14,15,16,17};
				break;
			}

			frame = frameSeq[frameStep];

			if (frameStep == 1 || frameStep == 5 || frameStep == 9 ) {
				switch (facing) {
				case 0:
					move(2,0 );
					break;
				case 1:
					move(0,-2 );
					break;
				case 2:
					move(-2,0 );
					break;
				case 3:
					move(0,2 );
					break;
				}
			}
			else {
				move(0, 0);
			}

			frameStep++;
			if(frameStep>= frameSeq.length){
				setState((byte)9);
			}else if(frameStep== 4){// continue only if the attack key was pressed again
				// Consumes the queued press; without one the attack ends after the first hit.
				boolean attack = attackQueued;
				if (attack) {
					attackQueued = false;
				}else{
					setState((byte)9);
				}
			}
			break;
		// A 24-tick special attack. Even steps queue a full-screen white overlay, and step 0 sets
		// cooldown to 24 so the hero takes no damage during it. Steps 3, 6, 9, 12 and 15 emit a
		// 14-particle burst. Every step after 3 adds effect 8 at a random spot posX-15..+14,
		// posY-20..+19. (nextInt()>>>1) clears the sign bit, so % 5 gives 0 to 4.
		case 11: // COMBO ATTACK

			if (frameStep%2 ==0)
				SpriteManager.addFilledObject((byte) 1,TileMap.viewX,TileMap.viewY,240,320,true,20,0xffffff,3000);

			switch (facing) {
			case 0:
			case 2:
				frameSeq = new byte[]{46, 47, 48,49,49,49,49,49,49,49,49,49,49,49,49,49,
						49,49,49,49,49,49,49,49};
				break;
			case 1:
				frameSeq = new byte[]{28,29, 30,31,31,31,31,31,31,31,31,31,31,31,31,31,
						31,31,31,31,31,31,31,31};
				break;
			case 3:
				frameSeq = new byte[]{11, 12, 13,14,14,14,14,14,14,14,14,14,14,14,14,14,
						14,14,14,14,14,14,14,14};
				break;
			}
			frame = frameSeq[frameStep];
			if (frameStep == 0) {
				cooldown = (byte) frameSeq.length;
			}
			move(0,0);
			if (frameStep == 3 || frameStep == 6|| frameStep == 9|| frameStep == 12|| frameStep == 15 ) {
				// Each row is {a, b, group}. The group picks the effect type (12, 10, 9 or 11),
				// and a and b are passed through as its stepX and stepY.
				int[][] particles = {{0,5,0},{2,4,0},{3,3,0},{4,1,0},{4,1,1},{3,3,1},{1,4,1},{1,4,2},{3,3,2},{4,2,2},{5,1,2},{5,2,3}
				,{4,4,3},{2,5,3}};

				for (int i = 0; i < particles.length; i++) {
					switch(particles[i][2]) {
					case 0:
						Game.addMovingEffect(posX+width/2,posY - height/2,12,0,(SpriteManager.random.nextInt() >>> 1) % 5,particles[i][0],particles[i][1]);
						break;
					case 1:
						Game.addMovingEffect(posX+width/2,posY - height/2,10,0,(SpriteManager.random.nextInt() >>> 1) % 5,particles[i][0],particles[i][1]);
						break;
					case 2:
						Game.addMovingEffect(posX+width/2,posY - height/2,9,0,(SpriteManager.random.nextInt() >>> 1) % 5,particles[i][0],particles[i][1]);						break;
					case 3:
						Game.addMovingEffect(posX+width/2,posY - height/2,11,0,(SpriteManager.random.nextInt() >>> 1) % 5,particles[i][0],particles[i][1]);						break;
					}
				}
			}
			if (frameStep > 3) {
				Game.addEffect(posX  -15+(SpriteManager.random.nextInt() >>> 1) % 30,posY- 20+(SpriteManager.random.nextInt() >>> 1) % 40,8,0,0);
			}

			frameStep++;
			if(frameStep>= frameSeq.length){
				setState((byte)9);
			}

			break;

		// Casts on step 0, then holds the pose until step 5 returns to standing. Without enough
		// mana the pose still plays but nothing is cast. The heal adds 20% of maxHp per tier+1,
		// capped at maxHp: with maxHp 50 it adds 10 at tier 0 and 20 at tier 1, for 3 mana.
		case 12: //SKILL
			switch (facing) {
			case 0:
			case 2:
				frame = 18;
				break;
			case 1:
				frame = 28;
				break;
			case 3:
				frame = 8;
				break;

			}
			move(0,0);
			if (frameStep >= 5){
				setState((byte)9);
			}else if(frameStep == 0){
				switch(this.skillIndex) {
				case 0:
					if(mana >= 3){
						Game.addEffect(posX,posY,3,0,0);
						hp += (maxHp * 20*(1+Game.tierLevels[skillIndex]))/100;
						hp= (short)Math.min(hp, maxHp);
						mana-=3;
					}
					break;
				case 1:
					if (mana >=2) {
						game.fireProjectiles(this,Game.tierLevels[skillIndex]);
						mana-=2;
					}
					break;
				case 2: 
					if (mana >=4) {
						flashTimer = (short) (50*(Game.tierLevels[skillIndex]+1));
						mana-=4;
					}
					break;
				}
			}
			frameStep++;
			break;
		// Four frames, each moving a full step in the facing direction (0 right, 1 up, 2 left, 3
		// down). It is entered from running by fire, and then returns to standing.
		case 13: { //DASH SKILL
			int xDir = 0, yDir = 0;
			switch (facing) {
			case 0:
			case 2:
				frameSeq = new byte[]{42, 50, 51, 52};
				xDir = facing == 0 ? moveStep :-moveStep;
				break;
			case 1:
				frameSeq = new byte[]{28, 29, 30, 31};
				yDir= -moveStep;
				break;
			case 3:
				frameSeq = new byte[]{14, 15, 16, 17};
				yDir = moveStep;
				break;
			}
			frame = frameSeq[frameStep];
			move(xDir, yDir);
			frameStep++;
			if (frameStep >= frameSeq.length) {
				setState((byte)9);
			}
			break;
		}
		// Eight-frame loop with two ticks per pose. frameStep wraps to 0, so walking lasts until
		// another state is requested.
		case 23: //WALKING
			byte xDir = 0, yDir = 0;
			switch (facing) {
			case 0:
			case 2:
				frameSeq = new byte[]{36,36,35,35,37,37,35,35};
				xDir = facing==0 ? moveStep : (byte)-moveStep;
				yDir = 0;
				break;
			case 1:
				frameSeq = new byte[]{19,19,18,18,20,20,18,18};
				xDir = 0;
				yDir = (byte)-moveStep;
				break;
			case 3:
				frameSeq = new byte[]{1,1,0,0,2,2,0,0};
				xDir = 0;
				yDir = moveStep;
				break;

			}
			frame = frameSeq[frameStep];
			move(xDir, yDir);
			frameStep++;
			if(frameStep>= frameSeq.length) {
				frameStep = 0;
			}

			break;

		// Two-frame loop that adds effect 5 each tick. When frameStep wraps to 0, which is every
		// second tick, it adds effect 0 at the rot4 offset for the facing: right (-5,0), up (4,5),
		// left (12,0), down (2,-10).
		case 24: //RUNNING
			xDir = 0; 
			yDir = 0;
			switch (facing) {
			case 0:
			case 2:
				frameSeq = new byte[]{38,39};
				xDir = facing==0 ? moveStep : (byte)-moveStep;
				yDir = 0;
				break;
			case 1:
				frameSeq = new byte[]{21,22};
				xDir = 0;
				yDir = (byte)-moveStep;
				break;
			case 3:
				frameSeq = new byte[]{3,4};
				xDir = 0;
				yDir = moveStep;
				break;

			}
			frame = frameSeq[frameStep];
			Game.addEffect(posX,posY,5,0,0);
			move(xDir, yDir);
			frameStep ++;
			if(frameStep>= frameSeq.length) {
				frameStep = 0;
			}
			if(frameStep==0 || frameStep==2){
				final byte rot4[][] = {{-5,0},{4,5},{12,0},{2,-10}};
				Game.addEffect(posX + rot4[facing][0],posY + rot4[facing][1],0,0,0);
			}
			break;
		}


		// Facing 2 takes its horizontal offset from hitOffsetY. Example: frame 0 uses row
		// {10,4,-21,26}, so hitOffsetYFix = 26-26+1 = 1; facing down gives (posX-10, posY+1), and
		// facing 2 gives posX-4.
		this.renderX = posX + ( facing == 2 ? -(this.hitOffsetY) : -(this.hitOffsetX) );
		this.renderY = posY + this.hitOffsetYFix;

	}

	/**
	 * Ignored once hp is 0 or less. Each direction accepts a negative code and a digit code. From
	 * standing, a direction press walks and opens the 4-tick window, or runs when the window is
	 * still open. While running, the same direction drops to walking, the opposite one stops, and
	 * a perpendicular one turns without leaving the run. Direction and fire presses in other
	 * states, walking included, change nothing.
	 */
	public void onKey(final int key)
	{
		if(hp<=0) {
			return;
		}

		switch(key){
		case -1:
		case 50:// up
			switch (state) {
			case 9:
				setDirection((byte)1);
				if(attackCooldown > 0)
				{
					setState((byte)24);
				}
				else
				{
					setState((byte)23);
					attackCooldown = 4;
				}
				break;
			case 24:
				switch(facing)
				{
				case 0:
				case 2:
					setDirection((byte)1);
					break;
				case 1:
					setState((byte)23);
					attackCooldown = 4;
					break;
				case 3:
					setState((byte)9);
					break;
				}
				break;
			}
			break;
		// Clears the queue first, so a press in another state does not carry into a later attack.
		// Standing attacks unless checkTriggers returns true while a dialog is active. A press
		// mid-attack queues the next hit, and a press while running dashes.
		case -5:
		case 53:// fire
			attackQueued = false;
			switch (state) {
			case 9:
				if(!game.checkTriggers())
				{
					setState((byte)10);
				}
				else if (!GameScreen.dialogActive)
				{
					setState((byte)10);
				}
				break;
			case 10:
				attackQueued = true;
				break;
			case 24:
				setState((byte)13);
				break;
			}
			break;
		case -4:
		case 54:// right
			switch (state) {
			case 9:
				setDirection((byte)0);
				if(attackCooldown > 0)
				{
					setState((byte)24);
				}
				else
				{
					setState((byte)23);
					attackCooldown = 4;
				}
				break;
			case 24:
				switch(facing)
				{
				case 0:
					setState((byte)23);
					attackCooldown = 4;
					break;
				case 1:
				case 3:
					setDirection((byte)0);
					break;
				case 2:
					setState((byte)9);
					break;
				}
				break;
			}
			break;
		case -3:
		case 52:// left
			switch (state) {
			case 9:
				setDirection((byte)2);
				if(attackCooldown > 0)
				{
					setState((byte)24);
				}
				else
				{
					setState((byte)23);
					attackCooldown = 4;
				}

				break;
			case 24:
				switch(facing)
				{
				case 0:
					setState((byte)9);
					break;
				case 1:
				case 3:
					setDirection((byte)2);
					break;
				case 2:
					setState((byte)23);
					attackCooldown = 4;
					break;
				}
				break;
			}
			break;
		case -2:
		case 56:// down
			switch (state) {
			case 9:
				setDirection((byte)3);
				if(attackCooldown > 0)
				{
					setState((byte)24);
				}
				else
				{
					setState((byte)23);
					attackCooldown = 4;
				}
				break;
			case 24:
				switch(facing)
				{
				case 0:
				case 2:
					setDirection((byte)3);
					break;
				case 1:
					setState((byte)9);
					break;
				case 3:
					setState((byte)23);
					attackCooldown = 4;
					break;
				}
				break;
			}
			break;

		// Only from standing, and only when comboCount equals comboTarget exactly; the bar resets
		// to 0.
		case 48:

			switch (state) {
			case 9:
				if(comboCount == comboTarget)
				{
					setState((byte)11);
					comboCount = 0;
				}
				break;
			}
			break;
		case 49:
			skillIndex = nextSkill(skillIndex);
			break;
		// Requests the skill state from any state while hp is positive.
		case 51:
			setState((byte)12);
			break;
		}

	}

	/**
	 * Steps to the next index, wrapping to 0 past the end, and recurses past entries below 0.
	 * Example: with tierLevels {0,-1,2} and an input of 0, index 1 is skipped and 2 is returned;
	 * from 2 it wraps to 0. Entry 0 is 0 after initialize.
	 */
	public byte nextSkill(int target){
		target = (byte)(target + 1 > Game.tierLevels.length - 1 ? 0 : target + 1);
		if(Game.tierLevels[target] < 0){ // not learned yet
			return nextSkill(target);
		}else{
			return (byte)target;
		}
	}

	/**
	 * Only a current or pending walk is turned back into standing; runs and attacks are left
	 * alone.
	 */
	public void resetIfBusy(){
		if( state == 23 || nextState == 23) // stop walking
			setState((byte)9);
	}

	/**
	 * Reads columns 0, 1 and 3 of row frame. Width and height stay 12 by 26 whatever the frame.
	 * Example: frame 8 uses row {2,6,-15,50}, so hitOffsetYFix = 50-26+1 = 25.
	 */
	public void setFrameSize(final int frame)// sets the size and draw offsets for the given frame
	{
		int [][]frames = new int[][]{
				{10,4,-21,26},
				{10,4,-22,27},
				{10,4,-22,27},
				{12,8,-24,26},
				{12,8,-25,26},
				{12,8,-24,26},
				{10,4,-22,26},
				{1,9,-11,26},
				{2,6,-15,50},
				{2,6,-25,51},
				{2,4,-25,42},
				{18,2,-24,30},
				{17,21,-23,43},
				{2,21,-23,45},
				{2,21,-23,32},
				{29,6,-23,48},
				{29,4,-23,35},
				{29,4,-23,28},
				{4,10,-21,26},
				{4,10,-22,27},
				{4,10,-22,27},
				{8,12,-23,26},
				{8,12,-24,26},
				{8,12,-23,26},
				{3,11,-26,26},
				{2,11,-8,25},
				{2,3,3,28},
				{2,3,-20,28},
				{24,1,-23,28},
				{12,23,-10,28},
				{1,26,-7,28},
				{1,23,-23,28},
				{27,4,-7,28},
				{27,4,-20,28},
				{27,4,-23,28},
				{4,3,-21,27},
				{4,3,-22,28},
				{4,3,-22,28},
				{11,9,-24,26},
				{11,9,-25,26},
				{11,9,-24,26},
				{9,-2,-21,27},
				{20,0,-23,26},
				{1,30,-11,26},
				{1,30,-24,26},
				{1,27,-25,26},
				{16,4,-22,27},
				{18,29,-25,26},
				{18,11,-25,26},
				{18,7,-25,26},
				{7,28,-24,30},
				{7,13,-25,30},
				{7,6,-25,30},
		};

		width = 12;
		height = 26;


		hitOffsetX = frames[frame][0];
		hitOffsetY = frames[frame][1];
		this.hitOffsetYFix = (frames[frame][3] - height) + 1;

	}


	/**
	 * Each frame lists 5-byte entries {rect index, x offset, y offset, x offset used for facing 2,
	 * transform}. Every entry is queued as a clipped piece of image 37 at depth y+20, with the
	 * transform's low bit toggled for facing 2. Example: frame 0's second entry draws rect 0,
	 * {0,0,19,31}, at (x+7, y). Frames 5, 23 and 40 get no shadow.
	 */
	public void drawSprite(int x, int y, final int frame){//body parts

		byte[] frameRef = null;

		if(Game.verifyHash2()) return;

		if(!(frame == 5 || frame == 23 || frame == 40))
			Game.drawShadow(x + (facing == 2 ? hitOffsetY : hitOffsetX) + 7, y - hitOffsetYFix,width*2,height/2);

		switch(frame){
		case 0:
			frameRef = new byte[]{55,0,0,0,0,  0,7,0,0,0};
			break;
		case 1:
			frameRef = new byte[]{55,0,0,0,0, 1,7,-1,0,0};
			break;
		case 2:
			frameRef = new byte[]{55,0,0,0,0,  2,7,-1,0,0};
			break;
		case 3:
			frameRef = new byte[]{ 54,0,-2,0,1, 3,9,0,4,0};
			break;
		case 4:
			frameRef = new byte[]{ 54,0,-1,0,1, 4,9,0,4,0};
			break;
		case 5:
			frameRef = new byte[]{ 54,0,-2,0,1, 5,9,0,4,0};
			break;
		case 6:
			frameRef = new byte[]{55,0,-1,0,0,  6,7,0,0,0};
			break;
		case 7:
			frameRef = new byte[]{ 7,0,0,4,0,  56,4,-9,0,3};
			break;
		case 8:
			frameRef = new byte[]{ 8,0,-21,2,0,  58,9,-8,2,0,40,9,0,0,0              };
			break;
		case 9:
			frameRef = new byte[]{ 8,0,-22,2,0,  58,9,-9,2,0,43,13,0,0,0              };
			break;
		case 10:
			frameRef = new byte[]{ 8,0,-13,0,0,  58,9,0,0,0                          };
			break;
		case 11:
			frameRef = new byte[]{ 54,0,0,0,1,   9,13,-1,1,0                          };
			break;
		case 12:
			frameRef = new byte[]{10,15,-15,17,0,54,18,-11,0,0,46,28,0,3,0,51,0,0,22,0};
			break;
		case 13:
			frameRef = new byte[]{10,0,-17,17,0,54,3,-13,0,0,37,6,0,0,0               };
			break;
		case 14:
			frameRef = new byte[]{10,0,-4,17,0, 54,3,0,0,0             };
			break;
		case 15:
			frameRef = new byte[]{59,0,-29,13,0,11,21,-20,2,0,38,7,-2,21,0,39,26,0,0,0              };
			break;
		case 16:
			frameRef = new byte[]{59,0,-16,11,0,11,21,-7,0,0,36,4,0,18,0               };
			break;
		case 17:
			frameRef = new byte[]{ 59,0,-9,11,0,  11,21,0,0,0          };
			break;
		case 18:
			frameRef = new byte[]{  12,1,0,7,0, 55,0,0,0,1             };
			break;
		case 19:
			frameRef = new byte[]{    13,1,-1,7,0, 55,0,0,0,1          };
			break;
		case 20:
			frameRef = new byte[]{    14,2,-1,7,0,  55,0,0,0,1         };
			break;
		case 21:
			frameRef = new byte[]{    15,5,0,9,0,  54,0,-1,0,0         };
			break;
		case 22:
			frameRef = new byte[]{   16,5,0,9,0,54,0,0,0,0};
			break;
		case 23:
			frameRef = new byte[]{17,5,0,9,0,54,0,-1,0,0                             };
			break;
		case 24:
			frameRef = new byte[]{18,0,0,8,0,57,13,-1,0,0};
			break;
		case 25:
			frameRef = new byte[]{  56,7,-11,0,3, 19,0,0,8,0       };
			break;
		case 26:
			frameRef = new byte[]{  41,5,-1,3,0, 20,0,0,0,0};
			break;
		case 27:
			frameRef = new byte[]{ 50,6,-2,5,0,  20,0,0,0,0              };
			break;
		case 28:
			frameRef = new byte[]{  21,19,0,0,0, 54,0,-6,5,3         };
			break;
		case 29:
			frameRef = new byte[]{  54,15,-12,0,2, 22,11,0,18,0, 46,28,-24,0,2,51,0,-23,19,2                             };
			break;
		case 30:
			frameRef = new byte[]{   54,4,-12,3,2,   22,0,0,21,0,37,10,-23,0,2             };
			break;
		case 31:
			frameRef = new byte[]{   54,4,-12,0,2, 22,0,0,18,0           };
			break;
		case 32:
			frameRef = new byte[]{   23,19,0,0,0,   59,0,-9,9,0, 38,3,-15,21,2, 39,22,-28,0,2           };
			break;
		case 33:
			frameRef = new byte[]{   23,19,0,0,0,   59,0,-9,9,0, 36,1,-12,19,2        };
			break;
		case 34:
			frameRef = new byte[]{   23,19,0,0,0,   59,0,-9,9,0         };
			break;
		case 35:
			frameRef = new byte[]{   56,1,0,0,0,24 ,0,-1,1,0                  };
			break;
		case 36:
			frameRef = new byte[]{    56,1,0,0,0,25,0,-2,0,0                 };
			break;
		case 37:
			frameRef = new byte[]{    56,1,0,0,0,26,0,-2,0,0               };
			break;
		case 38:
			frameRef = new byte[]{   54,0,-1,0,1,  27,9,0,4,0           };
			break;
		case 39:
			frameRef = new byte[]{   54,0,0,0,1,      28,9,0,4,0          };
			break;
		case 40:
			frameRef = new byte[]{   54,0,-1,0,1,       29,9,0,4,0       };
			break;
		case 41:
			frameRef = new byte[]{    56,0,0,1,0,    30,0,-1,0,0                                      };
			break;
		case 42:
			frameRef = new byte[]{ 54,0,-10,0,3, 31,11,0,1,0 };
			break;
		case 43:
			frameRef = new byte[]{   59,6,-4,3,1,32,0,0,23,0,49,15,-5,0,0};
			break;
		case 44:
			frameRef = new byte[]{   59,6,-4,3,1,32,0,0,23,0,47,28,-4,0,0};
			break;
		case 45:
			frameRef = new byte[]{   59,6,-4,0,1,32,0,0,20,0             };
			break;
		case 46:
			frameRef = new byte[]{  33,8,-1,4,0, 54,0,0,0,1};
			break;
		case 47:
			frameRef = new byte[]{   59,0,-4,25,0, 48,17,-11,1,0,34,17,0,22,0,42,26,-1,0,0};
			break;
		case 48:
			frameRef = new byte[]{ 59,0,-4,7,0, 52,7,-11,0,0,34,17,0,4,0};
			break;
		case 49:
			frameRef = new byte[]{    59,0,-4,3,0,   34,17,0,0,0};
			break;
		case 50:
			frameRef = new byte[]{   35,0,0,22,0,  45,8,0,2,0,44,28,-10,0,0};
			break;
		case 51:
			frameRef = new byte[]{    35,0,0,7,0,   53,1,0,0,0};
			break;
		case 52:
			frameRef = new byte[]{    35,0,0,0,0};
			break;
		default:
			break;
		}

		for(int i =0; i < frameRef.length; i+=5)
			SpriteManager.addClippedImageObject(
					37,
					x + frameRef[i + (facing == 2?3:1)],
					y + frameRef[i + 2],
					frameRects[frameRef[i]][0]        //x
					,frameRects[frameRef[i]][1]        //y
					, frameRects[frameRef[i]][2]        //width
					, frameRects[frameRef[i]][3]        //height
					,36, facing==2 ? (byte)(frameRef[i+4]^1) : frameRef[i+4],y + 20);

	}

	/**
	 * Only records the request and rewinds frameStep; update commits nextState on its next tick.
	 */
	public void setState(byte state)
	{
		frameStep = 0;
		this.nextState = state;
	}

	public void setDirection(final byte dir)
	{
		this.direction = dir;
	}
	/**
	 * Hits are ignored during cooldown or the glow. Damage is reduced by defense to at least 1: 8
	 * against defense 2 deals 6, and 2 against defense 5 deals 1. A survivor gets 5 ticks of
	 * cooldown and the hurt state; otherwise the death state is requested. Effect 2 receives the
	 * dealt amount.
	 */
	public void takeDamage(int damage){
		if(Game.verifyHash2()) return;
		if(cooldown==0 && flashTimer ==0)
		{
			damage = Math.max(1,damage - defense);
			hp -= damage;
			if(hp > 0){
				cooldown = 5;
				setState((byte)14);
			}
			else{
				setState((byte)8);
			}

			Game.addEffect(posX + 4,posY - 10,2,0,damage);
			Game.addEffect(posX ,posY - 5,4,0,0);
		}
	}
	/**
	 * Uses frame_c % 3: nothing is drawn on 0, a black square on 1 and a white one on 2, all 30 by
	 * 30.
	 */
	public void drawGlow(int x, int y)
	{
		int frame = GameMIDlet.frame_c % 3;
		if(frame > 0)
		{
			SpriteManager.addRectObject((byte)2,x - (30/2), y + (30/2), 30, 30,0, 360,true,36, frame ==1 ? 0 : 0xFFFFFF,y +20);
		}
	}
	/**
	 * Uses the same 5-byte layout over bodyRects and image 49. Facing 0 takes column 3 as its x
	 * offset and swaps transforms 0 with 1 and 2 with 3; every other facing uses the transform as
	 * listed.
	 */
	private void drawBody(int x, int y, int frame){


		byte[] frameRef = null;

		switch (frame) {
		case 0:
			frameRef = new byte[]{0,12,-41,0,0, 1,6,-36,2,0, 2,0,-25,14,0, 2,0,-14,14,2, 1,6,-9,2,2, 0,12,0,0,2};
			break;
		case 1:
			frameRef = new byte[]{3,11,-40,9,0, 4,1,-29,35,0, 5,0,-18,49,0  ,  7,2,-1,33,0, 6,33,0,0,0};
			break;
		case 2:
			frameRef = new byte[]{3,9,-40,11,1,4,35,-29,1,1, 5,49,-18,0,1  , 7,33,-1,2,1, 6,0,0,33,1 };
			break;
		case 3:
			frameRef = new byte[]{0,28,-41,13,1, 1,31,-36,6,1, 2,43,-25,0,1, 2,12,-14,31,3, 1,0,-9,37,3, 3,2,0,44,2};
			break;
		case 4:
			frameRef = new byte[]{0,34,-41,7,1, 1,37,-36,0,1, 2,13,-25,30,1, 2,0,-14,43,2, 1,6,-9,31,2, 0,13,0,28,2};
			break;

		}

		int flip = 0;
		for(int i =0; i < frameRef.length; i+=5){
			switch(frameRef[i + 4])
			{
			case 0:flip = 1;break;
			case 1:flip = 0;break;
			case 2:flip = 3;break;
			case 3:flip = 2;break;
			}
			SpriteManager.addImageObjectBytes(49,
					x + frameRef[i + (facing ==0?3:1)],        //x
					y + frameRef[i + 2]        //y
					, bodyRects[frameRef[i]]
					,36,facing==0 ? (byte)flip : frameRef[i+4],posY + 21);
		}


	}

	/**
	 * Uses the same layout over tailRects and image 48, always taking column 1 as x. Transform 0
	 * stays 0 and any other value becomes 3.
	 */
	private void drawTail(int x, int y, int frame){
		byte[] frameRef = null;

		switch (frame) {
		case 0:
			frameRef = new byte[]{0,0,0,27,0, 0,27,0,0,3};
			break;
		case 1:
			frameRef = new byte[]{1,0,-1,20,0,1,20,0,0,3};
			break;
		case 2:
			frameRef = new byte[]{2,0,0,13,0,  2,13,-2,0,3};
			break;
		case 3:
			frameRef = new byte[]{3,0,0,5,0 ,   3,5,0,0,3 };
			break;

		}

		for(int i =0; i < frameRef.length; i+=5)
			SpriteManager.addImageObjectBytes(48,
					x+ + frameRef[i+1],        //x
					y + frameRef[i + 2]        //y
					,tailRects[frameRef[i]]
									,36, frameRef[i+4]==0 ? (byte)0 : (byte)3 ,posY + 21);

	}
	
	/**
	 * Spends points only when amount does not exceed skillPoints, and deducts them whatever the
	 * attribute type. Type 0 adds 1 strength and 2 attack per point, so 3 points raise attack by
	 * 6. Type 1 adds 4 maxHp per point and raises hp by 4 whatever the amount. Type 2 adds 1
	 * defense per point.
	 */
	public void addSkillPoints(int attributeType,int amount)
	{
		if(amount <= skillPoints)
		{
			switch(attributeType)
			{
			case 0:
				strength += amount;
				attack += amount * 2;
				strengthBase += amount * 2;
				break;
			case 1:
				vitality += amount ;
				maxHp += amount * 4;
				baseHp += amount * 4;
				hp += 4;
				break;
			case 2:
				agility += amount;
				defense += amount * 1;
				defenseBase += amount * 1;
				break;
			}
			skillPoints -= amount;
		}
	}

}
