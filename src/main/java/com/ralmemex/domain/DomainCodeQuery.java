/*
 * Finds the entries of a DomainList whose names fit a compiled byte search tree, walking forward
 * or backward from a start entry. The constructor runs query in collecting mode and keeps the
 * accepted entries in results. next, hasNext and the bulk operations then share one cursor over
 * those entries, so each bulk call consumes whatever the cursor has not yet passed. singleQuery
 * runs the same walk but stops at the first accepted entry. query tests each name through CL,
 * which drives the recursive CLEval matcher, and both query and next leave their latest entry in
 * env.CCP.
 */
package com.ralmemex.domain;

import java.util.ArrayList;

/**
 * Code Query Executor
 */
public final class DomainCodeQuery {
    private static final String KE_MODIFIER_CHAR = "-";

    private static final int EcENODE = 0;
    /**
     * A sibling tag is followed by an EcGetNumber-encoded offset to the next sibling node, counted
     * from the byte after the number.
     */
    private static final int EcSIBLING = 1;
    private static final int EcCOMBINED = 2;
    private static final int EcEOTI = 3;

    /**
     * Each alternative in a node opens with a state byte, of which LESS and GTR change how
     * comparisons end, followed by tokens from EOT upward; any byte of EOT or above that is not a
     * listed token is a literal compared with the name byte.
     */
    private static final int EcCL_ENODE = 0;
    private static final int EcCL_SIBLING = 1;
    private static final int EcCL_EQUAL = 2;
    private static final int EcCL_LESS = 3;
    private static final int EcCL_GTR = 4;
    private static final int EcCL_EOT = 5;
    private static final int EcCL_DIGIT = 6;
    private static final int EcCL_ALPHA = 7;
    private static final int EcCL_CHAR = 8;
    private static final int EcCL_MCHARS = 9;
    private static final int EcCL_MATCHCHAR = 10;

    /**
     * MAYBE means no alternative of the selected node decided, so the caller moves on to its own
     * next alternative; CL treats MAYBE as no match.
     */
    private static final int EcCL_FALSE = 0;
    private static final int EcCL_MAYBE = 1;
    private static final int EcCL_TRUE = 2;

    /**
     * Filled once by the constructor, and resultsSize is fixed then, so later changes through
     * getArrayList alter neither count nor hasNext.
     */
    private ArrayList results = new ArrayList();
    private int resultsSize;
    /**
     * Cursor into results, advanced by next and so by every bulk operation.
     */
    private int index;
    private DomainEnvironment env;

    /**
     * If fewer than min entries were accepted, the result set is empty.
     */
    public DomainCodeQuery(DomainComponent classID, DomainEnvironment env, DomainList list, byte[] searchTree, int min, int max, int first, DomainListEntry start, DomainListEntry end, boolean reverse, boolean not, boolean notify)
        throws DomainInvalidCodeException {
        this.env = env;
        query(classID, env, results, list, searchTree, min, max, first, start, end, reverse, not, notify, true);
        resultsSize = results.size();
        index = 0;
    }

    /**
     * Returns the first accepted entry, or null if none; the walk breaks before results would be
     * used, so no list is built.
     */
    public static DomainListEntry singleQuery(DomainComponent classID, DomainEnvironment env, DomainList list, byte[] searchTree, int min, int max, int first, DomainListEntry start, DomainListEntry end, boolean reverse, boolean not, boolean notify)
        throws DomainInvalidCodeException {
        return query(classID, env, null, list, searchTree, min, max, first, start, end, reverse, not, notify, false);
    }

    /**
     * first is the 1-based position of the first match to accept, so first = 3 skips two matches
     * and takes the third. max caps the accepted count, end is exclusive and never examined, and
     * not inverts the test.
     */
    private static DomainListEntry query(DomainComponent classID, DomainEnvironment env, ArrayList results, DomainList list, byte[] searchTree, int min, int max, int first, DomainListEntry start, DomainListEntry end, boolean reverse, boolean not, boolean notify, boolean detail)
        throws DomainInvalidCodeException {
        DomainListEntry currentCode = null;
        DomainListEntry match = null;
        DomainString currentCodeName = null;
        int found = 0;
        int modifierPosition;
        boolean isMatch = false;

        // Without a start entry the walk begins at the list's last entry when reversing, else at
        // its first; with one, the list argument is replaced by the start entry's own list.
        if (start == null) {
            start = reverse ? list.getLast() : list.getFirst();
        } else {
            list = start.getList();
        }

        if (start != null) {
            currentCode = start;
            while (currentCode != null) {
                currentCodeName = currentCode.getNameSure();

                // The "-" suffix is stripped only while STATE_IGNORE is set. Otherwise the full
                // name is matched.
                if (env.isState(DomainEnvironment.STATE_IGNORE)) {
                    if ((modifierPosition = currentCodeName.indexOf(KE_MODIFIER_CHAR)) != -1) {
                        currentCodeName = new DomainString(currentCodeName.substring(0, modifierPosition));
                    }
                } else {
                    modifierPosition = -1;
                }

                // An entry matches when it fits the search tree, or with not set when it does not.
                isMatch = CL(currentCodeName.toByteArray(), searchTree) != not;
                if (isMatch) {
                    // Matches before position first only count first down; they are not notified,
                    // counted or returned.
                    if (first <= 1) {
                        found++;
                        // Each accepted entry gets its notify attribute set to the environment's
                        // notify value; a DomainException here is ignored and the entry is still
                        // accepted.
                        if (notify && env.isState(DomainEnvironment.STATE_NOTIFY)) {
                            try {
                                ((DomainInteger) currentCode.
                                 getAttribute(classID,
                                              env.getNotifyAttribute(),
                                              false)).setValue(env.getNotifyValue());
                            } catch (DomainException dexc) {}
                        }
                        match = currentCode;
                        // In single mode the first accepted entry ends the walk.
                        if (!detail) {
                            break;
                        }
                        results.add(currentCode);
                    } else {
                        first--;
                    }
                }

                // Checked after every entry, so a max of 0 or less stops the walk after the start
                // entry.
                if (found >= max) {
                    break;
                }

                currentCode = reverse ? currentCode.getPrevious() : currentCode.getNext();
                // end is compared after stepping, so the entry equal to end is excluded; stepping
                // past the list's end gives null, which also ends the loop.
                if (currentCode == end) {
                    break;
                }
            }

            if (detail) {
                // With too few matches the collected results are discarded, though match still
                // holds the last accepted entry and is returned.
                if (found < min) {
                    results.clear();
                }
            }
        }
        // Receives the last accepted entry, or null when nothing matched or the list was empty.
        env.CCP.setValue(match);

        return match;
    }

    private static boolean CL(byte[] code, byte[] searchTree) {
        int result = CLEval(code, 0, searchTree, 0, 0, 0, false, false);

        return (result == EcCL_TRUE);
    }

    /**
     * Matches code against the node at sibling position index of the node list starting at
     * searchIndex. An alternative ending in EOT is a leaf; one ending in a byte below EOT
     * continues in a child node, the k-th such alternative using the k-th child. Returns TRUE or
     * FALSE once decided, and MAYBE when every alternative fell through.
     */
    private static int CLEval(byte[] code, int codeIndex, byte[] searchTree, int searchIndex, int index, int state, boolean nested, boolean single) {
        int pos;
        int pcodeIndex;
        int compare;
        byte codeval;
        boolean gotoInner = false;
        boolean gotoNext = false;
        int result;
        int count;
        int siblingIndex = -1;
        int[] ecCount = new int[1];
        boolean wildcard = false;
        int lcount = 0;

        // A nonzero state means the call resumes inside an alternative at searchIndex, as the
        // MCHARS retry does, so sibling selection and the node skip are bypassed.
        if (state != EcENODE) {
            gotoInner = true;
        }

        // Children follow their parent node's terminating 0, so a child lookup first skips the
        // rest of the parent node and that 0.
        if (!gotoInner && nested) {
            // skip to the end of the current node
            while (searchTree[searchIndex++] > EcENODE) {}
        }

        count = 0;
        // A node without a sibling tag sets siblingIndex to -1, which ends the loop with FALSE
        // when position index was never reached.
        while (searchIndex >= 0 && searchIndex < searchTree.length) {
            if (!gotoInner) {
                if (searchTree[searchIndex] == EcSIBLING) {
                    searchIndex++;
                    pos = DomainEcNumber.EcGetNumber(searchTree, searchIndex, ecCount);
                    searchIndex += ecCount[0];
                    siblingIndex = searchIndex + pos;
                } else {
                    siblingIndex = -1;
                }
            }

            // count is the 0-based position of the node in the chain.
            if (gotoInner || count == index) {
                if (!gotoInner) {
                    lcount = 0;
                }

                while (gotoInner || searchTree[searchIndex] > EcENODE) {
                    if (!gotoInner) {
                        wildcard = false;
                        state = searchTree[searchIndex++];
                    }
                    gotoInner = false;
                    pcodeIndex = codeIndex;

                    while ((searchTree[searchIndex] >= EcCL_EOT) &&
                           !gotoNext) {
                        // Past the end of the name the byte reads as 0, so EOT there means the
                        // whole name was consumed.
                        codeval = (code.length == codeIndex) ?
                            (byte) 0 : code[codeIndex];

                        switch (searchTree[searchIndex]) {
                        // For tokens "AB" then EOT, the name "AB" returns TRUE, while "ABC" meets
                        // EOT at 'C' and falls to the next alternative; under GTR any prefix
                        // reaching EOT is TRUE, and under LESS a longer name is FALSE.
                        case EcCL_EOT:
                            if (codeval == 0 || state == EcCL_GTR) {
                                return EcCL_TRUE;
                            } else {
                                if (state == EcCL_LESS) {
                                    return EcCL_FALSE;
                                }
                                gotoNext = true;
                                break;
                            }
                        // DIGIT and ALPHA each consume one name byte of that class; wildcard keeps
                        // a later smaller literal from failing the whole evaluation.
                        case EcCL_DIGIT:
                            wildcard = true;
                            if (!Character.isDigit((char) codeval)) {
                                gotoNext = true;
                            }
                            break;
                        case EcCL_ALPHA:
                            wildcard = true;
                            if (!Character.isLetter((char) codeval)) {
                                gotoNext = true;
                            }
                            break;
                        // CHAR consumes any one byte but fails the whole evaluation once the name
                        // is used up.
                        case EcCL_CHAR:
                            wildcard = true;
                            if (codeval == 0) {
                                return EcCL_FALSE;
                            }
                            break;
                        // Tries the rest of the alternative at every name position from here to
                        // the end with single set, so each attempt returns only TRUE or FALSE; the
                        // first TRUE wins, otherwise this alternative fails.
                        case EcCL_MCHARS:
                            wildcard = true;
                            int localIndex = codeIndex;
                            while ((result = CLEval(code, localIndex,
                                                    searchTree, searchIndex + 1,
                                                    index, state, true, true)) != EcCL_TRUE) {
                                if (localIndex == code.length) {
                                    gotoNext = true;
                                    break;
                                }
                                localIndex++;
                            }
                            if (result == EcCL_TRUE) {
                                return EcCL_TRUE;
                            }
                            break;
                        case EcCL_MATCHCHAR:
                            return EcCL_TRUE;
                        // With name byte 'A' against literal 'B' the compare is negative, so LESS
                        // returns TRUE and, with no wildcard yet, any other state returns FALSE; a
                        // larger name byte returns TRUE under GTR and otherwise tries the next
                        // alternative.
                        default:
                            compare = codeval - searchTree[searchIndex];
                            if (compare < 0) {
                                if (state == EcCL_LESS) {
                                    return EcCL_TRUE;
                                }
                                if (!wildcard) {
                                    return EcCL_FALSE;
                                }
                                gotoNext = true;
                            }

                            if (compare > 0) {
                                if (state == EcCL_GTR) {
                                    return EcCL_TRUE;
                                }
                                gotoNext = true;
                            }
                            break;
                        }
                        if (!gotoNext) {
                            searchIndex++;
                            codeIndex++;
                        }
                    }
                    // An alternative whose tokens all matched continues in the child chosen by
                    // lcount; a decided child result is final, while MAYBE falls through to the
                    // next alternative.
                    if (!gotoNext) {
                        result = CLEval(code, codeIndex,
                                        searchTree, searchIndex, lcount,
                                        EcENODE, true, false);

                        if (result != EcCL_MAYBE) {
                            return result;
                        }
                    }
                    gotoNext = false;

                    if (single) {
                        return EcCL_FALSE;
                    }

                    // Skips the failed alternative's remaining tokens; only alternatives ending
                    // without EOT advance lcount, which keeps child positions aligned with them.
                    while (searchTree[searchIndex] > EcCL_EOT) {
                        searchIndex++;
                    }
                    if (searchTree[searchIndex] == EcCL_EOT) {
                        searchIndex++;
                    } else {
                        lcount++;
                    }
                    codeIndex = pcodeIndex;
                }
                return EcCL_MAYBE;
            }
            count++;
            searchIndex = siblingIndex;
        }
        return EcCL_FALSE;
    }

    /**
     * Returns the entry at the cursor and advances, or null once exhausted; either way env.CCP is
     * set to the returned value.
     */
    public DomainListEntry next() {
        DomainListEntry e;

        if (index < resultsSize) {
            e = (DomainListEntry)results.get(index++);
        } else {
            e = null;
        }
        env.CCP.setValue(e);

        return e;
    }

    public boolean hasNext() {
        return index < resultsSize;
    }

    public int compareTo(Object o) {
        return -1;
    }

    public int count() {
        return resultsSize;
    }

    public DomainListEntry first() {
        return (DomainListEntry)(resultsSize > 0 ? results.get(0) : null);
    }

    /**
     * Deletes each entry the cursor has not yet passed; returns 130 only when the query found
     * nothing, and 0 otherwise, even if the cursor was already exhausted.
     */
    public int delete() throws DomainInvalidCodeException {
        DomainListEntry c;

        if (resultsSize == 0) return 130;

        while ((c = next()) != null) {
            c.delete();
        }
        return 0;
    }

    /**
     * Returns what the last entry's modify40 returned, or null when no entries remain.
     */
    public DomainListEntry modify40(String command, boolean dup) {
        DomainListEntry e = null;
        DomainListEntry c;

        while ((c = next()) != null) {
            e = c.modify40(command, dup);
        }
        return e;
    }

    public void modify(String command, boolean dup) {
        modify40(command, dup);
    }

    public DomainListEntry modify40(DomainString command, boolean dup) {
        return modify40(command.getValue(), dup);
    }

    public void modify(DomainString command, boolean dup) {
        modify40(command, dup);
    }

    /**
     * Like the other bulk operations, this touches only the entries after the cursor.
     */
    public void resetClassAttributes(DomainComponent classID) {
        DomainListEntry c;

        while ((c = next()) != null) {
            c.resetClassAttributes(classID);
        }
    }

    public void resetAttributes() {
        DomainListEntry c;

        while ((c = next()) != null) {
            c.resetAttributes();
        }
    }

    public void removeAttribute(DomainComponent classID, int key) {
        DomainListEntry c;

        while ((c = next()) != null) {
            c.removeAttribute(classID, key);
        }
    }

    public DomainList getList() {
        if (resultsSize > 0) {
            return ((DomainListEntry)results.get(0)).getList();
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList getArrayList() {
        return results;
    }

    /**
     * Returns the last entry's result, or false when no entries remain.
     */
    public boolean execute(DomainString leftover,
                           String prefix, Object[] args) {
        DomainListEntry c;

        boolean result = false;
        while ((c = next()) != null) {
            result = c.execute(leftover, prefix, args);
        }
        return result;
    }

}
