/*
 * Shows a chooser dialog over a saved background screenshot with camera capture, album pick, an
 * optional remove-profile-picture item and cancel. Camera and album results go to a square crop
 * activity. The cropped bitmap it returns is saved as a JPEG and uploaded through RequestHandler;
 * removal instead sends a POST with no file. Both requests end in handleUploadResult on the UI
 * thread, which reports status codes and the resulting image URL to the static listener and then
 * finishes. Because finish nulls that listener, it must be set again before each picker launch.
 */
package com.evraren.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.HubExternalPath;
import com.evraren.internal.util.SelvasLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasPickerHelper extends Activity {
    private static final String TAG = "SelvasPickerHelper";
    /**
     * Intent extra with the current profile image URL; a value longer than one character adds the
     * remove item to the dialog.
     */
    public static final String EXTRA_IMAGE_URL_PARAM = "image_url_param";

    /**
     * REQUEST_PROFILE_CAPTURE: request code for the camera capture.
     */
    private static final int REQUEST_PROFILE_CAPTURE = 2000;

    /**
     * The request codes 2000, 2001 and 2002 let onActivityResult tell the camera, album and crop
     * results apart.
     */
    private static final int PICK_FROM_ALBUM = 2001;

    private static final int RESIZING_IMAGE = 2002;

    /**
     * Status codes sent through onStatusChanged: cancelled, failed, upload started and upload
     * finished.
     */
    private static final int PICKER_CANCELED = 10;

    private static final int PICKER_FAILED_TO_UPDATE = 20;
    private static final int PICKER_UPDATE_STARTED = 30;
    private static final int PICKER_UPDATE_FINISHED = 40;

    /**
     * Background screenshot shown behind the dialog; finish recycles it.
     */
    private Bitmap mBitmap;
    private ImageView mImageView;

    private String mUrlParam=null;

    /**
     * Static, so it outlives any one activity instance and must be set before launch, because
     * onCreate shows the dialog at once.
     */
    private static SelvasPickerListener mListener = null;

    public static SelvasPickerListener getSelvasPickerListener() {
        return mListener;
    }
    public static void setSelvasPickerListener(SelvasPickerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the screenshot cannot be decoded, mBitmap is null, no content view is set and the
        // dialog appears over the default window.
        mBitmap = BitmapFactory.decodeFile(HubExternalPath.getBackgroundScreenShotFilePath());
        if (mBitmap != null) {
            SelvasLog.i(TAG, "background bitmap is not null");
            mImageView = new ImageView(this);
            mImageView.setImageBitmap(mBitmap);
            setContentView(mImageView);
        }
        // Read before showProfileImageDialog, which uses it to decide whether to offer removal.
        mUrlParam = getIntent().getStringExtra(EXTRA_IMAGE_URL_PARAM);

        SelvasLog.i(TAG, "picker activit came");

        showProfileImageDialog();
    }

    @Override
    protected void onStart() {
        Selvas.getInstance();
        // The session starts in onStart and stops in onStop, so it also stops while the camera,
        // album or crop activity covers this one.
        SelvasSessionHandler.getInstance().startSession();

        super.onStart();
    }

    @Override
    protected void onStop() {
        SelvasSessionHandler.getInstance().stopSession(false);

        super.onStop();
    }

    private void showProfileImageDialog() {
        /** 사진 촬영 / 삭제 / 보관함 선택 */
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
        
        // Item order matters because onClick switches on position. With the remove item there are
        // 4 entries (0 capture, 1 album, 2 remove, 3 cancel); without it there are 3 and position
        // 2 is cancel.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add(SelvasString.getString(15)); // Capture
        adapter.add(SelvasString.getString(16)); // Select from album
        // An empty or one-character URL gives no remove item, so count stays 3.
        if (mUrlParam!=null && mUrlParam.length()>1) 
        	adapter.add(SelvasString.getString(17)); // remove profile picture
        adapter.add(SelvasString.getString(1)); // cancel

        final int count = adapter.getCount();
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: {
                    // start camera
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    StringBuilder path = new StringBuilder();
                    // The camera writes to a "temp" file in the profile image cache directory; the
                    // REQUEST_PROFILE_CAPTURE branch of onActivityResult rebuilds this same path
                    // to read it back.
                    path.append(HubExternalPath.getProfileImageCachePath(SelvasPickerHelper.this)).append("/").append("temp");
                    File file = new File(path.toString());
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                    // to avoid video capture.
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

                    // The result arrives in onActivityResult under REQUEST_PROFILE_CAPTURE.
                    startActivityForResult(cameraIntent, REQUEST_PROFILE_CAPTURE);
                    break;
                }
                case 1: {
                    // open album
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
                    // The picked image's URI comes back in the result Intent's data under
                    // PICK_FROM_ALBUM.
                    startActivityForResult(intent, PICK_FROM_ALBUM);
                    break;
                }
                case 2: {
                    // Count 4 means position 2 is the remove item; count 3 means it is cancel.
                    if (count > 3) {
                        // remove photo
                        removePhotoFile();
                    } else {
                        // cancel
                        if (mListener != null) {
                            //finish status: cancel
                            mListener.onStatusChanged(PICKER_CANCELED);
                        }
                        dialog.dismiss();
                        finish();
                    }
                    break;
                }
                // Only reachable when the remove item makes position 3 the cancel entry.
                case 3: {
                    if (mListener!=null) {
                        //finish status: cancel
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                    dialog.dismiss();
                    finish();
                    break;
                }
                default:
                    // noop!
                    break;
                }
            }
        });
        // Back press or an outside touch runs onCancel, which reports the same cancel status as
        // the Cancel item.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mListener) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
                finish();
            }
        });
        builder.show();

    }
    
    @Override
    public void finish() {
        // Clearing the static listener here ends callbacks for this run; any later picker needs a
        // new listener.
        mListener = null;
        
        super.finish();
        // The view drops its bitmap before that bitmap is recycled, so it never draws a recycled
        // bitmap.
        if(mImageView != null) {
            mImageView.setImageBitmap(null);
        }
        
        if(mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**********************************************************
     * Photo Get & Update & Cut & Delete
     **********************************************************/
    private void removePhotoFile() {
        // The request object names the endpoint, method and header; RequestHandler performs the
        // call.
        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("x-profile", "v1n");
            request.put("object", Constants.ApiURL.PROFILE_PIC_REMOVE_URL);
            request.put("method", "POST");
            request.put("header", header);

            // The started status is inside the try, so it is skipped if building the JSON throws,
            // though the request is still sent.
            if (mListener != null) {
                mListener.onStatusChanged(PICKER_UPDATE_STARTED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Removal shares handleUploadResult with upload, so a successful removal is reported with
        // the profile_image value from the response in the same way.
        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String method, final int status, final String response) {
                // The response comes on a worker thread; finish() touches the views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadResult(status, response);
                    }
                });
            }
        });
    }

    /**
     * A status other than HTTP 200 reports failure and onUpload(600, null). For HTTP 200 the
     * "error" field decides: 1000 gives finished and onUpload(1000, url), and any other value n
     * gives failure and onUpload(n, null). Every path ends in finish.
     */
    private void handleUploadResult(int status, String response) {
        if (status != HttpURLConnection.HTTP_OK) {
            if (mListener != null) {
                mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
                mListener.onUpload(600, null);
            }
            finish();
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(response);
            // optInt yields 0 when "error" is absent, so such a response is reported as failure
            // with code 0.
            int ret = jsonObj.optInt("error");

            if (1000 == ret) {
                // If "result" is absent, innerJson is null and the next line throws; the catch
                // below then reports onUpload(40, null).
                JSONObject innerJson = jsonObj.optJSONObject("result");
                String imageUrl = innerJson.optString("profile_image");
                if (mListener != null) {
                    mListener.onStatusChanged(PICKER_UPDATE_FINISHED);
                    mListener.onUpload(1000, imageUrl);
                }
            } else {
                if (mListener != null) {
                    mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
                    mListener.onUpload(ret, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This path calls onUpload with code 40 and sends no onStatusChanged.
            if (mListener != null) {
                mListener.onUpload(40, null);
            }
        }

        finish();
    }

    /**
     * Asks the crop activity for a 180 by 180 square, scaled, with the bitmap returned inside the
     * result Intent ("return-data"); it comes back under RESIZING_IMAGE.
     */
    private void resizeProfileImage(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESIZING_IMAGE);
    }

    /**
     * Null path or bitmap returns false without touching the disk. The JPEG is compressed at
     * quality 100 into memory and then written to the file, and the result is compress's return
     * value. Any exception yields false, and the stream is flushed and closed in finally.
     */
    public boolean saveBitmap(String path, Bitmap bitmap) throws IOException {

        if (path == null || bitmap == null) {
            return false;
        }
        // The logged size is width times height times 4 bytes; for a 180 by 180 crop that is
        // 129600.
        SelvasLog.e(TAG, "saveBitmap() path " + path + " bitmap size " + (bitmap.getWidth() * bitmap.getHeight() * 4));
        boolean result = false;
        OutputStream output = null;
        int quality = 100;
        try {
            File outputFile = new File(path);

            // The return value is ignored; FileOutputStream overwrites an existing file anyway.
            outputFile.createNewFile();

            output = new FileOutputStream(outputFile);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.writeTo(output);
        } catch (Exception e) {
            result = false;
            SelvasLog.e(TAG, e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
            }
        }
        return result;
    }
    
    private void uploadPhotoFile(String filePath) {
        // A null path returns after logging, with no listener call and no finish.
        if (null == filePath) {
            SelvasLog.e(TAG, "In uploadFile, filePath is invalid!");
            return;
        }

        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("x-profile", "v1n");
            request.put("object", Constants.ApiURL.PROFILE_PIC_UPLOAD_URL);
            request.put("method", "POST");
            request.put("header", header);
            // The filePath entry tells contentRequest which saved file to send.
            request.put("filePath", filePath);
            
            SelvasLog.d(TAG,"progress script call");
            if(mListener!=null) {
                mListener.onStatusChanged(PICKER_UPDATE_STARTED);
            }
        } catch (JSONException e) {
            // NOOP
        }

        // The response is handed to the UI thread before handleUploadResult, as with removal.
        RequestHandler.getInstance().contentRequest(true, request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String method, final int status, final String response) {
                SelvasLog.i("log", "upload status:" + status + "  response:" + response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadResult(status, response);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as backing out of the camera, album or crop, reports cancel and
        // finishes before requestCode is examined.
        if (resultCode != Activity.RESULT_OK) {
            if (null != mListener) {
                mListener.onStatusChanged(PICKER_CANCELED);
            }
            finish();
            return;
        }

        switch (requestCode) {
        case REQUEST_PROFILE_CAPTURE: {
            StringBuilder path = new StringBuilder();
            path.append(HubExternalPath.getProfileImageCachePath(SelvasPickerHelper.this)).append("/").append("temp");
            File file = new File(path.toString());
            Uri fileUri = null;
            try {
                // Copies the captured temp file into MediaStore and uses the returned content URI
                // for cropping. The temp file is then deleted; a failed delete is only logged.
                String retUri = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null);
                fileUri = Uri.parse(retUri);

                if (!file.delete()) {
                    SelvasLog.i(TAG, "Failed to delete profile image:" + file);
                }

            } catch (FileNotFoundException e) {
                // Each failure here reports cancel and leaves fileUri null, so the check below
                // finishes the activity.
                e.printStackTrace();
                if(mListener!=null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                if(mListener!=null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(mListener!=null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
            }
            if (fileUri != null) {
                SelvasLog.i(TAG, "REQUEST_PROFILE_CAPTURE URI:" + fileUri.toString());
                resizeProfileImage(fileUri);
            } else {
                finish();
            }
            break;
        }
        case PICK_FROM_ALBUM: {
            if (data == null) {
                SelvasLog.e(TAG, "onActivityResult Intent is null.");
                if(mListener!=null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
                finish();
                return;
            }
            // The album URI goes straight to the crop step without a copy.
            resizeProfileImage(data.getData());
            break;
            
        }
        case RESIZING_IMAGE: {
            SelvasLog.d(TAG, "RESIZING_IMAGE");
            if (data == null) {
                SelvasLog.e(TAG, "onActivityResult Intent is null.");
                if (mListener != null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
                finish();
                return;
            }

            // The cropped image arrives as a Parcelable under "data" because resizeProfileImage
            // asked for return-data.
            Bundle extras = data.getExtras();
            // Without extras there is no bitmap; saveBitmap refuses a null one and the pick is
            // reported as cancelled.
            Bitmap selectedImgBitmap = extras == null ? null : (Bitmap) extras.getParcelable("data");

            String imagePath;
            try {
                imagePath = HubExternalPath.getPrfilImagePath(SelvasPickerHelper.this, true);
                boolean saveResult = saveBitmap(imagePath, selectedImgBitmap);
                if (!saveResult) {
                    SelvasLog.e(TAG, "failed to save bitmap image");
                    if (null != mListener) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                    finish();
                    return;
                }
            } catch (IOException e) {
                // An IOException logs and leaves the switch, so nothing is uploaded and finish is
                // not called here.
                SelvasLog.e(TAG, e.getMessage());
                break;
            } finally {
                // The finally also runs on the early return above, so the bitmap is recycled
                // whether or not saving succeeded; the upload reads the saved file, not the
                // bitmap.
                if (null != selectedImgBitmap) {
                    selectedImgBitmap.recycle();
                    System.gc();
                    System.gc();
                }
            }
            // Reached only when saveBitmap returned true, so imagePath names a written JPEG.
            uploadPhotoFile(imagePath);
            
            break;
        }
        default: {
            // Should not be here!
            break;
            }
        }
    }
}
