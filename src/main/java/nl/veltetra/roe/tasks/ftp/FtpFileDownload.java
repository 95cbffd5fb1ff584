/*
 * Downloads files from one FTP directory into a local directory. It connects, logs in and lists
 * the remote files whose names start with the optional prefix. For each file it buffers the
 * content in memory, writes it locally, compares sizes and, unless keep-files is set, deletes the
 * file from the server. Failures while connecting, logging in or listing disconnect and rethrow as
 * RuntimeException. A failure on a single file is logged, and the loop moves on to the next file.
 * One FTPClient carries the session through every step and is disconnected at the end or on an
 * early exit.
 */
package nl.veltetra.roe.tasks.ftp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;

public class FtpFileDownload extends AbstractTask {
  private String host;
  private int port;

  private String remoteDirectory;
  private String localDirectory;
  private String filePrefix;

  private String username;
  private String password;

  /**
   * When false, each file that was downloaded and saved is then deleted from the server.
   */
  private boolean iKeepFilesOnServer= false;
  
  /**
   * The URI is parsed twice, once for the host and once for the port. A malformed URI throws
   * URISyntaxException before any field is set. The remote and local directories and the prefix
   * come from the parameters, not from the URI path.
   */
  public FtpFileDownload(
      final String uri,
      final String remoteDirectory,
      final String localDirectory,
      final String filePrefix,
      final String username,
      final String password
  ) throws URISyntaxException {
    // When the URI names no port, getPort returns -1, which the constructor below takes as the
    // default FTP port.
    this(new URI(uri).getHost(), new URI(uri).getPort(), remoteDirectory, localDirectory, filePrefix, username, password);
  }

  /**
   * Without a prefix the filter accepts every listed file.
   */
  public FtpFileDownload(
      final String host,
      final int port,
      final String remoteDirectory,
      final String localDirectory,
      final String username,
      final String password
  ) {
    this(host, port, remoteDirectory, localDirectory, null, username, password);
  }

  public FtpFileDownload(
      final String host,
      final int port,
      final String remoteDirectory,
      final String localDirectory,
      final String filePrefix,
      final String username,
      final String password
  ) {
    this.host = host;
    // A negative port, such as -1 from a URI with no port, becomes 21, the standard FTP port.
    this.port = port < 0 ? FTP.DEFAULT_PORT : port;
    this.remoteDirectory = remoteDirectory;
    this.localDirectory = localDirectory;
    this.filePrefix = filePrefix;
    this.username = username;
    this.password = password;
  }

  @Override
  public void init() {
    initLog();
    
    super.init();
    
    LOGGER = LogManager.getLogger(FtpFileDownload.class);
    PROCESS_LOGGER = ProcessLogManager.getLogger(FtpFileDownload.class);
  }

  public void execute() {
    final FTPClient client = new FTPClient();

    final String server = String.format("ftp://%s:%d", host, port);

    try {
      final String process = String.format("connecting to %s", server);
      PROCESS_LOGGER.start(process, 1);
      client.connect(host, port);
      LOGGER.debug(client.getReplyString());
      
      // A reply outside the 2xx range means the server refused the session even though the socket
      // connected.
      final int reply = client.getReplyCode();

      if (!FTPReply.isPositiveCompletion(reply)) {
        this.disconnect(client);
        throw new RuntimeException("FTP server refused connection.");
      }

      PROCESS_LOGGER.complete(process, 1);
    }
    catch (Exception e) {
      this.disconnect(client);
      throw new RuntimeException(e);
    }
    
    try {
      final String process = String.format("logging in to %s as %s", server, username);
      PROCESS_LOGGER.start(process, 1);
      final boolean loggedIn = client.login(username, password);

      // A rejected login is thrown here, then caught below, wrapped again and rethrown after
      // disconnecting.
      if (!loggedIn) {
        throw new RuntimeException(String.format("failed to log in to %s as %s", server, username));
      }

      LOGGER.info("successfully logged in to {} as {}", server, username);
      PROCESS_LOGGER.complete(process, 1);
    }
    catch (Exception e) {
      this.disconnect(client);
      throw new RuntimeException(e);
    }
    
    FTPFile[] files = null;
    
    try {
      final String process = String.format("retrieving all files starting with %s from %s at %s", filePrefix, remoteDirectory, server);
      
      PROCESS_LOGGER.start(process, 1);
      
      final FTPFileFilter filePrefixFilter = new FTPFileFilter() {
        @Override
        public boolean accept(final FTPFile file) {
          // Accepts every entry when the prefix is null or empty. Otherwise it accepts only names
          // that start with the prefix, compared case-sensitively.
          return StringUtils.isEmpty(filePrefix) || (file != null && file.getName().startsWith(filePrefix));
        }
      };
      
      files = client.listFiles(remoteDirectory, filePrefixFilter);
    }
    catch (Exception e) {
      this.disconnect(client);
      throw new RuntimeException(e);
    }
    
    // An empty listing is not an error: the task logs it, disconnects and returns normally.
    if (files == null || files.length == 0) {
      LOGGER.info("{} is empty", remoteDirectory);
      this.disconnect(client);
      return;
    }

    for (final FTPFile file : files) {
      final String fileName = file.getName();

      // Directory listings can contain the . and .. entries, which are not files to download.
      if (fileName.equals(".") || fileName.equals("..")) {
        continue;
      }

      // A name is kept only when File.getName returns it unchanged, meaning it has no path
      // separator. A listed name such as sub/x.xml would otherwise be joined into a path below
      // localDirectory.
      if (!new File(fileName).getName().equals(fileName)) {
        LOGGER.warn("skipping {} in {}: not a plain file name", fileName, remoteDirectory);
        continue;
      }

      final String absoluteSourceFilePath = String.format("%s/%s", remoteDirectory, fileName);
      
      // The whole file is held in memory before anything is written locally. A failed retrieval
      // therefore leaves no partial local file, but memory use grows with file size.
      final ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
        // Binary stream mode keeps the bytes exactly as stored, so the later size comparison can
        // match.
        client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
        client.setFileType(FTP.BINARY_FILE_TYPE);

        final String process = String.format("downloading %s from %s", absoluteSourceFilePath, server);
        PROCESS_LOGGER.start(process, 2);
        
        final boolean retrieved = client.retrieveFile(absoluteSourceFilePath, out);

        if (!retrieved) {
          throw new RuntimeException(String.format("failed to retrieve %s from %s", absoluteSourceFilePath, server));
        }
        
        LOGGER.info("{} successfully downloaded from {}", absoluteSourceFilePath, server);
        PROCESS_LOGGER.complete(process, 2);
      }
      catch (Exception e) {
        // A failed download is logged and the file is skipped. It is neither saved nor deleted.
        LOGGER.error(e);
        continue;
      }
      
      final String absoluteTargetFilePath = String.format("%s/%s", localDirectory, fileName);
      
      try {
        final String process = String.format("save file locally to %s", absoluteTargetFilePath);
        PROCESS_LOGGER.start(process, 1);
        final File targetFile = new File(absoluteTargetFilePath);
        // Commons IO creates missing parent directories and overwrites an existing local file with
        // the same name.
        FileUtils.writeByteArrayToFile(targetFile, out.toByteArray());
        
        PROCESS_LOGGER.start("Comparing sizes of local and remote file", 2);
        final long lLocalSize = targetFile.length();
        final long lRemoteSize = file.getSize();
        // A size mismatch only logs a warning. The file is still kept and, unless keep-files is
        // set, deleted remotely.
        if (lLocalSize != lRemoteSize) {
          LOGGER.warn("Local and remote filesize are different. file: {}, remote size: {}, local size: {}", targetFile.getName(), lRemoteSize, lLocalSize);
        }
        PROCESS_LOGGER.complete("Comparing sizes of local and remote file", 2);
        
        PROCESS_LOGGER.complete(process, 1);
      }
      catch (Exception e) {
        // If saving fails, the delete step below is skipped, so the remote copy stays on the
        // server.
        LOGGER.error(e);
        continue;
      }
      
      // Deletion is reached only after both the download and the local save succeeded.
      if(!this.isKeepFilesOnServer()) {
        try {
          final String process = String.format("delete %s from %s", absoluteSourceFilePath, server);
          PROCESS_LOGGER.start(process, 1);
          final boolean deleted = client.deleteFile(absoluteSourceFilePath);
          
          // A refused delete is logged like a failed download; the connection stays open for the
          // next file.
          if (!deleted) {
            throw new RuntimeException(String.format("failed to delete %s from %s", absoluteSourceFilePath, server));
          }
          
          LOGGER.info("{} successfully deleted from {}", absoluteSourceFilePath, server);
          PROCESS_LOGGER.complete(process, 1);
        }
        catch (Exception e) {
          LOGGER.error(e);
          continue;
        }
      }
      else {
        final String process = String.format("delete %s from %s", absoluteSourceFilePath, server);
        // Records the delete step as skipped, so the process log still shows it for each file.
        PROCESS_LOGGER.skip(process, 1);
      }
    }
    
    this.disconnect(client);
  }

  @Override
  public String getTaskDescription() {
    return "download files from FTP server directory to local directory";
  }

  public boolean isKeepFilesOnServer() {
    return iKeepFilesOnServer;
  }

  public void setKeepFilesOnServer(final boolean pKeepFilesOnServer) {
    this.iKeepFilesOnServer = pKeepFilesOnServer;
  }

  /**
   * Any IOException is logged rather than thrown, so error paths can disconnect first and then
   * rethrow their own exception.
   */
  private void disconnect(final FTPClient client) {
    try {
      client.disconnect();
    }
    catch (IOException e) {
      LOGGER.error(e);
    }
  }
}
