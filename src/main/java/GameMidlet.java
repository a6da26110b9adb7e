/*
 * Runs the application: it opens the score store, builds the game canvas and shows the splash
 * screen on the first start only. Screens are switched through the shared Display. The static
 * instance lets other screens reach showWorld, openUrl and exitApp. commandAction serves two
 * forms: saving a named score and then reloading the rankings, and the more-games prompt that
 * hands a link to the platform.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener{
    public static GameMidlet instance;
    public TankCanvas world;
    public ScoreStore scores;
    static int score;
    static int level;
    public Display display;
    Form nameForm;
    TextField nameField;
    Command saveCommand;
    boolean firstStart = true;
    
    /**
     * instance is assigned before TankCanvas is constructed, and the score store is opened first.
     */
    public GameMidlet() {
        this.scores = new ScoreStore("RECORD");
        instance = this;
        this.world = new TankCanvas();
        this.display = Display.getDisplay(this);
    }
    
    public void startApp() {
        // startApp also runs when the application resumes from a pause, so the flag keeps the
        // splash from being rebuilt.
        if (this.firstStart) {
            this.firstStart = false;
            this.display.setCurrent(new SplashScreen());
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(final boolean unconditional) {
    }
    
    /**
     * instance is cleared afterwards, so any later static use of instance sees null.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public final void showWorld() {
        this.display.setCurrent(this.world);
        this.world.start();
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.saveCommand && displayable == this.nameForm) {
            // The name comes from the text field, while score and level come from the statics; the
            // rankings table is reloaded so the canvas shows the new entry.
            this.scores.addScore (this.nameField.getString(), score, level);
            this.world.rankings = this.scores.loadScores();
            this.display.setCurrent (this.world);
        }
        if (displayable == moreGamesForm) {
            // On the more-games form, exit quits; any other command asks the platform to open the
            // link and then quits, and a failure leaves the form showing.
            if (command == exitCommand) {
                GameMidlet.exitApp();
                return;
            }
            try {
                this.platformRequest("http://www.games.example");
                GameMidlet.exitApp();
                return;
            } catch (Exception ex) {
                System.out.println("URL not found");
                return;
            }
        }
    }
    
    private Form moreGamesForm = new Form("More Fun Games!"); //更多遊戲表單
    Command exitCommand = new Command("離開", Command.EXIT, 1);    //離開命令
    Command okCommand = new Command("確定", Command.OK, 1);     //OK命令
    String moreGamesText = "要玩更多好玩的遊戲嗎? 按下確定就可以獲得更多精彩好玩的遊戲喔!";   //描述
    
    public final void showMoreGames() {
        // The listener and commands are attached here, so commandAction only receives this form's
        // commands after this call.
        this.moreGamesForm.setCommandListener(this);
        this.display.setCurrent(this.moreGamesForm);
        this.moreGamesForm.addCommand(this.exitCommand);
        this.moreGamesForm.addCommand(this.okCommand);
        this.moreGamesForm.append(this.moreGamesText);
    }
    
    public final void showTrialMenu() { //試玩時間到 MENU
        this.display.setCurrent(new TrialMenu(this.display));
    }

    //開啟連結的頁面後結束程式
    public final void openUrl(String link) {
        try {
            // The returned flag is only printed; the application exits whether or not the platform
            // required it.
            boolean mustExit = this.platformRequest(link);
            System.out.println("recve=" + mustExit);
            exitApp();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("connet fail");
        }
    }
}
