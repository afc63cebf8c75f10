package x1.oem.UI.ViewFlow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time; a horizontal fling turns to the next or the previous.
 * Every page stays attached, so the activity finds each page's views.
 */
public class ViewFlow extends FrameLayout
{
	private int current;
	private final GestureDetector detector;

	public ViewFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (Math.abs(velocityX) <= Math.abs(velocityY))
				{
					return false;
				}
				setSelection(current + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void setAdapter(Adapter adapter)
	{
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			addView(adapter.getView(i, null, this));
		}
		current = 0;
		setSelection(0);
	}

	public void setSelection(int position)
	{
		if (position < 0 || position >= getChildCount())
		{
			return;
		}
		current = position;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return detector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		detector.onTouchEvent(ev);
		return true;
	}
}
