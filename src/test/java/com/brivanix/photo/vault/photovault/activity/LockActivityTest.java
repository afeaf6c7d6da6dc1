/*
 * Robolectric tests that run the lock page as a user would: the welcome page on the first start,
 * PIN and pattern setup by entering a value twice, and unlocking at later starts. The helpers
 * drive the real views: start builds the page and runs its due main-looper tasks, type taps keys
 * by their labels, filledDots counts selected dots, and draw sends one touch stroke through cell
 * centres. store writes a password into PrefsHelper ahead of a start, so a test can land on the
 * unlock page without setup; setup tests instead rely on what their own earlier steps saved.
 */
package com.brivanix.photo.vault.photovault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.activity.WelcomeActivity;
import com.bestgo.adsplugin.views.CustomClickUrlSpan;
import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.admob.NumberPasswordFragment;
import ads.admob.PasswordEnteredListener;
import ads.admob.PasswordKeypadFragment;
import ads.admob.PatternLockFragment;
import ads.admob.PatternPasswordFragment;
import ads.admob.PrefsHelper;

/**
 * The lock as a user meets it: welcome page, PIN and pattern setup, unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /**
     * setup() takes the page through create, start and resume; idle(0) then runs whatever it
     * posted for now, so views and fragments are in place before a test reads them.
     */
    private LockActivity start() {
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Moves the main looper's clock ahead by millis and runs every task due by then; tests use it
     * to let the delayed clearing after a first or wrong entry happen.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stores the value and its kind as a finished setup would, so the next start shows the unlock
     * page: a keypad for false, a pattern for true.
     */
    private static void store(String password, boolean pattern) {
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString(LockActivity.KEY_PASSWORD, password);
        prefs.putBoolean(LockActivity.KEY_IS_PATTERN, pattern);
    }

    private static String prompt(LockActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the keys that show these digits (the keypad may be shuffled). */
    private static void type(View keypadView, String digits) {
        ViewGroup keys = (ViewGroup) keypadView.findViewById(R.id.touch_keypad);
        for (char digit : digits.toCharArray()) {
            // If several children match, the last one is kept; if none does, key stays null and
            // performClick throws instead of failing an assertion.
            View key = null;
            for (int i = 0; i < keys.getChildCount(); i++) {
                View child = keys.getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().toString().equals(String.valueOf(digit))) {
                    key = child;
                }
            }
            assertTrue(key.performClick());
        }
    }

    /**
     * Entered digits show as selected dots in password_list; this counts them, for example 4
     * straight after a wrong four-digit PIN and 0 once its delay has passed.
     */
    private static int filledDots(View keypadView) {
        ViewGroup dots = (ViewGroup) keypadView.findViewById(R.id.password_list);
        int filled = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            filled += dots.getChildAt(i).isSelected() ? 1 : 0;
        }
        return filled;
    }

    private static boolean draw(View patternView, int... cells) {
        return draw(patternView, patternView, cells);
    }

    /**
     * One stroke from cell to cell (1 to 9, row by row) through their centres, given to target (the pattern view or,
     * as a finger would, the window's root); returns what the first event returned.
     */
    private static boolean draw(View target, View patternView, int... cells) {
        long now = SystemClock.uptimeMillis();
        int[] view = new int[2], root = new int[2];
        patternView.getLocationInWindow(view);
        target.getLocationInWindow(root);
        // Cells are a third of the view each way, kept in float so centres are not rounded to
        // whole pixels.
        float width = patternView.getWidth() / 3f, height = patternView.getHeight() / 3f;
        boolean handled = false;
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            // Cell n sits in column (n-1)%3 and row (n-1)/3; cell 6 in a 300-pixel view gives
            // column 2 and row 1, so its centre is (250, 150). The view-minus-root offset turns
            // that into the target's coordinates when the target is the window root.
            x = view[0] - root[0] + ((cells[i] - 1) % 3 + 0.5f) * width;
            y = view[1] - root[1] + ((cells[i] - 1) / 3 + 0.5f) * height;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share one timestamp, so no time passes during the stroke.
            boolean result = target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            handled = i == 0 ? result : handled;
        }
        // The stroke ends with UP at the last cell; its result is ignored.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return handled;
    }

    /**
     * A successful entry must start PhotoVaultActivity and finish the lock page.
     */
    private static void assertOpensVault(LockActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoVaultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void welcomeIsShownOnceAndItsLinksOpenInTheBrowser() {
        LockActivity lock = start();
        // On the first start, with no password stored, the lock page opens the welcome page.
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        TextView textView = (TextView) welcome.findViewById(R.id.welcome_text);
        CustomClickUrlSpan[] links = ((Spanned) textView.getText()).getSpans(0, textView.length(), CustomClickUrlSpan.class);
        assertEquals(2, links.length);
        // The second of the two links is clicked; it must start a view intent with its address
        // while the welcome page stays open.
        links[1].onClick(textView);
        Intent browse = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.example.com/privacy", browse.getDataString());
        assertFalse(welcome.isFinishing());

        welcome.findViewById(R.id.welcome_start).performClick();
        assertTrue(welcome.isFinishing());
        // The setup waits under the welcome page; the next start goes to it directly.
        assertTrue(lock.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NumberPasswordFragment);
        // After the welcome page was dismissed, a fresh start launches no other page.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void pinIsSetByEnteringItTwiceAndThenAskedForAtTheNextStart() {
        LockActivity activity = start();
        // Setup shows its first step as the page title.
        assertEquals(text(R.string.wizard_step_1), activity.getTitle().toString());
        View keypad = activity.findViewById(R.id.password_view);
        assertEquals(text(R.string.first_pin), prompt(activity, R.id.password_prompt));
        type(keypad, "1234");
        assertEquals(text(R.string.confirm_pin), prompt(activity, R.id.password_prompt));
        // 300 ms after the first entry the dots are clear, ready for the confirmation.
        idle(300);
        assertEquals(0, filledDots(keypad));

        type(keypad, "5678");
        // A confirmation of 5678 against 1234 shows the error and shakes the keypad; 1000 ms later
        // the dots are empty.
        assertEquals(text(R.string.error_wrong_pin), prompt(activity, R.id.password_prompt));
        assertNotNull(keypad.getAnimation());
        idle(1000);
        assertEquals(0, filledDots(keypad));
        type(keypad, "1");
        // The first digit puts the step's prompt back; the first entry is still kept.
        assertEquals(text(R.string.confirm_pin), prompt(activity, R.id.password_prompt));
        type(keypad, "234");
        assertOpensVault(activity);

        // A new start reads the saved 1234 and asks for it on the unlock page.
        LockActivity lock = start();
        assertEquals(text(R.string.lock_enter_pin), prompt(lock, R.id.lock_prompt));
        PasswordKeypadFragment fragment = (PasswordKeypadFragment) lock.getSupportFragmentManager().findFragmentById(R.id.container);
        type(fragment.getView(), "1234");
        assertOpensVault(lock);
    }

    @Test
    public void patternIsSetByDrawingItTwiceAndThenAskedForAtTheNextStart() {
        LockActivity activity = start();
        activity.findViewById(R.id.switch_password).performClick();
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PatternPasswordFragment);
        View pattern = activity.findViewById(R.id.password_view);
        assertEquals(text(R.string.first_pattern), prompt(activity, R.id.password_prompt));

        // Three cells are under the four-cell minimum, so the first step shows an error instead of
        // moving on.
        draw(pattern, 1, 2, 3);
        assertEquals(text(R.string.error_at_least_4), prompt(activity, R.id.password_prompt));
        idle(1000);
        // Cells 1, 2, 3, 6 are accepted as the first pattern; 1, 2, 3, 5 then does not match it.
        draw(pattern, 1, 2, 3, 6);
        assertEquals(text(R.string.confirm_pattern), prompt(activity, R.id.password_prompt));
        draw(pattern, 1, 2, 3, 5);
        assertEquals(text(R.string.try_again), prompt(activity, R.id.password_prompt));
        idle(1000);
        // Too short a second pattern keeps the first one.
        draw(pattern, 7, 8);
        assertEquals(text(R.string.error_at_least_4), prompt(activity, R.id.password_prompt));
        idle(1000);
        // The kept first pattern 1, 2, 3, 6 now matches and setup completes.
        draw(pattern, 1, 2, 3, 6);
        assertOpensVault(activity);

        LockActivity lock = start();
        assertEquals(text(R.string.lock_draw_pattern), prompt(lock, R.id.lock_prompt));
        PatternLockFragment fragment = (PatternLockFragment) lock.getSupportFragmentManager().findFragmentById(R.id.container);
        draw(fragment.getView(), 1, 2, 3, 6);
        assertOpensVault(lock);
    }

    @Test
    public void resetStartsTheStepOverAndSwitchSwapsPinAndPattern() {
        LockActivity activity = start();
        activity.findViewById(R.id.switch_password).performClick();
        idle(0);
        View pattern = activity.findViewById(R.id.password_view);
        draw(pattern, 1, 2, 3, 6);
        // Reset discards the first pattern and returns to its prompt, so 7, 8, 9, 6 becomes the
        // new first one.
        activity.findViewById(R.id.reset_password).performClick();
        assertEquals(text(R.string.first_pattern), prompt(activity, R.id.password_prompt));
        draw(pattern, 7, 8, 9, 6);
        assertEquals(text(R.string.confirm_pattern), prompt(activity, R.id.password_prompt));

        // Switching mid-step to the keypad starts PIN setup; reset there clears the typed first
        // PIN and its dots.
        activity.findViewById(R.id.switch_password).performClick();
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NumberPasswordFragment);
        View keypad = activity.findViewById(R.id.password_view);
        type(keypad, "1234");
        activity.findViewById(R.id.reset_password).performClick();
        assertEquals(text(R.string.first_pin), prompt(activity, R.id.password_prompt));
        assertEquals(0, filledDots(keypad));
        type(keypad, "5555");
        idle(300);
        type(keypad, "5555");
        assertOpensVault(activity);
        // With true as the default in getBoolean, this check proves the pattern flag was written
        // as false.
        assertEquals("5555", PrefsHelper.getInstance(activity).getString(LockActivity.KEY_PASSWORD, null));
        assertFalse(PrefsHelper.getInstance(activity).getBoolean(LockActivity.KEY_IS_PATTERN, true));
    }

    @Test
    public void wrongPinShakesClearsAndShowsAnErrorUntilTheNextFirstDigit() {
        store("1234", false);
        LockActivity lock = start();
        View keypad = ((PasswordKeypadFragment) lock.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
        type(keypad, "9999");
        assertEquals(text(R.string.lock_wrong_pin), prompt(lock, R.id.lock_prompt));
        assertNotNull(keypad.getAnimation());
        // The four dots stay filled while the error shows and are cleared 2000 ms later; the error
        // text stays until a digit is typed.
        assertEquals(4, filledDots(keypad));
        idle(2000);
        assertEquals(0, filledDots(keypad));
        assertEquals(text(R.string.lock_wrong_pin), prompt(lock, R.id.lock_prompt));
        type(keypad, "1");
        assertEquals(text(R.string.lock_enter_pin), prompt(lock, R.id.lock_prompt));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void wrongPatternShakesAndShowsAnErrorUntilTheNextStroke() {
        // A stored pattern is the string of its cell numbers, here cells 1, 2, 3, 6.
        store("1236", true);
        LockActivity lock = start();
        View pattern = ((PatternLockFragment) lock.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
        draw(pattern, 1, 5, 9, 8);
        assertEquals(text(R.string.lock_wrong_pattern), prompt(lock, R.id.lock_prompt));
        assertNotNull(pattern.getAnimation());
        idle(1000);
        // After the delay the view accepts touches again, but the error stays until the next
        // stroke begins.
        assertTrue(pattern.isEnabled());
        assertEquals(text(R.string.lock_wrong_pattern), prompt(lock, R.id.lock_prompt));
        assertFalse(lock.isFinishing());
        // A single DOWN at a sixth of width and height is the centre of cell 1; touching down
        // alone restores the prompt.
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pattern.getWidth() / 6f, pattern.getHeight() / 6f, 0));
        assertEquals(text(R.string.lock_draw_pattern), prompt(lock, R.id.lock_prompt));
        draw(pattern, 1, 2, 3, 6);
        assertOpensVault(lock);
    }

    @Test
    public void lockPageCentresTheKeypadAndThePatternUnderThePrompt() {
        for (boolean pattern : new boolean[]{false, true}) {
            store("1236", pattern);
            LockActivity lock = start();
            View input = lock.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            // Horizontal centres must agree within one pixel, for the keypad and the pattern page
            // alike.
            assertEquals(centreX(lock.findViewById(R.id.lock_prompt)), centreX(input), 1);
        }
    }

    private static float centreX(View view) {
        int[] at = new int[2];
        // Screen position plus half the width gives the view's horizontal centre.
        view.getLocationOnScreen(at);
        return at[0] + view.getWidth() / 2f;
    }

    /** Robolectric's default screen is a small one, 320x470 dp. */
    @Test
    public void setupPagesScrollToTheirButtonsOnASmallScreen() {
        LockActivity activity = start();
        // Step 0 checks the PIN page and step 1, after the switch at the loop's end, the pattern
        // page.
        for (int step = 0; step < 2; step++) {
            for (int id : new int[]{R.id.reset_password, R.id.switch_password}) {
                View button = activity.findViewById(id);
                assertTrue(button.getMinimumHeight() > 0);
                assertTrue(button.getHeight() >= button.getMinimumHeight());
                // The button asks to be brought fully into view at once; a visible rect of full
                // height afterwards shows the page scrolled to it.
                button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
                idle(0);
                Rect visible = new Rect();
                assertTrue(button.getGlobalVisibleRect(visible));
                assertEquals(button.getHeight(), visible.height());
            }
            if (step == 1) {
                // A downward stroke still draws the pattern, not the page.
                draw(activity.getWindow().getDecorView(), activity.findViewById(R.id.password_view), 1, 4, 7, 8);
                assertEquals(text(R.string.confirm_pattern), prompt(activity, R.id.password_prompt));
            }
            activity.findViewById(R.id.switch_password).performClick();
            idle(0);
        }
    }

    @Test
    public void deleteKeyTakesBackTheLastDigit() {
        store("1345", false);
        LockActivity lock = start();
        View keypad = ((PasswordKeypadFragment) lock.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
        type(keypad, "12");
        // One delete after 1 and 2 leaves a single dot; 3, 4, 5 then complete the stored 1345.
        keypad.findViewById(R.id.touch_key_delete).performClick();
        assertEquals(1, filledDots(keypad));
        type(keypad, "345");
        assertOpensVault(lock);
    }

    /** The pattern view from code: what a stroke yields. */
    @Test
    public void strokeYieldsItsCellsAndTakesCrossedCellsOnce() {
        ThemeLockPatternView view = new ThemeLockPatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Measured 300 wide exactly and at most 400 high, the view takes a square 300 by 300; laid
        // out so, each cell is 100 pixels.
        assertEquals(300, view.getMeasuredHeight());
        view.layout(0, 0, 300, 300);
        final List<String> entered = new ArrayList<>();
        view.setOnValidatePasswordListener(new PasswordEnteredListener() {
            @Override
            public void onPasswordEntered(String password) {
                entered.add(password);
            }
        });
        draw(view, 1, 3, 2, 5, 8);   // 1 to 3 crosses 2, which is not taken again
        // 9 to 7 crosses 8 and 7 to 1 crosses 4, so this stroke yields 98741; the next, 1 to 9
        // through 5, yields 159.
        draw(view, 9, 7, 1);
        draw(view, 1, 9);
        // Between two cells is no cell: a touch there yields nothing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0));
        view.setEnabled(false);
        // A disabled view returns false for the DOWN and adds nothing, so the list holds only the
        // three strokes.
        assertFalse(draw(view, 1, 2, 3, 4));
        assertEquals("[12358, 98741, 159]", entered.toString());
    }
}
