/*
 * Captures a check photo with the system camera, turns portrait shots to landscape and shows them,
 * then uploads the image on Save. The upload runs on a background thread. It compresses the bitmap
 * into a private temporary file and reads it back as bytes. It then sends them over HTTPS with the
 * terminal's identification settings and the reference number from the launching intent. The
 * host's reply is handled on the UI thread, where "1" finishes with RESULT_OK. A missing reference
 * number shows a dialog that finishes with RESULT_CANCELED. The camera opens on first creation and
 * again from the camera button.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Activity for capturing electronic check images
 */
public class ECheckCaptureActivity extends Activity {

  // Dialog Id's
  private static final int DIALOG_PROGRESS = 0;
  /**
   * Dialog ids passed to showDialog and resolved in onCreateDialog.
   */
  private static final int DIALOG_NOREF_NUMBER = 1;

  private TextView save;
  private TextView camera;
  private ImageView image;
  /**
   * A placeholder hint that is hidden once a photo arrives; its visibility also serves as the "no
   * image yet" check on Save.
   */
  private ImageView message;
  /**
   * The progress dialog created on each Save; it is dismissed from the worker thread and from the
   * no-reference path.
   */
  private CAWProgressDialog Dialog;

  private Resources mRes;
  /**
   * Holds the last captured image, rotated if needed; it stays null until a capture returns a
   * bitmap.
   */
  private Bitmap mBitmap; // Image Capture

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Globals.setCustomTheme(this, R.string.Check_Image_Capture, R.layout.echeckcapture_activity);

    mRes = this.getResources();

    save = (TextView) findViewById(R.id.save);
    save.setOnClickListener(onClicklistener);

    camera = (TextView) findViewById(R.id.camera);
    camera.setOnClickListener(onClicklistener);

    image = (ImageView) findViewById(R.id.eCheckImage);
    message = (ImageView) findViewById(R.id.eCheckMessage);

    // Launching only when there is no saved state keeps the camera from reopening when the
    // activity is recreated, for example after rotation.
    if (savedInstanceState == null) {
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      startActivityForResult(takePictureIntent, 0);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A resultCode of 0 is RESULT_CANCELED, so a cancelled capture keeps the previous image. The
    // "data" extra is the small bitmap the camera returns for ACTION_IMAGE_CAPTURE.
    if (resultCode != 0) {
      mBitmap = (Bitmap) data.getExtras().get("data");

      if (mBitmap == null) {
        if (Globals.DEBUG) {
          Log.d(this.getClass().getName(), "img returned was null");
        }
      } else {

        if (Globals.DEBUG) {
          Log.d(this.getClass().getName(), "mBitmap width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
        }

        // Rotate portrait images to landscape
        if (mBitmap.getWidth() < mBitmap.getHeight()) {
          if (Globals.DEBUG) {
            Log.d(this.getClass().getName(), "rotating");
          }
          Matrix matrix = new Matrix();
          matrix.postRotate(-90);
          // The -90 degree matrix swaps the dimensions, so a 480x640 shot becomes 640x480; passing
          // true filters while scaling.
          mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }

        if (Globals.DEBUG) {
          Log.d(this.getClass().getName(), "after mBitmap width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
        }
        image.setImageBitmap(mBitmap);
        message.setVisibility(View.GONE);
      }
    }
  }

  private View.OnClickListener onClicklistener = new View.OnClickListener() {
    public void onClick(View v) {

      if (v == save) {

        // Save is refused while the hint is showing or no bitmap exists; the toast explains how to
        // use the camera instead.
        if (message.getVisibility() == TextView.VISIBLE || mBitmap == null) {

          Toast.makeText(ECheckCaptureActivity.this, mRes.getString(R.string.Camera_Instructions), Toast.LENGTH_SHORT).show();
        } else {
          
          final ECheckCaptureActivity context = ECheckCaptureActivity.this;
          
          Dialog = new CAWProgressDialog(ECheckCaptureActivity.this, "Updating");

          new Thread() {
            public void run() {
              try {
                // The reference number comes from the intent extras
                String vReferenceNumber = "";
                // Missing extras or a missing "ReferenceNumber" key leaves the reference empty.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                  String referenceNumber = extras.getString("ReferenceNumber");
                  if (referenceNumber != null) {
                    vReferenceNumber = referenceNumber;
                  }
                }
                // With no reference number, nothing is uploaded, and the no-reference dialog is
                // posted to the UI thread. The finally block still runs after the return,
                // dismissing the progress dialog again and deleting the temp file.
                if (vReferenceNumber.equals("")) {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      Dialog.dismissDialog();
                      showDialog(DIALOG_NOREF_NUMBER);
                    }
                  });
                  return;
                }
                
                // The bitmap is written as JPEG at quality 85 to the private file "temp_image",
                // then read back as the upload bytes.
                FileOutputStream outStream = ECheckCaptureActivity.this.openFileOutput("temp_image", Context.MODE_PRIVATE);

                mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
                outStream.flush();
                outStream.close();

                FileInputStream inStream = openFileInput("temp_image");
                // The buffer is sized by available(), which for a local file stream is the
                // remaining file length, and one read fills it.
                byte[] data = new byte[inStream.available()];

                inStream.read(data);
                inStream.close();

                // The path carries the Identification, TerminalId and MerchantId settings, the
                // reference number and Service=Ach, and is joined to the configured host under
                // https.
                String query = "/chargeanywheremanager/Signature/ImageCapture.asp?";
                query += "Identification=" + Globals.getSetting(context, "Identification");
                query += "&TerminalId=" + Globals.getSetting(context, "TerminalId");
                query += "&MerchantId=" + Globals.getSetting(context, "MerchantId");
                query += "&ReferenceNumber=" + vReferenceNumber;
                query += "&Service=Ach";

                String host = Globals.getHostAddress(context);
                String urlStr = "https://" + host + query;

                if (Globals.DEBUG) {
                  System.err.println(urlStr);
                }

                // The returned string is handed to httpSessionCompleted on the UI thread, because
                // that method shows dialogs.
                String hostResponse = Utils.sendImage(urlStr, data);

                if (Globals.DEBUG) {
                  Log.d(ECheckCaptureActivity.class.getName(), "Response: " + hostResponse);
                }

                // Handle the host response on the UI thread
                final String response = hostResponse;
                runOnUiThread(new Runnable() {
                  public void run() {
                    httpSessionCompleted(response);
                  }
                });

              } catch (Exception ex) {
                // Any exception is logged and reported as an empty response, which
                // httpSessionCompleted treats as a failure.
                Globals.logMessage(context, ex.toString());
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                  public void run() {
                    httpSessionCompleted("");
                  }
                });
              } finally {
                // Runs on every path, including the early return, so the progress dialog is closed
                // and the temp file is removed each time.
                Dialog.dismissDialog();
                ECheckCaptureActivity.this.deleteFile("temp_image");
              }
            }
          }.start();
        }
      } else if (v == camera) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 0);

      }
    }

  };

  public void httpSessionCompleted(String hostResponse) {

    if (Globals.DEBUG) {
      Log.d(this.getClass().getName(), "hostResponse = " + hostResponse);
    }

    // Only the exact reply "1" counts as success; its OK button sets RESULT_OK and finishes. Any
    // other reply shows an error and leaves the screen open so the user can retry.
    if (hostResponse.equals("1")) {
      CAWAlertDialog.buildAlertDialog(ECheckCaptureActivity.this).setMessage(mRes.getString(R.string.Image_Capture_Successful))
          .setCancelable(false).setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              ECheckCaptureActivity.this.setResult(RESULT_OK);
              ECheckCaptureActivity.this.finish();
            }
          }).create().show();
    } else {
      CAWAlertDialog.buildAlertDialog(ECheckCaptureActivity.this).setMessage(mRes.getString(R.string.Sending_Image_Issue)).setCancelable(false)
          .setPositiveButton(mRes.getString(R.string.Ok), null).create().show();
    }
  }

  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_PROGRESS:
        // The ProgressDialog is used only for its layout inflater; the returned dialog is an alert
        // dialog with the inflated custom view.
        ProgressDialog progress = new ProgressDialog(this);
        LayoutInflater layoutInflator = progress.getLayoutInflater();
        View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup) this.findViewById(R.id.body));
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(mRes.getString(R.string.Processing_Signature) + "...");
        dialog = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false).setView(layout).create();
        break;

      case DIALOG_NOREF_NUMBER:
        // The OK button of the no-reference dialog cancels the activity and returns the launching
        // intent as the result data.
        Dialog.dismissDialog();
        dialog = CAWAlertDialog.buildAlertDialog(this).setMessage(mRes.getString(R.string.No_Reference_Number_Supplied)).setCancelable(false).setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
          }
        }).create();
        break;

      default:
        dialog = null;
    }
    return dialog;
  }
}
