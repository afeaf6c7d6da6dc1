/*
 * Callback that receives each completed password entry from a keypad or pattern view.
 */
package ads.admob;

public interface PasswordEnteredListener {
    void onPasswordEntered(String password);
}
