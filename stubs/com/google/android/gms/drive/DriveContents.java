// Stand-in for Google Drive file contents: a local file read or written through streams
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    final File file;
    /** True for new contents not yet given to a file: discarding them deletes them. */
    final boolean scratch;
    private InputStream in;
    private OutputStream out;

    DriveContents(File file, boolean scratch) {
        this.file = file;
        this.scratch = scratch;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        if (in == null) in = new FileInputStream(file);
        return in;
    }

    /**
     * Available in every mode here; Drive refuses it for read-only contents.
     */
    public OutputStream getOutputStream() throws FileNotFoundException {
        if (out == null) out = new FileOutputStream(file);
        return out;
    }

    void close() throws IOException {
        if (in != null) in.close();
        if (out != null) out.close();
    }
}
