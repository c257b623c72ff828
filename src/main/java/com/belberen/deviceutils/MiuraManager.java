/*
 * Drives a payment card reader over the inherited inputStream and outputStream. Every command is a
 * framed packet: a 0x01 first byte, a length at byte 2 set by calcT1Length, and a trailing XOR
 * check byte set by calcLRC. Replies are handled in one of two ways. File transfers read them
 * directly through readPacketWithWait, after stopping the background listener so the two don't
 * compete for the stream. All other commands set the `state` field before writing, and
 * listenForData uses that state to decide which callback a reply fires. The same machinery runs
 * card swipe, PIN entry, EMV transactions, config file version checks and updates, and a
 * multi-threaded key injection exchange with a host server.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.R;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MiuraManager extends PeripheralDevice {

    /**
     * Each of these names is used both as a device file name and as an asset file name.
     * parseConfigMessage looks up the version the device reports under the name, and
     * updateConfigFiles streams the asset with the same name to the device.
     */
    private static final String CAPKEYS_FILE_KEY = "capkeys.cfg";
    /**
     * Expected capkeys version when the HostNameIndex setting is not 0. When the setting is 0,
     * parseConfigMessage compares against CAPKEYS_FILE_VERSION instead.
     */
    private static final String DEV_CAPKEYS_FILE_VERSION = "TEST-V1-31";
    private static final String CAPKEYS_FILE_VERSION = "";
    private static final String TRMDOL_FILE_KEY = "TRMDOL.CFG";
    /**
     * Expected versions are compared by exact string equality in versionCheck. Any reported
     * version that differs counts as a mismatch, whether it is newer or older.
     */
    private static final String TRMDOL_FILE_VERSION = "1.15";
    private static final String ARQCDOL_FILE_KEY = "";
    private static final String ARQCDOL_FILE_VERSION = "1.14";
    private static final String EMV_FILE_KEY = "";
    private static final String EMV_FILE_VERSION = "4.1";
    private static final String MPI_DYNAMIC_FILE_KEY = "MPI-Dynamic.cfg";
    private static final String MPI_DYNAMIC_FILE_VERSION = "0.5";

    // File mask key for checking versions and updating config files
    private static final int ARQCDOL_FILE_MASK = 0x0001;
    /**
     * Each mask is a distinct bit, so several can be OR-ed into one int. For example, a capkeys
     * mismatch sets 0x0008 | 0x0010 = 0x0018, and updateConfigFiles tests each bit separately.
     */
    private static final int CA_FILE_MASK = 0x0002;
    private static final int CA_IDLE_FILE_MASK = 0x0004;
    private static final int CAPKEYS_FILE_MASK = 0x0008;
    private static final int CAPKEYS_SIG_FILE_MASK = 0x0010;
    private static final int EMV_FILE_MASK = 0x0020;
    private static final int IDLE_SCREEN_FILE_MASK = 0x0040;
    private static final int MPI_DYNAMIC_FILE_MASK = 0x0080;
    private static final int TRMDOL_FILE_MASK = 0x0100;

    /**
     * Poll interval and overall limit for readPacketWithWait. 5000 / 50 gives 100 passes, plus one
     * extra check, so a missing reply is given up after roughly 5 seconds.
     */
    private static final int FIFTY_MILLISECONDS = 50;
    private static final int FIVE_SECONDS = 5000;

    /**
     * Used as both the connect timeout and the socket read timeout by sendData and
     * readNetworkResourceAsBinary.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 45000;

    public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
    public static final int MARGIN_WIDTH_IN_PIXELS = 20;

    public static final int loopSize = 1000;

    private final byte ETX = 0x03;
    /**
     * Returned by getCharsPerLine so callers can wrap text to the reader's display width.
     */
    private final int MIURA_MAX_CHARS_PER_LINE = 23;

    public final int PRINT_LINES = 6;

    /**
     * Set by startEMVTransaction when the transaction type byte is 0x20. In the
     * START_EMV_TRANSACTION branch of listenForData it selects the path that turns an 0xE2 or 0xE4
     * reply directly into ONLINE_AUTH_REQUIRED data, instead of auto-continuing.
     */
    private boolean isReturn = false;

    // Status Codes the Miura devices will return
    private static final int STATUS_OK = 0x9000;
    /**
     * Compared against Utils.getStatusCode of a reply. handleStartTransactionErrorStatus and
     * handleContinueTransactionErrorStatus map groups of these codes to EMVData error, fallback or
     * cancel states.
     */
    private static final int STATUS_INVALID_DATA_IN_CMD_APDU = 0x9F21;
    private static final int STATUS_TERMINAL_NOT_READY = 0x9F22;
    private static final int STATUS_INVALID_CARD_INCORRECT_RESPONSE_NO_FALLBACK = 0x9F25;
    private static final int STATUS_NO_SMARTCARD_IN_SLOT = 0x9F23;
    private static final int STATUS_TRANSACTION_ALREADY_IN_PROGRESS = 0x9F26;
    private static final int STATUS_DATA_MISSING_FROM_CMD_APDU = 0x9F27;
    private static final int STATUS_UNSUPPORTED_CARD_FALLBACK_ALLOWED = 0x9F28;
    private static final int STATUS_ICC_READ_ERROR = 0x9F30;
    private static final int STATUS_USER_CANCELLED = 0x9F41;
    private static final int STATUS_MISSING_FILE = 0x9F2A;
    private static final int STATUS_INVALID_ISSUER_PUB_KEY = 0x9F40;

    /**
     * Largest chunk that selectAndReadFile and selectAndUpdateFile move per packet. An update
     * packet with a full chunk is 8 + 224 + 1 = 233 bytes, whose length byte 229 still fits in one
     * byte.
     */
    private static final int FILE_CHUNK_SIZE = 224;

    /**
     * The first byte of a stripped EMV reply payload. handleEMVTransactionMessage branches on it
     * to choose approval, online authorisation, decline, or sending an automatic continue for
     * 0xE2.
     */
    private static final byte RESPONSE_TRANSACTION_APPROVED = (byte) 0xE3;
    private static final byte RESPONSE_ONLINE_AUTH_REQUIRED = (byte) 0xE4;
    private static final byte RESPONSE_TRANSACTION_DECLINED = (byte) 0xE5;
    private static final byte RESPONSE_DECISION_REQUIRED = (byte) 0xE2;

    /**
     * Compared with byte 1 of each received frame. Frames carrying it take the unsolicited branch
     * of listenForData (card status, key presses, device-initiated EMV messages). A value of 1 in
     * the same byte marks a chained frame.
     */
    private static final byte UNSOLICITED_MESSAGE_TYPE = 0x40;

    /**
     * Writes the text into the MiuraCrypto folder of app-private storage, creating the folder if
     * needed. FileOutputStream without append replaces any earlier content. Failures are printed
     * and swallowed, so callers get no signal. selectAndReadFile uses this to cache what it reads
     * from the device.
     */
    public void saveFile(String fname, String data) {
        try {
            final String FOLDER = _context.getFilesDir()
                                             .getPath();
            File myFile = new File(FOLDER+File.separator+"MiuraCrypto", fname);
            File dir = new File(FOLDER+File.separator+"MiuraCrypto");
            if(!dir.exists()) {
                dir.mkdirs();
            }

            if(!myFile.exists()) {
                myFile.createNewFile();
            }
            OutputStream fOut = new FileOutputStream(myFile);
            // getBytes() uses the platform default charset, so the stored bytes match the device
            // file only when the text is plain single-byte data.
            fOut.write(data.getBytes());
            fOut.flush();
            fOut.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a cached file from the MiuraCrypto folder. A missing folder or file is simply a
     * no-op. deletePreviousRKIFiles calls this before each key injection run.
     */
    public void deleteFile(String fname) {
        try {
            final String FOLDER = _context.getFilesDir()
                                             .getPath();
            File myFile = new File(FOLDER+File.separator+"MiuraCrypto", fname);
            File dir = new File(FOLDER+File.separator+"MiuraCrypto");
            if(dir.exists() && myFile.exists()) {
                myFile.delete();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Byte-array variant used for the binary files downloaded by doRKIWithHost, which
     * selectAndUpdateFile later reads back with readFile.
     */
    public void saveFile(String fname, byte[] data) {
        try {
            final String FOLDER = _context.getFilesDir()
                                             .getPath();
            File myFile = new File(FOLDER+File.separator+"MiuraCrypto", fname);
            File dir = new File(FOLDER+File.separator+"MiuraCrypto");
            if(!dir.exists()) {
                dir.mkdirs();
            }

            if(!myFile.exists()) {
                myFile.createNewFile();
            }
            OutputStream fOut = new FileOutputStream(myFile);
            fOut.write(data);
            fOut.flush();
            fOut.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a cached file from the MiuraCrypto folder. It returns null when the file is absent or
     * empty, and exceptions are swallowed. selectAndUpdateFile depends on the null result to skip
     * files that were never saved.
     */
    public byte[] readFile(String fname) {
        byte[] buffer = null;
        try {
            final String FOLDER = _context.getFilesDir()
                                             .getPath();
            File myFile = new File(FOLDER+File.separator+"MiuraCrypto", fname);
            if(myFile.exists()) {
                InputStream fIn = new FileInputStream(myFile);
                // For a local file, available() reports the remaining length, so one read fills
                // the whole buffer.
                int size = fIn.available();
                buffer = new byte[size];
                fIn.read(buffer);
                fIn.close();
                if(buffer == null || buffer.length == 0) {
                    return null;
                }
            }
        }
        catch (Exception ex) {
            // If the file doesn't exist don't log the error
        }
        return buffer;
    }

    /**
     * Loads a bundled asset. The asset folder depends on the HostNameIndex setting: 0 selects
     * caconf/, and any other value selects caconf-dev/. The AssetManager is cached in the
     * inherited am field on first use. A missing asset or any other exception leaves the result
     * null.
     */
    public byte[] readFileFromAssets(Context c, String fname) {
        byte[] buffer = null;
        try {
            if(am == null) {
                am = c.getAssets();
            }
            String dir = "";
            int hostNameIdx = Globals.getSettingInt(c, "HostNameIndex");
            boolean isProd = (hostNameIdx == 0);
            if(isProd) {
                dir = "caconf/";
            }
            else {
                dir = "caconf-dev/";
            }
            InputStream fIn = am.open(dir+fname);
            int size = fIn.available();
            buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();
            if(buffer == null || buffer.length == 0) {
                return null;
            }
        }
        catch (Exception ex) {
            ;
        }
        return buffer;
    }

    //*******************************************************************************
    //* Send Data to a MPI url
    //*******************************************************************************
    public static String sendData(Context c, String urlString,
                                  List<NameValuePair> nameValuePairs) {
        // POSTs the name/value pairs as a form-encoded body and returns the response body as a
        // string. Any exception is only logged, so the result is whatever was read so far,
        // possibly empty, but never null. doRKIWithHost parses the ResponseCode element out of
        // this string.
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = SOCKET_CONNECT_TIMEOUT;
        int timeoutSocket = SOCKET_CONNECT_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        StringBuffer contents = new StringBuffer();
        HttpPost httppost = new HttpPost(urlString);
        HttpResponse response = null;
        if (httppost != null) {
            try {
                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
                httppost.setEntity(ent);
                response = httpclient.execute(httppost);
                InputStream is = response.getEntity().getContent();
                // The content length is only checked to log a warning. The loop below reads until
                // end of stream either way, so bodies without a declared length are still read in
                // full.
                int length = (int) response.getEntity().getContentLength();
                if (length < 0) {
                    Log.e("", "The HTTP response is too long.");
                }
                int bytes = 0;
                byte[] buf = new byte[256];
                while (true) {
                    bytes = is.read(buf);
                    if (-1 == bytes) {
                        break;
                    }
                    contents.append(new String(buf, 0, bytes));
                }
                is.close();
            } catch (Exception e) {
                // The exception class only chooses the log message. SSLException is a subclass of
                // IOException, so it is checked inside that branch.
                if (e instanceof ClientProtocolException) {
                    Log.e("sendData", "Http protocol error occured.", e);
                } else if (e instanceof IllegalStateException) {
                    Log.e("sendData", "Could not get a HTTP response from the server.", e);
                } else if (e instanceof IOException) {
                    Log.e("sendData", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
                    if(e instanceof SSLException) {
                        Log.d("UTILS", "SSL Exception, flipping cert");
                    }
                } else {
                    Log.e("sendData", "Caught Exception", e);
                    e.printStackTrace();
                }
            }
        }
        return contents.toString();
    }

    /**
     * GETs a binary resource. Only an HTTP 200 reply produces data: any other status returns null
     * at once, and exceptions lead to null through isOK or a null buffer. doRKIWithHost calls this
     * seven times and treats any null as a failed download.
     */
    public static byte[] readNetworkResourceAsBinary(Context c, String urlString,
                                                     List<NameValuePair> nameValuePairs) {
        byte[] buffer = null;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = SOCKET_CONNECT_TIMEOUT;
        int timeoutSocket = SOCKET_CONNECT_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(urlString);
        HttpResponse response = null;
        InputStream is = null;
        boolean isOK = false;
        if (httpget != null) {
            try {
                response = httpclient.execute(httpget);
                if(response != null &&
                        response.getStatusLine() != null &&
                        response.getStatusLine().getStatusCode() == 200) {
                    isOK = true;
                    if(Globals.DEBUG) {
                        Log.d(MiuraManager.class.getName(), "Status Code: "+
                                response.getStatusLine().getStatusCode());
                    }
                    is = response.getEntity().getContent();
                    int length = (int) response.getEntity().getContentLength();
                    if (length < 0) {
                        Log.e("", "The HTTP response is too long.");
                    }
                    // The buffer is sized from the declared Content-Length, so the result is
                    // exactly that many bytes, or shorter data left zero-padded if the stream ends
                    // early.
                    buffer = new byte[length];
                    // Keep reading until the whole entity is in the buffer
                    int pos = 0;
                    // read may return fewer bytes than requested, so the offset advances by each
                    // count. For example, a 1000-byte entity might arrive as 400 and then 600
                    // bytes, ending with pos = 1000.
                    while (pos < length) {
                        int bytes = is.read(buffer, pos, length - pos);
                        if (-1 == bytes) {
                            break;
                        }
                        pos += bytes;
                    }
                    is.close();
                } else {
                    return null;
                }
            } catch (Exception e) {
                if (e instanceof ClientProtocolException) {
                    Log.e("readNetworkResourceAsBinary", "Http protocol error occured.", e);
                } else if (e instanceof IllegalStateException) {
                    Log.e("readNetworkResourceAsBinary", "Could not get a HTTP response from the server.", e);
                } else if (e instanceof IOException) {
                    Log.e("readNetworkResourceAsBinary", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
                    if(e instanceof SSLException) {
                        Log.d("UTILS", "SSL Exception, flipping cert");
                    }
                } else {
                    Log.e("readNetworkResourceAsBinary", "Caught Exception", e);
                    e.printStackTrace();
                }
            } finally {
                // The finally block also closes the stream on the exception path, where the close
                // in the try block was skipped.
                if(is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        Log.e("readNetworkResourceAsBinary", "Caught Exception on close", e);
                        e.printStackTrace();
                    }
                }
            }

        }
        // A one-second pause follows every download that reached this point, so the seven
        // downloads in doRKIWithHost add about seven seconds in total.
        Utils.Sleep(1000);
        if(isOK) {
            return buffer;
        }
        else {
            return null;
        }
    }

    /**
     * Sends one complete packet. Each call wraps outputStream in a fresh BufferedOutputStream and
     * flushes it, so nothing stays buffered between calls. The 250 ms sleep after every write
     * spaces consecutive commands; sendAbortCommand's three writes therefore take at least 750 ms.
     */
    private void writeData(byte[] data, boolean dumpBytes) {
        if (outputStream != null) {
            try {
                dumpBytes("Write Data:", data);
                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                bos.write(data);
                bos.flush();
                Thread.sleep(250);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads whatever bytes are available right now, which may be a zero-length array. It does not
     * wait for a full frame the way readPacket does.
     */
    private byte[] readData(boolean dumpBytes) {
        byte[] in = null;
        if (inputStream != null) {
            try {
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                int available = bis.available();
                in = new byte[available];
                bis.read(in);
                if (dumpBytes) {
                    dumpBytes("Read Data:", in);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return in;
    }

    // The last byte of the packet holds the XOR of all the preceding bytes
    private void calcLRC(byte[] bytes) {
        // Runs while the last byte is still zero, so XOR-ing it in leaves the result unchanged.
        // Every packet builder calls this last, after the length byte is set, because that byte is
        // covered by the check. Example: 01 00 01 AB 00 gives 01^00^01^AB = AB in the final byte.
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        bytes[bytes.length - 1] = lrc;
    }

    /**
     * Byte 2 holds the packet size minus the 3 prologue bytes and the check byte. For example, an
     * 8-byte reset packet stores 4. The byte cast keeps only the low 8 bits, so this count is only
     * exact for packets of up to 259 bytes.
     */
    private void calcT1Length(byte[] bytes) {
        bytes[2] = (byte) (bytes.length - 4);
    }

    /**
     * Turns an unsolicited card-status payload into TrackInfo. Byte 1 is the length of the
     * enclosed TLV block starting at byte 2. A clear track value is used when present; otherwise
     * an alternative tag supplies it as masked track data. Encryption-related tags mark the read
     * as encrypted and provide the KSN and the hex-encoded encrypted track. The result is null
     * when the input is under 8 bytes or no track text was found.
     */
    private CreditCardUtils.TrackInfo parseCardStatusMessage(byte[] statusMsg) {
        String track2 = "";
        String encryptedTrack2 = "";
        String maskedTrack2 = "";
        String ksn = "";
        boolean encrypted = false;
        String last4 = "";
        CreditCardUtils.TrackInfo cardRead = null;
        if (statusMsg.length < 8) {
            return null;
        }
        int idx = 1;
        int tagE1Length = statusMsg[1] & 0xFF;
        byte[] tagE1 = new byte[tagE1Length];
        System.arraycopy(statusMsg, 2, tagE1, 0, tagE1Length);
        int tag48Length = tagE1[idx++] & 0xFF;
        byte[] tag48 = new byte[tag48Length];
        System.arraycopy(tagE1, idx, tag48, 0, tag48Length);
        Dictionary<String, byte[]> tags = Utils.parseTLVData(tagE1);
        if (tags.get("") != null) {
            if (Globals.DEBUG) {
                Log.d("Track 2", "Length: " + tags.get("").length);
            }
            track2 = new String(tags.get(""));
        }
        if (tags.get("") != null && (track2 == null || track2.length() == 0)) {
            encrypted = true;
            if (Globals.DEBUG) {
                Log.d("Masked Track 2", new String(tags.get("")));
            }
            track2 = new String(tags.get(""));
            maskedTrack2 = new String(tags.get(""));
        }
        if (tags.get("") != null) {
            encrypted = true;
            if (Globals.DEBUG) {
                Log.d("", Utils.byteArrayToHexString(tags.get("")));
            }
            ksn = Utils.byteArrayToHexString(tags.get(""));
        }
        if (tags.get("") != null) {
            encrypted = true;
            encryptedTrack2 = Utils.byteArrayToHexString(tags.get(""));
            if (Globals.DEBUG) {
                Log.d("SRED Data", encryptedTrack2);
            }
        }
        // ParseStandardCardRead only runs on non-empty track text. Otherwise cardRead stays null
        // and the method returns null, which listenForData treats as "not a card read" and keeps
        // listening.
        if (track2.length() > 0) {
            cardRead = new CreditCardUtils().ParseStandardCardRead(track2);
            if (cardRead.cardNumber != null && cardRead.cardNumber.length() > 4) {
                last4 = cardRead.cardNumber.substring(cardRead.cardNumber.length() - 4);
            }
        }
        if (cardRead == null) {
            return null;
        }
        // When encrypted, the encrypted hex track replaces the clear track in the track-2
        // position, while card number, expiry and name still come from the parsed clear or masked
        // track.
        return new CreditCardUtils.TrackInfo("",
                encrypted ? encryptedTrack2 : track2,
                cardRead.cardNumber,
                cardRead.expDate,
                cardRead.serviceCode,
                cardRead.name,
                ksn,
                last4,
                encrypted,
                maskedTrack2);
    }

    /**
     * Extracts the PIN block and its KSN, both as hex strings, from a TLV block laid out like a
     * card-status message. PINData is returned only when both values are present; otherwise null,
     * including for input under 8 bytes.
     */
    private PINData parsePINResponseMessage(byte[] statusMsg) {
        String ksn = null;
        String pinBlock = null;
        if (statusMsg.length < 8) {
            return null;
        }
        int tagE1Length = statusMsg[1] & 0xFF;
        byte[] tagE1 = new byte[tagE1Length];
        System.arraycopy(statusMsg, 2, tagE1, 0, tagE1Length);
        Dictionary<String, byte[]> tags = Utils.parseTLVData(tagE1);
        if (tags.get("") != null) {
            pinBlock = Utils.byteArrayToHexString(tags.get(""));
            if (Globals.DEBUG) {
                Log.d("PIN Block", Utils.byteArrayToHexString(tags.get("")));
            }
        }
        if (tags.get("") != null) {
            ksn = Utils.byteArrayToHexString(tags.get(""));
            if (Globals.DEBUG) {
                Log.d("", Utils.byteArrayToHexString(tags.get("")));
            }
        }
        if (ksn != null && pinBlock != null) {
            return new PINData(ksn, pinBlock);
        }
        return null;
    }

    // Removes the 3 byte T=1 prologue and the 2 status bytes plus the LRC
    private byte[] stripT1BytesAndStatus(byte[] data) {
        // Example: a 10-byte frame yields the 4 bytes at indexes 3 to 6. Indexes 7 and 8 (status)
        // and 9 (check byte) are dropped. Frames of 6 bytes or fewer carry no payload and return
        // null.
        if (data == null || data.length <= 6) {
            return null;
        }
        byte[] result = new byte[data.length - 6];
        System.arraycopy(data, 3, result, 0, result.length);
        return result;
    }

    /**
     * Packs the amount into 12 BCD digits across 6 bytes, most significant first. The lower digit
     * of each pair goes in the low nibble. Trace for 1234: i=5 takes 4 then 3, giving 0x34; i=4
     * takes 2 then 1, giving 0x12. The result is 00 00 00 00 12 34. An int has at most 10 digits,
     * so it always fits.
     */
    private byte[] amountToBCD(int amount) {
        byte[] result = new byte[6];
        for (int i = 5; i >= 0; i--) {
            result[i] = (byte) (amount % 10);
            amount /= 10;
            result[i] |= (byte) ((amount % 10) << 4);
            amount /= 10;
        }
        return result;
    }

    /**
     * Builds an 8-byte header followed by the file name and the check byte. Byte 5 carries the
     * truncate flag, which is set for writes, and byte 7 the name length. Example: "terminal.crt"
     * (12 characters) gives a 21-byte packet with length byte 17.
     */
    private byte[] createSelectFilePacket(String filename, boolean truncate) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[4] = (byte) 0xA4;
        cmd[5] = (byte) (truncate ? 0x01 : 0x00);
        cmd[7] = (byte) filename.length();
        byte[] result = new byte[cmd.length + filename.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(filename.getBytes(), 0, result, cmd.length, filename.length());
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * The 16-bit file offset is split big-endian into bytes 5 and 6, and the byte count goes in
     * byte 7. Example: offset 448 = 0x01C0, so byte 5 = 0x01 and byte 6 = 0xC0. Offsets above
     * 65535 lose their upper bits.
     */
    private byte[] createReadBinaryPacket(byte bytesToRead, int offset) {
        byte highAddrByte = (byte) ((offset >> 8) & 0xFF);
        byte lowAddrByte = (byte) (offset & 0xFF);
        byte[] result = new byte[9];
        result[0] = 0x01;
        result[4] = (byte) 0xB0;
        result[5] = highAddrByte;
        result[6] = lowAddrByte;
        result[7] = bytesToRead;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Copies lengthToWrite bytes starting at dataOffset in the source into the packet body, with
     * the device file offset big-endian in bytes 5 and 6. selectAndUpdateFile passes the same
     * value for both offsets, because source and device file are written in step.
     */
    private byte[] createUpdateBinaryPacket(byte[] dataToWrite, int dataOffset, int lengthToWrite, int fileOffset) {
        byte highAddrByte = (byte) ((fileOffset >> 8) & 0xFF);
        byte lowAddrByte = (byte) (fileOffset & 0xFF);
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[4] = (byte) 0xD6;
        cmd[5] = highAddrByte;
        cmd[6] = lowAddrByte;
        cmd[7] = (byte) lengthToWrite;
        byte[] result = new byte[cmd.length + lengthToWrite + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(dataToWrite, dataOffset, result, cmd.length, lengthToWrite);
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Keeps the low 24 bits of the value, most significant byte first. Example: 70000 = 0x011170
     * becomes 01 11 70.
     */
    private byte[] create24BitByteArray(int value) {
        byte[] result = new byte[3];
        result[2] = (byte) (value & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        result[0] = (byte) ((value >> 16) & 0xFF);
        return result;
    }

    /**
     * Builds only the header of a stream write. An enclosed TLV block carries offset 0 and the
     * full file length, and byte 7 holds that block's size. The file bytes are not part of this
     * packet: selectAndStreamFile appends them raw afterwards, so they fall outside both the
     * length byte and the check byte.
     */
    private byte[] createStreamBinaryPacket(byte[] dataToWrite) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[4] = (byte) 0xD7;
        cmd[5] = 0x01;
        byte[] offsetTag = Utils.createTLVElement(new byte[] {}, (byte) 3, create24BitByteArray(0));
        byte[] lengthTag = Utils.createTLVElement(new byte[] {}, (byte) 3, create24BitByteArray(dataToWrite.length));
        byte[] timeoutTag = Utils.createTLVElement(new byte[] {}, (byte) 1, new byte[] {});
        byte[] temp = Utils.concatByteArrays(offsetTag, lengthTag);
        temp = Utils.concatByteArrays(temp, timeoutTag);
        byte[] e0Tag = Utils.createTLVElement(new byte[] {}, (byte) temp.length, temp);
        byte[] result = new byte[cmd.length + e0Tag.length + 1];
        cmd[cmd.length - 1] = (byte) e0Tag.length;
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(e0Tag, 0, result, cmd.length, e0Tag.length);
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * The reset type goes in byte 5. resetDevice passes 0x01.
     */
    private byte[] createResetPacket(byte resetType) {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xD0;
        result[5] = resetType;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * enableByte goes in byte 5. requestKeyboardStatus passes 0x01 to enable key reporting and
     * 0x00 to disable it.
     */
    private byte[] createKeyBoardStatusPacket(byte enableByte) {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xD0;
        result[4] = 0x61;
        result[5] = enableByte;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Same layout as the select packet: the file name follows the 8-byte header, and its length is
     * in byte 7.
     */
    public byte[] createChangeBootLogoPacket(String filename) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xD2;
        cmd[4] = (byte) 0xB0;
        cmd[7] = (byte) filename.length();
        byte[] result = new byte[cmd.length + filename.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(filename.getBytes(), 0, result, cmd.length, filename.length());
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * The flag is inverted into byte 6: backlight_off = true writes 0x00, and false writes 0x01.
     */
    public byte[] createDisplayImagePacket(String filename, boolean backlight_off) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xD2;
        cmd[4] = 0x10;
        cmd[6] = (byte) (backlight_off ? 0x00 : 0x01);
        cmd[7] = (byte) filename.length();
        byte[] result = new byte[cmd.length + filename.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(filename.getBytes(), 0, result, cmd.length, filename.length());
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Uses a 7-byte header. The first data byte (data.length - 1) fills the eighth header
     * position, followed by 0xE0 and the enclosed length (data.length - 3). The amount is BCD from
     * amountToBCD, then the prompt text, then the masked PAN bytes. Example: if the five TLVs
     * total 40 bytes, data is 43 bytes, starting 42, E0, 40.
     */
    private byte[] createPINEntryCommand(int amount, String prompt, String maskedPAN) {
        byte[] binaryAmount = amountToBCD(amount);
        byte[] amountTLV = Utils.createTLVElement(new byte[] {}, (byte) 6, binaryAmount);
        byte[] promptTLV = Utils.createTLVElement(new byte[] {}, (byte) prompt.length(), prompt.getBytes());
        byte[] maskedTrackTLV = Utils.createTLVElement(new byte[] {}, (byte) maskedPAN.length(),
                maskedPAN.getBytes());
        byte[] currencyCodeTLV = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        if (Globals.brand.equals("")) {
            currencyCodeTLV = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        }
        if (Globals.brand.equalsIgnoreCase("SetPay")) {
            currencyCodeTLV = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        }
        byte[] currencyExponentTLV = Utils.createTLVElement(new byte[] {}, (byte) 1, new byte[] {});
        byte[] header = new byte[7];
        header[0] = 0x01;
        header[3] = (byte) 0xDE;
        header[4] = (byte) 0xD6;
        header[5] = 0x01;
        byte[] data = new byte[3 + amountTLV.length + promptTLV.length + maskedTrackTLV.length
                + currencyCodeTLV.length + currencyExponentTLV.length];
        int idx = 0;
        data[idx++] = (byte) (data.length - 1);
        data[idx++] = (byte) 0xE0;
        data[idx++] = (byte) (data.length - 3);
        System.arraycopy(amountTLV, 0, data, idx, amountTLV.length);
        idx += amountTLV.length;
        System.arraycopy(promptTLV, 0, data, idx, promptTLV.length);
        idx += promptTLV.length;
        System.arraycopy(maskedTrackTLV, 0, data, idx, maskedTrackTLV.length);
        idx += maskedTrackTLV.length;
        System.arraycopy(currencyCodeTLV, 0, data, idx, currencyCodeTLV.length);
        idx += currencyCodeTLV.length;
        System.arraycopy(currencyExponentTLV, 0, data, idx, currencyExponentTLV.length);
        // The final packet is header + data + one byte for calcLRC, and calcT1Length counts
        // everything except the 3 prologue bytes and that check byte.
        byte[] result = new byte[header.length + data.length + 1];
        System.arraycopy(header, 0, result, 0, header.length);
        System.arraycopy(data, 0, result, header.length, data.length);
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * A header-only packet. sendAbortCommand follows it with display updates and sets state to
     * IDLE, so any reply to an earlier command is no longer interpreted.
     */
    private byte[] createAbortCommand() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xD0;
        result[4] = (byte) 0xFF;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Byte 5 carries the wait-for-print flag, and the text length goes in byte 7. print always
     * passes false.
     */
    private byte[] createPrintTextCommand(String printText, boolean waitForPrint) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xD2;
        cmd[4] = (byte) 0xA1;
        cmd[5] = (byte) (waitForPrint ? 0x01 : 0x00);
        cmd[7] = (byte) printText.length();
        byte[] result = new byte[cmd.length + printText.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(printText.getBytes(), 0, result, cmd.length, printText.length());
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * The text is encoded as ISO-8859-1 so that each character is one byte and the copy length
     * equals message.length(). Characters outside that charset become '?' under String.getBytes.
     */
    private byte[] createDisplayTextCommand(String message) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xD2;
        cmd[4] = 0x01;
        cmd[5] = 0x01;
        cmd[7] = (byte) message.length();
        byte[] result = new byte[cmd.length + message.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        try {
            System.arraycopy(message.getBytes("ISO-8859-1"), 0, result, cmd.length, message.length());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Header plus file name. sendAbortMessage uses it to show the idle image stored on the device.
     */
    private byte[] createDisplayImageCommand(String filename) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xD2;
        cmd[4] = (byte) 0xD2;
        cmd[7] = (byte) filename.length();
        byte[] result = new byte[cmd.length + filename.length() + 1];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(filename.getBytes(), 0, result, cmd.length, filename.length());
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Fixed-content packet. After it is sent, the listener treats the next unsolicited E1 message
     * as the arming acknowledgement (see enableMSR).
     */
    private byte[] createArmSwiperPacket() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xD0;
        result[4] = 0x60;
        result[5] = 0x09;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    // Converts a two digit decimal value to packed BCD
    private byte adjustNumber(int value) {
        // Example: 59 becomes 5*16 + 9 = 0x59. Only values 0 to 99 give valid BCD, which holds for
        // the two-digit clock fields it is used for.
        return (byte) ((value / 10) * 16 + value % 10);
    }

    /**
     * Builds the start-transaction packet from a 10-byte header and a sequence of TLVs: amount
     * (BCD), date, time, type, configuration stage, app selection, currency code and exponent. The
     * date and time come from the device's local clock. The stage byte is 1 for transaction type
     * 0x20, and Globals.brand decides whether that value or 0 is sent in the configuration stage
     * TLV.
     */
    private byte[] createEMVStartTransaction(int amount, byte transactionType) {
        Calendar cal = Calendar.getInstance();
        // Calendar.YEAR minus 2000 leaves the two-digit year, and MONTH is zero-based in
        // java.util.Calendar, hence the + 1.
        byte[] date = { adjustNumber(cal.get(Calendar.YEAR) - 2000),
                adjustNumber(cal.get(Calendar.MONTH) + 1),
                adjustNumber(cal.get(Calendar.DAY_OF_MONTH)) };
        byte[] time = { adjustNumber(cal.get(Calendar.HOUR_OF_DAY)),
                adjustNumber(cal.get(Calendar.MINUTE)),
                adjustNumber(cal.get(Calendar.SECOND)) };
        byte[] returnStage = transactionType == (byte) 0x20 ? new byte[] { 0x01 } : new byte[] { 0x00 };
        byte[] trmStage = Globals.brand.equals("") ? returnStage : new byte[] { 0x00 };
        byte[] binaryAmount = amountToBCD(amount);
        byte[] cmd = new byte[10];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xDE;
        cmd[4] = (byte) 0xD1;
        cmd[8] = (byte) 0xE0;
        byte[] transAmount = Utils.createTLVElement(new byte[] {}, (byte) 6, binaryAmount);
        byte[] transDate = Utils.createTLVElement(new byte[] {}, (byte) date.length, date);
        byte[] transTime = Utils.createTLVElement(new byte[] {}, (byte) time.length, time);
        byte[] transType = Utils.createTLVElement(new byte[] {}, (byte) 1, new byte[] { transactionType });
        byte[] confTRMStage = Utils.createTLVElement(new byte[] {}, (byte) 1, trmStage);
        byte[] appSelection = Utils.createTLVElement(new byte[] {}, (byte) 1, new byte[] {});
        byte[] currencyCode = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        if (Globals.brand.equals("")) {
            currencyCode = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        }
        if (Globals.brand.equalsIgnoreCase("SetPay")) {
            currencyCode = Utils.createTLVElement(new byte[] {}, (byte) 2, new byte[] {});
        }
        byte[] currencyExponent = Utils.createTLVElement(new byte[] {}, (byte) 1, new byte[] {});
        int commandSize = cmd.length + transAmount.length + transDate.length + transTime.length
                + transType.length + appSelection.length + confTRMStage.length + currencyCode.length
                + currencyExponent.length;
        byte[] result = new byte[commandSize + 1];
        int idx = 0;
        System.arraycopy(cmd, 0, result, idx, cmd.length);
        idx += cmd.length;
        System.arraycopy(transAmount, 0, result, idx, transAmount.length);
        idx += transAmount.length;
        System.arraycopy(transDate, 0, result, idx, transDate.length);
        idx += transDate.length;
        System.arraycopy(transTime, 0, result, idx, transTime.length);
        idx += transTime.length;
        System.arraycopy(transType, 0, result, idx, transType.length);
        idx += transType.length;
        System.arraycopy(confTRMStage, 0, result, idx, confTRMStage.length);
        idx += confTRMStage.length;
        System.arraycopy(appSelection, 0, result, idx, appSelection.length);
        idx += appSelection.length;
        System.arraycopy(currencyCode, 0, result, idx, currencyCode.length);
        idx += currencyCode.length;
        System.arraycopy(currencyExponent, 0, result, idx, currencyExponent.length);
        // Byte 9 gets the enclosed TLV size and byte 7 that size plus 2 (the 0xE0 marker and its
        // length byte). Example: TLVs totalling 50 bytes make a 61-byte packet, with e0Length = 61
        // - 11 = 50, lc = 52 and length byte 57.
        int e0Length = result.length - (cmd.length + 1);
        int lcLength = e0Length + 2;
        result[cmd.length - 1] = (byte) e0Length;
        result[cmd.length - 3] = (byte) lcLength;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Wraps the response's EMV tags in one TLV and stores that TLV's size in byte 7. The reply is
     * handled in the CONTINUE_EMV_TRANSACTION branch of listenForData.
     */
    private byte[] createEMVContinueTransaction(EMVOnlineAuthResponse emvResponse) {
        byte[] cmd = new byte[8];
        cmd[0] = 0x01;
        cmd[3] = (byte) 0xDE;
        cmd[4] = (byte) 0xD2;
        byte[] emvResponseTags = emvResponse.toEMVTags();
        byte[] e0Tag = Utils.createTLVElement(new byte[] {}, emvResponseTags.length, emvResponseTags);
        int commandSize = cmd.length + e0Tag.length;
        byte[] result = new byte[commandSize + 1];
        int idx = 0;
        System.arraycopy(cmd, 0, result, idx, cmd.length);
        idx += cmd.length;
        System.arraycopy(e0Tag, 0, result, idx, e0Tag.length);
        result[cmd.length - 1] = (byte) e0Tag.length;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * A header-only request. Its reply is decoded by parseP2PEStatus while state is P2PE_STATUS.
     */
    private byte[] createP2PEStatusPacket() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xEE;
        result[4] = (byte) 0xE0;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Its reply is judged only by status code in the P2PE_INITIALIZE branch. A success moves key
     * injection on to reading the device certificates.
     */
    private byte[] createP2PEInitializePacket() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xEE;
        result[4] = (byte) 0xE1;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Sent last in key injection, after the downloaded files are written. The P2PE_IMPORT branch
     * of listenForData reports the final outcome.
     */
    private byte[] createP2PEImportPacket() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xEE;
        result[4] = (byte) 0xE2;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Its reply is parsed by parseConfigMessage while state is GET_CONFIG.
     */
    private byte[] createGetConfigPacket() {
        byte[] result = new byte[8];
        result[0] = 0x01;
        result[3] = (byte) 0xD0;
        result[4] = 0x01;
        calcT1Length(result);
        calcLRC(result);
        return result;
    }

    /**
     * Reads a device file synchronously. It stops the listener, selects the file, takes the size
     * from the FCI in the select reply, and reads in chunks of at most 224 bytes at increasing
     * offsets. Every exit path restarts the listener. A successful read is also cached with
     * saveFile. The result is null if the select, the FCI parse, or any chunk fails.
     */
    private String selectAndReadFile(String fileName) {
        StringBuffer sb = new StringBuffer();
        byte[] select = createSelectFilePacket(fileName, false);
        int offset = 0;
        stopListeningThread();
        writeData(select, true);
        byte[] selectResponse = readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS);
        if (Utils.getStatusCode(selectResponse) != STATUS_OK) {
            startListeningThread();
            return null;
        }
        FCIStructure fci = FCIStructure.parseFCIData(stripT1BytesAndStatus(selectResponse));
        if (fci == null) {
            startListeningThread();
            return null;
        }
        int bytesToRead = fci.numberOfBytesInFile;
        // Example for a 500-byte file: reads of 224, 224 and 52 bytes at offsets 0, 224 and 448.
        while (bytesToRead > 0) {
            byte[] readBinary = createReadBinaryPacket(
                    (byte) (bytesToRead > FILE_CHUNK_SIZE ? FILE_CHUNK_SIZE : bytesToRead), offset);
            writeData(readBinary, false);
            byte[] readBinaryResponse = readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS);
            int statusCode = Utils.getStatusCode(readBinaryResponse);
            if (Globals.DEBUG) {
                Log.d("Status Code", "Read File Status Code: " + String.format("", statusCode));
            }
            if (statusCode != STATUS_OK) {
                sb = null;
                break;
            }
            readBinaryResponse = stripT1BytesAndStatus(readBinaryResponse);
            // The counters advance by the bytes actually returned, not by the number requested, so
            // a short reply is followed by a read of the remainder at the correct offset.
            bytesToRead -= readBinaryResponse.length;
            offset += readBinaryResponse.length;
            sb.append(new String(readBinaryResponse));
        }
        startListeningThread();
        // The one-second pause after restarting the listener runs before the result is returned,
        // on success and failure alike.
        Utils.Sleep(1000);
        if (sb != null) {
            if (Globals.DEBUG) {
                Log.d(fileName, sb.toString());
            }
            saveFile(fileName, sb.toString());
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Copies a cached file from the MiuraCrypto folder onto the device in chunks of at most 224
     * bytes. It returns false without touching the device when there is no cached copy. The select
     * uses the truncate flag so the device file starts empty. The first non-OK chunk status stops
     * the loop and yields false.
     */
    private boolean selectAndUpdateFile(String fileName) {
        boolean result = true;
        byte[] select = createSelectFilePacket(fileName, true);
        int offset = 0;
        byte[] fileContents = readFile(fileName);
        if (fileContents == null) {
            return false;
        }
        stopListeningThread();
        writeData(select, false);
        byte[] selectResponse = readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS);
        if (Utils.getStatusCode(selectResponse) != STATUS_OK) {
            startListeningThread();
            return false;
        }
        stripT1BytesAndStatus(selectResponse);
        int bytesToWrite = fileContents.length;
        while (bytesToWrite > 0) {
            int writeLength = bytesToWrite > FILE_CHUNK_SIZE ? FILE_CHUNK_SIZE : bytesToWrite;
            byte[] updateBinary = createUpdateBinaryPacket(fileContents, offset, writeLength, offset);
            writeData(updateBinary, false);
            byte[] updateBinaryResponse = readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS);
            if (Utils.getStatusCode(updateBinaryResponse) != STATUS_OK) {
                result = false;
                break;
            }
            stripT1BytesAndStatus(updateBinaryResponse);
            bytesToWrite -= writeLength;
            offset += writeLength;
        }
        startListeningThread();
        Utils.Sleep(1000);
        return result;
    }

    /**
     * Sends a whole file in one write: the stream header from createStreamBinaryPacket followed
     * immediately by the raw bytes. Only one status reply is checked. As with the other file
     * operations, the listener is stopped for the exchange and restarted before the one-second
     * pause.
     */
    private boolean selectAndStreamFile(String fileName, byte[] fileContents) {
        boolean result = true;
        byte[] select = createSelectFilePacket(fileName, true);
        stopListeningThread();
        writeData(select, false);
        byte[] selectResponse = readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS);
        if (Utils.getStatusCode(selectResponse) != STATUS_OK) {
            startListeningThread();
            return false;
        }
        stripT1BytesAndStatus(selectResponse);
        byte[] comboPacket = Utils.concatByteArrays(createStreamBinaryPacket(fileContents), fileContents);
        writeData(comboPacket, false);
        if (Utils.getStatusCode(readPacketWithWait(FIFTY_MILLISECONDS, FIVE_SECONDS)) != STATUS_OK) {
            result = false;
        }
        startListeningThread();
        Utils.Sleep(1000);
        return result;
    }

    /**
     * Key injection dialog shown by performCompleteRKI. It is dismissed from the P2PE_IMPORT
     * branch or by dismissProgressDialogAndDisplayMessage, and changeMessage updates its text
     * view.
     */
    private AlertDialog progressDialog;
    private TextView progressDialogTextView;

    /**
     * Starts a listener only when no thread reference is held. The flag is cleared first so the
     * new thread's loop runs. stopListeningThread clears the reference, which lets the next call
     * start a fresh thread.
     */
    private void startListeningThread() {
        if(_dataListenerThread == null) {
            stopListening = false;
            _dataListenerThread = new Thread(new Runnable() {
                public void run() {
                    listenForData();
                }
            });
            _dataListenerThread.start();
        }
    }

    private void stopListeningThread() {
        // The 800 ms pause gives the listener loop, which sleeps 100 ms between polls when idle,
        // time to see the flag and exit before the caller starts reading the input stream itself.
        stopListening = true;
        try {
            Thread.sleep(800);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        _dataListenerThread = null;
    }

    /**
     * Set by performCompleteRKI. The key injection callbacks use it to reach the UI thread,
     * resources, settings and the log.
     */
    private Activity rkiCallingActivity = null;

    /**
     * Posts the text change to the UI thread because it is called from worker threads, such as the
     * download thread that runs doSelectAndUpdateFiles. It does nothing before performCompleteRKI
     * has set the activity.
     */
    private void changeMessage(final String message) {
        if(rkiCallingActivity != null) {
            rkiCallingActivity.runOnUiThread( new Runnable() {
                public void run() {
                    progressDialogTextView.setText(message);
                }
            });
        }
    }

    /**
     * Dismisses the dialog on the UI thread and then, only for a non-null message, shows an alert
     * titled with it. onPerformRKIWithHostFailed passes null to just dismiss.
     */
    private void dismissProgressDialogAndDisplayMessage(final String message) {
        rkiCallingActivity.runOnUiThread( new Runnable() {
            public void run() {
                progressDialog.dismiss();
                if(message != null) {
                    CAWAlertDialog.buildAlertDialog(rkiCallingActivity).setTitle(message)
                                .setPositiveButton("", null).show();
                }
            }
        });
    }

    /**
     * Only stores the address, listener, verbosity flag and context. No connection or listener is
     * started here, and state stays NOT_CONNECTED.
     */
    public MiuraManager(Context c, String deviceAddress, PeripheralDeviceListener pdl,
                        boolean verbose, int magProt) {
        this._deviceAddress = deviceAddress;
        this._pdl = pdl;
        this._verbose = verbose;
        this._context = c;
    }

    /**
     * Records which command was sent last, because listenForData decides what a reply means from
     * this value rather than from the reply alone. Each command method sets it just before writing
     * its packet.
     */
    enum MiuraState {
        NOT_CONNECTED,
        IDLE,
        P2PE_INITIALIZE,
        P2PE_IMPORT,
        P2PE_STATUS,
        ARMING_CARD_SWIPE,
        CARD_SWIPE,
        PIN_ENTRY,
        START_EMV_TRANSACTION,
        CONTINUE_EMV_TRANSACTION,
        GET_CONFIG,
        SOFT_RESET
    }

    /**
     * Written both by caller threads and by the listener thread; most handlers return it to IDLE
     * after delivering a result.
     */
    private MiuraState state = MiuraState.NOT_CONNECTED;

    @Override
    public int getConnectionType() {
        return 0;
    }

    @Override
    public boolean isAlive() {
        return _isConnected;
    }

    /**
     * True only when both streams are present; readPacketWithWait and listenForData likewise do
     * nothing without an input stream.
     */
    public boolean isStreamAvailable() {
        boolean available = false;
        if(inputStream != null && outputStream != null) {
            available = true;
        }
        return available;
    }

    @Override
    public boolean isE2ECapable() {
        return false;
    }

    @Override
    public void getSerialNumberFromPeripheral() {
        // Don't need this for the Miura's
    }

    @Override
    public String getE2ETransactionKeyScheme() {
        return "0";
    }

    @Override
    public String getE2EAlgorithm() {
        return "1";
    }

    /**
     * Sends nothing to the device. Setting _cancelRKI makes onP2PEInitializeComplete,
     * onPerformRKIWithHostComplete and onPerformRKIWithHostFailed do nothing if a key injection
     * reply arrives afterwards.
     */
    @Override
    public void sendIdleMessage() {
        state = MiuraState.IDLE;
        _cancelRKI = true;
    }

    /**
     * Writes the abort packet and then two display packets through sendAbortMessage. With the 250
     * ms pause per write, the call blocks for at least 750 ms.
     */
    @Override
    public void sendAbortCommand() {
        byte[] cmd = createAbortCommand();
        state = MiuraState.IDLE;
        writeData(cmd, true);
        sendAbortMessage();
    }

    /**
     * Writes a display command without changing state, so a reply to it is interpreted under
     * whatever command state is current.
     */
    @Override
    public void sendTextMessage(String message) {
        byte[] cmd = createDisplayTextCommand(message
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", ""));
        Utils.dumpBytes("adding c2", cmd);
        writeData(cmd, true);
    }

    /**
     * Clears the display text and then shows the idle image, a file on the device's own storage.
     * updateConfigFiles streams ca-idle.bmp under CA_IDLE_FILE_MASK.
     */
    @Override
    public void sendAbortMessage() {
        byte[] cmd = createDisplayTextCommand("");
        state = MiuraState.IDLE;
        writeData(cmd, true);
        cmd = createDisplayImageCommand("/home/main-user/ca-idle.bmp");
        writeData(cmd, true);
    }

    /**
     * The amount is multiplied by 100 depending on Globals.brand. Example: 25 becomes 2500, which
     * is BCD 00 00 00 00 25 00. The listener is started before the state change and the write so
     * the reply is caught. The method returns true whatever the device later answers, and the
     * outcome arrives through firePINAvailable.
     */
    @Override
    public boolean enablePIN(int amount, String maskedTrack2) {
        int tempAmount = amount;
        if(Globals.brand.equals("")) {
            tempAmount *= 100;
        }
        byte[] cmd = createPINEntryCommand(tempAmount,
                _context.getResources().getString(R.string.Pin_Entry_Title), maskedTrack2);
        startListeningThread();
        state = MiuraState.PIN_ENTRY;
        writeData(cmd, true);
        return true;
    }

    /**
     * Skips the arming acknowledgement step, so the next unsolicited E1 message is parsed directly
     * as card data.
     */
    public void resetArmCardSwipeState() {
        state = MiuraState.CARD_SWIPE;
    }

    /**
     * Does not start the listener itself, so swipe handling depends on one already running. The
     * first unsolicited E1 message after this only moves state to CARD_SWIPE, and the one after
     * that is parsed as the card.
     */
    @Override
    protected boolean enableMSR() {
        byte[] cmd = this.createArmSwiperPacket();
        state = MiuraState.ARMING_CARD_SWIPE;
        writeData(cmd, true);
        return true;
    }

    /**
     * Sends nothing to the device. It only stops the listener from interpreting further
     * unsolicited messages as swipes.
     */
    @Override
    protected void disableMSR() {
        state = MiuraState.IDLE;
    }

    private void dumpBytes(byte[] bytes) {
        dumpBytes(MiuraManager.class.getName(), bytes);
    }

    /**
     * Logs the bytes eight per line, hex beside characters. The lines are only emitted when
     * Globals.DEBUG is set, though the formatting loop runs either way.
     */
    private void dumpBytes(String tag, byte[] bytes) {
        StringBuffer buf = new StringBuffer();
        StringBuffer chars = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i % 8 == 0) {
                if (buf.length() > 0) {
                    if (Globals.DEBUG) {
                        Log.d(tag, "Bytes: " + buf.toString() + " " + chars.toString());
                    }
                }
                buf = new StringBuffer();
                chars = new StringBuffer();
            }
            buf.append(String.format("", bytes[i]));
            chars.append(String.format("", (char) bytes[i]));
        }
        if (buf.length() > 0) {
            if (Globals.DEBUG) {
                Log.d(tag, "Bytes: " + buf.toString() + " " + chars.toString());
            }
        }
    }

    /**
     * Reads one frame. It first gets the 3 prologue bytes, retrying up to 10 times at 100 ms
     * intervals, then the remaining length from byte 2. Example: prologue 01 00 05 allocates 9
     * bytes (3 + 5 + check byte) and reads until all 9 are in. A short prologue, a short frame or
     * any exception returns null.
     */
    private byte[] readPacket() {
        byte[] buffer = null;
        try {
            int sleepCount = 10;
            int bytesAvailable = 3;
            byte header[] = new byte[bytesAvailable];
            int byteCount = inputStream.read(header);
            int packetLength = 0;
            Log.d(MiuraManager.class.getName(), "Byte Count after initial read: " + byteCount);
            while (byteCount < header.length && sleepCount > 0) {
                sleepCount--;
                Log.d(MiuraManager.class.getName(), "Byte Count: " + byteCount);
                Thread.sleep(100);
                byteCount += inputStream.read(header, byteCount, header.length - byteCount);
            }
            if (byteCount > 3) {
                Log.d(MiuraManager.class.getName(), "Bytes Read > Buffer");
            }
            if (byteCount == 3) {
                packetLength = header[2] & 0xFF;
                Log.d(MiuraManager.class.getName(), "Packet Length: " + packetLength);
                sleepCount = 10;
                buffer = new byte[packetLength + 4];
                System.arraycopy(header, 0, buffer, 0, header.length);
                byteCount += inputStream.read(buffer, byteCount, buffer.length - byteCount);
                while (byteCount < buffer.length) {
                    Thread.sleep(200);
                    sleepCount--;
                    byteCount += inputStream.read(buffer, byteCount, buffer.length - byteCount);
                }

                if (byteCount != buffer.length) {
                    buffer = null;
                }
            }
        }
        catch (Exception e) {
            buffer = null;
        }
        if (buffer != null) {
            dumpBytes(buffer);
        }
        return buffer;
    }

    /**
     * Polls until at least a prologue's worth of bytes is buffered, then reads one frame. With 50
     * ms and 5000 ms, numPasses starts at 100 and the loop can sleep 101 times (about 5 seconds)
     * before giving up. Timeout, IOException and a missing stream all return null.
     */
    private byte[] readPacketWithWait(int sleepTime, int maxTimeToWait) {
        byte[] buffer = null;
        if (inputStream != null) {
            try {
                if (sleepTime > maxTimeToWait) {
                    sleepTime = maxTimeToWait;
                }
                int numPasses = maxTimeToWait / sleepTime;
                while (inputStream.available() < 3 && numPasses >= 0) {
                    Utils.Sleep(sleepTime);
                    numPasses--;
                }
                if (numPasses < 0) {
                    return null;
                }
            }
            catch (IOException e) {
                return null;
            }
            buffer = readPacket();
        }
        return buffer;
    }

    /**
     * Listener loop run by the thread from startListeningThread until stopListening is set. Each
     * frame is read, chained frames are joined, the status code is taken, and the frame is routed
     * either by its unsolicited type or by the current command state. It returns true when stopped
     * by the flag and false after an exception. It also returns early with the swipe result once a
     * card is read.
     */
    @Override
    protected boolean listenForData() {
        if (inputStream == null) {
            return false;
        }
        try {
            while (!stopListening)
            {
                boolean multiPart = true;
                if (inputStream.available() >= 3) {
                    byte[] dataBuffer = readPacket();
                    if (dataBuffer != null) {
                        // A chained frame has 1 in byte 1. Frames keep being read and appended
                        // until one arrives without that marker.
                        if (dataBuffer[1] == 1) {
                            multiPart = true;
                        } else {
                            multiPart = false;
                        }
                        while (multiPart) {
                            byte[] secondPacket = readPacket();
                            if (secondPacket != null && secondPacket[1] == 1) {
                                multiPart = true;
                            } else {
                                multiPart = false;
                            }
                            dataBuffer = Utils.concatByteArrays(dataBuffer, secondPacket);
                        }
                        if (Globals.DEBUG) {
                            Log.d("State", String.format("State: " + state));
                        }
                        dumpBytes("listenForData", dataBuffer);
                        int statusCode = Utils.getStatusCode(dataBuffer);
                        if (Globals.DEBUG) {
                            Log.d("Status Code",String.format("Status Code: %04X", statusCode));
                        }

                        // Unsolicited messages carry card-insertion status, key presses and
                        // device-initiated EMV steps, and arrive regardless of which command is
                        // pending.
                        if ((dataBuffer[1] & 0xFF) == UNSOLICITED_MESSAGE_TYPE) {
                            dataBuffer = stripT1BytesAndStatus(dataBuffer);
                            if (dataBuffer != null && dataBuffer[0] == (byte)0xE1) {
                                if (dataBuffer != null && dataBuffer.length >= 6 && dataBuffer[2] == 0x48) {
                                    byte[] statusBytes = new byte[2];
                                    statusBytes[0] = dataBuffer[4];
                                    statusBytes[1] = dataBuffer[5];
                                    // cardWasInserted makes fallback and insertion fire once each
                                    // until a removal (00 00) is seen. Repeated insert notices are
                                    // therefore ignored.
                                    if (statusBytes[0] == 0x01 && !cardWasInserted) {
                                        Log.d("MiruaRecieve", "mirua fallback");
                                        cardWasInserted = true;
                                        fireEMVFallBack();
                                        continue;
                                    } else if (statusBytes[0] == 0x03 && !cardWasInserted) {
                                        Log.d("MiruaRecieve", "mirua recieved card inserted");
                                        cardWasInserted = true;
                                        fireEMVCardInserted();
                                        continue;
                                    } else if (statusBytes[0] == 0x00 && statusBytes[1] == 0x00 &&
                                            cardWasInserted) {
                                        Log.d("MiruaRecieve", "mirua recieved card removed");
                                        fireEMVCardRemoved();
                                        cardWasInserted = false;
                                        continue;
                                    }
                                }
                                // A key-press notice. The key code in byte 6 picks the callback:
                                // 0x1B fires cancel, 0x0D accept and 0x82 back. Other codes fire
                                // nothing.
                                if (dataBuffer != null && dataBuffer.length >= 6 && dataBuffer[2] == (byte)0xDF &&
                                        dataBuffer[3] == (byte)0xA2 && dataBuffer[4] == (byte)0x05) {
                                    if (dataBuffer[6] == 0x1B){
                                        fireCancelPressed();
                                    } else if (dataBuffer[6] == 0x0D) {
                                        fireAcceptPressed();
                                    } else if (dataBuffer[6] == (byte)0x82) {
                                        fireBackPressed();
                                    }
                                }
                                // The first unsolicited E1 message after arming only confirms the
                                // swiper is armed.
                                if (state == MiuraState.ARMING_CARD_SWIPE) {
                                    state = MiuraState.CARD_SWIPE;
                                    if (Globals.DEBUG) {
                                        Log.d("State", state.toString());
                                    }
                                    continue;
                                } else if (state == MiuraState.CARD_SWIPE) {
                                    CreditCardUtils.TrackInfo result = parseCardStatusMessage(dataBuffer);
                                    if (result != null) {
                                        // Returning here ends listenForData, so the listener
                                        // thread stops after delivering a swipe.
                                        return fireDataAvailable(result);
                                        // fireDataAvailable() sets state to MiuraState.IDLE
                                    }
                                    continue;
                                } else if (state == MiuraState.START_EMV_TRANSACTION) {
                                    MiuraState state = MiuraState.START_EMV_TRANSACTION;
                                    continue;
                                }
                            } else if (dataBuffer != null && dataBuffer[0] == (byte) 0xE6) {

                                // This block is device initiated EMV Message
                                if (state == MiuraState.START_EMV_TRANSACTION) {
                                    // The copy starts at index 2 to skip the 0xE6 marker and its
                                    // length byte.
                                    byte[] dbuf = new byte[dataBuffer.length];
                                    System.arraycopy(dataBuffer, 2, dbuf, 0, dataBuffer.length - 2);
                                    Dictionary<String, byte[]> emvTags = Utils.parseTLVData(dbuf);
                                    String c3 = Utils.extractStringFromTag(emvTags, "");
                                    String c4 = Utils.extractStringFromTag(emvTags, "");
                                    String pinStatus = Utils.extractStringFromTag(emvTags, "");
                                    if (Globals.DEBUG) {
                                        Log.d(MiuraManager.class.getName(), "C4 Tag equals: " + c4);
                                    }
                                    // When the c3 value is "02", the c4 value separates the start
                                    // of a PIN session from a completed entry. Completed entries
                                    // are passed on only when the PIN status value is also "02"
                                    // and parsePINResponseMessage finds both PIN fields.
                                    if (c3.equals("02")) {
                                        if (c4.equals("")) {
                                            fireEMVPinSessionStarted();
                                            continue;
                                        } else if (c4.equals("") && pinStatus.equals("02")) {
                                            PINData pinData = parsePINResponseMessage(dataBuffer);
                                            if (pinData != null) {
                                                // firePINAvailable() sets state to MiuraState.IDLE
                                                firePINAvailable(pinData,
                                                        DeviceStatusCodes.PIN_ENTRY_SUCCESS);
                                            }
                                        }
                                    }
                                }
                                // Every 0xE6 message is consumed here, whatever the state, so it
                                // never reaches the response handling below.
                                continue;
                            } else if (dataBuffer == null ||
                                    (dataBuffer != null && dataBuffer[0] == (byte) 0xE3)) {
                                continue;
                            }
                        } else if (dataBuffer != null && dataBuffer[1] != UNSOLICITED_MESSAGE_TYPE) {
                            // For a chained reply, the buffer holds two frames. The second frame's
                            // length byte sits at dataLength + 6 (first frame 3 + dataLength + 1
                            // bytes, then 2 more). After stripping, the second payload starts at
                            // dataLength + 4, and its 2 status bytes are dropped. Example: 254 and
                            // 20 give a 272-byte merged payload.
                            if (dataBuffer[1] == 1) {
                                int dataLength = dataBuffer[2] & 0xFF;
                                if (dataBuffer.length < dataLength + 6) {
                                    continue;
                                }
                                int secondPacketLength = dataBuffer[dataLength + 6] & 0xFF;
                                if (dataBuffer.length < dataLength + secondPacketLength + 7) {
                                    continue;
                                }
                                dataBuffer = stripT1BytesAndStatus(dataBuffer);
                                secondPacketLength -= 2;
                                byte[] workspace = new byte[dataLength + secondPacketLength];
                                System.arraycopy(dataBuffer, 0, workspace, 0, dataLength);
                                System.arraycopy(dataBuffer, dataLength + 4, workspace, dataLength, secondPacketLength);
                                dataBuffer = workspace;
                            } else {
                                dataBuffer = stripT1BytesAndStatus(dataBuffer);
                            }
                            // PIN reply rules: a first payload byte of 8 reports cancel or
                            // timeout, 0xE1 carries PIN data, and anything else reports failure.
                            // When an 0xE1 reply lacks a KSN or PIN block, state is still set to
                            // IDLE but no callback fires.
                            if (state == MiuraState.PIN_ENTRY) {
                                if (dataBuffer != null && dataBuffer[0] == 8) {
                                    // Pin Entry Cancelled
                                    state = MiuraState.IDLE;
                                    // firePINAvailable() sets state to MiuraState.IDLE
                                    firePINAvailable(null, DeviceStatusCodes.PIN_ENTRY_CANCELLED_OR_TIMED_OUT);
                                    continue;
                                } else if (dataBuffer != null && dataBuffer[0] == (byte) 0xE1) {
                                    // Successful PIN Entry
                                    state = MiuraState.IDLE;
                                    PINData pinData = parsePINResponseMessage(dataBuffer);
                                    if (pinData != null) {
                                        // firePINAvailable() sets state to MiuraState.IDLE
                                        firePINAvailable(pinData, DeviceStatusCodes.PIN_ENTRY_SUCCESS);
                                    }
                                    continue;
                                } else {
                                    // Bad response
                                    state = MiuraState.IDLE;
                                    // firePINAvailable() sets state to MiuraState.IDLE
                                    firePINAvailable(null, DeviceStatusCodes.PIN_ENTRY_FAILED);
                                    continue;
                                }
                            } else if (state == MiuraState.GET_CONFIG) {
                                // Only an E1 reply is parsed. The resulting mask goes to the
                                // listener, which can pass it to updateConfigFiles.
                                if (dataBuffer != null && dataBuffer[0] == (byte) 0xE1) {
                                    int filesToUpdateMask = parseConfigMessage(dataBuffer);
                                    fireConfigFileVersionsAvailable(filesToUpdateMask);
                                }
                                continue;
                            } else if (state == MiuraState.SOFT_RESET) {
                                // Stores the device serial number from the reply into
                                // _serialNumber and returns state to IDLE.
                                if (dataBuffer != null && dataBuffer[0] == (byte) 0xE1) {
                                    parseSoftResetMessage(dataBuffer);
                                    state = MiuraState.IDLE;
                                }
                                continue;
                            } else if (state == MiuraState.P2PE_STATUS) {
                                if (dataBuffer != null && dataBuffer[0] == (byte) 0xE1) {
                                    P2PEState status = parseP2PEStatus(dataBuffer);
                                    fireP2PEStatusListener(status);
                                }
                                continue;
                            } else if (state == MiuraState.P2PE_INITIALIZE) {
                                // Only the status code matters here. On success,
                                // onP2PEInitializeComplete starts a worker whose file reads stop
                                // this listener and start a fresh one when they finish.
                                if (statusCode == STATUS_OK) {
                                    onP2PEInitializeComplete();
                                } else {
                                    onP2PEInitializeFailed();
                                }
                                state = MiuraState.IDLE;
                                continue;
                            } else if (state == MiuraState.P2PE_IMPORT) {
                                // Success and failure both return state to IDLE and report through
                                // fireRKICompletedListener on the UI thread. Only the success path
                                // clears progressDialog.
                                if (statusCode == STATUS_OK) {
                                    state = MiuraState.IDLE;
                                    progressDialog.dismiss();
                                    rkiCallingActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Globals.logMessage(rkiCallingActivity,
                                                    "RKI Completed Success");
                                            fireRKICompletedListener(true,
                                                            rkiCallingActivity.getResources().
                                                                    getString(R.string.RKI_Completed_Successfully));
                                            progressDialog = null;
                                        }
                                    });
                                } else {
                                    state = MiuraState.IDLE;
                                    rkiCallingActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            Globals.logMessage(rkiCallingActivity,
                                                    "RKI Import Failed");
                                            fireRKICompletedListener(false,
                                                            rkiCallingActivity.getResources().
                                                                    getString(R.string.P2PE_Import_Failed));
                                        }
                                    });
                                }
                                continue;
                            } else if (state == MiuraState.START_EMV_TRANSACTION) {
                                // With an OK status, an E1 card-status reply reading 00 00 reports
                                // card removal before any EMV decoding. A non-OK status goes to
                                // handleStartTransactionErrorStatus instead.
                                if (statusCode == STATUS_OK) {
                                    if (dataBuffer != null && dataBuffer[0] == (byte)0xE1
                                            && dataBuffer.length >= 6 && dataBuffer[2] == 0x48) {
                                        byte[] statusBytes = new byte[2];
                                        statusBytes[0] = dataBuffer[4];
                                        statusBytes[1] = dataBuffer[5];
                                        if (statusBytes[0] == 0x00 && statusBytes[1] == 0x00) {
                                            Log.d("MiruaRecieve", "mirua recieved card removed");
                                            fireEMVCardRemoved();
                                            continue;
                                        }
                                    }
                                    if (!isReturn) {
                                        if (dataBuffer != null && dataBuffer[0] == (byte) 0xE2) {
                                            // On the normal path, a 0xE2 decision request is
                                            // answered at once with a default continue. That call
                                            // changes state to CONTINUE_EMV_TRANSACTION, so the
                                            // next reply is handled in that branch.
                                            continueEMVTransaction(null);
                                            // We are calling continueEMVTransaction from the listen thread, it
                                            // will set the state appropriately.
                                        } else {
                                            handleEMVTransactionMessage(statusCode, dataBuffer);
                                        }
                                    }
                                    else {
                                        if (dataBuffer != null && ((dataBuffer[0] == (byte) 0xE2) ||
                                                (dataBuffer[0] == RESPONSE_ONLINE_AUTH_REQUIRED))) {
                                            // Decodes the payload length in BER style. A first
                                            // length byte below 0x80 is the length itself, so 0x50
                                            // gives 80 bytes copied from index 2. Otherwise its
                                            // low nibble counts the length bytes that follow, so
                                            // 81 C8 gives 200 bytes copied from index 3.
                                            int lengthBytes;
                                            if ((dataBuffer[1] & (0x80)) == (0x80)) {
                                                // Length is over 127 so get the number of additional
                                                // bytes in the packet length
                                                lengthBytes = (dataBuffer[1] & 0x0F);
                                            }
                                            else {
                                                lengthBytes = 1;
                                            }
                                            int length = 0;
                                            if ((dataBuffer[1] & (0x80)) == 0) {
                                                length = dataBuffer[1];
                                            }
                                            else {
                                                for (int i = 0; i < lengthBytes; i++) {
                                                    length |= ((dataBuffer[i + 2] & 0xFF) << ((lengthBytes - 1 - i) * 8));
                                                }
                                            }
                                            byte[] temp = new byte[length];
                                            if ((dataBuffer[1] & (0x80)) == (0x80)) {
                                                lengthBytes++;
                                            }
                                            System.arraycopy(dataBuffer, lengthBytes+1, temp, 0, temp.length);

                                            Dictionary<String, byte[]> emvTags = Utils.parseTLVData(temp);
                                            String emvDataString = Utils.byteArrayToHexString(temp);
                                            String maskedCardNumber = Utils.extractStringFromTag(emvTags, "");
                                            String encryptedTrack2 = Utils.extractStringFromTag(emvTags, "");
                                            String ksn = Utils.extractStringFromTag(emvTags, "");
                                            String last4 = "";
                                            if (maskedCardNumber.length() >= 4) {
                                                last4 = maskedCardNumber.substring(maskedCardNumber.length() - 4);
                                            }
                                            String df28 = Utils.extractStringFromTag(emvTags, "");
                                            // Any df28 value other than "01", "02" or "04" leaves
                                            // signatureRequired true and pinEntered false.
                                            boolean signatureRequired = true;
                                            if (df28.equals("01") || df28.equals("02") || df28.equals("04")) {
                                                signatureRequired = false;
                                            }
                                            boolean pinEntered = false;
                                            if (df28.equals("01") || df28.equals("02") || df28.equals("04")) {
                                                pinEntered = true;
                                            }

                                            if (maskedCardNumber != null && maskedCardNumber.length() > 0) {
                                                while (maskedCardNumber.endsWith("")) {
                                                    maskedCardNumber = maskedCardNumber.substring(0, maskedCardNumber.length()-1);
                                                }
                                                if (maskedCardNumber.length() >= 4) {
                                                    last4 = maskedCardNumber.substring(maskedCardNumber.length() - 4);
                                                }
                                                maskedCardNumber = maskedCardNumber.replace('F', '*');
                                            }

                                            CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo("",
                                                    encryptedTrack2,
                                                    maskedCardNumber,
                                                    "",  // expirationDate
                                                    "",  // serviceCode
                                                    "",  // nameOnCard
                                                    ksn,
                                                    last4,  // last4
                                                    true,
                                                    "");

                                            // The return path always reports ONLINE_AUTH_REQUIRED
                                            // with no PIN data, whether the reply was 0xE2 or
                                            // 0xE4.
                                            fireEMVDataAvailable(new EMVData(emvDataString,
                                                    trackInfo, null,
                                                    EMVData.EMVState.ONLINE_AUTH_REQUIRED, signatureRequired,
                                                    pinEntered));
                                        }
                                    }
                                }
                                else {
                                    handleStartTransactionErrorStatus(statusCode);
                                }
                                continue;
                            } else if (state == MiuraState.CONTINUE_EMV_TRANSACTION) {
                                // A continue reply with OK status is decoded like an initial
                                // result, and any other status goes through the continue error
                                // mapping.
                                if (statusCode == STATUS_OK) {
                                    handleEMVTransactionMessage(statusCode, dataBuffer);
                                }
                                else {
                                    handleContinueTransactionErrorStatus(statusCode);
                                }
                            }
                        }
                    }
                }
                else {
                    // With fewer than 3 bytes buffered, the loop sleeps 100 ms. That bounds how
                    // quickly stopListeningThread's flag is noticed.
                    Thread.sleep(100);
                }
            }
            if (Globals.DEBUG) {
                Log.d("Stop Listening", "Stopped listening due to flag change");
            }
            return true;
        }
        catch (Exception e) {
            Log.d("Listen Exception", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tracks insertion across unsolicited messages so insert and fallback events fire only once
     * per card. It is cleared when a 00 00 removal status is seen.
     */
    private boolean cardWasInserted = false;

    /**
     * Decodes an EMV result. For 0xE3, 0xE4 and 0xE5, it reads the BER length, extracts card,
     * track, KSN and PIN tags, removes private tags, and fires EMVData as approval, online
     * authorisation or decline. 0xE2 gets an automatic continue without a state change. A null
     * buffer is only logged, and any other first byte fires null.
     */
    private void handleEMVTransactionMessage(int statusCode, byte[] dataBuffer) {
        if (dataBuffer != null && (dataBuffer[0] == RESPONSE_TRANSACTION_APPROVED ||
                dataBuffer[0] == RESPONSE_ONLINE_AUTH_REQUIRED ||
                dataBuffer[0] == RESPONSE_TRANSACTION_DECLINED)) {
            int lengthBytes;
            boolean lenOver127 = false;
            if ((dataBuffer[1] & (0x80)) == (0x80)) {
                // Length is over 127 so get the number of additional
                // bytes in the packet length
                lengthBytes = (dataBuffer[1] & 0x0F);
                lenOver127 = true;
            }
            else {
                lengthBytes = 1;
            }
            // Examples: 50 gives length 80, copied from index 2. 81 C8 gives lengthBytes 1 with
            // lenOver127, so the length is byte 2 (200), and after the increment the copy starts
            // at index 3. 82 01 2C loops over two bytes to get 0x012C = 300, and the copy starts
            // at index 4.
            int length = 0;
            if (lengthBytes == 1) {
                if (lenOver127) {
                    length = dataBuffer[2] & 0xFF;
                }
                else {
                    length = dataBuffer[1] & 0xFF;
                }
            }
            else {
                for (int i = 0; i < lengthBytes; i++) {
                    length |= ((dataBuffer[i + 2] & 0xFF) << ((lengthBytes - 1 - i) * 8));
                }
            }
            byte[] temp = new byte[length];
            if (lengthBytes > 1 || lenOver127) {
                lengthBytes++;
            }
            System.arraycopy(dataBuffer, lengthBytes+1, temp, 0, temp.length);

            Dictionary<String, byte[]> emvTags = Utils.parseTLVData(temp);
            Utils.byteArrayToHexString(temp);
            String maskedCardNumber = Utils.extractStringFromTag(emvTags, "");
            String maskedTrack2 = Utils.extractStringFromTag(emvTags, "");
            String encryptedTrack2 = Utils.extractStringFromTag(emvTags, "");
            String ksn = Utils.extractStringFromTag(emvTags, "");
            String last4 = "";
            if (maskedCardNumber.length() >= 4) {
                last4 = maskedCardNumber.substring(maskedCardNumber.length() - 4);
            }
            String pinKSN = Utils.extractStringFromTag(emvTags, "");
            String pinBlock = Utils.extractStringFromTag(emvTags, "");

            if (maskedCardNumber != null &&  maskedCardNumber.length() > 0) {
                while (maskedCardNumber.endsWith("")) {
                    maskedCardNumber = maskedCardNumber.substring(0, maskedCardNumber.length()-1);
                }
                if (maskedCardNumber.length() >= 4) {
                    last4 = maskedCardNumber.substring(maskedCardNumber.length() - 4);
                }
                maskedCardNumber = maskedCardNumber.replace('F', '*');
            }

            CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo("",
                    encryptedTrack2,
                    maskedCardNumber,
                    "",  // expirationDate
                    "",  // serviceCode
                    "",  // nameOnCard
                    ksn,
                    last4,  // last4
                    true,
                    maskedTrack2);

            PINData pinData = null;
            // PINData is created only when both the PIN KSN and the PIN block are non-empty.
            // Otherwise the EMVData carries null.
            if (pinKSN.length() > 0 && pinBlock.length() > 0) {
                pinData = new PINData(pinKSN, pinBlock);
            }

            String emvDataString = cleanupMiuraPrivateTags(emvTags);
            String df28 = Utils.extractStringFromTag(emvTags, "");
            boolean signatureRequired = true;
            if (df28.equals("01") || df28.equals("02") || df28.equals("04")) {
                signatureRequired = false;
            }
            boolean pinEntered = false;
            if (df28.equals("01") || df28.equals("02") || df28.equals("04")) {
                pinEntered = true;
            }

            if (dataBuffer[0] == RESPONSE_TRANSACTION_APPROVED) {
                fireEMVDataAvailable(new EMVData(emvDataString,
                        trackInfo, pinData,
                        EMVData.EMVState.APPROVAL, signatureRequired, pinEntered));
            }
            else if (dataBuffer[0] == RESPONSE_ONLINE_AUTH_REQUIRED) {
                fireEMVDataAvailable(new EMVData(emvDataString,
                        trackInfo, pinData,
                        EMVData.EMVState.ONLINE_AUTH_REQUIRED, signatureRequired, pinEntered));
            }
            else if (dataBuffer[0] == RESPONSE_TRANSACTION_DECLINED) {
                // A decline always reports signatureRequired as false, whatever df28 says.
                fireEMVDataAvailable(new EMVData(emvDataString,
                        trackInfo, pinData,
                        EMVData.EMVState.DECLINE, false, pinEntered));
            }
        }
        else if (dataBuffer != null && dataBuffer[0] == RESPONSE_DECISION_REQUIRED) {
            // Answers a decision request with a default continue response, decision byte 1. Unlike
            // continueEMVTransaction, it leaves state as it was.
            writeData(createEMVContinueTransaction(new EMVOnlineAuthResponse
                    ((byte) 1, (String) null, null, null, null)), true);
        }
        else if (dataBuffer == null) {
            if (Globals.DEBUG) {
                Log.d(MiuraManager.class.getName(), "DataBuffer == null");
            }
        }
        else {
            fireEMVDataAvailable(null);
        }
    }

    /**
     * Maps a failed continue status to ERROR_OCCURRED, PERFORM_FALLBACK or USER_CANCELLED and
     * returns to IDLE. Codes not listed, including STATUS_INVALID_ISSUER_PUB_KEY, fire nothing and
     * leave state unchanged.
     */
    private void handleContinueTransactionErrorStatus(int statusCode) {
        if (Globals.DEBUG) {
            Log.d(MiuraManager.class.getName(), "handleContinueTransactionErrorStatus called with code: " + statusCode);
        }
        CreditCardUtils.TrackInfo trackInfo = null;
        PINData pinData = null;
        switch (statusCode) {
            case STATUS_INVALID_DATA_IN_CMD_APDU:
            case STATUS_TERMINAL_NOT_READY:
            case STATUS_NO_SMARTCARD_IN_SLOT:
            case STATUS_INVALID_CARD_INCORRECT_RESPONSE_NO_FALLBACK:
            case STATUS_TRANSACTION_ALREADY_IN_PROGRESS:
            case STATUS_DATA_MISSING_FROM_CMD_APDU:
            case STATUS_MISSING_FILE:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.ERROR_OCCURRED, false, false));
                break;
            case STATUS_UNSUPPORTED_CARD_FALLBACK_ALLOWED:
            case STATUS_ICC_READ_ERROR:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.PERFORM_FALLBACK, false, false));
                break;
            case STATUS_USER_CANCELLED:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.USER_CANCELLED, false, false));
                break;
        }
    }

    /**
     * Same mapping as the continue handler, except that STATUS_INVALID_ISSUER_PUB_KEY is also
     * reported as ERROR_OCCURRED. Unlisted codes fire nothing.
     */
    private void handleStartTransactionErrorStatus(int statusCode) {
        if (Globals.DEBUG) {
            Log.d(MiuraManager.class.getName(), "handleStartTransactionErrorStatus called with code: " + statusCode);
        }
        CreditCardUtils.TrackInfo trackInfo = null;
        PINData pinData = null;
        switch (statusCode) {
            case STATUS_INVALID_DATA_IN_CMD_APDU:
            case STATUS_TERMINAL_NOT_READY:
            case STATUS_NO_SMARTCARD_IN_SLOT:
            case STATUS_INVALID_CARD_INCORRECT_RESPONSE_NO_FALLBACK:
            case STATUS_TRANSACTION_ALREADY_IN_PROGRESS:
            case STATUS_DATA_MISSING_FROM_CMD_APDU:
            case STATUS_MISSING_FILE:
            case STATUS_INVALID_ISSUER_PUB_KEY:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.ERROR_OCCURRED, false, false));
                break;
            case STATUS_UNSUPPORTED_CARD_FALLBACK_ALLOWED:
            case STATUS_ICC_READ_ERROR:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.PERFORM_FALLBACK, false, false));
                break;
            case STATUS_USER_CANCELLED:
                state = MiuraState.IDLE;
                fireEMVDataAvailable(
                        new EMVData("", trackInfo, pinData, EMVData.EMVState.USER_CANCELLED, false, false));
                break;
        }
    }

    /**
     * Rebuilds the EMV data string from every tag not in the private list, giving each tag's key,
     * its byte count (hex length / 2) and its hex value. Entries appear in the dictionary's key
     * enumeration order. A null or empty dictionary gives an empty string.
     */
    private String cleanupMiuraPrivateTags(Dictionary<String, byte[]> emvTags) {
        StringBuffer result = new StringBuffer();
        List<String> privateTags = new ArrayList<String>(Arrays.asList(new String[] {
                "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""}));
        if (emvTags == null || emvTags.size() == 0) {
            return "";
        }
        List<String> keys = Collections.list(emvTags.keys());
        for (String key : keys) {
            if (!privateTags.contains(key)) {
                String data = Utils.byteArrayToHexString(emvTags.get(key));
                result.append(String.format("", key, data.length()/2, data));
            }
        }
        return result.toString();
    }

    /**
     * Returns the listener's own result. Without a listener, it returns false and leaves state
     * untouched.
     */
    private boolean fireDataAvailable(CreditCardUtils.TrackInfo trackData) {
        boolean result = false;
        if (_pdl != null) {
            result = _pdl.dataAvailable(trackData, this);
            state = MiuraState.IDLE;
        }
        return result;
    }

    /**
     * Returns false only when no listener is set. State returns to IDLE only when the listener was
     * called.
     */
    private boolean firePINAvailable(PINData pinData, DeviceStatusCodes statusCode) {
        boolean result = true;
        if (_pdl != null) {
            _pdl.pinAvailable(pinData, statusCode);
            state = MiuraState.IDLE;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns null for null input. Otherwise it builds one string from the TrackInfo fields in a
     * fixed order, adding the masked track entry only when it is non-empty.
     */
    private String convertTrackInfoToCACardRead(CreditCardUtils.TrackInfo trackData) {
        String result = null;
        if (trackData != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(String.format("", (trackData.encrypted ? 1 : 0), 2));
            buf.append(String.format("", trackData.ksn, 2));
            buf.append(String.format("", trackData.track1Data, 2));
            buf.append(String.format("", trackData.track2Data, 2));
            buf.append(String.format("", "", 2));
            buf.append(String.format("", trackData.last4, 2));
            buf.append(String.format("", trackData.name, 2));
            buf.append(String.format("", trackData.expDate, 2));
            buf.append(String.format("", trackData.serviceCode, 2));
            buf.append(String.format("", trackData.cardNumber));
            if (trackData.maskedTrack2.length() > 0) { // Only include this tag if it has a value
                buf.append(String.format("", 2, trackData.maskedTrack2));
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Waits up to maxTime polls of 10 ms for a prologue, then reads the length given in byte 2
     * into a fixed 256-byte buffer. The whole buffer is returned, so callers must use byte 2 to
     * find where the frame ends. A timeout or exception returns null.
     */
    private byte[] getbytes(int maxTime) {
        try {
            byte testBuffer[] = new byte[256];
            int counter = 0;
            while (inputStream.available() < 3) {
                counter++;
                if (counter > maxTime) {
                    return null;
                }
                Utils.Sleep(10);
            }
            inputStream.read(testBuffer, 0, 3);
            if (Globals.DEBUG) {
                Log.d(MiuraManager.class.getName(), "Prologue Length: " + testBuffer[2]);
            }
            int pos = 3;
            int i = testBuffer[2] & 0xff;
            int x = inputStream.read(testBuffer, pos, i);
            i -= x;
            pos += x;
            while (i > 0) {
                x = inputStream.read(testBuffer, pos, i);
                i -= x;
                pos += x;
            }
            return testBuffer;
        }
        catch (Exception ex) {
            if (Globals.DEBUG) {
                System.out.println("ex in getbytes()=" + ex.toString());
            }
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sets state to IDLE so a reply to the print command is not mistaken for a pending
     * transaction's result.
     */
    @Override
    public void print(String dataToPrint) {
        try {
            byte[] cmd = createPrintTextCommand(""+dataToPrint, false);
            state = MiuraState.IDLE;
            writeData(cmd, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Globals.logMessage(_context, ex.getMessage());
        }
    }

    @Override
    public void printGraphic(byte[] graphic, int width, int height) {
    }

    @Override
    public int getCharsPerLine() {
        return MIURA_MAX_CHARS_PER_LINE;
    }

    @Override
    public int getDeviceIndex() {
        return 16;
    }

    @Override
    public boolean isMsrCapable() {
        return true;
    }

    @Override
    public boolean isPrinterCapable() {
        return false;
    }

    @Override
    public boolean isPINCapable() {
        return true;
    }

    @Override
    public boolean isChipCapable() {
        return true;
    }

    @Override
    public boolean isRKICapable() {
        return true;
    }

    @Override
    public boolean hasUpdatableConfig() {
        return true;
    }

    /**
     * Amount scaling follows the same brand rule as enablePIN. isReturn and state are both set
     * before the write because the listener reads them to interpret the first reply. The listener
     * is not started here.
     */
    @Override
    public void startEMVTransaction(int amount, byte transactionType) {
        int tempAmount = amount;
        if(Globals.brand.equals("")) {
            tempAmount *= 100;
        }
        byte[] cmd = createEMVStartTransaction(tempAmount, transactionType);
        if (transactionType == (byte)0x20) {
            isReturn = true;
        }
        else {
            isReturn = false;
        }
        state = MiuraState.START_EMV_TRANSACTION;
        writeData(cmd, true);
    }

    /**
     * A null response becomes a default one with decision byte 1. The listener itself calls this
     * with null when a 0xE2 decision request arrives.
     */
    @Override
    public void continueEMVTransaction(EMVOnlineAuthResponse emvAuthResponse) {
        byte[] cmd = null;
        if (emvAuthResponse == null) {
            cmd = createEMVContinueTransaction(new EMVOnlineAuthResponse((byte) 1,(String) null));
        }
        else {
            cmd = createEMVContinueTransaction(emvAuthResponse);
        }
        state = MiuraState.CONTINUE_EMV_TRANSACTION;
        writeData(cmd, true);
    }

    //***********************************************************
    // This starts the device initiated RKI process
    //***********************************************************
    @Override
    public void performCompleteRKI(Activity activity) {
        // Starts key injection and must be called from the activity's UI thread, since it builds
        // and shows a dialog. It clears the cancel flag, shows the wait dialog, deletes cached
        // files and sends P2PE initialize. The rest continues from replies: initialize success,
        // certificate reads, host exchange, downloads, file writes, then the import result in
        // listenForData.
        sendTextMessage("Running RKI");
        _cancelRKI = false;
        rkiCallingActivity = activity;
        // This local ProgressDialog is only used for its layout inflater. The dialog actually
        // shown is built below and stored in the progressDialog field.
        ProgressDialog progressDialog = new ProgressDialog(rkiCallingActivity);
        LayoutInflater layoutInflator = progressDialog.getLayoutInflater();
        View layout = layoutInflator.inflate(R.layout.custom_dialog,
                (ViewGroup) rkiCallingActivity.findViewById(R.id.body));
        progressDialogTextView = (TextView) layout.findViewById(R.id.message);
        progressDialogTextView.setText(rkiCallingActivity.getResources().getString(R.string.Performing_P2PE_Initialize));
        //Show the dialog
        this.progressDialog = CAWAlertDialog.buildAlertDialog(rkiCallingActivity)
                .setTitle(rkiCallingActivity.getResources().getString(R.string.Please_Wait))
                .setCancelable(false)
                .setView(layout).show();
        Globals.logMessage(rkiCallingActivity, "RKI Starting...");
        setupRKITimeoutTimer();
        deletePreviousRKIFiles();
        doP2PEInitialize();
    }

    private void setupRKITimeoutTimer() {
    }

    /**
     * Clears cached copies from any earlier run. Files that fail to be read or downloaded this
     * time are then missing, so readFile returns null for them, rather than stale content being
     * sent.
     */
    private void deletePreviousRKIFiles() {
        deleteFile("terminal.crt");
        deleteFile("prod-sign.crt");
        deleteFile("temp-keyload.crt");
        deleteFile("suggested-iksn.txt");
        deleteFile("");
        deleteFile("");
        deleteFile("");
        deleteFile("");
        deleteFile("");
        deleteFile("");
        deleteFile("");
    }

    /**
     * Only sends the packet. The P2PE_INITIALIZE branch of listenForData picks up the reply and
     * calls onP2PEInitializeComplete or onP2PEInitializeFailed.
     */
    private void doP2PEInitialize() {
        byte[] cmd = createP2PEInitializePacket();
        state = MiuraState.P2PE_INITIALIZE;
        writeData(cmd, true);
    }

    /**
     * Runs on the worker started by onP2PEInitializeComplete. The four device files are read one
     * after another, each stopping and restarting the listener and pausing a second. Unreadable
     * files stay null and are still handed to doRKIWithHost.
     */
    private void doSelectAndReadFilesThenTransmitToHost() {
        String terminalCert = selectAndReadFile("terminal.crt");
        String prodSignCert = selectAndReadFile("prod-sign.crt");
        String tempKeyloadCert = selectAndReadFile("temp-keyload.crt");
        String iKSN = selectAndReadFile("suggested-iksn.txt");
        if(terminalCert != null) {
            Globals.logMessage(rkiCallingActivity, String.format("Creating File: %s", "terminal.crt"));
        }
        if(prodSignCert != null) {
            Globals.logMessage(rkiCallingActivity, String.format("Creating File: %s", "prod-sign.crt"));
        }
        if(tempKeyloadCert != null) {
            Globals.logMessage(rkiCallingActivity, String.format("Creating File: %s", "temp-keyload.crt"));
        }
        if(iKSN != null) {
            Globals.logMessage(rkiCallingActivity, String.format("Creating File: %s", "suggested-iksn.txt"));
        }
        doRKIWithHost(terminalCert, prodSignCert, tempKeyloadCert, iKSN);
    }

    /**
     * Needs a non-empty Identification setting, otherwise it fails at once. The certificates and
     * suggested KSN are posted on a new thread to a host path chosen by HostNameIndex. A
     * ResponseCode of "0" leads to seven downloads from the terminals folder for this
     * identification. Only when all seven arrive are they cached and onPerformRKIWithHostComplete
     * called.
     */
    private void doRKIWithHost(final String terminalCert, final String prodSignCert,
                               final String tempKeyloadCert, final String iKSN) {
        final String identification = Globals.getSetting(rkiCallingActivity, "Identification");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if(identification != null && identification.length() != 0) {
            params.add(new BasicNameValuePair("identification", identification));
            params.add(new BasicNameValuePair("", iKSN));
            params.add(new BasicNameValuePair("tempkeyload", tempKeyloadCert));
            params.add(new BasicNameValuePair("prodsigncert", prodSignCert));
            params.add(new BasicNameValuePair("terminalcert", terminalCert));

            new Thread(new Runnable() {
                public void run() {
                    String url = "";
                    int hostNameIdx = Globals.getSettingInt(rkiCallingActivity, "HostNameIndex");
                    boolean isProd = (hostNameIdx == 0);
                    if(isProd) {
                        url = "/RKI/Default.aspx";
                    }
                    else {
                        url = "/RKITest/Default.aspx";
                    }

                    Log.d("", "https://" + Globals.getHostAddress(rkiCallingActivity) + url);
                    String response = MiuraManager.sendData(rkiCallingActivity,
                            "https://" + Globals.getHostAddress(rkiCallingActivity) + url, params);
                    if(Globals.DEBUG) {
                        Log.d("Response", response);
                    }
                    String responseCode = Utils.getDataBetweenTags(response, "<ResponseCode>", "</ResponseCode>");
                    // Any ResponseCode other than "0" is treated as the server failing to generate
                    // the files.
                    if(!responseCode.equals("0")) {
                        Globals.logMessage(rkiCallingActivity, "Server failed to generate files");
                        onPerformRKIWithHostFailed();
                    }
                    else {
                        String root = "";
                        if(isProd) {
                            root = "/RKI/terminals/";
                        }
                        else {
                            root = "/RKITest/terminals/";
                        }
                        String terminalsRoot = "https://" + Globals.getHostAddress(rkiCallingActivity) + root;
                        byte[] dukpt_pin_key = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] dukpt_pin_ksn = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] dukpt_sred_key = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] dukpt_sred_ksn = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] kbpk_rsa = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] kbpk_rsa_sig = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        byte[] hsm_cert = readNetworkResourceAsBinary(rkiCallingActivity,
                                terminalsRoot + identification + "", null);
                        if (dukpt_pin_key != null && dukpt_pin_ksn != null && dukpt_sred_key != null
                                && dukpt_sred_ksn != null && kbpk_rsa != null && kbpk_rsa_sig != null
                                && hsm_cert != null) {
                            // The downloads are cached under the MiuraCrypto folder, where
                            // doSelectAndUpdateFiles reads them back through selectAndUpdateFile.
                            Utils.Sleep(1000);
                            saveFile("", dukpt_pin_key);
                            saveFile("", dukpt_pin_ksn);
                            saveFile("", dukpt_sred_key);
                            saveFile("", dukpt_sred_ksn);
                            saveFile("", kbpk_rsa);
                            saveFile("", kbpk_rsa_sig);
                            saveFile("", hsm_cert);
                            Utils.Sleep(1000);
                            onPerformRKIWithHostComplete();
                        }
                        else {
                            Globals.logMessage(rkiCallingActivity, "File failed to download from server");
                            onPerformRKIWithHostFailed();
                        }
                    }
                }
            }).start();
        }
        else {
            Globals.logMessage(rkiCallingActivity, "RKI Failed: Identification not present");
            onPerformRKIWithHostFailed();
        }
    }

    /**
     * Runs on the download thread. Each write stops and restarts the listener, so the listener is
     * running again when doP2PEImport sends its packet.
     */
    private void doSelectAndUpdateFiles() {
        changeMessage(rkiCallingActivity.getResources().getString(R.string.Performing_Select_And_Update_Files));
        selectAndUpdateFile("");
        selectAndUpdateFile("");
        selectAndUpdateFile("");
        selectAndUpdateFile("");
        selectAndUpdateFile("");
        selectAndUpdateFile("");
        selectAndUpdateFile("");
    }

    /**
     * State is set before the one-second pause and the write, so the listener is ready to treat
     * the reply as the import result.
     */
    private void doP2PEImport() {
        changeMessage(rkiCallingActivity.getResources().getString(R.string.Performing_P2PE_Import));
        byte[] cmd = createP2PEImportPacket();
        state = MiuraState.P2PE_IMPORT;
        Utils.Sleep(1000);
        writeData(cmd, true);
    }

    /**
     * Called on the listener thread. The file reads stop the listener, so they run on a new thread
     * and this handler can return. Nothing happens once _cancelRKI is set.
     */
    public void onP2PEInitializeComplete() {
        if(!_cancelRKI) {
            new Thread(new Runnable() {
                public void run() {
                    doSelectAndReadFilesThenTransmitToHost();
                }
            }).start();
        }
    }

    /**
     * Unlike the other key injection callbacks, this runs even when _cancelRKI is set.
     * sendIdleMessage then sets the flag, which blocks any later callback.
     */
    public void onP2PEInitializeFailed() {
        dismissProgressDialogAndDisplayMessage(rkiCallingActivity.getResources()
                .getString(R.string.P2PE_Initialize_Failed));
        sendIdleMessage();
        rkiCallingActivity.runOnUiThread( new Runnable() {
            public void run() {
                Globals.logMessage(rkiCallingActivity, "RKI Initialize Failed");
                fireRKICompletedListener(false,
                        rkiCallingActivity.getResources().getString(R.string.P2PE_Initialize_Failed));
            }
        });
    }

    /**
     * Called on the download thread. It writes the downloaded files to the device and then sends
     * the import command, unless the run was cancelled.
     */
    public void onPerformRKIWithHostComplete() {
        if(!_cancelRKI) {
            doSelectAndUpdateFiles();
            doP2PEImport();
        }
    }

    /**
     * Dismisses the dialog without an alert, sets the cancel flag through sendIdleMessage, and
     * reports failure through fireRKICompletedListener on the UI thread.
     */
    public void onPerformRKIWithHostFailed() {
        if(!_cancelRKI) {
            dismissProgressDialogAndDisplayMessage(null);
            sendIdleMessage();
            rkiCallingActivity.runOnUiThread( new Runnable() {
                public void run() {
                    Globals.logMessage(rkiCallingActivity, "RKI Transmit Failed");
                    fireRKICompletedListener(false,
                            rkiCallingActivity.getResources().
                                    getString(R.string.Unable_To_Transmit_Files_To_Host));
                }
            });
        }
    }

    @Override
    public void printBarcode(String dataToPrint) {
    }

    @Override
    public void setBootImage(String bootImageFileName) {
        // Names ca.bmp, the file updateConfigFiles streams to the device under CA_FILE_MASK.
        byte[] cmd = createChangeBootLogoPacket("ca.bmp");
        writeData(cmd, true);
    }

    /**
     * Holds the outcome of the last updateConfigFiles run; it is reset to false at the start of
     * each run.
     */
    boolean updateConfigResult = false;

    //***********************************************************
    // This starts the device initiated config file update process
    //***********************************************************
    @Override
    public boolean updateConfigFiles(Context c, int filesToUpdateMask) {
        // Streams one asset per set mask bit, in a fixed order, to the device file of the same
        // name, and stops with false at the first failure. The install archive is streamed last
        // even for a zero mask, under a name chosen by HostNameIndex. Example: a TRMDOL-only
        // mismatch gives 0x0146, which streams TRMDOL.CFG, ca.bmp, ca-idle.bmp, idle-screen.bmp,
        // then install.tar.
        sendTextMessage("Updating Config Files");
        updateConfigResult = false;
        String installFileName = "";
        int hostNameIdx = Globals.getSettingInt(c, "HostNameIndex");
        boolean isProd = (hostNameIdx == 0);
        if(isProd) {
            installFileName = "";
        }
        else {
            installFileName = "";
        }
        if((filesToUpdateMask & ARQCDOL_FILE_MASK) != 0) {
            byte[] arqcFile = readFileFromAssets(c, ARQCDOL_FILE_KEY);
            updateConfigResult = selectAndStreamFile(ARQCDOL_FILE_KEY, arqcFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "ARQC update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & TRMDOL_FILE_MASK) != 0) {
            byte[] trmFile = readFileFromAssets(c, TRMDOL_FILE_KEY);
            updateConfigResult = selectAndStreamFile(TRMDOL_FILE_KEY, trmFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "TRM update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & CA_FILE_MASK) != 0) {
            byte[] caBMPFile = readFileFromAssets(c, "ca.bmp");
            updateConfigResult = selectAndStreamFile("ca.bmp", caBMPFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "ca.bmp update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & CA_IDLE_FILE_MASK) != 0) {
            byte[] caIdleBMPFile = readFileFromAssets(c, "ca-idle.bmp");
            updateConfigResult = selectAndStreamFile("ca-idle.bmp", caIdleBMPFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "ca-idle.bmp update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & CAPKEYS_FILE_MASK) != 0) {
            byte[] capKeysFile = readFileFromAssets(c, CAPKEYS_FILE_KEY);
            updateConfigResult = selectAndStreamFile(CAPKEYS_FILE_KEY, capKeysFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "capkeys update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & CAPKEYS_SIG_FILE_MASK) != 0) {
            // The signature file is the capkeys asset name with ".sig" appended.
            // parseConfigMessage always flags it together with the capkeys file.
            byte[] capKeysSigFile = readFileFromAssets(c, CAPKEYS_FILE_KEY+".sig");
            updateConfigResult = selectAndStreamFile(CAPKEYS_FILE_KEY+".sig", capKeysSigFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "capkeys-sig update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & EMV_FILE_MASK) != 0) {
            byte[] emvFile = readFileFromAssets(c, EMV_FILE_KEY);
            updateConfigResult = selectAndStreamFile(EMV_FILE_KEY, emvFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "emv.cfg update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & MPI_DYNAMIC_FILE_MASK) != 0) {
            byte[] mpiDynamicFile = readFileFromAssets(c, MPI_DYNAMIC_FILE_KEY);
            updateConfigResult = selectAndStreamFile(MPI_DYNAMIC_FILE_KEY, mpiDynamicFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "MPI-Dynamic update failed!");
                return updateConfigResult;
            }
        }
        if((filesToUpdateMask & IDLE_SCREEN_FILE_MASK) != 0) {
            byte[] idleScreenFile = readFileFromAssets(c, "idle-screen.bmp");
            updateConfigResult = selectAndStreamFile("idle-screen.bmp", idleScreenFile);
            if(!updateConfigResult) {
                Globals.logMessage(c, "idle-screen update failed!");
                return updateConfigResult;
            }
        }
        // The install archive is streamed whether or not any mask bit was set. The run as a whole
        // succeeds only if this last transfer succeeds.
        byte[] instFile = readFileFromAssets(c, "install.tar");
        updateConfigResult = selectAndStreamFile(installFileName, instFile);
        if(!updateConfigResult) {
            Globals.logMessage(c, "install script update failed!");
        }
        else {
            updateConfigResult = true;
        }
        return updateConfigResult;
    }

    @Override
    public void resetDevice() {
        // Setting state to IDLE keeps a reply to the reset from being interpreted as a pending
        // command's result.
        byte[] reset = createResetPacket((byte)0x01);
        state = MiuraState.IDLE;
        writeData(reset, true);
    }

    @Override
    public void requestKeyboardStatus(boolean enableKeyStatus) {
        // When enabled, key presses arrive as unsolicited messages that listenForData turns into
        // accept, cancel or back callbacks.
        byte[] keyStatus;
        if (enableKeyStatus) {
            keyStatus = createKeyBoardStatusPacket((byte)0x01);
        }
        else {
            keyStatus = createKeyBoardStatusPacket((byte)0x00);
        }
        state = MiuraState.IDLE;
        writeData(keyStatus, true);
    }

    @Override
    public void checkP2PEStatus() {
        // The device reply is decoded by parseP2PEStatus in the P2PE_STATUS branch and delivered
        // through fireP2PEStatusListener.
        sendTextMessage("Checking P2PE Status");
        byte[] cmd = createP2PEStatusPacket();
        state = MiuraState.P2PE_STATUS;
        writeData(cmd, true);
    }

    /**
     * Reads the status byte from a TLV nested inside the reply. Bits 0x02 and 0x04 give the
     * readiness: both set (0x06 or 0x07) means PIN_AND_SRED_READY, only 0x02 means PIN_READY, only
     * 0x04 means SRED_READY, and neither means UNINITIALIZED.
     */
    private P2PEState parseP2PEStatus(byte[] dataBuffer) {
        Dictionary<String, byte[]> tlvList = Utils.parseTLVData(dataBuffer);
        Dictionary<String, byte[]> tlvList2 = Utils.parseTLVData(tlvList.get(""));
        int status = tlvList2.get("")[0];
        if (Globals.DEBUG) {
            dumpBytes("", tlvList2.get(""));
        }
        if ((status & 0x06) == 0x06) {
            return P2PEState.PIN_AND_SRED_READY;
        }
        else if ((status & 0x02) != 0) {
            return P2PEState.PIN_READY;
        }
        else if ((status & 0x04) != 0) {
            return P2PEState.SRED_READY;
        }
        else {
            return P2PEState.UNINITIALIZED;
        }
    }

    /**
     * Pulls the serial number out of a TLV nested inside the reply and stores it in the inherited
     * _serialNumber field.
     */
    private void parseSoftResetMessage(byte[] dataBuffer) {
        Dictionary<String, byte[]> tlvList = Utils.parseTLVData(dataBuffer);
        Dictionary<String, byte[]> tlvList2 = Utils.parseTLVData(tlvList.get(""));
        _serialNumber = Utils.byteArrayToString(tlvList2.get(""));
    }

    @Override
    public void checkConfigFiles() {
        // The version list in the reply is compared by parseConfigMessage, and the resulting mask
        // is delivered through fireConfigFileVersionsAvailable.
        sendTextMessage("Checking File Versions");
        byte[] cmd = createGetConfigPacket();
        state = MiuraState.GET_CONFIG;
        writeData(cmd, true);
    }

    private boolean versionCheck(String fileVersion, String checkVersion) {
        // A file the device did not report gives null here, which counts as a mismatch and so
        // triggers an update.
        return (fileVersion != null && fileVersion.equals(checkVersion));
    }

    /**
     * Builds a name-to-version map from the file list nested in the reply, where a repeated name
     * keeps its last version. Each expected file is then compared with versionCheck. A capkeys
     * mismatch flags both capkeys and its signature. Any mismatch adds the three image files.
     * Example: only the EMV file differing gives 0x0020 | 0x0002 | 0x0004 | 0x0040 = 0x0066.
     */
    private int parseConfigMessage(byte[] dataBuffer) {
        int filesToUpdateMask = 0;
        Dictionary<String, byte[]> tlvList = Utils.parseTLVData(dataBuffer);
        ArrayList<byte[]> fileList = Utils.parseTLVDataAsArray(tlvList.get(""));
        Dictionary<String, String> fileVersionMap = new Hashtable<String, String>();
        int hostNameIdx = Globals.getSettingInt(_context, "HostNameIndex");
        boolean isProd = (hostNameIdx == 0);
        for(byte[] b : fileList) {
            Dictionary<String, byte[]> curFile = Utils.parseTLVData(b);
            fileVersionMap.put(new String(curFile.get("")), new String(curFile.get("")));
        }
        if(!versionCheck(fileVersionMap.get(ARQCDOL_FILE_KEY), ARQCDOL_FILE_VERSION)) {
            filesToUpdateMask |= ARQCDOL_FILE_MASK;
        }
        if(!versionCheck(fileVersionMap.get(CAPKEYS_FILE_KEY),
                isProd?CAPKEYS_FILE_VERSION:DEV_CAPKEYS_FILE_VERSION)) {
            filesToUpdateMask |= CAPKEYS_FILE_MASK | CAPKEYS_SIG_FILE_MASK;
        }
        if(!versionCheck(fileVersionMap.get(EMV_FILE_KEY), EMV_FILE_VERSION)) {
            filesToUpdateMask |= EMV_FILE_MASK;
        }
        if(!versionCheck(fileVersionMap.get(MPI_DYNAMIC_FILE_KEY), MPI_DYNAMIC_FILE_VERSION)) {
            filesToUpdateMask |= MPI_DYNAMIC_FILE_MASK;
        }
        if(!versionCheck(fileVersionMap.get(TRMDOL_FILE_KEY), TRMDOL_FILE_VERSION)) {
            filesToUpdateMask |= TRMDOL_FILE_MASK;
        }
        if(filesToUpdateMask != 0) { // If we are updating anything, update idle screens too.
            filesToUpdateMask |= CA_FILE_MASK | CA_IDLE_FILE_MASK | IDLE_SCREEN_FILE_MASK;
        }
        return filesToUpdateMask;
    }

    /**
     * Holds the fields parsed from the file control information in a select reply.
     * selectAndReadFile uses numberOfBytesInFile to know how much to read.
     */
    static class FCIStructure {
        int numberOfBytesInFile;
        int numberOfBytesInFileIncStructuralInfo;
        byte[] fileDescriptorBytes;
        int fileIdentifier;
        String dfName;
        byte[] proprietaryInfo;
        byte[] securityAttributes;
        int identifierOfEF;

        private FCIStructure() {
        }

        /**
         * Parses an outer tag and length, then walks the inner tag-length-value entries, skipping
         * zero-length ones. A 2-byte numeric value is read big-endian, so 01 F4 gives 500; any
         * other length uses only the first byte. Null or empty input returns null, as does data
         * too short for its stated lengths, which is caught as ArrayIndexOutOfBoundsException.
         */
        public static FCIStructure parseFCIData(byte[] data) {
            FCIStructure result = new FCIStructure();
            int idx = 0;
            if (data == null || data.length == 0) {
                return null;
            }
            try {
                byte fciTag = (byte) (data[idx++] & 0xFF);
                byte fciLength = (byte) (data[idx++] & 0xFF);
                byte[] fci = new byte[fciLength];
                System.arraycopy(data, idx, fci, 0, fciLength);
                idx = 0;
                while (idx < fci.length) {
                    byte tag = (byte) (fci[idx++] & 0xFF);
                    byte length = (byte) (fci[idx++] & 0xFF);
                    if (length == 0) {
                        continue;
                    }
                    byte[] value = new byte[length];
                    System.arraycopy(fci, idx, value, 0, length);
                    idx += length;
                    switch (tag) {
                        case (byte) 0x80:
                            result.numberOfBytesInFile = (value.length == 2 ? ((value[0] << 8) & 0xFFFF) | (value[1] & 0xFF) : value[0] & 0xFF);
                            break;
                        case (byte) 0x81:
                            result.numberOfBytesInFileIncStructuralInfo = (value.length == 2 ? ((value[0] << 8) & 0xFFFF) | (value[1] & 0xFF) : value[0] & 0xFF);
                            break;
                        case (byte) 0x82:
                            result.fileDescriptorBytes = new byte[value.length];
                            System.arraycopy(value, 0, result.fileDescriptorBytes, 0, value.length);
                            break;
                        case (byte) 0x83:
                            result.fileIdentifier = (value.length == 2 ? ((value[0] << 8) & 0xFFFF) | (value[1] & 0xFF) : value[0] & 0xFF);
                            break;
                        case (byte) 0x84:
                            result.dfName = new String(value);
                            break;
                        case (byte) 0x85:
                            result.proprietaryInfo = new byte[value.length];
                            System.arraycopy(value, 0, result.proprietaryInfo, 0, value.length);
                            break;
                        case (byte) 0x86:
                            result.securityAttributes = new byte[value.length];
                            System.arraycopy(value, 0, result.securityAttributes, 0, value.length);
                            break;
                        case (byte) 0x87:
                            result.identifierOfEF = (value.length == 2 ? ((value[0] << 8) & 0xFFFF) | (value[1] & 0xFF) : value[0] & 0xFF);
                            break;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                result = null;
            }
            return result;
        }
    }
}
