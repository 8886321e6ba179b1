// Stand-in for the Twitter kit's UserTimeline: a user's tweets; with no Twitter service here it is always empty.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;

public class UserTimeline implements Timeline<Tweet> {
    final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    /** Answers an empty page on the main looper. */
    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.success(new Result<>(new TimelineResult<>(Collections.<Tweet>emptyList()))));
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
