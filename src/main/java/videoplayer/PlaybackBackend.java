/*
 * Declares how players are created and how their textures are checked, set up and refreshed.
 */
package videoplayer;

public interface PlaybackBackend {
    boolean supportsExternalOes();
    boolean initTexture(VideoPlayer videoPlayer);
    VideoPlayer createPlayer(long id, String path);
    void updateTexture(VideoPlayer videoPlayer, float[] transformationMatrix);
}
