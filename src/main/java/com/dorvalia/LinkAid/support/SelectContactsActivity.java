/*
 * Shows the contacts in a searchable list where the user ticks entries, and returns the ticked
 * contact ids to the caller. onCreate reads the "singleSelect" flag and an optional "name" title
 * from the launching intent. It builds the adapter with a natural name ordering and a search
 * filter that reads searchField. It then loads contacts on a background thread and hands them to
 * the UI thread. Row taps toggle ids in selectedIds, which ContactViewHolder also reads to draw
 * each checkbox. OK returns the caller's extras plus "cids", and cancel finishes without setting a
 * result.
 */
package com.dorvalia.LinkAid.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.R;
import com.dorvalia.LinkAid.calls.ContactAddress;
import com.dorvalia.LinkAid.calls.ContactDatabase;

import java.util.ArrayList;
import java.util.Comparator;

public class SelectContactsActivity extends LocaleActivity {

    /**
     * When true, a tap first clears every earlier choice, so at most one id stays selected.
     */
    boolean singleSelect=false;
    /**
     * Contact ids in the order they were ticked, each held once because a second tap removes it;
     * sent back as "cids".
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * The list the adapter is built on; it is only refilled on the UI thread once the background
     * load finishes.
     */
    private ArrayList<ContactAddress> contacts = new ArrayList<>();
    private ContactAdapter contactAdapter;
    /**
     * The filter reads this field each time it runs, so it must be assigned before any applyFilter
     * call; the load thread is only started after it is.
     */
    EditText searchField;

    @Override
    public void finish(){
        // The fade-out animation is set right after super.finish() so it replaces the default exit
        // transition, and the keyboard is then hidden.
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
        LinkAidUtils.toggleKeyboard(SelectContactsActivity.this, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectcontacts);
        ((ImageButton)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button)findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();

                // Every extra the caller passed in is copied into the result, so the caller gets
                // its own context back alongside "cids".
                Bundle extras=getIntent().getExtras();
                if (extras!=null) {
                    intent.putExtras(extras);
                }

                // An ArrayList goes in through the Serializable overload; it is empty when nothing
                // was ticked.
                intent.putExtra("cids", selectedIds);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Bundle extras=getIntent().getExtras();
        if (extras!=null){
            // Missing flag means multi-select.
            singleSelect=extras.getBoolean("singleSelect", false);
            // Without a "name" extra the layout's own title text stays.
            String title=extras.getString("name");
            if (title!=null){
                ((TextView)findViewById(R.id.tv_title)).setText(title);
            }

        }

        // The adapter gets the same contacts list object that the load step later clears and
        // refills.
        contactAdapter = new ContactAdapter(this, ContactAddress.class, contacts);
        contactAdapter.setComparator(new Comparator<ContactAddress>() {
            @Override
            public int compare(ContactAddress o1, ContactAddress o2) {
                // Sorts rows by display name in natural order, so the sort uses the same name that
                // each row shows.
                return TextComparator.compareNatural(o1.getDisplayName(), o2.getDisplayName(), false);
            }
        });
        contactAdapter.setFilter(new SortedListAdapter.Filter<ContactAddress>() {
            @Override
            public boolean matches(ContactAddress item) {
                // Both the phrase and every field below are lowercased, so matching ignores case.
                String phrase=searchField.getText().toString().toLowerCase();

                // A contact is hidden only when the phrase is non-empty and none of display name,
                // full name, hashtags or organization contains it; a null hashtags or organization
                // counts as no match, and an empty phrase shows every contact.
                if (!TextUtils.isEmpty(phrase)
                        && !LinkAidUtils.containsChosung(item.getDisplayName().toLowerCase(), phrase)
                        && !LinkAidUtils.containsChosung(item.getFullName().toLowerCase(), phrase)
                        && (item.hashtags==null || !LinkAidUtils.containsChosung(item.hashtags.toLowerCase(), phrase))
                        && (item.organization==null  || !LinkAidUtils.containsChosung(item.organization.toLowerCase(), phrase))
                    ){
                    return false;
                } else {
                    return true;
                }
            }
        });

        searchField=findViewById(R.id.et_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the filter over all contacts, so the list follows the search
                // box as the user types.
                contactAdapter.applyFilter();
            }
        });


        RecyclerView listView=findViewById(R.id.contactListView);
        listView.setAdapter(contactAdapter);
        listView.setLayoutManager(new LinearLayoutManager(this));

        listView.addOnItemTouchListener(new RowTouchHandler(this, listView, new RowTouchHandler.OnRowActionListener() {
            @Override
            @SuppressLint("InflateParams")
            public void onItemClick(View view, int position)
            {

                // In single-select mode every row holding a previous choice is redrawn so its
                // checkbox clears, and the list is emptied before this tap is applied.
                if (singleSelect){
                    for (Integer id:selectedIds){
                        contactAdapter.notifyItemChanged(contactAdapter.indexOfContactId(id));
                    }
                    selectedIds.clear();
                }

                ContactAddress c= contactAdapter.getItem(position);
                // Tapping a selected row unselects it. In single-select mode the list was just
                // emptied, so tapping the selected row keeps it selected instead of clearing it.
                if (selectedIds.contains(c.id)){
                    // The cast picks remove(Object); without it the id would be taken as a list
                    // index.
                    selectedIds.remove((Integer) c.id);
                } else {
                    selectedIds.add(c.id);
                }

                // Redraws only the tapped row so onBindItem reads the new selection state.
                contactAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
            }

            @Override
            public void onButtonClick(int buttonId, int position){
            }
        }));

        // Contacts load off the UI thread into a list of their own. The UI thread puts them in the
        // list the adapter was built on and applies the filter so the rows appear.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ContactAddress> loaded = new ArrayList<>();
                // The database fills a fresh list, so the adapter's list is never changed off the
                // UI thread.
                ContactDatabase.getInstance().loadAllContactInfo(loaded);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contacts.clear();
                        contacts.addAll(loaded);
                        contactAdapter.applyFilter();
                    }
                });
            }
        }).start();
    }

    private class ContactAdapter extends SortedListAdapter<ContactAddress, ContactViewHolder>{

        ContactAdapter(Context context, Class<ContactAddress> itemClass, ArrayList<ContactAddress> items) {
            super(context, itemClass, items);
        }

        /**
         * Linear scan over the rows the adapter currently holds; returns the row index, or -1 when
         * no row has that id, for example when the search filter hides it.
         */
        int indexOfContactId(int id){
            int l=getItemCount();
            for (int i=0;i<l;i++){
                if (getItem(i).id==id){
                    return i;
                }
            }

            return -1;
        }

        @Override
        protected boolean areItemsTheSame(ContactAddress oldItem, ContactAddress newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // An out-of-range position gives -1 instead of an exception.
            if (contacts==null || position>=getItemCount() || position<0){
                return -1;
            }

            // The contact id serves as the row's stable item id.
            return getItem(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so a single view type is enough.
            return 1;
        }
    }

    /**
     * Holds one row's name text and check image.
     */
    private class ContactViewHolder extends SortedListAdapter.BoundViewHolder<ContactAddress>{

        View itemView;
        TextView titleView;
        ImageView checkbox;

        ContactViewHolder(View itemView){
            super(itemView);
            this.itemView=itemView;
            checkbox=itemView.findViewById(R.id.checkbox);
            titleView=itemView.findViewById(R.id.title);
        }

        @Override
        protected void onBindItem(ContactAddress item) {
            titleView.setText(item.getDisplayName());
            // The check state is read from selectedIds only when the row binds, which is why every
            // selection change notifies the affected rows.
            checkbox.setSelected(selectedIds.contains(item.id));
        }
    }
}
