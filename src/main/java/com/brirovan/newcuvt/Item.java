package com.brirovan.newcuvt;

/**
 * One row of MyDBHelper's data table: a minute's average heart rate, its time in ms and the user
 * it was recorded for.
 */
public class Item {
    private long id;
    private int heartbeat;
    private long datetime;
    private int userId;

    public Item(long id, int heartbeat, long datetime, int userId) {
        this.id = id;
        this.heartbeat = heartbeat;
        this.datetime = datetime;
        this.userId = userId;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public long getDatetime() {
        return datetime;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return id + ":" + heartbeat + ":" + datetime + ":" + userId;
    }
}
