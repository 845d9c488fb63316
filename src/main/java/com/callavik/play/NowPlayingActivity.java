/*
 * Runs the now-playing screen for one station: a top bar with back, title, search and favorite
 * buttons; a middle area with the song image, a small buffering spinner, three lines of song text
 * and an AdMarvel banner; and a bottom bar with play, skip and share. Playback lives in the
 * PlayStationMusic service. The screen reaches it through the service's static instance and
 * through a binding made in onResume and dropped in onPause. Worker threads, AsyncTasks and the
 * service report back through Handler fields whose work runs on the UI thread, while song changes
 * and skip counts arrive as broadcasts. Station and song state is shared through static fields
 * such as playPramGetter, isPlaying, isAddToFav and currentNowPlaying, so other screens and later
 * instances can read or reset it. onCreate uses the views and stationInfo right after
 * super.onCreate, so they must already exist when it returns.
 */
package com.callavik.play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.admarvel.android.ads.AdMarvelDisplayContext;
import com.admarvel.android.ads.AdMarvelView;
import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.R;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.HttpStationAdGetter;
import com.callavik.util.DBAdapter;
import com.callavik.util.EventLock;
import com.callavik.util.StringUtil;
import com.callavik.view.CommonActivity;
import com.callavik.view.ReStartActivity;
import com.callavik.view.ScreenManager;
import com.callavik.view.SplashActivity;
import com.callavik.view.component.CommonImageButton;
import com.callavik.view.component.CommonImageTextButton;
import com.callavik.view.component.ExceptionDialog;
import com.callavik.view.component.WifiDownDialog;
import com.callavik.vo.SongInfo;
import com.callavik.vo.StationAdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the AdMarvel listener only to log ad events, and ServiceConnection to receive the
 * PlayStationMusic binder.
 */
public class NowPlayingActivity extends CommonActivity implements AdMarvelView.AdMarvelViewListener, ServiceConnection {
	private static final String TAG = "com.callavik.play.NowPlayingActivity";

	/**
	 * Side of the square song image in dp; code multiplies it by density, so at density 1.5 the
	 * image is 330 by 330 pixels.
	 */
	public static final int SONG_IMAGE_WIDTH = 220;

	/**
	 * Static so it outlives this instance: createPlayStationMusic sets it, initViewData and
	 * onServiceConnected copy PlayStationMusic.playPramGetter into it when it is null, and the
	 * exit paths release it and set it to null.
	 */
	public static PlayPramGetter   playPramGetter;

	/**
	 * Decides which play-button image is drawn. onClick flips it, and a skip or a song change sets
	 * it back to true.
	 */
	public static boolean isPlaying = true;

	private WifiManager mainWifi;

	private WifiReceiver receiverWifi;

	/**
	 * False from onStop until the end of the next onResume; read through isDisplay().
	 */
	private boolean isDisplay = true;

	/**
	 * Reset to false when a skip starts and when the first image load finishes, unless the screen
	 * is being re-entered.
	 */
	public static boolean isLeaveBehindBanner = false;

	/**
	 * Static so other screens can read and change it through getIsAddToFav and setIsAddToFav;
	 * onResume reloads it from HttpDataGetter.FAV_STATIONS_ID.
	 */
	private static boolean isAddToFav;

	protected ProgressDialog bufferingDialog;

	private ProgressBar buffering;

	/**
	 * Last instance that ran full setup in onCreate. initViewData copies song state from it on
	 * re-entry, and exitCurrentNowPlaying releases it; nothing here clears it.
	 */
	private static NowPlayingActivity currentNowPlaying;

	private CommonImageButton bannerImageView;

	private AdMarvelView adMarvelView;

	private CommonImageButton bannerCloseButton;

	private WifiDownDialog wifiDownDialog;

	/**
	 * Sending any message shows the station-load error, or the connection error when no network is
	 * available.
	 */
	public  Handler stationNotPlayHandler = new ExceptionShowHandler(
			"There was a problem loading the station. Please try later or try another station.");

	/**
	 * Service reference from the binding; null before the connection, after a disconnect and after
	 * any exit path.
	 */
	private PlayStationMusic playStationMusic;
	private PlayButton playButton;

	private SkipButton skipButton;

	private CommonImageButton shareButton;

	private CommonImageButton moreButton;

	private SongImageView songImageButton;

	private SongInfoView songInfoView;

	private ViewGroup mainLayout;

	private AbsoluteLayout topLayout;

	private AsyncTask<Void, Integer, Void> drawSongImageTask;

	/**
	 * True when the current item is a song; it chooses between the numbered and the inactive skip
	 * images.
	 */
	private boolean isSong;

	private GestureDetector gestureDetector;

	/**
	 * Swipe limits in raw pixels and pixels per second, used by MyGestureDetector: a fling counts
	 * when it travels over 120 px sideways, drifts at most 250 px vertically and moves faster than
	 * 200 px/s sideways.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;

	private static final int SWIPE_MAX_OFF_PATH = 250;

	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private CommonImageButton topFavoriteBtn;

	private CommonImageButton titleBtn;

	/**
	 * When true, initViewData reuses song state from currentNowPlaying and DrawImageTask leaves
	 * isLeaveBehindBanner unchanged.
	 */
	public static boolean isReEntryStation = false;

	/**
	 * Handler that carries its own message text, so each error can show different text through the
	 * same dialog code.
	 */
	private class ExceptionShowHandler extends Handler {
		private String message;

		public ExceptionShowHandler(String message) {
			this.message = message;

		}

		@Override
		public void handleMessage(Message msg) {
			// A null message shows nothing.
			if (this.message != null) {
				// Every message, the station-load one or any other given to createExceptionDialog,
				// gets the dialog.
				if (!HttpDataGetter.isNetworkAvailable(NowPlayingActivity.this)) {
					// The stored text is replaced, so later messages to this same handler keep the
					// connection text.
					this.message = "Connection error,please check your internet connection and try again later.";
				}
				// Hides the song text when there is no song or all three of its text fields are
				// null.
				if (songInfoView != null
						&& ( songInfo == null || (songInfo.getSongTitle() == null && songInfo.getAlbumInfo() == null && songInfo.getArtistName() == null))) {
					songInfoView.clearSongInfo();
				}
				// The flag stays true until the user presses OK in the dialog.
				HttpRequestHandler.isShowException = true;
				// Pressing OK leaves the screen through exitPlaying and clears the flag again.
				exceptionDialog = new ExceptionDialog(NowPlayingActivity.this, message, "OK", null, false) {
					@Override
					public void retry() {
						exitPlaying();
						HttpRequestHandler.isShowException = false;
					}

				};
				// Showing a dialog can throw, for example once the activity's window is gone; the
				// service is then told to exit and its reference dropped, and the log line below
				// is still written.
				try {
					exceptionDialog.show();

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					if(playStationMusic != null){
						playStationMusic.exit();
					}
					playStationMusic = null;
				}

				Log.e(TAG, "------------exception dialog is showing");
			}

		}
	};

	/**
	 * skip thread.
	 * 
	 */
	public class SkipThread extends Thread {
		/**
		 * Runs the skip off the UI thread. On any exception it hides buffering, stores the text in
		 * the inherited message field and posts exceptionShowHandler; appending the empty string
		 * turns a null exception message into the text null. A null playStationMusic fails the
		 * same way.
		 */
		public void run() {

			try {
				playStationMusic.skip();
			} catch (Exception e) {
				bufferingDisAppearHandler.sendEmptyMessage(0);
				message = e.getMessage() + "";
				exceptionShowHandler.sendEmptyMessage(0);
			}
		}
	}

	/*
	 * handler to display exception message.
	 */
	Handler exceptionShowHandler = new Handler() {
		// Shows a retry dialog with the text a SkipThread stored. Retry blocks the screen with a
		// non-cancelable buffering dialog whose key listener allows a forced exit, then starts
		// another SkipThread.
		public void handleMessage(Message msg) {
			
			exceptionDialog = new ExceptionDialog(NowPlayingActivity.this, message) {

				@Override
				public void retry() {
					exceptionDialog.dismiss();
					bufferingDialog = ProgressDialog.show(NowPlayingActivity.this, "", "Buffering...", true, false);
					bufferingDialog.setOnKeyListener(new BufferDialogKeyListener());
					SkipThread toPlayThread = new SkipThread();
					// The SkipThread is used only as a Runnable here; its run still executes on
					// the new thread.
					new Thread(toPlayThread).start();
				}
			};
			exceptionDialog.show();

		}

	};

	/**
	 * playPramGetter must be non-null after the fallback, since stationInfo is read from it at
	 * once. On re-entry the song state comes from the previous instance; otherwise the getter
	 * decides isSong and, for a song, records it in the sequence that swipes walk through.
	 */
	@Override
	protected void initViewData() {
		if (playPramGetter == null && PlayStationMusic.playPramGetter != null) {
			playPramGetter = PlayStationMusic.playPramGetter;
		}
		stationInfo = playPramGetter.getStationInfo();
		Log.i(TAG, "stationInfo:" + stationInfo + ":playPramGetter:" + playPramGetter);
		
			if (isReEntryStation) {
				isSong = NowPlayingActivity.currentNowPlaying.isSong;
				songInfo = NowPlayingActivity.currentNowPlaying.songInfo;
			} else {
				isSong = playPramGetter.isSong();
				if (isSong) {
					songInfo = playPramGetter.getSongInfo();
					playPramGetter.addSongInfoToSequence(songInfo);
				}
			}
	}

	/**
	 * UI-thread refresh after changeSongInfo: redraws the text and skip button, and for
	 * interactive streams clears the image when the song has no second picture or the item is not
	 * a song, so onDraw falls back to the station or source image.
	 */
	protected Handler changSongInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				songInfoView.changSongInfo();
				
				skipButton.changSongInfo();
				
				if (playPramGetter.isInteractive()) {
					if(songImageButton != null){
						if (songInfo != null && songInfo.getPicture2() == null) {
							songImageButton.drawImage2();
						} 
					}
					if (!isSong) {
						songImageButton.drawImage2();
					}
					// A new song implies playback resumed, so the button is redrawn in the playing
					// state.
					isPlaying = true;
					playButton.invalidate();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}
	};
	/**
	 * Listens on PlayStationMusic.kMessagePlayer. The action extra selects the work:
	 * changeSongInfo carries a serialized SongInfo, skipInfo only redraws the skip count, and
	 * other values are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getExtras().getString("action");

			if (action != null && action.equals("changeSongInfo")) {
				SongInfo songInfo = (SongInfo) intent.getSerializableExtra("songInfo");
				changeSongInfo(songInfo);
			} else if (action != null && action.equals("skipInfo")) {
				Log.i(TAG, "BroadcastReceiver skip info");
				skipButton.displaySkipTime();
			}
		}
	};

	/**
	 * Loads the first image off the UI thread, then invalidates on the UI thread in onPostExecute.
	 * Exceptions from the load are only logged.
	 */
	private class DrawImageTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPostExecute(Void params) {
			if(songImageButton != null){
				songImageButton.invalidate();
			}
			this.cancel(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				songImageButton.initImage();
				if(!isReEntryStation){
					isLeaveBehindBanner = false;
				}
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

	}

	/**
	 * Same load as DrawImageTask, used for a song change, without touching isLeaveBehindBanner.
	 */
	private class ChangeSongImageTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPostExecute(Void params) {
			if(songImageButton != null){
				songImageButton.invalidate();
				Log.i(TAG, "onPostExecute");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.i(TAG, "initImage");
				songImageButton.initImage();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return null;
		}
	}

	/**
	 * Lets code on other threads request a new banner on the UI thread.
	 */
	public Handler initBannerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			changeBanner();
		}

	};

	/**
	 * Created with the activity, so callers on any thread reach the skip button on the UI thread;
	 * exceptions, such as from a released button, are only logged.
	 */
	private Handler setAllowSkipHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try{
				skipButton.setAllowSkip(true);
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}

	};

	private Handler setNotAllowSkipHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try{
				skipButton.setAllowSkip(false);
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}

	};

	/**
	 * Hides both buffering indicators; the dialog field is cleared so later checks see it gone.
	 */
	protected Handler bufferingDisAppearHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (bufferingDialog != null) {
				bufferingDialog.dismiss();
				bufferingDialog = null;
			}
			buffering.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * Swaps the blocking buffering dialog for the small spinner over the song image.
	 */
	protected Handler bufferingAppearHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (bufferingDialog != null) {
				bufferingDialog.dismiss();
				bufferingDialog = null;
			}
			buffering.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * loadingDialog is inherited; it is dismissed and cleared so the appear handlers can create a
	 * new one.
	 */
	protected Handler loadingDisAppearHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}

	};

	/**
	 * Loading dialog the user can cancel with Back.
	 */
	protected Handler loadingAppearHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loadingDialog = ProgressDialog.show(NowPlayingActivity.this, "", "Loading...", true, true);
		}

	};

	/**
	 * Same loading dialog, but not cancelable, so Back does not close it.
	 */
	protected Handler loadingAppearHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loadingDialog = ProgressDialog.show(NowPlayingActivity.this, "", "Loading...", true, false);
		}

	};
	
	
	/**
	 * Either restarts the app from a saved state or sets up playback, ad banner, image, gestures
	 * and receivers. The favorite ID list is loaded on both paths that do not return early.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "savedInstanceState:" + (savedInstanceState != null) +":"+ ScreenManager.getScreenManager().getAcitivityNumber());
		
		// a saved state means the system recreated this activity; restart the app instead
		if (savedInstanceState != null) {
			Intent intent = new Intent();
			intent.setClass(this, ReStartActivity.class);
			intent.putExtras(savedInstanceState);
			startActivity(intent);
			// super.onCreate is still called before finish, since Android requires it in every
			// onCreate.
			super.onCreate(savedInstanceState);
			this.finish();
			// Clears every activity that ScreenManager tracks, so the app starts again from
			// ReStartActivity.
			ScreenManager.getScreenManager().popAllActivity();
		} else {
			super.onCreate(savedInstanceState);

			// A pending re-entry from the splash screen drops this activity and clears the flag,
			// skipping all setup and receiver registration.
			if (SplashActivity.ifReentry) {
				ScreenManager.getScreenManager().popActivity(this);
				SplashActivity.ifReentry = false;
				return;
			}
			
			
			// An existing service is pointed at this screen; if it is idle the spinner appears
			// first and playback starts.
			if (PlayStationMusic.playStationMusic != null) {
				PlayStationMusic.playStationMusic.setView(this);
				if (!PlayStationMusic.playStationMusic.isPlaying()) {
					bufferingAppearHandler.sendEmptyMessage(0);
					PlayStationMusic.playStationMusic.start();
				}
			}

			// init AdMarvel
			try {
				// If construction fails, the failure is only logged and no banner is shown.
				adMarvelView = new AdMarvelView(this);
				Log.i(TAG, "init adMarvelView");
				initBanner();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		
			// With a second song picture already in memory the image is drawn at once on the UI
			// thread; otherwise it loads in DrawImageTask.
			if (songInfo != null && songInfo.getPicture2() != null) {
				if(songInfo.getPicture2() != null || stationInfo.getPicture2() != null){
					songImageButton.drawImage();
				}
			} else {
				drawSongImageTask = new DrawImageTask().execute();
			}

			gestureDetector = new GestureDetector(new MyGestureDetector());
			View.OnTouchListener gestureListener = new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);

				}
			};

			// Set here, on the full setup path only.
			currentNowPlaying = this;
			Log.i(TAG, "wifi monitor has start");
			// Initiate wifi service manager
			mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Register Broadcast Receiver
			receiverWifi = new WifiReceiver();
			// Scan-result broadcasts are the trigger for WifiReceiver to check the connection;
			// startScan asks for the first one.
			registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// Start a scan for wifi networks
			mainWifi.startScan();
			
			// Song and skip updates from the service arrive on this action.
			registerReceiver(receiver, new IntentFilter(PlayStationMusic.kMessagePlayer));
			
			
		}
		// Loads favorite station IDs only while the shared list is still null.
		if(HttpDataGetter.FAV_STATIONS_ID == null){
			HttpDataGetter.initFavStationsId(this);
		}
	}
	
	
	/**
	 * Static entry point for other screens: releases the views of the last fully set up instance
	 * and removes it from ScreenManager.
	 */
	public static void exitCurrentNowPlaying() {
		if (currentNowPlaying != null) {
			currentNowPlaying.nowPlayingRelease();
			ScreenManager.getScreenManager().popActivity(currentNowPlaying);
		}
	}


	/**
	 * Label offsets and size are in dp; at density 1.5 the label sits at 22,40 pixels with a 25
	 * pixel font, each value truncated by the int cast.
	 */
	protected CommonImageTextButton getTitleButton() {
		Log.i(TAG, "stationInfo:" + stationInfo);
		CommonImageTextButton titleBtn = new CommonImageTextButton(this, getTitleImgResId(), getTitleImgResId(),
				stationInfo.getName(), 1);
		Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		titleBtn.setLabeTypeface(typeface);
		titleBtn.setLabelPosition((int) (15 * density), (int) (27 * density));
		titleBtn.setLabelFontSize((int) (17 * density));
		titleBtn.repaint();
		return titleBtn;
	}

	/**
	 * The favorite icon state comes from the database here, while onResume later resyncs it from
	 * the shared ID list.
	 */
	@Override
	protected AbsoluteLayout createTopBar() {
		backBtn = new CommonImageButton(this, R.drawable.top_back, R.drawable.top_back_over);

		titleBtn = getTitleButton();

		searchBtn = new CommonImageButton(this, R.drawable.top_search, R.drawable.top_search_over);

		DBAdapter dbAdapter = DBAdapter.getInstance(this);
		isAddToFav = dbAdapter.isStationExistFavorite(stationInfo.getStationId());
		if (isAddToFav) {
			topFavoriteBtn = new CommonImageButton(this, R.drawable.top_np_fav_added, R.drawable.top_np_fav_over);
		} else {
			topFavoriteBtn = new CommonImageButton(this, R.drawable.top_np_fav, R.drawable.top_np_fav_over);
		}
		

		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		topFavoriteBtn.setOnClickListener(this);

		topLayout = new AbsoluteLayout(this);

		AbsoluteLayout.LayoutParams backParams;
		AbsoluteLayout.LayoutParams titleParams;
		AbsoluteLayout.LayoutParams searchParams;
		AbsoluteLayout.LayoutParams npParams;

		// The cells sit side by side, 47 dp high at y 3 px: back 57 dp wide at 0, title 148 at 57,
		// search 53 at 205, favorite 62 wide. The branches differ only in the favorite x: 256 dp
		// at density 1.5, giving 384 px, and 258 dp otherwise, giving 258 px at density 1.0.
		if (density == 1.5) {
			backParams = new AbsoluteLayout.LayoutParams((int) (density * 57), (int) (density * 47), 0, 3);
			titleParams = new AbsoluteLayout.LayoutParams((int) (148 * density), (int) (density * 47),
					(int) (57 * density), 3);
			searchParams = new AbsoluteLayout.LayoutParams((int) (53 * density), (int) (density * 47),
					(int) (205 * density), 3);
			npParams = new AbsoluteLayout.LayoutParams((int) (62 * density), (int) (density * 47),
					(int) (256 * density), 3);
		} else {
			backParams = new AbsoluteLayout.LayoutParams((int) (57 * density), (int) (density * 47), 0, 3);
			titleParams = new AbsoluteLayout.LayoutParams((int) (148 * density), (int) (density * 47),
					(int) (57 * density), 3);
			searchParams = new AbsoluteLayout.LayoutParams((int) (53 * density), (int) (density * 47),
					(int) (205 * density), 3);
			npParams = new AbsoluteLayout.LayoutParams((int) (62 * density), (int) (density * 47),
					(int) (258 * density), 3);
		}

		topLayout.addView(backBtn, backParams);

		
		topLayout.addView(titleBtn, titleParams);

		topLayout.addView(searchBtn, searchParams);

		topLayout.addView(topFavoriteBtn, npParams);
		
		
		
		topFavoriteBtn.setOnClickListener(this);

		return topLayout;
	}

	/**
	 * Play, skip and share are 108, 103 and 109 dp wide, placed at x 0, 108 and 211 dp, filling
	 * 320 dp in one 53 dp row.
	 */
	@Override
	protected AbsoluteLayout createBottomBar() {
		playButton = new PlayButton(this);
		skipButton = new SkipButton(this);
		shareButton = new CommonImageButton(this, R.drawable.np_controller_share, R.drawable.np_controller_share_over);

		playButton.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		AbsoluteLayout bottomLayout = new AbsoluteLayout(this);
		AbsoluteLayout.LayoutParams playParams = new AbsoluteLayout.LayoutParams((int) (108 * density),
				(int) (53 * density), 0, 0);
		AbsoluteLayout.LayoutParams skipParams = new AbsoluteLayout.LayoutParams((int) (103 * density),
				(int) (53 * density), (int) (108 * density), 0);
		AbsoluteLayout.LayoutParams shareParams = new AbsoluteLayout.LayoutParams((int) (109 * density),
				(int) (53 * density), (int) (211 * density), 0);

		bottomLayout.addView(playButton, playParams);
		bottomLayout.addView(skipButton, skipParams);
		bottomLayout.addView(shareButton, shareParams);

		return bottomLayout;
	}

	@Override
	public ViewGroup createMainLayout() {
		mainLayout = new AbsoluteLayout(this);

		// Vertical offset that centres the square image in the space left after 200 dp of bars;
		// with screenHeigh 800 and density 1.5 it is (800 - 300 - 330) / 2 = 85 pixels.
		int songImgHeigh = (int) ((screenHeigh - 200 * density - density * SONG_IMAGE_WIDTH) / 2);
		AbsoluteLayout.LayoutParams songImgParams = new AbsoluteLayout.LayoutParams((int) (density * SONG_IMAGE_WIDTH),
				(int) (density * SONG_IMAGE_WIDTH), (int) (52 * density), songImgHeigh);

		
		songImageButton = new SongImageView(this);
		mainLayout.addView(songImageButton, songImgParams);
		
		buffering = new ProgressBar(this);
		buffering.setVisibility(View.INVISIBLE);

		
		// The spinner is 32 by 32 raw pixels, placed 8 pixels inside the image's top-left corner.
		mainLayout.addView(buffering, new AbsoluteLayout.LayoutParams(32, 32, songImgParams.x + 8, songImgParams.y + 8));

		
		// The text sits 230 dp below the image's top; songImgHeigh is already in pixels. With the
		// example above y is 85 + 230 * 1.5 = 430.
		AbsoluteLayout.LayoutParams songInfoParams = new AbsoluteLayout.LayoutParams((int) (190 * density),
				(int) (160 * density), (int) (55 * density), songImgHeigh + (int) (230 * density));
		songInfoView = new SongInfoView(this);
		mainLayout.addView(songInfoView , songInfoParams);

		return mainLayout;
	}

	/**
	 * return catalog background resource id.
	 */
	protected int getCatbgResId() {
		return -1;
	}

	/**
	 * return background image resource id.
	 */
	protected int getBackgroundImageResId() {
		return R.drawable.np_bg;
	}

	/**
	 * create top bar layout params.
	 */
	protected AbsoluteLayout.LayoutParams createTopParams() {
		// Full screen width and 47 dp high, the same height as the top bar buttons.
		AbsoluteLayout.LayoutParams topParams = new AbsoluteLayout.LayoutParams(screenWidth, (int) (47 * density), 0, 0);
		return topParams;
	}
	
	/**
	 * On stop.
	 */
	@Override
	protected void onStop() {
		// Marks the screen hidden before the base class stops it.
		isDisplay = false;
		super.onStop();
	}

	/**
	 * dose context display.
	 * 
	 * @return true/false
	 */
	public boolean isDisplay() {
		return isDisplay;
	}

	/**
	 * create the play parameters for a station.
	 * 
	 * @param stationId
	 *            stationId
	 * @param context
	 *            context
	 */
	public static void createPlayStationMusic(String stationId, Context context) {
		// setting is a static member this class inherits. Without a service the new getter is only
		// stored; with one, the service is reinitialised with it.
		playPramGetter = new PlayPramGetter(stationId, context, setting.getAudioFlag());

		if (PlayStationMusic.playStationMusic != null) {
			PlayStationMusic.playStationMusic.initPlayStationMusic(playPramGetter);
		}
	}

	public void increaseVolume() {

	}

	/**
	 * click event.
	 */
	@Override
	public void onClick(View v) {

		// The base class handles its own buttons first; then every click is ignored while
		// EventLock is held, which a skip takes and onResume and the exit paths free.
		super.onClick(v);

		if(EventLock.isLock()){
			return;
		}
		

		if (v == playButton) {
			// The flag is flipped before pause is tried; on pause the button and banner update
			// only when pause reports success.
			isPlaying = !isPlaying;
			
			if (!isPlaying) {
				if (playStationMusic.pause()) {
					playButton.changStatus();
					changeBanner();
				}
			} else {
				playStationMusic.play();
				playButton.changStatus();
				changeBanner();
			}
		} else if (v == skipButton) {
			// Skips apply only to interactive streams; other streams ignore the tap.
			if (playPramGetter.isInteractive()) {
				{
					// The alert text states the limit as skips per hour per station.
					if (playStationMusic.getSkipTimes() >= GlobalVariable.SKIP_LIMIT) {
						AlertDialog.Builder buider = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
								.setMessage("No Skips Remaining" + "\n" + GlobalVariable.SKIP_LIMIT
										+ " skips per hour, per station.").setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										});
						buider.create().show();
					} else {
						// Takes EventLock so further clicks wait for the skip, shows the playing
						// state, and runs the skip on a SkipThread.
						isLeaveBehindBanner = false;
						EventLock.lock();
						if (!isPlaying) {
							isPlaying = true;
							playButton.invalidate();
						}
						SkipThread skipThread = new SkipThread();
						skipThread.start();
						changeBanner();
					}
				}
			}

		} else if (v == shareButton) {
			// Dialog 10 is for a default station whose ID is not 0 and matches this one; it lacks
			// the entry that opens dialog 5. Any other station gets dialog 9.
			changeBanner();
			if (defaultStation != null && !defaultStation.getStationId().equals("0")
					&& defaultStation.getStationId().equalsIgnoreCase(stationInfo.getStationId())) {
				this.showDialog(10);
			} else {
				this.showDialog(9);
			}
		} else if (v == moreButton) {



		} else if (v == topFavoriteBtn) {
			// At most 20 favorites are kept: with 20 IDs already listed, the tap changes nothing
			// but the banner. The icon and the shared list change only after the database call
			// succeeds.
			if(stationInfo != null){
				if (!isAddToFav) {
					boolean isAddToFavSuccessed = false;
					if (HttpDataGetter.FAV_STATIONS_ID.size() < 20) {
						DBAdapter dbAdapter = DBAdapter.getInstance(this);
						try {
	
							isAddToFavSuccessed = dbAdapter.saveFavorite(stationInfo);
						} catch (SQLiteException e) {
							Log.i("saveFavorite", e.getMessage());
	
						}
						if (isAddToFavSuccessed) {
							topFavoriteBtn.setImage(this, R.drawable.top_np_fav_added);
							topFavoriteBtn.repaint();
							isAddToFav = true;
							HttpDataGetter.FAV_STATIONS_ID.add(stationInfo.getStationId());

						}
					}
				} else {
					// On SQLiteException the icon and lists stay as they were and the error is
					// only logged.
					DBAdapter dbAdapter = DBAdapter.getInstance(this);
					try {
						dbAdapter.deleteFavorite(stationInfo.getStationId());
						topFavoriteBtn.setImage(this, R.drawable.top_np_fav);
						topFavoriteBtn.repaint();
						isAddToFav = false;
						HttpDataGetter.FAV_STATIONS_ID.remove(stationInfo.getStationId());

					} catch (SQLiteException e) {
						Log.i("deleteFavorite", e.getMessage());

					}
				}
				changeBanner();
			}
			
		}
	}

	/**
	 * create ExceptionDialog.
	 * 
	 * @param message
	 *            message
	 */
	public void createExceptionDialog(String message) {
		// A Handler built here binds to the calling thread's Looper, so this works from any thread
		// with a Looper; from one without, the constructor throws and the exception is only
		// logged.
		try {
			new ExceptionShowHandler(message).sendEmptyMessage(0);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	

	/**
	 * stop and exit.
	 */
	private void exitPlaying() {
		// Releases the getter and service, dismisses buffering, removes the top activity from
		// ScreenManager and frees EventLock.
		if (playPramGetter != null) {
			playPramGetter.release();
		}
		playPramGetter = null;
		if (playStationMusic != null) {
			playStationMusic.exit();
			playStationMusic = null;
		}

		if (bufferingDialog != null) {
			bufferingDialog.dismiss();
			bufferingDialog = null;
		}

		ScreenManager.getScreenManager().popActivity();
		EventLock.free();
	}
	
	/**
	 * Static variant that only releases and clears the shared getter, leaving the service and
	 * screens as they are.
	 */
	public static void exitNowPlaying(){
		if (playPramGetter != null) {
			NowPlayingActivity.playPramGetter.release();
			playPramGetter = null;
		}
	}
	
	/**
	 * Runs on the UI thread from the broadcast receiver and does nothing once the getter is gone;
	 * the incoming songInfo must be non-null. A non-song item clears songInfo, so the text view
	 * shows its thanks line; a song joins the swipe sequence and its image loads in
	 * ChangeSongImageTask.
	 */
	public void changeSongInfo(SongInfo songInfo) {
		if (playPramGetter != null) {
			this.songInfo = songInfo;
			isSong = this.songInfo.getIsSong();
			if (!isSong) {
				this.songInfo = null;
			} else {
				Log.i(TAG, "----add songInfo title:" + songInfo.getSongTitle());
				if (songInfo.getSongTitle() == null) {
					Log.e(TAG, "----isSong:" + isSong);
				}
				playPramGetter.addSongInfoToSequence(songInfo);
				new ChangeSongImageTask().execute();
			}
			changSongInfoHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * Does nothing unless HttpPrerollCheck allows a static banner. A per-station banner ID from
	 * HttpStationAdGetter replaces the site ID when isTestAd is false.
	 */
	public void initBanner(){
		if (HttpPrerollCheck.ifShowStaticBanner(this)) {
			Log.i(TAG, "initBanner");
			String partenerId;
			String siteId;
			if (HttpPrerollCheck.prerollCheckInfo.getSiteID() != null && HttpPrerollCheck.prerollCheckInfo.getPartnerID() != null) {
				partenerId = HttpPrerollCheck.prerollCheckInfo.getPartnerID();
				siteId = HttpPrerollCheck.prerollCheckInfo.getSiteID();
			} else {

				siteId = "YOUR_SITE_ID";
				partenerId = "YOUR_PARTNER_ID";
			}
			if (!isTestAd) {
	
				StationAdInfo info = HttpStationAdGetter.stationAdMap.get(stationInfo.getStationId());
				Log.i(TAG, "info:" + info);
				if (info != null) {
					siteId = info.getBannerid();
				}
			}
			// AdMarvel
			AdMarvelDisplayContext.setPartnerAndSiteId(partenerId, siteId);
	
			Log.i(TAG, "SITE ID:" + siteId + "PARTENER ID" + partenerId);
	
			// Full-width 50 dp banner; with screenHeigh 800 and density 1.5 its top is 800 - 150 -
			// 55 = 595 pixels.
			android.widget.AbsoluteLayout.LayoutParams bannerImgParams = new android.widget.AbsoluteLayout.LayoutParams(
					screenWidth, (int) (50 * density), 0, (int) (screenHeigh - 100 * density - 55));
			adMarvelView.setEnableClickRedirect(true);
			adMarvelView.setListener(this);
			mainLayout.addView(adMarvelView, bannerImgParams);
			// Asks for the first ad now that the view is in the layout.
			changeBanner();
		}
		Log.i(TAG, "ifShowStaticBanner:" + HttpPrerollCheck.ifShowStaticBanner(this));
	}
	/**
	 * request a new banner ad.
	 */
	public void changeBanner() {
		// Asks AdMarvel for a new ad targeted by station ID, format as genre and source as
		// partner; a no-op when the static banner is off. Play, skip, share and favorite taps all
		// call it.
		Log.i(TAG, "changeBanner");
		if (HttpPrerollCheck.ifShowStaticBanner(this)) {
			// Prepare target parameters referenced for targeted advertising
			Map<String, String> targetParams = new HashMap<String, String>();
			targetParams.put("stationid", stationInfo.getStationId()); // Provide
																		// station
																		// ID
			targetParams.put("genre", stationInfo.getFormat()); // Provide
																// genre
			targetParams.put("partner", stationInfo.getSource()); // Provide
																	// partner
																	// ID
			Log.i(TAG,
					stationInfo.getStationId() + ":" + stationInfo.getFormat() + ":" + stationInfo.getSource());

			adMarvelView.requestNewAd(targetParams);
		}
	}

	/**
	 * Routes through handlers, so a call from any thread reaches the button on the UI thread.
	 */
	public void setAllowSkip(boolean b) {
		if (b) {
			setAllowSkipHandler.sendEmptyMessage(0);
		} else {
			setNotAllowSkipHandler.sendEmptyMessage(0);
		}
	}

	public PlayPramGetter getPlayPramGetter() {
		return playPramGetter;
	}

	/**
	 * Touch events the views do not consume reach the activity here and go to the gesture detector
	 * for song swipes.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

	public static boolean getIsAddToFav() {

		return isAddToFav;
	}
	public static void setIsAddToFav(boolean is){
		isAddToFav = is;
	}

	public static NowPlayingActivity getCurrentNowPlaying() {

		return currentNowPlaying;
	}

	public boolean isSong() {

		return isSong;
	}

	/**
	 * Draws pause or stop while playing, for interactive and other streams, and play when paused,
	 * each with a rollover image while focused or pressed. While playing with no getter it draws
	 * nothing. Bitmaps are decoded on each draw and the reference dropped afterwards.
	 */
	public class PlayButton extends View {
		private Bitmap bitmap;

		private Paint mPaint = new Paint();

		private boolean isOnTouch;

		public PlayButton(Context context) {
			super(context);
			setFocusable(true);
			// Returns false so the click listener still receives the tap; this listener only
			// tracks the pressed look.
			setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isOnTouch = true;
						invalidate();
					} else {
						isOnTouch = false;
						invalidate();
					}
					return false;
				}
			});

		}

		public void changStatus() {
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (isPlaying){
				if(playPramGetter!=null){
					if(!hasFocus()&&!isOnTouch){
						if (playPramGetter.isInteractive()) {
							mPaint.setAntiAlias(true);
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_pause);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
						} else {
							mPaint.setAntiAlias(true);
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_stop);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
						}
					}else{
						if (playPramGetter.isInteractive()) {
							mPaint.setAntiAlias(true);
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_pause_rollover);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
						} else {
							mPaint.setAntiAlias(true);
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_stop_rollover);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
						}
					}
				}
				
			}
			else {
				
				if(!hasFocus()&&!isOnTouch){
					mPaint.setAntiAlias(true);
					bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_play);
					canvas.drawBitmap(bitmap, 0, 0, mPaint);
				}else{
					mPaint.setAntiAlias(true);
					bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_play_over);
					canvas.drawBitmap(bitmap, 0, 0, mPaint);
				}
				
			}
			bitmap = null;
		}
		
		public void release(){
			bitmap = null;
			mPaint = null;
		}
	}

	/**
	 * Shows how many skips remain for interactive song streams, or an inactive image otherwise.
	 * Without a getter nothing is drawn.
	 */
	public class SkipButton extends View {
		private Bitmap bitmap;

		private Paint mPaint = new Paint();

		private boolean isOnTouch;

		private int skipNum;

		public SkipButton(Context context) {
			super(context);
			if (playPramGetter.isInteractive()) {
				Log.i(TAG, "***************set focuesable false");
				this.setFocusable(true);
				setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isOnTouch = true;
							invalidate();
						} else {
							isOnTouch = false;
							invalidate();
						}
						return false;
					}
				});
			}
		}
		
		@Override
	    protected void onDraw(Canvas canvas) {
			if(playPramGetter!=null){
				if (playPramGetter.isInteractive()) {
					this.setFocusable(true);
					if (playStationMusic != null) {
						// skipNum 0 to 6 picks the matching numbered image, and any other value
						// the plain skip image; with no service the full limit is shown.
						skipNum = GlobalVariable.SKIP_LIMIT - playStationMusic.getSkipTimes();
					} else {
						skipNum = GlobalVariable.SKIP_LIMIT;
					}
	
					if (isSong) {
						if (!hasFocus()&&!isOnTouch) {
	
							mPaint.setAntiAlias(true);
							if (skipNum == 0)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_0);
							else if (skipNum == 1)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_1);
							else if (skipNum == 2)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_2);
							else if (skipNum == 3)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_3);
							else if (skipNum == 4)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_4);
							else if (skipNum == 5)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_5);
							else if (skipNum == 6)
								bitmap = BitmapFactory.decodeResource(this.getResources(),
										R.drawable.np_controller_skip_6);
							else
								bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_controller_skip);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
						} else {
							mPaint.setAntiAlias(true);
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_controller_skip_over);
							canvas.drawBitmap(bitmap, 0, 0, mPaint);
							
						}
					} else {
						// Non-song items and non-interactive streams show the inactive image and
						// lose focus, so the rollover is not drawn.
						this.setFocusable(false);
						mPaint.setAntiAlias(true);
						bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_controller_skip_inactive);
						canvas.drawBitmap(bitmap, 0, 0, mPaint);
					}
				} else {
					this.setFocusable(false);
					mPaint.setAntiAlias(true);
					bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.np_controller_skip_inactive);
					canvas.drawBitmap(bitmap, 0, 0, mPaint);
				}
				bitmap = null;
				
			}
		}

		/**
		 * isSong here is the activity's field: a non-interactive stream forces it to false, and
		 * the next draw shows the inactive image.
		 */
		public void changSongInfo() {
			if (playPramGetter.isInteractive() && isSong) {
				isSong = true;
				this.setFocusable(true);
				invalidate();
			} else {
				isSong = false;
				this.setFocusable(false);
				invalidate();
			}
		}

		/**
		 * Losing focus removes the rollover image; the redraw then shows the remaining count.
		 */
		public void setAllowSkip(boolean allowSkip) {
			if (allowSkip == false) {
				this.clearFocus();
			}
			invalidate();
		}

		public void displaySkipTime() {
			invalidate();
		}
		public void release(){
			bitmap = null;
			mPaint = null;
		}
	}

	/**
	 * Square song image. onDraw stores any resized or fallback bitmap back into songImage, so
	 * resizing and lookup happen once per image.
	 */
	private class SongImageView extends View {
		public Bitmap  songImage;
		private Paint mPaint;
		public SongImageView(Context context) {
			super(context);
			this.setFocusable(false);
			mPaint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (songImage != null) {
				mPaint.setAntiAlias(true);
				// Images shorter than the square, 330 px at density 1.5, are resized to fill it.
				if (songImage.getHeight() < (int) (density * SONG_IMAGE_WIDTH)) {
					songImage = HttpDataGetter.reSizePicture(songImage, (int) (density * SONG_IMAGE_WIDTH), (int) (density * SONG_IMAGE_WIDTH));		
				}
				canvas.drawBitmap(songImage, 0, 0, mPaint);
			} else {
				if (stationInfo != null) {
					// Stations whose source equals the literal checked here skip their own picture
					// and use the source default.
					if(!"YAHOO".equals(stationInfo.getSource())){
						songImage = stationInfo.getPicture2();
						if(songImage != null){
							if (songImage.getHeight() < (int) (density * SONG_IMAGE_WIDTH)) {
								songImage = HttpDataGetter.reSizePicture(songImage, (int) (density * SONG_IMAGE_WIDTH), (int) (density * SONG_IMAGE_WIDTH));	
							}	
						}else{
							String source = stationInfo.getSource();
							songImage = HttpDataGetter.getSourceDefaultImage(NowPlayingActivity.this, source, (int)(density * SONG_IMAGE_WIDTH));
						}
					}else{
						String source = stationInfo.getSource();
						songImage = HttpDataGetter.getSourceDefaultImage(NowPlayingActivity.this, source, (int)(density * SONG_IMAGE_WIDTH));
					}
					canvas.drawBitmap(songImage, 0, 0, mPaint);	
				}
				
			}
		}
		/**
		 * Loads on the calling thread, then requests a redraw.
		 */
		public void drawImage(){
			initImage();
			invalidate();
		}
		
		/**
		 * Clearing the bitmap makes the next draw fall back to the station or source image.
		 */
		public void drawImage2(){
			songImage = null;
			invalidate();
		}

		private void initImage() {
			// Fallback order: song picture, then station picture (skipped for the "YAHOO" source),
			// then the source default image. It is built in image and set once, since onDraw
			// reads songImage on the UI thread meanwhile.
			Bitmap image = songImage;
			// The current image survives only when there is no songInfo; a song without a picture
			// falls through to the station image.
			if (songInfo != null) {
				image = songInfo.getPicture();
			}
			if (image == null && stationInfo != null) {
				if(!"YAHOO".equals(stationInfo.getSource())){
					image = stationInfo.getPicture();
				}
				
			}
			if(image == null && stationInfo != null){
				String source = stationInfo.getSource();
				image = HttpDataGetter.getSourceDefaultImage(NowPlayingActivity.this, source, (int) (NowPlayingActivity.SONG_IMAGE_WIDTH * density));
			}
			songImage = image;
		}

		public void changSongInfo() {
			drawImage();
		}
		public void release(){
			songImage = null;
			mPaint = null;
		}
	}

	public class SongInfoView extends View {

		private Paint mPaint;

		public SongInfoView(Context context) {
			super(context);
			this.setFocusable(false);
			mPaint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setAntiAlias(true);
			if (songInfo == null || (songInfo.getSongTitle() == null && songInfo.getAlbumInfo() == null && songInfo.getArtistName() == null)) {
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize((int) (17 * density));
				canvas.drawText("Thanks for listening", 0, (int) (30 * density), mPaint);
			}else{
				
					mPaint.setColor(Color.WHITE);
					String artistName = songInfo.getArtistName();
					String temp;
					if (artistName != null) {

						mPaint.setTextSize((int) (15 * density));

						temp = StringUtil.limitedDisplayStr(artistName, (int) (density * SONG_IMAGE_WIDTH), mPaint);

						canvas.drawText(temp, 0, (int) (10 * density), mPaint);
					}

					String songTitle = songInfo.getSongTitle();

					if (songTitle != null) {
						Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
						mPaint.setTypeface(typeface);
						mPaint.setTextSize((int) (17 * density));
						temp = StringUtil.limitedDisplayStr(songTitle, (int) (density * SONG_IMAGE_WIDTH), mPaint);
						canvas.drawText(temp, 0, (int) (30 * density), mPaint);
					}

					String albumInfo = songInfo.getAlbumInfo();
					if (albumInfo != null) {
						Typeface typeface2 = Typeface.defaultFromStyle(Typeface.NORMAL);
						mPaint.setTypeface(typeface2);
						mPaint.setTextSize((int) (15 * density));
						temp = StringUtil.limitedDisplayStr(albumInfo, (int) (density * SONG_IMAGE_WIDTH), mPaint);
						canvas.drawText(temp, 0, (int) (50 * density), mPaint);
					}
				
			}
		}

		public void changSongInfo() {
			invalidate();
		}
		/**
		 * Only hides the view; changSongInfo redraws but does not make it visible again.
		 */
		public void clearSongInfo(){
			this.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Left empty; cleanup is done in nowPlayingRelease, which calls super.release itself.
	 */
	@Override
	public void release() {
	}
	
	/**
	 * Releases the child views' bitmaps and paints and drops the view references. Afterwards,
	 * handlers that use these views throw, and those wrapped in try only log.
	 */
	public void nowPlayingRelease() {
		
		super.release();
		
		if (songImageButton != null) {
			songImageButton.release();
			songImageButton = null;
		}
		if (bannerImageView != null) {
			bannerImageView.release();
			bannerImageView = null;
		}
		if (bannerCloseButton != null) {
			bannerCloseButton.release();
			bannerCloseButton = null;
		}
		
		if (playButton != null) {
			playButton.release();
			playButton = null;
		}
		
		if (skipButton != null) {
			skipButton.release();
			skipButton = null;
		}
		if (shareButton != null) {
			shareButton.release();
			shareButton = null;
		}
		if (moreButton != null) {
			moreButton.release();
			moreButton = null;
		}
		songInfoView = null;
		
		
		if (titleBtn != null) {
			titleBtn.release();
			titleBtn = null;
		}
		if (topLayout != null) {
			topLayout.removeAllViews();
			topLayout = null;
		}
		
		
		gestureDetector = null;
		
		if (mainLayout != null) {
			mainLayout.removeAllViews();
			mainLayout = null;
		}
	}


	@Override
	public void finish() {
		// Dismissing can throw once the window is gone, so the error is caught and the reference
		// cleared anyway.
		if (bufferingDialog != null) {
			try {
				bufferingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			bufferingDialog = null;
		}

		super.finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only changes the image; onResume then resyncs the flag and repaints.
		if (isAddToFav) {
			topFavoriteBtn.setImage(this, R.drawable.top_np_fav_added);
		} else {
			topFavoriteBtn.setImage(this, R.drawable.top_np_fav);
		}
		Log.i(TAG, "NowPlayingActivity is onrestart");
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "-----onResume was called");
		
		super.onResume();
		
		// Frees EventLock so a lock left from before the pause does not block clicks.
		EventLock.free();
		
		// Other screens may change favorites, so the flag is reloaded from the shared list when it
		// exists.
		if(HttpDataGetter.FAV_STATIONS_ID != null){
			isAddToFav = HttpDataGetter.FAV_STATIONS_ID.contains(stationInfo.getStationId());
		}
		
		
		if (isAddToFav) {
			this.topFavoriteBtn.setImage(this, R.drawable.top_np_fav_added);
			topFavoriteBtn.repaint();
		} else {
			this.topFavoriteBtn.setImage(this, R.drawable.top_np_fav);
			topFavoriteBtn.repaint();
		}
		

		// The binding is asynchronous; playStationMusic keeps its old value until
		// onServiceConnected runs. onPause unbinds it.
		Intent it = new Intent(this, PlayStationMusic.class);
		this.bindService(it, this, BIND_AUTO_CREATE);
		
		isDisplay = true;
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "-----onPause was called");
		
		super.onPause();
		
		
		this.unbindService(this);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "-----onStart was called");
		super.onStart();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "-----onLowMemory was called");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "-----onDestroy was called");

		// Unregistering throws when the restart or re-entry path of onCreate returned before
		// registering, so the error is ignored; a failure on the first call also skips the second.
		try {
			unregisterReceiver(receiverWifi);
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}
		
		super.onDestroy();
	}

	public void onClickAd(AdMarvelView adMarvelView, String url) {
		Log.d(TAG, "onClickAd");

	}

	public void onFailedToReceiveAd(AdMarvelView adMarvelView) {
		Log.d(TAG, "onFailedToReceiveAd");

	}

	public void onReceiveAd(AdMarvelView adMarvelView) {
		Log.d(TAG, "onReceiveAd");

	}

	public void onRequestAd(AdMarvelView adMarvelView) {
		Log.d(TAG, "onRequestAd");
	}

	/**
	 * A swipe to the left shows the next entry of the song sequence, and a swipe to the right the
	 * previous one. For example, a fling from x 300 to x 150 at 800 px/s moves 150 px, over 120,
	 * and shows the next song if one exists. Any exception is swallowed and false is always
	 * returned.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				// ignore flings that stray too far vertically
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {

				} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (playPramGetter.getSongInfoSequence().hasNext()) {
						songInfo = playPramGetter.getSongInfoSequence().next();

						if (songInfo != null) {
							songImageButton.changSongInfo();
							songInfoView.changSongInfo();
						}
					}

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (playPramGetter.getSongInfoSequence().hasPrevious()) {
						songInfo = playPramGetter.getSongInfoSequence().previous();

						if (songInfo != null) {
							songImageButton.changSongInfo();
							songInfoView.changSongInfo();
						}
					}

				}
			} catch (Exception e) {
			}

			return false;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved station ID goes into the bundle that onCreate forwards to ReStartActivity.
		outState.putString("stationId", stationInfo.getStationId());
		Log.d(TAG, "onSaveInstanceState was called");
	}



	/**
	 * Registers this screen with the service and adopts the service's getter when this screen has
	 * none.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		playStationMusic = ((PlayStationMusic.MyBinder) service).getService();

		Log.i("start", playStationMusic.isPlaying() +":"+ playPramGetter);
		playStationMusic.setView(this);
		if(playPramGetter == null || playStationMusic.isPlaying()){
			if (playPramGetter == null && PlayStationMusic.playPramGetter != null) {
				playPramGetter = PlayStationMusic.playPramGetter;
			}	
			
		}
		
		Log.d("onServiceConnected", "onServiceConnected");

	}

	public void onServiceDisconnected(ComponentName name) {
		playStationMusic = null;
		Log.d("onServiceDisconnected", "onServiceDisconnected");
	}

	/**
	 * Builds the two share menus; their positions map to dialogs 4, 5 and 8 or to sendProfile, and
	 * any other ID goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 9:

			dialog = new AlertDialog.Builder(this).setItems(R.array.more_menu,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							try {
								Log.i(TAG, which + ":");
								switch (which) {
								case 0: {
									showDialog(4);
									break;
								}
								case 1: {
									showDialog(5);
									break;
								}
								case 2: {
									showDialog(8);
									break;
								}
								case 3: {
									sendProfile();
									break;
								}

								default:
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).create();

			break;
		case 10:
			dialog = new AlertDialog.Builder(this).setItems(R.array.more_menu_1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							try {
								Log.i(TAG, which + ":");
								switch (which) {
								case 0: {
									showDialog(4);
									break;
								}
								case 1: {
									showDialog(8);
									break;
								}
								case 2: {

									sendProfile();
									break;
								}

								default:
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).create();

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Forces an exit from the blocking buffering dialog. Every Back key event counts, and a press
	 * delivers a down and an up event, so the count reaches 2 on the first full press; later
	 * events do nothing.
	 */
	private class BufferDialogKeyListener implements Dialog.OnKeyListener {
		private int clickBackTimes;

		public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				clickBackTimes++;
			}

			if (clickBackTimes == 2) {
				if (playStationMusic != null) {
					playStationMusic.exit();
				}
				if (PlayStationMusic.playStationMusic != null) {
					PlayStationMusic.playStationMusic.exit();
				}
				playStationMusic = null;
				if (playPramGetter != null) {
					playPramGetter.release();
				}
				playPramGetter = null;
				// The activity is removed only when the buffering dialog still existed.
				if (bufferingDialog != null) {
					bufferingDialog.dismiss();
					bufferingDialog = null;
					ScreenManager.getScreenManager().popActivity(NowPlayingActivity.this);
				}
				EventLock.free();
				handled = true;
				Log.i(TAG, "force exit playing==" + clickBackTimes);
			}
			return handled;
		}
	}
	
	/**
	 * Each scan-result broadcast checks Wi-Fi. When Wi-Fi returns while the warning is open, the
	 * warning closes and playback continues. When Wi-Fi is down, the user has not yet chosen and
	 * no warning is open, playback waits and the warning appears.
	 */
	class WifiReceiver extends BroadcastReceiver {
		private boolean isNotify = false;

		// Called when wifi scan results are available
		public void onReceive(Context c, Intent intent) {

			// Wi-Fi changes are handled only while a service is bound and has not exited.
			if (playStationMusic != null && !playStationMusic.isExit()) {
				Log.i(TAG, "wifi:" + HttpDataGetter.isWiFiActive(c) + "===" + HttpDataGetter.isSelectWifiProxy + "===="
						+ wifiDownDialog);
				if (HttpDataGetter.isWiFiActive(c)) {
					if (wifiDownDialog != null) {
						wifiDownDialog.dismiss();
						wifiDownDialog = null;
						playStationMusic.wifiConnectedContinue();
					}

				} else if (!HttpDataGetter.isSelectWifiProxy && wifiDownDialog == null) {
					playStationMusic.wifiDisConnectedWait();
					wifiDownDialog = new WifiDownDialog(NowPlayingActivity.this) {

						// Continuing sets isSelectWifiProxy, so later scans without Wi-Fi show no
						// further warning.
						@Override
						public void continueExc(boolean ignory) {
							wifiDownDialog.dismiss();
							wifiDownDialog = null;
							HttpDataGetter.isSelectWifiProxy = true;
							HttpDataGetter.notWifiIsContinue = true;
							playStationMusic.wifiConnectedContinue();

						}

						// Quitting tears down like exitPlaying and also records the choice as
						// made, without continuing.
						@Override
						public void quit() {
							wifiDownDialog.dismiss();
							wifiDownDialog = null;
							if (bufferingDialog != null) {
								bufferingDialog.dismiss();
								bufferingDialog = null;
							}
							if (playStationMusic != null) {
								playStationMusic.exit();
								playStationMusic = null;
							}
							if (playPramGetter != null) {
								NowPlayingActivity.playPramGetter.release();
								playPramGetter = null;
							}
							ScreenManager.getScreenManager().popActivity();
							EventLock.free();
							
							HttpDataGetter.isSelectWifiProxy = true;
							HttpDataGetter.notWifiIsContinue = false;

						}

					};
					wifiDownDialog.show();
				}
			}
		}
	}
	
}
