/*
 * Shows the receipt after a transaction and can save it as a PDF. The caller fills the static
 * fields and TYPE before starting it. TYPE picks one of five label sets and which rows to hide,
 * and any other TYPE falls back to Intent extras plus the saved number. Each branch converts the
 * ISO date text into the device's time zone for display. Back and the home card both restart
 * MainActivity and finish every activity in the task, and the download card renders mainLayout
 * into a one-page PDF in Downloads.
 */
package com.wellenor.ncmoney42newup.addmoney;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class SuccessAddMoney extends AppCompatActivity {

    TextView countryText,amountText,mobNumText,operText,operNum,date,trxId,title;
    CardView homeButton;
    SharedPreferences sharedPreferences;
    LinearLayout mainLayout;
    CardView downloadButton;
    /**
     * These statics outlive the activity and are never reset here, so a launch that leaves TYPE
     * unchanged reuses the previous caller's values.
     */
    public static String TYPE = "";
    public static String countryTexts = "";
    public static String amountTexts = "";
    public static String mobNumTexts = "";
    public static String operTexts = "";
    public static String operNums = "";
    public static String trxIds = "";
    public static String dates = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_add_money);

        // This uses the same file name expression as SendMonConfim, the resource id number as
        // text, so both screens read the same number key.
        sharedPreferences = getSharedPreferences(""+R.string.app_name, MODE_PRIVATE);

        mainLayout = findViewById(R.id.mainLayout);
        downloadButton = findViewById(R.id.downloadButton);
        countryText = findViewById(R.id.countryText);
        amountText = findViewById(R.id.amountText);
        mobNumText = findViewById(R.id.mobNumText);
        operText = findViewById(R.id.operText);
        operNum = findViewById(R.id.operNum);
        date = findViewById(R.id.date);
        trxId = findViewById(R.id.trxId);
        title = findViewById(R.id.title);
        homeButton = findViewById(R.id.homeButton);


        // The callback is enabled from the start, so system back never just pops this screen to
        // the one below. finishAffinity closes this activity and those under it in the task after
        // MainActivity starts.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(SuccessAddMoney.this,MainActivity.class));
                finishAffinity();
            }
        });

        homeButton.setOnClickListener(view -> {

            startActivity(new Intent(this,MainActivity.class));
            finishAffinity();

        });

       // Every branch builds each line as a string-resource label followed by the value, and the
       // bank branch fills all six rows.
       if (TYPE.equals("bank")){


           countryText.setText(getString(R.string.t1_bank)+countryTexts);
           amountText.setText(getString(R.string.t2_bank)+amountTexts);
           mobNumText.setText(getString(R.string.t3_bank)+mobNumTexts);
           operNum.setText(getString(R.string.t4_bank)+operNums);
           trxId.setText(getString(R.string.t5_bank)+trxIds);
           operText.setText(getString(R.string.t6_bank)+operTexts);
           // dates must be zoned ISO-8601 text, such as the UTC value SendMonConfim produces; the
           // default empty string makes parse throw DateTimeParseException.
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           // The format is a two-digit day, short month name, four-digit year and 12-hour time
           // with an AM/PM marker. Month names and the marker follow the default locale.
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);

       }else if (TYPE.equals("withbank")){


           countryText.setText(getString(R.string.t1_withbank)+countryTexts);
           amountText.setText(getString(R.string.t2_withbank)+amountTexts);
           mobNumText.setText(getString(R.string.t3_withbank)+mobNumTexts);
           operNum.setText(getString(R.string.t4_withbank)+operNums);
           trxId.setText(getString(R.string.t5_withbank)+trxIds);
           // The withdraw-to-bank receipt has no operator row and puts its heading into title
           // instead.
           operText.setVisibility(View.GONE);
           title.setText(getString(R.string.t6_withbank));
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);

       }else if (TYPE.equals("withmb")){

           // This is SendMonConfim's mobile-banking branch: the country row holds the operator,
           // and both operator rows are hidden.
           countryText.setText(getString(R.string.t1_withmb)+countryTexts);
           amountText.setText(getString(R.string.t2_withmb)+amountTexts);
           mobNumText.setText(getString(R.string.t3_withmb)+mobNumTexts);
           operNum.setVisibility(View.GONE);
           trxId.setText(getString(R.string.t4_withmb)+trxIds);
           operText.setVisibility(View.GONE);
           title.setText(getString(R.string.t5_withmb));
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);

       }else if (TYPE.equals("paybill")){

           // The pay-bill receipt has the same rows as withmb, with its own labels.
           countryText.setText(getString(R.string.t1_pay)+countryTexts);
           amountText.setText(getString(R.string.t2_pay)+amountTexts);
           mobNumText.setText(getString(R.string.t3_pay)+mobNumTexts);
           operNum.setVisibility(View.GONE);
           trxId.setText(getString(R.string.t4_pay)+trxIds);
           operText.setVisibility(View.GONE);
           title.setText(getString(R.string.t5_pay));
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);

       } else if (TYPE.equals("recharge")) {

           countryText.setText(getString(R.string.t1_rech)+countryTexts);
           amountText.setText(getString(R.string.t2_rech)+amountTexts);
           // Recharge also hides the mobile-number row, leaving only country, amount, transaction
           // id and date.
           mobNumText.setVisibility(View.GONE);
           operNum.setVisibility(View.GONE);
           trxId.setText(getString(R.string.t3_rech)+trxIds);
           operText.setVisibility(View.GONE);
           title.setText(getString(R.string.t4_rech));
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);

       }else {
           // This is the fallback for any other TYPE, including the empty default. Values come
           // from the Intent extras country, amount, oparNum, trxId, oparator and date, and the
           // number row uses the saved number.
           countryText.setText(getString(R.string.t1_else)+getIntent().getStringExtra("country"));
           amountText.setText(getString(R.string.t2_else)+getIntent().getStringExtra("amount"));
           mobNumText.setText(getString(R.string.t3_else)+sharedPreferences.getString("number",""));
           operNum.setText(getString(R.string.t4_else)+getIntent().getStringExtra("oparNum"));
           trxId.setText(getString(R.string.t5_else)+getIntent().getStringExtra("trxId"));
           // The oparator extra must be present, since equals is called on it. A value other than
           // the three handled names leaves operText as the layout defines it.
           String operator = getIntent().getStringExtra("oparator");

           if (operator.equals("bkash")) {
               operText.setText(getString(R.string.t6_else));
           }

           if (operator.equals("nagad")) {
               operText.setText(getString(R.string.t7_else));
           }

           if (operator.equals("rocket")) {
               operText.setText(getString(R.string.t8_else));
           }

           // The date extra must be zoned ISO-8601 text, as in the other branches.
           ZonedDateTime zonedDateTime = ZonedDateTime.parse(getIntent().getStringExtra("date"));
           ZonedDateTime localTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
           DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
           String formattedDate = localTime.format(formatter);
           date.setText(getString(R.string.date) + formattedDate);



       }

       downloadButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               checkAndSavePdf(mainLayout);
           }
       });

    }

    /**
     * From API 29 the MediaStore path needs no storage permission. Below that, without
     * WRITE_EXTERNAL_STORAGE, this only requests the permission with code 100, and the save waits
     * for onRequestPermissionsResult.
     */
    private void checkAndSavePdf(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ (API 29 and above)
            savePdf(view);
        } else {
            // Android 9 and below (API 28 and lower)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                // Permission already granted, save PDF
                savePdf(view);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty results array, which Android returns when the request is interrupted,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, save PDF
                savePdf(findViewById(R.id.mainLayout));
            } else {
                Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void savePdf(View view) {
        PdfDocument pdfDocument = new PdfDocument();

        // The page size equals the view's current pixel width and height, so the view must already
        // be laid out. Drawing it onto the page canvas copies the receipt as it looks on screen.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(view.getWidth(), view.getHeight(), 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);

        view.draw(page.getCanvas());
        pdfDocument.finishPage(page);

        // The millisecond timestamp keeps file names from clashing when the receipt is saved more
        // than once.
        String fileName = "saved_page_" + System.currentTimeMillis() + ".pdf";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // RELATIVE_PATH puts the file in the shared Downloads folder, and insert returns the
            // content Uri that the stream below writes to.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            // try-with-resources closes the stream even when writeTo throws. Errors are reported
            // with a toast, and the method carries on to close the document.
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                pdfDocument.writeTo(outputStream);
                Toast.makeText(this, "PDF saved to Downloads", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Legacy storage
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // This uses the same request code as checkAndSavePdf, so a grant re-enters savePdf
                // from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }

            // The legacy path writes straight to the public Downloads directory with a plain file
            // stream.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir, fileName);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                pdfDocument.writeTo(outputStream);
                Toast.makeText(this, "PDF saved to Downloads", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // The document is released after either branch has written it.
        pdfDocument.close();
    }



    void success()
    {

    }

}
