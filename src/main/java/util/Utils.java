package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Picture helpers shared by both editor screens.
 */
public class Utils {

    private static final Random random = new Random();

    /**
     * The view as drawn now, its background included, in a bitmap of its size. Where the view has
     * no background of its own the bitmap starts white, so a saved JPEG has no black gaps.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A copy a quarter of the size in each direction; shown stretched back, it looks soft.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / 4);
        int height = Math.max(1, bitmap.getHeight() / 4);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The largest power of two that, dividing the bounds read into options, keeps both sides at
     * or above the wanted size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Measures, lays out and draws a view that is not on screen into a bitmap of its own size.
     */
    public static Bitmap getDrawableCache(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a new JPEG under the pictures folder of external storage, with a name
     * no other save has, and tells the media scanner of it. Returns the file's path, or null when
     * it could not be written.
     */
    public static String saveImage(Bitmap bitmap, Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Collage");
        dir.mkdirs();
        try {
            File file = File.createTempFile("collage_", ".jpg", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether an action is preceded by its interstitial: about one time in four.
     */
    public static boolean showAd() {
        return random.nextBoolean() & random.nextBoolean();
    }
}
