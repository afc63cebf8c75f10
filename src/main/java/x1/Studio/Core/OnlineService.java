/*
 * Turns client requests into camera network operations and fans the results back to the registered
 * callbacks. A call looks the camera up by id or LAN handle, opens a stream with any stored
 * password, keeps it under a generated call id, and posts the accept or reject answer to the main
 * thread. Media packets go to the callbacks, the audio track or the recorder on whatever thread
 * the camera delivers them. Listening, talking and AVI recording each hold at most one session,
 * and starting a new one ends the previous one. Every session ends when the last client unbinds or
 * the service is destroyed.
 */
package x1.Studio.Core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import camnet.Camera;
import camnet.CameraNetwork;

/**
 * Calls, media and control of the cameras for the video screens, through the camera network.
 * Control answers reach the callbacks on the main thread, media packets on the receiving thread.
 */
public class OnlineService extends Service
{
	private static final String tag = "OnlineService";
	private static final int SAMPLE_RATE = 8000;

	/**
	 * Control answers are posted here, so callbacks run on the main thread after the binder method
	 * has returned.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lists let media threads iterate while clients register or unregister, without
	 * locking or ConcurrentModificationException.
	 */
	private final List<IVideoServiceCallback> videoCallbacks = new CopyOnWriteArrayList<IVideoServiceCallback>();
	private final List<ISetAccessCallback> accessCallbacks = new CopyOnWriteArrayList<ISetAccessCallback>();
	/**
	 * Passwords by device id, set by SetAccessPwd and sent on every later call to that camera;
	 * nothing here removes them.
	 */
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/**
	 * Cache of camera.info() by id; level and resolution changes drop the entry, so the next
	 * GetLanInfo reads it afresh.
	 */
	private final Map<String, String> infos = new ConcurrentHashMap<String, String>();
	private final Map<String, Camera.Stream> calls = new ConcurrentHashMap<String, Camera.Stream>();
	/**
	 * Makes the ids call1, call2 and so on, unique for the life of this service instance.
	 */
	private final AtomicInteger callCount = new AtomicInteger();
	/**
	 * Written by binder calls and read on media threads, hence volatile; the three Registered
	 * flags gate delivery of live video, audio playback and replay data.
	 */
	private volatile boolean videoRegistered, audioRegistered, sdRegistered, aviRecording;
	private volatile AviRecord avi;
	private Camera.Stream listening;
	private volatile AudioTrack track;
	/**
	 * The talk thread loops only while this field still refers to it, so clearing or replacing the
	 * field is how talking stops.
	 */
	private volatile Thread talking;
	private byte[] playBg;
	private ToneGenerator shutter;

	/**
	 * One instance, so onDestroy removes exactly the listener that onCreate added.
	 */
	private final Runnable loggedInElsewhere = new Runnable()
	{
		@Override
		public void run()
		{
			answer(new Answer()
			{
				@Override
				public void to(IVideoServiceCallback callback) throws RemoteException
				{
					callback.LoggedInElsewhere();
				}
			});
		}
	};

	private interface Answer
	{
		void to(IVideoServiceCallback callback) throws RemoteException;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		CameraNetwork.addLoginListener(loggedInElsewhere);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder();
	}

	/**
	 * The last client has gone: its calls end.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false means the system will not call onRebind; a later bind comes through
		// onBind, which makes a new binder.
		endAll();
		return false;
	}

	@Override
	public void onDestroy()
	{
		endAll();
		CameraNetwork.removeLoginListener(loggedInElsewhere);
		if (shutter != null)
		{
			shutter.release();
		}
		super.onDestroy();
	}

	private void endAll()
	{
		for (Camera.Stream stream : calls.values())
		{
			stream.end();
		}
		calls.clear();
		closeListen();
		closeTalk();
		closeAvi();
		// Reset so that a later recording must be switched on again with setAviRecord.
		aviRecording = false;
	}

	/** Hands a control answer to every video callback on the main thread. */
	private void answer(final Answer answer)
	{
		main.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (IVideoServiceCallback callback : videoCallbacks)
				{
					try
					{
						// One failing callback is logged and the rest still get the answer.
						answer.to(callback);
					} catch (RemoteException e)
					{
						Log.e(tag, "callback failed", e);
					}
				}
			}
		});
	}

	private void answerInvite(final boolean accepted, final String devId, final int result)
	{
		answer(new Answer()
		{
			@Override
			public void to(IVideoServiceCallback callback) throws RemoteException
			{
				// iType is always 0 here.
				callback.GetDoInviteCallback(0, accepted, devId, result);
			}
		});
	}

	/** The camera by its LAN handle, else by its id. */
	private static Camera camera(int hkid, String devId)
	{
		Camera camera = CameraNetwork.findLan(hkid);
		return camera != null ? camera : CameraNetwork.find(devId);
	}

	/**
	 * Calls the camera with the password stored for it and streams to the callbacks; the answer
	 * goes out as GetDoInviteCallback. Result 1: the network lacks the camera.
	 */
	private String call(final Camera camera, String devId, final boolean replay, final String file,
			int streamType)
	{
		// The id exists before the outcome is known, so a failed call still returns one; closing
		// it later finds no stream and does nothing.
		final String callId = "call" + callCount.incrementAndGet();
		// Result is 1 when the camera is unknown, any non-zero code from camera.call when it
		// refuses, 2 when no stream opens, and 0 when the stream is stored. A camera without a
		// stored password gets null.
		int result = camera == null ? 1 : camera.call(passwords.get(camera.id));
		Camera.Stream stream = null;
		if (result == 0)
		{
			Camera.VideoSink sink = new Camera.VideoSink()
			{
				@Override
				public void packet(byte[] data, int encode, int resolution, int iframe, int time)
				{
					for (IVideoServiceCallback callback : videoCallbacks)
					{
						try
						{
							// Replay packets go only to GetSdDataCallback and live packets only to
							// GetDataCallback, each dropped until its Register call; TurnType is
							// always 0.
							if (replay && sdRegistered)
							{
								callback.GetSdDataCallback(data.length, data, encode, resolution, iframe, 0);
							} else if (!replay && videoRegistered)
							{
								callback.GetDataCallback(callId, data.length, data, encode, resolution,
										iframe, 0, time);
							}
						} catch (RemoteException e)
						{
							Log.e(tag, "data callback failed", e);
						}
					}
				}
			};
			stream = replay ? camera.replay(file, sink) : camera.stream(streamType, sink);
			result = stream == null ? 2 : 0;
		}
		if (stream != null)
		{
			calls.put(callId, stream);
		}
		// Reports the camera's own id when found, else the id or HKID text the client asked for.
		answerInvite(result == 0, camera != null ? camera.id : devId, result);
		return callId;
	}

	private void closeCall(String callId)
	{
		// Unknown, null or already closed ids find nothing, so closing twice does nothing.
		Camera.Stream stream = callId == null ? null : calls.remove(callId);
		if (stream != null)
		{
			stream.end();
		}
	}

	private String info(Camera camera)
	{
		if (camera == null)
		{
			return "";
		}
		// Fetched each time, then cached for GetLanInfo.
		String info = camera.info();
		infos.put(camera.id, info);
		return info;
	}

	private boolean startListen(final Camera camera)
	{
		closeListen();
		// At least 3200 bytes, which is 200 ms of 8 kHz 16-bit mono at 16000 bytes a second.
		int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 3200);
		final AudioTrack output = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		Camera.Stream stream = camera.listen(new Camera.AudioSink()
		{
			@Override
			public void audio(byte[] alaw)
			{
				// Playback waits for RegionAudioDataServer, but recording takes the A-law bytes
				// either way, once setAviRecord(true) is on and a record exists.
				if (audioRegistered)
				{
					byte[] pcm = G711.decode(alaw);
					output.write(pcm, 0, pcm.length);
				}
				// One read of avi, so the null check and the write use the same record even if
				// closeAvi clears the field in between.
				AviRecord record = avi;
				if (aviRecording && record != null)
				{
					record.audio(alaw);
				}
			}
		});
		if (stream == null)
		{
			// The earlier session is already closed, so a failed start leaves no listening at all.
			output.release();
			return false;
		}
		output.play();
		// Published only after play, and setVolume then applies the current system volume.
		track = output;
		listening = stream;
		setVolume();
		return true;
	}

	private synchronized void closeListen()
	{
		if (listening != null)
		{
			listening.end();
			listening = null;
		}
		if (track != null)
		{
			track.stop();
			track.release();
			track = null;
		}
	}

	/**
	 * Records the microphone, 8 kHz mono, and tells the camera in G.711.
	 */
	private boolean startTalk(final Camera camera)
	{
		// Ends any earlier talk thread first.
		closeTalk();
		// The microphone opens only once the camera accepts.
		if (!camera.talk())
		{
			return false;
		}
		final int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 3200);
		final AudioRecord input = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		Thread thread = new Thread("talk")
		{
			@Override
			public void run()
			{
				// 320 bytes is 160 samples, or 20 ms at 8 kHz, sent as 160 A-law bytes.
				byte[] pcm = new byte[320];
				input.startRecording();
				// The check is by identity, so closeTalk or a newer startTalk stops this thread
				// after its current read; the thread then stops and releases the recorder itself.
				while (talking == this)
				{
					int n = input.read(pcm, 0, pcm.length);
					if (n > 0)
					{
						camera.hear(G711.encode(pcm, n));
					}
				}
				input.stop();
				input.release();
			}
		};
		// Set before start, so the first loop check already sees this thread.
		talking = thread;
		thread.start();
		return true;
	}

	private void closeTalk()
	{
		// Does not wait: the thread ends after its pending read.
		talking = null;
	}

	private synchronized void closeAvi()
	{
		if (avi != null)
		{
			try
			{
				avi.close();
			} catch (Exception e)
			{
				Log.e(tag, "record not closed", e);
			}
			avi = null;
		}
	}

	private void setVolume()
	{
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioTrack output = track;
		if (output != null)
		{
			// Playback gain follows the system stream: volume 5 of 7 gives 0.714.
			output.setVolume(audio.getStreamVolume(AudioManager.STREAM_SYSTEM)
					/ (float) audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
		}
	}

	private class ServiceBinder extends Binder implements IServiceCall
	{
		@Override
		public void registerCallback(IVideoServiceCallback callback)
		{
			videoCallbacks.add(callback);
		}

		@Override
		public void registerCallback(ISetAccessCallback callback)
		{
			accessCallbacks.add(callback);
		}

		@Override
		public void unregisterCallback(IVideoServiceCallback callback)
		{
			videoCallbacks.remove(callback);
		}

		@Override
		public void unregisterCallback(ISetAccessCallback callback)
		{
			accessCallbacks.remove(callback);
		}

		@Override
		public String CallVideo(String DevId, String Type, int Channel, int StreamType)
		{
			return call(CameraNetwork.find(DevId), DevId, false, null, StreamType);
		}

		@Override
		public String CallLanVideo(int HKID, String Type, int Channel, int StreamType)
		{
			// LAN calls report the HKID as text.
			return call(CameraNetwork.findLan(HKID), String.valueOf(HKID), false, null, StreamType);
		}

		@Override
		public String CallSdVideo(String DevId, String FileName, int Channel)
		{
			return call(CameraNetwork.find(DevId), DevId, true, FileName, 0);
		}

		@Override
		public String CallLanSdVideo(int HKID, String FileName, int Channel)
		{
			return call(CameraNetwork.findLan(HKID), String.valueOf(HKID), true, FileName, 0);
		}

		@Override
		public void CloseVideo(String DevId, String CallId)
		{
			closeCall(CallId);
		}

		@Override
		public void CloseVideoLan(String CallId)
		{
			closeCall(CallId);
		}

		@Override
		public int RegionVideoDataServer()
		{
			// Nothing in this class clears these flags, so once set, delivery stays on for the
			// life of the service.
			videoRegistered = true;
			return 0;
		}

		@Override
		public int RegionAudioDataServer()
		{
			audioRegistered = true;
			return 0;
		}

		@Override
		public int ReSdDataServer()
		{
			sdRegistered = true;
			return 0;
		}

		@Override
		public void SetAccessPwd(String DevId, String Password, final int Type, int Channel)
		{
			// The password is stored without a check, and Type goes back unchanged to the access
			// callbacks on the main thread.
			passwords.put(DevId, Password);
			main.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (ISetAccessCallback callback : accessCallbacks)
					{
						try
						{
							callback.GetAccessResultCallBack(Type);
						} catch (RemoteException e)
						{
							Log.e(tag, "access callback failed", e);
						}
					}
				}
			});
		}

		@Override
		public void GetWanDevInfo(String DevId, int Channel)
		{
			info(CameraNetwork.find(DevId));
		}

		@Override
		public void GetLanDevInfo(int HKID, String DevId, int Channel)
		{
			info(camera(HKID, DevId));
		}

		@Override
		public String GetLanInfo(int Type, String DevId)
		{
			String info = infos.get(DevId);
			// Cached text comes first; an unknown camera yields an empty string.
			return info != null ? info : info(CameraNetwork.find(DevId));
		}

		@Override
		public int SetWanVideoLevel(int Flag, String DevId, int Level, int Channel)
		{
			return setLevel(CameraNetwork.find(DevId), Flag, Level);
		}

		@Override
		public int SetLanVideoLevel(int Flag, String DevId, int HKID, int Level, int Channel)
		{
			return setLevel(camera(HKID, DevId), Flag, Level);
		}

		private int setLevel(Camera camera, int flag, int level)
		{
			if (camera == null)
			{
				// Returns 0, not -1, when the camera is unknown.
				return 0;
			}
			// The stored info is stale after the change.
			infos.remove(camera.id);
			return camera.level(flag, level);
		}

		@Override
		public int MonUpdateResolution(String DevId, int Resolution, int Bitrate, int FrameRate)
		{
			return setResolution(CameraNetwork.find(DevId), Bitrate, FrameRate);
		}

		@Override
		public int LocalMonUpdateResolution(String DevId, int HKID, int Resolution, int Bitrate,
				int FrameRate)
		{
			return setResolution(camera(HKID, DevId), Bitrate, FrameRate);
		}

		private int setResolution(Camera camera, int bitrate, int frameRate)
		{
			if (camera == null)
			{
				return -1;
			}
			infos.remove(camera.id);
			return camera.resolution(bitrate, frameRate);
		}

		@Override
		public int ControlPTZA(String DevId, int Direction, int Channel)
		{
			Camera camera = CameraNetwork.find(DevId);
			return camera == null ? -1 : camera.move(Direction);
		}

		@Override
		public int ControlPTZALan(int HKID, int Direction, int Channel)
		{
			Camera camera = CameraNetwork.findLan(HKID);
			return camera == null ? -1 : camera.move(Direction);
		}

		@Override
		public int CruiseControl(String DevId, int Channel, CruiseControlType Type)
		{
			Camera camera = CameraNetwork.find(DevId);
			// Full is sent as 1, Horizontally as 2 and Vertically as 3.
			return camera == null ? -1 : camera.cruise(Type.ordinal() + 1);
		}

		@Override
		public int CruiseControlLan(int HKID, int Channel, CruiseControlType Type)
		{
			Camera camera = CameraNetwork.findLan(HKID);
			return camera == null ? -1 : camera.cruise(Type.ordinal() + 1);
		}

		@Override
		public int SetOnlineForVideoReversal(ReversalType Type, String DevId)
		{
			Camera camera = CameraNetwork.find(DevId);
			// Only Vertically passes true; every other type passes false.
			return camera == null ? -1 : camera.flip(Type == ReversalType.Vertically);
		}

		@Override
		public int SetLanForVideoReversal(ReversalType Type, int HKID)
		{
			Camera camera = CameraNetwork.findLan(HKID);
			return camera == null ? -1 : camera.flip(Type == ReversalType.Vertically);
		}

		@Override
		public int Preposition(String DevId, int Preset, boolean IsCall)
		{
			Camera camera = CameraNetwork.find(DevId);
			return camera == null ? -1 : camera.preset(Preset, IsCall);
		}

		@Override
		public int PrepositionLan(int HKID, int Preset, boolean IsCall)
		{
			Camera camera = CameraNetwork.findLan(HKID);
			return camera == null ? -1 : camera.preset(Preset, IsCall);
		}

		@Override
		public void CallAudioListen(String DevId, String AudioType)
		{
			listen(CameraNetwork.find(DevId), DevId);
		}

		@Override
		public void CallAudioListenLan(int HKID, String AudioType)
		{
			listen(CameraNetwork.findLan(HKID), String.valueOf(HKID));
		}

		private void listen(Camera camera, final String devId)
		{
			// Short-circuit: startListen runs only for a known camera, and the answer is posted
			// either way.
			final boolean accepted = camera != null && startListen(camera);
			answer(new Answer()
			{
				@Override
				public void to(IVideoServiceCallback callback) throws RemoteException
				{
					callback.GetDoAudioInviteCallback(accepted, devId);
				}
			});
		}

		@Override
		public void CloseAudio()
		{
			closeListen();
		}

		@Override
		public void CloseAudioLan()
		{
			closeListen();
		}

		@Override
		public void CallAudioSay(String DevId, String AudioType)
		{
			say(CameraNetwork.find(DevId), DevId);
		}

		@Override
		public void CallAudioSayLan(int HKID, String AudioType)
		{
			say(CameraNetwork.findLan(HKID), String.valueOf(HKID));
		}

		private void say(Camera camera, final String devId)
		{
			final boolean accepted = camera != null && startTalk(camera);
			answer(new Answer()
			{
				@Override
				public void to(IVideoServiceCallback callback) throws RemoteException
				{
					callback.AudioSayCallback(accepted, devId);
				}
			});
		}

		@Override
		public void CloseAudioSay()
		{
			closeTalk();
		}

		@Override
		public void CloseAudioSayLan()
		{
			closeTalk();
		}

		@Override
		public void VolumeChanged()
		{
			setVolume();
		}

		/**
		 * RGB, 3 bytes a pixel, into RGB_565 as Bitmap.copyPixelsFromBuffer reads it: 2 bytes a
		 * pixel, little-endian.
		 */
		@Override
		public void Capture(byte[] Rgb, byte[] Out, int Width, int Height)
		{
			// Rgb needs 3 bytes a pixel and Out 2. The top 5 bits of red, 6 of green and 5 of blue
			// pack into 16 bits, low byte first: red (255,0,0) gives 0xF800, stored as 0x00 then
			// 0xF8.
			for (int i = 0; i < Width * Height; i++)
			{
				int pixel = (Rgb[3 * i] & 0xF8) << 8 | (Rgb[3 * i + 1] & 0xFC) << 3 | (Rgb[3 * i + 2] & 0xF8) >> 3;
				Out[2 * i] = (byte) pixel;
				Out[2 * i + 1] = (byte) (pixel >> 8);
			}
		}

		/**
		 * Type 1: a short shutter sound.
		 */
		@Override
		public void Somatosensory(int Type)
		{
			if (Type == 1)
			{
				if (shutter == null)
				{
					// Made once at volume 80 and reused; onDestroy releases it.
					shutter = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
				}
				shutter.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
			}
		}

		@Override
		public void SetPlayBg(String PathName, byte[] Data, int Width, int Height)
		{
			playBg = Data;
		}

		@Override
		public int initAviRecord(int VideoType, int FrameRate, int Width, int Height, int AudioType,
				String Folder, String FileName)
		{
			// Any open record is finished before a new one starts.
			closeAvi();
			try
			{
				avi = new AviRecord(new File(Folder, FileName), VideoType, FrameRate, Width, Height,
						AudioType == 4);
				return 0;
			} catch (Exception e)
			{
				Log.e(tag, "record not opened", e);
				return -1;
			}
		}

		@Override
		public void pushAviRecordVideo(byte[] Data, int Size)
		{
			AviRecord record = avi;
			if (record != null)
			{
				// Video is written whenever a record is open; aviRecording does not gate it.
				record.video(Data, Size);
			}
		}

		@Override
		public void closeAviRecordAudio()
		{
			// Finishes the whole file, video and audio, through closeAvi.
			closeAvi();
		}

		@Override
		public void setAviRecord(boolean Record)
		{
			// Gates only the audio path in startListen.
			aviRecording = Record;
		}

		@Override
		public boolean isAviRecord()
		{
			return aviRecording;
		}
	}
}
