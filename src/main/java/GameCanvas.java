/*
 * Runs a rotating-maze ball game on a MIDP canvas. The constructor starts a thread whose run
 * method loads resources and then loops at one frame per 32 ms or slower. Each frame it calls
 * updateState, renders the playfield into an off-screen image with drawScene, and repaints so that
 * paint can copy that image and draw text and menus over it. The screen field is a state code: its
 * bits above the low byte select a phase and its low byte selects a step within that phase.
 * keyPressed and keyReleased keep held keys as bits in keyFlags, which the loop and the state
 * handlers read and clear. Shapes and the sine table come from data1.dat, maps from levels.dat,
 * and high scores from a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // Map cell codes
    private final byte typeEmpty = 0;
    private final byte typeWall = 1;
    private final byte typeOneUp = 2;
    private final byte typeStar = 3;
    private final byte typeBomb = 4;
    /**
     * When a sprite's centre cell has this code, updateSprites quarters both of its velocity
     * components that tick, after gravity and clamping.
     */
    private final byte typeMud = 7;
    /**
     * Codes of 10 and above are spawn points that initLevel turns into sprites of type code - 9.
     * This code becomes type 2, the ball, and always goes into sprite slot 0.
     */
    private final byte typeSpawn = 11;

    private final int noValue = 0x80000000; // Marks a colour or command entry in projected shape data

    /**
     * Other code uses these positions directly. Entries 2-4 and 13 are backgrounds, 5 and 6 are
     * the ball's animation frames, 7 marks a one-up cell, 8-10 are the result banners, and 11 and
     * 12 are HUD icons. loadImages adds a language suffix to entries 0 and 8-10.
     */
    final static String[] imageNames = {
            "title", "cursor", "back1", "back2",
            "back3", "char1", "char2", "char3",
            "msg1", "msg2", "msg3", "star",
            "multiply", "back4"
    };

    /**
     * paint and updateState index these strings by position, so all three language tables need the
     * same order for the shared entries. The help screen shows entry 34 as its title and scrolls
     * through the entries after it.
     */
    final static String[] englishTexts = {
            "Loading", "(c) Acme Games", "CONFIGURE",
            "SOUND Off", "SOUND On", "NEW GAME",
            "RESUME", "CONFIG", "RANK",
            "HELP", "EXIT", "EASY",
            "NORMAL", "HARD", "Back",
            "THE ", " STAGE", "READY!",
            "LIFE: ", "START!", "TIME ",
            "1 UP!", "GAME OVER", "SCORE  ",
            "- STAGE ", " CLEAR -",
            "CLEAR BOUNDS +", "TIME BOUNDS ",
            "TOTAL SCORE ", "ALL CLEAR!",
            "- CONGRATULATION! -", "SCORE ", "- LIST -",
            "RANK  SCORE", "HELP", "1.Rotate the wall",
            "   to make the ball", "   fall down.",
            "2.Clear all stars,", "   then you can pass", "   the stage.",
            "3.You will die when", "   you touch the ", "   bombs.",
            "[Right][6]: ", " Rotate clockwise", "[Left][4]: ",
            " Rotate counter-", " clockwise",
            "[0]: Menu", "", "Presented By Acme Games"
    };

    /**
     * Selected when the locale property is exactly ru-RU, with langSize set to 57 as the help
     * scroll bound.
     */
    final static String[] russianTexts = {
            "Загрузка", "(c) Acme Games",
            "КОНФИГУРАЦИЯ", "ЗВУК Выкл",
            "ЗВУК Вкл", "НОВАЯ ИГРА",
            "ВЕРНУТЬСЯ", "КОНФИГ.",
            "РЕЙТИНГ", "ПОМОЩЬ",
            "ВЫХОД", "ЛЕГКО",
            "НОРМАЛЬНО", "СЛОЖНО",
            "Назад", "  ",
            " УРОВЕНЬ", "ГОТОВЫ!",
            "ЖИЗНИ:", "ВПЕРЕД!",
            "ВРЕМЯ", "1 UP!",
            "ИГРА ЗАКОНЧЕНА", "ОЧКИ ",
            " УРОВЕНЬ ", " ПРОЙДЕН ",
            "БОНУСЫ  ПРОХОЖДЕНИЯ +", "БОНУСЫ ВРЕМЕНИ",
            "ВСЕГО ОЧКОВ", "ВСЕ ПРОЙДЕНО!",
            "ПОЗДРАВЛЯЕМ!", "ОЧКИ",
            "- СПИСОК -", "МЕСТО  ОЧКИ",
            "ПОМОЩЬ", "1.Поворачивайте",
            "   стену, чтобы", "   шарик мог",
            "   перемещаться.", "2.Для прохождения",
            "   каждого уровня", "   необходимо",
            "   удалить все", "   звезды.",
            "3.При столкновении с ", "   бомбой вы теряете ",
            "   жизнь.", "[Вправо][6]: ",
            " Поворот по часовой", " стрелке", "[Влево][4]: ",
            " Поворот против ", " часовой стрелки",
            "[0]: Меню", "",
            "Представлено", "Acme Games"
    };

    /**
     * Selected when the locale property is exactly uk-UA, with langSize set to 54.
     */
    final static String[] ukrainianTexts = {
            "Завант.", "(c) Acme Games",
            "НАЛАШТУВ.", "ВИМК. ЗВ.",
            "УВІМК. ЗВ.", "НОВА ГРА",
            "ПРОДОВ", "НАЛАШТ",
            "РАНГ", "?",
            "ВИЙТИ", "ЛЕГК",
            "ЗВИЧ", "ВАЖК",
            "Назад", "РІВЕНЬ ",
            "", "ГОТОВО",
            "ЖИТТЯ: ", "ПУСК!",
            "ЧАС ", " + 1!",
            "КІНЕЦЬ", "РАХУНОК ",
            "- ПРОЙДЕНО -", "", "БОНУСИ +",
            "ОБМЕЖ У ЧАСІ ", "ЗАГ. РАХУНОК ",
            "ОЧИС. ВСЕ!", "- ВІТАННЯ! -",
            "РАХУНОК ", "- СПИСОК -", "ЗА  РІВНЕМ", "ДОВІДКА",
            "1.Повертайте стінку", "    так, щоб кулька",
            "    впала.", "2.Щоб перейти до",
            "   наступного рівня,", "   необхідно",
            "   торкнутись усіх", "   зірок.",
            "3.Якщо торкнетеся", "   бомби, Ви помрете.", "   ",
            "[Вправо][6]: ", "  За годин. стрілкою",
            "[Вліво][4]: ", "  Проти годин.",
            "  трілки", "[0]: Меню", "",
            "представлено Acme Games"
    };

    /**
     * These fields are shared game state, read and written only on the game thread by updateState,
     * updateSprites, drawScene and paint. timeLeft is 8-bit fixed point and is shown as timeLeft
     * >> 8. zoom is a scale where 256 means 1. rotation counts 256 steps per turn. lastKeys is the
     * per-frame snapshot of keyFlags.
     */
    int transition, lives, stage, starsLeft, mode,
            startStars, timer, timeLeft, zoom, halfLine, rotation,
            mapCols, mapRows, screen, halfWidth, halfHeight, score,
            returnScreen, newScoreRow, oneUpTaken, wallLimit, maxSpeed,
            lineHeight, keyFlags, lastKeys;

    /**
     * Started by the constructor; its run loop never exits.
     */
    Thread thread = null;
    public int width = 128;
    public int height = 128;
    /**
     * Chunks read from data1.dat. Entry 0 is the table that sine reads. Entries 1 and up are shape
     * definitions, indexed by map cell code or by sprite type.
     */
    byte[][] levelData;
    /**
     * Indexed [row][column]. A cell spans 4096 in sprite coordinates, which is 16 units after >>
     * 8, and that equals 16 pixels at zoom 256.
     */
    byte[][] mapCells;
    /**
     * Holds the three initials being entered; the entry step copies it into lines[2] for display.
     */
    byte[] nameBuf = new byte[3];
    /**
     * restarting is set when the rankings are opened from the menu so that saveScores is skipped.
     * canResume enables the menu's resume row and the '0' shortcut back to returnScreen.
     */
    boolean muted, restarting, canResume;

    Image[] images = new Image[imageNames.length];
    Image banner, logo;
    Font font = Font.getDefaultFont();
    String hudText = "";
    String title = "";
    String[] lines = new String[10],
            texts = null;
    /**
     * Set per language in the constructor. The help screen's scroll limit is derived from it.
     */
    static byte langSize = 52;
    /**
     * Parallel to lines: each message line has a y position and a colour. dotX and dotY serve as
     * point scratch space for drawShape and also as cursor state on the initials entry step. The
     * row and screen arrays are sized by loadMap and refilled by drawScene every frame. In
     * viewParams, entries 0, 1, 3 and 4 hold the zoomed rotation and entries 6 and 7 the
     * translation.
     */
    int[] lineY = new int[10],      // Vertical positions of lines
            rowColors = new int[10],
            dotX = new int[16],
            dotY = new int[16],
            rowOffsetX, rowOffsetY,
            screenX, screenY, viewParams = new int[9];
    /**
     * projected holds one transformed buffer per shape, rebuilt every frame. Each sprite has six
     * ints: type (0 means the slot is free), x, y, x velocity, y velocity, and a mask of blocking
     * codes. Each highScores row holds a score and three initial characters.
     */
    int[][] projected,
            sprites = new int[12][6],
            highScores = new int[5][4];
    /**
     * Index of the first help line shown below the title; it is clamped on scroll and reset to 0
     * when leaving.
     */
    int scrollIndex, scrollStep = 16;
    /**
     * menuMax is the highest selectable row: 5 on the main menu and 3 on the difficulty menu.
     * menuIndex is set back to 0 whenever a menu opens.
     */
    int menuIndex = 0,
            menuMax = 5,
            frameCounter = 0,
            animFrame = 0,
            loadedCount = 0;
    int cellPad, tileSize;
    /**
     * 0, 1 or 2 selects the _en, _ru or _uk image suffix in loadImages.
     */
    private int langIndex;

    /**
     * drawScene draws into the static backBuffer through offGraphics. paint copies that buffer to
     * the screen before drawing its overlays.
     */
    Graphics offGraphics;
    public static Image backBuffer;

    /**
     * Fixes a 128 by 128 logical screen whatever the device size. It picks the text table and help
     * bound from the microedition.locale property and starts the game thread, which then loads
     * resources alongside the caller.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        thread = null;

        width = 128;
        height = 128;
        halfWidth = width >> 1;
        halfHeight = height >> 1;

        String locale = System.getProperty("microedition.locale");
        // compareTo returning 0 means an exact match, so a locale such as ru or ru-UA falls
        // through to English.
        if (locale != null && locale.compareTo("ru-RU") == 0) {
            langIndex = 1;
            texts = russianTexts;
            langSize = 57;
        } else if (locale != null && locale.compareTo("uk-UA") == 0) {
            langIndex = 2;
            texts = ukrainianTexts;
            langSize = 54;
        } else {
            langIndex = 0;
            texts = englishTexts;
            langSize = 52;
        }

        tileSize = 36;
        cellPad = 12;
        returnScreen = 0;
        // Caps each velocity component at 1024 per tick, a quarter of a 4096-wide cell.
        maxSpeed = 1024;
        // The half-width of a sprite's collision box. Wall probes sit at ±1792 from the centre, a
        // little under half a cell (2048).
        wallLimit = 1792;

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Does nothing while muted or before loadImages has created the player. Exceptions are printed
     * and swallowed.
     */
    public final void startMusic() {
        try {
            if (!muted && player != null)
                player.start();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    // Key bit flags
    private final int key0Flag = 0x01;
    private final int key4Flag = 0x10;
    private final int key6Flag = 0x40;
    private final int starFlag = 0x0400;
    private final int poundFlag = 0x0800;
    /**
     * Game-action bits start at 0x10000, so they never share a bit with the digit and symbol keys
     * below them.
     */
    private final int leftFlag = 0x00010000;
    private final int upFlag = 0x00020000;
    private final int rightFlag = 0x00040000;
    private final int downFlag = 0x00080000;
    private final int fireFlag = 0x00100000;

    /**
     * Taken from the player when it is created and set to level 60.
     */
    private static VolumeControl volume = null;
    /**
     * Created once, on loadImages' first pass. playerUpdate restarts it when it reaches the end of
     * the media.
     */
    Player player = null;

    /**
     * Safe to call before the player exists. Failures are printed and swallowed.
     */
    private void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Frees every slot by zeroing only its type. initLevel writes all the other fields when it
     * reuses a slot.
     */
    public final void clearSprites() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i][0] = 0;
        }
    }

    /**
     * Also drops the banner image, since paint draws it whenever it is set.
     */
    public final void clearMessages() {
        int i;
        for (i = lines.length - 1; i >= 0; i--) {
            lines[i] = null;
        }
        banner = null;
    }

    /**
     * Draws one frame of the playfield into g. It draws a background chosen by state and stage,
     * then every nonempty map cell, then every live sprite. Everything is rotated about the ball,
     * sprite 0, by -rotation and scaled by zoom. Positions stay in 8-bit fixed point until
     * drawing, where they are shifted down to pixels. Any exception is printed and the rest of the
     * frame is skipped.
     */
    public final void drawScene(Graphics g) {
        try {
            int i, j, k, x, y, i2;

            // During play (65792) and the result step (66048), stages 1-4, 5-7 and 8-10 each share
            // a background. Every other state draws images[13] centred.
            switch (screen) {
                case 65792:
                case 66048:

                    switch (stage) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            g.drawImage(images[2], halfWidth - (images[2].getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 5:
                        case 6:
                        case 7:
                            g.drawImage(images[3], halfWidth - (images[3].getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 8:
                        case 9:
                        case 10:
                            g.drawImage(images[4], halfWidth - (images[4].getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
                            break;
                    }

                    break;
                default:
                    g.drawImage(images[13], halfWidth - (images[13].getWidth() >> 1), halfHeight - (images[13].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
            }

            // sine(64 - a) is the cosine of a, because 64 is a quarter turn. That gives a matrix
            // that maps x to cos*x + sin*y and y to -sin*x + cos*y.
            viewParams[0] = sine(64 - rotation);
            viewParams[1] = sine(-rotation);
            viewParams[3] = -viewParams[1];
            viewParams[4] = viewParams[0];
            // The translation is the rotated negative of the ball's position, so the ball sits at
            // the origin before the view is centred.
            viewParams[6] = (-sprites[0][1] * viewParams[0] >> 8) + (-sprites[0][2] * viewParams[3] >> 8);
            viewParams[7] = (-sprites[0][1] * viewParams[1] >> 8) + (-sprites[0][2] * viewParams[0] >> 8);
            viewParams[0] = (viewParams[0] * zoom) >> 8;
            viewParams[1] = (viewParams[1] * zoom) >> 8;
            viewParams[3] = (viewParams[3] * zoom) >> 8;
            viewParams[4] = (viewParams[4] * zoom) >> 8;
            // width << 7 is half the width in 8-bit fixed point. With width 128 it is 16384, which
            // becomes pixel 64 after the final >> 8, so the ball is drawn at the screen centre.
            viewParams[6] = ((viewParams[6] * zoom) >> 8) + (width << 7);
            viewParams[7] = ((viewParams[7] * zoom) >> 8) + (height << 7);

            // Re-projects each shape from entry 1 up. Entry 0 is the sine table and has no buffer.
            i = projected.length;

            for (j = 1; j < i; j++) {
                k = levelData[j].length;
                i2 = 0;

                for (x = 0; x < k; x++) {
                    int idx = levelData[j][x] & 0xFF;

                    // A vertex byte packs a row nibble and a column nibble, each offset by 7. For
                    // example, 0x29 gives row 2 - 7 = -5 and col 9 - 7 = 2. A byte with either
                    // nibble equal to 0xF is a command: it is passed through after a noValue
                    // marker.
                    if ((idx & 0xF) != 0xF && (idx & 0xF0) != 0xF0) {
                        int row = ((idx >> 4) & 0xF) - 7;
                        int col = (idx & 0xF) - 7;
                        // At zoom 256 one shape unit is one pixel after the final shift. A shape
                        // therefore spans ±7 pixels around its cell's origin inside a 16-pixel
                        // cell.
                        projected[j][i2++] = viewParams[0] * col + viewParams[3] * row;
                        projected[j][i2++] = viewParams[1] * col + viewParams[4] * row;
                    } else {
                        projected[j][i2++] = noValue;
                        projected[j][i2++] = idx;
                    }
                }

                // Each buffer ends with noValue followed by 239 (0xEF). Its low nibble 0xF makes
                // drawShape read it as a draw command, and its high nibble 14 reaches the default
                // case, which returns.
                projected[j][i2++] = noValue;
                projected[j][i2] = 239;
            }

            // Visible area in 8-bit fixed point, widened by a margin that grows with the zoom
            int margin = zoom > 0 ? zoom : -zoom;
            // For example, at zoom 256 the margin << 3 is 2048. The bounds then run from -2048 to
            // 128 * 256 + 2048, which is 8 pixels past each edge.
            int minX = -(margin << 3);
            int minY = minX;
            int maxX = (width << 8) - (minX);
            int maxY = (height << 8) - (minX);

            // screenX and screenY hold each column's transformed origin, with a column being 16
            // units of x. rowOffsetX and rowOffsetY hold each row's rotated offset. A cell's
            // position is then one addition instead of a full transform.
            for (y = mapCols - 1; y >= 0; y--) {
                screenX[y] = viewParams[6] + ((y << 4) * viewParams[0]);
                screenY[y] = viewParams[7] + ((y << 4) * viewParams[1]);
            }

            for (y = mapRows - 1; y >= 0; y--) {
                rowOffsetX[y] = ((y << 4) * viewParams[3]);
                rowOffsetY[y] = ((y << 4) * viewParams[4]);
            }

            // Code 0 is skipped. The one-up code draws a 14-pixel bitmap centred by the -7. Every
            // other remaining code draws projected[code], so levelData needs a shape for each code
            // a map leaves in place after initLevel.
            for (y = mapRows - 1; y >= 0; y--) {
                for (x = mapCols - 1; x >= 0; x--) {

                    if ((i2 = mapCells[y][x] & 0xFF) > 0) {
                        k = screenX[x] + rowOffsetX[y];

                        if (k >= minX && k <= maxX) {
                            j = screenY[x] + rowOffsetY[y];

                            if (j >= minY && j <= maxY) {
                                if (i2 == typeOneUp) {
                                    g.drawImage(images[7], (k >> 8) - 7, (j >> 8) - 7, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawShape(g, projected[i2], k, j);
                                }
                            }
                        }
                    }
                }
            }

            // Sprites are drawn after the cells, so they appear on top.
            for (y = sprites.length - 1; y >= 0; y--) {
                int[] sprite = sprites[y];

                if (sprite[0] != 0) {
                    // The same transform as the cells, written out in full. A sprite coordinate of
                    // 4096 per cell gives (4096 * v) >> 8 = 16 * v, which matches the cells' (x <<
                    // 4) * v.
                    k = (sprite[1] * viewParams[0] >> 8) + (sprite[2] * viewParams[3] >> 8) + viewParams[6];

                    if (k >= minX && k <= maxX) {
                        j = (sprite[1] * viewParams[1] >> 8) + (sprite[2] * viewParams[4] >> 8) + viewParams[7];

                        if (j >= minY && j <= maxY) {
                            // A mask of 66 is the one initLevel gives the ball. Its picture
                            // alternates between images[5] and images[6], switching on every tenth
                            // frame.
                            if (sprite[5] == 66) {

                                if (frameCounter % 10 == 0) {
                                    animFrame++;

                                    if (animFrame > 1) {
                                        animFrame = 0;
                                    }
                                }

                                g.drawImage(images[5 + animFrame], (k >> 8) - 7, (j >> 8) - 7, Graphics.TOP | Graphics.LEFT);

                            } else {
                                drawShape(g, projected[sprite[0]], k, j);
                            }
                        }
                    }
                }
            }

            // On the rankings list step, a framed panel is drawn over the playfield; paint then
            // writes the score lines on top of it.
            if (screen == 262145) {
                g.setColor(0, 85, 170);
                g.fillRect(15, 7, 100, 110);
                g.setColor(40, 148, 255);

                g.fillRect(18, 10, 94, 104);

            }

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Joins count points in order using count - 1 segments. A count below 2 draws nothing.
     */
    public final void drawPolyline(Graphics g, int x[], int y[], int count) {
        for (int i = 0; i < count - 1; i++)
            g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
    }

    /**
     * Reads a projected buffer. Coordinate pairs collect as points in dotX and dotY, so a piece
     * can hold at most 16 points. A noValue marker introduces a command byte that either sets a
     * colour or draws the points collected so far. Drawing stops at the end of the buffer or at a
     * draw command with an unknown mode.
     */
    public final void drawShape(Graphics screenDraw, int[] records, int originX, int originY) {
        int idx = 0;
        int remaining = 0;
        int n = 0;
        int color = 0xFF00FFFF;
        int len = records.length;

        while (idx < len) {
            int value = records[idx++];

            if (value != noValue) {
                // Both parts are still in 8-bit fixed point, so the sum is shifted to a pixel only
                // once.
                dotX[n] = ((value + originX) >> 8);
                dotY[n++] = ((records[idx++] + originY) >> 8);
                continue;
            }

            value = records[idx++];

            // This colour test runs before the draw test, so 0xFF is colour 15 and not a draw
            // command. A low nibble that is not listed keeps the current colour.
            if ((value & 0xF0) == 0xF0) {

                switch (value & 0xf) {
                    case 0:
                        color = 0;
                        screenDraw.setColor(color);
                        break;
                    case 3:
                        color = 0xFFFF;
                        screenDraw.setColor(color);
                        break;
                    case 4:
                        color = 0xFF0000;
                        screenDraw.setColor(color);
                        break;
                    case 6:
                        color = 0xFFFF00;
                        screenDraw.setColor(color);
                        break;
                    case 8:
                        color = 0x404040;
                        screenDraw.setColor(color);
                        break;
                    case 7:
                        color = 0xFFFFFF;
                        screenDraw.setColor(color);
                        break;
                    case 15:
                        color = 16226931;
                        screenDraw.setColor(color);
                        break;
                }

                continue;
            }

            // Draw modes are 0 for a closed outline, 1 for an open polyline, 2 for only the
            // first-to-last segment, and 3 for a filled polygon. If no points were added since the
            // last command, the previous count is reused. The same points can then be drawn again
            // in another colour or mode.
            if ((value & 0xF) == 0xF) {
                if (n == 0) {
                    n = remaining;
                }

                switch (value >>> 4) {
                    case 0:
                    case 1:
                        drawPolyline(screenDraw, dotX, dotY, n);
                        if ((value >>> 4) != 0) {
                            break;
                        }
                        // a closed outline also gets its closing segment
                    case 2:
                        screenDraw.drawLine(dotX[0], dotY[0], dotX[n - 1], dotY[n - 1]);
                        break;
                    case 3:
                        fillPolygon(screenDraw, dotX, dotY, n);
                        break;
                    default:
                        return;
                }

                // remaining keeps this piece's count for a following command that has no new
                // points. n goes back to 0, so the next points overwrite dotX from the start.
                remaining = n;
                n = 0;
            }
        }
    }

    /**
     * Prints len ints from offset as two hex digits each, taken from the low 8 bits. It puts 16 on
     * a line, with four spaces at the start of each line. A null array prints =null.
     */
    private static void dumpHex(int[] arr, int offset, int len) {
        String chars = "0123456789ABCDEF";
        String s = "";
        int i;

        if (arr != null) {
            for (i = 0; i < len; i++) {
                if ((i & 0xf) == 0) s = s + "    ";

                s = s + chars.charAt((arr[offset + i] >> 4) & 0xf)
                        + "" + chars.charAt(arr[offset + i] & 0xf) + " ";

                if (((i + 1) & 0xf) == 0) s = s + "\n";
                System.out.print(s);
                s = "";
            }
        } else s = "=null";

        System.out.println(s);
    }

    /**
     * MIDP offers only fillTriangle, so fixed triangle layouts are chosen by point count. Four
     * points become two triangles across the 1-3 diagonal. Eight points become four corner
     * triangles plus two across points 1, 3, 5 and 7. Sixteen points become edge triangles plus a
     * fan from point 1. Any other count draws nothing.
     */
    public final void fillPolygon(Graphics screenDraw, int[] tempX, int[] tempY, int count) {
        switch (count) {
            case 4:
                screenDraw.fillTriangle(tempX[0], tempY[0], tempX[1], tempY[1], tempX[3], tempY[3]);
                screenDraw.fillTriangle(tempX[2], tempY[2], tempX[1], tempY[1], tempX[3], tempY[3]);
                break;
            case 8:
                screenDraw.fillTriangle(tempX[0], tempY[0], tempX[1], tempY[1], tempX[7], tempY[7]);
                screenDraw.fillTriangle(tempX[1], tempY[1], tempX[2], tempY[2], tempX[3], tempY[3]);
                screenDraw.fillTriangle(tempX[3], tempY[3], tempX[4], tempY[4], tempX[5], tempY[5]);
                screenDraw.fillTriangle(tempX[5], tempY[5], tempX[6], tempY[6], tempX[7], tempY[7]);
                screenDraw.fillTriangle(tempX[1], tempY[1], tempX[3], tempY[3], tempX[7], tempY[7]);
                screenDraw.fillTriangle(tempX[5], tempY[5], tempX[3], tempY[3], tempX[7], tempY[7]);
                break;
            case 16:
                screenDraw.fillTriangle(tempX[0], tempY[0], tempX[1], tempY[1], tempX[15], tempY[15]);
                screenDraw.fillTriangle(tempX[3], tempY[3], tempX[4], tempY[4], tempX[5], tempY[5]);
                screenDraw.fillTriangle(tempX[7], tempY[7], tempX[8], tempY[8], tempX[9], tempY[9]);
                screenDraw.fillTriangle(tempX[11], tempY[11], tempX[12], tempY[12], tempX[13], tempY[13]);

                for (int i = 1; i <= 16 - 3; i = i + 4) {
                    screenDraw.fillTriangle(tempX[i], tempY[i], tempX[i + 1], tempY[i + 1], tempX[i + 2], tempY[i + 2]);
                }

                for (int i = 3; i <= 16 - 3; i = i + 2) {
                    screenDraw.fillTriangle(tempX[1], tempY[1], tempX[i], tempY[i], tempX[i + 2], tempY[i + 2]);
                }

                break;
        }
    }

    final void updateSprites() {
        int mx = wallLimit;

        // A held key turns the view by 8 of the 256 steps per turn, so a full turn takes 32 ticks.
        // Holding both keys cancels out.
        if ((keyFlags & (key4Flag | leftFlag)) != 0)
            rotation = rotation + 8;
        if ((keyFlags & (key6Flag | rightFlag)) != 0)
            rotation = rotation - 8;

        // gvx + (gvx << 1) is 3 * gvx. At rotation 0, gvy = 3 * sine(64) = 3 * 256 = 768, so the
        // ball falls toward higher row numbers at three quarters of maxSpeed per tick.
        int gvx = sine(128 + rotation);
        gvx = gvx + (gvx << 1);

        int gvy = sine(64 + rotation);
        gvy = gvy + (gvy << 1);

        int nSprites = sprites.length;
        for (int i = 0; i < nSprites; i++) {
            int[] sprite = sprites[i];

            if (sprite[0] == 0) continue;

            // Adding half a cell (2048) before >> 12 rounds to the nearest cell. For example, x =
            // 6100 gives (6100 + 2048) >> 12 = 1.
            byte cell = mapCells[(sprite[2] + 2048) >> 12][(sprite[1] + 2048) >> 12];

            // Only the ball collects map items. A one-up adds a life, shows its text, and sets
            // oneUpTaken so that a retry of the stage removes it. A star decrements starsLeft. A
            // bomb sets starsLeft to -1 as the loss signal.
            if (sprite[0] == 2) {
                if (cell == typeOneUp) {
                    mapCells[(sprite[2] + 2048) >> 12][(sprite[1] + 2048) >> 12] = typeEmpty;
                    oneUpTaken = 1;
                    lives++;
                    timer = 0;
                    lines[1] = texts[21];
                } else if (cell == typeStar) {
                    mapCells[(sprite[2] + 2048) >> 12][(sprite[1] + 2048) >> 12] = typeEmpty;

                    // Returning here leaves the later sprites unmoved this tick. updateState sees
                    // 0 and ends the level as cleared.
                    if (--starsLeft == 0) return;

                    timer = 0;
                } else if (cell == typeBomb) {
                    starsLeft = -1;

                    return;
                }
            } else if (sprite[0] == typeStar || sprite[0] == typeBomb) {
                int j = (sprites[0][1] >> 8) - (sprite[1] >> 8);

                if (-7 <= j && j <= 7) {
                    j = (sprites[0][2] >> 8) - (sprite[2] >> 8);

                    if (-7 <= j && j <= 7) {
                        if (sprite[0] == typeStar) {
                            sprite[0] = 0;

                            if (--starsLeft == 0) return;

                            timer = 0;
                            continue;
                        } else {
                            starsLeft = -1;

                            return;
                        }
                    }
                }
            }

            // Gravity is added and each component is clamped to ±maxSpeed before mud is applied.
            sprite[3] = sprite[3] + gvx;

            if (sprite[3] > maxSpeed) {
                sprite[3] = maxSpeed;
            } else if (sprite[3] < -maxSpeed) {
                sprite[3] = -maxSpeed;
            }

            sprite[4] = sprite[4] + gvy;

            if (sprite[4] > maxSpeed) {
                sprite[4] = maxSpeed;
            } else if (sprite[4] < -maxSpeed) {
                sprite[4] = -maxSpeed;
            }

            // The arithmetic shift rounds negative speeds toward minus infinity; for example, -5
            // >> 2 = -2.
            if (cell == typeMud) {
                sprite[3] = sprite[3] >> 2;
                sprite[4] = sprite[4] >> 2;
            }

            // The old position is kept so that a collision with another sprite can undo the move
            // on that axis.
            int oldX = sprite[1];
            int oldY = sprite[2];

            // X and Y are moved and checked separately, so a wall on one axis does not stop
            // sliding along the other.
            sprite[1] = sprite[1] + sprite[3];

            if (sprite[3] > 0) {
                // Moving right probes the two right-hand corners at ±mx. A cell blocks when bit
                // (cell code) is set in sprite[5]. For example, the ball's mask 66 has bits 1 and
                // 6, so wall code 1 stops it.
                if (((1 << mapCells[(sprite[2] + 2048 - mx) >> 12][(sprite[1] + 2048 + mx) >> 12]) & (sprite[5])) != 0
                        || ((1 << mapCells[(sprite[2] + 2048 + mx) >> 12][(sprite[1] + 2048 + mx) >> 12]) & (sprite[5])) != 0) {
                    // On a hit the sprite snaps to its old cell's centre plus 0xFF and bounces
                    // back at half speed. For example, oldX 8300 gives ((8300 + 2048) >> 12) << 12
                    // = 8192, and then 8447.
                    sprite[1] = ((((oldX + 2048) >> 12) << 12) + 0xff);
                    sprite[3] = -(sprite[3] >> 1);
                }

                int clashIndex;

                // This check runs even after a wall bounce. On a sprite hit, half the speed passes
                // to the other sprite, the mover reverses with the other half, and it returns to
                // oldX.
                if ((clashIndex = findCollision(i)) >= 0) {
                    sprite[3] = sprite[3] >> 1;
                    sprites[clashIndex][3] = sprites[clashIndex][3] + sprite[3];
                    sprite[3] = -sprite[3];
                    sprite[1] = oldX;
                }
            } else if (sprite[3] < 0) {
                if (((1 << mapCells[(sprite[2] + 2048 - mx) >> 12][(sprite[1] + 2048 - mx) >> 12]) & (sprite[5])) != 0
                        || ((1 << mapCells[(sprite[2] + 2048 + mx) >> 12][(sprite[1] + 2048 - mx) >> 12]) & (sprite[5])) != 0) {
                    // Moving left snaps 0xFF below the old cell's centre instead of above it.
                    sprite[1] = ((((oldX + 2048) >> 12) << 12) - 0xff);
                    sprite[3] = -(sprite[3] >> 1);
                }

                int clashIndex;

                if ((clashIndex = findCollision(i)) >= 0) {
                    sprite[3] = sprite[3] >> 1;
                    sprites[clashIndex][3] = sprites[clashIndex][3] + sprite[3];
                    sprite[3] = -sprite[3];
                    sprite[1] = oldX;
                }
            }

            // The Y pass mirrors the X pass. It probes the lower corners when moving down and the
            // upper corners when moving up.
            sprite[2] = sprite[2] + sprite[4];

            if (sprite[4] > 0) {
                if (((1 << mapCells[(sprite[2] + 2048 + mx) >> 12][(sprite[1] + 2048 - mx) >> 12]) & (sprite[5])) != 0
                        || ((1 << mapCells[(sprite[2] + 2048 + mx) >> 12][(sprite[1] + 2048 + mx) >> 12]) & (sprite[5])) != 0) {
                    sprite[2] = ((((oldY + 2048) >> 12) << 12) + 0xff);
                    sprite[4] = -(sprite[4] >> 1);
                }

                int clashIndex;

                if ((clashIndex = findCollision(i)) >= 0) {
                    sprite[4] = sprite[4] >> 1;
                    sprites[clashIndex][4] = sprites[clashIndex][4] + sprite[4];
                    sprite[4] = -sprite[4];
                    sprite[2] = oldY;
                }
            } else if (sprite[4] < 0) {
                if (((1 << mapCells[(sprite[2] + 2048 - mx) >> 12][(sprite[1] + 2048 - mx) >> 12]) & (sprite[5])) != 0
                        || ((1 << mapCells[(sprite[2] + 2048 - mx) >> 12][(sprite[1] + 2048 + mx) >> 12]) & (sprite[5])) != 0) {
                    sprite[2] = ((((oldY + 2048) >> 12) << 12) - 0xff);
                    sprite[4] = -(sprite[4] >> 1);
                }

                int clashIndex;

                if ((clashIndex = findCollision(i)) >= 0) {
                    sprite[4] = sprite[4] >> 1;
                    sprites[clashIndex][4] = sprites[clashIndex][4] + sprite[4];
                    sprite[4] = -sprite[4];
                    sprite[2] = oldY;
                }
            }
        }

        if (lines[1] != null) {
            if (timer == 0) {
                timer = 10;
                showMessage(1, lines[1], halfHeight - lineHeight, 0xFFFF00);
            } else {
                timer--;

                if (timer == 0) lines[1] = null;
            }
        }
    }

    /**
     * Loads the current stage and turns spawn cells into sprites, clearing each spawn cell even
     * when no slot is left. Non-ball spawns take the first free slot from 1 and are dropped once
     * all 11 are in use. Sprite types come out as code - 9, so star (12) and bomb (13) become 3
     * and 4, matching the typeStar and typeBomb checks in updateSprites. Star cells and star
     * sprites both count toward starsLeft. A one-up already taken in this stage is removed.
     */
    final void initLevel() {
        int nSprites = sprites.length;
        clearSprites();
        starsLeft = 0;
        rotation = 0;
        loadMap(stage);
        int n;

        for (int y = mapRows - 1; y >= 0; y--) {
            for (int x = mapCols - 1; x >= 0; x--) {
                int cell = mapCells[y][x] & 0xFF;

                // Scans from the last row and column down to the first. When a slot runs out, this
                // order decides which spawns are dropped.
                if (cell >= 10) {
                    if (cell != typeSpawn) {
                        for (n = 1; n < nSprites; n++) {
                            if (sprites[n][0] == 0) break;
                        }
                    } else n = 0;

                    if (n < nSprites) {
                        int[] sprite = sprites[n];
                        cell = cell - 9;
                        sprite[0] = cell;
                        sprites[n][1] = (x << 12);
                        sprites[n][2] = (y << 12);
                        sprites[n][4] = 0;
                        sprite[3] = 0;

                        // A mask is a set of blocking codes used for both walls and sprite types.
                        // 62 is bits 1-5, 66 is bits 1 and 6, and 58 is bits 1, 3, 4 and 5.
                        if (cell == 1) {
                            sprites[n][5] = 62;
                        } else if (cell == 2) {
                            sprites[n][5] = 66;
                        } else if (cell == 3) {
                            sprites[n][5] = 58;
                            starsLeft++;
                        } else {
                            sprites[n][5] = 58;
                        }
                    }

                    mapCells[y][x] = typeEmpty;

                } else if (cell == typeOneUp) {
                    if (oneUpTaken != 0) mapCells[y][x] = typeEmpty;
                } else if (cell == typeStar) {
                    starsLeft++;
                }
            }
        }

        // startStars keeps the level's initial star count; updateSprites only counts starsLeft
        // down.
        startStars = starsLeft;
        System.gc();
    }

    /**
     * Drops every held key when the canvas is hidden, so no key bit stays set after the canvas
     * reappears.
     */
    protected void hideNotify() {
        keyFlags = 0;
    }

    /**
     * Returns the first other live sprite that is within 15 units on both axes and whose type bit
     * is in this sprite's mask, or -1 if there is none. The test uses only the mover's mask. For
     * example, a mask of 66 reacts to sprite types 1 and 6.
     */
    final int findCollision(int spriteId) {
        int i, j;
        int nSprites = sprites.length;

        for (i = 0; i < nSprites; i++) {
            if (sprites[i][0] == 0 || spriteId == i) continue;
            j = (sprites[spriteId][1] >> 8) - (sprites[i][1] >> 8);

            if (-15 <= j && j <= 15) {
                j = (sprites[spriteId][2] >> 8) - (sprites[i][2] >> 8);
                if (-15 <= j && j <= 15 && ((1 << sprites[i][0]) & sprites[spriteId][5]) != 0) return i;
            }
        }

        return -1;
    }

    /**
     * Called once by run before the loop. It reads data1.dat as a count byte, that many
     * little-endian 16-bit lengths, and then the chunks in order. It also loads the logo, sets and
     * restores the high scores, allocates the projected buffers, and creates the back buffer. A
     * failure is printed, and the setup after the try block still runs. It ends on the loading
     * step that calls loadImages.
     */
    final void loadResources() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data1.dat"));
            int i = dis.read();
            levelData = new byte[i][];

            for (int j = 0; j < i; j++) {
                // The low byte comes first; for example, the bytes 0x34 and 0x01 give 0x34 | 0x01
                // << 8 = 308.
                levelData[j] = new byte[dis.read() & 0xFF | (dis.read() & 0xFF) << 8];
            }

            for (int j = 0; j < i; j++) {
                dis.read(levelData[j]);
            }
            dis.close();

            logo = RotateIt.loadImage("/logo.png");

            // These defaults (score 0 and initials '1') remain for any row the store does not
            // fill.
            for (i = 0; i < 5; i++) {
                highScores[i][0] = 0;
                highScores[i][3] = '1';
                highScores[i][2] = '1';
                highScores[i][1] = '1';
            }

            projected = new int[levelData.length][];
            i = levelData.length;

            for (int j = 1; j < i; j++) {
                // Each shape byte becomes two ints, either a coordinate pair or a marker and
                // command, plus two ints for the terminator that drawScene writes.
                projected[j] = new int[levelData[j].length * 2 + 2];
                dumpHex(projected[j], 0, projected[j].length);
            }

            // Each row uses five records starting at id i * 5 + 1. The score is stored as two
            // parts combined with << 8, followed by three initials. The first row whose combined
            // score is below 1 stops the load and keeps its defaults.
            RecordStore recordStore = RecordStore.openRecordStore("RotateIt", true);

            if (recordStore.getNumRecords() != 0) {
                for (i = 0; i < 5; i++) {
                    int j = (Integer.parseInt(new String(recordStore.getRecord(i * 5 + 1))) | (Integer.parseInt(new String(recordStore.getRecord(i * 5 + 2))) << 8));

                    if (j < 1) break;

                    highScores[i][0] = j;
                    highScores[i][1] = Integer.parseInt(new String(recordStore.getRecord(i * 5 + 3)));
                    highScores[i][2] = Integer.parseInt(new String(recordStore.getRecord(i * 5 + 4)));
                    highScores[i][3] = Integer.parseInt(new String(recordStore.getRecord(i * 5 + 5)));
                }
            }

            recordStore.closeRecordStore();

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        // backBuffer is static, so it is created only once.
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, height);
        }

        offGraphics = backBuffer.getGraphics();
        lineHeight = 16;
        offGraphics.setFont(font);
        halfLine = lineHeight >> 1;
        hudText = "";
        screen = 524290;
    }

    /**
     * Sets bits in keyFlags. '4' and '6' return before the game-action mapping, so on a device
     * that maps them to LEFT or RIGHT they still set only their own bit.
     */
    protected void keyPressed(int i) {
        switch (i) {
            case KEY_STAR:
                keyFlags = (keyFlags | starFlag);
                break;
            case '0':
                keyFlags = (keyFlags | key0Flag);
                break;
            case '4':
                keyFlags = (keyFlags | key4Flag);
                return;
            case '6':
                keyFlags = (keyFlags | key6Flag);
                return;
            case 2048:
                keyFlags = (keyFlags | poundFlag);
                break;
        }

        switch (getGameAction(i)) {
            case UP:
                keyFlags = (keyFlags | upFlag);
                break;
            case LEFT:
                keyFlags = (keyFlags | leftFlag);
                break;
            case RIGHT:
                keyFlags = (keyFlags | rightFlag);
                break;
            case DOWN:
                keyFlags = (keyFlags | downFlag);
                break;
            case FIRE:
                keyFlags = (keyFlags | fireFlag);
                break;
        }
    }

    /**
     * Mirrors keyPressed, so a bit set there is cleared here on release, including the early
     * return for '4' and '6'.
     */
    protected void keyReleased(int i) {
        switch (i) {
            case KEY_STAR:
                keyFlags = (keyFlags & ~starFlag);
                break;
            case '0':
                keyFlags = (keyFlags & ~key0Flag);
                break;
            case '4':
                keyFlags = (keyFlags & ~key4Flag);
                return;
            case '6':
                keyFlags = (keyFlags & ~key6Flag);
                return;
            case 2048:
                keyFlags = (keyFlags & ~poundFlag);
                break;
        }

        switch (getGameAction(i)) {
            case UP:
                keyFlags = (keyFlags & ~upFlag);
                break;
            case LEFT:
                keyFlags = (keyFlags & ~leftFlag);
                break;
            case RIGHT:
                keyFlags = (keyFlags & ~rightFlag);
                break;
            case DOWN:
                keyFlags = (keyFlags & ~downFlag);
                break;
            case FIRE:
                keyFlags = (keyFlags & ~fireFlag);
                break;
        }
    }

    /**
     * Scans levels.dat for a '!' followed by a name ending at '~' that matches levelName
     * regardless of case. It then reads a 3-byte column count, a 3-byte row count and one 3-byte
     * field per cell, row by row. If the name is not found it throws, and the catch prints the
     * error, leaving mapCells and the map sizes unchanged.
     */
    public void loadLevel(String levelName) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/levels.dat");

            boolean done = false;

            int ch = in.read();
            while (ch != -1 && !done) {

                if (ch == '!') {
                    String name = RotateIt.instance.readUntil(in, (byte) '~');
                    name = name.toLowerCase();
                    if (name.equals(levelName.toLowerCase())) {
                        System.out.println("now loading!!  " + name);
                        done = true;
                    }
                }
                // Once a match is found no further byte is read, so the stream stays right after
                // the name for the size fields.
                if (!done) ch = in.read();
            }
            if (ch == -1) {
                throw (new Exception("unknown level : " + levelName));
            }

            // Fields are fixed width and padded with spaces that trim removes; for example, " 12"
            // gives 12.
            byte[] buf = new byte[3];
            in.read(buf);
            String numCols = new String(buf, 0, 3).trim();
            in.read(buf);
            String numRows = new String(buf, 0, 3).trim();
            mapCols = Integer.parseInt(numCols);
            mapRows = Integer.parseInt(numRows);
            mapCells = new byte[mapRows][mapCols];

            int inx = 0;

            for (int y = 0; y < mapRows; y++)
                for (int x = 0; x < mapCols; x++) {
                    int dataLen = in.read(buf);

                    if (dataLen > 0) {
                        String temp = new String(buf, 0, 3).trim();

                        if (temp.indexOf("-") != -1)
                            System.out.println("Oops, read a - at" + x + ", " + y);

                        // Byte.parseByte accepts -128 to 127. Any other text throws and ends the
                        // load in the catch, leaving the later cells at 0.
                        mapCells[y][x] = Byte.parseByte(temp);

                    }
                }
        } catch (Exception e) {
            System.out.println("Exception loading map file : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Loads each image in imageNames order. After each one it bumps loadedCount and repaints, so
     * the loading bar advances. The music player is created on the first pass, and each pass
     * sleeps 50 ms.
     */
    final void loadImages() {
        try {
            String file = "";

            for (int i = 0; i < imageNames.length; i++) {
                // Only the title and the three banner images have per-language files.
                if (i == 0 || i == 8 || i == 9 || i == 10) {
                    if (langIndex == 0) {
                        file = "/" + imageNames[i] + "_en.png";
                    } else if (langIndex == 1) {
                        file = "/" + imageNames[i] + "_ru.png";
                    } else if (langIndex == 2) {
                        file = "/" + imageNames[i] + "_uk.png";
                    }
                } else file = "/" + imageNames[i] + ".png";

                images[i] = RotateIt.loadImage(file);

                loadedCount++;

                // serviceRepaints returns only after the pending paint has run, so each step of
                // the bar shows even though loading runs on the game thread.
                repaint();
                serviceRepaints();

                try {
                    // Created here, not in the constructor, so startMusic does nothing until
                    // loading reaches this point. A failure is printed and loading goes on.
                    if (player == null) {
                        player = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
                        player.addPlayerListener(this);
                        volume = (VolumeControl) player.getControl("VolumeControl");
                        volume.setLevel(60);
                    }

                    Thread.sleep(50);

                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * A negative index sets mapRows to -1, so drawScene's row loops draw no cells. Otherwise it
     * loads the map named "Map" plus the index (stage 3 gives "Map3") and resizes the projection
     * arrays to the new map.
     */
    public final void loadMap(int levelIndex) {
        if (levelIndex < 0) {
            mapRows = -1;
            return;
        }

        String mapName = "Map" + levelIndex;
        loadLevel(mapName);

        screenX = new int[mapCols];
        screenY = new int[mapCols];
        rowOffsetX = new int[mapRows];
        rowOffsetY = new int[mapRows];
    }

    /**
     * Copies the back buffer and then draws over it according to screen. That covers the splash
     * and loading screens, the play HUD, the banner, the message lines with a one-pixel black
     * shadow, and the menu, difficulty, configure and help screens, which cover the whole canvas.
     */
    public final void paint(Graphics g) {
        if (backBuffer != null) g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The white screens for the first two steps of the splash phase, which updateState holds
        // for 1.5 s each.
        if (screen == 524288) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.setColor(255, 255, 0);
        } else if (screen == 524289) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
        } else if (screen == 524290) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.drawImage(logo, halfWidth, 8, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0, 0, 0);
            g.drawString(texts[0], (width >> 1), 75, Graphics.TOP | Graphics.HCENTER);

            int progress;

            // With 14 images, 101 % 14 is 3, so progress = 101 / 15 = 6 pixels per image. The bar
            // is then 84 pixels wide and starts at (128 - 84) / 2 = 22.
            if (101 % imageNames.length == 0) {
                progress = 101 / (imageNames.length);
            } else {
                progress = 101 / (imageNames.length + 1);
            }

            int loadBarWidth = progress * imageNames.length;
            int loadBarX = (width - loadBarWidth) / 2;
            g.setColor(0, 0, 0);
            g.drawRect(loadBarX, 95, loadBarWidth + 1, 6);
            g.setColor(74, 140, 251);
            g.fillRect(loadBarX + 1, 96, loadedCount * progress, 5);
            g.setColor(0, 0, 0);
            g.drawString(texts[1], (width >> 1), height - lineHeight - 2, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(font);

        // During play the top row shows the ball icon with the lives count and the star icon with
        // the stars left.
        if (screen == 65792 || screen == 1052672) {
            String str = "" + starsLeft;
            String livesStr = "" + lives;
            int pivot = Graphics.TOP | Graphics.LEFT;
            g.setColor(255, 0, 0);
            g.drawImage(images[5], 2, 2, pivot);
            g.drawImage(images[12], 18, 5, pivot);
            g.drawString(livesStr, 31, 2, pivot);
            g.drawImage(images[11], 91, 2, pivot);
            g.drawImage(images[12], 106, 5, pivot);
            g.drawString(str, 119, 2, pivot);
        }

        // The banner's y is lineY[1], which updateState decreases to slide it up.
        if (banner != null)
            g.drawImage(banner, halfWidth - (banner.getWidth() >> 1), lineY[1], Graphics.TOP | Graphics.LEFT);

        for (int i = lines.length - 1; i >= 0; i--) {

            if (lines[i] != null) {
                int x = halfWidth - (font.stringWidth(lines[i]) >> 1);
                int y = lineY[i];

                // A negative position is resolved once, relative to the half line height
                if (y < 0) {
                    y = -y + halfLine;
                    lineY[i] = y;
                }

                // Text is drawn 11 pixels above the stored position: first the black shadow offset
                // by one pixel, then the text in the line's colour.
                y = y - 11;

                g.setColor(0, 0, 0);
                g.drawString(lines[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(rowColors[i]);
                g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (screen == 0) {
            g.drawImage(images[0], halfWidth - (images[0].getWidth() >> 1), 1, Graphics.TOP | Graphics.LEFT);

        } else if (screen == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.setColor(21, 100, 196);
            g.fillRect(0, 0, width, 7);
            g.fillRect(0, height - 7, width, 7);
            int gap = 19;
            // Rows are 19 pixels apart, starting at y = 7. Row i shows texts[5 + i], except row 2,
            // which shows the sound state. Row 1 is grey while there is nothing to resume.
            for (int i = 0; i <= menuMax; i++) {
                if (menuIndex == i) {
                    g.setColor(126, 156, 223);
                    g.fillRect(0, 7 + gap * i, width, gap);
                    g.setColor(255, 255, 255);
                } else if (i == 1 && !canResume)
                    g.setColor(128, 128, 128);
                else
                    g.setColor(0, 0, 0);

                if (i == 2) {
                    if (!muted)
                        g.drawString(texts[4], (width - font.stringWidth(texts[3])) >> 1, 7 + gap * i, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawString(texts[3], (width - font.stringWidth(texts[3])) >> 1, 7 + gap * i, Graphics.TOP | Graphics.LEFT);
                } else
                    g.drawString(texts[5 + i], (width - font.stringWidth(texts[5 + i])) >> 1, 7 + gap * i, Graphics.TOP | Graphics.LEFT);
            }

        } else if (screen == 2) {
            g.setColor(255, 255, 255);

            g.fillRect(0, 0, width, height);

            g.setColor(21, 100, 196);
            g.fillRect(0, 0, width, 7);
            g.fillRect(0, height - 7, width, 7);

            int gap = 19;

            // With menuMax at 3, the rows are texts[11] to texts[14]: three difficulties and back.
            for (int i = 0; i <= menuMax; i++) {
                if (menuIndex == i) {
                    g.setColor(126, 156, 223);
                    g.fillRect(0, 7 + gap * i, width, gap);
                    g.setColor(255, 255, 255);
                } else g.setColor(0, 0, 0);

                g.drawString(texts[11 + i], (width - font.stringWidth(texts[11 + i])) >> 1, 7 + gap * i, Graphics.TOP | Graphics.LEFT);
            }

        } else if (screen == 3) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.setColor(21, 100, 196);
            g.fillRect(0, 0, width, 7);
            g.fillRect(0, height - 7, width, 7);
            g.setColor(0, 0, 0);
            // Shows the configure title and, two lines lower, the current sound setting.
            g.drawString(texts[2], (width - font.stringWidth(texts[2])) >> 1, lineHeight, Graphics.TOP | Graphics.LEFT);

            if (muted)
                g.drawString(texts[3], (width - font.stringWidth(texts[3])) >> 1, lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(texts[4], (width - font.stringWidth(texts[3])) >> 1, lineHeight * 3, Graphics.TOP | Graphics.LEFT);

        } else if (screen == 4) {
            g.setColor(0, 85, 170);
            g.fillRect(0, 0, width, height);
            g.setColor(40, 148, 255);
            g.fillRect(2, 2, width - 4, height - 4);

            final int gap = 17;

            // Row 0 is the fixed help title in yellow. Rows 1 to 6 show texts[35 + scrollIndex]
            // onward, left aligned, 17 pixels apart.
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    g.setColor(255, 255, 0);
                    g.drawString(texts[34 + i], (width - font.stringWidth(texts[34 + i])) >> 1, 4 + gap * i, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(255, 255, 255);
                    g.drawString(texts[34 + i + scrollIndex], 5, 4 + gap * i, Graphics.TOP | Graphics.LEFT);

                }
            }
        }
    }

    /**
     * Loops the background music by restarting it at the end of the media, unless sound is muted.
     */
    public void playerUpdate(Player player, String str,
                             Object eventData) {
        if (str == PlayerListener.END_OF_MEDIA) {
            if (!muted && this.player != null) {
                try {
                    this.player.start();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Runs one step of the state machine in screen, split into a phase (the bits above the low
     * byte) and a step (the low byte). The phases are splash and loading (0x80000), title, menus
     * and help (0), level intro (0x10000), play (0x10100), level result (0x10200), clear bonus
     * (0x10300), game end (0x10400), initials entry (0x30000) and rankings (0x40000). Many steps
     * wait until timer reaches 0 or a key appears in lastKeys.
     */
    final void updateState() {
        int majorState = screen & 0xFFFF00,
                subState = screen & 0x0000FF;

        transition = -1;

        // Steps 0 and 1 paint and block for 1.5 s each. Step 2 loads the images. Step 3 opens the
        // title, with a 60-tick timer, and releases the logo.
        if (majorState == 524288) {
            if (subState == 0) {
                repaint();
                serviceRepaints();

                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }

                screen++;

            } else if (subState == 1) {
                repaint();
                serviceRepaints();

                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }

                screen++;
            } else if (subState == 2) {
                clearMessages();
                loadImages();
                screen++;

            } else if (subState == 3) {
                screen = 0;
                timer = 60;
                logo = null;
            }

        } else if (majorState == 0) {

            // Resets the run every tick while the title shows. The ball is placed at cell (2, 2),
            // because 8192 = 2 << 12 and drawScene centres the view on it. The title advances on
            // fire or when timer counts down to 0.
            if (subState == 0) {
                sprites[0][2] = 8192;
                sprites[0][1] = 8192;
                loadMap(-1);
                clearSprites();
                clearMessages();
                stopMusic();

                rotation = 0;
                zoom = 0;
                score = 0;
                newScoreRow = -1;
                oneUpTaken = 0;
                stage = 1;
                mode = -1;

                if ((keyFlags & fireFlag) != 0 || --timer == 0) {
                    screen++;
                    keyFlags = keyFlags & (~fireFlag);
                }
            }

            // This is a separate if, not an else-if, so when the title has just advanced to step
            // 1, the menu step also runs in the same call.
            if (subState == 1) {

                if (player.getState() == Player.STARTED) {
                    stopMusic();
                }

                if ((keyFlags & upFlag) != 0) {

                    menuIndex--;

                    // Row 1 (resume) is skipped in both directions while canResume is false.
                    // Wrapping comes after the skip, so up from row 2 lands on 0 and down from row
                    // 0 lands on 2.
                    if (menuIndex == 1 && !canResume) {
                        menuIndex--;
                    }

                    if (menuIndex < 0) {
                        menuIndex = menuMax;
                    }

                    keyFlags = (keyFlags & (~upFlag));
                }

                if ((keyFlags & downFlag) != 0) {
                    menuIndex++;

                    if (menuIndex == 1 && !canResume) {
                        menuIndex++;
                    }

                    if (menuIndex > menuMax) {
                        menuIndex = 0;
                    }

                    keyFlags = (keyFlags & (~downFlag));
                }

                if ((keyFlags & fireFlag) != 0) {

                    // Row 0 opens the difficulty menu with three choices plus back. Row 1 resumes
                    // returnScreen. Row 2 toggles sound. Row 3 shows the rankings without saving.
                    // Row 4 adds 3 to reach the help screen (4). Row 5 quits.
                    switch (menuIndex) {
                        case 1:
                            screen = returnScreen;
                            startMusic();
                            break;
                        case 0:
                            screen++;
                            menuMax = 5 - 2;
                            menuIndex = 0;
                            break;
                        case 2:
                            muted = !muted;
                            break;
                        case 3:
                            screen = 262144;
                            newScoreRow = -1;
                            restarting = true;
                            break;
                        case 4:
                            screen += 3;
                            break;
                        case 5:
                            RotateIt.quit();
                            break;
                    }

                    keyFlags = keyFlags & (~fireFlag);
                }

                // '0' on the menu resumes only if a game was interrupted.
                if ((keyFlags & key0Flag) != 0) {

                    if (canResume) {
                        screen = returnScreen;
                        startMusic();
                    }

                    keyFlags = keyFlags & (~key0Flag);
                }
            } else if (subState == 2) {

                if ((keyFlags & upFlag) != 0) {

                    menuIndex--;

                    if (menuIndex < 0) {
                        menuIndex = menuMax;
                    }

                    keyFlags = keyFlags & (~upFlag);
                }

                if ((keyFlags & downFlag) != 0) {
                    menuIndex++;

                    if (menuIndex > menuMax) {
                        menuIndex = 0;
                    }

                    keyFlags = (keyFlags & (~downFlag));
                }

                if ((keyFlags & fireFlag) != 0) {

                    // Each difficulty resets the run and sets mode 0, 1 or 2 with 5, 3 or 1 lives.
                    // The mode also sets the rules. Mode 0 has no clock. Mode 2 starts its clock
                    // at 19456 (76 shown) instead of 25600 (100) and doubles the clear bonus.
                    switch (menuIndex) {
                        case 0:
                            loadMap(-1);
                            clearSprites();
                            clearMessages();
                            rotation = 0;
                            score = 0;
                            newScoreRow = -1;
                            oneUpTaken = 0;
                            stage = 1;
                            mode = 0;
                            lives = 5;
                            zoom = 256;

                            if (muted) {
                                hudText = texts[4];
                            } else {
                                hudText = texts[3];
                            }

                            screen = 65536;
                            break;
                        case 1:
                            loadMap(-1);
                            clearSprites();
                            clearMessages();
                            rotation = 0;
                            score = 0;
                            newScoreRow = -1;
                            oneUpTaken = 0;
                            stage = 1;
                            mode = 1;
                            lives = 3;
                            zoom = 256;

                            if (muted) {
                                hudText = texts[4];
                            } else {
                                hudText = texts[3];
                            }

                            screen = 65536;
                            break;
                        case 2:
                            loadMap(-1);
                            clearSprites();
                            clearMessages();
                            rotation = 0;
                            score = 0;
                            newScoreRow = -1;
                            oneUpTaken = 0;
                            stage = 1;
                            mode = 2;
                            lives = 1;
                            zoom = 256;

                            if (muted) {
                                hudText = texts[4];
                            } else {
                                hudText = texts[3];
                            }

                            screen = 65536;
                            break;
                        case 3:
                            menuMax = 5;
                            menuIndex = 0;
                            screen--;
                            break;
                    }

                    keyFlags = keyFlags & (~fireFlag);
                }

            } else if (subState == 4) {

                if ((keyFlags & upFlag) != 0) {
                    scrollIndex--;

                    if (scrollIndex < 0) {
                        scrollIndex = 0;
                    }

                    keyFlags = keyFlags & (~upFlag);

                } else if ((keyFlags & downFlag) != 0) {
                    scrollIndex++;

                    // The deepest scroll shows texts[35 + bound] to texts[40 + bound]. For
                    // English, the bound is 52 - 34 - 7 = 11, so the view reaches texts[51].
                    if (scrollIndex > langSize - 34 - 7) {
                        scrollIndex = langSize - 34 - 7;
                    }

                    keyFlags = keyFlags & (~downFlag);

                } else if ((keyFlags & (fireFlag | key0Flag)) != 0) {
                    // Subtracting 3 returns from help (4) to the main menu (1).
                    screen -= 3;
                    title = texts[14];
                    scrollIndex = 0;
                    keyFlags = keyFlags & ~(fireFlag | key0Flag);
                }
            } else if (subState == 5) {

                if ((keyFlags & upFlag) != 0) {
                    scrollIndex--;
                    if (scrollIndex < 0)
                        scrollIndex = 0;
                    keyFlags = keyFlags & (~upFlag);
                } else if ((keyFlags & downFlag) != 0) {
                    scrollIndex++;
                    // The bound is taken from the table length minus langSize. Leaving with '0'
                    // subtracts 2, going from step 5 to step 3.
                    if (scrollIndex > texts.length - langSize - 7) {
                        scrollIndex = texts.length - langSize - 7;
                    }
                    keyFlags = keyFlags & (~downFlag);
                } else if ((keyFlags & key0Flag) != 0) {
                    screen -= 2;
                    title = texts[14];
                    scrollIndex = 0;
                    keyFlags = keyFlags & (~key0Flag);
                }
            }
        } else if (majorState == 65536) {
            // Shows the stage, ready and lives lines at negative y positions, which paint
            // resolves. For example, -(64 - 32) = -32 is shown at 32 + 8 = 40 before the 11-pixel
            // lift. It then waits 30 ticks or for a key.
            if (subState == 0) {
                loadMap(-1);
                clearSprites();
                clearMessages();
                showMessage(0, new StringBuffer().append(texts[15]).append(stage).append(texts[16]).toString(), -(halfHeight - 32), 0xFFFFFF);
                showMessage(1, texts[17], -(halfHeight - 8), 0xFFFF00);

                showMessage(2, new StringBuffer().append(texts[18]).append(lives).toString(), -(halfHeight + 16), 0xFFFFFF);
                timer = 30;
                screen++;
            } else if (subState == 1) {
                timer--;

                if (timer == 0 || lastKeys != 0) {
                    clearMessages();
                    initLevel();

                    screen = 65792;
                    // 25600 is shown as 100. Since 32 is taken off each tick, the shown value
                    // falls by one every 8 ticks.
                    timeLeft = 25600;

                    if (mode == 2)
                        timeLeft = 19456;

                    timer = 10;
                    lines[1] = texts[19];

                    if (!muted)
                        startMusic();

                }
            }
        } else if (majorState == 65792) {
            // Modes 1 and 2 drain the clock. In mode 0 only stars or a bomb end the level.
            if (mode > 0) {
                timeLeft = timeLeft - 32;
                showMessage(0, new StringBuffer().append(texts[20]).append(timeLeft >> 8).toString(), lineHeight + 2, 0x00FFFF);
            }

            updateSprites();

            // starsLeft 0 means the level is cleared, and it resets oneUpTaken so the next stage
            // places its one-up again. Any other ending costs a life and shows banner 2 if time
            // ran out, or banner 1 otherwise. The banner starts below the screen at height +
            // lineHeight.
            if (starsLeft <= 0 || timeLeft <= 0) {
                stopMusic();
                timer = 20;
                screen = 66048;

                if (starsLeft == 0) {
                    oneUpTaken = 0;
                    showBanner(0, height + lineHeight);
                } else {
                    lives--;
                    if (timeLeft <= 0)
                        showBanner(2, height + lineHeight);
                    else
                        showBanner(1, height + lineHeight);
                }
            }

        } else if (majorState == 66048) {
            // Slides the banner up 8 pixels per tick while it is above 50 (halfHeight + halfLine -
            // 22). Starting at 144, it stops at 48 after 12 steps, and only then does the timer
            // start counting.
            if (lineY[1] > halfHeight + halfLine - 22) {
                lineY[1] = lineY[1] - 8;
            } else {
                timer--;
                if (timer == 0 || lastKeys != 0) {
                    loadMap(-1);
                    clearMessages();
                    clearSprites();

                    // A clear goes to the bonus phase. No lives left goes to game over with a
                    // 40-tick hold. Otherwise the same stage restarts from its intro.
                    if (starsLeft == 0) {
                        screen = 66304;
                    } else if (lives == 0) {
                        timer = 40;
                        showMessage(0, texts[22], -(halfHeight - 24), 0xFF0000);
                        showMessage(1, new StringBuffer().append(texts[23]).append(score).toString(), -(halfHeight + 8), 0xFFFFFF);
                        canResume = false;
                        stopMusic();
                        screen = 66560;
                    } else {
                        screen = 65536;
                    }
                }
            }
        } else if (majorState == 66304) {
            // The timer decrements before the step tests, so each wait of 25 includes this call.
            timer--;

            if (subState == 0) {
                showMessage(0, new StringBuffer().append(texts[24]).append(stage).append(texts[25]).toString(), -(halfHeight - 48), 0xFFFF00);
                screen++;
                timer = 25;

            } else if (subState == 1) {
                if (timer == 0 || lastKeys != 0) {
                    showMessage(1, texts[26], -(halfHeight - 18), 0xFF00FF);
                    if (mode == 2) {
                        lines[1] = new StringBuffer().append(lines[1]).append(stage * 20).toString();
                        score = score + stage * 20;
                    } else {
                        lines[1] = new StringBuffer().append(lines[1]).append(stage * 10).toString();
                        score = score + stage * 10;
                    }
                    screen++;
                    timer = 25;
                }

            } else if (subState == 2) {
                if (timer == 0 || lastKeys != 0) {
                    showMessage(2, texts[27], -(halfHeight + 2), 0x00FFFF);

                    // The time bonus adds timeLeft >> 8 in modes 1 and 2. Mode 0 shows "--" and
                    // adds nothing.
                    if (mode == 0) {
                        lines[2] = new StringBuffer().append(lines[2]).append("--").toString();
                    } else {
                        lines[2] = new StringBuffer().append(lines[2]).append("+").append(timeLeft >> 8).toString();
                        score = score + (timeLeft >> 8);
                    }

                    screen++;
                    timer = 25;
                }

            } else if (subState == 3) {
                if (timer == 0 || lastKeys != 0) {
                    showMessage(3, new StringBuffer().append(texts[28]).append(score).toString(), -(halfHeight + 32), 0xFFFFFF);
                    screen++;
                    timer = 50;
                }

            } else if (timer == 0 || lastKeys != 0) {
                // Stage 10 is the last. After it the end lines are shown and the game-end phase
                // starts; otherwise the intro of the next stage follows.
                screen = 65536;
                stage++;

                if (stage > 10) {
                    clearMessages();
                    showMessage(0, texts[29], -(halfHeight - 32), 0xFFFFFF);
                    showMessage(1, texts[30], -(halfHeight - 8), 0xFFFF00);
                    showMessage(2, new StringBuffer().append(texts[31]).append(score).toString(), -(halfHeight + 16), 0xFFFFFF);
                    transition = 1;
                    timer = 40;
                    canResume = false;
                    stopMusic();
                    screen = 66560;
                }
            }
        } else if (majorState == 66560) {
            // Waits for timer or a key, then opens the menu. The score takes the first row that
            // holds a lower score. Rows below it shift down and the fifth row is dropped. For
            // example, with 50, 40, 30, 0, 0, a score of 40 goes to row 2.
            if (--timer > 0 && lastKeys == 0) return;
            screen = 1;
            loadMap(-1);
            menuIndex = 0;
            menuMax = 5;

            int i = 0;

            // A score that does not beat any row returns here, leaving the menu open with no
            // ranking.
            while (true) {
                if (i >= 5) return;
                if (highScores[i][0] < score) break;
                i++;
            }

            newScoreRow = i;
            for (i = 5 - 1; i > newScoreRow; i--)
                System.arraycopy(highScores[i - 1], 0, highScores[i], 0, highScores[i].length);

            highScores[newScoreRow][0] = score;
            loadMap(-1);
            timer = 0;
            restarting = false;
            // restarting is false, so the rankings step saves the new table.
            screen = 262144;

        } else if (majorState == 196608) {
            timer--;

            if (dotY[3] == 0) {
                int x = dotX[0];
                int y = dotY[0];

                if ((keyFlags & upFlag) != 0) {
                    y--;
                    keyFlags = keyFlags & (~upFlag);
                }

                if ((keyFlags & downFlag) != 0) {
                    y++;
                    keyFlags = keyFlags & (~downFlag);
                }

                if ((keyFlags & leftFlag) != 0) {
                    x--;
                    keyFlags = keyFlags & (~leftFlag);
                }

                if ((keyFlags & rightFlag) != 0) {
                    x++;
                    keyFlags = keyFlags & (~rightFlag);
                }

                if (x != dotX[0] || y != dotY[0]) {
                    // Adding the size before % wraps -1 to the far edge: (-1 + 13) % 13 = 12.
                    dotX[0] = (x + 13) % 13;
                    dotY[0] = (y + 4) % 4;
                    dotY[3] = 4;
                }

            } else dotY[3]--;

            if ((lastKeys & fireFlag) != 0) {
                if (dotY[0] != 3) {
                    // The character goes into both nameBuf and the new score's row. After the
                    // third initial, the cursor jumps to column 11 on the control row, which the
                    // finish case handles.
                    nameBuf[dotX[1]] = (byte) (highScores[newScoreRow][dotX[1] + 1] = lines[3 + dotY[0]].charAt(dotX[0]));
                    lines[2] = new String(nameBuf);

                    if (dotX[1] < 2) {
                        dotX[1]++;
                    } else {
                        dotY[3] = 0;
                        dotX[0] = 11;
                        dotY[0] = 3;
                    }
                } else {
                    // On the control row, column 0 moves back, column 2 moves forward, columns 6
                    // to 8 blank a position (moving back first if the current one is already
                    // blank), and column 10 and up finishes.
                    if (dotX[0] == 0) {
                        dotX[1]--;
                    } else if (dotX[0] == 2) {
                        dotX[1]++;
                    } else if (dotX[0] >= 6 && dotX[0] <= 8) {
                        if ((dotX[1] > 0) & (nameBuf[dotX[1]] == (byte) 32)) dotX[1]--;

                        nameBuf[dotX[1]] = (byte) 32;
                        lines[2] = new String(nameBuf);

                    } else if (dotX[0] >= 10) {
                        screen = 262144;
                    }

                    // Wraps the edit position into 0 to 2; for example, going forward from 2 gives
                    // 0.
                    dotX[1] = (dotX[1] + 3) % 3;
                }

                keyFlags = keyFlags & (~fireFlag);
            }
        } else if (majorState == 262144) {
            // Saves unless the rankings were opened from the menu. It then builds one line per row
            // and colours the new row yellow. The list stays until fire returns to the menu.
            if (subState == 0) {
                if (!restarting) saveScores();

                clearMessages();
                timer = 150;
                int y = halfHeight - 19;
                title = texts[14];

                for (int i = 0; i < 5; i++) {
                    // The score is padded to its last four digits and then prefixed with the rank.
                    // For example, 120 becomes "000120", then "0120", and finally "    1    0120".
                    // A score above 9999 shows only its last four digits.
                    lines[i] = new StringBuffer().append("000").append(highScores[i][0]).toString();
                    lines[i] = lines[i].substring(lines[i].length() - 4);
                    lines[i] = new StringBuffer().append("    ").append(lines[i]).toString();
                    lines[i] = new StringBuffer().append("    ").append(i + 1).append(lines[i]).toString();

                    y = y + 12;
                    showMessage(i, lines[i], y, 0xFFFFFF);

                    if (newScoreRow == i) rowColors[i] = 0xFFFF00;
                }

                showMessage(8, texts[32], halfHeight - 42, 0x00FF00);
                showMessage(9, texts[33], halfHeight - 26, 0x00FFFF);
                screen++;
            } else if (subState == 1) {
                timer--;

                if ((keyFlags & fireFlag) != 0) {
                    screen = 1;
                    clearMessages();
                    keyFlags = keyFlags & (~fireFlag);
                }
            }
        }
    }

    /**
     * Loads resources, then loops forever. Each pass snapshots the keys, handles the in-game menu
     * and sound keys, runs updateState, waits until 32 ms have passed since the previous frame
     * started, renders into the back buffer, and repaints synchronously.
     */
    public final void run() {
        long callTime = 0;
        loadResources();

        do {
            lastKeys = keyFlags;

            // From 65536 to 66559 (intro through clear bonus), music is kept playing. '0' opens
            // the menu and stores returnScreen for resume. '*' toggles sound.
            if (screen >= 65536 && screen < 66560) {

                if (player.getState() != Player.STARTED) {
                    startMusic();
                }

                if ((keyFlags & key0Flag) != 0) {
                    returnScreen = screen;
                    screen = 1;
                    menuIndex = 0;
                    menuMax = 5;
                    scrollIndex = 0;
                    canResume = true;
                    stopMusic();
                    keyFlags = keyFlags & (~key0Flag);
                }

                if ((keyFlags & starFlag) != 0) {
                    muted = !muted;

                    if (!muted)
                        startMusic();
                    else
                        stopMusic();

                    keyFlags &= ~starFlag;
                }
            }

            updateState();

            long currentTime = System.currentTimeMillis();
            // This is a busy wait. Because callTime starts at 0, the first frame does not wait,
            // and later frames start at least 32 ms apart.
            while ((currentTime - callTime) < 32) {
                currentTime = System.currentTimeMillis();
            }

            callTime = currentTime;

            drawScene(offGraphics);
            repaint();
            serviceRepaints();

            frameCounter++;

            // 1,000,000 is a multiple of 10, so the ball's every-tenth-frame animation keeps its
            // rhythm across the wrap.
            if (frameCounter >= 1000000) frameCounter = 0;

        } while (true);
    }

    public final void showBanner(int imageIndex, int y) {
        banner = images[8 + imageIndex];
        lineY[1] = y;
    }

    /**
     * The line stays on screen, drawn every frame by paint, until clearMessages runs or the slot
     * is reassigned.
     */
    public final void showMessage(int lineIndex, String text, int yPos, int color) {
        lines[lineIndex] = text;
        lineY[lineIndex] = yPos;
        rowColors[lineIndex] = color;
    }

    /**
     * Drops every held key when the canvas is shown again, like hideNotify.
     */
    protected void showNotify() {
        keyFlags = 0;
    }

    /**
     * Returns a sine in 8-bit fixed point, where 256 means 1, for angles of 256 steps per turn.
     * The table covers one quarter. Angles in the second quarter read it mirrored at 64 - (a &
     * 63), the exact quarter returns 256, and bit 128 negates the result. For example, angle 200
     * reads index 64 - 8 = 56 and negates it. A negative angle such as -8 acts like 248, because
     * only the low bits are tested.
     */
    public final int sine(int angle) {
        int value;

        if ((angle & 0x7F) == 64) {
            value = 256;
        } else {
            if ((angle & 0x40) == 0) {
                value = ((levelData[0][angle & 0x3F]) & 0xFF);
            } else {
                value = ((levelData[0][64 - (angle & 0x3F)]) & 0xFF);
            }
        }

        if ((angle & 128) == 0)
            return value;

        return -value;
    }

    /**
     * Writes five records per row in the order that loadResources reads them, at ids 5i + 1 to 5i
     * + 5: the score, its >> 8 part, and the three initials. The first save adds all 25 records in
     * that order; later saves overwrite them by id. Failures are printed and swallowed.
     */
    final void saveScores() {
        int i, j;
        String str;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("RotateIt", true);

            if (recordStore.getNumRecords() == 0) {
                for (i = 0; i < 5; i++) {

                    for (j = 0; j < 5; j++) {
                        if (j == 1) {
                            str = Integer.toString(highScores[i][0] >> 8);
                            recordStore.addRecord(str.getBytes(), 0, str.length());
                        } else {
                            if (j > 1) {
                                str = Integer.toString(highScores[i][j - 1]);
                                recordStore.addRecord(str.getBytes(), 0, str.length());
                            } else {
                                str = Integer.toString(highScores[i][j]);
                                recordStore.addRecord(str.getBytes(), 0, str.length());
                            }
                        }
                    }
                }
            } else {
                for (i = 0; i < 5; i++) {

                    for (j = 0; j < 5; j++) {
                        if (j == 1) {
                            str = Integer.toString(highScores[i][0] >> 8);
                            recordStore.setRecord(5 * i + j + 1, str.getBytes(), 0, str.length());
                        } else {
                            if (j > 1) {
                                str = Integer.toString(highScores[i][j - 1]);
                                recordStore.setRecord(5 * i + j + 1, str.getBytes(), 0, str.length());
                            } else {
                                str = Integer.toString(highScores[i][0]);
                                recordStore.setRecord(5 * i + j + 1, str.getBytes(), 0, str.length());
                            }
                        }
                    }
                }
            }

            recordStore.closeRecordStore();

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
}
