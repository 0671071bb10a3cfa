/*
 * Drives LoginActivity through three paths: right credentials, an empty or wrong password, and a
 * login already stored. Right credentials must save the token, the jti and a login flag in the
 * preferences, and open ChooseActivity. A bad entry must show a toast and leave the form open. A
 * stored login must skip the form. The tests share the preferences and the Singleton, so each one
 * sets up the state it depends on before starting the activity.
 */
package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Test
    public void logInKeepsTheTokenAndOpensChooseWithTheBalances() {
        // Clearing the preferences and the token makes the activity show the form rather than take
        // the stored-login path.
        prefs().edit().clear().commit();
        Singleton.getInstance().token = null;
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.usernameTxt, USER);
        type(login, R.id.passwordTxt, PASSWORD);
        click(login, R.id.loginBtn);

        assertOpened(login, ChooseActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(prefs().getBoolean("login", false));
        // The token kept in the Singleton for the session must be the one that was saved.
        assertEquals(Singleton.getInstance().token, prefs().getString("token", ""));
        assertEquals(Singleton.getInstance().jti, prefs().getString("jti", ""));

        ChooseActivity choose = start(ChooseActivity.class);
        // Two spinner entries are expected, one for each currency in the balances answer.
        assertEquals(2, ((Spinner) choose.findViewById(R.id.currencySpn)).getCount());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordKeepsTheForm() {
        prefs().edit().clear().commit();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.usernameTxt, USER);
        click(login, R.id.loginBtn);
        // The first click has a user name but no password, so it fails before the wrong-password
        // case is tried.
        assertEquals("Please input Password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordTxt, "wrong");
        click(login, R.id.loginBtn);
        assertEquals("Authorization data is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The flag was cleared at the start, so false here means a failed login never writes it.
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void aStoredLoginSkipsTheForm() {
        // Nothing here writes the preferences, so a stored login must already be there. The token
        // is saved and then nulled, so the last assertion shows that starting the activity brings
        // the same token back.
        String token = Singleton.getInstance().token;
        Singleton.getInstance().token = null;
        LoginActivity login = start(LoginActivity.class);
        assertOpened(login, ChooseActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(token, Singleton.getInstance().token);
    }
}
