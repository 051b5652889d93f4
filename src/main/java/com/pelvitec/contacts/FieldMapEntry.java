/*
 * Holds one field's int value and list for its owning FieldMap; load marks every loaded entry with
 * persisted set to false.
 */
package com.pelvitec.contacts;

import java.util.List;

class FieldMapEntry {
    final FieldMap owner;
    
    public FieldMapEntry(FieldMap iOwner,List iList, int iValue, boolean iPersisted) {
        owner = iOwner;
        list = iList;
        value = iValue;
        persisted = iPersisted;
    }

    public List list;

    public int value;

    public boolean persisted;
}
