/*
 * Pairs two lists, holding the references given to the constructor and returning them unchanged.
 */
package com.pelvitec.contacts;

import java.util.List;

public class ListPair {

	private List left;
	private List right;
	
	public ListPair(List left, List right) {
		this.left = left;
		this.right = right;
	}
	
	public List getLeft() {
		return left;
	}
	public List getRight() {
		return right;
	}
}
