/*
 * Plain holder for one camera's identity and call state, read and set through paired accessors;
 * Index has a getter but nothing in this class assigns it.
 */
package x1.Studio.Ali;

/**
 * The camera that a display plays.
 */
public class DevInfo
{
	/**
	 * DevId names the camera for online requests and Hkid for LAN requests, matching the two
	 * address forms of the service's methods.
	 */
	private String DevId;
	private int Hkid;
	private String Type;
	private int Channel;
	private String AudioType;
	private String CallId;
	private String Name;
	private int Index;

	public String getDevId()
	{
		return DevId;
	}

	public void setDevId(String devId)
	{
		DevId = devId;
	}

	public int getHkid()
	{
		return Hkid;
	}

	public void setHkid(int hkid)
	{
		Hkid = hkid;
	}

	public String getType()
	{
		return Type;
	}

	public void setType(String type)
	{
		Type = type;
	}

	public int getChannel()
	{
		return Channel;
	}

	public void setChannel(int channel)
	{
		Channel = channel;
	}

	public String getAudioType()
	{
		return AudioType;
	}

	public void setAudioType(String audioType)
	{
		AudioType = audioType;
	}

	public String getCallId()
	{
		return CallId;
	}

	public void setCallId(String callId)
	{
		CallId = callId;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}

	public int getIndex()
	{
		return Index;
	}
}
