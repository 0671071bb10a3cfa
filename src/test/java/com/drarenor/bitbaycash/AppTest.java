/*
 * Base class for Robolectric screen tests. One VoucherService is created lazily and shared by
 * every test. Before each test a fresh login puts a valid token and jti into both Singleton and
 * the preferences, so screens skip LoginActivity. Helpers run the UI synchronously: start and
 * click idle the main looper so AsyncTask results are delivered, and assertOpened inspects the
 * next started intent. answering starts a small local HTTP server for canned replies.
 */
package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import voucherservice.VoucherService;

/**
 * Runs the app against one voucher stand-in for the whole test run, logged in as its merchant.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER = "merchant", PASSWORD = "secret";
    static VoucherService service;

    @Before
    public void logIn() throws IOException {
        // The system properties are set once, when the service is first created, and keep its
        // address for the rest of the run.
        if (service == null) {
            service = new VoucherService(USER, PASSWORD);
            System.setProperty("voucherhub.url", service.url());
            System.setProperty("voucherservice.url", service.url());
        }
        // Restored every test, since some tests point voucherServiceUrl elsewhere.
        Singleton.getInstance().voucherServiceUrl = service.url();
        // Each AsyncTask's background work runs at once; its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh login per test overwrites any pair an earlier test cleared or revoked.
        String[] issued = service.login(USER, PASSWORD);
        Singleton.getInstance().token = issued[0];
        Singleton.getInstance().jti = issued[1];
        // commit rather than apply, so the values are stored before the activity under test reads
        // them.
        prefs().edit().putString("token", issued[0]).putString("jti", issued[1]).putBoolean("login", true).commit();
    }

    /** The address of a server that answers every request with this code and body (null: none). */
    static String answering(int code, String body) throws IOException {
        // Port 0 lets the system choose a free port; binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body; an empty string gives length 0, which
            // HttpServer sends as chunked.
            exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T start(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        idle();
        return started;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // posted callbacks can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets the text directly with no key events; the view must be a TextView.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Asserts that the activity opened the given one next, and returns its intent. */
    static Intent assertOpened(Activity activity, Class<? extends Activity> next) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // asserted only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates a voucher through ConfirmActivity and shows it, which loads the languages. */
    static GenerateActivity createVoucher(String currency, String amount) {
        Singleton.getInstance().voucherCurrency = currency;
        Singleton.getInstance().voucherAmount = amount;
        Singleton.getInstance().languageNameList = new java.util.ArrayList<>();
        ConfirmActivity confirm = start(ConfirmActivity.class);
        click(confirm, R.id.confirmBtn);
        assertOpened(confirm, GenerateActivity.class);
        // assertOpened only checks the intent, so GenerateActivity is then started here to run its
        // onCreate.
        return start(GenerateActivity.class);
    }
}
