/*
 * Builds a list of language choices at runtime and switches the app locale when one is tapped.
 * onCreateView reads the activity's current language code, falling back to "en" when no activity
 * is attached, and calls addLanguageOption once per language. Each call appends a row to
 * contentLayout, so contentLayout must be set before the first call. Tapping a row applies the
 * locale, recreates the activity and closes the page. The back-press handler registered here is
 * cleared inside closeLanguagePage, not in a view teardown callback.
 */
package com.dorvalia.LinkAid;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.support.LinkAidUtils;

public class LanguageFragment extends HoldFragment implements MainActivity.BackPressHandler {

    /**
     * Container that option rows are appended to; it is assigned in onCreateView before any
     * addLanguageOption call.
     */
    LinearLayout contentLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_setting_language, container, false);
        contentLayout = view.findViewById(R.id.content);
        String language = "en";
        if (activity != null) {
            activity.setBackPressHandler(this);
            language = activity.language;
        }
        // Rows appear in call order. Only the row whose code equals the current language gets the
        // selected styling; for "ko", that is just the second row.
        addLanguageOption("English", "en", language.equals("en"));
        addLanguageOption("한국어", "ko", language.equals("ko"));
        addLanguageOption("日本語", "ja", language.equals("ja"));
        addLanguageOption("中文", "zh", language.equals("zh"));
        addLanguageOption("Español", "es", language.equals("es"));
        addLanguageOption("हिन्दी", "hi", language.equals("hi"));

        ImageButton addButton = view.findViewById(R.id.btn_back);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLanguagePage();
            }
        });
        return view;
    }

    /**
     * Creates one padded horizontal row holding the label and attaches its click listener. code is
     * final so the listener can capture it.
     */
    void addLanguageOption(String label, final String code, boolean selected) {
        LinearLayout selectLayout = new LinearLayout(getContext());
        selectLayout.setOrientation(LinearLayout.HORIZONTAL);

        int pad = LinkAidUtils.dpToPx(10.0F);
        selectLayout.setPadding(pad, pad, pad, pad);

        selectLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView selectText = new TextView(getContext());
        selectText.setText(label);
        selectText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The selected row gets a left icon at its intrinsic size, a red tint, extra padding and
        // bold text. setCompoundDrawables needs the bounds set first, or the icon has no size.
        if (selected) {
            Drawable icon = getResources().getDrawable(R.drawable.arrow_dn_blue);
            int iconSize = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), iconSize);
            selectText.setCompoundDrawables(icon, null, null, null);
            selectText.setCompoundDrawableTintList(getResources().getColorStateList(R.color.red));
            selectText.setCompoundDrawablePadding(LinkAidUtils.dpToPx(10.0F));
            selectText.setTypeface(null, Typeface.BOLD);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selectLayout.addView(selectText, params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(selectLayout, params);
        //set select listener
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    // The locale is applied before recreate, so the rebuilt activity loads its
                    // strings for the new code.
                    activity.applyLocale(getContext(), code);
                    activity.recreate();
                    closeLanguagePage();
                }
            }
        });
    }

    private void closeLanguagePage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(null);
            activity.closeCurrentPage();
        }
    }

    @Override
    public boolean handleBackPress() {
        closeLanguagePage();
        return true;
    }
}
