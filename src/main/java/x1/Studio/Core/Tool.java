package x1.Studio.Core;

public class Tool
{
	/**
	 * What a camera can do, read from its id: type 1 asks for pan/tilt, type 2 for audio. No id
	 * has neither; the fixed HD cameras, whose ids start with KA or ka, have no pan/tilt.
	 */
	public static boolean initDevtype(int type, String id)
	{
		if (id == null || id.length() == 0)
		{
			return false;
		}
		switch (type)
		{
		case 1:
			return !(id.startsWith("KA") || id.startsWith("ka"));
		case 2:
			return true;
		default:
			return false;
		}
	}
}
