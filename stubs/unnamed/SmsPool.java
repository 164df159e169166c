/*
 * STAND-IN for SmsPool, the SMS billing pool (GameData.pool), which is not in the tree. It sends
 * no message and knows no online service: every purchase stays unpaid, as nothing ever reports a
 * payment, and nothing here unlocks a paid feature.
 */
package unnamed;

public final class SmsPool {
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
     * Starts (true) or stops (false) sending the selected purchase. Nothing is sent and no answer
     * of payment follows.
     */
    public void setActive(boolean active) {
    }

    /** Drops the purchase being sent; there never is one. */
    public void cancel() {
    }

    /** Appends an entry's messages sent out of those it needs, as " (sent/total)". */
    public void appendStatus(StringBuffer buffer, int total, int sent) {
        buffer.append(" (").append(sent).append('/').append(total).append(')');
    }
}
