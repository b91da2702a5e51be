/*
 * Binds NewsCard objects to card views for a RecyclerView and plays a slide animation whose
 * direction follows the scroll. The adapter reads from its own list reference, which starts as the
 * list passed in and is replaced by a copy on each setFilter. getItemCount and getItemAtPosition
 * read that same list, so positions match the rows shown.
 */
package com.brameza.subpages;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.unixsystems.R;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ItemViewHolder> {
    private  List<NewsCard> newsList;
    private  Context ctxView;
    /**
     * Last bound position, compared with the next one to choose the animation direction.
     */
    private  int mLastPosition;
    
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public  TextView source;
        public  TextView last_update;
        public  TextView headline;
        public  TextView body;
        public  TextView title;
        
        public ItemViewHolder(View vi) {
            super (vi);
            source = (TextView) vi.findViewById (R.id.source);
            last_update = (TextView) vi.findViewById (R.id.last_update);
            headline = (TextView) vi.findViewById (R.id.headline);
            body = (TextView)vi.findViewById(R.id.bodyInfo);
            title = (TextView)vi.findViewById(R.id.title);
        }
    }

    public NewsAdapter(Context ctx, List<NewsCard> newsList) {
        this.newsList = newsList;
        ctxView = ctx;
    }

    @Override
    public ItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from (parent.getContext ()).inflate (R.layout.card_item, parent, false);
        return new ItemViewHolder (itemView);
    }

    @Override
    public void onBindViewHolder (ItemViewHolder holder, int position) {
        try {
            NewsCard newsCard = newsList.get (position);
            holder.source.setText (newsCard.getSource ());
            holder.last_update.setText (newsCard.getLastUpdate ());
            holder.headline.setText (newsCard.getNewsHeadline ());
            holder.body.setVerticalScrollBarEnabled (false);
            holder.body.setText (newsCard.getBodyInfo ());
            // The title row shows only for cards with a category; HotTopics sets one only on each
            // feed's first card.
            if (newsCard.getCategory () != null) {
                holder.title.setText (newsCard.getCategory ());
                holder.title.setVisibility (View.VISIBLE);
            } else {
                holder.title.setVisibility (View.GONE);
            }
            
            // enable HTTP linking of URLs
            Linkify.addLinks (holder.body, Linkify.WEB_URLS);
            holder.body.setMovementMethod (LinkMovementMethod.getInstance ());
            
            // display animations when a user scroll up and down the list
            Animation animation = AnimationUtils.loadAnimation (ctxView, (position > mLastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation (animation);
            mLastPosition = position;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace ();
        }
        
    }

    @Override
    public void onViewDetachedFromWindow (ItemViewHolder holder) {
        super.onViewDetachedFromWindow (holder);
        // Clearing stops a running animation from carrying over when the view is detached.
        holder.itemView.clearAnimation ();
    }
    
    @Override
    public int getItemCount() {
        return newsList.size();
    }
    
    public  NewsCard getItemAtPosition(int position) {
        return newsList.get (position);
    }
    
    public void setFilter (List<NewsCard> newsListings) {
        // A fresh copy means later changes to the caller's list do not reach the adapter until
        // setFilter is called again.
        newsList = new ArrayList<NewsCard> ();
        newsList.addAll (newsListings);
        notifyDataSetChanged();
    }
    

    @Override
    public int getItemViewType (int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }
}
