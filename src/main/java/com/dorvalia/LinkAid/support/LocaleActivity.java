/*
 * Base activity that builds its context through LocaleHelper.wrap and recreates itself on resume
 * when LocaleHelper.getLanguage returns a different value than the one recorded in onCreate.
 */
package com.dorvalia.LinkAid.support;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class LocaleActivity extends Activity {

    private String language;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value recorded here is what onResume compares against.
        language = LocaleHelper.getLanguage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreate when the language was changed while this activity was in the background
        if (!LocaleHelper.getLanguage(this).equals(language))
            recreate();
    }
}
