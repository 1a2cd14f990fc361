/*
 * Declares the typed fields and factory methods of the fragment_banking_web data-binding layout,
 * which holds a loader and a WebView. Every inflate overload ends in
 * ViewDataBinding.inflateInternal, and every bind overload ends in the inherited bind with this
 * layout's ID. Overloads without a component argument pass DataBindingUtil.getDefaultComponent().
 * The library builds the concrete subclass, such as FragmentBankingWebBindingImpl, and the result
 * is returned as this abstract type.
 */
package in.co.quarerex.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import in.co.quarerex.library.R;

public abstract class FragmentBankingWebBinding extends ViewDataBinding {
  @NonNull
  public final LoaderLayoutBinding loader;

  @NonNull
  public final WebView webView;

  /**
   * _localFieldCount is passed on to ViewDataBinding unchanged; the subclass below passes 0
   * because it observes no fields.
   */
  protected FragmentBankingWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LoaderLayoutBinding loader, WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loader = loader;
    this.webView = webView;
  }

  @NonNull
  public static FragmentBankingWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static FragmentBankingWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Unlike the view-binding classes, attaching to root is handled inside inflateInternal; the
    // layout ID tells the library which binding to build.
    return ViewDataBinding.<FragmentBankingWebBinding>inflateInternal(inflater, R.layout.fragment_banking_web, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBankingWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static FragmentBankingWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the overload above with no parent and no attachment.
    return ViewDataBinding.<FragmentBankingWebBinding>inflateInternal(inflater, R.layout.fragment_banking_web, null, false, component);
  }

  public static FragmentBankingWebBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static FragmentBankingWebBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes this layout's ID so the library builds the binding for fragment_banking_web; the
    // result is cast to this type.
    return (FragmentBankingWebBinding)bind(component, view, R.layout.fragment_banking_web);
  }
}
