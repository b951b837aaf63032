/*
 * Runs a top-down action RPG world and also shows a startup splash that gates the rest of the
 * program. When built with a MIDlet, it decrypts a bundled blob into a string table and splash
 * image, then shows the splash from a timed thread. When that thread finishes it raises
 * licenseState and calls the MIDlet's start hooks; until then resource opening, the clock and the
 * current displayable all come back null or zero. When built with no arguments, it holds the world
 * state: scene, quest stage, player, monsters, shot and effect lists, and the static inventory
 * arrays. update() advances that state and render() queues sprites through SpriteManager, sorted
 * by a layer key. Progress is saved as one record in the "hero" RecordStore, with fields in a
 * fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
	// 字符串表定义
	private static String[] stringTable;

	/**
	 * Counts how many stringTable entries paint has decoded so far. It stops at 20, so each entry
	 * is decoded exactly once.
	 */
	private int paintCount = 0;

	private static MIDlet midlet;
	/**
	 * Milliseconds each splash frame should take; run sleeps away whatever the frame did not use.
	 */
	private int frameDelay;
	/**
	 * Total splash time. Every shown frame adds frameDelay to elapsedTime, so 2048 / 64 gives 32
	 * shown frames before the loop ends.
	 */
	private long runLimit;
	/**
	 * Decoded from the decrypted blob starting at byte 80, and drawn centred while licenseState is
	 * below 1.
	 */
	private Image splashImage;

	GameScreen screen;// 游戏实例
	TileMap level;// 关卡地图
	static Item[] items;
	Player2 player;// 玩家对象
	Unit[] monsters;
	/**
	 * One row per monster, loaded from p<scene>.dat and kept parallel to monsters. respawnMonsters
	 * feeds the same row back into loadData.
	 */
	short[][] spawns;
	/**
	 * Frames left for the flashing "任务更新" notice; nextStage sets it to 30. While it is above zero
	 * the step counter is hidden.
	 */
	byte taskTimer;// 任务计时器
	public static final byte HUD_OFFSET = 35;
	/**
	 * Owned count per item, with the same indexing as items, capped at MAX_ITEM_COUNT. It is
	 * written to and read from the save record as raw bytes, so its length must match between the
	 * two.
	 */
	static byte[] itemCounts;
	/**
	 * Scratch list filled by buildItemList. Only the first itemIndexCount entries are valid; it is
	 * sized to items.length in the constructor.
	 */
	static byte[] itemIndexes;
	static byte itemIndexCount = 0;
	/**
	 * Equipped item index per slot, where the slot is the item category (0..4) and -1 means empty.
	 * Slot 4 holds the skill-category item.
	 */
	static byte[] equippedItems = {-1, -1, -1, -1, 0};
	/**
	 * For each group of three category-4 items, the highest tier bought (index % 3), or -1 if
	 * none. buyItem only allows buying a higher tier than this.
	 */
	static byte[] tierLevels = {0, -1, -1};
	public static final byte MODE_NEW = 0;
	public static final byte MODE_IDLE = 0;
	/**
	 * Counts qualifying events for the current stage; countStep resets it once stepTarget is
	 * reached.
	 */
	byte stepCount;
	byte stepTarget;
	/**
	 * Quest stage. It starts at -1 so that checkAutoStart in scene 0 opens dialog group 50; above
	 * 21 the game switches to state 18.
	 */
	byte stage;
	/**
	 * Each shot is an int[8]: {x, y, dir 0..7, speed, width, height, damage, age}. Enemy shots can
	 * only hurt the player, and playerShots can only hurt monsters.
	 */
	Vector enemyShots;
	Vector playerShots;
	byte sceneId;
	/**
	 * Category the open shop list shows; 4 (skills) prices it in gold, the rest in ingots.
	 */
	byte menuMode;
	/**
	 * 0 lets the NPC hotspots block the player's moves.
	 */
	byte collisionMode;
	static Random random = new Random();
	/**
	 * Source rectangles {x, y, w, h} in image 16 used by drawHud. Entry 12 is the panel, entries
	 * 0..5 are skill icons, 6..8 are the cycling marker frames and 9..11 match the bar strips.
	 */
	short[][] spriteRects;
	/**
	 * Index 0..3 into the HUD marker animation; it advances once per drawHud call.
	 */
	byte animFrame;
	public static final byte STEP_4 = 4;
	public static final byte STEP_2 = 2;
	public static final byte STEP_6 = 6;
	public static final byte STEP_0 = 0;
	public static final byte STEP_3 = 3;
	public static final byte STEP_5 = 5;
	public static final byte STEP_7 = 7;
	public static final byte STEP_8 = 8;
	public static final byte STEP_9 = 9;
	public static final byte STEP_10 = 10;
	public static final byte STEP_11 = 11;
	public static final byte STEP_12 = 12;
	/**
	 * Effect records read by drawEffects: {x, y, frame counter, type, flip selector, extra...}. A
	 * record is removed once its frame counter reaches the length of that type's frame sequence.
	 */
	public static Vector effects = new Vector();
	/**
	 * Pickup records {x, y, age, type}. collectPickups consumes them on contact, and drawPickups
	 * expires them after age 50.
	 */
	public static Vector pickups = new Vector();
	/**
	 * Source rectangles in image 2, picked by the first byte of each 5-byte group in drawDecor.
	 */
	byte[][] frameRects;
	/**
	 * Shot sprite rectangles in image 56, indexed by the imgId that animateShots picks from the
	 * shot's direction.
	 */
	public static byte[][] shotRects = new byte[][]{{0, 0, 22, 10}, {0, 10, 10, 22}, {10, 10, 17, 18}, {27, 0, 12, 12}};
	/**
	 * Per-imgId draw offsets. animateShots subtracts column 0 or 1 from x and adds column 2 or 3
	 * to y, depending on direction.
	 */
	public static byte[][] shotOffsets = new byte[][]{{1, 11, 0, 0}, {0, 0, 1, 11}, {1, 6, 1, 7}};
	/**
	 * Lookup table for crc32, built in the static initializer.
	 */
	static int[] crcTable;
	RecordStore saveStore;

	public static final byte MAX_ITEM_COUNT = 99;

	int tickCount;

	public static final byte MODE_FIRST = 0;

	public static final byte MODE_SECOND = 1;

	public static final byte MODE_THIRD = 2;

	/**
	 * Table from emyPro.dat, loaded by loadMonsterTable.
	 */
	static short[][] monsterStats;

	/**
	 * Width of the player's melee hit box in resolveCollisions; setMonsterSize chooses it.
	 */
	byte spriteSize;

	/**
	 * Holds the 6013 encrypted bytes read from "/_bb", then the decrypted plaintext. It is set to
	 * null once the splash image is built.
	 */
	private static byte[] data;

	/**
	 * Counts an event toward the current stage only when it is the one event that stage waits for;
	 * for example stage 3 counts only event 3. Stages not listed here ignore every event, so they
	 * only advance through other calls to nextStage.
	 */
	public void onStageEvent(int event) {
		switch (stage) {
			case 1:
				if (event == STEP_0) {
					this.countStep(stepTarget);
				}
				break;
			case 3:
				if (event == STEP_3) {
					this.countStep(stepTarget);
				}
				break;
			case 6:
				if (event == 4) {
					this.countStep(stepTarget);
				}
				break;
			case 10:
				if (event == 5) {
					this.countStep(stepTarget);
				}
				break;
			case 12:
				if (event == 8) {
					this.countStep(stepTarget);
				}
				break;
			case 15:
				if (event == 9) {
					this.countStep(stepTarget);
				}
				break;
			case 17:
				if (event == 10) {
					this.countStep(stepTarget);
				}
				break;
			case 19:
				if (event == 13) {
					this.countStep(stepTarget);
				}
				break;
			case 21:
				if (event == 14) {
					this.countStep(stepTarget);
				}
				break;
		}
	}

	/**
	 * Number of counted events needed to clear a stage. Unlisted stages give 0, which also keeps
	 * drawStepCounter from showing a counter.
	 */
	public int eventsToClear(int index) {
		int time = 0;
		switch (index) {
			case 1:
				time = 10;
				break;
			case 3:
				time = 10;
				break;
			case 6:
				time = 1;
				break;
			case 10:
				time = 15;
				break;
			case 12:
				time = 20;
				break;
			case 15:
				time = 1;
				break;
			case 17:
				time = 20;
				break;
			case 19:
				time = 20;
				break;
			case 21:
				time = 1;
				break;
		}
		return time;
	}

	/**
	 * Example: at stage 10 the target is 15, so the 15th counted event calls nextStage and the
	 * count restarts at 0 for the new stage.
	 */
	public void countStep(int num) {
		this.stepCount++;
		if (this.stepCount >= num) {
			nextStage();
			this.stepCount = 0;
		}
	}

	/**
	 * stepTarget is computed before the range check, so passing stage 21 leaves stage 22 with
	 * target 0. In that case the sprite is not hidden and the notice timer is not set.
	 */
	public void nextStage() {
		this.stage++;
		this.stepTarget = (byte) eventsToClear(this.stage);
		if (this.stage > 21) {
			GameScreen.setState(GameScreen.STATE_ENDING);
			return;
		}
		this.level.unlockDoors();
		this.taskTimer = 30;
	}

	/**
	 * Sets up the world-controller instance. stage starts at -1 so the opening dialog fires in
	 * scene 0. loadItems must run before itemIndexes is sized, because the size comes from
	 * items.length.
	 */
	public Game() {
		this.taskTimer = 0;
		this.stepCount = 0;
		this.stepTarget = 0;
		this.stage = -1;
		this.enemyShots = new Vector();
		this.playerShots = new Vector();
		this.sceneId = 0;
		this.spriteRects = new short[][]{{0, 0, 11, 10}, {11, 0, 11, 10}, {22, 0, 11, 10}, {87, 0, 11, 10}, {33, 0, 11, 10}, {44, 0, 11, 10}, {55, 4, 13, 5}, {68, 1, 6, 12}, {74, 1, 13, 12}, {0, 10, 59, 4}, {0, 14, 55, 4}, {55, 14, 51, 4}, {0, 18, 101, 30}};
		this.animFrame = 0;
		this.frameRects = new byte[][]{{0, 0, 24, 31}, {24, 0, 23, 23}, {24, 23, 9, 10}, {33, 23, 16, 14}, {19, 33, 14, 8}, {0, 31, 16, 6}};
		this.screen = GameScreen.instance;
		this.level = new TileMap(240, 320, this);
		this.player = new Player2(this);
		loadItems();
		itemIndexes = new byte[items.length];
		loadMonsterTable();
	}

	/**
	 * Forwards to the player.
	 */
	public void updatePlayer() {
		this.player.resetIfBusy();
	}

	public void playerAction(int action) {
		this.player.onKey(action);
	}

	/**
	 * Loads sprite set index from e<index>.dat (frame rectangles), ef<index>.dat (packed 5-byte
	 * records) and es<index>.dat into Unit's tables. With channel order (0,1,2) the shared image
	 * is used as is; any other order loads a recoloured copy through loadImage.
	 */
	public void loadAssets(int index, int frameStart, int imgStart, int off0, int off1, int off2) {
		byte[][] spriteData = loadByteTable("e" + index + ".dat");
		Image img;
		if (off0 == 0 && off1 == 1 && off2 == 2) {
			img = SpriteManager.getImage(imgStart);
		} else {
			img = loadImage(imgStart, off0, off1, off2);
		}
		SpriteManager.loadSpriteFramesFrom(img, spriteData, frameStart);
		Unit.frameTable[index] = loadPackedBytes("ef" + index + ".dat");
		Unit.animTable[index] = loadByteTable("es" + index + ".dat");
	}

	public void updateMonsters() {
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; i++) {
				this.monsters[i].update();
			}
		}
	}

	/**
	 * Sets the small font before the monsters draw; g is not used otherwise.
	 */
	public void drawMonsters(Graphics g) {
		g.setFont(this.screen.smallFont);
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; i++) {
				this.monsters[i].draw();
			}
		}
	}

	/**
	 * Queues an ellipse (arc 0 to 360) centred on x. On odd frames it is 2 px narrower and 1 px
	 * shorter, so it flickers; for example width 9 alternates between 9 and 7. Anchor 36 is
	 * BOTTOM|LEFT, and the layer key y + 19 sorts it with the owner's feet.
	 */
	public static void drawShadow(int x, int y, int width, int height) {
		width += GameMIDlet.frame_c % 2 == 0 ? 0 : -2;
		height += GameMIDlet.frame_c % 2 == 0 ? 0 : -1;
		SpriteManager.addRectObject((byte) 2, x - width / 2, y + height / 2, width, height, 0, 360, true, 36, 0, y + 19);
	}

	/**
	 * Translates by the view so everything after it draws in world coordinates. The HUD is placed
	 * at the view origin and text at viewX + 240, the right edge. Shots are aged and effects
	 * advanced only in state 7, so shot lifetimes count rendered state-7 frames.
	 */
	public void render(Graphics g, boolean drawPlayer) {
		g.translate(-this.level.viewX, -this.level.viewY);
		this.level.paint(g);
		if (drawPlayer) {
			this.player.render();
		}
		drawHud(g, this.level.viewX, this.level.viewY);
		drawStepCounter(this.level.viewX + 240, this.level.viewY + 21);
		drawTaskMessage(this.level.viewX + 240, this.level.viewY + 21);
		drawMonsters(g);
		// animateShots ages each shot and moveShots removes it at age 7, so outside state 7 shots
		// keep moving but never expire.
		if (GameScreen.currentState == GameScreen.STATE_PLAY) {
			animateShots(this.playerShots);
			animateShots(this.enemyShots);
			drawEffects(g);
			drawPickups(g);
		}
		changeScene();
	}

	/**
	 * Door rows use [1] scene, [2..5] trigger rectangle, [6..7] arrival position, [8] index of the
	 * destination door and [9] == 1 to disable the door. Only a 10-px-tall box at the player's
	 * position is tested. The first matching door moves the player and switches to state 15.
	 */
	public void changeScene() {
		for (int i = 0; i < this.level.doors.length; i++) {
			if (this.level.doors[i][1] == this.sceneId) {
				if (this.level.doors[i][9] == 1) {
					continue;
				}
				if (SpriteManager.rectsOverlap(this.player.posX, this.player.posY, this.player.width, 10, this.level.doors[i][2], this.level.doors[i][3], this.level.doors[i][4], this.level.doors[i][5])) {
					int destIdx = this.level.doors[i][8];
					this.sceneId = (byte) this.level.doors[destIdx][1];
					this.player.posX = this.level.doors[destIdx][6];
					this.player.posY = this.level.doors[destIdx][7];
					GameScreen.setState(GameScreen.STATE_FADE_OUT);
					break;
				}
			}
		}
	}

	/**
	 * Scenes 12, 23 and 33 never respawn. Elsewhere a dead monster is reloaded from its spawn row
	 * only when the area around the spawn point is off screen, so it never reappears in view.
	 */
	public void respawnMonsters() {
		if (this.sceneId == 12 || this.sceneId == 23 || this.sceneId == 33) {
			return;
		}
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; i++) {
				if (this.monsters[i].hp <= 0) {
					if (!SpriteManager.isOnScreen(this.spawns[i][0] - 10, this.spawns[i][1] + 5, 30, 35, 36)) {
						this.monsters[i].loadData(this.spawns[i]);
					}
				}
			}
		}
	}

	/**
	 * Runs nothing while a dialog is open. Collisions are resolved first, using positions from the
	 * previous frame; then everything moves, pickups are taken, the camera recentres on the
	 * player, and scripted dialogs are checked last.
	 */
	public void update() {
		if (GameScreen.dialogActive == true) {
			return;
		}
		resolveInteractions();
		respawnMonsters();
		updateMonsters();
		this.player.update();
		collectPickups();
		moveShots(this.playerShots);
		moveShots(this.enemyShots);
		this.level.centerView(this.player.posX + this.player.width / 2, this.player.posY);
		checkAutoStart();
	}

	/**
	 * Opens a dialog: it resets the line, dialog and character cursors,
	 * selects the group, sets dialogActive and puts the player into state 9.
	 */
	public void startDialog(int dialogGroup) {
		GameScreen.lineIndex = 0;
		GameScreen.dialogIndex = 0;
		GameScreen.visibleChars = 0;
		GameScreen.dialogGroup = (byte) dialogGroup;
		GameScreen.dialogActive = true;
		this.player.setState((byte) 9);
	}

	/**
	 * Opens the dialog scripted for a scene and stage pair. It is rechecked on every update, so if
	 * the pair still matches after the dialog closes, the dialog opens again.
	 */
	public void checkAutoStart() {
		switch (this.sceneId) {
			case 0:
				if (this.stage == -1) {
					startDialog(50);
				}
				break;
			case 12:
				if (this.stage == 5) {
					startDialog(3);
				}
				break;
			case 20:
				if (this.stage == 8) {
					startDialog(5);
				}
				break;
			case 21:
				if (this.stage == 9) {
					startDialog(6);
				}
				break;
			case 23:
				if (this.stage == 14) {
					startDialog(9);
				}
				break;
			case 33:
				if (this.stage == 20) {
					startDialog(12);
				}
				break;
		}
	}

	/**
	 * Returns true while a dialog is open or when touching a hotspot opens one. Hotspot rows give
	 * x, y and a kind, and use a fixed 22x27 box. Kind 0 picks its dialog from the current stage
	 * and falls back to group 20; the first overlapping hotspot wins.
	 */
	public boolean checkTriggers() {
		if (GameScreen.dialogActive == true) {
			return true;
		}
		if (this.level.hotspots == null) {
			return false;
		}
		for (int i = 0; i < this.level.hotspots.length; i++) {
			if (SpriteManager.rectsOverlap(this.player.posX, this.player.posY, this.player.width, this.player.height, this.level.hotspots[i][0], this.level.hotspots[i][1], 22, 27)) {
				switch (this.level.hotspots[i][2]) {
					case 0:
						switch (this.stage) {
							case 0:
								startDialog(0);
								break;
							case 2:
								startDialog(1);
								break;
							case 4:
								startDialog(2);
								break;
							case 7:
								startDialog(4);
								break;
							case 11:
								startDialog(7);
								break;
							case 13:
								startDialog(8);
								break;
							case 16:
								startDialog(10);
								break;
							case 18:
								startDialog(11);
								break;
							default:
								startDialog(20);
								break;
						}
						break;
					case 1:
						startDialog(21);
						break;
					case 3:
						startDialog(23);
						break;
					case 2:
						startDialog(22);
						break;
					case 4:
						startDialog(24);
						break;
					case 5:
						startDialog(25);
						break;
					case 6:
						startDialog(51);
						break;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns at once when the player is dead. Only monsters in state 10 with a non-zero hit width
	 * can hurt.
	 */
	private void resolveHits() {
		if (this.player.hp <= 0) {
			return;
		}
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; i++) {
				if (this.monsters[i].hp > 0 && this.monsters[i].state == 10) {
					if (this.monsters[i].hitW > 0) {
						// When facing 0 the attack box is mirrored across the monster's width. For
						// example, width 30, hitX 5 and hitW 10 put the box at posX + 15 instead
						// of posX + 5.
						if (SpriteManager.rectsOverlap(this.player.posX, this.player.posY, this.player.width, this.player.height, this.monsters[i].posX + (this.monsters[i].facing == 0 ? this.monsters[i].width - this.monsters[i].hitX - this.monsters[i].hitW : this.monsters[i].hitX), this.monsters[i].posY + this.monsters[i].hitY, this.monsters[i].hitW, this.monsters[i].hitH)) {
							this.player.takeDamage(this.monsters[i].attack);
						}
					}
				}
			}
		}

		int ec = this.enemyShots.size();
		// Walks backwards so that removing a shot does not skip the next one. Each shot damages
		// the player at most once.
		for (int i = ec - 1; i >= 0; i--) {
			int[] shotData = (int[]) this.enemyShots.elementAt(i);
			if (SpriteManager.rectsOverlap(shotData[0], shotData[1], shotData[4], shotData[5], this.player.posX, this.player.posY, this.player.width, this.player.height)) {
				this.player.takeDamage(shotData[6]);
				this.enemyShots.removeElementAt(i);
			}
		}
	}

	/**
	 * Damage is applied on every frame of overlap, not once per swing.
	 */
	private void resolveCollisions() {
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; i++) {
				if (this.monsters[i].hp > 0) {
					switch (this.player.state) {
						case 10:
						case 13:
							// In states 10 and 13 the melee box sits at the player's render
							// position, spriteSize wide and 10 tall. The monster box widens by
							// both anchor values.
							if (SpriteManager.rectsOverlap(this.player.renderX, this.player.renderY, this.spriteSize, 10, this.monsters[i].renderX, this.monsters[i].renderY, this.monsters[i].width + this.monsters[i].anchorX + this.monsters[i].anchorY, this.monsters[i].height)) {
								int fs = this.player.frame;
								// Only on frames 6, 16 and 26 does the hit also play sound 1 and
								// knock the monster 10 px along the player's facing (0 right, 1
								// up, 2 left, 3 down).
								if (fs == 6 || fs == 16 || fs == 26) {
									this.screen.playSound(1);
									int xOffset = 0;
									int yOffset = 0;
									switch (this.player.facing) {
										case 0:
											xOffset = 10;
											break;
										case 1:
											yOffset = -10;
											break;
										case 2:
											xOffset = -10;
											break;
										case 3:
											yOffset = 10;
											break;
									}
									this.monsters[i].move(xOffset, yOffset);
								}
								this.monsters[i].takeDamage(this.player.attack);
							}
							break;
						case 11:
							// State 11 hits every overlapping monster while frameStep is between 4
							// and 19, tested against a 240x320 box at (viewX, viewY + 320).
							if (this.player.frameStep > 3) {
								if (this.player.frameStep < 20) {
									if (SpriteManager.rectsOverlap(this.level.viewX, this.level.viewY + 320, 240, 320, this.monsters[i].renderX, this.monsters[i].renderY, this.monsters[i].width + this.monsters[i].anchorX + this.monsters[i].anchorY, this.monsters[i].height)) {
										this.monsters[i].takeDamage(this.player.attack);
									}
								}
							}
							break;
					}
					// This shot loop runs inside the per-monster loop, so a shot removed by an
					// earlier monster can no longer hit later ones.
					int n = this.playerShots.size();
					for (int j = n - 1; j >= 0; j--) {
						int[] shotData = (int[]) this.playerShots.elementAt(j);
						if (SpriteManager.rectsOverlap(shotData[0], shotData[1], shotData[4], shotData[5], this.monsters[i].renderX, this.monsters[i].renderY, this.monsters[i].width + this.monsters[i].anchorX + this.monsters[i].anchorY, this.monsters[i].height)) {
							this.monsters[i].takeDamage(shotData[6]);
							this.playerShots.removeElementAt(j);
						}
					}
				}
			}
		}
	}

	/**
	 * Player attacks resolve before monster attacks within the same frame.
	 */
	public void resolveInteractions() {
		resolveCollisions();
		resolveHits();
	}

	final void drawHud(Graphics g, int x, int y) {
		// 面板背景
		SpriteManager.addImageObjectShorts(
				16, x, y,
				this.spriteRects[12],
				20,
				(byte) 0,
				1000
		);

		// 技能图标
		SpriteManager.addImageObjectShorts(
				16, x + 24, y + 18,
				this.spriteRects[this.player.skillIndex],
				20,
				(byte) 0,
				1001
		);

		// 循环动画帧，88 表示镜像绘制第 8 帧
		byte[] frames = {88, 6, 8, 7};
		// Per-frame nudges that make the cycling marker jitter.
		byte[] offsetX = {0, 0, 0, 2};
		byte[] offsetY = {0, 2, 0, 0};
		// Frame code 88 draws rectangle 8 with transform 1 instead of a separate image.
		byte frame = frames[this.animFrame];
		SpriteManager.addImageObjectShorts(
				16, x + 23 + offsetX[this.animFrame], y + 17 + offsetY[this.animFrame],
				this.spriteRects[frame == 88 ? 8 : frame],
				20,
				frame == 88 ? (byte) 1 : (byte) 0,
				1001
		);

		// 动画计数够了一轮，清零
		this.animFrame++;
		// Wraps after the four entries in frames, giving a 4-frame loop.
		if (this.animFrame == frames.length) {
			this.animFrame = 0;
		}

		// 血量条
		SpriteManager.addClippedImageObject(
				16, x + 34, y + 10,
				0, 10, 59 * this.player.hp / this.player.maxHp, 4,
				20,
				(byte) 0,
				1000
		);

		// 法力条
		SpriteManager.addClippedImageObject(
				16, x + 38, y + 18,
				0, 14, 55 * this.player.mana / this.player.maxMana, 7,
				20,
				(byte) 0,
				1000
		);

		// 经验条
		SpriteManager.addClippedImageObject(
				16, x + 42, y + 24,
				55, 14, 51 * this.player.comboCount / this.player.comboTarget, 7,
				20,
				(byte) 0,
				1000
		);
	}

	/**
	 * Anchor 24 is TOP|RIGHT, so "count/target" ends at the passed x. It is hidden while the
	 * notice flashes and for stages with target 0.
	 */
	public void drawStepCounter(int x, int y) {
		// 任务绘制
		if (this.taskTimer > 0) {
			return;
		}
		if (this.stepTarget > 0) {
			SpriteManager.addTextObject(
					(byte) 4,
					this.stepCount + "/" + this.stepTarget, x, y,
					24,
					0x00FF00,
					1001
			);
		}
	}

	/**
	 * The timer counts down once per render, so the notice lasts 30 rendered frames. Its colour
	 * alternates between yellow and white every frame.
	 */
	public void drawTaskMessage(int x, int y) {
		if (this.taskTimer > 0) {
			this.taskTimer--;
			SpriteManager.addTextObject(
					(byte) 4,
					"任务更新", x, y,
					24,
					this.taskTimer % 2 == 0 ? 0xffff00 : 0xffffff,
					1001
			);
		}
	}

	/**
	 * Command 0 clears per-scene transient state (notices, effects, pickups, sprite caches) and
	 * resets the player for the scene. Command 1 loads the tile map and command 2 loads the
	 * monsters, both for the current sceneId.
	 */
	public void handleCommand(byte cmd) {
		switch (cmd) {
			case 0:
				this.taskTimer = 0;
				effects.removeAllElements();
				pickups.removeAllElements();
				SpriteManager.clearAllCaches();
				this.player.resetState(this.sceneId);
				break;
			case 1:
				this.level.loadMap(this.sceneId);
				break;
			case 2:
				loadArea(this.sceneId);
				break;
		}
	}

	/**
	 * Walks backwards so removals are safe. Record slots are [0] x, [1] y, [2] frame counter, [3]
	 * type, [4] flip selector, [5] number shown by type 2, and [6]/[7] step multipliers for types
	 * 9 to 12. Each type sets its source rectangles, frame sequence and per-frame offsets, and its
	 * layer adds to y for depth sorting.
	 */
	public void drawEffects(Graphics g) {
		int count = effects.size();
		for (int i = count - 1; i >= 0; i--) {
			int[] eff = (int[]) effects.elementAt(i);
			int imageId = -1;
			byte[] frameIndices = null;
			byte[][] frameRects = null;
			byte[] offsetsY = null;
			byte[] offsetsX = null;
			byte[] flippedOffsetsX = null;
			int layer = 50;
			switch (eff[3]) {
				case 0:
					frameRects = new byte[][]{{8, 0, 3, 4}, {0, 0, 8, 7}, {11, 0, 9, 10}};
					frameIndices = new byte[]{0, 0, 1, 2, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0};
					imageId = 58;
					layer = 20;
					break;
				case 2:
					frameIndices = new byte[]{0, 0, 0};
					offsetsY = new byte[]{-12, -24, -36};
					drawNumber((byte) 35, eff[5], eff[0], eff[1] + offsetsY[eff[2]], 0, 0, eff[1] + 20);
					break;
				case 3:
					if (eff[2] == 3) {
						eff[2]++;
						continue;
					}
					frameRects = new byte[][]{{0, 0, 14, 23}, {14, 0, 14, 27}, {28, 0, 14, 26}};
					frameIndices = new byte[]{0, 1, 2, 0, 0, 1, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0};
					imageId = 59;
					break;
				case 4:
					frameRects = new byte[][]{{0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32}};
					frameIndices = new byte[]{0, 1, 2};
					offsetsX = new byte[]{0, 0, 0};
					offsetsY = new byte[]{0, 0, 0};
					imageId = 13;
					break;
				case 5:
					frameIndices = new byte[]{0, 0, 0};
					break;
				case 6:
					frameRects = new byte[][]{{0, 0, 10, 10}, {10, 0, 9, 10}, {19, 0, 7, 10}, {26, 0, 2, 10}, {0, 10, 12, 3}};
					frameIndices = new byte[]{2, 2, 3, 3, 0, 0, 1, 1, 3, 3};
					offsetsY = new byte[]{0, 0, -9, -9, -15, -15, -9, -9, 0, 0};
					offsetsX = new byte[]{0, 0, 2, 2, -1, -1, -1, -1, 2, 2};
					flippedOffsetsX = new byte[]{0, 0, 3, 3, -2, -2, -1, -1, 3, 3};
					imageId = 60;
					SpriteManager.addImageObjectBytes(imageId, eff[0] - 2, eff[1] + 3, frameRects[4], 36, (byte) 0, eff[1] + 16);
					break;
				case 7:
					frameRects = new byte[][]{{0, 0, 18, 34}, {18, 0, 16, 26}, {18, 26, 9, 13}};
					frameIndices = new byte[]{0, 1, 2};
					offsetsY = new byte[]{0, 0, 0};
					offsetsX = new byte[]{0, 1, 3};
					flippedOffsetsX = new byte[]{0, 0, 0};
					imageId = 61;
					layer = 20;
					break;
				case 8:
					frameRects = new byte[][]{{0, 0, 15, 53}, {15, 0, 21, 35}, {15, 35, 21, 18}};
					frameIndices = new byte[]{0, 1, 2};
					offsetsY = new byte[]{0, 0, 0};
					offsetsX = new byte[]{0, -3, 0};
					flippedOffsetsX = new byte[]{0, 0, 0};
					imageId = 62;
					layer = 20;
					break;
				case 9:
					frameRects = new byte[][]{{0, 0, 18, 34}, {18, 0, 16, 26}, {18, 26, 9, 13}};
					frameIndices = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					imageId = 61;
					layer = 20;
					break;
				case 10:
					frameRects = new byte[][]{{0, 0, 18, 34}, {18, 0, 16, 26}, {18, 26, 9, 13}};
					frameIndices = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					imageId = 61;
					layer = 20;
					break;
				case 11:
					frameRects = new byte[][]{{0, 0, 18, 34}, {18, 0, 16, 26}, {18, 26, 9, 13}};
					frameIndices = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					imageId = 61;
					layer = 20;
					break;
				case 12:
					frameRects = new byte[][]{{0, 0, 18, 34}, {18, 0, 16, 26}, {18, 26, 9, 13}};
					frameIndices = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
					offsetsY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					offsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					flippedOffsetsX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					imageId = 61;
					layer = 20;
					break;
				default:
					break;
			}
			// Type 5 draws the player sprite itself for three frames, shifted by facing.
			if (eff[3] == 5) {
				switch (this.player.facing) {
					case 0:
						this.player.drawSprite(eff[0] - 10, eff[1], 40);
						break;
					case 1:
						this.player.drawSprite(eff[0] - 8, eff[1], 23);
						break;
					case 2:
						this.player.drawSprite(eff[0] - 10, eff[1], 40);
						break;
					case 3:
						this.player.drawSprite(eff[0] - 12, eff[1], 5);
						break;
				}
			} else if (eff[3] == 2) {
				drawNumber((byte) 35, eff[5], eff[0], eff[1] + offsetsY[eff[2]], 0, 0, eff[1] + 20);
			} else if ((eff[3] == 10) || (eff[3] == 9)) {

				SpriteManager.addImageObjectBytes(imageId, eff[0] += eff[3] == 10 ? eff[6] * 3 : -eff[6] * 3, eff[1] += eff[7] * 3, frameRects[frameIndices[eff[2]]], 36, (byte) 0, eff[1] + layer);
			} else if ((eff[3] == 12) || (eff[3] == 11)) {

				SpriteManager.addImageObjectBytes(imageId, eff[0] += eff[3] == 12 ? eff[6] * 3 : -eff[6] * 3, eff[1] -= eff[7] * 3, frameRects[frameIndices[eff[2]]], 36, (byte) 0, eff[1] + layer);
			} else {
				// Without flip, x is offset from offsetsX; with flip, it uses flippedOffsetsX and transform
				// 1. y always adds offsetsY for the current frame.
				SpriteManager.addImageObjectBytes(imageId, eff[0] + (eff[4] == 0 ? offsetsX[eff[2]] : flippedOffsetsX[eff[2]]), eff[1] + offsetsY[eff[2]], frameRects[frameIndices[eff[2]]], 36, eff[4] == 0 ? (byte) 0 : (byte) 1, eff[1] + layer);
			}
			eff[2]++;
			// The frame counter advances once per draw, so an effect lasts as many frames as its
			// frameIndices entries.
			if (eff[2] == frameIndices.length) {
				effects.removeElementAt(i);
			}
		}
	}

	/**
	 * flip lands in slot 4, the flip selector of drawEffects, and number in slot 5, which type 2
	 * draws. The frame counter always starts at 0.
	 */
	public static void addEffect(int x, int y, int type, int flip, int number) {
		effects.addElement(new int[]{x, y, 0, type, flip, number});
	}

	/**
	 * Like addEffect, with stepX and stepY in slots 6 and 7: the step multipliers by which
	 * drawEffects moves types 9 to 12 each frame.
	 */
	public static final void addMovingEffect(int x, int y, int type, int flip, int number, int stepX, int stepY) {
		effects.addElement(new int[]{x, y, 0, type, flip, number, stepX, stepY});
	}

	public static void addPickup(int x, int y, int type) {
		pickups.addElement(new int[]{x, y, 0, type});
	}

	/**
	 * Draws steadily until age 30, then only on even ages so the pickup blinks; it is removed
	 * after age 50, about 51 frames. Source x is 11 * type in image 18.
	 */
	public void drawPickups(Graphics g) {
		int count = pickups.size();
		for (int i = count - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			if (pickup[2] < 30 || pickup[2] % 2 == 0) {
				SpriteManager.addClippedImageObject(18, pickup[0], pickup[1], 11 * pickup[3], 0, 11, 11, 36, (byte) 0, pickup[1]);
			}
			drawShadow(pickup[0] + 5, pickup[1], 9, 4);
			pickup[2]++;
			if (pickup[2] > 50) {
				pickups.removeElementAt(i);
			}
		}
	}

	/**
	 * Type 0 restores 60% of maxMana and any other type 60% of maxHp, clamped to the maximum. For
	 * example maxHp 150 gives +90.
	 */
	public void collectPickups() {
		int count = pickups.size();
		for (int i = count - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			if (SpriteManager.rectsOverlap(this.player.posX, this.player.posY, this.player.width, this.player.height, pickup[0], pickup[1], 11, 11)) {
				if (pickup[3] == 0) {
					this.player.mana += this.player.maxMana * 6 / 10;
					this.player.mana = (short) Math.min(this.player.mana, this.player.maxMana);
				} else {
					this.player.hp += this.player.maxHp * 6 / 10;
					this.player.hp = (short) Math.min(this.player.hp, this.player.maxHp);
				}
				pickups.removeElementAt(i);
			}
		}
	}

	/**
	 * Queues a multi-part decoration from image 2 with layer y + 18. Type 7 draws nothing.
	 */
	private void drawDecor(int x, int y, int type, boolean mirrored) {
		byte[] params = null;
		switch (type) {
			case 0:
				params = new byte[]{2, 4, -26, 11, 0, 0, 0, 0, 0, 0};
				break;
			case 1:
				params = new byte[]{1, 8, -8, 3, 0, 4, 12, -30, 8, 0, 4, 0, -37, 20, 0, 3, 13, -39, 5, 0, 4, 20, -37, 0, 1, 2, 4, -51, 21, 0, 5, 12, 0, 6, 0};
				break;
			case 2:
				params = new byte[]{5, 15, -1, 7, 0, 4, 11, -10, 13, 0, 4, 3, -17, 21, 0, 4, 24, -17, 0, 0, 3, 18, -19, 4, 0, 2, 0, -28, 29, 0, 4, 15, 0, 9, 1};
				break;
			case 3:
				params = new byte[]{5, 10, -9, 13, 0, 4, 14, 0, 11, 0, 4, 9, -16, 16, 1, 3, 15, -6, 8, 0, 4, 25, -7, 0, 0, 2, 0, -20, 30, 0, 4, 1, -4, 24, 0};
				break;
			case 4:
				params = new byte[]{5, 13, -2, 16, 0, 4, 16, 0, 15, 0, 4, 31, -4, 0, 1, 3, 19, -8, 10, 0, 4, 2, -7, 29, 0, 4, 7, -15, 24, 1, 2, 0, -9, 36, 0};
				break;
			case 5:
				params = new byte[]{5, 14, -3, 19, 0, 4, 19, 0, 16, 0, 4, 35, -4, 0, 0, 4, 2, -11, 33, 0, 4, 10, -16, 25, 1, 3, 23, -15, 10, 0, 2, 0, -18, 40, 0};
				break;
			case 7:
				return;
		}
		// 每 5 个字节一组：帧号、x 偏移、y 偏移、翻转时的 x 偏移、是否不翻转
		for (int i = 0; i < params.length; i += 5) {
			// mirrored chooses the alternate x column. Byte 5 of a group equal to 1 draws
			// untransformed; 0 draws with transform 1. For example type 0's first group draws
			// frame 2 at (x + 4, y - 26), or at x + 11 when mirrored.
			SpriteManager.addImageObjectBytes(2, x + params[i + (mirrored ? 3 : 1)], y + params[i + 2], frameRects[params[i]], 36, params[i + 4] == 1 ? (byte) 0 : (byte) 1, y + 18);
		}
	}

	/**
	 * Shots start 20 px from the owner's centre in the xy direction (indices match moveShots). The
	 * -5/+5 offset centres a 10x10 shot. The owner decides the list: the player's shots go to
	 * playerShots, anyone else's to enemyShots.
	 */
	public void fireProjectiles(GameObject obj, int type) {
		int cx = obj.posX + obj.width / 2;
		int cy = obj.posY - 5;
		byte dir = obj.facing;
		byte[][] xy = {{20, 0}, {0, -20}, {-20, 0}, {0, 20}, {14, -14}, {-14, -14}, {-14, 14}, {14, 14}};
		switch (type) {
			case 0:
				addShotTo(cx + xy[dir][0] - 5, cy + xy[dir][1] + 5, dir, 10, 10, 10, obj.attack, obj == this.player ? this.playerShots : this.enemyShots);
				break;
			case 1:
				// Three parallel shots spaced 30 px across the direction of travel. For dir 0
				// (even), x stays the same and y offsets are -30, 0 and +30; diagonals, being
				// even, spread the same way.
				for (int i = 0; i < 3; i++) {
					addShotTo(cx + xy[dir][0] - 5 + (i - 1) * (dir % 2 == 0 ? 0 : 30), cy + xy[dir][1] + 5 + (i - 1) * (dir % 2 == 1 ? 0 : 30), dir, 10, 10, 10, obj.attack, obj == this.player ? this.playerShots : this.enemyShots);
				}
				break;
			case 2:
				// One shot in each of the eight directions, using the loop index as its direction.
				for (int i = 0; i < xy.length; i++) {
					addShotTo(cx + xy[i][0] - 5, cy + xy[i][1] + 5, i, 10, 10, 10, obj.attack, obj == this.player ? this.playerShots : this.enemyShots);
				}
				break;
		}
	}

	/**
	 * A new shot starts at age 0; moveShots removes it once animateShots has aged it to 7.
	 */
	public void addShotTo(int x, int y, int dir, int speed, int width, int height, int damage, Vector vec) {
		int[] data = new int[8];
		data[0] = x;
		data[1] = y;
		data[2] = dir;
		data[3] = speed;
		data[4] = width;
		data[5] = height;
		data[6] = damage;
		data[7] = 0;
		vec.addElement(data);
	}

	/**
	 * Picks a sprite rectangle, transform and draw offset from the direction and ages every shot
	 * by one. A direction outside 0 to 7 reuses the previous shot's rectangle and transform with
	 * zero offset.
	 */
	public static final void animateShots(Vector vec) {
		int rectIndex = 0;
		int transform = 0;
		int tc = vec.size();
		for (int i = 0; i < tc; i++) {
			int[] shotData = (int[]) vec.elementAt(i);
			byte offsetX = 0;
			byte offsetY = 0;
			switch (shotData[2]) {
				case 0:
					rectIndex = 0;
					transform = 1;
					offsetX = shotOffsets[rectIndex][1];
					offsetY = shotOffsets[rectIndex][3];
					break;
				case 1:
					rectIndex = 1;
					transform = 0;
					offsetX = shotOffsets[rectIndex][0];
					offsetY = shotOffsets[rectIndex][3];
					break;
				case 2:
					rectIndex = 0;
					transform = 0;
					offsetX = shotOffsets[rectIndex][0];
					offsetY = shotOffsets[rectIndex][3];
					break;
				case 3:
					rectIndex = 1;
					transform = 2;
					offsetX = shotOffsets[rectIndex][0];
					offsetY = shotOffsets[rectIndex][2];
					break;
				case 4:
					rectIndex = 2;
					transform = 1;
					offsetX = shotOffsets[rectIndex][1];
					offsetY = shotOffsets[rectIndex][3];
					break;
				case 5:
					rectIndex = 2;
					transform = 0;
					offsetX = shotOffsets[rectIndex][0];
					offsetY = shotOffsets[rectIndex][3];
					break;
				case 6:
					rectIndex = 2;
					transform = 2;
					offsetX = shotOffsets[rectIndex][0];
					offsetY = shotOffsets[rectIndex][2];
					break;
				case 7:
					rectIndex = 2;
					transform = 3;
					offsetX = shotOffsets[rectIndex][1];
					offsetY = shotOffsets[rectIndex][2];
					break;
			}
			SpriteManager.addImageObjectBytes(56, shotData[0] - offsetX, shotData[1] + offsetY, shotRects[rectIndex], 36, (byte) transform, shotData[1] + 50);
			shotData[7] = shotData[7] + 1;
		}
	}

	/**
	 * Diagonal moves use speed * 7 / 10 on each axis, so speed 10 moves 7 px on x and on y.
	 * Removal is by identity while walking backwards, so indices of unvisited shots are
	 * unaffected.
	 */
	public static final void moveShots(Vector vec) {
		int tc = vec.size();

		for (int i = tc - 1; i >= 0; i--) {
			int[] shotData = (int[]) vec.elementAt(i);
			switch (shotData[2]) {
				case 0:
					shotData[0] += shotData[3];
					break;
				case 1:
					shotData[1] -= shotData[3];
					break;
				case 2:
					shotData[0] -= shotData[3];
					break;
				case 3:
					shotData[1] += shotData[3];
					break;
				case 4:
					shotData[0] += shotData[3] * 7 / 10;
					shotData[1] -= shotData[3] * 7 / 10;
					break;
				case 5:
					shotData[0] -= shotData[3] * 7 / 10;
					shotData[1] -= shotData[3] * 7 / 10;
					break;
				case 6:
					shotData[0] -= shotData[3] * 7 / 10;
					shotData[1] += shotData[3] * 7 / 10;
					break;
				case 7:
					shotData[0] += shotData[3] * 7 / 10;
					shotData[1] += shotData[3] * 7 / 10;
					break;
			}
			if (shotData[7] == 7) {
				vec.removeElement(shotData);
			}
		}
	}

	/**
	 * Pushes obj1 just outside obj2 on one axis, leaving a 1 px gap. dx takes precedence over
	 * dy: a negative dx puts obj1 to the right of obj2, a positive one to the left.
	 * Only a 10-px-tall strip of each object is tested.
	 */
	public void pushBack(GameObject obj1, GameObject obj2, byte dx, byte dy) {
		if (SpriteManager.rectsOverlap(obj1.renderX, obj1.renderY, obj1.width, 10, obj2.posX, obj2.posY, obj2.width, 10)) {
			if (dx < 0) {
				obj1.posX = obj2.posX + obj2.width + 1;
			} else if (dx > 0) {
				obj1.posX = obj2.posX - obj1.width - 1;
			} else if (dy < 0) {
				obj1.posY = obj2.posY + 10 + 1;
			} else if (dy > 0) {
				obj1.posY = obj2.posY - 10 - 1;
			}
		}
	}

	/**
	 * Only living monsters near the screen, with 10 px of margin, can block the player.
	 */
	public void pushMonsters(byte dx, byte dy) {
		if (this.monsters == null) {
			return;
		}
		for (int i = 0; i < this.monsters.length; i++) {
			if (this.monsters[i].hp > 0) {
				if (SpriteManager.isOnScreen(this.monsters[i].posX, this.monsters[i].posY, this.monsters[i].width + 10, this.monsters[i].height + 10, 36)) {
					pushBack(this.player, this.monsters[i], dx, dy);
				}
			}
		}
	}

	/**
	 * Draws a non-negative number from a strip of ten equal-width digit images. Anchor 0 draws
	 * left to right with BOTTOM|LEFT; anchor 1 draws right to left from x with BOTTOM|RIGHT. For
	 * example 305 is split into [5, 0, 3], and anchor 0 draws 3, 0, 5.
	 */
	public static void drawNumber(byte imgId, int number, int x, int y, int spacing, int anchor, int layer) {
		int count = 0;
		int[] digits = new int[10];

		// do/while guarantees that 0 still draws one digit. Ten slots hold any int's digits.
		do {
			digits[count] = number % 10;
			number /= 10;
			count++;
		} while (number > 0);

		int digitWidth = SpriteManager.getImage(imgId).getWidth() / 10;
		int digitHeight = SpriteManager.getImage(imgId).getHeight();

		switch (anchor) {
			case 0:
				for (int i = count - 1; i >= 0; i--) {
					SpriteManager.addClippedImageObject(
							imgId, x, y,
							digits[i] * digitWidth, 0, digitWidth, digitHeight,
							36,
							(byte) 0,
							layer
					);
					x += spacing + digitWidth;
				}
				break;
			case 1:
				for (int i = 0; i <= count - 1; i++) {
					SpriteManager.addClippedImageObject(
							imgId, x, y,
							digits[i] * digitWidth, 0, digitWidth, digitHeight,
							40,
							(byte) 0,
							layer
					);
					x -= spacing + digitWidth;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Format: row count, column count, then rows * cols big-endian shorts, read as an absolute
	 * path. On an IOException the partly filled table, or null, is returned.
	 */
	public static short[][] loadShortTable(String name) {
		DataInputStream in = new DataInputStream(Game.openResource("".getClass(), "/" + name));
		short[][] table = null;

		try {
			short rows = in.readShort();
			short cols = in.readShort();
			table = new short[rows][cols];

			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col) {
					table[row][col] = in.readShort();
				}
			}

			in.close();
			return table;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return table;
	}

	/**
	 * Format: one signed count byte, then four bytes per row. The name is resolved against this
	 * class. A count above 127 reads as negative and makes the array allocation throw.
	 */
	public byte[][] loadByteTable(String name) {
		DataInputStream in = new DataInputStream(Game.openResource(this.getClass(), name));
		byte[][] table = null;

		try {
			byte count = in.readByte();
			table = new byte[count][4];

			for (int i = 0; i < count; ++i) {
				table[i][0] = in.readByte();
				table[i][1] = in.readByte();
				table[i][2] = in.readByte();
				table[i][3] = in.readByte();
			}

			in.close();
			return table;
		} catch (IOException e) {
			System.out.println("error");
			e.printStackTrace();
		}

		return table;
	}

	/**
	 * Format: an unsigned row count, then for each row an unsigned record count followed by that
	 * many 5-byte records. For example a count byte of 3 gives a 15-byte row. Any exception
	 * returns what was built so far.
	 */
	public byte[][] loadPackedBytes(String name) {
		DataInputStream in = new DataInputStream(Game.openResource(this.getClass(), name));
		byte[][] table = null;

		try {
			table = new byte[SpriteManager.toUnsigned(in.readByte())][];

			for (int i = 0; i < table.length; ++i) {
				// 每条记录 5 个字节
				table[i] = new byte[SpriteManager.toUnsigned(in.readByte()) * 5];

				for (int j = 0; j < table[i].length; ++j) {
					table[i][j] = in.readByte();
				}
			}

			in.close();
			return table;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return table;
	}

	/**
	 * Reads the whole PNG into memory, permutes its palette channels and decodes it. Any failure
	 * returns null.
	 */
	public Image loadImage(int index, int first, int second, int third) {
		try {
			String path = "/images/" + SpriteManager.imageNames[index] + ".png";

			InputStream in = Game.openResource("".getClass(), path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int read;

			while ((read = in.read()) != -1) {
				out.write((byte) read);
			}
			in.close();

			byte[] bytes = out.toByteArray();
			recolorImage(bytes, first, second, third);
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	// 按给定顺序交换 PNG 调色板的颜色分量，并重算该块的 CRC
	private static void recolorImage(byte[] data, int first, int second, int third) {
		// Assumes PLTE is the first chunk after IHDR: 8 signature bytes plus the 25-byte IHDR put
		// the palette length at offset 33, and the palette data starts at 41.
		try {
			int offset = 33;
			int paletteLength = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
			offset += 8;

			for (int i = offset; i < offset + paletteLength; i += 3) {
				int red = data[i] & 0xff;
				int green = data[i + 1] & 0xff;
				int blue = data[i + 2] & 0xff;
				int[] rgb = new int[]{red, green, blue};
				// Each output channel takes the input channel at the given index. For example (2,
				// 1, 0) swaps red and blue, and (0, 1, 2) leaves the palette unchanged.
				data[i] = (byte) rgb[first];
				data[i + 1] = (byte) rgb[second];
				data[i + 2] = (byte) rgb[third];
			}

			// The PNG chunk CRC covers the 4 type bytes plus the data, from offset 37. It is
			// written big-endian right after the palette data, otherwise decoding would reject the
			// chunk.
			int crcPos = 41 + paletteLength;
			long crc = crc32(data, 37, crcPos - 37);
			data[crcPos] = (byte) (crc >>> 24);
			data[crcPos + 1] = (byte) (crc >>> 16);
			data[crcPos + 2] = (byte) (crc >>> 8);
			data[crcPos + 3] = (byte) crc;
		} catch (Exception e) {
		}

	}

	/**
	 * Standard reflected CRC-32: start at all ones, one table lookup per byte, invert at the end,
	 * and mask into an unsigned 32-bit long.
	 */
	static long crc32(byte[] data, int offset, int length) {
		int crc = -1;

		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
		}

		return ~crc & 4294967295L;
	}

	/**
	 * Acts only near the screen, and never interrupts states 16, 10 or 14. Distances are measured
	 * per axis between centres. Inside chaseRange on both axes it switches to state 10 and faces
	 * along the longer axis. For example, centres (100, 50) and (130, 60) with chaseRange 40 give
	 * dx 30 and dy 10, so it faces 0 (right).
	 */
	public static void updateAI(GameObject obj, GameObject target) {
		if (SpriteManager.isOnScreen(obj.posX - 20, obj.posY + 20, obj.width + 40, obj.height + 40, 36)) {
			if (obj.state != 16 && obj.state != 10 && obj.state != 14) {
				int ax = obj.posX + obj.width / 2;
				int bx = target.posX + target.width / 2;
				int ay = obj.posY - 5;
				int by = target.posY - 5;
				if (Math.abs(ax - bx) < obj.chaseRange && Math.abs(ay - by) < obj.chaseRange) {
					obj.setState((byte) 10);
					if (Math.abs(ax - bx) < Math.abs(ay - by)) {
						obj.setDirection((byte) (ay < by ? 3 : 1));
					} else {
						obj.setDirection((byte) (ax < bx ? 0 : 2));
					}
				} else if (Math.abs(ax - bx) < obj.range && Math.abs(ay - by) < obj.range) {
					obj.setState((byte) 23);
					if (Math.abs(ax - bx) < Math.abs(ay - by)) {
						obj.setDirection((byte) (ay < by ? 3 : 1));
						obj.moveDir = (byte) (ax < bx ? 0 : 2);
					} else {
						obj.setDirection((byte) (ax < bx ? 0 : 2));
						obj.moveDir = (byte) (ay < by ? 3 : 1);
					}
				} else {
					// Out of range it wanders: after more than 4 frames in state 9 it moves in a
					// random direction 0..3, and after 30 frames in state 23 it rests again.
					// Shifting out the sign bit keeps the modulo non-negative.
					switch (obj.state) {
						case 9:
							if (obj.frameStep > 4) {
								obj.setState((byte) 23);
								obj.setDirection((byte) ((random.nextInt() >>> 1) % 4));
							}
							break;
						case 23:
							if (obj.frameStep == 30) {
								obj.setState((byte) 9);
							}
							break;
					}

				}
			}
		}
	}

	/**
	 * Attacks with state 16 only when lined up in a row (dy ≤ 10, dx ≤ chaseRange) or a column (dx
	 * < 10, dy < chaseRange). For example dx 50 and dy 8 with chaseRange 60 attacks to the side.
	 * Otherwise, within range, it moves to line up, and wanders like updateAI when farther away.
	 */
	public static void updateAIAggressive(GameObject obj, GameObject target) {
		if (SpriteManager.isOnScreen(obj.posX - 20, obj.posY + 20, obj.width + 40, obj.height + 40, 36)) {
			if (obj.state != 16 && obj.state != 10 && obj.state != 14) {
				int ax = obj.posX + obj.width / 2;
				int bx = target.posX + target.width / 2;
				int ay = obj.posY - 5;
				int by = target.posY - 5;
				if (Math.abs(ax - bx) <= obj.chaseRange && Math.abs(ay - by) <= 10 || Math.abs(ax - bx) < 10 && Math.abs(ay - by) < obj.chaseRange) {
					obj.setState((byte) 16);
					if (Math.abs(ax - bx) < Math.abs(ay - by)) {
						obj.setDirection((byte) (ay < by ? 3 : 1));
					} else {
						obj.setDirection((byte) (ax < bx ? 0 : 2));
					}
				} else if (Math.abs(ax - bx) < obj.range && Math.abs(ay - by) < obj.range) {
					obj.setState((byte) 23);
					if (Math.abs(ax - bx) > obj.chaseRange) {
						obj.setDirection((byte) (ax < bx ? 0 : 2));
						obj.moveDir = (byte) (ay < by ? 3 : 1);
					} else if (Math.abs(ay - by) > obj.chaseRange) {
						obj.setDirection((byte) (ay < by ? 3 : 1));
						obj.moveDir = (byte) (ax < bx ? 0 : 2);
					} else if (Math.abs(ax - bx) < Math.abs(ay - by)) {
						obj.setDirection((byte) (ax < bx ? 0 : 2));
						obj.moveDir = (byte) (ay < by ? 3 : 1);
					} else {
						obj.setDirection((byte) (ay < by ? 3 : 1));
						obj.moveDir = (byte) (ax < bx ? 0 : 2);
					}
				} else {
					switch (obj.state) {
						case 9:
							if (obj.frameStep > 4) {
								obj.setState((byte) 23);
								obj.setDirection((byte) ((random.nextInt() >>> 1) % 4));
							}
							break;
						case 23:
							if (obj.frameStep == 30) {
								obj.setState((byte) 9);
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Closes and then deletes the store, so each save starts fresh with a single record. On the
	 * first save saveStore is still null; both failures are only logged.
	 */
	private void deleteSave() {
		try {
			this.saveStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("hero");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the store if it does not exist.
	 */
	private void openSave() {
		try {
			this.saveStore = RecordStore.openRecordStore("hero", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Field order and sizes must match loadGame exactly. The three arrays are written without
	 * lengths, so both sides depend on the arrays keeping the same size. In a freshly created
	 * store the first added record gets ID 1, which loadGame reads.
	 */
	public void saveGame() {
		this.deleteSave();
		this.openSave();

		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);
			out.writeByte(this.sceneId);
			out.writeByte(this.stage);
			out.writeByte(this.stepCount);
			out.writeByte(this.stepTarget);
			out.writeShort(this.player.attack);
			out.writeShort(this.player.experience);
			out.writeShort(this.player.posX);
			out.writeShort(this.player.posY);
			out.writeShort(this.player.agility);
			out.writeShort(this.player.hp);
			out.writeShort(this.player.mana);
			out.writeShort(this.player.level);
			out.writeShort(this.player.skillPoints);
			out.writeInt(this.player.gold);
			out.writeShort(this.player.ingots);
			out.writeShort(this.player.strength);
			out.writeShort(this.player.vitality);
			out.writeShort(this.player.comboCount);
			out.writeShort(this.player.maxHp);
			out.writeShort(this.player.strengthBase);
			out.writeShort(this.player.defense);
			out.write(itemCounts);
			out.write(equippedItems);
			out.write(tierLevels);
			byte[] record = bytesOut.toByteArray();
			bytesOut.close();
			out.close();
			this.saveStore.addRecord(record, 0, record.length);
			this.saveStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false when anything fails, for example when no save exists: opening creates an empty
	 * store, and reading record 1 from it throws. The store is closed on both paths.
	 */
	public boolean loadGame() {
		this.openSave();

		try {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(this.saveStore.getRecord(1));
			DataInputStream in = new DataInputStream(bytesIn);
			this.sceneId = in.readByte();
			this.stage = in.readByte();
			this.stepCount = in.readByte();
			this.stepTarget = in.readByte();
			this.player.attack = in.readShort();
			this.player.experience = in.readShort();
			this.player.posX = in.readShort();
			this.player.posY = in.readShort();
			this.player.agility = in.readShort();
			this.player.hp = in.readShort();
			this.player.mana = in.readShort();
			this.player.level = in.readShort();
			this.player.skillPoints = in.readShort();
			this.player.gold = in.readInt();
			this.player.ingots = in.readShort();
			this.player.strength = in.readShort();
			this.player.vitality = in.readShort();
			this.player.comboCount = in.readShort();
			this.player.maxHp = in.readShort();
			this.player.strengthBase = in.readShort();
			this.player.defense = in.readShort();
			in.read(itemCounts);
			in.read(equippedItems);
			in.read(tierLevels);
			bytesIn.close();
			in.close();
			this.saveStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				this.saveStore.closeRecordStore();
			} catch (Exception closeError) {
			}

			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Format: a short item count, then for each item a category byte, a short-length-prefixed
	 * UTF-8 name and description, a price byte, a second short, a target byte and five shorts. On
	 * failure only a message is printed and items is left partly filled.
	 */
	public static void loadItems() {
		try {
			DataInputStream in = new DataInputStream(Game.openResource("".getClass(), "/item.dat"));
			int count = in.readShort();
			items = new Item[count];
			for (int i = 0; i < count; i++) {
				byte category = in.readByte();
				short size = in.readShort();
				byte[] buf = new byte[size];
				in.read(buf);
				String name = new String(buf, "UTF-8");
				size = in.readShort();
				buf = new byte[size];
				in.read(buf);
				String description = new String(buf, "UTF-8");
				byte price = in.readByte();
				short price2 = in.readShort();
				byte target = in.readByte();
				short requireLevel = in.readShort();
				short attackBonus = in.readShort();
				short defenseBonus = in.readShort();
				short hpBonus = in.readShort();
				short levelBonus = in.readShort();
				items[i] = new Item(category, name, description, price, price2, target, requireLevel,
						attackBonus, defenseBonus, hpBonus, levelBonus);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Load item error");
		}
	}

	/**
	 * Mode 0 lists every item of the filter category (owned or not). Mode 1 lists owned items
	 * outside category 4. Mode 2 lists owned items of the filter category. Results go into
	 * itemIndexes[0 .. itemIndexCount).
	 */
	public void buildItemList(int mode, int filter) {
		itemIndexCount = 0;
		switch (mode) {
			case 0:
				for (int i = 0; i < items.length; i++) {
					if (items[i].category == filter) {
						itemIndexes[itemIndexCount] = (byte) i;
						itemIndexCount++;
					}
				}
				break;
			case 1:
				for (int i = 0; i < itemCounts.length; i++) {
					if (items[i].category != 4) {
						if (itemCounts[i] > 0) {
							itemIndexes[itemIndexCount] = (byte) i;
							itemIndexCount++;
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i < itemCounts.length; i++) {
					if (items[i].category == filter) {
						if (itemCounts[i] > 0) {
							itemIndexes[itemIndexCount] = (byte) i;
							itemIndexCount++;
						}
					}
				}
				break;
		}

	}

	/**
	 * Clamped at 99; for example 95 + 10 stores 99.
	 */
	public static void addItem(int index, int amount) {
		itemCounts[index] = (byte) Math.min(itemCounts[index] + amount, MAX_ITEM_COUNT);
	}

	/**
	 * Floors at 0 and, when the stack empties, rebuilds the mode-1 list so the item disappears
	 * from it.
	 */
	public void useItem(int index, int amount) {
		itemCounts[index] = (byte) Math.max(itemCounts[index] - amount, 0);
		if (itemCounts[index] <= 0) {
			buildItemList(1, 0);
		}
	}

	/**
	 * The item's category is its equipment slot. Category 4 only selects the skill group (index /
	 * 3) without changing stats; other categories add their bonuses. Below the required level
	 * nothing happens.
	 */
	public void equipItem(int index) {
		if (this.player.level >= items[index].requiredLevel) {
			byte kind = items[index].category;
			equippedItems[kind] = (byte) index;
			if (items[index].category == 4) {
				this.player.skillIndex = (byte) (index / 3);
			} else {
				applyItemStats(true, index);
			}
			itemCounts[index]--;
		}
	}

	/**
	 * Takes a slot, not an item index. It removes the item's bonuses and returns one to the
	 * inventory, capped at 99.
	 */
	public void unequip(int index) {
		byte value = equippedItems[index];
		if (value != -1) {
			applyItemStats(false, value);
			itemCounts[value] = (byte) Math.min(itemCounts[value] + 1, MAX_ITEM_COUNT);
		}
		equippedItems[index] = -1;
	}

	/**
	 * Pays half the price, rounded down per unit before multiplying; for example price 15 gives 7
	 * each. Gold is capped at 999999999.
	 */
	public void sellItem(int index, int amount) {
		int price = items[index].price / 2;
		price *= amount;
		this.player.gold = Math.min(this.player.gold + price, 999999999);
		useItem(index, amount);
	}

	/**
	 * The gold check applies to every category. Category 4 items are bought by tier within groups
	 * of three: index 7 is group 2, tier 1, and needs tierLevels[2] < 1. Other categories deduct
	 * ingots.
	 */
	public void buyItem(int index, int amount) {
		int price = items[index].price * amount;
		int tokenPrice = items[index].price * amount;
		if (this.player.gold >= price) {
			if (items[index].category == 4) {
				if (index % 3 > tierLevels[index / 3]) {
					// Buying tier 1 or 2 clears the whole group's counts first, so only the newly
					// bought tier is held.
					if(index % 3!= 0){
						for (int i = 0; i < 3; i++) {
							itemCounts[(index / 3) * 3 + i] = 0;
						}
					}
					tierLevels[index / 3] = (byte) (index % 3);
					this.player.gold -= price;
					addItem(index, amount);

					// If this group is the current skill, slot 4 is cleared and the new tier is
					// equipped at once.
					if (this.player.skillIndex == index / 3) {
						equippedItems[4] = -1;
						equipItem(index);
					}
				}
			} else if (this.player.ingots >= tokenPrice) {
				this.player.ingots -= tokenPrice;
				addItem(index, amount);
			}
		}
	}

	/**
	 * The sign comes from the flag, so equip and unequip apply exactly opposite changes.
	 */
	public void applyItemStats(boolean flag, int index) {
		byte action = (byte) (flag ? 1 : -1);
		this.player.attack += action * items[index].attackBonus;
		this.player.defense += action * items[index].defenseBonus;
		this.player.maxHp += action * items[index].hpBonus;
	}

	public static void loadMonsterTable() {
		monsterStats = loadShortTable("emyPro.dat");
	}

	/**
	 * Scene 0 has no monsters. The kill check below reads the field sceneId rather than the
	 * argument.
	 */
	public void loadArea(byte sceneId) {
		this.spawns = (short[][]) null;
		this.monsters = null;
		if (sceneId == 0) {
			return;
		}
		this.spawns = loadShortTable("p" + sceneId + ".dat");
		this.monsters = new Unit[this.spawns.length];
		for (int i = 0; i < this.spawns.length; i++) {
			this.monsters[i] = new Unit(this);
			this.monsters[i].loadData(this.spawns[i]);
		}
		// Once the stage has passed the given value in scenes 12, 23 and 33, monster 0 stays dead,
		// and respawnMonsters skips those scenes, so it never returns.
		switch (this.sceneId) {
			case 12:
				if (this.stage > 6) {
					this.monsters[0].hp = 0;
				}
				break;
			case 23:
				if (this.stage > 15) {
					this.monsters[0].hp = 0;
				}
				break;
			case 33:
				if (this.stage > 21) {
					this.monsters[0].hp = 0;
				}
				break;
		}
	}

	/**
	 * Ids not listed leave spriteSize unchanged.
	 */
	public void setMonsterSize(int monsterId) {
		switch (monsterId) {
			case 0:
				this.spriteSize = 26;
				break;
			case 1:
				this.spriteSize = 26;
				break;
			case 2:
				this.spriteSize = 26;
				break;
			case 3:
				this.spriteSize = 32;
				break;
			case 4:
				this.spriteSize = 32;
				break;
			case 5:
				this.spriteSize = 32;
				break;
			case 6:
				this.spriteSize = 26;
				break;
			case 7:
				this.spriteSize = 22;
				break;
			case 8:
				this.spriteSize = 20;
				break;
			case 9:
				this.spriteSize = 20;
				break;
			case 10:
				this.spriteSize = 18;
				break;
			case 11:
				this.spriteSize = 32;
				break;
			case 12:
				this.spriteSize = 50;
				break;
			case 13:
				this.spriteSize = 35;
				break;
			case 14:
				this.spriteSize = 35;
				break;
			case 15:
				this.spriteSize = 47;
				break;
			case 16:
				this.spriteSize = 45;
				break;
			case 17:
				this.spriteSize = 45;
				break;
			case 18:
				this.spriteSize = 26;
				break;
			case 19:
				this.spriteSize = 26;
				break;
			case 20:
				this.spriteSize = 26;
				break;
			case 21:
				this.spriteSize = 32;
				break;
			case 22:
				this.spriteSize = 32;
				break;
			case 23:
				this.spriteSize = 32;
				break;
			case 24:
				this.spriteSize = 26;
				break;
			case 25:
				this.spriteSize = 25;
				break;
			case 26:
				this.spriteSize = 17;
				break;
			case 27:
				this.spriteSize = 17;
				break;
			case 28:
				this.spriteSize = 37;
				break;
			case 29:
				this.spriteSize = 47;
				break;
			case 30:
				this.spriteSize = 39;
				break;
			case 31:
				this.spriteSize = 36;
				break;
			case 32:
				this.spriteSize = 43;
				break;
			case 33:
				this.spriteSize = 43;
				break;
			case 34:
				this.spriteSize = 43;
				break;
			case 35:
				this.spriteSize = 19;
				break;
			case 36:
				this.spriteSize = 19;
				break;
			case 37:
				this.spriteSize = 19;
				break;
			case 38:
				this.spriteSize = 32;
				break;
			case 39:
				this.spriteSize = 32;
				break;
			case 40:
				this.spriteSize = 32;
				break;
			case 41:
				this.spriteSize = 19;
				break;
			case 42:
				this.spriteSize = 32;
				break;
			case 43:
				this.spriteSize = 43;
				break;
			case 44:
				this.spriteSize = 43;
				break;
			case 45:
				this.spriteSize = 40;
				break;
			case 46:
				this.spriteSize = 32;
				break;
			case 47:
				this.spriteSize = 59;
				break;
			case 48:
				this.spriteSize = 41;
				break;
			case 49:
				this.spriteSize = 37;
				break;
			case 50:
				this.spriteSize = 47;
				break;
			case 51:
				this.spriteSize = 32;
				break;
			case 52:
				this.spriteSize = 25;
				break;
		}
	}

	private final byte[] rc4State = new byte[256];

	private int rc4I;

	private int rc4J;

	/**
	 * RC4 key schedule; the key must not be empty. Since & binds looser than +, the sum is masked
	 * to 0..255, and signed byte values give the same result modulo 256.
	 */
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; ++i) {
			this.rc4State[i] = (byte) i;
		}

		int j = 0;

		for (int i = 0; i < 256; ++i) {
			j = j + this.rc4State[i] + key[i % key.length] & 255;
			byte tmp = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = tmp;
		}

		this.rc4I = 0;
		this.rc4J = 0;
	}

	/**
	 * Walks the bytes from last to first; each step multiplies by 147 and XORs the byte, wrapping
	 * on overflow. For example "A" gives 147 * 147 ^ 65 = 21544.
	 */
	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		int hash = 147;

		try {
			int length = bytes.length;

			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Splash milliseconds accumulated by run; it is also subtracted in the verifyHash checks.
	 */
	private static long elapsedTime;

	/**
	 * Returns 0 until licenseState reaches 1.
	 */
	public static long currentTimeMs() {
		if (licenseState >= 1) {
			return System.currentTimeMillis();
		} else {
			return 0L;
		}
	}

	/**
	 * Returns null until licenseState reaches 1. With a class, the lookup is delegated to it;
	 * without one, the name is made absolute first.
	 */
	public static InputStream openResource(Class cls, String s) {
		if (licenseState >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(s);
			}
			if (!s.startsWith("/")) {
				s = "/" + s;
			}

			return "".getClass().getResourceAsStream(s);
		}

		return null;
	}

	/**
	 * Each character becomes (c - 1) XOR its position, since subtraction binds tighter than XOR.
	 * For example "bc" becomes "ac".
	 */
	private String decodeString(String str) {
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		int key = 0;

		for (int i = 0; i < chars.length; ++i) {
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}

		return new String(chars);
	}

	/**
	 * RC4 keystream XOR. It resumes from the saved i and j, so successive calls continue one
	 * stream.
	 */
	private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
		int i = this.rc4I;
		int j = this.rc4J;

		for (int n = 0; n < length; ++n) {
			i = i + 1 & 255;
			j = j + this.rc4State[i] & 255;
			byte tmp = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = tmp;
			output[outOffset + n] = (byte) (input[inOffset + n] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
		}

		this.rc4I = i;
		this.rc4J = j;
	}

	private int digestH0;

	private int digestH1;

	private int digestH2;

	private int digestH3;

	private int digestH4;

	private long digestBits;

	private int blockLength;

	private byte[] block;

	private int[] words;

	/**
	 * Must run before each digest, because sha1Finish discards the block and word buffers.
	 */
	private final void initSha1() {
		this.digestH0 = 1732584193;
		this.digestH1 = -271733879;
		this.digestH2 = -1732584194;
		this.digestH3 = 271733878;
		this.digestH4 = 0;
		this.digestBits = 0L;
		this.blockLength = 0;
		this.digestH4 = -1009589776;
		this.block = new byte[64];
		this.words = new int[80];
	}

	/**
	 * Stores value big-endian in four bytes.
	 */
	private static void writeInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	/**
	 * One SHA-1 compression of a 64-byte block: expand to 80 words, run four 20-round stages, then
	 * add the result into the chaining values. Each block adds 512 to the bit count.
	 */
	private void sha1Block(byte[] input, int offset) {
		int[] w = this.words;
		int i = 0;

		while (i < 16) {
			// The first byte needs no mask because shifting by 24 discards its sign-extended bits.
			w[i] = input[offset] << 24 | (input[offset + 1] & 0xff) << 16 | (input[offset + 2] & 0xff) << 8 | input[offset + 3] & 0xff;
			i++;
			offset += 4;
		}

		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = x << 1 | x >>> 31;
		}

		int a = this.digestH0;
		int b = this.digestH1;
		int c = this.digestH2;
		int d = this.digestH3;
		int e = this.digestH4;
		int t;

		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		this.digestH0 += a;
		this.digestH1 += b;
		this.digestH2 += c;
		this.digestH3 += d;
		this.digestH4 += e;
		this.digestBits += 512L;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit bit length at bytes 56..63. When the 0x80 marker pushes
	 * pos past 56, an extra block is needed. For example 23 buffered bytes give a 184-bit length
	 * in one block.
	 */
	private final void sha1Finish(byte[] out, int offset) {
		byte[] buf = this.block;
		if (buf != null) {
			int pos = this.blockLength;
			// The bit count is taken before padding, so it covers only the message bytes.
			long bits = this.digestBits + (pos << 3);
			buf[pos++] = -128;
			if (pos > 56) {
				while (pos < 64) {
					buf[pos++] = 0;
				}

				this.sha1Block(buf, 0);
				pos = 0;
			}

			while (pos < 56) {
				buf[pos++] = 0;
			}

			writeInt(buf, 56, (int) (bits >> 32));
			writeInt(buf, 60, (int) bits);
			this.sha1Block(buf, 0);
			this.block = null;
			this.words = null;
		}

		writeInt(out, offset, this.digestH0);
		writeInt(out, offset + 4, this.digestH1);
		writeInt(out, offset + 8, this.digestH2);
		writeInt(out, offset + 12, this.digestH3);
		writeInt(out, offset + 16, this.digestH4);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		this.sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * First tops up a partially filled block; whole 64-byte blocks are hashed straight from input.
	 * The remainder, which may be empty, is buffered. If the input is shorter than the free space,
	 * it is simply appended.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (this.blockLength > 0) {
			int free = 64 - this.blockLength;
			if (length >= free) {
				System.arraycopy(input, offset, this.block, this.blockLength, free);
				this.sha1Block(this.block, 0);
				this.blockLength = 0;
				offset += free;
				length -= free;
			}
		}

		while (length >= 64) {
			this.sha1Block(input, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(input, offset, this.block, this.blockLength, length);
		this.blockLength += length;
	}

	/**
	 * Returns null until licenseState reaches 1, even if a screen is showing.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : (licenseState < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void markUnlocked() {
		licenseState++;
	}

	/**
	 * Reads four bytes big-endian.
	 */
	private static int readInt(byte[] buf, int offset) {
		return (buf[offset] & 255) << 24 | (buf[offset + 1] & 255) << 16 | (buf[offset + 2] & 255) << 8 | buf[offset + 3] & 255;
	}

	/**
	 * Required first byte of the encrypted blob.
	 */
	private byte headerTag = 2;

	// 先用 SHA-1 派生密钥并以 RC4 解密，再校验末尾 20 字节的 SHA-1 摘要
	private byte[] decryptData(byte[] key, byte[] input) {
		// Blob layout: [0] tag, [1..8) salt, then ciphertext. The RC4 key is SHA-1 of the salt
		// followed by the key. The plaintext holds a size int, a marker int that must be -1, the
		// payload, and a trailing 20-byte SHA-1 of the 8 header bytes plus all plaintext before
		// it. For example a 6013-byte blob gives 6005 plaintext bytes and a 5977-byte payload.
		int length = input.length;
		// 36 is the minimum length: 8 header bytes, 8 size/marker bytes and the 20-byte digest.
		if (length >= 36 && input[0] == this.headerTag) {
			this.initSha1();
			this.sha1Update(input, 1, 7);
			this.sha1Update(key, 0, key.length);
			this.initRc4(this.sha1Digest());
			byte[] plain = new byte[length - 8];
			this.rc4Crypt(input, 8, plain, 0, length - 8);
			this.initSha1();
			this.sha1Update(input, 0, 8);
			this.sha1Update(plain, 0, length - 28);
			byte[] digest = this.sha1Digest();

			for (int i = 0; i < 20; i++) {
				if (digest[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}

			int size = readInt(plain, 0);
			int marker = readInt(plain, 4);
			// Sized by the stored size. If size is smaller than length - 36, the copy throws.
			byte[] output = new byte[size];
			if (marker == -1) {
				System.arraycopy(plain, 8, output, 0, length - 36);
				return output;
			}

			throw new IllegalArgumentException();
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from two decoded 8-character strings. Any failure returns null.
	 */
	private byte[] loadKey() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("e486hgf3").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("e:74=gcc").getBytes(), 0, key, 8, 8);
			return this.decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first 80 payload bytes become 20 decimal strings and the rest is decoded as the splash
	 * image. data is set to null afterwards. Any failure, including a null key result, destroys
	 * the MIDlet.
	 */
	private void loadData() {
		try {
			data = this.loadKey();
			int offset = 0;

			for (int i = 0; i < stringTable.length; ++i) {
				stringTable[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
				offset += 4;
			}

			this.splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (this.splashImage == null) {
				midlet.notifyDestroyed();
			}

		} catch (Exception e) {
			data = null;

			midlet.notifyDestroyed();
		}

	}

	/**
	 * Draws white text with a 1 px black outline by first drawing black copies shifted up, left,
	 * right and down.
	 */
	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		g.setColor(0);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(str, x, y, 20);
	}

	/**
	 * Calls onStart before onResume; run ignores any exception thrown here.
	 */
	public void callMidletHooks() throws Exception {
		((GameMIDlet) midlet).onStart();
		((GameMIDlet) midlet).onResume();
	}

	private void tick() {
	}

	/**
	 * Decrypts before setCurrent so the first paint already has the splash image. The timing
	 * thread starts only through startThread.
	 */
	public Game(MIDlet owner) {
		this.frameDelay = 64;
		this.runLimit = 2048L;
		elapsedTime = 0L;
		midlet = owner;
		this.loadData();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Time is counted in fixed frameDelay steps per shown frame, not measured, so the splash lasts
	 * 32 shown frames however long each one takes. While the canvas is hidden the loop spins
	 * without adding time.
	 */
	public void run() {
		while (elapsedTime < this.runLimit) {
			if (this.isShown()) {
				long start = System.currentTimeMillis();
				this.tick();
				this.repaint();
				this.serviceRepaints();
				int spent = (int) (System.currentTimeMillis() - start);
				if (spent < this.frameDelay) {
					try {
						Thread.sleep(this.frameDelay - spent);
					} catch (Exception e) {
					}
					elapsedTime += (long) this.frameDelay;
					continue;
				}
				elapsedTime += (long) this.frameDelay;
			}
		}

		// Runs only after the loop, so everything gated on licenseState stays disabled for the
		// whole splash.
		this.markUnlocked();
		try {
			this.callMidletHooks();
		} catch (Exception e) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Draws only while licenseState is below 1, filling black and centring the splash (anchor 3 is
	 * HCENTER|VCENTER). Each paint also decodes one more stringTable entry, up to 20.
	 */
	public void paint(Graphics g) {
		if (licenseState < 1) {
			if (this.paintCount < 20) {
				stringTable[this.paintCount] = this.decodeString(stringTable[this.paintCount]);
				++this.paintCount;
			}

			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(16777215);
			if (this.splashImage != null) {
				g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
			}
		}
	}

	/**
	 * Returns true when entry 18's hash, minus elapsedTime, differs from expectedHash18.
	 * verifyHash1 and verifyHash2 do the same for entries 0 and 2.
	 */
	public static boolean verifyHash0() {
		return expectedHash18 != hashString(stringTable[18]) - elapsedTime;
	}

	public static boolean verifyHash1() {
		return expectedHash0 != hashString(stringTable[0]) - elapsedTime;
	}

	public static boolean verifyHash2() {
		return expectedHash2 != hashString(stringTable[2]) - elapsedTime;
	}

	/**
	 * Starts at 0 and is raised once by run after the splash. Values of 1 or more enable
	 * resources, time and the displayable.
	 */
	private static int licenseState = 0;
	private static int expectedHash0 = 97839699;
	private static long expectedHash1 = 466668252L;
	private static int expectedHash2 = -49051994;
	private static long expectedHash3 = -2090542655L;
	private static int expectedHash4 = -2053660983;
	private static long expectedHash5 = -1882539868L;
	private static int expectedHash6 = -60365489;
	private static long expectedHash7 = -1757983097L;
	private static int expectedHash8 = -118945223;
	private static long expectedHash9 = 19526L;
	private static int expectedHash10 = 19545;
	private static long expectedHash11 = 977921326L;
	private static int expectedHash12 = 1328572833;
	private static long expectedHash13 = -1269604273L;
	private static int expectedHash14 = -113980183;
	private static long expectedHash15 = -126577053L;
	private static int expectedHash16 = 1064818462;
	private static long expectedHash17 = 2079371780L;
	private static int expectedHash18 = 19545;
	private static long expectedHash19 = 339317656L;

	static {
		// Twenty string slots and a fixed 6013-byte buffer for the encrypted blob.
		stringTable = new String[20];
		data = new byte[6013];

		// CRC-32 查找表
		crcTable = new int[256];
		// Builds the table for the reflected CRC-32 polynomial 0xedb88320, the CRC that PNG chunks
		// use.
		for (int i = 0; i < 256; i++) {
			int crc = i;
			int bit = 8;
			while (--bit >= 0) {
				if ((crc & 1) != 0) {
					crc = 0xedb88320 ^ crc >>> 1;
					continue;
				}
				crc >>>= 1;
			}
			crcTable[i] = crc;
		}

		try {
			// A single read call fills the buffer. On failure the bytes stay zero, so decryptData
			// rejects the tag and loadData ends the MIDlet.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(data);
			in.close();
		} catch (Exception e) {
		}

	}
}
