/*
 * Backup schedule choices, written by Jackson as objects. Each constant carries a numeric value
 * equal to its ordinal and a localised display name.
 */
package components.common.backup;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum BackupIntervalEnum
{
	Off,
	Daily,
	Weekly,
	Monthly;

	private int value = 0;
	
	BackupIntervalEnum()
	{
		value = ordinal();
	}
	
	public int getValue()
	{
		return value;
	}
	
	public String getDisplayValue()
	{
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	public String getName()
	{
		return super.name();
	}
	
	/**
	 * Matches on the stored value; returns null for any value outside 0 to 3.
	 */
	public static BackupIntervalEnum get(int value)
	{
		for (BackupIntervalEnum l : BackupIntervalEnum.values())
		{
			if (l.value == value)
			{
				return l;
			}
		}
		return null;
	}
}
