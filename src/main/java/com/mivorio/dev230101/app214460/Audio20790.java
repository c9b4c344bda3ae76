/*
 * Shows a soundboard list of tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onCreate either builds the Playlist straight from resource
 * arrays or asks Audio20790_PlaylistManager to load or expand it. The result comes back as a local
 * broadcast to PlaylistManagerReceiver, which reconciles it with the playlist the service holds
 * and installs it in the TrackAdapter. onStart binds both services and registers the receivers,
 * and onStop undoes all of it. Clicks and context-menu choices become service intents. Setting a
 * track as a ringtone first passes the write-settings screen and the storage permission, with the
 * request parked in pendingType/pendingPosition. Track details use dialog 2, filled from the
 * trackInfo fields, and progress dialog 3, which starts a background loader.
 */
package com.mivorio.dev230101.app214460;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20790 extends MivorioActivity implements View.OnClickListener,
        TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is active.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again when onCreate
     * restores a bundle.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService result in onStart and again when the connection arrives.
     * onServiceDisconnected and onStop clear it, and onStop only unbinds while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels it with interruption and drops the reference, so a task must be created anew
     * for each start.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view. onSaveInstanceState captures it,
     * showTrackInfo resets it to 0 and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo fills the trackInfo strings for dialog 2. onPrepareDialog reads them and the
     * instance bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; while non-null a fetch is in progress,
     * and it is saved as "GettingTrackInfo" so onCreate can tell.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track details. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingLoader;
    /**
     * Volatile because it may be written off the main thread. isNewHtml compares a stream uri
     * against it to decide whether live-stream details must be fetched again.
     */
    volatile String lastHtml;
    /**
     * True when the playlist goes through the manager's load, expand and save cycle instead of
     * being built from resources on each create.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; setupAdapter and
     * onServiceConnected consume it.
     */
    private boolean playFirstPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True while a spinner start is still owed because the refresh menu item did not exist yet.
     * onCreateOptionsMenu starts it once the item appears.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private SoundboardLoader soundboardLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Index of this class in R.array.activity_000_classes, or -1; the share text falls back to the
     * title at this index.
     */
    int activityIndex;
    /**
     * Sound-set request kind (1 ringtone, 2 notification, 3 alarm) and track index held across
     * permission dialogs and the settings screen; -1 means no request is pending.
     */
    private int pendingType;
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType selectedPlayerType;
    /**
     * One toast reused by setRepeatMode, so quick taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast;
    private int cachedSeekPos;
    private int cachedDuration;
    /**
     * serviceBound follows the connection callbacks. serviceStarted means bindService was issued
     * and onStop owes an unbindService, so both onStart and playTrack set it before binding.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Each flag controls whether its context-menu entry is added and whether onContextItemSelected
     * acts on it. Sharing starts off both as a menu entry and as a toolbar action.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Visibility to apply on the next blink; each run of the blinker flips it.
     */
    private boolean timeVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate; onPause compares against it to decide
     * whether to stop playback.
     */
    private int initialRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever of setupAdapter or onServiceConnected first has both the playlist and the
     * service.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the given toggle each time it fires, making the current-time view flash.
     */
    private Blinker blinker;
    /**
     * Updates the seek bar and time text, then reposts itself one second later while the service
     * is playing.
     */
    private Runnable progressUpdater;

    public Audio20790()
    {
        activityIndex = -1;
        pendingType = -1;
        pendingPosition = -1;
        selectedPlayerType = PlayerType.STREAM;
        toast = null;
        cachedSeekPos = -536870913;
        cachedDuration = -536870913;
        serviceBound = false;
        serviceStarted = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = false;
        showShareAction = false;
        timeVisible = false;
        handler = new Handler();
        initialRotation = -1;
        autoPlayTrack = -1;
        // Handles the player service arriving. The service's own playlist is adopted when it is
        // non-empty and isSameAs ours, so the list shows live state. An empty service gets our
        // playlist. A different one is left alone. Then any pending auto-play runs.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder binder) {
                // The binder must be a LocalBinder, or the cast throws ClassCastException.
                audioService = (AudioService)(((LocalBinder)binder).serviceRef.get());
                serviceBound = true;
                updatePlayerControls();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // Replacing our instance with the service's keeps one shared Playlist, so
                        // the current index the service moves is what the adapter draws.
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            // refreshCacheState returns false here, so auto-resume is turned off.
                            audioService.setAutoResume(refreshCacheState());
                            refreshCacheState();
                            TrackAdapter trackadapter = (TrackAdapter)recyclerView.getAdapter();
                            if(trackadapter != null)
                                trackadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoResume(refreshCacheState());
                    }
                    refreshCacheState();
                    // An explicit track from the intent wins over playFirstPending. The early
                    // return also clears that flag, so track 0 does not start afterwards.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                        return;
                    }
                    if(playFirstPending)
                    {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Makes the cache service work on "audio_cache.dat". A cache open under another non-empty
        // name is registered with putCache and saved before the switch. An unnamed one is switched
        // with true, and no cache at all with false. A per-activity file is then handed to
        // AudioCacheLoader to merge and delete, unless marked not found or already current.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder binder) {
                cacheService = (AudioCacheService)(((LocalBinder)binder).serviceRef.get());
                cacheBound = true;
                if ("audio_cache.dat".length() > 0) {
                    if (cacheService.currentCache != null) {
                        if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                                cacheService.switchCache("audio_cache.dat", true);
                            } else {
                                AudioCacheService.putCache(cacheService.currentFileName, cacheService.currentCache);
                                cacheService.save(cacheService.currentFileName);
                                cacheService.switchCache("audio_cache.dat", false);
                            }
                        }
                    } else {
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
                // The loader runs only when the per-activity file is not marked not found and is
                // not the open cache, so a file already merged is not merged twice.
                if ("Audio20790_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio20790_cache.dat")
                        && !"Audio20790_cache.dat".equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev230101.app214460.extra.FILENAME", "Audio20790_cache.dat");
                    intent.putExtra("com.mivorio.dev230101.app214460.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
                refreshCacheState();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                // Dropping soundboardLoader with the connection means a later bind starts from a
                // fresh loader.
                soundboardLoader = null;
                refreshCacheState();
            }
        };
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Before setCurrentTimeText has looked up the view there is nothing to blink.
                if(currentTimeView == null)
                    return;
                if(timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Example: with timeVisible false the view is hidden and the flag becomes true, so
                // the next run shows it again.
                timeVisible = !timeVisible;
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(audioService == null)
                    return;
                // Without a seek bar there is nothing to update, and the loop ends here without
                // reposting.
                if(seekBar == null)
                {
                    updatePlayerControls();
                    return;
                }
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar is still set to it and the text
                // shows "0:00".
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The repost happens only while playing, so the loop stops by itself after pause
                // or stop and must be posted again to restart.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses,
     * skipping empty parts, then the uri for web items. Example: title "Bell", empty artist, album
     * "Sounds", year "2001" gives "Bell (Sounds, 2001)". With no title the uri alone is used. A
     * null item gives the listening_to string around "".
     */
    private String describeItem(AudioItem audioitem) {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title never gets "()".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String described = title + " (";
                    if(hasArtist)
                    {
                        String withArtist = described + artist;
                        described = hasAlbum ? withArtist + ", " + album : withArtist;
                        if(hasYear)
                            described = described + ", " + year;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            described = described + year;
                    } else
                    {
                        described = described + album;
                        if(hasYear)
                            described = described + ", " + year;
                    }
                    title = described + ")";
                }
                // For web items the uri follows the title after one space; the space is skipped
                // when the title is empty.
                text = audioitem.hasWebUri() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * kind is the request kind (1 ringtone, 2 notification, 3 alarm) and index the track index.
     * Both are parked in pendingType/pendingPosition so they survive the permission dialogs. The
     * kind doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * sound type.
     */
    private void setAsSoundOrRequestPermission(int kind, int index)
    {
        pendingType = kind;
        pendingPosition = index;
        // Setting a sound needs external storage write access; without it the request ends here
        // and resumes later from onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android reports that a rationale should be shown after an earlier denial. The
            // explanation dialog comes first, and only its OK button makes the system request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType still holds kind here, so the system result arrives with
                            // the same request code.
                            ActivityCompat.requestPermissions(Audio20790.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingType);
                            return;

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            return;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
                );
                return;
            }
            // The result is delivered to onRequestPermissionsResult, which performs setAsSound on
            // grant and clears the pending values in both cases.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, kind);
            return;
        }
        // Maps request kind to the sound type used by setAsSound and getSoundTypeName: 1 to
        // ringtone, 2 to notification, 3 to alarm. Unknown kinds do nothing but still clear the
        // pending values.
        switch(kind)
        {
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis milliseconds. Callers pass DateUtils.DAY_IN_MILLIS (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.action.LOAD", null, this, Audio20790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILENAME", "Audio20790_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver installs a loaded playlist or falls back to expandPlaylist.
        startService(intent);
    }

    /**
     * Prepares the dialog-2 fields for an item. With stream info, the song title is added below
     * the item title after two line separators, and five statistic lines are built: status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are set to
     * "", so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem audioitem, ShoutcastInfo si)
    {
        String statistics;
        // A null info or the empty() instance leaves the title alone and the statistics empty.
        if(si != null && si != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = si.getSongTitle().length() > 0 ? audioitem.title + newline + newline + si.getSongTitle() : audioitem.title;
            statistics = new StringBuilder()
                    .append(getString(si.onlineStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    si.currentListeners, si.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    si.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    si.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    si.bitrate)).toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            statistics = "";
        }
        trackInfoShoutcast = statistics;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Ends a fetch. The pending fields are cleared at once, so a save from here on no longer
     * records a fetch in progress. The dialog work is posted to the handler: progress dialog 3 is
     * removed before info dialog 2 is shown with a reset scroll.
     */
    void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo si)
    {
        pendingLoader = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so the next fetch builds a fresh progress
                    // dialog through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(audioitem, si);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }
            });
    }

    /**
     * Applies a repeat mode everywhere it lives: service, playlist and the "REPEAT_MODE"
     * preference read by getRepeatMode. commit writes synchronously. A null or empty message
     * changes the mode silently, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev230101.app214460.SoundBoardActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // The enum name is stored, so readRepeatModePref can turn it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which value. Back or
     * touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // These hooks have no work to do on the soundboard screen.
    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise whether the file
     * exists in the service's cache directory.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private boolean isNewHtml(String uri)
    {
        // A null lastHtml makes every non-null uri count as new.
        return uri != null && !uri.equals(lastHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Parks the request, then explains why system-settings write access is needed. OK opens the
     * system screen for this package with request code 50. onActivityResult checks again and
     * continues to the storage step.
     */
    private void requestWriteSettingsPermission(int kind, int index)
    {
        pendingType = kind;
        pendingPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev230101.app214460"));
                    // Request code 50 is the one onActivityResult matches.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. When our
     * playlist is not the service's, by identity or field by field, the new list must still be
     * isSameAs the service's. The current track is then located in it and that index set. Playback
     * state is copied over and the new playlist is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkDefaults();
                Playlist current = playlist;
                int i = 0;
                boolean same;
                // Identity counts as equal; otherwise all ten fields must match through
                // ObjectUtils.equal, and a null current playlist never matches.
                if(current != servicePlaylist) {
                    if(current != null) {
                        same = ObjectUtils.equal(servicePlaylist.type, current.type) && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.title, current.title) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.description, current.description)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.sourceUrl, current.sourceUrl)
                                && ObjectUtils.equal(servicePlaylist.items, current.items) && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                if(!same) {
                    // The service is playing some other playlist, so it is left untouched and
                    // nothing is installed.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    found: {
                        // The service's index is kept when its item is still the one playing.
                        // Example: index 3 whose item equals getCurrentItem leaves index 3 for the
                        // new playlist.
                        if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null) {
                                search: {
                                    if(newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        // First pass looks for an item equal to the one playing.
                                        for(index = 0; index < size; index++) {
                                            if(currentItem.equals(newPlaylist.items.get(index)))
                                                break search;
                                        }
                                    }
                                    index = -1;
                                }
                                if(index == -1) {
                                    String uri = currentItem.uri;
                                    if(newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        // Second pass matches only by uri ignoring case, for items
                                        // that differ in other fields. i starts at 0 from its
                                        // declaration.
                                        for(; i < size; i++) {
                                            if(uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // A -1 from a failed search fails isValidIndex, so the new playlist keeps its
                    // own index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service's playback state lets the new instance continue where the
                // old one was.
                newPlaylist.savedState = audioService.getPlaybackState();
            }
            // Reached also when the service held no playlist, so the new playlist becomes the
            // service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setTrackTitle(String title)
    {
        // Kept in statusText even when no view exists yet, so onSaveInstanceState still saves it.
        statusText = title;
        // The view is looked up lazily and the cached reference is cleared in onStop and
        // playTrack, so a fresh lookup follows.
        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Sets the current index even when the adapter has no item there. The service is started with
     * the index only when both the item and the service exist. It is also bound if not bound yet.
     * The cached title view is dropped so the next lookup finds the current one.
     */
    private void playTrack(int position) {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        TrackAdapter trackadapter = (TrackAdapter)recyclerView.getAdapter();
        // Both the adapter item and the service must exist; otherwise only the playlist index
        // moves, and nothing starts.
        if((trackadapter != null ? trackadapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // A track chosen by the user starts directly rather than resuming an earlier position.
            audioService.setAutoResume(false);
            // The play action comes from the service itself, and the index travels as TRACK_INDEX
            // so the service starts at that track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214460.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * index is the track index and soundType a RingtoneManager sound type. Live streams cannot be
     * set. Ringtones are refused on devices without a phone radio. Without mounted external
     * storage nothing is attempted.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistaudioitem;
                Intent intent;
                if(playlist.isValidIndex(index))
                    playlistaudioitem = playlist.getItem(index);
                else
                    playlistaudioitem = null;
                if(playlistaudioitem != null) {
                    // Checks run in order: live streams first, then ringtones on devices without a
                    // phone. Only then is SetRingtoneService started.
                    if(playlistaudioitem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else
                    if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The service does the work. Its RINGTONE_SET or ERROR broadcast goes to
                        // SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app214460.SetRingtoneService.AUDIO_ITEM", playlistaudioitem);
                        intent.putExtra("com.mivorio.dev230101.app214460.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app214460.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean refreshCacheState() {
        return false;
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Example: TYPE_NOTIFICATION misses the alarm test and maps to notification_sound in the
        // switch.
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    private static String getEventName() {
        // Yields "soundboard_event".
        return (new StringBuilder()).append("Soundboard".toLowerCase()).append("_event").toString();
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * "Audio20790_playlist.json". A skeleton with id, type, modes and owner is handed over first
     * through setLoadedPlaylist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20790_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio20790/playlist_0";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The skeleton must be set before startService so the manager finds it when the intent
        // arrives.
        Audio20790_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20790_track_files);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20790_track_titles);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20790_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20790_track_types);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILENAME", "Audio20790_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the list
     * view's state. It restores the saved scroll position. Once both playlist and service exist it
     * consumes a pending auto-play.
     */
    private void setupAdapter() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else
        {
            TrackAdapter trackadapter = (TrackAdapter)recyclerView.getAdapter();
            if(trackadapter != null)
                trackadapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. A stopped service plays, and a paused one plays only
                // when it holds another playlist, so a paused copy of this list is not restarted.
                // autoPlayTrack is cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Nothing pending, so playFirstPending stays as it is.
                if(!playFirstPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            // Only reached when the service and playlist exist; otherwise the pending values wait
            // for onServiceConnected.
            playFirstPending = false;
        }
    }

    /**
     * The stored preference wins. readRepeatModePref falls back to OFF for a missing key, so the
     * playlist and service are asked only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else
            if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The result is SEQUENTIAL, so the modes set from it in onCreate, expandPlaylist and the
        // receiver are sequential too.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else
            if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatModePref()
    {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev230101.app214460.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return sp != null ?
                Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Reads from the activity's own preferences under "listIndex". A missing value gives 0, the
     * top of the list.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if(sp != null)
        {
            final int savedIndex = sp.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    private void saveScrollPosition()
    {
        int firstItem;
        if(layoutManager != null)
        {
            // -1 means no item is fully visible, for example in an empty list; it is stored as 0.
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1)
                firstItem = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if(sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service exists and holds a playlist that isSameAs ours; other transport
        // actions then go to the service instead of moving the local index.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 writing system settings is a special permission checked at run time; below
        // that it counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner shows at once and nothing is owed. Without it
     * refreshInProgress records the start, and onCreateOptionsMenu calls back here when the item
     * appears.
     */
    private void startRefreshProgress()
    {
        boolean deferred;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            deferred = false;
        } else
        {
            deferred = true;
        }
        refreshInProgress = deferred;
    }

    /**
     * Clears both the spinner and any owed start, so a later menu creation does not show it again.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshInProgress = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.action.SAVE", null, this, Audio20790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILENAME", "Audio20790_playlist.json");
        // The playlist is handed over statically before the intent starts; the manager answers
        // with PLAYLIST_SAVED.
        Audio20790_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if(index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id, and
     * onContextItemSelected decodes both. Ringtone also needs a phone. Pause and stop replace play
     * only while this track is the current one of a playing copy of this playlist. The download
     * entries appear only for remote items that are not live streams.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioitem = playlist.getItem(index);
            if(audioitem != null)
                menu.setHeaderTitle(audioitem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(showRingtoneOption && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationOption)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmOption)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareOption)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            if(isPlayingPlaylist() && audioService.isPlaying() && playlist.isCurrentIndex(index))
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            } else
            {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            if(audioitem != null && audioitem.isRemote() && !audioitem.type.isLiveStream())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, index, 0, R.string.audio_context_menu_clear_cache_flags);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The up button works only when the "material" theme is present.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 comes back from the write-settings screen. With access granted, a parked request goes
        // on to the storage step. Without it the request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingType != -1 && pendingPosition != -1)
                    setAsSoundOrRequestPermission(pendingType, pendingPosition);
            } else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        // Buttons are dispatched by view id; each branch returns.
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null)
            {
                // The service gets this playlist before play, so the button plays our current
                // index even if the service held another list. Without a playlist index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index;
                if(playlist != null)
                    index = playlist.getCurrentIndex();
                else
                    index = 0;
                intent.putExtra("com.mivorio.dev230101.app214460.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if(id == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        if(id == R.id.prev) {
            // While the service plays this playlist, prev and next go to it; otherwise only the
            // local index moves and the list is redrawn.
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.moveToNext(Playlist.MoveTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                getString(R.string.audio_shuffle_is_on);
            else
                getString(R.string.audio_shuffle_is_off);
            return;
        }
        if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, and toasts the new
            // mode.
            switch(repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                return;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id holds the track index from onTrackContextMenu. -1 marks items not created
        // there, which go to the base class.
        int index = menuitem.getItemId();
        if(index == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Info only parks the item and shows progress dialog 3; onPrepareDialog starts the fetch.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(index);
                if(selected != null)
                {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId) {
            case 1:
                if(showRingtoneOption)
                {
                    // Sound entries pass the write-settings check first;
                    // setAsSoundOrRequestPermission then handles storage access, so both grants
                    // are in place before setAsSound.
                    if(canWriteSettings())
                        setAsSoundOrRequestPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if(showNotificationOption)
                {
                    if(canWriteSettings())
                        setAsSoundOrRequestPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                        setAsSoundOrRequestPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case 4:
                if(showShareOption)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null)
                        {
                            String description = describeItem(audioitem);
                            // Without a description the text names this activity's title instead.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex)) : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            default:
                switch(groupId) {
                    case 11:
                        if(playlist != null) {
                            AudioItem audioitem = playlist.getItem(index);
                            if(audioitem != null && audioitem.isRemote() && !audioitem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from RequestIds, so
                                // requests for different tracks do not reuse one PendingIntent
                                // whose extras would be those of the first.
                                int requestCode = RequestIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioitem.title;
                                Intent playIntent = new Intent("com.mivorio.dev230101.app214460.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev230101.app214460.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYER_TYPE", 1);
                                if(currentPlaylist != null)
                                    playIntent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYLIST_MANAGER_PREFIX", Audio20790_PlaylistManager.getPrefix());
                                if(title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev230101.app214460.extra.TITLE", title);
                                // Nested PendingIntent letting the service reload the playlist
                                // file when it starts after the download. FLAG_IMMUTABLE keeps
                                // receivers from changing either intent.
                                Intent loadIntent = Audio20790_PlaylistManager.createLoadIntent(this, "Audio20790_playlist.json");
                                playIntent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if(pendingintent != null)
                                {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent carries the autoplay PendingIntent.
                                    if(cacheService != null)
                                    {
                                        cacheService.download(audioitem.uri, false, true, pendingintent);
                                    } else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev230101.app214460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", audioitem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY_INTENT", pendingintent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case 12:
                        if(playlist != null) {
                            AudioItem audioitem = playlist.getItem(index);
                            if(audioitem != null && audioitem.isRemote() && !audioitem.type.isLiveStream())
                            {
                                // Unbound cache: the download is requested by intent with AUTOPLAY
                                // false; bound: the service's defaults are used.
                                if(cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev230101.app214460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214460.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                cacheService.downloadWithDefaults(audioitem.uri);
                            }
                        }
                        break;

                    case 13:
                        if(playlist != null && cacheService != null) {
                            AudioItem audioitem = playlist.getItem(index);
                            if(audioitem != null)
                            {
                                String uri = audioitem.uri;
                                if(cacheService.currentCache != null && uri != null && uri.length() > 0)
                                {
                                    CacheItem.Status status = cacheService.currentCache.getStatus(uri);
                                    // Cancelling only makes sense while the item is queued or
                                    // downloading; other states are left alone. The timestamp and
                                    // cache file name go along with the uri to FileDownloader.
                                    if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                                    {
                                        Intent cancelIntent = new Intent("com.mivorio.dev230101.app214460.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.mivorio.dev230101.app214460.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.mivorio.dev230101.app214460.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop act only on the current track of a service playing this
                        // playlist, matching when onTrackContextMenu offered them.
                        if(audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if(audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 18:
                        if(audioService != null && playlist != null) {
                            boolean changed = false;
                            // The current track is stopped before its cache priority drops to 0;
                            // other tracks only lose priority, and only with a bound cache
                            // service.
                            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 1;
                                audioService.setAutoResume(false);
                                audioService.stopPlayback();
                                if(cacheService != null)
                                    cacheService.setItemPriority(playlist.getItemUri(index), 0);
                                changed = true;
                            } else if(cacheService != null)
                            {
                                cacheService.setItemPriority(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                            // The list is redrawn only when a priority actually changed.
                            if(changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    case 19:
                        if(playlist != null) {
                            AudioItem audioitem = playlist.getItem(index);
                            if(audioitem != null)
                            {
                                if(cacheService == null)
                                {
                                    Intent deleteIntent = new Intent("com.mivorio.dev230101.app214460.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev230101.app214460.extra.FROM_URI", audioitem.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                cacheService.deleteCachedFile(audioitem.uri);
                            }
                        }
                        break;

                    // Unknown groups go to the base class; every branch that breaks reports the
                    // item as handled.
                    default:
                        return super.onContextItemSelected(menuitem);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20790_activity_title);
        // The list uses a fixed size and a vertical LinearLayoutManager, which saveScrollPosition
        // and restoreScrollPosition use for positions.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The position is the index of the entry that equals this class name after the package
        // prefix. For example, entry "Audio20790" matches
        // "com.mivorio.dev230101.app214460.Audio20790". It stays -1 when no entry matches.
        if(activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int found = -1;
            for(int j = 0; j < classNames.length; j++) {
                if(className.equals(prefix + classNames[j])) {
                    found = j;
                    break;
                }
            }
            activityIndex = found;
        }
        boolean trackInfoPending;
        if(bundle != null)
        {
            // trackInfoPending becomes true when a track-info dialog was showing or being fetched
            // before recreation. loadPlaylist then gets a max age of 0 instead of 24 hours.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restores the values written by onSaveInstanceState under the same keys.
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Spinner and refresh-item state come back so onCreateOptionsMenu can show them again.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // Read even with a restored bundle, so the launching intent's track plays once the
            // service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is busy the coming broadcast delivers the playlist, so only the
        // expandable flags and the spinner are set up. Otherwise an expandable playlist is loaded
        // and a fixed one is built here.
        if(!Audio20790_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The saved file is accepted when no more than a day old. If track info was
                // showing or being fetched, the age limit is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio20790/playlist_0";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                // The four arrays are parallel; entry n of each describes track n.
                builder.setTracks(resources.getStringArray(R.array.Audio20790_track_files), resources.getStringArray(R.array.Audio20790_track_titles), resources.getStringArray(R.array.Audio20790_track_descriptions), resources.getStringArray(R.array.Audio20790_track_types));
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else
        {
            if(bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if(Audio20790_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        // Recorded so onPause can tell a rotation from leaving the screen.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        // Dialog 2 shows track details; closing it by OK or cancel clears showingTrackInfo, so it
        // is not restored after recreation.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }
            ).create();
            break;

        // Dialog 3 waits for a fetch. Cancelling stops the loader, forgets the item and removes
        // the dialog so a fresh one is built next time.
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // With no loader there is nothing to stop and the dialog is left as it is.
                    if(pendingLoader != null)
                    {
                        pendingLoader.cancel(true);
                        pendingLoader = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            }
            );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only for expandable playlists, and a spinner deferred by
     * startRefreshProgress starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // On an expandable playlist the item reference is kept so the spinner can attach to it,
        // and an owed start is carried out.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshInProgress)
                startRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Leaving for good stops playback; a configuration change, which sets retainingInstance
        // first, keeps it running.
        if(audioService != null && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        if(pendingLoader != null)
        {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId()) {
            // This screen has no current-track view, so only a toast is shown.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list opens at the
                // same place.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Text from the service is used unless it equals the no_track string. A web uri is
                // added after a space. Without a playing track the playlist's current item is
                // described, and empty text falls back to the activity title.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.hasWebUri())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + audioitem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items are not handled here and go to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here fall through to the base class.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        Display display;
        super.onPause();
        // Playback stops when the screen pauses while rotation matches onCreate. Example: started
        // at rotation 0 and now 1 skips the stop, since the pause comes from a rotation.
        if(audioService != null && audioService.isPlaying())
        {
            display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                int rotation = display.getRotation();
                if(initialRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        saveScrollPosition();
        // Cleared here so only a retain after this pause counts for onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each detail has a heading, a line and a text; all three are shown with the text, or
            // all hidden when the field is null or empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    String title;
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; scrolling earlier would be clamped to the old height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3)
        {
            AudioItem audioitem = pendingItem;
            if(audioitem != null)
            {
                // A live stream is fetched only when its uri differs from lastHtml; otherwise the
                // dialog opens with empty stream info.
                if(audioitem.type.isLiveStream())
                {
                    if(isNewHtml(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        StreamInfoCallback streamCallback = new StreamInfoCallback(this, audioitem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        pendingLoader = streamTask;
                        streamTask.execute(audioitem.uri);
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioitem;
                TrackInfoCallback infoCallback = new TrackInfoCallback(this, audioitem);
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    pendingLoader = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // "sounds" and uri "bell.mp3" open "sounds/bell.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // A missing asset ends the fetch and posts an error runnable instead of
                        // leaving the progress dialog open.
                        ioexception.printStackTrace();
                        pendingLoader = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new TrackInfoErrorRunnable(this, audioitem));
                        return;
                    }
                }
                FileInfoTask fileinfotask = new FileInfoTask(infoCallback);
                pendingLoader = fileinfotask;
                fileinfotask.execute(audioitem.uri);
                return;
            }
            // Nothing to fetch, for example after recreation lost the item; a runnable is posted
            // to close the progress dialog.
            if(handler != null)
                handler.post(new TrackInfoDismissRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int results[])
    {
        // Request codes 1 to 3 are the kinds passed by setAsSoundOrRequestPermission. A denial or
        // empty result only clears the pending values.
        switch(requestCode)
        {
        case 1:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back to the screen re-syncs an expandable playlist. An EXPANDED status expands
        // again. A SAVED one reloads a file no more than a day old.
        if(playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio20790_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change after onStop and before onDestroy, so onDestroy
        // sees the flag and keeps playback going.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Written only while a fetch is running, so onCreate treats its presence as a fetch to
        // resume.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while dialog 2 is showing; otherwise the last value stays.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        selectedPlayerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding so onStop unbinds even if the connection never
        // arrives. The player binds through SoundboardService with the START action.
        if(!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev230101.app214460.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214460.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev230101.app214460.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when absent; onStop unregisters and nulls it, so every
        // start registers exactly once.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev230101.app214460.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev230101.app214460.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev230101.app214460.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The player and the
     * cache service are unbound, receivers are removed and cached views dropped so they are
     * looked up again after restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio20790_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows bindService, so it is gated on the started flag rather than the
        // connection state.
        if(serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped with the binding, so download actions fall
            // back to intents until the next connection.
            cacheService = null;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views and the spinner are reset; the lazy lookups find the views again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 is ignored and the previous color kept.
        if(color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Pressing Home or switching apps stops playback unless the activity is being kept for a
        // configuration change.
        if(audioService != null && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService; neither changes any state
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev230101.app214460.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app214460.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided against the previous playlist before it is replaced. The service takes the
            // new one only if it held none or held a copy of ours.
            boolean useServicePlaylist = false;
            if("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    useServicePlaylist = true;
                // Modes are read before the replacement, so the user's repeat setting carries over
                // to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio20790_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    // The service state is carried onto the loaded playlist before it replaces
                    // ours.
                    syncServicePlaylist(loaded);
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupAdapter();
                    // Saving right after loading updates the file, so later loads within the age
                    // limit find it.
                    savePlaylist();
                    if(useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateModeIndicators();
                    updatePlayerControls();
                    refreshCacheState();
                }
                return;
            }
            if("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))  {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            // Same steps as a load, but the file is not saved here because the expand request
            // already asked the manager to save. The spinner started by expandPlaylist stops.
            if("com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    useServicePlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio20790_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    syncServicePlaylist(loaded);
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupAdapter();
                    if(useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheState();
                }
                stopRefreshProgress();
                return;
            }
            if(!"com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheState();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the service matter only while it plays this playlist; others are
            // ignored.
            if(!isPlayingPlaylist())
                return;
            if("com.mivorio.dev230101.app214460.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter recyclerviewadapter = recyclerView.getAdapter();
                if(recyclerviewadapter != null)
                    recyclerviewadapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev230101.app214460.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position arrives in the SEEK_POSITION extra, defaulting to 0.
                    int position = intent.getIntExtra("com.mivorio.dev230101.app214460.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                updatePlayerControls();
                return;
            }
            if("com.mivorio.dev230101.app214460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                updateNowPlayingText();
                return;
            }
            if(!"com.mivorio.dev230101.app214460.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev230101.app214460.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title so the user sees it.
                String message = intent.getStringExtra("com.mivorio.dev230101.app214460.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Runs off the main thread. It reconciles the cache service's flags for each playlist item
     * with the files on storage and with the player's state. Its Boolean result tells
     * onPostExecute whether the list must be redrawn. The loop checks isCancelled on each item, so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist current = playlist;
            boolean changed = false;
            if(current != null && cacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Read-only storage still counts as available, because cached files only need to
                // be read.
                if(!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                    storageAvailable = false;
                else
                    storageAvailable = true;
                boolean wifiConnected = NetworkChecker.isWifiConnected();
                if(audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem;
                    if(samePlaylist)
                        playingItem = audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem;
                            if(playingItem != null && trackItem.uri != null && playingItem.uri != null)
                                isPlayingItem = AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            else
                                isPlayingItem = false;
                            if(cacheService.isCached(uri)) {
                                CacheItem cacheitem = cacheService.getCacheItem(uri);
                                // A downloaded item whose file is gone loses persistence. An item
                                // with DOWNLOADED status but no flag becomes persistent if its
                                // file exists, or drops to NONE otherwise.
                                if(cacheitem.downloaded) {
                                    if(!(storageAvailable && isCacheFileAvailable(cacheitem.fileName))) {
                                        cacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheitem.status == CacheItem.Status.DOWNLOADED) {
                                    if(storageAvailable && isCacheFileAvailable(cacheitem.fileName))
                                        cacheService.setItemPersistent(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheitem.status;
                                // Queued items start downloading only on Wi-Fi, and only remote
                                // items that are not live streams.
                                if(wifiConnected && status == CacheItem.Status.QUEUED) {
                                    if(trackItem.isRemote() && !trackItem.type.isLiveStream())
                                        cacheService.downloadWithDefaults(trackItem.uri);
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if(samePlaylist && isPlayingItem)
                            {
                                CacheItem.Status newStatus;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the playing item's status as it is.
                                    if(!audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only storage is checked; play statuses are left unchanged.
                    int count = playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            if(cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && isCacheFileAvailable(cacheItem.fileName))
                                        continue;
                                    cacheService.setItemPersistent(uri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if(storageAvailable && isCacheFileAvailable(cacheItem.fileName))
                                        cacheService.setItemPersistent(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj1)
        {
            Boolean result = (Boolean)obj1;
            // The list is redrawn only when the task ran to the end and changed at least one flag.
            if(!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter recyclerviewadapter = recyclerView.getAdapter();
                if(recyclerviewadapter != null)
                    recyclerviewadapter.notifyDataSetChanged();
            }
        }
    }
}
