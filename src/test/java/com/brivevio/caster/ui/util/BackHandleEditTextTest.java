/*
 * Drives BackHandleEditText's pre-IME key hook directly with raw key events and counts how often
 * its back listener fires. Only the release of the back key counts; the press and other keys do
 * not.
 */
package com.brivevio.caster.ui.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Back pressed in a search field (keyboard up or not) closes the search once per press. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackHandleEditTextTest {

    @Test
    public void backPressIsReportedOnceOnRelease() {
        BackHandleEditText text = new BackHandleEditText(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener raise the counter, because captured
        // locals must be effectively final.
        final int[] backs = {0};
        text.setOnEditTextBackListener(new BackHandleEditText.OnEditTextBackListener() {
            @Override
            public void onBack() {
                backs[0]++;
            }
        });
        text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, backs[0]);
        // The count moves from 0 to 1 only on the up action, so one press and release reports
        // exactly one back.
        text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
        // An Enter release leaves the count at 1, so the key code matters as well as the up
        // action.
        text.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, backs[0]);
    }
}
