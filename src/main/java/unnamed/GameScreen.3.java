/*
 * Draws the layers of a 320x240 game scene. These are drifting animated entries chosen by a scene
 * id, short-lived markers kept in a fixed ring, triangles swept around the screen border toward a
 * selected item, a scrolling multi-coloured caption, and full-screen transitions that signal the
 * menu script when they end. setFlag must run before drawScene has anything to draw, because it
 * builds the packed entry arrays or the fade buffer that drawScene then advances and paints each
 * frame. Transitions run only while dirty is set: each drawMenu call advances modeTimer once, and
 * menu.onEvent(0, null) is called when the transition finishes. Markers and triangles are kept in
 * world coordinates and shifted by camX and camY when drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
    private Image backImage;
    private byte[] imageData;
    private Actor itemList;
    private Actor battleCursor;
    private Image frameImage;
    /**
     * Camera offset subtracted from world coordinates by drawMarker and drawTriangles to get
     * screen positions.
     */
    public int camX;
    public int camY;
    private boolean gameOver;
    private boolean active;
    private boolean hasDrawn;
    private char[] titleText2;
    private char[] hintText4;
    private char[] textBuffer;
    private Actor fallbackSprite;
    public Actor cursorSprite;
    /**
     * One 160x120 tile of 19200 ints, which drawScene and the fade transitions stamp four times to
     * cover 320x240; the fades rewrite only the top byte of each int.
     */
    private int[] fadeBuffer;
    /**
     * Half of this (17) is the last fade step; with rowHeight 15 that step gives 17 * 15 = 255 in
     * the alpha byte.
     */
    private int bannerHeight = 34;
    /**
     * Amount the alpha byte changes per fade step.
     */
    private int rowHeight = 15;
    public int[] lineOffsets;
    public int[] lineColors;
    public ScriptPlayer menu;
    private BitmapFont fontRenderer;
    private int stepY;
    private boolean busy6;
    public boolean hasMenuOpen;
    public boolean blank;
    private boolean confirmed;
    private int[] dataCopy;
    private int dataPosition;
    private Actor bonusPercent;
    public boolean clearingText;
    public char[] textChars;
    public int[] lineBreaks;
    public int pageScroll;
    /**
     * Gates drawMenu: a transition draws only while this is true, and every finished mode clears
     * it.
     */
    private boolean dirty;
    /**
     * Selects which transition drawMenu plays (1 to 11, or 107).
     */
    private int mode;
    /**
     * Progress counter of the current transition; its unit, and whether it rises or falls, depend
     * on mode.
     */
    private int modeTimer;
    /**
     * Toggled every frame in mode 1 so the trailing bars pulse.
     */
    private boolean ending;
    /**
     * Ring of up to 20 packed markers; eventHead indexes the oldest and eventCount says how many
     * are live.
     */
    private int[] eventRing = new int[20];
    private int eventHead;
    private int eventCount;
    /**
     * Per-entry position with x in the high 16 bits and y in the low 16.
     */
    private int[] entryPositions;
    /**
     * Per-entry motion with horizontal speed in the high 16 bits and a signed vertical step in the
     * low 16.
     */
    private int[] entryTypes;
    /**
     * Per-entry state with the type in the high 16 bits, which chooses how the entry moves and
     * draws, and a frame counter in the low 16.
     */
    private int[] entryStates;
    /**
     * Scene id last passed to setFlag; -1 means none yet, and drawScene draws nothing then.
     */
    private int lastSaveId = -1;
    private boolean running;
    /**
     * Border positions (0 to 1119) of the ten triangles, created on first use.
     */
    private int[] trianglePhases;

    // Each ring entry packs age in bits 28-31, x in bits 14-27 and y in bits 0-13.
    public final void addEvent(int x, int y) {
        // When the ring is full, the head moves on so the new entry overwrites the oldest. For
        // example, with 20 entries and head 5, head becomes 6 and the write lands in slot (6 + 19)
        // % 20 = 5.
        if (eventCount < 20) {
            eventCount++;
        } else {
            eventHead++;
            if (eventHead >= 20) {
                eventHead = 0;
            }
        }
        int slot = (eventHead + eventCount - 1) % 20;
        // Age starts at 0; y is masked to 14 bits, while x is shifted in unmasked.
        eventRing[slot] = x << 14 | y & 0x3fff;
    }

    /**
     * Draws every live marker oldest first, with its age as the animation frame, then ages each by
     * one and retires those that reach five.
     */
    private void drawEvents(Graphics graphics) {
        if (this.eventCount == 0) {
            return;
        }
        int first = 0;
        int second = 0;
        int third = 0;
        int remaining = this.eventCount;
        int head = this.eventHead;
        // This pass walks from head to the array end; the pass below wraps to the slots before
        // head, so a ring that runs past slot 19 is still drawn in order.
        for (; head < 20 && remaining > 0; remaining--, head++) {
            int x = eventRing[head] >> 14 & 0x3fff;
            int y = eventRing[head] & 0x3fff;
            int age = eventRing[head] >> 28 & 0xf;
            drawMarker(graphics, x, y, age);
            age++;
            // Clear the old age bits and store the incremented age, leaving x and y untouched.
            eventRing[head] &= 0xfffffff;
            eventRing[head] |= age << 28;
        }
        if (remaining > 0) {
            for (int k = 0; k < this.eventHead && remaining > 0; k++) {
                int x = eventRing[k] >> 14 & 0x3fff;
                int y = eventRing[k] & 0x3fff;
                int age = eventRing[k] >> 28 & 0xf;
                drawMarker(graphics, x, y, age);
                remaining--;
                age++;
                eventRing[k] &= 0xfffffff;
                eventRing[k] |= age << 28;
            }
        }
        // Drop entries that have been shown for five frames.
        while ((eventRing[this.eventHead] >> 28 & 0xf) >= 5) {
            // Markers are aged together and added in order, so the one at head reaches five first.
            // Zeroing a slot gives it age 0, which stops the loop once the ring is empty.
            eventRing[this.eventHead] = 0;
            this.eventCount--;
            this.eventHead++;
            if (this.eventHead >= 20) {
                this.eventHead = 0;
            }
        }
    }

    /**
     * Records the drawn flag on every call, but rebuilds scene data only when the id changes.
     * Repeated calls with the same id therefore keep the current entry positions and frames.
     */
    public final void setFlag(int saveId, boolean drawn) {
        this.hasDrawn = drawn;
        if (this.lastSaveId == saveId) {
            return;
        }
        // Dropped on every change; only id 4 creates a new one, and type-8 entries depend on it.
        backImage = null;
        this.lastSaveId = saveId;
        switch (this.lastSaveId) {
            case 1:
                // Id 1: fifteen entries scattered over 320x240, with types cycling 3, 4, 5, 6 by
                // index (3 + (e & 3)) and a random starting frame.
                entryPositions = new int[15];
                entryStates = new int[15];
                entryTypes = new int[15];
                for (int e = 0; e < 15; e++) {
                    if (e < 3) {
                        entryStates[e] = 0x30000 | GameData.randomRange(0, 1000);
                    }
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 240);
                    int type = GameData.randomRange(4, 7);
                    entryPositions[e] = x << 16 | y;
                    entryStates[e] = 3 + (e & 3) << 16 | GameData.randomRange(0, 1000);
                    // Stored in the low half, so speed is 0 and this value becomes the per-frame
                    // upward step.
                    entryTypes[e] = type;
                }
                return;
            case 2:
                // Id 2: five type-2 entries (0x20000) spread over a 960-pixel-tall band; their
                // step moves them down each frame.
                entryPositions = new int[5];
                entryStates = new int[5];
                entryTypes = new int[5];
                for (int e = 0; e < 5; e++) {
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 960);
                    int type = GameData.randomRange(2, 7);
                    entryPositions[e] = x << 16 | y;
                    entryStates[e] = 0x20000 | GameData.randomRange(0, 1000);
                    entryTypes[e] = type;
                }
                return;
            case 3:
                {
                    // Id 3: no entries; instead one 160x120 tile is filled with a single value,
                    // and drawScene draws it four times.
                    fadeBuffer = new int[19200];
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        fadeBuffer[k] = -1939981902;
                    }
                    break;
                }
            case 4:
                // Id 4: one type-8 entry (0x80000) whose random value goes in the high half as a
                // rightward speed, with a vertical step of zero.
                entryPositions = new int[1];
                entryStates = new int[1];
                entryTypes = new int[1];
                for (int e = 0; e <= 0; e++) {
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 240);
                    int type = GameData.randomRange(2, 7);
                    entryPositions[0] = x << 16 | y;
                    entryStates[0] = 0x80000 | GameData.randomRange(0, 1000);
                    entryTypes[0] = type << 16;
                }
                // Needs imageData to be set; the decoded image is passed through
                // ImageUtil.recolorImage before use.
                backImage = Image.createImage(imageData, 0, imageData.length);
                backImage = ImageUtil.recolorImage(backImage, 16777215);
                return;
            default:
                break;
        }
    }

    /**
     * Each frame, advances every entry by the same rules as computeEntry and draws it as drawEntry
     * would. Nothing is drawn while blank is set or the stage has a menu open.
     */
    private void drawScene(Graphics graphics) {
        if (!blank && !GameData.stage.hasMenuOpen) {
            if (lastSaveId < 0) {
                return;
            }
            if (lastSaveId == 3) {
                // Scene 3 only stamps the shared tile into the four quadrants.
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                return;
            }
            int length = this.entryPositions.length;
            for (int idx = 0; idx < length; idx++) {
                int x = this.entryPositions[idx] >> 16;
                int y = this.entryPositions[idx] & 0xffff;
                int type = entryStates[idx] >> 16;
                int speed = entryTypes[idx] >> 16;
                short dx = (short) entryTypes[idx];
                int[] positions = this.entryPositions;
                int slot = idx;
                int py = y;
                int px = x;
                short step = dx;
                int speedCopy = speed;
                int slotIndex = idx;
                int typeCopy = type;
                GameScreen self = this;
                // The new frame is the stored low 16 bits plus one, computed before the type
                // switch.
                int frame = entryStates[slotIndex] & 0xffff;
                frame++;
                int newPosition;
                switch (typeCopy) {
                    case 2:
                        {
                            // Type 2 loops a 32-frame cycle (0 to 31) and falls by step. Once it
                            // passes y 240, it respawns at a random x and a y above the screen
                            // (-240 to 0).
                            int wrapFrame = frame >= 32 ? 0 : frame;
                            int nextY;
                            if ((nextY = py + step) > 240) {
                                px = GameData.randomRange(0, 320);
                                nextY = GameData.randomRange(-240, 0);
                            }
                            self.entryStates[slotIndex] = 0;
                            self.entryStates[slotIndex] = typeCopy << 16 | wrapFrame;
                            newPosition = px << 16 | (short) nextY;
                            break;
                        }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        {
                            // A new jitter of 0 to 10 is drawn every frame, so the frame on which
                            // types 4, 5 and 6 restart varies; for example, type 6 with jitter 3
                            // resets once its counter reaches 11. Type 3 never resets here; its
                            // drawing below cycles on its own.
                            int jitter = GameData.randomRange(0, 10);
                            if (typeCopy == 6) {
                                frame = frame >= jitter + 8 ? 0 : frame;
                            }
                            if (typeCopy == 4) {
                                frame = frame >= jitter + 11 ? 0 : frame;
                            }
                            if (typeCopy == 5) {
                                frame = frame >= jitter + 12 ? 0 : frame;
                            }
                            int nextY;
                            // These rise by step and, once above the top edge, reappear at random
                            // between y 240 and 480.
                            if ((nextY = py - step) < 0) {
                                px = GameData.randomRange(0, 320);
                                nextY = GameData.randomRange(240, 480);
                            }
                            self.entryStates[slotIndex] = 0;
                            self.entryStates[slotIndex] = typeCopy << 16 | frame;
                            newPosition = px << 16 | (short) nextY;
                            break;
                        }
                    case 8:
                        {
                            int nextX;
                            // Type 8 moves sideways by speed and leaves its frame alone. After
                            // leaving on the far side it reappears off-screen on the other side,
                            // at a random height between the image height and 240 minus twice that
                            // height.
                            if ((nextX = px + speedCopy) > 240 + self.backImage.getWidth() && speedCopy > 0) {
                                nextX = GameData.randomRange(-640, -160);
                                py = GameData.randomRange(self.backImage.getHeight(), 240 - (self.backImage.getHeight() << 1));
                            }
                            if (nextX < -self.backImage.getWidth() && speedCopy < 0) {
                                nextX = GameData.randomRange(160, 640);
                                py = GameData.randomRange(self.backImage.getHeight(), 240 - (self.backImage.getHeight() << 1));
                            }
                            newPosition = nextX << 16 | (short) py;
                            break;
                        }
                    default:
                        newPosition = 0;
                        break;
                }
                // The position is replaced before drawing, but the entry is drawn at the x and y
                // read at the top of the loop. The drawn place therefore lags the stored one by a
                // frame, while the drawn frame number is the updated one.
                positions[slot] = newPosition;
                int drawY = y;
                int drawX = x;
                int drawSlot = idx;
                int drawType = type;
                Graphics drawGraphics = graphics;
                GameScreen drawSelf = this;
                int drawFrame = entryStates[drawSlot] & 0xffff;
                switch (drawType) {
                    case 2:
                        ((Actor) drawSelf.battleCursor).frames.draw(drawGraphics, 0, drawFrame, drawX, drawY, drawSelf.battleCursor);
                        break;
                    case 3:
                        {
                            int frameIndex;
                            // Type 3 cycles every 16 counts: frame >> 1 & 7 gives 0 to 7; indices
                            // 0 to 5 draw a 3, 7, 11, 11, 7 or 3 pixel square cut from frameImage,
                            // and 6 and 7 draw nothing. For example, frame 5 gives index 2, an
                            // 11x11 region at source (0, 0).
                            if ((frameIndex = drawFrame >> 1 & 7) < 6) {
                                int[] sizes = {3, 7, 11, 11, 7, 3};
                                int[] srcX = {7, 0, 0, 0, 0, 7};
                                int[] srcY = {11, 11, 0, 0, 11, 11};
                                ImageUtil.drawClipped(drawGraphics, drawSelf.frameImage, drawX, drawY, srcX[frameIndex], srcY[frameIndex], sizes[frameIndex], sizes[frameIndex]);
                            }
                            break;
                        }
                    case 4:
                        // Types 4 to 6 draw rows 0 to 2 of itemList's frames, and a counter beyond
                        // that row's length draws nothing until it resets.
                        if (drawFrame < ((Actor) drawSelf.itemList).frames.frameCount(0)) {
                            ((Actor) drawSelf.itemList).frames.draw(drawGraphics, 0, drawFrame, drawX, drawY, drawSelf.itemList);
                        }
                        break;
                    case 5:
                        if (drawFrame < ((Actor) drawSelf.itemList).frames.frameCount(1)) {
                            ((Actor) drawSelf.itemList).frames.draw(drawGraphics, 1, drawFrame, drawX, drawY, drawSelf.itemList);
                        }
                        break;
                    case 6:
                        if (drawFrame < ((Actor) drawSelf.itemList).frames.frameCount(2)) {
                            ((Actor) drawSelf.itemList).frames.draw(drawGraphics, 2, drawFrame, drawX, drawY, drawSelf.itemList);
                        }
                        break;
                    case 8:
                        drawGraphics.drawImage(drawSelf.backImage, drawX, drawY, 0);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Draws one entry at x, y according to its type, using the frame held in entryStates[slot];
     * the cases match the drawing half of drawScene.
     */
    private void drawEntry(Graphics graphics, int type, int slot, int x, int y) {
        int frame = entryStates[slot] & 0xffff;
        switch (type) {
            case 2:
                ((Actor) battleCursor).frames.draw(graphics, 0, frame, x, y, battleCursor);
                break;
            case 3:
                {
                    int frameIndex;
                    if ((frameIndex = frame >> 1 & 7) >= 6) {
                        return;
                    }
                    int[] sizes = {3, 7, 11, 11, 7, 3};
                    int[] srcX = {7, 0, 0, 0, 0, 7};
                    int[] srcY = {11, 11, 0, 0, 11, 11};
                    ImageUtil.drawClipped(graphics, frameImage, x, y, srcX[frameIndex], srcY[frameIndex], sizes[frameIndex], sizes[frameIndex]);
                    return;
                }
            case 4:
                if (frame >= ((Actor) itemList).frames.frameCount(0)) {
                    return;
                }
                ((Actor) itemList).frames.draw(graphics, 0, frame, x, y, itemList);
                return;
            case 5:
                if (frame >= ((Actor) itemList).frames.frameCount(1)) {
                    return;
                }
                ((Actor) itemList).frames.draw(graphics, 1, frame, x, y, itemList);
                return;
            case 6:
                if (frame >= ((Actor) itemList).frames.frameCount(2)) {
                    return;
                }
                ((Actor) itemList).frames.draw(graphics, 2, frame, x, y, itemList);
                return;
            case 8:
                graphics.drawImage(backImage, x, y, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Stores the next frame in entryStates[slot] and returns the next position packed as x << 16 |
     * (short) y, by the same per-type rules as drawScene. Type 8 leaves the state unchanged, and
     * any type other than 2 to 6 or 8 returns 0.
     */
    private int computeEntry(int type, int slot, int speed, int step, int x, int y) {
        int frame = entryStates[slot] & 0xffff;
        frame++;
        switch (type) {
            case 2:
                {
                    int wrapped = frame >= 32 ? 0 : frame;
                    int nextY;
                    if ((nextY = y + step) > 240) {
                        x = GameData.randomRange(0, 320);
                        nextY = GameData.randomRange(-240, 0);
                    }
                    entryStates[slot] = 0;
                    entryStates[slot] = type << 16 | wrapped;
                    return x << 16 | (short) nextY;
                }
            case 3:
            case 4:
            case 5:
            case 6:
                {
                    int jitter = GameData.randomRange(0, 10);
                    if (type == 6) {
                        frame = frame >= jitter + 8 ? 0 : frame;
                    }
                    if (type == 4) {
                        frame = frame >= jitter + 11 ? 0 : frame;
                    }
                    if (type == 5) {
                        frame = frame >= jitter + 12 ? 0 : frame;
                    }
                    int nextY;
                    if ((nextY = y - step) < 0) {
                        x = GameData.randomRange(0, 320);
                        nextY = GameData.randomRange(240, 480);
                    }
                    entryStates[slot] = 0;
                    entryStates[slot] = type << 16 | frame;
                    return x << 16 | (short) nextY;
                }
            case 8:
                {
                    int nextX;
                    // Reads backImage's size, so type 8 needs the image that setFlag(4) creates.
                    if ((nextX = x + speed) > 240 + backImage.getWidth() && speed > 0) {
                        nextX = GameData.randomRange(-640, -160);
                        y = GameData.randomRange(backImage.getHeight(), 240 - (backImage.getHeight() << 1));
                    }
                    if (nextX < -backImage.getWidth() && speed < 0) {
                        nextX = GameData.randomRange(160, 640);
                        y = GameData.randomRange(backImage.getHeight(), 240 - (backImage.getHeight() << 1));
                    }
                    return nextX << 16 | (short) y;
                }
            default:
                return 0;
        }
    }

    /**
     * Draws a marker at its world point shifted by the camera, using the marker's age (0 to 4) as
     * the frame in row 0 of bonusPercent's frames.
     */
    private void drawMarker(Graphics graphics, int x, int y, int frame) {
        int sx = x - camX;
        int sy = y - camY;
        graphics.setColor(65280);
        ((Actor) bonusPercent).frames.draw(graphics, 0, frame, sx, sy, bonusPercent);
    }

    /**
     * Draws and advances one step of the transition chosen by mode on each call. When a transition
     * completes, it clears dirty and calls menu.onEvent(0, null); the one exception is the end of
     * modes 9 and 11 when gameOver is set.
     */
    private void drawMenu(Graphics graphics) {
        if (!dirty) {
            return;
        }
        switch (mode) {
            case 1:
                {
                    // Mode 1 wipes left to right 10 px per frame: solid black up to modeTimer,
                    // then two bars whose widths swap between 12 and 3 and between 8 and 7 each
                    // frame. It finishes once modeTimer reaches 320.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.modeTimer, 240);
                    int barWidth = 10;
                    int gapWidth = 5;
                    if (ending) {
                        barWidth += 2;
                        gapWidth -= 2;
                    } else {
                        barWidth -= 2;
                        gapWidth += 2;
                    }
                    ending = !ending;
                    graphics.fillRect(this.modeTimer + 10, 0, barWidth, 240);
                    graphics.fillRect(this.modeTimer + 25, 0, gapWidth, 240);
                    this.modeTimer += 10;
                    if (this.modeTimer >= 320) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 2:
                // Mode 2 draws vertical slats every 15 px that widen 2 px a frame until modeTimer
                // passes 15.
                graphics.setColor(0);
                for (int x = 0; x < 320; x += 15) {
                    graphics.fillRect(x, 0, this.modeTimer, 240);
                }
                this.modeTimer += 2;
                if (this.modeTimer > 15) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 3:
                // Mode 3 grows a square from the top-left corner of each 20 px cell until it
                // passes 20 px.
                graphics.setColor(0);
                for (int y = 0; y < 240; y += 20) {
                    for (int x = 0; x < 320; x += 20) {
                        graphics.fillRect(x, y, this.modeTimer, this.modeTimer);
                    }
                }
                this.modeTimer += 2;
                if (this.modeTimer > 20) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 4:
                {
                    graphics.setColor(0);
                    // Mode 4 centres each square in its cell with offset = (20 - modeTimer) >> 1;
                    // for example, timer 8 gives offset 6 and an 8x8 square spanning 6 to 14.
                    int offset = 20 - this.modeTimer >> 1;
                    for (int y = 0; y < 240; y += 20) {
                        for (int x = 0; x < 320; x += 20) {
                            graphics.fillRect(x + offset, y + offset, this.modeTimer, this.modeTimer);
                        }
                    }
                    this.modeTimer += 2;
                    if (this.modeTimer > 20) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 5:
                graphics.setColor(0);
                // Mode 5 grows a circle's diameter by 30 per frame, and (320 - d) >> 1 and (240 -
                // d) >> 1 keep it centred.
                graphics.fillArc(320 - this.modeTimer >> 1, 240 - this.modeTimer >> 1, this.modeTimer, this.modeTimer, 0, 360);
                this.modeTimer += 30;
                if (this.modeTimer > 240) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 6:
                {
                    // Mode 6 draws rows 36 px tall, each of nine squares growing from 0 to 32 px,
                    // spaced 30 px apart and starting at modeTimer. Solid black fills everything
                    // right of the last square. modeTimer drops 30 per frame, so the pattern
                    // slides left until it is below -320.
                    graphics.setColor(0);
                    int xPos = 0;
                    for (int y = 0; y < 240; y += 36) {
                        int size = 0;
                        xPos = this.modeTimer;
                        for (int k = 0; k < 9; k++) {
                            graphics.fillRect(xPos, y + (36 - size >> 1), size, size);
                            size += 4;
                            xPos += 30;
                        }
                    }
                    xPos += 5;
                    graphics.fillRect(xPos, 0, 320 - xPos, 240);
                    this.modeTimer -= 30;
                    if (this.modeTimer < -320) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    // Mode 7 draws twelve wedges spaced 30 degrees apart, each modeTimer degrees
                    // wide, so they close up as the timer reaches 30.
                    int arcStart = this.modeTimer;
                    graphics.setColor(0);
                    for (int k = 0; k < 12; k++) {
                        graphics.fillArc(-40, -40, 400, 320, arcStart, this.modeTimer);
                        arcStart += 30;
                    }
                    this.modeTimer += 2;
                    if (this.modeTimer > 30) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 8:
                graphics.setColor(0);
                // The step is 8 per loop because of the two increments. Strips at y grow from the
                // left, and the strips 4 px lower grow from the right edge, interleaving.
                for (int y = 0; y < 240; y += 4, y += 4) {
                    graphics.fillRect(0, y, this.modeTimer, 4);
                    graphics.fillRect(320 - this.modeTimer, y + 4, this.modeTimer, 4);
                }
                this.modeTimer += 20;
                if (this.modeTimer > 320) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 9:
            case 11:
                // Fade in: raise the alpha byte of every pixel step by step.
                if (this.modeTimer <= bannerHeight >> 1) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        // Alpha is (modeTimer * 15) << 24, so steps 0 to 17 give 0 to 255 and the
                        // fade lasts 18 calls before the branch below runs.
                        fadeBuffer[k] &= 0xffffff;
                        fadeBuffer[k] |= this.modeTimer * rowHeight << 24;
                    }
                    this.modeTimer++;
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                    return;
                }
                // After the fade, gameOver leaves the screen black and sets active instead of
                // notifying the menu.
                if (gameOver) {
                    active = true;
                    fadeBuffer = null;
                    dirty = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    return;
                }
                // Otherwise the screen is filled white (0xFFFFFF) and the menu is told the
                // transition ended.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
                fadeBuffer = null;
                dirty = false;
                menu.onEvent(0, null);
                return;
            case 10:
                // Fade out: lower the alpha byte of every pixel step by step.
                if (this.modeTimer <= bannerHeight >> 1) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        // Alpha is (255 - modeTimer * 15) << 24, falling from 255 to 0 over the
                        // same 18 steps.
                        fadeBuffer[k] &= 0xffffff;
                        fadeBuffer[k] |= 255 - this.modeTimer * rowHeight << 24;
                    }
                    this.modeTimer++;
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                    break;
                }
                // Scene 3 keeps drawing from fadeBuffer, so the buffer is refilled with the
                // scene's fill value rather than dropped.
                if (lastSaveId == 3) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        fadeBuffer[k] = -1939981902;
                    }
                } else {
                    fadeBuffer = null;
                }
                dirty = false;
                menu.onEvent(0, null);
                return;
            case 107:
                {
                    // Mode 107 counts down: eight wedges spaced 45 degrees apart shrink as
                    // modeTimer falls, and the menu is notified only if menu is set.
                    int arcStart = this.modeTimer;
                    graphics.setColor(0);
                    for (int k = 0; k < 8; k++) {
                        graphics.fillArc(-40, -40, 320, 400, arcStart, this.modeTimer);
                        arcStart += 45;
                    }
                    this.modeTimer--;
                    if (this.modeTimer <= 0) {
                        dirty = false;
                        if (menu != null) {
                            menu.onEvent(0, null);
                            return;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * While the first selected item has kind 7, draws ten triangles from points sliding clockwise
     * around the screen border to the item's screen position.
     */
    private void drawTriangles(Graphics graphics) {
        if (ItemManager.getInstance().selection[0] == null) {
            return;
        }
        if (ItemManager.getInstance().selection[0].kind != 7) {
            return;
        }
        if (trianglePhases == null) {
            trianglePhases = new int[10];
            for (int t = 0; t < 10; t++) {
                // The phases start evenly spaced, 112 apart around the 1120-long border.
                trianglePhases[t] = t * 112;
            }
        }
        int length = trianglePhases.length;
        for (int t = 0; t < length; t++) {
            // Each frame moves every point 40 along the border, and anything past 1120 wraps back.
            trianglePhases[t] += 40;
            if (trianglePhases[t] > 1120) {
                trianglePhases[t] -= 1120;
            }
            int angleA;
            int x1 = (angleA = mapAngle(trianglePhases[t])) >> 16 & 0xffff;
            int y1 = angleA & 0xffff;
            int shifted;
            int angleB;
            // The second corner sits 30 behind the first and wraps below 0; for example, phase 10
            // uses 1100, a point on the left edge at y 20.
            int x2 = (angleB = mapAngle((shifted = trianglePhases[t] - 30) < 0 ? shifted + 1120 : shifted)) >> 16 & 0xffff;
            int y2 = angleB & 0xffff;
            int cx = ItemManager.getInstance().selection[0].posX - camX;
            int cy = ItemManager.getInstance().selection[0].posY - camY;
            graphics.setColor(16776960);
            graphics.fillTriangle(x1, y1, x2, y2, cx, cy);
        }
    }

    // Maps a distance along the 1120-pixel screen border to a point packed as x << 16 | y.
    private static int mapAngle(int angle) {
        // Top edge: x = angle, y = 0.
        if (angle < 320) {
            return angle << 16;
        }
        if (angle < 560) {
            // Right edge: 0x1400000 is 320 << 16, and y runs from 0 to 239; for example, 400 gives
            // (320, 80).
            return 0x1400000 | angle - 320;
        }
        if (angle < 880) {
            // Bottom edge: x runs back from 320, and y is 240 (0xf0).
            return 880 - angle << 16 | 0xf0;
        }
        // Left edge: x is 0, and y climbs back toward 0 as angle nears 1120.
        return 1120 - angle;
    }

    /**
     * Lays out textChars in a 280x200 box clipped at (20, 20), 14 px per line, raised by
     * pageScroll. lineBreaks gives the number of characters on each line, and lineOffsets packs
     * each coloured run as length << 16 | start, with its colour in lineColors.
     */
    private void drawCaption(Graphics graphics) {
        ImageUtil.fillBackground(graphics, 0);
        graphics.setClip(20, 20, 280, 200);
        int lineX = 20;
        int lineY = 20 - pageScroll;
        int lineWidth = 0;
        int packed;
        int segStart = (packed = lineOffsets[0]) & 0xffff;
        int segLen = packed >> 16;
        int ci = 0;
        int length = textChars.length;
        int lineIdx = 0;
        int breakIdx = 0;
        int breakCount = lineBreaks[0];
        int sinceBreak = 0;
        while (ci < length) {
            // A zero count stands for an empty line and moves down a line before drawing, so
            // lineBreaks must hold a non-zero count after any run of zeros.
            for (; breakCount == 0; breakCount = lineBreaks[breakIdx]) {
                lineY += 14;
                lineX = 20;
                breakIdx++;
            }
            if (ci == segStart) {
                graphics.setColor(lineColors[lineIdx]);
            }
            char c = textChars[ci];
            BitmapFont renderer = fontRenderer;
            int charW = BitmapFont.charWidth(c);
            // Soft wrap: a character that would push the line past 280 px starts a new line,
            // whatever lineBreaks says.
            if (lineWidth + charW > 280) {
                lineY += 14;
                lineX = 20;
                lineWidth = charW;
            } else {
                lineWidth += charW;
            }
            BitmapFont renderer2 = fontRenderer;
            BitmapFont.drawGlyphAt(graphics, c, lineX, lineY);
            lineX += charW;
            if (++ci >= length) {
                break;
            }
            // The end of a coloured run moves to the next lineOffsets entry and sets the colour
            // back to white.
            if (ci == segStart + segLen) {
                lineIdx++;
                int next;
                segStart = (next = lineOffsets[lineIdx]) & 0xffff;
                segLen = next >> 16;
                graphics.setColor(16777215);
            }
            // Once this line's character count is used up, start a fresh line.
            if (++sinceBreak == breakCount) {
                sinceBreak = 0;
                breakIdx++;
                breakCount = lineBreaks[breakIdx];
                lineY += 14;
                lineX = 20;
                lineWidth = 0;
            }
        }
        // This is the total height of the text; for example, ten lines give 140, so scrolling 3 px
        // a call finishes after 47 calls. Then clearingText is cleared, the scroll is reset and
        // the menu script resumes.
        int span = lineY - (20 - pageScroll);
        pageScroll += 3;
        if (pageScroll >= span) {
            clearingText = false;
            pageScroll = 0;
            menu.resume();
        }
        // The clip is reset so the label can be drawn outside the text box.
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        this.fontRenderer.drawAligned(graphics, "B\u1ecf qua", 320, 240, 40);
    }

    /**
     * Accepts data only once: the first call copies the first count values into dataCopy and
     * resets dataPosition, and later calls return at once while confirmed stays true. count must
     * not exceed data.length, and 0 gives an empty copy.
     */
    public final void setData(int[] data, int count) {
        if (confirmed) {
            return;
        }
        confirmed = true;
        dataPosition = 0;
        dataCopy = new int[count];
        for (int k = 0; k < count; k++) {
            dataCopy[k] = data[k];
        }
    }
}
