/*
 * Deprecated two-step Glide module contract: applyOptions configures the GlideBuilder before the
 * Glide instance is built, then registerComponents adds components to its Registry.
 */
package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

@Deprecated
public interface LegacyGlideModule {
  void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder);

  void registerComponents(
      @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry);
}
