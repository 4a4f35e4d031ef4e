/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome is stored
 * as a PlaylistStatus before its broadcast, so receivers and the static status helpers see the
 * same value. The static currentPlaylist is the shared state: LOAD and EXPAND replace it, EXPAND
 * and SAVE read it, so a load or setCurrentPlaylist must come first. CANCEL is handled on the main
 * thread in onStartCommand, which sets volatile fields the worker checks later.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, expansion, saving and status. Requests arrive as intents; results and errors are sent as
 * local broadcasts, and the current status is kept in shared preferences.
 */
public class Audio75006_PlaylistManager extends IntentService {

	/**
	 * Prefix for the request and broadcast actions; PREFS_NAME names the preferences file that
	 * holds the status under the PREF_STATUS key.
	 */
	private static final String ACTION_PREFIX = "com.garvevik.construction.Audio75006.PlaylistManager.";
	private static final String PREFS_NAME = "com.garvevik.construction.Audio75006.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_PREFIX = "com.garvevik.construction.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age in milliseconds for a loaded playlist; a value of zero or less turns the age
	 * check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy, on the main thread, read
	 * them or cancel through them while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Serializer playlistSerializer;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance, which IntentService stops once
	 * its queue is empty; other package code reads and replaces it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD request with a maximum age of 0, so loadPlaylist skips the staleness check and
	 * accepts a saved copy of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio75006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status stored by the service, possibly by an earlier instance; UNKNOWN when the
	 * key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio75006_PlaylistManager() {
		super(Audio75006_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads filename with a new serializer kept in playlistSerializer, so onStartCommand can
	 * cancel the read. Returns the playlist only when the read finished, was not cancelled and is
	 * fresh; a cancelled read, or a FAILED one that threw nothing, sets no status here and returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long staleness) {
		Playlist result = null;
		playlistSerializer = new Playlist.Serializer();
		if (playlistSerializer != null) {
			long currentTimeMillis = -1;
			try {
				// The clock is read before the file, so the age is measured from when loading
				// began.
				currentTimeMillis = System.currentTimeMillis();
				playlistSerializer.read(this, filename);
				if (!playlistSerializer.isCancelled() && playlistSerializer.state != Playlist.Serializer.State.FAILED) {
					// the saved copy is stale if it is older than the allowed age or dated in the future
					long age = currentTimeMillis - playlistSerializer.timestamp;
					// With staleness 86,400,000 (one day) and a timestamp two days old, age is
					// 172,800,000, so the copy is STALE and null is returned; with staleness 0 any
					// age is accepted.
					if (staleness > 0 && (age < 0 || age > staleness)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(playlistSerializer, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and any other I/O failure ERROR_LOADING; either
				// way null is returned and the caller broadcasts PLAYLIST_NOT_LOADED with that
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * SAVING is set first so onDestroy leaves the write running. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
	 * filename; success gives SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = !((playlist != null) && filename != null && !"".equals(filename));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			playlistSerializer = new Playlist.Serializer(playlist);
			if (playlistSerializer != null) {
				try {
					playlistSerializer.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field feeds the STATUS extra of later broadcasts, so setStatus must run before
	 * broadcastError or the PLAYLIST_NOT_LOADED message.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere in the process sees the
				// value as soon as setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name; filename and playlistId are added only when
	 * non-null, so receivers must check which of them is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so callers need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running read is cancelled when the service is destroyed, but not while
		// SAVING, so a write in progress is not interrupted; a pending or running expansion is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING
				&& playlistSerializer != null
				&& ((playlistSerializer.state == Playlist.Serializer.State.PENDING)
				|| (playlistSerializer.state == Playlist.Serializer.State.RUNNING))) {
			playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
		}
		if (playlistExpander != null
				&& ((playlistExpander.state == Playlist.Expander.State.PENDING)
				|| ((playlistExpander.state == Playlist.Expander.State.RUNNING)))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true while
				// the read runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// the maximum age defaults to one day:
				long staleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist result;
				// A null or empty filename skips the read and ends in ERROR_LOADING.
				boolean error = (filename == null || "".equals(filename));
				if (!error) {
					result = loadPlaylist(filename, staleness);
					// Cancellation is checked before the result, so a CANCEL that arrived during
					// the read wins over a playlist that was built.
					if (cancelled
							|| ((playlistSerializer != null) && playlistSerializer.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							if (result != null) { // extra sanity check
								Intent resultMessage = new Intent();
								resultMessage.setAction(ACTION_PLAYLIST_LOADED);
								resultMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current one that EXPAND
								// and SAVE use, and the broadcast carries its id.
								currentPlaylist = result;
								resultMessage.putExtra(EXTRA_FILENAME, filename);
								resultMessage.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(resultMessage);
							}
						} else {
							Intent resultMessage = new Intent();
							resultMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultMessage.addCategory(Intent.CATEGORY_DEFAULT);
							resultMessage.putExtra(EXTRA_STATUS, status.name());
							resultMessage.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultMessage);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, so isExpanding and the two combined checks report
				// true for the whole step, including when no playlist is loaded.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean error;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist destinationPlaylist = null;

					// Each id must name a string-array resource; the four arrays go to expand in
					// the order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);

					// optionally write the change back to the file:
					boolean writeEnabled = !"".equals(newFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before this point ends the step before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander is created from the current playlist's id and name,
								// gets its title, author, description and artwork, and is kept in
								// playlistExpander so onStartCommand can cancel it mid-expansion.
								playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									Playlist.Expander expander = playlistExpander;
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									destinationPlaylist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancelled expander wins over any playlist it returned; a null result
					// without cancellation falls through to ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (destinationPlaylist != null) {
						// AudioService is told first, then the new playlist replaces
						// currentPlaylist and PLAYLIST_EXPANDED is sent; the save comes last, so a
						// failed save leaves the expansion in place and the status ends at SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(destinationPlaylist);
						if (destinationPlaylist != null) {
							Intent resultMessage = new Intent();
							resultMessage.setAction(ACTION_PLAYLIST_EXPANDED);
							resultMessage.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = destinationPlaylist;
							resultMessage.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);
							broadcastManager.sendBroadcast(resultMessage);
						}
						if (writeEnabled) {
							savePlaylist(destinationPlaylist, newFilename);
						}
						return;
					} else {
						error = true;
					}
				} else {
					error = true;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; with none loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					// The serializer is cancelled by setting its state; the expander has its own
					// cancel.
					playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
