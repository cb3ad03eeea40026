/*
 * Shows a short toast from a string resource id.
 */
package com.ixlerel.dev16586.app790736;

import android.content.Context;
import android.widget.Toast;

final class LayoutDisplay {

    private LayoutDisplay() {
    }

    static void showShortToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }
}
