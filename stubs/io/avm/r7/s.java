// Stand-in for outside code that can't be had here; both activities call g() first in onCreate.
// It does nothing.
package io.avm.r7;

import android.content.Context;

public final class s {
    public static void g(Context context) {
    }
}
