/**
 * Models one enemy unit on the level. loadData fills its stats from a row of Game.monsterStats and
 * maps that row's sprite id to one of six animation types. Each tick, update runs the AI, advances
 * a per-type state machine, picks an animation frame and moves the unit through move, which checks
 * tile walkability and snaps the unit against walls. draw emits the frame's sprite parts at the
 * render position that update computed, and takeDamage applies hits and pays out rewards on death.
 * State and facing changes requested through setState and setDirection take effect at the start of
 * the next update.
 */
public final class Unit extends GameObject
{

  /**
   * Shared by every Unit; only the first constructor call sets it, and later Game arguments are
   * ignored.
   */
  static Game game;
  /**
   * Display names indexed by dataIndex, the same row index used into Game.monsterStats, so each
   * stats row a spawn uses needs an entry here.
   */
  static String[] unitNames = { "野猪妖", "老虎妖", "野猪精", "恶虎灵", "千年虎王", "骷髅", "道士", "邪恶骷髅", "邪恶妖道", "三清散人", "临城守卫", "守卫队长",
                                "刘府亲兵", "亲兵队长", "太守刘云" };
  /**
   * Index into frameTable[unitType] and animTable[unitType], chosen by update from the current
   * state and facing.
   */
  byte frameIndex;
  /**
   * Number of draw calls left that show the health bar; takeDamage sets it to 5 and draw counts it
   * down.
   */
  byte hitTimer;
  /**
   * Per unit type, per frame, a list of sprite parts in groups of five bytes, read by draw; the
   * outer size of 6 matches the six sprite ids in findIndex.
   */
  static byte[][][] frameTable = new byte[6][][];
  /**
   * Per unit type and frame, four values that setAnimParams copies into anchorX, anchorY, extentX
   * and extentY.
   */
  static byte[][][] animTable = new byte[6][][];
  /**
   * Result of findIndex, from 0 to 5; it selects the branch in update and setAnimParams and the
   * row of both frame tables.
   */
  byte unitType;
  /**
   * unitType + 3; draw uses 200 * imageSet as the base image id, so type 2 gives set 5 and image
   * ids from 1000.
   */
  byte imageSet;
  byte dataIndex;
  byte stepSize;
  /**
   * extentY is added to renderY at the end of update, and types 0 to 3 also use both extents to
   * size the hit box.
   */
  byte extentX;
  byte extentY;
  /**
   * Hit box relative to the unit, nonzero only on the attack frames listed in setAnimParams; every
   * other frame leaves all four at 0.
   */
  int hitX;
  int hitY;
  int hitW;
  int hitH;
  /**
   * Gold paid by takeDamage on death, halved unless double gold was bought.
   */
  short reward;
  short cooldown;
  String unitName;
  byte noDirection;


  /**
   * Draws a background bar 50 pixels wide, a second bar over it scaled to hp, and the name, all at
   * the bottom right of the view. The depth posY + 101 sorts them above the unit's own sprites,
   * which draw at posY + 20. Multiplying before dividing keeps the precision: hp 30 of maxHp 120
   * gives 50 * 30 / 120 = 12 pixels.
   */
  public void drawBars()
  {
    SpriteManager.addFilledObject((byte) 1, game.level.viewX + game.level.screenWidth - 51, game.level.viewY + game.level.screenHeight, 50, 5, true, 36, 16711680, posY + 101);
    SpriteManager.addFilledObject((byte) 1, game.level.viewX + game.level.screenWidth - 51, game.level.viewY + game.level.screenHeight, 50 * hp / maxHp, 5, true, 36, 16776960, posY + 101);
    SpriteManager.addTextObject((byte) 4, unitName, game.level.viewX + game.level.screenWidth, game.level.viewY + game.level.screenHeight - 6, 40, 786422, posY + 101);
  }


  /**
   * spawn holds x, y and the stats row. Columns 1 to 7 of that row are copied into fields, column
   * 8 is the sprite id, and columns 9 to 11 go to loadAssets.
   */
  public void loadData(short[] spawn)
  {
    posX = spawn[0];
    posY = spawn[1];
    dataIndex = (byte) spawn[2];
    maxHp = Game.monsterStats[dataIndex][1];
    attack = Game.monsterStats[dataIndex][2];
    defense = Game.monsterStats[dataIndex][3];
    range = Game.monsterStats[dataIndex][4];
    chaseRange = Game.monsterStats[dataIndex][5];
    reward = Game.monsterStats[dataIndex][6];
    cooldown = Game.monsterStats[dataIndex][7];
    unitName = unitNames[dataIndex];
    short spriteId = Game.monsterStats[dataIndex][8];


    // The sprite id must be one of the six ids findIndex knows, because unitType indexes the
    // six-entry tables and the per-type switches.
    unitType = findIndex(spriteId);
    imageSet = (byte) (unitType + 3);

    // Assets load only when the image set has no frames yet, so units sharing a type load them
    // once.
    if (!SpriteManager.hasFrames(imageSet))
      game.loadAssets(unitType, imageSet, spriteId, Game.monsterStats[dataIndex][9], Game.monsterStats[dataIndex][10], Game.monsterStats[dataIndex][11]);
    hp = maxHp;
    stepSize = 3;
    // The unit starts in state 9, facing 3 (down). Because nextState equals state, the first
    // update does not reset frameStep.
    state = 9;
    nextState = state;
    facing = 3;
    direction = facing;
    hitTimer = 0;
    frameStep = 0;
    // The render position starts at the spawn point so a draw before the first update has a valid
    // place.
    renderX = posX;
    renderY = posY;
  }

  /**
   * Finds the type by a linear search for spriteId among six ids and returns its position, for
   * example 9 gives 3. It returns -1 when nothing matches, and returns 0 without searching when
   * Game.verifyHash1() is true.
   */
  public byte findIndex(int spriteId)
  {
    if (Game.verifyHash1())
      return 0;
    byte[] spriteIds = { 6, 7, 8, 9, 10, 55 };
    for (byte type = 0; type < spriteIds.length; type++)
    {
      if (spriteId == spriteIds[type])
        return type;
    }
    return -1;
  }

  /**
   * Only records the request; update switches state on its next call. frameStep is zeroed at once,
   * so a branch running later in the same tick starts from step 0. Asking for the current state
   * does nothing, so a running sequence keeps its step.
   */
  public void setState(byte newState)
  {
    if (state != newState)
    {
      frameStep = 0;
      nextState = newState;
    }
  }

  /**
   * The new direction becomes facing at the start of the next update.
   */
  public void setDirection(byte dir)
  {
    direction = dir;
  }

  /**
   * Puts noDirection into direction; move calls this whenever a probe finds a blocked tile.
   */
  public void resetDirection()
  {
    direction = noDirection;
  }

  /**
   * Runs two independent checks. First it probes one stepSize ahead in the current direction and,
   * if that spot is blocked, only resets the direction without moving. Then it applies the
   * requested displacement on one axis only, checked in the order left, right, up, down, so a
   * request with both dx and dy moves only horizontally. Each probe tests two points: the feet row
   * posY and the head row posY - 10 for horizontal moves, and the left and right edges for
   * vertical moves. move(0, 0) still runs the probe, pushBack and the clamp.
   */
  public void move(int dx, int dy)
  {
    byte stepY;
    // Loads this frame's width and anchors first, because the probes below use width.
    setAnimParams(frameIndex);
    byte stepX = stepY = 0;
    // Direction codes: 0 is +x, 1 is -y, 2 is -x and 3 is +y; any other value leaves both steps at
    // 0 and skips the probe.
    switch (direction)
    {
      case 0:
        stepX = stepSize;
        stepY = 0;
        break;
      case 1:
        stepX = 0;
        stepY = (byte) - stepSize;
        break;
      case 2:
        stepX = (byte) - stepSize;
        stepY = 0;
        break;
      case 3:
        stepX = 0;
        stepY = stepSize;
        break;
    }
    if (stepX != 0)
    {
      // Moving right, the probe uses the leading edge posX + width; moving left, it uses posX.
      if (!game.level.isWalkable(posX + (stepX > 0 ? width : 0) + stepX, posY) || !game.level.isWalkable(posX + (stepX > 0 ? width : 0) + stepX, posY - 10))
      {
        resetDirection();
      }
    }
    else if (stepY != 0 && (!game.level.isWalkable(posX, posY + (stepY < 0 ? -10 : 0) + stepY) || !game.level.isWalkable(posX + width, posY + (stepY < 0 ? -10 : 0) + stepY)))
    {
      resetDirection();
    }
    // Leading edge plus displacement; posX 20, width 14 and dx 3 give probeX 37.
    int probeX = posX + (dx > 0 ? width : 0) + dx;
    int probeY = posY + (dy < 0 ? -10 : 0) + dy;
    if (dx < 0)
    {
      if (!game.level.isWalkable(probeX, posY))
      {
        // On a collision moving left, the unit snaps flush against the right side of the blocking
        // tile. With a tile width of 16 and probeX = 37, posX becomes 48.
        posX = (short) (probeX / game.level.tileWidth * game.level.tileWidth + game.level.tileWidth);
        resetDirection();
      }
      else if (!game.level.isWalkable(probeX, posY - 10))
      {
        posX = (short) (probeX / game.level.tileWidth * game.level.tileWidth + game.level.tileWidth);
        resetDirection();
      }
      else
      {
        posX += dx;
      }
    }
    else if (dx > 0)
    {
      if (!game.level.isWalkable(probeX, posY))
      {
        // Moving right, the unit snaps so its right edge sits one pixel left of the blocking tile.
        // With probeX = 37, width 14 and tile width 16, posX becomes 32 - 14 - 1 = 17.
        posX = (short) (probeX / game.level.tileWidth * game.level.tileWidth - width - 1);
        resetDirection();
      }
      else if (!game.level.isWalkable(probeX, posY - 10))
      {
        posX = (short) (probeX / game.level.tileWidth * game.level.tileWidth - width - 1);
        resetDirection();
      }
      else
      {
        posX += dx;
      }
    }
    else if (dy < 0)
    {
      if (!game.level.isWalkable(posX, probeY))
      {
        // Moving up, the snap puts the head row at the bottom of the blocking tile; with probeY 37
        // and tile height 16, posY becomes 32 + 16 + 10 = 58, so the head row is 48.
        posY = (short) (probeY / game.level.tileHeight * game.level.tileHeight + game.level.tileHeight + 10);
        resetDirection();
      }
      else if (!game.level.isWalkable(posX + width, probeY))
      {
        posY = (short) (probeY / game.level.tileHeight * game.level.tileHeight + game.level.tileHeight + 10);
        resetDirection();
      }
      else
      {
        posY += dy;
      }
    }
    else if (dy > 0)
    {
      if (!game.level.isWalkable(posX, probeY))
      {
        // Moving down, the feet land one pixel above the blocking tile; probeY 37 gives posY 31.
        posY = (short) (probeY / game.level.tileHeight * game.level.tileHeight - 1);
        resetDirection();
      }
      else if (!game.level.isWalkable(posX + width, probeY))
      {
        posY = (short) (probeY / game.level.tileHeight * game.level.tileHeight - 1);
        resetDirection();
      }
      else
      {
        posY += dy;
      }
    }
    // pushBack receives the requested dx and dy cast to byte, not the distance actually moved
    // after a snap.
    game.pushBack(this, game.player, (byte) dx, (byte) dy);

    // The final clamp keeps the unit inside the map, which is measured in 16-pixel cells, and
    // keeps posY at least 10 so the head probe never goes above row 0. The clamp runs after
    // pushBack, so that callback can see a position outside these bounds.
    posX = (short) Math.max(0, posX);
    posX = (short) Math.min(posX, game.level.mapSize[0] * 16 - width);
    posY = (short) Math.max(10, posY);
    posY = (short) Math.min(posY, game.level.mapSize[1] * 16 - 1);
  }

  /**
   * Copies the four animation values for the frame, sets the body width and height for the unit
   * type and, on that type's attack frames, fills in the hit box. Any frame not listed leaves the
   * box at zero.
   */
  public void setAnimParams(int frame)
  {
    anchorX = animTable[unitType][frame][0];
    anchorY = animTable[unitType][frame][1];
    extentX = animTable[unitType][frame][2];
    extentY = animTable[unitType][frame][3];
    // Cleared first so a box from an attack frame does not carry over into the next frame.
    hitX = hitY = hitW = hitH = 0;
    switch (unitType)
    {
      case 0:
        width = 14;
        height = 16;
        switch (frame)
        {
          case 9:
          case 10:
          case 11:
            // Types 0 to 3 derive the box from the anchors and extents: with anchorX 4, anchorY 6
            // and width 14, hitX is -4 and hitW is 24, so the box runs 4 pixels left of the body
            // to 6 pixels past its right edge.
            hitX = -anchorX;
            hitY = extentY;
            hitW = width + anchorY + anchorX;
            hitH = height + extentY + extentX;
            break;
        }
        break;
      case 1:
        width = 14;
        height = 20;
        switch (frame)
        {
          case 3:
          case 6:
          case 10:
            hitX = -anchorX;
            hitY = extentY;
            hitW = width + anchorY + anchorX;
            hitH = height + extentY + extentX;
            break;
        }
        break;
      case 2:
        width = 14;
        height = 16;
        switch (frame)
        {
          case 3:
          case 9:
          case 13:
            hitX = -anchorX;
            hitY = extentY;
            hitW = width + anchorY + anchorX;
            hitH = height + extentY + extentX;
            break;
        }
        break;
      case 3:
        width = 14;
        height = 16;
        switch (frame)
        {
          case 3:
          case 10:
          case 13:
            hitX = -anchorX;
            hitY = extentY;
            hitW = width + anchorY + anchorX;
            hitH = height + extentY + extentX;
            break;
        }
        break;
      case 4:
        width = 12;
        height = 25;
        switch (frame)
        {
          // Types 4 and 5 use fixed boxes, one for each facing's attack frame.
          case 4:
            hitX = 4;
            hitY = 12;
            hitW = 8;
            hitH = 23;
            break;
          case 11:
            hitX = 0;
            hitY = -17;
            hitW = 8;
            hitH = 28;
            break;
          case 18:
            hitX = -17;
            hitY = 0;
            hitW = 17;
            hitH = 25;
            break;
        }
        break;
      case 5:
        width = 10;
        height = 25;
        switch (frame)
        {
          case 5:
            hitX = -8;
            hitY = 4;
            hitW = 26;
            hitH = 13;
            break;
          case 11:
            hitX = -16;
            hitY = 0;
            hitW = 13;
            hitH = 25;
            break;
          case 18:
            hitX = -7;
            hitY = -15;
            hitW = 26;
            hitH = 13;
            break;
        }
        break;
    }
  }


  /**
   * Runs once per tick and does nothing once hp is zero or below. It applies the pending state and
   * direction, lets the AI act, and then the state branch chooses frameIndex, calls move and sets
   * the render position. Each branch also advances frameStep. From the code: state 23 walks with
   * an 8-entry cycle, state 14 lasts two ticks and returns to 9, state 10 leads to 16 (to 9 for
   * type 3), and states 9 and 16 share their frames.
   */
  public void update()
  {
    if (hp <= 0)
      return;
    // Applies a state requested during the previous tick.
    if (nextState != state)
    {
      frameStep = 0;
      state = nextState;
    }
    if (direction != facing)
    {
      facing = direction;
    }
    // Reset so each branch can add the position; the state 14 branches assign it directly, which
    // gives the same result.
    renderX = renderY = 0;
    switch (unitType)
    {
      case 0:
        // setState calls made inside the AI zero frameStep now, but the state itself only changes
        // on the next update.
        Game.updateAI(this, game.player);
        switch (state)
        {
          case 9:
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 6;
                break;
              case 1:
                frameIndex = 3;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            // In state 9, setState(9) does nothing, so frameStep is zeroed explicitly to loop; in
            // state 16 the same test returns the unit to 9 after six ticks.
            if (++frameStep > 5)
            {
              setState((byte) 9);
              frameStep = 0;
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 11;
                break;
              case 1:
                frameIndex = 10;
                break;
              case 3:
                frameIndex = 9;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            // Type 0 holds its attack frame for a single tick before moving on to state 16.
            if (++frameStep == 1)
            {
              setState((byte) 16);
            }
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 13;
                break;
              case 1:
              case 3:
                frameIndex = 12;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            // The frame chosen while state 14 lasts is shown for two ticks, after which the unit
            // returns to state 9.
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                // Each walking frame appears twice, so one 8-entry cycle shows four frames over
                // eight ticks.
                frameSeq = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 4, 4, 3, 3, 5, 5, 3, 3 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            // frameStep stays below 8 here because it wraps to 0 at the end of the cycle and
            // setState zeroes it on entry.
            frameIndex = frameSeq[frameStep];
            // Horizontal steps happen only on even ticks while vertical steps happen every tick,
            // so with stepSize 3 a sideways walk covers 3 pixels per two ticks and a vertical walk
            // covers 6.
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
      case 1:
        Game.updateAI(this, game.player);
        switch (state)
        {
          case 9:
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 8;
                break;
              case 1:
                frameIndex = 4;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep > 5)
            {
              setState((byte) 9);
              frameStep = 0;
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 10;
                break;
              case 1:
                frameIndex = 6;
                break;
              case 3:
                frameIndex = 3;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            // Type 1 requests state 16 unconditionally, so its attack frame shows for one tick.
            setState((byte) 16);
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 11;
                break;
              case 1:
                frameIndex = 14;
                break;
              case 3:
                frameIndex = 13;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 9, 9, 8, 8, 7, 7, 8, 8 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 5, 5, 4, 4, 5, 5, 4, 4 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            frameIndex = frameSeq[frameStep];
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
      case 2:
        Game.updateAI(this, game.player);
        switch (state)
        {
          case 9:
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 10;
                break;
              case 1:
                frameIndex = 5;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep > 5)
            {
              setState((byte) 9);
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 14, 14, 13, 13 };
                break;
              case 1:
                frameSeq = new byte[] { 8, 8, 9, 9 };
                break;
              case 3:
                frameSeq = new byte[] { 4, 4, 3, 3 };
                break;
            }
            // frameSeq is rebuilt from facing on every tick, and frameStep indexes it; after four
            // ticks the unit requests state 16.
            frameIndex = frameSeq[frameStep];
            move(0, 0);

            renderX += posX;
            renderY += posY;
            if (++frameStep == frameSeq.length)
            {
              setState((byte) 16);
            }
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 17;
                break;
              case 1:
              case 3:
                frameIndex = 16;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 11, 11, 10, 10, 12, 12, 10, 10 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 6, 6, 5, 5, 7, 7, 5, 5 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            frameIndex = frameSeq[frameStep];
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
      case 3:
        // This type is driven by updateAIAggressive instead of updateAI, which is why its state 16
        // has its own branch.
        Game.updateAIAggressive(this, game.player);
        // Type 3's states 9 and 16 differ: state 9 loops its six-tick count without leaving, and
        // state 16 leads into state 10.
        switch (state)
        {
          case 9:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 4;
                break;
              case 1:
                frameIndex = 7;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep > 5)
            {
              frameStep = 0;
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 13;
                break;
              case 1:
                frameIndex = 10;
                break;
              case 3:
                frameIndex = 3;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            // Projectiles fire on the first tick of state 10, and the unit returns to state 9
            // after the fifth tick.
            if (++frameStep == 5)
            {
              setState((byte) 9);
            }
            else if (frameStep == 1)
            {
              game.fireProjectiles(this, 0);
            }
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 12;
                break;
              case 1:
              case 3:
                frameIndex = 11;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 4;
                break;
              case 1:
                frameIndex = 7;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            // After five ticks in state 16 the unit requests state 10, so state 16 works as a
            // lead-in to firing.
            if (++frameStep > 4)
            {
              setState((byte) 10);
            }
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 5, 5, 4, 4, 6, 6, 4, 4 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 8, 8, 7, 7, 9, 9, 7, 7 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            frameIndex = frameSeq[frameStep];
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
      case 4:
        Game.updateAI(this, game.player);
        switch (state)
        {
          case 9:
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 14;
                break;
              case 1:
                frameIndex = 7;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep > 5)
            {
              setState((byte) 9);
              frameStep = 0;
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 17, 18, 19, 20 };
                break;
              case 1:
                frameSeq = new byte[] { 10, 11, 12, 13 };
                break;
              case 3:
                frameSeq = new byte[] { 3, 4, 5, 6 };
                break;
            }
            frameIndex = frameSeq[frameStep];
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep == frameSeq.length)
            {
              setState((byte) 16);
            }
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 22;
                break;
              case 1:
              case 3:
                frameIndex = 21;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 15, 15, 14, 14, 16, 16, 14, 14 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 8, 8, 7, 7, 9, 9, 7, 7 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            frameIndex = frameSeq[frameStep];
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
      case 5:
        Game.updateAI(this, game.player);
        switch (state)
        {
          case 9:
          case 16:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 7;
                break;
              case 1:
                frameIndex = 14;
                break;
              case 3:
                frameIndex = 0;
                break;
            }
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep > 5)
            {
              setState((byte) 9);
            }
            break;
          case 10:
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 10, 11, 12, 13 };
                break;
              case 1:
                frameSeq = new byte[] { 17, 18, 19, 20 };
                break;
              case 3:
                frameSeq = new byte[] { 3, 5, 6, 4 };
                break;
            }
            frameIndex = frameSeq[frameStep];
            move(0, 0);
            renderX += posX;
            renderY += posY;
            if (++frameStep == frameSeq.length)
            {
              setState((byte) 16);
            }
            break;
          case 14:
            switch (facing)
            {
              case 0:
              case 2:
                frameIndex = 21;
                break;
              case 1:
              case 3:
                frameIndex = 22;
                break;
            }
            move(0, 0);
            renderX = posX;
            renderY = posY;
            frameStep++;
            if (frameStep >= 2)
              setState((byte) 9);
            break;
          case 23:
            byte stepX = 0;
            byte stepY = 0;
            switch (facing)
            {
              case 0:
              case 2:
                frameSeq = new byte[] { 8, 8, 7, 7, 9, 9, 7, 7 };
                stepX = (facing == 0 ? stepSize : (byte) - stepSize);
                stepY = 0;
                break;
              case 1:
                frameSeq = new byte[] { 15, 15, 14, 14, 16, 16, 14, 14 };
                stepY = (byte) - stepSize;
                break;
              case 3:
                frameSeq = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
                stepY = stepSize;
                break;
            }
            frameIndex = frameSeq[frameStep];
            move((frameStep % 2 == 0) ? stepX : 0, stepY);
            renderX += posX;
            renderY += posY;
            if (++frameStep >= frameSeq.length)
            {
              frameStep = 0;
            }
            break;
        }
        break;
    }
    // Shifts the drawn sprite by the anchor of the frame that move just loaded; facing 0 uses
    // anchorY because that facing is drawn mirrored.
    renderX += (facing == 0 ? - anchorY : - anchorX);
    renderY = renderY + extentY;
  }


  /**
   * The bar check comes before the hp check, so the bar still shows after the killing blow. The
   * parts are drawn at depth posY + 20, so units further down the screen draw over those above.
   */
  public void draw()
  {
    if (hitTimer > 0)
    {
      drawBars();
      hitTimer--;
    }
    if (hp <= 0)
      return;
    byte[] parts = frameTable[unitType][frameIndex];
    // each part is 5 bytes: image, x offset, y offset, mirrored x offset, flip flag
    for (int part = 0; part < parts.length; part += 5)
    {
      // For facing 0 each part uses its mirrored x offset in slot 3 and the inverted flip flag,
      // which draws the same frame flipped sideways.
      byte mirroredFlip = (byte) (parts[part + 4] ^ 0x1);
      int frameWidth = SpriteManager.getFrame(200 * imageSet + parts[part], 0).getWidth();
      int frameHeight = SpriteManager.getFrame(200 * imageSet + parts[part], 0).getHeight();
      SpriteManager.addClippedImageObject(200 * imageSet + parts[part], renderX + parts[part + ((facing == 0) ? 3 : 1)], renderY + parts[part + 2], 0, 0, frameWidth, frameHeight, 36, (facing == 0) ? mirroredFlip : parts[part + 4], posY + 20);
    }
  }


  /**
   * Only the first call stores world in the shared field, so every unit uses the first Game.
   */
  public Unit(Game world)
  {
    if (game == null)
      game = world;
  }

  /**
   * Defense is subtracted with a floor of 1: damage 12 against defense 10 deals 2, and damage 5
   * still deals 1. A killing hit adds an effect, grants experience equal to maxHp, pays gold, may
   * drop an item and reports dataIndex to onStageEvent. A non-lethal hit adds hit effects and
   * requests state 14.
   */
  public void takeDamage(int damage)
  {
    // draw shows the health bar for the next five calls.
    hitTimer = 5;
    damage = Math.max(damage - defense, 1);
    hp -= damage;
    // Each hit, lethal or not, grants the player 5 rage, capped at comboTarget.
    game.player.comboCount = (short) Math.min(game.player.comboCount + 5, game.player.comboTarget);
    if (hp <= 0)
    {
      Game.addEffect(posX + width / 2 - 5, posY, 6, 0, 0);
      game.player.addExperience(maxHp);
      // The gold reward is halved, rounded down, unless double gold was bought; a reward of 7
      // gives 3.
      game.player.gold += game.screen.buyGoldDouble ? reward : reward / 2;
      // one in five kills drops an item
      if ((Game.random.nextInt() >>> 1) % 5 == 0)
      {
        // The shift keeps the random value non-negative, so the modulo yields 0 or 1 and picks one
        // of two pickup kinds.
        Game.addPickup(posX, posY, (Game.random.nextInt() >>> 1) % 2 == 1 ? 0 : 1);
      }
      game.onStageEvent(dataIndex);
    }
    else
    {
      // The spark lands at a random offset of 0 to 14 pixels on each axis from a point near the
      // unit.
      Game.addEffect(posX - 5 + (SpriteManager.random.nextInt() >>> 1) % 15, posY - 15 + (SpriteManager.random.nextInt() >>> 1) % 15, 4, 0, 0);
      // The number shown is the damage after defense.
      Game.addEffect(posX + 4, posY - 10, 2, 0, damage);
      // If the unit is already in state 14, setState does nothing, so its two-tick count keeps
      // running.
      setState((byte) 14);
    }
  }
}
