/*
 * Starts gallery picks and camera captures for a host Activity, then copies each chosen image into
 * the app's private files directory, downsizes it and rewrites it as JPEG before reporting the new
 * file name through a native callback. The static activity must be set through init before
 * openPhoto or openCamera are called. openCamera records the capture path in the static
 * photoFilename, which onActivityResult later reads for PICK_CAMERA. Results arrive only when the
 * host forwards its own onActivityResult to this instance.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class ImagePicker {
	
    private static final String TAG = "ImagePicker";

    private static ImagePicker instance;

    /**
     * NONE is compared against resultCode, not a request code; its value 0 matches
     * Activity.RESULT_CANCELED.
     */
    public static final int NONE = 0;
    public static final int PICK_CAMERA = 1;
    public static final int PICK_ALBUM = 2;
    public static final int PICK_RESULT = 3;
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Set by init and used for every startActivityForResult, getFilesDir and content resolver
     * call; null until init runs.
     */
    private static Activity activity;

    private static String photoFilename;
    
    /**
     * Stays null when external storage is in one of the rejected states; otherwise holds the
     * external root, with /ALS appended once that folder exists or is created.
     */
    private static String storageDirectory;

    /**
     * Creates the shared instance on first call and resolves storageDirectory only then, so later
     * changes in storage state are not picked up.
     */
    public static ImagePicker getInstance() {
		if (instance == null) {
			instance = new ImagePicker();
			getStorageDirectory();
		}
		return instance;
    }

    public void init(Activity activity) {
    	ImagePicker.activity = activity;
    }

    /**
     * Implemented in native code; onImageSaved receives only the file name inside getFilesDir, not
     * the full path.
     */
    public native static void onImageSaved(String fileName, int requestCode);
    public native static void onImageCancel(int requestCode);

    public static void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent, PICK_ALBUM);
    }
    
    public static void openCamera() {
    	// Names the capture after the current GMT time, to the second, with a .jpg suffix.
    	TimeZone gmtTime = TimeZone.getTimeZone("GMT");
    	Date today = Calendar.getInstance(gmtTime).getTime();
    	SimpleDateFormat s = new SimpleDateFormat("yyyMMdd_HHmmss");
        String filename = s.format(today) + ".jpg";
        String path = storageDirectory + "/" + filename;
        File file = new File(path);
    	// Stored so the PICK_CAMERA branch of onActivityResult knows where the camera wrote the
    	// image, since EXTRA_OUTPUT asks the camera app to write to this file.
    	photoFilename = file.getPath();
        Log.v(TAG, "path=" + photoFilename);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    	activity.startActivityForResult(intent, PICK_CAMERA);
    }

    /**
     * Reads the DATA column of the first row that the content URI resolves to; null when there is
     * no cursor or no row.
     */
    private String getFilePathFromContentUri(Uri selectedFileUri,
            ContentResolver contentResolver) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

    	Cursor cursor = contentResolver.query(selectedFileUri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }

        String filePath = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
        }

        cursor.close();
        return filePath;
    }
    
    /**
     * Returns null when the file is missing, when decoding fails, or on any exception.
     */
    public static Bitmap loadFromFile(String filename) {
        try {
            File f = new File(filename);
            if (!f.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(filename);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG quality 80, replacing any existing file; exceptions are caught and
     * dropped, so the caller gets no failure signal.
     */
    public static void saveToFile(String filename, Bitmap bmp) {
        try {
            FileOutputStream out = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch(Exception e) {
            
        }
    }
    
    public static void getStorageDirectory() {
    	// Accepts any state not in this list, so states such as MEDIA_SHARED or MEDIA_CHECKING
    	// also pass.
    	if (!Environment.MEDIA_BAD_REMOVAL.equals(Environment.getExternalStorageState())
        		&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())
        		&& !Environment.MEDIA_NOFS.equals(Environment.getExternalStorageState())
    			&& !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())
    			&& !Environment.MEDIA_UNMOUNTABLE.equals(Environment.getExternalStorageState())
    			&& !Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState()) ) {
    		storageDirectory = Environment.getExternalStorageDirectory().toString();
        	File dir = new File(storageDirectory + "/ALS");
        	if (!dir.exists()) {
        		// If mkdir fails, storageDirectory is left at the external root, so captures are
        		// written there instead of under ALS.
        		boolean result = dir.mkdir();
        		if (result) {
        			storageDirectory = storageDirectory + "/ALS";
        			Log.v(TAG, "Folder " + storageDirectory + " does not exist, folder created.");
        		}
        		else {
        			Log.v(TAG, "Folder " + storageDirectory + " does not exist, cannot create folder.");
        		}
        	}
        	else {
        		storageDirectory = storageDirectory + "/ALS";
        	}
    	}
    }
    
    /**
     * Transfers from position 0 up to the source size in one transferTo call; try-with-resources
     * closes both streams even when it throws.
     */
    public void copy(String src, String dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(new File(src));
             FileOutputStream outStream = new FileOutputStream(new File(dst))) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }
    
    /**
     * Decodes the whole image, scales it to fit 1024 px on its longer side, then rotates it by its
     * EXIF orientation. Example: 3000x2000 gives size 3000 and scale 1024/3000, so a 1024x682
     * bitmap, with 682.67 truncated by the int cast.
     */
    public Bitmap getResizedBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);
        float w = bm.getWidth();
        float h = bm.getHeight();
        float size = 0;
        if (w < h) {
        	size = h;
        } else {
        	size = w;
        }
        // Scale down so that the longer side is at most 1024 px
        float scale = 1;
        if (size > 1024) {
            scale = 1024 / size;
        }

        Bitmap result = Bitmap.createScaledBitmap(bm, (int)(w * scale), (int)(h * scale), false);
        try {

            // Orientation is read from the file, since a Bitmap carries no EXIF; any error here
            // leaves the scaled, unrotated bitmap as the result.
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();

            // Only the three pure rotations are applied; every other value, mirrored ones
            // included, leaves the bitmap as it is.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.e("in orientation", orientation + "");
                // The filter flag smooths the rotated pixels; a 90 or 270 turn swaps width and
                // height.
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(),
                        matrix, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.e("in orientation", orientation + "");
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(),
                        matrix, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.e("in orientation", orientation + "");
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(),
                        matrix, true);
            }

        } catch (Exception e) {
        }

        return result;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled pick or capture reports onImageCancel with the original request code.
    	if (resultCode == NONE) {
    		Log.v("imagepicker", "resultCode=" + resultCode);
            onImageCancel(requestCode);
    		return;
    	}
    	
		if (requestCode == PICK_CAMERA) {
			Log.v("imagepicker", "src path=" + photoFilename);
			// A random UUID name keeps each result from overwriting earlier ones. The copy is
			// resized and then rewritten in place as JPEG 80. If any step throws, the game gets
			// onImageCancel instead of onImageSaved.
			String filename = UUID.randomUUID().toString() + ".jpg";
	    	String dst = activity.getFilesDir() + "/" + filename;
	        Log.v("imagepicker", "dest path=" + dst);
	        try {
				// copy throws when photoFilename is null or the camera wrote no file, and that
				// lands in the catch below.
				copy(photoFilename, dst);
	            File f = new File(dst);
	            Bitmap bitmap = getResizedBitmap(f);
	            // The stream is opened on the file that was just decoded, truncating it before the
	            // resized JPEG replaces it.
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	            bos.close();
			} catch (Exception e) {
	        	Log.e("imagepicker", "copy(imagep, dest) error");
	        	onImageCancel(requestCode);
	        	return;
			}
	    	onImageSaved(filename, requestCode);
	    	return;
		}
		
		if (requestCode == PICK_ALBUM) {
			// A missing data Intent returns without either callback.
			if (data == null) {
                return;
            }

            Uri selectedFileUri = data.getData();
            // Null when the provider has no row or DATA value; copy then throws on the null path
            // and the catch reports onImageCancel.
            String selectedFilePath = getFilePathFromContentUri(selectedFileUri, activity.getContentResolver());

            Log.v("imagepicker", "src path=" + selectedFilePath);
            String filename = UUID.randomUUID().toString() + ".jpg";
	    	String dst = activity.getFilesDir() + "/" + filename;
	        Log.v("imagepicker", "dest path=" + dst);
	        try {
				copy(selectedFilePath, dst);
	            File f = new File(dst);
	            Bitmap bitmap = getResizedBitmap(f);
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	            bos.close();
			} catch (Exception e) {
	        	Log.e("imagepicker", "copy(imagep, dest) error");
	        	onImageCancel(requestCode);
	        	return;
			}

	    	onImageSaved(filename, requestCode);
	    	return;
		}
    }

    /**
     * Launches a crop activity for a square 100x100 result returned inline in the Intent;
     * onActivityResult has no PICK_RESULT branch, so a completed crop triggers no callback here.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);

        activity.startActivityForResult(intent, PICK_RESULT);
    }
}
