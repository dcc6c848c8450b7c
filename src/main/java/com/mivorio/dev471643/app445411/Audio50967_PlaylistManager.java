/*
 * Background IntentService that loads, expands and saves a playlist one intent at a time, sharing
 * the result through the static currentPlaylist and reporting outcomes by local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can tell other components what is running. LOAD reads a file and may
 * reject it as stale. EXPAND builds a playlist from string-array resources around the current one
 * and may save it, and SAVE writes the current playlist. CANCEL is applied in onStartCommand on
 * the main thread by flagging the running loader and expander.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio50967_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared across service instances and with other code through the getter and
    * setter. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
    * while onHandleIntent writes them on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once a CANCEL sets it, it stays true for this instance, so later LOAD and EXPAND intents
    * handled by the same instance also end as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public Audio50967_PlaylistManager() {
      super("Audio50967_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 disables the staleness check in loadPlaylist, while a LOAD intent without this
    * extra defaults to 86400000 ms, one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.LOAD", (Uri)null, context, Audio50967_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The loader is kept in a field so a CANCEL can flag it. Returns null when loading was
    * cancelled, failed, stale or threw, but sets a status only for the stale, not-found and I/O
    * cases.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // now is taken before loading, e.g. a timestamp 90000000 ms old with maxAge 86400000
            // marks STALE.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // A negative age, meaning a timestamp later than now, also counts as stale. A
               // maxAge of 0 or less skips the check.
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  result = null;
               } else {
                  Playlist loaded = this.loader.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent's cancel check,
                  // so it is notified even when the load is later reported as cancelled.
                  AudioService.onPlaylistLoaded(loaded);
                  result = loaded;
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Reads preferences rather than the field, so callers without this instance can query it. An
    * absent key yields UNKNOWN, and a stored name outside PlaylistStatus makes valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getActionPrefix() {
      // Matches the start of every action and broadcast name used here, but not the extra keys,
      // which lack the Audio50967 segment.
      return "com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException from save each end in
    * ERROR_SAVING plus an ERROR broadcast carrying the filename. Success broadcasts
    * PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean saved = false;
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.save(this, filename);
               saved = true;
               this.setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
               e.printStackTrace();
               saved = false;
            }
         }
      }
      
      if (!saved) {
    	  this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
      }
   }

   /**
    * commit writes synchronously, so readStatus in another component sees the new value once this
    * returns. The constructor's UNKNOWN is the only status never written to preferences.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The broadcast carries the current status name, so receivers can tell which step failed.
    * Filename and id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isBusyLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      // EXPANDING counts as busy for both loading and saving, since an expand can end with a save.
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isBusySaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The service has no usable Context before it is attached, so the manager is fetched here;
      // every broadcast depends on it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not flagged while SAVING, so an in-progress write is not interrupted. Pending
      // or running loads and expands are marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the IntentService worker thread, handling one queued intent at a time.
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename is checked, so an empty name still passes
            // through LOADING before ending in ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAge);
               // Cancellation is checked after loading, through the service flag, the loader state
               // or an expander left from an earlier EXPAND. Any of them yields CANCELLED_LOADING
               // even when a playlist was loaded.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                     && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     Intent loadedSignal = new Intent();
                     loadedSignal.setAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedSignal.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = loaded;
                     loadedSignal.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
                     loadedSignal.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedSignal);
                  } else {
                     Intent notLoadedSignal = new Intent();
                     notLoadedSignal.setAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedSignal.addCategory("android.intent.category.DEFAULT");
                     // status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                     // still LOADING when the loader failed without throwing.
                     notLoadedSignal.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", status.name());
                     notLoadedSignal.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
                     broadcastManager.sendBroadcast(notLoadedSignal);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Without a current playlist the request ends in ERROR_EXPANDING, with neither
            // filename nor id in the broadcast.
            Playlist source = currentPlaylist;
            if(source != null) {
               String expandFilename = source.id;
               // Each id defaults to 0 when its extra is absent, and Resources.getStringArray
               // throws NotFoundException for an id that does not exist.
               int filesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
               // A missing name (null) passes this test, so a flagged save reaches savePlaylist
               // with null and ends in ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(saveName) && intent.getBooleanExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded = null;
               // A CANCEL that arrived earlier aborts before any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
	               Resources res = this.getResources();
                  if(res != null) {
                	  // The expander is stored in the field before the arrays are read, so a
                	  // CANCEL arriving during the build can flag it.
                	  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                	  if(this.expander != null) {
		                  String[] files = res.getStringArray(filesResId);
		                  String[] titles = res.getStringArray(titlesResId);
		                  String[] descriptions = res.getStringArray(descriptionsResId);
		                  String[] trackTypes = res.getStringArray(trackTypesResId);
		                  this.expander.author = source.author;
		                  this.expander.description = source.description;
		                  this.expander.imageUrl = source.imageUrl;
                          this.expander.category = source.category;
		                  expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
		               }
               	  }
               }
               
               // A cancel during the build beats a finished result: AudioService and
               // currentPlaylist never see the expanded playlist.
               if(this.expander != null && this.expander.isCancelled()) {
            	   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	   this.broadcastError(null, expandFilename);
            	   return;
               }
               if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears first, then currentPlaylist changes and PLAYLIST_EXPANDED
                    // is sent. Only then does the optional save run, and its SAVING, SAVED or
                    // ERROR_SAVING status replaces EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                       Intent playlistExpandedSignal = new Intent();
                       playlistExpandedSignal.setAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                       playlistExpandedSignal.addCategory("android.intent.category.DEFAULT");
                       currentPlaylist = expanded;
                       playlistExpandedSignal.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                       broadcastManager.sendBroadcast(playlistExpandedSignal);
                    }
                    if(saveAfterExpanding) {
                    	this.savePlaylist(expanded, saveName);
                    }
                } else {
               	 this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               	 this.broadcastError(null, expandFilename);
               }
            } else {
	           this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	           
	           this.broadcastError(null, null);
	         } 
         } else if("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist. A null currentPlaylist or a
            // missing filename ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME"));
         } else if("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.CANCEL".equals(action)) {
            // There is nothing to do here, because onStartCommand already applied the cancel
            // before this intent was queued.
            ;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
      // expander that is still working instead of waiting behind it. stopSelf then asks for the
      // service to stop, which leads to onDestroy.
      if(intent != null && "com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
