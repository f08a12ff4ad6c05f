/*
 * Tests the static helpers of Screen and Sound that the game relies on: text splitting and
 * wrapping, ranking, random picks, row sorting, saving and reading records, drawing under a clip,
 * key mapping and loading shipped images and tunes. Game.start runs once before every test,
 * because the font, images and record stores need the emulator. Each test builds its own data, so
 * the tests can run in any order, apart from sharing the record store that the save test writes.
 */
package engine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Game;

/** The rules the game files rely on: text lines, ranks, picks, saved data, keys, resources. */
public class ScreenRulesTest {
    @BeforeClass
    public static void startPhone() {
        // Font, Image and RecordStore need the emulator running.
        Game.start();
    }

    @Test
    public void splitBreaksAtSeparatorsAndWrapsToWidth() {
        // Two adjacent separators give an empty piece between them, and with no width given a
        // space does not split the text.
        assertArrayEquals(new String[]{"a", "", "b c"}, Screen.split("a||b c", '|'));
        // The story dialog entries are cut at ':' and the text kept whole.
        String[] parts = Screen.split("mm:2:第一句|第二句", ':', 2000);
        // A width of 2000 is wide enough that nothing wraps, and the '|' stays inside the third
        // piece because only ':' separates here.
        assertArrayEquals(new String[]{"mm", "2", "第一句|第二句"}, parts);

        String chinese = "第一次来青青草原赛车？试驾一次如何？";
        // The width of four characters is the limit, so every wrapped line must fit in it, and
        // joining them must rebuild the sentence with no character lost.
        int w = Screen.font.stringWidth("第一次来");
        String[] lines = Screen.split(chinese + "|好", '|', w);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length - 1; ++i) {
            assertTrue(Screen.font.stringWidth(lines[i]) <= w);
            joined.append(lines[i]);
        }
        assertEquals(chinese, joined.toString());
        // The '|' still forces a break, so the text after it is its own last line.
        assertEquals("好", lines[lines.length - 1]);

        // A Latin word moves whole to the next line rather than being cut.
        int part = Screen.font.stringWidth("wap2 wa");
        // The width fits the first word plus part of the second, yet the second word moves whole
        // to the next line.
        assertArrayEquals(new String[]{"wap2", "wap2"}, Screen.split("wap2 wap2", '|', part));
    }

    @Test
    public void ranksPicksAndRows() {
        int[] progress = {230, 410, 230, 5};
        Screen.rankOrder(progress);
        // Values become 0-based places, highest first: 410 is 0, and the two 230s take 1 and 2 in
        // index order, so the earlier index wins the tie; 5 is 3.
        assertArrayEquals(new int[]{1, 0, 2, 3}, progress);

        // The picks are random, so fifty rounds test for duplicates and for values outside the
        // bounds.
        for (int round = 0; round < 50; ++round) {
            int[] picks = Screen.randomPicks(0, 6, 5);
            assertEquals(5, picks.length);
            for (int i = 0; i < picks.length; ++i) {
                // Both bounds are inclusive: picks fall in 0 to 6.
                assertTrue(picks[i] >= 0 && picks[i] <= 6);
                for (int j = 0; j < i; ++j) {
                    assertTrue(picks[i] != picks[j]);
                }
            }
            int r = Screen.random(497, 511);
            assertTrue(r >= 497 && r <= 511);
        }

        int[][] rows = {{0, 10}, {1, 30}, {2, 10}, {3, 40}};
        Screen.sortRows(rows, 1);
        // Rows sort by column 1, largest first: 40, 30, then the two 10s keep their order, 0
        // before 2.
        assertArrayEquals(new int[]{3, 1, 0, 2}, new int[]{rows[0][0], rows[1][0], rows[2][0], rows[3][0]});
    }

    @Test
    public void savedDataComesBackIntoTheSameArrays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][][] cube = {{{1, 2}, {3}}, {{4}}};
        short[][][] shortCube = {{{7, -8}}, {{9}}};
        Screen.write(new int[]{5, 6}, out);
        Screen.write(new int[][]{{1}, {2, 3}}, out);
        Screen.write(cube, out);
        Screen.write(new short[][]{{11, 12}}, out);
        Screen.write(shortCube, out);
        Screen.write(true, out);
        Screen.write(1234, out);
        Screen.saveRecord("rulesTest", bytes.toByteArray());
        // Saving under the same name a second time also writes to a store that already exists.
        Screen.saveRecord("rulesTest", bytes.toByteArray());

        byte[] data = Screen.loadRecord("rulesTest");
        assertNotNull(data);
        // A store that was never saved loads as null rather than throwing.
        assertNull(Screen.loadRecord("noSuchStore"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Read fills arrays the caller has already allocated, so each must have the shape that was
        // written, and the reads must come in the order of the writes.
        int[] a = new int[2];
        int[][] b = {new int[1], new int[2]};
        int[][][] c = {{new int[2], new int[1]}, {new int[1]}};
        short[][] d = {new short[2]};
        short[][][] e = {{new short[2]}, {new short[1]}};
        Screen.read(a, in);
        Screen.read(b, in);
        Screen.read(c, in);
        Screen.read(d, in);
        Screen.read(e, in);
        assertTrue(Screen.readBoolean(in));
        assertEquals(1234, Screen.readInt(in));
        assertArrayEquals(new int[]{5, 6}, a);
        assertArrayEquals(new int[]{2, 3}, b[1]);
        assertArrayEquals(new int[]{3}, c[0][1]);
        assertArrayEquals(new short[]{11, 12}, d[0]);
        assertArrayEquals(new short[]{7, -8}, e[0][0]);
    }

    @Test
    public void helpersDrawPastACallersNarrowClip() {
        // The race narrows the clip to its minimap; the result panels drawn after it must show.
        Image image = Image.createImage(100, 100);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setClip(0, 0, 10, 10);
        // The fill lands at 55,55 even though the caller's clip covers only 10x10.
        Screen.fillRect(g, 50, 50, 10, 10, 0xFF0000);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 55, 55, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        short[] clip = {0, 0, 20, 20};
        Screen.fillRect(g, 0, 0, 100, 100, 0x00FF00, clip);
        image.getRGB(pixel, 0, 1, 55, 55, 1, 1);
        // A clip passed to the helper is honoured: the green fill stays inside 20x20, so the red
        // pixel remains.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void keysMapToActionCodes() {
        // Number keys map to 10 plus the digit, while 7, 0 and star have no action and give -1.
        int[][] table = {{Game.UP, 0}, {Game.RIGHT, 1}, {Game.DOWN, 2}, {Game.LEFT, 3}, {Game.FIRE, 4},
                {Game.SOFT_LEFT, 5}, {Game.SOFT_RIGHT, 6},
                {Canvas.KEY_NUM1, 11}, {Canvas.KEY_NUM2, 12}, {Canvas.KEY_NUM3, 13}, {Canvas.KEY_NUM4, 14},
                {Canvas.KEY_NUM5, 15}, {Canvas.KEY_NUM6, 16}, {Canvas.KEY_NUM8, 18},
                {Canvas.KEY_NUM7, -1}, {Canvas.KEY_NUM0, -1}, {Canvas.KEY_STAR, -1}};
        for (int i = 0; i < table.length; ++i) {
            assertEquals("key " + table[i][0], table[i][1], Screen.mapKey(table[i][0]));
        }
    }

    @Test
    public void shippedImagesAndTunesLoad() throws Exception {
        String[] names = {"sound", "m_main_5", "m_karting_loading1", "m_numbers", "lock", "last", "heng",
                "m_karting_27", "m_karting_30", "m_eneryline0", "m_eneryline1", "bgC_5", "bgF_5"};
        for (int i = 0; i < names.length; ++i) {
            assertNotNull(names[i], Screen.loadImage(names[i]));
        }
        Image digits = Screen.loadImage("m_numbers");
        // The digit strip must keep its exact size of 140 by 23.
        assertEquals(140, digits.getWidth());
        assertEquals(23, digits.getHeight());
        assertFalse(Screen.loadImage("m_eneryline1").getHeight() < 30);

        String[] tunes = {"sound.mid", "op.mid", "bgm1.mid", "bgm2.mid", "bgm3.mid", "win.mid"};
        for (int i = 0; i < tunes.length; ++i) {
            // Each tune must parse as a MIDI sequence before it is played; the stop after the loop
            // ends whichever tune is still playing.
            assertNotNull(tunes[i], MidiSystem.getSequence(getClass().getResourceAsStream("/" + tunes[i])));
            Sound.play(tunes[i], -1);
        }
        Sound.stop();
    }
}
