/*
 * Shows a full-screen, transparent dialog that lets the user take media from the gallery or from
 * the camera, as an image or a video. Tapping a button asks for the needed permissions and, once
 * they are granted, starts a pick or capture activity. When an OK result returns, the file is
 * resized or copied into G.DIR_PICK_IMAGE under a random name and rotated if it is an image. The
 * new path then goes to whichever of the two callbacks are set, with a flag telling camera from
 * gallery. Layout, button ids, media type, resize and callback setters must be called before the
 * view is created or the result arrives.
 */
package ir.oblenix.clubico.utility.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.syretor.libs.helpers.HelperImage;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.app.PermissionControl;
import ir.oblenix.clubico.dialog.DialogBase;
import ir.oblenix.clubico.helper.HelperFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaPicker extends DialogBase {

    private static final int MENU_GALLERY_INTENT = 0;
    private static final int MENU_CAMERA_INTENT = 1;

    /**
     * Request codes that onActivityResult matches to tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_CAMERA_INTENT = 1220;
    private static final int REQUEST_GALLERY_INTENT = 1221;

    private int defaultView = R.layout.dialog_choose_photo;
    private Activity activity;
    private View view;
    private View imgGallery;
    private View imgCamera;
    private ImageView popupTargetView;
    private View txtTitle;
    private View imgClose;
    /**
     * -1 means no custom layout, so getView inflates defaultView.
     */
    private int customResId = -1;
    private ResultCallback resultCallback;
    private ResultCallbackIndependent resultCallbackIndependent;
    private int galleryImageViewId = R.id.txtGallery;
    private int cameraImageViewId = R.id.txtCamera;
    /**
     * The camera writes here, and onActivityResult then reads this path as its source, so both
     * must see the same value.
     */
    private String cameraDestinationFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp.jpg";
    /**
     * Passed back unchanged to resultCallbackIndependent so one callback can tell several pickers
     * apart.
     */
    private int code;

    private int mediaType = (IMAGE);

    public static final int VIDEO = 0;
    public static final int IMAGE = 1;

    private int videoDuration = 0;

    /**
     * -1 turns each resize option off; resizeIfNeeded counts as on for any other value and takes
     * precedence over the width/height pair.
     */
    private int resizeWidth = -1;
    private int resizeHeight = -1;
    private int resizeIfNeeded = -1;

    /**
     * False after a gallery pick and true after a capture; it is set before the callbacks run, so
     * isCapture() reads correctly inside them.
     */
    private boolean isCapture = false;

    public void setResizeIfNeeded(int resizeIfNeeded) {
        this.resizeIfNeeded = resizeIfNeeded;
    }

    public void setResizeWidth(int resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    public void setResizeHeight(int resizeHeight) {
        this.resizeHeight = resizeHeight;
    }

    /**
     * A listener is attached only when its view was found, so a layout without one of the buttons
     * does not crash here.
     */
    public void setOnClicks() {
        if (imgClose != null)
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        if (imgGallery != null)
            imgGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gallery needs the storage permissions; on denial nothing happens and the
                    // dialog stays open.
                    PermissionControl.requestPermission(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionControl.OnRequestPermissionsCallback() {
                        @Override
                        public void onAllowed(int request_code, String[] permissions, int[] grantResults) {
                            showGalleryIntent();
                        }

                        @Override
                        public void onDenied(int request_code, String[] permissions, int[] grantResults) {

                        }
                    });


                }
            });
        if (imgCamera != null)
            imgCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The requests are nested so the camera starts only after CAMERA and then the
                    // storage permissions have both been granted.
                    PermissionControl.requestPermission(121, Manifest.permission.CAMERA, new PermissionControl.OnRequestPermissionsCallback() {
                        @Override
                        public void onAllowed(int request_code, String[] permissions, int[] grantResults) {
                            PermissionControl.requestPermission(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionControl.OnRequestPermissionsCallback() {
                                @Override
                                public void onAllowed(int request_code, String[] permissions, int[] grantResults) {
                                    showCameraIntent();
                                }

                                @Override
                                public void onDenied(int request_code, String[] permissions, int[] grantResults) {

                                }
                            });
                        }

                        @Override
                        public void onDenied(int request_code, String[] permissions, int[] grantResults) {

                        }
                    });

                }
            });
    }

    public void setCustomView(int resId) {
        customResId = resId;
    }

    /**
     * A layout set through setCustomView replaces the default one; it must contain views with the
     * gallery and camera button ids for the buttons to work.
     */
    private View getView(LayoutInflater inflater, ViewGroup container) {
        View view = null;

        if (customResId != -1)
            view = inflater.inflate(customResId, container, false);
        else
            view = inflater.inflate(defaultView, container, false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the view must exist before setViews looks up the buttons, and the buttons
        // must exist before setOnClicks attaches listeners.
        view = getView(inflater, container);
        setViews();
        setOnClicks();
        return view;
    }

    /**
     * Launches the system camera and has it write into cameraDestinationFilePath through a
     * FileProvider URI, because another app cannot write to a raw file path.
     */
    private void showCameraIntent() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (mediaType == VIDEO) {
            // A video capture replaces the image intent; the limit, in seconds, is added only when
            // it is above zero, so 0 leaves the length up to the camera app.
            captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (videoDuration > 0)
                captureIntent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, videoDuration);
        }

        File tmpFile = new File(cameraDestinationFilePath);
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared by the app, or this call throws.
        Uri outputFileUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".provider", tmpFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        List<ResolveInfo> resInfoList = activity.getApplicationContext().getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Each activity that can handle the capture is granted read and write access, because the
        // camera app writes the file through this content URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.getApplicationContext().grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        activity.startActivityForResult(captureIntent, REQUEST_CAMERA_INTENT);
    }

    private void showGalleryIntent() {
        // Picks from the MediaStore images collection, or from videos when mediaType is VIDEO.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (mediaType == VIDEO) {
            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        // Started through the fragment, so the result comes back to this class's onActivityResult.
        startActivityForResult(galleryIntent, REQUEST_GALLERY_INTENT);
    }


    private void setViews() {
        // Uses the ids from setGalleryButtonId and setCameraButtonId, so those setters only take
        // effect before the view is created.
        imgGallery = view.findViewById(galleryImageViewId);
        imgCamera = view.findViewById(cameraImageViewId);

    }

    public void setGalleryButtonId(int viewId) {
        galleryImageViewId = viewId;
    }

    public void setCameraButtonId(int viewId) {
        cameraImageViewId = viewId;
    }

    /**
     * Both branches copy or resize the source into a new randomly named .jpg under
     * G.DIR_PICK_IMAGE, rotate it, then report the new path; a video is only copied, to a .mp4.
     * The dialog is dismissed whatever the result, including cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_GALLERY_INTENT) {
                isCapture = false;
                Logger.Log("Original Pick Path : " + FileHelper.getRealPath(data.getData()));

                // Makes sure the target folder exists before anything writes into it.
                new File(G.DIR_PICK_IMAGE).mkdirs();

                String sourceFile = FileHelper.getRealPath(data.getData());


                // The name is a random letter-only string plus ".mp4" for video or ".jpg"
                // otherwise, so each pick gets its own file, e.g. G.DIR_PICK_IMAGE + "/kqbt…".jpg.
                String destinationFilePath = G.DIR_PICK_IMAGE + "/" + SessionIdentifierGenerator.nextSessionId() + (mediaType == VIDEO ? ".mp4" : ".jpg");

                // Precedence: resizeIfNeeded, then an exact width/height pair when both are
                // positive, else a plain copy, which a video always gets.
                if (mediaType != VIDEO && resizeIfNeeded != -1) {
                    HelperImage.resizeImageIfNeeded(sourceFile, destinationFilePath, resizeIfNeeded);
                } else if (mediaType != VIDEO && resizeWidth > 0 && resizeHeight > 0)
                    HelperImage.resizeImage(sourceFile, destinationFilePath, resizeWidth, resizeHeight, 100);
                else {
                    try {
                        // If the copy fails, the error is only printed and the callbacks below
                        // still receive the destination path.
                        HelperFile.copy(new File(sourceFile), new File(destinationFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                String fileName = destinationFilePath.substring(destinationFilePath.lastIndexOf("/") + 1, destinationFilePath.length());
                // Rotation works on the new file only, after resizing or copying, so the source
                // stays as it was.
                if (mediaType != VIDEO)
                    HelperImage.rotateImageIfNeeded(destinationFilePath);
                // The two callbacks are independent; both fire when both are set, and the second
                // one also gets code.
                if (resultCallback != null) {
                    resultCallback.onResult(destinationFilePath, isCapture());
                }
                if (resultCallbackIndependent != null) {
                    resultCallbackIndependent.onResult(code, destinationFilePath, isCapture());
                }

            }

            // The camera wrote straight to cameraDestinationFilePath, so that path is the source
            // and data is not read.
            if (requestCode == REQUEST_CAMERA_INTENT) {
                isCapture = true;

                new File(G.DIR_PICK_IMAGE).mkdirs();


                // The new file gets a random name, so the fixed camera path can be reused for the
                // next capture.
                String sourceFile = cameraDestinationFilePath;
                String destinationFilePath = G.DIR_PICK_IMAGE + "/" + SessionIdentifierGenerator.nextSessionId() + (mediaType == VIDEO ? ".mp4" : ".jpg");

                // Same precedence as the gallery branch: resizeIfNeeded, then an exact size, else
                // a copy.
                if (mediaType != VIDEO && resizeIfNeeded != -1) {
                    HelperImage.resizeImageIfNeeded(sourceFile, destinationFilePath, resizeIfNeeded);
                } else if (mediaType != VIDEO && resizeWidth > 0 && resizeHeight > 0)
                    HelperImage.resizeImage(sourceFile, destinationFilePath, resizeWidth, resizeHeight, 100);
                else {
                    try {
                        HelperFile.copy(new File(sourceFile), new File(destinationFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


                String fileName = destinationFilePath.substring(destinationFilePath.lastIndexOf("/") + 1, destinationFilePath.length());
                if (mediaType != VIDEO)
                    HelperImage.rotateImageIfNeeded(destinationFilePath);
                if (resultCallback != null) {
                    resultCallback.onResult(destinationFilePath, isCapture());
                }
                if (resultCallbackIndependent != null) {
                    resultCallbackIndependent.onResult(code, destinationFilePath, isCapture());
                }

            }
        }

        dismiss();
    }


    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setResultCallbackIndependent(int code, ResultCallbackIndependent resultCallback) {
        this.code = code;
        this.resultCallbackIndependent = resultCallback;
    }

    /**
     * Reads the DATA column of the first row for the URI; it returns null when the query gives no
     * cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar, so only the inflated layout is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart, once the dialog window exists: it fills the screen with a
            // transparent background, so the layout draws its own backdrop.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setCameraDestinationFilePath(String cameraDestinationFilePath) {
        this.cameraDestinationFilePath = cameraDestinationFilePath;
    }

    /**
     * VIDEO or IMAGE; it steers the intents, the file extension and whether resize and rotate run.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Passed to the camera as its duration limit; 0 or less adds no limit.
     */
    public void setMaxVideoDuration(int seconds) {
        this.videoDuration = seconds;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public boolean isCapture() {
        return isCapture;
    }

    /**
     * Gets the final file path; iscapture is true when the file came from the camera.
     */
    public interface ResultCallback {
        void onResult(String path, boolean iscapture);
    }

    /**
     * Same as ResultCallback, plus the code given with setResultCallbackIndependent.
     */
    public interface ResultCallbackIndependent {
        void onResult(int code, String path, boolean iscapture);
    }
}
