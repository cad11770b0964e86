/*
 * Keeps one process-wide Socket.IO client that connects with an isMobile query, tracks its state
 * in boolean flags and retries with growing delays while the stored LOGGED preference is "TRUE".
 * connect() opens the socket and starts a background service; the library then calls onConnect,
 * which resets the counters, sends the "query" event and re-sends "connect-user" from stored
 * credentials. A successful connect-user emission marks the session authenticated and runs the
 * tasks queued through runAfterConnect. Disconnects and connection errors clear the flags and post
 * a delayed connect on a main-looper handler, and forceDisconnect blocks that until the next
 * connect(). The other emit methods build JSON payloads for playback, recent views and downloads,
 * and send them only while the socket is marked connected.
 */
package com.quatator.app.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatator.app.Api.Const;
import com.quatator.app.service.SocketBackgroundService;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket Manager - Singleton pattern for managing socket connection globally
 */
public class SocketManager {
    
    private static final String TAG = "SocketManager";
    /**
     * Created lazily by getInstance and then shared for the rest of the process.
     */
    private static SocketManager instance;
    /**
     * Stays null when the URL fails to parse, so every method that touches it checks for null
     * first.
     */
    private Socket mSocket;
    private PrefManager prefManager;
    /**
     * Set true only in onConnect and cleared by disconnect, connect error and forceDisconnect;
     * every emit path checks it.
     */
    private boolean isConnected = false;
    /**
     * True from a connect() call or a fired reconnect runnable until onConnect, a disconnect or an
     * error, and it blocks a second connect() in that window.
     */
    private boolean isConnecting = false;
    /**
     * Cleared on every disconnect or error, so the next onConnect re-sends connect-user before
     * queued tasks may run.
     */
    private boolean hasEmittedConnect = false; // Track if connect event has been emitted for current session
    /**
     * Bound to the main looper; stopReconnection cancels every pending reconnect runnable posted
     * here.
     */
    private Handler reconnectHandler;
    /**
     * True from scheduling a delayed attempt until that runnable fires or stopReconnection runs,
     * which stops repeated callbacks from stacking timers.
     */
    private boolean isReconnecting = false;
    /**
     * Holds one listener per event name; a second on() for the same name replaces the entry, so
     * off() detaches only the latest one from the socket.
     */
    private Map<String, Emitter.Listener> listeners = new HashMap<>();
    /**
     * Tasks waiting for a successful connect-user emission; guarded by this object's monitor and
     * drained in emitConnectInternal.
     */
    private final List<Runnable> afterConnectQueue = new ArrayList<>();
    /**
     * The application context, so the singleton holds no Activity.
     */
    private Context context;
    
    // Reconnection settings
    private static final long RECONNECT_DELAY_MS = 3000; // 3 seconds base delay between reconnection attempts
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * With the 3000 ms base and the exponent capped at 4, the largest computed delay is 48000 ms,
     * so this cap is not reached.
     */
    private static final long MAX_RECONNECT_DELAY_MS = 60000; // Maximum 1 minute delay
    /**
     * Drives the backoff exponent; it grows by one per scheduled attempt and returns to 0 in
     * onConnect and connect().
     */
    private int reconnectAttempts = 0;
    
    // Reconnection control
    private boolean shouldContinueReconnecting = true;
    
    // Track if close_player event has been emitted for current session
    private boolean hasEmittedClosePlayer = false;

    /**
     * Socket connected: reset state and re-authenticate a logged-in user
     */
    private final Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "🔗 ✅ Socket connected successfully!");
            // The flags are reset before anything is sent, because sendIsMobileQuery and
            // emitConnectInternal both require isConnected to be true.
            isConnected = true;
            isConnecting = false;
            isReconnecting = false;
            // Resetting here makes the next outage start again from the 3000 ms delay.
            reconnectAttempts = 0;
            Log.e(TAG, "🔗 Socket connected, checking if user needs re-authentication");
            // Cancels any delayed attempt that was posted before this connection came up.
            stopReconnection();
            sendIsMobileQuery();
            if (prefManager != null) {
                // Comparing from the literal means a null preference value counts as not logged in
                // instead of throwing.
                if ("TRUE".equals(prefManager.getString("LOGGED"))) {
                    String username = prefManager.getString("username");
                    String userid = prefManager.getString("userid");
                    String usermobile = prefManager.getString("usermobile");
                    if (!username.isEmpty() && !userid.isEmpty()) {
                        Log.e(TAG, "🔗 🔄 Auto re-authenticating user after reconnect: " + username);
                        // Cleared so isUserAuthenticated and runAfterConnect treat the session as
                        // unauthenticated until the emission below succeeds.
                        hasEmittedConnect = false;
                        // Calls the internal method directly, bypassing the already-emitted guard
                        // in emitConnect.
                        emitConnectInternal(username, userid, usermobile);
                    } else {
                        Log.e(TAG, "🔗 ❌ User credentials not found for auto re-authentication");
                    }
                } else {
                    Log.e(TAG, "🔗 ℹ️ User not logged in, no re-authentication needed");
                }
            } else {
                Log.e(TAG, "🔗 ❌ PrefManager is null, cannot auto re-authenticate");
            }
        }
    };

    /**
     * Socket disconnected: start reconnection for a logged-in user
     */
    private final Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "🔗 ❌ Socket disconnected!");
            // Clearing hasEmittedConnect here makes runAfterConnect queue tasks until the next
            // re-authentication.
            isConnected = false;
            isConnecting = false;
            hasEmittedConnect = false;
            if (prefManager != null) {
                if ("TRUE".equals(prefManager.getString("LOGGED"))) {
                    Log.e(TAG, "🔗 🔄 User is logged in, starting automatic reconnection...");
                    // startReconnection returns at once when forceDisconnect has disabled
                    // reconnection, so a manual disconnect is not undone here.
                    startReconnection();
                } else {
                    Log.e(TAG, "🔗 ℹ️ User not logged in, not attempting reconnection");
                }
            }
        }
    };

    /**
     * Connection error: start reconnection for a logged-in user
     */
    private final Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A failed reconnect attempt also lands here; reconnectAttempts is not reset, so the
            // next attempt gets a longer delay.
            isConnected = false;
            isConnecting = false;
            hasEmittedConnect = false;
            Log.e(TAG, "🔗 ❌ Connection error occurred, status updated: " + isConnected);
            if (prefManager != null) {
                if ("TRUE".equals(prefManager.getString("LOGGED"))) {
                    Log.e(TAG, "🔗 🔄 Starting automatic reconnection after connection error...");
                    startReconnection();
                } else {
                    Log.e(TAG, "🔗 ℹ️ User not logged in, not attempting reconnection");
                }
            }
        }
    };
    
    private SocketManager(Context context) {
        // The application context outlives activities, so the singleton can keep it for the whole
        // process.
        this.context = context.getApplicationContext();
        this.prefManager = new PrefManager(this.context);
        // Reconnect runnables posted here run on the main thread.
        this.reconnectHandler = new Handler(Looper.getMainLooper());
        // The socket is created here but not connected; connect() opens it.
        initializeSocket();
    }
    
    /**
     * Get singleton instance of SocketManager
     */
    public static synchronized SocketManager getInstance(Context context) {
        // The context argument only matters on the first call; later calls return the existing
        // instance unchanged.
        if (instance == null) {
            instance = new SocketManager(context);
        }
        return instance;
    }
    
    /**
     * Initialize socket connection
     */
    private void initializeSocket() {
        try {
            // Create socket options with query parameters
            IO.Options opts = new IO.Options();
            // Sent as a URL query parameter during the handshake, in addition to the "query" event
            // sent after connecting.
            opts.query = "isMobile=true";
            
            // Initialize socket with query parameters
            mSocket = IO.socket(Const.SOCKET_URL, opts);
            
            // Log socket initialization
            Log.e(TAG, "🔗 Socket initialized with query params: " + opts.query);
            
            // Setup default listeners
            setupDefaultListeners();
            
        } catch (URISyntaxException e) {
            // mSocket stays null, so connect() falls through to its null-socket log and the emit
            // methods do nothing.
            Log.e(TAG, "Socket initialization failed", e);
        }
    }
    
    /**
     * Setup default socket listeners
     */
    private void setupDefaultListeners() {
        if (mSocket != null) {
            // The three built-in lifecycle events are registered once, for the lifetime of the
            // socket.
            mSocket.on("connect", onConnect);
            mSocket.on("disconnect", onDisconnect);
            mSocket.on("connect_error", onConnectError);
            
            // Also listen for server's connect event (if server sends one)
            mSocket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "🔗 Received connect event from server, ignoring to prevent loop");
                }
            });
        }
    }
    
    /**
     * Connect socket
     */
    public void connect() {
        // Proceeds only when no connection, connect attempt or pending reconnect timer exists;
        // otherwise the branches below log which state blocked it.
        if (mSocket != null && !isConnected && !isConnecting && !isReconnecting) {
            isConnecting = true;
            isReconnecting = false;
            shouldContinueReconnecting = true; // Undo a forceDisconnect
            reconnectAttempts = 0; // Reset reconnection attempts
            hasEmittedConnect = false; // Reset connect emission flag for new session
            // Returns immediately; isConnected changes only when onConnect runs later.
            mSocket.connect();
            Log.e(TAG, "🔗 Connecting to socket...");
            // Start background service
            if (this.context != null) {
                try {
                    // The service is started only on this path, not by the delayed reconnect
                    // runnable.
                    SocketBackgroundService.startService(this.context);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start background service during connect", e);
                }
            }
        } else if (isConnected) {
            Log.e(TAG, "✅ Socket already connected");
            // Send isMobile query even if already connected
            sendIsMobileQuery();
        } else if (isConnecting) {
            Log.e(TAG, "⏳ Socket connection in progress...");
        } else if (isReconnecting) {
            Log.e(TAG, "🔄 Socket reconnection in progress...");
        } else {
            Log.e(TAG, "❌ Socket is null, cannot connect");
        }
    }
    
    /**
     * Start automatic reconnection with exponential backoff
     */
    private void startReconnection() {
        // Disconnect and error callbacks can both arrive for one outage; this guard keeps only one
        // timer pending.
        if (isReconnecting) {
            Log.e(TAG, "🔄 Reconnection already in progress, skipping...");
            return;
        }
        
        // Check if reconnection is disabled
        if (!shouldContinueReconnecting) {
            Log.e(TAG, "🔄 Reconnection disabled, not starting...");
            return;
        }
        
        // Set before posting so that further callbacks within the delay are ignored.
        isReconnecting = true;
        
        // Calculate exponential backoff delay with maximum limit
        long delay = RECONNECT_DELAY_MS * (long) Math.pow(2, Math.min(reconnectAttempts, 4)); // Exponent capped at 4
        // Example: attempts 0 to 4 give 3000, 6000, 12000, 24000 and 48000 ms; attempt 5 and later
        // reuse exponent 4, giving 48000 ms.
        delay = Math.min(delay, MAX_RECONNECT_DELAY_MS); // Cap at 1 minute maximum
        
        // Incremented after the delay is computed, so the first attempt uses exponent 0.
        reconnectAttempts++;
        Log.e(TAG, "🔄 Starting automatic reconnection (attempt " + reconnectAttempts + ", delay: " + delay + "ms)");
        
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // State is checked again when the runnable fires, because onConnect, connect() or
                // forceDisconnect may have run during the delay.
                if (!isConnected && !isConnecting && shouldContinueReconnecting) {
                    Log.e(TAG, "🔄 Attempting reconnection...");
                    isConnecting = true;
                    // Clearing isReconnecting lets a following connect_error schedule the next
                    // attempt.
                    isReconnecting = false;
                    
                    if (mSocket != null) {
                        mSocket.connect();
                    }
                } else {
                    Log.e(TAG, "🔄 Reconnection cancelled - socket already connected/connecting or reconnection disabled");
                    // Cleared so a later disconnect can schedule a new attempt.
                    isReconnecting = false;
                }
            }
        }, delay);
    }
    
    /**
     * Stop reconnection attempts
     */
    public void stopReconnection() {
        // Acts only while a timer is pending; passing null removes every runnable and message
        // posted to this handler.
        if (isReconnecting) {
            Log.e(TAG, "🔄 Stopping automatic reconnection");
            isReconnecting = false;
            if (reconnectHandler != null) {
                reconnectHandler.removeCallbacksAndMessages(null);
            }
        }
    }
    
    /**
     * Send query with isMobile flag on socket connect
     */
    public void sendIsMobileQuery() {
       // Called from onConnect after the flag is set, and from connect() when already connected.
       if (mSocket != null && isConnected) {
            try {
                JSONObject queryData = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("isMobile", true);
                // Payload is {"params":{"isMobile":true}}.
                queryData.put("params", params);
                
                Log.e(TAG, "📱 Sending query with params: " + queryData.toString());
                
                mSocket.emit("query", queryData, new Ack() {
                    @Override
                    public void call(Object... args) {
                        // Only a JSONObject first argument counts as success; an empty or other
                        // reply is logged as an error.
                        if (args.length > 0 && args[0] instanceof JSONObject) {
                            JSONObject ackResponse = (JSONObject) args[0];
                            Log.i(TAG, "📱 ✅ Server acknowledged query: " + ackResponse.toString());
                        } else {
                            Log.e(TAG, "📱 ❌ Server error or no response");
                        }
                    }
                });
                
                // Logged right after emitting, before any acknowledgement has arrived.
                Log.i(TAG, "📱 ✅ Query sent successfully");
                
            } catch (JSONException e) {
                Log.e(TAG, "📱 ❌ Error creating query: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "📱 ❌ Cannot send query - Socket not connected or null");
        }
    }
    
    /**
     * Emit socket event
     */
    public void emit(String event, Object... args) {
        // Events are dropped without queueing while disconnected; callers that need delivery after
        // authentication go through runAfterConnect.
        if (mSocket != null && isConnected) {
            mSocket.emit(event, args);
        }
    }
    
    /**
     * Listen to socket event
     */
    public void on(String event, Emitter.Listener listener) {
        if (mSocket != null) {
            Log.e(TAG, "👂 Adding listener for event: " + event);
            mSocket.on(event, listener);
            // Stored so off() can later detach this exact listener by event name.
            listeners.put(event, listener);
        } else {
            Log.e(TAG, "❌ Socket is null, cannot add listener for event: " + event);
        }
    }
    
    /**
     * Remove socket event listener
     */
    public void off(String event) {
        // Only listeners added through on() are in the map, so the lifecycle listeners registered
        // in setupDefaultListeners cannot be removed here.
        if (mSocket != null && listeners.containsKey(event)) {
            Log.e(TAG, "🔇 Removing listener for event: " + event);
            mSocket.off(event, listeners.get(event));
            listeners.remove(event);
        } else {
            Log.e(TAG, "⚠️ Cannot remove listener for event: " + event + " (Socket null: " + (mSocket == null) + ", Listener exists: " + listeners.containsKey(event) + ")");
        }
    }
    
    /**
     * Check if socket is connected
     */
    public boolean isConnected() {
        // Reflects the last lifecycle callback or forceDisconnect, not a live check of the socket.
        return isConnected;
    }
    
    /**
     * Check if user connect event has been emitted for current session
     */
    public boolean isUserAuthenticated() {
        // True only after emitConnectInternal has emitted connect-user on the current connection.
        return hasEmittedConnect;
    }
    
    /**
     * Emit connect event with user data using existing socket
     */
    public void emitConnect(String username, String userid, String usermobile) {
        Log.e(TAG, "🔗 Checking connect emission...");
        Log.e(TAG, "🔗 Connected: " + isConnected + ", HasEmitted: " + hasEmittedConnect + ", UserID: " + userid + ", Username: " + username + ", Phone: " + usermobile);
        
        // Check if connect event has already been emitted for current session
        if (hasEmittedConnect) {
            Log.e(TAG, "🔗 ⚠️ Connect event already emitted for this session, skipping...");
            return;
        }
        
        // Check if socket is connected
        if (isConnected) {
            Log.e(TAG, "🔗 ✅ Socket connected, emitting connect immediately...");
            emitConnectInternal(username, userid, usermobile);
        } else {
            Log.e(TAG, "🔗 ❌ Cannot emit connect - Socket not connected");
        }
    }
    
    /**
     * Internal method to emit connect event
     */
    private void emitConnectInternal(String username, String userid, String usermobile) {
        Log.e(TAG, "🔗 Emitting connect with user details...");
        
        if (isConnected) {
            try {
                // Check if user is logged in before emitting connect event
                if (prefManager.getString("LOGGED").equals("TRUE")) {
                    JSONObject connectData = new JSONObject();
                    connectData.put("type", 1);
                    // A non-numeric userid such as "abc" throws NumberFormatException, caught
                    // below; nothing is emitted, hasEmittedConnect stays false and queued tasks
                    // keep waiting.
                    connectData.put("id", Integer.parseInt(userid)); // Convert userid to integer
                    connectData.put("username", username);
                    connectData.put("phone", usermobile);
                    
                    Log.e(TAG, "🔗 Connect data prepared: " + connectData.toString());
                    
                    // Emit connect event using existing socket
                    emit("connect-user", connectData);
                    
                    // Mark that connect has been emitted for this session
                    hasEmittedConnect = true;
                    
                    Log.e(TAG, "🔗 ✅ Connect event emitted successfully");

                    // Flush after-connect queue
                    List<Runnable> toRun;
                    // The queue is copied and cleared under the lock, then run outside it, so task
                    // code does not hold the monitor and tasks added meanwhile are not lost.
                    synchronized (this) {
                        toRun = new ArrayList<>(afterConnectQueue);
                        afterConnectQueue.clear();
                    }
                    for (Runnable r : toRun) {
                        if (r != null) {
                            try {
                                // Exceptions from one task are swallowed so the remaining tasks
                                // still run.
                                r.run();
                            } catch (Exception ignored) {}
                        }
                    }
                } else {
                    Log.e(TAG, "🔗 ❌ User not logged in, skipping connect emission");
                }
                
            } catch (JSONException e) {
                Log.e(TAG, "🔗 ❌ Error creating connect object: " + e.getMessage(), e);
            } catch (NumberFormatException e) {
                Log.e(TAG, "🔗 ❌ Error parsing userid to integer: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "🔗 ❌ Cannot emit connect - Socket not connected");
        }
    }

    /**
     * Run task after socket is connected and user authenticated (connect-user emitted)
     */
    public synchronized void runAfterConnect(Runnable task) {
        // Null tasks are ignored instead of being queued.
        if (task == null) return;
        // Runs the task at once on the caller's thread when authenticated; otherwise it waits in
        // the queue, which is not cleared by disconnects, so tasks survive reconnections.
        if (isConnected && hasEmittedConnect) {
            try { task.run(); } catch (Exception ignored) {}
        } else {
            synchronized (this) {
                afterConnectQueue.add(task);
            }
        }
    }
    
    /**
     * Emit disconnect-user event with user data
     */
    public void emitDisconnectUser(String username, String userid, String usermobile) {
        Log.e(TAG, "👋 Attempting to emit disconnect-user...");
        
        // Sends the same payload shape as connect-user; when not connected, neither the event nor
        // the service stop happens.
        if (isConnected) {
            try {
                JSONObject disconnectData = new JSONObject();
                disconnectData.put("type", 1);
                // A bad userid skips both the emit and the service stop.
                disconnectData.put("id", Integer.parseInt(userid)); // Convert userid to integer
                disconnectData.put("username", username);
                disconnectData.put("phone", usermobile);
                
                // Emit disconnect-user event using existing socket
                emit("disconnect-user", disconnectData);
                
                // Stop background service when user disconnects
                if (this.context != null) {
                    try {
                        // The socket itself stays open and hasEmittedConnect is left unchanged.
                        SocketBackgroundService.stopService(this.context);
                    } catch (Exception e) {
                        Log.e(TAG, "Error stopping background service during disconnect", e);
                    }
                }
                
            } catch (JSONException e) {
                Log.e(TAG, "👋 ❌ Error creating disconnect object: " + e.getMessage(), e);
            } catch (NumberFormatException e) {
                Log.e(TAG, "👋 ❌ Error parsing userid to integer: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "👋 ❌ Cannot emit disconnect-user - Socket not connected");
        }
    }
    
    /**
     * Emit play_movie event with movie data
     */
    public void emitPlayMovie(String ip, String movietype,String movieId, String name, String movieThumbnailImage, String moviePosterImage, String episode, String episodname) {
        Log.e(TAG, "🎬 Attempting to emit play movie...");
        
        // ip and movieId are required; the other text fields fall back to empty strings.
        if (isConnected && ip != null && movieId != null) {
            try {
                JSONObject playMovieData = new JSONObject();
                playMovieData.put("ip", ip);
                playMovieData.put("t", movietype);
                playMovieData.put("movie_id", movieId);
                playMovieData.put("name", name != null ? name : "");
                playMovieData.put("mpi", moviePosterImage != null ? moviePosterImage : "");
                playMovieData.put("mti", movieThumbnailImage != null ? movieThumbnailImage : "");
                
                // if movie is an episode
                if("1".equals(movietype)){
                    // Episode fields are added only when movietype is "1".
                    playMovieData.put("episode", episode != null ? episode : "");
                    playMovieData.put("episodenm", episodname != null ? episodname : "");
                }

                    Log.e(TAG, "🎬 Play movie data prepared: " + playMovieData.toString());
                // Emit play_movie event using existing socket
                emit("play_movie", playMovieData);
                
            } catch (JSONException e) {
                Log.e(TAG, "🎬 ❌ Error creating play movie object: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "🎬 ❌ Cannot emit play movie - Connected: " + isConnected + ", IP null: " + (ip == null) + ", MovieID null: " + (movieId == null));
        }
    }
    
    /**
     * Emit close_player event
     */
    public void emitClosePlayer() {
        // Sent at most once per player session; the flag is cleared only by resetClosePlayerFlag,
        // not by reconnects.
        if (isConnected && !hasEmittedClosePlayer) {
            // The event carries an empty string as its single argument.
            emit("close_player", "");
            hasEmittedClosePlayer = true;
            Log.e(TAG, "🎬 ✅ Close player emitted successfully");
        } else if (hasEmittedClosePlayer) {
            Log.e(TAG, "🎬 ⚠️ Close player already emitted, skipping...");
        } else {
            Log.e(TAG, "🎬 ❌ Cannot emit close player - Socket not connected");
        }
    }
    
    /**
     * Emit recent_view event when user views any content
     */
    public void emitRecentView(String id, String name, String movieThumbnailImage, String moviePosterImage, String type) {
        Log.e(TAG, "👁️ Attempting to emit recent view...");
        Log.e(TAG, "👁️ Connected: " + isConnected + ", ID: " + id + ", Name: " + name + ", movieThumbnailImage: " + movieThumbnailImage + ", moviePosterImage: " + moviePosterImage + ", Type: " + type);
        
        // id and name are required; thumbnail, poster and type fall back to empty strings.
        if (isConnected && id != null && name != null) {
            try {
                JSONObject recentViewData = new JSONObject();
                recentViewData.put("id", id);
                recentViewData.put("name", name != null ? name : "");
                recentViewData.put("mti", movieThumbnailImage != null ? movieThumbnailImage : "");
                recentViewData.put("mpi", moviePosterImage != null ? moviePosterImage : "");
                recentViewData.put("type", type != null ? type : "");
                
                // Emit recent_view event using existing socket
                emit("recent_View", recentViewData);
                
                Log.e(TAG, "👁️ ✅ Recent view emitted successfully for: " + name);
                
            } catch (JSONException e) {
                Log.e(TAG, "👁️ ❌ Error creating recent view object: " + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "👁️ ❌ Cannot emit recent view - Connected: " + isConnected + ", ID null: " + (id == null) + ", Name null: " + (name == null));
        }
    }
    
    /**
     * Reset close player flag (call when starting new player session)
     */
    public void resetClosePlayerFlag() {
        // Re-arms emitClosePlayer for the next player session.
        hasEmittedClosePlayer = false;
        Log.e(TAG, "🎬 🔄 Close player flag reset");
    }
    
    /**
     * Handle app going to background - maintain socket connection
     */
    public void onAppBackground() {
        Log.e(TAG, "🏠 App went to background, maintaining socket connection");
        // Don't disconnect socket, just log the state
    }
    
    /**
     * Handle app coming to foreground - ensure socket is connected and re-authenticate user
     */
    public void onAppForeground() {
        Log.e(TAG, "📱 App came to foreground, checking socket connection");
        // Clearing a pending timer also clears isReconnecting, so connect() below proceeds at once
        // instead of waiting out the backoff.
        stopReconnection();
        if (!isConnected && !isConnecting) {
            Log.e(TAG, "🔗 Reconnecting socket after foreground");
            // connect() also restarts the background service and resets the backoff counter.
            connect();
        } else if (isConnected && !hasEmittedConnect) {
            // Socket is connected but user is not authenticated, re-authenticate
            Log.e(TAG, "🔗 Socket connected but user not authenticated, re-authenticating...");
            
            // LOGGED is not checked here; emitConnectInternal checks it before sending.
            String username = prefManager.getString("username");
            String userid = prefManager.getString("userid");
            String usermobile = prefManager.getString("usermobile");
            
            if (!username.isEmpty() && !userid.isEmpty()) {
                Log.e(TAG, "🔗 Re-authenticating user: " + username + " (ID: " + userid + ")");
                // Goes through emitConnect, which keeps the already-emitted guard.
                emitConnect(username, userid, usermobile);
            } else {
                Log.e(TAG, "🔗 ❌ User credentials not found for re-authentication");
                Log.e(TAG, "🔗 🔍 Debug: username='" + username + "', userid='" + userid + "', usermobile='" + usermobile + "'");
            }
        } else if (isConnected && hasEmittedConnect) {
            Log.e(TAG, "🔗 ✅ Socket connected and user already authenticated");
            Log.e(TAG, "🔗 ℹ️ User already authenticated, no re-authentication needed");
        }
    }
    
    /**
     * Force disconnect socket
     */
    public void forceDisconnect() {
        Log.e(TAG, "🔗 🚫 Force disconnecting socket...");
        stopReconnection();
        // Must be set before mSocket.disconnect(), because the resulting disconnect callback calls
        // startReconnection.
        shouldContinueReconnecting = false; // The disconnect event must not reconnect; connect() re-enables it
        // Flags are cleared at once rather than waiting for the disconnect callback.
        isConnected = false;
        isConnecting = false;
        hasEmittedConnect = false;
        if (mSocket != null) {
            mSocket.disconnect();
        }
        // Stop background service
        if (this.context != null) {
            try {
                SocketBackgroundService.stopService(this.context);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping background service during force disconnect", e);
            }
        }
        Log.e(TAG, "🔗 ✅ Socket force disconnected");
    }
    
    /**
     * Emit consolidated download_video payload with status/progress for each item
     */
    public void emitDownloadDataSnapshot(List<HashMap<String, String>> downloadData, String activeUrl, int activeProgress) {
        // A null list or a disconnected socket sends nothing, not even an empty array.
        if (!isConnected || downloadData == null) {
            Log.e(TAG, "📦 Skipping emitDownloadDataSnapshot - connected: " + isConnected + ", items null: " + (downloadData == null));
            return;
        }
        try {
            JSONArray arr = new JSONArray();
            for (HashMap<String, String> item : downloadData) {
                String url = item != null ? item.get("URL") : null;
                // An item counts as active only when its URL equals activeUrl exactly.
                boolean isActive = activeUrl != null && activeUrl.equals(url);
                boolean isPaused = item != null && "1".equals(item.get("IsPause"));
                String status;
                int progress;
                // Paused wins over active: a paused item whose URL equals activeUrl reports
                // "paused" with progress 0.
                if (isPaused) {
                    status = "paused";
                    progress = 0;
                } else if (isActive) {
                    status = "progress";
                    // Only the active item carries real progress; buildDownloadItemJson turns
                    // negative values such as -1 into 0.
                    progress = activeProgress;
                } else {
                    status = "waiting";
                    progress = 0;
                }
                arr.put(buildDownloadItemJson(item, status, progress, null));
            }
            Log.e("SocketManagerdata", arr.toString());
            JSONObject data = new JSONObject();
            // Payload is {"download_data":[...]} with one object per list entry, in list order.
            data.put("download_data", arr);
            emit("download_video", data);
        } catch (JSONException e) {
            Log.e(TAG, "📦 Error building download_data snapshot: " + e.getMessage(), e);
        }
    }

    /**
     * Build JSON object for an individual download item
     */
    private JSONObject buildDownloadItemJson(HashMap<String, String> item, String status, int progressPercent, String errorMessage) throws JSONException {
        JSONObject itemJson = new JSONObject();
        String movieId = null;
        // Map.getOrDefault needs API 24; below it "i" is sent as an empty string. Example: an item
        // with "ID"="7" and no "movie_id" gives "7".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            movieId = item.getOrDefault("movie_id", item.getOrDefault("ID", ""));
        }
        itemJson.put("status", status);
        itemJson.put("progress", progressPercent >= 0 ? progressPercent : 0);
        itemJson.put("i", movieId != null ? movieId : "");
        // Series items (Type "1") use s_name as the display name; all others use Name.
        if("1".equals(item.get("Type"))){
            itemJson.put("nm",item.get("s_name"));
        }
        else{
            itemJson.put("nm",item.get("Name"));
        }
        // The image and type fields are added only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemJson.put("t_image",item.getOrDefault("movieThumbnailImage", ""));
            itemJson.put("p_image",item.getOrDefault("moviePosterImage", ""));
            itemJson.put("t",item.getOrDefault("Type","0"));
        }
        // If the item is a TV series episode, include episode specific fields
        if ("1".equals(item.get("Type"))) {
            if (item.containsKey("episode_id")) {
                itemJson.put("e_id", item.get("episode_id"));
            }
            if (item.containsKey("episode_name")) {
                itemJson.put("e_nm", item.get("episode_name"));
            }
        }
        // emitDownloadDataSnapshot passes null, so it never adds an error key.
        if (errorMessage != null) {
            itemJson.put("error", errorMessage);
        }

        return itemJson;
    }
    
}
