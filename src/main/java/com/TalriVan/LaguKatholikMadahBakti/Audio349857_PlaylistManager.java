package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, storing each status
 * change in shared preferences so other components can poll it through readStatus.
 */
public class Audio349857_PlaylistManager extends IntentService {
 private volatile Playlist.PlaylistExpander expander;
 private volatile Playlist.PlaylistFile fileStore;
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it is
  * never reset, so one cancel affects every later intent handled by this instance.
  */
 private volatile boolean cancelled; public Audio349857_PlaylistManager() { super("Audio349857_PlaylistManager");
          }
 static Playlist getCurrentPlaylist() { return currentPlaylist; }
 /**
  * Returns null when the file is missing, unreadable, cancelled, failed or older than the max age;
  * the status records which case occurred.
  */
 private Playlist loadPlaylist(String paramString, long paramLong) {
  fileStore = new Playlist.PlaylistFile();
  Playlist localPlaylist = null;
  if (fileStore != null) {
   long l;
   try {
    l = System.currentTimeMillis();
    fileStore.load(this, paramString);
    // A cancelled load returns null without changing the status, which stays at whatever the
    // caller set before; a failed one sets ERROR_LOADING.
    if ((!(fileStore.isCancelled())) && (!(fileStore.hasError()))) {
					 // Age in milliseconds, e.g. saved at 1000 and loaded at 5000 gives 4000; a
					 // max age of zero or less disables the check.
					 long l1 = l - fileStore.timestamp;
					 // a positive max age rejects files saved too long ago (or in the future)
					 if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong))) {
						 setStatus(PlaylistStatus.STALE);
						 return null;
					 }
					 localPlaylist = fileStore.readPlaylist(this);
					 setStatus(PlaylistStatus.FRESH);
				 } else if (fileStore.hasError()) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
				       }
   catch (FileNotFoundException localFileNotFoundException) {
     setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException localIOException) {
     localIOException.printStackTrace();
     setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return localPlaylist;
 }

 static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
  SharedPreferences localSharedPreferences = null;
  PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
  localSharedPreferences = paramContextWrapper.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager", 0);
  // Without a stored value the status stays UNKNOWN; valueOf throws if the stored string is not a
  // PlaylistStatus name.
  if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
   localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  return localPlaylistStatus;
 }
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist paramPlaylist) { currentPlaylist = paramPlaylist; }

 /**
  * A null playlist or a null or empty file name broadcasts ERROR with no playlist id, and the file
  * name only if it is non-null.
  */
 private void savePlaylist(Playlist paramPlaylist, String paramString) {
  Intent localIntent = null;

  if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
  }
  setStatus(PlaylistStatus.SAVING);
  fileStore = new Playlist.PlaylistFile(paramPlaylist);
  if (fileStore == null) return;
  try {
   fileStore.save(this, paramString);
   setStatus(PlaylistStatus.SAVED);
   localIntent = new Intent();
   localIntent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_SAVED");
   localIntent.addCategory("android.intent.category.DEFAULT");
   localIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", paramString);
   sendBroadcast(localIntent);
  }
  catch (IOException localIOException) {
   localIOException.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(paramString, null);
  }
 }

 /**
  * commit writes synchronously, so a readStatus call from another component sees the new value
  * once this returns.
  */
 private void setStatus(PlaylistStatus paramPlaylistStatus) {
  status = paramPlaylistStatus;
  SharedPreferences localSharedPreferences = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager", 0);
  if (localSharedPreferences != null) {
   SharedPreferences.Editor localEditor = localSharedPreferences.edit();
   if (localEditor != null) {
    localEditor.putString("STATUS", paramPlaylistStatus.name());
    localEditor.commit();
   }
  }
 }

 private void broadcastError(String paramString1, String paramString2) {
  Intent localIntent = new Intent();
  localIntent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.ERROR");
  localIntent.addCategory("android.intent.category.DEFAULT");
  // The status extra is read from the field, so setStatus must run before this call for the
  // broadcast to carry the error.
  localIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
  if (paramString1 != null)
   localIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", paramString1);
  if (paramString2 != null)
   localIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", paramString2);
  sendBroadcast(localIntent);
 }

 static boolean isExpanding(ContextWrapper paramContextWrapper) {
  return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoading(ContextWrapper paramContextWrapper) {
  PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
  // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during an
  // expand.
  return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
 }

 static boolean isSaving(ContextWrapper paramContextWrapper) {
  PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
  return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
 }

 public void onCreate() { super.onCreate(); }

 public void onDestroy() {
  // A save in progress is left to finish so the file is not left half written; only loads and
  // other saves are marked cancelled.
  if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isReading()) || (fileStore.isWriting())))
   fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
  if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
   expander.cancel();
  super.onDestroy();
 }

 protected void onHandleIntent(Intent paramIntent) {
  String str2;
  String str3;
  Playlist localPlaylist;
  Intent localIntent2;

  if (paramIntent != null) {
   String str1 = paramIntent.getAction();
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.LOAD".equals(str1)) {
    setStatus(PlaylistStatus.LOADING);
    str2 = paramIntent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
    // Defaults to 86400000 ms, which is 24 hours, when the intent carries no max age.
    long l = paramIntent.getLongExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if ((str2 == null) || ("".equals(str2))) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(str2, null);
     return;
    }
    localPlaylist = loadPlaylist(str2, l);
    // Any cancellation, whether the flag, the file store or a leftover expander, turns the result
    // into CANCELLED_LOADING even if the load succeeded.
    if ((!(cancelled)) && ((fileStore == null) || (!(fileStore.isCancelled()))) && ((expander == null) || (!(expander.isCancelled())))) {
     if (localPlaylist != null) {
      if (localPlaylist != null) {
          localIntent2 = new Intent();
          localIntent2.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The shared current playlist is replaced only when a load succeeds and was not
          // cancelled.
          currentPlaylist = localPlaylist;
          localIntent2.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", str2);
          sendBroadcast(localIntent2);
      }
      return;
     }
     localIntent2 = new Intent();
     localIntent2.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
     localIntent2.addCategory("android.intent.category.DEFAULT");
     // Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, so
     // receivers can tell the reasons apart.
     localIntent2.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
     localIntent2.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", str2);
     sendBroadcast(localIntent2);
     return;
   	}
   setStatus(PlaylistStatus.CANCELLED_LOADING);
   broadcastError(str2, null);
   return;
       }
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.EXPAND".equals(str1)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist localPlaylist1 = getCurrentPlaylist();
    if (localPlaylist1 != null) {
     str2 = localPlaylist1.id;
     // A missing resource id defaults to 0, and getStringArray throws for 0, so EXPAND callers
     // must supply all four ids.
     int i = paramIntent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
     int j = paramIntent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
     int k = paramIntent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     int i1 = paramIntent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     str3 = paramIntent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
     // Saving after expanding requires the flag to be set and the file name to be non-empty; a
     // null name passes this test and savePlaylist then reports ERROR_SAVING.
     boolean bool1 = (!("".equals(str3))) && (paramIntent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
     Playlist localPlaylist2 = null;
     // When already cancelled, the cancel broadcast alone ends the request.
     if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, localPlaylist1.id);
      return;
     }
     else {
         if (localPlaylist1 != null) {
          Resources localResources = getResources();
          if (localResources != null) {
              expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (expander != null) {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(i1);
                  expander.description = localPlaylist1.description;
                  expander.image = localPlaylist1.image;
                  expander.author = localPlaylist1.author;
                  expander.date = localPlaylist1.date;
                  localPlaylist2 = expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              } else {
                  localPlaylist2 = null;
              }
          } else {
              localPlaylist2 = null;
          }
      }
     }
     if ((expander != null) && (expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, str2);
      return;
     }
     if (localPlaylist2 != null) {
      setStatus(PlaylistStatus.EXPANDED);
      if (localPlaylist2 != null) {
       localIntent2 = new Intent();
       localIntent2.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       localIntent2.addCategory("android.intent.category.DEFAULT");
       // The expanded playlist replaces the current one before the optional save, so a later SAVE
       // action writes the expanded version.
       currentPlaylist = localPlaylist2;
       localIntent2.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
       sendBroadcast(localIntent2);
      }
      if (bool1) {
          savePlaylist(localPlaylist2, str3);
      }
     }
     else
     {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, str2);

     }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
    }
   }
   else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.SAVE".equals(str1)) {
    setStatus(PlaylistStatus.SAVING);
    Playlist localPlaylist3 = getCurrentPlaylist();
    str2 = paramIntent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
    savePlaylist(localPlaylist3, str2);
   }
   else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.CANCEL".equals(str1)) {
    // cancelling is handled in onStartCommand
   }
  }
 }
 public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
  if (paramIntent != null) {
   String str = paramIntent.getAction();
   // CANCEL is handled here rather than in onHandleIntent because that method only runs after the
   // current intent finishes; this runs at once on the main thread.
   if ("com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.CANCEL".equals(str)) {
    cancelled = true;
    if (fileStore != null)
     fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    if (expander != null)
     expander.cancel();
    // stopSelf triggers onDestroy, which cancels any pending or running expander again.
    stopSelf();
   }
  }
  return super.onStartCommand(paramIntent, paramInt1, paramInt2);
 }
}
