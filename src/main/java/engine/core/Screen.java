package engine.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The phone's screen and services for the whole game: sizes, drawing helpers, text, numbers,
 * saved records and keys.
 */
public final class Screen {
    /** The logical screen the game draws in, and the canvas' real size. */
    public static int width, height, canvasWidth, canvasHeight, bufferWidth, bufferHeight;
    public static Font font;
    public static int fontHeight, lineHeight;
    public static boolean paused = false;
    /** The volume page's vibration switch; saved with the progress record. */
    public static boolean vibrationOn = false;

    /** Images named without a folder (loadImage(name)) live with the others. */
    private static final ResourceLoader DEFAULT_FOLDER = new ResourceLoader("other", false);
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static MIDlet midlet;
    /** The game canvas, which RepaintManager asks to draw an area again. */
    public static Canvas canvas;
    private static final Random RANDOM = new Random();
    private static long vibrateEnd = 0L;
    /** Bits the display shows per channel (red, green, blue; a grey display uses red's). */
    private static int redBits = 8, greenBits = 8, blueBits = 8;
    private static boolean grey = false;

    private Screen() {
    }

    public static void init(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = bufferWidth = w;
        height = bufferHeight = h;
        canvasWidth = c.getWidth();
        canvasHeight = c.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = lineHeight = font.getHeight();
        Display display = Display.getDisplay(m);
        int colours = display.numColors();
        grey = !display.isColor();
        int bits = 0;
        // bits ends as the largest b with 2^b <= colours: 65536 colours give 16 and 4096 give 12.
        // The cap of 31 keeps the shift inside an int.
        while (bits < 31 && (1 << bits + 1) <= colours) {
            ++bits;
        }
        // A colour display shares its bits among three channels, green taking the odd ones
        // (65536 colours is 5-6-5); a grey display has one channel.
        redBits = blueBits = Math.max(1, grey ? bits : bits / 3);
        // For 12 bits this gives 4-4-4. Math.max keeps at least one bit per channel, so a
        // two-colour display still has 1-1-1.
        greenBits = Math.max(1, grey ? bits : bits - 2 * (bits / 3));
    }

    // ---- drawing ----

    /**
     * The drawing helpers cover the whole screen unless they are given a clip: a clip that a
     * caller set on the Graphics for its own drawing (the race's minimap) does not cut them.
     */
    public static void screenClip(Graphics g) {
        // The clip takes the larger of the logical and real sizes, so neither one cuts off
        // drawing.
        g.setClip(0, 0, Math.max(width, canvasWidth), Math.max(height, canvasHeight));
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        // This drops any clip the caller left set before drawing.
        screenClip(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color, short[] clip) {
        if (clip == null) {
            fillRect(g, x, y, w, h, color);
            return;
        }
        screenClip(g);
        // The given clip narrows the full-screen clip. It is set back to full screen afterwards,
        // so the next helper is not cut by it.
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        screenClip(g);
    }

    /** Anchor 0 means top-left; a missing image draws nothing. */
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            screenClip(g);
            // An anchor of 0 is passed on as TOP | LEFT.
            g.drawImage(image, x, y, anchor == 0 ? TOP_LEFT : anchor);
        }
    }

    /**
     * Draws the part (srcX, srcY, w, h) of an image with its top-left at (x, y). The part is cut
     * down to the image, so a bar drawn wider than its art stays legal. transform takes the MIDP
     * Sprite values (0 plain, 2 mirrored left to right).
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        screenClip(g);
        region(g, image, x, y, srcX, srcY, w, h, transform);
    }

    private static void region(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (image == null) {
            return;
        }
        // A negative source start moves the destination by the same amount, so the visible pixels
        // stay in place. For example, srcX -3 with w 10 draws 7 columns from srcX 0 at x + 3.
        if (srcX < 0) {
            w += srcX;
            x -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            y -= srcY;
            srcY = 0;
        }
        // MIDP's drawRegion throws when the source area reaches past the image, so the area is cut
        // to the image's edges.
        w = Math.min(w, image.getWidth() - srcX);
        h = Math.min(h, image.getHeight() - srcY);
        // An area cut to nothing draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, TOP_LEFT);
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform, short[] clip) {
        if (clip == null) {
            drawRegion(g, image, x, y, srcX, srcY, w, h, transform);
            return;
        }
        screenClip(g);
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        region(g, image, x, y, srcX, srcY, w, h, transform);
        screenClip(g);
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
        drawAnchoredString(g, text, x, y, color, anchor);
    }

    /** The same as drawText with the anchor and colour the other way round. */
    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        drawAnchoredString(g, text, x, y, color, anchor);
    }

    /**
     * Text in the game font. Anchor 0 is top-left; a missing side defaults to LEFT / TOP, and
     * VCENTER (which MIDP's drawString refuses) centres the font height on y.
     */
    public static void drawAnchoredString(Graphics g, String text, int x, int y, int color, int anchor) {
        screenClip(g);
        string(g, text, x, y, color, anchor);
    }

    private static void string(Graphics g, String text, int x, int y, int color, int anchor) {
        if (text == null) {
            return;
        }
        // The anchor is split into its horizontal and vertical parts, so each can default on its
        // own.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM);
        if ((anchor & Graphics.VCENTER) != 0) {
            // With fontHeight 16, a y of 100 puts the text's top at 92.
            y -= fontHeight / 2;
            v = Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
    }

    /** Text at top-left (x, y) with a 1 px outline all round. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int color) {
        // The eight neighbouring offsets are drawn first. The text drawn last in the middle sits
        // on top of its outline.
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dx != 0 || dy != 0) {
                    drawAnchoredString(g, text, x + dx, y + dy, outline, TOP_LEFT);
                }
            }
        }
        drawAnchoredString(g, text, x, y, color, TOP_LEFT);
    }

    /** Text cut to bounds {x, y, w, h}, for scrolling pages. */
    public static void drawTextBounded(Graphics g, String text, int x, int y, int color, int anchor, short[] bounds) {
        screenClip(g);
        // The bounds narrow the full-screen clip and are cleared again after the text.
        g.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        string(g, text, x, y, color, anchor);
        screenClip(g);
    }

    /**
     * Draws value with digit images cut side by side from digits (digit d at srcX + d *
     * digitWidth, srcY). The last three arguments, as the callers pass them:
     * minDigits - zero padding: 2 draws 5 as "05";
     * gap - pixels between two digits (0: digits touch);
     * anchor - Graphics anchor of the whole number: LEFT (or 0), HCENTER or RIGHT for x, TOP (or
     * 0), VCENTER or BOTTOM for y. The callers' 8 and 24 are RIGHT and RIGHT | TOP.
     * Negative values draw their magnitude.
     */
    public static void drawNumber(Graphics g, int x, int y, int srcX, int srcY, Image digits, int digitWidth, int digitHeight, int value, int minDigits, int gap, int anchor) {
        if (digits == null) {
            return;
        }
        String text = String.valueOf(Math.abs(value));
        // With minDigits 3, 7 becomes "007". A number longer than minDigits is never cut.
        while (text.length() < minDigits) {
            text = "0" + text;
        }
        int n = text.length();
        // Three digits 8 px wide with gap 1 give 26 px, so a RIGHT anchor moves x left by 26.
        int total = n * digitWidth + (n - 1) * gap;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitHeight / 2;
        }
        screenClip(g);
        // The full-screen clip is kept, so each digit narrows it afresh rather than narrowing the
        // previous digit's cell.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < n; ++i) {
            int d = text.charAt(i) - '0';
            int dx = x + i * (digitWidth + gap);
            g.setClip(cx, cy, cw, ch);
            g.clipRect(dx, y, digitWidth, digitHeight);
            // The whole strip is drawn shifted so only digit d shows in the cell. For d = 3,
            // digitWidth 8 and srcX 0, the strip starts at dx - 24 and columns 24..31 fill the
            // cell.
            g.drawImage(digits, dx - srcX - d * digitWidth, y - srcY, TOP_LEFT);
        }
        // The helper ends with the full-screen clip in place, not the last digit's cell.
        g.setClip(cx, cy, cw, ch);
    }

    /** A copy of image whose visible pixels all carry alpha (0-255). */
    public static Image withAlpha(Image image, int alpha) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int a = (alpha & 0xFF) << 24;
        for (int i = 0; i < rgb.length; ++i) {
            // Fully transparent pixels stay transparent. Every other pixel keeps its colour and
            // takes the new alpha.
            if ((rgb[i] >>> 24) != 0) {
                rgb[i] = (rgb[i] & 0xFFFFFF) | a;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The colour as this display shows it: fewer bits per channel, or grey. */
    public static int adjustColor(int color) {
        int r = color >> 16 & 0xFF, gr = color >> 8 & 0xFF, b = color & 0xFF;
        if (grey) {
            // Grey is the weighted sum 30/59/11 of the channels. Pure red 255 gives 76 before
            // reduction.
            int level = reduce((r * 30 + gr * 59 + b * 11) / 100, redBits);
            return level << 16 | level << 8 | level;
        }
        return reduce(r, redBits) << 16 | reduce(gr, greenBits) << 8 | reduce(b, blueBits);
    }

    /** One 8-bit channel cut to bits, the kept bits repeated to fill 8 again (0x1F -> 0xFF). */
    private static int reduce(int c, int bits) {
        // A channel with 8 or more bits is shown as it is.
        if (bits >= 8) {
            return c;
        }
        int top = c >> 8 - bits;
        int out = 0;
        for (int shift = 8 - bits; shift > -bits; shift -= bits) {
            // With 5 bits, 0x80 keeps top 16 and becomes 16 << 3 | 16 >> 2 = 0x84, and 0xFF
            // becomes 0xFF.
            out |= shift >= 0 ? top << shift : top >> -shift;
        }
        return out & 0xFF;
    }

    // ---- text ----

    /** Pieces of text between separators; empty pieces are kept. */
    public static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        if (text != null) {
            int start = 0;
            // "a,,b" gives {"a", "", "b"}, and a trailing separator adds a trailing "". Text with
            // no separator gives one piece.
            for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
                pieces.addElement(text.substring(start, i));
                start = i + 1;
            }
            pieces.addElement(text.substring(start));
        } else {
            // Null text gives a single empty piece, never an empty array.
            pieces.addElement("");
        }
        return toArray(pieces);
    }

    /**
     * Lines of text: broken at each separator, and each piece wrapped to maxWidth pixels of the
     * game font. Chinese breaks between any two characters; a run of Latin letters and digits
     * stays on one line unless it is wider than a line by itself. Spaces at a break are dropped.
     */
    public static String[] split(String text, char separator, int maxWidth) {
        String[] pieces = split(text, separator);
        // Before init sets the game font, widths are measured in the default font.
        Font f = font != null ? font : Font.getDefaultFont();
        Vector lines = new Vector();
        for (int p = 0; p < pieces.length; ++p) {
            wrap(pieces[p], maxWidth, f, lines);
        }
        return toArray(lines);
    }

    private static void wrap(String text, int maxWidth, Font f, Vector lines) {
        int n = text.length();
        // An empty piece stays as a blank line, and a piece that fits is kept whole.
        if (n == 0 || f.stringWidth(text) <= maxWidth) {
            lines.addElement(text);
            return;
        }
        int start = 0;
        while (start < n) {
            // Spaces at the start of a line are skipped. This also skips the spaces left after the
            // previous break.
            while (start < n && text.charAt(start) == ' ') {
                ++start;
            }
            if (start >= n) {
                break;
            }
            // The longest prefix from start that fits, at least one character.
            int end = start + 1;
            while (end < n && f.substringWidth(text, start, end + 1 - start) <= maxWidth) {
                ++end;
            }
            // A break counts as inside a word only when word characters lie on both sides of it.
            if (end < n && isWordChar(text.charAt(end)) && isWordChar(text.charAt(end - 1))) {
                // The break falls inside a word: move it back to the word's start if the line
                // keeps something.
                int back = end - 1;
                while (back > start && isWordChar(text.charAt(back - 1))) {
                    --back;
                }
                // A word that starts the line and is wider than the line itself keeps its break in
                // the middle.
                if (back > start) {
                    end = back;
                }
            }
            int trim = end;
            while (trim > start && text.charAt(trim - 1) == ' ') {
                --trim;
            }
            lines.addElement(text.substring(start, trim));
            // start moves to end, not to trim, so the spaces cut from this line are skipped by the
            // next pass.
            start = end;
        }
    }

    private static boolean isWordChar(char c) {
        // Any ASCII character but space counts as a word character, punctuation included. All
        // other characters, Chinese among them, can break anywhere.
        return c < 128 && c != ' ';
    }

    private static String[] toArray(Vector v) {
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    // ---- images ----

    /** name.png from the default folder ("other"). */
    public static Image loadImage(String name) {
        return loadImage(name, DEFAULT_FOLDER);
    }

    /** name.png from loader's folder; a missing image is reported and gives null. */
    public static Image loadImage(String name, ResourceLoader loader) {
        // A null loader reads from the default folder.
        String path = (loader != null ? loader : DEFAULT_FOLDER).path(name);
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("missing image " + path + ": " + ex);
            return null;
        }
    }

    // ---- numbers ----

    /** 0..n-1; 0 when n is not positive. */
    public static int random(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    /** a..b inclusive (either order). */
    public static int random(int a, int b) {
        if (b < a) {
            int t = a;
            a = b;
            b = t;
        }
        return a + RANDOM.nextInt(b - a + 1);
    }

    /**
     * count distinct values from from..to in random order. When the range holds fewer than
     * count values, the picks repeat from the start (every value still appears).
     */
    public static int[] randomPicks(int from, int to, int count) {
        int size = to - from + 1;
        int[] picks = new int[count];
        // An empty or reversed range fills every pick with from.
        if (size <= 0) {
            for (int i = 0; i < count; ++i) {
                picks[i] = from;
            }
            return picks;
        }
        int[] pool = new int[size];
        for (int i = 0; i < size; ++i) {
            pool[i] = from + i;
        }
        for (int i = 0; i < count; ++i) {
            if (i < size) {
                // Each step swaps a random remaining value into place i, so the first min(count,
                // size) picks are distinct.
                int j = i + RANDOM.nextInt(size - i);
                int t = pool[i];
                pool[i] = pool[j];
                pool[j] = t;
                picks[i] = pool[i];
            } else {
                // Size 3 and count 5 give picks 3 and 4 as copies of picks 0 and 1.
                picks[i] = picks[i % size];
            }
        }
        return picks;
    }

    /**
     * Replaces each value by its rank, 0 for the largest; equal values rank in index order.
     * Example: {230, 410, 230} becomes {1, 0, 2}.
     */
    public static void rankOrder(int[] values) {
        int n = values.length;
        int[] ranks = new int[n];
        for (int i = 0; i < n; ++i) {
            int rank = 0;
            for (int j = 0; j < n; ++j) {
                // Ties are counted by index, so the ranks are always a permutation of 0..n-1.
                if (values[j] > values[i] || (values[j] == values[i] && j < i)) {
                    ++rank;
                }
            }
            ranks[i] = rank;
        }
        // Ranks are copied back only after all are computed, since each rank compares against the
        // original values.
        System.arraycopy(ranks, 0, values, 0, n);
    }

    /** Sorts rows by rows[i][column], largest first; equal rows keep their order. */
    public static void sortRows(int[][] rows, int column) {
        for (int i = 1; i < rows.length; ++i) {
            int[] row = rows[i];
            int j = i - 1;
            // The strict < stops at equal keys, so rows with equal keys keep their order.
            while (j >= 0 && rows[j][column] < row[column]) {
                rows[j + 1] = rows[j];
                --j;
            }
            rows[j + 1] = row;
        }
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    /** low <= value <= high. */
    public static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    // ---- records ----

    /** Stores data as the one record of store name, replacing what was there. */
    public static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Only the first record is used. Writing over it in place keeps the store at one
            // record.
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                store.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            // The enumeration is released before finally closes the store.
            e.destroy();
        } catch (Exception ex) {
            System.out.println("cannot save " + name + ": " + ex);
        } finally {
            close(store);
        }
    }

    /** The record of store name, or null when there is none. */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            // Loading never creates a store. A missing store gives null without a message.
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // An existing but empty store also gives null.
            byte[] data = e.hasNextElement() ? e.nextRecord() : null;
            e.destroy();
            return data;
        } catch (RecordStoreNotFoundException ex) {
            return null;
        } catch (Exception ex) {
            System.out.println("cannot load " + name + ": " + ex);
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                // Nothing more to do with a store that will not close.
            }
        }
    }

    /*
     * Arrays are written as their length and then their elements (a null array as length 0).
     * read fills the caller's arrays in place; elements the record has beyond the array are
     * read and dropped, so a table that shrinks between versions still loads.
     */

    public static void write(int value, DataOutputStream out) throws IOException {
        out.writeInt(value);
    }

    public static void write(boolean value, DataOutputStream out) throws IOException {
        out.writeBoolean(value);
    }

    public static void write(int[] values, DataOutputStream out) throws IOException {
        // A null array and an empty one are written the same way, as length 0.
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            out.writeInt(values[i]);
        }
    }

    public static void write(int[][] values, DataOutputStream out) throws IOException {
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            write(values[i], out);
        }
    }

    public static void write(int[][][] values, DataOutputStream out) throws IOException {
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            write(values[i], out);
        }
    }

    public static void write(short[][] values, DataOutputStream out) throws IOException {
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            short[] row = values[i];
            // A null row is written as length 0, like an empty one.
            int m = row == null ? 0 : row.length;
            out.writeInt(m);
            for (int j = 0; j < m; ++j) {
                out.writeShort(row[j]);
            }
        }
    }

    public static void write(short[][][] values, DataOutputStream out) throws IOException {
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            write(values[i], out);
        }
    }

    public static void read(int[] values, DataInputStream in) throws IOException {
        // All n elements are read even past the array's end, so the stream stays lined up for the
        // next field. Array elements beyond n keep their old values.
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            int v = in.readInt();
            if (values != null && i < values.length) {
                values[i] = v;
            }
        }
    }

    public static void read(int[][] values, DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            // A row the array lacks is read with null: its data is consumed and dropped.
            read(values != null && i < values.length ? values[i] : null, in);
        }
    }

    public static void read(int[][][] values, DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            read(values != null && i < values.length ? values[i] : null, in);
        }
    }

    public static void read(short[][] values, DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            // A missing row is read and dropped the same way, keeping the stream aligned.
            short[] row = values != null && i < values.length ? values[i] : null;
            int m = in.readInt();
            for (int j = 0; j < m; ++j) {
                short v = in.readShort();
                if (row != null && j < row.length) {
                    row[j] = v;
                }
            }
        }
    }

    public static void read(short[][][] values, DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            read(values != null && i < values.length ? values[i] : null, in);
        }
    }

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static boolean readBoolean(DataInputStream in) throws IOException {
        return in.readBoolean();
    }

    // ---- phone ----

    /**
     * The game's action code for a key: UP 0, RIGHT 1, DOWN 2, LEFT 3, FIRE 4, left soft 5,
     * right soft 6, KEY_NUM1..6 11..16, KEY_NUM8 18, anything else -1. Number keys are read
     * before game actions, since phones report 2/4/6/8/5 as arrows and fire too.
     */
    public static int mapKey(int keyCode) {
        // Number keys are matched first. 0, 7, 9, * and # return -1 here, so they never reach the
        // game-action mapping below.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                return 11;
            case Canvas.KEY_NUM2:
                return 12;
            case Canvas.KEY_NUM3:
                return 13;
            case Canvas.KEY_NUM4:
                return 14;
            case Canvas.KEY_NUM5:
                return 15;
            case Canvas.KEY_NUM6:
                return 16;
            case Canvas.KEY_NUM8:
                return 18;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
                return -1;
            // MicroEmulator's (and many phones') codes for arrows, fire and soft keys.
            case -1:
                return 0;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 1;
            case -5:
                return 4;
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                break;
        }
        // getGameAction throws for a key code it does not know. Before init sets the canvas, every
        // other key gives -1.
        int action = 0;
        try {
            action = canvas != null ? canvas.getGameAction(keyCode) : 0;
        } catch (Exception ex) {
            // Not a key this phone knows.
        }
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.RIGHT:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.FIRE:
                return 4;
            default:
                return -1;
        }
    }

    /** Vibrates for millis when the vibration switch is on. */
    public static void vibrate(int millis) {
        if (!vibrationOn || midlet == null) {
            return;
        }
        try {
            Display.getDisplay(midlet).vibrate(millis);
            // The end time is set only when the phone accepted the call, so isVibrating stays
            // false on a phone that refused.
            vibrateEnd = System.currentTimeMillis() + millis;
        } catch (Exception ex) {
            // A phone without a vibrator just stays still.
        }
    }

    public static boolean isVibrating() {
        return System.currentTimeMillis() < vibrateEnd;
    }

    /** Asks the phone to open url; a phone that cannot is ignored. */
    public static void openUrl(String url) {
        try {
            if (midlet != null) {
                midlet.platformRequest(url);
            }
        } catch (Throwable ex) {
            // Throwable is caught so a failed request, of whatever kind, never reaches the game
            // loop.
            System.out.println("cannot open " + url + ": " + ex);
        }
    }
}
