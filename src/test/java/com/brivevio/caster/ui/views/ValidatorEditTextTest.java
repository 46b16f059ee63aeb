/*
 * Checks ValidatorEditText with the shared PORT and HOST validators. validate() runs the set
 * validator on the field's text and, on failure, fades in an error icon and later fades it out.
 * The static validators are also checked directly through isValid.
 */
package com.brivevio.caster.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brivevio.caster.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The SMB host/port fields: PORT takes 1-65535, HOST any non-empty text; a failure shows the error icon for a while. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class ValidatorEditTextTest {

    @Test
    public void portFieldShowsErrorThenHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValidatorEditText port = new ValidatorEditText(activity);
        activity.setContentView(port);
        port.setValidator(ValidatorEditText.PORT_VALIDATOR);
        // The error icon is the field's second child.
        View errorIcon = port.getChildAt(1);

        port.setText("445");
        assertTrue(port.validate());
        // Valid text leaves the icon GONE; no idling is needed to confirm it.
        assertEquals(View.GONE, errorIcon.getVisibility());

        port.setText("70000");
        assertFalse(port.validate());
        // 300 ms lets the error icon's fade-in finish, so it reads fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, errorIcon.getVisibility());
        assertEquals(1f, errorIcon.getAlpha(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds let the icon fade out. The check accepts either GONE or alpha 0, so
        // it holds whichever way the view ends.
        assertTrue(errorIcon.getVisibility() == View.GONE || errorIcon.getAlpha() == 0f);
    }

    @Test
    public void validatorRules() {
        ValidatorEditText.Validator port = ValidatorEditText.PORT_VALIDATOR;
        assertTrue(port.isValid("1"));
        assertTrue(port.isValid("65535"));
        // The range ends are inclusive: 1 and 65535 pass while 0 and 65536 fail. Empty and
        // non-numeric text return false rather than throw.
        assertFalse(port.isValid("0"));
        assertFalse(port.isValid("65536"));
        assertFalse(port.isValid(""));
        assertFalse(port.isValid("smb"));
        assertTrue(ValidatorEditText.HOST_VALIDATOR.isValid("nas.local"));
        // HOST only rejects empty text; any non-empty name passes.
        assertFalse(ValidatorEditText.HOST_VALIDATOR.isValid(""));
    }
}
