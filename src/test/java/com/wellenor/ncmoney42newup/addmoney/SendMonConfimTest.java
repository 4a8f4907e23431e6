/*
 * Robolectric tests for the send-money confirmation screen. The screen takes the amount, receiver,
 * operator and transaction type from static fields that setUp fills. It checks the PIN stored in
 * preferences and asks BackendStub to withdraw from the stored number. On success it opens
 * SuccessAddMoney through static fields of that class. BackendStub keeps balances per number, so
 * the tests can check the result of a withdrawal, a short balance and a wrong PIN.
 */
package com.wellenor.ncmoney42newup.addmoney;

import static com.wellenor.ncmoney42newup.TestSupport.idleFor;
import static com.wellenor.ncmoney42newup.TestSupport.idleUntil;
import static com.wellenor.ncmoney42newup.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Map;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class SendMonConfimTest {
    /**
     * BackendStub's data holds 5000.00 for RICH and 100.00 for POOR, going by the balances these
     * tests expect.
     */
    static final String RICH = "01711111111", POOR = "01822222222";
    SendMonConfim activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // Static fields are read when the screen is created, so they are set before every start.
        SendMonConfim.amount = "500";
        SendMonConfim.mobNum = "01900000001";
        SendMonConfim.oparator = "bkash";
        SendMonConfim.trType = "withmb";
        // The stored pin 1234 is the one the screen accepts; number picks the paying account.
        prefs().edit().putString("number", RICH).putString("name", "Ann Lee").putString("pin", "1234").commit();
    }

    @After
    public void stopBackend() {
        TestSupport.stopBackend();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts a new activity on every call, so each attempt begins with a fresh screen.
     */
    void confirmWith(String pin) throws Exception {
        activity = TestSupport.start(SendMonConfim.class);
        ((EditText) activity.findViewById(R.id.edPin)).setText(pin);
        activity.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void textsFollowTheStoredLanguage() throws Exception {
        // The texts are chosen when the screen starts, so each language needs its own start.
        prefs().edit().putString("lan", "eng").commit();
        activity = TestSupport.start(SendMonConfim.class);
        assertEquals("SEND MONEY", text(R.id.titletext));
        assertEquals("Amount: 500", text(R.id.amountText));
        assertEquals("Reciver Number: 01900000001", text(R.id.reciverNumber));
        assertEquals("Enter Pin", ((EditText) activity.findViewById(R.id.edPin)).getHint().toString());
        assertEquals("Confirm", text(R.id.nextButtonText));

        prefs().edit().putString("lan", "bn").commit();
        activity = TestSupport.start(SendMonConfim.class);
        assertEquals("সেন্ড মোনি", text(R.id.titletext));
        assertEquals("টাকার পরিমাণঃ 500", text(R.id.amountText));
        assertEquals("রিসিভার নাম্বারঃ 01900000001", text(R.id.reciverNumber));
        assertEquals("পিন নাম্বার", ((EditText) activity.findViewById(R.id.edPin)).getHint().toString());
        assertEquals("কনফার্ম করুন", text(R.id.nextButtonText));
    }

    @Test
    public void confirmWithdrawsRecordsAndShowsTheReceipt() throws Exception {
        confirmWith("1234");
        // A second tap cannot send the withdrawal again.
        assertFalse(activity.findViewById(R.id.confirmButton).isClickable());
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !BackendStub.records("notification").isEmpty());

        // 5000.00 minus the 500 sent leaves 4500.00.
        assertEquals(new BigDecimal("4500.00"), BackendStub.balance(RICH));
        Map<String, String> record = BackendStub.records("withdraw").get(0);
        assertEquals(RICH, record.get("mobNum"));
        assertEquals("01900000001", record.get("recNum"));
        assertEquals("500", record.get("totalAmount"));
        assertEquals("withmb", record.get("paymentType"));
        assertEquals("Ann Lee", record.get("myName"));
        assertTrue(BackendStub.records("notification").get(0).get("body").contains("টাকাঃ 500"));

        assertEquals(SuccessAddMoney.class.getName(), next[0].getComponent().getClassName());
        // The receipt screen reads its type, trxId and date from static fields that this screen
        // sets from the withdraw record.
        assertEquals("withmb", SuccessAddMoney.TYPE);
        assertEquals(record.get("trxId"), SuccessAddMoney.trxIds);
        assertEquals(record.get("date"), SuccessAddMoney.dates);
        // Starting the captured intent shows that the receipt uses the operator, amount and
        // receiver from SendMonConfim.
        SuccessAddMoney receipt = TestSupport.start(next[0]);
        assertEquals("Operator: bkash", ((TextView) receipt.findViewById(R.id.countryText)).getText().toString());
        assertEquals("Amount: 500", ((TextView) receipt.findViewById(R.id.amountText)).getText().toString());
        assertEquals("Receiver Number: 01900000001", ((TextView) receipt.findViewById(R.id.mobNumText)).getText().toString());
    }

    @Test
    public void shortBalanceToastsAndChangesNothing() throws Exception {
        prefs().edit().putString("number", POOR).commit();
        confirmWith("1234");
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        // 100.00 is less than 500, so the reply is a toast and no withdrawal.
        assertEquals("Insufficient Balance", ShadowToast.getTextOfLatestToast());
        // Confirm becomes usable again after the refusal.
        assertTrue(activity.findViewById(R.id.confirmButton).isClickable());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(new BigDecimal("100.00"), BackendStub.balance(POOR));
        assertTrue(BackendStub.records("withdraw").isEmpty());
    }

    @Test
    public void emptyOrWrongPinSendsNothing() throws Exception {
        // An empty PIN and then a wrong PIN, each on its own new screen.
        confirmWith("");
        confirmWith("9999");
        idleFor(1000);
        // After a one-second wait the balance is untouched, so neither attempt reached the
        // withdraw request.
        assertEquals(new BigDecimal("5000.00"), BackendStub.balance(RICH));
        // Only the second screen is checked here; its wrong PIN must not open the receipt.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
