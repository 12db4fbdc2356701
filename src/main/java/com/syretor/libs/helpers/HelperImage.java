/*
 * Loads, rotates, scales and re-encodes image files on disk, and looks up video thumbnail paths
 * through the MediaStore. The rotation methods take an angle from EXIF or from the caller, write a
 * rotated PNG over the source file with the Matrix overload of saveBitmap, and decode that file
 * again. The thumbnail and proportional resize methods clamp the proportion into 0..1. They then
 * hand off to the scaling saveBitmap or to the bounded resizeImage, which subsamples on decode,
 * fits the image into a box, writes JPEG and copies the orientation tag. The video thumbnail
 * lookup chains getImageContentUri, getFileId and thumbnail-table queries on the calling Activity.
 */
package com.syretor.libs.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import ir.oblenix.clubico.helper.HelperFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelperImage {

    /**
     * Projection for the thumbnail-table queries in getLocalVideoThumbnail; as instance fields,
     * only the non-static video methods read them.
     */
    public String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};
    /**
     * Projection for getFileId, reading only the row id.
     */
    public String[] mediaColumns = {MediaStore.Video.Media._ID};

    /**
     * The result is the bitmap read back from the rewritten file; null comes back on an
     * out-of-memory error or when writing fails.
     */
    public static Bitmap rotateImageIfNeeded(String filePath) {
        try {
            int rotate = getImageAngle(filePath);

            // An angle of 0 covers both a normal orientation and any EXIF read failure in
            // getImageAngle, so the file is decoded as it is.
            if (rotate == 0) return BitmapFactory.decodeFile(filePath);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            // The decoded bitmap is rotated and written over filePath, so the source file is
            // replaced before the final decode.
            if (saveBitmap(BitmapFactory.decodeFile(filePath), filePath, matrix))
                return BitmapFactory.decodeFile(filePath);

        } catch (OutOfMemoryError e) {
            return null;
        }

        return null;
    }

    /**
     * Works like rotateImageIfNeeded, but the angle comes from the caller, so the file is
     * rewritten whatever its EXIF says; postRotate takes degrees, e.g. 90 turns a 400x300 image
     * into 300x400.
     */
    public static Bitmap rotateImage(String filePath, int rotate) {
        try {
            if (rotate == 0) return BitmapFactory.decodeFile(filePath);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            if (saveBitmap(BitmapFactory.decodeFile(filePath), filePath, matrix))
                return BitmapFactory.decodeFile(filePath);

        } catch (OutOfMemoryError e) {
            return null;
        }

        return null;
    }

    public static String createThumbnail(String src_filePath, double proportion) {
        // The thumbnail goes beside the source with a "tb_" prefix: "/a/b/pic.jpg" becomes
        // "/a/b/tb_pic.jpg"; without a slash, lastIndexOf gives -1, so the path is empty and the
        // name is "tb_" plus the whole string.
        String path = src_filePath.substring(0, src_filePath.lastIndexOf("/") + 1);
        String fileName = "tb_" + src_filePath.substring(src_filePath.lastIndexOf("/") + 1, src_filePath.length());
        return createThumbnail(src_filePath, path + fileName, proportion);
    }

    /**
     * Returns des_filePath when the scaled image was written, otherwise null.
     */
    public static String createThumbnail(String src_filePath, String des_filePath, double proportion) {
        final double min = 0.0;
        final double max = 1.0;
        // The proportion is clamped into 0..1, so the output is never larger than the source; e.g.
        // 0.25 on 800x600 gives 200x150, and 1.5 becomes 1.0.
        if (proportion <= min) proportion = min;
        else if (proportion >= max) proportion = max;

        Bitmap bitmap = BitmapFactory.decodeFile(src_filePath);
        if (saveBitmap(bitmap, des_filePath, proportion)) return des_filePath;

        return null;
    }

    /**
     * Resolves the video's MediaStore row from its file path, then reads the stored thumbnail file
     * path for that id; managedQuery ties each cursor to the activity's lifecycle.
     */
    public String getLocalVideoThumbnail(Activity activity, String mPath) {
        Uri imageUri = getImageContentUri(activity.getApplicationContext(), mPath);
        // getFileId yields 0 when no row matches, so the queries below then look for VIDEO_ID = 0.
        long vId = getFileId(activity, imageUri);
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                activity.getContentResolver(),
                vId, MediaStore.Images.Thumbnails.MICRO_KIND,
                null
        );

        Cursor cursor;
        String thumbPath = null;
        // External storage is queried first; its path is kept only as the fallback result.
        try {
            cursor = activity.managedQuery(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + vId,
                    null, null
            );
            if (cursor.moveToFirst()) {
                thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }

        } catch (Throwable e1) {
            // When the external query throws, the internal table is tried, and the original error
            // is rethrown if that also finds nothing.
            cursor = activity.managedQuery(
                    MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI,
                    thumbColumns,
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = " + vId, null, null
            );

            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

            throw e1;
        }

        // An internal thumbnail takes precedence over the external one
        cursor = activity.managedQuery(
                MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI,
                thumbColumns,
                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + vId, null, null
        );

        if (cursor.moveToFirst())
            return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

        return thumbPath;
    }

    //My Function to get ID of file
    private long getFileId(Activity activity, Uri imageUri) {
        // Reads _ID from the first row at imageUri, with 0 meaning no row; getInt narrows the id
        // before it widens back to long.
        Cursor cursor = activity.managedQuery(imageUri, mediaColumns, null, null, null);

        if (cursor.moveToFirst())
            return cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

        return 0;
    }

    /**
     * Maps a file path to its content URI in the external video table by matching the DATA column
     * against the absolute path. If no row matches but the file exists, a new row holding just
     * that path is inserted and its URI returned; a missing file gives null.
     */
    private static Uri getImageContentUri(Context context, String path) {
        File file = new File(path);
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            // E.g. id 42 yields the external video URI with "/42" appended.
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id + "");
        } else {
            if (cursor != null)
                cursor.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Scales by proportion without filtering, e.g. 0.5 turns 1000x800 into 500x400, with the int
     * casts truncating. It writes a PNG, where the quality value 100 has no effect, and returns
     * false on file or stream errors.
     */
    private static boolean saveBitmap(Bitmap bitmap, String path, double proportion) {
        FileOutputStream out;
        try {
            File file = new File(path);
            out = new FileOutputStream(file);

            int height = (int) (bitmap.getHeight() * proportion);
            int width = (int) (bitmap.getWidth() * proportion);
            Bitmap bitmapScale = Bitmap.createScaledBitmap(bitmap, width, height, false);
            bitmapScale.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies matrix to the whole bitmap with filtering and writes a PNG to path, which may be the
     * very file the bitmap was decoded from.
     */
    private static boolean saveBitmap(Bitmap bitmap, String path, Matrix matrix) {
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);

            Bitmap bitmapScale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmapScale.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; mirrored orientations, a missing tag and
     * unreadable files all give 0.
     */
    public static int getImageAngle(String filePath) {

        try {
            File photoFile = new File(filePath);
            ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Decodes src at reduced size, scales it to fit inside widthLimit x heightLimit keeping its
     * aspect ratio, writes it to des as JPEG at quality (0..100) and carries over the source's
     * EXIF orientation.
     */
    public static boolean resizeImage(String src_filePath, String des_filePath, int widthLimit, int heightLimit, int quality) {

        InputStream in;
        try {
            in = new FileInputStream(src_filePath);
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass reads only the dimensions, which is why the stream is reopened for the
            // real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int originalWidth = o.outWidth;
            int originalHeight = o.outHeight;

            in = new FileInputStream(src_filePath);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The sample size is the larger integer ratio of original to limit, and the decoder
            // rounds it down to a power of two (values below 1 act as 1); e.g. 4000x3000 into
            // 1000x1000 gives 4 and decodes 1000x750.
            o2.inSampleSize = Math.max(originalWidth / widthLimit, originalHeight / heightLimit);

            Bitmap b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // Scale bitmap to a particular size
            Matrix m = new Matrix();
            // CENTER picks one scale factor that fits the whole image in the box; values[0] and
            // values[4] are that matrix's x and y scales, so 1000x750 into 1000x1000 stays
            // 1000x750.
            m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, widthLimit, heightLimit), Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);

            int newWidth = (int) (values[0] * b.getWidth());
            int newHeight = (int) (values[4] * b.getHeight());

            Bitmap scaled = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
            File file = new File(des_filePath);
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();

            // Bitmap.compress writes no EXIF data, so the orientation is copied from the source so
            // that viewers rotate the output the same way.
            ExifInterface desExif = new ExifInterface((new File(des_filePath)).getAbsolutePath());
            ExifInterface srcExif = new ExifInterface((new File(src_filePath)).getAbsolutePath());
            if(srcExif.getAttribute(ExifInterface.TAG_ORIENTATION  ) != null){
                desExif.setAttribute(ExifInterface.TAG_ORIENTATION, srcExif.getAttribute(ExifInterface.TAG_ORIENTATION) );
            }
            desExif.saveAttributes();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Resizes src into dst so its longer side is at most max, keeping the aspect ratio. An image
     * already small enough (or one that cannot be decoded) is copied to dst as it is. Returns
     * false when nothing could be written.
     */
    public static boolean resizeImageIfNeeded(String src_filePath, String des_filePath, int max) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src_filePath, o);
        // E.g. with max 1280, an 800x600 image is copied while 1920x1080 goes on to resizeImage
        // and comes out 1280x720.
        if (Math.max(o.outWidth, o.outHeight) <= max) {
            try {
                HelperFile.copy(new File(src_filePath), new File(des_filePath));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // A max x max box with CENTER scaling brings the longer side down to exactly max.
        return resizeImage(src_filePath, des_filePath, max, max, 100);
    }

    /**
     * Decodes the full image only to read its size, then uses the scaled size as the box for the
     * bounded resizeImage; e.g. 0.5 on 2000x1000 gives a 1000x500 box.
     */
    public static boolean resizeImage(String src_filePath, String des_filePath, double proportion, int quality) {
        final double min = 0.0;
        final double max = 1.0;
        if (proportion <= min) proportion = min;
        else if (proportion >= max) proportion = max;

        Bitmap bitmap = BitmapFactory.decodeFile(src_filePath);
        return resizeImage(src_filePath, des_filePath, (int) (bitmap.getWidth() * proportion), (int) (bitmap.getHeight() * proportion), quality);
    }

}
