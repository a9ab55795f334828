/*
 * Stand-in for ExoPlayer r2.0's SimpleExoPlayer (stubs/, see the README). Playback is handed to
 * android.media.MediaPlayer, shown on the given surface: duration, position, completion, position
 * jumps and errors come from it, and the volume mutes it. A WebVTT text track is loaded from its
 * URI on an io thread (a failed load leaves the video playing without captions), and while the
 * player runs the cues at the current position go to the text output.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SimpleExoPlayer implements ExoPlayer {

    private static final int TEXT_UPDATE_MS = 100;

    /**
     * A WebVTT cue with the times it is shown between.
     */
    private static final class TimedCue extends Cue {
        final long startMs;
        final long endMs;

        TimedCue(CharSequence text, long startMs, long endMs) {
            super(text);
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextRenderer.Output textOutput;
    private Subscription textLoad;
    private List<TimedCue> textCues = Collections.emptyList();
    private List<Cue> shownCues = Collections.emptyList();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean prepared;
    private boolean playWhenReady;
    private float volume = 1f;

    private final Runnable textUpdate = new Runnable() {
        @Override
        public void run() {
            long position = getCurrentPosition();
            List<Cue> cues = new ArrayList<>();
            for (TimedCue cue : textCues) {
                if (cue.startMs <= position && position < cue.endMs) {
                    cues.add(cue);
                }
            }
            showCues(cues);
            mainHandler.postDelayed(this, TEXT_UPDATE_MS);
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : Format.NO_VALUE;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Starts a new MediaPlayer on the source's media; this stand-in always starts from the
     * beginning.
     */
    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                player.setVolume(volume, volume);
                if (playWhenReady) {
                    player.start();
                }
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, STATE_READY);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, STATE_ENDED);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError(new IOException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
        try {
            Uri uri = mediaSource.getVideoUri();
            if (uri == null) {
                throw new IOException("No video in " + mediaSource);
            }
            player.setDataSource(context, uri);
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (IOException e) {
            notifyError(e);
        }
        final Uri textUri = mediaSource.getTextUri();
        if (textUri != null) {
            textLoad = Observable.fromCallable(new Callable<List<TimedCue>>() {
                @Override
                public List<TimedCue> call() throws IOException {
                    return loadWebvtt(textUri);
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Action1<List<TimedCue>>() {
                @Override
                public void call(final List<TimedCue> cues) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (player == mediaPlayer) {
                                textCues = cues;
                                textUpdate.run();
                            }
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                    // no captions; the video plays on
                }
            });
        }
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        listeners.clear();
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else if (!playWhenReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * The video is shown on the holder's surface once it exists.
     */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder created) {
                if (mediaPlayer != null && surfaceHolder == created) {
                    mediaPlayer.setDisplay(created);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder destroyed) {
                if (mediaPlayer != null && surfaceHolder == destroyed) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
    }

    public void setTextOutput(TextRenderer.Output output) {
        textOutput = output;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (prepared) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void notifyError(IOException cause) {
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (textLoad != null) {
            textLoad.unsubscribe();
            textLoad = null;
        }
        mainHandler.removeCallbacks(textUpdate);
        textCues = Collections.emptyList();
        showCues(Collections.<Cue>emptyList());
    }

    private void showCues(List<Cue> cues) {
        if (!cues.equals(shownCues)) {
            shownCues = cues;
            if (textOutput != null) {
                textOutput.onCues(cues);
            }
        }
    }

    /**
     * Reads the cues of a WebVTT file: each "start --> end" line (hh:mm:ss.ttt or mm:ss.ttt,
     * settings after the end time ignored) and the text lines up to the next blank line.
     */
    private static List<TimedCue> loadWebvtt(Uri uri) throws IOException {
        List<TimedCue> cues = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new URL(uri.toString()).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int arrow = line.indexOf("-->");
                if (arrow < 0) {
                    continue;
                }
                long startMs = parseTimestamp(line.substring(0, arrow));
                long endMs = parseTimestamp(line.substring(arrow + 3).trim().split("\\s+")[0]);
                StringBuilder text = new StringBuilder();
                while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
                cues.add(new TimedCue(text, startMs, endMs));
            }
        }
        return cues;
    }

    private static long parseTimestamp(String timestamp) {
        String[] parts = timestamp.trim().split(":");
        long minutes = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            minutes = minutes * 60 + Long.parseLong(parts[i]);
        }
        return minutes * 60_000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
    }
}
