/*
 * A titled wizard step that yields its confirmed password, or null before confirmation.
 */
package ads.admob;

public interface PasswordHolder extends TitledStep {
    String getPassword();
}
