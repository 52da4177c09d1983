package com.ralmemex.domain;

/**
 * <ul>
 * <li>This exception has message as "jump-label".<br></li>
 * <li>String frame contains the frame (environment).<br></li>
 * </ul>
 */
public final class DomainJumpException extends DomainException {
	
	private String frame;
	
	public DomainJumpException(String description, String frame) {
		super(description);
		this.frame = frame;
	}
	
	public String getLabel() {
		// The label is stored as the exception message.
		return getMessage();
	}
	
	public String getFrame() {
		return frame;
	}
	
}
