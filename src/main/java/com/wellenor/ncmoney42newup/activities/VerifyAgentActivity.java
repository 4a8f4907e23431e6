/*
 * Collects an account-verification request. The user picks a personal or business type, a country
 * from a bottom sheet filled by getData, and a document photo taken with the camera or chosen from
 * the gallery. onActivityResult turns the photo into a Base64 string in base64_1 and shows the
 * picture in place of the upload box. Next checks the type and the photos that authType requires,
 * saves them to preferences, and calls req, which posts the form and opens MainActivity on
 * success. getData creates the request queue that req and onDestroy use, so it must run first.
 */
package com.wellenor.ncmoney42newup.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney42newup.R;
import com.wellenor.ncmoney42newup.utils.ImageCompressor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAgentActivity extends AppCompatActivity {

    // ── Camera / Gallery ──
    private static final int REQUEST_CAMERA_1  = 101;
    /**
     * onActivityResult tells launches apart by these codes. It acts on the two _1 codes, and both
     * fill base64_1.
     */
    private static final int REQUEST_GALLERY_1 = 102;
    private static final int REQUEST_CAMERA_2  = 201;
    private static final int REQUEST_GALLERY_2 = 202;
    LinearLayout frontImageButton, backImageButton, uploadBox;
    ImageView frontImageView, backImageView;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    /**
     * An empty string means no photo has been processed yet; Next checks isEmpty on these.
     */
    private String base64_1 = "", base64_2 = "";

    // ── UI ──
    LinearLayout btnPersonalAccount, btnBusinessAccount;
    LinearLayout fieldOccupation,fieldCountry;
    TextView numberText, tvCountry;
    TextView txtPersonal, txtBuissness;
    CheckBox personalCheck, buisnessCheck, agentCheck;
    /**
     * seltext sets this to the tapped toggle's label. Being static, a choice made on an earlier
     * instance of this screen stays set for the process.
     */
    public static String acType = "";
    /**
     * Read in this class but never assigned here. When it equals PASSPORT, Next requires only the
     * front photo.
     */
    public static String authType="";
    EditText etPostalCode;
    ImageView flag,image;

    /**
     * Held in a field because a capture launched with EXTRA_OUTPUT may return no data, so
     * onActivityResult reads the written file from this URI.
     */
    Uri photoURI;

    double exRateDouble;
    RelativeLayout btnNext;

    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    HashMap<String, String> hashMap;

    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    BottomSheetDialog bottomSheetDialog;

    View countryDialogView;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_agent);

        // Same file name scheme as RegisterActivity2, so the stored "number" used by req is read
        // from that shared file.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, MODE_PRIVATE);
        btnNext = findViewById(R.id.btnNext);

        etPostalCode = findViewById(R.id.etPostalCode);
        fieldCountry = findViewById(R.id.fieldCountry);
        fieldOccupation = findViewById(R.id.fieldOccupation);
        btnPersonalAccount = findViewById(R.id.btnPersonalAccount);
        uploadBox = findViewById(R.id.uploadBox);
        tvCountry = findViewById(R.id.tvCountry);
        txtPersonal = findViewById(R.id.txtPersonal);
        image = findViewById(R.id.image);
        txtBuissness = findViewById(R.id.txtBuissness);
        flag = findViewById(R.id.flag);
        btnBusinessAccount = findViewById(R.id.btnBusinessAccount);
        editor = sharedPreferences.edit();


        uploadBox.setOnClickListener(view -> {
            alertDialog.show();
        });


        // Runs before any photo action, so the camera and storage prompts appear when the screen
        // opens.
        checkPermissions();


        countryDialogView = getLayoutInflater().inflate(R.layout.country_list_diolog, null);
        bottomSheetDialog = new BottomSheetDialog(VerifyAgentActivity.this);
        bottomSheetDialog.setContentView(countryDialogView);
        fieldCountry.setOnClickListener(view -> {

            bottomSheetDialog.show();

        });

        // Both toggles go through seltext, which keeps exactly one highlighted and records its
        // label in acType.
        btnPersonalAccount.setOnClickListener(view -> seltext(btnPersonalAccount, txtPersonal));
        btnBusinessAccount.setOnClickListener(view -> seltext(btnBusinessAccount, txtBuissness));

        btnNext.setOnClickListener(view -> {

            if (acType.isEmpty()) {
                Toast.makeText(this, "একাউন্ট টাইপ সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
            }
            else {
                // Disabled while images are saved and sent so a second tap cannot start a
                // duplicate upload; re-enabled on each path that does not call req(), and by
                // req() when the upload fails.
                btnNext.setClickable(false);
                // Saved before the photo check, so the current strings and type are stored even
                // when the check below fails.
                editor.putString("frontImage", base64_1);
                editor.putString("backImage", base64_2);
                editor.putString("veryType", acType);
                editor.commit();
                // With PASSPORT, only base64_1 must be non-empty, and base64_2 is set to the text
                // "null" before sending. Any other authType needs both strings non-empty.
                if (authType.equals("PASSPORT")) {
                    if (!base64_1.isEmpty()) {
                        base64_2 = "null";
                        req();
                    } else {
                        btnNext.setClickable(true);
                        Toast.makeText(this, "আপনার পাসপোর্ট এর ছবি দিন", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (!base64_1.isEmpty() && !base64_2.isEmpty()) {
                        req();
                    } else {
                        btnNext.setClickable(true);
                        Toast.makeText(this, "ভেরিফিকেশন এর জন্য ছবি দিন", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // A new dialog is built on each tap, so the gallery and camera buttons always dismiss the
        // dialog that is currently showing before launching their picker.
        uploadBox.setOnClickListener(view -> {
            builder = new AlertDialog.Builder(VerifyAgentActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.photo_dialog, null);
            builder.setView(dialogView);
            alertDialog = builder.create();

            CardView gallarybutton = dialogView.findViewById(R.id.gallarybutton);
            CardView camaraButton = dialogView.findViewById(R.id.camaraButton);

            gallarybutton.setOnClickListener(view2 -> {
                alertDialog.dismiss();
                openGallery1();

            });
            camaraButton.setOnClickListener(view2 -> {

                alertDialog.dismiss();
                openCamera1();


            });
            alertDialog.show();
        });

        // Must run before req can be called, because it creates requestQueue.
        getData();

        recyclerView = countryDialogView.findViewById(R.id.recylerView);
        recyclerView.setAdapter(new MyAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ImageView close = countryDialogView.findViewById(R.id.close);
        close.setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
        });

    }

    /**
     * Resets both toggles and labels to the inactive drawable and grey, then marks the given pair
     * active, so calling it for either button leaves one selected.
     */
    void seltext(LinearLayout linearLayout, TextView textView) {
        btnBusinessAccount.setBackground(getDrawable(R.drawable.bg_toggle_inactive));
        btnPersonalAccount.setBackground(getDrawable(R.drawable.bg_toggle_inactive));
        linearLayout.setBackground(getDrawable(R.drawable.bg_toggle_active));
        txtPersonal.setTextColor(Color.parseColor("#9E9E9E"));
        txtBuissness.setTextColor(Color.parseColor("#9E9E9E"));
        textView.setTextColor(Color.WHITE);

        // Trimmed label text of the chosen toggle. It becomes part of variType in req.
        acType = textView.getText().toString().trim();

    }


    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public MyAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.home_currency_selecter, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.viewHolder holder, int position) {

            // Overwrites the shared hashMap field with the row being bound, so the field ends up
            // holding the last bound row rather than a selection.
            hashMap = arrayList.get(position);
            holder.textViewTitle.setText(hashMap.get("counName"));
            // Shows one unit against taka, e.g. currName USD and exRate 110 give "1 USD = ৳ 110".
            holder.textViewDescription.setText(1 + " " + hashMap.get("currName")  + " = ৳ " + hashMap.get("exRate"));
            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + hashMap.get("img")).into(holder.imageView);

            // The position is captured at bind time. A tap loads that row's flag into the form and
            // shows its country name.
            holder.mainItem.setOnClickListener(view -> {
                hashMap = arrayList.get(position);


                Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + arrayList.get(position).get("img")).into(flag);

                tvCountry.setText(hashMap.get("counName"));

                bottomSheetDialog.dismiss();
            });

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder {

            CardView mainItem;
            ImageView imageView;
            TextView textViewTitle, textViewDescription;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                mainItem = itemView.findViewById(R.id.mainItem);
                imageView = itemView.findViewById(R.id.imageView);
                textViewTitle = itemView.findViewById(R.id.textViewTitle);
                textViewDescription = itemView.findViewById(R.id.textViewDescription);


            }
        }
    }

    /**
     * Same GET and parsing as in RegisterActivity2, with a blocking progress dialog that both the
     * success and error paths dismiss.
     */
    private void getData() {

        ProgressDialog progressDialog = new ProgressDialog(VerifyAgentActivity.this);

        progressDialog.setMessage("Loading...");
        progressDialog.show();


        requestQueue = Volley.newRequestQueue(this);
        String url = getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/getExchange.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // A row missing a key is logged and skipped; the other rows are still added.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        String id = object.getString("id");
                        String img = object.getString("img");
                        String counName = object.getString("counName");
                        String exRate = object.getString("exRate");
                        String exhar = object.getString("exhar");
                        String currName = object.getString("currName");

                        hashMap = new HashMap<>();
                        hashMap.put("id", id);
                        hashMap.put("img", img);
                        hashMap.put("counName", counName);
                        hashMap.put("exRate", exRate);
                        hashMap.put("exhar", exhar);
                        hashMap.put("currName", currName);

                        arrayList.add(hashMap);

                        Log.d("img", img);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                // A fresh adapter makes the list redraw from the filled arrayList.
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(VerifyAgentActivity.this));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure the dialog closes and the country list stays empty, with no message
                // to the user.
                progressDialog.dismiss();
            }
        });

        requestQueue.add(jsonArrayRequest);
    }


    /**
     * A checked box takes mainAppColor for both its text and button tint; an unchecked one takes
     * black.
     */
    private void updateCheckBoxUI(CheckBox cb, boolean checked) {
        int color = ContextCompat.getColor(this, checked ? R.color.mainAppColor : R.color.black);
        cb.setTextColor(color);
        cb.setButtonTintList(ColorStateList.valueOf(color));
    }



    /**
     * At the first missing permission, it requests the whole array with code 100 and stops
     * looping. If both are granted, nothing happens.
     */
    private void checkPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                return;
            }
        }
    }

    /**
     * Launches only when some app handles image capture and the temp file was created; otherwise
     * the tap does nothing. The authority, package name plus ".provider", must match the app's
     * declared FileProvider.
     */
    private void openCamera1(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try { file = createImageFile(); } catch (IOException e) { e.printStackTrace(); }
            if (file != null) {
                photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_CAMERA_1);
            }
        }
    }

    /**
     * The picker returns the chosen image's content URI in the result intent's data.
     */
    private void openGallery1(){ startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_1); }

    private void openCamera2(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try { file = createImageFile(); } catch (IOException e) { e.printStackTrace(); }
            if (file != null) {
                photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_CAMERA_2);
            }
        }
    }

    /**
     * The name is JPEG_ plus a yyyyMMdd_HHmmss stamp, and createTempFile adds a random suffix so
     * names stay unique. The file goes in the app's external Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private void openGallery2(){ startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_2); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored, so any earlier photo and its Base64 string stay in place.
        if (resultCode != RESULT_OK) return;
        try {
            if (requestCode == REQUEST_CAMERA_1) {
                if (photoURI != null) {
                    uploadBox.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    // The preview is set before encoding. If encoding throws IOException, the
                    // image shows while base64_1 keeps its earlier value.
                    image.setImageURI(photoURI);
                    base64_1 = ImageCompressor.getOptimizedBase64(this, photoURI);
                    Log.d("BASE64_1", base64_1);
                }
            } else if (requestCode == REQUEST_GALLERY_1) {
                // Gallery results carry the image URI in the intent; a result without one changes
                // nothing.
                if (data != null && data.getData() != null) {
                    Uri img = data.getData();
                    uploadBox.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    image.setImageURI(img);
                    base64_1 = ImageCompressor.getOptimizedBase64(this, img);
                    Log.d("BASE64_1", base64_1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the verification form; on success it opens the main screen, on failure it shows the
     * error and enables Next again.
     */
    void req() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Uploading...");
        dialog.show();

        String url = getString(R.string.MAIN_URL) + "TAkaPay/accountlist/verifyAccount.php";

        // Both callbacks close the upload dialog. Success opens MainActivity and toasts the raw
        // server reply; failure enables Next again.
        StringRequest req = new StringRequest(Request.Method.POST, url,
                response -> {
                    dialog.dismiss();
                    startActivity(new Intent(VerifyAgentActivity.this, MainActivity.class));
                    Toast.makeText(VerifyAgentActivity.this, "Server response: " + response, Toast.LENGTH_LONG).show();
                },
                error -> {
                    dialog.dismiss();
                    btnNext.setClickable(true);
                    Toast.makeText(VerifyAgentActivity.this, "Volley error: " + error.toString(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Falls back to an empty string when no "number" preference is stored.
                params.put("mobNum", sharedPreferences.getString("number", ""));
                params.put("imgFront", base64_1);
                params.put("imgBack", "null");
                params.put("userStatus", "Pending");
                // Joins the two types around the literal TYPE, e.g. authType PASSPORT and acType
                // Personal give "PASSPORTTYPEPersonal".
                params.put("variType", authType+"TYPE"+acType);
                return params;
            }
        };

        // Uses the queue created by getData, which must already have run.
        requestQueue.add(req);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so pending responses are not delivered after the screen is destroyed.
        requestQueue.stop();
    }

}
