/*
 * Drives the ad kit's commands by name through CommandHost.call, with a caller package and an SDK
 * version string, and checks the answers that come back through the callback or show up in stored
 * records and log output. The call helper turns the asynchronous answer into a "code|result"
 * string by idling the main looper until the callback fires, so each command test reads like a
 * single request and reply. Other tests call the report helper, the message register and send
 * pair, the phone number query, the pre-interstitial slot cache and the RSA signature check.
 */
package app.ads.core;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.huawei.android.hms.ppskit.CommandHost;
import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.j_2;
import com.huawei.openalliance.ad.ppskit.handlers.t_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kit's handlers, called by name through the IPC host as the outside caller would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdKitCommandsTest {

    /**
     * Default caller package for the two-argument call; the stored record, the report check and
     * the message target use it too.
     */
    private static final String CALLER = "com.example.caller";

    /** Calls a handler by name for a caller and returns "code|result" once its callback answers. */
    private static String call(String caller, String name, String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One-slot array so the lambda can write the answer; it stays null until the callback
        // runs, which is also the loop's stop test.
        final String[] answer = new String[1];
        a_2 callback = (callName, code, result) -> answer[0] = code + "|" + result;
        // The SDK version string passed here is the value the install report is expected to echo
        // as sdk=.
        CommandHost.call(context, name, caller, "3.4.56.300", json, callback);
        // Polls at most 250 rounds of looper idle plus a 20 ms sleep, about 5 s in all; with no
        // answer by then, null is returned and the caller's assertion fails on it.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }

    private static String call(String name, String json) throws Exception {
        return call(CALLER, name, json);
    }

    /**
     * Joins the message of every log entry under the event reporter's tag, one per line, so an
     * assertion can search the whole text for a report's fields.
     */
    private static String reports() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiAdKit.EventReporter")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void storedContentIsUpdatedAndFoundForItsCallerAndSlot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A content record for CALLER with id c1 on slot slot1 is put in place first; the update
        // and the splash queries below look it up by caller, id and slot.
        j_2.e0(context).d(j0_2.g("{\"callerPackage\":\"" + CALLER + "\",\"contentId\":\"c1\",\"slotId\":\"slot1\","
                + "\"adType\":\"1\"}", ContentRecord.class));

        // An update for a known content id answers code 200 with an empty result.
        assertEquals("200|", call("updateContentOnAdLoad", "{\"contentId\":\"c1\",\"priority\":3,\"displayCount\":5}"));
        // The record read back must carry the new priority and displayCount, with lastShowTime
        // still 0 between them because the update sent none.
        assertTrue(j0_2.z(j_2.e0(context).e(CALLER, "c1")).contains("\"priority\":3,\"lastShowTime\":0,\"displayCount\":5"));
        // c2 was never stored for this caller, so the update answers with code -1.
        assertTrue(call("updateContentOnAdLoad", "{\"contentId\":\"c2\"}").startsWith("-1|"));

        // The splash queries below run while the power manager reports a non-interactive screen.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertTrue(call("queryCacheSplashAd", "{\"slotIds\":[\"slot1\"],\"adType\":1}").contains("\"contentId\":\"c1\""));
        // No content sits on slot2, so the answer is code 200 with the literal result null.
        assertEquals("200|null", call("queryCacheSplashAd", "{\"slotIds\":[\"slot2\"],\"adType\":1}"));
        // Same slot but another package: content stored for CALLER is not handed to a different
        // caller.
        assertEquals("200|null", call("com.example.other", "queryCacheSplashAd", "{\"slotIds\":[\"slot1\"],\"adType\":1}"));
    }

    @Test
    public void reportsArriveWithTheClientsValuesAndTheCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentRecord record = j0_2.g("{\"contentId\":\"c1\"}", ContentRecord.class);
        // The close and landing reports go straight through the helper; their values are looked
        // for later in the log text.
        AdEventReportHelper.reportCloseEvent(context, record, 12, 34, Arrays.asList("tooOften"), true);
        AdEventReportHelper.reportLanding(context, record, "openStart", "https://example.com/landing", true);
        // The install event goes through the command host instead, so its log line must carry the
        // caller and the SDK version that call passed.
        assertEquals("200|", call("rptAppInstallEvt", "{\"finalUrl\":\"https://example.com/app\"}"));

        String reports = reports();
        // The close at 12 and 34 with one reason and the auto flag must appear formatted as x=12
        // y=34 reasons=[tooOften] auto=true.
        assertTrue(reports, reports.contains("x=12 y=34 reasons=[tooOften] auto=true"));
        assertTrue(reports, reports.contains("open=openStart url=https://example.com/landing redirectFailed=true"));
        assertTrue(reports, reports.contains("sdk=3.4.56.300 ") && reports.contains("caller=" + CALLER + " url=https://example.com/app"));
    }

    @Test
    public void aMessageReachesTheRegisteredCallerOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        // Both packages register for openApp, each with its own callback that adds "code|result"
        // to the same list.
        for (String caller : new String[] {CALLER, "com.example.other"}) {
            CommandHost.call(context, "message_notify_handler", caller, "3.4.56.300",
                    "{\"msg_name\":\"openApp\",\"msg_action\":\"msg_register\"}",
                    (callName, code, result) -> received.add(code + "|" + result));
        }
        // The sender names only CALLER as target and passes no callback of its own.
        CommandHost.call(context, "message_notify_send", "com.example.sender", "3.4.56.300",
                "{\"to_app_pkgname\":\"" + CALLER + "\",\"msg_name\":\"openApp\",\"app\":\"x\"}", null);

        // The list is read with no looper idling, so delivery must have happened inside the calls;
        // a single entry means the other registered package got nothing.
        assertEquals(1, received.size());
        // The delivered result starts with the target package as caller_package_name and keeps the
        // extra field app from the sent message.
        assertTrue(received.get(0), received.get(0).startsWith("200|{\"caller_package_name\":\"" + CALLER + "\""));
        assertTrue(received.get(0), received.get(0).contains("\"app\":\"x\""));
    }

    @Test
    public void phoneNumberIsTheSimsWhenTheKitMayReadIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without the phone permissions the command answers 200 with noNumPer instead of a number.
        assertEquals("200|noNumPer", call("queryPhoneNum", "{}"));

        // Grants both permissions and sets an active subscription with id 7 in SIM slot 0, whose
        // telephony manager is the shadowed default one.
        shadowOf(context).grantPermissions("android.permission.MODIFY_PHONE_STATE", "android.permission.READ_PHONE_STATE");
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager sim = context.getSystemService(TelephonyManager.class);
        shadowOf(sim).setLine1Number("+86-138-0000");
        shadowOf(sim).setTelephonyManagerForSubscriptionId(7, sim);
        // With line number +86-138-0000 the result is 1380000: the leading 86 and the separators
        // are gone.
        assertEquals("200|1380000", call("queryPhoneNum", "{}"));
    }

    @Test
    public void aPreInterstitialRequestKeepsTheCallersSlotAndIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // adSlotParam is itself a JSON string, so its quotes are escaped twice, once for the outer
        // JSON and once for Java.
        assertEquals("200|", call("reqPreInterstitialAd", "{\"adSlotParam\":\"{\\\"slotIds\\\":[\\\"slot1\\\"]}\"}"));
        // The parsed slot list is cached under the calling package.
        assertEquals("slot1", PreInterstitialAdCmd.adSlotCache.get(CALLER).getSlotIds().get(0));
        // No looper idling happens here, so the test polls for about 5 s until a last request time
        // is recorded for CALLER.
        for (int i = 0; i < 250 && t_2.v1(context).getLastRequestTime(CALLER) == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(t_2.v1(context).getLastRequestTime(CALLER) != null);
    }

    @Test
    public void signatureCheckAcceptsAGoodSignatureAndRefusesABadOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 3072-bit pair signs the UTF-8 bytes of "content" with SHA-256 and RSA; the Base64
        // DEFAULT flag used below wraps the output in line breaks.
        generator.initialize(3072);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256WithRSA");
        signer.initSign(pair.getPrivate());
        signer.update("content".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();

        assertTrue(RsaSignUtil.verifySha256("content", sign, key));
        // Changing the content must make the same signature fail.
        assertFalse(RsaSignUtil.verifySha256("other content", sign, key));

        // A fresh 2048-bit key that did not make the signature must also be refused.
        KeyPairGenerator small = KeyPairGenerator.getInstance("RSA");
        small.initialize(2048);
        assertFalse(RsaSignUtil.verifySha256("content", sign, (RSAPublicKey) small.generateKeyPair().getPublic()));
    }
}
