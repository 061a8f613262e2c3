/*
 * Drives one Android MediaPlayer whose frames go into a SurfaceTexture, and tracks playback in a
 * State field. Callers report onPrepared, onError and onStopped to that field. The expected order
 * is setTextureId, which makes the SurfaceTexture. Then comes prepare, which opens the source,
 * attaches a Surface and starts asynchronous preparation. Then onPrepared and play. Pausing saves
 * the playback position, stop resets it to zero, and seekAndStart later seeks back to it. The
 * texture and the player are released separately, through clearTexture and releasePlayer.
 */
package videoplayer.impl;

import videoplayer.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class VideoPlayerImpl implements VideoPlayer {
    public static final String TAG = "b";
    public final long id;
    public final String path;
    /**
     * -1 means no texture; hasTexture tests for it and clearTexture restores it.
     */
    public int textureId = -1;
    /**
     * Held as Object but always assigned a SurfaceTexture, so each use casts it.
     */
    public Object surfaceTexture = null;
    /**
     * Width divided by height, left at 1 until a size callback reports a nonzero height; e.g.
     * 1920x1080 gives about 1.778.
     */
    public float aspectRatio = 1;
    /**
     * Milliseconds that seekAndStart seeks to; pauseIfPlaying saves it and stop sets it to 0.
     */
    public int position = 0;
    public State state = State.INIT;
    public boolean looping = false;
    public boolean muted = false;

    public MediaPlayer player = null;
    /**
     * Stored by startAt and exposed through getSeekTarget; no seek in this class reads it.
     */
    public int seekTarget = 0;
    public boolean surfaceDetached = false;

    public VideoPlayerImpl(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public static String stripAssetPrefix(String rawPath) {
        if (rawPath.contains("/android_asset/")) {
            return rawPath.substring(rawPath.indexOf("/android_asset/") + "/android_asset/".length());
        }
        return rawPath;
    }

    @Override
    public void stop() {
        // Pausing and rewinding, rather than stopping the MediaPlayer, keeps it prepared, so a
        // later seekAndStart works without preparing again.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.seekTo(0);
        }
        position = 0;
        state = State.STOPPED;
    }

    @Override
    public void play(int startPosition) {
        // A negative start means loop. play(-1) gives looping true and seekTarget -1; play(5000)
        // gives looping false and seekTarget 4999. Playback itself starts from the saved position.
        // A player must already be set.
        looping = startPosition < 0;
        seekAndStart();
        startAt(looping ? -1 : startPosition - 1);
    }

    @Override
    public void prepare(final Activity activity, MediaPlayer player) throws IOException {
        this.player = player;
        player.setOnVideoSizeChangedListener(
                new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        // A height of zero (no video) leaves the ratio unchanged.
                        if (height > 0) {
                            aspectRatio = (float) width / (float) height;
                        }
                    }
                });

        if (path.contains("/android_asset/")) {
            // Asset files need the descriptor with offset and length, since they may live inside
            // the packed archive.
            // Closing is allowed once setDataSource has taken the descriptor, and needed when it
            // fails.
            try (AssetFileDescriptor fileDescriptor = activity.getAssets().openFd(stripAssetPrefix(path))) {
                this.player.setDataSource(
                        fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength());
            }
        } else if (path.startsWith("file://")) {
            this.player.setDataSource(path.substring("file://".length()));
        } else {
            this.player.setDataSource(path);
        }

        // Needs setTextureId to have run, so that a SurfaceTexture exists to wrap.
        Surface surface = new Surface((SurfaceTexture) surfaceTexture);
        this.player.setSurface(surface);
        surface.release();

        // State is set before prepareAsync so that onPrepared finds PREPARING. It also makes
        // startAt ignore calls until preparation ends.
        state = State.PREPARING;
        this.player.prepareAsync();
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void startAt(int startPosition) {
        if (this.state != State.PREPARING) {
            this.state = State.PLAYING;
            this.seekTarget = startPosition;
        }
    }

    @Override
    public boolean isActive() {
        // Unlike isReady, this counts STOPPED and not PREPARED.
        return state == State.PLAYING || state == State.PAUSED || state == State.STOPPED;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setTextureId(int id) {
        // A new SurfaceTexture is made on every call; a previous one is released first.
        if (surfaceTexture != null) {
            ((SurfaceTexture) surfaceTexture).release();
        }
        surfaceTexture = new SurfaceTexture(id);
        textureId = id;
    }

    @Override
    public void refreshSurface() {
        // Rehooks output after detachSurface; surfaceDetached stays true until clearTexture.
        Surface surface = new Surface((SurfaceTexture) surfaceTexture);
        player.setSurface(surface);
        surface.release();
    }

    @Override
    public boolean hasTexture() {
        return textureId != -1;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean isReady() {
        return state == State.PLAYING || state == State.PAUSED || state == State.PREPARED;
    }

    @Override
    public void releasePlayer() {
        if (player != null) {
            // The outer check skips locking when there is no player. The re-check under the lock
            // stops two concurrent calls from releasing the same player twice.
            synchronized (this) {
                MediaPlayer player = this.player;
                if (player != null) {
                    player.reset();
                    player.release();
                    this.player = null;
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    @Override
    public boolean hasPlayer() {
        return player != null;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void onPrepared() {
        // Only PREPARING moves to PREPARED, so a late callback cannot undo a stop, pause or error
        // recorded meanwhile.
        if (state == State.PREPARING) {
            state = State.PREPARED;
        }
    }

    @Override
    public Object getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onStopped() {
        // Only marks the state; unlike stop it leaves the player and the saved position as they
        // are.
        state = State.STOPPED;
    }

    @Override
    public boolean isSurfaceDetached() {
        return surfaceDetached;
    }

    @Override
    public void pause() {
        pauseIfPlaying();
        // The state becomes PAUSED even when nothing was playing or no player exists.
        state = State.PAUSED;
    }

    @Override
    public void onError() {
        state = State.ERROR;
    }

    @Override
    public void detachSurface() {
        // A missing player or a MediaPlayer state exception both end in ERROR. The flag is set
        // only after pausing succeeds, and it stays set if setSurface then throws.
        try {
            pauseIfPlaying();
            surfaceDetached = true;
            player.setSurface(null);
        } catch (Exception e) {
            Log.e(TAG, "Can't pause media player, status will be set to ERROR.", e);
            state = State.ERROR;
        }
    }

    public final void pauseIfPlaying() {
        // Once ERROR is recorded the player is left alone, since MediaPlayer's isPlaying is not
        // valid in its error state.
        if (state != State.ERROR && player != null) {
            if (player.isPlaying()) {
                player.pause();
                int currentPosition = player.getCurrentPosition();
                // A reading of 0 keeps the earlier saved value, e.g. 3000 stays 3000.
                if (currentPosition > 0) {
                    position = currentPosition;
                }
            }
        }
    }

    @Override
    public void resume() {
        // Needs a texture and an existing, non-playing player; otherwise the state is left
        // unchanged.
        if (hasTexture() && player != null && !player.isPlaying()) {
            seekAndStart();
            state = State.PLAYING;
        }
    }

    @Override
    public void clearTexture() {
        // Does not delete the GL texture; it releases the SurfaceTexture and resets the
        // bookkeeping.
        if (surfaceTexture != null) {
            ((SurfaceTexture) surfaceTexture).release();
            surfaceTexture = null;
        }
        // The GL texture itself is not deleted; only the id is forgotten, so hasTexture reports
        // false.
        textureId = -1;
        surfaceDetached = false;
    }

    @Override
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    @Override
    public int getSeekTarget() {
        return seekTarget;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isPreparing() {
        return state == State.PREPARING;
    }

    @Override
    public boolean isPrepared() {
        return state == State.PREPARED;
    }

    /**
     * SEEK_CLOSEST lands on the exact frame at the saved position. Starting inside the
     * seek-complete listener makes playback begin only after that seek finishes. The listener
     * replaces any earlier one on the player.
     */
    public final void seekAndStart() {
        player.setLooping(looping);
        player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        player.setOnSeekCompleteListener(
                new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
    }
}
