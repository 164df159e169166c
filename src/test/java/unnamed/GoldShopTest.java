package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The gold shop of Trưởng thôn (his list's row "Mua bán", script op 50 with items 2, 22, 23, 1, 10, 34,
 * 125, 118, 122). Buy tab (viewMode 7) and sell tab (8); fire on a cell opens the quantity dialog (left/right change the
 * count); a purchase costs count x price (an item that doesn't stack, as Giáp vải (10, 300), counts once), a sale pays
 * half the price per item. Hồi Huyết Đan (item 2) costs 50,
 * Đại Hồi Huyết Đan (23) costs 300. The tests share one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoldShopTest {
   private static final short POTION = 2;
   private static final short BIG_POTION = 23;
   private static final short ARMOUR = 10;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.newGame();
   }

   @Test
   public void buyTwoPotionsThenSellOneWithTheQuantityDialog() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      openShop();
      assertEquals(7, stage.viewMode);
      assertArrayEquals(new short[] {2, 22, 23, 1, 10, 34, 125, 118, 122}, (short[]) Emulator.get(stage, "itemCodes2"));
      int money = player.money;
      int potions = player.getItemQty(POTION);
      press(-5);
      assertEquals(POTION, Emulator.get(stage, "pendingItemId"));
      assertEquals(50, Emulator.get(stage, "totalPrice"));
      press(-5);
      assertTrue((Boolean) Emulator.get(stage, "itemMenuActive"));
      assertEquals(1, Emulator.get(stage, "quantity"));
      press(-4);
      assertEquals(2, Emulator.get(stage, "quantity"));
      press(-5);
      waitText("Vật phẩm mua sắm thành công, tốn 100Kim");
      assertEquals(money - 100, player.money);
      assertEquals(potions + 2, player.getItemQty(POTION));
      confirm();
      closeShop();

      // the sell tab lists what the player held when the shop opened, so the shop is opened again
      openShop();
      press(-4);
      assertEquals(8, stage.viewMode);
      press(-5);
      SkillEffect slot = (SkillEffect) Emulator.get(stage, "selectedSlot");
      assertEquals(POTION, slot.getTemplateId());
      assertEquals(25, Emulator.get(stage, "totalPrice"));
      press(-5);
      assertEquals("the dialog starts at the whole stack", potions + 2, Emulator.get(stage, "quantity"));
      press(-4);
      assertEquals("a sale can't pass the stack", potions + 2, Emulator.get(stage, "quantity"));
      for (int i = 0; i < potions + 1; i++) {
         press(-3);
      }
      assertEquals(1, Emulator.get(stage, "quantity"));
      press(-5);
      waitText("Xác nhận bán đi?");
      press(-5);
      waitText("Vật phẩm bán đi thành công, đạt được25Kim");
      assertEquals(money - 100 + 25, player.money);
      assertEquals(potions + 1, player.getItemQty(POTION));
      confirm();
      closeShop();
   }

   @Test
   public void aPurchaseCostingMoreThanTheGoldIsRefused() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      openShopAtCell(2);
      int money = player.money;
      int count = money / 300 + 1;
      assertEquals(BIG_POTION, Emulator.get(stage, "pendingItemId"));
      press(-5);
      for (int i = 1; i < count; i++) {
         press(-4);
      }
      assertEquals(count, Emulator.get(stage, "quantity"));
      press(-5);
      waitText("Tiền không đủ, bạn có muốn mua thêm không?");
      assertEquals(money, player.money);
      assertEquals(0, player.getItemQty(BIG_POTION));
      // "no": the shop stays open
      press(-2);
      press(-5);
      Emulator.waitFor(() -> !stage.messageBox.isActive(), 3000);
      assertTrue((Boolean) Emulator.get(stage, "endingActive"));
      assertEquals(money, player.money);
      closeShop();
   }

   @Test
   public void anItemThatDoesNotStackIsChargedForWhatIsGiven() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      openShopAtCell(4);
      int money = player.money;
      assertEquals(ARMOUR, Emulator.get(stage, "pendingItemId"));
      press(-5);
      press(-4);
      assertEquals("one armour at most", 1, Emulator.get(stage, "quantity"));
      press(-5);
      waitText("Vật phẩm mua sắm thành công, tốn 300Kim");
      assertEquals(money - 300, player.money);
      assertTrue(player.getItem(ARMOUR) != null);
      confirm();
      // Held already, it is not given again, and nothing is taken.
      Emulator.waitFor(() -> !stage.messageBox.isActive(), 3000);
      press(-5);
      press(-5);
      waitText("Vật phẩm mua sắm thành công, tốn 0Kim");
      assertEquals(money - 300, player.money);
      confirm();
      closeShop();
   }

   @Test
   public void sellingTheLastItemSelectsTheOneBeforeItAndAnEmptiedGridSellsNothing() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      // two kinds at least are held: a Hồi Huyết Đan and a Hồi Khí Đan (item 22) are bought
      openShopAtCell(0);
      for (int cell = 0; cell < 2; cell++) {
         press(-5);
         press(-5);
         waitText("Vật phẩm mua sắm thành công, tốn 50Kim");
         confirm();
         Emulator.waitFor(() -> !stage.messageBox.isActive(), 3000);
         press(-4);
      }
      closeShop();

      openShop();
      press(-4);
      press(-5);
      for (int i = 0; i < 5; i++) {
         press(-4);
      }
      int column = (Integer) Emulator.get(stage, "colIndex");
      assertTrue("the last item stands past column 0", column > 0);
      SkillEffect[] items = (SkillEffect[]) Emulator.get(stage, "items");
      sellSelected();
      assertEquals(column - 1, Emulator.get(stage, "colIndex"));
      assertEquals("the item before it is selected", items[column - 1], Emulator.get(stage, "selectedSlot"));
      for (int i = 0; i < 10 && Emulator.get(stage, "selectedSlot") != null; i++) {
         sellSelected();
      }
      assertEquals("the emptied grid has nothing selected", null, Emulator.get(stage, "selectedSlot"));
      int money = player.money;
      press(-5);
      assertFalse(stage.messageBox.isActive());
      assertEquals(money, player.money);
      closeShop();
   }

   /** Sells the selected cell whole (a stack's dialog starts at the whole stack) and closes the message. */
   private static void sellSelected() throws InterruptedException {
      GameScreen stage = GameData.stage;
      if (((SkillEffect) Emulator.get(stage, "selectedSlot")).value > 1) {
         press(-5);
      }
      press(-5);
      waitText("Xác nhận bán đi?");
      press(-5);
      Emulator.waitFor(() -> {
         char[] shown = (char[]) Emulator.get(stage.messageBox, "textChars");
         return shown != null && new String(shown).startsWith("Vật phẩm bán đi thành công");
      }, 3000);
      confirm();
      Emulator.waitFor(() -> !stage.messageBox.isActive(), 3000);
   }

   /** Talks to the elder (past his gift, if it's still due) and picks "Mua bán" in his list. */
   private static void openShop() throws InterruptedException {
      Player2 player = GameData.player;
      GameData.previousMenu.place(player, 116, 120);
      walk(-4, () -> player.posX >= 130);
      press(-5);
      if (GameData.getValue("Quà trưởng thôn") == 0) {
         waitText("Chào cháu! Ta là trưởng thôn. Cầm lấy chút tiền đi đường.");
         confirm();
         waitText("Nhận được: Tiền1000");
         confirm();
      }
      waitText("CóKhông");
      press(-5);
      waitText("Đánh quái để nhận kinh nghiệm, kim tiền và vật phẩm. Nhấn phím mềm trái để mở menu.");
      confirm();
      waitText("Mua bánLưu gameHỏi đườngTạm biệt");
      press(-5);
      Emulator.waitFor(() -> (Boolean) Emulator.get(GameData.stage, "endingActive"), 3000);
   }

   /** Opens the shop and moves from the tabs into the cells, to the given cell of the first row. */
   private static void openShopAtCell(int cell) throws InterruptedException {
      openShop();
      press(-5);
      for (int i = 0; i < cell; i++) {
         press(-4);
      }
   }

   /** Leaves the cells for the tabs, then leaves the shop: the elder's script ends. */
   private static void closeShop() throws InterruptedException {
      Emulator.waitFor(() -> !GameData.stage.messageBox.isActive(), 3000);
      if ((Boolean) Emulator.get(GameData.stage, "redraw")) {
         while ((Integer) Emulator.get(GameData.stage, "lootCount") > 0) {
            press(-1);
         }
         press(-1);
      }
      press(-7);
      Emulator.waitFor(() -> !(Boolean) Emulator.get(GameData.stage, "endingActive") && GameData.script == null, 3000);
      assertFalse(GameData.stage.ready);
   }

   private static void press(int key) throws InterruptedException {
      Emulator.hold(key, 150);
   }

   private static void walk(int key, java.util.function.BooleanSupplier until) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      try {
         Emulator.waitFor(until, 15000);
      } finally {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      }
      Thread.sleep(200);
   }

   private static void waitText(String text) throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> {
         char[] shown = (char[]) Emulator.get(box, "textChars");
         return box.isActive() && shown != null && text.equals(new String(shown))
               && !(Boolean) Emulator.get(box, "animating");
      }, 3000);
   }

   private static void confirm() throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> (Integer) Emulator.get(box, "tickCount") > 5, 3000);
      press(-5);
   }
}
