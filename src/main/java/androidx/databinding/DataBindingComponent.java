package androidx.databinding;

/**
 * Stand-in for the interface that the data-binding processor generates in a real Android build
 * (databinding-runtime doesn't ship it); FragmentBankingWebBindingImpl names it. No layout here
 * declares binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
