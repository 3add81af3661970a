package chooser;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

/**
 * The buttons of the picture chooser: 0 picks a picture, 1 picks another one instead, and 2 hands
 * the cropped picture's file back to the caller as "imagePath".
 */
public final class ChooserClickListener implements View.OnClickListener {
    public final ImageChooserActivity activity;
    public final int button;

    public ChooserClickListener(ImageChooserActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (button) {
            case 0:
            case 1:
                // A null source lets the cropper ask for the gallery or the camera.
                activity.pickImageLauncher.launch(ImageChooserActivity.buildCropRequest(activity, null));
                return;
            default:
                Intent result = new Intent();
                result.putExtra("imagePath", activity.cropPicturePath);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
        }
    }
}
