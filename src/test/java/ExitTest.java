import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ExitTest {

    private Form moreGames(TankCanvas canvas) {
        GameHost.choose(canvas, 4);
        GameHost.waitFor("the more-games form", () -> GameHost.current() instanceof Form);
        assertFalse(canvas.running);
        Form form = (Form) GameHost.current();
        assertEquals("More Fun Games!", form.getTitle());
        return form;
    }

    @Test
    public void okOpensThePageAndQuits() {
        TankCanvas canvas = GameHost.toTitle();
        GameMidlet midlet = GameMidlet.instance;
        midlet.commandAction(midlet.okCommand, moreGames(canvas));
        assertNull(GameMidlet.instance);
    }

    @Test
    public void exitQuits() {
        TankCanvas canvas = GameHost.toTitle();
        GameMidlet midlet = GameMidlet.instance;
        midlet.commandAction(midlet.exitCommand, moreGames(canvas));
        assertNull(GameMidlet.instance);
    }
}
