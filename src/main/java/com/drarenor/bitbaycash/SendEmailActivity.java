/*
 * Collects an address and a language and asks the voucher service to mail the voucher whose id
 * Singleton holds. The spinner shows Singleton's name list, while the parallel code list supplies
 * the value that is sent, so the two lists must line up by index. The send click builds JSON for
 * SendDataToServer. Its onPostExecute either clears the saved session on 401 and opens
 * LoginActivity, or toasts the server's message and returns to GenerateActivity on success. Back,
 * by button or system key, always opens GenerateActivity.
 */
package com.drarenor.bitbaycash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user send the current voucher to an email address, then returns to GenerateActivity
 * once the server reports success.
 */
public class SendEmailActivity extends AppCompatActivity {
    private EditText emailTxt;
    private Spinner languageSpn;
    private ProgressBar spinner;
    private List<String> languageNameList;
    private List<String> languageCodeList;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        emailTxt = findViewById(R.id.emailTxt);
        languageSpn = findViewById(R.id.languageSpn);

        // Shared references from Singleton; name i must describe code i, or a different language
        // is sent than the one shown.
        languageNameList = Singleton.getInstance().languageNameList;
        languageCodeList = Singleton.getInstance().languageCodeList;

        // The adapter displays languageNameList directly; an empty list gives an empty spinner and
        // no selection callback.
        ArrayAdapter<String> languageSpnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languageNameList);
        languageSpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpn.setAdapter(languageSpnAdapter);
        languageSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A spinner with items reports its initial selection after layout, so language
                // normally holds the first code before any click.
                language = languageCodeList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        Button sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is not checked here; the server's reply decides, and its message is
                // toasted.
                spinner.setVisibility(View.VISIBLE);
                JSONObject emailJson = new JSONObject();
                try {
                    // org.json's put with a null value removes the key, so with no selection the
                    // body has no "language" member.
                    emailJson.put("language", language);
                    emailJson.put("email", emailTxt.getText().toString());
                    emailJson.put("voucherId", Singleton.getInstance().voucherID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new SendDataToServer().execute(String.valueOf(emailJson));
            }
        });

        Button backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts GenerateActivity anew and finishes this one, so the system back key and the back
        // button act the same.
        startActivity(new Intent(SendEmailActivity.this, GenerateActivity.class));
        finish();
    }

    /**
     * Returns the response body, "auth_incorrect" for HTTP 401, or null when there is no body or
     * an IOException occurs.
     */
    class SendDataToServer extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                // Unlike the login request, this goes to voucherServiceUrl and carries the bearer
                // token.
                URL url = new URL(Singleton.getInstance().voucherServiceUrl + "/v1/voucher/send/email");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The token is read from Singleton at request time; a 401 for it ends the session
                // in onPostExecute.
                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);
                conn.setRequestProperty("Accept", "application/json");

                Writer os = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                os.write(strings[0]);
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "auth_incorrect";
                }
                InputStream inputStream;
                // As in the login task, error statuses are read from getErrorStream because
                // getInputStream throws for them.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line keeps a trailing newline, which JSON parsing ignores.
                    buffer.append(line + "\n");
                }
                return buffer.length() == 0 ? null : buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            spinner.setVisibility(View.GONE);

            // A 401 means the saved token is no longer accepted; blanking it and clearing "login"
            // makes LoginActivity show its form instead of skipping ahead.
            if ("auth_incorrect".equals(s)) {
                Toast.makeText(SendEmailActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);
                editor.apply();

                startActivity(new Intent(SendEmailActivity.this, LoginActivity.class));
                finish();
                return;
            }

            // Defaults cover a null result: the generic text is toasted and the screen stays.
            String status = "";
            String message = "We cannot process your request";
            if (s != null) {
                try {
                    JSONObject emailObject = new JSONObject(s);
                    status = emailObject.getString("status");
                    // getString throws when "message" is missing, and the catch then overwrites
                    // status; so {"status":"SUCCESS"} alone gives the generic toast and no
                    // navigation.
                    message = emailObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "Error Network state";
                }
            }

            // Shown on every outcome except 401, before deciding whether to leave.
            Toast.makeText(SendEmailActivity.this, message, Toast.LENGTH_SHORT).show();

            if (status.equals("SUCCESS")) {
                startActivity(new Intent(SendEmailActivity.this, GenerateActivity.class));
                finish();
            }
        }
    }
}
