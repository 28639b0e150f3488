/*
 * Builds content URIs for images under the app's local resource authority and decodes drawable
 * resources into bitmaps. The no_image drawable serves as the fallback for both.
 */
package app.bridge2;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

public abstract class ResourceImages {
    public static Uri buildResourceUri(String assetName) {
        Uri imageUri;
        // A null name points at the no_image drawable, giving a path of its resource type and
        // entry name, such as drawable/no_image.
        if (assetName == null) {
            Resources resources = NautilusApp.getInstance().getResources();
            imageUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(resources.getString(R.string.local_resource_authority))
                .appendPath(resources.getResourceTypeName(R.drawable.no_image))
                .appendPath(resources.getResourceEntryName(R.drawable.no_image))
                .build();
        }
        else {
            // Otherwise the name becomes a single path segment. appendPath encodes it, so a slash
            // inside the name does not start a new segment.
            imageUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(NautilusApp.getInstance().getString(R.string.local_resource_authority))
                .appendPath(assetName)
                .build();
        }

        return imageUri;
    }

    public static Bitmap getDefaultBitmap() {
        return decodeBitmap(R.drawable.no_image);
    }

    public static Bitmap decodeBitmap(final int resourceId) {
        // Load the image as a bitmap resource.
        return BitmapFactory.decodeResource(NautilusApp.getInstance().getResources(), resourceId);
    }
}
