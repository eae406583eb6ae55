/*
 * Checks a web server for a newer AdLauncher release and keeps a local copy of the launch scripts
 * current. run first reads the server's version from a properties file and compares it with the
 * Implementation-Version in the AdLauncher.jar manifest, offering a download page when the
 * server's is newer. It then calls downloadLaunchScripts, which compares the server's scripts
 * version with the one recorded in the local scripts folder and unpacks the server's zip when
 * needed. Both comparisons go through needUpgrade, and both versions are read from properties
 * files by getVersion.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSFileUtil;
import com.ralnoro.util.SCSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CheckForUpdateRequest extends BaseRequest implements Runnable
{	
	public CheckForUpdateRequest (final AdLauncherEventManager eventManager)
	{
		super(eventManager);
	}
	
	//This first statement checks to see if the version numbers are in the expected
	//format.  If they are not then this method returns false.  Then we compare the
	//major, minor, revision and build numbers... if the current version's major number is
	//less than that of the available version, then the upgrade is needed and it returns
	//true.  If the current version's minor number is less than that of the available
	//version's minor number and the current version's major number is equal to the
	//available then we return true.  The same idea applies to the revision and build numbers
	//This scheme allows us to have a four part version number:  Major.Minor.Revision.Build
	private boolean needUpgrade (final String currentVersion, final String availVersion)
	{
		// A missing version is not in the expected format either.
		if (currentVersion == null || availVersion == null)
		{
			return false;
		}
		//split version strings using either dot or hyphen
		String[] cvList = currentVersion.split("\\.|-");
		String[] avList = availVersion.split("\\.|-");
		
		// A shorter string such as "1.2.3" has only three parts, so it never counts as needing an
		// upgrade.
		if (cvList.length<4 || avList.length<4)
		{
			return false;
		}
		else
		{
			// A part that is not a plain integer is not in the expected format either.
			try
			{
				int cvMajor = Integer.parseInt(cvList[0]);
				int cvMinor = Integer.parseInt(cvList[1]);
				int cvRevision = Integer.parseInt(cvList[2]);
				int cvBuildNum = Integer.parseInt(cvList[3]);
			
				int avMajor = Integer.parseInt(avList[0]);
				int avMinor = Integer.parseInt(avList[1]);
				int avRevision = Integer.parseInt(avList[2]);
				int avBuildNum = Integer.parseInt(avList[3]);
			
				if (cvMajor < avMajor)
				{
					return true;
				}
				if (cvMajor==avMajor && cvMinor < avMinor)
				{
					return true;
				}
				if (cvMajor==avMajor && cvMinor==avMinor && cvRevision < avRevision)
				{
					return true;
				}
				// Equal versions, or a current version that is newer, fall through to false.
				if (cvMajor==avMajor && cvMinor==avMinor && cvRevision==avRevision && cvBuildNum < avBuildNum)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
		}


	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * The separator is appended before the prefix test so that a sibling folder such as
	 * "/ads/scripts2" is not accepted for "/ads/scripts".
	 */
	private static boolean isWithinDirectory (final File dir, final File file) throws IOException
	{
		final String dirPath = dir.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Returns the value of the "version" key, or null when the properties have no such key. The
	 * caller owns and closes the stream.
	 */
	private String getVersion (final InputStream inputStream) throws IOException
	{
               final Properties properties = new Properties();
               properties.load(inputStream);
               return properties.getProperty("version");
	}
        
        /**
         * Reads the server's scripts version, reads the local one from
         * adlauncherscripts.properties in the scripts folder, and downloads and unpacks the zip
         * when the local file is missing or older. Every failure is logged and none is rethrown.
         */
        public void downloadLaunchScripts ()
        {
            try {
                String adLocation = getEventManager().getPrefs().getAdLocation();
                
                // The scripts folder lives under the ad location, so nothing can be placed until a
                // location is set.
                if (adLocation.isEmpty())
                {
                    getEventManager().infoLog("Ad location is not defined, deferring downloading launch scripts.");
                    return;
                }
                
                String serverLaunchScriptsVersion;
                // The server version is fetched before any local work, so a failed download ends
                // the method in the outer catch without touching the scripts folder.
                try (InputStream is = SCSFileUtil.downloadFile(getEventManager().getPrefs().getWebServerURL(),
                        "/adlauncherscripts/adlauncherscripts.properties"))
                {
                    serverLaunchScriptsVersion = getVersion(is);
                }

 		File localLaunchScriptsVersionFile;
                // "0" is kept when no local properties file exists and marks a first install.
                String localLaunchScriptsVersion = "0";
                String localLaunchScriptsDir = getEventManager().getPrefs().getAdLocation() + "/scripts";
                File scriptDir = new File(localLaunchScriptsDir);
                // The folder is created up front so that later containment checks and writes have
                // a directory to resolve against.
                scriptDir.mkdirs();
                
                localLaunchScriptsVersionFile = new File(localLaunchScriptsDir + "/adlauncherscripts.properties");
                if (localLaunchScriptsVersionFile.isFile())
                {
                    try (FileInputStream fis = new FileInputStream(localLaunchScriptsVersionFile))
                    {
                        localLaunchScriptsVersion = getVersion(fis);
                    }
                }

                getEventManager().infoLog("Update check: current launch scripts version is " 
                        + localLaunchScriptsVersion + " avail version is " 
                        + serverLaunchScriptsVersion);
		
                // The "0" test forces a download on first install, because needUpgrade rejects the
                // one-part string "0" and would otherwise return false.
                if (localLaunchScriptsVersion == "0" || 
                        needUpgrade (localLaunchScriptsVersion, serverLaunchScriptsVersion))
                {
                    try (ZipInputStream zipInputStream = new ZipInputStream(SCSFileUtil.downloadFile(getEventManager().getPrefs().getWebServerURL(),
                        "adlauncherscripts/adlauncherscripts.zip"))) {
                        byte[] buffer = new byte[1024];

                        ZipEntry entry;
                        // Each entry is unpacked relative to the scripts folder.
                        while((entry = zipInputStream.getNextEntry())!=null)
                        {
                            File newFile = new File(localLaunchScriptsDir + File.separator + entry.getName());
                            // An entry name with ".." or an absolute form could resolve outside
                            // the scripts folder; such entries are logged and skipped.
                            if (!isWithinDirectory(scriptDir, newFile))
                            {
                                getEventManager().infoLog("Skipping launch scripts zip entry outside the scripts folder: "
                                        + entry.getName());
                                continue;
                            }
                            if (entry.isDirectory())
                            {
                                newFile.mkdirs();
                            }
                            else
                            {
                                // Parent folders are created because a zip may list a file before,
                                // or without, its directory entry.
                                new File(newFile.getParent()).mkdirs();

                                try (FileOutputStream fos = new FileOutputStream(newFile)) 
                                {
                                    int length;
                                    // read returns only the bytes of the current entry and returns
                                    // -1 at that entry's end, so this loop copies exactly one
                                    // file.
                                    while ((length = zipInputStream.read(buffer)) > 0) 
                                    {
                                        fos.write(buffer, 0, length);
                                    }
                                }
                            }
                        }

                        // Records the server version so the next check compares against it. A
                        // failed download or extraction records nothing, so the next check retries.
                        FileWriter writer = new FileWriter(localLaunchScriptsVersionFile);
                        writer.write("version=" + serverLaunchScriptsVersion);
                        writer.close();
                    } catch (Exception ex) {
                        getEventManager().errorLog("Failed to download launch scripts zip file", ex);
                    }
                }

                //Make sure that the scripts are in place in the ad location

                SCSUtil.copyLaunchScript(new File(localLaunchScriptsDir), new File(adLocation));
            } catch (Exception ex) {
                 // Catches anything thrown outside the zip block, such as a failed version
                 // download or an unreadable local properties file, so the caller's thread is not
                 // ended by it.
                 getEventManager().errorLog("Failed to download AdLauncher launch scripts",ex);
            }
                
        }

	/**
	 * Runs the release check first and then refreshes the launch scripts. A failure in the release
	 * check is logged and the scripts are still refreshed.
	 */
	@Override
	public void run() 
	{
		final String webServerURL = getEventManager().getPrefs().getWebServerURL();
		try 
		{
			final String serverAdLauncherVersion;
			// If this download fails, the IOException skips the whole release check and goes
			// straight to the logging catch below.
			try (InputStream is = SCSFileUtil.downloadFile(webServerURL, "/adlauncher/adlauncher.properties"))
			{
				serverAdLauncherVersion = getVersion(is);
			}
			
                        // Every manifest on the class path is returned here, so the loop keeps
                        // only the one whose URL path contains AdLauncher.jar.
                        final Enumeration<URL> resources = 
                                getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			Manifest manifest = null;
			while (resources.hasMoreElements()) 
			{
				try 
				{
					final URL url = resources.nextElement();
                                        if (!url.getPath().contains("AdLauncher.jar"))
                                        {
                                            continue;
                                        }
                                        try (InputStream manifestStream = url.openStream())
                                        {
                                            manifest = new Manifest(manifestStream);
                                        }
					break;
				} 
				catch (IOException ex) 
				{
					// A manifest that cannot be read is logged and the search moves on to the next
					// resource.
					logToEventManager("Reading manifest failed: " + ex.getMessage());
				}
			}
			if (manifest == null)
			{
				logToEventManager("Failed to load manifest, not checking for update.");
				// The launch scripts do not depend on the manifest, so they are still refreshed.
				downloadLaunchScripts();
				return;
			}
			final Attributes mainAttributes = manifest.getMainAttributes();
			// The value is null when the attribute is missing, and needUpgrade then returns false,
			// so no update is offered.
			final String localAdLauncherVersion = mainAttributes.getValue("Implementation-Version");
			
			getEventManager().infoLog("Update check: current version is " + localAdLauncherVersion + 
			" avail version is " + serverAdLauncherVersion);
						
			if (this.needUpgrade(localAdLauncherVersion, serverAdLauncherVersion))
			{
				// The download page is opened only when questionDialog returns true, and the
				// upgrade is logged whichever answer is given.
				if (getEventManager().questionDialog("Update Available", 
					"AdLauncher version " + 
					serverAdLauncherVersion + 
					" is available for download.",
					"Cancel", "Update Now"))
				{
					SCSUtil.browse(getEventManager().getPrefs().getWebServerURL() + "/adlauncher/");
				}
				
				getEventManager().infoLog("need to upgrade, current version is " + localAdLauncherVersion + 
				" avail version is " + serverAdLauncherVersion);
			}
		} 
		catch (IOException ex)
		{
			getEventManager().errorLog("Failed to check for an AdLauncher update", ex);
		}
		catch (URISyntaxException ex)
		{
			getEventManager().errorLog("URI syntax exception", ex);
		}
                // Reached after the release check succeeds or after either caught exception, but
                // not after the early return for a missing manifest, which already refreshed the
                // scripts.
                try 
		{
                    downloadLaunchScripts();
                }
                catch (Exception ex)
                {
                    getEventManager().errorLog("Failed to download AdLauncher launch scripts",ex);
                }
	}	
}
