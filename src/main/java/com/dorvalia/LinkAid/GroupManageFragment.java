/*
 * Shows the group tree held in CallCategory.all as an indented RecyclerView list and lets the user
 * select, reorder, add, rename, recolor and delete groups. The groups field is the list the
 * adapter shows: all of CallCategory.all, or only levels 0 and 1 in fold mode, so positions in
 * groups and in CallCategory.all match only when fold mode is off. Every edit writes to
 * ContactDatabase and also changes CallCategory.all, and then reloadGroups rebuilds groups.
 * Deletion and color changes go through PopupActivity and SelectColorActivity, and their results
 * come back in onActivityResult under request codes 102 and 108. The shared selectedPosition and
 * editingName fields decide which buttons are enabled and how each row is drawn.
 */
package com.dorvalia.LinkAid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectColorActivity;
import com.dorvalia.LinkAid.support.SmoothScrollLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class GroupManageFragment extends HoldFragment implements MainActivity.BackPressHandler,
		MainActivity.MenuVisibilityListener {

	/**
	 * Kept so the click handlers and delayed scroll runnables can reach row views through its
	 * layout manager.
	 */
	private RecyclerView groupList;
	private ImageButton deleteButton, editNameButton, addChildButton, colorButton;
	private GroupAdapter adapter = new GroupAdapter();

	/**
	 * Index into groups, not into CallCategory.all; -1 means no row is selected.
	 */
	private int selectedPosition = -1;
	private boolean foldMode = false, editingName = false;
	private ArrayList<CallCategory> groups = new ArrayList<>();

	public GroupManageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Registers this fragment as the back-press and keyboard/menu listener; onDestroyView
		// removes both registrations again.
		final Activity activity = getActivity();
		if (activity != null) {
			((MainActivity) activity).setBackPressHandler(this);
			((MainActivity) activity).setMenuVisibilityListener(this);
		}

		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_manage_group, container, false);

		((ImageButton) root.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPress();
			}
		});

		groupList = root.findViewById(R.id.groupListView);
		groupList.setAdapter(adapter);
		groupList.setLayoutManager(new SmoothScrollLayoutManager(getContext()));

		groupList.addOnItemTouchListener(new RowTouchHandler(getContext(), groupList, new RowTouchHandler.OnRowActionListener() {
			@Override
			public void onItemClick(View v, int pos) {

				// While a name is being edited, taps are ignored so the selection and its EditText
				// stay on the same row.
				if (editingName) {
					return;
				}

				// Redraws the old row first so its highlight is removed; tapping the selected row
				// again deselects it.
				adapter.notifyItemChanged(selectedPosition);
				if (selectedPosition != pos) {
					selectedPosition = pos;
					adapter.notifyItemChanged(selectedPosition);
					groupList.smoothScrollToPosition(selectedPosition);
				} else {
					adapter.notifyItemChanged(selectedPosition);
					selectedPosition = -1;
				}

				updateButtons();

			}

			@Override
			public void onItemLongClick(View v, int pos) {

			}

			@Override
			public void onButtonClick(int id, int pos) {

				if (id == R.id.btn_dn) {

					// In fold mode selectedPosition indexes the filtered list, so the group's real
					// index in CallCategory.all is looked up; otherwise both lists match.
					CallCategory currentCategory = groups.get(selectedPosition);
					int index = selectedPosition;

					if (foldMode) {
						index = CallCategory.indexOf(currentCategory.id);
					}

					int nextIndex = CallCategory.nextSibling(CallCategory.all, index);
					if (nextIndex != -1) {

						CallCategory nextCategory = CallCategory.all.get(nextIndex);

						// Swap group order in db
						ContactDatabase.getInstance().swapGroupOrder(currentCategory.id, nextCategory.id);

						// The code relies on each group's subtree sitting directly after it in
						// CallCategory.all, with subtreeEnd giving its exclusive end. The next
						// sibling's whole subtree is moved in front of the current group. Example:
						// [A, B, b1, C] with B at 1, nextSibling 3, end 4 becomes [A, C, B, b1].
						int nextLastIndex = CallCategory.subtreeEnd(CallCategory.all, nextIndex);
						List<CallCategory> nextChild = new ArrayList<>(CallCategory.all.subList(nextIndex, nextLastIndex));

						CallCategory.all.subList(nextIndex, nextLastIndex).clear();
						CallCategory.all.addAll(index, nextChild);

						reloadGroups(false);

						// In fold mode only the one visible sibling row moved ahead, so the
						// selection shifts by one; in the full list it shifts by the moved
						// subtree's size, 1 in the example, giving 2.
						if (foldMode) {
							selectedPosition = selectedPosition + 1;
							adapter.notifyItemRangeChanged(selectedPosition - 1, selectedPosition);
						} else {
							int tmp = selectedPosition;
							selectedPosition = selectedPosition + nextChild.size();
							adapter.notifyItemRangeChanged(tmp, nextLastIndex);
						}

					}

				} else if (id == R.id.btn_up) {

					CallCategory currentCategory = groups.get(selectedPosition);
					int index = selectedPosition;

					if (foldMode) {
						index = CallCategory.indexOf(currentCategory.id);
					}

					// Moving up takes the current group's own subtree and reinserts it at the
					// previous sibling's index. Example: [A, B, b1, C] with C at 3,
					// previousSibling 1, end 4 becomes [A, C, B, b1], and the selection becomes 1.
					int preIndex = CallCategory.previousSibling(CallCategory.all, index);
					if (preIndex != -1) {

						CallCategory prevCategory = CallCategory.all.get(preIndex);

						// Swap group order in db
						ContactDatabase.getInstance().swapGroupOrder(currentCategory.id, prevCategory.id);

						int preLastIndex = CallCategory.subtreeEnd(CallCategory.all, index);
						List<CallCategory> preChild = new ArrayList<>(CallCategory.all.subList(index, preLastIndex));

						CallCategory.all.subList(index, preLastIndex).clear();
						CallCategory.all.addAll(preIndex, preChild);

						reloadGroups(false);

						if (foldMode) {
							selectedPosition = selectedPosition - 1;
							adapter.notifyItemRangeChanged(selectedPosition, selectedPosition + 1);
						} else {
							selectedPosition = preIndex;
							adapter.notifyItemRangeChanged(preIndex, preLastIndex);
						}

					}

				}

			}
		}));

		deleteButton = (ImageButton) root.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Bounds check, because the selection can be -1 or stale after a reload. The group
				// id travels through the popup and returns in onActivityResult under code 102.
				if (selectedPosition > -1 && selectedPosition < groups.size()) {

					CallCategory category = groups.get(selectedPosition);

					final Intent intent = new Intent(getContext(), PopupActivity.class);
					intent.putExtra("message", String.format(getString(R.string.confirm_delete_group), category
							.name));
					intent.putExtra("positiveText", getString(R.string.delete));
					intent.putExtra("gid", category.id);

					startActivityForResult(intent, 102);
				}

			}
		});

		final Button foldButton = (Button) root.findViewById(R.id.btn_fold);
		foldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The keyboard is hidden before fold mode toggles, and reloadGroups(true) then
				// clears the selection.
				LinkAidUtils.toggleKeyboard(getActivity(), null, false);
				// A name being edited is saved as when the keyboard hides; reloading ends its editing.
				onMenuShown();
				editingName = false;
				foldMode = !foldMode;
				((Button) view).setText(getString(foldMode ? R.string.all : R.string.simple));

				reloadGroups(true);

			}
		});

		addChildButton = root.findViewById(R.id.btn_addChild);
		addChildButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if ((selectedPosition > -1) && (selectedPosition < groups.size())) {

					CallCategory parentTag = groups.get(selectedPosition);

					// Without premium, a parent that already has three or more children gets no
					// new child.
					if (!MainActivity.premiumUnlocked) {
						if (CallCategory.countChildren(parentTag.id) > 2) {
							Toast.makeText(getContext(), R.string.add_child_limited_1_3, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The child takes its parent's color index unless the parent is a root (level
					// 0) whose ancestor lookup is not 2; that case picks a random index from 0 to
					// 5.
					int color = parentTag.colorIndex;
					if (ContactDatabase.getInstance().getGroupAncestor(parentTag.id, parentTag.level) !=
							2) {
						if (parentTag.level == 0) {
							color = (int) (Math.random() * 6);
						}
					}

					// The id -1 is replaced by the database id that addGroup returns.
					CallCategory subTag = new CallCategory(-1, getString(R.string.New_group), parentTag.id, parentTag.level +
							1, color);
					subTag.id = (int) ContactDatabase.getInstance().addGroup(subTag.name, subTag.parentId,
							subTag.colorIndex);

					int parentIndex = CallCategory.indexOf(parentTag.id);
					// The new child is inserted at the end of the parent's subtree, so it becomes
					// the parent's last child.
					final int insertAt = CallCategory.subtreeEnd(CallCategory.all, parentIndex);
					CallCategory.all.add(insertAt, subTag);
					editingName = true;
					// Fold mode is turned off so the new row, which can be level 2, is visible and
					// insertAt is also its position in groups.
					foldMode = false;

					foldButton.setText(getString(R.string.simple));
					reloadGroups(true);

					// reloadGroups(true) cleared the selection, so the new row is found by id and
					// selected again so it binds in edit mode.
					for (int i = 0, s = groups.size(); i < s; i++) {

						if (groups.get(i).id == subTag.id) {
							selectedPosition = i;
							adapter.notifyItemChanged(i);
							break;

						}

					}

					groupList.smoothScrollToPosition(insertAt);

					// The delay gives the smooth scroll time to lay out the row. If the row still
					// has no view, no focus or keyboard is requested.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							View childView = groupList.getLayoutManager().findViewByPosition(insertAt);
							if (childView != null) {

								EditText nameEdit = (EditText) childView.findViewById(R.id.et_title);
								if (nameEdit != null) {

									nameEdit.requestFocus();
									LinkAidUtils.toggleKeyboard(getActivity(), nameEdit, true);
								}

							}

						}
					}, 500L);

				}

			}
		});

		colorButton = root.findViewById(R.id.btn_color);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if ((selectedPosition > -1) && (selectedPosition < groups.size())) {

					CallCategory tag = groups.get(selectedPosition);

					Intent intent = new Intent(getContext(), SelectColorActivity.class);
					intent.putExtra("gid", tag.id);
					intent.putExtra("selected", tag.colorIndex);
					intent.putExtra("message", getString(R.string.select_group_color));

					startActivityForResult(intent, 108);

				} else {
					// With no valid selection, this only resyncs the buttons to their disabled
					// state.
					updateButtons();
				}

			}
		});

		editNameButton = root.findViewById(R.id.btn_editGroupName);
		editNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggling rebinds the selected row, which swaps its TextView for the EditText (or
				// back), and updates the buttons.
				editingName = !editingName;

				LinkAidUtils.toggleKeyboard(getActivity(), null, true);
				adapter.notifyItemChanged(selectedPosition);
				updateButtons();

			}
		});

		// When the list gets shorter, bring the selected row back into view
		groupList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
					oldTop, int oldRight, int oldBottom) {

				// bottom < oldBottom means the list got shorter; the 300 ms delay lets the new
				// layout settle before scrolling.
				if (bottom < oldBottom) {

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToSelected();
						}
					}, 300L);

				}

			}
		});

		reloadGroups(true);

		return root;

	}

	private void clearSelection() {

		// Does nothing when no row is selected, so it can be called freely after saves and
		// deletions.
		if (selectedPosition > -1) {

			adapter.notifyItemChanged(selectedPosition);
			selectedPosition = -1;

			updateButtons();

		}

	}

	/**
	 * Save group name
	 *
	 * @param name Group name
	 */
	private void saveGroupName(String name) {

		// An empty name shows a toast and keeps edit mode on; an unchanged name skips the database
		// write. Either way the CallCategory object is shared with CallCategory.all, so the new
		// name shows in both lists.
		if (CallCategory.isValidIndex(selectedPosition)) {

			if (TextUtils.isEmpty(name)) {
				Toast.makeText(getContext(), getString(R.string.enter_group_name), Toast.LENGTH_SHORT).show();
			} else {

				CallCategory category = groups.get(selectedPosition);
				if (!category.name.equals(name)) {

					category.name = name;
					ContactDatabase.getInstance().updateGroup(category.id, name, category.colorIndex);

				}

				editingName = false;
				clearSelection();

			}

		}

	}

	private void updateButtons() {

		// Rules: level 0 groups cannot be deleted, level 2 groups get no children, and only level
		// 1 groups whose ancestor lookup is not 2 can be recolored. While editing, only the rename
		// button stays enabled and is shown as activated.
		if ((selectedPosition >= 0) && (selectedPosition < groups.size())) {

			CallCategory category = groups.get(selectedPosition);
			editNameButton.setEnabled(true);

			if (editingName) {

				deleteButton.setEnabled(false);
				addChildButton.setEnabled(false);
				colorButton.setEnabled(false);

				editNameButton.setActivated(true);

			} else {

				deleteButton.setEnabled(category.level != 0);
				addChildButton.setEnabled(category.level < 2);

				int ancestorGroupId = ContactDatabase.getInstance().getGroupAncestor(category.id, category.level);
				colorButton.setEnabled(category.level == 1 && ancestorGroupId != 2);
				editNameButton.setActivated(false);

			}

		} else {

			deleteButton.setEnabled(false);
			addChildButton.setEnabled(false);
			colorButton.setEnabled(false);

			editNameButton.setEnabled(false);

		}

	}

	/**
	 * Fold mode lists only levels 0 and 1. With refreshAll true the selection is cleared and the
	 * whole list is refreshed. With false, callers refresh the changed rows themselves.
	 */
	private void reloadGroups(boolean refreshAll) {

		// groups holds the same CallCategory references as CallCategory.all, not copies.
		groups.clear();
		if (foldMode) {

			for (CallCategory tag : CallCategory.all) {
				if (tag.level < 2) {
					groups.add(tag);
				}
			}

		} else {
			groups.addAll(CallCategory.all);
		}

		if (refreshAll) {

			selectedPosition = -1;
			updateButtons();

			adapter.notifyDataSetChanged();

		}

	}

	/** Scroll to selected position to center */
	private void scrollToSelected() {

		Log.d("LinkAid", "scrollToMiddle:" + selectedPosition);

		// If the row has no view yet, the runnable calls this method again, so it retries every
		// 300 ms while the selection stays valid.
		if ((selectedPosition > -1) && (selectedPosition < groups.size())) {

			groupList.stopScroll();
			groupList.smoothScrollToPosition(selectedPosition);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					View childView = groupList.getLayoutManager().findViewByPosition(selectedPosition);
					if (childView != null) {

						EditText nameEdit = childView.findViewById(R.id.et_title);
						// In edit mode the EditText is shown and the keyboard opened for it;
						// otherwise the keyboard is hidden.
						if (editingName) {

							nameEdit.setVisibility(View.VISIBLE);
							LinkAidUtils.toggleKeyboard(getActivity(), nameEdit, true);

						} else {
							LinkAidUtils.toggleKeyboard(getActivity(), nameEdit, false);
						}

					} else {

						Log.d("LinkAid", "no childView");
						scrollToSelected();

					}

				}
			}, 300L);

		}

	}

	public void removeGroup(int id) {

		// Removes the matching group with its whole subtree from CallCategory.all and then clears
		// the selection through reloadGroups(true); an unknown id changes nothing.
		for (int i = 0, s = CallCategory.all.size(); i < s; i++) {

			if (CallCategory.all.get(i).id == id) {

				// Remove the group together with its sub groups
				ArrayList<CallCategory> all = CallCategory.all;
				all.subList(i, CallCategory.subtreeEnd(all, i)).clear();
				reloadGroups(true);

				break;

			}

		}

	}

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

			// The Done key saves the typed name and hides the keyboard, and returning true
			// consumes the action; other actions get default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				saveGroupName(textView.getText().toString());
				LinkAidUtils.toggleKeyboard(getActivity(), textView, false);

				return true;

			}

			return false;

		}
	};

	@Override
	public void onMenuShown() {

		Log.d("LinkAid", "onKeyboardHide");

		// Saves the name from the EditText on screen for the selected row; if that row has no
		// view, nothing is saved.
		if (editingName) {

			View childView = groupList.getLayoutManager().findViewByPosition(selectedPosition);
			if (childView != null) {
				saveGroupName(((EditText) childView.findViewById(R.id.et_title)).getText().toString());
			}

		}

	}

	@Override
	public void onMenuHidden() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

			// Delete confirmed: the group is removed from the database and then from memory. The
			// selection is cleared first so the old row is redrawn while its position still
			// exists.
			case 102: {

				if (resultCode == Activity.RESULT_OK) {

					Bundle extra = intent.getExtras();
					if (extra != null) {

						int id = extra.getInt("gid", 0);

						ContactDatabase.getInstance().deleteGroup(id);

						clearSelection();
						removeGroup(id);

					}

				}

				break;

			}

			// The new color index is stored through CallCategory.updateColor, and then every row
			// is rebound rather than a single row.
			case 108: {

				if (resultCode == Activity.RESULT_OK) {

					Bundle extra = intent.getExtras();
					if (extra != null) {

						int id = extra.getInt("gid", 0);
						int color = extra.getInt("selected", 0);

						CallCategory.updateColor(id, color);
						adapter.notifyDataSetChanged();

					}

				}

				break;

			}

		}

	}

	@Override
	public boolean handleBackPress() {
		final Activity activity = getActivity();
		if (activity != null) {
			((MainActivity) activity).closeCurrentPage();
		}

		// Returning true marks the back press as handled after the page is closed.
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Unregisters the listeners so the activity no longer calls into a fragment whose views
		// are gone.
		Activity activity = getActivity();
		if (activity != null) {
			((MainActivity) activity).setBackPressHandler(null);
			((MainActivity) activity).setMenuVisibilityListener(null);
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

		public GroupAdapter() {
		}

		private class GroupViewHolder extends RecyclerView.ViewHolder {

			TextView titleView, numView;
			EditText titleEdit;
			RelativeLayout nodeLayout, controlBox;
			/**
			 * Views for the tree connector lines, shown or hidden in onBindViewHolder from the
			 * row's level and its neighbours.
			 */
			View boxView, passing1View, passing2View, passing3View, parent1View, parent2View, nextView,
					childView;
			ImageButton upButton, downButton;

			public GroupViewHolder(View v) {
				super(v);

				titleView = v.findViewById(R.id.title);
				titleEdit = v.findViewById(R.id.et_title);
				numView = v.findViewById(R.id.num);

				nodeLayout = v.findViewById(R.id.node);
				boxView = v.findViewById(R.id.box);

				controlBox = v.findViewById(R.id.controlBox);
				upButton = controlBox.findViewById(R.id.btn_up);
				downButton = controlBox.findViewById(R.id.btn_dn);

				passing1View = v.findViewById(R.id.tl_passing1);
				passing2View = v.findViewById(R.id.tl_passing2);
				passing3View = v.findViewById(R.id.tl_passing3);
				parent1View = v.findViewById(R.id.tl_parent1);
				parent2View = v.findViewById(R.id.tl_parent2);
				nextView = v.findViewById(R.id.tl_next);
				childView = v.findViewById(R.id.tl_child);

				// Every row's EditText shares one listener, which saves through saveGroupName
				// using selectedPosition rather than the row's own position.
				titleEdit.setOnEditorActionListener(editorActionListener);

			}

		}

		@Override
		public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
					.row_manage_group, parent, false);
			return new GroupViewHolder(v);

		}

		@Override
		@SuppressLint("SetTextI18n")
		public void onBindViewHolder(GroupViewHolder holder, int position) {

			CallCategory category = groups.get(position);

			holder.titleView.setText(category.name);
			holder.titleEdit.setText(category.name);
			// The contact count is queried from the database each time the row binds.
			holder.numView.setText(Integer.toString(ContactDatabase.getInstance().countContactsInGroup
					(category.id)));

			if (editingName && (selectedPosition == position)) {

				holder.titleView.setVisibility(View.GONE);

				holder.titleEdit.setVisibility(View.VISIBLE);
				holder.titleEdit.setSelection(holder.titleEdit.length());

			} else {

				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleEdit.setVisibility(View.GONE);

			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nodeLayout
					.getLayoutParams();
			if (getContext() != null) {
				// The indent is 30 dp per level, starting from -30 dp: level 0 gets -30 dp, level
				// 1 gets 0 and level 2 gets 30 dp.
				params.leftMargin = (LinkAidUtils.dpToPx(30.0F) * (category.level - 1));
			}
			holder.nodeLayout.setLayoutParams(params);

			// mutate() gives this row its own drawable state, so recoloring its layers does not
			// change other rows that share the background.
			LayerDrawable drawable = (LayerDrawable) holder.boxView.getBackground().mutate();
			GradientDrawable backDrawable = (GradientDrawable) drawable.getDrawable(0);
			GradientDrawable colorDrawable = (GradientDrawable) drawable.getDrawable(1);
			colorDrawable.setColor(category.getColor());

			if (position == selectedPosition) {

				backDrawable.setColor(0xFFE9C914);

				// Up and down controls appear only on the selected, non-root row outside edit
				// mode. Their enabled state comes from sibling lookups in groups, so fold mode
				// affects which moves are possible.
				holder.controlBox.setVisibility((!editingName) && (category.level >= 1) ? View.VISIBLE :
						View.GONE);
				holder.upButton.setEnabled(CallCategory.previousSibling(groups, position) != -1);
				holder.downButton.setEnabled(CallCategory.nextSibling(groups, position) != -1);

			} else {

				backDrawable.setColor(category.getColor());

				holder.controlBox.setVisibility(View.GONE);

			}

			// Connector lines: parent lines for any non-root row, a next line when a later sibling
			// exists, a child line when the following row is deeper, and passing lines for depths
			// 1 to 3.
			holder.parent1View.setVisibility(category.level > 0 ? View.VISIBLE : View.GONE);
			holder.parent2View.setVisibility(category.level > 0 ? View.VISIBLE : View.GONE);
			holder.nextView.setVisibility(CallCategory.hasNextSibling(groups, position) ? View.VISIBLE : View.GONE);
			holder.childView.setVisibility((position < groups.size() - 1) && (groups.get(position + 1).level
					> category.level) ? View.VISIBLE : View.GONE);

			holder.passing1View.setVisibility(CallCategory.hasPassingLine(groups, position, 1) ? View.VISIBLE : View
					.GONE);
			holder.passing2View.setVisibility(CallCategory.hasPassingLine(groups, position, 2) ? View.VISIBLE : View
					.GONE);
			holder.passing3View.setVisibility(CallCategory.hasPassingLine(groups, position, 3) ? View.VISIBLE : View
					.GONE);

		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getItemCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public long getItemId(int position) {
			// Returns the position itself as the id, or -1 when the position is out of range.
			return ((position >= 0) && (position < groups.size())) ? position : -1;
		}

	}

}
