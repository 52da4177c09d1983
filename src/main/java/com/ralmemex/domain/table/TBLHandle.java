package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;

/**
 * Navigation and editing of the sections and tags of a table file. Compile skeleton until issues
 * 6, 7 and 9.
 */
public class TBLHandle {

    public TBLHandle() {
    }

    public void attachFile(TBLFile f) {
        throw new UnsupportedOperationException("issue 6");
    }

    public TBLFile detachFile() {
        throw new UnsupportedOperationException("issue 6");
    }

    public TBLFile getTblFile() {
        throw new UnsupportedOperationException("issue 6");
    }

    public static int dbConnect(DBControl db, int fd, int fp, TBLTable[] out) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int newSection(String name, boolean insert) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int parentSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int resetSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int firstSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int nextSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int prevSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int lastSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void thisSection(DomainString name) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int findSection(String path, int mode, DomainString leftover) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int deleteSection() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int renameSection(String name) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int firstTag() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int nextTag() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int prevTag() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int lastTag() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void thisTag(DomainString name, DomainString value) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int findTag(String name, DomainString value) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int newTag(String name, String value, boolean insert) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int updateTag(String value) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int deleteTag(String name) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int renameTag(String name) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getSectionTable(TBLTable[] out, boolean open) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int TblAttachTable(TBLTable t) {
        throw new UnsupportedOperationException("issue 7");
    }
}
