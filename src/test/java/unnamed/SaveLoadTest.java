package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.fs.arpg.GameMidlet;

public class SaveLoadTest {
   /** Starts the MIDlet as Emulator.start does, but with MicroEmulator's file record store (under user.home). */
   static void startWithFileStore() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "file", "--resizableDevice", "320", "240", "--propertiesjad", "arpg.jad",
            "--appclassloader", "system", "com.fs.arpg.GameMidlet"});
      Emulator.answerSoundQuestion(-7);
   }

   private static void walk(int key, BooleanSupplier there, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!there.getAsBoolean() && System.currentTimeMillis() < end) {
         Emulator.hold(key, 100);
      }
   }

   /** A key held long enough that the game's next frame sees it (a shorter tap can fall between two frames). */
   static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   private static int dialogState() {
      return (Integer) Emulator.get(GameData.stage.messageBox, "state");
   }

   /** Closes the talk's message boxes (each takes 53 once its text is shown) until a list choice is open. */
   private static void dismissUntilList() throws Exception {
      long end = System.currentTimeMillis() + 8000;
      while (dialogState() != 4 || (Boolean) Emulator.get(GameData.stage.messageBox, "animating")) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no list choice; dialog state " + dialogState());
         }
         if (dialogState() == 1 && !(Boolean) Emulator.get(GameData.stage.messageBox, "animating")) {
            press(53);
         } else {
            Thread.sleep(100);
         }
      }
   }

   /**
    * New game, the chest's script (it then shows opened), walk to the elder and save in slot 1 through his "Lưu game"
    * row (the free save point, op 91).
    */
   static void saveAtTheElder() throws Exception {
      Emulator.key(-5, 0);
      Emulator.waitFor(() -> Emulator.top() == GameData.stage && GameData.player != null && GameData.map != null
            && GameData.stage.screenState == 2, 30000);
      Thread.sleep(500);
      GameData.script = new ScriptPlayer("chest1");
      while (GameData.script != null) {
         Emulator.waitFor(() -> GameData.script == null || GameData.stage.messageBox.isActive(), 5000);
         if (GameData.script != null) {
            Thread.sleep(600);
            press(53);
         }
      }
      walk(-1, () -> GameData.player.posY <= 122, 4000);
      walk(-4, () -> GameData.player.posX >= 130, 4000);
      press(-5);
      dismissUntilList();
      press(53); // yes to the advice
      dismissUntilList();
      press(56);
      press(53); // "Lưu game"
      Emulator.waitFor(() -> (Integer) Emulator.get(GameData.stage, "scrollPos2") == 1, 3000);
      press(53); // slot 1
      press(53); // yes, save here
      Emulator.waitFor(() -> GameData.records[0] != null && GameData.stage.screenState == 2, 5000);
      press(-7); // closes the save page; the elder's script ends
   }

   /** Title menu's second entry, first slot, yes: waits until the loaded game is in play. */
   static void loadFirstSlot() throws Exception {
      GameScreen before = GameData.stage;
      press(-4);
      press(-5);
      press(53);
      press(53);
      Emulator.waitFor(() -> GameData.stage != before && Emulator.top() == GameData.stage && GameData.stage.screenState == 2, 20000);
      Thread.sleep(300);
   }

   static String state() {
      Player2 p = GameData.player;
      return GameData.map.mapId + " " + Emulator.get(GameData.map, "mapName") + " " + p.posX + "," + p.posY + " "
            + p.money + " " + GameData.getValue("Quà trưởng thôn") + " chest " + ItemManager.getInstance().findText("Rương gỗ").state;
   }

   /** The second run of the program: a new JVM on the same record store loads slot 1 from the title menu. */
   public static final class SecondRun {
      public static void main(String[] args) throws Exception {
         startWithFileStore();
         loadFirstSlot();
         System.out.println("LOADED " + state());
         System.exit(0);
      }
   }

   @Test
   public void saveAtTheElderThenLoadFromTheTitleMenuAfterARestart() throws Exception {
      File home = Files.createTempDirectory("arpg-home").toFile();
      System.setProperty("user.home", home.getPath());
      startWithFileStore();
      saveAtTheElder();
      String saved = state();
      // Options page, last row: back to the title menu; then the title menu's last entry ends the program.
      press(-6);
      press(-3);
      press(-5);
      for (int i = 0; i < 4; i++) {
         press(-2);
      }
      press(53);
      press(53);
      Emulator.waitFor(() -> Emulator.top() instanceof MenuScreen && !(Boolean) Emulator.get(Emulator.top(), "loading"), 20000);
      press(-3);
      press(-5);
      Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) && !GameData.canvas.running, 5000);

      Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), SecondRun.class.getName())
            .redirectErrorStream(true).start();
      byte[] out = second.getInputStream().readAllBytes();
      assertTrue(second.waitFor(60, TimeUnit.SECONDS));
      String text = new String(out, StandardCharsets.UTF_8);
      int at = text.indexOf("LOADED ");
      assertTrue(saved, saved.startsWith("1 1 ") && saved.endsWith(" 1000 1 chest 7"));
      assertEquals(saved, text.substring(at + 7, text.indexOf('\n', at)).trim());
   }
}
