/*
 * Shows and edits the signed-in user's profile. On open it fetches the profile with the stored
 * user id and token, fills the name, email, phone and location fields, and copies the answer into
 * preferences. Country, state and city are picked in a search dialog whose keystrokes query the
 * server; each pick clears the levels below it and loads the next one, so picks must go country,
 * then state, then city. The three location lists and the two selected ids are shared by the
 * pickers, the loaders and the search callbacks. Saving validates in the click handler and again
 * in saveData before a PUT; missing credentials, a 401 or an "Unauthenticated." message send the
 * user to login.
 */
package com.quatator.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.model.City;
import com.quatator.app.model.Country;
import com.quatator.app.model.State;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here carries the apikey, x-device-id and app_type headers with a JSON content
 * type; the profile read and the save also add the stored user token as AccessToken.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Sent unchanged as the apikey header by each request builder below.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    EditText editTextName, editTextEmail;
    TextView editTextMobile, tvCountry, tvState, tvCity;
    PrefManager prf;
    /**
     * selectedCountryId and selectedStateId hold decimal id strings from the parsers and are
     * written only by the picker's item click; the state and city pickers and their searches stay
     * blocked while the matching id is null or empty. userId is copied from preferences in
     * onCreate.
     */
    String userId, selectedCountryId, selectedStateId;
    ProgressBar progressBar;
    View save;

    /**
     * Read once in onCreate and sent as the x-device-id header; the header maps read this field
     * when Volley builds each request, so it must be set before the first request is queued.
     */
    private String deviceId = ""; // Holds the device ID
    /**
     * Each list is replaced wholesale by a loader or a search response rather than edited in
     * place, apart from the clear() calls when a higher level is picked. The pickers open with
     * whatever list is current, so an empty list means no load has finished, or the last one
     * failed or returned no records.
     */
    private List<Country> countryList = new ArrayList<>();
    private List<State> stateList = new ArrayList<>();
    private List<City> cityList = new ArrayList<>();

    /**
     * Works for any activity: hideSoftInputFromWindow only needs a window token, and flag 0 asks
     * for the keyboard to be hidden with no extra conditions.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null)
        {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        hideKeyboard(ProfileActivity.this);

        // Preferences must exist before loadUserProfile, which reads the user id and token from
        // them and may log out.
        prf = new PrefManager(getApplicationContext());
        progressBar = findViewById(R.id.spin_kit);
        // The spinner drawable replaces the bar's indeterminate drawable; the bar is shown and
        // hidden around the profile read and the save.
        progressBar.setIndeterminateDrawable(new DoubleBounce());

        // Set before any request is queued, since every header map includes it.
        deviceId = DeviceUtils.getDeviceId(this);

        // Initialize UI elements
        editTextName = findViewById(R.id.edit_name);
        editTextEmail = findViewById(R.id.edit_email_address);
        editTextMobile = findViewById(R.id.edit_number);
        tvCountry = findViewById(R.id.edit_country);
        tvState = findViewById(R.id.edit_state);
        tvCity = findViewById(R.id.edit_city);
        save = findViewById(R.id.register_layout_btn);


        // Fetches the profile asynchronously. If the stored credentials are missing or bad it logs
        // out and finishes at once, yet the rest of onCreate still runs, queuing the country load
        // and wiring the listeners on a finishing activity.
        loadUserProfile();

        // Load initial countries list
        loadCountries("");

        // Read after loadUserProfile has been queued; the profile response later rewrites the
        // "userid" preference, but this field keeps the value stored at launch.
        userId = prf.getString("userid");

        // Checks run top to bottom and only the first failure is shown. The phone pattern is
        // checked only here and the email pattern only in saveData, which repeats the empty checks
        // for the other fields. For example "Ann", "a@b", "+919876543210" with all three locations
        // set passes here and then fails in saveData on the email format.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextName.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your name", Toast.LENGTH_SHORT).show();
                } else if (editTextEmail.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your email", Toast.LENGTH_SHORT).show();
                } else if (editTextMobile.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your phone number", Toast.LENGTH_SHORT).show();
                } else if (!isValidPhoneNumber(editTextMobile.getText().toString())) {
                    Toast.makeText(ProfileActivity.this, "Enter a valid phone number", Toast.LENGTH_SHORT).show();
                } else if (tvCountry.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your Country", Toast.LENGTH_SHORT).show();
                } else if (tvState.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your State", Toast.LENGTH_SHORT).show();
                } else if (tvCity.getText().toString().isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Enter your City", Toast.LENGTH_SHORT).show();
                } else {
                    // If all checks pass, call the saveData method
                    saveData();
                }
            }
        });

        // Country selection
        tvCountry.setOnClickListener(v -> {
            // Relies on loadCountries having answered; until then, or after it fails, the picker
            // cannot open.
            if (!countryList.isEmpty()) {
                showSearchDialog(countryList, "country");
            } else {
                Toast.makeText(this, "Country list is empty", Toast.LENGTH_SHORT).show();
            }
        });

        // State selection
        tvState.setOnClickListener(v -> {
            // selectedCountryId is set only by picking in the dialog. A country name filled in from the
            // loaded profile does not set it, so the user must pick a country again before
            // choosing a state.
            if (selectedCountryId == null || selectedCountryId.isEmpty()) {
                Toast.makeText(this, "Select country first", Toast.LENGTH_SHORT).show();
            } else if (!stateList.isEmpty()) {
                showSearchDialog(stateList, "state");
            } else {
                Toast.makeText(this, "State list is empty", Toast.LENGTH_SHORT).show();
            }
        });

        // City selection
        tvCity.setOnClickListener(v -> {
            // selectedStateId is set only by a state pick, so a state name shown from the loaded
            // profile does not unlock this picker.
            if (selectedStateId == null || selectedStateId.isEmpty()) {
                Toast.makeText(this, "Select state first", Toast.LENGTH_SHORT).show();
            } else if (!cityList.isEmpty()) {
                showSearchDialog(cityList, "city");
            } else {
                Toast.makeText(this, "City list is empty", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a searchable picker for one level. The type must be "country", "state" or "city" and
     * must match the element type of list, since the casts below depend on it; a mismatch would
     * throw ClassCastException while the rows are built. The list passed in is captured and put
     * back into its field on dismiss.
     */
    private void showSearchDialog(List<?> list, String type) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.BlackDialog);
        LayoutInflater inflater = getLayoutInflater();

        // Capitalises only the first letter: "state" gives "Select State".
        String title = "Select " + type.substring(0, 1).toUpperCase() + type.substring(1);
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(true);

        View dialogView = inflater.inflate(R.layout.dialog_search_list, null);
        dialogBuilder.setView(dialogView);

        // The builder's create() does not install the content view yet; show() does, so
        // findViewById only finds the search box and list view after this call.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        EditText editSearch = alertDialog.findViewById(R.id.edit_search);
        ListView listView = alertDialog.findViewById(R.id.list_view);

        // Create list items to display
        List<String> displayItems = new ArrayList<>();

        // Rows hold names only; ids are recovered later by matching the tapped name against the
        // current list field.
        if (type.equals("country")) {
            for (Country c : (List<Country>) list) {
                displayItems.add(c.getName());
            }
        } else if (type.equals("state")) {
            for (State s : (List<State>) list) {
                displayItems.add(s.getName());
            }
        } else if (type.equals("city")) {
            for (City c : (List<City>) list) {
                displayItems.add(c.getName());
            }
        }

        // Forces white text on each row; the rest of the row comes from the platform's
        // simple_list_item_1. displayItems becomes the adapter's backing list, so the search
        // callbacks' clear and addAll change it too.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                return view;
            }
        };

        listView.setAdapter(adapter);

        // Set up text change listener for search
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke sends a new server search, and its response replaces both the
                // adapter rows and the matching list field. A search still in flight is dropped,
                // so an older answer cannot land after a newer one.
                Const.getRequestQueue(ProfileActivity.this).cancelAll(adapter);
                if (type.equals("country")) {
                    // Fetch updated countries based on search
                    updateCountryList(s.toString(), adapter, listView, list);
                } else if (type.equals("state")) {
                    // Fetch updated states based on search
                    updateStateList(s.toString(), adapter, listView, list);
                } else if (type.equals("city")) {
                    // Fetch updated cities based on search
                    updateCityList(s.toString(), adapter, listView, list);
                } else {
                    // Local filtering runs only for a type other than the three above, and the
                    // click handlers in this class never pass one.
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Each pick writes its text field, resets the levels below and starts the next level's
        // load before closing the dialog.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            String selectedItem = adapter.getItem(pos);
            if (type.equals("country")) {
                tvCountry.setText(selectedItem);
                // pos indexes the adapter's current rows, and the list field may hold only the
                // last search's matches, so the tapped name is looked up among what is on screen.
                // With duplicate names the first match's id is taken; with no match the id keeps
                // its previous value.
                for (Country c : countryList) {
                    if (c.getName().equals(selectedItem)) {
                        selectedCountryId = c.getId();
                        break;
                    }
                }
                // Clear subsequent data when country changes
                stateList.clear();
                cityList.clear();
                tvState.setText("");
                tvCity.setText("");
                // Starts the state load for the new id; its answer fills stateList only if this id
                // is still selected when it arrives, and the state picker reports an empty list
                // until then.
                loadStates(selectedCountryId);
            } else if (type.equals("state")) {
                tvState.setText(selectedItem);
                for (State s : stateList) {
                    if (s.getName().equals(selectedItem)) {
                        selectedStateId = s.getId();
                        break;
                    }
                }
                // Clear city data when state changes
                cityList.clear();
                tvCity.setText("");
                // Passes both ids, but only the state id goes into the request body.
                loadCities(selectedCountryId, selectedStateId);
            } else if (type.equals("city")) {
                tvCity.setText(selectedItem);
            }
            // Dismissing also fires the dismiss listener, which puts the opening list back.
            alertDialog.dismiss();
        });

        // Closing the dialog, with or without a pick, drops a search in flight and puts back the
        // full list it opened with, so the next picker does not show only the old matches.
        alertDialog.setOnDismissListener(d -> {
            // Requests from this dialog are tagged with its adapter, so this cancels only those
            // and leaves loadCountries, loadStates and loadCities untouched.
            Const.getRequestQueue(this).cancelAll(adapter);
            if (type.equals("country")) {
                // The search callbacks assign fresh lists to the fields instead of changing list,
                // so the object captured here still holds the full set the dialog opened with.
                countryList = (List<Country>) list;
            } else if (type.equals("state")) {
                stateList = (List<State>) list;
            } else if (type.equals("city")) {
                cityList = (List<City>) list;
            }
        });
    }

    /**
     * Server-side search for the country picker, tagged with the dialog's adapter. On success the
     * response replaces countryList and the dialog rows; on error both stay as they were.
     */
    private void updateCountryList(String searchKey, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        JSONObject params = new JSONObject();
        try {
            // searchKey is the whole search box text, not just the last character. The body
            // matches loadCountries, so an empty key, as after the box is cleared, asks for the
            // same first page of up to 1000 names sorted A to Z.
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.COUNTRIES_API, params,
                response -> {
                    // Parse and update the country list
                    countryList = parseCountries(response);
                    // Refresh the adapter with new data
                    List<String> displayItems = new ArrayList<>();
                    for (Country c : countryList) {
                        displayItems.add(c.getName());
                    }
                    // clear, addAll and notifyDataSetChanged change the adapter's rows in place,
                    // so the list view refreshes without a new adapter.
                    adapter.clear();
                    adapter.addAll(displayItems);
                    adapter.notifyDataSetChanged();
                },
                error -> {
                    // Search errors are ignored
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // The tag lets cancelAll(adapter) in the text watcher and the dismiss listener drop this
        // request; Volley then delivers neither callback.
        request.setTag(adapter);
        Const.getRequestQueue(this).add(request);
    }

    private void updateStateList(String searchKey, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        // Searching states needs the country id in the body; without it the keystroke is ignored
        // and the rows stay unchanged.
        if (selectedCountryId == null || selectedCountryId.isEmpty()) {
            // Don't search if country is not selected
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", searchKey);
            // Ids are built with String.valueOf(getInt(...)) in parseCountries, so any selectedCountryId
            // set by the picker parses back to an int here.
            params.put("countryId", Integer.parseInt(selectedCountryId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.STATES_API, params,
                response -> {
                    // Parse and update the state list
                    stateList = parseStates(response);
                    // Refresh the adapter with new data
                    List<String> displayItems = new ArrayList<>();
                    for (State s : stateList) {
                        displayItems.add(s.getName());
                    }
                    adapter.clear();
                    adapter.addAll(displayItems);
                    adapter.notifyDataSetChanged();
                },
                error -> {
                    // Search errors are ignored
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        request.setTag(adapter);
        Const.getRequestQueue(this).add(request);
    }

    private void updateCityList(String searchKey, ArrayAdapter<String> adapter, ListView listView, List<?> originalList) {
        // With no state id the keystroke does nothing and the rows stay unchanged.
        if (selectedStateId == null || selectedStateId.isEmpty()) {
            // Don't search if state is not selected
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", searchKey);
            // Same rule as countryId: selectedStateId comes from parseStates, so it is always a decimal
            // int string.
            params.put("stateId", Integer.parseInt(selectedStateId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.CITIES_API, params,
                response -> {
                    // Parse and update the city list
                    cityList = parseCities(response);
                    // Refresh the adapter with new data
                    List<String> displayItems = new ArrayList<>();
                    for (City c : cityList) {
                        displayItems.add(c.getName());
                    }
                    adapter.clear();
                    adapter.addAll(displayItems);
                    adapter.notifyDataSetChanged();
                },
                error -> {
                    // Search errors are ignored
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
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
     * Fills countryList once at start with an empty search key. The request has no tag, so closing
     * a picker does not cancel it. On failure a toast shows and countryList stays as it was, empty
     * at start, so the country picker reports an empty list.
     */
    private void loadCountries(String searchKey) {
        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.COUNTRIES_API, params,
                response -> {
                    countryList = parseCountries(response);
                },
                error -> {
                    Toast.makeText(ProfileActivity.this, "Failed to load countries", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * Loads the full state list for a picked country. A null or empty id returns at once with no
     * request.
     */
    private void loadStates(String countryId) {
        if (countryId == null || countryId.isEmpty()) return;

        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", "");
            // A NumberFormatException here is only logged; the request is then built without the
            // countryId key.
            params.put("countryId", Integer.parseInt(countryId));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.STATES_API, params,
                response -> {
                    // An answer for a country picked before the current one is dropped.
                    if (countryId.equals(selectedCountryId)) stateList = parseStates(response);
                },
                error -> {
                    Toast.makeText(ProfileActivity.this, "Failed to load states", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * Loads the full city list for a picked state and keeps the answer only if stateId is still
     * the selected one; for example a reply for state "3" arriving after state "8" was picked is
     * dropped.
     */
    private void loadCities(String countryId, String stateId) {
        if (stateId == null || stateId.isEmpty()) return;

        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1000);
            params.put("page", 1);
            params.put("sortColumn", "name");
            params.put("sortOrder", "ASC");
            params.put("searchKey", "");
            params.put("stateId", Integer.parseInt(stateId));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.CITIES_API, params,
                response -> {
                    // An answer for a state picked before the current one is dropped.
                    if (stateId.equals(selectedStateId)) cityList = parseCities(response);
                },
                error -> {
                    Toast.makeText(ProfileActivity.this, "Failed to load cities", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Const.getRequestQueue(this).add(request);
    }

    /**
     * Expects {"status":true,"data":{"getAllCountries-records":[{"i":..,"nm":..}, ...]}}. A false
     * status gives an empty list, and a missing status or data throws, which is caught, also
     * giving an empty list. Records read before a JSONException are kept: with
     * [{"i":4,"nm":"A"},{"nm":"B"}] the second lacks "i", so the result holds only A.
     */
    private List<Country> parseCountries(JSONObject response) {
        List<Country> list = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray recordsArray = dataObj.getJSONArray("getAllCountries-records");
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject obj = recordsArray.getJSONObject(i);
                    // getInt also accepts a numeric string or a decimal, so "i" values 42, "42"
                    // and 42.0 all give the id "42".
                    String id = String.valueOf(obj.getInt("i"));
                    String name = obj.getString("nm");
                    list.add(new Country(id, name, ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same shape and failure rules as parseCountries, reading getAllStates-records.
     */
    private List<State> parseStates(JSONObject response) {
        List<State> list = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray recordsArray = dataObj.getJSONArray("getAllStates-records");
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject obj = recordsArray.getJSONObject(i);
                    String id = String.valueOf(obj.getInt("i"));
                    String name = obj.getString("nm");
                    list.add(new State(id, name, ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same shape and failure rules as parseCountries, reading getAllCities-records.
     */
    private List<City> parseCities(JSONObject response) {
        List<City> list = new ArrayList<>();
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                JSONObject dataObj = response.getJSONObject("data");
                JSONArray recordsArray = dataObj.getJSONArray("getAllCities-records");
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject obj = recordsArray.getJSONObject(i);
                    String id = String.valueOf(obj.getInt("i"));
                    String name = obj.getString("nm");
                    list.add(new City(id, name, ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Examples: "+919876543210" has 12 digits and passes; "9876543210" has 10 and fails; spaces or
     * dashes anywhere also fail.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        // Optional leading '+' followed by 11 to 13 digits: the 1-3 digit dial code and the ten
        // digits registration takes
        return phoneNumber.matches("^\\+?[0-9]{11,13}$");
    }

    /**
     * Reads the profile for the stored user and, on success, writes it into the fields and
     * preferences. A missing or non-numeric id, or a missing token, ends in a local logout before
     * any request. The progress bar is shown just before queuing and hidden on every callback
     * path.
     */
    private void loadUserProfile() {
        // Shadows the userId field; the payload uses this fresh read.
        String userId = prf.getString("userid"); // Get the user ID
        String usertoken = prf.getString("usertoken"); // Get the user token

        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_LONG).show();
            performLocalLogout();
            return;
        }

        // Validate userId as integer
        int userIdInt;
        try {
            // Example: "105" becomes 105 in the body; "abc" fails here and logs out, while blank
            // values were already stopped by the check above.
            userIdInt = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid user ID", Toast.LENGTH_LONG).show();
            performLocalLogout();
            return;
        }

        if (usertoken == null || usertoken.trim().isEmpty()) {
            Toast.makeText(this, "Authentication token missing", Toast.LENGTH_LONG).show();
            performLocalLogout();
            return;
        }

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("userId", userIdInt); // Send as integer in the payload
        } catch (JSONException | NumberFormatException e) {
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Const.PROFILE_GET_USER, parameters,
                response -> {
                    try {
                        // A missing status counts as failure.
                        boolean status = response.optBoolean("status", false);
                        if (status) {
                            // Handle success response
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONObject subscription = data.optJSONObject("subscription");

                                // Missing keys give empty text. This text is what saveData later
                                // sends, so location names come from here unless the pickers
                                // replace them.
                                editTextName.setText(data.optString("first_name", ""));
                                editTextEmail.setText(data.optString("email", ""));
                                editTextMobile.setText(data.optString("phone", ""));
                                tvCountry.setText(data.optString("country", ""));
                                tvState.setText(data.optString("state", ""));
                                tvCity.setText(data.optString("city", ""));

                                // Save profile details to preferences
                                prf.setString("userid", String.valueOf(data.optInt("id", 0)));
                                prf.setString("username", data.optString("first_name", ""));
                                prf.setString("usermobile", data.optString("phone", ""));
                                prf.setString("useremail", data.optString("email", ""));
                                prf.setString("usercountry", data.optString("country", ""));
                                prf.setString("usercity", data.optString("city", ""));
                                prf.setString("userstate", data.optString("state", ""));

                                // Subscription keys are written only when the object is present;
                                // without it the stored values stay as before.
                                if (subscription != null) {
                                    prf.setString("subscription_status", String.valueOf(subscription.optBoolean("status", false)));
                                    prf.setString("subscription_name", subscription.optString("name", ""));
                                    // opt returns the raw value, so a price of 9.99 is stored as
                                    // "9.99" and a missing price as the text "null".
                                    prf.setString("subscription_price", String.valueOf(subscription.opt("package_price")));
                                    prf.setString("subscription_duration", String.valueOf(subscription.optInt("package_duration", 0)));
                                    prf.setString("subscription_description", subscription.optString("package_description", ""));
                                    prf.setString("subscription_start", subscription.optString("package_start", ""));
                                    prf.setString("subscription_end", subscription.optString("package_end", ""));
                                    prf.setString("subscription_remaining_days", String.valueOf(subscription.optInt("remaining_days", 0)));
                                }
                            } else {
                                Toast.makeText(this, "Invalid response: data missing", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Handle error response
                            String message = response.optString("message", "An error occurred, please try again");
                            JSONObject error = response.optJSONObject("error");
                            if (error != null) {
                                String errMsg = error.optString("message", "");
                                if (!errMsg.trim().isEmpty()) message = errMsg;
                                Object additionalInfoObj = error.opt("additional_info");
                                if (additionalInfoObj instanceof String && !((String)additionalInfoObj).trim().isEmpty()) {
                                    message = (String) additionalInfoObj;
                                }
                            }
                            Object dataObj = response.opt("data");
                            if (dataObj instanceof String && !((String)dataObj).trim().isEmpty()) {
                                message = (String) dataObj;
                            }
                            // Compared without regard to case and after the overrides above, so
                            // "unauthenticated." from any of those sources logs out instead of
                            // showing a toast.
                            if (message.equalsIgnoreCase("Unauthenticated.")) {
                                performLocalLogout();
                            } else {
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Also catches exceptions from the field and preference updates; the
                        // finally block still hides the progress bar.
                        Toast.makeText(this, "Error parsing response", Toast.LENGTH_LONG).show();
                    } finally {
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    String message = "Network error, please try again";
                    // networkResponse is null when no HTTP answer came back, for example a timeout
                    // or no connection, and then the generic message is shown.
                    if (error.networkResponse != null) {
                        // A 401 logs out without reading the body.
                        if (error.networkResponse.statusCode == 401) {
                            Toast.makeText(ProfileActivity.this, "You have been logged out because your account was logged in on another device.", Toast.LENGTH_LONG).show();
                            performLocalLogout();
                            return;
                        }
                        try {
                            // The body is decoded as UTF-8 and read for a top-level message only;
                            // a body that is not JSON leaves the current message in place.
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            JSONObject errorObj = new JSONObject(responseBody);
                            message = errorObj.optString("message", message);
                            if (message.equalsIgnoreCase("Unauthenticated.")) {
                                performLocalLogout();
                                return;
                            }
                        } catch (Exception ignored) {}
                    }
                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("AccessToken", usertoken);
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Each attempt may wait 120000 ms, two minutes, before timing out; the retry count and
        // backoff use Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        Const.getRequestQueue(getApplicationContext()).add(jsonObjReq);
    }

    /**
     * Performs a local logout by clearing preferences and redirecting to the login screen.
     */
    private void performLocalLogout() {
        try {
            // Name, id and mobile are read before any preference changes so the socket disconnect
            // carries them.
            String username = prf.getString("username");
            String userid = prf.getString("userid");
            String usermobile = prf.getString("usermobile");

            // An exception anywhere in this block shows its message and leaves this activity open.
            SocketManager socketManager = SocketManager.getInstance(this);
            socketManager.emitDisconnectUser(username, userid, usermobile);

            // These flags are written before prf.logout() runs.
            prf.setString("LOGGED", "FALSE");
            prf.setString("subscription_status", "false");
            prf.setString("first", "true");
            prf.logout();
            Toast.makeText(this, "You have been logged out", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP with NEW_TASK brings login forward, closing activities above an existing
            // login instance in its task; finish() then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Error during logout: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isValidEmail(String email) {
        // Android's address pattern: a plus sign, subdomains, digits, hyphens and capitals pass
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

/**
 * Reads and trims every field, checks the token, repeats the emptiness checks with the email
 * format added, then sends a PUT. Success opens MainActivity and finishes this screen; failures
 * show a message or log out.
 */
private void saveData() {
        String name = editTextName.getText().toString().trim();
        String email = editTextEmail.getText().toString().trim();
        String mobile = editTextMobile.getText().toString().trim();
        String country = tvCountry.getText().toString().trim();
        String state = tvState.getText().toString().trim();
        String city = tvCity.getText().toString().trim();

        // A missing token logs out before any field is checked.
        String usertoken = prf.getString("usertoken");
        if (usertoken == null || usertoken.trim().isEmpty()) {
            Toast.makeText(this, "Authentication token missing", Toast.LENGTH_LONG).show();
            performLocalLogout();
            return;
        }

        // All fields are mandatory, check each one
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter name", Toast.LENGTH_LONG).show();
            return;
        }
        if (email.isEmpty()) {
            Toast.makeText(this, "Please enter email", Toast.LENGTH_LONG).show();
            return;
        }
        // The only place the email format is checked.
        if (!isValidEmail(email)) {
            Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_LONG).show();
            return;
        }
        if (country.isEmpty()) {
            Toast.makeText(this, "Please enter country", Toast.LENGTH_LONG).show();
            return;
        }
        if (state.isEmpty()) {
            Toast.makeText(this, "Please enter state", Toast.LENGTH_LONG).show();
            return;
        }
        if (city.isEmpty()) {
            Toast.makeText(this, "Please enter city", Toast.LENGTH_LONG).show();
            return;
        }

        // The body holds the five trimmed values name, email, country, state and city as plain
        // strings; locations go as names, not ids.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", name);
            parameters.put("email", email);
            parameters.put("country", country);
            parameters.put("state", state);
            parameters.put("city", city);
        } catch (JSONException e) {
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Shown only after every check passes, so the early returns above never leave it visible.
        progressBar.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, Const.UPDATE_PROFILE, parameters,
                response -> {
                    try {
                        boolean status = response.optBoolean("status", false);
                        // The server's message, or a default, is toasted, then MainActivity starts
                        // and this activity finishes; the finally block still hides the progress
                        // bar.
                        if (status) {
                            Toast.makeText(this, response.optString("message", "Profile updated successfully"), Toast.LENGTH_LONG).show();
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        } else {
                            // Starts from the top-level message or the default; a non-blank
                            // error.message replaces it, then error.additional_info, then a
                            // non-blank string in data, so the last source present wins.
                            String message = response.optString("message", "An error occurred, please try again");
                            JSONObject error = response.optJSONObject("error");
                            if (error != null) {
                                String errMsg = error.optString("message", "");
                                if (!errMsg.trim().isEmpty()) message = errMsg;

                                Object additionalInfoObj = error.opt("additional_info");
                                if (additionalInfoObj instanceof String && !((String)additionalInfoObj).trim().isEmpty()) {
                                    message = (String) additionalInfoObj;
                                } else if (additionalInfoObj instanceof JSONObject) {
                                    JSONObject additionalInfo = (JSONObject) additionalInfoObj;
                                    if (additionalInfo.has("email")) {
                                        message = additionalInfo.optString("email", message);
                                    } else if (additionalInfo.has("name")) {
                                        message = additionalInfo.optString("name", message);
                                    } else if (additionalInfo.has("city")) {
                                        message = additionalInfo.optString("city", message);
                                    } else if (additionalInfo.has("state")) {
                                        message = additionalInfo.optString("state", message);
                                    } else if (additionalInfo.has("country")) {
                                        message = additionalInfo.optString("country", message);
                                    }
                                }
                            }
                            Object dataObj = response.opt("data");
                            if (dataObj instanceof String && !((String)dataObj).trim().isEmpty()) {
                                message = (String) dataObj;
                            }
                            // Same logout rule as the profile read; any other text is toasted.
                            if (message.equalsIgnoreCase("Unauthenticated.")) {
                                performLocalLogout();
                            } else {
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error parsing response", Toast.LENGTH_LONG).show();
                    } finally {
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    // Status codes pick a fallback text first: 400, 422, 500 and 502 have their
                    // own, 401 logs out at once, and any other code keeps the network message. A
                    // JSON body can then override it.
                    progressBar.setVisibility(View.GONE);
                    String message = "Network error, please try again";
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401) {
                            Toast.makeText(ProfileActivity.this, "You have been logged out because your account was logged in on another device.", Toast.LENGTH_LONG).show();
                            performLocalLogout();
                            return;
                        } else if (statusCode == 400) {
                            message = "Bad request";
                        } else if (statusCode == 422) {
                            message = "Validation error";
                        } else if (statusCode == 500) {
                            message = "Server error";
                        } else if (statusCode == 502) {
                            message = "Bad Gateway";
                        }
                        // Unlike the success-path parser, additional_info is read at the body's
                        // top level, not under error. Example: a 422 with
                        // {"message":"","additional_info":{"name":"Required"}} keeps "Validation
                        // error" past the blank message, then shows "Required".
                        try {
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            JSONObject errorObj = new JSONObject(responseBody);
                            String errMsg = errorObj.optString("message", "");
                            if (!errMsg.trim().isEmpty()) {
                                message = errMsg;
                            }
                            // Show detailed error from additional_info if present
                            Object additionalInfoObj = errorObj.opt("additional_info");
                            if (additionalInfoObj instanceof String && !((String)additionalInfoObj).trim().isEmpty()) {
                                message = (String) additionalInfoObj;
                            } else if (additionalInfoObj instanceof JSONObject) {
                                JSONObject additionalInfo = (JSONObject) additionalInfoObj;
                                if (additionalInfo.has("email")) {
                                    message = additionalInfo.optString("email", message);
                                } else if (additionalInfo.has("name")) {
                                    message = additionalInfo.optString("name", message);
                                } else if (additionalInfo.has("city")) {
                                    message = additionalInfo.optString("city", message);
                                } else if (additionalInfo.has("state")) {
                                    message = additionalInfo.optString("state", message);
                                } else if (additionalInfo.has("country")) {
                                    message = additionalInfo.optString("country", message);
                                }
                            }
                            // Sees the message after the body overrides; a body that fails to
                            // parse skips this check and the status text is shown.
                            if (message.equalsIgnoreCase("Unauthenticated.")) {
                                performLocalLogout();
                                return;
                            }
                        } catch (Exception ignored) {}
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("AccessToken", usertoken);
                headers.put("apikey", API_KEY);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Same per-attempt timeout and Volley defaults as the profile read.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        Const.getRequestQueue(getApplicationContext()).add(jsonObjReq);
    }
    }
