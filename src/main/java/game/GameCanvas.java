/*
 * Drives the whole game on one canvas. A single loop thread, started once by start(), times each
 * pass, reads input, advances the current screen, repaints synchronously and sleeps to hold
 * frameDelay; paint draws whatever that state calls for. Screens are numbered 0 logo, 1 sound
 * prompt, 3 intro, 4 race and 5 kart menu. setScreen tears down the old screen and builds the new
 * one through applyScreen, and screens 3 and 4 and a return from a race go through enterScene,
 * which starts a background loader and sets the loading flag so both the loop and paint switch to
 * progress bars. Key and pointer callbacks only record actions in static fields, and the loop
 * copies them into action once per pass so every part sees the same value during that pass.
 * Portrait orientation and hideNotify both lead into pause, and after resume the loop waits for a
 * key or touch before play goes on.
 */
package game;

import engine.core.Listener;
import engine.core.ResourceLoader;
import engine.core.Screen;
import engine.core.Sound;
import engine.gfx.BinFile;
import engine.gfx.Sprite;
import engine.scene.Scene;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the canvas, as the scene whose loadStep builds the intro resources, and as the
 * Runnable of the game loop. Nearly all state is static, so a second instance would share it.
 */
public final class GameCanvas extends Canvas implements Scene, Listener, Paintable, Runnable {
    private MainMidlet midlet = null;
    /**
     * Minimum milliseconds per loop pass; the throttle at the end of run sleeps off the rest, so
     * 45 caps the loop near 22 passes a second.
     */
    public static int frameDelay = 45;
    /**
     * Current screen number: 0 logo splash, 1 sound prompt, 3 intro, 4 race, 5 kart menu; -1 until
     * the first setScreen.
     */
    public static int screenId = -1;
    /**
     * Screen left by the last setScreen; applyScreen and paint use it to tell a first-run load (0)
     * from a return from a race (4).
     */
    public static int prevScreenId = -1;
    /**
     * Menu screen object; rebuilt on screen 1 and after each race, and also handed to enterScene
     * for the first-run load.
     */
    public static KartMenuScreen stage = null;
    /**
     * Transition sprites for the race loading screen, built by enterScene when screenId is 4 and
     * animated by drawSprites.
     */
    private static Sprite carSprite = null;
    private static Sprite shadowSprite = null;
    private static Sprite wheelSprite = null;
    private static Sprite bodySprite = null;
    private static Sprite altBodySprite = null;
    private static Sprite countdownSprite = null;
    /**
     * Horizontal position of the lead transition sprite; drawSprites adds 10 per painted frame,
     * and the value 340 marks the switch from slide-in to help text.
     */
    private static int scrollX = 0;
    /**
     * Index of the help text picked at random for the race loading screen.
     */
    private static int textOffset;
    /**
     * Chooses which pair of body sprites drawSprites paints: 0 gives car and wheel, any other
     * value body and altBody.
     */
    private static int variant;
    /**
     * Help text split into lines by enterScene; null until a race load has started, in which case
     * drawText draws nothing.
     */
    private static String[] lines = null;
    private static BinFile logoFile = null;
    public static ResourceLoader loader = null;
    /**
     * True while the intro overlay with the pedal control is up; it switches the touch zones, the
     * animated sprite and the drawn action button to the pedal layout.
     */
    public static boolean overlayShown = false;
    /**
     * Picks pedalRight and zones 10 and 11 instead of pedalLeft and zone 9 while the overlay is
     * shown.
     */
    public static boolean altControls = false;
    private static Sprite introSprite = null;
    private static Sprite introBgSprite = null;
    /**
     * Input indicator sprites drawn over the scene; steerBase reflects the direction action, the
     * others the button actions.
     */
    private static Sprite steerBase = null;
    private static Sprite steerWheel = null;
    private static Sprite gearStick = null;
    private static Sprite pedalLeft = null;
    private static Sprite pedalRight = null;
    private static Sprite soundPromptSprite = null;
    private static Sprite logoSprite = null;
    public static Image sceneImage = null;
    private Image loadingImage = null;
    public static Image numbersImage = null;
    /**
     * Cleared after the dual-progress menu load has been started once, so run cannot start it
     * again.
     */
    private static boolean firstRun = true;
    /**
     * Selects the two-bar layout on the first-run loading screen and, together with firstRun, the
     * one-time menu load in run.
     */
    public static boolean dualProgress = false;
    private static String touchPrompt = "请触摸屏幕继续游戏";
    private static String[] rotatePrompt = {"应用程序不支持","该画面方向显示","，请调整您的手","机至正确方向"};
    /**
     * Game loop thread; start creates it only while it is still null.
     */
    private static Thread thread;
    /**
     * lastTick is the time at the start of the current pass and now the time at the end of the
     * previous one; accumulator counts down the milliseconds left in the current one-second
     * window.
     */
    private static long lastTick;
    private static long now = 0L;
    private static long accumulator = 1000L;
    public static long frameTime;
    /**
     * False while paused; the loop then skips updates and repaints unless an orientation mismatch
     * is being shown.
     */
    private boolean running = true;
    /**
     * Passes counted since the current one-second window began.
     */
    private int frameCount = 0;
    /**
     * Race scene played on screen 4; disposed on leaving that screen or when a race restarts.
     */
    private RaceScene activeScene = null;
    /**
     * Action code used by everything during the current pass, copied from heldAction or a waiting
     * touch at the top of the update; -1 means none.
     */
    public static int action = -1;
    private int tickCounter = 0;
    /**
     * Action still held from the last key press or touch; cleared by a key release, a pointer
     * release or clearInput.
     */
    private static int heldAction = -1;
    // Touch hit-zones: {centerX, centerY, radiusSquared}
    private static final int[][] hitZones = {
        {  105, 111, 0x7E9},
        {  105, 246, 0x7E9},
        {   38, 179, 0x7E9},
        {  172, 179, 0x7E9},
        {   34, 325, 0x7E9},
        {  604, 325, 0x7E9},
        {   44, 314, 0x7E9},
        {  524, 249, 0x7E9},
        {  592, 313, 0x7E9},
        {   34, 325, 0x7E9},
        {   34, 325, 0x7E9},
        {  604, 325, 0x7E9}
    };
    /**
     * Set by handleTouch on the event thread and cleared by the loop once it has copied
     * pendingAction, so volatile makes the hand-off visible across the two threads.
     */
    private volatile boolean touchPending = false;
    /**
     * Set on pointer release; the loop drops the held action on its next pass unless a touch is
     * also waiting.
     */
    private boolean releasePending = false;
    private int touchX;
    private int touchY;
    /**
     * Action found by the last handleTouch, kept until the loop reads it.
     */
    private static int pendingAction = -1;
    /**
     * Set by enterScene; while it is true the loop only eases the bar and paint draws a loading
     * screen instead of the current screen.
     */
    public static boolean loading = false;
    private static int barWidth = 0;
    /**
     * Progress reported so far on a 0 to 100 scale; loadProgress trails it and is what the race
     * loading bars draw.
     */
    public static int loadTarget = 0;
    public static int loadProgress = -1;
    /**
     * loadProgress value last drawn on the race loading screen; -1 asks for a full first frame.
     */
    private static int lastDrawnProgress = -1;
    /**
     * Set by resume so the next paint redraws the whole screen rather than a band; cleared only at
     * the end of a normal paint.
     */
    private static boolean forceRedraw = false;
    /**
     * Scene handed to the last enterScene; paint and the repaint choice check its type to pick the
     * loading layout.
     */
    private static Scene nextScene = null;
    private boolean firstPaint = true; // true until logoSprite first finishes
    private long startTime = 0L; // time logoSprite finished
    private long lastPaintTime = 0L; // wall-clock of most recent logo render
    private static String[] dialogLines = {"是否开启声音？","关闭音乐可使游戏更加流畅。","是否开启音效"};
    private boolean rotatePending = false; // true while orientation mismatch is being shown

    /**
     * Registers this canvas with Screen at 640 by 360 and creates the image loader named "other";
     * the loop does not run until start().
     */
    public GameCanvas() {
        this.midlet = MainMidlet.instance;
        Screen.init(this.midlet, this, 640, 360);
        loader = new ResourceLoader("other", false);
    }

    /**
     * Starts the game loop; later calls do nothing because thread is static and stays set.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Never returns. RaceScene.loadProgress runs and screen 1 is entered before the first pass;
     * each pass then times the frame, reads input, updates the current screen, repaints and
     * sleeps.
     */
    public final void run() {
        RaceScene.loadProgress();
        this.setScreen(1);

        // An exception in one frame is logged and the loop carries on.
        while (true) try {
            // ---- Frame timing ----
            frameTime = now - lastTick;
            // frameTime is measured against "now" from the end of the last pass, so it includes
            // the sleep. On the first pass now and lastTick are both 0, so frameTime is 0.
            lastTick = System.currentTimeMillis();
            // Each pass spends its duration from a one-second budget; when it runs out a new
            // window starts and frameCount restarts. Example: with 45 ms passes the budget goes
            // 1000, 955 and so on, and after 23 passes drops to -35, becomes 965 and frameCount is
            // 0.
            accumulator -= frameTime;
            if (accumulator < 0L) {
                accumulator += 1000L;
                // A stall of more than a second leaves the budget negative even after adding 1000,
                // so it restarts from a full second instead.
                if (accumulator < 0L) {
                    accumulator = 1000L;
                }
                frameCount = 0;
            } else {
                ++frameCount;
            }
            // A pending orientation mismatch keeps the update running while paused so the guard
            // below can notice the device being turned back.
            if (this.running || this.rotatePending) {
                update: {
                    // When the previous screen was 0 or 1, dualProgress is set and firstRun is
                    // still true, the update is replaced by a single menu load; clearing firstRun
                    // there keeps that branch from repeating.
                    if (!(prevScreenId == 1 || prevScreenId == 0) || !dualProgress || !firstRun) {
                        // While the menu asks for a repaint the whole update is skipped for this
                        // pass, but the repaint below still runs.
                        if (!KartMenuScreen.needsRepaint) {
                            // ---- Rotation guard ----
                            boolean isPortrait = getWidth() < getHeight();
                            if (!rotatePending) {
                                if (isPortrait) {
                                    rotatePending = true;
                                    pause();
                                }
                            } else if (getWidth() > getHeight()) {
                                // resume sets running but leaves Screen.paused, so play still
                                // waits for a key or touch below.
                                resume();
                                rotatePending = false;
                            }

                            // A touch waiting to be read wins over the held key, and it is stored
                            // in heldAction so it acts as held until the finger lifts. A release
                            // clears both values.
                            action = heldAction;
                            if (touchPending) {
                                action = pendingAction;
                                heldAction = pendingAction;
                                touchPending = false;
                            } else if (releasePending) {
                                heldAction = -1;
                                action = -1;
                                releasePending = false;
                            }

                            // ---- D-pad sprite updates ----
                            if (steerBase != null) {
                                // Codes that the fold below treats as one direction set the same
                                // steerBase animation: 0 and 12 give 1, 1 and 16 give 4, 2 and 18
                                // give 2, 3 and 14 give 3, anything else 0.
                                switch (action) {
                                    case 0:
                                    case 12:
                                        steerBase.setAnimation(1);
                                        break;
                                    case 1:
                                    case 16:
                                        steerBase.setAnimation(4);
                                        break;
                                    case 2:
                                    case 18:
                                        steerBase.setAnimation(2);
                                        break;
                                    case 3:
                                    case 14:
                                        steerBase.setAnimation(3);
                                        break;
                                    default:
                                        steerBase.setAnimation(0);
                                        break;
                                }
                            }

                            // ---- Action-button animation sprites ----
                            // Pick the sprite that matches the current input context.
                            if (overlayShown) {
                                // This choice matches the sprite picked in paint and the zones
                                // tested in handleTouch, so the button that animates is the one
                                // that was hit.
                                if (altControls) {
                                    if (pedalRight != null) {
                                        if (action == 5) pedalRight.setAnimation(1);
                                        else pedalRight.setAnimation(0);
                                    }
                                } else {
                                    if (pedalLeft != null) {
                                        if (action == 5) pedalLeft.setAnimation(1);
                                        else pedalLeft.setAnimation(0);
                                    }
                                }
                            } else if (screenId == 4 && !KartMenuScreen.menuOpen) {
                                // Race mode 0 uses the gear stick, which shows 5, 4, and 13 or 11
                                // as separate animations; other modes use the wheel with 5 and 6.
                                if (KartMenuScreen.raceMode == 0) {
                                    if (gearStick != null) {
                                        if (action == 5) gearStick.setAnimation(1);
                                        else if (action == 4) gearStick.setAnimation(2);
                                        else if (action == 13 || action == 11) gearStick.setAnimation(3);
                                        else gearStick.setAnimation(0);
                                    }
                                } else {
                                    if (steerWheel != null) {
                                        if (action == 5) steerWheel.setAnimation(1);
                                        else if (action == 6) steerWheel.setAnimation(2);
                                        else steerWheel.setAnimation(0);
                                    }
                                }
                            } else {
                                if (steerWheel != null) {
                                    if (action == 5) steerWheel.setAnimation(1);
                                    else if (action == 6) steerWheel.setAnimation(2);
                                    else steerWheel.setAnimation(0);
                                }
                            }

                            if (running) {
                                if (Screen.paused) {
                                    // Stay paused until an action key or a touch arrives
                                    if (action != 4 && action != 5 && !touchHeld) {
                                        break update;
                                    }
                                    // Unpausing clears input so the key or touch that woke the
                                    // game is not also acted on; music resumes only if no menu is
                                    // open.
                                    Screen.paused = false;
                                    if (!KartMenuScreen.menuOpen) Sound.resume();
                                    clearInput();
                                }
                                // While a load runs no screen logic or sound update happens; only
                                // the displayed progress moves.
                                if (loading) {
                                    // Smooth progress: advance by one fifth of remaining gap
                                    if (loadProgress < loadTarget) {
                                        // Example: at 95 with target 100 the fifth is 1, so it
                                        // reaches 96; at 99 the fifth is 0 and the minimum step of
                                        // 1 applies.
                                        int gap = (loadTarget - loadProgress) / 5;
                                        if (gap <= 0) gap = 1;
                                        loadProgress += gap;
                                    }
                                    // Snap to the target when more than 10 behind
                                    if (loadProgress < loadTarget - 10) {
                                        // So a big jump is shown at once and only the last 10
                                        // steps are eased. From -1 toward 20 the step gives 3,
                                        // still more than 10 behind, so it snaps to 20.
                                        loadProgress = loadTarget;
                                    }
                                    // Keeps the bar fill within its width even if the target goes
                                    // past 100.
                                    if (loadProgress > 100) loadProgress = 100;
                                } else {
                                    // ---- Normal game-mode input dispatch ----
                                    switch (screenId) {
                                        case 0:
                                            // Logo splash: advance to intro 2 s after the animation finished
                                            if (logoSprite.isFinished()
                                                    && (lastPaintTime - startTime) > 2000L) {
                                                // setScreen(3) starts the intro load; overlayShown
                                                // then selects the pedal layout for input and
                                                // drawing.
                                                setScreen(3);
                                                overlayShown = true;
                                            }
                                            break;

                                        case 1:
                                        case 3:
                                            // Fold alternative action codes onto the basic ones
                                            int key = action;
                                            if (key == 12 || key == 0) key = 0;
                                            else if (key == 14 || key == 3) key = 3;
                                            else if (key == 16 || key == 1) key = 1;
                                            else if (key == 18 || key == 2) key = 2;
                                            else if (key == 15 || key == 4 || key == 5) key = 4;

                                            if (screenId == 1) {
                                                // SOUND CONFIRMATION DIALOG
                                                switch (key) {
                                                    case 4:
                                                    case 5:
                                                        if (KartMenuScreen.musicTrack == 0) {
                                                            KartMenuScreen.musicTrack = 2;
                                                        }
                                                        Sound.play("sound.mid", 1);
                                                        Sound.enabled = true;
                                                        Sound.setVolume(KartMenuScreen.volumeSteps[KartMenuScreen.musicTrack]);
                                                        setScreen(0);
                                                        clearInput();
                                                        break;
                                                    case 6:
                                                        Sound.play("sound.mid", 1);
                                                        Sound.enabled = false;
                                                        Sound.setVolume(0);
                                                        RaceScene.disableSound();
                                                        setScreen(0);
                                                        KartMenuScreen.musicTrack = 0;
                                                        clearInput();
                                                        break;
                                                }
                                            } else if (screenId == 3) {
                                                // INTRO
                                                if (introSprite.animation == 0
                                                        && (key == 5 || key == 4)) {
                                                    overlayShown = false;
                                                    setScreen(5);
                                                    releaseSprites();
                                                } else if (introSprite.animation == 1 && key != -1) {
                                                    screenId = 5;
                                                    stage.setState((byte) 0);
                                                    releaseSprites();
                                                }
                                                clearInput();
                                            }
                                            // Input is cleared on every pass of these screens, so
                                            // a held key acts once and must be pressed again.
                                            clearInput();
                                            break;

                                        case 4:
                                            if (activeScene != null) {
                                                // The race gets the current action each pass; its
                                                // static running and gameOver flags then decide
                                                // whether to stay, leave or restart.
                                                activeScene.tick(action);
                                                if (!RaceScene.running) {
                                                    // Race ended: jump to karting menu
                                                    setScreen(5);
                                                    stage.setState(RaceScene.exitCode);
                                                } else if (RaceScene.gameOver) {
                                                    // Restart: rebuild the RaceScene
                                                    activeScene.dispose();
                                                    activeScene = new RaceScene();
                                                    enterScene(activeScene);
                                                }
                                            }
                                            break;

                                        case 5:
                                            stage.handleKeyAction(action);
                                            break;

                                        default:
                                            break;
                                    }
                                    // Sound is serviced only on passes that run screen logic, not
                                    // while loading or paused.
                                    Sound.update();
                                }
                            }
                        }
                    } else {
                        // ---- Dual-progress init (first-run loading) ----
                        loadTarget = 0;
                        enterScene(stage);
                        firstRun = false;
                    }
                }

                // ---- Repaint ----
                // While loading a race only the changing band of the screen is repainted.
                boolean raceLoading = loading && nextScene instanceof RaceScene;
                if (raceLoading) {
                    // A full repaint is needed for the first frame, after a resume, and while the
                    // orientation banner shows.
                    if (lastDrawnProgress < 0 || forceRedraw || rotatePending) {
                        repaint();
                    } else if (scrollX < 340) {
                        // During the slide-in only the strip from y 129 to 193 changes: the sprite
                        // band cleared in paint plus the bar border on rows 189 to 193.
                        repaint(0, 129, Screen.width, 65);
                    } else if (scrollX != 340) {
                        // After the text frame only the bar's 5-row outline, one pixel wider on
                        // each side, is repainted.
                        repaint((Screen.width - barWidth) / 2 - 1, 189, barWidth + 2, 5);
                    } else {
                        // At exactly 340 paint draws the help text frame, which needs the whole
                        // screen.
                        repaint();
                    }
                } else {
                    repaint();
                }
                // Blocks until paint has run, so the state it reads does not change mid-frame and
                // the timing below includes drawing.
                serviceRepaints();
            }

            // ---- Target FPS throttle ----
            now = System.currentTimeMillis();
            // Sleeps off the rest of frameDelay; a pass that already took longer goes straight on.
            // The second reading is the end time that the next pass subtracts lastTick from.
            if (now - lastTick < frameDelay) {
                Thread.sleep(frameDelay - (now - lastTick));
            }
            now = System.currentTimeMillis();
        } catch (Exception ex) {
            // Catching inside the loop keeps it alive; the failing pass skips its remaining steps,
            // including the sleep.
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the old screen before entering the new one; prevScreenId and screenId change in
     * between, so the entering code already sees the new screenId and the old one as prevScreenId.
     * Re-entering the current id tears it down and builds it again.
     */
    public final void setScreen(int id) {
        this.applyScreen(this.screenId, false);
        this.prevScreenId = this.screenId;
        this.screenId = id;
        this.applyScreen(this.screenId, true);
    }

    private void applyScreen(int id, boolean on) {
        // -1, the value before any screen, has nothing to enter or leave.
        if (id < 0) return;

        switch (id) {
            case 0:
                // The logo sprite reads logoFile, which screen 1 opens before screen 0 is entered.
                if (on) logoSprite = new Sprite(logoFile, (short) 4);
                break;

            case 1:
                if (on) {
                    // Builds the menu and its resource file before anything else. The indicator
                    // sprites and enterScene for the race read KartMenuScreen.sharedResources, so
                    // it must exist first.
                    stage = new KartMenuScreen(this);
                    KartMenuScreen.sharedResources = new BinFile("menu.bin", false);
                    // Lazy-initialise input indicators
                    if (steerBase == null) {
                        steerBase = new Sprite(KartMenuScreen.sharedResources, (short) 72);
                        steerBase.setAnimation(0);
                    }
                    if (steerWheel == null) {
                        steerWheel = new Sprite(KartMenuScreen.sharedResources, (short) 73);
                        steerWheel.setAnimation(0);
                    }
                    if (gearStick == null) {
                        gearStick = new Sprite(KartMenuScreen.sharedResources, (short) 75);
                        gearStick.setAnimation(0);
                    }
                    if (pedalLeft == null) {
                        pedalLeft = new Sprite(KartMenuScreen.sharedResources, (short) 76);
                        pedalLeft.setAnimation(0);
                    }
                    Screen.loadImage("sound", loader);
                    Screen.loadImage("m_main_5", loader);
                    loadingImage = Screen.loadImage("m_karting_loading1", loader);
                    // logo.bin is opened here for the sound prompt and for the logo splash that
                    // follows.
                    logoFile = new BinFile("logo.bin", false);
                    soundPromptSprite = new Sprite(logoFile, (short) 2);
                    soundPromptSprite.setAnimation(0);
                }
                break;

            case 3:
                // The canvas itself is the scene loaded for the intro; its loadStep builds the
                // intro sprites, and paint shows the first-run bars because prevScreenId is then
                // 0.
                if (on) enterScene(this);
                break;

            case 4:
                if (on) {
                    // ---- Race scene init ----
                    releaseSprites();
                    stage.releaseCurrentSprites();
                    stage.releaseSprites();
                    RaceScene.elapsedTime = 0;
                    if (activeScene != null) {
                        activeScene.dispose();
                        activeScene = null;
                    }
                    // screenId is already 4 here, so enterScene also builds the transition sprites
                    // and picks the help text.
                    activeScene = new RaceScene();
                    enterScene(activeScene);
                } else {
                    // ---- Race scene exit ----
                    if (activeScene != null) {
                        activeScene.dispose();
                        activeScene = null;
                    }
                    // Leaving a race always starts op.mid, whichever screen comes next.
                    Sound.play("op.mid", -1);
                }
                break;

            case 5:
                // prevScreenId is already the screen being left, so this only fires when coming
                // straight from a race; other entries keep the existing menu.
                if (on && prevScreenId == 4) {
                    // Returning from a race: rebuild the menu
                    stage = new KartMenuScreen(this);
                    enterScene(stage);
                }
                break;

            default:
                break;
        }
    }


    public final void keyPressed(int key) {
        // Map raw hardware key codes to the game's action codes
        heldAction = Screen.mapKey(key);
    }

    /**
     * Any key release clears the held action, even if another key is still down.
     */
    public final void keyReleased(int key) {
        heldAction = -1;
    }

    /**
     * Repeats need no handling because the action stays held until release.
     */
    public final void keyRepeated(int key) {}

    /** Returns true if the current touch coordinates fall within hit-zone {@code i}. */
    private boolean inZone(int i) {
        // Example: a touch at (105, 140) gives dx 0 and dy 29, so 841 against 2025, a 45-pixel
        // radius, hits zone 0.
        int dx = touchX - hitZones[i][0];
        int dy = touchY - hitZones[i][1];
        return dx * dx + dy * dy <= hitZones[i][2];
    }

    /** Tracking whether the user is physically touching the screen. */
    private static boolean touchHeld = false;

    /**
     * The zones are tested before touchHeld is set; the held flag is what lets any touch wake a
     * paused game.
     */
    public final void pointerPressed(int x, int y) {
        handleTouch(x, y);
        touchHeld = true;
    }

    /**
     * A release carries no position; it only asks the loop to drop the held action.
     */
    protected final void pointerReleased(int x, int y) {
        touchHeld = false;
        releasePending = true;
    }

    /**
     * Dragging re-tests the zones, so sliding onto another button changes the action once the loop
     * has read the earlier touch.
     */
    protected final void pointerDragged(int x, int y) {
        touchHeld = true;
        handleTouch(x, y);
    }

    /**
     * Tests the four direction zones around (105, 179) first, giving 0 above, 2 below, 3 left and
     * 1 right, then the button zones of the current layout; a touch outside every zone leaves
     * nothing pending.
     */
    private void handleTouch(int x, int y) {
        // A touch stays pending until the game loop has read it.
        if (touchPending) return;
        touchX = x;
        touchY = y;

        int touchAction = -1;

        if (inZone(0))
            touchAction = 0;
        else if (inZone(1))
            touchAction = 2;
        else if (inZone(2))
            touchAction = 3;
        else if (inZone(3))
            touchAction = 1;
        else if (overlayShown) {
            // Pedal sub-zones (layout chosen by altControls flag)
            if (altControls) {
                // Zones 10 and 11 sit at the same points as 4 and 5 but give 5 and 4, so zone 11
                // gives 4 where zone 5 gives 6.
                if (inZone(10))
                    touchAction = 5;
                else if (inZone(11))
                    touchAction = 4;
            } else {
                // Zone 9 lies at the same point as zone 4 but is only tested with the overlay up.
                if (inZone(9))
                    touchAction = 5;
            }
        } else if (screenId == 4 && !KartMenuScreen.menuOpen) {
            // Race-mode sub-zones
            if (KartMenuScreen.raceMode == 0) {
                // Race mode 0 has three buttons in zones 6, 7 and 8; 13 is one of the codes the
                // loop shows as the gear stick's third animation.
                if (inZone(6))
                    touchAction = 5;
                else if (inZone(7))
                    touchAction = 4;
                else if (inZone(8))
                    touchAction = 13;
            } else {
                if (inZone(4))
                    touchAction = 5;
                else if (inZone(5))
                    touchAction = 6;
            }
        } else {
            if (inZone(4))
                touchAction = 5;
            else if (inZone(5))
                touchAction = 6;
        }

        // Only a hit replaces the pending action, so a miss cannot cancel a press.
        if (touchAction != -1) {
            pendingAction = touchAction;
            touchPending = true;
        }
    }

    /**
     * Drops held input and the current action so nothing carries into the next screen or pass; a
     * touch already pending is kept and is still read on the next pass.
     */
    public static void clearInput() {
        heldAction = -1;
        action = -1;
        touchHeld = false; // Reset touch state on input clear
    }

    /**
     * Starts a background loader for the given scene; on the race screen it
     * also creates the transition sprites and picks the help text.
     */
    private static void enterScene(Scene scene) {
        // Records the scene so paint and the repaint choice know what is loading.
        nextScene = scene;
        if (screenId == 4) {
            // sharedResources must already be open, which screen 1 does before any race can start.
            carSprite = new Sprite(KartMenuScreen.sharedResources, (short) 0);
            wheelSprite = new Sprite(KartMenuScreen.sharedResources, (short) 1);
            bodySprite    = new Sprite(KartMenuScreen.sharedResources, (short) 18);
            altBodySprite = new Sprite(KartMenuScreen.sharedResources, (short) 19);
            shadowSprite = new Sprite(KartMenuScreen.sharedResources, (short) 2);
            countdownSprite = new Sprite(KartMenuScreen.sharedResources, (short) 3);
            carSprite.setAnimation(0);
            wheelSprite.setAnimation(0);
            bodySprite.setAnimation(0);
            altBodySprite.setAnimation(0);
            shadowSprite.setAnimation(0);
            countdownSprite.setAnimation(0);
            // The help text is one of the entries from 497 upward in the menu text table, split at
            // '|' with 400 passed as the width.
            textOffset = Screen.random(497, 511);
            variant = Screen.random(0, 2);
            lines = Screen.split(KartMenuScreen.sharedResources.texts.get(textOffset, false), '|', 400);
        }
        // barWidth = 2/3 of screen width
        barWidth = (Screen.width << 1) / 3;
        loading = true;
        // -1 progress and -1 drawn progress make the first paint a full frame with an empty bar;
        // scrollX 0 restarts the slide-in.
        loadProgress = -1;
        lastDrawnProgress = -1;
        scrollX = 0;
        // Each call starts a new loader thread; the loop and paint only watch the shared loading
        // fields.
        new Thread(new LoaderThread(scene)).start();
    }

    /** Advance and render the shared racing sprites (used during transitions). */
    private static void drawSprites(Graphics g) {
        // Each painted frame moves the procession 10 pixels right; 34 such frames bring scrollX
        // from 0 to 340, where paint switches to the text frame.
        scrollX += 10;
        if (carSprite != null) {
            // Each sprite goes back to frame 0 after frame 3 instead of advancing, so the
            // transition animations repeat.
            if (carSprite.frameIndex == 3) carSprite.setFrame(0);
            else carSprite.advance(true);
        }
        if (altBodySprite != null) { if (altBodySprite.frameIndex==3) altBodySprite.setFrame(0); else altBodySprite.advance(true); }
        if (bodySprite    != null) { if (bodySprite.frameIndex==3)    bodySprite.setFrame(0);    else bodySprite.advance(true); }
        if (wheelSprite != null) {
            if (wheelSprite.frameIndex == 3) wheelSprite.setFrame(0);
            else wheelSprite.advance(true);
        }
        if (shadowSprite != null) {
            if (shadowSprite.frameIndex == 3) shadowSprite.setFrame(0);
            else shadowSprite.advance(true);
        }
        if (carSprite != null && shadowSprite != null && wheelSprite != null) {
            // The leading body is at scrollX, with shadows 20 and 80 pixels behind it and the
            // second body 60 behind.
            if (variant == 0) {
                carSprite.paint(g, scrollX, 180, null);
                shadowSprite.paint(g, scrollX - 20, 175, null);
                wheelSprite.paint(g, scrollX - 60, 180, null);
                shadowSprite.paint(g, scrollX - 80, 175, null);
            } else {
                bodySprite.paint(g, scrollX, 180, null);
                shadowSprite.paint(g, scrollX - 20, 175, null);
                altBodySprite.paint(g, scrollX - 60, 180, null);
                shadowSprite.paint(g, scrollX - 80, 175, null);
            }
        }
        // The countdown sprite stays fixed at the horizontal centre, y 280, while the others move.
        if (countdownSprite != null) countdownSprite.paint(g, Screen.width / 2, 280, null);
    }

    /**
     * Render the multi-line help text on the loading screen.
     * All lines start at the x that centres the first one.
     */
    private static void drawText(Graphics g) {
        // Example: three lines with a 20-pixel font take 72 pixels, so on a 360-high screen they
        // start at (360 - 72) / 4 = 72, well above the bar at 190.
        if (lines != null) {
            int stringWidth = Screen.font.stringWidth(lines[0]);
            int x = (Screen.width - stringWidth) / 2;
            int totalH = (Screen.fontHeight + 4) * lines.length;
            int offsetY = (Screen.height - totalH) / 4;
            for (int i = 0; i < lines.length; ++i) {
                Screen.drawString(g, lines[i], x, offsetY + i * (Screen.fontHeight + 4), 0,
                        0xFFFFFF);
            }
        }
    }

    /** Releases the transition sprites. */
    public static void stopSprites() {
        // Assumes all six sprites exist, which holds only after enterScene has run on screen 4;
        // the fields keep their references after release.
        carSprite.release();
        wheelSprite.release();
        bodySprite.release();
        altBodySprite.release();
        shadowSprite.release();
        countdownSprite.release();
    }

    /**
     * Frees the intro sprites and drops the scene image; calling it again does nothing more
     * because the fields are nulled.
     */
    private static void releaseSprites() {
        if (introSprite != null) {
            introSprite.release();
            introSprite = null;
        }
        if (introBgSprite != null) {
            introBgSprite.release();
            introBgSprite = null;
        }
        sceneImage = null;
    }

    /**
     * Picks one layout per call in priority order: orientation banner, pause prompt, first-run
     * loading bars, race or after-race loading, then the current screen with its input overlay.
     */
    public final void paint(Graphics g) {
        // ---- Rotation banner (game paused for orientation) ----
        if (rotatePending) {
            Screen.fillRect(g, 0, 0, this.getWidth(), this.getHeight(), 0);
            // Centres the block by the width of the first line, as drawText does.
            int rx = (this.getWidth() - Screen.font.stringWidth(rotatePrompt[0])) / 2;
            int ry = (this.getHeight() - Screen.fontHeight * rotatePrompt.length) / 2;
            for (int i = 0; i < rotatePrompt.length; ++i) {
                Screen.drawAnchoredString(g, rotatePrompt[i], rx, ry + Screen.fontHeight * i, 0xFFFFFF, 6);
            }
            return;
        }
        // ---- Pause prompt: touch to continue ----
        if (Screen.paused) {
            Screen.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
            // Screen.paused is only cleared by input in the loop, so this prompt stays until a key
            // or touch arrives.
            Screen.drawAnchoredString(g, touchPrompt, Screen.width >> 1, Screen.height >> 1, 0xFFFFFF, 3);
            return;
        }
        // ---- First-run loading screen ----
        if (loading && prevScreenId == 0) {
            // Shown while the intro resources load after the logo; these bars follow loadTarget
            // directly rather than the eased loadProgress.
            Screen.fillRect(g, 0, 0, Screen.canvasWidth, Screen.canvasHeight, 0);
            Screen.drawImage(g, loadingImage, (Screen.width - loadingImage.getWidth()) / 2,
                    (Screen.height - loadingImage.getHeight()) / 2, 0);
            if (!dualProgress) {
                // Example: on 640 by 360 the bar starts at x 160, y 270, is 320 wide, and at
                // target 50 fills 160.
                int yOff = Screen.height * 3 / 4;
                drawProgressBar(g, Screen.width / 4, yOff, Screen.width / 2,
                        Screen.width / 2 * GameCanvas.loadTarget / 100);
            }
            if (dualProgress) {
                int yOff = Screen.height * 3 / 4;
                // Two quarter-width bars side by side: the right one follows loadTarget, the left
                // one is drawn with a fill of width / 4 + 2.
                drawProgressBar(g, Screen.width / 2, yOff, Screen.width / 4,
                        Screen.width / 4 * GameCanvas.loadTarget / 100);
                drawProgressBar(g, Screen.width / 4, yOff, Screen.width / 4,
                        Screen.width / 4 + 2);
            }
            return;
        } else if (loading && nextScene instanceof RaceScene || loading && prevScreenId == 4) {
            // ---- Progress screen for loading a race or returning from one ----
            if (nextScene != null) {
                if (nextScene instanceof RaceScene) {
                    // Four phases: a full first frame, a slide-in that repaints only the sprite
                    // band, one full frame with the help text, then bar-only redraws whenever
                    // loadProgress changes.
                    if (lastDrawnProgress < 0) {
                        // ---- First frame after scene load ----
                        Screen.fillRect(g, 0, 0, Screen.width,
                                Screen.height, 0);
                        drawSprites(g);
                        int yOff = 190;
                        drawProgressBar(g, (Screen.width - barWidth) / 2, yOff,
                                barWidth, barWidth * GameCanvas.loadProgress / 100);
                        lastDrawnProgress = 0;
                        return;
                    } else if (scrollX < 340) {
                        // ---- Sprite slide-in phase: repaint the sprite band each tick ----
                        if (forceRedraw) {
                            Screen.fillRect(g, 0, 0,
                                    Screen.width, Screen.height, 0);
                        } else {
                            // Clears rows 129 to 184 where the sprites move; the bar below is
                            // drawn over in place.
                            Screen.fillRect(g, 0, 129,
                                    Screen.width, 56, 0);
                        }
                        drawSprites(g);
                        int yOff = 190;
                        drawProgressBar(g, (Screen.width - barWidth) / 2, yOff,
                                barWidth, barWidth * GameCanvas.loadProgress / 100);
                        return;
                    } else if (scrollX == 340) {
                        // ---- Text-overlay frame ----
                        Screen.fillRect(g, 0, 0, Screen.width,
                                Screen.height, 0);
                        drawText(g);
                        int yOff = 190;
                        drawProgressBar(g, (Screen.width - barWidth) / 2, yOff,
                                barWidth, barWidth * GameCanvas.loadProgress / 100);
                        // After a resume the countdown sprite is redrawn as well, because the full
                        // clear removed it.
                        if (forceRedraw && countdownSprite != null) {
                            countdownSprite.paint(g, Screen.width / 2, 280, null);
                        }
                        lastDrawnProgress = loadProgress;
                        // Moving past 340 ends the text phase so later frames only touch the bar.
                        scrollX += 10;
                        return;
                    } else if (lastDrawnProgress != loadProgress) {
                        // ---- Progress changed: redraw the bar ----
                        if (forceRedraw) {
                            Screen.fillRect(g, 0, 0,
                                    Screen.width, Screen.height, 0);
                            drawText(g);
                            if (countdownSprite != null) {
                                countdownSprite.paint(g, Screen.width / 2, 280, null);
                            }
                        }
                        int yOff = 190;
                        drawProgressBar(g, (Screen.width - barWidth) / 2, yOff,
                                barWidth, barWidth * GameCanvas.loadProgress / 100);
                        lastDrawnProgress = loadProgress;
                        return;
                    }
                } else if (nextScene instanceof KartMenuScreen && prevScreenId == 4) {
                    // ---- After-race back-to-menu loading ----
                    Screen.fillRect(g, 0, 0, Screen.canvasWidth, Screen.canvasHeight, 0);
                    Screen.drawImage(g, loadingImage, (Screen.width - loadingImage.getWidth()) / 2,
                            (Screen.height - loadingImage.getHeight()) / 2, 0);
                    // The after-race bar sits lower, at y 300, below the loading picture.
                    int yOff = 300;
                    drawProgressBar(g, (Screen.width - barWidth) / 2, yOff,
                            barWidth, barWidth * GameCanvas.loadProgress / 100);
                    return;
                }
            }
        } else {
            // Clear the screen, except on the race screen which draws everything itself.
            if (screenId != 4)
                Screen.fillRect(g, 0, 0, this.getWidth(), this.getHeight(), 0);
            switch (screenId) {
                case 0: {
                    // ---- Logo splash ----
                    // Remember when the animation finished so it stays visible for a while.
                    if (!logoSprite.isFinished()) logoSprite.advance(true);
                    logoSprite.paint(g, KartMenuScreen.screenWidth, KartMenuScreen.screenHeight, null);
                    // startTime is taken once, on the first paint that sees the animation
                    // finished; the loop compares it with lastPaintTime to hold the logo for 2
                    // seconds.
                    if (logoSprite.isFinished() && firstPaint) {
                        startTime = System.currentTimeMillis();
                        firstPaint = false;
                    }
                    lastPaintTime = System.currentTimeMillis();
                    break;
                }
                case 1: {
                    // ---- Sound prompt ----
                    soundPromptSprite.paint(g, KartMenuScreen.screenWidth, KartMenuScreen.screenHeight, null);
                    // The question text appears only after the prompt animation has played
                    // through.
                    if (!soundPromptSprite.isFinished()) {
                        soundPromptSprite.advance(true);
                    } else {
                        Screen.drawAnchoredString(g, dialogLines[2], KartMenuScreen.screenWidth, 265, 0x6F6EB3, 17);
                    }
                    break;
                }
                case 3: {
                    // ---- Intro ----
                    if (introSprite != null) {
                        // The background advances only in the first intro animation and holds its
                        // frame in animation 1.
                        if (introSprite.animation == 0) introBgSprite.advance(true);
                        introSprite.advance(true);
                        introBgSprite.paint(g, Screen.width / 2, Screen.height / 2, null);
                        introSprite.paint(g, Screen.width / 2, Screen.height / 2, null);
                        // With the overlay up the intro ends at frame 67; otherwise it runs to its
                        // end. The screen change happens here in paint, not in the loop.
                        if (overlayShown && introSprite.frameIndex == 67) {
                            overlayShown = false;
                            setScreen(5);
                            releaseSprites();
                        } else if (introSprite.isFinished()) {
                            // Intro animation complete: go to the menu
                            overlayShown = false;
                            setScreen(5);
                            releaseSprites();
                        }
                    }
                    break;
                }
                case 4: {
                    // ---- Race scene: defer to activeScene ----
                    if (activeScene != null) {
                        // When the race paint returns false this call ends here, skipping the
                        // overlay and leaving forceRedraw set.
                        if (!activeScene.paint(g)) return;
                    }
                    break;
                }
                case 5: {
                    // ---- Karting menu ----
                    stage.paint(g);
                    break;
                }
                default: {
                    break;
                }
            }

            // ---- HUD overlay (D-pad + action button) ----
            if (screenId == 3 && introSprite != null && introSprite.animation == 1) {
                return;
            }
            // The direction pad is hidden on the logo, sound and intro screens, under the pedal
            // overlay, and while the menu is in state 2 or a dialog is open.
            if (steerBase != null && screenId != 0 && screenId != 1 && screenId != 3
                    && !overlayShown && KartMenuScreen.screenState != 2
                    && !KartMenuScreen.dialogOpen) {
                steerBase.paint(g, Screen.width >> 1, Screen.height >> 1, null);
            }
            // Action button sprite: pedals on the overlay, gear stick or wheel in a race.
            Sprite actionSprite = steerWheel;
            // Same choice as the animation update in run, so the painted button shows the state
            // set this pass.
            if (overlayShown) {
                actionSprite = altControls ? pedalRight : pedalLeft;
            } else if (screenId == 4 && !KartMenuScreen.menuOpen) {
                actionSprite = KartMenuScreen.raceMode == 0 ? gearStick : steerWheel;
            }
            if (actionSprite != null && screenId != 0) {
                actionSprite.paint(g, Screen.width >> 1, Screen.height >> 1, null);
            }
            // Full redraw done: clear the flag
            if (forceRedraw) {
                forceRedraw = false;
            }
        }
    }

    /**
     * Draw a progress bar: a border, a track, and a two-row fill
     * of the given width.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int fill) {
        // Example: x 107, y 190, width 426, fill 213 draws the border over rows 189 to 193 from x
        // 106, the track over rows 190 to 192, and the fill over the left 213 pixels of those
        // three rows.
        Screen.fillRect(g, x - 1, y - 1, width + 2, 5, 0x333879);
        Screen.fillRect(g, x, y, width, 3, 0x004EA5);
        Screen.fillRect(g, x, y, fill, 1, 0x00FFFF);
        Screen.fillRect(g, x, y + 1, fill, 2, 0x00B6DD);
    }

    /**
     * Stops updates and sound; Screen.paused stays set until input in the loop clears it, even
     * after resume.
     */
    public final void pause() {
        Screen.paused = true;
        this.running = false;
        Sound.pause();
    }

    /**
     * Marks the loop running, resumes sound and requests a full redraw; the pause prompt still
     * shows until a key or touch.
     */
    public final void resume() {
        this.running = true;
        this.forceRedraw = true;
        Sound.resume();
    }

    /**
     * Losing visibility pauses exactly as a portrait turn does.
     */
    public final void hideNotify() {
        this.pause();
    }

    /**
     * Regaining visibility calls resume, so the game still waits on the pause prompt for input.
     */
    public final void showNotify() {
        this.resume();
    }

    /**
     * Builds the intro and overlay resources in slices keyed by stage 10, 20, 40, 60, 80 and 99;
     * any other value does nothing. Slices 40 and 60 read the logo.bin opened at 10, and 80 reads
     * the menu.bin opened on screen 1.
     */
    public final void loadStep(int stage) {
        switch (stage) {
            case 10:
                // Reopens logo.bin and loads its images, replacing the file opened on screen 1.
                logoFile = new BinFile("logo.bin", false);
                logoFile.images.load();
                break;
            case 20:
                numbersImage = Screen.loadImage("m_numbers", loader);
                loadingImage = Screen.loadImage("m_karting_loading1", loader);
                break;
            case 40:
                // Logo background (logo.bin, sprite 0)
                introBgSprite = new Sprite(logoFile, (short) 0);
                introBgSprite.setAnimation(0);
                break;
            case 60:
                // Intro sprite (logo.bin, sprite 7)
                introSprite = new Sprite(logoFile, (short) 7);
                introSprite.setAnimation(0);
                break;
            case 80:
                // Input indicator sprites from menu.bin
                if (steerBase == null) {
                    steerBase = new Sprite(KartMenuScreen.sharedResources, (short) 72);
                    steerBase.setAnimation(0);
                }
                if (steerWheel == null) {
                    steerWheel = new Sprite(KartMenuScreen.sharedResources, (short) 73);
                    steerWheel.setAnimation(0);
                }
                if (gearStick == null) {
                    gearStick = new Sprite(KartMenuScreen.sharedResources, (short) 75);
                    gearStick.setAnimation(0);
                }
                if (pedalLeft == null) {
                    pedalLeft = new Sprite(KartMenuScreen.sharedResources, (short) 76);
                    pedalLeft.setAnimation(0);
                }
                // pedalRight is created only here, so the alternative pedal layout has no sprite
                // until this slice has run.
                if (pedalRight == null) {
                    pedalRight = new Sprite(KartMenuScreen.sharedResources, (short) 77);
                    pedalRight.setAnimation(0);
                }
                break;
            case 99:
                // Frees the loaded images of logo.bin at the last slice.
                logoFile.images.release();
                break;
            default:
                break;
        }
    }
}
