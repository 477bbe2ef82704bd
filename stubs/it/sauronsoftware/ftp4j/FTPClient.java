// Stand-in for the ftp4j FTP library, which no registry here serves: only what FtpClient uses, the work handed to commons-net.
package it.sauronsoftware.ftp4j;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An FTP connection. Charset and security are taken at connect; a refused reply throws
 * FTPException with the server's reply text.
 */
public class FTPClient {
    /** Implicit TLS: the connection is secured from its first byte. */
    public static final int SECURITY_FTPS = 1;
    /** Explicit TLS: plain connect, then AUTH TLS. */
    public static final int SECURITY_FTPES = 2;
    /** With the default of 0, names ending in .txt go as text and all others as binary. */
    public static final int TYPE_BINARY = 2;
    public static final int TYPE_TEXTUAL = 1;

    private org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private Charset charset = StandardCharsets.UTF_8;
    private int security;
    private int type;

    /**
     * Refuses a name the JVM does not know.
     */
    public void setCharset(String charset) {
        // Charset.forName throws here for an unknown name, while ftp4j's setCharset only stores
        // the name.
        this.charset = Charset.forName(charset);
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * ftp4j's connect returns the server's welcome lines; this one returns nothing.
     */
    public void connect(String host, int port) throws IOException, FTPException {
        // Android refuses network access on the UI thread; the JVM's sockets do not, so this does.
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new NetworkOnMainThreadException();
        }
        if (security != 0) {
            client = new FTPSClient(security == SECURITY_FTPS);
        }
        client.setControlEncoding(charset.name());
        client.connect(host, port);
        check(client.getReplyCode());
    }

    public void login(String username, String password) throws IOException, FTPException {
        check(client.login(username, password));
        if (client instanceof FTPSClient) {
            // The data channel is protected too.
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
    }

    public void setPassive(boolean passive) {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        check(client.changeWorkingDirectory(path));
    }

    public FTPFile[] list() throws IOException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] files = client.listFiles();
        check(client.getReplyCode());
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FTPFile(files[i]);
        }
        return result;
    }

    public void download(String remoteFileName, File localFile) throws IOException, FTPException {
        boolean done;
        applyType(remoteFileName);
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = client.retrieveFile(remoteFileName, out);
        }
        if (!done) {
            localFile.delete();
        }
        check(done);
    }

    /**
     * Stores the file in the current remote directory under its own name.
     */
    public void upload(File file) throws IOException, FTPException {
        applyType(file.getName());
        try (InputStream in = new FileInputStream(file)) {
            check(client.storeFile(file.getName(), in));
        }
    }

    public void deleteFile(String path) throws IOException, FTPException {
        check(client.deleteFile(path));
    }

    public void deleteDirectory(String path) throws IOException, FTPException {
        check(client.removeDirectory(path));
    }

    public void logout() throws IOException, FTPException {
        check(client.logout());
    }

    /**
     * With sendQuitCommand false the socket is closed without QUIT.
     */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }

    private void applyType(String fileName) throws IOException, FTPException {
        // With type 0, only a .txt name goes as text here, while ftp4j's default recognizer also
        // treats many other extensions as text.
        int effective = type != 0 ? type : fileName.toLowerCase().endsWith(".txt") ? TYPE_TEXTUAL : TYPE_BINARY;
        check(client.setFileType(effective == TYPE_BINARY
                ? org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE : org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE));
    }

    private void check(int replyCode) throws FTPException {
        check(FTPReply.isPositiveCompletion(replyCode));
    }

    private void check(boolean done) throws FTPException {
        if (!done) {
            throw new FTPException(client.getReplyString().trim());
        }
    }
}
