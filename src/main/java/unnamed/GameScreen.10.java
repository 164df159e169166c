/*
 * Routes key presses for the game screen through a long chain of modal states, and handles
 * confirmations from its message box. handleKey tests its flags in a fixed priority order: game
 * over, text clearing, scrolling text, fade, open dialog, guide, quest, equip, tutorial dialog,
 * secondary menu, ending views, message box, pause dialog and help views. The first active state
 * consumes the key and returns. Only when none applies does the key reach the player state and the
 * input handler. onShow runs when the message box confirms and switches on its pageIndex to buy,
 * sell, equip or change screens, changing shared static state on Game, SkillEffect and PauseMenu.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Scene, Runnable
{

	private Image backImage;
	private Actor itemList;
	private Actor battleCursor;
	private Image frameImage;
	public boolean autoPlay2;
	public InputHandler input;
	private int cursorIndex;
	public int camX;
	private boolean flashPending;
	private boolean gameOver;
	private boolean active;
	private char[] titleText2;
	private int[] colorMap;
	private char[] confirmText;
	private char[] textBuffer;
	private boolean isLoaded;
	private Actor fallbackSprite;
	public Actor cursorSprite;
	private boolean fading;
	private Image fadeFrame;
	private int[] fadeBuffer;
	/**
	 * Threshold for fadeTicks: the fade can only be dismissed once fadeTicks is greater than this
	 * value.
	 */
	private int bannerHeight = 34;
	private int rowHeight = 15;
	public Actor mapLayer;
	public int screenState = 0;
	private int battleStep;
	public boolean exitRequested;
	private int pageIndex;
	public long startTime;
	public Overlay audio;
	public int tabCount;
	public boolean dialogOpen;
	public char[] titleText;
	public char[] nameText;
	public int[] lineOffsets;
	public short levelIndex;
	private int cursorX;
	public Menu menu;
	public boolean blocked;
	private int targetX;
	private int targetY;
	public boolean closeActive;
	private boolean busy6;
	public short selectedMonster;
	/**
	 * Fixed capacity of 100 line slots; lineCount tracks how many are used.
	 */
	private char[][] messageQueue = new char[100][];
	private int messageHead = 0;
	private Hint imageBank;
	public boolean hasMenuOpen;
	public boolean blank;
	private int backgroundColor;
	private boolean confirmOpen;
	private boolean confirmed;
	private boolean confirmPending;
	private PauseMenu dialogBox;
	public MessageBox messageBox;
	public boolean clearingText;
	private boolean fadingOut;
	private char[] fadeText;
	/**
	 * scrollPos and scrollLen mark the window of fadeText shown on the current page; fadeText
	 * pages are split by '$'.
	 */
	private int scrollPos;
	private int scrollLen;
	private boolean fadeReversing;
	private int fadeAlpha;
	private boolean dirty;
	private Actor bottomPanel;
	private boolean isActive;
	public boolean isFlashing;
	private boolean equipMode;
	private int equipStep;
	private Image dividerImage;
	private boolean framesLoaded;
	private boolean fadeIn;
	private Actor battleTimer;
	private int lastKey;
	private int anchor;
	private int cursorSlot;
	private boolean blockInput;
	private boolean confirming;
	private SkillEffect selectedItem;
	private SkillEffect battleTarget;
	private short[] armorIds;
	private boolean inBottomRow;
	private boolean cursorOn;
	public static boolean disabled;
	private boolean dialogActive;
	private int dialogStep;
	private char[] introText;
	private char[] introText4;
	private char[] confirmText3;
	private char[] introText3;
	public boolean exitRequested2;
	private boolean confirmPending2;
	public boolean battleStarted;
	private boolean equipping;
	public boolean isEnabled;
	private boolean questActive;
	private boolean guideActive;
	private int mapStep;
	public boolean redraw;
	public int viewMode;
	public boolean showHelp;
	public int scrollPos2;
	private boolean animating4;
	private int creditsLine;
	private SkillEffect[] items;
	private int currentStop;
	private Task[] columnItems;
	private boolean detailMode;
	private Task activeStop;
	private boolean endingActive;
	public boolean fromPause;
	private boolean itemMenuActive;
	private int quantity;
	private int lootCount;
	private int colIndex;
	private SkillEffect selectedSlot;
	private short pendingItemId;
	private char[] detailText;
	private char[] lootText2;


	/**
	 * Each state block below ends with return, so the order of the checks sets which state wins
	 * when several flags are set at once.
	 */
	private void handleKey(int key)
	{
		// Once the game-over screen is ready, only key -7 acts (it stores GAMEOVER = 1); every
		// other key is swallowed.
		if(this.gameOver && this.active)
		{
			if(key == -7)
			{
				GameData.setValue("GAMEOVER", 1);
			}
			return;
		}
		if(this.clearingText)
		{
			if(key == -7)
			{
				this.clearingText = false;
				this.menu.resume();
			}
			return;
		}
		// Each confirm press advances the scrolling text. For example, with fadeText "ab$cd",
		// scrollPos 0 and scrollLen 2: i is 2 and holds '$', so scrollPos becomes 3 and scrollLen
		// 0. The next press scans from 3 and reaches the last index 4, giving scrollLen 1. The
		// press after that finds i == 4 == length-1 and starts the reverse fade at alpha 255.
		if(this.fadingOut)
		{
			switch(key){
			case '5':
			case -5:
				if(!this.fadeReversing)
				{
					int i;
					if((i = this.scrollPos + this.scrollLen) == this.fadeText.length - 1)
					{
						this.fadeReversing = true;
						this.fadeAlpha = 255;
					}else if(this.fadeText[i] == '$'){
						// '$' separates pages of the scrolling text
						this.scrollPos = this.scrollPos + this.scrollLen + 1;
						this.scrollLen = 0;
						if(this.scrollPos >= this.fadeText.length)
						{
							this.fadeReversing = true;
							this.fadeAlpha = 255;
						}
					}else{
						// Scans forward for the next '$' or the last index, then measures
						// scrollLen from scrollPos.
						int j = this.fadeText.length;
						for(int k = i; k < j; k++)
						{
							if(this.fadeText[k] == '$' ||
									k == j - 1)
							{
								this.scrollLen = k - this.scrollPos;
								break;
							}
						}
					}
				}
				break;
			}
			return;
		}
		if(this.fading)
		{
			switch(key){
			case '5':
			case -5:
				// Presses before fadeTicks exceeds bannerHeight are ignored. Once past it, the
				// frame and pixel buffer are dropped and the menu image is released before
				// menu.run.
				if(this.backgroundColor > this.bannerHeight){
					this.fading = false;
					this.fadeFrame = null;
					this.fadeBuffer = null;
					this.menu.closeImage();
					this.menu.run();
				}
				break;
			}
			return;
		}
		if(this.dialogOpen)
		{
			// Pending input is cleared first, so the dialog sees only this key.
			this.input.clearAll();
			this.input.press(key);
			return;
		}
		if(this.guideActive)
		{
			// The guide advances 0→1→2 on each confirm, closing the current message before showing
			// the next. Step 0 reads columnItems[stopIndex], so both must be valid. Step 1
			// switches to viewMode 5 and refreshes the page.
			switch(key){
			case '5':
			case -5:
				switch(this.mapStep){
				case 0:
					this.messageBox.close();
					this.activeStop = this.columnItems[this.currentStop];
					this.detailMode = true;
					this.messageBox.showString("Trên bản đồ có thể hiện vị trí của nhiệm vụ kế tiếp");
					this.mapStep = 1;
					break;
				case 1:
					this.messageBox.close();
					this.viewMode = 5; // map
					this.resetPage();
					this.handleAction();
					this.messageBox.showString("Dùng các nút mũi tên để di chuyển xem toàn bộ Bản đồ. Trên bản đồ, hình Đầu người là vị trí hiện tại của bạn. Hình dấu ! là vị trí thực hiện nhiệm vụ tiếp theo");
					this.mapStep = 2;
					break;
				case 2:
					this.messageBox.close();
					this.guideActive = false;
					// Pointing the listener back at this screen is what makes later confirmations
					// reach onShow again.
					this.messageBox.listener = this;
					if(this.menu != null)
					{
						this.menu.onEvent(0, null);
						this.menu = null;
					}
					break;
				}
			}
			return;
		}
		if(this.questActive)
		{
			// A confirm ends the quest message, marks questDone and resets the box scroll, so the
			// next message starts at the top.
			switch(key){
			case '5':
			case -5:
				this.messageBox.close();
				this.showHelp = false;
				this.isEnabled = true;
				this.questActive = false;
				this.messageBox.listener = this;
				this.messageBox.scrollY = 0;
				break;
			}
			return;
		}
		if(this.equipping)
		{
			switch(key){
			case '5':
			case -5:
				this.messageBox.close();
				this.equipping = false;
				this.battleStarted = true;
				this.showHelp = false;
				this.messageBox.listener = this;
				this.messageBox.scrollY = 0;
				break;
			}
			return;
		}
		if(this.equipMode)
		{
			// Step 0 shows the explanation, applies consumable 9 and moves the selection. Step 1
			// removes one of item 9, updates the hint and turns on flashing.
			switch(key){
			case '5':
			case -5:
				switch(this.equipStep){
				case 0:
			    {
					this.messageBox.close();
					int[] asd = {34, 4};
					int[] asd2 = {0xffffff, 0xff0000};
					this.messageBox.showTextLines("Có tất cả 8 thanh Phi Kiếm, có thể cày theo Kịch bản hoặc mua sắm, góp đủ 8 thanh Phi Kiếm có thể đạt được Thượng cổ Thần kiếm - Mộc Thiên Thần Kiếm".toCharArray(), asd, asd2);
					GameData.menuState.useConsumable((short)9);
					this.updateSelection(1, 0);
					this.equipStep = 1;
					break;
				}
				case 1:
					GameData.menuState.removeOne((short)9);
					this.updateHint();
					this.messageBox.close();
					this.messageBox.listener = this;
					this.equipMode = false;
					this.isFlashing = true;
					break;
				}
			}
			return;
		}
		if(this.dialogActive)
		{
			// A scripted sequence driven by dialogStep. Steps 0, 1, 3, 4 and 8 advance only on a
			// confirm key ('5' or -5). Steps 2 and 5 pass keys to handleUpgradeKey until
			// selectedItem or battleTarget is set. Case 7 acts on any key. No case handles
			// dialogStep 6, so keys do nothing while it holds that value.
			switch(this.dialogStep){
			case 0:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.messageBox.showText(this.introText);
					this.dialogStep = 1;
					break;
				}
				break;
			case 1:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.dialogStep = 2;
					break;
				}
				break;
			case 2:
				if(key != -7)
				{
					// An open message box takes priority: a confirm key only closes it and does
					// not make a selection.
					if((key == -5 || key == '5' || key == -6) && this.messageBox.isActive())
					{
						this.messageBox.close();
						return;
					}
					// Keys -1 and '2' are ignored unless confirming or inBottomRow is set.
					if(!this.confirming && !this.inBottomRow && (key == -1 || key == '2'))
					{
						break;
					}
					this.handleUpgradeKey(key);
					if((key == -5 || key == '5' || key == -6) && this.selectedItem != null)
					{
						// The two arrays are paired element by element (12 entries each) and
						// passed with introText4 to showTextLines.
						int[] asd = {11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7};
						int[] asd2 = {0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000};
						this.messageBox.showTextLines(this.introText4, asd, asd2);
						this.dialogStep = 3;
					}
				}
				break;
			case 3:
				switch(key){
				case -5:
				case '5':
					this.messageBox.showText(this.confirmText3);
					this.dialogStep = 4;
					break;
				}
				break;
			case 4:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.dialogStep = 5;
					break;
				}
				break;
			case 5:
				if(key != -7)
				{
					if((key == -5 || key == '5') && this.messageBox.isActive())
					{
						this.messageBox.close();
						return;
					}
					this.handleUpgradeKey(key);
					if((key == -5 || key == '5') && this.battleTarget != null)
					{
						this.dialogStep = 6;
					}
				}
				break;
			case 7:
			{
				this.messageBox.close();
				int[] asd = {17, 6, 8};
				int[] asd2 = {0xffffff, 0xff0000, 0xffffff};
				this.messageBox.showTextLines(this.introText3, asd, asd2);
				this.dialogStep = 8;
				break;
			}
			case 8:
				switch(key){
				case '5':
				case -5:
					this.messageBox.close();
					// Setting the static disabled flag affects every GameScreen, not just this
					// instance.
					GameScreen.disabled = true;
					this.dialogActive = false;
					this.messageBox.listener = this;
					break;
				}
				break;
			}
			return;
		}
		if(this.cursorOn)
		{
			this.handleMenuKey2(key);
			return;
		}
		// If handleTutorialKey returns false, the key falls through to the checks below.
		if(this.exitRequested2 && this.handleTutorialKey(key))
		{
			return;
		}
		if(this.confirmPending2)
		{
			this.handleSpiritTutorial(key);
			return;
		}
		if(this.endingActive)
		{
			// Once redraw is set, keys go first to a busy dialog box, then to the item menu, then
			// to an active message box, and otherwise to handleCommand.
			if(this.redraw)
			{
				if(this.dialogBox.isBusy())
				{
					this.dialogBox.handleKeyCode(key);
					return;
				}
				if(this.itemMenuActive)
				{
					this.handleKey2(key);
					return;
				}else if(this.messageBox.isActive()){
					this.messageBox.dispatchKey(key);
					return;
				}else{
					this.handleCommand(key);
					return;
				}
			}
			switch(key){
			case -7: // back
				this.endingActive = false;
				this.fromPause = false;
				if(this.menu != null)
				{
					this.menu.onEvent(100, null);
				}
				return;
			case -6:
			case -5:
			case -2:
			case 56:
				this.redraw = true;
				return;
			case -4:
			case -3:
			case 52:
			case 54:
			{
				// left/right switch between the two list views
				if(this.viewMode == 7)
				{
					this.viewMode = 8;
				}else{
					this.viewMode = 7;
				}
				// Resetting the column, row and detail texts before selectCurrent makes the newly
				// chosen view start at its first cell.
				this.colIndex = 0;
				this.lootCount = 0;
				this.detailText = null;
				this.lootText2 = null;
				this.selectCurrent();
				return;
			}
			}
			return;
		}
		if(this.messageBox.isActive())
		{
			this.input.clearAll();
			this.input.press(key);
			return;
		}
		if(this.dialogBox != null && this.dialogBox.isBusy())
		{
			this.dialogBox.handleKeyCode(key);
			return;
		}
		if(this.showHelp)
		{
			// In the map view (5) the key also goes to the input handler and is kept pending for
			// scrolling. Other views clear the input after handling.
			if(this.viewMode == 5) // map
			{
				this.input.press(key);
			}
			if(this.redraw)
			{
				this.handleOpenMenuKey(key);
			}else{
				this.handleMenuKey3(key);
			}
			if(this.viewMode != 5)
			{
				this.input.clearAll();
			}
			return;
		}
		if(this.blocked)
		{
			return;
		}
		// The order matters: prepareMenu and loadItems must fill the menu and items before
		// handleAction draws view 0.
		if(!this.hasMenuOpen && key == -6)
		{
			this.showHelp = true;
			this.updateItemPosition();
			this.loadItems();
			this.redraw = false;
			this.viewMode = 0;
			this.scrollPos2 = 0;
			this.handleAction();
			return;
		}else if(key == -7){
			if(this.dialogBox != null)
			{
				this.dialogBox.openMenu();
			}
			return;
		}else if(key == 55){
			this.openHelp();
			return;
		}
		// Reached only when no modal state took the key. The player state sees it first, then the
		// input handler.
		if(GameData.menuState != null)
		{
			GameData.menuState.onKeyPressed(key);
		}
		this.input.press(key);
	}

	public final ScriptPlayer getPage()
	{
		return this.menu;
	}

	/**
	 * Clears the font playback flags and pops the current layer. It then drops GameData.stage and
	 * GameData.screen, pushes a fresh MenuScreen and prepares it after it is on the layer stack.
	 */
	private static void resetGame2()
	{
		if(GameData.font != null)
		{
			GameData.font.waiting = false;
			GameData.font.messageMode = false;
			GameData.font.popupOpen = false;
			GameData.font.imageMode = false;
		}
		GameCanvas.popLayer();
		GameData.stage = null;
		GameData.screen = null;
		MenuScreen menuS = new MenuScreen();
		GameCanvas.pushLayer(menuS);
		menuS.reopenMenu();
	}

	private void showArmorHint() {
	    // Acts only when hasAllBagLoaded is true; it then applies consumable 16 and shows the
	    // completion message.
	    if (this.hasAllBagLoaded()) {
	        GameData.menuState.useConsumable((short) 16);
	        int[] lineHeights = new int[]{22, 5};
	        int[] lineColors = new int[]{0xFFFFFF, 0xFF0000};
	        this.messageBox.showTextLines("Chúc mừng bạn thu thập được tất cả Giáp Tiên, tự động đạt được Thượng cổ Thần giáp: Huyền Minh Cổ Giáp".toCharArray(), lineHeights, lineColors);
	    }
	}

	
	// Confirmation callback of the message box, dispatched by its page id.
	@Override
	public final void onShow(){
		// pageIndex identifies which confirmation was accepted; values with no case do nothing.
		Player2 menuState = GameData.menuState;
		switch(this.messageBox.pageIndex){
		case 4:
			resetGame2();
			break;
		case 109:
			if(this.dialogBox != null)
			{
				this.dialogBox.start(3);
			}
			break;
		case 20:
			GameData.font.start(GameData.font.screenType);
			break;
		case 14:
			// Requires strictly more than 20000 money, so a player with exactly 20000 gets the
			// not-enough-money message.
			if(menuState.money > 20000)
			{
				menuState.money -= 20000;
				ShopScreen.eventFlag = true;
				this.messageBox.showText("Có thể lưu dữ liêu ở mọi nơi, trừ ở trên Bè Trúc hoặc lúc đánh BOSS".toCharArray());
			}else{
				this.showNotEnoughMoney();
			}
			break;
		case 12:
			this.dialogBox.start(2);
			break;
		case 13:
			this.dialogBox.start(11);
			break;
		case 115:
			if(this.menu != null)
			{
				this.menu.onEvent(0, null);
			}
			// falls through to equip the item
		case 112:
		{
		    // selectedMonster is used as the item id here. If the item's level is above the
		    // player's, only the level message and armor hint are shown.
		    ShopItem item = GameData.getItem(this.selectedMonster);
		    if(item.level > menuState.level){
		        this.messageBox.showText(TextTable.getInstance().getText((short)34));
		        this.showArmorHint();
		        return;
		    }
		    SkillEffect oldSkill;
		    // The equipped slot index is category - 1, so category 1 uses slot 0. The old effect
		    // is removed before the new one is applied, so the two sets of bonuses never stack.
		    if((oldSkill = menuState.equipped[item.category - 1]) != null)
		    {
		        oldSkill.tickRemove();
		    }
		    SkillEffect newSkill;
		    (newSkill = menuState.getItem(this.selectedMonster)).tickEffects();
		    menuState.equipped[item.category - 1] = newSkill;
		    this.unloadAssets();
		    // Runs on the success path as well, so completing the armor set is checked after every
		    // equip.
		    this.showArmorHint();
		    break;
		}
		case 110:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
			}
			break;
		case 111:
			this.confirming = false;
			this.blockInput = false;
			this.showHelp = true;
			this.viewMode = 2;
			this.lastKey = 0;
			this.cursorSlot = -1;
			this.selectSkill(this.lastKey);
			this.anchor = 0;
			// anchor becomes the first index in armorIds that the player owns, or stays 0 if none
			// is owned.
			int len = this.armorIds.length;
			for(int j = 0; j < len; j++)
			{
				if(menuState.getItem(this.armorIds[j]) != null)
				{
					this.anchor = j;
					break;
				}
			}
			this.battleTimer.update();
			this.inBottomRow = false;
			break;
		case 114:
			this.findSelectedIndex();
			GameData.font.start(8);
			break;
		case  113:
		{
			GameScreen game = this;
			ShopItem item = GameData.getItem(pendingItemId);
			SkillEffect skill;
			(skill = SkillEffect.shared).template = item;
			int price = item.getPrice();
			Player2 player;
			if((player = GameData.menuState).money < price)
			{
				game.showNotEnoughMoney();
			}else{
				// Only these item types deduct the price. For any other type no money is taken,
				// but selectCurrent still runs.
				switch(item.type){
				case 30:
					player.money -= price;
					skill.runOps();
					// recalcStats runs before mp is refilled, so the refill uses the new maximum;
					// the next case does the same for hp.
					player.recalcStats();
					player.mp = player.maxMp;
					SkillEffect.maxIndex++;
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					game.messageBox.showText("Huyễn Hóa Thạch mua sắm đã sử dụng, nội lực +100 điểm".toCharArray());
					break;
				case 21:
					player.money -= price;
					skill.runOps();
					SkillEffect.tickCount++;
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					player.recalcStats();
					player.hp = player.maxHp;
					game.messageBox.showText("Thiên Cơ Thạch mua sắm đã sử dụng, max tính mạng +100 điểm".toCharArray());
					break;
				case 32:
					player.money -= price;
					skill.runOps();
					SkillEffect.seedCounter++;
					game.messageBox.showText("Năng lượng Linh Thạch mua sắm đã sử dụng, lực công kích +10 điểm".toCharArray());
					break;
				case 33:
					player.money -= price;
					skill.runOps();
					SkillEffect.roundIndex++;
					game.messageBox.showText("Thủ hộ Linh Thạch mua sắm đã sử dụng, phòng ngự +5 điểm".toCharArray());
					break;
				case 115:
					player.money -= price;
					SkillEffect.forceEffect = true;
					game.messageBox.showText("Đạt được Bán Giới Tạp".toCharArray());
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					break;
				case 125:
					player.money -= price;
					SkillEffect.sceneId++;
					player.useConsumable((short)125);
					game.messageBox.showText("Đạt được Bổ Khí Thạch, Bổ Khí Thạch bổ sung linh khí pháp bảo và nội lực".toCharArray());
					break;
				}
			}
			game.selectCurrent();
			break;
		}case 7:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
				break;
			}
			break;
		case 6:
			this.openMainMenu();
			break;
		case 10:
		{
			GameScreen game = this;
			game.resetBattle();
			break;
		}
		case 9:
			// Pays for the current skill, marks the screen dirty for a redraw and stops the bottom
			// panel.
			GameData.menuState.payForSkill(this.currentSkillId());
			this.isLoaded = true;
			this.fallbackSprite.stop();
			break;
		case 8:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
			}
			if(this.dialogBox != null)
			{
				this.dialogBox.start(1);
			}
			break;
		case 5: // sell the selected item for half its price
		{
		    GameScreen game = this;
		    if (game.selectedSlot != null) {
		        Player2 player = GameData.menuState;
		        int quantity = 1;
		        if (game.selectedSlot.value > 1) {
		            quantity = game.quantity;
		        }
		        // Each unit sells for half its price, rounded down by the shift. For example, a
		        // price of 151 gives 75, and with quantity 3 the player receives 225. The quantity
		        // field is used only when the stack's value is above 1.
		        int price = (game.selectedSlot.template.getPrice() >> 1) * quantity;
		        player.money += price;
		        StringBuffer buffer;
		        (buffer = new StringBuffer()).append("Vật phẩm bán đi thành công, đạt được");
		        buffer.append(price);
		        buffer.append("Kim");
		        game.messageBox.showText(buffer.toString().toCharArray());
		        player.removeItem(game.selectedSlot.getTemplateId(), quantity);
		        // The item lists, auto-items, stage and progress tracker are refreshed after
		        // removal, so the sold item no longer appears.
		        game.items = player.getUsableItems();
		        player.findAutoItems();
		        GameData.stage.refresh();
		        MissionManager.getInstance().updateActive();
		        // If the current cell is now empty, the cursor steps back one column. From column
		        // 0 it wraps to column 6 of the previous row (lootCount - 1) and reselects there.
		        if (!game.selectCurrent()) {
		            if (game.lootCount != 0 || game.colIndex != 0) {
		                game.colIndex--;
		                if (game.colIndex < 0) {
		                    game.colIndex = 6;
		                    game.lootCount--;
		                    game.selectCurrent();
		                }
		            }
		        }
		    }
		    break;
		}
	}
	}
	
	/**
	 * Resets progress and closes the music. The BattleScreen thread is started before the screen
	 * is pushed as a layer. setupBattle then runs with screenState 3 and battleStep reset to 0.
	 */
	public final void openMainMenu(){
		MissionManager.getInstance().resetProgress();
		MusicPlayer.getInstance().close();
		BattleScreen menuInstance;
		(menuInstance = new BattleScreen()).startThread();
		GameCanvas.pushLayer(menuInstance);
		this.screenState = 3;
		this.battleStep = 0;
		this.setupBattle();
	}

	/**
	 * Like openMainMenu, but it pushes no new layer: it sets animating3, restarts creditsLine at 0
	 * and calls setupBattle with screenState 4.
	 */
	private final void resetBattle(){
		GameScreen game = this;
		game.animating4 = true;
	    game.creditsLine = 0;
	    game.screenState = 4;
	    game.battleStep = 0;
	    game.setupBattle();
	}
}
