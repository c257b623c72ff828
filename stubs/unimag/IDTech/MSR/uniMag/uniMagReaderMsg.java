/*
 * Stand-in for the vendor's uniMag audio-jack reader SDK, which no package registry serves.
 * Written from its callers in this project.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * What a uniMagReader reports to the app, on the main thread.
 */
public interface uniMagReaderMsg {
	void onReceiveMsgToConnect();
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String message);
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgCardData(byte flagData, byte[] cardData);
	void onReceiveMsgSDCardDFailed(String message);
	boolean getUserGrant(int type, String message);
	void onReceiveMsgFailureInfo(int index, String message);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgAutoConfigProgress(int percent);
	void onReceiveMsgCommandResult(int commandId, byte[] result);
}
