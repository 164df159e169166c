/*
 * A Runnable that passes a stored argument to an Engine2 callback's invoke method. It does nothing
 * when the callback or argument is null. If the first invoke throws any Exception, it calls invoke
 * once more with the fallback object, when one is set; an exception from that second call is not
 * caught here.
 */
package unnamed;

final class CallbackRunner implements Runnable {
    private ShopScreen owner;
    private final Engine2 callback;
    private final Object argument;
    private final Object fallback;

    CallbackRunner(ShopScreen owner, Engine2 callback, Object arg, Object fallback) {
        this.callback = callback;
        this.argument = arg;
        this.fallback = fallback;
    }

    public final void run() {
        try {
            if (this.callback == null || this.argument == null) {
                return;
            }
            this.callback.invoke(this.argument, null);
            return;
        } catch (Exception e) {
            if (this.callback != null && this.fallback != null) {
                this.callback.invoke(this.fallback, null);
            }
            return;
        }
    }
}
