/*
 * Keeps game images in memory and records draw commands for later painting. Images named in
 * imageNames load lazily from "/images/<name>.png" into imageCache, along with up to three
 * transformed copies. Frame sets cut from sheets or loaded from "/images/map/" go into pages of
 * mapImageCache, addressed as page * 200 + slot. Each add method culls with isOnScreen against a
 * 240 by 320 window at TileMap.viewX/viewY. It writes one record into parallel arrays at nextSlot,
 * and recordObject then logs that slot in freeSlots and advances nextSlot. drawObject replays a
 * record by its type code, and images go through drawImageObject.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {

    public static Random random = new Random();

    public static final int MAX_SPRITES = 200;

    /**
     * A name's position is its image id, and each IMG_ constant must equal that position: IMG_LION
     * is 21, the 22nd name.
     */
    public static final String[] imageNames = {"country", "cp", "deadeff", "dizzy", "door", "ehf", "enemy_0", "enemy_1",
            "enemy_2", "enemy_3", "enemy_4", "frame", "full", "hiteffect", "house", "icon", "interface", "interlude",
            "item", "itemIcon", "light", "lion", "loading", "menu", "menu_shadow", "menubg", "midmenu", "money",
            "monternet", "music", "npc", "npc1", "npc2", "npc3", "num", "num1", "pet", "role", "rolebg", "rotate",
            "select", "sell", "sp", "statusIcon", "tent", "tiger", "to", "tree", "ready", "att_eff", "role_dead",
            "charbg", "add", "property", "char", "enemy_5", "fire", "talkIcon", "fog", "health", "dead_effect", "huo",
            "shandian", "npchead1", "npchead2", "npchead3", "npchead4", "npchead5", "npchead6", "npchead7"};

    // Indices into imageNames
    public static final byte IMG_COUNTRY = 0;
    public static final byte IMG_DEADEFF = 2;
    public static final byte IMG_DIZZY = 3;
    public static final byte IMG_DOOR = 4;
    public static final byte IMG_EHF = 5;
    public static final byte IMG_ENEMY_0 = 6;
    public static final byte IMG_ENEMY_1 = 7;
    public static final byte IMG_ENEMY_2 = 8;
    public static final byte IMG_ENEMY_3 = 9;
    public static final byte IMG_ENEMY_4 = 10;
    public static final byte IMG_FRAME = 11;
    public static final byte IMG_HITEFFECT = 13;
    public static final byte IMG_HOUSE = 14;
    public static final byte IMG_ICON = 15;
    public static final byte IMG_INTERFACE = 16;
    public static final byte IMG_INTERLUDE = 17;
    public static final byte IMG_ITEM = 18;
    public static final byte IMG_ITEM_ICON = 19;
    public static final byte IMG_LIGHT = 20;
    public static final byte IMG_LION = 21;
    public static final byte IMG_LOADING = 22;
    public static final byte IMG_MENU = 23;
    public static final byte IMG_MENU_SHADOW = 24;
    public static final byte IMG_MENUBG = 25;
    public static final byte IMG_MIDMENU = 26;
    public static final byte IMG_MONEY = 27;
    public static final byte IMG_NPC = 30;
    public static final byte IMG_NPC1 = 31;
    public static final byte IMG_NPC2 = 32;
    public static final byte IMG_NPC3 = 33;
    public static final byte IMG_NUM = 34;
    public static final byte IMG_NUM1 = 35;
    public static final byte IMG_PET = 36;
    public static final byte IMG_ROLE = 37;
    public static final byte IMG_ROLEBG = 38;
    public static final byte IMG_ROTATE = 39;
    public static final byte IMG_SELECT = 40;
    public static final byte IMG_SELL = 41;
    public static final byte IMG_STATUS_ICON = 43;
    public static final byte IMG_TENT = 44;
    public static final byte IMG_TIGER = 45;
    public static final byte IMG_TO = 46;
    public static final byte IMG_TREE = 47;
    public static final byte IMG_READY = 48;
    public static final byte IMG_ATT_EFF = 49;
    public static final byte IMG_ROLE_DEAD = 50;
    public static final byte IMG_CHARBG = 51;
    public static final byte IMG_ADD = 52;
    public static final byte IMG_PROPERTY = 53;
    public static final byte IMG_CHAR = 54;
    public static final byte IMG_ENEMY_5 = 55;
    public static final byte IMG_FIRE = 56;
    public static final byte IMG_TALK_ICON = 57;
    public static final byte IMG_FOG = 58;
    public static final byte IMG_HEALTH = 59;
    public static final byte IMG_DEAD_EFFECT = 60;
    public static final byte IMG_HUO = 61;
    public static final byte IMG_SHANDIAN = 62;
    public static final byte IMG_NPCHEAD1 = 63;
    public static final byte IMG_NPCHEAD2 = 64;
    public static final byte IMG_NPCHEAD3 = 65;
    public static final byte IMG_NPCHEAD4 = 66;
    public static final byte IMG_NPCHEAD5 = 67;
    public static final byte IMG_NPCHEAD6 = 68;
    public static final byte IMG_NPCHEAD7 = 69;

    /**
     * Equal to Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    public static final int ANCHOR_TOP_LEFT = 20;

    /**
     * Equal to Graphics.BOTTOM | Graphics.LEFT (32 | 4).
     */
    public static final int ANCHOR_BOTTOM_LEFT = 36;

    // One entry per image name, each holding the four transformed variants
    private static Image[][] imageCache = new Image[imageNames.length][4];
    private static Image[] slotImages = new Image[imageNames.length];
    /**
     * Ten pages of frames; each frame holds four variants indexed by DIRECTION_0 to DIRECTION_3.
     */
    private static Image[][][] mapImageCache = new Image[10][][];

    /**
     * The DIRECTION values index the variant column: 0 is the original, 1 a horizontal mirror, 2 a
     * vertical flip and 3 a 180 degree rotation.
     */
    public static final byte DIRECTION_0 = 0;

    public static final byte DIRECTION_1 = 1;

    public static final byte DIRECTION_2 = 2;

    public static final byte DIRECTION_3 = 3;

    /**
     * These values double as record type codes; STATE_5 marks an image record in drawObject.
     */
    public static final byte STATE_0 = 0;

    public static final byte STATE_1 = 1;

    public static final byte STATE_2 = 2;

    public static final byte STATE_3 = 3;

    public static final byte STATE_4 = 4;

    public static final byte STATE_5 = 5;

    public static final int MAX_OBJECTS = 200;

    /**
     * Slot for the next record; it wraps to 0 after 199, so the oldest record's slot is reused.
     */
    static int nextSlot = 0;

    /**
     * Holds the slots in the order they were recorded; freeCount counts the valid entries.
     */
    public static int[] freeSlots = new int[MAX_OBJECTS];

    public static short freeCount = 0;

    /**
     * frameX, frameY, frameW and frameH hold, for image records, the clip rectangle inside the
     * source image.
     */
    static short[] frameX = new short[MAX_OBJECTS];

    static short[] frameY = new short[MAX_OBJECTS];

    static short[] frameW = new short[MAX_OBJECTS];

    static short[] frameH = new short[MAX_OBJECTS];

    static short[] posX = new short[MAX_OBJECTS];

    static short[] posY = new short[MAX_OBJECTS];

    /**
     * For shapes these hold width and height, but for lines (type 3) they are the end point passed
     * to drawLine.
     */
    static short[] shapeW = new short[MAX_OBJECTS];

    static short[] shapeH = new short[MAX_OBJECTS];

    /**
     * For rounded rectangles these are the corner arc sizes; for arcs (type 2) they are the start
     * angle and arc angle in degrees.
     */
    static short[] arcWidth = new short[MAX_OBJECTS];

    static short[] arcHeight = new short[MAX_OBJECTS];

    /**
     * addFilledObject writes its layer argument into this same array.
     */
    static short[] timeout = new short[MAX_OBJECTS];

    /**
     * Values below 200 index imageNames; 200 and above are frame ids read through getFrame.
     */
    static short[] imageId = new short[MAX_OBJECTS];

    static int[] anchor = new int[MAX_OBJECTS];

    static byte[] transform = new byte[MAX_OBJECTS];

    static boolean[] filled = new boolean[MAX_OBJECTS];

    static int[] color = new int[MAX_OBJECTS];

    static String[] text = new String[MAX_OBJECTS];

    /**
     * Type codes read by drawObject: 0 is a rounded rectangle, 1 a rectangle, 2 an arc, 3 a line,
     * 4 text and 5 an image.
     */
    static byte[] type = new byte[MAX_OBJECTS];

    public static final byte SPRITE_KIND_ZERO_ALT = 0;

    /**
     * Loads only the base variant in column 0; if loadImage returns null, the slot stays empty and
     * the load is retried on the next call.
     */
    public static Image getImage(int index) {
        Image image = imageCache[index][0];
        if ( image == null) {
            imageCache[index][0] = loadImage(imageNames[index]);
            image = imageCache[index][0];
        }
        return image;
    }

    public static Image mirrorHorizontal(Image source) {
        // Transform 2 is Sprite.TRANS_MIRROR, which mirrors left to right.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), 2);
    }

    public static Image flipVertical(Image source) {
        // Transform 1 is Sprite.TRANS_MIRROR_ROT180, which gives an upside-down copy.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), 1);
    }

    public static Image rotate180(Image source) {
        // Transform 3 is Sprite.TRANS_ROT180.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), 3);
    }

    /**
     * Each variant is built from the base image once and kept in its column; a transform outside 0
     * to 3 throws ArrayIndexOutOfBoundsException at the cache lookup.
     */
    public static Image getTransformedImage( int index, int transform) {
        Image image = getImage(index);

        if (imageCache[index][transform] == null) {
            switch (transform) {
                // Column 0 is already filled by getImage, so this case is reached only when the
                // base failed to load, and null is returned.
                case DIRECTION_0:
                    return image;
                case DIRECTION_1:
                    imageCache[index][transform] = mirrorHorizontal(image);
                    break;
                case DIRECTION_2:
                    imageCache[index][transform] = flipVertical(image);
                    break;
                case DIRECTION_3:
                    imageCache[index][transform] = rotate180(image);
                    break;
            }

        }

        return imageCache[index][transform];
    }

    // Frame ids encode page * 200 + slot
    public static Image getFrame(int frameIndex, int transform) {
        // For example, frame id 437 gives page 2 and slot 37; drawImageObject only sends ids of
        // 200 and above here, so page 0 is not reached from there.
        int pageIndex = frameIndex / 200;
        int slot = frameIndex % 200;

        return mapImageCache[pageIndex][slot][transform];
    }

    /**
     * Replaces the whole page with one entry per name, read from "/images/map/<name>.png". A file
     * that fails to load leaves its four variants null while the rest still load. The result is
     * always null, so callers read frames through getFrame.
     */
    public static Image[] loadMapImages(String[] names, int pageIndex) {
        mapImageCache[pageIndex] = null;

        mapImageCache[pageIndex] = new Image[names.length][4];

        for (int index = 0; index < names.length; index++) {
            try {
                mapImageCache[pageIndex][index][0] = Image.createImage(new StringBuffer().append("/images/map/").append(names[index]).append(".png").toString());
                mapImageCache[pageIndex][index][1] = mirrorHorizontal(mapImageCache[pageIndex][index][0]);
                mapImageCache[pageIndex][index][2] = flipVertical(mapImageCache[pageIndex][index][0]);
                mapImageCache[pageIndex][index][3] = rotate180(mapImageCache[pageIndex][index][0]);
            } catch (IOException ex) {
            }
        }

        return null;
    }

    public static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Any failure is printed and turns into null, which getImage leaves uncached.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each rect is {x, y, w, h} in unsigned bytes, so coordinates run from 0 to 255. Every region
     * becomes a frame in the page with all four variants built at once. The sheet's own cache row
     * is then emptied, so a later getImage reloads it from its file.
     */
    public static void loadSpriteFrames( int imageIndex, byte[][] rects, int pageIndex) {
        mapImageCache[pageIndex] = new Image[rects.length][4];

        for (int index = 0; index < rects.length; index++) {
            mapImageCache[pageIndex][index][0] = Image.createImage(getImage(imageIndex), 
                    toUnsigned(rects[index][0]), toUnsigned(rects[index][1]), toUnsigned(rects[index][2]), toUnsigned(rects[index][3]), 0);
            mapImageCache[pageIndex][index][1] = mirrorHorizontal(mapImageCache[pageIndex][index][0]);
            mapImageCache[pageIndex][index][2] = flipVertical(mapImageCache[pageIndex][index][0]);
            mapImageCache[pageIndex][index][3] = rotate180(mapImageCache[pageIndex][index][0]);
        }

        clearImageSlot( imageIndex);
    }

    /**
     * Cuts frames the same way as loadSpriteFrames but from a supplied image, leaving imageCache
     * untouched.
     */
    public static void loadSpriteFramesFrom( Image source, byte[][] rects, int pageIndex) {
        mapImageCache[pageIndex] = new Image[rects.length][4];

        for (int index = 0; index < rects.length; index++) {
            mapImageCache[pageIndex][index][0] = Image.createImage(source,
                    toUnsigned(rects[index][0]), toUnsigned(rects[index][1]), toUnsigned(rects[index][2]), toUnsigned(rects[index][3]), 0);
            mapImageCache[pageIndex][index][1] = mirrorHorizontal(mapImageCache[pageIndex][index][0]);
            mapImageCache[pageIndex][index][2] = flipVertical(mapImageCache[pageIndex][index][0]);
            mapImageCache[pageIndex][index][3] = rotate180(mapImageCache[pageIndex][index][0]);
        }

        source = null;
    }

    /**
     * True once a page is loaded, and false again after clearAllCaches for any page but 2.
     */
    public static boolean hasFrames(int pageIndex) {
        return mapImageCache[pageIndex] != null;
    }

    /**
     * Putting in a fresh row of four nulls makes the next getImage or getTransformedImage load the
     * image again.
     */
    public static void clearImageSlot( int index) {
        imageCache[index] = null;
        imageCache[index] = new Image[4];
    }

    public static void clearImageSlots() {
        for (int index = 0; index < imageCache.length; index++) {
            clearImageSlot(index);
        }
    }

    /**
     * Empties every image row and every frame page except page 2.
     */
    public static void clearAllCaches() {
        for (int index = 0; index < imageCache.length; index++) {
            clearImageSlot(index);
        }

        for (int index = 0; index < mapImageCache.length; index++) {
            // Page 2 is kept; any other page must be loaded again before getFrame reads it, or the
            // lookup throws NullPointerException.
            if (index != 2) {
                mapImageCache[index] = null;
            }
        }
    }

    /**
     * Text is not culled. kind becomes the record's type, so 4 is needed for drawObject to draw it
     * as text; x and y are cut to short.
     */
    public static void addTextObject(byte kind, String content, int x, int y, int anchor, int color, int timeout) {
        SpriteManager.text[nextSlot] = content;
        SpriteManager.type[nextSlot] = kind;

        posX[nextSlot] = (short) x;
        posY[nextSlot] = (short) y;

        SpriteManager.anchor[nextSlot] = anchor;
        SpriteManager.color[nextSlot] = color;
        SpriteManager.timeout[nextSlot] = (short) timeout;

        recordObject();
    }

    /**
     * Stores a shape with arc values, fitting types 0 and 2, and only if isOnScreen accepts its
     * box.
     */
    public static void addRectObject(byte shapeType, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled, int anchor, int color, int timeout) {
        if (isOnScreen(x, y, width, height, anchor)) {
            SpriteManager.type[nextSlot] = (byte) shapeType;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeW[nextSlot] = (short) width;
            shapeH[nextSlot] = (short) height;
            SpriteManager.arcWidth[nextSlot] = (short) arcWidth;
            SpriteManager.arcHeight[nextSlot] = (short) arcHeight;
            SpriteManager.filled[nextSlot] = filled;
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.color[nextSlot] = color;
            SpriteManager.timeout[nextSlot] = (short) timeout;

            recordObject();
        }
    }

    /**
     * Writes no arc values, so the slot keeps those of whatever record held it before.
     */
    public static void addFilledObject(byte shapeType, int x, int y, int width, int height, boolean filled, int anchor, int color, int layer) {
        if (isOnScreen(x, y, width, height, anchor)) {
            SpriteManager.type[nextSlot] = (byte) shapeType;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeW[nextSlot] = (short) width;
            shapeH[nextSlot] = (short) height;

            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.color[nextSlot] = color;
            SpriteManager.filled[nextSlot] = filled;
            SpriteManager.timeout[nextSlot] = (short) layer;

            recordObject();
        }
    }

    /**
     * Writes neither filled nor arc values; for a line (type 3), width and height carry the end
     * point, which isOnScreen still reads as a size.
     */
    public static void addShapeObject(byte shapeType, int x, int y, int width, int height, int anchor, int color, int timeout) {
        if (isOnScreen(x, y, width, height, anchor)) {
            SpriteManager.type[nextSlot] = (byte) shapeType;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeW[nextSlot] = (short) width;
            shapeH[nextSlot] = (short) height;
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.color[nextSlot] = color;
            SpriteManager.timeout[nextSlot] = (short) timeout;

            recordObject();
        }
    }

    /**
     * Uses the whole image as the clip. Every getImage call after the first returns the cached
     * base, and imageIndex must be below imageNames.length.
     */
    public static void addImageObject(int imageIndex, int x, int y, int anchor, byte transform, int timeout) {
        if (isOnScreen(x, y, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchor)) {
            SpriteManager.imageId[nextSlot] = (short) imageIndex;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            frameX[nextSlot] = 0;
            frameY[nextSlot] = 0;
            frameW[nextSlot] = (short) getImage(imageIndex).getWidth();
            frameH[nextSlot] = (short) getImage(imageIndex).getHeight();

            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.timeout[nextSlot] = (short) timeout;
            type[nextSlot] = STATE_5;

            recordObject();
        }
    }

    /**
     * Culling uses the clip size rather than the full image size.
     */
    public static void addClippedImageObject(int imageIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, byte transform, int timeout) {
        if (isOnScreen(x, y, clipWidth, clipHeight, anchor)) {
            SpriteManager.imageId[nextSlot] = (short) imageIndex;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            frameX[nextSlot] = (short) clipX;
            frameY[nextSlot] = (short) clipY;
            frameW[nextSlot] = (short) clipWidth;
            frameH[nextSlot] = (short) clipHeight;

            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.timeout[nextSlot] = (short) timeout;
            type[nextSlot] = STATE_5;

            recordObject();
        }
    }

    public static void addImageObjectBytes(int imageIndex, int x, int y, byte[] clip, int anchor, byte transform, int timeout) {
        // Clip bytes are widened with toUnsigned as in loadSpriteFrames, so they cover 0 to 255.
        if (isOnScreen(x, y, toUnsigned(clip[2]), toUnsigned(clip[3]), anchor)) {
            SpriteManager.imageId[nextSlot] = (short) imageIndex;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            frameX[nextSlot] = (short) toUnsigned(clip[0]);
            frameY[nextSlot] = (short) toUnsigned(clip[1]);
            frameW[nextSlot] = (short) toUnsigned(clip[2]);
            frameH[nextSlot] = (short) toUnsigned(clip[3]);

            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.timeout[nextSlot] = (short) timeout;
            type[nextSlot] = STATE_5;

            recordObject();
        }
    }

    /**
     * shapeData is {x, y, w, h}, stored without conversion, so negative values stay negative.
     */
    public static void addImageObjectShorts(int imageIndex, int x, int y, short[] shapeData, int anchor, byte transform, int timeout) {
        if (isOnScreen(x, y, shapeData[2], shapeData[3], anchor)) {
            SpriteManager.imageId[nextSlot] = (short) imageIndex;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            frameX[nextSlot] = shapeData[0];
            frameY[nextSlot] = shapeData[1];
            frameW[nextSlot] = shapeData[2];
            frameH[nextSlot] = shapeData[3];
            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.timeout[nextSlot] = (short) timeout;
            type[nextSlot] = STATE_5;

            recordObject();
        }
    }

    /**
     * The ints are cut to short, so values beyond ±32767 wrap.
     */
    public static void addImageObjectInts(int imageIndex, int x, int y, int[] clip, int anchor, byte transform, int timeout) {
        if (isOnScreen(x, y, clip[2], clip[3], anchor)) {
            SpriteManager.imageId[nextSlot] = (short) imageIndex;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            frameX[nextSlot] = (short) clip[0];
            frameY[nextSlot] = (short) clip[1];
            frameW[nextSlot] = (short) clip[2];
            frameH[nextSlot] = (short) clip[3];

            SpriteManager.anchor[nextSlot] = anchor;
            SpriteManager.transform[nextSlot] = transform;
            SpriteManager.timeout[nextSlot] = (short) timeout;
            type[nextSlot] = STATE_5;

            recordObject();
        }
    }

    public static void drawImageObject( Graphics g, int imageIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, int transform) {
        Image image;

        // Ids of MAX_OBJECTS (200) or more are page * 200 + slot frame ids; smaller ones index
        // imageNames.
        if (imageIndex >= MAX_OBJECTS) {
            image = getFrame(imageIndex, transform);
        } else {
            image = getTransformedImage(imageIndex, transform);
        }

        // A transformed image is a flipped copy of the source, so the clip given in source
        // coordinates is reflected. For example, with width 100, a clip at x 10 and width 20 under
        // DIRECTION_1 starts at 100 - 30 = 70.
        switch (transform) {
            case DIRECTION_1:
                clipX = (image.getWidth() - (clipX + clipWidth));
                break;
            case DIRECTION_2:
                clipY = (image.getHeight() - (clipY + clipHeight));
                break;
            case DIRECTION_3:
                clipX = (image.getWidth() - (clipX + clipWidth));
                clipY = (image.getHeight() - (clipY + clipHeight));
                break;
        }

        // Each case clips to the destination rectangle set by the anchor and draws the whole image
        // shifted so the clip region lands in it. With TOP_LEFT, x 50 and clipX 70, the image is
        // drawn at -20, so its columns 70 to 89 fill 50 to 69. An anchor not listed here draws
        // nothing.
        switch (anchor) {
            case ANCHOR_TOP_LEFT:
                g.setClip(x, y, clipWidth, clipHeight);
                g.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
                break;
            case ANCHOR_BOTTOM_LEFT:
                g.setClip(x, y - clipHeight, clipWidth, clipHeight);
                g.drawImage(image, x - clipX, y - (clipY + clipHeight), Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.TOP | Graphics.RIGHT:
                g.setClip(x - clipWidth, y, clipWidth, clipHeight);
                g.drawImage(image, x - (clipX + clipWidth), y - clipY, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                g.setClip(x - (clipWidth >>> 1), y, clipWidth, clipHeight);
                g.drawImage(image, x - (clipX + (clipWidth >>> 1)), y - clipY, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                g.setClip(x - (clipWidth >>> 1), y - clipHeight, clipWidth, clipHeight);
                g.drawImage(image, x - (clipX + (clipWidth >>> 1)), y - (clipY + clipHeight), Graphics.LEFT | Graphics.TOP);
                break;
            case Graphics.VCENTER | Graphics.HCENTER:
                g.setClip(x - (clipWidth >>> 1), y - (clipHeight >>> 1), clipWidth, clipHeight);
                g.drawImage(image, x - (clipX + (clipWidth >>> 1)), y - (clipY + (clipHeight >>> 1)), Graphics.LEFT | Graphics.TOP);
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                g.setClip(x - clipWidth, y - clipHeight, clipWidth, clipHeight);
                g.drawImage(image, x - (clipX + clipWidth), y - (clipY + clipHeight), Graphics.LEFT | Graphics.TOP);
                break;
        }
        // The clip is reset to the 240 by 320 window at the view origin, which later drawing
        // depends on.
        g.setClip(TileMap.viewX, TileMap.viewY, 240, 320);
    }

    /**
     * Only the two left anchors are tested against the window; the other listed anchors always
     * pass, and any unlisted anchor returns false, so such records are never added.
     */
    public static final boolean isOnScreen( int x, int y, int width, int height, int anchor) {
        switch (anchor) {
            case ANCHOR_TOP_LEFT:
                // Accepts a box that overlaps the window: with viewX 0, x -10 and width 20, -10 >
                // -20 holds, so the box counts as visible.
                if ((x - TileMap.viewX > -width) && (x - TileMap.viewX < 240) && (y - TileMap.viewY > -height) && (y - TileMap.viewY < 320)) {
                    return true;
                }
                break;
            case Graphics.TOP | Graphics.RIGHT:
            case Graphics.TOP | Graphics.HCENTER:
                return true;
            case Graphics.VCENTER | Graphics.HCENTER:
                return true;
            case ANCHOR_BOTTOM_LEFT:
                // Here y is the bottom edge; it must lie below the window's top and less than 320
                // + height under it.
                if ((x - TileMap.viewX > -width) && (x - TileMap.viewX < 240) && (y - TileMap.viewY > 0) && (y - TileMap.viewY < 320 + height)) {
                    return true;
                }
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                return true;
            case Graphics.BOTTOM | Graphics.RIGHT:
                return true;
        }
        return false;
    }

    public static int toUnsigned(byte value) {
        // For example, byte -56 becomes 200.
        return value < 0 ? value + 256 : value;
    }

    /**
     * Each y is a bottom edge, and the top is y - h; the tests are inclusive, so touching edges
     * count. For a at (0, 10) and b at (5, 20), both 5 by 5, the tops are 5 and 15. Since 15 <= 5
     * + 5 fails, the result is false.
     */
    public static boolean rectsOverlap( int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int aTop = ay - ah;
        int bTop = by - bh;
        return ax <= bx + bw && bx <= ax + aw && aTop <= bTop + bh && bTop <= aTop + ah;
    }

    public static boolean collides(GameObject a, GameObject b) {
        // The GameObject fields pass straight to rectsOverlap, so posY is taken as the bottom
        // edge.
        if (rectsOverlap(a.posX, a.posY, a.width, a.height, b.posX, b.posY, b.width, b.height)) {
            return true;
        }
        return false;
    }

    public static void drawText(Graphics g, String content, int x, int y, int anchor, int color) {
        // Only color 16776960 (0xFFFF00) draws two-tone. Rows y to y + 7 use RGB 255,180,21, then
        // from y + 8 the string is drawn again in 217,128,0 over the lower part, and the clip is
        // reset to the view.
        if (color != 16776960) {
            g.setColor(color);
            g.drawString(content, x, y, anchor);
        } else {
            g.setClip(TileMap.viewX, y, 240, 20);
            g.setColor(255, 180, 21);
            g.drawString(content, x, y, anchor);
            g.setClip(TileMap.viewX, y + 8, 240, 20);
            g.setColor(217, 128, 0);
            g.drawString(content, x, y, anchor);
            g.setClip(TileMap.viewX, TileMap.viewY, 240, 320);
        }
    }

    /**
     * Must run after a record's fields are written, since it moves nextSlot. The 201st record
     * reuses slot 0.
     */
    private static void recordObject() {
        freeSlots[freeCount++] = nextSlot;

        if (++nextSlot == MAX_OBJECTS) {
            nextSlot = 0;
        }
    }

    public static void drawObject( Graphics g, int index) {
        switch (type[index]) {
            case 0: // Rounded rectangle
                int y = posY[index];
                // Any anchor other than TOP | LEFT treats posY as the bottom edge; posX is always
                // the left edge.
                if (anchor[index] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[index] - shapeH[index];
                }

                g.setColor(color[index]);
                if (filled[index]) {
                    g.fillRoundRect(posX[index], y, shapeW[index], shapeH[index], arcWidth[index], arcHeight[index]);
                } else {
                    g.drawRoundRect(posX[index], y, shapeW[index], shapeH[index], arcWidth[index], arcHeight[index]);
                }
                break;
            case 1: // Rectangle
                y = posY[index];
                if (anchor[index] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[index] - shapeH[index];
                }

                g.setColor(color[index]);
                if (filled[index]) {
                    g.fillRect(posX[index], y, shapeW[index], shapeH[index]);
                } else {
                    g.drawRect(posX[index], y, shapeW[index], shapeH[index]);
                }
                break;
            case 2: // Arc
                y = posY[index];
                if (anchor[index] != ANCHOR_TOP_LEFT) {
                    y = posY[index] - shapeH[index];
                }

                g.setColor(color[index]);
                if (filled[index]) {
                    g.fillArc(posX[index], y, shapeW[index], shapeH[index], arcWidth[index], arcHeight[index]);
                } else {
                    g.drawArc(posX[index], y, shapeW[index], shapeH[index], arcWidth[index], arcHeight[index]);
                }
                break;
            case 3: // Line
                g.setColor(color[index]);
                // shapeW and shapeH serve as the line's end point, not as a size.
                g.drawLine(posX[index], posY[index], shapeW[index], shapeH[index]);
                break;
            case 4: // Text
                drawText(g, text[index], posX[index], posY[index], anchor[index], color[index]);
                break;
            case 5: // Image
                // The record's frame and transform pass through; drawImageObject resets the clip
                // afterwards.
                drawImageObject(g, imageId[index], posX[index], posY[index], frameX[index], frameY[index], frameW[index], frameH[index], anchor[index], transform[index]);
                break;
        }

    }

    /**
     * For example, value 5 with bit 2 gives (5 >> 2) & 1 = 1, so the result is true.
     */
    public static boolean testBit(short value, byte bit) {
        return (value >> bit & 1) == 1;
    }


} //SpriteManager
