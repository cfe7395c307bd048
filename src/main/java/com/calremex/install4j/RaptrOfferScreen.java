/*
 * Installer form screen that stores an external installer file through its bean property and
 * publishes itself in the installer context under SCREEN_ID, so other installer code can look it
 * up. It also decides whether the offer may be shown and caches that answer in two static flags
 * for the rest of the process. The DEBUG_RAPTR compiler variable forces a yes. Otherwise
 * DISABLE_RAPTR forces a no, and failing both the answer is yes only on Windows.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.screens.FormScreen;

public class RaptrOfferScreen extends FormScreen implements InstallerScreen {

	public static final String SCREEN_ID = "RAPTR_OFFER_SCREEN";
	
	private ExternalFile raptr_installer_bin;
	
	@Override
	public void setInstallerContext(InstallerContext context) {
		super.setInstallerContext(context);
		// Registering the instance under SCREEN_ID lets later code fetch this screen with
		// context.getVariable(SCREEN_ID).
		context.setVariable(SCREEN_ID, this);
	}
	
	public void setRaptrInstaller(ExternalFile aFile) {
		raptr_installer_bin = aFile;
	}
	
	public ExternalFile getRaptrInstaller() {
		return raptr_installer_bin;
	}
	
	
	
	private static boolean	isOfferAllowed;
	private static boolean	isOfferAllowedComputed;

	/**
	 * Synchronized so that only the first caller computes the answer. Every later call returns the
	 * cached value, even when it passes a different context.
	 */
	public static synchronized boolean isOfferAllowed( Context install_context ) {
		if ( isOfferAllowedComputed ) {
			return isOfferAllowed;
		}

		isOfferAllowed = computeRaptrOfferAllowed( install_context, false );

		isOfferAllowedComputed = true;

		return isOfferAllowed;
	}

	/**
	 * @param verbose - print diags for each criteria check
	 */
	private static boolean computeRaptrOfferAllowed(Context install_context, boolean verbose) {
		
		// The debug flag is checked first, so when both DEBUG_RAPTR and DISABLE_RAPTR are set the
		// result is true.
		boolean debug_raptr = InstallUtil.getBooleanCompilerVariable(install_context,"DEBUG_RAPTR"); 
		
		if (debug_raptr)
			return true;
		
		boolean disable_raptr = InstallUtil.getBooleanCompilerVariable(install_context,"DISABLE_RAPTR");
		if (disable_raptr)
			return false;

		// only offered on Windows
		if (Util.isWindows()) {

						if (verbose) System.out.println ("Windows");

						return true;
		}

		return false; 
	}


	/**
	 * Prints the decision with verbose diagnostics. It passes a null context.
	 */
	public static void main(String[] args) {
		System.out.println( "result : " + computeRaptrOfferAllowed( null, true ));
	}

}
