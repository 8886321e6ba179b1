package app.ads.provider;

import android.net.Uri;

/** The content provider of the kit's cached splash ads. */
public class SplashProviderContract {
    public static final Uri CONTENT_URI = Uri.parse("content://app.ads.provider.splash/cache");
}
