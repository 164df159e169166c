/*
 * Adapts a ShopScreen to Runnable and Evaluator: evaluate forwards the stored index to the owner's
 * onCall, and run invokes payload on the current screen, falling back to fallback if that throws.
 */
package unnamed;

public final class Callback implements Runnable, Evaluator {

    private int index;

    private Object payload;
    private Object fallback;
    private ShopScreen owner;

    public Callback(ShopScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    private Callback(ShopScreen owner, Object payload, Object fallback) {
        this.owner = owner;
        this.payload = payload;
        this.fallback = fallback;
    }

    public final void run() {
        try {
            // Instances from the public constructor have no payload, so run returns at once for
            // them.
            if (ShopScreen.currentScreen == null || payload == null) {
                return;
            }
            ShopScreen.currentScreen.invoke(payload, null);
        } catch (Exception e) {
            // Only Exception is caught; an exception from the fallback leaves run.
            if (ShopScreen.currentScreen != null && fallback != null) {
                ShopScreen.currentScreen.invoke(fallback, null);
            }
        }
    }

    public final int evaluate(Scene2 scene, int value) {
        return owner.onCall(index, scene, value);
    }

}
