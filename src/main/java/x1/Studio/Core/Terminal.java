package x1.Studio.Core;

import java.io.Serializable;

/**
 * An online camera as the device list hands it over.
 */
public class Terminal implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String DevId;
	private String Name;
	private String Type;
	private String AudioType;
	private int Channel;

	public Terminal(String DevId, String Name, String Type, String AudioType, int Channel)
	{
		this.DevId = DevId;
		this.Name = Name;
		this.Type = Type;
		this.AudioType = AudioType;
		this.Channel = Channel;
	}

	public String getDevId()
	{
		return DevId;
	}

	public String getName()
	{
		return Name;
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
	 * The video type as a call names it: "H264", "H264_2", "MPEG4", "MJPEG".
	 */
	public String getTypeStringForCall()
	{
		return Type;
	}

	public boolean IsSupportAudio()
	{
		return AudioType != null && AudioType.trim().length() > 0;
	}
}
