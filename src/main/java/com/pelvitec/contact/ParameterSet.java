/*
 * Holds a list of parameter names and compares sets by membership; the List constructor keeps the
 * given list itself rather than making a new one.
 */
package com.pelvitec.contact;

import java.util.ArrayList;
import java.util.List;

public class ParameterSet {

    private List values = null;

    public ParameterSet() {
        values = new ArrayList();
    } // constructor

    public ParameterSet(List aset) {
        values = aset;
    } // constructor
    
    public ParameterSet(String avalue) {
        this();
        addValue(avalue);
    } // constructor

	/**
	 * @return Returns the values.
	 */
	public List getValues() {
		return values;
	}
	
    public void addValue(String avalue) {
        values.add(avalue);
    } // addValue
    
    /**
     * Two sets are compatible when each name of either set is in the other, ignoring order and
     * repeats: ["A","B"] matches ["B","A","A"] but not ["A"]. Entries are cast to String.
     */
    public boolean isCompatibleWith(ParameterSet aset) {
        for (int i=0; i<values.size(); i+=1) {
            String name = (String)values.get(i);
            if (!aset.contains(name))
                return false;
        } // for
        for (int i=0; i<aset.values.size(); i+=1) {
            String name = (String)aset.values.get(i);
            if (!contains(name))
                return false;
        } // for
        return true;
    } // isCompatibleWith

    public boolean contains(String avalue) {
        return values.contains(avalue);
    } // contains
} // class ParameterSet
