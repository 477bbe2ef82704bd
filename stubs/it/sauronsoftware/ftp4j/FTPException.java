// Stand-in for the ftp4j FTP library, which no registry here serves: only what FtpClient uses, the work handed to commons-net.
package it.sauronsoftware.ftp4j;

/**
 * A reply that the server refused; the message is the server's reply text.
 */
public class FTPException extends Exception {
    /**
     * Holds only the message; ftp4j's FTPException also carries the reply code.
     */
    public FTPException(String message) {
        super(message);
    }
}
