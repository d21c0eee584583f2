/*
 * Tests the eight-queens program end to end. start() runs main(), takes the last frame as the one
 * just opened, its first component as the applet and the first Situation in its tree, sets full
 * speed and waits for the search thread. Most tests drive the applet by building AWT events and
 * passing them to its listener methods, then read Situation's private fields by reflection.
 * waitFor polls every 5 ms because the search runs on its own thread. end() destroys the applet,
 * resets the board and disposes the frame, so each test begins from a new main().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the program as main() builds it, through the applet's own handlers. Needs a display
 * (Xvfb).
 */
public class HuitReinesTest {
    /**
     * Milliseconds, so 120 s; bounds every waitFor and the thread join in the init/destroy test.
     */
    private static final long TIMEOUT = 120000;
    /**
     * Column of each queen indexed by row, as solution() returns it; with every option on, row 1
     * holds column 4.
     */
    private static final int[] FIRST = {0, 4, 7, 5, 2, 6, 1, 3};
    /**
     * Expected labels of the checkboxes in the order all() finds them; BITS pairs with this array
     * by index.
     */
    private static final String[] LABELS = {"R 90\u00B0", "R -90\u00B0", "R 180\u00B0", "M Vert.",
        "R 90\u00B0 + MV", "R -90\u00B0 + MV", "R 180\u00B0 + MV"};
    private static final int[] BITS = {Situation.OPT90, Situation.OPT_90, Situation.OPT180,
        Situation.OPTMIRV, Situation.OPT90V, Situation.OPT_90V, Situation.OPT180V};

    private Frame frame;
    private HuitReines applet;
    private Situation s;

    @Before
    public void start() throws Exception {
        HuitReines.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        frame = frames[frames.length - 1];
        applet = (HuitReines) frame.getComponent(0);
        s = all(applet, Situation.class).get(0);
        // 100% makes the delay 1 ms, so whole searches finish quickly.
        scroll(100);
        // Waiting here keeps a press from arriving before the search thread has started its
        // search.
        ready(s);
    }

    @After
    public void end() {
        applet.destroy();
        s.reset();
        frame.dispose();
    }

    @Test
    public void mainOpensFrameWithAppletAndQuitButton() throws Exception {
        assertEquals("Les 8 reines", frame.getTitle());
        assertTrue(applet.isShowing());
        assertTrue(all(applet, Button.class).stream().anyMatch(b -> b.getLabel().equals("Quitter")));
        assertEquals("Pr\u00EAt", etat());
    }

    @Test
    public void marcheFindsFirstSolutionThenNext() throws Exception {
        press("Go");
        waitState("Solution n\u00B01");
        assertArrayEquals(FIRST, solution());
        press("Go");
        waitState("Solution n\u00B02");
        assertFalse(Arrays.equals(FIRST, solution()));
        assertEquals('e', ((char[][]) field(s, "signes_"))[4][1]); // led to the first solution
    }

    @Test
    public void pasAPasAdvancesOneStepPerPress() throws Exception {
        stepToFirstQueen();
        assertStill();
        assertEquals("0 : Reine en (0,0)" + System.lineSeparator(), s.toString());
        // Each command pressed right after Reset must leave the state at "Prêt", and stepping must
        // again reach the first queen.
        for (String command : new String[] {"Step", "Go"}) {
            synchronized (s) { // RàZ, then this press before the search wakes: the old search ends
                press("Reset");
                press(command);
            }
            waitState("Pr\u00EAt");
            ready(s);
            stepToFirstQueen();
        }
    }

    @Test
    public void arretHoldsTheSearch() throws Exception {
        press("Go");
        // Stops mid-search, once the fourth queen is being placed.
        waitFor(() -> etape().contains("4e reine"));
        press("Stop");
        assertStill();
        assertEquals("Arr\u00EAt\u00E9", etat());
    }

    @Test
    public void razClearsBoardAndRestartsSearch() throws Exception {
        press("Go");
        waitState("Solution n\u00B01");
        press("Reset");
        assertEquals("", s.toString());
        assertEquals("Pr\u00EAt", etat());
        startsOverWithFirstSolution();
    }

    @Test
    public void vitesseSetsDelayAndLabel() throws Exception {
        scroll(25);
        assertEquals(1500, field(s, "speed_"));
        assertEquals("Vitesse : 25%", speedLabel().getText());
        scroll(100); // delay 0 becomes 1 ms, since wait(0) would not time out
        assertEquals(1, field(s, "speed_"));
        assertEquals("Vitesse : 100%", speedLabel().getText());
    }

    @Test
    public void optimisationBoxesSwitchBitsAndAllOffFinds92() throws Exception {
        List<Checkbox> boxes = all(applet, Checkbox.class);
        // Starts from the current bits; clearing one bit per box must reach exactly 0, so no other
        // option bit is set.
        int expected = s.optimisations();
        for (int i = 0; i < BITS.length; i++) {
            assertEquals(LABELS[i], boxes.get(i).getLabel());
            tick(boxes.get(i), false);
            expected &= ~BITS[i];
            assertEquals(expected, s.optimisations());
        }
        assertEquals(0, expected);
        // With every option off the search counts all 92 placements; with all on (see the
        // end-of-search test) it counts 18.
        assertEquals(92, search());
        for (Checkbox box : boxes) {
            tick(box, true);
        }
        assertEquals(127, s.optimisations());
    }

    @Test
    public void endOfSearchThenMarcheStartsOver() throws Exception {
        // Runs from the fresh default board, where all seven options are on.
        assertEquals(18, search());
        assertEquals("Toutes les solutions (18) ont \u00E9t\u00E9 trouv\u00E9es", etat());
        press("Go");
        waitState("Pr\u00EAt");
        assertEquals("", s.toString());
        startsOverWithFirstSolution();
    }

    @Test
    public void initStartsThreadAndDestroyEndsItAfterTheSearch() throws Exception {
        HuitReines host = new HuitReines();
        // The thread field stays null until init() runs.
        assertNull(field(host, "queens_"));
        host.init();
        Thread thread = (Thread) field(host, "queens_");
        Situation board = all(host, Situation.class).get(0);
        ready(board);
        // destroy() alone leaves the waiting search thread alive; only the Reset press lets it
        // finish within TIMEOUT.
        host.destroy();
        assertTrue(thread.isAlive());
        host.actionPerformed(new ActionEvent(host, ActionEvent.ACTION_PERFORMED, "Reset"));
        thread.join(TIMEOUT);
        assertFalse(thread.isAlive());
    }

    @Test
    public void queenTakesRowColumnAndBothDiagonals() {
        Situation board = new Situation();
        assertTrue(board.estLibre(5, 5));
        // First argument is the column: (2,6) shares column 2, (5,3) shares row 3, (4,5) and (0,5)
        // are two steps off along each diagonal.
        board.poserReine(2, 3);
        board.poserReine(6, 0);
        assertFalse(board.estLibre(2, 6)); // column
        assertFalse(board.estLibre(5, 3)); // row
        assertFalse(board.estLibre(4, 5)); // diagonal
        assertFalse(board.estLibre(0, 5)); // other diagonal
        assertFalse(board.estLibre(6, 5)); // second queen
        // (3,5) is one column and two rows from (2,3), and three columns and five rows from (6,0),
        // so it stays free.
        assertTrue(board.estLibre(3, 5));
    }

    /** Presses Marche until the end of the search; checks each solution; returns how many. */
    private int search() throws Exception {
        // Each solution's text goes in a set, so a repeated solution fails the add below.
        Set<String> seen = new HashSet<>();
        while (true) {
            String next = "Solution n\u00B0" + (seen.size() + 1);
            press("Go");
            // Either the next numbered solution appears or the final "Toutes ..." message ends the
            // loop.
            waitFor(() -> etat().equals(next) || etat().startsWith("Toutes"));
            if (!etat().equals(next)) {
                return seen.size();
            }
            // Called only for its checks on the eight queens.
            solution();
            assertTrue("solution found twice", seen.add(s.toString()));
        }
    }

    /**
     * Each Step press advances exactly one message, so three presses reach the first trial
     * position.
     */
    private void stepToFirstQueen() throws Exception {
        press("Step");
        waitFor(() -> etape().equals("Recherche des positions possibles pour la 1e reine"));
        press("Step");
        waitFor(() -> etape().equals("8 positions possibles pour la 1e reine"));
        press("Step");
        waitFor(() -> etape().equals("Essai de la 1e position pour la 1e reine"));
    }

    /** Waits for the search thread to start over; Marche then finds the first solution again. */
    private void startsOverWithFirstSolution() throws Exception {
        ready(s);
        press("Go");
        waitState("Solution n\u00B01");
        assertArrayEquals(FIRST, solution());
    }

    /** Reads the queens from Situation.toString(), checks them, returns their columns by row. */
    private int[] solution() {
        int[] col = new int[8];
        Arrays.fill(col, -1);
        int n = 0;
        // Matches single-digit pairs "(x,y)": group 1 is the column, group 2 the row, so "(4,1)"
        // puts column 4 in row 1.
        Matcher m = Pattern.compile("\\((\\d),(\\d)\\)").matcher(s.toString());
        while (m.find()) {
            int row = Integer.parseInt(m.group(2));
            assertEquals("two queens in row " + row, -1, col[row]);
            col[row] = Integer.parseInt(m.group(1));
            n++;
        }
        assertEquals(8, n);
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                // Rows i and j differ by j-i; equal column distance means a shared diagonal, e.g.
                // columns 0 and 4 in rows 0 and 1 give 4, not 1.
                assertTrue(col[i] != col[j] && Math.abs(col[i] - col[j]) != j - i);
            }
        }
        return col;
    }

    /** Waits until the search thread has started a search and waits for Marche. */
    private void ready(Situation board) throws Exception {
        // The thread sets kill_ to false once it has started a search and is waiting for the next
        // command.
        waitFor(() -> field(board, "kill_").equals(false));
    }

    /** Waits until the state lines stop changing, then checks that they stay so. */
    private void assertStill() throws Exception {
        String before;
        // Loops until two reads 300 ms apart agree; the extra 700 ms check rejects a search that
        // only paused briefly.
        do {
            before = etat() + etape();
            Thread.sleep(300);
        } while (!before.equals(etat() + etape()));
        Thread.sleep(700);
        assertEquals(before, etat() + etape());
    }

    private void press(String command) {
        applet.actionPerformed(new ActionEvent(applet, ActionEvent.ACTION_PERFORMED, command));
    }

    private void scroll(int value) {
        Scrollbar bar = all(applet, Scrollbar.class).get(0);
        // Setting the value does not fire an AdjustmentEvent, so the handler is called directly
        // with the same value.
        bar.setValue(value);
        applet.adjustmentValueChanged(new AdjustmentEvent(bar,
            AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
    }

    private void tick(Checkbox box, boolean on) {
        // setState fires no ItemEvent, so the event is built and sent to the applet's handler.
        box.setState(on);
        applet.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
            on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    private Label speedLabel() {
        // get() throws if no label starts with "Vitesse".
        return all(applet, Label.class).stream()
            .filter(l -> l.getText().startsWith("Vitesse")).findFirst().get();
    }

    private String etat() throws Exception {
        return (String) field(s, "etat_");
    }

    private String etape() throws Exception {
        return (String) field(s, "etape_");
    }

    private void waitState(String state) throws Exception {
        waitFor(() -> etat().equals(state));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, so the condition's own time counts against TIMEOUT.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Depth-first in add order: a container's direct children come before their own children,
     * which keeps checkbox indexes aligned with LABELS.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
