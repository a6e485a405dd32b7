package com.dalvato.sync.client.engine.parser;

/**
 * Device information (DevInf 1.2), sent with Put or Results as ./devinf12.
 */
public class TDevInf {
    public String Man;
    public String Mod;
    public String OEM;
    public String FwV;
    public String SwV;
    public String HwV;
    public String DevId;
    public String DevTyp;
    public boolean UTC;
    public boolean SupportLargeObjs;
    public boolean SupportNumberOfChanges;
    public TDataStore[] DataStores;
}
