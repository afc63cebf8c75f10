/*
 * Carries one LAN camera's id, name, handle, video type, audio type and channel, all set once by
 * the constructor. Id, Name, HKID and videoType are public fields; the rest are read through
 * getters.
 */
package x1.Studio.Core;

import java.io.Serializable;

/**
 * A camera on the LAN, reached by its handle HKID.
 */
public class TerminalLan implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String Id;
	public String Name;
	public int HKID;
	public String videoType;
	private String AudioType;
	private int Channel;

	public TerminalLan(String Id, String Name, int HKID, String videoType, String AudioType, int Channel)
	{
		this.Id = Id;
		this.Name = Name;
		this.HKID = HKID;
		this.videoType = videoType;
		this.AudioType = AudioType;
		this.Channel = Channel;
	}

	public int getChannel()
	{
		return Channel;
	}

	public String getAudioType()
	{
		return AudioType;
	}

	/**
	 * A null or blank AudioType means the camera has no audio.
	 */
	public boolean IsSupportAudio()
	{
		return AudioType != null && AudioType.trim().length() > 0;
	}
}
