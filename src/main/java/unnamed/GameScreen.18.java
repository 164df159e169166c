/*
 * Handles keys and builds text for three menu views. The first is an item upgrade view: it picks
 * an item from an equip or bag row, pairs it with a material from armorIds, charges money and
 * rolls for success. The second is a skill learning view with a three-tab selector, a two-column
 * skill list and tutorial steps gated by exitRequested and learnStep. The third is a two-list
 * browser with a three-row scrolling window and a popup. Key handlers only move cursor fields and
 * then call refresh methods that rebuild char[] texts such as headerText, chanceText and
 * textBuffer, so every cursor change must be followed by its refresh. Hero data comes from
 * Game.menuState, and messages go through messageBox; grantStone and paintProgressBar drive a
 * highlighted bar until its message is dismissed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {

    private Image backImage;
    private Image frameImage;
    /**
     * Skill ids of the current learning tab's first column; itemIndex values below its length
     * address this array.
     */
    private int[] colorMap;
    /**
     * Skill ids of the current tab's second column, addressed by itemIndex minus colorMap.length;
     * null for tab 1, which has only one column.
     */
    private int[] extraPages;
    private char[] hintText4;
    private char[] textBuffer;
    private char[] hintText3;
    private boolean isLoaded;
    private Actor fallbackSprite;
    private int rowHeight = 15;
    public boolean exitRequested;
    /**
     * Tutorial step, advanced by confirm keys in handleLearnKey and consumeLearnKey while
     * exitRequested is set; step 4 ends it on any key.
     */
    public int learnStep;
    private int pageIndex;
    public long startTime;
    public char[] titleText;
    public char[] nameText;
    public int[] lineColors;
    public short cost;
    private int cursorX;
    private int pathIndex;
    public ScriptPlayer menu;
    private BitmapFont fontRenderer;
    public boolean busy5;
    private int stepY;
    private boolean busy6;
    private TextTable textBundle;
    private boolean confirmOpen;
    public DialogScreen messageBox;
    private int blinkCounter;
    private char[] infoLabel;
    private boolean running;
    private Image iconImage;
    private int animFrame2;
    /**
     * Upgrade result actor: handleUpgradeKey sets state 1 for success or 2 for failure before
     * start(), and ignores every key until state is back to 0.
     */
    private Actor battleTimer;
    /**
     * Cursor on the upgrade item row, from 0 to the row length inclusive: 0 is the fixed item (id
     * 9 on the equip row, 16 on the bag row) and i > 0 is equipIds[i-1] or bagIds[i-1].
     */
    private int lastKey;
    /**
     * Index into armorIds of the chosen material; 0 gives a 100% chance, any other value uses
     * levelThresholds.
     */
    private int anchor;
    private int cursorSlot;
    private boolean blockInput;
    /**
     * True when the item row shows bagIds instead of equipIds.
     */
    private boolean confirming;
    /**
     * Success percentages indexed by item slot minus one, used for any material other than
     * armorIds[0].
     */
    private int[] levelThresholds;
    private SkillEffect selectedItem;
    private SkillEffect battleTarget;
    private short[] equipIds;
    private short[] bagIds;
    private short[] armorIds;
    /**
     * True while the cursor is on the material row (anchor) rather than the item row (lastKey).
     */
    private boolean inBottomRow;
    private char[] chanceText;
    private boolean canUpgrade;
    private char[] hintChars;
    private boolean animating;
    private int animFrame3;
    private char[] detailText2;
    private char[] headerText;
    /**
     * Static switch: while true, openUpgradeMenu returns at once.
     */
    public static boolean bgmEnabled;
    private boolean cursorOn;
    private int barMode;
    private int barX;
    private int borderInset;
    private char[] labelC;
    private boolean isHardMode;
    /**
     * Static switch: while true, openSkillList returns at once.
     */
    public static boolean disabled;
    private boolean dialogActive;
    private int dialogStep;
    private char[] confirmText2;
    private Image barFill;
    public boolean redraw;
    public int viewMode;
    public boolean showHelp;
    private char[] bagPrefix;
    private char[] buttonLabelB;
    private boolean hasCheckpoint;
    private int selectedSlot2;
    private int tab;
    private boolean inColumnItems;
    /**
     * Inside the bagSlots list (column 1); inColumnItems means the columnItems list (column 0);
     * both false means the column chooser.
     */
    private boolean inColumn;
    private int columnIndex;
    /**
     * Cursor in bagSlots; bottomScroll is the first of its three visible rows.
     */
    private int listRow;
    private int bottomScroll;
    /**
     * Cursor in columnItems; firstIdx is the first of its three visible rows.
     */
    private int currentStop;
    private int firstIdx;
    private Task[] bagSlots;
    private Task[] columnItems;
    /**
     * While set, handleColumnKey only closes the popup or toggles bottomListActive.
     */
    private boolean popupOpen;
    private boolean bottomListActive;
    private Task activeStop;
    /**
     * Selected learning tab, kept in 0..2 by wrap-around so tabTitles in refreshTab can index it.
     */
    private int learnTab;
    /**
     * Position in the two-column skill list; currentSkillId maps it to a skill id.
     */
    private int itemIndex;
    /**
     * True while keys pick the learning tab instead of moving in the skill list.
     */
    private boolean animating2;

    /**
     * Routes a key in the upgrade view. Left and right move lastKey along the item row or anchor
     * along the material row. Confirm on the item row moves down to the materials, and confirm on
     * the materials pays and rolls. Key -2 or keypad 8 switches the item row to bagIds; key -1 or
     * keypad 2 switches back or, from the equip row, clears redraw.
     */
    private final void handleUpgradeKey(int key) {
        // ignore keys while the upgrade animation is running
        if (this.battleTimer.state != 0) {
            return;
        }
        switch (key) {
            // Key -7 steps back from the material row to the item row; from the item row it clears
            // redraw and every upgrade selection so no stale choice remains.
            case -7: {
                if (this.inBottomRow) {
                    this.inBottomRow = false;
                    this.refreshSkill();
                    break;
                }
                this.redraw = false;
                this.battleTarget = null;
                this.anchor = 0;
                this.detailText2 = null;
                this.selectedItem = null;
                this.cursorSlot = -1;
                this.lastKey = 0;
                this.confirming = false;
                break;
            }
            case 52:
            case -3: {
                if (this.inBottomRow) {
                    if (this.anchor > 0) {
                        --this.anchor;
                        this.refreshUpgradePreview();
                    }
                    break;
                }
                // lastKey stops at 0, the fixed item slot.
                if (this.lastKey <= 0) break;
                --this.lastKey;
                this.refreshSkill();
                break;
            }
            case 54:
            case -4: {
                if (this.inBottomRow) {
                    if (this.anchor < this.armorIds.length - 1) {
                        ++this.anchor;
                        this.refreshUpgradePreview();
                    }
                    break;
                }
                // The right limit is the length of the row shown, because index 0 is the fixed
                // item and i maps to ids[i-1]; with 3 bag ids lastKey can reach 3.
                if (this.confirming) {
                    if (this.lastKey >= this.bagIds.length) break;
                    ++this.lastKey;
                    this.refreshSkill();
                    break;
                }
                if (this.lastKey >= this.equipIds.length) break;
                ++this.lastKey;
                this.refreshSkill();
                break;
            }
            case 53: 
            case -5: 
            case -6: {
                if (!this.inBottomRow) {
                    // cursorSlot records the confirmed slot, and blockInput records whether it
                    // came from the bag row.
                    this.cursorSlot = this.lastKey;
                    this.blockInput = this.confirming;
                    // selectedItem is null when the hero does not own the id under the cursor, so
                    // a message replaces the move to the material row.
                    if (this.selectedItem == null) {
                        char[] buf = this.textBundle.getText((short)148);
                        this.messageBox.showText(buf);
                        break;
                    }
                    this.inBottomRow = true;
                    this.refreshUpgradePreview();
                    break;
                }
                // canUpgrade was set in selectSkill; when false, nothing is charged and the fixed
                // message string is shown.
                if (!this.canUpgrade) {
                    this.messageBox.showString("\u0110\u00e3 \u0111\u1ea1t m\u1ee9c level cao nh\u1ea5t, kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p n\u1eefa");
                    break;
                }
                if (this.battleTarget == null) {
                    char[] buf = this.textBundle.getText((short)150);
                    this.messageBox.showText(buf);
                    break;
                }
                // Cost is 200 per slot above 1, or a flat 1500 from slot 8: slot 3 costs 400, slot
                // 7 costs 1200, slot 8 or 9 costs 1500.
                int cost = 200 * (this.selectedItem.slot - 1);
                if (this.selectedItem.slot >= 8) {
                    cost = 1500;
                }
                Player2 hero = Game.menuState;
                if (hero.money < cost) {
                    this.showNotEnoughMoney();
                    break;
                }
                // Material 0 always succeeds; any other material rolls 1..100 against the slot's
                // threshold, so with a threshold of 60 a roll of 75 fails.
                boolean success = true;
                if (this.anchor != 0) {
                    int successRate = this.levelThresholds[this.selectedItem.slot - 1];
                    int rand = Game.randomRange(1, 100);
                    if (rand > successRate) {
                        success = false;
                    }
                }
                // Money is taken whether the roll succeeds or fails; the outcome reaches
                // battleTimer only through its state.
                if (success) {
                    this.battleTimer.state = 1;
                } else {
                    this.battleTimer.state = 2;
                }
                this.battleTimer.start();
                hero.money-= cost;
                break;
            }
            case 56: 
            case -2: {
                // Switching to the bag row is ignored on the material row or when the bag row is
                // already shown.
                if (this.inBottomRow) break;
                if (this.confirming) {
                    break;
                }
                this.confirming = true;
                // Clamp so lastKey stays within the bag row's 0..bagIds.length range after coming
                // from a longer equip row.
                if (this.lastKey > this.bagIds.length) {
                    this.lastKey = this.bagIds.length;
                }
                this.refreshSkill();
                break;
            }
            case 50: 
            case -1: {
                // On the equip item row this key clears redraw; on the bag item row it returns to
                // the equip row; on the material row it does nothing.
                if (!this.confirming && !this.inBottomRow) {
                    this.redraw = false;
                    break;
                }
                if (this.inBottomRow) {
                    break;
                }
                if (!this.confirming) break;
                this.confirming = false;
                this.refreshSkill();
                break;
            }
        }
    }

    /**
     * Rebuilds the header for lastKey and, when an owned item is there, the material preview too;
     * every cursor move on the item row goes through here.
     */
    private final void refreshSkill() {
        this.selectSkill(this.lastKey);
        if (this.selectedItem != null) {
            this.refreshUpgradePreview();
        }
    }

    /**
     * Resolves a row index to an item id (0 is id 16 on the bag row and 9 on the equip row, i is
     * ids[i-1]) and builds headerText from the item's stats at its current slot. When the hero
     * lacks the item, headerText and canUpgrade keep their old values.
     */
    private final void selectSkill(int index) {
        short id;
        Player2 hero = Game.menuState;
        if (this.confirming) {
            id = index == 0 ? 16 : this.bagIds[index - 1];
        } else {
            id = index == 0 ? 9 : this.equipIds[index - 1];
        }
        this.selectedItem = hero.getItem(id);
        if (this.selectedItem == null) {
            return;
        }
        this.canUpgrade = this.selectedItem.hasStackLimit();
        StringBuffer buff = new StringBuffer();
        int[] stats = this.selectedItem.computeStats(this.selectedItem.slot);
        // Template type 1 reports stats[0] after bagPrefix; any other type reports stats[1] after
        // buttonLabelB.
        if (this.selectedItem.getTemplateType() == 1) {
            buff.append(this.bagPrefix);
            buff.append(stats[0]);
        } else {
            buff.append(this.buttonLabelB);
            buff.append(stats[1]);
        }
        this.headerText = buff.toString().toCharArray();
    }

    /**
     * Looks up the material at anchor and, when the item can still be upgraded, builds chanceText
     * with the success percentage, detailText2 with the next level and gains, and hintChars with
     * the cost. Needs selectedItem non-null, which its callers ensure before calling.
     */
    private final void refreshUpgradePreview() {
        this.battleTarget = Game.menuState.getItem(this.armorIds[this.anchor]);
        if (this.battleTarget == null) {
            return;
        }
        if (!this.canUpgrade) {
            return;
        }
        StringBuffer buff = new StringBuffer();
        this.textBundle.appendText((short)41, buff);
        // Shows 100 for material 0, matching the guaranteed success in handleUpgradeKey; other
        // materials show the same threshold the roll uses.
        int pct = 100;
        if (this.anchor != 0) {
            pct = this.levelThresholds[this.selectedItem.slot - 1];
        }
        buff.append(pct);
        buff.append('%');
        this.chanceText = buff.toString().toCharArray();
        buff = new StringBuffer();
        buff.append("Lv.");
        // The slot is shown one higher, as the level after upgrading: slot 4 gives "Lv.5 +".
        buff.append(this.selectedItem.slot + 1);
        buff.append(' ');
        buff.append('+');
        // The gain is the stats at slot+1 minus the stats at slot, using the same index choice (0
        // or 1) as headerText.
        int[] curStats = this.selectedItem.computeStats(this.selectedItem.slot);
        int[] nextStats = this.selectedItem.computeStats(this.selectedItem.slot + 1);
        if (this.selectedItem.getTemplateType() == 1) {
            buff.append(nextStats[0] - curStats[0]);
        } else {
            buff.append(nextStats[1] - curStats[1]);
        }
        // Each of the four bonus fields is written only when the material adds to it, but the
        // separating spaces are always written, so every field keeps its position in the string.
        int[] addStats = this.battleTarget.computeStats(0);
        buff.append(' ');
        if (addStats[0] > 0) {
            buff.append(this.selectedItem.hitBonus + addStats[0]);
        }
        buff.append(' ');
        if (addStats[1] > 0) {
            buff.append(this.selectedItem.speedBonus + addStats[1]);
        }
        buff.append(' ');
        if (addStats[5] > 0) {
            buff.append(this.selectedItem.armorBonus + addStats[5]);
        }
        buff.append(' ');
        if (addStats[6] > 0) {
            buff.append(this.selectedItem.spiritBonus + addStats[6]);
        }
        this.detailText2 = buff.toString().toCharArray();
        this.animating = true;
        this.animFrame3 = 0;
        buff = new StringBuffer();
        buff.append("Th\u0103ng c\u1ea5p t\u1ed1n: ");
        // Same cost rule as in handleUpgradeKey; the two must stay in step or the shown price will
        // differ from the one charged.
        int upgradeCost = 200 * (this.selectedItem.slot - 1);
        if (this.selectedItem.slot >= 8) {
            upgradeCost = 1500;
        }
        buff.append(upgradeCost);
        this.hintChars = buff.toString().toCharArray();
    }

    /**
     * Only key -7 has an effect here; it clears redraw.
     */
    private final void handleCancelKey(int key) {
        switch (key) {
            case -7: {
                this.redraw = false;
                break;
            }
        }
    }

    /**
     * Handles a key in the skill learning view. While exitRequested is set, the tutorial steps
     * filter keys first. After that, animating2 chooses between tab selection and list movement.
     * Tab mode ends with refreshTab, and list mode ends with Game.menuState.refresh().
     */
    private final void handleLearnKey(int key) {
        // tutorial steps swallow keys until the player confirms
        if (this.exitRequested) {
            // Step 1 swallows every key and advances only on confirm, leaving tab mode so the
            // current tab's list shows. Step 2 advances on confirm and lets that same key go on to
            // the handlers below. Step 3 and unknown steps swallow everything. Step 4 ends the
            // tutorial on any key and stores 2 in the game value.
            switch (this.learnStep) {
                case 1: {
                    if (key == -5 || key == 53) {
                        ++this.learnStep;
                        this.pageIndex = 0;
                        this.animating2 = false;
                        this.refreshTab();
                    }
                    return;
                }
                case 2: {
                    if (key != -5 && key != 53) return;
                    ++this.learnStep;
                    this.pageIndex = 0;
                    break;
                }
                case 4: {
                    this.exitRequested = false;
                    Game.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 2);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // Up and left cycle learnTab forward, and down and right cycle it backward, wrapping
        // within 0..2: 2 goes to 0 and 0 goes to 2.
        if (this.animating2) {
            switch (key) {
                case 50: 
                case 52: 
                case -1: 
                case -3: {
                    ++this.learnTab;
                    if (this.learnTab < 3) break;
                    this.learnTab-= 3;
                    break;
                }
                case 56: 
                case 54: 
                case -2: 
                case -4: {
                    --this.learnTab;
                    if (this.learnTab >= 0) break;
                    this.learnTab+= 3;
                    break;
                }
                case 53: 
                case -5: 
                case -6: {
                    this.animating2 = false;
                    this.itemIndex = 0;
                    break;
                }
                // Key -7 clears redraw, except when the game value is 2; then it stores 3 and
                // clears exitRequested and showHelp instead.
                case -7: {
                    if (Game.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng") == 2) {
                        Game.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 3);
                        this.exitRequested = false;
                        this.showHelp = false;
                        break;
                    }
                    this.redraw = false;
                }
            }
            this.refreshTab();
            return;
        } else {
            switch (key) {
                case -7: {
                    this.animating2 = true;
                    break;
                }
                case 56: 
                case -2: {
                    // Down moves within a column only: the first column up to colorMap.length - 1,
                    // the second up to its last entry, so the cursor never crosses columns this
                    // way.
                    if (this.itemIndex < this.colorMap.length - 1) {
                        ++this.itemIndex;
                    } else if (this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                        ++this.itemIndex;
                    }
                    this.refreshItemText();
                    break;
                }
                case 50: 
                case -1: {
                    // Up stops at index 0 in the first column and at colorMap.length, the top of
                    // the second column.
                    if (this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                        --this.itemIndex;
                    } else if (this.itemIndex > this.colorMap.length) {
                        --this.itemIndex;
                    }
                    this.refreshItemText();
                    break;
                }
                // Left jumps to the same row of the first column: index 5 with four first-column
                // entries goes to 1.
                case 52: 
                case -3: {
                    if (this.itemIndex < this.colorMap.length) break;
                    this.itemIndex-= this.colorMap.length;
                    this.refreshItemText();
                    break;
                }
                case 54: 
                case -4: {
                    // Right jumps to the same row of the second column and clamps to its last
                    // entry: with four and two entries, index 3 goes to 7 and is clamped to 5.
                    // Tabs without a second column ignore it.
                    if (this.itemIndex >= this.colorMap.length || this.extraPages == null) break;
                    this.itemIndex+= this.colorMap.length;
                    if (this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                        this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                    }
                    this.refreshItemText();
                    break;
                }
                case 53: 
                case -5: 
                {
                    // A skill with a hint shows that hint instead of being offered. During the
                    // tutorial the checks are skipped and fallbackSprite is activated once,
                    // guarded by isLoaded. Otherwise the offer needs a positive turnCount and
                    // enough money for getSkillCost.
                    if (this.isLoaded) break;
                    String info = Game.menuState.getSkillHint(this.currentSkillId());
                    if (info != null) {
                        this.messageBox.showText(info.toCharArray());
                        break;
                    }
                    if (this.exitRequested) {
                        this.isLoaded = true;
                        this.fallbackSprite.activate();
                        break;
                    }
                    if (this.isLoaded) break;
                    if (Game.menuState.turnCount <= 0) {
                        this.messageBox.showText(TextTable.getInstance().getText((short)190));
                        break;
                    }
                    if (Game.menuState.money < Game.menuState.getSkillCost(this.currentSkillId())) {
                        this.showNotEnoughMoney();
                        break;
                    }
                    // Setting listener and pageIndex before showChoice ties the choice to this
                    // screen; no money or skill level changes in this method.
                    this.messageBox.listener = this;
                    this.messageBox.pageIndex = 9;
                    this.messageBox.showChoice("C\u00f3 h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y kh\u00f4ng?".toCharArray());
                }
            }
            Game.menuState.refresh();
            return;
        }
    }

    /**
     * Tutorial gate matching the one at the top of handleLearnKey; it returns true when the key is
     * swallowed. Confirm in step 2 advances and returns false, so the caller still handles that
     * key. Confirm in step 1 advances and leaves tab mode. Step 4 ends the tutorial on any key.
     * All other keys and steps return true with no change.
     */
    private boolean consumeLearnKey(int key) {
        if (!this.exitRequested) {
            return false;
        }
        switch (this.learnStep) {
            case 1: {
                if (key != -5 && key != 53) break;
                ++this.learnStep;
                this.pageIndex = 0;
                this.animating2 = false;
                this.refreshTab();
                break;
            }
            case 2: {
                if (key != -5 && key != 53) break;
                ++this.learnStep;
                this.pageIndex = 0;
                return false;
            }
            case 4: {
                this.exitRequested = false;
                Game.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 2);
                break;
            }
        }
        return true;
    }

    /**
     * Loads colorMap, extraPages and the title text for learnTab. Outside tab mode it also builds
     * the text for the first skill of the first column, which is where itemIndex 0 points after
     * entering the list.
     */
    private void refreshTab() {
        int[] atkOff = new int[]{0, 1, 3, 2};
        int[] atkVar = new int[]{4, 5};
        int[] ctrlPages = new int[]{14, 15, 16};
        int[] defPages = new int[]{13, 7, 6, 8};
        int[] defVar = new int[]{9, 11, 12, 10};
        if (this.learnTab == 0) {
            this.colorMap = atkOff;
            this.extraPages = atkVar;
        }
        if (this.learnTab == 1) {
            this.colorMap = ctrlPages;
            // Tab 1 has no second column, so extraPages is null and right-key handling checks for
            // it.
            this.extraPages = null;
        }
        if (this.learnTab == 2) {
            this.colorMap = defPages;
            this.extraPages = defVar;
        }
        // Titles follow tab order 0, 1, 2; an out-of-range learnTab would fail here, which the
        // wrap-around in the key handlers prevents.
        short[] tabTitles = new short[]{186, 188, 187};
        this.hintText3 = TextTable.getInstance().getText(tabTitles[this.learnTab]);
        if (!this.animating2) {
            // The text is the skill name, then its level and count separated by '/', and, only
            // when the skill has no hint, a marker followed by its cost: level 2 of 5 with cost
            // 300 gives the name, " 2/5", the marker and "300".
            StringBuffer buf = new StringBuffer(Player2.skillNames[this.colorMap[0]]).append(" ").append(Game.menuState.skillLevels[this.colorMap[0]]).append('/').append(Game.menuState.skillCounts[this.colorMap[0]]);
            if (Game.menuState.getSkillHint(this.colorMap[0]) == null) {
                buf.append("&c\u1ea7n:").append(Game.menuState.getSkillCost(this.colorMap[0]));
            }
            this.textBuffer = buf.toString().toCharArray();
            this.hintText4 = Game.menuState.getSkillDesc(this.colorMap[0]).toCharArray();
        }
    }

    /**
     * Maps itemIndex to a skill id. Indexes below colorMap.length read colorMap; the rest read
     * extraPages at itemIndex - colorMap.length. With colorMap {0,1,3,2} and extraPages {4,5},
     * index 2 gives 3 and index 5 gives 5. Needs extraPages non-null whenever itemIndex reaches
     * the second column.
     */
    private int currentSkillId() {
        if (this.itemIndex < this.colorMap.length && this.itemIndex >= 0) {
            return this.colorMap[this.itemIndex];
        }
        return this.extraPages[this.itemIndex - this.colorMap.length];
    }

    /**
     * Builds the same text as refreshTab, but for the skill under itemIndex; every list move calls
     * it, so textBuffer and hintText4 follow the cursor.
     */
    private void refreshItemText() {
        StringBuffer buf = new StringBuffer(Player2.skillNames[this.currentSkillId()]).append(" ").append(Game.menuState.skillLevels[this.currentSkillId()]).append('/').append(Game.menuState.skillCounts[this.currentSkillId()]);
        if (Game.menuState.getSkillHint(this.currentSkillId()) == null) {
            buf.append("&c\u1ea7n:").append(Game.menuState.getSkillCost(this.currentSkillId()));
        }
        this.textBuffer = buf.toString().toCharArray();
        this.hintText4 = Game.menuState.getSkillDesc(this.currentSkillId()).toCharArray();
    }

    /**
     * List-mode key handling equal to the else branch of handleLearnKey, but without the tutorial
     * filter and without the closing Game.menuState.refresh(); key -7 returns to tab selection.
     */
    private final void handleSkillKey(int key) {
        switch (key) {
            case -7: {
                this.animating2 = true;
                break;
            }
            case 56: 
            case -2: {
                if (this.itemIndex < this.colorMap.length - 1) {
                    ++this.itemIndex;
                } else if (this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                    ++this.itemIndex;
                }
                this.refreshItemText();
                break;
            }
            case 52: 
            case -3: {
                if (this.itemIndex >= this.colorMap.length) {
                    this.itemIndex-= this.colorMap.length;
                    this.refreshItemText();
                }
                break;
            }
            case 54: 
            case -4: {
                if (this.itemIndex >= this.colorMap.length || this.extraPages == null) break;
                this.itemIndex+= this.colorMap.length;
                if (this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                    this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                }
                this.refreshItemText();
                break;
            }
            case 50: 
            case -1: {
                if (this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                    --this.itemIndex;
                } else if (this.itemIndex > this.colorMap.length) {
                    --this.itemIndex;
                }
                this.refreshItemText();
                break;
            }
            case 53: 
            case -5: {
                if (this.isLoaded) break;
                String info = Game.menuState.getSkillHint(this.currentSkillId());
                if (info != null) {
                    this.messageBox.showText(info.toCharArray());
                    break;
                }
                if (this.exitRequested) {
                    this.isLoaded = true;
                    this.fallbackSprite.activate();
                    break;
                }
                if (this.isLoaded) break;
                if (Game.menuState.turnCount <= 0) {
                    this.messageBox.showText(TextTable.getInstance().getText((short)190));
                    break;
                }
                if (Game.menuState.money < Game.menuState.getSkillCost(this.currentSkillId())) {
                    this.showNotEnoughMoney();
                    break;
                }
                this.messageBox.listener = this;
                this.messageBox.pageIndex = 9;
                this.messageBox.showChoice("C\u00f3 h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y kh\u00f4ng?".toCharArray());
            }
        }
    }

    /**
     * Tab-mode key handling equal to that branch of handleLearnKey, but it does not call
     * refreshTab, so colorMap, extraPages and the texts keep the previous tab until refreshTab
     * runs.
     */
    private final void handleTabKey(int key) {
        switch (key) {
            case -7: {
                if (Game.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng") == 2) {
                    Game.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 3);
                    this.exitRequested = false;
                    this.showHelp = false;
                    break;
                }
                this.redraw = false;
                break;
            }
            case -6: 
            case 53: 
            case -5: {
                this.animating2 = false;
                this.itemIndex = 0;
                break;
            }
            case 50: 
            case 52: 
            case -1: 
            case -3: {
                ++this.learnTab;
                if (this.learnTab < 3) break;
                this.learnTab-= 3;
                break;
            }
            case 56: 
            case 54: 
            case -2: 
            case -4: {
                --this.learnTab;
                if (this.learnTab >= 0) break;
                this.learnTab+= 3;
            }
        }
    }

    /**
     * Drives the two-list view: columnIndex 0 or 1 picks columnItems or bagSlots, and confirm
     * enters that list. Confirm on an entry that is showing or started opens a popup. Each list
     * scrolls a three-row window whose first row is firstIdx or bottomScroll.
     */
    private final void handleColumnKey(int key) {
        // While the popup is open, keys go only here: -7 closes it, and -6 opens the bottom list
        // when hasCheckpoint is set. With the bottom list open, -7 returns to the popup.
        if (this.popupOpen && !this.bottomListActive) {
            if (key == -7) {
                this.popupOpen = false;
            }
            if (key == -6 && this.hasCheckpoint) {
                this.bottomListActive = true;
            }
            return;
        }
        if (this.popupOpen && this.bottomListActive) {
            if (key == -7) {
                this.bottomListActive = false;
            }
            return;
        }
        switch (key) {
            // Key -7 clears redraw at the top level. Inside a list it returns to the chooser and
            // resets the bagSlots cursor and scroll, while currentStop and firstIdx keep their
            // values.
            case -7: {
                if (!this.inColumn && !this.inColumnItems) {
                    this.redraw = false;
                    return;
                }
                if (this.inColumn || this.inColumnItems) {
                    this.inColumn = false;
                    this.inColumnItems = false;
                    this.listRow = 0;
                    this.bottomScroll = 0;
                }
                return;
            }
            // Confirm keys leave the switch to reach the entry code after it.
            case -6: 
            case -5: 
            case 53: {
                break;
            }
            case -2: 
            case 56: {
                // At the top level, down moves to column 1 and stays there.
                if (!this.inColumnItems && !this.inColumn) {
                    ++this.columnIndex;
                    if (this.columnIndex > 1) {
                        this.columnIndex = 1;
                    }
                    return;
                }
                if (this.inColumnItems) {
                    if (this.currentStop < this.columnItems.length - 1) {
                        ++this.currentStop;
                        // Scrolls one row when the cursor passes the last visible row: with
                        // firstIdx 0, rows 0..2 show, and moving to row 3 makes firstIdx 1.
                        if (this.firstIdx + 3 - 1 < this.currentStop) {
                            ++this.firstIdx;
                        }
                    }
                    return;
                }
                if (this.inColumn && this.bagSlots != null) {
                    if (this.listRow < this.bagSlots.length - 1) {
                        ++this.listRow;
                        if (this.bottomScroll + 3 - 1 < this.listRow) {
                            ++this.bottomScroll;
                        }
                    }
                    return;
                }
                break;
            }
            case -1: 
            case 50: {
                if (!this.inColumnItems && !this.inColumn) {
                    // Up from column 0 clears redraw and keeps columnIndex at 0.
                    --this.columnIndex;
                    if (this.columnIndex < 0) {
                        this.redraw = false;
                        this.columnIndex = 0;
                    }
                    return;
                }
                if (this.inColumnItems && this.currentStop > 0) {
                    --this.currentStop;
                    // Moving above the window pulls its first row up to the cursor.
                    if (this.currentStop < this.firstIdx) {
                        this.firstIdx = this.currentStop;
                    }
                    return;
                }
                if (this.inColumn && this.bagSlots != null && this.listRow > 0) {
                    --this.listRow;
                    if (this.listRow < this.bottomScroll) {
                        this.bottomScroll = this.listRow;
                    }
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // confirm: enter the chosen column, or open the chosen entry
        if (!this.inColumnItems && !this.inColumn) {
            if (this.columnIndex == 0) {
                this.inColumnItems = true;
            }
            // Column 1 can be entered only when bagSlots exists, which the bagSlots reads below
            // rely on.
            if (this.columnIndex == 1 && this.bagSlots != null) {
                this.inColumn = true;
            }
            return;
        }
        if (this.inColumnItems) {
            // activeStop is updated even when the entry is neither showing nor started and the
            // popup stays closed.
            this.activeStop = this.columnItems[this.currentStop];
            if (!this.activeStop.showing && !this.activeStop.started) {
                return;
            }
            this.popupOpen = true;
            return;
        }
        if (this.inColumn) {
            this.activeStop = this.bagSlots[this.listRow];
            if (!this.activeStop.showing && !this.activeStop.started) {
                return;
            }
            this.activeStop = this.bagSlots[this.listRow];
            this.popupOpen = true;
            return;
        }
        if (this.activeStop == null) {
            return;
        }
    }

    /**
     * Linear search of armorIds for id; returns false when the array is empty.
     */
    public final boolean containsUpgradeSkill(short id) {
        int n = this.armorIds.length;
        int i = 0;
        while (i < n) {
            if (this.armorIds[i] == id) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Starts the highlighted bar once. It returns false while the bar is active or when the game
     * value is nonzero. Otherwise it sets isHardMode, shows text 180 and returns true.
     * paintProgressBar clears the flag again.
     */
    public final boolean grantStone() {
        if (this.isHardMode) {
            return false;
        }
        if (Game.getValue("\u0110\u1ea1t \u0111\u01b0\u1ee3c Thi\u00ean C\u01a1 Th\u1ea1ch") != 0) {
            return false;
        }
        this.isHardMode = true;
        char[] buf = TextTable.getInstance().getText((short)180);
        this.messageBox.showText(buf);
        return this.isHardMode;
    }

    /**
     * Paints only while isHardMode is set. The width scales stoneProgress against 1100 over
     * barFill's width, plus 5: progress 550 with a fill width of 100 gives 550*100/1100+5 = 55.
     * Multiplying before dividing keeps the fraction from truncating to 0.
     */
    private void paintProgressBar(Graphics g) {
        if (!this.isHardMode) {
            return;
        }
        ++this.blinkCounter;
        g.setColor(0xFF0000);
        int max = 1100;
        int w = Game.menuState.stoneProgress * this.barFill.getWidth() / max + 5;
        // blinkCounter alternates frames: odd ones draw one outline, and even ones draw three
        // nested outlines 1, 2 and 3 steps further out.
        if ((this.blinkCounter & 1) == 1) {
            g.drawRect(67, 7, w, 8);
        } else {
            g.drawRect(66, 6, w + 2, 10);
            g.drawRect(65, 5, w + 4, 12);
            g.drawRect(64, 4, w + 6, 14);
        }
        // Once the message is no longer active, the game value is set to 1 so grantStone refuses
        // from then on, the bar stops, and the screen switches to state 0.
        if (!this.messageBox.isActive()) {
            Game.setValue("\u0110\u1ea1t \u0111\u01b0\u1ee3c Thi\u00ean C\u01a1 Th\u1ea1ch", 1);
            this.isHardMode = false;
            Game.screen.changeState(0, null);
        }
    }

    /**
     * Opens the upgrade view on the equip row for an owned item whose id is listed in armorIds.
     */
    public final void openSkillList(short itemId) {
        if (disabled) {
            return;
        }
        Player2 hero = Game.menuState;
        if (!this.containsUpgradeSkill(itemId)) {
            return;
        }
        SkillEffect item = hero.getItem(itemId);
        if (item == null) {
            return;
        }
        this.messageBox.listener = null;
        this.showHelp = true;
        this.viewMode = 2;
        this.inBottomRow = false;
        this.confirming = false;
        // Index 0 with confirming false selects the fixed item id 9 and builds its header.
        this.selectSkill(0);
        this.redraw = true;
        this.dialogActive = true;
        this.dialogStep = 0;
        this.borderInset = 0;
        int[] line = new int[]{14, 3, 9};
        // Colours run white, red, white (16777215 is 0xFFFFFF); both arrays hold three entries in
        // the same order.
        int[] debug = new int[]{16777215, 0xFF0000, 16777215};
        this.messageBox.showTextLines(this.confirmText2, line, debug);
    }

    /**
     * Prepares view mode 1 for an owned item. Id 16 maps to slot 0 and barX 0. Any other id maps
     * to its position in bagIds plus one, with barX advancing by 26 per entry from 30.
     */
    public final void openUpgradeMenu(short itemId) {
        if (bgmEnabled) {
            return;
        }
        SkillEffect item = Game.menuState.getItem(itemId);
        if (item == null) {
            return;
        }
        this.messageBox.listener = null;
        this.tab = 2;
        if (itemId != 16) {
            this.barX = 30;
            int n = this.bagIds.length;
            int i = 0;
            while (i < n) {
                if (this.bagIds[i] == itemId) {
                    // Position i gives selectedSlot2 = i + 1, matching the row layout where 0 is
                    // id 16: the third bag id gives slot 3 and barX 30 + 2*26 = 86. An id not
                    // found leaves selectedSlot2 unchanged and barX past the last entry.
                    this.selectedSlot2 = i + 1;
                    break;
                }
                this.barX+= 26;
                ++i;
            }
        } else {
            this.selectedSlot2 = 0;
            this.barX = 0;
        }
        this.loadItems();
        this.showHelp = true;
        this.viewMode = 1;
        this.updateHint();
        this.redraw = true;
        this.cursorOn = true;
        this.barMode = 0;
        this.borderInset = 0;
        int[] line = new int[]{10, 4, 15, 4, 5};
        // Five colours alternate white and red, in step with the five values in line.
        int[] debug = new int[]{16777215, 0xFF0000, 16777215, 0xFF0000, 16777215};
        this.messageBox.showTextLines(this.labelC, line, debug);
    }
}
