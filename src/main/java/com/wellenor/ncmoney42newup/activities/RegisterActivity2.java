/*
 * Shows a name form with a country picker. onCreate wires the views, starts getData to fetch the
 * country and exchange-rate list, and builds a bottom sheet whose RecyclerView reads the shared
 * arrayList. getData fills arrayList from a JSON array and then attaches a fresh MyAdapter, so the
 * list stays empty until the response arrives. Tapping a row copies that country's flag and name
 * into the form and closes the sheet. Confirm needs both names, stores them as one "name"
 * preference and opens EmailActivity; the login link opens LoginActivity.
 */
package com.wellenor.ncmoney42newup.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney42newup.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity2 extends AppCompatActivity {
    RecyclerView recyclerView;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    /**
     * Scratch slot: getData points it at each row as it builds the row, and a row tap points it at
     * the chosen row.
     */
    HashMap<String, String> hashMap;

    /**
     * Country rows in server order, each a map with keys id, img, counName, exRate, exhar and
     * currName; MyAdapter reads it by position.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    BottomSheetDialog bottomSheetDialog;
    EditText edFirstname, edLastName;
    CardView confirmButton, countryPicker;
    TextView loginButton;
    ImageView flag;
    TextView countryName;
    View countryDialogView;
    TextView text1, text2;
    TextView titleText, confirmButtonText;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);

        // The file name is the string form of the resource id integer. VerifyAgentActivity builds
        // it the same way, so both screens read and write the same preferences file.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        titleText = findViewById(R.id.titletext);
        confirmButtonText = findViewById(R.id.confirmButtonText);
        edFirstname = findViewById(R.id.edFirstname);
        loginButton = findViewById(R.id.loginButton);
        confirmButton = findViewById(R.id.confirmButton);
        edLastName = findViewById(R.id.edLastName);
        countryPicker = findViewById(R.id.countryPicker);
        countryName = findViewById(R.id.countryName);
        flag = findViewById(R.id.flag);
        text1 = findViewById(R.id.text1);

        // This only queues the request. Volley delivers the response on the main thread after
        // onCreate returns, so recyclerView has been assigned by the time the listener uses it.
        getData();

        countryDialogView = getLayoutInflater().inflate(R.layout.country_list_diolog, null);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(countryDialogView);

        countryPicker.setOnClickListener(view -> bottomSheetDialog.show());

        recyclerView = countryDialogView.findViewById(R.id.recylerView);
        // Attached now so the sheet shows an empty list until getData's response replaces this
        // adapter.
        recyclerView.setAdapter(new MyAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ImageView close = countryDialogView.findViewById(R.id.close);
        close.setOnClickListener(view -> bottomSheetDialog.dismiss());

        loginButton.setOnClickListener(view -> {
            startActivity(new Intent(RegisterActivity2.this, LoginActivity.class));
        });
        confirmButton.setOnClickListener(view -> {
            String fName = edFirstname.getText().toString();
            String lName = edLastName.getText().toString();

            // Only emptiness is checked, and checking stops at the first failure. If both fields
            // are blank, only the first name is marked.
            if (fName.isEmpty()) {
                edFirstname.setError("Required");
                return;
            }
            if (lName.isEmpty()) {
                edLastName.setError("Required");
                return;
            }
            // Stored as first and last joined by one space, e.g. "Ana" and "Lee" give "Ana Lee".
            // commit writes synchronously, so the value is saved before the next screen starts.
            editor.putString("name", fName + " " + lName);
            editor.commit();

            startActivity(new Intent(RegisterActivity2.this, EmailActivity.class));
        });

    }

    /**
     * Fetches the country list with a GET to MAIN_URL plus the fixed exchange-rate path and keeps
     * the queue in a field so onDestroy can stop it.
     */
    private void getData() {
        requestQueue = Volley.newRequestQueue(this);
        String url = getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/getExchange.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // A row missing any of the six keys throws JSONException. It is logged and
                // skipped, and the remaining rows are still added.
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

                // A new adapter makes the RecyclerView redraw from the now-filled arrayList.
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(RegisterActivity2.this));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network and parse failures leave the list empty and show the Volley message in a
                // toast.
                Toast.makeText(RegisterActivity2.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so a pending response is not delivered to this destroyed screen.
        requestQueue.stop();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public MyAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.country_list, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.viewHolder holder, int position) {

            holder.textView.setText(arrayList.get(position).get("counName"));
            // Each flag's URL is MAIN_URL, then the fixed ExchangeRate folder, then the row's img
            // value.
            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + arrayList.get(position).get("img")).into(holder.imageView);

            // The lambda captures the position at bind time. A tap loads the same flag URL into
            // the form's flag view and shows the country name.
            holder.mainItem.setOnClickListener(view -> {
                hashMap = arrayList.get(position);


                Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + arrayList.get(position).get("img")).into(flag);
                countryName.setText(arrayList.get(position).get("counName"));

                bottomSheetDialog.dismiss();
            });

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView;
            LinearLayout mainItem;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
                imageView = itemView.findViewById(R.id.imageView);
                mainItem = itemView.findViewById(R.id.mainItem);
            }
        }
    }

}
