/*
 * Runs the game's screens as one full-screen canvas driven by a byte state machine. paint switches
 * on currentState, queues images, text and shapes with SpriteManager, draws the dialog overlay
 * while dialogActive is set, and then flushSprites sorts the queue and draws it. keyPressed
 * switches on the same state to move cursors, open menus, trade in shops and make purchases. Most
 * screens share the static menuIndex, both as a cursor and as a frame counter, and setState resets
 * it. The Game held in world supplies player values, item lists and the map. Dialog strings read
 * from dialog.dat in the constructor end in handleDialogEnd, which advances the stage or opens a
 * shop list.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores itself in the static instance, and most screen and dialog position fields
 * are static, so a second GameScreen would share currentState, menuIndex and the dialog cursor
 * with the first.
 */
public final class GameScreen extends Canvas
{
   
	/**
	 * While true, keyPressed ignores the current state and only lets FIRE or 5 set textAdvance,
	 * and paint draws the dialog box on top of whatever the state drew. handleDialogEnd sets it
	 * back to false.
	 */
	public static boolean dialogActive=false;
	/**
	 * Only drawDialogText reads SCREEN_WIDTH. The other drawing code uses the literals 240 and
	 * 320, so the layout is tied to a 240 by 320 screen whatever these hold.
	 */
	public static final int SCREEN_WIDTH  = 240;
	public static final int SCREEN_HEIGHT = 320;
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Raw key codes compared directly with the argument of keyPressed. The navigation and soft
	 * keys are negative values, and KEY_RIGHT_ALT holds the same value as KEY_RIGHT.
	 */
	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4,
	 KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7, KEY_FIRE = -5, KEY_RIGHT_ALT = -4;
	/**
	 * The digit, star and hash constants are the character codes '0' to '9', '*' and '#', which is
	 * how MIDP reports the standard phone keypad keys.
	 */
	public static final byte KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, 
	KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, KEY_STAR = 42, KEY_HASH = 35;
	/**
	 * Ids that paint and keyPressed switch on. Each must stay distinct. The three splash states
	 * are negative and step from C to B to A to the title through keyPressed.
	 */
	protected static final byte STATE_SPLASH_C = -3,  STATE_SPLASH_B = -2, STATE_SPLASH_A = -1,
	  STATE_LOADING = 0, STATE_INTRO = 1, STATE_TITLE = 2, STATE_MAIN_MENU = 3, STATE_SOUND_MENU = 4, 
	  STATE_HELP = 5, STATE_ABOUT = 6,  STATE_PLAY = 7, STATE_PAUSE = 9,  
	  STATE_DIALOG = 12, STATE_FADE_IN = 14,  STATE_FADE_OUT = 15, STATE_WIN = 17, STATE_ENDING = 18,
	  STATE_STATS = 19,  STATE_EQUIP = 20,  STATE_EQUIP_LIST = 21,  STATE_CHARACTER_MENU = 22,
	   STATE_SHOP_SELL = 23,  STATE_SHOP_BUY = 24,  STATE_SAVE = 25,  STATE_TREASURE_MENU = 26,  STATE_BUY_POINTS = 27;

	protected static final byte STATE_EXCHANGE = 28;
	
	protected static final byte STATE_TOP_UP = 29;

	protected static final byte STATE_BUY_DOUBLE_EXP = 30;

	protected static final byte STATE_BUY_DOUBLE_GOLD = 31;
	
	protected static final byte STATE_REVIVE = 32;

	protected static final byte STATE_WAITING = 33;
    
	  /**
	   * setState copies currentState into previousState, which lets the sound, help and about
	   * screens return to whichever screen opened them. The game starts on the title state.
	   */
	  static byte previousState = STATE_SPLASH_C, currentState = STATE_TITLE;
	  /**
	   * Its meaning depends on the state: a row in menus and lists, a page in help, and a frame
	   * count in the intro, splash, fades and credits. Every screen therefore starts from 0 after
	   * setState.
	   */
	  static int menuIndex = 0;
	  /**
	   * Holds the player, items, map and stage. Created in the constructor and read on every
	   * frame.
	   */
	  Game world;
	  /**
	   * Two players, created by initSounds. Indexes passed to playSound and stopSound must be 0 or
	   * 1.
	   */
	  MidiPlayer[] sounds;
	  static GameScreen instance;
	  public static final byte MODE_NORMAL = 0, MODE_HARD = 1, MODE_EASY = 2,
	   MODE_EXTRA = 3, MODE_BONUS = 4;
	  public static final byte TEXT_DELAY = 20, TEXT_SPEED = 8;
	   String emptyText = "";
	  byte selectedOption = 0;
	  /**
	   * Dialog strings indexed as [group][string], filled by loadDialogData in parallel with
	   * dialogData.
	   */
	  String[][] dialogTexts;
	   /**
	    * Number of characters per dialog line. drawDialogText splits text by character count and
	    * sizes the box as this many widths of one wide glyph.
	    */
	   static int charsPerLine = 9;
	  /**
	   * dialogGroup picks the conversation, dialogIndex the string within it, and lineIndex the
	   * first of the two lines currently shown.
	   */
	  static byte dialogGroup, dialogIndex, lineIndex;
	  /**
	   * drawDialogText sets these when the page holding a string's last line is drawn. The next
	   * advance then moves to the next string, or closes the dialog, instead of paging.
	   */
	  static boolean dialogEnded, lineEnded;
	   /**
	    * Number of characters of the current string revealed so far. It grows by one per frame,
	    * giving the typewriter effect.
	    */
	   static int visibleChars;
	  private static final String[] aboutLines = new String[0];
	  
	  
	  /**
	   * Sixteen entries shown six per page, so drawHelp computes (16 - 1) / 6 + 1 = 3 pages.
	   */
	  static final String[] helpLines = {
		            "操作说明", "方向键左:左走", "方向键右:右走", "方向键上:上走", "方向键下:下走", 
		            "数字5键:攻击/对话", "数字0键:必杀技", "数字1键:切换技能", "数字3键:使用技能", "左软键:系统菜单", "右软键:游戏菜单",
		            "", "红色为生命值", "蓝色位魔法值", "黄色为怒气值", "必杀技需怒气满"
		        };

	    /**
	     * Computed in drawHelp on every help frame. keyPressed uses it to stop KEY_RIGHT at the
	     * last page, so it is 0 until help has been painted once.
	     */
	    private int helpPages;
	    int lastKey;
	    /**
	     * Set when the left soft key adds a point on the stats page, and cleared in keyReleased.
	     * While set, the selected plus button is drawn in its pressed frame.
	     */
	    boolean keyHeld = false;
	    byte currentMode;
	    /**
	     * The equipment slot chosen in STATE_EQUIP. It survives setState's reset of menuIndex, so
	     * it restores the cursor on return and tells drawShopList which tab to draw.
	     */
	    static byte savedIndex;
	    /**
	     * Set by FIRE or 5 during a dialog and consumed at the start of the next drawDialogText
	     * call, so one key press pages or advances exactly once.
	     */
	    boolean textAdvance = false;
	    /**
	     * Tells STATE_TOP_UP where its right soft key returns to: 0 buy points, 1 revive, 2 double
	     * experience, 3 double gold, 4 the treasure menu.
	     */
	    byte pendingAction;
	    int speakerType = 0;
	    /**
	     * Set by showNotify when leaving pause. The next STATE_PLAY paint sees it and switches
	     * back to STATE_PAUSE, and the pause paint clears it.
	     */
	    boolean pauseFlag = false;
	    /**
	     * One speaker byte per dialog string, same shape as dialogTexts. drawSpeaker maps -1 to
	     * the hero and 0 to 9 to the named speakers.
	     */
	    static byte[][] dialogData;
	    /**
	     * Set to true when the double-experience offer is bought for 10 ingots.
	     */
	    boolean buyTripled = false;
	    /**
	     * Set to true when the double-gold offer is bought for 10 ingots.
	     */
	    boolean buyGoldDouble = false;

	    /**
	     * Counts frames on the waiting screen. At 10 it resets, grants the ingots and returns to
	     * the top-up screen.
	     */
	    int reviveTimer = 0;

	
	  /**
	   * True from the first left soft press on the top-up screen until SmsSender.completed is
	   * seen. It keeps a second SmsSender from being started while one is pending.
	   */
	  static boolean soundPlaying = false;
	    
	  /**
	   * Order matters: world exists before the dialog data is read, and sounds are created last,
	   * so playSound cannot be used by anything that runs before initSounds returns.
	   */
	  public GameScreen()
	  {
	  
	    // Drawing assumes the whole 240 by 320 area, with no title or soft-key bar taking space.
	    setFullScreenMode(true);
	    this.instance = this;
	    this.world = new Game();
	    loadDialogData();
	    initSounds();
	  }
	   

	  public void initSounds()
	  {
	    this.sounds = new MidiPlayer[2];
	    // Sound 0 loops for ever (-1); every other sound plays once.
	    for (int i = 0; i < this.sounds.length; i++)
	      this.sounds[i] = new MidiPlayer(i, i == 0 ? -1 : 1);
	  }  
	  
	  /**
	   * index must be 0 or 1, the only players initSounds creates.
	   */
	  public void playSound(int index)
	  {
	    
	    this.sounds[index].play();
	  }
	  
	  public void stopSound(int index)
	  {
	    this.sounds[index].stop();
	  }
	  
	  /**
	   * Stops both players. Used before the intro starts, on fade-out and when music is switched
	   * in the sound menu.
	   */
	  public void stopSounds()
	  {
	    for (int i = 0; i < this.sounds.length; i++)
	      this.sounds[i].stop();
	  }
	  
	  
	
	/**
	 * Called only from the title's exit option, right before GameMIDlet.exitGame.
	 */
	public void closeSounds() {
		for (int i = 0; i < this.sounds.length; i++) {
			this.sounds[i].close();
  	}
	}
	  /**
	   * Draws panel image 53 and overlays the numbers. Rows sit 13 pixels apart starting 15 below
	   * y. The panel is queued at 1000 and the numbers at 1001, so the numbers sort after the
	   * panel.
	   */
	  public void drawPlayerStats(Graphics g, int x, int y)
	  {
	    SpriteManager.addImageObject(53, x, y, 16 | 4, (byte) 0, 1000);
	    
	    
	    int xOffset = x + 45;
	    int holderY = y + 15;
	    
	    Game.drawNumber((byte) 34, this.world.player.hp, xOffset + 20, holderY, 1, 1, 1001);
	    Game.drawNumber((byte) 34, this.world.player.maxHp, xOffset + 27, holderY, 1, 0, 1001);
	    
	   
	    Game.drawNumber((byte) 34, this.world.player.mana, xOffset + 20, holderY + 13, 1, 1, 1001);
	    Game.drawNumber((byte) 34, this.world.player.maxMana, xOffset + 27, holderY + 13, 1, 0, 1001);
	    
	    
	    Game.drawNumber((byte) 34, this.world.player.attack, xOffset, holderY + 26, 1, 0, 1001);
	    Game.drawNumber((byte) 34, this.world.player.defense, xOffset, holderY + 39, 1, 0, 1001);
	    Game.drawNumber((byte) 34, this.world.player.level, xOffset, holderY + 52, 1, 0, 1001);
	    
	    
	    // Gold goes in the right column. The next call shows level * level * 20 - experience; for
	    // example level 3 with 150 experience gives 180 - 150 = 30.
	    Game.drawNumber((byte) 34, this.world.player.gold, x + 115, holderY + 39, 1, 0, 1001);
	    // experience still needed for the next level
	    Game.drawNumber((byte) 34, this.world.player.level * this.world.player.level * 20 - this.world.player.experience, x + 115, holderY + 52, 1, 0, 1001);
	  }
	  
	  /**
	   * Five equipment slots in 20-pixel rows starting 101 below y. menuIndex must be 0 to 4
	   * because it indexes equippedItems directly, and keyPressed wraps it within that range.
	   */
	  public void drawEquipMenu(Graphics g, int x, int y)
	  {
	    SpriteManager.addImageObject(38, x, y, 16 | 4, (byte) 0, 1000);
	    
	    drawPlayerStats(g, x + 6, y + 5);
	    
	    
	    int listY = 101;
	    // The cursor is two boxes on the same row: a filled black 100 by 20 box, then a white 99
	    // by 19 outline over it.
	    SpriteManager.addFilledObject((byte)1, x + 45, y + listY + 20 * menuIndex, 100, 20, true, 4 | 32, 0, 1001);
	    SpriteManager.addFilledObject((byte)1, x + 45, y + listY + 20 * menuIndex, 99, 19, false, 4 | 32, 16777215, 1001);
	    
	    
	    // The selected slot's icon is shifted 5 pixels right and queued 10 higher than the others.
	    for (int i = 4; i >= 0; i--)
	    {
	     
	      SpriteManager.addClippedImageObject(19, x + 5 + ((i == menuIndex) ? 5 : 0), y + listY + 20 * i, 20 * i, 0, 20, 20, 4 | 32, (byte) 0, 1001 + ((i == menuIndex) ? 10 : 0));
	      
	      
	      // A negative equippedItems entry means the slot is empty and shows this placeholder
	      // name.
	      String slotName = "无";
	      if (Game.equippedItems[i] >= 0) {
	        slotName = Game.items[Game.equippedItems[i]].name;
	      } 
	      SpriteManager.addTextObject((byte) 4, slotName, x + 95, y + listY + 20 * i, 33, 15658496, 1001);
	    } 
	    // The description line is drawn only when the slot under the cursor holds an item.
	    if (Game.equippedItems[menuIndex] >= 0) {
	    drawLabel(Game.items[Game.equippedItems[menuIndex]].description, x, y);
	  } 
	    
	    
	    drawTab(0, x, y, true);
	    drawTab(1, x, y, false);
	  }
	  
	  /**
	   * Puts a one-line description at a fixed spot near the panel bottom, 88 right and 203 down
	   * from the panel origin.
	   */
	  public static void drawLabel(String text, int x, int y)
	  {
	    SpriteManager.addTextObject((byte) 4, text, x + 88, y + 203, 33, 16776961, 1001);
	  }
	  
	  
	  /**
	   * Clips one 32 by 18 strip from image 54, taking row tabIndex, so tab 3 starts at source y
	   * 54. It is placed at the bottom-left corner, or at x + 208 (240 - 32) for the right corner.
	   */
	  public static void drawTab(int tabIndex, int screenX, int screenY, boolean isLeftSide)
	  {
	    SpriteManager.addClippedImageObject(54, screenX + (isLeftSide ? 0 : 208), screenY + 320, 0, 18 * tabIndex, 32, 18, 36, (byte) 0, 1010);
	  }
	  
	  /**
	   * Shares the panel and stats block with drawEquipMenu. Below it are the free-point line and
	   * three attributes spaced 30 pixels apart. menuIndex is 0 to 2 here and picks the arrow row,
	   * the pressed button and the label.
	   */
	  public void drawStatsPage(Graphics g, int x, int y)
	  {
	    SpriteManager.addImageObject(38, x, y, 16 | 4, (byte) 0, 1000);
	    
	    drawPlayerStats(g, x + 6, y + 5);
	    
	    
	    int listY = 101;
	    SpriteManager.addImageObject(40, x + 14, y + listY + 20 + 30 * menuIndex, 32 | 4, (byte) 0, 1002);
	    
	    
	    SpriteManager.addTextObject((byte) 4, "剩余点数       " + world.player.skillPoints, x + 4, y + listY, 36, 16777215, 1001);
	    SpriteManager.addTextObject((byte) 4, "力量           " + world.player.strength, x + 34, y + listY + 20, 36, 16777215, 1001);
	    SpriteManager.addTextObject((byte) 4, "体质           " + world.player.vitality, x + 34, y + listY + 20 + 30, 36, 16777215, 1001);
	    SpriteManager.addTextObject((byte) 4, "耐力           " + world.player.agility, x + 34, y + listY + 20 + 60, 36, 16777215, 1001);
	    
	    
	    for (int i = 0; i < 3; i++) {
	      
	      // Source x 19 selects the second frame of image 52, the pressed look, only for the
	      // selected row while keyHeld is set.
	      SpriteManager.addClippedImageObject(52, x + 120, y + listY + 20 + 30 * i, ((keyHeld && i == menuIndex) ? 19 : 0), 0, 19, 17, 4 | 32, (byte) 0, 1001);
 }
	    String[] skillLabels = new String[] {
	        "提高攻击力", "提高生命力", "提高防御力" };
	    drawLabel(skillLabels[menuIndex], x, y);
	    
	    
	    drawTab(0, x, y, true);
	    drawTab(1, x, y, false);
	  }
	  
	  
	  /**
	   * Called from the character menu after play resumes. It returns at once when
	   * Game.verifyHash0() is true. Otherwise world.stage picks the event passed to
	   * world.startDialog.
	   */
	  public void startStageDialog()
	  {
	    if (Game.verifyHash0()) {
	      return;
	    }

	 
	    byte[] stageDialogs = new byte[] {
	        30, 31, 32, 33, 34, 35, 52, 36, 37, 38,
	        39, 40, 41, 43, 44, 53, 45, 46, 47, 48,
	        49, 54 };
	    // Maps the quest stage to an event id. The stage must be below 22.
	    this.world.startDialog(stageDialogs[this.world.stage]);
	  }

	 
	  /**
	   * Scrolls a window of at most 8 rows. For example, with 12 items and menuIndex 10: start =
	   * max(11 - 8, 0) = 3 and end = max(11, min(12, 8)) = 11, so items 3 to 10 are shown and the
	   * cursor sits on the last visible row.
	   */
	  public void drawShopList(int dialogType, int x, int y, byte[] items, int layer)
	  {
	    // Clamps the shared cursor to the list, so when a sale shrinks the list the cursor moves
	    // up. With an empty list it becomes 0.
	    menuIndex = Math.min(Math.max(0, Game.itemIndexCount - 1), menuIndex);
	    int start = Math.max(menuIndex + 1 - 8, 0);
	    int end = Math.max(menuIndex + 1, Math.min(Game.itemIndexCount, 8));

	 
	    SpriteManager.addImageObject(38, x, y, 20, (byte) 0, layer);

	    
	    int panelX = x + 3;
	    int panelY = y + 21;

	    
	    for (int sep = 0; sep < 9; sep++) {
	      SpriteManager.addShapeObject((byte)3, panelX, panelY + 20 * sep, x + 240 - 3 - 1, panelY + 20 * sep, 20, 7824194, layer);
	    }

	    
	    // The cursor row is relative to the window, so menuIndex - start is always between 0 and
	    // 7.
	    SpriteManager.addFilledObject((byte)1, x + 3, panelY + 20 * (menuIndex - start), 234, 20, true, 20, 0, layer);
	    SpriteManager.addFilledObject((byte)1, x + 3, panelY + 20 * (menuIndex - start), 233, 19, false, 20, 16777215, layer);

	    
	    switch (currentState) {
	      case STATE_EQUIP_LIST:
	        // When the list was opened from slot 4, the left tab is tab 0. Other slots use tab 2.
	        if (savedIndex == 4) {
	          drawTab(0, x, y, true);
	          break;
	        }
	        drawTab(2, x, y, true);
	        break;

	      case STATE_SHOP_SELL:
	        drawTab(3, x, y, true);
	        break;

	      case STATE_SHOP_BUY:
	        drawTab(4, x, y, true);
	        break;
	    }

	   
	    // menuMode 4 is set by dialog group 25. That mode shows the player's gold here; every
	    // other mode shows ingots.
	    if (world.menuMode == 4) {
	      Game.drawNumber((byte) 34, world.player.gold, x + 20, y + 18, 1, 0, layer);
	    } else {
	      Game.drawNumber((byte) 34, world.player.ingots, x + 20, y + 18, 1, 0, layer);
	    }

	    drawTab(1, x, y, false);

	    // With no items the frame, tabs and balance are still drawn, but no rows or description.
	    if (Game.itemIndexCount == 0) {
	      return;
	    }

	    
	    for (int idx = start; idx < end; idx++) {
	      int rowOffset = idx - start;
	      SpriteManager.addTextObject((byte) 4, Game.items[items[idx]].name, panelX + 5, panelY + 1 + 20 * rowOffset, 20, 16777215, layer);

	      String priceText = "";
	      switch (dialogType) {
	        case STATE_EQUIP_LIST:
	        case STATE_SHOP_SELL:
	          // Selling and the equipment list show half the price with integer division, so a
	          // price of 75 shows as 37.
	          priceText = String.valueOf(Game.items[items[idx]].price / 2);
	          break;

	        case STATE_SHOP_BUY:
	          priceText = String.valueOf(Game.items[items[idx]].price);
	          break;
	      }

	      SpriteManager.addTextObject((byte) 4, priceText, panelX + 100, panelY + 1 + 20 * rowOffset, 20, 16777215, layer);
	      // The last column is the owned count from itemCounts for that item id.
	      SpriteManager.addTextObject((byte) 4, "" + Game.itemCounts[items[idx]], panelX + 150, panelY + 1 + 20 * rowOffset, 20, 16777215, layer);
	    }

	    // Reached only when itemIndexCount is at least 1; the early return above covers the empty list.
	    drawLabel(Game.items[items[menuIndex]].description, x, y);
	  }
	  
	  /**
	   * Every state change resets the shared cursor and frame counter menuIndex to 0. Callers that
	   * need another value must set it after this call, as the return to STATE_EQUIP does with
	   * savedIndex.
	   */
	  public static void setState(byte newState)
	  {
	    menuIndex = 0;
	    previousState = currentState;
	    currentState = newState;
	  }
	  
	  /**
	   * Returns without drawing when Game.verifyHash0() is true. The two options are drawn
	   * straight onto g with SpriteManager.drawText, while the heading and cursor are queued. The
	   * cursor moves 30 pixels per row.
	   */
	  private void drawSoundMenu(Graphics g, int x, int y)
	  {
	    if (Game.verifyHash0()) {
	      return;
	    }
	    fillBackground(g, 0);
	    
	   
	    SpriteManager.addTextObject((byte) 4, "声音设置", 121 + x, 30 + y, 17, 15790335, 1);
	    
	 
	    SpriteManager.drawText(g, "声音开", 120 + x, 60 + y, 17, 15790335);
	    SpriteManager.drawText(g, "声音关", 120 + x, 90 + y, 17, 15790335);
	    

	    SpriteManager.addImageObject(40, 20 + x, 62 + 30 * menuIndex + y, 20, (byte) 0, 10);
	  }
	  

	  /**
	   * Only the selected option is shown. menuIndices maps menu positions 0 to 4 to rows 0, 1, 2,
	   * 4 and 6 of the 14-pixel-tall strips in image 23, and the animated arrows sit 28 pixels to
	   * either side.
	   */
	  private void drawTitle(Graphics g)
	  {
	    byte[] menuIndices = new byte[] { 0, 1, 2, 4, 6 };
	    
	    // Queues the backdrop image 25 at the lowest value, 0, so it sorts before the logo and
	    // option.
	    drawLoading(g);
	    
	 
	    int logoX = 240 / 2;
	    int logoY = 280;
	    SpriteManager.addImageObject(24, logoX, logoY, 16 | 1, (byte) 0, 100);

	    
	    SpriteManager.addClippedImageObject(23, logoX, logoY + 3, 0, 14 * menuIndices[menuIndex], 41, 14, 16 | 1, (byte) 0, 101);
	    
	    drawCursor(logoX, logoY + 10, 28);
	  }
	  
	  /**
	   * Places two arrows offset pixels left and right of x.
	   */
	  public void drawCursor(int x, int y, int offset)
	  {
	    byte[] cursorFrames = new byte[] { 0, 1, 2, 1 };
	    // frame_c % 8 / 2 gives 0 to 3, and each step is held for two frames. The table turns
	    // this into the back-and-forth sequence 0,1,2,1.
	    byte frameIndex = cursorFrames[GameMIDlet.frame_c % 8 / 2];
	    
	    for (int i = 0; i < 2; i++)
	    {
	      // the left arrow is drawn mirrored
	      SpriteManager.addClippedImageObject(39, x + offset * ((i == 0) ? -1 : 1), y, 8 * frameIndex, 0, 8, 7, 3, (i == 0) ? (byte) 1 : (byte) 0, 2000);
	    }
	  }
	  
	  /**
	   * Five entries 15 pixels apart, using strip rows 1, 2, 4, 7 and 5. keyPressed reads
	   * positions 0 to 4 as resume, sound, help, save and back to title.
	   */
	  private void drawMainMenu(Graphics g, int cameraX, int cameraY)
	  {
	    int menuX = cameraX + 120;
	    int menuY = cameraY + 320 / 2 - 43;
	    byte[] menuItems = new byte[] { 1, 2, 4, 7, 5 };
	    
	   
	    SpriteManager.addImageObject(26, menuX, menuY, 17, (byte) 0, 2000);

	    
	    for (int i = 0; i < menuItems.length; i++)
	    {
	     
	      SpriteManager.addClippedImageObject(23, menuX, menuY + 6 + i * 15, 0, 14 * menuItems[i], 41, 14, 16 | 1, (byte) 0, 2000);
	    }
	    
	    // The extra 13 pixels put the arrows on the middle of the selected entry.
	    drawCursor(menuX, menuY + 13 + menuIndex * 15, 25);
	  }
	  
	  /**
	   * Three entries 20 pixels apart from strips 8, 9 and 10. keyPressed reads them as stats
	   * page, equipment and the stage dialog.
	   */
	  private void drawSubMenu(Graphics g, int cameraX, int cameraY)
	  {
	    int menuX = cameraX + 120;
	    int menuY = cameraY + 320 / 2 - 43;
	    byte[] menuItems = new byte[] { 8, 9, 10 };
	    
	  
	    SpriteManager.addImageObject(26, menuX, menuY, 17, (byte) 0, 2000);
	    
	  
	    for (int i = 0; i < menuItems.length; i++)
	    {
	
	      SpriteManager.addClippedImageObject(23, menuX, menuY + 13 + i * 20, 0, 14 * menuItems[i], 41, 14, 16 | 1, (byte) 0, 2000);
	    }
	    
	    drawCursor(menuX, menuY + 20 + menuIndex * 20, 25);
	  }
	  
	  /**
	   * Fills a screen-sized rectangle at the view origin. Callers that translated g by the
	   * negative origin get the visible screen covered.
	   */
	  public void fillBackground(Graphics g, int color)
	  {
	    g.setColor(color);
	    g.fillRect(0 + TileMap.viewX, 0 + TileMap.viewY, 240, 320);
	  }   
	  	  
	  
	  /**
	   * menuIndex counts frames. The block starts at y = 320 - 6 = 314 on frame 1 and rises 6
	   * pixels per frame until it stops at 50 on frame 45. It holds until frame 50, and frame 51
	   * returns to the title.
	   */
	  private void drawCredits(Graphics g, int cameraX, int cameraY)
	  {
	    String[] creditLines = new String[] {
	        "杀死临城太守刘云", "后,项羽从其身边", "取回了虎符,一场", "恶战终于得以避免",
	        "不过,这才仅仅是", "个开始..." };

	    menuIndex++;
	    
	    if (menuIndex <= 50)
	    {
	      
	      g.setFont(smallFont);
	      // the text scrolls up until it reaches y = 50
	      int y = cameraY + Math.max(320 - menuIndex * 6, 50);
	      int lineSpacing = 20;
	      for (int i = 0; i < creditLines.length; i++)
	        SpriteManager.addTextObject((byte) 4, creditLines[i], cameraX + 120, y + i * lineSpacing, 16 | 1, 16777215, 1);
	    }
	    else
	    {
	   
	      setState(STATE_TITLE);
	    }
	  }
	  
	
	  /**
	   * Queues the full-screen backdrop image 25 at the top-left corner, at value 0.
	   */
	  public final void drawLoading(Graphics g)
	  {
	    SpriteManager.addImageObject(25, 0, 0, 20, (byte) 0, 0);
	  }

	


	  /**
	   * Every splashType takes the same branch. menuIndex counts frames: frames 1 to 9 fill the
	   * screen white and draw splashImage centred, and frame 10 calls keyPressed(KEY_0) to step to
	   * the next splash state, the same as a real key press would.
	   */
	  private void drawSplash(Graphics g, int splashType)
	  {
	    Image splashImage = null;
	    
	    switch (splashType)
	    {
	   
	    default:
	   
	      menuIndex++;
	      
	      if (menuIndex < 10) {
	        fillBackground(g, 16777215);
	        int x = 120;
	        int y = 160;
	        g.drawImage(splashImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

	      }
	      else
	      {
	    	  keyPressed(KEY_0);
	      }
	      break;
	    }
	  }
	  
	
	  /**
	   * Reached from paint in STATE_SAVE, so the save runs during a paint and the title shows on
	   * the next frame.
	   */
	  public void saveGame()
	  {
	    try {
	      // Any exception from saveGame is ignored, so the return to the title always happens.
	      this.world.saveGame();
	    } catch (Exception exc) {}
	    setState(STATE_TITLE);
	  }
	  

	  /**
	   * Runs once per frame. The state's drawing only queues objects; the dialog overlay is added
	   * after it, and flushSprites draws everything at the end. Most states that skip world.render
	   * first shift g by the negative view origin, so coordinates built from TileMap.viewX and
	   * viewY land on screen.
	   */
	  protected void paint(Graphics g)
	  
	  {
	    g.setFont(smallFont);
	    
	    switch (currentState)
	    {
	   
	    case STATE_SPLASH_C:
	        drawSplash(g, STATE_SPLASH_C);
	        break;

	        case STATE_SPLASH_B:
	        drawSplash(g, STATE_SPLASH_B);
	        break;

	        case STATE_SPLASH_A:
	        drawSplash(g, STATE_SPLASH_A);
	        break;

	        case STATE_LOADING:
	        drawLoading(g);
	        break;

	        case STATE_INTRO:
	        drawIntro(g);
	        break;

	        case STATE_TITLE:
	        fillBackground(g, 0);
	        drawTitle(g);
	        break;
	      
	      
	     
	        case STATE_MAIN_MENU:
	        world.render(g, true);
	        drawMainMenu(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_SOUND_MENU:
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        drawSoundMenu(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_HELP:
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        fillBackground(g, 0);
	        drawHelp(g);
	        break;

	        case STATE_ABOUT:
	        fillBackground(g, 0);
	        drawAbout(g);
	        break;

	        // Game logic advances inside paint, once per painted frame, before the map is drawn.
	        case STATE_PLAY:
	        world.update();
	        world.render(g, true);
	   
	        // The hint about the star key is anchored at the bottom-left of the view.
	        SpriteManager.addTextObject((byte) 4, "*键进入百宝阁", TileMap.viewX, TileMap.viewY + 320, 36, 16711680, TileMap.viewY + 320);
	        // pauseFlag is set only by showNotify, so this turns the single play frame after it
	        // back into the pause screen.
	        if (pauseFlag) 
	          setState(STATE_PAUSE);
	        break;

	        // Drawn straight onto g without translation or world rendering. The right soft key
	        // resumes play.
	        case STATE_PAUSE:
	        g.setColor(16776960);
	        g.drawString("暂停", 120, 160, 16 | 1);
	        pauseFlag = false;
	        break;

	        case STATE_FADE_IN:
	    
	        world.render(g, true);
	      
	        drawFadeIn(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_FADE_OUT:
	        drawFadeOut(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_ENDING:
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        fillBackground(g, 0);
	       
	        drawCredits(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_STATS:
	   
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        drawStatsPage(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_EQUIP:
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        drawEquipMenu(g, TileMap.viewX, TileMap.viewY);
	        break;

	        case STATE_EQUIP_LIST:
	        case STATE_SHOP_SELL:
	        case STATE_SHOP_BUY:
	        g.translate(-TileMap.viewX, -TileMap.viewY);
	        drawShopList(currentState, TileMap.viewX, TileMap.viewY, Game.itemIndexes, 10);
	        break;

	        case STATE_CHARACTER_MENU:
	        world.render(g, true);

	  
	        drawSubMenu(g, TileMap.viewX, TileMap.viewY);
	        break;

	        // Saves and switches to the title in the same paint, so this state never lasts more
	        // than one frame.
	        case STATE_SAVE:
	        saveGame();
	        break;
	        
	        case STATE_TREASURE_MENU:
	        	
	        	   g.translate(-TileMap.viewX, -TileMap.viewY);
	   	        fillBackground(g, 0);
	   	     drawTreasureMenu();
	   	        break;
	        

	        case STATE_BUY_POINTS:   	   	      
     	        g.translate(-TileMap.viewX, -TileMap.viewY);
     	        fillBackground(g, 0);
     	    
     	      drawBuyPointsMenu();
     	        break;

	        case STATE_EXCHANGE:

	            g.translate(-TileMap.viewX, -TileMap.viewY);
	             fillBackground(g, 0);
	           drawExchangeMenu();
	             break;

	        case STATE_TOP_UP:
	           
	        	 g.translate(-TileMap.viewX, -TileMap.viewY);
  	       fillBackground(g, 0);

	        	drawTopUp(g);
	                break;
	                
	    case STATE_BUY_DOUBLE_EXP:
		        	 g.translate(-TileMap.viewX, -TileMap.viewY);
	  	       fillBackground(g, 0);

		    drawBuyMenu((byte)0);
		                break;

	    case STATE_BUY_DOUBLE_GOLD:
	                
		        	 g.translate(-TileMap.viewX, -TileMap.viewY);
	  	       fillBackground(g, 0);

		        	drawBuyMenu((byte)1);
		                break;
		                
	        case STATE_REVIVE:
	        	
	        	
	        	 g.translate(-TileMap.viewX, -TileMap.viewY);
	  	       fillBackground(g, 0);
  	         drawRevive();
  	             
	        	
	                break;  
	                
	        case STATE_WAITING:
	        	 g.translate(-TileMap.viewX, -TileMap.viewY);
		  	       fillBackground(g, 0);
	        	
	        	   drawWaiting(g);
	                break;                  	          

	    }
	    


	    
	    // The dialog is drawn after every state so it appears over whatever that state queued.
	    if (dialogActive) 
	    	drawDialogText(g, TileMap.viewX, TileMap.viewY);
	    
	    // Must come last: it draws everything queued this frame and empties the queue for the
	    // next.
	    flushSprites(g);
	  } 
	  
	
	  
	  /**
	   * menuIndex counts frames and is incremented after drawing. Frames 5, 10 and 15 still draw
	   * after their command; only frame 17 returns before drawing.
	   */
	  private void drawIntro(Graphics g) 
	  {
	    final short[][] introFrames = new short[][] { 
	    		
	        { 0, 0, 142, 26 }, 
	        { 1, 27, 128, 4 } };
	    
	    // menuIndex also counts frames here. The title mode changes at frames 5, 10 and 15, and at
	    // 17 the map state starts. Music only starts when sceneId is 0.
	    switch (menuIndex) {
	    case 5:
	    	world.handleCommand((byte) 0);
	      break;
	    case 10:
	    	world.handleCommand((byte) 1);
	      break;
	    case 15:
	    	world.handleCommand((byte) 2);
	      break;
	    case 17:
	      setState(STATE_FADE_IN);
	      if (world.sceneId == 0) {
	    	  playSound(0);
	      }
	      return;
	    } 
	    
	    g.translate(-TileMap.viewX, -TileMap.viewY);
	    fillBackground(g, 0);
	    
	    
	    // The intro frame is clipped from image 22 with the first rectangle, 142 by 26, centred 71
	    // pixels left of the screen middle.
	    SpriteManager.addImageObjectShorts(22, TileMap.viewX + 120 - 71, TileMap.viewY + 320 - 50, introFrames[0], 20, (byte) 0, 200);
	    // the loading bar grows with the frame counter
	    SpriteManager.addClippedImageObject(22, TileMap.viewX + 120 - 64, TileMap.viewY + 320 - 50 + 20, introFrames[1][0], introFrames[1][1], introFrames[1][2] * menuIndex / 16, introFrames[1][3], 20, (byte) 0, 200);
	  
	    menuIndex++;
	  }

	 
	  public void drawDialogText(Graphics g, int cameraX, int cameraY)
	  {
	    byte visibleLines = 2;

	    if (textAdvance) {
	      // The dialog closes on the advance after its last page was shown, even if the reveal had
	      // not finished.
	      if (dialogEnded) {
	        handleDialogEnd();
	        dialogEnded = false;
	        textAdvance = false;
	        return;
	      }
	
	      if (lineEnded) {
	        dialogIndex++;
	        lineIndex = 0;
	        visibleChars = 0;
	        lineEnded = false;
	      } else {
	        // Paging jumps visibleChars to the start of the new page, so lines already read are
	        // not revealed again.
	        lineIndex = (byte)(lineIndex + visibleLines);
	        visibleChars = lineIndex * charsPerLine;
	      } 
	  
	      textAdvance = false;
	    } 

	
	    drawSpeaker(g, cameraX, cameraY + 320);
	
	    int lineHeight = 18;
	    Font font = smallFont;
	    String currentText = dialogTexts[dialogGroup][dialogIndex];
	    int textLength = currentText.length();

	 
	    // Box width is nine widths of one wide glyph. With SCREEN_WIDTH it centres the text at
	    // (240 - lineWidth) / 2.
	    int lineWidth = font.charWidth('字') * charsPerLine;

	    g.setFont(font);
	    byte startLine = lineIndex;
	     
	    // reveal one more character per frame
	    if (visibleChars < Math.min((lineIndex + visibleLines) * charsPerLine, textLength)) {
	      visibleChars++;
	    }

	    for (int lineOffset = 0; lineOffset < visibleLines; lineOffset++) {
	      
	      // (textLength + 8) / 9 - 1 is the index of the string's last line, e.g. (30 + 8) / 9 - 1
	      // = 3. The flag chosen depends on whether more strings remain in the group.
	      if (startLine >= (textLength + charsPerLine - 1) / charsPerLine - 1) {
	        if (dialogIndex < dialogTexts[dialogGroup].length - 1) {
	          lineEnded = true;
	        } else {
	          dialogEnded = true;
	        } 
	      }

	    
	      // The second line appears only once the reveal has reached its first character, so the
	      // lines fill one after the other.
	      if (visibleChars < startLine * charsPerLine) {
	        return;
	      }

	 
	      String lineText = currentText.substring(
	          startLine * charsPerLine, 
	          Math.min((startLine + 1) * charsPerLine, visibleChars));

	    
	      int textX = cameraX + (SCREEN_WIDTH - lineWidth >>> 1);
	      int textY = cameraY + 320 - 40 + lineOffset * lineHeight;
	      SpriteManager.addTextObject((byte) 4, lineText, textX, textY, 20, 16777215, 1003);
	      
	      startLine++;
	    }
	  }
	  
	
	  /**
	   * Clears dialogActive first, then acts on the group just finished. Groups -1 to 12 and 50
	   * advance the stage. Groups 21 to 25 open a buy list with menuMode 0, 3, 2, 1 and 4, group
	   * 51 opens the sell list, and any other group just closes.
	   */
	  public void handleDialogEnd()
	  {
	    dialogActive = false;
	    
	    switch (dialogGroup)
	    {
	    
	    case -1: case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
	    case 9: case 10: case 11: case 12: case 50:
	      world.nextStage();
	      break;
	    

	    case 21:      
	        world.menuMode = 0;
	        world.buildItemList(0, 0);
	        setState(STATE_SHOP_BUY);
	        break;
	      

	    case 22: 
	        world.menuMode = 3;
	        world.buildItemList(0, 3);        
	        setState(STATE_SHOP_BUY);
	        break;
	      

	    case 23:      
	        world.menuMode = 2;
	        world.buildItemList(0, 2);
	        setState(STATE_SHOP_BUY);
	        break;
	      

	    case 24: 
	      world.menuMode = 1;
	      world.buildItemList(0, 1);       
	      setState(STATE_SHOP_BUY);
	      break;
	    

	    case 25: 
	      world.menuMode = 4;
	      world.buildItemList(0, 4);        
	      setState(STATE_SHOP_BUY);
	      break;
	    

	    // buildItemList(1, 0) fills the sell list, and menuMode is left as it was.
	    case 51: 
	        world.buildItemList(1, 0);       
	        setState(STATE_SHOP_SELL);
	        break;
	    }
	  }
	  /**
	   * Resets the view origin on every frame, then runs ten frames of the growing circle before
	   * choosing the next state.
	   */
	  private void drawFadeOut(Graphics g, int cameraX, int cameraY)
	  {
	    TileMap.setViewOrigin(0, 0);
	    
	    if (menuIndex < 11)
	    {
	      
	      // A circle centred on the screen grows by 15 pixels of radius each frame, up to 150 at
	      // frame 10. On frame 11 the scene or the hero's state decides the next one.
	      SpriteManager.addRectObject((byte)2, cameraX + 120 - 15 * menuIndex, cameraY + 320 / 2 - 15 * menuIndex, 30 * menuIndex, 30 * menuIndex, 0, 360, true, 20, 0, 2000);
	      menuIndex++;
	    } else {
	     
	      // Music stops before any of the three next states, so the intro or ending starts silent
	      // until something plays it again.
	      stopSounds();
	      
	     
	      // A sceneId of -1 goes to the ending screen. A defeated hero is moved back to the
	      // start position with full HP and MP, and the intro runs again.
	      if (world.sceneId == -1) {
	        setState(STATE_ENDING);
	      } else if (world.player.hp <= 0) {
	        
	        // sceneId 0 is also the condition drawIntro uses to start music.
	        world.sceneId = 0;
	        setState(STATE_INTRO);
	        world.player.posX = 50;
	        world.player.posY = 230;
	        world.player.hp = world.player.maxHp;
	        world.player.mana = world.player.maxMana;
	      } else {
	        setState(STATE_INTRO);
	      } 
	    } 
	  }
	  
	  private void drawFadeIn(Graphics g, int cameraX, int cameraY)
	  {
	    // Ends by switching to STATE_PLAY; setState zeroes menuIndex, so the next fade starts
	    // again at frame 0.
	    if (menuIndex < 11)
	    {
	      
	      // The reverse of the fade-out circle: it shrinks from radius 150 to 0 over frames 0 to 10,
	      // then play resumes.
	      SpriteManager.addRectObject((byte)2, cameraX + 120 - 15 * (10 - menuIndex), cameraY + 320 / 2 - 15 * (10 - menuIndex), 30 * (10 - menuIndex), 30 * (10 - menuIndex), 0, 360, true, 20, 0, 2000);
	      menuIndex++;
	    } else {
	      
	      setState(STATE_PLAY);
	    } 
	  }

	  /**
	   * Returns without drawing when Game.verifyHash0() is true. Otherwise it queues the heading
	   * and one row per entry of aboutLines, 20 pixels apart from y 45.
	   */
	  private void drawAbout(Graphics g)
	  {
	    if (Game.verifyHash0()) {
	      return;
	    }

	 
	    SpriteManager.addTextObject((byte) 4, "关      于", 120, 20, 16 | 1, 16777215, 1);

	  
	    g.setFont(smallFont);

	  
	    for (int i = 0; i < aboutLines.length; i++) {
	      SpriteManager.addTextObject((byte) 4, aboutLines[i], 120, 45 + 20 * i, 16 | 1, 16777215, 1);
	    }
	  }
	  
	 
	  private void drawHelp(Graphics g)
	  {
	    int linesPerPage = 6;
	    // 16 lines at 6 per page give 3 pages, numbered 0 to 2.
	    helpPages = (helpLines.length - 1) / linesPerPage + 1;
	   
	    if (menuIndex >= helpPages || menuIndex < 0) {
	      // Wraps an out-of-range page, e.g. -1 becomes (-1 + 3) % 3 = 2. The help keys already
	      // clamp, so this covers values from elsewhere.
	      menuIndex = (menuIndex + helpPages) % helpPages;
	    }
	  
	    int startIndex = menuIndex * linesPerPage;

	  
	    SpriteManager.addTextObject((byte) 4, "游戏帮助", 121 + TileMap.viewX, 30 + TileMap.viewY, 17, 15790335, 111);
	    
	    
	    for (int i = 0; i < linesPerPage && startIndex + i < helpLines.length; i++)
	    {
	      SpriteManager.addTextObject((byte) 4, helpLines[startIndex + i], 120 + TileMap.viewX, 55 + i * 20 + TileMap.viewY, 17, 15790335, 111);
	    }

	    
	    // The back and forward arrows appear only where another page exists in that direction.
	    if (menuIndex != 0) {
	      SpriteManager.addTextObject((byte) 4, "<<", 119 + TileMap.viewX, 174 + TileMap.viewY, 24, 15790335, 111);
	    }
	    
	    if (menuIndex != helpPages - 1) {
	      SpriteManager.addTextObject((byte) 4, ">>", 121 + TileMap.viewX, 174 + TileMap.viewY, 20, 15790335, 111);
	      
	    }
	    
	   
	  }
	  
	
	  /**
	   * While a dialog is up, keys only advance it. Otherwise the current state decides; most
	   * branches either move menuIndex with wrap or clamp, or change state through setState, which
	   * zeroes menuIndex.
	   */
	  public void keyPressed(int keyCode)
	  {
	    lastKey = keyCode;
	    
	    if (dialogActive)
	    {
	      
	    	switch (lastKey)
			{
			case KEY_FIRE:
	 
			case KEY_5:
				textAdvance = true;
				break;
			}
	    		    
	      return;
	    }

	    
	    switch (currentState)
	    {
	   
	    case STATE_SPLASH_C:
	      setState(STATE_SPLASH_B);
	      break;

	    case STATE_SPLASH_B:
	      setState(STATE_SPLASH_A);
	      break;

	    case STATE_SPLASH_A:
	      setState(STATE_TITLE);
	      playSound(0);
	      break;

	   
	    case STATE_TITLE:
	      switch (keyCode)
	      {
	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        // Title options: 0 starts a new game, 1 continues, 2 opens sound, 3 opens help, 4
	        // exits.
	        switch (menuIndex)
	        {
	        case 0: 
	          stopSounds();
	          // Clears image slot 25, the backdrop queued by drawLoading, before the game starts.
	          SpriteManager.clearImageSlot(25);
	          world.player.initialize();
	          setState(STATE_INTRO);
	          break;
	        
	        case 1: 
	          stopSounds();
	          SpriteManager.clearImageSlot(25);
	          world.player.initialize();
	          // initialize runs first so the loaded save overwrites the defaults.
	          GameScreen.this.world.loadGame();
	          setState(STATE_INTRO);
	          break;
	        
	        case 2:
	          setState(STATE_SOUND_MENU);
	          break;

	        case 3:
	          setState(STATE_HELP);
	          break;

	        case 4:           
	          // Both players are closed before the MIDlet exits.
	          closeSounds();          GameMIDlet.exitGame();
	          break;
	        }
	        break;

	   
	      // Left and right cycle through the five options, wrapping at both ends, since the title
	      // shows one option at a time.
	      case KEY_RIGHT:
	 
	        menuIndex = menuIndex + 1 > 4 ? 0 : menuIndex + 1;
	        break;
	    
	      case KEY_LEFT:
	  
	        menuIndex = menuIndex - 1 < 0 ? 4 : menuIndex - 1;
	        break;
	      }
	      break;

	   
	    case STATE_MAIN_MENU:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	    	  setState(STATE_PLAY);
	        break;

	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        switch (menuIndex)
	        {
	        case 0:
	          setState(STATE_PLAY);
	          break;

	        case 1:
	          setState(STATE_SOUND_MENU);
	          break;

	        case 2:
	          setState(STATE_HELP);
	          break;

	        case 3:
	          // Saves straight to world and resumes play, without going through STATE_SAVE.
	          world.saveGame();
	          setState(STATE_PLAY);
	          break;

	        case 4:
	          setState(STATE_TITLE);
	          stopSounds();
	          // The view origin is reset because the title draws in screen coordinates.
	          playSound(0);          TileMap.setViewOrigin(0, 0);
	          break;
	        }
	        break;

	      case KEY_DOWN:
	   
	        menuIndex = menuIndex + 1 > 4 ? 0 : menuIndex + 1;
	        break;
	    
	      case KEY_UP:
	   
	        menuIndex = menuIndex - 1 < 0 ? 4 : menuIndex - 1;
	        break;
	      }
	      break;

	    
	    // Two rows: 0 turns music on and 1 turns it off. Either choice, or the right soft key,
	    // returns to previousState.
	    case STATE_SOUND_MENU:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(previousState);
	        break;

	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        if (menuIndex == 1) {
	          // Row 1 turns music off. Row 0 turns it on only if it was off, restarting track 0
	          // when sceneId is 0.
	          MidiPlayer.ison = 0;
	          stopSounds();
	        } else if (MidiPlayer.ison == 0) {
	          stopSounds();
	          MidiPlayer.ison = 1;
	          if (world.sceneId == 0) {
	            playSound(0);
	          }
	        } 
	        setState(previousState);
	        break;

	  
	      case KEY_DOWN:
	        menuIndex = 1;
	        break;
	   
	      case KEY_UP:
	   
	        menuIndex = 0;
	        break;
	      }
	      break;

	    
	    // menuIndex is the page here, clamped to 0 to helpPages - 1 by the arrow keys.
	    case STATE_HELP:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        menuIndex = 0;
	        setState(previousState);
	        break;

	      case KEY_RIGHT:
	        if (menuIndex < helpPages - 1) {
	          menuIndex++;
	        }
	        break;
	      
	        case KEY_LEFT:
	        if (menuIndex > 0) {
	          menuIndex--;
	        }
	        break;
	      }
	      break;

	    
	    case STATE_ABOUT:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        setState(previousState);
	        break;
	      }
	      break;

	   
	    case STATE_PLAY:
	    
	      // Every key reaches the player first, including the soft keys and star that then open
	      // menus.
	      world.playerAction(keyCode);
	      switch (keyCode)
	      {
	     
	      case KEY_SOFT_RIGHT:
	        setState(STATE_CHARACTER_MENU);
	        break;

	      
	      case KEY_SOFT_LEFT:
	        setState(STATE_MAIN_MENU);
	        break;

	      
	      case KEY_STAR:
	        setState(STATE_TREASURE_MENU);
	        break;
	      }
	      break;

	    
	    case STATE_PAUSE:
	      switch (keyCode)
	      {     
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;
	      }
	      break;

	    
	    case STATE_STATS:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;

	      case KEY_SOFT_LEFT:
	        keyHeld = true;
	        // Adds one point to attribute menuIndex (0 to 2). keyHeld shows the pressed button
	        // until keyReleased clears it.
	        world.player.addSkillPoints(menuIndex, 1);
	        break;

	      case KEY_DOWN:
	        menuIndex = menuIndex + 1 >= 3 ? 0 : menuIndex + 1;
	        break;

	      case KEY_UP:
	        menuIndex = menuIndex - 1 <= -1 ? 2 : menuIndex - 1;
	        break;
	      }
	      break;

	    
	    case STATE_EQUIP:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;

	      case KEY_SOFT_LEFT:
	        // The candidate list for the slot is built and the slot stored before setState zeroes
	        // menuIndex.
	        world.buildItemList(2, menuIndex);
	        savedIndex = (byte) menuIndex;
	        setState(STATE_EQUIP_LIST);
	        break;

	      case KEY_DOWN:
	        menuIndex = menuIndex + 1 > 4 ? 0 : menuIndex + 1;
	        break;

	      case KEY_UP:
	        menuIndex = menuIndex - 1 < 0 ? 4 : menuIndex - 1;
	        break;
	      }
	      break;

	    
	    case STATE_EQUIP_LIST:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_EQUIP);
	        // Restored after setState because setState resets menuIndex to 0.
	        menuIndex = savedIndex;
	        break;

	      case KEY_SOFT_LEFT:
	      case KEY_FIRE:
	        if (Game.itemIndexCount > 0) {
	          // The slot's current item is removed before the chosen one is put on. Both calls are
	          // skipped when the list is empty, because itemIndexes[0] would not be a real item.
	          world.unequip(savedIndex);
	          world.equipItem(Game.itemIndexes[menuIndex]);
	        }
	        setState(STATE_EQUIP);
	        menuIndex = savedIndex;
	        break;

	      case KEY_DOWN:
	        {
	          // The cursor stops on the last item. With 5 items, 4 + 1 gives min(5, 4) = 4. With
	          // none, max(-1, 0) keeps it at 0.
	          int next = ++menuIndex;
	          menuIndex = (byte)Math.min(next, Math.max(Game.itemIndexCount - 1, 0));
	          break;
	        }

	      case KEY_UP:
	        menuIndex = (byte)Math.max(--menuIndex, 0);
	        break;
	      }
	      break;

	    
	    case STATE_CHARACTER_MENU:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;

	      case KEY_FIRE:
	      case KEY_SOFT_LEFT:
	        switch (menuIndex)
	        {
	      
	        case 0: 
	          setState(STATE_STATS);
	          break;
	          
	        case 1: 
	          setState(STATE_EQUIP);
	          break;
	      
	        case 2:
	          setState(STATE_PLAY);
	          // Play resumes first, so the stage dialog opens over it.
	          startStageDialog();
	          break;
	        }
	        break;

	      case KEY_DOWN:
	        menuIndex = menuIndex + 1 > 2 ? 0 : menuIndex + 1;
	        break;
	     
	      case KEY_UP:
	        menuIndex = menuIndex - 1 < 0 ? 2 : menuIndex - 1;
	        break;
	      }
	      break;

	   
	    case STATE_SHOP_SELL:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;

	      case KEY_SOFT_LEFT:
	      case KEY_FIRE:
	        if (Game.itemIndexCount > 0) {
	          // Sells one of the item under the cursor. drawShopList clamps the cursor when the
	          // list gets shorter.
	          world.sellItem(Game.itemIndexes[menuIndex], 1);
	        }
	        break;

	      case KEY_DOWN:
	        {
	          int next = menuIndex + 1;
	          menuIndex = (byte)Math.min(next, Math.max(Game.itemIndexCount - 1, 0));
	          break;
	        }

	      case KEY_UP:
	        menuIndex = (byte)Math.max(menuIndex - 1, 0);
	        break;
	      }
	      break;

	    
	 
	    case STATE_SHOP_BUY:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;
	 	      
	      case KEY_SOFT_LEFT:
	      case KEY_FIRE:
	        // Buys one of the item under the cursor. The currency depends on world.menuMode, as
	        // drawShopList shows.
	        world.buyItem(Game.itemIndexes[menuIndex], 1);
	        break;

	      case KEY_DOWN:
	        {
	          int next = ++menuIndex;
	          menuIndex = (byte)Math.min(next, Math.max(Game.itemIndexCount - 1, 0));
	          break;
	        }
	        
	      case KEY_UP:
	        menuIndex = (byte)Math.max(--menuIndex, 0);
	        break;
	      }
	      break;

	    
	    case STATE_TREASURE_MENU:
	    	
	    	switch (keyCode)
			{
	      case KEY_SOFT_RIGHT:
	        setState(STATE_PLAY);
	        break;

			// Treasure menu rows: 0 buy points, 1 gold exchange, 2 top-up, 3 double experience, 4
			// double gold. Keys 2 and 8 move the cursor like up and down.
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				switch (menuIndex)
				{
				case 0:	        		           	         	
		          setState(STATE_BUY_POINTS);
		       break;
	      
				case 1:

			          setState(STATE_EXCHANGE);
			          break;
			          
				case 2:
				        pendingAction = 4;
				            setState(STATE_TOP_UP);
				            break;

				case 3:
			            setState(STATE_BUY_DOUBLE_EXP);
				       break;

				case 4:  
			            setState(STATE_BUY_DOUBLE_GOLD);
				       break;
				}
				break;
			
			case KEY_DOWN:
			case KEY_8:
				menuIndex++;

				if (menuIndex > 4)
				{
					menuIndex = 0;
				}
				break;
		
			case KEY_UP:
			case KEY_2:
				menuIndex--;

				if (menuIndex < 0)
				{

					menuIndex = 4;
				}
				break;
	      }
	      break;
	      
	     
	    case STATE_BUY_POINTS:
	    	
	    	switch (keyCode)
			{
			case KEY_SOFT_RIGHT:
	        setState(STATE_TREASURE_MENU);
	        break;

			case KEY_SOFT_LEFT:
				
				   // 10 ingots buy 10 skill points. Without enough ingots it opens the top-up and
				   // records return code 0.
				   if (world.player.ingots >= 10)
		            {
					   
		                world.player.skillPoints += 10;
		        		world.player.ingots -= 10;	    
		              }
			 
			        else
			        {
		                pendingAction = 0;
			            setState(STATE_TOP_UP);
		          }
	 
		        break;
			}    
	     
	        break;
	        
	    
	    
	    case STATE_EXCHANGE:
	    	
	    	switch (keyCode)
			{
			case KEY_SOFT_RIGHT:
	        setState(STATE_TREASURE_MENU);
	        break;
	    	
			case KEY_SOFT_LEFT:
				// 100 gold buys one ingot. When gold is short nothing happens and there is no
				// top-up path.
				if (world.player.gold >= 100)
	            {

	    		world.player.ingots += 1;
	        	world.player.gold -= 100;

	            }
				break;
	      }
	      break;
	      
	    
	    case STATE_TOP_UP:
	    	
	    	 switch (keyCode)
		      {
		      case KEY_SOFT_RIGHT:
		        // go back to the screen that asked for the top-up
		        switch (pendingAction) {
		          case 0:
		            setState(STATE_BUY_POINTS);
		            break;
		          case 1:
		            setState(STATE_REVIVE);
		            break;
		          case 2:
		          	setState(STATE_BUY_DOUBLE_EXP);
		          	break;
		          case 3:
		          	setState(STATE_BUY_DOUBLE_GOLD);
		          	break;        
		          case 4:
		        	  setState(STATE_TREASURE_MENU);
			            break;
		        }
		        break;

		      // Sets SmsSender.requested and starts at most one SmsSender. It moves to the waiting
		      // screen only if SmsSender.completed is already true; drawTopUp repeats this key
		      // every frame while completed is set.
		      case KEY_SOFT_LEFT:
		    	  SmsSender.requested = true;	    		
					if (!soundPlaying) {
						soundPlaying = true;
						new SmsSender().start();
					}
					if (SmsSender.completed) {
						soundPlaying = false;
						setState(STATE_WAITING);
					}
		        break;
	    	 }
	          break;  
	        
	    case STATE_BUY_DOUBLE_EXP:
	    	
		    	switch (keyCode)
				{
				
			    case KEY_SOFT_RIGHT:
			    	setState(STATE_TREASURE_MENU);
		        
						break;
						
					case KEY_SOFT_LEFT:
				if (world.player.ingots >= 10)
		            {
					   
		                // 10 ingots set buyTripled. Without enough ingots the top-up opens and
		                // records return code 2.
		                buyTripled = true;	    
		        		world.player.ingots -= 10;
		        		
		              }
			 
			        else
			        {
		                pendingAction = 2;
			            setState(STATE_TOP_UP);
		          }
	 
		        break;
				}
	         
		        break;
		        
	    case STATE_BUY_DOUBLE_GOLD:
	
	   	 switch (keyCode)
			{
	        case KEY_SOFT_RIGHT:
		        setState(STATE_TREASURE_MENU);
			        break;
			
			case KEY_SOFT_LEFT:
				 if (world.player.ingots >= 10)
	                {
	                // 10 ingots set buyGoldDouble. Without enough ingots the top-up opens and
	                // records return code 3.
	                buyGoldDouble = true;
	        		world.player.ingots -= 10;
	              }
				 
	        else
	        {
                pendingAction = 3;
	            setState(STATE_TOP_UP);
          }
			 
	        break;
			}

		        break;

	    case STATE_REVIVE:
	      switch (keyCode)
	      {
	      case KEY_SOFT_RIGHT:
	        // Declining revive clears the sprite caches and map tiles, then returns to the title.
	        SpriteManager.clearAllCaches();
	        world.level.releaseTiles();
	        setState(STATE_TITLE);
	        break;

	      case KEY_SOFT_LEFT:
	        // Revive costs 5 ingots and replays the fade-out, which restores the hero
	        // when HP is 0 or lower.
	        if (world.player.ingots >= 5)
	        {
	          world.player.ingots -= 5;
	          setState(STATE_FADE_OUT);
	        }
	        else
	        {
	          pendingAction = 1;
	          setState(STATE_TOP_UP);
	        }
	        break;
	      }
	      break;
	     
			default:            
	      break;
	    } // switch state
	  }
	  

	  
	  /**
	   * Returns without doing anything when Game.verifyHash1() is true. Otherwise it releases the
	   * pressed-button look and, during play, lets the player react to the release.
	   */
	  public void keyReleased(int keyCode)
	  {
	 
	    if (Game.verifyHash1())
	      return; 
	   
	    keyHeld = false;
	    
	  
	    if (currentState == STATE_PLAY) {
	      world.updatePlayer();
	    }
	  }  
	   
	  /**
	   * Speaker -1 is the hero with type 0. Speakers 0 to 9 take a name from the table and type
	   * speaker + 1, so speaker 4 gets type 5 and portrait 67. Any other byte is outside the name
	   * table.
	   */
	  public void drawSpeaker(Graphics g, int cameraX, int cameraY)
	  {
	    String speakerName;
	    byte speaker = dialogData[dialogGroup][dialogIndex];
	    
	    switch (speaker)
	    {
	    case -1:
	      speakerName = "李闯";
	      speakerType = 0;
	      break;
	     
	   
	    default:
	      String[] speakerNames = new String[] { 
	          "邓芝", "田能", "饰品商", "防具商", "武器商", 
	          "无牙子", "千年虎王", "三清散人", "太守刘云", "钱不用" };
	      speakerName = speakerNames[speaker];
	      speakerType = speaker + 1;
	      break;
	    }
	    

	    // Portrait image per speaker type 0 to 10, so it is indexed by speakerType rather than by the
	    // raw speaker byte.
	    byte[] portraits = new byte[] { 57, 63, 64, 65, 66, 67, 68, 37, 37, 37, 69 };
	    
	  
	    // The name plate is anchored at cameraY, which drawDialogText passes as the bottom edge of
	    // the view.
	    SpriteManager.addImageObject(11, cameraX, cameraY, 36, (byte) 0, 1002);
	   
	    // speakers 7, 8 and 9 have no portrait
	    if (speakerType != 7 && speakerType != 8 && speakerType != 9) {
	      
	      byte imageIndex = portraits[speakerType];
	      // The portrait is right-aligned to the view using its image width, and sits 44 pixels
	      // above the plate's bottom.
	      int imageX = TileMap.viewX + 240 - SpriteManager.getImage(imageIndex).getWidth();
	      int imageY = cameraY - 44;
	      SpriteManager.addImageObject(imageIndex, imageX, imageY, 36, (byte) 0, 1003);
	    } 
	    
	  
	    SpriteManager.addTextObject((byte) 4, speakerName, cameraX + 7, cameraY - 45, 36, 16777215, 1003);
	  }
     
	  /**
	   * Sorts the queue and draws every slot in order. Setting freeCount to 0 empties the queue
	   * for the next frame.
	   */
	  private void flushSprites(Graphics g) 
	  {

	  
	    sortSprites();
	    
	   
	    for (int i = 0; i < SpriteManager.freeCount; i++)
	    {
	      SpriteManager.drawObject(g, SpriteManager.freeSlots[i]);
	    }

	  
	    SpriteManager.freeCount = 0;
	  }
	  

	  // insertion sort of the queued objects by their layer
	  private void sortSprites()
	  {
	    int tempTimeout;
	    int tempSlot;

	    
	    for (int i = 1; i < SpriteManager.freeCount; i++)
	    {
	      // Slots are ordered by SpriteManager.timeout. The strict less-than keeps equal values in
	      // the order they were queued, so objects at the same value draw in call order.
	      if (SpriteManager.timeout[SpriteManager.freeSlots[i]] < SpriteManager.timeout[SpriteManager.freeSlots[i - 1]])
	      {
	        tempSlot = SpriteManager.freeSlots[i];
	        tempTimeout = SpriteManager.timeout[tempSlot];
	        int j = i - 1;
	        
	        do
	        {
	   
	          SpriteManager.freeSlots[j + 1] = SpriteManager.freeSlots[j];
	        }
	        while (--j >= 0 && tempTimeout < SpriteManager.timeout[SpriteManager.freeSlots[j]]);
	        
	    
	        SpriteManager.freeSlots[j + 1] = tempSlot;
	      }
	    }
	  }
	  

	  /**
	   * Leaving pause sets PLAY with pauseFlag. The next paint runs one world.update and then
	   * returns to STATE_PAUSE, so the player must press the right soft key to resume.
	   */
	  public void showNotify()
	  {
	    
	    if (currentState == STATE_PAUSE)
	    {
	      setState(STATE_PLAY);
	      pauseFlag = true;
	      repaint();
	    }
	  }
	  
	 
	/**
	 * Returns without doing anything when Game.verifyHash1() is true. Otherwise a hidden screen
	 * during play switches to pause.
	 */
	public void hideNotify() {
		if (Game.verifyHash1()) {
			return;
		}
		if (currentState == STATE_PLAY) {
			setState(STATE_PAUSE);
			repaint();
		}
	}
	  
	  /**
	   * File layout: a short group count; then per group an unsigned byte string count; then per
	   * string a speaker byte, a short byte length and that many UTF-8 bytes. On any read error
	   * the stack trace is printed, and groups not reached stay null.
	   */
	  public void loadDialogData()
	  {
	    InputStream is = Game.openResource(getClass(), "dialog.dat");
	    DataInputStream dis = new DataInputStream(is);
	    dialogData = null;
	    dialogTexts = null;
	    
	    try
	    {
	      int groupCount = dis.readShort();
	      dialogData = new byte[groupCount][];
	      dialogTexts = new String[groupCount][];
	      for (int i = 0; i < groupCount; i++)
	      {
	        int strCount = SpriteManager.toUnsigned(dis.readByte());
	        dialogData[i] = new byte[strCount];
	        dialogTexts[i] = new String[strCount];
	        for (int j = 0; j < strCount; j++)
	        {
	          dialogData[i][j] = dis.readByte();
	          byte[] lengthBytes = new byte[dis.readShort()];
	          dis.readFully(lengthBytes);
	          dialogTexts[i][j] = new String(lengthBytes, "UTF-8");
	        }
	      }
	      dis.close();
	    }
	    catch (Exception exc)
	    {
	      exc.printStackTrace();
	    }
	  }
	  
 

	  /**
	   * Five options in rows 30 pixels apart, starting 80 above the screen middle. The selected
	   * one is white and the rest are red.
	   */
	  private void drawTreasureMenu()
	  {
	    String[] options = { 

	      "属性点购买", "元宝兑换", "元宝充值", "双倍经验", 
	      "双倍金钱" };

	    SpriteManager.addTextObject((byte) 4, "返回", TileMap.viewX + 240, TileMap.viewY + 320, 40, 16777215, 20);
	   
	   
	    for (int i = 0; i < options.length; i++)
	    {
	      int color = (i == menuIndex) ? 16777215 : 16711680;
	      SpriteManager.addTextObject((byte) 4, options[i], TileMap.viewX + 120, TileMap.viewY + 320 / 2 - 80 + i * 30, 17, color, 20);
	    }
	  }

	  /**
	   * Returns without drawing when Game.verifyHash0() is true. Otherwise it shows the 10-ingot
	   * offer, the current ingots and both soft-key labels.
	   */
	  private void drawBuyPointsMenu()
	  {
	    int viewX, viewY;
	    if (Game.verifyHash0()) {
	      return;
	    }

	    viewX = TileMap.viewX;
	    viewY = TileMap.viewY;

	    SpriteManager.addTextObject((byte) 4, "10元宝增加10点属性点", viewX + 240 / 2, viewY + 30, 17, 16777215, 20);

	    SpriteManager.addTextObject((byte) 4, "当前元宝:" + world.player.ingots, viewX + 240 / 2, viewY + 60, 17, 16777215, 20);

	    
	    SpriteManager.addTextObject((byte) 4, "确定", viewX, viewY + 320, 36, 16777215, 20);

	    SpriteManager.addTextObject((byte) 4, "返回", viewX + 240, viewY + 320, 40, 16777215, 20);

	  }

	  /**
	   * Shows the 100-gold-for-one-ingot offer with current gold and ingots. The left soft key
	   * makes the trade.
	   */
	  private void drawExchangeMenu()
	  {
	  
	    int viewX = TileMap.viewX;
	    int viewY = TileMap.viewY;

	   
	    SpriteManager.addTextObject((byte) 4, "100游戏币兑换1个元宝", viewX + 240 / 2, viewY + 30, 17, 16777215, 20);
	  

	    SpriteManager.addTextObject((byte) 4, "当前金钱:" + world.player.gold + "当前元宝:" + world.player.ingots, viewX + 240 / 2, viewY + 60, 17, 16777215, 20);
	    
	   

	    SpriteManager.addTextObject((byte) 4, "确定", viewX, viewY + 320, 36, 16777215, 20);
	    
	   
	   
	    SpriteManager.addTextObject((byte) 4, "返回", viewX + 240, viewY + 320, 40, 16777215, 20);
	   
	  }
	  /**
	   * Shows the 5-ingot revive price and the ingot balance. The left soft key pays and replays
	   * the fade-out, and the right soft key gives up to the title.
	   */
	  private void drawRevive()
	  {
	 
	    int viewX = TileMap.viewX;
	    int viewY = TileMap.viewY;

	 
	    SpriteManager.addTextObject((byte) 4, "是否复活?资费5元宝", viewX + 240 / 2, viewY + 30, 17, 16777215, 20);
	    
	    
	    SpriteManager.addTextObject((byte) 4, "当前元宝:" + world.player.ingots, viewX + 240 / 2, viewY + 60, 17, 16777215, 20);
	   
	 
	    

	    SpriteManager.addTextObject((byte) 4, "确定", viewX, viewY + 320, 36, 16777215, 20);
	    
	    SpriteManager.addTextObject((byte) 4, "返回", viewX + 240, viewY + 320, 40, 16777215, 20);
	    
	    
	  }
	 
	  /**
	   * offer 0 labels the double-experience screen and 1 the double-gold screen. Both cost 10
	   * ingots.
	   */
	  private void drawBuyMenu(byte offer)
	  {
	   

	    int viewX = TileMap.viewX;
	    int viewY = TileMap.viewY;
	   
	    SpriteManager.addTextObject((byte) 4, ((offer == 0) ? "购买双倍经验" : "购买双倍金钱"), viewX + 240 / 2, viewY + 30, 17, 16777215, 20);
	   
	    SpriteManager.addTextObject((byte) 4, "资费10元宝", viewX + 240 / 2, viewY + 60, 17, 16777215, 20);
	   
	 
	    SpriteManager.addTextObject((byte) 4, "当前元宝:" + world.player.ingots, viewX + 240 / 2, viewY + 90, 17, 16777215, 20);
	   
	   
	    SpriteManager.addTextObject((byte) 4, "确定", viewX, viewY + 320, 36, 16777215, 20);
	   
	    SpriteManager.addTextObject((byte) 4, "返回", viewX + 240, viewY + 320, 40, 16777215, 20);
	   
	  }
	 
	  
	  private void drawTopUp(Graphics g)
	  {
	  
	    String[] contactLines = new String[] { 
	        "点击'确定',", "获得10个元宝,", "信息费1元/条，发1条短信", 
	        "每条1元，不含通信费", "客服电话:", "10000000000" };	   
	       
	    // Polls completion each frame by sending the left soft key again, which moves to the
	    // waiting screen during this paint; the rest of this frame still queues the top-up text.
	    if (SmsSender.completed)
        {
		
	    	keyPressed(KEY_SOFT_LEFT);
	    }
	  
	   
	    g.setFont(smallFont);
	 
	    for (int i = 0; i < contactLines.length; i++)
	    {
	      int x = TileMap.viewX + 240 / 2;
	      int y = TileMap.viewY + 20 + i * 20;
	      SpriteManager.addTextObject((byte) 4, contactLines[i], x, y, 16 | 1, 16777215, 1);
	      
	     
	    }
	       
	    SpriteManager.addTextObject((byte) 4, "确定", TileMap.viewX, TileMap.viewY + 320, 36, 16777215, 20);
	       
	    SpriteManager.addTextObject((byte) 4, "返回", TileMap.viewX + 240, TileMap.viewY + 320, 40, 16777215, 20);	        
    
	  }
 
	  /**
	   * Shows a wait message for ten frames, then clears SmsSender.completed, adds 10 ingots and
	   * returns to the top-up screen, whose right soft key goes back through pendingAction.
	   */
	  private void drawWaiting(Graphics g)
	  {
	  
	    SpriteManager.addTextObject((byte) 4, "请稍等...", TileMap.viewX + 240 / 2, TileMap.viewY + 320 / 2, 33, 16777215, 20);
	    
	    reviveTimer++;
	    
	   
	    if (reviveTimer >= 10)
	    {
	   
	      reviveTimer = 0;
	      SmsSender.completed = false;
	      world.player.ingots += 10;
	      setState(STATE_TOP_UP);
	    }
	  }

	
}
