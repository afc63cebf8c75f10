package x1.Studio.Core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Told, on the main thread, that an access password was handled.
 */
public interface ISetAccessCallback
{
	void GetAccessResultCallBack(int messageType) throws RemoteException;

	/**
	 * In-process, so nothing is marshalled.
	 */
	abstract class Stub extends Binder implements ISetAccessCallback
	{
	}
}
