/*
 * Shows one help page chosen by the helptype extra and closes when OK is tapped. Type 0 shows the
 * eye text and image and type 1 the mouth ones, matching the values FacePointActivity sends; any
 * other value leaves the layout's own content.
 */
package com.evmelio.animal.morph;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity implements View.OnClickListener {

    int helpType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Intent it = getIntent();
        // A missing extra falls back to 0, the eye page.
        helpType = it.getIntExtra("helptype", 0);

        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.help_tv_ok).setOnClickListener(this);

        TextView helpTV = findViewById(R.id.help_tv_desc);
        ImageView helpIV = findViewById(R.id.help_iv_image);

        switch (helpType) {
            case 0:
                helpTV.setText(R.string.howto_facepoint_eye);
                helpIV.setImageResource(R.drawable.help_facepoint_eye);
                break;
            case 1:
                helpTV.setText(R.string.howto_facepoint_mouth);
                helpIV.setImageResource(R.drawable.help_facepoint_mouth);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // finish returns to the screen that opened this one, without setting a result.
            case R.id.help_tv_ok:
                finish();
                break;
        }
    }
}
