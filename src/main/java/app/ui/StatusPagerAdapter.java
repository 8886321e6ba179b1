package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.StatusUpdate;

import app.buslocation.map.LineStatusFragment;
import app.buslocation.map.LineStatusFragment2;
import app.buslocation.map.StatusFragment;
import app.dortenex.AppSettings;

/**
 * Two pages of one line: 0 its status, 1 its stops. The stops page of the new layout is
 * LineStatusFragment2, which the map of StatusUpdateDetailsActivityV2 follows; the old layout
 * keeps LineStatusFragment with its own map.
 */
public class StatusPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final StatusUpdate statusUpdate;

    public StatusPagerAdapter(SharedPreferences prefs, Context context, FragmentManager fragmentManager, StatusUpdate statusUpdate) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.statusUpdate = statusUpdate;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return StatusFragment.newInstance(statusUpdate);
        }
        return AppSettings.isNewAppLayout(context) ? LineStatusFragment2.newInstance(statusUpdate) : LineStatusFragment.newInstance(statusUpdate);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.live_status : R.string.stops);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
