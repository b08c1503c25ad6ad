/*
 * Unlike a phone, the run lasts twenty steps of one simulated second each, any open permission
 * request is granted at the start of each step, and the screen is drawn 1080 pixels wide whatever
 * the device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone that hosts the app: Robolectric plays Android's part. It starts the manifest's launcher
 * activity as a launcher would, lets the user grant (or deny) what the app asks, keeps the phone's calendar and
 * contacts, follows the screens the app opens, then prints the screen it reaches and writes a screenshot of it to
 * target/screen.png. The host's part, no more.
 */
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            playsMedia();
            asksPermissions();
            runsServices(app);
            keepsCalendarAndContacts();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
            launch.setClassName(app, launchers.get(0).activityInfo.name);
            Activity screen = run(app, launch);
            for (int step = 0; step < 20; step++) {
                grantAsked(app);
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                Intent next = shadowOf(app).getNextStartedActivity();
                // The app's started activities are checked before the current screen's. Only an
                // intent that names a component is followed, so implicit intents never open a
                // screen here, unlike on a phone.
                if (next == null) {
                    next = shadowOf(screen).getNextStartedActivity();
                }
                if (next != null && next.getComponent() != null) {
                    screen = run(app, next);
                }
            }
            View root = screen.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
            printTexts(root, "  ");
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog open:");
                root = dialog.getWindow().getDecorView();
                printTexts(root, "  ");
            }
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static Activity run(Application app, Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        }

        /** The phone's media player takes every sound the app gives it. */
        public static void playsMedia() {
            // Each sound reports a length of 500 ms and is ready at once, whatever its source
            // holds.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        }

        /** Android starts the app's own services when they are bound. */
        public static void runsServices(Application app) throws Exception {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                // Only services whose class names begin with the package name are created and
                // given a binder here.
                if (!info.name.startsWith(app.getPackageName())) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent().setClassName(app, info.name);
                IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }

        /** The phone's calendar and contacts providers. */
        public static void keepsCalendarAndContacts() {
            Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.calendar");
            Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.contacts");
        }

        private static Activity asking;
        private static String[] asked;
        private static int askedCode;

        /**
         * Android's permission dialog: it shows one request at a time and cancels those made while one is open
         * (empty results, as Activity.requestPermissions does).
         */
        public static void asksPermissions() {
            ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
                @Override
                public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                    if (asking != null) {
                        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
                    } else {
                        asking = activity;
                        asked = permissions;
                        askedCode = requestCode;
                    }
                    return true;
                }

                @Override
                public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    return false;
                }
            });
        }

        /** The user grants every permission of the open request. */
        public static void grantAsked(Application app) {
            if (asking == null) {
                return;
            }
            shadowOf(app).grantPermissions(asked);
            answerAsked(PackageManager.PERMISSION_GRANTED);
        }

        /** The user denies every permission of the open request. */
        public static void denyAsked() {
            answerAsked(PackageManager.PERMISSION_DENIED);
        }

        private static void answerAsked(int answer) {
            Activity activity = asking;
            asking = null;
            int[] answers = new int[asked.length];
            Arrays.fill(answers, answer);
            activity.onRequestPermissionsResult(askedCode, asked, answers);
        }

        private static Bitmap draw(View root) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            return bitmap;
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
