/*
 * Gates storage-dependent actions behind the read and write external storage permissions and
 * reports the outcome to subclasses through two abstract callbacks. A subclass calls
 * ensureStoragePermission with its own request code. If access is already held, or the platform
 * predates runtime permissions, the call returns true and the subclass proceeds at once. Otherwise
 * the system prompt is shown, the code is parked in pendingRequestCode and false is returned;
 * onRequestPermissionsResult later hands that parked code to onPermissionGranted, or shows a retry
 * or settings dialog and passes it to onPermissionDenied. The resumed flag is true between
 * onResume and onPause.
 */
package com.evmelio.animal.morph;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public abstract class PermissionActivity extends Activity {
    static final String TAG = "a";
    private static final int REQUEST_PERMISSIONS_READEXTERNAL_AND_WRITE = 109;
    /**
     * Request code supplied by the subclass, kept across the asynchronous system prompt so the
     * result callback can say which action was waiting; -1 means none.
     */
    private int pendingRequestCode = -1;
    protected boolean resumed = false;

    /**
     * Only reached on API 23 or later, where checkSelfPermission and requestPermissions exist;
     * ensureStoragePermission enforces that.
     */
    @TargetApi(23)
    private boolean requestStoragePermissions(int requestCode) {
        // Both permissions must already be granted; holding only one still leads to a new request
        // for both.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            pendingRequestCode = -1;
            return true;
        }

        Log.d("examplesoft", "-=-=-=-=-=--=-=-=-=-=checkPermission ");
        // The rationale check only logs; the request below is made whether or not a rationale
        // would be shown.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d("examplesoft", "-=-=-=-=-=--=-=-=-=-=shouldShowRequestPermissionRationale ");
        }

        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_READEXTERNAL_AND_WRITE);
        // Stored after the request is issued so onRequestPermissionsResult can forward it, e.g. 98
        // from a camera button reaches onPermissionGranted as 98.
        pendingRequestCode = requestCode;
        return false;
    }

    /**
     * request_setting true means the system will not prompt again, so the positive button opens
     * this app's settings page; false asks again directly. The dialog cannot be dismissed without
     * a choice, and the exit button finishes the activity.
     */
    protected void showPermissionDialog(boolean request_setting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.need_permission);
        int buttonId = request_setting ? R.string.setting : R.string.try_again;
        DialogInterface.OnClickListener onClickListener;
        if (request_setting) {
            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 108);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                        final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivityForResult(intent, 108);
                    }
                }
            };
        } else {
            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Asks again with the shared request code, so the answer returns through
                    // onRequestPermissionsResult and uses the pendingRequestCode kept from the
                    // first call.
                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_READEXTERNAL_AND_WRITE);
                }
            };
        }

        builder.setPositiveButton(buttonId, onClickListener);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    protected boolean ensureStoragePermission(){
        return ensureStoragePermission(-1);
    }

    protected boolean ensureStoragePermission(int requestCode) {
        // Below API 23 permissions are granted at install time, so no prompt is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestStoragePermissions(requestCode);
        }

        pendingRequestCode = -1;
        return true;
    }

    abstract void onPermissionGranted(int requestCode);
    abstract void onPermissionDenied(int requestCode);

    protected void onPause() {
        resumed = false;
        super.onPause();
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code go to the superclass untouched.
        if (requestCode != REQUEST_PERMISSIONS_READEXTERNAL_AND_WRITE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result decides the grant, which is the read permission in the order used
        // for the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(pendingRequestCode);
            return;
        } else {
            // No rationale after a denial means the user chose not to be asked again, so only the
            // settings page can restore access.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!showRationale) {

                showPermissionDialog(true);
            } else {
                showPermissionDialog(false);
            }
        }

        // Runs as soon as the dialog is shown, not after the user answers it.
        onPermissionDenied(pendingRequestCode);
    }

    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    protected void onStart() {
        super.onStart();

    }


    protected void onStop() {

        super.onStop();

    }
}
