/*
 * Holds a page size and an array of heart-rate records.
 */
package com.brirovan.newcuvt;

public class NormalHeartRateResult {
    public int page_size;
    public SingleHeartRateData[] result;

    public String toString(){
        return page_size + " - " + result.length;
    }
}
