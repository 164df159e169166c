/*
 * Runs one game screen: it moves the camera to follow the player or a named target, steps through
 * loading work on a background thread, filters key releases, and drives several tutorial sequences
 * through messageBox. Each tutorial sets showHelp, viewMode and redraw together, stores its
 * progress in its own step counter (questStep, buttonMode, introStep), and advances only on keys
 * -5 or 53, except tutorial step 2, which waits for key 57. While a tutorial runs,
 * messageBox.listener is null, and the tutorial's last step sets it back to this screen.
 * restartGame pushes a BattleScreen layer and starts the loading thread, and beginLoading pops
 * that layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable is used by setupBattle, which starts a new Thread on this same instance, so fields such
 * as battleStep and battleInited are touched from that thread as well as the caller's.
 */
public final class GameScreen extends Widget implements Scene, Runnable {
	private static final int SCREEN_W = 320;
	private static final int SCREEN_H = 240;
	/**
	 * Bottom limit used when clamping camY. SCREEN_H is used only for the follow margins, so the
	 * camera can stop with the target inside the lower 42 pixels.
	 */
	private static final int MAP_H = 198;

	private static final int STATE_TITLE = 0;
	private static final int STATE_PLAY = 1;
	private static final int STATE_BATTLE = 2;

	private static final int TAB_EQUIP = 3;
	private static final int TAB_BUYING = 4;

	private Image backImage;
	private Actor itemList;
	private Actor battleCursor;
	public boolean autoPlay2;
	public KeyInput input;
	private int cursorIndex;
	public int camX;
	public int camY;
	private boolean flashPending;
	private Image dialogImage;
	private int rowHeight = 15;
	public Actor mapLayer;
	/**
	 * Starts at STATE_TITLE. restartGame sets STATE_PLAY, beginLoading sets STATE_BATTLE, and
	 * runLoadStep stops loading once the state is no longer STATE_PLAY.
	 */
	public int screenState = STATE_TITLE;
	private boolean battleInited;
	private int battleStep;
	private int pageIndex;
	public boolean busy3;
	public long startTime;
	public Session audio;
	public boolean dialogOpen;
	/**
	 * advanceTextColumn reads the low 7 bits of each entry as a length.
	 */
	public int[] lineOffsets;
	public short levelIndex;
	public boolean firstStep = true;
	private Actor dialogView;
	private boolean canMove = true;
	private int cursorX;
	private int cursorY;
	private int pathIndex;
	private int pathStep;
	public ScriptPlayer menu;
	private FontRenderer fontRenderer;
	public boolean blocked;
	public boolean busy5;
	private int targetX;
	private int targetY;
	private int stepX;
	private int screenHeight = 198;
	private boolean busy6;
	public boolean ready;
	private ItemManager dataStore;
	private TextBundle textBundle;
	private boolean autoPlay;
	private ShopScreen dialogBox;
	public TextLayout messageBox;
	public boolean clearingText;
	private boolean fadingOut;
	private boolean fadeReversing;
	public boolean isEditing;
	private boolean followTarget;
	private String glyphSet;
	public boolean showingChoice;
	private boolean isActive;
	private boolean running;
	public boolean isFlashing;
	private int equipOffset;
	public boolean drawing = false;
	private Actor infoSprite;
	public boolean arrived;
	private boolean busy;
	private int scrollFromX;
	private int scrollStepX;
	private boolean fadeOut;
	private int scrollFromY;
	private int scrollStepY;
	private short[] dialogIds;
	private char[][] dialogTexts;
	public boolean dialogVisible;
	private char[] playerName;
	private int animFrame2;
	private int animDelay;
	private int animIndex;
	private int lastKey;
	private short[] bottomSlots;
	private int borderInset;
	/**
	 * Static, so once handleTutorialKey sets it, showIntro does nothing for every instance for the
	 * rest of the run.
	 */
	private static boolean cutsceneDone;
	public boolean exitRequested2;
	public int introStep;
	public ScriptPlayer battleScene;
	private ScriptPlayer loadingScript;
	public static boolean debugMode;
	private boolean confirmPending2;
	/**
	 * Step of the spirit tutorial in handleSpiritTutorial, running 0 to 5. questStep and introStep
	 * play the same role for the other two tutorials.
	 */
	private int buttonMode;
	public boolean battleStarted;
	private boolean equipping;
	private int equipTimer;
	public boolean isEnabled;
	private boolean questActive;
	private int itemSlot;
	private boolean guideActive;
	private int mapStep;
	public boolean redraw;
	public int viewMode;
	public boolean showHelp;
	private int selectedSlot2;
	private int tab;
	private SkillEffect selectedItem2;
	private SkillEffect[] items;
	private int itemOffset;
	private int currentStop;
	private Task[] columnItems;
	private boolean detailMode;
	private Task activeStop;

	/**
	 * Case 115 has no break, so it sends event 0 and then falls into case 7, which also sends
	 * event 400.
	 */
	public final void onHide() {
		switch (messageBox.pageIndex) {
		case 115:
			if (menu != null) {
				menu.onEvent(0, null);
			}
		case 7:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 8:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 12:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 20:
			GameData.font.activeDialog.onEvent(0, null);
			return;
		case 109:
			// Unlike the other cases, this one reports through GameData.stage and does not touch
			// menu.
			GameData.stage
					.showMessage("Nhất đại anh kiệt|Hồn phi Cửu thiên|Anh dung vẫn tại|Thao thao bất quy!|Lục Vân Phong chết trận tại Tu Tiên Giới trận này dị biến!|Chính là: Thiên địa Anh hùng!|Sống trên đại địa, sau khi mất đi hòa tan vào Trời xanh vô ngân!");
			return;
		case 110:
			if (menu != null) {
				menu.onEvent(400, null);
			}
			break;
		default:
			break;
		}
	}

	public final void onKeyReleased(final int keyCode) {
		// Key releases are queued with type 1 rather than handled at once.
		enqueueEvent(keyCode, 1);
	}

	/**
	 * Checks run in a fixed order. waitingForDismiss eats every key except 0, which clears the
	 * flag and sends menu event 0. After that, an open dialog blocks all keys, and blocked blocks
	 * them unless showHelp is set. Only then is the key passed to menuState and released in input.
	 */
	private void dispatchKey2(int key) {
		if (showingChoice) {
			if (key != 0) {
				return;
			}
			showingChoice = false;
			menu.onEvent(0, null);
			return;
		}

		if (dialogOpen) {
			return;
		}
		if ((blocked) && !(showHelp)) {
			return;
		}
		if (GameData.menuState != null) {
			GameData.menuState.onKeyReleased(key);
		}
		input.release(key);
	}

	private void advanceTextColumn() {
		// Does nothing while canMove is true, its initial value.
		if (canMove) {
			return;
		}
		if (!input.isPressed(14) && !input.isPressed(5)) {
			// Bits are cleared on both paths, so one press is acted on once and other held keys
			// are dropped.
			input.bits = 0;
			return;
		}
		input.bits = 0;
		int n = lineOffsets.length;
		if (pathIndex >= n) {
			endPath();
			return;
		}
		// Example: lineOffsets {0x83, 0x05} gives n = 2. At pathIndex 1 the length is 0x05 & 0x7F
		// = 5, so pathStep 4 ends the path. pathIndex and pathStep are only read here, never
		// advanced.
		if (pathIndex == n - 1) {
			int len = lineOffsets[pathIndex] & 0x7F;
			if (pathStep == len - 1) {
				endPath();
				return;
			}
		}
		cursorX = pathIndex;
		cursorY = pathStep;
	}

	/**
	 * Sends menu event 0 before it clears the dialog state, so menu must be non-null. It resets
	 * levelIndex and firstStep so the next dialog starts fresh.
	 */
	private void endPath() {
		menu.onEvent(0, null);
		lineOffsets = null;
		((Actor) dialogView).content = null;
		dialogOpen = false;
		levelIndex = (short) 0;
		firstStep = true;
	}

	/**
	 * Resetting battleStep to 0 makes runLoadStep start again from initialisation. The loading
	 * layer is pushed before the thread starts.
	 */
	public final void restartGame() {
		getCurrentMenu();
		loadingScript = null;
		GameData.screen = null;
		screenState = STATE_PLAY;
		battleStep = 0;
		busy3 = true;
		setupBattle();
	}

	private void setupBattle() {
		// Set before the thread starts. runLoadStep clears it once the script ends or the state
		// leaves STATE_PLAY.
		battleInited = true;
		new Thread(this).start();
	}

	/**
	 * Also sets loadingScreenShown, so callers besides restartGame get the same flag. restartGame
	 * ignores the returned screen.
	 */
	public final BattleScreen getCurrentMenu() {
		busy3 = true;
		BattleScreen s = new BattleScreen();
		s.startThread();
		GameCanvas.pushLayer(s);
		return s;
	}

	// Performs one loading step per call
	private void runLoadStep() {
		// Steps 0 to 2 run once each: reset and save settings, then initScene, then create the
		// "scene1" script. Every later call runs advanceScript. battleStep goes up on every call,
		// including in the default branch.
		switch (battleStep) {
		case 0:
			ShopScreen.unlocked = false;
			GameCanvas.initGame();
			ShopScreen.resetCounters();
			dialogBox.saveSettings();
			break;
		case 1:
			initScene();
			break;
		case 2:
			GameData.screen = new ScriptPlayer("scene1");
			break;
		default:
			advanceScript();
			if (GameData.screen != null && screenState == STATE_PLAY) {
				break;
			}
			battleInited = false;
			break;
		}
		battleStep++;
	}

	public final void beginLoading() {
		screenState = STATE_BATTLE;
		busy3 = false;
		// Pops the layer that getCurrentMenu pushed.
		GameCanvas.popLayer();
	}

	/**
	 * Top follow margin. With selection[0] set, the camera scrolls up when the target is above
	 * screen y 160, otherwise above 130.
	 */
	private int countSelected() {
		if (dataStore.selection != null && dataStore.selection[0] != null) {
			return 160;
		}
		return 130;
	}

	/**
	 * Bottom follow margin. The camera scrolls down when the target is within 60 (with selection)
	 * or 100 pixels of the 240 bottom. So the target stays between y 160 and 180, or between 130
	 * and 140.
	 */
	private int countItems() {
		if (dataStore.selection != null && dataStore.selection[0] != null) {
			return 60;
		}
		return 100;
	}

	public final void setTarget(boolean v, String s1) {
		followTarget = v;
		glyphSet = s1;
	}

	/**
	 * Keeps the item named glyphSet inside a dead zone, and turns following off once that item can
	 * no longer be found. When isReady holds, the leader's position is used instead of the item's
	 * own.
	 */
	private void followTarget() {
		if (isEditing) {
			return;
		}
		if (!followTarget) {
			return;
		}
		GameMap tm = GameData.soundPlayer;
		if (tm == null) {
			return;
		}
		Actor3 sm = ItemManager.getInstance().findItem(glyphSet);
		if (sm == null) {
			followTarget = false;
			return;
		}
		int x1 = sm.posX;
		int y1 = sm.posY;
		if (sm.isReady()) {
			x1 = sm.leader.posX;
			y1 = sm.leader.posY;
		}
		int tx = x1 - camX;
		int ty = y1 - camY;
		// Horizontal dead zone is screen x 100 to 220. Example: camX 0 with target x 500 gives tx
		// 500 and bx -180, so camX grows by 280 to 280, which puts the target at 220 before
		// clamping to mapPixelWidth - 320.
		if (tx < 100) {
			camX = camX - (100 - tx);
			if (camX < 0) {
				camX = 0;
			}
		}
		if (ty < countSelected()) {
			camY = camY - (countSelected() - ty);
			if (camY < 0) {
				camY = 0;
			}
		}
		int bx = SCREEN_W - tx;
		int by = SCREEN_H - ty;
		if (bx < 100) {
			camX = camX + (100 - bx);
			int l = tm.mapPixelWidth - SCREEN_W;
			if (camX > l) {
				camX = l;
			}
		}
		if (by < countItems()) {
			camY = camY + (countItems() - by);
			int t = tm.mapPixelHeight - MAP_H;
			if (camY > t) {
				camY = t;
			}
		}
	}

	/**
	 * Same dead-zone logic as followTarget, but it tracks GameData.menuState, using the leader's
	 * position while isMoving holds. It returns early whenever followTarget is enabled, so only
	 * one of the two moves the camera.
	 */
	public final void followPlayer() {
		if (isEditing) {
			return;
		}
		if (followTarget) {
			return;
		}
		GameMap tm = GameData.soundPlayer;
		if (tm == null) {
			return;
		}
		Player2 sm = GameData.menuState;
		if (sm == null) {
			return;
		}
		int x1 = sm.posX;
		int y1 = sm.posY;
		if (sm.isReady()) {
			x1 = sm.leader.posX;
			y1 = sm.leader.posY;
		}
		int tx = x1 - camX;
		int ty = y1 - camY;
		if (tx < 100) {
			camX = camX - (100 - tx);
			if (camX < 0) {
				camX = 0;
			}
		}
		if (ty < countSelected()) {
			camY = camY - (countSelected() - ty);
			if (camY < 0) {
				camY = 0;
			}
		}
		int bx = SCREEN_W - tx;
		int by = SCREEN_H - ty;
		if (bx < 100) {
			camX = camX + (100 - bx);
			int l = tm.mapPixelWidth - SCREEN_W;
			if (camX > l) {
				camX = l;
			}
		}
		if (by < countItems()) {
			camY = camY + (countItems() - by);
			int t = tm.mapPixelHeight - MAP_H;
			if (camY > t) {
				camY = t;
			}
		}
		// Center maps that are smaller than the screen
		int l = tm.mapPixelWidth - SCREEN_W;
		int t = tm.mapPixelHeight - MAP_H;
		if (l < 0 || t < 0) {
			if (l < 0) {
				// Example: a map 300 wide gives l = -20 and camX = -10, which shifts the map 10
				// pixels right. Halving the positive value keeps the rounding toward zero.
				camX = -((-l) >> 1);
			}
			if (t < 0) {
				camY = -((-t) >> 1);
			}
		}
	}

	/**
	 * Starts the quest tutorial at questStep 0. Two handleAction passes with resetPage come before
	 * the first text.
	 */
	public final void showMessageBox() {
		guideActive = true;
		mapStep = 0;
		showHelp = true;
		viewMode = 4;
		redraw = true;
		messageBox.listener = null;
		resetPage();
		handleAction();
		messageBox.showString("Danh sách nhiệm vụ liệt kê các nhiệm vụ cần làm, để xem chi tiết nhấn nút Xác định");
	}

	private final void handleQuestKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		switch (mapStep) {
		case 0:
			messageBox.close();
			// Points the map tutorial at the quest stop selected by currentStop.
			activeStop = columnItems[currentStop];
			detailMode = true;
			messageBox.showString("Trên bản đồ có thể hiện vị trí của nhiệm vụ kế tiếp");
			mapStep = 1;
			return;
		case 1:
			messageBox.close();
			// viewMode 5 switches to the map view that the next message describes.
			viewMode = 5;
			resetPage();
			handleAction();
			messageBox.showString("Dùng các nút mũi tên để di chuyển xem toàn bộ Bản đồ. Trên bản đồ, hình Đầu người là vị trí hiện tại của bạn. Hình dấu ! là vị trí thực hiện nhiệm vụ tiếp theo");
			mapStep = 2;
			return;
		case 2:
			messageBox.close();
			guideActive = false;
			messageBox.listener = this;
			// Final step: hands control back by sending menu event 0 and dropping menu, so later
			// calls see null.
			if (menu != null) {
				menu.onEvent(0, null);
				menu = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs until handleUseKey sets isFlashing, so the hint appears once. items is searched after
	 * loadItems, and selectedSlot2 stays 0 when no template matches.
	 */
	public final void setLevel(int templateId) {
		if (isEnabled) {
			return;
		}
		questActive = true;
		showHelp = true;
		viewMode = 1;
		redraw = true;
		loadItems();
		tab = TAB_BUYING;
		selectedSlot2 = 0;
		int length = items.length;
		for (int i = 0; i < length; i++) {
			short itemId = items[i].getTemplateId();
			if (templateId == itemId) {
				selectedSlot2 = i;
				break;
			}
		}
		updateHint();
		itemSlot = 0;
		messageBox.listener = null;
		// scrollY is raised while the hint shows, and handleUseKey sets it back to 0.
		messageBox.scrollY = 40;
		messageBox.showString("Vật phẩm đã để vào ô vật phẩm ");
	}

	private final void handleUseKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		messageBox.close();
		showHelp = false;
		isEnabled = true;
		questActive = false;
		messageBox.listener = this;
		messageBox.scrollY = 0;
	}

	/**
	 * Template 126 selects slot 0 with offset 0. Any other template gives slot i + 1 and an offset
	 * of 29 plus 28 per earlier slot. Example: a match at i = 2 gives selectedSlot2 3 and
	 * equipOffset 85. With no match, selectedSlot2 is unchanged and the offset is 29 + 28 *
	 * length. Runs until handleEquipKey sets isActive.
	 */
	public final void equipTalisman(int templateId) {
		if (battleStarted) {
			return;
		}
		equipping = true;
		showHelp = true;
		viewMode = 1;
		redraw = true;
		tab = TAB_EQUIP;
		if (126 != templateId) {
			equipOffset = 29;
			int length = bottomSlots.length;
			for (int i = 0; i < length; i++) {
				if (bottomSlots[i] == templateId) {
					selectedSlot2 = i + 1;
					break;
				}
				equipOffset += 28;
			}
		} else {
			selectedSlot2 = 0;
			equipOffset = 0;
		}
		loadItems();
		updateHint();
		equipTimer = 0;
		messageBox.listener = null;
		messageBox.showString("Pháp bảo đã trang bị");
	}

	private final void handleEquipKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		messageBox.close();
		equipping = false;
		battleStarted = true;
		showHelp = false;
		messageBox.listener = this;
		messageBox.scrollY = 0;
	}

	/**
	 * Sets the energy of equipped[2] to 300, then starts the spirit tutorial at buttonMode 0.
	 * equipped[2] is read before selectEquip checks it for null.
	 */
	public final void closeMenu() {
		Player2 sm = GameData.menuState;
		SkillEffect sEff = sm.equipped[2];
		sEff.energy = 300;
		selectEquip();
		showHelp = true;
		viewMode = 1;
		redraw = true;
		confirmPending2 = true;
		buttonMode = 0;
		borderInset = 0;
		loadItems();
		char[] texts = "Mỗi Pháp bảo đều có linh khí, trong quá trình chiến đấu linh khí pháp bảo sẽ không ngừng giảm xuống."
				.toCharArray();
		messageBox.showText(texts);
		messageBox.listener = null;
		messageBox.scrollY = 50;
	}

	private final void selectEquip() {
		SkillEffect effect = GameData.menuState.equipped[2];
		if (effect == null) {
			return;
		}
		tab = TAB_EQUIP;
		short templateId = effect.getTemplateId();
		if (126 != templateId) {
			int length = bottomSlots.length;
			for (int i = 0; i < length; i++) {
				if (bottomSlots[i] == templateId) {
					selectedSlot2 = i;
					// tab was just set to TAB_EQUIP (3), so this always adds 1. That matches the i
					// + 1 slot numbering in equipTalisman. With no match, selectedSlot2 is left
					// unchanged.
					if (tab > 0) {
						selectedSlot2++;
					}
					break;
				}
			}
		} else {
			selectedSlot2 = 0;
		}
		updateHint();
	}

	private final void handleSpiritTutorial(int key) {
		switch (buttonMode) {
		case 0: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 1;
			char[] texts = "Linh khí giảm xuống, sẽ ảnh hưởng tới trạng thái của pháp bảo, giảm Chung Kỹ và tỷ lệ đặc hiệu."
					.toCharArray();
			// One run length for each colour, and the colours alternate between white and red, so
			// the text is shown as highlighted segments.
			int[] length = { 12, 2, 5, 6, 6 };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 1: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 2;
			char[] texts = "Pháp bảo hiện tại ở trạng thái bình thường, sử dụng Bổ Khí Thạch có thể bổ sung linh khí pháp bảo, để đem pháp bảo trở lại trạng thái toàn thịnh."
					.toCharArray();
			int[] length = { 6, 2, 26, 2, 3, };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 2: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 3;
			tab = TAB_BUYING;

			selectedSlot2 = -1;
			int selectedIndex = 0;
			int count = items.length;
			for (int i = 0; i < count; i++) {
				short itemId = items[i].getTemplateId();
				if (itemId == 125) {
					selectedIndex = i;
					break;
				}
			}
			// Scroll the list so the selected item stays visible
			if (selectedIndex >= 9) {
				// Nine rows are shown. Example: item 125 at index 12 gives itemOffset 4 and a
				// selected row of 8, the last visible one. If no item 125 exists, row 0 is
				// selected.
				itemOffset = (selectedIndex - 9) + 1;
				selectedIndex = selectedIndex - itemOffset;
			}
			selectedSlot2 = selectedIndex;
			updateHint();
			char[] texts = "Lựa chọn Bổ Khí Thạch, nhấn nút Xác định rồi chọn mục Sử dụng trên menu"
					.toCharArray();
			int[] length = { 9, 3, 3, 2, 2, };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 3:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buildStatement(selectedItem2);
			messageBox.showText("Chọn mục Sử dụng trên menu, rồi nhấn nút Xác định".toCharArray());
			buttonMode = 4;
			break;
		case 4:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			confirmSelection();
			messageBox.showText("Bổ Khí Thạch sử dụng xong, hãy về chỗ trang bị pháp bảo để xem trạng thái của Pháp Bảo".toCharArray());
			buttonMode = 5;
			break;
		case 5:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			selectEquip();
			confirmPending2 = false;
			// Static flag, set here at the end of the tutorial along with restoring the listener
			// and scrollY.
			debugMode = true;
			messageBox.listener = this;
			messageBox.scrollY = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the label animation without changing the text. refreshView does the same and then
	 * picks the text for the current map.
	 */
	private void resetAnimation() {
		dialogVisible = true;
		animFrame2 = 0;
		animIndex = 0;
		animDelay = 0;
	}

	public final void refreshView() {
		dialogVisible = true;
		animFrame2 = 0;
		animIndex = 0;
		animDelay = 0;
		selectDialogue();
	}

	/**
	 * dialogIds and dialogTexts are parallel arrays, and the loop is bounded by dialogTexts. There
	 * is no break, so the last matching id wins, and playerName keeps its old value when nothing
	 * matches.
	 */
	public final void selectDialogue() {
		GameMap tm = GameData.soundPlayer;
		int mapId = tm.mapId;
		int length = dialogTexts.length;
		for (int i = 0; i < length; i++) {
			short id = dialogIds[i];
			if (id == mapId) {
				playerName = dialogTexts[i];
			}
		}
	}

	/**
	 * Each call draws one frame. The clip shows animIndex rows just above y 60, so the text rises
	 * out of the double line. Example: text width 100 gives a box width of 104 and a left edge of
	 * (320 - 104) >> 1 = 108.
	 */
	private final void drawDialogue(Graphics g) {
		if (!dialogVisible) {
			return;
		}
		final int colWhite = 0xFFFFFF;
		final int colBlack = 0x000000;
		final int boxMid = 60;
		g.setColor(colWhite);
		final int textWidth = fontRenderer.measureWidth(playerName);
		final int boxWidth = textWidth + 4;
		final int boxLeft = (SCREEN_W - boxWidth) >> 1;
		g.drawLine(boxLeft, boxMid, boxLeft + boxWidth, boxMid);
		g.drawLine(boxLeft, boxMid + 1, boxLeft + boxWidth, boxMid + 1);
		final int textLeft = (SCREEN_W - textWidth) >> 1;
		g.setClip(textLeft, boxMid - animIndex, textWidth, animIndex);
		fontRenderer.drawOutlined(g, playerName, textLeft, boxMid - animIndex, colWhite, colBlack);
		// The clip is reset to the full screen so later drawing is not cut off.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// Grows to 16 rows, holds for 10 frames, then shrinks. animDelay is only reset by
		// resetAnimation or refreshView.
		switch (animFrame2) {
		case 0:// show
			animIndex++;
			if (animIndex >= 16) {
				animIndex = 16;
				animFrame2 = 1;
			}
			break;
		case 1:// idle
			animDelay++;
			if (animDelay >= 10) {
				animFrame2 = 2;
			}
			break;
		case 2:// hide
			animIndex--;
			if (animIndex <= 0) {
				dialogVisible = false;
				drawing = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Step is a twentieth of the distance. Example: 0 to 100 gives 5. A distance under 20 or a
	 * backward move gives 0 or less, which is forced to 1. setPosition does the same for y.
	 */
	public final void setCursor(int from, int to) {
		busy = true;
		scrollFromX = from;
		scrollStepX = (to - from) / 20;
		if (scrollStepX <= 0) {
			scrollStepX = 1;
		}
	}

	public final void setPosition(int from, int to) {
		fadeOut = true;
		scrollFromY = from;
		scrollStepY = (to - from) / 20;
		if (scrollStepY <= 0) {
			scrollStepY = 1;
		}
	}

	/**
	 * Opens the tutorial at introStep 11, which handleTutorialKey advances. Bundle text 172 is
	 * shown as four alternating white and red runs.
	 */
	public final void showIntro() {
		if (cutsceneDone) {
			return;
		}
		exitRequested2 = true;
		introStep = 11;
		selectedSlot2 = 0;
		tab = 0;
		updateHint();
		showHelp = true;
		viewMode = 1;
		loadItems();
		redraw = true;
		borderInset = 0;
		char[] phrases = textBundle.getText((short) 172);
		int length[] = { 9, 3, 15, 3 };
		int color[] = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000 };
		messageBox.showTextLines(phrases, length, color);
		messageBox.listener = null;
	}

	/**
	 * Shows bundle text 174 in six coloured runs and changes no state.
	 */
	public final void clearScreen() {
		char[] phrases = textBundle.getText((short) 174);
		int length[] = { 3, 3, 3, 5, 5, 11 };
		int color[] = { 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF };
		messageBox.showTextLines(phrases, length, color);
	}

	/**
	 * Returning true means the key was used by the tutorial, false lets it pass on. The order is
	 * 11 to 1 to 12, 3 to 4, and 10 to 5 to 6 to 7. Step 2 accepts only key 57, and any other key
	 * passes through. Steps not listed also return false.
	 */
	private final boolean handleTutorialKey(int key) {
		Player2 sm = GameData.menuState;
		switch (introStep) {
		case 1:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			showHelp = false;
			introStep = 12;
			// The current script is kept in loadingScript while battleScene runs, and step 6 puts
			// it back.
			loadingScript = GameData.screen;
			GameData.screen = battleScene;
			messageBox.listener = this;
			return true;
		case 2:
			if (key != 57) {
				return false;
			}
			GameData.menuState.energy = 0;
			arrived = false;
			messageBox.close();
			sm.startNormalAttack();
			messageBox.listener = null;
			introStep = 20;
			return true;
		case 3:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			introStep = 4;
			// Refills energy to 100 after step 2 set it to 0 for the attack.
			sm.energy = 100;
			rebuildLayout();
			return true;
		case 5: {
			if (key != -5 && key != 53) {
				return true;
			}
			introStep = 6;
			messageBox.close();
			// Adds three of item 127 and shows its info with the same count.
			GameData.menuState.addItemCount((short) 127, 3);
			ShopItem item = GameData.getItem((short) 127);
			messageBox.showItemInfo(true, item, 1, 3);
			return true;
		}
		case 6:
			if (key != -5 && key != 53) {
				return true;
			}
			introStep = 7;
			messageBox.close();
			cutsceneDone = true;
			exitRequested2 = false;
			messageBox.listener = this;
			GameData.screen = loadingScript;
			loadingScript = null;
			return true;
		case 10:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			loadChapter();
			introStep = 5;
			// break rather than return, so this step ends with false even though the key was used.
			break;
		case 11:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			introStep = 1;
			messageBox.showText("Thần khí đã trang bị".toCharArray());
			return true;
		default:
			break;
		}
		return false;
	}

}
