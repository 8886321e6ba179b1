// Stand-in for the Twitter kit's Timeline: pages of items, fetched after a given id.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
