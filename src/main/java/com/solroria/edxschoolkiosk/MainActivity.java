/*
 * Connects a Cocos2d-x engine and its native code to Android services: camera and QR scanning,
 * maps and location, text to speech, Bluetooth LE beacons and skipping ropes, USB scanners, blob
 * transfers, permissions and push registration. Native code calls the static call* methods from
 * any thread. Each packs its arguments into a Message whose what is a JNI_HANDLE_CALL ordinal and
 * posts it to JNI_Handler, which unpacks it and runs the matching msgCall* method on the handler's
 * looper thread. Results go back through the static native methods. Most state is static and
 * reached through theApp, so onCreate must run before any static entry point, while a few calls
 * such as callGetInternetStatus, callCheckBluetooth and the permission checks answer directly
 * without the handler.
 */
package com.solroria.edxschoolkiosk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solroria.edxschoolkiosk.wxapi.WXEntryActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.radiusnetworks.ibeacon.IBeacon;
import com.evtelio.BT007HostAndroid;
import com.sdkbox.plugin.SDKBox;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity{

    /**
     * Compile-time switch; while it is false, the scan callback's logging branches never run.
     */
    private static final boolean LOG_DEBUG = false;

    private static final int IPT_DEVICE_LEN = 18;
    /**
     * Only BLE devices whose advertised name equals this exact string are parsed as IPT ropes in
     * mLeScanCallback.
     */
    private static final String IPT_DEVICE_NAME = "IPT\u667a\u80fd\u8df3\u7ef3";

    /**
     * Each constant names one request that native code can queue, and its ordinal is the
     * Message.what value. The call* senders and JNI_Handler both depend on the order of this list,
     * so they must keep using ordinal() rather than fixed numbers.
     */
    public enum JNI_HANDLE_CALL 
    { 
    	QRCODE_SCANNER,
    	QRCODE_SCANNER_CLOSE,
    	PHOTO_GALLERY,
        CAMERA,				 
    	OPEN_URL,
        OPEN_BEACONS,				 
        CLOSE_BEACONS,
    	OPEN_GOOGLEMAP,
    	SET_GOOGLEMAP_VIEW,
    	ADD_GOOGLEMAP_MARK,
    	CLOSE_GOOGLEMAP,
    	SET_GOOGLEMAP_VISIBLE,
    	CHECK_MAP_SERVICE,
    	WECHAT_LOGIN,
    	LBS_START,
    	LBS_STOP,
    	MAP_SET_MARK,
    	MAP_DEL_MARK,
    	MAP_GET_POS,
        VIDEO_RECORD,
        AUGMENTED_REALITY,
        AUGMENTED_REALITY_CLOSE,
        GET_VERSION,
        AZURE_NOTIFICATION_REG,
        UPLOAD_BLOB,
        IMPORT_FILE,
        OPEN_VIDEO,
        SERVER_IP,
        INTERNET_CONNECT,
        CONVERT_PDF,
        OPEN_SOUND,
        PLAY_VIDEO,
        DATE_PICKER,
        DOWNLOAD_BLOB,
        AUDIO_RECORD_START,
        AUDIO_RECORD_STOP,
        TTS_LANG,
        TTS,
        TTS_ADD_FILE,
        TTS_STOP,
        TTS_OPEN,
        TTS_CLOSE,
        CAMERA_PREVIEW_OPEN,
        CAMERA_PREVIEW_CLOSE,
        OPEN_IPT,
        CLOSE_IPT,
        USB_QRCODE_ENABLE,
        USB_BLE_CARD_ENABLE,
        SAVE_TO_SDCARD,
        OPEN_HTML,
        GET_STORE_VERSION,
    };

	/**
	 * Cached once so the handler can map a what value back to its constant by index, without the
	 * new array that each values() call builds.
	 */
	public static JNI_HANDLE_CALL[] jnicall = JNI_HANDLE_CALL.values();
	/**
	 * Set in onCreate. Every static entry point and the handler dereference it, so calling them
	 * before the activity exists throws a NullPointerException.
	 */
	public static MainActivity theApp = null;
    private String TAG = "MainActivity";

    /**
     * Shared by beacon scanning and IPT rope scanning. Both start LE scans on this adapter with
     * the same callback, so closing either one stops the scan and clears the field, which ends
     * both.
     */
    private static BluetoothAdapter mBluetoothAdapter =null;

 	/**
 	 * Created by msgCallTTSOpen and released by msgCallTTSClose; every TTS method skips its work
 	 * while this is null.
 	 */
 	public static TextToSpeech text2speech = null;
    /**
     * The language choice, from 1 to 4, survives engine restarts and is reapplied when a new
     * engine finishes initialising.
     */
    public static int tts_lang_index =1;
    
    //for updownload blob key in Internet
    private static final String updownload_filePath_tag = "FILEPATH";
    /**
     * These keys are shared between the call*Blob methods that fill a Bundle and the handler cases
     * that read it back, so renaming a key breaks both ends.
     */
    private static final String updownload_blobName_tag = "BLOBNAME";
    private static final String updownload_sasKey_tag = "SASKEY";
    private static final String updownload_eventID_tag = "EVENTID";
    private static final String updownload_userID_tag = "USERID";    
    private static final String updownload_userData_tag = "USERDATA";
    private static final String updownload_postID_tag = "POSTID";    
    private static final String updownload_uat_tag = "UAT";
    private static final String updownload_url_tag = "URL";
    private static final String updownload_container_tag = "CONTAINER";
    //wechat
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Created and registered in regToWX during onCreate; callIsWXAppInstalled and msgCallWxLogin
     * use it without a null check.
     */
    public static IWXAPI wxApi;
    
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging gcm;

    /**
     * Entry point from native code. Any nonzero value turns rope detection on and starts an LE
     * scan, while zero only clears the flag and leaves a running scan alone. mLeScanCallback reads
     * the flag and hands devices to bt007host.checkAddRope only while it is set.
     */
    public static void RopeSetScan(int enable)
    {
        theApp.ropeScanning = (enable!=0);
        if(theApp.ropeScanning)
            theApp.msgCallOpenBeacons();
    }
    
    /**
     * This method and the two below pass the string straight to bt007host, whose events come back
     * through the overrides at the end of the class.
     */
    public static void RopeReset(String os)
    {
        theApp.bt007host.resetRope(os);
    }

    public static void RopeConnect(String os)
    {
        theApp.bt007host.connectRope(os);
    }

    public static void RopeQuerySkipCount(String os)
    {
        theApp.bt007host.querySkipCount(os);
    }
    
    /**
     * Lowercase digits, so bytesToHex returns lowercase text.
     */
    protected final static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes two hex digits for each of length bytes starting at offset. For {0x0A, 0xFF} with
     * offset 0 and length 2 the result is "0aff". The range must lie inside the array.
     */
    static public String bytesToHex(byte[] bytes, int offset, int length)
    {
        char[] hexChars = new char[length * 2];
        for ( int j = 0; j < length; j++ )
        {
            // Masking turns the signed byte into 0 to 255, so 0xFF gives 255 and not -1. The high
            // nibble then picks the first digit and the low nibble the second.
            int v = bytes[j+offset] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that first
     * initialises the class. Every msgCall* method it runs executes on that thread, one message at
     * a time, in the order the messages were sent.
     */
    static Handler JNI_Handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
        {
            // A what value past the last constant is dropped without any call.
            if(msg.what < jnicall.length)
            {
                switch (jnicall[msg.what])
                {
                    case QRCODE_SCANNER:
                        theApp.msgCallQRScanner();
                        break;
                    case QRCODE_SCANNER_CLOSE:
                        theApp.msgCallQRScannerClose();
                        break;
                    case PHOTO_GALLERY:
                        theApp.msgCallPhotoGallery();
                        break;
                    case CAMERA:
                        theApp.msgCallCamera();
                        break;
                    case IMPORT_FILE:
                    {
                        // DIR and EXT come from callImportFile or callOpenSound, which fix EXT to
                        // "pdf" or "snd".
                        String dir = msg.getData().getString("DIR");
                        String file = msg.getData().getString("EXT");
                        theApp.msgCallImportFile(dir,file);
                    }
                        break;
                    case OPEN_VIDEO:
                        theApp.msgCallOpenVideo();
                        break;
                    case SERVER_IP:
                    {
                        String name = msg.getData().getString("NAME");
                        theApp.msgCallGetHostByName(name);
                    }
                        break;
                    case INTERNET_CONNECT:
                        theApp.msgCallInternetConnectivity();
                        break;
                    case CONVERT_PDF:
                        theApp.msgCallConvertPDF();
                        break;
                    case OPEN_SOUND:
                    {
                        String dir = msg.getData().getString("DIR");
                        String file = msg.getData().getString("EXT");
                        theApp.msgCallOpenSound(dir, file);
                    }
                        break;
                    case OPEN_URL:
                    {
                        String url = msg.getData().getString("URL");
                        theApp.msgCallOpenUrl(url);
                    }
                        break;
                    case OPEN_BEACONS:
                        theApp.msgCallOpenBeacons();
                        break;
                    case CLOSE_BEACONS:
                        theApp.msgCallCloseBeacons();
                        break;
                    case OPEN_IPT:
                        theApp.msgCallOpenIPT();
                        break;
                    case CLOSE_IPT:
                        theApp.msgCallCloseIPT();
                        break;
                    case VIDEO_RECORD:
                        theApp.msgCallVideoRecord();
                        break;
                    case PLAY_VIDEO:
                    {
                        String filestr = msg.getData().getString("FILESTR");
                        theApp.msgCallPlayVideoFullscreen(filestr);
                    }
                    break;
                    case DATE_PICKER:
                    {
                        String datestr = msg.getData().getString("DATESTR");
                        theApp.msgCallDatePicker(datestr);
                    }
                        break;
                    case AUDIO_RECORD_START:
                        theApp.msgCallStartAudioRecord();
                        break;
                    case AUDIO_RECORD_STOP:
                        theApp.msgCallStopAudioRecord();
                        break;
                    case LBS_START:
                        theApp.LBS_Start();
                        break;
                    case LBS_STOP:
                        theApp.LBS_Stop();
                        break;
                    case OPEN_GOOGLEMAP:
                    {
                        float x = msg.getData().getFloat("POSX");
                        float y = msg.getData().getFloat("POSY");
                        float w = msg.getData().getFloat("WIDTH");
                        float h = msg.getData().getFloat("HEIGHT");
                        int type = msg.getData().getInt("TYPE");
                        theApp.msgCallOpenGoogleMap(x, y, w, h, type);
                    }
                        break;
                    case CLOSE_GOOGLEMAP:
                        theApp.msgCallCloseGoogleMap();
                        break;
                    case SET_GOOGLEMAP_VIEW:
                    {
                        float x = msg.getData().getFloat("X");
                        float y = msg.getData().getFloat("Y");
                        // Calls the map view directly, so it relies on msgCallOpenGoogleMap having
                        // created mMapView first; the mark case below has the same precondition.
                        mMapView.SetView(x, y);
                    }
                    break;
                    case ADD_GOOGLEMAP_MARK:
                    {
                        float x = msg.getData().getFloat("X");
                        float y = msg.getData().getFloat("Y");
                        String iconName = msg.getData().getString("ICONNAME");
                        String title = msg.getData().getString("TITLE");
                        String desc = msg.getData().getString("DESC");
                        int tag = msg.getData().getInt("TAG");
                        mMapView.AddMark(title, desc, x, y, iconName, tag);
                    }
                    break;
                    case SET_GOOGLEMAP_VISIBLE:
                    {
                        boolean visible = msg.getData().getBoolean("VISIBLE");
                        theApp.msgCallSetGoogleMapVisible(visible);
                    }
                    break;
                    case CHECK_MAP_SERVICE:
                        // Refreshes the flag that callCheckService returns. Callers see the new
                        // value only after this message has run.
                        mMapSupport = Cocos2dxMapView.CheckServiceEnabled(theApp, true);
                        break;
                    case WECHAT_LOGIN:
                        theApp.msgCallWxLogin();
                        break;
                    case MAP_SET_MARK:
                    {
                        int tag = msg.getData().getInt("TAG");
                        float x = msg.getData().getFloat("POSX");
                        float y = msg.getData().getFloat("POSY");
                        theApp.msgMapSetMarkPosition(tag, x, y);
                    }
                        break;
                    case MAP_DEL_MARK:
                    {
                        int tag = msg.getData().getInt("TAG");
                        theApp.msgMapRemoveMark(tag);
                    }
                        break;
                    case MAP_GET_POS:
                    {
                        theApp.msgUpdateMyLocation();
                    }
                        break;
                    case DOWNLOAD_BLOB:
                    {
                        // Both blob cases only unpack the bundle and hand the values to
                        // msgCallDownloadBlob or msgCallUploadBlob, which start a task, so the
                        // handler returns at once.
                        String blobName = msg.getData().getString(updownload_blobName_tag);
                        String filepath = msg.getData().getString(updownload_filePath_tag);
                        String userData = msg.getData().getString(updownload_userData_tag);
                        String sasKey = msg.getData().getString(updownload_sasKey_tag);
                        int postID = msg.getData().getInt(updownload_postID_tag);
                        int uat = msg.getData().getInt(updownload_uat_tag);
                        theApp.msgCallDownloadBlob(postID, blobName, filepath, userData, sasKey, uat);
                    }
                        break;
                    case UPLOAD_BLOB:
                    {
                        String blobName = msg.getData().getString(updownload_blobName_tag);
                        String filepath = msg.getData().getString(updownload_filePath_tag);
                        String sasKey = msg.getData().getString(updownload_sasKey_tag);
                        String eventID = msg.getData().getString(updownload_eventID_tag);
                        String userID = msg.getData().getString(updownload_userID_tag);
                        int postID = msg.getData().getInt(updownload_postID_tag);
                        int uat = msg.getData().getInt(updownload_uat_tag);
                        String url = msg.getData().getString(updownload_url_tag);
                        String container = msg.getData().getString(updownload_container_tag);
                        theApp.msgCallUploadBlob(postID, blobName, filepath, sasKey, eventID, userID, uat, url, container);
                    }
                        break;
                    case GET_VERSION:
                        theApp.msgCallGetVersion();
                        break;
                    case AZURE_NOTIFICATION_REG:
                    {
                        // The tag is passed unchanged to the hub registration, which runs on its
                        // own thread.
                        String strTag = msg.getData().getString("userTag");
                        theApp.registerWithNotificationHubs(strTag);
                    }
                        break;
                    case AUGMENTED_REALITY:
                    {
                        String dimen = msg.getData().getString("dimen");
                        theApp.msgCallAugmentedReality(dimen);
                    }
                        break;
                    case AUGMENTED_REALITY_CLOSE:
                        theApp.msgCallAugmentedRealityClose();
                        break;
                    case TTS_LANG:
                    {
                        int locale = msg.getData().getInt("locale");
                        theApp.msgCallTTSLanguage(locale);
                    }
                    break;
                    case TTS:
                    {
                        String speech = msg.getData().getString("text");
                        theApp.msgCallTTS(speech);
                    }
                    break;
                    case TTS_ADD_FILE:
                    {
                        String speech = msg.getData().getString("text");
                        String filestr = msg.getData().getString("filename");
                        theApp.msgCallTTSAddFile(speech, filestr);
                    }
                    break;
                    case TTS_STOP:
                        theApp.msgCallTTSStop();
                    break;
                    case TTS_OPEN:
                    theApp.msgCallTTSOpen();
                    break;
                    case TTS_CLOSE:
                    theApp.msgCallTTSClose();
                    break;
                    case CAMERA_PREVIEW_OPEN:
                    {
                        String dimen = msg.getData().getString("dimen");
                        theApp.msgCallCameraPreviewOpen(dimen);
                    }
                    break;
                    case CAMERA_PREVIEW_CLOSE:
                    theApp.msgCallCameraPreviewClose();
                    break;
                    case USB_QRCODE_ENABLE:
                    // The USB enable flags travel in arg1 rather than a Bundle.
                    theApp.msgCallSetUSBQRcodeEnable(msg.arg1);
                    break;
                    case USB_BLE_CARD_ENABLE:
                    theApp.msgCallSetUSBBleCardEnable(msg.arg1);
                    break;
                    case OPEN_HTML:
                    {
                        // The path travels as msg.obj, not in a Bundle.
                        theApp.msgCallOpenHtml((String)msg.obj);
                        break;
                    }
                    case GET_STORE_VERSION:
                    {
                        theApp.msgCallGetStoreVersion();
                        break;
                    }
                    default:
                        break;
                }
            }
    	}
    };

    /**
     * Map state. mMapLayout holds the container added to the content view and mMapView the map
     * inside it, and both are null when no map is open. mMapSupport holds the result of the latest
     * service check.
     */
    private static FrameLayout mMapLayout = null;
    static public Cocos2dxMapView mMapView = null;
    static public boolean mMapSupport = false;

    /**
     * The distance from the last callGetGoogleMapDist, truncated to int and read back by
     * callGetDistResult.
     */
    static public int mDisResult = 0;
    /**
     * Set by msgCallQRScanner and cleared by msgCallQRScannerClose, which only acts while it is
     * set.
     */
    private static Intent scanScreen =null;
    /**
     * Filled in onCreate from the Wi-Fi connection; these stay null when that information cannot
     * be read. m_SDCard ends with a separator.
     */
    public static String m_IP=null;
    public static String m_MAC=null;
    public static String m_SDCard=null;
    /**
     * The single camera preview, shared by the preview path and the augmented reality path. While
     * it is set, neither open method creates another.
     */
    public static CameraPreview m_CamPreview=null;
    public static SurfaceView m_CamView=null;
    public static WXEntryActivity mWXActivity=null;
    /**
     * Set by callMapSetup. msgCallOpenGoogleMap falls back to map type 1 only when GaodeMapSdkKey
     * is not empty.
     */
    public static String GoogleMapSdkKey ="";
    public static String GaodeMapSdkKey ="";
    /**
     * True between onStart and onStop.
     */
    public static Boolean isVisible = false;

    private static final int PERMISSION_REQ_ID = 22;
    private static final String[] REQUESTED_PERMISSIONS = { Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public MainActivity() {
    }

	/**
	 * Implemented in the native library. Each one carries a result or an event from Java into the
	 * engine and is called from the handler thread, the scan callback or other listeners.
	 */
	static public native void GoogleMapMyPosition(float x, float y, int type);
    static public native void GoogleMapDistance(float distance);
	static public native void GoogleMapClickMark(String title);
    static private native void SetPackageName(String packagename);
	static public native void logInit(String pathDir);
    static private native void wifiInit(String mac, String ip, String logDir);
    static public native void SetWXTokenCode(String token);
    static public native void returnWebPages( String pages);
    
    static private native void getHostByNameResult(String ip);
    static private native void getDatePickerString(String dateStr);
    static private native void getDatePickerCancel();
    static private native void bcReturn(String function_string);
    static private native void iptReturn(String function_string);
    static private native void blobdownloadReturn(String function_string);
    static private native void blobuploadReturn(String function_string);
    static private native void getAppVersionString(String function_string);
    static private native void getStoreAppVersionString(String function_string);
    static private native void getWiFiStatusCode(int code);
    static private native void onRopeScanedJNI(String os);
    static private native void onRopeConnectedJNI(String os);
    static private native void onRopeDisconnectedJNI(String os);
    static private native void onSkipCountUpdateJNI(String os, int count);
    static private native void usbQRcodeReturn(String code);
    static private native void usbBleCardReturn(String code);

	/**
	 * Posts to the UI thread, so any thread may call it.
	 */
	public final void showLongToast(final String msg) {
	    this.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	        }
	    });
	}

	/**
	 * Creates the API object for WX_APP_ID and registers that app id. The WXEntryActivity instance
	 * is made only once and kept in mWXActivity.
	 */
	private void regToWX(){	
        //通过WXAPIFactory工厂,获取到IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID,true);
        //将应用的appid注册到微信
        wxApi.registerApp(WX_APP_ID);
        if (mWXActivity == null) {
            mWXActivity = new WXEntryActivity();
        }
    }

    // App-specific storage: external files dir when mounted, otherwise internal files dir
    private File getAbsoluteFile(String relativePath, Context context) {
        File ret;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = new File(context.getExternalFilesDir(null), relativePath);
        } else {
            ret = new File(context.getFilesDir(), relativePath); // Device's memory
        }
        return ret;
    }
	/**
	 * The order of setup matters. ImagePicker gets the activity first, theApp is set before any
	 * helper reads it, and the permission prompt starts early. The Wi-Fi block then passes the log
	 * directory, the MAC and the IP to native code.
	 */
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            ImagePicker.getInstance().init(this);     //first set

            // Must come before regToWX and before any static entry point, since they all read
            // theApp.
            theApp=this;

            WakeLock.SetSleep(theApp, 0);

            regToWX();

            SDKBox.init(this);
            // Asks for missing permissions without waiting, so the rest of onCreate runs before
            // the user answers.
            requestPermissionMust();

            // permitAll turns off the thread policy checks on this thread, so blocking work such
            // as the host lookup in msgCallGetHostByName raises no StrictMode violation here.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

        	try{
                WifiManager m_wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(null !=m_wm)
                {
                    WifiInfo connectionInfo = m_wm.getConnectionInfo();
                    if(null !=connectionInfo){
                        // getIpAddress gives the IPv4 address as an int whose lowest byte is the
                        // first octet, so on little-endian hardware the bytes are reversed into
                        // network order.
                        int i_Ip = connectionInfo.getIpAddress();
                        String m_ipc = null;

                        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                            i_Ip = Integer.reverseBytes(i_Ip);
                        }

                        byte[] ip_bt_address = BigInteger.valueOf(i_Ip).toByteArray();

                        try {
                            InetAddress myAddr = InetAddress.getByAddress(ip_bt_address);
                            m_ipc = myAddr.getHostAddress();
                        } catch (UnknownHostException ex) {
                            Log.e("cocos2d-x debug info", "Unable to get host address.");
                            m_ipc = null;
                        }

                        m_IP=m_ipc;
                        m_MAC=connectionInfo.getMacAddress();
                        // The external files directory path with a trailing separator; native code
                        // uses it as its log and data directory.
                        m_SDCard=getAbsoluteFile("",getApplicationContext()).getAbsolutePath()+File.separator;

                        Log.v("cocos2d-x debug info", "ip=" + m_IP + " MAC=" + m_MAC + " SDCARD=" + m_SDCard);
                        // logInit and wifiInit run only when both the Wi-Fi manager and the
                        // connection info exist. Otherwise native code gets neither call, and any
                        // exception in this block is only logged.
                        logInit(m_SDCard);
                        wifiInit(m_MAC, m_IP, m_SDCard);
                    }
                }
                
            }catch(Exception e){
                Log.e("cocos2d-x debug info", "Get Wifi information fault!");
            }  

	}
	
    /**
     * Keeps getIntent in step with the latest intent delivered to this running activity.
     */
    @Override
    protected void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        this.setIntent(newIntent);
    }	
    
	@Override
    public void onDestroy() {
        super.onDestroy();

		// Ends any beacon or IPT scan; both calls do nothing when no adapter is held.
		msgCallCloseBeacons();
        msgCallCloseIPT();
    }

    @Override
    protected void onStart() {
        // Runs on each start. It marks the activity visible, sends the package name to native code
        // and refreshes mMapSupport, here with the flag false where the CHECK_MAP_SERVICE case
        // passes true.
        isVisible=true;
        SetPackageName(getPackageName());

        mMapSupport = Cocos2dxMapView.CheckServiceEnabled(this, false);
        super.onStart();
        SDKBox.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        SDKBox.onStop();
        isVisible=false;
    	WakeLock.onStop();
    }
    
    @Override
    protected void onPause() {
        // Speech and camera are paused before super.onPause. The LE scan is stopped, but
        // mBluetoothAdapter is kept so onResume can restart it.
        if(null !=text2speech)
            text2speech.stop();

        if(null !=m_CamPreview )
            m_CamPreview.onPause();
        
    	super.onPause();
        SDKBox.onPause();

        if(null != mBluetoothAdapter)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

    	WakeLock.onPause();
    }    
    

    @Override
    protected void onResume() {
        if(null !=m_CamPreview )
            m_CamPreview.onResume();
        
    	super.onResume();
        SDKBox.onResume();
        // The scan restarts only while an adapter is still held, that is, when a beacon or IPT
        // scan was opened and not closed.
        if(null != mBluetoothAdapter)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
    	WakeLock.onResume();
    }

    @Override
    public void onBackPressed() {
        // SDKBox gets the first chance at the back key, and the activity handles it only when
        // SDKBox declines.
        if (SDKBox.onBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result from HtmlActivity, started by msgCallOpenHtml, is matched by both request code
        // and RESULT_CODE. Its "pages" extra goes to native code and skips the other handlers.
        // Every other result goes to ImagePicker first, then to SDKBox, and reaches super only if
        // SDKBox declines it.
        if(requestCode == REQUEST_FILE_SELECT && resultCode == RESULT_CODE){
            // Pages returned by HtmlActivity
            String pages = data.getStringExtra("pages");
            returnWebPages(pages);

            return;
        }
        //这是用于相机或者图库选择照片后的返回回调
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);    //result callback
        if (SDKBox.onActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private final static int REQUEST_FILE_SELECT = 111;
    final static int RESULT_CODE = 222;

    /**
     * Returns -1 when no connectivity service exists, 1 when the active network is connected, and
     * 0 otherwise, including when there is no active network. msgCallInternetConnectivity forwards
     * the number to native code.
     */
    public int isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return -1;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return 1;
        }

        return 0;
    }

    /**
     * Forwards the reply JSON as text to native code; blobuploadfinish does the same for uploads.
     */
    public void blobdownloadfinish(JSONObject replyJson){
        Log.d("blobdownloadfinish", "replyJson" + replyJson);
        blobdownloadReturn(replyJson.toString());
    }

    public void blobuploadfinish(JSONObject replyJson){
        String jsonStr = replyJson.toString();
        Log.v(TAG, "blobuploadfinish=" + jsonStr);

        blobuploadReturn(jsonStr);
    }

    /////////////////////// scanner //////////////////////
    private final String BARCODE_DEVICES = "SuperLead";
    /**
     * Gathers scanner characters until Enter; dispatchKeyEvent empties it after each code.
     */
    private StringBuilder scannerResult=new StringBuilder();
    private long timeStart =System.currentTimeMillis();
    /**
     * Toggled by msgCallSetUSBQRcodeEnable; while it is false, scanner keys are treated like any
     * other key.
     */
    private boolean scannerEnable=true;
    
    /**
     * A key belongs to the scanner when its device name, once trimmed, contains BARCODE_DEVICES.
     * Events without a device never match.
     */
    private boolean isBarcodeKeyEvent(KeyEvent evnt){
    	if( !scannerEnable )
    		return false;
    	
		if( evnt == null || evnt.getDevice()==null)
			return false;
		String devicename = evnt.getDevice().getName().trim();
        return ( devicename.contains(BARCODE_DEVICES) );
    }

    /////////////////////// BleCard //////////////////////
    private final String BLE_CARD_DEVICES = "WCH.CN 7 Serial To HID";
    private StringBuilder bleCardResult=new StringBuilder();
    private boolean bleCardEnable=true;

    /**
     * The same test for the card reader, against BLE_CARD_DEVICES and gated by bleCardEnable.
     * dispatchKeyEvent tests the scanner first, so a device matching both names is treated as the
     * scanner.
     */
    private boolean isBleKeyEvent(KeyEvent evnt){
        if( !bleCardEnable )
            return false;

        if( evnt == null || evnt.getDevice()==null)
            return false;
        String devicename = evnt.getDevice().getName().trim();
        return ( devicename.contains(BLE_CARD_DEVICES) );
    }

    /**
     * Keys from the barcode scanner or the card reader are gathered, and Enter hands the code to
     * native code. Every other key event goes on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean barcode = isBarcodeKeyEvent(event);
        if (!barcode && !isBleKeyEvent(event))
            return super.dispatchKeyEvent(event);
        StringBuilder result = barcode ? scannerResult : bleCardResult;
        // Only key-down events change the buffer, but the method returns true for key-up and every
        // other action too, so no key from these devices reaches the views. For example, A, B, C
        // and then Enter sends "ABC" and empties the buffer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (barcode)
                    usbQRcodeReturn(result.toString());
                else
                    usbBleCardReturn(result.toString());
                result.setLength(0);
            } else if (event.getUnicodeChar() != 0) {
                result.append((char) event.getUnicodeChar());
            }
        }
        return true;
    }

    /**
     * Looks for a device whose trimmed name equals BARCODE_DEVICES exactly, a stricter test than
     * the substring match in isBarcodeKeyEvent.
     */
    private boolean hasBarcodeInputDeviceExist(){
    	int[] deviceIds = InputDevice.getDeviceIds();
    	for (int deviceId : deviceIds) {
    		InputDevice dev = InputDevice.getDevice(deviceId);

    		String devicestr = dev.getName().trim();

	        if(BARCODE_DEVICES.equals(devicestr))
	        	return true;
		}        	
    	
    	return false;    	
    }
    ////////////////////////////////////////////////////////	
	 private final LocationListener lbs_listener = new LocationListener() {
		        public void onLocationChanged(Location location) {
                    // Each fix goes to native code as latitude, then longitude, with type 0.
                    GoogleMapMyPosition((float)location.getLatitude(), (float)location.getLongitude(), 0);
		        }

		        public void onProviderDisabled(String provider) {

		        }

		        public void onProviderEnabled(String provider) {

		        }

		        public void onStatusChanged(String provider, int status, Bundle extras) {

		        }
		  };
		  
	private LocationManager lbs_locationManager =null;
	
	/**
	 * Starts updates only when none are running, so repeated calls are ignored until LBS_Stop
	 * clears the manager. GPS is used when it is enabled and the network provider otherwise.
	 * Updates come at most every 1000 ms and only after 10 m of movement.
	 */
	private void LBS_Start(){
		if( lbs_locationManager==null ){
			lbs_locationManager = (LocationManager) MainActivity.theApp.getSystemService(Context.LOCATION_SERVICE);
			if ( lbs_locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) 
	        {
				lbs_locationManager.requestLocationUpdates(
	      	      LocationManager.GPS_PROVIDER, 1000, 10, lbs_listener);
	        }
			else{
				lbs_locationManager.requestLocationUpdates(
					  LocationManager.NETWORK_PROVIDER, 1000, 10, lbs_listener);
			}
		}	
	}
	
	private void LBS_Stop(){
		if( lbs_locationManager!=null ){
			// Removing the listener and clearing the manager lets a later LBS_Start register
			// again.
			lbs_locationManager.removeUpdates(lbs_listener);
			lbs_locationManager =null;
		}
	}
	
	/**
	 * Hides the soft keyboard for the focused view; with nothing focused it does nothing.
	 */
	public static void closeKeyboard(){
	     InputMethodManager imm = (InputMethodManager) theApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
	     View view = theApp.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	/**
	 * Builds a long string from device identifiers, adds a fixed suffix, hashes it with MD5 and
	 * returns the 32 uppercase hex digits. The current time, down to the second, is part of the
	 * input, so calls made in different seconds give different results.
	 */
	static String getUniquePsuedoID() {
        // Builds an ID from several device identifiers; any that cannot be read
        // is replaced by a random number.
		String m_szDevIDShort="";
        String m_szLongID="";
        Random rand = new Random(System.currentTimeMillis());

        String m_szIMEI="";
        try{
            TelephonyManager tm = (TelephonyManager) theApp.getSystemService(Context.TELEPHONY_SERVICE);
            m_szIMEI = tm.getDeviceId();
        }catch(Exception e){
            m_szIMEI=String.valueOf(Math.abs(rand.nextInt()));
        }

        try{
            // "35" followed by thirteen digits, each being the length of one build field modulo
            // 10. A BOARD of length 7 adds "7", and one of length 12 adds "2".
            m_szDevIDShort = "35" +
                    (Build.BOARD.length() % 10) +
                    (Build.BRAND.length() % 10) +
                    (Build.CPU_ABI.length() % 10) +
                    (Build.DEVICE.length() % 10) +
                    (Build.DISPLAY.length() % 10) +
                    (Build.HOST.length() % 10) +
                    (Build.ID.length() % 10) +
                    (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length() % 10) +
                    (Build.PRODUCT.length() % 10) +
                    (Build.TAGS.length() % 10) +
                    (Build.TYPE.length() % 10) +
                    (Build.USER.length() % 10);
        }catch(Exception e){
            m_szDevIDShort=String.valueOf(Math.abs(rand.nextInt()));
        }

        String m_szAndroidID="";
        try{
            m_szAndroidID=Settings.Secure.getString(
                theApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            m_szAndroidID=String.valueOf(Math.abs(rand.nextInt()));
        }

        String m_szWLANMAC="";
        try{
            WifiManager wm = (WifiManager) theApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        }catch(Exception e){
            m_szWLANMAC=String.valueOf(Math.abs(rand.nextInt()));
        }

        String m_szBTMAC="";
        try{
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            m_szBTMAC = m_BluetoothAdapter.getAddress();
        }catch(Exception e){
            m_szBTMAC=String.valueOf(Math.abs(rand.nextInt()));
        }

        String szTimeNow="";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
            szTimeNow = sdf.format(new Date());
        }catch(Exception e){
            szTimeNow=String.valueOf(Math.abs(rand.nextInt()));
        }

        // The parts are joined in this order: IMEI, short ID, Android ID, Wi-Fi MAC, Bluetooth
        // MAC, time.
        m_szLongID=m_szIMEI+m_szDevIDShort+m_szAndroidID+m_szWLANMAC+m_szBTMAC+szTimeNow;

        m_szLongID=m_szLongID+"edxschoolkiosk";

        // compute md5
        MessageDigest m = null;
        try {

            m = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        //get md5 bytes
        byte p_md5Data[] = m_szLongID.getBytes();
        int p_md5Len = m_szLongID.length();
        m.update(p_md5Data, 0, p_md5Len);
        byte p_number[] = m.digest();
        // build the hex string of the digest
        String m_szUniqueID = "";
        // Each byte becomes two digits. 0x0A is 10, so it gets a leading "0" and then "a", while
        // 0xAB gives "ab". Sixteen digest bytes give 32 characters.
        for(int i = 0; i< p_number.length ; i= i+1)
        {
            int shortMessageDigest = 0xFF & p_number[i];
            if(shortMessageDigest <= 0x0F)
            {
                m_szUniqueID += "0";
            }
            //hex decimal only can express 0 ~ F,so we need to convert byte to unsigned
            m_szUniqueID += Integer.toHexString(shortMessageDigest);

        }
        m_szUniqueID = m_szUniqueID.toUpperCase();
        Log.v(
				"MainActivity",
				"m_szUniqueID=" + m_szUniqueID);

        return m_szUniqueID;
    }

	/**
	 * The call* methods below share one pattern. They run on the caller's thread, put their
	 * arguments in a Bundle, or in arg1 or obj, and queue a message, returning before the work is
	 * done. The work runs later in JNI_Handler.
	 */
	static void callCameraPreviewOpen(String dimen){
        Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("dimen", dimen);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.CAMERA_PREVIEW_OPEN.ordinal();
        JNI_Handler.sendMessage(msg);       
    }

    static void callCameraPreviewClose(){
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.CAMERA_PREVIEW_CLOSE.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callQRScanner(){
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.QRCODE_SCANNER.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callQRScannerClose(){
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.QRCODE_SCANNER_CLOSE.ordinal();
        JNI_Handler.sendMessage(msg);
    }

// photo gallery
    static void callPhotoGallery() {
        Message msg = new Message();
        msg.what=JNI_HANDLE_CALL.PHOTO_GALLERY.ordinal();
        JNI_Handler.sendMessage(msg);
    }

// camera
    static void callCamera() {
        Message msg = new Message();
        msg.what=JNI_HANDLE_CALL.CAMERA.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
// import file
    static void callImportFile(String dirstr)
    {
        // Always asks for pdf files in the given directory.
        Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("DIR", dirstr);
        b.putString("EXT", "pdf");
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.IMPORT_FILE.ordinal();
        JNI_Handler.sendMessage(msg);
    }
   
// open video gallery
    static void callOpenVideo()
    {
        Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.OPEN_VIDEO.ordinal();
        JNI_Handler.sendMessage(msg);
    }
// get IP 
static void callGetHostByName(String domain_name)
{
    // The resolved address comes back through getHostByNameResult, and only when the lookup
    // succeeds.
    Message msg= new Message();
    Bundle b =new Bundle();
    
    b.putString("NAME", domain_name);
    msg.setData(b);
    msg.what=JNI_HANDLE_CALL.SERVER_IP.ordinal();
    JNI_Handler.sendMessage(msg);
}
static void callInternetConnectivity()
{
    // The answer arrives later through getWiFiStatusCode, not as a return value.
    Message msg= new Message();
    msg.what=JNI_HANDLE_CALL.INTERNET_CONNECT.ordinal();
    JNI_Handler.sendMessage(msg);
}

    private void initData() {
        writeTxtToFile("txt content", "/sdcard/Test/", "log.txt");
    }

    /**
     * Appends the content plus CRLF to filePath followed by fileName. The two are joined directly,
     * so filePath must end with a separator. Mode "rwd" writes content and metadata synchronously,
     * and seeking to the current length makes each call append. Errors are only logged.
     */
    public void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(filePath, fileName);

        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    // 生成文件
    public File makeFilePath(String filePath, String fileName) {
        // Creates the directory and then an empty file when either is missing, and returns the
        // File in every case.
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    // 生成文件夹
    public static void makeRootDirectory(String filePath) {
        // mkdir creates only the last directory of the path, so its parent must already exist.
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
 		
    /**
     * Writes content to the app-private file hxy.txt in MODE_PRIVATE, replacing whatever it held;
     * try-with-resources closes the stream. Failures are logged and not reported to the caller.
     */
    static void saveToSDCard(String content) {
        String fileName = "rope_data_" + new SimpleDateFormat("yyyy-MM").format(new Date()) + ".txt";
        try {
            try (FileOutputStream outputStream = theApp.openFileOutput("hxy.txt",Context.MODE_PRIVATE)) {
                outputStream.write(content.getBytes());
                outputStream.flush();
            }
            Log.v("saveToSDCard", "success");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v("saveToSDCard", "e.printStackTrace()");
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("saveToSDCard", "e.printStackTrace()2");
        }
    }
    
// convert to PDF
	static void callConvertPDF()
	{
		Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.CONVERT_PDF.ordinal();
        JNI_Handler.sendMessage(msg);
	}

// open sound
	static void callOpenSound(String filestr)
	{
		// Passes the path as DIR with "snd" as EXT.
		Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("DIR", filestr);
        b.putString("EXT", "snd");
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.OPEN_SOUND.ordinal();
        JNI_Handler.sendMessage(msg);
	}
    
// open url 
	static void callOpenUrl(String urlstr)
	{
		// The URL is opened with ACTION_VIEW in msgCallOpenUrl.
		Message msg= new Message();
        Bundle b =new Bundle();
        b.putString("URL", urlstr);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.OPEN_URL.ordinal();
        JNI_Handler.sendMessage(msg);
	}

	static int callGetInternetStatus()
	{
	    // Answers on the calling thread, unlike callInternetConnectivity. A connecting network
	    // counts as online here: 1 means connected or connecting, 0 means neither.
	    boolean connected = false;
	    ConnectivityManager connectivityManager = (ConnectivityManager) theApp.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
	    if(connected)
	    	return 1;
	    else
	    	return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Chains permission prompts. After the coarse location answer (100) it asks for fine
        // location, after fine location (101) for notification policy, and after camera (102) or
        // audio (103) for external storage. Codes 104 and 105, and the code 1 used by
        // requestPermissionMust, end the chain. The grant results are not read, so the next prompt
        // follows a denial as well as a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            callCheckPermissions(1);
        } else if (requestCode == 101) {
            callCheckPermissions(5);
        } else if (requestCode == 103) {
            callCheckPermissions(4);
        } else if (requestCode == 102) {
            callCheckPermissions(4);
        }
    }

    /**
     * The callCheck* methods share one rule. On API 22 and older, or when the permission is
     * already granted, they return true. Otherwise they start a request with their own code and
     * return false at once, and the answer arrives in onRequestPermissionsResult.
     */
    static boolean callCheckCoarseLocation()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                return false;
            }
        }
        return true;
    }

    static boolean callCheckFineLocation()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                return false;
            }
        }
        return true;
    }

    static boolean callCheckNotification()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 105);
                return false;
            }
        }
        return true;
    }

    static boolean callCheckCamera()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 102);
                return false;
            }
        }
        return true;
    }

    static boolean callCheckRecordAudio()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 103);
                return false;
            }
        }
        return true;
    }

    static boolean callCheckExternalStorage()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                return false;
            }
        }
        return true;
    }

    /**
     * 0 is coarse location, 1 fine location, 2 camera, 3 audio, 4 external storage and 5
     * notification policy; other values do nothing. The checks' return values are dropped.
     */
    static void callCheckPermissions(int permissiontype)
    {
        if(permissiontype==0){
            callCheckCoarseLocation();
        }else
        if(permissiontype==1){
            callCheckFineLocation();
        }else
        if(permissiontype==2){
            callCheckCamera();
        }else
        if(permissiontype==3){
            callCheckRecordAudio();
        }else
        if(permissiontype==4){
            callCheckExternalStorage();
        }else
        if(permissiontype==5){
            callCheckNotification();
        }
    }

	/**
	 * Returns 0 when Bluetooth is on and the device supports LE, and 2 when Bluetooth is off. It
	 * returns 1 when there is no adapter, when LE is missing or when any step throws. The off case
	 * returns 2 without checking LE support.
	 */
	static int callCheckBluetooth()
	{
        BluetoothAdapter btAdapter=null;
        try{
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch(Exception e){
        return 1;
        }
        if (null == btAdapter) {
        	return 1;
        }

        boolean enabled;
        try{
        	enabled = btAdapter.isEnabled();
        }catch(Exception e){
        	return 1;
        }

        if(enabled == false){
        	return 2;//disabled
        }else{
        	boolean result=false;
        	try{
        	result = theApp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        	}catch(Exception e){
        		return 1;
        	}
        	if(result)
        		return 0;//enabled
        	else
        		return 1;//not support
        }
	}
// open beacons
    static void callOpenBeacons()
    {
        Message msg = new Message();
        msg.what=JNI_HANDLE_CALL.OPEN_BEACONS.ordinal();
        JNI_Handler.sendMessage(msg);
    }

// close beacons
    static void callCloseBeacons()
    {
        Message msg= new Message();
        
        msg.what=JNI_HANDLE_CALL.CLOSE_BEACONS.ordinal();
        JNI_Handler.sendMessage(msg);
    }
// open IPT Rope
    static void callOpenScanIPT()
    {
        // Opening and closing IPT go through the same adapter as beacons; see msgCallOpenIPT.
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.OPEN_IPT.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    // close IPT Rope
    static void callCloseScanIPT()
    {
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.CLOSE_IPT.ordinal();
        JNI_Handler.sendMessage(msg);
    }
// video record
    static void callVideoRecord()
    {
        Message msg=new Message();
        msg.what=JNI_HANDLE_CALL.VIDEO_RECORD.ordinal();
        JNI_Handler.sendMessage(msg);
    }
// augmentedReality
    static void callAugmentedReality(String dimen)
    {
        Message msg=new Message();
        Bundle b =new Bundle();
        
        b.putString("dimen", dimen);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.AUGMENTED_REALITY.ordinal();
        JNI_Handler.sendMessage(msg);
    }
// augmentedReality close
    static void callAugmentedRealityClose()
    {
        Message msg=new Message();
        msg.what=JNI_HANDLE_CALL.AUGMENTED_REALITY_CLOSE.ordinal();
        JNI_Handler.sendMessage(msg);
    }
 // play video fullscreen
    static void callPlayVideoFullscreen(String filestr)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("FILESTR", filestr);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.PLAY_VIDEO.ordinal();
        JNI_Handler.sendMessage(msg);
    }
 // date picker
    static void callDatePicker(String datestr)
    {
        Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("DATESTR", datestr);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.DATE_PICKER.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
// audio record start
    static void callStartAudioRecord()
    {
    	Message msg= new Message();
    	msg.what=JNI_HANDLE_CALL.AUDIO_RECORD_START.ordinal();
        JNI_Handler.sendMessage(msg);
    	
    }
    
 // audio record stop
    static void callStopAudioRecord()
    {    	    	
    	Message msg= new Message();
    	msg.what=JNI_HANDLE_CALL.AUDIO_RECORD_STOP.ordinal();
        JNI_Handler.sendMessage(msg);
    	
    }

    // google map
    static void callMapSetup(String googleSdkKey, String GaodeSdkKey)
    {
        // Stores the keys at once on the calling thread. Set them before callOpenGoogleMap so the
        // fallback check there can see them.
        GoogleMapSdkKey =googleSdkKey;
        GaodeMapSdkKey =GaodeSdkKey;
    }

    static void callOpenGoogleMap(float x, float y, float w, float h, int type)
    {
    	// Values are in pixels of the content view. x and y become the left and top margins and w
    	// and h the size, all truncated toward zero.
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putFloat("POSX", x);
    	b.putFloat("POSY", y);
    	b.putFloat("WIDTH", w);
    	b.putFloat("HEIGHT", h);
        b.putInt("TYPE", type);
    	msg.setData(b);
        msg.what=JNI_HANDLE_CALL.OPEN_GOOGLEMAP.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callMapSetMarkPosition(int tag, float x, float y)
    {
        Message msg= new Message();
        Bundle b =new Bundle();

        b.putInt("TAG", tag);
        b.putFloat("POSX", x);
        b.putFloat("POSY", y);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.MAP_SET_MARK.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callMapRemoveMark(int tag)
    {
        Message msg= new Message();
        Bundle b =new Bundle();

        b.putInt("TAG", tag);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.MAP_DEL_MARK.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callCloseGoogleMap()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.CLOSE_GOOGLEMAP.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callSetGoogleMapView(float x, float y)
    {
        Message msg= new Message();
        Bundle b =new Bundle();

        b.putFloat("X", x);
        b.putFloat("Y", y);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.SET_GOOGLEMAP_VIEW.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callGetGoogleMapDist(float x, float y)
    {
        // Runs on the caller's thread, not through the handler, and needs an open map because
        // mMapView is used without a check. The cast truncates, so 123.9 becomes 123.
        mDisResult = (int)mMapView.CalcMapDist(x, y);
    }
    

    static int callGetDistResult()
    {
        return mDisResult;
    }

    static void callAddGoogleMapMark(String mark_title, String mark_desc, float x, float y, String iconName, int itag)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();

        b.putFloat("X", x);
        b.putFloat("Y", y);
        b.putString("TITLE", mark_title);
        b.putString("DESC", mark_desc);
        b.putString("ICONNAME", iconName);
        b.putInt("TAG", itag);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.ADD_GOOGLEMAP_MARK.ordinal();
        JNI_Handler.sendMessage(msg);
    }
 // update my location
    static void callUpdateMyLocation()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.MAP_GET_POS.ordinal();
        JNI_Handler.sendMessage(msg);
    }  
    
    static void callSetGoogleMapVisible(boolean isVisible)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putBoolean("VISIBLE", isVisible);
    	msg.setData(b);
        msg.what=JNI_HANDLE_CALL.SET_GOOGLEMAP_VISIBLE.ordinal();
        JNI_Handler.sendMessage(msg);    	    	    	    	    
    }
    
    static boolean callCheckService()
    {
    	// Returns mMapSupport as it stands now. The check queued here updates it only when the
    	// handler runs, so this caller gets the earlier result.
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.CHECK_MAP_SERVICE.ordinal();
        JNI_Handler.sendMessage(msg);
        return mMapSupport;
    }
    
    static void callLBS_Start()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.LBS_START.ordinal();
        JNI_Handler.sendMessage(msg);    	    	  	    	
    }
    
    static void callLBS_Stop()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.LBS_STOP.ordinal();
        JNI_Handler.sendMessage(msg);    	    	  	    	
    }
    
    static void callWxLogin() {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.WECHAT_LOGIN.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static boolean callIsWXAppInstalled() {
    	// Needs regToWX to have run in onCreate.
    	return wxApi.isWXAppInstalled();
    }

    static void callDownloadBlob(String blobName, String filepath, String sas_key, int postid, String userData, int uat) {
        // The parameter order here differs from msgCallDownloadBlob; the Bundle keys carry each
        // value to the right parameter.
        Message msg= new Message();
        Bundle b =new Bundle();

        b.putString(updownload_blobName_tag, blobName);
        b.putString(updownload_filePath_tag, filepath);
        b.putString(updownload_sasKey_tag, sas_key);
        b.putString(updownload_userData_tag, userData);
        b.putInt(updownload_postID_tag, postid);
        b.putInt(updownload_uat_tag, uat);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.DOWNLOAD_BLOB.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    
    static void callUploadBlob(String blobJsonString) {
		// Expects a JSON object with blobName, filepath, eventID, user_aid, sas, url and
		// container, plus numeric postID and uat. Invalid JSON, a missing field or a non-numeric
		// number throws, the exception is swallowed and no upload is queued.
		JSONObject replyJson;
	    try {	    	
			replyJson = new JSONObject(blobJsonString);			
	    	String targetBlobname = replyJson.getString("blobName");
	    	String source_pathfile = replyJson.getString("filepath");
	    	int postid = replyJson.getInt("postID");
	    	String eventID = replyJson.getString("eventID");
	    	String user_aid = replyJson.getString("user_aid");
	    	String sasKey = replyJson.getString("sas");
			int uat = replyJson.getInt("uat");
			String url = replyJson.getString("url");
            String container = replyJson.getString("container");

	    	// The log line includes the SAS key value.
	    	Log.v("MainActivity", "callUploadBlob: targetBlobname="+targetBlobname+" source_pathfile="+source_pathfile+" sasKey="+sasKey +" eventID="+eventID +" user_aid="+user_aid+" postid="+postid + " uat="+uat);
	    	Message msg= new Message();
	        Bundle b =new Bundle();
	        
	        b.putString(updownload_blobName_tag, targetBlobname);
	        b.putString(updownload_filePath_tag, source_pathfile);
	        b.putString(updownload_sasKey_tag, sasKey);
	        b.putInt(updownload_postID_tag, postid);
	        b.putString(updownload_eventID_tag, eventID);
	        b.putString(updownload_userID_tag, user_aid);
			b.putInt(updownload_uat_tag, uat);
			b.putString(updownload_url_tag, url);
            b.putString(updownload_container_tag, container);
	        msg.setData(b);
	        msg.what=JNI_HANDLE_CALL.UPLOAD_BLOB.ordinal();
	        JNI_Handler.sendMessage(msg);

	    } catch (Exception e) {
		}
    }
    
    static void callGetVersion() {
        Message msg = new Message();
        msg.what = JNI_HANDLE_CALL.GET_VERSION.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callTTSLanguage(int locale)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putInt("locale", locale);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.TTS_LANG.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static void callTTS(String speech)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("text", speech);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.TTS.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static int callTTSCheckBusy(){
    	// 1 while the engine is speaking; 0 while it is idle or when no engine exists.
    	int busy=0;
    	if(text2speech!=null){
	    	if(text2speech.isSpeaking()==true)
	    		busy=1;
    	}
    	
    	return busy;
    }
    
    static void callTTSAddFile(String speech, String filestr)
    {
    	Message msg= new Message();
        Bundle b =new Bundle();
        
        b.putString("text", speech);
        b.putString("filename", filestr);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.TTS_ADD_FILE.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static void callTTSStop()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.TTS_STOP.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static void callTTSOpen()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.TTS_OPEN.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static void callTTSClose()
    {
    	Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.TTS_CLOSE.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callSetUSBQRcodeEnable(int enable)
    {
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.USB_QRCODE_ENABLE.ordinal();
        // The flag goes in arg1, and the receiving method enables only on 1.
        msg.arg1=enable;
        JNI_Handler.sendMessage(msg);
    }
    static void callSetUSBBleCardEnable(int enable)
    {
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.USB_BLE_CARD_ENABLE.ordinal();
        msg.arg1=enable;
        JNI_Handler.sendMessage(msg);
    }
    
    static float callGetStorageAvaliable()
    {
        // Free space on the data partition in MiB. Blocks times block size is computed as a long
        // before the float division, so 262144 blocks of 4096 bytes give 1073741824 bytes and then
        // 1024.0.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        float availableMSize=availableBlocks*blockSize*1.0f/1024/1024;

        return availableMSize;
    }

    static void callOpenHtml(String fileStr)
    {
        Message msg= new Message();
        msg.what=JNI_HANDLE_CALL.OPEN_HTML.ordinal();
        // The path is carried as obj, and the handler casts it back to String.
        msg.obj=fileStr;
        JNI_Handler.sendMessage(msg);
    }

    static void callGetStoreVersion()
    {
        Message msg= new Message();

        msg.what=JNI_HANDLE_CALL.GET_STORE_VERSION.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callNotificationRegistration(String userTAG)
    {
        Message msg= new Message();
        Bundle b =new Bundle();

        // The user tag is read back under "userTag" and given to registerWithNotificationHubs.
        b.putString("userTag", userTAG);
        msg.setData(b);
        msg.what=JNI_HANDLE_CALL.AZURE_NOTIFICATION_REG.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    public void msgCallCameraPreviewOpen(String dimen)
    {

        try{
            // Reads the integer strings w, h and f, plus fps, which defaults to "0", and adds one
            // preview with mode 1 unless a preview already exists. Bad JSON or a missing key is
            // ignored, and the values must parse as integers.
            JSONObject replyJson =new JSONObject(dimen);
            String w =replyJson.getString("w");
            String h =replyJson.getString("h");
            String f =replyJson.getString("f");
            String fps ="0";
            if(replyJson.has("fps")){
                fps =replyJson.getString("fps");
            }
            
            if(m_CamPreview==null) {
                m_CamPreview = new CameraPreview(this, Integer.parseInt(w), Integer.parseInt(h), Integer.parseInt(f), Integer.parseInt(fps), 1);
                mFrameLayout.addView(m_CamPreview);
            }
                
        }catch(JSONException e)
        {
            
        }       
    }

    public void msgCallCameraPreviewClose()
    {
        // Stops the camera before removing the view, and clears the field so a new preview can be
        // opened.
        if(m_CamPreview !=null){
            m_CamPreview.stopCamera();
            mFrameLayout.removeView(m_CamPreview);
            m_CamPreview=null;
        }
    }
    
    public void msgCallTTSLanguage(int locale){
    	// 1 picks Cantonese for Hong Kong, 2 Chinese for mainland China, 3 British English and 4
    	// Chinese for Taiwan. The index is stored even when no engine exists, and other values
    	// change nothing.
    	tts_lang_index =locale;
    	if(text2speech!=null){
	    	if(tts_lang_index==1){
	    		text2speech.setLanguage(new Locale("yue", "HK"));
		    	Log.v(TAG, "msgCallTTSLanguage China HK");
	    	}else if(tts_lang_index==2){
	     		text2speech.setLanguage(new Locale("zh", "CN"));
		    	Log.v(TAG, "msgCallTTSLanguage China");
	    	}else if(tts_lang_index==3){
	    		text2speech.setLanguage(Locale.UK);
		    	Log.v(TAG, "msgCallTTSLanguage UK");
	    	}else if(tts_lang_index==4){
	    		text2speech.setLanguage(new Locale("zh", "TW"));
		    	Log.v(TAG, "msgCallTTSLanguage China Taiwan");
	    	}
    	}
    }
    
    public void msgCallTTS(String speech){
    	if(text2speech!=null){
	    	// do tts here 	 
	        text2speech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);  
	        Log.v(TAG, "msgCallTTS speech="+speech);
    	}
    }
    
    public void msgCallTTSAddFile(String speech, String filestr){    	
    	if(text2speech!=null){
	    	// Links the text to a sound file, so later speak calls with exactly that text play the
	    	// file instead.
	    	text2speech.addSpeech(speech, filestr);
	    	Log.v(TAG, "msgCallTTSAddFile text="+speech+", filename="+filestr);    		    		
    	}
    }
    
    public void msgCallTTSStop(){
    	if(text2speech!=null){
	        text2speech.stop();
	        Log.v(TAG, "msgCallTTSStop Stop");
    	}
    }
    
    public void msgCallTTSOpen(){    	
    	// Closes any existing engine first so only one exists. The new engine starts
    	// asynchronously and gets the stored language in onInit, but only when init did not report
    	// an error.
    	msgCallTTSClose();
    	
    	text2speech = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener(){  
            @Override  
            public void onInit(int status) {  
                if(status != TextToSpeech.ERROR){  
                	msgCallTTSLanguage(tts_lang_index);
              }  
           } 
        });  
    }
    
    public void msgCallTTSClose(){
    	if(text2speech!=null){
	    	// stop and then shutdown release the engine, and the null field marks it closed for
	    	// every other TTS method.
	    	text2speech.stop(); // 不管是否正在朗读TTS都被打断 
	        text2speech.shutdown(); // 关闭，释放资源 
	        text2speech=null;
	        Log.v(TAG, "msgCallTTSStop Close");
    	}
    }

    public void msgCallQRScanner()
    {
        // Starts a new scanner activity on each call and remembers the intent for
        // msgCallQRScannerClose.
        scanScreen = new Intent(getApplicationContext(), QRScanActivity.class);
        startActivity(scanScreen);
    }

    public void msgCallQRScannerClose()
    {
        if(scanScreen != null){
            QRScanActivity.callQRScannerClose();
            scanScreen = null;
        }
    }

    public void msgCallSetUSBQRcodeEnable(int enable)
    {
        // Only 1 enables; any other value disables, and characters already gathered stay in the
        // buffer.
        scannerEnable =(1==enable);
    }

    public void msgCallSetUSBBleCardEnable(int enable)
    {
        bleCardEnable =(1==enable);
    }

    public void msgCallOpenHtml(String fileStr)
    {
        Intent intent = new Intent(this.getApplicationContext(), HtmlActivity.class);
        intent.putExtra("filePath",fileStr);
        // Uses REQUEST_FILE_SELECT so onActivityResult can send the page result back to native
        // code.
        startActivityForResult(intent,REQUEST_FILE_SELECT);
    }

    public void msgCallGetStoreVersion()
    {
        //get remote play store version
        VersionChecker versionChecker = new VersionChecker(new VersionChecker.VersionCheckerListener() {
            @Override
            public void returnStoreVersion(String storeVersion) {
                getStoreAppVersionString(storeVersion);
            }
        });
        versionChecker.execute();
    }

    public void msgCallPhotoGallery()
    {

            ImagePicker.getInstance();
            ImagePicker.openPhoto();
    }

    public void msgCallCamera()
    {

            ImagePicker.getInstance();
            ImagePicker.openCamera();
    }

    public void msgCallOpenUrl(String url)
    {
        // The URL text is parsed as-is and left for the system to open with a matching app.
        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(intent);
    }
 
	public void msgCallImportFile(String dirStr, String extStr)
	{
		// The directory and extension reach FileExplore as the extras dirstr and extstr.
		Intent intent = new Intent(this.getApplicationContext(), FileExplore.class);
		intent.putExtra("dirstr",dirStr);
		intent.putExtra("extstr",extStr);
		startActivity(intent);
	}
	
	public void msgCallOpenVideo()
	{
		Intent intent = new Intent(this.getApplicationContext(), GalleryVideoPickerActivity.class);
		startActivity(intent);
	}
	
	public void msgCallGetHostByName(String domain_name)
	{
        try{ 
            // The lookup blocks the handler thread. On success the address goes to native code. On
            // failure only a log line is written and native code gets no answer.
            InetAddress domain_address = InetAddress.getByName(domain_name); 
            String domain_ip = domain_address.getHostAddress();
            Log.v("cocos2d-x debug info", "msgCallGetHostByName domain_ip=" + domain_ip);
            getHostByNameResult(domain_ip);
        }catch(UnknownHostException e){ 
        	Log.v("cocos2d-x debug info", "msgCallGetHostByName error");
        }
	}

	public void msgCallOpenSound(String dirStr, String extStr) {

	}
	
	public void msgCallConvertPDF() {

    }
	
	public void msgCallInternetConnectivity()
	{
        // Passes isOnline's -1, 0 or 1 straight to native code.
        int ping_status = isOnline();
        getWiFiStatusCode(ping_status);
	}

    public void msgCallOpenBeacons(){

        // Gets the default adapter once and starts an LE scan. Without Bluetooth hardware the
        // adapter stays null and nothing starts. msgCallOpenIPT shares this adapter and callback.
        if(null == mBluetoothAdapter){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (null != mBluetoothAdapter) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    public void msgCallCloseBeacons(){
        if(null != mBluetoothAdapter)
        {
            // Stopping clears mBluetoothAdapter, which also ends any IPT scan and keeps onResume
            // from restarting it.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter=null;
        }
    }

    /**
     * IPTropeScanning switches mLeScanCallback into rope parsing; ropeScanning adds rope detection
     * in the beacon branch.
     */
    boolean IPTropeScanning =false;
    boolean ropeScanning =false;
    
    public void msgCallOpenIPT(){

        // Starts the same scan as msgCallOpenBeacons and sets the flag. While the flag is set, the
        // callback parses only IPT rope adverts and skips beacon parsing.
        if(null == mBluetoothAdapter){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (null != mBluetoothAdapter) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        IPTropeScanning =true;
    }
    public void msgCallCloseIPT(){
        if(null != mBluetoothAdapter)
        {
            // Clears the adapter and the IPT flag; ropeScanning stays as it was.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter=null;
        }

        IPTropeScanning =false;
    }
	

	public void msgCallVideoRecord()
	{
		Log.v(TAG, "msgCallVideoRecord");
		Intent intent = new Intent(this.getApplicationContext(), CameraAppActivity.class);
		startActivity(intent);
	}
	
	public void msgCallPlayVideoFullscreen(String filestr)
	{
		Log.v(TAG, "msgCallPlayVideoFullscreen");
		// The file path reaches VideoPlayer as the extra filestr.
		Intent intent = new Intent(this.getApplicationContext(), VideoPlayer.class);
		intent.putExtra("filestr",filestr);
		startActivity(intent);			
	}

	private DatePickerDialog fromDatePickerDialog = null;
	private SimpleDateFormat dateFormatter = null;
	/**
	 * Becomes 1 once a date is set in the current dialog; the dismiss listener uses it to tell a
	 * cancel from a choice.
	 */
	private int selDateok = 0;

	public void msgCallDatePicker(String datestr)
	{
		// Opens a date dialog on today, or on the date in datestr when it parses as yyyy-MM-dd. An
		// empty or unparsable string keeps today.
		selDateok =0;
	
		int year, month, day;
		Calendar currentDate = Calendar.getInstance();
		year = currentDate.get(Calendar.YEAR);
		month = currentDate.get(Calendar.MONTH);
		day = currentDate.get(Calendar.DATE);
		Log.v(TAG, "year="+year+" month="+month+" day"+day);
		if(datestr.length()>0)
		{
			try{
				Date date = new SimpleDateFormat("yyyy-MM-dd").parse(datestr);
				// Date counts years from 1900 and months from 0, so a string with month 03 gives
				// month index 2, which is what DatePickerDialog expects.
				year = date.getYear()+1900;
				month = date.getMonth();
				day = date.getDate();
				
				Log.v(TAG, "datestr="+datestr+"  year="+year+"  month="+month+"  day"+day);			
			}catch (Exception exception) {
				}

		}
				
		fromDatePickerDialog =new DatePickerDialog( this
                , AlertDialog.THEME_HOLO_LIGHT
                , new DatePickerDialog.OnDateSetListener() {

		     public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		    	 	selDateok = 1;
		    	 
		            Calendar newdate = Calendar.getInstance();
		            newdate.set(year, monthOfYear, dayOfMonth);
		            // The choice is formatted back as yyyy-MM-dd, with the month one above
		            // monthOfYear.
		            dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		            String selDateStr =dateFormatter.format(newdate.getTime());
		            getDatePickerString(selDateStr);
			        Log.v(TAG, "onDateSet getDatePickerString = " +selDateStr);
		     }
		   		},year,month,day );

		// Dismiss also fires after a date is set, so the flag limits getDatePickerCancel to
		// dialogs closed without a choice.
		fromDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if( selDateok == 0 ){
					 Log.v(TAG, "onDismiss DatePicker");
		             getDatePickerCancel();
				}
			}
		});
		fromDatePickerDialog.show();
	}
	
	public void msgCallStartAudioRecord()
	{
		// Recording runs in AudioRecordingService, and the stop method targets the same service
		// class.
		Intent intent = new Intent(this, AudioRecordingService.class);
		startService(intent);
	}
	
	public void msgCallStopAudioRecord()
	{
		Intent intent = new Intent(this, AudioRecordingService.class);
		stopService(intent);
	}
    
    public void msgCallOpenGoogleMap(float x, float y, float w, float h, int type) {
        // Type 0 becomes 1 when the map service check failed and a GaodeMapSdkKey is set. Any open
        // map is closed first. A new container is then placed at the given margins and size, the
        // map view is built inside it, and the container is added over the content.
        if((0==type) && (!mMapSupport) && (!"".equals(GaodeMapSdkKey))) {
            type =1;
        }
        
    	msgCallCloseGoogleMap();
    	mMapLayout =new FrameLayout(this);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

    	params.leftMargin = (int)x;
    	params.topMargin = (int)y;
    	params.width = (int)w;
    	params.height = (int)h;
    	params.gravity =Gravity.LEFT | Gravity.TOP;
        
        mMapLayout.setLayoutParams(params);
        // The map view gets the container and adds its content there; mMapView stays set until
        // msgCallCloseGoogleMap.
        mMapView  =new Cocos2dxMapView(this, mMapLayout, type);

        addContentView(mMapLayout, params);        
        Log.v("MainActivity", "new Cocos2dxMapView");
    }

    public void msgCallCloseGoogleMap(){  
        try {
            if (mMapLayout != null) {
                // Detaches the container from its parent and clears both fields. If detaching
                // throws, the fields are still cleared so a new map can open.
                ViewGroup viewGroup = (ViewGroup) mMapLayout.getParent();
                viewGroup.removeView(mMapLayout);
                mMapLayout.removeAllViews();
                mMapView = null;
                mMapLayout = null;
            }
        }catch(Exception e)
        {
            mMapView = null;
            mMapLayout = null;
        }
    }
    
    public void msgCallSetGoogleMapVisible(boolean isVisible){
    	if( mMapLayout!=null ){
    		if(isVisible)
    			mMapLayout.setVisibility(View.VISIBLE);
    		else
    			mMapLayout.setVisibility(View.GONE);
    	}
    }
    
    public void msgCallWxLogin() {
    	
    	// Requests the snsapi_userinfo scope with the state edx_login, both sent with the request.
    	final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "edx_login";
		wxApi.sendReq(req);
    }
    
    public void msgMapSetMarkPosition(int tag, float x, float y) {
        // This method and the two below do nothing while no map is open.
        if (mMapView != null) {
            mMapView.UpdateMarkPosition(tag, x, y);
        }
    }

    public void msgMapRemoveMark(int tag) {
        if (mMapView != null) {
            mMapView.RemoveMark(tag);
        }
    }

    public void msgUpdateMyLocation() {
        if (mMapView != null) {
            mMapView.UpdateMyLocation();
        }
    }
    
    public void msgCallDownloadBlob(int postid, String blobName, String filepath, String userData, String sas_key, int uat) {
    	Log.v(TAG, "msgCallDownloadBlob: pid="+postid+" blobName="+blobName+"    filepath = " + filepath);
        // Starts a BlobDownloadAsyncTask with this activity and returns at once.
        new BlobDownloadAsyncTask(this,postid,blobName,filepath,userData, sas_key, uat).execute();
    }
    
    public void msgCallUploadBlob(int postid, String targetBlobname, String source_pathfile, String sasKey,String eventID,String user_aid, int uat, String url, String container){
    	Log.v(TAG, "msgCallUploadBlob: blobName="+targetBlobname+" filepath="+source_pathfile+" sas_key="+sasKey +" eventID="+eventID +" userID="+user_aid+" uat="+uat);
        // Starts a BlobUploadAsyncTask with this activity and returns at once; the log line
        // includes the SAS key value.
        new BlobUploadAsyncTask(this,postid, targetBlobname, source_pathfile, sasKey,eventID,user_aid, uat, url, container).execute();
    }
    
    public void msgCallGetVersion() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "not available";
        }
        // A version name of the form "a_b" is reported as "package:a:b", otherwise as "package:version:"
        String[] myVersionNumbers = versionName.split("_");
        String versionString;
        if(myVersionNumbers.length == 2) {
            versionString = packageName + ":" + myVersionNumbers[0] + ":" + myVersionNumbers[1];
        }  else {
            versionString = packageName + ":" + versionName + ":";
        }
        Log.v("cocos2d-x debug info", "msgCallGetVersion packageName = " + packageName + "    myVersionName = " + versionName);
        getAppVersionString(versionString);
    }

    public void msgCallAugmentedReality(String dimen)
    {
        try{
            // Uses the same JSON and the same one-preview rule as msgCallCameraPreviewOpen, but
            // builds the preview with mode 0.
            JSONObject replyJson =new JSONObject(dimen);
            String w =replyJson.getString("w");
            String h =replyJson.getString("h");
            String f =replyJson.getString("f");
            String fps ="0";
            if(replyJson.has("fps")){
                fps =replyJson.getString("fps");
            }
            Log.v(TAG, "Starting msgCallAugmentedReality w="+w+" h="+h);

            if(m_CamPreview==null) {
                m_CamPreview = new CameraPreview(this, Integer.parseInt(w), Integer.parseInt(h), Integer.parseInt(f), Integer.parseInt(fps), 0);
                mFrameLayout.addView(m_CamPreview);
            }
        }catch(JSONException e)
        {

        }
    }

    public void msgCallAugmentedRealityClose()
    {
        if(m_CamPreview !=null){
            m_CamPreview.stopCamera();
            mFrameLayout.removeView(m_CamPreview);
            // Also clears m_CamView, which the preview close path leaves as it is.
            m_CamView=null;
            m_CamPreview=null;
        }
    }

    private boolean checkPlayServices() {
    	    	
    	// Returns true only when Play Services are ready. A resolvable problem shows the error
    	// dialog. Any other problem shows a toast and finishes the activity. In both failure cases
    	// it returns false.
    	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
            	googleAPI.getErrorDialog(this, result,	PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            else {
                Log.i(TAG, "This device is not supported by Google Play Services.");
                ToastNotify("This device is not supported by Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    public void registerWithNotificationHubs(final String userTag)
    {   
        Log.i(TAG, " Registering with Notification Hubs userTag=" + userTag);
        if (!checkPlayServices())
            return;
        gcm = GoogleCloudMessaging.getInstance(this);
        // Registration runs on a new thread because gcm.register and hub.register block on the
        // network; failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = gcm.register(NotificationSettings.SenderId);
                    NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                            NotificationSettings.HubListenConnectionString, theApp);
                    Log.i(TAG, "Registered with Notification Hubs, id=" + hub.register(token, userTag));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to register with Notification Hubs", e);
                }
            }
        }).start();
    }

	public static void ToastNotify(final String notificationMessage) {
		theApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(theApp, notificationMessage, Toast.LENGTH_LONG).show();
            }
        });	
	}

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
          new BluetoothAdapter.LeScanCallback() {

              @Override
              public void onLeScan(final BluetoothDevice device, int rssi,
                                   byte[] scanRecord) {
                  // iBeacon reported as {"uuid":"<uuid>:<major>:<minor>","rssi":..,"dist":..}
                  if(IPTropeScanning)
                  {
                      // In IPT mode only devices named IPT_DEVICE_NAME are parsed. The method
                      // returns before the rope check below, so rope detection happens only
                      // outside IPT mode.
                      String devicename = device.getName();
                      if (!IPT_DEVICE_NAME.equals(devicename))
                          return;

                      int pos = 0;

                      try {
                          // The record is a series of fields, each made of a length byte that
                          // counts the type byte and the data, then the type, then the data. A
                          // length of 0 ends the record.
                          while (pos < scanRecord.length - 2) {
                              //Length of each BLE gap.
                              int fieldLength = scanRecord[pos++] & 0xff;

                              if (fieldLength == 0)
                                  break;

                              // Check GAP Type.
                              int fieldType = scanRecord[pos++] & 0xff;
                              if (fieldType == 0xff) // (Manufacturer Specific data)
                              {
                                  // For the manufacturer field the data bytes are copied out, and
                                  // bytes 1 to 6 give the MAC as hex. The copy must hold at least
                                  // 9 bytes, or an index throws and the advert is dropped.
                                  int scanLength = fieldLength - 1;
                                  int scanOffset = pos;
                                  pos = pos + scanLength;
                                  byte[] bytes = new byte[scanLength];
                                  int j = 0;
                                  for (int i = scanLength; i > 0; i--) {
                                      bytes[j] = scanRecord[scanOffset];
                                      j = j + 1;
                                      scanOffset = scanOffset + 1;
                                  }
                                  String strMacAddress =bytesToHex(bytes,1,6);
                                  //============================================================
                                  // Bytes 7 and 8 hold the skip count low byte first, e.g. 0x34
                                  // then 0x12 gives 0x1234 = 4660. The last data byte, read
                                  // unsigned, is reported as the battery value (0 to 255).
                                  int step = (((bytes[8] & 0xff) << 8) + (bytes[7] & 0xff));
                                  //=======================================================

                                  int batt = bytes[scanLength-1] & 0xff;

                                  JSONObject jsonObject = new JSONObject();
                                  jsonObject.put("rope_mac", strMacAddress);
                                  jsonObject.put("rope_count", step);
                                  jsonObject.put("rssi", rssi);
                                  jsonObject.put("battery", batt);

                                    if(LOG_DEBUG) {
                                        Log.w("Scan devices",jsonObject.toString());
                                    }

                                  iptReturn(jsonObject.toString());

                              }
                              else {
                                  // Skips the data of any other field type, using fieldLength
                                  // minus 1 because the type byte was already read.
                                  pos = pos + fieldLength - 1;
                              }
                          } //while

                      } catch(Exception e){
                          return ;
                      }

                      return;
                  }
                  else {
                      try {
                          // Gives null for records that are not iBeacon adverts. dist carries the
                          // library's proximity value.
                          IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);

                          if (iBeacon != null) {
                              JSONObject jsonObject = new JSONObject();
                              String str_info = iBeacon.getProximityUuid().toLowerCase()
                                      + ":" + iBeacon.getMajor() + ":" + iBeacon.getMinor();
                              jsonObject.put("uuid", str_info);
                              jsonObject.put("rssi", iBeacon.getRssi());
                              jsonObject.put("dist", iBeacon.getProximity());

                              bcReturn(jsonObject.toString());
                          }
                      } catch (Exception e) {
                          if(LOG_DEBUG) {
                              e.printStackTrace();
                          }
                      }
                  }
                  // Every non-IPT scan result goes to the rope host while ropeScanning is set,
                  // whether or not it was a beacon.
                  if(ropeScanning) {
                      bt007host.checkAddRope(device);
                  }
              }
          };

// bt007 rope host
    public final BT007HostAndroid bt007host =new BT007HostAndroid(this) {
        @Override
        public void log(String TAG, String msg)
        {
            Log.e(TAG, msg);
        }

        @Override
        public void onRopeScaned(String os)
        {
            onRopeScanedJNI(os);
        }

        @Override
        public void onRopeConnected(String os) { onRopeConnectedJNI(os); }

        @Override
        public void onRopeDisconnected(String os) { onRopeDisconnectedJNI(os); }

        @Override
        public void onSkipCountUpdate(String os, int count) { onSkipCountUpdateJNI(os, count);}

    };


    private void requestPermissionMust() {
        // From API 23 on, collects whichever of coarse location, fine location, write storage,
        // read storage and camera are missing and requests them in one prompt with code 1. When
        // none are missing, no prompt appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        final List<String> perms = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }

        final String[] permsArray = new String[perms.size()];
        perms.toArray(permsArray);

        if (permsArray.length > 0) {
            ActivityCompat.requestPermissions(this, permsArray, 1);
        }
    }

}
