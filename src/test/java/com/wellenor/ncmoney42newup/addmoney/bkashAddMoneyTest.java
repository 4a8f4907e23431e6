/*
 * Robolectric tests of the bkashAddMoney instruction screen. Each one sets the static amount and
 * number, then starts the activity. The tests check that the amount and number are shown, that
 * copy puts the number on the clipboard with a Bengali toast, and that confirm with an empty
 * transaction ID sets an error on that field.
 */
package com.wellenor.ncmoney42newup.addmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class bkashAddMoneyTest {
    bkashAddMoney activity;

    @Before
    public void open() throws Exception {
        // These static fields persist across tests, so each test sets them again before starting.
        bkashAddMoney.amountString = "1200";
        bkashAddMoney.numberSting = "01555555555";
        activity = TestSupport.start(bkashAddMoney.class);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void instructionsShowTheAmountAndNumber() {
        assertEquals("৳ 1200", text(R.id.tvAmount));
        assertTrue(text(R.id.text2).contains("01555555555"));
        assertEquals("➤ টাকার পরিমানঃ 1200", text(R.id.text3));
    }

    @Test
    public void copyPutsTheNumberOnTheClipboard() {
        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01555555555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("কপি করা হয়েছে 01555555555", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmWithoutTransactionIdSetsTheError() {
        activity.findViewById(R.id.confirmButton).performClick();
        // String.valueOf turns the CharSequence error into text, giving "null" when no error was
        // set, so the assertion fails instead of throwing.
        assertEquals("ট্রানজেকশন আইডি দিন", String.valueOf(((EditText) activity.findViewById(R.id.edTrxId)).getError()));
    }
}
