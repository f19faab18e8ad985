/*
 * Shows a QR scanner screen, delegating camera handling and decoding to CaptureHelper, and reports
 * the outcome to native code: decoded text through qrcodeReturn, or qrcodeCancel when the user
 * leaves by the on-screen back button or the system back key. onCreate stores the instance in
 * theApp so the static callQRScannerClose can finish it.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.zxing.client.android.CaptureHelper;

public class QRScanActivity extends Activity {
    public CaptureHelper captureHelper;
    public static QRScanActivity theApp;
    private static native void qrcodeReturn(String s);
    private static native void qrcodeCancel();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		QRScanActivity.theApp = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vc_qrscanner);

        this.captureHelper = new CaptureHelper(this, findViewById(android.R.id.content));
        this.captureHelper.onCreate();

        // The listener is attached after captureHelper.onCreate; each decoded value is handed to
        // native code and the activity then finishes.
        this.captureHelper.captureHelperListener = new CaptureHelper.CaptureHelperListener() {
            @Override
            public void onDataDecoded(CharSequence value) {
                Log.v("JniHelper", value.toString());
                qrcodeReturn(value.toString());
                QRScanActivity.this.finish();
            }
        };


        ((Button) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrcodeCancel();
                QRScanActivity.this.finish();
            }
        });
	}

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the cancel is still reported
        // afterwards.
        super.onBackPressed();
        qrcodeCancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.captureHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.captureHelper.onResume();
    }


	static void callQRScannerClose()
	{
		// Needs an activity created earlier, as theApp is set only in onCreate and never cleared.
		QRScanActivity.theApp.finish();
	}
}
