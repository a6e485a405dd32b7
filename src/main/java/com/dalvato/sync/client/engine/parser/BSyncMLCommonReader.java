package com.dalvato.sync.client.engine.parser;

/**
 * Base of the WBXML readers: the id (SYNCMLENUM) of the element being read, 0 outside any
 * known element.
 */
public class BSyncMLCommonReader {

    protected int _currentTag;

    public BSyncMLCommonReader() {
    }
}
