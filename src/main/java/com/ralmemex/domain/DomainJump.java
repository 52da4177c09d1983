/*
 * Holds a jump target, a label and a frame, as a domain variable. getException turns that target
 * into a DomainJumpException carrying the same label and frame, and caches it. Every setter and
 * reset() clear the cache, so a changed target never reuses an old exception.
 */
package com.ralmemex.domain;

/**
 * A jump target, given by a label and a frame.
 */
public final class DomainJump extends DomainVariable {
	
	private DomainJumpException e;
	private String label;
	private String frame;
	
	public DomainJump() {
	}
	
	public DomainJump(String label, String frame) {
		this.label = label;
		this.frame = frame;
	}
	
	public DomainJump(DomainJump[] array, int i) {
		this.DVArray = array;
		this.DVIndex = i;
	}
	
	public boolean isTrue() {
		return (label != null);
	}
	
	public int compareTo(Object o) {
		// Gives 0 only when both label and frame match, otherwise 1, so it tests equality but does
		// not order. Both fields of this object must be non-null.
		return (this.label.compareTo(((DomainJump) o).getLabel()) == 0) &&
				(this.frame.compareTo(((DomainJump) o).getFrame()) == 0) ? 0 : 1;
	}
	
	public DomainVariable copy() {
		return new DomainJump(getLabel(), getFrame());
	}
	
	public void reset() {
		this.e = null;
		this.label = null;
		this.frame = null;
	}
	
	String getLabel() {
		return this.label;
	}
	
	String getFrame() {
		return this.frame;
	}
	
	public DomainJump getValue() {
		return this;
	}
	
	public DomainJump setValue(String label, String frame) {
		this.e = null;
		this.label = label;
		this.frame = frame;
		return this;
	}
	
	public DomainJump setValue(DomainJump j) {
		this.e = null;
		this.label = j.getLabel();
		this.frame = j.getFrame();
		return this;
	}
	
	public DomainVariable setValue(DomainVariable v) {
		return setValue((DomainJump) v);
	}
	
	/**
	 * Text cannot name a jump, so assigning a string clears the target instead.
	 */
	public DomainVariable setValue(DomainEnvironment _env, String s) {
		this.reset();
		return this;
	}
	
	public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
		this.reset();
		return this;
	}
	
	public DomainJumpException getException() {
		// Created once and reused until setValue or reset() changes the target.
		if (this.e == null) {
			this.e = new DomainJumpException(this.getLabel(), this.getFrame());
		}
		return this.e;
	}
	
	public DomainVariable getNewInstance(DomainVariable[] ary, int i) {
		return new DomainJump((DomainJump[]) ary, i);
	}
	
}
