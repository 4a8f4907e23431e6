/*
 * Lets the user add money through a mobile-banking operator. It shows the operator's icon and one
 * to three receiving numbers that can be copied, loads today's exchange rate for the saved
 * country, and converts a typed amount into taka plus a percentage bonus. onCreate wires the views
 * and starts getData, which fills exRate; the amount watcher reads exRate and the static intensive
 * to fill the receive field. The confirm button hands that figure to confirm, which calls
 * sendData, and sendData's reply triggers success and sendNotification. All three network methods
 * use the requestQueue that getData creates, so getData must run before the others.
 */
package com.wellenor.ncmoney42newup.addmoney;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.activities.MainActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileBankAddMoney extends AppCompatActivity {
    CardView confirmButton,promoUseButton;
    TextView sendingText,countryQeustion,nextButtonText,titletext;
    ImageView iconImage;
    EditText edNumber,edInsertAmount;
SharedPreferences sharedPreferences;
    TextView todayRateText,sendingAmount,rateText,edNum1,edNum2,edNum3,edReceiveAmount;
ImageView num1copy,num2Copy,num3Copy;
/**
 * Starts at 1, so until the rate arrives, or if no entry matches the saved country, a typed amount
 * passes through unconverted.
 */
float exRate=1f;
RequestQueue requestQueue;
/**
 * Parsed as a percentage added on top of the converted amount; being static, one value is shared
 * by every instance of this screen.
 */
public  static  String intensive="0.0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_bank_add_money);
        // R.string.app_name is an int, so the file name is that resource id written as decimal
        // digits, not the app's name text; any other reader of these preferences must build the
        // name the same way.
        sharedPreferences =getSharedPreferences(R.string.app_name+"",MODE_PRIVATE);
        iconImage=findViewById(R.id.iconImage);
        confirmButton=findViewById(R.id.confirmButton);
        edNum1=findViewById(R.id.edNum1);
        edNum2=findViewById(R.id.edNum2);
        edNum3=findViewById(R.id.edNum3);
        num1copy=findViewById(R.id.num1copy);
        num2Copy=findViewById(R.id.num2Copy);
        num3Copy=findViewById(R.id.num3Copy);
        titletext=findViewById(R.id.titletext);
        nextButtonText=findViewById(R.id.nextButtonText);
        todayRateText=findViewById(R.id.todayRateText);
        sendingAmount=findViewById(R.id.sendingAmount);
        rateText=findViewById(R.id.rateText);
        edReceiveAmount=findViewById(R.id.edReceiveAmount);
        edInsertAmount=findViewById(R.id.edInsertAmount);
        // The rate loads asynchronously; an amount typed before it arrives is only recomputed on
        // the next edit.
        getData();

        confirmButton.setOnClickListener(v->{
            // Twelve uppercase hex characters taken from a random UUID with its dashes removed; a
            // new id is made on each tap, so every confirm dialog carries its own.
            String trxId=UUID.randomUUID().toString().replace("-","").substring(0,12).toUpperCase();
            // sendData stamps the request with java.time, which the platform provides only from
            // API 26 (O), so older devices never reach confirm.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

                // A text that is no number leaves "0.00" there, with no "৳ " amount to split off.
                if (edInsertAmount.getText().toString().isEmpty() || !edReceiveAmount.getText().toString().contains(" ")){

                }else {

                    // For a receive text of "৳ 153.0", splitting on the space gives "৳" and
                    // "153.0", and the second part becomes the dialog's amount.
                    confirm(trxId,edReceiveAmount.getText().toString().trim().split(" ")[1]);
                }
            }
        });
        // The "oprator" and "number" extras must both be present, because a missing extra is null
        // and calling equals or split on it throws.
        if (getIntent().getStringExtra("oprator").equals("bkash")){
            iconImage.setImageResource(R.drawable.bkash);
        }else   if (getIntent().getStringExtra("oprator").equals("nagad")){
            iconImage.setImageResource(R.drawable.nagad2);
        }else {
            iconImage.setImageResource(R.drawable.rocket2);
        }

        // The number extra holds up to three numbers joined by "||" (escaped because split takes a
        // regex); for "A||B||C" all three rows show, for "A||B" the third row and its copy icon
        // are hidden, and for a single number only the first row stays.
        if (getIntent().getStringExtra("number").split("\\|\\|").length >= 3){

            edNum1.setText(getIntent().getStringExtra("number").trim().split("\\|\\|")[0].trim());
            edNum2.setText(getIntent().getStringExtra("number").trim().split("\\|\\|")[1]);
            edNum3.setText(getIntent().getStringExtra("number").split("\\|\\|")[2]);

        }else if (getIntent().getStringExtra("number").split("\\|\\|").length == 2){

            edNum1.setText(getIntent().getStringExtra("number").split("\\|\\|")[0]);
            edNum2.setText(getIntent().getStringExtra("number").split("\\|\\|")[1]);
            edNum3.setVisibility(View.GONE);
            num3Copy.setVisibility(View.GONE);

        }else {
            edNum1.setText(getIntent().getStringExtra("number"));
            edNum2.setVisibility(View.GONE);
            edNum3.setVisibility(View.GONE);num2Copy.setVisibility(View.GONE);num3Copy.setVisibility(View.GONE);
        }
        num1copy.setOnClickListener(v->{
            if (sharedPreferences.getString("number","").split("\\|\\|").length >= 1){
                String sendNum=edNum1.getText().toString().trim();
                // Puts the shown number on the system clipboard as plain text and confirms with a
                // toast.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", sendNum);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(this, "কপি করা হয়েছে "+sendNum, Toast.LENGTH_SHORT).show();
            }
        });num2Copy.setOnClickListener(v->{
            Toast.makeText(this, "456", Toast.LENGTH_SHORT).show();
            // Copies only when the extra has a second part, matching the rows left visible in
            // onCreate.
            if (getIntent().getStringExtra("number").split("\\|\\|").length >= 2){
                String sendNum=edNum2.getText().toString().trim();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", sendNum);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(this, "কপি করা হয়েছে "+sendNum, Toast.LENGTH_SHORT).show();
            }
        });
        num3Copy.setOnClickListener(v->{
            // Likewise requires a third part, which is the only case where the third row is shown.
            if (getIntent().getStringExtra("number").split("\\|\\|").length >= 3){
                String sendNum=edNum3.getText().toString().trim();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", sendNum);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(this, "কপি করা হয়েছে "+sendNum, Toast.LENGTH_SHORT).show();
            }
        });

        edInsertAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try{
                    // Example: with the text "100", exRate 1.5 and intensive "2.0", amount becomes
                    // 150 and appliedInt is 2/100*150+150 = 153, so the receive field reads "৳
                    // 153.0" and the sending field "৳ 150.0".
                    float amount=Float.parseFloat(charSequence.toString());
                    amount*=exRate;
                    float appliedInt=Float.parseFloat(intensive)/100*amount+amount;
                    edReceiveAmount.setText("৳ "+appliedInt);
                    sendingAmount.setText("৳ "+amount);
                }catch (NumberFormatException n){
                    edReceiveAmount.setText("0.00");
                    sendingAmount.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * Shows the completion dialog; its home button is the only way out that the dialog sets up.
     */
    void success(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.mob_addmon_success_lay, null);
        builder.setView(dialogView);

        AlertDialog confirmDialog = builder.create();
        CardView homeButton = dialogView.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(v -> {
            confirmDialog.dismiss();
            startActivity(new Intent(this, MainActivity.class));
            // Closes this activity and every activity below it in the task, so that Back from
            // MainActivity does not return to the add-money flow.
            finishAffinity();
        });
        confirmDialog.show();
    }

    private void getData() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        requestQueue = Volley.newRequestQueue(this);
        // Expects a JSON array of objects with counName, exRate and exhar fields.
        String url = getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/getExchange.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        progressDialog.dismiss();
                        String name;

                        // Every entry is checked, so if several match the saved country the last
                        // one's rate wins; an entry missing one of the three fields throws
                        // JSONException and is skipped.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);

                                name = jsonObject.getString("counName");
                                String rate = jsonObject.getString("exRate");
                                String country = jsonObject.getString("exhar");
                                // Both sides are trimmed, so stray spaces around the stored
                                // country or the server's exhar value do not stop a match.
                                if (sharedPreferences.getString("country","").trim().equals(country.trim())) {
                                  exRate=  Float.parseFloat(rate);
                                    todayRateText.setText(getString(R.string.t11_mobileaddmoney)+" ৳ "+rate+" "+getString(R.string.t12_mobileaddmoney)
                                    );
                                    rateText.setText("৳ "+rate);

                                }




                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                // Without today's rate no amount can be converted, so the screen closes.
                Toast.makeText(MobileBankAddMoney.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Posts the add-money request as form fields; name and pass are read from preferences when
     * Volley builds the body, not taken from the arguments.
     */
    private void sendData(String mobNum, String amount, String intensive, String myName, String senNum,
                          String payType,String trxid) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Captured once, when sendData runs; toString gives an ISO-8601 text ending in "Z" for
        // UTC.
        String utcTimestamp = ZonedDateTime.now(ZoneOffset.UTC).toString();

        String url = getString(R.string.MAIN_URL)+"TAkaPay/AddMoney/reqMbaddmon.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
// Any reply body counts as success: the success dialog is shown and a notification request
// follows, carrying the number and amount.
success();
                sendNotification("এড মানির জন্য রিকয়েস্ট করেছে",
                        "Number:"+mobNum+"\nAmount:"+amount);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(MobileBankAddMoney.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobNum", mobNum);
                params.put("amount", amount);
                params.put("intensive", intensive);
                params.put("myName", sharedPreferences.getString("name",""));
                params.put("senNum", senNum);
                params.put("payType", payType);
                params.put("trxId", trxid);

                params.put("date", utcTimestamp);
                params.put("pass", sharedPreferences.getString("pass",""));
                params.put("type", "insert");
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Posts a title and body to the notification endpoint through the shared requestQueue, and
     * toasts the "message" field of the JSON reply, or a parsing error if the reply is not JSON
     * with both status and message.
     */
    private void sendNotification(String title, String body) {
        // Prepare the URL for your PHP script
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";

        // Create a new StringRequest
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Parse the JSON response
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String status = jsonResponse.getString("status");
                    String message = jsonResponse.getString("message");

                    // Display the message to the user
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "JSON parsing error!", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle the error
                Toast.makeText(getApplicationContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };

        // Add the request to the RequestQueue
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so that queued requests are not processed after the
        // activity is gone.
        requestQueue.stop();
    }

    /**
     * Asks for a PIN before sending, showing the computed receive amount in an editable field so
     * the user can change it.
     */
    void confirm(String trxId,String receiveAmount){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.mob_addmon_succ_lay, null);
        builder.setView(dialogView);

        AlertDialog confirmDialog = builder.create();
        EditText edPin = dialogView.findViewById(R.id.edPin);
        EditText edAmount = dialogView.findViewById(R.id.edAmount);
        edAmount.setText(receiveAmount);
        LinearLayout cancelButton = dialogView.findViewById(R.id.cancel_button);
        LinearLayout confirmButton = dialogView.findViewById(R.id.successButton);
        cancelButton.setOnClickListener(v -> confirmDialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            String pin = edPin.getText().toString().trim();
            String amount = edAmount.getText().toString().trim();

            // The amount is checked first and then the PIN; either one being empty shows a toast
            // and returns, leaving the dialog open.
            if (amount.isEmpty()) {
                Toast.makeText(this, "টাকার পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            } else if (pin.isEmpty()) {
                Toast.makeText(this, "পিন নাম্বার দিন", Toast.LENGTH_SHORT).show();
                return;
            } else {

                // Passes the saved own number as mobNum, "0.00" as intensive, the typed PIN as
                // senNum and the operator extra as payType.
                sendData(sharedPreferences.getString("number",""),
                        amount,
                        "0.00",
                        sharedPreferences.getString("name",""),
                        pin,
                        getIntent().getStringExtra("oprator"),
                        trxId);

            }

            // Reached only after sendData has been called, so the dialog closes while the request
            // is still in flight.
            confirmDialog.dismiss();
        });
        confirmDialog.show();

    }
}
