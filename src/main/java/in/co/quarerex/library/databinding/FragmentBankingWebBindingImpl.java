/*
 * Concrete binding for fragment_banking_web. mapBindings walks the root once and fills a
 * three-slot array, with the root in slot 0, the loader in slot 1 and the web view in slot 2,
 * using the ID map built in the static block. The constructor turns those slots into typed fields,
 * tags the root and requests a first rebind. There are no variables or observed fields, so
 * setVariable, onFieldChange and executeBindings change nothing but the dirty flags.
 */
package in.co.quarerex.library.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import in.co.quarerex.library.R;

public class FragmentBankingWebBindingImpl extends FragmentBankingWebBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Values are array slots, not IDs; slot 0 is kept for the root, which is why mapBindings
        // is asked for 3 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loader, 1);
        sViewsWithIds.put(R.id.webView, 2);
    }
    @NonNull
    private final RelativeLayout mboundView0;

    public FragmentBankingWebBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentBankingWebBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The loader slot is wrapped by LoaderLayoutBinding.bind only when mapBindings found it;
        // otherwise null is passed.
        super(bindingComponent, root, 0
            , bindings[1] != null ? LoaderLayoutBinding.bind((View) bindings[1]) : null
            , (WebView) bindings[2]
            );
        this.mboundView0 = (RelativeLayout) bindings[0];
        // The root's tag is cleared, then setRootTag stores this binding on root so a later bind
        // of the same view can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the single invalidate-all bit; requestRebind then schedules
                // executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts every variableId and stores nothing.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the flags under the same lock that invalidateAll uses; no views are
        // updated afterward.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set, so bindings count as pending from the start; the constructor's
     * invalidateAll then sets it to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
