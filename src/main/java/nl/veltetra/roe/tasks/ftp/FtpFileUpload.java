/*
 * Uploads files from a local directory to one FTP directory. It connects, logs in, switches to
 * binary type, lists the local files whose names start with the optional prefix and stores each
 * one remotely under the same name. Failures while connecting or logging in disconnect and rethrow
 * as RuntimeException. A failed upload is logged, and the loop continues with the next file. Local
 * files are never removed, and the client is disconnected at the end or on an early exit.
 */
package nl.veltetra.roe.tasks.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;

public class FtpFileUpload extends AbstractTask {
  private String host;
  private int port;

  private String remoteDirectory;
  private String localDirectory;
  private String filePrefix;

  private String username;
  private String password;

  /**
   * Without a prefix every entry in the local directory is uploaded.
   */
  public FtpFileUpload(
      final String host,
      final int port,
      final String remoteDirectory,
      final String localDirectory,
      final String username,
      final String password
  ) {
    this(host, port, remoteDirectory, localDirectory, null, username, password);
  }

  public FtpFileUpload(
      final String host,
      final int port,
      final String remoteDirectory,
      final String localDirectory,
      final String filePrefix,
      final String username,
      final String password
  ) {
    this.host = host;
    // A negative port becomes 21, the standard FTP port.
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
    
    LOGGER = LogManager.getLogger(FtpFileUpload.class);
    PROCESS_LOGGER = ProcessLogManager.getLogger(FtpFileUpload.class);
  }

  public void execute() {
    final FTPClient client = new FTPClient();

    final String server = String.format("ftp://%s:%d", host, port);

    try {
      final String process = String.format("connecting to %s", server);
      PROCESS_LOGGER.start(process, 1);
      client.connect(host, port);
      LOGGER.debug(client.getReplyString());

      final int reply = client.getReplyCode();

      // A reply outside the 2xx range means the server refused the session after the socket
      // connected.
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

      if (!loggedIn) {
        throw new RuntimeException(String.format("failed to log in to %s as %s", server, username));
      }

      LOGGER.info("successfully logged in to {} as {}", server, username);
      // Binary type stops the transfer from translating line endings.
      client.setFileType(FTP.BINARY_FILE_TYPE);
      PROCESS_LOGGER.complete(process, 1);
    }
    catch (Exception e) {
      this.disconnect(client);
      throw new RuntimeException(e);
    }

    // The filter sees only names. With a null or empty prefix every entry passes, including
    // subdirectories. Opening a subdirectory with FileInputStream throws, so that entry is logged
    // and skipped in the loop.
    final File[] localFiles = new File(localDirectory).listFiles(new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return StringUtils.isEmpty(filePrefix) || name.startsWith(filePrefix);
      }
    });

    // listFiles returns null when the local directory is missing or unreadable
    if (localFiles == null) {
      LOGGER.error("{} is not a readable directory", localDirectory);
      this.disconnect(client);
      return;
    }

    for (final File localFile : localFiles) {
      // The remote path joins the remote directory and the local name with a slash. For example,
      // /in and a.csv give /in/a.csv.
      final String remoteFilePath = String.format("%s/%s", remoteDirectory, localFile.getName());
      
      final String process = String.format("uploading %s to %s at %s", localFile.getAbsolutePath(), remoteFilePath, server);
      PROCESS_LOGGER.start(process, 1);
      
      try {
        // Try-with-resources closes the local stream whether or not the store succeeds.
        try (final FileInputStream in = new FileInputStream(localFile)) {
          // storeFile reports a refused transfer by returning false rather than throwing, so the
          // false result is turned into an exception here.
          if (!client.storeFile(remoteFilePath, in)) {
            throw new RuntimeException(String.format("failed to store %s at %s", remoteFilePath, server));
          }
        }
      }
      catch (Exception e) {
        // The failed file's process entry stays started and is never completed.
        LOGGER.error(e);
        continue;
      }
      
      PROCESS_LOGGER.complete(process, 1);
    }

    this.disconnect(client);
  }

  @Override
  public String getTaskDescription() {
    return "upload files from local directory to FTP server directory";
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
