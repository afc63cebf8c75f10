package x1.Studio.Core;

import java.util.LinkedList;

/**
 * Packets from the receiving thread to the decode thread, first in first out.
 */
public class QueueOfVideoByte
{
	/**
	 * Past this many waiting packets (some seconds of video) the decoder cannot catch up.
	 */
	public static final int MAX_BACKLOG = 50;

	private final LinkedList<byte[]> queue = new LinkedList<byte[]>();

	public synchronized void add(byte[] data)
	{
		queue.add(data);
	}

	public synchronized byte[] poll()
	{
		return queue.poll();
	}

	public synchronized boolean isEmpty()
	{
		return queue.isEmpty();
	}

	public synchronized void clear()
	{
		queue.clear();
	}

	/**
	 * True when the backlog has grown past what the decoder can catch up with.
	 */
	public synchronized boolean adjust()
	{
		return queue.size() > MAX_BACKLOG;
	}
}
