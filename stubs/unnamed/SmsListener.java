/*
 * STAND-IN for SmsListener, the listener interface of the SMS billing pool (see SmsPool), which is
 * not in the tree. ShopScreen implements it; the SmsPool stand-in sends nothing and reports every
 * purchase through onFailed (unpaid).
 */
package unnamed;

public interface SmsListener {
    /** One message of a purchase went out. */
    void onStep();

    /** The send ended. */
    void onFinish();

    /** The send failed: the purchase stays unpaid. */
    void onFailed();

    /** Text and mode of the purchase about to be sent. */
    void showPrompt(int kind, String text, int mode);
}
