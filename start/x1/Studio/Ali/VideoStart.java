package x1.Studio.Ali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camnet.Camera;
import camnet.CameraNetwork;
import x.technaxx.cam.R;
import x1.Studio.Core.Terminal;
import x1.Studio.Core.TerminalLan;

/**
 * The start: does the host's and the device list's part under Robolectric. It hands Video a
 * camera of the network stand-in as the device list would, runs the screen for a while, draws it
 * into target/video-start.png and prints what it showed.
 *
 * mvn -q test -Dtest=VideoStart -Dcamera=CN100001 [-Dlan=true] [-Dreplay=FILE] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStart
{
	/**
	 * Starts Video on the camera with this id, on the LAN or online, live or replaying a file of
	 * its SD card. An id that the network lacks is handed over all the same.
	 */
	public static ActivityController<Video> launch(String id, boolean lan, String replayFile)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		networks(false);
		// The phone's microphone: silence, 20 ms of it a read, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				sleep(size / 16);
				Arrays.fill(data, offset, offset + size, (byte) 0);
				return size;
			}
		});
		Camera camera = CameraNetwork.find(id);
		String name = camera != null ? camera.name : id;
		String type = camera != null ? camera.videoType : "H264";
		String audio = camera != null ? camera.audioType : "";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Video.class)
				.putExtra("NetType", !lan)
				.putExtra("isReplay", replayFile != null)
				.putExtra("filename", replayFile)
				.putExtra("viewer@mail.example", lan
						? new TerminalLan(id, name, camera != null ? camera.hkid : 0, type, audio, 0)
						: new Terminal(id, name, type, audio, 0));
		ActivityController<Video> controller = Robolectric.buildActivity(Video.class, intent).create();
		// The binding completes while the call task waits for it, as on a phone.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.start().postCreate(null).resume().visible();
	}

	/**
	 * The phone's networks: mobile data, and Wi-Fi connected or not.
	 */
	public static void networks(boolean wifi)
	{
		ShadowConnectivityManager networks = shadowOf((ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
	}

	private static NetworkInfo network(int type, String name, boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
				: DetailedState.DISCONNECTED, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/**
	 * Keeps the main looper running for this long, in real time.
	 */
	public static void run(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(10);
		}
	}

	/**
	 * The screen as the user sees it.
	 */
	public static Bitmap screen(Activity activity)
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Ends the call and the screen.
	 */
	public static void end(ActivityController<Video> controller)
	{
		controller.pause().stop().destroy();
		// The last client has gone: the host unbinds the service, which ends its calls.
		run(100);
		controller.get().closeVideo();
	}

	/**
	 * The texts of the toasts shown so far.
	 */
	public static List<String> toasts()
	{
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
		{
			texts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
		}
		return texts;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void start() throws Exception
	{
		String id = System.getProperty("camera", "CN100001");
		ActivityController<Video> controller = launch(id, Boolean.getBoolean("lan"),
				System.getProperty("replay"));
		Video video = controller.get();
		run(Integer.getInteger("seconds", 8) * 1000L);
		File png = new File("target/video-start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			screen(video).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:  " + png.getAbsolutePath());
		System.out.println("title:   " + ((TextView) video.findViewById(R.id.tvName)).getText());
		System.out.println("rate:    " + ((TextView) video.findViewById(R.id.rateView)).getText());
		for (String toast : toasts())
		{
			System.out.println("toast:   " + toast);
		}
		Camera camera = id.matches("\\d+") ? CameraNetwork.findLan(Integer.parseInt(id)) : CameraNetwork.find(id);
		if (camera != null)
		{
			System.out.println("camera:  " + camera.info() + ";pan,tilt=" + Arrays.toString(camera.position())
					+ ";streams=" + camera.streams() + ";heard=" + camera.heard());
		}
		end(controller);
	}
}
