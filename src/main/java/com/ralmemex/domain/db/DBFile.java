package com.ralmemex.domain.db;

/**
 * One control database file of a DBControl. Compile skeleton until issue 9.
 */
public class DBFile {

    boolean open;

    public boolean isOpen() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int open(DBControl dbControl) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void close(boolean b) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getSibling() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setSibling(int sibling) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setName(String name) {
        throw new UnsupportedOperationException("issue 9");
    }

    public String getName() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setInMemory(int mode) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getInMemory() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setTblCachePages(int pages) {
        throw new UnsupportedOperationException("issue 9");
    }

    public String getEncoding() {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void RemoveFileMap(String name) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void ReleaseFileMaps(String[] resourceList) {
        throw new UnsupportedOperationException("issue 9");
    }
}
