package videoplayer.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.time.Duration;

import videoplayer.VideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerImplTest {
    final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final GlPlaybackBackend backend = new GlPlaybackBackend();

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Creates a player as the engine does: backend, texture, a MediaPlayer that reports prepared. */
    VideoPlayer prepared(String path, DataSource source) throws Exception {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 10));
        VideoPlayer video = backend.createPlayer(7, path);
        assertFalse(backend.initTexture(video)); // no GL context here: no valid texture name
        assertTrue(video.hasTexture());
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(mp -> video.onPrepared());
        video.prepare(activity, player);
        assertEquals(VideoPlayer.State.PREPARING, ((VideoPlayerImpl) video).state);
        idle(10);
        assertTrue(video.isPrepared());
        return video;
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        VideoPlayerImpl video = (VideoPlayerImpl) prepared("file:///sdcard/clip.mp4", DataSource.toDataSource("/sdcard/clip.mp4"));
        assertFalse(backend.supportsExternalOes());
        video.play(501);
        idle(1);
        assertTrue(video.isPlaying() && video.player.isPlaying());
        assertEquals(500, video.getSeekTarget());
        idle(2000);
        video.pause();
        assertEquals(VideoPlayer.State.PAUSED, video.state);
        assertFalse(video.player.isPlaying());
        assertTrue(video.getPosition() >= 2000);
        video.resume();
        idle(1);
        assertTrue(video.isPlaying() && video.player.isPlaying());
        assertTrue(video.player.getCurrentPosition() >= 2000);
        video.stop();
        assertTrue(video.isStopped() && video.isActive() && !video.isReady());
        assertEquals(0, video.getPosition());
        assertFalse(video.player.isPlaying());
        video.play(-1);
        idle(1);
        assertTrue(video.player.isLooping() && video.player.isPlaying());
        assertEquals(-1, video.getSeekTarget());
        video.onError();
        video.detachSurface();
        assertEquals(VideoPlayer.State.ERROR, video.state);
        assertTrue(video.isSurfaceDetached());
        video.releasePlayer();
        assertFalse(video.hasPlayer());
    }

    @Test
    public void replacedAndClearedTexturesAreReleased() {
        VideoPlayer video = backend.createPlayer(9, "file:///sdcard/clip.mp4");
        int[] released = {0};
        for (int i = 1; i <= 2; i++) {
            ((VideoPlayerImpl) video).surfaceTexture = new SurfaceTexture(i) {
                @Override public void release() { released[0]++; super.release(); }
            };
            if (i == 1) {
                backend.initTexture(video); // a new texture for the same player
            } else {
                video.clearTexture();
            }
            assertEquals(i, released[0]);
        }
    }

    @Test
    public void assetPathsOpenTheBundledFile() throws Exception {
        String asset = "html/ja/guide_top.html";
        assertEquals(asset, VideoPlayerImpl.stripAssetPrefix("file:///android_asset/" + asset));
        assertEquals("/sdcard/a.mp4", VideoPlayerImpl.stripAssetPrefix("/sdcard/a.mp4"));
        // The bundled file is found and opened by descriptor, which a compressed asset refuses.
        VideoPlayer video = backend.createPlayer(8, "file:///android_asset/" + asset);
        FileNotFoundException refused = assertThrows(FileNotFoundException.class, () -> video.prepare(activity, new MediaPlayer()));
        assertTrue(refused.getMessage().contains("compressed"));
    }
}
