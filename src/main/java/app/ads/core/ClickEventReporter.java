/*
 * Supplies the click-specific settings to BaseEventReporter: ClickEventRecord as the stored record
 * type, a reporter name, a shared click timestamp and one executor. The timestamp is static and
 * guarded by the class lock, so every instance reads and writes the same value. The executor runs
 * at most one task at a time from an unbounded queue, and its thread ends after sixty idle
 * seconds.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ClickEventRecord;
import com.huawei.openalliance.ad.ppskit.db.bean.EventRecord;
import com.huawei.openalliance.ad.ppskit.utils.u2_2;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ClickEventReporter extends BaseEventReporter {

  private static long lastClickTime;

  private static final Executor executor =
      new ThreadPoolExecutor(
          0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
          new u2_2("Click-Event"));

  ClickEventReporter(Context context, EventReporter2 reporter) {
    super(context, reporter);
  }

  @Override
  protected long getLastClickTime() {
    synchronized (ClickEventReporter.class) {
      return lastClickTime;
    }
  }

  @Override
  protected Class<? extends EventRecord> getRecordClass() {
    return ClickEventRecord.class;
  }

  @Override
  protected void setLastClickTime(long clickTime) {
    synchronized (ClickEventReporter.class) {
      lastClickTime = clickTime;
    }
  }

  @Override
  protected Executor getExecutor() {
    return executor;
  }

  @Override
  protected String getReporterName() {
    return "ClickEventReporter";
  }
}
