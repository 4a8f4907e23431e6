/*
 * Robolectric tests of the SuccessAddMoney receipt screen. They check the labelled lines each
 * transaction kind shows, the PDF saved to Downloads, and the home and back buttons. Most cases go
 * through open, which writes the activity's static fields and starts it, and then read the text
 * views through assertLines. The last case instead leaves TYPE empty and passes its values as
 * Intent extras plus a stored preference. Around each test the default time zone is forced to
 * Asia/Dhaka, so the formatted date line is predictable.
 */
package com.wellenor.ncmoney42newup.addmoney;

import static com.wellenor.ncmoney42newup.TestSupport.context;
import static com.wellenor.ncmoney42newup.TestSupport.nextStarted;
import static com.wellenor.ncmoney42newup.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;
import com.wellenor.ncmoney42newup.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import pdf.ShadowPdfDocument;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class SuccessAddMoneyTest {
    // 15:06 UTC is 21:06 in Dhaka (UTC+6).
    static final String DATE = "2026-03-04T15:06:07.123456Z";
    /**
     * The same instant in 12-hour form; the seconds and the fraction of DATE are not part of the
     * expected text.
     */
    static final String LOCAL_DATE = "Date: 04 Mar 2026 09:06 PM";
    /**
     * Holds the JVM-wide default from before the switch, so tearDown can restore it and the Dhaka
     * zone does not leak into other test classes.
     */
    TimeZone zone;
    SuccessAddMoney activity;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Static fields outlive each activity, so this overwrites all eight before starting a fresh
     * one, then stores it in activity so that assertLines and the click tests read the newest
     * screen.
     */
    SuccessAddMoney open(String type) throws Exception {
        SuccessAddMoney.TYPE = type;
        SuccessAddMoney.countryTexts = "C";
        SuccessAddMoney.amountTexts = "500";
        SuccessAddMoney.mobNumTexts = "017";
        SuccessAddMoney.operTexts = "O";
        SuccessAddMoney.operNums = "N";
        SuccessAddMoney.trxIds = "T1";
        SuccessAddMoney.dates = DATE;
        activity = TestSupport.start(SuccessAddMoney.class);
        return activity;
    }

    /** Asserts the receipt's lines in layout order; null for a hidden line. */
    void assertLines(String title, String country, String amount, String mobNum, String operText, String operNum, String trxId) {
        // Parallel arrays: position i pairs a view id with its expected text. The date line is
        // always expected visible as LOCAL_DATE, so every case also checks the time-zone
        // conversion. For recharge, mobNum is null, so mobNumText must be GONE.
        int[] ids = {R.id.title, R.id.countryText, R.id.amountText, R.id.mobNumText, R.id.operText, R.id.operNum, R.id.trxId, R.id.date};
        String[] expected = {title, country, amount, mobNum, operText, operNum, trxId, LOCAL_DATE};
        for (int i = 0; i < ids.length; i++) {
            TextView line = activity.findViewById(ids[i]);
            if (expected[i] == null) {
                assertEquals(View.GONE, line.getVisibility());
            } else {
                assertEquals(View.VISIBLE, line.getVisibility());
                assertEquals(expected[i], line.getText().toString());
            }
        }
    }

    @Test
    public void eachKindShowsItsLabelledLines() throws Exception {
        // The same values appear under five types: countryTexts shows as "Country: C" for bank,
        // "Bank: C" for withbank and "Operator: C" for withmb. The type alone picks the labels and
        // hides the lines that are not used.
        open("bank");
        assertLines("Add Money Successful", "Country: C", "Amount: 500", "Mobile Number: 017", "Bank: O", "Bank Account: N", "Transaction ID: T1");
        open("withbank");
        assertLines("Bank Withdrawal", "Bank: C", "Amount: 500", "Account Number: 017", null, "Account Name: N", "Transaction ID: T1");
        open("withmb");
        assertLines("Mobile Banking Withdrawal", "Operator: C", "Amount: 500", "Receiver Number: 017", null, null, "Transaction ID: T1");
        open("paybill");
        assertLines("Bill Payment", "Biller: C", "Amount: 500", "Account Number: 017", null, null, "Transaction ID: T1");
        open("recharge");
        assertLines("Mobile Recharge", "Operator: C", "Amount: 500", null, null, null, "Transaction ID: T1");

        // With TYPE empty, the screen takes its values from Intent extras, and the mobile number
        // comes from the number preference; commit writes it before the start.
        SuccessAddMoney.TYPE = "";
        prefs().edit().putString("number", "01711111111").commit();
        String[][] operators = {{"bkash", "Operator: bKash"}, {"nagad", "Operator: Nagad"}, {"rocket", "Operator: Rocket"}};
        for (String[] operator : operators) {
            // The oparNum extra shows as Agent Number, and the lower-case oparator key shows as
            // its display name, for example bkash as bKash.
            activity = TestSupport.start(new Intent(context(), SuccessAddMoney.class).putExtra("country", "UK")
                    .putExtra("amount", "50").putExtra("oparNum", "0199").putExtra("trxId", "T2")
                    .putExtra("oparator", operator[0]).putExtra("date", DATE));
            assertLines("Add Money Successful", "Country: UK", "Amount: 50", "Mobile Number: 01711111111",
                    operator[1], "Agent Number: 0199", "Transaction ID: T2");
        }
    }

    @Test
    public void downloadWritesThePdfIntoDownloads() throws Exception {
        open("withmb").findViewById(R.id.downloadButton).performClick();
        assertEquals("PDF saved to Downloads", ShadowToast.getTextOfLatestToast());

        // Reads back, through the content resolver, the row the click inserted. The first
        // Downloads row must be named saved_page_ plus digits and have the PDF mime type, and its
        // bytes must begin with the %PDF- header.
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE};
        try (Cursor saved = activity.getContentResolver().query(downloads, columns, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertTrue(saved.getString(1).matches("saved_page_\\d+\\.pdf"));
            assertEquals("application/pdf", saved.getString(2));
            try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(downloads, saved.getLong(0)))) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("%PDF-"));
            }
        }
    }

    @Test
    public void homeAndBackOpenMainAndFinish() throws Exception {
        // Both the home button and back, sent through the OnBackPressedDispatcher, must start
        // MainActivity and finish this screen.
        open("withmb").findViewById(R.id.homeButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        open("withmb").getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}
