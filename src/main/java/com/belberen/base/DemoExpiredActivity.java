/*
 * Shows the demo-expired message under a matching title and closes with RESULT_CANCELED when the
 * user lifts a touch or presses Back.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Displays a message to the user indicating that the demo period has expired
 */
public class DemoExpiredActivity extends TextActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.string.Demo_Period_Expired);

    TextView textView = (TextView) findViewById(R.id.text);
    textView.setText(mRes.getString(R.string.Demo_Period_Expired_Message));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Only ACTION_UP closes the screen, so one tap finishes it once, and every touch event is
    // reported as consumed.
    if (event.getAction() == MotionEvent.ACTION_UP) {

      setResult(RESULT_CANCELED, new Intent());
      finish();
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent ev) {

    switch (keyCode) {

      case KeyEvent.KEYCODE_BACK:
        setResult(RESULT_CANCELED, new Intent());
        finish();
        break;
    }
    // Back still reaches the superclass after finish has been called.
    return super.onKeyDown(keyCode, ev);
  }
}
