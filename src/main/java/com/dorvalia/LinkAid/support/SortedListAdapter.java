package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 *   A RecyclerView adapter that keeps its items in a sorted list,
 *   with support for filtering and batch editing.
 *
 * @param <E>
 *            The class of the items to be managed and shown in this adapter
 *
 * @param <VH>
 *            The class of the Adapter's Layout (extends ViewHolder)
 */
abstract public class SortedListAdapter<E, VH extends SortedListAdapter.BoundViewHolder>
				extends RecyclerView.Adapter<VH> {

    /**
     * All items, unfiltered
     */
    private final ArrayList<E> items;
    private final SortedList<E> sortedList;

    private Filter<E> filter;
    private Comparator<E> comparator;

    private interface Operation<T> {
        void apply(SortedList<T> target);
    }


    /**
     * A filter which decides which items remain displayed.
     * Meant to be passed to setFilter or filterItems.
     * @param <T>
     */
    public interface Filter<T> {
        boolean matches(T item);
    }


    /**
     * A batch edit on the adapter's sorted list.
     * Edits are queued and only applied on commit.
     * The editing functions return this editor, for easier chaining
     * @param <T>
     */
    public interface BatchEditor<T> {

        /**
         * Add the items to the sorted list
         * @return this editor
         */
        BatchEditor<T> addAll(final List<T> items);

        /**
         * Remove all items from the sorted list
         * @return this editor
         */
        BatchEditor<T> clear();

        /**
         * Add the items to the sorted list, and remove all existing ones that are not among them.
         * Useful option for reloading data.
         * @return this editor
         */
        BatchEditor<T> replaceAll(final List<T> items);

        /**
         * Applies the queued editing actions in one batch of updates
         */
        void commit();

        /**
         * Remove the item from the sorted list
         * @return this editor
         */
        BatchEditor<T> remove(final T item);

    }

    /**
     * The actual implementation of BatchEditor
     */
    private class BatchEditorImpl implements BatchEditor<E> {

        private final List<Operation<E>> operations = new ArrayList<Operation<E>>();

        @Override
        public BatchEditor<E> addAll(final List<E> items) {
            operations.add(new Operation<E>() {
                public void apply(SortedList<E> target) {
                    sortedList.addAll(items);
                }
            });
            return this;
        }

        @Override
        public BatchEditor<E> clear() {
            operations.add(new Operation<E>() {
                public void apply(SortedList<E> target) {
                    sortedList.clear();
                }
            });
            return this;
        }

        @Override
        public BatchEditor<E> replaceAll(final List<E> items) {

            operations.add(new Operation<E>() {
                public void apply(SortedList<E> target) {

                    // The match condition is negated,
                    // in order to collect the items that are not in the incoming list
                    Filter<E> filter = new Filter<E>() {
                        public boolean matches(E otherItem) {
                            return !items.contains(otherItem);
                        }
                    };

                    // Scans the sorted list, so entries already gone from the unfiltered items go
                    // too, and selects every one absent from the incoming list, compared with equals.
                    List<E> itemsToRemove = new ArrayList<>();
                    for (int i = 0; i < sortedList.size(); ++i)
                        if (filter.matches(sortedList.get(i)))
                            itemsToRemove.add(sortedList.get(i));
                    for (int i = itemsToRemove.size() - 1; i >= 0; --i) {
                        E item = itemsToRemove.get(i);
                        sortedList.remove(item);
                    }

                    // Remove from the incoming list all items
                    // already present in the sorted list
                    for (int i = items.size() - 1; i >= 0; --i) {
                        E item = items.get(i);
                        int count = sortedList.size();
                        for (int j = 0; j < count; ++j) {
                            // Stop at the first match
                            if (sortedList.get(j).equals(item)) {
                                items.remove(item);
                                break;
                            }
                        }
                    }

                    // Add remaining items
                    sortedList.addAll(items);

                }
            });

            return this;

        }

        @Override
        public void commit() {
            // Every queued operation runs in order between beginBatchedUpdates() and
            // endBatchedUpdates(). Nothing reaches the sorted list before commit.
            sortedList.beginBatchedUpdates();
            for (Operation<E> operation : operations)
                operation.apply(sortedList);
            sortedList.endBatchedUpdates();
            // Clearing lets the same editor be reused for another batch. Without it, a second
            // commit would replay the earlier operations.
            operations.clear();
        }

        @Override
        public BatchEditor<E> remove(final E item) {
            operations.add(new Operation<E>() {
                public void apply(SortedList<E> target) {
                    sortedList.remove(item);
                }
            });
            return this;
        }

    }

    /**
     * Reconstructs the adapter by clearing it and adding all items that pass the filter back into it.
     */
    public void rebuild() {
        BatchEditor<E> batch = beginBatch();
        batch.clear();
        batch.addAll(filterItems(filter));
        batch.commit();
    }

    public final BatchEditor<E> beginBatch() {
        // Each call returns a new editor with its own empty queue.
        return new BatchEditorImpl();
    }

    public final List<E> filterItems(final Filter<E> filter) {
        List<E> output = new ArrayList<>();
        for (int i = 0, size = items.size(); i < size; ++i) {
            E item = items.get(i);
            // A null filter matches every item.
            if (filter == null || filter.matches(item))
                output.add(item);
        }
        return output;
    }

    /**
     * Abstract super-type of all possible ViewHolder classes.
     *
     * @param <T>
     *            The class of the items to be shown in this ViewHolder
     */
    public static abstract class BoundViewHolder<T> extends RecyclerView.ViewHolder {
        private T item;

        public BoundViewHolder(View itemView) {
            super(itemView);
        }

        final void setItem(T item) {
            this.item = item;
            onBindItem(item);
        }

        /**
         * Populate all elements of the Layout here. Setting the item member variable is
         * done automatically.
         */
        protected abstract void onBindItem(T item);

    }

    /**
     * Supplied by subclasses and forwarded from the sorted list callback. The neighbouring
     * callback compares with equals instead.
     */
    protected abstract boolean areItemsTheSame(E oldItem, E newItem);

    /**
     * @param context
     *            context used to obtain a LayoutInflater
     * @param itemClass
     *            class of shown items
     * @param items
     *            initial item set
     */
    public SortedListAdapter(Context context, final Class<E> itemClass, ArrayList<E> items) {

        LayoutInflater.from(context);

        this.items = items;
        this.sortedList = new SortedList<E>(itemClass, new SortedList.Callback<E>() {
            @Override
            public void onRemoved(int position, int count) {
                SortedListAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                SortedListAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                SortedListAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public int compare(E a, E b) {
                // comparator must be set before any item is sorted in, since it is dereferenced
                // without a check.
                return comparator.compare(a, b);
            }

            @Override
            public boolean areContentsTheSame(E oldItem, E newItem) {
                return SortedListAdapter.this.areItemsTheSame(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(E oldItem, E newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public void onChanged(int position, int count) {
                SortedListAdapter.this.notifyItemRangeChanged(position, count);
            }
        });

    }

    /**
     * Gets an item at the declared position in the managed list. This list is different than the
     * higher-level managing class list in that it also accounts for additional operations on the adapter, such as
     * filtering, sorting etc.
     *
     * @param position
     *            list position
     * @return data model of item at position
     */
    public final E getItem(int position) {
        return sortedList.get(position);
    }

    @Override
    public final int getItemCount() {
        return sortedList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.setItem(sortedList.get(position));
    }

    public void applyFilter() {
        BatchEditor<E> updatedItems = beginBatch();
        // Only the difference is applied: unmatched items are removed and new matches added.
        updatedItems.replaceAll(filterItems(filter));
        updatedItems.commit();
    }

    public void setComparator(Comparator<E> comparator) {
        this.comparator = comparator;
        // A full clear and re-add rather than replaceAll, because existing entries were placed by
        // the old comparator.
        rebuild();
    }

    public void setFilter(final Filter<E> filter) {
        this.filter = filter;
        applyFilter();
    }

}
