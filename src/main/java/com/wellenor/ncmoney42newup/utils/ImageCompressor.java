/*
 * Turns the image behind a content Uri into a Base64 string of a downsized JPEG, so the picture
 * can travel as plain text.
 */
package com.wellenor.ncmoney42newup.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressor {
    /**
     * Limit in pixels for the longer side; the shorter side shrinks by the same factor, so the
     * aspect ratio is kept.
     */
    private static final int MAX_SIDE = 1024;
    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale.
     */
    private static final int QUALITY = 70;

    /**
     * Reads the image behind the Uri, scales it so its longer side is at most MAX_SIDE, compresses
     * it as JPEG and returns the bytes Base64-encoded.
     */
    public static String getOptimizedBase64(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, and this turns that case into the method's one
            // failure type.
            if (in == null) throw new IOException("Cannot open " + uri);
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null when the bytes cannot be decoded as an image.
        if (bitmap == null) throw new IOException("Not an image: " + uri);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            // Example: a 4000x3000 photo gives scale 0.256 and becomes 1024x768; images already
            // within the limit are not scaled.
            float scale = (float) MAX_SIDE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        // NO_WRAP keeps the whole result on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
