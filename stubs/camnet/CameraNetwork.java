/*
 * Stand-in for the camera network: the cloud and the LAN path to the cameras, which cannot be
 * had here. Its cameras are listed in cameras.txt beside this file; an id that the file lacks is
 * not on the network. The cloud side can also report that the account logged in elsewhere.
 */
package camnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraNetwork
{
	private static List<Camera> cameras;
	private static final List<Runnable> loginListeners = new CopyOnWriteArrayList<Runnable>();

	private static synchronized List<Camera> cameras()
	{
		if (cameras == null)
		{
			cameras = new ArrayList<Camera>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					CameraNetwork.class.getResourceAsStream("cameras.txt"), StandardCharsets.UTF_8)))
			{
				for (String line; (line = in.readLine()) != null;)
				{
					if (!line.startsWith("#") && line.trim().length() > 0)
					{
						String[] f = line.split("\\|", -1);
						cameras.add(new Camera(f[0].trim(), Integer.parseInt(f[1].trim()), f[2].trim(),
								f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim().equals("yes"),
								f[7].trim().split("\\s+")));
					}
				}
			} catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return cameras;
	}

	/**
	 * The camera with this id, online; null when the network lacks it.
	 */
	public static Camera find(String id)
	{
		for (Camera camera : cameras())
		{
			if (camera.id.equals(id))
			{
				return camera;
			}
		}
		return null;
	}

	/**
	 * The camera with this LAN handle; null when the LAN lacks it.
	 */
	public static Camera findLan(int hkid)
	{
		for (Camera camera : cameras())
		{
			if (camera.hkid == hkid)
			{
				return camera;
			}
		}
		return null;
	}

	public static void addLoginListener(Runnable listener)
	{
		loginListeners.add(listener);
	}

	public static void removeLoginListener(Runnable listener)
	{
		loginListeners.remove(listener);
	}

	/**
	 * The cloud reports that the account has logged in on another phone.
	 */
	public static void logInElsewhere()
	{
		for (Runnable listener : loginListeners)
		{
			listener.run();
		}
	}
}
