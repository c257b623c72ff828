/*
 * Stand-in link for the contactless cards of stubs/devices: a Robolectric shadow of IsoDep whose
 * APDUs reach the ContactlessCard that was tapped with that tag. Tests name it in
 * @Config(shadows = ...).
 */
package standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class StandInIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        ContactlessCard card = ContactlessCard.forTag(tag);
        if (card == null)
            throw new IOException("Tag was lost.");
        return card.answer(apdu);
    }
}
