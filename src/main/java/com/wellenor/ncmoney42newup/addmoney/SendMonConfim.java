/*
 * Confirms a mobile-banking transfer whose amount, recipient number, operator and payment type
 * arrive in static fields set before this screen opens. A tap on the confirm card compares the
 * typed PIN with the saved one. On a match it disables the card, builds a transaction id and calls
 * withdraw. withdraw asks the server to debit the user, and only its exact success reply leads on
 * to sendData, which records the transfer, and to sendNotification. sendData's reply fills
 * SuccessAddMoney's static fields and opens that receipt, and all three requests share one Volley
 * queue that is stopped in onDestroy.
 */
package com.wellenor.ncmoney42newup.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney42newup.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SendMonConfim extends AppCompatActivity {
    TextView titletext;
    TextView amountText;
    TextView reciverNumber;
    CardView confirmButton;
    EditText edPin;
    SharedPreferences sharedPreferences;
    /**
     * These are read in onCreate and again on confirm. oparator defaults to the empty string and
     * the others to null, which string concatenation shows as "null".
     */
    public static String amount,mobNum,oparator = "",trType;
    TextView nextButtonText;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mon_confim);
        requestQueue = Volley.newRequestQueue(this);

        // The preferences file name is the resource id number turned into text, not the app name
        // string. SuccessAddMoney opens the same file with the same expression, and this screen
        // reads the lan, pin, number and name keys from it.
        sharedPreferences = getSharedPreferences(""+R.string.app_name, MODE_PRIVATE);
        titletext = findViewById(R.id.titletext);
        nextButtonText = findViewById(R.id.nextButtonText);
        amountText = findViewById(R.id.amountText);
        reciverNumber = findViewById(R.id.reciverNumber);
        edPin = findViewById(R.id.edPin);

        // Any value other than "eng", including a missing key, picks the Bangla labels.
        if (sharedPreferences.getString("lan","").equals("eng")){

            titletext.setText("SEND MONEY");
            amountText.setText("Amount: "+amount);
            reciverNumber.setText("Reciver Number: "+mobNum);
            edPin.setHint("Enter Pin");
            nextButtonText.setText("Confirm");
        }else {

            titletext.setText("সেন্ড মোনি");
            amountText.setText("টাকার পরিমাণঃ "+amount);
            reciverNumber.setText("রিসিভার নাম্বারঃ "+mobNum);
            edPin.setHint("পিন নাম্বার");
            nextButtonText.setText("কনফার্ম করুন");
        }

        confirmButton = findViewById(R.id.confirmButton);


        confirmButton.setOnClickListener(view -> {
            String pin = edPin.getText().toString().trim();
            // An empty PIN, or one that differs from the saved PIN, does nothing and shows no
            // message. With no saved pin the default is empty, so a non-empty typed PIN can never
            // match it.
            if (!pin.isEmpty()) {
                String storedPin = sharedPreferences.getString("pin", ""); // Retrieve saved pin
                if (pin.equals(storedPin)) {
                    // Off until the withdrawal fails, so a second tap cannot withdraw twice.
                    confirmButton.setClickable(false);

                    // A UUID without dashes is 32 hex digits, of which the first 12 are kept and
                    // upper-cased, so a UUID starting a1b2c3d4-e5f6 gives A1B2C3D4E5F6.
                    String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                    // The saved number is sent as the user id, mobNum as the recipient and trType
                    // as the payment type. The same trxId is later recorded and shown on the
                    // receipt.
                    withdraw(sharedPreferences.getString("number",""),amount,oparator,mobNum,trType,trxId);

                }
            }
        });

    }
    /**
     * The first parameter receives the user's own number from withdraw, not the static recipient
     * field it shadows; recNumber is the recipient.
     */
    private void sendData(String mobNum,String oparator,String recNumber,String totalAmount,String paymenttype,String trxId) {

        String url = getString(R.string.MAIN_URL) + "TAkaPay/Withdraw/insertData.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();

        String myName = sharedPreferences.getString("name","");

        // The time is captured once so the posted date and the receipt date are the same instant.
        // The UTC ZonedDateTime text is ISO-8601 with a Z offset, which SuccessAddMoney reads back
        // with ZonedDateTime.parse.
        String isoTime = ZonedDateTime.now(ZoneOffset.UTC).toString();



        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // This runs for any successful HTTP reply, without checking the body.
                        // "withmb" selects the SuccessAddMoney branch that hides both operator
                        // rows and shows the operator name in the country row.
                        SuccessAddMoney.TYPE = "withmb";
                        SuccessAddMoney.countryTexts = oparator;
                        SuccessAddMoney.amountTexts = totalAmount;
                        SuccessAddMoney.mobNumTexts = recNumber;
                        SuccessAddMoney.trxIds = trxId;
                        SuccessAddMoney.dates = isoTime;
                        startActivity(new Intent(SendMonConfim.this,SuccessAddMoney.class));

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The confirm card is not re-enabled on this path; only withdraw's failure
                // branches turn it back on.
                progressDialog.dismiss();
                Toast.makeText(SendMonConfim.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("recNum", recNumber);
                params.put("paymentType", paymenttype);
                params.put("oparator", oparator);
                params.put("totalAmount", totalAmount);
                params.put("date", isoTime);
                params.put("trxId", trxId);
                params.put("myName", myName);
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }


    private void withdraw(String userId,String amount,String oparator,String recNumber,String paymenttype,String trxId) {
        String url = getString(R.string.MAIN_URL) + "TAkaPay/Calculation/withdraw.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                // The comparison is exact and case-sensitive over the whole body, so extra
                // whitespace or any other text takes the else branch.
                if (response.equals("Withdraw successful!")){

                    // sendData and sendNotification queue separate requests, so the record and the
                    // notification are sent independently and neither waits for the other.
                    sendData(userId,oparator,recNumber,amount,paymenttype,trxId);
                    // The notification body carries the operator, recipient, amount, the
                    // requesting user's number and the saved name.
                    sendNotification("মোবাইল ব্যাংক ট্রান্সফার","অপারেটরঃ "+oparator+"\nনাম্বারঃ "+recNumber+"\nটাকাঃ "+
                            amount+"\nযে  রিকোয়েস্ট করেছেঃ "+userId+"\nইউজারের নামঃ "+sharedPreferences.getString("name",""),getApplicationContext());
                    Toast.makeText(SendMonConfim.this, response, Toast.LENGTH_SHORT).show();
                    Log.d("VolleyResponse", "Response: " + response);
                }else {

                    // Every reply other than the success text is reported as insufficient balance
                    // and lets the user tap again.
                    confirmButton.setClickable(true);
                    Toast.makeText(SendMonConfim.this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle the error response here
                Log.e("VolleyError", "Error: " + error.toString());
                confirmButton.setClickable(true);
                Toast.makeText(SendMonConfim.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("amount", amount);
                return params;
            }
        };

        // Add request to the RequestQueue
        requestQueue.add(stringRequest);
    }

    /**
     * The outcome is only logged, so a failed notification does not change what the user sees.
     */
    public void sendNotification(String title, String body, Context context) {
        String url = getString(R.string.MAIN_URL) + "TAkaPay/Firebase/firebase.php";

        // Create a StringRequest
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Handle successful response
            Log.d("Notification", "Notification sent successfully.");
        }, error -> {
            // Handle errors
            Log.e("Notification Error", error.toString());
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title); // Use input title
                params.put("body", body);   // Use input body
                return params;
            }
        };

        // Add request to the queue
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the shared queue's dispatchers means requests still waiting in it are not sent
        // after the screen is gone.
        requestQueue.stop();
    }

}
