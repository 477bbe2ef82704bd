/*
 * Moves files between device storage and an FTP, FTPS or FTPES server using the ftp4j library, as
 * a non-visible App Inventor component. Each operation builds a fresh FTPClient, configures and
 * connects it through login, does its work, then closes it through logout, so no connection is
 * kept between calls. Download and Upload run in the background and report through AfterDownload
 * and AfterUpload, which are posted back to the UI thread. DeleteFile, DeleteDirectory and the two
 * list functions block the caller until a worker thread finishes. Connection properties are read
 * in login, so a change applies from the next operation.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.os.Environment;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@UsesLibraries(libraries = "ftp4j.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET,"
        + "android.permission.WRITE_EXTERNAL_STORAGE,"
        + "android.permission.READ_EXTERNAL_STORAGE")
@SimpleObject
@DesignerComponent(version = 1,
        description = "Ftp客户端",
        category = ComponentCategory.EXPERIMENTAL,
        nonVisible = true,
        iconName = "images/ftpclient.png")
public class FtpClient extends AndroidNonvisibleComponent implements Component {

    /**
     * Set when the form is a ReplForm; completeFileName then maps "//" asset paths to the
     * AppInventor/assets folder on external storage instead of leaving them bare.
     */
    private boolean isRepl = false;
    /**
     * Only "FTPS" and "FTPES" change ftp4j's security mode in login; "FTP" or any other string
     * leaves the default plain connection.
     */
    private String type = "FTP";
    private String host = "127.0.0.1";
    private int port = 21;
    /**
     * "AUTO", null or empty leaves ftp4j's charset untouched; any other value is passed to
     * setCharset at login.
     */
    private String charset = "AUTO";
    private String username = "anonymous";
    private String password = "";
    /**
     * Read only by Upload; Download never calls setType, so it uses ftp4j's default transfer type.
     */
    private boolean transferInBinary = true;
    /**
     * Used to post the AfterDownload and AfterUpload events back to the UI thread from the
     * background runnables.
     */
    private Activity activity;

    public FtpClient(ComponentContainer container) {
        super(container.$form());
        if (form instanceof ReplForm) {
            isRepl = true;
        }
        activity = container.$context();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // properties
    // ///////////////////////////////////////////////////////////////////////////////////////

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "是否使用二进制模式上传文件")
    public boolean TransferInBinary() {
        return transferInBinary;
    }

    @SimpleProperty
    @DesignerProperty(defaultValue = "True",
            editorType = "boolean")
    public void TransferInBinary(boolean transferInBinary) {
        this.transferInBinary = transferInBinary;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "服务器地址")
    public String Host() {
        return host;
    }

    @SimpleProperty
    @DesignerProperty(defaultValue = "127.0.0.1",
            editorType = "string")
    public void Host(String host) {
        this.host = host;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "服务器端口")
    public int Port() {
        return port;
    }

    @SimpleProperty
    @DesignerProperty(defaultValue = "21",
            editorType = "integer")
    public void Port(int port) {
        this.port = port;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "FTP类型")
    public String Type() {
        return type;
    }

    @DesignerProperty(defaultValue = "FTP",
            editorType = "[\"FTP\",\"FTPS\",\"FTPES\"]")
    @SimpleProperty
    public void Type(String type) {
        this.type = type;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "服务器字符集")
    public String Charset() {
        return charset;
    }

    @SimpleProperty
    @DesignerProperty(defaultValue = "AUTO",
            editorType = "[\"AUTO\",\"GBK\",\"UTF-8\"]")
    public void Charset(String charset) {
        this.charset = charset;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "用户名")
    public String Username() {
        return username;
    }

    @SimpleProperty
    @DesignerProperty(editorType = "string")
    public void Username(String username) {
        this.username = username;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "密码")
    public String Password() {
        return password;
    }

    @SimpleProperty
    @DesignerProperty(editorType = "string")
    public void Password(String password) {
        this.password = password;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // functions
    // ///////////////////////////////////////////////////////////////////////////////////////

    @SimpleFunction(description = "从远处服务器下载一个或多个文件到本地目录，可以使用file:///指定完整路径。如需下载全部文件，则远程文件名留空")
    public void Download(final String localDirectoryName, final String remoteDirectoryName, final String remoteFileName) {
        // A "//" prefix names an asset, and assets cannot be written, so the call is rejected here
        // with a message string before any thread or connection is started.
        if (localDirectoryName.startsWith("//")) {
            AfterDownload(false, "不能下载文件到 assets");
        } else {
            // The local directory is resolved and created, with any missing parents, on the
            // calling thread before the background work begins.
            final String completeDirName = completeFileName(localDirectoryName);
            File dir = new File(completeDirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            AsynchUtil.runAsynchronously(new Runnable() {
                @Override
                public void run() {
                    final FTPClient ftp = new FTPClient();
                    try {
                        // When login returns false it has already reported through
                        // form.ErrorOccurred, and no AfterDownload event fires.
                        if (login(ftp)) {
                            ftp.changeDirectory(remoteDirectoryName);
                            final List<String> fileNames = new ArrayList<String>();
                            // An empty remote name means every regular file in the remote
                            // directory; directories and other entry types are skipped.
                            if (remoteFileName.length() == 0) {
                                FTPFile[] ftpFiles = ftp.list();
                                if (null != ftpFiles && ftpFiles.length > 0) {
                                    for (FTPFile file : ftpFiles) {
                                        if (file.getType() == FTPFile.TYPE_FILE) {
                                            // If any single download throws, the loop stops, files
                                            // already fetched stay on disk, and the catch reports
                                            // failure with the exception message.
                                            fileNames.add(downloadFile(ftp,completeDirName, file.getName()));
                                        }
                                    }
                                }
                            } else {
                                fileNames.add(downloadFile(ftp,completeDirName, remoteFileName));
                            }
                            logout(ftp);
                            // On success the response is the list of local paths, one per
                            // downloaded file, in listing order.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AfterDownload(true, fileNames);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // logout swallows its own errors, so it can be called here whatever state
                        // the connection reached.
                        logout(ftp);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AfterDownload(false, e.getMessage());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Joins the directory and remote name, then refuses any name whose canonical path leaves the
     * directory. Example: directory /sdcard/dl and name "../x" resolve to /sdcard/x, which lacks
     * the prefix "/sdcard/dl/", so an IOException is thrown before any transfer. The trailing
     * separator on the prefix stops a sibling such as /sdcard/dl2/x from passing. The returned
     * path is the joined, non-canonical one.
     */
    private String downloadFile(FTPClient ftp, String completeDirName, String fileName) throws IOException, FTPException, FTPAbortedException, FTPDataTransferException, FTPIllegalReplyException {
        String targetfile = completeDirName + File.separator + fileName;
        File target = new File(targetfile);
        String base = new File(completeDirName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("无效的文件名：" + fileName);
        }
        ftp.download(fileName, target);
        return targetfile;
    }

    @SimpleEvent(description = "文件下载完成后触发事件")
    public void AfterDownload(boolean successful, Object response) {
        EventDispatcher.dispatchEvent(this, "AfterDownload", successful, response);
    }

    @SimpleFunction(description = "上传文件到远程服务器，文件名以 / 开始表示从 SD card读取文件。例如：/myFile.txt 将上传 /mnt/sdcard/myFile.txt 到服务器。")
    public void Upload(final String localFileName, final String remoteDirectoryName) {
        // Assets are read from the app package, not from a file path, so "//" names are rejected
        // before any connection is made.
        if (localFileName.startsWith("//")) {
            AfterUpload(false, "不能从 assets 上传文件");
        } else {
            AsynchUtil.runAsynchronously(new Runnable() {
                @Override
                public void run() {
                    final FTPClient ftp = new FTPClient();
                    try {
                        if (login(ftp)) {
                            // The transfer type must be set after login and before upload to take
                            // effect for this transfer.
                            if (transferInBinary) {
                                ftp.setType(FTPClient.TYPE_BINARY);
                            } else {
                                ftp.setType(FTPClient.TYPE_TEXTUAL);
                            }
                            ftp.changeDirectory(remoteDirectoryName);
                            // ftp4j stores the file under its local name in the current remote
                            // directory, so the remote name cannot be chosen.
                            String completeFileName = completeFileName(localFileName);
                            ftp.upload(new File(completeFileName));
                            logout(ftp);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AfterUpload(true, "上传成功");
                                }
                            });
                        }
                    } catch (final Exception e) {
                        logout(ftp);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AfterUpload(false, e.getMessage());
                            }
                        });
                    }
                }
            });
        }
    }

    @SimpleEvent(description = "文件上传完成后触发事件")
    public void AfterUpload(boolean successful, Object response) {
        EventDispatcher.dispatchEvent(this, "AfterUpload", successful, response);
    }

    @SimpleFunction(description = "删除远程文件")
    public void DeleteFile(final String remoteFileName) {
        // The caller waits until the deletion ends; failure shows only as an ErrorOccurred with
        // code -1, and nothing is returned to the blocks.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                FTPClient ftp = new FTPClient();
                if (login(ftp)) {
                    try {
                        ftp.deleteFile(remoteFileName);
                    } catch (Exception exception) {
                        form.ErrorOccurred(FtpClient.this, "list", -1, "删除文件失败");
                    }
                    logout(ftp);
                }
            }
        });
    }

    @SimpleFunction(description = "删除远程目录")
    public void DeleteDirectory(final String remoteDirectoryName) {
        runAndWait(new Runnable() {
            @Override
            public void run() {
                FTPClient ftp = new FTPClient();
                if (login(ftp)) {
                    try {
                        ftp.deleteDirectory(remoteDirectoryName);
                    } catch (Exception exception) {
                        form.ErrorOccurred(FtpClient.this, "list", -1, "删除目录失败");
                    }
                    logout(ftp);
                }
            }
        });
    }

    @SimpleFunction(description = "获取远程目录的文件列表")
    public YailList listFiles(String remoteDirectoryName) {
        // Each element is a three-item list of name, size and modification date, for regular files
        // only.
        return list(remoteDirectoryName,false);
    }

    @SimpleFunction(description = "获取远程目录的目录列表")
    public YailList listDirectories(String remoteDirectoryName) {
        return list(remoteDirectoryName,true);
    }

    /**
     * Entries are added on the worker thread to a list created here; runAndWait joins that thread,
     * so its additions are visible when the list is wrapped. On login failure the result is empty,
     * and if the listing fails, it is empty or partial.
     */
    private YailList list(final String remoteDirectoryName, final boolean dir){
        final ArrayList<YailList> list = new ArrayList<YailList>();
        runAndWait(new Runnable() {
            @Override
            public void run() {
                FTPClient ftp = new FTPClient();
                if (login(ftp)) {
                    try {
                        ftp.changeDirectory(remoteDirectoryName);
                        FTPFile[] ftpFiles = ftp.list();
                        if (null != ftpFiles && ftpFiles.length > 0) {
                            for (FTPFile file : ftpFiles) {
                                // With dir false only TYPE_FILE entries pass, with dir true only
                                // TYPE_DIRECTORY entries, so other entry types never appear in
                                // either list.
                                if ((!dir && file.getType() == FTPFile.TYPE_FILE) ||
                                        (dir && FTPFile.TYPE_DIRECTORY == file.getType())) {
                                    list.add(YailList.makeList(new Object[]{file.getName(), file.getSize(), file.getModifiedDate()}));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        form.ErrorOccurred(FtpClient.this, "list", -1, "获取列表失败");
                    }
                    logout(ftp);
                }
            }
        });
        return YailList.makeList(list);
    }

    /**
     * Android forbids network access on the UI thread, where blocks run, so the task runs on a
     * worker thread while the caller waits for it. ErrorOccurred then fires after the call returns.
     */
    private void runAndWait(Runnable task) {
        Thread worker = new Thread(task);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller; in that case this method returns
            // without the worker having finished.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Steps run in a fixed order: charset, security mode, connect, login, then passive mode.
     * Returns true only after all of them succeed; every failure is reported through
     * form.ErrorOccurred and yields false.
     */
    private boolean login(FTPClient ftp) {
        try {
            if (!"AUTO".equals(charset) && charset != null && charset.length() > 0) {
                // A charset failure is reported but does not stop the connection attempt.
                try {
                    ftp.setCharset(charset);
                } catch (Exception e) {
                    form.ErrorOccurred(this, "login", -1, "登录失败：设置服务器字符集失败");
                }
            }
            if ("FTPS".equals(type)) {
                ftp.setSecurity(FTPClient.SECURITY_FTPS);
            } else if ("FTPES".equals(type)){
                ftp.setSecurity(FTPClient.SECURITY_FTPES);
            }
            // Connect errors, such as an unreachable host or a refused port, fall to the outer
            // catch, whose message includes the exception text.
            ftp.connect(host, port);
            try {
                ftp.login(username, password);
                // Passive mode makes the client open each data connection to the server, which is
                // set before any listing or transfer.
                ftp.setPassive(true);
                return true;
            }catch (Exception exception) {
                // A rejected login closes the connection here, so callers receiving false have
                // nothing to clean up.
                logout(ftp);
                form.ErrorOccurred(this, "login", -1, "登录失败：用户名或密码不正确");
            }
        } catch (Exception exception) {
            form.ErrorOccurred(this, "login", -1, "登录失败：" + exception.getMessage());
        }
        return false;
    }

    /**
     * Sends QUIT, then drops the socket with disconnect(false) without sending QUIT again. Each
     * step swallows its own exception so the second still runs when the first fails, and the
     * method is usable on a client that never connected.
     */
    private void logout(FTPClient ftp) {
        try {
            ftp.logout();
        } catch (Exception ex) {
        }
        try {
            ftp.disconnect(false);
        } catch (Exception ex) {
        }
    }

    private String completeFileName(String fileName) {
        File sd = Environment.getExternalStorageDirectory();
        String completeFileName = fileName;
        if (fileName.startsWith("file:///")) {
            // Dropping seven characters keeps the third slash, so the result stays an absolute
            // path.
            completeFileName = fileName.substring(7);
        } else if (fileName.startsWith("//")) {
            completeFileName = fileName.substring(2);
            if (isRepl) {
                completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + completeFileName;
            }
        } else if (fileName.startsWith("/")) {
            // A path already under external storage is kept as is, so the prefix is not doubled;
            // the test compares text, not canonical paths.
            if (!fileName.startsWith(sd.toString())) {
                completeFileName = sd + fileName;
            }
        } else {
            completeFileName = sd + File.separator + fileName;
        }
        return completeFileName;
    }
}
