package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOperations {

    // Counts foreground download requests, reset when all pending downloads are done
    private int activeDownloadCount;
    // Local broadcast manager to send local broadcasts
    LocalBroadcastManager localBroadcastManager;
    /**
     * Declared before currentMap on purpose: field initializers run in textual order, so the map
     * built on the next field line gets this non-null delete listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Cache map to keep track status of items
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    private String currentFileName = "";
    private String loadingFileName;
    private String savingFileName;
    private String queuedFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private CacheOperations.StatusListener listener;

    private static Map<String, AudioCacheMap> cacheMaps;

    //// Event Handlers for Android Service lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind on later binds instead of onBind.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Create the notification channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // The channel id "audio_cache" must match the id given to the notification builder.
            // Channels exist only from Android O, so older versions skip this.
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Use the existing cache, if it exists
        // If none exists, create it
        if (currentMap == null || currentMap == AudioCacheMap.defaultMap) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.statusListener = statusListener;

        // Register file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter fdIf = new IntentFilter(
                    "net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.DOWNLOADED");
            fdIf.addAction("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.DOWNLOADING");
            fdIf.addAction("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.PROGRESS");
            fdIf.addAction("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.CANCELLED");
            fdIf.addAction("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.ERROR");
            fdIf.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, fdIf);
        }

        // Register file saver receiver
        if (saverReceiver == null) {
            IntentFilter saIf = new IntentFilter(
                    "net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.SAVED");
            saIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.CANCELLED");
            saIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.ERROR");
            saIf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saIf);
                savingFileName = "";
            }
        }

        // Register file loader receiver
        if (loaderReceiver == null) {
            IntentFilter laIf = new IntentFilter(
                    "net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.LOADED");
            laIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            laIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.CANCELLED");
            laIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.ERROR");
            laIf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, laIf);
                loadingFileName = "";
            }
        }

        // Register file updater receiver
        if (updaterReceiver == null) {
            IntentFilter uaIf = new IntentFilter(
                    "net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.SAVED");
            uaIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.CANCELLED");
            uaIf.addAction("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.ERROR");
            uaIf.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, uaIf);
        }
    }
    @Override
    public void onDestroy()
    {
        // Unregister receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are unregistered first and savingFileName is cleared, so startSaver is not
        // skipped. The saver's SAVED result will not reach this instance, and lastSaveTime is not
        // updated.
        saveIfChanged();

        // Shut down current cache
        if (currentMap != null) {
            // The map may still be held in the static cacheMaps registry. Detaching the listeners
            // stops it from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // So are the maps of earlier cache files that the registry still holds.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        // START_NOT_STICKY: the platform does not restart this service after killing it for
        // pending commands.
        result = Service.START_NOT_STICKY;

        String action = intent.getAction();

        if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.SAVE_CACHE")) {

            // Get extras from intent
            String key = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
            // Fall back to the current cache file
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                key = currentFileName;
            // Save when not restricted to changes, or when there are unsaved changes
            if (!intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                // Save current cache
                saveCacheFile(key);
            }
        }
        else if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.LOAD_CACHE")) {

            // Get extras from intent
            String key = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
            // Same fallback as SAVE_CACHE: an empty or missing FILENAME loads the current cache
            // file.
            startLoader((key == null || key.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0?
                                             currentFileName: key);
        }
        else if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DOWNLOAD")) {

            // Get extras from intent
            String key = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT");

            // Download the file
            startDownloadWithOptions(key, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DELETE")) {

            // Get extras from intent
            String key = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");

            // Delete key from cache
            deleteCachedFile(key);
        }

        return result;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    //// Methods implementing CacheOperations interface

    // Get default cache size
    static int getDefaultCacheSize() { return 1024; }

    public final String getCacheDirectory() {
        return currentMap != null? currentMap.getCacheDirectory(this): "";
    }

    @Override
    public final int getProgress(String key) {
        // After onDestroy currentMap is null. These accessors then return neutral values: -1
        // progress, NONE status, empty strings or false.
        return currentMap != null? currentMap.getProgress(key): -1;
    }
    public final void setProgress(String key, int nProgress) {
        if (currentMap != null) {
            currentMap.setProgress(key, nProgress);
        }
    }
    public final void setProgressAndStatus(String key, int nProgress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, nProgress, status);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return currentMap != null? currentMap.getStatus(key): CacheItem.Status.NONE;
    }
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    private CacheOperations.StatusListener statusListener = new CacheOperations.StatusListener() {
        @Override
		public final void onStatusChanged(String key, CacheItem.Status status) {

        	// Update lastChangeTime
            lastChangeTime = System.currentTimeMillis();

            // Inform any listener
            Intent intent = new Intent();
            intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must parse it with valueOf.
            intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.STATUS", status.name());
            intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Call my listener too
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    //// Public methods

    static void requestSave(Context context, AudioCacheService service) {
        // A live instance saves directly. Otherwise the service is started with ONLY_IF_CHANGED,
        // so it writes only when hasUnsavedChanges is true in that instance.
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            // Save the cache if we have unsaved changes
            Intent svc = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ONLY_IF_CHANGED", true);
            context.startService(svc);
        }
    }

    private void saveIfChanged() {
        // Save cache only if there are unsaved changes
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    // Start a download of URI
    public final boolean startDownload(String uri, boolean autoplay) {
        return startDownloadWithOptions(uri, false, autoplay, null);
    }
    /**
     * Returns true when the uri is already pending, already cached with an existing file, or a
     * download was started. Returns false when there is no map, the uri is null or empty, or the
     * device is offline.
     */
    public final boolean startDownloadWithOptions(String uri, boolean overwrite, boolean autoplay,
                                            PendingIntent autoplay_intent) {
        // If this download was requested before, don't download again
        if (isPendingDownload(uri)) return true;

        // If the uri exists in cache, don't download
        // except when overwriting has been requested
        if (currentMap != null && uri != null && uri.length() > 0) {
            // The map can list an item whose file has since vanished. In that case this falls
            // through and downloads it again.
            if (!overwrite && currentMap.hasCachedFile(uri)) {
                String path = currentMap.getFilePath(uri);
                if (new File(path).exists()) { // make sure the file exists
                    // Update status before returning
                    currentMap.setStatus(uri, CacheItem.Status.READY);

                    // Send 'file already downloaded' event to my listener(s)
                    broadcastAlreadyInCache(uri, path);
                    return true;  // completed synchronously
                }
            }
            // Make sure the device is online
            if (Connectivity.isOnline()) {

                // Set download status to QUEUED
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Create the cache directory if it doesn't exist
                File outputDir = new File(currentMap.getCacheDirectory(this));
                outputDir.mkdirs(); // do nothing if it exists

                // Create the download location file
                String outputFile = currentMap.createTempPath(this, uri);
                // The temp path is stored in the map first, because the TO_PATH extra below reads
                // it back through getFilePath.
                currentMap.setPath(uri, outputFile);

                // Call the FileDownloader to download the content
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", uri);
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH", currentMap.getFilePath(uri));
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it was requested.
                // The receiver compares this tag with currentFileName to choose between updating
                // currentMap and forwarding to AudioCacheUpdater.
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                downloader.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.OVERWRITE", false);
                ArrayList<String> uacMimeTypes = new ArrayList<>();
                uacMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("net.rendavo.qisassahaba.nawafalsalim.extra.UNACCEPTABLE_MIME_TYPES", uacMimeTypes);
                // Start the notifier
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);

                startService(downloader);

                // Add it to the list of pending downloads
                addPendingDownload(uri);

                // One download request was initiated
                return true;
            }
        }
        return false;
    }
    public final boolean hasCachedFile(String key) {
        return currentMap != null? currentMap.hasCachedFile(key): false;
    }
    public final boolean isCached(String key) {
        return currentMap != null? currentMap.isCached(key): false;
    }
    public final CacheItem getCacheItem(String key) {
        return currentMap != null? currentMap.getCacheItem(key): CacheItem.empty();
    }
    public final String getFilePath(String key) {
        return currentMap != null? currentMap.getFilePath(key): "";
    }
    public final String getCacheKey(String key) {
        return currentMap != null? currentMap.getCacheKey(key): "";
    }
    // Mark the item as downloaded or not
    public final void markDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.markDownloaded(key, downloaded);
        }
    }

    public final void switchCacheFile(String fileName) {

        // fileName must not be null, because length() is called on it. An empty name does nothing.
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With no current file name, the in-memory map holds entries gathered before any
                // file was chosen. They are merged into the new file's map instead of being saved
                // under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No current cache file: select the new one, merging the current map
                    selectCache(fileName, true);
                    return;
                }
                // Register and save the current cache file
                registerCacheMap(currentFileName, currentMap);
                saveCacheFile(currentFileName);
            }
            // Select cache for the file
            selectCache(fileName, false);
        }
    }

    public final void loadAndMerge(String fileName) {

        if (fileName.length() > 0) {
            // If we can't find it, do not retry loading it
            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    // Keys are "notfound_" plus the file name, written by markNotFound.
                    if (settings.getBoolean("notfound_" + fileName, false))
                        return;
                }
            }
            // If it's current cache, do not merge it
            if (fileName != null && fileName.equals(currentFileName)) {
                return;
            }
           // Start the loader, put a flag to merge and delete
            Intent svc = new Intent(this, AudioCacheLoader.class);
            svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);
            // The loader receiver reads this flag to tell merge loads apart from normal loads.
            svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.MERGE_AND_DELETE", true);
            startService(svc);
        }
    }

    private static void markNotFound(Context context, String fileName) {

        // Mark file not found in SharedPreferences
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edr = settings.edit();
                if (edr != null) {
                    edr.putBoolean("notfound_" + fileName, true);
                    edr.apply();
                }
            }
        }
    }

    public final void cancelDownload(String uri) {
        // Must have cache map and not-null key
        if (currentMap == null || uri == null || uri.length() == 0) return;

        // Must be qualified for cancel operation
        CacheItem.Status itemStatus = currentMap.getStatus(uri);
        // Only queued or running downloads are cancelled. The status changes later, when
        // FileDownloader sends its CANCELLED broadcast.
        if (itemStatus != CacheItem.Status.QUEUED &&
                itemStatus != CacheItem.Status.DOWNLOADING)
            return;

        // Cancel the download in FileDownloader
        Intent canceller = new Intent("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        canceller.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", uri);
        canceller.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TIMESTAMP", System.currentTimeMillis());
        canceller.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(canceller);
    }
    /**
     * Returns false when nothing was attempted: no map, empty uri, offline, or not downloaded.
     * Returns true otherwise, even though the actual deletion finishes later in the callback.
     */
    public final boolean deleteCachedFile(String uri) {
        // Must have cache map and not-null key
        if (currentMap == null || uri == null || uri.length() == 0) return false;

        // Must have connectivity
        if (!Connectivity.isOnline()) return false;

        // Must have downloaded file
        if (!currentMap.hasCachedFile(uri)) return false;

        // Must have a file
        final String path = currentMap.getFilePath(uri);
        // An item with no stored path counts as deleted, and its state is left unchanged.
        if (path == null || path.length() == 0) return true;

        // The file is already gone, so only the markers are reset and no DELETED broadcast is
        // sent.
        if (!new File(path).exists()) {
            currentMap.markDownloaded(uri, false);
            currentMap.setStatus(uri, CacheItem.Status.READY);
        }
        else {
            // The service may be destroyed, and currentMap null, before the deleter answers.
            final AudioCacheMap map = currentMap;

            //noinspection unchecked
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        map.markDownloaded(uri, false);
                        map.setStatus(uri, CacheItem.Status.READY);

                        // Notify potential listeners about successful delete
                        broadcastDeleted(uri, path);
                    } else {
                        // Error deleting file
                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);

        }

        return true;
    }


    //// Event Handlers for FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Whether or not this download relates to the current cache file
            final String audioCacheFileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was current. Such
            // events are applied to currentMap even if the key is not in it. Other events are
            // applied only when currentMap already knows the uri.
            final boolean forCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;

                // If this isn't for us, ignore it.
                if (!forCurrentFile && !currentMap.isCached(uri)) return;

                // Get the path where file is downloading
                String path = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH");
                // Mark download status to DOWNLOADING
                currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // One more download is coming
                addPendingDownload(uri);

                // Inform any listener
                Intent downloading = new Intent();
                downloading.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", uri);
                downloading.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloading);
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;

                // If this item is in the current cache map, process it;
                // otherwise update its cache file through the updater
                if (forCurrentFile || currentMap.isCached(uri)) {
                    // Receiving file path
                    final String path = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH");

                    // Mark download status to DOWNLOADED
                    currentMap.markDownloaded(uri, true);
                    currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    // See if auto play was requested
                    if (intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT");
                        // A PendingIntent cancelled by its creator throws CanceledException.
                        // Playback is then skipped and the download is still reported.
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing...
                            }
                        }
                    }

                    // Remove it from the list of pending downloads
                    boolean wasJustDownloading = forCurrentFile || isPendingDownload(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        // The set is dropped when empty. addPendingDownload recreates it and
                        // isPendingDownload accepts null.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Inform any listener
                    broadcastDownloaded(uri, path);

                    // Reset download counter when no pending download
                    if (wasJustDownloading) {
                        activeDownloadCount--;
                        // Clamped so extra terminal broadcasts cannot push the count negative.
                        // Example: count 0 and a stray DOWNLOADED gives -1, which is reset to 0.
                        // The save and stopForeground run again, and both are harmless when idle.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Save cache only if there are unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If this is for the current cache file, we're done
                if (forCurrentFile) return;

                // Get the receiving file path
                final String filePath = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH");
                // Ignore file if invalid filePath or cache file name
                if (audioCacheFileName == null || audioCacheFileName.length() == 0 ||
                        uri == null || uri.length() == 0 || filePath == null || filePath.length() == 0)
                    return;

                // Call AudioCacheUpdater on foreground to update other cache file
                Intent updater = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);

                // Forward all the extras from the original intent
                if (intent != null) updater.putExtras(intent.getExtras());
                // These explicit puts run after putExtras, so they override any same-named keys
                // copied from the downloader's bundle.
                updater.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                updater.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.KEY", uri);
                updater.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PATH", filePath);
                // Since Android O, a service started this way must call startForeground soon after
                // it starts, or the platform stops it.
                ContextCompat.startForegroundService(AudioCacheService.this, updater);
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;

                // Return if wrong cache file
                if (!forCurrentFile && !currentMap.isCached(uri)) return;

                long progress = intent.getLongExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TOTAL_BYTES", 0);
                // Get the receiving file path
                String path = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH");
                // Only the file name is shown in the notification. Example:
                // "/data/app/cache/abc.tmp" becomes "abc.tmp". Backslash is tried when no slash is
                // found.
                if (path == null) path = "";
                else {
                    // Take file name only
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) pos = path.lastIndexOf('\\');
                    if (pos >= 0) path = path.substring(pos+1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // Update the existing notification
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;

                // Return if wrong cache map
                if (!forCurrentFile && !currentMap.isCached(uri)) return;

                // Change download status to CANCELLED
                currentMap.setStatus(uri, CacheItem.Status.CANCELLED);

                // Remove it from the list of pending downloads
                boolean wasJustDownloading = forCurrentFile || isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Reset download counter
                if (wasJustDownloading) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save cache only if there are unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;

                // Return if not in the current cache
                if (!forCurrentFile && !currentMap.isCached(uri)) return;

                // Set download status to ERROR
                currentMap.setStatus(uri, CacheItem.Status.ERROR);

                // If specific message is available, pass it along
                String message = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent error = new Intent();
                    error.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ERROR_MESSAGE", message);
                    error.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(error);
                }
                // Otherwise, send the generic message
                else {
                    broadcastError();
                }

                // Remove it from the list of pending downloads
                boolean wasJustDownloading = forCurrentFile || isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Reset download counter
                if (wasJustDownloading) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save cache only if there are unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //// Event Handlers for AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                // Only the save most recently started by startSaver is honoured. A newer save for
                // another file replaces savingFileName, so results of the older one are ignored
                // here.
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Update last save time to when the save started
                lastSaveTime = intent.getLongExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TIMESTAMP", 0);

                // Inform listener
                Intent saved = new Intent();
                saved.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(saved);

                // Clear savingFileName so that next save may proceed
                savingFileName = "";

                // Process queued load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Inform any listener
                broadcastCancelled(fileName);

                // Clear savingFileName so that next save may proceed
                savingFileName = "";

                // Process queued load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Inform listener
                broadcastError();

                // Clear savingFileName so that next save may proceed
                savingFileName = "";

                // Process queued load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }
    //// Event Handlers for AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get cache filename
                final String cacheFileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() == 0) return;

                // Is it for current cache file or merge and delete?
                if (intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.MERGE_AND_DELETE", false)) {

                    // Merge and delete this cache... if map not found, ignore
                    if (cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
                        // Merge and delete: the loaded map replaces currentMap after absorbing its
                        // entries, and is registered under the current file name. The source file
                        // is then deleted, flagged not found, and unregistered, so it is never
                        // merged twice.
                        final AudioCacheMap map = findCacheMap(cacheFileName);
                        if (map != null) {
                            // Initialize listener(s)
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                // Merge the current map into the loaded one
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }

                                // Assign the loaded/merged map
                                currentMap = map;

                                // Register the merged map under the current file name
                                registerCacheMap(currentFileName, currentMap);
                            }

                            // Delete the cache file. And remember to mark
                            // it as 'not found' to stop loading it
                            File file = getFileStreamPath(cacheFileName);
                            final String filePath = file.getAbsolutePath();
                            boolean exists = file.exists();
                            if (exists) {
                                //noinspection unchecked
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Not much to do here.
                                    }
                                }).execute(filePath);
                            }
                            // Marked even when the file did not exist. loadAndMerge checks this
                            // flag and returns early for this name from then on.
                            markNotFound(AudioCacheService.this, cacheFileName);
                            // Unregister map for this file name if any
                            if (cacheFileName.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(cacheFileName);

                            // Update timestamp so that the merged cache gets saved
                            lastChangeTime = System.currentTimeMillis();

                            // Inform listener(s) that the cache has been loaded
                            broadcastLoaded(cacheFileName);
                        }
                    }
                }
                else {
                    // Bail out - NOT FOR THIS CACHE FILE
                    if (!cacheFileName.equals(currentFileName)) {
                        if (cacheFileName.equals(loadingFileName)) loadingFileName = "";
                        return;
                    }

                    // Start selecting cache
                    selectCache(cacheFileName, true);
                    // If this cache loading is the last requested operation, clean up
                    if (cacheFileName.equals(queuedFileName))
                        queuedFileName = "";

                    // Update timestamp so that the merged cache gets saved
                    lastChangeTime = System.currentTimeMillis();

                    // Inform listener(s) that the cache has been loaded into memory
                    broadcastLoaded(cacheFileName);

                    // Clear loadingFileName to allow two back-to-back operations
                    loadingFileName = "";
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // Inform any listener
                broadcastCancelled(fileName);

                // Clear loadingFileName
                loadingFileName = "";
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");

                // If this was for merge and delete operation, bail out
                if (intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.MERGE_AND_DELETE", false)) {
                    // Mark file not found in SharedPreferences
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // Bail out - fileName is NULL or NOT FOR THIS CACHE FILE
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // Inform any listener
                broadcastError();

                // Clear loadingFileName, enabling another operation
                loadingFileName = "";
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get cache filename
                final String fileName = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME");

                // If this was for merge and delete operation, bail out
                if (intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.MERGE_AND_DELETE", false)) {
                    // A failed merge load is not marked not found, so a later loadAndMerge for the
                    // same name will try again.
                    return;
                }

                // Bail out - fileName is NULL or NOT FOR THIS CACHE FILE
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // Inform listener
                broadcastError();
                // Clear loadingFileName, enabling another operation
                loadingFileName = "";
            }
        }
    }
    //// Event Handlers for AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get key
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                // Get path
                final String path = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.PATH");

                // If this download is set to be autoplay, do it now
                if (intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try { autoplay.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // Remove it from the list of pending downloads
                boolean wasJustDownloading = isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Inform any listener
                broadcastDownloaded(uri, path);

                // Reset download counter
                if (wasJustDownloading) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save cache only if there are unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get key
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                // Remove it from the list of pending downloads
                boolean wasJustDownloading = isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Reset download counter
                if (wasJustDownloading) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save cache only if there are unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("net.rendavo.qisassahaba.nawafalsalim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get key
                final String uri = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                // Remove it from the list of pending downloads
                boolean wasJustDownloading = isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Reset download counter
                if (wasJustDownloading) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save cache only if there are unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //// Private helper methods

    private boolean hasUnsavedChanges() {
        // Both values are System.currentTimeMillis() stamps. A change within the same millisecond
        // as the start of the last save counts as saved. lastSaveTime is set only by the saver's
        // SAVED broadcast, to the time that its save started.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The builder is shared, so text and progress set by one call stay until overwritten.
     * startDownloadWithOptions resets the content text to "" for that reason.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // See if we can reuse the current one
        if (notificationBuilder == null) {
            // Prepare the notification builder
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            // A second request for the file already being saved is dropped. A different file name
            // starts another saver and takes over savingFileName.
            if (!fileName.equals(savingFileName)) {
                Intent svc = new Intent(this, AudioCacheSaver.class);
                // Register the map so that the saver can access it by file name
                registerCacheMap(fileName, map);
                svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);
                // The saver hands it back with SAVED: changes made after this count as unsaved.
                svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TIMESTAMP", System.currentTimeMillis());

                // Save file name
                savingFileName = fileName;

                ContextCompat.startForegroundService(this, svc);
            }
        }
    }
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Same rule as startSaver: a repeat request for the file already loading is dropped
            // until a loader result clears loadingFileName.
            if (!fileName.equals(loadingFileName)) {
                Intent svc = new Intent(this, AudioCacheLoader.class);
                svc.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);

                // Save file name
                loadingFileName = fileName;
                startService(svc);

                // Remove file name from queue
                if (fileName.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }
    /**
     * When no map is registered, a fresh one is registered before startLoader, so the later LOADED
     * broadcast finds it through findCacheMap. currentFileName is switched last, and the LOADED
     * handler compares against it.
     */
    private void selectCache(String fileName, boolean mergeFromCurrent) {
        // Get cache for the file
        AudioCacheMap map = findCacheMap(fileName);
        if (map == null) {
            // No registered map for this name: start empty, and let the loader fill it from the
            // file.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            // Register this new cache
            registerCacheMap(fileName, currentMap);

            // Start loader
            startLoader(fileName);
        }
        else {
            // Initialize listener
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // Merge cache from current map if flagged and needed
            if (mergeFromCurrent && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }

            // Put the selected cache in the current cache pointer
            currentMap = map;
        }

        // And switch file name after that
        currentFileName = fileName;
    }
    private void addPendingDownload(String uri) {
        // ArraySet ignores duplicates, so a uri counts once however often it is added.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorFor(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        // Send local broadcast intent for audio cache loading completed
        Intent intent = new Intent();
        intent.setAction("net.rendavo.qisassahaba.nawafalsalim.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Start foreground notification
    private void showForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloadCount, and each terminal broadcast for a pending
        // download takes one away. Example: two downloads give 2, the first finish leaves 1 and
        // the notification stays, the second reaches 0, saves and leaves foreground.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Save the current cache map to a file
    private void saveCacheFile(String fileName)
    {
        startSaver(fileName, currentMap);
    }

    /**
     * cacheMaps is static, so registered maps outlive this service instance within the process.
     * They are shared with the saver, which looks maps up by file name. A null map unregisters the
     * name, and an empty name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(fileName, map);
                else             cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map is registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        // Return null when no map matched, or when the specified key is null or zero length
        return fileName != null && fileName.length() > 0 && cacheMaps != null?
                cacheMaps.get(fileName): null;

    }
}
