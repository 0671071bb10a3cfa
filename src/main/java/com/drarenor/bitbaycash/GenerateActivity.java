/*
 * Shows the created voucher. It draws the Singleton's QR text as a bitmap of size 250 and shows
 * the amount, currency and code, with buttons that lead to email, SMS, print or back to
 * ChooseActivity; each of them finishes this screen. When the Singleton's language name list is
 * empty, a background task fetches /v1/voucher/languages. Its onPostExecute stores parallel lists
 * of codes and native names in the Singleton, so later visits skip the request. A 401 reply clears
 * the stored login and goes to LoginActivity, in the same way as ConfirmActivity.
 */
package com.drarenor.bitbaycash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateActivity extends AppCompatActivity {
    private ProgressBar spinner;

    private ImageView qrCodeImg;
    /**
     * The bitmap is set only when encoding succeeds.
     */
    private Bitmap bitmap_qrcode;
    private TextView confirm_amountTxt, confirm_codeTxt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate);

        spinner=findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // fetch the language list from the server only when it has not been loaded yet
        if (Singleton.getInstance().languageNameList.size()==0) {
            // The spinner is made visible only when a request actually starts, and onPostExecute
            // hides it.
            spinner.setVisibility(View.VISIBLE);
            new GetLanguageListFromServer().execute();
        }

        qrCodeImg = findViewById(R.id.qrCodeImg);
        // The encoded content is the voucherQRCode text that ConfirmActivity stored from the
        // server reply.
        QRGEncoder qrgEncoder = new QRGEncoder(Singleton.getInstance().voucherQRCode, null, "TEXT_TYPE", 250);
        try {
            // Getting QR-Code as Bitmap
            bitmap_qrcode = qrgEncoder.encodeAsBitmap();
            // Setting Bitmap to ImageView
            qrCodeImg.setImageBitmap(bitmap_qrcode);
        } catch (WriterException e) {
            // On WriterException the image view stays empty and only a log line is written.
            Log.v("Error", e.toString());
        }

        confirm_amountTxt=findViewById(R.id.confirm_amountTxt);
        // The amount is shown as the user entered it, for example "25 EUR", not in the hundredths
        // sent to the server.
        confirm_amountTxt.setText(Singleton.getInstance().voucherAmount + " " + Singleton.getInstance().voucherCurrency);

        confirm_codeTxt=findViewById(R.id.confirm_codeTxt);
        confirm_codeTxt.setText(Singleton.getInstance().voucherCode);

        // All four buttons and Back call finish() after starting the next activity, so this screen
        // never stays underneath.
        Button emailBtn=findViewById(R.id.emailBtn);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(GenerateActivity.this, SendEmailActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button smsBtn=findViewById(R.id.smsBtn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(GenerateActivity.this, SendSMSActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button printBtn=findViewById(R.id.printBtn);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(GenerateActivity.this, PrintActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button backBtn=findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(GenerateActivity.this, ChooseActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent =new Intent(this, ChooseActivity.class);
        startActivity(intent);
        finish();
    }

    class GetLanguageListFromServer extends AsyncTask<Void, Void, String> {
        /**
         * The connection and URL are fields of the task instance, so the finally block can reach
         * conn.
         */
        HttpURLConnection conn = null;
        URL url = null;
        @Override
        protected String doInBackground(Void... params) {
            try {
                url = new URL(Singleton.getInstance().voucherServiceUrl + "/v1/voucher/languages");
                conn = (HttpURLConnection) url.openConnection();
                // Reads time out after 3 seconds and connecting after 30 seconds, and either one
                // surfaces as an IOException.
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(30000);
                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);
                conn.setRequestMethod("GET");
                // can get the content using InputStream
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder finalJson = new StringBuilder();
                    String line;
                    while((line = reader.readLine()) != null){
                        // Lines are joined without separators, which is enough for JSON text.
                        finalJson.append(line);
                    }

                    return finalJson.toString();
                } else if (response_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "auth_incorrect";
                }
                else {
                    // Any code other than 200 or 401 gives null, and onPostExecute shows the
                    // generic message for it.
                    return null;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                // finally runs after every return, so the connection is closed once the body has
                // been read.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(final String rettext) {
            spinner.setVisibility(View.GONE);
            // null covers both unexpected status codes and IOExceptions.
            if (rettext == null) {
                Toast.makeText(GenerateActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                return;
            }
            // The marker is checked before JSON parsing because it is not JSON text.
            if (rettext.equals("auth_incorrect"))
            {
                Toast.makeText(GenerateActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);
                editor.apply();

                Intent intent =new Intent(GenerateActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                return;
            }
            String status="";
            JSONObject json= null;
            try {
                json = new JSONObject(rettext);
                status = json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A body that is not JSON gets a generic message; any other status than "SUCCESS" gets
            // the server's message.
            if (status.equals("SUCCESS")) // language list received
            {
                // parse the 'data' field in the server response
                try {
                    // Each element needs "code" and "nativeName", and index i of codeList matches
                    // index i of nameList.
                    JSONArray data_list = json.getJSONArray("data");
                    List<String> codeList=new ArrayList<String>();
                    List<String> nameList=new ArrayList<String>();
                    for(int i=0;i<data_list.length();i++){
                        JSONObject data = (JSONObject)data_list.get(i);
                        String code = data.getString("code");
                        String name = data.getString("nativeName");
                        codeList.add(code);
                        nameList.add(name);
                    }
                    // Both lists are replaced only after the whole loop succeeds. A JSONException
                    // partway through leaves the old empty list, so the next onCreate fetches
                    // again.
                    Singleton.getInstance().languageCodeList=codeList;
                    Singleton.getInstance().languageNameList=nameList;
                } catch (JSONException e) {
                    Toast.makeText(GenerateActivity.this, "Incorrect data structure", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            else if (json == null)
            {
                Toast.makeText(GenerateActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
            }
            else
            {
                try {
                    // Shows the server's message, and a missing message falls back to the generic
                    // text.
                    String message = json.getString("message");
                    Toast.makeText(GenerateActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(GenerateActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
