/*
 * Rotates the data encryption key for a fixed set of transaction logs and lets an interrupted
 * rotation be cleaned up. rotateKeys sets KeyRotateStatus to 1, saves the current key aside,
 * copies each log to a _BAK copy, re-encrypts each into a _TMP copy, stores the new key, sets the
 * status to 2, then replaces each log with its _TMP copy and clears the copies. All log and
 * settings access goes through Globals.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class RotateUtils {
    private static final String TMP_EXTENSION = "_TMP";
    private static final String BAK_EXTENSION = "_BAK";

    public static final String[] FILELIST = {"Archive1.dat", "Archive2.dat", "Archive3.dat", 
                                             "AuthOnly.dat", "CurrentDay.dat", "FailedOffline.dat", 
                                             "Offline.dat"};

    private RotateUtils() {}

    /**
     * The source is deleted only after all records have been written. Returns false if the crypto
     * arguments are inconsistent or Globals reports a failed write or a read that stopped part way
     * (an empty log reads as null too).
     */
    public static boolean copyFile(Context context, String srcFileName, String dstFileName, CryptoUtils encrypt, CryptoUtils decrypt, boolean remove) {
        // Encryptor and decryptor must either both be given or both be null
        if ((encrypt == null && decrypt != null) || (encrypt != null && decrypt == null))
            return false;

        Vector<Transaction> stuff = new Vector<Transaction>();
        int i, count;

        if (encrypt != null) {
            // For example, a log of five records whose read fails after two leaves two in stuff
            // and returns false before the destination is written.
            if (Globals.getAllTransactions(context, stuff, srcFileName, decrypt) == null && !stuff.isEmpty())
                return false;
            count = stuff.size();
            for (i = 0; i < count; i++) {
                // Records are appended one at a time, so a failure at the third leaves the first
                // two in the destination and the source untouched.
                if (Globals.addNewTransaction(context, stuff.get(i), dstFileName, encrypt) < 0)
                    return false;
            }
        }
        else { // both null
            if (Globals.getAllTransactions(context, stuff, srcFileName) == null && !stuff.isEmpty())
                return false;
            count = stuff.size();
            for (i = 0; i < count; i++) {
                if (Globals.addNewTransaction(context, stuff.get(i), dstFileName) < 0)
                    return false;
            }
        }

        // The delete result is not checked, so true is returned even if the source was not
        // cleared.
        if (remove)
            Globals.deleteAllTransactions(context, srcFileName);

        return true;
    }

    public static boolean moveFile(Context context, String srcFileName, String dstFileName) {
        return Globals.updateTransactionTypes(context, srcFileName, dstFileName);
    }

    private static void copyKeyFile(Context context) {
        // Keeps the current data key in a separate private preferences file, and commit writes it
        // synchronously before any log is touched.
        SharedPreferences prefs = context.getSharedPreferences("ca_encryptionprefs_bak", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ca_encryptionprefs.datakey", CryptoUtils.getDataKey(context));
        editor.commit();
    }

    private static boolean backupLogs(Context context, String[] fileList) {
        for (int i = 0; i < fileList.length; i++)
            if (!copyFile(context, fileList[i], fileList[i] + BAK_EXTENSION, null, null, false))
                return false;

        return true;
    }

    private static boolean decryptLogsAndEncryptToTempFile(Context context, CryptoUtils oldcode, CryptoUtils newcode, String[] fileList) {
        for (int i = 0; i < fileList.length; i++) {
            // Argument order matters: newcode is the encryptor and oldcode the decryptor, so each
            // record is read with the old key and written to the _TMP log with the new one.
            if (!copyFile(context, fileList[i], fileList[i] + TMP_EXTENSION, newcode, oldcode, false))
                return false;
        }

        return true;
    }

    private static void storeDataEncryptionKey(Context context, byte[] DEK) {
        CryptoUtils.setDataKey(context, new String(Base64.encode(DEK)));
    }

    private static boolean removeFile(Context context, String sFilename) {
        return Globals.deleteAllTransactions(context, sFilename);
    }

    public static void setFlagState(Context context, String state) {
        Globals.updateSetting(context, "KeyRotateStatus", state);
    }

    private static boolean removeTempFiles(Context context, String[] fileList) {
        for (int i = 0; i < fileList.length; i++)
            if (!removeFile(context, fileList[i] + TMP_EXTENSION))
                return false;

        return true;
    }

    private static boolean removeBackupFiles(Context context, String[] fileList) {
        for (int i = 0; i < fileList.length; i++)
            if (!removeFile(context, fileList[i] + BAK_EXTENSION))
                return false;

        return true;
    }

    private static boolean removeCurrentFiles(Context context, String[] fileList) {
        for (int i = 0; i < fileList.length; i++)
            if (!removeFile(context, fileList[i]))
                return false;

        return true;
    }

    public static boolean copyNewFilesOverOldFiles(Context context, String[] fileList) {
        // All current logs are removed before any _TMP log is moved in; if a removal fails nothing
        // is moved, but a failed move leaves earlier logs already replaced.
        if (removeCurrentFiles(context, fileList)) {
            for (int i = 0; i < fileList.length; i++)
                if (!moveFile(context, fileList[i] + TMP_EXTENSION, fileList[i]))
                    return false;
        } else
            return false;

        return true;
    }

    public static boolean rollback(Context context, String[] fileList) {
        // A non-numeric status makes Integer.parseInt throw; a missing status or any value other
        // than 1 removes nothing.
        String rotateStatus = Globals.getSetting(context, "KeyRotateStatus");
        // If key rotation was interrupted, we need to clean up partially 
        // rotated data and files, but we don't need to copy anything from
        // backup to current.
        if (rotateStatus != null && Integer.parseInt(rotateStatus) == 1)
            cleanup(context, fileList);
        return true;
    }

    public static void cleanup(Context context, String[] fileList) {
        // Each remover stops at the first file it cannot delete and its result is ignored, so the
        // status is reset to 0 regardless.
        removeTempFiles(context, fileList);
        removeBackupFiles(context, fileList);
        setFlagState(context, "0");
    }

    public static boolean rotateKeys(Context context) {
        // Make a new CryptoUtils (with new key) and get old key into CryptoUtils
        boolean result;
        // Built with no key, this instance first generates and encrypts the new key, then loads
        // the stored key so it can read the existing logs.
        CryptoUtils oldcode = new CryptoUtils(null); // create CryptoUtils to decrypt files temporarily
        byte[] DEK = oldcode.CreateNewDataEncryptionKey(); // create new DEK
        byte[] encryptedDEK = oldcode.EncryptDataEncryptionKey(context, DEK); // encrypt new DEK

        CryptoUtils newcode = new CryptoUtils(DEK);
        oldcode.LoadDataEncryptionKey(context); // old cryptoutils is now ready to use for decrypting files temporarily
        setFlagState(context, "1");
        copyKeyFile(context);

        if (backupLogs(context, FILELIST)) {
            if (decryptLogsAndEncryptToTempFile(context, oldcode, newcode, FILELIST)) {
                // The new key is stored only after every _TMP log is written, so an earlier
                // failure leaves the old key with the untouched logs.
                storeDataEncryptionKey(context, encryptedDEK);
                setFlagState(context, "2");
                if (!copyNewFilesOverOldFiles(context, FILELIST))
                    result = false;
                else {
                    cleanup(context, FILELIST);
                    return true;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        // Reached only on failure; after a failed replacement the status is 2, so rollback removes
        // nothing.
        rollback(context, FILELIST); // if we get here, fail
        return result;
    }
}
