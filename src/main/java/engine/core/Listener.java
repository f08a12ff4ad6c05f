package engine.core;

/**
 * Marks the parts of the game that the main loop drives: the canvas, the menu and the race. It
 * declares nothing; the loop knows each part by its own class.
 */
public interface Listener {
}
