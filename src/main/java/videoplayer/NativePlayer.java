/*
 * Player operations that each take a long id as their first argument to select the target player.
 */
package videoplayer;

public interface NativePlayer {
    void setDataSource(long id, String uri);

    void prepare(long id);

    void updateTransform(long id, int width, float height, float[] transformMatrix);

    void seekTo(long id, int ms);

    void release(long id);
}
