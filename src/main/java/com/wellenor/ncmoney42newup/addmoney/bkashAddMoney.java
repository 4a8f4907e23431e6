/*
 * Shows how to pay by mobile transfer, with the amount and receiving number taken from two static
 * fields and highlighted through HTML font tags. The copy card puts the number on the clipboard.
 * The confirm card only checks that a transaction id was typed, marking the field with an error
 * when it is empty.
 */
package com.wellenor.ncmoney42newup.addmoney;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.wellenor.ncmoney42newup.R;

public class bkashAddMoney extends AppCompatActivity {
    EditText edTrxId;
    TextView text1,text2,text3,text5;
    TextView tvAmount;
    CardView copyButton,confirmButton;
    /**
     * These are read once in onCreate, so a caller must set them before starting the screen to
     * show other values.
     */
    public static String amountString = "775";
    public static String numberSting = "014444444";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkash_add_money);

        edTrxId = findViewById(R.id.edTrxId);
        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = findViewById(R.id.text3);
        text5 = findViewById(R.id.text5);
        copyButton = findViewById(R.id.copyButton);
        confirmButton = findViewById(R.id.confirmButton);
        tvAmount = findViewById(R.id.tvAmount);

        tvAmount.setText("৳ " + amountString);

        String numberText = "➤ প্রাপক নম্বর হিসেবে এই নম্বরটি লিখুনঃ  <font color='#FFEB3B'> " + numberSting + "</font> এ ক্লিক করুন";
        // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24.
        text2.setText(Html.fromHtml(numberText, Html.FROM_HTML_MODE_LEGACY));

        String amountText = "➤ টাকার পরিমানঃ  <font color='#FFEB3B'> " + amountString + "</font>";
        text3.setText(Html.fromHtml(amountText, Html.FROM_HTML_MODE_LEGACY));

        copyButton.setOnClickListener(view -> {

            // The pattern escapes both pipes, so it splits on the literal two-character separator.
            // The full string, not a piece of it, is what gets copied.
            String[] mobOp = numberSting.split("\\|\\|");

            if (mobOp.length >= 1) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", numberSting);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(bkashAddMoney.this, "কপি করা হয়েছে " + numberSting, Toast.LENGTH_SHORT).show();

            }

        });


        confirmButton.setOnClickListener(view -> {

            // Only the empty case is handled here; a filled-in id gets no further action in this
            // listener.
            if (edTrxId.getText().toString().isEmpty()){

                edTrxId.setError("ট্রানজেকশন আইডি দিন");

            }

        });


    }
}
