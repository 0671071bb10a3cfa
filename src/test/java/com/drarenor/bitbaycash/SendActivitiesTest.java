/*
 * Checks that the SMS and e-mail screens pass a freshly created voucher to the voucher service,
 * whose outbox then holds the message, and then return to GenerateActivity. An address that fails
 * validation must leave both the screen and the outbox as they were. A refused token must clear
 * the stored login and open LoginActivity. Each test creates its own voucher first, so there is
 * always one to send.
 */
package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import voucherservice.VoucherService;

public class SendActivitiesTest extends AppTest {

    /**
     * The outbox is only appended to and never cleared between tests, so the newest message is the
     * last one. If the outbox is empty, get(-1) throws.
     */
    private static VoucherService.Message lastSent() {
        return service.outbox.get(service.outbox.size() - 1);
    }

    @Test
    public void anSmsReachesTheOutboxAndReturnsToGenerate() {
        createVoucher("PLN", "10");
        SendSMSActivity sms = start(SendSMSActivity.class);
        type(sms, R.id.codeTxt, "+48");
        type(sms, R.id.phoneTxt, "600100200");
        click(sms, R.id.sendBtn);

        // The recipient is the code and the number joined, "+48" + "600100200" = "+48600100200".
        // That is 11 digits after the plus, which fits the service's 9-to-15-digit SMS pattern.
        assertEquals("Voucher sent to +48600100200", ShadowToast.getTextOfLatestToast());
        assertOpened(sms, GenerateActivity.class);
        VoucherService.Message sent = lastSent();
        assertEquals("sms", sent.channel);
        assertEquals("+48600100200", sent.recipient);
        // No language is chosen on the screen, so "en" is the default that is sent.
        assertEquals("en", sent.language);
        assertEquals(Singleton.getInstance().voucherCode, sent.voucherCode);
    }

    @Test
    public void anEmailReachesTheOutboxAndReturnsToGenerate() {
        createVoucher("EUR", "5");
        SendEmailActivity email = start(SendEmailActivity.class);
        type(email, R.id.emailTxt, "buyer@example.com");
        click(email, R.id.sendBtn);

        assertOpened(email, GenerateActivity.class);
        VoucherService.Message sent = lastSent();
        assertEquals("email", sent.channel);
        assertEquals("buyer@example.com", sent.recipient);
        assertEquals(Singleton.getInstance().voucherCode, sent.voucherCode);
    }

    @Test
    public void anEmptyAddressGetsTheServersMessageAndTheScreenStays() {
        createVoucher("PLN", "10");
        // The size is recorded first because earlier tests leave their messages in the shared
        // outbox.
        int sentBefore = service.outbox.size();
        SendEmailActivity email = start(SendEmailActivity.class);
        click(email, R.id.sendBtn);

        // An empty address fails the service's e-mail pattern, and the service builds "Incorrect "
        // plus the field name, so this text comes from the server.
        assertEquals("Incorrect email", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(email).getNextStartedActivity());
        assertFalse(email.isFinishing());
        assertEquals(sentBefore, service.outbox.size());
    }

    @Test
    public void aRefusedTokenClearsTheLoginAndOpensLogin() {
        createVoucher("PLN", "10");
        // "revoked" was never issued by the service, so the request is refused as unauthorized.
        Singleton.getInstance().token = "revoked";
        SendEmailActivity email = start(SendEmailActivity.class);
        type(email, R.id.emailTxt, "buyer@example.com");
        click(email, R.id.sendBtn);

        assertOpened(email, LoginActivity.class);
        // The defaults (true here, null below) are the opposite of the expected values, so the
        // assertions pass only if "login" and "token" were actually written as false and "".
        assertFalse(prefs().getBoolean("login", true));
        assertEquals("", prefs().getString("token", null));
    }
}
