/*
 * Per-contact call statistics, plus static state the contact screens share: the allStats and
 * filteredStats lists, name and activity comparators, and a table of seven periods. The table maps
 * between slider positions, seconds and localized labels. periodLabels starts null, so
 * initPeriodLabels must run before setupSlider, or before getPeriodLabel matches a period.
 * Equality and hashing use only the id. Tags are one sorted comma-separated string that addTags
 * and removeTag rebuild on each change.
 */
package com.dorvalia.LinkAid.calls;

import android.content.Context;
import android.text.TextUtils;

import com.dorvalia.LinkAid.R;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.SelectSlideLayout;
import com.dorvalia.LinkAid.support.TextComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ContactStats extends Contact {
	public static ArrayList<ContactStats> allStats = new ArrayList<>();
	public static ArrayList<ContactStats> filteredStats = new ArrayList<>();
	public static Comparator<ContactStats> nameComparator = new Comparator<ContactStats>() {
		@Override
		public int compare(ContactStats a, ContactStats b) {
			return TextComparator.compareNatural(a.getDisplayName(), b.getDisplayName(), false);
		}
	};
	/**
	 * Same order as nameComparator except that compareNatural receives true instead of false.
	 */
	public static Comparator<ContactStats> nameComparatorFolded = new Comparator<ContactStats>() {
		@Override
		public int compare(ContactStats a, ContactStats b) {
			return TextComparator.compareNatural(a.getDisplayName(), b.getDisplayName(), true);
		}
	};
	/**
	 * Orders by call force descending, then by recent incoming plus outgoing duration descending,
	 * then by the latest call first.
	 */
	public static Comparator<ContactStats> frequencyComparator = new Comparator<ContactStats>() {
		@Override
		public int compare(ContactStats a, ContactStats b) {
			if (a.callForce == b.callForce) {
				// Arguments are swapped (b before a), so larger totals and later call times sort
				// first.
				int result = LinkAidUtils.compareInts(b.recentIncomingDuration + b.recentOutgoingDuration, a.recentIncomingDuration + a.recentOutgoingDuration);
				return (result == 0 ? LinkAidUtils.compareLongs(b.lastCallTime, a.lastCallTime) : result);
			}
			else
				return LinkAidUtils.compareInts(b.callForce, a.callForce);
		}
	};
	/**
	 * Positions 0 to 6 index both this table and periodLabels, which initPeriodLabels builds in
	 * the same order. The largest value, 31,536,000, still fits in an int.
	 */
	private static final int[] periodSeconds = { 86400*7, 86400*14, 86400*30, 86400*60, 86400*90, 86400*180, 86400*365 };
	public static ArrayList<String> periodLabels;
	public static boolean sortAscending = true, hideTags = false, animateSlider = true;

	public int groupId, callForce, recentOutgoingCount, incomingCount, recentIncomingCount, outgoingCount, incomingDuration, outgoingDuration, recentIncomingDuration, recentOutgoingDuration;
	public long lastCallTime;
	public String formattedNumber, numberDigits, firstName, lastName, tags, organization;
	public int kind, priority;
	public boolean stealth;
	/**
	 * Id of the linked Android raw contact, 0 or less when there is none.
	 */
	public int aid;

	public ContactStats(int id, int kind, String name, String personalName, String formattedNumber, boolean stealth, int priority) {
		super(id, name, personalName);
		this.kind = kind;
		this.formattedNumber = formattedNumber;
        // Derived once here, so assigning formattedNumber later leaves numberDigits unchanged.
        this.numberDigits = LinkAidUtils.digitsOnly(formattedNumber);
        this.stealth = stealth;
		this.priority = priority;
	}

	public static int getPeriodSeconds(int position) {
		// Any position outside 0 to 6 gives 0; for example, -99 from indexOfPeriod or a default
		// setting.
		return (position > -1 && position < periodSeconds.length ? periodSeconds[position] : 0);
	}

	/**
	 * An alert cycle is kept in seconds.
	 */
	public static long cycleToMillis(int cycle) {
		// Multiplying by a long avoids int overflow: a one-year cycle of 31,536,000 s becomes
		// 31,536,000,000 ms.
		return cycle * 1000L;
	}

	public static int indexOfPeriod(int seconds) {
		for (int i=0; i<periodSeconds.length; i++)
			if (periodSeconds[i] == seconds)
				return i;
		// Unmatched seconds, such as 3600, give -99, which getPeriodSeconds turns back into 0.
		return -99;
	}

	public static String getPeriodLabel(Context context, int seconds) {
		for (int i=0; i<periodSeconds.length; i++)
			if (periodSeconds[i] == seconds)
				return periodLabels.get(i);
		// Seconds outside the table, including 0, give the not_set text without touching
		// periodLabels.
		return context.getString(R.string.not_set);
	}

	public static boolean containsId(int contactId) {
		for (ContactStats stats : allStats)
			if (stats.id == contactId)
				return true;
		return false;
	}

	/**
	 * Requires initPeriodLabels first.
	 */
	public static void setupSlider(SelectSlideLayout slider, String title, int position) {
		slider.setTitle(title);
		// Labels are appended in table order, so position selects the same period that
		// getPeriodSeconds returns for it.
		for (String text : periodLabels)
			slider.addItem(text);
		slider.rebuild();
		slider.setSlidePosition(position);
	}

	public static void initPeriodLabels(Context context) {
		periodLabels = new ArrayList<>(Arrays.asList(context.getString(R.string.one_week), context.getString(R.string.two_weeks), context.getString(R.string.one_month),
				context.getString(R.string.two_month), context.getString(R.string.three_month), context.getString(R.string.six_month), context.getString(R.string.one_year)));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || ContactStats.class != other.getClass())
			return false;

		ContactStats that = (ContactStats) other;
		// Negative ids are never equal to another object, not even one with the same id; such an
		// entry equals only itself through the identity check above.
		return (id >= 0 && that.id >= 0 && id == that.id);
	}

	@Override
	public int hashCode() {
		return id ^ (id >>> 16);	// only the id, as in equals
	}

	public String getFullName() {
		return LinkAidUtils.joinName(firstName, lastName, false);
	}

	public String getTags() {
		// Null becomes "", so callers can split or display the result without a null check.
		return (tags == null ? "" : tags);
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void addTags(String tagList) {
		// After trimming, spaces become separators. For example, existing "work" plus " home, work
		// " gives "home,,work", then the items home, an empty item and work. The empty item and
		// the duplicate are skipped, and the result is "home,work". A null tagList throws a
		// NullPointerException at trim.
		String[] newTags = tagList.trim().replaceAll(" ", ",").split(",");
		ArrayList<String> oldTags = new ArrayList<>();
		if (!TextUtils.isEmpty(tags))
			oldTags.addAll(Arrays.asList(tags.split(",")));

		for (String item : newTags)
			if (item.length() > 0 && !oldTags.contains(item))	// ", " and "  " leave empty items
				oldTags.add(item);

		// Plain String order, so uppercase tags sort before lowercase ones.
		Collections.sort(oldTags);
		setTags(TextUtils.join(",", oldTags));
	}

	public void removeTag(String tag) {
		if (TextUtils.isEmpty(tag))
			return;

		ArrayList<String> oldTags = new ArrayList<>();
		if (!TextUtils.isEmpty(tags))
			oldTags.addAll(Arrays.asList(tags.split(",")));
		// Removes only the first exact match; removing the last tag leaves an empty string.
		oldTags.remove(tag);
		setTags(TextUtils.join(",", oldTags));
	}
}
