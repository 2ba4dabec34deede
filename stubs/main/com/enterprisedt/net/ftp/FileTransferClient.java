/*
 * Stand-in for edtFTPj/PRO's FileTransferClient (edtFTPj 2), which no registry serves: only the members
 * BackupUtil calls, handing the FTP work to commons-net's FTPClient (passive mode, binary transfers).
 */
package com.enterprisedt.net.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FileTransferClient {

	private final FTPClient client = new FTPClient();
	private String remoteHost;
	private int remotePort = FTP.DEFAULT_PORT;
	private String userName = "anonymous";
	private String password = "";

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void connect() throws IOException {
		client.connect(remoteHost, remotePort);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(userName, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login to " + remoteHost + " refused: " + reply);
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void uploadFile(String localPath, String remotePath) throws IOException {
		try (InputStream in = new FileInputStream(localPath)) {
			if (!client.storeFile(remotePath, in)) {
				throw new IOException("FTP upload of " + remotePath + " failed: " + client.getReplyString());
			}
		}
	}

	/**
	 * @return the entries of the remote directory, each knowing that directory as its path
	 */
	public FTPFile[] directoryList(String directory) throws IOException {
		org.apache.commons.net.ftp.FTPFile[] entries = client.mlistDir(directory);
		FTPFile[] files = new FTPFile[entries.length];
		for (int i = 0; i < entries.length; i++) {
			files[i] = new FTPFile(directory, entries[i]);
		}
		return files;
	}

	public void deleteFile(String remotePath) throws IOException {
		if (!client.deleteFile(remotePath)) {
			throw new IOException("FTP delete of " + remotePath + " failed: " + client.getReplyString());
		}
	}

	public void disconnect() throws IOException {
		if (client.isConnected()) {
			client.logout();
			client.disconnect();
		}
	}
}
