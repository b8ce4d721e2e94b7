package game;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;

public class SceneManager {
    public static final int SCENE_GAME = 3;
    public static final int SCENE_LOADING = 5;
    public static final int SCENE_MENU = 1;
    public static final int SCENE_OVER = 6;
    public static final int SCENE_PAUSE = 4;
    public static final int SCENE_QUIT = 2;
    public static byte soundState = 0;

    /**
     * Any Exception inside is caught and dropped, so a failed step leaves the scene half set up.
     */
    public static void showScene(int scene) {
        try {
            Game.EntityRegistry behaviors = Game.instance.registry;
            if (Room.instance == null) {
                new Room();
            }
            switch (scene) {
                case SCENE_MENU /* 1 */:
                    MenuScreen.instance.beginLoading();
                    MenuScreen.instance.setStateAndRepaint(5);
                    Room.instance.changeState(100);
                    behaviors.add(new Menu().changeState(0).changeState(1));
                    MenuScreen.instance.setStateAndRepaint(0);
                    return;
                case SCENE_QUIT /* 2 */:
                    MenuScreen.instance.setStateAndRepaint(-1);
                    Game.instance.registry.stop();
                    try {
                        MenuScreen.instance.shutdown();
                    } catch (Exception e) {
                    }
                    MenuScreen.instance.exit();
                    return;
                case SCENE_GAME /* 3 */:
                    MenuScreen.instance.beginLoading();
                    MenuScreen.instance.setStateAndRepaint(5);
                    Room.instance.changeState(102);
                    new GameStateMachine().changeState(0);
                    new GameView().changeState(0);
                    break;
                // Both this case and SCENE_GAME fall out of the switch. For pause, the current
                // room is torn down and set up again below.
                case SCENE_PAUSE /* 4 */:
                    break;
                case SCENE_LOADING /* 5 */:
                    MenuScreen.instance.setStateAndRepaint(5);
                    Game.instance.registry.stop();
                    // Queued with callSerially so it runs on the display thread after pending
                    // events. The player is detached (2) and placed again (1) for the next room.
                    Runnable nextRoom = new Runnable() {
                        public void run() {
                            GameStateMachine.instance.changeState(2).changeState(1);
                            Room.instance.changeState(104);
                            GameView.instance.changeState(13);
                            MenuScreen.instance.setStateAndRepaint(3);
                            Game.instance.restartGame();
                        }
                    };
                    Display.getDisplay(Game.instance).callSerially(nextRoom);
                    return;
                case SCENE_OVER /* 6 */:
                    if (Room.instance.isExtended() && Room.instance.getCounter(2) > 0) {
                        try {
                            if (Game.instance.musicOn) {
                                new Sound(ResourceArchive.getBytes(0), 1).play(1);
                                // sleep blocks the calling thread while the sound plays. If
                                // creating or playing the sound throws, the wait is skipped.
                                Thread.sleep(7000L);
                            } else {
                                Thread.sleep(3000L);
                            }
                        } catch (Throwable e) {
                        }
                    } else {
                        try {
                            if (Game.instance.musicOn && MenuScreen.instance.getState() != 5) {
                                new Sound(ResourceArchive.getBytes(1), 1).play(1);
                                Thread.sleep(5000L);
                            } else {
                                Thread.sleep(3000L);
                            }
                        } catch (Throwable e) {
                        }
                    }
                    Room.instance.changeState(101);
                    behaviors.add(new Menu().changeState(0).changeState(1));
                    Menu.instance.changeState(100);
                    MenuScreen.instance.setState(1);
                    return;
                default:
                    return;
            }
            if (scene == SCENE_PAUSE) {
                OffscreenRenderer.instance.dispose();
                MenuScreen.instance.setStateAndRepaint(5);
                GameStateMachine.instance.changeState(2);
                GameView.instance.changeState(2);
            }
            Room.instance.changeState(103);
            behaviors.add(GameStateMachine.instance.changeState(1));
            behaviors.add(GameView.instance.changeState(12));
            MenuScreen.instance.setStateAndRepaint(3);
        } catch (Exception e) {
        }
    }

    public static void handleAction(int value) {
        switch (value) {
            case SCENE_MENU /* 1 */:
                MenuScreen.instance.setStateAndRepaint(5);
                Menu.instance.changeState(2).changeState(3);
                return;
            case SCENE_QUIT /* 2 */:
                MenuScreen.instance.resetMenus();
                return;
            case SCENE_GAME /* 3 */:
                OffscreenRenderer.instance.dispose();
                // Detach (2) must precede release (3), which nulls the sprites and clears
                // instance.
                GameStateMachine.instance.changeState(2).changeState(3);
                GameView.instance.changeState(2).changeState(3);
                return;
            default:
                return;
        }
    }
}
