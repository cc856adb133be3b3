/*
 * Binds the four views of the activity_splash layout under a RelativeLayout root: an image, a
 * progress bar, a TextureView and a VideoView. Both inflate overloads inflate the layout and
 * delegate to bind. bind either returns a binding with all four views or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageSplash;

  @NonNull
  public final ProgressBar progressSplash;

  @NonNull
  public final TextureView textureSplash;

  @NonNull
  public final VideoView videoSplash;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageSplash,
      @NonNull ProgressBar progressSplash, @NonNull TextureView textureSplash,
      @NonNull VideoView videoSplash) {
    this.rootView = rootView;
    this.imageSplash = imageSplash;
    this.progressSplash = progressSplash;
    this.textureSplash = textureSplash;
    this.videoSplash = videoSplash;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, leaving the root detached.
   */
  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching with attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Holds the id last looked up; after a break it names the missing view, for example
    // R.id.textureSplash when the image and progress bar were found but the texture view was not.
    int id;
    missingId: {
      id = R.id.imageSplash;
      ImageView imageSplash = ViewBindings.findChildViewById(rootView, id);
      if (imageSplash == null) {
        break missingId;
      }

      id = R.id.progressSplash;
      ProgressBar progressSplash = ViewBindings.findChildViewById(rootView, id);
      if (progressSplash == null) {
        break missingId;
      }

      id = R.id.textureSplash;
      TextureView textureSplash = ViewBindings.findChildViewById(rootView, id);
      if (textureSplash == null) {
        break missingId;
      }

      id = R.id.videoSplash;
      VideoView videoSplash = ViewBindings.findChildViewById(rootView, id);
      if (videoSplash == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout, or ClassCastException is thrown.
      return new ActivitySplashBinding((RelativeLayout) rootView, imageSplash, progressSplash,
          textureSplash, videoSplash);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
