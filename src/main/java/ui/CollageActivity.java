/*
 * Builds a photo collage on one full-screen canvas and lets the user save or share a capture of
 * it. Gallery picks, camera shots and emoji stickers each become a draggable frame added to the
 * parent layout, with random placement and a cancel button that removes the frame. Every action
 * first passes through checkPermission. When that permission is granted, the action may be held
 * behind an interstitial ad, and it then runs in that ad's onAdClosed callback. The blurred flag,
 * the cancels list and mImageUri are state shared across clicks, activity results and permission
 * callbacks.
 */
package ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doublenineapps.collage.maker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.skydoves.colorpickerpreference.ColorEnvelope;
import com.skydoves.colorpickerpreference.ColorListener;
import com.skydoves.colorpickerpreference.ColorPickerDialog;

import helper.MultiTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.wasabeef.blurry.Blurry;

import util.Utils;

/**
 * Screen hosting the collage editor; it owns the frame views added to parent and the four
 * interstitial ads created in onCreate.
 */
public class CollageActivity extends AppCompatActivity {

    /**
     * Permission request codes passed to checkPermission and returned to
     * onRequestPermissionsResult; the camera flow asks for storage and camera together, the
     * gallery flow for storage only.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;
    public static final int PERMISSIONS_MULTIPLE_REQUEST_GALLERY = 234;
    /**
     * Storage request codes for save and share, sharing the permission callback with the two codes
     * above, so all four values must stay distinct from each other.
     */
    private static final int REQUEST_STORAGE_DOWNLOAD = 0;
    private static final int REQUEST_STORAGE_SHARE = 1;
    /**
     * Activity-result codes; CAMERA_REQUEST_CODE equals REQUEST_STORAGE_SHARE (both 1), which is
     * harmless only because one arrives in onActivityResult and the other in
     * onRequestPermissionsResult.
     */
    private static final int GALLERY_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 1;
    /**
     * Static interstitials assigned by the init*Int methods in onCreate; any code that shows one
     * must run after onCreate or these are still null.
     */
    public static InterstitialAd shareInterstitialAd;
    public static InterstitialAd galleryInterstitialAd;
    public static InterstitialAd saveInterstitialAd;
    public static InterstitialAd cameraInterstitialAd;
    /**
     * Filled once in onCreate from the default display; its halves bound the random position of
     * every new frame.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private RelativeLayout parent;
    private ProgressBar progressBar;
    private ColorPickerDialog.Builder builder;
    private int[] emojis;
    private Random random = new Random();
    private View background;
    private ImageView overlay;
    private Uri mImageUri;
    /**
     * Cancel buttons of every frame still on the canvas, so hideCancels can hide them all; a
     * frame's button is removed from the list when that frame is deleted.
     */
    private List<View> cancels = new ArrayList<>();
    /**
     * True while a Blurry layer and the snapshot overlay are on parent; the blur button and
     * removeBlur keep it in step with that state.
     */
    private boolean blurred = false;

    /**
     * Undoes the blur only when it is on, so calling it when already unblurred does nothing; used
     * before any action that changes the collage's content or colour.
     */
    private void removeBlur() {
        if (blurred) {
            Blurry.delete(parent);
            overlay.setImageDrawable(null);
            blurred = !blurred;
        }
    }

    /**
     * Hides the cancel button of every frame so they do not show up in a saved or shared capture;
     * touching the background does the same.
     */
    private void hideCancels() {
        for (View cancel : cancels) {
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a fresh dark-themed colour dialog on each call; Ok paints the collage background
     * view with the chosen colour and cancel only dismisses the dialog.
     */
    private void initBuilder() {

        builder = new ColorPickerDialog.Builder(CollageActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Select Background Color");
        builder.setPreferenceName("Color");
        builder.setPositiveButton("Ok", new ColorListener() {
            @Override
            public void onColorSelected(ColorEnvelope colorEnvelope) {
                background.setBackgroundColor(colorEnvelope.getColor());
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.collage_activity);

        // Full-screen mode, set before the display metrics are read on the next lines, so the
        // metrics describe the whole display rather than the area below a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        parent = findViewById(R.id.parent);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Touching the empty background hides all cancel buttons; returning true consumes the
        // touch so it goes no further.
        findViewById(R.id.collageBgView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideCancels();
                return true;
            }
        });

        progressBar = findViewById(R.id.progressBar);

        // Gallery and camera clear the blur and then go through checkPermission, which either
        // opens the picker at once, shows an ad first, or asks for permission and continues in
        // onRequestPermissionsResult.
        LinearLayout llGallery = findViewById(R.id.gallery);
        llGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBlur();
                checkPermission(PERMISSIONS_MULTIPLE_REQUEST_GALLERY);
            }
        });
        LinearLayout llOpenCam = findViewById(R.id.open_camera);
        llOpenCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBlur();
                checkPermission(PERMISSIONS_MULTIPLE_REQUEST);
            }
        });

        // Save and share only hide the cancel buttons and keep any blur, so what is captured
        // matches what the user sees.
        LinearLayout llDownload = findViewById(R.id.llDonwload);
        llDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCancels();
                checkPermission(REQUEST_STORAGE_DOWNLOAD);

            }
        });
        LinearLayout llShare = findViewById(R.id.llShare);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCancels();
                checkPermission(REQUEST_STORAGE_SHARE);

            }
        });

        // Clears any blur and opens the emoji grid; a tapped emoji becomes a sticker frame.
        LinearLayout llStickers = findViewById(R.id.llStickers);
        llStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBlur();
                openStickerPopup();

            }
        });

        // The builder is rebuilt on every click by initBuilder before being shown.
        TextView colorPicker = findViewById(R.id.colorPickerView);
        background = findViewById(R.id.collageBgView);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBlur();
                initBuilder();
                builder.show();
            }
        });


        overlay = findViewById(R.id.overlay);
        LinearLayout llBlur = findViewById(R.id.llBlur);
        // Toggles blur: a second tap removes the Blurry layer and clears the overlay image.
        llBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCancels();
                if (blurred) {
                    Blurry.delete(parent);
                    overlay.setImageDrawable(null);
                } else {
                    // Blurs parent with radius 25 and sampling 2, animated over 500 ms.
                    Blurry.with(CollageActivity.this).radius(25).sampling(2).animate(500).onto(parent);
                    // A snapshot of parent is copied, scaled by Utils and shown in the overlay,
                    // which is brought to the front so it sits above the existing frames.
                    Bitmap snapshot = Utils.getBitmapFromView(parent);
                    Bitmap scaled = snapshot.copy(snapshot.getConfig(), snapshot.isMutable());
                    scaled = Utils.scaleDownBitmap(scaled);
                    overlay.setImageBitmap(scaled);
                    overlay.bringToFront();
                }
                // Flipped in both branches, so the flag always records the state just entered.
                blurred = !blurred;
            }
        });


        // The four interstitials must be created here, before any click handler or permission
        // callback reads them.
        initGalleryInt();
        initSaveInt();
        initShareInt();
        initCameraInt();

        // The banner ad loads once per screen creation with a default request.
        AdView adView = findViewById(R.id.adViewGallery);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The screen may be recreated while the camera app is in front; grabImage then needs it.
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts back the camera output URI saved in onSaveInstanceState so grabImage can read the
        // photo after recreation.
        mImageUri = savedInstanceState.getParcelable("mImageUri");
    }

    /**
     * Stores the bitmap in the shared media store with the title "Title" and returns the content
     * URI that insertImage reports, which share sends to the receiving app.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Captures parent, stores the copy in the media store and offers it through the system send
     * chooser as an image stream; any failure, including an unparsable store path, ends in a toast
     * showing the exception.
     */
    private void share() {

        try {
            Bitmap original = Utils.getBitmapFromView(parent);
            original = original.copy(original.getConfig(),original.isMutable());
            Uri uri = getImageUri(this, original);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpg");

            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the image in two passes: the first reads only its size, the second decodes a
     * subsampled bitmap sized for half the screen.
     */
    private Bitmap decodeBitmap(Uri uri, ContentResolver cr) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and allocates no
        // pixels.
        opts.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Target is half the screen on each axis; a 1080 × 1920 display gives 540 × 960.
        int height = displayMetrics.heightPixels / 2;
        int width = displayMetrics.widthPixels / 2;

        // BitmapFactory divides both sides by inSampleSize, so a value of 4 turns a 4000 × 3000
        // photo into about 1000 × 750.
        opts.inSampleSize = Utils.calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        // The stream is opened again because the bounds pass consumed the first one; both are
        // closed by try-with-resources.
        try (InputStream in = cr.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }

    }

    /**
     * Adds one picked image as a draggable frame: the frame is positioned, filled with the decoded
     * bitmap, added to parent, and its cancel button is registered in cancels.
     */
    private void setImageToView(Uri uri) throws IOException {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.collage_image, null, false);

        final CollageImage image = view.findViewById(R.id.collageView);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        Random rand = new Random();

        // nextInt(n) returns 0 to n−1, so on a 1080-pixel-wide screen x falls between 0 and 539; a
        // half-dimension of 0 would make nextInt throw.
        final int x = rand.nextInt(displayMetrics.widthPixels / 2);
        final int y = rand.nextInt(displayMetrics.heightPixels / 2);
        view.setX(x);
        view.setY(y);

        // Decoding happens after the view is inflated but before it is added, so a decoding
        // IOException leaves parent unchanged and reaches onActivityResult's catch.
        Bitmap bitmap = decodeBitmap(uri, getContentResolver());

        image.setImageBitmap(bitmap);
        // The touch listener receives the cancel button so it can act on it while the frame is
        // handled; the frame itself takes touches to move.
        final MultiTouchListener listener = new MultiTouchListener(cancel);
        view.setOnTouchListener(listener);
        parent.addView(view);
        // Removing the frame also drops its button from cancels, so hideCancels never touches
        // views that are gone.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(view);
                cancels.remove(cancel);
            }
        });
        cancels.add(cancel);

    }

    /**
     * Renders an emoji string into an inflated text view that is never attached, turns it into a
     * bitmap through Utils, and places it as a sticker.
     */
    private void addViewToParent(String str) throws IOException {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.emoji_image, null, false);

        TextView emoji = view.findViewById(R.id.emoji_item);
        emoji.setText(str);
        Bitmap bitmap = Utils.getDrawableCache(view);
        setBitmapToView(bitmap);
    }

    /**
     * Same placement and cancel wiring as setImageToView, but with the sticker layout and a ready
     * bitmap instead of a decoded URI.
     */
    private void setBitmapToView(Bitmap bitmap) throws IOException {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.sticker_image, null, false);

        ImageView image = view.findViewById(R.id.sticker_iv);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        Random rand = new Random();

        final int x = rand.nextInt(displayMetrics.widthPixels / 2);
        final int y = rand.nextInt(displayMetrics.heightPixels / 2);
        view.setX(x);
        view.setY(y);
        image.setImageBitmap(bitmap);
        MultiTouchListener listener = new MultiTouchListener(cancel);
        view.setOnTouchListener(listener);
        parent.addView(view);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(view);
                cancels.remove(cancel);
            }
        });
        cancels.add(cancel);

    }
    /**
     * Adds a collage frame with no image yet and returns its image view, so the camera result can
     * be decoded straight into it by grabImage.
     */
    private CollageImage getEmptyImageToView() throws IOException {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.collage_image, null, false);

        final CollageImage image = view.findViewById(R.id.collageView);
        Random rand = new Random();

        final int x = rand.nextInt(displayMetrics.widthPixels / 2);
        final int y = rand.nextInt(displayMetrics.heightPixels / 2);
        view.setX(x);
        view.setY(y);

        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        MultiTouchListener listener = new MultiTouchListener(cancel);
        view.setOnTouchListener(listener);
        parent.addView(view);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(view);
                cancels.remove(cancel);
            }
        });
        cancels.add(cancel);
        return image;

    }

    /**
     * Handles both the picker and the camera; any other request code, or a cancelled result, shows
     * the not-picked toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && null != data) {

                // A single pick arrives as getData; a multiple pick, allowed by openGallery,
                // arrives as ClipData with one frame added per item, in order.
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    setImageToView(uri);
                } else {
                    if (data.getClipData() != null) {
                        ClipData mClipData = data.getClipData();
                        for (int i = 0; i < mClipData.getItemCount(); i++) {
                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();
                            setImageToView(uri);
                        }
                    }
                }

            }
            else if(requestCode ==CAMERA_REQUEST_CODE&&resultCode ==RESULT_OK){

                // The camera branch does not require data, because the photo was written to
                // mImageUri; an empty frame is added first and then filled.
                try {
                    grabImage(getEmptyImageToView());
                } catch (Exception e) {
                    Toast.makeText(this, "Error in capturing image: " + e, Toast.LENGTH_LONG).show();
                }

            }else{
                // Reached for any other request code as well as a cancelled pick or shot.
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong" + e, Toast.LENGTH_LONG).show();
        }

        // The superclass is called last, after the toasts, whatever happened above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues each flow after the system dialog; granted results run the same ad-or-action step
     * as checkPermission, while a denial shows a persistent snackbar whose ENABLE asks again with
     * the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_STORAGE_DOWNLOAD: {
                // An empty results array, which the system delivers when the request is
                // interrupted, skips the case with no action.
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {

                        // With Utils.showAd() true and the ad loaded, the save waits for the ad's
                        // onAdClosed; otherwise the DownloadTask starts at once.
                        if (Utils.showAd()) {
                            if (saveInterstitialAd.isLoaded()) {
                                saveInterstitialAd.show();
                            } else {
                                new DownloadTask().execute();
                            }
                        } else {
                            new DownloadTask().execute();
                        }
                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly", Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, REQUEST_STORAGE_DOWNLOAD);
                                    }
                                }).show();
                    }
                }
                break;
            }
            case REQUEST_STORAGE_SHARE: {
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {

                        if (Utils.showAd()) {
                            if (shareInterstitialAd.isLoaded()) {
                                shareInterstitialAd.show();
                            } else {
                                new ShareTask().execute();
                            }
                        } else {
                            new ShareTask().execute();
                        }
                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly", Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, REQUEST_STORAGE_SHARE);
                                    }
                                }).show();
                    }
                }
                break;
            }
            case PERMISSIONS_MULTIPLE_REQUEST_GALLERY: {
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {

                        if (Utils.showAd()) {
                            if (galleryInterstitialAd.isLoaded()) {
                                galleryInterstitialAd.show();
                            } else {
                                openGallery();
                            }
                        } else {
                            openGallery();
                        }

                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly", Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                        }, PERMISSIONS_MULTIPLE_REQUEST_GALLERY);
                                    }
                                }).show();
                    }
                }
                break;
            }
            // The results follow the request array order used for this code: index 0 is storage
            // and index 1 is camera.
            case PERMISSIONS_MULTIPLE_REQUEST: {
                if (grantResults.length > 0) {
                    boolean cameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraPermission && writeExternalFile) {

                        // The non-short-circuit & still consumes both booleans, so a loaded ad
                        // shows with probability 1/4 here and the camera otherwise opens directly.
                        if(cameraInterstitialAd.isLoaded()&&random.nextBoolean()&random.nextBoolean()){
                            cameraInterstitialAd.show();
                        }else{
                            openCamera();
                        }

                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly", Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.CAMERA}, PERMISSIONS_MULTIPLE_REQUEST);
                                    }
                                }).show();
                    }
                }
                break;
            }
        }

    }

    /**
     * Single entry point for camera, gallery, save and share; permissionId chooses which
     * permissions are checked and which action runs once they are held.
     */
    private void checkPermission(final int permissionId) {

        if (permissionId == PERMISSIONS_MULTIPLE_REQUEST) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is −1, so the sum is 0 only when both
            // are granted; one denial gives −1 and two give −2.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat
                    .checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // If the system says a rationale should be shown, the request waits for the
                // snackbar's ENABLE tap; otherwise the system dialog opens right away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                    Snackbar.make(parent, "Please Grant Permissions to click photo", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA}, permissionId);

                                }
                            }).show();
                } else {

                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, permissionId);
                }
            } else {

                // Already granted: the camera opens now, or after the interstitial closes when an
                // ad is due and loaded.
                if (Utils.showAd()) {
                    if (cameraInterstitialAd.isLoaded()) {
                        cameraInterstitialAd.show();
                    } else {
                        openCamera();
                    }
                } else {
                    openCamera();
                }
            }

        } else if (permissionId == PERMISSIONS_MULTIPLE_REQUEST_GALLERY) {
            // Gallery flow: a missing permission leads to a request under this code; a granted one
            // opens the picker, possibly after an ad.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Snackbar.make(parent, "Please Grant Permissions to click photo", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionId);
                                }
                            }).show();
                } else {

                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, permissionId);
                }
            } else {
                if (Utils.showAd()) {

                    if (galleryInterstitialAd.isLoaded()) {
                        galleryInterstitialAd.show();
                    } else {
                        openGallery();
                    }
                } else {
                    openGallery();
                }
            }

        } else if (permissionId == REQUEST_STORAGE_DOWNLOAD) {
            // Save flow: when storage write is held the DownloadTask runs here or after the save
            // ad closes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Snackbar.make(parent, "Please Grant Permissions to click photo", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionId);
                                }
                            }).show();
                } else {

                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, permissionId);
                }
            } else {
                if (Utils.showAd()) {
                    if (saveInterstitialAd.isLoaded()) {
                        saveInterstitialAd.show();
                    } else {
                        new DownloadTask().execute();
                    }
                } else {
                    new DownloadTask().execute();
                }
            }
        } else if (REQUEST_STORAGE_SHARE == permissionId) {
            // Share flow mirrors save, ending in ShareTask instead of DownloadTask.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Snackbar.make(parent, "Please Grant Permissions to click photo", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionId);
                                }
                            }).show();
                } else {

                    ActivityCompat.requestPermissions(CollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, permissionId);
                }
            } else {
                if (Utils.showAd()) {
                    if (shareInterstitialAd.isLoaded()) {
                        shareInterstitialAd.show();
                    } else {
                        new ShareTask().execute();
                    }
                } else {
                    new ShareTask().execute();
                }
            }
        }
    }

    /**
     * Saves a capture of parent as drawn, including stickers and any blur overlay. The value from
     * Utils.saveImage is later shown as the saved location.
     */
    private String download(Bitmap original) {
        original = original.copy(original.getConfig(),original.isMutable());
        return Utils.saveImage(original, this);
    }

    /**
     * Opens a chooser for any image type, allowing several picks; the result returns to
     * onActivityResult under GALLERY_REQUEST_CODE.
     */
    private void openGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), GALLERY_REQUEST_CODE);
    }

    /**
     * Creates the share interstitial and starts loading it; its listener makes closing the ad the
     * trigger for the deferred share.
     */
    private void initShareInt() {

        shareInterstitialAd = new InterstitialAd(this);
        shareInterstitialAd.setAdUnitId(getString(R.string.share_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        shareInterstitialAd.loadAd(adRequest);

        shareInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // A new ad is requested before the share starts, so the next share can show one.
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
                new ShareTask().execute();
            }

            // A failed load immediately requests another ad, and the same happens when the user
            // leaves the app from the ad.
            @Override
            public void onAdFailedToLoad(int i) {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });
    }

    /**
     * Save counterpart of initShareInt: closing this ad starts the DownloadTask.
     */
    private void initSaveInt() {

        saveInterstitialAd = new InterstitialAd(this);
        saveInterstitialAd.setAdUnitId(getString(R.string.save_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        saveInterstitialAd.loadAd(adRequest);

        saveInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
                new DownloadTask().execute();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {

                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Gallery interstitial; closing it opens the picker that checkPermission deferred.
     */
    private void initGalleryInt() {
        galleryInterstitialAd = new InterstitialAd(this);
        galleryInterstitialAd.setAdUnitId(getString(R.string.click_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        galleryInterstitialAd.loadAd(adRequest);
        galleryInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
                openGallery();
            }

            @Override
            public void onAdFailedToLoad(int i) {

                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {

                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }
    private void initCameraInt(){

        cameraInterstitialAd = new InterstitialAd(this);
        // Uses the same ad unit string as the gallery interstitial but is a separate object with
        // its own listener, which opens the camera on close.
        cameraInterstitialAd.setAdUnitId(getString(R.string.click_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        cameraInterstitialAd.loadAd(adRequest);
        cameraInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
                openCamera();
            }

            @Override
            public void onAdFailedToLoad(int i) {

                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {

                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }
    /**
     * Reserves a unique file name, exposes it through the app's FileProvider and asks the camera
     * app to write the photo there; the URI is kept in mImageUri for the result.
     */
    private void openCamera(){

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file;
        try {
            // createTempFile makes the file to get a unique name, and deleting it leaves the name
            // free for the camera to write; failure shows a toast and the camera is not launched.
            file = createTemporaryFile("picture", ".jpg");
            file.delete();
        } catch (Exception e) {
            Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
            return;
        }
        // The authority is the package name plus ".provider" and must match a provider declared by
        // the app, or getUriForFile throws.
        mImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
    /**
     * Signals a change on mImageUri, then decodes the photo at half-screen size into the given
     * view; a failure leaves the frame empty and shows a toast.
     */
    public void grabImage(ImageView imageView) {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();

        try {
            imageView.setImageBitmap(decodeBitmap(mImageUri,cr));
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Places temp files in a hidden ".temp" folder at the external storage root, creating it when
     * absent; createTempFile throws if the folder still cannot be used.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Launches the capture app without an output URI, and only when some app can handle the
     * intent.
     */
    private void openFCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }

    }

    /**
     * Shows a full-screen, focusable popup with a grid of emojis read from the emojis resource; a
     * tap inserts that emoji as a sticker and closes the popup.
     */
    private void openStickerPopup() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.sticker_popup_window, null);

        // Each entry is a Unicode code point, stored in the field so the click listener can read
        // it by grid position.
        emojis = getResources().getIntArray(R.array.emojis);
        GridView gridView = customView.findViewById(R.id.sticker_grid);
        EmojiViewAdapter emojiViewAdapter = new EmojiViewAdapter(this, emojis);
        gridView.setAdapter(emojiViewAdapter);


        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setContentView(customView);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(customView, Gravity.TOP, 0, 0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                try {
                    // toChars gives a surrogate pair for code points above U+FFFF, so U+1F600
                    // becomes a two-char string.
                    addViewToParent(new String(Character.toChars(emojis[i])));
                } catch (Exception e) {
                    Toast.makeText(CollageActivity.this, "Problem in inserting sticker.", Toast.LENGTH_SHORT).show();
                }
                // The popup closes after each tap, whether or not the sticker was inserted.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Saves the collage: the progress bar is shown, the file is written off the UI thread, and the
     * returned path is shown in a toast.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, String> {

        String path;
        Bitmap original;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // parent is drawn here, on the UI thread; only the file is written in the background.
            original = Utils.getBitmapFromView(parent);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // publishProgress hands 10 to onProgressUpdate on the UI thread; onPostExecute later
            // sets 100.
            publishProgress(10);
            path = download(original);
            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {


            progressBar.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            progressBar.setProgress(100);
            // path here is the same value as s, the string returned by doInBackground.
            Toast.makeText(CollageActivity.this, "Image Downloaded at : " + path, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Shows the progress bar around the share, then runs share on the UI thread in onPostExecute,
     * where parent is captured and sent.
     */
    public class ShareTask extends AsyncTask<Void, Integer, String> {

        String path;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {

            publishProgress(10);
            return path;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            progressBar.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            progressBar.setProgress(100);

            progressBar.setVisibility(View.INVISIBLE);
            // The bar is hidden before share runs, so it never appears in the capture.
            share();

        }

    }


}
