package engine.scene;

/**
 * Something the loader thread builds step by step. Steps are progress values from 1 to 99, run in
 * order; each scene acts on the values it knows and ignores the rest.
 */
public interface Scene {
    /**
     * step runs from 1 to 99; a value the scene has no work for must return without effect.
     */
    void loadStep(int step);
}
