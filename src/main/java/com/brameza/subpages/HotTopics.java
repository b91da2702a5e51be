/*
 * Shows a pull-to-refresh, searchable list of news cards built from a fixed set of RSS feeds.
 * onCreateView builds the views and the name-to-URL map, then calls updateNewsViews. Online,
 * updateNewsViews starts one download thread per feed; offline, it rebuilds straight from storage.
 * Each thread converts its feed's XML to JSON, stores it under the feed's name and posts a
 * message. The handler then calls updateNewsCards, which clears the shared list, runs parseSnippet
 * for every stored feed and hands the result to the adapter. Search filters cards by headline, and
 * a long press opens a dialog to read or share the article.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({
    "HandlerLeak", "DefaultLocale", "NewApi", "SimpleDateFormat"
})
public class HotTopics extends Fragment implements SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener {
    // These lists and views are static, so every instance of this fragment shares them. The
    // adapter starts with this same list object; updateNewsCards hands it the rebuilt list with
    // setFilter.
    private static List<NewsCard> newsList = new ArrayList<NewsCard>();
    // Maps each feed's display name to its URL. The name is also the storage key for that feed's
    // JSON, and insertion order sets the order in which cards are built.
    public static Map<String, String> entries;
    private static RecyclerView recyclerView;
    private static ProgressBar  newsLoader;
    private static TextView     newsLoadText;
    private static NewsAdapter  newsAdapter;
    private SwipeRefreshLayout  swipeRefresh;
    // Holds each feed's last downloaded JSON under its display name, so cards can be rebuilt after
    // a refresh or while offline.
    private static UrStorage    storage;
    // Refers only to the most recently started download thread, because loadNewsListings replaces
    // it on each call.
    private Thread              runner;
    // Card under the last long press, read from the adapter's current list, which may be a
    // filtered copy.
    private NewsCard            selectedIssue;
    
    @Override
    @Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call reassigns the static view fields, so they point at the views of the latest
        // inflated layout.
        View             v = inflater.inflate (R.layout.frag_news_list, container, false);
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerview);
        newsLoader   = (ProgressBar) v.findViewById (R.id.pgloader);
        newsLoadText = (TextView)v.findViewById (R.id.loader);
        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefreshLayout);
        // Until a load begins, only the status text is visible; the spinner and list stay hidden.
        newsLoadText.setText ("Initializing...");
        newsLoadText.setVisibility(View.VISIBLE);
        newsLoader.setVisibility(View.GONE);
        recyclerView.setVisibility (View.GONE);
        recyclerView.setHasFixedSize (true);
        recyclerView.setLayoutManager (new LinearLayoutManager (getActivity().getApplicationContext ()));
        recyclerView.setItemAnimator (new DefaultItemAnimator ());
        newsAdapter = new NewsAdapter (getActivity(), newsList);
        recyclerView.setAdapter (newsAdapter);
        // Taps do nothing here; only a long press leads anywhere.
        recyclerView.addOnItemTouchListener (new RecyclerTouchListener (getActivity().getApplicationContext (), recyclerView, new ClickListener() {
            @Override
            public void onClick (View view, int position) { }

            @Override
            public void onLongClick (View view, int position) {
                // launch dialog to select options for the list item
                selectedIssue = newsAdapter.getItemAtPosition (position);
                // Cards without a link never get a dialog.
                if (selectedIssue.getRefUrl() != null)
                    showOnLongClickDialog (selectedIssue);
            }
        }));
        storage = new UrStorage (getActivity().getApplicationContext ());
        // A repeated key, as the identical entries below show, replaces the value and keeps its
        // first position, so the map holds 13 feeds and each is fetched once.
        entries  = new LinkedHashMap<String, String> ();
        entries.put ("Linux - News", "http://www.zdnet.com/topic/linux/mediafed.xml");
        entries.put ("Linux - Security", "http://www.zdnet.com/topic/security/mediafed.xml");
        entries.put ("Networking - News", "http://www.zdnet.com/topic/networking/mediafed.xml");
        entries.put ("500 Words into the future", "http://www.zdnet.com/blog/500-words-into-the-future/mediafed.xml");
        entries.put ("ZNET Blog", "http://www.zdnet.com/blog/rss.xml");
        entries.put ("ZNET News", "http://www.zdnet.com/news/rss.xml");
        entries.put ("ZNET Articles", "http://www.zdnet.com/rss.xml");
        entries.put ("Computers - News", "http://www.zdnet.com/blog/computers/mediafed.xml");
        entries.put ("Null Pointer", "http://www.zdnet.com/blog/null-pointer/mediafed.xml");
        entries.put ("Google - News", "http://www.zdnet.com/topic/google/mediafed.xml");
        entries.put ("Oracle - News", "http://www.zdnet.com/topic/oracle/mediafed.xml");
        entries.put ("Twisted Wire", "http://www.zdnet.com/blog/twisted-wire/mediafed.xml");
        entries.put ("IBM - News", "http://www.zdnet.com/topic/ibm/mediafed.xml");
        entries.put ("Google - News", "http://www.zdnet.com/topic/google/mediafed.xml");
        entries.put ("Google - News", "http://www.zdnet.com/topic/google/mediafed.xml");
        // Loading starts on every view creation; the same call also serves pull-to-refresh.
        updateNewsViews ();
        // listen for refresh event
        swipeRefresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateNewsViews ();
            }
        });
        // enable the menu items layout
        setHasOptionsMenu (true);
        return v;
    }
    
    @SuppressWarnings("deprecation")
    private void updateNewsViews() {
        // Cleared before any reload, and again by updateNewsCards before each rebuild through
        // parseSnippet.
        newsList.clear ();
        // Offline, cards come only from whatever JSON earlier downloads left in storage.
        if (isNetworkOn()) {
            attemptConnection ("Connecting...");
            Iterator<Entry<String, String>> iterator = entries.entrySet ().iterator ();
            while (iterator.hasNext ()) {
                Map.Entry<String, String> mapEntry = iterator.next();
                // Starts one thread per feed. The threads run concurrently, and each posts its own
                // message when it finishes.
                loadNewsListings (mapEntry.getKey(), mapEntry.getValue());
            }
        } else {
            // run this instead
            updateNewsCards ();
        }
    }
    
    public boolean isNetworkOn() {
        boolean netOn = false;
        // Any exception here, such as a null activity after detaching, leaves the result false, so
        // the offline path is taken.
        try {
            ConnectivityManager connectivityManager =  (ConnectivityManager) getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo ();
            if (netInfo != null && netInfo.isConnected ())
                netOn = true;
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
        return netOn;
    }
    
    protected void attemptConnection(String msg) {
        // Hides the list and shows the spinner and message until updateNewsCards decides what to
        // display.
        recyclerView.setVisibility (View.GONE);
        newsLoader.setVisibility (View.VISIBLE);
        newsLoadText.setVisibility (View.VISIBLE);
        newsLoadText.setText (msg);
    }
    
    // a method to load the news listings
    private void loadNewsListings(final String name, final String urlstring) {
        try {
            runner = new Thread(new Runnable ()  {

                @Override
                public void run () {
                    Message msg = new Message ();
                    try {
                        // download the news feed
                        try {
                            URL url = new URL(urlstring);
                            URLConnection connection = url.openConnection ();
                            connection.setRequestProperty ("User-Agent", "Mozilla/5.0 (compartible)");
                            connection.connect ();
                            // Lines are joined without separators, so the whole XML document
                            // becomes one string before conversion.
                            try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
                                StringBuilder sb = new StringBuilder();
                                String str;
                                while ((str = r.readLine()) != null) {
                                    sb.append(str);
                                }
                                try {
                                    // The converted JSON keeps the XML nesting, giving the rss,
                                    // channel and item shape that parseSnippet reads. A conversion
                                    // failure is only logged, so the feed's previously stored JSON
                                    // stays.
                                    JSONObject jsonObj = XML.toJSONObject (sb.toString ());
                                    // Overwrites this feed's stored JSON, keyed by its display
                                    // name.
                                    storage.putString (name, jsonObj.toString ());
                                } catch (Exception e) {
                                    e.printStackTrace ();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace ();
                        }
                        // IOExceptions and parse errors are caught above, so a failed download
                        // still reports 0, and the handler rebuilds from what is already stored.
                        msg.arg1 = 0;
                    } catch (Exception e) {
                        e.printStackTrace ();
                        // Only an exception that escapes the inner blocks reports -1, which shows
                        // the timeout toast.
                        msg.arg1 = -1;
                    } finally {
                        // Sending in finally means each thread posts one message, whether it
                        // succeeds or fails.
                        handler.sendMessage (msg);
                    }
                }
            });
            runner.start ();	
        } catch (Exception e) {
            e.printStackTrace ();
            // If creating or starting the thread throws, a thread that is still alive is
            // interrupted.
            if (runner != null && runner.isAlive ())
                runner.interrupt ();
    	}
    }
    
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            try {
                // runner points only at the last thread started, so this interrupt can reach only
                // that one.
                if (runner != null && runner.isAlive ())
                    runner.interrupt ();
                if (msg.arg1 == 0) {
                    // This runs once per finished feed thread. Each run rebuilds newsList from
                    // every stored feed.
                    updateNewsCards ();
                } else if (msg.arg1 == 1) {
                    Toast.makeText (getActivity (), "Service currently down for mantainance", Toast.LENGTH_SHORT).show ();
                } else if (msg.arg1 == -1) {
                    Toast.makeText (getActivity (), "Connection timed out. Try again", Toast.LENGTH_SHORT).show ();
                }
                // The refresh spinner stops on every message, including error ones.
                swipeRefresh.setRefreshing (false);
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };
    
    // updates all the cards when the list is refresh
    private void updateNewsCards() {
        // Clearing first means repeated calls, one per finished thread, never duplicate cards.
        // After the third of three feeds finishes, each feed's items still appear once.
        newsList.clear ();
        Iterator<String> iterator = entries.keySet ().iterator ();
        while (iterator.hasNext ()) {
            String key = iterator.next ();
            parseSnippet (key);
        }
        // If every feed parses to nothing, for example offline with nothing stored, the list is
        // hidden and the unavailable message is shown.
        if (newsList.size () > 0) {
            recyclerView.setVisibility (View.VISIBLE);
            newsLoader.setVisibility (View.GONE);
            newsLoadText.setVisibility (View.GONE);
        } else {
            recyclerView.setVisibility (View.GONE);
            newsLoader.setVisibility (View.GONE);
            newsLoadText.setVisibility (View.VISIBLE);
            newsLoadText.setText ("News is Unavailable");
        }
        // setFilter copies newsList, so the adapter keeps this snapshot; later changes to newsList
        // are not seen until the next setFilter.
        newsAdapter.setFilter (newsList);
        swipeRefresh.setRefreshing (false);
    }
    
    // parse a JSON and get data with specific keys
	private void parseSnippet(String key) {
        NewsCard card = null;
        try {
            if (storage.getString (key) != "") {
                org.json.JSONObject jsObject = new org.json.JSONObject (storage.getString (key));
                jsObject = jsObject.getJSONObject("rss").getJSONObject ("channel");
                // A feed's items convert to an array, but a single item converts to an object,
                // which is read as an array of one.
                JSONArray jsonArray = jsObject.optJSONArray ("item");
                if (jsonArray == null)
                    jsonArray = new JSONArray ().put (jsObject.getJSONObject ("item"));
                String source = null; // only set once at the beginning of the card object
                // The card made here is the only one given a category, so only a feed's first item
                // carries the feed title.
                card = new NewsCard ();
                if (jsObject.has ("title"))
                    source = jsObject.getString ("title");
                // sort out the title
                if (source != null && source.contains ("-"))
                    source = source.split ("-")[1].trim ();
                card.setCategory (source);
                for (int i = 0; i < jsonArray.length (); i++) {
                    org.json.JSONObject jsObject1 = jsonArray.getJSONObject (i);

                    // see that object is not a channel
                    if (jsObject1.has ("guid")) {
                        // After each card is added, card is null, so every later item of the feed
                        // gets a fresh card with no category.
                        if (card == null) {
                            card = new NewsCard ();
                        }
                        // The date after the weekday's comma, or the whole date where it has none.
                        if (jsObject1.has ("pubDate"))
                            card.setLastUpdate (jsObject1.getString ("pubDate").replaceFirst ("^[^,]*,", "").replace("+0000", "").trim ());
                        if (jsObject1.has ("title"))
                            card.setNewsHeadline (jsObject1.getString ("title").replaceAll ("&#039;", "'"));
                        // A category is plain text, or {domain, content} with a domain, or an array
                        // of either when there are several: the first one is the source.
                        if (jsObject1.has ("category")) {
                            Object category = jsObject1.get ("category");
                            if (category instanceof JSONArray)
                                category = ((JSONArray) category).get (0);
                            card.setSource (category instanceof org.json.JSONObject ? ((org.json.JSONObject) category).getString ("content") : category.toString ());
                        }
                        if (jsObject1.has ("description"))
                            card.setBodyInfo (jsObject1.getString ("description").replaceAll ("&#039;", "'"));
                        if (jsObject1.has ("link"))
                            card.setRefUrl (jsObject1.getString ("link"));
                        // add the card to the list
                        newsList.add (card);
                        card = null;
                    }
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
        // Runs once per feed. It reflects newsList only while the adapter still holds that same
        // list object, that is, before the first setFilter.
        newsAdapter.notifyDataSetChanged ();
    }
	
	private void showOnLongClickDialog(final NewsCard card) {
        // Index 0 reads the article and index 1 shares it, matching the cases of the switch below.
        final CharSequence[] items = {Html.fromHtml ("<big>Read more</big>"), Html.fromHtml ("<big>Share Article</big>")};
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
        // The headline is wrapped in a colored font tag and parsed as HTML for the dialog title.
        builder.setTitle (Html.fromHtml ("<font color='#009688'>" + card.getNewsHeadline () + "</font>"));
        builder.setItems (items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) { 
                    case 0:
                        dialog.dismiss ();
                        if (card.getRefUrl () != null) {
                            Intent start = new Intent (getActivity (), NewsDetail.class);
                            // NewsDetail receives the article link under the extra key "URL".
                            start.putExtra ("URL", card.getRefUrl ());
                            getActivity ().startActivity (start);
                        }
                        break;
                    case 1:
                        dialog.dismiss ();
                        // The shared text is the headline, a newline, then the link.
                        openShareBox (card.getNewsHeadline () + "\n" + card.getRefUrl ());
                        break;
                    default:
                        dialog.dismiss ();		
                } 
            }
        });

        AlertDialog alert = builder.create();
        // The size is adjusted before show().
        doKeepDialog (alert);
        alert.show();
	}
	
	// Copies the window's current attributes and changes only width and height to wrap content.
	// Any exception is swallowed, so the dialog still shows at its default size.
	private static void doKeepDialog(Dialog dialog) {
        try {
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
            lp.copyFrom (dialog.getWindow().getAttributes ());
            lp.width  = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes (lp);
        } catch (final Exception e) {}
    }
	
	// Starts an ACTION_SEND intent that carries the text as EXTRA_TEXT with a plain-text type.
	protected void openShareBox(String stringToShare) {
        Intent sendIntent = new Intent ();
        sendIntent.setAction (Intent.ACTION_SEND);
        sendIntent.putExtra (Intent.EXTRA_TEXT, stringToShare);
        sendIntent.setType ("text/plain");
        startActivity (sendIntent);
	}
	
	// The page-change callbacks are empty, so page events have no effect here.
	@Override
    public void onPageScrollStateChanged(int arg0) { }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) { }

    @Override
    public void onPageSelected(int arg0) { }
    
    // Callbacks that RecyclerTouchListener calls with the touched row's view and its position.
    public interface ClickListener {
        public void onClick (View view, int position);

        public void onLongClick (View view, int position);
    }
    
    // Turns raw touches on the list into tap and long-press callbacks through a GestureDetector.
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector (context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp (MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the tap, which is
                    // how onInterceptTouchEvent knows to call onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Presses that land between or outside rows find no child and are ignored.
                    View child = recyclerView.findChildViewUnder (e.getX (), e.getY ());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick (child, recyclerView.getChildPosition (child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent (RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder (e.getX (), e.getY ());
            // Because of short-circuiting, the detector only sees events over a row while a
            // listener is set.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent (e)) {
                clickListener.onClick (child, rv.getChildPosition (child));
            }
            // Returning false never claims the gesture, so the list keeps scrolling and rows get
            // their own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
        
        @Override
        public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) { }
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
	    inflater.inflate (R.menu.search_template, menu);
	    // Collapsing the search action resets the adapter to the full newsList.
	    final MenuItem item = menu.findItem (R.id.action_search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView (item);
	    searchView.setOnQueryTextListener (this);
	    MenuItemCompat.setOnActionExpandListener (item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse (MenuItem item) {
                newsAdapter.setFilter (newsList);
                return true;
            }
            
            @Override
            public boolean onMenuItemActionExpand (MenuItem item) {
                return true;
            }
        });
	}
	
	@Override
    public boolean onQueryTextChange (String newText) {
        // Filters the full newsList, not the last result, so deleting characters widens the
        // matches again.
        List<NewsCard> filteredModelList = filter (newsList, newText);
        newsAdapter.setFilter (filteredModelList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit (String query) {
        // Returning false leaves submission to SearchView's default handling; results already
        // follow each keystroke.
        return false;
    }
    
    // Matches headlines by case-insensitive substring. The query "LINUX" matches "New Linux
    // kernel", and an empty query keeps every card.
    private List<NewsCard> filter (List<NewsCard> models, String query) {
        query = query.toLowerCase();
        final List<NewsCard> filteredModelList = new ArrayList<NewsCard> ();
        for (NewsCard model : models) {
            final String text = model.getNewsHeadline ().toLowerCase ();
            if (text.contains (query))
                filteredModelList.add (model);
        }
        return filteredModelList;
    }

}
