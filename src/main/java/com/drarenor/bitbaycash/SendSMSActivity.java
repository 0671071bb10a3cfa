/*
 * Lets the user send the current voucher by SMS to a country code plus phone number in a chosen
 * language, then reacts to the server's reply. onCreate fills the language spinner from two
 * index-aligned lists in Singleton and starts a SendDataToServer task on each Send click.
 * doInBackground posts the JSON to the voucher service and returns the response body, null, or the
 * marker "auth_incorrect" on 401. onPostExecute hides the progress bar, resets stored login on
 * that marker, toasts the server's message and returns to GenerateActivity only when status is
 * SUCCESS.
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
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSMSActivity extends AppCompatActivity{
    private EditText codeTxt, phoneTxt;
    private Spinner languageSpn;
    private ProgressBar spinner;
    private List<String> languageNameList;
    private List<String> languageCodeList;
    /**
     * Set only by the spinner listener, so it stays null until onItemSelected fires; org.json's
     * put drops a key whose value is null, so the request would then carry no "language".
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);

        spinner = findViewById(R.id.progressBar);

        spinner.setVisibility(View.GONE);

        codeTxt = findViewById(R.id.codeTxt);
        phoneTxt = findViewById(R.id.phoneTxt);

        languageSpn = findViewById(R.id.languageSpn);

        // The two lists must stay index-aligned: the name shown at position 2 sends the code at
        // position 2 of languageCodeList.
        languageNameList = Singleton.getInstance().languageNameList;
        languageCodeList = Singleton.getInstance().languageCodeList;

        //create adapter for spinner

        ArrayAdapter<String> languageSpnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languageNameList);

        languageSpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpn.setAdapter(languageSpnAdapter);

        languageSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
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
                String codeStr = codeTxt.getText().toString();
                String phoneStr = phoneTxt.getText().toString();

                // Hidden again only in onPostExecute, so it stays visible for the whole request.
                spinner.setVisibility(View.VISIBLE);

                // Joined with no separator, so "+48" and "123456789" become "+48123456789".
                String phoneNumber = codeStr + phoneStr;

                JSONObject smsJson = new JSONObject();

                // A JSONException is only printed; the request is still sent with whatever keys
                // were added before it.
                try {
                    smsJson.put("language", language);
                    smsJson.put("phoneNumber", phoneNumber);
                    smsJson.put("voucherId", Singleton.getInstance().voucherID);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // String.valueOf gives the object's compact JSON text; nothing stops repeated
                // clicks from starting parallel requests.
                new SendDataToServer().execute(String.valueOf(smsJson));
            }
        });

        Button backBtn = findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new GenerateActivity and finishes this one, the same route as
                // onBackPressed.
                Intent generateIntent = new Intent(SendSMSActivity.this, GenerateActivity.class);
                SendSMSActivity.this.startActivity(generateIntent);
                SendSMSActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // super is not called, so system back never simply pops this activity and always goes
        // through GenerateActivity.
        Intent generateIntent = new Intent(SendSMSActivity.this, GenerateActivity.class);
        SendSMSActivity.this.startActivity(generateIntent);
        SendSMSActivity.this.finish();
    }

    /**
     * An inner, non-static class, so its callbacks can reach the progress bar and use the activity
     * as context.
     */
    class SendDataToServer extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String jsonStr = strings[0];

            String data = null;

            HttpURLConnection conn = null;

            BufferedReader reader = null;

            try {

                URL url = new URL(Singleton.getInstance().voucherServiceUrl + "/v1/voucher/send/sms");

                conn = (HttpURLConnection) url.openConnection();

                conn.setDoOutput(true);

                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");

                // Sends the token held in Singleton; a rejected token comes back as 401.
                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);

                conn.setRequestProperty("Accept", "application/json");

                Writer os = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                os.write(jsonStr);

                // Closing flushes the buffered JSON body before getResponseCode sends the request
                // and waits for the reply.
                os.close();

                int responseCode=conn.getResponseCode();

                // Returns a marker string instead of a body; onPostExecute checks for it before
                // any JSON parsing.
                if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    return "auth_incorrect";
                }

                InputStream inputStream;

                // Only 200 and 201 read the normal stream; every other code reads the error
                // stream, which can be null and then yields null.
                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    inputStream = conn.getInputStream();
                }else {
                    inputStream = conn.getErrorStream();
                }

                StringBuffer buffer = new StringBuffer();

                if(inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so "\n" is added back to keep multi-line
                    // bodies intact.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                data = buffer.toString();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // After an IOException, data stays null, which onPostExecute handles the same as
                // an empty reply.
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns, so the connection is released
                // and the reader closed.
                if(conn != null) {
                    conn.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {

            spinner.setVisibility(View.GONE);

            if("auth_incorrect".equals(s)){
                Toast.makeText(SendSMSActivity.this,"Authorization data is incorrect", Toast.LENGTH_SHORT).show();

                // This clears the stored credentials and login flag before
                // sending the user to log in again.
                SharedPreferences preferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();

                // Blanks "jti" and "token" and clears the login flag in "MyPrefsFile", then opens
                // LoginActivity and finishes this activity.
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);

                editor.apply();

                Intent loginIntent = new Intent(SendSMSActivity.this, LoginActivity.class);

                SendSMSActivity.this.startActivity(loginIntent);
                SendSMSActivity.this.finish();

                return;
            }

            // Stays null when s is null or is not valid JSON, so the generic message below is
            // kept.
            JSONObject smsObject = null;

            String status = "";

            // s is null when the request failed or returned no body
            if (s != null) {
                try {
                    smsObject = new JSONObject (s);

                    // If "status" is missing, status stays "" and the activity stays open.
                    status = smsObject.getString("status");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String message = "We cannot process your request";

            // A reply without "message" also overwrites status, so even a SUCCESS reply that lacks
            // a message keeps this screen open.
            if (smsObject != null) {
                try {
                    message = smsObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "Error Network state";
                }
            }

            // Shown on every outcome, with a generic text when the server gave no message.
            Toast.makeText(SendSMSActivity.this, message, Toast.LENGTH_SHORT).show();

            // Only SUCCESS leaves this screen; FAIL and any other status stay here so the user can
            // send again.
            if(status.equals("SUCCESS")){
                Intent generateIntent = new Intent(SendSMSActivity.this, GenerateActivity.class);

                SendSMSActivity.this.startActivity(generateIntent);

                SendSMSActivity.this.finish();

            }else if(status.equals("FAIL")) {

            }
        }

    }
}
