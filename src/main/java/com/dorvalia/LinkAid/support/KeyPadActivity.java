/*
 * Shows a phone keypad that can appear over the lock screen. Each of the twelve keys appends its
 * character to the number field and plays the matching DTMF tone, and the close button finishes
 * the activity. A static weak reference points to the live instance from onCreate until finish
 * clears it.
 */
package com.dorvalia.LinkAid.support;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;

import java.lang.ref.WeakReference;

public class KeyPadActivity extends LocaleActivity {
    /**
     * Weak, so the static field does not by itself keep a finished activity in memory.
     */
    private static WeakReference<KeyPadActivity> instance;

    private TextView numberText;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);

        instance.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<KeyPadActivity>(this);

        setContentView(R.layout.activity_keypad);

        Window win = getWindow();
        // These flags let the keypad show above the keyguard, turn the screen on and keep it on
        // while the keypad is open.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        numberText = (TextView) findViewById(R.id.et_callingNumber);

        View closeBtn = findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_1).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_2).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_3).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_4).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_5).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_6).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_7).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_8).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_9).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_star).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_0).setOnClickListener(keyClickListener);
        findViewById(R.id.btn_sharp).setOnClickListener(keyClickListener);
    }

    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each key's tag must be a non-empty String. Only its first character is used, and
            // anything other than a digit, '*' or '#' is ignored.
            char ch = ((String)view.getTag()).charAt(0);
            if ((ch >= '0' && ch <= '9') || ch == '*' || ch == '#') {
                numberText.append(String.valueOf(ch));
                LinkAidUtils.playDtmfTone(ch);
            }
        }
    };
}
