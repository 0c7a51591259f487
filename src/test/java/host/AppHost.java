/*
 * Boots the app in Robolectric and lets tests or a command line call its native modules. launch
 * resolves the launcher activity from the manifest's MAIN/LAUNCHER entry. start clicks the gate's
 * accept button unless the gate already finished, then builds whatever activity the gate started.
 * call hands a method to the app's ReactInstanceManager and pumps HostServices and the main looper
 * until the answer settles, and run strings these steps together from system properties and prints
 * what the screens show.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host here, in the JS app's place: it starts the app as a user would (the launcher activity,
 * accept, the React activity) and calls a module's method as JS would. Run by the README's host command;
 * tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** Starts the launcher activity, shown with its texts when show is set. */
    public static ActivityController<? extends Activity> launch(boolean show) throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Services the app binds are created and bound as the system would (HostServices).
        System.setProperty("robolectric.bindRealServices", "true");
        // Where the installer puts the app's native libraries: here the build's native stand-ins.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity found is used; with none declared, get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        ActivityController<? extends Activity> gate = Robolectric.buildActivity(type, main).setup();
        if (show) {
            System.out.println("Launcher: " + type.getName());
            printTexts(gate.get().getWindow().getDecorView());
        }
        return gate;
    }

    /** Follows the activity the given one started, as the system would. */
    public static ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
        // The intent is taken off the shadow's list of started activities, so each one is followed
        // once; from must have started one, or next is null.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Starts the app through the gate (accepting it when it shows) up to the React activity. */
    public static Activity start(boolean show) throws ClassNotFoundException {
        Activity gate = launch(show).get();
        // A gate still open is accepted through its button; one that finished during setup is not
        // clicked, and both paths follow the activity it started.
        if (!gate.isFinishing()) {
            gate.findViewById(com.elnonix.pro.app.R.id.acceptButton).performClick();
        }
        Activity main = follow(gate).get();
        shadowOf(Looper.getMainLooper()).idle();
        if (show) {
            System.out.println("Started: " + main.getClass().getName());
        }
        return main;
    }

    public static ReactInstanceManager host() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Calls a module's method with JSON arguments and waits for its answer, running the main looper. */
    public static ReactInstanceManager.Call call(String module, String method, String jsonArgs) throws Exception {
        ReactInstanceManager.Call call = host().call(module, method, jsonArgs);
        // The limit comes from the wait system property in milliseconds, 20 s by default; when it
        // runs out, the call is returned as it stands, unsettled.
        long end = System.currentTimeMillis() + Long.getLong("wait", 20000);
        while (!call.isSettled() && System.currentTimeMillis() < end) {
            // Each round starts any service the call asked for before the looper runs, so a method
            // waiting on a service can settle.
            HostServices.deliver();
            // The main looper's clock goes on with the real one, for what is posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            // At 5 ms a round, the default 20 s wait allows at most about 4000 rounds, and the
            // sleep gives background threads time to answer.
            Thread.sleep(5);
        }
        // A last idle runs what the call's answer posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /**
     * Prints, depth first, every visible TextView (buttons included, as they are TextViews) and
     * each WebView's last URL and settings; visibility is checked on the view alone, so a visible
     * text inside a hidden parent still prints.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            System.out.println("  [WebView " + shadowOf(web).getLastLoadedUrl() + ", JavaScript " + web.getSettings().getJavaScriptEnabled()
                    + ", user agent " + web.getSettings().getUserAgentString() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** -Dcall="Module method [json args]", several joined by ";;". */
    @Test
    public void run() throws Exception {
        start(true);
        for (ReactPackage reactPackage : host().getPackages()) {
            System.out.println("Package: " + reactPackage.getClass().getName());
        }
        for (NativeModule module : host().getModules()) {
            System.out.println("Module: " + module.getClass().getSimpleName() + " (JS " + module.getName() + ")");
        }
        if (Boolean.getBoolean("vpnConsent")) {
            // The user granted the VPN consent dialog before: VpnService.prepare answers null.
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        }
        String calls = System.getProperty("call", "");
        for (String line : calls.split(";;")) {
            // Each trimmed entry splits on whitespace into at most three parts, so the JSON keeps
            // its spaces: ZenreMexModule log ["info", "hi"] gives the module, the method and the
            // array text; entries of one word or none, including an empty property, are skipped,
            // and two words call with [].
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length >= 2) {
                System.out.println(parts[0] + "." + parts[1] + " -> " + call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]"));
                // The pages services show, as they stand after the call.
                for (Activity page : HostServices.shown()) {
                    System.out.println("Shown: " + page.getClass().getName());
                    printTexts(page.getWindow().getDecorView());
                }
            }
        }
    }
}
