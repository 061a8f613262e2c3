package rendering;

import static org.junit.Assert.*;

import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.internal.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderingDispatcherTest {
    /** A frame listener that writes each callback it gets into the shared log under its name. */
    static f_2 listener(StringBuilder log, String name) {
        return new f_2() {
            @Override public void b() { log.append(name).append("created "); }
            @Override public void a(int width, int height) { log.append(name).append(width).append('x').append(height).append(' '); }
            @Override public void a() { log.append(name).append("frame "); }
            @Override public void onUpdate() { log.append(name).append("update "); }
        };
    }

    static void renderOnce(RenderExtension extension) {
        extension.onSurfaceCreated(null, null);
        extension.onSurfaceChanged(null, 4, 3);
        extension.onDrawFrame(null);
        extension.onUpdate();
    }

    @Test
    public void eachCallbackReachesEveryListenerOnce() {
        RenderingDispatcher dispatcher = new RenderingDispatcher();
        StringBuilder first = new StringBuilder(), second = new StringBuilder();
        f_2 removed = listener(first, "");
        dispatcher.addListener(removed);
        dispatcher.addListener(removed);
        dispatcher.addListener(listener(second, ""));
        RenderExtension extension = dispatcher.provideRenderExtension();
        renderOnce(extension);
        assertEquals("created 4x3 frame update ", first.toString());
        assertEquals(first.toString(), second.toString());

        dispatcher.removeListener(removed);
        renderOnce(extension);
        assertEquals("created 4x3 frame update ", first.toString());
        assertEquals("created 4x3 frame update created 4x3 frame update ", second.toString());
    }
}
