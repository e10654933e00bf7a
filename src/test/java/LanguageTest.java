/*
 * Checks that the microedition.locale property read when a canvas is built chooses its text table
 * and title picture, and that help scrolling stops on the last entry of the Russian table.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LanguageTest {
    @Test
    public void thePhoneLocalePicksTheTextsAndPictures() {
        Phone.menu();
        assertSame(GameCanvas.englishTexts, Phone.game.texts);
        assertEquals(0x1E3C8C, titleColour(Phone.game));

        GameCanvas ukrainian = inLocale("uk-UA");
        assertSame(GameCanvas.ukrainianTexts, ukrainian.texts);
        assertEquals(0x1E783C, titleColour(ukrainian));

        GameCanvas russian = inLocale("ru-RU");
        assertSame(GameCanvas.russianTexts, russian.texts);
        assertEquals(0x8C1E3C, titleColour(russian));
        // the help text scrolls to its last Russian line
        Phone.game = russian;
        Phone.select(4);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20; i++) Phone.press(Phone.DOWN);
        // Scrolling stops at length-41, so index 40 plus that offset is length-1, the last entry.
        assertEquals("Acme Games", russian.texts[34 + 6 + russian.scrollIndex]);
        assertEquals(GameCanvas.russianTexts.length - 41, russian.scrollIndex);
    }

    static GameCanvas inLocale(String locale) {
        // Set only around the constructor, so later canvases fall back to the default locale.
        System.setProperty("microedition.locale", locale);
        GameCanvas canvas = new GameCanvas();
        System.clearProperty("microedition.locale");
        Phone.await("the pictures", () -> canvas.loadedCount == GameCanvas.imageNames.length);
        return canvas;
    }

    static int titleColour(GameCanvas canvas) {
        int[] pixel = new int[1];
        canvas.images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Masks off the alpha byte that getRGB returns, leaving only the RGB value.
        return pixel[0] & 0xFFFFFF;
    }
}
