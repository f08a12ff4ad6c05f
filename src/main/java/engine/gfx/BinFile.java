package engine.gfx;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.ResourceLoader;

/**
 * One of the game's archives (menu.bin, logo.bin, scene.bin): images, sprites, texts and the
 * tracks, read from a resource in the jar. The archive is UTF-8 text, one record a line:
 * <pre>
 *   i index width height rrggbb      a placeholder image: a plain rectangle of one colour
 *   s id                             a sprite; the a and f lines below belong to it
 *   a                                an animation of the current sprite
 *   f [image dx dy]...               a frame of it: images drawn with their top-left at the
 *                                    anchor plus (dx, dy); no parts is an empty frame
 *   t index text                     a text (the rest of the line)
 *   x index n n n ...                an extra record: numbers (a track)
 * </pre>
 * Lines starting with # are comments.
 */
public final class BinFile {
    /** Placeholder images by index; the images made from them are kept in cache. */
    public final Images images = new Images();
    public final Table texts = new Table();
    /** Frames by sprite id: for each sprite, its frames as part lists. */
    public final Table frames = new Table();
    /** Animations by sprite id: for each sprite, the frame numbers of each animation. */
    public final Table animations = new Table();
    public final Table extras = new Table();
    /** The images already made, by image index. */
    public final Table cache = new Table();

    public BinFile(String name, boolean flag) {
        String text = null;
        try {
            // A missing or unreadable archive stops with a RuntimeException naming it.
            InputStream in = getClass().getResourceAsStream("/" + name);
            byte[] buffer = new byte[4096];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded only once all are read, so a UTF-8 character is never split
            // across two buffer reads.
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException("archive " + name + " cannot be read: " + ex);
        }
        parse(text);
    }

    private void parse(String text) {
        Vector spriteFrames = null;
        Vector spriteAnims = null;
        Vector anim = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also removes the \r of a CRLF line ending and the spaces around a record.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            char kind = line.charAt(0);
            if (kind == 't') {
                // The index runs from the third character to the next space, and the text is the
                // rest. "t 12 Start race" maps 12 to "Start race", and "t 5" maps 5 to "".
                int sp = line.indexOf(' ', 2);
                String value = sp < 0 ? "" : line.substring(sp + 1);
                texts.entries.put(new Integer(Integer.parseInt(line.substring(2, sp < 0 ? line.length() : sp))), value);
                continue;
            }
            int[] n = numbers(line);
            switch (kind) {
                case 'i':
                    // "i 3 16 8 ff0000" maps image 3 to {16, 8, 0xFF0000}.
                    images.entries.put(new Integer(n[0]), new int[]{n[1], n[2], n[3]});
                    break;
                case 's':
                    spriteFrames = new Vector();
                    spriteAnims = new Vector();
                    // A later s line with the same id replaces the earlier sprite's frames and
                    // animations.
                    frames.entries.put(new Integer(n[0]), spriteFrames);
                    animations.entries.put(new Integer(n[0]), spriteAnims);
                    break;
                case 'a':
                    anim = new Vector();
                    // An a line needs an s line before it, and an f line needs an a line.
                    spriteAnims.addElement(anim);
                    break;
                case 'f':
                    // Each f line is a new frame of the sprite. The animation stores its number,
                    // so the sprite's second f line is frame 1.
                    anim.addElement(new Integer(spriteFrames.size()));
                    spriteFrames.addElement(n);
                    break;
                case 'x':
                    // "x 2 10 20 30" maps record 2 to {10, 20, 30}.
                    int[] values = new int[n.length - 1];
                    System.arraycopy(n, 1, values, 0, values.length);
                    extras.entries.put(new Integer(n[0]), values);
                    break;
                default:
                    break;
            }
        }
    }

    /** The numbers of a record line after its kind letter; colours are read as hex. */
    private static int[] numbers(String line) {
        Vector parts = new Vector();
        // Parsing starts at 1 to skip the kind letter.
        int i = 1;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                ++i;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) != ' ') {
                ++j;
            }
            if (j > i) {
                parts.addElement(line.substring(i, j));
            }
            i = j;
        }
        int[] n = new int[parts.size()];
        for (int k = 0; k < n.length; ++k) {
            String p = (String) parts.elementAt(k);
            // The colour of an image record is the fifth field, written in hex.
            n[k] = line.charAt(0) == 'i' && k == 3 ? (int) Long.parseLong(p, 16) : Integer.parseInt(p);
        }
        return n;
    }

    /**
     * A table of an archive's records by index. open and close mark the section in use; clear
     * and release drop the records (Images.release only the images made from them).
     */
    public class Table {
        final Hashtable entries = new Hashtable();
        boolean opened = false;

        public void open() {
            opened = true;
        }

        public void close() {
            opened = false;
        }

        public void clear() {
            entries.clear();
        }

        /**
         * Images overrides release so that it drops only the made images and keeps its records.
         */
        public void release() {
            entries.clear();
            opened = false;
        }

        public Object get(int index) {
            return entries.get(new Integer(index));
        }

        /** A text by index, "" for one the archive does not hold. */
        public String get(int index, boolean flag) {
            Object value = get(index);
            return value == null ? "" : value.toString();
        }
    }

    /**
     * The image section. An image is made from its record the first time a sprite needs it and
     * kept in cache; prepare makes the smaller copies the world draws at a distance.
     */
    public final class Images extends Table {
        /** Scaled copies by image index: Image[] with copy k at (k + 1) / levels of full size. */
        final Hashtable scaled = new Hashtable();

        /** Makes every image of the archive now, instead of when first drawn. */
        public void load() {
            for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
                image(((Integer) e.nextElement()).intValue());
            }
        }

        public void release() {
            cache.clear();
            scaled.clear();
        }

        public void clear() {
            super.clear();
            // Clearing the records also drops the images made from them, so no stale image
            // outlives its record.
            release();
        }

        Image image(int index) {
            Integer key = new Integer(index);
            Image made = (Image) cache.entries.get(key);
            if (made == null) {
                // An index the archive lacks gives null, and nothing is cached for it.
                int[] def = (int[]) entries.get(key);
                if (def == null) {
                    return null;
                }
                made = blank(def[0], def[1], def[2]);
                cache.entries.put(key, made);
            }
            return made;
        }

        /**
         * Makes base copies of each image of the sprite, copy k at (k + 1) / base of full size.
         * shift is the fixed-point position of the scale the world draws with (1 << shift is full
         * size), kept with the copies for Sprite.drawScaled.
         */
        public void prepare(Sprite sprite, int shift, int base) {
            if (sprite == null || sprite.frames == null) {
                return;
            }
            sprite.scaleShift = shift;
            for (int f = 0; f < sprite.frames.size(); ++f) {
                int[] parts = (int[]) sprite.frames.elementAt(f);
                for (int p = 0; p + 2 < parts.length; p += 3) {
                    Integer key = new Integer(parts[p]);
                    Image full = image(parts[p]);
                    // An image used by several frames or sprites gets its copies only once.
                    if (full == null || scaled.containsKey(key)) {
                        continue;
                    }
                    Image[] copies = new Image[base];
                    int[] def = (int[]) entries.get(key);
                    for (int k = 0; k < base; ++k) {
                        // A width of 40 with base 4 gives copies 10, 20, 30 and 40 wide. Math.max
                        // keeps each copy at least 1 px.
                        int w = Math.max(1, full.getWidth() * (k + 1) / base);
                        int h = Math.max(1, full.getHeight() * (k + 1) / base);
                        copies[k] = blank(w, h, def[2]);
                    }
                    scaled.put(key, copies);
                }
            }
        }

        /**
         * The same for a car's sprites; zoom names the folder of ready-made scaled images, which
         * the placeholder art does not have, so the copies are made by scaling as above.
         */
        public void prepare(Sprite sprite, int shift, int base, ResourceLoader zoom) {
            prepare(sprite, shift, base);
        }

        /** The copy of an image for a scale in 1 << shift units, or the image itself. */
        Image scaled(int index, int scale, int shift) {
            Image[] copies = (Image[]) scaled.get(new Integer(index));
            // At or above full size, the image itself is drawn.
            if (copies == null || scale >= 1 << shift) {
                return image(index);
            }
            // With shift 8, 4 copies and scale 128, k = (128 * 4 >> 8) - 1 = 1, the half-size
            // copy. Scale 32 gives -1, which falls back to copy 0.
            int k = (scale * copies.length >> shift) - 1;
            return copies[k < 0 ? 0 : k];
        }
    }

    /** A plain placeholder rectangle; a colour with alpha below 255 makes a see-through one. */
    static Image blank(int w, int h, int argb) {
        // Only alpha strictly between 0 and 255 makes a see-through image. A six-digit colour has
        // alpha 0 and is drawn opaque.
        if ((argb >>> 24) != 0 && (argb >>> 24) != 0xFF) {
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; ++i) {
                rgb[i] = argb;
            }
            return Image.createRGBImage(rgb, w, h, true);
        }
        // A mutable image is always opaque, so the colour's alpha bits are dropped here.
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }
}
