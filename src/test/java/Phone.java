import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the MIDlet RotateIt once a JVM in MicroEmulator's headless host (in-memory record store)
// and drives its canvas with the default device's key codes.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int EASY = 0, NORMAL = 1, HARD = 2;

    static GameCanvas game;

    static GameCanvas start() {
        // Only one MIDlet runs per JVM, so every test class shares this canvas.
        if (game == null) {
            // The system class loader makes RotateIt and GameCanvas the same classes the tests
            // read.
            Headless.main(new String[] {"--appclassloader", "system", "RotateIt"});
            await("the canvas is shown", () -> RotateIt.instance != null
                    && Display.getDisplay(RotateIt.instance).getCurrent() instanceof GameCanvas);
            game = (GameCanvas) Display.getDisplay(RotateIt.instance).getCurrent();
        }
        return game;
    }

    static void await(String what, BooleanSupplier done) {
        // Gives up after 60 seconds, polling every millisecond.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void frames(int n) {
        // Counts frames by the game loop's counter, so it only returns while frames are drawn.
        int from = game.frameCounter;
        await(n + " frames", () -> game.frameCounter - from >= n);
    }

    // Holds the key for two frames, as a player's press lasts longer than a frame
    static void press(int key) {
        game.keyPressed(key);
        frames(2);
        game.keyReleased(key);
        frames(1);
    }

    // Holds left or right until the maze has turned a quarter
    static void turn(int key) {
        int from = game.rotation;
        game.keyPressed(key);
        // 64 rotation units is a quarter turn; the absolute value covers both directions.
        await("a quarter turn", () -> Math.abs(game.rotation - from) >= 64);
        game.keyReleased(key);
    }

    // Brings the game to the main menu from the title or from a stage
    static void menu() {
        start();
        await("the main menu", () -> {
            // The title takes FIRE only once every picture is loaded; on a stage screen '0' pauses
            // to the menu.
            if (game.screen == 0 && game.loadedCount == GameCanvas.imageNames.length) press(FIRE);
            else if (game.screen >= 65536 && game.screen < 66560) press('0');
            return game.screen == 1;
        });
    }

    static void select(int item) {
        menu();
        while (game.menuIndex != item) press(DOWN);
    }

    static void newGame(int difficulty) {
        select(0);
        press(FIRE);
        // Each DOWN moves from EASY (0) to NORMAL (1) and HARD (2).
        for (int i = 0; i < difficulty; i++) press(DOWN);
        press(FIRE);
        await("stage " + game.stage + " starts", () -> game.screen == 65792);
    }
}
