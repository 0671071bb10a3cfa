package com.drarenor.bitbaycash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.drarenor.bitbaycash.printerUtility.DeviceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class PrintActivityTest extends AppTest {

    private static PrintActivity startInPolish() {
        createVoucher("PLN", "10");
        PrintActivity print = start(PrintActivity.class);
        ((Spinner) print.findViewById(R.id.languageSpn)).setSelection(1);
        idle();
        return print;
    }

    @Test
    public void wifiPrintLoadsTheVoucherPageInTheChosenLanguageAndPrintsIt() {
        PrintActivity print = startInPolish();
        click(print, R.id.wifiPrintBtn);

        WebView webView = print.findViewById(R.id.webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Kod vouchera:</p><p style=\"font-size: 25px;\">" + Singleton.getInstance().voucherCode));
        assertTrue(html.contains("Sprzedawca:" + USER));
        assertTrue(html.contains("<img src='data:image/png;base64,"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // Robolectric has no print service: the job reaches PrintManager.print, which says so.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }

    @Test
    public void aChosenBluetoothPrinterGetsTheReceipt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Receipt printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(false);
        PrintActivity print = startInPolish();

        // Bluetooth is off: it is asked for first, then the paired devices are listed.
        click(print, R.id.connectBtn);
        Intent enable = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(print).receiveResult(enable, Activity.RESULT_OK, null);
        Intent list = shadowOf(print).getNextStartedActivityForResult().intent;
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        ListView listView = devices.findViewById(R.id.pairedDevicesList);
        assertEquals("Receipt printer\n00:11:22:33:44:55", listView.getItemAtPosition(0));
        listView.performItemClick(null, 0, 0);
        assertTrue(devices.isFinishing());
        shadowOf(print).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        PipedInputStream printed = new PipedInputStream(1 << 20);
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream(printed));
        click(print, R.id.printBtn);
        idleUntil(() -> "DeviceConnected".equals(ShadowToast.getTextOfLatestToast()));

        ByteArrayOutputStream receipt = new ByteArrayOutputStream();
        printed.transferTo(receipt);
        String text = receipt.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("\u001ba\u0001\u001dv0"));
        assertTrue(text.contains("\u001bE\u0001Voucher\n\n10 PLN\n"));
        assertTrue(text.contains("Kod vouchera:\n\n" + Singleton.getInstance().voucherCode + "\n"));
        assertTrue(text.contains("Sprzedawca:" + USER + "\n"));
        assertTrue(text.contains("Ważny do:"));
    }

    @Test
    public void bluetoothPrintWithNoPrinterChosenSaysSo() {
        PrintActivity print = startInPolish();
        click(print, R.id.printBtn);
        assertEquals("No Connected Printer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerErrorWithNoBodyShowsTheGenericMessage() throws IOException {
        PrintActivity print = startInPolish();
        Singleton.getInstance().voucherServiceUrl = answering(500, null);
        click(print, R.id.wifiPrintBtn);
        assertEquals("We cannot process your request", ShadowToast.getTextOfLatestToast());
    }
}
