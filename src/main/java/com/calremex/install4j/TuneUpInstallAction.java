/*
 * Installer action that downloads and installs a media add-on, using URLs from the
 * TuneUpOfferScreen registered under TuneUpOfferScreen.SCREEN_ID. On macOS 10.4 or later it picks
 * the URL by minor version and unzips the download into /Applications. It then copies the bundled
 * visualizer plug-in into the user's Library plug-in folder with cp -R. On Windows it runs the
 * downloaded installer silently with /S, and on exit code 0 it records acceptance through
 * InstallUtil.offerAccepted. Outcomes are logged as install events, and execute always returns
 * true.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;
import com.install4j.runtime.installer.helper.LaunchHelper;

import java.io.File;

public class TuneUpInstallAction extends SystemInstallOrUninstallAction implements
		InstallAction {

	public boolean execute( final Context context) throws UserCanceledException {
		TuneUpOfferScreen screen = (TuneUpOfferScreen)context.getVariable(TuneUpOfferScreen.SCREEN_ID);
		
    installTuneup( context, screen );
		
		return true;
	}
	
	private void installTuneup( final Context context, TuneUpOfferScreen screen ) {
		// The listener and the log call check for a null context, which lets main run this method
		// without an installer.
		final Downloader.DownloaderListener listener = new Downloader.DownloaderListener() {
			public void reportProgress(int percentCompleted) {
				if ( context != null ){
					context.getProgressInterface().setPercentCompleted(percentCompleted);
				}
			}};
			
		if ( context != null ){
  		Util.logInfo(this, "About to install TuneUp");
		}
		
		if ( Util.isMacOS()) {
			int[] version = InstallUtil.getOsVersion();
			// Only the first two version numbers are used. Fewer than two parts, or a major
			// version below 10, returns without doing anything.
			if ( version.length < 2 || version[0] < 10 ){
				return;
			}
			
			File dlFile = null;

			String dlUrl = null;
			
			// Minor version 4 uses the 10.4 URL, and 5 or above uses the 10.5 URL. A lower minor
			// version or a null screen leaves dlUrl null, so nothing is downloaded.
			if ( screen != null && version[1] == 4) {
				dlUrl = screen.getOSX104TuneupDownloadUrl();
			} else if ( screen != null && version[1] >= 5) {
				dlUrl = screen.getOSX105TuneupDownloadUrl();
			}
		
			try{
				final String prefix = "vz_tuneup_osx_";
				if ( dlUrl != null) {
					dlFile = Downloader.downloadToTempFile( dlUrl , prefix, listener);
		
					if (dlFile != null && dlFile.exists()) {
						File applicationsFolder = new File ("/Applications/");
				
						if (applicationsFolder.exists() && applicationsFolder.isDirectory()) {
							InstallUtil.extractZip(dlFile, applicationsFolder);
		
							String homeDirPath = System.getProperty("user.home");
				
							File homeDir = new File(homeDirPath);
		
							if (homeDir.exists() && homeDir.isDirectory()) {
		
								File pluginFolder = new File(homeDir, "Library/iTunes/iTunes Plug-ins/");
				
								// The plug-in is copied only when the Library plug-in folder
								// already exists; the TuneUp subfolder is created if it is
								// missing. An existing bundle is left alone, and in that case no
								// event is logged.
								if (pluginFolder.exists() && pluginFolder.isDirectory()) {
		
									File tuneupFolder = new File(pluginFolder, "TuneUp");
				
									if (!tuneupFolder.exists())
										tuneupFolder.mkdir();
				
									File tuneupPlugin = new File(tuneupFolder, "TuneUp Visualizer.bundle");
				
									if (!tuneupPlugin.exists()) {
										File tuneupPluginOriginal = new File(applicationsFolder, "TuneUp.app/Contents/Resources/tuPlugin/TuneUp Visualizer.bundle");
		
										String[] command = new String[] { "/bin/cp", "-R", tuneupPluginOriginal.getAbsolutePath(), tuneupFolder.getAbsolutePath() };
				
										Process p = Runtime.getRuntime().exec(command);
		
										// waitFor returns cp's exit code, and only 0 is logged as
										// success.
										int res = p.waitFor();
		
										if(res == 0 ){
											InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_SUCCEEDED");
										}else{
											InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_FAILED");
										}
									}
								}
							}		
						}
					}
				}
			}catch( Exception e ){
				InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_FAILED");
			}
		}
	
		if ( Util.isWindows() && screen != null && screen.getWindowsTuneupDownloadUrl() != null) {
			Util.logInfo(this, "Downloading TuneUp from " + screen.getWindowsTuneupDownloadUrl());
			final String prefix = "vz_tuneup_winexec_";
			File dlFile = Downloader.downloadToTempFile( screen.getWindowsTuneupDownloadUrl() , prefix, listener);
		
			if (dlFile == null || !dlFile.exists()) {
				InstallUtil.logInstallEvent(context, "TUNEUP_DL_FAILED_WINEXEC");
			}
			else {
				try {
					// Runs the installer with the silent flag /S in the download's folder, then
					// waits for it to exit.
					Process p = LaunchHelper.launchFinishExecutable(dlFile, new String[]{"/S"}, dlFile.getParentFile());
		
					int res = p.waitFor();
		
					if(res != 0 ){
						InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_FAILED");
					}else{
						InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_SUCCEEDED");
						InstallUtil.offerAccepted( "tuneup" );
					}
					
				} catch (Throwable t) {
					t.printStackTrace();
					InstallUtil.logInstallEvent(context, "TUNEUP_INSTALL_FAILED");
				}
			}
		}
	}
	
  	public static void main(String[] args) {
      // Runs the install outside the installer with a null context and a null screen.
      new TuneUpInstallAction().installTuneup(null,null);
  	}

}
