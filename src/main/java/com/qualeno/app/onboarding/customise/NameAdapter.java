/*
 * Backs a spinner of location or group entries, where an entry with a null id is the "new" row.
 * The closed spinner can show placeholder text on that row. In the dropdown only that row is
 * clickable, and a tap reports the spinner id and position to a weakly held listener. Entries
 * parcel themselves recursively with their children, and the comparator sorts them by name
 * ignoring case.
 */
package com.qualeno.app.onboarding.customise;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

public class NameAdapter
	extends ArrayAdapter<NameAdapter.Entry>
{
	/**
	 * Callback for a tap on the null-id row in the dropdown; spinnerId lets one listener tell
	 * several spinners apart.
	 */
	interface OnNewItemSelectedListener
	{
		void onNewItemSelected(int spinnerId, int position);
	}

	/**
	 * Held weakly so the adapter does not keep the listener alive; once it has been collected,
	 * taps on the new row are dropped.
	 */
	final WeakReference<OnNewItemSelectedListener> listenerRef;
	/**
	 * While null, the null-id row shows its own entry name like any other row.
	 */
	String placeholderText;
	final List<Entry> entries;
	final int spinnerId;

	public NameAdapter(final Context context, int spinnerId, final OnNewItemSelectedListener listener, List<Entry> entries)
	{
		// ArrayAdapter fills each row's text1 from Entry.toString(), which is the entry name.
		super(context, R.layout.list_item_onboard_spinner, android.R.id.text1, entries);
		this.spinnerId = spinnerId;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listenerRef = new WeakReference<>(listener);
		this.entries = entries;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View dropDownView = super.getDropDownView(position, convertView, parent);

		TextView textView = ButterKnife.findById(dropDownView, android.R.id.text1);
		// Views are recycled through convertView, so the other branch must clear a handler left
		// over from an earlier null-id row. With clickable set to false, the text view no longer
		// takes the tap, and the dropdown's own selection handles it.
		if (getItem(position).id == null)
		{
			// The position is stored as a tag so the single shared click listener knows which row
			// was tapped.
			textView.setTag(R.id.tag_position, Integer.valueOf(position));
			textView.setOnClickListener(itemClickListener);
		}
		else
		{
			textView.setOnClickListener(null);
			textView.setClickable(false);
		}

		return dropDownView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// The placeholder replaces the text only in the closed spinner view, never in the dropdown
		// rows.
		if (getItem(position).id == null && placeholderText != null)
			((TextView) ButterKnife.findById(view, android.R.id.text1)).setText(placeholderText);
		return view;
	}

	@Override
	public long getItemId(int position)
	{
		final Entry entry = getItem(position);
		// The null-id row maps to 0 and every other row to its LUID's long value; hasStableIds
		// below relies on these ids.
		return entry.id == null ? 0 : entry.id.toLong();
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	public final void setPlaceholderText(String s)
	{
		placeholderText = s;
		// Redraws the spinner so a visible closed view picks up the new placeholder.
		notifyDataSetChanged();
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final Object tag = view.getTag(R.id.tag_position);
			// A view without an Integer position tag is ignored.
			if (tag instanceof Integer)
			{
				int position = ((Integer) tag).intValue();

				OnNewItemSelectedListener listener = listenerRef.get();
				if (listener != null)
					listener.onNewItemSelected(spinnerId, position);
			}
		}
	};

	/**
	 * A location or group: its id (null for the "new" row), its name and, for a location, its
	 * groups. Written from its callers.
	 */
	public static final class Entry implements Parcelable
	{
		public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>()
		{
			public Entry createFromParcel(Parcel in)
			{
				String id = in.readString();
				// Reads in the same order writeToParcel writes: the id string (null for the new
				// row), the name, then the children, which are rebuilt recursively with this same
				// CREATOR.
				return new Entry(id == null ? null : new LUID(id), in.readString(), in.createTypedArrayList(CREATOR));
			}

			public Entry[] newArray(int size)
			{
				return new Entry[size];
			}
		};
		public final LUID id;
		public final String name;
		public final List<Entry> children;

		public Entry(LUID id, String name, List<Entry> children)
		{
			this.id = id;
			this.name = name;
			this.children = children;
		}

		@Override
		public String toString()
		{
			// ArrayAdapter uses this as the row text.
			return name;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(id == null ? null : id.toString());
			dest.writeString(name);
			dest.writeTypedList(children);
		}
	}

	/** Orders entries by name, ignoring case. */
	public static final class AlphabeticEntryComparator implements Comparator<Entry>
	{
		@Override
		public int compare(Entry a, Entry b)
		{
			// Both names must be non-null, since compareToIgnoreCase is called on a.name with
			// b.name as its argument.
			return a.name.compareToIgnoreCase(b.name);
		}
	}
}
