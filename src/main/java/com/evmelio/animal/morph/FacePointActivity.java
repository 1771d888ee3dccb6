/*
 * Lets the user check and adjust face landmarks on an image, then returns them to the caller.
 * onCreate reads the image path and starts consent, whose callback builds the ad banner. initViews
 * loads the bitmap, calls the shared processor's saveLandmarks and runs DetectTask, which finds
 * landmarks on a half-size copy or falls back to built-in default points. showResult puts the
 * points on FacePointImageView, whose view mode 0, 1 or 2 picks the labels, the help and what
 * cancel and OK do. Touchpad drags move the face through the view, and the final OK packs the
 * editor's arrays into a RESULT_OK intent.
 */
package com.evmelio.animal.morph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.velvitia.base.util.BitmapUtil;
import com.velvitia.base.landmarks.FaceLandmarks;
import com.velvitia.base.textview.AutoResizeTextView;
import com.evmelio.animal.morph.ads.AdManager;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.ConsentListener;
import com.evmelio.animal.morph.ads.ConsentManager;
import com.evmelio.animal.morph.facepoint.FacePointHitListener;
import com.evmelio.animal.morph.facepoint.FacePointImageView;
import com.evmelio.animal.morph.facepoint.TouchDragListener;
import com.evmelio.animal.morph.facepoint.TouchPadView;

public class FacePointActivity extends PermissionActivity
        implements View.OnClickListener, FacePointHitListener,TouchDragListener {
    /**
     * Comes from the "path" extra; the same string is passed to saveLandmarks and handed back in
     * the result.
     */
    String imagePath = null;
    FacePointImageView imageView = null;
    TouchPadView touchPad = null;
    /**
     * Shown in the image view and recycled in onDestroy, which is why each OK path checks
     * isRecycled before using it.
     */
    Bitmap bitmap = null;
    /**
     * True while detection runs; onClick ignores every button while it is set.
     */
    boolean loading = false;
    /**
     * Stays null until the consent callback builds it, hence the null checks in the lifecycle
     * methods.
     */
    AdManager adBanner = null;
    ConsentManager consent = null;

    static {
        // Loads the native library when the class is initialized; a missing library is only logged
        // and does not stop the class from loading.
        try {
            System.loadLibrary("h_gifanimorph");
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_facepoint);

        Intent it = getIntent();
        imagePath = it.getStringExtra("path");
        // Without a path there is nothing to edit, so the screen cancels before consent or views
        // are set up.
        if (imagePath == null) {
            finishWithError("Error : path");
            return;
        }
        // The ad banner is not created here but later, from the consent callback.
        setupConsent();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // A detection still running must not show its result on the closed screen.
        if (detectTask != null) {
            detectTask.cancel(true);
        }
        // The view drops the bitmap before it is recycled, so no later draw touches a recycled
        // bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (adBanner != null) {
            adBanner.destroyAds(false);
            adBanner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.pauseAds(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adBanner != null) {
            adBanner.resumeAds();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Buttons do nothing while detection runs, so OK cannot move to the next step before the
        // points exist.
        if (loading) {
            return;
        }
        switch (v.getId()) {
            case R.id.facepoint_linbtn_cancel:
                onCancelClicked();
                break;
            case R.id.facepoint_linbtn_ok:
                onOkClicked();
                break;
            case R.id.facepoint_iv_top_help:
                openHelp();
                break;
        }
    }

    /**
     * Shows the message and closes with RESULT_CANCELED, so the caller sees a cancel rather than a
     * result.
     */
    private void finishWithError(String desc) {
        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Keeps the loading flag and the progress panel in step; the flag is what onClick checks.
     */
    private void setProgressVisible(boolean v) {
        loading = v;
        if (loading) findViewById(R.id.facepoint_lin_progress).setVisibility(View.VISIBLE);
        else findViewById(R.id.facepoint_lin_progress).setVisibility(View.GONE);
    }

    private void setupConsent() {
        // The callback builds the banner whatever consentError says, passing on the manager's
        // personalization and EEA answers.
        consent = new ConsentManager(this, new ConsentListener() {
            @Override
            public void onConsentResult(boolean consentError, ConsentStatus consentStatus) {
                setupAds();
            }
        });
    }

    private void setupAds() {

        LinearLayout adLayout = findViewById(R.id.facepoint_lin_advertise);
        adBanner = new AdManager(this, this, adLayout, AppState.adPageFacePoint, consent.canShowPersonalizedAds(), consent.isInEea());

    }
    /**
     * Wires up the buttons and the drag and hit callbacks, loads the image, and starts detection
     * with the progress panel shown; an unreadable image ends the screen.
     */
    private void initViews() {
        findViewById(R.id.facepoint_linbtn_cancel).setOnClickListener(this);
        findViewById(R.id.facepoint_linbtn_ok).setOnClickListener(this);
        findViewById(R.id.facepoint_iv_top_help).setOnClickListener(this);

        touchPad = findViewById(R.id.facepoint_touchpad);
        touchPad.setCallbackOnDrag(this);

        imageView = findViewById(R.id.facepoint_iv);
        imageView.setCallbackFacePointHit(this);

        // Uses the same 640 and 800 that DetectTask later passes to setSize.
        bitmap = BitmapUtil.loadBitmap(this, imagePath, 640, 800);
        if (bitmap == null) {
            finishWithError("Error : could not load image");
            return;
        }

        // ensureProcessor must run first so that AppState.processor is set both for saveLandmarks
        // here and for getLandmarks in DetectTask.
        AppState.ensureProcessor();
        AppState.processor.saveLandmarks(bitmap, imagePath);

        setProgressVisible(true);
        detectTask = new DetectTask();
        detectTask.execute(bitmap);
        updateButtons();
    }

    /**
     * Set by DetectTask only when real landmarks were found; showResult reads it to choose between
     * entering face mode and showing help.
     */
    boolean faceDetected = false;

    DetectTask detectTask = null;

    /**
     * Finds landmarks off the main thread and returns a FaceLandmarks sized 640x800 from
     * doInBackground, using the built-in points when no face is found or any error occurs.
     */
    class DetectTask extends AsyncTask<Bitmap, Void, FaceLandmarks> {

        protected FaceLandmarks doInBackground(Bitmap... param) {
            faceDetected = false;
            Bitmap source = param[0];

            FaceLandmarks result = new FaceLandmarks();
            int[] points = null;

            try {
                // Detection runs on a 320x400 copy, half of 640x800 in each direction, which is
                // why found points are scaled by 2 below; the copy is recycled once the native
                // call returns.
                Bitmap bm = Bitmap.createScaledBitmap(source, 320, 400, false);
                if (bm != null) {
                    points = AppState.processor.getLandmarks(bm, HamProcessing.getCacheDir(getApplicationContext()).getAbsolutePath());
                    bm.recycle();
                }
                // A null or empty array, or a negative first value, is taken to mean no face.
                if (points == null || points.length == 0 || points[0] < 0) {
                    // no face found: fall back to default landmark positions
                    result.parsePoints("112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457", 0, 0);
                    // The default points are scaled by 1.3333334 across and 1.25 down: a point at
                    // (300, 400) ends up at (400, 500).
                    result.scale(1.3333334f, 1.25f);
                    result.setSize(640, 800);
                    // Returning here leaves faceDetected false, so showResult shows help instead
                    // of entering face mode.
                    return result;
                } else {
                    result.setPoints(points);
                }
                // Example: a point found at (160, 200) on the small copy becomes (320, 400) on the
                // 640x800 image.
                result.scale(2, 2);
                result.setSize(640, 800);
                faceDetected = true;
            } catch (Throwable e) {
                // Any Throwable, including a native link error, yields the same default points as
                // the no-face case, with faceDetected left false.
                e.printStackTrace();
                result.parsePoints("112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457", 0, 0);
                result.scale(1.3333334f, 1.25f);
                result.setSize(640, 800);
            }
            return result;
        }

        protected void onPostExecute(FaceLandmarks result) {
            if (FacePointActivity.this != null) {
                showResult(result);
            }
            super.onPostExecute(result);
        }

        /**
         * On cancel only the progress panel is hidden, because showResult skips a null result.
         */
        protected void onCancelled() {
            if (FacePointActivity.this != null) {
                showResult(null);
            }
            super.onCancelled();
        }
    }

    /**
     * Hides progress, then for a non-null result puts the bitmap and points on the view; a found
     * face goes straight to face mode, while default points call showHelpIfNeeded instead.
     */
    private void showResult(FaceLandmarks result) {
        setProgressVisible(false);
        if (result != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setFaceInfo(result);
            imageView.invalidate();

            if (faceDetected) {
                resetFacePoints();
            } else {
                imageView.showHelpIfNeeded(getApplicationContext(), this, this);
            }
            updateButtons();
        }
    }

    private void setTopDescription(int resId) {
        String desc = getResources().getString(resId);

        AutoResizeTextView tvAutoSize = findViewById(R.id.facepoint_tv_top_desc);

        String ap = "";
        // On API levels 12 to 15 the text is padded with one extra character on each side; other
        // levels get the plain text.
        if (Build.VERSION.SDK_INT >= 12 && Build.VERSION.SDK_INT <= 15) {
            ap = "　";
        }
        tvAutoSize.setText(ap + desc + ap);
    }

    private void updateButtons() {
        if (imageView == null) return;
        int vm = imageView.getCurrentViewMode();

        TextView cancelText = findViewById(R.id.facepoint_tv_cancel);
        TextView okText = findViewById(R.id.facepoint_tv_ok);
        ImageView topIcon = findViewById(R.id.facepoint_iv_top_icon);
        ImageView topHelp = findViewById(R.id.facepoint_iv_top_help);
        TextView topTitle = findViewById(R.id.facepoint_tv_top_title);

        // Modes 0, 1 and 2 set the eye, mouth and whole-face step texts and icons; any other mode
        // leaves the views unchanged.
        switch (vm) {
            case 0:
                cancelText.setText(android.R.string.cancel);
                okText.setText(R.string.facepoint_next);
                cancelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_cancel_w, 0, 0, 0);
                okText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_play_w, 0, 0, 0);
                topIcon.setImageResource(R.drawable.icon40_eye_top);
                topTitle.setText(R.string.facepoint_adjust_eye_title);
                setTopDescription(R.string.facepoint_adjust_eye_desc);
                topHelp.setVisibility(View.VISIBLE);
                break;
            case 1:
                cancelText.setText(R.string.facepoint_back);
                okText.setText(R.string.facepoint_next);
                cancelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_back_w, 0, 0, 0);
                okText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_play_w, 0, 0, 0);
                topIcon.setImageResource(R.drawable.icon40_mouth_top);
                topTitle.setText(R.string.facepoint_adjust_mouth_title);
                setTopDescription(R.string.facepoint_adjust_mouth_desc);
                topHelp.setVisibility(View.VISIBLE);
                break;
            case 2:
                cancelText.setText(R.string.facepoint_readjustment);
                okText.setText(android.R.string.ok);
                cancelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_back_w, 0, 0, 0);
                okText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_ok, 0, 0, 0);
                topIcon.setImageResource(R.drawable.icon40_facepoint_top);
                topTitle.setText(R.string.facepoint_adjust_title);
                setTopDescription(R.string.facepoint_adjust_desc);
                // The help icon is hidden in mode 2, matching openHelp, which opens nothing for
                // that mode.
                topHelp.setVisibility(View.GONE);
                break;
        }
    }

    private void openHelp() {
        if (imageView == null) return;
        int vm = imageView.getCurrentViewMode();

        Intent it;
        // Mode 0 asks HelpActivity for type 0 and mode 1 for type 1; these are the only two types
        // HelpActivity fills in.
        switch (vm) {
            case 0:
                it = new Intent(this, HelpActivity.class);
                it.putExtra("helptype", 0);
                startActivity(it);
                break;
            case 1:
                it = new Intent(this, HelpActivity.class);
                it.putExtra("helptype", 1);
                startActivity(it);
                break;
        }
    }

    private void onCancelClicked() {
        if (imageView == null) return;
        int vm = imageView.getCurrentViewMode();

        // Mode 0 cancels the screen. Mode 2 hides the touchpad and falls through into mode 1, so
        // both reset the view mode, may show help and refresh the buttons.
        switch (vm) {
            case 0:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case 2:
                findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);
            case 1:
                imageView.resetViewMode();
                imageView.showHelpIfNeeded(getApplicationContext(), this, this);
                updateButtons();
                break;
        }
    }

    private void onOkClicked() {
        if (imageView == null || bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // When nextViewMode returns false there is no further step and the points are returned;
        // otherwise the new step gets its help and labels.
        if (!imageView.nextViewMode()) {
            finishWithResult();
        } else {
            imageView.showHelpIfNeeded(getApplicationContext(), this, this);
            updateButtons();
        }
    }

    private void resetFacePoints() {
        if (imageView == null || bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }
        imageView.enterFaceMode();
        updateButtons();
    }

    private void finishWithResult() {
        if (imageView == null || bitmap == null || bitmap.isRecycled() || imageView.faceEditor == null) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }
        // The face size and editor data are brought up to date before their arrays are read into
        // the intent.
        imageView.updateFaceSize();
        imageView.faceEditor.updateData();
        Intent it = new Intent();
        // The caller receives the path back, together with the editor's data and extra arrays and
        // the bitmap's actual width and height.
        it.putExtra("path", imagePath);
        it.putExtra("data_array", imageView.faceEditor.getDataArray());
        it.putExtra("width", bitmap.getWidth());
        it.putExtra("height", bitmap.getHeight());
        it.putExtra("extra_array", imageView.faceEditor.getExtraArray());
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * While the finger moves on the touchpad, the face moves in the view; when the drag ends,
     * applyFacePoints is called once.
     */
    @Override
    public void onDrag(float x, float y) {
        if (imageView != null) {
            imageView.moveFace(x,y);
        }
    }

    @Override
    public void onDragEnd() {
        if (imageView != null) {
            imageView.applyFacePoints();
        }
    }

    /**
     * PermissionActivity requires these callbacks, but this screen does nothing in them.
     */
    @Override
    void onPermissionGranted(int requestCode) {

    }

    @Override
    void onPermissionDenied(int requestCode) {

    }

    @Override
    public void onFacePointHit(int pointIndex) {
        // Shows the touchpad for a point index of zero or more and hides it for negative values.
        if (0 <= pointIndex) {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);
        }
    }
}
