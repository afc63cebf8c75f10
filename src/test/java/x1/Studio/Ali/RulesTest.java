/*
 * Checks the rules Video builds on, each on its own: the queue's backlog limit and how the
 * screen's data callback drops packets, the traffic totals Flow keeps, device abilities from Tool,
 * the RGB to RGB565 conversion in the service's Capture, and the bytes AviRecord writes. Offsets
 * in the AVI test follow the RIFF AVI layout, where a 326-byte header comes before the movi data.
 */
package x1.Studio.Ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import x1.Studio.Core.AviRecord;
import x1.Studio.Core.Flow;
import x1.Studio.Core.FlowInfo;
import x1.Studio.Core.IServiceCall;
import x1.Studio.Core.IVideoServiceCallback;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.QueueOfVideoByte;
import x1.Studio.Core.Tool;

/**
 * The rules that Video's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * MAX_BACKLOG packets, 50, are still within bounds; the 51st makes adjust() true.
	 */
	@Test
	public void backlogPastTheDecoderDropsTheQueueUntilTheNextKeyFrame() throws Exception
	{
		QueueOfVideoByte queue = new QueueOfVideoByte();
		for (int i = 0; i < QueueOfVideoByte.MAX_BACKLOG; i++)
		{
			queue.add(new byte[1]);
		}
		assertFalse(queue.adjust());
		queue.add(new byte[1]);
		assertTrue(queue.adjust());

		// A screen whose camera is not on the network, with no decoder draining its queue.
		ActivityController<Video> controller = VideoStart.launch("XX000000", false, null);
		Video video = controller.get();
		VideoStart.run(1500);
		// The flag is forced on by reflection, and the callback and queue are read from the
		// screen's private fields the same way.
		ReflectionHelpers.setField(video, "VideoInited", true);
		IVideoServiceCallback callback = ReflectionHelpers.getField(video, "CallbackForVideo");
		QueueOfVideoByte videoQueue = ReflectionHelpers.getField(video, "VideoQueue");
		// A first packet with 1 as its sixth argument is not queued while no packet marked 2 has
		// come; the next packet, marked 2, is queued and starts the flow.
		callback.GetDataCallback("c", 1, new byte[1], 4, 3, 1, 0, 0);
		assertTrue(videoQueue.isEmpty());
		callback.GetDataCallback("c", 1, new byte[1], 4, 3, 2, 0, 0);
		// With the packet marked 2, 1 + 50 = 51 packets now wait, one past MAX_BACKLOG, and the
		// queue still holds them.
		for (int i = 0; i < QueueOfVideoByte.MAX_BACKLOG; i++)
		{
			callback.GetDataCallback("c", 1, new byte[1], 4, 3, 1, 0, 0);
		}
		assertFalse(videoQueue.isEmpty());
		// The next packet finds the backlog over the limit and the whole queue is cleared; packets
		// marked 1 then stay out until one marked 2 arrives.
		callback.GetDataCallback("c", 1, new byte[1], 4, 3, 1, 0, 0);
		assertTrue(videoQueue.isEmpty());
		callback.GetDataCallback("c", 1, new byte[1], 4, 3, 1, 0, 0);
		assertTrue(videoQueue.isEmpty());
		callback.GetDataCallback("c", 1, new byte[1], 4, 3, 2, 0, 0);
		assertFalse(videoQueue.isEmpty());
		VideoStart.end(controller);
	}

	/**
	 * Each Flow saved through updateTotal adds its first value to the one stored row: 100 then 50
	 * give a total and a month of 150 while the third value stays 5.
	 */
	@Test
	public void trafficAddsToTheTotalAndRestartsTheMonth()
	{
		Flow flow = new Flow(RuntimeEnvironment.getApplication());
		new Flow(RuntimeEnvironment.getApplication(), 100, 100, 5).updateTotal(0);
		new Flow(RuntimeEnvironment.getApplication(), 50, 150, 5).updateTotal(1);
		List<FlowInfo> rows = flow.GetFlow();
		assertEquals(1, rows.size());
		assertEquals(150, rows.get(0).getTotal());
		assertEquals(150, rows.get(0).getMonth());
		// The third value changes to 6, so the month restarts at 30 while the total grows to 150 +
		// 30 = 180.
		new Flow(RuntimeEnvironment.getApplication(), 30, 180, 6).updateTotal(1);
		assertEquals(180, flow.GetFlow().get(0).getTotal());
		assertEquals(30, flow.GetFlow().get(0).getMonth());
	}

	/**
	 * Type 1 fails for ids that start with KA or ka, type 2 holds for any non-empty id, and a null
	 * id fails both.
	 */
	@Test
	public void deviceTypeComesFromTheId()
	{
		assertFalse(Tool.initDevtype(1, null));
		assertFalse(Tool.initDevtype(2, null));
		assertFalse(Tool.initDevtype(1, "KA100003"));
		assertFalse(Tool.initDevtype(1, "ka100003"));
		assertTrue(Tool.initDevtype(2, "KA100003"));
		assertTrue(Tool.initDevtype(1, "CN100001"));
	}

	@Test
	public void captureTurnsRgbIntoRgb565AsBitmapsReadIt()
	{
		// Capture is reached through the interface that the service's onBind returns, with no
		// screen running.
		IServiceCall service = (IServiceCall) Robolectric.buildService(OnlineService.class).create().get()
				.onBind(new Intent());
		// Four pixels of three bytes each, red, green, blue and white, form a 2 by 2 picture; out
		// is longer than the 8 bytes RGB565 needs.
		byte[] rgb = { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
		byte[] out = new byte[rgb.length];
		service.Capture(rgb, out, 2, 2);
		// Red is 0xF800 in RGB565, stored low byte first as 0x00 then 0xF8, the order that
		// copyPixelsFromBuffer reads back.
		assertEquals((byte) 0x00, out[0]);
		assertEquals((byte) 0xF8, out[1]);
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out));
		assertEquals(Color.RED, bitmap.getPixel(0, 0));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 0));
		assertEquals(Color.BLUE, bitmap.getPixel(0, 1));
		assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
	}

	@Test
	public void aviHoldsHeaderCountsChunksAndIndex() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.avi");
		// Type 0 with true gives an H264 header with an audio stream; type 1 with false, further
		// down, gives MJPG with a single stream.
		AviRecord avi = new AviRecord(file, 0, 15, 320, 240, true);
		// Only the first 7 of the 8 bytes are written; the odd-sized chunk is padded to 8, as RIFF
		// requires.
		avi.video(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 0 }, 7);
		avi.video(new byte[] { 0, 0, 0, 1, 0x41, 9 }, 6);
		avi.audio(new byte[160]);
		avi.close();
		// A frame written after close is ignored: each count below still reads 2.
		avi.video(new byte[] { 0, 0, 0, 1, 0x41, 9 }, 6);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length less its 8-byte header; 48 holds the main header's
		// total frames, 56 its stream count and 140 the video stream's length.
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals(2, b.getInt(48));
		assertEquals(2, b.getInt(56));
		assertEquals(2, b.getInt(140));
		assertEquals("auds", fourcc(b, 232));
		// The audio stream's length at 264 equals the 160 bytes of its one chunk.
		assertEquals(160, b.getInt(264));
		assertEquals("movi", fourcc(b, 322));
		// The movi list size is 4 for its fourcc, then 8 + 8 for the padded 7-byte frame, 8 + 6
		// for the second frame and 8 + 160 for the audio, 202 in all.
		assertEquals(4 + 8 + 8 + 8 + 6 + 8 + 160, b.getInt(318));
		// The idx1 chunk follows the 198 bytes of chunks that start at 326, so it sits at 524.
		int chunks = 326 + 8 + 8 + 8 + 6 + 8 + 160;
		assertEquals("idx1", fourcc(b, chunks));
		// Three index entries of 16 bytes make 48. The first, the 0x67 frame, is flagged 0x10 as a
		// key frame and the second, 0x41, is not; offsets count from the movi fourcc, so the first
		// chunk is at 4.
		assertEquals(48, b.getInt(chunks + 4));
		assertEquals(0x10, b.getInt(chunks + 12));
		assertEquals(0, b.getInt(chunks + 28));
		assertEquals(4, b.getInt(chunks + 8 + 8));
		// The third entry begins 8 + 32 bytes into the index and names the audio chunk 01wb.
		assertEquals("01wb", fourcc(b, chunks + 8 + 32));

		AviRecord mjpeg = new AviRecord(file, 1, 15, 640, 480, false);
		mjpeg.video(new byte[] { 1, 2 }, 2);
		mjpeg.close();
		b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("MJPG", fourcc(b, 112));
		// Without audio, a JUNK chunk at 212 takes the audio stream's place, so the movi data
		// still starts at 326. Its single 10-byte chunk puts the index entry's flags at 348, and
		// that MJPEG frame is flagged as a key frame although its bytes are no H264 unit.
		assertEquals("JUNK", fourcc(b, 212));
		assertEquals(1, b.getInt(56));
		assertEquals(0x10, b.getInt(326 + 10 + 12));
	}

	/**
	 * Reads four bytes as text in the platform charset, which is enough for ASCII fourccs.
	 */
	private static String fourcc(ByteBuffer b, int at)
	{
		return new String(b.array(), at, 4);
	}
}
