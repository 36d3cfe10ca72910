package com.qualeno.app.schedules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows each item as a checkable text row with a color circle beside it. Items and
 * colors are matched by position, so colors needs an entry for every position in objects; a null
 * entry leaves that circle blank.
 */
public class ArrayColorAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Contains the list of objects that represent the data of this
     * adapter.
     */
    private List<T> objects;


    private List<Integer> colors;
    /**
     * Lock used by the filter (see {@link #getFilter()}) to make a synchronized
     * copy of the original list of data.
     */
    private final Object lock = new Object();

    private ArrayList<Boolean> checkedStates = new ArrayList<>();

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter.
     */
    private int resource;

    /**
     * Id of the CheckedTextView within the inflated layout.
     */
    private int textViewResourceId = 0;
    private int colorViewId = 0;

    /**
     * Set whenever {@link #notifyDataSetChanged()} is called.
     */
    private boolean dataChanged = true;

    /**
     * A copy of the original data.
     */
    private ArrayList<T> originalValues;

    /**
     * Index in originalValues of each shown item, or null before the first filter run.
     */
    private List<Integer> positions;

    private ArrayFilter filter;

    private final LayoutInflater inflater;
    private Context context;


    private LayoutInflater dropDownInflater;

    public ArrayColorAdapter(Context context, int resource, int textViewResourceId,int colorViewId,
                             List<T> objects, List<Integer> colors, int checkeditem) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resource = this.dropDownResource = resource;
        this.objects = objects;
        this.textViewResourceId = textViewResourceId;
        this.colorViewId = colorViewId;
        this.colors = colors;
        updateCheckedStates(checkeditem);
    }

    /**
     * Rebuilds one flag per unfiltered item, with only the flag for the item shown at
     * checkedposition set. A position outside 0..size-1 leaves every row unchecked. Flags are
     * sized from the unfiltered list at call time, so call this again after the item list changes
     * length.
     */
    private void updateCheckedStates(Integer checkedposition){
        List<T> all = originalValues == null ? objects : originalValues;
        int checked = positions == null ? checkedposition
                : (checkedposition >= 0 && checkedposition < positions.size()
                        ? positions.get(checkedposition) : -1);
        checkedStates.clear();
        for(int i = 0; i < all.size() ; i++){
            if(i == checked) {
                checkedStates.add(i,true);
            }else{
                checkedStates.add(i,false);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        dataChanged = true;
    }

    public void setCheckedPosition(int checkedposition){
        updateCheckedStates(checkedposition);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the filter replaces the list.
        return position;
    }

    private int originalPosition(int position) {
        return positions == null ? position : positions.get(position);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(inflater, position, convertView, parent, resource);
    }

    private View createViewFromResource(LayoutInflater inflater, int position, View convertView,
                                        ViewGroup parent, int resource) {
        View view;
        CheckedTextView text;

        // A fresh view is inflated on every call and convertView is not used, so each row always
        // reflects the current checked flag and color.
        view = inflater.inflate(resource, parent, false);

        text = (CheckedTextView) view.findViewById(textViewResourceId);

        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }
        if( checkedStates.get(originalPosition(position))){
            System.out.println("Item in position #" + position + " is checked");
        }
        text.setChecked(checkedStates.get(originalPosition(position)));



        ColorCircleView colorCircle = (ColorCircleView)view.findViewById(colorViewId);

        // Colors are looked up by the item's position in the unfiltered list.
        Integer color =  colors.get(originalPosition(position));

        // Null entries skip setColor, and ColorCircleView then draws nothing.
        if (color != null ) {
            colorCircle.setColor(color);

        }

        return view;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // dropDownInflater is not assigned in this class, so drop-down rows use the main inflater
        // and the same layout as getView.
        return createViewFromResource(dropDownInflater == null ? inflater : dropDownInflater,
                position, convertView, parent, dropDownResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Filter getFilter() {
        // Created on first use and reused for the life of the adapter.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item whose text and words do not start with the supplied
     * prefix is removed from the list.</p>
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run snapshots the unfiltered list. Later runs filter from that snapshot
            // rather than from the already narrowed objects, so shortening the prefix brings items
            // back.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<T>(objects);
                }
            }

            // A null or empty prefix returns a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Both sides are lower-cased, so matching ignores case; e.g. prefix "re" matches
                // "Red" and, through the word split below, "Deep red".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<T>(originalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Words are split on single spaces only.
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            objects = (List<T>) results.values;
            ArrayList<Integer> newPositions = new ArrayList<Integer>();
            for (int i = 0, j = 0; i < originalValues.size() && j < objects.size(); i++) {
                if (originalValues.get(i) == objects.get(j)) {
                    newPositions.add(i);
                    j++;
                }
            }
            positions = newPositions;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
