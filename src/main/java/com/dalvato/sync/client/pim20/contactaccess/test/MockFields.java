/*
 * Answers field-support queries for tests from three sources, checked in turn. The first is a
 * fixed answer for every query when the object is built with a boolean. Next comes a per-field
 * answer stored by setSupported with attribute id -2, then a table keyed by field and attribute. A
 * pair absent from all of them gets a random answer that is stored, so repeated queries for it
 * stay consistent within one instance. Component support is hardwired for two field ids.
 */
package com.dalvato.sync.client.pim20.contactaccess.test;

import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Mock implementation of IFields used in tests.
 */
public class MockFields implements IFields {

    /**
     * Maps field id to a map of attribute id to answer; it is filled both by setSupported and by
     * the random answers drawn in isSupported.
     */
    private Map<Integer, Map<Integer, Boolean>> support;

    /**
     * Maps field id to an answer that overrides every attribute of that field; it is created only
     * when setSupported gets attribute id -2.
     */
    private Map<Integer, Boolean> globalSupport;

    private Random rd;

    private boolean allSet;

    private boolean allValue;

    public MockFields() {
        rd = new Random();
    }

    /**
     * With this constructor every query returns a_AllSupported whatever setSupported stores, and
     * the random source is never reached.
     */
    public MockFields(boolean allSupported) {
        this.allSet = true;
        this.allValue = allSupported;

    }


    @Override
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        if (allSet) {
            return allValue;
        }
        // First search in a global map
        if (globalSupport != null) {
            Boolean val = globalSupport.get(a_FieldId);
            if (val != null) {
                return val;
            }
        }
        if (support == null) {
            support = new HashMap<Integer, Map<Integer, Boolean>>();
        }
        Map<Integer, Boolean> fSupport = support.get(a_FieldId);
        if (fSupport == null) {
            fSupport = new HashMap<Integer, Boolean>();
            support.put(a_FieldId, fSupport);
        }

        // Unknown combinations get a random, then remembered, value
        Boolean val = fSupport.get(a_AttributesId);
        if (val == null) {
            // The value is drawn once and stored: if isSupported(5, 3) returns false once, it
            // keeps returning false unless setSupported later changes field 5.
            val = new Boolean(rd.nextBoolean());
            fSupport.put(a_AttributesId, val);
        }
        return val;
    }

    public void setSupported(int a_FieldId, int a_AttributesId, boolean value) {

        // -2 marks a setting that applies to every attribute of the field
        if (a_AttributesId == -2) {
            if (globalSupport == null) {
                globalSupport = new HashMap<Integer, Boolean>();
            }
            globalSupport.put(a_FieldId, value);
        }

        // This also runs for -2, so the value is kept under attribute -2 in the per-field table
        // too; for that field the global entry is still checked first in isSupported.
        if (support == null) {
            support = new HashMap<Integer, Map<Integer, Boolean>>();
        }

        Map<Integer, Boolean> fSupport = support.get(a_FieldId);
        if (fSupport == null) {
            fSupport = new HashMap<Integer, Boolean>();
            support.put(a_FieldId, fSupport);
        }

        Boolean val = new Boolean(value);
        fSupport.put(a_AttributesId, val);

    }

    @Override
    public boolean[] getSupportedComponents(int a_FieldId) {

        boolean[] result = null;
        // Only field ids 100 and 106 yield an array, of 7 and 5 entries, all true; any other id
        // returns null.
        switch (a_FieldId) {
        case 100:
            result = new boolean[7];
            Arrays.fill(result, true);
            break;
        case 106:
            result = new boolean[5];
            Arrays.fill(result, true);
            break;
        }

        return result;

    }

    @Override
    public String toString() {
        // Prints either the fixed answer or the global entries followed by the per-field tables;
        // HashMap iteration leaves the line order unspecified.
        StringBuilder sb = new StringBuilder("MockField : \n");
        if (allSet) {
            sb.append("all set to ").append(this.allValue);
        } else {
            if (this.globalSupport != null) {
                for (Integer key:this.globalSupport.keySet()) {
                    sb.append("Global ").append(key).append(" : ").append(this.globalSupport.get(key)).append("\n");
                }
            }

            if (this.support != null) {
                for (Integer key:this.support.keySet()) {
                    sb.append("Local ").append(key).append(" : ");
                    Map<Integer, Boolean> subSupport = this.support.get(key);
                    for (Integer subKey:subSupport.keySet()) {
                        sb.append("{")
                            .append(subKey).append(":").append(subSupport.get(subKey))
                            .append("} ");
                    }
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

}
