/*
 * Launcher of a real FTP server (Apache FtpServer from Maven Central) standing in for the FTP
 * servers of Techdata and Thimbletoys (not part of ROE): on loopback, one user a supplier with
 * write rights in its home folder <dir>/<user>.
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.FtpStub (settings stub.ftp.port, stub.ftp.dir,
 * stub.ftp.users as user:password,user:password).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class FtpStub {

	public static FtpServer start(int pPort, File pDir, String pUsers) throws FtpException, IOException {
		pDir.mkdirs();
		File lUserFile = new File(pDir, "users.properties");
		lUserFile.createNewFile();
		PropertiesUserManagerFactory lUsers = new PropertiesUserManagerFactory();
		lUsers.setFile(lUserFile);
		lUsers.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager lUserManager = lUsers.createUserManager();
		for (String lUserPassword : pUsers.split(",")) {
			String[] lParts = lUserPassword.split(":");
			BaseUser lUser = new BaseUser();
			lUser.setName(lParts[0]);
			lUser.setPassword(lParts[1]);
			File lHome = new File(pDir, lParts[0]);
			lHome.mkdirs();
			lUser.setHomeDirectory(lHome.getAbsolutePath());
			lUser.setAuthorities(List.of(new WritePermission()));
			lUserManager.save(lUser);
		}
		ListenerFactory lListener = new ListenerFactory();
		lListener.setServerAddress("127.0.0.1");
		lListener.setPort(pPort);
		FtpServerFactory lFactory = new FtpServerFactory();
		lFactory.addListener("default", lListener.createListener());
		lFactory.setUserManager(lUserManager);
		FtpServer lServer = lFactory.createServer();
		lServer.start();
		return lServer;
	}

	public static void main(String[] args) throws FtpException, IOException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		File lDir = new File(lConfig.get("stub.ftp.dir"));
		start(Integer.parseInt(lConfig.get("stub.ftp.port")), lDir, lConfig.get("stub.ftp.users"));
		System.out.println("FTP server on 127.0.0.1:" + lConfig.get("stub.ftp.port") + ", home folders in " + lDir.getAbsolutePath());
	}
}
