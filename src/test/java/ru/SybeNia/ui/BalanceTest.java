/*
 * Tests the main screen's balance refresh, from the button press to the dialog that records a
 * balance change. refresh presses the button, checks that an ACTION_CALL to *102# was started, and
 * answers through the bound USSD binder, expecting the text to be hidden. confirmChange optionally
 * picks an item in balanceDialog, presses its positive button and returns the list's first item.
 * Each test launches Start afresh, binding the USSD service first wherever a dial is expected.
 */
package ru.SybeNia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.telephony.IExtendedNetworkService;
import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;
import ru.SybeNia.Phone;
import ru.SybeNia.R;
import ru.SybeNia.Start;
import ru.SybeNia.calls.CallCache;

public class BalanceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Start.MainScreen screen;

    private void refresh(IExtendedNetworkService ussd, String answer) {
        screen.start.findViewById(R.id.button).performClick();
        Phone.idle();
        // getNextStartedActivity also removes the intent from the shadow's queue, so each refresh
        // checks its own dial.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:*102%23", call.getDataString());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // An empty shown text means the answer went to the app and was not displayed.
        assertEquals("", Phone.answer(ussd, answer).toString());
    }

    private CallData confirmChange(int choice) {
        AlertDialog dialog = (AlertDialog) screen.start.balanceDialog;
        assertNotNull(dialog);
        // Choice 0 leaves the dialog's default and only presses the positive button; any other
        // choice is clicked first.
        if (choice != 0)
            shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Gives null when the calls screen has no service; otherwise the adapter's first item, the
        // entry the tests check.
        return screen.calls.service == null ? null : (CallData) screen.calls.getListAdapter().getItem(0);
    }

    @Test
    public void refreshShowsTheBalanceAndAChangeBecomesAWriteOff() throws Exception {
        IExtendedNetworkService ussd = Phone.bindUssdService();
        screen = Start.launch();
        // The first answer, 150,50, is shown as 150.5. The second, 140, is a change, and the
        // default choice adds one entry of type 7 from 150.5 to 140.
        refresh(ussd, "Баланс 150,50 р.");
        assertEquals(app.getString(R.string.ussd_result) + " 150.5",
                ((TextView) screen.start.findViewById(R.id.ussd_result)).getText().toString());
        refresh(ussd, "Баланс 140,00 р.");
        CallData entry = confirmChange(0);
        assertEquals(1, screen.start.service.getCallCount());
        assertEquals(7, entry.getType());
        assertEquals(150.5, entry.getBalanceOld(), 0.001);
        assertEquals(140.0, entry.getBalanceNew(), 0.001);
    }

    @Test
    public void theSecondChoiceAddsTheChangeToTheNewestCall() throws Exception {
        // A call with old balance 150.5 and new balance -9999 is written before the screen starts.
        // Choice 1 puts the change onto it, so the count stays 1 and its balances become 150.5 and
        // 148.
        new CallCache(app).addCall(new CallData(1, "Ivan", "+79001234567", new Date(), new Date(60000),
                150.5, -9999, false, "25099", null), true);
        IExtendedNetworkService ussd = Phone.bindUssdService();
        screen = Start.launch();
        refresh(ussd, "Баланс 150,50 р.");
        refresh(ussd, "Баланс 148,00 р.");
        CallData call = confirmChange(1);
        assertEquals(1, screen.start.service.getCallCount());
        assertEquals(150.5, call.getBalanceOld(), 0.001);
        assertEquals(148.0, call.getBalanceNew(), 0.001);
    }

    @Test
    public void theYesButtonCountsDownAndTheDialogCancelsAtZero() throws Exception {
        IExtendedNetworkService ussd = Phone.bindUssdService();
        screen = Start.launch();
        refresh(ussd, "Баланс 150,50 р.");
        refresh(ussd, "Баланс 140,00 р.");
        AlertDialog dialog = (AlertDialog) screen.start.balanceDialog;
        String yes = app.getString(android.R.string.yes);
        // The positive button's countdown starts at 20; each empty message to balanceHandler is a
        // tick that lowers countdown and relabels the button.
        assertEquals(yes + " (20)", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        screen.start.balanceHandler.sendEmptyMessage(0);
        Phone.idle();
        assertTrue(screen.start.countdown < 20);
        assertEquals(yes + " (" + screen.start.countdown + ")",
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With countdown at 1 the next tick is the last: the dialog is dropped, balanceDialog
        // becomes null, and no entry is added.
        screen.start.countdown = 1;
        screen.start.balanceHandler.sendEmptyMessage(0);
        Phone.idle();
        assertNull(screen.start.balanceDialog);
        assertEquals(0, screen.start.service.getCallCount());
    }

    @Test
    public void withoutTheUssdServiceOrNumberNothingIsDialled() {
        screen = Start.launch();
        // With no USSD service bound, the button is expected to show the need_reboot toast and
        // dial nothing.
        screen.start.findViewById(R.id.button).performClick();
        Phone.idle();
        assertEquals(app.getString(R.string.need_reboot), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Phone.bindUssdService();
        // Once the service is bound, a REFRESH_BALANCE with no stored USSD number is expected to
        // show no_ussd_number and still dial nothing.
        app.sendBroadcast(new Intent("ru.SybeNia.ask.REFRESH_BALANCE"));
        Phone.idle();
        assertEquals(app.getString(R.string.no_ussd_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
