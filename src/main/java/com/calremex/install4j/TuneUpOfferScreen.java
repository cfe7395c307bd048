/*
 * Installer form screen for the add-on offer. It holds image, licence and download-URL bean
 * properties and registers itself in the context under SCREEN_ID. It also decides once per process
 * whether the offer is shown. Besides the yes/no answer, the decision writes the TUNEUP_WINDOWS,
 * TUNEUP_OSX, TUNEUP_ITUNES and TuneUpApp context variables, which the static is... helpers read
 * back. The check requires a listed country. On macOS it then requires version 10.4 or later and
 * the app missing from /Applications. On Windows it requires a missing or empty install folder, a
 * registry key for the media player, and InstallUtil.isOfferAllowed.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.beans.screens.FormScreen;

import java.io.File;

public class TuneUpOfferScreen extends FormScreen implements InstallerScreen {
	public static final String SCREEN_ID = "TUNEUP_OFFER_SCREEN";
	
	private ExternalFile tuneup_image_wmp;
	private ExternalFile tuneup_image_itunes;
	private ExternalFile tuneup_image_osx;
	
	private String tuneup_osx104_dl_url;
	private String tuneup_osx105_dl_url;
	
	private String tuneup_windows_dl_url;
	
	private ExternalFile tuneup_license;
	
	

	@Override
	public void setInstallerContext( InstallerContext context) {
		super.setInstallerContext( context );
		context.setVariable( SCREEN_ID, this );
	}
	
	public void setTuneupImageITunes(ExternalFile tuneup_image_itunes) {
		this.tuneup_image_itunes = tuneup_image_itunes;
	}
	
	public ExternalFile getTuneupImageITunes() {
		return tuneup_image_itunes;
	}
	
	public void setTuneupImageWMP(ExternalFile tuneup_image_wmp) {
		this.tuneup_image_wmp = tuneup_image_wmp;
	}
	
	public ExternalFile getTuneupImageWMP() {
		return tuneup_image_wmp;
	}
	
	public void setTuneupImageOSX(ExternalFile tuneup_image_osx) {
		this.tuneup_image_osx = tuneup_image_osx;
	}
	
	public ExternalFile getTuneupImageOSX() {
		return tuneup_image_osx;
	}
	
	public void setTuneupLicense(ExternalFile tuneup_license) {
		this.tuneup_license = tuneup_license;
	}
	
	public ExternalFile getTuneupLicense() {
		return this.tuneup_license;
	}
	
	public String getWindowsTuneupDownloadUrl() {
		// The URL getters pass the stored value through replaceVariables, so installer variable
		// references in the configured URL are resolved each time the getter is called.
		return replaceVariables(tuneup_windows_dl_url);
	}
	
	public void setWindowsTuneupDownloadUrl(String url) {
		this.tuneup_windows_dl_url = url;
	}
	
	public String getOSX104TuneupDownloadUrl() {
		return replaceVariables(tuneup_osx104_dl_url);
	}
	
	public void setOSX104TuneupDownloadUrl(String url) {
		this.tuneup_osx104_dl_url = url;
	}
	
	public String getOSX105TuneupDownloadUrl() {
		return replaceVariables(tuneup_osx105_dl_url);
	}
	
	public void setOSX105TuneupDownloadUrl(String url) {
		this.tuneup_osx105_dl_url = url;
	}
	
	private static boolean	isOfferAllowed;
	private static boolean	isOfferAllowedComputed;

	/**
	 * Synchronized with the same once-only caching as the other offer screens: only the first call
	 * computes, and later calls return the cached result regardless of the context passed.
	 */
	public static synchronized boolean isTuneupOfferAllowed( Context install_context ) {
		if ( isOfferAllowedComputed ) {
			return isOfferAllowed;
		}

		isOfferAllowed = computeTuneupOfferAllowed( install_context, false );

		isOfferAllowedComputed = true;

		return isOfferAllowed;
	}
   
	/**
	 * These readers return false for a null context.
	 */
	public static boolean isiTunesOffer(Context install_context){
		if( install_context == null ){
			return false;
		}
		return install_context.getBooleanVariable("TUNEUP_ITUNES");
	}
	
	public static boolean isWindowsOffer(Context install_context){
		if( install_context == null ){
			return false;
		}
		return install_context.getBooleanVariable("TUNEUP_WINDOWS");
	}
	
	public static boolean isOSXOffer(Context install_context){
		if( install_context == null ){
			return false;
		}
		return install_context.getBooleanVariable("TUNEUP_OSX");
	}
	
	/**
	 * Besides the flag, this sets TuneUpApp to one of two player display names depending on
	 * enabled. With a null context nothing is written.
	 */
	public static void setiTunesOffer(Context install_context, boolean enabled){
		if( install_context != null ){
			install_context.setVariable("TUNEUP_ITUNES", new Boolean(enabled) );
		}
		
		if ( enabled ){
			if( install_context != null ){
				install_context.setVariable("TuneUpApp", "iTunes" );
			}
		}else {
			if( install_context != null ){
				install_context.setVariable("TuneUpApp", "Windows Media Player" );
			}
		}
		
	}
	
	public static void setWindowsOffer(Context install_context, boolean enabled){
		if( install_context != null ){
			install_context.setVariable("TUNEUP_WINDOWS", new Boolean(enabled) );
		}
	}
	
	public static void setOSXOffer(Context install_context, boolean enabled){
		if( install_context != null ){
			install_context.setVariable("TUNEUP_OSX", new Boolean(enabled) );
		}
	}
	
	/**
	 * @param verbose - print diags for each criteria check
	 */
	private static boolean computeTuneupOfferAllowed(Context install_context, boolean verbose) {
		
		// Both platform flags are cleared first. Later branches set them before all their checks
		// are done, so a flag can stay true while the method returns false, for example on macOS
		// when the app is already present.
		setWindowsOffer(install_context, false);
		setOSXOffer(install_context, false);
		
			
				
			// Offer only shown in the countries of this list
				boolean isInTuneupCountry = InstallUtil.isInCountry("US,CA,GB,AU,DE,NL,FR,IT,ES,PL,SE,AT,BE,IE,CH,DK,FI,NO");		
				
				if (verbose) System.out.println ("isInTuneupCountry : " + isInTuneupCountry );
							
				if ( !isInTuneupCountry ) {
					return false;
				}
				
				if (Util.isMacOS()) {
							int[] version = InstallUtil.getOsVersion();
							// Returns false for fewer than two version parts, a major below 10, or
							// a minor below 4. For example, [10,3] is rejected and [10,5]
							// continues.
							if ( version.length < 2 || version[0] < 10 || version[1] < 4){
								return false;
							}
							
							
							if (verbose) System.out.println ("Mac OSX");
								
							setOSXOffer(install_context, true);
							setiTunesOffer(install_context, true);
							
							File applicationsTuneup = new File ("/Applications/TuneUp.app");
							
							// The offer is made only when the app is absent. If it exists, control
							// falls through to the final return false.
							if (!applicationsTuneup.exists()) {
								return true;
							}
						
				} else if (Util.isWindows()) {
							setWindowsOffer(install_context, true);
							
							if (verbose) System.out.println ("Windows");
													// already installed? don't show a new offer!
							File tuneupSilentInstaller = new File("c:\\Program Files\\TuneUpMedia\\");
													
							// A non-empty install folder means the add-on is already there, so no
							// offer is made.
							if (tuneupSilentInstaller.exists() && tuneupSilentInstaller.isDirectory() && tuneupSilentInstaller.listFiles().length > 0) {
													if (verbose) System.out.println ("c:\\Program Files\\TuneUpMedia\\ is not empty");
														return false; 
							}
												
							boolean iTunesInstalled = WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE,"SOFTWARE\\Apple Computer, Inc.\\iTunes");
							
							if (verbose) System.out.println ("iTunesInstalled : " +iTunesInstalled );
							
							// The flag is cleared and then set again only when the registry key
							// exists. This keeps TUNEUP_ITUNES and TuneUpApp matching the result
							// of the registry check.
							setiTunesOffer(install_context, false);
							if(iTunesInstalled ){
								setiTunesOffer(install_context, true);
							}
						
							if(!iTunesInstalled ){
								return false; // only offered when iTunes is installed
							}
						
							// offer no longer allowed? don't show a new offer!
							boolean offerAllowed = InstallUtil.isOfferAllowed("tuneup");
							
							if (verbose) System.out.println ("offerAllowed : " +offerAllowed );
							
							if (!offerAllowed) {
								return false;
							}
								
							return true; 
				}
								
								return false; 
	}


	public static void main(String[] args) {
		// Runs the check with verbose output and a null context. The setters skip writing when the
		// context is null.
		System.out.println( "result : " + computeTuneupOfferAllowed( null, true ));
	}

}
