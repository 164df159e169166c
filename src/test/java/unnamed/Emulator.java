package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator headless inside the test JVM, so that lcdui (Image, Graphics, Font) works,
 * a MIDlet started in it on a 320x240 screen with the JAD's properties, and key codes sent to its display.
 */
public final class Emulator {
   private static boolean booted;

   private Emulator() {
   }

   /** Starts the emulator with no MIDlet, for tests that only need lcdui. */
   public static synchronized void boot() {
      if (!booted) {
         run(new String[0]);
      }
   }

   /** Starts the MIDlet of the given class and waits until it has a current screen. */
   public static synchronized MIDlet start(String midletClass) throws InterruptedException {
      run(new String[] {"--propertiesjad", "arpg.jad", "--appclassloader", "system", midletClass});
      for (int i = 0; i < 100 && current() == null; i++) {
         Thread.sleep(50);
      }
      return MIDletBridge.getCurrentMIDlet();
   }

   private static void run(String[] more) {
      System.setProperty("java.awt.headless", "true");
      String[] args = new String[5 + more.length];
      args[0] = "--rms";
      args[1] = "memory";
      args[2] = "--resizableDevice";
      args[3] = "320";
      args[4] = "240";
      System.arraycopy(more, 0, args, 5, more.length);
      Headless.main(args);
      booted = true;
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   public static Displayable current() {
      return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
   }

   /** Starts the game, answers the sound question with the given soft key and waits for the title menu. */
   public static MenuScreen toTitle(int softKey) throws Exception {
      start("com.fs.arpg.GameMidlet");
      return answerSoundQuestion(softKey);
   }

   public static MenuScreen answerSoundQuestion(int softKey) throws Exception {
      waitFor(() -> top() instanceof MenuScreen2, 20000);
      Thread.sleep(300);
      key(softKey, 100);
      waitFor(() -> top() instanceof MenuScreen && !(Boolean) get(top(), "loading"), 20000);
      return (MenuScreen) top();
   }

   /** The top layer of the game canvas's layer stack. */
   public static Widget top() {
      Widget[] layers = (Widget[]) get(null, GameCanvas.class, "layers");
      int n = GameCanvas.layerCount;
      return n > 0 ? layers[n - 1] : null;
   }

   public static Object get(Object o, String field) {
      return get(o, o.getClass(), field);
   }

   public static void set(Object o, String field, Object value) {
      try {
         Field f = o.getClass().getDeclaredField(field);
         f.setAccessible(true);
         f.set(o, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Object get(Object o, Class<?> c, String field) {
      try {
         Field f = c.getDeclaredField(field);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Waits until the condition holds, failing after the given milliseconds. */
   public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; top layer " + top());
         }
         Thread.sleep(50);
      }
   }

   /** Holds a key down for the given milliseconds, then releases it. */
   public static void hold(int keyCode, long millis) throws InterruptedException {
      DisplayAccess display = display();
      display.keyPressed(keyCode);
      Thread.sleep(millis);
      display.keyReleased(keyCode);
      Thread.sleep(100);
   }

   /** Starts the game, chooses New game on the title menu and waits until the player stands on the first map. */
   public static GameScreen newGame() throws Exception {
      toTitle(-7);
      key(-5, 0);
      waitFor(() -> top() == GameData.stage && GameData.player != null && GameData.map != null
            && GameData.stage.screenState != 1, 30000);
      Thread.sleep(500);
      return GameData.stage;
   }

   /**
    * Presses and releases a key, then waits for the given milliseconds (keys are delivered on the event thread). The
    * key stays down for more than one 100 ms frame, since in play the game reads the held keys once a frame.
    */
   public static void key(int keyCode, long waitMillis) throws InterruptedException {
      DisplayAccess display = display();
      display.keyPressed(keyCode);
      Thread.sleep(150);
      display.keyReleased(keyCode);
      Thread.sleep(waitMillis);
   }
}
