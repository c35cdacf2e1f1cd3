/*
 * Robolectric tests that drive the account screens through Host: they tap buttons by text and type
 * into fields by hint, against the server that ServerStandIn starts before each test and stops
 * after it. They check which fields get the error background, which screen is in front, and the
 * app_email and app_identifier values saved in AppController.data after sign up, sign in, sign out
 * and a password reset. A last test checks that every screen stays as it was when no server
 * answers.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telredor.iheart.iheart.registration.ForgotActivity;
import com.telredor.iheart.iheart.registration.LoginActivity;
import com.telredor.iheart.iheart.registration.RegisterActivity;
import com.telredor.iheart.iheart.registration.SignOffActivity;
import com.telredor.iheart.iheart.registration.VerificationActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

/** Sign up, sign in and out, forgotten password, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept so a test can ask it for the code it issued to an address.
     */
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ServerStandIn.start();
    }

    @After
    public void stopServer() {
        ServerStandIn.stop();
    }

    /**
     * Creates an account directly over HTTP, without the screens, so the sign-in tests start with
     * a known user. The form sends an empty identifier and the password twice. The test fails
     * unless the answer carries a positive deviceid; a null answer throws instead.
     */
    private void account(String email, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("identifier", "");
        form.put("email", email);
        form.put("password", password);
        form.put("password1", password);
        assertTrue(ServerUtils.PostToUrl("http://localhost:8765/registration", form).optInt("deviceid") > 0);
    }

    @Test
    public void signUpChecksTheFieldsThenStoresTheAccount() {
        Host.launch();
        Host.tap("Sign up");
        // The first tap opens the sign-up screen and the second submits it empty, which must mark
        // editTextText3.
        Host.tap("Sign up");
        assertTrue(Host.marked(R.id.editTextText3));
        Host.type("E-mail", "ann@example.org");
        Host.type("Password", "secret");
        Host.type("Repeat password", "other");
        Host.tap("Sign up");
        // Mismatched passwords must mark both password fields and still save no e-mail.
        assertTrue(Host.marked(R.id.editTextText4) && Host.marked(R.id.editTextText5));
        assertEquals("", AppController.data.getStringValue("app_email"));

        Host.type("Repeat password", "secret");
        Host.tap("Sign up");
        // A valid form goes to the server. Once it answers, MainActivity must be in front with the
        // e-mail and a non-empty identifier saved.
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));
        assertEquals("ann@example.org", AppController.data.getStringValue("app_email"));
        assertNotEquals("", AppController.data.getStringValue("app_identifier"));

        // Signing up again with the same e-mail must fail after the server answers:
        // RegisterActivity stays in front with editTextText3 marked.
        AppController.ShowSignup();
        Host.settle();
        Host.type("E-mail", "ann@example.org");
        Host.type("Password", "x");
        Host.type("Repeat password", "x");
        Host.tap("Sign up");
        assertTrue(Host.waitFor(() -> Host.marked(R.id.editTextText3)));
        assertTrue(Host.front() instanceof RegisterActivity);
    }

    @Test
    public void signInThenSignOut() {
        account("bob@example.org", "pw");
        Host.launch();
        Host.tap("Sign in");
        Host.type("E-mail", "bob@example.org");
        Host.type("Password", "wrong");
        Host.tap("Sign in");
        // A wrong password marks both fields, but only after the server's answer, hence waitFor.
        assertTrue(Host.waitFor(() -> Host.marked(R.id.editTextText3) && Host.marked(R.id.editTextText4)));

        Host.type("Password", "pw");
        Host.tap("Sign in");
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));
        assertEquals("bob@example.org", AppController.data.getStringValue("app_email"));

        // While signed in, Account opens LoginActivity with editTextText3 hidden. Confirming on
        // SignOffActivity returns to MainActivity and clears both saved values.
        Host.tap("Settings");
        Host.tap("Account");
        assertTrue(Host.front() instanceof LoginActivity);
        assertEquals(View.INVISIBLE, Host.front().findViewById(R.id.editTextText3).getVisibility());
        Host.tap("Sign out");
        assertTrue(Host.front() instanceof SignOffActivity);
        Host.tap("Sign out");
        assertTrue(Host.front() instanceof MainActivity);
        assertEquals("", AppController.data.getStringValue("app_email"));
        assertEquals("", AppController.data.getStringValue("app_identifier"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        account("cy@example.org", "old");
        Host.launch();
        Host.tap("Sign in");
        Host.tap("Forgot password");
        // An unknown address must be refused with the field marked, while the registered address
        // returns to MainActivity.
        Host.type("E-mail", "nobody@example.org");
        Host.tap("Send");
        assertTrue(Host.waitFor(() -> Host.marked(R.id.editTextText3)));
        Host.type("E-mail", "cy@example.org");
        Host.tap("Send");
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));

        // The second visit takes the code path. The code ServerStandIn issued for the address,
        // plus a new password, must reset it, and only "new" is then used to sign in.
        AppController.ShowForgot();
        Host.settle();
        Host.tap("I have a code");
        assertTrue(Host.front() instanceof VerificationActivity);
        Host.type("Code from the e-mail", server.codeFor("cy@example.org"));
        Host.type("Password", "new");
        Host.type("Repeat password", "new");
        Host.tap("Reset password");
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));

        AppController.ShowLogin();
        Host.settle();
        Host.type("E-mail", "cy@example.org");
        Host.type("Password", "new");
        Host.tap("Sign in");
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));
        assertEquals("cy@example.org", AppController.data.getStringValue("app_email"));
    }

    @Test
    public void withoutServerEachAccountScreenStaysAsItWas() {
        // Stopping the server before launch makes every request fail, so PostToUrl gives null.
        // Each screen must then stay in front with no field marked and no e-mail saved.
        ServerStandIn.stop();
        Host.launch();
        Host.tap("Sign in");
        Host.type("E-mail", "ann@example.org");
        Host.type("Password", "pw");
        Host.tap("Sign in");
        Host.tap("Sign up");
        Host.type("E-mail", "ann@example.org");
        Host.type("Password", "pw");
        Host.type("Repeat password", "pw");
        Host.tap("Sign up");
        assertTrue(Host.front() instanceof RegisterActivity);
        assertFalse(Host.marked(R.id.editTextText3));
        AppController.ShowForgot();
        Host.settle();
        Host.type("E-mail", "ann@example.org");
        Host.tap("Send");
        assertTrue(Host.front() instanceof ForgotActivity);
        assertFalse(Host.marked(R.id.editTextText3));
        Host.tap("I have a code");
        Host.type("Code from the e-mail", "123456");
        Host.type("Password", "pw");
        Host.type("Repeat password", "pw");
        Host.tap("Reset password");
        assertTrue(Host.front() instanceof VerificationActivity);
        assertFalse(Host.marked(R.id.editTextText3));
        assertEquals("", AppController.data.getStringValue("app_email"));
    }
}
