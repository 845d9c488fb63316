/*
 * Searches the station guide web service and shows the answer as a list of buttons. A keyword
 * search, a genre row and a city row each build a guide query that search sends on a background
 * thread. SearchSAXHandler parses the XML answer into genre, city and station lists, and showList
 * turns them into rows whose clicks come back to onClick. A station row hands its id to
 * SplashActivity.startStation instead of searching again.
 */
package com.callavik.view;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.callavik.GlobalVariable;
import com.callavik.R;
import com.callavik.http.WebServiceCall;
import com.callavik.http.WebServiceXMLHandler;
import com.callavik.view.component.AutoDismissDialoog;
import com.callavik.view.component.ExceptionDialog;
import com.callavik.view.component.ListButton;
import com.callavik.view.component.ListGenreButton;
import com.callavik.view.component.ListStationButton;
import com.callavik.vo.Genre;
import com.callavik.vo.Station;

import java.net.URLEncoder;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Finds stations in the station guide by keyword: matching genres, cities and stations. A genre or
 * a city lists its stations; a station starts playing.
 */
public class SearchActivity extends CommonActivity {

	private static final String GUIDE_URL = "http://guide.play.it/GuideWebServices/StationGuideService2.asmx/";
	/**
	 * Appended after the query, so it starts with & to follow the query's own parameter. The
	 * keyword rock gives the guide URL, then Search?keyword=rock, then these two parameters.
	 */
	private static final String GUIDE_PARAMS = "&distribution=YAHOO&target=YMUSICAndroid";

	private EditText keywordText;
	private Button searchButton;
	private LinearLayout listLayout;

	@Override
	protected void initViewData() {
	}

	@Override
	protected int getTitleImgResId() {
		return R.drawable.top_search_title;
	}

	@Override
	public ViewGroup createMainLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout searchBar = new LinearLayout(this);
		keywordText = new EditText(this);
		keywordText.setSingleLine();
		searchButton = new Button(this);
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);
		// Width 0 with weight 1 lets the keyword field take all the width the button leaves.
		searchBar.addView(keywordText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		searchBar.addView(searchButton);
		mainLayout.addView(searchBar);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(listLayout);
		mainLayout.addView(scrollView);
		return mainLayout;
	}

	@Override
	public void onClick(View v) {
		// The base class first handles the top bar's back and search buttons; searchButton here is
		// the separate button beside the keyword field.
		super.onClick(v);
		if (v == searchButton) {
			String keyword = keywordText.getText().toString().trim();
			// A keyword of only spaces is empty after trim and sends nothing.
			if (keyword.length() == 0) {
				new AutoDismissDialoog(this, getString(R.string.search_isnull_msg)).show();
			} else {
				search("Search?keyword=" + URLEncoder.encode(keyword));
			}
		} else if (v instanceof ListGenreButton) {
			search("GetStationsByGenre?genreID=" + ((ListGenreButton) v).getGenre().getGenreId());
		} else if (v instanceof ListButton) {
			search("GetStationsByCity?city=" + URLEncoder.encode((String) ((ListButton) v).getRelationObj()));
		} else if (v instanceof ListStationButton) {
			SplashActivity.startStation(this, ((ListStationButton) v).getStation().getStationId());
		}
	}

	/**
	 * Asks the station guide off the UI thread and lists what it answers.
	 */
	private void search(final String query) {
		// The dialog cannot be cancelled, so the screen waits until the thread dismisses it on the
		// UI thread.
		loadingDialog = ProgressDialog.show(this, "", "Loading...", true, false);
		new Thread() {
			public void run() {
				try {
					final SearchSAXHandler handler = (SearchSAXHandler) WebServiceCall.invokeWithTimeout(GUIDE_URL
							+ query + GUIDE_PARAMS, new SearchSAXHandler(), GlobalVariable.SMALL_TIMEOUT);
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							showList(handler);
						}
					});
				} catch (final RuntimeException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							// Try Again runs the same query again, with a new loading dialog.
							exceptionDialog = new ExceptionDialog(SearchActivity.this, e.getMessage()) {
								@Override
								public void retry() {
									search(query);
								}
							};
							exceptionDialog.show();
						}
					});
				}
			}
		}.start();
	}

	private void showList(SearchSAXHandler result) {
		// Old results are cleared first. position counts across all three groups, so 2 genres, 1
		// city and 3 stations take positions 0-1, 2 and 3-5.
		listLayout.removeAllViews();
		int position = 0;
		for (Genre genre : result.genres) {
			addRow(new ListGenreButton(this, genre, position++));
		}
		for (String city : result.cities) {
			addRow(new ListButton(this, city, position++));
		}
		for (Station station : result.stations) {
			addRow(new ListStationButton(this, station, position++));
		}
	}

	private void addRow(View row) {
		row.setOnClickListener(this);
		listLayout.addView(row);
	}

	/**
	 * Reads the guide's answer: Genre (GenreID, GenreName), City and Station (StationID,
	 * StationName, StationSlogan) elements.
	 */
	private static class SearchSAXHandler extends WebServiceXMLHandler {
		private Vector<Genre> genres = new Vector<Genre>();
		private Vector<String> cities = new Vector<String>();
		private Vector<Station> stations = new Vector<Station>();
		/**
		 * Collects the text of the element being read. It is cleared at each start and end tag, so
		 * it holds only the innermost element's text.
		 */
		private StringBuffer sbf = new StringBuffer();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("Genre".equals(localName)) {
				// A Genre or Station tag opens a new entry that the child tags after it fill
				// through lastElement. A GenreID or StationID with no open entry before it makes
				// lastElement throw.
				genres.add(new Genre());
			} else if ("Station".equals(localName)) {
				stations.add(new Station());
			}
			sbf.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			sbf.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String content = sbf.toString().trim();
			if ("GenreID".equals(localName)) {
				genres.lastElement().setGenreId(content);
			} else if ("GenreName".equals(localName)) {
				genres.lastElement().setGenreName(content);
			} else if ("City".equals(localName)) {
				// A City tag is a whole entry on its own, added with its trimmed text.
				cities.add(content);
			} else if ("StationID".equals(localName)) {
				stations.lastElement().setStationId(content);
			} else if ("StationName".equals(localName)) {
				stations.lastElement().setStationName(content);
			} else if ("StationSlogan".equals(localName)) {
				stations.lastElement().setStationSlogan(content);
			}
			sbf.setLength(0);
		}

		@Override
		public Object getPaserValue() {
			// Returns the handler itself, so search can cast the result back and read its three
			// lists.
			return this;
		}
	}
}
