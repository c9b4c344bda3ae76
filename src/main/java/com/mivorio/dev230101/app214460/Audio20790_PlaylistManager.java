/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in private SharedPreferences, so the static readStatus and is* helpers can check
 * progress from other components without binding to the service. A successful load or expand
 * stores its result in the static loadedPlaylist, which a later expand or save works on, so one of
 * those (or setLoadedPlaylist) must come first. A cancel request is caught in onStartCommand and
 * flags the running loader or expander.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20790_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	private static final String STATUS = "STATUS";

	/**
	 * Actions and broadcasts share the getPrefix() namespace; extras use their own fixed strings.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214460.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214460.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214460.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214460.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214460.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214460.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev230101.app214460.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214460.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214460.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public Audio20790_PlaylistManager() {
		super("Audio20790_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load from this intent accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio20790_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancellation or staleness and records why in the status, except
	 * when the loader ends FAILED without throwing, which leaves the caller's LOADING status in
	 * place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		boolean loadingFailed = false;
		Playlist playlist = null;
		PlaylistStatus failedStatus = PlaylistStatus.ERROR_LOADING;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
						loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					// The age is measured from the time taken before load, so time spent reading
					// the file does not count toward it.
					long ageMillisecs = timeNow - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours
					// ago gives 90,000,000 and is STALE; a timestamp in the future gives a
					// negative age and is also STALE unless the limit is 0 or below.
					if (maxAgeMillisecs <= 0L ||
							(ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				loadingFailed = true;
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				loadingFailed = true;
				e.printStackTrace();
			}
			// FileNotFoundException maps to NOT_FOUND and any other IOException keeps
			// ERROR_LOADING.
			if (loadingFailed) {
				setStatus(failedStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value written by putStatus from the same preferences file, named by the prefix
	 * without its trailing dot; a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev230101.app214460.Audio20790.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Both failure paths set ERROR_SAVING before broadcasting, because broadcastError puts the
	 * current status into the intent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored copy are updated together, so broadcasts built from status and
	 * readStatus callers see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so other components reading the status see it as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind (ERROR_*, CANCELLED_*, NOT_FOUND) apart by this extra.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component
	 * holding a context, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			busy = true;
		return busy;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			busy = true;
		return busy;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load in progress is marked cancelled, but not while SAVING, so an unfinished save is
		// not interrupted by the service stopping.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.state == Playlist.PlaylistLoader.LoadState.LOADING || loader.state == Playlist.PlaylistLoader.LoadState.CANCELLING)) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.expandState == Playlist.PlaylistExpander.ExpandState.EXPANDING || expander.expandState == Playlist.PlaylistExpander.ExpandState.CANCELLING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Resources resources;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // 24 hrs

				Playlist loaded = null;
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, because a cancelled load also returns null
					// and must not be reported as NOT_LOADED.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getLoadedPlaylist gets
							// the new playlist.
							loadedPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without cancelling; the status
						// extra says whether it was STALE, NOT_FOUND, ERROR_LOADING or still
						// LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or expanded playlist; without one it fails at
				// once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename passes this test and
					// savePlaylist later rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// A cancel that arrived before expansion starts is reported here; expanded
					// stays null, and the !cancelled test further down keeps a second error
					// broadcast from being sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null &&
							(resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] paths = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// Repeat, shuffle, current index and position are copied from the
							// current playlist into the expander before expand runs.
							currentExpander.repeatMode = playlist.repeatMode;
							currentExpander.shuffleMode = playlist.shuffleMode;
							currentExpander.currentIndex = playlist.currentIndex;
							currentExpander.currentPosition = playlist.currentPosition;
							expanded = currentExpander.expand(paths, titles, descriptions, trackTypes).build();
						}
					}

					// Checked before the result, since a cancelled expander may still have
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the saved
						// copy is written.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, not in onHandleIntent, because the worker thread is
		// busy with the running request and would only reach a cancel intent after it finished.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// The running request still completes its own cancellation checks and broadcasts on
			// the worker thread.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and when handled it matches
		// ACTION_CANCEL and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
