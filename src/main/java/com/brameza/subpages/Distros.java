/*
 * Shows a pull-to-refresh, searchable list of security news cards built from a fixed map of RSS
 * feeds. onCreateView wires the views and the feed map, then updateNewsViews either starts one
 * download thread per feed or, when offline, rebuilds the cards from cache. Each thread converts
 * the feed's XML to JSON, stores it in UrStorage under the feed's name, and posts a Message to
 * handler, whose arg1 picks between rebuilding the cards through updateNewsCards and parseSnippet
 * or showing a toast. The list, adapter, storage and views are static, so every instance shares
 * them; a long press on a card opens a dialog to read or share it, and the search menu filters
 * cards by headline.
 */
package com.brameza.subpages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.africaonline.json.JSONObject;
import com.africaonline.json.XML;
import com.unixsystems.R;
import com.unixsystems.android.NewsDetail;
import com.unixsystems.android.UrStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({ "HandlerLeak", "DefaultLocale", "NewApi", "SimpleDateFormat" })
public class Distros extends Fragment implements SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener {
	// Card chosen by the last long press; the dialog's actions work on the card passed to them,
	// not on this field.
	private NewsCard selectedIssue;
	private static RecyclerView recyclerView;
	private static ProgressBar newsLoader;
	private static TextView newsLoadText;
	private SwipeRefreshLayout swipeRefresh;
	// Holds only the most recently started download thread; threads for earlier feeds are not
	// referenced once the next one starts.
	private Thread runner;
	private static NewsAdapter newsAdapter;
	// Full, unfiltered card list; the adapter gets either this list or a filtered copy, and it is
	// cleared and refilled on every rebuild.
	private static List<NewsCard> newsList = new ArrayList<NewsCard>();
	private static UrStorage storage;
	// Keys are display names and also the cache keys in storage; LinkedHashMap keeps insertion
	// order, so feeds are fetched and their cards listed in the order they are put.
	public static Map<String, String> entries;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_news_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		newsLoader = (ProgressBar) v.findViewById(R.id.pgloader);
		newsLoadText = (TextView) v.findViewById(R.id.loader);
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

		// configure view
		newsLoadText.setText("Initializing...");
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoader.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		newsAdapter = new NewsAdapter(getActivity(), newsList);
		recyclerView.setAdapter(newsAdapter);
		// Only the long press does anything; a single tap reaches the empty onClick.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView, new ClickListener() {

			// On item click callback
			@Override
			public void onClick(View view, int position) {
			}

			// On longpress callback
			@Override
			public void onLongClick(View view, int position) {
				selectedIssue = newsAdapter.getItemAtPosition(position);
				// Cards without a link get no dialog, so the dialog's actions can rely on a link
				// being present.
				if (selectedIssue.getRefUrl() != null) {
					showOnLongClickDialog(selectedIssue);
				}
			}
		}));

		// storage for cached feeds
		storage = new UrStorage(getActivity().getApplicationContext());

		// Filled before the first updateNewsViews call, which iterates it; each onCreateView
		// replaces the static map.
		entries = new LinkedHashMap<>();
		entries.put("Ubuntu News", "http://www.linuxsecurity.com/static-content/ubuntu.rss");
		entries.put("Fedora News", "http://www.linuxsecurity.com/static-content/fedora.rss");
		entries.put("RedHat News", "http://www.linuxsecurity.com/static-content/red_hat.rss");
		entries.put("Debian News", "http://www.linuxsecurity.com/static-content/debian.rss");
		entries.put("Slackware News", "http://www.linuxsecurity.com/static-content/slackware.rss");
		entries.put("Engarde News", "http://www.linuxsecurity.com/static-content/engarde_secure_linux.rss");
		entries.put("SUSE News", "http://www.linuxsecurity.com/static-content/suse.rss");
		entries.put("FreeBSD News", "http://www.linuxsecurity.com/static-content/freebsd.rss");
		entries.put("Gentoo News", "http://www.linuxsecurity.com/static-content/gentoo.rss");
		entries.put("Foresight News", "http://www.linuxsecurity.com/static-content/foresight.rss");
		entries.put("Mandriva News", "http://www.linuxsecurity.com/static-content/mandriva.rss");
		entries.put("OpenBSD News", "http://www.linuxsecurity.com/static-content/openbsd.rss");

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateNewsViews();
			}
		});

		updateNewsViews();

		// enable the search menu
		setHasOptionsMenu(true);
		return v;
	}

	// refresh view, if there is an internet connection
	private void updateNewsViews() {
		// Cleared before any download, so the list stays empty until the first feed's message
		// triggers a rebuild.
		newsList.clear();
		if (isNetworkOn() == true) {
			attemptConnection("Connecting...");
			// One thread per feed; each completion rebuilds the whole list from cache, so cards
			// appear feed by feed as downloads finish.
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				loadNewsListings(entry.getKey(), entry.getValue());
			}
		} else {
			// Offline, the list is rebuilt from whatever earlier runs cached.
			updateNewsCards();
		}
	}

	// Return assertion about the network state
	public boolean isNetworkOn() {
		try {
			// Any exception, for example from getActivity returning null after the fragment is
			// detached, makes this report no network.
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// update view state to Loader, and Connecting...
	protected void attemptConnection(String msg) {
		recyclerView.setVisibility(View.GONE);
		newsLoader.setVisibility(View.VISIBLE);
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoadText.setText(msg);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (runner != null && runner.isAlive()) {
					runner.interrupt();
				}

				// arg1 0 means the download finished and the cache is re-read; -1 means an
				// unexpected failure and only a toast is shown.
				if (msg.arg1 == 0) {
					updateNewsCards();
				} else if (msg.arg1 == 1) {
					Toast.makeText(getActivity(), "Service currently down for mantainance", Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == -1) {
					Toast.makeText(getActivity(), "Connection timed out. Try again", Toast.LENGTH_SHORT).show();
				}
				// Runs for every message, so the swipe spinner stops whatever the outcome.
				swipeRefresh.setRefreshing(false);
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	};

	private void loadNewsListings(final String name, final String urlstring) {
		try {
			runner = new Thread(new Runnable() {
				public void run() {
					// A new Message has arg1 0, so an IOException, which sets nothing, still leads
					// the handler to rebuild from cache.
					Message msg = new Message();
					StringBuilder builder;

					try {
						URL url = new URL(urlstring);
						URLConnection connection = url.openConnection();
						connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compartible)");
						connection.connect();

						// Lines are joined with no separator, which the XML-to-JSON conversion
						// tolerates between tags.
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
							builder = new StringBuilder();
							String text;
							while ((text = reader.readLine()) != null) {
								builder.append(text);
							}
							// A conversion failure leaves the previous cached copy in place while
							// arg1 still becomes 0.
							try {
								// Convert XML snippet to JSON object. and write to memory
								JSONObject jsonObj = XML.toJSONObject(builder.toString());
								storage.putString(name, jsonObj.toString());
							} catch (Exception er) {
								er.printStackTrace();
							}
						}
						msg.arg1 = 0;
					} catch (IOException err) {
						err.printStackTrace();
					} catch (Exception er) {
						er.printStackTrace();
						msg.arg1 = -1;
					} finally {
						// In finally, so each thread sends exactly one message whether it
						// succeeded or failed.
						handler.sendMessage(msg);
					}
				}
			});
			runner.start();
		} catch (Exception err) {
			err.printStackTrace();
			if (runner != null && runner.isAlive()) {
				runner.interrupt();
			}
		}
	}

	private void updateNewsCards() {
		newsList.clear();

		// Search memory for retrived cached news
		for (String key : entries.keySet()) {
			parseSnippet(key);
		}

		// With at least one card the list replaces the loader; otherwise the text view says
		// nothing is available.
		if (newsList.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			newsLoader.setVisibility(View.GONE);
			newsLoadText.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
			newsLoader.setVisibility(View.GONE);
			newsLoadText.setVisibility(View.VISIBLE);
			newsLoadText.setText("News is Unavailable");
		}
		// Hands the adapter the full list, which drops any search filter in effect.
		newsAdapter.setFilter(newsList);
		swipeRefresh.setRefreshing(false);
	}

	private void parseSnippet(String key) {
		try {
			if (storage.getString(key) != "") {
				org.json.JSONObject jsObject = new org.json.JSONObject(storage.getString(key));
				// Expects the rss then channel structure; a missing level throws JSONException,
				// which skips the rest of this feed but keeps cards already added.
				jsObject = jsObject.getJSONObject("rss").getJSONObject("channel");
				// A single item converts to an object, which is read as an array of one.
				JSONArray jsonArray = jsObject.optJSONArray("item");
				if (jsonArray == null)
					jsonArray = new JSONArray().put(jsObject.getJSONObject("item"));
				// The first card is made before the loop; after each add the reference is nulled
				// and a new card made, so each item gets its own object.
				NewsCard card = new NewsCard();

				String source = null;
				// extract news topic-title from the json object
				if (jsObject.has("title")) {
					source = jsObject.getString("title");
				}
				// configure topic-title to parse standards
				if (source.contains(":")) {
					// Keeps the text between the first and second colons: "Feed: Topic" gives
					// "Topic", and "a:b:c" gives "b".
					source = source.split(":")[1].trim();
				}
				card.setCategory(source);

				for (int i = 0; i < jsonArray.length(); i++) {
					jsObject = jsonArray.getJSONObject(i);
					// Items without a guid are skipped entirely.
					if (jsObject.has("guid")) {
						if (card == null) {
							card = new NewsCard();
						}
						// A value "Day, rest" becomes " rest", keeping the leading space.
						if (jsObject.has("pubDate")) {
							// after the weekday's comma, or the whole date where it has none
							card.setLastUpdate(jsObject.getString("pubDate").replaceFirst("^[^,]*,", ""));
						}
						if (jsObject.has("title")) {
							// Only this one numeric entity is turned back into an apostrophe;
							// other entities stay as they are.
							card.setNewsHeadline(jsObject.getString("title").replaceAll("&#039;", "'"));
						}
						card.setSource(source);
						if (jsObject.has("description")) {
							card.setBodyInfo(jsObject.getString("description").replaceAll("&#039;","'"));
						}
						if (jsObject.has("link")) {
							card.setRefUrl(jsObject.getString("link"));
						}
						newsList.add(card);
						card = null;
					}
				}
			}
		} catch (JSONException er) {
			er.printStackTrace();
		}
		// Called once per feed, so the adapter redraws after each feed is parsed.
		newsAdapter.notifyDataSetChanged();
	}

	private void showOnLongClickDialog(final NewsCard card) {
		// The order of these items fixes the indices 0 and 1 used in the switch below.
		final CharSequence[] items = { Html.fromHtml("<big>Read more</big>"), Html.fromHtml("<big>Share Article</big>") };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Title and Text customization
		builder.setTitle(Html.fromHtml("<font color='#009688'>" + card.getNewsHeadline() + "</font>"));
		// provide list of actions to the dialog box
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					dialog.dismiss();
					if (card.getRefUrl() != null) {
						Intent start = new Intent(getActivity(), NewsDetail.class);
						start.putExtra("URL", card.getRefUrl());
						getActivity().startActivity(start);
					}
					break;
				case 1:
					dialog.dismiss();
					// Shares the headline and link on two lines.
					openShareBox(card.getNewsHeadline() + "\n" + card.getRefUrl());
					break;
				default:
					dialog.dismiss();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		// Sets the window size before show; if the window is unavailable the exception is
		// swallowed and the default size is kept.
		doKeepDialog(alert);
		alert.show();
	}

	// Size the dialog to wrap its content
	private static void doKeepDialog(Dialog dialog) {
		try {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		} catch (Exception er) {
		}
	}

	// Launch the android share panel
	protected void openShareBox(final String stringToShare) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
		sendIntent.setType("text/plain");
		// Sends plain text through the system's ACTION_SEND handlers; no chooser is built here.
		startActivity(sendIntent);
	}

	// The ViewPager callbacks do nothing.
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_template, menu);
		// Attach the query listener to the SearchView
		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(this);

		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search view restores the full list.
				newsAdapter.setFilter(newsList);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true; // Return true to expand action view
			}
		});

	}

	// update search view on search
	@Override
	public boolean onQueryTextChange(String newText) {
		// Always filters the full list, so deleting characters widens the results again.
		final List<NewsCard> filteredModelList = filter(newsList, newText);
		newsAdapter.setFilter(filteredModelList);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	// compare search query with list items
	private List<NewsCard> filter(List<NewsCard> models, String query) {
		// Both sides are lowercased, making the match case-insensitive; an empty query matches
		// every card.
		query = query.toLowerCase();
		final List<NewsCard> filteredModelList = new ArrayList<>();
		for (NewsCard model : models) {
			final String text = model.getNewsHeadline().toLowerCase();
			if (text.contains(query)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	// Interface for launching longpress event
	public static interface ClickListener {
		public void onClick(View view, int position);
		public void onLongClick(View view, int position);
	}

	// on touchListener for RecyclerView
	public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
		private GestureDetector gestureDetector;
		private ClickListener clickListener;

		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
			this.clickListener = clickListener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Returning true makes gestureDetector.onTouchEvent report the tap-up, which
					// is what triggers onClick.
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// Finds the row under the press point; a press between rows finds no child and
					// is ignored.
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && clickListener != null) {
						clickListener.onLongClick(child, recyclerView.getChildPosition(child));
					}
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			// Every intercepted event goes to the detector, and returning false leaves scrolling
			// and other touch handling to the RecyclerView.
			View child = rv.findChildViewUnder(e.getX(), e.getY());
			if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
				clickListener.onClick(child, rv.getChildPosition(child));
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}

	}

}
