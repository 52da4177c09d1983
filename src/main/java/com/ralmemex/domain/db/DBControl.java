package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.td.TDFile;
import com.ralmemex.domain.td.TDHandle;

/**
 * The resources and the control databases of a run. Compile skeleton until issues 5 and 9.
 */
public final class DBControl {

    public boolean isOpen;

    DBFile[] list;

    private DomainEnvironment env;
    private boolean failOnError;

    public DBControl(DomainEnvironment env, boolean b2, boolean failOnError) {
        this.env = env;
        this.failOnError = failOnError;
    }

    public boolean openResources(boolean readOnly, String[] args, String resourceFile) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean getVarResource(String section, String tag, String[] value, String dflt) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean getResource(String tagPath, String[] value, String dflt) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void putResource(String tagPath, String value) {
        throw new UnsupportedOperationException("issue 5");
    }

    public int openResourceSimple(String path, String application, TDHandle handle) {
        throw new UnsupportedOperationException("issue 5");
    }

    public TDHandle getTDHandle() {
        throw new UnsupportedOperationException("issue 5");
    }

    public TDFile getTDFile() {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getProgramPath(String subdir, String name, boolean b) {
        throw new UnsupportedOperationException("issue 5");
    }

    public String resolvePathName(String name, boolean resource, String[] arg) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainEnvironment getEnv() {
        throw new UnsupportedOperationException("issue 5");
    }

    public EcQuark getEcQuark() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setEcQuark(EcQuark quark) {
        throw new UnsupportedOperationException("issue 5");
    }

    public int open() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void sharedClose() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void sharedOpen() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getErrorCode() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setErrorCode(int code) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int DbFileMapfp(int fd) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getFrame(DBHandle h) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getGateway(String name, DBHandle frame, String x, int mode) {
        throw new UnsupportedOperationException("issue 9");
    }

    public DBFile getFile(int fd) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getMemMapped() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getMemLoad() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getTblCachePages() {
        throw new UnsupportedOperationException("issue 9");
    }
}
