/*
 * Robolectric tests that drive the account flows through a real MainActivity, its My tab fragment,
 * the dialogs that tab opens and MyEditActivity, against a server on localhost that answers
 * /post/user. Tests reach the UI only through labels: click finds a visible, clickable view by its
 * text, type fills a dialog's visible edit fields in order, and waitFor or waitForText waits for
 * answers that arrive asynchronously. One MainActivity controller is built on first use. Screens
 * opened over it are built by hand from the recorded start intent, with main paused, and back()
 * later resumes it.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import chiu.hyatt.diningofferstw.fragment.MyFragment;
import chiu.hyatt.diningofferstw.model.Lang;

/** The account, from the My tab of the main screen: sign in, register, forgot password, profile edits, sign out, disable. */
public class AccountTest extends AppTestBase {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own main screen, built
     * lazily by openMy.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void signInShowsCountersAndOpensProfile() {
        Dialog d = signIn("demo@example.com", "123456");
        assertTrue(texts(root(d)).contains(s(R.string.label_sign_in_successful)));
        // demo's posts 101 (published, 128 views, two liking replies), 102 pending, 103 refused
        assertEquals(List.of("3", "128", "11", s(R.string.button_edit_profile)), myTexts());
        // The signed-in user is stored in shared preferences as well as in globalVar.
        assertEquals(1, sp().getInt("USER_ID", 0));
        assertEquals("美食家", sp().getString("USER_NAME", ""));
        assertEquals("1", globalVar().USER_SEX);
        click(myRoot(), s(R.string.button_edit_profile));
        assertEquals(MyEditActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signInRefusals() {
        openMy();
        click(myRoot(), s(R.string.button_sign_in));
        Dialog d = ShadowDialog.getLatestDialog();
        // Both the e-mail and the password are invalid, so one press must show both messages at
        // once.
        type(d, "demo@", "123");
        click(root(d), s(R.string.button_sign_in));
        assertTrue(texts(root(d)).containsAll(List.of(s(R.string.label_please_enter_a_valid_email_address),
                s(R.string.label_password_must_be_at_least_6_characters_long))));
        // Each row holds the e-mail, the password and the message the server's answer should make
        // the dialog show.
        String[][] cases = {{"demo@example.com", "654321", s(R.string.label_incorrect_email_or_password)},
                {"nobody@example.com", "123456", s(R.string.label_sign_in_failure)},
                {"unverified@example.com", "123456", s(R.string.label_please_sign_in_to_your_email_to_check_the_verification_email)},
                {"disabled@example.com", "123456", s(R.string.label_account_disabled)}};
        for (String[] c : cases) {
            d = signIn(c[0], c[1]);
            assertTrue(c[0], texts(root(d)).contains(c[2]));
            // Each refusal is closed with OK before the next attempt opens a new dialog.
            click(root(d), s(R.string.button_ok));
        }
        assertEquals(0, globalVar().USER_ID);
        assertFalse(sp().contains("USER_ID"));
        // Index 3 of myTexts is the profile button, which still reads sign-in, so no attempt
        // signed anyone in.
        assertEquals(s(R.string.button_sign_in), myTexts().get(3));
    }

    @Test
    public void forgotPassword() {
        openMy();
        click(myRoot(), s(R.string.button_sign_in));
        Dialog d = ShadowDialog.getLatestDialog();
        click(root(d), s(R.string.button_forgot_password));
        assertTrue(texts(root(d)).contains(s(R.string.title_dialog_forgot_password)));
        type(d, "demo@example.com");
        click(root(d), s(R.string.button_request));
        waitForText(d, s(R.string.label_please_sign_in_to_your_email_to_check_the_verification_email));

        // The second request goes through a freshly opened sign-in dialog.
        click(myRoot(), s(R.string.button_sign_in));
        d = ShadowDialog.getLatestDialog();
        click(root(d), s(R.string.button_forgot_password));
        type(d, "nobody@example.com");
        click(root(d), s(R.string.button_request));
        waitForText(d, s(R.string.label_email_address_not_found));
    }

    @Test
    public void registerThenSignIn() {
        Dialog d = openRegister();
        click(root(d), s(R.string.button_male));
        type(d, "new@example.com", "abcdef", "abcdef");
        click(root(d), s(R.string.button_request));
        waitForText(d, s(R.string.label_please_sign_in_to_your_email_to_check_the_verification_email));
        click(root(d), s(R.string.button_ok));

        d = signIn("new@example.com", "abcdef");
        assertTrue(texts(root(d)).contains(s(R.string.label_sign_in_successful)));
        assertEquals(List.of("0", "0", "0", s(R.string.button_edit_profile)), myTexts());
        assertTrue(sp().getInt("USER_ID", 0) > 4);
        // Sex "1" comes from the male toggle pressed before registering.
        assertEquals("1", sp().getString("USER_SEX", ""));
    }

    @Test
    public void registerRefusals() {
        Dialog d = openRegister();
        type(d, "new@", "abc", "abcdeg");
        click(root(d), s(R.string.button_request));
        assertTrue(texts(root(d)).containsAll(List.of(s(R.string.label_please_enter_a_valid_email_address),
                s(R.string.label_password_must_be_at_least_6_characters_long))));
        // A valid e-mail and password with a mismatched confirmation is refused before anything is
        // sent.
        type(d, "demo@example.com", "abcdef", "abcdeg");
        click(root(d), s(R.string.button_request));
        assertTrue(texts(root(d)).contains(s(R.string.label_confirm_password_not_match)));
        type(d, "demo@example.com", "abcdef", "abcdef");
        click(root(d), s(R.string.button_request));
        // The taken e-mail is reported by the server, so the test waits for the text instead of
        // asserting at once.
        waitForText(d, s(R.string.label_the_email_has_been_taken_by_another_account));
    }

    @Test
    public void nicknameAndGenderSeenAfterNewSignIn() {
        Activity edit = openProfile("foodie@example.com");
        // Tapping the current nickname opens the dialog that edits it.
        click(edit.getWindow().getDecorView(), "小吃貨");
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, "夜市達人");
        click(root(d), s(R.string.button_request));
        // The new name appears only after the server accepts it, so the test waits for it.
        waitFor("name saved", () -> findText(edit.getWindow().getDecorView(), "夜市達人") != null);
        click(edit.getWindow().getDecorView(), s(R.string.button_male));
        shadowOf(edit).clickMenuItem(R.id.item_finish);
        // The finish item closes the screen only after the gender is saved, so isFinishing marks
        // the save.
        waitFor("gender saved", edit::isFinishing);
        back();
        click(profile().getWindow().getDecorView(), s(R.string.button_sign_out));
        back();

        // Signing out and in again reloads the profile from the server, so the checks below show
        // what was stored there, not local state.
        View again = openProfile("foodie@example.com").getWindow().getDecorView();
        assertTrue(findText(again, "夜市達人") != null);
        assertTrue(((CompoundButton) findText(again, s(R.string.button_male))).isChecked());
        assertEquals("1", globalVar().USER_SEX);
    }

    @Test
    public void changePassword() {
        // Registers a fresh account straight on the server with password 123456, the one
        // openProfile always uses.
        server("{\"action\":\"register\",\"mail\":\"pw@example.com\",\"password\":\"123456\",\"sex\":\"2\",\"name\":\"A\"}");
        Activity edit = openProfile("pw@example.com");
        click(edit.getWindow().getDecorView(), s(R.string.button_change_password));
        Dialog d = ShadowDialog.getLatestDialog();
        // The wrong current password and the mismatched confirmation are caught locally first, by
        // the mismatch check.
        type(d, "999999", "abcdef", "abcdeg");
        click(root(d), s(R.string.button_request));
        assertTrue(texts(root(d)).contains(s(R.string.label_confirm_password_not_match)));
        // With matching new passwords, the wrong current password reaches the server, and the
        // dialog shows its busy message.
        type(d, "999999", "abcdef", "abcdef");
        click(root(d), s(R.string.button_request));
        waitForText(d, s(R.string.label_system_is_busy_please_try_again_later));

        click(edit.getWindow().getDecorView(), s(R.string.button_change_password));
        d = ShadowDialog.getLatestDialog();
        type(d, "123456", "abcdef", "abcdef");
        click(root(d), s(R.string.button_request));
        waitForText(d, s(R.string.label_password_change_successfully));
        // After the change, the old password gets the bare answer 1107, while the new one gets a
        // JSON object.
        assertEquals("1107", server("{\"action\":\"login\",\"mail\":\"pw@example.com\",\"password\":\"123456\"}"));
        assertTrue(server("{\"action\":\"login\",\"mail\":\"pw@example.com\",\"password\":\"abcdef\"}").startsWith("{"));
    }

    @Test
    public void signOut() {
        Activity edit = openProfile("demo@example.com");
        // Waits until the My tab lists a post of demo's, so its absence after signing out shows
        // that signing out removed it.
        waitFor("own posts", () -> findText(myRoot(), "巷口老字號牛肉麵") != null);
        click(edit.getWindow().getDecorView(), s(R.string.button_sign_out));
        assertTrue(edit.isFinishing());
        assertEquals(0, globalVar().USER_ID);
        assertFalse(sp().contains("USER_ID"));
        back();
        assertEquals(List.of("0", "0", "0", s(R.string.button_sign_in)), myTexts());
        assertTrue(findText(myRoot(), "巷口老字號牛肉麵") == null);
        // signed in again the same day, the My tab lists the posts again
        click(root(signIn("demo@example.com", "123456")), s(R.string.button_ok));
        waitFor("own posts after signing in again", () -> findText(myRoot(), "巷口老字號牛肉麵") != null);
    }

    @Test
    public void disabledAccountCannotSignIn() {
        // A fresh account is disabled, so the seeded accounts keep working for the other tests.
        server("{\"action\":\"register\",\"mail\":\"gone@example.com\",\"password\":\"123456\",\"sex\":\"2\",\"name\":\"A\"}");
        Activity edit = openProfile("gone@example.com");
        click(edit.getWindow().getDecorView(), s(R.string.button_disable_account));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(root(confirm)).contains(s(R.string.content_dialog_disable_account)));
        click(root(confirm), s(R.string.button_ok));
        Dialog d = ShadowDialog.getLatestDialog();
        waitForText(d, s(R.string.label_account_disabled));
        click(root(d), s(R.string.button_ok));
        assertTrue(edit.isFinishing());
        assertEquals(0, globalVar().USER_ID);
        assertFalse(sp().contains("USER_ID"));
        back();

        d = signIn("gone@example.com", "123456");
        assertTrue(texts(root(d)).contains(s(R.string.label_account_disabled)));
    }

    // ---- helpers

    private static String s(int id) {
        // Resolves strings in the language Lang picks for the app, so labels match what the
        // screens show.
        return Lang.getString(app(), id);
    }

    /** The main screen, on the My tab (bottom bar). */
    private void openMy() {
        if (main == null) {
            // Built once per test; later calls only switch tabs.
            main = Robolectric.buildActivity(MainActivity.class).setup();
            settle(300);
        }
        ((View) findText(main.get().findViewById(R.id.ll_bottom), s(R.string.bar_my)).getParent()).performClick();
        settle(300);
    }

    /** Back on the main screen from another screen. */
    private void back() {
        // Brings main back to the foreground after another screen was built over it and main was
        // paused in profile().
        main.resume();
        settle(300);
    }

    private View myRoot() {
        // get() throws if no MyFragment is attached, which fails the test.
        return main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyFragment).findFirst().get().getView();
    }

    /** Posts, popularity and score counters, then the profile button. */
    private List<String> myTexts() {
        List<String> t = texts(myRoot());
        // Takes every other text from the start of the tab's texts, positions 0, 2, 4 and 6, so
        // the texts at odd positions are skipped.
        return List.of(t.get(0), t.get(2), t.get(4), t.get(6));
    }

    /** Signs in through the My tab's LoginDialog; returns the dialog once it shows its answer. */
    private Dialog signIn(String mail, String password) {
        openMy();
        click(myRoot(), s(R.string.button_sign_in));
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, mail, password);
        click(root(d), s(R.string.button_sign_in));
        // The OK button appears only with the server's answer, so waiting for it waits for success
        // or refusal alike.
        waitFor("sign-in answer", () -> findText(root(d), s(R.string.button_ok)) != null);
        return d;
    }

    private Dialog openRegister() {
        openMy();
        click(myRoot(), s(R.string.button_sign_in));
        // Runs before the register button is pressed, so the register dialog's views get ids from
        // a known point in the sequence.
        idsTaken();
        click(root(ShadowDialog.getLatestDialog()), s(R.string.button_register));
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in, closes the dialog and opens MyEditActivity from the My tab. */
    private Activity openProfile(String mail) {
        click(root(signIn(mail, "123456")), s(R.string.button_ok));
        return profile();
    }

    /** The My tab's profile button: MyEditActivity opens over the main screen. */
    private Activity profile() {
        click(myRoot(), s(R.string.button_edit_profile));
        // Robolectric records started activities without launching them, so MyEditActivity is
        // built here from the recorded intent.
        Intent intent = nextStarted();
        // Pausing main mirrors it going to the background under the new screen; back() resumes it.
        main.pause();
        idsTaken();
        return Robolectric.buildActivity(MyEditActivity.class, intent).setup().get();
    }

    /** Other views have taken generated ids: the gender toggles' ids are not their positions + 1 (mod 3). */
    private static void idsTaken() {
        // Each call returns the next id. Ids are used up until one is 1 mod 3, so the next
        // generated id is 2 mod 3. For example, 5 and 6 are skipped, the loop stops at 7, and the
        // screen's next id is 8.
        while (View.generateViewId() % 3 != 1) {
        }
    }

    private static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private static void waitForText(Dialog d, String text) {
        waitFor(text, () -> findText(root(d), text) != null);
    }

    /** Types into the dialog's text fields, in order. */
    private static void type(Dialog d, String... values) {
        List<EditText> fields = new ArrayList<>();
        collectEdits(root(d), fields);
        // Fields are filled in depth-first view order. Extra fields are left as they are, and more
        // values than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void collectEdits(View v, List<EditText> out) {
        // Hidden subtrees are skipped, so fields of a dialog's inactive page are not counted.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the visible view with this text that reacts to a tap. */
    private static void click(View root, String text) {
        View v = clickable(root, text);
        // The error lists every text under the root to show what was on screen instead.
        if (v == null) throw new AssertionError("no button " + text + " in " + texts(root));
        v.performClick();
        settle(100);
    }

    private static View clickable(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters, so styled or spannable text matches too; the
        // first match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = clickable(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Posts to the server replacement's /post/user as the app does (data = AES of the JSON); returns its answer. */
    private static String server(String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/post/user").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The body is a form field named data holding the URL-encoded ciphertext of the
                // JSON, made with the server's own crypto.
                out.write(("data=" + URLEncoder.encode(server.crypto().encrypt(json), "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O or crypto failure becomes an AssertionError, so the test fails with the
            // cause attached.
            throw new AssertionError(e);
        }
    }
}
