/*
 * Plays stages on the one shared canvas through Phone's key helpers, checking screen values, line
 * texts and counters after clears, misses, timeouts, game over, the final stage, pausing and
 * sound. State carries between tests on that canvas, so each test starts from the menu with
 * newGame or menu. One test also reads the RotateIt record store and a second canvas to confirm
 * the saved rank.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @Test
    public void easyStageOneIsClearedWithOneTurnThenTalliedThenStageTwoStarts() {
        Phone.menu();
        Phone.press(Phone.FIRE);
        assertEquals(2, game.screen);
        // Difficulty texts start at entry 11, so menuIndex 0 names EASY.
        assertEquals("EASY", game.texts[11 + game.menuIndex]);
        Phone.press(Phone.FIRE);
        Phone.await("the intro", () -> game.screen == 65537);
        assertEquals("THE 1 STAGE", game.lines[0]);
        assertEquals("READY!", game.lines[1]);
        assertEquals("LIFE: 5", game.lines[2]);
        Phone.await("the stage", () -> game.screen == 65792);
        assertEquals("START!", game.lines[1]);
        assertEquals(2, game.starsLeft);
        Phone.frames(20);
        int ballY = game.sprites[0][2];
        // 2 << 12 is 8192; a larger y shows the ball has moved down after 20 frames.
        assertTrue("the ball fell", ballY > 2 << 12);

        // One quarter turn left takes both stars, clearing the stage.
        Phone.turn(Phone.LEFT);
        Phone.await("the clear banner", () -> game.screen == 66048);
        assertEquals(0, game.starsLeft);
        assertSame(game.images[8], game.banner);
        assertTrue("the banner starts low", game.lineY[1] > game.halfHeight + game.lineHeight);
        // The banner first sits below halfHeight plus lineHeight, then rises until its y is at
        // most halfHeight plus halfLine minus 22.
        Phone.await("the banner rises", () -> game.lineY[1] <= game.halfHeight + game.halfLine - 22);

        Phone.await("the tally", () -> game.screen == 66308);
        assertEquals("- STAGE 1 CLEAR -", game.lines[0]);
        assertEquals("CLEAR BOUNDS +10", game.lines[1]);
        assertEquals("TIME BOUNDS --", game.lines[2]);
        assertEquals("TOTAL SCORE 10", game.lines[3]);
        Phone.await("stage 2", () -> game.screen == 65537);
        assertEquals(2, game.stage);
        assertEquals(5, game.lives);
        assertEquals("THE 2 STAGE", game.lines[0]);
    }

    @Test
    public void aBombCostsALifeAndTheOneUpTakenDoesNotComeBack() {
        Phone.newGame(Phone.EASY);
        Phone.frames(20);
        // RIGHT is held with raw key calls until lives reaches 6, then released.
        game.keyPressed(Phone.RIGHT);
        Phone.await("the 1-UP", () -> game.lives == 6);
        game.keyReleased(Phone.RIGHT);
        Phone.await("1 UP!", () -> "1 UP!".equals(game.lines[1]));
        Phone.await("the miss", () -> game.screen == 66048);
        assertEquals(5, game.lives);
        assertSame(game.images[9], game.banner);
        Phone.await("the retry", () -> game.screen == 65792);
        assertEquals(1, game.stage);
        // After the retry the cell at [5][5] stays 0 while [5][7] keeps 4, so what was taken is
        // not put back.
        assertEquals(0, game.mapCells[5][5]);
        assertEquals(4, game.mapCells[5][7]);
    }

    @Test
    public void onNormalTheTimeRunsOutAndCostsALife() {
        Phone.newGame(Phone.NORMAL);
        assertEquals(3, game.lives);
        Phone.frames(5);
        assertTrue(game.lines[0], game.lines[0].startsWith("TIME 9"));
        Phone.await("time up", () -> game.screen == 66048);
        assertTrue(game.timeLeft <= 0);
        assertEquals(2, game.lives);
        assertSame(game.images[10], game.banner);
    }

    @Test
    public void theLastLifeLostEndsTheGameAndATopScoreIsRankedSavedAndReadBack() throws Exception {
        Phone.newGame(Phone.HARD);
        assertEquals(1, game.lives);
        Phone.frames(20);
        Phone.turn(Phone.LEFT);
        Phone.await("stage 2", () -> game.screen == 65792 && game.stage == 2);
        int score = game.score;
        assertTrue("clear bonus x 20 and a time bonus", score > 20);
        Phone.frames(20);
        Phone.turn(Phone.RIGHT);
        Phone.await("game over", () -> game.screen == 66560);
        assertEquals(0, game.lives);
        assertFalse(game.canResume);
        assertEquals("GAME OVER", game.lines[0]);
        assertEquals("SCORE  " + score, game.lines[1]);
        Phone.await("the rank list", () -> game.screen == 262145);
        // newScoreRow is where the fresh score was placed among the five ranks.
        int row = game.newScoreRow;
        assertEquals(score, game.highScores[row][0]);
        assertTrue(game.lines[row], game.lines[row].endsWith("" + score));

        RecordStore store = RecordStore.openRecordStore("RotateIt", false);
        assertEquals(25, store.getNumRecords());
        // Records hold five entries per row with the score as text first; for row 2 that is record
        // 11, since record ids start at 1.
        assertEquals("" + score, new String(store.getRecord(row * 5 + 1)));
        store.closeRecordStore();
        // A second canvas reads the saved store at start; the await passes once its screen reaches
        // the loading value 524290 or beyond.
        GameCanvas next = new GameCanvas();
        Phone.await("the next start has read the records", () -> next.screen >= 524290);
        assertEquals(score, next.highScores[row][0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.screen);
    }

    @Test
    public void afterTheLastStageAllClearStaysOnScreen() {
        Phone.newGame(Phone.EASY);
        // Setting stage to 10 makes this clear the last one, which the ALL CLEAR lines confirm.
        game.stage = 10;
        Phone.frames(20);
        Phone.turn(Phone.LEFT);
        Phone.await("the end", () -> game.screen == 66560);
        assertEquals("ALL CLEAR!", game.lines[0]);
        assertEquals("- CONGRATULATION! -", game.lines[1]);
        assertTrue(game.lines[2], game.lines[2].startsWith("SCORE 1"));
        Phone.frames(20);
        // Twenty frames later the screen is still 66560, before the rank list shows.
        assertEquals(66560, game.screen);
        assertEquals("ALL CLEAR!", game.lines[0]);
        Phone.await("the rank list", () -> game.screen == 262145);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void zeroPausesAndResumeReturnsToTheSameStage() {
        Phone.newGame(Phone.EASY);
        Phone.frames(20);
        Phone.press('0');
        // Cloned so later frames writing the same array do not change the snapshot.
        int[] ball = game.sprites[0].clone();
        assertEquals(1, game.screen);
        assertTrue(game.canResume);
        // Now that a stage is paused, DOWN from 0 stops at resume, index 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(65792, game.screen);
        assertEquals(1, game.stage);
        assertEquals(5, game.lives);
        assertEquals(2, game.starsLeft);
        // Positions are compared with the low 8 bits dropped, so small shifts still match.
        assertEquals(ball[1] >> 8, game.sprites[0][1] >> 8);
        assertEquals(ball[2] >> 8, game.sprites[0][2] >> 8);
        Phone.press('0');
        // From the menu, '0' goes back to the paused stage.
        Phone.press('0');
        assertEquals(65792, game.screen);
    }

    @Test
    public void starDuringPlayAndSoundInTheMenuToggleTheSound() {
        Phone.newGame(Phone.EASY);
        boolean muted = game.muted;
        Phone.press('*');
        assertEquals(!muted, game.muted);
        assertEquals(muted ? 400 : 300, game.player.getState());
        Phone.press('*');
        assertEquals(muted, game.muted);
        assertEquals(muted ? 300 : 400, game.player.getState());
        Phone.press('0');
        // Two DOWN presses reach the sound item at 2, as resume at 1 is now offered.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, game.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(!muted, game.muted);
        Phone.press(Phone.FIRE);
        assertEquals(muted, game.muted);
    }
}
