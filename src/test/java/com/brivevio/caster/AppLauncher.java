package com.brivevio.caster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Looper;
import android.view.View;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app under Robolectric as a phone would. The application (ExtendedApp) is created and
 * its onCreate called, SplashActivity is launched with the launcher intent, and each startActivity is followed to the
 * next screen while the main looper runs. A picture of each screen goes to target/screens/ and its class is printed.
 * With -Dcaster.data=DIR the app's data (preferences, databases, files) is kept there between runs, as a phone keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /** Where the app's data outlives a run: -Dcaster.data=DIR (the start command); unset, every run is a first one. */
    static final String DATA_DIR = System.getProperty("caster.data");
    static final File SCREENS = new File("target/screens");

    /**
     * ExtendedApp on a phone: its data, where kept, is restored before it starts, and the phone's store app answers
     * the billing bind (through the billing stand-in, which answers unpaid).
     */
    public static class PhoneApp extends ExtendedApp {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            if (DATA_DIR != null) copyTree(new File(DATA_DIR), base.getDataDir());
            Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                    new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
        }
    }

    @Test
    public void start() throws Exception {
        for (Activity activity : launch(8, true)) {
            System.out.println("screen: " + activity.getClass().getName());
        }
    }

    /** Launches the app from its launcher intent and follows at most maxScreens screens; keepData saves the app's data. */
    public static List<Activity> launch(int maxScreens, boolean keepData) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        SCREENS.mkdirs();
        // the person holding the phone allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        List<Activity> shown = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        while (intent != null && shown.size() < maxScreens) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activityClass(intent), intent).setup();
            runLooper();
            Activity activity = controller.get();
            shown.add(activity);
            savePicture(activity, shown.size());
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // an implicit intent opens another app, not a screen of this one
                System.out.println("leaves the app: " + next);
                next = null;
            }
            intent = next;
        }
        if (keepData && DATA_DIR != null) copyTree(app.getDataDir(), new File(DATA_DIR));
        return shown;
    }

    static void runLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void savePicture(Activity activity, int index) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, index + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void copyTree(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) return;
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
            } else {
                try {
                    Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
