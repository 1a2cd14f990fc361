/*
 * Binds the loader_layout views: a GIF image, a mask container and two text views under a
 * RelativeLayout root. Callers use it directly through inflate, and the activity bindings pass
 * their included loader view to bind. bind checks each ID in turn and throws on the first one
 * missing. gifRelativeLayout needs no lookup because bind takes it from the root view itself.
 */
package in.co.quarerex.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.co.quarerex.library.R;

import pl.droidsonroids.gif.GifImageView;

public final class LoaderLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GifImageView gifImage;

  /**
   * The same object as rootView; bind fills both from the view it is given.
   */
  @NonNull
  public final RelativeLayout gifRelativeLayout;

  @NonNull
  public final LinearLayout llMask;

  @NonNull
  public final TextView processText;

  @NonNull
  public final TextView waitText;

  private LoaderLayoutBinding(@NonNull RelativeLayout rootView, @NonNull GifImageView gifImage,
      @NonNull RelativeLayout gifRelativeLayout, @NonNull LinearLayout llMask,
      @NonNull TextView processText, @NonNull TextView waitText) {
    this.rootView = rootView;
    this.gifImage = gifImage;
    this.gifRelativeLayout = gifRelativeLayout;
    this.llMask = llMask;
    this.processText = processText;
    this.waitText = waitText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoaderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoaderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind receives the layout root; attaching afterward needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.loader_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoaderLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A null lookup breaks out of this block with id still at the failing ID. Example: if ll_mask
    // is absent, gif_image was found, id holds the ll_mask ID, and the message below names it.
    missingId: {
      id = R.id.gif_image;
      GifImageView gifImage = ViewBindings.findChildViewById(rootView, id);
      if (gifImage == null) {
        break missingId;
      }

      // Taken from rootView instead of searched for, so getRoot and gifRelativeLayout return the
      // same view; a non-RelativeLayout root throws ClassCastException here.
      RelativeLayout gifRelativeLayout = (RelativeLayout) rootView;

      id = R.id.ll_mask;
      LinearLayout llMask = ViewBindings.findChildViewById(rootView, id);
      if (llMask == null) {
        break missingId;
      }

      id = R.id.process_text;
      TextView processText = ViewBindings.findChildViewById(rootView, id);
      if (processText == null) {
        break missingId;
      }

      id = R.id.wait_text;
      TextView waitText = ViewBindings.findChildViewById(rootView, id);
      if (waitText == null) {
        break missingId;
      }

      // The cast repeats the one above, so it cannot fail once that cast succeeded.
      return new LoaderLayoutBinding((RelativeLayout) rootView, gifImage, gifRelativeLayout,
          llMask, processText, waitText);
    }
    // The message holds the full resource name, e.g. "in.co.quarerex.library:id/wait_text".
    String missingId = rootView.getResources().getResourceName(id);
    // When this bind runs for an activity binding's loader, this exception leaves that caller's
    // bind unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
