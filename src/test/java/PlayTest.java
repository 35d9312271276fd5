/*
 * These tests play whole games through Phone and check the game's fields and Players by
 * reflection, and each starts at the menu. Most begin with Phone.play, which can ask for a first
 * screen with or without the ghost. The character is then moved either by placing it directly or
 * by holding a finger or an arrow key. Board checks index screens from 1, with a 2x2 board at
 * level 1. The Salir tests leave through the tap points (220,310), (60,230) and (180,230).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 10 and 12 to 15: a game as it is played. */
public class PlayTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
    }

    @Test
    public void jugarShowsTheInstructionsThenAFreshBoard() throws Exception {
        Phone.menu(1);
        Phone.until(() -> Phone.canvas.instrucciones);
        // Three game ticks later the instructions are still shown, so only a tap dismisses them.
        Phone.ticks(3);
        assertTrue(Phone.canvas.instrucciones);
        Phone.tap(120, 160);
        assertFalse(Phone.canvas.instrucciones);
        assertTrue(Phone.playing());
        Set<Darkman.pantalla> keys = new HashSet<>(), doors = new HashSet<>(), scrolls = new HashSet<>();
        for (int i = 1; i <= 2; i++) {
            for (int j = 1; j <= 2; j++) {
                Darkman.pantalla s = Phone.board()[i][j];
                if (s.llave.visible) {
                    keys.add(s);
                }
                if (s.puerta.visible) {
                    doors.add(s);
                }
                if (s.pergamino.visible) {
                    scrolls.add(s);
                }
                // Only the starting screen is marked visited.
                assertEquals(s == Phone.here(), s.visitado);
            }
        }
        assertEquals(1, keys.size());
        assertEquals(1, doors.size());
        assertEquals(1, scrolls.size());
        // With one key and one door, containsAll being false means they lie on different screens.
        assertFalse(keys.containsAll(doors));
    }

    @Test
    public void aNewGameLaysItemsClearOfEachScreensOwnWallsAndCountsALaidAgainScreensCoinsOnce() throws Exception {
        // The game before ends on another screen than the first one laid out.
        Phone.play(null);
        Phone.goTo(2, 2);
        Phone.toMenu();
        Phone.menu(1);
        Phone.until(() -> Phone.canvas.instrucciones);
        // The new board is already laid out while the instructions are shown. Boxes are wall
        // 35x29, coin 33x26, poison 32x27, key 32x19 and scroll 40x42.
        for (int i = 1; i <= 2; i++) {
            for (int j = 1; j <= 2; j++) {
                Darkman.pantalla s = Phone.board()[i][j];
                for (int k = 0; k < s.n_m; k++) {
                    Darkman.coor w = s.m[k];
                    // Walls flush at an edge may be copies from a screen laid out later.
                    if (w.x == 0 || w.y == 0 || w.x == 205 || w.y == 291) {
                        continue;
                    }
                    for (int c = 0; c < s.n_c; c++) {
                        assertFalse(Phone.overlap(w.x, w.y, 35, 29, s.c[c].x, s.c[c].y, 33, 26));
                    }
                    for (int v = 0; v < s.n_v; v++) {
                        assertFalse(Phone.overlap(w.x, w.y, 35, 29, s.v[v].x, s.v[v].y, 32, 27));
                    }
                    assertFalse(Phone.overlap(w.x, w.y, 35, 29, s.llave.x, s.llave.y, 32, 19));
                    assertFalse(Phone.overlap(w.x, w.y, 35, 29, s.pergamino.x, s.pergamino.y, 40, 42));
                }
            }
        }
        // A screen whose coins did not fit is laid out again: it still holds six coins.
        Phone.canvas.coloca_comida(Phone.at("px"), Phone.at("py"));
        // The screen is laid out twice in a row and must still count 6 coins, not 12.
        Phone.canvas.coloca_comida(Phone.at("px"), Phone.at("py"));
        assertEquals(6, Phone.here().n_c);
    }

    @Test
    public void aHeldFingerWalksFourPixelsATickAndCrossesAnEdgeWithAnArrow() throws Exception {
        Phone.play(null);
        // lane finds a start in x 30..150 and y 40..230 from which eleven positions, 4 pixels
        // apart to the right, miss every wall.
        int[] start = Phone.lane(1, 0, 10, 30, 150, 40, 230);
        Phone.place(start[0], start[1]);
        Set<Integer> seen = new HashSet<>();
        // The finger is held 56 pixels right of the character's corner, so it pulls the character
        // right.
        Phone.press(start[0] + 56, start[1] + 16);
        // seen.add records every x polled; the wait ends after ten steps, at 40 pixels.
        Phone.until(() -> seen.add(Phone.at("currentX")) && Phone.at("currentX") == start[0] + 40);
        Phone.release(0, 0);
        for (int x : seen) {
            // Every x is a whole number of 4-pixel steps from the start: a start of 30 allows only
            // 30, 34 … 70.
            assertEquals(0, (x - start[0]) % 4);
        }
        assertEquals(start[1], Phone.at("currentY"));

        int px = Phone.at("px"), py = Phone.at("py");
        // este tells whether an east neighbour exists; if it does not, the test goes west.
        boolean east = Phone.here().este;
        int next = east ? px + 1 : px - 1;
        assertFalse(Phone.board()[next][py].visitado);
        // East starts at x 190 and needs 7 clear positions up to 214; west starts at x 20 and
        // needs 5 down to 4.
        int[] edge = east ? Phone.lane(1, 0, 6, 190, 190, 40, 230) : Phone.lane(-1, 0, 4, 20, 20, 40, 230);
        Phone.place(edge[0], edge[1]);
        Phone.press(east ? 239 : 0, edge[1] + 16);
        Phone.until(() -> Phone.at("px") != px);
        Phone.release(0, 0);
        assertEquals(next, Phone.at("px"));
        assertTrue(Phone.here().visitado);
    }

    @Test
    public void aHeldArrowKeyWalksStraightThatWay() throws Exception {
        Phone.play(null);
        walk(Canvas.LEFT, -1, 0);
        walk(Canvas.UP, 0, -1);
    }

    private static void walk(int action, int dx, int dy) throws Exception {
        // The start needs nine clear positions along the direction of the key.
        int[] start = Phone.lane(dx, dy, 8, 60, 180, 80, 230);
        Phone.place(start[0], start[1]);
        Phone.key(action, true);
        try {
            Phone.until(() -> {
                int x = Phone.at("currentX"), y = Phone.at("currentY");
                // At each poll the coordinate that should not move is checked against the start.
                assertEquals(dx == 0 ? start[0] : x, x);
                assertEquals(dy == 0 ? start[1] : y, y);
                // The wait ends once the moving coordinate has dropped by 24, six steps left or
                // up.
                return x + y <= start[0] + start[1] - 24;
            });
        } finally {
            // The key is released even when an assertion fails, so later tests do not start with
            // it held.
            Phone.key(action, false);
        }
        // getKeyStates reports a released key once more.
        Phone.ticks(2);
    }

    /** Pressed on the character, the finger takes it no step before it lifts on the note icon. */
    private static void toggleSoundInPlace() throws Exception {
        Phone.press(Phone.at("currentX") + 16, Phone.at("currentY") + 16);
        Phone.release(225, 10);
    }

    @Test
    public void poisonCoinsTheGhostAndTimeChangeEnergy() throws Exception {
        Player hit = Phone.get(Phone.midlet, "player_golpe");
        // With no ghost on the first screen, only items and the drain change energy.
        Phone.play(false);
        toggleSoundInPlace();
        assertNotEquals(Player.STARTED, hit.getState());
        // The first poison costs 100, and the hit sound starts because sound is now on.
        assertEquals(-100, Phone.pickUp(Phone.here().v, 4));
        assertEquals(Player.STARTED, hit.getState());
        toggleSoundInPlace();
        // Sound is off again, and a coin gives 30.
        assertEquals(30, Phone.pickUp(Phone.here().c, 6));
        Phone.drained();
        long drainedAt = Phone.get(Phone.canvas, "h1");
        int energy = Phone.canvas.ncomida;
        Phone.drained();
        // Two drains in a row are 5 apart and more than a second apart.
        assertEquals(energy - 5, Phone.canvas.ncomida);
        assertTrue((long) Phone.get(Phone.canvas, "h1") - drainedAt > 1000);

        Sprite ghost = Phone.get(Phone.canvas, "sprfantasma");
        Darkman.coor spot = new Darkman.coor();
        int[] before = new int[1];
        // Games are replayed until placeOn finds a spot over the ghost's position that touches no
        // coin or poison. before is an array because the lambda can only use effectively final
        // locals.
        do {
            Phone.play(true);
            Phone.drained();
            before[0] = Phone.canvas.ncomida;
            spot.x = ghost.getX();
            spot.y = ghost.getY();
        } while (!Phone.placeOn(spot));
        Phone.until(() -> Phone.canvas.ncomida != before[0]);
        // Touching the ghost costs 100.
        assertEquals(before[0] - 100, Phone.canvas.ncomida);
    }

    @Test
    public void theScrollOpensAMapOfTheVisitedScreensUntilATap() throws Exception {
        Phone.play(null);
        Phone.reach(s -> s.pergamino);
        Phone.until(() -> Phone.canvas.tiene_mapa);
        // Once the scroll is held, a tap at (178,10) opens the map.
        Phone.tap(178, 10);
        // The character's square and the walls of visited screens.
        Phone.until(() -> Phone.shows(0x5050FF) && Phone.shows(0x40FF40));
        Phone.tap(120, 200);
        assertFalse(Phone.canvas.ver_mapa);
        Phone.ticks(2);
        // Two ticks after the closing tap, the map colour is no longer drawn.
        assertFalse(Phone.shows(0x5050FF));
    }

    @Test
    public void energyBelowZeroLosesAndSalirThenLeavesAtOnce() throws Exception {
        Phone.play(true);
        Sprite ghost = Phone.get(Phone.canvas, "sprfantasma");
        // The character is placed on the ghost at every poll, so the ghost drains energy until
        // derrota is set.
        Phone.until(() -> {
            Phone.place(ghost.getX(), ghost.getY());
            return Phone.canvas.derrota;
        });
        assertTrue(Phone.canvas.ncomida < 0);
        // The skull picture is drawn once the game is lost.
        Phone.until(() -> Phone.shows(Phone.colour("calavera")));
        // After a loss, Salir ends the game at once with no confirmation.
        Phone.tap(220, 310);
        assertFalse(Phone.canvas.aviso);
        assertFalse(Phone.playing());
        Phone.until(Phone::atMenu);
    }

    @Test
    public void salirAsksFirstThenNoPlaysOnAndSiEnds() throws Exception {
        Phone.play(null);
        // During play, Salir first asks for confirmation through aviso.
        Phone.tap(220, 310);
        assertTrue(Phone.canvas.aviso);
        Phone.tap(180, 230);
        assertFalse(Phone.canvas.aviso);
        assertTrue(Phone.playing());
        Phone.tap(220, 310);
        // After the second Salir tap, (60,230) is SI and ends the game.
        Phone.tap(60, 230);
        assertFalse(Phone.playing());
        Phone.until(Phone::atMenu);
    }

    @Test
    public void theNoteIconTogglesSoundInGame() throws Exception {
        Phone.play(null);
        Player tune = Phone.get(Phone.midlet, "player");
        // The note icon at (225,10) changes the same menu label and tune as the menu's sound row.
        Phone.tap(225, 10);
        assertEquals("Sonido ON", Phone.canvas.Tmenu[3]);
        assertEquals(Player.STARTED, tune.getState());
        Phone.tap(225, 10);
        assertEquals("Sonido OFF", Phone.canvas.Tmenu[3]);
        assertNotEquals(Player.STARTED, tune.getState());
    }
}
