/*
 * Runs a five-page swipeable onboarding flow that animates a shared background, bubble, icon
 * circle and two alternating text groups as the user scrolls, then lets the user sign in to media
 * and cloud services before opening the home screen. Scroll events from the ViewPager drive every
 * animation through onPageScrolled, which takes the page index and fraction and passes them to the
 * pager fragments, the bubble, the feature circle and the text groups. Page fragments report taps
 * through pageListener and permissionListener, which dispatch to one login flow per service byte.
 * Each flow stores its result on the application object or in SettingsStore, and most end by
 * calling refreshPager so the accounts page at index 4 redraws. Blocking network and token calls
 * run on single-thread executors and post back to the main thread through the shared handler.
 */
package com.brivevio.caster.onboard;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.CloudBrowserActivity;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.cloud.files.DriveFilesLoader;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.onboard.pages.OnboardAccountsFragment;
import com.brivevio.caster.onboard.pages.OnboardFragment;
import com.brivevio.caster.onboard.pages.OnboardIntroFragment;
import com.brivevio.caster.onboard.pages.OnboardInfoFragment;
import com.brivevio.caster.onboard.pages.OnboardPermissionsFragment;
import com.brivevio.caster.onboard.pages.OnboardSetupFragment;
import com.brivevio.caster.onboard.views.BubbleView;
import com.brivevio.caster.onboard.views.CircularViewGroup;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.auth.OAuthDialogController;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.thumbs.ThumbLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.dropbox.core.android.Auth;
import com.wuman.android.auth.AuthorizationUIController;
import com.wuman.android.auth.OAuthManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Onboarding activity, used for the onboarding process.
 */
public class OnBoardingActivity extends FragmentActivity {

    private RelativeLayout rootLayout;
    private OnboardingPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Looked up and configured on first use in updateBubble.
     */
    private BubbleView bubbleView;
    private IconView castIcon;
    private ImageView appIcon;
    private CircularViewGroup featureCircle;
    /**
     * One background color each for pages 0, 1 and 2, in page order; onPageScrolled indexes this
     * list by page number.
     */
    private final ArrayList<Integer> pageBackgroundColors = new ArrayList<>();
    /**
     * Receives page fragment events; the adapter gives this listener to pages 0 and 4, so service
     * taps, skip and get-started arrive here.
     */
    private final OnboardFragment.PageListener pageListener =
            new OnboardFragment.PageListener() {
                @Override
                public void onServiceSelected(byte service) {
                    OnBoardingActivity.this.runOnboardingStep(service);
                }

                @Override
                public void onSkip() {
                    openHome();
                }

                @Override
                public void onGetStarted() {
                    if (viewPager != null) {
                        // Get started moves from the intro page at index 0 to the info page with a
                        // smooth scroll.
                        viewPager.setCurrentItem(1, true);
                    }
                }
            };
    /**
     * Given to the permissions page at index 3 when the adapter creates it; a tap either moves
     * past that page or asks for storage read access.
     */
    private final OnboardPermissionsFragment.PermissionListener permissionListener =
            new OnboardPermissionsFragment.PermissionListener() {
        @Override
        public void onGrantPermission() {
            if (ContextCompat.checkSelfPermission(OnBoardingActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                if (viewPager != null) {
                    // With access already granted, jump ahead; the adapter has only five pages,
                    // and ViewPager clamps an index past the end to the last one, so this lands on
                    // the accounts page at index 4.
                    viewPager.setCurrentItem(5, true);
                }
            } else {
                // Runtime permission requests exist only from API 23; the answer comes back to
                // onRequestPermissionsResult under request code 3066, which refreshes the
                // permissions page on grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(
                            OnBoardingActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            3066);
                } else {
                    // Below API 23 no request is made here; the permissions page is only told to
                    // recheck its state.
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyLoginPageShown();
                    }
                }
            }
        }
    };
    /**
     * Drives every scroll animation. i is the leftmost visible page, v the fraction in [0,1) by
     * which the next page has scrolled in, and offset the same in pixels.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int offset) {
            int endColor;
            // Only pages 0 to 2 have colors; pages 3 and 4 fall back to 0, a fully transparent
            // color, so the root background goes clear there.
            int startColor = i >= 0 && i < pageBackgroundColors.size() ?
                    pageBackgroundColors.get(i) : 0;
            // With v above 0 the adjacent page is the next one; at rest, when v is 0, it is the
            // previous one, so index is -1 on page 0, which the range check here and
            // updatePageOffset both tolerate.
            final int index = v > 0 ? i + 1 : i - 1;
            if (index >= 0 && index < pageBackgroundColors.size()) {
                endColor = pageBackgroundColors.get(index);
            } else {
                endColor = startColor;
            }
            // Blends the two page colors by v; on page 2 the next index is out of range, so both
            // colors are the same and the background does not change.
            setRootBackground(GeneralUtils.blendColors(endColor, startColor, v));
            // ----- update pages about the transition -----
            pagerAdapter.updatePageOffset(i, 1f - v, offset);
            // the adjacent page
            if (index > i) {
                // A following page gets v, rising from 0 to 1 as it scrolls in; at rest the
                // previous page gets 1 - 0, which is 1.
                pagerAdapter.updatePageOffset(index, v, offset);
            } else {
                pagerAdapter.updatePageOffset(index, 1f - v, offset);
            }
            // ----- background bubble -----
            OnBoardingActivity.this.updateBubble(i, v);
            // ----- circular feature view -----
            featureCircle.setStartAngle((i * 90) + (v * 90));
            // The start angle turns 90 degrees per page, e.g. i = 1 and v = 0.5 give 135. Page 0
            // grows the circle with v; pages 1 and 2 swap the app icon for the cast icon and then
            // shrink the circle away.
            if (i == 0) {
                featureCircle.setProgress(v);
            } else if (i == 1) {
                float iconAlpha = 0f;
                float appAlpha = 0f;
                // Page 1 splits the scroll: over the first 30 percent the app icon shrinks (v =
                // 0.15 gives scale 0.5), over the rest the cast icon grows (v = 0.65 gives 0.5),
                // so at most one of them is above scale 0. The radius offset and alpha reset here,
                // so scrolling back from page 2 restores the circle.
                if (v <= 0.3f) {
                    appAlpha = 1f - v / 0.3f;
                } else {
                    iconAlpha = (v - 0.3f) / 0.7f;
                }
                appIcon.setScaleX(appAlpha);
                appIcon.setScaleY(appAlpha);
                castIcon.setScaleX(iconAlpha);
                castIcon.setScaleY(iconAlpha);
                featureCircle.setRadiusOffset(0f);
                featureCircle.setAlpha(1f);
            } else if (i == 2) {
                // Page 2 finishes within the first half of the scroll: v = 0.25 gives 0.5, so the
                // cast icon is at half scale and the circle half transparent and pushed out by 60
                // dp; from v = 0.5 on both are gone, and the app icon stays hidden throughout.
                final float iconAlpha = Math.min(1f, v / 0.5f);
                final float appAlpha = 1f - iconAlpha;
                appIcon.setScaleX(0f);
                appIcon.setScaleY(0f);
                castIcon.setScaleX(appAlpha);
                castIcon.setScaleY(appAlpha);
                featureCircle.setRadiusOffset(iconAlpha * ScreenUtils.dpToPx(
                        OnBoardingActivity.this.getResources(), 120));
                featureCircle.setAlpha(appAlpha);
            }
            // ----- xml onboard pages -----
            updatePageTransition(i, v);
        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    /**
     * Page for which the two text groups were last filled; -1 makes the first transition set the
     * texts.
     */
    private int currentPage = -1;
    /**
     * Slide distances for the text groups, computed on first use; a height of 0 marks them as not
     * yet computed.
     */
    private float textSlideWidth, textSlideHeight;

    @Override
    public void onBackPressed() {
        // While the Vimeo login dialog is open, back closes that dialog instead of leaving
        // onboarding; a failure in stop is ignored because the controller is dropped either way.
        if (authController != null) {
            try {
                authController.stop();
            } catch (Exception e) {
                // not an issue. ignore.
            }
            authController = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_onboarding);
        final Resources res = getResources();
        // The scroll listener reads pagerAdapter, featureCircle and both icons; all of them are
        // assigned within this method before the pager is first laid out.
        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.onboarding_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // These three adds must stay in page order, since onPageScrolled reads the list by page
        // index.
        pageBackgroundColors.add(ViewUtils.resolveColor(res, R.color.negative_grey));
        pageBackgroundColors.add(ViewUtils.resolveColor(res, R.color.negative_grey));
        pageBackgroundColors.add(ViewUtils.resolveColor(res, R.color.primary_grey));

        // The skip button, like the onSkip page event, opens home and finishes onboarding.
        findViewById(R.id.onboarding_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
        appIcon = (ImageView) findViewById(R.id.onboarding_app_icon);
        castIcon = (IconView) findViewById(R.id.onboarding_cast_icon);
        featureCircle = (CircularViewGroup) findViewById(R.id.onboarding_feature_circle);
        // Fixed 96 dp radius, then seven service icons, each with its own color.
        featureCircle.setFixedRadius(ScreenUtils.dpToPx(this, 96));
        featureCircle.addIcon(R.drawable.vector_video,
                ViewUtils.resolveColor(res, R.color.primary_black));
        featureCircle.addIcon(R.drawable.vector_audio,
                ViewUtils.resolveColor(res, R.color.primary_blue_grey));
        featureCircle.addIcon(R.drawable.vector_youtube,
                ViewUtils.resolveColor(res, R.color.primary_youtube));
        featureCircle.addIcon(R.drawable.vector_network,
                ViewUtils.resolveColor(res, R.color.primary_grey));
        featureCircle.addIcon(R.drawable.vector_image,
                ViewUtils.resolveColor(res, R.color.primary_green));
        featureCircle.addIcon(R.drawable.vector_vimeo,
                ViewUtils.resolveColor(res, R.color.primary_vimeo));
        featureCircle.addIcon(R.drawable.vector_cloud,
                ViewUtils.resolveColor(res, R.color.primary_light_blue));

        // From API 23, content is laid out behind a transparent status bar, and the light status
        // bar flag draws the status bar icons dark.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Window window = getWindow();
            int flags = window.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final ExtendedApp app = (ExtendedApp) getApplicationContext();
        // Picks up the result of the Dropbox login begun in startDropboxLogin: when the Dropbox
        // auth screen returns, this activity resumes and the token is read here. This runs on
        // every resume, so the token is stored each time, but the account lookup below runs only
        // while no user id is saved.
        final String dropboxToken = Auth.getOAuth2Token();
        if (Auth.getOAuth2Token() != null && dropboxToken != null) {
            // perform dropbox loading here.
            CloudAccountManager.getInstance().setToken(this, dropboxToken);
            final String accountToken = CloudAccountManager.getInstance()
                    .getUserId(this);
            if (accountToken == null || accountToken.length() == 0) {
                final com.dropbox.core.v2.DbxClientV2 mDbxClient = CloudAccountManager.getInstance()
                        .getClient();
                if (mDbxClient != null) {
                    // load the account details in the background
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The blocking account call runs on a new background thread; any
                                // exception is dropped and the user id stays empty.
                                final com.dropbox.core.v2.users.FullAccount accountResult =
                                        mDbxClient.users().getCurrentAccount();
                                if (accountResult.getAccountId() != null) {
                                    // The user id is saved and the pager refreshed on the main
                                    // thread through handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CloudAccountManager.getInstance().setUserId(
                                                    app, accountResult.getAccountId());
                                            refreshPager();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Open the home activity.
     */
    private void openHome() {
        // finish takes onboarding off the back stack, so back from home does not return here.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Run an onboarding step.
     * @param service The service being setup
     */
    private void runOnboardingStep(byte service) {
        // Maps the service byte sent by a page fragment to its login flow: 0 YouTube, 1 Vimeo, 2
        // Google Drive by way of the accounts permission, 3 OneDrive, 4 Dropbox; any other value
        // is ignored.
        switch (service) {
            case 0:
                // youtube
                startGoogleAccountFlow();
                break;
            case 1:
                // vimeo
                startVimeoLogin();
                break;
            case 2:
                requestAccountPermission();
                break;
            case 3:
                startCloudAuthLogin();
                break;
            case 4:
                startDropboxLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the pager to refresh if it needs to.
     */
    private void refreshPager() {
        // Asks the accounts page at index 4 to refresh; does nothing if that page has not been
        // created yet.
        if (pagerAdapter != null) {
            pagerAdapter.notifyPageShown();
        }
    }

    /**
     * Set the background of the root view.
     * @param color The color to use
     */
    private void setRootBackground(int color) {
        // The root layout lookup is cached after the first call.
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.onboarding_root);
        }
        rootLayout.setBackgroundColor(color);
    }

    /**
     * Update an entry/exit view of the expanding onboarding bubble.
     * @param page The current page
     * @param value Transition offset value
     */
    private void updateBubble(int page, float value) {
        // Only pages 0 and 1 move the bubble: it expands in while page 1 scrolls in, then expands
        // out while page 2 does; on later pages it is left as it was.
        if (page == 0 || page == 1) {
            if (bubbleView == null) {
                int[] size = ScreenUtils.getScreenSize(this);
                bubbleView = (BubbleView) findViewById(R.id.onboarding_bubble_view);
                // set stats on bubbleview
                bubbleView.setEnterToWidth(ScreenUtils.dpToPx(this, 256));
                // The exit width is the screen diagonal, the square root of both dimensions
                // squared, e.g. 1080 by 1920 pixels gives about 2203, enough to span the screen
                // corner to corner.
                bubbleView.setExitToWidth((int) Math.sqrt(
                        (-size[0] * -size[0]) + (-size[1] * -size[1])));
            }
            if (page == 0) {
                bubbleView.setEntryProgress(value);
            } else {
                bubbleView.setExitProgress(value);
            }
        }
    }

    /**
     * Gets the string resource ids for given onboard pages.
     * @param page The page requested
     * @return [title,text] resource ids
     */
    private static int[] getPageStringIds(int page) {
        // Only pages 1 and 2 have a title and text; every other page, including 0 and the page 3
        // asked for as page + 1, gets the nullstr resource.
        switch (page) {
            case 1:
                return new int[]{R.string.onboarding_title_1, R.string.onboarding_text_1};
            case 2:
                return new int[]{R.string.onboarding_title_2, R.string.onboarding_text_2};
        }
        return new int[]{R.string.nullstr, R.string.nullstr};
    }

    /**
     * Update the page slide transition for xml onboard pages.
     * @param page The current page
     * @param value Transition offset value
     */
    private void updatePageTransition(int page, float value) {
        // get our views
        final boolean firstPageShown = page % 2 != 0;
        // The two text groups swap roles on each page: on odd pages group 2 leaves and group 1
        // arrives, on even pages the reverse, so the group that just arrived becomes the leaving
        // one on the next page.
        final RelativeLayout layoutReleasing = (RelativeLayout)
                findViewById(firstPageShown ? R.id.onboarding_text_group_2 :
                        R.id.onboarding_text_group_1);
        final RelativeLayout layoutAwaiting = (RelativeLayout)
                findViewById(firstPageShown ? R.id.onboarding_text_group_1 :
                        R.id.onboarding_text_group_2);
        final RobotoText titleReleasing = (RobotoText) findViewById(firstPageShown ?
                R.id.onboarding_text_group_2_title :
                R.id.onboarding_text_group_1_title);
        final RobotoText titleAwaiting = (RobotoText) findViewById(firstPageShown ?
                R.id.onboarding_text_group_1_title :
                R.id.onboarding_text_group_2_title);
        final RobotoText textReleasing = (RobotoText) findViewById(firstPageShown ?
                R.id.onboarding_text_group_2_text :
                R.id.onboarding_text_group_1_text);
        final RobotoText textAwaiting = (RobotoText) findViewById(firstPageShown ?
                R.id.onboarding_text_group_1_text :
                R.id.onboarding_text_group_2_text);
        // update views as needed (before transition animation starts)
        final Resources res = getResources();
        final int[] ids = getPageStringIds(page);
        final int[] nextIds = getPageStringIds(page + 1);
        // Texts are set once per page change, not on every scroll frame. E.g. on page 1, group 2
        // gets the page 1 strings and group 1 the page 2 strings.
        if (page != currentPage) {
            titleReleasing.setText(ids[0]);
            textReleasing.setText(ids[1]);
            titleAwaiting.setText(nextIds[0]);
            textAwaiting.setText(nextIds[1]);
            currentPage = page;
        }
        // Filled lazily: a 120 dp drop for the leaving text and a full screen width for the
        // arriving text.
        if (textSlideHeight == 0) {
            // in case we don't have these values yet
            textSlideHeight = ScreenUtils.dpToPx(res, 120);
            textSlideWidth = ScreenUtils.getScreenSize(this)[0];
        }
        // make sure we only get values between 0-1
        float animOutValue = value < 0.7f ? value / 0.7f : 1;
        // The leaving text finishes over the first 70 percent of the scroll (value 0.35 gives 0.5)
        // and the arriving text starts at 30 percent (value 0.65 gives 0.5), so the two overlap
        // between 0.3 and 0.7; both values stay within 0 to 1.
        float animInValue = value > 0.3f ? (value - 0.3f) / 0.7f : 0;
        // visibility toggles
        if (value == 0) {
            // reset view properties
            layoutReleasing.setTranslationY(0);
            // At rest the leaving group sits in place and the arriving group waits one screen
            // width to the right, fully opaque.
            layoutReleasing.setTranslationX(0);
            layoutAwaiting.setTranslationX(textSlideWidth);
            layoutAwaiting.setTranslationY(0);
            layoutAwaiting.setAlpha(1f);
        } else {
            // On page 0 the leaving group holds the empty nullstr texts, so it is hidden.
            layoutReleasing.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
            layoutAwaiting.setVisibility(View.VISIBLE);
            // fade out the releasing text
            layoutReleasing.setTranslationX(0);
            // The leaving group drops by up to 120 dp while it fades; the arriving group slides in
            // from the right edge to its resting spot.
            layoutReleasing.setTranslationY(textSlideHeight * animOutValue);
            layoutReleasing.setAlpha(1f - animOutValue);
            // slide in the awaiting text
            layoutAwaiting.setTranslationX((1f - animInValue) * textSlideWidth);
        }
    }

    // ----- youtube authentication -----

    private String accountEmail;

    /**
     * Uses the saved account if there is one; otherwise opens the account picker limited to Google
     * accounts, whose result returns under request code 123. The fourth picker argument, always
     * prompt, is true only when nothing was saved (null), not for an empty saved value.
     */
    private void startGoogleAccountFlow() {
        String email = loadAccountEmail();
        if (email == null || email.length() <= 0) {
            final Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(
                    null, null, googleAccountTypes, email == null, null, null, null, null);
            startActivityForResult(chooseAccountIntent, 123);
        } else {
            startYoutubeLogin(email);
        }
    }

    /**
     * Load the google account email.
     * @return The stored google account email
     */
    private String loadAccountEmail() {
        // Cached in accountEmail; a null or empty cache rereads the setting on each call, and the
        // result may still be null.
        if (accountEmail == null || accountEmail.length() == 0) {
            SettingsStore prefs = new SettingsStore(this);
            accountEmail = prefs.getString("google_account_email", null);
        }
        return accountEmail;
    }

    /**
     * Saves the given email as the google account email.
     * @param email The email of the selected google account
     */
    private void saveAccountEmail(String email) {
        accountEmail = email;
        final SettingsStore prefs = new SettingsStore(this);
        // Null or empty clears the stored key instead of saving an empty value.
        if (accountEmail != null && accountEmail.length() > 0) {
            prefs.putString("google_account_email", accountEmail);
        } else {
            prefs.remove("google_account_email");
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes must match those passed to startActivityForResult: 123 from the YouTube
        // picker and auth recovery, 1825 from the Drive account picker, 51032 from Drive consent.
        // Results other than OK do nothing.
        switch (requestCode) {
            case 123:
                // youtube account selection
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen account name, an email, under
                    // KEY_ACCOUNT_NAME; it is saved before login starts.
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    saveAccountEmail(email);
                    startYoutubeLogin(email);
                }
                break;
            case 1825:
                // google drive authentication
                if (resultCode == Activity.RESULT_OK) {
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    saveAccountEmail(email);
                    startDriveAccess(email);
                }
                break;
            // After the user grants Drive access, the file load is retried with the existing Drive
            // client.
            case 51032:
                // google drive oauth request result
                if (resultCode == Activity.RESULT_OK) {
                    // continue loading page
                    loadDriveFiles();
                }
                break;
        }
    }

    /**
     * Start the youtube login with the given email.
     * @param email The email to use
     */
    private void startYoutubeLogin(String email) {
        // Null or empty emails are ignored. The field is set here because onYoutubeTokenReady
        // later reads it as the account name.
        if (email != null && email.length() > 0) {
            accountEmail = email;
            // Fetching the token blocks, so it runs on a new single-thread executor; results come
            // back through handler.
            Executors.newSingleThreadExecutor().execute(new TokenFetchTask(this, email));
        }
    }

    /**
     * Load the user's profile information with the given access token and store it.
     * @param app The application object
     * @param token The access token
     */
    private static void loadYoutubeProfile(ExtendedApp app, String token) {
        // Called from TokenFetchTask on its background thread; fetches the signed-in profile with
        // the token and stores the parsed channel info on the app.
        final YouTubeParser.ApiRequest request = new YouTubeParser.ApiRequest();
        final YouTubeParser.ApiRequest result = YouTubeParser.fetchAuthorizedRequest(
                app.getHttpClient(),
                "https://www.googleapis.com/plus/v1/people/me",
                request,
                token, true);
        if (result != null && result.resultSet != null) {
            final YouTubeParser.ChannelInfo info = YouTubeParser.parseChannelInfo(result.resultSet);
            if (info != null) {
                // The parsed info replaces the old one but keeps the previous title, or null if
                // there was none.
                info.title = app.getChannelInfo() != null ? app.getChannelInfo().title : null;
                app.setChannelInfo(info);
            }
        }
    }

    /**
     * Created while the activity is built on the main thread, so runnables that background tasks
     * post here run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Fetch an authorization token from google.
     */
    private final class TokenFetchTask implements Runnable {

        private final Context context;
        private final String accountName;

        /**
         * Create a new token fetch task, that fetches a login token for youtube data
         * @param context Context to use
         * @param accountName The account to login
         */
        TokenFetchTask(Context context, String accountName) {
            this.context = context;
            this.accountName = accountName;
        }

        @Override
        public void run() {
            // These flags record which recovery to post after the try block; playServicesException
            // is only set together with recoverableException.
            boolean recoverableException = false;
            boolean playServicesException = false;
            UserRecoverableAuthException authException = null;
            try {
                // Blocking token request for YouTube and profile scopes; GoogleAuthUtil does not
                // allow this call on the main thread.
                final String token = GoogleAuthUtil.getToken(
                        context,
                        accountName,
                        "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login"
                );
                // The profile is loaded on this thread before the token is handed over, so the app
                // data is in place when the accounts page refreshes. A null token is still posted,
                // and onYoutubeTokenReady ignores it.
                if (token != null && token.length() > 0) {
                    loadYoutubeProfile((ExtendedApp) context.getApplicationContext(), token);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onYoutubeTokenReady(token);
                    }
                });
            } catch (GooglePlayServicesAvailabilityException e) {
                // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so
                // it has to be caught first to be told apart.
                recoverableException = true;
                playServicesException = true;
            } catch (UserRecoverableAuthException e) {
                // The exception is kept so its consent screen can be launched on the main thread.
                recoverableException = true;
                authException = e;
            } catch (Exception e) {
                // no exception to recover from
            }
            // Any other failure posts nothing, so the login just stops. Recovery UI is always
            // started on the main thread through handler.
            if (recoverableException) {
                final boolean checkPlayServices = playServicesException;
                final UserRecoverableAuthException oAuthException = authException;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (checkPlayServices) {
                            showPlayServicesError();
                        } else {
                            // The consent screen uses request code 123, so an OK result is handled
                            // like an account pick and login starts again with the returned
                            // account name.
                            resolveAuthIntent(oAuthException);
                        }
                    }
                });
            }
        }
    }

    /**
     * Let the user know that Google Play Services needs to be installed/updated.
     */
    private void showPlayServicesError() {
        Toaster.iconToast(this, "Google Play services out of date", R.drawable.vector_notice);
    }

    /**
     * Send the user off to resolve the auth exception.
     * @param e The auth exception.
     */
    private void resolveAuthIntent(UserRecoverableAuthException e) {
        if (e != null) {
            startActivityForResult(e.getIntent(), 123);
        }
    }

    /**
     * Called when the user's google access token is done loading.
     * @param token The access token
     */
    private void onYoutubeTokenReady(String token) {
        // A null token, from a failed fetch, leaves all state unchanged.
        if (token != null) {
            final ExtendedApp app = (ExtendedApp) getApplicationContext();
            final SettingsStore store = new SettingsStore(this);
            // update the internal tracking for youtube login
            store.putBoolean("youtube_indicate_has_logged_in", true);
            // accountEmail was set by startYoutubeLogin before the fetch began; the logged-in
            // flag, account name and token are all stored before the accounts page refreshes.
            app.setYoutubeAccountName(accountEmail);
            app.onYoutubeLogin();
            app.setYoutubeAccessToken(token);
            refreshPager();
        }
    }

    /**
     * Limits both account pickers to Google accounts.
     */
    private final String[] googleAccountTypes = new String[]{
            "com.google"
    };

    // ----- vimeo authentication -----

    private AuthorizationUIController authController;
    /**
     * Receives the Vimeo OAuth result; any exception from getResult is ignored, leaving the state
     * unchanged.
     */
    private final OAuthManager.OAuthCallback<Credential> oauthCallback =
            new OAuthManager.OAuthCallback<Credential>() {
                @Override
                public void run(OAuthManager.OAuthFuture<Credential> future) {
                    try {
                        final Credential credential = future.getResult();
                        onVimeoCredential(credential);
                    } catch (Exception e){

                    }
                }
            };

    /**
     * Start the vimeo login flow.
     */
    private void startVimeoLogin() {
        // set up the authorization ui controller
        authController = new OAuthDialogController(
                getSupportFragmentManager(), R.id.onboarding_vimeo_oauth);
        // set up for oauth using the controller
        final OAuthManager oauthManager = new OAuthManager(
                VimeoJsonParser.createAuthorizationFlow(this),
                authController
        );
        // The login dialog is shown in the onboarding_vimeo_oauth container and the callback is
        // delivered through handler; authController stays set until a credential arrives or back
        // is pressed.
        oauthManager.authorizeExplicitly("userID", oauthCallback, handler);
    }

    /**
     * ThumbLoader calls this with the signed-in user once the profile has loaded.
     */
    private final ThumbLoader.ThumbCallback vimeoAuthListener =
            new ThumbLoader.ThumbCallback() {
                @Override
                public void onLoaded(com.brivevio.caster.settings.SettingsStore store, VimeoJsonParser.BrandedUser user) {
                    // keep the signed-in user for the accounts page, then force refresh
                    ((ExtendedApp) getApplicationContext()).setProfileUser(user);
                    refreshPager();
                }
            };

    /**
     * Null credentials are ignored. Otherwise the login flag and token are stored, ThumbLoader
     * loads the user profile in the background and reports through vimeoAuthListener, and the
     * login dialog is closed.
     */
    private void onVimeoCredential(Credential credential) {
        if (credential != null) {
            final SettingsStore settingsStore = new SettingsStore(this);
            final ExtendedApp app = (ExtendedApp) getApplicationContext();
            settingsStore.putBoolean("vimeo_indicate_has_logged_in", true);
            app.onVimeoLoggedIn();
            app.setVimeoToken(credential.getAccessToken());
            com.brivevio.caster.settings.SettingsStore oldStore = app.getVimeoStore();
            final ThumbLoader thumbLoader = new ThumbLoader(
                    oldStore, this, handler, vimeoAuthListener);
            Executors.newSingleThreadExecutor().execute(thumbLoader);
            if (authController != null) {
                try {
                    authController.stop();
                } catch (Exception e) {
                    // not an issue. ignore.
                }
                authController = null;
            }
        }
    }

    // ----- oneDrive + dropbox authentication -----

    /**
     * Kick off the dropbox login process.
     */
    private void startDropboxLogin() {
        // Opens the Dropbox auth screen; the token it yields is read back in onResume, not through
        // a callback here.
        Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Start the oauth login process for maintaining OneDrive authorization.
     */
    private void startCloudAuthLogin() {
        // The authenticator supplies the scopes from CloudBrowserActivity and this client id for
        // the OneDrive sign-in.
        com.onedrive.sdk.core.IClientConfig config = com.onedrive.sdk.core.DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String[] getScopes() {
                return CloudBrowserActivity.oneDriveScopes;
            }

            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }
        });
        // Runs the OneDrive sign-in and reports to dropboxCallback.
        new OneDriveClient.Builder()
                .fromConfig(config)
                .loginAndBuildClient(this, dropboxCallback);
    }

    /**
     * Cloud account login callback
     */
    private final ICallback<IOneDriveClient> dropboxCallback = new ICallback<IOneDriveClient>() {
        // On success the app keeps the signed-in client and flag, and the accounts page refreshes;
        // failure changes nothing.
        @Override
        public void success(IOneDriveClient authResult) {
            final ExtendedApp app = (ExtendedApp) getApplicationContext();
            app.setOneDriveSignedIn(true);
            app.setRequestState(authResult);
            refreshPager();
        }

        @Override
        public void failure(com.onedrive.sdk.core.ClientException apiError) {

        }
    };

    // ----- google drive auth -----

    private boolean permissionRequested = false;
    /**
     * Drive client for the chosen account, kept both here and on the app so loadDriveFiles can
     * reuse either.
     */
    private Drive driveService;

    /**
     * Request the accounts permission, then pick a google account for google drive.
     */
    private void requestAccountPermission() {
        // Runs at most once per activity instance: after the first call, selecting this service
        // again does nothing.
        if (!permissionRequested) {
            permissionRequested = true;
            // From API 23 the accounts permission is asked for at runtime and the flow continues
            // in onRequestPermissionsResult under 2065; older versions go straight to the account
            // picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        2065);
            } else {
                pickGoogleAccount();
            }
        }
    }

    /**
     * Pick a google account.
     */
    private void pickGoogleAccount() {
        // Same as startGoogleAccountFlow but for Drive: a saved account is used directly,
        // otherwise the picker result returns under 1825.
        String email = loadAccountEmail();
        if (email == null || email.length() <= 0) {
            final Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(
                    null, null, googleAccountTypes, email == null, null, null, null, null);
            startActivityForResult(chooseAccountIntent, 1825);
        } else {
            startDriveAccess(email);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Results are acted on only for API 23 and up, the only versions that send these requests
        // here. A denial or an empty result array does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 2065: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickGoogleAccount();
                    }
                } break;
                // Storage access was granted from the permissions page, so that page rechecks and
                // shows the new state.
                case 3066: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyLoginPageShown();
                        }
                    }
                } break;
            }
        }
    }

    private final DriveFilesLoader.DriveAuthListener driveAuthListener =
            new DriveFilesLoader.DriveAuthListener() {
                @Override
                public void onAuthError(UserRecoverableAuthIOException authRequest) {
                    // Drive needs user consent; an OK result under 51032 retries loadDriveFiles.
                    startActivityForResult(authRequest.getIntent(), 51032);
                }
            };
    private final DriveFilesLoader.DriveFilesListener driveFilesListener =
            new DriveFilesLoader.DriveFilesListener() {
                @Override
                public void onRootFilesLoaded(FileList result) {
                    // The file lists are not used here; either load only refreshes the accounts
                    // page.
                    refreshPager();
                }

                @Override
                public void onFolderFilesLoaded(FileList result, boolean append) {
                    refreshPager();
                }
            };

    /**
     * Set up the google drive service for the given account.
     * @param email The google account email
     */
    private void startDriveAccess(String email) {
        // The credential is limited to read-only Drive access for the given account.
        ExtendedApp app = (ExtendedApp) getApplicationContext();
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                        this,
                        java.util.Collections.singletonList("https://www.googleapis.com/auth/drive.readonly"));
        credential.setSelectedAccountName(email);
        // initialize the drive service
        driveService = new Drive.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential).setApplicationName("Caster").build();
        // The client and account are stored on the app before loading, so loadDriveFiles can fall
        // back to the app's client later.
        app.setDriveService(driveService);
        app.setGoogleAccount(email);
        loadDriveFiles();
    }

    /**
     * Load drive files from google drive.
     */
    private void loadDriveFiles() {
        ExtendedApp app = (ExtendedApp) getApplicationContext();
        // Prefers this activity's client, then the app's stored one; with neither, nothing loads.
        if (driveService == null) {
            // load in existing drive service if we have one
            final Drive existingDrive = app.getDriveService();
            if (existingDrive != null) {
                driveService = existingDrive;
            }
        }
        if (driveService != null) {
            // The new Handler is made here on the main thread and delivers the loader's callbacks
            // there; root mode is set before the loader starts on its background thread.
            final DriveFilesLoader driveLoader =
                    new DriveFilesLoader(new Handler(), driveService, driveAuthListener, driveFilesListener);
            driveLoader.setRootMode();
            Executors.newSingleThreadExecutor().execute(driveLoader);
        }
    }

    // ----- ui/pager management -----

    private class OnboardingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Caches the five page fragments by index so scroll and refresh calls can reach them; each
         * slot stays null until getItem creates that page.
         */
        private final ArrayList<OnboardFragment> pages = new ArrayList<>();

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
            // Filled with nulls so set(index) works for every page, whatever order the pages are
            // created in.
            pages.add(null);
            pages.add(null);
            pages.add(null);
            pages.add(null);
            pages.add(null);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
         * position yet; each page created here is cached in pages.
         */
        @Override
        public Fragment getItem(int position) {
            OnboardFragment frag;
            switch (position) {
                case 0:
                    frag = pages.get(0);
                    if (frag == null) {
                        frag = new OnboardIntroFragment();
                        pages.set(0, frag);
                    }
                    // Pages 0 and 4 get pageListener again on each call.
                    frag.setListener(pageListener);
                    break;
                case 1:
                    frag = pages.get(1);
                    if (frag == null) {
                        frag = new OnboardInfoFragment();
                        pages.set(1, frag);
                    }
                    break;
                case 2:
                    frag = pages.get(2);
                    if (frag == null) {
                        frag = new OnboardSetupFragment();
                        pages.set(2, frag);
                    }
                    break;
                case 3:
                    frag = pages.get(3);
                    if (frag == null) {
                        // Only the permissions page gets permissionListener, and only when it is
                        // created.
                        frag = new OnboardPermissionsFragment();
                        ((OnboardPermissionsFragment) frag).setListener(permissionListener);
                        pages.set(3, frag);
                    }
                    break;
                case 4:
                    frag = pages.get(4);
                    if (frag == null) {
                        frag = new OnboardAccountsFragment();
                        pages.set(4, frag);
                    }
                    frag.setListener(pageListener);
                    break;
                default:
                    // Positions outside 0 to 4 give no fragment; getCount keeps the pager within
                    // that range.
                    return null;
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 5;
        }

        public void updatePageOffset(int i, float progress, int offset) {
            // Skips out-of-range indexes, such as -1 from page 0 at rest, and pages not created
            // yet.
            if (i >= 0 && i < pages.size() && pages.get(i) != null) {
                pages.get(i).transformPage(progress, offset);
            }
        }

        void notifyPageShown() {
            // The instanceof check also rules out a null slot when the accounts page has not been
            // created.
            final OnboardFragment frag = pages.get(4);
            if (frag instanceof OnboardAccountsFragment) {
                ((OnboardAccountsFragment) frag).refresh();
            }
        }

        void notifyLoginPageShown() {
            // The instanceof check also rules out a null slot when the permissions page has not
            // been created.
            OnboardFragment frag = pages.get(3);
            if (frag instanceof OnboardPermissionsFragment) {
                ((OnboardPermissionsFragment) frag).updatePermissionState();
            }
        }
    }

}
