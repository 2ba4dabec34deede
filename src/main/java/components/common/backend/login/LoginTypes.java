/*
 * Lists the three login kinds, which Jackson writes as objects. The numeric value is the ordinal,
 * so reordering the constants changes the stored numbers.
 */
package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum LoginTypes
{
	password,
	emailPassword,
	smsPassword;
	
	public int getValue()
	{
		return ordinal();
	}
	
	public String getName()
	{
		return super.name();
	}
	
	public String getDisplayValue()
	{
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	/**
	 * Linear search by ordinal; returns null for any value outside 0 to 2.
	 */
	public static LoginTypes get(int value)
	{
		for (LoginTypes l : LoginTypes.values())
		{
			if (l.ordinal() == value)
			{
				return l;
			}
		}
		return null;
	}
	
}
