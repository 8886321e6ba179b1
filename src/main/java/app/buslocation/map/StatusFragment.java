/*
 * Shows the status of a transit line: a Twitter timeline for the line's account and, in the new
 * layout, the line's name, severity, reason and icon. onCreateView initialises the Twitter SDK,
 * reads the StatusUpdate from the arguments, binds the views and requests the timeline.
 * onViewCreated calls loadTweets as well, and each successful response sets a fresh adapter. The
 * status has to be read before binding or loading, because both dereference it.
 */
package app.buslocation.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.StatusUpdate;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineRecyclerViewAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;

import com.twitter.sdk.android.core.models.Tweet;

public class StatusFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreateView; it stays null when there are no arguments.
     */
    private StatusUpdate status;
    private RecyclerView tweetList;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTweets();
    }

    public static StatusFragment newInstance(StatusUpdate status) {
        StatusFragment fragment = new StatusFragment();
        Bundle bundle = new Bundle();
        // The status is stored as a Parcelable so it survives fragment recreation and is read back
        // in readArguments.
        bundle.putParcelable("k_l", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Chooses the layout by the app layout setting; only the new layout contains the status
        // views.
        View view = inflater.inflate(AppSettings.isNewAppLayout(context) ? R.layout.fragment_status_v2 : R.layout.fragment_status, container, false);
        // The SDK is initialised before loadTweets builds a timeline on the next lines.
        initTwitter();
        readArguments(getArguments());
        bindTweetList(view);
        loadTweets();
        return view;
    }

    private void bindTweetList(View view) {
        tweetList = view.findViewById(R.id.rvTweets);
        tweetList.setLayoutManager(new LinearLayoutManager(getContext()));
        if (AppSettings.isNewAppLayout(context)) {
            bindStatusViews(view);
        }
    }

    private void loadTweets() {
        if (isAdded()) {
            // The account handle comes from the line name; when it is empty, no request is made
            // and the list stays empty.
            String lineHandle = TransitUtils.getLineHandle(status.name);
            if (!TextUtils.isEmpty(lineHandle)) {
                UserTimeline timeline = new UserTimeline.Builder().screenName(
                        lineHandle)
                        .build();
                // Failure leaves the list without an adapter. On success an adapter is built over
                // the same timeline object.
                timeline.next(null , new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void failure(TwitterException exception) {
                        // Do Nothing
                    }

                    @Override
                    public void success(final com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
                        // A null context means the fragment has detached, so the result is
                        // dropped.
                        if (getContext() != null) {
                            final TweetTimelineRecyclerViewAdapter adapter =
                                    new TweetTimelineRecyclerViewAdapter.Builder(getContext())
                                            .setTimeline(timeline)
                                            .setViewStyle(AppSettings.isNmEnabled(getContext()) ? R.style.tw__TweetDarkWithActionsStyle : R.style.tw__TweetLightWithActionsStyle)
                                            .build();
                            tweetList.setAdapter(adapter);
                        }
                    }
                });
            }
        }
    }

    private void bindStatusViews(View view) {
        AppCompatImageView imgProductType = view.findViewById(R.id.imgProductType);
        TextView txtName = view.findViewById(R.id.txtName);
        TextView txtStatus = view.findViewById(R.id.txtService);
        TextView txtReason = view.findViewById(R.id.txtReason);

        // TfL Rail is shown under the Elizabeth Line name.
        if (status.name.equalsIgnoreCase("TFL Rail")) {
            txtName.setText("Elizabeth Line");
        } else {
            txtName.setText(status.name);
        }

        txtReason.setText(status.reason);
        txtStatus.setText(status.statusSeverityDescription);

        // With no severity text, both fields are blanked and hidden.
        if (TextUtils.isEmpty(status.statusSeverityDescription)) {
            txtStatus.setText("");
            txtReason.setText("");
            txtStatus.setVisibility(View.GONE);
            txtReason.setVisibility(View.GONE);
        } else if (status.statusSeverityDescription.equals("Good Service")) {
            txtStatus.setVisibility(View.VISIBLE);
            txtReason.setVisibility(View.VISIBLE);
            txtStatus.setTextColor(TransitUtils.getColorCompat(context,R.color.green));
            txtReason.setTextColor(TransitUtils.getColorCompat(context,R.color.green));
        } else {
            txtStatus.setVisibility(View.VISIBLE);
            txtReason.setVisibility(View.VISIBLE);
            txtStatus.setTextColor(TransitUtils.getColorCompat(context, R.color.light_red));
            txtReason.setTextColor(TransitUtils.getColorCompat(context,R.color.light_red));
        }

        // The icon resource is looked up by a name derived from the status, the layout and night
        // mode.
        imgProductType.setImageResource(TransitUtils.getDrawableId(context,
                TransitUtils.getStatusIconName(status, AppSettings.isNewAppLayout
                        (context), AppSettings.isNmEnabled(context))));
        // The line name serves as the icon's accessibility description.
        imgProductType.setContentDescription(status.name);
    }

    private void initTwitter() {
        // Builds the SDK config from the consumer key and secret; without a context, no
        // initialisation happens.
        if (getContext() != null) {
            TwitterConfig config =
                    new TwitterConfig.Builder(getContext())
                            .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                            .build();
            Twitter.initialize(config);
        }
    }

    private void readArguments(@Nullable Bundle args) {
        if (args != null) {
            status = args.getParcelable("k_l");
        }
    }
}
