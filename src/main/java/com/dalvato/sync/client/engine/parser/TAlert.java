package com.dalvato.sync.client.engine.parser;

/**
 * Alert: Data is the alert code (sync mode 200-210, 222 next message, 225 resume...). Last and
 * Next are the anchors, in the Meta of the first item.
 */
public class TAlert {
    public int CmdId;
    public int Data;
    public TItem[] Items;
    public String Last;
    public String Next;
}
