package com.obtenor.draw.views;

import android.content.Context;

import com.obtenor.paint.views.LoadingDialog;

/**
 * The loading hint of the note screens (NoteBaseActivity.loading): the spinning LoadingDialog.
 */
public class PadLoadingDialog extends LoadingDialog {

    public PadLoadingDialog(Context context) {
        super(context);
    }
}
