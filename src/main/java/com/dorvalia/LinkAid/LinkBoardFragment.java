/*
 * Shows the contacts of the chosen group in a three-column grid and keeps a selection of them for
 * bulk actions such as delete, move, mail, SMS, share, tagging and contact-cycle setting. Choosing
 * a group calls ContactDatabase.loadContactsInGroup, which fills the shared list
 * ContactStats.filteredStats, and then contactAdapter.rebuild redraws the grid. The search fields
 * feed contactFilter, which applyFilter installs on the adapter whenever any search condition is
 * on. The selection itself is the static list ContactStats.allStats. addSelected, removeSelected
 * and clearSelection keep that list, the selected-list adapter, the summary text and the
 * select-all button in step. Some actions open PopupActivity or another activity and forward the
 * result to MainActivity; the others show an inline popup inside popupLayout.
 */
package com.dorvalia.LinkAid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.Contact;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.AddHashtagActivity;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.SelectSlideLayout;
import com.dorvalia.LinkAid.support.SortedListAdapter;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import java.util.ArrayList;

/*
 *  LinkBoard Fragment View 표현하는 기본 UI 클래스입니다.
 */
public class LinkBoardFragment extends HoldFragment implements TreeSelectLayout.OnSelectionChangedListener, MainActivity.BackPressHandler, MainActivity.MenuVisibilityListener {

    private RelativeLayout topBar;
    private RelativeLayout searchLayout;
    /**
     * A popup counts as open while this layout has any child, and handleBackPress and the popup
     * buttons close it by removing every child.
     */
    private RelativeLayout popupLayout; // 팝업 창을 담는 레이아웃
    private TextView selectedInfoText;  // 선택 정보
    private TextView noContactView;

    /**
     * Shown only while the selected list is expanded, so that taps outside it fold the list
     * instead of reaching the views underneath.
     */
    private View touchOverlay; // 터치방어 영역
    private RecyclerView selectedList; // 선택한 사용자의 세부 내용
    private ImageButton foldButton; // 접기/펼치기 버튼
    /**
     * Stays hidden while the selection is empty; updateSelectedInfo sets its visibility.
     */
    private RelativeLayout selectedLayout; // 선택한 레이아웃 전체를 감싸는 레이아웃, 선택 안된 상태면 감추어져서 보이지 않도록 합니다.
    private RecyclerView contactList;

    private LinearLayout selectedPopup;

    private ImageButton selectAllButton;
    private ImageButton showSubButton;
    private ImageButton sortButton;
    private ImageButton searchButton;
    private ImageButton searchAlertButton;
    private ImageButton searchHashtagButton;
    private ImageButton searchOrgButton;
    private ImageButton cfFilter3Button;
    private ImageButton cfFilter2Button;
    private ImageButton cfFilter1Button;
    private ImageButton cfFilter0Button;

    private EditText searchEdit;

    private TreeSelectLayout groupSelector;

    /**
     * Built in onAttach over ContactStats.filteredStats, so it exists before onCreateView gives it
     * a comparator and attaches it to the grid.
     */
    private ContactAdapter contactAdapter;
    /**
     * Reads ContactStats.allStats directly at bind time, so it holds no copy of the selection and
     * must be told about every change to that list.
     */
    private SelectedAdapter selectedAdapter = new SelectedAdapter();

    // search/filter state
    private boolean searchAlertOn = false;
    /**
     * The hashtag and organization modes exclude each other; their click handlers switch the other
     * one off.
     */
    private boolean searchHashtagOn = false;
    private boolean searchOrgOn = false;
    private int cfFilter = -100; // -100 = no filter, 0..3 = exact value
    /**
     * contactFilter reads this on every match, and the text watcher keeps it equal to the search
     * box.
     */
    public String searchText = "";

    /* 액티비티에 연결시 동작
     *
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter is bound to the shared ContactStats.filteredStats list, which
        // loadContactsInGroup refills in place before each rebuild.
        contactAdapter = new ContactAdapter(getContext(), ContactStats.class, ContactStats.filteredStats);
    }

    /* 뷰 생성 동작 - xml 뷰를 컴포넌트화 합니다.
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment for back presses and menu show/hide events; onDestroyView
        // removes both registrations again.
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.setBackPressHandler(this);
            act.setMenuVisibilityListener(this);
        }
        // xml 뷰 파일을 가져옵니다.
        final View view = inflater.inflate(R.layout.fragment_linkboard, container, false);

        // navigation menu button
        ((ImageButton) view.findViewById(R.id.btn_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    act.toggleDrawer();
                }
            }
        });

        // group manage button
        ((ImageButton) view.findViewById(R.id.btn_manageGroup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    GroupManageFragment frg = new GroupManageFragment();
                    act.showSettingFragment(frg, "ManageGroupFragment");
                }
            }
        });

        // Group changes reach onSelectionChanged, which reloads the grid for the new group id.
        groupSelector = view.findViewById(R.id.groupSelectLayout);
        groupSelector.setOnTreeSelectionChangedListener(this);

        topBar = view.findViewById(R.id.topBar);

        searchLayout = view.findViewById(R.id.search_layout);

        popupLayout = view.findViewById(R.id.popupLayout);

        touchOverlay = view.findViewById(R.id.touchLayout);
        touchOverlay.setVisibility(View.GONE);
        // Collapses the expanded selected list exactly as the fold button does when the list is
        // open.
        touchOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foldButton.setImageResource(R.drawable.arrow_up);
                selectedList.setVisibility(View.GONE);
                touchOverlay.setVisibility(View.GONE);
            }
        });

        selectedLayout = view.findViewById(R.id.selectedLayout);
        selectedLayout.setVisibility(View.GONE);

        selectedPopup = view.findViewById(R.id.selectedPopup);
        // Setting even a null listener marks the view clickable, so taps on the popup are consumed
        // rather than passing to the grid below it.
        selectedPopup.setOnClickListener(null);
        selectedInfoText = view.findViewById(R.id.selected_info);
        // The summary text and the fold arrow share one listener, so tapping either one toggles
        // the selected list.
        selectedInfoText.setOnClickListener(foldClickListener);
        foldButton = view.findViewById(R.id.btn_fold);
        foldButton.setOnClickListener(foldClickListener);

        // 선택한 사용자 세부 내용입니다. 어댑터가 필요합니다.
        selectedList = view.findViewById(R.id.selectedListView);
        selectedList.setVisibility(View.GONE);
        selectedList.setAdapter(selectedAdapter);
        selectedList.setLayoutManager(new LinearLayoutManager(getContext()));

        LinearLayout search_cf_layout = view.findViewById(R.id.search_cf_layout);

        searchButton = view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search 영역 토글
                if (searchLayout.getVisibility() == View.GONE) {
                    // Blocking descendant focus while the bar becomes visible stops the search box
                    // from taking focus, and so the keyboard, at that moment; normal focus is
                    // restored right after.
                    searchLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                } else {
                    // Hiding the search bar also drops the keyboard and clears every search
                    // condition, so a hidden bar never leaves a filter active.
                    searchLayout.setVisibility(View.GONE);
                    LinkAidUtils.toggleKeyboard(getActivity(), searchEdit, false);
                    clearSearch();
                    searchText = "";
                }
            }
        });

        searchEdit = view.findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text, reinstalls or removes the filter, and then recomputes
                // the select-all button from the cells that are still visible.
                searchText = s.toString();
                applyFilter();
                updateSelectAllState(false, false);
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed, and it just hides the keyboard; any other
                // action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 키보드 사라지게 하기
                    LinkAidUtils.toggleKeyboard(getActivity(), searchEdit, false);
                    return true;
                }
                return false;
            }
        });

        // search alert
        searchAlertButton = view.findViewById(R.id.btn_search_alert);
        searchAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert toggle combines freely with the other conditions; with it on, only
                // contacts whose priority is above 0 pass.
                searchAlertOn = !searchAlertOn;
                applyFilter();
            }
        });

        // search hashtag
        searchHashtagButton = view.findViewById(R.id.btn_search_hashtag);
        searchHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning hashtag mode on or off always switches organization mode off, so the
                // text is never matched against both at once.
                searchHashtagOn = !searchHashtagOn;
                searchOrgOn = false;
                applyFilter();
            }
        });

        // search organization
        searchOrgButton = view.findViewById(R.id.btn_search_organization);
        searchOrgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOrgOn = !searchOrgOn;
                searchHashtagOn = false;
                applyFilter();
            }
        });

        // search reset
        ImageButton cancelSearchButton = view.findViewById(R.id.btn_cancel_search);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text is cleared, and the text watcher already reapplies the filter; the
                // alert, mode and call-force toggles stay as they are.
                searchEdit.setText("");
                applyFilter();
            }
        });

        // CF filter buttons
        cfFilter3Button = view.findViewById(R.id.btn_search_cf3);
        cfFilter3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active call-force button returns to -100 (no filter), while tapping
                // another one replaces the value. For example, with cfFilter at 2, tapping this
                // button sets 3, and tapping it again sets -100.
                cfFilter = (cfFilter == 3) ? -100 : 3;
                applyFilter();
            }
        });
        cfFilter2Button = view.findViewById(R.id.btn_search_cf2);
        cfFilter2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfFilter = (cfFilter == 2) ? -100 : 2;
                applyFilter();
            }
        });
        cfFilter1Button = view.findViewById(R.id.btn_search_cf1);
        cfFilter1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfFilter = (cfFilter == 1) ? -100 : 1;
                applyFilter();
            }
        });
        cfFilter0Button = view.findViewById(R.id.btn_search_cf0);
        cfFilter0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfFilter = (cfFilter == 0) ? -100 : 0;
                applyFilter();
            }
        });

        sortButton = view.findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle sort: a-z → z-a → frequency → a-z
                if (MainActivity.sortMode == 0) {
                    MainActivity.sortMode = 1; // z-a
                    sortButton.setImageResource(R.drawable.btn_sort_za);
                    contactAdapter.setComparator(ContactStats.nameComparatorFolded);
                } else if (MainActivity.sortMode == 1) {
                    MainActivity.sortMode = 2; // frequency
                    sortButton.setImageResource(R.drawable.btn_sort_cf);
                    contactAdapter.setComparator(ContactStats.frequencyComparator);
                } else {
                    MainActivity.sortMode = 0; // a-z
                    sortButton.setImageResource(R.drawable.btn_sort_az);
                    contactAdapter.setComparator(ContactStats.nameComparator);
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
                            .edit().putInt("sortMode", MainActivity.sortMode).apply();
                }
            }
        });

        // 하위그룹도 표시
        showSubButton = view.findViewById(R.id.btn_showSub);
        // The initial state comes from MainActivity.showSubgroups. Each click flips it, saves it
        // under "showSub", and reloads the current group with the new flag so that the grid
        // matches it at once.
        showSubButton.setActivated(MainActivity.showSubgroups);
        showSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubButton.setActivated(!showSubButton.isActivated());
                MainActivity.showSubgroups = showSubButton.isActivated();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
                            .edit().putBoolean("showSub", showSubButton.isActivated()).apply();
                }
                ContactDatabase.getInstance().loadContactsInGroup(groupSelector.getSelectedId(), showSubButton.isActivated(), ContactStats.filteredStats, false);
                contactAdapter.rebuild();
                updateEmptyView();
            }
        });

        // 해시태그 관리 버튼
        ImageButton listHashtagButton = view.findViewById(R.id.btn_list_hashtag);
        listHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    ReportHashtagFragment frg = new ReportHashtagFragment();
                    act.showSettingFragment(frg, "ReportHashtagFragment");
                }
            }
        });

        // 기관명 관리 버튼
        ImageButton listOrganizationButton = view.findViewById(R.id.btn_list_organization);
        listOrganizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    ReportOrganizationFragment frg = new ReportOrganizationFragment();
                    act.showSettingFragment(frg, "ReportOrganizationFragment");
                }
            }
        });

        // 이메일 도메인 관리 버튼
        ImageButton listMailHostButton = view.findViewById(R.id.btn_list_mailhost);
        listMailHostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    ReportMailFragment frg = new ReportMailFragment();
                    act.showSettingFragment(frg, "ReportMailHostFragment");
                }
            }
        });
        // Empty-state visibility depends on the size of filteredStats, which is the group contents
        // before the search filter, so a search that hides every cell does not show this view.
        noContactView = view.findViewById(R.id.tv_noContact);
        updateEmptyView();

        contactList = view.findViewById(R.id.contactListView);
        contactList.setAdapter(contactAdapter);
        // Three fixed columns; nested scrolling is off so this list does not take part in a
        // parent's nested scroll.
        contactList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        contactList.setNestedScrollingEnabled(false);

        // Reapplies the saved sort mode. Mode 0 and any unexpected value both fall to the name
        // comparator.
        switch (MainActivity.sortMode) {
            case 1:
                sortButton.setImageResource(R.drawable.btn_sort_za);
                contactAdapter.setComparator(ContactStats.nameComparatorFolded);
                break;
            case 2:
                sortButton.setImageResource(R.drawable.btn_sort_cf);
                contactAdapter.setComparator(ContactStats.frequencyComparator);
                break;
            default:
                sortButton.setImageResource(R.drawable.btn_sort_az);
                contactAdapter.setComparator(ContactStats.nameComparator);
                break;
        }

        // Only plain taps act; the long-press and button callbacks are left empty.
        contactList.addOnItemTouchListener(new RowTouchHandler(getContext(), contactList, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions are adapter positions, so they index the sorted and filtered order
                // rather than filteredStats itself.
                ContactStats stats = contactAdapter.getItem(position);
                // Tapping a cell toggles its membership in ContactStats.allStats, which serves as
                // the selection list. The remove path turns select-all off through refreshContact.
                // The add path recomputes it.
                if (ContactStats.containsId(stats.id)) {
                    removeSelected(stats.id);
                } else {
                    addSelected(stats);
                    updateSelectAllState(false, false);
                }
                // 선택 상태가 바뀐 셀을 다시 그립니다.
                contactAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onButtonClick(int buttonId, int position) {
            }
        }));

        selectAllButton = view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the button is off, it is forced on and every visible cell is added, while
                // addSelected skips contacts already selected; contacts hidden by the filter are
                // not added. When it is on, the whole selection is cleared, including contacts
                // that the filter currently hides.
                if (selectAllButton.isActivated() == false) {
                    updateSelectAllState(true, true);

                    int count = contactAdapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        ContactStats stats = contactAdapter.getItem(i);
                        addSelected(stats);
                    }
                    contactAdapter.notifyDataSetChanged();
                } else {
                    clearSelection();
                }
            }
        });

        // Brings the summary, selected list and filter buttons into line with state that can
        // outlast the view, namely the static selection list and the search fields kept on this
        // fragment instance.
        updateSelectedInfo();
        updateFilterButtons();

        // The search bar opens by itself when any search condition is still set.
        searchLayout.setVisibility(hasActiveFilter() ? View.VISIBLE : View.GONE);

        // delete selected contacts
        ImageButton deleteButton = view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation goes through PopupActivity. Its result comes back in
                // onActivityResult, which hands it to MainActivity together with the request code.
                Intent it = new Intent(MyApplication.getAppContext(), PopupActivity.class);
                it.putExtra("message", getString(R.string.confirm_delete_contacts));
                it.putExtra("positiveText", getString(R.string.delete));
                startActivityForResult(it, 105);
            }
        });

        // group 이동
        ImageButton jumpButton = view.findViewById(R.id.btn_jump);
        jumpButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                LinkAidUtils.toggleKeyboard(getActivity(), null, false);
                showMoveGroupDialog();
            }
        });

        // 일정 생성
        ImageButton eventButton = view.findViewById(R.id.btn_event);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MyApplication.getAppContext(), PopupActivity.class);
                it.putExtra("message", getString(R.string.confirm_create_event));
                it.putExtra("positiveText", getString(R.string.create_event));
                startActivityForResult(it, 122);
            }
        });

        // send email
        ImageButton emailButton = view.findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the first email of each selected contact and skips contacts that have
                // none. If nobody has an email, a centred toast appears and no popup opens.
                ArrayList<String> emails = new ArrayList<>();
                for (Contact stats : ContactStats.allStats) {
                    String email = ContactDatabase.getInstance().getFirstEmail(stats.id);
                    if (email == null) continue;

                    emails.add(email);
                }
                if (emails.size() < 1) {
                    Toast toast = Toast.makeText(getContext(), R.string.no_email, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                Intent it = new Intent(MyApplication.getAppContext(), PopupActivity.class);
                it.putExtra("message", getString(R.string.confirm_send_email));
                it.putExtra("positiveText", getString(R.string.write_email));
                it.putExtra("emails", emails);
                startActivityForResult(it, 113);
            }
        });

        // send sms
        ImageButton smsButton = view.findViewById(R.id.btn_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MyApplication.getAppContext(), PopupActivity.class);
                it.putExtra("message", getString(R.string.confirm_send_sms));
                it.putExtra("positiveText", getString(R.string.write_sms));
                startActivityForResult(it, 114);
            }
        });

        // 연락 주기 설정
        ImageButton repeatButton = view.findViewById(R.id.btn_alertCycle);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                showAlertCycleDialog();
            }
        });

        // 해시태그 추가
        ImageButton hashtagButton = view.findViewById(R.id.btn_hashtag);
        hashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MyApplication.getAppContext(), AddHashtagActivity.class);
                startActivityForResult(it, 111);
            }
        });

        // 보내기 공유
        ImageButton shareButton = view.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MyApplication.getAppContext(), SelectContactsActivity.class);
                it.putExtra("name", getString(R.string.select_recipient));
                // Passes the ids of all selected contacts, in selection order, to the contact
                // picker.
                ArrayList<Integer> cidList = new ArrayList<>();
                for (int i = 0, s = ContactStats.allStats.size(); i < s; i++) {
                    cidList.add(ContactStats.allStats.get(i).id);
                }
                it.putExtra("cidsToShare", cidList);
                startActivityForResult(it, 128);
                // The toast appears as soon as the picker is launched, not when it returns.
                Toast.makeText(getContext(), R.string.notice_vcf_share, Toast.LENGTH_LONG).show();
            }
        });

        // 선택 모두 해제 버튼 - 선택 모두 해제
        ImageButton unselectButton = view.findViewById(R.id.btn_unselect);
        unselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        return view;
    }

    /* 뷰 제거시 동작
     *
     */
    @Override
    public void onDestroyView() {
        // Removes the two registrations that onCreateView made, so MainActivity no longer calls
        // into a view that is gone.
        super.onDestroyView();
        MainActivity act = (MainActivity) getActivity();
        if (act != null) act.setBackPressHandler(null);
        if (act != null) act.setMenuVisibilityListener(null);
    }

    /* 뷰 제거 후 남은 정리 작업
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 구현해야하는 Fragment 외의 인터페이스(override)
     *
     */

    @Override
    public boolean handleBackPress() {
        // An open inline popup takes the back press and closes; returning false lets MainActivity
        // handle the press.
        if (popupLayout.getChildCount() > 0) {
            popupLayout.removeAllViews();
            return true;
        }
        return false;
    }

    @Override
    public void onMenuHidden() {
        // With the menu hidden, the top bar and the group selector hide too, and the selection bar
        // sits 10dp above the bottom.
        setBottomBarVisible(false);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedPopup.getLayoutParams();
        lp.bottomMargin = LinkAidUtils.dpToPx(10.0F);
        selectedPopup.setLayoutParams(lp);
    }

    @Override
    public void onMenuShown() {
        // With the menu shown, the bars come back and the selection bar's bottom margin becomes
        // 60dp (10 + 50).
        setBottomBarVisible(true);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedPopup.getLayoutParams();
        lp.bottomMargin = LinkAidUtils.dpToPx(10 + 50);
        selectedPopup.setLayoutParams(lp);
    }

    @Override
    public void onSelectionChanged(int newGroupId) {
        // Reloads filteredStats for the group with the current sub-group flag, re-sorts and
        // re-filters through rebuild, and then updates the empty-state view.
        ContactDatabase.getInstance().loadContactsInGroup(newGroupId, showSubButton.isActivated(), ContactStats.filteredStats, false);
        contactAdapter.rebuild();
        updateEmptyView();
    }

    // fold (+/-) button click listener
    private View.OnClickListener foldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A GONE list means it is folded; expanding it also shows the touch overlay, and
            // folding hides the overlay again.
            if (selectedList.getVisibility() == View.GONE) {  // 접힌 상태
                foldButton.setImageResource(R.drawable.arrow_dn);
                selectedList.setVisibility(View.VISIBLE);
                // 하단 오브젝트로 분배되는것 방지
                touchOverlay.setVisibility(View.VISIBLE);
            } else { // 펼쳐진 상태
                foldButton.setImageResource(R.drawable.arrow_up);
                selectedList.setVisibility(View.GONE);
                touchOverlay.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Results of every request started here, whatever their code, are passed on to
        // MainActivity.
        super.onActivityResult(requestCode, resultCode, returnIntent);
        ((MainActivity) getActivity()).onActivityResult(requestCode, resultCode, returnIntent);
    }

    // popupLayout 안에 팝업을 만들고 닫기/취소 버튼을 연결합니다.
    private View createPopup(int tag, String message, String positiveText) {
        // Inflating with popupLayout as root attaches the layout and returns popupLayout itself,
        // so the tag lands on popupLayout and the lookups below search all of its children.
        View popup = getLayoutInflater().inflate(R.layout.activity_popup, popupLayout);
        popup.setTag(Integer.valueOf(tag));
        // A null or empty message or button text keeps the text given in the layout.
        if (message != null && message.length() > 0) {
            ((TextView) popup.findViewById(R.id.message)).setText(message);
        }
        if (positiveText != null && positiveText.length() > 0) {
            ((Button) popup.findViewById(R.id.btn_ok)).setText(positiveText);
        }
        ((ImageButton) popup.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.removeAllViews();
            }
        });
        ((Button) popup.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.removeAllViews();
            }
        });
        return popup;
    }

    public void showAlertCycleDialog() {
        // The message starts with the not-set label and is rewritten as the slider moves.
        View popup = createPopup(101, String.format(getString(R.string.confirm_set_contact_cycle), getString(R.string.not_set)), getString(R.string.set));

        LinearLayout topLayout = popup.findViewById(R.id.topLayout);
        // The slider is created in code and added to the popup's top layout at full width and
        // 100dp high; ContactStats.setupSlider prepares its title and initial value.
        final SelectSlideLayout slider = new SelectSlideLayout(getContext());
        slider.setBackgroundResource(R.drawable.roundbox_5_white);
        topLayout.addView(slider, ViewGroup.LayoutParams.MATCH_PARENT, LinkAidUtils.dpToPx(100));
        ContactStats.setupSlider(slider, getString(R.string.set_contact_cycle), -99);

        final TextView message = popup.findViewById(R.id.message);
        // Clearing the slider puts the not-set label back in the message; choosing a position
        // shows that period's label from ContactStats.periodLabels.
        slider.setSelectSlideLayoutListener(new SelectSlideLayout.SlideListener() {
            @Override
            public void onCleared() {
                message.setText(String.format(getString(R.string.confirm_set_contact_cycle), getString(R.string.not_set)));
            }

            @Override
            public void onPositionSelected(int period) {
                message.setText(String.format(getString(R.string.confirm_set_contact_cycle), ContactStats.periodLabels.get(period)));
            }
        });

        Button okButton = popup.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slider value is turned into seconds by ContactStats.getPeriodSeconds and
                // written to each selected contact, both to its in-memory priority and to the
                // database. The alert filter later reads that priority and passes only values
                // above 0. The popup then closes and the group reloads.
                int selectedVal = slider.getSelectedValue();
                int seconds = ContactStats.getPeriodSeconds(selectedVal);
                int count = ContactStats.allStats.size();
                for (int c = 0; c < count; c++) {
                    ContactStats stats = ContactStats.allStats.get(c);
                    stats.priority = seconds;
                    ContactDatabase.getInstance().setAlertCycle(stats.id, seconds);
                }
                popupLayout.removeAllViews();
                refreshCurrentGroup();
            }
        });
    }

    public void showMoveGroupDialog() {
        View popup = createPopup(103, getString(R.string.instruction_move_group), getString(R.string.move));

        Button okButton = popup.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes first. The target is whatever group the selector currently
                // holds, and an id of 0 or less moves nothing and skips the reload.
                popupLayout.removeAllViews();
                int toGroup = groupSelector.getSelectedId();
                if (toGroup > 0) {
                    ContactDatabase.getInstance().setContactsGroup(ContactStats.allStats, toGroup);
                    refreshCurrentGroup();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending hashtag filter from MainActivity wins over a pending organization filter.
        // setText fires the text watcher, which stores searchText and applies the filter with the
        // flags just set. The static field is then cleared so the request is used only once.
        if (!TextUtils.isEmpty(MainActivity.filterHashtag)) {
            searchAlertOn = false;
            searchHashtagOn = true;
            searchOrgOn = false;
            cfFilter = -100;
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText(MainActivity.filterHashtag);
            MainActivity.filterHashtag = null;
        } else if (!TextUtils.isEmpty(MainActivity.filterOrganization)) {
            searchAlertOn = false;
            searchHashtagOn = false;
            searchOrgOn = true;
            cfFilter = -100;
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText(MainActivity.filterOrganization);
            MainActivity.filterOrganization = null;
        }
    }

    public void refreshContacts() {
        // Redraws every cell and forces select-all off; clearSelection calls this after emptying
        // the selection.
        contactAdapter.notifyDataSetChanged();
        updateSelectAllState(true, false);
    }

    public void refreshCurrentGroup() {
        // Reloads the grid for the group that is currently selected, after changes made in the
        // database.
        onSelectionChanged(groupSelector.getSelectedId());
    }

    public void refreshContact(int cid) {
        // Searches the visible cells for the contact id and redraws the first match. Because the
        // caller removed that contact from the selection, select-all is forced off. A contact that
        // is not visible changes nothing.
        int length = contactAdapter.getItemCount();
        for (int i = 0; i < length; i++) {
            ContactStats stats = contactAdapter.getItem(i);
            if (stats.id == cid) {
                contactAdapter.notifyItemChanged(i);
                updateSelectAllState(true, false);
                break;
            }
        }
    }

    // scroll to top
    public void scrollToTop() {
        // Scrolls the grid back to its first cell.
        contactList.scrollToPosition(0);
    }

    private boolean hasActiveFilter() {
        // True when any toggle is on, the text is non-empty or cfFilter is above -100; applyFilter
        // installs no filter at all when this is false.
        return searchAlertOn || searchOrgOn || searchHashtagOn || !TextUtils.isEmpty(searchText) || cfFilter > -100;
    }

    /**
     * setText("") fires the watcher first, which applies a filter that still has the old toggles.
     * The toggles are then reset, and the final applyFilter call removes the filter entirely.
     */
    private void clearSearch() {
        searchText = "";
        searchEdit.setText("");
        searchAlertOn = false;
        searchOrgOn = false;
        searchHashtagOn = false;
        cfFilter = -100;
        applyFilter();
    }

    private void updateEmptyView() {
        noContactView.setVisibility(ContactStats.filteredStats.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void applyFilter() {
        // Passes null rather than a filter that accepts everything when nothing is active.
        contactAdapter.setFilter(hasActiveFilter() ? contactFilter : null);
        updateFilterButtons();
    }

    private void updateFilterButtons() {
        // Each button's activated state mirrors its own flag, and the search button lights up
        // whenever any condition is active.
        boolean active = hasActiveFilter();
        searchAlertButton.setActivated(searchAlertOn);
        searchHashtagButton.setActivated(searchHashtagOn);
        searchOrgButton.setActivated(searchOrgOn);
        cfFilter3Button.setActivated(cfFilter == 3);
        cfFilter2Button.setActivated(cfFilter == 2);
        cfFilter1Button.setActivated(cfFilter == 1);
        cfFilter0Button.setActivated(cfFilter == 0);
        searchButton.setActivated(active);
    }

    /**
     * Matches one contact against the current search state. The search text is lower-cased, and an
     * empty text skips the text test entirely. The alert toggle rejects contacts whose priority is
     * 0 or less. cfFilter -100 (anything below -99) accepts every call force. Values 0..3 require
     * callForce to equal cfFilter exactly. Other negative values compare lastCallTime with now
     * plus cfFilter years of 31,536,000,000 ms (365 days): for -1, only contacts last called more
     * than 365 days ago pass.
     */
    SortedListAdapter.Filter<ContactStats> contactFilter = new SortedListAdapter.Filter<ContactStats>() {
        @Override
        public boolean matches(ContactStats contact) {
            // Example: with no mode on and text "abc", a contact passes the text test if its
            // display name, full name or number digits contain it. In hashtag mode only the tags
            // are tried, and in organization mode only the organization is tried.
            String text = searchText.toLowerCase();
            if (searchAlertOn && contact.priority <= 0) return false;
            // This block is entered only when the contact should be rejected unless organization
            // mode rescues it. With no mode on, the text may match the display name
            // (chosung-aware), the full name or the number digits. In hashtag mode, only the
            // tags are tried. In organization mode, every contact enters the block and must match
            // its organization.
            if (!TextUtils.isEmpty(text)
                    && (searchHashtagOn || searchOrgOn
                        || !LinkAidUtils.containsChosung(contact.getDisplayName().toLowerCase(), text)
                            && !contact.getFullName().toLowerCase().contains(text)
                            && !contact.numberDigits.contains(text))
                    && (!searchHashtagOn || !LinkAidUtils.containsChosung(contact.getTags().toLowerCase(), text))) {
                if (!searchOrgOn) return false;
                String org = contact.organization;
                // In organization mode, contacts without an organization never match a non-empty text.
                if (org == null || !LinkAidUtils.containsChosung(org.toLowerCase(), text)) return false;
            }
            // cfFilter 가 음수이면 연 단위 기간으로 마지막 통화 시각을 비교합니다.
            return cfFilter < -99
                    || cfFilter > -1 && contact.callForce == cfFilter
                    || cfFilter < 0 && contact.lastCallTime < System.currentTimeMillis() + cfFilter * 31536000000L;
        }
    };

    /**
     * A sorted list adapter over ContactStats.filteredStats; the fragment sets its comparator and
     * filter from outside and calls rebuild after the list is refilled.
     */
    private class ContactAdapter extends SortedListAdapter<ContactStats, ContactViewHolder> {
        ContactAdapter(Context context, Class<ContactStats> type, ArrayList<ContactStats> items) {
            super(context, type, items);
        }

        @Override
        protected boolean areItemsTheSame(ContactStats item1, ContactStats item2) {
            // Items count as the same when equals says so, which the base adapter relies on when
            // it matches old and new rows.
            return item1.equals(item2);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_compact, parent, false);
            return new ContactViewHolder(view);
        }
    }

    /**
     * Each cell shows the name, the category label and the formatted number. Its background marks
     * whether the contact is selected and is tinted with the category colour.
     */
    private static class ContactViewHolder extends SortedListAdapter.BoundViewHolder<ContactStats> {
        View root;
        TextView titleView, categoryView, phoneView;

        ContactViewHolder(View view) {
            super(view);
            root = view;
            titleView = view.findViewById(R.id.title);
            categoryView = view.findViewById(R.id.category);
            phoneView = view.findViewById(R.id.phoneNumber);
        }

        @Override
        protected void onBindItem(ContactStats stats) {
            titleView.setText(stats.getDisplayName());
            categoryView.setText(CallCategory.getLabel(stats.kind, true, false));
            phoneView.setText(stats.formattedNumber);

            // Update background drawable for selection state
            root.setBackgroundResource(ContactStats.containsId(stats.id) ? R.drawable.cell_bg_2 : R.drawable.cell_bg_1);

            // Tint the background with the CallCategory color
            CallCategory cat = CallCategory.findById(stats.kind);
            if (cat != null) {
                // Get the mutable drawable (cloned so changes don't affect all items)
                Drawable bg = DrawableCompat.wrap(root.getBackground()).mutate();
                // A multiply of 0xFFFFFFFF keeps every channel and the add term adds the category
                // colour, clamped at 255 per channel, which lightens the cell toward that colour.
                bg.setColorFilter(new LightingColorFilter(0xFFFFFFFF, cat.getColor()));
                bg.invalidateSelf();
            }
        }
    }

    // selected
    private class SelectedAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return ContactStats.allStats == null ? 0 : ContactStats.allStats.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id, or -1 when the list is null or the position is out
            // of range.
            return ContactStats.allStats == null || position >= ContactStats.allStats.size() || position < 0 ? -1 : position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_selected, parent, false);
            return new SelectedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SelectedViewHolder h = (SelectedViewHolder) holder;
            Contact stats = ContactStats.allStats.get(position);
            h.titleView.setText(stats.getDisplayName());
            // The contact id travels in the button tag, so removal is by id and a stale position
            // after other removals cannot remove the wrong entry.
            h.unselectButton.setTag(stats.id);
            h.unselectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int cid = (int) v.getTag();
                    removeSelected(cid);
                }
            });
        }
    }

    private static class SelectedViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageButton unselectButton;

        SelectedViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            unselectButton = itemView.findViewById(R.id.btn_unselect);
        }
    }

    /**
     * Clears the selection, redraws the selected list and summary, and then redraws every cell
     * with select-all forced off.
     */
    public void clearSelection() {
        ContactStats.allStats.clear();
        selectedAdapter.notifyDataSetChanged();
        updateSelectedInfo();
        refreshContacts();
    }

    @SuppressLint("DefaultLocale")
    public void addSelected(ContactStats stats) {
        int count = ContactStats.allStats.size();
        for (int i = 0; i < count; i++) {
            ContactStats item = ContactStats.allStats.get(i);
            if (item.id == stats.id) {
                return;
            }
        }
        ContactStats.allStats.add(stats);
        selectedAdapter.notifyItemInserted(ContactStats.allStats.size() - 1);
        updateSelectedInfo();
    }

    @SuppressLint("DefaultLocale")
    private void updateSelectedInfo() {
        int count = ContactStats.allStats.size();
        if (count > 0) {
            Contact firstStats = ContactStats.allStats.get(0);
            if (ContactStats.allStats.size() > 1) {
                selectedInfoText.setText(String.format(getString(R.string.n_people_selected), firstStats.getDisplayName(), ContactStats.allStats.size() - 1));
            } else {
                selectedInfoText.setText(String.format(getString(R.string.person_selected), firstStats.getDisplayName()));
            }
        } else {
            selectedInfoText.setText("");
        }
        // update UI enable state
        boolean hasData = true;
        // An empty selection folds the list, hides the overlay, removes the grid's bottom padding
        // and hides the whole selection bar.
        if (ContactStats.allStats.size() < 1) {
            hasData = false;
            foldButton.setImageResource(R.drawable.arrow_up);
            selectedList.setVisibility(View.GONE);
            touchOverlay.setVisibility(View.GONE);
        }
        updateListPadding(hasData);

        selectedLayout.setVisibility(hasData ? View.VISIBLE : View.GONE);
    }

    public void removeSelected(int cid) {
        // Removes the first entry with this id, notifies the selected list at that index, updates
        // the summary and redraws the grid cell. An id that is not selected does nothing.
        int count = ContactStats.allStats.size();
        for (int i = 0; i < count; i++) {
            ContactStats item = ContactStats.allStats.get(i);
            if (item.id == cid) {
                ContactStats.allStats.remove(i);
                selectedAdapter.notifyItemRemoved(i);
                updateSelectedInfo();
                refreshContact(cid);
                return;
            }
        }
    }

    private void updateSelectAllState(boolean force, boolean state) {
        // When not forced, the button turns on only if the adapter shows at least one cell and
        // every visible cell is selected. With 0 cells it stays off, and one unselected visible
        // cell turns it off.
        if (force == false) {
            boolean allSelected = true;
            int count = contactAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                ContactStats item = contactAdapter.getItem(i);
                if (!ContactStats.containsId(item.id)) {
                    allSelected = false;
                    break;
                }
            }
            selectAllButton.setActivated(count >= 1 && allSelected);
        } else {
            selectAllButton.setActivated(state);
        }
    }

    public void updateListPadding(boolean hasData) {
        // contactList is null until onCreateView assigns it. The 90dp bottom padding keeps the
        // last rows clear of the selection bar while anything is selected.
        if (contactList != null) {
            contactList.setPadding(0, 0, 0, hasData ? LinkAidUtils.dpToPx(90) : 0);
        }
    }

    // 바닥 네비게이션 바가 접히고 펼쳐질때 컨트롤이 됩니다.
    public void setBottomBarVisible(boolean visible) {
        // Showing or hiding switches MainActivity's ads flag, the top bar and the group selector
        // together.
        if (visible) {
            MainActivity act = (MainActivity) getActivity();
            if (act != null) act.setAdsEnabled(true);
            topBar.setVisibility(View.VISIBLE);
            groupSelector.setVisibility(View.VISIBLE);
        } else {
            MainActivity act = (MainActivity) getActivity();
            if (act != null) act.setAdsEnabled(false);
            topBar.setVisibility(View.GONE);
            groupSelector.setVisibility(View.GONE);
        }
    }
}
