/*
 * Plays the running game through its keys and checks the outcome in its objects, read by
 * reflection through Phone. Each test first loads a room with chosen counters through loadRoom, so
 * it does not depend on where the previous test left the player. The game is started once for the
 * class. Tests that end it, by losing the last life or finishing the mission, call newGame again
 * so the tests after them find the game in play.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of a running game, each from a room loaded as Load level loads it. */
public class PlayTest {
    /**
     * One game for every test; newGame brings it from the intro to room 0.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        newGame();
    }

    @Test
    public void newGameStartsRoomZeroWithFullHud() throws Exception {
        loadRoom(0, 6, 6, 6);
        assertEquals(0, get("game.Room.instance.roomType"));
        // 8, 74 is the player's start position in a loaded room; the restart and room-change tests
        // expect it too.
        assertEquals(8, x());
        assertEquals(74, y());
        for (int id = 0; id < 3; id++) {
            assertEquals(6, counter(id));
        }
        // HUD: 6 bullets from cell 0, 6 dynamite from cell 8, 6 lives from cell 16
        byte[][] hud = (byte[][]) get("game.Room.instance.hudPage.tiles");
        assertEquals(4, hud[5][0]);
        assertEquals(1, hud[6][0]);
        assertEquals(3, hud[13][0]);
        assertEquals(2, hud[21][0]);
    }

    @Test
    public void walkScrollFallLandCrawlRiseAndClimb() throws Exception {
        loadRoom(5, 6, 6, 6);
        press(RIGHT);
        // The view scrolls once the player is past x 60, which shows as a negative offsetX.
        assertTrue(until(() -> x() > 60 && (Integer) get("game.Room.instance.offsetX") < 0, 3000));
        release(RIGHT);
        // off the upper floor's end at 140 onto the lower floor, 40 px down
        press(RIGHT);
        assertTrue(until(() -> x() > 150, 3000));
        release(RIGHT);
        // Landing is when y settles at 114 with the state back at 3.
        assertTrue(until(() -> y() == 114 && get("game.GameStateMachine.instance.state").equals(3), 2000));

        // Key 9 is right creep in the default keys; it flips the player and shows the shadow
        // sprite.
        press('9');
        assertTrue(until(() -> (Boolean) get("game.GameStateMachine.instance.flipped"), 1000));
        assertTrue((Boolean) call(get("game.GameStateMachine.instance.shadowSprite"), "isVisible"));
        release('9');

        // A short press of 2, the up key, lifts the player above y 100 before it falls back to
        // 114.
        hold('2', 150);
        assertTrue(until(() -> y() < 100, 1000));
        assertTrue(until(() -> y() == 114 && get("game.GameStateMachine.instance.state").equals(3), 3000));

        // In room 7 holding up climbs; x staying at 8 shows the climb is straight up.
        loadRoom(7, 6, 6, 6);
        press('2');
        assertTrue(until(() -> y() < 500, 3000));
        release('2');
        assertEquals(8, x());
    }

    @Test
    public void shootingCountsDownAndKillsTheEnemy() throws Exception {
        loadRoom(8, 6, 6, 6);
        // Room 8 loads with one engaged type 38 actor; firing adds a type 37 actor and must leave
        // no type 38 actor engaged.
        assertEquals(1, engaged(38));
        key('1');
        assertEquals(5, counter(0));
        assertTrue(until(() -> engaged(37) == 1, 1000));
        assertTrue(until(() -> engaged(38) == 0, 3000));

        // With no bullets, key 1 must neither count below zero nor make a type 37 actor.
        loadRoom(8, 0, 6, 6);
        key('1');
        Thread.sleep(200);
        assertEquals(0, counter(0));
        assertEquals(0, engaged(37));
    }

    @Test
    public void dynamiteCountsDownAndItsBlastKillsThePlayerNearIt() throws Exception {
        loadRoom(2, 6, 6, 6);
        // Key 3 throws dynamite, which shows as one engaged type 33 actor.
        key('3');
        assertEquals(5, counter(1));
        assertEquals(1, engaged(33));
        // the stick slides left from the player; follow it and stay there
        hold(LEFT, 750);
        // State 4 is entered when the blast reaches the player, and the life counter then drops
        // from 6 to 5.
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(4), 3000));
        assertTrue(until(() -> counter(2) == 5, 5000));
    }

    @Test
    public void trapsAndEnemiesEngageMoveAndKill() throws Exception {
        loadRoom(0, 6, 6, 6);
        // The type 31 actor stays unengaged until the player enters its box.
        assertEquals(1, engaged(38));
        assertEquals(0, engaged(31));
        // the boulder engages when the player walks into its box
        press(RIGHT);
        assertTrue(until(() -> engaged(31) == 1, 3000));
        release(RIGHT);

        loadRoom(6, 6, 6, 6);
        press(RIGHT);
        // In room 6, walking right reaches state 4 before the player passes x 108.
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(4), 3000));
        release(RIGHT);
        assertTrue(x() < 108);
    }

    @Test
    public void deathRestartsTheRoomAndTheLastLifeEndsTheGame() throws Exception {
        // Two lives: the first death restarts the room and the second ends the game.
        loadRoom(6, 6, 6, 2);
        key('1');
        key('3');
        assertEquals(5, counter(0));
        // Kept to show that a restart builds new actors instead of reusing the old ones.
        Object firstActor = ((java.util.Vector) get("game.GameView.instance.actors")).get(0);
        press(RIGHT);
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(4), 6000));
        release(RIGHT);
        // The restart puts the player back at 8, 74 and restores the bullet and dynamite spent
        // before the death, while lives stay one lower.
        assertTrue(until(() -> counter(2) == 1 && get("game.GameStateMachine.instance.state").equals(3), 6000));
        assertEquals(8, x());
        assertEquals(74, y());
        assertEquals(6, counter(0));
        assertEquals(6, counter(1));
        assertNotSame(firstActor, ((java.util.Vector) get("game.GameView.instance.actors")).get(0));

        press(RIGHT);
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(4), 6000));
        release(RIGHT);
        // MenuScreen state 10 follows the last death and then the title menu, so newGame is needed
        // for later tests.
        assertTrue(waitFor("game.MenuScreen.state", 10, 6000));
        assertTrue(waitFor("game.Menu.instance.state", 3, 12000));
        newGame();
    }

    @Test
    public void pickupAddsDynamiteWithASparkleAndReturnsAfterDeath() throws Exception {
        // With no dynamite, walking over the room 5 pickup must bring the count to 6.
        loadRoom(5, 6, 0, 6);
        press(RIGHT);
        assertTrue(until(() -> counter(1) == 6, 4000));
        release(RIGHT);
        // The spawner's first sparkle is shown and its pickup hidden once it is taken.
        Object[] sparkles = (Object[]) get("game.EnemySpawner.instance.shadows");
        Object[] pickups = (Object[]) get("game.EnemySpawner.instance.sprites");
        assertTrue((Boolean) call(sparkles[0], "isVisible"));
        assertFalse((Boolean) call(pickups[0], "isVisible"));

        // a stick thrown ahead, followed until it goes off
        assertTrue(waitFor("game.GameStateMachine.instance.state", 3, 2000));
        key('3');
        hold(RIGHT, 750);
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(4), 4000));
        assertTrue(until(() -> get("game.GameStateMachine.instance.state").equals(3), 6000));
        // After the death the pickup is shown again.
        assertTrue((Boolean) call(pickups[0], "isVisible"));
    }

    @Test
    public void leavingByTheExitEntersTheNextRoomAndRoomTwelveEndsTheMission() throws Exception {
        loadRoom(0, 6, 6, 6);
        press(RIGHT);
        // the player walks on out of the room under one fade
        assertTrue(waitFor("game.GameStateMachine.instance.state", 5, 8000));
        Thread.sleep(300);
        int fades = 0;
        for (Object child : ((java.util.Vector) get("game.Game.instance.stage.children")).toArray()) {
            fades += child.getClass().getName().equals("game.FadeTransition") ? 1 : 0;
        }
        assertEquals(1, fades);
        // Leaving room 0 enters the room of type 1.
        assertTrue(waitFor("game.Room.instance.roomType", 1, 8000));
        release(RIGHT);
        assertTrue(waitFor("game.GameStateMachine.instance.state", 3, 5000));
        assertEquals(8, x());
        assertEquals(74, y());
        // the boulder that followed does not catch the player at the exit
        assertEquals(6, counter(2));

        loadRoom(12, 6, 6, 6);
        press(RIGHT);
        // In room 12 walking right ends the mission: MenuScreen state 11, then the title.
        assertTrue(waitFor("game.MenuScreen.state", 11, 5000));
        release(RIGHT);
        assertTrue(waitFor("game.Menu.instance.state", 3, 15000));
        newGame();
    }
}
