/*
 * Checks how SybeNiaApp.sendUssdResponse treats an operator answer, depending on whether
 * UssdSession holds a pending request. With an action and item index set, the text is hidden and
 * rebroadcast carrying both extras. With neither set, the text is returned for display and the
 * broadcast carries no extras. Both tests read the newest recorded broadcast.
 */
package ru.SybeNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UssdSessionTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the last broadcast, so it must follow the send under test directly; it throws when
     * nothing has been sent.
     */
    private Intent lastResponse() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theAnswerToTheAppsRequestIsHiddenAndCarriesItsAction() {
        UssdSession.setAction("ru.SybeNia.ask.GET_BALANCE");
        UssdSession.setItemIndex(5);
        assertEquals("", SybeNiaApp.sendUssdResponse(app, "Баланс 10 р.").toString());
        Intent response = lastResponse();
        assertEquals("ru.SybeNia.get.USSD_RESPONSE", response.getAction());
        assertEquals("ru.SybeNia.ask.GET_BALANCE", response.getStringExtra("ACTION"));
        // The index is read with getLongExtra, so the test expects it stored as a long; an int
        // extra read that way would give the default -1.
        assertEquals(5L, response.getLongExtra("ITEM_INDEX", -1));
        assertEquals("Баланс 10 р.", response.getStringExtra("message"));
    }

    @Test
    public void anAnswerToACodeDialledByHandIsShownUnchanged() {
        // No setAction comes first here, so this test expects UssdSession to have no pending
        // action at its start.
        assertEquals("Остаток трафика 1 Гб.", SybeNiaApp.sendUssdResponse(app, "Остаток трафика 1 Гб.").toString());
        Intent response = lastResponse();
        assertFalse(response.hasExtra("ACTION"));
        assertFalse(response.hasExtra("ITEM_INDEX"));
    }
}
