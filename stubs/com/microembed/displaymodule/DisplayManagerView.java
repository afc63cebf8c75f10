/*
 * Stand-in for the display module's DisplayManagerView (native rendering that cannot be had
 * here): a View holding displayNum DisplayViews, the current one drawn alone when exclusive,
 * else all of them in a grid. A tap calls onTouchStart; a fling calls onSwipeOnDisplay with
 * 0 down, 1 up, 2 right or 3 left.
 */
package com.microembed.displaymodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DisplayManagerView extends View
{
	public interface OnDisplayManagerViewListener
	{
		void onSwipeOnDisplay(DisplayView display, int direction);

		void onTouchStart();

		void onSelectionChanged(DisplayView fromDisplay, DisplayView toDisplay);
	}

	private final List<DisplayView> displays = new ArrayList<DisplayView>();
	private int current;
	private boolean exclusive;
	private OnDisplayManagerViewListener listener;
	private final GestureDetector detector;

	public DisplayManagerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDisplayNum(1);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				if (listener != null)
				{
					listener.onTouchStart();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (listener != null)
				{
					int direction;
					if (Math.abs(velocityX) > Math.abs(velocityY))
					{
						direction = velocityX > 0 ? 2 : 3;
					} else
					{
						direction = velocityY > 0 ? 0 : 1;
					}
					listener.onSwipeOnDisplay(currentDisplay(), direction);
				}
				return true;
			}
		});
	}

	public void setDisplayNum(int num)
	{
		displays.clear();
		for (int i = 0; i < num; i++)
		{
			DisplayView display = new DisplayView();
			display.manager = this;
			displays.add(display);
		}
		current = 0;
		invalidate();
	}

	/**
	 * The grid follows the number of displays, so the layout code changes nothing here.
	 */
	public void setLayout(int layout)
	{
	}

	public void setExclusive(boolean exclusive)
	{
		this.exclusive = exclusive;
		invalidate();
	}

	public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener listener)
	{
		this.listener = listener;
	}

	public DisplayView currentDisplay()
	{
		return displays.get(current);
	}

	public DisplayView displayAtIndex(int index)
	{
		return displays.get(index);
	}

	public void onResume()
	{
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (exclusive)
		{
			currentDisplay().draw(canvas, new Rect(0, 0, getWidth(), getHeight()));
			return;
		}
		int columns = (int) Math.ceil(Math.sqrt(displays.size()));
		int rows = (displays.size() + columns - 1) / columns;
		int w = getWidth() / columns, h = getHeight() / rows;
		for (int i = 0; i < displays.size(); i++)
		{
			int x = (i % columns) * w, y = (i / columns) * h;
			displays.get(i).draw(canvas, new Rect(x, y, x + w, y + h));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}
}
