/*
 * An install4j form screen that holds the settings of the toolbar offer. These are download URLs
 * for a Windows executable, for Firefox on Windows and Mac and for Safari on Mac, three sets of
 * Windows install parameters, and a Firefox extension id. When it gets its context, the screen
 * stores itself as an installer variable under SCREEN_ID. Code that holds only the context can
 * then fetch the screen and read these settings.
 */
package com.calremex.install4j;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.screens.FormScreen;

public class ToolbarOfferScreen extends FormScreen implements InstallerScreen {
	/**
	 * Name of the installer variable whose value is this screen.
	 */
	public static final String SCREEN_ID = "TOOLBAR_OFFER_SCREEN";
	
	private String win_exec_toolbar_dl_url;
	private String win_exec_install_parameters_core;
	private String win_exec_install_parameters_secondary;
	private String win_exec_install_parameters_tertiary;
	
	private String firefox_toolbar_win_dl_url;
	private String firefox_toolbar_mac_dl_url;
	private String firefox_extension_id;
	
	private String safari_toolbar_mac_dl_url;

	@Override
	public void setInstallerContext( InstallerContext context) {
		super.setInstallerContext( context );
		// The value is the screen object itself, so getVariable(SCREEN_ID) on this context returns
		// this instance and sees setter calls made after registration.
		context.setVariable( SCREEN_ID, this );
	}
	
	/**
	 * Each URL getter passes the stored value through the inherited replaceVariables on every
	 * call, so installer variable references inside a URL are resolved. The parameter and
	 * extension id getters return the raw value.
	 */
	public String getWinExecToolbarDownloadURL() {
		return replaceVariables(win_exec_toolbar_dl_url);
	}
	
	public void setWinExecToolbarDownloadURL(String url) {
		this.win_exec_toolbar_dl_url = url;
	}
	
	public String getWinExecInstallParametersCore() {
		return win_exec_install_parameters_core;
	}
	
	public void setWinExecInstallParametersCore(String parameters) {
		this.win_exec_install_parameters_core = parameters;
	}
	
	public String getWinExecInstallParametersSecondary() {
		return win_exec_install_parameters_secondary;
	}
	
	public void setWinExecInstallParametersSecondary(String parameters) {
		this.win_exec_install_parameters_secondary = parameters;
	}
	
	public String getWinExecInstallParametersTertiary() {
		return win_exec_install_parameters_tertiary;
	}
	
	public void setWinExecInstallParametersTertiary(String parameters) {
		this.win_exec_install_parameters_tertiary = parameters;
	}
	
	public String getFirefoxToolbarWinDownloadURL() {
		return replaceVariables(firefox_toolbar_win_dl_url);
	}
	
	public void setFirefoxToolbarWinDownloadURL(String url) {
		this.firefox_toolbar_win_dl_url = url;
	}
	
	public String getFirefoxToolbarMacDownloadURL() {
		return replaceVariables(firefox_toolbar_mac_dl_url);
	}
	
	public void setFirefoxToolbarMacDownloadURL(String url) {
		this.firefox_toolbar_mac_dl_url = url;
	}
	
	public String getFirefoxExtensionID() {
		return firefox_extension_id;
	}
	
	public void setFirefoxExtensionID(String id) {
		this.firefox_extension_id = id;
	}
	
	public String getSafariToolbarMacDownloadURL() {
		return replaceVariables(safari_toolbar_mac_dl_url);
	}
	
	public void setSafariToolbarMacDownloadURL(String url) {
		this.safari_toolbar_mac_dl_url = url;
	}
}
