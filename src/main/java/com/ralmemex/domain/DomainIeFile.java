package com.ralmemex.domain;

import com.ralmemex.domain.db.DBControl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The interface file of an input (mode 0) or output (mode 1) cursor: text read line by line
 * through a DomainBufferedReader, or written through a PrintWriter.
 * <p>
 * The file is named by the tag FileIn (input) or FileOut (output) of the resource
 * section given to open, after that section's DateIn and DateOut tags; a relative name is taken
 * from the working directory. With no such tag the file is standard input or output. The text is
 * in the platform charset, as the resource files are.
 * </p>
 */
public class DomainIeFile {

    private DBControl dbControl;
    private int mode;
    private BufferedReader reader;
    private PrintWriter writer;

    public DomainIeFile(DBControl dbControl, int mode) {
        this.dbControl = dbControl;
        this.mode = mode;
    }

    /**
     * Opens the file for reading (mode 0) or writing (mode 1); an output file is created anew.
     * @param rcPath the resource section naming the file, or the file name itself
     * @param b true when rcPath is a resource section
     * @return 0
     * @throws DomainException when the file cannot be opened
     */
    public int open(String rcPath, boolean b) throws DomainException {
        // The name is passed in a one-element array so that getVarResource can replace it with the
        // file named in the resource section.
        String[] name = {rcPath};
        if (b) {
            dbControl.getVarResource(rcPath, mode == 0 ? "FileIn" : "FileOut", name, null);
        }
        try {
            if (mode == 0) {
                // A missing name reads from standard input.
                reader = new DomainBufferedReader(name[0] != null ? new FileReader(name[0]) : new InputStreamReader(System.in));
            } else {
                // FileWriter truncates an existing file. The PrintWriter does not flush on its
                // own, so nothing reaches the file or standard output until it is flushed or
                // closed.
                writer = new PrintWriter(name[0] != null ? new FileWriter(name[0]) : new OutputStreamWriter(System.out));
            }
        } catch (IOException e) {
            // The IOException, including a file that is not found, is turned into a
            // DomainException that names the file.
            throw new DomainException("Cannot open interface file " + name[0] + ": " + e.getMessage());
        }
        return 0;
    }
}
