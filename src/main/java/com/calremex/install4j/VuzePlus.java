/*
 * Static helpers that check activation codes against a remote licensing service. Accepted codes
 * are kept one per line in licences.dat, which is located through InstallUtil.getInstalledFile.
 * writeVuzeLicense appends a code only when no stored line matches it ignoring case.
 * getVuzeLicenses reads the stored codes back. getFirstValidVuzeLicense returns the first stored
 * code the service accepts, or null if none is accepted.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class VuzePlus
{
	
		public static String[] vuzeLicenses = null;
	
	  public static boolean validateLicense (InstallerContext context, String activationCode)
	  {
	  	return validateLicense(context, activationCode, true);
	  }
	  public static boolean validateLicense (InstallerContext context, String activationCode, boolean bShowError)
	  {
	  	// URL-encoding keeps characters such as spaces and & from breaking the query string; for
	  	// example, "ab cd" becomes "ab+cd". If encoding throws, the raw code is sent unchanged.
	  	String key = activationCode;
	  	try
	  	{
	  		key = URLEncoder.encode(activationCode, "UTF-8");
	  	} catch (Exception e)
	  	{
	  	}
	  	
	  	String url = "https://licensing.example/licence/web/isValid?key=" + key + "&feature=core";
	  	
	  	String readStringFromUrl = InstallUtil.readStringFromUrl(url);
	  	
	  	// Only a response equal to "ok", ignoring case, counts as valid. A null response counts as
	  	// invalid and logs INSTALL_LICENSE_FAILED.
	  	if (readStringFromUrl != null && readStringFromUrl.equalsIgnoreCase("ok"))
	  	{
	  		return true;
	  	}
	  	
			InstallUtil.logInstallEvent(context, "INSTALL_LICENSE_FAILED");

			if (bShowError)
			{
				Util.showErrorMessage("The Activation Code you entered is invalid, please try again");
			}

	  	return false;
	  }
	  
  	public static void writeVuzeLicense(InstallerContext context, String license)
  	{
  		try
  		{
  	  	File licenseFile = getVuzeLicenseFile(context);
  	  	
  	  	// Duplicate check, ignoring case: a code already in the file is not written again.
  	  	String[] licenses = getVuzeLicenses(context);
  	  	boolean exists = false;
  	  	for (String l : licenses)
  	  	{
  	  		if (l != null && l.equalsIgnoreCase(license))
  	  		{
  	  			exists = true;
  	  		}
  	  	}
  	  	
  	  	if (!exists) {
  	  		
  	  		File folder = licenseFile.getParentFile();
  	  		folder.mkdirs();
    			// Opened in append mode, and each code is followed by a newline, so the file grows
    			// by one line per new code.
    			FileWriter fw = new FileWriter(licenseFile, true);
    			fw.write(license);
    			fw.write("\n");
    			
    			fw.close();
  	  	}
  		}catch(Exception e){
  			Util.showErrorMessage(e.getMessage());
			e.printStackTrace();
  		}
  	}
  	
  	public static synchronized String[] getVuzeLicenses(InstallerContext context)
  	{
  		return getVuzeLicensesInternal(context);
  	}
  	
  	private static String[] getVuzeLicensesInternal(InstallerContext context)
  	{
  		File vuzeLicenseFile = getVuzeLicenseFile(context);
  		if (vuzeLicenseFile != null && vuzeLicenseFile.exists())
  		{
  			try
    		{
    			BufferedReader br = new BufferedReader(new FileReader(vuzeLicenseFile));

    			String line = "";

    			List< String > lines = new ArrayList< String >();

    			// Lines are returned in file order, including empty ones. A missing file or a read
    			// error yields an empty array.
    			while((line = br.readLine()) != null)
    			{
    				lines.add(line);
    			}

    			br.close();

    			return( lines.toArray( new String[lines.size()]));

    		} catch (Exception e)
    		{
    		}
  		}
  		
  		return(new String[0]);
  	}
  	
  	public static String getFirstValidVuzeLicense(InstallerContext context)
  	{
  		for (String license : getVuzeLicenses(context))
  		{
  			// Validation runs with bShowError false, so no dialog appears for each rejected code.
  			// Each stored code costs one request until one is accepted.
  			if (validateLicense(context, license, false))
  			{
  				return license;
  			}
  		}
  		
  		return null;
  	}
  	
  	private static File getVuzeLicenseFile(InstallerContext context)
  	{
  		return InstallUtil.getInstalledFile(context, "licences.dat");
  	}

}
