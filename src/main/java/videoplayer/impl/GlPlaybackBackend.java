/*
 * Implements the backend with OpenGL ES 2.0 calls and Android's SurfaceTexture. createPlayer
 * builds a VideoPlayerImpl. initTexture allocates an external OES texture and has the player build
 * its SurfaceTexture on it. updateTexture then latches each new video frame. The GL methods need a
 * thread with a current GL context.
 */
package videoplayer.impl;

import videoplayer.PlaybackBackend;
import videoplayer.VideoPlayer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class GlPlaybackBackend implements PlaybackBackend {
    @Override
    public VideoPlayer createPlayer(long id, String path) {
        return new VideoPlayerImpl(id, path);
    }

    /**
     * Latches the newest frame before reading the matrix, since the matrix belongs to the latched
     * frame. The array needs 16 floats (a column-major 4x4), and initTexture must have run first
     * so the surface texture exists.
     */
    public void updateTexture(VideoPlayer videoPlayer, float[] transformationMatrix) {
        ((SurfaceTexture) videoPlayer.getSurfaceTexture()).updateTexImage();
        ((SurfaceTexture) videoPlayer.getSurfaceTexture()).getTransformMatrix(transformationMatrix);
    }

    public boolean supportsExternalOes() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // glGetString gives null when no context is current, so that case reports no support.
        return extensions != null && extensions.contains("GL_OES_EGL_image_external");
    }

    public boolean initTexture(VideoPlayer videoPlayer) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int glTextureId = textures[0];
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, glTextureId);
        // External OES textures allow no mipmaps and only clamp-to-edge wrapping, hence these
        // filter and wrap choices.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        android.util.Log.i("glinfo", "Max texture size = " + maxSize[0]);

        // Creates the player's SurfaceTexture on this texture.
        videoPlayer.setTextureId(glTextureId);

        // Succeeds only if the SurfaceTexture was built and the id names a live texture in the
        // current context.
        return videoPlayer.getSurfaceTexture() != null && GLES20.glIsTexture(videoPlayer.getTextureId());
    }
}
