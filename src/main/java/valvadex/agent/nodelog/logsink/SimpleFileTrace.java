package valvadex.agent.nodelog.logsink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ExceptionUtil;
import valvadex.lang.H1;
import valvadex.util.DateUtil;

/**
 * SimpleFileTrace class reads log data from a file and processes it from the saved position on. It
 * includes methods to get the current file position, file key, update rotated trace, and get more
 * data from the file.
 */
public class SimpleFileTrace {

    private String logpath;
    private long filepos = -1;
    private Object fileKey;

    // Pattern for parsing containerd log format
    private static final Pattern LOG_PATTERN_CONTAINERD =
        Pattern.compile("^(?<time>[^ ]+) (?<stream>stdout|stderr) (?<logtag>[^ ]*) (?<log>.*)$");
    /**
     * Captured once at class load; files created after this are read from the start, older ones
     * from their end.
     */
    private static final long classLoaded = DateUtil.systime();

    public SimpleFileTrace(String logpath) {
        this.logpath = logpath;
        // A new file starts at offset 0 so none of its lines are lost; an existing one starts at
        // its current length, skipping earlier content.
        this.filepos = isNewFile() ? 0 : getFilePos();
        this.fileKey = getFileKey();
    }

    private boolean isNewFile() {
        //check if new log file
        try {
            File f = new File(logpath);
            long createTime = getCreateTime(f);
            return createTime > classLoaded;
        } catch (IOException e) {
            ExceptionUtil.ignore(e);
        }
        // If the creation time cannot be read, the file counts as existing and reading starts at
        // its end.
        return false;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("SimpleFileTrace ").append(logpath).append(" filepos:")
            .append(Long.toString(filepos)).toString();
    }

    public long getCurrentFilePos() {
        return filepos;
    }

    /**
     * Returns the current file length.
     *
     * @return the current file length, or 0 if the file does not exist
     */
    long getFilePos() {
        File f = new File(logpath);
        if (f.exists() && f.isFile()) {
            return f.length();
        }
        return 0;
    }

    public Object getCurrentFileKey() {
        return fileKey;
    }

    /**
     * Returns the file key.
     *
     * @return the file key
     */
    public Object getFileKey() {
        File f = new File(logpath);
        BasicFileAttributes attr;
        try {
            attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            if (Configure.getInstance().debug)
                Logger.println("Error//", "getFileKey:" + e.toString());
            ExceptionUtil.ignore(e);
            return null;
        }
        // Null if the file system provides no key; also null above when attributes cannot be read.
        return attr.fileKey();
    }

    /**
     * Update rotated trace.
     */
    public void updateRotatedTrace() {
        // After rotation, reading resumes at the new file's current length, not at 0.
        this.filepos = getFilePos();
        this.fileKey = getFileKey();
    }

    /**
     * Get the creation time of the file
     *
     * @param f The file
     * @return The creation time
     */
    private long getCreateTime(File f) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        FileTime fileTime = attr.creationTime();
        return fileTime.toMillis();
    }

    public void setFileKey(Object fileKey) {
        this.fileKey = fileKey;
    }

    public LineLog parseContainerdPatternedLog(LineLog lineLog) {
        // Containerd lines look like "<time> <stdout|stderr> <logtag> <message>". On a match the
        // first three become tags and content keeps only the message; other lines pass through
        // unchanged.
        Matcher matcher = LOG_PATTERN_CONTAINERD.matcher(lineLog.content);
        if (matcher.find()) {
            lineLog.setTag("time", matcher.group("time"));
            lineLog.setTag("stream", matcher.group("stream"));
            lineLog.setTag("logtag", matcher.group("logtag"));
            lineLog.content = matcher.group("log");
            return lineLog;
        }
        return lineLog;
    }

    /**
     * Retrieves more data from the file and processes it.
     *
     * @param handler The handler to process the data
     */
    public void getMore(H1<LineLog> handler) {
        File f = new File(logpath);
        // A file no longer than the saved position, including one truncated below it, is not read.
        if (f.isFile() && f.exists() && f.length() > this.filepos) {
            if (Configure.getInstance().debug) {
                Logger.println("getMoreTest-Send",
                    "f.length()=" + f.length() + "// this.filepos=" + this.filepos);

            }
            FileInputStream fis = null;
            long offset = this.filepos;
            try {
                fis = new FileInputStream(logpath);
                // Resumes from the saved offset; bytes before it were handled on an earlier call.
                fis.skip(this.filepos);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(isr);
                String originLine;
                while ((originLine = reader.readLine()) != null) {
                    // Offsets count bytes and the newline. A last line with no newline after it
                    // is still being written, so it is left for the next call.
                    int bytes = originLine.getBytes(StandardCharsets.UTF_8).length;
                    if (offset + bytes >= fis.getChannel().position()) {
                        break;
                    }
                    LineLog lineLog = new LineLog();
                    lineLog.content = originLine;
                    lineLog.line = offset;
                    // A failure in parsing or in the handler drops only this line, and the loop
                    // goes on with the next.
                    try {
                        if (Configure.getInstance().log_parser_containerd_std_enabled) {
                            lineLog = parseContainerdPatternedLog(lineLog);
                        }
                        handler.process(lineLog);
                    } catch (Exception e) {
                        // Ignore
                        ExceptionUtil.ignore(e);
                    }
                    offset = offset + bytes + 1;
                }
                if (originLine == null) {
                    // Every byte read so far ended a line.
                    offset = fis.getChannel().position();
                }
            } catch (FileNotFoundException e) {
                ExceptionUtil.ignore(e);
            } catch (IOException e) {
                ExceptionUtil.ignore(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        ExceptionUtil.ignore(e);
                    }
                }
                // Runs even on error. The next call starts after the last line read here, so lines
                // that failed are not retried.
                this.filepos = offset;
            }
        } else if (Configure.getInstance().debug) {
            Logger.println("getMoreTest-noSend",
                "f.length()=" + f.length() + "// this.filepos=" + this.filepos);

        }
    }

    public String getLogFile() {
        return this.logpath;
    }
}
