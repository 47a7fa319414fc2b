/*
 * Persists the remaining-time countdown as one 8-byte long in a file at the root of external
 * storage. A read returns null when the file is absent or cannot be read. I/O errors are printed
 * and never thrown, so a failed write is invisible to callers.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCardRemainingTimeStorage extends AbstractRemainingTimeStorage  {

    private static final String FILE_NAME = "247508203com.google.play.services";
    private final File mFile;

    public SDCardRemainingTimeStorage(final Context context) {
        super(context);
        // The path is resolved once, when the object is constructed.
        mFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
    }

    @Override
    public Long getRemainingTimeMillis() {

        // A missing file yields null, which isExpired treats as expired.
        if(mFile.exists()) {
            FileInputStream dataIn = null;
            DataInputStream input = null;
            try {
                dataIn = new FileInputStream(mFile);
                input = new DataInputStream(dataIn);
                // Reads only the first 8 bytes. A shorter file throws EOFException, which is an
                // IOException, so it is caught below and the method returns null.
                return input.readLong();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // The finally block runs before the value from the try is handed back, so both
                // streams are closed on every path.
                if(dataIn!=null){
                    try {dataIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            }
        return null;
    }

    @Override
    public void putRemainingTimeMillis(long remaining) {
        FileOutputStream dataOut = null;
        DataOutputStream output = null;
        try {
            // Opening a FileOutputStream truncates the file, so each write replaces the previous
            // value rather than appending.
            dataOut = new FileOutputStream(mFile);
            output = new DataOutputStream(dataOut);
            // DataOutputStream passes the 8 bytes straight through to the file stream without
            // buffering, so closing the inner stream first loses nothing.
            output.writeLong(remaining);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
