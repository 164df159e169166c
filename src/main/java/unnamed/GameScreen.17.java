/*
 * Routes phone key codes for a multi-page game menu to the action for the page being shown.
 * viewMode picks one of seven pages (0 to 6), and redraw decides whether that page is open. While
 * redraw is false, keys cycle viewMode or call handleAction. While it is true, the page reads the
 * key, and most pages return to the cycling state by clearing redraw. handleKeyAction and
 * handleOpenMenuKey change the same cursor, tab and tutorial fields, and they differ only on pages
 * 4 and 6; yes/no questions go through popup, which gets this screen as listener first.
 */
package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Only the key routing is shown here. All of its state lives in the fields below, which both
 * handlers read and change in place.
 */
public final class GameScreen extends BaseScreen implements KeyHandler, Runnable {
   private Image backImage;
   private Actor mainActor;
   private Image frameImage;
   public boolean autoPlay;
   private int[] actionQueue = new int[100];
   private char[] infoLabel;
   /**
    * The length of extraPages is the width of the first row of the skill grid on page 3. Any
    * itemIndex below that length points into this row.
    */
   private int[] extraPages;
   /**
    * The length of colorMap is the width of the grid's second row, whose indexes start at
    * extraPages.length. The down key checks colorMap for null before moving into that row.
    */
   private int[] colorMap;
   private char[] hintText;
   /**
    * Set by the tutorial's fire key when the current skill has no description. While it is true,
    * the fire key in the skill grid does nothing.
    */
   private boolean isLoaded;
   /**
    * Reset in place of opening the learn dialog when the tutorial's fire key reaches a skill that
    * has no description.
    */
   private Actor fallbackSprite;
   private int lineHeight = 15;
   /**
    * While true, page 3 runs the learnStep tutorial before normal handling, and the fire key takes
    * the fallbackSprite path in place of the cost checks.
    */
   public boolean exitRequested;
   /**
    * Tutorial step on page 3. Steps 1 and 2 advance only on the -5 or 53 key, step 4 ends the
    * tutorial, and every other step swallows all keys.
    */
   public int learnStep;
   private int pageIndex;
   public long learnTimer;
   public char[] titleText;
   public int[] lineColors;
   public short skillCode;
   public boolean needsRepaint;
   private int anchor;
   private int targetX;
   private int screenWidth = 320;
   private int screenHeight = 198;
   private int activeCount;
   private boolean firstResolution;
   private TextLookup textBundle;
   public DialogScreen popup;
   private char[] messageBuffer;
   private int animTick;
   private int frameDelay;
   private boolean cursorOn;
   /**
    * True while a menu page is open. Clearing it, as the -7 key does on most pages, sends the next
    * key back to page cycling.
    */
   public boolean redraw;
   /**
    * Page shown, kept in 0..6. The cycling keys wrap from 6 to 0 and from 0 to 6.
    */
   public int viewMode;
   public boolean showHelp;
   /**
    * Option codes on the first sub-page of page 6. Codes 0 to 3 open sub-pages 1 to 4, and code 4
    * asks for confirmation.
    */
   private int[] choices;
   private int choiceIndex;
   /**
    * Sub-page of page 6. 0 is the option list, 1 and 2 go to handleDialogKey, 3 adjusts the music
    * volume and 4 goes to handleScrollKey.
    */
   public int scrollPos2;
   private int scrollY2;
   private boolean hasCheckpoint;
   /**
    * Cursor row on page 1, kept between 0 and getScore() minus 1 by the left and right keys.
    */
   private int selectedSlot2;
   /**
    * Tab on page 1, from 0 to 4. Only tab 4 scrolls its list, using itemOffset.
    */
   private int tab;
   private SkillEffect selectedItem;
   private SkillEffect[] items;
   /**
    * First shown entry of items on tab 4. It advances only while items.length is greater than
    * itemOffset + 9, so with 12 items it stops at 3.
    */
   private int itemOffset;
   /**
    * inColumn and bottomListActive mark which list on page 4 holds the cursor. At most one of them
    * is set. When neither is set, the cursor chooses a list through columnIndex, which is 0 or 1.
    */
   private boolean inColumn;
   private boolean bottomListActive;
   private int columnIndex;
   private int bottomCursor;
   /**
    * bottomCursor and bottomScroll are the cursor and the first visible row in bagSlots. Three
    * rows show at a time.
    */
   private int bottomScroll;
   /**
    * currentStop is the cursor in columnItems. firstIdx is its first visible row, and it stays
    * between currentStop - 2 and currentStop.
    */
   private int currentStop;
   private int firstIdx;
   private Task[] bagSlots;
   private Task[] columnItems;
   /**
    * detailMode shows activeStop. popupOpen is one more layer over it, opened by -6 only when
    * hasCheckpoint is true.
    */
   private boolean detailMode;
   private boolean popupOpen;
   private Task activeStop;
   /**
    * Tab on page 3's tab row, from 0 to 2. The arrow keys wrap it.
    */
   private int tabIndex;
   private int itemIndex;
   /**
    * True while page 3's cursor is on the tab row rather than in the skill grid.
    */
   private boolean animating2;
   public boolean busy2;

   /**
    * Handles one key press. If no page is open, it moves between pages. Otherwise the page in
    * viewMode interprets the key.
    */
   private final void handleKeyAction(int key) {
      // With no page open, -7 hides the help overlay, the fire-type keys act on the current page,
      // and the arrow keys change pages.
      if(!this.redraw) {
         switch(key) {
         case -7:
            this.showHelp = false;
            return;
         case -6:
         case -5:
         case -2:
         case 53:
         case 56:
            this.handleAction();
            return;
         case -4:
         case 54:
            // Wraps the page index, so moving right from page 6 lands on page 0. resetPage runs
            // after a move in either direction.
            ++this.viewMode;
            if(this.viewMode > 6) {
               this.viewMode = 0;
            }

            this.resetPage();
            return;
         case -3:
         case 52:
            --this.viewMode;
            if(this.viewMode < 0) {
               this.viewMode = 6;
            }

            this.resetPage();
         default:
         }
      } else {
         switch(this.viewMode) {
         case 0:
            return;
         case 1:
            // cursorOn is tested before busy2. Each of them sends every key to its own handler,
            // and the tab list below sees the key only when both are false.
            if(this.cursorOn) {
               this.handleMenuKey2(key);
            } else if(this.busy2) {
               this.setTarget(key);
            } else {
               int extra = 0;

               switch(key) {
               case -7:
                  this.redraw = false;
                  return;
               case -6:
               case -5:
               case 53:
                  this.buildStatement(this.selectedItem);
                  return;
               case -4:
               case 54:
                  // getScore gives the row count the cursor may reach. For example, with
                  // getScore() = 5 the cursor stops at row 4, after which only tab 4 keeps
                  // scrolling.
                  extra = this.getScore();
                  if(this.selectedSlot2 < extra - 1) {
                     ++this.selectedSlot2;
                     this.updateHint();
                     return;
                  }

                  if(this.tab == 4 && this.items != null && this.items.length > this.itemOffset + 9) {
                     ++this.itemOffset;
                     this.updateHint();
                     return;
                  }
                  break;
               case -3:
               case 52:
                  if(this.selectedSlot2 > 0) {
                     --this.selectedSlot2;
                     this.updateHint();
                     return;
                  }

                  if(this.tab == 4 && this.itemOffset > 0) {
                     --this.itemOffset;
                     this.updateHint();
                     return;
                  }
                  break;
               case -2:
               case 56:
                  // Moving the tab runs clampCursor and then updateHint, in that order.
                  if(this.tab < 4) {
                     ++this.tab;
                     this.clampCursor();
                     this.updateHint();
                     return;
                  }
                  break;
               case -1:
               case 50:
                  // Moving left from tab 0 closes the page rather than wrapping.
                  if(this.tab != 0) {
                     --this.tab;
                     this.clampCursor();
                     this.updateHint();
                     return;
                  }

                  this.redraw = false;
                  return;
               }
            }
            return;
         case 2:
            this.handleUpgradeKey(key);
            return;
         case 3:
            // true when the tutorial step has taken this key
            boolean consumed = false;
            // Trace: at step 1 the fire key moves to step 2 and returns the cursor to the skill
            // grid. At step 2 the fire key moves to step 3 and is not consumed, so the same key
            // also runs the grid's fire branch below.
            if(this.exitRequested) {
               switch(this.learnStep) {
               case 1:
                  if(key == -5 || key == 53) {
                     ++this.learnStep;
                     this.pageIndex = 0;
                     this.animating2 = false;
                     this.refreshTab();
                  }
                  consumed = true;
                  break;
               case 2:
                  if(key == -5 || key == 53) {
                     ++this.learnStep;
                     this.pageIndex = 0;
                  } else {
                     consumed = true;
                  }
                  break;
               // Step 4 ends the tutorial and stores 2 under the GameData key. The -7 key on the
               // tab row later raises it from 2 to 3.
               case 4:
                  this.exitRequested = false;
                  GameData.setValue("Học về Kỹ năng", 2);
                  consumed = true;
                  break;
               default:
                  consumed = true;
                  break;
               }
            }

            if(!consumed) {
               // Tab-row keys. Fire drops into the grid at its first cell.
               if(this.animating2) {
                  switch(key) {
                  case -7:
                     // When the stored value is 2, -7 sets it to 3 and clears the tutorial and
                     // help flags without closing the page.
                     if(GameData.getValue("Học về Kỹ năng") == 2) {
                        GameData.setValue("Học về Kỹ năng", 3);
                        this.exitRequested = false;
                        this.showHelp = false;
                        break;
                     }

                     this.redraw = false;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     this.animating2 = false;
                     this.itemIndex = 0;
                     break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     // cycle through the three tabs
                     --this.tabIndex;
                     if(this.tabIndex < 0) {
                        this.tabIndex += 3;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     ++this.tabIndex;
                     if(this.tabIndex >= 3) {
                        this.tabIndex -= 3;
                     }
                     break;
                  default:
                     break;
                  }

                  // refreshTab runs after every key on the tab row, including keys that changed
                  // nothing.
                  this.refreshTab();
               } else {
                  switch(key) {
                  case -7:
                     this.animating2 = true;
                     break;
                  case -5:
                  case 53:
                     // The checks run in this order: show the skill's description if there is one,
                     // then the tutorial reset, then skill points, then gold. Only if all pass
                     // does the learn question appear.
                     if(!this.isLoaded) {
                        String text = GameData.menuState.getSkillDescription(this.currentSkillId());
                        if(text != null) {
                           this.popup.showText(text.toCharArray());
                        } else {
                           if(this.exitRequested) {
                              this.isLoaded = true;
                              this.fallbackSprite.reset();
                              break;
                           }

                           if(!this.isLoaded) {
                              if(GameData.menuState.skillPoints <= 0) {
                                 this.popup.showText(TextLookup.instance().getText((short)190));
                                 break;
                              }

                              if(GameData.menuState.gold < GameData.menuState.getSkillCost(this.currentSkillId())) {
                                 this.showNotEnoughMoney();
                                 break;
                              }

                              // The popup's answer comes back to this screen, with pageIndex 9
                              // identifying the question.
                              this.popup.listener = this;
                              this.popup.pageIndex = 9;
                              this.popup.showChoice("Có học kỹ năng này không?".toCharArray());
                           }
                        }
                     }
                     break;
                  case -4:
                  case 54:
                     // Down moves from the first row to the same column of the second, clamped to
                     // its last cell. With widths 4 and 3, index 2 goes to 6, and index 3 goes to
                     // 7, which is clamped to 6.
                     if(this.itemIndex < this.extraPages.length && this.colorMap != null) {
                        this.itemIndex += this.extraPages.length;
                        if(this.itemIndex >= this.extraPages.length + this.colorMap.length) {
                           this.itemIndex = this.extraPages.length + this.colorMap.length - 1;
                        }

                        this.refreshItemText();
                     }
                     break;
                  case -3:
                  case 52:
                     // Up subtracts the first row's width, so index 6 returns to 2 when the first
                     // row is 4 wide.
                     if(this.itemIndex >= this.extraPages.length) {
                        this.itemIndex -= this.extraPages.length;
                        this.refreshItemText();
                     }
                     break;
                  case -2:
                  case 56:
                     // Right stops at the end of whichever row the cursor is in, so it never
                     // crosses from row one to row two.
                     if(this.itemIndex < this.extraPages.length - 1) {
                        ++this.itemIndex;
                     } else if(this.itemIndex >= this.extraPages.length && this.itemIndex < this.extraPages.length + this.colorMap.length - 1) {
                        ++this.itemIndex;
                     }

                     this.refreshItemText();
                     break;
                  case -1:
                  case 50:
                     // Left stops at index 0 in the first row. In the second row it stops at
                     // extraPages.length, the row's first cell.
                     if(this.itemIndex < this.extraPages.length && this.itemIndex > 0) {
                        --this.itemIndex;
                     } else if(this.itemIndex > this.extraPages.length) {
                        --this.itemIndex;
                     }

                     this.refreshItemText();
                     break;
                  default:
                     break;
                  }

                  // finishMenu runs after every key handled in the grid, even when the cursor did
                  // not move.
                  GameData.menuState.finishMenu();
               }
            }
            return;
         case 4:
            this.handleTaskKey(key);
            return;
         case 5:
            switch(key) {
            case -7:
               this.redraw = false;
            default:
            }
            return;
         case 6:
            switch(this.scrollPos2) {
            case 0:
               switch(key) {
               case -7:
                  this.redraw = false;
                  return;
               case -6:
               case -5:
               case 53:
                  // The value under the cursor, not the cursor position, picks the sub-page. Code
                  // 3 also returns scrollY2 to the top.
                  switch(this.choices[this.choiceIndex]) {
                  case 0:
                     this.scrollPos2 = 1;
                     return;
                  case 1:
                     this.scrollPos2 = 2;
                     return;
                  case 2:
                     this.scrollPos2 = 3;
                     return;
                  case 3:
                     this.scrollPos2 = 4;
                     this.scrollY2 = 0;
                     return;
                  case 4:
                     // Text 70 is shown as a yes/no choice, with popup pageIndex 4 identifying the
                     // question.
                     char[] confirm = this.textBundle.getText((short)70);
                     this.popup.pageIndex = 4;
                     this.popup.showChoice(confirm);
                     return;
                  default:
                     return;
                  }
               case -2:
               case 56:
                  if(!this.redraw) {
                     this.redraw = true;
                     this.choiceIndex = 0;
                     return;
                  }

                  // The cursor stops at the last option and does not wrap.
                  if(this.choiceIndex < this.choices.length - 1) {
                     ++this.choiceIndex;
                     return;
                  }

                  return;
               case -1:
               case 50:
                  // Moving up from the first option closes the page.
                  if(this.choiceIndex == 0) {
                     this.redraw = false;
                     return;
                  }

                  --this.choiceIndex;
                  return;
               default:
                  return;
               }
            case 1:
            case 2:
               this.handleDialogKey(key);
               return;
            case 3:
               switch(key) {
               case -7:
                  // -7 goes back to the option list. The right and left keys change the music
                  // player's volume one step at a time.
                  this.scrollPos2 = 0;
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
               this.handleScrollKey(key);
               return;
            default:
               return;
            }
         default:
            return;
         }
      }
   }

   /**
    * Reads a key as the open-page branch of handleKeyAction does, but without a redraw check of
    * its own. Pages 0 to 3 and 5 behave the same way. Page 4 runs its two task lists inline, and
    * page 6 goes to handleSettingsKey.
    */
   private final void handleOpenMenuKey(int key) {
      switch(this.viewMode) {
      case 0:
         return;
      case 1:
         // As in handleKeyAction, cursorOn is tested before busy2, and either one takes the key
         // away from the tab list.
         if(this.cursorOn) {
            this.handleMenuKey2(key);
            return;
         }

         if(this.busy2) {
            this.setTarget(key);
            return;
         }

         int extra = 0;

         switch(key) {
         case -7:
            this.redraw = false;
            return;
         case -6:
         case -5:
         case 53:
            this.buildStatement(this.selectedItem);
            return;
         case -4:
         case 54:
            extra = this.getScore();
            // The cursor first moves to the last row that getScore allows. After that, only tab 4
            // scrolls further.
            if(this.selectedSlot2 < extra - 1) {
               ++this.selectedSlot2;
               this.updateHint();
               return;
            }

            if(this.tab == 4 && this.items != null && this.items.length > this.itemOffset + 9) {
               ++this.itemOffset;
               this.updateHint();
               return;
            }
            break;
         case -3:
         case 52:
            if(this.selectedSlot2 > 0) {
               --this.selectedSlot2;
               this.updateHint();
               return;
            }

            if(this.tab == 4 && this.itemOffset > 0) {
               --this.itemOffset;
               this.updateHint();
               return;
            }
            break;
         case -2:
         case 56:
            if(this.tab < 4) {
               ++this.tab;
               this.clampCursor();
               this.updateHint();
               return;
            }
            break;
         case -1:
         case 50:
            // Moving left from tab 0 closes the page.
            if(this.tab != 0) {
               --this.tab;
               this.clampCursor();
               this.updateHint();
               return;
            }

            this.redraw = false;
            return;
         default:
            break;
         }
         return;
      case 2:
         this.handleUpgradeKey(key);
         return;
      case 3:
         // true when the tutorial step has taken this key
         boolean consumed = false;
         // This tutorial runs step for step as in handleKeyAction. At step 2 the fire key falls
         // through into the grid's fire branch.
         if(this.exitRequested) {
            switch(this.learnStep) {
            case 1:
               if(key == -5 || key == 53) {
                  ++this.learnStep;
                  this.pageIndex = 0;
                  this.animating2 = false;
                  this.refreshTab();
               }
               consumed = true;
               break;
            case 2:
               if(key == -5 || key == 53) {
                  ++this.learnStep;
                  this.pageIndex = 0;
               } else {
                  consumed = true;
               }
               break;
            case 4:
               this.exitRequested = false;
               GameData.setValue("Học về Kỹ năng", 2);
               consumed = true;
               break;
            default:
               consumed = true;
               break;
            }
         }

         if(!consumed) {
            if(this.animating2) {
               switch(key) {
               case -7:
                  // A stored value of 2 becomes 3 and ends the help overlay without closing the
                  // page. Any other value closes it.
                  if(GameData.getValue("Học về Kỹ năng") == 2) {
                     GameData.setValue("Học về Kỹ năng", 3);
                     this.exitRequested = false;
                     this.showHelp = false;
                     break;
                  }

                  this.redraw = false;
                  break;
               case -6:
               case -5:
               case 53:
                  this.animating2 = false;
                  this.itemIndex = 0;
                  break;
               case -4:
               case -2:
               case 54:
               case 56:
                  // cycle through the three tabs
                  --this.tabIndex;
                  if(this.tabIndex < 0) {
                     this.tabIndex += 3;
                  }
                  break;
               case -3:
               case -1:
               case 50:
               case 52:
                  ++this.tabIndex;
                  if(this.tabIndex >= 3) {
                     this.tabIndex -= 3;
                  }
                  break;
               default:
                  break;
               }

               this.refreshTab();
               return;
            }

            switch(key) {
            case -7:
               this.animating2 = true;
               break;
            case -5:
            case 53:
               // The checks run in this order: description, tutorial reset, skill points, gold,
               // then the learn question answered through this screen as listener.
               if(!this.isLoaded) {
                  String text = GameData.menuState.getSkillDescription(this.currentSkillId());
                  if(text != null) {
                     this.popup.showText(text.toCharArray());
                  } else {
                     if(this.exitRequested) {
                        this.isLoaded = true;
                        this.fallbackSprite.reset();
                        break;
                     }

                     if(!this.isLoaded) {
                        if(GameData.menuState.skillPoints <= 0) {
                           this.popup.showText(TextLookup.instance().getText((short)190));
                           break;
                        }

                        if(GameData.menuState.gold < GameData.menuState.getSkillCost(this.currentSkillId())) {
                           this.showNotEnoughMoney();
                           break;
                        }

                        this.popup.listener = this;
                        this.popup.pageIndex = 9;
                        this.popup.showChoice("Có học kỹ năng này không?".toCharArray());
                     }
                  }
               }
               break;
            case -4:
            case 54:
               // Down adds the first row's width and clamps to the last cell of the second row.
               if(this.itemIndex < this.extraPages.length && this.colorMap != null) {
                  this.itemIndex += this.extraPages.length;
                  if(this.itemIndex >= this.extraPages.length + this.colorMap.length) {
                     this.itemIndex = this.extraPages.length + this.colorMap.length - 1;
                  }

                  this.refreshItemText();
               }
               break;
            case -3:
            case 52:
               if(this.itemIndex >= this.extraPages.length) {
                  this.itemIndex -= this.extraPages.length;
                  this.refreshItemText();
               }
               break;
            case -2:
            case 56:
               if(this.itemIndex < this.extraPages.length - 1) {
                  ++this.itemIndex;
               } else if(this.itemIndex >= this.extraPages.length && this.itemIndex < this.extraPages.length + this.colorMap.length - 1) {
                  ++this.itemIndex;
               }

               this.refreshItemText();
               break;
            case -1:
            case 50:
               // Left never moves from the second row back into the first.
               if(this.itemIndex < this.extraPages.length && this.itemIndex > 0) {
                  --this.itemIndex;
               } else if(this.itemIndex > this.extraPages.length) {
                  --this.itemIndex;
               }

               this.refreshItemText();
               break;
            default:
               break;
            }

            // Called after every key that reaches the grid.
            GameData.menuState.finishMenu();
         }
         return;
      case 4:
         // The detail layers take every key first. -7 peels one layer off, and -6 opens the popup
         // layer only when hasCheckpoint is true.
         if(this.detailMode && !this.popupOpen) {
            if(key == -7) {
               this.detailMode = false;
            }

            if(key == -6 && this.hasCheckpoint) {
               this.popupOpen = true;
            }
            return;
         }

         if(this.detailMode && this.popupOpen) {
            if(key == -7) {
               this.popupOpen = false;
            }
            return;
         }

         switch(key) {
         case -7:
            // -7 leaves a list back to list selection and rewinds bagSlots to its top. With no
            // list entered, -7 closes the page.
            if(!this.bottomListActive && !this.inColumn) {
               this.redraw = false;
               return;
            }

            if(this.bottomListActive || this.inColumn) {
               this.bottomListActive = false;
               this.inColumn = false;
               this.bottomCursor = 0;
               this.bottomScroll = 0;
               return;
            }
            break;
         case -2:
         case 56:
            if(this.inColumn || this.bottomListActive) {
               if(this.inColumn) {
                  // Scrolls with a three-row window. With firstIdx at 0, moving currentStop from 2
                  // to 3 makes 0 + 3 - 1 < 3 true, so firstIdx becomes 1.
                  if(this.currentStop < this.columnItems.length - 1) {
                     ++this.currentStop;
                     if(this.firstIdx + 3 - 1 < this.currentStop) {
                        ++this.firstIdx;
                     }
                  }

                  return;
               }

               if(this.bottomListActive && this.bagSlots != null) {
                  if(this.bottomCursor < this.bagSlots.length - 1) {
                     ++this.bottomCursor;
                     // The bag list scrolls with the same three-row window, using bottomScroll.
                     if(this.bottomScroll + 3 - 1 < this.bottomCursor) {
                        ++this.bottomScroll;
                     }
                  }

                  return;
               }
            } else {
               // columnIndex stops at 1, the bag list.
               ++this.columnIndex;
               if(this.columnIndex > 1) {
                  this.columnIndex = 1;
               }

               return;
            }
         case -6:
         case -5:
         case 53:
            // Fire enters the list under columnIndex. The bag list opens only when bagSlots
            // exists.
            if(!this.inColumn && !this.bottomListActive) {
               if(this.columnIndex == 0) {
                  this.inColumn = true;
               }

               if(this.columnIndex == 1 && this.bagSlots != null) {
                  this.bottomListActive = true;
               }
               return;
            }

            if(this.inColumn) {
               // The picked task is kept in activeStop, but its detail opens only when it is
               // active or started. Otherwise the key changes nothing else.
               this.activeStop = this.columnItems[this.currentStop];
               if(this.activeStop.isActive || this.activeStop.started) {
                  this.detailMode = true;
                  return;
               }
            } else if(this.bottomListActive) {
               this.activeStop = this.bagSlots[this.bottomCursor];
               if(this.activeStop.isActive || this.activeStop.started) {
                  this.activeStop = this.bagSlots[this.bottomCursor];
                  this.detailMode = true;
                  return;
               }
            } else if(this.activeStop != null) {
               return;
            }
            break;
         case -1:
         case 50:
            if(this.inColumn || this.bottomListActive) {
               if(this.inColumn && this.currentStop > 0) {
                  --this.currentStop;
                  // Moving above the window pulls firstIdx down to the cursor.
                  if(this.currentStop < this.firstIdx) {
                     this.firstIdx = this.currentStop;
                  }

                  return;
               }

               if(this.bottomListActive && this.bagSlots != null && this.bottomCursor > 0) {
                  --this.bottomCursor;
                  if(this.bottomCursor < this.bottomScroll) {
                     this.bottomScroll = this.bottomCursor;
                  }

                  return;
               }
            } else {
               // Moving left of the first column closes the page and leaves columnIndex at 0.
               --this.columnIndex;
               if(this.columnIndex < 0) {
                  this.redraw = false;
                  this.columnIndex = 0;
                  return;
               }

               return;
            }
            return;
         default:
            break;
         }
         return;
      case 5:
         switch(key) {
         case -7:
            this.redraw = false;
         default:
         }
         return;
      case 6:
         // Every key on the settings page goes to handleSettingsKey.
         this.handleSettingsKey(key);
         return;
      default:
         return;
      }
   }

}
