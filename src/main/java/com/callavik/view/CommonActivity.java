/*
 * Builds every screen that extends it from the same frame and handles the actions those screens
 * share. onCreate records the display size and pushes the screen onto ScreenManager. On a fresh
 * start it calls initViewData, then the create and get...ResId hooks, to stack a main area between
 * a top bar and an optional bottom bar. The static setting and defaultStation are shared by all
 * screens, and dialog 5 writes defaultStation both to the database and to the field. onDestroy
 * releases the screen's views and takes it off the ScreenManager stack.
 */
package com.callavik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.callavik.R;
import com.callavik.play.HttpPrerollCheck;
import com.callavik.util.DBAdapter;
import com.callavik.view.component.CommonImageButton;
import com.callavik.view.component.ExceptionDialog;
import com.callavik.vo.PrerollCheckInfo;
import com.callavik.vo.Setting;
import com.callavik.vo.SongInfo;
import com.callavik.vo.Station;
import com.callavik.vo.StationInfo;

/**
 * The base screen: background, top bar, main layout and bottom bar built from the create and
 * get...ResId methods, the back and search buttons, and the share dialogs.
 */
public abstract class CommonActivity extends Activity implements View.OnClickListener {

	/**
	 * Rewritten from the display metrics by each onCreate and read by the layout code of every
	 * screen.
	 */
	public static int screenWidth;
	public static int screenHeigh;
	public static float density;

	/** Loaded at the start. */
	public static Setting setting;
	public static Station defaultStation;

	/** Staging ads instead of production ones. */
	public static boolean isTestAd = false;

	/**
	 * Set by the subclass. getShareText, sendProfile and dialog 5 read stationInfo, and the share
	 * texts fall back to it while songInfo has no title.
	 */
	protected StationInfo stationInfo;
	protected SongInfo songInfo;
	protected String message;
	protected ProgressDialog loadingDialog;
	protected ExceptionDialog exceptionDialog;
	protected CommonImageButton backBtn;
	protected CommonImageButton searchBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeigh = dm.heightPixels;
		density = dm.density;
		// Pushed before the branch below, so even a screen that finishes at once is on the stack
		// that onDestroy pops it from.
		ScreenManager.getScreenManager().pushActivity(this);
		// A screen that the system recreates from saved state builds nothing: it restarts, Now Playing
		// through ReStartActivity, Search through the splash and its start checks.
		if (savedInstanceState != null && this instanceof SearchActivity) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		} else if (savedInstanceState == null) {
			// Runs before createMainLayout so a subclass has its data ready when it builds its
			// views.
			initViewData();
			AbsoluteLayout root = new AbsoluteLayout(this);
			root.setBackgroundResource(getBackgroundImageResId());
			// Bar heights in dp become pixels by truncation. At density 1.5 the top bar is 70 px
			// and the bottom bar 79 px, so on an 800 px tall screen the main area is 651 px high
			// and starts at y 70.
			int barHeigh = (int) (47 * density);
			int bottomHeigh = (int) (53 * density);
			ViewGroup mainLayout = createMainLayout();
			if (getCatbgResId() != -1) {
				mainLayout.setBackgroundResource(getCatbgResId());
			}
			// The main area's height leaves room for the bottom bar even when createBottomBar
			// returns null.
			root.addView(mainLayout, new AbsoluteLayout.LayoutParams(screenWidth, screenHeigh - barHeigh - bottomHeigh, 0,
					barHeigh));
			root.addView(createTopBar(), createTopParams());
			AbsoluteLayout bottomBar = createBottomBar();
			if (bottomBar != null) {
				root.addView(bottomBar, new AbsoluteLayout.LayoutParams(screenWidth, bottomHeigh, 0, screenHeigh
						- bottomHeigh));
			}
			setContentView(root);
		}
	}

	protected abstract void initViewData();

	public abstract ViewGroup createMainLayout();

	/**
	 * Back, title and search buttons.
	 */
	protected AbsoluteLayout createTopBar() {
		// The three buttons are 57, 148 and 53 dp wide and sit side by side at x 0, 57 and 205 dp.
		// The title is a button with the same image for both states.
		backBtn = new CommonImageButton(this, R.drawable.top_back, R.drawable.top_back_over);
		searchBtn = new CommonImageButton(this, R.drawable.top_search, R.drawable.top_search_over);
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		AbsoluteLayout topLayout = new AbsoluteLayout(this);
		topLayout.addView(backBtn, new AbsoluteLayout.LayoutParams((int) (57 * density), (int) (47 * density), 0, 0));
		topLayout.addView(new CommonImageButton(this, getTitleImgResId(), getTitleImgResId()),
				new AbsoluteLayout.LayoutParams((int) (148 * density), (int) (47 * density), (int) (57 * density), 0));
		topLayout.addView(searchBtn, new AbsoluteLayout.LayoutParams((int) (53 * density), (int) (47 * density),
				(int) (205 * density), 0));
		return topLayout;
	}

	/**
	 * No bottom bar unless a screen makes one.
	 */
	protected AbsoluteLayout createBottomBar() {
		return null;
	}

	protected AbsoluteLayout.LayoutParams createTopParams() {
		return new AbsoluteLayout.LayoutParams(screenWidth, (int) (47 * density), 0, 0);
	}

	protected int getTitleImgResId() {
		return R.drawable.np_station_name;
	}

	protected int getBackgroundImageResId() {
		return R.drawable.background;
	}

	protected int getCatbgResId() {
		// -1 means the main area gets no background of its own, and onCreate then leaves it unset.
		return -1;
	}

	public void onClick(View v) {
		if (v == backBtn) {
			// popActivity finishes this screen and removes it from the stack.
			ScreenManager.getScreenManager().popActivity(this);
		} else if (v == searchBtn && !(this instanceof SearchActivity)) {
			// The search screen never opens a second copy of itself.
			startActivity(new Intent(this, SearchActivity.class));
		}
	}

	/**
	 * The text of share dialog 4 (Facebook) or 8 (Twitter), from the preroll config's texts: the
	 * song's while a song plays, the station's otherwise.
	 */
	protected String getShareText(int id) {
		// The texts come from the preroll config that the start checks load. For Twitter with a
		// song titled Song by Artist, the text is the twitterSong text, a space, then Song -
		// Artist. Facebook adds a second line with the link label and the link.
		PrerollCheckInfo config = HttpPrerollCheck.prerollCheckInfo;
		boolean isSong = songInfo != null && songInfo.getSongTitle() != null;
		if (id == 8) {
			return isSong ? config.getTwitterSong() + " " + songInfo.getSongTitle() + " - " + songInfo.getArtistName()
					: config.getTwitterStation() + " " + stationInfo.getName();
		}
		return isSong ? config.getFacebookSong() + " " + songInfo.getSongTitle() + " - " + songInfo.getArtistName() + "\n"
				+ config.getFacebookSongLinkLable() + ": " + config.getFacebookSongLink() : config.getFacebookStation() + " "
				+ stationInfo.getName() + "\n" + config.getFacebookStationLinkLable() + ": "
				+ config.getFacebookStationLink();
	}

	private String getDefaultStationMessage() {
		// The override message is chosen only when a default exists and it is a different station
		// from this one.
		boolean isOther = defaultStation != null && !defaultStation.getStationId().equals(stationInfo.getStationId());
		return getString(isOther ? R.string.override_default_station_message : R.string.set_default_station_message);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 4:
		case 8:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(id == 4 ? R.string.facebook : R.string.twitter).setMessage(getShareText(id))
					.setPositiveButton(R.string.np_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK sends the same share text as plain text through the system
							// chooser.
							Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, getShareText(id));
							startActivity(Intent.createChooser(intent, getString(id == 4 ? R.string.facebook
									: R.string.twitter)));
						}
					}).setNegativeButton(R.string.exception_dialog_cancel, null).create();
			break;
		case 5:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getDefaultStationMessage())
					.setPositiveButton(R.string.np_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Saved to the database and to the static field, so later dialogs here
							// and on other screens see the new default without reading it back.
							Station station = new Station();
							station.setStationId(stationInfo.getStationId());
							station.setStationName(stationInfo.getName());
							DBAdapter.getInstance(CommonActivity.this).saveDefaultStation(station);
							defaultStation = station;
						}
					}).setNegativeButton(R.string.exception_dialog_cancel, null).create();
			break;
		default:
			return super.onCreateDialog(id);
		}
		// The texts follow the station and song playing, so each showing builds the dialog anew.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				removeDialog(id);
			}
		});
		return dialog;
	}

	/**
	 * An email about the station and the song playing.
	 */
	public void sendProfile() {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, stationInfo.getName());
		String text = stationInfo.getName() + " - " + stationInfo.getStationSlogan();
		// The song line is added only while a titled song plays.
		if (songInfo != null && songInfo.getSongTitle() != null) {
			text += "\n" + songInfo.getSongTitle() + " - " + songInfo.getArtistName();
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(R.string.email)));
	}

	/**
	 * Drops the dialogs and buttons that this screen holds.
	 */
	public void release() {
		// Each reference is cleared after use, so a second call, from onDestroy or from a
		// subclass, does nothing more.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		exceptionDialog = null;
		if (backBtn != null) {
			backBtn.release();
			backBtn = null;
		}
		if (searchBtn != null) {
			searchBtn.release();
			searchBtn = null;
		}
	}

	@Override
	protected void onDestroy() {
		release();
		// For a screen already finishing, popActivity only takes it off the stack, because it
		// calls finish only when isFinishing is false.
		ScreenManager.getScreenManager().popActivity(this);
		super.onDestroy();
	}
}
