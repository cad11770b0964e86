/*
 * Runs the sign-up screen: the user enters a name, an email and a ten-digit phone number, picks a
 * country, state and city from server-backed search dialogs, and submits the form. Countries load
 * once at start. Picking a country sets selectedCountryId and loads its states, and picking a
 * state sets selectedStateId and loads its cities, so each picker depends on the one before it.
 * The three record lists and the two ids are fields shared by the click handlers, the search
 * requests and each dialog's dismiss listener, which puts a list back after a search has replaced
 * it. On submit, validateInputs gates register, which posts the form with Volley, saves the
 * returned user and subscription fields through PrefManager and opens the login screen, or else
 * shows the server's error text.
 */
package com.quatator.app.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.hbb20.CountryCodePicker;
import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.model.City;
import com.quatator.app.model.Country;
import com.quatator.app.model.State;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    CountryCodePicker countryCodePicker;
    TextView tvCountry, tvState, tvCity, tvLogin;
    EditText etName, etEmail, etMobileNumber;
    RelativeLayout layoutRegister;
    /**
     * Server ids as decimal strings, copied from the picked list entry. Both are null until the
     * first pick; selectedCountryId gates the state picker and selectedStateId gates the city
     * picker.
     */
    String selectedCountryId, selectedStateId;
    /**
     * Used only after a successful registration, to store the returned session and user fields.
     */
    PrefManager prf;
    ProgressBar progressBar;

    // Device ID
    private String deviceId = "";

    /**
     * The records the pickers show. Each list is replaced as a whole by a load or search response;
     * the only in-place edits are the clear() calls made when a parent pick changes.
     */
    private List<Country> countryList = new ArrayList<>();
    private List<State> stateList = new ArrayList<>();
    private List<City> cityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // initView must run first because it sets deviceId, which every request sends in its
        // x-device-id header. The empty search key asks for all countries, up to the 1000-record
        // limit.
        loadCountries("");
    }

    private void initView() {
        prf = new PrefManager(getApplicationContext());
        // Read once here and reused by every request header, by the registration body and by the
        // last check in validateInputs.
        deviceId = DeviceUtils.getDeviceId(this);
        progressBar = findViewById(R.id.spin_kit);
        progressBar.setIndeterminateDrawable(new DoubleBounce());
        etName = findViewById(R.id.edit_name);
        etEmail = findViewById(R.id.edit_email_address);
        countryCodePicker = findViewById(R.id.countryCodePickerRegister);
        etMobileNumber = findViewById(R.id.edit_number);
        tvCountry = findViewById(R.id.edit_country);
        tvState = findViewById(R.id.edit_state);
        tvCity = findViewById(R.id.edit_city);
        layoutRegister = findViewById(R.id.registerlayout);
        tvLogin = findViewById(R.id.login);
        // Finishing this screen means that pressing Back on the login screen does not return to
        // the form.
        tvLogin.setOnClickListener(view -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        // The submit area is disabled before the request goes out, so repeated taps cannot send a
        // second registration. register turns it back on in its setup-failure, response and error
        // paths.
        layoutRegister.setOnClickListener(view -> {
            if (validateInputs()) {
                layoutRegister.setEnabled(false);
                register();
            }
        });
        tvCountry.setOnClickListener(view -> {
            // The list stays empty while the initial loadCountries request is pending, and also
            // after that request fails, so a tap then shows a toast instead of an empty dialog.
            if (!countryList.isEmpty()) {
                showSearchDialog(countryList, "country");
            } else {
                Toast.makeText(this, "Country list is empty", Toast.LENGTH_SHORT).show();
            }
        });
        tvState.setOnClickListener(view -> {
            // States can be picked only after a country has set selectedCountryId, and cities only after
            // a state has set selectedStateId.
            if (selectedCountryId != null && !selectedCountryId.isEmpty()) {
                if (!stateList.isEmpty()) {
                    showSearchDialog(stateList, "state");
                } else {
                    Toast.makeText(this, "State list is empty", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Select country first", Toast.LENGTH_SHORT).show();
            }
        });
        tvCity.setOnClickListener(view -> {
            if (selectedStateId != null && !selectedStateId.isEmpty()) {
                if (!cityList.isEmpty()) {
                    showSearchDialog(cityList, "city");
                } else {
                    Toast.makeText(this, "City list is empty", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Select state first", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, with one toast. Each field is
     * checked for emptiness before its format, so a blank email shows "Enter your email", not
     * "Enter a valid email". Country, state and city are checked by the text in their fields,
     * which only a pick from the dialogs sets.
     */
    private boolean validateInputs() {
        if (etName.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your name", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (etEmail.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your email", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isValidEmail(etEmail.getText().toString().trim())) {
            Toast.makeText(this, "Enter a valid email", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (etMobileNumber.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your phone number", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isValidPhoneNumber(etMobileNumber.getText().toString().trim())) {
            Toast.makeText(this, "Enter a valid phone number", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (tvCountry.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your Country", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (tvState.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your State", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (tvCity.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Enter your City", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Device ID validation
        if (deviceId.isEmpty()) {
            Toast.makeText(this, "Device ID is missing", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the picker for one level. type must be "country", "state" or "city", and originalList
     * is that level's list field at the moment of opening. Typing sends a server search that
     * replaces the adapter rows and the level's list field. A tap maps the name back to an id and
     * resets the lower levels, and dismissing points the list field back at originalList.
     */
    private void showSearchDialog(List<?> originalList, String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BlackDialog);
        LayoutInflater inflater = getLayoutInflater();
        // Only the first letter of type is capitalised, so "state" gives the title "Select State".
        builder.setTitle("Select " + type.substring(0, 1).toUpperCase() + type.substring(1));
        builder.setCancelable(true);
        builder.setView(inflater.inflate(R.layout.dialog_search_list, null));
        AlertDialog dialog = builder.create();
        dialog.show();
        // The views are looked up after show(), once the dialog has installed the inflated layout;
        // before that these lookups would find nothing.
        EditText editText = dialog.findViewById(R.id.edit_search);
        ListView listView = dialog.findViewById(R.id.list_view);
        List<String> list = new ArrayList<>();
        if (type.equals("country")) {
            // The unchecked cast holds only because each caller passes the list whose element
            // class matches type.
            for (Country c : (List<Country>) originalList) {
                list.add(c.getName());
            }
        } else if (type.equals("state")) {
            for (State s : (List<State>) originalList) {
                list.add(s.getName());
            }
        } else if (type.equals("city")) {
            for (City c : (List<City>) originalList) {
                list.add(c.getName());
            }
        }
        // Each row's text is set to white, whatever colour the default list item layout would use.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        // Every change, deletions included, sends a new server search with the whole current text.
        // Typing "ind" sends three requests, each cancelling the one before, so only the last can
        // update the rows.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A search still in flight is dropped, so an older answer cannot land after a
                // newer one.
                Const.getRequestQueue(RegisterActivity.this).cancelAll(adapter);
                if (type.equals("country")) {
                    updateCountryList(s.toString(), adapter, listView, originalList);
                } else if (type.equals("state")) {
                    updateStateList(s.toString(), adapter, listView, originalList);
                } else if (type.equals("city")) {
                    updateCityList(s.toString(), adapter, listView, originalList);
                } else {
                    // Any other type filters the adapter's existing rows locally instead of asking
                    // the server.
                    adapter.getFilter().filter(s);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped name comes from the adapter, whose rows match the level's list field
            // after a search has replaced both.
            String selectedItem = adapter.getItem(position);
            if (type.equals("country")) {
                tvCountry.setText(selectedItem);
                // The id is matched by exact name and the first match wins, so two entries with
                // the same name both resolve to the first one's id. With no match selectedCountryId
                // keeps its previous value.
                for (Country c : countryList) {
                    if (c.getName().equals(selectedItem)) {
                        selectedCountryId = c.getId();
                        break;
                    }
                }
                // A new country makes the earlier state and city invalid, so their lists and
                // fields are emptied before this country's states are requested. Until loadStates
                // answers, the state picker reports an empty list.
                stateList.clear();
                cityList.clear();
                tvState.setText("");
                tvCity.setText("");
                loadStates(selectedCountryId);
            } else if (type.equals("state")) {
                tvState.setText(selectedItem);
                for (State s : stateList) {
                    if (s.getName().equals(selectedItem)) {
                        selectedStateId = s.getId();
                        break;
                    }
                }
                // A new state makes the earlier city invalid in the same way, and the city picker
                // stays empty until loadCities answers.
                cityList.clear();
                tvCity.setText("");
                loadCities(selectedCountryId, selectedStateId);
            } else if (type.equals("city")) {
                tvCity.setText(selectedItem);
                // Clears any error indicator on the city field now that it holds a picked value.
                tvCity.setError(null);
            }
            // Dismissing here also runs the dismiss listener below. The id has already been read
            // from the list field, which may still hold search results at this point.
            dialog.dismiss();
        });
        // Closing the dialog, with or without a pick, drops a search in flight and puts back the
        // full list it opened with, so the next picker does not show only the old matches.
        dialog.setOnDismissListener(d -> {
            Const.getRequestQueue(this).cancelAll(adapter);
            if (type.equals("country")) {
                // originalList is the list object the dialog opened with. A search assigns a new
                // object to the field and leaves that one untouched, so this puts the full list
                // back.
                countryList = (List<Country>) originalList;
            } else if (type.equals("state")) {
                stateList = (List<State>) originalList;
            } else if (type.equals("city")) {
                cityList = (List<City>) originalList;
            }
        });
    }

    /**
     * Besides refreshing the dialog, the response overwrites countryList, so the later name-to-id
     * lookup searches only the latest search results; closing the dialog puts the full list back.
     */
    private void updateCountryList(String query, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        // Sends the whole current text as searchKey and asks for page 1 with at most 1000 names,
        // sorted by name in ascending order. If a search fails, the rows and countryList stay as
        // they were.
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.COUNTRIES_API,
                postData,
                response -> {
                    // parseCountries returns an empty list when status is false, so a search with
                    // no matches empties the rows.
                    countryList = parseCountries(response);
                    List<String> items = new ArrayList<>();
                    for (Country country : countryList) {
                        items.add(country.getName());
                    }
                    // The adapter is refilled in place, so the ListView keeps the same adapter and
                    // redraws from notifyDataSetChanged.
                    adapter.clear();
                    adapter.addAll(items);
                    adapter.notifyDataSetChanged();
                },
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request in this class sends the same four headers; x-device-id carries the
                // id read in initView.
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Tagging the request with this dialog's adapter lets the text watcher and the dismiss
        // listener cancel this dialog's searches and no other requests.
        request.setTag(adapter);
        Const.getRequestQueue(this).add(request);
    }

    /**
     * Works like updateCountryList but limits the search to selectedCountryId and overwrites
     * stateList, which the state tap then searches for the picked name.
     */
    private void updateStateList(String query, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", query);
            // selectedCountryId must be the decimal id string produced by parseCountries, since it is
            // sent as an integer.
            postData.put("countryId", Integer.parseInt(selectedCountryId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.STATES_API,
                postData,
                response -> {
                    // As with countries, stateList now holds only the matches until the dialog is
                    // dismissed.
                    stateList = parseStates(response);
                    List<String> items = new ArrayList<>();
                    for (State state : stateList) {
                        items.add(state.getName());
                    }
                    adapter.clear();
                    adapter.addAll(items);
                    adapter.notifyDataSetChanged();
                },
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        request.setTag(adapter);
        Const.getRequestQueue(this).add(request);
    }

    /**
     * Works like updateStateList one level down: it searches the cities of selectedStateId and
     * overwrites cityList.
     */
    private void updateCityList(String query, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", query);
            // selectedStateId must be the decimal id string produced by parseStates, since it is sent as
            // an integer.
            postData.put("stateId", Integer.parseInt(selectedStateId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.CITIES_API,
                postData,
                response -> {
                    cityList = parseCities(response);
                    List<String> items = new ArrayList<>();
                    for (City city : cityList) {
                        items.add(city.getName());
                    }
                    adapter.clear();
                    adapter.addAll(items);
                    adapter.notifyDataSetChanged();
                },
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        request.setTag(adapter);
        Const.getRequestQueue(this).add(request);
    }

    /**
     * Only onCreate calls it, with an empty key. The response replaces countryList without
     * touching any dialog, so a picker opened before the answer keeps the list it was given.
     */
    private void loadCountries(String searchKey) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure countryList stays empty, so the country picker then shows its empty-list
        // toast.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, Const.COUNTRIES_API, postData,
                response -> countryList = parseCountries(response),
                error -> Toast.makeText(RegisterActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * countryId is the id just stored in selectedCountryId. The captured value is compared on
     * response, which is how a late answer for an earlier pick is recognised.
     */
    private void loadStates(String countryId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", "");
            // The decimal string made by parseCountries is sent back as a number, e.g. "42" is
            // sent as 42.
            postData.put("countryId", Integer.parseInt(countryId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, Const.STATES_API, postData,
                // An answer for a country picked before the current one is dropped.
                response -> { if (countryId.equals(selectedCountryId)) stateList = parseStates(response); },
                error -> Toast.makeText(RegisterActivity.this, "Failed to load states", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * Called from the state tap with the current ids. The captured stateId decides, when the
     * response arrives, whether cityList is replaced.
     */
    private void loadCities(String countryId, String stateId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", 1000);
            postData.put("page", 1);
            postData.put("sortColumn", "name");
            postData.put("sortOrder", "ASC");
            postData.put("searchKey", "");
            // Only the state id goes into the body; cities are filtered by state alone.
            postData.put("stateId", Integer.parseInt(stateId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, Const.CITIES_API, postData,
                // An answer for a state picked before the current one is dropped.
                response -> { if (stateId.equals(selectedStateId)) cityList = parseCities(response); },
                error -> Toast.makeText(RegisterActivity.this, "Failed to load cities", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * Expects an object with a boolean "status" and, under "data", an array
     * "getAllCountries-records" whose records carry an int "i" and a string "nm". A false or
     * missing status gives an empty list. A missing field in a record stops the loop, but the
     * records parsed before it are still returned; for example, a third record without "nm" leaves
     * two countries.
     */
    private List<Country> parseCountries(JSONObject response) {
        List<Country> countries = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject data = response.getJSONObject("data");
                JSONArray countriesArray = data.getJSONArray("getAllCountries-records");
                for (int i = 0; i < countriesArray.length(); i++) {
                    JSONObject countryObj = countriesArray.getJSONObject(i);
                    // The int id becomes a decimal string, e.g. 42 becomes "42", which the state
                    // requests turn back into a number with Integer.parseInt.
                    String id = String.valueOf(countryObj.getInt("i"));
                    String name = countryObj.getString("nm");
                    // The records are not read for an ISO code, so every Country is built with an
                    // empty one.
                    String isoCode = "";
                    countries.add(new Country(id, name, isoCode));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countries;
    }

    /**
     * Same shape and failure behaviour as parseCountries, reading the array
     * "getAllStates-records".
     */
    private List<State> parseStates(JSONObject response) {
        List<State> states = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject data = response.getJSONObject("data");
                JSONArray statesArray = data.getJSONArray("getAllStates-records");
                for (int i = 0; i < statesArray.length(); i++) {
                    JSONObject stateObj = statesArray.getJSONObject(i);
                    String id = String.valueOf(stateObj.getInt("i"));
                    String name = stateObj.getString("nm");
                    String isoCode = "";
                    states.add(new State(id, name, isoCode));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return states;
    }

    /**
     * Same shape and failure behaviour as parseCountries, reading the array
     * "getAllCities-records".
     */
    private List<City> parseCities(JSONObject response) {
        List<City> cities = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject data = response.getJSONObject("data");
                JSONArray citiesArray = data.getJSONArray("getAllCities-records");
                for (int i = 0; i < citiesArray.length(); i++) {
                    JSONObject cityObj = citiesArray.getJSONObject(i);
                    String id = String.valueOf(cityObj.getInt("i"));
                    String name = cityObj.getString("nm");
                    String isoCode = "";
                    cities.add(new City(id, name, isoCode));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cities;
    }

    private boolean isValidEmail(String email) {
        // Uses Android's built-in email pattern. The caller passes trimmed text, so surrounding
        // spaces do not cause a rejection.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isValidPhoneNumber(String phone) {
        // Accepts exactly ten ASCII digits. "9876543210" passes, while a leading "+", an inner
        // space or nine digits fails; the country code comes separately from the picker.
        return phone.matches("^[0-9]{10}$");
    }

    /**
     * Posts the validated form and handles three outcomes: a status-false body, whose message is
     * shown; a success body, whose user data is saved before the login screen opens; and an HTTP
     * or transport error, which is mapped to a short message. Every outcome hides the spinner and
     * re-enables the submit area.
     */
    private void register() {
        progressBar.setVisibility(View.VISIBLE);
        layoutRegister.setEnabled(false);

        JSONObject postData = new JSONObject();
        try {
            // The app version comes from this package's own info. A failed lookup aborts before
            // any request is built.
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            postData.put("name", etName.getText().toString().trim());
            postData.put("email", etEmail.getText().toString().trim());
            // With picker code "91" and number "9876543210", the phone sent is "+919876543210" and
            // countrycode is "+91".
            postData.put("phone", "+" + countryCodePicker.getSelectedCountryCode() + etMobileNumber.getText().toString().trim());
            postData.put("countrycode", "+" + countryCodePicker.getSelectedCountryCode());
            // Country, state and city are sent as the names shown in their fields, not as the
            // selected ids.
            postData.put("country", tvCountry.getText().toString().trim());
            postData.put("state", tvState.getText().toString().trim());
            postData.put("city", tvCity.getText().toString().trim());
            postData.put("device_id", deviceId);
            postData.put("c_version", appVersion);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
            // No response callback will run after this early return, so the busy state set above
            // is undone here.
            progressBar.setVisibility(View.GONE);
            layoutRegister.setEnabled(true);
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("DEVICE_ID", deviceId);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.REGISTER_URL,
                postData,
                response -> {
                    try {
                        // optBoolean treats a missing or non-boolean status as false, so such a
                        // body takes the error path.
                        if (!response.optBoolean("status", false)) {

                            // Message precedence, lowest to highest: the default text, the
                            // top-level message, one additional_info entry or string, a non-empty
                            // error.message, and then a non-empty data string. For example, status
                            // false with error {message: "", additional_info: {email: "taken"}}
                            // shows "taken", but a data string "Try later" would replace it.
                            String msg = response.optString("message", "Registration failed");

                            JSONObject error = response.optJSONObject("error");
                            if (error != null) {

                                String errorMessage = error.optString("message", "");

                                Object additional = error.opt("additional_info");

                                // Only the first key present, checked in the order name, email,
                                // phone, city, state, country, device_id, c_version, supplies the
                                // message.
                                if (additional instanceof JSONObject) {
                                    JSONObject add = (JSONObject) additional;
                                    if (add.has("name")) msg = add.optString("name", msg);
                                    else if (add.has("email")) msg = add.optString("email", msg);
                                    else if (add.has("phone")) msg = add.optString("phone", msg);
                                    else if (add.has("city")) msg = add.optString("city", msg);
                                    else if (add.has("state")) msg = add.optString("state", msg);
                                    else if (add.has("country")) msg = add.optString("country", msg);
                                    else if (add.has("device_id")) msg = add.optString("device_id", msg);
                                    else if (add.has("c_version")) msg = add.optString("c_version", msg);

                                } else if (additional instanceof String && !((String) additional).trim().isEmpty()) {
                                    msg = (String) additional;
                                }

                                // A non-empty top-level error message takes precedence over additional_info
                                if (!errorMessage.trim().isEmpty()) {
                                    msg = errorMessage;
                                }
                            }

                            Object data = response.opt("data");
                            // Checked last, so a non-empty data string overrides every message
                            // chosen above.
                            if (data instanceof String && !((String) data).trim().isEmpty()) {
                                msg = (String) data;
                            }

                            Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
                            // This return still runs the finally block, so the spinner is hidden
                            // and the submit area re-enabled.
                            return;
                        }
                        JSONObject dataObj = response.optJSONObject("data");
                        // A success status with no data object is treated as a failure and stores
                        // nothing.
                        if (dataObj == null) {
                            Toast.makeText(RegisterActivity.this, "Invalid response: data missing", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONObject userObj = dataObj.optJSONObject("user");
                        if (userObj != null) {

                            JSONObject subscription = userObj.optJSONObject("subscription");

                            // Absent fields store defaults: a missing jwt stores "" and a missing
                            // id stores "0".
                            prf.setString("usertoken", dataObj.optString("jwt", ""));
                            prf.setString("userid", String.valueOf(userObj.optInt("id", 0)));
                            prf.setString("username", userObj.optString("first_name", ""));
                            prf.setString("usermobile", userObj.optString("phone", ""));
                            prf.setString("useremail", userObj.optString("email", ""));
                            prf.setString("usercountry", userObj.optString("country", ""));
                            prf.setString("usercity", userObj.optString("city", ""));
                            prf.setString("userstate", userObj.optString("state", ""));

                            // Subscription keys are written only when the user object carries a
                            // subscription; otherwise none of them is written by this response.
                            if (subscription != null) {
                                // Booleans and ints are stored as their string forms, e.g. "true"
                                // or "30".
                                prf.setString("subscription_status", String.valueOf(subscription.optBoolean("status", false)));
                                prf.setString("subscription_name", subscription.optString("name", ""));
                                prf.setString("subscription_price", subscription.optString("package_price", ""));
                                prf.setString("subscription_duration", String.valueOf(subscription.optInt("package_duration", 0)));
                                prf.setString("subscription_description", subscription.optString("package_description", ""));
                                prf.setString("subscription_start", subscription.optString("package_start", ""));
                                prf.setString("subscription_end", subscription.optString("package_end", ""));
                                prf.setString("subscription_remaining_days", String.valueOf(subscription.optInt("remaining_days", 0)));
                            }

                            Toast.makeText(RegisterActivity.this, "Registered Successfully", Toast.LENGTH_LONG).show();
                            Intent loginIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                            // The finally block still runs on this instance after finish(),
                            // resetting its spinner and submit area.
                            finish();
                        } else {
                            // Without a user object nothing is stored and the form stays open for
                            // another try.
                            Toast.makeText(RegisterActivity.this, "Invalid response: user missing", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Any exception while reading or storing the success body shows one
                        // generic message instead of ending the callback.
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                    } finally {
                        // Runs on every response path, including the early returns above.
                        progressBar.setVisibility(View.GONE);
                        layoutRegister.setEnabled(true);
                    }
                },
                error -> {
                    // The error path resets the busy state before choosing the message.
                    progressBar.setVisibility(View.GONE);
                    layoutRegister.setEnabled(true);
                    String errMsg = "Network error, please try again";
                    // networkResponse is null when no HTTP reply arrived, such as on a timeout or
                    // with no connection, and then the network message is kept. Status codes other
                    // than the five listed also keep it; a 404, for example, shows "Network error,
                    // please try again".
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 400:
                                errMsg = "Bad request";
                                break;
                            case 401:
                                errMsg = "Unauthorized request";
                                break;
                            case 422:
                                errMsg = "Validation error";
                                break;
                            case 500:
                                errMsg = "Server error";
                                break;
                            case 502:
                                errMsg = "Bad Gateway";
                                break;
                        }
                        try {
                            new String(error.networkResponse.data, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Toast.makeText(RegisterActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Each attempt waits up to 120,000 ms, that is two minutes, before timing out; the retry
        // count and backoff multiplier are Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                120_000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        Const.getRequestQueue(getApplicationContext()).add(request);
    }
}
