/*
 * Drives an in-game menu and a buy/sell shop for a key-driven display: key codes are routed by the
 * current menuPage or shop state, and the paint methods read the same fields the key handlers
 * change. The menu moves between a main list (page 0), two slot pages (1 and 2), a volume page (3)
 * and a scrolling text page (4). Questions go through chatBox, after setting its pageIndex to a
 * code for each prompt and before calling showChoice. The shop shows a six-column grid of either
 * items for sale (tab 7) or the player's stacks (tab 8), with a quantity dialog drawn over it.
 * handleInput checks the cursor, scenes, the quantity dialog and chatBox, in that order, before it
 * moves the grid cursor; money and item counts live in GameData.player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements KeyHandler, Runnable {

   private Image backgroundImage;
   private Actor headerInfo;
   public Controller inputHandler;
   private char[] headerText;
   public Actor playerData;
   private int resultCount = 15;
   public int scriptIp = 0;
   public long scriptCount;
   public int busy0;
   public char[] menuText2;
   public char[] menuText3;
   public short opcodeData;
   public ScriptPlayer scriptHold;
   private BitmapFont font;
   public boolean targetFound;
   private int chapterNumber;
   private int screenWidth = 320;
   private int screenHeight = 198;
   private int startCount;
   private int endPos = -1;
   private boolean yesPressed;
   private int condValue;
   private ItemManager conditions;
   private TextTable stringTable;
   private boolean paused;
   private boolean handled;
   private ShopScreen scenes;
   /**
    * Shared prompt box; this code sets its pageIndex just before showChoice, using the codes 4, 5,
    * 6, 10, 14 and 113.
    */
   public DialogScreen chatBox;
   private Actor actors;
   /**
    * When true, cancelling a slot page reports event 0 to scriptHold and hides the whole menu
    * instead of returning to page 0, so scriptHold must be non-null whenever this is set.
    */
   private boolean openedByScript;
   private Image digitImage;
   private int targetSlot;
   private int targetDirection;
   /**
    * While non-null, the slot action on page 1 is refused in the same way as when the player is
    * busy.
    */
   private ScriptPlayer useSkillCommand;
   private Image cursorImage;
   public Image slotImage;
   public boolean cursorActive;
   /**
    * 7 for the buy grid, 8 for the sell grid; handleInput only toggles between these two values.
    */
   public int shopTab;
   private int[] tabIds;
   public boolean menuVisible;
   /**
    * Maps each main-menu row to an action id from 0 to 4, so the order on screen can differ from
    * the action numbering.
    */
   private int[] menuItems;
   private int menuIndex;
   /**
    * 0 main menu, 1 and 2 slot pages, 3 volume, 4 scrolling text; the key handlers ignore any
    * other value.
    */
   public int menuPage;
   /**
    * Kept within 0..2 by the key handlers; slot i is read from chatBox.slots at index i * 2.
    */
   public int slotIndex;
   /**
    * While set, pages 1 and 2 ignore every key.
    */
   private boolean inputLocked;
   /**
    * Scroll offset for page 4, kept between 0 and contentHeight - 28.
    */
   private int scrollY;
   /**
    * Page 4 scrolls only when this is above 170.
    */
   private int contentHeight;
   /**
    * Player stacks shown on tab 8; may be null, and then all 18 slots are drawn empty.
    */
   private SkillEffect[] sellItems;
   private boolean shopRunning;
   public boolean shopShown;
   private short[] shopItemIds;
   private boolean quantityDialog;
   private char[] buyTitle;
   private char[] sellTitle;
   private char[] buyLabel;
   private char[] sellLabel;
   private char[] priceLabel;
   /**
    * Buying allows 0..1000; selling allows 0 up to selectedStack.value.
    */
   private int quantity;
   /**
    * Pixel width of the drawn quantity, used to place the right arrow just after the number.
    */
   private int quantityWidth;
   /**
    * One-frame flag: the next paint moves the arrow on the nudgeLeft side 3 pixels outward and
    * then clears this flag.
    */
   private boolean arrowNudge;
   private boolean nudgeLeft;
   /**
    * Grid cursor; the column runs 0..5, with six slots per row.
    */
   private int cursorRow;
   private int cursorCol;
   private SkillEffect selectedStack;
   private short selectedItemId;
   private char[] itemDescription;
   private char[] itemName;
   private int itemPrice;

   // Routes a key press to the handler of the current menu page.
   private final void dispatchKey(int key) {
      switch(this.menuPage) {
      // Main menu: the down keys first activate the cursor at row 0 and then step through
      // menuItems; up at row 0 deactivates the cursor again.
      case 0:
         switch(key) {
         case -7:
            this.cursorActive = false;
            return;
         case -6:
         case -5:
         case 53:
            // Dispatches on the action id stored for the highlighted row, not on the row number;
            // action 3 also resets scrollY so the text page opens at the top.
            switch(this.menuItems[this.menuIndex]) {
            case 0:
               this.menuPage = 1;
               return;
            case 1:
               this.menuPage = 2;
               return;
            case 2:
               this.menuPage = 3;
               return;
            case 3:
               this.menuPage = 4;
               this.scrollY = 0;
               return;
            case 4: {
               // Action 4 asks a question with text 70, tagged as prompt 4; the answer is handled
               // by chatBox, not in this method.
               char[] text = this.stringTable.getText((short)70);
               this.chatBox.pageIndex = 4;
               this.chatBox.showChoice(text);
               return;
            }
            default:
               return;
            }
         case -2:
         case 56:
            if(this.cursorActive) {
               if(this.menuIndex < this.menuItems.length - 1) {
                  ++this.menuIndex;
               }

               return;
            }

            this.cursorActive = true;
            this.menuIndex = 0;
            return;
         case -1:
         case 50:
            if(this.menuIndex == 0) {
               this.cursorActive = false;
               return;
            }

            --this.menuIndex;
            return;
         default:
            return;
         }
      // Pages 1 and 2 share the slot list, and both stay silent while inputLocked is set.
      case 1:
      case 2:
         if(!this.inputLocked) {
            switch(key) {
            case -7:
               // Cancel resets slotIndex so the next visit starts at the first slot.
               this.slotIndex = 0;
               if(this.openedByScript) {
                  this.scriptHold.onEvent(0, null);
                  this.cursorActive = false;
                  this.menuVisible = false;
                  return;
               }

               this.menuPage = 0;
               return;
            case -6:
            case -5:
            case 53:
               if(this.menuPage == 2) {
                  // Slots sit at even indexes, so slotIndex 2 checks chatBox.slots[4]. An empty
                  // slot only shows text 103; a filled one makes this screen the listener and asks
                  // prompt 6.
                  if(this.chatBox.slots[this.slotIndex << 1] == null) {
                     char[] text = this.stringTable.getText((short)103);
                     this.chatBox.showText(text);
                     return;
                  }

                  this.chatBox.listener = this;
                  this.chatBox.pageIndex = 6;
                  char[] text = this.stringTable.getText((short)104);
                  this.chatBox.showChoice(text);
                  return;
               }

               // Fetched before the checks, but shown only when the action is refused.
               char[] busyText = this.stringTable.getText((short)185);
               // Refuses while the player is busy, while conditions holds anything in its first
               // slot, or while a skill command is pending.
               if(!GameData.player.isBusy() && this.conditions.slots[0] == null && this.useSkillCommand == null) {
                  // Without the storage unlock the player is first offered the storage purchase as
                  // prompt 14, unless the menu is held by a script whose opcode is 91.
                  if(!ShopScreen.storageUnlocked && (this.scriptHold == null || this.scriptHold.opcode != 91)) {
                     this.chatBox.pageIndex = 14;
                     this.chatBox.showChoice("Có dùng 20000 kim tiền mua chức năng lưu trữ không?".toCharArray());
                     return;
                  }

                  // Text 181 when the slot is occupied and 182 when it is empty; both are asked as
                  // prompt 10.
                  int textId = 182;
                  if(this.chatBox.slots[this.slotIndex << 1] != null) {
                     textId = 181;
                  }

                  this.chatBox.pageIndex = 10;
                  char[] confirmText = this.stringTable.getText((short)textId);
                  this.chatBox.showChoice(confirmText);
                  return;
               } else {
                  this.chatBox.showText(busyText);
                  return;
               }
            case -2:
            case 56:
               // slotIndex stays within 0..2, so pressing past either end does nothing.
               if(this.slotIndex < 2) {
                  ++this.slotIndex;
               }

               return;
            case -1:
            case 50:
               if(this.slotIndex > 0) {
                  --this.slotIndex;
               }

               return;
            default:
               return;
            }
         }

         return;
      // Page 3 only changes the music volume, through the shared MusicPlayer.
      case 3:
         switch(key) {
         case -7:
            this.menuPage = 0;
            return;
         case -4:
         case 54:
            MusicPlayer.getInstance().increaseVolume();
            return;
         case -3:
         case 52:
            MusicPlayer.getInstance().decreaseVolume();
            return;
         default:
            return;
         }
      case 4:
         switch(key) {
         case -7:
            this.menuPage = 0;
            return;
         case -2:
         case 56:
            // Each press moves 14 pixels, capped at contentHeight - 28. Example: with
            // contentHeight 200 the stop is 172, reached on the 13th press, because 13 * 14 = 182
            // is clamped to 172.
            if(this.contentHeight > 170) {
               this.scrollY += 14;
               if(this.scrollY >= this.contentHeight - 28) {
                  this.scrollY = this.contentHeight - 28;
               }

               return;
            }
            break;
         case -1:
         case 50:
            if(this.contentHeight > 170) {
               this.scrollY -= 14;
               if(this.scrollY < 0) {
                  this.scrollY = 0;
               }

               return;
            }
            break;
         default:
            break;
         }
         return;
      default:
         return;
      }
   }

   /**
    * Uses the same scroll rules as page 4 of dispatchKey; when contentHeight is 170 or less, only
    * -7 has an effect.
    */
   private final void handleScrollKey(int key) {
      switch(key) {
      case -7:
         this.menuPage = 0;
         return;
      case -2:
      case 56:
         if(this.contentHeight <= 170) {
            return;
         }

         this.scrollY += 14;
         if(this.scrollY >= this.contentHeight - 28) {
            this.scrollY = this.contentHeight - 28;
         }

         return;
      case -1:
      case 50:
         if(this.contentHeight <= 170) {
            return;
         }

         this.scrollY -= 14;
         if(this.scrollY < 0) {
            this.scrollY = 0;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as pages 1 and 2 of dispatchKey. Here the storage test is written the
    * other way round: it proceeds when storage is unlocked or when scriptHold is on opcode 91.
    */
   private final void handleDialogKey(int key) {
      if(this.inputLocked) {
         return;
      }

      switch(key) {
      case -7:
         this.slotIndex = 0;
         if(this.openedByScript) {
            this.scriptHold.onEvent(0, null);
            this.cursorActive = false;
            this.menuVisible = false;
            return;
         }

         this.menuPage = 0;
         return;
      case -6:
      case -5:
      case 53:
         if(this.menuPage == 2) {
            if(this.chatBox.slots[this.slotIndex << 1] == null) {
               char[] text = this.stringTable.getText((short)103);
               this.chatBox.showText(text);
               return;
            }

            this.chatBox.listener = this;
            this.chatBox.pageIndex = 6;
            char[] text = this.stringTable.getText((short)104);
            this.chatBox.showChoice(text);
            return;
         }

         char[] busyText = this.stringTable.getText((short)185);
         if(!GameData.player.isBusy() && this.conditions.slots[0] == null && this.useSkillCommand == null) {
            if(ShopScreen.storageUnlocked || this.scriptHold != null && this.scriptHold.opcode == 91) {
               int textId = 182;
               if(this.chatBox.slots[this.slotIndex << 1] != null) {
                  textId = 181;
               }

               this.chatBox.pageIndex = 10;
               char[] confirmText = this.stringTable.getText((short)textId);
               this.chatBox.showChoice(confirmText);
               return;
            }

            this.chatBox.pageIndex = 14;
            this.chatBox.showChoice("Có dùng 20000 kim tiền mua chức năng lưu trữ không?".toCharArray());
            return;
         }

         this.chatBox.showText(busyText);
         return;
      case -2:
      case 56:
         if(this.slotIndex < 2) {
            ++this.slotIndex;
         }

         return;
      case -1:
      case 50:
         if(this.slotIndex > 0) {
            --this.slotIndex;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as page 0 of dispatchKey.
    */
   private final void handleMenuKey(int key) {
      switch(key) {
      case -7:
         this.cursorActive = false;
         return;
      case -6:
      case -5:
      case 53:
         switch(this.menuItems[this.menuIndex]) {
         case 0:
            this.menuPage = 1;
            return;
         case 1:
            this.menuPage = 2;
            return;
         case 2:
            this.menuPage = 3;
            return;
         case 3:
            this.menuPage = 4;
            this.scrollY = 0;
            return;
         case 4: {
            char[] text = this.stringTable.getText((short)70);
            this.chatBox.pageIndex = 4;
            this.chatBox.showChoice(text);
            return;
         }
         default:
            return;
         }
      case -2:
      case 56:
         if(this.cursorActive) {
            if(this.menuIndex < this.menuItems.length - 1) {
               ++this.menuIndex;
            }

            return;
         }

         this.cursorActive = true;
         this.menuIndex = 0;
         return;
      case -1:
      case 50:
         if(this.menuIndex == 0) {
            this.cursorActive = false;
            return;
         }

         --this.menuIndex;
         return;
      default:
         return;
      }
   }

   /**
    * Runs the highlighted main-menu action by its action id; menuIndex must index menuItems, so
    * menuItems cannot be empty.
    */
   private final void activateCurrentItem() {
      switch(this.menuItems[this.menuIndex]) {
      case 0:
         this.menuPage = 1;
         return;
      case 1:
         this.menuPage = 2;
         return;
      case 2:
         this.menuPage = 3;
         return;
      case 3:
         this.menuPage = 4;
         this.scrollY = 0;
         return;
      case 4: {
         char[] text = this.stringTable.getText((short)70);
         this.chatBox.pageIndex = 4;
         this.chatBox.showChoice(text);
         return;
      }
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as page 3 of dispatchKey.
    */
   private void handleSystemKey(int key) {
      switch(key) {
      case -7:
         this.menuPage = 0;
         return;
      case -4:
      case 54:
         MusicPlayer.getInstance().increaseVolume();
         return;
      case -3:
      case 52:
         MusicPlayer.getInstance().decreaseVolume();
         return;
      default:
         return;
      }
   }

   // Draws value with digits cut from a strip image, last digit ending at right.
   private static void drawNumber(Graphics graphics, int value, Image digits, int digitWidth, int right, int y) {
      // Draws from right to left: each pass takes value % 10, cuts that digit from the strip at
      // digit * digitWidth, and then moves one cell left. Example: 305 with width 5 and right 100
      // draws 5 at x 95, 0 at 90 and 3 at 85.
      int x = right - digitWidth;
      int height = digits.getHeight();
      // Zero would end the loop at once, so it is drawn as a single 0 cell.
      if(value == 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, height);
         return;
      }

      int rest = value;
      while(rest != 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, digitWidth * (rest % 10), 0, digitWidth, height);
         rest /= 10;
         x -= digitWidth;
      }
   }

   // Draws value with digits cut from a strip image, first digit starting at left.
   private static void drawNumberRight(Graphics graphics, int value, Image digits, int digitWidth, int left, int y) {
      // Finds the right edge from the digit count, then draws as drawNumber does. If
      // countDigits(42) gives 2, then left 50 and width 5 put 4 at x 50 and 2 at x 55.
      int right = left + ImageUtil.countDigits(value) * digitWidth;
      int x = right - digitWidth;
      int height = digits.getHeight();
      if(value == 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, height);
         return;
      }

      int rest = value;
      while(rest != 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, digitWidth * (rest % 10), 0, digitWidth, height);
         rest /= 10;
         x -= digitWidth;
      }
   }

   // Tab 7 lists the items for sale, tab 8 the player's items to sell.
   private void paintInventory(Graphics graphics) {
      drawTabs(graphics, tabIds, shopTab);
      graphics.setColor(10063438);
      graphics.drawRect(62, 45, 198, 100);
      graphics.drawRect(62, 155, 198, 61);
      // Grid origin. Slots are 30 pixels apart, rows 32 pixels apart, six slots per row, so index
      // 7 lands at column 1 of row 1, at x 103 and y 85.
      int x = 73;
      int y = 53;
      int col = 0;
      int row = 0;
      if(this.shopTab == 7) {
         // The buy tab draws exactly as many slots as shopItemIds holds.
         int count = shopItemIds.length;
         for(int i = 0; i < count; ++i) {
            ItemInfo item = GameData.getItem(shopItemIds[i]);
            graphics.drawImage(slotImage, x, y, 0);
            item.drawIcon(graphics, x + 1, y + 1);
            // The cursor is a white frame 3 pixels larger than the slot, plus the cursor image
            // offset 15 pixels into the slot.
            if(cursorActive && col == cursorCol && row == cursorRow) {
               graphics.setColor(16777215);
               graphics.drawRect(x - 2, y - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
               graphics.drawImage(cursorImage, x + 15, y + 15, 0);
            }

            x += 30;
            if(++col >= 6) {
               col = 0;
               x = 73;
               y += 32;
               ++row;
            }
         }
      } else {
         // The sell tab always draws 18 slots, in three rows; slots past the end of sellItems stay
         // empty.
         int count = 0;
         if(sellItems != null) {
            count = sellItems.length;
         }

         for(int i = 0; i < 18; ++i) {
            SkillEffect stack = null;
            if(i < count) {
               stack = sellItems[i];
            }

            graphics.drawImage(slotImage, x, y, 0);
            if(stack != null) {
               stack.template.drawIcon(graphics, x + 1, y + 1);
               // The stack count is drawn from a point near the slot's lower right corner, growing
               // to the right.
               drawNumberRight(graphics, stack.value, digitImage, 5, x + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
            }

            if(cursorActive && col == cursorCol && row == cursorRow) {
               graphics.setColor(16777215);
               graphics.drawRect(x - 2, y - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
               graphics.drawImage(cursorImage, x + 15, y + 15, 0);
            }

            x += 30;
            if(++col >= 6) {
               col = 0;
               x = 73;
               y += 32;
               ++row;
            }
         }
      }

      // The name, price label and price appear only after a selection has set itemName.
      if(itemName != null) {
         graphics.setColor(10640858);
         font.drawText(graphics, itemName, 67, 157);
         font.drawText(graphics, priceLabel, 198, 157);
         font.drawNumber(graphics, itemPrice, 230, 157);
      }

      if(itemDescription != null) {
         graphics.setColor(15038212);
         font.drawWrapped(graphics, itemDescription, 67, 175, 188);
      }

      // The quantity dialog uses the sell title and label on tab 8 and the buy ones otherwise.
      if(quantityDialog) {
         DialogScreen.drawFrame(graphics, 57, 104, 200, 33);
         graphics.setColor(4208452);
         char[] title = this.buyTitle;
         if(this.shopTab == 8) {
            title = this.sellTitle;
         }

         this.font.drawCenteredText(graphics, title, 160, 108);
         char[] label = this.buyLabel;
         if(this.shopTab == 8) {
            label = this.sellLabel;
         }

         this.font.drawText(graphics, label, 82, 120);
         int leftArrowX = 152;
         // The nudge moves the arrow 3 pixels for this frame only, because the flag is cleared
         // once the arrow is drawn.
         if(this.arrowNudge && this.nudgeLeft) {
            leftArrowX -= 3;
            this.arrowNudge = false;
         }

         BitmapFont.drawGlyphAt(graphics, '<', leftArrowX, 120);
         this.font.drawNumber(graphics, this.quantity, 162, 120);
         // The right arrow follows the number: a 10-pixel quantity places it at 162 + 10 + 2 =
         // 174.
         int rightArrowX = 162 + this.quantityWidth + 2;
         if(this.arrowNudge && !this.nudgeLeft) {
            rightArrowX += 3;
            this.arrowNudge = false;
         }

         BitmapFont.drawGlyphAt(graphics, '>', rightArrowX, 120);
      }

      // Overlay and soft keys are drawn last, so they cover the grid and the dialog.
      drawOverlay(graphics);
      drawSoftKeys(graphics, true, true);
   }

   /**
    * Draws only the quantity dialog, in the same way as the end of paintInventory, and also clears
    * arrowNudge after drawing the nudged arrow.
    */
   private final void paintPriceBar(Graphics graphics) {
      DialogScreen.drawFrame(graphics, 57, 104, 200, 33);
      graphics.setColor(4208452);
      char[] title = this.buyTitle;
      if(this.shopTab == 8) {
         title = this.sellTitle;
      }

      this.font.drawCenteredText(graphics, title, 160, 108);
      char[] label = this.buyLabel;
      if(this.shopTab == 8) {
         label = this.sellLabel;
      }

      this.font.drawText(graphics, label, 82, 120);
      int leftArrowX = 152;
      if(this.arrowNudge && this.nudgeLeft) {
         leftArrowX -= 3;
         this.arrowNudge = false;
      }

      BitmapFont.drawGlyphAt(graphics, '<', leftArrowX, 120);
      this.font.drawNumber(graphics, this.quantity, 162, 120);
      int rightArrowX = 162 + this.quantityWidth + 2;
      if(this.arrowNudge && !this.nudgeLeft) {
         rightArrowX += 3;
         this.arrowNudge = false;
      }

      BitmapFont.drawGlyphAt(graphics, '>', rightArrowX, 120);
   }

   private void handleInput(int key) {
      // With the cursor inactive the shop is in tab mode: -7 closes the shop and reports event 100
      // to scriptHold if there is one, confirm or down enter the grid, and left or right switch
      // tabs.
      if(!this.cursorActive) {
         switch(key) {
         case -7:
            this.shopRunning = false;
            this.shopShown = false;
            if(this.scriptHold != null) {
               this.scriptHold.onEvent(100, null);
            }
            return;
         case -6:
         case -5:
         case -2:
         case 56:
            this.cursorActive = true;
            return;
         case -4:
         case -3:
         case 52:
         case 54:
            if(this.shopTab == 7) {
               this.shopTab = 8;
            } else {
               this.shopTab = 7;
            }

            // Switching tabs resets the cursor to the first slot and clears the texts before
            // updateSelection runs for the new tab.
            this.cursorCol = 0;
            this.cursorRow = 0;
            this.itemDescription = null;
            this.itemName = null;
            this.updateSelection();
            return;
         default:
            return;
         }
      }

      // Open scenes, then the quantity dialog, then the chat box take keys before the grid, in
      // that order.
      if(this.scenes.isActive()) {
         this.scenes.handleKey(key);
         return;
      }

      if(this.quantityDialog) {
         switch(key) {
         case -7:
            this.quantityDialog = false;
            return;
         case -6:
         case -5:
         case 53:
            this.quantityDialog = false;
            // Confirming 0 only closes the dialog. A purchase costs quantity * price, so 3 items
            // at 50 cost 150, and it is refused with a message when money is below that; a sale
            // goes on to prompt 5.
            if(this.quantity != 0) {
               if(this.shopTab == 7) {
                  ItemInfo item = GameData.getItem(this.selectedItemId);
                  int cost = this.quantity * item.getPrice();
                  Player player = GameData.player;
                  if(cost > player.money) {
                     this.showNotEnoughMoney();
                     return;
                  }

                  // Money is taken and the items are added before the message is shown; then the
                  // selection is refreshed and the stage and the active missions are advanced.
                  player.money -= cost;
                  player.addItemCount(this.selectedItemId, this.quantity);
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append("Vật phẩm mua sắm thành công, tốn ");
                  buffer.append(cost);
                  buffer.append("Kim");
                  this.chatBox.showText(buffer.toString().toCharArray());
                  this.updateSelection();
                  GameData.stage.advance();
                  MissionManager.getInstance().updateActive();
                  return;
               }

               this.chatBox.pageIndex = 5;
               this.chatBox.showChoice("Xác nhận bán đi?".toCharArray());
            }

            return;
         case -4:
         case 54:
            this.nudgeLeft = false;
            if(this.shopTab == 8) {
               // Each step re-measures the number through updateItemOffset and nudges the matching
               // arrow; at the limit nothing changes.
               if(this.quantity < this.selectedStack.value) {
                  ++this.quantity;
                  this.updateItemOffset();
                  this.arrowNudge = true;
               }

               return;
            }

            if(this.quantity < 1000) {
               ++this.quantity;
               this.updateItemOffset();
               this.arrowNudge = true;
            }
            return;
         case -3:
         case 52:
            this.nudgeLeft = true;
            // The quantity never goes below 0.
            if(this.quantity > 0) {
               --this.quantity;
               this.updateItemOffset();
               this.arrowNudge = true;
            }
            return;
         default:
            return;
         }
      }

      if(this.chatBox.isActive()) {
         this.chatBox.dispatchKey(key);
         return;
      }

      switch(key) {
      case -7:
         this.cursorActive = false;
         this.itemDescription = null;
         this.itemName = null;
         break;
      case -6:
      case -5:
      case 53:
         // On the sell tab a stack of more than one opens the dialog preset to the whole stack, a
         // single item goes straight to prompt 5, and an empty slot does nothing.
         if(this.shopTab == 8) {
            if(this.selectedStack != null) {
               if(this.selectedStack.value > 1) {
                  this.quantityDialog = true;
                  this.quantity = this.selectedStack.value;
                  this.updateItemOffset();
               } else {
                  this.chatBox.pageIndex = 5;
                  this.chatBox.showChoice("Xác nhận bán đi?".toCharArray());
               }
            }
         } else if(this.selectedItemId == 21 && SkillEffect.purchaseCount21 >= 3 || this.selectedItemId == 30 && SkillEffect.purchaseCount30 >= 3) {
            this.chatBox.showString("Vật phẩm chỉ có thể mua 3 lần, bạn đã mua ba lượt, không thể mua nữa.");
         } else {
            // These items are bought one at a time after a confirmation.
            boolean singlePurchase = this.selectedItemId == 21 || this.selectedItemId == 30 || this.selectedItemId == 32 || this.selectedItemId == 33 || this.selectedItemId == 115 || this.selectedItemId == 125;
            if(singlePurchase) {
               StringBuffer buffer = new StringBuffer();
               ItemInfo item = GameData.getItem(this.selectedItemId);
               buffer.append("Mua sắm");
               buffer.append(item.title);
               buffer.append("Cần ");
               buffer.append(item.getPrice());
               buffer.append(", xác nhận mua ");
               // Prompt 113 asks the player to confirm buying one of the item, showing its title
               // and price.
               this.chatBox.pageIndex = 113;
               this.chatBox.showChoice(buffer.toString().toCharArray());
            } else {
               // Every other item opens the quantity dialog starting at 1.
               this.quantityDialog = true;
               this.quantity = 1;
               this.updateItemOffset();
            }
         }
         break;
      case -4:
      case 54: {
         // Moving right wraps to the next row after column 5; if updateSelection rejects the new
         // cell, the old position is restored and selected again.
         int oldCol = this.cursorCol;
         int oldRow = this.cursorRow;
         ++this.cursorCol;
         if(this.cursorCol >= 6) {
            this.cursorCol = 0;
            ++this.cursorRow;
         }

         if(!this.updateSelection()) {
            this.cursorCol = oldCol;
            this.cursorRow = oldRow;
            this.updateSelection();
         }
         break;
      }
      case -3:
      case 52:
         // Left from the first slot does nothing; from column 0 it wraps to column 5 of the row
         // above.
         if(this.cursorRow != 0 || this.cursorCol != 0) {
            --this.cursorCol;
            if(this.cursorCol < 0) {
               --this.cursorRow;
               this.cursorCol = 5;
            }

            this.updateSelection();
         }
         break;
      case -2:
      case 56:
         // Down is undone when updateSelection rejects the row below.
         ++this.cursorRow;
         if(!this.updateSelection()) {
            --this.cursorRow;
            this.updateSelection();
         }
         break;
      case -1:
      case 50:
         // Up from row 0 leaves the grid, returning to tab mode and clearing the item texts.
         if(this.cursorRow != 0) {
            --this.cursorRow;
            this.updateSelection();
            return;
         }

         this.cursorActive = false;
         this.itemDescription = null;
         this.itemName = null;
         break;
      default:
         break;
      }
   }
}
