/*
 * Plays a preroll ad video full screen from a PrerollInfo passed in the intent, sends its tracking
 * URLs, then opens NowPlayingActivity. onCreate builds the surface and sends the impression URLs.
 * surfaceCreated starts PlayThread, which prepares a MediaPlayer without blocking. onPrepared
 * starts playback, sends the start URL and starts TimerUpdateThread, which sends the midpoint URL.
 * When playback ends, videoComplete sends the complete URL and moves on. A phone-state listener
 * mutes the sound during calls, and the back key is blocked so the ad cannot be skipped.
 */
package com.callavik.play;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.LinearLayout;

import com.callavik.Log;
import com.callavik.http.HttpDataGetter;
import com.callavik.view.ScreenManager;
import com.callavik.view.SplashActivity;
import com.callavik.vo.PrerollInfo;

import java.util.Vector;

// video play
public class VideoPlayActivity extends Activity
{

	private static final String TAG = "com.callavik.play.VideoPlayScreen";

	/**
	 * Created on PlayThread and read by the listeners, the call-state listener and the timer
	 * thread. Setting it to null in videoComplete or onDestroy ends the timer loop.
	 */
	private MediaPlayer mMediaPlayer;

	private int mVideoWidth;
	private int mVideoHeight;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private String path;
	private LinearLayout mainLayout;

	private PrerollInfo prerollInfo;
	/**
	 * Length in milliseconds, read once in onPrepared; half of it is the midpoint threshold.
	 */
	private long duration;

	private ProgressDialog bufferingDialog;

	/**
	 * Once true, a later onPrepared call is treated as the end of the video.
	 */
	private boolean isVideoStart = false;
	private boolean isPhoneCalling;
	/**
	 * surfaceCreated can run again when the surface is rebuilt; this flag keeps it to a single
	 * PlayThread.
	 */
	private boolean isCallVideoPlay = false;
	private PhoneStateListener phoneStateListener;
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// When the re-entry flag is set, the activity closes without building its views and clears
		// the flag.
		if(SplashActivity.ifReentry)
		{
			finish();
			onDestroy();
			SplashActivity.ifReentry = false;
		}else{

			bufferingDialog = ProgressDialog.show(VideoPlayActivity.this, "", "Buffering...", true,true);

			// Android requires window features to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Bundle extras = getIntent().getExtras();
			// The intent must carry a Parcelable PrerollInfo under "prerollInfo".
			prerollInfo = extras.getParcelable("prerollInfo");
			path = prerollInfo.getAdVideoUrl(this);// 视频地址url

			mainLayout = new LinearLayout(this);
			setContentView(mainLayout);

			mPreview = new SurfaceView(this);
			holder = mPreview.getHolder();
			holder.addCallback(new VideoCallback());
			// MediaPlayer needs this surface type on older Android versions.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mainLayout.addView(mPreview);

			// 获取impression的值发送
			Vector<String> impressionUrls = new Vector<String>();
			if(prerollInfo.getImpressionMyadseverUrl() != null || prerollInfo.getImpressionAnotheradseverUrl() != null)
			{

				// Both URLs are added even if one is null, because CallAdUrlTask skips null
				// entries; for [a, null] only a is requested.
				impressionUrls.addElement(prerollInfo.getImpressionMyadseverUrl());
				impressionUrls.addElement(prerollInfo.getImpressionAnotheradseverUrl());

				new CallAdUrlTask(impressionUrls).execute();
			}

			// Registered here and popped in toNowPlaying.
			ScreenManager.getScreenManager().pushActivity(this);

			
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Mutes on ringing or off-hook and restores full volume on idle. If the player does
			// not exist yet, isPhoneCalling records the call so onPrepared starts playback muted.
			// onDestroy stops the listening.
			mTelephonyManager.listen(phoneStateListener = new PhoneStateListener() {
				public void onCallStateChanged(int state, String incomingNumber) {
					if (TelephonyManager.CALL_STATE_IDLE == state) {
						Log.i("TAG", "TelephonyManager.CALL_STATE_IDLE");
						if (mMediaPlayer != null) mMediaPlayer.setVolume(1, 1);
						VideoPlayActivity.this.isPhoneCalling = false;
						super.onCallStateChanged(state, incomingNumber);
					} else {
						Log.i("TAG", "Incoming call, fading music out");
						if (mMediaPlayer != null) mMediaPlayer.setVolume(0, 0);
						else VideoPlayActivity.this.isPhoneCalling = true;
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}


	/**
	 * Errors from stopping or releasing the player are ignored so the complete URL and the move to
	 * the next screen still happen.
	 */
	private void videoComplete(){
		Log.d(TAG, "onCompletion called");
		try{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}catch (Exception e) {
		}
		// A null player stops the timer loop and the call-state listener from using a released
		// player.
		mMediaPlayer = null;
		mPreview = null;
		holder = null;
		String completeUrl = prerollInfo.getCompleteUrl();
		Log.d(TAG, "onCompletion=====ad complete url===" + completeUrl);
		//Warning event "complete"
		if (completeUrl != null && completeUrl.trim().length() > 0) {
			new CallAdUrlTask(completeUrl, 1).execute();
		}
		mainLayout = null;
		toNowPlaying();
	}

	private void toNowPlaying() {
		if(bufferingDialog != null) bufferingDialog.dismiss();
		ScreenManager.getScreenManager().popActivity();
		Intent intent = new Intent();
		intent.setClass(VideoPlayActivity.this, NowPlayingActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		this.startActivity(intent);
	}


	/**
	 * Stops call-state updates so the listener no longer refers to this activity, then frees the
	 * player and the views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		release();
		
	}


	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Consuming the back key keeps the user on the ad until it ends or fails.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// disable back key
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}
	
	

	/**
	 * 释放资源
	 */
	public void release(){
		// The null checks let this run after videoComplete has already cleared fields.
		if (bufferingDialog != null) bufferingDialog.dismiss();
		this.bufferingDialog = null;
		this.mPreview        = null;
		this.holder          = null;

		if(mainLayout != null){
			mainLayout.removeAllViews();
			mainLayout = null;
		}
	}
	
	//**********************************************************Inner Class
	private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener {

		public void onPrepared(MediaPlayer mediaplayer){

			if(!isVideoStart)
			{
				Log.d(TAG, "onPrepared called");
				mVideoWidth  = mMediaPlayer.getVideoWidth();
				mVideoHeight = mMediaPlayer.getVideoHeight();
				Log.d(TAG, "***********mVideoWidth====="+mVideoWidth +"==mVideoHeight==="+mVideoHeight);

				// A width or height of zero means the video size is unknown, so the surface keeps
				// its own size.
				if(mVideoWidth != 0 && mVideoHeight != 0){
					holder.setFixedSize(mVideoWidth, mVideoHeight);
				}

				mMediaPlayer.start();
				bufferingDialog.dismiss();
				bufferingDialog = null;
				String startUrl = prerollInfo.getStartUrl();
				Log.d(TAG, "***********onPrepared=====ad start url===" +  startUrl);
				//Warning event "start"
				if (startUrl != null && startUrl.trim().length() > 0) {
					new CallAdUrlTask(startUrl, 1).execute();
				}
				duration = mMediaPlayer.getDuration();
				// Applies a mute recorded while the player did not exist yet.
				if (isPhoneCalling) mMediaPlayer.setVolume(0, 0);
				//计时线程
				TimerUpdateThread timer = new TimerUpdateThread();
				timer.setPriority(Thread.MIN_PRIORITY);
				timer.start();

				isVideoStart = true;
			}else{
				// A second prepare ends the ad the same way completion does.
				videoComplete();
			}

		}
	}

	private class VideoOnCompletionListener implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			videoComplete();
		}
	}
	//渲染
	private class VideoCallback implements SurfaceHolder.Callback {

		public void surfaceChanged(SurfaceHolder surfaceholder, int format,int width, int height){
			Log.d(TAG, "surfaceChanged called");
		}

		public void surfaceDestroyed(SurfaceHolder surfaceholder){
			Log.d(TAG, "surfaceDestroyed called");
		}

		/**
		 * Playback waits for this callback because setDisplay needs a live surface.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			if(! isCallVideoPlay)
			{
				Log.d(TAG, "surfaceCreated called");
				try{
					isCallVideoPlay = true;
					PlayThread play = new PlayThread();
					play.start();
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					toNowPlaying();
				}
			}

		}
	}

	// 播放线程
	private class PlayThread extends Thread {

		public void run() {
			playVideo();
		}

		private void playVideo() {

			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.setDisplay(holder);
				mMediaPlayer
						.setOnCompletionListener(new VideoOnCompletionListener());
				mMediaPlayer
						.setOnPreparedListener(new VideoOnPreparedListener());
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// the listeners are set first, so a quick prepare is not missed
				mMediaPlayer.prepareAsync();

			} catch (Exception e) {
				//当视频播放发生异常时，调用普通播放
				toNowPlaying();
			}

		}

	}
	
	
	
	/**
	 * Does the same work as CallAdUrlTask on a plain thread. The Vector constructor leaves type 0,
	 * which requests each non-null URL; a single URL is passed with type 1.
	 */
	private class CallWebServiceThread extends Thread
	{
		private String url;
		private Vector<String> urls = null;
		// 0-多个，1-单个
		private int type = 0;

		public CallWebServiceThread(String url, int type) {
			this.url = url;
			this.type = type;
		}

		public CallWebServiceThread(Vector<String> urls) {
			this.urls = urls;
		}

		public void run() {
			if (this.type == 0) {
				if (this.urls != null) {
					for (int i = 0; i < this.urls.size(); i++) {
						if (this.urls.elementAt(i) != null) {
							String url = this.urls.elementAt(i);
							// Warning event "impression"
							Log.i(TAG, "***********CallWebServiceThread=====ad impression url===" + url);
							HttpDataGetter.callWebServiceURL(url);
						}
					}
				}
			} else {
				HttpDataGetter.callWebServiceURL(this.url);
			}
		}
	}// end ads
	
	/**
	 * Sends tracking requests off the UI thread. Type 0 requests every non-null entry of urls; any
	 * other type requests url alone.
	 */
	private class CallAdUrlTask  extends AsyncTask<Void, Integer, Void>
	{
		private Vector<String> urls = null;
		private String url = null;

		// 0-多个，1-单个
		private int type = 0;

		public CallAdUrlTask(String url, int type) {
			this.url = url;
			this.type = type;
		}

		public CallAdUrlTask(Vector<String> urls) {
			this.urls = urls;
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			if (this.type == 0) {
				if (this.urls != null) {
					for (int i = 0; i < this.urls.size(); i++) {
						if (this.urls.elementAt(i) != null) {
							String url = this.urls.elementAt(i);
							// Warning event "impression"
							Log.i(TAG, "***********CallAdUrlTask=====ad impression url===" + url);
							HttpDataGetter.callWebServiceURL(url);
						}
					}
				}
			} else {
				HttpDataGetter.callWebServiceURL(this.url);
			}
			// Marks the task cancelled, so AsyncTask calls onCancelled instead of onPostExecute
			// after it returns.
			cancel(false);
			return null;
		}
		
		
	}//--end CallAdUrlTask
	
	//定时器线程
	private class TimerUpdateThread extends Thread
	{

		private boolean _threadCanRun;

		private boolean midIfCalled = false;
		
		public void run(){
			Log.i(TAG, "******************TimerUpdateThread== is run===");
			
			// It is never set to false; the loop ends through the break or a null player.
			_threadCanRun = true;
			
			// The loop ends too when the player is gone before the midpoint.
			while (_threadCanRun && mMediaPlayer != null) {
				try{
					// For a 30000 ms video, the midpoint URL is sent once the position reaches
					// 15000 ms. With 500 ms polls, it can be sent up to half a second late.
					if (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() >= (duration / 2) && !midIfCalled) {
						// 播放至中间点，warning 中间点地址
						String midpointUrl = prerollInfo.getMidpointUrl();
						Log.i(TAG, "***********TimerUpdateThread=====ad Midpoint url===" + midpointUrl);
						if (midpointUrl != null && midpointUrl.trim().length() > 0) {
							new CallAdUrlTask(midpointUrl, 1).execute();
						}
						midIfCalled = true;
						// The thread exits after reporting, so the midpoint is sent at most once
						// per playback.
						break;
					}
					
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
				}catch (Exception e) {

				}
			}
		}

 
	}
	

}
