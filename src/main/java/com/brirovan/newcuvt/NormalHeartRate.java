/*
 * Holds a response status with its heart-rate result page.
 */
package com.brirovan.newcuvt;

public class NormalHeartRate {
    public int status;

    public NormalHeartRateResult data;

    public String toString(){
        return status + " - " + data;
    }
}
