/*
 * Decides at launch whether a saved session exists, and otherwise runs a credential login whose
 * result becomes app-wide session state. onCreate either copies jti and token from preferences
 * into Singleton and hands off to ChooseActivity, or builds the form. On a valid click it
 * serializes the credentials as JSON and hands them to SendDataToServer. That task does the POST
 * on a background thread and returns a string, which onPostExecute on the main thread turns into a
 * toast or a saved session under the "login", "token" and "jti" keys.
 */
package com.drarenor.bitbaycash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen. A stored login goes straight on to ChooseActivity; otherwise the merchant
 * logs in with user name and password, and the token and jti are kept in Singleton and in
 * "MyPrefsFile".
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Bound only on the form path; the skip path returns before they are looked up.
     */
    private EditText usernameTxt, passwordTxt;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView so a logged-in user never sees the login layout; an absent
        // file or key reads as false.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (prefs.getBoolean("login", false)) {
            // Singleton is filled before ChooseActivity starts; missing keys come back as empty
            // strings.
            Singleton.getInstance().jti = prefs.getString("jti", "");
            Singleton.getInstance().token = prefs.getString("token", "");
            startActivity(new Intent(LoginActivity.this, ChooseActivity.class));
            // finish plus return drops this screen from the back stack and skips inflating the
            // form.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        usernameTxt = findViewById(R.id.usernameTxt);
        passwordTxt = findViewById(R.id.passwordTxt);

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameTxt.getText().toString();
                String password = passwordTxt.getText().toString();
                // Only emptiness is checked, in this order, so with both fields blank just the
                // user name toast shows; whitespace-only input passes.
                if (username.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Please input User Name", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Please input Password", Toast.LENGTH_SHORT).show();
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    // The body becomes e.g. {"username":"merchant","password":"secret"}; the catch
                    // exists only because JSONException is a checked exception.
                    JSONObject json_data = new JSONObject();
                    try {
                        json_data.put("username", username);
                        json_data.put("password", password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each click starts a new task, so repeated taps can send several requests.
                    new SendDataToServer().execute(String.valueOf(json_data));
                }
            }
        });
    }

    /**
     * Posts the credentials for a new token. Returns the response body, "auth_incorrect" for HTTP
     * 401, or null when there is no body or an IOException occurs.
     */
    class SendDataToServer extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(Singleton.getInstance().voucherHubUrl + "/v1/token");
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(30000);
                // setDoOutput makes getOutputStream usable; the body must be written and closed
                // before getResponseCode, which sends the request.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");

                Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(args[0]);
                writer.close();

                int responseCode = conn.getResponseCode();
                // A 401 becomes a sentinel rather than being read, so onPostExecute can show a
                // fixed message without parsing.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    return "auth_incorrect";
                InputStream inputStream;
                // Error statuses are read through getErrorStream because getInputStream throws for
                // them, which would turn a server's JSON error into a null result.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
                    inputStream = conn.getInputStream();
                else
                    inputStream = conn.getErrorStream();
                // getErrorStream returns null when the server sent no body; that is reported like
                // a failed connection.
                if (inputStream == null)
                    return null;
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which leaves JSON meaning unchanged.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // An empty body becomes null so onPostExecute treats it as a network failure.
                return stringBuilder.length() == 0 ? null : stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            spinner.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(LoginActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                return;
            }
            // Checked before parsing, since the sentinel is not JSON.
            if ("auth_incorrect".equals(response)) {
                Toast.makeText(LoginActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();
                return;
            }

            // status stays empty when the body is not JSON or lacks "status", which leads to the
            // final else; json is therefore non-null in the SUCCESS and FAIL branches.
            String status = "";
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                status = json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (status.equals("SUCCESS")) {
                try {
                    // Singleton is written first and then copied to prefs, so both hold the same
                    // pair; if "jti" is missing, the new token is already in Singleton but nothing
                    // is saved.
                    JSONObject data = json.getJSONObject("data");
                    Singleton.getInstance().token = data.getString("token");
                    Singleton.getInstance().jti = data.getString("jti");

                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("jti", Singleton.getInstance().jti);
                    editor.putString("token", Singleton.getInstance().token);
                    editor.putBoolean("login", true);
                    // apply writes in the background; ChooseActivity uses the in-memory Singleton
                    // at once.
                    editor.apply();

                    startActivity(new Intent(LoginActivity.this, ChooseActivity.class));
                    finish();
                } catch (JSONException e) {
                    Toast.makeText(LoginActivity.this, "Incorrect data structure", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (status.equals("FAIL")) {
                try {
                    // A FAIL body is expected to carry a user-facing "message"; without one the
                    // generic text is shown.
                    Toast.makeText(LoginActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(LoginActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(LoginActivity.this, "We cannot process your request", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
