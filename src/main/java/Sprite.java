/*
 * Loads composite sprites from resource files and draws them one frame at a time. readSprites
 * parses a sprite description, loads the image sheets it names, and builds each sheet's clip table
 * (four bytes per clip: height, width, source x, source y) and the frames' part lists; every
 * sprite from one file shares those arrays. loadSprite reads a file only once per key and
 * registers its sprites in the static sprites table, and getSprite hands out either that shared
 * instance or a copy with its own frame cursor. drawAnchored pastes a frame's parts onto one image
 * on first use, caches it per frame, and draws it with (x, y) as the bottom-centre point.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Names of sprite files already read into the static sprites table; a file read into a
     * caller's table is never recorded here.
     */
    public static Hashtable loadedKeys = new Hashtable();
    public static Hashtable sprites = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    public static Hashtable namedImages = new Hashtable();
    private static Hashtable bitmapCache = new Hashtable();
    public Image[] images = null;
    public byte[][] clips;
    /**
     * frameParts[frame][part] is six bytes: sheet index, low and high byte of the clip's offset
     * into that sheet's clip table, x and y offset, and a transform code passed on to Gfx.
     */
    public byte[][][] frameParts;
    /**
     * Composited image for each frame, built lazily by drawAnchored. getSprite never copies it, so
     * each copy builds its own.
     */
    public Image[] frameImages = null;
    /**
     * 1 when both flag bytes read for the frame were zero, else 0; nothing in this class reads it.
     */
    public byte[] frameFlags;
    public byte frame;
    public byte frameCount;
    public boolean mirrored = false;
    private Graphics drawTarget = null;

    Sprite() {
    }

    /**
     * The name argument is ignored; only the per-frame arrays are sized, and readSprites fills
     * them.
     */
    private Sprite(String name, byte frameCount) {
        this.frameCount = frameCount;
        this.frameParts = new byte[frameCount][][];
        this.frameFlags = new byte[frameCount];
    }

    /**
     * A copy shares the image, clip and part arrays with the registered sprite but starts at frame
     * 0, unmirrored and with an empty frame image cache, so advancing its frame leaves the shared
     * instance alone.
     */
    public static Sprite getSprite(String keyName, boolean asCopy) {
        Sprite cached = (Sprite)sprites.get(keyName);
        if (asCopy) {
            if (cached == null) {
                return null;
            } else {
                Sprite copy = new Sprite();
                copy.images = cached.images;
                copy.clips = cached.clips;
                copy.frameParts = cached.frameParts;
                copy.frameFlags = cached.frameFlags;
                copy.frameCount = cached.frameCount;
                return copy;
            }
        } else {
            return cached;
        }
    }

    /**
     * keyName is the file name, but the result is looked up under keyName in the static sprites
     * table, so it is non-null only when the file defines a sprite with that same key; the "arrow"
     * file, for example, is fetched as "arrowup" and "arrowdown" afterwards.
     */
    public static Sprite loadSprite(String keyName, Hashtable differentTarget, boolean asCopy, byte spriteVariant) {
        try {
            if (loadedKeys.containsKey(keyName)) {
                return getSprite(keyName, asCopy);
            } else {
                readSprites(new DataInputStream(Sprite.class.getResourceAsStream(new StringBuffer("/sprite/").append(keyName).append(".dat").toString())), differentTarget, spriteVariant);
                // Only files read into the static table are marked as loaded, so a file read into
                // another table is read again on the next call.
                if (differentTarget == null) {
                    loadedKeys.put(keyName, "");
                }

                return getSprite(keyName, asCopy);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Nulls the arrays of every registered sprite, so code still holding one of them (not a copy,
     * whose fields are separate references) must not draw it again; namedImages is left as it is.
     */
    public static void clearAll() {
        loadedKeys.clear();
        imageCache.clear();
        bitmapCache.clear();
        Enumeration elements = sprites.elements();

        while(elements.hasMoreElements()) {
            Sprite sprite;
            (sprite = (Sprite)elements.nextElement()).clips = null;
            sprite.frameFlags = null;
            sprite.images = null;
            sprite.frameParts = null;
        }

        sprites.clear();
        System.gc();
    }

    public final void setFrame(byte frame) {
        this.frame = frame;
    }

    /**
     * Wraps to 0 after the last frame, e.g. with frameCount 3 it runs 0, 1, 2, 0; advanceFrame has
     * no wrap and can leave frame out of range.
     */
    public final void nextFrame() {
        ++this.frame;
        this.frame = this.frame == this.frameCount ? 0 : this.frame;
    }

    public final void advanceFrame() {
        ++this.frame;
    }

    public final byte getFrame() {
        return this.frame;
    }

    public final void drawAnchored(int x, int y, Graphics graphics) {
        try {
            if (this.frameImages == null) {
                this.frameImages = new Image[this.frameParts.length];
            }

            if (this.frameImages[this.frame] == null) {
                byte[][] parts = this.frameParts[this.frame];
                int partsLen = parts.length;
                byte minX = 0;
                int maxX = 0;
                byte topY = 0;

                // bounding box of all parts of this frame
                for(int p = 0; p < partsLen; ++p) {
                    // Only the clip's height and width are needed here; the offset is the clip
                    // index times four, rebuilt from the two stored bytes.
                    byte sheet = parts[p][0];
                    int offset = parts[p][1] & 255 | (parts[p][2] & 255) << 8;
                    byte height = this.clips[sheet][offset++];
                    byte width = this.clips[sheet][offset];
                    byte partX = parts[p][3];
                    byte partY = parts[p][4];
                    // For transform codes -4 and -6 the clip's height is taken as its on-screen
                    // width.
                    if (parts[p][5] == -4 || parts[p][5] == -6) {
                        width = height;
                    }

                    if (p == 0) {
                        minX = partX;
                        maxX = partX + width;
                        topY = partY;
                    }

                    minX = partX <= minX ? partX : minX;
                    maxX = partX + width >= maxX ? partX + width : maxX;
                    topY = partY <= topY ? partY : topY;
                }

                // Part y offsets are measured up from the sprite's foot, so the image height is
                // the distance from the highest part to that foot, e.g. topY -30 gives 30.
                int imageHeight = 0 - topY;
                // The width is twice the larger reach from the centre line, keeping the centre in
                // the middle: minX -10 and maxX 14 sum to 4, so the width is 28, and with minX -16
                // the width is 32.
                if (minX + maxX > 0) {
                    this.frameImages[this.frame] = Gfx.createImage(maxX << 1, imageHeight);
                } else {
                    this.frameImages[this.frame] = Gfx.createImage(0 - minX << 1, imageHeight);
                }

                this.drawTarget = this.frameImages[this.frame].getGraphics();
                // fill with the key colour that is made transparent afterwards
                this.drawTarget.setColor(-65281);
                this.drawTarget.fillRect(0, 0, this.frameImages[this.frame].getWidth(), this.frameImages[this.frame].getHeight());
                // Parts are placed relative to the horizontal centre and the bottom edge; with
                // width 28 and height 30, a part at (-10, -30) lands at (4, 0).
                int centerX = this.frameImages[this.frame].getWidth() >> 1;
                int originY = imageHeight;

                try {
                    for(int p = 0; p < partsLen; ++p) {
                        byte sheet = parts[p][0];
                        int offset = parts[p][1] & 255 | (parts[p][2] & 255) << 8;
                        byte height = this.clips[sheet][offset++];
                        byte width = this.clips[sheet][offset++];
                        int srcX = toUnsigned(this.clips[sheet][offset++]);
                        int srcY = toUnsigned(this.clips[sheet][offset]);
                        int partX = parts[p][3] + centerX;
                        int partY = parts[p][4] + originY;
                        Gfx.drawRegion(this.images[sheet], srcX, srcY, width, height, parts[p][5], false, partX, partY, this.drawTarget);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Runs even when drawing a part threw, so a partly drawn frame is still cached and
                // not rebuilt.
                this.frameImages[this.frame] = Gfx.makeTransparent(this.frameImages[this.frame], -65281);
            }

            if (this.frameImages[this.frame] == null) {
                return;
            }

            // Mirrored frames are positioned with the width of frame 0 instead of their own,
            // working it out again from the parts when frame 0 has not been composited yet.
            if (this.mirrored) {
                int frameWidth;
                if (this.frameImages[0] == null) {
                    byte[][] parts = this.frameParts[0];
                    int partsLen = parts.length;
                    byte minX = 0;
                    int maxX = 0;

                    for(int p = 0; p < partsLen; ++p) {
                        byte sheet = parts[p][0];
                        int offset = parts[p][1] & 255 | (parts[p][2] & 255) << 8;
                        byte height = this.clips[sheet][offset++];
                        byte width = this.clips[sheet][offset];
                        byte partX = parts[p][3];
                        if (parts[p][5] == -4 || parts[p][5] == -6) {
                            width = height;
                        }

                        if (p == 0) {
                            minX = partX;
                            maxX = partX + width;
                        }

                        minX = partX <= minX ? partX : minX;
                        maxX = partX + width >= maxX ? partX + width : maxX;
                    }

                    if (minX + maxX > 0) {
                        frameWidth = maxX << 1;
                    } else {
                        frameWidth = 0 - minX << 1;
                    }
                } else {
                    frameWidth = this.frameImages[0].getWidth();
                }

                Gfx.drawRegion(this.frameImages[this.frame], 0, 0, this.frameImages[this.frame].getWidth(), this.frameImages[this.frame].getHeight(), -1, this.mirrored, x - (frameWidth >> 1), y - this.frameImages[this.frame].getHeight(), graphics);
                return;
            }

            // The image's bottom-centre lands on (x, y).
            graphics.drawImage(this.frameImages[this.frame], x - (this.frameImages[this.frame].getWidth() >> 1), y - this.frameImages[this.frame].getHeight(), Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Draws the frame-th image of the "r30_0" entry in namedImages with the same bottom-centre
     * anchoring, and draws nothing when that entry is absent.
     */
    public final void drawNamed(int x, int y, Graphics graphics) {
        try {
            if (!namedImages.containsKey("r30_0")) {
                return;
            }

            graphics.drawImage(((Image[])namedImages.get("r30_0"))[this.frame], x - (((Image[])namedImages.get("r30_0"))[this.frame].getWidth() >> 1), y - ((Image[])namedImages.get("r30_0"))[this.frame].getHeight(), Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final Image getFrameImage() {
        Image frameImage = null;
        byte[][] parts = this.frameParts[this.frame];
        int partsLen = parts.length;

        // Every part is cropped but each crop replaces the last, so the result comes from the last
        // part whose crop succeeded, or null when the frame has no parts.
        for(int p = 0; p < partsLen; ++p) {
            byte sheet = parts[p][0];
            int offset = parts[p][1] & 255 | (parts[p][2] & 255) << 8;
            byte height = this.clips[sheet][offset++];
            byte width = this.clips[sheet][offset++];
            int srcX = toUnsigned(this.clips[sheet][offset++]);
            int srcY = toUnsigned(this.clips[sheet][offset]);

            try {
                frameImage = Gfx.cropImage(this.images[sheet], srcX, srcY, width, height, parts[p][5], this.mirrored);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return frameImage;
    }

    public final Image getBaseImage() {
        // Returns the whole sheet used by the current frame's first part, not a cropped region.
        byte[][] parts = this.frameParts[this.frame];
        if (parts.length > 0) {
            return this.images[parts[0][0]];
        } else {
            return null;
        }
    }

    /**
     * Turns a signed byte into 0..255, e.g. -56 becomes 200; used for source coordinates, counts
     * and frame indices above 127.
     */
    public static int toUnsigned(int value) {
        if (value < 0) {
            value += 256;
        }

        return value;
    }

    private static void readSprites(DataInputStream stream, Hashtable collection, byte spriteVariant) {
        try {
            // The sheet count is read as a signed byte, so a file can name at most 127 sheets.
            int sheetCount = stream.readByte();
            Image[] images = new Image[sheetCount];
            byte[][] clips = new byte[sheetCount][];

            DataInputStream inputStream;
            int len;
            for(int sheet = 0; sheet < sheetCount; ++sheet) {
                int imageIndex = stream.readByte();
                String imageName = stream.readUTF();
                // A positive variant swaps two sheet names, e.g. variant 2 loads "j_2" for "j_0"
                // and "j_2_4_4" for "4_4".
                if (imageName.equals("j_0") && spriteVariant > 0) {
                    imageName = new StringBuffer("j_").append(spriteVariant).toString();
                }

                if (imageName.equals("4_4") && spriteVariant > 0) {
                    imageName = new StringBuffer("j_").append(spriteVariant).append("_4_4").toString();
                }

                inputStream = new DataInputStream(Sprite.class.getResourceAsStream(new StringBuffer("/sprite/").append(imageName).append(".bin").toString()));
                // the .bin file starts with its clip table, the image data follows
                len = inputStream.readByte();
                // Each clip takes four bytes, and a part's clip offset (clip index times four)
                // points at the clip's first byte.
                clips[imageIndex] = new byte[len << 2];

                for(int clip = 0; clip < len; ++clip) {
                    int offset = clip << 2;
                    // The first byte of each clip record is skipped.
                    inputStream.readByte();

                    for(int idx = offset; idx < offset + 4; ++idx) {
                        clips[imageIndex][idx] = inputStream.readByte();
                    }
                }

                // Everything after the clip table, as counted by available(), is handed to
                // Image.createImage as one encoded image.
                byte[] byteArray = new byte[inputStream.available()];
                inputStream.readFully(byteArray);
                inputStream.close();
                images[imageIndex] = Image.createImage(byteArray, 0, byteArray.length);
            }

            int fileFrameCount = toUnsigned(stream.readByte());
            byte[][][] frameParts = new byte[fileFrameCount][][];
            byte[] frameFlags = new byte[fileFrameCount];

            for(int j = 0; j < fileFrameCount; ++j) {
                // Frames are stored at the index read from the file, not in reading order, and one
                // byte is skipped both before and after the first flag.
                int frameIndex = toUnsigned(stream.readByte());
                stream.readByte();
                byte flag1 = stream.readByte();
                stream.readByte();
                byte flag2 = stream.readByte();
                // The frame is flagged 1 only when both flag bytes are zero.
                if (flag1 == 0 && flag2 == 0) {
                    frameFlags[frameIndex] = (byte) 1;
                } else {
                    frameFlags[frameIndex] = (byte) 0;
                }

                int frameLen = toUnsigned(stream.readByte());
                frameParts[frameIndex] = new byte[frameLen][6];

                for(int p = 0; p < frameLen; ++p) {
                    frameParts[frameIndex][p][0] = stream.readByte();
                    int clipIndex = stream.readByte();
                    // The clip index is stored times four in two bytes, low then high, e.g. clip 3
                    // becomes offset 12, bytes 12 and 0.
                    frameParts[frameIndex][p][1] = (byte)(clipIndex << 2);
                    frameParts[frameIndex][p][2] = (byte)(clipIndex << 2 >> 8);
                    frameParts[frameIndex][p][3] = stream.readByte();
                    frameParts[frameIndex][p][4] = stream.readByte();
                    frameParts[frameIndex][p][5] = stream.readByte();
                }
            }

            int spriteCount = stream.readByte();

            for(int s = 0; s < spriteCount; ++s) {
                String spriteKey = stream.readUTF();
                len = stream.readByte();
                // Each sprite lists indices into the frame table just read, so several sprites, or
                // one sprite's repeated frames, share one part array.
                Sprite sprite = new Sprite(spriteKey, (byte)len);

                for(int k = 0; k < len; ++k) {
                    int frameIndex = toUnsigned(stream.readByte());
                    sprite.frameParts[k] = frameParts[frameIndex];
                    sprite.frameFlags[k] = frameFlags[frameIndex];
                }

                sprite.images = images;
                sprite.clips = clips;
                // A null collection means the static sprites table; otherwise the sprites go only
                // to the caller's table.
                if (collection == null) {
                    sprites.put(spriteKey, sprite);
                } else {
                    collection.put(spriteKey, sprite);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
