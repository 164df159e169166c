/*
 * Runs the in-game screen: it restores a saved game from a stream, scrolls a camera toward a
 * clamped target, shows queued toast messages, floats damage-style digit popups from a fixed pool
 * of 20 slots, draws a targeting column effect, and draws a dialog footer with portrait, name
 * plate and wrapped body text. Every drawing method subtracts camX/camY from world coordinates, so
 * camera state is shared by all of them. startMove sets a target and updateCamera must then be
 * called each frame until arrival, when the waiting ScriptPlayer is resumed. addSlot feeds the
 * popup list, and advanceSlots retires entries that drawSlots2 paints.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {

    private Image screenImage;
    public Controller input;
    /**
     * Top-left of the view in map pixels; written by syncScroll and updateCamera and subtracted
     * from actor positions in every draw method.
     */
    public int camX;
    public int camY;
    private boolean flashPending;
    private boolean gameOver;
    private boolean active;
    private char[] titleText2;
    private char[] hintText4;
    private char[] hintText3;
    private char[] labelText;
    private boolean fading;
    private int bannerHeight = 34;
    private int rowHeight = 15;
    public AnimatedSprite mapLayer;
    private int pageIndex;
    public long startTime;
    public boolean dialogOpen;
    private Image iconImage1;
    private Image iconImage2;
    private Image iconImage3;
    public Image bottomImage;
    public char[] nameText;
    public char[] bodyText2;
    /**
     * Each entry holds, in its upper 16 bits, the index in bodyText2 where a text line starts;
     * drawFooter2 shifts right by 16 to read it.
     */
    public int[] lineOffsets;
    /**
     * A value above zero means a portrait sprite is loaded into dialogView and drawn in the
     * footer.
     */
    public short levelIndex;
    public short cost;
    /**
     * Chooses the side: when true the portrait slides rightward from x 3 and the name plate sits
     * at the right, otherwise the portrait slides leftward from x 317.
     */
    public boolean firstStep = true;
    private AnimatedSprite dialogView;
    private AnimatedSprite footerPanel;
    private int bannerX = 3;
    private int bannerOffset = 0;
    /**
     * Grows by 60 per footer frame up to 320; once there, canMove is cleared and the portrait
     * stops sliding.
     */
    private int slideX = 10;
    private boolean canMove = true;
    private int cursorX;
    private int cursorY;
    private int pathIndex;
    private int pathStep;
    public ScriptPlayer menu;
    private BitmapFont fontRenderer;
    public boolean blocked;
    public boolean busy5;
    private boolean isCameraMoving;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int screenWidth = 320;
    private int screenHeight = 198;
    private Image blinkImage;
    private Image bannerImage;
    private Image overlayImage;
    /**
     * Holds five decimal digits per popup slot, least significant first, at the offset given by
     * slotOffsets.
     */
    private byte[] cacheSlots;
    private int activeCount;
    private byte[] slotOffsets;
    private boolean[] slotFlipped;
    /**
     * A null entry marks a free slot; addSlot searches for the first null one.
     */
    private Actor3[] slotItems;
    /**
     * Vertical lift of the popup above the actor, taken from the actor's sprite height.
     */
    private short[] slotCodes;
    /**
     * Frames each popup has lived; advanceSlots frees a slot at 8, and unflipped digits rise one
     * pixel per frame.
     */
    private byte[] effectTimers;
    private byte[] slotDigitCount;
    /**
     * slotNext and slotPrev link active slots into a doubly linked list in insertion order, with
     * -1 ending either side.
     */
    private byte[] slotNext;
    private byte[] slotPrev;
    private int headSlot = -1;
    private int tailSlot = -1;
    private boolean busy6;
    private int counter;
    public boolean ready;
    public Unit cursor;
    public int loadIndex;
    private boolean running;
    /**
     * Circular buffer of 100 messages; messageHead is the one on screen, messageTail the next free
     * cell.
     */
    private char[][] messageQueue = new char[100][];
    private int messageHead = 0;
    private int messageTail = 0;
    private int messageCount = 0;
    /**
     * Slide offset of the current message, stepping 0 to 21 in threes.
     */
    private int messageY;
    private ItemManager dataStore;
    private boolean autoPlay;
    private boolean confirmOpen;
    private int shakeStep = 0;
    private boolean confirmPending;
    private int arrowFrame;
    private Engine gameData;
    /**
     * Per arrowFrame row: outer column width, then the insets of the second and third bands; e.g.
     * row 1 gives bands 18, 14 and 4 pixels wide.
     */
    private int[][] arrowSizes = {
        {24, 2, 9},
        {18, 2, 7},
        {12, 1, 5},
        {6, 1, 2}
    };
    private AnimatedSprite bottomPanel;
    private boolean stateFlag;
    public boolean isFlashing;
    private int checksum;
    private Hashtable counters2;
    private AnimatedSprite mainPanel;
    /**
     * Must be allocated before loadState runs, since loadState writes three entries into it.
     */
    public int[] colorParts = null;
    private char[] playerName;
    public static boolean bgmEnabled;
    private boolean isHardMode;
    public static boolean disabled;
    public static boolean fullScreen;
    public boolean autoSave;
    private static boolean cutsceneDone;
    public int introStep;
    public static boolean debugMode;
    public boolean battleStarted;
    public boolean isEnabled;


    /**
     * Reads fields in one fixed order that must match the writer exactly; adding, removing or
     * reordering any read shifts every later value.
     */
    private void loadState(DataInputStream stream) throws IOException {
        // These two values are consumed only to keep the stream aligned.
        stream.readShort();
        stream.readInt();
        playerName = stream.readUTF().toCharArray();
        dataStore.loadState(stream);
        GameData.currentMap.load(stream);
        // Runs between the map read and the hero read, so the map is ready before the hero's state
        // is applied to it.
        ensureMapLoaded();
        GameData.hero.load(stream);
        MissionManager.getInstance().load(stream);
        GameData.load(stream);
        StateStore.getInstance().load(stream);
        // An optional script follows: a flag, then its name and resume position.
        if (stream.readBoolean()) {
            String mapName = stream.readUTF();
            menu = new ScriptPlayer(mapName);
            menu.position = stream.readInt();
        }
        bgmEnabled = stream.readBoolean();
        disabled = stream.readBoolean();
        fullScreen = stream.readBoolean();
        autoSave = stream.readBoolean();
        cutsceneDone = stream.readBoolean();
        introStep = stream.readInt();
        GameData.hero.level = stream.readShort();
        mainPanel.reset();
        isHardMode = stream.readBoolean();
        // readByte is signed, so stored components above 127 come back negative.
        colorParts[0] = ((int) stream.readByte());
        colorParts[1] = ((int) stream.readByte());
        colorParts[2] = ((int) stream.readByte());
        debugMode = stream.readBoolean();
        // Level 100 triggers a layout rebuild; reading continues afterwards.
        if (GameData.hero.level == 100) {
            this.rebuildLayout();
        }
        GameData.hero.statusFlag = stream.readBoolean();
        blocked = stream.readBoolean();
        blocked = false;
        busy5 = stream.readBoolean();
        isFlashing = stream.readBoolean();
        battleStarted = stream.readBoolean();
        isEnabled = stream.readBoolean();
        setFlag(stream.readInt(), stream.readBoolean());
        SkillEffect.forceEffect = stream.readBoolean();
        ShopScreen.unlocked = stream.readBoolean();
        GameData.hero.refresh();
        unloadAssets();
        DataInputStream stream1 = stream;
        GameScreen screen = this;
        screen.counters2 = new Hashtable();
        // The count is a signed byte; a negative count leaves the table empty.
        byte byte1 = stream1.readByte();
        for (int i = 0; i < byte1; ++i) {
            String string = stream1.readUTF();
            short i1 = stream1.readShort();
            screen.counters2.put(string, new Integer(i1));
        }
        screen.checksum = stream1.readShort();
        // The HUD and missions are refreshed only after all state has been read, so they see the
        // final values.
        GameData.hud.refresh();
        MissionManager.getInstance().refresh();
    }

    /**
     * Draws a vertical three-band column from 30 pixels above unit 0 down 240 pixels, narrowing
     * over frames 0 to 3; frame 4 shows a 2-pixel line and hides the unit. arrowFrame advances on
     * every call, so frames past 4 draw nothing. Example for frame 0 at centre x: outer band from
     * x-12 wide 24, middle inset 2 wide 20, inner inset 9 wide 6.
     */
    private void drawArrows(Graphics graphics) {
        if (!confirmPending) return;
        if (dataStore.units[0] == null) return;
        int v4 = dataStore.units[0].x - camX;
        int v5 = dataStore.units[0].y - 30 - camY;
        if (arrowFrame == 0 || arrowFrame == 1 || arrowFrame == 2 || arrowFrame == 3) {
            int v6 = arrowSizes[arrowFrame][0];
            graphics.setColor(8984834);
            graphics.fillRect(v4 - (v6 >> 1), v5, v6, 240);
            graphics.setColor(16724231);
            graphics.fillRect(v4 - (v6 >> 1) + arrowSizes[arrowFrame][1], v5, v6 - (arrowSizes[arrowFrame][1] << 1), 240);
            graphics.setColor(8984834);
            graphics.fillRect(v4 - (v6 >> 1) + arrowSizes[arrowFrame][2], v5, v6 - (arrowSizes[arrowFrame][2] << 1), 240);
            // When the hero's screen x falls inside the column, the hero locks onto unit 0's
            // controller target.
            if (v4 - (v6 >> 1) <= GameData.hero.x - camX && (v4 - (v6 >> 1) + arrowSizes[0][0] >= GameData.hero.x - camX))
                GameData.hero.lockedTarget = dataStore.units[0].controller.getTarget();
        }
        else if (arrowFrame == 4) {
            graphics.setColor(16724231);
            graphics.fillRect(v4 - 1, v5, 2, 240);
            dataStore.units[0].visible = false;
        }
        arrowFrame = arrowFrame + 1;
    }


    /**
     * Pauses 50 ms and ignores any interruption.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(50L);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Repeated calls do nothing until confirmOpen is cleared, so shakeStep resets only on the
     * first call.
     */
    private void markStopped() {
        if (confirmOpen) return;
        confirmOpen = true;
        shakeStep = 0;
    }

    /**
     * Stores the array itself at the tail, wraps at 100, and sets running so drawMessage starts
     * showing it.
     */
    public final void queueMessage(char[] cs) {
        messageQueue[messageTail] = cs;
        ++messageTail;
        if (messageTail >= 100) messageTail = 0;
        ++messageCount;
        running = true;
    }
    /**
     * Only the head message is drawn; its box is the text width plus 14 and slides up 3 pixels per
     * frame. After seven frames (0, 3, ... 18, then 21) the offset resets and the head advances;
     * when the count reaches zero both indices return to 0.
     */
    private void drawMessage(Graphics graphics) {
        if (!running) return;
        char[] cs = messageQueue[messageHead];
        int v2 = fontRenderer.measureWidth(cs) + 4 + 10;
        graphics.setColor(16766827);
        graphics.fillRect(3, 180 - messageY, v2, 21);
        graphics.setColor(531216);
        graphics.fillRect(5, 180 - messageY + 2, v2 - 4, 17);
        graphics.setColor(16777215);
        fontRenderer.drawText(graphics, cs, 10, 185 - messageY);
        if (messageY < 21) {
            messageY = messageY + 3;
            if (messageY >= 21) {
                messageY = 0;
                ++messageHead;
                if (messageHead >= 100) messageHead = 0;
                --messageCount;
                if (messageCount == 0) {
                    running = false;
                    messageTail = 0;
                    messageHead = 0;
                }
            }
        }
    }

    /**
     * Waits until ready is set and any dialog has finished, then hands loadIndex to the cursor
     * unit and calls onComplete once; clearing cursor keeps it from firing again.
     */
    private void saveIfPending() {
        if (!ready) return;
        if (GameData.dialog != null && (!GameData.dialog.isFinished())) return;
        ready = false;
        if (cursor != null) {
            cursor.value = loadIndex;
            cursor.onComplete();
            cursor = null;
        }
    }

    /**
     * Type 0 sets the NPC's state to 2, type 1 to 7, and type 2 removes it from both the store and
     * the world; unknown names and other types are ignored.
     */
    public final void applyChoice(String name, int type) {
        Npc it;
        if ((it = dataStore.findText(name)) == null) return;
        switch (type) {
            case 0:
                it.state = 2;
                it.refreshState();
                break;
            case 1:
                it.state = 7;
                it.refreshState();
                break;
            case 2:
                dataStore.remove(it);
                GameData.world.remove(it);
                break;
            default:
                break;
        }
    }

    /**
     * Slot i owns bytes 5*i to 5*i+4 of cacheSlots, giving offsets 0, 5, ... 95.
     */
    private void initSlots() {
        cacheSlots = new byte[100];
        slotOffsets = new byte[20];
        slotCodes = new short[20];
        slotFlipped = new boolean[20];
        slotItems = new Actor3[20];
        slotDigitCount = new byte[20];
        slotNext = new byte[20];
        slotPrev = new byte[20];
        effectTimers = new byte[20];
        int v2 = 0;
        for (int i = 0; i < 20; ++i) {
            slotOffsets[i] = (byte) v2;
            v2 += 5;
        }
    }

    /**
     * Ignored when 20 popups are active. With an empty list slot 0 is used; otherwise the first
     * slot with no item. The popup is then appended to the list tail.
     */
    public final void addSlot(Actor3 ai, int v3, boolean v2) {
        if (activeCount >= 20) return;
        int v4 = 0;
        if (tailSlot >= 0) {
            for (int i = 0; i < 20; ++i) {
                if (slotItems[i] == null) {
                    v4 = i;
                    break;
                }
            }
        }
        slotFlipped[v4] = v2;
        slotItems[v4] = ai;
        // The actor is applied to the shared scratch sprite only to read its height.
        ai.applyTo(AnimatedSprite.scratch);
        slotCodes[v4] = (short) AnimatedSprite.scratch.getHeight();
        // Two specific actor names get half the lift, the second only on map 16.
        if (ai.name.equals("Y\u00eau Ti\u00ean")) slotCodes[v4] >>= 1;
        if (ai.name.equals("Y\u00eau T\u1ed9c H\u1ed9 Ph\u00e1p") && GameData.currentMap.id == 16) slotCodes[v4] >>= 1;
        byte v5 = slotOffsets[v4];
        int v6 = 0;
        // Digits are stored least significant first: 305 becomes 5, 0, 3 with a count of 3; zero
        // or negative values store no digits.
        if (v3 > 0) {
            int v7 = v3;
            while (v7 != 0) {
                int v8 = v7 % 10;
                cacheSlots[v5 + v6] = (byte) v8;
                v7 /= 10;
                ++v6;
            }
        }
        slotDigitCount[v4] = (byte) v6;
        slotNext[v4] = -1;
        slotPrev[v4] = (byte) tailSlot;
        if (headSlot < 0) headSlot = v4;
        if (tailSlot >= 0) slotNext[tailSlot] = (byte) v4;
        tailSlot = v4;
        ++activeCount;
    }

    /**
     * Runs once per frame; the next link is read before a slot is unlinked, so traversal continues
     * past removed entries.
     */
    private void advanceSlots() {
        if (headSlot < 0) return;
        int v2 = headSlot;
        while (v2 >= 0) {
            ++effectTimers[v2];
            byte v3 = slotNext[v2];
            // After 8 frames the slot is freed: item cleared, digits zeroed, links reset and the
            // list spliced around it.
            if (effectTimers[v2] >= 8) {
                slotItems[v2] = null;
                byte v4 = slotOffsets[v2];
                for (int i = 0; i < 5; ++i)
                    cacheSlots[v4 + i] = 0;

                byte v5 = slotPrev[v2];
                slotNext[v2] = -1;
                slotPrev[v2] = -1;
                effectTimers[v2] = 0;
                --activeCount;

                if (activeCount == 0) {
                    tailSlot = -1;
                }
                if (headSlot == v2) {
                    headSlot = v3;
                    if (v3 >= 0) slotPrev[v3] = -1;
                    v2 = v3;
                } else {
                    slotNext[v5] = v3;
                    slotPrev[v3] = v5;
                    v2 = v3;
                }
            }
            else {
                v2 = v3;
            }
        }
    }

    /**
     * Walks the list from head; the digit image strip is indexed by digit value, and digits are
     * drawn right to left from the least significant one.
     */
    private void drawSlots2(Graphics graphics) {
        if (activeCount == 0) return;
        for (int v3 = headSlot; v3 >= 0; v3 = slotNext[v3]) {
            byte v4 = effectTimers[v3];
            Actor3 ai;
            int v5 = (ai = slotItems[v3]).x - camX;
            byte v6 = slotOffsets[v3];
            byte v7 = slotDigitCount[v3];
            // Flipped popups draw overlayImage above the actor and 25-pixel-wide digit cells,
            // stepping left 22 pixels.
            if (slotFlipped[v3]) {
                int v8 = ai.y - slotCodes[v3] - overlayImage.getHeight() - bannerImage.getHeight() - camY + 42;
                graphics.drawImage(overlayImage, v5 - (overlayImage.getWidth() >> 1), v8, 0);
                int v9 = v5 + (v7 * 25 >> 1) - 25;
                int v10 = v8 + overlayImage.getHeight();
                for (int i = 0; i < v7; ++i) {
                    ImageUtil.drawClipped(graphics, bannerImage, v9, v10, 25 * cacheSlots[v6 + i], 0, 25, bannerImage.getHeight());
                    v9 -= 22;
                }

                return;
            }

            int v11 = ai.y - slotCodes[v3] - camY - v4 + 42;
            // Start x is centre + count*17/2 - 17; with 3 digits the cells land at +8, -7 and -22,
            // stepping left 15.
            int v12 = v5 + (v7 * 17 >> 1) - 17;
            for (int j = 0; j < v7; ++j) {
                ImageUtil.drawClipped(graphics, blinkImage, v12, v11, 17 * cacheSlots[v6 + j], 0, 17, 17);
                v12 -= 15;
            }
        }
    }

    /**
     * Resets text position and slide. Without a portrait only the flags are set; otherwise the
     * sprite is loaded, its height sets bannerOffset so drawFooter2 places it at y 277 - height,
     * and the start side follows firstStep.
     */
    public final void endScene() {
        Rect s = new Rect();
        slideX = 10;
        cursorX = 0;
        cursorY = 0;
        pathIndex = 0;
        pathStep = 0;
        if (levelIndex <= 0) {
            canMove = true;
            dialogOpen = true;
            return;
        }
        gameData.loadSprite(levelIndex, dialogView);
        dialogView.frame = cost;
        dialogView.reset();
        bannerX = 3;
        dialogView.getBounds(s);
        bannerOffset = s.height;
        if (!firstStep) bannerX = 317;
        canMove = true;
        dialogOpen = true;

    }

    /**
     * Jumps straight to the target with no animation.
     */
    public final void syncScroll() {
        camX = targetX;
        camY = targetY;
    }

    /**
     * Centres the target on the point, then clamps to the map; e.g. x 100 gives 100 - 160 = -60,
     * clamped to 0.
     */
    public final void moveTo(int x, int y) {
        targetX = x - (screenWidth >> 1);
        targetY = y - (screenHeight >> 1);

        if (targetX < 0) {
            targetX = 0;
        } else if (GameData.currentMap.width - screenWidth <= targetX) {
            targetX = (GameData.currentMap.width - screenWidth);
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (GameData.currentMap.height - screenHeight <= targetY) {
            targetY = (GameData.currentMap.height - screenHeight);
        }

    }

    /**
     * Step direction is fixed here at 15 pixels per axis; updateCamera then moves toward the
     * target each frame.
     */
    public final void startMove(ScriptPlayer ml, int x, int y) {
        this.menu = ml;
        moveTo(x, y);
        isCameraMoving = true;
        stepX = targetX >= camX ? 15 : -15;
        stepY = targetY >= camY ? 15 : -15;

    }

    /**
     * Each axis moves 15 pixels per frame and snaps once within 15; e.g. 0 toward 40 goes 15, 30,
     * 40. On arrival the waiting script is resumed once and dropped.
     */
    private void updateCamera() {
        if (camX == targetX && camY == targetY) {
            isCameraMoving = false;

            if (menu != null) {
                menu.resume(0, null);
                menu = null;
            }
            return;
        }
        if (camX != targetX) {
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

    /**
     * Stops music when its state is above 1, marks the game over, selects slot 11 and keeps the
     * text for display.
     */
    public final void showText(String s) {
        if (MusicPlayer.state > 1) MusicPlayer.stop();
        if (popupShown) popupShown = false;
        gameOver = true;
        active = false;
        selectSlot(11);
        titleText2 = s.toCharArray();
    }

    private void drawFooter2(Graphics graphics) {
        if (!dialogOpen) return;
        // Draws the footer frame as single-pixel rows from 197 to 203, then tiles iconImage3 four
        // times at y 204.
        graphics.setColor(0);
        graphics.drawLine(0, 197, 320, 197);
        graphics.setColor(13210479);
        graphics.drawLine(0, 198, 320, 198);
        graphics.setColor(8474412);
        graphics.drawLine(0, 199, 320, 199);
        graphics.setColor(4403491);
        graphics.drawLine(0, 200, 320, 200);
        graphics.drawLine(0, 201, 320, 201);
        graphics.setColor(0);
        graphics.drawLine(0, 202, 320, 202);
        graphics.setColor(7631228);
        graphics.drawLine(0, 203, 320, 203);
        int v2 = 0;
        for (int v4 = 0; v4 < 4; ++v4) {
            graphics.drawImage(iconImage3, v2, 204, 0);
            v2 += iconImage3.getWidth();
        }

        graphics.drawImage(iconImage1, 0, 197, 0);
        // Transform 2 draws the same image mirrored at the right edge, so each border is one image
        // used twice.
        ImageUtil.drawRegion(graphics, iconImage1, 0, 0, iconImage1.getWidth(), iconImage1.getHeight(), 2, 320 - iconImage1.getWidth(), 197, 0);
        graphics.drawImage(bottomImage, 0, 240 - bottomImage.getHeight(), 0);
        ImageUtil.drawRegion(graphics, bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), 2, 320 - bottomImage.getWidth(), 240 - bottomImage.getHeight(), 0);

        if (levelIndex > 0) {
            dialogView.y = 277 - bannerOffset;
            dialogView.x = bannerX;
            dialogView.paint(graphics, 0, 0);
        }

        int x = 3;
        int w;
        // The name plate is two halves of iconImage2, the second mirrored, 2*w wide, and the name
        // is centred across it.
        int v5 = (w = iconImage2.getWidth()) << 1;
        if (firstStep && levelIndex > 0) x = 317 - v5;
        int y = 197 - iconImage2.getHeight() - 3;
        graphics.drawImage(iconImage2, x, y, 0);
        ImageUtil.drawRegion(graphics, iconImage2, 0, 0, w, iconImage2.getHeight(), 2, x + w, y, 0);
        graphics.setColor(16777215);
        int textX = x + (v5 - fontRenderer.measureWidth(nameText) >> 1);
        BitmapFont.drawChars(graphics, nameText, 0, nameText.length, textX, y + 6);
        // slideX runs 10, 70, ... 310, then is capped at 320; the next frame clears canMove, and
        // the portrait moves 7 pixels per frame until then.
        if (slideX >= 320) {
            canMove = false;
        } else {
            slideX = slideX + 60;
            if (slideX > 320) slideX = 320;
            if (firstStep) bannerX = bannerX + 7;
            else bannerX = bannerX - 7;
        }

        // Body text: at most two wrapped lines, starting from the current line offset
        int row = 0;
        int line = this.cursorX;
        int column = this.cursorY;
        int penX = 20;
        int penY = 210;
        int start = lineOffsets[line] >> 16;
        int length = bodyText2.length;
        int wrapLimit = 315 - BitmapFont2.probeWidth;
        // Drawing starts at the current line's start plus the column offset.
        int index = column + start;
        while (row < 2) {
            char ch = bodyText2[index];
            int charW = BitmapFont2.charWidth(ch);
            int next;
            // Wraps when a character would pass x 315, or a space would pass the limit that leaves
            // room for a probe glyph; a wrapped space leaves the pen at 20, any other character
            // continues after its width.
            if ((next = penX + charW) > 315 || ch == ' ' && next > wrapLimit) {
                next = ch == ' ' ? 20 : charW + 20;
                penX = 20;
                penY += 15;
                if (++row >= 2) {
                    break;
                }
            }
            BitmapFont2.drawCharShadow(graphics, ch, penX, penY, 4208452, 16775912);
            penX = next;
            if (++index >= length) {
                break;
            }
        }

        // Unfinished text records where drawing stopped in pathStep; fully shown text sets
        // pathIndex to the line count and animates footerPanel.
        if (index < length) {
            pathStep = index;
            return;
        }
        pathIndex = lineOffsets.length;
        footerPanel.paint(graphics, 0, 0);
        footerPanel.nextFrame();
    }

}
