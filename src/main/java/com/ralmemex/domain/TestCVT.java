/*
 * A command-line converter between two file formats, each chosen by a C or T letter argument. When
 * both letters name the same type the file is simply copied. C to T goes through TBLConvert into a
 * temporary file that is moved onto the output. T to C goes through LEHandle straight to the
 * output path. It then prints the elapsed time, plus the return code when it is nonzero.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.le.LEHandle;
import com.ralmemex.domain.table.TBLConvert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TestCVT {

    /**
     * These codes identify the two formats after the letter arguments are parsed.
     */
    private static final int CVT_CTL_FORMAT = 0;
    private static final int CVT_TBL_FORMAT = 1;

    /**
     * These are positions in args. Any arguments beyond the fourth are ignored.
     */
    private static final int ARG_ITYPE = 0;
    private static final int ARG_INPUT = 1;
    private static final int ARG_OTYPE = 2;
    private static final int ARG_OUTPUT = 3;
    private static final int ARG_COUNT = 4;

    public static void main(String[] args) {

        if (args.length < ARG_COUNT) {
            System.err.println("usage: {C|T} input_file {C|T} output_file");
            return;
        }

        int inputType;
        // Only the first character is checked and case does not matter, so "ctl" counts as C.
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

        int rc;
        long begin = System.currentTimeMillis();
        File tempFile = null;
        try {
            // A matching pair skips conversion entirely, and the output is overwritten if it
            // exists.
            if (inputType == outputType) {
                System.err.println("Input same type as output.  Just copy it.");
                Files.copy(Paths.get(input), Paths.get(output), StandardCopyOption.REPLACE_EXISTING);
                rc = 0;
            } else if (inputType == CVT_CTL_FORMAT) {
                // The table file is made beside the output and moved onto it when complete.
                tempFile = File.createTempFile("dvm", null, new File(output).getAbsoluteFile().getParentFile());
                // Return code 0 means success, and only then is the temporary file moved onto the
                // output.
                rc = TBLConvert.convertCtlToTbl(input, tempFile);
                if (rc == 0) {
                    Files.move(tempFile.toPath(), Paths.get(output), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // No temporary file is used here, so tempFile stays null and the finally block has
                // nothing to delete.
                rc = LEHandle.convertTblToCtl(input, output, new EcQuark());
            }
        } catch (IOException ex) {
            // 555 marks an I/O failure copying, creating the temp file or moving it
            rc = 555;
        } catch (DomainException ex) {
            // A domain error prints its message and also yields 555, so the final report cannot
            // tell it apart from an I/O failure.
            System.err.println(ex.getMessage());
            rc = 555;
        } finally {
            // left only when the conversion or the move failed
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        long end = System.currentTimeMillis();

        // This is wall-clock milliseconds covering the copy or the conversion and the move.
        System.err.println("Total Time: " + (end - begin));

        // The code is only printed, and main then returns normally.
        if (rc != 0) {
            System.err.println("Input error: " + rc);
        }
        return;
    }
}
