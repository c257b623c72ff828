package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Handles encryption routines with credit card data
 *
 */
public class CryptoUtils {
	public final int AES_DECODE_KEY_ALGORITHM = 260;
	public final short DECODE_KEY_ENCODING_TYPE = 1;

	public final int SHA1_INIT_SESSION_ALGORITHM = 4096;
	public final int AES_INIT_SESSION_ALGORITHM = 270532608;
	public static final short AES_BLOCK_SIZE = 16;
	public static final String CA_ENCRYPTIONPREFS = "ca_encryptionprefs";
	public static final String CA_ENCRYPTIONPREFS_DATAKEY = CA_ENCRYPTIONPREFS + ".datakey";
	SHA1Digest sha1Digest = null;

	private byte[] currentKey;

	/**
	 * Constructor
	 *
	 * @param key Key to use to encrypt/decrypt data
	 */
	public CryptoUtils(byte[] key) {
		currentKey = key;
	}

	/**
	 * Load the data encryption key to the current key
	 * @param context Context of connected Configuration table
	 */
	public void LoadDataEncryptionKey(Context context) throws SQLiteDatabaseCorruptException {
		currentKey = GetDecryptedDataEncryptionKey(context);
	}

	/**
	 * Load the key encryption key to the current key
	 * @param context Context of connected Configuration table
	 */
	public void LoadKeyEncryptionKey(Context context) {
		currentKey = ComputeKeyEncryptionKey(context);
	}

	public boolean isKeyLoaded() {
		return (currentKey != null);
	}

	/**
	 * Feeds data into a running SHA-1 hash.
	 *
	 * @param data Data to hash
	 * @param state 0 = hash only this data, 1 = add data to the running hash,
	 *              2 = add data and complete the running hash
	 * @return Digest when the hash is completed, otherwise null
	 */
	private byte[] performHash(byte data[], int state)
	{
		byte digest[] = null;

		if (sha1Digest == null)
			sha1Digest = new SHA1Digest();

		sha1Digest.update(data, 0, data.length);

		// final pass
		if ((state == 0) || (state == 2)) {
			digest = new byte[sha1Digest.getDigestSize()];
			sha1Digest.doFinal(digest, 0);
			sha1Digest = null;
		}
		return digest;
	}

	/**
     * Processes blocks of data using AES
     *
     * @param encrypt True to encrypt, false to decrypt
     * @param key Key to use
     * @param in Input data
     * @param out Output data
     */
    void processBlock(boolean encrypt, byte[] key, byte[] in, byte[] out)
    {
        AESEngine _engine = new AESEngine();
        _engine.init(encrypt, new KeyParameter(key));
        int offset = 0;
        while (offset != in.length)
        {
            _engine.processBlock(in, offset, out, offset);
            offset += AES_BLOCK_SIZE;
        }
    }


	/**
	 * Encrypts data, using a key
	 *
	 * @param key Key to use for encryption
     * @param in Data to encrypt
     * @param out Encrypted data
	 */
	void encrypt(byte[] key, byte[] in, byte[] out)
	{
		processBlock(true, key, in, out);
	}

	/**
	 * Decrypts data, using a key
	 *
	 * @param key Key to use for encryption
     * @param in Data to decrypt
     * @param out Decrypted data
	 */
	void decrypt(byte[] key, byte[] in, byte[] out)
	{
		processBlock(false, key, in, out);
	}


	/**
	 * Computes a new key encryption key
	 *
	 * @return Encryption key
	 */
	private byte[] ComputeKeyEncryptionKey(Context context)
	{
		String sessionID;
		byte[] session_id = null;
		byte[] masterkey = null;
		byte[] param = new byte[1];

		sessionID = getSerialNumber(context);


		try {
			session_id = sessionID.getBytes();
			masterkey = performHash(session_id, 0);
			session_id = null;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		param[0] = (byte)75;
		byte[] keydata = MakeKey(sessionID.getBytes(), masterkey, param);
		return keydata;
	}
	
	public static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        String year=String.valueOf(calendar.get(Calendar.YEAR) % 100);
        if (year.length() < 2){ year = "0" + year; }
        String month=String.valueOf(calendar.get(Calendar.MONTH)+1);
        if (month.length() < 2){ month = "0" + month; }
        String date=String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (date.length() < 2){ date = "0" + date; }
        String hour=String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() < 2){ hour = "0" + hour; }
        String minute=String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() < 2){ minute = "0" + minute; }
        String second=String.valueOf(calendar.get(Calendar.SECOND));
        if (second.length() < 2){ second = "0" + second; }

        return month+"/"+date+"/"+year+" "+hour+":"+minute+":"+second;
}

	/**
	 * Computes a new data encryption key
	 *
	 * @return Data encryption key
	 */
	private byte[] ComputeDataEncryptionKey()
	{

		Random rnd;
		byte[] session_id = null;
		byte[] masterkey = new byte[20];
		byte[] param = new byte[1];
		
		try
		{
			session_id = getDateTime().getBytes();
			rnd = new SecureRandom();
			String rndString = (""+rnd.nextLong());
			System.arraycopy(rndString.getBytes(), 0, masterkey, 0, rndString.length());
			for(int ii=rndString.length();ii<20;ii++)
				masterkey[ii] = (byte)'0';
			
			rndString = (""+rnd.nextLong());
			System.arraycopy(rndString.getBytes(), 0, param, 0, 1);
			param[0] %= 127;
			byte[] rndBytes = new byte[32];
			rnd.nextBytes(rndBytes);
			performHash(rndBytes, 1);
			masterkey = performHash(masterkey, 2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return MakeKey(session_id, masterkey, param);
	}

	/**
	 * Creates a new data encryption key and encrypts it with the key encryption key.
	 * 
	 * @return Encrypted data encryption key
	 */
	public byte[] CreateAndEncryptDataEncryptionKey(Context context)
	{
		try
		{
			byte[] KEK = ComputeKeyEncryptionKey(context);
			byte[] DEK = ComputeDataEncryptionKey();
			byte[] key_blob = new byte[32];
			encrypt(KEK, DEK, key_blob);
			return key_blob;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
     * Generate key based on input args.
     *
     * @param session_id Information to use to generate hash.
     * @param hash Information to use to generate hash.
     * @param policy Information to use to generate hash.
     * @return Hashed information
     */
	private byte[] MakeKey(byte[] session_id, byte[] hash, byte[] policy)
	{
		byte[] hash3 = null;
		byte[] keyspace = new byte[32];                           
		try
		{                                                       
			performHash(hash, 1);

			performHash(policy, 1);

			hash3 = performHash(session_id, 2);
			System.arraycopy(hash3, 0, keyspace, 0, 20);
			hash3 = performHash(hash3, 0);
			System.arraycopy(hash3, 0, keyspace, 20, 12);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return keyspace;
	}

	/**
     * Gets the stored encrypted data encryption key.
     *
     * @return Base64 encoded encrypted data encryption key, or an empty string
     */
	public static String getDataKey(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(CA_ENCRYPTIONPREFS, 0);
        return sharedPrefs.getString(CA_ENCRYPTIONPREFS_DATAKEY, "");
    }

	/**
     * Saves the data encryption key.
     *
     * @param key Encrypted data encryption key
     */
    public static void setDataKey(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(CA_ENCRYPTIONPREFS, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(CA_ENCRYPTIONPREFS_DATAKEY, key);
        editor.commit();
    }

	/**
	 * Create a new data encryption key.
	 * 
	 * @return New data encryption key
	 */
	public byte[] CreateNewDataEncryptionKey() {
		return ComputeDataEncryptionKey();
	}

	/**
     * Decrypts the data encryption key with stored key encryption key.
     *
     * @param context Context of connected Configuration table
     * @return Decrypted data encryption key
     */
	private byte[] GetDecryptedDataEncryptionKey(Context context) throws SQLiteDatabaseCorruptException
	{
        byte[] encryptedDEK;
		String encDEK = getDataKey(context);
        if(encDEK.equals(""))
		{
        	encryptedDEK = CreateAndEncryptDataEncryptionKey(context);

			// save the encrypted data key in the shared preferences
        	setDataKey(context, new String(Base64.encode(encryptedDEK)));
			
			//update "KeyRotationDate" setting
        	Globals.updateSetting(context, "KeyRotationDate", Long.toString(Utils.getTodaysJulianDay()));
		}
		else
		{
			encryptedDEK = Base64.decode(encDEK);			
		}

		try
		{
			byte[] KEK = ComputeKeyEncryptionKey(context);
        	byte[] DEK = new byte[32];
			decrypt(KEK, encryptedDEK, DEK);
			return DEK;
		}
        catch(Exception ex)
		{
        	ex.printStackTrace();
		}
        return null;
	}

	/**
	 * Encrypts the data encryption key with stored key encryption key.
	 * 
     * @param context Context of connected Configuration table
	 * @param DEK Decrypted data encryption key
	 * @return Encrypted data encryption key
	 */
	public byte[] EncryptDataEncryptionKey (Context context, byte[] DEK)
	{
		if (DEK == null)
			return null;
		byte[] encryptedDEK=new byte[32];
		try
		{
			byte[] KEK = ComputeKeyEncryptionKey(context);
			encrypt(KEK, DEK, encryptedDEK);
			return encryptedDEK;
		}
        catch(Exception ex)
		{
        	ex.printStackTrace();
		}
        return null;
	}

	public String EncryptString(String dataString)
	{
		if (dataString == null)
			return null;

		// Pad with spaces to a non-empty multiple of the AES block size
		while ((dataString.length() < AES_BLOCK_SIZE) || (dataString.length() % AES_BLOCK_SIZE != 0))
			dataString += " ";

		try
		{
			byte[] strdata = dataString.getBytes();

			byte[] dataBytes = new byte[strdata.length];
			encrypt(currentKey, strdata, dataBytes);

			return new String (Base64.encode(dataBytes));
		}
        catch(Exception ex)
		{
        	ex.printStackTrace();
		}
		return null;
	}

	public String DecryptString(String dataString)
	{
		if (dataString == null)
			return null;
		try
		{
			byte[] dataBytes = Base64.decode(dataString);

			byte[] finalBytes = new byte[dataBytes.length];
			decrypt(currentKey, dataBytes, finalBytes);

			return new String(finalBytes).trim();
		}
        catch(Exception ex)
		{
			ex.printStackTrace();
		}
        return null;
	}

	public void EncryptSensitiveData(Transaction trans)
	{
		if (trans.getTrack1Data().length() > 0)
			trans.setTrack1Data(EncryptString(trans.getTrack1Data()));
		if (trans.getTrack2Data().length() > 0)
			trans.setTrack2Data(EncryptString(trans.getTrack2Data()));
		if (trans.getCardNumber().length() > 0)
			trans.setCardNumber(EncryptString(trans.getCardNumber()));
		if (trans.getCVVCode().length() > 0)
			trans.setCVVCode(EncryptString(trans.getCVVCode()));
		if (trans.getBankRoutingNumber().length() > 0)
			trans.setBankRoutingNumber(EncryptString(trans.getBankRoutingNumber()));
		if (trans.getBankAccountNumber().length() > 0)
			trans.setBankAccountNumber(EncryptString(trans.getBankAccountNumber()));
		if (trans.getBankAccountType().length() > 0)
			trans.setBankAccountType(EncryptString(trans.getBankAccountType()));
	}	

	public void DecryptSensitiveData(Transaction trans)
	{
		if (trans.getTrack1Data().length() > 0)
			trans.setTrack1Data(DecryptString(trans.getTrack1Data()));
		if (trans.getTrack2Data().length() > 0)
			trans.setTrack2Data(DecryptString(trans.getTrack2Data()));
		if (trans.getCardNumber().length() > 0)
			trans.setCardNumber(DecryptString(trans.getCardNumber()));
		if (trans.getCVVCode().length() > 0)
			trans.setCVVCode(DecryptString(trans.getCVVCode()));
		if (trans.getBankRoutingNumber().length() > 0)
			trans.setBankRoutingNumber(DecryptString(trans.getBankRoutingNumber()));
		if (trans.getBankAccountNumber().length() > 0)
			trans.setBankAccountNumber(DecryptString(trans.getBankAccountNumber()));
		if (trans.getBankAccountType().length() > 0)
			trans.setBankAccountType(DecryptString(trans.getBankAccountType()));
	}
	
	public static String getSerialNumber(Context context){
		if (Globals.hardwareId == null)
			Globals.generateHardwareId(context);
		return Globals.hardwareId; 
	}
}
