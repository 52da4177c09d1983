package com.ralmemex.domain.td;

public final class TDFile {

	public static final String TdPATHDELIMETER = "/";
	public static final char TdPATHDELIMITERC = '/';
	public static final String TdCURRENTSECTION = ".";
	public static final String TdPARENTSECTION = "..";
	public static final String TdROOTSECTIONNAME = "Root"; 
	public static final int TdMAXSECTIONNAMELENGTH	= 256;
	public static final int TdMAXTAGNAMELENGTH = 256;
	public static final int TdMAXPATHNAMELENGTH	= 2048;
	public static final int TdMAXTEXTDATALINELENGTH = 2048;
	public static final int TdMAXTEXTDATASECTIONLENGTH = 32768;

	// Data structure
	TDSection root; // root section
	/**
	 * When true, parsing reuses an existing child section with the same name instead of adding a
	 * second one.
	 */
	boolean merge; // merge separate instances of sections with same path

	public TDFile(String name, boolean merge) {
		root = new TDSection(name);
		this.merge = merge;
	}

	/**
	 * Opens a new TextData file
	 * @param merge merge sections with the same name while parsing
	 * @return the new file
	 */
	public static TDFile open(boolean merge) {
		// Every file opened this way has its root section named "Root".
		return new TDFile(TdROOTSECTIONNAME, merge);
	}

	/**
	 * Closes files and
	 * deletes all structures owned by file
	 */
	public void close() {
		// Leaves root referencing the deleted section; the file is not usable after close.
		if (root != null) root.delete();
	}

	// get root section for resource file
	public TDSection getRoot() {
		return root;
	}

	// set root section in resource file
	public void setRoot(TDSection section) {
		root = section;
	}

}
