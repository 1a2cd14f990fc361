/*
 * Binds the activity_device_binding_waiting layout: inflate builds the tree, then bind looks up
 * the continue button and its label, the education card, the failure area, the back icon, the
 * loader and the title texts, in that order. It returns a fully populated instance or throws. The
 * first absent view ends the search, so the error names only that ID even when later ones are also
 * missing. The loader child is wrapped in a LoaderLayoutBinding, which in turn needs its own inner
 * views.
 */
package in.co.quarerex.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.co.quarerex.library.R;

/**
 * Immutable once built: callers change what the held views show, never which views are held.
 */
public final class ActivityDeviceBindingWaitingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView continueButton;

  @NonNull
  public final TextView continueButtonLabel;

  @NonNull
  public final CardView educationCard;

  @NonNull
  public final RelativeLayout failureLayout;

  @NonNull
  public final TextView failureText;

  @NonNull
  public final ImageView goBack;

  @NonNull
  public final LoaderLayoutBinding loader;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityDeviceBindingWaitingBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView continueButton, @NonNull TextView continueButtonLabel,
      @NonNull CardView educationCard, @NonNull RelativeLayout failureLayout,
      @NonNull TextView failureText, @NonNull ImageView goBack,
      @NonNull LoaderLayoutBinding loader, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.continueButtonLabel = continueButtonLabel;
    this.educationCard = educationCard;
    this.failureLayout = failureLayout;
    this.failureText = failureText;
    this.goBack = goBack;
    this.loader = loader;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBindingWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBindingWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attaching is left to the next step so that bind
    // gets the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_device_binding_waiting, parent, false);
    if (attachToParent) {
      // addView on a null parent throws, so attaching requires a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBindingWaitingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block, past the constructor call, with id left at the
    // failing ID. Example: if go_back is missing, the lookups from continue_button through
    // failure_text have already succeeded, id equals the go_back ID, and the exception message
    // ends with that resource name.
    missingId: {
      id = R.id.continue_button;
      CardView continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.continue_button_label;
      TextView continueButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (continueButtonLabel == null) {
        break missingId;
      }

      id = R.id.education_card;
      CardView educationCard = ViewBindings.findChildViewById(rootView, id);
      if (educationCard == null) {
        break missingId;
      }

      id = R.id.failure_layout;
      RelativeLayout failureLayout = ViewBindings.findChildViewById(rootView, id);
      if (failureLayout == null) {
        break missingId;
      }

      id = R.id.failure_text;
      TextView failureText = ViewBindings.findChildViewById(rootView, id);
      if (failureText == null) {
        break missingId;
      }

      id = R.id.go_back;
      ImageView goBack = ViewBindings.findChildViewById(rootView, id);
      if (goBack == null) {
        break missingId;
      }

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // A failure inside LoaderLayoutBinding.bind throws from there and names the loader's inner
      // view, not loader.
      LoaderLayoutBinding binding_loader = LoaderLayoutBinding.bind(loader);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the view given to bind to be a RelativeLayout.
      return new ActivityDeviceBindingWaitingBinding((RelativeLayout) rootView, continueButton,
          continueButtonLabel, educationCard, failureLayout, failureText, goBack, binding_loader,
          subtitle, title);
    }
    // getResourceName returns the package:type/entry form; it throws Resources.NotFoundException
    // if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
