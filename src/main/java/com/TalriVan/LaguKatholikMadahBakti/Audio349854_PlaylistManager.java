/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking one
 * queued intent at a time through onHandleIntent. A loaded or expanded playlist is kept in the
 * static currentPlaylist, so a later EXPAND or SAVE works on whatever LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step writes its status to SharedPreferences through
 * setStatus, so other components can poll readStatus, isLoading, isExpanding and isSaving, and
 * each result is announced with a broadcast. CANCEL is caught in onStartCommand, which sets the
 * volatile flags and cancel modes that the worker checks after each task.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349854_PlaylistManager
     extends IntentService
{
   /**
    * Static, so it outlives any one service instance and stays readable through getCurrentPlaylist
    * after the service stops; only successful LOAD and EXPAND handling and setCurrentPlaylist
    * write it.
    */
   private static Playlist currentPlaylist;
   /**
    * These fields are volatile because onStartCommand and onDestroy read and write them on the
    * main thread while onHandleIntent runs on the worker thread.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistFile fileTask;
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
    * broadcast read it to fill their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   

   public Audio349854_PlaylistManager( )
   {
      // IntentService uses this name for its worker thread.
      super( "Audio349854_PlaylistManager" );
   }


   /**
    * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
    */
   static Playlist getCurrentPlaylist( ) { return currentPlaylist; }


   /**
    * Returns null on every failure, and the status it leaves tells why: NOT_FOUND, STALE,
    * ERROR_LOADING, or LOADING unchanged when the task was cancelled without an error.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
   {
      Playlist playlist = null;
      this.fileTask = new Playlist.PlaylistFile( );

      if( this.fileTask != null )
      {
         try
         {
            // Taken before the load, so time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis( );
            this.fileTask.load( this, filename );

            if( this.fileTask.isCancelled( ) || this.fileTask.hasError( ) )
            {
               // If cancelled or incomplete, behave as if the data were not loaded; incomplete
               // data is a failed load.
               playlist = null;
               if( this.fileTask.hasError( ) )
               {
                  setStatus( PlaylistStatus.ERROR_LOADING );
               }
            }
            else
            {
               // The file is loaded without regard to its age if
               // (maxAgeMilliseconds) is not positive;
               // otherwise only if it is not too old (IE, where
               // (ageMillies) >= 0 and (ageMillies) <= (maxAgeMilliseconds)).
               long ageMillies = now - this.fileTask.timestamp;

               // Example: with the one-day default of 86400000 and a file saved 90000000 ms ago,
               // age exceeds the limit and the result is STALE; a timestamp later than now gives a
               // negative age and is also treated as stale.
               if( maxAgeMilliseconds <= 0
                     ||
                        ( ageMillies >= 0 && ageMillies <= maxAgeMilliseconds ) )
               {
                  playlist = this.fileTask.readPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
               }
               else
               {
                  // There is a saved playlist but it's too old.
                  setStatus( PlaylistStatus.STALE );
                  playlist = null;
               }
            }
         }
         catch( FileNotFoundException e )
         {
            playlist = null;
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch( IOException e )
         {
            playlist = null;
            e.printStackTrace( );
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      
      return playlist;
   }



   /**
    * Reads the same preferences file and STATUS key that setStatus writes, so any component with a
    * context can see the service's progress; returns UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus( ContextWrapper context )
   {
      final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
      PlaylistStatus status = DEFAULT_STATUS;
      
      SharedPreferences prefs = context.getSharedPreferences( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager", Context.MODE_PRIVATE );

      if( prefs != null && prefs.contains( "STATUS" ) )
      {
         status = PlaylistStatus.valueOf( prefs.getString( "STATUS", DEFAULT_STATUS.name( ) ) );
      }
      
      return status;
   }



   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE intent will use.
    */
   static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }


   private void savePlaylist( Playlist playlist, String file )
   {
      // A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast;
      // the FILENAME extra is left out when file is null.
      if( playlist == null || file == null || "".equals( file ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( file, null );
      }
      else
      {
         setStatus( PlaylistStatus.SAVING );
         // Stored in fileTask so onDestroy and CANCEL can see it; onDestroy leaves it alone while
         // the status is SAVING.
         this.fileTask = new Playlist.PlaylistFile( playlist );
         
         if( this.fileTask == null )
         {
            // No file task to save with.
         }
         else
         {
            // Persist the playlist to the file.
            try
            {
               this.fileTask.save( this, file );

               // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
               // final state.
               setStatus( PlaylistStatus.SAVED );

               Intent broadcast = new Intent( );
               broadcast.setAction( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_SAVED" );
               broadcast.addCategory( Intent.CATEGORY_DEFAULT );
               broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", file );
               this.sendBroadcast( broadcast );
            }
            catch( IOException e )
            {
               e.printStackTrace( );
               setStatus( PlaylistStatus.ERROR_SAVING );
               broadcastError( file, null );
            }
         }
      }
   }


   /**
    * commit writes synchronously, so the new value is stored before any broadcast that follows is
    * sent.
    */
   private void setStatus( final PlaylistStatus value )
   {
      this.status = value;
      SharedPreferences prefs = this.getSharedPreferences( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager", MODE_PRIVATE );
      
      if( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit( );
         
         if( editor != null )
         {
            editor.putString( "STATUS", value.name( ) );
            editor.commit( );
         }
      }
   }


   /**
    * The STATUS extra comes from the current status field, so callers must call setStatus with the
    * failure status before calling this.
    */
   private void broadcastError( final String file, final String playlistId )
   {
      Intent broadcast = new Intent( );
      broadcast.setAction( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.ERROR" );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", this.status.name( ) );
      
      if( file != null )
      {
         broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", file );
      }
      
      if( playlistId != null )
      {
         broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId );
      }
      
      this.sendBroadcast( broadcast );
   }


   static boolean isExpanding( ContextWrapper wrapper ) { return readStatus( wrapper ) == PlaylistStatus.EXPANDING; }


   static boolean isLoading( ContextWrapper wrapper )
   {
      PlaylistStatus s = readStatus( wrapper );

      // EXPANDING counts as loading here and also as saving in isSaving, so both report true
      // during an expansion.
      return s == PlaylistStatus.LOADING
            ||
            s == PlaylistStatus.EXPANDING;
   }


   static boolean isSaving( ContextWrapper wrapper )
   {
      PlaylistStatus s = readStatus( wrapper );

      return s == PlaylistStatus.SAVING
            ||
            s == PlaylistStatus.EXPANDING;
   }
   

   @Override
   public void onCreate( )
   {
      super.onCreate( );
   }


   @Override
   public void onDestroy( )
   {
      // The file task is only interrupted while it is reading or writing.
      if( this.status != PlaylistStatus.SAVING // Never interrupt while saving the playlist.
            &&
            this.fileTask != null && ( this.fileTask.isReading( ) || this.fileTask.isWriting( ) ) )
      {
         // Only interrupt the file task if we aren't persisting the playlist, as that would result in data loss.
         this.fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
      }
      
      // A pending expander is cancelled too, not just a running one.
      if( this.expandTask != null && ( this.expandTask.isPending( ) || this.expandTask.isRunning( ) ) )
      {
         this.expandTask.cancel( );
      }
      
      super.onDestroy( );
   }
   
   
   @Override
   protected void onHandleIntent( Intent intent )
   {
      if( intent != null )
      {
         final String action = intent.getAction( );
   
         if( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.LOAD".equals( action ) )
         {
            // Set first so isLoading reports true for the whole load.
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME" );
            // Defaults to one day.
            final long maxAgeMillies = intent.getLongExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
            
            if( filename != null && !"".equals( filename ) )
            {
               Playlist playlist = loadPlaylist( filename, maxAgeMillies );
               
               // Cancellation is tested before the null check, so a cancelled load reports
               // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
               if( this.cancelled
                 ||
                 ( this.fileTask != null && this.fileTask.isCancelled( ) )
                 ||
                 ( this.expandTask != null && this.expandTask.isCancelled( ) ) )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else if( playlist == null )
               {
                  Intent broadcast = new Intent( );
                  broadcast.setAction( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                  // The status here is the one loadPlaylist left, such as NOT_FOUND or STALE, so
                  // receivers can tell a missing file from an old one.
                  broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", this.status.name( ) );
                  broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename );
   
                  this.sendBroadcast( broadcast );
               }
               else
               {
                  // The loaded playlist becomes the current one.
                  if( playlist != null )
                  {
                     Intent broadcast = new Intent( );
                     broadcast.setAction( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     // Assigned before the broadcast is sent, so a receiver calling
                     // getCurrentPlaylist gets the new playlist.
                     currentPlaylist = playlist;
                     broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename );
                     this.sendBroadcast( broadcast );
                  }
               }
            }
            else
            {
               // Reached for a missing or empty FILENAME extra.
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         }
         else if( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.EXPAND".equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            Playlist playlist = currentPlaylist;
            
            if( playlist != null )
            {
               // Kept before playlist is reassigned or set to null, so every error broadcast below
               // can still name the playlist.
               final String playlistId = playlist.id;
               boolean savePlaylistAfterExpanding = false;
               final int filesResId = intent.getIntExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0 );
               final int titlesResId = intent.getIntExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0 );
               final int descriptionsResId = intent.getIntExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
               final int trackTypesResId = intent.getIntExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
               final String filename = intent.getStringExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME" );
               // A null filename passes the empty-string test; savePlaylist then rejects it with
               // ERROR_SAVING.
               savePlaylistAfterExpanding = ( !"".equals( filename ) &&
                     intent.getBooleanExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
               Resources res = null;

               if( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlist.id );
                  playlist = null;
                  // Returns before expanding, so currentPlaylist is left unchanged.
                  return;
               }
               else if( playlist != null
                     &&
                     ( res = getResources( ) ) != null )
               {
                  this.expandTask = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                  
                  if( this.expandTask != null )
                  {
                     String[] files = res.getStringArray( filesResId );
                     String[] titles = res.getStringArray( titlesResId );
                     String[] descriptions = res.getStringArray( descriptionsResId );
                     String[] trackTypes = res.getStringArray( trackTypesResId );         
                     // Copies the current playlist's metadata onto the expander so the rebuilt
                     // playlist keeps it; the four resource arrays supply its tracks.
                     this.expandTask.category = playlist.category;
                     this.expandTask.source = playlist.source;
                     this.expandTask.language = playlist.language;
                     this.expandTask.version = playlist.version;
                     playlist = this.expandTask.expand( files, titles, descriptions, trackTypes ).build( );
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               else
               {
                  playlist = null;
               }
               
               // Cancellation is tested first, so a cancelled expansion is never reported as
               // ERROR_EXPANDING.
               if( this.expandTask != null && this.expandTask.isCancelled( ) )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else if( playlist == null )
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else
               {
                  setStatus( PlaylistStatus.EXPANDED );

                  if( playlist != null )
                  {
                     Intent broadcast = new Intent( );
                     broadcast.setAction( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     // The expanded playlist replaces the current one before receivers are told.
                     currentPlaylist = playlist;
                     broadcast.putExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                     this.sendBroadcast( broadcast );
                  }
                  
                  // Save the expanded playlist if the caller asked for it.
                  if( savePlaylistAfterExpanding )
                  {
                     // savePlaylist overwrites the EXPANDED status with SAVING and then SAVED or
                     // ERROR_SAVING, so the stored status ends as the save result.
                     savePlaylist( playlist, filename );
                  }
               }
            }
            else
            {
               // No current playlist exists, so the error broadcast carries no playlist id.
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         }
         else if( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.SAVE".equals( action ) )
         {
            setStatus( PlaylistStatus.SAVING );
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist( currentPlaylist, intent.getStringExtra( "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME" ) );
         }
         else if( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }


   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
    * while another intent is still being handled instead of waiting its turn. The CANCEL intent is
    * still passed on to the queue, where onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if( intent != null )
      {
         final String action = intent.getAction( );

         if( "com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.CANCEL".equals( action ) )
         {
            cancelled = true;

            if( fileTask != null )
            {
               this.fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }

            if( expandTask != null )
            {
               this.expandTask.cancel( );
            }

            stopSelf( );
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }
}
