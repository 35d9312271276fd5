import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 6: the menu on start, and Salir ending the MIDlet (last, as it ends this JVM's MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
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
