package android.databinding;

/**
 * Generated per app by Android's build: one getter per class of instance binding adapters. The
 * app's bindings use static adapters only, so it has no members.
 */
public interface DataBindingComponent {
}
