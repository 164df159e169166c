/*
 * Runs a modal dialog box on a 320x240 screen: plain text boxes, self-closing timed messages, a
 * two-option choice and a vertical menu, plus drawing helpers for a five-step level bar and a
 * three-slot list. Each show method sets state, fills textChars with its runs in lineWidths and
 * lineColors, measures them through layoutText or setMenuLines, and starts an opening animation.
 * The host calls handleKeyInput each frame to turn Controller bits into key codes for dispatchKey,
 * and calls paint to draw the box for the current state. Keys are ignored while the opening
 * animation runs, and that animation only advances inside paint. Closing clears the text and
 * notifies listener, either through its page's onEvent or through onShow and onHide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
   /**
    * 0 hidden, 1 text waiting for a key, 2 timed message, 3 choice, 4 menu; dispatchKey and paint
    * switch on this, and isActive only tests it against 0.
    */
   private int state = 0;
   /**
    * Digit the player must press to dismiss text from showTextWithCode, or -1 for none; while it
    * is 0 or more, close returns without closing and paint draws and updates gameScreen under the
    * box.
    */
   private int pendingCode = -1;
   /**
    * Frames painted since showText; handleCloseKey will not close on the confirm key until this
    * exceeds 5.
    */
   private int tickCount;
   public int pageIndex = 0;
   private boolean animating = false;
   /**
    * Current frame height during the opening animation; starts at 5 and grows by 20 per painted
    * frame.
    */
   private int animStep = 0;
   /**
    * Measured text size in pixels from layoutText or setMenuLines, at 14 pixels per line.
    */
   private int textHeight;
   private int textWidth;
   private long startTime;
   private int selected;
   private int menuX;
   private int menuY;
   private boolean yesSelected = true;
   private char[] title;
   private char[] textChars;
   // In menu mode each entry holds the run length in the low 16 bits and the pixel width in the high bits.
   private int[] lineWidths;
   /**
    * One RGB colour per run in lineWidths; paintBackground only checks that it is non-null.
    */
   private int[] lineColors;
   private Actor gameScreen;
   private BitmapFont font = BitmapFont.getInstance();
   public Scene listener;
   private char[] headerText;
   private MusicPlayer player = MusicPlayer.getInstance();
   private char[] placeholderText;
   public char[][] slotNames;
   private char[] dialogTitle;
   /**
    * Passed inverted as the last argument of BitmapFont2.drawWrapped when drawing body text.
    */
   private static boolean useSmoothing = true;
   /**
    * Vertical offset subtracted from both the frame and the text in paintTextBox only.
    */
   public int scrollY = 0;

   public DialogScreen() {
      // Loads three fixed strings by id: the level-bar header, the empty-slot placeholder and the
      // slot list title.
      TextTable texts = TextTable.getInstance();
      this.headerText = texts.getText((short)71);
      this.placeholderText = texts.getText((short)66);
      this.dialogTitle = texts.getText((short)143);
      this.resetSlotNames();
   }

   private void resetSlotNames() {
      // Assigns the GameData.lines array itself, so later changes to that array show up in
      // paintDialog.
      this.slotNames = GameData.lines;
   }

   /**
    * Checks buttons in a fixed priority order, sends only the first pressed one on as a key code,
    * and clears all input bits so the same press is not handled again next frame.
    */
   public final void handleKeyInput() {
      Controller input;
      // Buttons 14, 17 and 18 map to -5, -6 and -7, buttons 11 and 13 to -1 and -2, and buttons 2,
      // 5 and 8 to the MIDP digit codes 50, 53 and 56.
      if ((input = GameData.stage.input).isPressed(14)) {
         this.dispatchKey(-5);
         input.bits = 0;
      } else if (input.isPressed(17)) {
         this.dispatchKey(-6);
         input.bits = 0;
      } else if (input.isPressed(18)) {
         this.dispatchKey(-7);
         input.bits = 0;
      } else if (input.isPressed(11)) {
         this.dispatchKey(-1);
         input.bits = 0;
      } else if (input.isPressed(2)) {
         this.dispatchKey(50);
         input.bits = 0;
      } else if (input.isPressed(5)) {
         this.dispatchKey(53);
         input.bits = 0;
      } else if (input.isPressed(13)) {
         this.dispatchKey(-2);
         input.bits = 0;
      } else if (input.isPressed(8)) {
         this.dispatchKey(56);
         input.bits = 0;
      }

      // Only timed messages go on to the timeout check; they take no keys, because dispatchKey has
      // no case for state 2.
      if (this.state != 2) {
         return;
      }

      // Timed messages close themselves after two seconds.
      if (GameCanvas.lastUpdateTime - this.startTime >= 2000L) {
         this.close();
      }
   }

   /**
    * Same button-to-key mapping as handleKeyInput, without the timeout for timed messages.
    */
   private void handleKeyPress() {
      Controller input;
      if ((input = GameData.stage.input).isPressed(14)) {
         this.dispatchKey(-5);
         input.bits = 0;
      } else if (input.isPressed(17)) {
         this.dispatchKey(-6);
         input.bits = 0;
      } else if (input.isPressed(18)) {
         this.dispatchKey(-7);
         input.bits = 0;
      } else if (input.isPressed(11)) {
         this.dispatchKey(-1);
         input.bits = 0;
      } else if (input.isPressed(2)) {
         this.dispatchKey(50);
         input.bits = 0;
      } else if (input.isPressed(5)) {
         this.dispatchKey(53);
         input.bits = 0;
      } else if (input.isPressed(13)) {
         this.dispatchKey(-2);
         input.bits = 0;
      } else if (input.isPressed(8)) {
         this.dispatchKey(56);
         input.bits = 0;
      }
   }

   public final boolean isActive() {
      return this.state != 0;
   }

   public final void dispatchKey(int keyCode) {
      // Keys pressed during the opening animation are dropped, not queued.
      if (this.animating) {
         return;
      }

      switch(this.state) {
      case 1:
         this.handleCloseKey(keyCode);
         return;
      case 3:
         this.handleChoiceKey(keyCode);
         return;
      case 4:
         this.handleMenuKey(keyCode);
         return;
      default:
      }
   }

   public final void paint(Graphics g) {
      GameScreen.debugCode = 100;
      if (this.state == 0) {
         return;
      }

      GameScreen.debugCode = 101;
      // With a digit pending, the game screen is drawn and updated first, so it stays live under
      // the prompt.
      if (this.pendingCode >= 0) {
         this.gameScreen.draw(g, 0, 0);
         this.gameScreen.update();
      }

      GameScreen.debugCode = 102;
      switch(this.state) {
      case 1:
      case 2:
         this.paintTextBox(g);
         return;
      case 3:
         this.paintChoice(g);
         return;
      case 4:
         this.paintMenu(g);
         return;
      default:
      }
   }

   public final void showText(char[] text) {
      // Restarts the frame count that handleCloseKey waits on.
      this.tickCount = 0;
      this.state = 1;
      this.initText(text, 16777215);
      // Cleared after initText so that showTextWithCode can set its own code afterwards.
      this.pendingCode = -1;
   }

   public final void showString(String text) {
      this.showText(text.toCharArray());
   }

   /**
    * For example code 3 makes the box wait for key 51, the MIDP code for '3'.
    */
   public final void showTextWithCode(char[] text, int code) {
      this.showText(text);
      this.pendingCode = code;
   }

   /**
    * Treats the whole text as a single white run covering all its characters, then measures it and
    * stamps the start time.
    */
   private void initText(char[] text, int color) {
      this.animStep = 5;
      this.animating = true;
      this.textChars = text;
      (this.lineWidths = new int[1])[0] = text.length;
      (this.lineColors = new int[1])[0] = 16777215;
      this.layoutText();
      this.startTime = GameCanvas.lastUpdateTime;
   }

   /**
    * The caller supplies the runs; tickCount and pendingCode keep whatever values they had.
    */
   public final void showTextLines(char[] text, int[] widths, int[] colors) {
      this.state = 1;
      this.animStep = 5;
      this.animating = true;
      this.textChars = text;
      this.lineWidths = widths;
      this.lineColors = colors;
      this.layoutText();
      this.startTime = GameCanvas.lastUpdateTime;
   }

   // Measures the text; '&' starts a new line and long lines wrap at 294 pixels.
   private void layoutText() {
      // Example with 6-pixel characters and "ab&c": the '&' adds 14 to height and records width
      // 12, 'c' starts a new line of 6, and the end adds 14, giving 12 by 28. Empty text gives 0
      // by 0.
      this.textHeight = 0;
      this.textWidth = 0;
      int lineWidth = 0;
      int length = this.textChars.length;

      for(int i = 0; i < length; ++i) {
         char c;
         if ((c = this.textChars[i]) == '&') {
            this.textHeight += 14;
            if (this.textWidth < lineWidth) {
               this.textWidth = lineWidth;
            }

            lineWidth = 0;
         } else {
            int charWidth = BitmapFont.charWidth(c);
            // A character that would pass 294 pixels starts a new line with itself as its first
            // width and pins the width at 294.
            if (lineWidth + charWidth > 294) {
               this.textWidth = 294;
               this.textHeight += 14;
               lineWidth = charWidth;
            } else {
               lineWidth += charWidth;
            }
         }
      }

      // A trailing '&' leaves lineWidth at 0, so it adds no empty last line.
      if (lineWidth > 0) {
         this.textHeight += 14;
      }

      if (this.textWidth < lineWidth) {
         this.textWidth = lineWidth;
      }
   }

   public final void showMessage(char[] text) {
      // State 2 closes on a timer in handleKeyInput rather than on a key.
      this.state = 2;
      this.initText(text, 16777215);
      this.startTime = GameCanvas.lastUpdateTime;
   }

   public final void showItemInfo(boolean primaryLabel, ShopItem item, int slot, int count) {
      // Categories 3 and 4 build their own text; every other category gets four runs: label,
      // count, title and body. The run lengths are character counts taken from buffer lengths.
      this.startTime = GameCanvas.lastUpdateTime;
      this.state = 1;
      switch(item.category) {
      case 3:
         this.setupTalismanInfo(item);
         break;
      case 4:
         this.setupWeaponInfo(item);
         break;
      default:
         this.lineWidths = new int[4];
         this.lineColors = new int[4];
         StringBuffer buffer = new StringBuffer();
         // Label id 24 when primaryLabel is set, otherwise 25.
         int labelId = 25;
         if (primaryLabel) {
            labelId = 24;
         }

         buffer.append(TextTable.getInstance().getText((short)labelId));
         this.lineWidths[0] = buffer.length();
         this.lineColors[0] = 7594741;
         buffer.append(' ');
         buffer.append(count);
         buffer.append(' ');
         // The count run is the space, the number and the trailing space, counted as the buffer
         // growth after the label.
         this.lineWidths[1] = buffer.length() - this.lineWidths[0];
         this.lineColors[1] = 16711680;
         buffer.append(item.title);
         this.lineWidths[2] = item.title.length;
         // The title run is coloured by the slot through SkillEffect.colorForIndex.
         this.lineColors[2] = SkillEffect.colorForIndex(slot);
         buffer.append('&');
         this.lineWidths[3] = 0;
         buffer.append(item.description);
         // The body run starts with the '&' appended above, hence the extra 1.
         this.lineWidths[3] += item.description.length + 1;
         if (item.category == 2 || item.category == 1) {
            buffer.append('&');
            SkillEffect effect;
            (effect = SkillEffect.shared).slot = (short)slot;
            effect.template = item;
            String description = effect.describe();
            buffer.append(description);
            this.lineWidths[3] += description.length() + 1;
         }

         // Items of types 21, 30, 32 and 33 get an extra fixed note appended to the body.
         if (item.type == 21 || item.type == 30 || item.type == 32 || item.type == 33) {
            buffer.append(",& vật phẩm đã tự động sử dụng");
            this.lineWidths[3] += 9;
         }

         this.lineColors[3] = 16777215;
         this.textChars = buffer.toString().toCharArray();
         break;
      }

      // Measures the finished text, then starts the opening animation; startTime was already set
      // at the top.
      this.layoutText();
      this.animating = true;
      this.animStep = 5;
   }

   private void setupTalismanInfo(ShopItem item) {
      // Types 118, 119 and 121 pick skill indices 7, 6 and 8; any other type keeps 0, which means
      // no skill text is added.
      int skillIndex = 0;
      switch(item.type) {
      case 118:
         skillIndex = 7;
         break;
      case 119:
         skillIndex = 6;
         break;
      case 121:
         skillIndex = 8;
         break;
      default:
         break;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("Đạt được Tân Pháp Bảo——");
      buffer.append(item.title);
      buffer.append("&");
      buffer.append(item.description);
      if (skillIndex == 0) {
         // Five runs alternating white and red, with the last one covering the '&' and the
         // description.
         this.lineWidths = new int[]{2, 3, 2, item.title.length, item.description.length + 1};
         this.lineColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215};
         this.textChars = buffer.toString().toCharArray();
         return;
      }

      // Thirteen runs alternating white and red over the item text followed by the skill text
      // appended below.
      this.lineWidths = new int[]{2, 3, 2, item.title.length, item.description.length + 4, 3, 1, Player2.skillNames[skillIndex].length(), 28, 2, 6, 2, 8};
      this.lineColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215};
      buffer.append("& tập được Chung Kỹ: ");
      buffer.append(Player2.skillNames[skillIndex]);
      buffer.append("(cần trang bị Pháp bảo mới có thể sử dụng), đồng thời mở ra Kỹ năng mới.&Khi trên đầu kẻ địch xuất hiện số 3, nhấn nút 3 để phát ra Chung Kỹ.");
      this.textChars = buffer.toString().toCharArray();
   }

   private void setupWeaponInfo(ShopItem item) {
      // Types 122, 123 and 124 pick skill indices 14, 15 and 16; any other type still names
      // Player2.skillNames[0].
      int skillIndex = 0;
      switch(item.type) {
      case 122:
         skillIndex = 14;
         break;
      case 123:
         skillIndex = 15;
         break;
      case 124:
         skillIndex = 16;
         break;
      default:
         break;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("Đạt được Tân Thần Khí——");
      buffer.append(item.title);
      this.lineWidths = new int[]{2, 3, 2, item.title.length, 3, 3, 1, Player2.skillNames[skillIndex].length(), 22, 5, 8, 5, 4};
      this.lineColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215};
      buffer.append("& tập được Tất sát kỹ: ");
      buffer.append(Player2.skillNames[skillIndex]);
      buffer.append("(cần trang bị Thần khí mới có thể sử dụng), đồng thời mở ra Kỹ năng mới.&Nhấn nút 7 để chuyển đổi Thần khí, Chỉ số Thần Lực đầy thì có thể nhấn nút 9 để sử dụng Tất Sát Kỹ.");
      this.textChars = buffer.toString().toCharArray();
   }

   public final void showChoice(char[] text) {
      this.state = 3;
      // Each new choice starts with the first option selected.
      this.yesSelected = true;
      this.initText(text, 16777215);
   }

   public final void showMenu(char[] text, char[] menuTitle, int[] lengths) {
      this.selected = 0;
      this.title = menuTitle;
      this.setMenuLines(text, lengths);
      this.animating = true;
      this.animStep = 5;
      // Centres the frame, with >> applied after the subtractions; with textWidth 100 and
      // textHeight 56 this gives menuX (320-100-22)>>1 = 99 and menuY (240-56-14)>>1 = 85.
      this.menuX = 320 - this.textWidth - 22 >> 1;
      this.menuY = 240 - this.textHeight - 14 >> 1;
   }

   private void setMenuLines(char[] text, int[] lengths) {
      this.state = 4;
      this.textChars = text;
      this.lineWidths = lengths;
      // Width starts at the title width, and height at 14 for the title row, plus 14 for each
      // entry.
      this.textWidth = BitmapFont.measureRange(this.title, 0, this.title.length);
      this.textHeight = 14;
      int offset = 0;
      int count = lengths.length;

      for(int i = 0; i < count; ++i) {
         int length = lengths[i];
         int width;
         if ((width = BitmapFont.measureRange(text, offset, length)) > this.textWidth) {
            this.textWidth = width;
         }

         this.textHeight += 14;
         offset += length;
         // Changes the caller's array in place, so it must hold plain lengths when passed; length
         // 4 with width 40 becomes 4 | 40<<16 = 2621444.
         lengths[i] |= width << 16;
      }
   }

   // Draws the frame growing vertically from its centre until it reaches full height.
   private final void paintTypewriter(Graphics g, int x, int y, int width, int height) {
      if (this.animating) {
         GameScreen.debugCode = 107;
         // Example with height 70: frames of 5, 25, 45 and 65 are drawn, each centred vertically;
         // the step then reaches 85, resets to 5 and ends the animation.
         drawFrame(g, x, y + (height - this.animStep >> 1), width, this.animStep);
         GameScreen.debugCode = 108;
         this.animStep += 20;
         GameScreen.debugCode = 109;
         if (this.animStep >= height) {
            this.animStep = 5;
            this.animating = false;
         }

         GameScreen.debugCode = 110;
      }
   }

   private void paintTextBox(Graphics g) {
      GameScreen.debugCode = 103;
      ++this.tickCount;
      // Centres the text on the screen; with textWidth 200 and textHeight 28, the text sits at
      // 60,106 and the frame at 47,99 with size 226 by 42.
      int textX = 320 - this.textWidth >> 1;
      int textY = 240 - this.textHeight >> 1;
      int frameX = textX - 13;
      int frameY = textY - 7;
      int frameWidth = this.textWidth + 26;
      int frameHeight = this.textHeight + 14;
      GameScreen.debugCode = 104;
      if (this.animating) {
         GameScreen.debugCode = 105;
         this.paintTypewriter(g, frameX, frameY - this.scrollY, frameWidth, frameHeight);
         GameScreen.debugCode = 106;
      } else {
         GameScreen.debugCode = 107;
         drawFrame(g, frameX, frameY - this.scrollY, frameWidth, frameHeight);
         GameScreen.debugCode = 108;
         // Body text is drawn 2 pixels below the text origin, and only once the animation has
         // finished.
         this.paintBackground(g, textX, textY + 2 - this.scrollY);
         GameScreen.debugCode = 109;
      }
   }

   private void paintChoice(Graphics g) {
      int textX = 320 - this.textWidth >> 1;
      // Two extra 14-pixel rows are reserved below the text for the two options, plus 2 pixels in
      // the frame height.
      int textY = 240 - this.textHeight - 28 >> 1;
      int frameX = textX - 11;
      int frameY = textY - 7;
      int frameWidth = this.textWidth + 22;
      int frameHeight = this.textHeight + 14 + 28 + 2;
      if (this.animating) {
         this.paintTypewriter(g, frameX, frameY, frameWidth, frameHeight);
      } else {
         drawFrame(g, frameX, frameY, frameWidth, frameHeight);
         this.paintBackground(g, textX, textY);
         g.setColor(4208452);
         int optionY = textY + this.textHeight;
         int optionWidth = this.textWidth + 16;
         if (this.yesSelected) {
            g.setColor(13285457);
            // The selected option gets a filled bar 16 pixels wider than the text, starting 3
            // pixels inside the frame.
            g.fillRect(frameX + 3, optionY, optionWidth, 14);
            g.setColor(4208452);
         }

         // Options are drawn from x 0 across the full 320-pixel width, in the colour currently set
         // on g.
         BitmapFont2.drawWrapped(g, "Có".toCharArray(), 0, optionY + 1, 320, g.getColor(), -1, true);
         optionY += 14;
         if (!this.yesSelected) {
            g.setColor(13285457);
            g.fillRect(frameX + 3, optionY, optionWidth, 14);
            g.setColor(4208452);
         }

         BitmapFont2.drawWrapped(g, "Không".toCharArray(), 0, optionY + 1, 320, g.getColor(), -1, true);
      }
   }

   private void paintMenu(Graphics g) {
      int textX = this.menuX + 11;
      int textY = this.menuY + 7;
      int frameWidth = this.textWidth + 22;
      int frameHeight = this.textHeight + 14;
      if (this.animating) {
         this.paintTypewriter(g, this.menuX, this.menuY, frameWidth, frameHeight);
      } else {
         drawFrame(g, this.menuX, this.menuY, frameWidth, frameHeight);
         int offset = 0;
         int lineY = textY;
         g.setColor(4208709);
         // The title is centred on screen x 160 rather than on menuX.
         this.font.drawText(g, this.title, 160 - (this.textWidth >> 1), textY);
         lineY += 14;
         int count = this.lineWidths.length;

         for(int i = 0; i < count; ++i) {
            int packed = this.lineWidths[i];
            // The char constant is 65535, the mask for the run length; the shift right recovers
            // the width packed in setMenuLines.
            int length = packed & '\uffff';
            int width = packed >> 16;
            int x = textX + (this.textWidth - width >> 1);
            // Each entry is centred in the text area, and its highlight extends a quarter of the
            // spare width on each side; with textWidth 100 and width 60, x is textX+20 and the bar
            // runs from x-10 for 80 pixels.
            int padding = this.textWidth - width >> 2;
            if (i == this.selected) {
               g.setColor(6576290);
               g.fillRect(x - padding, lineY - 1, width + (padding << 1), 14);
               g.setColor(7594741);
            } else {
               g.setColor(4208709);
            }

            BitmapFont.drawRun(g, this.textChars, offset, length, x, lineY);
            offset += length;
            lineY += 14;
         }
      }
   }

   private void paintBackground(Graphics g, int x, int y) {
      // Draws the body text wrapped to textWidth in fixed colours; once a close has nulled the
      // arrays, it draws nothing.
      if (this.lineWidths == null || this.textChars == null || this.lineColors == null) {
         return;
      }

      BitmapFont2.drawWrapped(g, this.textChars, x, y, this.textWidth, 4208452, 16775912, !useSmoothing);
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      // Three nested outlines in different colours, then a fill inside them.
      g.setColor(0);
      g.drawRect(x, y, width, height);
      g.setColor(9395514);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(2103569);
      g.drawRect(x + 2, y + 2, width - 4, height - 4);
      g.setColor(13289396);
      g.fillRect(x + 3, y + 3, width - 5, height - 5);
      Image corner;
      int cornerWidth = (corner = GameData.stage.bottomImage).getWidth();
      int cornerHeight = corner.getHeight();
      // Corners are skipped when the frame is shorter than two corner heights, as happens in early
      // animation frames; a 10-pixel corner needs at least 20 pixels.
      if (height < cornerHeight << 1) {
         return;
      }

      // One corner piece drawn as is, the other three mirrored or rotated.
      g.drawImage(corner, x, y + height, 36);
      ImageUtil.drawImageRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 5, x, y, 20);
      ImageUtil.drawImageRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 3, x + width, y, 24);
      ImageUtil.drawImageRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 2, x + width, y + height, 40);
   }

   private final void handleMenuKey(int keyCode) {
      // Confirm closes directly instead of calling close, so the skill-hint branch never runs for
      // menus, and the chosen index goes to the listener's page.
      switch(keyCode) {
      case -5:
      case 53:
         this.state = 0;
         this.textChars = null;
         this.lineWidths = null;
         this.lineColors = null;
         if (this.listener == null) {
            return;
         }

         ScriptPlayer page;
         if ((page = this.listener.getPage()) != null) {
            page.onEvent(this.selected, null);
         }

         return;
      case -2:
      case 56:
         // Down stops at the last entry and up stops at 0; there is no wrap-around.
         if (this.selected < this.lineWidths.length - 1) {
            ++this.selected;
         }

         return;
      case -1:
      case 50:
         if (this.selected > 0) {
            --this.selected;
         }

         return;
      default:
      }
   }

   private final void handleCloseKey(int keyCode) {
      // Confirm closes only after the animation and more than 5 painted frames; while a digit is
      // pending, close itself refuses, so only that digit can dismiss the box.
      if (!this.animating && this.tickCount > 5 && (keyCode == -5 || keyCode == 53)) {
         this.close();
      }

      // A digit key matching the pending code also dismisses the text.
      if (this.pendingCode >= 0 && keyCode - 48 == this.pendingCode) {
         this.pendingCode = -1;
         this.state = 0;
         this.textChars = null;
         this.lineWidths = null;
         this.lineColors = null;
         if (this.listener == null) {
            return;
         }

         ScriptPlayer page;
         if ((page = this.listener.getPage()) != null) {
            page.onEvent(0, null);
         }
      }
   }

   public final void close() {
      int previousState;
      // When the stage shows the skill hint, closing hands control to the stage's help view and
      // records the flag through GameData.setValue. It hides the box without clearing the text
      // arrays or notifying the listener.
      if (GameData.stage.showSkillHint) {
         GameData.stage.showSkillHint = false;
         GameData.stage.showHelp = true;
         GameData.stage.updateItemPosition();
         GameData.stage.redraw = false;
         GameData.stage.viewMode = 3;
         GameData.stage.scrollPos2 = 0;
         GameData.stage.resetPage();
         GameData.stage.exitRequested = true;
         GameData.stage.learnStep = 0;
         GameData.stage.tickCount = 0;
         GameData.setValue("Học về Kỹ năng", 1);
         GameData.stage.handleAction();
         this.state = 0;
      } else {
         if (this.pendingCode >= 0) {
            return;
         }

         this.textChars = null;
         this.lineWidths = null;
         this.lineColors = null;
         // The old state is kept so that a choice can be told apart after state is reset.
         previousState = this.state;
         this.state = 0;
         // Choices are reported by handleChoiceKey through onShow or onHide, so they skip the page
         // event.
         if (previousState == 3) {
            return;
         }

         if (this.listener == null) {
            return;
         }

         ScriptPlayer page;
         if ((page = this.listener.getPage()) != null) {
            page.onEvent(0, null);
         }
      }
   }

   private final void handleChoiceKey(int keyCode) {
      // There are only two options, so any up or down key simply toggles between them.
      switch(keyCode) {
      case -2:
      case -1:
      case 50:
      case 56:
         this.yesSelected = !this.yesSelected;
         return;
      case -5:
      case 53:
         // The box is closed before the listener runs, so a callback can open a new dialog without
         // it being cleared.
         this.close();
         if (this.listener != null) {
            if (this.yesSelected) {
               this.listener.onShow();
               return;
            }

            this.listener.onHide();
         }
      default:
      }
   }

   public final void paintLevelBars(Graphics g, int color) {
      g.setColor(color);
      this.font.drawText(g, this.headerText, 40, 90);
      int x = 70;
      int level = this.player.volumeLevel;
      int barHeight = 10;

      // Draws five bars with bottoms at y 101, heights 10, 13, 16, 19 and 22, 13 pixels apart from
      // x 70; bars at or below volumeLevel are filled.
      for(int i = 1; i <= 5; ++i) {
         g.setColor(16777215);
         g.drawRect(x, 101 - barHeight, 10, barHeight);
         if (i <= level) {
            g.setColor(4208452);
            g.fillRect(x + 1, 101 - barHeight + 1, 8, barHeight - 2);
         }

         barHeight += 3;
         x += 13;
      }
   }

   public final void paintDialog(Graphics g, int selectedSlot, Image cursor, boolean focused) {
      g.setColor(10063438);
      g.drawRect(78, 50, 163, 140);
      g.setColor(15985094);
      this.font.drawCenteredText(g, this.dialogTitle, 160, 59);
      int y = 85;
      int cursorY = 0;

      // Three slots 35 pixels apart from y 85; slotNames holds two lines per slot, at indices
      // 2*slot and 2*slot+1, and a null first line shows the placeholder instead.
      for(int slot = 0; slot < 3; ++slot) {
         if (selectedSlot == slot && focused) {
            g.setColor(16777215);
            g.drawRect(79, y + 1, 161, 33);
            g.setColor(15292210);
            cursorY = y;
         } else {
            g.setColor(1776672);
            g.fillRect(79, y + 1, 161, 33);
            g.setColor(6776930);
         }

         this.font.drawNumber(g, slot + 1, 84, y + 10);
         int index = slot << 1;
         if (this.slotNames[index] != null) {
            this.font.drawCenteredText(g, this.slotNames[index], 160, y + 7);
            this.font.drawCenteredText(g, this.slotNames[index + 1], 160, y + 22);
         } else {
            this.font.drawCenteredText(g, this.placeholderText, 160, y + 10);
         }

         y += 35;
      }

      // The cursor goes beside the selected slot only when focused; if no slot matched, cursorY
      // stays 0.
      if (focused) {
         g.drawImage(cursor, 231, cursorY + 28, 0);
      }
   }

   public final void paintDialogAlt(Graphics g, int selectedSlot, Image cursor, boolean focused) {
      g.setColor(9196775);
      g.drawRect(78, 50, 163, 140);
      g.setColor(9132713);
      this.font.drawCenteredText(g, this.dialogTitle, 160, 59);
      int y = 85;
      int cursorY = 0;

      for(int slot = 0; slot < 3; ++slot) {
         // Unlike paintDialog, this highlights the selected slot and draws the cursor whatever the
         // focus.
         if (selectedSlot == slot) {
            g.setColor(15789467);
            g.fillRect(79, y + 1, 161, 33);
            g.setColor(13992508);
            cursorY = y;
         } else {
            g.setColor(11371863);
            g.fillRect(79, y + 1, 161, 33);
            g.setColor(6380642);
         }

         this.font.drawNumber(g, slot + 1, 84, y + 10);
         int index = slot << 1;
         if (this.slotNames[index] != null) {
            this.font.drawCenteredText(g, this.slotNames[index], 160, y + 7);
            this.font.drawCenteredText(g, this.slotNames[index + 1], 160, y + 22);
         } else {
            this.font.drawCenteredText(g, this.placeholderText, 160, y + 10);
         }

         y += 35;
      }

      g.drawImage(cursor, 231, cursorY + 28, 0);
   }
}
