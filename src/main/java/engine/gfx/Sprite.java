package engine.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Screen;

/**
 * A sprite of an archive: animations made of frames, each frame a few images placed around an
 * anchor point. The frame shown is chosen by setFrame or stepped by advance; an animated sprite
 * steps by itself each time it is painted.
 */
public final class Sprite {
    private BinFile file;
    private int id;
    /** The sprite's frames (int[] part lists) and animations (Vector of frame numbers). */
    Vector frames;
    private Vector animations;
    /** Current animation and the frame within it. */
    public int animation = 0;
    public int frameIndex = 0;
    /** Position for draw(g), in 1/256 pixel. */
    public int x = 0;
    public int y = 0;
    /** Bounds of the current frame around the anchor, in pixels. */
    public int left, top, right, bottom;
    private boolean finished = false;
    private boolean animated = false;
    /**
     * Scales given to drawScaled count in 1 << 8 = 256ths, so 256 is full size; part offsets
     * shrink by the same shift.
     */
    int scaleShift = 8;

    public Sprite(BinFile file, int id) {
        this.file = file;
        this.id = id;
        this.frames = (Vector) file.frames.get(id);
        this.animations = (Vector) file.animations.get(id);
        if (frames == null) {
            // An id the archive does not hold draws nothing but still counts frames.
            frames = new Vector();
            animations = new Vector();
        }
        bounds();
    }

    public int getId() {
        return id;
    }

    public int animationCount() {
        return animations == null ? 0 : animations.size();
    }

    public int getFrameCount() {
        Vector anim = current();
        return anim == null ? 0 : anim.size();
    }

    public int getFrame() {
        return frameIndex;
    }

    /** Starts animation n from its first frame; a number past the last keeps the last. */
    public void setAnimation(int n) {
        int count = animationCount();
        // A negative n gives 0. With no animations count is 0, so n stays as given, current()
        // finds nothing and nothing is drawn.
        animation = n < 0 ? 0 : (n >= count && count > 0 ? count - 1 : n);
        frameIndex = 0;
        finished = false;
        bounds();
    }

    /** Shows frame n of the current animation, kept within its frames. */
    public void setFrame(int n) {
        int count = getFrameCount();
        // With an empty animation count is 0, so n becomes -1 here and the check below raises it
        // to 0.
        frameIndex = n >= count ? count - 1 : n;
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        finished = false;
        bounds();
    }

    /**
     * Steps to the next frame. At the last frame the animation is finished: with loop it starts
     * again from frame 0, without it stays on the last frame. Returns true when the step reached
     * the end.
     */
    public boolean advance(boolean loop) {
        // An empty or missing animation has 0 frames, so this test fails and the call counts as
        // reaching the end.
        if (frameIndex < getFrameCount() - 1) {
            ++frameIndex;
            bounds();
            return false;
        }
        finished = true;
        if (loop) {
            frameIndex = 0;
            bounds();
        }
        return true;
    }

    /** True once the animation has reached its last frame (a one-frame animation at once). */
    public boolean isFinished() {
        // At frameIndex 0 a one-frame or empty animation already meets frameIndex >= count - 1.
        return finished || frameIndex >= getFrameCount() - 1;
    }

    /** An animated sprite steps one frame, without looping, each time it is painted. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /** Draws the current frame at its own position (x, y in 1/256 pixel). */
    public void draw(Graphics g) {
        // x and y carry 8 fraction bits; the shift drops them and rounds negative positions down.
        paint(g, x >> 8, y >> 8, null);
    }

    /** Draws the current frame with its anchor at (px, py); clip {x, y, w, h} limits it. */
    public void paint(Graphics g, int px, int py, short[] clip) {
        drawFrame(g, px, py, -1, clip);
        if (animated) {
            // The step comes after the drawing, so the frame set before paint is the one shown;
            // without looping it stops on the last frame.
            advance(false);
        }
    }

    /**
     * Draws the current frame at a scale in 1 << shift units (the shift given to prepare), using
     * the copies that prepare made; the part offsets shrink with it.
     */
    public void drawScaled(Graphics g, int px, int py, int scale) {
        drawFrame(g, px, py, scale, null);
    }

    private void drawFrame(Graphics g, int px, int py, int scale, short[] clip) {
        int[] parts = part();
        if (parts == null || file == null) {
            return;
        }
        // Like the screen's helpers, a sprite covers the whole screen unless given a clip.
        Screen.screenClip(g);
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        }
        // Each part is three ints: image number, then x and y offsets from the anchor. A trailing
        // incomplete triple is ignored.
        for (int p = 0; p + 2 < parts.length; p += 3) {
            Image image;
            int dx = parts[p + 1], dy = parts[p + 2];
            // paint passes scale -1, which means the plain image with unscaled offsets.
            if (scale < 0) {
                image = file.images.image(parts[p]);
            } else {
                image = file.images.scaled(parts[p], scale, scaleShift);
                // With scale 128 and shift 8, an offset of 20 pixels becomes 10.
                dx = dx * scale >> scaleShift;
                dy = dy * scale >> scaleShift;
            }
            if (image != null) {
                g.drawImage(image, px + dx, py + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip again, so a clip given to this call does not limit later drawing.
        Screen.screenClip(g);
    }

    private Vector current() {
        if (animations == null || animation >= animations.size()) {
            return null;
        }
        return (Vector) animations.elementAt(animation);
    }

    private int[] part() {
        Vector anim = current();
        if (anim == null || frameIndex >= anim.size()) {
            return null;
        }
        // The animation holds frame numbers as Integers, and they index frames.
        return (int[]) frames.elementAt(((Integer) anim.elementAt(frameIndex)).intValue());
    }

    private void bounds() {
        // Bounds always include the anchor, because they start at 0. They are unscaled.
        left = top = right = bottom = 0;
        int[] parts = part();
        if (parts == null || file == null) {
            return;
        }
        for (int p = 0; p + 2 < parts.length; p += 3) {
            // Parts whose image is not in entries leave the bounds unchanged. def[0] widens to the
            // right and def[1] extends downwards.
            int[] def = (int[]) file.images.entries.get(new Integer(parts[p]));
            if (def == null) {
                continue;
            }
            left = Math.min(left, parts[p + 1]);
            top = Math.min(top, parts[p + 2]);
            right = Math.max(right, parts[p + 1] + def[0]);
            bottom = Math.max(bottom, parts[p + 2] + def[1]);
        }
    }

    /** Lets go of the archive; a released sprite draws nothing. */
    public void release() {
        // With animations null, current() returns null, so drawing and bounds stop; the bounds
        // fields keep their last values.
        file = null;
        frames = null;
        animations = null;
    }
}
