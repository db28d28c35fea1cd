/*
 * Runs the shared editor jobs on the screen that receives pictures shared from other apps. It also
 * checks how that screen treats a share of one image, of several, or of a type it refuses. share()
 * resolves the intent through the package manager first, so the manifest's filters must route it
 * here. It then builds a new screen from that intent and points activity and parent at it.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;

import com.doublenineapps.collage.maker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class OnSendCollageActivityTest extends EditorTest {

    @Override
    protected Class<? extends Activity> screen() {
        return OnSendCollageActivity.class;
    }

    // Job 13, started by hand with no shared image.
    @Test
    public void plainLaunchAsksForImages() {
        // The default start is an explicit intent with no stream, so the screen reports that it
        // wants images and adds no frame.
        assertEquals("Please select only images", ShadowToast.getTextOfLatestToast());
        assertEquals(0, frames().size());
    }

    /** Shares as another app would: the manifest's filter picks the screen. */
    private void share(Intent intent) {
        // resolveActivity gives null when no filter matches, and the next line then fails on it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(OnSendCollageActivity.class.getName(), target.activityInfo.name);
        // Only activity and parent move to the new screen; controller still belongs to the one
        // start() built.
        activity = Robolectric.buildActivity(OnSendCollageActivity.class, intent).setup().get();
        parent = activity.findViewById(R.id.parent);
    }

    // Job 13: one shared image becomes a frame, several one frame each; a gif is refused.
    @Test
    public void sharedImagesBecomeFrames() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        images.add(picture("a.png", 30, 30, Color.RED));
        images.add(picture("b.png", 30, 30, Color.BLUE));
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, images.get(0)));
        assertEquals(1, frames().size());
        // Each share builds a new screen, so frame counts start again from zero.
        assertEquals(Color.RED, shown(frames().get(0)).getPixel(1, 1));

        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        assertEquals(2, frames().size());
        // The second frame is blue, so the frames follow the order of the shared list.
        assertEquals(Color.BLUE, shown(frames().get(1)).getPixel(1, 1));

        // Cleared so that the toast checked next can only come from the gif share.
        ShadowToast.reset();
        share(new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, images.get(0)));
        assertEquals("Please select only images", ShadowToast.getTextOfLatestToast());
        // The gif is refused as a whole: the screen shows no frame at all.
        assertEquals(0, frames().size());
    }
}
