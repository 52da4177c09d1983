/*
 * Base for domain components that carry a class ID and a list of resource names; subclasses supply
 * a signature, attribute instances and three byte frame indexes. getCodeList looks a name up in
 * the code-list frame index and, on a match, reads the byte array from a nested class by
 * reflection. releaseResources, also run from finalize, releases the file maps named in the
 * resource list.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.db.DBFile;

import java.lang.reflect.Field;

public abstract class DomainComponent {
    public DomainEnvironment _env;
    protected int _classID;
    protected String[] _resourceList;

    public DomainComponent(DomainEnvironment env) {
        _env = env;
    }

    public int getClassID() {
        return _classID;
    }

    public void setClassID(int classID) {
        _classID = classID;
    }

    public void setResourceList(String[] resourceList) {
        _resourceList = resourceList;
    }

    public abstract String getSignature();
    public abstract Object newAttributeInstance(int key);

    public abstract byte[] getGatewayFrameIndex();

    public abstract byte[] getAttributeFrameIndex();

    public abstract byte[] getCodeListFrameIndex();

    public byte[] getCodeList(String name) {
        Field field = null;
        int result = 0;
        int[] leaf = new int[1];
        boolean[] isBranch = new boolean[1];
        byte[] nameBytes = name.getBytes();

        // The index lookup uses the original bytes taken above, while the class search uses dots
        // turned into underscores, so "a.b" is looked up as "a.b" and read from a nested class
        // whose name ends with "a_b".
        name = name.replace('.', '_');

        try {
            byte[] framesIndex = getCodeListFrameIndex();
            if (framesIndex != null) {
                leaf[0] = 0;
                result = DomainEcUtil.ecIndex(nameBytes, framesIndex, 0, leaf, null, isBranch);
                if (result == DomainEcUtil.EcCI_MATCH) {
                    // the code list lives in the "cl" field of a nested class named after it
                    Class[] classes = getClass().getDeclaredClasses();
                    for (int i = 0; i < classes.length; i++) {
                        if (classes[i].getName().endsWith(name)) {
                            field = classes[i].getDeclaredField("cl");
                            field.setAccessible(true);
                            return (byte[])field.get(this);
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public void releaseResources() {
        DBFile.ReleaseFileMaps(_resourceList);
    }

    protected void finalize() {
        releaseResources();
    }
}
