import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 1 and 6: the menu on start, a game going on after a pause, and Salir ending the MIDlet (last, as it ends this JVM's MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
    }

    @Test
    public void pauseThenResumeGoesOnWithTheGameInPlay() throws Exception {
        Phone.play(null);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
        host.pauseApp();
        host.startApp();
        assertSame(Phone.canvas, Display.getDisplay(Phone.midlet).getCurrent());
        assertTrue(Phone.playing());
    }

    @Test
    public void startShowsTheMenuAndTheRecordsOfAnEmptyStore() {
        assertArrayEquals(new String[] {"DARKMAN by Umbragames", "Jugar", "Nivel 1 (2x2)", "Musica OFF",
            "Instrucciones", "Puntuaciones", "Salir"}, Arrays.copyOf(Phone.canvas.Tmenu, 7));
        for (int level = 1; level <= 8; level++) {
            assertEquals("AAAAAAAA", Phone.midlet.record[level].nombre);
            assertEquals("999.00", Phone.midlet.record[level].tiempo);
        }
    }

    @Test
    public void tapOnSalirEndsTheMIDlet() throws Exception {
        // The MIDlet is gone before the host could answer for the tap, so no flush here.
        Phone.host().pointerPressed(120, 250);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
