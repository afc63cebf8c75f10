/*
 * Converts between 16-bit linear PCM and G.711 A-law, per sample or per buffer; the buffer forms
 * read and write PCM little-endian, two bytes a sample.
 */
package x1.Studio.Core;

/**
 * G.711 A-law, the cameras' audio: 8 kHz mono, one byte a sample.
 */
public class G711
{
	private static final int[] SEGMENT_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	public static byte encode(int pcm)
	{
		int mask;
		int value = pcm >> 3;
		if (value >= 0)
		{
			mask = 0xD5;
		} else
		{
			mask = 0x55;
			value = -value - 1;
		}
		int segment = 0;
		// Segment is the first range whose end holds the value, and past 0xFFF the sample clips to
		// the loudest code. For example, 1000 gives value 125, segment 2, code 0x2F and byte 0xFA.
		while (segment < 8 && value > SEGMENT_END[segment])
		{
			segment++;
		}
		if (segment == 8)
		{
			return (byte) (0x7F ^ mask);
		}
		int code = segment << 4 | (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
		return (byte) (code ^ mask);
	}

	public static short decode(byte alaw)
	{
		int value = (alaw & 0xFF) ^ 0x55;
		int t = (value & 0x0F) << 4;
		int segment = (value & 0x70) >> 4;
		if (segment == 0)
		{
			t += 8;
		} else
		{
			// Decoding 0xFA gives t 240 and segment 2, so (240+0x108)<<1 = 1008.
			t = (t + 0x108) << (segment - 1);
		}
		return (short) ((value & 0x80) != 0 ? t : -t);
	}

	/**
	 * PCM 16-bit little-endian to A-law.
	 */
	public static byte[] encode(byte[] pcm, int length)
	{
		// An odd trailing byte is dropped.
		byte[] alaw = new byte[length / 2];
		for (int i = 0; i < alaw.length; i++)
		{
			alaw[i] = encode((short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8));
		}
		return alaw;
	}

	/**
	 * A-law to PCM 16-bit little-endian.
	 */
	public static byte[] decode(byte[] alaw)
	{
		byte[] pcm = new byte[alaw.length * 2];
		for (int i = 0; i < alaw.length; i++)
		{
			short sample = decode(alaw[i]);
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}
}
