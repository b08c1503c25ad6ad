/*
 * Finds a phone number for the device. It prefers the decrypted logged-user value, then the SIM
 * line number, then a numeric WhatsApp or Telegram account name. It returns an empty string when
 * none is found or reading fails.
 */
package com.zalralix.ideait.galdatro.helper.security;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdentifier {


    private static String getStoredKey(Context context) {
        String storedKey = LoggedUserReader.getLoggedUser(context, "sharelockey");
        return storedKey;
    }


    /**
     * Accepts an optional minus sign, digits and an optional decimal part: 12345 and -7 match,
     * while +12345 and 12. do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static String getPhoneNumber(Context context) {
        String storedKey = getStoredKey(context);
        // getLoggedUser returns an empty string, never null, when nothing decrypts, so isEmpty
        // alone decides whether to fall back.
        if (!storedKey.isEmpty()) {
            return storedKey;
        }

        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String mPhoneNumber = tMgr.getLine1Number();
            // Without a SIM number, fall back to a numeric WhatsApp or Telegram account name
            if (mPhoneNumber == null || mPhoneNumber.isEmpty()) {
                mPhoneNumber = "";
                AccountManager mana = AccountManager.get(context);
                // Later matching accounts overwrite earlier ones, so the last numeric match wins;
                // no match leaves the empty string.
                for (Account account : mana.getAccounts()) {
                    String accountName = account.name;
                    String accountType = account.type;
                    if (accountType.equals("com.whatsapp") || accountType.equals("org.telegram.messenger")) {
                        if (DeviceIdentifier.isNumeric(account.name))
                            mPhoneNumber = account.name;
                    }
                    System.out.println("Accounts : " + accountName + ", " + accountType);
                }
            }
            return mPhoneNumber;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
