/*
 * Places three Haar cascade files from raw resources in the app-private mdata directory and wraps
 * two static native landmark calls. cascadesReady must run before copyCascades, because it sets
 * the File fields that the copy writes to, and it returns true only when all three files exist.
 */
package com.evmelio.animal.morph;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HamProcessing {

    private File cacheDir = null;
    private File frontalFaceFile = null;
    private File leftEyeFile = null;
    private File rightEyeFile = null;
    private File spareFile = null;

    /**
     * Copies in 4096-byte chunks until read returns -1; errors are only logged, and both streams
     * are closed in finally.
     */
    private void copyRawResource(Context context, int sourceId, File dstFile) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[4096];
        int size = 0;
        try {
            is = context.getResources().openRawResource(sourceId);
            fos = new FileOutputStream(dstFile);
            while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would pass cascadesReady, so it goes and the next start copies again.
            dstFile.delete();
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void copyCascades(Context context) {
        copyRawResource(context, R.raw.haarcascade_frontalface_alt2, frontalFaceFile);
        copyRawResource(context, R.raw.haarcascade_mcs_lefteye, leftEyeFile);
        copyRawResource(context, R.raw.haarcascade_mcs_righteye, rightEyeFile);
    }

    /**
     * Context.getDir returns the private mdata directory and creates it if it is missing;
     * DetectTask also passes this path to getLandmarks.
     */
    public static File getCacheDir(Context context) {
        return context.getDir("mdata", Context.MODE_PRIVATE);
    }

    public boolean cascadesReady(Context context) {
        try {
            cacheDir = getCacheDir(context);
            frontalFaceFile = new File(cacheDir, "haarcascade_frontalface_alt2.xml");
            leftEyeFile = new File(cacheDir, "haarcascade_mcs_lefteye.xml");
            rightEyeFile = new File(cacheDir, "haarcascade_mcs_righteye.xml");
            if (frontalFaceFile.exists() && leftEyeFile.exists() && rightEyeFile.exists()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static native int[] nativeGetLandmarks(Bitmap bitmap, String baseCachePath);

    private static native void nativeSave(Bitmap bitmap, String baseCachePath);

    /**
     * Passes straight through to the static native method; DetectTask treats a null or empty
     * array, or a negative first value, as no face.
     */
    public int[] getLandmarks(Bitmap bitmap, String baseCachePath) {
        return nativeGetLandmarks(bitmap, baseCachePath);
    }

    public void saveLandmarks(Bitmap bitmap, String baseCachePath) {
        nativeSave(bitmap, baseCachePath);
    }
}
