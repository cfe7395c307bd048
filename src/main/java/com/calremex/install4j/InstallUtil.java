/*
 * Static helpers for an install4j installer. They ask a client listening on a local port to close
 * and wait until it does, and they report install events by building an RPC URL with a URL-encoded
 * JSON payload, which a background thread fetches. They find an existing install from registry
 * values, a config file and the installation directory, and they keep a per-install id in a
 * context variable and in installer.log. Network lookups go through readStringFromUrl, which
 * returns whatever text it read (usually empty) on failure, and getUserCountry keeps its first
 * result in two static fields for the rest of the process. Other helpers recolor Swing wizard
 * trees, adjust fonts, rename or remove old macOS folders and bundles, extract zip archives and
 * run xattr over a tree.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.FileOptions;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.OverwriteMode;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.installer.frontend.InstallerWizardScreenExecutor;
import com.install4j.runtime.installer.frontend.ScreenEnvelope;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.fileinst.FileInstaller;
import com.install4j.api.unix.UnixFileSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;

public class InstallUtil
{
	/**
	 * Gates showException; while false, exceptions passed there are never displayed.
	 */
	public static final boolean DEBUG = false;
	public static final boolean GLOBAL_WIZARD_COLOR_DEBUG = false;

	public static final String	LOG_SERVICE_URL	= "http://www.installer-host.example/clientinstallstats/stats2.html?";

	/**
	 * Command line that shutdownRunningClientInstance writes to the local client port; the
	 * trailing CRLF ends the line.
	 */
	private static final String	INSTANCE_CLOSE_CMD	= "Azureus Start Server Access;args;--closedown\r\n";
	
	public static final String	FIREFOX_OSX_PROFILES	= "/Library/Application Support/Firefox/Profiles";
	public static final String	FIREFOX_WIN_PROFILES	= "\\Mozilla\\Firefox\\Profiles";
	
	/**
	 * Registry key and value name that getFirefoxInstallPath reads under HKEY_CURRENT_USER to find
	 * the per-user application data folder.
	 */
	public static final String	APPDATA_WIN_REG_KEY		= "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	public static final String	APPDATA_WIN_REG_NAME	= "AppData";
	
	/**
	 * Asks a client on local port 6880 to shut down, then waits for it to go. If the first connect
	 * or the write fails, the method returns at once. Otherwise it probes the port up to 30 times,
	 * one second apart, and treats the first refused connect as the client having closed. After
	 * that it waits 15 × 500 ms more before returning. With a progress bar, each probe that still
	 * connects adds 2%, and the closing wait adds 15 × 1%.
	 */
	public static void
	shutdownRunningClientInstance(
		Context		context )
	{
		boolean connected = false;
		
		Socket	socket = null;
		
		try{
			socket = new Socket( "127.0.0.1", 6880 );

			socket.getOutputStream().write( INSTANCE_CLOSE_CMD.getBytes());
			
			// Set only after the write succeeds, so a refused connection or a failed write skips
			// the wait loop below.
			connected = true;
			
			if ( !context.isUnattended()){
			
				Util.showWarningMessage(context.getMessage("installation.shutdown.vuze"));
			}
		}catch( Throwable e ){
			
		}finally{
			
			if ( socket != null ){
				
				try{
					socket.close();
					
				}catch( Throwable e ){
					
				}
			}
		}
		
		if ( connected ){
			
			ProgressInterface pi = null;

			int half = 15;
			
			int loops = 30;
			
			if ( !context.isUnattended()){
				
				pi = context.getProgressInterface();
			}
			
			for (int i=0;i<loops  ;i++){
				
				try{
					// A successful connect means the client still listens; a refused connect
					// throws into the catch, which ends the wait.
					socket = new Socket("127.0.0.1", 6880 );
					 
					System.out.println( "Client instance still running.  Sleeping 1 sec before checking again ..." );

					if ( pi != null ){
						
						pi.setPercentCompleted( pi.getPercentCompleted() + 2 );
					}
					
					Thread.sleep( 1000 );
					
				}catch( Throwable e ){
					
					// After the port stops answering, waits 15 × 500 ms = 7.5 s more, then returns
					// from the whole method.
					for (int j=0;j<half;j++){
			
						if ( pi != null ){
							
							pi.setPercentCompleted( pi.getPercentCompleted() + 1 );
						}
						
						try{
							Thread.sleep( 500 );
							
						}catch( Throwable f ){
							
						}
					}
					
					return;
					
				}finally{
										
					if ( socket != null ){
						
						try{
							socket.close();
							
						}catch( Throwable e ){
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reports an event without blocking the caller. It gathers the installation id, the client's
	 * stored id, installer and client versions from compiler variables, OS and Java descriptions
	 * and the distribution source, and builds the URL on the calling thread. A separate thread
	 * then fetches that URL. Failures in either stage are logged and swallowed, so callers never
	 * see an exception.
	 */
	public static void
	logInstallEvent(
		final Context		context,
		final String		str )
	{
		try{
			// Event name, OS and Java strings are cut to 64 characters; for example, a
			// 70-character event name keeps only its first 64.
			final String eventName	= str.length() > 64?str.substring(0,64):str;
			
			final String	install_id 		= getInstallationId( context );
			final String	azid			= InstallUtil.getAzid();
			final String	inst_version	= context.getCompilerVariable( "vuze.installer_version" );
			final String	client_version	= context.getCompilerVariable( "vuze.client_version" );
			
			// For example, os.name, os.arch and sun.os.patch.level are joined with underscores; a
			// missing property appears as the text null.
			String  os_version = System.getProperty("os.name") + "_" + System.getProperty("os.arch") + "_" + System.getProperty("sun.os.patch.level");
			
			if ( os_version.length() > 64 ){
				os_version = os_version.substring(0,64);
			}
			
			String	java_version = System.getProperty( "java.runtime.version" );
			
			if ( java_version.length() > 64 ){
				java_version = java_version.substring(0,64);
			}
			
			String distrib_source 	= context.getCompilerVariable( "vuze.distrib_source" );
				
				final String url =
					buildRPCURL( 
						"client-install-stats", 
						"log",
						buildLogValues(
							eventName, install_id, inst_version, os_version,java_version,distrib_source, azid,client_version ));
				
				Thread	t = 
					new Thread("Remote Log" )
					{
						public void
						run()
						{
							try{
								HttpURLConnection connection = 
									(HttpURLConnection) new URL( url ).openConnection();
								
								connection.setConnectTimeout( 30000 );
								connection.setReadTimeout(30000);
								
								connection.connect();
								
								// Reading the status makes the request complete; the response body
								// is never read.
								connection.getResponseCode();
											
							}catch( Throwable e ){
										
								Util.logError( this, "LOG ERROR (1): " + e.getMessage());
									
								e.printStackTrace();
							}
						}
					};
					
				// Non-daemon, so a pending report can keep the JVM alive until it finishes or its
				// 30-second timeouts expire.
				t.setDaemon(false);
				
				t.setPriority( Thread.MAX_PRIORITY );
				
				t.start();
	    }catch( Throwable e ){
	    
	    	Util.logError( context, "LOG ERROR (2): " + e.getMessage());
	    	
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Returns a 24-character id, taken in this order from the context variable, from the first id=
	 * line in installer.log, or from a new random value. The result is stored back into the
	 * context variable. It is also appended to installer.log when that file exists but did not
	 * supply the id.
	 */
	private static String
	getInstallationId(
		Context	context )
	{
		String install_id = null;		
		
		File installedFile = getInstalledFile(context, "installer.log");
		boolean	id_found_in_file = false;

		Object obj = context.getVariable("vuze.installation_id");
		if (obj != null) {
			install_id = (String) obj;
		}
		
		if ( install_id == null && installedFile.exists() ){
			
			try{
				BufferedReader reader = new BufferedReader(new FileReader( installedFile ));
				
				String  line;
				
				while((line = reader.readLine()) != null ){
					
					// Only the first line containing id= is examined; the loop breaks after it
					// whether or not its value has 24 characters.
					int pos = line.indexOf( "id=" );
					
					if ( pos < 0 ){
						
						continue;
					}
						
					String str = line.substring(pos + 3).trim();

					if ( str.length() == 24 ){
						
						install_id 		 = str;		
						id_found_in_file = true;
					}
					
					break;
				}
				
				reader.close();
				
			}catch(Throwable e ){

				e.printStackTrace();
			}
		}
		
		if ( install_id == null ){
			
			String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
			
			Random	r	= new Random();

			StringBuffer sb = new StringBuffer(11);
			
			for ( int i=0;i<11;i++ ){
					
				// nextDouble is in [0,1), so the product with 36 gives an index from 0 to 35.
				sb.append(chars.charAt((int) (r.nextDouble() * chars.length())));
			}
			
			// Four random characters, the time in milliseconds, then seven more: with a 13-digit
			// time this gives 4 + 13 + 7 = 24. A shorter result is padded from the start of the
			// random characters and a longer one is truncated, so the length is always 24.
			install_id = sb.substring(0,4) + System.currentTimeMillis() + sb.substring(4);
			
			if ( install_id.length() != 24 ){
				
				if ( install_id.length() < 24 ){
				
					install_id = install_id + sb.substring(0,24-install_id.length());
					
				}else{
					
					install_id = install_id.substring(0,24);
				}
			}	
		}

		context.setVariable("vuze.installation_id", install_id);

		// Appending here means a later read of the file finds this same id.
		if ( !id_found_in_file && installedFile.exists()){
			
			try{
				BufferedWriter out = new BufferedWriter(new FileWriter( installedFile, true ));
				
				out.write( "id=" + install_id );
				
				out.newLine();
				
				out.flush();
				
				out.close();
				
			}catch(Throwable e ){
			
				e.printStackTrace();
			}
		}
		
		return( install_id );	
	}
	
	/**
	 * Finds the client's existing install directory. On Windows it tries, in order, the default
	 * value of the client's key under HKEY_CURRENT_USER, the parent of that key's exec value, and
	 * then the same two under HKEY_LOCAL_MACHINE, keeping the first path that exists. If none is
	 * found, it uses the standard applications directory on macOS or the destination root
	 * elsewhere.
	 */
	public static String
	getInstallationDir(
		Context	context )
	{
		String	target = null;
		
		if ( Util.isWindows()){
			
			Object	res = WinRegistry.getValue( RegistryRoot.HKEY_CURRENT_USER, "Software\\Azureus", "" );
			
			if ( res != null && res instanceof String ){
				
				File file = new File((String)res);
				
				if ( file.exists()){
					
					target = file.getAbsolutePath();
				}
			}
			
			if ( target == null ){
				
				res = WinRegistry.getValue( RegistryRoot.HKEY_CURRENT_USER, "Software\\Azureus", "exec" );
				
				if ( res != null && res instanceof String ){
	
    				// The exec value names an executable, so its parent directory is the
    				// candidate.
    				File file = new File((String)res).getParentFile();
					
    				if ( file.exists()){
 						
    					target = file.getAbsolutePath();
					}
				}
			}
			
			if ( target == null ){
				
				res = WinRegistry.getValue( RegistryRoot.HKEY_LOCAL_MACHINE, "Software\\Azureus", "" );
				
				if ( res != null && res instanceof String ){
					
					File file = new File((String)res);
					
					if ( file.exists()){
						
						target = file.getAbsolutePath();
					}
				}
			}
	
			if ( target == null ){
				
				res = WinRegistry.getValue( RegistryRoot.HKEY_LOCAL_MACHINE, "Software\\Azureus", "exec" );
				
				if ( res != null && res instanceof String ){
	
    				File file = new File((String)res).getParentFile();
					
    				if ( file.exists()){
 						
    					target = file.getAbsolutePath();
					}
				}
			}
		}else if ( Util.isMacOS()){
			
			
		}
		
		if ( target == null ){
		
			if ( Util.isMacOS()){
	
				target = Util.getStandardApplicationsDirectory();
				
			}else{
				
				target = context.getDestinationFile( "/").getAbsolutePath();
			}
		}
		
		return( target );
	}
	
	/**
	 * On Windows, reads the ID entry of the config file in the client's application-data folder,
	 * decoded into a map by LightBDecoder, as a string in the platform charset. The result is an
	 * empty string on other platforms, or when the file is missing, has no ID or cannot be read.
	 */
	public static String
	getAzid()
	{
		String azid = null;
			
		String user_dir = null;

		File config_dir = null;
		
		if ( Util.isWindows()){
			
			File profile = WinFileSystem.getSpecialFolder( SpecialFolder.APPDATA, false );
		
			config_dir = new File( profile, "Azureus" );
			
		}else if ( Util.isMacOS()){
			
		}else{

		}
		
		if ( config_dir != null ){      
			
			if ( !config_dir.exists()){
				
			}else{
				
				File config_file = new File( config_dir, "azureus.config" );
				
				if ( config_file.exists()){
					
		    		try{
		    			BufferedInputStream is = new BufferedInputStream( new FileInputStream( config_file ), 16384 );
		 
		    			Map map = new LightBDecoder().decodeStream( is );
		    			
		    			// A value of another type makes this cast throw; the exception is caught
		    			// below and leaves azid empty.
		    			byte[]	azid_bytes = (byte[])map.get( "ID" );
		    					
		    			if ( azid_bytes != null ){
		    				
		    				azid = new String( azid_bytes );
		    			}
		    			
		    			is.close();
		    			
		    		}catch( Throwable e ){
		    			
		    			e.printStackTrace();
		    		}
				}
			}
		}
		
		if ( azid == null ){
			
			azid = "";
		}
		
		return( azid );
	}
	
	/**
	 * Sets the color on the component and on every descendant. JComponents are made opaque so the
	 * color is actually painted. A failure stops the walk only in the branch where it happens.
	 */
	public static void
	changeBackground(
		Component		comp,
		Color			color )
	{
		try{
	        comp.setBackground( color );
	        
	        if ( comp instanceof JComponent ){
	        	
	        	((JComponent)comp).setOpaque(true);
	        }
	        
	        if ( comp instanceof Container ){
	        	
	        	Component[] kids = ((Container)comp).getComponents();
	        	
	        	for (int i=0;i<kids.length;i++){
	        		
	        		changeBackground( kids[i], color );
	        	}
	        }
		}catch( Throwable e ){
			
		}
	}
	
	/**
	 * Same walk as changeBackground, but each component gets its own random color; new Color(int)
	 * uses only the low 24 bits and is fully opaque.
	 */
	public static void
	changeBackgroundDebug(
		Component		comp )
	{
		try{
			comp.setBackground( new Color( new SecureRandom().nextInt()));

	        if ( comp instanceof JComponent ){
	        	
	        	((JComponent)comp).setOpaque(true);
	        }
	        
	        if ( comp instanceof Container ){
	        	
	        	Component[] kids = ((Container)comp).getComponents();
	        	
	        	for (int i=0;i<kids.length;i++){
	        		
	        		changeBackgroundDebug( kids[i] );
	        	}
	        }
		}catch( Throwable e ){
			
		}
	}
	
	/**
	 * Uses the existing install found by getInstallationDir when its path exists. If that path is
	 * missing and the current installation directory is missing too, switches to the applications
	 * directory joined with the sys.fullName compiler variable. An existing current directory is
	 * left alone.
	 */
	public static void
	setInstallationDirectory(
		InstallerContext	context )
	{
		String target_dir = getInstallationDir( context );	
		
		File target_file = new File(target_dir);
		
		if ( target_file.exists()){
			
			context.setInstallationDirectory( target_file );
			
		}else if ( !context.getInstallationDirectory().exists()){
			
			File dir = new File( Util.getStandardApplicationsDirectory(), context.getCompilerVariable( "sys.fullName" ));

			if ( !context.getInstallationDirectory().equals(dir)){
				
				context.setInstallationDirectory( dir );
			}
		}
	}
	
	/**
	 * Returns null when the wizard context is not an InstallerWizardScreenExecutor or its callback
	 * is not a ScreenEnvelope, because the failed cast is caught.
	 */
	public static ScreenEnvelope
	getScreenEnvelope(
		Context		context )
	{
		try{
			final InstallerWizardScreenExecutor	ex = (InstallerWizardScreenExecutor)context.getWizardContext();
        	
        	return( (ScreenEnvelope) ex.getActionCallback());
        	
		}catch( Throwable e ){
			
			return( null );
		}
	}
	
	/**
	 * A null background makes the first child inherit its parent's color, and the second child's
	 * tree is painted white. An envelope with fewer than two children throws, and that exception
	 * is ignored.
	 */
	public static void
	setWizardColors(
		ScreenEnvelope		w_screen )
	{
		try{
			w_screen.getComponent(0).setBackground( null );	
				
			changeBackground( w_screen.getComponent(1), Color.WHITE );
			
		}catch( Throwable e ){
		}
	}
	
	public static void
	setWizardColorsDebug(
		ScreenEnvelope		w_screen )
	{
		try{
			w_screen.getComponent(0).setBackground( null );	
				
			changeBackgroundDebug( w_screen.getComponent(1) );
			
		}catch( Throwable e ){
		}
	}
	
	/**
	 * For example, a 12-point font with delta 2 and Font.BOLD gives a 14-point bold font of the
	 * same name; style replaces the current style rather than adding to it.
	 */
	public static Font
	getAdjustedFont(
		Component		comp,
		int				style,
		int				delta )
	{
		return( new Font( comp.getFont().getName(), style, comp.getFont().getSize() + delta ));
	}
	
	public static void
	setAdjustedFont(
		Component		comp,
		int				style,
		int				delta )
    {
		comp.setFont( getAdjustedFont( comp, style, delta ));
    }
	
	public static void
	showException(
		Throwable	e )
	{
		if ( DEBUG ){
			
			Util.showErrorMessage( e.toString());
		}
	}
	
	/**
	 * On macOS only, renames the client's support folder and application bundle from the old names
	 * to the new ones when the new ones do not exist yet. The old bundle is deleted only when both
	 * bundles remain and the old support folder is gone. So if the old folder is still there, for
	 * instance after a rename failed, the old bundle is kept.
	 */
	public static void
	migrateMacApplication()
	{
		if ( !Util.isMacOS()){
			
			return;
		}
		
		String home_dir = Util.getUserHome();
		
		String app_supp = home_dir + "/Library/Application Support";
		
		File vuze_to	= new File( app_supp, "Vuze" );
		File vuze_from	= new File( app_supp, "Azureus" );
		
		String apps_dir = Util.getStandardApplicationsDirectory();
		
		File new_app_target = new File( apps_dir, "Vuze.app" );
		File old_app_target = new File( apps_dir, "Azureus.app" );

		if ( vuze_from.exists() && !vuze_to.exists()){
			
			vuze_from.renameTo( vuze_to );
		}
		
		if ( old_app_target.exists() && !new_app_target.exists()){
			
			old_app_target.renameTo( new_app_target );
		}
		
		// remove any old app left behind
		
		if ( old_app_target.exists() && new_app_target.exists() && !vuze_from.exists() ){

			recursiveDeleteDir( old_app_target );
		}
	}
	
	/**
	 * Deletes children before the directory itself, because File.delete removes only empty
	 * directories.
	 */
	private static void
	recursiveDeleteDir(
		File	dir )
	{
		if ( dir == null ){

			return;
		}

		if ( dir.isDirectory()){
			
			File[] children = dir.listFiles();

			for (int i=0;i<children.length;i++){

				recursiveDeleteDir( children[i] );
			}
		}

		dir.delete();
	}
	
	/**
	 * Returns the browser profiles directory for the current user, or null if it is absent. On
	 * Windows the app-data path comes from the Shell Folders registry value, falling back to
	 * user.home\Application Data. Other platforms use the user home joined with the macOS-style
	 * path.
	 */
	public static File
	getFirefoxInstallPath() 
	{
		File dir = null;

		if (Util.isWindows()) {
			File appDataDir = null;
			Object res = WinRegistry.getValue(RegistryRoot.HKEY_CURRENT_USER,
					APPDATA_WIN_REG_KEY, APPDATA_WIN_REG_NAME);
			if (res != null && res instanceof String) {
				File f = new File((String) res);
				if (f.exists()) {
					appDataDir = f;
				}
			}
			if (appDataDir == null) {
				appDataDir = new File(System.getProperty("user.home"),
						"Application Data");
			}
			File f2 = new File(appDataDir, FIREFOX_WIN_PROFILES);
			if (f2.exists() && f2.isDirectory()) {
				dir = f2;
			}
		} else {
			File f = new File(Util.getUserHome() + FIREFOX_OSX_PROFILES);
			if (f.exists() && f.isDirectory()) {
				dir = f;
			}
		}

		return dir;
	}
	
	/**
	 * True only for 1, true or yes after trimming and lower-casing; a null context or a missing
	 * variable gives false.
	 */
	public static boolean
	getBooleanCompilerVariable(
		Context		context,
		String		variable )
	{
		if ( context == null ){
			
			return( false );
		}
		
		String val = context.getCompilerVariable( variable );
		
		if ( val != null ){
			
			val = val.trim().toLowerCase();
			
			return( val.equals( "1" ) || val.equals( "true" ) || val.equals( "yes" ));
		}
		
		return( false );
	}
	
	/**
	 * Cache for getUserCountry, set under the class lock, so the lookup runs once per process; a
	 * failed lookup caches the empty string.
	 */
	public static boolean userCountryComputed = false;
	public static String userCountry;
	public static synchronized String getUserCountry() {
	  if (userCountryComputed) {
	    return userCountry;
	  } else {
	    userCountry = readStringFromUrl("http://rpc.installer-host.example/mycc/").trim().toLowerCase();
	    userCountryComputed = true;
	    return userCountry;
	  }
	}	
	
	/**
	 * Case-insensitive substring test of the cached code against search, requiring at least two
	 * characters. For example, code de matches "jp,fr,de", while an empty code from a failed
	 * lookup never matches.
	 */
	public static boolean isInCountry(String search) {
	  String ourCC = getUserCountry();
	  search = search.toLowerCase();
	  if (ourCC != null  &&  ourCC.length() >= 2  &&  search.indexOf(ourCC) != -1) {
	    return true;
	  }
	  return false;
	}
	
	/**
	 * Reads the whole response as platform-charset text. Any exception, including an HTTP error
	 * status from getInputStream, returns what was read so far, usually an empty string.
	 */
	public static String readStringFromUrl(String url) {
	  StringBuffer val = new StringBuffer();
	  try {
	    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	    connection.setConnectTimeout(30000);
	    connection.setReadTimeout(30000);
	    try (InputStream is = connection.getInputStream()) {
	      byte[] buf = new byte[256];
	      int len = 0;
	      while ((len = is.read(buf)) != -1) {
		      val.append(new String(buf, 0, len));
	      }
	    }
	    connection.disconnect();
	  } catch (Exception e) {
	  }
	  return val.toString();
	}
	
	/**
	 * Asks the RPC service whether the named offer may be shown. It returns true only when the
	 * text between "can-install": and the first }, is exactly true, as in a reply holding
	 * "can-install":true},. A missing marker, a marker at index 0 or an empty reply gives false.
	 */
	public static boolean isOfferAllowed(String offer_name) {
	  boolean allowed = false;
	  String checkUrl = buildRPCURL("installation","can-offer", "offer:\"" + offer_name + "\"");
	  System.out.println(checkUrl);
	  String output = readStringFromUrl(checkUrl).trim();
	  String stripStart = "\"can-install\":";
	  String stripEnd = "},";
	  if (output != null) {
	      int s = output.indexOf(stripStart);
	      if (s > 0) {
	      int e = output.indexOf(stripEnd);
	        if (e > s + stripStart.length()  &&  output.substring(s + stripStart.length(),e).equals("true")) {
	          allowed = true;
	        }
	      }
	  }
	  return allowed;
	}

	/**
	 * Reports that the named offer was accepted; the reply is read and discarded.
	 */
	public static void offerAccepted(String offer_name) {
	  String checkUrl = buildRPCURL("installation","offer-accepted", "offer:\"" + offer_name + "\"");
	  System.out.println(checkUrl);
	  readStringFromUrl(checkUrl);
	}

	/**
	 * Builds the RPC URL for a command, carrying the given values
	 * in a URL-encoded JSON payload.
	 * 
	 * @param eventType The listener the command is sent to
	 */
	private static String buildRPCURL(String eventType, String cmd, String values) {	  
	  // create the URL with parameter data on it
	  StringBuffer strQuery = new StringBuffer(eventType);
	  strQuery.append(":").append(cmd);
	  // Keys in the payload are unquoted, and values is inserted verbatim, so it must already be
	  // key:"value" pairs such as buildValue makes. For example, listener client-install-stats
	  // with op log gives msg=client-install-stats:log.
	  StringBuffer JSON = new StringBuffer("{azid:\"installer\",azv:\"1.0.0.0\",");
	  JSON.append("commands:[{seq-id:1,listener-id:\"").append(eventType).append("\",");
	  JSON.append("op-id:\"").append(cmd).append("\",values:{");
	  JSON.append(values).append("}}]}");
	  StringBuffer buf = new StringBuffer("http://rpc.installer-host.example/vzrpc/rpc.php?");
	  buf.append("msg=").append(strQuery.toString());
	  buf.append("&payload=");
	  try {
		  // Encoding is needed because braces, quotes, colons and spaces in the payload would
		  // otherwise break the query string.
		  buf.append(URLEncoder.encode(JSON.toString(), "utf-8"));
	  } catch (Exception e) {
	  }
	  return buf.toString();
	}
	
	/**
	 * Joins the eight fields as comma-separated key:"value" pairs in a fixed order, beginning
	 * event-type:"…",installation-id:"…".
	 */
	private static String buildLogValues(String event_type, String install_id, String installer_version, String os_version,String java_version, String distrib_source, String azid, String client_version) 
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(buildValue("event-type", event_type));
		
		sb.append(",").append(buildValue("installation-id", install_id ));
		
		sb.append(",").append(buildValue("installer-version", installer_version ));
		
		sb.append(",").append(buildValue("os-version", os_version ));
		
		sb.append(",").append(buildValue("java-version", java_version ));
		
		sb.append(",").append(buildValue("distrib-source", distrib_source));
		
		sb.append(",").append(buildValue("azid", azid));
		
		sb.append(",").append(buildValue("azv", client_version   ));
		
		return (sb.toString());
	}
	
	/**
	 * Null becomes empty, so key azv with a null value gives azv:"".
	 */
	private static String buildValue(String key, String value) {
	  if (value == null) {
	    value = "";
	  }
	  return key + ":\"" + value + "\"";
	}

	/**
	 * True when the cached country code appears in any of three code lists; later lists are
	 * skipped once one matches, and the network lookup happens at most once.
	 */
	public static boolean isInSymantecTerritory() {
	  boolean is_in = false;
	  is_in = is_in || isInCountry("us,gb,ca,au,ie,nz");
	  is_in = is_in || isInCountry("jp,fr,de,it,es,ch,at,be,nl,no,dk,fi,se,is,pt,gr");
	  is_in = is_in || isInCountry("pl,br,mx,tr,hu,ro,cz");
	  return is_in;
	}
	
	/**
	 * Resolves fileName in sys.installationDir, or on macOS in the Contents folder of the
	 * application bundle there. A missing variable makes new File((String) null) throw a
	 * NullPointerException.
	 */
	public static File getInstalledFile(Context context, String fileName) {
	  File installdir = new File((String) context.getVariable("sys.installationDir"));
	  if (Util.isMacOS()) {
		  File appDir = new File(installdir, "Vuze.app");
		  installdir = new File(appDir, "Contents");
	  }  
	  return new File(installdir, fileName);
	}
	
	/**
	 * For example, os.version 10.15.7 gives {10, 15, 7}; parts that are not integers are dropped,
	 * so 5.4.0-generic gives {5, 4}.
	 */
	public static int[] getOsVersion()
	{
		String osVersionS = System.getProperty("os.version");
		String[] versions = osVersionS.split("\\.");
		List parsedInts = new ArrayList();
		for (String version : versions) {
			try {
				parsedInts.add(Integer.parseInt(version));
			} catch (Exception e) {
				
			}
		}
		int[] intVersions = new int[parsedInts.size()];
		for (int i=0; i<parsedInts.size(); i++) {
			intVersions[i] = (Integer)parsedInts.get(i);
		}
		return intVersions;
	}

	/**
	 * Extracts each entry under extractTo through FileInstaller, creating directories (mode 755 on
	 * non-Windows systems) and installing files with mode 755 without overwriting existing ones.
	 * Entries whose canonical path falls outside the target, such as ../x, are skipped. Any error
	 * ends extraction silently.
	 */
	public static void extractZip(File archive, File extractTo) {

		try {
			if (archive == null || !archive.exists() || extractTo == null) {
				return;
			}

			if (!extractTo.exists()) {
				extractTo.mkdirs();
			}

			// The trailing separator stops a sibling such as out2 from passing the prefix test for
			// out.
			String basePath = extractTo.getCanonicalPath() + File.separator;

			ZipInputStream is = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(archive)));

			ZipEntry	entry;

			while ((entry = is.getNextEntry()) != null) {

				File	entry_target = new File(extractTo, getEntryName(entry));

				// skip entries that would land outside the target directory
				if (!entry_target.getCanonicalPath().startsWith(basePath)) {
					continue;
				}

				if (entry.isDirectory()) {
					FileInstaller.getInstance().createDirectory(entry_target);

					entry_target.setLastModified(entry.getTime());

					if (!InstallerUtil.isWindows()) {
						UnixFileSystem.setMode("755", entry_target);
					}
				} else {
					FileInstaller
							.getInstance()
							.install(
									is,
									entry_target,
									new FileOptions("755", OverwriteMode.NEVER,
											false));
				}
			}

			is.close();
		} catch (Throwable e) {

		}
	}

	/**
	 * Converts separators to the platform's, so entry a/b.txt becomes a\b.txt on Windows.
	 */
	private static String getEntryName(ZipEntry entry) {
		String name = entry.getName();

		if (Util.isWindows()) {

			name = name.replace('/', '\\');
		} else {

			name = name.replace('\\', '/');
		}

		return (name);
	}

	/**
	 * Runs xattr -d on dir, then on every descendant. Only the top-level exit code decides the
	 * result, because child results are ignored.
	 */
	public static boolean removeOSXQuarantine(File  dir) {
		try {
			// remove the quarantine attribute
			int res = Runtime.getRuntime().exec(new String[] { "/usr/bin/xattr", "-d", "com.apple.quarantine", dir.getAbsolutePath() }).waitFor();
			if (dir.isDirectory()) {
				for (File child : dir.listFiles()) {
					removeOSXQuarantine(child);
				}
			}
			return (res == 0);
		} catch (Exception e) {
			e.printStackTrace();
			return (false);
		}
	}

	}
