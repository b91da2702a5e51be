/*
 * Shows a searchable list of news cards gathered from a fixed set of RSS feeds, with an offline
 * fallback to earlier downloads. onCreateView maps each feed name to its URL and calls
 * updateNewsViews, which starts one download thread per feed. Each thread converts its feed's XML
 * to JSON, stores it under the feed name, then posts a message to handler. Each message makes
 * updateNewsCards rebuild the whole list from every stored feed through parseSnippet.
 * Long-pressing a card opens a read-or-share dialog, and typing in the search view filters cards
 * by headline.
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

@SuppressLint({ "HandlerLeak", "DefaultLocale", "NewApi","SimpleDateFormat" })
public class OtherNews extends Fragment implements SearchView.OnQueryTextListener,
		ViewPager.OnPageChangeListener {

	// Static, so every instance shares one list; the adapter, the search filter and the parser all
	// read or rebuild this same list.
	private static List<NewsCard> newsList = new ArrayList<NewsCard>();
	private static NewsAdapter newsAdapter;
	private static RecyclerView recyclerView;
	private static ProgressBar newsLoader;
	private static TextView newsLoadText;
	private SwipeRefreshLayout swipeRefresh;
	private static UrStorage storage;
	// Feed name to feed URL; the name is also the storage key for that feed's JSON, so renaming a
	// key leaves its cached feed unread.
	public static Map<String, String> entries;
	// Holds only the most recently started download thread; earlier threads are no longer
	// referenced once the next one starts.
	private Thread runner;
	private NewsCard selectedIssue;

	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_news_list, container, false);

		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		newsLoader = (ProgressBar) v.findViewById(R.id.pgloader);
		newsLoadText = (TextView) v.findViewById(R.id.loader);
		swipeRefresh = (SwipeRefreshLayout) v
				.findViewById(R.id.swipeRefreshLayout);
		// Starts with only the status text visible; updateNewsViews or updateNewsCards later
		// decides whether the list, spinner or text shows.
		newsLoadText.setText("Initializing...");
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoader.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()
				.getApplicationContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The adapter is given the shared newsList, so clearing that list also empties what the
		// adapter shows until setFilter runs again.
		newsAdapter = new NewsAdapter(getActivity(), newsList);
		recyclerView.setAdapter(newsAdapter);

		// adding item touch listener
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(
				getActivity().getApplicationContext(), recyclerView,
				new ClickListener() {
					@Override
					public void onClick(View view, final int position) {
					}

					@Override
					public void onLongClick(View view, int position) {
						selectedIssue = newsAdapter
								.getItemAtPosition(position);
						// Cards without a link get no dialog, since both dialog actions use the
						// link.
						if (selectedIssue.getRefUrl() != null)
							showOnLongClickDialog(selectedIssue);
					}
				}));

		storage = new UrStorage(getActivity().getApplicationContext());
		// A LinkedHashMap keeps insertion order, so feeds are downloaded and their cards listed in
		// the order written below.
		entries = new LinkedHashMap<String, String>();
		entries.put("iPhone - News", "http://www.zdnet.com/topic/iphone/mediafed.xml");
		entries.put("iOS - Security", "http://www.zdnet.com/topic/ios/mediafed.xml");
		entries.put("Hardware - News","http://www.zdnet.com/topic/hardware/mediafed.xml");
		entries.put("Legal - News", "http://www.zdnet.com/topic/legal/mediafed.xml");
		entries.put("Virtualization - News", "http://www.zdnet.com/blog/virtualization/mediafed.xml");
		entries.put("Techie Isles", "http://www.zdnet.com/blog/techie-isles/mediafed.xml");
		entries.put("Securify this","http://www.zdnet.com/blog/securify-this/mediafed.xml");
		entries.put("Service-oriented - News","http://www.zdnet.com/blog/service-oriented/mediafed.xml");
		entries.put("Government - News","http://www.zdnet.com/blog/government/mediafed.xml");
		entries.put("HealthCare - News","http://www.zdnet.com/blog/healthcare/rss.xml");
		entries.put("Education - News", "http://www.zdnet.com/blog/education/rss.xml");
		
		updateNewsViews();

		// implement setOnRefreshListener event on SwipeRefreshLayout
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateNewsViews();
			}
		});

		// Without this flag onCreateOptionsMenu is never called and the search item does not
		// appear.
		setHasOptionsMenu(true);
		return v;
	}

	private void updateNewsViews() {
		// newsList is cleared here and again by updateNewsCards, which every finished feed thread
		// triggers for a full pass over all entries.
		newsList.clear();
		// When offline, no thread runs and the list is rebuilt straight from whatever each feed
		// last stored.
		if (isNetworkOn()) {
			attemptConnection("Connecting...");
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				String name = entry.getKey();
				String sourceURL = entry.getValue();
				loadNewsListings(name, sourceURL);
			}
		} else
			updateNewsCards();
	}

	// Any exception, for example when the fragment has no activity, counts as no network rather
	// than failing.
	public boolean isNetworkOn() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
				return true;
			else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	protected void attemptConnection(String msg) {
		recyclerView.setVisibility(View.GONE);
		newsLoader.setVisibility(View.VISIBLE);
		newsLoadText.setVisibility(View.VISIBLE);
		newsLoadText.setText(msg);
	}

	// Starts a thread that downloads one feed and caches it as JSON text under its name; the
	// result reaches the UI only through handler.
	private void loadNewsListings(final String name, final String urlstring) {
		try {
			runner = new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					try {
						try {
							URL url = new URL(urlstring);
							URLConnection connection = url.openConnection();
							connection.setRequestProperty("User-Agent",
									"Mozilla/5.0 (compartible)");
							connection.connect();

							try (BufferedReader r = new BufferedReader(
									new InputStreamReader(connection
											.getInputStream(), Charset
											.forName("UTF-8")))) {

								StringBuilder total = new StringBuilder();
								String line;

								// readLine drops line terminators, so the feed's lines are joined
								// with no separator before XML parsing.
								while ((line = r.readLine()) != null)
									total.append(line);

								String feed = total.toString();
								try {
									JSONObject rssjson = XML.toJSONObject(feed);
									// A feed that fails to parse leaves its previous stored value
									// in place, so parseSnippet still shows the older cards.
									storage.putString(name, rssjson.toString());
								} catch (Exception er) {
									er.printStackTrace();
								}
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// An IOException is caught above, so a failed download still reports 0 and
						// triggers a rebuild from cached data.
						msg.arg1 = 0;
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = -1;
					} finally {
						// Runs on every path, so each started thread posts exactly one message and
						// each finished feed causes one rebuild.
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

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (runner != null && runner.isAlive())
					runner.interrupt();

				// arg1 0 rebuilds the cards; -1 comes from a non-IO exception in the download
				// thread and only shows a toast.
				if (msg.arg1 == 0)
					updateNewsCards();
				else if (msg.arg1 == 1)
					Toast.makeText(getActivity(),
							"Service currently down for mantainance",
							Toast.LENGTH_SHORT).show();
				else if (msg.arg1 == -1)
					Toast.makeText(getActivity(),
							"Connection timed out. Try again",
							Toast.LENGTH_SHORT).show();

				// stop SwipeRefreshLayout
				swipeRefresh.setRefreshing(false);

			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	};

	// Rebuilds the list from every feed's stored JSON, not just the one that finished, so eleven
	// finished feeds mean eleven full passes.
	private void updateNewsCards() {
		newsList.clear();
		for (String key : entries.keySet())
			parseSnippet(key);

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

		// Passing the full list here also clears any search filter that was active.
		newsAdapter.setFilter(newsList);
		swipeRefresh.setRefreshing(false);
	}

	private void parseSnippet(String key) {
		try {
			if (storage.getString(key) != "") {
				// Only the rss.channel object is used; a missing level throws JSONException and
				// the catch skips that feed.
				org.json.JSONObject jsObject = new org.json.JSONObject(storage.getString(key))
						.getJSONObject("rss").getJSONObject("channel");

				// "item" converts to a JSON array, or to an object for a single item, which is read
				// as an array of one. A channel with no item throws JSONException, and the whole
				// feed is skipped by the catch below.
				JSONArray jsonArray = jsObject.optJSONArray("item");
				if (jsonArray == null)
					jsonArray = new JSONArray().put(jsObject.getJSONObject("item"));

				NewsCard card = new NewsCard();
				String source = null;
				if (jsObject.has("title"))
					source = jsObject.getString("title");
				
				// Keeps the text between the first and second hyphen, e.g. "A - B" gives "B" and
				// "A-B-C" gives "B".
				if (source != null && source.contains("-"))
					source = source.split("-")[1].trim();
				
				card.setCategory(source);

				for (int i = 0; i < jsonArray.length(); i++) {
					org.json.JSONObject jsObject1 = jsonArray.getJSONObject(i);
					// Items without a guid produce no card and are skipped.
					if (jsObject1.has("guid")) {
						if (card == null)
							card = new NewsCard();

						// The date after the weekday's comma, or the whole date where it has none.
						if (jsObject1.has("pubDate"))
							card.setLastUpdate(jsObject1.getString("pubDate").replaceFirst("^[^,]*,", "").replace("+0000", "").trim());
						if (jsObject1.has("title"))
							card.setNewsHeadline(jsObject1.getString("title").replaceAll("&#039;", "'"));
						// A category is plain text, or {domain, content} with a domain, or an array of
						// either when there are several: the first one is the source.
						if (jsObject1.has("category")) {
							Object category = jsObject1.get("category");
							if (category instanceof JSONArray)
								category = ((JSONArray) category).get(0);
							card.setSource(category instanceof org.json.JSONObject ? ((org.json.JSONObject) category).getString("content") : category.toString());
						}
						if (jsObject1.has("description"))
							card.setBodyInfo(jsObject1.getString("description").replaceAll("&#039;", "'"));
						if (jsObject1.has("link"))
							card.setRefUrl(jsObject1.getString("link"));
						
						newsList.add(card);
						// Cleared after adding so the next item with a guid gets its own NewsCard
						// instead of overwriting this one.
						card = null;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a JSONException, so cards parsed from earlier feeds are still shown.
		newsAdapter.notifyDataSetChanged();
	}

	// Offers two actions for a long-pressed card: item 0 opens its link in NewsDetail, item 1
	// shares headline and link as text.
	private void showOnLongClickDialog(final NewsCard card) {
		CharSequence items[] = new CharSequence[] {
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
						Intent start = new Intent(getActivity(),
								NewsDetail.class);
						start.putExtra("URL", card.getRefUrl());
						getActivity().startActivity(start);
					}
					break;
				case 1:
					dialog.dismiss();
					// Shared text is the headline, a newline, then the link.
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

	// Copies the dialog window's attributes and sets both sizes to WRAP_CONTENT; any failure is
	// ignored and the dialog keeps its default size.
	private static void doKeepDialog(Dialog dialog) {
		try {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		} catch (Exception ex) {
		}
	}

	protected void openShareBox(String stringToShare) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
		sendIntent.setType("text/plain");
		// Sends the text to whichever app the user picks for plain-text ACTION_SEND.
		startActivity(sendIntent);
	}

	/** Recycler view click and long click listener */
	public static class RecyclerTouchListener implements
			RecyclerView.OnItemTouchListener {

		private ClickListener clickListener;
		private GestureDetector gestureDetector;

		public RecyclerTouchListener(Context context,
				final RecyclerView recyclerView, final ClickListener clickListener) {
			this.clickListener = clickListener;
			// Turns raw touches into taps and long presses; only onLongPress reaches the listener
			// with a child view and position.
			gestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							// Returning true makes gestureDetector.onTouchEvent report the tap,
							// which is what triggers onClick in onInterceptTouchEvent.
							return true;
						}

						@Override
						public void onLongPress(MotionEvent e) {
							View child = recyclerView.findChildViewUnder(
									e.getX(), e.getY());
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
			// Never intercepts, so the RecyclerView still scrolls and its children still get
			// touches.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	}

	/** Clicklistener interface for onLongClick of recyclerview item */
	public interface ClickListener {
		public void onClick(View view, int position);

		public void onLongClick(View view, int position);
	}	

	// Wires the search action: every query change goes to onQueryTextChange, and collapsing the
	// search view restores the full list.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflater search template
		inflater.inflate(R.menu.search_template, menu);

		final MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(this);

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
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling, since filtering
		// already happens on each change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Filters on every keystroke from the full newsList, so deleting characters widens the
		// results again.
		final List<NewsCard> filteredModelList = filter(newsList, newText);
		newsAdapter.setFilter(filteredModelList);
		return true;
	}

	// Case-insensitive substring match on headlines only; the result is a new list, and newsList
	// itself is never changed.
	private List<NewsCard> filter(List<NewsCard> models, String query) {
		query = query.toLowerCase();

		final List<NewsCard> filteredModelList = new ArrayList<NewsCard>();
		for (NewsCard model : models) {
			final String text = model.getNewsHeadline().toLowerCase();
			if (text.contains(query))
				filteredModelList.add(model);
		}
		return filteredModelList;
	}

	// The ViewPager page callbacks are left empty, so page changes do nothing here.
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}
}
