/*
 * Follows play on stage 1 through the stage's end to the trial menu. The two tests run in name
 * order, and the second depends on the screen the first leaves. Kill counts of one, one and
 * eighteen make twenty kills, which lets the game show the black bars, then the tally on screen 4,
 * then the TrialMenu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of stage 1: the bars, the tally, then the trial menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest {

    @Test
    public void job12StageEnd() {
        TankCanvas canvas = GameHost.inPlay();
        // one nest destroyed, then the twentieth kill
        GameHost.set(canvas, "enemyRemaining", (byte) 1);
        byte[] kills = (byte[]) GameHost.get(canvas, "killCounts");
        kills[0] = 1;
        kills[1] = 1;
        kills[2] = 18;
        GameHost.waitFor("the bars", () -> (Boolean) GameHost.get(canvas, "blackBarsOn"));
        GameHost.waitFor("the tally", () -> TankCanvas.screenState == 4);
        canvas.paint(GameHost.graphics());
        GameHost.waitFor("the end of the tally", () -> !(Boolean) GameHost.get(canvas, "scoreShowing"));
        // The expected score weighs killCounts[0..2] at 300, 200 and 100 each and adds 500, for
        // 2800 in all.
        assertEquals(300 + 200 + 18 * 100 + 500, GameHost.get(canvas, "score"));
    }

    @Test
    public void job13TrialMenu() {
        GameHost.waitFor("the trial menu", () -> GameHost.current() instanceof TrialMenu);
        assertFalse(GameMidlet.instance.world.running);
        assertEquals(0, TankCanvas.level);
        TrialMenu menu = (TrialMenu) GameHost.current();
        assertEquals(2, menu.size());
        assertNotNull(menu.getImage(0));
        assertNotNull(menu.getImage(1));
        // Choosing item 1 ends the MIDlet, so the instance becomes null.
        menu.setSelectedIndex(1, true);
        menu.commandAction(menu.selectCommand, menu);
        assertNull(GameMidlet.instance);
    }
}
