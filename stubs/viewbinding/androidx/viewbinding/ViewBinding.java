// Stand-in for androidx.viewbinding (no registry here serves it): only the members the binding classes use.
package androidx.viewbinding;

import android.view.View;

/** A class generated for a layout: it holds that layout's root view. */
public interface ViewBinding {
    View getRoot();
}
