/*
 * A full-screen GameCanvas that runs the game loop. start loads tables and starts a thread in run.
 * Each pass of run handles pending hide or show requests, advances the Engine frame timer, takes
 * queued key events, updates the TaxiGame (creating it on the first pass) and draws it through a
 * ClipGraphics. All state is static and reached through instance, so the constructor must run
 * first. One lock keeps update, renderFrame and paint from overlapping. Key events from the UI
 * thread pass through a 40-slot ring buffer guarded by its own monitor.
 */
package unnamed;

import cynolia.CTMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static Display display;
    public static CTMIDlet midlet;
    public static int width;
    public static int height;
    public static GameScreen instance;
    /**
     * suspended is the paused state. hideRequested and showRequested are set by hideNotify and
     * showNotify and are cleared by pauseGame and resumeGame inside the loop.
     */
    private static boolean suspended;
    private static boolean hideRequested;
    private static boolean showRequested;
    /**
     * Set by stop. run checks it only at the top of each pass.
     */
    private static boolean exiting;
    private static Object lock;
    public static boolean fastMode;
    public static boolean running;
    /**
     * Counts passes spent in state 7 while fastMode is on. running makes the limit in run fire
     * only once.
     */
    public static int idleFrames;
    public static Alert alert;
    public static Command continueCommand;
    public static ClipGraphics clipGraphics;
    private static Graphics cachedGraphics;
    /**
     * queueHead indexes the oldest event and queueSize holds the count. Both change only while the
     * keyQueue monitor is held.
     */
    private static int[] keyQueue;
    private static int queueHead;
    private static int queueSize;
    public static int lastKey;
    private static boolean soundEnabled;
    private static TaxiGame game;
    private static boolean vibrationEnabled;
    private static int vibrateDuration;
    /**
     * A value above 0 means a timed vibration is running, measured against Engine.elapsedMillis.
     */
    private static int vibrateStartTime;

    static {
        new Rect();
        continueCommand = null;
        clipGraphics = null;
        cachedGraphics = null;
        suspended = false;
        hideRequested = false;
        showRequested = false;
        exiting = false;
        lock = new Object();
        fastMode = false;
        running = true;
        idleFrames = 0;
        alert = null;
        keyQueue = new int[40];
        soundEnabled = true;
        vibrationEnabled = true;
    }

    public GameScreen(CTMIDlet midlet2, Display display2) {
        super(false);
        midlet = midlet2;
        display = display2;
        instance = this;
        setFullScreenMode(true);
        width = getScreenWidth();
        height = getScreenHeight();
    }

    /**
     * Failures go to midlet.showError with the exception class name: code 2 for OutOfMemoryError,
     * 1 for anything else.
     */
    public final void start() {
        try {
            Engine.loadTables(2816, 2817);
            repaintRect(null);
            new Thread(this).start();
        } catch (OutOfMemoryError e) {
            midlet.errorMessage = new StringBuffer("onStart ").append(e.getClass().getName()).toString();
            midlet.showError(2);
        } catch (Throwable e2) {
            midlet.errorMessage = new StringBuffer("onStart ").append(e2.getClass().getName()).toString();
            midlet.showError(1);
        }
    }

    /**
     * Settings, sounds and vibration are handled before exiting is set, because the loop stops on
     * its next check. vibrate(0) does nothing while vibration is disabled.
     */
    public static void stop() {
        if (game != null) {
            game.saveSettings();
        }
        releaseAllSounds();
        vibrate(0);
        exiting = true;
    }

    public static void requestShow() {
        showRequested = true;
    }

    public static void requestHide() {
        hideRequested = true;
    }

    public final void hideNotify() {
        requestHide();
    }

    public final void showNotify() {
        requestShow();
    }

    /**
     * The suspended check makes repeated hide requests notify the game and pause sound only once.
     */
    private static void pauseGame() throws IOException {
        hideRequested = false;
        if (!suspended) {
            suspended = true;
            if (game != null) {
                game.onSuspend();
            }
            Engine.pauseSound();
        }
    }

    private static void resumeGame() throws IOException {
        showRequested = false;
        if (suspended) {
            suspended = false;
            Engine.resumeSound();
            if (game != null) {
                TaxiGame.onResume();
            }
        }
    }

    public final void run() {
        try {
            while (!exiting) {
                // While paused with nothing pending, the loop only sleeps in 10 ms steps, with no
                // update and no drawing.
                if (suspended && !showRequested && !hideRequested) {
                    Engine.sleep(10L);
                    continue;
                }
                // Losing visibility without a hideNotify is treated as a hide request.
                if (!suspended && !isShown()) {
                    requestHide();
                }
                synchronized (lock) {
                    try {
                        if (hideRequested) {
                            pauseGame();
                            // After pausing, this pass skips update and drawing, and later passes
                            // wait in the polling branch above.
                            continue;
                        }
                        if (showRequested) {
                            // A resume carries on into a normal frame in the same pass.
                            resumeGame();
                        }
                        Engine.updateFrameTimer();
                        dispatchKeys();
                        updateGame();
                    } catch (OutOfMemoryError e2) {
                        // OutOfMemoryError shows an alert and reports code 2. Other exceptions are
                        // only printed, and the loop goes on.
                        display.setCurrent(buildAlert(e2.toString()));
                        midlet.errorMessage = new StringBuffer("run ").append(e2.getClass().getName()).toString();
                        midlet.showError(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without fullVersion, once more than 550 counted passes have gone by, the game is
                // switched to state 101 a single time and audio stops.
                if (!game.fullVersion) {
                    if (fastMode && TaxiGame.getState() == 7) {
                        idleFrames++;
                    }
                    if (idleFrames > 550 && running) {
                        game.setState(101);
                        running = false;
                        stopAudio();
                    }
                }
                renderFrame(getGraphics());
                // States 1, 100 and 3 sleep 100 ms per pass. All other states only yield, so the
                // loop runs flat out.
                if (TaxiGame.getState() != 1 && TaxiGame.getState() != 100 && TaxiGame.getState() != 3) {
                    Thread.yield();
                    continue;
                }
                Engine.sleep(100L);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    private static Command getContinueCommand() {
        if (continueCommand == null) {
            continueCommand = new Command("\u7ee7\u7eed", Command.OK, 1);
        }
        return continueCommand;
    }

    /**
     * Built only once, so later calls return the first alert with its first message. Its listener
     * does nothing and its timeout is FOREVER.
     */
    private Alert buildAlert(String message) {
        if (alert == null) {
            alert = new Alert(null, message, null, AlertType.ALARM);
            alert.addCommand(getContinueCommand());
            alert.setString(message);
            alert.setCommandListener(new CommandListener() {
                public final void commandAction(Command c, Displayable d) {
                }
            });
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    public static void repaintRect(Rect rect) {
        if (rect == null) {
            instance.repaint();
        } else {
            instance.repaint(rect.left, rect.top, rect.width, rect.height);
        }
    }

    /**
     * Holds the lock so the off-screen buffer is not painted while the loop is updating or drawing
     * into it.
     */
    public final void paint(Graphics g) {
        synchronized (lock) {
            super.paint(g);
        }
    }

    /**
     * A new ClipGraphics is built when none exists, when g is a different Graphics object from the
     * cached one, or when the canvas height has changed. The clip and color cache are then taken
     * from g before the game draws.
     */
    private static void renderFrame(Graphics g) {
        synchronized (lock) {
            if (clipGraphics == null || cachedGraphics != g || getScreenHeight() != clipGraphics.height) {
                clipGraphics = null;
                cachedGraphics = g;
                clipGraphics = new ClipGraphics(g, getScreenWidth(), getScreenHeight());
            }
            clipGraphics.setClipBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            clipGraphics.saveColor();
            drawGame();
        }
    }

    /**
     * Only the static fields change here. renderFrame compares getScreenHeight, not these fields.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        repaintRect(null);
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * Ignored while paused. The raw code goes to TaxiGame.heldKeyCode and the mapped code goes to
     * the queue.
     */
    public final void keyPressed(int keyCode) {
        if (!suspended) {
            int mapped = Engine.mapKeyCode(keyCode);
            TaxiGame.heldKeyCode = keyCode;
            enqueueKey(mapped);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!suspended) {
            int mapped = Engine.mapKeyCode(keyCode);
            TaxiGame.heldKeyCode = 0;
            // the high bit marks a key release in the queue
            enqueueKey(Integer.MIN_VALUE | mapped);
        }
    }

    /**
     * When 40 events are waiting, new ones are dropped. Example: with head 38 and 3 waiting, the
     * event goes into slot (38 + 3) % 40 = 1.
     */
    private static void enqueueKey(int evt) {
        synchronized (keyQueue) {
            if (queueSize < 40) {
                keyQueue[(queueHead + queueSize) % 40] = evt;
                queueSize++;
            }
        }
    }

    public static void clearKeyQueue() {
        synchronized (keyQueue) {
            queueHead = 0;
            queueSize = 0;
        }
    }

    /**
     * Takes one event per lock, so handlers run without holding up enqueueKey on the UI thread. A
     * taken value of 0 counts as an empty queue and ends the pass.
     */
    private static void dispatchKeys() throws IOException {
        while (true) {
            int i = 0;
            synchronized (keyQueue) {
                if (queueSize > 0) {
                    i = keyQueue[queueHead];
                    queueSize--;
                    queueHead++;
                    if (queueHead == 40) {
                        queueHead = 0;
                    }
                }
            }
            if (i != 0) {
                if ((Integer.MIN_VALUE & i) == 0) {
                    handleKeyDown(i);
                } else {
                    // Masking with MAX_VALUE clears the release bit before the event is decoded.
                    handleKeyUp(Integer.MAX_VALUE & i);
                }
            } else {
                return;
            }
        }
    }

    public static int getLastKey() {
        return lastKey;
    }

    /**
     * Splits the event into its upper and lower 16 bits: 196673 (3 << 16 | 65) gives hi 3 and lo
     * 65. lo becomes lastKey, which handleKeyUp sets back to 0.
     */
    private static void handleKeyDown(int encoded) throws IOException {
        int hi = (encoded >> 16) & 65535;
        int lo = encoded & 65535;
        lastKey = lo;
        if (game != null) {
            game.handleKey(hi, lo);
        }
    }

    private static void handleKeyUp(int encoded) throws IOException {
        int hi = (encoded >> 16) & 65535;
        int lo = encoded & 65535;
        lastKey = 0;
        if (game != null) {
            game.handleKeyRelease(hi, lo);
        }
    }

    public final void exit() {
        midlet.errorMessage = "exit No Error";
        midlet.showError(0);
    }

    /**
     * Called from updateGame when game is null, so the first pass builds the game but does not
     * update it.
     */
    private static void createGame() throws IOException {
        game = new TaxiGame(instance);
        game.startGame();
    }

    /**
     * After the game update, a vibration whose time has run out is stopped and a full repaint is
     * requested.
     */
    private static void updateGame() throws IOException {
        Engine.elapsedMillis();
        int gameTime = Engine.getGameTime();
        if (game != null) {
            game.update(gameTime);
        } else {
            createGame();
        }
        stopVibrationIfDone();
        repaintRect(null);
    }

    private static void drawGame() {
        if (game != null) {
            game.paint(clipGraphics);
        }
    }

    /**
     * Disabling sound also calls Engine.stopSound.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        Engine.setSoundEnabled(enabled);
        if (!soundEnabled) {
            stopAudio();
        }
    }

    /**
     * The arguments reach Engine.loadSound in the order resource, slot, then 0.
     */
    public static void loadSound(int slot, int resource) throws IOException {
        Engine.loadSound(resource, slot, 0);
    }

    public static boolean isSoundPlaying(int id) {
        return Engine.isPlaying(id);
    }

    public static void releaseSound(int id) throws IOException {
        Engine.releaseSound(id);
    }

    public static void playSound(int sound, int loopCount) {
        Engine.playSound(sound, loopCount);
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Does nothing while vibration is disabled. Only positive durations record a start time, and 0
     * cancels vibration through Display.vibrate.
     */
    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            display.vibrate(duration);
            if (duration > 0) {
                vibrateStartTime = Engine.elapsedMillis();
            }
            vibrateDuration = duration;
        }
    }

    /**
     * Example: a vibration started at 1000 ms for 200 ms stops at the first check after
     * elapsedMillis passes 1200, and clearing the start time ends further checks.
     */
    private static void stopVibrationIfDone() {
        if (vibrateStartTime > 0 && Engine.elapsedMillis() - vibrateStartTime > vibrateDuration) {
            vibrate(0);
            vibrateStartTime = 0;
        }
    }

    private static void releaseAllSounds() {
        Engine.releaseAllSounds();
    }

    public static void stopAudio() {
        Engine.stopSound();
    }
}
