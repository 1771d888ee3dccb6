/*
 * Feeds the credit.txt asset to TextReaderActivity; if the asset cannot be opened, the error is
 * logged and null is returned.
 */
package com.evmelio.animal.morph;

import com.velvitia.base.ui.TextReaderActivity;

import java.io.IOException;
import java.io.InputStream;

public class CreditActivity extends TextReaderActivity {


    @Override
    public InputStream openTextStream() {
        try {
            return getAssets().open("credit.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
