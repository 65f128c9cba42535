/*
 * Lets the user pick an image from another app and keeps a small square copy in the app's private
 * files directory. addCoverClick asks for gallery access through PermissionChecker and, once
 * granted, opens a chooser for an image GET_CONTENT request. The result arrives in
 * onActivityResult, is decoded, center-cropped to 256 by 256 pixels and written to a file. The
 * path, kept in imagePath and saved across instance state, goes to the onSetImage hook.
 */
package com.zenbenex.cbline.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.utils.BitmapHelper;
import com.zenbenex.utils.SLog;

import java.io.File;
import java.io.IOException;

import ru.nortevel.cbline.R;

public class FragmentChooseImage extends Fragment {
    public static final int REQUEST_CODE = 6384;
    private static final int REQUEST_PERMISSION = 7777;
    private static final String IMAGE_PATH = "image_path";
    private static final int IMAGE_SIZE_PX = 256;

    /**
     * Assigned in onViewCreated, so addCoverClick and onRequestPermissionsResult rely on the view
     * having been created.
     */
    private PermissionChecker permissionChecker = null;
    private String imagePath;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android 13 (API 33) and later grant gallery access through READ_MEDIA_IMAGES; earlier
        // versions use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionChecker = new PermissionChecker(REQUEST_PERMISSION,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES});
        } else {
            permissionChecker = new PermissionChecker(REQUEST_PERMISSION,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString(IMAGE_PATH);
        }
    }

    public String getImagePath() {
        return this.imagePath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_PATH, this.imagePath);
    }

    protected void addCoverClick() {
        permissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                onPermissionSuccess();
                SLog.e("addCoverClick", "onSuccess");
            }

            @Override
            public void omDenied() {
                // A denial only logs; no chooser is opened.
                SLog.e("addCoverClick", "omDenied");
            }
        });
    }

    private void checkPermissionAndAction() {
        // Checks READ_EXTERNAL_STORAGE whatever the API level; a request's outcome arrives in
        // onRequestPermissionsResult under REQUEST_PERMISSION.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            onPermissionSuccess();
        }
    }

    private void onPermissionSuccess() {
        Intent target = createGetContentIntent();
        Intent intent = Intent.createChooser(target, getText(R.string.choose_an_app));
        try {
            // If no app can handle the request, the exception is swallowed and nothing happens.
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static Intent createGetContentIntent() {
        // Implicitly allow the user to select a particular kind of data
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME data type filter
        intent.setType("image/*");
        // Only return URIs that can be opened with ContentResolver
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQUEST_CODE with returned data is processed; cancelling
        // leaves imagePath unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                if (bitmap != null) {
                    processImage(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }


    private void processImage(Bitmap bitmap) {
        Bitmap img = BitmapHelper.createCenterCrop(bitmap, IMAGE_SIZE_PX, IMAGE_SIZE_PX);
        bitmap.recycle();
        // Math.random() is below 1, so rand runs from 0 to 9999; for 0.12345 it is 1234, giving
        // user_image1234.jpg.
        int rand = (int) (Math.random() * 10000);
        File imageFile = new File(getActivity().getFilesDir(), createFilename("user_image" + rand + ".jpg"));
        // The same file:-prefixed string is passed to writeBitmap, stored for getImagePath and
        // handed to onSetImage.
        imagePath = "file:" + imageFile.getAbsolutePath();
        boolean result = BitmapHelper.writeBitmap(img, imagePath);
        Log.e("processImage", imagePath + " " + result);
        img.recycle();

        onSetImage(imagePath);
    }

    private String createFilename(String oldname) {
        // Turns a path into a single file name, e.g. a/b.jpg becomes a_b.jpg, so the copy lands
        // directly in the files directory.
        return oldname.replaceAll("/", "_");
    }

    private void processImage(String path) {
        Bitmap img = buildCoverBitmap(path);
        if (img != null) {
            File imageFile = new File(getActivity().getFilesDir(), createFilename(path));
            imagePath = "file:" + imageFile.getAbsolutePath();
            boolean result = BitmapHelper.writeBitmap(img, imagePath);
            Log.e("processImage", imagePath + " " + result);
            img.recycle();
        } else {
            Log.e("FragmentChooseImage", "can not process image: " + path);
        }
        // onSetImage runs even when decoding failed, and then receives the previous imagePath,
        // which may be null.
        onSetImage(imagePath);
    }

    /**
     * Empty here; a subclass can override it to receive each new image path.
     */
    protected void onSetImage(String imagePath) {

    }

    /**
     * Reads the file at the path, center-crops it to 256 square and recycles the original; returns
     * null if the read fails.
     */
    private Bitmap buildCoverBitmap(String imagePath) {
        Bitmap img = BitmapHelper.readPhoto(imagePath);
        if (img != null) {
            Bitmap croppedImg = BitmapHelper.createCenterCrop(img, IMAGE_SIZE_PX, IMAGE_SIZE_PX);
            img.recycle();
            return croppedImg;
        } else {
            return null;
        }
    }

}
