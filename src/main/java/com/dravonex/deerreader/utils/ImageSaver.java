/*
 * Saves a bitmap as a JPEG at quality 100 in an "AmberOutput" folder on external storage, named by
 * the current time in milliseconds. After writing, it shows a toast and broadcasts a media-scan
 * request so the gallery picks up the file.
 */
package com.dravonex.deerreader.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.dravonex.deerreader.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    private String path;
    private Context context;

    public ImageSaver(Context context) {
        this.context = context;
        path = Environment
                .getExternalStorageDirectory()
                + "/AmberOutput/";
        File file = new File(path);
        // The result is ignored; mkdir returns false without error when the folder already exists.
        file.mkdir();
    }

    public void outputImage(Bitmap imgBitmap) throws IOException {
        // A null bitmap surfaces as an IOException, the same way a write failure does.
        if (imgBitmap == null) {
            throw new IOException("NullBitmap");
        }
        String imgPath = path + System.currentTimeMillis() + ".jpg";
        FileOutputStream fileOutputStream = new FileOutputStream(imgPath);
        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

        try {
            imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            bos.flush();
        } finally {
            // Closing in finally releases the file even when compress or flush throws; in that
            // case the toast and scan are skipped because the exception propagates.
            bos.close();
        }

        Toast.makeText(context, R.string.image_output_success, Toast.LENGTH_SHORT).show();

        Uri uri = Uri.fromFile(new File(imgPath));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }
}
