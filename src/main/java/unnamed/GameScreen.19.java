/*
 * Runs a multi-page in-game menu and two scripted tutorials, all drawn through one shared message
 * box. Integer key actions are routed by state flags: handleKey sends them to the storage tutorial
 * (handleMenuKey2) while cursorOn is set, to setTarget while busy2 is set, and otherwise to the
 * collection panel; handleIntroKey steps the upgrade tutorial; handleMenuKey3 picks a page.
 * resetPage prepares a page when viewMode changes, and handleAction opens it. updateSelection and
 * updateHint turn the current tab and slot into selectedItem2 plus the effectName, bodyText and
 * extraText arrays, then set needsRefresh. Player items are read from Game.menuState throughout.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
  private Image backImage;

  public boolean exitRequested;

  public Controller input;

  private int[] actionQueue = new int[100];

  public int camX;

  private char[] titleText2;

  private int[] colorMap;

  private int[] extraPages;

  private char[] hintText3;

  public Actor cursorSprite;

  private int rowHeight = 15;

  public Actor mapLayer2;

  public int mode = 0;

  public boolean exitRequested2;

  public int[] lineColors;

  private int renderTab;

  private int anchor;

  private int screenHeight = 198;

  private boolean running;

  private TextTable textBundle;

  public DialogScreen messageBox;

  private boolean busy;

  private Image overlayImage;

  private boolean busy6;

  private short[] dialogIds;

  private short[] itemX;

  private short[] itemY;

  private int count;

  private int scrollX;

  private int scrollY;

  private int targetX;

  private Actor battleTimer;

  private int lastKey;

  private int screenState;

  private int cursorSlot;

  private boolean confirming;

  private SkillEffect selectedItem;

  private SkillEffect battleTarget;

  private short[] equipIds;

  private short[] bagIds;

  private short[] petIds;

  private short[] bottomSlots;

  private boolean inBottomRow;

  private Actor animator;

  /**
   * Set to true only when the storage tutorial finishes its last message.
   */
  public static boolean bgmEnabled;

  private boolean cursorOn;

  /**
   * Current step of the storage tutorial in handleMenuKey2; the steps run 0, 11, 12, 13, 14, 15,
   * 16, 17, 1, 2, 3, 4 and stop at 5.
   */
  private int barMode;

  private char[] helpText2;

  private char[] greetingText;

  private char[] cityText;

  private char[] finishText;

  /**
   * Set to true only when the upgrade tutorial in handleIntroKey reaches its final confirm.
   */
  public static boolean disabled;

  private boolean dialogActive;

  /**
   * Current step of handleIntroKey; no case handles 6, so keys have no effect at that step.
   */
  private int dialogStep;

  private char[] introText2;

  private char[] introText;

  private char[] introText4;

  private char[] confirmText;

  private char[] introText3;

  public boolean autoPlay;

  public boolean redraw;

  public int viewMode;

  public boolean showHelp;

  private int choiceIndex;

  public int scrollPos2;

  public int animFrame;

  private char[] bagPrefix;

  private char[] buttonLabelB;

  /**
   * Cursor slot in the collection panel; handleKey and clampCursor keep it below getScore() for
   * the current tab.
   */
  private int selectedSlot2;

  private int tab;

  private char[] effectName;

  private char[] bodyText;

  private char[] extraText;

  private SkillEffect selectedItem2;

  /**
   * Cleared when updateSelection starts and set again on every path out of it, so it is only false
   * while the selection is being rebuilt.
   */
  private boolean needsRefresh;

  private int dialogY;

  private SkillEffect[] items;

  /**
   * First entry of items shown on tab 4; nine rows are visible, so the offset rises only while
   * entries remain past itemOffset + 9.
   */
  private int itemOffset;

  private boolean inColumn;

  private int topRow;

  private int bottomScroll;

  private int currentStop;

  private int firstIdx;

  private Task[] bagSlots;

  private Task[] columnItems;

  private boolean detailMode;

  private int learnTab;

  private boolean animating2;

  public boolean busy2;

  /**
   * Each confirm code (-5 or 53) moves the tutorial one step. At steps 2 and 5, keys also reach
   * handleUpgradeKey, and the step only advances once that call has produced selectedItem or
   * battleTarget.
   */
  private final void handleIntroKey(int action) {
    switch (dialogStep) {
      case 0:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          messageBox.showText(introText);
          dialogStep = 1;
        }
        break;
      }
      case 1:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          dialogStep = 2;
        }
        break;
      }
      case 2:
      {
        if (action == -7) {
          return;
        }

        // A confirm code first closes an open message, so the same press can't also act on the
        // upgrade panel.
        if ((action == -5) || (action == 53) ||
            (action == -6)) {
          if (messageBox.isActive()) {
            messageBox.close();
            return;
          }
        }

        // Outside confirming and the bottom row, -1 and 50 stop here and never reach
        // handleUpgradeKey.
        if (confirming == false) {
          if (inBottomRow == false) {
            if (action == -1) {
              break;
            }

            if (action == 50) {
              return;
            }
          }
        }

        handleUpgradeKey(action);

        if ((action != -5) && (action != 53) &&
            (action != -6)) {
          return;
        }

        if (selectedItem == null) {
          return;
        }

        // Parallel arrays of twelve entries each, with colours alternating white and red by index;
        // the counts add up to 94 characters.
        int[] charsPerLine2 = {
            11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7
          };
        int[] lineColor2 = {
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000,
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000
          };

        messageBox.showTextLines(introText4, charsPerLine2, lineColor2);
        dialogStep = 3;

        break;
      }
      case 3:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.showText(confirmText);
          dialogStep = 4;
        }

        break;
      }
      case 4:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          dialogStep = 5;
        }

        break;
      }
      case 5:
      {
        if (action == -7) {
          return;
        }

        if ((action == -5) || (action == 53)) {
          if (messageBox.isActive()) {
            messageBox.close();
            return;
          }
        }

        handleUpgradeKey(action);

        if ((action == -5) || (action == 53)) {
          if (battleTarget == null) {
            break;
          }

          dialogStep = 6;
        }

        break;
      }
      case 7:
      {
        // Runs on any action, not only a confirm code.
        messageBox.close();

        int[] charsPerLine = {
            17, 6, 8
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines(introText3, charsPerLine, lineColor);
        dialogStep = 8;

        break;
      }
      case 8:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          disabled = true;

          dialogActive = false;
          // Hands the message box's listener back to this screen once the tutorial ends.
          messageBox.listener = this;
        }
      }
    }
  }

  // Advances the storage tutorial one message per confirm key; the step is saved in slot 5.
  private final void handleMenuKey2(int action) {
    // Keys other than the confirm codes change nothing and skip the save at the end.
    if ((action != -5) && (action != 53)) {
      return;
    }
    switch (barMode) {
      case 0:
      {
        showMessage("Cột đầu tiên là vị trí lưu trữ Thần Khí");
        barMode = 11;

        break;
      }
      case 1:
      {
        messageBox.close();
        messageBox.showText(greetingText);
        barMode = 2;

        break;
      }
      case 2:
      {
        messageBox.close();
        buildStatement(selectedItem2);
        messageBox.showText(cityText);
        barMode = 3;

        break;
      }
      case 3:
      {
        messageBox.close();
        confirmSelection();
        messageBox.showText(finishText);
        barMode = 4;

        break;
      }
      case 4:
      {
        messageBox.close();

        cursorOn = false;
        bgmEnabled = true;
        barMode = 5;
        messageBox.listener = this;

        break;
      }
      case 11:
      {
        showMessage("Cột thứ hai là vị trí lưu trũ Phi Kiếm");
        barMode = 12;
        break;
      }
      case 12:
      {
        showMessage("Cột thứ ba là vị trí lưu trữ Giáp Tiên");
        barMode = 13;
        break;
      }
      case 13:
      {
        showMessage("Cột thứ tư là vị trí lưu trữ Pháp Bảo");
        barMode = 14;
        break;
      }
      case 14:
      {
        messageBox.close();

        int[] charsPerLine = {
            7, 2, 3
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines("Cuối cùng là vị trí lưu giữ Đạo cụ".toCharArray(), charsPerLine, lineColor);
        barMode = 15;
        break;
      }
      case 15:
      {
        messageBox.close();
        messageBox.showString("Giáp Tiên cần trang bị mới có thể sử dụng");
        barMode = 16;
        break;
      }
      case 16:
      {
        messageBox.close();

        // Grants item 16 before calling updateSelection(2, 0), because tab 2 slot 0 maps to
        // template 16, so the panel highlights the item that was just granted.
        Game.menuState.useConsumable((short) 16);
        updateSelection(2, 0);

        int[] charsPerLine = {
            35, 5
          };
        int[] lineColor = {
            0xffffff, 0xff0000
          };

        // Offset for this longer message only; the next step sets it back to 0.
        messageBox.scrollY = -20;
        messageBox.showTextLines("Giáp Tiên có 6 bộ, Có thể qua nhiệm vụ và mở ra bảo rương đạt được, gom đủ sáu Giáp Tiên có thể đạt được Thượng cổ Thần giáp - Huyền Minh Cổ Giáp".toCharArray(), charsPerLine, lineColor);
        barMode = 17;

        break;
      }
      case 17:
      {
        messageBox.close();
        messageBox.scrollY = 0;

        // Takes back the item granted at step 16, then refreshes the hint for the current tab and
        // slot.
        Game.menuState.removeOne((short) 16);
        updateHint();

        int[] charsPerLine = {
            9, 3, 3, 2, 28, 3, 10
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines(helpText2, charsPerLine, lineColor);
        barMode = 1;

        break;
      }
    }

    // Saves the step reached after each confirm, so a reload can resume the tutorial; an unhandled
    // step such as 5 is saved unchanged.
    SaveData.frameTimes[5] = barMode;
  }

  /**
   * Closes any open message and shows the text in three segments of 6, 2 and 3 characters,
   * coloured white, red and white.
   */
  private final void showMessage(String text) {
    messageBox.close();

    int[] charsPerLine = {
        6, 2, 3
      };
    int[] lineColor = {
        0xffffff, 0xff0000, 0xffffff
      };

    messageBox.showTextLines(text.toCharArray(), charsPerLine, lineColor);
  }

  /**
   * The flag checks come first, so while a tutorial or target selection is running the panel keys
   * below are never seen.
   */
  private final void handleKey(int action) {
    if (cursorOn == true) {
      handleMenuKey2(action);
      return;
    } else if (busy2 == true) {
      setTarget(action);
      return;
    }

    switch (action) {
      case -3:
      case 52:
      {
        // At slot 0 on tab 4 the list scrolls back instead of the cursor moving; on other tabs the
        // key does nothing there.
        if (selectedSlot2 > 0) {
          selectedSlot2--;
          updateHint();
          return;
        } else if ((tab == 4) && (itemOffset > 0)) {
          itemOffset--;
          updateHint();
          return;
        }

        break;
      }
      case -4:
      case 54:
      {
        // At the last visible slot of tab 4 the list scrolls forward; for example, with 12 items
        // itemOffset stops at 3, showing entries 3 to 11.
        int maxCount = getScore();

        if (selectedSlot2 < (maxCount - 1)) {
          selectedSlot2++;
          updateHint();
          return;
        } else if ((tab == 4) && (items != null) &&
                   (items.length > (itemOffset + 9))) {
          itemOffset++;
          updateHint();
          return;
        }

        break;
      }
      case -6:
      case -5:
      case 53:
      {
        // Confirm acts on whatever updateSelection last stored, which may be null for an empty
        // slot.
        buildStatement(selectedItem2);
        break;
      }
      case -2:
      case 56:
      {
        if (tab < 4) {
          tab++;
          // Clamps before updateHint, because the new tab may have fewer slots and updateSelection
          // indexes arrays by slot.
          clampCursor();
          updateHint();
        } else {
          return;
        }

        break;
      }
      case -1:
      case 50:
      {
        if (tab != 0) {
          tab--;
          clampCursor();
          updateHint();
          return;
        }

        // On the first tab this key falls through and closes the panel.
      }
      case -7:
      {
        redraw = false;
        break;
      }
    }
  }

  /**
   * Returns true only if the player holds every template in equipIds; an empty array gives true.
   */
  public final boolean hasAllEquipLoaded() {
    Player2 playerState = Game.menuState;

    for (int i = 0, len = equipIds.length; i < len; i++) {
      if (playerState.getItem(equipIds[i]) == null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Same check over bagIds.
   */
  public final boolean hasAllBagLoaded() {
    Player2 playerState = Game.menuState;

    for (int i = 0, len = bagIds.length; i < len; i++) {
      if (playerState.getItem(bagIds[i]) == null) {
        return false;
      }
    }

    return true;
  }

  /**
   * On tabs 1 to 3, slot 0 is a reward item (templates 9, 16 and 126 in updateSelection). While
   * the player lacks it, the reward description replaces the item text.
   */
  private final void updateHint() {
    updateSelection(tab, selectedSlot2);

    if ((selectedItem2 != null) || (tab == 0) || (tab == 4) ||
        (selectedSlot2 > 0)) {
      return;
    }
    switch (tab) {
      case 1:
      {
        effectName = "Ban thưởng: Thu thập đủ Phi Kiếm sẽ đạt được &&Mộc Thiên Thần Kiếm, lực công kích:?????&&Đẳng cấp cần: 60".toCharArray();
        break;
      }
      case 2:
      {
        effectName = "Ban thưởng: Thu thập đủ Giáp Tiên sẽ đạt được &&Huyền Minh Cổ Giáp, phòng ngự:????&&Đẳng cấp cần: 50".toCharArray();
        break;
      }
      case 3:
      {
        effectName = "Bảo rương ban thưởng: Chung cực Pháp bảo có trong hiếm thế bảo rương &&Thông Thiên Bảo Châu   Thần thông:???&&Đẳng cấp cần: 1".toCharArray();
        break;
      }
    }
  }

  /**
   * Maps tab and slot to a template id. Tab 0 reads petIds[slot]. Tabs 1 to 3 use a fixed id at
   * slot 0 and their arrays at slot - 1. Tab 4 reads items[slot + itemOffset]. The owned item is
   * then described by template type, and needsRefresh is raised once the text is ready.
   */
  private final void updateSelection(int tab, int slot) {
    needsRefresh = false;

    Player2 playerState = Game.menuState;

    short templateId = -1;

    switch (tab) {
      case 0:
      {
        templateId = petIds[slot];
        break;
      }
      case 1:
      {
        if (slot == 0) {
          templateId = 9;
        } else {
          templateId = equipIds[slot - 1];
        }

        break;
      }
      case 2:
      {
        if (slot == 0) {
          templateId = 16;
        } else {
          templateId = bagIds[slot - 1];
        }

        break;
      }
      case 3:
      {
        if (slot == 0) {
          templateId = 126;
        } else {
          templateId = bottomSlots[slot - 1];
        }

        break;
      }
      case 4:
      {
        SkillEffect item = null;
        slot += itemOffset;

        // Past the end of items, or with no items, the selection becomes null and templateId stays
        // -1.
        if ((items == null) || (slot >= items.length)) {
        } else {
          item = items[slot];
        }

        if (item == null) {
          selectedItem2 = null;
          break;
        }

        templateId = item.getTemplateId();

        break;
      }
    }

    if (templateId < 0) {
      needsRefresh = true;
      return;
    }

    SkillEffect item = playerState.getItem(templateId);

    selectedItem2 = item;

    if (item == null) {
      needsRefresh = true;
      return;
    }

    int templateType = item.getTemplateType();

    // Types 3 and 4 show energy against a cap of 500. Type 3 also gets a percentage and a mood;
    // for example, energy 250 falls in the 200 to 399 band, giving 50% and the third mood.
    if ((templateType == 3) || (templateType == 4)) {
      StringBuffer statusBuf = new StringBuffer();

      if (templateType == 4) {
        textBundle.appendText((short) 151, statusBuf);
      } else {
        textBundle.appendText((short) 152, statusBuf);
      }

      statusBuf.append(':');
      statusBuf.append(item.energy);
      statusBuf.append('/');
      statusBuf.append(500);
      effectName = statusBuf.toString().toCharArray();

      if (templateType == 3) {
        StringBuffer percentBuf = new StringBuffer();
        textBundle.appendText((short) 153, percentBuf);
        percentBuf.append(':');

        // Bands: 0 gives 0, 1 to 199 gives 30, 200 to 399 gives 50, and 400 or more gives 100.
        if (item.energy == 0) {
          percentBuf.append(0);
        } else if (item.energy < 200) {
          percentBuf.append(30);
        } else if (item.energy < 400) {
          percentBuf.append(50);
        } else {
          percentBuf.append(100);
        }

        percentBuf.append('%');
        bodyText = percentBuf.toString().toCharArray();

        StringBuffer moodBuf = new StringBuffer();
        moodBuf.append("Tr.thái:");

        if (item.energy == 0) {
          moodBuf.append("Hôn mê");
        } else if (item.energy < 200) {
          moodBuf.append("Mệt mỏi");
        } else if (item.energy < 400) {
          moodBuf.append("Bình thường");
        } else {
          moodBuf.append("Toàn thịnh");
        }

        extraText = moodBuf.toString().toCharArray();
      }

      needsRefresh = true;
      return;
    } else if ((templateType == 1) || (templateType == 2)) {
      // Types 1 and 2 read computed stats; type 1 shows extInfo[0] after bagPrefix and type 2
      // shows extInfo[1] after buttonLabelB.
      int[] extInfo = item.computeStats(item.slot);

      dialogY = -10;

      StringBuffer buffer = new StringBuffer();

      textBundle.appendText((short) 154, buffer);

      buffer.append(':');
      buffer.append(item.template.width);
      effectName = buffer.toString().toCharArray();
      StringBuffer statsBuf = new StringBuffer();

      if (templateType == 1) {
        statsBuf.append(bagPrefix);
        statsBuf.append(extInfo[0]);
      } else {
        statsBuf.append(buttonLabelB);
        statsBuf.append(extInfo[1]);
      }

      bodyText = statsBuf.toString().toCharArray();

      needsRefresh = true;
      return;
    }

    // For a non-positive type the text fields keep whatever the previous selection set.
    if (!item.isPositiveType()) {
      needsRefresh = true;
      return;
    } else if (item.getTemplateType() == 7) // Quest type.
    {
      effectName = "Nhiệm vụ vật phẩm".toCharArray();
      needsRefresh = true;
      return;
    }

    effectName = item.describe().toCharArray();

    // An empty description falls back to the template's visible text.
    if ((effectName == null) || (effectName.length == 0)) {
      effectName = item.template.visible;
    }

    needsRefresh = true;
  }

  /**
   * Slot count per tab, used as the cursor bound. updateSelection indexes petIds[slot] and the tab
   * 1 to 3 arrays at slot - 1, so those arrays need at least 3, 8, 6 and 4 entries. Any other tab
   * gives 0.
   */
  private final int getScore() {
    switch (tab) {
      case 0:
      {
        return 3;
      }
      case 1:
      {
        return 9;
      }
      case 2:
      {
        return 7;
      }
      case 3:
      {
        return 5;
      }
      case 4:
      {
        return 9;
      }
    }

    return 0;
  }

  /**
   * Called after a tab change; for example, slot 8 on tab 1 becomes slot 6 on tab 2, which has 7
   * slots.
   */
  private final void clampCursor() {
    int max = getScore();

    if (selectedSlot2 >= max) {
      selectedSlot2 = max - 1;
    }
  }

  /**
   * Left and right cycle viewMode through 0 to 6 with wrap-around (6 + 1 gives 0, 0 - 1 gives 6)
   * and prepare the new page; confirm-like codes open it.
   */
  private final void handleMenuKey3(int action) {
    switch (action) {
      case -7:
      {
        showHelp = false;
        break;
      }
      case -4:
      case 54:
      {
        viewMode++;

        if (viewMode > 6) {
          viewMode = 0;
        }

        resetPage();
        break;
      }
      case -3:
      case 52:
      {
        viewMode--;

        if (viewMode < 0) {
          viewMode = 6;
        }

        resetPage();
        break;
      }
      case -6:
      case -5:
      case -2:
      case 53:
      case 56:
      {
        handleAction();
        break;
      }
    }
  }

  /**
   * Resets the page selected by viewMode to its starting state without opening it; handleAction
   * opens it afterwards.
   */
  public final void resetPage() {
    switch (viewMode) {
      case 0:
      {
        updateInfoText();
        break;
      }
      case 1:
      {
        selectedItem2 = null;
        effectName = null;
        bodyText = null;
        extraText = null;
        break;
      }
      case 2:
      {
        selectedItem = null;
        battleTarget = null;
        battleTimer.frame = 0;

        battleTimer.reset();
        animator.reset();
        break;
      }
      case 3:
      {
        int[] learnTabColorMap = {
            0, 1, 3, 2
          };
        int[] learnTabExtraPages = {
            4, 5
          };

        colorMap = learnTabColorMap;
        extraPages = learnTabExtraPages;

        short[] tabTexts = {
            186, 188, 187
          };

        // learnTab indexes a three-entry table, so it must stay between 0 and 2.
        hintText3 = TextTable.getInstance().getText(tabTexts[learnTab]);
        break;
      }
      case 4:
      {
        columnItems = MissionManager.getInstance().getActive();

        currentStop = 0;
        firstIdx = 0;

        // Starts both markers at the first mission marked showing, or at 0 when none is.
        for (int i = 0, len = columnItems.length; i < len; i++) {
          if (columnItems[i].showing) {
            firstIdx = i;
            currentStop = i;
            break;
          }
        }

        bagSlots = MissionManager.getInstance().getSortedMissions();

        bottomScroll = 0;
        topRow = 0;

        detailMode = false;
        inColumn = false;

        break;
      }
      case 5:
      {
        input.buttonState = 0;

        MissionManager mReg = MissionManager.getInstance();
        count = mReg.findActiveId();

        break;
      }
      case 6:
      {
        scrollPos2 = 0;
        animFrame = 0;
        break;
      }
    }
  }

  /**
   * Opens the page chosen in handleMenuKey3, usually setting redraw; pages 1, 2 and 3 also reset
   * their cursors and selections first.
   */
  public final void handleAction() {
    switch (viewMode) {
      case 0:
      {
        updateInfoText();
        break;
      }
      case 1:
      {
        redraw = true;
        tab = 0;
        selectedSlot2 = 0;

        updateHint();
        break;
      }
      case 2:
      {
        confirming = false;
        inBottomRow = false;

        cursorSlot = -1;

        lastKey = 0;

        selectSkill(lastKey);

        redraw = true;
        break;
      }
      case 3:
      {
        animating2 = true;
        redraw = true;

        learnTab = 0;
        refreshTab();

        break;
      }
      case 4:
      {
        redraw = true;
        break;
      }
      case 5:
      {
        updateItemPosition();
        redraw = true;
        break;
      }
      case 6:
      {
        choiceIndex = 0;
        redraw = true;
        break;
      }
    }
  }

  /**
   * Finds the entry in dialogIds matching the sound player's current value and scrolls so that its
   * itemX and itemY sit 160 and 120 past the scroll origin, clamped at 0. For example, itemX 400
   * gives scrollX 240 and itemX 100 gives 0. With no match the scroll stays as it was; itemX and
   * itemY must be at least as long as dialogIds.
   */
  public final void updateItemPosition() {
    int current = Game.soundPlayer.current;

    for (int i = 0, len = dialogIds.length; i < len; i++) {
      if (dialogIds[i] == current) {
        scrollX = itemX[i] - 160;

        if (scrollX < 0) {
          scrollX = 0;
        }

        scrollY = itemY[i] - 120;

        if (scrollY < 0) {
          scrollY = 0;
        }

        return;
      }
    }
  }
}
