// Stand-in for the ftp4j FTP library, which no registry here serves: only what FtpClient uses, the work handed to commons-net.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
}
