/*
 * Runs the title menu as a scene. While loading, update performs one step per call: stop music,
 * load images and texts, seed particles, check the online pool. After loading, update only
 * forwards to the DialogScreen's handleKeyInput while that dialog is active. paint draws a strip
 * with the current title frame and two arrows, and, when an entry is opened, a growing panel with
 * that entry's contents. onKey moves selection while closed and routes keys per entry while open.
 * onShow starts a GameScreen once the dialog's pageIndex is 6. selection, active, slot and
 * dialogHeight are written by onKey and read by paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Widget implements Scene {
  /**
   * Current menu entry, 0 to 5 while cycling, or 10 for the message area. Online, the cycle is
   * 0,1,2,3,4,10,5 (see onKey). paint also uses it to pick the title frame.
   */
  private int selection;
  /**
   * Set by a left or right key and cleared by the arrow draw that shows it, so the pressed look
   * lasts one paint.
   */
  private boolean leftPressed, rightPressed;
  /**
   * True while the selected entry is opened: paint then draws that entry's panel, and onKey routes
   * keys to it instead of moving selection.
   */
  private boolean active;
  private Image background, arrowSprite, buttonImage;
  private int buttonWidth;
  private Image panelImage;
  /**
   * Height in pixels of one title frame in panelImage: the image height divided by 6, or by 7 once
   * checkOnline finds the pool ready, which makes frame 6 available.
   */
  private int frameWidth;
  private int[] screenBuffer;
  private BitmapFont font;
  /**
   * Current height of the opening panel. Reset to 10 on each confirm and grown by 30 per paint to
   * a cap of 200 before the contents are drawn.
   */
  private int dialogHeight = 10;
  /**
   * MusicPlayer instance whose volume entry 2 changes.
   */
  private MusicPlayer navigator;
  /**
   * Vertical scroll of wrapped text in drawMessage, kept between 0 and textHeight - 28 by
   * handleScrollKey.
   */
  private int scrollOffset;
  /**
   * Height returned by the last drawWrapped call. Scrolling is allowed only when it exceeds 170.
   */
  private int textHeight;
  private int index;
  /**
   * Per-particle values, 30 each, filled by initParticles. particleY holds a value in the index
   * range of particleOffsets rather than a coordinate.
   */
  private int[] particleKind;
  private int[] particleSpeed;
  private int[] particleY;
  private int[] particleSize;
  private int[] particleStep;
  private int[] particleTimer;

  private char[] rightText;
  
  /**
   * Result of GameData.pool.isReady() in checkOnline. It changes the menu order, the title frame
   * count and the soft-key actions of the message area.
   */
  private boolean online;
  private char[] registerPrompt;
  /**
   * Loading step, 0 to 4, advanced by one per update while loading is true.
   */
  private int mode;
  // offset pairs picked at random for each particle
  private final int[][] particleOffsets = new int[][] {
    {-2, -1}, {-1, -2}, {0, -2}, {1, -2},
    {2, -1}, {2, -1}, {1, -2}, {0, -2},
    {-1, -2}, {-2, -1}
  };
  private Actor actor;
  private DialogScreen dialog;
  private Image profileImage;
  /**
   * Save slot chosen in entry 1, kept between 0 and 2. slotNames is read at slot << 1, so each
   * slot owns two entries.
   */
  private int slot;
  private char[] leftText;
  private char[] altRightText;

  /**
   * True from construction or reopenMenu until update has passed step 4.
   */
  private boolean loading;

  public MenuScreen() {
    // 19200 ints is one 160x120 ARGB block, which drawRgbFrame reads with a scan length of 160 to
    // fill the menu strip.
    screenBuffer = new int[19200];
    
    visible = true;
    dialog = new DialogScreen();
    // The dialog gets this screen as its listener; onShow here reacts to the dialog's pageIndex.
    dialog.listener = this;
    loading = true;
  }

  /**
   * Pushes a freshly started BattleScreen as a layer and turns loading back on, so update resumes
   * its steps, the last of which pops a layer. mode keeps its value, so a screen that already
   * reached step 4 finishes on the next update.
   */
  public final void reopenMenu() {
    BattleScreen battle;
    (battle = new BattleScreen()).startThread();
    GameCanvas.pushLayer(battle);
    loading = true;
  }

  /**
   * Acts only when pageIndex is 6, which onKey sets when a used save slot is confirmed. It unloads
   * the menu images, pops a layer, stops and closes music, and pushes a new GameScreen that gets
   * slot in animFrame and screenState 3 before openMainMenu.
   */
  public final void onShow() {
    if(dialog.pageIndex != 6) {
      return;
    }
    releaseResources();
    GameCanvas.popLayer();
    
    GameScreen screen = new GameScreen();
    MusicPlayer.getInstance().stop();
    MusicPlayer.getInstance().close();
    screen.animFrame = this.slot;
    screen.screenState = 3;
    GameCanvas.pushLayer(screen);
    GameData.stage = screen;
    screen.openMainMenu();
  }

  public final ScriptPlayer getPage() {
    return null;
  }

  private void incrementIndex() {
    index++;
  }

  /**
   * Anchor 36 is Graphics.BOTTOM | LEFT, so the background's bottom-left corner sits at the screen
   * bottom, y 240.
   */
  private void drawBackground(Graphics g) {
    g.drawImage(background, 0, 240, 36);
  }

  /**
   * Clears the image, engine, item and script packs, then loads the menu actor, images and button
   * texts.
   */
  private void loadResources() {
    GameData.statePath = null;
    if(GameData.map != null) {
      GameData.map.unload();
    }
    
    ImageCache images = ImageCache.getInstance();
    images.pack.clear();
    Engine.getInstance().pack.clear();
    
    ItemManager.getInstance().resourceArchive.clear();
    ScriptPlayer.initResources();
    ScriptPlayer.resourcePack.clear();
    actor = new Actor();
    Engine.getInstance().loadActor((short)106, actor);
    actor.refresh();
    
    // A new GameScreen becomes GameData.stage here. paint and drawDialogFrame read its bottomImage
    // for corners, so painting needs this step done first.
    GameData.stage = new GameScreen();
    GameData.stage.bottomImage = images.getImage((short) 199);
    arrowSprite = images.getImage((short) 210);
    buttonImage = images.getImage((short) 51);
    buttonWidth = buttonImage.getWidth();
    panelImage = images.getImage((short) 218);
    // Title frames are stacked vertically; for a 168-pixel-high image this gives 28 per frame.
    frameWidth = panelImage.getHeight() / 6;
    images.getImage((short) 215);
    int len = screenBuffer.length;
    // Fills the strip buffer with 0x7F000000, which in ARGB is black at alpha 127 of 255, a
    // half-opaque shade behind the menu strip.
    for(int i=0;i<len;i++) {
      screenBuffer[i] = 0;
      screenBuffer[i] = 0x7F000000;
    }
    background = images.getImage((short) 213);
    
    profileImage = images.getImage((short) 59);
    TextTable.getInstance().getText((short) 110);
    // leftText and rightText label the two soft-key buttons. altRightText replaces the right label
    // in the message area when offline.
    leftText = TextTable.getInstance().getText((short) 27);
    rightText = TextTable.getInstance().getText((short) 28);
    altRightText = TextTable.getInstance().getText((short) 53);
  }

  /**
   * Despawns the actor and unloads the menu image ids. It needs loadResources to have run, since
   * actor must exist.
   */
  private void releaseResources() {
    ImageCache images = ImageCache.getInstance();
    actor.despawn();
    images.unloadId((short) 199);
    images.unloadId((short) 210);
    images.unloadId((short) 51);
    images.unloadId((short) 218);
    images.unloadId((short) 212);
    images.unloadId((short) 214);
    images.unloadId((short) 216);
    images.unloadId((short) 213);
    images.unloadId((short) 211);
    images.unloadId((short) 217);
    images.unloadId((short) 59);
    images.unloadId((short) 215);
  }

  /**
   * Picks up the font and music player, points the dialog at GameData.lines for its slot names,
   * seeds 30 particles and builds registerPrompt.
   */
  private void initParticles() {
    font = BitmapFont.getInstance();
    navigator = MusicPlayer.getInstance();
    dialog.slotNames = GameData.lines;

    particleKind = new int[30];
    particleSpeed = new int[30];
    particleY = new int[30];
    particleSize = new int[30];
    particleStep = new int[30];
    particleTimer = new int[30];

    int i;
    for (i = 0; i < 30; ++i) {
      particleKind[i] = GameData.randomRange(40, 110);
      particleSpeed[i] = GameData.randomRange(240, 244);
      // The upper bound particleOffsets.length - 1 is 9 for the 10 offset pairs.
      particleY[i] = GameData.randomRange(0, this.particleOffsets.length - 1);
      particleSize[i] = GameData.randomRange(1, 20);
      particleStep[i] = GameData.randomRange(1, 5);
      particleTimer[i] = GameData.randomRange(1, 1000);
    }

    // Builds the prompt text around GameData.serviceName, then stores it as char[] for
    // drawMessage.
    StringBuffer prompt;
    (prompt = new StringBuffer()).append("Có đăng ký không“");
    prompt.append(GameData.serviceName);
    prompt.append("”? Hội tự động mở ra internet liên tiếp, ");
    prompt.append("Có xác định không?");
    registerPrompt = prompt.toString().toCharArray();
  }

  /**
   * Loads records, then asks the pool whether it is ready. Online, panelImage is split into 7
   * frames instead of 6. It needs panelImage from loadResources.
   */
  private void checkOnline() {
    GameData.loadRecords();
    online = GameData.pool.isReady();
    if(online) {
      this.frameWidth = panelImage.getHeight() / 7;
    }

  }

  /**
   * Draws the background, the menu strip with its title and arrows, then the opened entry's panel,
   * and last the dialog, so the dialog covers everything else.
   */
  public final void paint(Graphics g) {
    g.drawImage(background, 0, 240, 36);
    int oX_menu, oY_menu, oW_menu, oH_menu;
    g.setColor(0x00DDB077);
    // Computes (320 - width) >> 1, since minus binds tighter than shift: the panel centered on the
    // 320-pixel screen. Lines in DDB077 at y 200 and 207 + frameWidth, each with a black line just
    // below, bound the strip.
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 200;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 207 + frameWidth;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    g.setColor(0);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 201;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 208 + frameWidth;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    // The corner image comes from the stage, so loadResources must have created GameData.stage.
    Image ba = GameData.stage.bottomImage;
    int img_BA_w = ba.getWidth();
    int img_BA_h = ba.getHeight();
    int clip_menu_x = oX_menu - img_BA_w;
    int clip_menu_y = 200;
    int clip_menu_w = panelImage.getWidth() + (img_BA_w << 1);
    int clip_menu_h = 8 + frameWidth;
    // The clip keeps the 160-pixel wide shaded block inside the strip between the two border
    // lines, widened by one corner image on each side. Only the strip's height is drawn: MicroEmulator's
    // drawRGB ignores the clip and fails on rows below the screen.
    g.setClip(clip_menu_x, clip_menu_y, clip_menu_w, clip_menu_h);
    ImageUtil.drawRgbFrame(g, screenBuffer, 0, 160, oX_menu - img_BA_w, 200, 160,
        clip_menu_h, true); //menu background
    g.setClip(0, 0, 320, 240);
    // Anchor 40 (BOTTOM | RIGHT) puts this corner just left of the panel's bottom edge. The other
    // three corners go through ImageUtil.drawImageRegion with codes 1 to 3.
    g.drawImage(ba, oX_menu, 208 + frameWidth, 40);
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 1, oX_menu,
        200, 24); // left
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 2, oX_menu
        + panelImage.getWidth(), 208 + frameWidth, 36);
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 3, oX_menu
        + panelImage.getWidth(), 200, 20); // top
    // Selection 10 shows frame 5, and online selection 5 shows frame 6; otherwise the frame equals
    // selection. Example offline with frameWidth 28: selection 3 reads source rows 84 to 111.
    int frame;
    if(this.selection == 10) {
      frame = 5;
    } else if(this.online && this.selection == 5) {
      frame = 6;
    } else {
      frame = this.selection;
    }
    ImageUtil.drawClipped(g, panelImage, 320 - panelImage.getWidth() >> 1, 204, 0, frameWidth * frame, panelImage.getWidth(), frameWidth);
    // The arrows sit just outside the corner images, overlapping them by 2 pixels.
    drawLeftArrow(g, oX_menu - img_BA_w - arrowSprite.getWidth() + 2, 200);
    drawRightArrow(g, oX_menu + panelImage.getWidth() + img_BA_w - 2, 200);
    // Entries 0 and 5 have no panel: on confirm, 0 leaves the menu and 5 switches selection to 10.
    if(active) {
      switch(selection) {
      case 2:
        drawAltDialog(g);
        break;
      case 10:
        drawMessageArea(g);
        break;
      case 1:
        drawDialogAndText(g);		
        break;
      case 3:
        drawHelpText(g);
        break;
      case 4:
        drawSpriteText(g);
        break;
      }
    }
    if(dialog.isActive()) {
      dialog.paint(g);
    }
  }

  /**
   * Draws the opened entry's panel for the current selection with the same mapping as paint,
   * without checking active.
   */
  private final void drawByState(Graphics g) {
    switch(this.selection) {
      case 1:
        drawDialogAndText(g);
        break;

      case 3:
        drawHelpText(g);
        break;
      case 2:
        drawAltDialog(g);
        break;

      case 10:
        drawMessageArea(g);
        break;
      case 4:
        drawSpriteText(g);
        break;
    }
  } 

  /**
   * Entry 1 panel. It grows first; heights 10, 40, ..., 190 each take one paint, so after a
   * confirm paintDialog runs with slot and profileImage from the eighth paint on, under both
   * buttons.
   */
  private final void drawDialogAndText(Graphics g) {
    drawDialogFrame(g);
    if(dialogHeight < 200) {
      dialogHeight += 30;
      if(dialogHeight >= 200) {
        dialogHeight = 200;
      }
      return;
    }
    dialog.paintDialog(g, slot, profileImage, true);
    drawButtons(g, leftText, rightText);
  }

  /**
   * Draws three nested outlines and a filled interior centered vertically at y = (238 -
   * dialogHeight) >> 1, which is 19 for the full 200. Corners are added only once the panel is at
   * least twice the corner height.
   */
  private final void drawDialogFrame(Graphics g) {
    int y = 238 - dialogHeight >> 1;
    g.setColor(0);
    g.drawRect(0, y, 320, dialogHeight);
    g.setColor(0x8F5D3A);
    g.drawRect(1, y + 1, 318, dialogHeight - 2);
    g.setColor(0x201911);
    g.drawRect(2, y + 2, 316, dialogHeight - 4);
    g.setColor(0xABD6BC);
    g.fillRect(3, y + 3, 315, dialogHeight - 5);
    Image corner;
    int w_ba = (corner = GameData.stage.bottomImage).getWidth();
    final int h_ba = corner.getHeight();
    if(dialogHeight < h_ba << 1) {
      return;
    }
    
    g.drawImage(corner, 0, y + dialogHeight, 36);
    ImageUtil.drawImageRegion(g, corner, 0, 0, w_ba, h_ba, 5, 0, y, 20);
    ImageUtil.drawImageRegion(g, corner, 0, 0, w_ba, h_ba, 3, 320, y, 24);
    ImageUtil.drawImageRegion(g, corner, 0, 0, w_ba, h_ba, 2, 320, y + dialogHeight, 40);
  }

  /**
   * Forwards to the dialog's handleKeyInput only while the dialog is active, as update does after
   * loading.
   */
  private void updateDialog() {
    if(dialog.isActive()) {
      dialog.handleKeyInput();
    }
  }

  /**
   * A null text hides that button. The left button sits at x 7 and the right one 7 pixels from the
   * right edge, each label 14 pixels inside its button.
   */
  private void drawButtons(Graphics g, char[] text, char[] text2) {
    if(text != null) {
      ImageUtil.drawClipped(g, buttonImage, 7, 195, 0, 0, buttonWidth, buttonImage.getHeight());
      BitmapFont.getInstance().drawOutlined(g, text, 21, 200, 0xF2EAC5, 0);
    }
    if(text2 != null) {
      ImageUtil.drawClipped(g, buttonImage, 320 - buttonWidth - 7, 195, 0, 0, buttonWidth, buttonImage.getHeight());
      BitmapFont.getInstance().drawOutlined(g, text2, 320 - buttonWidth - 7 + 14, 200, 0xF2EAC5, 0);
    }
  }

  /**
   * The arrow's y is fixed at 200 regardless of oY. When pressed, it shifts 2 pixels left and gets
   * the 10x5 region at (2, 29) of arrowSprite overlaid, then leftPressed is cleared.
   */
  private void drawLeftArrow(Graphics g, int oX, int oY) {
    int arrowX = oX;
    int arrowY = 200;
    if(this.leftPressed) {
      arrowX -= 2;
    }
    ImageUtil.drawClipped(g, arrowSprite, arrowX, arrowY, 0, 0, 21, 29); //arrow
    // arrow sub
    if(leftPressed) {
      ImageUtil.drawClipped(g, arrowSprite, arrowX + 7, arrowY + 11, 2, 29, 10, 5);
      leftPressed = false;
    }
  }

  /**
   * Drawn through drawImageRegion with code 2. When pressed, it shifts 2 pixels right, gets its
   * overlay, and rightPressed is cleared after one paint.
   */
  private void drawRightArrow(Graphics g, int x, int y) {
    int oX = x;
    int oY = 200;
    if(rightPressed) {
      oX += 2;
    }

    ImageUtil.drawImageRegion(g, arrowSprite, 0, 0, 21, 29, 2, oX, oY, 0);
    if(rightPressed) {
      ImageUtil.drawImageRegion(g, arrowSprite, 2, 29, 10, 5, 2, oX + 2, oY + 12, 0);
      rightPressed = false;
    }
  }
  
  /**
   * Draws the strip layout exactly as paint does, from background to arrows, without the entry
   * panel or the dialog.
   */
  private final void drawMenuLayout(Graphics g) {
    int oX_menu, oY_menu, oW_menu, oH_menu;
    g.drawImage(background, 0, 240, 36);
    g.setColor(0x00DDB077);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 200;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 207 + frameWidth;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    g.setColor(0);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 201;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);
    oX_menu = 320 - panelImage.getWidth() >> 1;
    oY_menu = 208 + frameWidth;
    oW_menu = panelImage.getWidth();
    oH_menu = 1;
    g.fillRect(oX_menu, oY_menu, oW_menu, oH_menu);

    Image ba = GameData.stage.bottomImage;
    int img_BA_w = ba.getWidth();
    int img_BA_h = ba.getHeight();
    final int clip_menu_x = oX_menu - img_BA_w;
    final int clip_menu_y = 200;
    final int clip_menu_w = panelImage.getWidth() + (img_BA_w << 1);
    final int clip_menu_h = 8 + frameWidth;
    g.setClip(clip_menu_x, clip_menu_y, clip_menu_w, clip_menu_h);
    ImageUtil.drawRgbFrame(g, screenBuffer, 0, 160, oX_menu - img_BA_w, 200, 160, clip_menu_h,
        true); //menu background
    g.setClip(0, 0, 320,240);
    g.drawImage(ba, oX_menu, 208 + frameWidth, 40);
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 1, oX_menu, 200,
        24); // left
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 2, oX_menu
        + panelImage.getWidth(), 208 + frameWidth, 36);
    ImageUtil.drawImageRegion(g, ba, 0, 0, img_BA_w, img_BA_h, 3, oX_menu
        + panelImage.getWidth(), 200, 20); // top
    // menu title
    int frame;
    if(this.selection == 10) {
      frame = 5;
    } else if(this.online && this.selection == 5) {
      frame = 6;
    } else {
      frame = this.selection;
    }
    ImageUtil.drawClipped(g, panelImage, 320 - panelImage.getWidth() >> 1, 204, 0, frameWidth * frame, panelImage.getWidth(), frameWidth);
    // arrow
    int inc = 2;
    drawLeftArrow(g, oX_menu - img_BA_w - arrowSprite.getWidth() + inc, 200);
    drawRightArrow(g, oX_menu + panelImage.getWidth() + img_BA_w - inc, 200);
  }

  /**
   * Runs the same step sequence as the loading branch of update.
   */
  private void initState() {
    BattleScreen.running = false;
    switch(mode) {
    // Case 0 has no break, so step 0 also runs loadResources, and step 1 runs it again.
    case 0:
      MusicPlayer.getInstance().stop();
      GameCanvas.initGame();
    case 1:
      loadResources();
      break;
    case 2:
      initParticles();
      break;
    case 3:
      checkOnline();
      break;
    }

    // Steps 0 to 3 advance mode. Step 4 ends loading, starts main.mid and pops a layer.
    if(mode < 4) {
      mode++;
    } else {
      this.loading = false;
      MusicPlayer.getInstance().playSong("main.mid");
      GameCanvas.popLayer();
    }
  }

  /**
   * Entry 2 panel: after growing, it calls paintLevelBars and shows only the right button.
   */
  private final void drawAltDialog(Graphics g) {
    drawDialogFrame(g);
    if(dialogHeight < 200) {
      dialogHeight += 30;
      if(dialogHeight >= 200) {
        dialogHeight = 200;
      }
      return;
    }

    dialog.paintLevelBars(g, 0);
    drawButtons(g, null, rightText);
  }

  /**
   * Entry 3 shows GameData.infoText and entry 4 shows GameData.infoValue, both scrolled by
   * handleScrollKey. Buttons are drawn even while the panel grows.
   */
  private final void drawHelpText(Graphics g) {
    drawMessage(g, GameData.infoText);
    drawButtons(g, null, rightText);
  }

  private final void drawSpriteText(Graphics g) {
    drawMessage(g, GameData.infoValue);
    drawButtons(g, null, rightText);
  }

  /**
   * Once grown, a null message shows both buttons only. Otherwise the text wraps at 280 pixels
   * inside a 160-pixel-high clip at y 30, moved up by scrollOffset. The scroll bar range
   * textHeight - 28 is the same bound handleScrollKey uses.
   */
  private final void drawMessage(Graphics g, char[] message) {
    drawDialogFrame(g);
    if(dialogHeight < 200) {
      dialogHeight += 30;
      if(dialogHeight >= 200) {
        dialogHeight = 200;
      }
      return;
    }
    if(message == null) {
      drawButtons(g, leftText, rightText);
      return;
    }
    g.setClip(20, 30, 280, 160);
    g.setColor(0);
    textHeight = font.drawWrapped(g, message, 20, 30 - scrollOffset, 280);
    g.setClip(0, 0, 320, 240);
    BitmapFont.drawScrollBar(g, 310, 30, 160, scrollOffset, textHeight - 28);
  }

  /**
   * While open, keys go to the dialog if it is active, else to the entry's handler. While closed,
   * confirm keys open or run the selected entry and left/right keys move selection. 50, 52, 53, 54
   * and 56 are the MIDP Canvas codes for keys 2, 4, 5, 6 and 8.
   */
  public final void onKey(int key) {
    if(active) {
      if(dialog.isActive()) {
        dialog.dispatchKey(key);
      } else {
        switch(selection) {
        case 3:
          handleScrollKey(key);
          break;
        case 1:
          switch(key) {
          case -7:
            active = false;
            break;

          case -6:
          case -5:
          case 53:
            // Progress is reset first. A slot whose first name entry is null shows text 103; a
            // used slot sets pageIndex 6, the value onShow checks, and shows choice 104.
            MissionManager.getInstance().resetProgress();
            TextTable texts = TextTable.getInstance();
            if(dialog.slotNames[slot << 1] == null) {
              dialog.showText(texts.getText((short) 103));
            } else {
              dialog.pageIndex = 6;
              dialog.showChoice(texts.getText((short) 104));
            }
            break;

          case -2:
          case 56:
            // Keeps slot within 0 to 2.
            if(slot < 2) {
              ++slot;
            }
            break;

          case -1:
          case 50:
            if(slot > 0) {
              --slot;
            }
          }

          return;

        case 2:
          handleNavKey(key);
          break;

        case 10:
          handleSoftKey(key);
          break;

        case 4:
          handleScrollKey(key);
          break;
        }
      }
    } else {
      switch(key) {
      case -5:
      case 53:
        // Restarts the grow animation for whichever panel opens next.
        dialogHeight = 10;
        switch(selection) {
        case 2:
          active = true;
          return;
        // Entry 0 leaves the menu: frees its images, stops music, pops a layer and restarts play
        // on GameData.stage, the GameScreen made in loadResources.
        case 0:
          releaseResources();
          MissionManager.getInstance().resetProgress();
          MusicPlayer.getInstance().stop();
          GameCanvas.popLayer();
          
          GameScreen current;
          (current = GameData.stage).clearAll();
          GameCanvas.pushLayer(GameData.stage);
          current.restartGame();
          return;
        case 1:
          active = true;
          slot = 0;
          return;
        case 3:
          active = true;
          return;
        case 4:
          active = true;
          return;
        case 5:
          // The literal string "null" counts as missing, like a null reference. Without a state
          // name, canvas.running is set to false.
          if(GameData.stateName != null && !GameData.stateName.equals("null")) {
            this.selection = 10;
            this.active = true;
            return;
          } else {
            GameData.canvas.running = false;
            return;
          }
        case 10:
          this.selection = 10;
          this.active = true;
          return;
        }
        break;
      
      case -4:
      case 54:
        // Online order is 0,1,2,3,4,10,5 and back to 0: from 4, 5 becomes 10; from 10, 11 becomes
        // 5; from 5, 6 falls to the last branch and wraps to 0. Offline, 6 wraps to 0.
        this.selection++;
        if(this.online && this.selection == 5) {
          this.selection = 10;
        } else if (this.online && this.selection == 11) {
          this.selection = 5;
        } else if(this.online && this.selection > 6) {
          this.selection = 0;
        } else if(this.selection >= 6) {
          this.selection = 0;
        }

        this.rightPressed = true;
        break;

      case -3:
      case 52:
        // Reverses the right-key order. Online, 5 steps to 4, which becomes 10, and 10 steps to 9,
        // which becomes 4. In both modes -1 wraps to 5.
        this.selection--;
        if(this.online && this.selection == 4) {
          this.selection = 10;
        } else if(this.online && this.selection == 9) {
          this.selection = 4;
        } else if(this.selection < 0) {
          this.selection = 5;
        }
        this.leftPressed = true;
        break;
      }
    }
  }

  /**
   * Uses the same routing as the open branch of onKey.
   */
  private final void handleKeyState(int key) {
    if(dialog.isActive()) {
      dialog.dispatchKey(key);
    } else {
      switch(selection) {
      case 3:
        handleScrollKey(key);
        break;

      case 1:
        switch(key) {
        case -7:
          active = false;
          return;

        case -6:
        case -5:
        case 53:
          MissionManager.getInstance().resetProgress();
          TextTable texts = TextTable.getInstance();
          if(dialog.slotNames[slot << 1] == null) {
            dialog.showText(texts.getText((short) 103));
          } else {
            dialog.pageIndex = 6;
            dialog.showChoice(texts.getText((short) 104));
          }
          return;

        case -2:
        case 56:
          if(slot < 2) {
            ++slot;
          }
          return;

        case -1:
        case 50:
          if(slot > 0) {
            --slot;
          }
          return;
        }
        break;

      case 2:
        handleNavKey(key);
        break;

      case 10:
        handleSoftKey(key);
        break;

      case 4:
        handleScrollKey(key);
        break;

      }
    }
  }

  /**
   * Entry 2 keys: 54 or -4 raises and 52 or -3 lowers the volume through navigator; -7 closes the
   * entry.
   */
  private final void handleNavKey(int key) {
    switch(key) {
    case -7:
      active = false;
      return;

    case -4:
    case 54:
      navigator.increaseVolume();
      return;

    case -3:
    case 52:
      navigator.decreaseVolume();
      return;

    default:
      return;
    }
  }

  /**
   * Message area keys. Online, -7 closes the entry and -6 passes pool.getHelpText() to
   * MIDlet.platformRequest. Offline, both set canvas.running to false, and -6 also requests
   * stateName. Exceptions from platformRequest are caught and ignored.
   */
  private final void handleSoftKey(int key) {
    switch(key) {
    case -7:
      if(online) {
        active = false;
      } else {
        GameData.canvas.running = false;
      }

      return;

    case -6:
      try {
        if(online) {
          GameData.midlet.platformRequest(GameData.pool.getHelpText());
        } else {
          GameData.canvas.running = false;
          GameData.midlet.platformRequest(GameData.stateName);
        }
        return;
      } catch (Exception e) {
        return;
      }

    default:
      return;
    }
  }

  /**
   * Key -7 closes the entry and rewinds to the top. Down (56 or -2) and up (50 or -1) move 14
   * pixels, clamped to 0..textHeight - 28, and only when textHeight is above 170. Example:
   * textHeight 300 allows up to 272, so 266 + 14 = 280 is clamped to 272.
   */
  private final void handleScrollKey(int key) {
    switch(key) {
    case -7:
      active = false;
      scrollOffset = 0;
      return;

    case -2:
    case 56:
      if(textHeight <= 170) {
        return;
      }
      scrollOffset += 14;
      if(scrollOffset >= textHeight - 28) {
        scrollOffset = textHeight - 28;
      }
      return;

    case -1:
    case 50:
      if(textHeight <= 170) {
        return;
      }
      scrollOffset -= 14;
      if(scrollOffset < 0) {
        scrollOffset = 0;
      }
    }
  }

  /**
   * Uses the same slot-entry key handling as case 1 in onKey.
   */
  private final void handleActionKey(int key) {
    switch(key) {
    case -7:
      active = false;
      break;
    case -6:
    case -5:
    case 53:
      MissionManager.getInstance().resetProgress();
      TextTable texts = TextTable.getInstance();
      if(dialog.slotNames[slot << 1] == null) {
        dialog.showText(texts.getText((short) 103));
      } else {
        dialog.pageIndex = 6;
        dialog.showChoice(texts.getText((short) 104));
      }
      break;

    case -2:
    case 56:
      if(slot < 2) {
        ++slot;
      }
      break;

    case -1:
    case 50:
      if(slot > 0) {
        --slot;
      }

    }
  }

  /**
   * Uses the same confirm handling as the closed branch of onKey, but does not reset dialogHeight.
   */
  private final void confirmSelection() {
    switch(selection) {
    case 2:
      this.active = true;
      return;

    case 0:
      this.releaseResources();
      MissionManager.getInstance().resetProgress();
      MusicPlayer.getInstance().stop();
      GameCanvas.popLayer();
      GameScreen current;
      (current = GameData.stage).clearAll();
      GameCanvas.pushLayer(GameData.stage);
      current.restartGame();
      return;

    case 1:
      active = true;
      slot = 0;
      return;

    case 3:
      active = true;
      return;

    case 4:
      active = true;
      return;

    case 5:
      if(GameData.stateName != null && !GameData.stateName.equals("null")) {
        this.selection = 10;
        this.active = true;
        return;
      }
      GameData.canvas.running = false;
      return;

    case 10:
      this.selection = 10;
      this.active = true;
      return;

    default:
    }
  }

  /**
   * Reseeds the 30 particles with the same ranges as initParticles, without touching the font,
   * dialog or prompt.
   */
  private final void createParticles() {
    particleKind = new int[30];
    particleSpeed = new int[30];
    particleY = new int[30];
    particleSize = new int[30];
    particleStep = new int[30];
    particleTimer = new int[30];
    for (int i = 0; i < 30; i++) {
      particleKind[i] = GameData.randomRange(40, 110);
      particleSpeed[i] = GameData.randomRange(240, 244);
      particleY[i] = GameData.randomRange(0, particleOffsets.length - 1);
      particleSize[i] = GameData.randomRange(1, 20);
      particleStep[i] = GameData.randomRange(1, 5);
      particleTimer[i] = GameData.randomRange(1, 1000);
    }
  }

  public final void onHide() {
  }

  /**
   * Shows registerPrompt. Offline, the right button reads altRightText instead of rightText;
   * buttons are drawn even while the panel grows.
   */
  private final void drawMessageArea(Graphics g) {
    drawMessage(g, registerPrompt);
    if(online) {
      drawButtons(g, leftText, rightText);
    } else {
      drawButtons(g, leftText, altRightText);
    }
  }

  /**
   * Makes the same request as key -6 in handleSoftKey: pool.getHelpText() online, otherwise it
   * stops the canvas and requests stateName. Exceptions are ignored.
   */
  private final void openLink() {
    try {
      if(online) {
        GameData.midlet.platformRequest(GameData.pool.getHelpText());
        return;
      }
      GameData.canvas.running = false;
      GameData.midlet.platformRequest(GameData.stateName);
    } catch (Exception e) {
    }
  }

  // update function
  public final void update() {
    // BattleScreen.running is cleared on every loading step, and each call does one step's work.
    if(loading) {
      BattleScreen.running = false;
      switch(this.mode) {
      case 0:
        MusicPlayer.getInstance().stop();
        GameCanvas.initGame();
      // Case 0 has no break, so it also loads resources; case 1 loads them again on the next call.
      case 1:
    	// load resources here
        loadResources();
        break;
      case 2:
    	// init particles..
        initParticles();
        break;
      case 3:
    	// check online
        checkOnline();
        break;
      default:
      }

      // Step 4 does no work of its own but ends loading: it starts main.mid and pops a layer.
      if(this.mode < 4) {
        this.mode++;
      } else {
        this.loading = false;
        MusicPlayer.getInstance().playSong("main.mid");
        GameCanvas.popLayer();
      }
    }

    else {
      // After loading, only the dialog is stepped here; paint and onKey handle the rest.
      if(dialog.isActive()) {
        dialog.handleKeyInput();
      }
    }

  }
}
