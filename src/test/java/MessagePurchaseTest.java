/*
 * Drives the last shop item, bought by text messages, through SmsSender. Unpaid, the money stays
 * the same, and so does the count RecordStoreHelper.readByteDifference(12, 2) gives. Paid, a
 * purchase stopped after its first message resumes with one message due and credits 20000 once the
 * second is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class MessagePurchaseTest {
    @After
    public void unpaid() {
        // SmsSender.paid is static and the game runs once for every test in the JVM, so without
        // this reset later tests would see their sends succeed.
        SmsSender.paid = false;
    }

    private static void selectMessagePurchase() throws Exception {
        // Five downs move from the first item to the message purchase, stock index 5.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
    }

    @Test
    public void unpaidMessagesLeaveMoneyAndProgressAlone() throws Exception {
        GameMIDlet midlet = Emulator.start();
        int money = midlet.game.itemCounts[0];
        // The count before the attempt; failed sends must leave it unchanged.
        int due = RecordStoreHelper.readByteDifference(12, 2);
        selectMessagePurchase();
        // confirm, then the failure offers a retry, which fails again, and back gives up
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertNotNull("the retry offer", midlet.gfx.dialog);
        Emulator.press(Emulator.FIRE, Emulator.BACK);
        assertEquals(money, midlet.game.itemCounts[0]);
        assertEquals(due, RecordStoreHelper.readByteDifference(12, 2));
    }

    @Test
    public void aStoppedPurchaseResumesWithTheMessagesStillDue() throws Exception {
        GameMIDlet midlet = Emulator.start();
        SmsSender.paid = true;
        int money = midlet.game.itemCounts[0];
        selectMessagePurchase();
        // smsPrice 1 sends two messages; stop after the first
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.BACK);
        assertEquals(1, RecordStoreHelper.readByteDifference(12, 2));
        assertEquals(money, midlet.game.itemCounts[0]);
        // one message is due: accepting sends it and pays at once
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        // The credit comes only with the second message, when the count reaches 2 = 2 / smsPrice.
        assertEquals(money + 20000, midlet.game.itemCounts[0]);
        assertEquals(2, RecordStoreHelper.readByteDifference(12, 2));
    }
}
