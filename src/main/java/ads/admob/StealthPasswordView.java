package ads.admob;

/**
 * Password views that follow this interface can be reset to normal or stealth
 * mode.
 */
public interface StealthPasswordView extends PasswordView {
    /**
     * Turn stealth mode on or off.
     * 
     * @param stealth
     *            whether stealth mode is on
     */
    void setInStealthMode(boolean stealth);

    /**
     * Turn tactile feedback on or off.
     * 
     * @param enabled
     *            whether tactile feedback is on
     */
    void setTactileFeedbackEnabled(boolean enabled);
}
