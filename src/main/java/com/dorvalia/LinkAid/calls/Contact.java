package com.dorvalia.LinkAid.calls;

import com.dorvalia.LinkAid.support.LinkAidUtils;

/**
 * Holds an id, name and personal name. Either name or personal name is passed to joinName as
 * given.
 */
public class Contact {
	public int id;
	protected String name, personalName;

	public Contact(int id, String name, String personalName)
	{
		this.id = id;
		this.name = name;
		this.personalName = personalName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return LinkAidUtils.joinName(name, personalName, true);
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
