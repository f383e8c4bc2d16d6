package com.wevey.selector.dialog;

/*
 * Stand-in for the dialog library's listener interface (no registry here serves that library):
 * only the single-button listener that SearchActivity uses.
 */

import android.view.View;

public interface DialogInterface {

    interface OnSingleClickListener<T> {
        void clickSingleButton(T dialog, View view);
    }
}
