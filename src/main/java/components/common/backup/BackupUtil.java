/*
 * Builds timestamped zip archives in a local directory, copies them to a backup target picked by
 * the protocol in a BackupTargetConfig, and prunes older copies on that target. buildArchive and
 * addArchive add names to the shared archives list, and uploadArchives sends it to the upload
 * method for the configured protocol, which walks that list. cleanArchives sends the target to a
 * prune method, which groups remote files by archive base name and deletes the oldest ones beyond
 * backupsToKeep. The SFTP paths create a JSch instance on first use and share it. Archives must be
 * built or added before upload, and cleanArchiveSources runs after upload because it deletes the
 * local files that upload reads.
 */
package components.common.backup;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class BackupUtil
{

    /**
     * Local directory where archives are written and read; every path is built as archivePath +
     * "/" + name.
     */
    private String                 archivePath;
    /**
     * Holds bare file names relative to archivePath, not full paths; duplicates are neither
     * checked nor removed.
     */
    private List<String>           archives = new ArrayList<String>();
    private BackupTargetConfig     targetConfig;
    /**
     * Created lazily by createJSch on the first SFTP call and then reused by later uploads and
     * cleans.
     */
    private JSch                   jsch     = null;
    // buildArchive puts the date right behind an archive's name
    private static final String    ARCHIVE_SUFFIX = "[0-9].*";


    /**
     * Only stores the two values; no file or network work happens until a build, upload or clean
     * method is called.
     */
    public BackupUtil(BackupTargetConfig targetConfig, String archivePath)
    {
        super();
        this.archivePath = archivePath;
        this.targetConfig = targetConfig;
    }


    /**
     * The protocol is upper-cased, so the match ignores case; an unknown protocol falls to default
     * and does nothing, while a null protocol throws NullPointerException at toUpperCase.
     */
    public void uploadArchives() throws Exception
    {
        String uncProtocol = targetConfig.getUncProtocol();
        String targetPath = targetConfig.getUNCPath();

        switch (uncProtocol.toUpperCase())
        {
            case "FILE" :
                // FILE with an empty host copies within the local file system; with a host it goes
                // to uploadCIFS, which always throws.
                if (StringUtils.isNullOrEmpty(targetConfig.getUncHost()))
                {
                    uploadFILE(targetPath);
                }
                else
                {
                    uploadCIFS(targetPath, targetConfig.getUncHost(), targetConfig.getBackupLogin(),
                               targetConfig.getBackupPassword());
                }
                break;

            case "FTP" :
                // FTP with the SSH flag set takes the same path as the SFTP case.
                if (targetConfig.isSSH())
                    uploadSFTP(targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(),
                               targetConfig.getBackupPassword());
                else
                    uploadFTP(targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(),
                              targetConfig.getBackupPassword());
                break;

            case "SFTP" :
                uploadSFTP(targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(),
                           targetConfig.getBackupPassword());
                break;

            case "HTTP" :
                uploadHTTP(targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(),
                           targetConfig.getBackupPassword());
                break;

            case "HTTPS" :
                uploadHTTPS(targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(),
                            targetConfig.getBackupPassword());
                break;

            default :
                break;
        }
    }


    /**
     * Deletes only files named in archives; missing ones are skipped, the delete result is
     * ignored, and the list itself is kept.
     */
    public void cleanArchiveSources() throws Exception
    {
        for (String archive : archives)
        {
            File f = new File(archivePath + "/" + archive);
            if (f.exists())
                f.delete();
        }
    }


    /**
     * archiveNames are the base names given to buildArchive, without the date and extension; there
     * is no HTTP or HTTPS case, so those targets prune nothing.
     */
    public void cleanArchives(List<String> archiveNames) throws Exception
    {
        String uncProtocol = targetConfig.getUncProtocol();
        String targetPath = targetConfig.getUNCPath();

        switch (uncProtocol.toUpperCase())
        {
            case "FILE" :
                if (StringUtils.isNullOrEmpty(targetConfig.getUncHost()))
                {
                    cleanFILE(archiveNames, targetPath);
                }
                else
                {
                    cleanCIFS(archiveNames, targetPath, targetConfig.getUncHost(), targetConfig.getBackupLogin(),
                              targetConfig.getBackupPassword());
                }
                break;

            case "FTP" :
                if (targetConfig.isSSH())
                    cleanSFTP(archiveNames, targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(),
                              targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
                else
                    cleanFTP(archiveNames, targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(),
                             targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
                break;

            case "SFTP" :
                cleanSFTP(archiveNames, targetPath, targetConfig.getUncHost(), targetConfig.getUncPort(),
                          targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
                break;

            default :
                break;
        }
    }


    /**
     * A port of -1 and an empty login or password each leave the client's own default in place; if
     * connect throws, the try block is never entered.
     */
    public void uploadFTP(String target, String host, int port, String login, String password) throws Exception
    {
        FileTransferClient ftp = null;

        ftp = new FileTransferClient();
        ftp.setRemoteHost(host);
        if (!StringUtils.isNullOrEmpty(login))
            ftp.setUserName(login);
        if (!StringUtils.isNullOrEmpty(password))
            ftp.setPassword(password);
        if (port != -1)
            ftp.setRemotePort(port);
        ftp.connect();

        try
        {
            for (String archive : archives)
            {
                // Each archive keeps its local name on the remote side, below the target
                // directory.
                ftp.uploadFile(archivePath + "/" + archive, target + "/" + archive);
            }
        }
        finally
        {
            ftp.disconnect();
        }
    }


    /**
     * The 5000 ms value is the connect timeout and then the socket timeout. With
     * StrictHostKeyChecking set to yes, the host key must be in the known_hosts file loaded by
     * createJSch, or connect throws. A server alive interval of 0 turns off automatic keepalives,
     * which is why sendKeepAliveMsg is called after each transfer.
     */
    public void uploadSFTP(String target, String host, int port, String login, String password) throws Exception
    {
        if (jsch == null)
        {
            jsch = createJSch();
        }

        Session session = null;
        ChannelSftp sftp = null;

        try
        {

            session = jsch.getSession(login, host, port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            config.put("PreferredAuthentications", "password");
            session.setConfig(config);
            session.setServerAliveInterval(0);
            session.connect(5000);
            session.setTimeout(5000);
            Channel channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;

            // OVERWRITE replaces a remote file of the same name rather than failing or resuming.
            int mode = ChannelSftp.OVERWRITE;
            // create remote directory if not existing
            try
            {
                sftp.cd(target);
            }
            catch (SftpException ex)
            {
                // Only a missing directory is created, with a single mkdir call; any other SFTP
                // error is rethrown and ends the upload.
                if (ex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
                {
                    sftp.mkdir(target);
                }
                else
                    throw ex;
            }

            for (String archive : archives)
            {
                LogManager.logger.getLog().info("---> Uploading Archive: " + archive);
                try
                {
                    sftp.put(archivePath + "/" + archive, target + "/" + archive, mode);
                    session.sendKeepAliveMsg();
                }
                catch (Exception ex)
                {
                    // Each archive gets one retry on a freshly built session; if that retry fails,
                    // the exception leaves the loop, the remaining archives are not sent, and the
                    // finally block closes the newest session.
                    if (sftp != null)
                    {
                        sftp.exit();
                        sftp.disconnect();
                    }
                    if (session != null)
                    {
                        session.disconnect();
                    }
                    LogManager.logger.getLog().warning(
                            "---> Error during uploading of Archive: " + archive
                            + ". Trying to reconnect to backup target.");

                    // log in to ssh service again
                    session = jsch.getSession(login, host, port);
                    session.setPassword(password);
                    session.setConfig(config);
                    session.setServerAliveInterval(0);
                    session.connect(5000);
                    session.setTimeout(5000);
                    channel = session.openChannel("sftp");
                    channel.connect();
                    sftp = (ChannelSftp) channel;

                    // The retry uses the same full remote path, so it does not depend on the
                    // working directory of the new channel.
                    sftp.put(archivePath + "/" + archive, target + "/" + archive, mode);
                    session.sendKeepAliveMsg();
                }
            }
        }
        finally
        {
            if (sftp != null)
            {
                sftp.exit();
                sftp.disconnect();
            }
            if (session != null)
            {
                session.disconnect();
            }
        }

    }


    /**
     * Files belong to an archive when the name is the base name taken literally, then a digit,
     * then anything. With backupsToKeep 3 and five matching files, the sort puts the oldest first
     * and the delete loop runs for i = 0 and 1, so the two oldest are removed.
     */
    public void cleanFTP(List<String> archiveNames, String target, String host, int port, String login, String password)
            throws Exception
    {
        FileTransferClient ftp = null;

        ftp = new FileTransferClient();
        ftp.setRemoteHost(host);
        if (!StringUtils.isNullOrEmpty(login))
        {
            ftp.setUserName(login);
        }
        if (!StringUtils.isNullOrEmpty(password))
        {
            ftp.setPassword(password);
        }
        if (port != -1)
        {
            ftp.setRemotePort(port);
        }
        ftp.connect();

        FTPFile[] files = ftp.directoryList(target);
        Map<String, List<FTPFile>> filesPerArchive = new HashMap<String, List<FTPFile>>();

        // Every archive name gets an entry on each file pass, even an empty one, so the map is
        // filled only when the directory lists at least one entry.
        for (FTPFile file : files)
        {
            for (String aName : archiveNames)
            {
                List<FTPFile> curList = filesPerArchive.get(aName);
                if (curList == null)
                {
                    curList = new ArrayList<FTPFile>();
                    filesPerArchive.put(aName, curList);
                }

                // Pattern.quote makes regex characters in the base name match literally;
                // ARCHIVE_SUFFIX then requires a digit right after it, so "db_old.zip" does not
                // count as an archive of "db".
                if (file.isFile() && file.getName().matches(Pattern.quote(aName) + ARCHIVE_SUFFIX))
                {
                    curList.add(file);
                }
            }
        }

        for (String aName : archiveNames)
        {
            List<FTPFile> curList = filesPerArchive.get(aName);

            // A null list occurs when the listing was empty; at or below backupsToKeep nothing is
            // sorted or deleted.
            if (curList != null && curList.size() > targetConfig.getBackupsToKeep())
            {
                // Sorts by ascending modification time so the oldest files are at the front;
                // Collections.sort is stable, so equal times keep listing order.
                Collections.sort(curList, new Comparator<FTPFile>()
                {
                    public int compare(FTPFile o1, FTPFile o2)
                    {
                        if (o1.lastModified().getTime() == o2.lastModified().getTime())
                            return 0;
                        return o1.lastModified().getTime() < o2.lastModified().getTime() ? -1 : 1;
                    }
                });

                for (int i = 0; i < curList.size() - targetConfig.getBackupsToKeep(); i++)
                {
                    FTPFile file = curList.get(i);
                    if (file.isFile())
                    {
                        // The delete path is built from the entry's own path and name rather than
                        // from the target argument.
                        ftp.deleteFile(file.getPath() + "/" + file.getName());
                    }
                }
            }
        }

        ftp.disconnect();
    }


    /**
     * Connects like uploadSFTP, then changes into the target because rm is later called with the
     * bare file name, which resolves against the channel's working directory. The listing and each
     * delete get one reconnect-and-retry; a second failure propagates and the finally block closes
     * the newest session.
     */
    public void cleanSFTP(List<String> archiveNames, String target, String host, int port, String login, String password)
            throws Exception
    {
        if (jsch == null)
        {
            jsch = createJSch();
        }

        Session session = null;
        ChannelSftp sftp = null;

        try
        {

            session = jsch.getSession(login, host, port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            config.put("PreferredAuthentications", "password");
            session.setConfig(config);
            session.setServerAliveInterval(0);

            session.connect(5000);
            session.setTimeout(5000);
            Channel channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
            sftp.cd(target);

            // ChannelSftp.ls returns a raw Vector, hence the unchecked suppression on this
            // assignment.
            @SuppressWarnings("unchecked")
            Vector<LsEntry> files = null;
            try
            {
                files = sftp.ls(target);
            }
            catch (Exception ex)
            {
                if (sftp != null)
                {
                    sftp.exit();
                    sftp.disconnect();
                }
                if (session != null)
                {
                    session.disconnect();
                }
                LogManager.logger.getLog().warning(
                        "---> Error during cleaning old backup archives. Trying to reconnect to backup target.");

                // log in to ssh service again
                session = jsch.getSession(login, host, port);
                session.setPassword(password);
                session.setConfig(config);
                session.setServerAliveInterval(0);
                session.connect(5000);
                session.setTimeout(5000);
                channel = session.openChannel("sftp");
                channel.connect();
                sftp = (ChannelSftp) channel;
                // The new channel starts in the login directory, so cd is repeated before the
                // listing to keep later relative rm calls in the target.
                sftp.cd(target);
                files = sftp.ls(target);
            }


            Map<String, List<LsEntry>> filesPerArchive = new HashMap<String, List<LsEntry>>();

            for (LsEntry file : files)
            {
                SftpATTRS attr = file.getAttrs();
                // Directories are skipped here, and isReg below also leaves out links and other
                // non-regular entries.
                if (!attr.isDir())
                {
                    for (String aName : archiveNames)
                    {
                        List<LsEntry> curList = filesPerArchive.get(aName);
                        if (curList == null)
                        {
                            curList = new ArrayList<LsEntry>();
                            filesPerArchive.put(aName, curList);
                        }

                        if (attr.isReg() && file.getFilename().matches(Pattern.quote(aName) + ARCHIVE_SUFFIX))
                        {
                            curList.add(file);
                        }
                    }
                }
                // Sent for every listed entry because automatic keepalives are off; this keeps
                // long listings from idling the session out.
                session.sendKeepAliveMsg();
            }

            for (String aName : archiveNames)
            {
                List<LsEntry> curList = filesPerArchive.get(aName);

                if (curList != null && curList.size() > targetConfig.getBackupsToKeep())
                {
                    Collections.sort(curList, new Comparator<LsEntry>()
                    {
                        public int compare(LsEntry o1, LsEntry o2)
                        {
                            SftpATTRS attr1 = o1.getAttrs();
                            SftpATTRS attr2 = o2.getAttrs();

                            // getMTime gives seconds as an int; the cast to long before
                            // multiplying by 1000 avoids int overflow, since for example
                            // 1,700,000,000 × 1000 is far above the int limit.
                            int t1 = attr1.getMTime();
                            int t2 = attr2.getMTime();

                            Date modTime1 = new Date(((long) t1) * 1000);
                            Date modTime2 = new Date(((long) t2) * 1000);

                            if (modTime1.getTime() == modTime2.getTime())
                            {
                                return 0;
                            }
                            return modTime1.getTime() < modTime2.getTime() ? -1 : 1;
                        }
                    });

                    for (int i = 0; i < curList.size() - targetConfig.getBackupsToKeep(); i++)
                    {
                        LsEntry file = curList.get(i);
                        SftpATTRS attr = file.getAttrs();
                        if (attr.isReg())
                        {
                            try
                            {
                                // Removes by bare name relative to the target set by cd; on
                                // failure the session is rebuilt and cd repeated before one more
                                // try.
                                sftp.rm(file.getFilename());
                            }
                            catch (Exception ex)
                            {
                                if (sftp != null)
                                {
                                    sftp.exit();
                                    sftp.disconnect();
                                }
                                if (session != null)
                                {
                                    session.disconnect();
                                }
                                LogManager.logger.getLog().warning(
                                        "---> Error during deleting old backup archive: " + file.getFilename()
                                        + ". Trying to reconnect to backup target.");

                                // log in to ssh service again
                                session = jsch.getSession(login, host, port);
                                session.setPassword(password);
                                session.setConfig(config);
                                session.setServerAliveInterval(0);
                                session.connect(5000);
                                session.setTimeout(5000);
                                channel = session.openChannel("sftp");
                                channel.connect();
                                sftp = (ChannelSftp) channel;
                                sftp.cd(target);
                                sftp.rm(file.getFilename());
                            }
                        }
                        session.sendKeepAliveMsg();
                    }
                }
            }
        }
        finally
        {
            if (sftp != null)
            {
                sftp.exit();
                sftp.disconnect();
            }
            if (session != null)
            {
                session.disconnect();
            }
        }
    }


    /**
     * Loads known_hosts from the .ssh folder in the user's home directory when it exists;
     * otherwise no host keys are loaded, and the strict host key setting makes every connect fail.
     */
    private static JSch createJSch() throws Exception
    {
        JSch result = new JSch();
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile())
        {
            result.setKnownHosts(knownHosts.getAbsolutePath());
        }
        return result;
    }


    /**
     * Always throws, so an HTTP target fails on upload.
     */
    public void uploadHTTP(String target, String host, int port, String login, String password) throws Exception
    {
        throw new Exception("HTTP Upload currently not supported");
    }

    /**
     * Always throws, so an HTTPS target fails on upload.
     */
    public void uploadHTTPS(String target, String host, int port, String login, String password) throws Exception
    {
        throw new Exception("HTTPS Upload currently not supported");
    }

    /**
     * Always throws; reached for FILE targets that name a host.
     */
    public void uploadCIFS(String target, String host, String login, String password) throws Exception
    {
        throw new Exception("CIFS Upload currently not supported");
    }


    /**
     * Always throws; reached when cleaning FILE targets that name a host.
     */
    public void cleanCIFS(List<String> archiveNames, String target, String host, String login, String password) throws Exception
    {
        throw new Exception("CIFS Upload currently not supported");
    }


    /**
     * Copies each listed archive under its own name into target; the target directory is not
     * created here.
     */
    public void uploadFILE(String target) throws Exception
    {
        for (String archive : archives)
        {
            FileUtils.copy(archivePath + "/" + archive, target + "/" + archive, true);
        }
    }


    /**
     * Same keep-newest rule as the FTP and SFTP cleans, but over local files, ordered by
     * File.lastModified.
     */
    public void cleanFILE(final List<String> archiveNames, String target) throws Exception
    {
        Map<String, List<File>> filesPerArchive = new HashMap<String, List<File>>();
        File files = new File(target);

        // The filter is a cheap first pass that keeps any regular file whose name contains a base
        // name; the regex below then keeps only exact prefix-plus-digit matches.
        FileFilter filter = new FileFilter()
        {

            public boolean accept(File file)
            {
                if (file.isDirectory())
                    return false;

                if (file.isFile())
                {
                    for (String aName : archiveNames)
                    {
                        if (file.getName().contains(aName))
                            return true;
                    }
                }

                return false;
            }
        };

        // A missing target directory leaves the map empty, so the loop below deletes nothing.
        if (files.exists())
        {
            for (File file : files.listFiles(filter))
            {
                for (String aName : archiveNames)
                {
                    List<File> curList = filesPerArchive.get(aName);
                    if (curList == null)
                    {
                        curList = new ArrayList<File>();
                        filesPerArchive.put(aName, curList);
                    }

                    if (file.getName().matches(Pattern.quote(aName) + ARCHIVE_SUFFIX))
                    {
                        curList.add(file);
                    }
                }
            }
        }

        for (String aName : archiveNames)
        {
            List<File> curList = filesPerArchive.get(aName);

            if (curList != null && curList.size() > targetConfig.getBackupsToKeep())
            {
                Collections.sort(curList, new Comparator<File>()
                {
                    public int compare(File o1, File o2)
                    {
                        if (o1.lastModified() == o2.lastModified())
                            return 0;

                        return o1.lastModified() < o2.lastModified() ? -1 : 1;
                    }
                });

                for (int i = 0; i < curList.size() - targetConfig.getBackupsToKeep(); i++)
                {
                    File file = curList.get(i);
                    if (file.isFile())
                    {
                        // The delete result is not checked, so a file that cannot be removed is
                        // silently kept.
                        file.delete();
                    }
                }
            }
        }
    }


    /**
     * Records an existing file name relative to archivePath for later upload and source cleanup;
     * the file itself is not checked.
     */
    public void addArchive(String archive)
    {
        archives.add(archive);
    }


    /**
     * The archive name is name + yyyyMMdd_HHmmss + ".zip"; the timestamp starts with a digit, so
     * the name matches ARCHIVE_SUFFIX during cleaning. Two builds with the same name in the same
     * second produce the same file name.
     */
    public void buildArchive(String name, String path) throws Exception
    {
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String archive = name + format.format(new Date()) + ".zip";
        ZipUtils.zipDir(archivePath + "/" + archive, path);
        archives.add(archive);
    }


    /**
     * Same naming as the two-argument form; basePath, path and excludes go straight to
     * ZipUtils.zipDir.
     */
    public void buildArchive(String name, String basePath, String path, String[] excludes) throws Exception
    {
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String archive = name + format.format(new Date()) + ".zip";
        ZipUtils.zipDir(archivePath + "/" + archive, basePath, path, excludes);
        archives.add(archive);
    }


    public synchronized String getArchivePath()
    {
        return archivePath;
    }


    public synchronized void setArchivePath(String archivePath)
    {
        this.archivePath = archivePath;
    }


    /**
     * Returns the live list, so a caller's changes affect later uploads and cleanArchiveSources.
     */
    public synchronized List<String> getArchives()
    {
        return archives;
    }


    /**
     * Replaces the list; later addArchive and buildArchive calls append to the given list, so it
     * must be mutable.
     */
    public synchronized void setArchives(List<String> archives)
    {
        this.archives = archives;
    }


    public synchronized BackupTargetConfig getTargetConfig()
    {
        return targetConfig;
    }


    public synchronized void setTargetConfig(BackupTargetConfig targetConfig)
    {
        this.targetConfig = targetConfig;
    }
}
