/*
 * These tests check the rules behind the other tests: the energy cap and rising poison costs,
 * walls that stop walking, edges without a neighbour, and neighbour flags on a 3x3 board. Each
 * test starts at the menu, and the last one sets the level back to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: energy, walls and edges, and how a board is laid out. */
public class RulesTest {

    @Before
    public void atMenu() throws Exception {
        Phone.start();
    }

    @Test
    public void coinsNeverLiftEnergyPast10000AndEachPoisonCostsTwentyMore() throws Exception {
        // A first screen without the ghost, so no hit from the ghost changes energy.
        Phone.play(false);
        Darkman.pantalla s = Phone.here();
        Phone.drained();
        assertTrue(Phone.canvas.ncomida > 9970);
        Phone.pickUp(s.c, 6);
        // Starting above 9970, a coin's 30 would pass the cap, so energy stops at 10000.
        assertEquals(10000, Phone.canvas.ncomida);
        // Each poison costs 20 more than the one before: 100, then 120, then 140.
        assertEquals(-100, Phone.pickUp(s.v, 4));
        assertEquals(-120, Phone.pickUp(s.v, 4));
        assertEquals(-140, Phone.pickUp(s.v, 4));
    }

    @Test
    public void wallsStopTheCharacterAndAnEdgeWithoutNeighbourLeadsNowhere() throws Exception {
        Phone.play(null);
        Darkman.pantalla s = Phone.here();
        int[] start = besideAWall(s);
        Phone.place(start[0], start[1]);
        Phone.press(start[0] + 100, start[1] + 16);
        Phone.until(() -> Phone.at("currentX") >= start[0] + 16);
        Phone.ticks(3);
        Phone.release(0, 0);
        // Walking stops after exactly five steps, 20 pixels, at the wall.
        assertEquals(start[0] + 20, Phone.at("currentX"));
        assertEquals(start[1], Phone.at("currentY"));

        int px = Phone.at("px"), py = Phone.at("py");
        // The test walks toward whichever side has no neighbour.
        boolean west = !s.oeste;
        int[] edge = west ? Phone.lane(-1, 0, 5, 2, 2, 40, 230) : Phone.lane(1, 0, 5, 214, 214, 40, 230);
        Phone.place(edge[0], edge[1]);
        Phone.press(west ? 0 : 239, edge[1] + 16);
        // The character walks off to -16 or 223, yet px and py stay the same.
        Phone.until(() -> Phone.at("currentX") == (west ? -16 : 223));
        Phone.release(0, 0);
        assertEquals(px, Phone.at("px"));
        assertEquals(py, Phone.at("py"));
    }

    /** A start from which five clear steps right bring the box at the character's feet against a wall. */
    private static int[] besideAWall(Darkman.pantalla s) throws Exception {
        for (int k = 0; k < s.n_m; k++) {
            // For a wall at x 100, the start is 57. Four steps reach 73, where the hitsWall box
            // spans 81..97 and stays clear; the fifth step reaches 77, where the box spans 85..101
            // and hits. The start y of wall.y - 23 puts the box's top 6 below the wall's top.
            int x = s.m[k].x - 43, y = s.m[k].y - 23;
            if (x >= 10 && y >= 10 && y <= 270) {
                try {
                    return Phone.lane(1, 0, 4, x, x, y, y);
                } catch (AssertionError blocked) {
                    // another wall in the way
                }
            }
        }
        throw new AssertionError("no wall to walk to");
    }

    @Test
    public void eachScreenPointsExactlyToItsNeighbours() throws Exception {
        // Level 2 gives the 3x3 board that the loops walk.
        Phone.level(2);
        Phone.play(null);
        for (int i = 1; i <= 3; i++) {
            for (int j = 1; j <= 3; j++) {
                Darkman.pantalla s = Phone.board()[i][j];
                assertEquals(j > 1, s.norte);
                assertEquals(j < 3, s.sur);
                assertEquals(i > 1, s.oeste);
                assertEquals(i < 3, s.este);
            }
        }
        Phone.toMenu();
        Phone.level(1);
    }
}
