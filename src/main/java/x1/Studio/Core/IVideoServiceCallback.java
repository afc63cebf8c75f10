package x1.Studio.Core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * What OnlineService tells a video screen: call answers and session events on the main thread,
 * media packets on the thread that receives them.
 */
public interface IVideoServiceCallback
{
	void GetDataCallback(String CallId, int Size, byte[] MyBuf, int Encode, int Resolution,
			int IFrame, int TurnType, int Time) throws RemoteException;

	void GetSdDataCallback(int Size, byte[] MyBuf, int Encode, int Resolution, int IFrame,
			int TurnType) throws RemoteException;

	void GetDoAudioInviteCallback(boolean iTag, String DevId) throws RemoteException;

	void GetDoInviteCallback(int iType, boolean iTag, String DevId, int result)
			throws RemoteException;

	void Disconnection() throws RemoteException;

	void LoggedInElsewhere() throws RemoteException;

	void AudioSayCallback(boolean iTag, String DevId) throws RemoteException;

	void TerminalOfflineCallBack(String DevId) throws RemoteException;

	/**
	 * In-process, so nothing is marshalled.
	 */
	abstract class Stub extends Binder implements IVideoServiceCallback
	{
	}
}
