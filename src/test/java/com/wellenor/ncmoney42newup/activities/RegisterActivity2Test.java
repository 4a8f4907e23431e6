/*
 * Robolectric tests for the screen that the app's launcher intent opens. They check that both name
 * fields are required, the name is saved, and the login link works. They also check the country
 * picker, whose list is filled from BackendStub. Each test starts BackendStub before the launch so
 * the screen's first request finds it, and stops it afterwards. The country test waits through
 * TestSupport.idleUntil because the list and the flag images arrive asynchronously.
 */
package com.wellenor.ncmoney42newup.activities;

import static com.wellenor.ncmoney42newup.TestSupport.context;
import static com.wellenor.ncmoney42newup.TestSupport.idleUntil;
import static com.wellenor.ncmoney42newup.TestSupport.nextStarted;
import static com.wellenor.ncmoney42newup.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivity2Test {
    /**
     * Created fresh for each test by launch().
     */
    RegisterActivity2 activity;

    @Before
    public void launch() throws Exception {
        TestSupport.startBackend();
        // Resolving the launcher intent through the package manager also checks that the
        // manifest's launcher is RegisterActivity2; any other class fails the cast when the result
        // is assigned.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        activity = TestSupport.start(launcher);
    }

    @After
    public void stopBackend() {
        TestSupport.stopBackend();
    }

    @Test
    public void nameStepRequiresBothNamesThenStoresThemAndOpensEmail() {
        EditText first = activity.findViewById(R.id.edFirstname);
        EditText last = activity.findViewById(R.id.edLastName);
        // With both fields empty, only the first field's error is checked, and no screen may be
        // started.
        activity.findViewById(R.id.confirmButton).performClick();
        assertEquals("Required", String.valueOf(first.getError()));
        assertNull(nextStarted(activity));

        first.setText("Ann");
        activity.findViewById(R.id.confirmButton).performClick();
        // Once the first name is filled, the error moves on to the last name field.
        assertEquals("Required", String.valueOf(last.getError()));
        assertNull(nextStarted(activity));

        last.setText("Lee");
        activity.findViewById(R.id.confirmButton).performClick();
        // The two names are saved joined by one space, under "name" in the shared preferences
        // file.
        assertEquals("Ann Lee", prefs().getString("name", null));
        assertEquals(EmailActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void loginLinkOpensLogin() {
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void countryPickerListsCompleteRecordsAndShowsTheChosenOne() throws Exception {
        // The sheet's list exists before the sheet is shown, so the test can read it right after
        // the launch.
        RecyclerView list = activity.bottomSheetDialog.findViewById(R.id.recylerView);
        // Rows arrive from BackendStub asynchronously, so the count is only meaningful once it is
        // above zero.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // The data file has four records; the one without "exRate" is left out.
        assertEquals(3, list.getAdapter().getItemCount());

        activity.findViewById(R.id.countryPicker).performClick();
        BottomSheetDialog sheet = activity.bottomSheetDialog;
        assertTrue(sheet.isShowing());
        // Measuring and laying out by hand creates the row views so their holders can be looked
        // up; the 1000x2000 bounds leave room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getChildCount());
        // Position 1 is the second complete record, whose name must be shown in the row's text
        // view.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals("United Kingdom", ((TextView) row.itemView.findViewById(R.id.textView)).getText().toString());
        ImageView rowFlag = row.itemView.findViewById(R.id.imageView);
        // The flag is loaded by Picasso, set up in TestSupport.startBackend, and appears later.
        idleUntil(() -> rowFlag.getDrawable() != null);
        assertNotNull(rowFlag.getDrawable());

        // Tapping the row closes the sheet and copies the chosen country's name and flag to the
        // main screen.
        row.itemView.findViewById(R.id.mainItem).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("United Kingdom", ((TextView) activity.findViewById(R.id.countryName)).getText().toString());
        ImageView flag = activity.findViewById(R.id.flag);
        idleUntil(() -> flag.getDrawable() != null);
        assertNotNull(flag.getDrawable());

        // The picker opens again after a choice, and its close button hides it without choosing.
        activity.findViewById(R.id.countryPicker).performClick();
        assertTrue(sheet.isShowing());
        activity.bottomSheetDialog.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());
    }
}
