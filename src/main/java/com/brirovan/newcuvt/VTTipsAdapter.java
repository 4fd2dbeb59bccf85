/*
 * Declares a single no-argument getView method with no return value.
 */
package com.brirovan.newcuvt;

public interface VTTipsAdapter {
	 public  void getView();
}
