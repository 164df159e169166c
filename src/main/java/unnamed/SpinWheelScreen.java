/*
 * Runs a prize-wheel screen with sixteen slots laid around a panel. A cursor steps around the
 * slots in four phases that slow down, and the item on the slot where it stops is given to the
 * player. The constructor loads images and text, reads stored counters, and can switch into a
 * step-by-step first-time tutorial. Each frame, render plays a short bounce intro, advances an
 * active spin, draws the board and its labels, and runs the dialog boxes. onKeyPressed starts
 * spins, charges money in paid sessions, skips ahead to the last phase, drives the tutorial and
 * closes the screen; both methods share the spin state fields, and each win goes to unlockSlots,
 * which swaps some slots for other items after enough wins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinWheelScreen implements Scene {
    /**
     * Speed for each spin phase. A positive n moves one step every n ticks, and a negative n moves
     * |n| steps on every tick. So -2 is the fastest phase and 4 the slowest, and spinIndex walks
     * these in order.
     */
    private int[] slotSpeeds = { -2, 1, 2, 4 };
    /**
     * Length of each phase in ticks, one entry per slotSpeeds entry. A fresh random set is drawn
     * for every spin.
     */
    private int[] stopTicks;
    /**
     * Top-left corner of each slot, offset from wheelX/wheelY. It starts at the top-left and runs
     * clockwise: top row left to right, right column down, bottom row right to left, left column
     * up. Array order is the order advanceSlot steps through.
     */
    private int[][] slotPositions = {
        { 3, 6 }, { 35, 6 }, { 67, 6 }, { 99, 6 },
        { 131, 6 }, { 131, 39 }, { 131, 73 }, { 131, 105 },
        { 131, 138 }, { 99, 138 }, { 67, 138 }, { 35, 138 },
        { 3, 138 }, { 3, 105 }, { 3, 73 }, { 3, 39 }
    };
    /**
     * Item ids for slots 0 to 14, one fewer than there are positions. Slot 15 is left null, and
     * unlockSlots never writes it, so landing there gives the miss message.
     */
    private short[] slotItemIds = { 17, 18, 32, 33, 34, 35, 127, 81, 19, 125, 30, 38, 20, 36, 21 };
    private Image wheelImage, pointerImage, slotImage, cursorImage;
    /**
     * wheelX 78 plus half the 164-pixel panel width gives 160, the centre x that the labels and
     * pointer are drawn at.
     */
    private int wheelY = 32, wheelX = 78, selectedSlot;
    private boolean spinForward;
    private boolean spinning, introPlaying = true;
    /**
     * spinMode above zero counts down the spins this screen will run, and below zero marks a paid
     * session. remainingSpins is the number of free spins left out of maxSpins, and spinCount is
     * the paid-spin total that sets the price.
     */
    private int spinMode, spinCount, remainingSpins, maxSpins = 3;
    /**
     * stepTicks counts ticks toward the next cursor move, stepCount counts ticks spent in the
     * current phase, and spinIndex is the current phase.
     */
    private int stepTicks, stepCount, spinIndex;
    private int tickCounter;
    private SkillEffect[] slots;
    /**
     * Vertical jolts for the intro. Each one is applied for a single frame and then undone, so
     * they are not added up.
     */
    private int[] introOffsets = { -100, -20, 10, -15, -5, -10, -5 };
    private int introIndex;
    private Image labelImage;
    /**
     * One 160x120 tile (19200 = 160 * 120 pixels), drawn four times to cover the 320x240 screen.
     */
    private int[] backgroundPixels;
    private char[] tutorialIntroText, tutorialLimitText, tutorialHintText, tutorialEndText;
    private DialogScreen messageBox;
    private boolean spinFinished;
    private String spinPrompt, pausedLabel;
    /**
     * Runs from 0 to 4 and is advanced only by confirm presses in onKeyPressed.
     */
    private int tutorialStep;
    private boolean tutorialActive;
    private Image barImage;
    private int barWidth;
    private char[] headerText;

    public SpinWheelScreen() {
    }

    public SpinWheelScreen(int mode) {
        barImage = ImageCache.getInstance().getImage((short) 51);
        barWidth = barImage.getWidth();
        headerText = TextTable.getInstance().getText((short) 28);
        // The stored value is the number of free spins already used. For example, a stored 1 gives
        // 3 - 1 = 2 remaining.
        remainingSpins = this.maxSpins - GameData.getValue("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n ");
        messageBox = new DialogScreen();
        messageBox.listener = this;
        // Must run before the tutorial can show text, because it fills slots and unlockSlots
        // writes into that array.
        this.initResources();
        this.spinMode = mode;
        // Until the tutorial-done flag is stored, the mode argument is overridden: the session
        // becomes a single free spin that is driven by the tutorial.
        if (GameData.getValue("H\u1ecdc v\u1ec1 Quay \u0111\u0129a") == 0) {
            this.spinMode = 1;
            this.tutorialActive = true;
            this.tutorialStep = 0;
            this.tutorialIntroText = "Nh\u1ea5n n\u00fat X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 b\u1eaft \u0111\u1ea7u ch\u01a1i Quay \u0111\u0129a, \u0111\u0129a quay ng\u1eebng \u1edf \u0111\u00e2u s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c ban th\u01b0\u1edfng t\u01b0\u01a1ng \u1ee9ng.".toCharArray();
            this.tutorialLimitText = "Tr\u00f2 ch\u01a1i h\u1ea1n ch\u1ebf s\u1ed1 l\u1ea7n".toCharArray();
            this.tutorialHintText = "C\u1ef1c ph\u1ea9m \u0111\u1ea1o c\u1ee5 s\u1ed1 l\u01b0\u1ee3ng h\u1ea1n ch\u1ebf, h\u00e3y bi\u1ebft n\u1eafm b\u1eaft c\u01a1 h\u1ed9i!".toCharArray();
            this.tutorialEndText = "Mu\u1ed1n ti\u1ebfp t\u1ee5c ch\u01a1i quay \u0111\u0129a, c\u00f3 th\u1ec3 g\u1eb7p Th\u01b0\u01a1ng nh\u00e2n t\u1ea1i Th\u00e0nh Tr\u1ea5n, ho\u1eb7c m\u1edf menu B\u00ed t\u1ecbch, l\u1ef1a ch\u1ecdn m\u1ee5c cu\u1ed1i c\u00f9ng \u0111\u1ec3 ch\u01a1i.".toCharArray();
            this.messageBox.showText(this.tutorialIntroText);
        }
        // Only a paid session (negative mode) needs the running spin count that sets the price,
        // including while free spins remain.
        if (!this.tutorialActive && this.spinMode < 0) {
            this.spinCount = GameData.getValue("S\u1ed1 l\u1ea7n quay \u0111\u0129a");
        }
    }

    /**
     * Draws the tutorial highlight only at step 1. That is when the limit text is shown, and the
     * box sits around the count line drawn at (160, 75).
     */
    private void drawTutorialHighlight(final Graphics g) {
        if (!this.tutorialActive) {
            return;
        }
        switch (this.tutorialStep) {
            case 0: {
                break;
            }
            case 1: {
                g.setColor(16711680);
                g.drawRect(115, 71, 92, 21);
                // The wider outer frame is drawn on even tickCounter values only, so the highlight
                // blinks at half the frame rate.
                if ((this.tickCounter & 0x1) == 0x0) {
                    g.drawRect(114, 70, 94, 23);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Price rises by 80 for each paid spin already made. spinCount 0 costs 400, and spinCount 5
     * costs 400 + 5 * 80 = 800.
     */
    private static int costForLevel(final int level) {
        return 400 + level * 80;
    }

    private void startTutorial() {
        if (GameData.getValue("H\u1ecdc v\u1ec1 Quay \u0111\u0129a") != 0) {
            return;
        }
        this.spinMode = 1;
        this.tutorialActive = true;
        this.tutorialStep = 0;
        this.tutorialIntroText = "Nh\u1ea5n n\u00fat X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 b\u1eaft \u0111\u1ea7u ch\u01a1i Quay \u0111\u0129a, \u0111\u0129a quay ng\u1eebng \u1edf \u0111\u00e2u s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c ban th\u01b0\u1edfng t\u01b0\u01a1ng \u1ee9ng.".toCharArray();
        this.tutorialLimitText = "Tr\u00f2 ch\u01a1i h\u1ea1n ch\u1ebf s\u1ed1 l\u1ea7n".toCharArray();
        this.tutorialHintText = "C\u1ef1c ph\u1ea9m \u0111\u1ea1o c\u1ee5 s\u1ed1 l\u01b0\u1ee3ng h\u1ea1n ch\u1ebf, h\u00e3y bi\u1ebft n\u1eafm b\u1eaft c\u01a1 h\u1ed9i!".toCharArray();
        this.tutorialEndText = "Mu\u1ed1n ti\u1ebfp t\u1ee5c ch\u01a1i quay \u0111\u0129a, c\u00f3 th\u1ec3 g\u1eb7p Th\u01b0\u01a1ng nh\u00e2n t\u1ea1i Th\u00e0nh Tr\u1ea5n, ho\u1eb7c m\u1edf menu B\u00ed t\u1ecbch, l\u1ef1a ch\u1ecdn m\u1ee5c cu\u1ed1i c\u00f9ng \u0111\u1ec3 ch\u01a1i.".toCharArray();
        this.messageBox.showText(this.tutorialIntroText);
    }

    /**
     * Frames 0 to 6 draw the board shifted by their offset and then restore wheelY. Frame 7 draws
     * it at rest and clears introPlaying, which also stops onKeyPressed from ignoring keys.
     */
    private void drawIntroFrame(final Graphics g) {
        final int len = this.introOffsets.length;
        if (this.introIndex < len) {
            this.wheelY += this.introOffsets[this.introIndex];
            this.drawBoard(g);
            this.wheelY -= this.introOffsets[this.introIndex];
        } else {
            this.introPlaying = false;
            this.drawBoard(g);
            this.introIndex = 0;
        }
        ++this.introIndex;
    }

    private void initResources() {
        // Filled here so the arrays exist before any spin. Each spin replaces them anyway.
        this.stopTicks = new int[this.slotSpeeds.length];
        for (int i = 0; i < this.stopTicks.length; ++i) {
            this.stopTicks[i] = GameData.randomRange(10, 30);
        }
        this.spinPrompt = new String(TextTable.getInstance().getText((short) 99));
        this.pausedLabel = "\u0110\u00ecnh ch\u1ec9";
        this.backgroundPixels = new int[19200];
        for (int i = 0, len = this.backgroundPixels.length; i < len; ++i) {
            this.backgroundPixels[i] = -1308622848;
        }
        this.slotImage = ImageCache.getInstance().getImage((short) 73);
        this.cursorImage = ImageCache.getInstance().getImage((short) 77);
        this.pointerImage = ImageCache.getInstance().getImage((short) 64);
        this.wheelImage = ImageCache.getInstance().getImage((short) 71);
        this.slots = new SkillEffect[this.slotPositions.length];
        ImageCache.getInstance().getImage((short) 56);
        this.labelImage = ImageCache.getInstance().getImage((short) 51);
        // Fills slots 0 to 14 from slotItemIds. The later loop in unlockSlots may then replace
        // some of these entries.
        for (int i = 0, len = this.slotItemIds.length; i < len; ++i) {
            this.slots[i] = new SkillEffect((ShopItem) GameData.getItem(this.slotItemIds[i]));
        }
        // -1 matches no trigger id, so no counter goes up. This call only re-applies unlocks that
        // the stored and static counters already earn.
        this.unlockSlots((short) -1);
    }

    private final void drawMessage(final Graphics g, final char[] headerText, final char[] detailText) {
        if (this.tutorialActive) {
            return;
        }
        if (detailText != null) {
            ImageUtil.drawClipped(g, barImage, 320 - barWidth - 7, 216, 0, 0, barWidth, barImage.getHeight());
            BitmapFont.getInstance().drawOutlined(g, detailText, 320 - barWidth - 7 + 14, 221, 15919813, 0);
        }
    }

    /**
     * Called with the template id of each prize won. For ids 19 and 20, the matching stored
     * counter goes up, and at 5 wins slot 8 or 12 becomes item 32 or 33. Those slots start out
     * holding items 19 and 20, so winning item 19 five times upgrades its own slot.
     */
    private void unlockSlots(final short triggerId) {
        final String[] counters = { "B\u00e0n quay danh t\u1ef1 1", "B\u00e0n quay danh t\u1ef1 2", "B\u00e0n quay danh t\u1ef1 3", "B\u00e0n quay danh t\u1ef1 4" };
        final short[] ids = { 19, 20, 21, 30 };
        final int[] thresholds = { 5, 5, 2, 2 };
        final short[] slotIds = { 32, 33, 17, 18 };
        final int[] slotIndexes = { 8, 12, 14, 10 };
        // Only the first id that matches bumps its counter. A template id outside ids changes
        // nothing, but the unlock checks below still run.
        for (int i = 0, len = ids.length; i < len; ++i) {
            if (ids[i] == triggerId) {
                final int cnt = GameData.getValue(counters[i]) + 1;
                GameData.setValue(counters[i], cnt);
            }
        }
        // Items 21 and 30 are counted on SkillEffect statics instead. At 3 wins, slot 14 (item 21)
        // becomes item 17 and slot 10 (item 30) becomes item 18.
        if (triggerId == 21) {
            ++SkillEffect.tickCount;
        }
        if (triggerId == 30) {
            ++SkillEffect.maxIndex;
        }
        for (int i = 0, len = ids.length; i < len; ++i) {
            final int cnt = GameData.getValue(counters[i]);
            // The last two unlocks depend on the static SkillEffect counters rather than the stored
            // counters, so their thresholds entries are not used.
            if (i == 2) {
                if (SkillEffect.tickCount >= 3) {
                    this.slots[slotIndexes[i]] = new SkillEffect(GameData.getItem(slotIds[i]));
                }
            } else if (i == 3) {
                if (SkillEffect.maxIndex >= 3) {
                    this.slots[slotIndexes[i]] = new SkillEffect(GameData.getItem(slotIds[i]));
                }
            } else if (cnt >= thresholds[i]) {
                this.slots[slotIndexes[i]] = new SkillEffect(GameData.getItem(slotIds[i]));
            }
        }
    }

    /**
     * Moves the cursor one slot, clockwise when spinForward is set and counter-clockwise
     * otherwise. It wraps at both ends, so slot 15 forward goes to 0 and slot 0 backward goes to
     * 15.
     */
    private void advanceSlot() {
        if (this.spinForward) {
            ++this.selectedSlot;
        } else {
            --this.selectedSlot;
        }
        if (this.selectedSlot < 0) {
            this.selectedSlot = this.slotPositions.length - 1;
        }
        if (this.selectedSlot >= this.slotPositions.length) {
            this.selectedSlot = 0;
        }
    }

    public final void render(final Graphics g) {
        // Counts every frame, including intro frames, and drives the blink in
        // drawTutorialHighlight.
        ++this.tickCounter;
        if (this.introPlaying) {
            this.drawIntroFrame(g);
            return;
        }
        // While the result box is open, spin logic is held back and the frame only redraws.
        if (this.messageBox.isActive()) {
            this.messageBox.handleKeyInput();
        } else if (this.spinning) {
            ++this.stepTicks;
            // stepTicks is at least 1 here, so a negative speed passes this test on every tick and
            // moves |speed| slots. For example, with speed -2 the loop runs for i = -2 and -1,
            // giving two steps a tick.
            if (this.stepTicks >= this.slotSpeeds[this.spinIndex]) {
                if (this.slotSpeeds[this.spinIndex] > 0) {
                    this.advanceSlot();
                } else {
                    for (int i = this.slotSpeeds[this.spinIndex]; i < 0; ++i) {
                        this.advanceSlot();
                    }
                }
                this.stepTicks = 0;
            }
            ++this.stepCount;
            // Each phase lasts stopTicks ticks no matter how many slots it moved. A spin therefore
            // takes the sum of the four random lengths, unless a key press skips ahead.
            if (this.stepCount >= this.stopTicks[this.spinIndex]) {
                if (this.spinIndex == this.stopTicks.length - 1) {
                    final StringBuffer msg = new StringBuffer();
                    // A null slot, such as slot 15, gives only the miss text. No item is applied
                    // and unlockSlots is not called.
                    if (this.slots[this.selectedSlot] == null) {
                        msg.append("R\u1ea5t ti\u1ebfc!");
                    } else {
                        final short tmpl = this.slots[this.selectedSlot].getTemplateId();
                        msg.append(TextTable.getInstance().getText((short) 24)).append(this.slots[this.selectedSlot].template.title).append('X').append(this.slots[this.selectedSlot].value);
                        // Special templates go through the shared SkillEffect at once. Others go
                        // through the player's consumable path. Either way the box then shows the
                        // title and the slot's value after 'X'.
                        if (SkillEffect.isSpecialType(tmpl)) {
                            msg.append(", \u0111\u00e3 l\u1eadp t\u1ee9c s\u1eed d\u1ee5ng");
                            SkillEffect.shared.template = GameData.getItem(tmpl);
                            SkillEffect.shared.runOps();
                        } else {
                            GameData.player.useConsumable(tmpl);
                        }
                        this.unlockSlots(this.slots[this.selectedSlot].getTemplateId());
                    }
                    this.messageBox.showText(msg.toString().toCharArray());
                    this.spinning = false;
                    // A positive mode counts down per spin. When it reaches 0, closing the result
                    // box in onKeyPressed leaves the screen.
                    if (this.spinMode > 0) {
                        --this.spinMode;
                    }
                    // The free-spin count drops only in sessions that stay open, meaning negative
                    // or still-positive modes outside the tutorial. The stored value is the used
                    // count: with maxSpins 3 and remainingSpins going from 2 to 1, it stores 2.
                    if (this.remainingSpins > 0 && !this.tutorialActive && this.spinMode != 0) {
                        --this.remainingSpins;
                        GameData.setValue("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n ", this.maxSpins - this.remainingSpins);
                    }
                } else {
                    // Each new phase starts its tick and step counters from zero, so the slower
                    // speed takes effect cleanly.
                    ++this.spinIndex;
                    this.stepCount = 0;
                    this.stepTicks = 0;
                }
            }
        }
        this.drawBoard(g);
        // The cursor frame is drawn one pixel up and left of the slot image, so it rings the slot.
        g.drawImage(this.cursorImage, this.slotPositions[this.selectedSlot][0] + this.wheelX - 1, this.slotPositions[this.selectedSlot][1] + this.wheelY - 1, 0);
        // Tutorial and last-counted-spin sessions show a fixed count of 1 with the prompt, even
        // while a message is open.
        if (!this.spinning && (this.tutorialActive || this.spinMode == 1)) {
            final StringBuffer buf = new StringBuffer("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n :").append(1);
            g.setColor(16775346);
            BitmapFont.getInstance().drawAligned(g, buf.toString(), 160, 75, 17);
            g.drawImage(this.labelImage, 160, 140, 17);
            g.setColor(16249547);
            BitmapFont.getInstance().drawAligned(g, this.spinPrompt, 160, 145, 17);
        } else if (!this.spinning && !this.messageBox.isActive()) {
            g.drawImage(this.labelImage, 160, 140, 17);
            g.setColor(16249547);
            BitmapFont.getInstance().drawAligned(g, this.spinPrompt, 160, 145, 17);
            if (this.remainingSpins > 0) {
                final StringBuffer buf = new StringBuffer("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n :").append(this.remainingSpins);
                g.setColor(16775346);
                BitmapFont.getInstance().drawAligned(g, buf.toString(), 160, 75, 17);
            } else {
                final StringBuffer buf = new StringBuffer("T\u1ed1n :").append(costForLevel(this.spinCount));
                g.setColor(16775346);
                BitmapFont.getInstance().drawAligned(g, buf.toString(), 160, 75, 17);
            }
        }
        // While spinning, pausedLabel takes the place of the prompt. A confirm press at that point
        // jumps to the last phase instead of starting a spin.
        if (this.spinning && !this.messageBox.isActive()) {
            g.drawImage(this.labelImage, 160, 140, 17);
            g.setColor(16249547);
            BitmapFont.getInstance().drawAligned(g, this.pausedLabel, 160, 145, 17);
        }
        this.drawTutorialHighlight(g);
        // This screen's own box is painted last, above the board and highlight. The stage box and
        // the shop are handled only when it is closed.
        if (this.messageBox.isActive()) {
            this.messageBox.handleKeyInput();
            this.messageBox.paint(g);
        } else {
            if (GameData.stage.messageBox.isActive()) {
                GameData.stage.messageBox.handleKeyInput();
                GameData.stage.messageBox.paint(g);
            }
            if (GameData.shop.isBusy()) {
                GameData.shop.render(g);
                // The stage box is painted again after the shop, so a message raised during
                // shopping appears on top of it.
                if (GameData.stage.messageBox.isActive()) {
                    GameData.stage.messageBox.handleKeyInput();
                    GameData.stage.messageBox.paint(g);
                }
                return;
            }
        }
    }

    /**
     * Key routing comes first: intro, then this screen's box, then the stage box, then the shop.
     * Only a key that reaches this screen can spin or close.
     */
    public final void onKeyPressed(final int key) {
        if (this.introPlaying) {
            return;
        }
        if (this.messageBox.isActive()) {
            // Outside the tutorial, the press is consumed by the box. In the tutorial it falls
            // through, so one confirm both goes to the box and moves the tutorial a step.
            this.messageBox.dispatchKey(key);
            // Reached when the last counted-down spin's result is dismissed. It closes the layer,
            // unpauses the stage and fires script event 0.
            if (!this.messageBox.isActive() && this.spinMode == 0 && !this.tutorialActive) {
                GameCanvas.popLayer();
                ((GameScreen) GameData.stage).paused = false;
                if (GameData.script != null) {
                    GameData.script.onEvent(0, null);
                }
            }
            if (!this.tutorialActive) {
                return;
            }
        }
        if (GameData.stage.messageBox.isActive()) {
            GameData.stage.messageBox.dispatchKey(key);
        } else if (GameData.shop == null || !GameData.shop.isBusy()) {
            int mapped = key;
            // Tutorial sequence: the intro box, then the limit box (step 1, highlighted), then a
            // real spin at step 2, then the hint and end boxes. Step 4 stores the done flag and
            // closes the screen. Every other key is swallowed while the tutorial runs.
            if (this.tutorialActive) {
                if (key != 53 && key != -5) {
                    mapped = 0;
                } else {
                    switch (this.tutorialStep) {
                        case 0: {
                            ++this.tutorialStep;
                            this.messageBox.showText(this.tutorialLimitText);
                            mapped = 0;
                            break;
                        }
                        case 1: {
                            ++this.tutorialStep;
                            break;
                        }
                        case 2: {
                            // During the tutorial spin, a confirm press is turned into the
                            // skip-ahead press handled below.
                            if (this.spinning) {
                                mapped = -5;
                                break;
                            }
                            ++this.tutorialStep;
                            this.messageBox.showText(this.tutorialHintText);
                            mapped = 0;
                            break;
                        }
                        case 3: {
                            if (this.spinning) {
                                mapped = 0;
                                break;
                            }
                            ++this.tutorialStep;
                            this.messageBox.showText(this.tutorialEndText);
                            mapped = 0;
                            break;
                        }
                        case 4: {
                            GameData.setValue("H\u1ecdc v\u1ec1 Quay \u0111\u0129a", 1);
                            GameCanvas.popLayer();
                            ((GameScreen) GameData.stage).paused = false;
                            if (GameData.script != null) {
                                GameData.script.onEvent(0, null);
                            }
                            mapped = 0;
                            break;
                        }
                        default: {
                            mapped = 0;
                            break;
                        }
                    }
                }
            }
            // When idle, a confirm key starts a spin. When spinning, it skips to the slowest,
            // final phase.
            if (mapped == -5 || mapped == 53) {
                if (this.spinning) {
                    // stepCount is not reset, so the stop can be immediate. For example, with
                    // stepCount 15 and stopTicks[3] at 12, the next tick raises stepCount to 16
                    // and ends the spin.
                    if (this.spinIndex < 3) {
                        this.spinIndex = 3;
                    }
                    return;
                }
                // Money is taken only in paid sessions once free spins are used up. A short purse
                // opens a choice box on the stage and starts nothing.
                if (this.spinMode < 0 && this.remainingSpins <= 0) {
                    final int cost = SpinWheelScreen.costForLevel(this.spinCount);
                    if (GameData.player.money < cost) {
                        final StringBuffer msg = new StringBuffer();
                        msg.append("B\u1ea1n ch\u1ec9 c\u00f2n ");
                        msg.append(GameData.player.money);
                        msg.append(", kh\u00f4ng \u0111\u1ee7 tr\u1ea3 ph\u00ed l\u1ea7n n\u00e0y");
                        msg.append(cost);
                        msg.append(" kim ti\u1ec1n, c\u00f3 mua th\u00eam kim ti\u1ec1n kh\u00f4ng?");
                        GameData.stage.messageBox.pageIndex = 8;
                        GameData.stage.messageBox.showChoice(msg.toString().toCharArray());
                        return;
                    }
                    // Money is taken and the price level raised before the spin starts, and the
                    // new spinCount is stored so the next session prices from it.
                    GameData.player.money -= cost;
                    ++this.spinCount;
                    GameData.setValue("S\u1ed1 l\u1ea7n quay \u0111\u0129a", this.spinCount);
                }
                this.stopTicks = new int[this.slotSpeeds.length];
                for (int i = 0; i < this.stopTicks.length; ++i) {
                    this.stopTicks[i] = GameData.randomRange(10, 30);
                }
                // A coin flip on a 0 to 100 range sets the direction for the whole spin.
                this.spinForward = (GameData.randomRange(0, 100) >= 50);
                this.stepTicks = 0;
                this.stepCount = 0;
                this.spinIndex = 0;
                this.spinning = true;
            }
            // Key -7 closes the screen only between spins. It unpauses the stage and then notifies
            // the stage menu, if one exists.
            if (mapped == -7 && !this.spinning) {
                GameCanvas.popLayer();
                ((GameScreen) GameData.stage).paused = false;
                if (GameData.stage.menu == null) {
                    return;
                }
                GameData.stage.menu.onEvent(0, null);
            }
        } else {
            GameData.shop.handleKeyCode(key);
        }
    }

    /**
     * Turns a key code into the code the spin logic should act on, using the same step rules as
     * the tutorial switch in onKeyPressed. Outside the tutorial the key passes through unchanged.
     */
    private int handleTutorialKey(final int key) {
        if (!this.tutorialActive) {
            return key;
        }
        if (key != 53 && key != -5) {
            return 0;
        }
        switch (this.tutorialStep) {
            case 0: {
                ++this.tutorialStep;
                this.messageBox.showText(this.tutorialLimitText);
                return 0;
            }
            case 1: {
                ++this.tutorialStep;
                return key;
            }
            case 2: {
                if (this.spinning) {
                    return -5;
                }
                ++this.tutorialStep;
                this.messageBox.showText(this.tutorialHintText);
                return 0;
            }
            case 3: {
                if (this.spinning) {
                    return 0;
                }
                ++this.tutorialStep;
                this.messageBox.showText(this.tutorialEndText);
                return 0;
            }
            case 4: {
                GameData.setValue("H\u1ecdc v\u1ec1 Quay \u0111\u0129a", 1);
                GameCanvas.popLayer();
                ((GameScreen) GameData.stage).paused = false;
                if (GameData.script != null) {
                    GameData.script.onEvent(0, null);
                }
                break;
            }
        }
        return 0;
    }

    private void updateSpin() {
        if (this.messageBox.isActive()) {
            this.messageBox.handleKeyInput();
            return;
        }
        if (!this.spinning) {
            return;
        }
        ++this.stepTicks;
        if (this.stepTicks >= this.slotSpeeds[this.spinIndex]) {
            if (this.slotSpeeds[this.spinIndex] > 0) {
                this.advanceSlot();
            } else {
                for (int i = this.slotSpeeds[this.spinIndex]; i < 0; ++i) {
                    this.advanceSlot();
                }
            }
            this.stepTicks = 0;
        }
        ++this.stepCount;
        if (this.stepCount >= this.stopTicks[this.spinIndex]) {
            if (this.spinIndex == this.stopTicks.length - 1) {
                final StringBuffer msg = new StringBuffer();
                if (this.slots[this.selectedSlot] == null) {
                    msg.append("R\u1ea5t ti\u1ebfc!");
                } else {
                    final short tmpl = this.slots[this.selectedSlot].getTemplateId();
                    msg.append(TextTable.getInstance().getText((short) 24)).append(this.slots[this.selectedSlot].template.title).append('X').append(this.slots[this.selectedSlot].value);
                    if (SkillEffect.isSpecialType(tmpl)) {
                        msg.append(", \u0111\u00e3 l\u1eadp t\u1ee9c s\u1eed d\u1ee5ng");
                        SkillEffect.shared.template = GameData.getItem(tmpl);
                        SkillEffect.shared.runOps();
                    } else {
                        GameData.player.useConsumable(tmpl);
                    }
                    this.unlockSlots(this.slots[this.selectedSlot].getTemplateId());
                }
                this.messageBox.showText(msg.toString().toCharArray());
                this.spinning = false;
                if (this.spinMode > 0) {
                    --this.spinMode;
                }
                if (this.remainingSpins > 0 && !this.tutorialActive && this.spinMode != 0) {
                    --this.remainingSpins;
                    GameData.setValue("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n ", this.maxSpins - this.remainingSpins);
                }
            } else {
                ++this.spinIndex;
                this.stepCount = 0;
                this.stepTicks = 0;
            }
        }
    }

    private void drawBackground(final Graphics g) {
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 0, 0, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 0, 120, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 160, 0, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 160, 120, 160, 120, true);
    }

    /**
     * Draws the dimmed backdrop tiles, then the panel at (wheelX, wheelY). On top of that go the
     * pointer with the selected item's icon, its tier-coloured title, all sixteen slots and,
     * outside the tutorial, the header bar.
     */
    private void drawBoard(final Graphics g) {
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 0, 0, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 0, 120, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 160, 0, 160, 120, true);
        ImageUtil.drawRgbFrame(g, this.backgroundPixels, 0, 160, 160, 120, 160, 120, true);
        final int panelTop = this.wheelY;
        final int panelH = 175;
        final int shadeBot = panelTop + panelH;
        final int shadeColor = 3682905;
        final int blackColor = 0;
        final int iw = this.wheelImage.getWidth();
        final int ih = this.wheelImage.getHeight();
        // draw main background panel and its edges
        g.setColor(1578257);
        g.fillRect(this.wheelX, this.wheelY, 164, 175);
        g.setColor(11838873);
        g.fillRect(this.wheelX, this.wheelY, 1, 175);
        g.setColor(shadeColor);
        g.fillRect(this.wheelX, this.wheelY, 164, 2);
        g.setColor(blackColor);
        g.fillRect(this.wheelX, this.wheelY + 175 - 2, 164, 2);
        // wheel decoration, drawn four times with different transforms
        g.drawImage(this.wheelImage, 160, panelTop + 7, 40);
        ImageUtil.drawImageRegion(g, this.wheelImage, 0, 0, iw, ih, 2, 160, panelTop + 7, 36);
        ImageUtil.drawImageRegion(g, this.wheelImage, 0, 0, iw, ih, 1, 160, shadeBot - 7, 24);
        ImageUtil.drawImageRegion(g, this.wheelImage, 0, 0, iw, ih, 3, 160, shadeBot - 7, 0);
        // Inner box: wheelX + 34 = 112 with width 96 is centred on x 160, matching the pointer and
        // labels. It is shifted in y together with the panel during the intro.
        final int innerX = this.wheelX + 34;
        final int innerY = this.wheelY + 37;
        final int innerW = 96;
        final int innerH = 100;
        final int darkInner = 2302488;
        final int lightEdge = 7564131;
        final int shadowEdge = 0;
        g.setColor(darkInner);
        g.fillRect(innerX, innerY, innerW, innerH);
        g.setColor(lightEdge);
        g.fillRect(innerX, innerY, innerW, 1);
        g.fillRect(innerX, innerY, 1, innerH);
        g.setColor(shadowEdge);
        g.fillRect(innerX, innerY + innerH - 1, innerW, 1);
        g.fillRect(innerX + innerW - 1, innerY, 1, innerH);
        g.drawImage(this.pointerImage, 160, this.wheelY + 62, 17);
        final SkillEffect sel = this.slots[this.selectedSlot];
        if (sel != null) {
            sel.template.drawIcon(g, 152, this.wheelY + 62 + 5);
        }
        // Title strip: 122 + 76 / 2 = 160, so it is also centred under the pointer.
        final int txtX = this.wheelX + 44;
        final int txtY = this.wheelY + 87;
        final int txtW = 76;
        final int txtH = 16;
        g.setColor(1578257);
        g.fillRect(txtX, txtY, txtW, txtH);
        g.setColor(blackColor);
        g.fillRect(txtX, txtY, txtW, 1);
        g.setColor(7564131);
        g.fillRect(txtX, txtY + 1, 1, txtH - 1);
        g.fillRect(txtX + txtW - 1, txtY + 1, 1, txtH - 1);
        if (sel != null) {
            // pick color by item tier
            g.setColor(SkillEffect.colorForIndex(sel.template.tier));
            // draw centered label
            BitmapFont.getInstance().drawAligned(g, new String(sel.template.title), 160, txtY + 3, 17);
        }
        for (int i = 0; i < this.slotPositions.length; ++i) {
            g.drawImage(this.slotImage, this.slotPositions[i][0] + this.wheelX, this.slotPositions[i][1] + this.wheelY, 0);
            if (this.slots[i] != null) {
                this.slots[i].template.drawIcon(g, this.slotPositions[i][0] + this.wheelX + 6, this.slotPositions[i][1] + this.wheelY + 6);
            }
        }
        final char[] headerText = this.headerText;
        if (!this.tutorialActive && headerText != null) {
            // The bar's right edge sits 7 pixels inside the 320-wide screen, and the text starts
            // 14 pixels into the bar.
            ImageUtil.drawClipped(g, this.barImage, 320 - this.barWidth - 7, 216, 0, 0, this.barWidth, this.barImage.getHeight());
            BitmapFont.getInstance().drawOutlined(g, headerText, 320 - this.barWidth - 7 + 14, 221, 15919813, 0);
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final ScriptPlayer getPage() {
        return null;
    }
}
