/*
 * Checks the rules that play rests on by calling into the game's own classes inside the running
 * emulator. Most of the work runs through serially, on the display thread between two ticks, so it
 * sees the game at rest. The helpers set fields and build game objects by reflection through the
 * MIDlet's class loader, so the tests never link against the game's classes. Tests that change
 * shared state put it back: the settings test saves the default keys again, and the room tests
 * reload room 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked inside the running game between two of its ticks. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        newGame();
    }

    /**
     * A Class target sets a static field, any other target the named field of that object,
     * searched up the superclass chain by Phone.field.
     */
    static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
    }

    /**
     * Takes the first public constructor whose parameter count matches; parameter types are not
     * compared, so of two overloads with equal counts the one getConstructors lists first is used.
     */
    static Object make(String type, Object... args) throws Exception {
        for (java.lang.reflect.Constructor c : type(type).getConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type);
    }

    static byte[] settingsRecord() throws Exception {
        // Opened without create, so this throws if the settings store was never written.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    @Test
    public void settingsRecordIsAFlagByteThenNineKeyCodes() throws Exception {
        final Object game = get("game.Game.instance");
        final Object screen = get("game.MenuScreen.instance");
        final byte[][] saved = new byte[1][];
        serially(() -> {
            set(game, "musicOn", false);
            call(screen, "saveSettings");
            saved[0] = settingsRecord();
        });
        // 37 bytes: one flag byte, then nine ints of four bytes each.
        assertEquals(37, saved[0].length);
        // Music off with sound on gives flag 2; the read-back below shows flag 1 meaning music on,
        // sound off.
        assertEquals(2, saved[0][0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved[0], 1, 36));
        // The default keys in the order left, right, up, down, fire, bomb, left creep, right
        // creep, each stored as 33024 plus its character, then menu as 33024 + '5'.
        for (char key : "46281379".toCharArray()) {
            assertEquals(33024 + key, in.readInt());
        }
        assertEquals(33024 + '5', in.readInt());

        // a record with Music on, Sound off and keys 1..9 is read back in the same order
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        for (int i = 1; i <= 9; i++) {
            out.writeInt(i);
        }
        serially(() -> {
            RecordStore.deleteRecordStore("settings");
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
            call(screen, "loadSettings");
        });
        // The nine ints land in the same order, so 1 is the left key, 5 fire and 9 menu.
        assertEquals(true, get("game.Game.instance.musicOn"));
        assertEquals(false, get("game.Game.instance.soundOn"));
        assertEquals(1, get("game.MenuScreen.leftKeyCode"));
        assertEquals(5, get("game.MenuScreen.fireKeyCode"));
        assertEquals(9, get("game.MenuScreen.menuKeyCode"));
        // Writes the default keys and both sound flags back so later tests and starts read them.
        serially(() -> {
            call(type("game.MenuScreen"), "initKeyCodes");
            set(game, "soundOn", true);
            call(screen, "saveSettings");
        });
    }

    @Test
    public void keyCodesOffsetPressedBy33024AndReleasedBy33280() throws Exception {
        Class screen = type("game.MenuScreen");
        // Pressed codes are 33024 plus the key and released ones 33280 plus the key; isKeyEvent
        // accepts only the pressed range, so a released code and 33024 - 6 are refused.
        assertEquals(true, call(screen, "isKeyEvent", 33024L + '2'));
        assertEquals(false, call(screen, "isKeyEvent", 33280L + '2'));
        assertEquals(false, call(screen, "isKeyEvent", 33024L - 6));
        // 2 is the up key, so its pressed code counts as up and only its released code as up
        // released.
        assertEquals(true, call(screen, "isUpKey", 33024L + '2'));
        assertEquals(true, call(screen, "isUpKeyReleased", 33280L + '2'));
        assertEquals(false, call(screen, "isUpKeyReleased", 33024L + '2'));
        assertEquals(true, call(screen, "isBombKey", 33024L + '3'));
    }

    @Test
    public void fadeNotifiesOnceOnItsEighteenthDrawAndLeavesTheStage() throws Exception {
        final Object room = get("game.Room.instance");
        final Object screen = get("game.MenuScreen.instance");
        final Object[] seen = new Object[3];
        serially(() -> {
            // The fade is placed at the front of the stage and drawn into an off-screen 176x208
            // image set as the menu screen's graphics.
            Object fade = make("game.FadeTransition", room);
            Object stage = get("game.Game.instance.stage");
            call(stage, "insertChild", fade, 0);
            set(screen, "g", Image.createImage(176, 208).getGraphics());
            // After seventeen draws the fade is still on the stage; the eighteenth removes it and
            // clears its target, so it can notify only once.
            for (int i = 0; i < 17; i++) {
                call(fade, "draw", new Object[] {null});
            }
            seen[0] = ((Vector) field(stage.getClass(), "children").get(stage)).contains(fade);
            call(fade, "draw", new Object[] {null});
            seen[1] = ((Vector) field(stage.getClass(), "children").get(stage)).contains(fade);
            seen[2] = field(fade.getClass(), "target").get(fade);
            set(screen, "g", null);
        });
        assertEquals(true, seen[0]);
        assertEquals(false, seen[1]);
        assertNull(seen[2]);
    }

    @Test
    public void spritesShowEveryFrameOfTheirTableAndWideTilesTheirOwnPixels() throws Exception {
        final Object[] seen = new Object[2];
        serially(() -> {
            // the sparkle's table has four entries, each shown in turn before it wraps
            Object sparkle = call(type("game.ResourceArchive"), "loadComplex", 35);
            String shown = "";
            for (int i = 0; i < 5; i++) {
                shown += call(sparkle, "getFrame");
                call(sparkle, "nextFrame");
            }
            seen[0] = shown;
            // one 16x8 tile numbered 2, whose pixels follow the 128 of tile 1
            short[] pixels = new short[256];
            // Only the second 128-pixel block is filled, so a coloured pixel can come only from
            // tile 2.
            java.util.Arrays.fill(pixels, 128, 256, (short) 0xF0F0);
            Object map = make("game.TileMap", 1, 1, new byte[] {0, 0, 0, 0, 0, 0, 0, 2}, 0, pixels, 0, 16, 8);
            Image image = Image.createImage(16, 8);
            call(map, "draw", call(type("com.nokia.mid.ui.DirectUtils"), "getDirectGraphics", image.getGraphics()));
            int[] rgb = new int[1];
            // The last pixel of the 16x8 tile, read at 15, 7 and masked to its RGB bits, must come
            // out as 0x00FF00.
            image.getRGB(rgb, 0, 1, 15, 7, 1, 1);
            seen[1] = rgb[0] & 0xFFFFFF;
        });
        assertEquals("01230", seen[0]);
        assertEquals(0x00FF00, seen[1]);
    }

    @Test
    public void registryCopyQueuesTheActiveSetUnstopped() throws Exception {
        final Object[] seen = new Object[3];
        serially(() -> {
            Object registry = get("game.Game.instance.registry");
            // copy must give a registry that is not stopped and queues as many items as the
            // registry's snapshot, which holds two here.
            Object copy = call(registry, "copy");
            seen[0] = field(copy.getClass(), "stopped").get(copy);
            seen[1] = ((Vector) field(copy.getClass(), "items").get(copy)).size();
            seen[2] = ((Object[]) field(registry.getClass(), "snapshot").get(registry)).length;
        });
        assertEquals(false, seen[0]);
        assertEquals(2, seen[2]);
        assertEquals(seen[2], seen[1]);
    }

    @Test
    public void actorsEngageByTheirBoxAndOnlyFlaggedOnesHarmOrKill() throws Exception {
        loadRoom(1, 6, 6, 6);
        // three walkers have empty boxes and engage at once; the darts wait for the player
        assertEquals(3, engaged(38) + engaged(39));
        assertEquals(0, engaged(47));
        final Object view = get("game.GameView.instance");
        // Placing the player at 150, 100 enters the dart's box, so exactly one type 47 actor
        // engages.
        serially(() -> call(view, "follow", 150, 100));
        assertEquals(1, engaged(47));

        final Object[] seen = new Object[5];
        serially(() -> {
            Object player = get("game.GameStateMachine.instance.sprite");
            Vector actors = (Vector) get("game.GameView.instance.actors");
            Object walker = null;
            Object other = null;
            for (Object a : actors) {
                int t = field(a.getClass(), "typeId").getInt(a);
                if (t == 38 || t == 39) {
                    if (walker == null) {
                        walker = a;
                    } else {
                        other = a;
                    }
                }
            }
            Object walkerSprite = field(walker.getClass(), "sprite").get(walker);
            Object otherSprite = field(other.getClass(), "sprite").get(other);
            // Both walkers are moved onto the player's start position, so every overlap test below
            // hits.
            call(walkerSprite, "moveTo", 8, 74);
            call(otherSprite, "moveTo", 8, 74);
            // An active, visible walker on the player harms it; walkers are not dirty, so
            // findColliding from one finds none, and once both are inactive the player is not
            // harmed.
            seen[0] = call(view, "getActorAt", player);
            seen[1] = call(view, "findColliding", walkerSprite);
            set(walker, "active", false);
            set(other, "active", false);
            seen[2] = call(view, "getActorAt", player);
            // A kind 1 actor at 8, 74 with no box is a bullet; added through addActor it must be
            // found as the dirty actor over the walker, and after remove nothing is.
            Object bullet = make("game.Actor", 1, 8, 74, 1, null);
            call(view, "addActor", bullet);
            seen[3] = call(view, "findColliding", walkerSprite) == bullet;
            call(view, "remove", bullet);
            seen[4] = call(view, "findColliding", walkerSprite);
        });
        // a walker on the player harms it; walkers don't kill each other; a bullet kills them
        assertNotNull(seen[0]);
        assertNull(seen[1]);
        assertNull(seen[2]);
        assertEquals(true, seen[3]);
        assertNull(seen[4]);
        // Room 0 is loaded again so the moved walkers do not reach later tests.
        loadRoom(0, 6, 6, 6);
    }

    @Test
    public void aBlastInABlocksBoxOpensItsPassage() throws Exception {
        loadRoom(12, 6, 6, 6);
        final Object view = get("game.GameView.instance");
        final Object page = get("game.Room.instance.currentPage");
        final Object[] slots = new Object[2];
        serially(() -> {
            // the player in the top left corner engages both blocks of room 12
            call(view, "follow", 8, -2);
            // The sixth room actor in load order is the block this test updates.
            Object block = ((Object[]) field(view.getClass(), "roomActors").get(view))[5];
            // A kind 129 actor at 132, 460 is placed in the block's box and marked dirty; one
            // update of the block must then set page entries 34 and 35 to slots 4 and 1.
            Object dynamite = make("game.Actor", 129, 132, 460, 1, null);
            call(view, "addActor", dynamite);
            set(dynamite, "dirty", true);
            call(block, "update", 0L);
            slots[0] = field(call(page, "getEntry", 34).getClass(), "slot").get(call(page, "getEntry", 34));
            slots[1] = field(call(page, "getEntry", 35).getClass(), "slot").get(call(page, "getEntry", 35));
        });
        assertEquals(4, slots[0]);
        assertEquals(1, slots[1]);
        loadRoom(0, 6, 6, 6);
    }

    @Test
    public void afterADeathOnlyBulletAndDynamitePickupsReturn() throws Exception {
        // Rooms 1 and 5 each have a spawner; its first pickup is hidden, then state 13 is sent,
        // and only room 5's dynamite pickup must show again.
        for (final int room : new int[] {1, 5}) {
            loadRoom(room, 6, 6, 6);
            final Object[] pickups = (Object[]) get("game.EnemySpawner.instance.sprites");
            final Object spawner = get("game.EnemySpawner.instance");
            serially(() -> {
                call(pickups[0], "setVisible", false);
                call(spawner, "changeState", 13);
            });
            // room 1 holds a life (frame 0), room 5 dynamite (frame 2)
            assertEquals(room == 5, call(pickups[0], "isVisible"));
        }
    }

    @Test
    public void archiveResetDropsTheCachedEntryAndWithTheFlagItsPixels() throws Exception {
        final Class archive = type("game.ResourceArchive");
        final Object[] seen = new Object[4];
        serially(() -> {
            // byteChunks caches archive entries by index; byte 4 of entry 44 gives the index of
            // the entry holding its pixels.
            byte[][] bytes = (byte[][]) field(archive, "byteChunks").get(null);
            call(archive, "loadComplex", 44);
            int pixels = bytes[44][4] & 255;
            // Without the flag only entry 44 is dropped and its pixel entry stays cached; with the
            // flag both are dropped.
            call(archive, "reset", 44, false);
            seen[0] = bytes[44];
            seen[1] = bytes[pixels];
            call(archive, "loadComplex", 44);
            call(archive, "reset", 44, true);
            seen[2] = bytes[44];
            seen[3] = bytes[pixels];
        });
        assertNull(seen[0]);
        assertNotNull(seen[1]);
        assertNull(seen[2]);
        assertNull(seen[3]);
    }
}
