/*
 * Turns a Base64 landing-page payload into a ContentRecord, queues it for storage, and checks
 * video aspect ratios and RSA signatures. loadContentRecord chains decoding, version-prefix
 * parsing and conversion. Each stage returns null on bad input, so a bad payload ends as a null
 * record rather than an exception. verifyContent tries a plain SHA256withRSA signature first and
 * falls back to the PSS variant, both against one embedded public key.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.openalliance.ad.ppskit.beans.apidesign.ApiAdData;
import com.huawei.openalliance.ad.ppskit.beans.apidesign.ApiDataConverter;
import com.huawei.openalliance.ad.ppskit.beans.metadata.VideoInfo;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.j_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;
import com.huawei.openalliance.ad.ppskit.utils.o1_2;
import com.huawei.openalliance.ad.ppskit.utils.s1_2;
import com.huawei.openalliance.ad.ppskit.utils.s_2;
import com.huawei.openalliance.ad.ppskit.utils.t2_2;
import com.huawei.openalliance.ad.ppskit.utils.t_2;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class LandingPagePresenter {
    /**
     * Expects "version|json". For example, "0|{...}" parses the part after the first bar, while
     * "1|{...}" or text without a bar returns null. Only the first bar splits the string, so later
     * bars stay in the JSON.
     */
    private ApiAdData parseApiAdData(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }


        int idx = data.indexOf("|");
        if (idx < 0) {
            return null;
        }
        String version = data.substring(0, idx);
        String content = data.substring(idx + 1);
        if (!"0".equalsIgnoreCase(version)) {
            return null;
        } else {
            ApiAdData adData = null;
            try {
                adData = j0_2.g(content, ApiAdData.class);
            } catch (Exception ex) {
                // Parse errors are logged by class name only and leave the result null.
                AppLog.warnFormat("LandingPagePresenter", "retrive ApiAdData error: %s", ex.getClass().getSimpleName());
            }
            return adData;
        }

    }

    /**
     * Decodes Base64 without line wrapping and converts the bytes with s1_2.j. Malformed Base64
     * makes Base64.decode throw IllegalArgumentException, which is caught and yields null.
     */
    private String decodeOrigContent(String data) {
        if(TextUtils.isEmpty(data)) {
            return null;
        }
        String content = null;
        try {
            byte[] dc = Base64.decode(data, Base64.NO_WRAP);
            content = s1_2.j(dc);
        } catch (Exception ex) {
            AppLog.warnFormat("LandingPagePresenter", "retriveOrigContent error: %s", ex.getClass().getSimpleName());
        }
        return content;
    }

    /**
     * A null from any stage flows through to ApiDataConverter.g. The record is marked and saved
     * only if conversion produced one.
     */
    public ContentRecord loadContentRecord(final Context context, String content) {
        ApiAdData apiAdData = parseApiAdData(decodeOrigContent(content));
        final ContentRecord record = ApiDataConverter.g(apiAdData);
        if (record != null) {
            // u2(4) is applied before the save is queued, so the stored copy carries that value.
            record.u2(4);
            // context and record are final so the anonymous Runnable passed to t2_2.c can capture
            // them.
            t2_2.c(new Runnable() {
                @Override
                public void run() {
                    j_2.e0(context).d(record);
                }
            });
        }

        return record;
    }

    /**
     * True when ContentTypeHelper maps the record's l0() value to type 2, or when t_2.D holds for
     * the context. record must be non-null because l0() is called on it directly.
     */
    public boolean shouldUseLandingPage(Context context, ContentRecord record) {
        return ContentTypeHelper.getType(record.l0()) == 2
                || t_2.D(context);
    }

    /**
     * A null video is invalid, a missing aspect ratio counts as valid, and any ratio of 1.0 or
     * more passes; for example, 1.78 passes and 0.56 fails.
     */
    public boolean isAspectRatioValid(VideoInfo video) {
        if(video == null) {
            return false;
        }
        Float aspect = video.y();
        return aspect == null ? true : !(aspect < 1.0f);
    }

    /**
     * Both strings must be non-empty. The content is transformed by s1_2.r and then o1_2.b before
     * verification, and the signature passes if either the PKCS#1 v1.5 or the PSS scheme accepts
     * it.
     */
    public boolean verifyContent(String content, String sig) {
        if(TextUtils.isEmpty(content) || TextUtils.isEmpty(sig)) {
            AppLog.warn("LandingPagePresenter", "content or sig empty, verifyContent failed.");
            return false;
        }

        String realContent = o1_2.b(s1_2.r(content));
        try {
            if(verifySignature(realContent, sig, false)) {
                return true;
            } else if(verifySignature(realContent, sig, true)) {
                return true;
            }
        } catch (Exception ex) {
            AppLog.errorFormat("LandingPagePresenter", "verifyContent error: %s", ex.getClass().getSimpleName());
        }

        return false;
    }

    /**
     * Verifies against an embedded X.509 RSA public key, which is decoded again on every call.
     * Content bytes come from s_2.b, and the signature is Base64-decoded from its UTF-8 bytes. Any
     * failure, such as a malformed signature, returns false instead of throwing.
     */
    public boolean verifySignature(String content, String sigContent, boolean pss) {
        try {
            // pss selects "SHA256withRSA/PSS", whose availability depends on the security
            // provider; if it is missing, getInstance throws and the method returns false.
            Signature sig = Signature.getInstance(pss ? "SHA256withRSA/PSS" : "SHA256withRSA");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            byte[] buffer = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA67s2IdcCvkfndK4BoR5JXu" +
                    "OkfzYM7z9y81CX++F2zFYW70OTbcBxweuaR3kRKW7bAGFLJ+D70Ih2NuZP1ZYoSrcf" +
                    "t/bs6kZQEzm7PowrO3AGe7fQbRy2ayf2AQGhEe6xMTheH0TkaE0d+zW3ZneJ9O8KNk" +
                    "WACA4IUxwke1I/gc8JwjQlIL2+cfsgjUpVflJEzUFuADdJh57QgTYc7yt8bISmo4L9" +
                    "PmivOrQsIpD3DPYGqi9RCmGoQ8npEfXwy72FKy2aDBIkoNsgzwsBt1CcUY5dSEuodk" +
                    "iWXtaYUMcypaTf9pgCp35AWwQJcSeP7rGENbYhdesFs3maK8SYsYOUfZ0WgaukdS9g" +
                    "mXJ8gPwIMW4QDoDa+r5KK0MnvZWvg3pcbX/H2IwghnMWwsRRDLIJiP5sKiE7NW8Ld4" +
                    "z1sYOmLj42/WLoezKGK3Ul7z0pBvWH8DgklMzqsEc5E7Zf4rSWcNlYhywMhGwd2PWg" +
                    "YWta2nM+cjbJ6yLdcn9Tk1cnWhFFAgMBAAE=", Base64.NO_WRAP);
            EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            PublicKey publicKey = kf.generatePublic(keySpec);

            sig.initVerify(publicKey);
            sig.update(s_2.b(content));
            return sig.verify(Base64.decode(sigContent.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (Exception ex) {
            AppLog.errorFormat("LandingPagePresenter", "verify error: %s", ex.getClass().getSimpleName());
            return false;
        }
    }
}
