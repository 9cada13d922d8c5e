/*
 * Contact used as a ranked summary row with a category, label, score, count and last time.
 * sortComparator orders higher score first, then higher count, then the latest lastTime. Each
 * instance also keeps its display name converted to keypad digits as sortKey.
 */
package com.dorvalia.LinkAid.calls;

import com.dorvalia.LinkAid.support.LinkAidUtils;

import java.util.Comparator;

public class ContactSummary extends Contact {
	public String label;
	public int category, score, count;
	public long lastTime;
	public String extra;
	private String sortKey;
	public static Comparator<ContactSummary> sortComparator = new Comparator<ContactSummary>() {
		@Override
		public int compare(ContactSummary a, ContactSummary b) {
			if (a.score == b.score) {
				// Example: with both scores at 5, counts 7 and 3 put the count-7 row first; only
				// equal counts fall back to lastTime.
				int result = LinkAidUtils.compareInts(b.count, a.count);
				return (result == 0 ? LinkAidUtils.compareLongs(b.lastTime, a.lastTime) : result);
			}
			else
				return LinkAidUtils.compareInts(b.score, a.score);
		}
	};

	public ContactSummary(int id, int category, String name, String personalName, String label, String extra) {
		super(id, name, personalName);
		this.category = category;
		this.label = label;
		this.extra = extra;

		// Runs after super has set both names, since getDisplayName reads them.
		buildSortKey();
	}

	public String getSortKey() {
		return sortKey;
	}

	/**
	 * Built only in the constructor, so call this again after setName or setPersonalName, or the
	 * key goes stale.
	 */
	public void buildSortKey() {
		sortKey = LinkAidUtils.toKeypadDigits(getDisplayName());
	}
}
