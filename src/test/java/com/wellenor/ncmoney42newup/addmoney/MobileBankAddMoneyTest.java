/*
 * Robolectric tests for the mobile-bank add-money screen. The screen is opened with an operator
 * and a list of agent numbers separated by "||". They check that each number appears with its logo
 * and copy button. They check the rate fetched for the stored country, the amount conversion, and
 * the confirm dialog's checks. They also cover the addMoney request with its notification, and the
 * screen closing when the rate fetch fails. setUp stores the user's country, number, name and
 * password before each screen starts. tearDown resets the static intensive field, because it keeps
 * its value between tests of one class.
 */
package com.wellenor.ncmoney42newup.addmoney;

import static com.wellenor.ncmoney42newup.TestSupport.context;
import static com.wellenor.ncmoney42newup.TestSupport.idleFor;
import static com.wellenor.ncmoney42newup.TestSupport.idleUntil;
import static com.wellenor.ncmoney42newup.TestSupport.nextStarted;
import static com.wellenor.ncmoney42newup.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;
import com.wellenor.ncmoney42newup.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MobileBankAddMoneyTest {
    MobileBankAddMoney activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // country selects which rate record applies; pass is expected back in the addMoney
        // request.
        prefs().edit().putString("country", "UK").putString("number", "01711111111")
                .putString("name", "Ann Lee").putString("pass", "secret").commit();
    }

    @After
    public void tearDown() {
        // Reset because amountIsConvertedAtTheRatePlusTheIntensive sets it to "10".
        MobileBankAddMoney.intensive = "0.0";
        TestSupport.stopBackend();
    }

    MobileBankAddMoney open(String operator, String numbers) throws Exception {
        // Each call starts a new activity and replaces the field, so one test can try several
        // operators.
        Intent intent = new Intent(context(), MobileBankAddMoney.class).putExtra("oprator", operator).putExtra("number", numbers);
        activity = TestSupport.start(intent);
        return activity;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void assertShown(int... ids) {
        for (int id : ids) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    void assertHidden(int... ids) {
        for (int id : ids) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    void assertLogo(int drawable) {
        ImageView icon = activity.findViewById(R.id.iconImage);
        // getCreatedFromResId names the drawable resource that the icon was built from.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    void waitForRate() throws InterruptedException {
        // The rate is filled in by an asynchronous request; an empty text means it has not
        // arrived.
        idleUntil(() -> text(R.id.rateText).length() > 0);
    }

    @Test
    public void agentNumbersShowWithTheLogoAndCopy() throws Exception {
        // Three numbers fill all three fields, and each field gets a copy button.
        open("bkash", "01700000001||01700000002||01700000003");
        assertLogo(R.drawable.bkash);
        assertEquals("01700000003", text(R.id.edNum3));
        assertShown(R.id.edNum1, R.id.edNum2, R.id.edNum3, R.id.num1copy, R.id.num2Copy, R.id.num3Copy);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Each pair is a copy button and the last digit of the number it should copy.
        int[][] copies = {{R.id.num1copy, 1}, {R.id.num2Copy, 2}, {R.id.num3Copy, 3}};
        for (int[] copy : copies) {
            activity.findViewById(copy[0]).performClick();
            // A copy puts the number as the first item of the primary clip.
            assertEquals("0170000000" + copy[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }

        // Two numbers hide the third field and its copy button.
        open("nagad", "01800000001||01800000002");
        assertLogo(R.drawable.nagad2);
        assertEquals("01800000002", text(R.id.edNum2));
        assertShown(R.id.edNum2, R.id.num2Copy);
        assertHidden(R.id.edNum3, R.id.num3Copy);

        // One number hides both the second and third rows.
        open("rocket", "01900000001");
        assertLogo(R.drawable.rocket2);
        assertEquals("01900000001", text(R.id.edNum1));
        assertHidden(R.id.edNum2, R.id.edNum3, R.id.num2Copy, R.id.num3Copy);
    }

    @Test
    public void todaysRateComesFromTheStoredCountrysRecord() throws Exception {
        open("bkash", "01700000001");
        waitForRate();
        // 140 is the UK record's rate; the same value also appears inside the sentence built from
        // two string resources.
        assertEquals("৳ 140", text(R.id.rateText));
        assertEquals(activity.getString(R.string.t11_mobileaddmoney) + " ৳ 140 "
                + activity.getString(R.string.t12_mobileaddmoney), text(R.id.todayRateText));
    }

    @Test
    public void amountIsConvertedAtTheRatePlusTheIntensive() throws Exception {
        // Treated as a percentage: 10 at rate 140 sends 1400.0, and adding 10% gives 1540.0
        // received.
        MobileBankAddMoney.intensive = "10";
        open("bkash", "01700000001");
        waitForRate();
        EditText amount = activity.findViewById(R.id.edInsertAmount);
        amount.setText("10");
        assertEquals("৳ 1400.0", text(R.id.sendingAmount));
        assertEquals("৳ 1540.0", text(R.id.edReceiveAmount));
        // A lone point is not a number, so both totals fall back to "0.00" instead of failing.
        amount.setText(".");
        assertEquals("0.00", text(R.id.edReceiveAmount));
        assertEquals("0.00", text(R.id.sendingAmount));
    }

    @Test
    public void confirmSendsTheRequestAndNotificationThenHomeOpensMain() throws Exception {
        open("bkash", "01700000001");
        waitForRate();
        ((EditText) activity.findViewById(R.id.edInsertAmount)).setText("10");
        activity.findViewById(R.id.confirmButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog starts with the converted sending amount, not the typed 10.
        assertEquals("1400.0", ((EditText) confirm.findViewById(R.id.edAmount)).getText().toString());
        ((EditText) confirm.findViewById(R.id.edPin)).setText("4321");
        confirm.findViewById(R.id.successButton).performClick();
        assertFalse(confirm.isShowing());
        // The notification request follows addMoney and its reply is shown as a toast, so both are
        // awaited.
        idleUntil(() -> !BackendStub.records("notification").isEmpty() && ShadowToast.shownToastCount() > 0);

        Map<String, String> sent = BackendStub.records("addMoney").get(0);
        assertEquals("01711111111", sent.get("mobNum"));
        assertEquals("1400.0", sent.get("amount"));
        // The intensive is sent as "0.00" because this test keeps the default.
        assertEquals("0.00", sent.get("intensive"));
        assertEquals("4321", sent.get("senNum"));
        assertEquals("bkash", sent.get("payType"));
        assertEquals("secret", sent.get("pass"));
        // The transaction id is generated on the device and must be exactly 12 characters.
        assertEquals(12, sent.get("trxId").length());
        assertEquals("Number:01711111111\nAmount:1400.0", BackendStub.records("notification").get(0).get("body"));
        // The toast shows the reply that BackendStub gives to the notification request.
        assertEquals("Notification queued: এড মানির জন্য রিকয়েস্ট করেছে", ShadowToast.getTextOfLatestToast());

        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        success.findViewById(R.id.homeButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        // Home both opens the main screen and finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmNeedsAnAmountAndAPinAndCancelCloses() throws Exception {
        open("bkash", "01700000001");
        waitForRate();
        // At this point the newest dialog is the loading dialog from the rate fetch; assertSame
        // later shows that Confirm opened nothing new.
        Dialog loading = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.confirmButton).performClick();
        assertSame(loading, ShadowDialog.getLatestDialog());
        // A lone point converts to no amount ("0.00"): Confirm opens nothing.
        ((EditText) activity.findViewById(R.id.edInsertAmount)).setText(".");
        activity.findViewById(R.id.confirmButton).performClick();
        assertSame(loading, ShadowDialog.getLatestDialog());

        ((EditText) activity.findViewById(R.id.edInsertAmount)).setText("10");
        activity.findViewById(R.id.confirmButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        EditText amount = confirm.findViewById(R.id.edAmount);
        // Clearing the prefilled amount shows the dialog checks its own field, not the screen's.
        amount.setText("");
        ((EditText) confirm.findViewById(R.id.edPin)).setText("4321");
        confirm.findViewById(R.id.successButton).performClick();
        assertEquals("টাকার পরিমাণ দিন", ShadowToast.getTextOfLatestToast());
        amount.setText("1400");
        ((EditText) confirm.findViewById(R.id.edPin)).setText("");
        confirm.findViewById(R.id.successButton).performClick();
        assertEquals("পিন নাম্বার দিন", ShadowToast.getTextOfLatestToast());
        // Failed checks leave the dialog open.
        assertTrue(confirm.isShowing());

        confirm.findViewById(R.id.cancel_button).performClick();
        assertFalse(confirm.isShowing());
        // After Cancel, one second passes with no addMoney request.
        idleFor(1000);
        assertTrue(BackendStub.records("addMoney").isEmpty());
    }

    @Test
    public void failedRateFetchTellsAndClosesTheScreen() throws Exception {
        // Stopped before opening, so the rate fetch fails and the screen shows the error and
        // finishes.
        BackendStub.stop();
        open("bkash", "01700000001");
        idleUntil(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }
}
