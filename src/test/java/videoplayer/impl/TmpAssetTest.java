package videoplayer.impl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class TmpAssetTest {
    @Test public void t() throws Exception {
        try { RuntimeEnvironment.getApplication().getAssets().openFd("file:///android_asset/html/ja/guide_top.html"); } catch (Exception e) { System.out.println("MISSING: " + e); }
    }
}
