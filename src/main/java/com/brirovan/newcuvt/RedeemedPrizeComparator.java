/*
 * Orders RedeemedPrize records by redeemDate parsed as yyyy-MM-dd, latest first: the result is 1
 * when lhs is earlier than rhs. If either date fails to parse, the error is logged and the pair
 * compares as equal.
 */
package com.brirovan.newcuvt;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class RedeemedPrizeComparator implements Comparator<ConnectionController.RedeemedPrize> {
    @Override
    public int compare(ConnectionController.RedeemedPrize lhs, ConnectionController.RedeemedPrize rhs) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date lDate = dateFormat.parse(lhs.redeemDate);
            Date rDate = dateFormat.parse(rhs.redeemDate);
            long differnce = rDate.getTime()-lDate.getTime();
            return differnce>0?1:(differnce<0?-1:0);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("parseError","eee");
            return 0;
        }
    }
}
