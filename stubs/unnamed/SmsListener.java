/*
 * STAND-IN for SmsListener, the listener interface of the SMS billing pool (see SmsPool), which is
 * not in the tree. ShopScreen implements it; the SmsPool stand-in sends nothing and so reports
 * nothing through it.
 */
package unnamed;

public interface SmsListener {
    /** One message of a purchase went out. */
    void onStep();

    /** The send ended. */
    void onFinish();

    /** Text and mode of the purchase about to be sent. */
    void showPrompt(int kind, String text, int mode);
}
