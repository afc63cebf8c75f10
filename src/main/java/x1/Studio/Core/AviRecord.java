/*
 * Builds the file in one pass. The constructor writes a fixed-size header, video and audio append
 * chunks at the end of the file while their idx1 entries collect in memory, and close appends the
 * index and rewrites the header over the first bytes with the final counts and sizes. Because the
 * header size never changes, the rewrite never moves a chunk. Calls to video or audio after close
 * do nothing, and the methods share one lock.
 */
package x1.Studio.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An AVI (RIFF) file with one video stream (H.264 or MJPEG) and, where asked, one G.711 A-law
 * stream. The header is written again with the counts when the file is closed.
 */
public class AviRecord
{
	/**
	 * 326 bytes: RIFF, hdrl and avih, the video strl, room for the audio strl, and the movi list
	 * header. Without audio that room is a JUNK chunk, so the size stays the same.
	 */
	private static final int HEADER_SIZE = 12 + 12 + 64 + 12 + 64 + 48 + 12 + 64 + 26 + 12;

	private final RandomAccessFile file;
	private final boolean mjpeg, audio;
	private final int frameRate, width, height;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames, maxChunk;
	private long audioBytes, moviBytes;
	private boolean closed;

	/**
	 * videoType 1 is MJPEG, 0 H.264.
	 */
	public AviRecord(File path, int videoType, int frameRate, int width, int height, boolean audio)
			throws IOException
	{
		this.mjpeg = videoType == 1;
		this.audio = audio;
		this.frameRate = frameRate;
		this.width = width;
		this.height = height;
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(header());
	}

	public synchronized void video(byte[] data, int size)
	{
		if (closed)
		{
			return;
		}
		frames++;
		// Every MJPEG frame is a key frame; an H.264 frame is one only when isKeyFrame finds one.
		chunk("00dc", data, size, mjpeg || isKeyFrame(data, size));
	}

	public synchronized void audio(byte[] alaw)
	{
		if (audio && !closed)
		{
			audioBytes += alaw.length;
			chunk("01wb", alaw, alaw.length, true);
		}
	}

	public synchronized void close() throws IOException
	{
		closed = true;
		byte[] entries = index.toByteArray();
		file.seek(file.length());
		file.write(le(8).put(fourcc("idx1")).putInt(entries.length).array());
		file.write(entries);
		file.seek(0);
		file.write(header());
		file.close();
	}

	/**
	 * An H.264 access unit that starts with a sequence parameter set or an IDR slice.
	 */
	private static boolean isKeyFrame(byte[] data, int size)
	{
		// Looks for a 00 00 01 start code and reads the NAL type from the next byte: 00 00 01 67
		// gives type 7 (SPS), and 65 gives 5 (IDR).
		for (int i = 2; i < size - 1; i++)
		{
			if (data[i] == 1 && data[i - 1] == 0 && data[i - 2] == 0)
			{
				int type = data[i + 1] & 0x1f;
				if (type == 5 || type == 7)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void chunk(String id, byte[] data, int size, boolean key)
	{
		try
		{
			long at = file.length();
			file.seek(at);
			file.write(le(8).put(fourcc(id)).putInt(size).array());
			file.write(data, 0, size);
			// Chunks are word-aligned: an odd size gets a pad byte that the chunk size leaves out
			// but moviBytes counts.
			if ((size & 1) == 1)
			{
				file.write(0);
			}
			// Offsets count from the movi tag at byte 322, so the first chunk, at 326, has offset
			// 4; flag 0x10 marks a key frame.
			index.write(le(16).put(fourcc(id)).putInt(key ? 0x10 : 0)
					.putInt((int) (at - (HEADER_SIZE - 4))).putInt(size).array());
			maxChunk = Math.max(maxChunk, size);
			moviBytes += 8 + size + (size & 1);
		} catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private byte[] header() throws IOException
	{
		ByteBuffer b = le(HEADER_SIZE);
		// The file is still empty when the constructor calls this, so the placeholder sizes come
		// from HEADER_SIZE alone.
		b.put(fourcc("RIFF")).putInt((int) Math.max(file.length(), HEADER_SIZE) - 8).put(fourcc("AVI "));
		// hdrl holds everything before the movi list except RIFF's 12 bytes: 294 bytes with audio
		// and 192 without, with the JUNK chunk then following it.
		b.put(fourcc("LIST")).putInt(HEADER_SIZE - 12 - 12 - 8 - (audio ? 0 : 12 + 64 + 26)).put(fourcc("hdrl"));
		// 40000 µs a frame at 25 fps, so frameRate must not be 0; flag 0x10 says an index exists.
		b.put(fourcc("avih")).putInt(56).putInt(1000000 / frameRate).putInt(0).putInt(0).putInt(0x10)
				.putInt(frames).putInt(0).putInt(audio ? 2 : 1).putInt(maxChunk).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(4 + 64 + 48).put(fourcc("strl"));
		b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc(mjpeg ? "MJPG" : "H264")).putInt(0)
				.putInt(0).putInt(0).putInt(1).putInt(frameRate).putInt(0).putInt(frames).putInt(maxChunk)
				.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width)
				.putShort((short) height);
		b.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 24).put(fourcc(mjpeg ? "MJPG" : "H264")).putInt(width * height * 3)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		if (audio)
		{
			b.put(fourcc("LIST")).putInt(4 + 64 + 26).put(fourcc("strl"));
			b.put(fourcc("strh")).putInt(56).put(fourcc("auds")).putInt(0).putInt(0).putInt(0).putInt(0)
					.putInt(1).putInt(8000).putInt(0).putInt((int) audioBytes).putInt(8000).putInt(-1)
					.putInt(1).putLong(0);
			// Format tag 6 is A-law: one channel, 8000 samples and 8000 bytes a second, one byte a
			// sample.
			b.put(fourcc("strf")).putInt(18).putShort((short) 6).putShort((short) 1).putInt(8000)
					.putInt(8000).putShort((short) 1).putShort((short) 8).putShort((short) 0);
		} else
		{
			// The skipped bytes stay zero, as allocate fills them.
			b.put(fourcc("JUNK")).putInt(12 + 64 + 26 - 8);
			b.position(b.position() + 12 + 64 + 26 - 8);
		}
		b.put(fourcc("LIST")).putInt((int) (4 + moviBytes)).put(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String id)
	{
		return id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
