/*
 * Holds one user's login record: credentials, right flags, license and support state, and the
 * groups and agents assigned to the user. Assigned groups and agents are kept as array-like
 * strings such as ["a","b"]. The add and remove methods rebuild these strings, and the getIds
 * methods parse them back into lists. The in-clause methods turn those lists into parenthesised,
 * single-quoted lists suited to an SQL IN clause. The timestamp methods feed needsSync, and the
 * change-list methods compare this record with an earlier copy.
 */
package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class UserLogin extends ReadWriteLockObject
{
	/**
	 * Record key used by needsSync, getLogId and the change lists.
	 */
	public String userId;
	public String contactId;
	
	@ObjectPropertyChange
	public String userLogin;
	@ObjectPropertyChange
	public String userPassword;

	// Rights
	@ObjectPropertyChange
	public boolean manageAgents = true;
	@ObjectPropertyChange
	public boolean manageUsers = true;
	@ObjectPropertyChange
	public boolean manageDevices = true;
	@ObjectPropertyChange
	public boolean manageConfig = true;
	@ObjectPropertyChange
	public boolean manageNotifications = true;
	@ObjectPropertyChange
	public boolean manageSupplies = true;
	@ObjectPropertyChange
	public boolean monitorDevices = true;
	@ObjectPropertyChange
	public boolean viewStatistics = true;
	@ObjectPropertyChange
	public boolean useServiceModule = true;
	@ObjectPropertyChange
	public boolean autoManager = false;
	@ObjectPropertyChange
	public boolean autoMonitor = false;
	@ObjectPropertyChange
	public boolean hideElements = false;
	@ObjectPropertyChange
	public boolean useSoapService = true;
	@ObjectPropertyChange
	public boolean writeAccess = true;	
	@ObjectPropertyChange
	public boolean editDeviceBasicdata = false;
	/**
	 * Array-like text, for example ["g1","g2"]; "[]" means no groups. Parsed by getGroupIds and
	 * rebuilt by addGroup and removeGroup.
	 */
	@ObjectPropertyChange
	public String assignedGroups = "[]";
	public String assignedAgents = "[]";
	/**
	 * When true, getAgentInClause returns "" whatever agents are assigned.
	 */
	public boolean serverMode = false;
	
	public boolean isFlat = false;
	
	public boolean isLicenseInvalid = false;
	public boolean externalInterfaceEnabled = false;
	public boolean isSupportInvalid = false;
	public boolean isSupportOut = false;
	public boolean isLicenseOut = false;
	public boolean canChangeNetwork = false;
	public String supportUntil = "";
	public String licenseUntil = "";
	
	public int loginType = 0;
	public String passwordTarget;
	
	/**
	 * Not written to XML, like the try counter below.
	 */
	@XmlTransient
	public String twoPassPwd = "";
	@XmlTransient
	public int twoPassPwdTryCount = 0;
		
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateContactId(String contactId) 
	{
   	this.contactId = contactId;
	}

	public void updateUserId(String userId) 
	{
   	this.userId = userId;
	}
	
	public String getLogId() 
	{
		// For userId "u1" this gives ": u1".
		return ": " + userId;
		}
	
	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp(new java.util.Date().getTime());
	}
	
	/**
	 * Keeps the later of the two stamps; recordTimestamp must already be set, because before() is
	 * called on it.
	 */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (recordTimestamp.before(timestamp))
		{
			recordTimestamp = timestamp;
		}
	}

	/**
	 * Checks run in order: a forced sync, a missing sync stamp, a missing record stamp, then a
	 * record newer than the sync. changeList is consulted only when all of these fail, and the
	 * lookup uses userId and the simple class name "UserLogin".
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		if (force)
		{
			return true;
	}

		if (syncTimestamp == null)
		{
			return true;
		}

		if (recordTimestamp == null)
		{
			return true;
		}

		// Strictly newer only; equal stamps fall through to the change-list check.
		if (recordTimestamp.compareTo(syncTimestamp) > 0)
		{
			return true;
		}
		
		return changeList.hasChange(userId, getClass().getSimpleName());
	}

	/**
	 * id must be non-null. If id is already present, the string is left exactly as it was.
	 * Otherwise it is rebuilt from the parsed ids with id appended. Example: ["a"] plus "b" gives
	 * "" then ,"a" then ,"a","b", which becomes ["a","b"].
	 */
	public void addGroup(String id)
	{
		List<String> assigned = getGroupIds();
		boolean contains = false;
		for (String groupId : assigned)
		{
			if (StringUtils.isNullOrEmpty0(groupId))
			{
				continue;
			}
			
			if (id.equals(groupId))
			{
				contains = true;
				break;
			}
		}
		
		if (!contains)
		{
			assignedGroups = "";
			for (String c : assigned)
			{
				if (StringUtils.isNullOrEmpty(c)) continue;
				addGroupId(c);
			}
			
			addGroupId(id);
			
			// Each addGroupId call prefixes a comma, so the first one is dropped before the
			// brackets are added.
			if (assignedGroups.startsWith(",")) assignedGroups = assignedGroups.substring(1);

			assignedGroups = "[" + assignedGroups + "]";
		}
	}

	/**
	 * Example: ids a and o'b give ('a','o''b'), because single quotes are doubled. With no ids the
	 * result is "" rather than "()".
	 */
	public String getGroupInClause()
	{
		String result = "";
		for (String c : getGroupIds())
		{
			if (StringUtils.isNullOrEmpty(c)) continue;
			result = result + ",'" + c.replace("'", "''") + "'";
		}
		
		if (result.startsWith(",")) result = result.substring(1);
		
		result = "(" + result + ")";

		if (result.equals("()"))
			return "";
		else
			return result;
	}
	
	/**
	 * Always rebuilds the string and drops every copy of id. If id is absent, the result is a
	 * re-normalised copy of the current list.
	 */
	public void removeGroup(String id)
	{
		List<String> groupIds = getGroupIds();
		assignedGroups = "";
		for (String groupId : groupIds)
		{
			if (StringUtils.isNullOrEmpty(groupId)) continue;
			
			// if groupId <> id -> add
			// if the id should be removed don't add to list
			if (id.equals(groupId)) continue;
			
			addGroupId(groupId);
		}
		
		if (assignedGroups.startsWith(",")) assignedGroups = assignedGroups.substring(1);

		assignedGroups = "[" + assignedGroups + "]";
	}

	private void addGroupId(String id)
	{
		// Appends ,"id" without escaping. Callers strip the leading comma and add the brackets.
		assignedGroups = assignedGroups + ",\"" + id + "\"";
	}

	@JsonIgnore
	public List<String> getGroupIds()
	{
		List<String> list = new ArrayList<String>();
		
		// Removes every bracket, splits on commas and strips quotes, so ids must not contain
		// commas, brackets or double quotes. "[]" yields one empty piece, which is skipped, giving
		// an empty list.
		String[] cont = assignedGroups.replace("[", "").replace("]", "").split(",");
		for (String groupId : cont)
		{
			if (StringUtils.isNullOrEmpty0(groupId)) continue;
			
			list.add(groupId.replace("\"", ""));	
		}
		return list;
	}

	@JsonIgnore
	public boolean hasGroups()
	{
		// "[]" or "[ ]" gives false; any remaining text gives true.
		String cont = assignedGroups.replace("[", "").replace("]", "").trim();
		return !StringUtils.isNullOrEmpty(cont);
	}

	@JsonIgnore
	public boolean hasGroup(String id)
	{
		// Matches the quoted token, so "a" does not match "ab" inside the string.
		return assignedGroups.contains("\"" + id + "\"");
	}
	
	/**
	 * Same scheme as addGroup, applied to assignedAgents.
	 */
	public void addAgent(String id)
	{
		List<String> assigned = getAgentIds();
		boolean contains = false;
		for (String agentId : assigned)
		{
			if (StringUtils.isNullOrEmpty0(agentId)) 
			{
				continue;
			}
			
			if (id.equals(agentId)) 
			{
				contains = true;
				break;
			}
		}
		
		if (!contains)
		{
			assignedAgents = "";
			for (String c : assigned)
			{
				if (StringUtils.isNullOrEmpty(c)) continue;
				addAgentId(c);
			}
			
			addAgentId(id);
			
			if (assignedAgents.startsWith(",")) assignedAgents = assignedAgents.substring(1);

			assignedAgents = "[" + assignedAgents + "]";
		}
	}

	/**
	 * Same output format as getGroupInClause, but always empty in serverMode.
	 */
	public String getAgentInClause()
	{
		if (serverMode)
			return "";
		
		String result = "";
		for (String c : getAgentIds())
		{
			if (StringUtils.isNullOrEmpty(c)) continue;
			result = result + ",'" + c.replace("'", "''") + "'";
		}
		
		if (result.startsWith(",")) result = result.substring(1);
		
		result = "(" + result + ")";

		if (result.equals("()"))
			return "";
		else
			return result;
	}
	
	/**
	 * Same scheme as removeGroup: always rebuilds the string, and every copy of id is dropped.
	 */
	public void removeAgent(String id)
	{
		List<String> agentIds = getAgentIds();
		assignedAgents = "";
		for (String agentId : agentIds)
		{
			if (StringUtils.isNullOrEmpty(agentId)) continue;
			
			// if agentId <> id -> add
			// if the id should be removed don't add to list
			if (id.equals(agentId)) continue;
			
			addAgentId(agentId);
		}
		
		if (assignedAgents.startsWith(",")) assignedAgents = assignedAgents.substring(1);

		assignedAgents = "[" + assignedAgents + "]";
	}

	private void addAgentId(String id)
	{
		assignedAgents = assignedAgents + ",\"" + id + "\"";
	}

	@JsonIgnore
	public List<String> getAgentIds()
	{
		List<String> list = new ArrayList<String>();
		
		// Parsed the same way as getGroupIds, with the same character limits on ids.
		String[] cont = assignedAgents.replace("[", "").replace("]", "").split(",");
		for (String agentId : cont)
		{
			if (StringUtils.isNullOrEmpty0(agentId)) continue;
			
			list.add(agentId.replace("\"", ""));	
		}
		return list;
	}

	@JsonIgnore
	public boolean hasAgents()
	{
		String cont = assignedAgents.replace("[", "").replace("]", "").trim();
		return !StringUtils.isNullOrEmpty(cont);
	}

	@JsonIgnore
	public boolean hasAgent(String id)
	{
		return assignedAgents.contains("\"" + id + "\"");
	}
		
	/**
	 * The parameter userId shadows the field. this.userId identifies the record, and the parameter
	 * is passed through as the last argument.
	 */
	public ObjectChangesList buildChangesList(UserLogin origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException
	{
		return ObjectChangesList.buildChangesList(this.userId, origObject, this, userId);
	}

	/**
	 * Covers only groups. Example: if the original holds a and b and this record holds b and c,
	 * the result is an "add" for c and a "delete" for a.
	 */
	public ObjectChangesList buildAddDeleteList(UserLogin origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException
	{
		ObjectChangesList changes = new ObjectChangesList();
		for (String groupId : getGroupIds())
		{
			if (!origObject.hasGroup(groupId))
			{
				ObjectChange objectChange = new ObjectChange(this.userId, groupId, "assignedGroups", "add", null, userId);
				changes.add(objectChange);	
			}
		}
		for (String groupId : origObject.getGroupIds())
		{
			if (! hasGroup(groupId))
			{
				ObjectChange objectChange = new ObjectChange(this.userId, groupId, "assignedGroups", "delete", null, userId);
				changes.add(objectChange);
			}
		}
		return changes;
	}

	public boolean syncPropertyChanges(UserLogin origObject, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
	{
		// Each side's latest changes are looked up under its own userId and the type name
		// "UserLogin".
		return ObjectChangesList.syncPropertyChanges(origObject, origChangeList.getMaxChanges(origObject.userId, "UserLogin"), this, changedChangeList.getMaxChanges(userId, "UserLogin"));
	}
	
	/**
	 * Copies the fields with BeanUtils. A copy failure is swallowed, so the result may hold
	 * default values.
	 */
	@Override
	public UserLogin clone()
	{
		UserLogin login = new UserLogin();
		try
		{
			BeanUtils.copyObject(this, login);
		}
		catch (IllegalAccessException | NoSuchFieldException e)
		{
		}
		return login;
	}
	
	/**
	 * True if any of the eight listed flags is set. manageConfig, writeAccess and the other flags
	 * do not count.
	 */
	public boolean hasGUIRights()
	{
		boolean result = false;
		
		result |= this.manageAgents;
		result |= this.manageUsers;
		result |= this.manageDevices;
		result |= this.manageNotifications;
		result |= this.manageSupplies;
		result |= this.monitorDevices;
		result |= this.viewStatistics;
		result |= this.useServiceModule;
		
		return result; 
	}
}
