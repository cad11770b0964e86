/*
 * Shows one actor's details and a horizontal list of their movies. onCreate first works out the
 * image base URL, then binds the views, then reads the actor id from the "actor" intent extra and
 * requests the details over Retrofit. Each outcome goes through onResponseReceived: code 3 carries
 * a usable body, and 111 carries an HTTP error or network failure message. The first fills the
 * views and the second switches to the error layout. Each state helper sets all three layouts
 * (loading, error and content) together and leaves exactly one of them visible.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.ActorRSMain;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.adapter.PosterAdapterActor;
import com.quatator.app.utils.PrefManager;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActorDetailsActivity extends AppCompatActivity implements ResponseListener {

    private TextView actorTypeText;
    private TextView actorBioText;
    private ImageView actorFullImage;
    /**
     * Prefix joined to every actor image path in loadImage. It is set once in onCreate, before any
     * image load.
     */
    private String actorImageBaseUrl;
    private ImageView actorProfileImage;
    private TextView actorBornText;
    private TextView actorNameText;
    private TextView actorGenderText;
    private RecyclerView moviesRecyclerView;
    private PosterAdapterActor posterAdapter;
    private PrefManager prefManager;
    private ImageView backButton;
    private RelativeLayout contentLayout;
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;
    /**
     * Holds the id parsed from the intent extra, which is also what requestActorDetails sends.
     */
    private int actorId;
    private LinearLayoutCompat actorMoviesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set activity layout and initialize components
        setContentView(R.layout.activity_actor_details);
        
        // The order matters here. The base URL must exist before any image loads, and the views
        // must be bound before setupListeners and fetchActorDetails touch them.
        initializeDependencies();
        initializeViews();
        setupListeners();
        fetchActorDetails();
    }

    /**
     * Initialize dependencies and preferences
     */
    private void initializeDependencies() {
        prefManager = new PrefManager(this);
        initializeImageBaseUrl();
    }

    /**
     * Initialize the base URL for actor images
     */
    private void initializeImageBaseUrl() {
        // Uses the "ai" entry of the stored image URL map when present. If the map is null or
        // lacks that key, it falls back to Const.ActorImg.
        Map<String, ImageBaseRS.ImageData> imageMap = prefManager.getJsonMap("APP_IMAGE_URLS");
        actorImageBaseUrl = (imageMap != null && imageMap.containsKey("ai"))
            ? imageMap.get("ai").getUrl()
            : Const.ActorImg;
    }

    /**
     * Initialize all view references
     */
    private void initializeViews() {
        // Loading and error states
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.linear_layout_errorpage);
        contentLayout = findViewById(R.id.allDataShowLayout);
        
        // Actor details views
        actorFullImage = findViewById(R.id.full_image_view);
        actorProfileImage = findViewById(R.id.actor_image);
        actorTypeText = findViewById(R.id.actor_type);
        actorBioText = findViewById(R.id.actor_bio);
        actorBornText = findViewById(R.id.actor_born);
        actorNameText = findViewById(R.id.actor_fullname);
        actorGenderText = findViewById(R.id.actor_gender);
        
        // Movies section
        actorMoviesLayout = findViewById(R.id.linear_layout_actor_movies);
        moviesRecyclerView = findViewById(R.id.rv_actor_more_movie);
        
        // Navigation
        backButton = findViewById(R.id.back_layout);
    }

    /**
     * Setup all click listeners and event handlers
     */
    private void setupListeners() {
        // Back opens a fresh MainActivity and finishes this one, rather than returning to whatever
        // screen launched it.
        backButton.setOnClickListener(view -> navigateToMainActivity());
    }

    /**
     * Navigate back to MainActivity
     */
    private void navigateToMainActivity() {
        Intent intent = new Intent(ActorDetailsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Fetch actor details for the actor id passed in the intent extras
     */
    private void fetchActorDetails() {
        // Loading shows first, so a bad id can replace it with the error layout before any request
        // is made.
        showLoadingState();
        
        try {
            // A missing extra hands parseInt a null. Like non-numeric text, that throws
            // NumberFormatException and goes straight to the error layout with no request sent.
            actorId = Integer.parseInt(getIntent().getStringExtra("actor"));
            requestActorDetails(actorId);
        } catch (NumberFormatException e) {
            showErrorState();
        }
    }

    /**
     * Make API request to fetch actor details
     * @param actorId The ID of the actor to fetch details for
     */
    private void requestActorDetails(int actorId) {
        ServiceGenerator.getApi()
            .getActorDetails(actorId, Const.getHeaders())
            .enqueue(new Callback<ActorRSMain>() {
                @Override
                public void onResponse(Call<ActorRSMain> call, Response<ActorRSMain> response) {
                    // An answer after the user left the screen fills no views and starts no image
                    // loads on the destroyed activity.
                    if (isDestroyed()) return;
                    handleResponse(response);
                }

                @Override
                public void onFailure(Call<ActorRSMain> call, Throwable t) {
                    handleFailure(t);
                }
            });
    }

    /**
     * Handle API response
     */
    private void handleResponse(Response<ActorRSMain> response) {
        // A 2xx reply with an empty body is treated as an error, so handleSuccessResponse never
        // receives a null response object.
        if (response.isSuccessful() && response.body() != null) {
            onResponseReceived(response.body(), 3);
        } else {
            // The HTTP reason phrase travels as the payload, but only the error layout is shown.
            // The text itself is never displayed.
            onResponseReceived(response.message(), 111);
        }
    }

    /**
     * Handle API failure
     */
    private void handleFailure(Throwable t) {
        onResponseReceived(t.getMessage(), 111);
    }

    /**
     * Populate UI with actor details
     */
    private void populateActorDetails(ActorRSMain.ActorData actor) {
        // The same image path fills both the large backdrop and the profile picture.
        loadImage(actorFullImage, actor.getActor_image());
        loadImage(actorProfileImage, actor.getActor_image());
        
        actorNameText.setText(actor.getName());
        actorBioText.setText(actor.getAbout());
        // Called after setText so the bio is in place. The arguments ask for three visible lines
        // and a "More" label.
        Const.makeTextViewResizable(actorBioText, 3, "More", true);
        actorBornText.setText(actor.getBirthdate());
        
        configureGenderDisplay(actor.getGender());
    }

    /**
     * Load image using Glide
     * @param imageView Target ImageView
     * @param imagePath Path to the image
     */
    private void loadImage(ImageView imageView, String imagePath) {
        // The URL is the base prefix plus the path exactly as given, with no separator added. The
        // placeholder drawable shows if that load fails.
        Glide.with(this)
            .load(actorImageBaseUrl + imagePath)
            .error(R.drawable.placeholder)
            .into(imageView);
    }

    /**
     * Configure gender-specific display
     */
    private void configureGenderDisplay(String gender) {
        // Only the exact string "0" counts as male. Any other value, including null or "1", shows
        // "(Actress)" and "Female". Putting the constant first keeps a null gender from throwing.
        if ("0".equals(gender)) {
            actorTypeText.setText("(Actor)");
            actorGenderText.setText("Male");
        } else {
            actorTypeText.setText("(Actress)");
            actorGenderText.setText("Female");
        }
    }

    /**
     * Setup and configure movies RecyclerView
     */
    private void setupMoviesRecyclerView(ActorRSMain.ActorData actor) {
        // The adapter receives the actor's movie list as returned by the API. This activity is
        // passed as its context.
        posterAdapter = new PosterAdapterActor(actor.getMovies_actors(), this);
        LinearLayoutManager layoutManager = createLinearLayoutManager();
        
        // A fixed size lets RecyclerView skip re-measuring itself when items change. With nested
        // scrolling off, this list does not pass its scrolls to a nested-scrolling parent.
        moviesRecyclerView.setHasFixedSize(true);
        moviesRecyclerView.setNestedScrollingEnabled(false);
        moviesRecyclerView.setLayoutManager(layoutManager);
        moviesRecyclerView.setAdapter(posterAdapter);
        
        // The movies section is made visible only once the adapter is attached.
        actorMoviesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Create a custom LinearLayoutManager with smooth scrolling
     */
    private LinearLayoutManager createLinearLayoutManager() {
        // The list is horizontal and not reversed. Only programmatic smooth scrolls are changed,
        // and they use the slower scroller below.
        return new LinearLayoutManager(ActorDetailsActivity.this, 
            LinearLayoutManager.HORIZONTAL, false) {
            
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, 
                                            RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = 
                    new LinearSmoothScroller(ActorDetailsActivity.this) {
                    
                    private static final float SCROLL_SPEED = 300f;
                    
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Returns milliseconds per pixel. At 480 dpi that is 300 / 480 = 0.625 ms,
                        // so a 1,000-pixel scroll takes about 625 ms. A denser screen gets less
                        // time per pixel, which keeps the physical speed similar.
                        return SCROLL_SPEED / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
    }

    /**
     * Handle API response with appropriate state management
     */
    @Override
    public void onResponseReceived(Object response, int from) {
        // A null payload also covers a null exception message passed in from handleFailure. It
        // ends on the error layout.
        if (response == null) {
            showErrorState();
            return;
        }

        // 3 means a non-null ActorRSMain body, and 111 means a String message. Any other code is
        // treated as an error, since the casts depend on this pairing.
        switch (from) {
            case 3:
                handleSuccessResponse((ActorRSMain) response);
                break;
            case 111:
                handleErrorResponse((String) response);
                break;
            default:
                showErrorState();
                break;
        }
    }

    /**
     * Handle successful API response
     */
    private void handleSuccessResponse(ActorRSMain actorResponse) {
        // Loading shows while the views fill. Then content appears if data is present, or the
        // error layout if the response had no data object.
        showLoadingState();
        ActorRSMain.ActorData data = actorResponse.getData();
        
        if (data != null) {
            populateActorDetails(data);
            setupMoviesRecyclerView(data);
            showContentState();
        } else {
            showErrorState();
        }
    }

    /**
     * Handle error response
     */
    private void handleErrorResponse(String errorMessage) {
        // The message is ignored, so every error looks the same to the user.
        showErrorState();
    }

    /**
     * Show loading state UI
     */
    private void showLoadingState() {
        updateViewVisibility(View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * Show content state UI
     */
    private void showContentState() {
        updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
    }

    /**
     * Show error state UI
     */
    private void showErrorState() {
        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
    }

    /**
     * Update visibility of loading, error, and content layouts
     */
    private void updateViewVisibility(int loadingVisibility, int errorVisibility, int contentVisibility) {
        // All three layouts are set on every call, so no earlier state can stay visible alongside
        // the new one.
        loadingLayout.setVisibility(loadingVisibility);
        errorLayout.setVisibility(errorVisibility);
        contentLayout.setVisibility(contentVisibility);
    }
}
