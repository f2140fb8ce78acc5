package com.sun.rtsjx;

/**
 * Management view of the choice between deterministic and debugging thread dumps.
 */
public interface JRTSDebugMXBean {
    public String getDescription();
// get the current value of the parameter...
    public boolean isDeterministicMode();

    public void setDeterministicMode(boolean newValue);

    public String getModeInfo();

    public  void activateDebuggingMode();

    public void activateDeterministicMode();

}
