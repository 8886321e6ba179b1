package app.request;

import com.bumptech.glide.request.RequestOptions;

/** Glide request options of the app's image loads. */
public final class GlideOptions extends RequestOptions {
}
