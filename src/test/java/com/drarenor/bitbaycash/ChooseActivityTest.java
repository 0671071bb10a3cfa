/*
 * Drives ChooseActivity against the shared service. It checks the currency spinner and the
 * available balance it shows, each amount rule that blocks ConfirmActivity, and logout. It also
 * checks that a revoked token sends the next start back to LoginActivity with the saved session
 * cleared.
 */
package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChooseActivityTest extends AppTest {

    @Test
    public void theBalancesFillTheSpinnerAndAGoodAmountOpensConfirm() {
        ChooseActivity choose = start(ChooseActivity.class);
        Spinner currencySpn = choose.findViewById(R.id.currencySpn);
        assertEquals(2, currencySpn.getCount());
        assertEquals("PLN", currencySpn.getSelectedItem());
        // Integer division by 100 expects the screen to show whole units of a balance kept in
        // hundredths.
        assertEquals(service.balance("PLN") / 100 + " PLN", ((TextView) choose.findViewById(R.id.availableTxt)).getText().toString());

        // "025" is accepted and stored as "25", so leading zeros are stripped before the amount
        // reaches Singleton.
        type(choose, R.id.amountTxt, "025");
        click(choose, R.id.createBtn);
        assertOpened(choose, ConfirmActivity.class);
        assertEquals("PLN", Singleton.getInstance().voucherCurrency);
        assertEquals("25", Singleton.getInstance().voucherAmount);
    }

    @Test
    public void eachAmountRuleRefusesWithItsToast() {
        ChooseActivity choose = start(ChooseActivity.class);
        // Input and expected toast pairs on one reused screen; e.g. "1000000" exceeds the balance,
        // while "9" is above 1 but below the PLN minimum of 10.
        String[][] refusals = {
                {"", "Please input Voucher Amount"},
                {"12.5", "Voucher Amount have to be integer value"},
                {"1000000", "Voucher Amount have to be smaller than available amount"},
                {"0", "Voucher Amount have to have a minimum value of 1"},
                {"9", "Voucher amount is too low. Minimum amount is 10"},
                {"5001", "Voucher amount is too high. Maximum amount is 5000"}};
        for (String[] refusal : refusals) {
            type(choose, R.id.amountTxt, refusal[0]);
            click(choose, R.id.createBtn);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        // Confirms that none of the refusals opened another screen.
        assertNull(shadowOf(choose).getNextStartedActivity());

        // EUR has no maximum: only its balance bounds the amount.
        ((Spinner) choose.findViewById(R.id.currencySpn)).setSelection(1);
        // Lets the spinner's selection callback run before the amount is typed.
        idle();
        type(choose, R.id.amountTxt, "150");
        click(choose, R.id.createBtn);
        assertOpened(choose, ConfirmActivity.class);
        assertEquals("EUR", Singleton.getInstance().voucherCurrency);
    }

    @Test
    public void logoutRevokesTheTokenAndOpensLogin() {
        ChooseActivity choose = start(ChooseActivity.class);
        click(choose, R.id.logoutBtn);
        assertOpened(choose, LoginActivity.class);
        assertFalse(prefs().getBoolean("login", true));
        assertEquals("", prefs().getString("token", null));

        // The revoked token is refused from now on.
        prefs().edit().putBoolean("login", true).commit();
        ChooseActivity again = start(ChooseActivity.class);
        assertEquals("Authorization data is incorrect", ShadowToast.getTextOfLatestToast());
        assertOpened(again, LoginActivity.class);
        assertFalse(prefs().getBoolean("login", true));
        assertEquals("", prefs().getString("jti", null));
    }
}
