/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each step
 * as a status string in private SharedPreferences, and reports outcomes by broadcast.
 * onHandleIntent dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader and
 * publishes the result in the static currentPlaylist. EXPAND rebuilds that playlist from four
 * string-array resources through Playlist.PlaylistExpander and can save it afterwards, while SAVE
 * writes currentPlaylist to a file. onStartCommand acts on CANCEL as soon as the intent arrives,
 * stopping whatever loader or expander is running. The static status queries read the stored
 * status, so any ContextWrapper can poll progress without binding to the service.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289668_PlaylistManager extends IntentService {
	private static final String TAG = "Audio289668_PlaylistManager";
    private static final String PREF_NAME = "com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager";
    private static final String ACTION_LOAD = PREF_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREF_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREF_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREF_NAME + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREF_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREF_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREF_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREF_NAME + ".broadcast.ERROR";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREF = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREF + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREF + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREF + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREF + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREF + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREF + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREF + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREF + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREF + ".PLAYLIST_ID";
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it. It is volatile so that other threads see the latest reference.
     */
    private static volatile Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when a CANCEL intent arrives in onStartCommand; LOAD and EXPAND handling check it
     * after or before their work.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio289668_PlaylistManager() {
		super(TAG);
	}
    /**
     * Returns UNKNOWN when no status was ever written; a stored value must be a PlaylistStatus
     * name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = ctxw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static boolean isLoading(final ContextWrapper ctxw) {
    	final PlaylistStatus status = getStatus(ctxw);
    	// EXPANDING counts as loading here and also as saving in isSaving, so an expand reports
    	// true from both queries.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper ctxw) {
    	final PlaylistStatus status = getStatus(ctxw);
    	return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper ctxw) {
    	final PlaylistStatus status = getStatus(ctxw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns the playlist only for a fresh, successful load; every other outcome returns null and
     * sets STALE, ERROR_LOADING or NOT_FOUND. A cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
    	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long filedate = now - loader.timestamp;
					// With maxage 86400000, a file stamped 172800000 ms before now gives filedate
					// 172800000 and is STALE, and a timestamp 1000 ms in the future gives -1000
					// and is STALE too. A maxage of 0 or less skips the age check.
					if (maxage > 0 && (filedate < 0 || filedate > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return result;
    }
    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING with an
     * error broadcast. The return after a successful save is what skips that tail, and an
     * IOException also reaches it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    @Override
    public void onDestroy() {
    	// A save in progress is not cancelled on destroy, but loads and expansions are.
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    /**
     * The field is updated first and the preference is written with commit, which is synchronous,
     * so getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
        		editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
       	}
    }
    /**
     * The current status name tells receivers which failure or cancellation occurred; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// The default maximum age is 86400000 ms, which is 24 hours.
        			final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        			if (filename != null && !"".equals(filename)) {
    	    			final Playlist pl = loadPlaylist(filename, maxage);
    			    	// Cancellation is checked after the load whatever its result, so a load
    			    	// that finished while a cancel arrived is still reported as cancelled and
    			    	// currentPlaylist is left unchanged.
    			    	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
    			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			    		broadcastError(filename, null);
    			    	} else {
    			    		if (pl != null) {
    							if (pl != null) {
    								final Intent result = new Intent();
    								result.setAction(BROADCAST_PLAYLIST_LOADED);
    								result.addCategory(Intent.CATEGORY_DEFAULT);
    								currentPlaylist = pl;
    					        	result.putExtra(EXTRA_FILENAME, filename);
    								sendBroadcast(result);
    							}
    			    		} else {
    							// Reached with status STALE, NOT_FOUND or ERROR_LOADING, and that
    							// status travels in EXTRA_STATUS.
    							final Intent result = new Intent();
    							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    							result.addCategory(Intent.CATEGORY_DEFAULT);
    							result.putExtra(EXTRA_STATUS, status.name());
    				        	result.putExtra(EXTRA_FILENAME, filename);
    							sendBroadcast(result);
    			    		}
    			    	}
        			} else {
    		    		setStatus(PlaylistStatus.ERROR_LOADING);
    		    		broadcastError(filename, null);
        			}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		// Captured before expansion, so error broadcasts name the playlist that was
            		// being expanded.
            		final String currentPlaylistId = playlist.id;
    	        	// Each id defaults to 0, which is not a valid resource, so callers must supply
    	        	// all four arrays.
    	        	final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        	final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        	final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        	final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        	// An empty filename disables the save. A null filename passes this test, so
    	        	// the save then ends in ERROR_SAVING.
    	        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    		Playlist pl = null;
    	        	if (cancelled) {
    		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    		broadcastError(null, playlist.id);
    	        	} else {
    	        		if (playlist != null) {
    		        		final Resources resources = getResources();
    		        		if (resources != null) {
    		    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    		    				if (expander != null) {
    		    					final String[] files = resources.getStringArray(filesResourceId);
    		    					final String[] titles = resources.getStringArray(titlesResourceId);
    		    					final String[] descriptions = resources.getStringArray(descriptionsResourceId);
    		    					final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    		    					// These fields are not passed to the constructor and are
    		    					// copied over so the rebuilt playlist keeps them.
    		    					expander.annotation = playlist.annotation;
    		    					expander.creator = playlist.creator;
    		    					expander.image = playlist.image;
    		    					expander.info = playlist.info;
    		    					pl = expander.expand(files, titles, descriptions, trackTypes).build();
    		    				}
    		        		}
    	        		}
    	        	}
		    		// CANCELLED_EXPANDING can only be the status here if it was set when the
		    		// cancelled flag was found above.
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		    			// Already reported when the request was found cancelled.
		    		} else if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, currentPlaylistId);
		    		} else {
		    			if (pl != null) {
	    					// When saveAfterExpanding holds, the status then moves on to SAVING
	    					// and then to SAVED or ERROR_SAVING.
	    					setStatus(PlaylistStatus.EXPANDED);
		    				if (pl != null) {
		    					final Intent result = new Intent();
		    					result.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    					result.addCategory(Intent.CATEGORY_DEFAULT);
		    					currentPlaylist = pl;
		    		        	result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		    					sendBroadcast(result);
		    				}
		    				if (saveAfterExpanding) {
		    					savePlaylist(pl, filename);
		    				}
		    			} else {
		    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    		broadcastError(null, currentPlaylistId);
		    			}
		    		}
            	} else {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again only when its arguments are usable; otherwise the
    			// status goes from here straight to ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//do nothing
            }
    	}
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (action != null && ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	    		stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
