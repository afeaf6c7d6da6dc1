package ads.admob;

/**
 * Password views following this interface provide tactile feedback when the
 * user provides input.
 */
public interface TactilePasswordView extends PasswordView {

    /**
     * Turn tactile feedback on or off.
     * 
     * @param enabled
     *            whether tactile feedback is on
     */
    void setTactileFeedbackEnabled(boolean enabled);

    /**
     * Shows or hides the keypad.
     * 
     * @param visible
     *            whether the keypad is visible
     */
    void setKeypadVisible(boolean visible);
}
