/*
 * Shows the about screen: it inflates the layout, wires a back button and two icons that open web
 * pages, and fills a version label from the package manager. While its view exists it is the
 * activity's back-press handler. It registers in onCreateView and clears itself in onDestroyView.
 * Both the on-screen back button and the system Back key go through closeAboutPage, which asks the
 * activity to close the current page.
 */
package com.dorvalia.LinkAid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvalia.LinkAid.base.HoldFragment;

/**
 * About page showing social links and the app version; Back closes it.
 */
public class AboutFragment extends HoldFragment implements MainActivity.BackPressHandler {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registering here and clearing in onDestroyView stops the activity from calling into this
        // fragment after its view is gone.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(this);
        }
        View view = inflater.inflate(R.layout.fragment_setting_about, container, false);
        ImageButton backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAboutPage();
            }
        });

        ImageView fbIcon = view.findViewById(R.id.icon_fb);
        fbIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ACTION_VIEW intent with a web address lets the system choose a browser or
                // matching app to open the page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://social.example/company-page/"));
                startActivity(browserIntent);
            }
        });
        ImageView igIcon = view.findViewById(R.id.icon_ig);
        igIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://photos.example/company/"));
                startActivity(browserIntent);
            }
        });
        // For a versionName of 1.2 the label reads "<app name> ver 1.2". If no context is attached
        // or the package lookup fails, the layout's default text stays.
        try {
            if (getContext() != null) {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                TextView versionText = view.findViewById(R.id.tv_ver);
                versionText.setText(getString(R.string.app_name) + " ver " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(null);
        }
    }

    private void closeAboutPage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.closeCurrentPage();
        }
    }

    /**
     * Always returns true, so the press counts as handled by this page.
     */
    @Override
    public boolean handleBackPress() {
        closeAboutPage();
        return true;
    }
}
