package com.transsion.xuanniao.account.model.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.transsion.xuanniao.account.R;

import java.util.Locale;

/**
 * The dialling codes of the countries, from R.array.xn_country_codes ("ISO:code").
 */
public class CountryData {

    /**
     * The dialling code of the SIM's country, else of the locale's; "" when it is not listed.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        for (String entry : context.getResources().getStringArray(R.array.xn_country_codes)) {
            String[] parts = entry.split(":");
            if (parts[0].equalsIgnoreCase(iso)) {
                return parts[1];
            }
        }
        return "";
    }
}
