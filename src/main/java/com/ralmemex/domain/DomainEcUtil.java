/*
 * Looks up a byte key, code, in a serialized search tree held in cl. The first byte of cl says
 * whether the tree branches and how many alternatives can be saved; the walk compares code with
 * node entries, descends into the child block chosen by how many entries were passed, and in
 * branching trees backs up to a saved alternative when a subtree fails. The result is an EcCI_
 * code, with the number after a reached EcEOTI in result[0] and, when given, the unconsumed rest
 * of code in leftover.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcDecodedByteString;

public final class DomainEcUtil {
	/**
	 * Outcomes: MATCH when the key ends at an EcEOTI or, in a branching tree, runs out; LONG when
	 * an EcEOTI is reached with key bytes left; SHORT when a non-branching walk exhausts the key
	 * first; NONE is the start value, returned when nothing else was set.
	 */
	public static final int EcCI_MATCH		= 0;
	public static final int EcCI_SHORT		= 1;
	public static final int EcCI_LONG		= 2;
	public static final int EcCI_NONE		= 3;
	
	/**
	 * Marker bytes: 0 or less ends a node's entries, EcSIBLING and EcEOTI are each followed by an
	 * encoded number, EcCOMBINED starts a character run, and bytes above 3 are key characters.
	 */
	public static final int EcENODE			= 0;
	public static final int EcSIBLING		= 1;
	public static final int EcCOMBINED		= 2;
	public static final int EcEOTI			= 3;
	
	public static int ecIndex(final byte[] code, final byte[] cl, int clIndex, final int[] result, final DomainString leftover, final boolean[] isBranch) {
		return ecIndex(code, cl, clIndex, result, leftover, isBranch, null);
	}
	
	public static int ecIndex(final byte[] code, final byte[] cl, int clIndex, final int[] result, final DomainString leftover, final boolean[] isBranch, final String clEncoding) {
		int ret = 0;
		int codeIndex = 0, stackIndex = 0;
		final int[] count = new int[1];
		ret	= EcCI_NONE;
		
		// Characters are compared through this decoded view, while the numbers after markers are
		// still decoded from raw cl at the same indices.
		final EcDecodedByteString clString = new EcDecodedByteString(cl, clIndex, clEncoding);
		
		// One saved alternative: where to resume in cl, the child ordinal to resume with and the
		// key position to restore.
		class Stack {
			int clIndex;
			int index;
			int codeIndex;
		};
		
		// The first byte is both the branch flag and the stack capacity; zero means no
		// alternatives are saved and a mismatch ends the walk.
		final int branch = cl[clIndex ++];
		isBranch[0] = branch != 0;
		
		final Stack[] stack;
		if (branch != 0) {
			stack = new Stack[branch];
			for (int i = 0; i < branch; i ++) {
				stack[i] = new Stack();
			}
		} else {
			stack = null;
		}
		
		int len = 0;
		int index = 0;
		
		while (true) {
			backtrack: {
				// A byte of 0 or less here means the entries ran out without a match, which falls
				// through to popping an alternative.
				if (clString.get(clIndex) > 0) {
					descend: {
						mismatch: switch (clString.get(clIndex)) {
							case EcSIBLING:
								// sub tree node -- skip
								clIndex ++;
								clIndex += DomainEcNumber.EcSkipNumber(cl, clIndex);
								continue;
							case EcCOMBINED:
								// plain string match
								clIndex ++;
								// A key byte that sorts lower ends at mismatch, one that sorts
								// higher backtracks, and a fully matched run descends.
								while (clString.get(clIndex) > 1) {
									switch (clString.get(clIndex)) {
										case EcEOTI:
											// spot to insert
											clIndex ++;
											result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
											clIndex += count[0];
											if (leftover != null) {
												leftover.setValue(code, codeIndex, code.length - codeIndex);
											}
											ret	= codeIndex < code.length ? EcCI_LONG : EcCI_MATCH;
											return ret;
										default:
											if (codeIndex == code.length) {
												ret = branch != 0 ? EcCI_MATCH : EcCI_SHORT;
												break mismatch;
											}
											final int strDiff = code[codeIndex] - clString.get(clIndex);
											if (strDiff < 0) {
												break mismatch;
											} else if (strDiff > 0) {
												break backtrack;
											}
											clIndex ++;
											codeIndex ++;
											continue;
									}
								}
								break descend;
							case EcEOTI:
								// spot to insert
								clIndex ++;
								result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
								clIndex += count[0];
								if (leftover != null) {
									leftover.setValue(code, codeIndex, code.length - codeIndex);
								}
								ret	= EcCI_LONG;
								// The characters after an EcEOTI are candidates for the next key
								// byte: each unequal one bumps index, a lower key byte stops at
								// mismatch, an equal one descends, and running out returns
								// EcCI_LONG.
								if (codeIndex < code.length) {
									while (clString.get(clIndex) > 1) {
										final int diff = code[codeIndex] - clString.get(clIndex ++);
										if (diff < 0) {
											index ++;
											break mismatch;
										} else if (diff == 0) {
											codeIndex ++;
											break descend;
										} else {
											index ++;
										}
									}
									return ret;
								} else {
									ret = EcCI_MATCH;
									return ret;
								}
							default:
								// char value match
								if (code.length == codeIndex) {
									ret = branch != 0 ? EcCI_MATCH : EcCI_SHORT;
									break;
								}
								final int charDiff = code[codeIndex] - clString.get(clIndex ++);
								// With an encoding given, a lower key byte does not stop the scan;
								// it is counted like a higher one.
								if (charDiff < 0 && clEncoding == null) {
									break;
								}
								if (charDiff == 0) {
									codeIndex ++;
									break descend;
								}
								// index counts candidates passed and later picks the child block:
								// entries a, c, e and key byte c give index 1, so descending skips
								// one child block to reach c's.
								index ++;
								continue;
						}
						
						if (branch == 0) {
							return ret;
						}
						
						// After a mismatch in a branching tree, steps past the terminator, skips
						// index child blocks by their encoded lengths, then scans on to the first
						// EcEOTI and returns its number with EcCI_MATCH.
						siblings: while (true) {
							if (clString.get(clIndex) <= 0) {
								clIndex ++;
								while (true) {
									if (clString.get(clIndex) == 1) {
										clIndex ++;
										len = DomainEcNumber.EcGetNumber(cl, clIndex, count);
										clIndex += count[0];
									}
									if (index -- <= 0) {
										continue siblings;
									}
									clIndex += len;
								}
							}
							if (clString.get(clIndex ++) == EcEOTI) {
								result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
								clIndex += count[0];
								ret = EcCI_MATCH;
								return ret;
							}
						}
					}
					
					// remember the alternative before descending
					if (branch != 0) {
						stack[stackIndex].clIndex = clIndex;
						stack[stackIndex].index = index + 1;
						// Saving codeIndex minus one re-presents the last consumed key byte on
						// resume, and index + 1 counts the matched entry as passed.
						stack[stackIndex].codeIndex = codeIndex - 1;
						stackIndex ++;
					}
					// Skips this node's remaining entries, including numbers after EcEOTI markers,
					// then the terminator, then index child blocks, each a marker byte, an encoded
					// length and that many bytes.
					while (clString.get(clIndex) > 0) {
						if (clString.get(clIndex ++) == EcEOTI) {
							clIndex += DomainEcNumber.EcSkipNumber(cl, clIndex);
						}
					}
					clIndex ++;
					while (index > 0) {
						index --;
						clIndex ++;
						len = DomainEcNumber.EcGetNumber(cl, clIndex, count);
						clIndex += count[0];
						clIndex += len;
					}
					continue;
				}
			}
			
			// A non-branching walk or an empty stack ends with the current ret; otherwise the
			// latest alternative resumes.
			if (branch == 0 || stackIndex <= 0) {
				return ret;
			}
			
			stackIndex --;
			clIndex = stack[stackIndex].clIndex;
			codeIndex = stack[stackIndex].codeIndex;
			index = stack[stackIndex].index;
		}
	}
	
	/**
	 * Same walk as the byte-array overload but on raw mapped bytes; with no encoding, a lower key
	 * byte always stops a character scan.
	 */
	public static int ecIndex(final byte[] code, final DomainByteArrayFileMap cl, int clIndex, final int[] result, final DomainString leftover, final boolean[] isBranch) {
		int ret = 0;
		int codeIndex = 0, stackIndex = 0;
		final int[] count = new int[1];
		ret	= EcCI_NONE;
		class Stack {
			int clIndex;
			int index;
			int codeIndex;
		};
		
		final int branch = cl.getByte(clIndex ++);
		isBranch[0] = branch != 0;
		
		final Stack[] stack;
		if (branch != 0) {
			stack = new Stack[branch];
			for (int i = 0; i < branch; i ++) {
				stack[i] = new Stack();
			}
		} else {
			stack = null;
		}
		
		int len = 0;
		int index = 0;
		
		while (true) {
			backtrack: {
				if (cl.getByte(clIndex) > 0) {
					descend: {
						mismatch: switch (cl.getByte(clIndex)) {
							case EcSIBLING:
								// sub tree node -- skip
								clIndex ++;
								clIndex += DomainEcNumber.EcSkipNumber(cl, clIndex);
								continue;
							case EcCOMBINED:
								// plain string match
								clIndex ++;
								while (cl.getByte(clIndex) > 1) {
									switch (cl.getByte(clIndex)) {
										case EcEOTI:
											// spot to insert
											clIndex ++;
											result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
											clIndex += count[0];
											if (leftover != null) {
												leftover.setValue(code, codeIndex, code.length - codeIndex);
											}
											ret	= codeIndex < code.length ? EcCI_LONG : EcCI_MATCH;
											return ret;
										default:
											if (codeIndex == code.length) {
												ret = branch != 0 ? EcCI_MATCH : EcCI_SHORT;
												break mismatch;
											}
											final int strDiff = code[codeIndex] - cl.getByte(clIndex);
											if (strDiff < 0) {
												break mismatch;
											} else if (strDiff > 0)
											{
												break backtrack;
											}
											clIndex ++;
											codeIndex ++;
											continue;
									}
								}
								break descend;
							case EcEOTI:
								// spot to insert
								clIndex ++;
								result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
								clIndex += count[0];
								if (leftover != null) {
									leftover.setValue(code, codeIndex, code.length - codeIndex);
								}
								ret	= EcCI_LONG;
								if (codeIndex < code.length) {
									while (cl.getByte(clIndex) > 1) {
										final int diff = code[codeIndex] - cl.getByte(clIndex ++);
										if (diff < 0) {
											index ++;
											break mismatch;
										} else if (diff == 0) {
											codeIndex ++;
											break descend;
										} else {
											index ++;
										}
									}
									return ret;
								} else {
									ret = EcCI_MATCH;
									return ret;
								}
							default:
								// char value match
								if (code.length == codeIndex) {
									ret = branch != 0 ? EcCI_MATCH : EcCI_SHORT;
									break;
								}
								final int charDiff = code[codeIndex] - cl.getByte(clIndex ++);
								if (charDiff < 0) {
									break;
								}
								if (charDiff == 0) {
									codeIndex ++;
									break descend;
								}
								index ++;
								continue;
						}
						
						if (branch == 0) {
							return ret;
						}
						
						siblings: while (true) {
							if (cl.getByte(clIndex) <= 0) {
								clIndex ++;
								while (true) {
									if (cl.getByte(clIndex) == 1) {
										clIndex ++;
										len = DomainEcNumber.EcGetNumber(cl, clIndex, count);
										clIndex += count[0];
									}
									if (index -- <= 0) {
										continue siblings;
									}
									clIndex += len;
								}
							}
							if (cl.getByte(clIndex ++) == EcEOTI) {
								result[0] = DomainEcNumber.EcGetNumber(cl, clIndex, count);
								clIndex += count[0];
								ret = EcCI_MATCH;
								return ret;
							}
						}
					}
					
					// remember the alternative before descending
					if (branch != 0) {
						stack[stackIndex].clIndex = clIndex;
						stack[stackIndex].index = index + 1;
						stack[stackIndex].codeIndex = codeIndex - 1;
						stackIndex ++;
					}
					while (cl.getByte(clIndex) > 0) {
						if (cl.getByte(clIndex ++) == EcEOTI) {
							clIndex += DomainEcNumber.EcSkipNumber(cl, clIndex);
						}
					}
					clIndex ++;
					while (index > 0) {
						index --;
						clIndex ++;
						len = DomainEcNumber.EcGetNumber(cl, clIndex, count);
						clIndex += count[0];
						clIndex += len;
					}
					continue;
				}
			}
			
			if (branch == 0 || stackIndex <= 0) {
				return ret;
			}
			
			stackIndex --;
			clIndex = stack[stackIndex].clIndex;
			codeIndex = stack[stackIndex].codeIndex;
			index = stack[stackIndex].index;
		}
	}
}
