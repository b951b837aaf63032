/*
 * Loads a tile map from a resource, keeps a shared view origin on it, and draws it through a
 * wrapping off-screen image cache that only repaints the tile columns and rows that scroll into
 * view. loadMap reads the tile grid, loads the tile images, sets map-specific door hotspots and
 * recentres the view. paint then blits the cache and queues the name label and door sprites
 * through SpriteManager. The constructor must set the screen size before createCache, and
 * centerView needs mapSize from loadTiles. isWalkable and resolveCollision answer movement queries
 * against the same grid and obstacle lists.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

  /**
   * Drops the tile grid and hotspots and asks for a garbage collection, so the old map's memory
   * can be reclaimed before the next map is allocated.
   */
  public void releaseTiles() {
    this.tiles = null;
    this.hotspots = null;
    System.gc();
  }

  static final int ZERO = 0;
  static byte tileHeight = 24;
  static byte tileWidth = 24;
  static int screenHeight;
  static int screenWidth;
  static int viewX;
  static int viewY;
  /**
   * Corrected position written by resolveCollision; when nothing overlaps it equals the position
   * passed in.
   */
  short collisionY;
  short collisionX;
  public static Game game;
  byte mapIndex;
  byte mapId;
  String mapName;
  /**
   * Map size in tiles as {columns, rows}, read as unsigned bytes by loadTiles.
   */
  int[] mapSize = new int[2];
  /**
   * Column-major grid: the byte for column c, row r is at c * mapSize[1] + r.
   */
  byte[] tiles;
  String[] entryNames;
  short[] entryIds;
  short[][] hotspots;
  /**
   * Read once in the constructor, so changes made by unlockDoors persist across later loadMap
   * calls.
   */
  short[][] doors;
  int pendingCount = 0;
  /**
   * When set, the next drawMap repaints the whole visible range into tileCache instead of only the
   * newly exposed strips.
   */
  boolean dirty;
  Image tileCache;
  int cacheWidth;
  int cacheHeight;
  /**
   * Inclusive tile range currently held in tileCache; drawMap compares it with the new range to
   * find what to repaint.
   */
  int cachedStartCol;
  int cachedStartRow;
  int cachedEndCol;
  int cachedEndRow;

  public TileMap(int viewWidth, int viewHeight, Game game) {
    screenWidth = viewWidth;
    screenHeight = viewHeight;
    setViewOrigin(0, 0);
    createCache();
    TileMap.game = game;
    doors = Game.loadShortTable("door.dat");
  }

  public static void setViewOrigin(int x, int y) {
    viewX = x;
    viewY = y;
  }

  /**
   * Setting dirty before anything is drawn forces a full cache rebuild, because the cache still
   * holds the previous map's tiles.
   */
  public void loadMap(int mapId) {
    this.mapId = (byte)mapId;
    dirty = true;
    releaseTiles();
    loadTiles(this.mapId + ".dat");
    SpriteManager.loadMapImages(entryNames, 1);
    mapName = getMapName(this.mapId);
    switch(this.mapId){
        case 0:
          // Only map 0 gets hotspots; on other maps hotspots stays null after releaseTiles.
          hotspots = new short[][]{{109, 189,ZERO},{113,318,1},{205,315,2},
                       {292,202,3},{244,202,4},{300,300,5},{50,106,6}};
    }
    unlockDoors();
    centerView(game.player.posX + game.player.width / 2, game.player.posY);
  }

  /**
   * Checks stage thresholds in rising order and clears column 9 of selected door rows. For
   * example, at stage 8 rows 0, 6 and 1 are cleared.
   */
  public void unlockDoors(){
      if (game.stage >= 1) {
        doors[0][9] = ZERO;}
        if (game.stage >= 5) {
        doors[6][9] = ZERO;}
        if (game.stage >= 8) {
        doors[1][9] = ZERO;}
        if (game.stage >= 14) {
        doors[13][9] = ZERO;}
        if (game.stage >= 17) {
        doors[2][9] = ZERO;}
        if (game.stage >= 20) {
        doors[20][9] = ZERO;}
  }

  /**
   * Ids without a case return the empty string.
   */
  private String getMapName(int mapId) {
    String mapName = "";
    switch (mapId) {
      case ZERO:
        mapName = "巨鹿城";
        break;

      case 10:
        mapName = "城南";
        break;

      case 11:
        mapName = "城南树林";
        break;

      case 12:
        mapName = "松风谷";
        break;

      case 20:
        mapName = "城东";
        break;

      case 21:
        mapName = "骷髅洞1";
        break;

      case 22:
        mapName = "骷髅洞2";
        break;

      case 23:
        mapName = "骷髅洞底";
        break;

      case 30:
        mapName = "城北";
        break;

      case 31:
        mapName = "临城外城";
        break;

      case 32:
        mapName = "临城内城";
        break;

      case 33:
        mapName = "太守府";
    }

    return mapName;
  }

  public void paint(Graphics g) {
    drawMap(g, viewX, viewY);
    drawLabel(viewX + screenWidth - 70, viewY);
    drawHotspots();
  }

  public void drawLabel(int x, int y) {
      // Draws two rectangles, 70x20 and 69x19, with the last argument 500. The text gets 501 and
      // is centred at x + 35, the middle of the 70-pixel box.
      SpriteManager.addFilledObject((byte)1, x, y, 70, 20, true, 0x14, 0, 500);
      SpriteManager.addFilledObject((byte)1, x, y, 69, 19, false, 0x14, 0xffffff, 500);
      SpriteManager.addTextObject((byte)4, mapName, x + 35, y + 1, Graphics.TOP | Graphics.HCENTER, 0xffffff, 501);
  }

  public void drawHotspots() {
    switch(mapId) {
      case ZERO:
        drawDoors(hotspots);
        break;
    }
  }

  /**
   * Places the given point 82 pixels right of and 116 below the view's top-left, then clamps. For
   * example, with 40 columns of 24 pixels and a 240-pixel screen, viewX is limited to 0..720, so
   * centerX 100 gives 18. min is applied after max, so on a map narrower than the screen the
   * origin goes negative.
   */
  public void centerView(int centerX, int centerY) {
    int offsetX = 82;
    int offsetY = 116;
    viewX = (short)(centerX - offsetX);
    viewX = (short)Math.max(viewX, 0);
    viewX = (short)Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
    viewY = (short)(centerY - offsetY);
    viewY = (short)Math.max(viewY, 0);
    viewY = (short)Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
  }

  public boolean resolveCollision(int x, int y, int width, int height, 
      short obstacles[][], int obstacleWidth, int obstacleHeight, int dx, int dy) {
    // Checks obstacles in order and stops at the first overlap. Horizontal movement takes
    // priority, so only collisionX changes when dx is nonzero. For example, a 16-wide mover moving
    // right into an obstacle at x 100 gets collisionX 100 - 16 - 1 = 83.
    collisionX = (short)x;
    collisionY = (short)y;
    if(obstacles != null) {
      for(int idx = 0; idx < obstacles.length; idx++) {
        if(SpriteManager.rectsOverlap(x, y, width, height, obstacles[idx][0], obstacles[idx][1], obstacleWidth, obstacleHeight)) {
          if (dx != ZERO) {
            if (dx > 0) {
              collisionX = (short)(obstacles[idx][0] - width - 1);
            } else {
              collisionX = (short)(obstacles[idx][0] + obstacleWidth + 1);
            }
          }
          else if (dy > 0) {
            // y is the bottom edge: moving down stops one pixel above the obstacle's top, moving
            // up puts the mover's top one pixel below the obstacle's bottom.
            collisionY = (short)(obstacles[idx][1] - obstacleHeight - 1);
          } else if (dy < 0) {
            collisionY = (short)(obstacles[idx][1] + height + 1);
          }

          return true;
        }
      }

      return false;
    } else {
      return false;
    }
  }

  public boolean isWalkable(int x, int y) {
    // Before any map is loaded, every point counts as walkable.
    if (tiles == null) {
      return true;
    }
    // Walkable only if the point lies inside the grid and SpriteManager.testBit reports bit 0
    // clear. The bit is tested on the entry id picked by the tile's low six bits.
    if (tileAt(x, y) != -1 && !SpriteManager.testBit(entryIds[getTileIndex(tileAt(x, y))], (byte)ZERO)) {
      return true;
    }
    return false;
  }

  private byte tileAt(int x, int y) {
    if (Game.verifyHash0()) {
      return ZERO;
    }
    // Takes pixel coordinates. An index outside the array gives -1, which matches a stored 0xFF
    // byte, so both are handled as empty.
    int index = x / tileWidth * mapSize[1] + y / tileHeight;
    if(index >= 0 && index < tiles.length) {
      return tiles[index];
    } else {
      return -1;
    }
  }

  public static int getTileType(int i) {
    // Returns bits 6 to 7. For the byte 0x85 this is 2; for -1 it is 3.
    return i >> 6 & 3;
  }

  public static int getTileFlag(int i) {
    // Shifting left by one and then right by seven isolates bit 6. For 0x40 the result is 1, and
    // for 0x85 it is 0.
    return i << 1 >> 7 & 1;
  }

  public static int getTileIndex(int i) {
    // Returns the low six bits, for example 5 for 0x85.
    return i & 0x3f;
  }

  public void drawSprites(int imageId, short positions[][], int layerOffset) {
    for(int k = 0; k < positions.length; k++) {
      // A row's third value only decides whether 0 or 1 is passed. The last argument is y plus
      // layerOffset, so the value grows with a sprite's y position.
      SpriteManager.addImageObject(imageId, positions[k][0], positions[k][1], 36, positions[k][2] == ZERO ? (byte)ZERO : (byte)1, positions[k][1] + layerOffset);
    }
  }

  public void drawLabels(int imageId, short labelIds[], short positions[][], int layerOffset) {
    for(int k = 0; k < positions.length; k++) {
      SpriteManager.addImageObjectShorts(imageId, positions[k][0], positions[k][1], labelIds, 36, (byte)ZERO, positions[k][1] + layerOffset);
    }
  }

  public void loadTiles(String fileName) {
    tiles = null;
    entryIds = null;
    // Layout: column count and row count as unsigned bytes, then tile width and height as signed
    // bytes, then columns * rows tile bytes. After that comes a short entry count; each entry is a
    // length byte, that many name bytes and a short id.
    DataInputStream stream = new DataInputStream(Game.openResource(getClass(), fileName));
    try {
      mapSize[0] = SpriteManager.toUnsigned(stream.readByte());
      mapSize[1] = SpriteManager.toUnsigned(stream.readByte());
      tileWidth = stream.readByte();
      tileHeight = stream.readByte();
      tiles = new byte[mapSize[0] * mapSize[1]];
      stream.readFully(tiles);
      int count = stream.readShort();
      entryNames = new String[count];
      entryIds = new short[count];
      for(int j = 0; j < count; j++) {
        byte nameBytes[] = new byte[stream.readByte()];
        stream.readFully(nameBytes);
        entryNames[j] = new String(nameBytes);
        entryIds[j] = stream.readShort();
      }

      stream.close();
      return;
    }
    catch(IOException ex) {
      // An IOException is only printed, so fields already read by that point keep their values.
      ex.printStackTrace();
    }
  }

  void createCache() {
    if (tileCache == null) {
      dirty = true;

      //Buffered image width and height to tileWidth and tileHeight
      tileWidth = 16;
      tileHeight = 16;

      //Set buffer dimensions
      //Screen width + patch and width + 2*tileWidth
      cacheWidth  = (screenWidth)  - (screenWidth  % tileWidth)  + tileWidth  * 2;
      cacheHeight = (screenHeight) - (screenHeight % tileHeight) + tileHeight * 2;

      //Create image of caching size
      tileCache = Image.createImage(cacheWidth, cacheHeight);
    }
  }

  void drawCachePart(Graphics g, int x, int y, int width, int height, int dx, int dy)
  {
    // Clips to the destination rectangle and offsets the whole cache image so that cache point (x,
    // y) lands there. Anchor 20 is TOP | LEFT. The clip is then reset to the full view.
    g.setClip(dx + viewX, dy + viewY, width, height);
    g.drawImage(tileCache, dx + viewX - x, dy + viewY - y, 20);
    g.setClip(viewX, viewY, screenWidth, screenHeight);
  }

  void drawMap(Graphics g, int viewX, int viewY)
  {
    Graphics cg = tileCache.getGraphics();

    //Find start and end cols and rows
    int startCol = viewX / tileWidth;
    // The range is one tile wider and one tile taller than the screen, so a partly visible tile at
    // either edge is included.
    int endCol = startCol + screenWidth / tileWidth + 1;
    int startRow = viewY / tileHeight;
    int endRow = startRow + screenHeight / tileHeight + 1;

    //Check if all cache is not valid then redraw it fully
    if (dirty) {
      dirty = false;
      drawTileRegion(cg, startCol, startRow, endCol, endRow);

      //Set drawn area position and size
      cachedStartCol = startCol;
      cachedStartRow = startRow;
      cachedEndCol = endCol;
      cachedEndRow = endRow;
    }

    //Check cols
    if (cachedStartCol != startCol) {
      int unstartCol;
      int unendCol;

      //Draw left/right cols part by part and refresh start/end cols position
      if (cachedStartCol < startCol) {
        unstartCol = cachedEndCol + 1;
        unendCol = endCol;
      } else {
        unstartCol = startCol;
        unendCol = cachedStartCol - 1;
      }

      drawTileRegion(cg, unstartCol, startRow, unendCol, endRow);
      cachedStartCol = startCol;
      cachedEndCol = endCol;
    }

    //Check rows
    if (cachedStartRow != startRow) {
      int unstartRow;
      int unendRow;

      //Draw top/bottom rows part by part and refresh start/end rows position
      if (cachedStartRow < startRow) {
        unstartRow = cachedEndRow + 1;
        unendRow = endRow;
      } else {
        unstartRow = startRow;
        unendRow = cachedStartRow - 1;
      }

      // Uses the updated column range, so after a diagonal scroll the new rows include the new
      // columns.
      drawTileRegion(cg, startCol, unstartRow, endCol, unendRow);
      cachedStartRow = startRow;
      cachedEndRow = endRow;
    }

    // DRAWING COMES FROM CACHE
    int x1 = viewX % cacheWidth;
    int y1 = viewY % cacheHeight;
    int x3 = (viewX + screenWidth) % cacheWidth;
    int y3 = (viewY + screenHeight) % cacheHeight;

    if(x3 > x1) {
      if(y3 > y1) {
        drawCachePart(g, x1, y1, screenWidth, screenHeight, 0, 0);
      } else {
        drawCachePart(g, x1, y1, screenWidth, screenHeight - y3, 0, 0);
        drawCachePart(g, x1, 0, screenWidth, y3, 0, screenHeight - y3);
      }
    } else {
      if(y3 > y1) {
        drawCachePart(g, x1, y1, screenWidth - x3, screenHeight, 0, 0);
        drawCachePart(g, 0, y1, x3, screenHeight, screenWidth - x3, 0);
      } else {
        drawCachePart(g, x1, y1, screenWidth - x3, screenHeight - y3, 0, 0);
        drawCachePart(g, x1, 0, screenWidth - x3, y3, 0, screenHeight - y3);
        drawCachePart(g, 0, y1, x3, screenHeight - y3, screenWidth - x3, 0);
        drawCachePart(g, 0, 0, x3, y3, screenWidth - x3, screenHeight - y3);
      }
    }
  }

  void drawTileRegion(Graphics g, int startCol, int startRow, int endCol, int endRow)
  {
    // Starts each tile at its wrapped cache position. Because the cache is a whole number of tiles
    // wide, one subtraction always lands exactly on 0 and a tile never straddles the wrap edge.
    int bufferY = (startRow * tileHeight) % cacheHeight;

    for (int y = startRow; y <= endRow; y ++)
    {
      int bufferX = (startCol * tileWidth) % cacheWidth;

      for (int x = startCol; x <= endCol; x ++) {

        // Tile byte holds the image index and the orientation
        byte b = tileAt(x * tileWidth, y * tileHeight);
        int index = getTileIndex(b);
        int sides = getTileType(b);

        // If it is empty then black
        if (b != -1) {
          g.setClip(bufferX, bufferY, tileWidth, tileHeight);
          // Draws tile image 200 + index and passes the two type bits as the final argument.
          SpriteManager.drawImageObject(g, 200 + index, bufferX, bufferY, 0, 0, tileWidth, tileHeight, 20, sides);
          g.setClip(viewX, viewY, 240, 320);
        } else {
          g.setClip(bufferX, bufferY, tileWidth, tileHeight);
          g.setColor(0);// black
          g.fillRect(bufferX, bufferY, tileWidth, tileHeight);
          g.setClip(viewX, viewY, 240, 320);
        }

        // Buffer position
        bufferX += tileWidth;

        // Check if pass the end then locate at the begin
        if (bufferX >= cacheWidth) {
          bufferX -= cacheWidth;
        }
      }

      // Buffer position
      bufferY += tileHeight;

      // Check if pass the end then locate at the begin
      if (bufferY >= cacheHeight) {
        bufferY -= cacheHeight;
      }
    }
  }

  public void clearView(Graphics g) {
    g.setColor(ZERO);
    // Covers exactly the visible rectangle at the current view origin.
    g.fillRect(viewX, viewY, screenWidth, screenHeight);
  }

  public void drawDoors(short doorPositions[][]) {
      for(int i = ZERO; i < doorPositions.length; i++) {
          Game.drawShadow(doorPositions[i][0] + 8, doorPositions[i][1], 20, 6);
          // Picks each door's 18x31 frame by its position in the array (frame i starts at source x
          // i * 18), not by the row's third value. The last argument is y + 20.
          SpriteManager.addClippedImageObject(30, doorPositions[i][0],
          doorPositions[i][1], i * 18, ZERO, 18, 31, 36, (byte)ZERO, doorPositions[i][1] + 20);
      }
  }

}
