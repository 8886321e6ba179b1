/*
 * Records when a user closes ads in a slot and counts daily shows, and derives a disturb time for
 * the slot from stored rules. Each close is stored, older close records are pruned, and the
 * disturb time is recomputed, all in one task passed to t2_2.c. The recompute parses the slot's
 * reduce-disturb rule set from the FrequencyStore and counts recent closes for each effective
 * rule. It then stores the current time plus the largest duration among the matching rules.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.metadata.ReduceDisturbRule;
import com.huawei.openalliance.ad.ppskit.beans.metadata.Rule;
import com.huawei.openalliance.ad.ppskit.db.bean.UserCloseRecord;
import com.huawei.openalliance.ad.ppskit.handlers.x_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;
import com.huawei.openalliance.ad.ppskit.utils.s1_2;
import com.huawei.openalliance.ad.ppskit.utils.t2_2;
import com.huawei.openalliance.ad.ppskit.utils.t_2;

import java.util.Date;
import java.util.List;

public class UserCloseManager implements UserCloseListener {

    private EventRecordStore eventRecordStore;

    private FrequencyStore settingsStore = null;

    public UserCloseManager(Context context) {
        this.settingsStore = com.huawei.openalliance.ad.ppskit.handlers.t_2.v1(context);
        this.eventRecordStore = x_2.b0(context);
    }

    /**
     * A rule counts only if its a() day range lies between 1 and the slot's recent days and its
     * k(), p() and d() values are all positive. For example, with 7 recent days, a rule with
     * a()=3, k()=2, p()=5, d()=60000 is effective, but one with a()=10 is not.
     */
    private boolean isRuleEffective(final String slotId, final Rule rule) {
        if (rule == null) {
            return false;
        }

        if (rule.a() <= settingsStore.getRecentDays(slotId)
                && rule.a() >= 1) {
            if (rule.k() <= 0) {
                return false;
            }
            if (rule.p() <= 0) {
                return false;
            }
            if (rule.d() > 0) {
                return true;
            }
        }
        return false;
    }

    private void refreshDisturbTime(final String slotId) {
        // read the stored reduce-disturb rule
        String reduceDisturbRule = settingsStore.getReduceDisturbRule(slotId);
        if (s1_2.l(reduceDisturbRule)) {
            return;
        }
        // parse the stored rule
        final ReduceDisturbRule reduceDisturbRuleBean =
                j0_2.w(reduceDisturbRule, ReduceDisturbRule.class);
        if (reduceDisturbRuleBean == null) {
            return;
        }
        List<Rule> rules = reduceDisturbRuleBean.k();
        if (rules == null) {
            // without rules the disturb time is left unchanged
            return;
        }
        // Starting from 0 means that when no rule matches, the stored disturb time is just the
        // current time.
        long disturbTime = 0;
        // get current system time
        final long currentTimeInMillis = t_2.r();
        for (Rule rule : rules) {
            // only effective rules are considered
            if (!isRuleEffective(slotId, rule)) {
                continue;
            }
            // Each rule counts closes from its own start day, so rules with different a() values
            // can see different totals.
            long recentDaysStart = t_2.g(new Date(), rule.a()).getTime();
            // count user closes within the rule's day range
            int userCloseTimes = eventRecordStore.queryUserCloseRecords(slotId,
                    recentDaysStart, currentTimeInMillis).size();
            // The close count must lie within k() and p(), both inclusive; with k()=2 and p()=5,
            // three closes match and six do not.
            if (userCloseTimes < rule.k() || userCloseTimes > rule.p()) {
                continue;
            }
            // Keeps the largest d() among matching rules: durations 60000 and 300000 give 300000,
            // so the stored time is now plus 300000.
            disturbTime = disturbTime > rule.d() ? disturbTime : rule.d();
        }
        settingsStore.setDisturbTime(slotId,
                currentTimeInMillis + disturbTime);
    }

    @Override
    public void reportUserClose(final String slotId) {
        // The record's times and recentDaysStart are computed on the caller's thread before the
        // task runs. The insert comes before the prune and the refresh, so the new close is kept
        // and counted.
        final UserCloseRecord userCloseRecord = new UserCloseRecord();
        userCloseRecord.C(t_2.r());
        userCloseRecord.D(
                t_2.l("yyyy-MM-dd HH:mm:ss"));
        userCloseRecord.E(slotId);
        final long recentDaysStart = t_2
                .g(new Date(), settingsStore.getRecentDays(slotId)).getTime();
        t2_2.c(new Runnable() {
            @Override
            public void run() {
                eventRecordStore.insertUserCloseRecord(userCloseRecord);
                eventRecordStore.deleteUserCloseRecordsBefore(recentDaysStart);
                refreshDisturbTime(slotId);
            }
        });
    }

    @Override
    public void recordDailyShow(final String slotId) {
        t2_2.c(
                new Runnable() {
                    @Override public void run() {
                        String todayDate =
                                t_2.l("yyyy-MM-dd");
                        String showDate = settingsStore.getShowDate(slotId);
                        // On the first show of a new day, the stored date is replaced and the
                        // count is reset to 0 before the increment below, so that show stores 1.
                        if (!todayDate.equals(showDate)) {
                            // reset show times when showDate is different from todayDate
                            settingsStore.setShowDate(slotId, todayDate);
                            // reset daily show times
                            settingsStore.setDailyShowTimes(slotId, 0);
                        }
                        settingsStore.setDailyShowTimes(slotId,
                                settingsStore.getDailyShowTimes(slotId) + 1);
                    }
                });
    }

}
