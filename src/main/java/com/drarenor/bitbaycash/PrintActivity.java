/*
 * Prints a voucher in a language the user picks, either through Android's print framework from a
 * WebView page or straight to a paired Bluetooth printer. onCreate builds the logo and QR code
 * images, fills the language spinner from Singleton lists and wires the buttons. Both print
 * buttons set printerType and start SendDataToServer, which fetches translated labels from the
 * voucher service. Its onPostExecute stores those labels in Singleton, then either loads an HTML
 * voucher whose page-finished callback starts the print job, or sends the same fields to
 * mBluetoothDevice. That device must be chosen first: connectBtn enables Bluetooth if needed and
 * opens DeviceListActivity, and onActivityResult records the chosen device.
 */
package com.drarenor.bitbaycash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;
import com.drarenor.bitbaycash.printerUtility.BluetoothPrinter;
import com.drarenor.bitbaycash.printerUtility.DeviceListActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintActivity extends AppCompatActivity {

    /**
     * Log tag used by the Bluetooth logging in onActivityResult and ListPairedDevices.
     */
    protected static final String TAG = "TAG";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the device picker's result from the enable-Bluetooth result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Assigned only when connectBtn is pressed, so onActivityResult and ListPairedDevices rely on
     * that button having run first.
     */
    BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mBluetoothConnectProgressDialog;
    /**
     * Stays null until a device is picked in DeviceListActivity; the Bluetooth print path checks
     * for null and stops with a toast.
     */
    BluetoothDevice mBluetoothDevice;

    private WebView mWebView;
    private EditText emailTxt;
    private Spinner languageSpn;
    /**
     * Language code from languageCodeList, appended as the last path segment of the translate
     * request.
     */
    private String language;

    /**
     * The bitmaps go to the Bluetooth printer, while the strings hold the same images as PNG data
     * URIs for the HTML page.
     */
    private Bitmap bitmap_logo, bitmap_qrcode;
    private String image_logo, image_qrcode;

    /**
     * Set by a print button just before the request starts and read in onPostExecute to choose the
     * output path.
     */
    private int printerType = 0;  //0:wifiPrinter  1:bluetooth

    /**
     * Parallel lists: the spinner shows names and the same position indexes the matching code.
     */
    private List<String> languageNameList;
    private List<String> languageCodeList;

    /**
     * Progress bar shown when a request starts and hidden again at the top of onPostExecute,
     * whatever the outcome.
     */
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        mWebView = findViewById(R.id.webview);
        // The only page this WebView loads is the voucher HTML, so each finished load starts
        // exactly one print job.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("finished : " , "page finished loading " + url );
                createWebPrintJob(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow any link itself instead of handing it to
                // another app.
                return false;
            }
        });  // print as soon as the page has loaded

        // The launcher icon is decoded and scaled to 152 by 152 pixels for both the HTML page and
        // the Bluetooth printout.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_152);
        bitmap_logo = Bitmap.createScaledBitmap(bitmap, 152, 152, true);
        // Encodes the voucher's QR text as a 250-pixel QR bitmap.
        QRGEncoder qrgEncoder = new QRGEncoder(Singleton.getInstance().voucherQRCode, null, "TEXT_TYPE", 250);
        try {
            bitmap_qrcode = qrgEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            Log.v("Error", e.toString());
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The quality argument of 100 has no effect for PNG, which is lossless.
        bitmap_logo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        // A data URI embeds the image directly in the HTML, so the page needs no files or base
        // URL.
        image_logo = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);

        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
        bitmap_qrcode.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream1);
        byte[] byteArray1 = byteArrayOutputStream1 .toByteArray();

        image_qrcode = "data:image/png;base64," + Base64.encodeToString(byteArray1, Base64.DEFAULT);

        languageSpn = findViewById(R.id.languageSpn);

        languageNameList = Singleton.getInstance().languageNameList;
        languageCodeList = Singleton.getInstance().languageCodeList;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languageNameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpn.setAdapter(adapter);
        languageSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen display name back to its code by position, e.g. position 1 gives
                // languageCodeList.get(1).
                language = languageCodeList.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button wifiPrintBtn = findViewById(R.id.wifiPrintBtn);
        wifiPrintBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View mView) {
                spinner.setVisibility(View.VISIBLE);
                // 0 selects the WebView and system print path in onPostExecute.
                printerType = 0;
                new SendDataToServer().execute();
            }
        });

        Button connectBtn = findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View mView) {

                // Connection and pairing with printer code
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null default adapter means the device has no Bluetooth hardware.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(PrintActivity.this, "Can't Get Bluetooth Adapter", Toast.LENGTH_SHORT).show();
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Asks the system to turn Bluetooth on; the result arrives as
                        // REQUEST_ENABLE_BT in onActivityResult, which then continues with the
                        // same device-list step as the else branch.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // Only logs the bonded devices; the actual choice is made in
                        // DeviceListActivity.
                        ListPairedDevices();
                        Intent connectIntent = new Intent(PrintActivity.this,
                                DeviceListActivity.class);
                        startActivityForResult(connectIntent,
                                REQUEST_CONNECT_DEVICE);
                    }
                }
            }

        });

        Button printBtn = findViewById(R.id.printBtn);
        printBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View mView) {
                spinner.setVisibility(View.VISIBLE);
                // This button prints over Bluetooth; it needs
                // mBluetoothDevice to be chosen first through connectBtn.
                printerType = 1;
                new SendDataToServer().execute();
            }
        });

        Button backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View mView) {
                // Goes back to GenerateActivity and finishes this activity so it is not left on
                // the back stack.
                Intent intent = new Intent(PrintActivity.this, GenerateActivity.class);
                startActivity(intent);
                finish();
            }

        });
    }

    @Override
    public void onBackPressed(){
        // The system back key follows the same route as backBtn instead of the default behaviour.
        startActivity(new Intent(PrintActivity.this, GenerateActivity.class));
        finish();
        return;
    }

    // Web print method
    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        Date currentTime = new Date();
        // The pattern yields a 14-digit timestamp down to the second, used as the print job name;
        // two jobs started within the same second share a name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String jobName = sdf.format(currentTime);

        // The adapter prints the WebView's current content, which is why this runs only after the
        // page has finished loading.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with a name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Runs the translation request off the main thread and returns the raw body, the marker
     * "auth_incorrect" for a 401, or null on failure; onPostExecute handles each case on the UI
     * thread.
     */
    class SendDataToServer extends AsyncTask<Void, Void, String> {

        HttpURLConnection conn = null;
        URL url = null;

        @Override
        protected String doInBackground(Void... params) {

            try {
                // For a language code "en" the path ends in "/v1/voucher/translate/en"; the base
                // comes from Singleton.voucherServiceUrl.
                url = new URL(Singleton.getInstance().voucherServiceUrl + "/v1/voucher/translate/" + language);
                conn = (HttpURLConnection) url.openConnection();
                // The read timeout of 3 seconds is much shorter than the 30-second connect
                // timeout, so a slow response body fails sooner than a slow connection.
                conn.setReadTimeout(3000); // milliseconds
                conn.setConnectTimeout(30000); // milliseconds

                // Sends the session token saved in Singleton as a bearer credential.
                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);

                conn.setRequestMethod("GET");
                // getResponseCode sends the request and blocks until the status line arrives.
                int responseCode = conn.getResponseCode();

                // A 401 is reported by a fixed marker string before any body is read, so
                // onPostExecute can send the user back to login.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "auth_incorrect";
                }

                InputStream responseStream;
                // 200 and 201 are read from the input stream and every other code from the error
                // stream, so a server error body still reaches the JSON parsing and its FAIL
                // message. An error with no body gives null, the same as a failed request.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
                    responseStream = conn.getInputStream();
                else
                    responseStream = conn.getErrorStream();
                if (responseStream == null)
                    return null;

                BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, so lines are joined without separators; for JSON
                // this does not change the parsed result.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

                return response.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Releases the connection on every return path, including the early 401 and null
                // returns.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            spinner.setVisibility(View.GONE);

            if (response == null) {
                Toast.makeText(PrintActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                return;
            }

            // Checked before JSON parsing, because the marker is not JSON.
            if (response.equals("auth_incorrect")){
                Toast.makeText(PrintActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();

                // Clearing the stored token and login flag means the next start goes to login
                // again.
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The stored jti and token are blanked and the login flag set to false.
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);
                editor.apply();

                // Finishing this activity after starting LoginActivity keeps the user from
                // returning here with a rejected token.
                Intent intent = new Intent(PrintActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // Remains null if parsing fails; status then stays empty, so neither branch below
            // touches it.
            JSONObject jsonObj = null;
            // Status stays empty when the body is not JSON or has no "status" field; then a
            // generic message is shown and neither the SUCCESS nor the FAIL branch runs.
            String status = "";

            try {
                jsonObj = new JSONObject(response);
                status = jsonObj.getString("status");
            } catch (JSONException e) {
                Toast.makeText(PrintActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            if (status.equals("SUCCESS")) {
                try {
                    // The data array holds key/value objects; only the five keys below are stored,
                    // others are ignored, a repeated key keeps its last value, and a missing key
                    // leaves Singleton's earlier value in place.
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        String key = jsonObject.getString("key");
                        String value = jsonObject.getString("value");
                        switch (key) {
                            case "VOUCHER_CODE":
                                Singleton.getInstance().dictCode = value;
                                break;
                            case "VOUCHER_HOWTO":
                                Singleton.getInstance().infoHowTo = value;
                                break;
                            case "VOUCHER_MERCHANT":
                                Singleton.getInstance().dictDistributor = value;
                                break;
                            case "VOUCHER_CREATED":
                                Singleton.getInstance().dictCreatedAt = value;
                                break;
                            case "VOUCHER_EXPIRY":
                                Singleton.getInstance().dictExpirationDate = value;
                                break;
                        }
                    }

                    // The QR bitmap is rebuilt from the same voucherQRCode for the Bluetooth path;
                    // image_qrcode is not rebuilt, so the HTML keeps the data URI made in
                    // onCreate.
                    QRGEncoder qrgEncoder = new QRGEncoder(Singleton.getInstance().voucherQRCode, null, "TEXT_TYPE", 250);
                    try {
                        bitmap_qrcode = qrgEncoder.encodeAsBitmap();
                    } catch (WriterException e) {
                        Log.v("Error", e.toString());
                    }

                    if (printerType == 0) {  //WifiPrinter
                        // Each field is printed as a translated label, a colon, then the voucher
                        // value; the two image placeholders are swapped for data URIs just below.
                        String html = "<html><body style=\"text-align: center;margin-left: 40px;margin-right: 40px;\"><p><img src='{IMAGE_LOGO}' " +
                                "style=\"width: 100px; height: 100px;display: inline-block;\"><p>" +
                                "<p style=\"font-size: 45px;margin-top: 10px;margin-bottom: 10px;\">" +
                                        "<b>Voucher</b>" +
                                "</p>" +
                                "<p style=\"font-size: 45px;margin-top: 10px;margin-bottom: 0px;\">" +
                                        "<b>" + Singleton.getInstance().voucherAmount +
                                        " " + Singleton.getInstance().voucherCurrency +
                                       "</b> " +
                                "</p>" +
                                "<p style=\"margin: 0px;\"><img src='{IMAGE_QRCODE}' " +
                                "style=\"width: 230px; height: 230px;display: inline-block;\"></p>" +
                                "<p style=\"font-size: 25px;margin-top: 0px;margin-bottom: 5px;\">" +
                                Singleton.getInstance().dictCode +
                                ":</p>" +
                                "<p style=\"font-size: 25px;\">" +
                                Singleton.getInstance().voucherCode +
                                "</p>" +
                                "<p style=\"font-size: 18px;\">" +
                                Singleton.getInstance().infoHowTo +
                                "</p>" +
                                "<p style=\"font-size: 18px;\"> </p>" +
                                "<p style=\"font-size: 18px;\">" +
                                Singleton.getInstance().dictDistributor + ":" +
                                Singleton.getInstance().infoMerchantDetails +
                                "</p>" +
                                "<p style=\"font-size: 18px;\"> </p>" +
                                "<p style=\"font-size: 18px;\">" +
                                Singleton.getInstance().dictMerchantMID + ":" +
                                Singleton.getInstance().merchantMID +
                                "</p>" +
                                "<p style=\"font-size: 18px;\"> </p>" +
                                "<p style=\"font-size: 18px;\">" +
                                Singleton.getInstance().dictCreatedAt + ":" +
                                Singleton.getInstance().voucherCreatedAt +
                                "</p>" +
                                "<p style=\"font-size: 18px;\"> </p>" +
                                "<p style=\"font-size: 18px;\">" +
                                Singleton.getInstance().dictExpirationDate + ":" +
                                Singleton.getInstance().voucherExpirationDate +
                                "</p>" +
                                "<p style=\"font-size: 18px;\"> </p>" +
                                "</body></html>";

                        html = html.replace("{IMAGE_LOGO}", image_logo);
                        html = html.replace("{IMAGE_QRCODE}", image_qrcode);
                        // With no base URL the page depends only on the embedded data URIs; once
                        // loading finishes, onPageFinished calls createWebPrintJob.
                        mWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
                    }
                    else {
                        if (mBluetoothDevice == null) {
                            Toast.makeText(PrintActivity.this, "No Connected Printer", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A new printer object is created for every Bluetooth print press, so each
                        // print opens its own connection.
                        final BluetoothPrinter mPrinter = new BluetoothPrinter(mBluetoothDevice);
                        // Indeterminate and not cancelable, so it stays up until onConnected or
                        // onFailed dismisses it.
                        mBluetoothConnectProgressDialog = ProgressDialog.show(PrintActivity.this, "Connecting...", mBluetoothDevice.getName() + " : "
                                + mBluetoothDevice.getAddress(), true, false);

                        mPrinter.connectPrinter(new BluetoothPrinter.PrinterConnectListener() {
                            @Override
                            public void onConnected() {
                                mBluetoothConnectProgressDialog.dismiss();
                                Toast.makeText(PrintActivity.this, "DeviceConnected", Toast.LENGTH_SHORT).show();

                                // The Bluetooth layout follows the HTML: logo, title, amount, QR
                                // code, code label and value, how-to text, then the four
                                // label:value lines.
                                mPrinter.setAlign(BluetoothPrinter.ALIGN_CENTER);

                                mPrinter.printImage(bitmap_logo);
                                mPrinter.addNewLine();
                                mPrinter.setLargeFont();
                                mPrinter.setBold(true);
                                mPrinter.printText("Voucher");
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().voucherAmount +
                                               " " + Singleton.getInstance().voucherCurrency);
                                mPrinter.addNewLine();
                                mPrinter.printImage(bitmap_qrcode);
                                mPrinter.addNewLine();
                                // setNormalFont sets the size back after setLargeFont for the
                                // title and amount, and bold stays on for the code label and
                                // value.
                                mPrinter.setNormalFont();
                                mPrinter.setBold(true);
                                mPrinter.printText(Singleton.getInstance().dictCode +
                                        ":");
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().voucherCode);
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.setBold(false);
                                mPrinter.setNormalFont();
                                mPrinter.setSmallFont();
                                mPrinter.printText(Singleton.getInstance().infoHowTo);
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().dictDistributor + ":" +
                                                    Singleton.getInstance().infoMerchantDetails);
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().dictMerchantMID + ":" +
                                                    Singleton.getInstance().merchantMID);
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().dictCreatedAt + ":" +
                                                    Singleton.getInstance().voucherCreatedAt);
                                mPrinter.addNewLine();
                                mPrinter.printText(Singleton.getInstance().dictExpirationDate + ":" +
                                                    Singleton.getInstance().voucherExpirationDate);

                                // Five line breaks follow the last field before the job is ended.
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();
                                mPrinter.addNewLine();

                                // Called only after all content has been sent, so it ends the
                                // printout.
                                mPrinter.finish();
                            }

                            @Override
                            public void onFailed() {
                                // The dialog is dismissed here too, because it cannot be cancelled
                                // by the user.
                                mBluetoothConnectProgressDialog.dismiss();
                                Toast.makeText(PrintActivity.this, "Device Conection failed", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } catch (JSONException e) {
                    // A missing data array or a malformed entry stops here, before any printing
                    // starts; labels stored by earlier entries stay in Singleton.
                    Toast.makeText(PrintActivity.this, "Incorrect data structure", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            else if (status.equals("FAIL")) {
                try {
                    // The server's message for a FAIL status is shown as it is; if it has no
                    // message field, the generic toast is shown instead.
                    String message = jsonObj.getString("message");
                    Toast.makeText(PrintActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(PrintActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismisses the connect dialog and shows the connected toast for any message it receives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(PrintActivity.this, "DeviceConnected", Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        // Super is called first so the base activity still gets the result before this switch
        // handles the two request codes.
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK) {
                    Bundle mExtra = mDataIntent.getExtras();
                    // The extra key "DeviceAddress" must match the key DeviceListActivity puts in
                    // its result intent.
                    String mDeviceAddress = mExtra.getString("DeviceAddress");
                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    // getRemoteDevice builds a device object from the address; no connection is
                    // made until a Bluetooth print starts.
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (mResultCode == Activity.RESULT_OK) {
                    // After Bluetooth is turned on, the flow continues the same way as when it was
                    // already on.
                    ListPairedDevices();
                    Intent connectIntent = new Intent(PrintActivity.this,
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    // Shown when the user declines to turn Bluetooth on; no device list is opened.
                    Toast.makeText(PrintActivity.this, "Message", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Logs the name and address of each bonded device and does nothing else; an empty set logs
     * nothing.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
            }
        }
    }


}
