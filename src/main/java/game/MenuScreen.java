/*
 * Runs the menu canvas and the option screens on a Nokia full-screen canvas. keyPressed and
 * keyReleased turn each key into a long code, 33024 plus the key when pressed and 33280 plus the
 * key when released. dispatchKey passes that code to Menu or GameStateMachine according to the
 * static state, while paint draws the screen for that state and paces frames to about 50 ms.
 * createMenus builds the options list, the settings form and the help form lazily and caches them
 * until menuBuilt is cleared. commandAction reads the current state to decide what each command
 * does and sends sub-screens back to the list. The music and sound flags and the nine key codes
 * persist in the "settings" record store in one fixed byte layout, and the "level" store holds one
 * saved room state.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Implements CommandListener for the lcdui screens it builds, and Runnable so that run can queue
 * itself again through callSerially.
 */
public class MenuScreen extends FullCanvas implements CommandListener,Runnable {

     
    // menu states
    public static final int STATE_NONE=-1;
    public static final int STATE_PLAY=0;
    public static final int STATE_PLAY_ALT=1;
    public static final int STATE_MAP=3;
    public static final int STATE_INTRO=4;
    public static final int STATE_LOADING=5;
    public static final int STATE_EXTRA=6;
    public static final int STATE_MENU=7;
    public static final int STATE_SETTINGS=8;
    public static final int STATE_HELP=9;
    public static final int STATE_GAME_OVER=10;
    public static final int STATE_VICTORY=11;    
    
    /**
     * Set to the most recently constructed screen; resumeGame works through it.
     */
    public static MenuScreen instance;
    
    /**
     * Static, so every instance shares one state even though setState writes it through this.
     * STATE_NONE paints a black screen.
     */
    private static int state = STATE_NONE;  

    /**
     * Cleared on entry to paint and set again at its end and by setState; a paint that starts
     * while it is false draws nothing.
     */
    private boolean needsRepaint = true;
            
    /**
     * Holds the Graphics passed to paint only while paint runs, and is null at other times.
     */
    public Graphics g;
    
    /**
     * Key codes are kept in pressed form, 33024 plus the raw key. The release form of each is that
     * value plus 256, which the Released checks test.
     */
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int upKeyCode;
    public static int downKeyCode;
    public static int leftCreepKeyCode;
    public static int rightCreepKeyCode;
    public static int fireKeyCode;  
    public static int bombKeyCode;
    public static int menuKeyCode;
    
    /**
     * Both commands are of type BACK. In STATE_MENU any command whose label is longer than one
     * character, as "Back" is, leaves the options list.
     */
    public Command backCommand = new Command("Back", Command.BACK, 1);
    public Command okCommand = new Command("OK", Command.BACK, 1);
    public boolean loaded;
   
    static {
        // Gives the key fields their defaults as soon as the class loads, before loadSettings can
        // replace them.
        initKeyCodes();
    }
    
    public MenuScreen() {
        instance = this;
    }
 
    /**
     * Loads the saved settings once; resetMenus clears the flag.
     */
    public void beginLoading() {
        // resetMenus sets loaded back to false, so the next call reads the record store again.
        if (!loaded) {
            loadSettings();
            loaded = true;
        }
    }

    public void exit() {
        Game.quit();
    }

    public void shutdown() {
        // Drops the cached menu screens and the loaded flag before clearing the resource archive.
        resetMenus();
        ResourceArchive.clearAll();
    }

    /**
     * Does not request a repaint; the screen changes at the next paint, for example the one that
     * run queues.
     */
    public void setState(int state) {
        this.state = state;
        needsRepaint = true;
    }

    public void setStateAndRepaint(int state) {
        this.state = state;
        needsRepaint = true;
        repaint();
    }    
    
    public int getState() {
        return state;
    }
    
    // released keys are offset by 256 from pressed keys
    protected void keyReleased(int key) {
        // Example: raw key 52 gives 33332 on release and 33076 on press.
        dispatchKey(33280 + key);
    }
    
    protected void keyPressed(int key) {
        dispatchKey(33024 + key);
    }
    

    /**
     * Repaints and puts itself back on the display's serial queue, so repaint requests keep coming
     * until the registry reports stopped. The menu key in STATE_MAP stops it.
     */
    public void run() {
        if (!Game.instance.registry.stopped) {
            repaint(); 
            Display.getDisplay(Game.instance).callSerially(this);
        }
    }

    private void dispatchKey(long keyCode) {
        // Keys are ignored while GameStateMachine reports a game in progress.
        if (GameStateMachine.isInGame()) return;
        // Only the pressed code matches here. The menu key's release goes on to normal dispatch.
        if (keyCode == menuKeyCode && state == STATE_MAP) {
            Game.instance.registry.stop();
            // Clearing menuBuilt makes createMenus rebuild the list, so its last entry reflects
            // whether a GameView is running now.
            menuBuilt = false;
            showOptions();
            return;
        }
        Behavior behavior = null;
        // Only the play states and the map state have a receiver, and it must also report
        // isEngaged; every other state drops the key.
        switch(state) {
            case STATE_PLAY:
            case STATE_PLAY_ALT:                 
                behavior = Menu.instance;
                break;
            case STATE_MAP:
                behavior = GameStateMachine.instance;
                break;
            default:
                break;
        }
        if (behavior != null && behavior.isEngaged()) {
            behavior.update(keyCode);
        }        
    }
    
    protected void paint(Graphics gx) {
        if (!needsRepaint) return;
        needsRepaint = false;
        
        long time = System.currentTimeMillis();
        g = gx;
        // Clips to the 176 by 208 screen that all the fixed coordinates below assume; x 88 is the
        // horizontal centre.
        gx.setClip(0, 0, 176, 208);
        // Advances the registry by zero ticks on each paint except while loading.
        if (Game.instance.registry != null && state != STATE_LOADING) Game.instance.registry.update(0L);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(gx);
        switch(state) {
        case STATE_MAP:
            Room.instance.paint(directGraphics);
            break;
        case STATE_NONE:
        case STATE_LOADING:
        case STATE_GAME_OVER:
        case STATE_VICTORY:
            // clear screen
            gx.setColor(0);
            gx.fillRect(0, 0, 176, 208);
            // STATE_NONE stops after the black fill; the other three states add centred white
            // text.
            if (state == STATE_NONE) break;
            gx.setColor(255, 255, 255);
            gx.setFont(Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (state == STATE_VICTORY) {
                gx.drawString("MISSION COMPLETE", 88,
                        114, Graphics.HCENTER | Graphics.TOP);
            } else if (state == STATE_GAME_OVER) {
                gx.drawString("GAME OVER", 88,
                        114, Graphics.HCENTER | Graphics.TOP);
            } else {
                gx.drawString("Loading....", 88,
                        104, Graphics.HCENTER | Graphics.TOP);
                gx.drawString("Please wait", 88,
                        120,
                        Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case STATE_EXTRA:
            break;
        case STATE_PLAY:
        case STATE_PLAY_ALT:
            // Room.instance.phase is used as the fill colour; resumeGame sets it to 0, which is
            // black.
            gx.setColor(Room.instance.phase);
            gx.fillRect(0, 0, 176, 208);
            Menu.instance.paint(gx);
            Game.instance.stage.paint(directGraphics,0,0);
            break;
        case STATE_INTRO:
            break;
        }
        // Sleeps for what remains of a 50 ms frame. If drawing took 20 ms, time becomes 30 and the
        // thread sleeps 30 ms; if it took 60 ms, time is -10 and there is no sleep.
        time = 50 + time - System.currentTimeMillis();
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }
        }
        
        // Restored so that the next paint runs; g is dropped so it is not used outside paint.
        needsRepaint = true;
        g = null;
    }
   
    public static boolean isKeyEvent(long key) {
        // Masks bits 8 to 15 and compares them with 0x81, since 33024 is 0x8100. Pressed codes for
        // raw keys 0 to 255 pass, and release codes, whose high part is 0x82, fail. Example: 33076
        // masks to 0x8100 and is true; 33332 masks to 0x8200 and is false.
        return (key & (0xFFL << 8)) == 33024L; 
    }
       
    /**
     * Each press test compares against the stored pressed code, so a release of the same key, 256
     * higher, never matches.
     */
    public static boolean isUpKey(long key) {
        return key == upKeyCode;
    }
    
    public static boolean isDownKey(long key) {
        return key == downKeyCode;
    }
    
    public static boolean isLeftKey(long key) {
        return key == leftKeyCode;
    }
    
    public static boolean isRightKey(long key) {
        return key == rightKeyCode;
    }
    
    public static boolean isLeftCreepKey(long key) {
        return key == leftCreepKeyCode;
    }
    
    public static boolean isRightCreepKey(long key) {
        return key == rightCreepKeyCode;
    }

    public static boolean isFireKey(long key) {
        return key == fireKeyCode;
    }
    
    public static boolean isBombKey(long key) {
        return key == bombKeyCode;
    }
       
    /**
     * Release tests add the 256 offset between the keyReleased and keyPressed bases.
     */
    public static boolean isUpKeyReleased(long key) {
        return key == upKeyCode + 256;
    }
    
    public static boolean isDownKeyReleased(long key) {
        return key == downKeyCode + 256;
    }
    
    public static boolean isLeftKeyReleased(long key) {
        return key == leftKeyCode + 256;
    }
    
    public static boolean isRightKeyReleased(long key) {
        return key == rightKeyCode + 256;
    }
    
    public static boolean isLeftCreepKeyReleased(long key) {
        return key == leftCreepKeyCode + 256;
    }
    
    public static boolean isRightCreepKeyReleased(long key) {
        return key == rightCreepKeyCode + 256;
    }
    
    public static boolean isFireKeyReleased(long key) {
        return key == fireKeyCode + 256;
    }
    
    public static boolean isBombKeyReleased(long key) {
        return key == bombKeyCode + 256;
    }
    
    // default key codes: pressed-key offset 33024 plus the key character
    public static void initKeyCodes() {
        // Example: 33076 is 33024 plus 52, the MIDP code for the 4 key. Right, up and down are 6,
        // 2 and 8, the creep keys are 7 and 9, fire is 1, bomb is 3 and menu is 5.
        leftKeyCode = 33076;
        rightKeyCode = 33078;
        upKeyCode = 33074;
        downKeyCode = 33080;
        leftCreepKeyCode = 33079;
        rightCreepKeyCode = 33081;
        fireKeyCode = 33073;
        bombKeyCode = 33075;
        menuKeyCode = 33077;
    }
   
    public void showOptions() {
        // Exceptions from building the screens are swallowed, and the list shown is whatever
        // optionsList holds.
        try {
            createMenus();
        }catch(Exception e) {
            
        }
        Display.getDisplay(Game.instance).setCurrent(optionsList);
        // Set directly, without touching needsRepaint; commandAction reads STATE_MENU to handle
        // the list's commands.
        state = STATE_MENU;
        repaint();
    }
    
    public void resumeGame() {
        // STATE_NONE paints black while the canvas is made current and the game restarts.
        instance.setStateAndRepaint(STATE_NONE);
        Display.getDisplay(Game.instance).setCurrent(instance);
        // Dropping the cached menus here also clears loaded, so settings are read again on the
        // next beginLoading.
        resetMenus();
        Game.instance.restartGame();
        // Advances the registry by the tick count Menu gives for STATE_BEGIN before play is shown.
        Game.instance.registry.update(Menu.instance.ticksFor(Menu.STATE_BEGIN));
        Room.instance.phase = 0;
        instance.setStateAndRepaint(STATE_PLAY);   
        
    }
        
    /**
     * Set before any screen is built; while it is true, createMenus returns at once.
     */
    public boolean menuBuilt;
    public Form settingsForm = null;
    public Form helpForm = null;
    public ChoiceGroup soundChoices;
    public List optionsList;
    public Image iconImage;
    
    public void resetMenus() {
        loaded = false;
        helpForm = null;
        settingsForm = null;
        soundChoices = null;
        optionsList = null;
        iconImage = null;
        menuBuilt = false; 
    }
    

    public void createMenus() throws Exception {
        if (menuBuilt) return;
        menuBuilt = true;
        String strings[] = {
                "Load level",
                "Save level",
                "Settings",
                "Define keys",
                "Help",
                "Exit to Symbian"
        };
            
         // The last entry's label is fixed at build time by whether a GameView is running.
         // commandAction case 5 decides by the same test at selection time.
         if (GameView.instance != null && GameView.instance.isRunning()) {
            strings[strings.length - 1] = "Exit to menu";
        } else {
            strings[strings.length - 1] = "Exit to Symbian";
        }
            
        // The sheet is read as a horizontal strip of 16 by 16 icons, one per list entry in order,
        // which extractIcon cuts out.
        Image iconImageSheet = Image.createImage("/icons.png");    
        Image textImages[] = new Image[6];
        textImages[0] = extractIcon(iconImageSheet, 0, 16, 16);
        textImages[1] = extractIcon(iconImageSheet, 1, 16, 16);
        textImages[2] = extractIcon(iconImageSheet, 2, 16, 16);        
        textImages[3] = extractIcon(iconImageSheet, 3, 16, 16);
        textImages[4] = extractIcon(iconImageSheet, 4, 16, 16);
        textImages[5] = extractIcon(iconImageSheet, 5, 16, 16);        
  
        // Dropping the sheet reference before gc lets the whole sheet be freed before the forms
        // are built.
        iconImageSheet = null;
        System.gc();
        settingsForm = new Form("Settings");
        String choices[] = { "Music","Sound" };
        soundChoices =  new ChoiceGroup("",Choice.MULTIPLE,
                choices,new Image[2]);
        // Item 0 (Music) maps to Game.instance.musicOn and item 1 (Sound) to Game.instance.soundOn. saveSettings
        // and the STATE_SETTINGS handler use the same mapping.
        soundChoices.setSelectedIndex(0,Game.instance.musicOn);
        soundChoices.setSelectedIndex(1,Game.instance.soundOn);
        settingsForm.append(soundChoices);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
        
        helpForm = new Form("Help");
        helpForm.append("Rick Ranger crash lands his helicopter over the " +
                "Amazon while searching for the lost goolu tribe." +
                "But, by a terrible twist of fate he lands in the middle of a " +
                "bunch of wild goolus. And that's only the beginning of what awaits " +
                "him in these long lost places. " +
                "Use 2, 4, 6, 7, 8, 9 to move." +
                "Use 1, 2 for shooting and set of bombs."+
                "This game is conversion popular Amiga game Rick Dangerous. " +
                "All Right reserved Example Studio 2002-2003 " +
                "http://www.game-studio.example");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);    
         
       
        // In an IMPLICIT list, choosing an entry sends List.SELECT_COMMAND to commandAction, whose
        // index switch follows the order of strings.
        optionsList = new List("Options",Choice.IMPLICIT,strings,textImages);
        optionsList.setCommandListener(this);
        optionsList.addCommand(backCommand);
    }
    
    /**
     * Draws the sheet shifted left by index times width into a blank width by height image, so
     * only that column falls inside. Index 3 with width 16 draws at x -48, copying sheet pixels 48
     * to 63. An immutable copy is returned.
     */
    public Image extractIcon(Image iconImageSheet, int index, int width, int height) {
        Image m = Image.createImage(width, height);
        m.getGraphics().drawImage(iconImageSheet, -index *width,0,Graphics.LEFT|Graphics.TOP);
        return Image.createImage(m); 
    }
    
    public void loadSettings() {
        try {
            // Opens with create set, so a first run finds an empty store and keeps the default
            // keys. Any exception leaves values already read in place and the rest unchanged.
            RecordStore rs= RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords()==0) {
                initKeyCodes();
            } else {
                // Record 1 is the single record saveSettings writes: one flag byte, then nine
                // ints, 37 bytes in all.
                byte record[] = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                // The flag byte is skipped in the stream and read from record[0] instead. Bit 0 is
                // music and bit 1 is sound, so 3 turns both on and 2 turns on only sound.
                dis.readByte();
                Game.instance.musicOn = (record[0] & 0x01) == 1;
                Game.instance.soundOn = (record[0] & 0x02) == 2;
                // The read order must match saveSettings exactly: left, right, up, down, fire,
                // bomb, left creep, right creep, menu.
                leftKeyCode = dis.readInt();
                rightKeyCode = dis.readInt();
                upKeyCode = dis.readInt();
                downKeyCode = dis.readInt();
                fireKeyCode = dis.readInt();
                bombKeyCode = dis.readInt();              
                leftCreepKeyCode=dis.readInt();
                rightCreepKeyCode=dis.readInt();
                menuKeyCode = dis.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }        
    }
    
    public void saveSettings() {
        try {
            // Deleting and reopening the store makes the new record ID 1, which is the ID
            // loadSettings reads.
            RecordStore.deleteRecordStore("settings");
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            byte tmp = 0;                
            if (Game.instance.musicOn) tmp |= 0x01;
            if (Game.instance.soundOn) tmp |= 0x02;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos= new DataOutputStream(bo);
            // The byte layout must match loadSettings: the flag byte, then the nine codes in this
            // order.
            dos.writeByte(tmp);             
            dos.writeInt(leftKeyCode);
            dos.writeInt(rightKeyCode);
            dos.writeInt(upKeyCode);
            dos.writeInt(downKeyCode);
            dos.writeInt(fireKeyCode);
            dos.writeInt(bombKeyCode);
            dos.writeInt(leftCreepKeyCode);
            dos.writeInt(rightCreepKeyCode);
            dos.writeInt(menuKeyCode);
            
            rs.addRecord(bo.toByteArray(),0,bo.size());
            rs.closeRecordStore();
        } catch (Exception e) {
        } 
    }

    /**
     * The screen to go back to from settings, help and key setup; it is set to optionsList when a
     * list entry is chosen.
     */
    private Displayable returnDisplayable;
    
    public void commandAction(Command c, Displayable d) {
        // The meaning of a command depends on state, which the list-selection branch sets before
        // it shows each sub-screen.
        switch(state) {
        case STATE_EXTRA:
            // Commands arriving during key setup: type OK restores the default keys and type ITEM
            // calls the canvas's reset. Any command then saves settings and returns to the list.
            switch(c.getCommandType()) {
            case Command.OK:
                initKeyCodes();
                break;
            case Command.ITEM:
                ((KeyConfigCanvas)d).reset();
                break;
            }
            saveSettings();
            state = STATE_MENU;
            Display.getDisplay(Game.instance).setCurrent(returnDisplayable);
            break;
        case STATE_MENU:
            // Back: a running GameView restarts and returns to the map state; otherwise resumeGame
            // starts play.
            if (c.getLabel().length() > 1) {
                if (GameView.instance != null && GameView.instance.isRunning()) {
                    Game.instance.restartGame();                    
                    Display.getDisplay(Game.instance).setCurrent(this);
                    state = STATE_MAP;                        
                } else {
                    resumeGame();
                }
                break;
            }
            // Only list selections go further; the index switch follows the order of entries in
            // createMenus.
            if (c != List.SELECT_COMMAND) 
                break; 
            
            returnDisplayable = optionsList;
            {
            Displayable display = null;
            switch(((List)d).getSelectedIndex()) {            
            // Load level runs the scene action first, then reads record 1 of the level store, if
            // there is one, into the room before the stage starts. Read failures are ignored and
            // the stage still starts.
            case 0:
                if (GameView.instance != null && GameView.instance.isRunning()) {
                    SceneManager.handleAction(SceneManager.SCENE_GAME);
                } else {
                    SceneManager.handleAction(SceneManager.SCENE_MENU);
                }
               
                try {
                    RecordStore rs = RecordStore.openRecordStore("level",true);
                    if (rs.getNumRecords() != 0) {
                        byte tmp[]= rs.getRecord(1);
                        DataInputStream dis = new DataInputStream(
                                new ByteArrayInputStream(tmp));
                        Room.instance.readState(dis);
                    }
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                if (GameView.instance != null && GameView.instance.isRunning()) {
                    Display.getDisplay(Game.instance).setCurrent(this);
                    Game.instance.startStage(SceneManager.SCENE_GAME);
                    // The map state is set only when a GameView was running; otherwise this method
                    // leaves state as it is.
                    state = STATE_MAP;
                } else {
                    Display.getDisplay(Game.instance).setCurrent(this);
                    Game.instance.startStage(SceneManager.SCENE_GAME);
                }
                return;
            // Save level deletes the old store, if present, so the new record is ID 1, the one
            // Load reads. The finally block closes the store even if writing fails, and any
            // failure changes the message.
            case 1:
                String message = "Level information saved";
                try {
                    createMenus();
                    try {
                        RecordStore.deleteRecordStore("level");
                    } catch (Exception e) {                        
                    }
                    RecordStore rs  = RecordStore.openRecordStore("level",true);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream dos= new DataOutputStream(bo);
                    try {
                        Room.instance.writeState(dos);
                        rs.addRecord(bo.toByteArray(),0,bo.size());
                    } finally {
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                    message = "Level information not saved";
                }
                // The alert tells whether saving worked. After it times out, the display
                // returns to the options list.
                Alert alert = new Alert("Information", message, null,AlertType.ALARM);
                alert.setTimeout(3000);
                Display.getDisplay(Game.instance).setCurrent(alert);
                return;
            
            // Cases 2 to 4 set the state that decides how the next command from that screen is
            // handled; a new key setup canvas is built each time.
            case 2:
                state = STATE_SETTINGS;
                display = settingsForm;
                break;
            case 3:
                state = STATE_EXTRA;
                display = new KeyConfigCanvas();
                break;               
            case 4:
                state = STATE_HELP;
                display = helpForm;
                break;
            // Exit with a running GameView shows the loading screen, starts the game-over stage
            // and clears menuBuilt so the next list is rebuilt. Without one, the application
            // quits.
            case 5:
                if (GameView.instance != null && GameView.instance.isRunning()) {
                    setStateAndRepaint(STATE_LOADING);
                    SceneManager.handleAction(SceneManager.SCENE_GAME);
                    Game.instance.startStage(SceneManager.SCENE_OVER);
                    menuBuilt = false;
                    display = this;
                } else {
                    Game.quit();
                }
                break;                
            }
            if (display != null) Display.getDisplay(Game.instance).setCurrent(display);
            }
            break;
        case STATE_SETTINGS:                   
            // Item 0 is the ChoiceGroup that createMenus appended. Any command here saves the
            // flags, then falls through to the help case to return to the list.
            ChoiceGroup cg = (ChoiceGroup)((Form)d).get(0);
            Game.instance.musicOn = cg.isSelected(0);
            Game.instance.soundOn = cg.isSelected(1);
            saveSettings();
        case STATE_HELP:
            Display.getDisplay(Game.instance).setCurrent(returnDisplayable);
            state = STATE_MENU;
            break;
        }
    }

    
}
