package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Talking to Trưởng thôn (144,112) on map 1 runs his script "elder": a greeting and 1000 gold once, the
 * two-row choice Có/Không (script op 28 into "Chọn có không"), then the list Mua bán / Lưu game / Hỏi đường /
 * Tạm biệt (into "Chọn việc"). The tests share one game, in name order: the first one meets the greeting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.newGame();
   }

   @Test
   public void fireBesideTheElderRunsHisDialogueWithTheYesNoAndListChoices() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      DialogScreen box = stage.messageBox;
      // the player walks from the start up, then right until the elder is just ahead
      walk(-1, () -> player.posY <= 122);
      walk(-4, () -> player.posX >= 130);
      int money = player.money;
      Emulator.hold(-5, 150);
      waitText("Chào cháu! Ta là trưởng thôn. Cầm lấy chút tiền đi đường.");
      assertTrue("the talk script is the current script", GameData.script != null && stage.ready);
      assertEquals("the elder turns to face the player", 2, ItemManager.getInstance().findItem("Trưởng thôn").direction);
      confirm();
      waitText("Nhận được: Tiền1000");
      assertEquals(money + 1000, player.money);
      confirm();
      waitText("CóKhông");
      assertEquals("Cháu có muốn nghe lời khuyên không?", new String((char[]) Emulator.get(box, "title")));
      assertEquals(0, Emulator.get(box, "selected"));
      Emulator.hold(-2, 150);
      assertEquals(1, Emulator.get(box, "selected"));
      Emulator.hold(-5, 150);
      waitText("Vậy thì thôi.");
      assertEquals(1, GameData.getValue("Chọn có không"));
      confirm();
      waitText("Mua bánLưu gameHỏi đườngTạm biệt");
      Emulator.hold(-2, 150);
      Emulator.hold(-2, 150);
      Emulator.hold(-2, 150);
      Emulator.hold(-1, 150);
      assertEquals(2, Emulator.get(box, "selected"));
      Emulator.hold(-5, 150);
      waitText("Đi về phía đông là Rừng Trúc. Sư phụ ở bên cạnh có việc nhờ cháu.");
      assertEquals(2, GameData.getValue("Chọn việc"));
      confirm();
      Emulator.waitFor(() -> GameData.script == null && !stage.ready && !box.isActive(), 3000);
      assertEquals("the elder turns back", 1, ItemManager.getInstance().findItem("Trưởng thôn").direction);
   }

   @Test
   public void theGoldIsGivenOnceAndTheListCursorStopsAtTheLastRow() throws Exception {
      Player2 player = GameData.player;
      DialogScreen box = GameData.stage.messageBox;
      faceElder();
      Emulator.hold(-5, 150);
      if (GameData.getValue("Quà trưởng thôn") == 0) {
         waitText("Chào cháu! Ta là trưởng thôn. Cầm lấy chút tiền đi đường.");
         confirm();
         waitText("Nhận được: Tiền1000");
         confirm();
      }
      int money = player.money;
      waitText("CóKhông");
      Emulator.hold(-5, 150);
      waitText("Đánh quái để nhận kinh nghiệm, kim tiền và vật phẩm. Nhấn phím mềm trái để mở menu.");
      assertEquals(0, GameData.getValue("Chọn có không"));
      confirm();
      waitText("Mua bánLưu gameHỏi đườngTạm biệt");
      for (int i = 0; i < 5; i++) {
         Emulator.hold(-2, 150);
      }
      assertEquals(3, Emulator.get(box, "selected"));
      Emulator.hold(-5, 150);
      waitText("Tạm biệt, đi cẩn thận!");
      confirm();
      Emulator.waitFor(() -> GameData.script == null && !box.isActive(), 3000);

      // the second talk goes straight to the choice: no greeting, no gold
      Emulator.hold(-5, 150);
      waitText("CóKhông");
      assertEquals(money, player.money);
      Emulator.hold(-2, 150);
      Emulator.hold(-5, 150);
      waitText("Vậy thì thôi.");
      confirm();
      waitText("Mua bánLưu gameHỏi đườngTạm biệt");
      for (int i = 0; i < 3; i++) {
         Emulator.hold(-2, 150);
      }
      Emulator.hold(-5, 150);
      waitText("Tạm biệt, đi cẩn thận!");
      confirm();
      Emulator.waitFor(() -> GameData.script == null && !box.isActive(), 3000);
      assertEquals(money, player.money);
   }

   @Test
   public void fireStartsNoTalkWhenThePlayerFacesAway() throws Exception {
      Player2 player = GameData.player;
      faceElder();
      // a tap on left turns the player away from the elder (a step of 3 px)
      walk(-3, () -> player.direction == 2);
      Emulator.hold(-5, 150);
      Thread.sleep(300);
      assertNull(GameData.script);
      assertFalse(GameData.stage.ready);
      assertFalse(GameData.stage.messageBox.isActive());
   }

   /** Puts the player left of the elder and walks right until he is just ahead. */
   private static void faceElder() throws InterruptedException {
      Player2 player = GameData.player;
      GameData.previousMenu.place(player, 116, 120);
      walk(-4, () -> player.posX >= 130);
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

   /** Waits until the message box shows the text (a message, or a list's rows run together). */
   private static void waitText(String text) throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> {
         char[] shown = (char[]) Emulator.get(box, "textChars");
         return box.isActive() && shown != null && text.equals(new String(shown))
               && !(Boolean) Emulator.get(box, "animating");
      }, 3000);
   }

   /** Closes the message once it takes keys (a 100 ms frame must see the key held). */
   private static void confirm() throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> (Integer) Emulator.get(box, "tickCount") > 5, 3000);
      Emulator.hold(-5, 150);
   }
}
