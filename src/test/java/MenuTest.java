/*
 * Drives the main menu of the single shared canvas: highlight movement, the rank screen and help
 * scrolling, with each test first returning to the menu through Phone.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.menu();
    }

    @Test
    public void theHighlightSkipsResumeWhileNothingIsPausedAndWraps() {
        while (game.menuIndex != 0) Phone.press(Phone.UP);
        // With nothing paused, DOWN from index 0 skips resume at 1 and lands on 2; from 0, UP
        // wraps to 5, the last item.
        Phone.press(Phone.DOWN);
        assertEquals(2, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(5, game.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void rankShowsFiveScoresAndFireReturns() {
        Phone.select(3);
        Phone.press(Phone.FIRE);
        Phone.await("the rank list", () -> game.screen == 262145);
        assertEquals("- LIST -", game.lines[8]);
        // Each of the first five rows, trimmed, starts with its rank and four spaces.
        for (int i = 0; i < 5; i++) assertTrue(game.lines[i], game.lines[i].trim().startsWith((i + 1) + "    "));
        Phone.press(Phone.FIRE);
        assertEquals(1, game.screen);
    }

    @Test
    public void helpScrollsWithinItsTextAndReturns() {
        Phone.select(4);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.screen);
        // Fifteen presses reach the end, where scrollIndex stops at length-41; '0' then returns to
        // the menu and resets it.
        for (int i = 0; i < 15; i++) Phone.press(Phone.DOWN);
        assertEquals(game.texts.length - 41, game.scrollIndex);
        Phone.press(Phone.UP);
        assertEquals(game.texts.length - 42, game.scrollIndex);
        Phone.press('0');
        assertEquals(1, game.screen);
        assertEquals(0, game.scrollIndex);
    }
}
