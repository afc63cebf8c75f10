package x1.Studio.Ali;

import android.os.Environment;

/**
 * The app's folders on external storage; each path ends in "/".
 */
public class Global extends x.Studio.Kernel.Global
{
	public static String root = Environment.getExternalStorageDirectory().getPath() + "/x1Studio/";

	/**
	 * When the last swipe step was sent, in ms.
	 */
	public static long ptzTime;

	public static String GetPostionFilePath()
	{
		return root + "Postion/";
	}

	public static String GetRecordVideoFilePath()
	{
		return root + "Record/";
	}
}
