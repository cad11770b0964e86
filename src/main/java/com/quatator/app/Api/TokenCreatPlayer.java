/*
 * Obtains a token from an auth service and attaches it to a URL. getAuthToken posts a JSON body
 * holding a fixed user name and password to Const.BASE_URL plus "auth/" plus the endpoint, sends
 * the cached device ID as a header, and returns the string stored in the response under a key
 * equal to the endpoint. buildUrlWithToken calls it, trims the token with processToken and appends
 * it as a query parameter. The device ID is static state shared by all calls, and no token can be
 * fetched until it has been set through initialize or a non-null context.
 */
package com.quatator.app.Api;

import android.content.Context;

import com.quatator.app.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenCreatPlayer {
    public static final String ENDPOINT = "yui27vg12";
    private static final String USER_NAME = "YOUR_USER_NAME";
    private static final String PASSWORD = "YOUR_PASSWORD";

    // Store device ID
    private static String DEVICE_ID = null;

    /**
     * Initialize with context to get device ID
     */
    public static void initialize(Context context) {
        if (context != null) {
            // Each call with a non-null context overwrites any earlier ID, while a null context
            // leaves the cached value unchanged.
            DEVICE_ID = DeviceUtils.getDeviceId(context);
        }
    }

    /**
     * Returns null on any failure: missing endpoint or device ID, non-200 status, empty body, a
     * response lacking the endpoint key, or any exception. Example: endpoint "abc" posts to
     * BASE_URL + "auth/abc", and a 200 body {"abc":"t"} yields "t".
     */
    public static String getAuthToken(String endpoint, Context context) {
        // Initialize device ID if context provided
        if (DEVICE_ID == null && context != null) {
            // The ID is filled only while it is still null, so a context passed on later calls is
            // not used here.
            initialize(context);
        }

        HttpURLConnection urlConnection = null;
        try {
            // Validate inputs
            if (endpoint == null || endpoint.isEmpty() ||
                    DEVICE_ID == null || DEVICE_ID.isEmpty()) {
                // This check comes after initialization so that a context passed on this call can
                // still supply the ID.
                return null;
            }

            // Build URL
            String authUrl = Const.BASE_URL + "auth/" + endpoint;
            URL url = new URL(authUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Set request method
            urlConnection.setRequestMethod("POST");

            // Set headers
            urlConnection.setRequestProperty("apikey", "YOUR_API_KEY");
            urlConnection.setRequestProperty("x-device-id", DEVICE_ID);
            urlConnection.setRequestProperty("app_type", Const.APP_TYPE);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", "SpecialEffect/1.0");

            // Enable input/output
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // A connect or read taking longer than 15000 ms raises an IOException, which ends up
            // as a null result.
            urlConnection.setConnectTimeout(15000); // 15 seconds
            urlConnection.setReadTimeout(15000);    // 15 seconds

            // Create JSON body
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_name", USER_NAME);
            jsonBody.put("password", PASSWORD);

            // Convert to string
            String jsonInputString = jsonBody.toString();

            // Write to output stream
            try (OutputStream os = urlConnection.getOutputStream()) {
                // The body is fully written and its stream closed before getResponseCode, which
                // completes the exchange and reads the status.
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Get response
            int responseCode = urlConnection.getResponseCode();

            String responseData;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are joined without separators before the whole text is parsed as
                        // one JSON object.
                        response.append(responseLine);
                    }
                }

                responseData = response.toString();

                // Parse the JSON response
                if (responseData != null && !responseData.isEmpty()) {
                    JSONObject rootObject = new JSONObject(responseData);


                    // getString throws JSONException for a missing key, so has() checks for the
                    // key first.
                    if (rootObject.has(endpoint)) {
                        return rootObject.getString(endpoint);
                    } else {
                        return null;
                    }

                }
            } else {
                // Error response
                // The error body is read and discarded; getErrorStream can return null, which
                // the catch absorbs.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(urlConnection.getErrorStream()))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine);
                    }
                } catch (Exception e) {
                }
            }

            // Reached for non-200 responses and for a 200 response with an empty body.
            return null;

        } catch (IOException | JSONException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, including the early null returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static String buildUrlWithToken(String originalUrl, String endpoint, Context context) {
        // A null or empty URL yields an empty string rather than null.
        if (originalUrl == null || originalUrl.isEmpty()) {
            return "";
        }

        if (endpoint == null || endpoint.isEmpty()) {
            return originalUrl;
        }

        // With Android's default thread policy, calling this on the main thread makes the network
        // call throw; getAuthToken catches that and returns null, so the URL comes back unchanged.
        String token = getAuthToken(endpoint, context);

        if (token != null && !token.isEmpty()) {
            String processedToken = processToken(token);
            // "?token=" is added only when the URL lacks it ("&token=" when it already has a query);
            // otherwise the token is appended directly to the end of the URL.
            String separator = originalUrl.contains("?token=") ? "" : originalUrl.contains("?") ? "&token=" : "?token=";
            // Spaces anywhere in the result, including the original URL, become %20, and no other
            // characters are escaped. Example: "a b?x=1" with processed token "t" gives
            // "a%20b?x=1&token=t".
            return (originalUrl + separator + processedToken).replaceAll(" ", "%20");
        }

        return originalUrl;
    }

    private static String processToken(String token) {
        // Strip the first and last four characters of longer tokens
        if (token == null || token.isEmpty()) {
            return "";
        }

        // Example: "ABCD1234WXYZ" (12 characters) becomes "1234", while an eight-character token
        // such as "ABCD1234" is returned whole.
        if (token.length() > 8) {
            return token.substring(4, token.length() - 4);
        } else {
            return token;
        }
    }
}
