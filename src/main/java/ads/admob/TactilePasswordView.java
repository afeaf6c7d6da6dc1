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
     * Shuffles the digit keys, or puts them back in order.
     * 
     * @param shuffled
     *            whether the keys are shuffled
     */
    void setKeysShuffled(boolean shuffled);
}
