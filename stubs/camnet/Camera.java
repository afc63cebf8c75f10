/*
 * Stand-in for a network camera, a device that cannot be had here. A called camera streams a
 * generated picture that moves, shifted by its pan/tilt position and mirrored by its flips,
 * encoded to H.264 Annex B by JCodec, one frame a packet, with a key frame every second. It
 * pans and tilts, cruises, flips, keeps presets and image levels, replays its SD recordings
 * as short generated clips, sends a G.711 tone while listened to and counts what it is told.
 */
package camnet;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import x1.Studio.Core.G711;

public class Camera
{
	public interface VideoSink
	{
		void packet(byte[] data, int encode, int resolution, int iframe, int time);
	}

	public interface AudioSink
	{
		void audio(byte[] alaw);
	}

	/** Pixels that one pan/tilt step shifts the picture by, and the steps each way. */
	static final int STEP = 4, PAN_LIMIT = 60, TILT_LIMIT = 30;
	/** Length of an SD recording's clip. */
	static final int CLIP_SECONDS = 3;

	public final String id, name, videoType, audioType, password;
	public final int hkid;
	public final boolean panTilt;
	private final List<String> recordings;

	private int pan, tilt, direction, cruise, cruiseX = 1, cruiseY = 1;
	private boolean flipV, flipH;
	private final int[][] presets = new int[17][];
	private int brightness = 31, saturation = 31, contrast = 31, bitrate = 700, frameRate = 15;
	private long heard;
	private int streams;

	Camera(String id, int hkid, String name, String videoType, String audioType, String password,
			boolean panTilt, String[] recordings)
	{
		this.id = id;
		this.hkid = hkid;
		this.name = name;
		this.videoType = videoType;
		this.audioType = audioType;
		this.password = password;
		this.panTilt = panTilt;
		this.recordings = Arrays.asList(recordings);
	}

	/**
	 * 0 when the call is let in, 3 when the camera has an access password and it was not given.
	 */
	public synchronized int call(String password)
	{
		return this.password.isEmpty() || this.password.equals(password) ? 0 : 3;
	}

	/**
	 * Live video: stream type 1 is the main stream (640x480, Resolution 5), else the sub stream
	 * (320x240, Resolution 3).
	 */
	public Stream stream(int streamType, VideoSink sink)
	{
		Stream stream = streamType == 1 ? new VideoStream(640, 480, 5, -1, sink)
				: new VideoStream(320, 240, 3, -1, sink);
		stream.start();
		return stream;
	}

	/**
	 * A recording on the SD card as a clip of a few seconds; null when the card lacks it.
	 */
	public Stream replay(String file, VideoSink sink)
	{
		if (file == null || !recordings.contains(file))
		{
			return null;
		}
		Stream stream = new VideoStream(320, 240, 3, CLIP_SECONDS * frameRate, sink);
		stream.start();
		return stream;
	}

	/**
	 * Direction 1-4 (left, right, up, down) moves a step each frame until direction 0.
	 */
	public synchronized int move(int direction)
	{
		if (!panTilt || direction < 0 || direction > 4)
		{
			return -1;
		}
		this.direction = direction;
		cruise = 0;
		return 0;
	}

	/**
	 * Cruise by itself: 1 both axes, 2 horizontally, 3 vertically, until a move.
	 */
	public synchronized int cruise(int axes)
	{
		if (!panTilt)
		{
			return -1;
		}
		cruise = axes;
		direction = 0;
		return 0;
	}

	public synchronized int flip(boolean vertical)
	{
		if (vertical)
		{
			flipV = !flipV;
		} else
		{
			flipH = !flipH;
		}
		return 0;
	}

	/**
	 * Presets 1-16: store the position, or recall it.
	 */
	public synchronized int preset(int number, boolean recall)
	{
		if (!panTilt || number < 1 || number > 16 || recall && presets[number] == null)
		{
			return -1;
		}
		if (recall)
		{
			pan = presets[number][0];
			tilt = presets[number][1];
			direction = 0;
			cruise = 0;
		} else
		{
			presets[number] = new int[] { pan, tilt };
		}
		return 0;
	}

	/**
	 * Level 50 brightness, 52 contrast, 53 saturation; 1 when set.
	 */
	public synchronized int level(int code, int value)
	{
		if (code == 50)
		{
			brightness = value;
		} else if (code == 52)
		{
			contrast = value;
		} else if (code == 53)
		{
			saturation = value;
		} else
		{
			return 0;
		}
		return 1;
	}

	public synchronized int resolution(int bitrate, int frameRate)
	{
		if (bitrate <= 0 || frameRate <= 0)
		{
			return -1;
		}
		this.bitrate = bitrate;
		this.frameRate = frameRate;
		return 0;
	}

	public synchronized String info()
	{
		return "bri=" + brightness + ";sat=" + saturation + ";con=" + contrast + ";stream=" + bitrate;
	}

	public synchronized int[] position()
	{
		return new int[] { pan, tilt };
	}

	public synchronized boolean flipped(boolean vertical)
	{
		return vertical ? flipV : flipH;
	}

	public synchronized int cruising()
	{
		return cruise;
	}

	public synchronized int frameRate()
	{
		return frameRate;
	}

	/** The video streams that the camera sends now. */
	public synchronized int streams()
	{
		return streams;
	}

	/**
	 * A tone in G.711 A-law, 20 ms a packet; null for a camera without audio.
	 */
	public Stream listen(final AudioSink sink)
	{
		if (audioType.isEmpty())
		{
			return null;
		}
		Stream stream = new Stream()
		{
			int sample;

			@Override
			boolean step()
			{
				byte[] alaw = new byte[160];
				for (int i = 0; i < alaw.length; i++, sample++)
				{
					alaw[i] = G711.encode((int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000)));
				}
				synchronized (this)
				{
					if (running())
					{
						sink.audio(alaw);
					}
				}
				return pause(20);
			}
		};
		stream.start();
		return stream;
	}

	/**
	 * Whether the camera takes speech: only a camera with audio.
	 */
	public boolean talk()
	{
		return !audioType.isEmpty();
	}

	public synchronized void hear(byte[] alaw)
	{
		heard += alaw.length;
	}

	/** The G.711 bytes that the camera was told. */
	public synchronized long heard()
	{
		return heard;
	}

	private synchronized void tick()
	{
		if (direction == 1 || direction == 2)
		{
			pan += direction == 1 ? -1 : 1;
		} else if (direction == 3 || direction == 4)
		{
			tilt += direction == 3 ? -1 : 1;
		}
		if (cruise == 1 || cruise == 2)
		{
			cruiseX = Math.abs(pan + cruiseX) > PAN_LIMIT ? -cruiseX : cruiseX;
			pan += cruiseX;
		}
		if (cruise == 1 || cruise == 3)
		{
			cruiseY = Math.abs(tilt + cruiseY) > TILT_LIMIT ? -cruiseY : cruiseY;
			tilt += cruiseY;
		}
		pan = Math.max(-PAN_LIMIT, Math.min(PAN_LIMIT, pan));
		tilt = Math.max(-TILT_LIMIT, Math.min(TILT_LIMIT, tilt));
	}

	/**
	 * A checkerboard in the camera's world with a moving bright bar, coloured by position.
	 */
	private void paint(Picture picture, int frame)
	{
		int width = picture.getWidth(), height = picture.getHeight(), px, py;
		boolean fv, fh;
		synchronized (this)
		{
			px = pan * STEP;
			py = tilt * STEP;
			fv = flipV;
			fh = flipH;
		}
		byte[] luma = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
		for (int y = 0; y < height; y++)
		{
			int sy = (fv ? height - 1 - y : y) + py;
			for (int x = 0; x < width; x++)
			{
				int sx = (fh ? width - 1 - x : x) + px;
				int value = Math.floorMod(sx - frame * 4, 80) < 8 ? 235
						: ((Math.floorDiv(sx, 40) + Math.floorDiv(sy, 40)) & 1) == 0 ? 170 : 70;
				luma[y * width + x] = (byte) (value - 128);
				if ((x & 1) == 0 && (y & 1) == 0)
				{
					int c = (y / 2) * (width / 2) + x / 2;
					u[c] = (byte) (Math.floorMod(sx / 2, 128) - 64);
					v[c] = (byte) (Math.floorMod(sy / 2, 128) - 64);
				}
			}
		}
	}

	/**
	 * A thread that repeats its step until it is ended or the step says it is done.
	 */
	public abstract static class Stream extends Thread
	{
		private boolean running = true;

		/**
		 * Once this returns, the stream hands on nothing more.
		 */
		public synchronized void end()
		{
			running = false;
		}

		synchronized boolean running()
		{
			return running;
		}

		abstract boolean step();

		boolean pause(int ms)
		{
			try
			{
				Thread.sleep(ms);
			} catch (InterruptedException e)
			{
				return false;
			}
			return true;
		}

		@Override
		public void run()
		{
			while (running() && step())
			{
			}
		}
	}

	private class VideoStream extends Stream
	{
		private final int width, height, resolution, frames;
		private final VideoSink sink;
		private final H264FixedRateControl rate;
		private final H264Encoder encoder;
		private final Picture picture;
		private final ByteBuffer out;
		private final long start = System.currentTimeMillis();
		private long next = start;
		private int frame;

		VideoStream(int width, int height, int resolution, int frames, VideoSink sink)
		{
			this.width = width;
			this.height = height;
			this.resolution = resolution;
			this.frames = frames;
			this.sink = sink;
			picture = Picture.create(width, height, ColorSpace.YUV420J);
			out = ByteBuffer.allocate(width * height * 3);
			rate = new H264FixedRateControl(bitsPerMb());
			encoder = new H264Encoder(rate);
		}

		@Override
		public void run()
		{
			synchronized (Camera.this)
			{
				streams++;
			}
			try
			{
				super.run();
			} finally
			{
				synchronized (Camera.this)
				{
					streams--;
				}
			}
		}

		private int bitsPerMb()
		{
			return bitrate * 1000 / frameRate / (width * height / 256);
		}

		@Override
		boolean step()
		{
			if (frame == frames)
			{
				return false;
			}
			int fps;
			synchronized (Camera.this)
			{
				tick();
				fps = frameRate;
				rate.setRate(bitsPerMb());
				encoder.setKeyInterval(fps);
			}
			paint(picture, frame++);
			out.clear();
			EncodedFrame encoded = encoder.encodeFrame(picture, out);
			ByteBuffer data = encoded.getData();
			byte[] packet = new byte[data.remaining()];
			data.get(packet);
			synchronized (this)
			{
				if (running())
				{
					sink.packet(packet, 4, resolution, encoded.isKeyFrame() ? 2 : 1,
							(int) (System.currentTimeMillis() - start));
				}
			}
			next += 1000 / fps;
			return pause((int) Math.max(0, next - System.currentTimeMillis()));
		}
	}
}
