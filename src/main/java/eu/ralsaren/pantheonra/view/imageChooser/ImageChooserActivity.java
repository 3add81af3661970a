/*
 * Lets the user pick and crop a picture with the CanHub cropper, showing it in imageView1 and one
 * state panel inside statecontainer. newIntent carries the square-crop flag and an optional
 * starting picture URI. onCreate reads them, registers the crop launcher whose result goes to a
 * TypedHolder, and wires three buttons to ChooserClickListener with values 0, 1 and 2. The state
 * tag and image URI survive recreation through onSaveInstanceState. CloudUtil.showOnlyTag displays
 * the panel matching state, which starts as "state1".
 */
package eu.ralsaren.pantheonra.view.imageChooser;

import app.fiscal3.CloudUtil;
import app.holder.TypedHolder;
import app.navigation.BaseHelpActivity;
import app.util.AppUtils;
import chooser.ChooserClickListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.File;

import si.a1.blagajna.R;

public class ImageChooserActivity extends BaseHelpActivity {
    public static final int DEFAULT_INDEX = 0;

    public ImageView imageView;
    public ActivityResultLauncher pickImageLauncher;
    public String cropPicturePath;

    public String state;
    public ViewGroup stateContainer;
    public Uri imageUri;
    private boolean cropImageSquare;
    public final CloudUtil stateManager = CloudUtil.getInstance();
    public static Intent newIntent(Context context, Uri uri, boolean cropSquare) {
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra("cropImageSquare", cropSquare);
        if (uri != null) {
            intent.putExtra("picturePath", uri);
        }
        return intent;
    }

    /**
     * Requests a crop output of 1024x1024, the same bound used when loading previews in onCreate.
     * With cropImageSquare the crop box is locked to 1:1; otherwise its ratio is free.
     */
    public static CropImageContractOptions buildCropRequest(ImageChooserActivity activity, Uri sourceUri) {
        CropImageOptions options = new CropImageOptions();
        options.outputRequestWidth = 1024;
        options.outputRequestHeight = 1024;

        CropImageContractOptions request = new CropImageContractOptions(sourceUri, options);

        options.scaleType = CropImageView.ScaleType.CENTER;
        options.guidelines = CropImageView.Guidelines.ON;

        options.snapRadius = 8;
        options.cropMenuCropButtonTitle = "Crop";

        if (activity.cropImageSquare) {
            options.fixAspectRatio = true;
            options.aspectRatioX = 1;
            options.aspectRatioY = 1;
        }

        return request;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_picker);

        stateContainer = findViewById(R.id.statecontainer);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cropImageSquare = extras.getBoolean("cropImageSquare", false);
        }

        // Registered in onCreate, before the activity is started, as registerForActivityResult
        // requires. Each crop result is handed to the TypedHolder's onResult.
        pickImageLauncher = registerForActivityResult(new CropImageContract(), new TypedHolder(this, 27)::onResult);

        imageView = findViewById(R.id.imageView1);
        // View state saving is turned off for the image, because onCreate reloads the bitmap from
        // the saved imageUri instead.
        imageView.setSaveEnabled(false);

        View btnPick = findViewById(R.id.button1);
        btnPick.setOnClickListener(new ChooserClickListener(this, 0));

        View btnRetake = findViewById(R.id.button3);
        btnRetake.setOnClickListener(new ChooserClickListener(this, 1));

        View btnCrop = findViewById(R.id.buttonCrop);
        btnCrop.setOnClickListener(new ChooserClickListener(this, 2));

        // On recreation the image is reloaded from the saved URI with loadThumbnail. On first
        // launch it is decoded from the file at the extra's path. Both are bounded to 1024x1024.
        if (savedInstanceState != null) {
            state = savedInstanceState.getString("state");

            imageUri = savedInstanceState.getParcelable("imageUri");

            if (imageUri != null) {
                Bitmap bmp = AppUtils.loadThumbnail(this, imageUri, 1024, 1024);

                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                }
            }
        } else {
            state = "state1";

            if (extras != null && extras.containsKey("picturePath")) {
                Uri uri = (Uri) extras.get("picturePath");

                // Only a URI with a path is used. imageUri is kept even when decoding returns
                // null, so it is still saved on rotation.
                String path = uri.getPath();
                if (path != null) {
                    File f = new File(path);

                    Bitmap bmp = AppUtils.decodeSampledBitmap(f, 1024, 1024);

                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                    }

                    imageUri = uri;
                }
            }
        }

        // Throws NullPointerException here if CloudUtil.getInstance returned null.
        stateManager.getClass();
        CloudUtil.showOnlyTag(stateContainer, state);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("state", state);

        // A null imageUri is saved as well and reads back as null, which leaves the image view
        // empty after recreation.
        outState.putParcelable("imageUri", imageUri);

        super.onSaveInstanceState(outState);
    }
}
