package com.ralmemex.domain;

import com.ralmemex.domain.db.DBLHandle;
import com.ralmemex.domain.table.ExampleTables;
import com.ralmemex.domain.table.TBLCursor;

import java.io.File;

/**
 * The library as a generated program uses it: an environment with a registered component,
 * values from record text, a code list, and the rows of a table read through a generated row
 * class. The component and the table layout (ExampleTables) are the compiler's part.
 * <pre>
 * java -cp ... com.ralmemex.domain.LibraryExample &lt;folder&gt;   (writes &lt;folder&gt;/store.tbl)
 * </pre>
 */
public class LibraryExample extends DomainComponent {

    /**
     * The component is registered with this environment in main, before any gateway frame is run.
     */
    public LibraryExample(DomainEnvironment env) {
        super(env);
    }

    public String getSignature() {
        return "EXAMPLE";
    }

    public Object newAttributeInstance(int key) {
        return new DomainInteger();
    }

    /** The frame index of the one gateway, "Show". */
    public byte[] getGatewayFrameIndex() {
        return new byte[] {0, 2, 'S', 'h', 'o', 'w', 3, 0, 0};
    }

    public byte[] getAttributeFrameIndex() {
        return null;
    }

    public byte[] getCodeListFrameIndex() {
        return null;
    }

    public DomainInteger Show(DomainString text) {
        System.out.println(text);
        return new DomainInteger(text.length());
    }

    public static void main(String[] args) {
        DomainEnvironment env = new DomainEnvironment(args);
        env.registerComponent(new LibraryExample(env), null, true);

        // values from record text
        _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC record = new _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(env);
        // Record text fills the record's fields in order; afterwards LastError tells whether the
        // text was taken.
        record.setValue(env, "{,\"blue widget\",12}");
        // The gateway is found by its name "Show", so this only works after the registerComponent
        // call above.
        env.executeGatewayFrame("Show", new Object[] {new DomainString("record: " + record._1_X + " x " + record._2_I
                + " (LastError " + env.LastError + ")")}, false, null);

        // a code list
        for (String colour : new String[] {"RED", "GREEN", "BLUE"}) {
            new DomainCode().setValue(env, colour);
        }
        // This relies on each setValue in the loop having entered its text into the current list;
        // an empty list would give a null first entry here.
        DomainCode code = new DomainCode(env.getCurrentList().getFirst());
        System.out.println("codes: " + env.getCurrentList().count() + ", first " + code
                + ", then " + code.plus(1, false) + ", number of BLUE " + code.plus(2, false).toInt());

        // the rows of a table
        File folder = new File(args.length > 0 ? args[0] : ".");
        folder.mkdirs();
        String store = new File(folder, "store.tbl").getPath();
        // The old file is removed so that define starts from an empty table file rather than
        // adding to an old one.
        new File(store).delete();
        ExampleTables.define(store);
        DBLHandle handle = new DBLHandle(env.getDBControl());
        handle.setType(DBLHandle.DBL_TABLE);
        handle.setRW(true);
        handle.openStore(store, null, true, null, 0, false);
        _TX5xX5xI1iI1it row = new _TX5xX5xI1iI1it(env);
        handle.loadTable("/ORDERS", row);
        TBLCursor cursor = row.getTblCursor();
        // The rows are inserted out of code order; the BYCODE walk below shows them ordered by the
        // unique index.
        for (String text : new String[] {"{B-2,ACME,5,40}", "{A-1,BOLT,3,25}", "{C-3,ACME,1,99}"}) {
            DomainVariable[] values = cursor.newVars();
            env.setValueFromString(text, values);
            cursor.setValues(null, values);
            cursor.updateInsert(null, false);
        }
        System.out.println("rows of /ORDERS by code: " + row.count());
        // Any status other than 0 from selectFirst or selectNext ends the walk, including an empty
        // table.
        for (int rc = cursor.selectFirst(null, "BYCODE"); rc == 0; rc = cursor.selectNext(null)) {
            // The cursor's current row is unloaded into row before row is printed.
            row.unload();
            System.out.println("  " + row);
        }
        handle.closeStore(true);
        System.out.println("written " + store);
    }
}
