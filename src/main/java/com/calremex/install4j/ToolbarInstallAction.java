/*
 * Installer action that downloads toolbar packages and installs them for the current platform,
 * using URLs and parameters from the ToolbarOfferScreen registered under
 * ToolbarOfferScreen.SCREEN_ID. On Windows it launches a downloaded executable with parameters
 * assembled from the screen and two context options. On other platforms it first installs the
 * macOS archive: it extracts the archive and runs each .pkg inside through the system installer.
 * When getFirefoxInstallPath finds a folder, it then unpacks an extension archive into every
 * profile under it. Download progress goes to the installer progress bar, and on the non-Windows
 * path the bar is split into two halves. Failed downloads are logged as install events rather than
 * aborting, and execute always returns true.
 */
package com.calremex.install4j;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.FileOptions;
import com.install4j.api.context.OverwriteMode;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.LaunchHelper;
import com.install4j.runtime.installer.helper.fileinst.FileInstaller;
import com.install4j.api.unix.UnixFileSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolbarInstallAction extends SystemInstallOrUninstallAction implements InstallAction {

	public boolean execute( final Context context) throws UserCanceledException {
		ToolbarOfferScreen screen = (ToolbarOfferScreen)context.getVariable(ToolbarOfferScreen.SCREEN_ID);
		
		final Downloader.DownloaderListener listener = new Downloader.DownloaderListener() {
			public void reportProgress(int percentCompleted) {
				context.getProgressInterface().setPercentCompleted(percentCompleted);
			}
		};
		
		if (Util.isWindows()) {
			installWinExecToolbars(context, screen, listener);
		}
		else {
			// The first download fills the lower half of the bar through integer halving. For
			// example, 80% reported becomes 40, and 100% becomes 50.
			installSafariToolbars(context, screen, new Downloader.DownloaderListener() {
				public void reportProgress(int percentCompleted) {
					listener.reportProgress(percentCompleted / 2);
				}});
			
			// The second download fills the upper half. For example, 60% becomes 50 + 30 = 80.
			final Downloader.DownloaderListener listener2 = new Downloader.DownloaderListener() {
				public void reportProgress(int percentCompleted) {
					listener.reportProgress(50 + percentCompleted / 2);					
				}
			};
			
			if (InstallUtil.getFirefoxInstallPath() != null)
				installFirefoxToolbars(context, screen, listener2);
		}
		
		return true;
	}
	
	private void installWinExecToolbars(Context context,
			ToolbarOfferScreen screen, Downloader.DownloaderListener listener) {
		// Guard so the method does nothing if called on another platform.
		if (!Util.isWindows())
			return;
		
		if (screen.getWinExecToolbarDownloadURL() != null) {
			File dlFile = Downloader.downloadToTempFile(screen.getWinExecToolbarDownloadURL(), "vz_toolbar_winexec_", listener);
			
			if (dlFile == null || !dlFile.exists()) {
				InstallUtil.logInstallEvent(context, "TOOLBAR_DL_FAILED_WINEXEC");
			}
			else {
				try {
					// Parameters start from the core string, and each enabled context option
					// appends its own string after a space. The whole string is then split on
					// single spaces into arguments. For example, core "/a" plus secondary "/b"
					// becomes "/a /b", which splits into ["/a", "/b"].
					String[] customInstallParameters = null;
					String prms = screen.getWinExecInstallParametersCore();
					if (context.getBooleanVariable("INSTALL_TOOLBAR_SECONDARY_OPTION")) {
						prms += " " + screen.getWinExecInstallParametersSecondary();
					}
					if (context.getBooleanVariable("INSTALL_TOOLBAR_TERTIARY_OPTION")) {
						prms += " " + screen.getWinExecInstallParametersTertiary();
					}
					if (prms != null) {
						customInstallParameters = prms.split(" ");
					}

					// Launched with the download's own folder as the working directory. Any
					// Throwable is printed and the action continues.
					LaunchHelper.launchFinishExecutable(dlFile, customInstallParameters, dlFile.getParentFile());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	private void installFirefoxToolbars(Context context,
			ToolbarOfferScreen screen, Downloader.DownloaderListener listener) {
		if (InstallUtil.getFirefoxInstallPath() == null)
			return;
			
		File dlFileFirefox = null;
		// The URL is chosen by platform. A null or empty URL leaves dlFileFirefox null, so the
		// failure event is logged and nothing is unpacked.
		String url = Util.isWindows() ? screen.getFirefoxToolbarWinDownloadURL()
																	: screen.getFirefoxToolbarMacDownloadURL();
		if (url != null && !url.equals(""))
			dlFileFirefox = Downloader.downloadToTempFile(url, "vz_toolbar_ff_", listener);
		
		if (dlFileFirefox == null || !dlFileFirefox.exists()) {
			InstallUtil.logInstallEvent(context, "TOOLBAR_DL_FAILED_FF");
		}
		else {
			try {
				File firefoxProfileRoot = InstallUtil.getFirefoxInstallPath();
				if (firefoxProfileRoot == null || !firefoxProfileRoot.exists() || !firefoxProfileRoot.isDirectory())
					return;
				
				// Every existing directory directly under the profile root is treated as a
				// profile. The archive is unpacked into extensions/<extension id> inside it, and
				// that step is skipped when the extension ID is null.
				File[] profiles = firefoxProfileRoot.listFiles();
				for (int i = 0; i < profiles.length; i++) {
					File profile = profiles[i];
					if (!profile.exists() || !profile.isDirectory())
						continue;

					File extensionDir = new File(profile, "extensions");
					extensionDir.mkdirs();
					
					String extensionId = screen.getFirefoxExtensionID();
					if (extensionId != null)
						extractZip(dlFileFirefox, new File(extensionDir, extensionId));
				
				}
			} catch (Throwable t) {
				InstallUtil.showException(t);
			}
		}
	}

	private void installSafariToolbars(Context context,
			ToolbarOfferScreen screen, Downloader.DownloaderListener listener) {
		if (Util.isMacOS() && screen.getSafariToolbarMacDownloadURL() != null) {
			File dlFile = Downloader.downloadToTempFile(screen.getSafariToolbarMacDownloadURL(), "vz_toolbar_sf_", listener);
			
			if (dlFile == null || !dlFile.exists()) {
				InstallUtil.logInstallEvent(context, "TOOLBAR_DL_FAILED_SF");
			}
			else {
				try {
					// The extract folder sits beside the download and is named after it without
					// its last extension. For example, x.zip is extracted into folder x.
					File extractFolder = new File(dlFile.getParentFile(), 
							dlFile.getName().substring(0, dlFile.getName().lastIndexOf(".")));
					extractZip(dlFile, extractFolder);
					
					File[] packageInstallers = extractFolder.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".pkg");
						}
					});
					
					// The launcher file comes from a context variable and is copied into the
					// extract folder under a fixed name. If the copy fails, the original file is
					// used instead.
					File vuzeInstaller = (File) context.getVariable("EXTF_VuzeToolbarInstaller");
					
					File vuzeInstaller2 = new File(extractFolder, "Vuze Installer");
					if (!FileUtil.copyFile(vuzeInstaller, vuzeInstaller2)) {
						vuzeInstaller2 = vuzeInstaller;
					}
					
					if (vuzeInstaller2 != null && vuzeInstaller2.exists()) {
						// The launcher is made executable. It then runs once per .pkg with the
						// system installer command line targeting the root volume. waitFor makes
						// the packages install one at a time.
						UnixFileSystem.setMode("755", vuzeInstaller2);
						for (int i = 0; i < packageInstallers.length; i++) {
							File file = packageInstallers[i];
							Process process = LaunchHelper.launchFinishExecutable(
									vuzeInstaller2, new String[] {
											"/usr/sbin/installer", "-pkg",
											file.getAbsolutePath(), "-target",
											"/",
									}, vuzeInstaller2.getParentFile());
							process.waitFor();
						}
					}
				} catch (Throwable t) {
					InstallUtil.showException(t);
				}
			}
		}
	}

	/**
	 * Streams zip entries in archive order. Each entry name is converted to platform separators
	 * and resolved under outputDir, and any entry whose canonical path falls outside outputDir is
	 * skipped. Directories get the entry's timestamp, plus mode 755 when not on Windows. Files go
	 * through FileInstaller with mode 755 and OverwriteMode.NEVER, so existing files are kept. Any
	 * Throwable stops the extraction, and the method returns normally.
	 */
	private void extractZip(File toolbarZip, File outputDir) {
		try {
			if (toolbarZip == null || !toolbarZip.exists() || outputDir == null)
				return;
			
			if (!outputDir.exists())
				outputDir.mkdirs();
			
	  	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(toolbarZip));
	  	ZipInputStream zis = new ZipInputStream(bis);
	  	ZipEntry ze = zis.getNextEntry();

	  	while (ze != null) {
	  		File extractTo = new File(outputDir, getEntryName(ze));

	  		if (!isWithinDir(outputDir, extractTo)) {
	  			ze = zis.getNextEntry();
	  			continue;
	  		}

	  		if (ze.isDirectory()) {
				FileInstaller.getInstance().createDirectory(extractTo);
		  		extractTo.setLastModified(ze.getTime());
		  		if (!InstallerUtil.isWindows()) {
		  			UnixFileSystem.setMode("755", extractTo);
		  		}
	  		} else {
	  			FileInstaller.getInstance().install(zis, extractTo,
	  					new FileOptions("755", OverwriteMode.NEVER, false));
	  		}
	  		ze = zis.getNextEntry();
	  	}

	  	zis.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Uses canonical paths, so ".." segments and links are resolved before comparing. A separator
	 * is appended to the base so that a sibling such as /out2 is not counted as inside /out. The
	 * directory itself counts as within.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private String getEntryName(ZipEntry ze) {
		String name = ze.getName();
		// Zip names may use either slash, so they are normalised to the current platform's
		// separator before being resolved.
		return Util.isWindows() ? name.replace('/', '\\') : name.replace('\\', '/');
	}
}
