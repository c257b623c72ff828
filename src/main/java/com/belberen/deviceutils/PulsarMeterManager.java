package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

/**
 * The Class PulsarMeterManager.
 */
public class PulsarMeterManager extends PeripheralDevice {
	
	/** The STX. */
	private final byte STX = 2;
	
	/** The ETX. */
	private final byte ETX = 3;
	
	
	/**
	 * Instantiates a new pulsar meter manager.
	 *
	 * @param context the context
	 * @param address the address
	 * @param pdl the pdl
	 * @param verbose the verbose
	 * @param deviceIndex the device index
	 */
	public PulsarMeterManager(Context context, String address, PeripheralDeviceListener pdl, boolean verbose, int deviceIndex) {
		_deviceAddress = address;
		_verbose = verbose;

		_pdl = pdl;
		
		_context = context;
	}

	@Override
	public void disableMSR() {
	}

	@Override
	public boolean enableMSR() {
		return true;
	}

	public void enablePrinter() {
	}

	public void disablePrinter() {
	}

	@Override
	public int getCharsPerLine() {
		return 0;
	}



	/**
	 * Checks if is transaction data.
	 *
	 * @param data the data
	 * @return true, if is transaction data
	 */
	private boolean isTransactionData(String data)
	{
		
		String msgCode = Utils.getDataBetweenTags(data, "<2>", "</2>");
		
		//Hardcoded to accept message type 1301
		if(msgCode.equals("1301") || data.contains("<AB>"))
			return true;
		
		return false;
	}
	

	/**
	 * Listen for incoming data from the Pulsar.
	 * Data framed by STX and ETX is acknowledged and, if it is transaction
	 * data, the dataAvailable callback is invoked.
	 */
	protected boolean listenForData()
	{
		boolean result = true;
		
		if (inputStream == null)
		{
			return result;
		}
		
		if (Globals.DEBUG)
			Log.d(getClass().getName(),"listenForData()");

		try
		{
			while (inputStream.available() > 0)
			{
				//Clear out the reader
				inputStream.read();
			}

			while (!stopListening)
			{
				
				byte[] STXETXData = getbytes(10);
				
				int end = 0;
				int start = 0;
				
			
				if(STXETXData != null)
				{
					String STXETXDataString = new String(STXETXData);
					if(STXETXDataString.indexOf("\u0002") != -1 && STXETXDataString.indexOf("\u0003") != -1)
					{
						if (Globals.DEBUG)
							Log.d(getClass().getName(),"found STX and ETX");
						end = STXETXDataString.indexOf("\u0002");
						start = STXETXDataString.indexOf("\u0003");
						
						String transactionData = STXETXDataString.substring(end+1, start);
						
						//Sending back acknowledgement to Pulsar
						String ack = "\u0006";
						print(ack);
						String newTran = "";
						
						//Strip out the '\0' characters
						for(int l=0;l < transactionData.length();l++)
						{
							if(transactionData.charAt(l)!='\u0000')
							newTran = newTran + transactionData.charAt(l);
						}
						
						//Only transaction data is accepted
						if(!isTransactionData(newTran))
						{
							result = false;
							return result;
						}
						
						if (Globals.DEBUG)
							Log.d(getClass().getName(),"dataAvailable");

						//Send the transaction data to upper layer
						if (_pdl != null)
						{
							result = _pdl.dataAvailable(newTran, this);
							return result;
						}
						break;
					}
				}
			}

			if (Globals.DEBUG)
				Log.d(getClass().getName(),"stopping listenForData()");

			return result;
		} catch (Exception e) {
			Globals.logMessage(_context, "Meter Parsing Error");
			result=false;
		}
		
		return result;
	}
	
	/** Custom method to read next incoming bytes.
	 * 
	 * @param timeout : The timeout limit to read
	 * @return byte array
	 */
	private byte[] getbytes(int timeout) {
		byte tempInput;
		byte[] bTempBuffer = new byte[1024];
		int iNumBytes = 0;
		byte[] bReturn;
		try {
			int tempCount = 0;
			while (true) {
				if (inputStream.available() > 0) {
					tempInput = (byte)inputStream.read();
					if (tempInput == STX) {
						bTempBuffer[iNumBytes++] = tempInput;
						int tempCount1 = 0;
						int tempLength = 0;
						while (true) {
							if (inputStream.available() > 0) {
								tempInput = (byte)inputStream.read();
								if (tempInput == -1) {
									// End of data, return what has been read so far.
									tempLength = iNumBytes;
									break;
								}
								if (iNumBytes >= bTempBuffer.length) {
									// Frame does not fit in the buffer, treat as an error.
									return null;
								}
								bTempBuffer[iNumBytes++] = tempInput;
								
								if (tempInput == ETX) {// Found end of string.
									tempLength = iNumBytes;
									break;
								}
							}
							else {
								tempCount1++;
								if (tempCount1 > 500) {
									// If we dont get the end in this much time, then there is an error.
									return null;
								}
								Utils.Sleep(10);
							}							
						}
						if (tempLength > 0) {
							bReturn = new byte[tempLength];
							System.arraycopy(bTempBuffer, 0, bReturn, 0, tempLength);
							return bReturn;
						}
						return null;
					}
				}
				else {
					tempCount++;
					if (tempCount > timeout) {
						return null;
					}
					Utils.Sleep(10);
				}
			}
		}
		
		catch (Exception ex) {
			if (Globals.DEBUG)
				System.out.println("ex in getbytes()="+ex.toString());
			ex.printStackTrace();
			Utils.Sleep(10 * timeout);
		}

		return null;
	}	

	
	
	public synchronized boolean isE2ECapable() {
		return false;
	}

	public synchronized void getSerialNumberFromPeripheral() {
	}

	public synchronized void print(String data) {
		if (_isConnected)
		{
			try
			{
				
				if (Globals.DEBUG)
					Log.d(getClass().getName(),"printing...");
				data="\u0002"+data+"\u0003";
				writeData(data.getBytes());
				
				Thread.sleep(3000);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Globals.logMessage(_context, e.getMessage());
			}
		}
	}

	
	public void printGraphic(byte[] data,int width,int height) {
	}

	@Override
	public void printBarcode(String data) {
		
	}

	@Override
	public String getE2ETransactionKeyScheme() {
		return null;
	}

	@Override
	public String getE2EAlgorithm() {
		return null;
	}

	@Override
	public boolean isMsrCapable() {
		return false;
	}

	@Override
	public boolean isPrinterCapable() {
		return false;
	}
	
	@Override
	public boolean isTaxiMeterCapable() {
		return true;
	}

	@Override
	public int getDeviceIndex() {
		return 5;
	}

	@Override
	public int getConnectionType() {
		return 0;
	}

}
