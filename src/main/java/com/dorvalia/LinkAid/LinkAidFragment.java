/*
 * Shows a static settings page with a back button, and acts as the activity's back-press handler
 * from onCreateView until onDestroyView. Both the back button and the system Back key call
 * closeLinkAidPage, which asks the activity to close the current page. handleBackPress always
 * returns true, so the press counts as handled.
 */
package com.dorvalia.LinkAid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvalia.LinkAid.base.HoldFragment;

public class LinkAidFragment extends HoldFragment implements MainActivity.BackPressHandler {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(this);
        }
        View view = inflater.inflate(R.layout.fragment_setting_linkaid, container, false);
        ImageButton backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLinkAidPage();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the handler so a later Back press does not reach this fragment after its view is
        // destroyed.
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(null);
        }
    }

    private void closeLinkAidPage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.closeCurrentPage();
        }
    }

    @Override
    public boolean handleBackPress() {
        closeLinkAidPage();
        return true;
    }
}
