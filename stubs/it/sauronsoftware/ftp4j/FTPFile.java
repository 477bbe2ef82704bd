// Stand-in for the ftp4j FTP library, which no registry here serves: only what FtpClient uses, the work handed to commons-net.
package it.sauronsoftware.ftp4j;

import java.util.Calendar;
import java.util.Date;

/**
 * One entry of a remote listing.
 */
public class FTPFile {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    /** A link is neither a file nor a directory. */
    private static final int TYPE_LINK = 2;

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public int getType() {
        if (file.isSymbolicLink()) {
            return TYPE_LINK;
        }
        return file.isDirectory() ? TYPE_DIRECTORY : TYPE_FILE;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        return file.getSize();
    }

    public Date getModifiedDate() {
        Calendar timestamp = file.getTimestamp();
        return timestamp == null ? null : timestamp.getTime();
    }
}
