/*
 * Goes from the title to menu item 4 and waits for the more-games Form, by which time the canvas's
 * running flag must be false. It then passes the OK or the exit command to the MIDlet's
 * commandAction and expects GameMidlet.instance to be null, using the command's label as the
 * failure message.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Menu item 4: the game thread stops, the more-games form shows, and either command quits. */
public class ExitTest {

    private void moreGamesThen(boolean ok) {
        TankCanvas canvas = GameHost.toTitle();
        GameMidlet midlet = GameMidlet.instance;
        GameHost.choose(canvas, 4);
        GameHost.waitFor("the more-games form", () -> GameHost.current() instanceof Form);
        assertFalse(canvas.running);
        Form form = (Form) GameHost.current();
        assertEquals("More Fun Games!", form.getTitle());
        Command command = ok ? midlet.okCommand : midlet.exitCommand;
        midlet.commandAction(command, form);
        assertNull(command.getLabel(), GameMidlet.instance);
    }

    @Test
    public void okOpensThePageAndQuits() {
        moreGamesThen(true);
    }

    @Test
    public void exitQuits() {
        moreGamesThen(false);
    }
}
