// Stand-in for the Twitter kit's UserTimeline: a user's latest tweets, read from Twitter's v1.1 user_timeline endpoint (here the replacement server).
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UserTimeline implements Timeline<Tweet> {
    final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    /** Fetches the page off the main thread and answers on the main looper, newest tweet first. */
    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The request carries no OAuth header and no count. The kit's UserTimeline fetches
                // through its authenticated API client, and Twitter's v1.1 endpoints refuse
                // unauthenticated calls.
                URL url = new URL("https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name="
                        + URLEncoder.encode(screenName, "UTF-8") + (sinceId != null ? "&since_id=" + sinceId : ""));
                List<Tweet> tweets = new ArrayList<>();
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        tweets.add(new Tweet(o.get("id").getAsLong(), o.get("text").getAsString()));
                    }
                }
                main.post(() -> callback.success(new Result<>(new TimelineResult<>(tweets))));
            } catch (Exception e) {
                main.post(() -> callback.failure(new TwitterException(e.toString())));
            }
        }).start();
    }

    public static class Builder {
        private String screenName;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName);
        }
    }
}
