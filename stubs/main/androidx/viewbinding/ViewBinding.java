/*
 * Stand-in for androidx.viewbinding:viewbinding's ViewBinding, which no registry here serves and
 * which Balloon's generated bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
