/*
 * Shows one audio playlist with a playback bar, drives playback through a bound AudioService, and
 * offers per-track actions: set as ringtone, notification or alarm sound, share, show metadata and
 * manage cached downloads. The playlist is built from resource arrays in onCreate or, when
 * expandable, loaded, expanded and saved by Audio51172_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist handed to the service. onStart binds the
 * service and registers three receivers, and onStop undoes both. pendingRequestCode and
 * pendingTrackIndex carry a sound request across permission dialogs, and gettingTrackInfo with
 * pendingTask carry a metadata lookup across the progress dialog.
 */
package com.mivorio.dev471643.app445411;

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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as the click listener for the playback buttons and as the row-click and row-context-menu
 * listener passed to PlaylistAdapter in refreshPlaylistView, so the buttons and the list rows all
 * report back into this one activity.
 */
public class Audio51172 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Writes out what onCreate reads back after the activity is recreated: the track-info dialog
     * state and its text, the pending metadata lookup, the last live-stream URI whose lookup came
     * back empty, the refresh-menu flags and the title text of the playback bar. Each key here
     * must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved; onCreate treats a restored item as a sign of
        // recreation and then asks for the playlist file with a maximum age of 0 instead of a day.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the dialog's view only while the dialog is showing;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView!=null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView!=null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A running refresh animation is saved as a request, because after recreation the menu
        // item it needs does not exist yet; onCreateOptionsMenu starts it once the menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //region InterfaceImplementations

    /**
     * @param position the list position that was pressed.
     */
    @Override
    public final void onTrackClick(final int position)
    {
        // A negative position never names a row, so it is dropped before playTrack can move the
        // playlist's current index.
        if (position < 0) return;
        playTrack(position);

        final String eventName = getEventName();
        final String eventValue = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the action as its group id and the
     * row position as its item id, which is how onContextItemSelected learns both the action and
     * the track.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position)
    {
        if (playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // The header shows the track title and the track-info entry is added only when the
            // item exists; the sound and share entries below are added either way, each gated by
            // its own allowed flag.
            if (item!=null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs telephony; hasTelephony is false when the phone type is
            // none, and setSound refuses the ringtone type there as well.
            if (ringtoneAllowed && hasTelephony()) menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Receives the storage-permission answer asked for in setSoundWithPermission, whose request
     * code is the menu group of the chosen sound type. A grant applies that type to the track held
     * in pendingTrackIndex; an empty result array or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Request codes other than the three sound groups belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared on every path, whether granted, denied or for another
        // code, so a later result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    //endregion

    //region ActivityOverrides

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestSettingsPermission. The result code is not read; the permission is checked again
     * instead. When granted and a sound request is still waiting, the flow moves on to the
     * storage-permission step; when refused, the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (requestCode==REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // See if there is a pending operation to perform. If so, proceed with it.
                if (pendingRequestCode!=-1 && pendingTrackIndex!=-1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still sees every result, REQUEST_WRITE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback bar buttons by view id. Play, pause and stop send intents to the
     * service with startService rather than calling it directly, and do nothing while no service
     * is connected.
     */
    @Override
    public void onClick(final View v)
    {
        if (v==null) return;
        final int id = v.getId();

        String eventName = null;
        String eventValue = null;

        if (id==R.id.play)
        {
            if (audioService!=null)
            {
                // Play always hands this activity's playlist to the service and starts at the
                // playlist's current index, so pressing play takes playback over from whatever
                // list the service held. With no playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int startIndex = playlist!=null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName = getEventName();
                eventValue = getActivityTitleForAnalytics();
            }
        }
        else if (id==R.id.pause)
        {
            if (audioService!=null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.stop)
        {
            if (audioService!=null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.prev)
        {
            // Previous and next only send service intents when the service is playing this same
            // playlist. Otherwise they just move the local playlist's current index and redraw the
            // rows, without starting playback.
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist!=null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist!=null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.indicator_shuffle)
        {
            // SEQUENTIAL turns into SHUFFLE, and any other mode turns back into SEQUENTIAL.
            // setPlaylistMode updates both playlists, the icon and the stored preference, then
            // shows the toast text.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Set shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Set sequential
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id==R.id.indicator_repeat)
        {
            // Cycle repeat modes
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step stored and shown
            // by setRepeatMode with its own toast.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Carries out a chosen context-menu action on the row whose position is the item id. Most
     * actions either call a bound service directly or, when it is not bound, start the service
     * with an intent that carries the track URI.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the track position and the group id is the action, as set up in
        // onCreateTrackContextMenu. An id of -1 never names a track.
        final int position = item.getItemId();
        if (position==-1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();

        // Cases that handle the action return true at once. A case that breaks, for example
        // because its action is disabled or the item is missing, still reaches the final return
        // true, so the base class only sees groups not listed here.
        switch (groupId)
        {
            case MENU_RINGTONE:
            {
                // The three sound cases share one flow. When settings may already be written,
                // setSoundWithPermission moves on to the storage check; otherwise
                // requestSettingsPermission asks the user first and the request resumes in
                // onActivityResult. Both paths record the group and position in pendingRequestCode
                // and pendingTrackIndex.
                if (!ringtoneAllowed) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_RINGTONE, position);
                }
                else
                {
                    requestSettingsPermission(MENU_RINGTONE, position);
                }
                return true;
            }

            case MENU_NOTIFICATION:
            {
                if (!notificationAllowed) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_NOTIFICATION, position);
                }
                else
                {
                    requestSettingsPermission(MENU_NOTIFICATION, position);
                }
                return true;
            }

            case MENU_ALARM:
            {
                if (!alarmAllowed) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_ALARM, position);
                }
                else
                {
                    requestSettingsPermission(MENU_ALARM, position);
                }
                return true;
            }

            case MENU_SHARE:
            {
                // Sharing sends plain text from describeTrack through an ACTION_SEND intent; the
                // intent is only built when both the playlist and the item exist, and each missing
                // piece gets its own toast.
                if (!shareAllowed) break;
                Intent shareIntent = null;

                if (playlist!=null)
                {
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem!=null)
                    {
                        String description = describeTrack(playlistItem);

                        // describeTrack gives "" for an item with neither title nor uri.
                        if (description.length()==0)
                        {
                            description = getString(R.string.listening_to, AppLabels.getLabel(this, artResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent!=null)
                {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }

            case MENU_TRACK_INFO:
            {
                // The item is stored in gettingTrackInfo before showDialog, because
                // onPrepareDialog for the progress dialog reads that field to choose and start the
                // lookup; setting it afterwards would leave the dialog with nothing to query.
                if (playlist==null) break;
                final AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem==null) break;
                final boolean streamed = playlistItem.source.isLiveStream();
                gettingTrackInfo = playlistItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            }

            case MENU_PLAY_IMMEDIATELY:
            {
                if (playlist==null) break;
                final AudioItem item1 = playlist.getItem(position);
                // Live streams and items that cannot be cached are left alone, since this action
                // downloads the file first and plays it afterwards.
                if (item1==null || !item1.isCacheable() || item1.source.isLiveStream()) break;

                // The track can be cached and is not live: download it, then play it.
                final int intentRequestCode = IdGenerator.next();
                // The play intent is handed to the cache service, which starts it after downloading.
                final Playlist playlist1 = playlist;
                final String trackTitle = item1.title;
                // The play intent names the track by position, the playlist by id and the playlist
                // manager's action prefix, plus the title when there is one. Wrapped as a
                // PendingIntent, it is handed to the cache service to fire once the download ends.
                final Intent playIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                if (playlist1!=null) playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", playlist1.id);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX", Audio51172_PlaylistManager.getActionPrefix());
                if (trackTitle!=null && !trackTitle.isEmpty())
                {
                    playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", trackTitle);
                }
                // Intent for loading the playlist through the PlaylistManager service before playing.
                final Intent loadPlaylistIntent = Audio51172_PlaylistManager.createLoadIntent(this, "Audio51172_playlist.json");
                // Fresh request codes from IdGenerator keep each PendingIntent distinct; with
                // flags 0, a PendingIntent matching an earlier one by request code and intent
                // would be returned with the earlier extras, such as another track's index.
                final PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                final PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);

                if (pendingPlayIntent!=null)
                {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // autoplay on carries the same pending play intent and starts the cache
                    // service.
                    if (cacheService!=null)
                    {
                        cacheService.startDownload(item1.uri, false, true, pendingPlayIntent);
                    }
                    else
                    {
                        final Intent downloadIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(downloadIntent);
                    }
                }
                else
                {
                    // Without a pending play intent nothing is downloaded; the toast reports it
                    // and the event still counts as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                final String eventName = getEventName();
                final String eventValue = getActivityTitleForAnalytics();
                return true;
            }

            case MENU_CACHE:
            {
                // Plain caching applies the same rules as play-immediately, cacheable and not
                // live, but asks for no autoplay.
                if (playlist!=null)
                {
                    final AudioItem playlistItem = playlist.getItem(position);

                    if (playlistItem!=null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream())
                    {
                        if (cacheService!=null)
                        {
                            cacheService.downloadFile(playlistItem.uri);
                            return true;
                        }

                        final Intent downloadIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", playlistItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_CANCEL:
            {
                // Cancelling needs the bound cache service; unlike caching and deleting, there is
                // no intent to fall back on, so the action is dropped when the service is not
                // bound.
                if (playlist==null || cacheService==null) break;
                final AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem!=null)
                {
                    cacheService.cancelDownload(playlistItem.uri);
                    return true;
                }
                break;
            }

            case MENU_PLAY_SELECTED:
            case MENU_PLAY:
            {
                playTrack(position);
                final String eventName = getEventName();
                final String eventValue = getActivityTitleForAnalytics();
                return true;
            }

            case MENU_PAUSE:
            {
                // Pause and stop act only on the row that is the service's current track in this
                // same playlist; on any other row they do nothing. Both reset the service's
                // startIndex to 0 and turn its autostart off before the intent is sent, as
                // playTrack does.
                if (audioService==null || playlist==null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) break;
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case MENU_STOP:
            {
                if (audioService==null || playlist==null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) break;
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case MENU_TRACK_RESET:
            {
                // Resetting a track sets its saved progress to 0. For the track the service is on,
                // playback also seeks to the start; for any other track only the cache service's
                // progress record changes, so that path needs the cache service bound.
                if (audioService==null || playlist==null) break;
                boolean scheduleUiUpdate = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (cacheService!=null)
                    {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                    }
                    scheduleUiUpdate = true;
                }
                else if (cacheService!=null)
                {
                    cacheService.setProgress2(playlist.getUrl(position), 0);
                    scheduleUiUpdate = true;
                }

                // The rows are redrawn so their progress shows the reset. When the list has no
                // adapter the case breaks, which still reports the event as handled.
                if (scheduleUiUpdate)
                {
                    // Update list item icons after setting progress to zero
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case MENU_CACHE_DELETE:
            {
                // Deleting the cached file goes to the bound cache service when there is one;
                // otherwise a DELETE intent starts it with the item's URI.
                if (playlist!=null)
                {
                    final AudioItem playlistItem = playlist.getItem(position);

                    if (playlistItem!=null)
                    {
                        if (cacheService!=null)
                        {
                            cacheService.removeCachedFile(playlistItem.uri);
                            return true;
                        }

                        final Intent deleteIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", playlistItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the playback bar and the list, restores saved state and obtains the playlist. The
     * controls layout is inflated into its stub before the buttons are looked up, since those
     * lookups run right after it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51172_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub!=null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout root with the id its layout gives it;
            // onToolbarSwatchReady later finds the bar by the music_controls id to paint it.
            stub.setInflatedId(View.NO_ID);
            boolean layoutOk = stub.inflate()!=null;
            if (!layoutOk) stub.setVisibility(View.GONE);
        }

        if (playButton==null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null) playButton.setOnClickListener(this);

        if (pauseButton==null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton!=null) pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b!=null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b!=null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b!=null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b!=null) b.setOnClickListener(this);

        // The layout must contain the list; playlistView is used without a null check here and in
        // several later methods.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the label resource as not looked up yet.
        if (artResId==-1)
        {
            artResId = AppLabels.getNameResId(this);
        }

        boolean reinitialized = false;

        // reinitialized becomes true when the track-info dialog was showing or a lookup was in
        // progress, and it makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState!=null)
        {
            reinitialized = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reinitialized;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo!=null) reinitialized = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restore status text if set
            if (statusText!=null)
            {
                // Restoring the title goes through setTrackTitle, which also writes statusText
                // back.
                setTrackTitle(statusText);
            }

            // Wait until Action Bar is ready before setting this.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto-play track, if any
        final Intent intent = getIntent();

        if (intent!=null)
        {
            // AutoPlayTrack is a track position from the starting intent, -1 meaning none; it is
            // handled by onServiceConnected or refreshPlaylistView, whichever first finds both the
            // playlist and the service available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle the playlist is obtained now; when it is busy, its
        // result arrives later by broadcast.
        if (!Audio51172_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51172_track_types, R.array.Audio51172_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, so a saved playlist file up to 24
                // hours old may be used; after recreation with the track-info dialog open or a
                // lookup running, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !reinitialized ? 86400000L : 0L);
            }
            else
            {
                // A playlist that is not expandable is built at once from the four parallel
                // resource arrays of files, titles, descriptions and types, with the stored
                // shuffle and repeat modes and the class name as id, then shown.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio51172/playlist_410369_341420_51172";
                final Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio51172_track_files, R.array.Audio51172_track_titles, R.array.Audio51172_track_descriptions, R.array.Audio51172_track_types);

                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();

                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        else // Loading or expanding
        {
            // needRefreshAction is only worked out on a fresh start; after recreation the restored
            // values stand.
            if (savedInstanceState==null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51172_track_types, R.array.Audio51172_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation runs before the options menu exists, so here it only sets
            // refreshAnimating and onCreateOptionsMenu starts the animation.
            if (Audio51172_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display!=null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to derive the colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its content view in
     * trackInfoView for onPrepareDialog to fill; the progress dialog can cancel the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so it is neither saved as showing nor filled again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface arg0)
                    {
                        // Cancelling only acts while a lookup task exists: the task is stopped,
                        // the item cleared and the dialog removed, so the next showDialog builds a
                        // new one instead of reusing the cached instance.
                        if (pendingTask!=null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return result;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Builds the action bar menu. Share is forced into the action bar when enabled and removed
     * otherwise; refresh is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item!=null)
            {
                // Force Share item into Action Bar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item!=null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh menu item if no refresh action is needed.
        if (needRefreshAction)
        {
            // The refresh item is kept in refreshMenuItem so startRefreshAnimation and
            // stopRefreshAnimation can expand and collapse its action view; an animation requested
            // before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        }
        else
        {
            // Without a refresh action the reference is cleared, so the animation helpers only
            // toggle their flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a metadata lookup still running and drops the service reference; unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask!=null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the base class also gets the item; the two shuffle entries leave it
     * false, so they also reach the base class after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // True if we handled the menu otherwise false.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Not currently supported.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position and playback state are saved before the expansion replaces the
                // playlist, so refreshPlaylistView can scroll back to the same row when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                final String eventName = getEventName();
                final String eventValue = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                // Share text prefers what the service is playing: the listening-to text with its
                // title, unless that title is empty or the no-track text, plus the item's URI when
                // shareable. For example, a title "Song" with a shareable URI gives the
                // listening-to text for "Song", a space and the URI. Without a service track the
                // playlist's current item is described, and when all is empty the app label is
                // named.
                String title = "";

                if (audioService!=null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getTrackTitle();

                    if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem!=null && currentItem.isShareable())
                    {
                        if (title.length()>0) title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1)
                {
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length()==0)
                {
                    title = getString(R.string.listening_to, AppLabels.getLabel(this, artResId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                // Stop counts as handled even when no service is connected.
                if (audioService!=null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Each time the activity leaves the foreground, the visible list position and the playlist's
     * player state and current track are saved, and retainingInstance is reset.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog, also when it is shown again after recreation.
     * For the track-info dialog it fills the text fields; for the progress dialog it starts the
     * metadata lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id==DIALOG_TRACK_INFO)
        {
            // An early return leaves the dialog as last filled when the flag was cleared or the
            // view was never built.
            if (!showingTrackInfo || trackInfoView==null) return;
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title shows the no-title text instead.
            if (title!=null) title.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional section has a heading, a divider line and a text; all three are shown
            // with the value, or all hidden when the value is null or empty. Album, year, stream
            // status and description below follow the same pattern.
            if (trackInfoArtist!=null && trackInfoArtist.length()>0)
            {
                if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
                if (artistText!=null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
                if (artistLine!=null) artistLine.setVisibility(View.GONE);
                if (artistText!=null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum!=null && trackInfoAlbum.length()>0)
            {
                if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
                if (albumText!=null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
                if (albumLine!=null) albumLine.setVisibility(View.GONE);
                if (albumText!=null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear!=null && trackInfoYear.length()>0)
            {
                if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
                if (yearText!=null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
                if (yearLine!=null) yearLine.setVisibility(View.GONE);
                if (yearText!=null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
            {
                if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText!=null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription!=null && trackInfoDescription.length()>0)
            {
                if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText!=null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Only the description section restores the saved scroll offset; the scroll is
                    // posted so it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView!=null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText!=null) descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id==DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses the lookup by item kind: live streams go to TrackInfoLoader, bundled assets
            // to LocalMetadataTask reading the asset file, and anything else to MetadataFetchTask
            // with the URI. Each path records its task in pendingTask so it can be cancelled.
            final AudioItem itemToQuery = gettingTrackInfo;

            if (itemToQuery!=null)
            {
                if (itemToQuery.source.isLiveStream())
                {
                    // A stream whose last lookup came back empty is not queried again, and the
                    // dialog goes straight to empty info. Example: after an empty reply for URI
                    // s1, lastBadHtml holds s1, so isNewHtml is false for s1 until a lookup for
                    // another stream comes back empty.
                    if (isNewHtml(itemToQuery.uri))
                    {
                        gettingTrackInfo = itemToQuery;
                        final TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo2 trackInfo)
                            {
                                // Comparing by reference with TrackInfo2.empty() detects the empty
                                // reply; that URI is remembered so the next request for it skips
                                // the loader.
                                if (TrackInfo2.empty() == trackInfo)
                                {
                                    lastBadHtml = itemToQuery.uri;
                                }
                                showTrackInfo(itemToQuery, trackInfo);
                            }
                        });
                        // pendingTask is set before execute so the progress dialog's cancel and
                        // onDestroy can stop it.
                        pendingTask = task;
                        task.execute(itemToQuery.uri);
                        return;
                    }

                    showTrackInfo(itemToQuery, TrackInfo2.empty());
                    return;
                }

                gettingTrackInfo = itemToQuery;
                final TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        new Audio51172$17(Audio51172.this, itemToQuery).onTrackInfo(info);
                    }
                };

                // Assets are opened relative to the playlist's folder. Example: folder "music" and
                // URI "a.mp3" give "music/a.mp3"; a null or empty folder uses "a.mp3" as is.
                if (itemToQuery.isAsset())
                {
                    final LocalMetadataTask task = new LocalMetadataTask(callback);
                    pendingTask = task;

                    // The file is in the assets folder
                    try
                    {
                        final String url = itemToQuery.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String filename = folder!=null && !"".equals(folder) ? folder+"/"+url : url;
                        task.execute(getAssets().openFd(filename));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // progress dialog removed; the removal is posted so it runs after this
                        // preparation call has returned.
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler!=null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                final MetadataFetchTask task = new MetadataFetchTask(callback);
                pendingTask = task;
                task.execute(itemToQuery.uri);
                return;
            }

            // Couldn't find item
            if (handler!=null)
            {
                // With no item to query, the progress dialog is removed, again posted to run after
                // preparation returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. Any
     * shuffle mode other than SEQUENTIAL checks the on entry; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item!=null)
        {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu!=null)
            {
                final MenuItem mi = subMenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (mi!=null) mi.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem!=null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu!=null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem menuItem = subMenu.findItem(id);

                if (menuItem!=null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the stopped state re-syncs an expandable playlist with the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the file if it is under a day old,
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio51172_PlaylistManager.readStatus(this);
            if (playlistStatus==PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus==PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * retainingInstance is set when the activity hands over state across a configuration change
     * and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects to playback each time the activity becomes visible: reads the player type, binds
     * the service once and registers the three local receivers. updateControls runs at the end so
     * the bar reflects the current service state before onServiceConnected runs.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBound and bindPending together keep bindService from being called twice; onStop
        // clears both after unbinding.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The bind intent uses the START action with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver==null)
        {
            // Receivers are registered with LocalBroadcastManager, so they only get broadcasts
            // sent inside this app, and each is created only after onStop has cleared the previous
            // one.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver!=null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver==null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver!=null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver==null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver!=null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart: the playlist is written back unless the manager is already saving or
     * expanding it, the cache sync task is stopped, the service is unbound and the receivers are
     * removed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio51172_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile(); // Save any changes
        }

        if (cacheTask!=null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService has already been called
        // for it.
        if (serviceBound || bindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver!=null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again; clearing seekBar also ends
        // the progress loop, which only reposts itself while seekBar is set.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch gave no primary color, and the bar background is then left alone.
     * accentColor is passed on to applyTheme, where -1 again means deriving from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor!=-1)
        {
            toolbarColor = primaryColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout!=null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region FieldsAndConstants

    private static boolean enabled = true;
    /**
     * Shared helper whose isReachable answer decides isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    // Request code for the system screen that grants the write-settings permission
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    static final int MENU_RINGTONE = 1;
    /**
     * The three sound groups, ringtone above and notification and alarm here, also serve as
     * permission request codes, which onRequestPermissionsResult maps back to sound types.
     */
    static final int MENU_NOTIFICATION = 2;
    static final int MENU_ALARM = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;
    static final int MENU_PLAY_IMMEDIATELY = 11;
    static final int MENU_CACHE = 12;
    static final int MENU_CANCEL = 13;
    static final int MENU_PLAY_SELECTED = 14;
    static final int MENU_PLAY = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_TRACK_RESET = 18;
    static final int MENU_CACHE_DELETE = 19;

    private int toolbarColor;
    /**
     * The text last put in the title view, kept even when the view is missing; it is saved across
     * recreation and compared with the no-track text to decide whether to replace the title.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared only in onDestroy; most methods check it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; the context-menu actions fall back to intents while it
     * is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Contents of the track-info dialog, written by fillTrackInfo, shown by onPrepareDialog and
     * saved in the instance state; a null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being looked up, set before the progress dialog is shown and
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, if any, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;

    /**
     * The URI of the last live stream whose lookup returned empty info; isNewHtml compares against
     * it to skip a repeat query. It is written from the loader's listener and declared volatile.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays call for expansion; the playlist then goes through the
     * playlist manager and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are available;
     * cleared once honoured.
     */
    private boolean autoPlayPending;

    // Indicates whether the instance is being retained across a configuration change
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null while the menu is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to start the refresh animation, made while refreshMenuItem was null.
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu keeps a refresh entry; it is set only from playlistExpandable or from saved
     * state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing; it gates onPrepareDialog and is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private LoadCallbacks cacheConnection;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app label used in share text; -1 until onCreate resolves it.
     */
    int artResId = -1;

    /**
     * The sound request waiting on a permission step, as menu group and track position, each -1
     * when nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindPending is true from a bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context-menu actions; each is checked when the menu is built and again when
     * an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so Runnables posted to it run there;
     * showTrackInfo and the dialog-removal paths rely on this.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Connection used for the playback service bound in onStart and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service instance from the binder, updates the bar and starts the blinking time
        // if this playlist is paused. The two playlists are then reconciled and any requested
        // auto-play is started.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Connected to the background playback service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService!=null && isPlayingThisPlaylist() && audioService.getPlayerState()==AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Play the selected track if requested from another activity, otherwise
            // set up the playlist if there is none in the AudioService.
            if (playlist!=null && audioService!=null)
            {
                final Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list that is the same playlist replaces the local one, so
                // the activity and the service share one object and its current index. A service
                // with no list or an empty one receives the local playlist. A different non-empty
                // list is left playing untouched.
                if (serviceList!=null && serviceList.size()!=0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter!=null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play a track, if set
                if (autoPlayTrack>=0)
                {
                    // A track named by the starting intent wins over the plain auto-play request;
                    // both are cleared once used.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Connected to the background cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The cache service is stored first, then switchFile runs before mergeFile on every
            // connection.
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio51172_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the visibility of the current time view
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible and then flips it, so the current-time text
            // alternates: false hides it, the next tick shows it, and so on. showBlinkView stops
            // the timer and leaves the text visible.
            if (currentTimeView!=null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text once a second while the service plays. It reposts itself
     * only while playing and while seekBar is set, so it stops on pause or after onStop clears
     * seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int currSongPos;

            if (audioService!=null)
            {
                if (seekBar!=null)
                {
                    currSongPos = audioService.getPosition();
                    if (currSongPos!=-1)
                    {
                        seekBar.setProgress(currSongPos);
                        setCurrentTimeText(TimeFormatter.format(currSongPos));
                    }
                    else
                    {
                        seekBar.setProgress(currSongPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //endregion

    //region ViewHelpers
    private void applyTheme(int fixedAccentColor)
    {
        // With -1, primaryColor becomes the contrast color of the toolbar style when the theme
        // defines a toolbar theme, and keeps its previous value otherwise; any other argument is
        // used as the primary color directly.
        if (fixedAccentColor==-1)
        {
            // colorPrimaryDark is in toolbar theme in themes
            final int toolbarThemeFlag = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeFlag!=0)
            {
                fixedAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarStyle(this, toolbarThemeFlag));
                primaryColor = fixedAccentColor;
            }
        }
        else
        {
            primaryColor = fixedAccentColor;
        }

        // accentColor starts equal to primaryColor and is replaced by the toolbar style's
        // secondary color when a toolbar theme exists. Transport buttons and time and title texts
        // take primaryColor; the shuffle and repeat indicators take accentColor until their mode
        // icons repaint them.
        accentColor = primaryColor;

        final int toolbarThemeFlag = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeFlag!=0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, toolbarThemeFlag), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView!=null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView!=null) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView!=null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView!=null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView!=null) textView.setTextColor(primaryColor);
    }

    /**
     * The view is looked up on first use and cached; while it cannot be found the call does
     * nothing.
     */
    private void setCurrentTimeText(final String s)
    {
        if (currentTimeView==null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView!=null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(final String s)
    {
        if (totalTimeView==null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView!=null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no-track
     * checks elsewhere still see the latest title.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView==null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView!=null)
        {
            trackTitleView.setText(title);
        }
    }

    // Stops blinking and leaves the current time visible
    private void showBlinkView()
    {
        // Does nothing while the time view has not been looked up yet.
        if (blinkTimer==null || currentTimeView==null) return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlinking()
    {
        if (blinkTimer!=null) blinkTimer.start();
    }

    private void resetSeekBar()
    {
        if (seekBar==null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar!=null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while this activity's playlist is playing, the play button
     * otherwise. Example: the service plays another playlist with isPlaying true, so show is false
     * and play stays visible.
     */
    private void updatePlayButtons(final boolean isPlaying)
    {
        final boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton==null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton!=null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton!=null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * stores the mode and optionally toasts. A null or empty msg shows no toast, which the menu
     * entries rely on.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String msg)
    {
        // Save in playlist if available
        if (playlist!=null)
        {
            playlist.shuffleMode = shuffleMode;

            // Shuffle now if we're set to shuffle.
            if (shuffleMode==Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        final Playlist serviceList = audioService!=null ? audioService.getPlaylist() : null;

        if (serviceList!=null)
        {
            serviceList.shuffleMode = shuffleMode;

            // Shuffle the service's list too, unless it was already shuffled above
            if (shuffleMode==Playlist.ShuffleMode.SHUFFLE && (playlist==null || !serviceList.hasSameOrder(playlist)))
            {
                serviceList.shuffle();
            }
        }

        // Set up display to reflect shuffle mode
        updateShuffleIcon(shuffleMode);

        // Persist the shuffle mode
        final SharedPreferences prefs = getPrefs();

        if (prefs!=null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor!=null)
            {
                // Stored as the enum name, which getShuffleMode turns back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg!=null && msg.length()>0)
            showToast(msg);
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it with accentColor; SHUFFLE keeps the
     * current image and tints it with primaryColor, so on and off differ by color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b!=null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setPlaylistMode for repeat: service first, then local playlist, icon, stored
     * preference under REPEAT_MODE and an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg)
    {
        if (audioService!=null) audioService.setRepeatMode(repeatMode);
        if (playlist!=null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Persist the repeat mode
        final SharedPreferences prefs = getPrefs();

        if (prefs!=null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor!=null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg!=null && msg.length()>0)
            showToast(msg);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
     * tinted with accentColor and the other two with primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView b = (ImageView) findViewById(R.id.indicator_repeat);

        if (b!=null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    //endregion

    //region Helpers

    private boolean isPlayingThisPlaylist()
    {
        // The test most service-facing code rests on: true only with a connected service, a local
        // playlist, and a service playlist that isSameAs it.
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE means
     * no telephony.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm==null)
        {
            return true;
        }

        return tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and the
     * callers here pass only the three supported types.
     */
    private String getSoundTypeName(final int soundType)
    {
        int resId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: "+soundType);
            }
        }

        return getString(resId);
    }

    /**
     * Builds share text for an item, wrapped in the listening-to text, or returns "" when the item
     * is null or has neither title nor URI.
     */
    private String describeTrack(final AudioItem playlistItem)
    {
        String description = "";

        if (playlistItem!=null)
        {
            String title = playlistItem.title;

            // An item with a title becomes "title (artist, album, year)", listing only the parts
            // present. For example, "Song", "Ann" and "Live" give "Song (Ann, Live)". A track from
            // the web (not a bundled asset) also gets its URL appended.
            if (title!=null && title.length()>0)
            {
                final String artist = playlistItem.artist;
                final String album = playlistItem.album;
                final String year = playlistItem.year;

                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasYear = year!=null && year.length()>0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", "+album;
                            if (hasYear) title += ", "+year;
                        }
                        else if (hasYear)
                        {
                            title += ", "+year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear) title += ", "+year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is added only in the titled branch, after the bracketed details.
                if (playlistItem.isShareable())
                {
                    if (title.length()>0) title += " ";
                    title += playlistItem.uri;
                }

                description = title;
            }
            else
            {
                // Without a title, the URL alone is used. With neither, the result is empty.
                title = playlistItem.uri;

                if (title!=null && title.length()>0)
                {
                    description = playlistItem.uri;
                }
            }
        }

        // Wrapping happens only for non-empty text, so callers can test for length 0 and fall back
        // to other text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * The named preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences that savePlaybackState and refreshPlaylistView use for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev471643.app445411.AudioActivity", Context.MODE_PRIVATE);
    }

    // Load preferred shuffle and repeat modes from preferences. If none, use the playlist's,
    // then the AudioService's, then the default.

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // First try preferences
        final SharedPreferences prefs = getPrefs();
        // With preferences present, valueOf either returns a mode or throws for an unknown stored
        // name, so the fallbacks below only run when getPrefs returns null. With no stored value
        // the default is SEQUENTIAL.
        if (prefs!=null) result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result==null)
        {
            if (playlist!=null) result = playlist.shuffleMode;
            else if (audioService!=null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // First try preferences
        final SharedPreferences prefs = getPrefs();
        // Same as getShuffleMode, with OFF as the default.
        if (prefs!=null) result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (result==null)
        {
            if (playlist!=null) result = playlist.repeatMode;
            else if (audioService!=null) result = audioService.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Saves the first fully visible row, 0 when none is, with the playlist's player state name and
     * current index, in the activity-private preferences; refreshPlaylistView scrolls back to that
     * row. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        int firstVisibleIndex;

        if (layoutManager!=null)
        {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex==RecyclerView.NO_POSITION) firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs!=null)
            {
                SharedPreferences.Editor e = prefs.edit();

                if (e!=null)
                {
                    e.putInt("listIndex", firstVisibleIndex);

                    if (playlist!=null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshAnimating for onCreateOptionsMenu. Example: called from onCreate while the manager
     * expands, it only sets the flag.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem!=null)
        {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem!=null)
        {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
     */
    private void showToast(final String message)
    {
        if (message!=null && message.length()>0)
        {
            if (toast==null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast!=null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Call this after acquiring the playlist
    private void refreshPlaylistView()
    {
        // Creates the adapter on the first call, with this activity as its listeners, and later
        // only swaps the playlist; then scrolls to the saved row. Pending auto-play is honoured
        // only when the service is preparing or is paused on a different playlist.
        if (playlistView==null)
        {
            return;
        }
        else if (playlistView.getAdapter()==null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51172));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter!=null) adapter.setPlaylist(playlist);
        }

        // Scroll the list to remembered location
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs!=null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager!=null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist!=null && audioService!=null)
        {
            // autoPlayTrack is cleared even when the condition above does not play it, so an
            // intent's track is tried once here.
            if (autoPlayTrack>=0)
            {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending there is no flag to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The playlist reaches the manager through setSharedPlaylist, not the intent, so it must be
     * stored before startService; the intent only names the file.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.SAVE", null, this, Audio51172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51172_playlist.json");
        Audio51172_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full rebuild in the playlist manager: a playlist built from an expander carrying
     * only the name, modes and id is shared, the intent names the four track resource arrays and
     * the file, and the manager saves after expanding. PLAYLIST_EXPANDED or an expansion error
     * later stops the animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51172_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio51172/playlist_410369_341420_51172";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio51172_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51172_track_files);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51172_track_titles);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51172_track_descriptions);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51172_track_types);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51172_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file; maxAge is in milliseconds. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.LOAD", null, this, Audio51172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51172_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * name; a null or empty name gives false.
     */
    private boolean isCachedFile(final String fileName)
    {
        return cacheService!=null && fileName!=null && fileName.length()>0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the AudioService, keeping its current track if possible
    private void syncPlaylistWithService(final Playlist loadedList)
    {
        // At both call sites loadedList is already the activity's playlist.
        if (audioService!=null && loadedList!=null)
        {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList!=null)
            {
                Playlist.refresh();

                // When the service's list does not match the one just loaded but is the same
                // playlist, the service's current track is carried over to the loaded list.
                if (!serviceList.matches(playlist))
                {
                    // A different playlist in the service is left alone: the method returns before
                    // handing over the loaded list.
                    if (!serviceList.isSameAs(loadedList)) return;

                    int index = serviceList.getCurrentIndex();

                    // The service's index is kept only if it still names the item being played;
                    // otherwise that item is looked up in the loaded list, first as an item and
                    // then by URI. Example: the playing track sits at 3 in the old list and at 5
                    // in the loaded one, so index becomes 5; if it is not found, index is -1 and
                    // the current index is not set.
                    if (index==-1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem!=null)
                        {
                            index = loadedList.indexOf(currentItem);
                            if (index==-1) index = loadedList.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loadedList.isValidIndex(index)) loadedList.setCurrentIndex(index);
                }

                // The loaded list takes over the service's player state.
                loadedList.playerState = audioService.getPlayerState();
            }

            // Reached unless the service held a different playlist; the loaded list then becomes
            // the service's.
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Second permission step: writing the sound needs external storage. Without it, either a
     * rationale dialog leads to the request or the request is made at once, with the menu group as
     * request code, and onRequestPermissionsResult resumes from there. With it granted, setSound
     * runs now and the pending request is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode at click time;
                                // the negative button and a cancel drop the pending request
                                // instead.
                                ActivityCompat.requestPermissions(Audio51172.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode)
        {
            case MENU_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step: after confirmation the system write-settings screen opens for this
     * app's package, and onActivityResult continues when it returns. Declining or cancelling
     * clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows its own toast. Passing all checks starts SetRingtoneService with the item, the
     * playlist folder and the sound type; its outcome arrives at SetRingtoneReceiver.
     */
    private void setSound(final int position, final int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist!=null)
            {
                // An invalid position yields null here and the could-not-get-item toast.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item!=null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType==RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the playlist's current index first, so the index changes even when nothing can be
     * played. Playback starts only when the adapter has an item at the position and the service is
     * connected; the service then gets this playlist and a PLAY intent for the position.
     */
    private void playTrack(final int position)
    {
        if (playlist!=null) playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if ((adapter!=null ? (AudioItem) adapter.getItem(position) : null)!=null && audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so updateControls looks it up again and replaces the title
            // with the service's.
            trackTitleView = null;

            // When not bound, the play intent is reused to bind again, and the bar waits for
            // onServiceConnected instead of updating now.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    // Tells whether url differs from the last bad URL
    private boolean isNewHtml(final String url)
    {
        // True for a non-null URI other than lastBadHtml. Example: with lastBadHtml "s1", "s2" is
        // new and "s1" is not; a null URI is never new.
        return url!=null && !url.equals(lastBadHtml);
    }

    /**
     * Turns a stream lookup into dialog text. With real info the title gets two line breaks and
     * the stream's own title, unless that is empty, and the stream section lists status,
     * listeners, peak, maximum and bitrate on separate lines; status 0 reads offline, anything
     * else online. Empty info leaves the plain title and no stream section. Artist, album and year
     * are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        final String shoutcast;

        if (trackInfo!=null && trackInfo!=TrackInfo2.empty())
        {
            final String eol = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length()>0 ? item.title+eol+eol+trackInfo.getStreamTitle() : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(eol)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fields at once and posts all dialog work to the handler, so the dialogs
     * are changed on the activity's own thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        gettingTrackInfo = null;

        if (handler!=null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss "Getting info" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    // A new result opens the description scrolled to the top.
                    trackInfoScrollY = 0;

                    // Display results
                    showingTrackInfo = true;
                    // onPrepareDialog for this dialog returns early unless showingTrackInfo is
                    // true, so the flag is set just before.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the playback bar in line with the service. When the service plays this playlist, the
     * seek bar is enabled with the track duration as its range, position, times and title are
     * filled in, the once-a-second updater starts if playing, and a seek listener is installed.
     * Otherwise the bar is reset to a disabled, empty state with the no-track title and the rows
     * redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Enable seekbar only if this activity's playlist is the one being played
        if (seekBar!=null)
        {
            if (audioService!=null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not cached yet or
                    // the current text is missing or the no-track text, so a now-playing text from
                    // a broadcast is not overwritten.
                    if (trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    final int seekPos = audioService.getPosition();
                    if (seekPos!=-1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(totalTime!=-1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
                    {
                        // Only drags by the user seek; setProgress calls from this code arrive
                        // with fromUser false. The service seeks only while this playlist is still
                        // the one playing, though the time text follows the drag either way.
                        if (fromUser && audioService!=null)
                        {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showBlinkView();
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter!=null) adapter.notifyDataSetChanged();
        }
    }
    //endregion

    //region InnerClasses

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the local
     * one with the stored modes, is synced with the service, shown, and handed to the service when
     * the service was on the old playlist or had none. A missing file starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local playlist is replaced, because it compares the
                // service's list with the old one.
                final boolean playingThisList = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio51172_PlaylistManager.getSharedPlaylist();

                if (loaded!=null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is written straight back to the file with its current
                    // modes.
                    savePlaylistFile();
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService!=null && isPlayingThisPlaylist() && audioService.getPlayerState()==AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playingThisList = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio51172_PlaylistManager.getSharedPlaylist();

                if (loaded!=null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager's shared playlist is null.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus, since valueOf throws for any other
                // name; only an expansion error has an effect here.
                String statusName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");

                if (statusName!=null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts into the playback bar. Because every broadcast is dropped
     * unless the service plays this activity's playlist, a screen for another playlist keeps its
     * idle bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore if we're not playing this playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
                intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.PlayerState name. valueOf throws on null or
                // an unknown name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing shows the service title, the pause button and a zeroed position;
                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no-track text; Playing refreshes everything through updateControls; Paused
                    // shows play and starts the blinking time.
                    case Preparing:
                    {
                        if (audioService!=null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        showBlinkView();

                        if (seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayButtons(false);
                        showBlinkView();
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updateControls();
                        updatePlayButtons(true);
                        showBlinkView();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after any state change so they reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar!=null)
                {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text. A non-empty text while the service is
                // stopped blanks the title when something other than the no-track text is shown;
                // for example, a stopped service sending "Song" while the title reads "Old song"
                // leaves the title empty.
                if (nowPlayingText==null || nowPlayingText.length()==0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService!=null && audioService.getPlayerState()==AudioService.PlayerState.Stopped)
                    {
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                if (errorMessage!=null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback, off the main thread, and reports whether any row needs redrawing. All access
     * goes through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio51172 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            final Playlist list = activity.playlist;
            boolean wantRefresh = false;

            if (list!=null && activity.cacheService!=null)
            {
                final boolean keepFiles = CacheSettings.isCacheEnabled();
                final boolean download = CacheSettings.isAutoDownloadEnabled();

                // With a service connected the loop also updates playing states; without one it
                // only corrects the downloaded flags.
                if (activity.audioService!=null)
                {
                    final boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();

                    for (int i = 0; i<playlistSize && !isCancelled(); i++)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem!=null)
                        {
                            final String url = playlistItem.uri;
                            final boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone. A record in state DOWNLOADED without the flag
                                // is either marked, when caching is on and the file exists, or
                                // reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepFiles && activity.isCachedFile(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        wantRefresh = true;
                                    }
                                }
                                else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    wantRefresh = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items that can be cached and are
                                // not live are downloaded; otherwise a PLAYING or STREAMING state
                                // on an item that is not the one being played becomes STOPPED.
                                if (download && state==CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    wantRefresh = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING or PLAYING while
                            // the service plays it and PAUSED when paused; in any other player
                            // state continue skips both the status change and the refresh flag.
                            if (playingThisList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused()) continue;
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }

                                wantRefresh = true;
                            }
                        }
                    }
                }
                else // AudioService not bound
                {
                    final int playlistSize = activity.playlist.size();

                    for (int i = 0; i<playlistSize && !isCancelled(); i++)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem!=null)
                        {
                            final String url = playlistItem.uri;

                            if (activity.cacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Same flag checks as with a service; continue skips records that
                                // need no change, so only changed records set wantRefresh.
                                if (cacheItem.downloaded)
                                {
                                    if (keepFiles && activity.isCachedFile(cacheItem.filePath)) continue;
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED) continue;

                                    if (keepFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                wantRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist!=null)
            {
                AudioCacheService svc = activity.cacheService;
            }

            return new Boolean(wantRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object arg)
        {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            Boolean result = (Boolean) arg;

            if (!isCancelled() && result.booleanValue() && activity.playlistView!=null)
            {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    //endregion
}
