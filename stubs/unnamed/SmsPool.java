/*
 * STAND-IN for SmsPool, the SMS billing pool (GameData.pool), which is not in the tree. It sends
 * no message and knows no online service: every purchase it is asked to send is reported to its
 * listener as failed (unpaid), and nothing here unlocks a paid feature.
 */
package unnamed;

public final class SmsPool implements Runnable {
    public SmsPool() {
    }

    /** There is no online service. */
    public boolean isReady() {
        return false;
    }

    /** Link of the online service: there is none. */
    public String getHelpText() {
        return "";
    }

    /**
     * Starts (true) or stops (false) sending the selected purchase. Nothing is sent: a start is
     * answered as unpaid from a send thread a moment later, as a send would be, so the caller's
     * own "waiting" flag, set right after this call, is in place before the answer comes.
     */
    public void setActive(boolean active) {
        if (active) {
            new Thread(this).start();
        }
    }

    /**
     * The send thread: reports the purchase as failed to the listener, the shop screen the game
     * holds in GameData.shop (the one SmsListener; the tree shows no call that registers one).
     */
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        SmsListener listener = GameData.shop;
        if (listener != null) {
            listener.onFailed();
        }
    }

    /** Drops the purchase being sent; there never is one. */
    public void cancel() {
    }

    /** Appends an entry's messages sent out of those it needs, as " (sent/total)". */
    public void appendStatus(StringBuffer buffer, int total, int sent) {
        buffer.append(" (").append(sent).append('/').append(total).append(')');
    }
}
