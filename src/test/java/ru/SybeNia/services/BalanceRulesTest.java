/*
 * Tests how CallListService reads a balance from a USSD answer and how it handles a failed
 * request. read stores USSDBalance, which picks which number in the answer is the balance, and
 * USSDFractional, which picks which number holds its fractional part. It then calls readBalance on
 * a service created fresh for each test. The last test feeds handleUssdResponse an MMI error for
 * item 4 and counts the GET_BALANCE requests that follow, against the static ussdErrorCount.
 */
package ru.SybeNia.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.SybeNia.AppTest;
import ru.SybeNia.Phone;

public class BalanceRulesTest extends AppTest {

    private CallListService service;

    @Before
    public void service() {
        service = Robolectric.buildService(CallListService.class).create().get();
    }

    private double read(String balancePos, String fractionalPos, String answer) {
        // commit rather than apply, so the values are written before readBalance reads them.
        prefs().edit().putString("USSDBalance", balancePos).putString("USSDFractional", fractionalPos).commit();
        return service.readBalance(answer);
    }

    @Test
    public void decimalsAndMinusMarkers() {
        // Position 1 takes the first number: 150,50 reads as 150.5 with the comma as decimal
        // point. "минус" or "долг" before the number makes it negative, so 20,5 gives -20.5 and 30
        // gives -30. The full stop after 123.45 ends the number.
        assertEquals(150.5, read("1", "0", "Баланс 150,50 р."), 1e-9);
        assertEquals(99.9, read("1", "0", "Balance 99.9 rub"), 1e-9);
        assertEquals(-20.5, read("1", "0", "Ваш баланс минус 20,5 р."), 1e-9);
        assertEquals(-7.0, read("1", "0", "Balance: minus 7 rub"), 1e-9);
        assertEquals(-30.0, read("1", "0", "Ваш долг 30 р."), 1e-9);
        assertEquals(-15.25, read("1", "0", "Баланс: -15.25 р."), 1e-9);
        assertEquals(33.4, read("1", "0", "Ваш баланс 33,40"), 1e-9);
        assertEquals(123.45, read("1", "0", "Ваш баланс 123.45. Спасибо"), 1e-9);
    }

    @Test
    public void balanceAndFractionalPositions() {
        // Position 2 skips the bonus 10 and takes 200,5. With only one number in the answer,
        // position 3 still gives that number, 1.
        assertEquals(200.5, read("2", "0", "Бонус 10 р., баланс 200,5 р."), 1e-9);
        assertEquals(3.0, read("3", "0", "Счет 1 р., бонус 2 р., баланс 3 р."), 1e-9);
        assertEquals(1.0, read("3", "0", "Баланс 1 р."), 1e-9);
        // Fractional position 2 takes the second number as hundredths, so 150 and 50 give 150.5,
        // and a minus marker gives -150.5. Fractional position 1 points at the balance's own
        // number, and the test expects 150.0 with the 50 ignored.
        assertEquals(150.5, read("1", "2", "Баланс 150 р. 50 к."), 1e-9);
        assertEquals(-150.5, read("1", "2", "Баланс минус 150 р. 50 к."), 1e-9);
        assertEquals(150.0, read("1", "1", "Баланс 150 р. 50 к."), 1e-9);
    }

    @Test
    public void anAnswerWithoutANumberFallsBackOnlyWhenBalanceErrorIsOn() {
        // While BalanceError keeps its value from the test setup, an answer with no number returns
        // the stored lastBalance, 42. Once BalanceError is set false, the same answer yields
        // -9999.
        CallListService.lastBalance = 42.0;
        assertEquals(42.0, service.readBalance("Сервис недоступен."), 1e-9);
        prefs().edit().putBoolean("BalanceError", false).commit();
        assertEquals(-9999.0, service.readBalance("Сервис недоступен."), 1e-9);
    }

    private static int balanceRequests() {
        int count = 0;
        // Only requests for item 4, the index the error carries, are counted.
        for (Intent intent : Phone.sent("ru.SybeNia.ask.GET_BALANCE"))
            if (intent.getLongExtra("ITEM_INDEX", -1) == 4)
                count++;
        return count;
    }

    @Test
    public void anMmiErrorIsRetriedThreeTimesThenGivenUp() {
        Intent error = new Intent("ru.SybeNia.action.REFRESH_CALL");
        error.putExtra("ITEM_INDEX", 4L);
        error.putExtra("message", "Ошибка подключения или неверный код MMI.");
        // With the counter at 2, one error is the third try: one request goes out and the counter
        // becomes 3. A second error sends nothing and resets the counter to 0.
        CallListService.ussdErrorCount = 2;
        service.handleUssdResponse(error);
        assertEquals(1, balanceRequests());
        assertEquals(3, (int) CallListService.ussdErrorCount);
        service.handleUssdResponse(error);
        assertEquals(1, balanceRequests());
        assertEquals(0, (int) CallListService.ussdErrorCount);
    }
}
