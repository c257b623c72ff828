/*
 * Reports itself as a card reader while doing no device I/O: connect and disconnect only toggle
 * the connected flag, the card-reading methods succeed at once without reading, and every print
 * method does nothing. It claims card-reading capability but no printer or taxi meter, zero
 * characters per line, and fixed values for its index, connection type and E2E fields.
 */
package com.belberen.deviceutils;

import android.content.Context;

public class USBKeyboardEmulationManager extends PeripheralDevice 
{
	public USBKeyboardEmulationManager(Context context, PeripheralDeviceListener pdl, int socketType)
	{
        _deviceName = "Generic USB Swiper";
        _deviceAddress = "Generic USB Swiper";
        _pdl = pdl;
        _context = context;
	}

	@Override
	public boolean connect()
	{
	    // No device is opened; success is reported on every call, so callers see it as connected
	    // at once.
	    _isConnected = true;
	    return(true);
	}

	@Override
    public void disconnect()
    {
    	_isConnected = false;
    }

	/* #################################### MSR Functions #################################### */
	
	@Override
	protected synchronized boolean enableMSR()
	{
        return(true);
	}

	@Override
	protected void disableMSR()
	{
		
	}

	@Override
	public void startListeningForData()
	{
	}

	@Override
	public void stopListeningForData()
	{
	}

	@Override
	protected boolean listenForData()
	{
        // Returns true at once without reading, so no swipe reaches the listener through this
        // method.
        return(true);
	}

	@Override
	public synchronized boolean isE2ECapable()
	{
		return false;
	}
	
	@Override
	public synchronized void getSerialNumberFromPeripheral()
	{
	}

	/* #################################### Printer Functions #################################### */
	
	@Override
	public synchronized void print(String str)
	{
	}
	
	@Override
    public void printGraphic(byte[] data, int w, int h)
	{
	}
	
	@Override
    public void printBarcode(String cardNumber)
	{
	}
	
	public int getCharsPerLine()
	{
		// Zero characters per line matches its report of no printer capability.
		return 0;
	}
	
	public int getDeviceIndex()
    {
		return(15);
    }
	
	public int getConnectionType()
	{
    	return(3);
	}

	@Override
	public boolean isMsrCapable()
	{
		return(true);
	}

	@Override
	public boolean isPrinterCapable()
	{
		return(false);
	}

	@Override
	public boolean isTaxiMeterCapable()
	{
		return(false);
	}
	
    @Override
	public String getE2ETransactionKeyScheme()
	{
		return "1";
	}

	
	@Override
    public String getE2EAlgorithm()
	{
		return "1";
	}
    

}
