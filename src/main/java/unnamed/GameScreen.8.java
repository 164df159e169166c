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

    private Image bgImage;
    private Actor mainPanel;
    private Actor bottomPanel;
    public boolean overlayShown;
    public KeyInput keyInput;
    private int[] valueBuffer = new int[100];
    public boolean menuOpen;
    public int scrollX;
    public int scrollY;
    private boolean gameOver;
    private char[] textBuffer;
    private int[] colorMap;
    private char[] hintText;
    private char[] tipText;
    private char[] infoText;
    private char[] labelText;
    private boolean autoPlay;
    public Actor helpSprite;
    private boolean helpVisible;
    private int rowHeight = 15;
    public Actor cursorSprite;
    /**
     * Shared by update and run: 1 starts a new game, 2 is normal play, 3 loads saveSlot and 4
     * writes it. Any other value makes run loop without doing work.
     */
    public int screenState = 0;
    /**
     * Keeps run looping, and each stage path clears it when it finishes. While it is false, update
     * calls prepareMap on every normal-play frame.
     */
    private boolean running;
    /**
     * Stage counter for run, increased after every new-game or load pass so each switch moves one
     * case per iteration. It is also passed to the script as the event code when a timed delay
     * ends.
     */
    private int loadStep;
    private int mapHeight;
    public long startTime;
    public Overlay overlay;
    public boolean dialogOpen;
    public char[] dialogText;
    /**
     * One entry per dialog page; the low seven bits of an entry hold that page's line count, so an
     * entry of 0x85 gives 5 lines.
     */
    public int[] pageInfo;
    public int[] pageColors;
    public short levelIndex;
    /**
     * Set to false once the current page has finished typing, and only then does the confirm key
     * turn the page.
     */
    private boolean typing = true;
    /**
     * pageStart and lineStart are copied from pageEnd and lineEnd when the next page begins.
     */
    private int pageStart;
    private int lineStart;
    private int pageEnd;
    private int lineEnd;
    public ScriptPlayer script;
    public boolean blocked;
    public boolean storyFlag;
    private boolean cameraMoving;
    /**
     * Pan target; each frame moves scrollX and scrollY toward it by stepX and stepY.
     */
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int screenWidth = 320;
    private int screenHeight = 198;
    private Image animImage;
    /**
     * Five bytes per effect slot, starting at that slot's entry in slotOffsets; they are zeroed
     * when the slot expires.
     */
    private byte[] positions;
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
    private boolean loaded;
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
    public boolean waitingForScript;
    public Task pendingTask;
    public int pendingValue;
    private char[][] textLines = new char[100][];
    private EntityLayer entities;
    private Hint hint;
    private TextBank texts;
    private boolean mapReady;
    public Actor mapLayer;
    public boolean menuVisible;
    private boolean hudHidden;
    public Actor[] panels = new Actor[2];
    private Menu menu;
    public MessageBox messageBox;
    private char[] titleText;
    public boolean helpShown;
    public boolean shopOpen;
    private boolean inBattle;
    private Actor guide;
    private boolean checked;
    public boolean endingSeen;
    public Popup popup;
    private Actor statusActor;
    private Image portrait;
    /**
     * The load path writes three entries here, so the array has to exist before a load reaches
     * that step.
     */
    public int[] counters = null;
    /**
     * View offset and map size for the map sub mode; the offset is clamped against the size while
     * scrolling.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    public boolean freshLoad;
    private char[] saveName;
    /**
     * Upgrade sub-mode state: the selected item, the material used on it and the effect actor that
     * decides the result.
     */
    private int upgradeCursor;
    private int upgradeRow;
    private int upgradeColumn;
    private Actor upgradeEffect;
    private int upgradeSlot;
    private Item upgradeTarget;
    private Item upgradeMaterial;
    private boolean sparkleShown;
    private Actor sparkle;
    private boolean blinking;
    /**
     * Cycles 0 to 7 while blinking is set.
     */
    private int blinkFrame;
    public static boolean questFlag;
    private boolean challengeMode;
    public static boolean tutorialSeen;
    /**
     * Set to 7 after a successful upgrade.
     */
    private int messageTimer;
    public static boolean treasureLearned;
    public boolean treasureTutorialPending;
    private static boolean weaponLearned;
    public boolean weaponTutorialPending;
    public int tutorialStage;
    private ScriptPlayer pendingScript;
    public static boolean finalFlag;
    public boolean questActive;
    public boolean questComplete;
    private int bonusScore;
    public int subMode;
    public boolean inSubMode;
    public int saveSlot;
    private boolean saving;
    /**
     * Reset to 1000 at the start of every update.
     */
    public static int frameDelay = 0;
    private boolean suspended;

    /**
     * Returns early at each layer that owns the frame, so later layers do not run on that frame.
     */
    public final void update() {
        frameDelay = 1000;
        switch (screenState) {
            case 2:
                {
                    syncState();
                    if (gameOver) {
                        // Teardown waits until GAMEOVER is 1; until then every frame returns here
                        // with nothing else updated.
                        if (GameData.getValue("GAMEOVER") == 1) {
                            // Clears the font overlay flags before the layer is popped and the
                            // stage reset, then drops the screen script and leaves to the title.
                            GameData.font.paused = false;
                            GameData.font.mountActive = false;
                            GameData.font.active = false;
                            GameData.font.infoVisible = false;
                            GameCanvas.popLayer();
                            GameData.stage.resetGame();
                            GameData.screen = null;
                            GameData.stage.blocked = false;
                            returnToTitle();
                        }
                        return;
                    }
                    if (!inSubMode) {
                        // The frame budget grows only outside sub modes.
                        GameCanvas.frameBudget++;
                    }
                    updateAll();
                    // While a dialog is open, the world keeps animating but the hero is not
                    // updated and keys serve only for paging.
                    if (dialogOpen) {
                        GameData.camera.update();
                        GameData.npcs.update();
                        GameData.effects.update();
                        entities.refresh();
                        // Confirm key turns the dialog page or closes it after the last line
                        if (!typing) {
                            // Other keys are swallowed by clearing keys, so they cannot trigger
                            // actions on later frames.
                            if (!keyInput.isPressed(14) && !keyInput.isPressed(5)) {
                                keyInput.keys = 0;
                                break;
                            }
                            keyInput.keys = 0;
                            int pageCount = pageInfo.length;
                            // Past the last page, or on the last line of the final page, the
                            // dialog closes instead of turning. Example: with three pages and
                            // pageInfo[2] & 0x7f equal to 4, it closes when pageEnd is 2 and
                            // lineEnd is 3.
                            if (pageEnd >= pageCount) {
                                closeDialog();
                                break;
                            }
                            if (pageEnd == pageCount - 1) {
                                int lineCount = pageInfo[pageEnd] & 0x7f;
                                if (lineEnd == lineCount - 1) {
                                    closeDialog();
                                    break;
                                }
                            }
                            pageStart = pageEnd;
                            lineStart = lineEnd;
                        }
                        return;
                    }
                    if (cameraMoving) {
                        // The pan ends only when both axes match the target. A waiting script then
                        // gets event 0 once and is dropped.
                        if (scrollX == targetX && scrollY == targetY) {
                            cameraMoving = false;
                            if (script != null) {
                                script.onEvent(0, null);
                                script = null;
                            }
                        } else {
                            if (scrollX != targetX) {
                                // Within 15 of the target the axis snaps to it instead of
                                // stepping. Example: scrollX 100, targetX 130 and stepX 10 give
                                // 110, then 120, then a snap to 130 because the gap of 10 is under
                                // 15.
                                if (Math.abs(scrollX - targetX) < 15) {
                                    scrollX = targetX;
                                } else {
                                    scrollX += stepX;
                                }
                            }
                            if (scrollY != targetY) {
                                if (Math.abs(scrollY - targetY) < 15) {
                                    scrollY = targetY;
                                } else {
                                    scrollY += stepY;
                                }
                            }
                        }
                        GameData.camera.update();
                        GameData.npcs.update();
                        GameData.effects.update();
                        entities.refresh();
                        return;
                    }
                    // The map layer animates in sub modes and normal play, but not during dialogs
                    // or pans.
                    mapLayer.animate();
                    if (inSubMode) {
                        // An active message box takes the input before the sub mode does.
                        if (messageBox.isActive()) {
                            messageBox.handleKeyInput();
                            return;
                        }
                        switch (subMode) {
                            case 2:
                                {
                                    if (blinking) {
                                        blinkFrame++;
                                        if (blinkFrame >= 8) {
                                            blinkFrame = 0;
                                        }
                                    }
                                    // The sparkle runs only while a material is selected; setting
                                    // upgradeMaterial to null stops it.
                                    if (sparkleShown && upgradeMaterial != null) {
                                        if (sparkle.isPlaying()) {
                                            sparkle.update();
                                        } else {
                                            sparkle.advance();
                                        }
                                    }
                                    Hero hero = GameData.hero;
                                    // Until the upgrade effect is playing, each frame only
                                    // advances it; the result is read once it plays.
                                    if (!upgradeEffect.isPlaying()) {
                                        upgradeEffect.advance();
                                        return;
                                    }
                                    // Result 1 applies the upgrade once; the result is cleared
                                    // first so later frames do not apply it again.
                                    if (upgradeEffect.result == 1) {
                                        upgradeEffect.result = 0;
                                        upgradeEffect.update();
                                        // Bonus entries 0, 1, 5 and 6 feed attack, defense, magic
                                        // and speed; the other entries are not used here.
                                        int[] bonus = upgradeMaterial.getBonus(0);
                                        Item equipped;
                                        // An equipped item is taken off while its stats change
                                        if ((equipped = hero.equipment[upgradeTarget.slotType() - 1]) == upgradeTarget) {
                                            upgradeTarget.unequip();
                                        }
                                        upgradeTarget.level++;
                                        upgradeTarget.attack += bonus[0];
                                        upgradeTarget.defense += bonus[1];
                                        upgradeTarget.magic += bonus[5];
                                        upgradeTarget.speed += bonus[6];
                                        // equipped was taken before unequip, so this still tells
                                        // whether to put the item back on and recalculate the
                                        // hero's stats from the new values.
                                        if (equipped == upgradeTarget) {
                                            upgradeTarget.equip();
                                            hero.recalcStats();
                                        }
                                        // A success uses one material. At zero the item is removed
                                        // from the hero and the reference cleared.
                                        upgradeMaterial.quantity--;
                                        if (upgradeMaterial.quantity == 0) {
                                            hero.removeItem(upgradeMaterial.getId());
                                            upgradeMaterial = null;
                                        }
                                        refreshUpgradeSlot(upgradeSlot);
                                        refreshUpgradeList();
                                        char[] text = "Ch\u00fac m\u1eebng C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng"
                                                .toCharArray();
                                        messageBox.show(text);
                                        messageTimer = 7;
                                        return;
                                    }
                                    // Result 2 removes the material by id, refreshes the slot and
                                    // list, and clears the result so this runs once.
                                    if (upgradeEffect.result == 2) {
                                        char[] text = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i"
                                                .toCharArray();
                                        messageBox.show(text);
                                        hero.removeItem(upgradeMaterial.getId());
                                        refreshUpgradeSlot(upgradeSlot);
                                        refreshUpgradeList();
                                        upgradeEffect.result = 0;
                                    }
                                    upgradeEffect.update();
                                    break;
                                }
                            case 5:
                                {
                                    // Scroll the map view with the direction keys
                                    if (keyInput.isPressed(10)) {
                                        // Left scrolling stops at 0.
                                        viewX -= 5;
                                        if (viewX < 0) {
                                            viewX = 0;
                                        }
                                    }
                                    // Right scrolling works only on maps wider than 300, and viewX
                                    // tops out at viewWidth minus 300; a width of 500 gives 200.
                                    if (keyInput.isPressed(12) && viewWidth > 300) {
                                        viewX += 5;
                                        if (viewX > viewWidth - 320 + 20) {
                                            viewX = viewWidth - 320 + 20;
                                        }
                                    }
                                    if (keyInput.isPressed(11)) {
                                        viewY -= 5;
                                        if (viewY < 0) {
                                            viewY = 0;
                                        }
                                    }
                                    // Down scrolling needs a height over 160, and viewY tops out
                                    // at viewHeight minus 160; a height of 400 gives 240.
                                    if (keyInput.isPressed(13) && viewHeight > 160) {
                                        viewY += 5;
                                        if (viewY > viewHeight - 240 + 80) {
                                            viewY = viewHeight - 240 + 80;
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
                    if (treasureTutorialPending) {
                        // Once the treasure value reads 1, the tutorial is marked learned and text
                        // 184 is shown as five segments. Each length pairs with the colour at the
                        // same index.
                        if (GameData.getValue("H\u1ecdc v\u1ec1 Ph\u00e1p B\u1ea3o") == 1) {
                            treasureLearned = true;
                            treasureTutorialPending = false;
                            int[] lengths = {9, 7, 10, 4, 15};
                            int[] colors = {16777215, 16711680, 16777215, 16711680, 16777215};
                            char[] text = texts.getText((short) 184);
                            messageBox.showTextLines(text, lengths, colors);
                        }
                    }
                    if (weaponTutorialPending) {
                        // Stage 2 moves to 10 for the advanced lesson and stage 4 moves to 5 for
                        // the basic one. Because the new stage fails this test, each lesson starts
                        // once.
                        if ((tutorialStage == 4 || tutorialStage == 2)
                                && GameData.getValue("H\u1ecdc v\u1ec1 Th\u1ea7n kh\u00ed") == 1) {
                            if (tutorialStage == 2) {
                                tutorialStage = 10;
                                startAdvancedLesson();
                            } else {
                                tutorialStage = 5;
                                startBasicLesson();
                            }
                        }
                    }
                    // With a message box up in normal play, the camera, NPCs and effects still
                    // run, but the hero and entity ticks pause.
                    if (messageBox.isActive()) {
                        GameData.camera.update();
                        GameData.npcs.update();
                        GameData.effects.update();
                        messageBox.handleKeyInput();
                        return;
                    }
                    // The full world update runs only while the menu is closed and play is not
                    // suspended.
                    if (!menu.isOpen() && !suspended) {
                        if (!running) {
                            prepareMap();
                        }
                        if (GameData.hero != null) {
                            GameData.hero.update();
                        }
                        GameData.camera.update();
                        // Entities are prepared, ticked one by one, then refreshed after the NPC
                        // update.
                        entities.prepare();
                        EntityLayer layer = entities;
                        for (int i = 0; i < layer.count; i++) {
                            layer.items[i].tick();
                        }
                        GameData.npcs.update();
                        entities.refresh();
                        GameData.effects.update();
                        if (waitingForScript && (GameData.screen == null || GameData.screen.isFinished())) {
                            waitingForScript = false;
                            if (pendingTask != null) {
                                // The value is stored before resume so the task sees it, and the
                                // task is cleared so it resumes only once.
                                pendingTask.value = pendingValue;
                                pendingTask.resume();
                                pendingTask = null;
                            }
                        }
                        // startTime is set when no screen script exists and it is still 0, and
                        // again on every frame while a screen script reports finished.
                        if (startTime == 0L && GameData.screen == null
                                || GameData.screen != null && GameData.screen.isFinished()) {
                            startTime = GameCanvas.elapsedTime;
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
                                        positions[offset + i] = 0;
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
                        entities.cleanup();
                        // The delay starts counting on its first frame. When it ends, a script
                        // stopped at opcode 42 gets loadStep as its event, and both timing fields
                        // reset to 0.
                        if (delayMillis != 0L) {
                            if (overTimeStart == 0L) {
                                overTimeStart = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - overTimeStart >= delayMillis) {
                                if (script != null && script.opcode == 42) {
                                    script.onEvent(loadStep, null);
                                }
                                delayMillis = 0L;
                                overTimeStart = 0L;
                            }
                        }
                        updateExtras();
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
        while (running) {
            Renderer.busy = false;
            switch (screenState) {
                case 1:
                    {
                        // Start a new game in steps
                        switch (loadStep) {
                            // Steps 0 to 2 set up the game, scene and opening script. Later passes
                            // call prepareMap and keep looping only while a screen script exists
                            // and screenState is still 1.
                            case 0:
                                Menu.enabled = false;
                                GameCanvas.initGame();
                                Menu.init();
                                menu.reset();
                                break;
                            case 1:
                                initScene();
                                break;
                            case 2:
                                GameData.screen = new ScriptPlayer("scene1");
                                break;
                            default:
                                prepareMap();
                                if (GameData.screen != null && screenState == 1) {
                                    break;
                                }
                                running = false;
                                break;
                        }
                        loadStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 3:
                    {
                        // Load a saved game in steps
                        try {
                            // Step 0 and steps above 4 do nothing on this path.
                            switch (loadStep) {
                                case 1:
                                    helpShown = false;
                                    popup = null;
                                    GameData.screen = null;
                                    initScene();
                                    break;
                                case 2:
                                    // A default hero with role 1 is built only when none exists.
                                    if (GameData.hero == null) {
                                        Hero hero;
                                        (hero = new Hero()).name = "V\u0103n Thanh H\u00f2e";
                                        GameData.hero = hero;
                                        hero.loadRole("role1.dat");
                                        hero.roleId = 1;
                                        hero.initRole();
                                    }
                                    break;
                                case 3:
                                    {
                                        // The game is reset first so the loaded data lands on a
                                        // fresh state.
                                        resetGame();
                                        byte[] data = GameData.saveRecords[saveSlot];
                                        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                        DataInputStream in = new DataInputStream(bytes);
                                        // The short and int header values are read and dropped;
                                        // they pair with the level and play time that the save
                                        // path writes first.
                                        in.readShort();
                                        in.readInt();
                                        saveName = in.readUTF().toCharArray();
                                        // Each reader takes the next bytes in turn, so these calls
                                        // must keep this order.
                                        entities.load(in);
                                        GameData.inventory.load(in);
                                        applyLoadedMap();
                                        GameData.hero.load(in);
                                        QuestLog.getInstance().load(in);
                                        GameData.load(in);
                                        Progress.getInstance().load(in);
                                        if (in.readBoolean()) {
                                            String scriptName = in.readUTF();
                                            script = new ScriptPlayer(scriptName);
                                            script.pc = in.readInt();
                                        }
                                        questFlag = in.readBoolean();
                                        tutorialSeen = in.readBoolean();
                                        treasureLearned = in.readBoolean();
                                        treasureTutorialPending = in.readBoolean();
                                        weaponLearned = in.readBoolean();
                                        tutorialStage = in.readInt();
                                        GameData.hero.level = in.readShort();
                                        statusActor.update();
                                        challengeMode = in.readBoolean();
                                        counters[0] = in.readByte();
                                        counters[1] = in.readByte();
                                        counters[2] = in.readByte();
                                        finalFlag = in.readBoolean();
                                        // Level 100 triggers onMaxLevel right after the counters
                                        // are read.
                                        if (GameData.hero.level == 100) {
                                            onMaxLevel();
                                        }
                                        GameData.hero.mounted = in.readBoolean();
                                        // This boolean is read to keep the stream aligned and is
                                        // then overwritten with false.
                                        blocked = in.readBoolean();
                                        blocked = false;
                                        storyFlag = in.readBoolean();
                                        endingSeen = in.readBoolean();
                                        questActive = in.readBoolean();
                                        questComplete = in.readBoolean();
                                        setMode(in.readInt(), in.readBoolean());
                                        Item.autoSort = in.readBoolean();
                                        Menu.enabled = in.readBoolean();
                                        GameData.hero.refresh();
                                        refreshStatus();
                                        loadState(in);
                                        GameData.stage.restoreView();
                                        QuestLog.getInstance().refresh();
                                        break;
                                    }
                                case 4:
                                    {
                                        // Step 4 switches to play, clears sub modes, shop, battle
                                        // and pan, and sets running to false so the loop ends
                                        // after this pass.
                                        pendingScript = null;
                                        inSubMode = false;
                                        screenState = 2;
                                        GameCanvas.popLayer();
                                        shopOpen = false;
                                        inBattle = false;
                                        cameraMoving = false;
                                        resetView();
                                        QuestLog.getInstance().refresh();
                                        GameData.setValue("saveStatus", 1);
                                        menuVisible = false;
                                        menuOpen = false;
                                        selectTab(0);
                                        running = false;
                                        GameData.camera.follow(GameData.hero);
                                        freshLoad = true;
                                        upgradeCursor = 0;
                                        upgradeColumn = 0;
                                        upgradeRow = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception e) {}
                        // A step that throws is skipped, and loadStep still advances to the next
                        // step.
                        loadStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 4:
                    {
                        // Write the current game into its save slot
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        try {
                            out.writeShort(GameData.hero.saveLevel);
                            out.writeInt(GameData.hero.playTime);
                            out.writeUTF(new String(saveName));
                            saveState(out);
                            GameData.save(saveSlot, bytes.toByteArray());
                            out.close();
                            bytes.close();
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                        // The save path returns to play directly, so the saveSlot reset after the
                        // loop is skipped here.
                        menu.reset();
                        screenState = 2;
                        saving = false;
                        running = false;
                        return;
                    }
                default:
                    continue;
            }
        }
        // Reached only when the loop ends because running became false.
        saveSlot = 0;
    }

    /**
     * Advances every panel and updates those that are playing; both entries of panels must be
     * non-null.
     */
    private void updateAll() {
        int n = panels.length;
        for (int i = 0; i < n; i++) {
            panels[i].advance();
            if (panels[i].isPlaying()) {
                panels[i].update();
            }
        }
    }
}
