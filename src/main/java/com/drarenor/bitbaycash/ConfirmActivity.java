/*
 * Shows the voucher currency and amount held in the shared Singleton and, on confirm, posts them
 * as JSON to the voucher service's /v1/voucher endpoint on a background task. That task returns
 * the raw response body, the marker "auth_incorrect" for HTTP 401, or null, and onPostExecute on
 * the UI thread branches on that result. A "SUCCESS" reply fills the Singleton's voucher and
 * merchant fields and opens GenerateActivity, which reads them. A 401 wipes the stored login and
 * goes to LoginActivity. Cancel and Back both return to ChooseActivity and finish this screen.
 */
package com.drarenor.bitbaycash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends AppCompatActivity {
    private ProgressBar spinner;
    private TextView confirm_currencyTxt, confirm_amountTxt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        spinner=findViewById(R.id.progressBar);
        // The spinner starts hidden and is shown only while a request runs.
        spinner.setVisibility(View.GONE);

        confirm_currencyTxt=findViewById(R.id.confirm_currencyTxt);
        confirm_amountTxt=findViewById(R.id.confirm_amountTxt);
        // Both labels read straight from the Singleton, so voucherCurrency and voucherAmount must
        // already hold values when this activity starts.
        confirm_currencyTxt.setText("Voucher currency: " + Singleton.getInstance().voucherCurrency);
        confirm_amountTxt.setText("Voucher amount: " + Singleton.getInstance().voucherAmount);

        Button confirmBtn=findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPostExecute hides the spinner again as its first step, so every result path
                // clears it.
                spinner.setVisibility(View.VISIBLE);
                JSONObject json_data = new JSONObject();
                try {
                    // The amount is sent in hundredths: a voucherAmount of "25" becomes 2500.
                    // parseInt needs a whole-number string here.
                    json_data.put("amount", Integer.parseInt(Singleton.getInstance().voucherAmount)*100);
                    json_data.put("currency", Singleton.getInstance().voucherCurrency);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is the task's single argument, which doInBackground reads as
                // args[0].
                new SendDataToServer().execute(String.valueOf(json_data));
            }
        });

        Button cancelBtn=findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(ConfirmActivity.this, ChooseActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: it opens ChooseActivity and finishes this activity, so this
        // screen is not left on the back stack.
        Intent intent =new Intent(this, ChooseActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Takes the request body as a String and hands onPostExecute a String that is the response
     * body, "auth_incorrect", or null.
     */
    class SendDataToServer extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            BufferedReader reader=null;
            HttpURLConnection connection = null;
            String requestBody = args[0]; // JSON request body
            try {
                URL url = new URL(Singleton.getInstance().voucherServiceUrl + "/v1/voucher");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // The Singleton's token is sent as a bearer token, and a 401 reply is turned into
                // the "auth_incorrect" marker below.
                connection.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);
                connection.setRequestProperty("Accept", "application/json");

                // The body is written as UTF-8, and closing the writer ends the request body
                // before getResponseCode sends the request and waits for the reply.
                Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(requestBody);
                writer.close();

                // Get the server response
                int responseCode = connection.getResponseCode();
                // A 401 returns the marker without reading any body; the finally block still
                // disconnects.
                if (responseCode==HttpURLConnection.HTTP_UNAUTHORIZED)
                    return "auth_incorrect";
                InputStream inputStream;
                // get stream
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
                {
                    // Only 200 and 201 use the normal stream. Other codes read the error stream,
                    // which can be null when the server sent no body, and that gives a null
                    // result.
                    inputStream = connection.getErrorStream();
                } else
                {
                    inputStream = connection.getInputStream();
                }
                // read result from the server
                StringBuffer stringBuffer = new StringBuffer();
                if (inputStream == null) {
                    if (connection != null)
                        connection.disconnect();
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null){
                    // Each line gets its "\n" back, so the text keeps its line breaks. A reply
                    // with no lines at all gives null.
                    stringBuffer.append(inputLine + "\n");
                }

                if (stringBuffer.length() == 0) {
                    if (connection != null)
                        connection.disconnect();
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (final IOException e) {
                        }
                    }
                    return null;
                }
                // Returning from inside try still runs finally, which disconnects and closes the
                // reader.
                return stringBuffer.toString();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            // Reached only after an IOException, including an unsupported encoding, so
            // onPostExecute then receives null.
            return null;
        }

        protected void onPostExecute(String response) {
            spinner.setVisibility(View.GONE);
            // The marker is checked before JSON parsing because it is not JSON text.
            if ("auth_incorrect".equals(response))
            {
                Toast.makeText(ConfirmActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();
                // Blanking jti and token and setting login to false in "MyPrefsFile" signs the
                // user out. apply() writes these values in the background.
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);
                editor.apply();

                Intent intent =new Intent(ConfirmActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                return;
            }

            // parse server response
            String status="";
            JSONObject json= null;
            try {
                // A null response makes the JSONObject constructor throw NullPointerException,
                // which lands in the generic Exception branch below.
                json = new JSONObject(response);
                // A JSONException shows a generic toast and leaves status as "", so neither branch
                // below runs. Any other exception shows a generic toast and stops here.
                status = json.getString("status");
            } catch (JSONException e) {
                Toast.makeText(ConfirmActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(ConfirmActivity.this, "Some Error happened in the server", Toast.LENGTH_SHORT).show();
                return;
            }

            // A status other than "SUCCESS" or "FAIL", including the empty default, runs neither
            // branch, so the user sees only the spinner disappear.
            if (status.equals("SUCCESS")) // voucher created
            {
                // parse the 'data' field in the server response
                try {
                    // Each of these keys is required. A missing one throws JSONException, shows
                    // "Incorrect data structure" and keeps the user on this screen, but the
                    // Singleton fields already set before the failure keep their new values.
                    JSONObject data = json.getJSONObject("data");
                    Singleton.getInstance().voucherID=data.getString("id");
                    Singleton.getInstance().voucherQRCode=data.getString("qrcode");
                    Singleton.getInstance().voucherCode=data.getString("code");
                    JSONObject merchant = data.getJSONObject("merchant");
                    Singleton.getInstance().infoMerchantDetails=merchant.getString("name");
                    // dictMerchantMID always gets the fixed label "MID", while merchantMID gets
                    // the value from the reply.
                    Singleton.getInstance().dictMerchantMID="MID";
                    Singleton.getInstance().merchantMID=merchant.getString("mid");

                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf;

                    TimeZone timeZone = TimeZone.getTimeZone("UTC");

                    // "created" holds epoch seconds as a string, and multiplying by 1000L gives
                    // milliseconds: "60" becomes 60000.
                    calendar.setTimeInMillis(Long.parseLong(data.getString("created"))* 1000L);
                    // timeZone is UTC, whose offset is 0, so this add leaves the instant
                    // unchanged.
                    calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                    Date date = calendar.getTime();
                    // The creation time is shown as a date only, with the zone name, formatted in
                    // UTC.
                    sdf = new SimpleDateFormat("yyyy-MM-dd z");

                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Singleton.getInstance().voucherCreatedAt=sdf.format(date);

                    calendar.setTimeInMillis(Long.parseLong(data.getString("expiry"))* 1000L);
                    calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                    date = calendar.getTime();
                    // The expiry keeps the time of day on a 12-hour clock with an AM/PM marker,
                    // also in UTC.
                    sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a z");

                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Singleton.getInstance().voucherExpirationDate=sdf.format(date);

                    // GenerateActivity opens only after every field above has parsed.
                    Intent intent =new Intent(ConfirmActivity.this, GenerateActivity.class);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    Toast.makeText(ConfirmActivity.this, "Incorrect data structure", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            else if (status.equals("FAIL")) // voucher creation failed
            {
                try {
                    // A "FAIL" reply shows the server's own message, and a missing message falls
                    // back to the generic text.
                    String message = json.getString("message");
                    Toast.makeText(ConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(ConfirmActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
