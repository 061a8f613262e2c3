/*
 * Contract for one video player that renders into a texture, combining a MediaPlayer, a texture id
 * with its surface texture, and a playback State. Callers set the texture, prepare with an
 * Activity and a MediaPlayer, and report onPrepared, onError or onStopped back. After that they
 * play, pause, resume or stop. detachSurface and refreshSurface unhook and rehook the video output
 * without discarding the player.
 */
package videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

public interface VideoPlayer {
    enum State {INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR}

    boolean hasTexture();

    int getTextureId();

    void setTextureId(int id);

    void play(int startAtMs);

    void resume();

    void stop();

    boolean isPlaying();
    boolean isPreparing();
    boolean isPrepared();
    boolean isReady();
    boolean isActive();

    void detachSurface();
    boolean isSurfaceDetached();
    void refreshSurface();

    void pause();
    void onStopped();
    boolean isStopped();

    void releasePlayer();
    void clearTexture();
    boolean hasPlayer();

    long getId();
    void setMuted(boolean muted);
    boolean isMuted();
    float getAspectRatio();
    Object getSurfaceTexture();
    void onError();

    String getPath();
    int getPosition();

    int getSeekTarget();
    void startAt(int positionMs);

    void onPrepared();

    void prepare(final Activity activity, MediaPlayer player) throws IOException;
}
