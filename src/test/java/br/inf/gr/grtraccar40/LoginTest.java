/*
 * Signs in by launching LoginApp, following the intent it starts to LoginActivity, and submitting
 * the form against the test server. A good password ends in MainActivity being started. A wrong
 * one starts nothing and shows a failure toast.
 */
package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 2: signing in through LoginApp and LoginActivity against the server stand-in. */
public class LoginTest extends AppTest {

    private Intent signIn(String email, String password) throws Exception {
        Robolectric.buildActivity(LoginApp.class).setup();
        // With no start-up password set, LoginApp hands over directly to LoginActivity, and that
        // intent is used to build the login screen.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        android.widget.TextView emailInput = activity.findViewById(R.id.input_email);
        android.widget.TextView passwordInput = activity.findViewById(R.id.input_password);
        emailInput.setText(email);
        passwordInput.setText(password);
        activity.findViewById(R.id.button_login).performClick();
        // The login request is asynchronous. The wait ends on either outcome, a started activity
        // or a toast, so a failed sign-in does not hang the test.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void goodCredentialsOpenMainActivity() throws Exception {
        Intent next = signIn("admin@example.com", "admin");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        Intent next = signIn("admin@example.com", "wrong");
        // No activity is started on failure, so getNextStartedActivity returns null.
        assertEquals(null, next);
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
    }
}
