/*
 * Lists backup files and lets the user create, load, rename, delete and email them, and edits the
 * auto-backup switch and cycle kept in the "pref" shared preferences. onCreateView reads those
 * preferences, wires the controls and calls refreshBackupList, which rebuilds backupFiles from the
 * backup folder for the RecyclerView adapter. Row taps and the backup-now button open helper
 * activities for a result, and onActivityResult routes each answer by request code. Code 116
 * confirms a new backup. Code 117 picks an action for a row, which then opens a confirmation under
 * 118, 119 or 120. Row positions travel through these intents and index into backupFiles, so they
 * stay valid only while that list is unchanged.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.dorvalia.LinkAid.support.SelectSlideLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings page listing backup files from the backup folder. While its view exists, it owns the
 * activity's back-press handling, so Back closes it.
 */
public class BackupFragment extends HoldFragment implements MainActivity.BackPressHandler {

    /**
     * Shared list behind the adapter, the row taps and the row-based result handlers; positions
     * from the UI index straight into it.
     */
    private ArrayList<BackupFile> backupFiles = new ArrayList<>();
    private BackupAdapter adapter = new BackupAdapter();

    /**
     * In-memory row for one backup: the file name without its .linkaid extension, and the file
     * length in bytes.
     */
    private class BackupFile {
        String fileName;
        long fileSize;

        /**
         * Integer division truncates to whole kilobytes, so 2047 bytes shows as "1kb" and anything
         * under 1024 bytes shows as "0kb".
         */
        public String formatSize() {
            return fileSize / 1024 + "kb";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // -99 is the fallback cycle when no activity is attached or nothing is stored, and it is
        // also the value the slider's clear action writes back.
        int autoBackupCycle = -99;
        boolean autoBackup = false;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBackPressHandler(this);
            SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
            autoBackup = prefs.getBoolean("AutoBackup", false);
            autoBackupCycle = prefs.getInt("AutoBackupCycle", -99);
        }
        View view = inflater.inflate(R.layout.fragment_setting_backup, container, false);

        ImageButton backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBackupPage();
            }
        });

        // A backup needs confirmation first; the PopupActivity answer comes back in
        // onActivityResult under request code 116.
        RelativeLayout backupNowButton = view.findViewById(R.id.btn_1);
        backupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PopupActivity.class);
                intent.putExtra("message", getString(R.string.confirm_backup_now));
                intent.putExtra("positiveText", getString(R.string.save));
                startActivityForResult(intent, 116);
            }
        });

        final LinearLayout autoBackupLayout = view.findViewById(R.id.autoBackupSettingLayout);
        SwitchCompat autoBackupSwitch = view.findViewById(R.id.switch_autoBackup);
        // The cycle settings are visible only while auto backup is on, both when the view is built
        // and whenever the switch changes.
        autoBackupSwitch.setChecked(autoBackup);
        autoBackupLayout.setVisibility(autoBackup ? View.VISIBLE : View.GONE);
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Activity activity = getActivity();
                if (activity != null) {
                    // apply() writes the preference in the background. The visibility change below
                    // happens even when no activity is attached.
                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("AutoBackup", isChecked).apply();
                }
                autoBackupLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        SelectSlideLayout autoBackupSlider = view.findViewById(R.id.backupSlideLayout);
        // setupSlider prepares the slider with a title and the stored cycle. The listener then
        // saves a chosen position as the new cycle, or restores the fallback value when the slider
        // is cleared.
        ContactStats.setupSlider(autoBackupSlider, getString(R.string.set_auto_backup_cycle), autoBackupCycle);
        autoBackupSlider.setSelectSlideLayoutListener(new SelectSlideLayout.SlideListener() {
            @Override
            public void onCleared() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("AutoBackupCycle", -99).apply();
                }
            }

            @Override
            public void onPositionSelected(int position) {
                Activity activity = getActivity();
                if (activity != null) {
                    // The raw slider position index is what gets stored as the cycle.
                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("AutoBackupCycle", position).apply();
                }
            }
        });

        RecyclerView listView = view.findViewById(R.id.backupListView);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.addOnItemTouchListener(new RowTouchHandler(getContext(), listView, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The chooser shows five entries whose indexes match the cases handled under
                // request code 117: 0 load, 1 rename, 2 delete, 3 send, 4 cancel. pos is sent
                // along so the result can find the row again.
                Intent intent = new Intent(getContext(), SelectActivity.class);
                intent.putExtra("items", new ArrayList<>(Arrays.asList(getString(R.string.load), getString(R.string.modify_file_name), getString(R.string.delete), getString(R.string.send), getString(R.string.cancel))));
                intent.putExtra("selected", 0);
                intent.putExtra("pos", position);
                startActivityForResult(intent, 117);
            }

            // Long presses and row buttons do nothing on this page.
            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onButtonClick(int position, int button) {

            }
        }));
        // Fills the list as soon as the view is built, so each time the page opens it shows the
        // folder's current contents.
        refreshBackupList();

        if (activity != null) {
            // Reports a screen view to the application's analytics tracker each time the view is
            // created.
            Tracker mTracker = ((MyApplication) activity.getApplication()).getDefaultTracker();
            mTracker.setScreenName("Backup");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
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

    /**
     * Leaving this page means asking the activity to close the current tab's top page; this
     * fragment does not remove itself.
     */
    private void closeBackupPage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.closeCurrentPage();
        }
    }

    @Override
    public boolean handleBackPress() {
        closeBackupPage();
        return true;
    }

    /**
     * Rebuilds backupFiles from the backup folder, keeping only names that end in .linkaid, then
     * redraws the whole list. If storage write permission is missing, it only requests the
     * permission and returns, leaving the current list as it was. The check is skipped when no
     * activity is attached. The method also returns early when ensureBackupFolder reports failure.
     */
    public void refreshBackupList() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 207);
                return;
            }
        }

        if(!LinkAidUtils.ensureBackupFolder(getContext(), true)) {
            return;
        }

        // Clearing first makes the folder scan the only source of rows, so deleted or renamed
        // files drop out on the next refresh.
        backupFiles.clear();
        File[] files = LinkAidUtils.getBackupFolder().listFiles();
        for(File file : files) {
            String name = file.getName();
            if (name.endsWith(".linkaid")) {
                BackupFile backupFile = new BackupFile();
                // Cuts the eight-character ".linkaid" suffix, so "home.linkaid" becomes "home";
                // files with other endings are ignored.
                backupFile.fileName = name.substring(0, name.length() - 8);
                backupFile.fileSize = file.length();
                backupFiles.add(backupFile);
            }
        }
        // The whole list may differ from before, so every row is redrawn rather than single items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        // Each case matches a request code started from this class. For every one of them, nothing
        // happens unless the helper activity returned RESULT_OK.
        switch (requestCode) {
            case 116:
                if (resultCode == Activity.RESULT_OK) {
                    // Logs a Save event, then refreshes the list only when backupDatabase reports
                    // success, so a failed backup leaves the list as it was.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        Tracker mTracker = ((MyApplication) activity.getApplication()).getDefaultTracker();
                        mTracker.setScreenName("Backup");
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                        builder.setCategory("Action");
                        builder.setAction("Save");
                        mTracker.send(builder.build());

                        if (activity.backupDatabase(true)) {
                            refreshBackupList();
                        }
                    }
                }
                break;
            case 117:   //show options to backup file
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String tag;
                        String fileName;
                        // selected is the chosen index into the items list built on a row tap.
                        // Index 4, Cancel, matches no case and ends the flow there.
                        int entryNo = bundle.getInt("selected");
                        final int pos = bundle.getInt("pos");
                        // One PopupActivity intent is prepared for the confirmations. The rename
                        // branch does not use it and shows an AlertDialog instead.
                        intent = new Intent(getContext(), PopupActivity.class);
                        switch (entryNo) {
                            case 0: //Load
                                fileName = backupFiles.get(pos).fileName;
                                intent.putExtra("message", fileName + "\n" + getString(R.string.confirm_load_backup));
                                tag = getString(R.string.load);
                                intent.putExtra("positiveText", tag);
                                // pos rides through the confirmation, so the 118 handler can read
                                // it back from the result extras.
                                intent.putExtra("pos", pos);
                                startActivityForResult(intent, 118);
                                break;
                            case 1: //Modify Name
                                // The input starts with the current name, without the extension;
                                // the extension is added back when the file is renamed.
                                final EditText fileNameInput = new EditText(getContext());
                                fileNameInput.setText(backupFiles.get(pos).fileName);
                                fileNameInput.setSingleLine();
                                new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setTitle(R.string.modify_file_name)
                                        //set view to alert dialog
                                        .setView(fileNameInput)
                                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String fileName = fileNameInput.getText().toString();
                                                // An empty name is rejected with a toast, and
                                                // neither the disk nor the list changes.
                                                if (fileName.length() > 0) {
                                                    File backupFolder = LinkAidUtils.getBackupFolder();

                                                    File file = new File(backupFolder, backupFiles.get(pos).fileName + ".linkaid");
                                                    // If the backing file no longer exists, the rename
                                                    // does nothing and gives no message.
                                                    if (file.exists()) {
                                                        File newFile = new File(backupFolder, fileName + ".linkaid");
                                                        // Another backup's name is refused, as it would be
                                                        // overwritten; a refused move keeps the old name too.
                                                        if (newFile.exists() || !file.renameTo(newFile))
                                                            fileName = backupFiles.get(pos).fileName;
                                                        // The row is rewritten even when the move was
                                                        // refused, in which case the old name is used. For
                                                        // example, saving the unchanged name finds the
                                                        // target already present and keeps that name.
                                                        backupFiles.get(pos).fileName = fileName;
                                                        adapter.notifyItemChanged(pos);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), "Please enter file name.", Toast.LENGTH_SHORT).show();
                                                }
                                                // Hides the soft keyboard the input may have opened;
                                                // this runs on save and on cancel alike.
                                                LinkAidUtils.toggleKeyboard(getActivity(), null, false);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LinkAidUtils.toggleKeyboard(getActivity(), null, false);
                                            }
                                        })
                                        .show();
                                // The input only has these params once show() has added it to the
                                // dialog's layout, so the margins must be set after showing. The
                                // input gets 8dp on the left and right.
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fileNameInput.getLayoutParams();
                                params.leftMargin = params.rightMargin = LinkAidUtils.dpToPx(8.0F);
                                fileNameInput.setLayoutParams(params);
                                break;
                            case 2: //Delete
                                fileName = backupFiles.get(pos).fileName;
                                intent.putExtra("message", fileName + "\n" + getString(R.string.confirm_delete_backup));
                                tag = getString(R.string.delete);
                                intent.putExtra("positiveText", tag);
                                intent.putExtra("pos", pos);
                                startActivityForResult(intent, 120);
                                break;
                            case 3: //Send Backup File (email)
                                // The send confirmation does not name the file; the 119 handler
                                // looks the name up again from pos.
                                intent.putExtra("message", getString(R.string.confirm_send_backup));
                                tag = getString(R.string.send);
                                intent.putExtra("positiveText", tag);
                                intent.putExtra("pos", pos);
                                startActivityForResult(intent, 119);
                                break;
                        }
                    }
                }
                break;
            case 118:   //load backup file
                if (resultCode == Activity.RESULT_OK) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        // Logs a Load event before handing the chosen .linkaid file to the
                        // activity's restoreDatabase.
                        Tracker mTracker = ((MyApplication) activity.getApplication()).getDefaultTracker();
                        mTracker.setScreenName("Backup");
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                        builder.setCategory("Action");
                        builder.setAction("Load");
                        mTracker.send(builder.build());
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            int pos = bundle.getInt("pos");
                            File backupFile = new File(LinkAidUtils.getBackupFolder(), backupFiles.get(pos).fileName + ".linkaid");
                            activity.restoreDatabase(backupFile);
                        }
                    }
                }
                break;
            case 119:   //send backup file by email
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int pos = bundle.getInt("pos");
                        String fileName = backupFiles.get(pos).fileName;
                        File backupFile = new File(LinkAidUtils.getBackupFolder(), fileName + ".linkaid");
                        // The file is shared as a content URI from the FileProvider with this
                        // authority, not as a file path. The authority string must match the
                        // provider the app declares.
                        Uri uri = FileProvider.getUriForFile(getContext(), "com.dorvalia.LinkAid.fileprovider", backupFile);
                        intent = new Intent(Intent.ACTION_SEND);
                        // The share uses an email-directory MIME type, and the subject carries the
                        // backup name, for example "[LinkAid] Contacts backup - home".
                        intent.setType("vnd.android.cursor.dir/email"); //set mime type
                        //set the attachment
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        //set subject
                        intent.putExtra(Intent.EXTRA_SUBJECT, "[LinkAid] Contacts backup - " + fileName);
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.desc_load_backup));
                        startActivity(intent);
                    }
                }
                break;
            case 120:   //delete backup file
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int pos = bundle.getInt("pos");
                        String fileName = backupFiles.get(pos).fileName;

                        File backupFolder = LinkAidUtils.getBackupFolder();

                        File file = new File(backupFolder, fileName + ".linkaid");
                        // The row is removed, and the adapter told about that one position, only
                        // after the file is actually deleted. A failed delete leaves both in place
                        // with no message, while a missing file only shows a toast.
                        if (file.exists()){
                            if (file.delete()) {
                                backupFiles.remove(pos);
                                adapter.notifyItemRemoved(pos);
                                Toast.makeText(getContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.file_not_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Holds the name and size views of one row_backup row, so binding does not look them up again.
     */
    private static class BackupViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, sizeView;

        BackupViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.fileName);
            sizeView = itemView.findViewById(R.id.fileSize);
        }
    }

    /**
     * Adapter over backupFiles. Because it extends the raw RecyclerView.Adapter, it casts each
     * holder to BackupViewHolder when binding.
     */
    private class BackupAdapter extends RecyclerView.Adapter {

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id when it is in range, and -1 otherwise.
            return (backupFiles != null && position < backupFiles.size() && position >= 0) ? position : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so one constant view type is enough.
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_backup, parent, false);
            return new BackupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BackupViewHolder viewHolder = (BackupViewHolder) holder;
            viewHolder.nameView.setText(backupFiles.get(position).fileName);
            viewHolder.sizeView.setText(backupFiles.get(position).formatSize());
        }

        @Override
        public int getItemCount() {
            return backupFiles == null ? 0 : backupFiles.size();
        }
    }
}
