package com.ralmemex.domain;

/**
 * A string of a fixed width: its value always holds exactly that many characters, padded with
 * blanks or cut to the width. Text set from the environment that does not fit sets LastError 6.
 */
public class DomainFixedString extends DomainString {

	private static final long serialVersionUID = -6169153830123473218L;

	private final int width;

	public DomainFixedString(int width) {
		super(width);
		this.width = width;
		// The constructor calls fit, so a new fixed string already holds width blanks.
		fit();
	}

	/**
	 * for fixed string array
	 */
	public DomainFixedString(int width, DomainFixedString[] array, int index) {
		this(width);
		this.DVArray = array;
		this.DVIndex = index;
	}

	/**
	 * Clone constructor
	 */
	public DomainFixedString(DomainFixedString s) {
		this(s.width);
		setValue(s);
	}

	private DomainFixedString fit() {
		// Text longer than width is cut off: with width 3, "ABCDE" keeps "ABC".
		if (count > width) {
			count = width;
		}
		// Short text is padded on the right: with width 3, "A" becomes "A  ".
		while (count < width) {
			append(' ');
		}
		return this;
	}

	public DomainString setValue(String s) {
		super.setValue(s);
		return fit();
	}

	public DomainString setValue(DomainString s) {
		super.setValue(s);
		return fit();
	}

	public DomainString setValue(byte[] b, int offset, int len) {
		super.setValue(b, offset, len);
		return fit();
	}

	public DomainVariable setValue(DomainEnvironment _env, String s) {
		super.setValue(_env, s);
		// This error is set after the super call, so it is what LastError shows. The stored value
		// is still cut to width.
		if (s != null && s.length() > width) {
			_env.LastError.setValue(DomainEnvironment.ERROR_TOOBIG);
		}
		return this;
	}

	public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
		super.setValue(_env, s);
		if (s != null && s.length() > width) {
			_env.LastError.setValue(DomainEnvironment.ERROR_TOOBIG);
		}
		return this;
	}

	/**
	 * Clears to blanks.
	 */
	public void reset() {
		super.reset();
		fit();
	}

	/**
	 * @return true unless the value is all blanks
	 */
	public boolean isTrue() {
		// With width 0, or only blanks, the string is false.
		for (int i = 0; i < count; i++) {
			if (value[i] != ' ') {
				return true;
			}
		}
		return false;
	}

	public DomainVariable copy() {
		return new DomainFixedString(this);
	}

	/**
	 * Create an array in heap.
	 */
	public DomainVariable getNewInstance(DomainVariable[] ary, int i) {
		return new DomainFixedString(width, (DomainFixedString[]) ary, i);
	}
}
