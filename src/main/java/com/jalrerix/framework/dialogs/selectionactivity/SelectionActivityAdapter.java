/*
 * Array adapter for the selection list that keeps the full item list and a currently shown list.
 * Its filter replaces the shown list with the prefix matches for a query, or with the full list
 * for an empty one. getItem, getCount and getView all read the shown list, so positions handed in
 * by the list view index the filtered items. Rows are built with a view holder, bold the item
 * whose value matches the selected item, and show an icon from the optional IconGetter.
 */
package com.jalrerix.framework.dialogs.selectionactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectionActivityAdapter extends ArrayAdapter<SelectionActivityAdapter.Item> {
    private Context context;
    /**
     * Items currently shown; this starts as the same list object as mOriginalItems and is
     * replaced, not edited, by each filter result.
     */
    private ArrayList<Item> mItems;
    private ArrayList<Item> mOriginalItems;
    /**
     * Guards the reads of the lists inside performFiltering, which the framework runs on a worker
     * thread.
     */
    private final Object mLock = new Object();
    Item mSelectedItem = null;
    IconGetter mIconGetter = null;

    private class ViewHolder {
        TextView name;
        ImageView image;
        TextView code;
    }

    public SelectionActivityAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource, items);
        this.context = context;
        this.mItems = items;
        this.mOriginalItems = mItems;
    }

    public void setSelectedItem(Item item) {
        mSelectedItem = item;
    }
    public Item getSelectedItem() {
        return mSelectedItem;
    }

    public void setIconGetter(IconGetter iconGetter) {
        mIconGetter = iconGetter;
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // positions past the filtered list get an empty view
        if (position >= mItems.size()) {
            view = new View(context);
            return view;
        }

        Item item = mItems.get(position);

        view = convertView;

        if (view == null) {
            // Holders are created only for freshly inflated rows; a recycled convertView already
            // carries one in its tag.
            view = inflater.inflate(R.layout.dialog_activity_country_selection_row, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.code = (TextView) view.findViewById(R.id.code);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.name.setText(item.title);
        holder.code.setText(item.sub_title);

        // Bold versus normal is decided by value, so a deserialised copy of an item still matches.
        if (mSelectedItem != null) {
            if (item.value.equals(mSelectedItem.value))
                holder.name.setTypeface(null, Typeface.BOLD);// Bold
            else
                holder.name.setTypeface(null, Typeface.NORMAL);// Normal
        }

        if (mIconGetter != null) {
            try {
                holder.image.setImageBitmap(mIconGetter.generate(item));
            } catch (Exception e) {
                // A bad image shows none, not the recycled row's previous one.
                holder.image.setImageBitmap(null);
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter object on each call; each one works on the adapter's shared lists.
        return new ItemFilter();
    }

    public interface IconGetter {
        public Bitmap generate(Item item);
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence searchString) {
            FilterResults results = new FilterResults();
            // Restores a shown list from the full one if it has been cleared.
            if (mItems == null) {
                synchronized (mLock) {
                    mItems = new ArrayList<Item>(mOriginalItems);
                }
            }
            if (searchString == null || searchString.length() == 0) {
                synchronized (mLock) {
                    // An empty or null query publishes the full original list itself.
                    results.values = mOriginalItems;
                    results.count = mOriginalItems.size();
                }
            } else {
                // Only the query, the title and the value are lower-cased; sub_title is compared
                // as stored.
                searchString = searchString.toString().toLowerCase();

                final ArrayList<Item> values = mOriginalItems;
                final int count = values.size();

                final ArrayList<Item> newItems = new ArrayList<Item>(count);

                for (final Item item : values) {
                    String itemTitle = item.title.toLowerCase();

                    String itemValue = item.value;
                    if (!Utils.isStringEmpty(itemValue))
                        itemValue = itemValue.toLowerCase();

                    String subTitle = item.sub_title;

                    // An item matches when its title or value starts with the query, or when its
                    // sub_title and the query are prefixes of one another: a sub_title of "+44"
                    // matches both "+4" and "+4412".
                    if (itemTitle.startsWith(searchString.toString())
                            || (!Utils.isStringEmpty(subTitle)
                            && !Utils.isStringEmpty(searchString.toString())
                            && (subTitle.startsWith(searchString.toString()) || searchString.toString().startsWith(subTitle)))
                            || (!Utils.isStringEmpty(itemValue) && itemValue.startsWith(searchString.toString()))) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Runs on the UI thread; the shown list is swapped before the views are told to
            // refresh.
            mItems = (ArrayList<Item>) results.values;

            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                SelectionActivityAdapter.this.notifyDataSetChanged();
            } else {
                SelectionActivityAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Serializable so it can travel in intent extras; value is what identifies an item for
     * selection and lookups.
     */
    public static class Item implements Serializable {
        public String value;
        public String title;
        public String sub_title;

        public Item(String value, String title, String sub_title) {
            this.value = value;
            this.title = title;
            this.sub_title = sub_title;
        }
    }
}
