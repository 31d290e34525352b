/*
 * Starts the MIDlet once, with the STYLUS attribute changed from 0 to 2 and no key pressed on the
 * splash. The tests then run in name order. The a-test checks the splash time and the main form, b
 * checks settings, c checks strings, and d exits. Name order matters: d ends the MIDlet that the
 * earlier tests use, and b writes settings that are read back through a new Settings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start: splash, main screen, settings and strings; Exit last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static long splashMillis;

    @BeforeClass
    public static void startMidlet() throws Exception {
        splashMillis = Phone.start(false, "STYLUS: 0", "STYLUS: 2");
    }

    @Test
    public void a_splashThenMainScreenWithTheCamera() throws Exception {
        // Without a key the splash stays about 3 s; the 2900 ms bound leaves room for timer slack.
        assertTrue("about 3 s of splash without a key: " + splashMillis, splashMillis >= 2900);
        assertEquals(176, main.screenWidth);
        Form form = (Form) Phone.current();
        assertEquals("Address", ((TextField) form.get(0)).getLabel());
        assertEquals("Manufacturer", ((TextField) form.get(1)).getLabel());
        assertEquals("Model", ((TextField) form.get(2)).getLabel());
        assertTrue(Phone.softKeys(form).matches("(View;Exit;|Exit;View;)"));
        assertEquals("models", AppData.modelDocument.getRoot().getName());
    }

    @Test
    public void b_settingsFallBackToTheJadAndLast() {
        // STYLUS was never stored, so the JAD value of 2 is used; an unknown key gives 0.
        assertEquals(2, main.settings.getInt("STYLUS"));
        assertEquals(0, main.settings.getInt("never set"));
        main.settings.setInt("STYLUS", 5);
        main.settings.setInt("E21", 1);
        // A new Settings reads back the values just set, as the next start would.
        Settings atNextStart = new Settings();
        assertEquals(5, atNextStart.getInt("STYLUS"));
        assertEquals(1, atNextStart.getInt("E21"));
    }

    @Test
    public void c_stringsFallBackToTheKey() {
        assertEquals("Disconnect camera", main.strings.get("Disccam"));
        // A text with no translation comes back unchanged.
        assertEquals("Press any key", main.translator.translate("Press any key"));
        assertTrue(main.strings.get(main.labelLoading).indexOf(' ') > 0);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        main midlet = main.session();
        Controller controller = main.getController();
        controller.commandAction(controller.exitCommand, Phone.current());
        // Polls until the bridge's current MIDlet is no longer this session.
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
