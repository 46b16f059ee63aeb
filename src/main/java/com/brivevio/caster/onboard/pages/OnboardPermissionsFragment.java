package com.brivevio.caster.onboard.pages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.RobotoText;

/**
 * Changes the text in the fragment with and
 * updated permissions state and confirmation.
 *
 */
public class OnboardPermissionsFragment extends OnboardFragment {
    /*
     * the root view for the permission layout
     */
    private RelativeLayout rootView;

    /**
     * This listener receives clicks on the
     * grant permission button.
     */
    private PermissionListener permissionListener;

    public interface PermissionListener {
        void onGrantPermission();
    }

    /*
     * View with specific transform in #transformPage
     */
    private RelativeLayout shiftContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.page_onboarding_permissions, container, false);

        // Runs right away so the first frame shows the current permission state.
        this.updatePermissionState();

        return this.rootView;
    }

    /**
     * sets dedicated fragment listener
     *
     * @param permissionListener permission listener
     */
    public void setListener(PermissionListener permissionListener) {
        // This overload takes a PermissionListener, separate from the inherited PageListener
        // setter. Both can be set.
        this.permissionListener = permissionListener;
    }

    /**
     * Updates permission based UI state. In this case, simply to let the user
     * know if the application permission state has changed.
     */
    public void updatePermissionState() {
        // Does nothing before the view exists. Call it again after a permission result to refresh
        // the page.
        if (this.rootView != null) {
            RelativeLayout granted = this.rootView.findViewById(R.id.onboarding_permission_granted_container);
            RelativeLayout buttonConfirmContainer = this.rootView.findViewById(R.id.onboarding_permissions_grant_container);
            RobotoText buttonConfirmText = this.rootView.findViewById(R.id.onboarding_permissions_grant_text);

            // check if permission granted
            boolean permissionGranted = ContextCompat.checkSelfPermission(this.rootView.getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // shiftContainer is only assigned here, so transformPage does nothing until the first
            // update.
            this.shiftContainer = this.rootView.findViewById(R.id.onboarding_permission_shift_container);

            // set confirm button permission
            buttonConfirmContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OnboardPermissionsFragment.this.permissionListener != null) {
                        OnboardPermissionsFragment.this.permissionListener.onGrantPermission();
                    }
                }
            });

            // set permission granted check image if have necessary permissions
            granted.setVisibility(permissionGranted ? View.VISIBLE : View.GONE);
            buttonConfirmText.setText(permissionGranted ? R.string.continue_str : R.string.grant_permission);
        }
    }

    @Override
    public void transformPage(float position, int currentPage) {
        // Stays a no-op until updatePermissionState has found the container.
        if (this.shiftContainer != null) {
            this.shiftContainer.setAlpha(position);
        }
    }
}
