/*
 * Checks ConfirmActivity and GenerateActivity against the shared service. A confirmed voucher
 * debits the balance and is shown with its code, amount, QR image and loaded languages. A refused
 * one leaves the user on the confirm screen with the server's message. Broken language responses
 * fall back to the generic toast.
 */
package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfirmActivityTest extends AppTest {

    @Test
    public void confirmCreatesTheVoucherAndGenerateShowsIt() {
        long before = service.balance("PLN");
        GenerateActivity generate = createVoucher("PLN", "25");

        // 25 PLN debits 2500, matching a balance kept in hundredths.
        assertEquals(before - 2500, service.balance("PLN"));
        assertEquals(Singleton.getInstance().voucherCode, ((TextView) generate.findViewById(R.id.confirm_codeTxt)).getText().toString());
        assertEquals("25 PLN", ((TextView) generate.findViewById(R.id.confirm_amountTxt)).getText().toString());
        BitmapDrawable qrCode = (BitmapDrawable) ((ImageView) generate.findViewById(R.id.qrCodeImg)).getDrawable();
        assertEquals(250, qrCode.getBitmap().getWidth());
        assertEquals(Arrays.asList("en", "pl"), Singleton.getInstance().languageCodeList);
        assertEquals(Arrays.asList("English", "Polski"), Singleton.getInstance().languageNameList);
    }

    @Test
    public void aRefusedVoucherShowsTheServersMessageAndCancelReturnsToChoose() {
        Singleton.getInstance().voucherCurrency = "EUR";
        // Set directly, bypassing ChooseActivity's amount rules, so the refusal comes from the
        // server.
        Singleton.getInstance().voucherAmount = "1";
        ConfirmActivity confirm = start(ConfirmActivity.class);
        click(confirm, R.id.confirmBtn);
        assertEquals("Amount is below the minimum of 500", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());

        click(confirm, R.id.cancelBtn);
        assertOpened(confirm, ChooseActivity.class);
    }

    @Test
    public void aLanguageListThatFailsOrIsNotJsonShowsTheGenericMessage() throws IOException {
        createVoucher("PLN", "10");
        // Two failure kinds, a path the service does not serve and a 200 whose body is not JSON,
        // must both end in the generic toast.
        for (String url : new String[]{service.url() + "/missing", answering(200, "<html>Error</html>")}) {
            Singleton.getInstance().voucherServiceUrl = url;
            Singleton.getInstance().languageNameList = new ArrayList<>();
            // Cleared so the assertion sees this start's toast, not the previous iteration's.
            ShadowToast.reset();
            start(GenerateActivity.class);
            assertEquals("We cannot process your request", ShadowToast.getTextOfLatestToast());
        }
    }
}
