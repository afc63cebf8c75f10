package x1.oem.UI.ViewFlow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import x.technaxx.cam.R;

/**
 * The pages of the control bar. They are inflated with the given context, so their android:onClick
 * handlers reach the activity.
 */
public class DiffAdapter extends BaseAdapter
{
	private static final int[] PAGES = { R.layout.controlbar_page1, R.layout.controlbar_page2 };

	private final Context context;

	public DiffAdapter(Context context)
	{
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return PAGES.length;
	}

	@Override
	public Object getItem(int position)
	{
		return PAGES[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			return convertView;
		}
		return LayoutInflater.from(context).inflate(PAGES[position], parent, false);
	}
}
