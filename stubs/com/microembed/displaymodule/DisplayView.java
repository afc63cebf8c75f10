/*
 * Stand-in for the display module's DisplayView (native rendering that cannot be had here): one
 * video picture of a DisplayManagerView, with the user data that the app attaches to it.
 */
package com.microembed.displaymodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class DisplayView
{
	DisplayManagerView manager;
	private Object userData;
	private Bitmap picture;
	private int[] colors;

	public Object userData()
	{
		return userData;
	}

	public void setUserData(Object data)
	{
		userData = data;
	}

	/**
	 * Takes an RGB frame, 3 bytes a pixel, from any thread and has the manager draw it.
	 */
	public void displayVideo(byte[] rgb, int width, int height, int flag)
	{
		synchronized (this)
		{
			if (picture == null || picture.getWidth() != width || picture.getHeight() != height)
			{
				picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				colors = new int[width * height];
			}
			for (int i = 0; i < colors.length && i * 3 + 2 < rgb.length; i++)
			{
				colors[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8
						| (rgb[i * 3 + 2] & 0xff);
			}
			picture.setPixels(colors, 0, width, 0, 0, width, height);
		}
		if (manager != null)
		{
			manager.postInvalidate();
		}
	}

	synchronized void draw(Canvas canvas, Rect where)
	{
		if (picture != null)
		{
			canvas.drawBitmap(picture, null, where, null);
		}
	}
}
