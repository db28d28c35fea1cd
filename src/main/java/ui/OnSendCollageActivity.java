/*
 * Collage editor screen: images shared into the app, picked from the gallery or taken with the
 * camera, and emoji stickers are each inflated into a movable piece placed at a random spot inside
 * parent. Every piece's cancel button is tracked in cancels, so all of them can be hidden before
 * the layout is captured for saving or sharing. Camera, gallery, save and share actions first pass
 * through checkPermission and onRequestPermissionsResult. If an interstitial ad is loaded and
 * Utils.showAd() allows it, the ad is shown first and its onAdClosed listener runs the deferred
 * action. Otherwise the action runs at once. Bitmaps are decoded with sampling aimed at half the
 * screen size.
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
import com.google.android.gms.ads.MobileAds;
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

import util.Utils;

public class OnSendCollageActivity extends AppCompatActivity {
    /**
     * Activity result codes. CAMERA_REQUEST_CODE is matched in onActivityResult against the
     * capture launched by openCamera, and GALLERY_REQUEST_CODE against the chooser launched by
     * openGallery.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;
    /**
     * Output location for the camera capture. openCamera sets it, grabImage decodes from it, and
     * onSaveInstanceState carries it across recreation of the screen.
     */
    private Uri mImageUri;
    /**
     * Filled in onCreate and read by every placement method, which uses half its width and height
     * as the bounds for the random x and y offsets.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Static, so each new instance of the screen replaces these in its init methods, and their
     * listeners then call back into that newest instance.
     */
    public static InterstitialAd galleryInterstitialAd;
    public static InterstitialAd shareInterstitialAd;
    public static InterstitialAd saveInterstitialAd;
    public static InterstitialAd cameraInterstitialAd;
    private Random random = new Random();
    /**
     * Cancel buttons of the pieces currently in parent. Each adding method appends one, and its
     * click handler removes it together with its piece, so the list stays in step with the layout.
     */
    private List<View> cancels = new ArrayList<>();
    /**
     * Unicode code points read from the emojis resource array each time the sticker popup opens; a
     * grid position indexes straight into it.
     */
    private int[] emojis;
    /**
     * Container that holds every placed piece; it is also the view captured by share and
     * DownloadTask, and the anchor for the snackbars.
     */
    private RelativeLayout parent;
    private ProgressBar progressBar;
    /**
     * Rebuilt on each tap of the colour picker, so every dialog gets fresh listeners bound to the
     * current background view.
     */
    private ColorPickerDialog.Builder builder;
    /**
     * Collage background view; the picker's positive button sets its colour, and touching it hides
     * every cancel button.
     */
    private View background;
    /**
     * Permission request codes use a namespace separate from the activity result codes above.
     * REQUEST_STORAGE_SHARE and CAMERA_REQUEST_CODE can therefore both be 1 without clashing.
     */
    private static final int REQUEST_STORAGE_DOWNLOAD = 0;
    private static final int REQUEST_STORAGE_SHARE = 1;
    /**
     * Combined request for storage write plus camera, issued before opening the camera; results
     * arrive in that order, so index 0 is storage and index 1 is camera.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;
    /**
     * Request code for the gallery path, handled separately from the camera request.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST_GALLERY = 234;

    /**
     * Hides rather than removes the buttons, so the pieces and their entries in cancels remain;
     * called before capture so the buttons do not appear in saved or shared images.
     */
    private void hideCancels() {
        for (View v : cancels) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The positive button applies the chosen colour to background at once. The negative button
     * only closes the dialog and leaves the colour unchanged.
     */
    private void initBuilder() {
        builder = new ColorPickerDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
        // Full-screen flags are set right after the layout, so the display metrics read below
        // reflect the window without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The ads SDK is initialised with the app id resource before any ad below is created or
        // loaded.
        MobileAds.initialize(this, this.getString(R.string.appid));
        parent = findViewById(R.id.parent);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Returning true consumes the touch on the background, so a tap there only hides the
        // cancel buttons and nothing behind it gets the event.
        findViewById(R.id.collageBgView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideCancels();
                return true;
            }
        });
        progressBar = findViewById(R.id.progressBar);
        LinearLayout gallery = findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button hands a request code to checkPermission, which decides whether to
                // ask for permission, show an ad, or act at once.
                checkPermission(PERMISSIONS_MULTIPLE_REQUEST_GALLERY);
            }
        });
        LinearLayout open_camera = findViewById(R.id.open_camera);
        open_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission(PERMISSIONS_MULTIPLE_REQUEST);
            }
        });
        LinearLayout download = findViewById(R.id.llDonwload);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are hidden before the permission check, so they are already gone when
                // the capture happens, whether it runs now or after an ad.
                hideCancels();
                checkPermission(REQUEST_STORAGE_DOWNLOAD);
            }
        });
        LinearLayout share = findViewById(R.id.llShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                checkPermission(REQUEST_STORAGE_SHARE);
            }
        });
        LinearLayout llStickers = findViewById(R.id.llStickers);
        llStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStickerPopup();
            }
        });

        TextView colorpicker = findViewById(R.id.colorPickerView);
        background = findViewById(R.id.collageBgView);
        colorpicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initBuilder();
                builder.show();
            }
        });
        // All four interstitials start loading here, well before any button press could test
        // isLoaded on them.
        initGalleryInt();
        initSaveInt();
        initShareInt();
        initCameraInt();

        AdView adView = findViewById(R.id.adViewGallery);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Launch intent handling: a single shared image or several shared images are placed
        // immediately; anything else, including a plain launch with no action, shows the toast.
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Any image MIME type is accepted except those containing "gif", so image/png passes
            // and image/gif falls through to the toast.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/") && !type.contains("gif")) {
                handleSendImage(intent); // Handle single image being sent
                return;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/") && !type.contains("gif")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
                return;
            } else {
                Toast.makeText(this, "Please select only images", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Internal Error : " + e, Toast.LENGTH_SHORT)
                    .show();
        }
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
        // Restores the camera output URI saved above, so a result that arrives after recreation
        // still finds its file.
        mImageUri = savedInstanceState.getParcelable("mImageUri");
    }

    /**
     * EXTRA_STREAM holds the URI of the one shared image; an IOException while reading it shows a
     * toast and adds nothing.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        try {
            setImageToView(imageUri);
        } catch (IOException e) {
            Toast.makeText(this, "Unknown error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The loop shares one try block, so the first image that fails to load stops the rest, while
     * pieces already placed stay on screen.
     */
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            try {
                for (Uri imageUri : imageUris) {
                    setImageToView(imageUri);
                }
            } catch (IOException e) {
                Toast.makeText(this, "Unknown error occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inserts the bitmap into the system media store under the title "Title" and parses the
     * returned location string into a Uri. The JPEG bytes written to the local stream are not used
     * afterwards.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Captures parent, stores a copy in the media store, and opens a send intent with read
     * permission granted on that Uri. Any exception during this is shown as a toast rather than
     * thrown.
     */
    private void share() {
        try {
            Bitmap bitmap = Utils.getBitmapFromView(parent);
            bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            Uri uri = getImageUri(this, bitmap);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpg");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, e + "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Two passes over the stream. The first decodes only the bounds into dbo, and the second
     * decodes pixels with a sample size from Utils.calculateInSampleSize. On a 1080x1920 screen
     * the target is 540x960. The stream is opened twice because the first pass consumes it.
     */
    private Bitmap decodeBitmap(Uri selectedImage, ContentResolver cr) throws IOException {
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, dbo);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels / 2;
        int width = displayMetrics.widthPixels / 2;
        dbo.inSampleSize = Utils.calculateInSampleSize(dbo, width, height);
        dbo.inJustDecodeBounds = false;
        try (InputStream in = cr.openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, dbo);
        }
    }

    /**
     * Inflates an image piece, places its top-left at a random point within the top-left quarter
     * of the screen, decodes the URI into it, and registers its cancel button. For example, with a
     * 1080 px wide screen x falls in 0 to 539.
     */
    private void setImageToView(Uri uri) throws IOException {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.collage_image, null, false);
        final CollageImage image = view.findViewById(R.id.collageView);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        Random random = new Random();
        int maxWidth = displayMetrics.widthPixels / 2;
        int maxHeight = displayMetrics.heightPixels / 2;
        int x = random.nextInt(maxWidth);
        int y = random.nextInt(maxHeight);
        view.setX(x);
        view.setY(y);
        image.setImageBitmap(decodeBitmap(uri, getContentResolver()));
        // The touch listener is given the piece's own cancel button, so touching a piece can act
        // on that button.
        view.setOnTouchListener(new MultiTouchListener(cancel));
        parent.addView(view);
        // Tapping cancel removes this piece and forgets its button, keeping cancels matched to
        // what parent still contains.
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
     * Sets the emoji text on an inflated emoji view, turns that view into a bitmap through
     * Utils.getDrawableCache, and places the bitmap as a sticker piece.
     */
    private void addViewToParent(String emoji) throws IOException {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.emoji_image, null, false);
        TextView emojiView = view.findViewById(R.id.emoji_item);
        emojiView.setText(emoji);
        final Bitmap b = Utils.getDrawableCache(view);
        setBitmapToView(b);
    }

    /**
     * Same placement and cancel wiring as setImageToView, but for a ready bitmap inside the
     * sticker layout instead of a decoded URI.
     */
    private void setBitmapToView(Bitmap b) throws IOException {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.sticker_image, null, false);
        ImageView image = view.findViewById(R.id.sticker_iv);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        Random random = new Random();
        int maxWidth = displayMetrics.widthPixels / 2;
        int maxHeight = displayMetrics.heightPixels / 2;
        int x = random.nextInt(maxWidth);
        int y = random.nextInt(maxHeight);
        view.setX(x);
        view.setY(y);
        image.setImageBitmap(b);
        view.setOnTouchListener(new MultiTouchListener(cancel));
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
     * Adds an empty image piece, already positioned and cancellable, and returns its image view.
     * The camera result path fills it with grabImage, so if decoding fails an empty frame stays on
     * screen.
     */
    private CollageImage getEmptyImageToView() throws IOException {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.collage_image, null, false);
        final CollageImage image = view.findViewById(R.id.collageView);
        Random random = new Random();
        int maxWidth = displayMetrics.widthPixels / 2;
        int maxHeight = displayMetrics.heightPixels / 2;
        int x = random.nextInt(maxWidth);
        int y = random.nextInt(maxHeight);
        view.setX(x);
        view.setY(y);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);
        view.setOnTouchListener(new MultiTouchListener(cancel));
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // Gallery results come either as one Uri in getData or, when several are picked, as
            // items in getClipData; getData is checked first.
            if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && null != data) {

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
            } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
                try {
                    grabImage(getEmptyImageToView());
                } catch (Exception e) {
                    Toast.makeText(this, "Error in capturing image: " + e, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong" + e, Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults follows the order of the permissions in the matching request. An empty
        // array makes every case do nothing.
        switch (requestCode) {
            case PERMISSIONS_MULTIPLE_REQUEST: {
                if (grantResults.length > 0) {
                    boolean cameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Both permissions granted leads to the ad-then-camera path; otherwise an
                    // indefinite snackbar lets the user ask for both again under the same code.
                    if (cameraPermission && writeExternalStorage) {
                        if (Utils.showAd() && cameraInterstitialAd.isLoaded()) {
                            cameraInterstitialAd.show();
                        } else {
                            openCamera();
                        }
                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly",
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                                                }, PERMISSIONS_MULTIPLE_REQUEST);
                                            }
                                        }).show();
                    }
                }
            }
            break;

            case PERMISSIONS_MULTIPLE_REQUEST_GALLERY: {
                if (grantResults.length > 0) {
                    // The gallery request asks for one storage permission, so index 0 is that
                    // result.
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {
                        if (Utils.showAd() && galleryInterstitialAd.isLoaded()) {
                            galleryInterstitialAd.show();
                        } else {
                            openGallery();
                        }
                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly",
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                                }, PERMISSIONS_MULTIPLE_REQUEST_GALLERY);
                                            }
                                        }).show();
                    }
                }
            }
            break;

            // Storage granted for saving leads to the save ad, whose close handler starts
            // DownloadTask, or starts DownloadTask directly.
            case REQUEST_STORAGE_DOWNLOAD: {
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {
                        if (Utils.showAd() && saveInterstitialAd.isLoaded()) {
                            saveInterstitialAd.show();
                        } else {
                            new DownloadTask().execute();
                        }
                    } else {
                        Snackbar.make(
                                        parent,
                                        "Please Grant Permissions work properly",
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_STORAGE_DOWNLOAD);
                                            }
                                        }).show();
                    }
                }
            }
            break;

            // Storage granted for sharing leads to the share ad, whose close handler starts
            // ShareTask, or starts ShareTask directly.
            case REQUEST_STORAGE_SHARE: {
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {
                        if (Utils.showAd() && shareInterstitialAd.isLoaded()) {
                            shareInterstitialAd.show();
                        } else {
                            new ShareTask().execute();
                        }
                    } else {
                        Snackbar.make(parent, "Please Grant Permissions work properly",
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_STORAGE_SHARE);
                                            }
                                        }).show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Single entry point for the four actions. When permission is missing it either shows a
     * rationale snackbar whose button repeats the request, or requests straight away. When
     * granted, it shows the matching ad if allowed and loaded, or runs the action.
     */
    private void checkPermission(final int permissionRequest) {
        if (permissionRequest == PERMISSIONS_MULTIPLE_REQUEST) {
            int p = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int c = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. One denial gives -1 and two give -2, both of which take the request
            // branch.
            if (p + c != PackageManager.PERMISSION_GRANTED) {
                if (
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        ) {
                    Snackbar.make(
                                    parent,
                                    "Please Grant Permissions to click photo",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permissionRequest);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permissionRequest);
                }
            } else {
                // With the ad shown, the camera opens later from the ad's onAdClosed listener
                // rather than here.
                if (Utils.showAd() && cameraInterstitialAd.isLoaded()) {
                    cameraInterstitialAd.show();
                } else {
                    openCamera();
                }
            }
        } else if (permissionRequest == PERMISSIONS_MULTIPLE_REQUEST_GALLERY) {
            int p = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (p != PackageManager.PERMISSION_GRANTED) {
                if (
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(
                                    parent,
                                    "Please Grant Permissions to click photo",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                }
            } else {
                if (Utils.showAd() && galleryInterstitialAd.isLoaded()) {
                    galleryInterstitialAd.show();
                } else {
                    openGallery();
                }
            }
        } else if (permissionRequest == REQUEST_STORAGE_DOWNLOAD) {
            int p = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (p != PackageManager.PERMISSION_GRANTED) {
                if (
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(
                                    parent,
                                    "Please Grant Permissions to click photo",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                }
            } else {
                if (Utils.showAd() && saveInterstitialAd.isLoaded()) {
                    saveInterstitialAd.show();
                } else {
                    new DownloadTask().execute();
                }
            }
        } else {
            // Any code other than the three above is handled only if it equals
            // REQUEST_STORAGE_SHARE; other values do nothing.
            if (REQUEST_STORAGE_SHARE == permissionRequest) {
                int p = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (p != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Snackbar.make(
                                        parent,
                                        "Please Grant Permissions to click photo",
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(OnSendCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                            }
                                        }).show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                    }
                } else {
                    if (Utils.showAd() && shareInterstitialAd.isLoaded()) {
                        shareInterstitialAd.show();
                    } else {
                        new ShareTask().execute();
                    }
                }
            }
        }

    }

    /**
     * Hands a copy of the capture of parent to Utils.saveImage and returns the path string it
     * gives.
     */
    private String download(Bitmap bitmap) {
        bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        return Utils.saveImage(bitmap, OnSendCollageActivity.this);
    }

    /**
     * The capture is taken in onPreExecute on the UI thread, the copy and save run in
     * doInBackground, and the path is reported in onPostExecute. Progress jumps from 10 to 100
     * with no steps between.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        String path;
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // parent is drawn here, on the UI thread; only the file is written in the background.
            bitmap = Utils.getBitmapFromView(parent);
        }

        @Override
        protected String doInBackground(Void... v) {
            publishProgress(10);
            path = download(bitmap);
            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... i) {
            progressBar.setProgress(i[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setProgress(100);
            // Reports the path field that doInBackground set, which is the same value passed in as
            // result.
            Toast.makeText(OnSendCollageActivity.this, "Image Downloaded at : " + path, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the progress bar around a background step that only publishes progress; the actual
     * capture and share run in onPostExecute, back on the UI thread where parent may be drawn.
     */
    public class ShareTask extends AsyncTask<Void, Integer, String> {
        String path;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... v) {
            publishProgress(10);
            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... i) {
            progressBar.setProgress(i[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.INVISIBLE);
            share();
        }
    }

    /**
     * ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets the picker return one Uri or a ClipData
     * list, and onActivityResult handles both shapes.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), GALLERY_REQUEST_CODE);
    }

    /**
     * Every listener callback starts a new load, so after a close, a failed load or leaving the
     * app another ad is being fetched. Only onAdClosed also starts the deferred share.
     */
    private void initShareInt() {
        shareInterstitialAd = new InterstitialAd(this);
        shareInterstitialAd.setAdUnitId(this.getString(R.string.share_int));
        shareInterstitialAd.loadAd(new AdRequest.Builder().build());
        shareInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
                new ShareTask().execute();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Same reload pattern as the share ad; closing it starts DownloadTask, so saving still happens
     * after the ad.
     */
    private void initSaveInt() {
        saveInterstitialAd = new InterstitialAd(this);
        saveInterstitialAd.setAdUnitId(this.getString(R.string.save_int));
        saveInterstitialAd.loadAd(new AdRequest.Builder().build());
        saveInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
                new DownloadTask().execute();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Closing this ad opens the gallery picker. It uses the same ad unit resource as the camera ad
     * but is a separate object with its own listener.
     */
    private void initGalleryInt() {
        galleryInterstitialAd = new InterstitialAd(this);
        galleryInterstitialAd.setAdUnitId(this.getString(R.string.click_int));
        galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
        galleryInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
                openGallery();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Closing this ad opens the camera, completing the path that checkPermission or
     * onRequestPermissionsResult deferred.
     */
    private void initCameraInt() {
        cameraInterstitialAd = new InterstitialAd(this);
        cameraInterstitialAd.setAdUnitId(this.getString(R.string.click_int));
        cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
        cameraInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
                openCamera();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * The temporary file is created only to get a unique path and is then deleted. The path is
     * turned into a content Uri through the FileProvider authority of package name plus
     * ".provider", and that Uri is both stored in mImageUri and passed as the capture output.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;
        try {
            photo = this.createTemporaryFile("picture", ".jpg");
            photo.delete();
        } catch (Exception e) {
            Toast.makeText(OnSendCollageActivity.this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
            return;
        }
        // FileProvider.getUriForFile throws IllegalArgumentException if no provider with this
        // authority covers the file's directory; nothing here catches it.
        mImageUri = FileProvider.getUriForFile(OnSendCollageActivity.this, getApplicationContext().getPackageName() + ".provider", photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);

    }

    /**
     * notifyChange tells observers of mImageUri that its content changed, and the picture is then
     * decoded with the same half-screen sampling as gallery images. A failure leaves the view
     * empty and shows a toast instead of throwing.
     */
    public void grabImage(ImageView imageView) {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap;
        try {
            bitmap = decodeBitmap(mImageUri, cr);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a hidden ".temp" folder under the external storage root, creating it if absent, and
     * makes a uniquely named file there. createTempFile throws if the folder cannot be used, and
     * openCamera reports that as a toast.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Launches a capture without an output Uri, and only when some activity can handle the intent;
     * its result would still arrive under CAMERA_REQUEST_CODE.
     */
    private void openFCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Full-screen focusable popup listing the emoji code points in a grid. A tap turns the chosen
     * code point into a string and adds it as a sticker.
     */
    private void openStickerPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.sticker_popup_window, null);
        emojis = getResources().getIntArray(R.array.emojis);
        GridView gridView = popupView.findViewById(R.id.sticker_grid);
        EmojiViewAdapter adapter = new EmojiViewAdapter(OnSendCollageActivity.this, emojis);
        gridView.setAdapter(adapter);
        final PopupWindow pop = new PopupWindow(this);
        pop.setContentView(popupView);
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(null);
        pop.showAtLocation(popupView, Gravity.TOP, 0, 0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Character.toChars yields two chars, a surrogate pair, for code points above
                    // 0xFFFF such as 0x1F600, and one char otherwise; the popup is dismissed
                    // whether or not adding succeeds.
                    addViewToParent(new String(Character.toChars(emojis[i])));
                } catch (Exception e) {
                    Toast.makeText(OnSendCollageActivity.this, "Problem in inserting sticker.", Toast.LENGTH_SHORT).show();
                }
                pop.dismiss();
            }
        });
    }
}
