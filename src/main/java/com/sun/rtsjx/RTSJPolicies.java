/*
 * Holds a global switch, on by default, for bidirectional reference checks; once disabled, nothing
 * here turns it back on.
 */
package com.sun.rtsjx;

public class RTSJPolicies {
    private static boolean checkBidirectionnalReferences = true;

    public static void disableCheckBidirectionnalReferences() { 
	checkBidirectionnalReferences = false; 
    }
    
    public static boolean checkBidirectionnalReferences() {
	return RTSJPolicies.checkBidirectionnalReferences;
    }
}
