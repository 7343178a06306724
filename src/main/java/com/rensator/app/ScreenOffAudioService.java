/*
 * Plays a list of audio clips in an Android foreground service so playback continues with the
 * screen off. Start intents build a clip list, either from JSON or from one URI, along with a mode
 * and a per-clip repeat count. The start, pause, resume, seek, skip and stop paths post their
 * player work to one worker HandlerThread, so MediaPlayer calls run in request order on a single
 * thread. loadClip resets the player, sets the source and prepares it asynchronously; onPrepared
 * seeks and starts, while natural completion or the progress poll reaching a clip's end bound
 * calls onClipFinished, which replays the clip or advances according to the mode. MediaSession
 * callbacks and the notification's stop button reuse the same methods, and state and progress are
 * pushed through ScreenOffPlaybackPlugin.sendEvent. A partial wake lock is held while playing and
 * released on pause, end or stop.
 */
package com.rensator.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 息屏模式下的前台音频播放服务（Android 原生实现）。
 *
 * <p>接收 JS 端下发的"播放片段列表 + 起始位置 + 模式"，使用 {@link MediaPlayer} 在后台工作线程播放；
 * 播放期间挂前台通知 + {@link MediaSession}，锁屏 / 息屏后系统可见、系统会话可控；
 * 片段播完后按"顺序 / 单句循环 / 合集循环 / 视频循环"决定下一段。
 * 播放状态与进度通过 {@link ScreenOffPlaybackPlugin#sendEvent} 回传 JS。</p>
 */
public class ScreenOffAudioService extends Service {

    private static final String TAG = "ScreenOffAudioSvc";
    /**
     * Notification channel id for Android O and later; onCreate creates the channel and
     * buildNotification passes the same id to the builder.
     */
    private static final String CHANNEL_ID = "screenoff_audio";
    /**
     * One id is shared by startForeground and every later notify call, so each update replaces the
     * foreground notification instead of adding another.
     */
    private static final int NOTIF_ID = 1;

    // ---- 播放模式 ----
    public static final int MODE_NORMAL = 0;
    /**
     * Modes arrive as the EXTRA_MODE int and are read only when advanceClip runs past the last
     * clip: collection and video loop wrap to index 0, sentence loop returns to the start index,
     * and normal or any unknown value pauses with an ended state.
     */
    public static final int MODE_SENTENCE_LOOP = 1;
    public static final int MODE_COLLECTION_LOOP = 2;
    public static final int MODE_VIDEO_LOOP = 3;

    // ---- Intent Action ----
    public static final String ACTION_START = "com.rensator.app.action.START";
    /**
     * onStartCommand matches each action with equals; an unknown action does nothing and the
     * service still returns START_STICKY.
     */
    public static final String ACTION_PAUSE = "com.rensator.app.action.PAUSE";
    public static final String ACTION_RESUME = "com.rensator.app.action.RESUME";
    public static final String ACTION_STOP = "com.rensator.app.action.STOP";
    public static final String ACTION_SEEK = "com.rensator.app.action.SEEK";
    public static final String ACTION_META = "com.rensator.app.action.META";

    /**
     * The single-clip extras are read only when ACTION_START carries no non-empty playlist;
     * EXTRA_POS is also read by ACTION_SEEK as milliseconds.
     */
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_POS = "pos";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    /** 为 true 时仅挂前台服务并进入 armed 状态，不加载、不播放。 */
    public static final String EXTRA_PREPARE_ONLY = "prepareOnly";
    /** JSON 数组：每项含 uri / startSec / endSec / title / artist。 */
    public static final String EXTRA_PLAYLIST = "playlist";
    /**
     * startWithPlaylist replaces an out-of-range start index with 0.
     */
    public static final String EXTRA_START_INDEX = "startIndex";
    public static final String EXTRA_MODE = "mode";
    /**
     * Values below 1 become 1, and sentence loop mode ignores this extra.
     */
    public static final String EXTRA_REPEAT_PER_CLIP = "repeatPerClip";

    /**
     * Set in onCreate and cleared by stopPlayback and onDestroy, so getInstance returns null
     * before creation and after a stop.
     */
    private static ScreenOffAudioService sInstance;
    public static ScreenOffAudioService getInstance() { return sInstance; }

    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Created lazily by startProgress and then reused, so removeCallbacks can always target the
     * one pending poll.
     */
    private ProgressRunner progressRunner;
    private NotificationManager notificationManager;
    /**
     * Single looper thread: posted tasks run one at a time in post order, so a pause posted after
     * a load cannot run before that load.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Set only between onPrepared and the next reset or stop; progress polling, seekTo and the
     * reported session position query the player only while it is true.
     */
    private boolean isPrepared = false;
    /**
     * onPrepared checks this flag, so a pause that arrives during async preparation keeps the new
     * clip from starting.
     */
    private boolean isPaused = false;
    /** prepareOnly 启动时置 true：已挂前台通知，但尚未开始播放。 */
    private boolean armed = false;

    // ---- 仅 native 维护的"路由状态"，与 JS 端独立 ----
    private final ArrayList<Clip> playlist = new ArrayList<>();
    /**
     * Index of the clip last loaded; loadClip writes it under the playlist lock, and advanceClip
     * and previousClip read it to pick the neighbouring clip.
     */
    private int clipIndex = 0;
    /** startWithPlaylist 时的初始 clipIndex（用于 sentenceLoop 循环回起点）。 */
    private int originalStartIndex = 0;
    /** 0 normal / 1 sentenceLoop / 2 collectionLoop / 3 videoLoop */
    private int playMode = MODE_NORMAL;
    /** 每个 clip 需播放的遍数（sentenceLoop = 1；其余 = repeatCount）。 */
    private int repeatPerClip = 1;
    /** 当前 clip 已播放次数。 */
    private int playedInCurrentClip = 0;
    /** 当前正在播放的 clip。 */
    private Clip currentClip = null;
    /** 由 ContentResolver 把 content:// 落到 app cache 的临时本地文件，setDataSource 路径里可用它。 */
    private File currentTempFile = null;
    /** prepare 完成后要 seek 到的位置（ms）；暂停时记录当前位置。 */
    private long resumePosMs = 0;

    /**
     * Bounds are in milliseconds in the media's own timeline, so startSec 1.5 and endSec 4.2 give
     * 1500 and 4200; an endMs of 0 means no end bound, and the clip then plays to the media's
     * natural completion.
     */
    private static class Clip {
        String uri;
        long startMs;
        long endMs;
        String title;
        String artist;
        Clip(String uri, long startMs, long endMs, String title, String artist) {
            this.uri = uri;
            this.startMs = startMs;
            this.endMs = endMs;
            this.title = title;
            this.artist = artist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so getInstance returns this service from creation until a stop or
        // destroy.
        sInstance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only a permanent focus loss pauses playback; transient losses and ducking are logged and
        // otherwise ignored, and regaining focus does not resume.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.i(TAG, "onAudioFocusChange=" + focusChange);
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    pausePlayback();
                }
            }
        };
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The worker must exist before any action arrives, because every playback method posts to
        // workerHandler.
        workerThread = new HandlerThread("ScreenOffAudioWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        createNotificationChannel();
        setupMediaSession();
        Log.i(TAG, "Service created");
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; older builders work without one. Low importance
        // keeps the ongoing notification from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                CHANNEL_ID, "后台音频播放", NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            notificationManager.createNotificationChannel(chan);
        }
    }

    private void setupMediaSession() {
        mediaSession = new MediaSession(this, "ScreenOffAudioSession");
        // The flags request media buttons and transport controls; each callback below forwards to
        // the same method the matching intent uses.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                Log.i(TAG, "MediaSession onPlay");
                resumePlayback();
            }
            @Override public void onPause() {
                Log.i(TAG, "MediaSession onPause");
                pausePlayback();
            }
            // Session seek positions are longs; they are narrowed to int milliseconds here and
            // clamped to the clip inside seekTo.
            @Override public void onSeekTo(long pos) { seekTo((int) pos); }
            // Skipping forward goes through advanceClip, so at the last clip the mode rules apply:
            // in normal mode the skip ends playback instead of wrapping.
            @Override public void onSkipToNext() {
                Log.i(TAG, "MediaSession onSkipToNext");
                advanceClip();
            }
            @Override public void onSkipToPrevious() {
                Log.i(TAG, "MediaSession onSkipToPrevious");
                previousClip();
            }
            @Override public void onStop() {
                Log.i(TAG, "MediaSession onStop");
                stopPlayback();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a sticky service; with
        // nothing to play, the service simply stays sticky.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        Log.i(TAG, "onStartCommand action=" + action);

        if (ACTION_START.equals(action)) {
            // prepareOnly is inverted into autoPlay: the foreground notification is posted either
            // way, but loading and focus wait.
            boolean prepareOnly = intent.getBooleanExtra(EXTRA_PREPARE_ONLY, false);
            String playlistJson = intent.getStringExtra(EXTRA_PLAYLIST);
            // A non-empty playlist takes precedence over the single-clip extras.
            if (playlistJson != null && !playlistJson.isEmpty()) {
                int startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0);
                int mode = intent.getIntExtra(EXTRA_MODE, MODE_NORMAL);
                int repeat = intent.getIntExtra(EXTRA_REPEAT_PER_CLIP, 1);
                startWithPlaylist(playlistJson, startIndex, mode, repeat, !prepareOnly);
            } else {
                // 单片段
                String uri = intent.getStringExtra(EXTRA_URI);
                long pos = intent.getLongExtra(EXTRA_POS, 0);
                String title = intent.getStringExtra(EXTRA_TITLE);
                String artist = intent.getStringExtra(EXTRA_ARTIST);
                if (uri == null || uri.isEmpty()) {
                    Log.e(TAG, "START 缺少 uri 与 playlist");
                    return START_STICKY;
                }
                startPlayback(uri, pos, title, artist, !prepareOnly);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_RESUME.equals(action)) {
            resumePlayback();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_SEEK.equals(action)) {
            // The position is read as a long and narrowed to int before it is posted to the
            // worker.
            long pos = intent.getLongExtra(EXTRA_POS, 0);
            seekTo((int) pos);
        } else if (ACTION_META.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String artist = intent.getStringExtra(EXTRA_ARTIST);
            updateMetadata(title, artist);
        }
        return START_STICKY;
    }

    /**
     * updateMetadata and startWithPlaylist keep the previous value when the new one is null or
     * empty; startPlayback replaces the title with any non-null value.
     */
    private String lastTitle = "100LS";
    private String lastArtist = "后台播放中";

    /** 把可能是 file:// / content:// / https:// 的字符串 URI 解析为 android.net.Uri。 */
    private Uri resolveUri(String rawUri) {
        // Strings with a known scheme are parsed unchanged; anything else is treated as a
        // filesystem path, so /sdcard/a.mp3 becomes a file URI.
        if (rawUri == null) return null;
        if (rawUri.startsWith("http://")
            || rawUri.startsWith("https://")
            || rawUri.startsWith("content://")
            || rawUri.startsWith("file://")) {
            return Uri.parse(rawUri);
        }
        return Uri.fromFile(new File(rawUri));
    }

    /** 把 raw uri 解析为可直接交给 setDataSource(path) 的本地路径。
     *  file:// / 普通路径 -> 去前缀 / 原路径；content:// -> 拷贝到 cache 返回临时文件路径；http -> 返回 null（走 setDataSource(context, uri)）。 */
    private String resolvePlayablePath(String rawUri) {
        if (rawUri == null) return null;
        if (rawUri.startsWith("file://")) return rawUri.substring(7);
        if (rawUri.startsWith("content://")) {
            try {
                // A content URI cannot be passed to setDataSource(path), so its bytes are first
                // copied into a cache file.
                File tmp = copyContentUriToCache(Uri.parse(rawUri));
                // The player was reset before this load, so the previous copy is no longer read.
                if (currentTempFile != null) currentTempFile.delete();
                currentTempFile = tmp;
                // A null copy makes loadClip fall back to the Uri form of the source.
                return tmp != null ? tmp.getAbsolutePath() : null;
            } catch (Exception e) {
                Log.w(TAG, "content->cache 失败，回退 setDataSource(context,uri): " + e.getMessage());
                return null;
            }
        }
        // Network URLs return null so that loadClip uses setDataSource(context, uri).
        if (rawUri.startsWith("http://") || rawUri.startsWith("https://")) return null;
        // 默认按本地文件路径处理
        return rawUri;
    }

    /**
     * Streams the whole resource in 8 KB chunks into a new file under cache/audio_tmp; the copy
     * stays until the next content load, a stop or onDestroy deletes it.
     */
    private File copyContentUriToCache(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) return null;
        File dir = new File(getCacheDir(), "audio_tmp");
        if (!dir.exists()) dir.mkdirs();
        // createTempFile puts a unique part between bg_ and .tmp, so successive copies never
        // overwrite each other.
        File out = File.createTempFile("bg_", ".tmp", dir);
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        in.close();
        fos.close();
        Log.i(TAG, "content URI 已缓存到本地: " + out.getAbsolutePath());
        return out;
    }

    // ============================================================
    //  完整 playlist + 路由模式（native 自主）
    // ============================================================

    private void startWithPlaylist(String playlistJson, int startIndex, int mode, int repeatCount, boolean autoPlay) {
        // 解析 JSON -> Clip 列表
        try {
            JSONArray arr = new JSONArray(playlistJson);
            // The main thread refills the list while the worker may read it, so the whole refill
            // and the worker's read hold the list's lock.
            synchronized (playlist) {
                playlist.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String uri = o.optString("uri");
                    // Entries with no uri are dropped, which shifts later entries down; startIndex
                    // indexes the list after this filtering.
                    if (uri == null || uri.isEmpty()) continue;
                    // Seconds become milliseconds by truncation, so 2.3456 s gives 2345 ms; a
                    // missing endSec gives 0, which means no end bound.
                    long startMs = (long) (o.optDouble("startSec", 0) * 1000);
                    long endMs = (long) (o.optDouble("endSec", 0) * 1000);
                    String title = o.optString("title");
                    String artist = o.optString("artist");
                    playlist.add(new Clip(uri, startMs, endMs, title, artist));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "playlist 解析失败: " + e.getMessage());
        }
        if (playlist.isEmpty()) {
            Log.e(TAG, "playlist 为空，无法播放");
            return;
        }

        playMode = mode;
        // Sentence loop forces one pass per clip, and other modes take at least one: a repeatCount
        // of 0 or -2 becomes 1, while 3 stays 3.
        repeatPerClip = (mode == MODE_SENTENCE_LOOP) ? 1 : Math.max(repeatCount, 1);
        playedInCurrentClip = 0;
        // An out-of-range start, such as 5 for a 3-clip list, falls back to the first clip.
        if (startIndex < 0 || startIndex >= playlist.size()) startIndex = 0;
        originalStartIndex = startIndex;
        clipIndex = startIndex;

        // 提取首 clip 的 metadata 用于通知
        Clip first = playlist.get(startIndex);
        lastTitle = (first.title != null && !first.title.isEmpty()) ? first.title : lastTitle;
        lastArtist = (first.artist != null && !first.artist.isEmpty()) ? first.artist : lastArtist;

        // startForeground runs before any loading, so the service is already foreground in the
        // armed case too.
        startForeground(NOTIF_ID, buildNotification(lastTitle, lastArtist, autoPlay));
        acquireWakeLock();
        // Focus, session activation and loading happen only when playing now; the armed path holds
        // the notification and wake lock but loads nothing.
        if (autoPlay) {
            requestAudioFocus();
            mediaSession.setActive(true);
            armed = false;
            // Passing 0 as the position makes loadClip start at the clip's startMs.
            loadClip(clipIndex, 0);
        } else {
            armed = true;
            Log.i(TAG, "armed (prepareOnly)，等待后台接管");
        }
    }

    /** 单 clip 播放 + autoPlay 控制。 */
    private void startPlayback(String uri, long pos, String title, String artist, boolean autoPlay) {
        // Replaces any playlist with one unbounded clip (start and end 0), so it plays until the
        // media completes naturally.
        synchronized (playlist) {
            playlist.clear();
            playlist.add(new Clip(uri, 0, 0, title, artist));
        }
        // In normal mode, completing this single clip leads advanceClip to report ended instead of
        // looping.
        playMode = MODE_NORMAL;
        // A single clip plays once, whatever repeat count an earlier playlist had.
        repeatPerClip = 1;
        playedInCurrentClip = 0;
        originalStartIndex = 0;
        clipIndex = 0;
        // Unlike the artist, any non-null title replaces the previous one, including an empty
        // string.
        lastTitle = title != null ? title : lastTitle;
        lastArtist = artist != null && !artist.isEmpty() ? artist : lastArtist;
        startForeground(NOTIF_ID, buildNotification(lastTitle, lastArtist, autoPlay));
        acquireWakeLock();
        if (autoPlay) {
            requestAudioFocus();
            mediaSession.setActive(true);
            armed = false;
            // A pos greater than 0 takes precedence over the clip start of 0.
            loadClip(0, pos);
        } else {
            armed = true;
            Log.i(TAG, "armed (prepareOnly single-clip)，等待后台接管");
        }
    }

    /**
     * 在后台工作线程切换到指定 clipIndex 并开始播放。
     * 调用方：
     *   1. startWithPlaylist / startPlayback 初始化；
     *   2. onClipFinished 重播当前段；
     *   3. advanceClip / previousClip 切换段落。
     */
    private void loadClip(final int index, final long initialPosMs) {
        // The whole load runs on the worker so MediaPlayer calls stay on one thread in request
        // order; the index is checked again at run time because the list may have been replaced
        // after posting.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (playlist) {
                    // An index that is out of range at run time drops the request silently.
                    if (index < 0 || index >= playlist.size()) return;
                    clipIndex = index;
                    currentClip = playlist.get(index);
                }

                // The player is created once and reused across clips; only stopPlayback and
                // onDestroy release it.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // STREAM_MUSIC：走"多媒体"音频路径
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            isPrepared = true;
                            // 起点 > 0（初始化 / seek 传入）时优先 seekTo 起点
                            if (resumePosMs > 0) {
                                try { mp.seekTo((int) resumePosMs); } catch (Exception ignored) {}
                            }
                            // A pause that came while preparing holds; resume then starts the
                            // prepared player.
                            if (isPaused) return;
                            mp.start();
                            isPaused = false;
                            // The wake lock is taken again here because a pause or an ended state
                            // may have released it while the clip was preparing.
                            acquireWakeLock();
                            startProgress();
                            updatePlaybackState(PlaybackState.STATE_PLAYING);
                            sendState("playing");
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // This fires at the natural end of the media, which covers clips with no
                        // end bound and clips whose end bound lies past the media's end.
                        @Override public void onCompletion(MediaPlayer mp) {
                            Log.i(TAG, "onCompletion clip=" + clipIndex);
                            onClipFinished();
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                            // Returning false means the error is not handled, so MediaPlayer then
                            // calls the completion listener and routing moves on as if the clip
                            // had finished.
                            return false;
                        }
                    });
                }
                // reset() returns the player to Idle, which setDataSource requires. isPrepared
                // goes false so progress and seek stop querying the old source. A new load plays
                // unless paused while it prepares.
                mediaPlayer.reset();
                isPrepared = false;
                isPaused = false;
                // 能解析出本地路径时优先 setDataSource(path)，否则走 setDataSource(context, Uri)；
                // 两者都失败时再用原始字符串兜底。
                String playablePath = resolvePlayablePath(currentClip.uri);
                // Both forms are computed up front; the Uri is used only when no local path was
                // found.
                Uri uri = resolveUri(currentClip.uri);
                try {
                    if (playablePath != null) {
                        mediaPlayer.setDataSource(playablePath);
                    } else if (uri != null) {
                        mediaPlayer.setDataSource(ScreenOffAudioService.this, uri);
                    } else {
                        Log.e(TAG, "无效 URI，无法播放");
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "setDataSource 失败，尝试字符串兜底: " + e.getMessage());
                    try {
                        mediaPlayer.setDataSource(currentClip.uri);
                    } catch (Exception e2) {
                        Log.e(TAG, "setDataSource 全部失败: " + e2.getMessage());
                        return;
                    }
                }
                // 起始位置：initialPosMs > 0 优先用它；否则用 clip.startMs
                resumePosMs = (initialPosMs > 0) ? initialPosMs : currentClip.startMs;
                acquireWakeLock();
                // Preparation is asynchronous; playback begins in onPrepared, not here.
                mediaPlayer.prepareAsync();

                // Metadata is published once the source is set, before preparation finishes; null
                // or empty fields keep the values already shown.
                updateMetadata(currentClip.title, currentClip.artist);
            }
        });
    }

    /** 当前 clip 播放完成 → 按 repeatPerClip 决定：再播一次 / 进下一段。 */
    private void onClipFinished() {
        // Reached from the completion listener and from ProgressRunner at an end bound. With
        // repeatPerClip 3, finishes 1 and 2 reload the same clip from its start, and the third
        // resets the count and advances.
        if (playlist.isEmpty()) return;
        playedInCurrentClip++;
        if (playedInCurrentClip < repeatPerClip) {
            // 当前 clip 未播满遍数，重新播
            loadClip(clipIndex, 0);
        } else {
            // 进下一段
            playedInCurrentClip = 0;
            advanceClip();
        }
    }

    /** 推进到下一个 clip；到尾部时按 mode 决定回到起点 / 结束。 */
    private void advanceClip() {
        // Posting means clipIndex is read only after any load posted earlier has already updated
        // it.
        workerHandler.post(new Runnable() {
            @Override public void run() {
                if (playlist.isEmpty()) return;
                // With three clips, indexes 0 and 1 load the next clip; from index 2 the mode
                // decides what happens.
                int next = clipIndex + 1;
                if (next < playlist.size()) {
                    loadClip(next, 0);
                    return;
                }
                // 已走到尾部
                switch (playMode) {
                    case MODE_COLLECTION_LOOP:
                    case MODE_VIDEO_LOOP:
                        // 回到列表开头继续
                        loadClip(0, 0);
                        break;
                    case MODE_SENTENCE_LOOP:
                        // 回到初始 clip
                        loadClip(originalStartIndex, 0);
                        break;
                    case MODE_NORMAL:
                    default:
                        // 普通模式：播完等待用户
                        // An end bound leaves the player playing, so it is paused here; the wake
                        // lock is released until a resume or a new start.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                        releaseWakeLock();
                        stopProgress();
                        isPaused = true;
                        updatePlaybackState(PlaybackState.STATE_PAUSED);
                        updateNotificationPlaying(false);
                        // The source stays loaded and isPrepared stays set, so a later
                        // resumePlayback calls start on the same player.
                        sendState("ended");
                        break;
                }
            }
        });
    }

    /** 用户主动跳到上一段。 */
    private void previousClip() {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                if (playlist.isEmpty()) return;
                // Clamped at the first clip: at index 0 this reloads clip 0 from its start, and no
                // mode wraps backward.
                int target = clipIndex - 1;
                if (target < 0) target = 0;
                // Resets the pass count so the target clip gets its full number of repeats.
                playedInCurrentClip = 0;
                loadClip(target, 0);
            }
        });
    }

    // ============================================================
    //  pause / resume / stop / seek
    // ============================================================

    private void pausePlayback() {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                // The position is saved only while actually playing; a pause during preparation
                // keeps the pending start position and, through isPaused, stops onPrepared from
                // starting.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    resumePosMs = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                }
                isPaused = true;
                stopProgress();
                releaseWakeLock();
                updatePlaybackState(PlaybackState.STATE_PAUSED);
                sendState("paused");
                updateNotificationPlaying(false);
            }
        });
    }

    private void resumePlayback() {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                if (mediaPlayer == null) return;
                try {
                    if (!isPrepared) {
                        // 还没 prepared 完成 —— 触发 prepareAsync
                        mediaPlayer.prepareAsync();
                    } else {
                        // From the paused state, start continues at the position where the pause
                        // stopped.
                        mediaPlayer.start();
                    }
                    // These updates run only when the calls above did not throw; an exception is
                    // logged and leaves the state unchanged.
                    isPaused = false;
                    acquireWakeLock();
                    startProgress();
                    updatePlaybackState(PlaybackState.STATE_PLAYING);
                    sendState("playing");
                    updateNotificationPlaying(true);
                } catch (Exception e) {
                    Log.e(TAG, "resume 异常: " + e.getMessage());
                }
            }
        });
    }

    private void seekTo(final int posMs) {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                // Without a prepared player, the position is only stored in resumePosMs, which
                // onPrepared seeks to if a prepare follows without a new load.
                if (mediaPlayer == null || !isPrepared || currentClip == null) {
                    resumePosMs = posMs;
                    return;
                }
                long lo = currentClip.startMs;
                // A clip with no end bound uses the media's duration as its upper limit.
                long hi = currentClip.endMs > 0 ? currentClip.endMs : mediaPlayer.getDuration();
                // Positions are in the media's timeline, not relative to the clip: for a clip from
                // 1000 to 5000 ms, a request of 7000 gives 5000 and a request of 200 gives 1000.
                long clamped = Math.max(lo, Math.min(hi, posMs));
                mediaPlayer.seekTo((int) clamped);
                resumePosMs = clamped;
            }
        });
    }

    private void stopPlayback() {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                // Teardown order: cancel polling, stop and release the player, clear routing, drop
                // the wake lock and focus, deactivate the session, report stopped, delete the
                // cached copy, then leave the foreground and stop the service.
                stopProgress();
                if (mediaPlayer != null) {
                    // stop throws from states such as Idle, so each call is guarded on its own;
                    // release still runs when stop fails.
                    try { mediaPlayer.stop(); } catch (Exception ignored) {}
                    try { mediaPlayer.release(); } catch (Exception ignored) {}
                    mediaPlayer = null;
                }
                isPrepared = false;
                isPaused = false;
                armed = false;
                synchronized (playlist) { playlist.clear(); }
                clipIndex = 0;
                currentClip = null;
                releaseWakeLock();
                if (audioManager != null) audioManager.abandonAudioFocus(afChangeListener);
                if (mediaSession != null) mediaSession.setActive(false);
                sendState("stopped");
                if (currentTempFile != null) {
                    try { currentTempFile.delete(); } catch (Exception ignored) {}
                    currentTempFile = null;
                }
                // Passing true also removes the notification.
                stopForeground(true);
                stopSelf();
                sInstance = null;
            }
        });
    }

    private void updateMetadata(String title, String artist) {
        // Null or empty fields keep the previous values, and the session and notification then
        // show the merged pair.
        lastTitle = title != null && !title.isEmpty() ? title : lastTitle;
        lastArtist = artist != null && !artist.isEmpty() ? artist : lastArtist;
        if (mediaSession != null) {
            MediaMetadata.Builder b = new MediaMetadata.Builder();
            b.putString(MediaMetadata.METADATA_KEY_TITLE, lastTitle);
            b.putString(MediaMetadata.METADATA_KEY_ARTIST, lastArtist);
            mediaSession.setMetadata(b.build());
        }
        // The notification is re-posted with its playing flag taken from !isPaused.
        updateNotificationMeta(lastTitle, lastArtist);
    }

    private void updatePlaybackState(int state) {
        if (mediaSession == null) return;
        PlaybackState.Builder b = new PlaybackState.Builder();
        // Every state advertises the same action set, so system controls stay available while
        // paused.
        b.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
        // Before preparation the reported position is the pending start or the saved pause
        // position; a speed of 1 lets the system extrapolate the position between updates.
        long pos = (mediaPlayer != null && isPrepared) ? mediaPlayer.getCurrentPosition() : resumePosMs;
        b.setState(state, pos, 1f);
        mediaSession.setPlaybackState(b.build());
    }

    private Notification buildNotification(String title, String artist, boolean isPlaying) {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 onward.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A null title falls back to a fixed default, and a null or empty artist falls back to the
        // default status line.
        builder.setContentTitle(title != null ? title : "100LS")
            .setContentText(artist != null && !artist.isEmpty() ? artist : "后台播放中")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC);

        // The stop button sends ACTION_STOP back to this service, so it takes the same path as a
        // stop from JS; request code 1 keeps it apart from the launch intent's code 0.
        Intent stopIntent = new Intent(this, ScreenOffAudioService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_stop, "停止", stopPi);

        // Linking MediaStyle to the session token lets the system draw media controls driven by
        // the session.
        if (mediaSession != null) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(style);
        }

        return builder.build();
    }

    private void updateNotificationPlaying(boolean playing) {
        notificationManager.notify(NOTIF_ID, buildNotification(lastTitle, lastArtist, playing));
    }

    private void updateNotificationMeta(String title, String artist) {
        notificationManager.notify(NOTIF_ID, buildNotification(title, artist, !isPaused));
    }

    private void requestAudioFocus() {
        if (audioManager == null) return;
        // The result is only logged; playback starts whether or not focus was granted.
        int result = audioManager.requestAudioFocus(afChangeListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.i(TAG, "requestAudioFocus result=" + result);
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenOffAudio::lock");
            // The lock is not reference-counted, so repeated acquires from start, load, prepare
            // and resume are all undone by a single release.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * The states sent are playing, paused, ended and stopped.
     */
    private void sendState(String state) {
        JSObject event = new JSObject();
        event.put("state", state);
        ScreenOffPlaybackPlugin.sendEvent("stateChange", event);
    }

    private void startProgress() {
        if (progressRunner == null) progressRunner = new ProgressRunner();
        // Removing any pending poll first keeps a single poll chain when playback restarts, for
        // example on a resume while polling is already scheduled.
        workerHandler.removeCallbacks(progressRunner);
        // The first tick comes after 250 ms, and ProgressRunner reposts itself every 250 ms after
        // that.
        workerHandler.postDelayed(progressRunner, 250);
    }

    private void stopProgress() {
        if (progressRunner != null) workerHandler.removeCallbacks(progressRunner);
    }

    private class ProgressRunner implements Runnable {
        @Override public void run() {
            // The chain ends on its own once the player is not playing, because no repost happens
            // in that case.
            if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
                int cur = mediaPlayer.getCurrentPosition();
                int dur = mediaPlayer.getDuration();
                JSObject event = new JSObject();
                event.put("positionMs", cur);
                event.put("durationMs", dur);
                event.put("clipIndex", clipIndex);
                event.put("clipStartMs", currentClip != null ? currentClip.startMs : 0L);
                event.put("clipEndMs", currentClip != null ? currentClip.endMs : 0L);
                ScreenOffPlaybackPlugin.sendEvent("progress", event);

                // 段尾判定：到达 endMs 视为本次播放结束
                if (currentClip != null && currentClip.endMs > 0 && cur >= currentClip.endMs) {
                    onClipFinished();
                    return;
                }
                workerHandler.postDelayed(this, 250);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Releases what stopPlayback may not have reached, including the session and the worker
        // thread; quitSafely lets tasks that are already due run before the looper exits.
        stopProgress();
        if (mediaPlayer != null) {
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        releaseWakeLock();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (currentTempFile != null) {
            try { currentTempFile.delete(); } catch (Exception ignored) {}
            currentTempFile = null;
        }
        if (workerThread != null) workerThread.quitSafely();
        sInstance = null;
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }
}
