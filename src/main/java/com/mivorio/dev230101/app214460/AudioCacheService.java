/*
 * Keeps one in-memory AudioCacheMap as the current cache, named by currentFileName, and drives
 * separate services that download files, save a map, load a map and record downloads into other
 * saved maps. Requests arrive as onStartCommand intents or as direct calls through the bound
 * controller methods. download() starts FileDownloader under a foreground notification, adds the
 * uri to pendingDownloads and raises activeDownloadCount. Results return as local broadcasts to
 * four inner receivers registered in onCreate, which update item status and re-broadcast
 * AudioCache.broadcast.* events. When the count falls to zero they save if lastActivityTime is
 * newer than lastSaveTime and leave the foreground state; maps are shared through the static
 * cacheRegistry, keyed by file name.
 */
package com.mivorio.dev230101.app214460;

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

public class AudioCacheService  extends Service implements AudioCacheController {

    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private static final String TAG = "AudioCacheService";

    /**
     * Bumped by each item status change and by each completed load; hasUnsavedChanges compares it
     * with lastSaveTime. For example, activity at 5000 and a save at 4000 means unsaved.
     */
    private long lastActivityTime = 0;
    /**
     * Set only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves the changes counted as unsaved.
     */
    private long lastSaveTime = 0;

    /**
     * Created lazily by addPending and set back to null whenever it empties, so null means nothing
     * is pending; isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name under which currentCache is registered and saved; it stays empty until switchCache sets
     * it. download() stamps it on each request so the receivers can tell whether a broadcast
     * belongs to this map.
     */
    String currentFileName = "";

    private NotificationManager notificationManager;
    private AudioCacheController.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; startSaver refuses a second save under the same
     * name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in progress, or empty; startLoader skips a repeat request for this name,
     * and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this name as soon as the save in progress ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String pendingLoadName = "";

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per startForegroundNotification call and lowered by terminal download or updater
     * broadcasts; reaching zero triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloadCount;

    /**
     * Static, so registered maps outlive a single service instance; created lazily as a
     * ConcurrentHashMap by putCache, and read as null-safe by getCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Given to each AudioCacheMap the service creates or adopts, so a deletion outcome becomes a
     * DELETED broadcast or an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteFileListener deleteListener = new AudioCacheMap.DeleteFileListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built with no status listener; onCreate attaches cacheStatusListener, or replaces the map if
     * it is null or EMPTY_CACHE.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
    /**
     * Each status change updates lastActivityTime, so the next saveIfChanged will save; it then
     * broadcasts STATUS_CHANGE and forwards to the optional external listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status.name());
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each action branch acts only for a non-empty FROM_URI that was either requested under the
     * current file name or already has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // download() puts currentFileName here, so a match means the request was made while
            // this map was current; a missing extra gives false.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.AUDIO_CACHE_FILENAME");
            boolean currentCacheIsForFile = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
                // Uris from a foreign cache file are still handled when the current map happens to
                // contain them.
                if (fromUri != null && fromUri.length() > 0 && (currentCacheIsForFile || currentCache.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.TO_PATH");
                        // Marks the item DOWNLOADING and adds it to the pending set; because the
                        // set ignores duplicates, repeated DOWNLOADING broadcasts leave one entry.
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
            }
            if ("com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // The counter is lowered by default; only a foreign-file download that is no
                // longer pending here is excluded below.
                boolean decrementCount = true;
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheIsForFile || currentCache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.TO_PATH");
                    // Sets the downloaded flag before moving the status to DOWNLOADED, so status
                    // listeners triggered by the change can see the file marked present.
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // When the request asked for autoplay, the supplied PendingIntent is fired; a
                    // cancelled PendingIntent is silently ignored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The isPending check must come before the removal just below; checked
                    // afterwards it would always be false, and the counter would not be lowered
                    // for foreign-file downloads this instance is still tracking.
                    if (!currentCacheIsForFile) {
                        if (!isPending(fromUri))
                            decrementCount = false;
                    }
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementCount)
                    {
                        // Clamping at zero keeps extra terminal broadcasts from driving the count
                        // negative. For example, two downloads give a count of 2; the first
                        // DOWNLOADED makes it 1, and the second makes it 0, which saves and
                        // removes the foreground notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file, so let the updater record it there
                if (!currentCacheIsForFile && fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0)
                {
                    // Forwarding needs a non-empty destination path; without one the other file's
                    // map is not updated.
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.TO_PATH");
                    if (toPath != null && toPath.length() > 0)
                    {
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev230101.app214460.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, so the updater can report them back. It then overwrites
                        // the name, key and path with the checked values.
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.mivorio.dev230101.app214460.extra.AUDIO_CACHE_FILENAME", fileName);
                        serviceIntent.putExtra("com.mivorio.dev230101.app214460.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.mivorio.dev230101.app214460.extra.PATH", toPath);
                        // Started as a foreground service; the updater's SAVED, CANCELLED or ERROR
                        // broadcasts come back to AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheIsForFile || currentCache.contains(fromUri)))
                {
                    // Both counts default to 0 when absent, and both are cast to int for
                    // setProgress, which takes the maximum first and the current value second.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214460.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214460.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null)
                    {
                        // Shows only the last path segment: text after the last '/', or after the
                        // last backslash if there is no '/'. "/files/audio/a1.mp3" gives "a1.mp3",
                        // "clip.mp3" stays as it is, and a null path gives "".
                        String name = toPath;
                        int separator = name.lastIndexOf('/');
                        if (separator < 0)
                            separator = name.lastIndexOf('\\');
                        if (separator >= 0)
                            name = name.substring(separator + 1);
                        displayName = name;
                    }
                    // Reuses the single shared builder, so the text and progress set here stay on
                    // it until download() resets the text to "" for the next request.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev230101.app214460.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheIsForFile || currentCache.contains(fromUri)))
                {
                    // Marks the item CANCELLED even when the counter is left alone below.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The counter is lowered for downloads requested under the current file, or
                    // for any uri still pending here.
                    boolean decrementCount = currentCacheIsForFile;
                    if (!decrementCount) {
                        decrementCount = isPending(fromUri);
                    }
                    if (decrementCount)
                    {
                        // The pending entry is removed only on the path that lowers the counter,
                        // keeping the set and the count in step.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app214460.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheIsForFile || currentCache.contains(fromUri)))
                {
                    // Marks the item ERROR, then broadcasts the downloader's message when it is
                    // non-empty, or a plain ERROR with an empty FILE extra otherwise.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else
                        broadcastError();
                    // Counter handling mirrors CANCELLED: lowered for the current file or for a
                    // uri still pending here.
                    boolean decrementCount = currentCacheIsForFile;
                    if (!decrementCount) {
                        decrementCount = isPending(fromUri);
                    }
                    if (decrementCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to broadcasts whose FILENAME equals savingFileName. Each of the three outcomes
     * clears savingFileName and starts any deferred load from pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Only a successful save records the time, and that is what makes
                    // hasUnsavedChanges false again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // startLoader clears pendingLoadName itself when it actually starts; the
                        // extra clear covers the case where it skipped because that name was
                        // already loading.
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
       }
    }

    /**
     * Handles loader results. A plain load either becomes current or simply completes, while a
     * MERGE_AND_DELETE load folds the named file into the current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                // Distinguishes a load that should merge another saved file into the current map
                // and then remove it from an ordinary load.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    if (!mergeAndDelete) {
                        if (fileName.equals(currentFileName)) {
                            // With delaySave true, switchCache takes the map registered under this
                            // name, merges the current map's entries into it and makes it current.
                            // If no map is registered, it creates one and starts another load.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                // Drops a deferred request for the name that has just finished
                                // loading.
                                pendingLoadName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // Loaded under another name: the map stays registered for a later
                            // switch, and that name may be loaded again.
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    } else if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                        // Merge path, taken only for a name other than the current one; nothing
                        // happens if no map is registered under that name.
                        AudioCacheMap cache = getCache(fileName);
                        if (cache != null) {
                            if (cache != null) {
                                // Attaches this service's listeners so that later status changes
                                // and deletions in the adopted map reach the service's broadcasts.
                                cache.deleteFileListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    // Copies the current map's entries into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFileName. Until the removal below, both names refer
                                    // to the same map.
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                putCache(currentFileName, currentCache);
                            }

                            // the loaded file has been merged, so remove it from storage
                            File file = getFileStreamPath(fileName);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion runs asynchronously, and its result is not
                            // used.
                            final String pathToDelete = file.getAbsolutePath();
                            if (file.exists()) {
                                DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean success) {
                                    }
                                });
                                deleteTask.execute(pathToDelete);
                            }
                            // Stores a "notfound_" flag for the merged name, so isMarkedNotFound
                            // reports it from then on.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                // Removes only the merged name's entry; the same map stays
                                // registered under currentFileName.
                                cacheRegistry.remove(fileName);
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                // A cancellation is reported only for the load this service is tracking.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only records the not-found flag; for an ordinary
                // load it is reported as an error if it was the tracked load.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are dropped without a broadcast; only an
                // error on the tracked ordinary load is reported.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater runs, which record downloads into cache files other
     * than the current one, and settles the pending set and counter for those keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.PATH");
                    // The AUTOPLAY extras arrive here because the forwarded intent copied all of
                    // the downloader's extras.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key still pending here lowers the counter; otherwise DOWNLOADED is still
                    // broadcast, but the counter is left unchanged.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancelled updater work sends no broadcast; it only settles the pending entry
                    // and the counter.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Updater errors send no broadcast either; like CANCELLED, they only release a
                    // pending key.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises the count and calls startForeground again with the same id, replacing the
     * shown notification. Every download that goes through this must be matched by one terminal
     * broadcast that lowers the count.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name. For
     * example, putCache("a", null) unregisters "a".
     */
    public static void putCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cacheMap != null)
                {
                    cacheRegistry.put(filename, cacheMap);
                    return;
                }
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Reads the boolean stored by markNotFound under "notfound_" plus the name in the preferences
     * file named by TAG, defaulting to false. An empty name returns false without reading; the
     * name must not be null.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean found = false;
        if (filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null)
            {
                found = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return found;
    }

    /**
     * The map is registered under the name before the saver starts, and the intent carries only
     * the name. Starting a save under a different name replaces savingFileName, so broadcasts for
     * the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cacheMap);
            saverIntent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, when the registry was never created, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap audioCacheMap = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            audioCacheMap = cacheRegistry.get(filename);
        return audioCacheMap;
    }

    /**
     * Uses apply, so the flag is written to storage asynchronously, though in-process reads see it
     * at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName; when that is still empty, startSaver does nothing, and the
     * changes stay counted as unsaved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", filename);
        // All outgoing events carry CATEGORY_DEFAULT and go through the app-local broadcast
        // manager, so only receivers in this process see them.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request is answered from an existing file; TO_PATH carries the full
     * file path, not just a name.
     */
    private void broadcastAlreadyInCache(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Places the message text in the FILE extra rather than ERROR_MESSAGE, unlike
     * broadcastErrorMessage.
     */
    private void broadcastError(String errmsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILE", errmsg);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the item key, in ERROR_MESSAGE and FILE respectively.
     */
    final void broadcastErrorMessage(String filename, String errmsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.ERROR_MESSAGE", errmsg);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String filename, String status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the enum constant's name, and FILE carries the item key.
        intent.putExtra("com.mivorio.dev230101.app214460.extra.STATUS", status);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges()
    {
        // The comparison is strict, so equal times count as saved; at start both are 0, which
        // gives false.
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once on the "audio_cache" channel that onCreate creates on API 26 and above. It is
        // ongoing and alerts only once, so repeated progress updates do not alert again.
        if (notificationBuilder == null)
        {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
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

    private void addPending(String uri)
    {
        // Lazily recreates the set, because the receivers null it out whenever it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final void save(String filename)
    {
        // Always saves the current map, even under a different name; startSaver then registers the
        // map under that name too.
        AudioCacheMap cacheMap = currentCache;
        startSaver(filename, cacheMap);
    }

    public final void setItemPriority(String key, int priority)
    {
        // The item setters all act on whichever map is current at the call and do nothing once
        // onDestroy has cleared it.
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            cacheMap.setPriority(key, priority);
    }

    public final void setItemStatusAndSize(String key, int size, CacheItem.Status status)
    {
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    void broadcastDownloading(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void switchCache(String filename, boolean delaySave)
    {
        // The order of steps here matters: startLoader runs before currentFileName changes, but
        // its LOADED broadcast arrives later, when the name already matches. The receiver then
        // calls this again, and it picks up whatever map the registry holds under that name.
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null)
        {
            // A fresh map is registered at once, so lookups by this name succeed while the load is
            // running.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCache(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            cacheMap.deleteFileListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // When delaySave is false, the previous current map's entries are not carried over to
            // the map that becomes current.
            if (delaySave && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }
        currentFileName = filename;
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;
        // A uri already pending returns true without starting a second download or raising the
        // counter.
        boolean pending = isPending(uri);
        if (pending)
        {
            result = true;
        }
        else
        {
            AudioCacheMap cacheMap = currentCache;
            // Returns false when there is no current map, when the uri is null or empty, or when
            // the network check fails below.
            if (cacheMap != null && uri != null && uri.length() > 0)
            {
                boolean shouldDownload = true;
                String downloadDirectory;
                // An item marked downloaded is served from disk only if its file still exists; if
                // the file is gone, or overwrite is requested, it is downloaded again.
                if (!overwrite && cacheMap.isDownloaded(uri))
                {
                    String filePath = cacheMap.getFilePath(uri);
                    if (new File(filePath).exists())
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        result = true;
                        broadcastAlreadyInCache(uri, filePath);
                        shouldDownload = false;
                    }
                }
                if (shouldDownload)
                {
                    if (NetworkChecker.isAvailable())
                    {
                        Notification newNotif = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Enters the foreground before starting the downloader, raising
                        // activeDownloadCount once for this request.
                        startForegroundNotification(newNotif);
                        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                        downloadDirectory = cacheMap.getDirectory();
                        new File(downloadDirectory).mkdirs();
                        // The map generates the local file name and records it for the uri;
                        // getFilePath then yields the destination sent as TO_PATH.
                        String filename = cacheMap.createFileName(uri);
                        cacheMap.setFileName(uri, filename);
                        Intent downloadService = new Intent(this, FileDownloader.class);
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.TO_PATH", cacheMap.getFilePath(uri));
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.ACCEPT_HEADER", "audio/*");
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current file name, so the receiver can tell
                        // later whether the result belongs to the map that is current at that
                        // time.
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadService.putExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadService.putExtra("com.mivorio.dev230101.app214460.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        downloadService.putStringArrayListExtra("com.mivorio.dev230101.app214460.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadService);
                        // Registers the uri as pending, so a repeat request returns true and the
                        // receivers can pair terminal broadcasts with it.
                        addPending(uri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final String getCacheDirectory()
    {
        // Returns "" when there is no current map.
        String result = "";
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            result = cacheMap.getDirectory();
        return result;
    }

    final void startLoader(String filename)
    {
        // Skips a null or empty name, and a name that is already loading. loadingFileName is set
        // before the loader starts, so its broadcasts can be matched against it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            // A deferred load of this same name is satisfied by this start.
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only toggles the map's downloaded flag for the key; it does not touch any file.
     */
    public final void setItemPersistent(String key, boolean persistent)
    {
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            cacheMap.setDownloaded(key, persistent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214460.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri)
    {
        boolean result = false;
        // Null-safe for both a missing set and a null uri.
        if (pendingDownloads != null && uri != null && pendingDownloads.contains(uri))
            result = true;
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<AudioCacheService>(this); }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // AudioCacheMap.init runs first, before any map set-up below.
        super.onCreate();
        AudioCacheMap.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel fgChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            fgChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            fgChannel.setShowBadge(false);
            fgChannel.enableLights(false);
            fgChannel.enableVibration(false);
            notificationManager.createNotificationChannel(fgChannel);
        }

        AudioCacheMap cacheMap = currentCache;
        // Replaces a missing map or the shared EMPTY_CACHE with a fresh map before attaching the
        // status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only if not already present. Registration also resets the
        // matching in-progress name, so stale save or load names do not block new requests.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev230101.app214460.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev230101.app214460.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214460.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast can reach this instance during
        // teardown.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged keeps a save still in progress under
            // the current name from blocking this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // currentCache is still set here; detaching and nulling it afterwards makes the getters
        // return defaults and the setters do nothing.
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteFileListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     The system calls this method when another component, such as an
     activity, requests that the service be started, by calling
     startService(). Once this method executes, the service is started
     and can run in the background indefinitely.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with a non-null action; the START action only brings the service up.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
            // With no FILENAME extra, SAVE_CACHE and LOAD_CACHE fall back to the current file
            // name, if there is one.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is true, the save runs only if there has been activity since
            // the last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported back to the sender of the intent.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev230101.app214460.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
   }

    public final boolean downloadWithDefaults(String uri)
    {
        // No overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    /**
     * Returns true once a downloaded uri is handled, before the asynchronous deletion completes.
     * False for a non-downloaded uri.
     */
    public final boolean deleteCachedFile(String uri)
    {
        boolean result = false;
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap == null) {
            return false;
        }
        if (uri != null && uri.length() > 0)
        {
            // Items not marked downloaded return false and are left unchanged.
            if (cacheMap.isDownloaded(uri))
            {
                result = true;
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0)
                {
                    // An existing file is deleted asynchronously, and the map is updated in the
                    // callback. A file already missing only resets the flags, with no broadcast.
                    if (new File(filePath).exists())
                    {
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
                        {
                            @Override
                            public final void onDeleteComplete(boolean success) {
                                // Updates the map the file was deleted from, even if the cache was
                                // switched or the service destroyed meanwhile.
                                if (success) {
                                    // On success the item goes back to not downloaded with status
                                    // READY before DELETED is broadcast.
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, filePath);
                                }
                                else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    }
                    else
                    {
                        // Resets the same flags the success callback would set, but without
                        // sending DELETED.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    public final CacheItem getCacheItem(String uri)
    {
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // Returns CacheItem.empty() when there is no current map.
        return CacheItem.empty();
    }

    public final boolean isCached(String uri)
    {
        boolean result = false;
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null) {

            // True when the map has an entry for the uri, whether or not its file has been
            // downloaded.
            result = cacheMap.contains(uri);
        }
        return result;
    }

    public final boolean isFileCached(String uri)
    {
        boolean result = false;
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null) {
            // True only when the entry is marked downloaded; the file itself is not checked on
            // disk.
            result = cacheMap.isDownloaded(uri);
        }
        return result;
    }

    public final String getFilePath(String uri)
    {
        // The path and name getters return "" when there is no current map.
        String result = "";
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            result = cacheMap.getFilePath(uri);
        return result;
    }

    public final String getFileName(String uri)
    {
        String result = "";
        AudioCacheMap cacheMap = currentCache;
        if (cacheMap != null)
            result = cacheMap.getFileName(uri);
        return result;
    }

} // end class
