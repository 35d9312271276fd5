/*
 * These tests drive menu rows two to five through Phone's taps and reflection, and each starts at
 * the menu that the @Before method brings back. The Nivel test steps the level label all the way
 * round, plays one game to check the board size, and then returns to level 1. The sound test reads
 * the background Player by reflection. The Instrucciones and Puntuaciones tests tap through their
 * screens and wait for the menu to return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 5: the menu rows Nivel, sound, Instrucciones and Puntuaciones. */
public class MenuTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
    }

    @Test
    public void nivelStepsThroughEightLevelsAndSizesTheNextBoard() throws Exception {
        // The sequence expects level 1 before the first tap: nine taps go 2 to 8, wrap to 1 and
        // end on 2, and m in "(mxm)" is level + 1.
        for (int level : new int[] {2, 3, 4, 5, 6, 7, 8, 1, 2}) {
            Phone.setting(2);
            assertEquals("Nivel " + level + " (" + (level + 1) + "x" + (level + 1) + ")", Phone.canvas.Tmenu[2]);
        }
        Phone.play(null);
        // Level 2 lays out a 3x3 board, so maxpx reads 3.
        assertEquals(3, Phone.size());
        Phone.toMenu();
        // Back on level 1, which the other tests count on.
        Phone.level(1);
        assertEquals("Nivel 1 (2x2)", Phone.canvas.Tmenu[2]);
    }

    @Test
    public void soundRowTogglesTheLabelAndTheBackgroundTune() throws Exception {
        Player tune = Phone.get(Phone.midlet, "player");
        Phone.setting(3);
        assertEquals("Sonido ON", Phone.canvas.Tmenu[3]);
        assertEquals(Player.STARTED, tune.getState());
        Phone.setting(3);
        assertEquals("Sonido OFF", Phone.canvas.Tmenu[3]);
        assertNotEquals(Player.STARTED, tune.getState());
    }

    @Test
    public void instruccionesShowsSixPagesOneATapThenTheMenu() throws Exception {
        Phone.menu(4);
        List<int[]> pages = new ArrayList<>();
        for (int page = 1; page <= 6; page++) {
            // The test waits for waitfor_manual before reading pag_man and the pixels, so the
            // screen it compares is the one drawn for this page.
            Phone.until(() -> Phone.midlet.waitfor_manual);
            assertEquals(page, Phone.canvas.pag_man);
            int[] shown = Phone.screen();
            // Each page is compared with every earlier page, which catches a tap that left the
            // page unchanged.
            for (int[] before : pages) {
                assertFalse("page " + page + " shown twice", Arrays.equals(before, shown));
            }
            pages.add(shown);
            Phone.tap(120, 200);
        }
        Phone.until(Phone::atMenu);
        assertFalse(Phone.canvas.manual);
    }

    @Test
    public void puntuacionesListsTheRecordsUntilATap() throws Exception {
        Phone.menu(5);
        Phone.until(() -> Phone.canvas.scores && Phone.shows(0x8080C8));
        // Half a second later the records are still up and waitfor_menu is still false, so the
        // list waits for a tap rather than a timer.
        Thread.sleep(500);
        assertTrue(Phone.canvas.scores);
        assertFalse(Phone.midlet.waitfor_menu);
        Phone.tap(120, 200);
        Phone.until(Phone::atMenu);
        assertFalse(Phone.canvas.scores);
    }
}
