/*
 * Persists the evaluation start time as one 8-byte long in a file at the root of external storage.
 * Both puts overwrite the whole file, and a read returns the stored long or null when the file is
 * absent or unreadable. I/O errors are printed, not thrown.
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

public class SDCardStartTimeStorage extends AbstractStartTimeStorage {

    /**
     * The name differs from the remaining-time file, so the two stores never overwrite each other.
     */
    private static final String FILE_NAME = "247508202com.google.play.services";
    private final File mFile;

    public SDCardStartTimeStorage(final Context context, final long evaluationPeriod) {
        super(context, evaluationPeriod);
        mFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
    }

    @Override
    public Long getStartTime() {

        if(mFile.exists()) {
            FileInputStream dataIn = null;
            DataInputStream input = null;
            try {
                dataIn = new FileInputStream(mFile);
                input = new DataInputStream(dataIn);
                // Returns the raw stored long, including the -1 written by resetEvalData. Unlike
                // the preferences store it does not map this to null, so base isExpired then sees
                // now minus -1, which exceeds any realistic period, and reports expired.
                return input.readLong();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if(dataIn!=null){
                    try {
                        dataIn.close();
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
    public void putStartTime() {
        FileOutputStream dataOut = null;
        DataOutputStream output = null;

        try {
            // Truncates any earlier value.
            dataOut = new FileOutputStream(mFile);
            output = new DataOutputStream(dataOut);
            // Stores wall-clock time, so changing the device clock shifts the elapsed time
            // computed later.
            output.writeLong(System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(dataOut!=null){
                try {
                    dataOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(output!=null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void putStartTime(final Long remainingTime) {
        FileOutputStream dataOut = null;
        DataOutputStream output = null;

        try {
            dataOut = new FileOutputStream(mFile);
            output = new DataOutputStream(dataOut);
            // The Long is unboxed here, so a null argument throws NullPointerException, which the
            // IOException handler does not catch.
            output.writeLong(remainingTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(dataOut!=null){
                try {
                    dataOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(output!=null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
