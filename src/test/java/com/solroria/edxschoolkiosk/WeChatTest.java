/*
 * Checks the WX login flow. callWxLogin starts the request, and the entry activity is built with
 * errCode and code extras as its answer. A failure code finishes it without reporting, while
 * errCode 0 passes the code to the engine as SetWXTokenCode.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solroria.edxschoolkiosk.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeChatTest extends EngineTest {
    private WXEntryActivity answer(int errCode, String code) {
        Intent intent = new Intent(app, WXEntryActivity.class).putExtra("errCode", errCode).putExtra("code", code);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void authAnswerGivesItsCodeAndAFailureGivesNothing() {
        // The installed check is expected to be false under Robolectric.
        assertFalse(MainActivity.callIsWXAppInstalled());
        MainActivity.callWxLogin();
        idle();
        WXEntryActivity failed = answer(-4, "denied");
        assertTrue(failed.isFinishing());
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("SetWXTokenCode")));
        answer(0, "abc");
        assertTrue(engine().contains("SetWXTokenCode(abc)"));
    }
}
