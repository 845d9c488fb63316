/*
 * Runs a radio station as a bound Android service that plays audio through MediaPlayer in one of
 * two modes chosen by isInteractive. In interactive mode BufferThread prepares nextPlayer from the
 * URL that PlayPramGetter supplies, and PlayThread waits on playPreparedFlag, swaps it into
 * player, starts it and at once fetches the next track so it buffers during playback. Track end,
 * stalls and errors lead to autoSkip, SkipThread, playNextMusic and then start, which begins a new
 * PlayThread. In the other mode, a local HttpServer is started and PlayThread prepares a player on
 * the stream server URL. Threads share plain fields (isExit, isWait, reTryTimes, the players) and
 * the two flag objects serve as monitors. initPlayStationMusic must run before startPlay, and exit
 * tears everything down.
 */
package com.callavik.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.R;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.WebServiceCall;
import com.callavik.util.DBAdapter;
import com.callavik.util.EventLock;
import com.callavik.util.LogUtil;
import com.callavik.view.SplashActivity;
import com.callavik.vo.PingCallInfo;
import com.callavik.vo.SkipInfo;
import com.callavik.vo.SongInfo;
import com.callavik.vo.StationInfo;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayStationMusic extends Service implements Serializable
{
	/**
	 * Action of every broadcast built by intent(); the "action" extra names the event, such as
	 * "skipInfo" or "changeSongInfo".
	 */
	public static final String kMessagePlayer = "com.callavik.play.player";
	private static final String TAG = "com.callavik.play.PlayStationMusic";
	/**
	 * Shared instance, set by onCreate, onBind or MyBinder.getService when still null, and cleared
	 * in onDestroy only when it points at the instance being destroyed.
	 */
	public static PlayStationMusic playStationMusic;
	/**
	 * Set by the error listener in stream mode; while true, onPrepared leaves the new player
	 * stopped, and play() clears it after a successful start.
	 */
	private static boolean isErrorReplay = false;
	private NowPlayingActivity nowPlayingActivity;
	/**
	 * Static but assigned through this in initPlayStationMusic; exit releases it and sets it to
	 * null, after which the constructor of PHVSThread cannot be used.
	 */
	public static PlayPramGetter playPramGetter;
	private Timer allowSkipTimer;
	private NotificationManager notiManager;
	private Method mStartForeground;
	private Method mStopForeground;
	private HttpRequestHandler httpRequestHandler;
	private String stationId;
	/**
	 * Length of the skip window in milliseconds: 3600000 ms is one hour, counted from
	 * firstSkipTime.
	 */
	private static final int skipTimeslimit = 3600000;
	private long firstSkipTime = 0;
	/**
	 * Skips used in the current window; it is saved per station by saveSkipInfo and compared with
	 * GlobalVariable.SKIP_LIMIT.
	 */
	private int skipTimes = 0;
	private BufferThread bufferThread;
	private Thread moniterThread;
	private String trackId;
	private PingBackURLThread pingBackURLThread;
	private boolean isInteractive;
	/**
	 * Player being prepared for the next track; PlayThread moves it into player and nulls this
	 * field before fetching the following track.
	 */
	private MediaPlayer nextPlayer;
	/**
	 * Once true it ends the monitor loop, the PlayThread wait loop and the ping loop; only
	 * initPlayStationMusic sets it back to false.
	 */
	private boolean isExit;
	private boolean isPhoneCalling;// 是否为电话接听接收状态
	/** 播放器开关-true为播放状态,false为停止状态 **/
	private boolean isPlaying;
	private boolean isSong;
	/** 控制缓冲动画开关 **/
	private boolean isBuffering;
	/**判断缓冲是否超时**/
	private int bufferedPercent = 100;
	/**
	 * Last computed play position as a percent of the track, written only by the monitor thread.
	 */
	private int playedPercent = 0;
	private int stallPercent = 0;
	/**
	 * Number of 5-second monitor ticks spent stalled or without a player; 12 ticks, about 60
	 * seconds, trigger a recovery attempt.
	 */
	private int stallTicks = 0;
	/**播放错误重连接次数**/
	private int stallRetryTimes = 0;
	private MediaPlayer player;
	/**
	 * Becomes true only in stream mode, once the prepared listener has run; exit clears it.
	 */
	private boolean isPrepared;
	private boolean isCilckSkip = false;
	/**
	 * True while Wi-Fi is down; retry paths, PlayThread and SkipThread sleep in loops until
	 * wifiConnectedContinue clears it.
	 */
	private boolean isWait;
	private PlayErrorListener playErrorListener;
	/**
	 * Retry counter shared by getNextSongData, BufferThread and PlayErrorListener; a successful
	 * start or prepare resets it to 0.
	 */
	private int reTryTimes = 0;
	private static int maxReTryTimes = 3;
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
	/**
	 * Monitor for the ping thread: play(), PlayThread and exit set it and call notify so a thread
	 * blocked in wait() wakes up.
	 */
	private PlayingFlag playingFlag = new PlayingFlag();
	/**
	 * Monitor on which PlayThread waits until PlayPreparedListener marks the next player as
	 * prepared.
	 */
	private PlayPreparedFlag playPreparedFlag = new PlayPreparedFlag();

	/**
	 * Copies the station and track data from the getter, asks for an ad URL when the item is an
	 * ad, then either starts buffering the first track (interactive) or makes sure the local
	 * HttpServer is running and pointed at this instance.
	 */
	public void initPlayStationMusic(PlayPramGetter playPramGetter)
	{
		isExit = false;
		this.playPramGetter = playPramGetter;
		stationId = playPramGetter.getStationId();
		isInteractive = playPramGetter.isInteractive();
		isSong = playPramGetter.isSong();
		trackId = playPramGetter.getTrackId();
		SongInfo songInfo = playPramGetter.getSongInfo();
		// 如果为广告则获取广告地址
		if (!isSong)
		{
			String duration = songInfo.getDuration();
			// The ad URL depends on the ad's duration, so it must be fetched before
			// getPlayMediaUrl is read.
			playPramGetter.getAdUrl(duration);
		}
		String playMediaUrl = playPramGetter.getPlayMediaUrl();
		if (isInteractive)
		{
			Log.i("playMediaUrl", playMediaUrl);
			bufferThread = new BufferThread(playMediaUrl);
			bufferThread.start();
		}
		else
		{
			// Only one HttpServer thread is started; later sessions just hand the running server
			// this instance.
			if (!HttpServer.isStart())
			{
				HttpServer.setPlayStationMusic(this);
				HttpServer server = new HttpServer();
				Thread httpServer = new Thread(server);
				httpServer.start();
			}
			else
			{
				HttpServer.setPlayStationMusic(this);
			}
		}
		if (isInteractive)
		{
			// Skip history is loaded and the stall monitor is started only for interactive
			// stations; loadSkipInfo relies on playPramGetter set above.
			loadSkipInfo();
			listenPlaying();
		}
	}

	/**
	 * Also passes the activity to the request handler when one is attached, so the two can be set
	 * in either order.
	 */
	public void setView(NowPlayingActivity nowPlayingActivity)
	{
		this.nowPlayingActivity = nowPlayingActivity;
		if (httpRequestHandler != null)
		{
			httpRequestHandler.setNowPlayingActivity(nowPlayingActivity);
		}
	}

	public NowPlayingActivity getView()
	{
		return nowPlayingActivity;
	}

	public PlayPramGetter getPlayPramGetter()
	{
		return playPramGetter;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	/**
	 * Acquires a partial wake lock and a Wi-Fi lock once each; both are reference counted, and
	 * exit releases each of them once. Interactive playback reuses the BufferThread from
	 * initPlayStationMusic when present, then a PlayThread waits for it, and a ping thread is
	 * started.
	 */
	public void startPlay(String playMediaUrl)
	{
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CBSRadioPlayer");
		mWakeLock.setReferenceCounted(true);
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock("CBSRadioPlayer");
		mWifiLock.setReferenceCounted(true);
		mWakeLock.acquire();
		mWifiLock.acquire();
		if (isInteractive)
		{
			if (bufferThread == null)
			{
				bufferThread = new BufferThread(playMediaUrl);
				bufferThread.start();
			}
		}
		playThread = new PlayThread();
		playThread.start();
		isPlaying = true;
		if (isInteractive)
		{
			pingBackURLThread = new PingBackURLThread(playingFlag);
			pingBackURLThread.start();
		}
	}

	/**
	 * Loads the next track's URL and starts a BufferThread for it. On failure it waits out a Wi-Fi
	 * outage, then retries by calling itself after 3 s; with maxReTryTimes 3, the fourth failure
	 * in a row (reTryTimes already 3) stops the station and calls exit.
	 */
	public void getNextSongData()
	{
		try
		{
			bufferThread = null;
			// Clearing the flag makes the next PlayThread wait until the new player is prepared
			// instead of using a stale signal.
			playPreparedFlag.setIsPrepared(false);
			playPramGetter.getNextPlayMediaUrl();
			Log.i(TAG, "next song info have getted");
			boolean isSong = playPramGetter.isSong();
			SongInfo songInfo = playPramGetter.getSongInfo();
			// 如果为广告则获取广告地址
			if (!isSong)
			{
				String duration = songInfo.getDuration();
				playPramGetter.getAdUrl(duration);
			}
			String playMediaUrl = playPramGetter.getPlayMediaUrl();
			// A missing URL is turned into an exception so it takes the same retry path as a
			// failed request.
			if (playMediaUrl == null)
			{
				throw new Exception("playMediaUrl is null");
			}
			bufferThread = new BufferThread(playMediaUrl);
			bufferThread.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			if (!isExit)
			{
				while (isWait)
				{
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
				// Each retry nests one more call on the same thread, so at most maxReTryTimes
				// nested calls are made before giving up.
				if (reTryTimes < maxReTryTimes)
				{
					reTryTimes++;
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					getNextSongData();
				}
				else
				{
					notPlayingExit();
					Log.i(TAG, "2222222222222222222==reTryTimes=" + reTryTimes);
					nowPlayingActivity.stationNotPlayHandler.sendEmptyMessage(0);
					exit();
				}
			}
		}
	}

	/**
	 * Stops the session: resets stall counters and state, reports the end of the track, stops and
	 * releases both players, aborts listeners and threads, saves skip history and frees the getter
	 * and the locks.
	 */
	public void exit()
	{
		Log.i(TAG, "---------------exit--");
		stallRetryTimes = 0;
		stallTicks = 0;
		stallPercent = 0;
		bufferedPercent = 100;
		isPlaying = false;
		isPrepared = false;
		isExit = true;
		if (isInteractive)
		{
			// Sets the flag to true and notifies it so a ping thread blocked in wait() with no
			// timeout wakes up, sees isExit and ends.
			synchronized (playingFlag)
			{
				playingFlag.setIsPlaying(true);
				playingFlag.notify();
			}
			playPreparedFlag.setIsPrepared(false);
			pingBackURLThread = null;
		}
		if (isInteractive)
		{
			if (player != null)
			{
				// Report threads are built before playPramGetter is released and the player is
				// released further down, because the PHVSThread constructor reads the station id,
				// the cookie and the time played from them.
				PHVSThread phvsThread;
				// A still pending next player selects the close-status report, which also sends
				// the next track id; otherwise the plain end report is sent.
				if (nextPlayer != null)
				{
					phvsThread = new PHVSThread(PHVSThread.UpdateStatusOnClose);
				}
				else
				{
					phvsThread = new PHVSThread(PHVSThread.CALL_SERVICE_END);
				}
				phvsThread.start();
			}
		}
		if (player != null)
		{
			try
			{
				// stop() throws IllegalStateException in states where stopping is not allowed,
				// such as before preparation; it is ignored so release still runs.
				player.stop();
			}
			catch (IllegalStateException e)
			{
			}
			player.release();
			player = null;
		}
		if (nextPlayer != null)
		{
			nextPlayer.stop();
			nextPlayer.release();
			nextPlayer = null;
		}
		if (playErrorListener != null)
		{
			// Aborting the error listener makes later MediaPlayer errors neither retry nor call
			// exit again.
			playErrorListener.abort();
		}
		if (bufferThread != null)
		{
			bufferThread.abort();
		}
		if (playThread != null)
		{
			// The interrupt breaks PlayThread out of its sleep or its wait on playPreparedFlag;
			// the abort flag stops it from swapping players after waking.
			playThread.interrupt();
			playThread.abort();
		}
		if (moniterThread != null)
		{
			moniterThread.interrupt();
		}
		if (httpRequestHandler != null)
		{
			httpRequestHandler.exit();
		}
		if (isInteractive)
		{
			// Runs before playPramGetter is released below, because saveSkipInfo needs the getter
			// for the station id.
			saveSkipInfo();
		}
		if (allowSkipTimer != null)
		{
			allowSkipTimer.cancel();
		}
		playThread = null;
		allowSkipTimer = null;
		if (playPramGetter != null)
		{
			playPramGetter.release();
			playPramGetter = null;
		}
		// Each lock was acquired once in startPlay, so one release balances it.
		if (mWifiLock != null)
		{
			mWifiLock.release();
			mWifiLock = null;
		}
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Lighter shutdown used before exit on fatal failures: it marks the exit, disarms the error
	 * listener, the buffer thread and the handler, and saves skip history, while players, locks
	 * and the getter stay for exit.
	 */
	public void notPlayingExit()
	{
		isExit = true;
		Log.i(TAG, "---------------notPlayingExit---exit is end11111111111111111");
		if (playErrorListener != null)
		{
			playErrorListener.abort();
			// Nulled so the later exit does not abort the same listener again.
			playErrorListener = null;
		}
		if (bufferThread != null)
		{
			bufferThread.abort();
		}
		if (httpRequestHandler != null)
		{
			httpRequestHandler.exit();
		}
		if (isInteractive)
		{
			saveSkipInfo();
		}
		if (allowSkipTimer != null)
		{
			allowSkipTimer.cancel();
		}
		allowSkipTimer = null;
		Log.i(TAG, "------------------exit is end");
	}

	/**
	 * Stops and releases only the current player; nextPlayer, threads and locks are kept.
	 */
	public void exitPlaying()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (IllegalStateException e)
			{
			}
			player.release();
			player = null;
		}
	}

	/**
	 * Setting isBuffering makes bufferingAppear in the new PlayThread send nothing until
	 * bufferingDisAppear clears it. A previous PlayThread is aborted only if not already aborted,
	 * then a fresh one is started.
	 */
	public void start()// 开始播放
	{
		isBuffering = true;
		if (playThread != null && !playThread.isKillDownload)
		{
			playThread.abort();
			playThread = null;
		}
		playThread = new PlayThread();
		playThread.start();
		isPlaying = true;
		if (isInteractive)
		{
			// Only one ping thread runs per session; exit nulls the field so the next session
			// starts a new one.
			if (pingBackURLThread == null)
			{
				pingBackURLThread = new PingBackURLThread(playingFlag);
				pingBackURLThread.start();
			}
		}
	}

	/**
	 * Resumes the handler and the player; exceptions from start are ignored. isErrorReplay is
	 * cleared after a start that did not throw, and the ping thread is woken so pings resume.
	 */
	public void play()
	{
		if (httpRequestHandler != null)
		{
			httpRequestHandler.play();
		}
		if (player != null)
		{
			try
			{
				player.start();
				if (isErrorReplay)
				{
					isErrorReplay = false;
					Log.i(TAG, "play()....isErrorReplay reset to false");
				}
			}
			catch (Exception e)
			{
			}
			synchronized (playingFlag)
			{
				playingFlag.setIsPlaying(true);
				playingFlag.notify();
			}
		}
	}

	/**
	 * Returns true only when the player was playing and is now paused. The ping thread then finds
	 * the flag false and waits without a timeout until it is notified.
	 */
	public boolean pause()
	{
		if (httpRequestHandler != null)
		{
			httpRequestHandler.pause();
		}
		if (player != null)
		{
			try
			{
				if (player.isPlaying())
				{
					player.pause();
					synchronized (playingFlag)
					{
						playingFlag.setIsPlaying(false);
					}
					return true;
				}
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	public Intent intent(String inAction)
	{
		return new Intent(kMessagePlayer).putExtra("action", inAction);
	}

	/**
	 * Shows the buffering indicator, releases the current player, waits 2 s and starts a new
	 * PlayThread unless exit happened during the pause. It blocks its caller for at least 2 s, so
	 * callbacks reach it through SkipThread.
	 */
	public void playNextMusic()// 播放下一首音乐
	{
		if (!isExit)
		{
			// Clearing the flag first forces bufferingAppear to send its message even if the
			// indicator was already marked as shown.
			isBuffering = false;
			bufferingAppear();
			Log.d(TAG, "=================3isExit:" + isExit);
			try
			{
				if (player != null)
				{
					try
					{
						player.stop();
					}
					catch (IllegalStateException e)
					{
					}
					player.release();
					player = null;
				}
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (!isExit)
				{
					start();
				}
			}
			catch (Exception e)
			{
				// Wrapped failures reach the caller; skip() answers them with autoSkip and
				// SkipThread with a new attempt.
				throw new RuntimeException(e);
			}
		}
	}

	public boolean isPrepared()
	{
		return isPrepared;
	}

	public void saveSkipInfo()
	{
		// Nothing is stored when no skip was used, or when the getter or the activity is gone.
		if (skipTimes != 0 && playPramGetter != null && nowPlayingActivity != null)
		{
			SkipInfo skipInfo = new SkipInfo();
			skipInfo.setFirstSkipTime(firstSkipTime);
			skipInfo.setSkipTimes(skipTimes);
			skipInfo.setStationId(Integer.parseInt(playPramGetter.getStationId()));
			DBAdapter dbAdapter = DBAdapter.getInstance(this);
			try
			{
				dbAdapter.saveOrUpdateSkipInfo(skipInfo);
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * With no stored record, skipTimes starts at the limit and firstSkipTime at 0; reSetAllowSkip
	 * then finds the window long over, because now minus 0 far exceeds 3600000, and resets
	 * skipTimes to 0.
	 */
	public void loadSkipInfo()
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(this);
		SkipInfo skipInfo = dbAdapter.getSkipInfoByStationId(playPramGetter.getStationId());
		if (skipInfo == null)
		{
			skipTimes = GlobalVariable.SKIP_LIMIT;
			firstSkipTime = 0;
		}
		else
		{
			skipTimes = skipInfo.getSkipTimes();
			firstSkipTime = skipInfo.getFirstSkipTime();
		}
		reSetAllowSkip();
	}

	/**
	 * Works out the time left in the skip window. At the limit with time left, a timer re-enables
	 * skipping when the window ends: a first skip 20 minutes ago gives 3600000 - 1200000 = 2400000
	 * ms. When the window is over, the count goes back to 0.
	 */
	private void reSetAllowSkip()
	{
		long diffTime;
		if (skipTimes >= GlobalVariable.SKIP_LIMIT)
		{
			diffTime = skipTimeslimit - (System.currentTimeMillis() - firstSkipTime);
			if (diffTime > 0)
			{
				allowSkipTimer = new Timer();
				UpdateAllowSkipPerHour updateAllowSkipPerHour = new UpdateAllowSkipPerHour();
				allowSkipTimer.schedule(updateAllowSkipPerHour, diffTime);
			}
			else
			{
				skipTimes = 0;
			}
		}
		else
		{
			diffTime = skipTimeslimit - (System.currentTimeMillis() - firstSkipTime);
			if (diffTime <= 0)
			{
				skipTimes = 0;
			}
		}
	}

	/**
	 * Reports the current track as skipped, then counts the skip: songs only, a new window when
	 * none was used or the old one ended, a plain increment inside the window, and no action once
	 * the limit is reached. Reaching the limit disables the skip button and schedules its
	 * re-enable.
	 */
	public void skip()
	{
		// The report thread reads this flag when it sends, so the end report marks the track as
		// skipped.
		isCilckSkip = true;
		// Built before playNextMusic releases the player, so the constructor can still read the
		// played seconds.
		PHVSThread phvsThread = new PHVSThread(PHVSThread.CALL_SERVICE_END);
		phvsThread.start();
		try
		{
			if (isSong)
			{
				if (skipTimes == 0)
				{
					firstSkip();
				}
				else if (System.currentTimeMillis() - firstSkipTime <= skipTimeslimit)
				{
					if (skipTimes >= GlobalVariable.SKIP_LIMIT)
					{
					}
					else
					{
						skipTimes++;
						sendBroadcast(intent("skipInfo"));
						playNextMusic();
						if (skipTimes == GlobalVariable.SKIP_LIMIT)
						{
							nowPlayingActivity.setAllowSkip(false);
							reSetAllowSkip();
						}
					}
				}
				else
				{
					firstSkip();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while skipping falls back to the automatic skip path on a separate
			// thread.
			autoSkip();
		}
	}

	/**
	 * Opens a new one-hour window at the current time with one skip used, then moves to the next
	 * track.
	 */
	private void firstSkip()
	{
		skipTimes = 1;
		sendBroadcast(intent("skipInfo"));
		firstSkipTime = System.currentTimeMillis();
		playNextMusic();
	}

	/**
	 * Takes the event lock, which PlayThread or the prepared listener frees once playback starts,
	 * and runs the skip on a SkipThread so the caller, often a MediaPlayer callback, is not
	 * blocked by the 2 s pause.
	 */
	private void autoSkip()
	{
		EventLock.lock();
		SkipThread skipThread = new SkipThread();
		skipThread.start();
		if (nowPlayingActivity != null && nowPlayingActivity.isDisplay())
		{
			nowPlayingActivity.initBannerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The isBuffering guard sends one message per change; the flag is set even when the activity
	 * is hidden, so no message is sent later for that change.
	 */
	public void bufferingAppear()
	{
		if (!isBuffering && nowPlayingActivity != null)
		{
			isBuffering = true;
			if (nowPlayingActivity.isDisplay())
			{
				nowPlayingActivity.bufferingAppearHandler.sendEmptyMessage(0);
				Log.i(TAG, "=============bufferingAppear====");
			}
		}
	}

	public void bufferingDisAppear()
	{
		if (isBuffering && nowPlayingActivity != null)
		{
			isBuffering = false;
			if (nowPlayingActivity.isDisplay())
			{
				nowPlayingActivity.bufferingDisAppearHandler.sendEmptyMessage(0);
				Log.i(TAG, "=============bufferingDisAppear====");
			}
		}
	}

	/**
	 * Unlike the buffering pair these keep no state, so every call sends a message while the
	 * activity is shown.
	 */
	public void loadingAppear()
	{
		if (nowPlayingActivity != null && nowPlayingActivity.isDisplay())
		{
			nowPlayingActivity.loadingAppearHandler2.sendEmptyMessage(0);
		}
	}

	public void loadingDisAppear()
	{
		if (nowPlayingActivity != null && nowPlayingActivity.isDisplay())
		{
			nowPlayingActivity.loadingDisAppearHandler.sendEmptyMessage(0);
		}
	}

	public int getSkipTimes()
	{
		return skipTimes;
	}

	public String getStationId()
	{
		return stationId;
	}

	public void setHttpRequestHandler(HttpRequestHandler httpRequestHandler)
	{
		this.httpRequestHandler = httpRequestHandler;
	}

	public boolean isBuffering()
	{
		return isBuffering;
	}

	public void setIsBuffering(boolean isBuffering)
	{
		this.isBuffering = isBuffering;
	}

	/**
	 * Pauses playback (and the handler in stream mode) and sets isWait so retry loops and threads
	 * hold until Wi-Fi returns.
	 */
	public void wifiDisConnectedWait()
	{
		if (isInteractive)
		{
			if (player != null)
			{
				if (player.isPlaying())
				{
					player.pause();
					Log.d(TAG, "***********player is pause");
				}
			}
			isWait = true;
			Log.d(TAG, "***********wifiDisConnectedWait");
		}
		else
		{
			if (httpRequestHandler != null)
			{
				httpRequestHandler.pause();
			}
			if (player != null)
			{
				if (player.isPlaying())
				{
					player.pause();
				}
			}
			isWait = true;
		}
	}

	/**
	 * Resumes playback and clears isWait; in interactive mode it also resets reTryTimes so
	 * failures during the outage do not count against later retries.
	 */
	public void wifiConnectedContinue()
	{
		if (isInteractive)
		{
			if (player != null)
			{
				player.start();
			}
			isWait = false;
			reTryTimes = 0;
		}
		else
		{
			if (httpRequestHandler != null)
			{
				httpRequestHandler.play();
			}
			if (player != null)
			{
				try
				{
					player.start();
				}
				catch (Exception e)
				{
				}
			}
			isWait = false;
		}
	}

	public boolean isExit()
	{
		return isExit;
	}

	/**
	 * Acts only on a playing player; a new track is muted by PlayThread itself when isPhoneCalling
	 * is set.
	 */
	public void setVolume(float leftVolume, float rightVolume)
	{
		if (player != null && player.isPlaying())
		{
			player.setVolume(leftVolume, rightVolume);
		}
	}

	public boolean isPhoneCalling()
	{
		return isPhoneCalling;
	}

	public void setPhoneCalling(boolean isPhoneCalling)
	{
		this.isPhoneCalling = isPhoneCalling;
	}

	public boolean getIsIntractive()
	{
		return isInteractive;
	}

	/**
	 * Starts the stall monitor, which wakes every 5 s until exit, compares the play position with
	 * the buffered percent and, after about 60 s of stall, skips to a new track or, on the third
	 * such attempt, reports that the station cannot play.
	 */
	private void listenPlaying()
	{
		moniterThread = new Thread()
		{
			@Override
			public void run()
			{
				while (!isExit)
				{
					try
					{
						sleep(5000);
						if (player != null && player.isPlaying())
						{
							// Percent of the track already played, compared against
							// bufferedPercent. For example, 90000 ms played of 180000 ms gives 50.
							// If getDuration returns 0, the division throws, the catch below logs
							// it, and the loop goes on.
							playedPercent = 100 * player.getCurrentPosition() / player.getDuration();
							// A stall is assumed when buffering is within 2 points of the play
							// position and not yet complete. stallPercent keeps the position where
							// the stall was seen.
							if (bufferedPercent <= playedPercent + 2 && bufferedPercent < 100)
							{
								stallPercent = playedPercent;
								stallTicks++;
								bufferingAppear();
							}
							else if (isBuffering)
							{
								stallTicks++;
							}
							// Playback counts as recovered once it moves more than 2 points past
							// stallPercent. This hides the indicator and clears the stall counters.
							if (playedPercent > stallPercent + 2)
							{
								bufferingDisAppear();
								stallPercent = 0;
								stallTicks = 0;
								stallRetryTimes = 0;
							}
						}
						// Having no player at all counts as a stalled tick, so 60 s without a
						// player also leads to recovery.
						if (player == null)
						{
							stallTicks++;
						}
						// 3 * 4 = 12 ticks of 5 s each, about 60 seconds of stall.
						if (stallTicks >= 3 * 4)
						{
							stallRetryTimes++;
							// Set to true first so bufferingDisAppear passes its guard and hides
							// the indicator.
							isBuffering = true;
							bufferingDisAppear();
							if (stallRetryTimes >= 3)
							{
								stallRetryTimes = 0;
								// Only the flag is set here, which ends this loop and the other
								// loops; the activity is told to handle the failed station.
								isExit = true;
								nowPlayingActivity.stationNotPlayHandler.sendEmptyMessage(0);
							}
							else
							{
								// Counters are cleared so the next track starts a fresh stall
								// measure; bufferedPercent 100 means no stall until new buffer
								// updates arrive.
								stallTicks = 0;
								stallPercent = 0;
								bufferedPercent = 100;
								playedPercent = 0;
								autoSkip();
							}
						}
						Log.d(TAG, "isBuffering" + isBuffering + bufferedPercent + ":playedPercent:" + playedPercent
								+ ":stallPercent:" + stallPercent + ":stallTicks:" + stallTicks + ":stallRetryTimes:"
								+ stallRetryTimes);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		moniterThread.start();
	}

	// Prepares the next track's player; fetches song data again when that fails
	private class BufferThread extends Thread
	{
		protected boolean isKillDownload = false;
		protected String streamURL;

		public void abort()
		{
			isKillDownload = true;
		}

		public BufferThread(String streamURL)
		{
			this.streamURL = streamURL;
		}

		/**
		 * Releases any earlier unused next player and prepares a new one asynchronously; in
		 * interactive mode the prepared listener only signals playPreparedFlag. A failure in setup
		 * retries through getNextSongData up to maxReTryTimes, then stops the station.
		 */
		public void run()
		{
			// A player made after exit, or after this thread was aborted, would never be released.
			if (isKillDownload || isExit)
			{
				return;
			}
			try
			{
				Log.d(TAG, "streamURL:" + String.valueOf(nextPlayer) + streamURL);
				if (nextPlayer != null)
				{
					nextPlayer.release();
					nextPlayer = null;
				}
				// Prepared for broadcast streaming media.
				nextPlayer = new MediaPlayer();
				nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				nextPlayer.setOnPreparedListener(new PlayPreparedListener());
				// The field always holds the newest listener, so exit and notPlayingExit abort the
				// one attached to the latest player.
				playErrorListener = new PlayErrorListener();
				nextPlayer.setOnErrorListener(playErrorListener);
				nextPlayer.setDataSource(streamURL);
				nextPlayer.prepareAsync();
				return;
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				while (isWait)
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
				if (reTryTimes < maxReTryTimes)
				{
					reTryTimes++;
					Log.d(TAG, "retry reTryTimes=" + reTryTimes);
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					getNextSongData();
				}
				else
				{
					notPlayingExit();
					Log.d(TAG, "2222222222222222222===" + reTryTimes);
					// The counter is reset so a later session starts with all retries available.
					reTryTimes = 0;
					nowPlayingActivity.stationNotPlayHandler.sendEmptyMessage(0);
					exit();
				}
			}
		}
	}

	// 该线程用做缓存后播放
	private PlayThread playThread;

	private class PlayThread extends Thread
	{
		private boolean isKillDownload = false;

		private void abort()
		{
			isKillDownload = true;
		}

		/**
		 * Waits in 5 s steps while Wi-Fi is down, then either swaps in the prepared next player
		 * (interactive) or rebuilds the stream player. After the swap it broadcasts the track
		 * info, wakes the ping thread, frees the event lock, starts buffering the following track
		 * and schedules the 30-second report.
		 */
		private void playMediaFile()
		{
			if (!isExit)
			{
				while (!isExit)
				{
					if (isWait)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						break;
					}
				}
				if (isInteractive)
				{
					while (isWait)
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					try
					{
						// Wait for broadcast to be buffered...
						synchronized (playPreparedFlag)
						{
							// Checked and waited under the same monitor the prepared listener
							// uses, so a signal sent between the check and the wait is not lost;
							// if already prepared, no wait happens.
							if (!playPreparedFlag.getIsPrepared())
							{
								bufferingAppear();
								playPreparedFlag.wait();
							}
						}
						Log.e(TAG, playPreparedFlag.getIsPrepared() + ":" + isKillDownload);
						// An abort or exit during the wait leaves the players as they are.
						if (!isKillDownload)
						{
							// Play broadcast...
							if (player != null)
							{
								try
								{
									player.stop();
									player.release();
								}
								catch (Exception e)
								{
								}
							}
							// isSong and trackId are updated before the swap, and the report
							// threads read trackId when they send.
							isSong = playPramGetter.isSong();
							trackId = playPramGetter.getTrackId();
							playPramGetter.getSongInfo().setIsSong(isSong);
							sendBroadcast(intent("changeSongInfo").putExtra("songInfo", playPramGetter.getSongInfo()));
							LogUtil.d(this, "playMediaFile",
									"send message song title:" + playPramGetter.getSongInfo().getSongTitle());
							player = nextPlayer;
							bufferingDisAppear();
							player.setOnBufferingUpdateListener(new PlayBufferingUpdateListener());
							playCompletionListener = new PlayCompletionListener();
							player.setOnCompletionListener(playCompletionListener);
							Log.i(TAG, "isPhoneCalling:" + isPhoneCalling);
							// A new player starts muted during a call, because setVolume in the
							// phone listener only reaches a player that is already playing.
							if (isPhoneCalling)
							{
								player.setVolume(0, 0);
							}
							player.start();
							synchronized (playingFlag)
							{
								if (!playingFlag.isPlaying)
								{
									playingFlag.setIsPlaying(true);
									playingFlag.notify();
								}
							}
							reTryTimes = 0;
							EventLock.free();
							// Cleared before fetching the next track so the new BufferThread,
							// which releases any non-null nextPlayer, does not release the player
							// now playing.
							nextPlayer = null;
							getNextSongData();
							// This report waits until the track has played 30 seconds.
							PHVSThread phvsThread = new PHVSThread(PHVSThread.CALL_SERVICE_30);
							phvsThread.start();
						}
					}
					catch (Exception e)
					{
						// Any failure here, such as a missing next player, takes the event lock
						// and restarts on this thread through playNextMusic.
						Log.e(TAG, e.getMessage(), e);
						if (!isExit)
						{
							EventLock.lock();
							playNextMusic();
						}
					}
				}
				else
				{
					bufferingAppear();
					Log.d(TAG, "=================2isExit:" + isExit);
					playNoInteraction();
				}
			}
		}

		/**
		 * Stops and releases any current player and prepares a fresh one on the stream server URL;
		 * the prepared listener starts it.
		 */
		private void playNoInteraction()
		{
			try
			{
				if (player != null)
				{
					if (player.isPlaying())
					{
						try
						{
							player.stop();
						}
						catch (Exception e)
						{
						}
					}
				}
				if (player != null)
				{
					try
					{
						player.release();
						player = null;
					}
					catch (Exception e)
					{
					}
				}
				player = new MediaPlayer();
				playErrorListener = new PlayErrorListener();
				player.setOnErrorListener(playErrorListener);
				player.setOnBufferingUpdateListener(new PlayBufferingUpdateListener());
				player.setOnPreparedListener(new PlayPreparedListener());
				player.setDataSource(GlobalVariable.STREAMSERVER_URL);
				Log.i(TAG, "stream server url:" + GlobalVariable.STREAMSERVER_URL);
				player.prepareAsync();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void run()
		{
			playMediaFile();
		}
	}

	/**
	 * Read and written under its own monitor by PlayThread and PlayPreparedListener.
	 */
	private class PlayPreparedFlag
	{
		private boolean isPrepared;

		public boolean getIsPrepared()
		{
			return this.isPrepared;
		}

		public void setIsPrepared(boolean isPrepared)
		{
			this.isPrepared = isPrepared;
		}
	}

	/**
	 * In stream mode it hides the buffering indicator, starts the player unless an error replay or
	 * exit is pending, and frees the event lock. In interactive mode it only sets and notifies
	 * playPreparedFlag, leaving the start to PlayThread.
	 */
	private class PlayPreparedListener implements MediaPlayer.OnPreparedListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			Log.d(TAG, "Prepared Listener");
			if (!isInteractive)
			{
				bufferingDisAppear();
				if (httpRequestHandler != null)
				{
					httpRequestHandler.setBuffering(false);
				}
				if (!isErrorReplay && !isExit)
				{
					mp.start();
				}
				isPrepared = true;
				Log.d(TAG, "---------------------player is start");
				reTryTimes = 0;
				EventLock.free();
			}
			else
			{
				// Signal
				synchronized (playPreparedFlag)
				{
					playPreparedFlag.setIsPrepared(true);
					playPreparedFlag.notify();
				}
			}
		}
	}

	/**
	 * Stores the latest percent for the monitor thread's stall check.
	 */
	private class PlayBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener
	{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			Log.d(TAG, "Update buffer: " + Integer.toString(percent) + "%");
			bufferedPercent = percent;
		}
	}

	private PlayCompletionListener playCompletionListener = null;

	/**
	 * Clears the stall counters and the skip flag so the end report shows a track played through;
	 * the report is built only while the getter exists, since its constructor reads it. Then it
	 * moves on through autoSkip.
	 */
	private class PlayCompletionListener implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Log.d(TAG, "mMediaPlayer01 Listener Completed time:" + System.currentTimeMillis());
			stallPercent = 0;
			stallTicks = 0;
			stallRetryTimes = 0;
			isCilckSkip = false;
			if (playPramGetter != null)
			{
				PHVSThread phvsThread = new PHVSThread(PHVSThread.CALL_SERVICE_END);
				phvsThread.start();
			}
			autoSkip();
		}
	}

	/**
	 * Retries through the shared counter: interactive mode fetches the next track on its own
	 * thread, and stream mode starts a new PlayThread to rebuild the player. With retries used up
	 * it stops the station. Returning false lets MediaPlayer go on to call any completion listener
	 * set on that player.
	 */
	private class PlayErrorListener implements MediaPlayer.OnErrorListener
	{
		private boolean isKilled = false;
		int initWaitTime = 5000;

		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Log.d(TAG, "Error on Listener, what: " + what + "extra: " + extra);
			switch (what)
			{
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					Log.d(TAG, "Not Valid for Progressive Playback");
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log.d(TAG, "Not Valid for Progressive Playback");
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log.d(TAG, "Not Valid for Progressive Playback");
					break;
			}
			if (httpRequestHandler != null)
			{
				httpRequestHandler.exit();
			}
			// After abort the listener only logs and resets the handler; it neither retries nor
			// exits.
			if (!isKilled)
			{
				if (reTryTimes < maxReTryTimes)
				{
					reTryTimes++;
					Log.d(TAG, "---------------------NoInteractive:" + isInteractive + "-----------reTryTimes:"
							+ reTryTimes);
					if (isInteractive)
					{
						stallPercent = 0;
						stallTicks = 0;
						GetNexSongInfoThread getNextSongThread = new GetNexSongInfoThread();
						getNextSongThread.start();
					}
					else
					{
						// This error pair marks a replay, so onPrepared will leave the rebuilt
						// player stopped until play() is called.
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -11)
						{
							isErrorReplay = true;
							Log.i(TAG, "PlayErrorListener....isErrorReplay reset to true");
						}
						playThread = new PlayThread();
						playThread.start();
					}
				}
				else
				{
					HttpRequestHandler.isShowException = true;
					notPlayingExit();
					Log.d(TAG, "2222222222222222222===reTryTimes:" + reTryTimes);
					reTryTimes = 0;
					nowPlayingActivity.stationNotPlayHandler.sendEmptyMessage(0);
					exit();
				}
			}
			return false;
		}

		public void abort()
		{
			isKilled = true;
		}
	}

	/**
	 * Runs getNextSongData off the MediaPlayer callback thread, since its retry path sleeps.
	 */
	private class GetNexSongInfoThread extends Thread
	{
		public GetNexSongInfoThread()
		{

		}

		public void run()
		{
			getNextSongData();
		}
	}

	/**
	 * Waits out a Wi-Fi outage, then plays the next track; each failure starts a fresh SkipThread
	 * after 2 s.
	 */
	private class SkipThread extends Thread
	{
		public SkipThread()
		{
		}

		public void run()
		{
			try
			{
				while (isWait)
				{
					Thread.sleep(2000);
				}
				playNextMusic();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				SkipThread skipThread = new SkipThread();
				skipThread.start();
			}
		}
	}

	/**
	 * Registers a listener for the station, then while playing pings with the current guid and a
	 * random cb value. A valid reply supplies the next guid and the wait interval; after 4
	 * failures in a row it registers again.
	 */
	public class PingBackURLThread extends Thread
	{
		private int failTimes;
		private final int maxFailTimes = 4;
		private PingCallInfo pingCallInfo;
		private PlayingFlag playingFlag;
		HttpDataGetter httpDataGetter = new HttpDataGetter();

		public PingBackURLThread(PlayingFlag playingFlag)
		{
			this.playingFlag = playingFlag;
		}

		public void run()
		{
			StationInfo stationInfo = playPramGetter.getStationInfo();
			Random random = new Random();
			pingCallInfo = httpDataGetter.getNewListener(stationInfo, Math.abs(random.nextInt()));
			while (!isExit)
			{
				if (playingFlag.getIsPlaying())
				{
					String originalUrl = "http://lt.andomedia.com/lt?guid=" + pingCallInfo.getGuid() + "&cb="
							+ Math.abs(random.nextInt());
					Log.d(TAG, "*********PingbackURLThread==originalUrl=" + originalUrl
							+ "*********time=" + System.currentTimeMillis());
					PingCallInfo tempInfo = HttpDataGetter.pingBackURL(originalUrl);
					if (tempInfo != null && tempInfo.getIntervalTime() > 0 && tempInfo.getGuid() != null)
					{
						pingCallInfo = tempInfo;
						failTimes = 0;
					}
					else
					{
						failTimes++;
					}
					// failTimes is not reset here, so every failure after the fourth in a row
					// registers again.
					if (failTimes >= maxFailTimes)
					{
						pingCallInfo = httpDataGetter.getNewListener(stationInfo, Math.abs(random.nextInt()));
					}
				}
				try
				{
					// Waiting under the flag's monitor means a notify from play(), PlayThread or
					// exit is not missed between the check and the wait.
					synchronized (playingFlag)
					{
						if (playingFlag.getIsPlaying())
						{
							playingFlag.wait(pingCallInfo.getIntervalTime());
						}
						else
						{
							playingFlag.wait();
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "****PingBackURLThread.run.e============" + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Starts as true, so pings begin as soon as the ping thread runs.
	 */
	private class PlayingFlag
	{
		private boolean isPlaying = true;

		public void setIsPlaying(boolean isPlaying)
		{
			this.isPlaying = isPlaying;
		}

		public boolean getIsPlaying()
		{
			return this.isPlaying;
		}
	}

	public class MyBinder extends Binder
	{
		/**
		 * Returns the shared instance, so every binder hands out the same instance while it is
		 * set.
		 */
		public PlayStationMusic getService()
		{
			// The first instance becomes the shared static one; onDestroy clears it, so a service
			// made again becomes the shared one.
			if (playStationMusic == null)
			{
				playStationMusic = PlayStationMusic.this;
			}
			Log.d(TAG, "getService");
			return playStationMusic;
		}
	}

	private final IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("onBind", "onBind");
		if (playStationMusic == null)
		{
			playStationMusic = this;
		}
		return binder;
	}

	/**
	 * Records the shared instance, looks up startForeground and stopForeground by reflection with
	 * a fallback to the older calls, shows the ongoing notification and mutes playback during
	 * phone calls.
	 */
	@Override
	public void onCreate()
	{
		Log.d("onCreate", "onCreate");
		if (playStationMusic == null)
		{
			playStationMusic = this;
		}
		try
		{
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		}
		catch (NoSuchMethodException e)
		{
			mStopForeground = mStartForeground = null;
		}
		super.onCreate();
		notification();
		// A ringing or active call mutes the station; its end restores the volume.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(new PhoneStateListener()
		{
			public void onCallStateChanged(int state, String incomingNumber)
			{
				// Any state other than idle, ringing or off-hook, counts as a call.
				setPhoneCalling(state != TelephonyManager.CALL_STATE_IDLE);
				setVolume(isPhoneCalling ? 0 : 1, isPhoneCalling ? 0 : 1);
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * exit runs first while the service is still the shared instance, then the static reference is
	 * cleared only if it is this one.
	 */
	@Override
	public void onDestroy()
	{
		exit();
		if (playStationMusic == this)
		{
			playStationMusic = null;
		}
		Log.d("onDestroy", "onDestroy");
		cancelNotification();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log.d("onRebind", "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d("onStart", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d("onUnbind", "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Builds the notification that reopens SplashActivity and puts the service in the foreground,
	 * through reflection when startForeground exists and through setForeground with notify
	 * otherwise.
	 */
	private void notification()
	{
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.application, "Y! Music Running",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		Intent resultIntent = new Intent(this, SplashActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The same id, NOTIFICATIONID, is used for the notification, so cancelNotification can remove it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, GlobalVariable.NOTIFICATIONID, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "Y! Music", "", contentIntent);
		if (mStartForeground != null)
		{
			// We have the new API, use that!
			mStartForegroundArgs[0] = Integer.valueOf(GlobalVariable.NOTIFICATIONID);
			mStartForegroundArgs[1] = notification;
			try
			{
				mStartForeground.invoke(this, mStartForegroundArgs);
			}
			catch (InvocationTargetException e)
			{
				// Should not happen.
				Log.w(TAG, "Unable to invoke startForeground", e);
			}
			catch (IllegalAccessException e)
			{
				// Should not happen.
				Log.w(TAG, "Unable to invoke startForeground", e);
			}
		}
		else
		{
			// Use the old approach.
			setForeground(true);
			notiManager.notify(GlobalVariable.NOTIFICATIONID, notification);
		}
	}

	/**
	 * Parameter types of startForeground(int, Notification) and stopForeground(boolean), used for
	 * the lookups in onCreate.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Leaves the foreground state; passing true to stopForeground also removes the notification,
	 * and the fallback cancels it by the same id.
	 */
	private void cancelNotification()
	{
		if (mStopForeground != null)
		{
			mStopForegroundArgs[0] = Boolean.TRUE;
			try
			{
				mStopForeground.invoke(this, mStopForegroundArgs);
			}
			catch (InvocationTargetException e)
			{
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			}
			catch (IllegalAccessException e)
			{
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			}
		}
		else
		{
			notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notiManager.cancel(GlobalVariable.NOTIFICATIONID);
			setForeground(false);
		}
	}

	/**
	 * Sends play history reports: after 30 seconds of play, at track end, or on close with the
	 * next track id. The constructor reads the getter and the played seconds on the calling
	 * thread, so it must run while playPramGetter is set and before the player is released.
	 */
	private class PHVSThread extends Thread
	{
		public static final int CALL_SERVICE_30 = 0;
		public static final int CALL_SERVICE_END = 1;
		public static final int UpdateStatusOnClose = 2;
		private String stationId;
		private String cookie;
		private String userId;
		private int type;
		private String nextTrackId;
		private boolean nextIsSong;
		private long playedTime = -1;

		public PHVSThread(int type)
		{
			stationId = playPramGetter.getStationId();
			cookie = playPramGetter.getCookie();
			userId = PlayPramGetter.listenerID;
			this.type = type;
			// The end and close reports read the time played now: exit and skip stop and release
			// the player right after starting this thread.
			if (type != CALL_SERVICE_30 && player != null)
			{
				try
				{
					playedTime = player.getCurrentPosition() / 1000;
				}
				catch (Exception e)
				{
				}
			}
			if (type == UpdateStatusOnClose)
			{
				nextTrackId = playPramGetter.getTrackId();
				if (nextTrackId == trackId || isSong || nextIsSong)
				{
					return;
				}
			}
		}

		@Override
		public void run()
		{
			// Without a cookie no report is sent.
			if (cookie != null)
			{
				if (type == CALL_SERVICE_30)
				{
					// Polls once a second; the loop ends without a report if the player is set to
					// null first, as exit and playNextMusic do.
					while (player != null)
					{
						long currPlayingTime = 0;
						try
						{
							currPlayingTime = (player.getCurrentPosition()) / 1000;
						}
						catch (Exception e)
						{
						}
						// 30 or more seconds played sends one report; a new track reaches it after
						// about 30 polls.
						if (currPlayingTime >= 30)
						{
							callPHVSService(currPlayingTime);
							break;
						}
						else
						{
							try
							{
								sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							continue;
						}
					}
				}
				else if (type == CALL_SERVICE_END)
				{
					// playedTime stays -1 when no player existed at construction or reading its
					// position failed, and then nothing is sent.
					if (playedTime >= 0)
					{
						try
						{
							try
							{
								sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							callPHVSService(playedTime);
						}
						catch (Exception e)
						{
						}
						// The skip flag is cleared after the end report is sent, so later reports
						// count as normal plays.
						isCilckSkip = false;
					}
				}
				else
				{
					if (playedTime >= 0)
					{
						try
						{
							try
							{
								sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							callPHVSServiceOnClose(playedTime);
						}
						catch (Exception e)
						{
						}
					}

				}
			}
		}

		/**跟踪播放进度**/
		private void callPHVSService(long playedTime)
		{
			String _url = "http://history-service.example/PlayHistoryVerificationService/PlayHistoryVerificationService.svc/UpdateStatus?skipped="
					+ isCilckSkip
					+ "&stationId="
					+ stationId
					+ "&trackId="
					+ trackId
					+ "&secondsPlayed="
					+ playedTime
					+ "&target=YMUSICAndroid&userId=" + userId;
			execute(_url);
		}

		/**
		 * Sends the cookie in the COOKIE entry of the connection parameters; failures are only
		 * logged.
		 */
		private void execute(String _url)
		{
			Map<String, String> connPram = new HashMap();
			connPram.put("COOKIE", cookie);
			try
			{
				WebServiceCall.invokeNoRetWithTimeout(_url, GlobalVariable.DEFAULT_TIMEOUT, false, connPram);
			}
			catch (Exception e)
			{
				Log.d(TAG, "*PHVSThread response code========", e);
			}
		}

		private void callPHVSServiceOnClose(long playedTime)
		{
			String _url = "http://history-service.example/PlayHistoryVerificationService/PlayHistoryVerificationService.svc/UpdateStatusOnClose?userId="
					+ userId
					+ "&trackId="
					+ trackId
					+ "&stationId="
					+ stationId
					+ "&secondsPlayed="
					+ playedTime
					+ "&target=YMUSICAndroid&nextTrackId=" + nextTrackId;
			execute(_url);
		}
	}
 
	/**
	 * One-shot task that ends the skip window: it resets the count and start time, re-enables the
	 * skip button and cancels its timer, and does nothing when no activity is attached.
	 */
	private class UpdateAllowSkipPerHour extends TimerTask
	{
		@Override
		public void run()
		{
			if (nowPlayingActivity != null)
			{
				skipTimes = 0;
				firstSkipTime = 0;
				nowPlayingActivity.setAllowSkip(true);
				try
				{
					allowSkipTimer.cancel();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
