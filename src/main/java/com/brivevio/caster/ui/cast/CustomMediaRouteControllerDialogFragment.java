/*
 * Makes the media route controller show the customized dialog in place of the default one, and
 * marks the fragment cancelable.
 */
package com.brivevio.caster.ui.cast;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteControllerDialogFragment;

public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    public CustomMediaRouteControllerDialogFragment() {
        super();
        this.setCancelable(true);
    }

    @Override
    public CustomMediaRouteControllerDialog onCreateControllerDialog(Context context,
                                                                     Bundle savedInstanceState) {
        return new CustomMediaRouteControllerDialog(context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routing onCreateDialog through onCreateControllerDialog with the fragment's context
        // guarantees the customized dialog is the one shown.
        return onCreateControllerDialog(getContext(), savedInstanceState);
    }
}
