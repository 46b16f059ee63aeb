/*
 * A RelativeLayout that inflates an update panel into itself and forwards clicks on its download
 * and cancel buttons to one registered listener. A click that arrives while no listener is set is
 * dropped.
 */
package com.brivevio.caster.ui.update;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;

public class UpdateView extends RelativeLayout {

    private UpdateViewEventListener eventListener;

    public interface UpdateViewEventListener {
        void onDownload();
        void onCancel();
    }

    public UpdateView(Context context) {
        this(context, null);
    }

    public UpdateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpdateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The panel is inflated without attaching, so both buttons are wired before addView makes
        // it this view's only child. If either button id is missing from the layout, findViewById
        // returns null and the setOnClickListener call throws.
        RelativeLayout updateView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.update_view, this, false);

        updateView.findViewById(R.id.update_view_download_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onDownload();
                }
            }
        });

        updateView.findViewById(R.id.update_view_cancel_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onCancel();
                }
            }
        });

        addView(updateView);

    }

    /**
     * The view holds only one listener: a new call replaces the old one, and null stops
     * forwarding.
     */
    public void setUpdateViewEventListener(UpdateViewEventListener listener) {
        eventListener = listener;
    }

}
