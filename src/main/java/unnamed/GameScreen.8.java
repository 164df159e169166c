/*
 * Drives the main play screen every frame and runs a background loop that starts a new game, loads
 * a save or writes one. update() does work only when screenState is 2. It checks the active layers
 * in a fixed order and stops at the first one that owns the frame: game over, an open dialog, a
 * camera pan, a sub mode, a message box, and finally normal play. Normal play ticks the hero,
 * camera, entities, NPCs and effects, then expires timed effect slots. run() advances loadStep
 * once per loop pass while running is true, so each setup stage gets its own pass; the load path
 * ends by switching screenState to 2.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: runs the per-frame update of the play state and the
 * background thread that loads and saves games.
 */
public final class GameScreen extends Widget implements Scene, Runnable {

    private Image backImage;
    private Actor itemList;
    private Actor battleCursor;
    public boolean autoPlay2;
    public KeyInput input;
    private int[] actionQueue = new int[100];
    public boolean battleActive;
    public int camX;
    public int camY;
    private boolean gameOver;
    private char[] titleText2;
    private int[] colorMap;
    private char[] confirmText;
    private char[] textBuffer;
    private char[] hintText3;
    private char[] labelText;
    private boolean isLoaded;
    public Actor cursorSprite;
    private boolean fading;
    private int rowHeight = 15;
    public Actor mapLayer;
    /**
     * Shared by update and run: 1 starts a new game, 2 is normal play, 3 loads saveSlot and 4
     * writes it. Any other value makes run loop without doing work.
     */
    public int screenState = 0;
    /**
     * Keeps run looping, and each stage path clears it when it finishes. While it is false, update
     * calls prepareMap on every normal-play frame.
     */
    private boolean battleInited;
    /**
     * Stage counter for run, increased after every new-game or load pass so each switch moves one
     * case per iteration. It is also passed to the script as the event code when a timed delay
     * ends.
     */
    private int battleStep;
    private int pageIndex;
    public long startTime;
    public Overlay audio;
    public boolean dialogOpen;
    public char[] titleText;
    /**
     * One entry per dialog page; the low seven bits of an entry hold that page's line count, so an
     * entry of 0x85 gives 5 lines.
     */
    public int[] lineOffsets;
    public int[] lineColors;
    public short levelIndex;
    /**
     * Set to false once the current page has finished typing, and only then does the confirm key
     * turn the page.
     */
    private boolean canMove = true;
    /**
     * pageStart and lineStart are copied from pageEnd and lineEnd when the next page begins.
     */
    private int cursorX;
    private int cursorY;
    private int pathIndex;
    private int pathStep;
    public ScriptPlayer menu;
    public boolean blocked;
    public boolean busy5;
    private boolean isCameraMoving;
    /**
     * Pan target; each frame moves scrollX and scrollY toward it by stepX and stepY.
     */
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int screenWidth = 320;
    private int screenHeight = 198;
    private Image blinkImage;
    /**
     * Five bytes per effect slot, starting at that slot's entry in slotOffsets; they are zeroed
     * when the slot expires.
     */
    private byte[] cacheSlots;
    /**
     * Number of linked effect slots; when it drops to zero, tailSlot is reset to -1.
     */
    private int activeCount;
    private byte[] slotOffsets;
    private Effect[] slotItems;
    /**
     * Frames each slot has been alive; a slot expires when its value reaches 8.
     */
    private byte[] effectTimers;
    /**
     * slotNext and slotPrev form a doubly linked list of slot indexes, with -1 marking either end.
     */
    private byte[] slotNext;
    private byte[] slotPrev;
    /**
     * First live slot, or -1 when no effect slot is linked.
     */
    private int headSlot = -1;
    private int tailSlot = -1;
    private boolean busy6;
    /**
     * Wall-clock start of a pending delay, taken on the first frame after delayMillis becomes
     * nonzero; 0 means not yet started.
     */
    private long overTimeStart;
    private long delayMillis;
    /**
     * When set, pendingTask receives pendingValue and resumes once no screen script is running or
     * the current one has finished.
     */
    public boolean ready;
    public Task cursor;
    public int loadIndex;
    private char[][] messageQueue = new char[100][];
    private EntityLayer dataStore;
    private Hint imageBank;
    private TextBank textBundle;
    private boolean autoPlay;
    public Actor helpSprite;
    public boolean hasMenuOpen;
    private boolean confirmOpen;
    public Actor[] panels = new Actor[2];
    private Menu dialogBox;
    public MessageBox messageBox;
    private char[] fadeText;
    public boolean isLoading;
    public boolean isEditing;
    private boolean followTarget;
    private Actor bottomPanel;
    private boolean isActive;
    public boolean isFlashing;
    public Popup currentProfile;
    private Actor mainPanel;
    private Image dividerImage;
    /**
     * The load path writes three entries here, so the array has to exist before a load reaches
     * that step.
     */
    public int[] colorParts = null;
    /**
     * View offset and map size for the map sub mode; the offset is clamped against the size while
     * scrolling.
     */
    private int scrollX;
    private int scrollY;
    private int mapWidth;
    private int mapHeight2;
    public boolean dialogVisible;
    private char[] playerName;
    /**
     * Upgrade sub-mode state: the selected item, the material used on it and the effect actor that
     * decides the result.
     */
    private int animFrame2;
    private int animDelay;
    private int animIndex;
    private Actor battleTimer;
    private int cursorSlot;
    private Item selectedItem;
    private Item battleTarget;
    private boolean canUpgrade;
    private Actor animator;
    private boolean animating;
    /**
     * Cycles 0 to 7 while blinking is set.
     */
    private int animFrame3;
    public static boolean bgmEnabled;
    private boolean isHardMode;
    public static boolean disabled;
    /**
     * Set to 7 after a successful upgrade.
     */
    private int dialogStep;
    public static boolean fullScreen;
    public boolean autoSave;
    private static boolean cutsceneDone;
    public boolean exitRequested2;
    public int introStep;
    private ScriptPlayer loadingScript;
    public static boolean debugMode;
    public boolean battleStarted;
    public boolean isEnabled;
    private int itemSlot;
    public int viewMode;
    public boolean showHelp;
    public int animFrame;
    private boolean animating4;
    /**
     * Reset to 1000 at the start of every update.
     */
    public static int debugCode = 0;
    private boolean endingActive;

    /**
     * Returns early at each layer that owns the frame, so later layers do not run on that frame.
     */
    public final void update() {
        debugCode = 1000;
        switch (screenState) {
            case 2:
                {
                    processKeyQueue();
                    if (gameOver) {
                        // Teardown waits until GAMEOVER is 1; until then every frame returns here
                        // with nothing else updated.
                        if (GameData.getValue("GAMEOVER") == 1) {
                            // Clears the font overlay flags before the layer is popped and the
                            // stage reset, then drops the screen script and leaves to the title.
                            GameData.font.waiting = false;
                            GameData.font.messageMode = false;
                            GameData.font.popupOpen = false;
                            GameData.font.imageMode = false;
                            GameCanvas.popLayer();
                            GameData.stage.resetGame();
                            GameData.screen = null;
                            GameData.stage.blocked = false;
                            resetGame2();
                        }
                        return;
                    }
                    if (!showHelp) {
                        // The frame budget grows only outside sub modes.
                        GameCanvas.frameBudget++;
                    }
                    updateAll();
                    // While a dialog is open, the world keeps animating but the hero is not
                    // updated and keys serve only for paging.
                    if (dialogOpen) {
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        dataStore.updateTempItems();
                        // Confirm key turns the dialog page or closes it after the last line
                        if (!canMove) {
                            // Other keys are swallowed by clearing keys, so they cannot trigger
                            // actions on later frames.
                            if (!input.isPressed(14) && !input.isPressed(5)) {
                                input.bits = 0;
                                break;
                            }
                            input.bits = 0;
                            int pageCount = lineOffsets.length;
                            // Past the last page, or on the last line of the final page, the
                            // dialog closes instead of turning. Example: with three pages and
                            // pageInfo[2] & 0x7f equal to 4, it closes when pageEnd is 2 and
                            // lineEnd is 3.
                            if (pathIndex >= pageCount) {
                                endPath();
                                break;
                            }
                            if (pathIndex == pageCount - 1) {
                                int lineCount = lineOffsets[pathIndex] & 0x7f;
                                if (pathStep == lineCount - 1) {
                                    endPath();
                                    break;
                                }
                            }
                            cursorX = pathIndex;
                            cursorY = pathStep;
                        }
                        return;
                    }
                    if (isCameraMoving) {
                        // The pan ends only when both axes match the target. A waiting script then
                        // gets event 0 once and is dropped.
                        if (camX == targetX && camY == targetY) {
                            isCameraMoving = false;
                            if (menu != null) {
                                menu.onEvent(0, null);
                                menu = null;
                            }
                        } else {
                            if (camX != targetX) {
                                // Within 15 of the target the axis snaps to it instead of
                                // stepping. Example: scrollX 100, targetX 130 and stepX 10 give
                                // 110, then 120, then a snap to 130 because the gap of 10 is under
                                // 15.
                                if (Math.abs(camX - targetX) < 15) {
                                    camX = targetX;
                                } else {
                                    camX += stepX;
                                }
                            }
                            if (camY != targetY) {
                                if (Math.abs(camY - targetY) < 15) {
                                    camY = targetY;
                                } else {
                                    camY += stepY;
                                }
                            }
                        }
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        dataStore.updateTempItems();
                        return;
                    }
                    // The map layer animates in sub modes and normal play, but not during dialogs
                    // or pans.
                    helpSprite.stepPhase();
                    if (showHelp) {
                        // An active message box takes the input before the sub mode does.
                        if (messageBox.isActive()) {
                            messageBox.handleKeyInput();
                            return;
                        }
                        switch (viewMode) {
                            case 2:
                                {
                                    if (animating) {
                                        animFrame3++;
                                        if (animFrame3 >= 8) {
                                            animFrame3 = 0;
                                        }
                                    }
                                    // The sparkle runs only while a material is selected; setting
                                    // upgradeMaterial to null stops it.
                                    if (canUpgrade && battleTarget != null) {
                                        if (animator.isDone()) {
                                            animator.update();
                                        } else {
                                            animator.stepPhase();
                                        }
                                    }
                                    Player2 hero = GameData.menuState;
                                    // Until the upgrade effect is playing, each frame only
                                    // advances it; the result is read once it plays.
                                    if (!battleTimer.isDone()) {
                                        battleTimer.stepPhase();
                                        return;
                                    }
                                    // Result 1 applies the upgrade once; the result is cleared
                                    // first so later frames do not apply it again.
                                    if (battleTimer.state == 1) {
                                        battleTimer.state = 0;
                                        battleTimer.update();
                                        // Bonus entries 0, 1, 5 and 6 feed attack, defense, magic
                                        // and speed; the other entries are not used here.
                                        int[] bonus = battleTarget.computeStats(0);
                                        SkillEffect equipped;
                                        // An equipped item is taken off while its stats change
                                        if ((equipped = hero.equipped[selectedItem.getTemplateType() - 1]) == selectedItem) {
                                            selectedItem.tickRemove();
                                        }
                                        selectedItem.slot++;
                                        selectedItem.hitBonus += bonus[0];
                                        selectedItem.speedBonus += bonus[1];
                                        selectedItem.armorBonus += bonus[5];
                                        selectedItem.spiritBonus += bonus[6];
                                        // equipped was taken before unequip, so this still tells
                                        // whether to put the item back on and recalculate the
                                        // hero's stats from the new values.
                                        if (equipped == selectedItem) {
                                            selectedItem.tickEffects();
                                            hero.recalcStats();
                                        }
                                        // A success uses one material. At zero the item is removed
                                        // from the hero and the reference cleared.
                                        battleTarget.value--;
                                        if (battleTarget.value == 0) {
                                            hero.removeOne(battleTarget.getTemplateId());
                                            battleTarget = null;
                                        }
                                        selectSkill(cursorSlot);
                                        refreshUpgradePreview();
                                        char[] text = "Ch\u00fac m\u1eebng C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng"
                                                .toCharArray();
                                        messageBox.showText(text);
                                        dialogStep = 7;
                                        return;
                                    }
                                    // Result 2 removes the material by id, refreshes the slot and
                                    // list, and clears the result so this runs once.
                                    if (battleTimer.state == 2) {
                                        char[] text = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i"
                                                .toCharArray();
                                        messageBox.showText(text);
                                        hero.removeOne(battleTarget.getTemplateId());
                                        selectSkill(cursorSlot);
                                        refreshUpgradePreview();
                                        battleTimer.state = 0;
                                    }
                                    battleTimer.update();
                                    break;
                                }
                            case 5:
                                {
                                    // Scroll the map view with the direction keys
                                    if (input.isPressed(10)) {
                                        // Left scrolling stops at 0.
                                        scrollX -= 5;
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                        }
                                    }
                                    // Right scrolling works only on maps wider than 300, and viewX
                                    // tops out at viewWidth minus 300; a width of 500 gives 200.
                                    if (input.isPressed(12) && mapWidth > 300) {
                                        scrollX += 5;
                                        if (scrollX > mapWidth - 320 + 20) {
                                            scrollX = mapWidth - 320 + 20;
                                        }
                                    }
                                    if (input.isPressed(11)) {
                                        scrollY -= 5;
                                        if (scrollY < 0) {
                                            scrollY = 0;
                                        }
                                    }
                                    // Down scrolling needs a height over 160, and viewY tops out
                                    // at viewHeight minus 160; a height of 400 gives 240.
                                    if (input.isPressed(13) && mapHeight2 > 160) {
                                        scrollY += 5;
                                        if (scrollY > mapHeight2 - 240 + 80) {
                                            scrollY = mapHeight2 - 240 + 80;
                                        }
                                    }
                                    // The map sub mode never runs the world update below.
                                    return;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    if (autoSave) {
                        // Once the treasure value reads 1, the tutorial is marked learned and text
                        // 184 is shown as five segments. Each length pairs with the colour at the
                        // same index.
                        if (GameData.getValue("H\u1ecdc v\u1ec1 Ph\u00e1p B\u1ea3o") == 1) {
                            fullScreen = true;
                            autoSave = false;
                            int[] lengths = {9, 7, 10, 4, 15};
                            int[] colors = {16777215, 16711680, 16777215, 16711680, 16777215};
                            char[] text = textBundle.getText((short) 184);
                            messageBox.showTextLines(text, lengths, colors);
                        }
                    }
                    if (exitRequested2) {
                        // Stage 2 moves to 10 for the advanced lesson and stage 4 moves to 5 for
                        // the basic one. Because the new stage fails this test, each lesson starts
                        // once.
                        if ((introStep == 4 || introStep == 2)
                                && GameData.getValue("H\u1ecdc v\u1ec1 Th\u1ea7n kh\u00ed") == 1) {
                            if (introStep == 2) {
                                introStep = 10;
                                clearScreen();
                            } else {
                                introStep = 5;
                                loadChapter();
                            }
                        }
                    }
                    // With a message box up in normal play, the camera, NPCs and effects still
                    // run, but the hero and entity ticks pause.
                    if (messageBox.isActive()) {
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        messageBox.handleKeyInput();
                        return;
                    }
                    // The full world update runs only while the menu is closed and play is not
                    // suspended.
                    if (!dialogBox.isBusy() && !endingActive) {
                        if (!battleInited) {
                            advanceScript();
                        }
                        if (GameData.menuState != null) {
                            GameData.menuState.paint();
                        }
                        GameData.previousMenu.updateAll();
                        // Entities are prepared, ticked one by one, then refreshed after the NPC
                        // update.
                        dataStore.updateAll();
                        ItemManager layer = dataStore;
                        for (int i = 0; i < layer.textCount; i++) {
                            layer.texts[i].update();
                        }
                        GameData.currentMenu.updateAll();
                        dataStore.updateTempItems();
                        GameData.nextMenu.updateAll();
                        if (ready && (GameData.screen == null || GameData.screen.isFinished())) {
                            ready = false;
                            if (cursor != null) {
                                // The value is stored before resume so the task sees it, and the
                                // task is cleared so it resumes only once.
                                cursor.value = loadIndex;
                                cursor.onComplete();
                                cursor = null;
                            }
                        }
                        // startTime is set when no screen script exists and it is still 0, and
                        // again on every frame while a screen script reports finished.
                        if (startTime == 0L && GameData.screen == null
                                || GameData.screen != null && GameData.screen.isFinished()) {
                            startTime = GameCanvas.tickCount;
                        }
                        // Expire finished effect slots and unlink them from the slot list
                        if (headSlot >= 0) {
                            // next is read before a slot is unlinked, so the walk continues past
                            // removed slots.
                            int slot = headSlot;
                            while (slot >= 0) {
                                effectTimers[slot]++;
                                byte next = slotNext[slot];
                                // After 8 frames the slot drops its effect, zeroes its five
                                // position bytes, and resets its links and timer.
                                if (effectTimers[slot] >= 8) {
                                    slotItems[slot] = null;
                                    byte offset = slotOffsets[slot];
                                    for (int i = 0; i < 5; i++) {
                                        cacheSlots[offset + i] = 0;
                                    }
                                    byte prev = slotPrev[slot];
                                    slotNext[slot] = -1;
                                    slotPrev[slot] = -1;
                                    effectTimers[slot] = 0;
                                    activeCount--;
                                    if (activeCount == 0) {
                                        tailSlot = -1;
                                    }
                                    // Removing the head promotes next and clears that slot's back
                                    // link.
                                    if (headSlot == slot) {
                                        headSlot = next;
                                        if (next >= 0) {
                                            slotPrev[next] = -1;
                                        }
                                        slot = next;
                                        continue;
                                    }
                                    // A slot in the middle is removed by joining its neighbours.
                                    slotNext[prev] = next;
                                    slotPrev[next] = prev;
                                }
                                slot = next;
                            }
                        }
                        followTarget();
                        dataStore.relocateSelected();
                        // The delay starts counting on its first frame. When it ends, a script
                        // stopped at opcode 42 gets loadStep as its event, and both timing fields
                        // reset to 0.
                        if (delayMillis != 0L) {
                            if (overTimeStart == 0L) {
                                overTimeStart = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - overTimeStart >= delayMillis) {
                                if (menu != null && menu.opcode == 42) {
                                    menu.onEvent(battleStep, null);
                                }
                                delayMillis = 0L;
                                overTimeStart = 0L;
                            }
                        }
                        checkMaxLevelUpgrade();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Each pass clears Renderer.busy and runs one step for screenState. The new-game and load
     * paths bump loadStep and reset finalscript to 0 on every pass. The save path finishes in one
     * pass.
     */
    public final void run() {
        while (battleInited) {
            Renderer.busy = false;
            switch (screenState) {
                case 1:
                    {
                        // Start a new game in steps
                        switch (battleStep) {
                            // Steps 0 to 2 set up the game, scene and opening script. Later passes
                            // call prepareMap and keep looping only while a screen script exists
                            // and screenState is still 1.
                            case 0:
                                ShopScreen.unlocked = false;
                                GameCanvas.initGame();
                                ShopScreen.resetCounters();
                                dialogBox.saveSettings();
                                break;
                            case 1:
                                initScene();
                                break;
                            case 2:
                                GameData.screen = new ScriptPlayer("scene1");
                                break;
                            default:
                                advanceScript();
                                if (GameData.screen != null && screenState == 1) {
                                    break;
                                }
                                battleInited = false;
                                break;
                        }
                        battleStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 3:
                    {
                        // Load a saved game in steps
                        try {
                            // Step 0 and steps above 4 do nothing on this path.
                            switch (battleStep) {
                                case 1:
                                    isLoading = false;
                                    currentProfile = null;
                                    GameData.screen = null;
                                    initScene();
                                    break;
                                case 2:
                                    // A default hero with role 1 is built only when none exists.
                                    if (GameData.menuState == null) {
                                        Player2 hero;
                                        (hero = new Player2()).name = "V\u0103n Thanh H\u00f2e";
                                        GameData.menuState = hero;
                                        hero.setLevel("role1.dat");
                                        hero.roleId = 1;
                                        hero.initRole();
                                    }
                                    break;
                                case 3:
                                    {
                                        // The game is reset first so the loaded data lands on a
                                        // fresh state.
                                        resetGame();
                                        byte[] data = GameData.records[animFrame];
                                        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                        DataInputStream in = new DataInputStream(bytes);
                                        // The short and int header values are read and dropped;
                                        // they pair with the level and play time that the save
                                        // path writes first.
                                        in.readShort();
                                        in.readInt();
                                        playerName = in.readUTF().toCharArray();
                                        // Each reader takes the next bytes in turn, so these calls
                                        // must keep this order.
                                        dataStore.loadState(in);
                                        GameData.soundPlayer.loadState(in);
                                        refreshView();
                                        GameData.menuState.load(in);
                                        MissionManager.getInstance().loadState(in);
                                        GameData.loadValues(in);
                                        MusicPlayer.getInstance().load(in);
                                        if (in.readBoolean()) {
                                            String scriptName = in.readUTF();
                                            menu = new ScriptPlayer(scriptName);
                                            menu.pc = in.readInt();
                                        }
                                        bgmEnabled = in.readBoolean();
                                        disabled = in.readBoolean();
                                        fullScreen = in.readBoolean();
                                        autoSave = in.readBoolean();
                                        cutsceneDone = in.readBoolean();
                                        introStep = in.readInt();
                                        GameData.menuState.energy = in.readShort();
                                        mainPanel.update();
                                        isHardMode = in.readBoolean();
                                        colorParts[0] = in.readByte();
                                        colorParts[1] = in.readByte();
                                        colorParts[2] = in.readByte();
                                        debugMode = in.readBoolean();
                                        // Level 100 triggers onMaxLevel right after the counters
                                        // are read.
                                        if (GameData.menuState.energy == 100) {
                                            rebuildLayout();
                                        }
                                        GameData.menuState.mountActive = in.readBoolean();
                                        // This boolean is read to keep the stream aligned and is
                                        // then overwritten with false.
                                        blocked = in.readBoolean();
                                        blocked = false;
                                        busy5 = in.readBoolean();
                                        isFlashing = in.readBoolean();
                                        battleStarted = in.readBoolean();
                                        isEnabled = in.readBoolean();
                                        setFlag(in.readInt(), in.readBoolean());
                                        SkillEffect.forceEffect = in.readBoolean();
                                        ShopScreen.unlocked = in.readBoolean();
                                        GameData.menuState.findAutoItems();
                                        unloadAssets();
                                        readCounters(in);
                                        GameData.stage.refresh();
                                        MissionManager.getInstance().updateActive();
                                        break;
                                    }
                                case 4:
                                    {
                                        // Step 4 switches to play, clears sub modes, shop, battle
                                        // and pan, and sets running to false so the loop ends
                                        // after this pass.
                                        loadingScript = null;
                                        showHelp = false;
                                        screenState = 2;
                                        GameCanvas.popLayer();
                                        isEditing = false;
                                        followTarget = false;
                                        isCameraMoving = false;
                                        followPlayer();
                                        MissionManager.getInstance().updateActive();
                                        GameData.setValue("saveStatus", 1);
                                        hasMenuOpen = false;
                                        battleActive = false;
                                        runCommand(0);
                                        battleInited = false;
                                        GameData.previousMenu.remove(GameData.menuState);
                                        dialogVisible = true;
                                        animFrame2 = 0;
                                        animIndex = 0;
                                        animDelay = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception e) {}
                        // A step that throws is skipped, and loadStep still advances to the next
                        // step.
                        battleStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 4:
                    {
                        // Write the current game into its save slot
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        try {
                            out.writeShort(GameData.menuState.level);
                            out.writeInt(GameData.menuState.money);
                            out.writeUTF(new String(playerName));
                            saveState(out);
                            GameData.saveRecord(animFrame, bytes.toByteArray());
                            out.close();
                            bytes.close();
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                        // The save path returns to play directly, so the saveSlot reset after the
                        // loop is skipped here.
                        dialogBox.saveSettings();
                        screenState = 2;
                        animating4 = false;
                        battleInited = false;
                        return;
                    }
                default:
                    continue;
            }
        }
        // Reached only when the loop ends because running became false.
        animFrame = 0;
    }

    /**
     * Advances every panel and updates those that are playing; both entries of panels must be
     * non-null.
     */
    private void updateAll() {
        int n = panels.length;
        for (int i = 0; i < n; i++) {
            panels[i].stepPhase();
            if (panels[i].isDone()) {
                panels[i].update();
            }
        }
    }
}
