/*
 * Appends log lines to a UTF-8 file and passes each record on to the next writer in the chain.
 * create() wraps the writer in a BufferedLogWriter. open() must set the file before lines are
 * written; until then log() still forwards records but writes nothing. Once the file would pass 4
 * MiB it is moved to a ".bak" copy and a fresh file is started.
 */
package app.ads.core;

import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.utils.k_2;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class FileLogWriter extends BaseLogWriter {
    private File logFile;

    /**
     * Private, so instances come only from create().
     */
    private FileLogWriter() {
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static LogWriter create() {
        return new BufferedLogWriter(new FileLogWriter());
    }

    private void appendLine(String msg) {
        String newMsg;
        if (msg == null) {
            return;
        }
        File file = this.logFile;
        // If rotation is needed but fails, this line is dropped rather than growing the file past
        // the limit.
        if (file == null || !rotateIfNeeded(newMsg = msg + '\n')) {
            return;
        }
        writeToFile(newMsg);
    }

    // Moves the log to a ".bak" file once it would grow past 4 MiB.
    private boolean rotateIfNeeded(String testMsg) {
        // For example, a file of 4194300 bytes plus a 10-character line gives 4194310, which is
        // over the limit and starts a rotation.
        if (this.logFile.length() + testMsg.length() > 4194304) {
            boolean shouldRotate = true;
            File history = new File(this.logFile.getPath() + ".bak");
            // Only one backup is kept; an older ".bak" is deleted first, and if that fails nothing
            // is renamed.
            if (history.exists() && !history.delete()) {
                shouldRotate = false;
            }
            // After the rename, logFile still names the original path, so the next write creates a
            // new empty file there.
            if (!shouldRotate || !this.logFile.renameTo(history)) {
                return false;
            }
        }
        return true;
    }

    private void writeToFile(String msg) {
        OutputStreamWriter writer = null;
        BufferedOutputStream buffer = null;
        FileOutputStream fileStream = null;
        try {
            // Opens in append mode and closes again for every line, so nothing stays open between
            // calls.
            fileStream = new FileOutputStream(this.logFile, true);
            buffer = new BufferedOutputStream(fileStream);
            writer = new OutputStreamWriter(buffer, "UTF-8");
            writer.write(msg);
            writer.flush();
        } catch (IOException e) {
        } finally {
            // Closing the writer also closes the streams beneath it; the later calls are there in
            // case the writer was never made.
            closeQuietly(writer);
            closeQuietly(buffer);
            closeQuietly(fileStream);
        }
    }

    @Override // app.ads.core.BaseLogWriter, app.ads.core.LogWriter
    public void log(LogRecord record, int priority, String log) {
        if (record == null) {
            return;
        }
        String line = record.getHeader() + record.getMessage();
        appendLine(line);
        // The record is forwarded even when no file is open or the line was dropped.
        LogWriter logWriter = this.next;
        if (logWriter != null) {
            logWriter.log(record, priority, log);
        }
    }

    @Override // app.ads.core.BaseLogWriter, app.ads.core.LogWriter
    public LogWriter open(String tag, String dir) {
        // Runs only once per writer and needs both strings non-empty: tag is the root folder and
        // dir the file name, so open("/data/x", "app") gives /data/x/Log/app.log.
        if (!(dir == null || dir.isEmpty()) && this.logFile == null && !TextUtils.isEmpty(tag)) {
            File parent = new File(tag, "Log");
            // When the folder does not yet exist, the check is left to k_2.H.
            if (parent.isDirectory() || k_2.H(parent)) {
                File file = new File(parent, dir + ".log");
                this.logFile = file;
                file.setReadable(true);
                this.logFile.setWritable(true);
                // The second argument false makes this apply to all users, not only the owner.
                this.logFile.setExecutable(false, false);
            }
        }
        return this;
    }
}
