/*
 * Keeps process-wide static licensing state and decides whether the app counts as licensed, in
 * trial or free. Callers first supply a Context, package and version names and device id and mcc
 * through the setters. getUriStr builds service URLs from those values, and readLicenseStr fetches
 * one line from the "chx" URL. That line is split into either a license string (exactly three
 * fields) or a trial string with an optional trial counter. aliCheck and aliTrial compare a stored
 * check number against a folded character hash of dates, package name and device id, and isFree
 * and isTrial combine the two results.
 */
package cz.rennetro.android.apczlib.lic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class licenseControl {
	/**
	 * 7*24*60*60*1000 = 604,800,000 ms, which still fits in int arithmetic before it is widened to
	 * long.
	 */
	public static final long autoCheckMillis = 7 * 24 * 60 * 60 * 1000;
	
	public static final String web_home = "http://android.applib.example";
	
	private static Context context = null;

	private static String packageName = null;
	private static String versionName = null;
	private static String deviceId = null;
	private static String mcc = null;
	private static String registerDate = null;
	private static String licenseDate = null;
	private static String licenseStr = null;
	private static String trialStr = null;
	private static String readerStr = null;
	private static String licenseCrc = null;
	/**
	 * Numeric form of licenseCrc, set in setLicenseStr; aliCheck requires it to be non-zero before
	 * comparing it with aliKey.
	 */
	private static long licenseCheck = 0;
	private static String chxUri = null;
	private static boolean forceFull = false;
	private static boolean forceFree = false;
	private static long licenseSTS = 0;
	/**
	 * Trial counter, counted in steps of (500 + last five digits of trialStr mod 500) seconds, the
	 * same unit getCurrJJ uses.
	 */
	private static Long trialJJ = null;
	
	/**
	 * Hash sums above this value are folded as sum % HASH_MODULUS + sum / HASH_MODULUS, which
	 * keeps them near 16 digits.
	 */
	private static final long HASH_MODULUS = 9999999999999999L;
	
	public static void forceFull(boolean force) {
		forceFull = force;
	}
	
	public static void forceFree(boolean force) {
		forceFree = force;
	}
	
	public static String getLicenseStr() {
		return licenseStr;
	}
	
	public static String getTrialStr() {
		return trialStr;
	}
	
	public static String getReaderStr() {
		return readerStr;
	}
	
	public static Long getTrialJJ() {
		return trialJJ;
	}
	
	/**
	 * Example: if trialStr ends in "01234", xSeed is 1234, the step is 500 + 234 = 734, and the
	 * result is epoch seconds / 734. Non-numeric tails leave xSeed at 0, which gives a 500-second
	 * step.
	 */
	public static Long getCurrJJ() {
		if (trialStr == null) return 0L;
		if (trialStr.length() < 5) return 0L;
		long seed = System.currentTimeMillis() / 1000;
		long xSeed = 0;
		try {
			xSeed = Long.parseLong(trialStr.substring(trialStr.length()-5));
		}
		catch (NumberFormatException e) {}
		return seed / (500 + xSeed % 500);
	}
	
	public static String getTrialStrJJ() {
		return getTrialStr() + "." + getTrialJJ();
	}
	
	/**
	 * Input is "trialStr.counter", for example "abc;def;123.4567". Anything other than exactly two
	 * non-empty parts clears trialStr, and an unparsable counter becomes 0.
	 */
	public static void setTrialStrJJ(String ts) {
		String[] parts = TextUtils.split(ts, "\\.");
		if ((parts.length == 2) && (parts[0].length() > 0) && (parts[1].length() > 0)) {
			trialStr = parts[0];
			try {
				trialJJ = Long.parseLong(parts[1]);
			}
			catch (NumberFormatException e) {
				trialJJ = 0L;
			}
		}
		else {
			trialStr = null;
			trialJJ = 0L;
		}
	}
	
	/**
	 * Reverses getCurrJJ: trialJJ * step * 1000 is the trial start in ms, and the result is the
	 * elapsed ms. A start in the future returns 604,800,001, one more than autoCheckMillis.
	 */
	public static Long getTrialAge() {		
		if (trialStr == null) return 0L;
		if (trialStr.length() < 5) return 0L;
		if (trialJJ == null) return 0L;
		long xSeed = 0;
		try {
			xSeed = Long.parseLong(trialStr.substring(trialStr.length()-5));
		}
		catch (NumberFormatException e) {}
		long T0 = trialJJ * (500 + xSeed % 500) * 1000;
		long T1 = System.currentTimeMillis();
		if (T1 < T0) return (7 * 24 * 60 * 60 * 1000 + 1L);
		return T1 - T0;
	}
	
	public static void setContext(Context c) {
		context = c;
	}
	
	public static void setPkgInfo(String pkgName, String verName) {
		packageName = pkgName;
		versionName = verName;
	}
	
	public static void setUsrInfo(String devId, String u_mcc) {
		deviceId = devId;
		mcc = u_mcc;
	}
	
	/**
	 * Returns false when setContext has not been called or no active network is reported.
	 */
	public static boolean hasActiveNetConnection() {
		boolean has = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				has = ni.isConnected();
			}
		}
		return has;
	}
	public static String getPkgUriStr() {return getUriStr("pkg");}
	public static String getChkUriStr() {return getUriStr("chk");}
	public static String getChxUriStr() {return getUriStr("chx");}
	public static String getCTSUriStr() {return getUriStr("cts");}
	/**
	 * Builds web_home/menu/package/version/mcc/deviceId/crc/ and returns null if any part is null
	 * or empty.
	 */
	private static String getUriStr(String menu) {
		if (menu.length() == 0) return null;
		if (packageName == null) return null;
		if (packageName.length() == 0) return null;
		if (versionName == null) return null;
		if (versionName.length() == 0) return null;
		if (mcc == null) return null;
		if (mcc.length() == 0) return null;
		if (deviceId == null) return null;
		if (deviceId.length() == 0) return null;
		return web_home + "/" + menu + "/" + packageName + "/" + versionName + "/" + mcc + "/" + deviceId + "/" + uriCrc(packageName, versionName, mcc, deviceId) + "/";
	}
	
	public static String readLicenseStr() throws IOException {
		String lStr = null;
		// aliKey hashes registerDate and licenseDate, so it must run after both are assigned. The
		// three-field result then passes through setLicenseStr, which makes licenseCheck equal
		// aliKey.
		if (forceFull) {
			String dummy = "2012-01-01 00:00:00";
			registerDate = dummy;
			licenseDate = "2012-01-01 00:00:01";
			dummy += ";" + licenseDate;
			dummy += ";" + aliKey();
			lStr = dummy;
		}
		else {
			chxUri = licenseControl.getChxUriStr();
			URL url;
			HttpURLConnection urlConnection = null;
			try {
			  url = new URL(chxUri);
			  urlConnection = (HttpURLConnection) url.openConnection();
			  InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			  BufferedReader r = new BufferedReader(new InputStreamReader(in));
			  lStr = r.readLine();
			  // Reached only after a line was read, so on an IOException the earlier license and
			  // trial values stay in place.
			  setLicenseStr(null);
			  trialStr = null;
			}
			catch (IOException e) { }
			finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
					urlConnection = null;
				}
			}
		}
		String retStr = "";
		if (lStr != null) {
			readerStr = lStr;
			String[] parts = TextUtils.split(lStr, ";");
			// With forceFree only the first field is kept. The one-field result goes to trialStr,
			// where aliTrial finds no second field and fails.
			int p0 = (forceFree) ? 1 : 3;
			for (int i = 0; ((i < p0) && (i < parts.length)); i++) {
				if (i > 0) retStr += ";";
				retStr += parts[i];
			}
			// A fourth field holds the trial counter; it never enters retStr because at most three
			// fields are copied.
			if (parts.length == 4) {
				try {
					trialJJ = Long.parseLong(parts[3]);
				}
				catch (NumberFormatException e) {
					trialJJ = 0L;
				}
			}
			else {
				trialJJ = 0L;
			}
			if (parts.length == 3) {
				setLicenseStr(retStr);
			}
			else {
				trialStr = retStr;
			}
		}
		return retStr;
	}
	
	public static void setLicenseStr(String lStr) {
		// All parsed fields are reset first, so a string with fewer fields leaves the later ones
		// null.
		registerDate = null;
		licenseDate = null;
		licenseCrc = null;
		licenseStr = lStr;
		if (licenseStr == null) return;
		String[] parts = TextUtils.split(licenseStr, ";");
		if (parts.length > 0) registerDate = parts[0];
		if (parts.length > 1) licenseDate = parts[1];
		if (parts.length > 2) licenseCrc = parts[2];
		if (licenseCrc != null) licenseCheck = Long.parseLong(licenseCrc);
	}
	
	public static long getLicenseSTS() {
		return licenseSTS;
	}
	
	public static void setLicenseSTS(long sts) {
		licenseSTS = sts;
	}
	
	/**
	 * Hashes from the last character to the first. Example: "ab" gives (0+98)*7 = 686, then
	 * (686+97)*7 = 5481.
	 */
	private static long hashString(String s) {
		long hash = 0;
		for (int i = s.length()-1; i >= 0; i--) {
			hash = (hash + (long)s.codePointAt(i)) * 7;
			if (hash > HASH_MODULUS) hash = hash % HASH_MODULUS + hash / HASH_MODULUS;
		}
		return hash;
	}
	
	public static long ix(long seed, String s) {
		long key = seed + hashString(s);
		if (key > HASH_MODULUS) key = key % HASH_MODULUS + key / HASH_MODULUS;
		return key;
	}
	
	public static long aliKey() {
		long key = 0;
		// Stays 0 until both dates, packageName and deviceId are set.
		if (registerDate != null && licenseDate != null && packageName != null && deviceId != null) {
			key = hashString(registerDate) + hashString(licenseDate) + hashString(packageName) + hashString(deviceId);
			if (key > HASH_MODULUS) key = key % HASH_MODULUS + key / HASH_MODULUS;
		}
		return key;
	}
	
	public static boolean aliCheck() {
		boolean isOK = false;
		if (!isOK) {
			if (context != null) {
				String packName = context.getPackageName();
				String licPackName = packName + ".LicenseKey";
				PackageManager packageManager = context.getPackageManager();
				// A non-negative result counts as licensed; SIGNATURE_MATCH is 0.
				int signatureCheck = packageManager.checkSignatures(packName, licPackName);
				isOK = (signatureCheck >= 0);
			}
		}
		if (!isOK) {
			isOK = ((licenseCheck != 0) && (aliKey() == licenseCheck));
		}
		return isOK;
	}
	
	/**
	 * Expects trialStr as "register;now;check" and recomputes the aliKey-style sum from its first
	 * two fields.
	 */
	public static boolean aliTrial() {
		if (trialStr == null) return false;
		String[] parts = TextUtils.split(trialStr, ";");
		String tReg = null;
		String tNow = null;
		String tCrc = null;
		Long trialCheck = 0L;
		if (parts.length > 0) tReg = parts[0];
		if (parts.length > 1) tNow = parts[1];
		if (parts.length > 2) tCrc = parts[2];
		if (tCrc != null) trialCheck = Long.parseLong(tCrc);
		if (tReg == null) return false;
		if (tNow == null) return false;
		if (packageName == null) return false;
		if (deviceId == null) return false;
		long key = hashString(tReg) + hashString(tNow) + hashString(packageName) + hashString(deviceId);
		if (key > HASH_MODULUS) key = key % HASH_MODULUS + key / HASH_MODULUS;
		return (key == trialCheck);
	}
	
	/**
	 * Same sum-and-fold as aliKey, applied to the four URL parts; it becomes the last path segment
	 * in getUriStr.
	 */
	public static String uriCrc(String p, String v, String m, String d) {
		long crc = hashString(p) + hashString(v) + hashString(m) + hashString(d);
		if (crc > HASH_MODULUS) crc = crc % HASH_MODULUS + crc / HASH_MODULUS;
		return Long.toString(crc);
	}
	
	public static boolean isFree() {
		// A passing license check overrides the trial result, so a licensed install is never
		// reported as trial.
		return (!aliCheck()) && (!aliTrial());
	}
	
	public static boolean isTrial() {
		if (aliCheck()) return false;
		return aliTrial();
	}
}
