/*
 * Holds typed references to the views of the activity_device_binding layout: four PIN boxes, the
 * biometric and forgot-PIN rows, the continue button, the texts and a nested loader. Either
 * inflate overload builds the view tree and hands its root to bind. bind looks up each required
 * child in a fixed order and returns an instance only when every lookup succeeds; otherwise it
 * throws. The loader child is wrapped by LoaderLayoutBinding.bind, so that layout's inner views
 * must also be present. All fields are final and set once, so an instance always refers to the one
 * tree it was bound to.
 */
package in.co.quarerex.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import in.co.quarerex.library.R;

public final class ActivityDeviceBindingBinding implements ViewBinding {
  /**
   * Same object that getRoot returns; bind casts the view it is given to RelativeLayout to fill
   * it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout biometricLoginLayout;

  @NonNull
  public final TextView biometricLoginText;

  @NonNull
  public final TextView changePinText;

  @NonNull
  public final CardView continueButton;

  @NonNull
  public final TextView continueButtonLabel;

  @NonNull
  public final ImageView fingerprintIcon;

  @NonNull
  public final LinearLayout forgotPinLayout;

  @NonNull
  public final TextView forgotPinText;

  /**
   * A nested binding rather than a plain view; its root is the child that carries the loader ID.
   */
  @NonNull
  public final LoaderLayoutBinding loader;

  @NonNull
  public final LinearLayout orLayout;

  @NonNull
  public final TextInputEditText pinDigit1;

  @NonNull
  public final TextInputEditText pinDigit2;

  @NonNull
  public final TextInputEditText pinDigit3;

  @NonNull
  public final TextInputEditText pinDigit4;

  @NonNull
  public final TextView pinDisabledText;

  @NonNull
  public final LinearLayout pinLayout;

  /**
   * Found by ID below the root and kept apart from rootView, which is the view passed to bind.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which passes a non-null value for every argument.
   */
  private ActivityDeviceBindingBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout biometricLoginLayout, @NonNull TextView biometricLoginText,
      @NonNull TextView changePinText, @NonNull CardView continueButton,
      @NonNull TextView continueButtonLabel, @NonNull ImageView fingerprintIcon,
      @NonNull LinearLayout forgotPinLayout, @NonNull TextView forgotPinText,
      @NonNull LoaderLayoutBinding loader, @NonNull LinearLayout orLayout,
      @NonNull TextInputEditText pinDigit1, @NonNull TextInputEditText pinDigit2,
      @NonNull TextInputEditText pinDigit3, @NonNull TextInputEditText pinDigit4,
      @NonNull TextView pinDisabledText, @NonNull LinearLayout pinLayout,
      @NonNull RelativeLayout rootLayout, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.biometricLoginLayout = biometricLoginLayout;
    this.biometricLoginText = biometricLoginText;
    this.changePinText = changePinText;
    this.continueButton = continueButton;
    this.continueButtonLabel = continueButtonLabel;
    this.fingerprintIcon = fingerprintIcon;
    this.forgotPinLayout = forgotPinLayout;
    this.forgotPinText = forgotPinText;
    this.loader = loader;
    this.orLayout = orLayout;
    this.pinDigit1 = pinDigit1;
    this.pinDigit2 = pinDigit2;
    this.pinDigit3 = pinDigit3;
    this.pinDigit4 = pinDigit4;
    this.pinDisabledText = pinDisabledText;
    this.pinLayout = pinLayout;
    this.rootLayout = rootLayout;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBindingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the root's XML layout parameters have no container to
    // be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout's own root and
    // not the parent; attaching, if asked for, happens next, and bind receives that root either
    // way.
    View root = inflater.inflate(R.layout.activity_device_binding, parent, false);
    // attachToParent true needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBindingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A null lookup breaks out of this block, skipping the constructor call, and id still holds
    // the ID that failed. Example: if change_pin_text is absent, the first two lookups succeed, id
    // is left as the change_pin_text ID, and the message below names it. Only the first missing
    // view is reported.
    missingId: {
      id = R.id.biometric_login_layout;
      LinearLayout biometricLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (biometricLoginLayout == null) {
        break missingId;
      }

      id = R.id.biometric_login_text;
      TextView biometricLoginText = ViewBindings.findChildViewById(rootView, id);
      if (biometricLoginText == null) {
        break missingId;
      }

      id = R.id.change_pin_text;
      TextView changePinText = ViewBindings.findChildViewById(rootView, id);
      if (changePinText == null) {
        break missingId;
      }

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

      id = R.id.fingerprint_icon;
      ImageView fingerprintIcon = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintIcon == null) {
        break missingId;
      }

      id = R.id.forgot_pin_layout;
      LinearLayout forgotPinLayout = ViewBindings.findChildViewById(rootView, id);
      if (forgotPinLayout == null) {
        break missingId;
      }

      id = R.id.forgot_pin_text;
      TextView forgotPinText = ViewBindings.findChildViewById(rootView, id);
      if (forgotPinText == null) {
        break missingId;
      }

      id = R.id.loader;
      // Looked up as a plain View because only its inner children are typed, by the nested binding
      // below.
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // If the loader lacks one of its own views, LoaderLayoutBinding.bind throws here; the
      // exception is not caught and leaves this method unchanged, naming the inner view rather
      // than loader.
      LoaderLayoutBinding binding_loader = LoaderLayoutBinding.bind(loader);

      id = R.id.or_layout;
      LinearLayout orLayout = ViewBindings.findChildViewById(rootView, id);
      if (orLayout == null) {
        break missingId;
      }

      id = R.id.pin_digit_1;
      TextInputEditText pinDigit1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit1 == null) {
        break missingId;
      }

      id = R.id.pin_digit_2;
      TextInputEditText pinDigit2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit2 == null) {
        break missingId;
      }

      id = R.id.pin_digit_3;
      TextInputEditText pinDigit3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit3 == null) {
        break missingId;
      }

      id = R.id.pin_digit_4;
      TextInputEditText pinDigit4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit4 == null) {
        break missingId;
      }

      id = R.id.pin_disabled_text;
      TextView pinDisabledText = ViewBindings.findChildViewById(rootView, id);
      if (pinDisabledText == null) {
        break missingId;
      }

      id = R.id.pin_layout;
      LinearLayout pinLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinLayout == null) {
        break missingId;
      }

      id = R.id.root_layout;
      RelativeLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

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

      // Reached only when all lookups succeeded; the cast still throws ClassCastException if bind
      // was given a view that is not a RelativeLayout.
      return new ActivityDeviceBindingBinding((RelativeLayout) rootView, biometricLoginLayout,
          biometricLoginText, changePinText, continueButton, continueButtonLabel, fingerprintIcon,
          forgotPinLayout, forgotPinText, binding_loader, orLayout, pinDigit1, pinDigit2, pinDigit3,
          pinDigit4, pinDisabledText, pinLayout, rootLayout, subtitle, title);
    }
    // Gives the full resource name for the message, e.g. "in.co.quarerex.library:id/title" when the
    // title view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers are not forced by the compiler to handle a layout that
    // lacks a view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
