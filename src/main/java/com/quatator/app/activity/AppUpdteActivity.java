/*
 * checkUpdate runs once in onCreate and sends the installed version name and code through
 * ServiceGenerator's ApiInterface with the plain headers; its callbacks arrive on the main thread
 * and set the views directly. retry runs its HEAD check on a single background executor and hands
 * the result to a Handler on the main looper. onDestroy shuts the executor down, interrupting any
 * check still running.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.BuildConfig;
import com.quatator.app.R;
import com.quatator.app.model.UpdateMain;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Opened by the home and category screens when BASE_URL does not answer. It asks the server's
 * app-update for the latest version and shows it; when that call fails too it says the server is
 * unavailable. Retry checks BASE_URL again and reloads MainActivity once it answers.
 */
public class AppUpdteActivity extends AppCompatActivity {

    private TextView title, version, description;
    private Button update, retry;
    private ProgressBar progressBar;
    /**
     * One background thread for the HEAD checks, owned by this activity and shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        title = findViewById(R.id.update_title);
        version = findViewById(R.id.update_version);
        description = findViewById(R.id.update_description);
        update = findViewById(R.id.update_button);
        retry = findViewById(R.id.retry_button);
        progressBar = findViewById(R.id.update_progress);
        // Bound before checkUpdate, so the button works while the update call is still pending.
        retry.setOnClickListener(v -> retry());
        checkUpdate();
    }

    private void checkUpdate() {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject body = new JSONObject();
        // put does not fail for a non-null key with string or int values, so the catch stays
        // empty; the body goes out as a string, which ServiceGenerator's scalars converter sends
        // unchanged.
        try {
            body.put("version_name", BuildConfig.VERSION_NAME);
            body.put("version_code", BuildConfig.VERSION_CODE);
        } catch (JSONException ignored) {
        }
        ServiceGenerator.getApi().checkUpdate(body.toString(), Const.getHeaders())
                .enqueue(new Callback<UpdateMain>() {
                    @Override
                    public void onResponse(Call<UpdateMain> call, Response<UpdateMain> response) {
                        // The spinner is hidden on every path before the result decides what the
                        // screen shows.
                        progressBar.setVisibility(View.GONE);
                        UpdateMain updateMain = response.body();
                        // A non-2xx reply leaves the body null, and a false status or missing data
                        // is treated the same way, so all three show the unavailable message.
                        if (updateMain != null && updateMain.getStatus() && updateMain.getData() != null) {
                            showUpdate(updateMain);
                        } else {
                            showUnavailable();
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateMain> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        showUnavailable();
                    }
                });
    }

    private void showUpdate(UpdateMain updateMain) {
        UpdateMain.UpdateData data = updateMain.getData();
        // force_update changes only the title; the update button appears either way.
        title.setText(data.isForce_update() ? R.string.update_required : R.string.update_available);
        // The string resource formats the server's version number together with the installed
        // VERSION_NAME.
        version.setText(getString(R.string.update_version, data.getVersion_number(), BuildConfig.VERSION_NAME));
        String text = data.getDescription();
        // A non-empty server message goes on its own line above the description: message "New" and
        // description "Fixes" show as "New", then "Fixes" on the next line.
        if (updateMain.getMessage() != null && !updateMain.getMessage().isEmpty()) {
            text = updateMain.getMessage() + "\n" + text;
        }
        description.setText(text);
        String url = data.getUpdate_url();
        // The button is hidden when there is no URL; the listener is still set but cannot be
        // tapped while the button is hidden.
        update.setVisibility(url == null || url.isEmpty() ? View.GONE : View.VISIBLE);
        update.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    private void showUnavailable() {
        // Clears the version line and hides the update button.
        title.setText(R.string.update_server_unavailable);
        version.setText("");
        description.setText(R.string.update_try_later);
        update.setVisibility(View.GONE);
    }

    /** The home screen's check: a HEAD request to BASE_URL, 2xx or 3xx within 10 s. */
    private void retry() {
        // Disabled until the result is posted back, so only one check runs at a time.
        retry.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(() -> {
            boolean reachable;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Const.BASE_URL).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(10000);
                // getResponseCode is what sends the request; any IOException, including a refused
                // or timed-out connection, counts as unreachable.
                int code = connection.getResponseCode();
                connection.disconnect();
                // Redirects count as answering: 200 and 302 pass, 404 and 500 do not.
                reachable = code >= 200 && code < 400;
            } catch (IOException e) {
                reachable = false;
            }
            // Copied into an effectively final local because the lambda below cannot capture
            // reachable, which is assigned in two branches.
            boolean answered = reachable;
            handler.post(() -> {
                retry.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                if (answered) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // Clears the task, so MainActivity starts fresh and this screen and any
                    // screens behind it are removed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.update_still_unavailable, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a check that is still running on the executor.
        executor.shutdownNow();
        super.onDestroy();
    }
}
