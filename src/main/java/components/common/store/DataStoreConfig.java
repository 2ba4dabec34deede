/*
 * Connection settings for a data store, bound to XML and JSON, with the engine's display name and
 * embedded flag exposed as computed JSON properties. The last compaction date is kept apart from
 * both formats, in a Java-serialized file under path. That date is loaded lazily once and
 * rewritten on update. buildGuiClone produces a JSON round-trip copy with the password masked.
 */
package components.common.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties (ignoreUnknown = true)
public class DataStoreConfig
	{
	public int dbEngineType = DbEngineTypes.DerbyEmbedded.getValue();
	public String path ="";
	public String hostName="";
	public String userName ="sa";
	public String password = "";
	public String catalog = Branding.agentSchemaName;
	public String port  = "";
	public String serviceName  = "";
	public String locale = Locale.getDefault().toString();
	public String ddlPath = ""; 
	public String logPath = "";
	@JsonProperty
	public synchronized String getDbEngineName()
		{
		return DbEngineTypes.get(dbEngineType).getDisplayName();
		}
	@JsonProperty
	public synchronized boolean isEmbedded()
		{
		return DbEngineTypes.get(dbEngineType).isEmbedded();
		}

	// Compares only engine, path, host, user, password, catalog, port and service name; locale,
	// ddlPath, logPath and the compaction date are ignored.
	@Override
	public boolean equals(Object obj)
		{
		boolean result=true;
		DataStoreConfig cmp = (DataStoreConfig) obj;
		result &= (dbEngineType == cmp.dbEngineType);
		result &= path.equals(cmp.path);
		result &= hostName.equals(cmp.hostName);
		result &= userName.equals(cmp.userName);
		result &= password.equals(cmp.password);
		result &= catalog.equals(cmp.catalog);
		result &= port.equals(cmp.port);
		result &= serviceName.equals(cmp.serviceName);
		return result;
		}
	@XmlTransient
	private Date lastDbCompact=null;
	
	@XmlTransient
	private boolean lastDbCompactLoaded = false;
	
	// The cached value and the loaded flag change only after the file is written. On failure the
	// error is reported and the previous value stays.
	public void updateLastDbCompact(Date dbCompact)
		{
		try
			{
			FileOutputStream fo = new FileOutputStream(this.path + "/lastCompact.obj");
			ObjectOutputStream out = new ObjectOutputStream(fo);
			out.writeObject(dbCompact);
			out.close();
			fo.close();
			lastDbCompact = dbCompact;
			lastDbCompactLoaded = true;
			}
		catch (Exception e)
			{
			ErrorHandler.handleException( e );
			}
		}
	
	// The first call reads the file if it exists. An empty file, which raises EOFException, or any
	// other error leaves the value unchanged. The loaded flag is set either way, so later calls
	// never reread the file.
	public Date getLastDbCompact()
		{
		if (!lastDbCompactLoaded)
			{
			try
				{
				if (FileUtils.exists(this.path + "/lastCompact.obj"))
					{
					FileInputStream fi = new FileInputStream(this.path + "/lastCompact.obj");
					ObjectInputStream in = new ObjectInputStream(fi);
					try
						{
						lastDbCompact = (Date) in.readObject();
						}
					catch (EOFException ex)
						{
						}
					in.close();
					fi.close();
					}
				}
			catch (Exception e)
				{
				ErrorHandler.handleException( e );
				}
			lastDbCompactLoaded = true;
			}
		return lastDbCompact;
		}

	// The JSON round trip yields a separate object, so masking the password leaves this instance
	// intact; a null or empty password is kept as is.
	public DataStoreConfig buildGuiClone() throws JSONStreamException, IOException
		{
		String json = JSONMapper.toJSON(this);
		DataStoreConfig obj = JSONMapper.fromJSON(json, DataStoreConfig.class);
		if (!StringUtils.isNullOrEmpty(obj.password))
			{
				obj.password = "############";
			}
		return obj;
		}
	}
