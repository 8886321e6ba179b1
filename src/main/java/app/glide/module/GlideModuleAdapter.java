/*
 * Abstract base whose registerComponents is an empty default, so subclasses override it only to
 * register Glide components.
 */
package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class GlideModuleAdapter {
  public void registerComponents(
      @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {}
}
