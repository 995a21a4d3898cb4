/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the DEFAULT category. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress through any ContextWrapper. A load
 * stores its result as the static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, replaces the current one with it and can then save
 * it. A CANCEL intent is acted on in onStartCommand as it arrives, by raising the cancelled flag
 * and cancelling the active file store and expander.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349857_PlaylistManager extends IntentService {
 /**
  * Set for each expand request and read by onDestroy and onStartCommand on the main thread while
  * the worker uses it; volatile makes the newest reference visible there.
  */
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Holds the file store of the latest load or save so a cancel or destroy can flag it; each load
  * or save replaces it.
  */
 private volatile Playlist.PlaylistFile fileStore;
 /**
  * Mirror of the last value written by setStatus; broadcastError and the not-loaded broadcast send
  * its name.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Set by a CANCEL intent in onStartCommand; while true, loads and expands handled by this
  * instance end as cancelled.
  */
 private volatile boolean cancelled; public Audio349857_PlaylistManager() { super("Audio349857_PlaylistManager");
          }
 static Playlist getCurrentPlaylist() { return currentPlaylist; }
 /**
  * Returns the parsed playlist only when the file loaded without cancel or error and, for a
  * positive maxAge, its age is within maxAge; otherwise null. Example: maxAge 86400000 and a file
  * whose timestamp is 90000000 ms before now gives STALE, while a maxAge of 0 accepts any age.
  */
 private Playlist loadPlaylist(String filename, long maxAge) {
  fileStore = new Playlist.PlaylistFile();
  Playlist playlist = null;
  if (fileStore != null) {
   long now;
   try {
    now = System.currentTimeMillis();
    fileStore.load(this, filename);
    // A cancelled load returns null without changing the status, which stays at whatever the
    // caller set before; a failed one sets ERROR_LOADING.
    if ((!(fileStore.isCancelled())) && (!(fileStore.hasError()))) {
					 long age = now - fileStore.timestamp;
					 // a positive max age rejects files saved too long ago (or in the future)
					 if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						 setStatus(PlaylistStatus.STALE);
						 return null;
					 }
					 playlist = fileStore.readPlaylist(this);
					 setStatus(PlaylistStatus.FRESH);
				 } else if (fileStore.hasError()) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
				       }
   catch (FileNotFoundException e) {
     setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException e) {
     e.printStackTrace();
     setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return playlist;
 }

 /**
  * Reads the status saved by setStatus from the same preferences file and returns UNKNOWN when
  * none was saved. valueOf throws IllegalArgumentException if the stored string is not an enum
  * constant name.
  */
 static PlaylistStatus readStatus(ContextWrapper context) {
  SharedPreferences prefs = null;
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  prefs = context.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager", MODE_PRIVATE);
  if ((prefs != null) && (prefs.contains("STATUS")))
   status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  return status;
 }
    /**
     * Static, so it outlives the service instance that set it; LOAD and EXPAND replace it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

 /**
  * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
  * Otherwise the playlist is written through a new file store, then PLAYLIST_SAVED is broadcast
  * with the filename, or ERROR_SAVING on IOException.
  */
 private void savePlaylist(Playlist playlist, String filename) {
  Intent intent = null;

  if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
  }
  // While the status is SAVING, onDestroy leaves the file store uncancelled, so this write is
  // allowed to finish.
  setStatus(PlaylistStatus.SAVING);
  fileStore = new Playlist.PlaylistFile(playlist);
  if (fileStore == null) return;
  try {
   fileStore.save(this, filename);
   setStatus(PlaylistStatus.SAVED);
   intent = new Intent();
   intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_SAVED");
   intent.addCategory("android.intent.category.DEFAULT");
   intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
   sendBroadcast(intent);
  }
  catch (IOException e) {
   e.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
  }
 }

 /**
  * The field is updated first, then the enum name is persisted with commit, which writes
  * synchronously, so readStatus sees the value once this returns.
  */
 private void setStatus(PlaylistStatus value) {
  status = value;
  SharedPreferences prefs = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager", MODE_PRIVATE);
  if (prefs != null) {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null) {
    editor.putString("STATUS", value.name());
    editor.commit();
   }
  }
 }

 /**
  * Carries the current status name, which each caller sets just before; the filename and playlist
  * id extras are added only when non-null.
  */
 private void broadcastError(String filename, String playlistId) {
  Intent intent = new Intent();
  intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.ERROR");
  intent.addCategory("android.intent.category.DEFAULT");
  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
  if (filename != null)
   intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
  if (playlistId != null)
   intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  sendBroadcast(intent);
 }

 static boolean isExpanding(ContextWrapper context) {
  return readStatus(context) == PlaylistStatus.EXPANDING;
 }

 /**
  * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
  * expand.
  */
 static boolean isLoading(ContextWrapper context) {
  PlaylistStatus status = readStatus(context);
  return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
 }

 static boolean isSaving(ContextWrapper context) {
  PlaylistStatus status = readStatus(context);
  return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
 }

 public void onCreate() { super.onCreate(); }

 /**
  * Marks an unfinished read or write as cancelled unless a save is in progress, and cancels a
  * pending or running expand, before the base class tears down.
  */
 public void onDestroy() {
  if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isReading()) || (fileStore.isWriting())))
   fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
  if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
   expander.cancel();
  super.onDestroy();
 }

 /**
  * Runs on the worker thread for one queued intent at a time; a null intent or an unrecognised
  * action does nothing.
  */
 protected void onHandleIntent(Intent intent) {
  String filename;
  String playlistId;
  Playlist playlist;
  Intent broadcast;

  if (intent != null) {
   String action = intent.getAction();
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.LOAD".equals(action)) {
    setStatus(PlaylistStatus.LOADING);
    filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
    // Without the extra the max age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
    long maxAge = intent.getLongExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if ((filename == null) || ("".equals(filename))) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
     return;
    }
    playlist = loadPlaylist(filename, maxAge);
    // A cancel from any source (the service flag, the file store or a left-over expander) ends as
    // CANCELLED_LOADING with an error broadcast, even if a playlist was read.
    if ((!(cancelled)) && ((fileStore == null) || (!(fileStore.isCancelled()))) && ((expander == null) || (!(expander.isCancelled())))) {
     if (playlist != null) {
      if (playlist != null) {
          broadcast = new Intent();
          broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The playlist becomes current before the broadcast goes out, so receivers can fetch it
          // through getCurrentPlaylist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
      }
      return;
     }
     // A null result without a cancel sends the status loadPlaylist left, such as STALE, NOT_FOUND
     // or ERROR_LOADING.
     broadcast = new Intent();
     broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
     broadcast.addCategory("android.intent.category.DEFAULT");
     broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
     broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
     sendBroadcast(broadcast);
     return;
   	}
   setStatus(PlaylistStatus.CANCELLED_LOADING);
   broadcastError(filename, null);
   return;
       }
   // Needs a current playlist from an earlier load or expand; without one the request ends in
   // ERROR_EXPANDING with no filename or id extras.
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.EXPAND".equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist original = getCurrentPlaylist();
    if (original != null) {
     playlistId = original.id;
     int filesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
     int titlesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
     int descriptionsResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     int trackTypesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
     // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
     boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
     Playlist expanded = null;
     // When already cancelled, the cancel broadcast alone ends the request.
     if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, original.id);
      return;
     }
     else {
         if (original != null) {
          Resources resources = getResources();
          if (resources != null) {
              expander = new Playlist.PlaylistExpander(original.id, original.name);
              if (expander != null) {
                  // Each id names a string-array resource; the four arrays go to expand in this
                  // order.
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Id and name went to the constructor; the remaining metadata is copied onto the
                  // expander before it builds.
                  expander.description = original.description;
                  expander.image = original.image;
                  expander.author = original.author;
                  expander.date = original.date;
                  expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                  expanded = null;
              }
          } else {
              expanded = null;
          }
      }
     }
     // A cancel that arrives while expand runs is checked after it returns, so the built result is
     // dropped and is neither stored nor saved.
     if ((expander != null) && (expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
     }
     if (expanded != null) {
      setStatus(PlaylistStatus.EXPANDED);
      if (expanded != null) {
       broadcast = new Intent();
       broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       broadcast.addCategory("android.intent.category.DEFAULT");
       // The expanded playlist replaces the current one before any save, so a later SAVE action
       // also writes it.
       currentPlaylist = expanded;
       broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
       sendBroadcast(broadcast);
      }
      // The save runs on this same worker thread and moves the status on to SAVING, then SAVED or
      // ERROR_SAVING.
      if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
      }
     }
     else
     {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, playlistId);

     }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
    }
   }
   else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.SAVE".equals(action)) {
    setStatus(PlaylistStatus.SAVING);
    // Saves whatever is current; if nothing was loaded or expanded, savePlaylist reports
    // ERROR_SAVING.
    Playlist playlistToSave = getCurrentPlaylist();
    filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
    savePlaylist(playlistToSave, filename);
   }
   else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.CANCEL".equals(action)) {
    // cancelling is handled in onStartCommand
   }
  }
 }
 /**
  * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL can
  * reach the load or expand the worker is handling now. The intent is still passed on and queued,
  * where onHandleIntent ignores it.
  */
 public int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null) {
   String action = intent.getAction();
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.CANCEL".equals(action)) {
    cancelled = true;
    if (fileStore != null)
     fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    if (expander != null)
     expander.cancel();
    stopSelf();
   }
  }
  return super.onStartCommand(intent, flags, startId);
 }
}
