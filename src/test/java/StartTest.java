/*
 * Follows the first start: the loading screen with logo and the first text, then the title once
 * every image is loaded, then the menu with no key pressed and nothing to resume.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void loadsThenShowsTheTitleThenTheMenu() {
        GameCanvas game = Phone.start();
        Phone.await("the loading screen", () -> game.screen == 524290);
        assertNotNull(game.logo);
        assertEquals("Loading", game.texts[0]);
        assertEquals(8, game.levelData.length);
        Phone.await("the title", () -> game.screen == 0 && game.loadedCount == GameCanvas.imageNames.length);
        for (int i = 0; i < game.images.length; i++) assertNotNull(GameCanvas.imageNames[i], game.images[i]);
        assertNotNull(game.player);
        Phone.await("the menu without a key", () -> game.screen == 1);
        assertFalse(game.canResume);
    }
}
