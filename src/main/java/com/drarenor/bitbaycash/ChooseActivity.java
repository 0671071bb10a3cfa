/*
 * Loads the user's balances and sell limits for each currency from the voucher hub, lets the user
 * pick a currency and type a whole-number voucher amount, and passes the checked choice to
 * ConfirmActivity through Singleton. GetCurrencyListFromServer starts in onCreate. Its
 * onPostExecute stores four parallel lists in Singleton and calls refresh_spinner. The spinner's
 * selection listener then turns the chosen index into the available, minimum and maximum amounts
 * that the create button checks against. The logout button runs SendDataToServer, which sends a
 * DELETE for the token's jti, then clears the saved credentials and opens LoginActivity whatever
 * the reply; a 401 on the balance request clears the same credentials.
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
import android.widget.TextView;
import android.widget.Toast;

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

public class ChooseActivity extends AppCompatActivity {

    private TextView availableTxt;

    private EditText amountTxt;
    private Spinner currencySpn;

    /**
     * These four lists are parallel: index i of each describes the same entry from the server's
     * data array, so refresh_spinner can use the spinner position as an index into all of them.
     */
    private List<String> voucherCurrencyList;
    private List<String> balanceList;
    private List<String> minSellList;
    private List<String> maxSellList;

    /**
     * These are whole units, not hundredths, and are set only by the spinner's selection listener.
     * Until then all three are 0, so any amount of 1 or more fails the available-amount check.
     */
    private long minSell_amount;
    private long maxSell_amount;
    private long available_amount;

    /**
     * Stays null until a spinner item is selected.
     */
    private String voucherCurrency;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        // The task can start before the views below are looked up because onPostExecute runs on
        // the main thread, which is still busy in onCreate, so currencySpn and availableTxt are
        // assigned by the time refresh_spinner uses them.
        new GetCurrencyListFromServer().execute();

        currencySpn = findViewById(R.id.currencySpn);
        availableTxt = findViewById(R.id.availableTxt);

        amountTxt = findViewById(R.id.amountTxt);

        Button createBtn = findViewById(R.id.createBtn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure shows its message. isNumeric comes
                // before every Integer.parseInt below, so those calls cannot throw. Example with
                // available 3 and minimum 2: "abc" fails as non-integer, "5" fails the available
                // check, "0" passes that check and fails the minimum-of-1 check, and "1" fails the
                // minimum check.
                if(amountTxt.getText().toString().isEmpty()) {
                    Toast.makeText(ChooseActivity.this, "Please input Voucher Amount", Toast.LENGTH_SHORT).show();
                } else if(!isNumeric(amountTxt.getText().toString())) {
                    Toast.makeText(ChooseActivity.this, "Voucher Amount have to be integer value", Toast.LENGTH_SHORT).show();
                } else if( Integer.parseInt(amountTxt.getText().toString()) > available_amount) {
                    Toast.makeText(ChooseActivity.this, "Voucher Amount have to be smaller than available amount", Toast.LENGTH_SHORT).show();
                } else if(Integer.parseInt(amountTxt.getText().toString()) < 1) {
                    Toast.makeText(ChooseActivity.this, "Voucher Amount have to have a minimum value of 1", Toast.LENGTH_SHORT).show();
                } else if(Integer.parseInt(amountTxt.getText().toString()) < minSell_amount) {
                    Toast.makeText(ChooseActivity.this, "Voucher amount is too low. Minimum amount is " + minSell_amount, Toast.LENGTH_SHORT).show();
                } else if(Integer.parseInt(amountTxt.getText().toString()) > maxSell_amount) {
                    Toast.makeText(ChooseActivity.this, "Voucher amount is too high. Maximum amount is " + maxSell_amount, Toast.LENGTH_SHORT).show();
                } else {
                    // Parsing and re-concatenating normalises the text, so "007" is stored as "7".
                    // finish() removes this screen, so going back from ConfirmActivity does not
                    // return here.
                    Singleton.getInstance().voucherCurrency = voucherCurrency;
                    Singleton.getInstance().voucherAmount = Integer.parseInt(amountTxt.getText().toString()) + "";
                    Intent intent = new Intent(ChooseActivity.this, ConfirmActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Button logoutBtn = findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar stays visible until SendDataToServer's onPostExecute hides it.
                spinner.setVisibility(View.VISIBLE);
                new SendDataToServer().execute();
            }
        });
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign, so "-5" returns true
     * and is rejected later by the minimum-of-1 check. Decimals and values outside the int range,
     * such as "2147483648", return false. Null returns false through the catch.
     */
    public static boolean isNumeric(String strNum) {
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException | NullPointerException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Reads the lists Singleton holds at call time, so it must run after GetCurrencyListFromServer
     * has stored them. An empty list gives an empty spinner, no selection, and amounts left at 0.
     */
    void refresh_spinner(){
        voucherCurrencyList = Singleton.getInstance().voucherCurrencyList;
        balanceList = Singleton.getInstance().balanceList;
        minSellList = Singleton.getInstance().minSellList;
        maxSellList = Singleton.getInstance().maxSellList;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, voucherCurrencyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpn.setAdapter(adapter);

        currencySpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                voucherCurrency = parent.getItemAtPosition(position).toString();
                // Amounts arrive as integer strings in hundredths and are truncated to whole
                // units, e.g. "12345" becomes 123; only the minimum is rounded up, so "150"
                // becomes 2. A non-integer string throws NumberFormatException here.
                available_amount = Long.parseLong(balanceList.get(position)) / 100;
                minSell_amount = (Long.parseLong(minSellList.get(position)) + 99) / 100;

                // "null" from the server means there is no upper limit
                if (maxSellList.get(position).equals("null")) {
                    maxSell_amount = Long.MAX_VALUE;
                } else {
                    maxSell_amount = Long.parseLong(maxSellList.get(position)) / 100;
                }

                // The label shows the truncated whole-unit balance; for example, a balance string
                // of "12345" with currency EUR displays "123 EUR".
                availableTxt.setText(String.valueOf(available_amount) + " " + voucherCurrency);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fetches the balance list with a GET request. The conn and url fields are reassigned on each
     * run of doInBackground.
     */
    class GetCurrencyListFromServer extends AsyncTask<Void, Void, String> {

        HttpURLConnection conn = null;
        URL url = null;

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            try {
                url = new URL(Singleton.getInstance().voucherHubUrl + "/v1/user/balances");
                conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 3 seconds and the connect timeout is 30 seconds.
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(30000);
                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);
                conn.setRequestMethod("GET");

                // The body of a 200 response is returned as text, with lines joined without
                // separators. A 401 returns the sentinel "auth_incorrect". Any other status or an
                // IOException returns null, and onPostExecute then does nothing further.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                }else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ){
                    result = "auth_incorrect";
                }else{
                    result = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            finally{
                conn.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // On a null result the progress bar is hidden and nothing else happens, so the spinner
            // stays empty.
            spinner.setVisibility(View.GONE);
            if (s == null) {
                return;
            }
            String status = "";
            JSONObject responseObject = null;
            // The sentinel is checked before JSON parsing. The same three preference keys are
            // cleared as on logout, so LoginActivity starts without the stored jti and token.
            if(s.equals("auth_incorrect")) {
                Toast.makeText(ChooseActivity.this, "Authorization data is incorrect", Toast.LENGTH_SHORT).show();
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("jti", "");
                editor.putString("token", "");
                editor.putBoolean("login", false);
                editor.apply();
                Intent intent = new Intent(ChooseActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                // Malformed JSON or a missing "status" key leaves status as "", and any status
                // other than "SUCCESS" ends the method without a message.
                try {
                    responseObject = new JSONObject(s);
                    status = responseObject.getString("status");
                }
                catch (JSONException e) {
                    status = "";
                    e.printStackTrace();
                }
            }

            if(status.equals("SUCCESS")) {
                try {
                    // Entries are collected into temporary lists and copied into Singleton only
                    // after the whole loop succeeds. If an entry lacks one of the four keys,
                    // getString throws, the message is shown as a toast, and the Singleton lists
                    // keep their previous values. With Android's org.json, a JSON null in
                    // maxSellAmount comes back as the string "null", which refresh_spinner treats
                    // as no maximum.
                    JSONArray dataArray = responseObject.getJSONArray("data");
                    List<String> tmpCurrencyList = new ArrayList<>();
                    List<String> tmpBalanceList = new ArrayList<>();
                    List<String> tmpminSellList = new ArrayList<>();
                    List<String> tmpmaxSellList = new ArrayList<>();

                    for(int i = 0; i < dataArray.length(); i++) {
                        JSONObject temp = (JSONObject)dataArray.get(i);
                        String tmpCurrency = temp.getString("currency");
                        String tmpBalance = temp.getString("availableBalance");
                        String tmpminSell = temp.getString("minSellAmount");
                        String tmpMaxSell = temp.getString("maxSellAmount");
                        tmpCurrencyList.add(tmpCurrency);
                        tmpBalanceList.add(tmpBalance);
                        tmpminSellList.add(tmpminSell);
                        tmpmaxSellList.add(tmpMaxSell);
                    }
                    Singleton.getInstance().voucherCurrencyList = tmpCurrencyList;
                    Singleton.getInstance().balanceList = tmpBalanceList;
                    Singleton.getInstance().minSellList = tmpminSellList;
                    Singleton.getInstance().maxSellList = tmpmaxSellList;
                    Singleton.getInstance().languageNameList = new ArrayList<>();

                    refresh_spinner();
                } catch (JSONException e) {
                    Toast.makeText(ChooseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a DELETE for the current jti, with the bearer token, to end the session on the server.
     */
    class SendDataToServer extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            URL url = null;
            String result = null;
            try {
                url = new URL(Singleton.getInstance().voucherHubUrl + "/v1/token/jti/" + Singleton.getInstance().jti);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(30000);

                conn.setRequestProperty("Authorization", "bearer " + Singleton.getInstance().token);
                conn.setRequestMethod("DELETE");

                // A 200 response returns its body, any other status returns "unsuccessful", and an
                // IOException returns null. onPostExecute ignores all three outcomes.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                }else{
                    result = "unsuccessful";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            finally{
                conn.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // Local logout does not depend on the server result: the stored jti and token are
            // emptied, login is set to false, and LoginActivity replaces this screen even when the
            // DELETE failed.
            spinner.setVisibility(View.GONE);
            SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("jti", "");
            editor.putString("token", "");
            editor.putBoolean("login", false);
            editor.apply();

            Intent intent = new Intent(ChooseActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
