/*
 * Drives the options list opened during play through six tests that share one game, started once
 * for the class. The letter prefixes and NAME_ASCENDING fix the run order, because each test
 * begins from whatever screen the test before it left. Entries are picked by index through
 * Phone.choose: 0 loads a level, 1 saves it, 2 opens Settings, 3 defines keys, 4 shows Help and 5
 * exits to the menu. The last test quits the game and starts it again on the same record stores.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options list that key 5 opens during play, in order: the last test restarts the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    /** left, right, up, down, fire, bomb, left creep, right creep, menu: left and right swapped */
    static final String SWAPPED = "642813795";

    /**
     * Runs once: a new record-store folder, then the intro skipped up to room 0, so the first test
     * starts in play.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        newGame();
    }

    /**
     * Sends the menu screen's own back command, read from its static instance, to the current
     * screen.
     */
    static void back() throws Exception {
        command((Command) get("game.MenuScreen.instance.backCommand"));
    }

    /**
     * True once the game's menu screen is shown again with state 3, the value every test here
     * takes as play resumed; gives up after five seconds.
     */
    static boolean playing() throws Exception {
        return until(() -> current().getClass().getName().equals("game.MenuScreen")
            && get("game.MenuScreen.state").equals(3), 5000);
    }

    /**
     * Opens entry 3 and types one key per control in the order SWAPPED documents, so keys needs at
     * least nine characters; the options list must be back within two seconds of the ninth key.
     */
    static void defineKeys(String keys) throws Exception {
        choose(3);
        assertTrue(until(() -> current().getClass().getName().equals("game.KeyConfigCanvas"), 2000));
        for (int i = 0; i < 9; i++) {
            key(keys.charAt(i));
        }
        assertTrue(until(() -> current() instanceof List, 2000));
    }

    @Test
    public void a_optionsListSixEntriesAndBackResumesWhereItWas() throws Exception {
        // Walking right first gives x a value to compare later movement against.
        hold(RIGHT, 400);
        int x = x();
        List list = options();
        assertEquals(6, list.size());
        assertEquals("Load level", list.getString(0));
        assertEquals("Exit to menu", list.getString(5));
        // Opening the list stops the game's registry, which is why x must still be the same after
        // back.
        assertTrue((Boolean) get("game.Game.instance.registry.stopped"));
        back();
        assertTrue(playing());
        assertEquals(x, x());
        hold(RIGHT, 300);
        assertTrue(x() > x);
    }

    @Test
    public void b_saveThenLoadBringsBackTheRoomAndItsCounters() throws Exception {
        // The save must keep room 3 with 2 bullets, 4 dynamite and 5 lives.
        loadRoom(3, 2, 4, 5);
        choose(1);
        assertTrue(until(() -> current() instanceof Alert, 2000));
        assertEquals("Level information saved", ((Alert) current()).getString());
        assertTrue(until(() -> current() instanceof List, 5000));
        back();
        assertTrue(playing());
        // Firing spends a bullet, so the live counters now differ from the saved ones and the load
        // has something to restore.
        key('1');
        assertEquals(1, counter(0));
        // walk off room 3's floor and drop straight out of the room
        press(RIGHT);
        assertTrue(waitFor("game.GameStateMachine.instance.state", 2, 5000));
        release(RIGHT);
        // Falling out of room 3 leads to room 4, back in state 3.
        assertTrue(waitFor("game.Room.instance.roomType", 4, 8000));
        assertTrue(waitFor("game.GameStateMachine.instance.state", 3, 5000));

        // Load level must bring back room 3 and the saved counters 2, 4 and 5, not the spent
        // bullet or room 4.
        choose(0);
        assertTrue(waitFor("game.Room.instance.roomType", 3, 5000));
        assertTrue(playing());
        assertEquals(2, counter(0));
        assertEquals(4, counter(1));
        assertEquals(5, counter(2));
    }

    @Test
    public void c_helpShowsTheTextAndBackReturnsToTheList() throws Exception {
        choose(4);
        assertTrue(until(() -> current() instanceof Form && ((Form) current()).getTitle().equals("Help"), 2000));
        assertTrue(((Form) current()).size() > 0);
        back();
        assertTrue(until(() -> current() instanceof List, 2000));
        back();
        assertTrue(playing());
    }

    @Test
    public void d_definedKeysDriveThePlayerAndDefaultRestoresThem() throws Exception {
        // With left and right swapped, key 4 must now move the player right.
        defineKeys(SWAPPED);
        back();
        assertTrue(playing());
        int x = x();
        hold('4', 300);
        assertTrue(x() > x);

        choose(3);
        assertTrue(until(() -> current().getClass().getName().equals("game.KeyConfigCanvas"), 2000));
        // A new Command labelled Default is sent to the key canvas to restore the default keys.
        command(new Command("Default", Command.OK, 1));
        assertTrue(until(() -> current() instanceof List, 2000));
        // Key codes are kept as 33024 plus the key character, so the restored right key is 33024 +
        // '6'.
        assertEquals(33024 + '6', get("game.MenuScreen.rightKeyCode"));
        back();
        assertTrue(playing());
        x = x();
        hold('6', 300);
        assertTrue(x() > x);
    }

    @Test
    public void e_exitToMenuReturnsToTheTitle() throws Exception {
        // Exit to menu releases the view, so GameView.instance becomes null and the title menu
        // reaches state 3.
        choose(5);
        assertTrue(waitFor("game.Menu.instance.state", 3, 10000));
        assertEquals(1, get("game.MenuScreen.state"));
        assertNull(get("game.GameView.instance"));
    }

    @Test
    public void f_settingsAndDefinedKeysAreLoadedAtTheNextStart() throws Exception {
        // The previous test left the game at the title, so a new game is needed before the options
        // list can open.
        newGame();
        choose(2);
        assertTrue(until(() -> current() instanceof Form && ((Form) current()).getTitle().equals("Settings"), 2000));
        ChoiceGroup boxes = (ChoiceGroup) ((Form) current()).get(0);
        assertTrue(boxes.isSelected(0));
        // Clearing the first box turns music off once the form is left.
        boxes.setSelectedIndex(0, false);
        back();
        assertTrue(until(() -> current() instanceof List, 2000));
        assertFalse((Boolean) get("game.Game.instance.musicOn"));
        defineKeys(SWAPPED);

        // Exit to menu, then Quit on the title, then start again
        choose(5);
        assertTrue(waitFor("game.Menu.instance.state", 3, 10000));
        // Down then select picks Quit on the title; game() turns false once the MIDlet is no
        // longer running.
        key(DOWN);
        assertTrue(waitFor("game.Menu.instance.stage", 2, 5000));
        key(SELECT);
        assertTrue(until(() -> !game(), 5000));
        // restart keeps the same user.home, so the stored settings and keys must be read back:
        // music still off, sound on, left and right still swapped.
        restart();
        assertFalse((Boolean) get("game.Game.instance.musicOn"));
        assertTrue((Boolean) get("game.Game.instance.soundOn"));
        assertEquals(33024 + '4', get("game.MenuScreen.rightKeyCode"));
        assertEquals(33024 + '6', get("game.MenuScreen.leftKeyCode"));
    }
}
