package com.dravonex.deerreader.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * This class is used for accessing image cache and bypassing the normal
 * ImageLoader call.
 *
 */
public class DirectAccessLoader {

    /**
     * Looks up the image in the given ImageLoader's memory cache, then in its disk cache.
     *
     * @param imageLoader {@link ImageLoader} instance.
     * @param imageUrl image's url.
     * @return {@link Bitmap} from cache, or null if not cached.
     */
    public static Bitmap getBitmapFromDisk(ImageLoader imageLoader, String imageUrl) {
        // Check MemoryCache
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrl,
                imageLoader.getMemoryCache());

        Bitmap bitmap = null;
        // Memory cache may hold several sizes for one URI; the first match is returned as is.
        if (bitmaps.size() > 0) {
            return bitmaps.get(0);
        } else {
            // If not in memory cache, check disk cache.
            File imageFile = DiskCacheUtils.findInCache(imageUrl, imageLoader.getDiskCache());
            // Null when the image is on neither cache, so the method returns null.
            if (imageFile != null) {
                bitmap = decodeImage(imageFile.getAbsolutePath());
            }
        }
        return bitmap;
    }

    /**
     * Decodes the image file as an ARGB_8888 bitmap.
     * @return decoded bitmap.
     */
    private static Bitmap decodeImage(String imagePath) {
        // Decoded straight from the cache file at full size; decodeFile yields null if the file
        // can't be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(imagePath, options);
    }
}
