/*
 * Drives the running game through its intro, its title menu pointer and quitting, in test-name
 * order. All tests share one game started once before them, so each depends on the menu state the
 * previous test left and none can run alone.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title and quit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void a_introDropsInBouncesThenPushKeyBlinks() throws Exception {
        assertTrue(until(() -> (Integer) get("game.Menu.instance.state") < 2, 5000));
        // Holds the greatest y seen so far, which is the lowest point on screen; starting at the
        // minimum lets the first reading set it.
        int lowest = Integer.MIN_VALUE;
        boolean rose = false;
        while (get("game.Menu.instance.state").equals(0) || get("game.Menu.instance.state").equals(1)) {
            int y = (Integer) get("game.Menu.instance.background.y");
            // A bounce is a reading more than 4 above that lowest point; after reaching 90, a y of
            // 85 counts because 85 < 86.
            rose |= y < lowest - 4;
            lowest = Math.max(lowest, y);
            Thread.sleep(10);
        }
        assertTrue(lowest >= 80);
        assertTrue(rose);
        boolean shown = (Boolean) get("game.Menu.instance.textVisible");
        // Blinking means the text must flip away from its current visibility and then back.
        assertTrue(waitFor("game.Menu.instance.textVisible", !shown, 1500));
        assertTrue(waitFor("game.Menu.instance.textVisible", shown, 1500));
    }

    @Test
    public void b_numberKeyShowsTitleAndDownUpWalkThePointer() throws Exception {
        key('7');
        assertTrue(waitFor("game.Menu.instance.state", 3, 2000));
        assertTrue(waitFor("game.Menu.instance.hud.visible", true, 1000));
        assertEquals(2, get("game.Menu.instance.hud.x"));
        // the pointer idles around the first option, at 42 and right of it
        int x = (Integer) call(get("game.Menu.instance.rick"), "getX");
        assertTrue(x >= 42 && x <= 60);

        key(DOWN);
        assertTrue(until(() -> call(get("game.Menu.instance.rick"), "getX").equals(82)
            && get("game.Menu.instance.phase").equals(0), 5000));
        assertEquals(2, get("game.Menu.instance.stage"));
        key(UP);
        assertTrue(until(() -> call(get("game.Menu.instance.rick"), "getX").equals(42)
            && get("game.Menu.instance.phase").equals(0), 5000));
        assertEquals(0, get("game.Menu.instance.stage"));
    }

    @Test
    public void c_selectOnTheSecondOptionEndsTheMidlet() throws Exception {
        // Starts from stage 0, where the previous test left the pointer, so DOWN reaches stage 2.
        key(DOWN);
        assertTrue(waitFor("game.Menu.instance.stage", 2, 5000));
        key(SELECT);
        assertTrue(until(() -> !game(), 5000));
    }
}
