/*
 * Stand-in for a generic USB card reader that emulates a keyboard: a swiped card is typed, key by
 * key, as its track text followed by Enter into the field that has focus.
 */
package standin;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

public class UsbKeyboardSwiper {
    /** Swipes a card; tracks without sentinels. */
    public void swipe(View focused, String track1, String track2) {
        String typed = "%" + track1 + "?;" + track2 + "?";
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(typed.toCharArray()))
            focused.dispatchKeyEvent(key);
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
