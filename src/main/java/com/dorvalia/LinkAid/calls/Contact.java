package com.dorvalia.LinkAid.calls;

import com.dorvalia.LinkAid.support.LinkAidUtils;

/**
 * Holds an id, name and number. Either name or number is passed to joinName as given.
 */
public class Contact {
	public int id;
	protected String name, number;

	public Contact(int id, String name, String number)
	{
		this.id = id;
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return LinkAidUtils.joinName(name, number, true);
	}

	public String getNumber() {
		return number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
