package components.common.backup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupTargetConfig extends ConfigBase
{

	protected int currentVersion()
	{
		return 0;
	}
	
	@ObjectPropertyChange
	private String backupUncPath = "";
	@ObjectPropertyChange
	private String backupLogin   = "";
	@ObjectPropertyChange
	private String backupPassword ="";
	/**
	 * Set only by setBackupUncPath; null when the path is empty.
	 */
	private URL  url;
	/**
	 * A BackupIntervalEnum value; the default 1 is Daily.
	 */
	private int  backupInterval = 1;
	private int  backupsToKeep = 5;
	private int runHour = 13;
	private boolean isSSH = false;
	
	@XmlTransient
	public String getUNCPath()
	{
		if (url == null)
		{
			return "";
		}
		
		return url.getPath();
   }

	@XmlTransient
	public String getUncProtocol()
	{
		if (url == null)
		{
			return "";
		}

		if (url.getProtocol().toLowerCase().startsWith("ftp") && isSSH)
		{
			return "sftp"; 
		}
		else
		{
			return url.getProtocol();
		}
	}

   @XmlTransient
	public String getUncHost()
	{
		if (url == null)
		{
			return "";
		}
		return url.getHost();
   }

   @XmlTransient
   public int getUncPort()
	{
		if (url == null)
		{
			return 0;
		}
		else 
		{
			// getPort() is -1 when the URL has no explicit port. SSH targets then default to 22,
			// while other protocols return -1 as is.
			if (url.getProtocol().toLowerCase().startsWith("ftp") && isSSH && url.getPort() == -1)
			{
				return 22;
			}
			else
			{
				return url.getPort();
			}
		}
   }

	@Override
   public synchronized boolean load(String path) throws Exception
	{
		boolean result = super.load(path);
		
		// The file holds the encoded form, so it is decoded right after loading.
		backupPassword = decodePassword(backupPassword);
		
		return result;
	}
   
	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception
	{
		// The encoded password is swapped in only for the write and restored in finally, even if
		// the save throws. A null or empty password is written unchanged and comes back as "".
		String backupPasswordOld = backupPassword;
		if (!StringUtils.isNullOrEmpty(backupPassword)) 
		{
			backupPassword = encodePassword(backupPassword);
		}
		else
		{
			backupPasswordOld = "";
		}
		
		try
		{
			super.save(path, updateTimestamp, writeBak);
		}
		finally
		{
			backupPassword = backupPasswordOld;
		}
	}
   
   /**
    * Reads path/name into this object. Returns false if the file does not exist; a read error is
    * logged and rethrown.
    */
   public synchronized boolean load(String path, String name) throws XMLStreamException, IOException
   {
      
      String  fileName =  path + "/" + name;
      if (java.nio.file.Files.exists(Paths.get(fileName, ""), LinkOption.NOFOLLOW_LINKS))
      {
         try
         {
            XMLMapper.updateFromXMLFile(fileName, this);
            backupPassword = decodePassword(backupPassword);
            return true;
         }
			catch (Exception e)
			{
				LogManager.logger.getLog().severe("Failed to load Configfile: " + fileName);
				throw e;
			}
      }
      else
      {
         return false;
      }
   }


   public synchronized void save(String path, boolean updateTimestamp, String name)
		   throws XMLStreamException, IOException
   {
		String backupPasswordOld = backupPassword;
		if (!StringUtils.isNullOrEmpty(backupPassword)) 
		{
			backupPassword = encodePassword(backupPassword);
		}
		else
		{
			backupPasswordOld = "";
		}

      // Stamps the current format version before writing, as the ConfigBase save path would.
      version = currentVersion();
	   String  fileName =  path + "/" + name;
		if (updateTimestamp)
		{
			updateTimestamp();
		}
		
		// Raised only for the XML write and always cleared in finally, together with the password
		// restore.
		this.inSerialize = true;
		try
		{
			XMLMapper.toXMLFile(this, fileName);
		}
		finally
		{
			this.inSerialize = false;
			backupPassword = backupPasswordOld;
		}
   }

   public synchronized String getBackupUncPath()
	{
		return backupUncPath;
	}

	public synchronized void setBackupUncPath(String uncPath) throws MalformedURLException
	{
		backupUncPath = uncPath;
		if (StringUtils.isNullOrEmpty(uncPath))
		{
			this.url = null;
		}
		else
		{
			if (uncPath.toLowerCase().startsWith("sftp://"))
			{
				isSSH = true;
				// (?i) makes the scheme match case-insensitive, just like the startsWith check
				// above.
				uncPath = uncPath.replaceAll("(?i)sftp://", "ftp://");
			}
			this.url = new URL(uncPath);
		}
	}

	public synchronized String getBackupLogin()
	{
		return backupLogin;
	}

	public synchronized void setBackupLogin(String login)
	{
		backupLogin = login;
	}

	public synchronized String getBackupPassword()
	{
		return backupPassword;
	}

	public synchronized void setBackupPassword(String password)
	{
		backupPassword = password;
	}

	public synchronized int getBackupInterval()
	{
		return backupInterval;
	}

	public synchronized void setBackupInterval(int backupInterval)
	{
		this.backupInterval = backupInterval;
	}

	public synchronized int getBackupsToKeep()
	{
		return backupsToKeep;
	}

	public synchronized void setBackupsToKeep(int backupsToKeep)
	{
		this.backupsToKeep = backupsToKeep;
	}

	public synchronized boolean isSSH()
	{
		return isSSH;
	}
	
	public synchronized void setSSH(boolean isSSH)
	{
		this.isSSH = isSSH;
	}
	
	/**
	 * Always sets interval 1 and runMinute 30. Daily uses day units, Weekly runs on Friday, and
	 * Monthly starts from the first of the current month. Each of these uses runHour, 13 by
	 * default. Off falls to default, which leaves intervalUnit unset.
	 */
	@XmlTransient
	public TaskIntervalConfig getAutoBackupIntervalConfig()
	{
		TaskIntervalConfig config = new TaskIntervalConfig();
		config.interval = 1;
		config.runMinute = 30;
		
		switch (BackupIntervalEnum.get(backupInterval))
		{
			case Daily:
				config.intervalUnit = IntervalUnitEnum.Day.getValue();
				config.setDays(true);
				config.setHours(false);
				config.setHour(runHour, true);
				break;
			case Monthly:
				config.intervalUnit = IntervalUnitEnum.Month.getValue();
				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour, true);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// Moves to day 1 of the current month and keeps the current time of day.
				cal.set(Calendar.DATE, 1);
				config.firstRun = cal.getTime();
				break;
			case Weekly:
				config.intervalUnit = IntervalUnitEnum.Week.getValue();
				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour, true);
				config.runFriday = true;
				break;
			default:
				break;
		}
		
		return config;
	}

	/**
	 * Casts obj without a type check. It compares retention, interval, login, password and path
	 * strings. runHour, isSSH and url are not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		BackupTargetConfig t = (BackupTargetConfig)obj;
		
		if (t.backupsToKeep != backupsToKeep)
			return false;

		if (t.backupInterval != backupInterval)
			return false;
		
		if (!t.backupLogin.equals(backupLogin))
			return false;

		if (!t.backupPassword.equals(backupPassword))
			return false;
		
		if (!t.backupUncPath.equals(backupUncPath))
			return false;
		
		return true;
	}

	@XmlTransient
	public synchronized int getRunHour()
	{
		return runHour;
	}

	public synchronized void setRunHour(int runHour)
	{
		this.runHour = runHour;
	}
}
