/*
 * Covers the short MainActivity bridge calls, one feature per test: text to speech, the HTML book
 * screen, the date picker, host lookup and connectivity, chained permission requests, the
 * Bluetooth check, opening a URL and writing a text file. Each test makes the call and runs the
 * main looper with idle() where the call posts work. It then plays Android's part through
 * Robolectric shadows and checks the engine's recorded lines or the call's return value.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.DatePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SmallCallsTest extends EngineTest {
    @Test
    public void ttsSpeaksInTheChosenLanguageUntilClosed() {
        MainActivity.callTTSOpen();
        idle();
        TextToSpeech tts = MainActivity.text2speech;
        // onInit is fired by hand with SUCCESS before the language is chosen and text is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Language index 3 is expected to select Locale.UK.
        MainActivity.callTTSLanguage(3);
        MainActivity.callTTS("hello");
        idle();
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        MainActivity.callTTSStop();
        idle();
        assertTrue(shadowOf(tts).isStopped());
        MainActivity.callTTSClose();
        idle();
        assertTrue(shadowOf(tts).isShutdown());
        // After close, the busy check is expected to report 0.
        assertEquals(0, MainActivity.callTTSCheckBusy());
    }

    @Test
    public void htmlBookReturnsTheReadPagesOnBack() {
        MainActivity.callOpenHtml("/sdcard/book/index.html");
        idle();
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        ActivityController<HtmlActivity> book = Robolectric.buildActivity(HtmlActivity.class, request).setup();
        WebView web = book.get().findViewById(R.id.webview);
        assertEquals("file:////sdcard/book/index.html", shadowOf(web).getLastLoadedUrl());
        // Each visit goes through the WebView client's shouldOverrideUrlLoading, as a link click
        // would. index3.html is visited twice.
        for (String page : Arrays.asList("index3.html", "ctn_p5.html", "index3.html"))
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/book/" + page);
        // Back finishes the book with a result. receiveResult then hands that code and intent to
        // the activity that asked for it, which reports the pages to the engine.
        book.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(book.get().isFinishing());
        shadowOf(app).receiveResult(request, shadowOf(book.get()).getResultCode(), shadowOf(book.get()).getResultIntent());
        assertTrue(engine().contains("returnWebPages(android_2-5)"));
    }

    @Test
    public void datePickerOpensOnTheDateAndReportsAChoiceOrACancel() {
        MainActivity.callDatePicker("2024-03-05");
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months are zero-based, so March in "2024-03-05" shows as month 2.
        assertEquals(Arrays.asList(2024, 2, 5), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        // Month 11 is December. The reported string adds one back, giving 2024-12-24.
        picker.updateDate(2024, 11, 24);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engine().contains("getDatePickerString(2024-12-24)"));
        assertFalse(engine().contains("getDatePickerCancel()"));

        // An empty date still opens a dialog, and dismissing it without a choice reports the
        // cancel.
        MainActivity.callDatePicker("");
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(engine().contains("getDatePickerCancel()"));
    }

    @Test
    public void hostLookupAndConnectivity() {
        MainActivity.callGetHostByName("localhost");
        MainActivity.callInternetConnectivity();
        assertTrue(engine().contains("getHostByNameResult(127.0.0.1)"));
        assertTrue(engine().contains("getWiFiStatusCode(1)"));
        assertEquals(1, MainActivity.callGetInternetStatus());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network becomes the active one, so the status flips to 0 in both
        // the callback and the return value.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity.callInternetConnectivity();
        assertTrue(engine().contains("getWiFiStatusCode(0)"));
        assertEquals(0, MainActivity.callGetInternetStatus());
    }

    /** Android's part: the user answers the open permission request; its names come back. */
    private String answerPermissionRequest(int result) {
        // Robolectric turns requestPermissions into an activity started for a result that carries
        // the names. The answer fills one result per name and returns it under the same extras.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return String.join(",", names);
    }

    @Test
    public void permissionChecksAskAndChainOn() {
        // A request made at launch is answered first, as denied, so the next request read comes
        // from callCheckPermissions(0).
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        MainActivity.callCheckPermissions(0);
        // Each grant lets the next request start: coarse location, then fine location, then
        // notification policy. After the third, nothing more is asked.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(Manifest.permission.ACCESS_NOTIFICATION_POLICY, answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothCheckTellsMissingDisabledAndReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // A disabled adapter gives 2. An enabled adapter with the BLE feature gives 0, and one
        // without it gives 1.
        assertEquals(2, MainActivity.callCheckBluetooth());
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(0, MainActivity.callCheckBluetooth());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1, MainActivity.callCheckBluetooth());
    }

    @Test
    public void openUrlAndSaveToSDCard() throws Exception {
        MainActivity.callOpenUrl("https://school.example/news");
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://school.example/news", view.getDataString());

        // The second save replaces the file's contents rather than appending, so only the last
        // text is read back.
        MainActivity.saveToSDCard("rope 120");
        MainActivity.saveToSDCard("rope 130");
        assertEquals("rope 130", new String(Files.readAllBytes(new File(app.getFilesDir(), "hxy.txt").toPath())));
    }
}
