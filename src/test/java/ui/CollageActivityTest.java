/*
 * Runs the shared editor jobs on the collage screen, started through the app's launcher intent. It
 * adds checks of that screen's toolbar, its blur toggle and the sample-size arithmetic in Utils.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.doublenineapps.collage.maker.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import util.Utils;

public class CollageActivityTest extends EditorTest {

    @Override
    protected Class<? extends Activity> screen() {
        return CollageActivity.class;
    }

    @Override
    protected Intent startIntent() {
        // Resolving the package's launch intent starts the screen as a user would, and also proves
        // the manifest makes this screen the launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CollageActivity.class.getName(), launcher.getComponent().getClassName());
        return launcher;
    }

    // Job 1.
    @Test
    public void launcherOpensTheEditor() {
        assertTrue(parent.isShown());
        assertEquals(parent, activity.findViewById(R.id.collageBgView).getParent());
        // Each tool is a group whose first child is its label; the cast to TextView fails if a
        // tool is laid out otherwise.
        int[] tools = {R.id.gallery, R.id.open_camera, R.id.llStickers, R.id.llBlur, R.id.llDonwload, R.id.llShare};
        for (int tool : tools) {
            View word = ((ViewGroup) activity.findViewById(tool)).getChildAt(0);
            assertTrue(((TextView) word).getText().length() > 0);
        }
        assertTrue(((TextView) activity.findViewById(R.id.colorPickerView)).getText().length() > 0);
        assertTrue(activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertTrue(activity.findViewById(R.id.adViewGallery) instanceof AdView);
    }

    // Job 6: Blur toggles the Blurry layer and the overlay; Gallery removes the blur first.
    @Test
    public void blurTogglesAndGalleryRemovesIt() {
        ImageView overlay = activity.findViewById(R.id.overlay);
        // Child counts are taken relative to this start, so the test holds whatever fixed children
        // the canvas already has.
        int children = parent.getChildCount();
        click(R.id.llBlur);
        assertEquals(children + 1, parent.getChildCount());
        assertNotNull(overlay.getDrawable());
        assertEquals(overlay, parent.getChildAt(parent.getChildCount() - 1));

        click(R.id.llBlur);
        assertEquals(children, parent.getChildCount());
        assertNull(overlay.getDrawable());

        // Blur is switched on again so that the gallery click has a blur to take away.
        click(R.id.llBlur);
        click(R.id.gallery);
        assertEquals(children, parent.getChildCount());
        assertNull(overlay.getDrawable());
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheTarget() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // Halves are 2000 by 1500. They stay at or above 480 by 360 at divisors 1, 2 and 4, so the
        // loop doubles to 8; at 8 they are 250 by 187, so it stops. With 376 high, at 4 the height
        // half is 375 below 376, so it stops at 4.
        assertEquals(8, Utils.calculateInSampleSize(options, 480, 360));
        assertEquals(4, Utils.calculateInSampleSize(options, 480, 376));
        options.outWidth = 100;
        options.outHeight = 100;
        // A 100 by 100 picture is already below the target, so the outer test fails and the size
        // stays 1.
        assertEquals(1, Utils.calculateInSampleSize(options, 480, 360));
    }
}
