import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a player's phone does, and drives its
 * screens through their own handlers.
 */
final class GameHost {
    /** Starts the MIDlet, again after it has quit. */
    static synchronized GameMidlet start() {
        if (GameMidlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
            waitFor("the MIDlet's first screen", () -> GameMidlet.instance != null && current() != null);
        }
        return GameMidlet.instance;
    }

    static Displayable current() {
        return GameMidlet.instance.display.getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** From the splash or any settled screen of the canvas to the title menu. */
    static TankCanvas toTitle() {
        start();
        if (current() instanceof SplashScreen) {
            waitFor("the music prompt", () -> SplashScreen.state == 2);
            ((SplashScreen) current()).keyPressed(-5);
        }
        TankCanvas canvas = GameMidlet.instance.world;
        waitFor("a settled screen", () -> "02356".indexOf('0' + TankCanvas.screenState) >= 0);
        if (TankCanvas.screenState != 0) {
            canvas.commandAction(canvas.softRightCommand, canvas);
        }
        waitFor("the title", () -> TankCanvas.screenState == 0);
        return canvas;
    }

    /** Walks the title menu to an item with the RIGHT key, then presses FIRE. */
    static void choose(TankCanvas canvas, int item) {
        while (((Byte) get(canvas, "menuIndex")) != item) {
            canvas.keyPressed(-4);
        }
        canvas.keyPressed(-5);
    }

    /** Play on stage 1, started from the title unless it runs already. */
    static TankCanvas inPlay() {
        if (GameMidlet.instance != null && TankCanvas.screenState == 2) {
            return TankCanvas.instance;
        }
        TankCanvas canvas = toTitle();
        choose(canvas, 0);
        waitFor("play", () -> TankCanvas.screenState == 2);
        return canvas;
    }

    /**
     * Stage 1 laid out by the game's own initGame and resetLevel while the title stays idle, so
     * that a rule test drives the parts alone.
     */
    static TankCanvas stage() {
        TankCanvas canvas = toTitle();
        call(canvas, "initGame");
        TankCanvas.lives = 5;
        call(canvas, "resetLevel");
        TankCanvas.map = canvas.mapLoader.loadMap("/res/map/m01.map");
        return canvas;
    }

    /** A graphics context of the canvas's size, for a screen's own paint. */
    static Graphics graphics() {
        return Image.createImage(240, 266).getGraphics();
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
