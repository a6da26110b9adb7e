/*
 * Runs the game in the emulator host through GameHost and follows a player's path through launch,
 * splash and music choice, title menu, instructions, ranking, music toggle, stage start, play,
 * pause and quit. NAME_ASCENDING fixes that order because every test shares one running MIDlet and
 * its static state, and several use toTitle or inPlay to return to a known screen. The key codes
 * are MIDP's game keys: -1 up, -2 down, -3 left, -4 right and -5 fire.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of the game, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @Test
    public void job01Launch() throws Exception {
        GameMidlet midlet = GameHost.start();
        assertTrue(GameHost.current() instanceof SplashScreen);
        // A fresh launch already has the RECORD store, seeded with five sample rows.
        assertEquals("RECORD", RecordStore.listRecordStores()[0]);
        assertEquals(5, midlet.scores.loadScores().length);
    }

    @Test
    public void job02SplashAndMusicChoice() {
        GameHost.start();
        SplashScreen splash = (SplashScreen) GameHost.current();
        GameHost.waitFor("the music prompt", () -> SplashScreen.state == 2);
        splash.paint(GameHost.graphics());
        // On the music prompt, left turns music on and right turns it off, and fire confirms and
        // moves on to the game canvas.
        splash.keyPressed(-3);
        assertTrue(TankCanvas.musicOn);
        splash.keyPressed(-4);
        assertFalse(TankCanvas.musicOn);
        splash.keyPressed(-5);
        GameHost.waitFor("the game canvas", () -> GameHost.current() == GameMidlet.instance.world);
    }

    @Test
    public void job03TitleMenu() {
        TankCanvas canvas = GameHost.toTitle();
        canvas.paint(GameHost.graphics());
        // 23500 is the top sample score, shown as the high score.
        assertEquals(23500, GameHost.get(canvas, "highScore"));
        // From item 0, left wraps to item 4 and right returns to 0. Keys 52 and 54 are the digit
        // keys 4 and 6 and do the same.
        int[] keys = {-3, -4, 52, 54};
        byte[] items = {4, 0, 4, 0};
        for (int i = 0; i < keys.length; ++i) {
            canvas.keyPressed(keys[i]);
            assertEquals(items[i], GameHost.get(canvas, "menuIndex"));
        }
    }

    /** From the title, a menu item that opens a screen of the canvas, painted once. */
    private TankCanvas open(int item, int state) {
        TankCanvas canvas = GameHost.toTitle();
        GameHost.choose(canvas, item);
        assertEquals(state, TankCanvas.screenState);
        canvas.paint(GameHost.graphics());
        return canvas;
    }

    @Test
    public void job04Instructions() {
        TankCanvas canvas = open(1, 5);
        String[] lines = (String[]) GameHost.get(canvas.textScroller, "lines");
        StringBuffer starts = new StringBuffer();
        for (int i = 0; i < canvas.instructionLineCount; ++i) {
            // Each line must fit 200 pixels and keep no backslash, showing that the "\n" markers
            // were consumed. starts joins the lines with '|', so the next check finds lines that
            // begin with the numbered headings.
            assertTrue(lines[i], canvas.smallFont.stringWidth(lines[i]) <= 200);
            assertEquals(lines[i], -1, lines[i].indexOf('\\'));
            starts.append('|').append(lines[i]);
        }
        assertTrue(starts.toString(), starts.indexOf("|1.數字鍵") >= 0 && starts.indexOf("|2.雷達") >= 0);
        // How many lines the text takes depends on the machine's fonts: the bounds follow the count.
        for (int i = 0; i < canvas.instructionLineCount; ++i) {
            canvas.keyPressed(-2);
        }
        // Scrolling stops at lineCount - 9, and one step up gives lineCount - 10, both floored at
        // 0: with 25 lines that is 16, then 15.
        assertEquals(Math.max(0, canvas.instructionLineCount - 9), canvas.scrollIndex);
        canvas.keyPressed(-1);
        assertEquals(Math.max(0, canvas.instructionLineCount - 10), canvas.scrollIndex);
        canvas.commandAction(canvas.softRightCommand, canvas);
        assertEquals(0, TankCanvas.screenState);
    }

    @Test
    public void job05Ranking() {
        TankCanvas canvas = open(2, 6);
        String[] names = {"ZED", "pixel", "ACE", "nova", "RIVER"};
        String[] scores = {"23500", "16450", "9000", "8450", "6605"};
        for (int i = 0; i < names.length; ++i) {
            assertEquals(names[i], canvas.rankings[i][0]);
            assertEquals(scores[i], canvas.rankings[i][1]);
        }
        canvas.commandAction(canvas.softRightCommand, canvas);
        assertEquals(0, TankCanvas.screenState);
    }

    @Test
    public void job06Music() {
        TankCanvas canvas = GameHost.toTitle();
        GameHost.choose(canvas, 3);
        assertTrue(TankCanvas.musicOn);
        // Choosing the music item starts the player, and fire on it again closes it.
        assertEquals(Player.STARTED, canvas.musicPlayer.player.getState());
        canvas.keyPressed(-5);
        assertFalse(TankCanvas.musicOn);
        assertEquals(Player.CLOSED, canvas.musicPlayer.player.getState());
    }

    @Test
    public void job08StartAStage() {
        TankCanvas canvas = GameHost.toTitle();
        GameHost.choose(canvas, 0);
        GameHost.waitFor("the stage intro", () -> TankCanvas.screenState == 1);
        GameHost.waitFor("play", () -> TankCanvas.screenState == 2);
        // Stage 1 is 10 by 10, with 17 at both top corners, the base 18 at map[9][6] and 16 just
        // above it.
        assertEquals(10, TankCanvas.map.length);
        assertEquals(10, TankCanvas.map[0].length);
        assertEquals(17, TankCanvas.map[0][0]);
        assertEquals(17, TankCanvas.map[0][9]);
        assertEquals(18, TankCanvas.map[9][6]);
        assertEquals(16, TankCanvas.map[8][6]);
        assertEquals(5, TankCanvas.lives);
        canvas.paint(GameHost.graphics());
    }

    @Test
    public void job09Play() {
        TankCanvas canvas = GameHost.inPlay();
        canvas.keyPressed(-1);
        // The offset rising above -34 shows that the view scrolled as the tank moved up.
        GameHost.waitFor("the map to scroll", () -> TankCanvas.getMapOffsetY() > -34);
        canvas.keyReleased(-1);
        assertTrue(canvas.playerTank.posY < 270);
        canvas.keyPressed(-3);
        GameHost.waitFor("the tank to turn", () -> canvas.playerTank.direction == 2);
        canvas.keyReleased(-3);
        canvas.keyPressed(-5);
        assertTrue(canvas.playerBullet.active);
        GameHost.waitFor("an enemy", () -> canvas.enemyTanks[0].active);
        canvas.paint(GameHost.graphics());
    }

    @Test
    public void job10PauseAndResume() {
        TankCanvas canvas = GameHost.inPlay();
        // Soft left pauses (screen 3) and resumes (screen 2), hideNotify also pauses, and fire
        // resumes.
        canvas.commandAction(canvas.softLeftCommand, canvas);
        assertEquals(3, TankCanvas.screenState);
        canvas.paint(GameHost.graphics());
        canvas.commandAction(canvas.softLeftCommand, canvas);
        assertEquals(2, TankCanvas.screenState);
        canvas.hideNotify();
        assertEquals(3, TankCanvas.screenState);
        canvas.keyPressed(-5);
        assertEquals(2, TankCanvas.screenState);
    }

    @Test
    public void job11QuitToTitle() {
        TankCanvas canvas = GameHost.inPlay();
        canvas.commandAction(canvas.softRightCommand, canvas);
        GameHost.waitFor("the title", () -> TankCanvas.screenState == 0);
        // Quitting to the title resets the score and releases mapImage.
        assertEquals(0, GameHost.get(canvas, "score"));
        assertNull(GameHost.get(canvas, "mapImage"));
    }
}
