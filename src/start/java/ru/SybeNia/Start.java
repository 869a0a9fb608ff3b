/*
 * Robolectric entry point that stands up the main screen in-process. bindCallListService registers
 * the real service's binder as the answer to a bind. launch drives StartActivity and its Calls
 * child through their lifecycles in the order a device would. The test then prints the screen's
 * texts and saves a PNG snapshot when native graphics allow it.
 */
package ru.SybeNia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.SybeNia.services.CallListService;
import ru.SybeNia.ui.CallsActivity;
import ru.SybeNia.ui.StartActivity;

/**
 * The start: Robolectric plays Android and this class does the system's part only. It creates
 * CallListService and hands its binder to bindService, launches StartActivity and, as
 * LocalActivityManager would, its Calls tab, then prints what the main screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The main screen and its Calls tab, as the system starts them. */
    public static final class MainScreen {
        public StartActivity start;
        public CallsActivity calls;
        public CallListService service;
    }

    /** Creates CallListService and makes it the answer to a bind by its action. */
    public static CallListService bindCallListService() {
        Intent intent = new Intent("ru.SybeNia.services.CallListService");
        // Only create runs, not start; onBind is then called by hand, as the system would call it
        // on the first bind.
        CallListService service = Robolectric.buildService(CallListService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // The shadow application hands this binder to any bindService matching the intent, and
        // this happens before any activity is built, so the activities' binds find it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(service, CallListService.class), binder);
        return service;
    }

    /** Launches StartActivity with its Calls tab, both bound to a new CallListService. */
    public static MainScreen launch() {
        MainScreen screen = new MainScreen();
        screen.service = bindCallListService();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).create();
        ActivityController<CallsActivity> calls = Robolectric.buildActivity(CallsActivity.class);
        // The parent is set before create, so CallsActivity already has StartActivity as getParent
        // during onCreate, as under LocalActivityManager.
        shadowOf(calls.get()).setParent(start.get());
        calls.create();
        // visible attaches the window, which the screenshot needs for a laid-out decor view.
        start.start().postCreate(null).resume().visible();
        calls.start().resume();
        // Runs the tasks posted to the main looper, such as service connection callbacks, so the
        // prints below read settled views.
        shadowOf(Looper.getMainLooper()).idle();
        screen.start = start.get();
        screen.calls = calls.get();
        return screen;
    }

    @Test
    public void start() throws Exception {
        MainScreen screen = launch();
        StartActivity activity = screen.start;
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        System.out.println(((TextView) activity.findViewById(R.id.ussd_result)).getText());
        System.out.println("[" + ((Button) activity.findViewById(R.id.button)).getText() + "]");
        for (String tag : new String[] { "calls", "settings" })
            System.out.println("tab: " + shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel());
        System.out.println("calls tab rows: " + screen.calls.getListAdapter().getCount());
        try {
            View root = activity.getWindow().getDecorView();
            // A decor view with zero width or height makes createBitmap throw, and the catch
            // reports that like a missing graphics library.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target directory must exist
            // there.
            FileOutputStream out = new FileOutputStream("target/start.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: target/start.png");
        } catch (Throwable e) {
            System.out.println("no screenshot on this machine: " + e);
        }
    }
}
