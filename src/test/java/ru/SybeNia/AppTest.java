/*
 * Base class for the Robolectric tests. Before each test, it writes known values into the static
 * fields of CallListService, StartActivity, SybeNiaApp and UssdSession, and turns off
 * RefreshOnBoot in the app's preferences.
 */
package ru.SybeNia;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.SybeNia.services.CallListService;
import ru.SybeNia.ui.StartActivity;

/**
 * Base of the tests: Robolectric keeps the app's static fields from test to test, as a phone
 * keeps them while the process lives, so each test starts them as a new process would. The
 * on-boot refresh is off unless a test turns it on, since it dials from a thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        setStaticField(CallListService.class, "lastBalance", -9999.0);
        setStaticField(CallListService.class, "ussdErrorCount", 0);
        // ConnectionState is not public, so its constant is fetched by class name through
        // reflection.
        setStaticField(CallListService.class, "connectionState",
                ReflectionHelpers.getStaticField(Class.forName("ru.SybeNia.services.ConnectionState"), "UNKNOWN"));
        setStaticField(StartActivity.class, "ussdResult", "");
        setStaticField(SybeNiaApp.class, "ussdActive", false);
        setStaticField(SybeNiaApp.class, "operatorIcon", "");
        setStaticField(UssdSession.class, "remainingCount", 1);
        UssdSession.reset();
        // commit writes synchronously, so the setting holds before the test body starts.
        prefs().edit().putBoolean("RefreshOnBoot", false).commit();
    }

    protected static android.content.SharedPreferences prefs() {
        // The file name must match the one the app reads, or the settings the tests store would go
        // unseen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sybenia_res_prefs", Context.MODE_PRIVATE);
    }
}
