package com.mivorio.dev546104.app964280;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. A screen binds to it (the START intent), hands it its playlist and sends
 * the play, pause, stop, previous and next actions; the service plays the tracks with MediaPlayer
 * and tells the screens what happens through local broadcasts. A foreground notification shows
 * while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE_ = "com.mivorio.dev546104.app964280.";
    private static final String ACTION_PLAY = PACKAGE_ + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_ + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_ + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_ + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_ + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, or null while none runs.
     */
    static AudioService instance;

    /**
     * The track index a play request starts at once the playlist it waits for has been loaded
     * (see setAutoPlay). Screens reset it to 0 whenever they hand over a playlist or send a command.
     */
    public int resumePosition;

    Playlist playlist;
    private String awaitedPlaylistId;
    private boolean autoPlay;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a manager's worker thread with the expanded playlist, which is taken over as a
     * loaded one is, with the shuffle and repeat modes of the copy the service plays.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        final AudioService service = instance;
        final Playlist playing = service != null ? service.playlist : null;
        if (expanded != null && expanded.isSamePlaylist(playing)) {
            expanded.shuffleMode = playing.shuffleMode;
            expanded.repeatMode = playing.repeatMode;
        }
        onPlaylistLoaded(expanded);
    }

    /**
     * Called on a manager's worker thread: the running service's playlist is replaced by the given
     * one when both are the same playlist, with the service's current track made current in it. A
     * playlist a play request waits for is taken over too, and its track is played on the main
     * thread unless autoplay was turned off meanwhile.
     */
    static void onPlaylistLoaded(Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            synchronized (Playlist.getLock()) {
                if (newPlaylist.isSamePlaylist(service.playlist)) {
                    int index = newPlaylist.indexOf(service.currentItem);
                    if (index != -1) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    service.playlist = newPlaylist;
                } else if (service.autoPlay && newPlaylist.id != null && newPlaylist.id.equals(service.awaitedPlaylistId)) {
                    service.playlist = newPlaylist;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (service.autoPlay) {
                                service.autoPlay = false;
                                service.play(service.resumePosition);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PACKAGE_ + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(PACKAGE_ + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PACKAGE_ + "extra.PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A request for a playlist the service does not hold (a download finished after
                // its screen was left): the manager loads it, and onPlaylistLoaded plays it.
                awaitedPlaylistId = playlistId;
                resumePosition = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index; the paused track itself resumes where it was paused.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) {
            return;
        }
        AudioItem item = list.getItem(index);
        list.setCurrentIndex(index);
        if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player.reset();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PACKAGE_ + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE_ + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PACKAGE_ + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(list.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(AudioCacheMap.getSource(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Keeps the playlist's state in step, tells the screens and holds the foreground notification
     * while a track plays.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PACKAGE_ + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE_ + "extra.STATE", newState.name())
                .putExtra(PACKAGE_ + "extra.PLAYER_TYPE", 0));
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * One repeated track plays again; otherwise the next one plays, and at the end of the list
     * playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list == null) {
            // A screen that holds no playlist handed over null: playback ends with the current track.
            stop();
            return;
        }
        if (list.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            if (list.isLastInPlayOrder() && list.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                stop();
                return;
            }
            list.next(Playlist.AdvanceReason.MANUAL);
        }
        play(list.getCurrentIndex());
    }

    /**
     * Stops and reports the track that could not be prepared or played.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcast(new Intent(PACKAGE_ + "broadcast.ERROR")
                .putExtra(PACKAGE_ + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(PACKAGE_ + "broadcast.POSITION_CHANGED")
                .putExtra(PACKAGE_ + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        synchronized (Playlist.getLock()) {
            playlist = newPlaylist;
        }
    }

    /**
     * The track last started, which the playlist's current index may no longer point at.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Turns a play request that waits for its playlist to be loaded on or off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Playing, or preparing to play.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A prepared track is in the player (playing or paused), so position and duration are known.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
