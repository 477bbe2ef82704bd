/*
 * Tests FtpClient against an Apache FtpServer running in the same JVM on a free local port. Each
 * test gets a fresh temporary home holding an empty folder dir and the file a.bin. Each test
 * drives the component as an app would and checks its return values, the files that land locally
 * or on the server, and the events the shared Screen collects. Errors arrive as ErrorOccurred
 * events whose argument at index 3 is the message, after component, function name and error
 * number. setUp must start the server before setting the port, and startServer replaces any
 * running server, so the TLS test calls it again and points Port at the new one.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {
    /**
     * CR LF and a NUL byte, so any line-end conversion or truncation shows up as a byte
     * difference.
     */
    private static final byte[] DATA = "a\r\nb\0".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private FtpServer server;
    private FtpClientExample.Screen screen;
    private FtpClient ftp;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        new File(home, "dir").mkdir();
        Files.write(new File(home, "a.bin").toPath(), DATA);
        screen = Robolectric.buildActivity(FtpClientExample.Screen.class).setup().get();
        ftp = new FtpClient(screen);
        // startServer(null) serves plain FTP; the credentials match the single user it registers.
        ftp.Port(startServer(null));
        ftp.Username("user");
        ftp.Password("pass");
    }

    @After
    public void tearDown() {
        // Stops the server that startServer started last; any earlier one was already stopped
        // there.
        server.stop();
    }

    /**
     * Serves home on a free port to two logins at a time; with implicitTls set, over TLS only, with
     * the data channel protected.
     */
    private int startServer(Boolean implicitTls) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS pick a free port, which is read back from the started listener at the
        // end.
        listener.setPort(0);
        if (implicitTls != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(new File(getClass().getResource("/ftpserver.jks").toURI()));
            ssl.setKeystorePassword("password");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // false gives explicit TLS, begun by AUTH on a plain connection, which is what Type
            // FTPES uses in listsOverTls; true gives TLS from the first byte, used with FTPS.
            listener.setImplicitSsl(implicitTls);
            factory.setFtplets(new HashMap<>(Collections.singletonMap("tls", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                    // Any command on an unsecured session, and a LIST whose data connection is
                    // unprotected, ends the session, so listsOverTls passes only if the client
                    // secures both channels; AUTH is let through because explicit TLS begins with
                    // it.
                    boolean secure = session.isSecure() && (!request.getCommand().equals("LIST")
                            || session.getDataConnection().isSecure());
                    return secure || request.getCommand().equals("AUTH") ? FtpletResult.DEFAULT : FtpletResult.DISCONNECT;
                }
            })));
        }
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        // More than two concurrent logged-in sessions are refused.
        connections.setMaxLogins(2);
        factory.setConnectionConfig(connections.createConnectionConfig());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getPath());
        // Write permission lets the upload and delete tests change the home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        // Stopping the previous server first leaves tearDown only one server to stop.
        if (server != null) {
            server.stop();
        }
        server = factory.createServer();
        server.start();
        // Reads the bound port, since 0 was requested.
        return factory.getListener("default").getPort();
    }

    /**
     * Wraps values in a list so event payloads compare by equals; two Object arrays compare by
     * identity.
     */
    private static List<?> event(Object... args) {
        return Arrays.asList(args);
    }

    @Test
    public void loginFailureIsReported() throws Exception {
        ftp.Password("wrong");
        // A failed login gives an empty list rather than an exception, and the reason comes as an
        // event.
        assertTrue(ftp.listFiles("/").isEmpty());
        assertEquals("登录失败：用户名或密码不正确", screen.awaitEvent()[3]);
        // With the server stopped the connection itself fails, so only the shared message prefix
        // is fixed.
        server.stop();
        assertTrue(ftp.listFiles("/").isEmpty());
        assertTrue(((String) screen.awaitEvent()[3]).startsWith("登录失败："));
    }

    @Test
    public void listsOverTls() throws Exception {
        ftp.Type("FTPES");
        ftp.Port(startServer(false));
        assertEquals("a.bin", ((List<?>) ftp.listFiles("/").get(0)).get(0));
        ftp.Type("FTPS");
        ftp.Port(startServer(true));
        assertEquals("a.bin", ((List<?>) ftp.listFiles("/").get(0)).get(0));
        // Runs any ErrorOccurred still posted; an empty queue shows that neither listing reported
        // an error.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.events.isEmpty());
    }

    @Test
    public void charsetCarriesNonAsciiNames() throws Exception {
        // The non-ASCII name survives only if the control connection uses UTF-8 both ways.
        Files.write(new File(home, "中文.bin").toPath(), DATA);
        File local = tmp.newFolder("dl");
        ftp.Charset("UTF-8");
        ftp.Download("file://" + local, "/", "中文.bin");
        assertEquals(event(true, Collections.singletonList(local + "/中文.bin")), event(screen.awaitEvent()));
        // An unknown name is reported as an error, yet the listing still goes through and returns
        // both files.
        ftp.Charset("NO-SUCH-CHARSET");
        assertEquals(2, ftp.listFiles("/").size());
        assertEquals("登录失败：设置服务器字符集失败", screen.awaitEvent()[3]);
    }

    @Test
    public void listFilesGivesPlainFiles() {
        List<?> files = ftp.listFiles("/");
        assertEquals(1, files.size());
        List<?> entry = (List<?>) files.get(0);
        // Each entry is a list of name, size as a long and modified date; the folder dir is left
        // out, so there is one entry.
        assertEquals(event("a.bin", (long) DATA.length), entry.subList(0, 2));
        assertTrue(entry.get(2) instanceof Date);
    }

    @Test
    public void listDirectoriesGivesFolders() {
        // Only folders are listed, so a.bin is left out.
        List<?> folders = ftp.listDirectories("/");
        assertEquals(1, folders.size());
        assertEquals("dir", ((List<?>) folders.get(0)).get(0));
    }

    @Test
    public void downloadsOneFileOrEveryPlainFile() throws Exception {
        File local = tmp.newFolder("dl");
        ftp.Download("file://" + local, "/", "a.bin");
        assertEquals(event(true, Collections.singletonList(local + "/a.bin")), event(screen.awaitEvent()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(local, "a.bin").toPath()));
        Files.write(new File(home, "b.bin").toPath(), DATA);
        File all = tmp.newFolder("all");
        // An empty remote name fetches every plain file in the remote folder; the set check shows
        // that dir is not copied.
        ftp.Download("file://" + all, "/", "");
        assertEquals(true, screen.awaitEvent()[0]);
        assertEquals(new HashSet<>(event("a.bin", "b.bin")), new HashSet<>(event((Object[]) all.list())));
    }

    @Test
    public void uploadsInBinaryOrText() throws Exception {
        File up = tmp.newFile("up.txt");
        Files.write(up.toPath(), "a\r\nb".getBytes());
        // Binary is the default, so CR LF arrives unchanged; this success event carries a message
        // string instead of a path list.
        ftp.Upload("file://" + up, "/dir");
        assertEquals(event(true, "上传成功"), event(screen.awaitEvent()));
        assertEquals("a\r\nb", Files.readString(new File(home, "dir/up.txt").toPath()));
        // In text mode the server stores line ends in its own platform form, hence
        // System.lineSeparator in the expectation.
        ftp.TransferInBinary(false);
        ftp.Upload("file://" + up, "/");
        screen.awaitEvent();
        assertEquals("a" + System.lineSeparator() + "b", Files.readString(new File(home, "up.txt").toPath()));
    }

    @Test
    public void deletesFile() throws Exception {
        // A successful delete raises no event; the second delete, on a file already gone, reports
        // an error.
        ftp.DeleteFile("/a.bin");
        assertFalse(new File(home, "a.bin").exists());
        ftp.DeleteFile("/a.bin");
        assertEquals("删除文件失败", screen.awaitEvent()[3]);
        assertTrue(ftp.listFiles("/").isEmpty());
        // Flushes anything still posted; no event may remain after the one awaited.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.events.isEmpty());
    }

    @Test
    public void deletesDirectory() throws Exception {
        ftp.DeleteDirectory("/dir");
        assertFalse(new File(home, "dir").exists());
        // Removing a folder that is already gone reports its own error.
        ftp.DeleteDirectory("/dir");
        assertEquals("删除目录失败", screen.awaitEvent()[3]);
        assertTrue(ftp.listDirectories("/").isEmpty());
        ShadowLooper.idleMainLooper();
        assertTrue(screen.events.isEmpty());
    }

    @Test
    public void localNamesLandWhereTheySay() throws Exception {
        // A name without a scheme resolves under external storage: a leading slash and a relative
        // name both land beneath it, and a path already under it is kept as it is.
        String sd = Environment.getExternalStorageDirectory().getPath();
        for (String name : Arrays.asList("/slash", "relative", sd + "/kept")) {
            ftp.Download(name, "/", "a.bin");
            assertEquals(true, screen.awaitEvent()[0]);
        }
        for (String name : Arrays.asList("slash", "relative", "kept")) {
            assertTrue(new File(sd, name + "/a.bin").exists());
        }
    }

    @Test
    public void refusedNamesFailTheTransfer() throws Exception {
        File local = tmp.newFolder("dl");
        Files.write(new File(home, "x").toPath(), DATA);
        // A "//" name points at the app's assets, which are refused as a download target.
        ftp.Download("//assets", "/", "a.bin");
        assertEquals(event(false, "不能下载文件到 assets"), event(screen.awaitEvent()));
        // A remote name containing ../ is refused before any transfer, so nothing is written
        // outside the local folder.
        ftp.Download("file://" + local, "/dir", "../x");
        assertEquals(event(false, "无效的文件名：../x"), event(screen.awaitEvent()));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        // A missing remote file fails too; only the false flag is checked.
        ftp.Download("file://" + local, "/", "missing.bin");
        assertEquals(false, screen.awaitEvent()[0]);
        // Uploading from assets is refused as well.
        ftp.Upload("//a.bin", "/");
        assertEquals(event(false, "不能从 assets 上传文件"), event(screen.awaitEvent()));
        // Both a.bin and x remain on the server, so none of the refused calls changed it.
        assertEquals(2, ftp.listFiles("/").size());
    }
}
