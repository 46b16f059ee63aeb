/*
 * Builds the on-boarding page that lists five services in a RecyclerView, with one
 * ConnectAppViewHolder per entry of serviceTypes. Each row is bound with its service type, an
 * account name and a signed-in flag read from the application object, and it receives the shared
 * page listener. While the pager scrolls, transformPage reveals the visible rows one after
 * another. ServiceInfo maps a service type to its resources, and refresh rebinds every row after
 * account state changes.
 */
package com.brivevio.caster.onboard.pages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.onboard.views.ConnectAppViewHolder;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Displays all supported services on-boarding view.
 * <ul>
 * <li>Youtube</li>
 * <li>Vimeo</li>
 * <li>Google Drive</li>
 * <li>One Drive</li>
 * <li>Dropbox</li>
 * </ul>
 */
public class OnboardAccountsFragment extends OnboardFragment {
    /**
     * Kept so transformPage can map each adapter position to its on-screen holder; both are set in
     * onCreateView, so transformPage must not run before it.
     */
    private SupportRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    // service types: 0 YouTube, 1 Vimeo, 2 Google Drive, 3 OneDrive, 4 Dropbox
    private final byte[] serviceTypes = {0, 1, 2, 3, 4};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.page_onboarding_accounts, container, false);

        // setup recycler view
        this.recyclerView = root.findViewById(R.id.onboarding_connect_accounts_recyclerview);
        // With no item animator, notifyDataSetChanged in refresh rebinds rows in place without
        // change animations.
        this.recyclerView.setItemAnimator(null);

        this.layoutManager = new LinearLayoutManager(this.getContext());

        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // set "not now" to move to next page when clicked
        root.findViewById(R.id.onboarding_connect_accounts_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener comes from setListener and may still be null, in which case a tap
                // does nothing.
                if (OnboardAccountsFragment.this.listener != null) {
                    OnboardAccountsFragment.this.listener.onSkip();
                }
            }
        });

        return root;
    }

    /**
     * refreshes all items
     */
    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void transformPage(float position, int currentPage) {
        // items only start to appear once position reaches 0.3
        float ease = 0;
        // For positions below 0.3, ease stays at 0. From 0.3 to 1 it rises linearly to 1, so the
        // last 70% of the swipe drives the reveal.
        if (position >= 0.3f) {
            ease = (position - 0.3f) / 0.7f;
        }

        int items = this.serviceTypes.length;
        float incrementUnit = (1f / this.serviceTypes.length);
        // lastIndex is the row currently fading in, and easeCoefficient is its fraction. Example:
        // position 0.65 gives ease 0.5, incrementUnit 0.2, lastIndex floor(5 * 0.5) = 2 and
        // easeCoefficient (0.5 - 0.4) / 0.2 = 0.5, so rows 0 and 1 get 1, row 2 gets 0.5, and rows
        // 3 and 4 get 0.
        int lastIndex = (int) Math.floor(items * ease);

        // Once ease reaches 1, lastIndex equals the item count and every row gets full progress. A
        // position such as 1.2 gives lastIndex 6, which skips the update and leaves the rows as
        // they are.
        if (lastIndex <= items) {
            float easeCoefficient = (ease - (lastIndex * incrementUnit)) / incrementUnit;

            for (int i = 0; i < items; i++) {
                // findViewByPosition returns null for rows that are not laid out, so off-screen
                // rows are skipped and get their progress only on a later call.
                View view = this.layoutManager.findViewByPosition(i);
                ConnectAppViewHolder holder = null;

                if (view != null) {
                    RecyclerView.ViewHolder vh = this.recyclerView.getChildViewHolder(view);

                    if (vh instanceof ConnectAppViewHolder) {
                        holder = (ConnectAppViewHolder) vh;
                    }
                }

                if (holder != null) {
                    if (i < lastIndex) {
                        holder.applyProgress(1);
                    } else if (i == lastIndex) {
                        holder.applyProgress(easeCoefficient);
                    } else {
                        holder.applyProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Adapter for recycler view which modifies
     * dynamic information about a given service
     */
    private final RecyclerView.Adapter<BaseViewHolder> adapter = new RecyclerView.Adapter() {
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItemView((BaseViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public BaseViewHolder createItemView(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_account_connect_view_holder, parent, false);
            return new ConnectAppViewHolder(view);
        }

        // layoutPos indexes serviceTypes directly, which stays in range because getItemCount
        // returns its length. The row receives the resources, the service type, its account name,
        // whether an account exists, and the page listener.
        public void bindItemView(@NonNull BaseViewHolder holder, int layoutPos) {
            ((ConnectAppViewHolder) holder).bind(getResources(), OnboardAccountsFragment.this.serviceTypes[layoutPos], getAccountName(OnboardAccountsFragment.this.serviceTypes[layoutPos]),
                    hasAccount(OnboardAccountsFragment.this.serviceTypes[layoutPos]), OnboardAccountsFragment.this.listener);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return OnboardAccountsFragment.this.serviceTypes.length;
        }
    };

    /**
     * Static lookups from a service type byte to resource ids. A type outside 0 to 4 falls back to
     * R.drawable.trans or R.string.nullstr.
     */
    public static class ServiceInfo {
        public static int iconResource(byte serviceType) {
            switch (serviceType) {
                case 0:
                    return R.drawable.vector_youtube;
                case 1:
                    return R.drawable.vector_vimeo;
                case 2:
                    return R.drawable.vector_google_drive;
                case 3:
                    return R.drawable.vector_onedrive;
                case 4:
                    return R.drawable.vector_dropbox;
            }

            return R.drawable.trans;
        }

        public static int titleResource(byte serviceType) {
            switch (serviceType) {
                case 0:
                    return R.string.home_item_youtube;
                case 1:
                    return R.string.home_item_vimeo;
                case 2:
                    return R.string.google_drive;
                case 3:
                    return R.string.onedrive;
                case 4:
                    return R.string.dropbox;
            }

            return R.string.nullstr;
        }

        /**
         * Only types 0 and 1 have an accent colour; every other type, including 2 to 4, returns 0.
         */
        public static int accentColorResource(byte serviceType) {
            switch (serviceType) {
                case 0:
                    return R.color.primary_youtube;
                case 1:
                    return R.color.primary_vimeo;
            }

            return 0;
        }
    }

    /*
     * Helper method which simply grabs the current account name
     * for the appropriate service type
     */
    private String getAccountName(byte serviceType) {
        // Returns null when the fragment is not attached to an activity, and also for any unknown
        // type.
        if (this.getActivity() != null) {
            ExtendedApp app = (ExtendedApp) this.getActivity().getApplicationContext();

            switch (serviceType) {
                case 0:
                    return app.getYoutubeAccountName();
                case 1:
                    return app.getProfileUser() != null && app.getProfileUser().user != null ? app.getProfileUser().user.name : null;
                case 2:
                    return app.getGoogleAccount();
                case 3:
                    // Type 3 returns a fixed string resource rather than a looked-up account name.
                    return app.getString(R.string.okay);
                case 4:
                    return CloudAccountManager.getInstance().getUserId(this.getActivity());
            }
        }

        return null;
    }

    /*
     * Helper method which checks if the application registered
     * an account for the appropriate service type
     */
    private boolean hasAccount(byte serviceType) {
        // Returns false when the fragment is detached or the type is unknown. Types 0 to 2 count a
        // non-null stored identity as signed in. Type 3 needs isOneDriveSignedIn() and a non-null
        // request state, and type 4 also rejects an empty user id.
        if (this.getActivity() != null) {
            ExtendedApp app = (ExtendedApp) this.getActivity().getApplicationContext();

            switch (serviceType) {
                case 0:
                    return app.getYoutubeAccountName() != null;
                case 1:
                    return app.getProfileUser() != null && app.getProfileUser().user != null && app.getProfileUser().user.name != null;
                case 2:
                    return app.getGoogleAccount() != null;
                case 3:
                    return app.isOneDriveSignedIn() && app.getRequestState() != null;
                case 4:
                    return CloudAccountManager.getInstance().getUserId(this.getActivity()) != null &&
                            CloudAccountManager.getInstance().getUserId(this.getActivity()).length() > 0;
            }
        }

        return false;
    }
}
