/*
 * Robolectric tests for the agent verification screen. They cover the country picker with its
 * rates and the Personal and Business toggles. They also cover photos from the gallery or the
 * camera, the checks made before Next sends anything, and the outcome of the upload. Each test
 * starts BackendStub and stores a mobile number before opening the screen. It also resets the
 * screen's static authType and acType, because static fields keep their values between the tests
 * of one class. The helpers pickFromGallery and assertPhotoShownAndCompressed drive the shared
 * photo path; the camera test adds a FileProvider and a fake camera activity first.
 */
package com.wellenor.ncmoney42newup.activities;

import static com.wellenor.ncmoney42newup.TestSupport.context;
import static com.wellenor.ncmoney42newup.TestSupport.idleFor;
import static com.wellenor.ncmoney42newup.TestSupport.idleUntil;
import static com.wellenor.ncmoney42newup.TestSupport.nextStarted;
import static com.wellenor.ncmoney42newup.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import backend.BackendStub;

// ImageView.setImageURI decodes through ImageDecoder, which only the native graphics mode runs.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class VerifyAgentActivityTest {
    /**
     * Stored as "number" in setUp and expected back as mobNum in the verify request.
     */
    static final String NUMBER = "01711111111";
    /**
     * A PNG from BackendStub's data, used as a real image file; it is made absolute so
     * Uri.fromFile gets a full path.
     */
    static final File PHOTO = new File("stubs/backend/data/flags/us.png").getAbsoluteFile();
    VerifyAgentActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // commit writes synchronously, so the value is already stored when the activity starts.
        prefs().edit().putString("number", NUMBER).commit();
        // Static fields keep their values between tests, so both are set here before each screen
        // starts.
        VerifyAgentActivity.authType = "PASSPORT";
        VerifyAgentActivity.acType = "";
    }

    @After
    public void stopBackend() {
        TestSupport.stopBackend();
    }

    /**
     * Called inside each test, not in setUp, so tests can set up the package manager or stop
     * BackendStub first.
     */
    VerifyAgentActivity open() throws Exception {
        activity = TestSupport.start(VerifyAgentActivity.class);
        return activity;
    }

    /** Gallery: hands back a real image file's Uri as the gallery would. */
    void pickFromGallery() {
        activity.findViewById(R.id.uploadBox).performClick();
        assertTrue(activity.alertDialog.isShowing());
        activity.alertDialog.findViewById(R.id.gallarybutton).performClick();
        // The screen must have called startActivityForResult with ACTION_PICK; receiveResult then
        // hands back the file Uri, under the same request, to the screen's result handler.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PHOTO)));
    }

    void assertPhotoShownAndCompressed() {
        // After a photo arrives, the upload box is hidden and the image view shows the picture.
        assertEquals(View.GONE, activity.findViewById(R.id.uploadBox).getVisibility());
        ImageView image = activity.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // Next stores the compressed front image: Base64 of a JPEG.
        activity.findViewById(R.id.btnPersonalAccount).performClick();
        // Setting authType to NID makes Next store the front image and then stop at the missing
        // back image.
        VerifyAgentActivity.authType = "NID";
        activity.findViewById(R.id.btnNext).performClick();
        // An empty default decodes to an empty array, so a missing value fails the next assertion
        // instead of throwing.
        byte[] jpeg = Base64.decode(prefs().getString("frontImage", ""), Base64.DEFAULT);
        // A JPEG starts with the bytes FF D8, so this shows the stored image was converted to
        // JPEG.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        // NID needs a back image too, which this screen never captures.
        assertEquals("ভেরিফিকেশন এর জন্য ছবি দিন", ShadowToast.getTextOfLatestToast());
        // The check failed before any request was sent, so Next stays usable.
        assertTrue(activity.findViewById(R.id.btnNext).isClickable());
    }

    /**
     * Reads the solid colour of a toggle's background; it works only when that background is a
     * GradientDrawable.
     */
    int color(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void countryPickerShowsRatesAndTheChosenCountry() throws Exception {
        open();
        RecyclerView list = activity.bottomSheetDialog.findViewById(R.id.recylerView);
        // The rates arrive from BackendStub asynchronously, so the test waits until rows exist
        // before opening the sheet.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        activity.findViewById(R.id.fieldCountry).performClick();
        assertTrue(activity.bottomSheetDialog.isShowing());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getChildCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("United States", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        // Each row shows the record's rate as one unit of that currency in taka.
        assertEquals("1 USD = ৳ 110", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());

        // Here the whole row is the click target, not an inner view, and the tap closes the sheet.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Malaysia", ((TextView) activity.findViewById(R.id.tvCountry)).getText().toString());
        assertFalse(activity.bottomSheetDialog.isShowing());
    }

    @Test
    public void accountTypeHighlightsTheTappedToggleAndRecordsItsLabel() throws Exception {
        open();
        View personal = activity.findViewById(R.id.btnPersonalAccount);
        View business = activity.findViewById(R.id.btnBusinessAccount);
        TextView personalText = activity.findViewById(R.id.txtPersonal);
        TextView businessText = activity.findViewById(R.id.txtBuissness);
        // The highlight colour is read from resources so the check keeps working if the palette
        // changes.
        int active = ContextCompat.getColor(activity, R.color.mainAppColor);

        personal.performClick();
        assertEquals(active, color(personal));
        assertEquals(Color.WHITE, personalText.getCurrentTextColor());
        // The inactive toggle's label turns grey.
        assertEquals(Color.parseColor("#9E9E9E"), businessText.getCurrentTextColor());
        assertEquals("Personal", VerifyAgentActivity.acType);

        business.performClick();
        assertEquals(active, color(business));
        // Tapping the other toggle takes the highlight away from the first, so only one is active
        // at a time.
        assertTrue(color(personal) != active);
        assertEquals(Color.WHITE, businessText.getCurrentTextColor());
        assertEquals(Color.parseColor("#9E9E9E"), personalText.getCurrentTextColor());
        assertEquals("Business", VerifyAgentActivity.acType);
    }

    @Test
    public void galleryPhotoIsShownAndCompressed() throws Exception {
        open();
        pickFromGallery();
        assertPhotoShownAndCompressed();
    }

    @Test
    public void cameraShotIsWrittenThroughTheFileProviderThenShownAndCompressed() throws Exception {
        // Must match the authority that the manifest gives its FileProvider.
        String authority = context().getPackageName() + ".provider";
        // The manifest's provider, as a device creates it.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(context().getPackageManager().resolveContentProvider(authority, 0));
        // The package manager resolves nothing for ACTION_IMAGE_CAPTURE until this fake camera
        // entry is registered.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open();

        activity.findViewById(R.id.uploadBox).performClick();
        activity.alertDialog.findViewById(R.id.camaraButton).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen puts the Uri it wants the photo written to in EXTRA_OUTPUT, and it must
        // belong to the app's provider.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(authority, output.getAuthority());
        // Writes the image through the provider, as a camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(PHOTO.toPath()));
        }
        // The result carries no data, so the photo can reach the screen only through the output
        // Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoShownAndCompressed();
    }

    @Test
    public void nextWithoutTypeOrPhotoSendsNothing() throws Exception {
        open();
        activity.findViewById(R.id.btnNext).performClick();
        // With no account type chosen, the type check comes first.
        assertEquals("একাউন্ট টাইপ সিলেক্ট করুন", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnPersonalAccount).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        // With a type chosen but no photo, the PASSPORT check asks for the photo.
        assertEquals("আপনার পাসপোর্ট এর ছবি দিন", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnNext).isClickable());
        // Gives a request that should not exist one second to reach BackendStub anyway.
        idleFor(1000);
        assertTrue(BackendStub.records("verify").isEmpty());
    }

    @Test
    public void nextWithPassportTypeAndPhotoSendsTheRequestAndOpensMain() throws Exception {
        open();
        pickFromGallery();
        activity.findViewById(R.id.btnPersonalAccount).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        // The request and its reply both arrive asynchronously, so the test waits for the record
        // and for the reply's toast.
        idleUntil(() -> !BackendStub.records("verify").isEmpty() && ShadowToast.shownToastCount() > 0);

        List<Map<String, String>> sent = BackendStub.records("verify");
        assertEquals(1, sent.size());
        assertEquals(NUMBER, sent.get(0).get("mobNum"));
        // The type field is authType, then TYPE, then acType: PASSPORT + TYPE + Personal.
        assertEquals("PASSPORTTYPEPersonal", sent.get(0).get("type"));
        assertEquals("Pending", sent.get(0).get("status"));
        assertEquals("true", sent.get(0).get("frontImage"));
        // A successful reply opens the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server response: Verification request recorded for " + NUMBER));
    }

    @Test
    public void loadingDialogClosesOnNetworkError() throws Exception {
        // Stopping BackendStub before the screen opens makes its first request fail.
        BackendStub.stop();
        open();
        // The newest dialog after start is the progress dialog that the screen shows while
        // loading.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // The dialog must be dismissed when the request fails, not only when it succeeds.
        idleUntil(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
    }

    @Test
    public void failedUploadToastsAndLeavesNextUsable() throws Exception {
        open();
        pickFromGallery();
        activity.findViewById(R.id.btnPersonalAccount).performClick();
        // Stopped after the photo is picked, so only the upload itself fails.
        BackendStub.stop();
        activity.findViewById(R.id.btnNext).performClick();
        // Next is disabled while the request is pending, so a second tap cannot send another
        // request.
        assertFalse(activity.findViewById(R.id.btnNext).isClickable());
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Volley error: "));
        // The error handler makes Next usable again so the user can retry.
        assertTrue(activity.findViewById(R.id.btnNext).isClickable());
    }
}
