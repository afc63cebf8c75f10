package x.Studio.Kernel;

import java.io.File;

public class Global
{
	/**
	 * Makes the folder, with its parents, when it is missing.
	 */
	public static void CheckDir(String path)
	{
		File dir = new File(path);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
	}
}
