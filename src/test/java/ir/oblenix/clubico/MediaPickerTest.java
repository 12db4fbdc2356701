/*
 * Drives the MediaPicker dialog fragment shown over the first screen of the app. Each test writes
 * source files to external storage, shows the picker, taps gallery or camera, and answers the
 * started intent through shadowOf(activity).receiveResult. The chosen path arrives through the
 * result callback in pickedPath. The tests then check that the file sits in G.DIR_PICK_IMAGE,
 * compare its bytes with the source, or read its decoded size. Storage and camera permissions are
 * granted in each test before the picker is shown.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.fragment.FragmentCheckPhone;
import ir.oblenix.clubico.utility.gallery.MediaPicker;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The media picker, opened the way a caller opens it, over the app's first screen. */
public class MediaPickerTest extends AppTestBase {

    /**
     * Set by the picker's result callback. It is cleared on every show so that a path from an
     * earlier pick is never read.
     */
    private String pickedPath;

    /**
     * Writes a solid-colour bitmap of the given size as a PNG in the external storage root. PNG is
     * lossless, so the quality argument has no effect on the pixels.
     */
    private File writePng(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E88E5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Launches the activity only on the first call in a test and waits for FragmentCheckPhone, so
     * the picker opens over a ready screen. settle(100) lets the dialog create its view before the
     * caller uses getView().
     */
    private MediaPicker show(MediaPicker picker) throws Exception {
        if (activity == null) {
            launch();
            waitForScreen(FragmentCheckPhone.class);
        }
        pickedPath = null;
        picker.setResultCallback((path, isCapture) -> pickedPath = path);
        picker.show(activity.getSupportFragmentManager(), "media_picker");
        settle(100);
        return picker;
    }

    /** Shows the picker, taps the gallery, and answers the gallery with the file. */
    private String pickFromGallery(MediaPicker picker, File source) throws Exception {
        show(picker).getView().findViewById(R.id.txtGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answer carries a file Uri of the source as its data.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        settle(100);
        // The picker must dismiss itself once it has delivered the path.
        assertFalse("the picker is dismissed", picker.isAdded());
        return pickedPath;
    }

    @Test
    public void galleryPickLandsInThePickFolderAndReachesTheCallback() throws Exception {
        shadowOf((Application) G.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File source = writePng("gallery.png", 40, 30);

        String path = pickFromGallery(new MediaPicker(), source);

        assertNotNull(path);
        assertEquals(new File(G.DIR_PICK_IMAGE), new File(path).getParentFile());
        // With no resize set, the copy is byte-identical to the source.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void resizeOnlyWhenAskedAndNeeded() throws Exception {
        shadowOf((Application) G.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File small = writePng("small.png", 40, 30);
        File large = writePng("large.png", 400, 300);

        // Within the limit: copied as it is.
        MediaPicker ifNeeded = new MediaPicker();
        // The 40 x 30 image fits within the limit of 100, so identical bytes show it was copied
        // without being re-encoded.
        ifNeeded.setResizeIfNeeded(100);
        String path = pickFromGallery(ifNeeded, small);
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(path).toPath()));

        // Over the limit: the longer side brought down to it, keeping the ratio.
        ifNeeded = new MediaPicker();
        ifNeeded.setResizeIfNeeded(100);
        // For 400 x 300 with a limit of 100, the longer side scales by 100 / 400 = 0.25. The
        // height becomes 300 * 0.25 = 75.
        BitmapFactory.Options bounds = bounds(pickFromGallery(ifNeeded, large));
        assertEquals(100, bounds.outWidth);
        assertEquals(75, bounds.outHeight);

        // A width and height box: fitted into it.
        MediaPicker box = new MediaPicker();
        box.setResizeWidth(200);
        box.setResizeHeight(50);
        // For the 200 x 50 box, the width scale is 200 / 400 = 0.5 and the height scale is 50 /
        // 300, about 0.167. The smaller scale wins, giving 400 * 0.167 ≈ 66.7, truncated to 66,
        // and a height of 50.
        bounds = bounds(pickFromGallery(box, large));
        assertEquals(66, bounds.outWidth);
        assertEquals(50, bounds.outHeight);
    }

    @Test
    public void cameraCaptureComesBackThroughTheActivity() throws Exception {
        shadowOf((Application) G.context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPicker picker = show(new MediaPicker());
        picker.getView().findViewById(R.id.txtCamera).performClick();

        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent must carry an output Uri telling the camera app where to write the
        // picture.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes the picture where it was told.
        File captured = writePng("tmp.jpg", 40, 30);
        // The result carries no data, so the picker must find the picture through the output
        // location it passed, not through the returned intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle(100);

        assertNotNull(pickedPath);
        assertEquals(new File(G.DIR_PICK_IMAGE), new File(pickedPath).getParentFile());
        assertArrayEquals(Files.readAllBytes(captured.toPath()), Files.readAllBytes(new File(pickedPath).toPath()));
    }

    @Test
    public void videoIsCopiedAsItIsUnderAVideoName() throws Exception {
        shadowOf((Application) G.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File source = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(source.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        MediaPicker picker = new MediaPicker();
        // A resize box is set but does not apply to video. The file is expected to be copied
        // unchanged, with an .mp4 name.
        picker.setMediaType(MediaPicker.VIDEO);
        picker.setResizeWidth(200);
        picker.setResizeHeight(50);

        String path = pickFromGallery(picker, source);

        assertTrue(path, path.endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without building a
     * bitmap.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
