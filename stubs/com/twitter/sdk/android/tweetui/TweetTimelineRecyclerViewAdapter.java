// Stand-in for the Twitter kit's TweetTimelineRecyclerViewAdapter: lists a timeline's first page of tweets as text rows.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineRecyclerViewAdapter extends RecyclerView.Adapter<TweetTimelineRecyclerViewAdapter.TweetViewHolder> {
    static class TweetViewHolder extends RecyclerView.ViewHolder {
        TweetViewHolder(TextView view) {
            super(view);
        }
    }

    private final List<Tweet> tweets = new ArrayList<>();

    TweetTimelineRecyclerViewAdapter(Timeline<Tweet> timeline) {
        // Only this one fetch is ever made, and a failure is dropped, so the list stays empty. The
        // kit's adapter keeps loading older tweets as the last rows are bound.
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets.addAll(result.data.items);
                notifyDataSetChanged();
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    @Override
    public TweetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a bare TextView holding the tweet's text, whereas the kit's adapter shows
        // each tweet as a compact tweet view.
        return new TweetViewHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(TweetViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(tweets.get(position).text);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    public static class Builder {
        private Timeline<Tweet> timeline;

        public Builder(Context context) {
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        /** Plain text rows need no tweet style. */
        public Builder setViewStyle(int styleResId) {
            return this;
        }

        public TweetTimelineRecyclerViewAdapter build() {
            return new TweetTimelineRecyclerViewAdapter(timeline);
        }
    }
}
