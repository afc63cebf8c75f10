package x1.Studio.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The preview picture of each camera, one PNG per id in the app's files.
 */
public class Thumbnail
{
	private final Context context;

	public Thumbnail(Context context)
	{
		this.context = context;
	}

	public static File fileOf(Context context, String id)
	{
		return new File(new File(context.getFilesDir(), "thumbnail"), id + ".png");
	}

	/**
	 * Replaces the camera's picture; the bitmap is only read.
	 */
	public void Set(String id, Bitmap bitmap) throws IOException
	{
		File file = fileOf(context, id);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally
		{
			out.close();
		}
	}
}
