/*
 * A Snackbar callback with no overrides, so it keeps the default handling.
 */
package com.obtenor.draw

import com.google.android.material.snackbar.Snackbar

internal class PadActivityOnPageDeletedCallback : Snackbar.Callback() {

}
