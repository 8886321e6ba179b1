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
import com.twitter.sdk.android.tweetui.l0_2;
import com.twitter.sdk.android.tweetui.v0_2;
import com.twitter.sdk.android.tweetui.y0_2;

import ra.b_2;
import ra.n_2;
import ra.r_2;
import ra.v_2;

import va.o_2;

/**
 * Shows one line's status and its Twitter timeline. It must be created through newInstance,
 * because status is read from the arguments and then dereferenced without a null check.
 */
public class StatusFragment extends BaseFragment {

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
        // The key must match the one used in readArguments.
        bundle.putParcelable("k_l", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppSettings.isNewAppLayout(context) ? R.layout.fragment_status_v2 : R.layout.fragment_status, container, false);
        // The Twitter config is built before readArguments and the first loadTweets call.
        initTwitter();
        readArguments(getArguments());
        bindTweetList(view);
        loadTweets();
        return view;
    }

    private void bindTweetList(View view) {
        tweetList = (RecyclerView) view.findViewById(R.id.rvTweets);
        tweetList.setLayoutManager(new LinearLayoutManager(getContext()));
        if (AppSettings.isNewAppLayout(context)) {
            bindStatusViews(view);
        }
    }

    private void loadTweets() {
        if (isAdded()) {
            String lineHandle = TransitUtils.getLineHandle(status.name);
            // A line without a handle shows no timeline.
            if (!TextUtils.isEmpty(lineHandle)) {
                y0_2 timeline = new y0_2.a_2().b(
                        lineHandle)
                        .a();
                timeline.a(null , new b_2<l0_2<o_2>>() {
                    @Override
                    public void c(v_2 exception) {
                        // Do Nothing
                    }

                    @Override
                    public void d(final ra.k_2<l0_2<o_2>> result) {
                        // The response can arrive after the fragment has detached. In that case no
                        // adapter is set.
                        if (getContext() != null) {
                            final v0_2 adapter =
                                    new v0_2.c_2(getContext())
                                            .b(timeline)
                                            .c(AppSettings.isNmEnabled(getContext()) ? R.style.tw__TweetDarkWithActionsStyle : R.style.tw__TweetLightWithActionsStyle)
                                            .a();
                            tweetList.setAdapter(adapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only called for the new layout.
     */
    private void bindStatusViews(View view) {
        AppCompatImageView imgProductType = (AppCompatImageView) view.findViewById(R.id.imgProductType);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtService);
        TextView txtReason = (TextView) view.findViewById(R.id.txtReason);

        // TfL Rail is shown under the Elizabeth Line name.
        if (status.name.equalsIgnoreCase("TFL Rail")) {
            txtName.setText("Elizabeth Line");
        } else {
            txtName.setText(status.name);
        }

        txtReason.setText(status.reason);
        txtStatus.setText(status.statusSeverityDescription);

        // An empty severity hides both the status and the reason.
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

        imgProductType.setImageResource(TransitUtils.getDrawableId(context,
                TransitUtils.getStatusIconName(status, AppSettings.isNewAppLayout
                        (context), AppSettings.isNmEnabled(context))));
        imgProductType.setContentDescription(status.name);
    }

    private void initTwitter() {
        if (getContext() != null) {
            r_2 config =
                    new r_2.b_2(getContext())
                            .b(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                            .a();
            n_2.i(config);
        }
    }

    private void readArguments(@Nullable Bundle args) {
        if (args != null) {
            status = args.getParcelable("k_l");
        }
    }
}
