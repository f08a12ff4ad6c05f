package engine.core;

/**
 * A folder of images in the jar ("other", "zoom"): Screen.loadImage reads name.png from it.
 */
public final class ResourceLoader {
    public final String folder;
    public final boolean flag;

    public ResourceLoader(String folder, boolean flag) {
        this.folder = folder;
        this.flag = flag;
    }

    /** The resource path of an image in this folder. */
    public String path(String name) {
        // A folder "zoom" and name "car" give "/zoom/car.png".
        return "/" + folder + "/" + name + ".png";
    }
}
