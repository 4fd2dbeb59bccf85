/*
 * Holds an id, a heartspeed value and a long recordtime.
 */
package com.brirovan.newcuvt;

public class SingleHeartRateData {
    public int id;
    public int heartspeed;
    public long recordtime;
    @Override
    public String toString()
    {
        // Example: id 3, heartspeed 72 and recordtime 1000 print as "3 - 72 - 1000".
        return id+" - "+heartspeed+" - "+recordtime;
    }
}
