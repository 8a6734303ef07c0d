// Stand-in for androidx.viewbinding (not served by the registry here): the one interface that
// generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
