/*
 * Moves the game between the menu, play, next-room, restart, game-over and quit scenes. It does
 * this by driving changeState on the singleton Room, Menu, GameStateMachine and GameView objects,
 * and by setting the MenuScreen state. showScene builds each scene, and handleAction advances or
 * tears down the current one. Scene ids not listed do nothing. Any Exception in showScene is
 * swallowed, so a failing step leaves the rest of that scene unrun.
 */
package game;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;

public class SceneManager {
    public static final int SCENE_GAME = 3;
    public static final int SCENE_RESTART = 5;
    public static final int SCENE_MENU = 1;
    public static final int SCENE_OVER = 6;
    public static final int SCENE_NEXT_ROOM = 4;
    public static final int SCENE_QUIT = 2;
    public static byte soundState = 0;

    public static void showScene(int scene) {
        try {
            Game.EntityRegistry behaviors = Game.instance.registry;
            // Every scene uses Room.instance, so a Room is built when none exists.
            if (Room.instance == null) {
                new Room();
            }
            switch (scene) {
                case SCENE_MENU /* 1 */:
                    MenuScreen.instance.beginLoading();
                    MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
                    Room.instance.changeState(Room.STATE_INIT);
                    behaviors.add(new Menu().changeState(Menu.STATE_IDLE).changeState(Menu.STATE_TEXT));
                    MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_PLAY);
                    return;
                case SCENE_QUIT /* 2 */:
                    MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_NONE);
                    Game.instance.registry.stop();
                    try {
                        MenuScreen.instance.shutdown();
                    } catch (Exception e) {
                    }
                    MenuScreen.instance.exit();
                    return;
                case SCENE_GAME /* 3 */:
                    MenuScreen.instance.beginLoading();
                    MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
                    Room.instance.changeState(Room.STATE_PREPARE);
                    // GameStateMachine's constructor sets the static instance that the shared tail
                    // below uses. changeState(0) loads the sprites that state 1 needs.
                    new GameStateMachine().changeState(0);
                    new GameView().changeState(0);
                    break;
                // Both this case and SCENE_GAME fall out of the switch. For the next room, the current
                // room is torn down and set up again below.
                case SCENE_NEXT_ROOM /* 4 */:
                    break;
                case SCENE_RESTART /* 5 */:
                    MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
                    Game.instance.registry.stop();
                    // The respawn runs later on the display thread through callSerially, after the
                    // registry is stopped, while showScene returns at once. It removes and
                    // respawns the player, resumes the room, sets the view and screen states, and
                    // then calls Game.restartGame.
                    Runnable nextRoom = new Runnable() {
                        public void run() {
                            GameStateMachine.instance.changeState(2).changeState(1);
                            Room.instance.changeState(Room.STATE_RESUME);
                            GameView.instance.changeState(13);
                            MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_MAP);
                            Game.instance.restartGame();
                        }
                    };
                    Display.getDisplay(Game.instance).callSerially(nextRoom);
                    return;
                case SCENE_OVER /* 6 */:
                    // When Room.isExtended() is true and counter 2 is above zero, this plays
                    // archive sound 0 and waits 7 s. Otherwise it plays sound 1 and waits 5 s, or
                    // waits silently for 3 s when music is off or the screen is loading. The
                    // sleeps block the calling thread, and a Sound failure skips its wait because
                    // both share one try.
                    if (Room.instance.isExtended() && Room.instance.getCounter(2) > 0) {
                        try {
                            if (Game.instance.musicOn) {
                                new Sound(ResourceArchive.getBytes(0), 1).play(1);
                                Thread.sleep(7000L);
                            } else {
                                Thread.sleep(3000L);
                            }
                        } catch (Throwable e) {
                        }
                    } else {
                        try {
                            if (Game.instance.musicOn && MenuScreen.instance.getState() != MenuScreen.STATE_LOADING) {
                                new Sound(ResourceArchive.getBytes(1), 1).play(1);
                                Thread.sleep(5000L);
                            } else {
                                Thread.sleep(3000L);
                            }
                        } catch (Throwable e) {
                        }
                    }
                    Room.instance.changeState(Room.STATE_UNLOAD);
                    behaviors.add(new Menu().changeState(Menu.STATE_IDLE).changeState(Menu.STATE_TEXT));
                    Menu.instance.changeState(Menu.STATE_RESTART);
                    // Uses setState without a repaint, unlike the other scenes.
                    MenuScreen.instance.setState(MenuScreen.STATE_PLAY_ALT);
                    return;
                default:
                    return;
            }
            // Only the next-room path tears down the current player and view first. Both paths
            // then share the set-up below.
            if (scene == SCENE_NEXT_ROOM) {
                OffscreenRenderer.instance.dispose();
                MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
                GameStateMachine.instance.changeState(2);
                GameView.instance.changeState(2);
            }
            Room.instance.changeState(Room.STATE_START);
            // changeState(1) spawns the player in state 3, and the returned object is registered.
            // The view is registered the same way with state 12.
            behaviors.add(GameStateMachine.instance.changeState(1));
            behaviors.add(GameView.instance.changeState(12));
            MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_MAP);
        } catch (Exception e) {
        }
    }

    public static void handleAction(int value) {
        switch (value) {
            case SCENE_MENU /* 1 */:
                MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
                Menu.instance.changeState(Menu.STATE_FLY).changeState(Menu.STATE_LAND);
                return;
            case SCENE_QUIT /* 2 */:
                MenuScreen.instance.resetMenus();
                return;
            case SCENE_GAME /* 3 */:
                OffscreenRenderer.instance.dispose();
                // Removes the player's sprites (2), then releases its archives and instance (3),
                // and gives the view the same pair. GameStateMachine calls this with SCENE_GAME
                // when it leaves the game.
                GameStateMachine.instance.changeState(2).changeState(3);
                GameView.instance.changeState(2).changeState(3);
                return;
            default:
                return;
        }
    }
}
