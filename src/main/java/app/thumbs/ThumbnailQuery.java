/*
 * Looks up thumbnail file paths for a media item through a ContentResolver. A mediaType of 0
 * queries image thumbnails by image_id, and any other value queries video thumbnails by video_id.
 */
package app.thumbs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class ThumbnailQuery {
    public static final String[] imageProjection = {"_data"};
    public static final String[] videoProjection = {"_data"};
    public final int mediaType;
    public final ContentResolver resolver;

    public ThumbnailQuery(ContentResolver cr, int type) {
        this.mediaType = type;
        this.resolver = cr;
    }

    /**
     * The uri's last path segment is bound as the item id, so ".../media/42" matches id 42; only
     * kind 1 rows come back, holding the _data column. The caller must close the cursor, which may
     * be null.
     */
    public final Cursor queryThumbnail(Uri uri) {
        Cursor cursor;
        switch (this.mediaType) {
            case 0:
                String imageSelection = "kind = 1 AND image_id = ?";
                String[] imageSelectionArgs = {uri.getLastPathSegment()};
                cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageProjection, imageSelection, imageSelectionArgs, null);
                break;
            default:
                String videoSelection = "kind = 1 AND video_id = ?";
                String[] videoSelectionArgs = {uri.getLastPathSegment()};
                cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoProjection, videoSelection, videoSelectionArgs, null);
                break;
        }
        return cursor;
    }
}
