/*
 * Lists two options with icons when the trial ends. Exit quits the application; any other command
 * opens the link that matches the selected row through GameMidlet.openUrl.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TrialMenu extends List implements CommandListener
{
    public String[] menuItems = {
        "我要完整擁有此遊戲!",
        "我要更多更多遊戲!"
    };
    Command selectCommand;
    Command exitCommand;

    public TrialMenu(final Display display) {
        super("試玩時間已到", List.IMPLICIT);
        this.selectCommand = new Command("選擇", Command.OK, 0);
        this.exitCommand = new Command("離開", Command.EXIT, 1);
        try {
            this.setupMenu();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setupMenu() throws Exception {
        // The default select command is replaced, so activating a row reaches commandAction as
        // selectCommand.
        this.removeCommand(List.SELECT_COMMAND);
        this.addCommand(this.selectCommand);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
        try {
            // If an icon fails to load, the loop stops, and the items after it are not appended.
            for (int i = 0; i < 2; ++i) {
                this.append(this.menuItems[i], Image.createImage("/res/icon_" + i + ".png"));
            }
        }
        catch (Exception ex) {}
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        // links[i] belongs to menu item i, so both arrays must stay the same length and order.
        final String[] links = { "http://www.games.example", "http://www.games.example" };
        System.out.println("index=" + this.getSelectedIndex());
        if (command == this.exitCommand) {
            GameMidlet.exitApp();
            return;
        }
        GameMidlet.instance.openUrl(links[this.getSelectedIndex()]);
    }
}
