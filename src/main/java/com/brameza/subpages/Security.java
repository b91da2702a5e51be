/*
 * Fetches four RSS feeds on background threads, converts each response from XML to JSON and caches
 * it in UrStorage under the feed's display name, then rebuilds a list of NewsCard rows from that
 * cache on the main thread. Each worker posts one message to handler, and a message with arg1 of 0
 * re-parses every cached feed, so the list fills in as feeds finish. With no network, the cached
 * JSON is shown directly. A long press offers reading or sharing an article, and the search view
 * filters rows by headline.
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
public class Security extends Fragment implements SearchView.OnQueryTextListener,
		ViewPager.OnPageChangeListener {

	private static RecyclerView recyclerView;
	private static NewsAdapter newsAdapter;
	// Static and shared by every instance; the same list object is given to NewsAdapter and to
	// setFilter, and it is cleared and refilled in place.
	private static List<NewsCard> newsList = new ArrayList<NewsCard>();
	private static ProgressBar newsLoader;
	private static TextView newsLoadText;
	// Holds only the most recently started thread, because loadNewsListings overwrites it for each
	// feed; the handler can interrupt only that last one.
	private Thread runner;
	private SwipeRefreshLayout swipeRefresh;
	private NewsCard selectedIssue;

	private static UrStorage storage;
	// Maps a display name to an RSS URL. The name also serves as the storage key, and
	// LinkedHashMap keeps insertion order, so feeds are requested and parsed in the order they are
	// put.
	public static Map<String, String> entries;

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_news_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		newsLoader = (ProgressBar) v.findViewById(R.id.pgloader);
		newsLoadText = (TextView) v.findViewById(R.id.loader);
		swipeRefresh = (SwipeRefreshLayout) v
				.findViewById(R.id.swipeRefreshLayout);

		// Starts with only the status text visible; attemptConnection or updateNewsCards switches
		// the views later.
		newsLoadText.setText("Initializing...");
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoader.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(
				getActivity().getApplicationContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		newsAdapter = new NewsAdapter(getActivity(), newsList);
		recyclerView.setAdapter(newsAdapter);

		// Only long presses act; a tap reaches onClick, which does nothing.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(
				getActivity().getApplicationContext(), recyclerView,
				new ClickListener() {
					@Override
					public void onClick(View view, int position) {}

					@Override
					public void onLongClick(View view, int position) {
						selectedIssue = newsAdapter.getItemAtPosition(position);
						if (selectedIssue.getRefUrl() != null)
							showOnLongClickDialog(selectedIssue);
					}
				}));

		// Both must exist before updateNewsViews below, which iterates entries and starts threads
		// that write to storage.
		storage = new UrStorage(getActivity().getApplicationContext());
		entries = new LinkedHashMap<String, String>();
		entries.put("Linux Security Advise",
				"http://www.linuxsecurity.com/static-content/linuxsecurity_advisories.rss");
		entries.put("Linux Security Articles",
				"http://www.linuxsecurity.com/static-content/linuxsecurity_articles.rss");
		entries.put("Linux Security Hybrid",
				"http://www.linuxsecurity.com/static-content/linuxsecurity_hybrid.rss");
		entries.put("Linux Security Features",
				"http://www.linuxsecurity.com/static-content/linuxsecurity_features.rss");

		swipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						updateNewsViews();
					}
				});

		updateNewsViews();
		// Needed for onCreateOptionsMenu to be called, which installs the search view.
		setHasOptionsMenu(true);
		return v;
	}

	// Online, it shows the loader and starts one thread per feed, and the list is refilled as each
	// handler message arrives. Offline, it rebuilds at once from whatever an earlier download
	// cached.
	private void updateNewsViews() {
		newsList.clear();
		if (isNetworkOn()) {
			attemptConnection("Connecting...");
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				loadNewsListings(entry.getKey(), entry.getValue());
			}
		} else
			updateNewsCards();
	}

	// Returns false both when no network is active and when the lookup throws, for example with no
	// attached activity.
	public boolean isNetworkOn() {
		boolean bConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm
					.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
				bConnected = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bConnected;
	}

	protected void attemptConnection(String msg) {
		recyclerView.setVisibility(View.GONE);
		newsLoader.setVisibility(View.VISIBLE);
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoadText.setText(msg);
	}

	@SuppressWarnings("static-access")
	private void loadNewsListings(final String name, final String urlstring) {
		try {
			runner = new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuilder sb = new StringBuilder();
					// a single message is always sent, even when an error escapes
					Message msg = new Message();
					try {
						try {
							URL url = new URL(urlstring);
							URLConnection connection;
							connection = url.openConnection();
							connection.setRequestProperty("User-Agent",
									"Mozilla/5.0 (compartible)");
							connection.connect();
							Charset utf8 = Charset.forName("UTF-8");
							try (BufferedReader r = new BufferedReader(
									new InputStreamReader(
											connection.getInputStream(),
											utf8))) {
								for (String line = r.readLine(); line != null; line = r
										.readLine()) {
									sb.append(line);
								}
								try {
									JSONObject jsonObj = XML.toJSONObject(sb
											.toString());
									storage.putString(name, jsonObj.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Also reached after an IOException caught above, so a failed download
						// still triggers a rebuild from the cache.
						msg.arg1 = 0;
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = -1;
					} finally {
						// The handler runs handleMessage on the looper of the thread that built
						// the fragment, which is where the views are updated.
						handler.sendMessage(msg);
					}
				}
			});
			runner.start();
		} catch (Exception e) {
			e.printStackTrace();
			if (runner != null && runner.isAlive())
				runner.interrupt();
		}
	}

	// Runs once per finished feed, so with four feeds the list is rebuilt up to four times per
	// refresh, each time from all cached feeds.
	private void updateNewsCards() {
		newsList.clear();
		for (String key : entries.keySet()) {
			parseSnippet(key);
		}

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

		newsAdapter.setFilter(newsList);
		swipeRefresh.setRefreshing(false);
	}

	// Expects the cached JSON shape rss → channel → item. A missing rss or channel key throws
	// JSONException, which ends parsing for this feed. Cards it has already added stay in the
	// list.
	private void parseSnippet(String key) {
		try {
			if (storage.getString(key) != "") {
				String source = null;

				org.json.JSONObject jsonObj = new org.json.JSONObject(
						storage.getString(key));
				org.json.JSONObject jsObject = jsonObj.getJSONObject("rss")
						.getJSONObject("channel");

				// A single item converts to an object, which is read as an array of one.
				JSONArray jsonArray = jsObject.optJSONArray("item");
				if (jsonArray == null)
					jsonArray = new JSONArray().put(jsObject.getJSONObject("item"));

				NewsCard card = new NewsCard();
				if (jsObject.has("title"))
					source = jsObject.getString("title");

				// Keeps only the text between the first and second hyphen, for example "Site -
				// Advisories" becomes "Advisories".
				if (source.contains("-"))
					source = source.split("-")[1].trim();

				card.setCategory(source);

				StringBuilder sb = new StringBuilder();

				// Only items with a guid become cards. Each card is added and then dropped, so
				// every later item gets a fresh NewsCard.
				for (int i = 0; i < jsonArray.length(); i++) {
					org.json.JSONObject jsObject1 = jsonArray.getJSONObject(i);

					if (jsObject1.has("guid")) {
						if (card == null) {
							card = new NewsCard();
						}

						// Keeps the text after the first comma, or the whole date where it has none,
						// with the "+0000" zone removed. For example, "Day, dd Mon yyyy hh:mm:ss
						// +0000" becomes "dd Mon yyyy hh:mm:ss".
						if (jsObject1.has("pubDate"))
							card.setLastUpdate(jsObject1.getString("pubDate")
									.replaceFirst("^[^,]*,", "").replace("+0000", "").trim());

						if (jsObject1.has("title"))
							card.setNewsHeadline(jsObject1.getString("title")
									.replaceAll("&#039;", "'"));

						card.setSource(source);

						// The text after the first colon is kept. With no colon, indexOf gives -1
						// and the whole text is kept. For example, "Debian: kernel fix [More...]"
						// becomes "kernel fix". A link such as <a href="x">site</a> becomes "This
						// is a site Link". The &#039; replacement here applies only when
						// "[More...]" is present.
						if (jsObject1.has("description")) {
							sb.append(jsObject1.getString("description"));
							sb = new StringBuilder(sb.substring(
									sb.indexOf(":") + 1, sb.length()));
							if (sb.toString().contains("[More...]"))
								sb = new StringBuilder(sb.toString()
										.replace("[More...]", "")
										.replaceAll("&#039;", "'"));
							card.setBodyInfo(sb
									.toString()
									.trim()
									.replaceAll("<a[^>]*>(.*?)</a>",
											"This is a $1 Link"));
							// Empties the shared builder so the next item's description does not
							// include this one.
							sb.setLength(0);
						}

						if (jsObject1.has("link"))
							card.setRefUrl(jsObject1.getString("link"));

						newsList.add(card);
						card = null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Notifies even after a JSONException, so rows parsed before the error are shown.
		newsAdapter.notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (runner != null && runner.isAlive())
					runner.interrupt();

				if (msg.arg1 == 0) {
					updateNewsCards();
				} else if (msg.arg1 == 1) {
					Toast.makeText(getActivity(),
							"Service currently down for mantainance",
							Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == -1) {
					Toast.makeText(getActivity(),
							"Connection timed out. Try again",
							Toast.LENGTH_SHORT).show();
				}
				swipeRefresh.setRefreshing(false);
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	};

	// Turns raw touches into tap and long-press callbacks with a GestureDetector. onSingleTapUp
	// returns true, so onInterceptTouchEvent calls onClick on tap-up. A long press is reported
	// through onLongPress with the child under the finger.
	public static class RecyclerTouchListener implements
			RecyclerView.OnItemTouchListener {
		private GestureDetector gestureDetector;
		private ClickListener clickListener;

		public RecyclerTouchListener(Context context,
				final RecyclerView recyclerView,
				final ClickListener clickListener) {
			this.clickListener = clickListener;
			gestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							return true;
						}

						@Override
						public void onLongPress(MotionEvent e) {
							View child = recyclerView
									.findChildViewUnder(e.getX(), e.getY());
							if (child != null && clickListener != null) {
								clickListener.onLongClick(child,
										recyclerView.getChildPosition(child));
							}
						}
					});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			View child = rv.findChildViewUnder(e.getX(), e.getY());
			if (child != null && clickListener != null
					&& gestureDetector.onTouchEvent(e)) {
				clickListener.onClick(child, rv.getChildPosition(child));
			}
			// Never intercepts, so the touch still reaches the row views and the list scrolls
			// normally.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
	}

	public interface ClickListener {
		void onClick(View view, int position);

		void onLongClick(View view, int position);
	}

	// Item 0 opens NewsDetail with the article URL as the "URL" extra. Item 1 shares the headline
	// and URL on two lines. Any other index only closes the dialog.
	private void showOnLongClickDialog(final NewsCard card) {
		final CharSequence[] items = {
				Html.fromHtml("<big>Read more</big>"),
				Html.fromHtml("<big>Share Article</big>") };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(Html.fromHtml("<font color='#009688'>"
				+ card.getNewsHeadline() + "</font>"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					dialog.dismiss();
					if (card.getRefUrl() != null) {
						Intent intent = new Intent(getActivity(),
								NewsDetail.class);
						intent.putExtra("URL", card.getRefUrl());
						getActivity().startActivity(intent);
					}
					break;
				case 1:
					dialog.dismiss();
					openShareBox(card.getNewsHeadline() + "\n"
							+ card.getRefUrl());
					break;
				default:
					dialog.dismiss();
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		doKeepDialog(alert);
		alert.show();
	}

	// Copies the dialog window's attributes and sets both dimensions to wrap content. Any failure,
	// such as a missing window, is ignored and the dialog keeps its default size.
	private static void doKeepDialog(Dialog dialog) {
		try {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		} catch (Exception e) {}
	}

	// Builds a plain-text ACTION_SEND intent, so the system offers apps that accept shared text.
	protected void openShareBox(String stringToShare) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_template, menu);

		final MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(this);
		// Collapsing the search view gives the adapter the full list again, which undoes any
		// filter.
		MenuItemCompat.setOnActionExpandListener(item,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						newsAdapter.setFilter(newsList);
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
				});
	}

	@Override
	public boolean onQueryTextChange(String query) {
		final List<NewsCard> filteredModelList = filter(newsList, query);
		newsAdapter.setFilter(filteredModelList);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView itself, since filtering already
		// happened as the text changed.
		return false;
	}

	// Case-insensitive substring match on the headline, using the default locale. An empty query
	// matches every card. For example, "Kernel" becomes "kernel" and matches "Ubuntu kernel
	// update".
	private List<NewsCard> filter(List<NewsCard> models, String query) {
		query = query.toLowerCase();
		final List<NewsCard> filteredModelList = new ArrayList<NewsCard>();
		for (NewsCard model : models) {
			final String text = model.getNewsHeadline().toLowerCase();
			if (text.contains(query)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}
}
