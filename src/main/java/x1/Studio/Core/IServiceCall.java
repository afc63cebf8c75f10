/*
 * Everything a bound client can ask of the camera service: callback registration, live and SD
 * replay calls, listening and talking, picture settings, camera movement and AVI recording. Most
 * requests come in pairs, one naming the camera by device id online and one by HKID on the LAN.
 * Call requests return a call id at once, and whether the camera accepted arrives later through
 * the registered IVideoServiceCallback.
 */
package x1.Studio.Core;

/**
 * OnlineService's local binder: calls, media and control of the cameras, online (by id) and on
 * the LAN (by HKID).
 */
public interface IServiceCall
{
	void registerCallback(IVideoServiceCallback callback);

	void registerCallback(ISetAccessCallback callback);

	void unregisterCallback(IVideoServiceCallback callback);

	void unregisterCallback(ISetAccessCallback callback);

	/**
	 * Returns the id that CloseVideo takes, even when the call fails.
	 */
	String CallVideo(String DevId, String Type, int Channel, int StreamType);

	String CallLanVideo(int HKID, String Type, int Channel, int StreamType);

	String CallSdVideo(String DevId, String FileName, int Channel);

	String CallLanSdVideo(int HKID, String FileName, int Channel);

	void CloseVideo(String DevId, String CallId);

	void CloseVideoLan(String CallId);

	/**
	 * Each switches on one kind of delivery: live video, audio playback or SD replay data. Before
	 * that call, those packets are dropped.
	 */
	int RegionVideoDataServer();

	int RegionAudioDataServer();

	int ReSdDataServer();

	void SetAccessPwd(String DevId, String Password, int Type, int Channel);

	void GetWanDevInfo(String DevId, int Channel);

	void GetLanDevInfo(int HKID, String DevId, int Channel);

	String GetLanInfo(int Type, String DevId);

	int SetWanVideoLevel(int Flag, String DevId, int Level, int Channel);

	int SetLanVideoLevel(int Flag, String DevId, int HKID, int Level, int Channel);

	int MonUpdateResolution(String DevId, int Resolution, int Bitrate, int FrameRate);

	int LocalMonUpdateResolution(String DevId, int HKID, int Resolution, int Bitrate, int FrameRate);

	/**
	 * Movement, cruise, flip and preset requests return -1 when the camera is not found, otherwise
	 * the camera's own result.
	 */
	int ControlPTZA(String DevId, int Direction, int Channel);

	int ControlPTZALan(int HKID, int Direction, int Channel);

	int CruiseControl(String DevId, int Channel, CruiseControlType Type);

	int CruiseControlLan(int HKID, int Channel, CruiseControlType Type);

	int SetOnlineForVideoReversal(ReversalType Type, String DevId);

	int SetLanForVideoReversal(ReversalType Type, int HKID);

	int Preposition(String DevId, int Preset, boolean IsCall);

	int PrepositionLan(int HKID, int Preset, boolean IsCall);

	void CallAudioListen(String DevId, String AudioType);

	void CallAudioListenLan(int HKID, String AudioType);

	void CloseAudio();

	void CloseAudioLan();

	void CallAudioSay(String DevId, String AudioType);

	void CallAudioSayLan(int HKID, String AudioType);

	void CloseAudioSay();

	void CloseAudioSayLan();

	void VolumeChanged();

	void Capture(byte[] Rgb, byte[] Out, int Width, int Height);

	void Somatosensory(int Type);

	void SetPlayBg(String PathName, byte[] Data, int Width, int Height);

	/**
	 * AudioType 4 adds an A-law audio stream; returns 0 when the file opened, else -1.
	 */
	int initAviRecord(int VideoType, int FrameRate, int Width, int Height, int AudioType,
			String Folder, String FileName);

	void pushAviRecordVideo(byte[] Data, int Size);

	void closeAviRecordAudio();

	/**
	 * Gates only the recorded audio; video goes in whenever a record is open.
	 */
	void setAviRecord(boolean Record);

	boolean isAviRecord();
}
