/*
 * Shows one saved GIF from the history with its size, quality and date, and lets the user step to
 * neighbouring entries, share the file or close. The starting entry comes from intent extras. Each
 * time the current entry changes, updateNavButtons queries HistoryDatabase for the entries before
 * and after its uid and shows the prev and next buttons only when such an entry exists. Moving
 * copies a neighbour into currentInfo, then refreshes the neighbours, the info line and the
 * viewer. Ads appear after the consent callback, and each pause change from the viewer slides the
 * toolbox and info bar in or out.
 */
package com.evmelio.animal.morph;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.velvitia.base.util.Logger;
import com.velvitia.base.util.ShareUtil;
import com.evmelio.animal.morph.ads.AdManager;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.ConsentListener;
import com.evmelio.animal.morph.ads.ConsentManager;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.SlideAnimator;
import com.evmelio.animal.morph.gifviewer.GifViewer;
import com.evmelio.animal.morph.surface.PauseListener;

import java.util.Date;

public class GIFViewActivity extends PermissionActivity implements View.OnClickListener, PauseListener {

    GifViewer viewer;
    boolean toolboxVisible = true;
    /**
     * Stays the same object throughout; navigation copies a neighbour into it rather than
     * replacing it.
     */
    GifInfo currentInfo = new GifInfo();
    /**
     * Filled by loadInfo(false) from getSavedAfter; null when there is no such row.
     */
    GifInfo prevInfo = null;
    /**
     * Filled by loadInfo(true) from getSavedBefore; null when there is no such row.
     */
    GifInfo nextInfo = null;
    AdManager adBanner = null;
    ConsentManager consent = null;

    /**
     * Holds one history row; smooth is used as an index into the gif_quality string array.
     */
    static class GifInfo {
        public int uid = 0;
        public String path = null;
        public int width = 0;
        public int height = 0;
        public int smooth = 0;
        public long date = 0;

        public void copyFrom(GifInfo t) {
            uid = t.uid;
            path = t.path;
            width = t.width;
            height = t.height;
            smooth = t.smooth;
            date = t.date;
        }
    }

    /**
     * Reads only the first row, by column position: 0 uid, 1 path, 2 date, 3 width, 4 height, 5
     * smooth. An empty cursor gives null, which hides the matching button; the caller closes the
     * cursor.
     */
    private GifInfo parseInfo(Cursor cursor) {
        GifInfo temp;
        Logger.log("setGifInfo : " + cursor.getCount());
        if (cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        temp = new GifInfo();
        temp.uid = (int) cursor.getLong(0);
        temp.path = cursor.getString(1);
        temp.date = cursor.getLong(2);
        temp.width = cursor.getInt(3);
        temp.height = cursor.getInt(4);
        temp.smooth = cursor.getInt(5);
        return temp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifviewer);

        Intent it = getIntent();
        // Missing extras default to uid 0, 160x200, smooth 1 and date 0; only a missing or empty
        // path ends the screen.
        currentInfo.uid = it.getIntExtra("uid", 0);
        currentInfo.path = it.getStringExtra("path");
        currentInfo.width = it.getIntExtra("width", 160);
        currentInfo.height = it.getIntExtra("height", 200);
        currentInfo.smooth = it.getIntExtra("smooth", 1);
        currentInfo.date = it.getLongExtra("date", 0);

        if (currentInfo.path == null || currentInfo.path.length() == 0) {
            showError("Data error : please try again!");
            return;
        }
        setupConsent();

        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adBanner != null) {
            adBanner.destroyAds(false);
        }
    }

    private void showInfo(GifInfo info) {
        String desc = "";
        String dateString = "";
        // Example: 160x200 with smooth 1 gives "160x200 " plus gif_quality[1], then ",  " and the
        // locale's date and time; a smooth past the end of the array drops the quality word.
        desc += "" + info.width + "x" + info.height + " ";
        String[] strList = getResources().getStringArray(R.array.gif_quality);
        if (info.smooth < strList.length) {
            desc += strList[info.smooth];
        }
        Date dd = new Date(info.date);
        dateString += DateFormat.getDateFormat(getApplicationContext()).format(dd) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(dd);
        desc += ",  " + dateString;

        TextView tv = findViewById(R.id.gifviewer_tv_info);
        tv.setText(desc);
    }

    private void showError(String desc) {
        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void setupConsent() {
        consent = new ConsentManager(this, new ConsentListener() {
            @Override
            public void onConsentResult(boolean consentError, ConsentStatus consentStatus) {
                setupAds();
            }
        });
    }
    private void setupAds() {
        LinearLayout adLayout = findViewById(R.id.gifviewer_lin_advertise);
        adBanner = new AdManager(this, this, adLayout, AppState.adPageGifViewer, consent.canShowPersonalizedAds(), consent.isInEea());
        
    }

    private void loadInfo(boolean next) {

        if (currentInfo == null) {
            return;
        }

        // A new database connection is opened and closed on every call, and updateNavButtons makes
        // two such calls.
        HistoryDatabase db = new HistoryDatabase(getApplicationContext());
        db.open();

        Cursor cur;
        Logger.log("getGifInfoFromDB : " + next);

        // The next slot is filled from getSavedBefore and the prev slot from getSavedAfter, both
        // keyed on the current uid.
        if (next) {
            cur = db.getSavedBefore(currentInfo.uid);
            nextInfo = parseInfo(cur);
        } else {
            cur = db.getSavedAfter(currentInfo.uid);
            prevInfo = parseInfo(cur);
        }

        cur.close();
        db.close();
    }

    private void initViews() {
        viewer = findViewById(R.id.gifviewer_viewer);
        viewer.setGIF(currentInfo.path);
        viewer.setCallback(this);
        // Neighbours are loaded before the buttons are wired so that each button starts with the
        // right visibility.
        updateNavButtons();

        if (currentInfo != null) {
            showInfo(currentInfo);
        }
        findViewById(R.id.gifviewer_linbtn_next).setOnClickListener(this);
        findViewById(R.id.gifviewer_linbtn_prev).setOnClickListener(this);
        findViewById(R.id.gifviewer_linbtn_share).setOnClickListener(this);
        findViewById(R.id.gifviewer_linbtn_close).setOnClickListener(this);
    }

    private void updateNavButtons() {
        loadInfo(true);
        loadInfo(false);

        if (prevInfo != null) {
            findViewById(R.id.gifviewer_linbtn_prev).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gifviewer_linbtn_prev).setVisibility(View.GONE);
        }

        if (nextInfo != null) {
            findViewById(R.id.gifviewer_linbtn_next).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gifviewer_linbtn_next).setVisibility(View.GONE);
        }
    }

    private void toggleToolbox() {
        // The toolbox slides up and the info bar slides down together, both toward the same new
        // state.
        toolboxVisible = !toolboxVisible;
        SlideAnimator.toggleSlideUp(findViewById(R.id.gifviewer_lin_toolbox), getApplicationContext(), toolboxVisible);
        SlideAnimator.toggleSlideDown(findViewById(R.id.gifviewer_lin_info), getApplicationContext(), toolboxVisible);
    }

    /**
     * Every pause change flips the bars, whether the viewer paused or resumed; the bars start out
     * visible.
     */
    @Override
    public void onPausedChanged(boolean isPaused) {
        toggleToolbox();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gifviewer_linbtn_close:
                finish();
                break;
            case R.id.gifviewer_linbtn_prev:
                if (prevInfo != null) {
                    // The copy comes first so that updateNavButtons queries the neighbours of the
                    // new uid before the info line and viewer are updated.
                    currentInfo.copyFrom(prevInfo);
                    updateNavButtons();
                    showInfo(currentInfo);
                    viewer.setGIF(currentInfo.path);
                }
                break;
            case R.id.gifviewer_linbtn_next:
                if (nextInfo != null) {
                    currentInfo.copyFrom(nextInfo);
                    updateNavButtons();
                    showInfo(currentInfo);
                    viewer.setGIF(currentInfo.path);
                }
                break;
            case R.id.gifviewer_linbtn_share:
                if (currentInfo != null) {
                    ShareUtil.shareFile(this, currentInfo.path);
                }
                break;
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

}
