/*
 * Runs an audio playlist screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playback, cache and playlist-manager services report back through broadcast
 * receivers that onStart registers and onStop unregisters, and the activity keeps its seek bar,
 * title, play and pause buttons and list rows in step with those reports. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local playlist and the service's copy. A
 * per-track context menu starts track-info lookups shown through managed dialogs, sets a track as
 * ringtone, notification or alarm sound after a write-settings and storage permission flow, shares
 * track text, and controls downloads. Track-info fields and dialog flags go into the saved
 * instance state and are read back in onCreate, so an open popup survives recreation.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio349855 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean flag = true;

  /**
   * -1 means no accent has been chosen; onCreate replaces it with the default accent color, which
   * later supplies the app name used as fallback share text.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retaining;	// whether we are running under a non-configuration instance
  /**
   * Filled from the default display in onCreate; it stays -1 if no display is returned.
   */
  private int rotation = -1;		// last screen rotation

  // UI
  protected RecyclerView recycler;
  /**
   * savePrefs reads the first fully visible row from it, and refreshList scrolls back to the saved
   * row through it.
   */
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Last text given to setTrackTitle; saved under "StatusText" and compared with the no_track
   * string by the service receiver before it clears the title.
   */
  private String statusText;
  private TextView titleView;

  // progress indicator
  private MenuItem refreshItem;
  /**
   * True when startRefresh ran before the refresh menu item existed; onCreateOptionsMenu then
   * starts the indicator once the item is inflated.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info popup should be shown; onPrepareDialog fills the popup only while it
   * is set, and the popup's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Cleared in onCreate; serviceConnection and refreshList only act on it while it is true, and
   * then clear it again after starting the first track.
   */
  private boolean pendingRefresh;	// play the first track once the playlist and service are ready
  /**
   * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
   * comes from the playlist manager service instead of being built in onCreate.
   */
  private boolean playlistExpandable;

  // track info popup
  private View infoView;
  /**
   * Vertical scroll offset of the info popup; read live in onSaveInstanceState and reset to 0
   * whenever new info fills the fields.
   */
  int infoScrollY;
  /**
   * The info strings feed the popup sections; a null or empty value hides that section's heading,
   * divider and text.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info is being fetched; non-null means a lookup is pending, and it is saved as a
   * parcel so a recreated activity counts it as pending track info.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup task; cancelled with interruption from the progress dialog's cancel handler
   * and from onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * URL that hasNewHtml compares against: a live item whose URL equals it skips the stream lookup
   * and shows empty metadata. Saved and restored under the "LastBad7Html" key.
   */
  volatile String lastHtml;

  // support for operations that require permissions
  private int pendingType = -1;
  /**
   * The three TYPE_ values double as permission request codes passed to requestPermissions and
   * matched in onRequestPermissionsResult; PERMISSION_REQUEST (50) is the separate code for
   * returning from the write-settings screen.
   */
  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 3;
  /**
   * Track index waiting on a permission; -1 means nothing is pending, and every outcome of the
   * permission flow resets it.
   */
  private int pendingIndex = -1;
  private static final int PERMISSION_REQUEST = 50;

  // playlist
  private Playlist playlist;
  private AudioCacheStore cacheStore;

  // audio and cache services
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set in onServiceConnected and dropped in onDestroy; until the bind completes it is null, so
   * most playback code checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheService cacheService;
  /**
   * Set before bindService so a second onStart does not bind again while the connection callback
   * is still pending; serviceBound is set by the callback itself, and onStop clears both.
   */
  private boolean bindRequested = false;
  private boolean serviceBound = false;
  /**
   * Set in cacheConnection's callback and cleared on unbind or disconnect; onStart binds the cache
   * service again only while it is false.
   */
  private boolean cacheBound;

  // toast for showing info, errors
  private Toast toast = null;

  // color stuff
  private int activeColor = -536870913;
  /**
   * Both colors are placeholders until applyColors, which onCreate calls before any icon tint
   * reads them.
   */
  private int inactiveColor = -536870913;

  /**
   * The show flags decide which context menu entries onCreateTrackContextMenu adds, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  /**
   * Decides whether the toolbar share action is kept in the options menu or removed.
   */
  private boolean showShareOption = true;

  // blinker
  private boolean blinkVisible = false;
  /**
   * Each run flips blinkVisible, so successive calls from the controller alternate the
   * elapsed-time label between shown and hidden.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
	@Override
	public void run()
	{
	  if (timeCurrent != null)
	  {
		timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	  }
	}
  });
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted to it
   * can touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Reads the service position and reposts itself every 1000 ms while the service is playing; once
   * playback stops the chain ends, and updateSeekBar starts a new one.
   */
  private Runnable seekUpdater = new Runnable()
  {
	@Override
	public void run()
	{
	  if ((audioService == null) || (seekBar == null))
		return;

	  int position = audioService.getPosition();
	  // -1 means the service has no position yet, so the label falls back to 0:00.
	  if (position != -1)
	  {
		seekBar.setProgress(position);
		setCurrentTime(TimeFormatter.format(position));
	  }
	  else
	  {
		seekBar.setProgress(position);
		setCurrentTime("0:00");
	  }

	  // check again in one second
	  if (audioService.isPlaying())
	  {
		seekBar.postDelayed(seekUpdater, 1000L);
	  }
	}
  };

  @Override
  protected boolean getHandleCustomWindowColor()
  {
	return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
	return true;
  }

  /**
   * Builds the "listening to" line for one track: the title, then a parenthesized detail list,
   * then the URI when the item allows sharing it; with no title it uses the URI alone.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
	{
	  if ((item.title != null) && (item.title.length() > 0))
	  {
		String album = item.album;
		String artist = item.artist;
		String year = item.year;

		boolean hasAlbum = (album != null) && (album.length() > 0);
		boolean hasArtist = (artist != null) && (artist.length() > 0);
		boolean hasYear = (year != null) && (year.length() > 0);
		text = item.title;
		// The details keep the order album, artist, year and skip empty ones; for example title
		// "Ave" with only artist "Choir" gives "Ave (Choir)", and album "Hymns" plus artist
		// "Choir" gives "Ave (Hymns, Choir)".
		if (hasAlbum || hasArtist || hasYear)
		{
		  text += " (";
		  if (hasAlbum)
		  {
			text += album;
			if (hasArtist)
			  text += ", " + artist;
			if (hasYear)
			  text += ", " + year;
		  }
		  else if (hasArtist)
		  {
			text += artist;
			if (hasYear)
			  text += ", " + year;
		  }
		  else if (hasYear)
			text += year;
		  text += ")";
		}

		// add track URL if enabled
		if (item.hasShareableUri())
		{
		  // The URI is separated by one space, so "Ave (Choir)" with a shareable URI becomes "Ave
		  // (Choir) " followed by the URI.
		  if (text.length() > 0)
			text += " ";
		  text += item.uri;
		}
	  }
	  else if ((item.uri != null) && (item.uri.length() > 0))
		text = item.uri;
	}

	// The text is always wrapped in the listening_to string, even when item is null and text is
	// still empty.
	return getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: it records the request, then either asks for external storage
   * write permission or, if already granted, sets the sound at once. Reached from the context menu
   * once write-settings access is confirmed, and from onActivityResult after returning from the
   * settings screen.
   */
  private void setSoundOrRequest(int type, int index)
  {
	pendingType = type;
	pendingIndex = index;
	boolean granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	if (!granted)
	{
	  // When the system wants an explanation first, a dialog shows it; OK then requests the
	  // permission with pendingType as request code, while Cancel or dismissal drops the pending
	  // request.
	  if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
	  {
		 showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
		 {
		   @Override
		   public void onClick(DialogInterface dialog, int which)
		   {
			 // showPermissionDialog passes this one listener to both buttons, so which tells OK
			 // from Cancel.
			 switch (which)
			 {
			   case DialogInterface.BUTTON_POSITIVE:
				 ActivityCompat.requestPermissions(Audio349855.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
				 break;
			   case DialogInterface.BUTTON_NEGATIVE:
			   default:
				 pendingType = -1;
				 pendingIndex = -1;
				 break;
			 }
		   }
		 }, new DialogInterface.OnCancelListener()
		 {
		   @Override
		   public void onCancel(DialogInterface dialog)
		   {
			pendingType = -1;
			pendingIndex = -1;
		   }
		 });
	  }
	  else
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	}
	else
	{
	  // set the ringtone now
	  switch (type)
	  {
		// Maps the local TYPE_ codes onto RingtoneManager's types before handing off to
		// setRingtone.
		case TYPE_RINGTONE:
		  setRingtone(index, RingtoneManager.TYPE_RINGTONE);
		  break;
		case TYPE_NOTIFICATION:
		  setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		  break;
		case TYPE_ALARM:
		  setRingtone(index, RingtoneManager.TYPE_ALARM);
		  break;
	  }
	  // The sound was set immediately, so nothing is left pending.
	  pendingType = -1;
	  pendingIndex = -1;
	}
  }

  /**
   * Shows an OK/Cancel dialog where both buttons share one click listener and back or outside
   * touch goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
	android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
	dialog.show();
  }

  /**
   * Below Android M there is no runtime check for writing system settings, so the answer there is
   * true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	  return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Records the pending sound request and, after the user agrees, opens the system write-settings
   * screen for this package with PERMISSION_REQUEST; the result arrives in onActivityResult, and
   * Cancel or dismissal clears the pending request.
   */
  private void requestSettingsPermission(int type, int index)
  {
	pendingType = type;
	pendingIndex = index;
	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
	{
	  @Override
	  public void onClick(DialogInterface dialog, int which)
	  {
		switch (which)
		{
		  case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package URI names this app so the settings screen opens on its own entry.
			intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
			startActivityForResult(intent, PERMISSION_REQUEST);
			break;
		  case DialogInterface.BUTTON_NEGATIVE:
		  default:
			pendingType = -1;
			pendingIndex = -1;
			break;
		}
	  }
	}, new DialogInterface.OnCancelListener()
	{
	  @Override
	  public void onCancel(DialogInterface dialog)
	  {
		pendingType = -1;
		pendingIndex = -1;
	  }
	});
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio349855_activity_title);
  }

  private static String getEventName()
  {
    return ("Audio".toLowerCase() + "_event");
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Every key written here is read back in onCreate, so any new saved field needs a matching read
   * there.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // save data about the track info popup
	if (trackInfoItem != null)
	  outState.putParcelable("GettingTrackInfo", trackInfoItem);
	outState.putString("LastBad7Html", lastHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is stored only while the popup is open and its scroll view exists;
	// otherwise the key is missing and onCreate restores 0.
	if (showingTrackInfo && (infoView != null))
	{
	  View scrollView = infoView.findViewById(R.id.scrollview);
	  if (scrollView != null)
	  {
		infoScrollY = scrollView.getScrollY();
		outState.putInt("TrackInfoScrollY", infoScrollY);
	  }
	}
	outState.putString("TrackInfoTitle", infoTitle);
	outState.putString("TrackInfoAlbum", infoAlbum);
	outState.putString("TrackInfoArtist", infoArtist);
	outState.putString("TrackInfoYear", infoYear);
	outState.putString("TrackInfoShoutcast", infoShoutcast);
	outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    // playlist
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with retained state; onPause resets the flag.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Returning from the write-settings screen is judged by calling canWriteSettings again, not by
   * resultCode; if access is now granted the request moves on to the storage step in
   * setSoundOrRequest.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // returning from the write settings screen
    switch (requestCode)
	{
	  case PERMISSION_REQUEST:
		if (canWriteSettings())
		{
		  // Both pending values must still be set; a dialog cancelled in the meantime has cleared
		  // them and nothing is resumed.
		  if ((pendingType != -1) && (pendingIndex != -1))
			setSoundOrRequest(pendingType, pendingIndex);
		}
		else
		{
		  pendingType = -1;
		  pendingIndex = -1;
		}
		break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the TYPE_ value that setSoundOrRequest used; an empty grantResults array
   * or a refusal sets nothing. The pending request is cleared afterwards in every case, including
   * codes handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case TYPE_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case TYPE_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case TYPE_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled or started in
   * onPrepareDialog.
   */
  private static final int DIALOG_SHOWING_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Creates the two managed dialogs once; their content and the lookup work happen in
   * onPrepareDialog, which runs on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_SHOWING_TRACK_INFO:
		LayoutInflater inflater = LayoutInflater.from(this);
		infoView = inflater.inflate(R.layout.audio_track_info, null);
		// The inflated view is kept in infoView so onPrepareDialog can refill it on each show;
		// both OK and cancel clear showingTrackInfo so a recreated activity does not treat the
		// popup as open.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
			  @Override
			  public void onClick(DialogInterface dialog, int which)
			  {
				showingTrackInfo = false;
			  }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			  @Override
			  public void onCancel(DialogInterface dialog)
			  {
				showingTrackInfo = false;
			  }
			}).create();
        return dialog;
      case DIALOG_GETTING_TRACK_INFO:
        // Indeterminate spinner shown while the track info lookup runs; cancelling it stops the
        // lookup.
        ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		progress.setOnCancelListener(
		  new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              if (infoTask != null)
              {
                // cancel(true) interrupts the task, and clearing infoTask and trackInfoItem marks
                // that no lookup is pending; removeDialog discards the dialog so the next request
                // builds a fresh one.
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;
				removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
        return progress;
      default:
		return super.onCreateDialog(id);
    }
  }

  /**
   * For the info popup this copies the info fields into the views; for the progress dialog it
   * starts the lookup, choosing a stream, asset or file task by the item's source.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_SHOWING_TRACK_INFO:
		// Nothing to fill when the popup is not meant to be open or its view was never inflated.
		if (!showingTrackInfo || (infoView == null))
		  return;

        TextView textView = (TextView)infoView.findViewById(R.id.title_text);
        if (textView != null)
		  textView.setText((infoTitle != null)
				               && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));

		// set up the Artist heading and text
		View heading = infoView.findViewById(R.id.artist_heading);
		View lineView = infoView.findViewById(R.id.artist_line);
		textView = (TextView)infoView.findViewById(R.id.artist_text);
		// Each section follows one pattern: heading, divider line and text are all shown for a
		// non-empty value and all set to GONE otherwise; album, year, SHOUTcast and description
		// repeat it.
		if ((infoArtist != null) && (infoArtist.length() > 0))
		{
		  if (heading != null)
			heading.setVisibility(View.VISIBLE);
		  if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		  if (textView != null)
		  {
			textView.setText(infoArtist);
			textView.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (heading != null)
			heading.setVisibility(View.GONE);
		  if (lineView != null)
			lineView.setVisibility(View.GONE);
		  if (textView != null)
			textView.setVisibility(View.GONE);
		}

		// set up the Album heading and text
		heading = infoView.findViewById(R.id.album_heading);
		lineView = infoView.findViewById(R.id.album_line);
		textView = (TextView)infoView.findViewById(R.id.album_text);
		if ((infoAlbum != null) && (infoAlbum.length() > 0))
		{
		  if (heading != null)
			heading.setVisibility(View.VISIBLE);
		  if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		  if (textView != null)
		  {
			textView.setText(infoAlbum);
			textView.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (heading != null)
			heading.setVisibility(View.GONE);
		  if (lineView != null)
			lineView.setVisibility(View.GONE);
		  if (textView != null)
			textView.setVisibility(View.GONE);
		}

		// set up the Year heading and text
		heading = infoView.findViewById(R.id.year_heading);
		lineView = infoView.findViewById(R.id.year_line);
		textView = (TextView)infoView.findViewById(R.id.year_text);
		if ((infoYear != null) && (infoYear.length() > 0))
		{
		  if (heading != null)
			heading.setVisibility(View.VISIBLE);
		  if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		  if (textView != null)
		  {
			textView.setText(infoYear);
			textView.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (heading != null)
			heading.setVisibility(View.GONE);
		  if (lineView != null)
			lineView.setVisibility(View.GONE);
		  if (textView != null)
			textView.setVisibility(View.GONE);
		}

		// set up the SHOUTcast heading and text
		heading = infoView.findViewById(R.id.shoutcast_heading);
		lineView = infoView.findViewById(R.id.shoutcast_line);
		textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
		if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
		{
		  if (heading != null)
			heading.setVisibility(View.VISIBLE);
		  if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		  if (textView != null)
		  {
			textView.setText(infoShoutcast);
			textView.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (heading != null)
			heading.setVisibility(View.GONE);
		  if (lineView != null)
			lineView.setVisibility(View.GONE);
		  if (textView != null)
			textView.setVisibility(View.GONE);
		}

		// set up the Description heading and text
		heading = infoView.findViewById(R.id.description_heading);
		lineView = infoView.findViewById(R.id.description_line);
		textView = (TextView)infoView.findViewById(R.id.description_text);
		if ((infoDescription != null) && (infoDescription.length() > 0))
		{
		  if (heading != null)
			heading.setVisibility(View.VISIBLE);
		  if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		  if (textView != null)
		  {
			textView.setText(infoDescription);
			textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the popup has laid out the description text,
            // letting the restored infoScrollY take effect.
            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, infoScrollY); } });
          }
		  // Returning here skips the final break but has the same effect.
		  return;
		}
		else
		{
		  if (heading != null)
			heading.setVisibility(View.GONE);
		  if (lineView != null)
			lineView.setVisibility(View.GONE);
		  if (textView != null)
			textView.setVisibility(View.GONE);
		}
		break;
	  case DIALOG_GETTING_TRACK_INFO:
		// Captured in a final local so the callbacks below keep the item even after trackInfoItem
		// is cleared.
		final AudioItem item = trackInfoItem;
		// With no item the removal and toast are posted, so they run after the current showDialog
		// call has returned.
		if (item == null)
		{
		  if (handler != null)
		  {
			handler.post(new Runnable()
			{
			  @Override
			  public void run()
			  {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
				showToast(getString(R.string.cant_get_item));
			  }
			});
		  }
		  return;
		}

		// Live streams use the stream task only when their URL differs from lastHtml; a repeated
		// URL goes straight to showTrackInfo with empty metadata.
		if (item.source.isLive())
		{
		  // don't use concurrent tasks when there is an existing task!
		  if (hasNewHtml(item.uri))
		  {
			trackInfoItem = item;
			// The handler shows the result and keeps a URL whose server sent no usable stats in
			// lastHtml, so the check above skips it next time.
			final StreamMetadataTask.DownloadListener streamHandler = new Audio349855DownloadListener(this, item);

			// The task is kept in infoTask so the progress dialog and onDestroy can cancel it.
			StreamMetadataTask streamTask = new StreamMetadataTask(streamHandler);
			infoTask = streamTask;
			streamTask.execute(new String[]{item.uri});
			return;
		  }

		  showTrackInfo(item, TrackMetadata.empty());
		  return;
		}

		// Non-live items read embedded tags through infoHandler, which fills the info fields and
		// swaps the progress dialog for the popup.
		trackInfoItem = item;
		final TrackInfoCallback infoHandler = new TrackInfoCallback()
		{
		  @Override
		  public void onTrackInfo(TrackMetadata metadata)
		  {
			// Compares by reference with the empty sentinel; with no usable metadata the popup
			// shows the item's own title and description and blank tag fields.
			if ((metadata != null) && (metadata != TrackMetadata.empty()))
			{
              String crlf = System.getProperty("line.separator");
			  if (metadata.title.length() > 0)
				infoTitle = (item.title + crlf + crlf + metadata.getStreamTitle());
			  else
				infoTitle = (item.title);
			  infoShoutcast = ("");
			  infoArtist = (metadata.artist);
			  infoAlbum = (metadata.album);
			  infoYear = (metadata.year);
			  infoDescription = (metadata.comment);
			  infoScrollY = 0;
			}
			else
			{
			  infoTitle = (item.title);
			  infoShoutcast = ("");
			  infoArtist = ("");
			  infoAlbum = ("");
			  infoYear = ("");
			  infoDescription = (item.description);
			  infoScrollY = 0;
			}
			showingTrackInfo = true;
			hasNewHtml(item.uri);

			// we get here either inside or outside of the handler thread; if outside, then post back to it before opening the dialog
			if (Looper.myLooper() == null)
			{
			  if (handler != null)
			  {
				handler.post(new Runnable()
				{
				  @Override
				  public void run()
				  {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showDialog(DIALOG_SHOWING_TRACK_INFO);
				  }
				});
			  }
			}
			else
			{
			  removeDialog(DIALOG_GETTING_TRACK_INFO);
			  showDialog(DIALOG_SHOWING_TRACK_INFO);
			}
		  }
		};

        // Packaged assets are opened through the asset manager; any other item is read by path
        // with FileMetadataTask.
        if (item.isAsset())
		{
		  AssetMetadataTask assetTask = new AssetMetadataTask(infoHandler);
		  infoTask = assetTask;
		  try
		  {
			String filename = item.uri;
			// A dialog restored before the playlist arrives uses the screen's own folder.
			String assetPath = (playlist != null) ? playlist.folder : "Audio349855" + "/" + "playlist_822267_633959_349855";
			// A null or empty folder leaves the bare file name, so "song.mp3" is opened as is;
			// otherwise it becomes folder plus "/song.mp3".
			if ((assetPath != null) && !"".equals(assetPath))
			  filename = assetPath + "/" + filename;
			AssetFileDescriptor afd = getAssets().openFd(filename);
			assetTask.execute(new AssetFileDescriptor[]{afd});
		  }
		  catch (IOException e)
		  {
			// On failure the pending lookup is cleared so later requests are not blocked, and the
			// user sees a toast naming the track.
			e.printStackTrace();
			infoTask = null;
			trackInfoItem = null;

			if (handler != null)
			{
			  handler.post(new Runnable()
			  {
				@Override
				public void run()
				{
				  removeDialog(DIALOG_GETTING_TRACK_INFO);
				  showToast(getString(R.string.cant_get_track_info, item.title));
				}
			  });
			}
		  }
		}
		else
		{
		  FileMetadataTask fileTask = new FileMetadataTask(infoHandler);
		  infoTask = fileTask;
		  fileTask.execute(new String[]{item.uri});
		}
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	// Inflates the options menu, then drops the share or refresh items when their flags are off
	// and keeps refreshItem for the progress indicator.
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	if (showShareOption)
	{
	  MenuItem shareItem = menu.findItem(R.id.share);
	  if (shareItem != null)
	  {
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (shareItem != null)
		{
		  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		  shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	  }
	}
	else
	  menu.removeItem(R.id.share);

	// only show refresh option if it was called for
	if (needRefreshAction)
	{
	  // refreshItem is what startRefresh and stopRefreshAnimation expand and collapse.
	  refreshItem = menu.findItem(R.id.refresh);
	  // handle situation where we need to start the refresh indicator before the menu item is ready
	  if (progressPending)
		startRefresh();
	}
	else
	{
	  refreshItem = null;
	  menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
	// Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	// is shown.
	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleItem != null)
	{
	  SubMenu subMenu = shuffleItem.getSubMenu();
	  if (subMenu != null)
	  {
		Playlist.ShuffleMode mode = getShuffleMode();
		// Any mode other than SEQUENTIAL checks the "on" entry.
		MenuItem setting = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		if (setting != null)
		  setting.setChecked(true);
	  }
	}

	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	if (repeatItem != null)
	{
	  SubMenu subMenu = repeatItem.getSubMenu();
	  if (subMenu != null)
	  {
		Playlist.RepeatMode mode = getRepeatMode();
		// Starts at the OFF entry, so a mode outside the three cases still checks "off".
		int id = R.id.repeat_mode_off;
		switch (mode)
		{
		  case OFF:
			id = R.id.repeat_mode_off;
			break;
		  case ALL_TRACKS:
			id = R.id.repeat_mode_all;
			break;
		  case ONE_TRACK:
			id = R.id.repeat_mode_single;
			break;
		}
		MenuItem setting = subMenu.findItem(id);
		if (setting != null)
		  setting.setChecked(true);
	  }
	}

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handled items set selected; anything left false is passed on to the base class.
    boolean selected = false;
	switch (item.getItemId())
    {
	  // The shuffle cases leave selected false, so the item is still passed to the base class
	  // afterwards.
	  case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;
	  case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;
	  case R.id.repeat_mode_off:
		// Repeat changes are applied only once a playlist exists.
		if (playlist != null)
		{
		  setRepeatMode(Playlist.RepeatMode.OFF, null);
		  selected = true;
		}
		break;
	  case R.id.repeat_mode_single:
		if (playlist != null)
		{
		  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		  selected = true;
		}
		break;
	  case R.id.repeat_mode_all:
		if (playlist != null)
		{
		  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		  selected = true;
		}
		break;
	  case R.id.share:
		String nowPlaying = "";

		// get current track and URL, if known
		if ((audioService != null) && (audioService.isPrepared()))
		{
          // The service's text wins while it has a prepared track; the no_track placeholder is not
          // shared.
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
            nowPlaying = getString(R.string.listening_to, title);
          AudioItem currentTrack = audioService.getCurrentItem();
          if ((currentTrack != null) && currentTrack.hasShareableUri())
          {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += currentTrack.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());

        // With no track text at all, the shared line names the app instead.
        if (nowPlaying.length() == 0)
		  nowPlaying = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));

        // send the intent to share the URL
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		startActivity(intent);
		selected = true;
    	break;
	  case R.id.stop:
		if (audioService != null)
		{
		  // Stop is sent as a start command with the service's stop action rather than a direct
		  // call.
		  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		selected = true;
		break;
      case R.id.refresh:
        // Saves the list position before asking the playlist manager to expand the playlist again
        // from resources.
        savePrefs();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        selected = true;
        break;
      case R.id.goto_current_track:
        // Only shows a no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        selected = true;
        break;
    }
    if (!selected)
    {
      if (super.onOptionsItemSelected(item))
        return(true);
      return(false);
    }

    return(true);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
	// An id of -1 carries no track index, so the base class handles it.
	if (item.getItemId() == -1)
	  return super.onContextItemSelected(item);

    // the item id holds the track index
    int track = item.getItemId();
    int group = item.getGroupId();
    // Group 6 is track info: it stores the item and opens the progress dialog, whose prepare step
    // starts the lookup.
    if (group == 6)	// audio_context_menu_track_info
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(track);
        if (audioItem != null)
        {
          audioItem.source.isLive();
          trackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return(true);
    }

	// Groups 1 to 3 first need write-settings access; without it the settings request runs first
	// and onActivityResult resumes it.
	switch (group)
    {
	  case 1:	// audio_context_menu_ringtone
		// With the ringtone entry disabled the switch breaks and the method still returns true
		// without doing anything.
		if (showRingtoneMenu)
		{
		  if (canWriteSettings())
			setSoundOrRequest(TYPE_RINGTONE, track);
		  else
			requestSettingsPermission(TYPE_RINGTONE, track);
		}
		else
		  break;
		return true;
	  case 2:	// audio_context_menu_notification_sound
		if (showNotificationMenu)
		{
		  if (canWriteSettings())
			setSoundOrRequest(TYPE_NOTIFICATION, track);
		  else
			requestSettingsPermission(TYPE_NOTIFICATION, track);
		}
		else
		  break;
		return true;
	  case 3:	// audio_context_menu_alarm_sound
		if (showAlarmMenu)
		{
		  if (canWriteSettings())
			setSoundOrRequest(TYPE_ALARM, track);
		  else
			requestSettingsPermission(TYPE_ALARM, track);
		}
		else
		  break;
		return true;
	  case 4:	// audio_context_menu_share
		if (showShareMenu)
		{
		  // intent stays null when the playlist or item is missing; a toast is shown and the code
		  // falls through to return true.
		  Intent intent = null;
		  if (playlist != null)
          {
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null)
			{
			  String nowPlaying = getNowPlayingText(audioItem);
              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));

              // send the intent to share the URL
			  intent = new Intent(Intent.ACTION_SEND);
			  intent.setType("text/plain");
			  intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			}
			else
			  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		  }
		  else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  if (intent != null)
		  {
			startActivity(intent);
			return (true);
		  }
		}
		break;
	  // Download, then play: only for downloadable, non-live items.
	  case 11:	// download, then play
		if (playlist != null)
		{
		  AudioItem audioItem = playlist.getItem(track);
		  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
		  {
			// A bound cache service is called directly; otherwise an intent starts the service,
			// passing true as AUTOPLAY to match the true third argument of the direct call.
			if (cacheService != null)
			  cacheService.download(audioItem.uri, false, true);
			else
			{
			  Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
			  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
			  startService(intent);
			}
			getEventName();
			getActivityTitleForAnalytics();
		  }
		}
		break;
	  // Plain download follows the same two paths with AUTOPLAY false.
	  case 12:	// download
		if (playlist != null)
		{
		  AudioItem audioItem = playlist.getItem(track);
		  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
		  {
			if (cacheService != null)
			{
			  cacheService.download(audioItem.uri, false, false);
			  return true;
			}
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		  }
		}
		break;
	  // Cancelling needs the bound cache service; there is no intent path for it.
	  case 13:
		if ((playlist != null) && (cacheService != null))
		{
		  AudioItem audioItem = playlist.getItem(track);
		  if (audioItem != null)
		  {
			cacheService.cancelDownload(audioItem.uri);
			return true;
		  }
		}
		break;
	  case 14:
	  // Groups 14 and 15 both play the selected track through playTrack.
	  case 15:	// play
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
		break;
	  case 16:	// pause
		// Pause acts only when the service is playing this playlist and the selected track is its
		// current one; otherwise nothing happens and the method returns true.
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
		{
		  audioService.startIndex = 0;
		  audioService.setAutoResume(false);
		  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		  return true;
		}
		break;
	  case 17:	// stop
		// Stop has the same condition as pause.
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
		{
		  audioService.startIndex = 0;
		  audioService.setAutoResume(false);
		  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		  return true;
		}
		break;
	  case 18:	// back to the start of the track
		// Rewinding the current track seeks the service to 0; for any other track only the cached
		// progress is reset, and that needs the cache service.
		if ((audioService != null) && (playlist != null))
		{
		  boolean changed = false;
		  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
		  {
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			audioService.seekTo(0);
			if (cacheService != null)
			  cacheService.setProgress(playlist.getItemKey(track), 0);
			changed = true;
		  }
		  else if (cacheService != null)
		  {
			cacheService.setProgress(playlist.getItemKey(track), 0);
			changed = true;
		  }
		  if (changed)
		  {
			// The rows are redrawn so the reset progress shows.
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
			{
			  adapter.notifyDataSetChanged();
			  return true;
			}
		  }
		}
		break;
	  case 19:	// delete from the cache
		// Deleting from the cache uses the bound service when present, otherwise a DELETE intent
		// with the item URI.
		if (playlist != null)
		{
		  AudioItem audioItem = playlist.getItem(track);
		  if (audioItem != null)
		  {
			if (cacheService != null)
			{
			  cacheService.deleteItem(audioItem.uri);
			  return true;
			}
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
			startService(intent);
			return true;
		  }
		}
		break;
	  default:
		return super.onContextItemSelected(item);
	}

	return(true);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    // Saves the list position and player state each time the screen loses focus.
    super.onPause();
    savePrefs();
    retaining = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable playlist the manager's status decides what happens: EXPANDED
    // expands again, SAVED reloads the file.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio349855_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      // 86400000 milliseconds is 24 hours, the maximum age passed along with the load request.
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStop()
  {
	super.onStop();

    // Skips the save while the manager is already saving.
    if (playlistExpandable && !Audio349855_PlaylistManager.isSaving(this))
	  savePlaylistToFile();

	// stop our task
    if (syncTask != null)
	{
	  // Stops the cache sync so it does not run against an activity that has lost its services.
	  syncTask.cancel(true);
	  syncTask = null;
	}

    // unbind from the service and unregister our receivers
	if (serviceBound || bindRequested)
    {
      // bindRequested counts too, because bindService registered the connection even if
      // onServiceConnected has not been called yet.
      unbindService(serviceConnection);
      serviceBound = false;
	  bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are unregistered and dropped so onStart registers fresh ones.
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
	  ringtoneReceiver = null;
    }
	if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
	  playlistReceiver = null;
    }

	// Dropping these views makes later code look them up again; updateSeekBar always re-finds the
	// seek bar.
	titleView = null;
	seekBar = null;

	// remove animator from menu item
	stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any running info lookup with interruption and drops the service reference.
    super.onDestroy();

	// cancel the asynchronous track info task
	if (infoTask != null)
	{
	  infoTask.cancel(true);
	  infoTask = null;
	}
	trackInfoItem = null;

	audioService = null;
  }

  //--------------------------------
  // Lifecycle
  //--------------------------------

  @Override
  public void onDelayedAdLoad()
  {
	super.onDelayedAdLoad();

	// Loads the content ad into the same layout onCreate uses.
	LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentLayout);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up controls and the list, restores saved track info state, then either builds the
    // playlist from resources at once or asks the playlist manager to load or expand it.
    super.onCreate(savedInstanceState);

	setToolbarTitle(R.string.Audio349855_activity_title);

	// Inflates the playback controls into the stub; if inflation returns no view the stub is
	// hidden.
	ViewStub bottomStub = (ViewStub)findViewById(R.id.music_controls);
    if (bottomStub != null)
    {
      bottomStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      bottomStub.setInflatedId(-1);
      View bottomView = bottomStub.inflate();
      if (bottomView == null)
        bottomStub.setVisibility(View.GONE);
    }

    // play and pause keep their references in fields because updatePlayPause toggles their
    // visibility; the other buttons only need the click listener.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recycler = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the list skip relayout when its content changes.
    recycler.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // set up accent related features
	if (accentColor == -1)
	  accentColor = AccentColors.getDefaultColor(this);

	// restore saved state
	boolean hasTrackInfo = false;
	// Reads back what onSaveInstanceState wrote; a restored lookup item counts as track info even
	// when the popup was closed.
	if (savedInstanceState != null)
	{
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      hasTrackInfo = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");

      // read track info data
	  trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	  if (trackInfoItem != null)
		hasTrackInfo = true;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
	  infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the status line straight away so the title is not blank while services reconnect.
      if (statusText != null)
        setTrackTitle(statusText);

	  // restore progress and refresh state
	  progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	  needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // restore playlist stuff
	  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Never carried over from saved state.
    pendingRefresh = false;

	// fetch the playlist asynchronously
	if (!Audio349855_PlaylistManager.isLoading(this))
	{
	  // Recomputed only when the manager is idle; while it is busy the saved value is kept.
	  playlistExpandable = Playlist.isExpandable(this,
											   R.array.Audio349855_track_types,
											   R.array.Audio349855_track_files);
	  if (playlistExpandable)
	  {
		needRefreshAction = true;
		// A restored popup or pending lookup loads with maximum age 0; otherwise the age passed is
		// 86400000 milliseconds (24 hours).
		loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
	  }
	  else
	  {
		// load up the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This folder is the same one expandPlaylist and the asset lookup in onPrepareDialog fall
        // back to.
        expander.path = "Audio349855" + "/" + "playlist_822267_633959_349855";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio349855_track_files,
                        R.array.Audio349855_track_titles,
                        R.array.Audio349855_track_descriptions,
                        R.array.Audio349855_track_types);
        trackExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.activityClassName = getClass().getName();
        // Built synchronously here, so refreshList can show it at once.
        playlist = trackExpander.build();
        refreshList();
      }
	}
	else
    {
	  // we are waiting for an expand or load operation to finish
      if (savedInstanceState == null)
		needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
												   R.array.Audio349855_track_types,
												   R.array.Audio349855_track_files);

      // Shows the refresh indicator while an expansion is running.
      if (Audio349855_PlaylistManager.isExpanding(this))
		startRefresh();
	}

    // enable alternate handling of volume keys
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load content ad layout
	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	// get the screen rotation
	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	// Records the rotation current at creation.
	Display display = wm.getDefaultDisplay();
	if (display != null)
	  rotation = display.getRotation();

	// apply colors
	applyColors(-1);
  }

  @Override
  protected void onStart()
  {
    // Binds the playback and cache services and registers the three receivers; onStop undoes each
    // step.
    super.onStart();

	// reload media player type
	playerType = PodcastPreferences.getPlayerType(this);

	// bind to the media service and register our receivers
    if (!serviceBound && !bindRequested)
    {
      // Set before bindService so a repeated onStart does not bind twice.
      bindRequested = true;
      Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this, AudioService.class);
	  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	if (audioReceiver == null)
    {
	  // The service receiver listens for state, now-playing text, position, track and error
	  // broadcasts.
	  IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
	  filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
	  filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
	  filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
	  if (audioReceiver != null)
        registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      // The ringtone receiver listens for the ringtone service's success and error broadcasts.
      IntentFilter ringtoneFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
	if (playlistReceiver == null)
    {
	  // The playlist receiver listens for loaded, not-loaded, saved, expanded and error broadcasts
	  // from the playlist manager.
	  IntentFilter playlistFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_LOADED");
	  playlistFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	  playlistFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  playlistFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	  playlistFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.ERROR");
	  playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	  playlistReceiver = new PlaylistManagerReceiver();
	  if (playlistReceiver != null)
		registerReceiver(playlistReceiver, playlistFilter);
	}

	// show player state
	updateSeekBar();
  }

  /**
   * Receives the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Swaps in the playlist the manager produced, keeping the saved shuffle and repeat modes and
   * syncing it with the playback service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the field is replaced: true when the service has no playlist or plays
        // the one being replaced, false when there is no service.
        boolean playingLastPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
        // Read before the swap so the loaded playlist takes the user's saved modes rather than
        // those stored in the file.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio349855_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // use the loaded playlist to set up the list and sync it with the service
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncWithService(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // save the updated playlist, which may have shuffle and repeat changes
          savePlaylistToFile();

          // set up the audio service to use the new playlist
          if (playingLastPlaylist)
          {
            // audioService is known to be non-null here, since playingLastPlaylist is false
            // without a service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // reflect our playing state onto our buttons
          updateSeekBar();
          // A paused service on this playlist keeps the time label still.
          if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			stopBlinking();
        }
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved playlist to load, the manager is asked to expand one from resources.
        expandPlaylist();
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED but with no save here; expandPlaylist already asks for the
        // save through SAVE_AFTER_EXPANDING.
        boolean playingLastPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio349855_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncWithService(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playingLastPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The indicator stops even when no playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
        if (text != null)
        {
          // The extra must be the name of a PlaylistStatus constant, because valueOf rejects any
          // other text.
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          // Only an expansion error needs handling, by stopping the refresh indicator.
          switch (status)
          {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
			  stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors playback state, position, title and errors from the audio service onto this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist.
      if (!isPlayingPlaylist())
        return;

      if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
        intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant. Preparing and Playing show pause and
        // blink the time; Stopped resets the position and clears a real title; Paused shows play
        // and stops blinking.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPause(true);
            startBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetPosition();
            updatePlayPause(false);
            startBlinking();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            updateSeekBar();
            updatePlayPause(true);
            startBlinking();
            break;
          case Paused:
            updatePlayPause(false);
            stopBlinking();
            break;
          default:
            break;
        }
        // List rows are redrawn after every state change so each row's indicator follows the
        // service.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // A stopped service must not bring back a title, so non-empty text is blanked while a
          // real title is shown; empty or missing text becomes the no_track string.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
          text = getString(R.string.no_track);
        setTrackTitle(text);
      }
      else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
        // Errors replace the status line only when the broadcast carries a message.
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Hands newPlaylist to the service, first moving its current index onto the track the service is
   * on when the service holds a playlist with the same identity.
   */
  private void syncWithService(Playlist newPlaylist)
  {
    if ((audioService == null) || (newPlaylist == null))
      return;

    Playlist svcPlaylist = audioService.getPlaylist();
    if (svcPlaylist != null)
    {
      Playlist.validate();
      // Compares against the field playlist; both callers have already assigned newPlaylist to it.
      if (!svcPlaylist.isEqualTo(playlist))
      {
        // A service playlist with a different identity stays unchanged and the method returns
        // here.
        if (!svcPlaylist.isSamePlaylist(newPlaylist))
          return;

        // look for the service's current item in the new playlist
        int index = svcPlaylist.getCurrentIndex();
        // If the service's index no longer points at its current item, the item is searched for
        // first by identity and then by URI; for example a track at index 3 whose entry moved to
        // index 5 is found there.
        if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
        {
          AudioItem svcItem = audioService.getCurrentItem();
          if (svcItem != null)
          {
            index = newPlaylist.indexOf(svcItem);
            if (index == -1)
              index = newPlaylist.indexOfUri(svcItem.uri);
          }
          else
            index = -1;
        }

        // An index of -1 or one out of range keeps newPlaylist's own current index.
        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }
	  // The playback state is copied so the list shows playing or paused correctly.
	  newPlaylist.state = audioService.getState();
    }
    // This is also reached when the service has no playlist, so the service always ends up with
    // newPlaylist.
    audioService.setPlaylist(newPlaylist);
    // startIndex is reset after every hand-off, as after every other setPlaylist call on this
    // screen.
    audioService.startIndex = 0;
  }

  private boolean hasCachedFile(String url)
  {
    // True only when the cache service is bound, the URL is non-empty and the cached file exists
    // on disk.
    return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
  }

  private CacheSyncTask syncTask;

  /**
   * Background pass that brings the cache service's records in line with the files on disk and the
   * service's playback state, then redraws the list on the main thread when any record changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
	/**
	 * Must be set before execute; the task reads the playlist and both services through it.
	 */
	Audio349855 activity;

	@Override
	protected final Object doInBackground(Object[] params)
    {
	  Playlist playlist = activity.playlist;
	  boolean changed = false;
	  if ((playlist != null) && (activity.cacheService != null))
	  {
		// Read once per pass so every item is judged against the same storage and network state.
		boolean storageAvailable = NetworkState.isStorageAvailable();
		boolean downloadAllowed = NetworkState.isDownloadAllowed();
		if (activity.audioService != null)
		{
		  boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		  // When the service is on another playlist, AudioItem.empty() stands in for its current
		  // item.
		  AudioItem serviceItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
		  int count = activity.playlist.size();
		  for (int i = 0; (i < count) && !isCancelled(); i++)
		  {
			AudioItem item = activity.playlist.getItem(i);
			if (item == null)
			  continue;
			String url = item.uri;
			boolean sameAsCurrent = item.isSameTrack(serviceItem);

			// if item is in the cache, mark it
			if (activity.cacheService.contains(url))
			{
			  // A record marked downloaded whose file is missing or whose storage is unavailable
			  // is set back to not downloaded.
			  CacheItem cacheItem = activity.cacheService.getItem(url);

			  // update downloaded status
			  if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(url)))
			  {
				activity.cacheService.setDownloaded(url, false);
				changed = true;
			  }

			  // Read from the record fetched above, before setDownloaded changed anything.
			  CacheItem.CacheItemState state = cacheItem.state;

			  // restart downloads if they are still queued up
			  if (downloadAllowed && (state == CacheItem.CacheItemState.QUEUED))
			  {
				// Queued downloads are restarted only when downloads are allowed and the item is
				// downloadable and not live.
				if (item.isDownloadable() && !item.source.isLive())
				  activity.cacheService.download(item.uri, false, false);
			  }

			  // update cache service status
			  else if ((state == CacheItem.CacheItemState.PLAYING)
				  || (state == CacheItem.CacheItemState.STREAMING))
			  {
				// A record still marked playing or streaming that is not the service's current
				// track is reset to STOPPED.
				if (!sameAsService || !sameAsCurrent)
				{
				  activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
				  changed = true;
				}
			  }
			}

			// if this is the current item on our service's playlist, reflect its current state
			if (sameAsService && sameAsCurrent)
			{
			  // The service's current track gets STREAMING, PLAYING or PAUSED from the live
			  // service state; a stopped service changes nothing here.
			  if (activity.audioService.isPlaying())
			  {
				if (activity.audioService.isStreaming())
				  activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
				else
				  activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
				changed = true;
			  }
			  else if (activity.audioService.isPaused())
			  {
				activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
				changed = true;
			  }
			}
		  }
		}
		else
		{
		  // Without a playback service only the downloaded flags are checked.
		  int count = activity.playlist.size();
		  for (int i = 0; (i < count) && !isCancelled(); i++)
		  {
			AudioItem item = activity.playlist.getItem(i);
			if (item == null)
			  continue;
			String url = item.uri;

			// update downloaded status
			if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
				&& !(storageAvailable && activity.hasCachedFile(url)))
			{
			  activity.cacheService.setDownloaded(url, false);
			  changed = true;
			}
		  }
		}
	  }
	  else if (activity.playlist != null)
	  {
		AudioCacheService service = activity.cacheService;
	  }
	  // Tells onPostExecute whether any record changed.
	  return(new Boolean(changed));
    }

	@Override
    protected final void onPostExecute(Object result)
	{
	  Boolean value = (Boolean)result;
	  // Cancelled passes or passes that changed nothing skip the redraw.
	  if (!isCancelled() && value.booleanValue() && (activity.recycler != null))
	  {
		RecyclerView.Adapter adapter = activity.recycler.getAdapter();
		if (adapter != null)
		  adapter.notifyDataSetChanged();
	  }
	}

	@Override
	protected final void onCancelled()
	{
	}
  }

  /**
   * Connection to the playback service: takes the service from the binder, shares or adopts the
   * playlist, and starts the first track when pendingRefresh asks for it.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder holds a reference to the service instance in serviceRef.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      // update player state
	  updateSeekBar();
	  if (audioService.getState() == AudioService.PlaybackState.Paused)
		stopBlinking();

      if ((playlist != null) && (audioService != null))
	  {
		Playlist svcPlaylist = audioService.getPlaylist();
		// A service with no tracks takes this activity's playlist.
		if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
		{
		  audioService.setPlaylist(playlist);
		  audioService.startIndex = 0;
		  audioService.setAutoResume(false);
		}
		// sync UI with service's current playlist
		else if (playlist.isSamePlaylist(svcPlaylist))
		{
		  // With the same playlist the service's instance is adopted so the list shows its current
		  // index and state.
		  playlist = svcPlaylist;
		  audioService.startIndex = 0;
		  audioService.setAutoResume(false);
		  PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		  if (adapter != null)
			adapter.setPlaylist(svcPlaylist);
		}

        // Plays the first track when it was waiting for the service.
        if (pendingRefresh)
        {
          playTrack(0);
          pendingRefresh = false;
        }
	  }
	  updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service: asks it to save to this screen's cache file and starts a
   * CacheSyncTask with this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // Each screen uses its own cache file name.
      cacheService.requestSave("Audio349855_cache.dat");
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio349855.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Both references are dropped when the cache service disconnects.
      cacheStore = null;
    }
  };

  /**
   * Hands the current playlist to the manager through setCurrentPlaylist, then starts the SAVE
   * action with the same file name the load and expand requests use.
   */
  private void savePlaylistToFile()
  {
	// save the playlist to our internal file
	Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.SAVE", null, this, Audio349855_PlaylistManager.class);
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349855_playlist.json");
	Audio349855_PlaylistManager.setCurrentPlaylist(playlist);
	this.startService(intent);
  }

  //--------------------------------
  // UI
  //--------------------------------

  @Override
  public void onTrackClick(int position)
  {
    // Negative positions are ignored; others play the tapped track.
    if (position < 0) return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
	// Nothing is added for a missing playlist or an index outside it.
	if ((playlist == null) || !playlist.isValidIndex(position))
	  return;
  	if (playlist != null)
	{
	  AudioItem item = playlist.getItem(position);
	  if (item != null)
	  {
        menu.setHeaderTitle(item.title);
		// The group id names the action and the item id carries the track index;
		// onContextItemSelected reads both back.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);  // Track Info
	  }
	  else
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	  // The ringtone entry appears only on devices that report telephony.
	  if (showRingtoneMenu && hasTelephony())
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);  // Ringtone
	  if (showNotificationMenu)
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);  // Notification Sound
	  if (showAlarmMenu)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);  // Alarm Sound
	  if (showShareMenu)
        menu.add(4, position, 0, R.string.audio_context_menu_share);  // Share
	}
  }

  private void setTrackTitle(String value)
  {
    // Kept in statusText so it can be saved and compared later.
    statusText = value;
    // The view is looked up lazily because onStop and playTrack drop the reference.
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(value);
  }

  //------------------------------------------
  // Playlist
  //------------------------------------------

  private void loadPlaylist(long maxAgeMillis)
  {
	// load playlist from file in background
	Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.LOAD", null, this, Audio349855_PlaylistManager.class);
	// The maximum age lets the manager skip a saved file older than this many milliseconds.
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349855_playlist.json");
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(intent);
  }

  private void expandPlaylist()
  {
    // Asks the playlist manager to rebuild the playlist from the track resource arrays, seeding it
    // with an empty playlist that carries the folder, modes and activity class.
    Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio349855_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Audio349855" + "/" + "playlist_822267_633959_349855";
	expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.activityClassName = getClass().getName();
	// The seed playlist is passed through setCurrentPlaylist before the service starts.
	Audio349855_PlaylistManager.setCurrentPlaylist(expander.build());
   	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349855_track_files);
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349855_track_titles);
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349855_track_descriptions);
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349855_track_types);
   	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349855_playlist.json");
	// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not save
	// again.
	intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	// The indicator runs until PLAYLIST_EXPANDED or an expand error stops it.
	startRefresh();
  }

  //-------------------------------------
  // List stuff
  //-------------------------------------

  private void refreshList()
  {
    // create view if needed
	if (recycler == null)
	  return;
    // The first call creates the adapter with this activity as click and context menu listener;
    // later calls only swap the playlist.
    if (recycler.getAdapter() == null)
    {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349855));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null)
		adapter.setPlaylist(playlist);
    }

    // restore scrollbar position from app preferences
	SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
    if (appPrefs != null)
	{
	  // Scrolls back to the row savePrefs stored, or row 0.
	  int listIndex = appPrefs.getInt("listIndex", 0);
      if (layoutManager != null)
		layoutManager.scrollToPosition(listIndex);
	}

    // play first track on first display
	if (pendingRefresh && (playlist != null) && (audioService != null))
    {
      // The first track is played only when the service is stopped or paused on another playlist.
      boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !same))
        playTrack(0);
      pendingRefresh = false;
    }
  }

  private void savePrefs()
  {
    // Stores the list position and, with a playlist, its player state and current index in the
    // activity's private preferences.
    if (layoutManager == null)
      return;

    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 means no row is fully visible, which is saved as row 0.
    if (listIndex == -1)
      listIndex = 0;
    SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
    if (appPrefs != null)
    {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk when onPause returns.
        editor.commit();
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live in this named file, apart from the per-activity preferences
    // that hold the list position.
    return(this.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", Context.MODE_PRIVATE));
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else
	  if (audioService != null)
        mode = audioService.getRepeatMode();
	  else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon, stores the mode, and
   * shows text as a toast when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((text != null) && (text.length() > 0))
      showToast(text);
  }

  /**
   * Reads the saved shuffle mode, defaulting to SEQUENTIAL; the fallbacks run only when prefs is
   * null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else
        if (audioService != null)
          mode = audioService.getShuffleMode();
        else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Sets the mode on the local playlist and the service's playlist, reshuffling each as needed,
   * then updates the icon and stores the mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is shuffled only when it does not already share order with the
      // local playlist, so a list already shuffled above is not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        if ((playlist == null) || !servicePlaylist.sharesOrderWith(playlist))
          servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((text != null) && (text.length() > 0))
      showToast(text);
  }

  /**
   * Tints the shuffle indicator: SEQUENTIAL resets the icon with the inactive color, SHUFFLE keeps
   * the icon and uses the active color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
	ImageButton shuffleButton;
	if ((shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle)) != null)
    {
	  int color;
	  switch (mode)
	  {
	    case SEQUENTIAL:
			shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = inactiveColor;
			break;
	    case SHUFFLE:
			color = activeColor;
			break;
		default:
			shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
	  }
	  shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
  }

  /**
   * Picks the repeat icon and tint: OFF uses the plain icon inactive, ONE_TRACK the single-track
   * icon active, ALL_TRACKS the plain icon active.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
	ImageView repeatButton;
	if ((repeatButton = (ImageView)findViewById(R.id.indicator_repeat)) != null)
    {
	  int color;
	  switch (mode)
	  {
	    case OFF:
			repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = inactiveColor;
			break;
   	    case ONE_TRACK:
			repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = activeColor;
			break;
	    case ALL_TRACKS:
			repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = activeColor;
            break;
		default:
			repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
	  }
	  // This final filter is what sets the tint for all three handled modes, ALL_TRACKS included.
	  repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
  }

  //---------------------------------------
  // Progress
  //---------------------------------------

  private void startRefresh()
  {
    // Expands the refresh item's action view when the menu exists; otherwise progressPending asks
    // onCreateOptionsMenu to start it later.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	progressPending = (refreshItem == null);
  }

  private void stopRefreshAnimation()
  {
    // Collapses the indicator and clears any pending start.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

    progressPending = false;
  }

  //-------------------------------
  // Playback and UI Controls
  //-------------------------------

  private void updateSeekBar()
  {
	// Looked up again each call because onStop drops the reference.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The bar is disabled unless the service plays this activity's playlist.
      if ((audioService == null) || !isPlayingPlaylist())
	  {
		seekBar.setEnabled(false);
        return;
      }

      seekBar.setEnabled(true);
      // Maximum, position, both time labels and the title come from the service only once it has a
      // prepared track.
      if (audioService.isPrepared())
      {
        seekBar.setMax(audioService.getDuration());
        if (titleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int pos = audioService.getPosition();
        String timeText = "0:00";
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          timeText = TimeFormatter.format(pos);
        }
        else
          seekBar.setProgress(0);
		setCurrentTime(timeText);
        pos = audioService.getDuration();
		timeText = "0:00";
		if (pos != -1)
          timeText = TimeFormatter.format(pos);
        setTotalTime(timeText);
        // Starts the one-second seekUpdater chain while playing.
        if (audioService.isPlaying())
          seekBar.postDelayed(seekUpdater, 1000L);
      }
      else
        seekBar.setProgress(0);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags seek, and only while the service plays this playlist; the label
          // follows the drag either way.
          if (fromUser && (audioService != null))
          {
            if (isPlayingPlaylist())
              audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });

	  // Buttons are updated only when the seek bar exists.
	  updatePlayPause(audioService.isPlaying());
    }
  }

  private boolean isPlayingPlaylist()
  {
    // True only when the service exists and holds a playlist that isSamePlaylist treats as this
    // activity's.
    return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private void playTrack(int position)
  {
    // start the media service and play the desired item
    if (playlist != null)
	{
	  // The index is set even when the service is not bound yet, so the list shows the chosen
	  // track.
	  playlist.setCurrentIndex(position);
	}
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
  	// The item is taken from the adapter; with no adapter or no item nothing is played.
  	AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
    if ((item != null) && (audioService != null))
    {
	  audioService.setPlaylist(playlist);
	  audioService.startIndex = 0;
	  audioService.setAutoResume(false);
	  // The play action and TRACK_INDEX tell the service which track to start.
	  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", position);
	  startService(intent);
	  // Dropped so the next setTrackTitle looks the view up again.
	  titleView = null;
	  // If the service is not bound, the same intent is used to bind so the UI gets the connection
	  // callback.
	  if (!serviceBound)
	  {
		bindRequested = true;
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	  }
	  else
		updateSeekBar();
	}
  }

  private void setCurrentTime(String value)
  {
    if (timeCurrent == null)
      timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
	  timeCurrent.setText(value);
  }

  private void setTotalTime(String value)
  {
    if (timeTotal == null)
      timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
	  timeTotal.setText(value);
  }

  private void resetPosition()
  {
    // Resets the seek bar and elapsed label to zero, looking up the bar if onStop dropped it.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Hands one track to SetRingtoneService as the given sound type, after checking mounted storage,
   * a playlist, a valid index, a non-live source and, for ringtones, telephony; each failed check
   * shows a toast instead.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item != null)
		{
		  // fail right away if track is live radio
		  if (item.source.isLive())
		  {
			// Live streams are refused before any service call, naming the sound type in the
			// message.
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		  }

		  // ringtones need telephony
		  if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		  {
			// Only the ringtone type needs telephony; notification and alarm sounds are allowed
			// without it.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		  }

		  // hand the item to the ringtone service
		  Intent intent = new Intent(this, SetRingtoneService.class);
		  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
		  // The playlist folder goes along so the service can find the item's file.
		  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		  intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		  this.startService(intent);
		}
		else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Counts as telephony when there is no telephony manager or the phone type is anything other
    // than PHONE_TYPE_NONE.
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  private void updatePlayPause(boolean playing)
  {
    // Shows the pause button only when playing is true and the service is on this playlist.
    playing = playing && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
	{
      int id = view.getId();
	  if (id == R.id.play)
	  {
		if (audioService == null)
          return;

        // Play hands the current playlist to the service and plays its current index, or index 0
        // without a playlist.
        audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
		startService(intent);
		getEventName();
		getActivityTitleForAnalytics();
	  }
	  else if (id == R.id.pause)
	  {
		if (audioService == null)
          return;

        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	  }
	  else if (id == R.id.stop)
	  {
		if (audioService == null)
		  return;

        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	  }
	  else if (id == R.id.prev)
	  {
		// When the service plays this playlist it gets the previous command; otherwise only the
		// local selection moves and the list is redrawn, without playback.
		if (isPlayingPlaylist())
		{
          startService(new Intent(audioService.getPreviousAction(), null, Audio349855.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
			adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	  }
	  else if (id == R.id.next)
	  {
		// Next works the same way, moving the local selection with a MANUAL advance when the
		// service is elsewhere.
		if (isPlayingPlaylist())
		{
          startService(new Intent(audioService.getNextAction(), null, Audio349855.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
			adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
        if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (oldRepeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  private void showToast(String text)
  {
	// Empty or null text shows nothing.
	if ((text == null) || (text.length() == 0))
	  return;

	// One Toast is reused, so a new message replaces the visible one instead of queueing behind
	// it.
	if (toast == null)
	  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	if (toast != null)
	{
	  toast.setText(text);
	  toast.show();
	}
  }

  private void applyColors(int color)
  {
    // -1 takes the active color from the toolbar theme's text color; any other value is used as
    // given.
    if (color == -1)
    {
      int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (currentTheme != 0)
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
    }
    else
      activeColor = color;

    // The inactive color starts equal to the active one and is derived from it only when the
    // toolbar theme attribute resolves.
    inactiveColor = activeColor;
    int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (currentTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentTheme), activeColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
	  titleText.setTextColor(activeColor);
	titleText = (TextView)findViewById(R.id.time_current);
	if (titleText != null)
	  titleText.setTextColor(activeColor);
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
    // apply the active tint later when their modes are on.
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	titleText = (TextView)findViewById(R.id.time_total);
	if (titleText != null)
	  titleText.setTextColor(activeColor);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
  {
    // -1 means no background color; then only the text colors are applied.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout bottomStub = (LinearLayout)findViewById(R.id.music_controls);
      if (bottomStub != null)
        bottomStub.setBackgroundColor(toolbarColor);
    }
    applyColors(bodyTextColor);
  }

  //--------------------------
  // Blink stuff
  //--------------------------

  private void startBlinking()
  {
	// Starts blinking only when the time label exists, and shows the label first.
	if ((blinker != null) && (timeCurrent != null))
	{
	  blinker.start();
	  timeCurrent.setVisibility(View.VISIBLE);
	}
  }

  private void stopBlinking()
  {
	if (blinker != null)
	  blinker.stop();
  }

  //--------------------------
  // Utility
  //--------------------------

  private String getSoundTypeName(int type)
  {
    // Maps a RingtoneManager type to its display name; any other type throws
    // IllegalArgumentException.
    int id;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;
    default:
      throw (new IllegalArgumentException("Invalid type: " + type));
    }
    return (getString(id));
  }

  private boolean hasNewHtml(String url)
  {
	// A null URL is never new; any other URL is new unless it equals lastHtml.
	return (url == null) ? false : !url.equals(lastHtml);
  }

  /**
   * Package-level helper that marks no lookup as pending on the given activity.
   */
  static void clearTrackInfo(Audio349855 a)
  {
	a.infoTask = null;
	a.trackInfoItem = null;
  }

  /**
   * Package-level helper that resets the popup's scroll offset to the top.
   */
  static void resetTrackInfoScroll(Audio349855 a)
  {
	a.infoScrollY = 0;
  }

  /**
   * Dismisses the old track info popup, so the next showDialog builds it anew with the current
   * fields.
   */
  static void dismissTrackInfoDialog(Audio349855 a)
  {
	a.removeDialog(DIALOG_SHOWING_TRACK_INFO);
  }

  /**
   * Shows stream info on the handler thread: it closes the progress dialog, builds the title and
   * listener-statistics text from the metadata, blanks the tag fields and opens the popup.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
	// Cleared before posting so a new lookup can start at once.
	infoTask = null;
	trackInfoItem = null;
	if (handler != null)
	{
	  handler.post(new Runnable()
	  {
		@Override
		public void run()
		{
		  removeDialog(DIALOG_GETTING_TRACK_INFO);
		  if ((metadata != null) && (metadata != TrackMetadata.empty()))
		  {
			String crlf = System.getProperty("line.separator");
			// With a stream title the popup title becomes the track title, two line separators and
			// the stream title.
			if (metadata.getStreamTitle().length() > 0)
			  infoTitle = (item.title + crlf + crlf + metadata.getStreamTitle());
			else
			  infoTitle = (item.title);

			// A status of 0 reads as offline and any other value as online; listener counts and
			// bitrate follow on separate lines.
			String metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			metadataText += (crlf);
			metadataText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			metadataText += (crlf);
			metadataText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			metadataText += (crlf);
			metadataText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			metadataText += (crlf);
			metadataText += getString(R.string.metadata_bitrate, metadata.bitrate);
			infoShoutcast = (metadataText);
		  }
		  else
		  {
			infoTitle = (item.title);
			infoShoutcast = ("");
		  }

          // these fields are always blank for streams
		  infoArtist = ("");
		  infoAlbum = ("");
		  infoYear = ("");
		  infoDescription = (item.description);
		  infoScrollY = 0;
		  showingTrackInfo = true;

          // show track info popup
		  showDialog(DIALOG_SHOWING_TRACK_INFO);
		  // The popup is opened before this call, so the URL check runs only after the dialog is
		  // shown.
		  hasNewHtml(item.uri);
		}
	  });
	}
  }

}
