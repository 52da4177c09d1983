package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.le.LEHandle;
import com.ralmemex.domain.table.TBLConvert;

import java.io.File;
import java.io.IOException;

/**
 * Command-line converter: args are input type, input file, output type, output file, with 'C' or
 * 'T' judged by first character only.
 */
public class TestCVT {

    private static final int CVT_CTL_FORMAT = 0;
    private static final int CVT_TBL_FORMAT = 1;

    private static final int ARG_ITYPE = 0;
    private static final int ARG_INPUT = 1;
    private static final int ARG_OTYPE = 2;
    private static final int ARG_OUTPUT = 3;
    private static final int ARG_COUNT = 4;

    public static void main(String[] args) {

        // Extra arguments beyond four are ignored.
        if (args.length < ARG_COUNT) {
            System.err.println("usage: {C|T} input_file {C|T} output_file");
            return;
        }

        int inputType;
        // An empty type argument throws here rather than printing an error.
        switch (args[ARG_ITYPE].charAt(0)) {
            case 'C':
            case 'c':
                inputType = CVT_CTL_FORMAT;
                break;
            case 'T':
            case 't':
                inputType = CVT_TBL_FORMAT;
                break;
            default:
                System.err.println("Input type " + args[ARG_ITYPE] + " not recognized");
                return;
        }

        String input = args[ARG_INPUT];

        int outputType;
        switch (args[ARG_OTYPE].charAt(0)) {
            case 'C':
            case 'c':
                outputType = CVT_CTL_FORMAT;
                break;
            case 'T':
            case 't':
                outputType = CVT_TBL_FORMAT;
                break;
            default:
                System.err.println("Output type " + args[ARG_OTYPE] + " not recognized");
                return;
        }

        String output = args[ARG_OUTPUT];

        // Only a warning; the conversion below still runs for same-type pairs.
        if (inputType == outputType) {
            System.err.println("Input same type as output.  Just copy it.");
        }

        int rc;
        long begin = System.currentTimeMillis();
        // Case 0 is CVT_CTL_FORMAT and case 1 is CVT_TBL_FORMAT; the branch depends on the input
        // type alone.
        switch (inputType) {
            case 0:
                try {
                    // The temp file lands in the working directory, so it can be renamed onto the
                    // output path.
                    File tempFile = File.createTempFile("dvm",null,new File("."));
                        rc = TBLConvert.convertCtlToTbl(input, tempFile);
                        // The rename result is not checked, so a failed rename still leaves rc
                        // from the conversion.
                        tempFile.renameTo(new File(output));
                } catch (IOException ex) {
                    // 555 marks an I/O failure creating the temp file or converting.
                    rc = 555;
                }
                break;

            case 1:
                rc = LEHandle.convertTblToCtl(input, output, new EcQuark());
                break;

            default:
                rc = 555;
        }
        long end = System.currentTimeMillis();

        // Elapsed milliseconds for the conversion only, argument parsing excluded.
        System.err.println("Total Time: " + (end - begin));

        if (rc != 0) {
            System.err.println("Input error: " + rc);
        }
        return;
    }
}
