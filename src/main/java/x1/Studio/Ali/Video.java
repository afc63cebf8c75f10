/*
 * Plays one camera's stream, either live or replayed from the device's card, and surrounds it with
 * camera movement, audio, snapshot, recording, preset and picture controls. onCreate binds the
 * transport service and starts CallAsyncTask, which asks the service for the stream. The service
 * then pushes packets into CallbackForVideo, which filters them and fills VideoQueue. The first
 * accepted packet runs InitPlayer, which sizes the pixel buffer and starts DecodeAndRender to
 * decode the queue into mPixelBuffer and draw it. Control handlers and tasks read the DevInfo
 * stored on the current display and share ServiceCall, FrameWidth/FrameHeight and mPixelBuffer,
 * while two helper threads drive the 5-second rate label and the 60-second connection countdown.
 */
package x1.Studio.Ali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.microembed.displaymodule.DisplayManagerView;
import com.microembed.displaymodule.DisplayView;
import com.microembed.sccodec.MP4Muxer;
import com.microembed.sccodec.VideoDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import x.Studio.Kernel.Gesture.Direction;
import x.Studio.Kernel.SubThreadUncaughtExceptionHandler;
import x.technaxx.cam.R;

import x1.Studio.Core.CruiseControlType;
import x1.Studio.Core.Flow;
import x1.Studio.Core.FlowInfo;
import x1.Studio.Core.IServiceCall;
import x1.Studio.Core.ISetAccessCallback;
import x1.Studio.Core.IVideoServiceCallback;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.QueueOfVideoByte;
import x1.Studio.Core.ReversalType;
import x1.Studio.Core.Terminal;
import x1.Studio.Core.TerminalLan;
import x1.Studio.Core.Thumbnail;
import x1.Studio.Core.Tool;
import x1.oem.UI.ViewFlow.DiffAdapter;
import x1.oem.UI.ViewFlow.ViewFlow;
import x1.oem.UI.xToast;

public class Video extends Activity implements DisplayManagerView.OnDisplayManagerViewListener
{
	private final String tag="Video";
	
	/**
	 * Resolution code of the packet that first initialised the player in GetDataCallback; it is
	 * stored but not read back here.
	 */
	int beforeResolution;
	public boolean[] Display;
	private Rect RectOfRegion;
	private RectF RectOfScale;
	private GestureDetector VideoGestureDetector;
	View.OnTouchListener OnTouchListenerOfPTZ;
	BufferedInputStream bis;
	BufferedOutputStream bos;
	private MP4Muxer g_hkmp4;
	private List<Map<String, String>> list1;
	private SubThreadUncaughtExceptionHandler stueh;
	/**
	 * Call id returned by CallSdVideo or CallLanSdVideo when CallAsyncTask starts a card replay.
	 */
	private String replayCallId;
	// ###########################Online Terminal
	private Terminal TerminalFromList = null;
	
	// ###########################Lan Terminal
	private TerminalLan TerminalLanFromList = null;
	/**
	 * Device id sent with most service calls. initView sets it from the intent terminal, and
	 * StartRecord, CapturePostionAsyncTask and onTouchStart overwrite it from the current
	 * display's DevInfo.
	 */
	private String DevId = null;
	private String DevAudioType = null;
	private String fileName = null;
	private String VFileName = null;
	private int Channel = 0;
	/**
	 * LAN handle of the device, copied from TerminalLan.HKID; the LAN-side service calls take it
	 * instead of DevId.
	 */
	private int HKID = 0;

	private List<DevInfo> List;
	private ProgressDialog progressDialog = null;

	// ####################录制流程变量
	private Thread RecordVideoThread;
	private boolean IsRecordVideo;

	// #########################显示网络速度
	private volatile boolean showRate = true;
	
	/**
	 * Hosts the video views. CallAsyncTask attaches a DevInfo to currentDisplay() through
	 * setUserData, and the control handlers read the device back from userData(), doing nothing
	 * when it is still null.
	 */
	private DisplayManagerView _displayManager;
	/**
	 * _standardLayout flips between 1 and 0 on each UpdateUIOfLayout call, choosing whether the
	 * display manager is set exclusive.
	 */
	private int _displayNum = 1, _standardLayout = 1;
	/**
	 * Screen size in pixels, read in onCreate and again in onConfigurationChanged; Width also sets
	 * the side of the square video area in portrait.
	 */
	private int Left, Top, Width, Height;
	private Bitmap VideoBit;

	private Thread showRateThread;
	private ByteBuffer buffer;

	/**
	 * Read once in onCreate from the "voiceFlag" preferences, key "voice", default true; when set,
	 * Capture and preset capture call ServiceCall.Somatosensory(1).
	 */
	private boolean  isCaptureVoice;

	private int isQuality = MIDDLE;
	private byte[] rebyte;

	/**
	 * Byte size of the decode target, FrameWidth * FrameHeight * 3, set by InitPlayer and handed
	 * to the decoder as the buffer length.
	 */
	private int mPixelSize;

	// ##########decode_set

	private SharedPreferences streamFlag = null;
	/**
	 * Preferences file "voiceFlag"; streamFlag holds one sub-stream boolean per DevId, read in
	 * CallAsyncTask and Capture.
	 */
	private SharedPreferences voiceSwichFlag = null;
	// ##########UI
	private Animation ConbarAnimation = null;
	private Animation InfoBarAnimation = null;
	private Animation DevListAnimation = null;

	private x.Studio.UI.xSlide xSlideForPosition;
	private x.Studio.UI.xSlide xSlideForChannel;
	private RelativeLayout InfoBarLayout;
	private LinearLayout ControlBarLayout_;

	private FrameLayout ControlBarLayout;
	private RelativeLayout SubPanelOfPTZ;
	private RelativeLayout SubPanelOfConfig;
	private RelativeLayout ControlBarMiddle;
	private LinearLayout SubPanelOfPresetposition;
	private LinearLayout SubPanelOfAudio;
	
	private LinearLayout SubPanelOfQuality;
	
	private TextView rateView;
	private TextView tvName;
	/**
	 * While true, GetSdDataCallback clears the queue instead of filling it; a successful invite
	 * callback sets it back to false.
	 */
	private boolean IsChannelChange = false;

	// ###################PTZ
	private int LastDirection = -1;
	/**
	 * havePT and haveAudio come from Tool.initDevtype in initView. havePT decides in bindPTZEvent
	 * whether the arrow buttons get a touch listener, so initView must run before bindPTZEvent.
	 */
	private boolean havePT;
	private boolean haveAudio;

	/**
	 * Taken from the intent extra "NetType", default true; it selects the WAN or the LAN variant
	 * of every service call in this class.
	 */
	private boolean IsOnline = false;
	private boolean isVideoCall = false;
	// #########################音频：监控
	private boolean IsListen = false;
	/**
	 * The headset and mic handlers keep IsListen and IsSay from both being true: starting one
	 * closes the other first.
	 */
	private boolean IsSay = false;

	// ############################
	private Dialog CloseDialog = null;
	// ################解码线程
	private VideoDecoder videoDecoder = new VideoDecoder();
	/**
	 * Decoder family chosen by InitPlayer, ENCODE_H264 or ENCODE_MP4; -1 until the first packet
	 * initialises the player.
	 */
	private int Encode = -1;
	private int VideoFrameWidth = -1;
	private int VideoFrameHeight = -1;
	private int TurnType = -1;
	private ByteBuffer Pixel;
	private byte[] mPixel;
	// ###############消息已显示，隐藏标记
	private boolean IsHideUIOfUpdateUIOfControlBar = false;
	/**
	 * HideControlBar flips this on each call; true means the bars were last animated out.
	 */
	private boolean IsHideBar = false;
	// ###############预置点用户调用还是数据自动请求标记
	private boolean IsPresetCall = true;
	// #################回放标记
	private boolean IsReplay = false;
	// #################横屏标记
    private boolean IsLandScape = false;
    
    /**
     * Set to 1 by a packet whose IFrame value is 2. Both data callbacks ignore every packet while
     * it is 0, and GetDataCallback puts it back to 0 when the queue is dropped, so display then
     * resumes only at the next such packet.
     */
    private int mIfream;
    /**
     * The same gate for recording: set by an IFrame 2 packet while recording is on, and reset by
     * StartRecord when recording stops, so each new recording starts at such a packet.
     */
    int gIfream;
	// #################增删改标准
	private boolean IsReplacePostion = false;
	private boolean IsDeletePostion = false;
	// #################切换画面分辨率
	private boolean IsChangeResolution = false;

	// ###################数据解码
	private VideoDecoder _decoders = new VideoDecoder();
	/**
	 * Filled by the binder callbacks and drained by DecodeAndRender on its own thread; adjust()
	 * decides whether queued data is to be dropped.
	 */
	private QueueOfVideoByte VideoQueue = new QueueOfVideoByte();
	/**
	 * Holds the last VideoQueue.adjust() result; while true the next packet is not queued and the
	 * queue is cleared instead.
	 */
	private boolean IsLostForVideoQueue;
	/**
	 * Packet currently being decoded, written only by the decode thread.
	 */
	private byte[] DataBuf = null;
	// ###################数据缩放
	private Matrix matrix = new Matrix();
	// ###################流量统计
	private int rateSize;
	/**
	 * rateSize and flowSize grow by each packet's size. rateSize is zeroed every 5 seconds by
	 * showRateHandler, while flowSize covers the whole session and is handed to saveFlow.
	 */
	private int flowSize;
	// ###################控件统计
	private int devCount;
	/**
	 * True until InitPlayer runs; when an invite fails with result 3 it picks the password dialog
	 * over the no-right toast.
	 */
	private boolean isFirstDev = true;
	// ####################数据流分辨率
	private int FrameWidth;
	/**
	 * Frame size from InitPlayer's resolution table, replaced by the decode thread whenever the
	 * decoder reports another size; captures and recording read the current values.
	 */
	private int FrameHeight;
	// ###########decode_data
	private long DecodedTime = 0;
	/**
	 * Resolution code of the first packet, sent back unchanged by ChangeQuality.
	 */
	private int Resolution;
	/**
	 * Stream selector passed to CallVideo or CallLanVideo, 0 or 1, derived in CallAsyncTask.
	 */
	private int streamType;
	/**
	 * Per-device preference keyed by DevId, default true; for H264 and H264_2 devices true gives
	 * streamType 0 and false gives 1.
	 */
	private boolean isSubStream;
	// ######################绘制 显示字段
	private Paint HintPaint = null;
	// ######################接收数据时间监控
	private long LastPacketTime = 0;
	// ######################上次休眠的时间戳
	private int lastTimestamp;
	/**
	 * lastTimestamp is the previous packet timestamp, and sleepTime the gap that paces the display.
	 */
	private int sleepTime;
	/**
	 * ENCODE_MP4 and ENCODE_H264 are the two values InitPlayer stores in Encode.
	 */
	public static final int ENCODE_MP4 = 1002;
	public static final int ENCODE_H264 = 10;
	/**
	 * First argument to _decoders.init, chosen from the packet's Encode value in InitPlayer.
	 */
	private int decoderType;
	/**
	 * 1 when the first packet's Encode is 1, otherwise 0.
	 */
	private int sbType = 0;

	/**
	 * Quality levels passed to ChangeQuality: LOW picks the smallest stream value and frame value,
	 * MIDDLE the middle stream value, HIGH the largest.
	 */
	static int HIGH = 1;
	static int MIDDLE = 2;
	static int LOW = 3;

	// ####################录制流程变量
	private Thread CaptureThumbnailThread;
	/**
	 * Wraps mPixel; the decoder writes each frame into it and the capture paths convert it into
	 * bitmaps.
	 */
	private ByteBuffer mPixelBuffer;
	private boolean isRecord = false;

	/**
	 * The running tasks are kept in fields so UnexpectedlyStop and the click handlers can cancel
	 * an earlier one before starting another.
	 */
	private CallAsyncTask cat;
	private CallControlAsyncTask ccat;
	private CallAudioAsyncTask caat;
	private CallAudioSayAsyncTask casat;
	private CallPresetAsyncTask cpat;
	private PtzArrowAsyncTask pat;
	private CaptureAsyncTask CaptureAsyncTask;
	private CapturePostionAsyncTask CapturePostionAsyncTask;
	
	/**
	 * Created on the first long press of a preset button and reused afterwards.
	 */
	private ListView postionMenuListView;
	private xRightMenuAdapter postionItemListAdapter;
    private ViewFlow viewFlow;
	private final long errorSleepNumber = 200;
	
	/*******************************************
	 * dialog
	 *********************************************/
    private Dialog updatePwdDialog;

	// ################Service
	private IServiceCall ServiceCall;

	/**
	 * Bound in onCreate and unbound in onDestroy; until onServiceConnected runs, ServiceCall stays
	 * null and calls made on it throw.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			try
			{
				// The binder object itself is cast to IServiceCall, so this works only when the
				// service returns that object directly.
				ServiceCall = (IServiceCall) service;
				ServiceCall.registerCallback(CallbackForVideo);
				ServiceCall.registerCallback(SetAccessCallback);
				// Registering first ensures the answers to the device-info request reach this
				// activity's callbacks.
				if (IsOnline)
				{
					ServiceCall.GetWanDevInfo(DevId,0);
				} else
				{
					ServiceCall.GetLanDevInfo(HKID,DevId, 0);
				}

			} catch (Exception e)
			{
				// Any failure leaves ServiceCall null; the log line tells a failed registration
				// (RemoteException) apart from other failures.
				ServiceCall = null;
				if (e.getClass().getSimpleName().equals("RemoteException"))
				{
					Log.i("Video", "Service can't registerCallback");
				} else
				{
					Log.i("Video", "Service can't connected");
				}
			}
		};

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i("Video", "Service Disconnected");
			ServiceCall = null;
		}
	};

	boolean isPermission = true;
	/**
	 * Each access result starts a new CallAsyncTask, so after the password dialog sends
	 * SetAccessPwd the video call is tried again.
	 */
	private ISetAccessCallback SetAccessCallback = new ISetAccessCallback.Stub() {
		
		@Override
		public void GetAccessResultCallBack(int messageType) throws RemoteException {
			System.out.println("....GetAccessResultCallBack..........");
				cat = new CallAsyncTask();
				cat.execute();
		}
	};
	
	
	/**
	 * Runs on binder threads, not the main thread; UI work inside is posted through runOnUiThread.
	 */
	private IVideoServiceCallback CallbackForVideo = new IVideoServiceCallback.Stub()
	{

		@Override
		public void GetDataCallback(String CallId, int Size, byte[] MyBuf,
				int Encode, int Resolution, int IFrame, int TurnType,int Time)
		{
			try{
			// The gap between packet timestamps paces drawing: Time 1000 followed by Time 1066
			// gives sleepTime 66, which DecodeAndRender reduces by its decode time.
			sleepTime = Time - lastTimestamp;
			lastTimestamp = Time;
			
			rateSize += Size;
			flowSize += Size;
			// A packet with IFrame 2 opens the gate below; until one arrives every live packet is
			// skipped, including rate counting effects on display.
			if (IFrame == 2)
			{
				mIfream = 1;
			}
			if (mIfream == 1){
			// While recording, packets are pushed only after the first IFrame 2 packet seen since
			// recording started, and packets of 20 bytes or less are skipped.
			if (ServiceCall.isAviRecord()){
				if (IFrame == 2)
				{
					gIfream = 1;
				}
			if (gIfream == 1){
				System.out.println(recordIndex);
				if (Size>20){
				ServiceCall.pushAviRecordVideo(MyBuf, Size);
				}}
			}
			// The first accepted packet dismisses the calling dialog, here on a binder thread.
			if (progressDialog != null)// 显示过，关闭
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		
			if (IsLostForVideoQueue)
			{
				if (mIfream == 1){
					IsLostForVideoQueue = VideoQueue.adjust();
				}
			} else
			{
				// adjust() is asked on every accepted packet; a true result makes the else branch
				// below clear the queue.
				IsLostForVideoQueue = VideoQueue.adjust();
			}
		
			if (!IsLostForVideoQueue && MyBuf != null)
			{
				// The first packet initialises the player; clearing first means the queue holds
				// only packets from this one onward.
				if (!VideoInited)
				{
					VideoQueue.clear();
					InitPlayer(Encode, Resolution, TurnType);
					beforeResolution = Resolution;
				}
				VideoQueue.add(MyBuf);
				LastPacketTime = System.currentTimeMillis();
				
			} else
			{
				// Dropping resets mIfream, so the next packets are ignored until another IFrame 2
				// packet arrives, and decoding restarts from there.
				IsLostForVideoQueue = false;
				VideoQueue.clear();
				mIfream = 0;
			}
			}
			
			
			}
			catch(Exception ex){
				
			}
			}

		// Replay counterpart of GetDataCallback: it uses the same IFrame 2 gate, but records every
		// gated packet regardless of size and does not track timestamps, so sleepTime keeps its
		// last value.
		@Override
		public void GetSdDataCallback(int Size, byte[] MyBuf, int Encode,
				int Resolution, int IFrame, int TurnType)
		{
			rateSize += Size;
			flowSize += Size;
			if (IFrame == 2)
			{
				mIfream = 1;
			}
			if (mIfream == 1){
			if (ServiceCall.isAviRecord()){
				ServiceCall.pushAviRecordVideo(MyBuf, Size);
			}
			
			if (!IsChannelChange)
			{
				if (IsLostForVideoQueue)
				{
					// While dropping, adjust() is asked again only on IFrame 2 packets.
					if (IFrame == 2){
						IsLostForVideoQueue = VideoQueue.adjust();
					}
				} else
				{
					IsLostForVideoQueue = VideoQueue.adjust();
				}
			
				if (!IsLostForVideoQueue && MyBuf != null)
				{	
					// The packet is queued before InitPlayer; on the first packet InitPlayer's
					// clear removes it again, so the first drawn packet is the one after it.
					VideoQueue.add(MyBuf);
					LastPacketTime = System.currentTimeMillis();
					if (!VideoInited)
					{
						VideoQueue.clear();
						InitPlayer(Encode, Resolution, TurnType);
					}
				}
			} else
			{
				VideoQueue.clear();
			}}
		}

		@Override
		public void GetDoAudioInviteCallback(boolean iTag, String DevId)
		{
			// Only a successful audio invite registers the audio data callback with the service.
			if (iTag)
			{
				int result = ServiceCall.RegionAudioDataServer();
				Log.i(tag, "语音回调注册:" + result);
			}
		}

		@Override
		public void GetDoInviteCallback(int iType, boolean iTag, String DevId,
				int result)
		{
			Log.i(tag, "GetDoInviteCallback:" + iTag + "  iType: " + iType);
			// The video data callback is registered again on every invite answer, successful or
			// not.
			ServiceCall.RegionVideoDataServer();// 重新注册高流量回调
			if(cat != null){
				// Setting IsDone ends the waiting loop in CallAsyncTask's online branch and stops
				// UnexpectedlyStop from cancelling that task.
				cat.IsDone = true;
			}
			if (iTag)
			{
				if (IsChannelChange)
				{
					
					IsChannelChange = false;
				}
				
			} else
			{
				// Result 3 shows the password dialog while no video has started yet (isFirstDev),
				// otherwise a no-right toast; every failure then closes the video.
				if(result==3){    
					if(isFirstDev)
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showUpdatePwdTipDialog();
							}
						});
					}else
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								xToast.makeText(getApplicationContext(), R.string.str_Call_FailForNoRight).show();
								}
							});
				    }	
				}
				closeVideo();
			
			}

		}

		// 网络中断回调
		@Override
		public void Disconnection() throws RemoteException
		{

		}

		@Override
		public void LoggedInElsewhere() throws RemoteException
		{
			// Finishing here ends the screen; onDestroy does the unregistering and unbinding.
			finish();
		}

		@Override
		public void AudioSayCallback(boolean iTag, String DevId)
				throws RemoteException
		{
			Log.i(tag, DevId +",Say," + iTag);
			// When the service reports iTag false, the mic button is put in its talking state (tag
			// false, mic_ background), so the next tap runs the stop branch. The button is changed
			// on the main thread.
			if (BtnMicOfAudio != null)
			{
				if (!iTag)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							BtnMicOfAudio.setTag(false);
							BtnMicOfAudio
									.setBackgroundResource(R.drawable.hs_player_control_mic_);
						}
					});
				}
			}
		}

		@Override
		public void TerminalOfflineCallBack(String DevId) {
		}
	};

	

	
	// #################录制流程变量
	private QueueOfVideoByte RecordVideoQueue = new QueueOfVideoByte();

	/**
	 * 方法说明：onCreate 方法说明：初始化
	 **/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window Win = getWindow();
		Win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.fx);

		streamFlag = getSharedPreferences("streamFlag", Context.MODE_PRIVATE);
		voiceSwichFlag = getSharedPreferences("voiceFlag", Context.MODE_PRIVATE);
		isCaptureVoice = voiceSwichFlag.getBoolean("voice", true);
		//初始化大小屏
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		// findById must run first because initView, bindTouchEvent and bindButtonEvent use the
		// views it looks up, and bindTouchEvent's dialog text depends on TerminalFromList set by
		// initView.
		findById();
		initView();
		bindTouchEvent();
		bindButtonEvent();
		bindPTZEvent();

		// 绑定传输服务
		bindService(new Intent(OnlineService.class.getName()).setPackage(getPackageName()),
				serviceConnection, Context.BIND_AUTO_CREATE);
				
		// The call task may start before onServiceConnected; it sleeps 800 ms before its first
		// ServiceCall use, and if ServiceCall is still null the call throws into its catch and the
		// task ends.
		cat = new CallAsyncTask();
		cat.execute(); // 开始播放
		// Counts down from timeOutCount once per second until InitPlayer, onStop or
		// UnexpectedlyStop set isTimOut.
		new Thread(new timeOutThread()).start();
				
		// Posts a rate update every 5 seconds until UnexpectedlyStop or onDestroy clears showRate.
		new Thread(new rateThread()).start();	
		// Volume keys adjust the system stream; onKeyDown also tells the service after a volume-up
		// press.
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}
	
	class rateThread implements Runnable {  
	    public void run() {  
	        while (showRate) {  
	            Message message = new Message();  
	            message.what = 1;  
	            showRateHandler.sendMessage(message);  
	            try {  
	                Thread.sleep(5000);  
	            } catch (InterruptedException e) {  
	                Thread.currentThread().interrupt();  
	            }  
	        }  
	    }  
	}  
	    /**
	     * Runs on the main thread. Example: 3,072,000 bytes in one 5-second window gives 3,072,000
	     * / 5 / 1024 = 600, shown as "600KBps".
	     */
	    Handler showRateHandler = new Handler() {  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	            case 1:
	            	DevInfo mDevInfo = (DevInfo) _displayManager
	    					.currentDisplay().userData();
	    			if (mDevInfo != null) {
	    				try {
	    					// Ids starting with "KA" or "ka" get a fixed "/1280*720" suffix rather
	    					// than the decoded frame size.
	    					if (mDevInfo.getDevId().startsWith("KA")
	    							|| mDevInfo.getDevId().startsWith("ka")){
	    						rateView.setText((rateSize / 5 / 1024) + "KBps"+"/1280*720");	
	    					}else{
	    						rateView.setText((rateSize / 5 / 1024) + "KBps");	
	    					}
	    					
	    					rateSize = 0;
	    				} catch (NullPointerException e) {
	    					rateView.setText((rateSize / 5 / 1024) + "KBps");
	    				}
	    			}
	            break;  
	  
	            }  
	     
	            super.handleMessage(msg);  
	        }  
	    };  

 
	/**
	 * Wires the headset, mic, return and rotate buttons and the three picture seek bars. The audio
	 * buttons keep their state in the view tag: null or true means idle, false means active.
	 */
	private void bindButtonEvent()
	{
		BtnHeadsetOfAudio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object T = v.getTag();
					DevInfo mDevInfo = (DevInfo) _displayManager
							.currentDisplay().userData();
					System.out.println(T + "......." + mDevInfo );
					// A null tag means the button has not been pressed since the screen opened,
					// handled the same as idle.
					if (T == null || T.equals(true))
					{
						if (mDevInfo != null)
						{
							if (IsSay)
							{
								BtnMicOfAudio
										.setBackgroundResource(R.drawable.hs_player_control_mic);
								// Talking is stopped before listening starts, so only one audio
								// direction runs at a time.
								CloseAudioSayNow();
							}
							try
							{
								v.setBackgroundResource(R.drawable.hs_player_control_listen_);
								CallAudioNow();
								v.setTag(false);
								IsListen = true;
							} catch (Exception e)
							{

							}
						}
					} else if (T.equals(false))
					{
						v.setBackgroundResource(R.drawable.hs_player_control_listen);
						// mDevInfo is not checked in this branch; with no device on the display
						// this throws.
						CloseAudioNow(mDevInfo.getDevId());
						v.setTag(true);
						IsListen = false;
					}
				}

			}
		});
		// Mirror of the headset handler: starting to talk closes listening first, and the tag
		// moves between true and false the same way.
		BtnMicOfAudio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object T = v.getTag();
					if (T == null || T.equals(true))
					{
						DevInfo mDevInfo = (DevInfo) _displayManager
								.currentDisplay().userData();
						if (mDevInfo != null)
						{
							if (IsListen)
							{
								BtnHeadsetOfAudio
										.setBackgroundResource(R.drawable.hs_player_control_listen);
								CloseAudioNow(mDevInfo.getDevId());
							}
							try
							{
								v.setBackgroundResource(R.drawable.hs_player_control_mic_);
								CallAudioSayNow();
								v.setTag(false);
								IsSay = true;
							} catch (Exception ex)
							{

							}
						}
					} else if (T.equals(false))
					{
						v.setTag(true);
						v.setBackgroundResource(R.drawable.hs_player_control_mic);
						CloseAudioSayNow();
						IsSay = false;
					}
				}
			}
		});

		ImageButton ControlBtn = (ImageButton) findViewById(R.id.BtnReturn);
		ControlBtn.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ShowCloseDialog();
			}
		});
		// The tag moves 1 -> 2 -> 1; a null tag counts as 1, so the first press turns the screen
		// to landscape.
		ImageButton ControlBtn1 = (ImageButton) findViewById(R.id.BtnScreenChange);
		ControlBtn1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object T = v.getTag();
					if (T == null || T.equals(1))
					{
						v.setTag(2);
						IsLandScape = true;
						setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (T.equals(2))
					{
						v.setTag(1);
						IsLandScape = false;
						setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

				}
			}
		});
		//调整清晰度
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarListener(1));
		satSeekBar.setOnSeekBarChangeListener(new SeekBarListener(2));
		conSeekBar.setOnSeekBarChangeListener(new SeekBarListener(3));

	}

	/**
	 * Opening the picture panel hides the other panels and reloads brightness, saturation,
	 * contrast and stream values from the device.
	 */
	public void UpdateUIOfConfig(View v)
	{
		SubPanelOfAudio.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfQuality.setVisibility(View.GONE);
		if (SubPanelOfConfig.getVisibility() == View.GONE)
		{
			getConfigParameter(); 
			ControlBarMiddle.setVisibility(View.VISIBLE);
			SubPanelOfConfig.setVisibility(View.VISIBLE);
		} else
		{
			ControlBarMiddle.setVisibility(View.GONE);
			SubPanelOfConfig.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads device settings as "key=value" pairs joined by ';', e.g.
	 * "bri=31;sat=31;con=31;stream=700". A reply whose first pair has no '=' (an error code or
	 * nothing) leaves the controls as they are. Non-numeric values throw from parseInt, and
	 * unknown keys are ignored.
	 */
	private void getConfigParameter(){
		String[] data;
		String readStr =  ServiceCall.GetLanInfo(203, DevId);
		data = readStr.split(";");
		String key;
		String value;
		if(data.length!= 0 && data[0].contains("="))
		{
			for(int i=0;i<data.length;i++)
			{ 
				 key = data[i].substring(0, data[i].indexOf("="));
				 value = data[i].substring(data[i].indexOf("=")+1,data[i].length());
				 if(key.equals("bri")){
					 brightnessSeekBar.setProgress(Integer.parseInt(value));
				 }
				 if(key.equals("sat")){
					 satSeekBar.setProgress(Integer.parseInt(value));
				 }
				 if(key.equals("con")){
					 conSeekBar.setProgress(Integer.parseInt(value));
				 }
				if (key.equals("stream")) {
					// Stream values split into three bands: 350 or less marks the speed button,
					// 800 or more the high button, and anything between, such as 700, the smooth
					// button.
					if (Integer.parseInt(value) <= 350) {
						updataQualityUI(R.id.qualitySpeed);
					} else if (Integer.parseInt(value) >= 800) {
						updataQualityUI(R.id.qualityHigh);
					} else {
						updataQualityUI(R.id.qualitySmooth);
					}
				}
			}
		}
		
	}
	
	 /**
	  * A result other than 1 triggers a fresh device-info request, leaving the answer to the
	  * service callbacks.
	  */
	 private void setVideoLevel(int flag,int level){
		 int result = -1;
		 if(IsOnline){
			 result = ServiceCall.SetWanVideoLevel(flag,DevId, level, 0);
			 if(result != 1 ){
				 ServiceCall.GetWanDevInfo(DevId,0);
			 }
		 }else{
			 result = ServiceCall.SetLanVideoLevel(flag,DevId,HKID, level, 0);
			 if(result != 1 ){
				 ServiceCall.GetLanDevInfo(HKID,DevId,0);
			 }
		 }
	 }

	/**
	 * Wires the eight preset buttons, each with a tap that calls or stores a preset and a long
	 * press that opens the delete/replace menu, then shows the calling dialog.
	 */
	private void bindTouchEvent()
	{
		ImageView PostionBtn = (ImageView) findViewById(R.id.BtnPosition1);
		PostionBtn.setOnClickListener(new onPostionClickListener());
		PostionBtn.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn1 = (ImageView) findViewById(R.id.BtnPosition2);
		PostionBtn1.setOnClickListener(new onPostionClickListener());
		PostionBtn1.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn2 = (ImageView) findViewById(R.id.BtnPosition3);
		PostionBtn2.setOnClickListener(new onPostionClickListener());
		PostionBtn2.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn3 = (ImageView) findViewById(R.id.BtnPosition4);
		PostionBtn3.setOnClickListener(new onPostionClickListener());
		PostionBtn3.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn4 = (ImageView) findViewById(R.id.BtnPosition5);
		PostionBtn4.setOnClickListener(new onPostionClickListener());
		PostionBtn4.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn5 = (ImageView) findViewById(R.id.BtnPosition6);
		PostionBtn5.setOnClickListener(new onPostionClickListener());
		PostionBtn5.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn6 = (ImageView) findViewById(R.id.BtnPosition7);
		PostionBtn6.setOnClickListener(new onPostionClickListener());
		PostionBtn6.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn7 = (ImageView) findViewById(R.id.BtnPosition8);
		PostionBtn7.setOnClickListener(new onPostionClickListener());
		PostionBtn7.setOnLongClickListener(new OnLongPostionClickListener());

		// 显示正在视频中
		if (progressDialog == null)
		{
			String VideoCallingText = null;
			if (TerminalFromList != null)
			{
				VideoCallingText = String.format(
						getResources().getString(R.string.str_Video_Calling),
						TerminalFromList.getName());
			} else
			{
				VideoCallingText = getResources().getString(
						R.string.str_Video_Calling2);
			}
			// The dialog stays until the first video packet or InitPlayer dismisses it, or the
			// user leaves.
			progressDialog = ProgressDialog.show(this, "", VideoCallingText);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						ShowCloseDialog();
					}
					// Returning true for every key consumes them all while the dialog shows; only
					// back acts, by asking to close.
					return true;
				}
			});
		}
	}

	/**
	 * Without PT support the arrows get a null touch listener and the disabled look, and the
	 * horizontal and vertical cruise buttons get no click listener; auto cruise and both flips are
	 * bound either way.
	 */
	private void bindPTZEvent()
	{
		if (SubPanelOfPTZ != null)
		{
			if (!havePT)
			{
				disabledPTZ();
			} else
			{
				OnTouchListenerOfPTZ = new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean value = false;
						int Action = event.getAction();

						// Press starts continuous movement in the tagged Direction and release
						// stops it, so the camera moves only while the finger is down.
						if (Action == MotionEvent.ACTION_DOWN)
						{
							Object obj = v.getTag();
							if (obj != null)
							{
								int i = v.getId();
								if (i == R.id.BtnPTZ_Up)
								{
									v.setBackgroundResource(R.drawable.ptz_up);
								} else if (i == R.id.BtnPTZ_Down)
								{
									v.setBackgroundResource(R.drawable.ptz_down);
								} else if (i == R.id.BtnPTZ_Left)
								{
									v.setBackgroundResource(R.drawable.ptz_left);
								} else if (i == R.id.BtnPTZ_Right)
								{
									v.setBackgroundResource(R.drawable.ptz_right);
								}
								// Left, Right, Up and Down become 1, 2, 3 and 4 in
								// ControlContinued.
								ControlContinued((Direction) obj);
								value = true;
							}
						} else if (Action == MotionEvent.ACTION_UP)
						{
							int i = v.getId();
							if (i == R.id.BtnPTZ_Up)
							{
								v.setBackgroundResource(R.drawable.ptz_up_highlight);
							} else if (i == R.id.BtnPTZ_Down)
							{
								v.setBackgroundResource(R.drawable.ptz_down_highlight);
							} else if (i == R.id.BtnPTZ_Left)
							{
								v.setBackgroundResource(R.drawable.ptz_left_highlight);
							} else if (i == R.id.BtnPTZ_Right)
							{
								v.setBackgroundResource(R.drawable.ptz_right_highlight);
							}
							// Stop is sent on every release, even when the press did not start
							// movement.
							StopControlContinued();
							value = true;
						}
						return value;
					}
				};
			}

			View.OnClickListener CruiseOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Object obj = v.getTag();
					if (obj != null)
					{
						// isPermission starts true and nothing here changes it, so the toast
						// branch only runs if it is cleared elsewhere.
						if(isPermission){
							Cruise((CruiseControlType) obj);
						}else{
							xToast.makeText(getApplicationContext(), R.string.str_video_permission).show();
						}
						
					}
				}
			};

			View.OnClickListener VideoReversalOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Object obj = v.getTag();
					if (obj != null)
					{
						if(isPermission){
							VideoReversal((ReversalType) obj);
						}else{
							xToast.makeText(getApplicationContext(), R.string.str_video_permission).show();
						}
						
					}
				}
			};

			ImageButton btn = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Left);
			btn.setTag(Direction.Left);
			btn.setOnTouchListener(OnTouchListenerOfPTZ);
			ImageButton btn1 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Right);
			btn1.setTag(Direction.Right);
			btn1.setOnTouchListener(OnTouchListenerOfPTZ);
			ImageButton btn2 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Up);
			btn2.setTag(Direction.Up);
			btn2.setOnTouchListener(OnTouchListenerOfPTZ);
			ImageButton btn3 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Down);
			btn3.setTag(Direction.Down);
			btn3.setOnTouchListener(OnTouchListenerOfPTZ);
			ImageButton btn4 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Auto);
			btn4.setTag(CruiseControlType.Full);
			btn4.setOnClickListener(CruiseOnClickListener);
			ImageButton btn5 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Cycle_H);
			if (havePT)
			{
				btn5.setTag(CruiseControlType.Horizontally);
				btn5.setOnClickListener(CruiseOnClickListener);
			}
			ImageButton btn6 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_Cycle_V);
			if (havePT)
			{
				btn6.setTag(CruiseControlType.Vertically);
				btn6.setOnClickListener(CruiseOnClickListener);
			}
			ImageButton btn7 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_MV);
			btn7.setTag(ReversalType.Vertically);
			btn7.setOnClickListener(VideoReversalOnClickListener);
			ImageButton btn8 = (ImageButton) SubPanelOfPTZ
					.findViewById(R.id.BtnPTZ_MH);
			btn8.setTag(ReversalType.Horizontally);
			btn8.setOnClickListener(VideoReversalOnClickListener);

		}
	}
	
	//初始化*************************
	private void initView() 
	{
		// Run before the device fields are known, only to set the initial bar and panel
		// visibility.
		UpdateUIOfControlBar();
		System.out.println("devCount ="+devCount);
		 // One display in one layout, exclusive, so currentDisplay() is the single view the rest
		 // of the class uses.
		 _displayManager.setDisplayNum(1);
         _displayManager.setLayout(1);
		_displayManager.setOnDisplayManagerViewListener(this);
		
		_displayManager.setExclusive(true);
		
		 // A replay passes "isReplay" and the card file name in "filename"; CallAsyncTask uses
		 // both.
		 IsReplay = getIntent().getBooleanExtra("isReplay",false);
		 fileName = getIntent().getStringExtra("filename");
		 
		
		if (TerminalFromList != null)
		{
			TerminalFromList = null;
		} else if (TerminalLanFromList != null)
		{
			TerminalLanFromList = null;
		}

		try
		{

			// The terminal object is read from the same extra in both modes; a wrong type or
			// missing extra throws into the catch, which leaves both terminals null.
			IsOnline = getIntent().getBooleanExtra("NetType", true);
			if (IsOnline)
			{
				TerminalFromList = (Terminal) getIntent()
						.getSerializableExtra("viewer@mail.example");
			} else
			{
				TerminalLanFromList = (TerminalLan) getIntent()
						.getSerializableExtra("viewer@mail.example");
			}
			tvName = (TextView) findViewById(R.id.tvName);
			if (tvName != null)
			{
				if (TerminalFromList != null)
				{
					tvName.setText(TerminalFromList.getName());
				} else if (TerminalLanFromList != null)
				{
					tvName.setText(TerminalLanFromList.Name);
				}
			}

		} catch (Exception e)
		{
			TerminalFromList = null;
			TerminalLanFromList = null;
		}

		if (IsOnline)
		{
			if (TerminalFromList != null)
			{
				DevId = TerminalFromList.getDevId();
				Channel = TerminalFromList.getChannel();
				DevAudioType = TerminalFromList.getAudioType();
			}
		} else
		{
			if (TerminalLanFromList != null)
			{
				DevId = null;
				Channel = TerminalLanFromList.getChannel();
				HKID = TerminalLanFromList.HKID;
				DevId = TerminalLanFromList.Id;
				DevAudioType = TerminalLanFromList.getAudioType();
			}

		}

		// With no terminal in the intent DevId stays null and is passed to Tool.initDevtype as is.
		havePT = Tool.initDevtype(1, DevId);
		haveAudio = Tool.initDevtype(2, DevId);
		
		// Replay shows the device id as the title and hides the rate label, rotate button and
		// control bar.
		if (IsReplay)
		{
			tvName.setText(DevId);
			rateView.setVisibility(View.GONE);
			findViewById(R.id.BtnScreenChange).setVisibility(View.INVISIBLE);
		}
		// 回放
		if (IsReplay)
		{
			hideReplayControlbar();
		}

	}


	/**
	 * Only the portrait control bar is hidden here; onConfigurationChanged hides both bars in
	 * replay.
	 */
	private void hideReplayControlbar()
	{
		ControlBarLayout.setVisibility(View.GONE);
	}
	
	//屏幕适配 
	private void findById()
	{
		_displayManager = (DisplayManagerView) findViewById(R.id.displayManagerView);

		RelativeLayout.LayoutParams displayParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The video area is a square as wide as the screen, e.g. 720 x 720 on a 720 x 1280
		// portrait screen.
		displayParams.height = Width;
		displayParams.width = Width;

		displayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		_displayManager.setLayoutParams(displayParams);

		ControlBarLayout = (FrameLayout) findViewById(R.id.ControlBar);
		ControlBarLayout_ = (LinearLayout) findViewById(R.id.ControlBar_);
		InfoBarLayout = (RelativeLayout) findViewById(R.id.InfoBar);
		ControlBarMiddle = (RelativeLayout) findViewById(R.id.MiddleControlBar);
		
		SubPanelOfAudio = (LinearLayout) findViewById(R.id.SubPanelOfAudio);
		SubPanelOfPTZ = (RelativeLayout) findViewById(R.id.SubPanelOfPTZ);
		SubPanelOfPresetposition = (LinearLayout) findViewById(R.id.SubPanelOfPresetposition);
		rateView = (TextView) findViewById(R.id.rateView);
		recordFlag = (ImageView) findViewById(R.id.SubPanelPlayrecord);		
		BtnHeadsetOfAudio = (ImageButton) findViewById(R.id.BtnHeadsetOfAudio);
		BtnMicOfAudio = (ImageButton) findViewById(R.id.BtnMicOfAudio);
		ReturnBtn = (ImageButton) findViewById(R.id.BtnReturn);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		satSeekBar = (SeekBar) findViewById(R.id.satSeekBar);
		conSeekBar = (SeekBar) findViewById(R.id.conSeekBar);
		SubPanelOfConfig = (RelativeLayout) findViewById(R.id.SubPanelOfConfig);
		
		SubPanelOfQuality = (LinearLayout) findViewById(R.id.SubPanelOfQuality); 
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		DiffAdapter adapter = new DiffAdapter(this);
		viewFlow.setAdapter(adapter);

	}
	
	/**
	 * Every key release is consumed, so the activity's default key-up handling never runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return true;
	}

	/**
	 * Back opens the close dialog and menu toggles the bars; search and home are only logged and
	 * consumed, other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean v = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// The default handling runs first so the volume has changed before the service is
			// told.
			v = super.onKeyDown(keyCode, event);
			ServiceCall.VolumeChanged();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_HOME)
		{
			// 按了Home键之后
			Log.e(tag, "Home key down");
		} else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ShowCloseDialog();
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			UpdateUIOfControlBar();

		} else
		{
			v = super.onKeyDown(keyCode, event);
		}
		return v;
	}

	
	//点击返回键出来
	private void ShowCloseDialog()
	{
		// The dialog is built once and reused; the isShowing check stops a second copy when back
		// is pressed again.
		if (CloseDialog == null)
		{
			CloseDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.str_Close_Dialog_Back)
					.setPositiveButton(R.string.str_Sure,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									Log.e(tag, "ShowCloseDialog");
									if (progressDialog != null)
									{
										if (progressDialog.isShowing())
										{
											progressDialog.dismiss();
										}
									}
									
									// finish() is called before closeVideo, which still runs in
									// the same click and sleeps 300 ms on the main thread.
									finish();
									closeVideo();
								
								}
							})
					.setNegativeButton(R.string.str_Cancel, null).create();
		}
		if (!CloseDialog.isShowing())
		{
			CloseDialog.show();
		}
	}

	/**
	 * In landscape it toggles the bars and the info bar; in any orientation it closes the audio,
	 * preset and picture panels, but leaves the PTZ and quality panels as they are.
	 */
	private void UpdateUIOfControlBar()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (ControlBarLayout != null)
			{
				HideControlBar();
			}
			if (InfoBarLayout != null)
			{
				if (InfoBarLayout.getVisibility() == View.INVISIBLE)
				{
					InfoBarLayout.setVisibility(View.VISIBLE);
				} else
				{
					InfoBarLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
			if (SubPanelOfAudio.getVisibility() == View.VISIBLE)
			{
				SubPanelOfAudio.setVisibility(View.GONE);
			}
			
			if (SubPanelOfPresetposition.getVisibility() == View.VISIBLE)
			{
				SubPanelOfPresetposition.setVisibility(View.GONE);
			}
			
			 
			if (SubPanelOfConfig.getVisibility() == View.VISIBLE)
			{
				SubPanelOfConfig.setVisibility(View.GONE);
			}
		
	}

	/**
	 * Hides every sub-panel; called on each touch of the video.
	 */
	private void UpdateUIOfHidenAllControlBar()
	{
		SubPanelOfAudio.setVisibility(View.GONE);
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		
		SubPanelOfQuality.setVisibility(View.GONE);
	}
	
	/**
	 * A new move starts only while LastDirection is -1; CallControlAsyncTask sets it to 0 for the
	 * move and back to -1 afterwards, so swipes during a move are ignored.
	 */
	private void Control(int Direction)
	{
		if (ServiceCall != null)
		{
			if (LastDirection == -1)
			{
				ccat = new CallControlAsyncTask();
				ccat.execute(Direction);
			}
		}
	}

	/**
	 * Menu order matters: OnItemPostionClickListenerImpl maps position 0 to delete and 1 to
	 * replace, and position 2 (cancel) only hides the list.
	 */
	private  List<String>getPostionMenuItem(){
		List<String> itemList = new ArrayList<String>();
		String deleteText =  String.format(getResources().getString(R.string.str_Del),"");
		itemList.add(deleteText);
		itemList.add(getResources().getString(R.string.str_replace));
		itemList.add(getResources().getString(R.string.str_Cancel));
		return itemList;
	}
	
	private void replacePostion(View v){
		IsReplacePostion = true;
		PresetClickListener(v);
	}
	
	private void deletePostion(View v){
		IsDeletePostion = true;
		PresetClickListener(v);
	}

	/**
	 * Direction 0 stops the camera; exceptions, such as a null ServiceCall, are printed and
	 * ignored.
	 */
	private void StopControlContinued()
	{
		try
		{
			DevInfo devInfo = (DevInfo) _displayManager.currentDisplay()
					.userData();
			if (devInfo != null)
			{
				if (IsOnline)
				{
					ServiceCall.ControlPTZA(devInfo.getDevId(), 0,
							devInfo.getChannel());
				} else
				{
					ServiceCall.ControlPTZALan(devInfo.getHkid(), 0,
							devInfo.getChannel());
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	//左右等
	private void ControlContinued(Direction direction)
	{
		// The service direction codes are 1 left, 2 right, 3 up, 4 down; any other Direction
		// leaves DirectionValue 0 and sends nothing.
		if(isPermission){
		DevInfo devInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		int DirectionValue = 0;
		if (devInfo != null)
		{
			if (direction == Direction.Left)
			{
				DirectionValue = 1;
			} else if (direction == Direction.Right)
			{
				DirectionValue = 2;
			} else if (direction == Direction.Up)
			{
				DirectionValue = 3;
			} else if (direction == Direction.Down)
			{
				DirectionValue = 4;
			}
			if (DirectionValue > 0)
			{
				if (IsOnline)
				{
					ServiceCall.ControlPTZA(devInfo.getDevId(),
							DirectionValue, devInfo.getChannel());
				} else
				{
					ServiceCall.ControlPTZALan(devInfo.getHkid(),
							DirectionValue, devInfo.getChannel());
				}
			}
		}
		}else{
			xToast.makeText(getApplicationContext(), R.string.str_video_permission).show();
		}
	}

	/**
	 * Sends the cruise type for the current device and channel; nothing is sent when no device is
	 * on the display or the type is null.
	 */
	private void Cruise(CruiseControlType Type)
	{
		DevInfo devInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		if (devInfo != null && Type != null)
		{
			if (IsOnline)
			{
				ServiceCall.CruiseControl(devInfo.getDevId(),
						devInfo.getChannel(), Type);
			} else
			{
				ServiceCall.CruiseControlLan(devInfo.getHkid(),
						devInfo.getChannel(), Type);
			}
		}

	}
	//旋转
	private void VideoReversal(ReversalType Type)
	{
		// The flip goes to the device by DevId online or by HKID on the LAN, with no channel.
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		if (mDevInfo != null && Type != null)
		{
			if (IsOnline)
			{
				ServiceCall.SetOnlineForVideoReversal(Type, mDevInfo.getDevId());
			} else
			{
				ServiceCall.SetLanForVideoReversal(Type, mDevInfo.getHkid());
			}
		}
	}
	
	//截图
	public void Capture(View v){
		DevInfo mDevInfo  = (DevInfo) _displayManager.currentDisplay().userData();
		// isSubStream is refreshed here but CaptureAsyncTask does not read it.
		isSubStream = streamFlag.getBoolean(DevId, true);
		if (mDevInfo != null)
		{
			if (isCaptureVoice){
				ServiceCall.Somatosensory(1);	
			}
			// The success toast appears before the task runs; a failure later shows an error toast
			// from onPostExecute.
			xToast.makeText(this, R.string.str_Player_Capture_Seccess).show();
			// A still-pending or running earlier capture is cancelled so only the newest one
			// writes its file.
			if (CaptureAsyncTask != null)
			{
				if (CaptureAsyncTask.getStatus() == AsyncTask.Status.RUNNING
						|| CaptureAsyncTask.getStatus() == AsyncTask.Status.PENDING)
				{
					CaptureAsyncTask.cancel(true);
				}
			}
			CaptureAsyncTask = new CaptureAsyncTask(mDevInfo);
			CaptureAsyncTask.execute();
		}
	}
	
	/**
	 * Called after every decoded frame, but CaptureThumbnailThread is never reset to null in this
	 * class, so only the first frame is turned into a thumbnail.
	 */
	private void CaptureThumbnail()
	{
		if (CaptureThumbnailThread == null)
		{
			CaptureThumbnailThread = new Thread() 
			{
				public void run()
				{
					DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
					try
					{
						
						
							int width = FrameWidth;
							int height = FrameHeight;
							String id = mDevInfo.getDevId();
							// The service converts the decoded frame into rebuff; an RGB_565
							// bitmap copies 2 bytes per pixel from it, so for 640 x 480 it reads
							// 614,400 of the 921,600 bytes.
							byte[] rebuff = new byte[width * height * 3];
							ServiceCall.Capture(mPixelBuffer.array(), rebuff, width, height);
							VideoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
							VideoBit.copyPixelsFromBuffer( ByteBuffer.wrap(rebuff) );
							Bitmap VideoBitmap = Bitmap.createBitmap(VideoBit);
							
							CaptureThumbnail(VideoBitmap, id);
					
					} 
					catch (Exception ex)
					{
						Log.e(tag, "CaptureThumbnail Thread Is Error");
					} finally{
						System.gc();
					}
				}
			};
			
			CaptureThumbnailThread.setUncaughtExceptionHandler(new SubThreadUncaughtExceptionHandler());
			CaptureThumbnailThread.start();
		}
	}
	
	/**
	 * Stores a copy of the bitmap as the device's thumbnail through Thumbnail.Set, then recycles
	 * only that copy; the caller keeps its own bitmap.
	 */
	private void CaptureThumbnail(Bitmap SourceBitmap, String Id) 
	{
		if (SourceBitmap != null && Id != null) 
		{
			Bitmap TargetBitmap = Bitmap.createBitmap(SourceBitmap);
			Thumbnail Operator = new Thumbnail(this);
			try
			{
				Operator.Set(Id, TargetBitmap);
			} catch (Exception ex) 
			{
				Log.e(tag, "CaptureThumbnail is Error");
			} finally 
			{
				if (TargetBitmap != null && !TargetBitmap.isRecycled()) 
				{
					TargetBitmap.recycle();
				}
				System.gc();
			}
			
		}
	}
	
	/**
	 * Only swaps the return button's image back to the plain back arrow.
	 */
	public void HideDevList(View target)
	{
		findViewById(R.id.BtnReturn).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.back));
	}
	
	public void UpdateUIOfLayout(View v)
	{
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		SubPanelOfAudio.setVisibility(View.GONE);
		SubPanelOfQuality.setVisibility(View.GONE);
		switch (_standardLayout)
		{
		case 0:
			_displayManager.setExclusive(true);
			break;
		case 1:
			_displayManager.setExclusive(false);
			break;
		}
		// Pre-increment then modulo 2 flips the value: 1 -> 0 -> 1, so the first call clears
		// exclusive mode and the second sets it again.
		_standardLayout = ++_standardLayout % 2;
	}
	
	/**
	 * The panel handlers are exclusive: each hides the others, then toggles its own panel together
	 * with ControlBarMiddle.
	 */
	public void UpdateUIOfAudio(View v)
	{
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		SubPanelOfQuality.setVisibility(View.GONE);
		if (SubPanelOfAudio.getVisibility() == View.GONE)
		{

				ControlBarMiddle.setVisibility(View.VISIBLE);
				SubPanelOfAudio.setVisibility(View.VISIBLE);
		} else
		{
			ControlBarMiddle.setVisibility(View.GONE);
			SubPanelOfAudio.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The quality buttons are highlighted from the device's current stream value each time the
	 * panel opens.
	 */
	public void UpdateUIOfQuality(View v){
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		SubPanelOfAudio.setVisibility(View.GONE);
		if (SubPanelOfQuality.getVisibility() == View.GONE)
		{
			ControlBarMiddle.setVisibility(View.VISIBLE);
			SubPanelOfQuality.setVisibility(View.VISIBLE);
			getConfigParameter(); 
		}else{
			ControlBarMiddle.setVisibility(View.GONE);
			SubPanelOfQuality.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Shows or hides the PTZ panel, hiding the other four first.
	 */
	public void UpdateUIOfPTZ(View v)
	{
		SubPanelOfAudio.setVisibility(View.GONE);
		SubPanelOfPresetposition.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		SubPanelOfQuality.setVisibility(View.GONE);
		if (SubPanelOfPTZ.getVisibility() == View.GONE)
		{
			ControlBarMiddle.setVisibility(View.VISIBLE);
			SubPanelOfPTZ.setVisibility(View.VISIBLE);
		} else
		{
			ControlBarMiddle.setVisibility(View.GONE);
			SubPanelOfPTZ.setVisibility(View.GONE);
		}
	}

	public void UpdateUIOfPresetposition(View v)
	{
		// The preset images are reloaded from disk each time the panel opens, before it becomes
		// visible.
		if (SubPanelOfPresetposition.getVisibility() == View.GONE)
		{
			getPostionPoint();
		}
		SubPanelOfAudio.setVisibility(View.GONE);
		SubPanelOfPTZ.setVisibility(View.GONE);
		SubPanelOfConfig.setVisibility(View.GONE);
		SubPanelOfQuality.setVisibility(View.GONE);
		if (SubPanelOfPresetposition.getVisibility() == View.GONE)
		{
			ControlBarMiddle.setVisibility(View.VISIBLE);
			SubPanelOfPresetposition.setVisibility(View.VISIBLE);
		} else
		{
			ControlBarMiddle.setVisibility(View.GONE);
			SubPanelOfPresetposition.setVisibility(View.GONE);
		}
	}

	private ImageButton BtnHeadsetOfAudio, BtnMicOfAudio, ReturnBtn;
	private ImageView recordFlag;
	private SeekBar brightnessSeekBar,satSeekBar,conSeekBar;
	
	/**
	 * StartRecord toggles recording, so a press with tag false stops it; on a failed start the tag
	 * stays true and the next press tries again.
	 */
	public void recordClickListener(View v) {
			boolean recording = false;
			DevInfo mDevInfo  = (DevInfo) _displayManager.currentDisplay()
					.userData();
			if (mDevInfo != null){
				if (v != null)
				{
					Object T = v.getTag();
					if (T == null || T.equals(true))
					{
						recording = StartRecord();
						if (recording)
						{
							v.setBackgroundResource(R.drawable.hs_player_control_video_);
							recordFlag.setVisibility(View.VISIBLE);
						} else {
							recordFlag.setVisibility(View.GONE);
							v.setBackgroundResource(R.drawable.hs_player_control_video);
						}
						v.setTag(recording?false:true);
					} else if (T.equals(false))
					{
						recordFlag.setVisibility(View.GONE);
						v.setBackgroundResource(R.drawable.hs_player_control_video);
						StartRecord();
						v.setTag(true);
					}

				}
			}
	}

	/**
	 * A tap calls a stored preset if its image file exists, or stores a new one otherwise; the
	 * replace and delete flags from the long-press menu change that choice for one press.
	 */
	public void PresetClickListener(View target)
	{
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		int postionNum = 0;
		int postionId = target.getId();
		switch (postionId)
		{
		case R.id.BtnPosition1:
			postionNum = 1;
			break;
		case R.id.BtnPosition2:
			postionNum = 2;
			break;
		case R.id.BtnPosition3:
			postionNum = 3;
			break;
		case R.id.BtnPosition4:
			postionNum = 4;
			break;
		case R.id.BtnPosition5:
			postionNum = 5;
			break;
		case R.id.BtnPosition6:
			postionNum = 6;
			break;
		case R.id.BtnPosition7:
			postionNum = 7;
			break;
		case R.id.BtnPosition8:
			postionNum = 8;
			break;
		}
		// Each preset is kept as an image file named DevId + "_" + number, e.g. "X_3" for button 3
		// of device X.
		String postionName = DevId + "_" + postionNum;
		Global.CheckDir(Global.GetPostionFilePath());
		File postionFile = new File(Global.GetPostionFilePath(), postionName);

		// Delete removes the file and puts the default picture back on the button; no preset
		// command is sent.
		if (IsDeletePostion)
		{
			if (postionFile.exists())
			{
				postionFile.delete();
			}
			IsDeletePostion = false;
			
			Message mMessage = Message.obtain();
			mMessage.obj = BitmapFactory.decodeResource(getResources(), R.drawable.fs_player_postion);
			mMessage.arg1 = postionId;
			capturePostionHandler.sendMessage(mMessage);
		} else
		{
			// IsPresetCall is set here before CallPresetAsyncTask reads it in the background: true
			// calls the preset, false stores the current position.
			if (postionFile.exists() && !IsReplacePostion)
			{
				IsPresetCall = true;
			} else
			{
				if(mDevInfo != null){
					IsReplacePostion = false;
					CapturePostionAsyncTask = new CapturePostionAsyncTask(mDevInfo,(ImageView)target,postionFile);
					CapturePostionAsyncTask.execute();
					if (isCaptureVoice){
						ServiceCall.Somatosensory(1);	
					}
					IsPresetCall = false;
				}
			}
			
			if (postionNum != 0)
			{
				// Only numbers 1 to 16 are sent; this class produces 1 to 8, and an unknown button
				// id leaves 0 and sends nothing.
				if (postionNum > 0 && postionNum < 17)
				{
					try
					{
						if (cpat != null)
						{
							if (cpat.getStatus() == AsyncTask.Status.RUNNING
									|| cpat.getStatus() == AsyncTask.Status.PENDING)
							{
								cpat.cancel(true);
							}
						}
						cpat = new CallPresetAsyncTask(mDevInfo);
						cpat.execute(postionNum);
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

	}
	
	/**
	 * Loads the eight preset pictures, each file shrunk to 320 x 240 or replaced by the default
	 * picture, and posts them to the buttons through capturePostionHandler.
	 */
	private void getPostionPoint(){
		Bitmap VideoBitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inJustDecodeBounds = false; 
		for(int i=1;i<9;i++){
			int id = getPostionId(i);
			 // This path joins the folder and name by plain string concatenation, unlike the
			 // File(parent, name) form in PresetClickListener.
			 File file =new File(Global.GetPostionFilePath()+DevId+"_"+i);
			 if(file.exists()){
			   VideoBitmap = getImageThumbnail(file+"",320,240,options);
			 }else{
			  VideoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fs_player_postion);
			 }
			 setPostionImg(id,VideoBitmap);
		}
	}
	
	/**
	 * The first decode fills outWidth and outHeight; the sample size is the smaller of the two
	 * ratios to the target, at least 1.
	 */
	private  Bitmap getImageThumbnail (String imagePath, int width, int height,BitmapFactory.Options options) {  
		// 获取这个图片的宽和高
		 Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);  
		 int h = options.outHeight;  
		 int w = options.outWidth;  
		 // Example: a 1280 x 720 file to 320 x 240 gives ratios 4 and 3, so inSampleSize is 3.
		 int beWidth = w / width;  
		 int beHeight = h / height;  
		 int be = 0;  
		 if (beWidth < beHeight) {  
		  be = beWidth;  
		 } else {  
		  be = beHeight;  
		 }  
		 if (be <= 0) {  
		  be = 1;  
		 }  
		 // extractThumbnail then crops and scales the sampled bitmap to exactly width x height and
		 // recycles its input.
		 options.inSampleSize = be;  
		// 重新读入图片，读取缩放后的bitmap
		 bitmap = BitmapFactory.decodeFile(imagePath, options);  
		 // 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象  
		 bitmap =ThumbnailUtils.extractThumbnail(bitmap, width, height,  
		  ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
		 return bitmap;  
	} 
	
	/**
	 * Maps preset numbers 1 to 8 to their button ids; any other number returns 0.
	 */
	private int getPostionId(int index){
		int id = 0;
		switch (index)
		{
		case 1:
			id = R.id.BtnPosition1;
			break;
		case 2:
			id = R.id.BtnPosition2;
			break;
		case 3:
			id = R.id.BtnPosition3;
			break;
		case 4:
			id = R.id.BtnPosition4;
			break;
		case 5:
			id = R.id.BtnPosition5;
			break;
		case 6:
			id = R.id.BtnPosition6;
			break;
		case 7:
			id = R.id.BtnPosition7;
			break;
		case 8:
			id = R.id.BtnPosition8;
			break;
		}
		return id;
	}
	
	/**
	 * Bitmaps are set through the handler so callers on background threads never touch the view
	 * directly.
	 */
	private void  setPostionImg(int id,Bitmap VideoBitmap){
		Message mMessage = Message.obtain();
		mMessage.obj = VideoBitmap;
		mMessage.arg1 = id;
		capturePostionHandler.sendMessage(mMessage);
	}
	
	/**
	 * arg1 carries the ImageView id and obj the bitmap; the view is looked up in this activity's
	 * layout.
	 */
	Handler capturePostionHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			 Bitmap b = (Bitmap)msg.obj;
			 ((ImageView)findViewById(msg.arg1)).setImageBitmap(b);
		}
	};

	/**
	 * Only runs when the activity handles orientation changes itself; the video area is resized
	 * and the matching control bar chosen.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig)  
	{  
	    super.onConfigurationChanged(newConfig);
	    DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		
		RelativeLayout.LayoutParams displayParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		
	    // Landscape fills the whole screen, e.g. 1280 x 720; portrait goes back to a square of the
	    // screen width.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)     
	    {
	    	 Log.i(tag, "当前屏幕为横屏");
	    	 displayParams.height = Height;
	    	 displayParams.width = Width;
	    	 rateView.setVisibility(View.GONE);
	    	if(!IsReplay)
	    	{
	    		ControlBarLayout.setVisibility(View.INVISIBLE);
				ControlBarLayout_.setVisibility(View.VISIBLE);
	    	}
	    	else{
	    		ControlBarLayout.setVisibility(View.GONE);
				ControlBarLayout_.setVisibility(View.GONE);
	    	}
	    	IsLandScape = true;
	     }   
	    else 
	    {   
	    	
	    	 displayParams.height = Width;
	    	 displayParams.width = Width;
	        Log.i(tag, "当前屏幕为竖屏");
	        rateView.setVisibility(View.VISIBLE);
	        if(!IsReplay)
	    	{
	    		ControlBarLayout_.setVisibility(View.INVISIBLE);
				ControlBarLayout.setVisibility(View.VISIBLE);
	    	}
	    	else{
	    		ControlBarLayout_.setVisibility(View.GONE);
				ControlBarLayout.setVisibility(View.GONE);
	    	}
	    	IsLandScape = false;
	      }  
	    displayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		_displayManager.setLayoutParams(displayParams);

	}  

	// ##################初始化解码相关数据
	private void InitPlayer(int Encode, int Resolution, int TurnType)
	{
		Log.i(tag, "InitPlayer");
		// VideoInited is set first, so packets arriving while this runs do not start a second
		// initialisation; isTimOut stops the countdown thread.
		VideoInited = true;
		isFirstDev = false;
		isTimOut = true;
		
		switch (Encode)
		{
		case 1:
			sbType = 1;
			break;
		default:
			sbType = 0;
			break;
		}


		this.Resolution = Resolution;
		// Resolution codes 1 to 10 map to fixed frame sizes, e.g. 9 gives 1280 x 720; any other
		// code gives 1280 x 720 for Encode 4 or 5 and 640 x 480 otherwise.
		switch (Resolution)
		{
		case 1:
			FrameWidth = 320;
			FrameHeight = 180;
			break;
		case 2:
			FrameWidth = 352;
			FrameHeight = 288;
			break;
		case 3:
			FrameWidth = 320;
			FrameHeight = 240;
			break;
		case 4:
			FrameWidth = 640;
			FrameHeight = 360;
			break;
		case 5:
			FrameWidth = 640;
			FrameHeight = 480;
			break;
		case 6:
			FrameWidth = 704;
			FrameHeight = 480;
			break;
		case 7:
			FrameWidth = 704;
			FrameHeight = 576;
			break;
		case 8:
			FrameWidth = 1024;
			FrameHeight = 768;
			break;
		case 9:
			FrameWidth = 1280;
			FrameHeight = 720;
			break;
		case 10:
			FrameWidth = 1280;
			FrameHeight = 1024;
			break;
		default:
			if (Encode == 5 || Encode == 4) {
				FrameWidth = 1280;
				FrameHeight = 720;
			} else {
				FrameWidth = 640;
				FrameHeight = 480;
			}
			
			break;

		}
		
		// 设置解码器
		if (Encode == 5 || Encode == 4){
			// Encode 4 or 5 uses decoderType 2 (H264), 1 uses 3 and 2 uses 4 (both MP4), and any
			// other value falls back to decoderType 2.
			decoderType = 2;
			this.Encode = ENCODE_H264;
		} else if (Encode == 1)
		{
			decoderType = 3;
			this.Encode = ENCODE_MP4;
		} else if (Encode == 2)
		{
			decoderType = 4;
			this.Encode = ENCODE_MP4;
		} else
		{
			decoderType = 2;
			this.Encode = ENCODE_H264;
		}
		
		Log.i(tag, "..." + FrameWidth + " " + FrameHeight);
		if (progressDialog != null)// 显示过，关闭
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		
		System.out.println("init() before");
		// The decoder is set up with the table size; DecodeAndRender adopts the decoder's own size
		// if it reports a different one.
		_decoders.init(decoderType, 1,FrameWidth,FrameHeight);
		System.out.println("init() last");
		if (this.Encode < 0 || FrameWidth < 0 || FrameHeight < 0)
		{
			return;
		}

		VideoInited = true;
		VideoStoped = false;
		this.TurnType = TurnType;
		// Three bytes per pixel: 640 x 480 gives 921,600 bytes, zeroed so an undrawn frame is
		// black.
		mPixelSize = (FrameWidth * FrameHeight) * 3;
		mPixel = new byte[mPixelSize];
		for (int i = 0; i < mPixel.length; i++)
		{
			mPixel[i] = 0;
		}
		mPixelBuffer = ByteBuffer.wrap(mPixel);

		VideoBit = Bitmap.createBitmap(FrameWidth, FrameHeight,
				Bitmap.Config.RGB_565);
	
		// Starts a new decode thread; nothing here stops an older one, so VideoStoped must be set
		// before initialising again.
		PlayVideo();
	}

	/**
	 * Each call starts another DecodeAndRender thread over the same queue and buffer.
	 */
	private void PlayVideo()
	{
		System.out.println("DecodeAndRender().start()");
		new DecodeAndRender().start();
	}

	/**
	 * VideoInited gates InitPlayer in the data callbacks; closeVideo clears it so the next packet
	 * initialises again.
	 */
	private boolean VideoInited;
	/**
	 * Volatile because closeVideo and onDestroy set it on other threads while the decode loop
	 * polls it.
	 */
	private volatile boolean VideoStoped;

	/**
	 * Consumer of VideoQueue, which the data callbacks fill. The decoder, queue and display are
	 * captured once when the thread starts. The loop runs until closeVideo or onDestroy sets
	 * VideoStoped.
	 */
	private class DecodeAndRender extends Thread { 
		private long startTime;
		private long endTime;
		private long decodeSleepTime;
		private long displaySleepTime;

		/**
		 * A non-zero result from decode counts as a frame; -1 is logged and skipped, leaving the
		 * old picture on screen.
		 */
		public synchronized void run()
		{
			
			try
			{
				VideoDecoder decoder = _decoders;
				QueueOfVideoByte videoQueue = VideoQueue;
				int result = 0;
				int PixelSize = mPixelSize;
				DisplayView display = _displayManager.currentDisplay();
				while (!VideoStoped)
				{	
					startTime = System.currentTimeMillis();
					if (!videoQueue.isEmpty())
					{
						DataBuf = videoQueue.poll();
						if (DataBuf != null)
						{
							try {
								result = decoder.decode(DataBuf,
										DataBuf.length,
										mPixelBuffer.array(), PixelSize);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (-1 == result) {
								Log.i(tag, ".........失败");
							} else {
								endTime = System.currentTimeMillis();
								
								decodeSleepTime = endTime - startTime;
								// Example: sleepTime 66 and a 20 ms decode give a 46 ms wait;
								// waits of 0 or less, or 100 ms and more, are skipped.
								displaySleepTime = sleepTime - decodeSleepTime;
                            if (displaySleepTime>0 && displaySleepTime < 100){
								sleep(displaySleepTime);
                            }
								// If the decoder reports a size other than the table's,
								// FrameWidth/FrameHeight are replaced, and a 0 width or height is
								// not drawn.
								if (FrameWidth == _decoders.frameWidth()
										&& FrameHeight == _decoders.frameHeight()) {

									//解码后画到View上面
									display.displayVideo(mPixelBuffer.array(), FrameWidth, FrameHeight, 0);
								} else {
									
									FrameWidth = _decoders.frameWidth();
									FrameHeight = _decoders.frameHeight();
									if (FrameWidth != 0 && FrameHeight != 0)
									{
										display.displayVideo(mPixelBuffer.array(), FrameWidth, FrameHeight, 0);
									}
								}
								// Only the first call starts the thumbnail thread; later calls
								// return at once.
								CaptureThumbnail();
							}
						}
					}
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	}

	/**
	 * Saving state ends the screen: UnexpectedlyStop cancels tasks and calls finish(), so nothing
	 * is ever restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		UnexpectedlyStop();
	}

	private void UnexpectedlyStop()
	{
		UnexpectedlyStop(false);
	}

	/**
	 * Stopping ends the countdown and saves the session's data use only when no Wi-Fi network is
	 * connected.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		isTimOut = true;
		System.out.println("OnStop.....");
		if(!isWiFiActive()){  
			saveFlow();
		}
		}
	
	
	/**
	 * @return true wifi
	 */
	public boolean isWiFiActive() {
	boolean connected = false;
	ConnectivityManager connectivity = (ConnectivityManager)
	this.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (connectivity != null) {
	NetworkInfo[] infos = connectivity.getAllNetworkInfo();
	if (infos != null) {
	for (NetworkInfo ni : infos) {
	// Any connected network whose type name is "WIFI" counts; with no connectivity service or no
	// networks the result is false.
	if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
	connected = true;
	break;
	}
	}
	}
	}
	return connected;
	} 
	
	/**
	 * Copies total and month from the first entry of the stored flow list; an empty list throws,
	 * which saveFlow catches.
	 */
	private FlowInfo getFlow(){
		List<FlowInfo> list = new Flow(this).GetFlow();
		FlowInfo flowInfo = new FlowInfo(); 
		flowInfo.setTotal(list.get(0).getTotal());
		flowInfo.setMonth(list.get(0).getMonth());
		return flowInfo;
	}
    
	private void saveFlow(){
		SharedPreferences flowFlag = getSharedPreferences("flowFlag", Context.MODE_PRIVATE);
		int flag = flowFlag.getInt("total", 0); 
		// Calendar.MONTH counts from 0, so January is 0; the value is passed on as is.
		int month = Calendar.getInstance().get(Calendar.MONTH); //加1后返回正确的月份
		
		try {
			// The new month total is the stored month value plus this session's flowSize; if
			// reading the stored flow fails, flowSize alone is used.
			long monthFlow = getFlow().getMonth();
			new Flow(this,flowSize,flowSize+monthFlow,month).updateTotal(flag);
		} catch (Exception e) {
			new Flow(this,flowSize,flowSize,month).updateTotal(flag);
		}
		// After the first save the "total" flag is 1, and updateTotal receives that value on later
		// saves.
		flowFlag.edit().putInt("total", 1).commit(); 
	}
	
	//恢复参数
	public void restore(View v){
		// Resets all three seek bars to 31 and sends 31 for each with codes 50, 53 and 52, the
		// same codes the seek bars use.
		brightnessSeekBar.setProgress(31);
		satSeekBar.setProgress(31);
		conSeekBar.setProgress(31);
		int level = 31;
	    setVideoLevel(50,level);
	    setVideoLevel(53,level);
	    setVideoLevel(52,level);
	}

	// 设置高清
	public void setQuality(View v) {
		// The pressed button is highlighted first, then HIGH, MIDDLE or LOW is sent for it.
		updataQualityUI(v.getId());
		switch (v.getId()) {
		case R.id.qualityHigh:
			ChangeQuality(HIGH);
			break;
		case R.id.qualitySmooth:
			ChangeQuality(MIDDLE);
			break;
		case R.id.qualitySpeed:
			ChangeQuality(LOW);
			break;
		}

	}
	
	private void ChangeQuality(int quality){
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
		if(mDevInfo != null){
		String Type = mDevInfo.getType();
		int phstream = 0;
		int[] rate = {12,15};
		int ratelev = 0;
		int[] phstreamlev = new int[3];
        // Stream values per level: H264_2 devices use 150, 240, 500 and others 300, 700, 1000; LOW
        // uses 12 from rate, MIDDLE and HIGH use 15.
        if(Type.equals("H264_2")){
        	phstreamlev[0] = 150;
        	phstreamlev[1] = 240;
        	phstreamlev[2] = 500;
        }else{
        	phstreamlev[0] = 300;
        	phstreamlev[1] = 700;
        	phstreamlev[2] = 1000;
        }
		
			// Example: MIDDLE on an H264_2 device sends stream 240 with 15; HIGH on another type
			// sends 1000 with 15.
			if(quality == LOW){
				phstream = phstreamlev[0];
				ratelev = rate[0];
			}else if(quality == MIDDLE){
				phstream = phstreamlev[1];
				ratelev = rate[1];
			}
			else{
				phstream = phstreamlev[2];
				ratelev = rate[1];
			}
            if(IsOnline){
            	ServiceCall.MonUpdateResolution(DevId, Resolution, phstream, ratelev);
            }else{
            	ServiceCall.LocalMonUpdateResolution(DevId, HKID, Resolution, phstream, ratelev);
            }
        }
	}

	/**
	 * The chosen button gets the selected background and the other two get the normal one; an
	 * unknown id only changes that view.
	 */
	private void updataQualityUI(int id) {
		findViewById(id).setBackgroundResource(R.drawable.fs_play_quality_s);
		switch (id) {
		case R.id.qualityHigh:
			findViewById(R.id.qualitySmooth).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			findViewById(R.id.qualitySpeed).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			break;
		case R.id.qualitySmooth:
			findViewById(R.id.qualityHigh).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			findViewById(R.id.qualitySpeed).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			break;
		case R.id.qualitySpeed:
			findViewById(R.id.qualitySmooth).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			findViewById(R.id.qualityHigh).setBackgroundResource(
					R.drawable.hs_player_control_quality_item);
			break;
		}

	}
	/**
	 * Stops the helper loops, cancels pending or running tasks and the unfinished call task,
	 * closes the calling dialog, and finishes the activity unless isFinish is true.
	 */
	private void UnexpectedlyStop(boolean isFinish)
	{
		showRate = false;
		isTimOut = true;
		// timeOutCount is static, so it is reset here for the next time this screen opens.
		timeOutCount = 60;
		if (CaptureAsyncTask != null)
		{
			if (CaptureAsyncTask.getStatus() == AsyncTask.Status.RUNNING
					|| CaptureAsyncTask.getStatus() == AsyncTask.Status.PENDING)
			{
				CaptureAsyncTask.cancel(true);
			}
		}
		if (ccat != null)
		{
			if (ccat.getStatus() == AsyncTask.Status.RUNNING
					|| ccat.getStatus() == AsyncTask.Status.PENDING)
			{
				ccat.cancel(true);
			}
		}
		if (caat != null)
		{
			if (caat.getStatus() == AsyncTask.Status.RUNNING
					|| caat.getStatus() == AsyncTask.Status.PENDING)
			{
				caat.cancel(true);
			}
		}
		if (casat != null)
		{
			if (casat.getStatus() == AsyncTask.Status.RUNNING
					|| casat.getStatus() == AsyncTask.Status.PENDING)
			{
				casat.cancel(true);
			}
		}
		if (ServiceCall != null)
		{
			if (cat != null)
			{
				// A call task whose invite answer has arrived (IsDone) is left to end on its own.
				if (!cat.IsDone)
				{
					if(!cat.isCancelled()){
						cat.cancel(true);
					}
				}
			}
			
			if (progressDialog != null)// 显示过，关闭
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				progressDialog = null;
			}

		}

		Log.e(tag, "isFinish=" + isFinish);
		if(!isFinish){
			try
			{
				
				finish();
			} catch (Exception e)
			{
				
			}
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// The display manager is resumed together with the activity.
		_displayManager.onResume();
	}


	@Override
	protected void onDestroy() 
	{
		// Pending countdown messages are removed first so no timeout toast appears after destroy,
		// and the rate and decode threads are told to end. A call task still waiting for its
		// answer is cancelled, as the answer no longer reaches this screen.
		// An active recording is closed, and callbacks are unregistered before unbinding.
		timeOutHandler.removeCallbacksAndMessages(null);
		showRate = false;
		VideoStoped = true;
		if (cat != null)
		{
			cat.cancel(true);
		}
		if(ServiceCall != null && ServiceCall.isAviRecord()){
			ServiceCall.closeAviRecordAudio();
		}
		
		if (ServiceCall != null)
		{
			ServiceCall.unregisterCallback(CallbackForVideo);
			ServiceCall.unregisterCallback(SetAccessCallback);
		}
		if (serviceConnection != null)
		{
			unbindService(serviceConnection);
		}
		if (xSlideForPosition != null)
		{
			xSlideForPosition.destroy();
		}
		if (xSlideForChannel != null)
		{
			xSlideForChannel.destroy();
		}
		super.onDestroy();
		System.gc();
	}

	
	/**
	 * Without an audio type the user only sees a toast; otherwise a naming toast is shown and a
	 * listen task starts.
	 */
	private void CallAudioNow()
	{
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		
		// mDevInfo is read only for its name in the message; with no device on the display and a
		// terminal set, getName throws.
		if (DevAudioType == null || DevAudioType.trim().length() == 0)
		{
			xToast.makeText(getApplicationContext(),
							R.string.str_Audio_Calling5).show();
		} else
		{
			String VideoCallingText = null;
			if (TerminalFromList != null)
			{
				VideoCallingText = String.format(
						getResources().getString(R.string.str_Audio_Calling),
						mDevInfo.getName());
			} else if (TerminalLanFromList != null)
			{
				VideoCallingText = String.format(
						getResources().getString(R.string.str_Audio_Calling),
						mDevInfo.getName());
			} else
			{
				VideoCallingText = getResources().getString(
						R.string.str_Audio_Calling2);
			}
			xToast.makeText(getApplicationContext(),
					VideoCallingText).show();
			
			// The first request runs with no parameter; later ones pass 1, which makes
			// CallAudioAsyncTask close the previous audio and wait 1 second before opening again.
			if (caat == null)
			{
				caat = new CallAudioAsyncTask();
				caat.execute();
			} else
			{
				caat = new CallAudioAsyncTask();
				caat.execute(1);
			}
			
		}
	}

	private void CloseAudioNow(String devId)
	{
		if (IsOnline)
		{
			// Online and LAN use different close calls; the device id parameter is not used.
			ServiceCall.CloseAudio();
		} else
		{
			ServiceCall.CloseAudioLan();
		}
	}

	/**
	 * Same flow as CallAudioNow, for talking: the first request starts at once and later ones pass
	 * 1 to close the previous session first.
	 */
	private void CallAudioSayNow()
	{
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay()
				.userData();
		if (DevAudioType == null || DevAudioType.trim().length() == 0)
		{
			xToast.makeText(getApplicationContext(),
					R.string.str_Audio_Calling5).show();
		} else
		{
			String VideoCallingText = null;
			if (TerminalFromList != null)
			{
				VideoCallingText = String.format(
						getResources().getString(R.string.str_Audio_Calling),
						mDevInfo.getName());
			} else if (TerminalLanFromList != null)
			{
				VideoCallingText = String.format(
						getResources().getString(R.string.str_Audio_Calling),
						mDevInfo.getName());
			} else
			{
				VideoCallingText = getResources().getString(
						R.string.str_Audio_Calling2);
			}
			xToast.makeText(getApplicationContext(),
					VideoCallingText).show();
			
			if (casat == null)
			{
				casat = new CallAudioSayAsyncTask();
				casat.execute();
			} else
			{
				casat = new CallAudioSayAsyncTask();
				casat.execute(1);
			}
		}

	}

	private void CloseAudioSayNow()
	{
		if (IsOnline)
		{
			ServiceCall.CloseAudioSay();
		} else
		{
			ServiceCall.CloseAudioSayLan();
		}

	}

	/**
	 * Marks the player as uninitialised and stopped before closing the call, so the decode thread
	 * leaves its loop and the next packet would initialise again.
	 */
	public void closeVideo()
	{
		try
		{
			DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay()
					.userData();

		     VideoInited = false;
			 VideoStoped = true;
	
			 if (IsOnline)
				{
					ServiceCall.CloseVideo(mDevInfo.getDevId(), mDevInfo.getCallId());
				}
				else if (!IsOnline)
				{
					ServiceCall.CloseVideoLan(mDevInfo.getCallId());
					TerminalLanFromList = null;
				}
			 
			// The 300 ms sleep runs on the caller's thread, which is the main thread for button
			// clicks.
			Thread.sleep(300);
			
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Zeroes the last-packet time and empties the queue before a new call starts.
	 */
	private void ClearScreenForCall()
	{
		LastPacketTime = 0;
		VideoQueue.clear();
	}

	/**
	 * Index of the device being recorded, set in StartRecord and only printed by GetDataCallback.
	 */
	private int recordIndex;

	
	/**
	 * Toggles recording: stops it when active, otherwise opens a new AVI file. Returns whether
	 * recording is on after the toggle.
	 */
	private boolean StartRecord()
	{
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
		String audioType = mDevInfo.getAudioType();
		String videoType = mDevInfo.getType();
		int m_audioType = 3;
		int m_videoType = 0;
		int width=FrameWidth;
		int height=FrameHeight;
		recordIndex = mDevInfo.getIndex();
		DevId = mDevInfo.getDevId();
		// Stopping also clears gIfream, so a later recording waits again for an IFrame 2 packet.
		if(ServiceCall.isAviRecord()){
			gIfream = 0;
			ServiceCall.closeAviRecordAudio();
			ServiceCall.setAviRecord(false);
			Log.v(tag, "Stop Record Video");
		}else{
			try{
				Log.v(tag,"Start Record Video");
				Global.CheckDir(Global.GetRecordVideoFilePath());
					// MJPEG video is passed as 1 and anything else as 0; G711 audio as 4 and
					// anything else as 3.
					if(videoType.equals("MJPEG")){
					   m_videoType = 1;
					}
					if(audioType.equals("G711")){
						m_audioType = 4;
					}
				// Files go into a folder per day, named DevId.HH.mm.ss.avi, e.g. "X.14.05.09.avi"
				// for device X.
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				String filePath = Global.GetRecordVideoFilePath()+date ;
				x.Studio.Kernel.Global.CheckDir(filePath);
				String fileName = DevId+"."+new SimpleDateFormat("HH.mm.ss").format(new Date())+".avi";
				System.out.println(m_videoType+" "+m_audioType+" "+width+" "+height);
				// The current frame size and the fixed value 15 are passed on; a result of 0 or
				// more turns recording on, a negative one leaves it off.
				int result = ServiceCall.initAviRecord(m_videoType,15, width, height, m_audioType,filePath, fileName);
				System.out.println(result);
				ServiceCall.setAviRecord(result >= 0);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return ServiceCall.isAviRecord();
	}

	/**
	 * Slides the control and info bars in when hidden and out when shown; in landscape the
	 * landscape control bar is animated instead of the portrait one.
	 */
	private void HideControlBar()
	{
		if (IsHideBar)
		{
			IsHideBar = false;
			IsHideUIOfUpdateUIOfControlBar = true;

			ConbarAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.video_controlbar_enter);
			InfoBarAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.video_infobar_enter);
			if(!IsLandScape){
			ControlBarLayout.startAnimation(ConbarAnimation);
			ControlBarLayout.setVisibility(View.VISIBLE);
			}else{
			ControlBarLayout_.startAnimation(ConbarAnimation);
			ControlBarLayout_.setVisibility(View.VISIBLE);	
			}
			InfoBarLayout.startAnimation(InfoBarAnimation);
		} else
		{
			IsHideBar = true;
			IsHideUIOfUpdateUIOfControlBar = true;

			ConbarAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.video_controlbar_exit);
			InfoBarAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.video_infobar_exit);
			if(!IsLandScape){
				ControlBarLayout.startAnimation(ConbarAnimation);
				ControlBarLayout.setVisibility(View.INVISIBLE);
			}else{
				ControlBarLayout_.startAnimation(ConbarAnimation);
				ControlBarLayout_.setVisibility(View.INVISIBLE);
			}
			InfoBarLayout.startAnimation(InfoBarAnimation);
		}
	}

	/**
	 * Each call flips one arrow overlay for direction 1 left, 2 right, 3 up, 4 down; other values
	 * change nothing.
	 */
	private void showPtzArrow(int Direction)
	{
		switch (Direction)
		{
		case 1:
			if (findViewById(R.id.BtnPTZ_Left_B).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.BtnPTZ_Left_B).setVisibility(View.GONE);
			} else
			{
				findViewById(R.id.BtnPTZ_Left_B).setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (findViewById(R.id.BtnPTZ_Right_B).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.BtnPTZ_Right_B).setVisibility(View.GONE);
			} else
			{
				findViewById(R.id.BtnPTZ_Right_B).setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (findViewById(R.id.BtnPTZ_Up_B).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.BtnPTZ_Up_B).setVisibility(View.GONE);
			} else
			{
				findViewById(R.id.BtnPTZ_Up_B).setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			if (findViewById(R.id.BtnPTZ_Down_B).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.BtnPTZ_Down_B).setVisibility(View.GONE);
			} else
			{
				findViewById(R.id.BtnPTZ_Down_B).setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	
	
	/**
	 * Shows the arrow and auto-cruise buttons in their inactive look when the device has no PT.
	 */
	private void disabledPTZ()
	{
		
		SubPanelOfPTZ.findViewById(R.id.BtnPTZ_Left).setBackgroundResource(
				R.drawable.ptz_left_highlight);
		SubPanelOfPTZ.findViewById(R.id.BtnPTZ_Right).setBackgroundResource(
				R.drawable.ptz_right_highlight);
		SubPanelOfPTZ.findViewById(R.id.BtnPTZ_Up).setBackgroundResource(
				R.drawable.ptz_up_highlight);
		SubPanelOfPTZ.findViewById(R.id.BtnPTZ_Down).setBackgroundResource(
				R.drawable.ptz_down_highlight);
		SubPanelOfPTZ.findViewById(R.id.BtnPTZ_Auto).setBackgroundResource(
				R.drawable.auto_scan_s);
	}

	/**
	 * Saves the current frame as a PNG into the day's record folder and also stores it as the
	 * device thumbnail. Results: 0 saved, 1 failed, 2 no mounted external storage.
	 */
	private class CaptureAsyncTask extends AsyncTask<Integer, Integer, Integer>
	{
		private DevInfo devInfo;

		public CaptureAsyncTask(DevInfo devInfo)
		{
			this.devInfo = devInfo;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int resultCode;
			String id = devInfo.getDevId();
			
			try{
				int width = FrameWidth;
				int height = FrameHeight;
				// The buffer is sized for three bytes per pixel from the frame size at the moment
				// of capture.
				byte[] rebuff = new byte[width * height * 3];
				ServiceCall.Capture(mPixelBuffer.array(), rebuff, width,
						height);
				VideoBit = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				VideoBit.copyPixelsFromBuffer(ByteBuffer.wrap(rebuff));
				Bitmap VideoBitmap = Bitmap.createBitmap(VideoBit);
				String Path = "";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
					String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					Path  =Global.GetRecordVideoFilePath()+date+"/";
					x.Studio.Kernel.Global.CheckDir(Path);
					// File name is id.HH.mm.ss.png inside the day folder, the same pattern
					// StartRecord uses for videos.
					File file = new File(Path+id+"."+ new SimpleDateFormat("HH.mm.ss").format(new Date()) + ".png");
					FileOutputStream fos = new FileOutputStream(file);
						if (VideoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
						{
							fos.flush();
							fos.close();
							CaptureThumbnail(VideoBitmap,id);
							resultCode = 0;
						} else
						{
							fos.close();
							resultCode = 1;
						}
					fileName = null;
				} else
				{
					resultCode = 2;
				}
				// The full bitmap is recycled here; CaptureThumbnail worked on its own copy.
				if (VideoBitmap != null && !VideoBitmap.isRecycled()) 
				{
					VideoBitmap.recycle();
				}
				
			} 
			catch (FileNotFoundException fe)
			{
				resultCode = 1;
			} catch (IOException ex)
			{
				resultCode = 1;
			}
			catch(Exception ex){
				resultCode = 1;
				ex.printStackTrace();
			}
			finally {
				System.gc();
			}
			return resultCode;

		}

		/**
		 * Only failures get a toast, since Capture already showed the success message.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 1)
			{
				xToast.makeText(Video.this, R.string.str_Player_Capture_Error).show();
			} else if (result == 2)
			{
				xToast.makeText( Video.this, R.string.str_No_SdCard).show();
			}
		}
	}
	
	//截取定位图片
	private class CapturePostionAsyncTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Captures the current frame into the preset file given by PresetClickListener and shows
		 * it on the preset button.
		 */
		private DevInfo devInfo;
		private String FileName;
		private File postionFile;
		private ImageView postionView;

		public CapturePostionAsyncTask(DevInfo devInfo,ImageView postionView,File postionFile)
		{
			this.devInfo = devInfo;
			this.postionView = postionView;
			this.postionFile = postionFile;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int resultCode;
			// Also sets the activity's DevId from the task's device.
			DevId = devInfo.getDevId();
			try{
				int width = FrameWidth;
				int height = FrameHeight;
				byte[] rebuff = new byte[width * height * 3];
				ServiceCall.Capture(mPixelBuffer.array(), rebuff, width,
						height);
				VideoBit = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				VideoBit.copyPixelsFromBuffer(ByteBuffer.wrap(rebuff));
				Bitmap VideoBitmap = Bitmap.createBitmap(VideoBit);
				//压缩然后覆盖,压缩一次即可
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
						System.out.println(""+postionFile);
						FileOutputStream fos = new FileOutputStream(postionFile);
						// PNG is lossless, so the quality value 1 has no effect on the written
						// image.
						if (VideoBitmap.compress(Bitmap.CompressFormat.PNG, 1, fos))
						{
							fos.flush();
							fos.close();
							Message mMessage = Message.obtain();
							mMessage.obj = VideoBitmap;
							mMessage.arg1 = postionView.getId();
							// The bitmap goes to the handler for display and is not recycled here.
							capturePostionHandler.sendMessage(mMessage);
							resultCode = 0;
						} else
						{
							fos.close();
							resultCode = 1;
						}
					fileName = null;
				} else
				{
					resultCode = 2;
				}
			} 
			catch(Exception ex){
				resultCode = 1;
				ex.printStackTrace();
			}
			finally {
				System.gc();
			}
			return resultCode;

		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 1)
			{
				xToast.makeText(Video.this, R.string.str_Player_Capture_Error).show();
			} else if (result == 2)
			{
				xToast.makeText( Video.this, R.string.str_No_SdCard).show();
			}
		}
	}
	
	/**
	 * Swipe control: sends the direction, and on result 0 toggles the arrow overlay on, waits 1
	 * second, toggles it off and sends 0 to stop.
	 */
	private class CallControlAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
			if (params != null && params.length > 0)
			{
				int Direction  = params[0];
				
				DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
				int ptzResult = 0;
				System.out.println("CallControlAsyncTask="+mDevInfo);
				if (mDevInfo != null)
				{
					// LastDirection 0 blocks new Control calls until this move ends.
					if (Direction > 0){
						LastDirection = 0;
						if (IsOnline){
							ptzResult = ServiceCall.ControlPTZA(mDevInfo.getDevId(),Direction, mDevInfo.getChannel());
							if(ptzResult == 0){ //return control successful
								try {
									pat = new PtzArrowAsyncTask();
									pat.execute(Direction);
									// The two PtzArrowAsyncTask runs flip the same overlay, so it
									// is shown for about the 1-second wait.
									Thread.sleep(1000);
									pat = new PtzArrowAsyncTask();
									pat.execute(Direction);
									ServiceCall.ControlPTZA(mDevInfo.getDevId(), 0,mDevInfo.getChannel());
								} catch (Exception ex){
									ex.printStackTrace();
								}
							}

						} else{
							ptzResult = ServiceCall.ControlPTZALan(mDevInfo.getHkid(),Direction, mDevInfo.getChannel());
							if(ptzResult == 0){ //return control successful
								try {
									pat = new PtzArrowAsyncTask();
									pat.execute(Direction);
									Thread.sleep(1000);
									pat = new PtzArrowAsyncTask();
									pat.execute(Direction);
									ServiceCall.ControlPTZALan(mDevInfo.getHkid(),0, mDevInfo.getChannel());

								} catch (Exception ex){
									ex.printStackTrace();
								}
							}
						}
						// Set back to -1 even when the move was refused, so the next swipe is
						// accepted.
						LastDirection = -1;
					} else
					{
						// Direction 0 or less only sends stop, always through the online call.
						ServiceCall.ControlPTZA(mDevInfo.getDevId(), 0,mDevInfo.getChannel());
				    }
				}
			}

			return null;
		}

	}
	/**
	 * Passes the direction straight through so showPtzArrow runs in onPostExecute on the main
	 * thread.
	 */
	class PtzArrowAsyncTask extends AsyncTask<Integer, Integer, Integer>
	{
		 
		@Override
		protected Integer doInBackground(Integer... params)
		{
			return params[0];
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			showPtzArrow(result);
		}
	}
	
	class showPtzArrowThread extends Thread{

		@Override
		public void run() {
			super.run();
			
		}
		
	}
	
	/**
	 * Shared tap listener for the preset buttons; all logic is in PresetClickListener.
	 */
	class onPostionClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			PresetClickListener(v);		
		}
	}
	
	/**
	 * A fresh item listener holding the long-pressed view is set on every press, so the menu acts
	 * on the last button pressed.
	 */
	class OnLongPostionClickListener implements OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			if(postionMenuListView == null){
				postionMenuListView = (ListView)findViewById(R.id.list_postion);
				postionItemListAdapter = new xRightMenuAdapter(Video.this, getPostionMenuItem());
				postionMenuListView.setAdapter(postionItemListAdapter);
			} 	
			postionMenuListView.setOnItemClickListener(new OnItemPostionClickListenerImpl(v));
			postionMenuListView.setVisibility(View.VISIBLE);
			return true;
			}
	}
	
	 private class OnItemPostionClickListenerImpl implements OnItemClickListener
	 {
		 View v;
		 public OnItemPostionClickListenerImpl(View v)
		 {
			 this.v = v;
		 }
		 
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int postion,
							long id)
		 {
			 postionMenuListView.setVisibility(View.GONE);
			 // Position 2, the cancel entry, only hides the menu.
			 switch (postion)
			 {
			case 0:
				deletePostion(v);
				break;
			case 1:
				replacePostion(v);
				break;
			}
		 }
	}

	 /**
	  * Starts the call: registers data callbacks, then places a live or card-replay call and
	  * attaches a DevInfo to the display. Returns "1" when the terminal supports audio, ""
	  * otherwise.
	  */
	 private class CallAsyncTask extends AsyncTask<Integer, Integer, String>
		{
			public boolean IsDone = false;
		
			@Override
			protected String doInBackground(Integer... params)
			{
				String returnValue = "";
				try
				{
					// Gives the service bind started in onCreate time to set ServiceCall before it
					// is used.
					Thread.sleep(800);
					ClearScreenForCall();
					if (IsOnline)
					{
						ServiceCall.RegionVideoDataServer();
						ServiceCall.RegionAudioDataServer();
						isVideoCall = true;
						// A replay asks the service for the card file from the intent; no DevInfo
						// is attached in that case.
						if(IsReplay){
							ServiceCall.ReSdDataServer();
							Log.i(tag, 
									"Call:" + DevId + "," + fileName + "," + 0);
							 replayCallId = ServiceCall.CallSdVideo(
									DevId, fileName, 0);
				        }else{
				        	
				        	if (TerminalFromList != null)
							{
								String Type = TerminalFromList
										.getTypeStringForCall();
								String DevName = TerminalFromList.getName();
								if (TerminalFromList.IsSupportAudio())
								{
									returnValue = "1";
								}
								if (ServiceCall != null)
								{
									// H264 and H264_2 devices use the per-device sub-stream
									// preference; other online types always use stream 0.
									isSubStream = streamFlag.getBoolean(DevId, true);
									if(Type.equals("H264")||Type.equals("H264_2")){
										streamType = isSubStream?0:1;
									}else{
										streamType = 0;
									}
									 
									Log.i(tag, 
											"Call:" + DevId + "," + Type + "," + streamType);
									String CallId = ServiceCall.CallVideo(DevId, Type,
											Channel,streamType);
									DevInfo mDevInfo = new DevInfo();
									mDevInfo.setDevId(DevId);
									mDevInfo.setHkid(HKID);
									mDevInfo.setType(Type);
									mDevInfo.setChannel(Channel);
									mDevInfo.setAudioType(DevAudioType);
									mDevInfo.setCallId(CallId);
									mDevInfo.setName(DevName);
									_displayManager.currentDisplay().setUserData(mDevInfo);
								}
								// Waits until GetDoInviteCallback sets IsDone; cancelling the task
								// interrupts the sleep and ends the wait through the catch.
								while (!IsDone)
								{
									Thread.sleep(200);
								}
							} 
				        }
					} else
					{
						isVideoCall = true;
						int regionResult = ServiceCall.RegionVideoDataServer();
						ServiceCall.RegionAudioDataServer();
						 if(IsReplay){
							 System.out.println("fileName = "+fileName);
                             ServiceCall.ReSdDataServer();
                             replayCallId = ServiceCall.CallLanSdVideo(HKID, fileName, 0);
						}else{
					    if (TerminalLanFromList != null)
					    {
							String Type = TerminalLanFromList.videoType;
							if (TerminalLanFromList.IsSupportAudio())
							{
								returnValue = "1";
							}
	
							if (ServiceCall != null)
							{
								// On the LAN the call is placed only when registering the video
								// callback returned 0.
								if (regionResult == 0)
								{
									isSubStream = streamFlag.getBoolean(DevId, true);
									if(Type.equals("H264")||Type.equals("H264_2")){
										streamType = isSubStream?0:1;
									}else{
										// On the LAN an MPEG4 device uses stream 1 and other
										// non-H264 types stream 0.
										streamType = Type.equals("MPEG4")?1:0;
									}
									
									String Callid = ServiceCall.CallLanVideo(HKID, Type,Channel,streamType);
									DevInfo mDevInfo = new DevInfo();
									mDevInfo.setDevId(DevId);
									mDevInfo.setName(DevId);
									mDevInfo.setHkid(HKID);
									mDevInfo.setType(Type);
									mDevInfo.setChannel(Channel);
									mDevInfo.setAudioType(DevAudioType);
									mDevInfo.setCallId(Callid);
									_displayManager.currentDisplay().setUserData(mDevInfo);
									Log.i(tag, "CallId:" + Callid  + "," + Type + "," +Channel);
								}
							}
						}
					}
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return returnValue;
			}

			@Override
			protected void onPostExecute(String result)
			{

			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		}
	 
	/**
	 * Opens listening for the current device, first closing the previous session and waiting 1
	 * second when called with 1.
	 */
	private class CallAudioAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
		
			DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
			try
			{
				// Only the exact parameter 1 closes first; an empty call opens directly.
				if (params != null && params.length > 0 && params[0] == 1)
				{
					if (IsOnline)
					{
						ServiceCall.CloseAudio();
					} else
					{
						ServiceCall.CloseAudioLan();
					}
					Thread.sleep(1000);
				}
				if (IsOnline)
				{
					if (mDevInfo != null && ServiceCall != null)
					{
						System.out.println("Call Audio "+mDevInfo.getDevId()+"##########");
						ServiceCall.CallAudioListen(mDevInfo.getDevId(),mDevInfo.getAudioType());
						
					}
				} else
				{
					if (mDevInfo != null && ServiceCall != null)
					{
						ServiceCall.CallAudioListenLan(mDevInfo.getHkid(),mDevInfo.getAudioType());
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (progressDialog != null)// 显示过，关闭
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			
		}
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}
		
	}

	/**
	 * Opens talking; when called with 1 it closes the previous session and waits 1 second first.
	 */
	private class CallAudioSayAsyncTask extends
			AsyncTask<Integer, Integer, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
			try
			{
				if (params != null && params.length > 0 && params[0] == 1)
				{
					if (IsOnline)
					{
						ServiceCall.CloseAudioSay();
					} else
					{
						ServiceCall.CloseAudioSayLan();
					}
					Thread.sleep(1000);
				}
				 DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
				if (IsOnline)
				{
					// Online it uses the activity's DevId and DevAudioType, and requires the
					// intent terminal; on the LAN it uses the displayed device's HKID and audio
					// type.
					if (TerminalFromList != null && ServiceCall != null)
					{
						ServiceCall.CallAudioSay(DevId,DevAudioType);
					}
				} else
				{
					if (mDevInfo != null)
					{
						ServiceCall.CallAudioSayLan(mDevInfo.getHkid(),mDevInfo.getAudioType());
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}	
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
		
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
	
	/**
	 * Sends a preset call or store for 1 to 16, using IsPresetCall as read when the task runs;
	 * returns the service result, or -1 when nothing was sent.
	 */
	private class CallPresetAsyncTask extends
	AsyncTask<Integer, Integer, Integer>
	{
		DevInfo devInfo;
		
		public CallPresetAsyncTask(DevInfo devInfo){
			this.devInfo = devInfo;
		}	
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int resultCode = -1;
			if (params != null && params.length > 0)
			{
				int Preset = params[0];
				if (Preset > 0 && Preset < 17)
				{
					if (ServiceCall != null)
					{
						if (IsOnline && devInfo != null)
						{
							resultCode = ServiceCall.Preposition(devInfo.getDevId(), Preset,IsPresetCall);
						} else if (!IsOnline && devInfo != null)
						{
							resultCode = ServiceCall.PrepositionLan(devInfo.getHkid(), Preset, IsPresetCall);
						}
						
					}
				}
			}
			return resultCode;
		}

	}

		/**
		 * Static, so the count survives from one Video instance to the next; UnexpectedlyStop and
		 * the countdown's expiry reset it to 60.
		 */
		static int timeOutCount = 60;
		
		/**
		 * When true the countdown thread stops; InitPlayer, onStop, UnexpectedlyStop and the
		 * expiry set it.
		 */
		boolean isTimOut = false; 
		/**
		 * Posts one tick per second to timeOutHandler while isTimOut is false.
		 */
		class timeOutThread implements  Runnable {  
		    public void run() {  
		        while (!isTimOut) {  
		            Message message = new Message();  
		            message.what = 1;  
		            timeOutHandler.sendMessage(message);  
		            try {  
		                Thread.sleep(1000);  
		            } catch (InterruptedException e) {  
		                Thread.currentThread().interrupt();  
		            }  
		        }  
		    }  
		}  
		
		
		 /**
		  * Each tick counts down; the tick at 0 ends the countdown, resets it to 60 and shows the
		  * network-error toast, 61 ticks after a full start.
		  */
		 private Handler timeOutHandler = new Handler() {  
		        public void handleMessage(Message msg) {  
		            switch (msg.what) {  
		            case 1:  
		               if(timeOutCount > 0){
		            	   timeOutCount--;
		                   System.out.println("...."+timeOutCount);
		                   
		               }else{
		            	   // Setting isTimOut ends the thread, so the toast appears once per
		            	   // countdown.
		            	   isTimOut = true;
		            	   timeOutCount = 60;
		            	   xToast.makeText(Video.this, R.string.str_Net_Error).show();
		               }
		            break;  
		  
		            }  
		     
		            super.handleMessage(msg);  
		        }  
		    };  

	@Override
	public void onSwipeOnDisplay(DisplayView display, int direction)
	{
		long when = System.currentTimeMillis();
		// Swipes closer than 500 ms to the last one, tracked in Global.ptzTime, are ignored.
		if (when - Global.ptzTime >= 500) {
			int dir = 0; 
			// Swipe directions 0, 1, 2, 3 become move codes 4, 3, 2, 1; any other value leaves 0
			// and CallControlAsyncTask only sends stop.
			switch(direction){
			case 0:
				dir = 4;break;
			case 1:
				dir = 3;break;
			case 2:
				dir = 2;break;
			case 3:
				dir = 1;break;
			}
			if(isPermission){
				Control(dir);
			}else{
				xToast.makeText(getApplicationContext(), R.string.str_video_permission).show();
			}
			
			Global.ptzTime = when;
		}
	}

	/**
	 * A touch on the video hides the panels and, when a device is attached, refreshes its info and
	 * turns the return button into close video; without a device the return button asks to leave.
	 */
	@Override
	public void onTouchStart()
	{
		if(IsLandScape){
			UpdateUIOfControlBar();
		}
		UpdateUIOfHidenAllControlBar();
		DevInfo mDevInfo = (DevInfo) _displayManager.currentDisplay().userData();
		if(mDevInfo != null){
			tvName.setText(mDevInfo.getName());
			
			DevId = mDevInfo.getDevId();
			HKID = mDevInfo.getHkid();
			if (IsOnline)
			{
				ServiceCall.GetWanDevInfo(DevId,0);
			} else
			{
				ServiceCall.GetLanDevInfo(HKID,DevId, 0);
			}
			// The record button is enabled for MJPEG devices or whenever no recording is running.
			if(mDevInfo.getType().equals("MJPEG")){
				findViewById(R.id.BtnControlVideo).setBackgroundResource(R.drawable.fs_player_record_s);
				findViewById(R.id.BtnControlVideo).setEnabled(true);
			}else if(!ServiceCall.isAviRecord()){
				findViewById(R.id.BtnControlVideo).setBackgroundResource(R.drawable.fs_player_record_s);
				findViewById(R.id.BtnControlVideo).setEnabled(true);
			}
			ReturnBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_btn_close));
			ReturnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeVideo();
					tvName.setText("");
				}
			});
		}else{
			ReturnBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
			ReturnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowCloseDialog();
				}
			});
		}
	}

	
	/**
	 * Selection changes between displays are only logged.
	 */
	@Override
	public void onSelectionChanged(DisplayView fromDisplay,
			DisplayView toDisplay)
	{
		System.out.println("onSelectionChanged...........");
	}

	// 获取风格资源文件中数据
	private void initDefaultView()
	{
		
		// Copies the raw background image to a file and hands both the path and the bytes to the
		// service as the 320 x 240 play background.
		String pathName = Global.root + "video_play_bg_.bmp";
		try
		{
			InputStream in = getResources().openRawResource(R.raw.video_play_bg);
			FileOutputStream fos = new FileOutputStream(pathName);
			// The buffer is sized from in.available() before reading.
			int length = in.available();
			rebyte = new byte[length];
			int rc = 0;
			while (true) {
				rc = in.read(rebyte, 0, rebyte.length);
				if (rc > 0) {
					System.out.println(rc);
				} else {
					break;
				}
			}

			fos.write(rebyte);
			fos.close();
			ServiceCall.SetPlayBg(pathName, rebyte, 320, 240);
			// Draws the background on displays from index 1 up to _displayNum - 1; with the
			// default of 1 display none is drawn.
			for(int i=1;i<_displayNum;i++)
				setDefaultView(null, i, rebyte);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * A null view means the display at the given index is used.
	 */
	private void setDefaultView(DisplayView dv,int index,byte[] rebyte){
		
		if(dv==null){
			_displayManager.displayAtIndex(index).displayVideo(rebyte,320, 240, 0);
		}else{
			dv.displayVideo(rebyte,320, 240, 0);
		}
	}
	
	/**
	 * flag picks the setting to send: 1 brightness (code 50), 2 saturation (53), 3 contrast (52).
	 * Nothing is sent while dragging, only on release.
	 */
	class SeekBarListener implements OnSeekBarChangeListener
	{
		int flag;
		public SeekBarListener(int flag)
		{
			this.flag = flag;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			int brilevel = brightnessSeekBar.getProgress();
			// A level of 0 is sent as 1, so the smallest value the device gets is 1.
			brilevel = (brilevel == 0) ? 1 : brilevel;
			int satlevel = satSeekBar.getProgress();
			satlevel = (satlevel == 0) ? 1 : satlevel;
			int conlevel = conSeekBar.getProgress();
			conlevel = (conlevel == 0) ? 1 : conlevel;

			switch (flag)
			{
			case 1:
				setVideoLevel(50,brilevel);
				break;
			case 2:
				setVideoLevel(53,satlevel);
				break;
			case 3:
				setVideoLevel(52,conlevel);
				break;
			}
		}

	}
    
    @SuppressWarnings("rawtypes")
	private List devList = null;
    
    /**
     * Built once and reused. Confirm with an empty field shows a toast; otherwise it sends the
     * password, restarts the countdown value and closes, and SetAccessCallback then starts a new
     * call. Cancel closes and ends the video.
     */
    private void showUpdatePwdTipDialog(){

		if (updatePwdDialog == null) {
			updatePwdDialog = new Dialog(Video.this, R.style.dialog);
			
			View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_update_pwd,null);
			WindowManager.LayoutParams lp = updatePwdDialog.getWindow().getAttributes();
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			lp.width = dm.widthPixels;
			updatePwdDialog.setContentView(layout);
			updatePwdDialog.setCanceledOnTouchOutside(true);
			updatePwdDialog.getWindow().setAttributes(lp);
			
			final EditText pwdEdit = (EditText) updatePwdDialog.getWindow().findViewById(R.id.pwd_edit);
			
			Button updateTipBtn = (Button) updatePwdDialog.getWindow().findViewById(R.id.updatetip_btn_1);
			updateTipBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println(DevId);
					if(pwdEdit.getText().toString().length()==0){
						xToast.makeText(Video.this,R.string.str_accesspassword_empty).show();
					}else{
						// The password goes with the activity's current DevId and the values 3 and
						// 0.
						ServiceCall.SetAccessPwd(DevId,pwdEdit.getText().toString(), 3, 0);
						timeOutCount = 60;
						updatePwdDialog.dismiss();
						}
					
				}
			});
			
			Button updateTipBtn1 = (Button) updatePwdDialog.getWindow().findViewById(R.id.updatetip_btn_2);
			updateTipBtn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updatePwdDialog.dismiss();
					closeVideo();
				}
			});
			
		}
		
		updatePwdDialog.show();

    }
    
}
