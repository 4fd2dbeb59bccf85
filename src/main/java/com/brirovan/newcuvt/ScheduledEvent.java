/*
 * Holds one scheduled entry's date, times, sport details and energy figures as public fields; the
 * empty constructor leaves all of them at Java defaults.
 */
package com.brirovan.newcuvt;

import java.util.Date;

public class ScheduledEvent {

    public int id;
    public Date onDate;
    public Date timeFrom;
    public Date timeEnd;
    public int duration;
    public String sportType;
    public String excercise;
    public String color;
    public boolean adhoc;
    public float mets;
    public int  kcal;
    public float exMins;

    public ScheduledEvent() {


    }

}
