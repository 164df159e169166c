/*
 * Loads one tile map from a /map/ resource and draws it, moves actors across it, searches paths on
 * it and saves its state. The map has a background and a foreground layer of 16-pixel tiles, a
 * per-cell flag grid in which flag 3 blocks movement, placed actors, and script labels keyed by
 * tile. paint is the per-frame entry: on non-animated maps updateView either redraws the shared
 * off-screen buffer or lets shiftView paint one new row or column into it, drawWrapped then copies
 * it to the screen, and camX/camY remember the position for the next frame. moveActor, the snap
 * methods and computeSteer clamp movement against blocked cells, while pathDirection runs a search
 * capped at 20 expansions over packed open-list slots. drawEffects animates and resolves a ring of
 * pickup effects, and saveState and loadState write and read the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per loaded map; the buffer fields and viewReady are static, so every instance
 * shares one screen buffer.
 */
public final class GameMap {

    /**
     * Parsed from the map name in the constructor; saved as a short by saveState.
     */
    public int mapId;
    private int mapHeight = 0;
    private int mapWidth = 0;
    /**
     * mapWidth * mapHeight, the length of every per-cell array.
     */
    private int tileCount = 0;
    private Image bgImage;
    private int[] bgPixels;
    private Image fgImage;
    private int[] fgPixels;
    /**
     * Per-cell flags, indexed rowOffsets[x] + y. Values the code tests: 3 blocked, 4 collected
     * into spawnPoints, 5 plus a facing marks a portal, 10 raises an event, 11 plus a facing marks
     * a bridge; cells not listed in the file stay 0.
     */
    private byte[] tileFlags;
    /**
     * Each entry packs tileX << 16 | tileY for a cell whose flag is 4.
     */
    private int[] spawnPoints;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Script labels keyed by packCoords(tileX, tileY).
     */
    private ArrayUtil sprites;
    /**
     * Cleared by loadMap so that the first updateView after a load refills the whole buffer
     * instead of scrolling stale content.
     */
    private static boolean viewReady = false;

    /**
     * Appends one packed entry. low is sign-extended before the OR, so a negative low fills the
     * upper 16 bits; readEntries masks each half with 0xffff when it unpacks.
     */
    public final void saveEntry(short high, short low) {
	this.savedEntries[this.savedCount] = high << 16 | low;
	++this.savedCount;
    }

    /**
     * Writes the count as a short, then each packed int; readEntries reads them back in the same
     * order.
     */
    private void writeEntries(DataOutputStream out) throws IOException {
	out.writeShort(this.savedCount);

	for (int i = 0; i < this.savedCount; i++) {
	    out.writeInt(this.savedEntries[i]);
	}

    }

    /**
     * Rebuilds the saved entries and spawns, for each one, an actor from template 35 at the packed
     * position, added to GameData.nextMenu. Example: v = 0x00300050 gives x 48 and y 80.
     */
    private void readEntries(DataInputStream in) throws IOException {
	Engine f = Engine.getInstance();
	this.savedEntries = new int[20];
	this.savedCount = in.readShort();

	for (int i = 0; i < this.savedCount; i++) {
	    int v;
	    int x = (v = in.readInt()) >> 16 & '\uffff';
	    int y = v & '\uffff';
	    Actor actor1 = new Actor();
	    f.loadActor((short) 35, actor1);
	    actor1.lookupValue = 0;
	    actor1.posX = x;
	    actor1.posY = y;
	    this.savedEntries[i] = v;
	    // update runs after the position is set, unlike readActors, which calls it before placing.
	    actor1.update();
	    GameData.nextMenu.add(actor1);
	}

    }

    /**
     * Packed records of up to 20 entries; savedCount is both the number used and the next free
     * index.
     */
    private int[] savedEntries = new int[20];
    private int savedCount;
    /**
     * Parallel ring arrays for pickup effects. fxState packs type << 24 | delay << 16 | duration
     * << 8 | timer, fxPos packs x << 16 | y, and fxData packs itemId << 16 | driftX << 8 | driftY.
     */
    private int[] fxState = new int[50];
    private int[] fxPos = new int[50];
    private int[] fxData = new int[50];
    /**
     * fxHead is the slot of the oldest effect, and fxCount is how many slots from there are live.
     */
    private int fxCount;
    private int fxHead;

    /**
     * Queues an effect at map pixel (destX, destY); when all 50 slots are live the call is
     * ignored. The timer starts at 0, and duration is drawn from GameData.randomRange(4, 6).
     */
    public final void addEffect(short itemId, int destX, int destY, int type, int delay) {
	if (this.fxCount >= 50) {
	    return;
	}

	int duration = GameData.randomRange(4, 6);
	byte driftX = (byte) GameData.randomRange(-8, 8);
	byte driftY = (byte) GameData.randomRange(-20, -20);
	// effects live in a ring buffer of 50 slots
	int state = (this.fxHead + this.fxCount) % 50;
	this.fxState[state] = 0;
	this.fxPos[state] = 0;
	this.fxData[state] = 0;
	this.fxState[state] = type << 24 | delay << 16 | duration << 8;
	this.fxPos[state] = destX << 16 | destY;
	// Each drift byte is masked to 8 bits so that a negative value cannot spill into the item id
	// in the upper half.
	this.fxData[state] = itemId << 16 | ((driftX & 255) << 8 | driftY & 255) & '\uffff';
	this.fxCount++;
    }

    /**
     * Each frame every live effect is drawn, moved and timed. Afterwards, the effects at the head
     * whose timer has passed duration + 20 are resolved in order: money or an item is given to the
     * player and a message is queued. Because only the head is tested, an effect that finishes
     * early waits for the ones before it.
     */
    public final void drawEffects(Graphics g, int scrollX, int scrollY) {
	if (this.fxCount == 0) {
	    return;
	}

	Player2 unit = GameData.player;
	GameScreen screen = GameData.stage;

	for (int idx = this.fxHead; idx < this.fxHead + this.fxCount; ++idx) {
	    int ptr = idx % 50;
	    // These two bytes, stored by addEffect from type and delay, are used as the source offset
	    // of the 16x16 icon in ShopItem.icon, because drawClipped takes the destination first and
	    // then the source.
	    int iconX = this.fxState[ptr] >>> 24;
	    int iconY = this.fxState[ptr] >> 16 & 255;
	    int duration = this.fxState[ptr] >> 8 & 255;
	    int timer = this.fxState[ptr] & 255;
	    int x = this.fxPos[ptr] >> 16 & '\uffff';
	    int y = this.fxPos[ptr] & '\uffff';
	    byte driftX = (byte) (this.fxData[ptr] >> 8);
	    byte driftY = (byte) this.fxData[ptr];

	    ImageUtil.drawClipped(g, ShopItem.icon, x - scrollX, y - scrollY, iconX, iconY, 16, 16);

	    // first the icon drifts, then it flies toward the player
	    if (timer < duration) {
		x += driftX;
		// With driftY -20, timer 0 adds -16, 1 adds -8, 2 adds 0 and 3 adds +8, so the icon rises
		// and then falls.
		y += driftY + (timer * 8 + 4);
		this.fxPos[ptr] = 0;
		this.fxState[ptr] = 0;
		this.fxPos[ptr] = x << 16 | y;
	    } else {
		if (timer > duration) {
		    // Halves the remaining gap each frame. Example: unit.posX 100 and x 40 gives x += (60 -
		    // 8) >> 1 = 26, so x becomes 66.
		    x += ((unit.posX - x) - 8) >> 1;
		    y += (unit.posY - y) >> 1;
		    this.fxPos[ptr] = 0;
		    this.fxPos[ptr] = x << 16 | y;

		    // Reaching the player sets the timer so that, after the increment below, it equals
		    // duration + 21, the same value a timer reaches on its own after that many frames, so
		    // arrival only shortens the wait.
		    if (Math.abs(unit.posX - x) < 11 && Math.abs(unit.posY - y) < 6) {
			timer = duration + 20;
		    }
		}

		// The screen's single mapLayer sprite is placed on each effect in turn and its phase is
		// stepped once per effect drawn, so several live effects share one animation.
		screen.mapLayer.posX = x + 8;
		screen.mapLayer.posY = y + 16;
		screen.mapLayer.drawSprite(g, scrollX, scrollY);
		screen.mapLayer.stepPhase();

		if (screen.mapLayer.isDone()) {
		    screen.mapLayer.update();
		}
	    }

	    ++timer;
	    // The timer is kept in 8 bits and rewritten together with the unchanged bytes.
	    this.fxState[ptr] = iconX << 24 | iconY << 16 | duration << 8 | timer & 255;
	}

	int headState = this.fxState[this.fxHead];
	TextTable texts = TextTable.getInstance();
	StringBuffer msg = null;
	SkillEffect anme = null;

	// Example: with duration 5, the head is resolved once its stored timer reaches 26.
	while ((headState & 255) > (headState >> 8 & 255) + 20) {
	    short itemId;
	    // ids above 1000 carry an amount of money
	    if ((itemId = (short) (this.fxData[this.fxHead] >> 16)) > 1000) {
		// The amount is itemId - 1000; for example, an id of 1250 adds 250 money.
		GameData.player.money += itemId - 1000;
		msg = new StringBuffer();
		texts.appendText((short) 24, msg);
		texts.appendText((short) 83, msg);
		msg.append(itemId - 1000);
	    } else {
		ShopItem b = GameData.getItem(itemId);
		msg = new StringBuffer();
		texts.appendText((short) 24, msg);
		msg.append(b.title);

		// Special items are applied through the shared SkillEffect at once; other items go through
		// useConsumable and then advance the stage and the active mission.
		if (SkillEffect.isSpecialType(itemId)) {
		    SkillEffect.shared.template = b;
		    SkillEffect.shared.runOps();
		    msg.append(", đã tự động sử dụng");
		} else {
		    unit.useConsumable(itemId);

		    if (!SkillEffect.isBuffType(b.category)) {
			// Only the item found by the last non-buff pickup resolved in this frame is kept for
			// the detail box below.
			anme = unit.getItem(b.type);
		    }

		    if (itemId == 124) {
			screen.colorParts[0] = 1;
			screen.colorParts[1] = 2;
			screen.colorParts[2] = 3;
		    }
		    GameData.stage.nextStep();
		    MissionManager.getInstance().updateActive();
		}
	    }
	    screen.queueMessage(msg.toString().toCharArray());

	    // Zeroing the consumed slot makes the empty ring stop the loop, since a zero state gives
	    // timer 0, which is not greater than 0 + 20.
	    this.fxState[this.fxHead] = 0;
	    ++this.fxHead;

	    if (this.fxHead >= 50) {
		this.fxHead = 0;
	    }

	    headState = this.fxState[this.fxHead];
	    --this.fxCount;
	}

	// With no item to describe, the menu gets event 0 only once every effect is gone; otherwise
	// the message box shows the item's title and description on page 115.
	if (anme == null) {
	    if (this.fxCount == 0 && GameData.stage.menu != null) {
		GameData.stage.menu.onEvent(0, null);
	    }
	} else {
	    msg = new StringBuffer();
	    texts.appendText((short) 24, msg);
	    msg.append(anme.template.title);
	    texts.appendText((short) 114, msg);
	    msg.append(anme.template.description);
	    screen.selectedMonster = anme.getTemplateId();
	    screen.messageBox.pageIndex = 115;
	    screen.messageBox.showText(msg.toString().toCharArray());
	}
    }

    /**
     * Keys the label by tile coordinates, which packCoords folds into one short.
     */
    public final void placeLabel(ScriptPlayer script, int srcX, int srcY) {
	this.sprites.put(packCoords(srcX, srcY), script);
    }

    /**
     * Puts x in the high byte and y in the low byte; map sizes are read as single bytes, so each
     * coordinate fits. Example: (3, 5) gives 0x0305, which is 773.
     */
    private static short packCoords(int srcX, int srcY) {
	return (short) (srcX << 8 | srcY);
    }

    /**
     * Converts pixels to tiles before the lookup. Example: pixel (50, 90) finds the label stored
     * at tile (3, 5).
     */
    public final ScriptPlayer labelAt(int pixelX, int pixelY) {
	pixelX >>= 4;
	pixelY >>= 4;
	return (ScriptPlayer) this.sprites.get(packCoords(pixelX, pixelY));
    }

    private String mapName;
    /**
     * When set, paint uses drawAnimatedBackground, which tiles image 4 (animFrame) behind the
     * foreground layer and shifts it by animOffset.
     */
    private boolean animated;
    private Image animFrame;
    private int animTileWidth;
    private int animTileHeight;
    private int animOffset;

    public GameMap() {
    }

    /**
     * The name must parse as an integer, otherwise Integer.parseInt throws before anything is
     * loaded.
     */
    public GameMap(String name) {
	this.mapName = name;
	this.mapId = Integer.parseInt(name);
	GameData.stage.selectDialogue();
	this.loadMap(name);
    }

    /**
     * Reads the resource in a fixed order: a UTF string and one byte, both skipped, then width and
     * height as bytes, the background image id and its layer, the foreground image id and its
     * layer, actors, flag cells, one skipped byte and the animated flag. Any exception ends the
     * load silently and leaves the fields that were already set.
     */
    private void loadMap(String name) {
	try {
	    DataInputStream d;
	    d = ImageUtil.openDataStream(new StringBuffer("/map/").append(name).toString());
	    d.readUTF();
	    d.read();
	    this.mapWidth = d.read() & 255;
	    this.mapHeight = d.read() & 255;
	    // Cells are stored column by column, so column x starts at x * mapHeight. Example: with
	    // mapHeight 20, cell (3, 5) is at index 65.
	    rowOffsets = new short[this.mapWidth];

	    for (int i = 0; i < this.mapWidth; ++i) {
		rowOffsets[i] = (short) (this.mapHeight * i);
	    }

	    this.tileCount = this.mapWidth * this.mapHeight;
	    this.mapPixelWidth = this.mapWidth << 4;
	    this.mapPixelHeight = this.mapHeight << 4;
	    short bgId = d.readShort();
	    ImageCache cache = ImageCache.getInstance();
	    this.bgImage = cache.getImage(bgId);
	    this.bgPixels = new int[this.tileCount];
	    readTileLayer(d, this.bgPixels);
	    this.fgImage = cache.getImage(d.readShort());
	    this.fgPixels = new int[this.tileCount];
	    readTileLayer(d, this.fgPixels);
	    // readActors adds actors straight into the GameData lists, so each call, including the one
	    // from loadState, adds the map's actors again.
	    readActors(d);
	    readSpawnPoints(d);
	    this.sprites = new ArrayUtil(20);
	    d.read();
	    // Image 4 is always unloaded first and fetched again only for animated maps.
	    cache.unloadId((short) 4);
	    this.animated = d.readBoolean();

	    if (this.animated) {
		this.animFrame = cache.getImage((short) 4);
		this.animTileWidth = this.animFrame.getWidth();
		this.animTileHeight = this.animFrame.getHeight();
	    } else {
		cache.unloadImage(this.animFrame);
		this.animFrame = null;
	    }

	    try {
		d.close();
	    } catch (Exception e) {
	    }

	    // the buffer covers the 320x240 screen plus one spare row and column of tiles
	    if (bufferImage == null) {
		bufferTilesW = 320 >> 4;

		if (bufferTilesW << 4 < 320) {
		    ++bufferTilesW;
		}

		bufferTilesH = 240 >> 4;

		if (bufferTilesH << 4 < 240) {
		    ++bufferTilesH;
		}

		++bufferTilesH;
		++bufferTilesW;
		bufferWidth = bufferTilesW << 4;
		bufferHeight = bufferTilesH << 4;
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
	    }

	    // Cleared to black so that cells beyond the map edges, which are never drawn, show black.
	    bufferGraphics.setColor(0);
	    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	    viewReady = false;
	    bufOffX = 0;
	    bufOffY = 0;
	    // Must follow the tileCount assignment, because the path marks are sized by it.
	    this.allocatePath();
	} catch (Exception e) {
	}

    }

    /**
     * Drops both layers; paint cannot draw this map again until loadMap runs.
     */
    public final void releaseImages() {
	ImageCache.getInstance().unloadImage(this.bgImage);
	ImageCache.getInstance().unloadImage(this.fgImage);
	this.bgImage = null;
	this.bgPixels = null;
	this.fgImage = null;
	this.fgPixels = null;
    }

    /**
     * loadMap creates a new buffer on its next call, because it tests bufferImage for null.
     */
    private static void releaseBuffer() {
	bufferImage = null;
    }

    public final void unload() {
	this.releaseImages();
	releaseBuffer();
    }

    /**
     * True when the player's cell flag equals 11 plus the player's direction. Example: facing 2 on
     * a cell flagged 13.
     */
    public final boolean isOnBridgeTile() {
	int tileX = GameData.player.posX >> 4;
	int tileY = GameData.player.posY >> 4;
	int dir = GameData.player.direction;

	if (tileX >= 0 && tileY >= 0) {
	    if (tileX < this.mapWidth && tileY < this.mapHeight) {
		if (tileFlags[rowOffsets[tileX] + tileY] >= 11 && dir + 11 == tileFlags[rowOffsets[tileX] + tileY]) {
		    return true;
		}
	    }

	    return false;
	} else {
	    return false;
	}
    }

    /**
     * Reads three bytes per cell, column by column, packing sheet column << 16 | sheet row << 8 |
     * the third byte, which drawTile passes on to drawImageRegion.
     */
    private void readTileLayer(DataInputStream in, int[] tileSet) throws IOException {
	for (int i = 0; i < this.mapWidth; ++i) {
	    for (int j = 0; j < this.mapHeight; ++j) {
		tileSet[rowOffsets[i] + j] = (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255;
	    }
	}

    }

    /**
     * Coordinates outside the map draw nothing. Any exception from drawing is swallowed for that
     * tile only.
     */
    private void drawTile(Graphics g, int tileX, int tileY, int screenX, int screenY, Image tileImage, int[] tileSet) {
	if (tileX >= 0 && tileY >= 0 && tileX < this.mapWidth && tileY < this.mapHeight) {
	    try {
		int tile = tileSet[rowOffsets[tileX] + tileY];
		int tileIndex = tile >> 16 & 255;
		int tileRow = tile >> 8 & 255;
		// 255 marks an empty cell
		if (tileIndex == 255 || tileRow == 255) {
		    // An empty background cell is filled black so old buffer content does not show; an
		    // empty foreground cell draws nothing, leaving the background visible.
		    if (tileSet == this.bgPixels) {
			g.setColor(0);
			g.fillRect(screenX, screenY, 16, 16);
		    }

		    return;
		}

		// The source is at (column * 16, row * 16) in the tile sheet; anchor 20 is Graphics.TOP |
		// Graphics.LEFT. The clip is reset to the whole buffer after each tile.
		ImageUtil.drawImageRegion(g, tileImage, tileIndex << 4, tileRow << 4, 16, 16, tile & 255, screenX, screenY, 20);
		g.setClip(0, 0, bufferWidth, bufferHeight);
	    } catch (Exception e) {
	    }

	}
    }

    /**
     * The buffer wraps in both axes, and the view starts at buffer pixel (bufOffX + scrollDx,
     * bufOffY + scrollDy). Up to four pieces are copied so that the part past the buffer's right
     * or bottom edge comes from its left or top. Example: with bufferWidth 336 and x 300, the
     * buffer's last 36 columns go to screen x 0 and buffer columns 0 to 283 go to screen x 36.
     */
    private void drawWrapped(Graphics g) {
	int x = bufOffX + scrollDx;
	int y = bufOffY + scrollDy;
	int tl = bufferWidth - x;
	int tt = bufferHeight - y;
	if (tl > 320) {
	    tl = 320;
	}

	if (tt > 240) {
	    tt = 240;
	}

	int tr = 320 - tl;
	int tb = 240 - tt;
	if (tl > 0 && tt > 0) {
	    ImageUtil.drawClipped(g, bufferImage, 0, 0, x, y, tl, tt);
	}

	if (tl > 0 && tb > 0) {
	    ImageUtil.drawClipped(g, bufferImage, 0, tt, x, 0, tl, tb);
	}

	if (tr > 0 && tt > 0) {
	    ImageUtil.drawClipped(g, bufferImage, tl, 0, 0, y, tr, tt);
	}

	if (tr > 0 && tb > 0) {
	    ImageUtil.drawClipped(g, bufferImage, tl, tt, 0, 0, tr, tb);
	}

    }

    private void drawTileLayers(Graphics g, int tileX, int tileY, int screenX, int screenY) {
	this.drawTile(g, tileX, tileY, screenX, screenY, this.bgImage, this.bgPixels);
	this.drawTile(g, tileX, tileY, screenX, screenY, this.fgImage, this.fgPixels);
    }

    /**
     * bufOffX and bufOffY are the buffer pixel where the first buffered tile column and row begin,
     * always multiples of 16; scrollDx and scrollDy are the view's offset from there, kept within
     * the buffer's spare width and height.
     */
    private int bufOffX;
    private int bufOffY;
    private int scrollDx;
    private int scrollDy;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int bufferTilesH;
    private static int bufferTilesW;
    private static int bufferWidth;
    private static int bufferHeight;

    /**
     * The map pixel position drawn by the previous paint, compared with the new one to find the
     * scroll delta.
     */
    private int camX;
    private int camY;

    /**
     * Handles a scroll along one axis of at most a tile, trying x first. If the spare margin
     * covers the delta only the scroll offset changes; otherwise one new column or row of map
     * tiles is painted over the oldest one, the wrap point moves by 16 and 16 is taken back off
     * the offset.
     */
    private void shiftView(int pixelX, int pixelY) {
	int tileX = pixelX >> 4;
	int tileY = pixelY >> 4;
	int tileX2 = pixelX + 320 >> 4;
	int tileY2 = pixelY + 240 >> 4;

	if (pixelX > this.camX) {
	    int delta = pixelX - this.camX;

	    // Example: with bufferWidth 336, scrollDx 12 and delta 8, 12 + 8 + 320 = 340 exceeds 336,
	    // so the column at bufOffX is redrawn with map column (pixelX + 320) >> 4, scrollDx
	    // becomes 4 and bufOffX grows by 16.
	    if (this.scrollDx + delta + 320 <= bufferWidth) {
		this.scrollDx += delta;
		return;
	    }

	    int newOffX;
	    if ((newOffX = this.bufOffX + 16) >= bufferWidth) {
		newOffX -= bufferWidth;
	    }

	    // Buffer rows above the wrap row hold the map rows that come after it, so the column is
	    // painted in two runs: first the wrapped rows, then the rows from tileY - rowShift
	    // downward.
	    int column = this.bufOffX;
	    int rowShift = this.scrollDy >> 4;
	    int wrapRow = this.bufOffY >> 4;
	    int drawY = 0;
	    int rows = wrapRow;

	    for (int i = 0; i < rows; ++i) {
		this.drawTileLayers(bufferGraphics, tileX2, tileY - rowShift + bufferTilesH - wrapRow + i, column, drawY);
		drawY += 16;
	    }

	    rows = bufferTilesH - wrapRow;

	    for (int i = 0; i < rows; ++i) {
		this.drawTileLayers(bufferGraphics, tileX2, tileY - rowShift + i, column, drawY);
		drawY += 16;
	    }

	    this.scrollDx = this.scrollDx + delta - 16;
	    this.bufOffX = newOffX;
	} else if (pixelX < this.camX) {
	    int delta = this.camX - pixelX;

	    if (this.scrollDx - delta >= 0) {
		this.scrollDx -= delta;
		return;
	    }

	    int newOffX;
	    if ((newOffX = this.bufOffX - 16) < 0) {
		newOffX += bufferWidth;
	    }

	    int rowShift = this.scrollDy >> 4;
	    int column = newOffX;
	    int wrapRow = this.bufOffY >> 4;
	    int drawY = 0;
	    int rows = wrapRow;

	    for (int i = 0; i < rows; ++i) {
		this.drawTileLayers(bufferGraphics, tileX, tileY - rowShift + bufferTilesH - wrapRow + i, column, drawY);
		drawY += 16;
	    }

	    rows = bufferTilesH - wrapRow;

	    for (int i = 0; i < rows; ++i) {
		if (tileY - rowShift + i >= this.mapHeight) {
		    break;
		}

		this.drawTileLayers(bufferGraphics, tileX, tileY - rowShift + i, column, drawY);
		drawY += 16;
	    }

	    this.scrollDx = this.scrollDx - delta + 16;
	    this.bufOffX = newOffX;
	} else if (pixelY < this.camY) {
	    int delta = this.camY - pixelY;

	    if (this.scrollDy - delta >= 0) {
		this.scrollDy -= delta;
		return;
	    }

	    int newOffY;
	    if ((newOffY = this.bufOffY - 16) < 0) {
		newOffY += bufferHeight;
	    }

	    int colShift = this.scrollDx >> 4;
	    int row = newOffY;
	    int wrapCol = this.bufOffX >> 4;
	    int drawX = 0;
	    int cols = wrapCol;

	    for (int i = 0; i < cols; ++i) {
		this.drawTileLayers(bufferGraphics, tileX - colShift + bufferTilesW - wrapCol + i, tileY, drawX, row);
		drawX += 16;
	    }

	    cols = bufferTilesW - wrapCol;

	    for (int i = 0; i < cols; ++i) {
		this.drawTileLayers(bufferGraphics, tileX - colShift + i, tileY, drawX, row);
		drawX += 16;
	    }

	    this.scrollDy = this.scrollDy - delta + 16;
	    this.bufOffY = newOffY;
	} else if (pixelY > this.camY) {
	    int delta = pixelY - this.camY;

	    if (this.scrollDy + delta + 240 <= bufferHeight) {
		this.scrollDy += delta;
		return;
	    }

	    int newOffY;
	    if ((newOffY = this.bufOffY + 16) >= bufferHeight) {
		newOffY -= bufferHeight;
	    }

	    int row = this.bufOffY;
	    int colShift = this.scrollDx >> 4;
	    int wrapCol = this.bufOffX >> 4;
	    int drawX = 0;
	    int cols = wrapCol;

	    for (int i = 0; i < cols; ++i) {
		this.drawTileLayers(bufferGraphics, tileX - colShift + bufferTilesW - wrapCol + i, tileY2, drawX, row);
		drawX += 16;
	    }

	    cols = bufferTilesW - wrapCol;

	    for (int i = 0; i < cols; ++i) {
		this.drawTileLayers(bufferGraphics, tileX - colShift + i, tileY2, drawX, row);
		drawX += 16;
	    }

	    this.scrollDy = this.scrollDy + delta - 16;
	    this.bufOffY = newOffY;
	}

    }

    /**
     * Repaints the whole buffer from its origin starting at the given tile and resets the wrap
     * point to 0. Cells past the map's right or bottom edge are skipped. Example: pixelX 100 gives
     * tileX 6 and scrollDx 4.
     */
    private void refillBuffer(int pixelX, int pixelY) {
	int tileX = pixelX >> 4;
	int tileY = pixelY >> 4;
	int startX = 0;

	for (int i = 0; i < bufferTilesW && i + tileX < this.mapWidth; ++i) {
	    int y2 = 0;

	    for (int j = 0; j < bufferTilesH && j + tileY < this.mapHeight; ++j) {
		this.drawTileLayers(bufferGraphics, i + tileX, j + tileY, startX, y2);
		y2 += 16;
	    }

	    startX += 16;
	}

	this.scrollDx = pixelX - (tileX << 4);
	this.scrollDy = pixelY - (tileY << 4);
	this.bufOffX = 0;
	this.bufOffY = 0;
    }

    /**
     * Example: a move of 8 pixels on one axis scrolls; a move of 20, or of 3 across and 2 down,
     * repaints everything.
     */
    private void updateView(int pixelX, int pixelY) {
	if (!viewReady) {
	    this.refillBuffer(pixelX, pixelY);
	    viewReady = true;
	} else {
	    int dx = Math.abs(pixelX - this.camX);
	    int dy = Math.abs(pixelY - this.camY);

	    // diagonal moves and jumps of more than a tile redraw the whole buffer
	    if (dx != 0 && dy != 0) {
		this.refillBuffer(pixelX, pixelY);
	    } else if (dx <= 16 && dy <= 16) {
		if (dx != 0 || dy != 0) {
		    this.shiftView(pixelX, pixelY);
		}
	    } else {
		this.refillBuffer(pixelX, pixelY);
	    }
	}

    }

    /**
     * Redraws the buffer every frame: image 4 is tiled over the screen area, shifted left by
     * (pixelX + animOffset) modulo its width, then only the foreground layer is drawn over it and
     * the buffer is copied with the sub-tile offset. Example: pixelX 37, animOffset 5 and a width
     * of 32 give startX -10.
     */
    private void drawAnimatedBackground(Graphics g, int pixelX, int pixelY) {
	int startX = -((pixelX + this.animOffset) % this.animTileWidth);

	for (int i = 0; i < 240; i += this.animTileHeight) {
	    for (int j = startX; j < 320; j += this.animTileWidth) {
		bufferGraphics.drawImage(this.animFrame, j, i, 0);
	    }
	}

	int firstTileX = pixelX >> 4;
	int firstTileY = pixelY >> 4;
	int drawX = 0;

	for (int j = 0; j < bufferTilesW && j + firstTileX < this.mapWidth; ++j) {
	    int y2 = 0;

	    for (int k = 0; k < bufferTilesH && k + firstTileY < this.mapHeight; ++k) {
		this.drawTile(bufferGraphics, j + firstTileX, k + firstTileY, drawX, y2, this.fgImage, this.fgPixels);
		y2 += 16;
	    }

	    drawX += 16;
	}

	int scrollX = pixelX & 15;
	int scrollY = pixelY & 15;
	ImageUtil.drawClipped(g, bufferImage, 0, 0, scrollX, scrollY, bufferWidth - scrollX, bufferHeight - scrollY);
	// Advances the pattern one pixel per frame, wrapping at the image width.
	++this.animOffset;

	if (this.animOffset >= this.animTileWidth) {
	    this.animOffset = 0;
	}

    }

    /**
     * (x, y) is the map pixel at the screen's top-left. camX and camY are stored after drawing so
     * the next updateView measures from this frame; the animated branch does not touch them.
     */
    public final void paint(Graphics g, int x, int y) {
	if (this.animated) {
	    this.drawAnimatedBackground(g, x, y);
	} else {
	    this.updateView(x, y);
	    this.drawWrapped(g);
	    this.camX = x;
	    this.camY = y;
	}

    }

    /**
     * Moves an actor toward (queryX, queryY); newY and curY are passed to the snap methods as the
     * actor's starting x and y. Targets outside the map are ignored. The final position goes to
     * one of three GameData lists, chosen by mapSelect and then nextMenuSelect.
     */
    public final void moveActor(Actor3 nextMenuActor, int facing, int newY, int curY, int queryX, int queryY, boolean mapSelect, boolean nextMenuSelect) {
	int queryTileX = queryX >> 4;
	int queryTileY = queryY >> 4;

	if (queryTileX < 0 || queryTileX >= this.mapWidth || queryTileY < 0 || queryTileY >= this.mapHeight) {
	    return;
	}

	Rect arect = new Rect();

	// A ready actor is clamped to its leader's bounds offset by the leader's position and placed
	// at once, with no wall test or event check.
	if (nextMenuActor.isReady()) {
	    Actor3 leader = nextMenuActor.leader;

	    leader.getBounds(arect);
	    arect.offset(leader.posX, leader.posY);

	    // keep the follower inside the leader's box
	    if (!arect.isEmpty() && !arect.contains(queryX, queryY)) {
		queryX = queryX < arect.left ? arect.left : queryX;
		queryX = queryX > arect.right ? arect.right : queryX;
		queryY = queryY > arect.bottom ? arect.bottom : queryY;
		queryY = queryY < arect.top ? arect.top : queryY;
	    }
	    if (mapSelect) {
		GameData.currentMenu.place(nextMenuActor, queryX, queryY);
	    } else if (nextMenuSelect) {
		GameData.nextMenu.place(nextMenuActor, queryX, queryY);
	    } else {
		GameData.previousMenu.place(nextMenuActor, queryX, queryY);
	    }

	    return;
	}

	int dir = facing;

	// a negative speed walks backwards
	if (nextMenuActor.speed < 0) {
	    switch (facing) {
	    case 0: dir = 1; break;
	    case 1: dir = 0; break;
	    case 2: dir = 3; break;
	    case 3: dir = 2; break;
	    default: break;
	    }
	}

	switch (dir) {
	case 0:
	    this.snapUp(nextMenuActor, newY, curY, queryX, queryY);
	    break;
	case 1:
	    this.snapDown(nextMenuActor, newY, curY, queryX, queryY);
	    break;
	case 2:
	    this.snapLeft(nextMenuActor, newY, curY, queryX, queryY);
	    break;
	case 3:
	    this.snapRight(nextMenuActor, newY, curY, queryX, queryY);
	    break;
	default:
	    break;
	}

	// The event check uses the cell under the clamped position rather than the requested one.
	int destX = nextMenuActor.drawX;
	int destY = nextMenuActor.drawY;

	// event tile, raised at most once every 500 ms
	if (this.tileFlags[this.rowOffsets[destX >> 4] + (destY >> 4)] == 10
		&& (nextMenuActor.timestamp == 0L || GameCanvas.lastUpdateTime - nextMenuActor.timestamp > 500L)) {
	    nextMenuActor.timestamp = GameCanvas.lastUpdateTime;
	    GameData.stage.addEvent(destX, destY);
	}

	if (mapSelect) {
	    GameData.currentMenu.place(nextMenuActor, destX, destY);
	} else if (nextMenuSelect) {
	    GameData.nextMenu.place(nextMenuActor, destX, destY);
	} else {
	    GameData.previousMenu.place(nextMenuActor, destX, destY);
	}
    }

    /**
     * Walks up at most steps tiles while the tile above is walkable, then keeps the target no
     * higher than 4 pixels below the top of the last open tile. Example: start tile 5, target y
     * 60, tile 4 open and tile 3 blocked stops at tile 4, so y is clamped to 68.
     */
    private void snapUp(Actor3 nextMenuActor, int oldX, int oldY, int newX, int queryY) {
	int tileX = oldX >> 4;
	int tileY = oldY >> 4;
	int steps = Math.abs(tileY - (queryY >> 4)) + 1;
	int scanned = 0;

	for (; scanned < steps && this.isWalkable(tileX, tileY - 1); tileY--, scanned++) {
	}

	int limit = (tileY << 4) + 4;
	if (queryY < limit) {
	    queryY = limit;
	}

	// When the clamp leaves the actor where it stood and its state is 1, steerMover may replace
	// the position with a sidestep.
	if (queryY == oldY && nextMenuActor.state == 1) {
	    nextMenuActor.drawX = newX;
	    nextMenuActor.drawY = queryY;
	    this.steerMover(nextMenuActor);
	    return;
	}

	nextMenuActor.drawX = newX;
	nextMenuActor.drawY = queryY;
    }

    /**
     * Same as snapUp downward; the limit is the last pixel row of the last open tile. Example:
     * start tile 5 with tile 6 blocked gives limit 95.
     */
    private void snapDown(Actor3 nextMenuActor, int oldX, int oldY, int newX, int queryY) {
	int tileX = oldX >> 4;
	int tileY = oldY >> 4;
	int steps = Math.abs(tileY - (queryY >> 4)) + 1;
	int nextTileY = tileY + 1;
	int scanned = 0;

	for (; scanned < steps && this.isWalkable(tileX, nextTileY); nextTileY++, scanned++) {
	}

	int limit = (nextTileY << 4) - 1;
	if (queryY > limit) {
	    queryY = limit;
	}

	if (queryY == oldY && nextMenuActor.state == 1) {
	    nextMenuActor.drawX = newX;
	    nextMenuActor.drawY = queryY;
	    this.steerMover(nextMenuActor);
	    return;
	}

	nextMenuActor.drawX = newX;
	nextMenuActor.drawY = queryY;
    }

    /**
     * The 5-pixel margins here and in snapRight, and the 4-pixel margin in snapUp, match the
     * 10-wide, 4-tall box that canMoveTo tests.
     */
    private void snapLeft(Actor3 nextMenuActor, int oldX, int oldY, int newX, int queryY) {
	int tileX = oldX >> 4;
	int tileY = oldY >> 4;
	int steps = Math.abs(tileX - (newX >> 4)) + 1;
	int scanned = 0;

	for (; scanned < steps && this.isWalkable(tileX - 1, tileY); tileX--, scanned++) {
	}

	int limit = (tileX << 4) + 5;
	if (newX < limit) {
	    newX = limit;
	}

	if (newX == oldX && nextMenuActor.state == 1) {
	    nextMenuActor.drawX = newX;
	    nextMenuActor.drawY = queryY;
	    this.steerMover(nextMenuActor);
	    return;
	}

	nextMenuActor.drawX = newX;
	nextMenuActor.drawY = queryY;
    }

    private void snapRight(Actor3 nextMenuActor, int oldX, int oldY, int newX, int queryY) {
	int tileX = oldX >> 4;
	int tileY = oldY >> 4;
	int steps = Math.abs(tileX - (newX >> 4)) + 1;
	int nextTileX = tileX + 1;
	int scanned = 0;

	for (; scanned < steps && this.isWalkable(nextTileX, tileY); nextTileX++, scanned++) {
	}

	int limit = (nextTileX << 4) - 5;
	if (newX > limit) {
	    newX = limit;
	}

	if (newX == oldX && nextMenuActor.state == 1) {
	    nextMenuActor.drawX = newX;
	    nextMenuActor.drawY = queryY;
	    this.steerMover(nextMenuActor);
	    return;
	}

	nextMenuActor.drawX = newX;
	nextMenuActor.drawY = queryY;
    }

    /**
     * A packed result of 0 means no sidestep, so a sidestep to exactly (0, 0) is also treated as
     * none.
     */
    private void steerMover(Actor3 nextMenuActor) {
	int dest = this.computeSteer(nextMenuActor);

	if (dest == 0) {
	    return;
	}

	nextMenuActor.drawX = dest >> 16;
	nextMenuActor.drawY = dest & '\uffff';
    }

    // checks both corners of the actor's edge facing the given direction
    private boolean canMoveTo(int pixelX, int pixelY, int direction) {
	int x1 = 0;
	int y1 = 0;
	int x2 = 0;
	int y2 = 0;
	// Example: pixel (40, 30) in direction 0 tests points (35, 26) and (45, 26), both in tile (2,
	// 1). Any other direction leaves both points at (0, 0).
	switch (direction) {
	case 0:
	    x1 = pixelX - 5;
	    y1 = pixelY - 4;
	    x2 = x1 + 10;
	    y2 = y1;
	    break;
	case 1:
	    x1 = pixelX - 5;
	    y1 = pixelY;
	    x2 = x1 + 10;
	    y2 = y1;
	    break;
	case 2:
	    x1 = pixelX - 5;
	    y1 = pixelY - 4;
	    x2 = x1;
	    y2 = y1 + 4;
	    break;
	case 3:
	    x1 = pixelX + 5;
	    y1 = pixelY - 4;
	    x2 = x1;
	    y2 = y1 + 4;
	    break;
	default:
	    break;
	}
	return this.isWalkable(x1 >> 4, y1 >> 4) && this.isWalkable(x2 >> 4, y2 >> 4);
    }

    /**
     * Codes used: 0 up, 1 down, 2 left, 3 right and 10 for no movement on that axis. The current
     * facing is kept when it is one of the needed axes, otherwise horizontal wins. Example: target
     * right and down while facing 0 gives 3.
     */
    private static int mergeDirection(Unit srcUnit, int srcX, int srcY, int dstX, int dstY) {
	int horizontal;
	int vertical;

	if (srcX != dstX) {
	    horizontal = srcX < dstX ? 3 : 2;
	} else {
	    horizontal = 10;
	}

	if (srcY != dstY) {
	    vertical = srcY < dstY ? 1 : 0;
	} else {
	    vertical = 10;
	}

	if (srcUnit.direction == horizontal || srcUnit.direction == vertical) {
	    return srcUnit.direction;
	} else {
	    return horizontal == 10 ? (vertical == 10 ? 10 : vertical) : (vertical == 10 ? horizontal : (horizontal == srcUnit.direction ? vertical : horizontal));
	}
    }

    // when blocked, finds a sidestep around an open corner; 0 means none
    private int computeSteer(Actor3 nextMenuActor) {
	// Only actors in state 1 are steered, and actors on the map's outer ring of tiles are skipped
	// so the neighbour lookups below stay inside the arrays.
	if (nextMenuActor.state != 1) {
	    return 0;
	}

	int x = nextMenuActor.posX;
	int y = nextMenuActor.posY;
	int tileX = x >> 4;
	int tileY = y >> 4;

	if (tileX > 0 && tileY > 0 && tileX < this.mapWidth - 1 && tileY < this.mapHeight - 1) {
	    int upY = y - nextMenuActor.speed;
	    if (upY < 0) {
		upY = 0;
	    }

	    int downY;
	    if ((downY = y + nextMenuActor.speed) > this.mapPixelHeight) {
		downY = this.mapPixelHeight;
	    }

	    int leftX = x - nextMenuActor.speed;
	    if (leftX < 0) {
		leftX = 0;
	    }

	    int rightX;
	    if ((rightX = x + nextMenuActor.speed) > this.mapPixelWidth) {
		rightX = this.mapPixelWidth;
	    }

	    boolean canUp = false;
	    boolean canDown = false;
	    boolean canLeft = false;
	    boolean canRight = false;

	    // Each side is probed one speed step away with canMoveTo and ItemManager.isFree.
	    if (this.canMoveTo(x, upY, 0) && ItemManager.getInstance().isFree(x, upY)) {
		canUp = true;
	    }

	    if (this.canMoveTo(x, downY, 1) && ItemManager.getInstance().isFree(x, downY)) {
		canDown = true;
	    }

	    if (this.canMoveTo(leftX, y, 2) && ItemManager.getInstance().isFree(leftX, y)) {
		canLeft = true;
	    }

	    if (this.canMoveTo(rightX, y, 3) && ItemManager.getInstance().isFree(rightX, y)) {
		canRight = true;
	    }

	    boolean sideA;
	    boolean sideB;
	    int destX = 0;
	    int destY = 0;

	    // The diagonal cell ahead on each side must not be blocked. Because the second test
	    // overwrites the first, right wins over left when moving up or down, and up wins over down
	    // when moving sideways.
	    switch (nextMenuActor.direction) {
	    case 0:
		sideA = this.tileFlags[this.rowOffsets[tileX - 1] + (tileY - 1)] != 3;
		sideB = this.tileFlags[this.rowOffsets[tileX + 1] + (tileY - 1)] != 3;

		if (canLeft && sideA) {
		    destX = nextMenuActor.posX - nextMenuActor.speed;
		    destY = nextMenuActor.posY;
		}

		if (canRight && sideB) {
		    destX = nextMenuActor.posX + nextMenuActor.speed;
		    destY = nextMenuActor.posY;
		}
		break;
	    case 1:
		sideA = this.tileFlags[this.rowOffsets[tileX - 1] + (tileY + 1)] != 3;
		sideB = this.tileFlags[this.rowOffsets[tileX + 1] + (tileY + 1)] != 3;

		if (canLeft && sideA) {
		    destX = nextMenuActor.posX - nextMenuActor.speed;
		    destY = nextMenuActor.posY;
		}

		if (canRight && sideB) {
		    destX = nextMenuActor.posX + nextMenuActor.speed;
		    destY = nextMenuActor.posY;
		}
		break;
	    case 2:
		sideA = this.tileFlags[this.rowOffsets[tileX - 1] + (tileY + 1)] != 3;
		sideB = this.tileFlags[this.rowOffsets[tileX - 1] + (tileY - 1)] != 3;

		if (canDown && sideA) {
		    destY = nextMenuActor.posY + nextMenuActor.speed;
		    destX = nextMenuActor.posX;
		}

		if (canUp && sideB) {
		    destY = nextMenuActor.posY - nextMenuActor.speed;
		    destX = nextMenuActor.posX;
		}
		break;
	    case 3:
		sideA = this.tileFlags[this.rowOffsets[tileX + 1] + (tileY - 1)] != 3;
		sideB = this.tileFlags[this.rowOffsets[tileX + 1] + (tileY + 1)] != 3;

		if (canDown && sideB) {
		    destY = nextMenuActor.posY + nextMenuActor.speed;
		    destX = nextMenuActor.posX;
		}

		if (canUp && sideA) {
		    destY = nextMenuActor.posY - nextMenuActor.speed;
		    destX = nextMenuActor.posX;
		}
		break;
	    default:
		break;
	    }

	    return destX << 16 | destY;
	} else {
	    return 0;
	}
    }

    /**
     * True when the player's cell flag equals 5 plus the player's direction. Example: facing 1 on
     * a cell flagged 6.
     */
    public final boolean isOnPortal() {
	int tileX = GameData.player.posX >> 4;
	int tileY = GameData.player.posY >> 4;
	int dir = GameData.player.direction;

	if (tileX >= 0 && tileY >= 0) {
	    if (tileX < this.mapWidth && tileY < this.mapHeight) {
		if (this.tileFlags[this.rowOffsets[tileX] + tileY] >= 5 && dir + 5 == this.tileFlags[this.rowOffsets[tileX] + tileY]) {
		    return true;
		}
	    }

	    return false;
	} else {
	    return false;
	}
    }

    /**
     * Steps from the player's tile in the facing direction past every consecutive blocked cell,
     * then one cell further, and returns that tile packed as x << 16 | y. Example: from (4, 6)
     * facing 3 with (5, 6) and (6, 6) blocked, the walk stops at (7, 6) and returns (8, 6).
     */
    public final int findExitCell() {
	int tileX = GameData.player.posX >> 4;
	int tileY = GameData.player.posY >> 4;
	int dir = GameData.player.direction;

	do {
	    if (dir == 0) {
		--tileY;
	    }

	    if (dir == 1) {
		++tileY;
	    }

	    if (dir == 2) {
		--tileX;
	    }

	    if (dir == 3) {
		++tileX;
	    }
	} while (this.tileFlags[this.rowOffsets[tileX] + tileY] == 3);

	switch (dir) {
	case 0:
	    --tileY;
	    break;
	case 1:
	    ++tileY;
	    break;
	case 2:
	    --tileX;
	    break;
	case 3:
	    ++tileX;
	    break;
	default:
	    break;
	}

	return tileX << 16 | tileY;
    }

    /**
     * Counts the same walk in pixels: the cells stepped into, plus one when the cell beyond is
     * also open. Example: the walk above gives 3 steps, and an open (8, 6) makes it 4, so 64
     * pixels.
     */
    public final int findExitDistance() {
	int tileX = GameData.player.posX >> 4;
	int tileY = GameData.player.posY >> 4;
	int dir = GameData.player.direction;
	int steps = 0;

	do {
	    if (dir == 0) {
		--tileY;
	    }

	    if (dir == 1) {
		++tileY;
	    }

	    if (dir == 2) {
		--tileX;
	    }

	    if (dir == 3) {
		++tileX;
	    }

	    steps++;
	} while (this.tileFlags[this.rowOffsets[tileX] + tileY] == 3);

	switch (dir) {
	case 0:
	    --tileY;
	    break;
	case 1:
	    ++tileY;
	    break;
	case 2:
	    --tileX;
	    break;
	case 3:
	    ++tileX;
	    break;
	default:
	    break;
	}

	if (this.tileFlags[this.rowOffsets[tileX] + tileY] != 3) {
	    steps++;
	}

	return steps << 4;
    }

    /**
     * Cells outside the map count as not walkable; inside, only flag 3 blocks.
     */
    public final boolean isWalkable(int tileX, int tileY) {
	if (tileX >= 0 && tileY >= 0) {
	    if (tileX < this.mapWidth && tileY < this.mapHeight) {
		if (this.tileFlags[this.rowOffsets[tileX] + tileY] != 3) {
		    return true;
		}
	    }

	    return false;
	} else {
	    return false;
	}
    }

    /**
     * Reads the flag grid as a count followed by (x, y, flag) byte triples, so it needs rowOffsets
     * first. Cells flagged 4 are gathered in a 20-entry scratch array and then copied to an array
     * of exactly that length.
     */
    private void readSpawnPoints(DataInputStream in) throws IOException {
	tileFlags = new byte[this.tileCount];
	int spawnCount = in.readShort();
	int i = 0;
	int[] spawnScratch = new int[20];

	for (int j = 0; j < spawnCount; ++j) {
	    int tileX = in.read() & 255;
	    int tileY = in.read() & 255;
	    int idx = rowOffsets[tileX] + tileY;
	    tileFlags[idx] = (byte) in.read();

	    if (tileFlags[idx] == 4) {
		spawnScratch[i] = tileX << 16 | tileY;
		++i;
	    }
	}

	this.spawnPoints = new int[i];
	System.arraycopy(spawnScratch, 0, this.spawnPoints, 0, i);
    }

    /**
     * Each record holds a template id, a lookup value, a tile x and y, and a list byte; a list
     * byte other than 0, 1 or 2 builds the actor but adds it nowhere.
     */
    private static void readActors(DataInputStream in) throws IOException {
	int count = in.readShort();
	Engine factory = Engine.getInstance();

	for (int listIdx = 0; listIdx < count; listIdx++) {
	    Actor actor = new Actor();
	    factory.loadActor(in.readShort(), actor);
	    actor.lookupValue = in.readShort();
	    actor.update();
	    int tileX = in.read() & 255;
	    int tileY = in.read() & 255;
	    // Actors stand at the tile's horizontal centre and bottom edge. Example: tile (3, 5) gives
	    // (56, 96).
	    actor.posX = (short) ((tileX << 4) + 8);
	    actor.posY = (short) ((tileY + 1) << 4);

	    switch (in.readByte()) {
	    case 0:
		GameData.previousMenu.add(actor);
		break;
	    case 1:
		GameData.currentMenu.add(actor);
		break;
	    case 2:
		GameData.nextMenu.add(actor);
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * Writes the map name, the id, the label count, each label's key and script file name, and
     * then the saved entries; loadState reads the same order.
     */
    public final void saveState(DataOutputStream out) throws IOException {
	out.writeUTF(this.mapName);
	out.writeShort(this.mapId);
	int count = this.sprites.size;
	out.writeShort(count);

	for (int i = 0; i < count; i++) {
	    out.writeShort(this.sprites.keyAt(i));
	    out.writeUTF(((ScriptPlayer) this.sprites.valueAt(i)).fileName);
	}

	this.writeEntries(out);
    }

    /**
     * loadMap rebuilds the map from its resource first, and its fresh label table is then cleared
     * and refilled. Labels that name the same file share one ScriptPlayer.
     */
    public final void loadState(DataInputStream in) throws IOException {
	this.mapName = in.readUTF();
	this.mapId = in.readShort();
	this.loadMap(this.mapName);
	this.sprites.clear();
	Hashtable<String, ScriptPlayer> scripts = new Hashtable<String, ScriptPlayer>();
	int spriteCount = in.readShort();

	for (int j = 0; j < spriteCount; j++) {
	    short location = in.readShort();
	    String fileName = in.readUTF();
	    ScriptPlayer script1;
	    if ((script1 = scripts.get(fileName)) == null) {
		script1 = new ScriptPlayer(fileName);
		scripts.put(fileName, script1);
	    }

	    this.sprites.put(location, script1);
	}

	this.readEntries(in);
    }

    /**
     * rowOffsets[x] = x * mapHeight, the start of column x in every per-cell array.
     */
    private short[] rowOffsets;
    /**
     * Per-cell search marks: 0 untouched, -100 start, -101 goal, and an opened cell's slot plus
     * 50. pathDirection resets every mark it set before returning.
     */
    private byte[] pathMarks;
    /**
     * Per open slot, pathInfo holds a forward link in the top byte, a back link in bits 16 to 23
     * and the cost in bits 8 to 15. pathLinks holds x << 16 | y << 8 | parent slot.
     */
    private int[] pathInfo;
    private int[] pathLinks;
    private boolean pathFound;
    /**
     * openHead is the cheapest open slot; openCount is the number of slots used and the next free
     * one.
     */
    private int openHead;
    private int openCount;
    private int goalX;
    private int goalY;

    /**
     * Each expansion pushes at most 4 nodes and a search makes at most 20 expansions, so 80 slots
     * are enough.
     */
    private void allocatePath() {
	this.pathMarks = new byte[this.tileCount];
	this.pathInfo = new int[80];
	this.pathLinks = new int[80];
    }

    /**
     * Returns the direction code (0 to 3, or 10 for none) of the first step toward (dstX, dstY),
     * in tile coordinates. Costs are only the heuristic, so the search always expands the open
     * node nearest the goal.
     */
    public final int pathDirection(Unit srcUnit, int srcX, int srcY, int dstX, int dstY, boolean direct) {
	if (srcX == dstX && dstY == srcY) {
	    return 10;
	}

	if (direct) {
	    return mergeDirection(srcUnit, srcX, srcY, dstX, dstY);
	}

	this.goalX = dstX;
	this.goalY = dstY;
	this.setPathMark(dstX, dstY, -101);
	this.setPathMark(srcX, srcY, -100);
	this.pathFound = false;
	int curX = srcX;
	int curY = srcY;

	// expands at most 20 nodes per call
	for (int step = 0; step < 20 && !this.pathFound; ++step) {
	    int parent;
	    // The first expansion comes from the start itself, with parent -1; later ones take the
	    // head slot, and the slot in its top byte becomes the new head.
	    if (step == 0) {
		parent = -1;
	    } else {
		parent = this.openHead;
		byte trail = this.getOpenPrev(this.openHead);
		curX = this.getLinkX(this.openHead);
		curY = this.getLinkY(this.openHead);
		this.setOpenPrev(this.openHead, -1);
		this.setOpenNext(this.openHead, -1);

		if (trail >= 0) {
		    this.setOpenPrev(trail, -1);
		    this.openHead = trail;
		} else {
		    this.openHead = 0;
		}
	    }

	    this.expandNode(curX, curY - 1, parent);
	    this.expandNode(curX, curY + 1, parent);
	    this.expandNode(curX - 1, curY, parent);
	    this.expandNode(curX + 1, curY, parent);
	}

	// follow the parent links back to the first step from the start
	int nextIdx = this.openHead;
	byte lx = 0;
	byte ly = 0;

	while (nextIdx != -1) {
	    lx = this.getLinkX(nextIdx);
	    ly = this.getLinkY(nextIdx);
	    nextIdx = this.getLinkDir(nextIdx);
	}

	this.setPathMark(srcX, srcY, 0);
	this.setPathMark(dstX, dstY, 0);

	// Every slot's cell is reset, including unused slots, which point at stale or zero
	// coordinates.
	for (int i = 0; i < this.pathInfo.length; ++i) {
	    this.setPathMark(this.getLinkX(i), this.getLinkY(i), 0);
	}

	this.openHead = 0;
	this.openCount = 0;

	// A first step at tile (0, 0) is treated the same as finding no step.
	if (lx == 0 && ly == 0) {
	    return 10;
	} else if (srcX > lx) {
	    return 2;
	} else if (srcX < lx) {
	    return 3;
	} else if (srcY > ly) {
	    return 0;
	} else {
	    return srcY < ly ? 1 : 10;
	}
    }

    /**
     * Skips cells that are out of range, blocked or already marked. A goal cell sets pathFound and
     * is still pushed, and every later call returns at once. The return value is not used by
     * pathDirection.
     */
    private boolean expandNode(int x, int y, int prevLink) {
	if (this.pathFound) {
	    return true;
	}

	if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
	    if (this.tileFlags[this.rowOffsets[x] + y] == 3) {
		return false;
	    }

	    if (this.getPathMark(x, y) == -101) {
		this.pathFound = true;
	    }

	    if (this.getPathMark(x, y) != 0 && this.getPathMark(x, y) != -101) {
		return false;
	    }

	    int hCost = this.heuristic(x, y);
	    this.pushOpen(x, y, prevLink, -1, -1, hCost, 0);
	    return false;
	}

	return false;
    }

    private byte getPathMark(int x, int y) {
	int idx = this.rowOffsets[x] + y;
	return this.pathMarks[idx];
    }

    private void setPathMark(int x, int y, int value) {
	int idx = this.rowOffsets[x] + y;
	this.pathMarks[idx] = (byte) value;
    }

    /**
     * Manhattan distance to the goal. Example: node (7, 6) with goal (10, 4) costs 5.
     */
    private int heuristic(int x, int y) {
	return Math.abs(x - this.goalX) + Math.abs(y - this.goalY);
    }

    private void pushOpen(int x, int y, int parent, int parentX, int parentY, int cost, int depth) {
	// an open node's mark is its slot index plus 50
	this.setPathMark(x, y, this.openCount + 50);
	// A parent of -1 is stored as 0xff and reads back as -1 through getLinkDir, which ends the
	// backtrack.
	this.pathLinks[this.openCount] = (x & 255) << 16 | (y & 255) << 8 | parent & 255;
	// both list links start unset (0xff)
	this.pathInfo[this.openCount] = -65536 | (cost & 255) << 8;
	this.reinsertOpen(this.openCount, cost);
	this.openCount++;
    }

    // inserts a node into the open list, which is kept sorted by cost
    private void reinsertOpen(int idx0, int newCost) {
	// When both openHead and openCount are 0, the first node becomes the whole list by itself.
	if (this.openHead == 0 && this.openCount == this.openHead) {
	    return;
	}

	int cur = this.openHead;
	byte cost;

	// A node no costlier than the head goes in front and becomes the new head.
	if ((cost = this.getOpenCost(cur)) >= newCost) {
	    this.setOpenNext(idx0, cur);
	    this.setOpenPrev(cur, idx0);
	    this.openHead = idx0;
	    return;
	}

	boolean atEnd = false;

	// Walks forward through the top-byte links while costs do not exceed the new one, so equal
	// costs keep their insertion order; running off the last slot appends the node there.
	while (cost <= newCost) {
	    byte link;

	    if ((link = this.getOpenPrev(cur)) < 0) {
		atEnd = true;
		break;
	    }

	    cost = this.getOpenCost(link);
	    cur = link;
	}

	int before = 0;

	// Otherwise the node is linked between cur and the slot in cur's back link, falling back to
	// slot 0 when that link is unset.
	if (!atEnd && this.getOpenNext(cur) != -1 && this.getOpenPrev(this.getOpenNext(cur)) != -1) {
	    before = this.getOpenNext(cur);
	}

	if (atEnd) {
	    before = cur;
	}

	this.setOpenNext(before, idx0);
	this.setOpenPrev(idx0, before);

	if (!atEnd) {
	    this.setOpenPrev(cur, idx0);
	    this.setOpenNext(idx0, cur);
	}

	if (!atEnd && cur == this.openHead) {
	    this.openHead = idx0;
	}
    }

    private byte getLinkX(int idx) {
	return (byte) (this.pathLinks[idx] >> 16);
    }

    private byte getLinkY(int idx) {
	return (byte) (this.pathLinks[idx] >> 8);
    }

    /**
     * The parent slot, or -1 for a neighbour of the start.
     */
    private byte getLinkDir(int idx) {
	return (byte) this.pathLinks[idx];
    }

    /**
     * Mask 0x00ffffff keeps the low 24 bits, then the top byte is set; getOpenPrev reads that same
     * byte.
     */
    private void setOpenNext(int idx, int value) {
	this.pathInfo[idx] &= 16777215;
	this.pathInfo[idx] |= (value & 255) << 24;
    }

    private byte getOpenPrev(int idx) {
	return (byte) (this.pathInfo[idx] >>> 24);
    }

    private byte getOpenNext(int idx) {
	return (byte) (this.pathInfo[idx] >> 16);
    }

    /**
     * Mask 0xff00ffff clears bits 16 to 23 before they are set; getOpenNext reads that same byte.
     */
    private void setOpenPrev(int idx, int value) {
	this.pathInfo[idx] &= -16711681;
	this.pathInfo[idx] |= (value & 255) << 16;
    }

    /**
     * Returned as a signed byte, so a cost above 127 reads back negative.
     */
    private byte getOpenCost(int idx) {
	return (byte) (this.pathInfo[idx] >> 8);
    }
}
