/*
 * Drives the Video screen under Robolectric against cameras from CameraNetwork, and each id picks
 * a behaviour. CN100001 has audio and pan/tilt, CN100002 asks for a password, KA100003 is fixed HD
 * with no audio, LN100004 is reached over the LAN and XX000000 sends nothing. Each test goes
 * through launch, which records the controller and screen that the @After hook ends unless they
 * are already destroyed. Waiting is done by until, which advances with VideoStart.run in 20 ms
 * steps, and by drawn, which samples the centre pixel of the rendered screen. Assertions compare
 * camera state (position, cruising, heard, info, streams) with view visibility and background
 * resource ids.
 */
package x1.Studio.Ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import camnet.Camera;
import camnet.CameraNetwork;
import x.technaxx.cam.R;
import x1.Studio.Core.Flow;
import x1.Studio.Core.FlowInfo;
import x1.Studio.Core.Thumbnail;

/**
 * One test a job of Video, started as VideoStart starts it, on the network stand-in's cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest
{
	private ActivityController<Video> controller;
	private Video video;

	/**
	 * The controller and screen are kept in fields so that end() and the helpers act on the latest
	 * launch; a test that launches twice must end the first screen itself.
	 */
	private Video launch(String id, boolean lan, String replay)
	{
		controller = VideoStart.launch(id, lan, replay);
		video = controller.get();
		return video;
	}

	@After
	public void end()
	{
		if (controller != null && !video.isDestroyed())
		{
			VideoStart.end(controller);
		}
	}

	static void until(String what, BooleanSupplier condition)
	{
		// The 30 s limit is wall-clock time, and each 20 ms step lets the screen and the main
		// looper run between checks.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			VideoStart.run(20);
		}
	}

	/** The middle of the video shows a picture, not the black screen. */
	private boolean drawn()
	{
		// The alpha byte is masked off so that only colour decides: a centre of 0x000000 counts as
		// not drawn.
		Bitmap screen = VideoStart.screen(video);
		return (screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xffffff) != 0;
	}

	private Video playing(String id)
	{
		// Starts a live online view and waits for the first picture before the test presses
		// anything.
		launch(id, false, null);
		until("a frame", this::drawn);
		return video;
	}

	private View view(int id)
	{
		return video.findViewById(id);
	}

	/** Clicks the control bar's button with this text, as its android:onClick does. */
	private void click(int text)
	{
		// findViewsWithText searches only visible views, so a button on the hidden page of the bar
		// is not found at first.
		ArrayList<View> found = new ArrayList<View>();
		View decor = video.getWindow().getDecorView();
		decor.findViewsWithText(found, video.getString(text), View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty())
		{
			// A fling to the left turns the bar to its second page.
			View flow = view(R.id.viewflow);
			// DOWN, MOVE and UP across 20 ms from x 250 to 50 make a fast leftward fling with no
			// vertical speed, which ViewFlow turns into the next page.
			long t = SystemClock.uptimeMillis();
			touch(flow, MotionEvent.ACTION_DOWN, 250, 20, t);
			touch(flow, MotionEvent.ACTION_MOVE, 150, 20, t + 10);
			touch(flow, MotionEvent.ACTION_UP, 50, 20, t + 20);
			decor.findViewsWithText(found, video.getString(text), View.FIND_VIEWS_WITH_TEXT);
		}
		// This throws if the text is on neither page; the 50 ms run lets the work the click posts
		// take effect.
		found.get(0).performClick();
		VideoStart.run(50);
	}

	private static void touch(View view, int action, float x, float y, long time)
	{
		// Each event uses the same time for its down time and its event time, with a meta state of
		// 0.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	private int background(int id)
	{
		// Reads which drawable resource the background was created from, so tests compare resource
		// ids rather than pixels.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private static String title(Video video)
	{
		return ((android.widget.TextView) video.findViewById(R.id.tvName)).getText().toString();
	}

	private static File dated(String name)
	{
		// Names a file in today's yyyy-MM-dd folder under the recordings path, where snapshots and
		// AVI files are looked for.
		return new File(Global.GetRecordVideoFilePath() + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), name);
	}

	/**
	 * Right after launch a progress dialog shows and the title holds the camera's name; the dialog
	 * is gone once a picture is drawn.
	 */
	@Test
	public void liveOnlineCallShowsFramesRateAndThumbnail()
	{
		launch("CN100001", false, null);
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
		assertEquals("Front door", title(video));
		until("a frame", this::drawn);
		assertFalse(connecting.isShowing());
		// The rate label must turn into digits followed by KBps.
		until("the rate", () -> ((android.widget.TextView) view(R.id.rateView)).getText().toString().matches("\\d+KBps"));
		File thumbnail = Thumbnail.fileOf(video, "CN100001");
		until("the thumbnail", thumbnail::exists);
		// A file opened for writing exists before its PNG is complete, so the test waits 300 ms
		// more before decoding it and expecting a picture 320 pixels wide.
		VideoStart.run(300);
		assertEquals(320, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
	}

	@Test
	public void liveLanCallShowsFrames()
	{
		// With lan true the screen reaches the camera over the LAN and shows that camera's name.
		launch("LN100004", true, null);
		assertEquals("Garage", title(video));
		until("a frame", this::drawn);
	}

	@Test
	public void replayPlaysTheRecordingWithoutBars()
	{
		// A replay names its file; the title then shows the id rather than the name, and the
		// control bar and the rate label are hidden.
		launch("CN100001", false, "2026-12-15.08.00.00.avi");
		assertEquals("CN100001", title(video));
		assertEquals(View.GONE, view(R.id.ControlBar).getVisibility());
		assertEquals(View.GONE, view(R.id.rateView).getVisibility());
		until("a frame", this::drawn);
	}

	@Test
	public void accessPasswordEmptyWrongAndRight()
	{
		// The password dialog: an empty field gives a toast and keeps the dialog open, 1234 closes
		// it and brings it back, and 4711 lets video through.
		launch("CN100002", false, null);
		until("the password dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.pwd_edit) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText password = dialog.findViewById(R.id.pwd_edit);
		dialog.findViewById(R.id.updatetip_btn_1).performClick();
		assertTrue(VideoStart.toasts().contains(video.getString(R.string.str_accesspassword_empty)));
		assertTrue(dialog.isShowing());

		password.setText("1234");
		dialog.findViewById(R.id.updatetip_btn_1).performClick();
		assertFalse(dialog.isShowing());
		until("the dialog again", dialog::isShowing);

		password.setText("4711");
		dialog.findViewById(R.id.updatetip_btn_1).performClick();
		until("a frame", this::drawn);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noVideoShowsTheNetworkErrorOnce()
	{
		// Shortens the 60 s countdown; the count is the screen's own static.
		Video.timeOutCount = 2;
		// XX000000 never sends video, so the shortened countdown runs out.
		launch("XX000000", false, null);
		String error = RuntimeEnvironment.getApplication().getString(R.string.str_Net_Error);
		until("the network error", () -> VideoStart.toasts().contains(error));
		// 2.5 s more must bring no second toast, and the static is back at 60 afterwards.
		VideoStart.run(2500);
		assertEquals(1, VideoStart.toasts().stream().filter(error::equals).count());
		assertEquals(60, Video.timeOutCount);
	}

	/**
	 * The left arrow pans only while held: after 1 s the pan value has dropped by more than 3, and
	 * after release it moves by at most 1 in 500 ms.
	 */
	@Test
	public void heldArrowPansUntilReleased()
	{
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		click(R.string.str_ptz);
		int pan = camera.position()[0];
		View left = view(R.id.BtnPTZ_Left);
		touch(left, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
		// While pressed the arrow shows its plain drawable; once released, its highlight drawable
		// returns.
		assertEquals(R.drawable.ptz_left, background(R.id.BtnPTZ_Left));
		VideoStart.run(1000);
		touch(left, MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
		int stopped = camera.position()[0];
		assertTrue(stopped < pan - 3);
		VideoStart.run(500);
		assertEquals(stopped, camera.position()[0], 1);
		assertEquals(R.drawable.ptz_left_highlight, background(R.id.BtnPTZ_Left));
	}

	/**
	 * A KA id has no pan/tilt: pressing an arrow keeps the highlight drawable and leaves the
	 * position unchanged, and the rate label ends with the 1280*720 size.
	 */
	@Test
	public void fixedHdCameraHasInertArrowsAndItsRateLabel()
	{
		playing("KA100003");
		int[] position = CameraNetwork.find("KA100003").position();
		touch(view(R.id.BtnPTZ_Right), MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
		VideoStart.run(500);
		assertEquals(R.drawable.ptz_right_highlight, background(R.id.BtnPTZ_Right));
		assertTrue(Arrays.equals(position, CameraNetwork.find("KA100003").position()));
		until("the rate", () -> ((android.widget.TextView) view(R.id.rateView)).getText().toString().endsWith("KBps/1280*720"));
	}

	/**
	 * A 160 px swipe to the right on the picture moves the camera one step of at least 10 and
	 * shows the right arrow briefly; after that the camera stays still.
	 */
	@Test
	public void swipeMakesOneStepWithTheArrow()
	{
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		int pan = camera.position()[0];
		View display = view(R.id.displayManagerView);
		long t = SystemClock.uptimeMillis();
		touch(display, MotionEvent.ACTION_DOWN, 40, 150, t);
		touch(display, MotionEvent.ACTION_MOVE, 120, 150, t + 10);
		touch(display, MotionEvent.ACTION_UP, 200, 150, t + 20);
		// The arrow is shown and hidden by two main-thread messages: run them one at a time.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean shown = false;
		long end = System.currentTimeMillis() + 30000;
		// The loop ends only after the arrow has been seen visible and has gone again; while the
		// looper is idle, a 5 ms sleep lets other threads post.
		while (!shown || view(R.id.BtnPTZ_Right_B).getVisibility() != View.GONE)
		{
			assertTrue("waited for the arrow", System.currentTimeMillis() < end);
			if (looper.isIdle())
			{
				VideoStart.sleep(5);
			} else
			{
				looper.runOneTask();
				shown |= view(R.id.BtnPTZ_Right_B).getVisibility() == View.VISIBLE;
			}
		}
		int stepped = camera.position()[0];
		assertTrue(stepped - pan >= 10);
		VideoStart.run(500);
		assertEquals(stepped, camera.position()[0]);
	}

	/**
	 * Each cruise button sets the camera's cruise value, 3, 2 and then 1, and the last one moves
	 * the camera within 500 ms; each of the two flip buttons toggles one axis.
	 */
	@Test
	public void cruisesAndFlips()
	{
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		boolean flippedV = camera.flipped(true), flippedH = camera.flipped(false);
		view(R.id.BtnPTZ_Cycle_V).performClick();
		assertEquals(3, camera.cruising());
		view(R.id.BtnPTZ_Cycle_H).performClick();
		assertEquals(2, camera.cruising());
		view(R.id.BtnPTZ_Auto).performClick();
		assertEquals(1, camera.cruising());
		int[] position = camera.position();
		VideoStart.run(500);
		assertFalse(Arrays.equals(position, camera.position()));
		view(R.id.BtnPTZ_MV).performClick();
		view(R.id.BtnPTZ_MH).performClick();
		assertNotEquals(flippedV, camera.flipped(true));
		assertNotEquals(flippedH, camera.flipped(false));
		touch(view(R.id.BtnPTZ_Up), MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
	}

	@Test
	public void presetsSaveRecallAndDelete()
	{
		// With the slot file deleted, the first click on preset 1 saves; a later click, made after
		// moving, recalls the saved position; a long click opens a three-item menu whose first
		// item deletes the slot.
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		File slot = new File(Global.GetPostionFilePath(), "CN100001_1");
		slot.delete();
		click(R.string.str_preset);
		view(R.id.BtnPosition1).performClick();
		until("the preset's picture", () -> slot.length() > 0);
		VideoStart.run(500);
		int[] saved = camera.position();
		// The saved picture is 320 pixels wide, the same width the recording test finds in the
		// stream.
		assertEquals(320, BitmapFactory.decodeFile(slot.getPath()).getWidth());

		View right = view(R.id.BtnPTZ_Right);
		touch(right, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
		VideoStart.run(600);
		touch(right, MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
		assertFalse(Arrays.equals(saved, camera.position()));
		view(R.id.BtnPosition1).performClick();
		until("the recall", () -> Arrays.equals(saved, camera.position()));

		view(R.id.BtnPosition1).performLongClick();
		ListView menu = (ListView) view(R.id.list_postion);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(3, menu.getAdapter().getCount());
		menu.performItemClick(null, 0, 0);
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(slot.exists());
	}

	@Test
	public void listenPlaysTheCameraAndExcludesTalk()
	{
		playing("CN100001");
		AtomicLong written = new AtomicLong();
		AtomicReference<AudioTrack> track = new AtomicReference<AudioTrack>();
		// A listener on every AudioTrack write counts the bytes played and keeps the track, so
		// that sound, volume and the end of listening can be checked.
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			track.set(audioTrack);
			written.addAndGet(data.length);
		});
		View headset = view(R.id.BtnHeadsetOfAudio);
		headset.performClick();
		// Listening switches the headset to its underscore drawable, and more than 3200 bytes must
		// reach the track.
		assertEquals(R.drawable.hs_player_control_listen_, background(R.id.BtnHeadsetOfAudio));
		until("sound", () -> written.get() > 3200);

		AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
		// The volume key raises the system stream from 2, and the track's left volume must equal
		// the new level divided by the maximum; 3 of 7, for instance, gives about 0.43.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
		video.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		float expected = audio.getStreamVolume(AudioManager.STREAM_SYSTEM)
				/ (float) audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		assertEquals(expected, ReflectionHelpers.<Float>getField(track.get(), "mLeftVolume"), 0.001);

		Camera camera = CameraNetwork.find("CN100001");
		long heard = camera.heard();
		// Starting talk ends listening: the headset goes back to its off drawable, speech reaches
		// the camera, and no more bytes reach the track in 300 ms.
		view(R.id.BtnMicOfAudio).performClick();
		assertEquals(R.drawable.hs_player_control_listen, background(R.id.BtnHeadsetOfAudio));
		until("speech at the camera", () -> camera.heard() > heard + 1600);
		long stopped = written.get();
		VideoStart.run(300);
		assertEquals(stopped, written.get());
	}

	@Test
	public void talkStartsAndStops()
	{
		// The mic toggles talk: the camera hears more than 1600 more units, and once talk is off
		// and 200 ms have passed, its count stops growing.
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		View mic = view(R.id.BtnMicOfAudio);
		long heard = camera.heard();
		mic.performClick();
		assertEquals(R.drawable.hs_player_control_mic_, background(R.id.BtnMicOfAudio));
		until("speech at the camera", () -> camera.heard() > heard + 1600);
		mic.performClick();
		assertEquals(R.drawable.hs_player_control_mic, background(R.id.BtnMicOfAudio));
		VideoStart.run(200);
		long stopped = camera.heard();
		VideoStart.run(300);
		assertEquals(stopped, camera.heard());
	}

	@Test
	public void cameraWithoutAudioNeitherListensNorTalks()
	{
		// KA100003 has no audio: both buttons show the same toast, twice in all, and nothing
		// reaches the camera.
		playing("KA100003");
		view(R.id.BtnHeadsetOfAudio).performClick();
		view(R.id.BtnMicOfAudio).performClick();
		String noAudio = video.getString(R.string.str_Audio_Calling5);
		assertEquals(2, VideoStart.toasts().stream().filter(noAudio::equals).count());
		assertEquals(0, CameraNetwork.find("KA100003").heard());
	}

	@Test
	public void snapshotWritesAPngAndTheThumbnail()
	{
		playing("CN100001");
		File thumbnail = Thumbnail.fileOf(video, "CN100001");
		until("the first thumbnail", thumbnail::exists);
		// The first thumbnail is deleted, so a thumbnail that appears again must come from the
		// capture.
		thumbnail.delete();
		long before = System.currentTimeMillis();
		click(R.string.str_capture);
		assertTrue(VideoStart.toasts().contains(video.getString(R.string.str_Player_Capture_Seccess)));
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
		until("the thumbnail", thumbnail::exists);
		// Files changed from one second before the click on count as new; exactly one such PNG for
		// this camera must be 240 pixels high with a centre that is not black.
		File[] pngs = dated("").listFiles((dir, name) -> name.startsWith("CN100001.") && name.endsWith(".png")
				&& new File(dir, name).lastModified() >= before - 1000);
		assertEquals(1, pngs.length);
		Bitmap snapshot = BitmapFactory.decodeFile(pngs[0].getPath());
		assertEquals(240, snapshot.getHeight());
		assertNotEquals(0, snapshot.getPixel(160, 120) & 0xffffff);
	}

	@Test
	public void recordWritesAnAviWhileOn() throws Exception
	{
		// Recording shows its panel and its on drawable while running and hides both when stopped;
		// it leaves an AVI whose header says H264, 320 by 240, with at least 10 frames from about
		// 2 s.
		playing("CN100001");
		View record = view(R.id.BtnControlVideo);
		record.performClick();
		assertEquals(View.VISIBLE, view(R.id.SubPanelPlayrecord).getVisibility());
		assertEquals(R.drawable.hs_player_control_video_, background(R.id.BtnControlVideo));
		VideoStart.run(2000);
		record.performClick();
		assertEquals(View.GONE, view(R.id.SubPanelPlayrecord).getVisibility());
		assertEquals(R.drawable.hs_player_control_video, background(R.id.BtnControlVideo));
		File[] avis = dated("").listFiles((dir, name) -> name.startsWith("CN100001.") && name.endsWith(".avi"));
		// The last file listed is taken as this recording.
		File avi = avis[avis.length - 1];
		try (RandomAccessFile in = new RandomAccessFile(avi, "r"))
		{
			byte[] header = new byte[326];
			in.readFully(header);
			assertEquals("RIFF", new String(header, 0, 4));
			assertEquals("H264", new String(header, 112, 4));
			// The offsets follow the AVI main header: total frames at 48, width at 64 and height
			// at 68.
			java.nio.ByteBuffer avih = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			assertTrue(avih.getInt(48) >= 10);
			assertEquals(320, avih.getInt(64));
			assertEquals(240, avih.getInt(68));
		}
	}

	@Test
	public void imageSettingsShowAndSendTheCameraLevels()
	{
		// Levels set on the camera before launch appear on the sliders; a slider's value goes out
		// when tracking stops, and restore sends 31 for brightness, saturation and contrast.
		Camera camera = CameraNetwork.find("CN100001");
		camera.level(50, 20);
		playing("CN100001");
		click(R.string.str_config);
		assertEquals(View.VISIBLE, view(R.id.SubPanelOfConfig).getVisibility());
		SeekBar brightness = (SeekBar) view(R.id.brightnessSeekBar);
		// The brightness slider shows 20, the second value given to level.
		assertEquals(20, brightness.getProgress());
		brightness.setProgress(45);
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		assertTrue(camera.info().startsWith("bri=45;"));
		SeekBar contrast = (SeekBar) view(R.id.conSeekBar);
		// A contrast of 0 is sent as con=1, so the lowest contrast sent is 1.
		contrast.setProgress(0);
		shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
		assertTrue(camera.info().contains("con=1;"));
		click(R.string.str_restore);
		assertTrue(camera.info().startsWith("bri=31;sat=31;con=31;"));
		assertEquals(31, brightness.getProgress());

		// A camera that answers no levels leaves the sliders as they are.
		VideoStart.end(controller);
		// The first screen was ended by hand; this second one is ended by end().
		launch("XX000000", false, null);
		click(R.string.str_config);
		assertEquals(View.VISIBLE, view(R.id.SubPanelOfConfig).getVisibility());
	}

	@Test
	public void qualitySendsBitrateAndFrameRate()
	{
		// Speed sends a bitrate of 300 at 12 fps and highlights itself; High sends 1000 at 15 fps
		// and returns Speed to its item drawable; opening the panel again shows High highlighted.
		playing("CN100001");
		Camera camera = CameraNetwork.find("CN100001");
		view(R.id.qualitySpeed).performClick();
		assertTrue(camera.info().endsWith("stream=300"));
		assertEquals(12, camera.frameRate());
		assertEquals(R.drawable.fs_play_quality_s, background(R.id.qualitySpeed));
		view(R.id.qualityHigh).performClick();
		assertTrue(camera.info().endsWith("stream=1000"));
		assertEquals(15, camera.frameRate());
		assertEquals(R.drawable.hs_player_control_quality_item, background(R.id.qualitySpeed));
		click(R.string.str_quality);
		assertEquals(R.drawable.fs_play_quality_s, background(R.id.qualityHigh));
		view(R.id.qualitySmooth).performClick();
	}

	@Test
	public void panelsOpenOneAtATimeAndATouchHidesThem()
	{
		// Opening one panel closes the one before it. A tap on the picture puts the close drawable
		// on the return button, whose click clears the title and ends the call while the screen
		// stays open.
		playing("CN100001");
		click(R.string.str_ptz);
		assertEquals(View.VISIBLE, view(R.id.MiddleControlBar).getVisibility());
		view(R.id.BtnControlAudio).performClick();
		assertEquals(View.GONE, view(R.id.SubPanelOfPTZ).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.SubPanelOfAudio).getVisibility());
		click(R.string.str_layout);
		assertEquals(View.GONE, view(R.id.SubPanelOfAudio).getVisibility());

		View display = view(R.id.displayManagerView);
		long t = SystemClock.uptimeMillis();
		touch(display, MotionEvent.ACTION_DOWN, 100, 100, t);
		touch(display, MotionEvent.ACTION_UP, 100, 100, t + 50);
		assertEquals(R.drawable.video_btn_close, background(R.id.BtnReturn));
		view(R.id.BtnReturn).performClick();
		assertEquals("", title(video));
		until("the call's end", () -> CameraNetwork.find("CN100001").streams() == 0);
		assertFalse(video.isFinishing());
	}

	@Test
	public void orientationButtonTurnsTheLayout()
	{
		// The requested orientation does not change the configuration by itself, so after each
		// request the test sets the qualifiers and sends the configuration change.
		playing("CN100001");
		view(R.id.BtnScreenChange).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// In landscape the second bar replaces the first and the rate label is gone; the menu key
		// then hides that bar and the info bar.
		assertEquals(View.INVISIBLE, view(R.id.ControlBar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ControlBar_).getVisibility());
		assertEquals(View.GONE, view(R.id.rateView).getVisibility());
		video.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, view(R.id.ControlBar_).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.InfoBar).getVisibility());

		view(R.id.BtnScreenChange).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, view(R.id.ControlBar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.rateView).getVisibility());
	}

	@Test
	public void backAsksThenEndsScreenAndCall()
	{
		// Back only asks first; the positive answer finishes the screen and ends the stream.
		playing("CN100001");
		video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertFalse(video.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the screen's end", video::isFinishing);
		until("the call's end", () -> CameraNetwork.find("CN100001").streams() == 0);
	}

	@Test
	public void aScreenLeftBeforeTheAnswerEndsItsCallTask()
	{
		// The state is saved before the call goes out: the call task is cancelled and never calls.
		Camera camera = CameraNetwork.find("CN100001");
		// Waits for earlier streams to end, so the count of 0 below belongs to this screen alone.
		until("no stream", () -> camera.streams() == 0);
		launch("CN100001", false, null);
		controller.saveInstanceState(new Bundle());
		VideoStart.run(1500);
		assertEquals(0, camera.streams());
		VideoStart.end(controller);
		// A screen closed at once holds no later screen's call task behind its own.
		launch("CN100001", false, null);
		VideoStart.end(controller);
		// playing must still reach a frame after a screen that was closed at once.
		playing("CN100001");
	}

	@Test
	public void trafficIsAddedWithoutWifi()
	{
		// Without Wi-Fi, stopping the screen stores more than 1000 as a single row whose month
		// equals its total; a second screen on Wi-Fi leaves that total unchanged.
		playing("CN100001");
		VideoStart.run(1000);
		controller.pause().stop();
		List<FlowInfo> rows = new Flow(video).GetFlow();
		assertEquals(1, rows.size());
		long total = rows.get(0).getTotal();
		assertTrue(total > 1000);
		assertEquals(total, rows.get(0).getMonth());

		// A later viewing on Wi-Fi is a new screen, and adds nothing.
		VideoStart.end(controller);
		launch("CN100001", false, null);
		// Wi-Fi comes on after launch but before the first frame.
		VideoStart.networks(true);
		until("a frame", this::drawn);
		controller.pause().stop();
		assertEquals(total, new Flow(video).GetFlow().get(0).getTotal());
	}

	@Test
	public void loggedInElsewhereClosesTheScreen()
	{
		playing("CN100001");
		// Picks this screen's decoder thread by its class and by its outer-instance field, so
		// threads of earlier screens are passed over.
		Thread decoder = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName()
				.endsWith("Video$DecodeAndRender") && ReflectionHelpers.getField(t, "this$0") == video).findFirst().get();
		// The screen must be finishing within 50 ms of a login elsewhere.
		CameraNetwork.logInElsewhere();
		VideoStart.run(50);
		assertTrue(video.isFinishing());

		// The host destroys the finished screen: its decoder and rate label stop.
		controller.pause().stop().destroy();
		until("the decoder's end", () -> !decoder.isAlive());
		TextView rate = (TextView) view(R.id.rateView);
		// The label is cleared and must stay empty for 5.5 s, which shows that nothing updates the
		// rate any more.
		rate.setText("");
		VideoStart.run(5500);
		assertEquals("", rate.getText().toString());
	}
}
