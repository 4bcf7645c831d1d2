/*
 * Runs two independent license checks that share a static version string and a static dialog flag.
 * isUltimateUnlocked reads a flag from a companion package's shared preferences, then requires
 * that package to match this app's signature and to have been installed by the Play Store, and
 * writes the outcome as key "a" to this app's default preferences. checkLicense runs a
 * PiracyChecker with Play licensing and a signing-certificate check; success stores key "l" as
 * true, and failure shows at most one dialog at a time. version is null until isUltimateUnlocked
 * has run, so the dialog shows a real version only after that call.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import de.zallarex.video.tv.cast.browser.roku.R;

public class LicenseChecker {
	/**
	 * Stops a second failure dialog from stacking on an open one; each button and cancel clear it.
	 */
	private static boolean dialogShown = false;
	/**
	 * Built as versionName plus "." plus versionCode, so name "2.1" with code 45 gives "2.1.45".
	 */
	private static String version;

	public static boolean isUltimateUnlocked(Context context) {
		version = "?";
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		version = pInfo.versionName;
		version += "." + pInfo.versionCode;

		SharedPreferences upreffs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ueditor = upreffs.edit();

		try {
			// Throws NameNotFoundException when the companion package is not installed, which ends
			// the check with false.
			Context c = context.createPackageContext("de.zallarex.video.tv.cast.browser.ultimate", 0);
			SharedPreferences spf = c.getSharedPreferences("ultimate", 0);
			if (spf.contains("a")) {
			}
			// A missing "a" key in the companion's preferences counts as false.
			boolean b = spf.getBoolean("a", false);
			if(!b)
				return false;
			Log.d("LicenseChecker", "Ultimate app is installed, proceeding..");

			if (context == null) {
				return false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		// Unlocked only if the ultimate app shares this app's signature and came from Google Play
		boolean unlocked = false;
		if (context.getPackageManager().checkSignatures(context.getPackageName(), "de.zallarex.video.tv.cast.browser.ultimate") == PackageManager.SIGNATURE_MATCH) {
			if (TextUtils.equals("com.android.vending", context.getPackageManager().getInstallerPackageName("de.zallarex.video.tv.cast.browser.ultimate"))) {

				// Each path that gets past the companion checks writes "a" synchronously, so the
				// stored flag matches the result this method returns.
				ueditor.putBoolean("a", true);
				ueditor.commit();
				unlocked = true;

			} else {

				ueditor.putBoolean("a", false);
				ueditor.commit();
				unlocked = false;
			}
		} else {

			ueditor.putBoolean("a", false);
			ueditor.commit();
			unlocked = false;
		}

		return unlocked;
	}

	public static void checkLicense(final Context context) {

		final PiracyChecker checker = new PiracyChecker(context);
		checker.enableGooglePlayLicensing("YOUR_BASE64_LICENSE_KEY");
		checker.enableSigningCertificate("KKZFo6CpQGswPAv+ZcmGoZGXuMg=");
		checker.callback(new PiracyCheckerCallback() {

			@Override
			public void allow() {
				// The application context is used so the write does not depend on the caller's
				// lifetime; nothing here ever sets "l" back to false.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor;
				editor = prefs.edit();
				editor.putBoolean("l", true);
				editor.commit();
			}

			@Override
			public void dontAllow(PiracyCheckerError reason) {

				// Skipped while a dialog from an earlier failure is still open.
				if (!dialogShown) {
					try {
						final Context dialogContext = context;
						AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
						builder.setTitle(context.getResources().getString(R.string.app_unlicensed_free_title))
								.setMessage(context.getResources().getString(R.string.app_unlicensed_free_msg) +
										"\n\nError: " + reason.toString() + "\n\n" + context.getResources().getString(R.string.app_verson)+" "+ version)
								.setCancelable(true)
								.setPositiveButton(context.getResources().getString(R.string.app_unlicensed_free_google_play), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										dialogShown = false;
										try {

											// Opens this app's own store listing through a market:
											// link.
											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=" + context.getPackageName()));
											dialogContext.startActivity(intent);
										} catch (ActivityNotFoundException anf) {
											// When no app handles the market link, the context is
											// cast to an Activity and finished.
											if (!((Activity) dialogContext).isFinishing())
												((Activity) dialogContext).finish();
										}

									}
								})
								.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										dialogShown = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialogShown = false;
									}
								});
						builder.create().show();
						// Set only after show returns, so a failed show leaves the flag clear and
						// a later failure can try again.
						dialogShown = true;
					} catch (final WindowManager.BadTokenException e) {
						// Raised when the context's window can no longer host a dialog, for
						// example after its activity has finished.
						Log.e("LicenseChecker", "Fail to display Dialog (BadTokenException)");
					}
				}
			}
		});
		// The callback is registered above, before the checks start.
		checker.start();
	}

}
