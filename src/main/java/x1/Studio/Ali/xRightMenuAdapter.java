/*
 * Feeds a string list to a list view, one plain text row per string, reusing recycled rows.
 */
package x1.Studio.Ali;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A menu list with one row a string.
 */
public class xRightMenuAdapter extends BaseAdapter
{
	private final Context context;
	private final List<String> items;

	public xRightMenuAdapter(Context context, List<String> items)
	{
		this.context = context;
		// Kept by reference, not copied.
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position is the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Casting a recycled row is sound because every row made here is simple_list_item_1, whose
		// root is a TextView.
		TextView row = (TextView) convertView;
		if (row == null)
		{
			row = (TextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		row.setText(items.get(position));
		return row;
	}
}
