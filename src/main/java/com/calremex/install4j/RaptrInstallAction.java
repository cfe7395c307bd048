/*
 * An install4j action that launches an installer file supplied by the RaptrOfferScreen stored
 * under its SCREEN_ID variable, and logs an install event for launch, failure or a missing file.
 * It acts only on Windows and only when the screen returns a file. execute always returns true, so
 * the installation continues whatever happens.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;
import com.install4j.runtime.installer.helper.LaunchHelper;

import java.io.File;

public class RaptrInstallAction 	
	extends SystemInstallOrUninstallAction 
	implements InstallAction
{
	public boolean
	execute(
		Context 	context )
	
		throws UserCanceledException
	{
		installRaptr( context, (RaptrOfferScreen)context.getVariable( RaptrOfferScreen.SCREEN_ID ));
		
		return( true );
	}
	
	private void
	installRaptr(
		Context 				context,
		final RaptrOfferScreen	screen )
	{
		Util.logInfo( this, "About to install Raptr" );
		
		if ( Util.isWindows() ){
			
			if ( screen.getRaptrInstaller() != null ){
	
				File	installer_file = screen.getRaptrInstaller(); 
				
				if ( installer_file != null && installer_file.exists()){
			
					try{
						// Runs the file with no arguments, using its own folder as the working
						// directory.
						LaunchHelper.launchFinishExecutable(installer_file, new String[0], installer_file.getParentFile() );
			
						InstallUtil.logInstallEvent( context, "RAPTR_INSTALL_LAUNCHED" );
						
					}catch( Throwable e ){
						
						e.printStackTrace();
						
						InstallUtil.logInstallEvent( context, "RAPTR_INSTALL_FAILED" );
					}
	
				}else{
					
					InstallUtil.logInstallEvent( context, "RAPTR_FAILED_WINEXEC" );
				}
			}
		}
	}
}
