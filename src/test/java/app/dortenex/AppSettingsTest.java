package app.dortenex;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.pelrera.dortenex.models.ServiceMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSettingsTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().commit();
    }

    @Test
    public void serverMessagesKeepTheirReadMark() {
        AppSettings.saveServiceMessages(context, "[{\"id\":\"a\",\"msg\":\"one\"},{\"id\":\"b\",\"msg\":\"two\"}]", true);
        ArrayList<ServiceMessage> messages = AppSettings.getServiceMessages(context, null, false);
        assertEquals(2, messages.size());
        messages.get(0).isRead = true;
        AppSettings.saveServiceMessages(context, new com.google.gson.Gson().toJson(messages), false);

        AppSettings.saveServiceMessages(context, "[{\"id\":\"a\",\"msg\":\"one\"},{\"id\":\"c\",\"msg\":\"three\"}]", true);
        ArrayList<ServiceMessage> again = AppSettings.getServiceMessages(context, null, false);
        assertEquals(2, again.size());
        assertTrue(again.get(0).isRead);
        assertFalse(again.get(1).isRead);
        assertEquals(1, AppSettings.getServiceMessages(context, null, true).size());
    }
}
