/*
 * Records the user's voice, streams it to a server, and plays other members' audio, reporting both
 * to listeners on the main thread. prepare() builds the recorder for the configured format.
 * startTalk then opens an upload on a new thread that pipes recorder output into the connection,
 * and stopTalk or a 100 second timer ends it. playMemberAudio queues downloads on a single-thread
 * executor that feeds a player cached per format. While a recording runs, a BlockingTask on that
 * same executor holds back queued playback. Talk rights and two preference flags (broadcasting
 * sound, roger beep) gate both paths.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.cbline.talk_engine.audio.AudioPlayer;
import com.zenbenex.cbline.talk_engine.audio.AudioRecorder;
import com.zenbenex.cbline.talk_engine.audio.MP3AudioPlayer;
import com.zenbenex.cbline.talk_engine.audio.MP3AudioRecorder;
import com.zenbenex.cbline.talk_engine.audio.MemoryFile;
import com.zenbenex.cbline.talk_engine.audio.PCMAudioPlayer;
import com.zenbenex.cbline.talk_engine.audio.PCMAudioRecorder;
import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkReader;
import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkWriter;
import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkWriterRetry;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.utils.SLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TalkManager {

    public static final String TAG = "TalkManager";

    public static final String AudioDataFormatMP3 = "mp3";
    public static final String AudioDataFormatMP3_Additional = "mp3_additional";
    public static final String AudioDataFormatPCM = "pcm";

    /**
     * With auto-stop on, onRecordInitialized schedules a stop after STOP_VOICE_DELAY ms. 1000 *
     * 100 = 100000 ms, so the timeout message reads "talk time expired on 100 sec".
     */
    private static final boolean VOICE_AUTO_STOP_ENABLED = true;
    private static final int STOP_VOICE_DELAY = 1000 * 100;

    /**
     * Chooses the recorder class in createRecorder; the constructor always overwrites this initial
     * value.
     */
    private String outputAudioDataFormat = AudioDataFormatMP3;
    private String streamServiceAddress;

    private Context context;


    /**
     * Kept apart from handler so releaseStopVoiceHandler can drop every pending auto-stop without
     * also dropping queued listener notifications.
     */
    private Handler stopVoiceHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs playback jobs one at a time in submission order, which lets a queued
     * BlockingTask hold back every job queued after it.
     */
    private ExecutorService linkReaderService = Executors.newSingleThreadExecutor();
    /**
     * A set, so adding the same listener twice registers it once; notification order is
     * unspecified.
     */
    private Set<TalkManagerListener> talkManagerListeners = new HashSet<>();
    private AudioRecorder audioRecorder = null;
    private Handler handler = new Handler(Looper.getMainLooper());


    private boolean isUserTalking;
    private boolean isMemberTalking;

    /**
     * Set when member playback starts and left in place after it ends, so it holds the last member
     * heard.
     */
    private UserAudio currentMemberData;


    private static Gson gson = new Gson();
    /**
     * Stamped by startTalk and handed both to createUserAudio and to onUserTalking.
     */
    private long talkStartTime;

    private StreamServiceProvider streamServerProvider;

    private TalkRights rights;
    private RogerBeepHandler rogerBeepHandler;

    public void setRights(TalkRights rights) {
        this.rights = rights;
    }

    public void setStreamServiceAddress(String address) {
        streamServiceAddress = address;
    }

    public static enum TalkRights {
        REGULAR,
        MUTED,
        BANNED
    }

    public static class TalkTimeoutException extends Exception {
        public TalkTimeoutException(String message) {
            super(message);
        }
    }

    public static class TalkException extends Exception {
        public TalkException(String message) {
            super(message);
        }
    }

    public static class PostStreamResult {
        public long duration;
        public boolean interrupted;
        public String url;

        public PostStreamResult(String url, long duration, boolean interrupted) {
            this.duration = duration;
            this.interrupted = interrupted;
            this.url = url;
        }
    }

    /**
     * One player per format extension, created on first use; an unknown format is stored as a null
     * entry and retried on each request.
     */
    private Map<String, AudioPlayer> audioPlayers = new HashMap<>();

    /**
     * Builds no recorder; prepare() must run first, otherwise startTalk reports an invalid
     * recorder and creates one for the next attempt.
     */
    public TalkManager(Context context,
                       String defaultAudioDataFormat,
                       StreamServiceProvider streamServerProvider,
                       RogerBeepHandler rogerBeepHandler,
                       StreamTypeProvider streamTypeProvider) {
        this.context = context;
        this.outputAudioDataFormat = defaultAudioDataFormat;
        this.streamServerProvider = streamServerProvider;
        this.rogerBeepHandler = rogerBeepHandler;
        this.streamTypeProvider = streamTypeProvider;
    }

    private StreamTypeProvider streamTypeProvider;

    /**
     * Releases only the recorder; cached players stay until prepare calls resetPlayers.
     */
    public void release() {
        isUserTalking = false;

        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    /**
     * Releases cached players so later playback builds fresh ones, then builds a new recorder.
     */
    public void prepare() {
        isUserTalking = false;
        resetPlayers();
        createRecorder();
    }

    /**
     * Skips null entries, which getAudioPlayer stores for unknown formats.
     */
    private void resetPlayers() {
        for (AudioPlayer audioPlayer : audioPlayers.values()) {
            if (audioPlayer != null) {
                audioPlayer.release();
            }
        }
        audioPlayers.clear();
    }

    public void addTalkManagerListener(TalkManagerListener listener) {
        talkManagerListeners.add(listener);
    }

    public void removeTalkManagerListener(TalkManagerListener listener) {
        talkManagerListeners.remove(listener);
    }

    /**
     * Stops any talk in progress first, which also sets isTalkStopRequested and cancels the
     * auto-stop timer, so a recording being replaced cannot announce itself.
     */
    public void createRecorder() {
        stopTalk();

        if (audioRecorder != null) {
            audioRecorder.release();
        }

        try {
            // "mp3_additional" and any other unmatched value fall to the PCM recorder;
            // outputAudioDataFormat must not be null, since a switch on a null String throws
            // NullPointerException.
            switch (outputAudioDataFormat) {
                case AudioDataFormatMP3: {
                    audioRecorder = new MP3AudioRecorder(audioRecorderListener);
                    break;
                }
                case AudioDataFormatPCM: {
                    audioRecorder = new PCMAudioRecorder(audioRecorderListener);
                    break;
                }
                default: {
                    audioRecorder = new PCMAudioRecorder(audioRecorderListener);
                }
            }
        } catch (AudioRecorder.AudioRecorderException e) {
            e.printStackTrace();
            sendStreamError(e);
        }
    }

    public AudioRecorder getAudioRecorder() {
        return audioRecorder;
    }

    private static final String ROGER_BEEP = "roger_beep";
    private static final String BROADCASTING_SOUND = "broadcasting_sound";

    /**
     * shutdownNow interrupts the running job and discards queued ones, so discarded playback gets
     * no completion callback; a fresh executor takes later requests.
     */
    public void clearAudioQueue() {
        linkReaderService.shutdownNow();
        linkReaderService = Executors.newSingleThreadExecutor();
    }

    /**
     * Each send method posts to the main looper, so listeners are always called on the main
     * thread, after whatever main-thread work is already queued.
     */
    private void sendUserTalking(final long talkStartTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TalkManagerListener listener : talkManagerListeners) {
                    listener.onUserTalking(talkStartTime);
                }
            }
        });
    }

    private void sendUserTalkCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TalkManagerListener listener : talkManagerListeners) {
                    listener.onUserTalkCompleted();
                }
            }
        });
    }


    private void sendMemberTalking(final UserAudio userData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TalkManagerListener listener : talkManagerListeners) {
                    listener.onMemberTalking(userData);
                }
            }
        });
    }

    private void sendMemberTalkCompleted(final UserAudio userData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TalkManagerListener listener : talkManagerListeners) {
                    listener.onMemberTalkCompleted(userData);
                }
            }
        });
    }

    private void sendStreamError(final Throwable e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TalkManagerListener listener : talkManagerListeners) {
                    listener.onStreamError(e);
                }
            }
        });
    }

    public static interface TalkManagerListener {
        void onUserTalking(long talkStartTime);

        void onUserTalkCompleted();

        void onStreamError(Throwable e);

        void onMemberTalking(UserAudio userData);

        void onMemberTalkCompleted(UserAudio userData);
    }

    /**
     * createUserAudio returning null aborts startTalk; the returned url is where the recording is
     * uploaded.
     */
    public static interface StreamServiceProvider {
        UserAudio createUserAudio(long talkStartTime, long receiverId, String formatExt, String streamServiceAddress);

        void sendUserAudioStarted(UserAudio userAudio);

        void sendUserAudioEnded(UserAudio userAudio);
    }

    /**
     * playChannelCapturedBeep returns a duration in ms that onRecordInitialized sleeps for before
     * announcing the talk; zero or less means no wait.
     */
    public static interface RogerBeepHandler {
        long playChannelCapturedBeep();

        void playChannelFreeBeep();
    }

    public boolean isUserTalking() {
        return isUserTalking;
    }

    public boolean isMemberTalking() {
        return isMemberTalking;
    }


    /**
     * Raised by stopTalk and lowered by startTalk, so a stop that arrives while the recorder is
     * still initializing or beeping still takes effect.
     */
    private boolean isTalkStopRequested;


    public UserAudio getCurrentMemberData() {
        return currentMemberData;
    }

    private AudioRecorder.AudioRecorderListener audioRecorderListener = new AudioRecorder.AudioRecorderListener() {
        @Override
        public void onRecordStarted() {
        }

        @Override
        public void onRecordInitialized() {
            // The beep plays before listeners hear of the talk; for example a returned 300 blocks
            // the calling thread for 300 ms, after which onUserTalking fires.
            if (isBroadcastingSoundEnabled()) {
                if (rogerBeepHandler != null) {
                    final long time = rogerBeepHandler.playChannelCapturedBeep();

                    if (time > 0) {
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // This is the only place that starts the auto-stop timer, so a talk stopped before
            // initialization never schedules one.
            if (!isTalkStopRequested) {
                sendUserTalking(talkStartTime);

                if (VOICE_AUTO_STOP_ENABLED) {
                    // On expiry the talk is stopped and a TalkTimeoutException goes to listeners
                    // as a stream error.
                    stopVoiceHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopTalk();
                            sendStreamError(new TalkTimeoutException("talk time expired on " + STOP_VOICE_DELAY / 1000 + " sec"));
                        }
                    }, STOP_VOICE_DELAY);
                }
            } else {
                // A stop was requested while initializing, so the recorder is stopped instead of
                // announced.
                if (audioRecorder != null) {
                    audioRecorder.stopRecorder();
                }
            }
        }

        @Override
        public void onRecordError(Exception e) {
            Log.e("onRecordError", "" + e);

            sendStreamError(e);

            // Recovers by building a new recorder, which also stops the talk and clears the
            // auto-stop timer.
            createRecorder();
        }

        @Override
        public void onRecordCompleted() {
            // Clears the talking flag so the next startTalk is accepted.
            isUserTalking = false;
            sendUserTalkCompleted();
        }
    };

    // Waits until released; queued on the reader executor to hold back playback while recording.
    public static class BlockingTask implements Runnable {

        /**
         * Volatile and set before notify, so a release that runs before run() takes the lock is
         * seen by the check and run() returns without waiting.
         */
        private volatile boolean isReleased = false;

        @Override
        public void run() {
            synchronized (this) {
                if (!isReleased) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void release() {
            isReleased = true;

            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Safe to call with no talk running; it only sets the flag, clears the timer and asks any
     * recorder to stop.
     */
    public void stopTalk() {
        isTalkStopRequested = true;

        releaseStopVoiceHandler();

        if (audioRecorder != null) {
            audioRecorder.stopRecorder(100);
        }
    }

    public void startTalk() {
        // -1 is passed on as receiverId to createUserAudio.
        startTalk(-1);
    }

    /**
     * Reports a stream error instead of throwing for each precondition that fails: talk rights,
     * recorder present and service address set.
     */
    public void startTalk(long receiverId) {
        // Unset rights (null) count as allowed.
        if (rights == TalkRights.MUTED || rights == TalkRights.BANNED) {
            sendStreamError(new TalkException("You have not rights to send messages"));
            return;
        }

        // While a talk is active a further call does nothing and reports nothing.
        if (!isUserTalking) {

            if (audioRecorder == null) {
                Log.e(TAG, "audioRecorder is null");
                sendStreamError(new TalkException("audioRecorder is invalid"));

                // The recorder is built for the next attempt, but this call still returns without
                // talking.
                createRecorder();
                return;
            }

            if (TextUtils.isEmpty(streamServiceAddress)) {
                Log.e(TAG, "streamServiceAddress is empty");
                sendStreamError(new TalkException("stream service address is invalid"));
                return;
            }

            // Clears any timer left over from an earlier talk before a new one begins.
            releaseStopVoiceHandler();

            talkStartTime = System.currentTimeMillis();
            isTalkStopRequested = false;

            // Set before the upload starts, so a second startTalk call is ignored until
            // onRecordCompleted, onConnectionClosed or onConnectionError clears it, or no user audio
            // is made.
            isUserTalking = true;

            // The recorder's format is passed as the file extension for the upload.
            final UserAudio user = streamServerProvider.createUserAudio(talkStartTime, receiverId, audioRecorder.getFormat(), streamServiceAddress);

            if (user != null) {
                SLog.d("url", user.url);

                isTalkStopRequested = false;

                // The writer invokes processOutputStream with the open upload stream, then
                // onResponse, onConnectionClosed or onConnectionError, per its connection
                // listener.
                final AudioLinkWriterRetry linkWriter = new AudioLinkWriterRetry(user.url, new AudioLinkWriter.ConnectionListener() {
                    @Override
                    public void processOutputStream(OutputStream outputStream) throws IOException {
                        // The recorder writes into a memory pipe that is copied to the upload stream.
                        final MemoryFile memoryFile = new MemoryFile();
                        final InputStream pipedInputStream = memoryFile.getInputStream();
                        final OutputStream pipedOutputStream = memoryFile.getOutputStream();

                        // Recording runs on its own thread so this thread is free to copy the pipe
                        // into the upload stream.
                        Thread recordingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BlockingTask blockingTask = null;

                                try {
                                    // Queued before recording starts, so playback queued from now
                                    // on waits until recording ends; a playback job already
                                    // running is not held back.
                                    blockingTask = new BlockingTask();
                                    linkReaderService.execute(blockingTask);

                                    if (audioRecorder != null) {
                                        // The server is told the talk started just before the
                                        // recorder is handed the pipe.
                                        streamServerProvider.sendUserAudioStarted(user);
                                        audioRecorder.startRecorder(pipedOutputStream);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    sendStreamError(e);
                                    createRecorder();
                                } finally {
                                    // Runs on any exit, including unchecked exceptions, so queued
                                    // playback is never left blocked by a failed recording.
                                    if (blockingTask != null) {
                                        blockingTask.release();
                                    }

                                    try {
                                        // Closing the write side lets the copy loop below see end
                                        // of stream and return.
                                        pipedOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        recordingThread.start();

                        int len;
                        // Small chunks flushed one by one push audio to the server as it is
                        // recorded rather than in large batches.
                        byte[] buffer = new byte[64];

                        while ((len = pipedInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            outputStream.flush();
                        }
                    }

                    @Override
                    public void onResponse(String response) {

                        try {
                            // The response is JSON with url, duration and interrupted; url and
                            // duration replace the values on the user audio.
                            PostStreamResult postStreamResult = gson.fromJson(response, PostStreamResult.class);
                            user.params.put("duration", "" + postStreamResult.duration);
                            user.url = postStreamResult.url;
                            user.duration = postStreamResult.duration;

                            // Only recordings longer than 700 are announced as ended: a duration
                            // of 650 is stored but not sent, while 1200 triggers
                            // sendUserAudioEnded.
                            if (postStreamResult.duration > 700) {
                                streamServerProvider.sendUserAudioEnded(user);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConnectionError(Throwable e) {
                        Log.e("onConnectionError", "" + e);
                        // Stops recording once the upload connection fails, so the recorder does
                        // not keep writing into a pipe nobody reads. release() may have dropped it.
                        if (audioRecorder != null) {
                            audioRecorder.stopRecorder();
                        }
                        // The retrying writer forwards no close when no attempt got to send.
                        isUserTalking = false;

                        sendStreamError(e);
                    }

                    @Override
                    public void onConnectionClosed() {
                        SLog.d("onTalkStartRequest", "onConnectionClosed");
                        // Ends the talk state for a normal close and tells listeners the user
                        // finished.
                        isUserTalking = false;
                        sendUserTalkCompleted();
                    }
                }, 2);

                // The upload runs on a new thread, so startTalk returns as soon as it is started.
                new Thread(linkWriter).start();

            } else {
                Log.e("onTalkStartRequest", "no user");
                // No user audio means no upload, so the flag set above is cleared here.
                isUserTalking = false;
            }
        }
    }

    private void releaseStopVoiceHandler() {
        // A null token removes every callback and message queued on this handler, which here means
        // the pending auto-stop.
        stopVoiceHandler.removeCallbacksAndMessages(null);
    }

    public static interface AudioPlaybackListener {

        void onStart();

        void onComplete();
    }


    /**
     * A cancellation flag checked before the download starts and again when its data arrives; once
     * set, playback for that request is skipped.
     */
    public static class PlayerRequest {

        private boolean isCancelled;

        public void cancel() {
            isCancelled = true;
        }

        public boolean isCancelled() {
            return isCancelled;
        }
    }

    /**
     * Adapts a simple start/complete listener and updates member talking state around playback.
     */
    public PlayerRequest playMemberAudio(String url, final String formatExt, final UserAudio userAudio, final AudioPlaybackListener audioPlaybackListener) {
        return playMemberAudio(url, formatExt, new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onAudioPlayStarted() {
                if (audioPlaybackListener != null) {
                    audioPlaybackListener.onStart();
                }

                // Marks the member as talking and notifies listeners.
                onUserAudioReceiving(userAudio);
            }

            @Override
            public void onAudioPlayStopped(boolean success) {
                if (audioPlaybackListener != null) {
                    audioPlaybackListener.onComplete();
                }

                // Clears member talking state, then plays the channel-free beep when the roger
                // beep preference is on.
                onUserAudioReceived(userAudio);

                if (isRogerBeepEnabled() && rogerBeepHandler != null) {
                    rogerBeepHandler.playChannelFreeBeep();
                }
            }

            // Errors reach neither audioPlaybackListener nor the member state here, so
            // isMemberTalking stays as onAudioPlayStarted left it.
            @Override
            public void onAudioPlayError(Exception e) {

            }

            @Override
            public void onAudioPlayingPosition(long position) {

            }
        });
    }


    /**
     * Returns at once; the download and playback run later on linkReaderService.
     */
    public PlayerRequest playMemberAudio(final String url, final String formatExt, final AudioPlayer.AudioPlayerListener audioPlaybackListener) {

        // Only BANNED blocks listening, so MUTED users may still hear others; the returned request
        // is tied to no player.
        if (rights == TalkRights.BANNED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    audioPlaybackListener.onAudioPlayError(new Exception("You have not rights to listen messages"));
                }
            });
            return new PlayerRequest();
        }

        // May be null for an empty or unrecognized format, handled by the else branch below.
        final AudioPlayer audioPlayer = getAudioPlayer(formatExt);

        // Cancelling also stops the player, which ends playback already under way, not just queued
        // work.
        final PlayerRequest playerRequest = new PlayerRequest() {
            @Override
            public void cancel() {
                super.cancel();

                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
            }
        };

        if (audioPlayer != null) {
            // The reader opens url and hands the stream to readData, or reports failure via
            // onReadError.
            final AudioLinkReader audioLinkReader = new AudioLinkReader(url, new AudioLinkReader.AudioStreamReader() {
                @Override
                public void readData(InputStream inputStream) throws IOException {
                    // Checked again here because the request may be cancelled while the connection
                    // opens.
                    if (!playerRequest.isCancelled()) {
                        audioPlayer.readAudioData(inputStream, audioPlaybackListener);
                    } else {
                        if (audioPlaybackListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    audioPlaybackListener.onAudioPlayStopped(true);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onReadError(String url, final IOException e) {
                    // The failure goes both to the caller's listener and to every
                    // TalkManagerListener.
                    Log.e("onReadError", "" + e);

                    if (audioPlaybackListener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                audioPlaybackListener.onAudioPlayError(e);
                            }
                        });
                    }

                    sendStreamError(e);
                }

                @Override
                public void onReadCompleted() {
                    SLog.d("onReadCompleted", url);
                    playerRequest.isCancelled();
                }
            });

            // Remembers the latest player so stopPlayer stops whatever was requested most
            // recently.
            this.audioPlayer = audioPlayer;

            // Queued behind any earlier playback or BlockingTask; a request cancelled while
            // waiting skips the download and reports a stop.
            linkReaderService.execute(new Runnable() {
                @Override
                public void run() {
                    if (!playerRequest.isCancelled()) {
                        audioLinkReader.run();
                    } else {
                        if (audioPlaybackListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    audioPlaybackListener.onAudioPlayStopped(playerRequest.isCancelled());
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // No player exists for this format, so it reports an error and a stop, passing the
            // current cancel flag.
            sendStreamError(new TalkException("unknown audio format: " + formatExt));
            if (audioPlaybackListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        audioPlaybackListener.onAudioPlayStopped(playerRequest.isCancelled());
                    }
                });
            }
        }

        return playerRequest;
    }

    private void onUserAudioReceiving(UserAudio userData) {
        isMemberTalking = true;
        currentMemberData = userData;

        sendMemberTalking(userData);
    }

    /**
     * Last player requested by playMemberAudio; null until the first playback with a known format.
     */
    private AudioPlayer audioPlayer;

    /**
     * Stops only the most recently requested player.
     */
    public void stopPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    private void onUserAudioReceived(UserAudio userData) {
        isMemberTalking = false;

        sendMemberTalkCompleted(userData);
    }

    /**
     * Stores even a null result, so an unknown format is looked up and rebuilt on each request.
     */
    private AudioPlayer getAudioPlayer(String formatExt) {
        AudioPlayer audioPlayer = audioPlayers.get(formatExt);

        if (audioPlayer == null) {
            audioPlayer = createAudioPlayer(formatExt);
            audioPlayers.put(formatExt, audioPlayer);
        }
        return audioPlayer;
    }

    private AudioPlayer createAudioPlayer(String formatExt) {
        AudioPlayer player = null;

        // An empty or null extension returns null without entering the switch, which would throw
        // on null.
        if (!TextUtils.isEmpty(formatExt)) {
            switch (formatExt) {
                case AudioDataFormatMP3: {
                    player = new MP3AudioPlayer(streamTypeProvider);
                    break;
                }
                case AudioDataFormatPCM: {
                    player = new PCMAudioPlayer(streamTypeProvider);
                    break;
                }
            }
        }

        return player;
    }


    /**
     * apply() saves asynchronously, while the in-memory value is visible to the getter at once.
     */
    public void saveBroadcastingSoundEnabled(boolean enabled) {
        getPreferences(context).edit().putBoolean(BROADCASTING_SOUND, enabled).apply();
    }

    /**
     * Read on each recording initialization, so a change affects the next talk.
     */
    public boolean isBroadcastingSoundEnabled() {
        return getPreferences(context).getBoolean(BROADCASTING_SOUND, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Both the broadcasting sound and the roger beep default to enabled while unset.
        return context.getSharedPreferences("talk_handler", Context.MODE_PRIVATE);
    }


    /**
     * Read after each member playback stops to decide on the channel-free beep.
     */
    public void saveRogerBeepEnabled(boolean enabled) {
        getPreferences(context).edit().putBoolean(ROGER_BEEP, enabled).apply();
    }

    /**
     * Defaults to enabled while the key is unset.
     */
    public boolean isRogerBeepEnabled() {
        return getPreferences(context).getBoolean(ROGER_BEEP, true);
    }
}
