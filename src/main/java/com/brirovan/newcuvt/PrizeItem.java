/*
 * Holds a prize's id, name and image link.
 */
package com.brirovan.newcuvt;

public class PrizeItem {
    public int id;
    public String name, imageLink;
}
