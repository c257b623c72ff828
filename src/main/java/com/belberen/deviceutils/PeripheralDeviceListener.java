/*
 * Callbacks through which a peripheral reports swiped track data, PIN results, P2PE state,
 * config-file versions and EMV card and key events. PeripheralDevice's fire helpers call the P2PE,
 * config and EMV methods on the listener set with setPeripheralDeviceListener.
 */
package com.belberen.deviceutils;

import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.PINData;

public interface PeripheralDeviceListener {
	public boolean dataAvailable(CreditCardUtils.TrackInfo data,
			PeripheralDevice peripheralDevice);

	/** Tagged transaction data from a taxi meter. */
	default boolean dataAvailable(String data, PeripheralDevice peripheralDevice) {
		// The default ignores the data and returns false, so only listeners that handle meter data
		// need to override it.
		return false;
	}

	public void pinAvailable(PINData pinData,
			PeripheralDevice.DeviceStatusCodes pinStatus);

	public void p2peStateAvailable(PeripheralDevice.P2PEState p2peState);

	public void configFileVersionsAvailable(int feasibilityVersion);

	public void emvCardFallBack();

	public void emvAcceptPressed();

	public void emvCancelPressed();

	public void emvBackPressed();

	public void emvCardInserted();

	public void emvCardRemoved();

	public void emvDataAvailable(EMVData emvData);

	public void emvPINSessionStarted();
}
