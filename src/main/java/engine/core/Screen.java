package engine.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The phone's screen and services for the whole game: sizes, drawing helpers, text, numbers,
 * saved records and keys. PLACEHOLDER bodies until the engine-core issue is done.
 */
public final class Screen {
    public static int width, height, canvasWidth, canvasHeight, bufferWidth, bufferHeight;
    public static Font font;
    public static int fontHeight, lineHeight;
    public static boolean paused = false;
    public static boolean toggled = false;

    private Screen() {
    }

    public static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = bufferWidth = w;
        height = bufferHeight = h;
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = lineHeight = font.getHeight();
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color, short[] clip) {
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform, short[] clip) {
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
    }

    public static void drawAnchoredString(Graphics g, String text, int x, int y, int color, int anchor) {
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int color) {
    }

    public static void drawTextBounded(Graphics g, String text, int x, int y, int color, int anchor, short[] bounds) {
    }

    public static void drawNumber(Graphics g, int x, int y, int srcX, int srcY, Image digits, int digitWidth, int digitHeight, int value, int minDigits, int align, int spacing) {
    }

    public static Image withAlpha(Image image, int alpha) {
        return image;
    }

    public static int adjustColor(int color) {
        return color;
    }

    public static String[] split(String text, char separator) {
        return new String[]{text};
    }

    public static String[] split(String text, char separator, int maxWidth) {
        return new String[]{text};
    }

    public static Image loadImage(String name) {
        return Image.createImage(1, 1);
    }

    public static Image loadImage(String name, ResourceLoader loader) {
        return Image.createImage(1, 1);
    }

    public static int random(int n) {
        return 0;
    }

    public static int random(int a, int b) {
        return a;
    }

    public static int[] randomPicks(int from, int to, int count) {
        return new int[count];
    }

    public static void rankOrder(int[] values) {
    }

    public static void sortRows(int[][] rows, int column) {
    }

    public static int clamp(int value, int low, int high) {
        return value;
    }

    public static boolean inRange(int value, int low, int high) {
        return false;
    }

    public static void saveRecord(String name, byte[] data) {
    }

    public static byte[] loadRecord(String name) {
        return null;
    }

    public static void write(int value, DataOutputStream out) throws IOException {
    }

    public static void write(boolean value, DataOutputStream out) throws IOException {
    }

    public static void write(int[] values, DataOutputStream out) throws IOException {
    }

    public static void write(int[][] values, DataOutputStream out) throws IOException {
    }

    public static void write(int[][][] values, DataOutputStream out) throws IOException {
    }

    public static void write(short[][] values, DataOutputStream out) throws IOException {
    }

    public static void write(short[][][] values, DataOutputStream out) throws IOException {
    }

    public static void read(int[] values, DataInputStream in) throws IOException {
    }

    public static void read(int[][] values, DataInputStream in) throws IOException {
    }

    public static void read(int[][][] values, DataInputStream in) throws IOException {
    }

    public static void read(short[][] values, DataInputStream in) throws IOException {
    }

    public static void read(short[][][] values, DataInputStream in) throws IOException {
    }

    public static int readInt(DataInputStream in) throws IOException {
        return 0;
    }

    public static boolean readBoolean(DataInputStream in) throws IOException {
        return false;
    }

    public static int mapKey(int keyCode) {
        return -1;
    }

    public static void vibrate(int millis) {
    }

    public static boolean isVibrating() {
        return false;
    }

    public static void openUrl(String url) {
    }
}
