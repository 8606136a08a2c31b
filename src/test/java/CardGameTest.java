/*
 * Launches the game MIDlet headlessly in MicroEmulator and checks it end to end by sending key
 * presses through the emulator's display and polling private fields of CardGameCanvas by
 * reflection. Each test reaches the menu through launch or startToMenu, then uses helpers such as
 * newGame, bet and playToMatch, each of which presses keys and waits for a field to change before
 * returning, so the next step starts from a known state. Record stores live under a temporary home
 * directory that is set once per class and emptied before each test. Within one test, exit and a
 * later launch rely on the saved game surviving in between. Any MIDlet still running after a test
 * is ended through the menu's Exit item.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real EMidlet in MicroEmulator inside this JVM, on the 240x320 device with a file
 * record store, and drives it with keys as a player would.
 */
public class CardGameTest {
    /**
     * Codes passed to keyPressed: negative values for the direction and fire keys, and the
     * character codes of '#' (35) and '5' (53).
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35,
            KEY_5 = 53;
    /**
     * Values of the canvas's state field that the tests wait for; they must equal the numbers
     * CardGameCanvas itself uses, since every wait compares them with num("state").
     */
    private static final int STATE_LOGO = 0x000e, STATE_LOGOS = 0x000f, MENU = 0x0009,
            SELECT_PLAYER = 0x0012, PLAY_GAME = 0x0011, SOUND = 0x0003,
            HELP = 0x0004, ABOUT = 0x0005;
    /**
     * Static so the directory is created once and shared by every test in the class.
     */
    private static File home;
    /**
     * Replaced on every launch; the reflective helpers read and write this instance.
     */
    private CardGameCanvas canvas;

    /**
     * May throw so that lambdas can call the reflective helpers directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void useTemporaryHome() throws Exception {
        home = Files.createTempDirectory("cardgame").toFile();
        // Must be set before any launch; emptyRecordStores looks for the stores in the
        // .microemulator folder under this directory.
        System.setProperty("user.home", home.getPath());
    }

    /** Each test starts with no saved game. */
    @Before
    public void emptyRecordStores() {
        // listFiles returns null while the folder does not exist yet, as before the first launch;
        // the loop condition checks for that.
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            // Only subdirectories are searched for stores; plain files at this level are left in
            // place.
            File[] stores = suites[i].isDirectory() ? suites[i].listFiles() : new File[0];
            for (int j = 0; j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }

    @After
    public void exitIfRunning() throws Exception {
        // A test that already called exit leaves no current MIDlet, so this is skipped; otherwise
        // the next test would launch while this MIDlet still runs.
        if (MIDletBridge.getCurrentMIDlet() != null) {
            exit();
        }
    }

    private void launch() throws Exception {
        // Uses the system class loader so the CardGameCanvas cast below names the same class the
        // emulator loaded; the large device gives the 240x320 screen that the paint check samples.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--device", "org/microemu/device/large/device.xml", "EMidlet"});
        // Headless.main can return before the MIDlet sets its canvas current, so both the MIDlet
        // and the current displayable are polled.
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        canvas = (CardGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private void startToMenu() throws Exception {
        launch();
        waitFor("the menu", () -> num("state") == MENU);
    }

    /** # back to the menu, down to Exit, FIRE; waits until the MIDlet has ended. */
    private void exit() throws Exception {
        key(POUND);
        waitFor("the menu", () -> num("state") == MENU);
        // Presses DOWN one step at a time until the highlight reaches Exit at index 6, waiting
        // after each press for the index to change; from New Game at 2 that takes four presses.
        while (num("menuIndex") != 6) {
            int before = num("menuIndex");
            key(DOWN);
            waitFor("the highlight to move", () -> num("menuIndex") != before);
        }
        key(FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null);
        // Waits up to 10 seconds for the game thread to stop so the next launch does not start
        // beside it.
        canvas.thread.join(10000);
    }

    /** New Game from the menu, RIGHT to the given avatar, FIRE. */
    private void newGame(int avatar) throws Exception {
        // Assumes the highlight is on New Game, as it is after startToMenu; avatar is the number
        // of RIGHT presses from the first avatar, index 0.
        open(SELECT_PLAYER);
        for (int i = 0; i < avatar; i++) {
            key(RIGHT);
        }
        open(PLAY_GAME);
        // Checks that every RIGHT was handled before the table opened.
        assertEquals(avatar, num("playerIndex"));
    }

    /** FIRE at the start prompt shows the coin, FIRE again lays the first card. */
    private void bet() throws Exception {
        key(FIRE);
        waitFor("the coin", () -> !flag("bettingPhase"));
        key(FIRE);
        waitFor("the first card", () -> flag("playerDrawn"));
    }

    /** FIRE after FIRE, each waiting for both draws, until a match ends the round or the game. */
    private void playToMatch() throws Exception {
        // Each pass presses FIRE, waits for dealPending to turn true for the player's card and
        // false again for the opponent's; roundOver ends either wait when that draw made the
        // match.
        while (num("state") == PLAY_GAME && !flag("bettingPhase")) {
            key(FIRE);
            waitFor("the player's draw", () -> flag("dealPending") || roundOver());
            waitFor("the opponent's draw", () -> !flag("dealPending") || roundOver());
        }
        // After a match the game either leaves PLAY_GAME on game over or rebuilds the deck; a deck
        // of 40 means the next round is ready.
        waitFor("the next round's deck", () -> num("state") != PLAY_GAME
                || ((Vector) get("cardDeck")).size() == 40);
    }

    private boolean roundOver() throws Exception {
        return flag("bettingPhase") || num("state") != PLAY_GAME;
    }

    /** FIRE on the highlighted menu item, then waits for the state it opens. */
    private void open(int expected) throws Exception {
        key(FIRE);
        waitFor("state " + expected, () -> num("state") == expected);
    }

    private int coin() throws Exception {
        // The coin's frame is the chosen bet: the tests tie frame 0 to 10, frame 1 to 20 and frame
        // 2 to 50.
        return ((Sprite) get("betSelectSprite")).getFrame();
    }

    private void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    private Object get(String name) throws Exception {
        // getDeclaredField reaches private fields, but only those declared on CardGameCanvas
        // itself, not inherited ones.
        Field field = CardGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private void set(String name, int value) throws Exception {
        Field field = CardGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // Works only for int fields; used to shrink stacks so that a bet they can't cover can be
        // tried.
        field.setInt(canvas, value);
    }

    private int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    private boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    private static void waitFor(String what, Condition condition) throws Exception {
        // Each wait allows 60 seconds, polling every 20 ms, and the AssertionError names what
        // never happened.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsTwoSplashScreensThenMenu() throws Exception {
        launch();
        // Polling every 20 ms means a splash screen shown for less than that could be missed.
        waitFor("the first splash screen", () -> num("state") == STATE_LOGO);
        waitFor("the second splash screen", () -> num("state") == STATE_LOGOS);
        waitFor("the menu", () -> num("state") == MENU);
        assertEquals("New Game is highlighted", 2, num("menuIndex"));
    }

    @Test
    public void newGameStepsThroughAvatarsAndShowsTheTable() throws Exception {
        startToMenu();
        open(SELECT_PLAYER);
        assertEquals(200, num("playerChips"));
        assertEquals(200, num("compChips"));
        key(RIGHT);
        key(RIGHT);
        // RIGHT, RIGHT, LEFT leaves avatar 1.
        key(LEFT);
        open(PLAY_GAME);
        assertEquals("the avatar shown", 1, num("playerIndex"));
        // What run() draws into the off-screen buffer reaches the screen through paint().
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        waitFor("the table's background (menu2.png) on screen", () -> {
            // paint copies the off-screen buffer to the given graphics; the pixel at 120,150 is
            // sampled until the table's colour appears there.
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 120, 150, 1, 1);
            // The mask drops alpha so only the RGB value is compared.
            return (pixel[0] & 0xffffff) == 0x145a28;
        });
    }

    @Test
    public void soundSwitchesOnAndOffAndVolumeChangeOnlyGoesBack() throws Exception {
        startToMenu();
        // One DOWN from New Game at index 2 reaches Sound at 3.
        key(DOWN);
        waitFor("Sound highlighted", () -> num("menuIndex") == 3);
        open(SOUND);
        key(RIGHT);
        key(LEFT);
        // RIGHT must not raise the level and LEFT lowers it one step, so the level ends at 4.
        waitFor("the level one step lower", () -> num("volumeLevel") == 4);
        open(MENU);
        assertTrue(flag("soundOn"));
        // Index 2 of menuItems is the Sound label, which is not the same numbering as menuIndex.
        assertEquals("Sound On", ((String[]) get("menuItems"))[2]);
        open(SOUND);
        // Opening Sound and leaving without a direction key switches the sound off.
        open(MENU);
        assertFalse(flag("soundOn"));
        assertEquals("Sound Off", ((String[]) get("menuItems"))[2]);
        open(SOUND);
        // LEFT while the sound is off switches it on without lowering the level.
        key(LEFT);
        open(MENU);
        assertTrue(flag("soundOn"));
        assertEquals("the level is left alone while the sound is off", 4, num("volumeLevel"));
    }

    @Test
    public void exitSavesTheLastGameAndContinueBringsItBack() throws Exception {
        startToMenu();
        newGame(1);
        bet();
        exit();

        startToMenu();
        assertTrue("a save to continue", ((Vector) get("savedData")).size() > 0);
        // New Game instead of Continue, with avatar 2, replaces the first session's game.
        newGame(2);
        bet();
        playToMatch();
        bet();
        // The second bet() took 10 from each stack, so adding 10 back gives the stacks before that
        // bet; their sum of 400 shows no chips were lost over the round.
        int player = num("playerChips") + 10;
        int comp = num("compChips") + 10;
        assertEquals("one round played", 400, player + comp);
        assertTrue(player != 200);
        exit();

        startToMenu();
        // UP from New Game highlights Continue at index 1, which is offered only while a save
        // exists.
        key(UP);
        open(PLAY_GAME);
        // The bet still on the table at exit is returned to both stacks on Continue.
        assertEquals("the unfinished bet given back", player, num("playerChips"));
        assertEquals(comp, num("compChips"));
        assertEquals(2, num("playerIndex"));
    }

    @Test
    public void gameOverAfterContinueEndsOnAFreshMenu() throws Exception {
        startToMenu();
        newGame(0);
        set("playerChips", 10);
        set("compChips", 10);
        exit();

        startToMenu();
        key(UP);
        open(PLAY_GAME);
        key(FIRE);
        waitFor("the coin", () -> !flag("bettingPhase"));
        // RIGHT picks coin frame 1, a 20 bet, which stacks of 10 cannot cover.
        key(RIGHT);
        key(FIRE);
        waitFor("the first card", () -> flag("playerDrawn"));
        assertEquals("a 20 bet that the stacks can't cover drops to 10", 10, num("betAmount"));
        assertEquals(0, num("playerChips"));
        // Whoever loses the match is left with 0 chips, so the round ends the game and the state
        // returns to the menu.
        playToMatch();
        waitFor("the menu", () -> num("state") == MENU);
        assertEquals(200, num("playerChips"));
        assertEquals(200, num("compChips"));
        assertEquals("no Continue", 0, ((Vector) get("savedData")).size());
        key(DOWN);
        waitFor("New Game highlighted", () -> num("menuIndex") == 2);
        // Without a save there is no Continue, so UP from New Game wraps to Exit at 6.
        key(UP);
        waitFor("the highlight wrapped to Exit", () -> num("menuIndex") == 6);
        key(DOWN);
        waitFor("the highlight wrapped to New Game", () -> num("menuIndex") == 2);
        exit();

        startToMenu();
        key(UP);
        open(PLAY_GAME);
        // After this relaunch Continue is offered again, and its stacks must be 200 with nothing
        // added back from the bet that ended the game.
        assertEquals("no bet given back after game over", 200, num("playerChips"));
        assertEquals(200, num("compChips"));
    }

    @Test
    public void menuOpensHelpAndAboutAndFireGoesBack() throws Exception {
        startToMenu();
        key(DOWN);
        key(DOWN);
        waitFor("Help highlighted", () -> num("menuIndex") == 4);
        // KEY_5 opens the highlighted item just as FIRE does.
        key(KEY_5);
        waitFor("help", () -> num("state") == HELP);
        open(MENU);
        key(DOWN);
        waitFor("About highlighted", () -> num("menuIndex") == 5);
        open(ABOUT);
        open(MENU);
    }

    @Test
    public void betIsChosenAndTakenAndARoundEndsOnAMatch() throws Exception {
        startToMenu();
        newGame(0);
        key(FIRE);
        waitFor("the coin", () -> !flag("bettingPhase"));
        assertTrue(((Sprite) get("betSelectSprite")).isVisible());
        int[] keys = {RIGHT, RIGHT, RIGHT, LEFT};
        int[] coins = {1, 2, 0, 2};
        // From frame 0, RIGHT steps through 1, 2 and wraps to 0, and LEFT wraps back to 2.
        for (int i = 0; i < keys.length; i++) {
            int expected = coins[i];
            key(keys[i]);
            waitFor("coin " + expected, () -> coin() == expected);
        }
        key(FIRE);
        waitFor("the first card", () -> flag("playerDrawn"));
        // Frame 2 is a 50 bet, taken from both stacks.
        assertEquals(50, num("betAmount"));
        assertEquals(150, num("playerChips"));
        assertEquals(150, num("compChips"));
        playToMatch();
        assertTrue("the next round at the prompt", flag("bettingPhase") && !flag("playerDrawn"));
        assertEquals(400, num("playerChips") + num("compChips"));
        // The winner holds 250: its remaining 150 plus the pot of 100.
        assertEquals(250, Math.max(num("playerChips"), num("compChips")));

        key(FIRE);
        waitFor("the coin", () -> !flag("bettingPhase"));
        key(LEFT);
        waitFor("coin 50", () -> coin() == 2);
        set("playerChips", 30);
        key(FIRE);
        waitFor("the first card", () -> flag("playerDrawn"));
        assertEquals("a 50 bet that a stack can't cover drops to 20", 20, num("betAmount"));
        assertEquals(1, coin());
        assertEquals(10, num("playerChips"));
    }

    @Test
    public void poundPausesAndContinueResumesTheSameRound() throws Exception {
        startToMenu();
        newGame(0);
        bet();
        // Kept to check that Continue resumes the very same round.
        int expectedFrame = num("expectedFrame");
        key(POUND);
        waitFor("the menu", () -> num("state") == MENU);
        assertTrue(flag("suspended"));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another displayable hides the canvas, and the game must then write its save to a
        // record store.
        display.setCurrent(new Form("a call"));
        waitFor("the game saved while hidden", () -> RecordStore.listRecordStores() != null);
        display.setCurrent(canvas);
        // Showing the canvas again deletes the store, while Continue still works from the save
        // held in memory.
        waitFor("the save deleted when shown again", () -> RecordStore.listRecordStores() == null);
        key(UP);
        waitFor("Continue highlighted", () -> num("menuIndex") == 1);
        key(UP);
        waitFor("the highlight wrapped to Exit", () -> num("menuIndex") == 6);
        key(DOWN);
        waitFor("the highlight wrapped to Continue", () -> num("menuIndex") == 1);
        open(PLAY_GAME);
        assertFalse(flag("suspended"));
        assertTrue(flag("playerDrawn"));
        assertEquals(expectedFrame, num("expectedFrame"));
        // 190 each: the 10 bet taken in bet() is still on the table.
        assertEquals(190, num("playerChips"));
        assertEquals(190, num("compChips"));
    }
}
