/*
 * Drives an editor screen under Robolectric the way a user would, then checks what each action
 * leaves behind on the canvas, in files, in started intents, toasts and dialogs. Before each test,
 * start() builds a fresh screen whose class and intent come from the subclass through screen() and
 * startIntent(). The helpers then act on the shared activity and parent fields. Clicks and
 * permission answers run the main looper until idle, so posted work is done before the asserts.
 * Tests that rebuild the screen must reassign activity and parent, or later helpers act on the old
 * one.
 */
package ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doublenineapps.collage.maker.R;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The jobs both editor screens share, run on each screen as a user drives it. Subclasses name the
 * screen and the intent it is started with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTest {

    /**
     * Kept so that a test can recreate the screen; activity and parent must then be read again
     * from it.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /**
     * The canvas with id parent; frames and stickers are added to it as children.
     */
    protected ViewGroup parent;

    protected abstract Class<? extends Activity> screen();

    /**
     * By default the screen is started by an explicit intent naming its class; a subclass
     * overrides this to start it the way the system would.
     */
    protected Intent startIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), screen());
    }

    @Before
    public void start() {
        // The background work of each AsyncTask runs at once on the calling thread instead of on a
        // pool, so it is finished by the time the calling line returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the screen through create, start, resume and visible, so views exist and
        // are laid out before any test reads them.
        controller = Robolectric.buildActivity(screen(), startIntent()).setup();
        activity = controller.get();
        parent = activity.findViewById(R.id.parent);
    }

    protected void idle() {
        // Runs whatever has been queued on the main looper so far, such as posted UI updates and
        // task completions.
        shadowOf(getMainLooper()).idle();
    }

    protected void click(int id) {
        // performClick runs the listener at once; idle() then runs what that listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected ShadowActivity shadow() {
        return shadowOf(activity);
    }

    protected void grant(String... permissions) {
        // Grants at the application level, so any later permission check by the screen finds these
        // permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected void answer(int result) {
        // Answers the latest request with one result for every permission in it, as one tap on the
        // system dialog would.
        ShadowActivity.PermissionsRequest request = shadow().getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Only the activity's callback is invoked; the application's set of granted permissions
        // stays as grant() left it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** A picture file of the given size and colour, as a gallery or another app would hand it. */
    protected Uri picture(String name, int width, int height, int color) throws Exception {
        // PNG keeps colours exact, so tests can read a pixel back. The file goes in the cache dir,
        // and its file Uri is what the screen is handed.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The picture views of the frames on the canvas, in the order they were added. */
    protected List<ImageView> frames() {
        // Children that hold no view of id collageView are skipped, so the list holds only the
        // picture views of frames.
        List<ImageView> frames = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View frame = parent.getChildAt(i).findViewById(R.id.collageView);
            if (frame != null) {
                frames.add((ImageView) frame);
            }
        }
        return frames;
    }

    protected static Bitmap shown(ImageView image) {
        // Fails with a ClassCastException if the frame shows anything other than a bitmap
        // drawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string; null when none
     * matches.
     */
    protected View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected InterstitialAd ad(String field) throws Exception {
        // Reads a public static field of the screen class by name; get(null) works only because
        // the field is static.
        return (InterstitialAd) screen().getField(field).get(null);
    }

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on, so a trailing odd value is
     * dropped. The coordinates are taken as the receiving view's own.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Precision is 1, and every other field is 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int second(int action) {
        // Puts pointer index 1 into the action, so the event reports the second finger as the one
        // going down or up. For example ACTION_POINTER_DOWN, 5, becomes 5 or 256, which is 261.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    // Jobs 2 and 14: gallery pictures, and a cancelled pick.
    @Test
    public void galleryAddsEachPickedPictureAsAFrame() throws Exception {
        // Read access is granted up front, so the gallery click can go straight on to the chooser.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.gallery);
        Intent chooser = shadow().getNextStartedActivityForResult().intent;
        // The chooser carries the real pick intent inside it, under EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent data = new Intent();
        // Both pictures come back as ClipData items, the way a pick that allows multiple selection
        // returns them.
        ClipData clip = ClipData.newRawUri("", picture("red.png", 40, 30, Color.RED));
        clip.addItem(new ClipData.Item(picture("blue.png", 20, 50, Color.BLUE)));
        data.setClipData(clip);
        shadow().receiveResult(chooser, Activity.RESULT_OK, data);
        idle();

        List<ImageView> frames = frames();
        assertEquals(2, frames.size());
        // The red pixel and the 50-pixel height show that each file became its own frame, in the
        // order picked.
        assertEquals(Color.RED, shown(frames.get(0)).getPixel(5, 5));
        assertEquals(50, shown(frames.get(1)).getHeight());

        // A cancelled result comes with no data; it must only show the toast and leave the two
        // frames alone.
        shadow().receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        assertEquals(2, frames().size());
    }

    // Job 3: a photo from the camera app, written through the app's FileProvider.
    @Test
    public void cameraPhotoBecomesAFrame() throws Exception {
        // FileProvider keeps its roots across tests; each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is read by reflection after lifting the access check.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Write access and camera are granted so the click leads straight to the capture intent.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(R.id.open_camera);
        Intent capture = shadow().getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The photo must come back through a content Uri from the app's own provider, whose
        // authority is the package name plus ".provider".
        assertEquals(activity.getPackageName() + ".provider", output.getAuthority());

        // The fake camera writes its 60 by 40 photo before the result arrives, as a camera app
        // would.
        photo(output);
        shadow().receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();

        List<ImageView> frames = frames();
        assertEquals(1, frames.size());
        // A width of 60 shows the photo was read back from the provider's file at full size.
        assertEquals(60, shown(frames.get(0)).getWidth());

        // The screen is recreated while the camera app is in front.
        click(R.id.open_camera);
        capture = shadow().getNextStartedActivityForResult().intent;
        photo(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // recreate() destroys the activity and builds a new one. The fields are refreshed, and the
        // result delivered to the new instance must still find the photo that was written.
        activity = controller.recreate().get();
        parent = activity.findViewById(R.id.parent);
        shadow().receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(60, shown(frames().get(0)).getWidth());
    }

    /** What the camera app writes to the output it was given. */
    private void photo(Uri output) throws Exception {
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // Writing through the content resolver puts the bytes in the file that the provider maps
        // this Uri to.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    // Jobs 2 and 11, and the gallery's own permission asked again from the snackbar.
    @Test
    public void refusedGalleryPermissionAsksAgainForTheGallery() {
        // Nothing is granted, so the click asks for the permission. Its request code is kept to
        // prove the retry asks the same way.
        click(R.id.gallery);
        int galleryCode = shadow().getLastRequestedPermission().requestCode;
        answer(PackageManager.PERMISSION_DENIED);

        // After the denial a snackbar offers to ask again; its action view has the id
        // snackbar_action.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(galleryCode, shadow().getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_GRANTED);

        // Granting on the retry carries on to the gallery pick, so the user's first click is not
        // lost.
        Intent started = shadow().getNextStartedActivityForResult().intent;
        Intent pick = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    // Jobs 9 and 11: save after the permission is first refused, then granted from the snackbar.
    // The file is written on a worker thread; the canvas is drawn on the UI thread alone.
    @Test
    public void saveWritesTheCanvasAfterThePermission() {
        // Collects every thread on which the canvas background is drawn.
        Set<Thread> drawing = new HashSet<>();
        activity.findViewById(R.id.collageBgView).setBackground(new ColorDrawable(Color.WHITE) {
            @Override
            public void draw(Canvas canvas) {
                drawing.add(Thread.currentThread());
                super.draw(canvas);
            }
        });
        // Each task runs on a new thread that the executor joins before returning. The work really
        // leaves the main thread, yet the test stays in step with it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Reading alone, as the gallery's snackbar grants it, is not enough to write the file.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.llDonwload);
        // Save asks for write access even though read access is already held.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow().getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        View enable = activity.findViewById(R.id.snackbar_action);
        assertEquals("ENABLE", ((TextView) enable).getText().toString());
        assertNotNull(withText(activity.getWindow().getDecorView(), "Please Grant Permissions work properly"));

        // ENABLE asks again, and granting this time lets the save go on.
        enable.performClick();
        idle();
        answer(PackageManager.PERMISSION_GRANTED);

        File saved = savedFile();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is read, not the pixels, to compare with the canvas.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(parent.getWidth(), bounds.outWidth);
        assertEquals(parent.getHeight(), bounds.outHeight);
        // Only the main thread ever drew the background, so the canvas became a bitmap before the
        // worker took over.
        assertEquals(Collections.singleton(getMainLooper().getThread()), drawing);
    }

    // Job 12: the save ad's close runs the save.
    @Test
    public void closingTheSaveAdSaves() throws Exception {
        // The close callback is fired directly on the screen's static ad, with no ad shown and no
        // permission granted. The toast and the file must still appear.
        ad("saveInterstitialAd").getAdListener().onAdClosed();
        idle();
        savedFile();
    }

    /** The file the save toast names, which must exist. */
    private static File savedFile() {
        // The save reports its path in the toast; the path is everything after the fixed prefix.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Image Downloaded at : "));
        File saved = new File(toast.substring("Image Downloaded at : ".length()));
        assertTrue(saved.isFile());
        return saved;
    }

    // Job 10.
    @Test
    public void shareSendsTheCanvasFromTheMediaStore() {
        // Write access is granted up front so the share click sends at once.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.llShare);
        Intent send = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The media authority shows the picture was inserted into the MediaStore and shared from
        // there, not as a raw file.
        assertEquals("media", stream.getAuthority());
    }

    // Job 4.
    @Test
    public void stickerFromThePopupLandsOnTheCanvas() {
        int before = parent.getChildCount();
        click(R.id.llStickers);
        // The application shadow keeps the latest PopupWindow shown, which is the sticker popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = popup.getContentView().findViewById(R.id.sticker_grid);
        // One cell for each entry of the emojis array resource.
        assertEquals(activity.getResources().getIntArray(R.array.emojis).length, grid.getAdapter().getCount());

        // Clicks the first cell, using a view the adapter built for it; this must close the popup
        // and add exactly one child.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        assertFalse(popup.isShowing());
        assertEquals(before + 1, parent.getChildCount());
        // The new sticker is the last child. It holds an image with a drawable and its own delete
        // button.
        View sticker = parent.getChildAt(parent.getChildCount() - 1);
        assertNotNull(((ImageView) sticker.findViewById(R.id.sticker_iv)).getDrawable());
        assertNotNull(sticker.findViewById(R.id.cancel_btn));
    }

    // Job 5: Ok sets the chosen colour, cancel keeps the old one.
    @Test
    public void colorPickerSetsTheBackground() {
        View background = activity.findViewById(R.id.collageBgView);
        click(R.id.colorPickerView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Background Color", shadowOf(dialog).getTitle().toString());
        List<SeekBar> sliders = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), sliders);
        // Sliders are collected depth-first, which gives red, green, blue in layout order.
        sliders.get(0).setProgress(10);
        sliders.get(1).setProgress(120);
        sliders.get(2).setProgress(200);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.rgb(10, 120, 200), ((ColorDrawable) background.getBackground()).getColor());

        // Reopening shows the colour last chosen, so green is still at 120.
        click(R.id.colorPickerView);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        sliders.clear();
        collect(dialog.getWindow().getDecorView(), sliders);
        assertEquals(120, sliders.get(1).getProgress());
        // A change followed by the negative button is dropped, and the background keeps its
        // colour.
        sliders.get(0).setProgress(255);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Color.rgb(10, 120, 200), ((ColorDrawable) background.getBackground()).getColor());
    }

    /**
     * Walks the view tree depth-first, so sliders come back in the order they are laid out.
     */
    private static void collect(View view, List<SeekBar> sliders) {
        if (view instanceof SeekBar) {
            sliders.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sliders);
            }
        }
    }

    // Jobs 7 and 8: touch, drag, pinch, turn, then delete.
    @Test
    public void framesMoveScaleTurnAndDelete() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.gallery);
        Intent chooser = shadow().getNextStartedActivityForResult().intent;
        shadow().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture("p.png", 80, 80, Color.RED)));
        idle();
        View frame = parent.getChildAt(parent.getChildCount() - 1);
        View cancel = frame.findViewById(R.id.cancel_btn);

        // A touch given only to the background view leaves the frame's delete button hidden.
        activity.findViewById(R.id.collageBgView).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        assertEquals(View.GONE, cancel.getVisibility());

        float x = frame.getX();
        float y = frame.getY();
        // Points are in the frame's own frame. Going from (4, 4) to (34, 24) must shift the frame
        // by 30 across and 20 down.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 4, 4));
        assertEquals(View.VISIBLE, cancel.getVisibility());
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 34, 24));
        assertEquals(x + 30, frame.getX(), 0.01);
        assertEquals(y + 20, frame.getY(), 0.01);

        // Second finger down at (24, 4): the pair is 20 apart at an angle of 0 degrees.
        frame.dispatchTouchEvent(touch(second(MotionEvent.ACTION_POINTER_DOWN), 4, 4, 24, 4));
        // The second finger moves to (4, 44) while the first stays. The pair is now 40 apart at 90
        // degrees, so scale is 1 times 40 / 20, which is 2, and rotation is 0 + 90 - 0, which is
        // 90.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 4, 4, 4, 44));
        assertEquals(2, frame.getScaleX(), 0.01);
        assertEquals(90, frame.getRotation(), 0.01);

        // The delete button takes the whole frame off the canvas, not just its picture.
        cancel.performClick();
        idle();
        assertEquals(-1, parent.indexOfChild(frame));
    }
}
