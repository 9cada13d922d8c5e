/*
 * Static helpers for an app that places calls: Korean initial-consonant matching and keypad-digit
 * mapping, lunar-to-solar date conversion with ICU's ChineseCalendar, and text formatting for
 * dates, durations, ranks and phone numbers. It also handles the backup folder, file copying, DTMF
 * tones, calls, SMS and the soft keyboard. isHangul and toConsonant feed both containsChosung and
 * toKeypadDigits, and createCalendar chains setDateFields into toCalendar. Two static fields keep
 * state between calls: toneGenerator, one ToneGenerator reused by playDtmfTone, and pendingNumber,
 * which placeCall keeps across a permission request.
 */
package com.dorvalia.LinkAid.support;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.dorvalia.LinkAid.MainActivity;
import com.dorvalia.LinkAid.MyApplication;
import com.dorvalia.LinkAid.MyConnectionService;
import com.dorvalia.LinkAid.MyInCallService;
import com.dorvalia.LinkAid.R;
import com.ibm.icu.util.ChineseCalendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LinkAidUtils {
	/**
	 * Compares the point with the view's on-screen bounds, so x and y must be screen coordinates,
	 * not view-relative ones. The strict comparisons exclude the edges: with left 100 and width
	 * 50, x of 100 or 150 is outside and 101 to 149 inside.
	 */
	public static boolean isTouchInside(float x, float y, View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = left + view.getWidth();
		int bottom = top + view.getHeight();

		return x > left && x < right && y > top && y < bottom;
	}

	/**
	 * The 19 initial consonants in the order precomposed syllables use for their lead position, so
	 * toConsonant can index it directly; the first and last entries also bound the jamo range
	 * isHangul accepts.
	 */
	private final static char[] jamoConsonants = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

	/**
	 * Compound jamo such as ㄳ are not in the table and return false.
	 */
	private static boolean isConsonant(char ch)
	{
		for(char c: jamoConsonants)
			if(c == ch)
				return true;

		return false;
	}

	/**
	 * Accepts a precomposed syllable or a compatibility jamo from ㄱ to ㅎ. That span also holds
	 * compound jamo like ㄳ, which isConsonant rejects, while vowel jamo such as ㅏ lie past ㅎ and
	 * are not accepted.
	 */
	public static boolean isHangul(char ch)
	{
		return ('가' <= ch && ch <= '힣') || (jamoConsonants[0] <= ch && ch <= jamoConsonants[jamoConsonants.length-1]);
	}

	/**
	 * Hangul syllables belong to none of these blocks and return false here.
	 */
	public static boolean isCjkChar(char ch) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
			|| block == Character.UnicodeBlock.HIRAGANA
			|| block == Character.UnicodeBlock.KATAKANA
			|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
			|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
			|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
			return true;

		return false;
	}

	/**
	 * A compatibility consonant comes back unchanged. For a syllable, the offset from 0xAC00 is
	 * divided by 588 (21 vowels times 28 finals per initial), e.g. '나' at 0xB098 has offset 1176,
	 * and 1176 / 588 = 2 selects 'ㄴ'. Both callers pass only characters isHangul accepts.
	 */
	private static char toConsonant(char ch)
	{
		if(jamoConsonants[0] <= ch && ch <= jamoConsonants[jamoConsonants.length-1])
			return ch;

		int hangulIndex = (int)ch - 0xac00;

		// 중성 21개 * 종성 28개 단위로 초성이 바뀜
		final int x = (21 * 28);
		int k = hangulIndex / x;

		return jamoConsonants[k];
	}

	/**
	 * Substring search where a consonant in find matches any Hangul syllable in text that starts
	 * with it, and every other character must match exactly. Each start from 0 to nDiff is tried,
	 * and j reaches nFindLen only when every character matched. For text "홍길동" and find "ㄱㄷ", the
	 * start at 1 matches 길 and 동. An empty find returns true, and a find longer than text returns
	 * false.
	 */
	public static boolean containsChosung(String text, String find)
	{
		int nDiff = text.length() - find.length();
		int nFindLen = find.length();
		if(nDiff < 0) return false;

		for(int i = 0; i <= nDiff; i++)
		{
			int j;
			for(j = 0; j < nFindLen; j++)
			{
				// A consonant against a plain jamo in text also lands here; toConsonant returns
				// the jamo unchanged, so the test becomes exact equality.
				if(isConsonant(find.charAt(j)) && isHangul(text.charAt(i+j)))
				{
					if(toConsonant(text.charAt(i+j)) != find.charAt(j))
						break;
				}
				else
				{
					if(text.charAt(i+j) != find.charAt(j))
						break;
				}
			}

			if(j == nFindLen) return true;
		}

		return false;
	}

	public static String nullToEmpty(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Maps text to the digits dialled to type it: Latin letters follow the phone keypad, Hangul
	 * goes by initial consonant, spaces are dropped, and other characters pass through. "Kim"
	 * gives "546" and "홍길동" gives "846". Null or empty input returns null, not "".
	 */
	public static String toKeypadDigits(String text)
	{
		if(TextUtils.isEmpty(text)) return null;

		// Lower-casing first lets the Latin switch list lower-case letters only.
		String s = text.toLowerCase();
		StringBuilder sb = new StringBuilder();
		for(int i = 0, length = s.length(); i < length; i++)
		{
			char ch = s.charAt(i);
			if(isHangul(ch))
			{
				char c = toConsonant(ch);
				switch(c)
				{
					case 'ㄱ':
					case 'ㄲ':
					case 'ㅋ':
						sb.append('4');
						break;
					case 'ㄴ':
					case 'ㄹ':
						sb.append('5');
						break;
					case 'ㄷ':
					case 'ㄸ':
					case 'ㅌ':
						sb.append('6');
						break;
					case 'ㅂ':
					case 'ㅃ':
					case 'ㅍ':
						sb.append('7');
						break;
					case 'ㅅ':
					case 'ㅆ':
					case 'ㅎ':
						sb.append('8');
						break;
					case 'ㅇ':
					case 'ㅁ':
						sb.append('0');
						break;
					case 'ㅈ':
					case 'ㅉ':
					case 'ㅊ':
						sb.append('9');
						break;
					// Reached by compound jamo such as ㄳ, which isHangul accepts but no case
					// lists; the character itself is appended.
					default:
						sb.append(ch);
						break;
				}
			}
			else
			{
				switch(ch)
				{
					// No digit for a space, so "Kim Lee" maps to "546533".
					case ' ':
						break;
					case '0':
						sb.append('0');
						break;
					case '1':
						sb.append('1');
						break;
					case 'a':
					case 'b':
					case 'c':
						sb.append('2');
						break;
					case 'd':
					case 'e':
					case 'f':
						sb.append('3');
						break;
					case 'g':
					case 'h':
					case 'i':
						sb.append('4');
						break;
					case 'j':
					case 'k':
					case 'l':
						sb.append('5');
						break;
					case 'm':
					case 'n':
					case 'o':
						sb.append('6');
						break;
					case 'p':
					case 'q':
					case 'r':
					case 's':
						sb.append('7');
						break;
					case 't':
					case 'u':
					case 'v':
						sb.append('8');
						break;
					case 'w':
					case 'x':
					case 'y':
					case 'z':
						sb.append('9');
						break;
					default:
						sb.append(ch);
						break;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Sets a lunar date at the start of its day; the 1-based month becomes the 0-based MONTH
	 * field. Adding 2637 turns a Gregorian-style year number into ICU's extended Chinese year, so
	 * 2024 becomes 4661.
	 */
	public static void setDateFields(ChineseCalendar dateTime, int year, int month, int day)
	{
		dateTime.set(com.ibm.icu.util.Calendar.EXTENDED_YEAR, year + 2637);
		dateTime.set(Calendar.MONTH, month - 1);
		// A new calendar starts at now: in a lunar leap month the flag would move the date a month on.
		dateTime.set(com.ibm.icu.util.Calendar.IS_LEAP_MONTH, 0);
		dateTime.set(Calendar.DAY_OF_MONTH, day);
		dateTime.set(Calendar.HOUR_OF_DAY, 0);
		dateTime.set(Calendar.MINUTE, 0);
		dateTime.set(Calendar.SECOND, 0);
	}

	/**
	 * Only the instant is copied, so the result is a Gregorian calendar in the default time zone
	 * showing the solar date of that lunar day.
	 */
	public static Calendar toCalendar(ChineseCalendar dateTime)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateTime.getTimeInMillis());
		return c;
	}

	/**
	 * Converts lunar year, 1-based month and day to the matching Gregorian calendar; a leap month
	 * cannot be chosen since setDateFields clears IS_LEAP_MONTH.
	 */
	public static Calendar createCalendar(int year, int month, int day)
	{
		ChineseCalendar dateTime = new ChineseCalendar();
		setDateFields(dateTime, year, month, day);
		return toCalendar(dateTime);
	}

	/**
	 * Fields are zero-padded digits around one underscore, so names built from this sort by time
	 * as plain text.
	 */
	public static String timestampForFileName()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * Local calendar days from time2's date to time1's, positive when time1 is later. Today's
	 * local midnight modulo a day gives how far local midnight sits from a UTC day boundary;
	 * subtracting it from both times aligns local days with 86400000 ms spans. In UTC+9 the offset
	 * is 54000000, and 00:30 tomorrow against 23:30 today gives 1.
	 */
	public static int daysBetween(long time1, long time2)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);	c.set(Calendar.MINUTE, 0);	c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long tick_midnight = c.getTimeInMillis();
		long midnightOffset = tick_midnight % 86400000L;
		long shiftedTime1 = time1 - midnightOffset;
		long shiftedTime2 = time2 - midnightOffset;
		return (int)(shiftedTime1/86400000L) - (int)(shiftedTime2/86400000L);
	}

	public static String formatDate(long time, boolean showDayOfWeek)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(showDayOfWeek ? "yyyy/MM/dd EEE" : "yyyy/MM/dd");
		return sdf.format(new Date(time));
	}

	/**
	 * Picks the English suffix by last digit, with 11, 12 and 13 (and 111, 212 and so on) taking
	 * "th": 21 gives "st", 112 gives "th". Negative numbers leave a negative remainder and get
	 * "th".
	 */
	public static String ordinalSuffix(int number)
	{
		int digit = number % 10;
		if((digit == 1) && (number % 100 != 11))
			return "st";
		else if((digit == 2) && (number % 100 != 12))
			return "nd";
		else if((digit == 3) && (number % 100 != 13))
			return "rd";
		else
			return "th";
	}

	/**
	 * Uses the largest unit whose threshold is strictly exceeded: 30-day months, days, hours,
	 * minutes, else seconds, each truncated. 90 minutes ago gives 1 hour with the "before" string,
	 * while exactly 24 hours still shows as 24 hours. Exactly now counts as "after", since diff is
	 * not above zero.
	 */
	public static String timeAgo(Context context, long milliseconds)
	{
		long diff = System.currentTimeMillis() - milliseconds;

		String postfix = " " + context.getString((diff > 0) ? R.string.before : R.string.after);

		// NOTE: diff는 음수일 수 있음
		if(diff < 0)
			diff = -diff;

		if(diff > 2592000000L)
			return (diff / 2592000000L + context.getString(R.string.unit_month) + postfix);
		else if(diff > 86400000L)
			return (diff / 86400000L + context.getString(R.string.unit_day) + postfix);
		else if(diff > 3600000L)
			return (diff / 3600000L + context.getString(R.string.unit_hour) + postfix);
		else if(diff > 1000 * 60)
			return (diff / (1000 * 60) + context.getString(R.string.unit_min) + postfix);
		else
			return (diff / 1000) + context.getString(R.string.unit_sec) + postfix;
	}

	public static ChineseCalendar createDateFromMillis(long value)
	{
		ChineseCalendar dateTime = new ChineseCalendar();
		dateTime.setTimeInMillis(value);

		return dateTime;
	}

	/**
	 * Returns true only when external storage is mounted and the backup folder exists or was
	 * created; each failure can show its own toast. The owner's read, write and execute bits are
	 * then set.
	 */
	public static boolean ensureBackupFolder(Context context, boolean showMessage)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if(showMessage)
				Toast.makeText(context, context.getString(R.string.cannot_use_media), Toast.LENGTH_SHORT).show();

			return false;
		}

		File folder = getBackupFolder();
		// mkdirs returns false when nothing was created, so exists() is tested first to keep an
		// existing folder from counting as a failure.
		if(!folder.exists() && !folder.mkdirs())
		{
			if(showMessage)
				Toast.makeText(context, context.getString(R.string.failed_create_backup_folder), Toast.LENGTH_SHORT).show();

			return false;
		}

		folder.setReadable(true);
		folder.setWritable(true);
		folder.setExecutable(true);

		return true;
	}

	/**
	 * Chooses the order by the given name's first character: Hangul appends it directly to the
	 * family name; other CJK puts the family name first with a space only when familyNameFirst is
	 * set; anything else puts the given name first, spaced by the same flag. A missing family name
	 * yields the given name, or "" for null.
	 */
	public static String joinName(String familyName, String givenName, boolean familyNameFirst)
	{
		if(TextUtils.isEmpty(familyName)) return (givenName == null ? "" : givenName);
		if(TextUtils.isEmpty(givenName)) return familyName;
		if(isHangul(givenName.charAt(0))) return familyName + givenName;
		if(isCjkChar(givenName.charAt(0))) return familyName + (familyNameFirst ? " " : "") + givenName;
		else return givenName + (familyNameFirst ? " " : "") + familyName;
	}

	public static String formatRank(Context context, int rank)
	{
		String rank_unit = context.getString(R.string.unit_rank);
		// An empty unit_rank string falls back to the English suffix, so 2 becomes "2nd".
		if(rank_unit.length() < 1) rank_unit = ordinalSuffix(rank);
		return Integer.toString(rank) + rank_unit;
	}

	/**
	 * Paths under /storage are returned as they are. Otherwise the DATA column is read, and null
	 * is returned when the query has no row.
	 * Null is also returned when the provider gives no cursor or no DATA column.
	 */
	public static String getFilePath(ContentResolver cr, Uri uri)
	{
		if(uri.getPath().startsWith("/storage")) return uri.getPath();

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
		if(cursor == null) return null;
		// The finally block closes the cursor on every return, the null ones included.
		try {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if(columnIndex < 0 || !cursor.moveToFirst()) return null;
			return cursor.getString(columnIndex);
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Only builds the path; ensureBackupFolder creates the folder.
	 */
	public static File getBackupFolder()
	{
		return new File(Environment.getExternalStorageDirectory(), "LinkAid");
	}

	/**
	 * Copies in 1 KB chunks, overwriting dst. The nested try blocks close the input even when
	 * opening the output throws, and close the output before the input.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];

				int len;
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp A value in dp (density independent pixels) unit
	 * @return The equivalent value in pixels, truncated to an int
	 */
	public static int dpToPx(float dp){
		// Density comes from the application context, so no view is needed; at 480 dpi the factor
		// is 3 and 25 dp gives 75 px.
		DisplayMetrics displayMetrics = MyApplication.getContext().getResources().getDisplayMetrics();
		return (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Minutes and seconds are zero-padded, and hours appear unpadded only when non-zero: 65 gives
	 * "01:05", 3725 gives "1:02:05".
	 */
	public static String formatDuration(Context context, int seconds)
	{
		final int hour = seconds / 3600;
		final int min = (seconds % 3600) / 60;
		final int sec = seconds % 60;
		String result = "";
		if(hour > 0) result += hour + ":";
		result += String.format("%02d:%02d", min, sec);
		return result;
	}

	/**
	 * Joins non-zero parts with unit strings; zero or a negative count leaves nothing and returns
	 * the no_data string.
	 */
	public static String formatDurationLong(Context context, int seconds, boolean withSeconds)
	{
		final int hour = seconds / 3600;
		int min = (seconds % 3600) / 60;
		final int sec = seconds % 60;
		String result = "";
		if(hour > 0) result += hour + context.getString(R.string.unit_hour) + " ";
		// 초를 표시하지 않으면 남은 초는 1분으로 올림
		if(!withSeconds && sec > 0) min++;
		if(min > 0) result += min + context.getString(R.string.unit_min) + " ";
		if(withSeconds && sec > 0) result += sec + context.getString(R.string.unit_sec);
		result = result.trim();
		return result.length() > 0 ? result : context.getString(R.string.no_data);
	}

	/** One generator for all key tones: each one holds a native audio track until released. */
	static ToneGenerator toneGenerator;

	/**
	 * While a call is active the key goes to the in-call service as DTMF; otherwise a 100 ms local
	 * tone plays on the music stream at volume 30 of 100. Digits map to the DTMF tone constants of
	 * the same value, '*' and '#' to 10 and 11, and any other character to its offset from '0'.
	 */
	public static void playDtmfTone(char c)
	{
		int toneType;
		if(MyInCallService.getInstance().getCalls().size() > 0) {
			MyInCallService.getInstance().sendDtmf(c);
		}
		else {
			if(toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 30);
			// Cuts off the tone from the previous key so fast presses don't overlap.
			toneGenerator.stopTone();
			switch(c) {
				case '0': toneType = 0; break;
				case '1': toneType = 1; break;
				case '2': toneType = 2; break;
				case '3': toneType = 3; break;
				case '4': toneType = 4; break;
				case '5': toneType = 5; break;
				case '6': toneType = 6; break;
				case '7': toneType = 7; break;
				case '8': toneType = 8; break;
				case '9': toneType = 9; break;
				case '*': toneType = 10; break;
				case '#': toneType = 11; break;
				default: toneType = c - '0'; break;
			}
			toneGenerator.startTone(toneType, 100);
		}
	}

	/**
	 * Number kept across a CALL_PHONE permission request, so a later placeCall with a null number
	 * can dial it.
	 */
	static String pendingNumber;

	/**
	 * Without permission, stores the number, requests CALL_PHONE with code 208 and dials nothing.
	 * With it, a null number falls back to the pending one and the call goes through a phone
	 * account of the app's connection service. activity must be a MainActivity, whose
	 * telecomManager is used.
	 */
	public static void placeCall(Activity activity, String number)
	{
		if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			pendingNumber = number;
			ActivityCompat.requestPermissions(activity,	new String[] { android.Manifest.permission.CALL_PHONE }, 208);
			return;
		}
		if(number == null && pendingNumber != null) number = pendingNumber;
		pendingNumber = number;
		if(TextUtils.isEmpty(number)) return;
		Bundle bundle = new Bundle();
		PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
			new ComponentName(activity.getApplicationContext(), MyConnectionService.class),
			"example"
		);
		bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
		TelecomManager telecomManager = ((MainActivity) activity).telecomManager;
		telecomManager.placeCall(Uri.fromParts("tel", number, null), bundle);
	}

	/**
	 * Depth-first over all descendants, group itself excluded; a nested group's matches are added
	 * before the group, which is added too if it matches type.
	 */
	public static <T extends View> ArrayList<T> findChildrenOfType(ViewGroup group, Class<T> type)
	{
		ArrayList<T> result = new ArrayList<>();
		int count = group.getChildCount();
		for(int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			if(child instanceof ViewGroup) {
				ArrayList<T> childrenOf = findChildrenOfType((ViewGroup) child, type);
				result.addAll(childrenOf);
			}
			if(type.isInstance(child)) result.add(type.cast(child));
		}
		return result;
	}

	/**
	 * Showing focuses view and opens the keyboard for it, or force-toggles the keyboard when view
	 * is null or refuses focus. Hiding ignores the argument and uses the focused view, with a new
	 * detached View standing in when nothing has focus.
	 */
	public static void toggleKeyboard(Activity activity, View view, boolean show)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(imm != null) {
			if(show) {
				if(view == null || !view.requestFocus()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				else {
					imm.showSoftInput(view, 0);
				}
			}
			else {
				view = activity.getCurrentFocus();
				if(view == null) view = new View(activity);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				view.clearFocus();
			}
		}
	}

	/**
	 * startActivity throws ActivityNotFoundException when no app handles ACTION_SENDTO.
	 */
	public static void sendSms(Activity activity, String number)
	{
		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		activity.startActivity(intent);
	}

	/**
	 * Explicit comparisons give the Integer.compare ordering without the overflow that returning x
	 * - y hits for far-apart values.
	 */
	public static int compareInts(int x, int y)
	{
		return x < y ? -1 : x == y ? 0 : 1;
	}

	public static int compareLongs(long x, long y)
	{
		return x < y ? -1 : x == y ? 0 : 1;
	}

	/**
	 * "010-1234-5678" gives "01012345678"; null gives "".
	 */
	public static String digitsOnly(String s)
	{
		return s != null ? s.replaceAll("[^0-9]", "") : "";
	}

	/**
	 * The current locale's country is the region hint; empty input gives null, and an empty
	 * formatting result returns the input unchanged.
	 */
	public static String formatPhoneNumber(String phoneNumber)
	{
		if(TextUtils.isEmpty(phoneNumber)) return null;
		Context context = MyApplication.getContext();
		String countryCode = context.getResources().getConfiguration().locale.getCountry();
		String result = PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
		return TextUtils.isEmpty(result) ? phoneNumber : result;
	}

	/**
	 * Replaces the layout's children with one chip per comma-separated tag, skipping empty pieces
	 * such as the one between two commas. Each chip carries groupIndex as its view tag, so the
	 * shared click listener can tell which group was clicked. Chips are 25 dp high and as wide as
	 * their text.
	 */
	public static void addHashtagViews(FlexboxLayout flexboxLayout, int groupIndex, String content, View.OnClickListener clickListener)
	{
		flexboxLayout.removeAllViews();
		Context context = flexboxLayout.getContext();
		String[] tags = content.split(",");
		if(tags.length > 0) {
			int height = LinkAidUtils.dpToPx(25f); // 25dp
			for(String tag : tags) {
				if(tag.length() > 0) {
					TextView textView = new TextView(context);
					textView.setText(tag);
					textView.setTag(groupIndex);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setPadding(
						dpToPx(2f),
						dpToPx(2f),
						dpToPx(20f),
						dpToPx(2f)
					);
					textView.setBackgroundResource(R.drawable.hashtag_bg);
					textView.setOnClickListener(clickListener);
					flexboxLayout.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, height);
				}
			}
		}
	}
}
