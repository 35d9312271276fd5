import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11 and the rules of a record; the second test beats the record that the first one saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
    }

    @Test
    public void aFastWinTakesANameAndKeepsTheRecord() throws Exception {
        Phone.play(null);
        Phone.reach(s -> s.llave);
        Phone.until(() -> Phone.canvas.tiene_llave);
        Phone.reach(s -> s.puerta);
        Phone.until(() -> (boolean) Phone.get(Phone.canvas, "hayrecord") && Phone.shows(Phone.colour("castillo")));
        Phone.tap(120, 200);
        Phone.until(() -> Phone.canvas.input_nombre && Phone.midlet.sprletras[8] != null);
        Phone.tap(30, 100); // column 1, top half: A to B
        Phone.tap(54, 200); // column 2, bottom half: A back to '.'
        Phone.tap(10, 100); // column 0 holds no letter
        Phone.tap(120, 300); // ACEPTAR
        Phone.until(Phone::atMenu);
        String time = Phone.midlet.record[1].tiempo;
        assertTrue(Float.parseFloat(time) < 60);
        Phone.canvas.lee_fichero(); // as a restart does
        assertEquals("B.AAAAAA", Phone.midlet.record[1].nombre);
        assertEquals(time, Phone.midlet.record[1].tiempo);
        for (int level = 2; level <= 8; level++) {
            assertEquals("AAAAAAAA", Phone.midlet.record[level].nombre);
            assertEquals("999.00", Phone.midlet.record[level].tiempo);
        }
    }

    @Test
    public void aWinSlowerThanTheRecordOrSeeingUnderHalfTheScreensIsNoRecord() throws Exception {
        String record = Phone.midlet.record[1].tiempo;
        Phone.play(null);
        Phone.reach(s -> s.llave);
        long start = Phone.get(Phone.canvas, "ini");
        Phone.until(() -> System.currentTimeMillis() - start > Float.parseFloat(record) * 1000 + 200);
        winWithoutRecord();
        assertEquals(record, Phone.midlet.record[1].tiempo);

        Phone.level(2);
        Phone.play(null);
        for (int tries = 0; screensOnTheWay() >= 4; tries++) {
            assertTrue(tries < 100);
            Phone.play(null);
        }
        Phone.reach(s -> s.llave);
        winWithoutRecord();
        assertEquals("999.00", Phone.midlet.record[2].tiempo);
        Phone.level(1);
    }

    /** Walks onto the door with the key; the victory ends the game without asking for a name. */
    private static void winWithoutRecord() throws Exception {
        Phone.until(() -> Phone.canvas.tiene_llave);
        Object before = Phone.get(Phone.canvas, "hfin");
        Phone.reach(s -> s.puerta);
        Phone.until(() -> Phone.get(Phone.canvas, "hfin") != before);
        Phone.tap(120, 200);
        Phone.until(Phone::atMenu);
        assertFalse(Phone.canvas.input_nombre);
    }

    /** The screens that Phone.goTo sees on its way from the start to the key and on to the door. */
    private static int screensOnTheWay() throws Exception {
        int[] at = {Phone.at("px"), Phone.at("py")};
        Set<Integer> seen = new HashSet<>();
        seen.add(at[0] * 10 + at[1]);
        for (String item : new String[] {"llave", "puerta"}) {
            for (int i = 1; i <= 3; i++) {
                for (int j = 1; j <= 3; j++) {
                    if (((Darkman.coor) Phone.get(Phone.board()[i][j], item)).visible) {
                        while (at[0] != i) {
                            at[0] += Integer.signum(i - at[0]);
                            seen.add(at[0] * 10 + at[1]);
                        }
                        while (at[1] != j) {
                            at[1] += Integer.signum(j - at[1]);
                            seen.add(at[0] * 10 + at[1]);
                        }
                    }
                }
            }
        }
        return seen.size();
    }
}
