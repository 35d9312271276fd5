import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a person plays it: Darkman started by MicroEmulator's headless host, one a test JVM,
 * with taps and keys sent through the host's own entry. State is read by reflection; only the
 * character's position (currentX, currentY) is ever written.
 */
final class Phone {

    static Darkman midlet;
    static Darkman.ExampleGameCanvas canvas;

    /** Starts the MIDlet once, then brings the game back to its menu. */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclassloader", "system", "--rms", "memory", "Darkman"}));
            host.setDaemon(true);
            host.start();
            until(() -> MIDletBridge.getCurrentMIDlet() instanceof Darkman
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            midlet = (Darkman) MIDletBridge.getCurrentMIDlet();
            canvas = (Darkman.ExampleGameCanvas) Display.getDisplay(midlet).getCurrent();
            until(() -> midlet.waitfor_menu);
            // A person looks at the menu for a while before the first tap.
            Thread.sleep(3000);
        }
        toMenu();
    }

    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the host's event thread has handled all that was sent before. */
    static void flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void press(int x, int y) throws Exception {
        host().pointerPressed(x, y);
        flush();
    }

    static void release(int x, int y) throws Exception {
        host().pointerReleased(x, y);
        flush();
    }

    static void tap(int x, int y) throws Exception {
        press(x, y);
        release(x, y);
    }

    static void key(int gameAction, boolean down) {
        int code = canvas.getKeyCode(gameAction);
        if (down) {
            host().keyPressed(code);
        } else {
            host().keyReleased(code);
        }
    }

    /** Taps menu row i: rows are 12% of the screen high. */
    static void menu(int row) throws Exception {
        tap(120, (int) (38.4 * row) + 19);
    }

    /** Taps the row of a setting, Nivel or sound, and waits for the menu to come back. */
    static void setting(int row) throws Exception {
        menu(row);
        until(Phone::atMenu);
    }

    /** Taps Nivel until it shows level n, eight taps at the most. */
    static void level(int n) throws Exception {
        for (int i = 0; i < 8 && !canvas.Tmenu[2].startsWith("Nivel " + n + " "); i++) {
            setting(2);
        }
    }

    static boolean atMenu() throws Exception {
        return midlet.waitfor_menu && !playing();
    }

    /** Taps SI, the next page, away the records or a name, and SALIR, until the menu is back. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 50 && !atMenu(); i++) {
            tap(60, 300);
            if (playing() && !canvas.aviso) {
                tap(220, 310);
            }
            Thread.sleep(50);
        }
        until(Phone::atMenu);
    }

    /**
     * Starts a game and taps its instructions away. The character may start on a poison, the key
     * or the scroll: then, or when the first screen's ghost is not as asked, it starts another.
     */
    static void play(Boolean ghost) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            toMenu();
            menu(1);
            until(() -> canvas.instrucciones);
            tap(120, 160);
            until(() -> !canvas.instrucciones);
            ticks(2);
            boolean clean = canvas.nveneno == 100 && !canvas.tiene_llave && !canvas.tiene_mapa;
            if (clean && (ghost == null || here().fan.visible == ghost)) {
                return;
            }
        }
        throw new AssertionError("no such start in 100 games");
    }

    static boolean playing() throws Exception {
        return get(canvas, "isPlay");
    }

    static int at(String name) throws Exception {
        return field(canvas, name).getInt(canvas);
    }

    /** Screens across and down the board. */
    static int size() throws Exception {
        return field(midlet, "maxpx").getInt(midlet);
    }

    static Darkman.pantalla[][] board() throws Exception {
        return get(canvas, "p");
    }

    static Darkman.pantalla here() throws Exception {
        return board()[at("px")][at("py")];
    }

    static void place(int x, int y) throws Exception {
        field(canvas, "currentX").setInt(canvas, x);
        field(canvas, "currentY").setInt(canvas, y);
    }

    /** Screen by screen to (i, j): placed at an edge, a finger held toward it takes the character across. */
    static void goTo(int i, int j) throws Exception {
        while (at("px") != i || at("py") != j) {
            int px = at("px"), py = at("py");
            if (px != i) {
                place(px < i ? 215 : 2, 140);
                press(px < i ? 239 : 0, 156);
            } else {
                place(100, py < j ? 295 : 2);
                press(116, py < j ? 319 : 0);
            }
            until(() -> at("px") != px || at("py") != py);
            release(0, 0);
        }
    }

    /** Goes to the screen where the item is shown and places the character on it. */
    static void reach(Function<Darkman.pantalla, Darkman.coor> item) throws Exception {
        for (int i = 1; i <= size(); i++) {
            for (int j = 1; j <= size(); j++) {
                Darkman.coor c = item.apply(board()[i][j]);
                if (c.visible) {
                    goTo(i, j);
                    place(c.x, c.y);
                    return;
                }
            }
        }
        throw new AssertionError("not on the board");
    }

    /** Waits for n game ticks: colisiones takes the time (h2) at the start of each. */
    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long tick = get(canvas, "h2");
            until(() -> (long) get(canvas, "h2") != tick);
        }
    }

    /** Waits for the once-a-second drain, after which none falls for a second. */
    static void drained() throws Exception {
        long last = get(canvas, "h1");
        until(() -> (long) get(canvas, "h1") != last);
    }

    /** The energy that taking a coin or poison alone gives, timed so that no drain falls in between. */
    static int pickUp(Darkman.coor[] items, int n) throws Exception {
        drained();
        int before = canvas.ncomida;
        for (int k = 0; k < n; k++) {
            Darkman.coor c = items[k];
            if (c.visible && placeOn(c)) {
                until(() -> !c.visible);
                ticks(1);
                return canvas.ncomida - before;
            }
        }
        throw new AssertionError("none to take alone");
    }

    /** The first start in the ranges from which steps of 4 pixels along (dx, dy) clear the walls. */
    static int[] lane(int dx, int dy, int steps, int x0, int x1, int y0, int y1) throws Exception {
        for (int y = y0; y <= y1; y += 4) {
            for (int x = x0; x <= x1; x += 4) {
                boolean clear = true;
                for (int k = 0; k <= steps; k++) {
                    clear &= !hitsWall(x + 4 * dx * k, y + 4 * dy * k);
                }
                if (clear) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no clear lane");
    }

    /**
     * choca_capa_muro's box, 14 pixels square, 9 right of and 30 below the character, with a pixel
     * to spare on each side, against this screen's walls.
     */
    static boolean hitsWall(int x, int y) throws Exception {
        Darkman.pantalla s = here();
        for (int k = 0; k < s.n_m; k++) {
            if (overlap(x + 8, y + 29, 16, 16, s.m[k].x, s.m[k].y, 35, 29)) {
                return true;
            }
        }
        return false;
    }

    static boolean overlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /** Places the 27x45 character over item c, as near its middle as it touches no other coin or poison. */
    static boolean placeOn(Darkman.coor c) throws Exception {
        Darkman.pantalla s = here();
        for (int i = 0; i <= 20; i++) {
            for (int j = 0; j <= 12; j++) {
                // Offsets 0, -4, 4, -8, 8 ...: from -40 to 20 down and from -24 to 24 across.
                int x = c.x + (j % 2 == 0 ? 1 : -1) * (j + 1) / 2 * 4, y = c.y + (i % 2 == 0 ? 1 : -1) * (i + 1) / 2 * 4;
                if (y - c.y <= 20 && !touches(s.c, s.n_c, c, x, y, 33, 26) && !touches(s.v, s.n_v, c, x, y, 32, 27)) {
                    place(x, y);
                    return true;
                }
            }
        }
        return false;
    }

    static boolean touches(Darkman.coor[] items, int n, Darkman.coor except, int x, int y, int w, int h) {
        for (int k = 0; k < n; k++) {
            if (items[k] != except && items[k].visible && overlap(x - 1, y - 1, 29, 47, items[k].x, items[k].y, w, h)) {
                return true;
            }
        }
        return false;
    }

    /** The canvas as last drawn. */
    static int[] screen() throws Exception {
        int[] pixels = new int[240 * 320];
        ((Image) get(canvas, "offscreenBuffer")).getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static boolean shows(int rgb) throws Exception {
        for (int pixel : screen()) {
            if ((pixel & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                return true;
            }
        }
        return false;
    }

    /** The colour of a placeholder picture the MIDlet holds. */
    static int colour(String image) throws Exception {
        int[] pixel = new int[1];
        ((Image) get(midlet, image)).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        return (T) field(o, name).get(o);
    }

    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
