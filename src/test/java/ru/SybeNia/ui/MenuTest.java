/*
 * Tests of the main options menu. Backup copies the GSM.db database to external storage and
 * reports the outcome in a toast, About starts an activity that shows HTML text, and Exit finishes
 * the activity. The backup test runs three cases in order on one activity: storage unmounted,
 * storage mounted, and storage mounted with the target path blocked by a directory.
 */
package ru.SybeNia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.SybeNia.AppTest;
import ru.SybeNia.R;
import ru.SybeNia.Start;

public class MenuTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupCopiesTheDatabaseOnlyToMountedStorage() throws Exception {
        StartActivity main = Start.launch().start;
        // With storage unmounted, the toast is error_backup followed by one space and no detail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(main).clickMenuItem(R.id.mn_backup);
        assertEquals(app.getString(R.string.error_backup) + " ", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(main).clickMenuItem(R.id.mn_backup);
        assertEquals(app.getString(R.string.successful_backup), ShadowToast.getTextOfLatestToast());
        // The copy lands under Android/data/ru.SybeNia/databases on external storage and must
        // match the app's database byte for byte.
        File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/ru.SybeNia/databases/GSM.db");
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("GSM.db").toPath()), Files.readAllBytes(copy.toPath()));

        // Replacing the copied file with a directory of the same name makes the next copy fail.
        // The toast then holds the error followed by a path starting with "/".
        assertTrue(copy.delete() && copy.mkdir());
        shadowOf(main).clickMenuItem(R.id.mn_backup);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_backup) + " /"));
    }

    @Test
    public void aboutShowsItsTextAndClosesAndExitFinishes() {
        StartActivity main = Start.launch().start;
        shadowOf(main).clickMenuItem(R.id.mn_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The shadow only records the About intent without starting the activity, so the activity
        // is built separately to check its text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(Html.fromHtml(app.getString(R.string.about_html)).toString(),
                ((TextView) about.findViewById(R.id.text)).getText().toString());
        // Its button closes About, and the Exit menu item finishes the main activity.
        about.findViewById(R.id.button).performClick();
        assertTrue(about.isFinishing());
        shadowOf(main).clickMenuItem(R.id.mn_exit);
        assertTrue(main.isFinishing());
    }
}
