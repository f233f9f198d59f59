package com.ibm.director.base.ipreconfig;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the input on its own thread until end of stream or an error, copying bytes to the output
 * if one was given.
 */
public class ProcessStreamReader extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ProcessStreamReader.class.getPackage().getName());

    private InputStream is;
    private OutputStream os;

    /**
     * Create a new ProcessStreamReader that reads and discards the input.
     *
     * @param is The input stream to read from.
     */
    public ProcessStreamReader(InputStream is) {
        this(is, null);
    }

    /**
     * Create a new ProcessStreamReader.
     *
     * @param is The inputstream to read from.
     * @param os The outputstream to write to or null to prevent output.
     */
    public ProcessStreamReader(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        BufferedInputStream bis = null;
        try {
            int numRead = -1;
            byte[] bytes = new byte[1024];
            bis = new BufferedInputStream(is);
            // Only -1 ends the loop, so a zero-byte read just loops again.
            while ((numRead = bis.read(bytes)) >= 0) {
                // With a null output the bytes are still read, then discarded.
                if (os != null) {
                    os.write(bytes, 0, numRead);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "exception:", e);
        } finally {
            // Only the input is closed; the output stays open and unflushed for the caller.
            close(bis);
        }
    }

    /**
     * Make sure the closeable gets closed.
     *
     * @param closeable The closeable to close.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "exception:", e);
            }
        }
    }
}
