/*
 * Wraps the activity_spense_opener layout, a ConstraintLayout root with one required FrameLayout
 * child. inflate creates the tree and passes its root to bind, which returns an instance when that
 * child is found and throws otherwise.
 */
package in.co.quarerex.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.co.quarerex.library.R;

public final class ActivitySpenseOpenerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fragmentToShow;

  private ActivitySpenseOpenerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fragmentToShow) {
    this.rootView = rootView;
    this.fragmentToShow = fragmentToShow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpenseOpenerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpenseOpenerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind gets the layout's root; attaching, when requested,
    // follows and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_spense_opener, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpenseOpenerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.fragment_to_show;
      FrameLayout fragmentToShow = ViewBindings.findChildViewById(rootView, id);
      if (fragmentToShow == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a view that is not a
      // ConstraintLayout.
      return new ActivitySpenseOpenerBinding((ConstraintLayout) rootView, fragmentToShow);
    }
    // Only one lookup can fail, so id here is always the fragment_to_show ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
