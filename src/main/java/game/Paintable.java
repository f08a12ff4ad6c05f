package game;

import javax.microedition.lcdui.Graphics;

/**
 * A part that draws a whole screen: the canvas itself, and the menu, which the race also draws
 * over its own picture while the pause pages are open.
 */
public interface Paintable {
    /**
     * g belongs to the caller. The menu's paint runs over the race picture while the pause pages
     * are open.
     */
    void paint(Graphics g);
}
