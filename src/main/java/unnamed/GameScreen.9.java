/*
 * Runs the per-frame update and key paging for the main game screen, reading and resetting shared
 * state held in GameData statics. update2 first drains queued keys, then handles game over.
 * Otherwise it ticks the panels and takes exactly one branch: dialog stepping, camera panning, the
 * help views, or the world tick. The world tick advances the current ScriptPlayer, updates items
 * and texts, expires effect slots, fires delayed script events and raises a level-cap choice.
 * handleKeyInput pages through '$'-separated text, and onKey filters raw key codes before passing
 * them to enqueueEvent.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
    private Image backImage;
    private Actor itemList;
    private Actor battleCursor;
    public boolean autoPlay2;
    public Controller input;
    public boolean battleActive;
    public boolean levelUpPending;
    public int camX;
    public int camY;
    private boolean gameOver;
    private boolean active;
    private char[] titleText2;
    private int[] colorMap;
    private char[] confirmText;
    private char[] textBuffer;
    private char[] hintText3;
    private char[] labelText;
    public Actor cursorSprite;
    private int rowHeight = 15;
    private boolean paused;
    public Actor mapLayer;
    private boolean battleInited;
    private int battleStep;
    public boolean busy3;
    public long startTime;
    public TextLayout audio;
    public boolean dialogOpen;
    /**
     * The low seven bits of each entry are read as a line's length, so a length can be at most
     * 127.
     */
    public int[] lineOffsets;
    public int[] lineColors;
    private boolean canMove = true;
    private int cursorX;
    private int cursorY;
    private int pathIndex;
    private int pathStep;
    public ScriptPlayer menu;
    public boolean blocked;
    public boolean busy5;
    private boolean isCameraMoving;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int screenWidth = 320;
    private Image overlayImage;
    /**
     * Each active effect slot owns five consecutive bytes here, starting at slotOffsets[slot];
     * expiry zeroes them.
     */
    private byte[] cacheSlots;
    private int activeCount;
    private byte[] slotOffsets;
    private Actor3[] slotItems;
    private byte[] effectTimers;
    /**
     * slotNext and slotPrev link the active slots into a doubly linked list starting at headSlot,
     * with -1 marking no neighbour.
     */
    private byte[] slotNext;
    private byte[] slotPrev;
    /**
     * -1 means no slot is active; headSlot is reassigned when the head slot expires.
     */
    private int headSlot = -1;
    private int tailSlot = -1;
    private boolean busy6;
    private long overTimeStart;
    private long delayMillis;
    public boolean ready;
    public Unit cursor;
    public int loadIndex;
    private boolean closing;
    private char[][] messageQueue = new char[100][];
    private ItemManager dataStore;
    private ImageCache imageBank;
    private TextTable textBundle;
    private boolean autoPlay;
    private boolean busy4;
    public Actor helpSprite;
    public boolean hasMenuOpen;
    private boolean confirmOpen;
    public Actor[] panels = new Actor[2];
    private ShopScreen dialogBox;
    public DialogScreen messageBox;
    private char[] fadeText;
    private int scrollPos;
    private int scrollLen;
    private boolean fadeReversing;
    private int fadeAlpha;
    private char[] infoText;
    public boolean isLoading;
    private boolean isEditing;
    private boolean running;
    public Actor2 currentProfile;
    private Image iconImage;
    private int scrollX;
    private int scrollY;
    private int mapWidth;
    private int mapHeight2;
    private Actor battleTimer;
    private int cursorSlot;
    private SkillEffect selectedItem;
    private SkillEffect battleTarget;
    private boolean canUpgrade;
    private Actor animator;
    private boolean animating;
    private int animFrame3;
    private int dialogStep;
    public static boolean fullScreen;
    public boolean autoSave;
    public boolean exitRequested2;
    public int introStep;
    public int viewMode;
    public boolean showHelp;
    private boolean animating4;
    private boolean endingActive;

    /**
     * Only one of the dialog, camera, help and world branches runs per tick. Game over returns
     * before the panels are ticked, so nothing animates until resetOnGameOver finds the flag set.
     */
    private void update2() {
        processKeyQueue();
        if (gameOver) {
            resetOnGameOver();
            return;
        }
        // The frame budget grows only while the help view is hidden.
        if (!showHelp) {
            GameCanvas.frameBudget++;
        }
        GameScreen spriteHolder = this;

        // Every panel is ticked each frame in all branches, and advanced as soon as it reports
        // done.
        for (int i = 0; i < spriteHolder.panels.length; i++) {
            spriteHolder.panels[i].stepPhase();
            if (spriteHolder.panels[i].isDone()) {
                spriteHolder.panels[i].update();
            }
        }

        // With a dialog open, the menus are reset and temporary items updated, but the script is
        // not advanced.
        if (dialogOpen) {
            GameData.previousMenu.updateAll();
            GameData.currentMenu.updateAll();
            GameData.nextMenu.updateAll();
            dataStore.updateTempItems();
            // When movement is locked, only keys 14 and 5 act. Any other input is cleared so that
            // stale presses do not carry over.
            if (!canMove) {
                if (input.isPressed(14) || input.isPressed(5)) {
                    input.clearAll();
                    int lineCount = lineOffsets.length;
                    // The path ends once pathIndex passes the last line, or on the last line's
                    // final character. For example, three lines whose last entry is 0x85 give a
                    // length of 5, so pathIndex 2 with pathStep 4 ends it.
                    if (pathIndex >= lineCount) {
                        endPath();
                    } else {
                        if (pathIndex == lineCount - 1) {
                            int textLen = lineOffsets[pathIndex] & 0x7F;
                            if (pathStep == textLen - 1) {
                                endPath();
                                return;
                            }
                        }

                        // Otherwise the current position is copied into the cursor.
                        cursorX = pathIndex;
                        cursorY = pathStep;
                    }
                } else {
                    input.clearAll();
                }
            }


        } else if (isCameraMoving) {
            GameScreen canvas = this;
            // When both axes reach the target, the waiting script gets event 0 and is released, so
            // it runs only once per pan.
            if (camX == canvas.targetX && canvas.camY == canvas.targetY) {
                canvas.isCameraMoving = false;
                if (canvas.menu != null) {
                    canvas.menu.onEvent(0, null);
                    canvas.menu = null;
                }
            } else {
                if (canvas.camX != canvas.targetX) {
                    // Each axis moves by its step until it is within 15 of the target, then snaps.
                    // For example, camX 100, targetX 160 and stepX 10 give 110 … 150, and the
                    // difference of 10 then snaps camX to 160.
                    if (Math.abs(canvas.camX - canvas.targetX) < 15) {
                        canvas.camX = canvas.targetX;
                    } else {
                        canvas.camX += canvas.stepX;
                    }
                }

                if (canvas.camY != canvas.targetY) {
                    if (Math.abs(canvas.camY - canvas.targetY) < 15) {
                        canvas.camY = canvas.targetY;
                    } else {
                        canvas.camY += canvas.stepY;
                    }
                }
            }

            // While panning, the menus and temporary items are still refreshed, but no script
            // runs.
            GameData.previousMenu.updateAll();
            GameData.currentMenu.updateAll();
            GameData.nextMenu.updateAll();
            dataStore.updateTempItems();
        } else {
            helpSprite.stepPhase();
            if (showHelp) {
                // An active message box takes all help-mode input before the view logic runs.
                if (messageBox.isActive()) {
                    messageBox.handleKeyInput();
                    return;
                }

                GameScreen canvas = this;
                // View 2 applies an upgrade and view 5 scrolls a map; every other mode does
                // nothing here.
                switch (viewMode) {
                    case 2:
                        GameScreen view2 = canvas;
                        // animFrame3 cycles through 0 to 7.
                        if (canvas.animating) {
                            view2.animFrame3++;
                            if (view2.animFrame3 >= 8) {
                                view2.animFrame3 = 0;
                            }
                        }

                        if (view2.canUpgrade && view2.battleTarget != null) {
                            if (view2.animator.isDone()) {
                                view2.animator.update();
                            } else {
                                view2.animator.stepPhase();
                            }
                        }

                        Player2 instance2 = GameData.menuState;
                        // No result is applied until battleTimer finishes. State 1 is treated as
                        // success and state 2 as failure; any other state just advances.
                        if (!view2.battleTimer.isDone()) {
                            view2.battleTimer.stepPhase();
                            return;
                        }

                        // On success, entries 0, 1, 5 and 6 of computeStats(0) are added to the
                        // item's bonuses.
                        if (view2.battleTimer.state == 1) {
                            view2.battleTimer.state = 0;
                            view2.battleTimer.update();
                            int[] result = view2.battleTarget.computeStats(0);
                            SkillEffect equipped;
                            // If the item sits in its equipped slot (template type minus one), its
                            // effects are removed before the bonuses change and reapplied after,
                            // and the stats are recomputed from the new values.
                            if ((equipped = instance2.equipped[view2.selectedItem.getTemplateType() - 1]) == view2.selectedItem) {
                                view2.selectedItem.tickRemove();
                            }

                            view2.selectedItem.slot++;
                            view2.selectedItem.hitBonus += result[0];
                            view2.selectedItem.speedBonus += result[1];
                            view2.selectedItem.armorBonus += result[5];
                            view2.selectedItem.spiritBonus += result[6];
                            if (equipped == view2.selectedItem) {
                                view2.selectedItem.tickEffects();
                                instance2.recalcStats();
                            }

                            // One unit of the target is consumed. At zero it is removed from the
                            // player's holdings and cleared, which also stops the animator above.
                            view2.battleTarget.value--;
                            if (view2.battleTarget.value == 0) {
                                instance2.removeOne(view2.battleTarget.getTemplateId());
                                view2.battleTarget = null;
                            }

                            view2.selectSkill(view2.cursorSlot);
                            view2.refreshUpgradePreview();
                            char[] text = "Chúc mừng Cường hóa thành công".toCharArray();
                            view2.messageBox.showText(text);
                            // dialogStep is set to 7 only on success.
                            view2.dialogStep = 7;
                            return;
                        } else if (view2.battleTimer.state == 2) {
                            // Failure removes one entry by template id, refreshes the selection
                            // and preview, and resets the state before advancing.
                            char[] text = "Rất tiếc&Cường hóa thất bại".toCharArray();
                            view2.messageBox.showText(text);
                            instance2.removeOne(view2.battleTarget.getTemplateId());
                            view2.selectSkill(view2.cursorSlot);
                            view2.refreshUpgradePreview();
                            view2.battleTimer.state = 0;
                        }

                        view2.battleTimer.update();
                        return;
                    case 3:
                    case 4:
                    case 6:
                    default:
                        return;
                    case 5:
                        GameScreen view = canvas;
                        // Scrolling moves 5 per tick. The horizontal limit is mapWidth - 300, so
                        // mapWidth 500 stops at 200; the vertical limit is mapHeight2 - 160, so
                        // 400 stops at 240.
                        if (canvas.input.isPressed(10)) {
                            view.scrollX -= 5;
                            if (view.scrollX < 0) {
                                view.scrollX = 0;
                            }
                        }

                        if (view.input.isPressed(12) && view.mapWidth > 300) {
                            view.scrollX += 5;
                            if (view.scrollX > view.mapWidth - 320 + 20) {
                                view.scrollX = view.mapWidth - 320 + 20;
                            }
                        }

                        if (view.input.isPressed(11)) {
                            view.scrollY -= 5;
                            if (view.scrollY < 0) {
                                view.scrollY = 0;
                            }
                        }

                        if (view.input.isPressed(13) && view.mapHeight2 > 160) {
                            view.scrollY += 5;
                            if (view.scrollY > view.mapHeight2 - 240 + 80) {
                                view.scrollY = view.mapHeight2 - 240 + 80;
                            }
                        }
                }
            } else {
                // This matches showPrompt; clearing autoSave makes the prompt appear only once.
                if (autoSave) {
                    GameScreen view = this;
                    if (GameData.getValue("Học về Pháp Bảo") == 1) {
                        fullScreen = true;
                        view.autoSave = false;
                        int[] textRows = {9, 7, 10, 4, 15};
                        int[] textColors = {0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF};
                        char[] text = view.textBundle.getText((short) 184);
                        view.messageBox.showTextLines(text, textRows, textColors);
                    }
                }

                // This matches showSpellPrompt: introStep 2 moves to 10 and clears the screen,
                // while 4 moves to 5 and loads text 175.
                if (exitRequested2) {
                    GameScreen view = this;
                    if ((introStep == 4 || view.introStep == 2) && GameData.getValue("Học về Thần khí") == 1) {
                        if (view.introStep == 2) {
                            view.introStep = 10;
                            view.clearScreen();
                        } else {
                            view.introStep = 5;
                            view.loadChapter();
                        }
                    }
                }

                // A message box freezes the world tick but still resets the menus.
                if (messageBox.isActive()) {
                    GameData.previousMenu.updateAll();
                    GameData.currentMenu.updateAll();
                    GameData.nextMenu.updateAll();
                    messageBox.handleKeyInput();
                    return;
                }

                if (dialogBox.isBusy()) {
                    return;
                }

                if (endingActive) {
                    return;
                }

                // Pausing stops only script advancement; items, texts and effect slots keep
                // updating.
                if (!battleInited) {
                    advanceScript();
                }

                GameScreen screen = this;
                if (GameData.menuState != null) {
                    GameData.menuState.paint();
                }


                // The resets are interleaved with the updates in the order previous, items and
                // texts, current, temporary items, next, the same order as updateScene.
                GameData.previousMenu.updateAll();
                screen.dataStore.updateAll();
                ItemManager itemList = screen.dataStore;

                for (int i = 0; i < itemList.textCount; i++) {
                    itemList.texts[i].update();
                }

                GameData.currentMenu.updateAll();
                screen.dataStore.updateTempItems();
                GameData.nextMenu.updateAll();
                // The cursor is released only once no script is running, and its index is set to
                // loadIndex before release.
                if (screen.ready) {
                    if (GameData.screen == null || GameData.screen.isFinished()) {
                        screen.ready = false;
                        if (screen.cursor != null) {
                            screen.cursor.value = screen.loadIndex;
                            screen.cursor.onComplete();
                            screen.cursor = null;
                        }
                    }
                }

                // startTime is taken on the first tick with no script, or on any tick whose script
                // has finished.
                if (screen.startTime == 0L && GameData.screen == null
                        || GameData.screen != null && GameData.screen.isFinished()) {
                    screen.startTime = GameCanvas.tickCount;
                }

                screen = this;
                // expire effect slots after 8 ticks and unlink them from the active list
                if (screen.headSlot >= 0) {
                    // next is read before unlinking, because unlinking overwrites slotNext[slot].
                    int slot = screen.headSlot;
                    while (slot >= 0) {
                        screen.effectTimers[slot]++;
                        byte next = screen.slotNext[slot];
                        if (screen.effectTimers[slot] >= 8) {
                            screen.slotItems[slot] = null;
                            // The slot's item is dropped and its five cache bytes are zeroed.
                            int base = screen.slotOffsets[slot];

                            for (int i = 0; i < 5; i++) {
                                screen.cacheSlots[base + i] = 0;
                            }

                            byte prev = screen.slotPrev[slot];
                            screen.slotNext[slot] = -1;
                            screen.slotPrev[slot] = -1;
                            screen.effectTimers[slot] = 0;
                            screen.activeCount--;
                            // tailSlot is cleared only when the last active slot expires.
                            if (screen.activeCount == 0) {
                                screen.tailSlot = -1;
                            }

                            // Removing the head moves headSlot on and continues from the captured
                            // next slot.
                            if (screen.headSlot == slot) {
                                screen.headSlot = next;
                                if (next >= 0) {
                                    screen.slotPrev[next] = -1;
                                }
                                slot = next;
                                continue;
                            }

                            // A middle slot is bypassed. For a list 2→5→7 where 5 expires,
                            // slotNext[2] becomes 7 and slotPrev[7] becomes 2.
                            screen.slotNext[prev] = next;
                            screen.slotPrev[next] = prev;
                        }
                        slot = next;
                    }
                }

                followTarget();
                screen = this;
                dataStore.relocateSelected();
                // This is a one-shot timer started on the first tick it is seen. When delayMillis
                // has elapsed, a script waiting with opcode 42 receives battleStep, and both
                // values are cleared.
                if (screen.delayMillis != 0L) {
                    if (screen.overTimeStart == 0L) {
                        screen.overTimeStart = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - screen.overTimeStart >= screen.delayMillis) {
                        if (screen.menu != null && screen.menu.opcode == 42) {
                            screen.menu.onEvent(screen.battleStep, null);
                        }

                        screen.delayMillis = 0L;
                        screen.overTimeStart = 0L;
                    }
                }

                // The level-cap choice waits until no battle, menu, running script or message box
                // is present. pageIndex 13 is set before showChoice so the answer is routed to
                // that page.
                if (screen.levelUpPending) {
                    if (GameData.stage.battleActive || GameData.stage.hasMenuOpen
                            || GameData.screen != null && !GameData.screen.isFinished()) {
                        return;
                    }

                    if (!screen.messageBox.isActive()) {
                        screen.levelUpPending = false;
                        GameData.stage.messageBox.pageIndex = 13;
                        GameData.stage.messageBox.showChoice("Đã đến đẳng cấp max, bạn có muốn nâng đẳng cấp max lên nữa không?".toCharArray());
                    }
                }
            }
        }
    }
    /**
     * Shows text 184 only when the named game value equals 1. It sets the static fullScreen flag
     * and clears autoSave so the prompt does not repeat. textRows and textColors are parallel,
     * giving one color per entry, alternating 0xFFFFFF and 0xFF0000.
     */
    private void showPrompt() {
        if (GameData.getValue("Học về Pháp Bảo") == 1) {
            fullScreen = true;
            autoSave = false;
            int[] textRows = {9, 7, 10, 4, 15};
            int[] textColors = {0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF};
            char[] text = textBundle.getText((short) 184);
            messageBox.showTextLines(text, textRows, textColors);
        }
    }
    /**
     * Acts only in intro steps 2 and 4 once the named game value is 1. Step 2 moves to 10 and
     * clears the screen, while step 4 moves to 5 and shows text 175 through loadChapter.
     */
    private void showSpellPrompt() {
        if (introStep == 4 || introStep == 2) {
            if (GameData.getValue("Học về Thần khí") == 1) {
                if (introStep == 2) {
                    introStep = 10;
                    clearScreen();
                } else {
                    introStep = 5;
                    loadChapter();
                }
            }
        }
    }
    /**
     * Shows text 175 as eight entries whose colors alternate between white (16777215, 0xFFFFFF)
     * and red (16711680, 0xFF0000), starting with white.
     */
    private final void loadChapter() {
        char[] text = textBundle.getText((short) 175);
        int[] textRows = {5, 7, 8, 3, 5, 2, 8, 5};
        int[] textColors = {16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680};
        messageBox.showTextLines(text, textRows, textColors);
    }
    /**
     * Does nothing unless the GAMEOVER value is 1. Otherwise it clears the four font flags, pops
     * the top layer, resets the stage, drops the current script and unblocks the stage before
     * calling resetGame2.
     */
    private static void resetOnGameOver() {
        if (GameData.getValue("GAMEOVER") == 1) {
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
    }
    /**
     * Same startTime rule as the world tick: a missing script with an unset time, or a finished
     * script, records the current tick count.
     */
    private void syncTimer() {
        if (startTime == 0L && GameData.screen == null
                || GameData.screen != null && GameData.screen.isFinished()) {
            startTime = GameCanvas.tickCount;
        }
    }
    /**
     * Does nothing without a current script. A finished script is detached here rather than run:
     * menu is cleared if it is the same object, and the profile and loading flag are cleared.
     */
    private void advanceScript() {
        ScriptPlayer scene;
        if ((scene = GameData.screen) == null) {
            return;
        }

        if (scene.isFinished()) {
            if (menu == GameData.screen) {
                menu = null;
            }

            GameData.screen = null;
            if (currentProfile != null) {
                currentProfile = null;
                isLoading = false;
            }

            // Finishing a script during intro step 12 with an exit requested sets statsBonus to
            // 100, rebuilds the layout, moves to step 2 and shows text 173 in three colored
            // entries.
            if (exitRequested2 && introStep == 12) {
                GameData.menuState.energy = 100;
                rebuildLayout();
                introStep = 2;
                char[] text = textBundle.getText((short) 173);
                int[] textRows = {1, 2, 5};
                int[] textColors = {16777215, 16711680, 16777215};
                messageBox.showTextLines(text, textRows, textColors);
            }
            return;
        }

        // runCommand(0) is called every tick, but the script itself runs only when it reports that
        // it can.
        runCommand(0);
        if (!scene.isRunnable()) {
            return;
        }

        scene.run();
    }
    /**
     * Performs the same item, text and cursor-release sequence as the world tick in update2, with
     * the same interleaved menu resets.
     */
    private void updateScene() {
        if (GameData.menuState != null) {
            GameData.menuState.paint();
        }

        GameData.previousMenu.updateAll();
        this.dataStore.updateAll();
        ItemManager itemList = this.dataStore;

        for (int i = 0; i < itemList.textCount; i++) {
            itemList.texts[i].update();
        }

        GameData.currentMenu.updateAll();
        this.dataStore.updateTempItems();
        GameData.nextMenu.updateAll();
        if (this.ready) {
            if (GameData.screen == null || GameData.screen.isFinished()) {
                this.ready = false;
                if (this.cursor != null) {
                    this.cursor.value = this.loadIndex;
                    this.cursor.onComplete();
                    this.cursor = null;
                }
            }
        }

    }
    /**
     * Pages through fadeText, where scrollPos marks the start of the current page and scrollLen
     * its visible length. For "AB$CD", the first press sets scrollLen to 2. The next press lands
     * on '$', so scrollPos becomes 3 and scrollLen 0. A third press sets scrollLen to 1, and a
     * fourth reaches index 4, the last one, which starts the fade.
     */
    private void handleKeyInput(int keyCode) {

        switch (keyCode) {


            case -5:
            case 53:
                // Once the fade has begun reversing, further presses are ignored.
                if (fadeReversing) {
                    return;
                }

                int scrollPos2;
                // Reaching the final character starts the fade back from full alpha 255.
                if ((scrollPos2 = scrollPos + scrollLen) == fadeText.length - 1) {
                    fadeReversing = true;
                    fadeAlpha = 255;
                    return;
                }

                // '$' separates the pages of the text
                if (fadeText[scrollPos2] != '\u0024') {
                    int l = fadeText.length;

                    // The scan stops at the next '$' or at the last index, whichever comes first.
                    for (int i = scrollPos2; i < l; i++) {
                        if (fadeText[i] == '\u0024' || i == l - 1) {
                            scrollLen = i - scrollPos;
                            break;
                        }
                    }
                } else {
                    scrollPos += scrollLen + 1;
                    scrollLen = 0;
                    // Running past the end of the text starts the fade instead.
                    if (scrollPos >= fadeText.length) {
                        fadeReversing = true;
                        fadeAlpha = 255;
                    }
                }
        }
    }
    /**
     * Keys are dropped while animating3 or busy3 is set, or during game over while the screen is
     * inactive; otherwise each key code is passed to enqueueEvent with a second argument of 0.
     */
    public final void onKey(int keyCode) {
        if (this.animating4 || this.busy3 || this.gameOver && !this.active) {
            return;
        }

        this.enqueueEvent(keyCode, 0);
    }

}
