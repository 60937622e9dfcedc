/*
 * Lets the user add one shipping address and writes it as a row in the "shipping_address" table.
 * The stored regional JSON is parsed once into provinces; picking a province refills cities and
 * rebuilds the city spinner, so spinner positions always index directly into these two lists. save
 * checks the four text fields and the two selections, then stores the ids and names of the chosen
 * province and city and closes the screen.
 */
package com.w38s;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import utils.Toaster;
import utils.VoucherDbHelper;

/**
 * The form that adds a shipping address (opened with the extra "add"). Province and city come from
 * the regional data kept at start-up: [{"id", "name", "cities": [{"id", "name"}]}].
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Filled once in onCreate and never changed; the city list is cleared and refilled on every
     * province selection.
     */
    private final ArrayList<JSONObject> provinces = new ArrayList<>();
    private final ArrayList<JSONObject> cities = new ArrayList<>();
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.add_address);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        provinceSpinner = findViewById(R.id.province);
        citySpinner = findViewById(R.id.city);
        try {
            // An empty stored value parses as an empty array; malformed data keeps any provinces
            // added before the error, possibly none, which save later reports as a missing region.
            JSONArray regional = new JSONArray(prefs.getRegional().isEmpty() ? "[]" : prefs.getRegional());
            for (int i = 0; i < regional.length(); i++) provinces.add(regional.getJSONObject(i));
        } catch (JSONException ignored) {
        }
        provinceSpinner.setAdapter(namesAdapter(provinces));
        // Spinner calls onItemSelected for its first selection too, so the city list is filled as
        // soon as the provinces show, without a tap.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cities.clear();
                // A province without a "cities" array, or with non-object entries, yields fewer or
                // no cities rather than an error.
                JSONArray list = provinces.get(position).optJSONArray("cities");
                for (int i = 0; list != null && i < list.length(); i++) {
                    if (list.optJSONObject(i) != null) cities.add(list.optJSONObject(i));
                }
                citySpinner.setAdapter(namesAdapter(cities));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(v -> save());
    }

    /**
     * Names keep the order of the items, so the spinner position of a name is the index of its
     * object in the list passed in.
     */
    private ArrayAdapter<String> namesAdapter(ArrayList<JSONObject> items) {
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject item : items) names.add(item.optString("name"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** The trimmed text of a field, or null after marking the field as empty. */
    private String required(int id, int label) {
        TextInputEditText input = findViewById(id);
        // A TextInputLayout wraps its EditText in an inner frame, so the grandparent of the input
        // is the layout that can show the error.
        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        // Setting null clears an error left by an earlier attempt once the field is filled; the
        // message is field_empty with {FIELD} replaced by the label text.
        layout.setError(text.isEmpty() ? getString(R.string.field_empty).replace("{FIELD}", getString(label)) : null);
        return text.isEmpty() ? null : text;
    }

    private void save() {
        // All four fields are checked before returning, so every empty field shows its error at
        // once instead of one per tap.
        String name = required(R.id.address_name, R.string.address_name);
        String phone = required(R.id.address_phone, R.string.phone);
        String postalCode = required(R.id.postal_code, R.string.postal_code);
        String address = required(R.id.address, R.string.address);
        if (name == null || phone == null || postalCode == null || address == null) return;
        int provinceIndex = provinceSpinner.getSelectedItemPosition();
        int cityIndex = citySpinner.getSelectedItemPosition();
        // An empty spinner reports position -1, which catches a missing province or city; the size
        // check guards a city position left over while the list changes.
        if (provinceIndex < 0 || cityIndex < 0 || cityIndex >= cities.size()) {
            Toaster.make(this, getString(R.string.region_empty), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            return;
        }
        JSONObject province = provinces.get(provinceIndex);
        JSONObject city = cities.get(cityIndex);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);
        values.put("province_id", province.optInt("id"));
        values.put("province", province.optString("name"));
        values.put("city_id", city.optInt("id"));
        values.put("city", city.optString("name"));
        values.put("postal_code", postalCode);
        values.put("address", address);
        // The helper is closed when the block ends, which also closes the writable database it
        // opened for this single insert.
        try (VoucherDbHelper dbHelper = new VoucherDbHelper(this)) {
            dbHelper.getWritableDatabase().insert("shipping_address", null, values);
        }
        Toaster.make(this, getString(R.string.address_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
