package app.ads.core;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.huawei.android.hms.ppskit.CommandHost;
import com.huawei.android.hms.ppskit.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kit's handlers, called by name through the IPC host as the outside caller would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdKitCommandsTest {

    /** Calls a handler by name and returns "code|result" once its callback answers. */
    private static String call(String name, String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final String[] answer = new String[1];
        a_2 callback = (callName, code, result) -> answer[0] = code + "|" + result;
        CommandHost.call(context, name, "com.example.caller", "3.4.56.300", json, callback);
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }

    @Test
    public void handlersAnswerThroughTheCallback() throws Exception {
        assertEquals("200|", call("rptCloseEvt", "{}"));
        assertEquals("200|null", call("queryCacheSplashAd", "{\"slotIds\":[\"slot1\"]}"));
        assertTrue(call("reqRewardAd", "{\"adSlotParam\":\"{\\\"slotIds\\\":[\\\"slot1\\\"]}\",\"content\":\"{}\"}")
                .startsWith("204|"));
        assertTrue(call("noSuchCommand", "{}").startsWith("-1|"));
    }

    @Test
    public void signatureCheckAcceptsAGoodSignatureAndRefusesABadOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256WithRSA");
        signer.initSign(pair.getPrivate());
        signer.update("content".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();

        assertTrue(RsaSignUtil.verifySha256("content", sign, key));
        assertFalse(RsaSignUtil.verifySha256("other content", sign, key));

        KeyPairGenerator small = KeyPairGenerator.getInstance("RSA");
        small.initialize(2048);
        assertFalse(RsaSignUtil.verifySha256("content", sign, (RSAPublicKey) small.generateKeyPair().getPublic()));
    }
}
