/*
 * Runs the whole game from one object: startGame builds the font, a MenuList, a one-item
 * ScrollList dialog, the camera and the linked GameLogic, TaxiGameScene and UnitMap, then leaves
 * the state at loading. update takes the current time, derives the frame length from the previous
 * call and advances whatever the static state selects; paint and handleKey switch on the same
 * state. Menu items are known by the id of their label string, so handleCommand, the listener of
 * both widgets, switches on string ids and on PAGE_COMMAND plus a page id. While driving, drive
 * advances units, game logic and scene, then places the chase camera and the cab's nodes. The
 * session and the settings are each kept as record 1 of their own record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

/**
 * The game's controller: creates and joins the parts, runs the screen states
 * (loading, menus and dialogs, driving, trial over) and turns the keys into
 * menu commands and car input.
 */
public final class TaxiGame {
    /** The trial gate: the full version is not unlocked here. */
    public static boolean fullVersion = false;
    /**
     * Filled from the engine width at the start of startGame.
     */
    public static int screenWidth;
    /** Text pages centre their lines on the screen (About). */
    public static boolean highlightText;
    /**
     * True only while the pause menu is the current menu; cleared by showMenu for any other id, by
     * Resume and by newGame.
     */
    public static boolean inPauseMenu;
    public static boolean selectionLocked;
    /** Volume 0..100 for every sound. */
    public static int soundLevel = 80;
    /** Raw code of the held key. */
    public static int heldKeyCode;

    /**
     * Values of state: update, paint and handleKey each switch on them, and any other value paints
     * the loading text and ignores keys.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_MENU = 3;
    private static final int STATE_DRIVING = 7;
    private static final int STATE_TRIAL_OVER = 101;

    /**
     * Values of currentMenu: 0..4 are MenuList menus laid out by showMenu, 5..8 are dialog pages,
     * for which showMenu returns before menu.layout.
     */
    private static final int MENU_MAIN = 0;
    private static final int MENU_GAME_TYPE = 1;
    private static final int MENU_DRIVER = 2;
    private static final int MENU_OPTIONS = 3;
    private static final int MENU_PAUSE = 4;
    private static final int PAGE_HELP = 5;
    private static final int PAGE_ABOUT = 6;
    private static final int PAGE_RESULTS = 7;
    private static final int PAGE_HINT = 8;
    /** Dialog items carry the page id plus this. */
    private static final int PAGE_COMMAND = 100;

    // menu items are known by the id of their label string
    private static final int STR_CONTINUE = 0;
    private static final int STR_NEW_GAME = 1;
    private static final int STR_OPTIONS = 2;
    private static final int STR_HELP = 3;
    private static final int STR_ABOUT = 4;
    private static final int STR_EXIT = 5;
    private static final int STR_GAME_TYPES = 6;    // 6..8: arcade, shift, driving school
    private static final int STR_DRIVERS = 9;       // 9..12
    private static final int STR_SOUND = 13;
    private static final int STR_ON_OFF = 14;       // 14 on, 15 off
    private static final int STR_VOLUME = 16;
    private static final int STR_VIBRATION = 17;
    private static final int STR_MORE_GAMES = 18;
    private static final int STR_VOLUME_LEVELS = 19; // 19..23: 20% .. 100%
    private static final int STR_BACK = 24;
    private static final int STR_RESUME = 25;
    private static final int STR_MAIN_MENU = 26;
    private static final int STR_LOADING = 27;
    private static final int STR_TRIAL_OVER = 28;   // 28, 29
    private static final int STR_HELP_TEXT = 30;
    private static final int STR_RESULTS = 31;      // 31 title, 32 score, 33 class, 34 deliveries
    private static final int STR_CLASSES = 35;      // 35..42: GameLogic.tierOf 0..7
    private static final int STR_EVENTS = 44;       // 44 + event: 1 aboard, 3 15 s left, 4 failed, 5 delivered
    private static final int STR_HINTS = 64;        // 64 + hint - 8: driving-school hints 8..22

    /**
     * Each store holds one record, number 1; the save's presence alone decides whether the main
     * menu offers Continue.
     */
    private static final String SAVE_STORE = "cynolia_savegame.dat";
    private static final String SETTINGS_STORE = "cynolia_settings.dat";

    /** Length of a shift (game type 1) in ms. */
    private static final int SHIFT_LENGTH = 120000;
    /**
     * Cap on active units handed to rig.limitActive for arcade and shift games; the driving school
     * picks a fare instead.
     */
    private static final int TRAFFIC = 10;
    /** Chase camera: distance behind and height above the cab, 16.16 cells. */
    private static final int CAMERA_DISTANCE = 98304;
    /**
     * Both are shifted by cameraMode: mode 0 gives 1.5 cells back and 0.75 up, mode 1 gives 98304
     * << 1 = 3 cells back and 49152 << 2 = 3 cells up.
     */
    private static final int CAMERA_HEIGHT = 49152;

    /**
     * Static, so the static getState and setState read and write it without an instance.
     */
    private static int state;

    public TaxiGameScene world;
    public UnitMap rig;
    public GameLogic player;
    /** Camera position in cells: x = map y, y = height, z = map x. */
    public Vector3 cameraPos;
    /** Unit look vector from the camera toward the cab, same axes. */
    public Vector3 cameraOffset;
    /** Downward pitch of the camera, 16.16 degrees. */
    public int cameraPitch;
    /** 0 chase camera, 1 the end-of-game view. */
    public int cameraMode;
    /** Last frame time in ms. */
    public int frameTime;
    /** The driving-school skill task is done. */
    public boolean taskDone;

    private GameScreen screen;
    private TextRenderer font;
    private MenuList menu;
    private ScrollList dialog;
    private Camera camera;
    /**
     * -1 marks that no frame has run yet, so the first update gets a frame time of 0 rather than
     * the whole clock value.
     */
    private int lastTime = -1;
    /** A game runs behind the menus. */
    private boolean playing;
    /**
     * The id last passed to showMenu; back picks the parent menu from it and showPage builds the
     * dialog item's id from it.
     */
    private int currentMenu;
    /**
     * The last hint number (8 or more) from showEvent; picks the hint page's text and, in
     * handleCommand, which skill task to start.
     */
    private int hint;
    /**
     * Milliseconds left in the end view, counted down by drive while the game logic is in mode 7.
     */
    private int endTimer;
    /**
     * Held-key flags let driveKey fall back to the other throttle or steering key when one is
     * released, and releaseKeys clears them all.
     */
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyDrift;

    public TaxiGame(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Strings are loaded before anything reads them and settings before the widgets, so the volume
     * is known before any sound plays; the method ends in the loading state, which update then
     * polls until the level is ready.
     */
    public final void startGame() throws IOException {
        screenWidth = engineWidth();
        Engine.loadAllStrings();
        loadSettings();

        font = Engine.loadFont(260, -1, 262, true);
        SpriteAnimator icons = Engine.loadSprite(768, -1, 769, true);
        menu = new MenuList();
        menu.setCapacity(8);
        menu.setMode(0);
        menu.setMetrics(font, font);
        menu.setIcons(icons);
        menu.setStartIcons(0, -1, -1);
        menu.setListener(this);
        menu.setMaxSize(getWidth(), getHeight());
        // The menu is laid out about the screen centre, within the full screen size.
        menu.setOrigin(getWidth() >> 1, getHeight() >> 1);
        dialog = new ScrollList();
        dialog.setCapacity(1);
        dialog.setRenderers(font, font);
        dialog.setListener(this);
        dialog.setPadding(4, 4, 4, 4);
        dialog.titleAlign = 1;
        // the first layout only centres the box: do it empty, so no page is laid out at a shrunk height
        dialog.setSize(getWidth() - 16, getHeight() - 8);
        dialog.layout();
        dialog.clear();

        cameraPos = new Vector3();
        // A unit vector along z in 16.16 until the first placeCamera replaces it.
        cameraOffset = new Vector3(0, 0, 65536);
        camera = new Camera();

        player = new GameLogic();
        world = new TaxiGameScene();
        // The scene, game logic and unit map each get references to one another here, so this
        // order must hold before any update: the rig needs the player at start, and the player
        // needs the rig and the world at bind.
        world.game = this;
        world.gameState = player;
        rig = new UnitMap();
        rig.start(this, player);
        player.bind(screen, this, rig, world);
        player.cabMeter = rig.vehicle;

        // Sound 0 plays on the main menu and sound 1 when a game starts.
        GameScreen.loadSound(0, 770);
        GameScreen.loadSound(1, 771);
        setState(STATE_LOADING);
    }

    public static int getState() {
        return state;
    }

    public static void setState(int s) {
        state = s;
    }

    public static int engineWidth() {
        return GameScreen.width;
    }

    public static int engineHeight() {
        return GameScreen.height;
    }

    public final int getWidth() {
        return engineWidth();
    }

    public final int getHeight() {
        return engineHeight();
    }

    /** atan2(y, x) in 16.16 degrees, in [0, 360). */
    public static int computeAngle(int x, int y) {
        return wrapAngle(Engine.fixedMul(Engine.atan2Fixed(y, x), 3754936));
    }

    /**
     * Adds or takes whole turns of 360 << 16 until the angle lies in [0, 360 << 16); each loop
     * pass moves one turn, so values many turns out take several passes.
     */
    private static int wrapAngle(int angle) {
        while (angle < 0) {
            angle += 23592960;
        }
        while (angle >= 23592960) {
            angle -= 23592960;
        }
        return angle;
    }

    /** Turns from toward to by the shorter way, at most rate (16.16 degrees a second) this frame. */
    public final int lerpAngle(int from, int to, int rate, boolean wrap) {
        // delta is first brought into (-180, 180] degrees so the turn goes the short way: from 350
        // to 10 degrees gives +20, not -340.
        int delta = to - from;
        while (delta > 11796480) {
            delta -= 23592960;
        }
        while (delta < -11796480) {
            delta += 23592960;
        }
        // The long cast keeps rate * frameTime from overflowing int: 90 << 16 times a 400 ms frame
        // is over 2^31. At 90 degrees a second and a 40 ms frame the step is 235929, about 3.6
        // degrees; a frame time of 0 allows no turn.
        int step = (int) ((long) rate * frameTime / 1000);
        if (delta > step) {
            delta = step;
        } else if (delta < -step) {
            delta = -step;
        }
        // With wrap false the result can leave [0, 360 << 16) by up to one step.
        return wrap ? wrapAngle(from + delta) : from + delta;
    }

    public final void update(int time) throws IOException {
        // dt is 0 on the first call and otherwise the difference from the previous time, stored in
        // frameTime for lerpAngle.
        int dt = lastTime < 0 ? 0 : time - lastTime;
        lastTime = time;
        frameTime = dt;
        switch (state) {
            case STATE_LOADING:
                // initLevel is called once per update until it reports the level ready; only then
                // does the main menu appear.
                if (world.initLevel(rig)) {
                    showMenu(MENU_MAIN);
                }
                break;
            case STATE_MENU:
                // Only one widget ticks: the dialog while it is shown, the menu otherwise.
                if (dialog.shown) {
                    dialog.tick(dt);
                } else {
                    menu.tick(dt);
                }
                break;
            case STATE_DRIVING:
                drive(dt);
                break;
            default:
                break;
        }
    }

    private void drive(int dt) throws IOException {
        // Units move before the game logic updates, and the scene after it, so the logic and the
        // scene see this frame's positions.
        rig.advance(dt);
        player.update(dt);
        // If the game has left driving during the update, the world, the mode checks and the
        // camera are skipped for this frame.
        if (state != STATE_DRIVING) {
            return;
        }
        world.update(dt);
        if (player.mode == 3 && rig.getUnit(player.pickupIndex).atGoal()) {
            player.onStateChange();
        } else if (player.mode == 7 && (endTimer -= dt) <= 0) {
            player.onStateChange();
        }
        // onStateChange may also leave driving, so the camera is placed only if the state is still
        // driving.
        if (state == STATE_DRIVING) {
            placeCamera();
        }
    }

    /** The chase camera behind the cab, and the cab's nodes. */
    private void placeCamera() {
        Vehicle car = rig.vehicle;
        // cameraMode doubles the distance and quadruples the height in the end view.
        int distance = CAMERA_DISTANCE << cameraMode;
        int height = CAMERA_HEIGHT << (cameraMode << 1);
        // positive speed moves the cab along -carDir, so +carDir is behind it
        cameraPos.set(car.carPos.x + Engine.fixedMul(car.carDir.x, distance), car.carPos.y + height,
                car.carPos.z + Engine.fixedMul(car.carDir.z, distance));
        cameraOffset.difference(car.carPos, cameraPos);
        cameraOffset.normalize();
        // Pitch is atan(height / distance) in degrees: about 26.6 for the chase camera (0.75 over
        // 1.5) and 45 for the end view (3 over 3).
        cameraPitch = Engine.fixedMul(Engine.atan2Fixed(height, distance), 3754936);

        place(camera, cameraPos, car.heading);
        // The pitch is applied after place has set the heading, so the camera first faces along
        // the cab and then tilts down about its own x axis.
        camera.postRotate(-Engine.fixedToFloat(cameraPitch), 1, 0, 0);
        world.followCamera(camera, car.heading >> 16);

        // tilt must follow place each frame: setOrientation replaces the orientation, so the body
        // pitch and roll are added fresh and never build up over frames.
        place(world.taxiNode, car.carPos, car.heading);
        tilt(world.taxiNode, car);
        place(world.brakeLightNode, car.carPos, car.heading);
        tilt(world.brakeLightNode, car);
        world.brakeLightNode.setRenderingEnable(car.isBraking());
        // The shadow sits at the map height under the cab; heightAt takes map x then map y, hence
        // z then x.
        place(world.shadowNode, new Vector3(car.carPos.x, rig.map.heightAt(car.carPos.z, car.carPos.x), car.carPos.z), car.heading);
        int mode = player.mode;
        // The passenger node follows the cab only in modes 2, 4, 5 and 6; in other modes it keeps
        // its last transform.
        if (mode == 2 || mode == 4 || mode == 5 || mode == 6) {
            place(world.passengerNode, car.carPos, car.heading);
            tilt(world.passengerNode, car);
        }
    }

    /** Puts a node at a point in cells (x = map y, z = map x), turned by a heading in 16.16 degrees. */
    private static void place(Node node, Vector3 p, int heading) {
        Transformable t = node;
        // Scales cells to scene units by 8 and shifts by 4.0 (262144 in 16.16): a point at cell 10
        // lands at 76.
        t.setTranslation(Engine.fixedToFloat((p.x << 3) - 262144), Engine.fixedToFloat(p.y << 3),
                Engine.fixedToFloat((p.z << 3) - 262144));
        t.setOrientation(Engine.fixedToFloat(heading), 0, 1, 0);
    }

    private static void tilt(Node node, Vehicle car) {
        node.preRotate(Engine.fixedToFloat(car.bodyPitch), 1, 0, 0);
        node.preRotate(-Engine.fixedToFloat(car.bodyRoll), 0, 0, 1);
    }

    public final void paint(ClipGraphics g) {
        switch (state) {
            case STATE_DRIVING:
                world.render(g);
                break;
            case STATE_MENU:
                // Behind a menu the running game is drawn if one is in play; otherwise the screen
                // is filled with a solid colour.
                if (playing) {
                    world.render(g);
                } else {
                    g.fillRect(null, 0xFFCC00);
                }
                if (dialog.shown) {
                    dialog.paint(g);
                } else {
                    menu.paint(g);
                }
                break;
            case STATE_TRIAL_OVER:
                g.fillRect(null, 0x000000);
                // The two trial-over lines sit one line height above and below the screen centre.
                drawCentred(g, Engine.getString(STR_TRIAL_OVER), (getHeight() >> 1) - font.lineHeight);
                drawCentred(g, Engine.getString(STR_TRIAL_OVER + 1), (getHeight() >> 1) + font.lineHeight);
                break;
            default:
                g.fillRect(null, 0x000000);
                drawCentred(g, Engine.getString(STR_LOADING), getHeight() >> 1);
                break;
        }
    }

    private void drawCentred(ClipGraphics g, String s, int y) {
        // x = (screen width - text width) / 2: a 100-pixel string on a 240-pixel screen starts at
        // 70.
        TextRenderer.drawText(g, s, (getWidth() - font.measureWidth(s)) >> 1, y, 0xFFFF00);
    }

    /** Paints a dialog's box. */
    public final void drawFrame(ClipGraphics g, Rect rect) {
        g.fillAndOutlineRect(rect, 0x000000, 0xFFFFFF);
    }

    public final void handleKey(int keyA, int keyB) throws IOException {
        switch (state) {
            case STATE_DRIVING:
                // In driving, 17 and 18 both open the pause menu; every other code goes to
                // driveKey as a press.
                if (keyB == 17 || keyB == 18) {
                    openPauseMenu();
                } else {
                    driveKey(keyB, true);
                }
                break;
            case STATE_MENU:
                if (dialog.shown) {
                    switch (keyB) {
                        case 1: case 14: case 17: dialog.navigate(0); break;
                        case 3: case 5: dialog.navigate(3); break;
                        case 2: case 4: dialog.navigate(4); break;
                        // 18 sends command 0 straight to handleCommand with itemData[1] as the id;
                        // handleCommand acts on dialog ids of the form PAGE_COMMAND + page.
                        case 18: handleCommand(0, dialog.itemData[1], -1); break;
                        default: break;
                    }
                } else {
                    // Key codes are remapped to the MenuList's own direction codes, e.g. 3 becomes
                    // 1 and 5 becomes 3; 18 steps back a level instead of choosing.
                    switch (keyB) {
                        case 1: case 14: case 17: menu.handleKey(0); break;
                        case 2: menu.handleKey(2); break;
                        case 3: menu.handleKey(1); break;
                        case 4: menu.handleKey(4); break;
                        case 5: menu.handleKey(3); break;
                        case 18: back(); break;
                        default: break;
                    }
                }
                break;
            case STATE_TRIAL_OVER:
                // Any key on the trial-over screen returns to the main menu.
                showMenu(MENU_MAIN);
                break;
            default:
                break;
        }
    }

    public final void handleKeyRelease(int keyA, int keyB) {
        // Releases outside driving are dropped; releaseKeys on entering the pause menu keeps that
        // from leaving a key held.
        if (state == STATE_DRIVING) {
            driveKey(keyB, false);
        }
    }

    /** Car input: throttle, brake and reverse, steer, drift (1, 3), dash (fire), hard brake (select, 7, 9). */
    private void driveKey(int key, boolean down) {
        Vehicle car = rig.vehicle;
        switch (key) {
            case 2:
                keyUp = down;
                // Releasing throttle falls back to reverse if the brake key is still held: hold 2,
                // press 3 (mode -1), release 3 and the mode returns to 1.
                car.setMode(down ? 1 : keyDown ? -1 : 0);
                return;
            case 3:
                keyDown = down;
                car.setMode(down ? -1 : keyUp ? 1 : 0);
                return;
            case 1:
                // The release of key 1 goes back to throttle or idle, looking only at keyUp.
                car.setMode(down ? 3 : keyUp ? 1 : 0);
                return;
            case 14:
            case 8:
            case 9:
                // Hard brake holds mode 6; on release the mode returns to whichever of throttle,
                // reverse or idle the held keys give.
                car.setMode(down ? 6 : keyUp ? 1 : keyDown ? -1 : 0);
                return;
            // 6 and 7 set the drift flag and then fall through to the left or right case, so a
            // drift key also steers.
            case 6:
                keyDrift = down;
            case 4:
                keyLeft = down;
                break;
            case 7:
                keyDrift = down;
            case 5:
                keyRight = down;
                break;
            default:
                return;
        }
        // a higher heading turns left
        int turn = (keyLeft ? 1 : 0) - (keyRight ? 1 : 0);
        car.steer(keyDrift ? turn << 1 : turn);
    }

    /**
     * The vehicle is stopped as well, so no throttle or steering survives into a menu or dialog.
     */
    private void releaseKeys() {
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyDrift = false;
        rig.vehicle.stop();
    }

    /**
     * The main menu has no parent, so back does nothing there; the pause menu's back resumes the
     * game.
     */
    private void back() throws IOException {
        switch (currentMenu) {
            case MENU_GAME_TYPE:
            case MENU_OPTIONS:
                showMenu(MENU_MAIN);
                break;
            case MENU_DRIVER:
                showMenu(MENU_GAME_TYPE);
                break;
            case MENU_PAUSE:
                handleCommand(1, STR_RESUME, -1);
                break;
            default:
                break;
        }
    }

    /** Shows menu or page id; 7 is the results. */
    public final void showMenu(int id) throws IOException {
        // Read before setState replaces the state: sound 0 restarts on the main menu only when
        // coming from a game or from loading, not when stepping back from Options or a page.
        boolean music = playing || state == STATE_LOADING;
        currentMenu = id;
        setState(STATE_MENU);
        inPauseMenu = id == MENU_PAUSE;
        highlightText = false;
        dialog.clear();
        menu.reset();
        switch (id) {
            case MENU_MAIN:
                if (music) {
                    GameScreen.playSound(0, -1);
                }
                // Reaching the main menu ends the game in play, so menus are no longer drawn over
                // the world.
                playing = false;
                if (Engine.recordStoreExists(SAVE_STORE)) {
                    addItem(STR_CONTINUE);
                }
                addItem(STR_NEW_GAME);
                addItem(STR_OPTIONS);
                addItem(STR_HELP);
                addItem(STR_ABOUT);
                addItem(STR_MORE_GAMES);
                addItem(STR_EXIT);
                break;
            case MENU_GAME_TYPE:
                for (int i = 0; i < 3; i++) {
                    addItem(STR_GAME_TYPES + i);
                }
                break;
            case MENU_DRIVER:
                for (int i = 0; i < 4; i++) {
                    addItem(STR_DRIVERS + i);
                }
                break;
            case MENU_OPTIONS:
                // Option items take an id, a label, the first option string, the option count and
                // the chosen index; index 0 is on, so enabled sound selects string 14.
                menu.addItem(4, STR_SOUND, STR_SOUND, STR_ON_OFF, 2, GameScreen.isSoundEnabled() ? 0 : 1);
                // The volume index is soundLevel / 20 - 1: the default 80 gives 3, which shows
                // string 22, the 80% entry.
                menu.addItem(4, STR_VOLUME, STR_VOLUME, STR_VOLUME_LEVELS, 5, soundLevel / 20 - 1);
                menu.addItem(4, STR_VIBRATION, STR_VIBRATION, STR_ON_OFF, 2, GameScreen.isVibrationEnabled() ? 0 : 1);
                addItem(STR_BACK);
                break;
            case MENU_PAUSE:
                addItem(STR_RESUME);
                addItem(STR_MAIN_MENU);
                break;
            case PAGE_HELP:
                showPage(Engine.getString(STR_HELP), Engine.getString(STR_HELP_TEXT), 1);
                return;
            case PAGE_ABOUT:
                highlightText = true;
                showPage(null, Engine.getString(63), 0);
                return;
            case PAGE_RESULTS:
                // The results page joins score, class and delivery count with '|'; the class
                // string is picked by GameLogic.tierOf of the score.
                showPage(Engine.getString(STR_RESULTS),
                        Engine.getString(STR_RESULTS + 1) + Engine.formatMoney(player.score)
                        + "|" + Engine.getString(STR_RESULTS + 2) + Engine.getString(STR_CLASSES + GameLogic.tierOf(player.score))
                        + "|" + Engine.getString(STR_RESULTS + 3) + player.deliveryCount, 1);
                return;
            default:
                // The default case serves PAGE_HINT: hint 11 shows string 64 + 11 - 8 = 67.
                showPage(null, Engine.getString(STR_HINTS + hint - 8), 1);
                return;
        }
        menu.layout();
    }

    private void addItem(int label) {
        // The label id doubles as the item id, which is what handleCommand switches on.
        menu.addItem(1, label, label, 0, 0, 0);
    }

    private void showPage(String title, String text, int align) {
        // The size is set again before each layout so every page is laid out at the full dialog
        // size.
        dialog.setSize(getWidth() - 16, getHeight() - 8);
        dialog.titleText = title;
        dialog.footerText = text;
        dialog.footerAlign = align;
        // The page's one item carries PAGE_COMMAND plus the page id: the help page gives 105.
        dialog.addItem(0, PAGE_COMMAND + currentMenu, -1);
        dialog.layout();
    }

    /** The widgets' listener: acts on the chosen item or option. */
    public final void handleCommand(int cmd, int id, int value) throws IOException {
        // Command 4 is an option change, with value the newly chosen index; sound 0 plays right
        // after sound is switched.
        if (cmd == 4) {
            switch (id) {
                case STR_SOUND:
                    GameScreen.setSoundEnabled(value == 0);
                    GameScreen.playSound(0, -1);
                    break;
                case STR_VOLUME:
                    // Volume index 0..4 becomes 20..100.
                    soundLevel = (value + 1) * 20;
                    break;
                case STR_VIBRATION:
                    GameScreen.setVibrationEnabled(value == 0);
                    break;
                default:
                    break;
            }
            return;
        }
        // Apart from 4, only commands 0 and 1 choose an item; higher ones are ignored.
        if (cmd > 1) {
            return;
        }
        switch (id) {
            case STR_CONTINUE:
                continueGame();
                break;
            case STR_NEW_GAME:
                showMenu(MENU_GAME_TYPE);
                break;
            case STR_OPTIONS:
                showMenu(MENU_OPTIONS);
                break;
            case STR_HELP:
                showMenu(PAGE_HELP);
                break;
            case STR_ABOUT:
                showMenu(PAGE_ABOUT);
                break;
            case STR_MORE_GAMES:
                try {
                    // A failing platform request is only printed, and the main menu stays up.
                    GameScreen.midlet.platformRequest(MainCanvas.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case STR_EXIT:
                screen.exit();
                break;
            case STR_GAME_TYPES:
            case STR_GAME_TYPES + 1:
            case STR_GAME_TYPES + 2:
                // The game type is kept in the player until the driver is chosen, then passed to
                // newGame.
                player.gameType = id - STR_GAME_TYPES;
                showMenu(MENU_DRIVER);
                break;
            case STR_DRIVERS:
            case STR_DRIVERS + 1:
            case STR_DRIVERS + 2:
            case STR_DRIVERS + 3:
                newGame(player.gameType, id - STR_DRIVERS);
                break;
            case STR_BACK:
            case STR_MAIN_MENU:
            case PAGE_COMMAND + PAGE_HELP:
            case PAGE_COMMAND + PAGE_ABOUT:
            case PAGE_COMMAND + PAGE_RESULTS:
                showMenu(MENU_MAIN);
                break;
            case STR_RESUME:
                // Resume returns to driving without resetting; the keys were already released when
                // the pause menu opened.
                inPauseMenu = false;
                setState(STATE_DRIVING);
                break;
            case PAGE_COMMAND + PAGE_HINT:
                // these hints start the skill tasks checked at flags 5, 8 and 10
                if (hint == 11) {
                    player.setProgress(0);
                } else if (hint == 15) {
                    player.setProgress(1);
                } else if (hint == 18) {
                    player.setProgress(3);
                }
                // The hint dialog is cleared before driving resumes.
                dialog.clear();
                setState(STATE_DRIVING);
                break;
            default:
                break;
        }
    }

    /** Starts a game of the given type with driver d. */
    private void newGame(int type, int d) throws IOException {
        player.gameType = type;
        // The difficulty is set before the taxi is reloaded and the units updated.
        rig.vehicle.setDifficulty(d);
        world.reloadTaxi();
        rig.updateUnits();
        if (type == 1) {
            // For a shift the clock is given the full shift length, 120000 ms.
            player.setCash(SHIFT_LENGTH);
        }
        player.reset();
        // The driving school gets one fare from rig.findUnitIndex(0); the other types cap traffic
        // at TRAFFIC.
        if (type == 2) {
            player.selectFare(rig.findUnitIndex(0));
        } else {
            rig.limitActive(TRAFFIC);
        }
        player.setState(2);
        // Each new game starts with no keys held, the chase camera, the task flag cleared and no
        // dialog.
        releaseKeys();
        cameraMode = 0;
        taskDone = false;
        playing = true;
        inPauseMenu = false;
        dialog.clear();
        setState(STATE_DRIVING);
        GameScreen.playSound(1, -1);
    }

    private void continueGame() throws IOException {
        // The ints are read in the order saveGame writes them: game type, driver, score, clock,
        // deliveries, trips.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord(SAVE_STORE, 1)));
        // newGame runs first because it resets the game; the saved values then overwrite the fresh
        // ones.
        newGame(in.readInt(), in.readInt());
        player.setScore(in.readInt());
        player.setCash(in.readInt());
        player.deliveryCount = in.readInt();
        player.tripCount = in.readInt();
    }

    /** Writes the session after a delivery; Continue reads it back. */
    public final void saveGame(int target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(player.gameType);
        out.writeInt(rig.vehicle.difficulty);
        out.writeInt(player.score);
        // The clock slot is written from maxTime and read back through setCash.
        out.writeInt(player.maxTime);
        out.writeInt(player.deliveryCount);
        out.writeInt(player.tripCount);
        Engine.writeRecord(SAVE_STORE, 1, bytes.toByteArray());
    }

    private void loadSettings() throws IOException {
        byte[] data = Engine.readRecord(SETTINGS_STORE, 1);
        // With no stored settings the defaults stay: volume 80 and the current vibration setting.
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            soundLevel = in.readInt();
            GameScreen.setVibrationEnabled(in.readBoolean());
        }
    }

    /** Writes volume and vibration; sound is asked at each start. */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(soundLevel);
            out.writeBoolean(GameScreen.isVibrationEnabled());
            Engine.writeRecord(SETTINGS_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openPauseMenu() throws IOException {
        // Keys are released before the menu opens, as key releases are not passed on outside
        // driving.
        releaseKeys();
        showMenu(MENU_PAUSE);
    }

    /** Hidden: pause play and release the held controls. */
    public final void onSuspend() throws IOException {
        Engine.isPaused = true;
        // Only a game being driven is paused; other screens are left as they were.
        if (state == STATE_DRIVING) {
            openPauseMenu();
        }
    }

    /** Shown again: drop stale keys; play stays paused until the player resumes. */
    public static void onResume() {
        // The state is not changed, so a game paused by onSuspend stays in the pause menu.
        Engine.isPaused = false;
        heldKeyCode = 0;
        GameScreen.clearKeyQueue();
    }

    /** Event or hint n: fare events are HUD messages, driving-school hints dialogs that hold the game. */
    public final void showEvent(int n) {
        // Numbers below 8 are shown as a HUD message with the event string 44 + n; 8 and up open a
        // hint page.
        if (n < 8) {
            world.showMessage(Engine.getString(STR_EVENTS + n), 2000, 0);
            return;
        }
        hint = n;
        releaseKeys();
        // showEvent does not declare IOException, so a failure from showMenu is caught and printed
        // here.
        try {
            showMenu(PAGE_HINT);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Passenger i runs to the cab; its side of the cab picks the jump-in animation. */
    public final void callPassenger(int i) {
        MapAgent passenger = rig.getUnit(i);
        Vehicle car = rig.vehicle;
        // Map x is the car's z and map y its x, hence the crossed getters.
        int dx = passenger.x - car.getCarZ();
        int dy = passenger.y - car.getCarX();
        // the cab faces (-carDir.z, -carDir.x) in map x, y
        passenger.stateWords[1] = Engine.fixedMul(-car.carDir.z, dy) + Engine.fixedMul(car.carDir.x, dx) > 0 ? 1 : 0;
        // The target is a quarter of the offset from the cab, three quarters of the way in: a
        // passenger 4 cells away in map x runs to 1 cell from the cab.
        passenger.moveTo(car.getCarZ() + (dx >> 2), car.getCarX() + (dy >> 2), 2000);
    }

    /** Drop-off: the passenger gets out; the animation's end returns the game to mode 2. */
    public final void dropOffPassenger() {
        world.setAnimation(4);
    }

    /** Fare failed: the passenger gets out angry. */
    public final void ejectPassenger() {
        world.setAnimation(5);
    }

    /** Time up: the end view, then the results. */
    public final void startEndView() {
        // The end view puts the camera 3 cells back and 3 up; drive counts endTimer down while the
        // game logic is in mode 7.
        cameraMode = 1;
        endTimer = 3000;
    }

    public final void markTaskDone() {
        taskDone = true;
    }

    public final void clearTaskDone() {
        taskDone = false;
    }
}
