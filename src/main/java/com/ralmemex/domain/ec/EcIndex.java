package com.ralmemex.domain.ec;

import java.util.Comparator;
import java.util.Objects;

/**
 * An index entry specifies a text entry and a numeric index value.
 */
public class EcIndex implements Comparator {
	/**
	 * The entry's text, used for comparison.
	 */	 
	public String first;
	/**
	 * The entries index.
	 */
	public long index;
	/**
	 * Primary constructor
	 */
	public EcIndex() {
		first = null;
		index = -1;
	}
	/**
	 * Creates an index from the given text and value.
	 */
	public EcIndex(String first, long index) {		
		this.first = first;
		this.index = index;		
	}	
	/**
	 * Null sorts last, and an entry without text counts as equal to anything.
	 */
	public int compare(Object obj1, Object obj2)
	{
		if (obj1 == null)
			return 1;
		else if (obj2 == null)
			return -1;
		else if (obj1 instanceof EcIndex && ((EcIndex)obj1).first != null 
				&& obj2 instanceof EcIndex && ((EcIndex)obj2).first != null) {
			EcIndex index1 = (EcIndex) obj1;
			EcIndex index2 = (EcIndex) obj2;
			return index1.first.compareTo(index2.first);
		} else
			return 0;
	}
	/**
	 * Compares the underlying string
	 */
	public boolean equals(Object obj) {
		if (obj instanceof EcIndex) {
			EcIndex other = (EcIndex) obj;
			// Entries without text are equal only to each other. hashCode is not overridden.
			if (Objects.equals(other.first, this.first)) return true;
		}
		return false;
	}
}
