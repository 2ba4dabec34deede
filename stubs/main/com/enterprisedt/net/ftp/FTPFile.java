/*
 * Stand-in for edtFTPj/PRO's FTPFile (edtFTPj 2), which no registry serves: an entry of a remote
 * directory listing, as BackupUtil reads it, over commons-net's FTPFile.
 */
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile {

	private final String path;
	private final org.apache.commons.net.ftp.FTPFile entry;

	FTPFile(String path, org.apache.commons.net.ftp.FTPFile entry) {
		this.path = path;
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	/** the directory the entry was listed in */
	public String getPath() {
		return path;
	}

	public boolean isFile() {
		return entry.isFile();
	}

	public Date lastModified() {
		return entry.getTimestamp() == null ? new Date(0) : entry.getTimestamp().getTime();
	}
}
