/*
 * Runs a two-mode shop screen: store mode lists the item codes passed to open, and sell mode lists
 * the player's usable items. A cursor moves over a grid six columns wide. selectCurrent copies the
 * current cell's title, description and price into shared fields that the other methods read.
 * Confirming a cell either starts quantity entry, which handleKey2 handles while choosingQuantity
 * is set, or shows a messageBox choice tagged with a pageIndex. buyItem, sellItem and useItem then
 * change money and inventory and refresh the stage and missions. open must run before any
 * selection, because it sets the mode, itemCodes and the labels.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {

    private static final byte MODE_STORE = 7;
    private static final byte MODE_SELL = 8;
    private static final int ITEM_GRID_ROWS = 6;
    private static final String INSUFFICIENT_MONEY = "Tiền không đủ, bạn có muốn mua thêm không?";
    
    private static final short ITEM_WEAPON = 21;
    private static final short ITEM_FARMLAND = 30;
    private static final short ITEM_SPEED = 32;
    private static final short ITEM_DEFENSE = 33;
    private static final short ITEM_HP = 115;
    private static final short ITEM_EXPLOSIVE = 125;


    private Image panelImage;
    private Sprite cursorSprite;
    public Animation animation;
    public boolean active;
    public boolean finished;
    private boolean ready;
    private int[] rowOffsets;
    private char[] caption;
    public Sprite iconSprite;
    private int[] colOffsets;
    private int rowSpacing = 15;
    public long startTime;
    public PathData audio;
    public int tabCount;
    public Image bottomImage;
    public char[] nameText;
    public ScriptPlayer menu;
    private BitmapFont fontRenderer;
    private int stepY;
    private boolean busy6;
    private int pageOffset = 0;
    private TextTable textBundle;
    public DialogScreen messageBox;
    private boolean starting;
    private int startCounter;
    private int borderX;
    private int borderY;
    public boolean redraw;
    /**
     * Holds MODE_STORE or MODE_SELL. It decides which list selectCurrent reads and how confirm and
     * the quantity limits behave.
     */
    public int viewMode;
    private SkillEffect[] items;
    private boolean opened;
    public boolean fromPause;
    /**
     * Store-mode catalogue, read in rows of ITEM_GRID_ROWS entries. The cell index is
     * lootCount*6+colIndex.
     */
    private short[] itemCodes;
    private boolean choosingQuantity;
    private char[] titleText3;
    private char[] altTitleText;
    private char[] priceLabel;
    private char[] altPriceLabel;
    private char[] totalLabel;
    /**
     * Count being chosen during quantity entry. It is capped at 1000 when buying and at the stack
     * size when selling.
     */
    private int quantity;
    private int quantityWidth;
    private boolean quantityChanged;
    private boolean steppingDown;
    /**
     * Used as the grid row. Together with colIndex (the column, 0..5) it gives the list index, so
     * row 2, column 3 is item 15.
     */
    private int lootCount;
    private int colIndex;
    private SkillEffect selectedItem;
    /**
     * Template id of the store cell last selected. buyItem, useItem and the purchase-limit checks
     * all read it.
     */
    private short pendingItemId;
    private char[] detailText;
    private char[] lootText2;
    private int totalPrice;

    /**
     * Handles keys while choosingQuantity is set: 52 and 54 (the MIDP digit-4 and digit-6 codes),
     * along with their paired negative codes, step the count down or up.
     */
    private void handleKey2(int key) {
        switch (key) {
            case -3:
            case 52:
                steppingDown = true;
                // The count may fall to 0, and the confirm branch then returns without buying or
                // selling.
                if (quantity > 0) {
                    quantity = quantity - 1;
                    updateItemOffset();
                    quantityChanged = true;
                }
                break;
            case -4:
            case 54:
                steppingDown = false;
                // When selling, the upper bound is the stack size (value), so a stack of 7 allows
                // at most 7.
                if (viewMode == 8) {
                    if (quantity < selectedItem.value) {
                        quantity = quantity + 1;
                        updateItemOffset();
                        quantityChanged = true;
                    }
                } else if (quantity < 1000) {
                    quantity = quantity + 1;
                    updateItemOffset();
                    quantityChanged = true;
                }
                break;
            case -6:
            case -5:
            case 53:
                choosingQuantity = false;
                // With the chooser closed and the count at 0, the key only cancels.
                if (quantity == 0) {
                    return;
                }
                if (viewMode == 7) {
                    buyItem();
                    return;
                }
                // Page 5 tags the sell confirmation; sellItem then uses the chosen quantity.
                messageBox.pageIndex = 5;
                messageBox.showChoice("Xác nhận bán đi?".toCharArray());
                break;
            case -7:
                choosingQuantity = false;
                break;
        }
    }

    /**
     * Charges quantity times the unit price all at once, so 4 items at 25 cost 100, and stops with
     * the low-money prompt if the money would go negative.
     */
    private void buyItem() {
        ShopItem item = GameData.getItem(pendingItemId);
        int cost = quantity * item.getPrice();
        Player2 player = GameData.menuState;
        if (cost > player.money) {
            showNotEnoughMoney();
            return;
        }
        player.money -= cost;
        player.addItemCount(pendingItemId, quantity);
        StringBuffer sb = new StringBuffer();
        sb.append("Vật phẩm mua sắm thành công, tốn ");
        sb.append(cost);
        sb.append("Kim");
        messageBox.showText(sb.toString().toCharArray());
        // Reselects the current cell so the displayed details stay in step after the purchase.
        selectCurrent();
        
        GameData.stage.refresh();
        
        MissionManager.getInstance().updateActive();
    
    }

    private void sellItem() {
        if (selectedItem == null) {
            return;
        }
        Player2 player = GameData.menuState;
        // Single items ignore quantity. Stacks use the chosen count.
        int count = selectedItem.value > 1 ? quantity : 1;
        // The refund is half the unit price, rounded down by the shift, times count: a price of
        // 101 with count 3 gives 50*3=150.
        int refund = (selectedItem.template.getPrice() >> 1) * count;
        player.money += refund;
        StringBuffer sb = new StringBuffer();
        sb.append("Vật phẩm bán đi thành công, đạt được");
        sb.append(refund);
        sb.append("Kim");
        messageBox.showText(sb.toString().toCharArray());
        player.removeItem(selectedItem.getTemplateId(), count);
        // Reloads the list after removal so that indexes match the player's current inventory.
        items = player.getUsableItems();
        player.refreshItems();
        GameData.stage.refresh();
        
        MissionManager.getInstance().updateActive();
        // If the sale emptied the current cell, the cursor steps back one cell and wraps to column
        // 5 of the previous row. At cell 0 it stays put.
        if (selectCurrent()) {
            return;
        }
        if (lootCount == 0 && colIndex == 0) {
            return;
        }
        colIndex--;
        if (colIndex < 0) {
            colIndex = 5;
            lootCount--;
        }
        selectCurrent();
    }

    /**
     * Sets the on-screen width of the quantity. It multiplies the count returned by
     * ImageUtil.countDigits for quantity by leftPad+2, so a result of 3 with leftPad 4 gives 18.
     */
    private void updateItemOffset() {
        quantityWidth = ImageUtil.countDigits(quantity) * (fontRenderer.leftPad + 2);
    }

    /**
     * Handles grid navigation and confirm while no quantity is being chosen. Every move goes
     * through selectCurrent, which reports whether the target cell exists.
     */
    private void handleCommand(int command)
    {
        switch(command)
        {
            case -4:
            case 54:
                // Keeps the old position so the cursor can be restored when a move to the right
                // passes the last item.
                int prevColIndex = colIndex;
                int prevLootCount = lootCount;
                colIndex++;
                if(colIndex>=ITEM_GRID_ROWS)
                {
                    colIndex=0;
                    lootCount++;
                }
                if(!selectCurrent())
                {
                    colIndex=prevColIndex;
                    lootCount=prevLootCount;
                    selectCurrent();
                }
                break;
            case -3:
            case 52:
                // Cell 0 is the lower limit. Below it, moving left does nothing.
                if(lootCount==0 && colIndex==0)
                    return;
                colIndex--;
                if(colIndex<0)
                {
                    lootCount--;
                    colIndex=ITEM_GRID_ROWS-1;
                }
                selectCurrent();
                break;
            case -2:
            case 56:
                // Moving down fails past the last row and is then undone, so the cursor never
                // points at a missing cell.
                lootCount++;
                if(!selectCurrent())
                {
                    lootCount--;
                    selectCurrent();
                }
            break;
            case -1:
            case 50:
                // Moving up from the top row leaves the detail view, clearing the same state as
                // the -7 key.
                if(lootCount==0)
                {
                    redraw=false;
                    detailText=null;
                    lootText2=null;
                }
                else
                {
                    lootCount--;
                    selectCurrent();
                }
                break;
            case -6:
            case -5:
            case 53:
                if(viewMode==MODE_SELL)
                {
                    if(selectedItem==null)
                        return;
                    // Stacks open the quantity chooser starting at the full stack. Single items go
                    // straight to the page-5 confirmation.
                    if(selectedItem.value>1)
                    {
                        choosingQuantity=true;
                        quantity=selectedItem.value;
                        updateItemOffset();
                    }
                    else
                    {
                        messageBox.pageIndex=5;
                        messageBox.showChoice("Xác nhận bán đi?".toCharArray());
                    }
                }
                else
                {
                    // These two ids can be bought three times at most. useItem increments
                    // tickCount and maxIndex when they are used.
                    if( (pendingItemId==ITEM_WEAPON && SkillEffect.tickCount>=3) ||
                        (pendingItemId==ITEM_FARMLAND && SkillEffect.maxIndex>=3)
                      )
                    {
                        messageBox.showText("Vật phẩm chỉ có thể mua 3 lần, bạn đã mua ba lượt, không thể mua nữa.");
                        return;
                    }
                    boolean special=isSpecialItem();
                    // The six special ids get a one-item confirmation tagged page 113 at full unit
                    // price, while other ids open the quantity chooser starting at 1.
                    if(special)
                    {
                        StringBuffer sb=new StringBuffer();
                        ShopItem tp=GameData.getItem(pendingItemId);
                        sb.append("Mua sắm").append(tp.title).append("Cần ").append(tp.getPrice()).append(", xác nhận mua ");
                        messageBox.pageIndex=113;
                        messageBox.showChoice(sb.toString().toCharArray());
                    }
                    else
                    {
                        choosingQuantity=true;
                        quantity=1;
                        updateItemOffset();
                    }
                }
                break;
            case -7:
                redraw=false;
                detailText=null;
                lootText2=null;
                break;
        }
    }

    // Mua bán vật phẩm đặc biệt đánh xác nhận
    private boolean isSpecialItem()
    {
        if(pendingItemId==ITEM_WEAPON
        || pendingItemId==ITEM_FARMLAND
        || pendingItemId==ITEM_SPEED
        || pendingItemId==ITEM_DEFENSE
        || pendingItemId==ITEM_HP
        || pendingItemId==ITEM_EXPLOSIVE)
            return true;
        else
            return false;
    }

    /**
     * Buys and applies one special item at its unit price, using the shared SkillEffect with its
     * template set first. It returns true when the item was handled or money was short, and false
     * only for ids outside the six cases.
     */
    private boolean  useItem()
    {
        ShopItem template=GameData.getItem(pendingItemId);
        SkillEffect effect=SkillEffect.shared;
        effect.template=template;
        int price = template.getPrice();
        Player2 player=GameData.menuState;
        if(player.money<price)
        {
            showNotEnoughMoney();
            return true;
        }

        switch(template.template)
        {
            case ITEM_WEAPON:
                player.money-=price;
                effect.runOps();
                SkillEffect.tickCount++;
                // When the shop was reached from the pause screen, ShopScreen.openShop runs again
                // after the purchase.
                if(fromPause)
                    ShopScreen.openShop();
                // Stats are recalculated before hp is set from bonusStat, so the refill uses the
                // new values.
                player.recalcStats();
                player.hp=player.bonusStat;
                messageBox.showText("Thiên Cơ Thạch mua sắm đã sử dụng, max tính mạng +100 điểm".toCharArray());
                return true;
            
            case ITEM_FARMLAND:    // huyen hoa thach
                player.money-=price;
                effect.runOps();
                // The same order applies here: recalcStats first, then mp is filled to the new
                // maxMp.
                player.recalcStats();
                player.mp=player.maxMp;
                SkillEffect.maxIndex++;
                if(fromPause)
                     ShopScreen.openShop();
                messageBox.showText("Huyễn Hóa Thạch mua sắm đã sử dụng, nội lực +100 điểm".toCharArray());
                return true;
            
            case ITEM_SPEED:
                player.money-=price;
                effect.runOps();
                SkillEffect.seedCounter++;
                
                messageBox.showText("Năng lượng Linh Thạch mua sắm đã sử dụng, lực công kích +10 điểm".toCharArray());
                return true;
            
            case ITEM_DEFENSE:
                player.money-=price;
                effect.runOps();
                SkillEffect.roundIndex++;
                messageBox.showText("Thủ hộ Linh Thạch mua sắm đã sử dụng, phòng ngự +5 điểm".toCharArray());
                return true;
            
            case ITEM_HP:
                player.money-=price;
                SkillEffect.forceEffect=true;
                messageBox.showText("Đạt được Bán Giới Tạp".toCharArray());
                if(fromPause)
                    ShopScreen.openShop();
                return true;
            
            case ITEM_EXPLOSIVE:
                player.money-=price;
                SkillEffect.sceneId++;
                player.useConsumable(ITEM_EXPLOSIVE);
                messageBox.showText("Đạt được Bổ Khí Thạch, Bổ Khí Thạch bổ sung linh khí pháp bảo và nội lực".toCharArray());
                return true;
        }
        return false;
    }

    /**
     * Removes ITEM_HP from the store catalogue. If no such code is present, the array is left
     * untouched.
     */
    private void removeItemType()
    {
        boolean found=false;
        for(int i=0,len=itemCodes.length;i<len;i++)
            if(itemCodes[i]==ITEM_HP)
                found=true;
        if(found==false)
            return;
        short[] temp=new short[itemCodes.length-1];
        int p=0;
        for(int i=0,len=itemCodes.length;i<len;i++)
        {
            if(itemCodes[i]!=ITEM_HP)
                temp[p++]=itemCodes[i];
        }
        itemCodes=temp;
        // If the cursor now points past the shorter list, it goes back to cell 0 before
        // reselecting.
        if(lootCount*ITEM_GRID_ROWS+colIndex>=itemCodes.length)
        {
            lootCount=0;
            colIndex=0;
        }
        selectCurrent();
    }

    /**
     * Page 8 tags the low-money choice so the dialog's answer can be told apart from the sale and
     * special-item confirmations.
     */
    private void showNotEnoughMoney() {
        messageBox.pageIndex = 8;
        messageBox.showChoice(INSUFFICIENT_MONEY.toCharArray());
    }

    /**
     * Switches to store mode for the given codes, puts the cursor on cell 0 and filters the
     * catalogue. The sell list is also loaded from the player.
     */
    public final void open(short[] codes)
    {
        viewMode=MODE_STORE;
        opened=true;
        itemCodes=codes;
        colIndex=0;
        lootCount=0;
        removeItemType();
        items=GameData.menuState.getUsableItems();
        // The labels are fetched from textBundle once. Later calls reuse them because titleText3
        // is no longer null.
        if(titleText3==null)
        {
            titleText3=textBundle.getText((short)77);
            altTitleText=textBundle.getText((short)78);
            priceLabel=textBundle.getText((short)79);
            altPriceLabel=textBundle.getText((short)80);
            totalLabel=textBundle.getText((short)32);
        }
        detailText=null;
        lootText2=null;
        selectCurrent();
    }

    /**
     * Loads the current cell into detailText, lootText2 and totalPrice and returns false when the
     * index is past the list. In store mode an empty cell also clears the texts.
     */
    private final boolean selectCurrent()
    {
        if(viewMode==MODE_STORE)
        {
            int index=lootCount*ITEM_GRID_ROWS+colIndex;
            if(index>=itemCodes.length)
            {
                detailText=null;
                lootText2=null;
                return false;
            }
            else
            {
                ShopItem template=GameData.getItem(itemCodes[index]);
                SkillEffect effect=SkillEffect.shared;
                effect.template=template;
                // Template 127 shows its stored description. Other templates build text through
                // the shared effect's describe.
                if(template.template==127)
                    detailText=template.description;
                else
                    detailText=effect.describe().toCharArray();
                lootText2=template.title;
                pendingItemId=template.template;
                totalPrice=template.getPrice();
            }
            return true;
        }
        else
        {
            int index=lootCount*ITEM_GRID_ROWS+colIndex;
            if(items==null || index>=items.length)
                return false;
            selectedItem=items[index];
            lootText2=null;
            detailText=selectedItem.describe().toCharArray();
            lootText2=selectedItem.template.title;
            // Sell mode shows the resale price, which is half the template price, matching
            // sellItem's refund per unit.
            totalPrice=selectedItem.template.getPrice()>>1;
            return true;
        }
    }

    /**
     * Same steps as the store branch of selectCurrent, whatever viewMode is.
     */
    private final boolean selectFromItems()
    {
        int index=lootCount*ITEM_GRID_ROWS+colIndex;
        if(index>=itemCodes.length)
        {
            detailText=null;
            lootText2=null;
            return false;
        }
        else
        {
            ShopItem template=GameData.getItem(itemCodes[index]);
            SkillEffect effect=SkillEffect.shared;
            effect.template=template;
            if(template.template==127)
                detailText=template.description;
            else
                detailText=effect.describe().toCharArray();
            lootText2=template.title;
            pendingItemId=template.template;
            totalPrice=template.getPrice();
        }
        return true;
    }

    /**
     * Same steps as the sell branch of selectCurrent, including the null check on items.
     */
    private final boolean selectFromOffers()
    {
        int index=lootCount*ITEM_GRID_ROWS+colIndex;
        if(items==null || index>=items.length)
            return false;

        selectedItem=items[index];
        lootText2=null;
        detailText=selectedItem.describe().toCharArray();
        lootText2=selectedItem.template.title;
        totalPrice=selectedItem.template.getPrice()>>1;
        return true;
    }
}
