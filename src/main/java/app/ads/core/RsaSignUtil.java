/*
 * Signs strings with an RSA key pair kept in the Android key store under a caller-chosen alias,
 * and checks RSA signatures against supplied public keys. sign reaches the entry through
 * getKeyEntry, which generates the pair on first use via generateKeyPair, so callers need no setup
 * step, while isPrivateKeyReady only inspects and never creates. The two fixed-scheme verifiers
 * demand at least a 3072-bit modulus, whereas verify accepts any algorithm name and key. Failures
 * are logged and become an empty string, false or null rather than exceptions.
 */
package app.ads.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class RsaSignUtil {

    /**
     * Algorithm name shared by the key pair generator and the KeyFactory in getPublicKey.
     */
    private static final String KEY_ALGOE = "RSA";

    /**
     * Returns the Base64 signature of the UTF-8 content, or an empty string on empty arguments,
     * API below 23, a missing private key entry or any exception, so callers must treat an empty
     * result as failure.
     */
    public static String sign(String alias, String content) {
        String errorMsg;
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(content)) {
            errorMsg = "alias or content is null";
            AppLog.warn("RSAEncryptUtil", errorMsg);
            return "";
        } else if (android.os.Build.VERSION.SDK_INT < 23) {
            errorMsg = "sdk version is too low";
            AppLog.warn("RSAEncryptUtil", errorMsg);
            return "";

        } else {
            try {
                KeyStore.Entry entry = getKeyEntry(alias);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    // PSS with SHA-256 fits the padding and digests the key was authorised for at
                    // generation.
                    Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                    signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
                    signature.update(content.getBytes("UTF-8"));
                    byte[] data = signature.sign();
                    // Base64.DEFAULT breaks lines every 76 characters and ends with a newline: a
                    // 3072-bit key gives a 384-byte signature, which becomes 512 characters over
                    // seven lines.
                    data = Base64.encode(data, Base64.DEFAULT);
                    return new String(data, "UTF-8");
                } else {
                    AppLog.warn("RSAEncryptUtil", "Not an instance of a PrivateKeyEntry");
                    return "";
                }
            } catch (Throwable t) {
                errorMsg = "encrypt exception : " + t.getClass().getSimpleName();
                AppLog.warn("RSAEncryptUtil", errorMsg);
                return "";
            }
        }
    }

    // Creates the key pair on first use, then loads it from the Android key store
    private static KeyStore.Entry getKeyEntry(String alias) {
        // The generated pair is discarded here; if generation fails, getEntry finds nothing and
        // sign reports that no private key entry exists.
        if (!keyPairExists(alias)) {
            generateKeyPair(alias);
        }
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before entries can be
            // read.
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(alias, null);
            return entry;
        } catch (Throwable th) {
            String sb = "load entry exception : " + th.getClass().getSimpleName();
            AppLog.warn("RSAEncryptUtil", sb);
            return null;
        }
    }

    @TargetApi(23)
    private static KeyPair generateKeyPair(String alias) {
        KeyPair keyPair = null;
        // Null is returned both when the pair already exists and when generation fails.
        if (keyPairExists(alias)) {
            AppLog.warn("RSAEncryptUtil", "Key pair exits");
            return null;
        }

        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGOE, "AndroidKeyStore");
            // The key may only sign or verify, with PSS padding and SHA-256 or SHA-512 digests,
            // and its 3072 bits pass isKeyLengthValid.
            keyGen.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setKeySize(3072)
                    .build());
            keyPair = keyGen.generateKeyPair();
        } catch (Throwable e) {
            String errorMsg = "generate keypair exception: " + e.getClass().getSimpleName();
            AppLog.warn("RSAEncryptUtil", errorMsg);
        }
        return keyPair;
    }

    private static boolean keyPairExists(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Any key under the alias counts as present; an exception counts as absent, which
            // makes getKeyEntry attempt generation.
            return ks.getKey(alias, null) != null;
        } catch (Throwable th) {
            AppLog.warn("RSAEncryptUtil", "key pair exists exciption : " + th.getClass().getSimpleName());
            return false;
        }
    }

    public static boolean verify(String content, String sign, String algorithm, PublicKey publicKey) {

        // Empty strings or a null key return false without logging.
        if (!(TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(algorithm))) {
            if (publicKey != null) {
                try {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initVerify(publicKey);
                    // Content bytes come from s_2.b here, whereas verifySha256 and verifyPss use
                    // UTF-8.
                    signature.update(com.huawei.openalliance.ad.ppskit.utils.s_2.b(content));
                    return signature.verify(Base64.decode(sign.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (Throwable t) {
                    String error = "verify error: %s";
                    AppLog.warnFormat("RSAEncryptUtil", error, t.getClass().getSimpleName());
                }
            }
        }
        return false;
    }

    private static boolean isKeyLengthValid(RSAPublicKey publicKey) {
        // A 2048-bit key is rejected and a 3072-bit or longer one accepted; a null key also fails.
        if (publicKey == null || publicKey.getModulus().bitLength() < 3072) {
            return false;
        }
        return true;
    }

    public static boolean verifySha256(String content, String sign, RSAPublicKey publicKey) {
        String errorMsg;
        // The same message is logged when the key is merely too short.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || !isKeyLengthValid(publicKey)) {
            errorMsg = "content or public key or sign value is null";
            AppLog.warn("RSAEncryptUtil", errorMsg);
            return false;
        }
        try {
            // SHA256WithRSA uses PKCS#1 v1.5 padding, so PSS signatures from sign do not verify
            // here, and unlike verifyPss there is no API check.
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(publicKey);
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Throwable t) {
            errorMsg = "check sign exception: " + t.getClass().getSimpleName();
            AppLog.warn("RSAEncryptUtil", errorMsg);
        }

        return false;
    }

    public static PublicKey getPublicKey() {
        PublicKey pubKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGOE);
            // The key is rebuilt from the embedded X.509-encoded string on every call, with no
            // caching.
            byte[] keyBytes = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA67s2IdcCvkfndK4BoR5JXuOkfzYM7z9y81CX++F2zFYW70OTbcBxweuaR3kRKW7bAGFLJ+D70Ih2NuZP1ZYoSrcft/bs6kZQEzm7PowrO3AGe7fQbRy2ayf2AQGhEe6xMTheH0TkaE0d+zW3ZneJ9O8KNkWACA4IUxwke1I/gc8JwjQlIL2+cfsgjUpVflJEzUFuADdJh57QgTYc7yt8bISmo4L9PmivOrQsIpD3DPYGqi9RCmGoQ8npEfXwy72FKy2aDBIkoNsgzwsBt1CcUY5dSEuodkiWXtaYUMcypaTf9pgCp35AWwQJcSeP7rGENbYhdesFs3maK8SYsYOUfZ0WgaukdS9gmXJ8gPwIMW4QDoDa+r5KK0MnvZWvg3pcbX/H2IwghnMWwsRRDLIJiP5sKiE7NW8Ld4z1sYOmLj42/WLoezKGK3Ul7z0pBvWH8DgklMzqsEc5E7Zf4rSWcNlYhywMhGwd2PWgYWta2nM+cjbJ6yLdcn9Tk1cnWhFFAgMBAAE=", Base64.NO_WRAP);
            pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Throwable e) {
            AppLog.warnFormat("RSAEncryptUtil", "getPpsLandPubKey error: %s", e.getClass().getSimpleName());
        }
        // Null when decoding or key construction throws.
        return pubKey;
    }

    public static boolean isPrivateKeyReady(String alias) {
        String errorMsg;
        // Checking existence first means this method never triggers key generation through
        // getKeyEntry.
        if (!keyPairExists(alias)) {
            errorMsg = "key pair not exists";
            AppLog.warn("RSAEncryptUtil", errorMsg);
            return false;
        } else if (getKeyEntry(alias) instanceof KeyStore.PrivateKeyEntry) {
            return true;
        } else {
            errorMsg = "Not an instance of a PrivateKeyEntry";

            AppLog.warn("RSAEncryptUtil", errorMsg);
            return false;
        }

    }

    public static boolean verifyPss(String content, String sign, RSAPublicKey publicKey) {
        String msg;
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || !isKeyLengthValid(publicKey)) {
            msg = "content or public key or sign value is null";
            AppLog.warn("RSAEncryptUtil", msg);
            return false;
        } else if (Build.VERSION.SDK_INT < 23) {
            msg = "sdk version is too low";
            AppLog.info("RSAEncryptUtil", msg);
            return false;

        } else {
            try {
                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                signature.initVerify(publicKey);
                signature.update(content.getBytes("UTF-8"));
                return signature.verify(Base64.decode(sign, Base64.DEFAULT));
            } catch (Throwable t) {
                msg = "check sign exception: " + t.getClass().getSimpleName();
                AppLog.warn("RSAEncryptUtil", msg);
            }
            return false;
        }
    }
}
