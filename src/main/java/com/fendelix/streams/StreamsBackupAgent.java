package com.fendelix.streams;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.fendelix.streams.util.BackupUtil;

import java.io.File;
import java.io.IOException;

/**
 * Moves the app's own auto-backup file into the platform key/value backup under a single key. On
 * restore the bytes are written to a file the app reads later.
 */
public class StreamsBackupAgent extends BackupAgent
{

    // A key to uniquely identify the set of backup data
    static final String APP_DATA_KEY = "streams";
    static final int AGENT_VERSION = 1;

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        System.out.println("Mercator: creating cloud backup");
        File backupFile = new File(Settings.cachePath + "fendelix.autobackup");
        // Nothing is sent unless the file exists and reads back non-null. After sending, the file
        // is deleted, so the next pass sends nothing until a new file appears.
        if (backupFile.exists())
        {
            final byte[] content = BackupUtil.readBackupAsBytesFromFile(Settings.cachePath + "fendelix.autobackup");
            if (content != null)
            {
                data.writeEntityHeader(APP_DATA_KEY, content.length);
                data.writeEntityData(content, content.length);
                backupFile.delete();
            }
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        System.out.println("Mercator: restoring cloud backup");
        // There should be only one entity, but the safest
        // way to consume it is using a while loop
        while (data.readNextHeader())
        {
            String key = data.getKey();
            int dataSize = data.getDataSize();

            // If the key is ours, restore the data
            if (APP_DATA_KEY.equals(key))
            {
                // The entity is read in full even when empty; a zero-length entity writes no file.
                final byte[] dataBuf = new byte[dataSize];
                data.readEntityData(dataBuf, 0, dataSize);

                if (dataSize > 0)
                {
                    String backupPath = Settings.cachePath;
                    String backupFilename = backupPath + "backup.cloudrestore";

                    // write the saved streams data to disk where the application can read it
                    new File(backupPath).mkdirs();
                    BackupUtil.writeBytesToFile(dataBuf, backupFilename);
                }
            }
        }
    }

}
