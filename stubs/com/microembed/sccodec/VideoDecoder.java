/*
 * Stand-in for the codec module's native video decoder. Type 2 is H.264, decoded by JCodec; the
 * picture comes out as RGB, 3 bytes a pixel. Other types have no decoder here and fail.
 */
package com.microembed.sccodec;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.nio.ByteBuffer;

public class VideoDecoder
{
	private H264Decoder h264;
	private byte[][] buffer;
	private final Transform toRgb = ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB);
	private int frameWidth, frameHeight;

	public int init(int type, int count, int width, int height)
	{
		frameWidth = 0;
		frameHeight = 0;
		if (type != 2)
		{
			h264 = null;
			return -1;
		}
		h264 = new H264Decoder();
		buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
		return 0;
	}

	/**
	 * Decodes one packet into out as RGB; -1 when nothing could be decoded.
	 */
	public int decode(byte[] packet, int length, byte[] out, int outSize)
	{
		if (h264 == null)
		{
			return -1;
		}
		try
		{
			// JCodec labels its output YUV420, but the samples are full range (YUV420J).
			Picture yuv = h264.decodeFrame(ByteBuffer.wrap(packet, 0, length), buffer);
			if (yuv == null)
			{
				return -1;
			}
			int width = yuv.getCroppedWidth(), height = yuv.getCroppedHeight();
			Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			toRgb.transform(yuv, rgb);
			byte[] data = rgb.getPlaneData(0);
			int n = Math.min(outSize, width * height * 3);
			for (int y = 0, i = 0; y < height && i < n; y++)
			{
				int row = y * yuv.getWidth() * 3;
				for (int x = 0; x < width * 3 && i < n; x++)
				{
					out[i++] = (byte) (data[row + x] + 128);
				}
			}
			frameWidth = width;
			frameHeight = height;
			return n;
		} catch (RuntimeException e)
		{
			return -1;
		}
	}

	public int frameWidth()
	{
		return frameWidth;
	}

	public int frameHeight()
	{
		return frameHeight;
	}
}
