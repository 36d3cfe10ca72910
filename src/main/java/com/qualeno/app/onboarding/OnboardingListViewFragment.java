/*
 * Base for the onboarding pick-lists. Subclasses supply a heading, a sub-heading and selectItem;
 * this class shows a header row, the SpinnerItems passed in the arguments, and a final "Other..."
 * row. The items are read from the arguments bundle under LIST_ITEM_KEY in onCreate, and the
 * adapter is built from them in onActivityCreated. Subclasses map list positions back to items by
 * subtracting one for the header, and they treat the last position as the "Other..." row.
 */
package com.qualeno.app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.List;

public abstract class OnboardingListViewFragment extends ListFragment {

    public static final String LIST_ITEM_KEY = "list_items_key";

    private boolean resumed;

    private List<SpinnerItem> items;
    protected ArrayAdapter<SpinnerItem> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        resumed = false;
        // getArguments must be non-null, so the creator has to call setArguments with this key, as
        // BulbDetailsFragment does. A bundle without the list yields an empty list.
        items = getArguments().getParcelableArrayList(LIST_ITEM_KEY);
        if (items == null) {
            items = new ArrayList<SpinnerItem>();
        }

        // The "Other..." entry has no LUID and always ends the list, which is how subclasses
        // recognise it by position.
        items.add(new SpinnerItem("Other...", (LUID) null));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter receives a copy of items as an array, while its getCount reads the items
        // list itself.
        adapter = new ListAdapter(getActivity(), items, getHeading(), getSubHeading());

        setListAdapter(adapter);
    }


    public interface ListViewResult {
        OnboardingTarget getTarget();
    }

    abstract protected void selectItem(SpinnerItem o);

    /**
     * Adds a header as row 0, and any row r > 0 shows the item at index r - 1. For example,
     * arguments [A, B] give items [A, B, Other...], a count of 4, and rows header, A, B, Other....
     */
    private class ListAdapter extends ArrayAdapter {

        private String heading;
        private String subHeading;

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        public ListAdapter(Context context, List<SpinnerItem> items, String heading, String subHeading) {
            super(context, R.layout.list_item_dialog_icon, items.toArray(new SpinnerItem[items.size()]));
            this.heading = heading;
            this.subHeading = subHeading;


        }

        // One extra row for the header at position 0
        @Override
        public int getCount() {
            return items.size() + 1;
        }

        /**
         * Returns null for any position outside the wrapped array instead of throwing, so a caller
         * passing position 0 minus one, that is -1, gets null.
         */
        public SpinnerItem getItemAt(int position) {
            if (position >= super.getCount() || position < 0) {
                return null;
            }

            return (SpinnerItem) super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make the list hand header views back only for the header and item
            // views only for items, so each bind method can reuse convertView as it is.
            return (position == 0) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Context act = parent.getContext();
            return (type == 0) ? bindHeader(convertView, parent, act) : bindItem(convertView, parent, act, position);
        }

        private View bindHeader(View convertView, ViewGroup parent, Context context) {

            View view;

            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.onboarding_header, parent, false);
            } else {
                view = convertView;
            }

            TextView headingText = ButterKnife.findById(view, com.qualeno.app.R.id.heading_text);
            TextView subHeadingText = ButterKnife.findById(view, com.qualeno.app.R.id.sub_heading_text);

            headingText.setText(this.heading);
            subHeadingText.setText(this.subHeading);


            return view;
        }

        private View bindItem(View convertView, ViewGroup parent, Context context, int position) {
            View view;

            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.onboarding_list_item, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = ButterKnife.findById(view, android.R.id.text1);
            if (textView != null) {
                SpinnerItem item = getItemAt(position - 1);
                if (item != null) {
                    textView.setText(item.getName());
                }
            }

            return view;

        }


    }

    abstract public String getHeading();

    abstract public String getSubHeading();
}
