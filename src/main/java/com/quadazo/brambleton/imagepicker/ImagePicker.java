/*
 * Offers a choice between gallery and camera, hands the matching intent to the
 * ImagePickerInterface, and later turns the returned result into a downscaled Bitmap and a file
 * path. The caller must pass its own activity result here, with the request code, the data Uri and
 * the Intent. Each result is written to a new file in the cache folder, unless the gallery Uri
 * already is a file path. The constructor stores itself as the static instance, so getInstance
 * returns whichever picker was created last.
 */
package com.quadazo.brambleton.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo or pick one from the gallery. The intent goes out through the
 * ImagePickerInterface (request 123 gallery, 456 camera); the result, given back to
 * onActivityResult, becomes a Bitmap and a local file path for the OnGetBitmapListener.
 */
public class ImagePicker {

    public static final int REQUEST_GALLERY = 123;
    public static final int REQUEST_CAMERA = 456;
    /**
     * Longest allowed side in pixels after decoding. For example, a 4000x3000 image gets sample 4
     * and decodes at about 1000x750.
     */
    private static final int MAX_SIZE = 1024;

    private static ImagePicker instance;
    private Activity activity;
    private ImagePickerInterface pickerInterface;
    private OnGetBitmapListener onGetBitmapListener;

    public ImagePicker(Activity activity, ImagePickerInterface pickerInterface) {
        this.activity = activity;
        this.pickerInterface = pickerInterface;
        instance = this;
    }

    /**
     * The picker created last.
     */
    public static ImagePicker getInstance() {
        return instance;
    }

    public void setOnGetBitmapListener(OnGetBitmapListener onGetBitmapListener) {
        this.onGetBitmapListener = onGetBitmapListener;
    }

    public void createImageChooser() {
        // The order matters: onClick treats index 0 as the gallery and any other index as the
        // camera.
        String[] choices = {"Gallery", "Camera"};
        new AlertDialog.Builder(activity)
                .setTitle("Select Photo")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            pickerInterface.handleGallery(intent);
                        } else {
                            // Without EXTRA_OUTPUT, the camera returns only a small thumbnail
                            // Bitmap in the "data" extra, which is what onActivityResult reads.
                            pickerInterface.handleCamera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
                        }
                    }
                })
                .show();
    }

    /**
     * The gallery answers with the picked image's Uri, the camera with a bitmap in the "data"
     * extra. Either way the image is kept as a file in the cache folder.
     */
    public void onActivityResult(int requestCode, Uri uri, Intent data) {
        String path = null;
        try {
            // The time-based name gives each result its own file; the file is created only if
            // something is written to it.
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            if (requestCode == REQUEST_GALLERY && uri != null) {
                // A Uri with no scheme or a file scheme is already a path on disk, so it is used
                // directly and nothing is copied.
                if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    path = uri.getPath();
                } else {
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                    in.close();
                    out.close();
                    path = file.getAbsolutePath();
                }
            } else if (requestCode == REQUEST_CAMERA && data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();
                Bitmap photo = (Bitmap) extras.get("data");
                if (photo != null) {
                    OutputStream out = new FileOutputStream(file);
                    // The thumbnail is saved as a JPEG at quality 90.
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    path = file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or writing clears the path, so the listener receives null
            // for both the bitmap and the path.
            e.printStackTrace();
            path = null;
        }

        // If decoding fails, for example because the file is not an image, the bitmap is null and
        // the path is withheld as well.
        Bitmap bitmap = path != null ? decode(path) : null;
        if (onGetBitmapListener != null)
            onGetBitmapListener.onGetBitmap(bitmap, bitmap != null ? path : null);
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Both arguments are null when nothing could be read or decoded; otherwise the path points at
     * the file the bitmap came from.
     */
    public interface OnGetBitmapListener {
        void onGetBitmap(Bitmap bitmap, String path);
    }
}
