package ads.admob;

/**
 * Common interface for password input views.
 */
public interface PasswordView {
    /**
     * Reset the state of the view.
     */
    void reset();

    /**
     * Clear the data that the user had input.
     */
    void clearInput();

    /**
     * Set the listener that the view should callback on entered password events.
     * 
     * @param l
     *            the listener
     */
    void setOnValidatePasswordListener(PasswordEnteredListener l);

}
