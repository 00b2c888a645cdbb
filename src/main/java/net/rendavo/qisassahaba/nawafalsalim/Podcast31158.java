/*
 * Shows a podcast's tracks in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. The playlist comes from one
 * of two places. It is either built at once from four parallel string-array resources, or loaded
 * and expanded by the Podcast31158_PlaylistManager service, whose broadcasts then replace the
 * playlist field and refresh the adapter. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, saves an expandable playlist and cancels the
 * cache sync. The playlist, audioService and audioCacheService fields are shared by click
 * handlers, the context menu, the receivers and CacheSyncTask. Since the bindings complete
 * asynchronously after onStart, most paths null-check them first.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Displays a list of the podcast's audio tracks with a simple media player.
 * <p>
 * When the user clicks an item on the list, it opens {@link Podcast31158_Episode}
 * for that track.
 */
public class Podcast31158 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu group IDs.

    private static final class ContextMenuGroups {
        /**
         * Each constant is passed as the group ID to menu.add, while the item ID carries the
         * playlist index. onContextItemSelected dispatches on the group alone, so every value here
         * must stay distinct from the others.
         */
        public static final int SET_RINGTONE_LOCAL = 1;
        public static final int SET_NOTIFICATION_LOCAL = 2;
        public static final int SET_ALARM_LOCAL = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int STREAM = 14;
        public static final int PLAY = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int REWIND = 18;
        public static final int DELETE = 19;
    }

    /**
     * IDs for the legacy showDialog API. DIALOG_GETTING_TRACK_INFO is the spinner shown while
     * metadata loads, and onPrepareDialog starts that load. DIALOG_SHOW_TRACK_INFO then shows the
     * result that showTrackInfo stored in the trackInfo fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes.
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These codes play two roles. They are the request code passed to requestPermissions and also
     * the pending action kept in permissionAction, so onRequestPermissionsResult can map the code
     * straight back to a ringtone type. WRITE_SETTINGS_REQUEST is the startActivityForResult code
     * for the system write-settings screen and is kept apart from 1 to 3.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Ringtone types passed to SetRingtoneService.
    private static final int TYPE_RINGTONE = 1;
    /**
     * Values sent as the RINGTONE_TYPE extra to SetRingtoneService. getRingtoneTypeName accepts
     * only these three and throws IllegalArgumentException for anything else.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Gates the Download and Download-and-Play context menu entries. It is static, so its value is
     * shared by every instance of this activity.
     */
    private static boolean canDownload;

    /**
     * A single lookup shared by all instances; isParentReachable queries it with this activity and
     * the "material" key.
     */
    private static ParentLookup parentLookup = new ParentLookup();

    /**
     * The text last shown in the track_title view. It is kept here as well as in the view so
     * onSaveInstanceState can persist it even when the view has not been found yet.
     */
    private String statusText;

    /**
     * Set only by audioConnection once the bind completes, and cleared in onDestroy. Until then,
     * every control path that needs playback checks it for null and does nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * cacheBound becomes true when cacheConnection connects. cacheBinding is true from the
     * bindService request until onStop, so a second onStart before the connection arrives does not
     * bind twice.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the most recently started sync is kept, so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description ScrollView. It is saved on rotation, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text the info dialog shows. showTrackInfo sets them, the
     * instance bundle carries them across recreation, and a null or empty value hides that whole
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched. It is non-null while the spinner dialog is up and
     * is parcelled into the bundle, so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata load. It is cancelled in onDestroy and when the spinner is cancelled,
     * and showTrackInfo clears it when the load reports back.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's URI by differsFromLastBad. When they are equal, the remote
     * fetch is skipped and empty stream info is shown at once. It is volatile because it is read
     * on the main thread and saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Podcast31158_PlaylistManager (loaded from JSON,
     * expanded, saved on stop) rather than built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready.
     * onServiceConnected or refreshAdapter consumes it.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity is being recreated for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the options menu, or null when the menu has not been created or has no
     * refresh action. It expands into a progress view during playlist expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before refreshMenuItem existed. onCreateOptionsMenu
     * checks it and starts the spinner once the item is inflated.
     */
    private boolean progressActive;
    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable
     * playlists, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is logically open. It is cleared by the dialog's OK and cancel
     * handlers, so a recreation restores the dialog only if the user had not dismissed it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It may be replaced by the service's own instance when that
     * one matches, or by each playlist the manager loads.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheOperations metadataSource;

    /**
     * -1 marks the colour as not yet resolved; onCreate replaces it with the app default before it
     * is passed to AppInfo.getName for share text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Views that are looked up lazily. onStop nulls seekBar and titleView, so they are found again
     * after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * -1 in both fields means no action is waiting for a permission. They carry the chosen action
     * and track index across the asynchronous permission prompt or the system settings screen, and
     * every exit path resets them.
     */
    private int permissionAction = -1;
    private int permissionTrack = -1;
    /**
     * Replaced in onStart by the user's default play mode from PodcastPreferences.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created on first use by showStatusToast and then reused.
     */
    private Toast statusToast = null;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;

    /**
     * serviceBound follows the audio connection, and serviceBindRequested stays true from
     * bindService until onStop. Together they stop onStart from binding again while a bind is
     * already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share context actions; each handler checks its
     * flag before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action button or
     * removed.
     */
    private boolean hasShareAction = false;
    /**
     * Alternated on each blinkTimer tick to flash the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread even
     * when the metadata listener calls back from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of onServiceConnected and refreshAdapter first sees both a playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // region Listeners

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when AudioService is bound. It unwraps the service from the ServiceBinder and then
        // reconciles the activity's playlist with the one the service already holds.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {

            audioService = (AudioService) ((ServiceBinder) boundService).service.get();
            serviceBound = true;

            // Three cases. If the service holds a non-empty playlist that matches ours, we adopt
            // the service's instance so the list shows its current index and state. If the service
            // holds nothing or an empty list, we hand ours over. If it holds a different non-empty
            // list, it is left playing undisturbed.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A sync runs once playback state is known, so cache statuses such as PLAYING or
                // STREAMING can be corrected against the live service.
                startCacheSync();
                // An explicit AutoPlayTrack index takes precedence over the generic pending
                // autoplay of track 0, and both are consumed so a later rebind does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that
            // the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when AudioCacheService is bound. It loads the cache records, reactivates the player
        // if it is playing this list, wires the cache into the adapter and starts a sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).service.get();
            cacheBound = true;
            // First the shared audio_cache.dat is made current, then this podcast's own cache file
            // is merged into it. onStart repeats the same pair when the service is already bound.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31158_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Lets the adapter ask the cache for each row's download status and progress.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheOperations(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Detaches the adapter from the lost service so rows stop querying it.
            cacheBound = false;
            metadataSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheOperations(null);
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. It does nothing until
     * the view has been looked up by setCurrentTimeText.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position. It reposts itself every 1000 ms
     * while the service reports playing, so the loop ends on its own once playback stops. A
     * position of -1 means the service has none, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // endregion

    // region Properties

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Handling this ourselves.
        return false;
    }

    /**
     * This is the list screen; the per-track screen is Podcast31158_Episode.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31158_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    // endregion

    // region Protected Methods

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, track_title, time_current and contentAdLayout
        // views that this class looks up by ID.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31158_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView itself, which lets it skip a relayout
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved before restoring state so share text built later always has a colour.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        // True when the track-info dialog or its pending fetch is being restored. The playlist
        // load below then passes 0 rather than a day as its maximum age.
        boolean restoringTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState; "LastBad7Html" is
        // spelled the same in both places.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Pushes the restored status back into the title view, which was empty after
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // The refresh spinner state and the menu's refresh option are restored, so a playlist
            // expansion still running in the manager service keeps its progress indicator.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch did not ask for a specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager service is already loading or expanding, its broadcast will supply the
        // playlist, so this branch only decides how to build the playlist when no operation is
        // under way.
        if (!Podcast31158_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded asynchronously from Podcast31158_playlist.json. The
            // result arrives through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the
            // first normally with a one-day maximum age of 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously here from four parallel
                // resource arrays, one AudioItem per index.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistFile = "Podcast31158/podcast_playlist_0";
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.IDLE;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Podcast31158_track_files);
                String[] titles = res.getStringArray(R.array.Podcast31158_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast31158_track_descriptions);
                String[] typeNames = res.getStringArray(R.array.Podcast31158_track_types);
                builder.items = null;
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.IDLE;
                // Breaking out of this labeled block skips the timestamp and the DONE state below,
                // leaving the builder in whatever state it had when cancelled.
                expand: {
                    // All four arrays must exist and have the same length. With, for example, 5
                    // files, 5 titles and 4 descriptions, no item is built: items stays null but
                    // the playlist is still stamped and marked DONE.
                    if ((fileNames != null) && (titles != null) && (descriptions != null) && (typeNames != null)
                            && (fileNames.length == titles.length) && (fileNames.length == descriptions.length) && (fileNames.length == typeNames.length)) {
                        builder.items = new ArrayList<>(fileNames.length);
                        int count = fileNames.length;
                        for (int i = 0; i < count; i++) {
                            if (builder.expandState == Playlist.PlaylistBuilder.ExpandState.CANCELLED) {
                                break expand;
                            }
                            String fileName = fileNames[i];
                            // Enum valueOf throws IllegalArgumentException if a type string does
                            // not exactly name an AudioItem.TrackType constant.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(typeNames[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.file = fileName;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.trackType = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.expandState = Playlist.PlaylistBuilder.ExpandState.DONE;
                }
                // These are the same source, shuffle, repeat and ID values that expandPlaylist
                // gives its seed playlist.
                builder.source = Playlist.PlaylistSource.MANUAL;
                // Shuffle comes from currentShuffleMode, which at this point can only consult the
                // service, since playlist is still null.
                builder.shuffle = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode";
                playlist = builder.build();
                // Creates the adapter for the freshly built list and applies any autoplay that is
                // already possible.
                refreshAdapter();
            }
        } else {
            // The manager is busy. On first creation expandability is worked out here; on
            // recreation the values restored from the bundle stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu is not inflated yet, this only sets progressActive, and
            // onCreateOptionsMenu starts the spinner later.
            if (Podcast31158_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make it so button volume controls affect the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the banner ad.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once here; getDefaultDisplay may return null, in which case displayRotation stays
        // -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Retries the banner once the base class signals its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize the banner ad.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch colour was extracted, so the previous toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Cancels any metadata load with interruption, so its callback does not post a dialog into a
     * destroyed activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The goto_current_track item is visible only when the service is playing this very playlist
     * and the playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && (currentIndex != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items come from the inflated XML and are removed or kept depending
        // on the flags below.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Add share action.
        if (hasShareAction) {
            // With hasShareAction the share item is forced into the toolbar with its icon instead
            // of the overflow.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted. Otherwise it is set
        // to null so showRefreshProgress falls back to the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a spinner request that was made before the menu existed.
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // Opens the episode screen for the track the service is on. The playlist is handed
            // over through the manager's static slot, and CLEAR_TOP reuses an existing episode
            // screen.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && (currentIndex != -1)) {
                        intent = new Intent(this, Podcast31158_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31158_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                // Reached when there is no service, a different playlist is playing, or there is
                // no current index.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // The scroll position is saved before expanding, so refreshAdapter can restore it
            // after the new list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // The three repeat items apply only with a playlist; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            // The share text prefers the service's current track: the listening_to string with its
            // title, then a space and its URI. Failing that it uses describeTrack on the
            // playlist's current item, and as a last resort listening_to with the app name.
            case R.id.share: {
                String message = "";
                // A title equal to the no_track placeholder string is treated as no title, so only
                // the URI is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                return true;
            }

            // Menu-driven shuffle changes show no toast, since message is null, and then fall
            // through to the superclass handler.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // Stopping is sent as an intent to the service rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // One handler serves all player buttons and dispatches on the clicked view's ID.
        if (view != null) {

            Intent serviceIntent;
            int itemId = view.getId();
            String shuffleString = null;

            if (itemId == R.id.play) {
                if (audioService != null) {
                    // Play always gives this playlist to the service first. The service then
                    // starts at the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is playing this list, it moves to the previous track. Otherwise
                // only the local playlist cursor moves and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleString = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleString = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, shuffleString);
            } else if (itemId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step. No playlist counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {

        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast31158_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        // The episode screen reads its playlist from the manager's static slot, so the slot is
        // filled before the interstitial launches it.
        Podcast31158_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new AdLauncher(this, intent));
    }

    /**
     * Builds a per-track menu whose item IDs are the track index. It is built only for a valid
     * index, and the entries depend on the cache and playback state of that track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {

        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {

            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no playback or download entries are offered, though
            // Share still can be.
            if (audioCacheService != null) {
                // This branch covers remote tracks that are downloadable but not cached yet. The
                // options are Download, Download and Play, Stream and Cancel, plus Pause, Stop and
                // Rewind when the track is current.
                if ((item != null) && item.isDownloadable() && (!item.isLocal())
                        && (!audioCacheService.hasCachedFile(item.uri))) {
                    // Options are Download, Download and Play, Stream, Cancel Download,
                    // depending on whether we are downloading, in the queue, or just choosing to download or stream.

                    if (canDownload) {
                        // Downloading is offered only when the track is not queued, downloading,
                        // downloaded or playing. Download-and-Play is further hidden while the
                        // track is streaming.
                        boolean notQueued = false;
                        if (audioCacheService != null) {
                            CacheItem.Status status = audioCacheService.getStatus(item.uri);
                            notQueued = status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                                    && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                        }
                        if (notQueued) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ContextMenuGroups.DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download, not while the track is merely
                    // queued.
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean notStreaming = false;
                    if (audioCacheService != null) {
                        CacheItem.Status status = audioCacheService.getStatus(item.uri);
                        notStreaming = status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                    }
                    if (notStreaming) {
                        menu.add(ContextMenuGroups.STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A track counts as current only when the service's playlist matches this one
                    // and this index is its current item.
                    boolean currentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex);
                    if (currentTrack && (audioService.isPlaying())) {
                        menu.add(ContextMenuGroups.PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs a playing or paused current track. Rewind needs a position past 0
                    // for the current track, or a saved cache progress above 0 for any other
                    // track.
                    if (currentTrack && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(ContextMenuGroups.STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch covers local, cached or non-downloadable tracks. Here state
                    // comes from playlist.playbackState rather than from service queries.
                    boolean currentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is the current one and is playing.
                    if ((!currentTrack) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(ContextMenuGroups.PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(ContextMenuGroups.PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current track unless it is already stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(ContextMenuGroups.STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete removes only the cached copy, so it is shown just when one exists.
                    if ((item != null) && (audioCacheService.hasCachedFile(item.uri))) {
                        menu.add(ContextMenuGroups.DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (canShare) {
                menu.add(ContextMenuGroups.SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID is the track index set in onCreateContextMenu; -1 marks an item this
        // activity did not add.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is handled before the switch: the track is stored and the spinner is shown,
        // and onPrepareDialog then starts the actual fetch.
        if (groupId == ContextMenuGroups.TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemIndex);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId) {

            // The three ringtone-style actions share one path. With write-settings access they go
            // straight to the storage-permission check; without it the user is sent to the system
            // settings screen, and onActivityResult resumes the remembered action.
            case ContextMenuGroups.SET_RINGTONE_LOCAL:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_RINGTONE_REQUEST, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemIndex);
                    }
                }
                break;

            case ContextMenuGroups.SET_NOTIFICATION_LOCAL:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_NOTIFICATION_REQUEST, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, itemIndex);
                    }
                }
                break;

            case ContextMenuGroups.SET_ALARM_LOCAL:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_ALARM_REQUEST, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, itemIndex);
                    }
                }
                break;

            // Builds a plain-text share of the selected track with describeTrack, falling back to
            // the app name when it returns an empty string.
            case ContextMenuGroups.SHARE:
                if (canShare) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            String text = message.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : message;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Queues a download that starts playback when it finishes. A PendingIntent to
            // AudioService's PLAY action for this index is handed to the cache service, either by
            // a direct call or as the AUTOPLAY_INTENT extra when the service is not bound.
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.trackType.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code, so pending plays for
                        // different tracks do not collapse into one.
                        int requestCode = RequestIds.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemIndex, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithOptions(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without autoplay. A direct call is used when bound; otherwise a DOWNLOAD
            // intent starts the cache service. Live streams are excluded in both cases.
            case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.trackType.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.startDownload(selectedItem.uri, false);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service and has no intent fallback.
            case ContextMenuGroups.CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Stream and Play share one path: playTrack hands the list to the service and resumes
            // from any saved cache progress.
            case ContextMenuGroups.STREAM:
            case ContextMenuGroups.PLAY:
                playTrack(itemIndex);
                logEvent = true;
                break;

            // Pause and Stop act only on this playlist's current track. They mark the service
            // active with player type 2 before sending the action intent.
            case ContextMenuGroups.PAUSE:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ContextMenuGroups.STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinding the current track seeks the player to 0 and clears its saved progress. For
            // any other track only the saved progress is cleared, which needs the cache service.
            // Rows redraw only if something changed.
            case ContextMenuGroups.REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        // Progress is keyed by the track's URI, so playback of this track later
                        // starts from the beginning.
                        audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either by a direct call or through a DELETE intent to the
            // cache service.
            case ContextMenuGroups.DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only play and download-and-play starts build the analytics event.
        if (logEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group consumes the selection; unknown groups reached the superclass in the
        // default branch.
        return true;
    }

    /**
     * The legacy dialog API calls this once per ID until removeDialog, and calls onPrepareDialog
     * before each showing. Content is therefore filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {

            case DIALOG_SHOW_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Dismissing by OK or cancel both clear the flag, so the dialog is
                                // not rebuilt after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // showDialog creates a fresh one whose preparation starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills or starts each dialog every time it is about to be shown, including the automatic
     * re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_SHOW_TRACK_INFO:

                // Shows the title, using track_has_no_title when it is empty. Each optional
                // section (heading, divider line and text) is made visible when its field has text
                // and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    // Set title.

                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }

                    // Set artist.

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    // The same three-view pattern is repeated below for album, year, Shoutcast
                    // data and description.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Set album.

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Set year.

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast metadata.

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    // This section carries the multi-line listener and bitrate summary built by
                    // showTrackInfo for live streams.
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Set description.

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog has laid out the text; before layout the ScrollView has
                            // no content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Runs on every showing, including after recreation, since pendingTrackItem is
                // restored from the bundle. A fresh task is started for it each time.
                final AudioItem item = pendingTrackItem;
                if (item != null) {

                    // A live stream is queried remotely, unless its URI equals lastBadHtml; then
                    // the dialog opens at once with empty stream info.
                    if (item.trackType.isLiveStream()) {

                        if (differsFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask.MetadataLoadedListener listener = new MetadataTask.MetadataLoadedListener() {
                                @Override
                                public void onMetadataLoaded(String url, StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            // Assigned before execute so a cancel or onDestroy during the request
                            // can reach it.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataTask.MetadataLoadedListener listener = new MetadataTask.MetadataLoadedListener() {
                            @Override
                            public void onMetadataLoaded(String url, StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // A bundled asset is read through an asset file descriptor. Its path is
                        // the playlist's audioFolder joined to the URI when the folder is
                        // non-empty, so folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3", and
                        // an empty folder gives just "ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist.audioFolder;
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned. The
                                // spinner is removed in a posted runnable, after showDialog has
                                // finished with it, and the track title is shown as status
                                // instead.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setStatusText(item.title);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by URI with a LocalInfoTask.
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            metadataTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending track remains, so the spinner is closed after the current showing
                    // and a no-track toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast31158.this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the action stored by handleStoragePermission. Only the first result
        // is checked, since exactly one permission is requested.
        switch (requestCode) {

            case SET_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrack, TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrack, TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrack, TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared on every result, including a denial or a code handled by
        // the superclass.
        permissionAction = -1;
        permissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The user is returning from the system write-settings screen. Access is checked again
        // directly rather than through resultCode, and on success the remembered action continues
        // to the storage-permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((permissionAction != -1) && (permissionTrack != -1)) {
                    handleStoragePermission(permissionAction, permissionTrack);
                }
            } else {
                // Access is still missing, so the remembered action is dropped.
                permissionAction = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For managed playlists the manager service's status decides what to do. EXPANDED starts
        // another expansion; SAVED reloads the JSON with a one-day maximum age. Other statuses
        // leave the current list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Podcast31158_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position, playback state and current index to this activity's private
        // preferences.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so a change made in PodcastPreferences takes effect.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The guard stops a second bind while one is pending. onStop clears both flags after
        // unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running its downloads after
        // this activity unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, for example when onStop did not unbind it, so only the cache files
            // are switched and merged again.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31158_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all four, so every start and stop pair registers exactly once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Audio broadcasts are only acted on while the service is playing this playlist; the
        // receiver checks this on each broadcast.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisassahaba.nawafalsalim.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Delivers the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
        // service.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The pending track is written only when a fetch is in flight; its absence is what
        // restores as null.
        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // previously stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressActive);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A managed playlist is saved on stop, unless the manager is already saving or expanding,
        // in which case that operation writes the file itself.
        if (playlistExpandable && !Podcast31158_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the background sync, whose loop checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter is detached before the cache service is unbound and nulled, so no row
        // queries an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheOperations(null);
        }
        // Asks the cache service to persist its records. This runs before audioCacheService is
        // cleared, so the live instance is passed when one is bound.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        // Collapses any refresh spinner and clears the deferred flag, so a stale spinner is not
        // restored.
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // endregion

    // region Private Methods

    private Playlist.ShuffleMode currentShuffleMode() {
        // The playlist's mode wins, then the service's, and SEQUENTIAL is the default when neither
        // exists.
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Builds share text of the form title (artist, album, date) followed by a space and the URI,
     * inside the listening_to string. Parts that are missing are left out. With title "Ep 1",
     * artist "A", album "B" and no year, the inner text is "Ep 1 (A, B) " followed by the URI.
     * With no title, only the URI is used, or an empty string when that is empty too.
     */
    private String describeTrack(AudioItem item)
    {
        String albumInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                haveArtist = (artist != null) && artist.length() > 0;
                haveAlbum = (album != null) && album.length() > 0;
                haveYear = (year != null) && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            // The year field is parsed by DateParser and shown as an abbreviated
                            // localized date.
                            Date date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            details += album;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (haveYear) {
                            Date date = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The space before the URI is added only when the title is non-empty.
                albumInfo = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                title = item.uri;
                if ((title != null) && title.length() > 0) {
                    albumInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, albumInfo);
    }

    /**
     * The second permission step, for storage. It records the action and track, requests
     * WRITE_EXTERNAL_STORAGE when it is missing (first explaining why when the system advises a
     * rationale), and otherwise applies the sound at once.
     */
    private void handleStoragePermission(int action, int itemIndex) {

        this.permissionAction = action;
        this.permissionTrack = itemIndex;

        // While the request is outstanding, onRequestPermissionsResult finishes the job using
        // permissionTrack.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionAction = -1;
                                        permissionTrack = -1;
                                        return;

                                    // The stored action doubles as the request code, so the result
                                    // maps back to the right ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast31158.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionAction);
                                        return;

                                    default:
                                        permissionAction = -1;
                                        permissionTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionAction = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        action);
            }
            return;
        }

        switch(action) {
            case SET_RINGTONE_REQUEST:
                setAsRingtone(itemIndex, TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                setAsRingtone(itemIndex, TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                setAsRingtone(itemIndex, TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the pending action after a direct run, matching the other exit paths.
        permissionAction = -1;
        permissionTrack = -1;
    }

    /**
     * The manager service reads the playlist to save from its static slot, so the slot must be
     * filled before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.action.SAVE", null,
                this, Podcast31158_PlaylistManager.class);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", "Podcast31158_playlist.json");
        Podcast31158_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending action, then asks the user before opening the system screen that grants
     * write-settings access for this package. The answer comes back through onActivityResult with
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int action, int itemIndex) {
        permissionAction = action;
        permissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionAction = -1;
                                permissionTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.rendavo.qisassahaba.nawafalsalim"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;

                            default:
                                permissionAction = -1;
                                permissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionAction = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime grant for this, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The title view is looked up lazily and may be missing; the text is still recorded for the
     * instance bundle.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A null URI returns false, which makes a live stream with no URI skip the remote fetch.
     */
    private boolean differsFromLastBad(String text) {
        return (text != null) && (!text.equals(lastBadHtml));
    }

    /**
     * Applies the repeat mode to the service and the playlist and persists its enum name under
     * REPEAT_MODE. commit writes synchronously, and a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.rendavo.qisassahaba.nawafalsalim.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showStatusToast(message);
    }

    /**
     * Unlike repeat mode, shuffle is not written to preferences here; it persists only through the
     * playlist and service objects.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        showStatusToast(message);
    }

    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so repeated taps of repeat or shuffle replace its text instead
            // of queuing new toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * May be called from a metadata task callback. The task state is cleared at once, while all
     * view and dialog work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stream info is compared by reference, so only the shared instance returned
                    // by StreamInfo.empty() counts as no data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        // A current song title is added below the track title, separated by a
                        // blank line made of two line separators.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly fetched track opens scrolled to the top.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the given playlist
     * and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean same = true;
                // Checks whether the activity's playlist is the service's, or equal to it field by
                // field. Any difference means the service's list is foreign or stale.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!CompareUtils.equal(servicePlaylist.title, current.title)
                                || !CompareUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !CompareUtils.equal(servicePlaylist.source, current.source)
                                || !CompareUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !CompareUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !CompareUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !CompareUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !CompareUtils.equal(servicePlaylist.description, current.description)
                                || !CompareUtils.equal(servicePlaylist.items, current.items)
                                || !CompareUtils.equal(servicePlaylist.playlistFile, current.playlistFile)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that does not match the new one belongs to other playback
                    // and is left alone, so the new list is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current index is recovered when the service's own index is -1 or points
                    // at a different item than it is playing. The new list is searched first by
                    // item equality, then by URI, and -1 means the track was not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current
                    // position unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, so the new list then simply becomes
            // the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a new background reconciliation. It replaces the reference without cancelling a sync
     * already running.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager service to load the saved JSON, treating a file older than maxAgeMillis as
     * not loaded. onCreate passes either a day or 0, and onRestart a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.action.LOAD", null,
                this, Podcast31158_PlaylistManager.class);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", "Podcast31158_playlist.json");
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. It seeds the static slot with
     * an empty playlist carrying this screen's file, source, shuffle, repeat and ID, so the
     * expanded result keeps them.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31158_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistFile = "Podcast31158/podcast_playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffle = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.playlistId = "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode";
        Podcast31158_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        // The manager receives resource IDs rather than the arrays and reads the four parallel
        // arrays itself.
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31158_track_files);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31158_track_titles);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31158_track_descriptions);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31158_track_types);
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", "Podcast31158_playlist.json");
        // The manager saves the expanded result itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist. It then
     * restores the saved scroll and carries out any pending autoplay once both the playlist and
     * the service exist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }
        // A new adapter may receive a null cache service; cacheConnection supplies it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheOperations(audioCacheService);
                }
            }
        }
        // Restored after each refresh, so a reload or expansion keeps the list at the saved row.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is active, or is paused on another list; a
                // list paused on this playlist is left paused.
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it cannot fire
                // again on a later refresh.
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay this returns early and leaves autoPlayPending as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playback state
     * and current index, to this activity's own preferences.
     */
    private void saveScrollPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, with 0 as the default when nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item into its progress view when the menu exists. Otherwise it sets
     * progressActive, which onCreateOptionsMenu and the instance bundle carry forward.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears the deferred flag whether or not the item exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * True only when the service holds a playlist that matches this one; receivers and the
     * previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Only fully mounted storage counts; MEDIA_MOUNTED_READ_ONLY returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, a valid item, not a live
     * stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast and stops;
     * only after all checks is SetRingtoneService started.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only the
                    // ringtone needs one.
                    if (!hasCellularNetwork() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service also receives the playlist's audio folder, so it can resolve the
                    // item's file.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three TYPE constants throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(id);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. Back or touching
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestId) {
        // Two PendingIntents that differ only in extras are treated as the same, so a distinct
        // requestId is what keeps each track's play intent separate.
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, itemIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type, playlist ID and the
     * manager's action prefix, plus a title when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        Intent intent = new Intent("net.rendavo.qisassahaba.nawafalsalim.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31158_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TITLE", title);
        }
        // A nested PendingIntent to the manager's LOAD action is included, so the service can
        // reload the saved playlist itself when the play fires later.
        Intent loadIntent = Podcast31158_PlaylistManager.createLoadIntent(context, "Podcast31158_playlist.json");
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestIds.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Gives "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void playTrack(int itemIndex) {

        if (playlist != null) {
            // The index is set before the service receives the playlist, so the service starts
            // from this track.
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter's view of the list; without an adapter, an item or a
        // service nothing is played.
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TRACK_INDEX", itemIndex);

            // Resumes from the cache's saved progress for this URI; a negative value adds no
            // SEEK_TO extra.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.SEEK_TO", seekTo);
                }
            }

            startService(serviceIntent);
            // Forces setStatusText to look the title view up again.
            titleView = null;
            // Binds again if the connection was lost, reusing the play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // endregion

    // region Inner Classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager service's load, expand and error broadcasts, installing the delivered
     * playlist and keeping the service's copy in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist newPlaylist;
            boolean clientIsSame;
            Playlist.ShuffleMode mode;
            Playlist.RepeatMode repeatMode;

            if ("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds one matching the old one, meaning it may take the new list.
                clientIsSame = audioService != null &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                // Repeat is reset to OFF on every load, while shuffle carries over from the
                // current state.
                repeatMode = Playlist.RepeatMode.OFF;
                mode = currentShuffleMode();
                // The loaded playlist is read from the manager's static slot, not from the intent;
                // a null slot leaves the current list in place.
                newPlaylist = Podcast31158_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list straight back out.
                    savePlaylist();
                    // When the service was following this list, it is given the new instance even
                    // if syncWithServicePlaylist returned early.
                    if (clientIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // No usable saved file, for example because it is missing or too old, so the list is
            // rebuilt from resources.
            if ("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                clientIsSame = audioService != null &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                repeatMode = Playlist.RepeatMode.OFF;
                mode = currentShuffleMode();
                newPlaylist = Podcast31158_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    // The same installation steps as for LOADED, except the manager already saved
                    // the list; the refresh spinner is hidden afterwards.
                    refreshAdapter();
                    if (clientIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            // Only an ERROR with ERROR_EXPANDING status stops the spinner. valueOf throws if the
            // status extra names no PlaylistStatus constant.
            if (!"net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list when cache records change, and shows toasts for deletions and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A download status change redraws every row, since the URI is not used to find the
            // changed row.
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // Requires a non-empty URI and a playlist before looking the URI up.
                String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DELETED".equals(action)) {

                // The deletion toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast31158.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.LOADED".equals(action)) {

                // Only loads of the two cache files this screen uses trigger a re-sync and a
                // redraw.
                String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31158_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.CANCELLED".equals(action)
                    && "net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown only when non-empty.
                String errorMessage = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31158.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the list, seek bar and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts from playback of another screen's playlist are dropped.
            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist, so ignore.
                return;
            }

            // Any state change redraws all rows so the playing marker follows the service.
            if ("net.rendavo.qisassahaba.nawafalsalim.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.STATE");
                intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisassahaba.nawafalsalim.broadcast.POSITION_CHANGED".equals(action)) {

                // Ignored once onStop has cleared the seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.rendavo.qisassahaba.nawafalsalim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"net.rendavo.qisassahaba.nawafalsalim.broadcast.TRACK_CHANGED".equals(action)
                    && "net.rendavo.qisassahaba.nawafalsalim.broadcast.ERROR".equals(action)) {

                // A playback error replaces the status line with the service's message.
                String errorMessage = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring cache records in line with the files on disk and with the
     * service's live playback state. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true whenever a record is changed, so the adapter is notified only then.
            boolean updated = false;
            // Read once: onStop and onDestroy null the fields on the main thread while this runs,
            // and onStop cancels only the latest sync.
            final AudioCacheService audioCacheService = Podcast31158.this.audioCacheService;
            final AudioService audioService = Podcast31158.this.audioService;

            // Without a cache service there is nothing to reconcile, and the task returns false.
            if ((playlist != null) && (audioCacheService != null)) {

                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still lets existing files count as downloaded.
                boolean mayUseFiles = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)));
                boolean hasInternet = Connectivity.isOnline();

                // Sync the cache.

                if (audioService != null) {
                    // A service playing another list gives an empty current item, so no row counts
                    // as current below.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled before each track, so onStop's cancel takes effect
                    // between tracks.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Only URIs that already have a cache record are checked against the
                            // disk.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file path is empty or missing
                                // on disk is marked not downloaded, so the row offers downloading
                                // again.
                                if (cacheItem.downloaded) {
                                    if (!(mayUseFiles && (audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.filePath)).exists()))) {
                                        audioCacheService.markDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mayUseFiles && (audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are resumed only when online, and never for
                                // live streams.
                                if (hasInternet && (status == CacheItem.Status.QUEUED)) {
                                    if ((item.isDownloadable() && (!item.trackType.isLiveStream()))) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    // PLAYING or STREAMING left on a track that is not the one now
                                    // playing is replaced by STOPPED.
                                    if (!(samePlaylist && currentTrack)) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the service. A playing track is
                            // marked STREAMING or PLAYING depending on whether the service streams
                            // it, and a paused one is marked PAUSED.
                            if (samePlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the file checks run; playback statuses are left
                    // untouched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(mayUseFiles && (audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.filePath)).exists()))) {
                                        audioCacheService.markDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mayUseFiles && (audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared with raw Object types.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean updated = (Boolean) arg;
            // Skips the redraw when the task was cancelled, when nothing changed, or when there is
            // no RecyclerView.
            if ((!isCancelled()) && updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    // endregion
}
