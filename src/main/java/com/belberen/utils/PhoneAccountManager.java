/*
 * Returns the name of the first "com.google" account that AccountManager reports on the device, or
 * null when it reports none.
 */
package com.belberen.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class PhoneAccountManager
{
    public static String getAccountName(Context pContext)
    {
        AccountManager manager = AccountManager.get(pContext);
        Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length > 0)
        {
            return accounts[0].name;
        }
        else
        {
            return null;
        }
    }
}
