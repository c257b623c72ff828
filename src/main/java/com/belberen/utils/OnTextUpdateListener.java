/*
 * Callback that NumberEditText calls with itself after each non-empty text change.
 */
package com.belberen.utils;

import android.view.View;

public interface OnTextUpdateListener
{
    void onTextUpdated(View pView);
}
