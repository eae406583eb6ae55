/*
 * Adds, checks and removes trust for a local server certificate in three places. These are the OS
 * certificate store, the cert_override.txt file of every Firefox profile, and, on Windows 10 or
 * higher, a loopback exemption for an app container. addCertificate and deleteCertificate load the
 * X.509 file, then for each place run the check first and change it only when the check says so.
 * Results are combined so any failure makes the result false while later steps still run. OS work
 * goes through command-line tools picked by OS family and run by SCSUtil.executeAndWait; an exit
 * code of zero means success.
 */
package com.ralnoro.net.cert;

import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.util.SCSUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.StringUtils;

public class CertImporter
{
	/**
	 * The SHA-256 algorithm OID, written into each override line beside the SHA-256 fingerprint.
	 */
	private static final String HASHOIDSHA256 = "OID.2.16.840.1.101.3.4.2.1"; 
	private static final String HASHOIDSHA384 = "OID.2.16.840.1.101.3.4.2.2"; 
	private static final String HASHOIDSHA512 = "OID.2.16.840.1.101.3.4.2.3"; 
	

	private static String getFirefoxProfilesDir()
	{
		String homeDir = FileUtils.getUserDirectoryPath();

		if (OS.isFamilyMac())
		{
			return homeDir + "/Library/Application Support/Firefox/Profiles";
		}
		else if (OS.isFamilyWindows())
		{
			return homeDir + "/Application Data/Mozilla/Firefox/Profiles";
		}
		else if (OS.isFamilyUnix())
		{
			return homeDir + "/.mozilla/firefox";
		}
		// Any other OS family gets "", which is not a directory, so callers see no profiles.
		return "";
	}

	public static boolean isFirefoxCertificateOverrideAdded(X509Certificate cert)
			throws IOException, NoSuchAlgorithmException, CertificateEncodingException
	{
		boolean status = false;
		String searchStr = getCertificateFingerprint(cert);

		File profilesDir = new File(getFirefoxProfilesDir());
		if (profilesDir.isDirectory())
		{
			// Only subdirectories are visited, and each one is treated as a profile.
			for (File profileDir : profilesDir.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY))
			{
				File certOverride = new File(profileDir.getAbsolutePath() + "/cert_override.txt");
				if (certOverride.exists())
				{
					for (String line : FileUtils.readLines(certOverride))
					{
						// Lines starting with # are skipped; a fingerprint match in any one
						// profile makes the result true.
						if (!line.startsWith("#") && line.contains(searchStr))
						{
							status = true;
						}
					}
				}
			}
		}
		else
		{
			status = true; // if no profiles, consider addition to be done
		}

		return status;
	}

	public static String buildFirefoxCertOverrideLine(X509Certificate cert, int port)
			throws InvalidNameException, NoSuchAlgorithmException, CertificateEncodingException, IOException
	{
		// Fields are joined by tabs: host:port, hash OID, fingerprint, override type and database
		// key. For example, CN "localhost" with port 12302 gives "localhost:12302" as the first
		// field.
		String domainAndPort = getCertificateCommonName(cert) + ":" + port;
		String OID = HASHOIDSHA256;
		String certFingerprint = getCertificateFingerprint(cert);
		String overrideType = "U";
		String dbKey = getFirefoxDbKey(cert);
		return StringUtils.join(new String[] { domainAndPort, OID, certFingerprint, overrideType, dbKey }, "\t") + "\n";
	}

	public static boolean addFirefoxCertificateOverride(X509Certificate cert, int port)
			throws IOException, InvalidNameException, NoSuchAlgorithmException, CertificateEncodingException
	{
		File profilesDir = new File(getFirefoxProfilesDir());
		if (profilesDir.isDirectory())
		{
			String overrideLine = buildFirefoxCertOverrideLine(cert, port);
			for (File profileDir : profilesDir.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY))
			{
				File certOverride = new File(profileDir.getAbsolutePath() + "/cert_override.txt");
				// Appends to each profile's file, creating it if absent; nothing here stops a
				// duplicate, which is why addCertificate checks first.
				FileUtils.write(certOverride, overrideLine, true);
			}
		}
		// Returns true whenever no exception is thrown, including when there are no profiles.
		return true;
	}

	public static boolean deleteFirefoxCertificateOverride(X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException, IOException
	{
		boolean status = true;

		File profilesDir = new File(getFirefoxProfilesDir());
		if (profilesDir.isDirectory())
		{
			String searchStr = getCertificateFingerprint(cert);

			for (File profileDir : profilesDir.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY))
			{
				File origCertOverrideFile = new File(profileDir.getAbsolutePath() + "/cert_override.txt");
				if (origCertOverrideFile.exists())
				{
					// The temporary copy sits in the same profile directory as the file it
					// replaces.
					File newCertOverrideFile = File.createTempFile("cert_override", ".txt", profileDir);

					boolean foundOverride = false;
					for (String line : FileUtils.readLines(origCertOverrideFile))
					{
						if (!line.startsWith("#") && line.contains(searchStr))
						{
							foundOverride = true;
						}
						else
						{
							// Every kept line, comments included, is copied with the platform line
							// separator.
							FileUtils.writeStringToFile(newCertOverrideFile, line + System.getProperty("line.separator"), true);
						}
					}

					// The original is replaced only when a matching line was dropped; otherwise
					// the copy is discarded. A move, unlike a rename, also replaces an existing
					// file on Windows; a failed move is reported as false, like the rename was.
					if (foundOverride)
					{
						try
						{
							Files.move(newCertOverrideFile.toPath(), origCertOverrideFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						catch (IOException ex)
						{
							status = false;
						}
					}
					else
					{
						newCertOverrideFile.delete();
					}
				}
			}
		}
		return status;
	}

	public static boolean isSystemCertAdded(X509Certificate cert)
			throws IOException, InterruptedException, InvalidNameException, CertificateEncodingException, NoSuchAlgorithmException
	{
		// "false" is the default for an unmatched OS family; its non-zero exit reports the
		// certificate as absent.
		String[] cmd = new String[] { "false" };
		String certEmailAddr = getCertificateEmailAddress(cert);

		StringBuilder sb = new StringBuilder();

		if (OS.isFamilyMac())
		{
			// Looks up by subject email address; -p and -Z print the PEM and the hashes, so the
			// SHA-1 can be compared below.
			cmd = new String[] { "security", "find-certificate", "-p", "-Z", "-e",
					certEmailAddr, "/Library/Keychains/System.keychain" };
		}
		else if (OS.isFamilyWindows())
		{
			// Looks up by serial number in hex; toString(16) gives lowercase digits with no
			// leading zeros.
			cmd = new String[] { "certutil", "-user", "-store", "root", cert.getSerialNumber().toString(16) };
		}
		else if (OS.isFamilyUnix())
		{
			// the NSS nickname is the common name, as set when the certificate is added
			cmd = new String[] { "certutil", "-L", "-d", "sql:" + FileUtils.getUserDirectoryPath() + "/.pki/nssdb", "-n",
					getCertificateCommonName(cert) };
		}

		Process process = SCSUtil.executeAndWait(cmd, sb);

		if (process.exitValue() == 0)
		{
			if (OS.isFamilyMac())
			{
				String commandOutput = sb.toString();
				// Uppercase hex without colons, compared against each line of the output that
				// contains "SHA-1 hash:".
				String certHash = hexify(getCertificateHash(cert, "SHA-1"), false);
				for (String line : commandOutput.split("\\n"))
				{
					if (line.contains("SHA-1 hash:") && line.contains(certHash))
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				// For the other families, a zero exit code alone counts as found.
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	public static boolean isLoopbackExemptContainerAdded()
			throws IOException, InterruptedException, InvalidNameException
	{
		if (!SCSUtil.isWindows10OrHigher())
		{
			// An exemption is needed only on Windows 10 or higher, so other systems report it as
			// present.
			return true; // if not Windows 10 or higher, consider addition to
							// be done
		}

		// Matches when any output line equals this SID line exactly: MULTILINE makes ^ and $
		// anchor per line, and DOTALL lets the surrounding .* span the other lines.
		Pattern pattern = Pattern.compile(
				".*^    SID:  S-1-15-2-3624051433-2125758914-1423191267-1740899205-1073925389-3782572162-737981194$.*",
				Pattern.MULTILINE | Pattern.DOTALL);
		String[] cmd = { "CheckNetIsolation", "LoopbackExempt", "-s" };

		StringBuilder sb = new StringBuilder();
		Process process = SCSUtil.executeAndWait(cmd, sb);
		String commandOutput = sb.toString();

		Matcher matcher = pattern.matcher(commandOutput);

		// Needs both a zero exit and the SID line.
		return process.exitValue() == 0 && matcher.matches();
	}

	public static boolean addLoopbackExemptContainer()
			throws IOException, InterruptedException, InvalidNameException
	{
		final char sep = File.separatorChar;
		
		// Supplies the install location that holds scripts/elevate.cmd.
		AdManagerPreferences amPrefs = new AdManagerPreferences();
		
		if (!SCSUtil.isWindows10OrHigher())
		{
			return true; // if not Windows 10 or higher, consider addition to
							// be done
		}

		// CheckNetIsolation and its arguments are passed to the elevate.cmd script found under the
		// install location.
		String[] cmd = { amPrefs.getAdLocation() + sep + "scripts" + sep + "elevate.cmd",
				"CheckNetIsolation", "LoopbackExempt", "-a", "-n=Microsoft.MicrosoftEdge_8wekyb3d8bbwe" };
		Process process = SCSUtil.executeAndWait(cmd);

		return process.exitValue() == 0;
	}

	public static boolean addSystemCert(File serverCertFile, X509Certificate cert) throws IOException, InterruptedException, InvalidNameException
	{
		String serverCertPath = serverCertFile.getPath();
		String[] addCmd = new String[] { "false" };

		if (OS.isFamilyMac())
		{
			// quote the path for the shell, then escape the command for the AppleScript string
			String quotedCertPath = "'" + serverCertPath.replace("'", "'\\''") + "'";
			String securityCmd = "security add-trusted-cert -d -r trustRoot -k /Library/Keychains/System.keychain " + quotedCertPath;
			addCmd = new String[] { "osascript", "-e",
					"do shell script \"" + securityCmd.replace("\\", "\\\\").replace("\"", "\\\"") + "\" with administrator privileges" };
		}
		else if (OS.isFamilyWindows())
		{
			addCmd = new String[] { "certutil", "-addstore", "-user", "root", serverCertPath };
		}
		else if (OS.isFamilyUnix())
		{
			File nssDb = new File(FileUtils.getUserDirectoryPath() + "/.pki/nssdb");

			// A new NSS database is created only when the directory is missing; certutil -N reads
			// its password from a file holding a single newline.
			if (!nssDb.exists())
			{
				if (!nssDb.mkdirs())
				{
					// Gives up at once if the directory cannot be created.
					return false;
				}

				File emptyFile = new File(FileUtils.getTempDirectoryPath() + "/empty.txt");
				FileUtils.write(emptyFile, "\n");
				String[] initCmd =
					{ "certutil", "-N", "-d", nssDb.getAbsolutePath(), "-f", emptyFile.getAbsolutePath() };
				// This exit code is not checked; only the add command below decides the result.
				SCSUtil.executeAndWait(initCmd);
				emptyFile.delete();
			}

			// The nickname is the common name, the same name the lookup and the delete use.
			addCmd = new String[] { "certutil", "-A", "-d", "sql:" + FileUtils.getUserDirectoryPath() + "/.pki/nssdb", "-t",
					"C", "-n", getCertificateCommonName(cert), "-i", serverCertPath };
		}

		Process exec = SCSUtil.executeAndWait(addCmd);
		return (exec.exitValue() == 0);
	}

	public static boolean deleteSystemCert(X509Certificate cert)
			throws IOException, InterruptedException, InvalidNameException, CertificateEncodingException, NoSuchAlgorithmException
	{
		String[] deleteCmd = new String[] { "false" };

		if (OS.isFamilyMac())
		{
			// The key is the SHA-1 hex of the certificate, so the shell command holds only hex and
			// fixed text.
			String sha1Hash = hexify(getCertificateHash(cert, "SHA-1"), false);
			String securityCmd = "security delete-certificate -Z " + sha1Hash + " /Library/Keychains/System.keychain";
			deleteCmd = new String[] { "osascript", "-e",
					"do shell script \"" + securityCmd + "\" with administrator privileges" };
		}
		else if (OS.isFamilyWindows())
		{
			deleteCmd = new String[] { "certutil", "-delstore", "-user", "root", cert.getSerialNumber().toString(16) };
		}
		else if (OS.isFamilyUnix())
		{
			File nssDb = new File(FileUtils.getUserDirectoryPath() + "/.pki/nssdb");
			// Without a database the command stays "false" and the method returns false.
			if (nssDb.exists())
			{
				deleteCmd = new String[] { "certutil", "-D", "-d",
						"sql:" + FileUtils.getUserDirectoryPath() + "/.pki/nssdb", "-n", getCertificateCommonName(cert) };
			}
		}

		Process exec = SCSUtil.executeAndWait(deleteCmd);

		if (exec.exitValue() != 0)
		{
			return false;
		}
		return true;
	}

	public static String hexify(byte[] bytes, boolean colonSeparate)
	{
		char[] hexDigits =
			{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		// Room for two digits per byte; colons grow the buffer as needed.
		StringBuilder buf = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i)
		{
			// High nibble first, then low. For example, {0x3A, 0x05} with colons gives "3A:05".
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
			if (i != (bytes.length - 1) && colonSeparate)
			{
				buf.append(":");
			}
		}
		return buf.toString();
	}

	public static byte[] getCertificateHash(X509Certificate cert, String hashMethod)
			throws CertificateEncodingException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance(hashMethod);
		// The hash covers the DER encoding of the whole certificate.
		byte[] der = cert.getEncoded();
		md.update(der);
		return md.digest();
	}

	public static String getCertificateFingerprint(X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException
	{
		byte[] digest = getCertificateHash(cert, "SHA-256");
		return hexify(digest, true);
	}

	public static String getCertificateSubjectField(X509Certificate cert, String field) throws InvalidNameException
	{
		String certDN = cert.getSubjectDN().toString();
		// The subject DN is parsed as an LDAP name; if the field appears more than once, the last
		// RDN in iteration order wins, and "" is returned when it is absent.
		LdapName ln = new LdapName(certDN);
		String fieldValue = "";
		for (Rdn rdn : ln.getRdns())
		{
			if (rdn.getType().equals(field))
			{
				fieldValue = (String) rdn.getValue();
			}
		}
		return fieldValue;
	}

	public static String getCertificateEmailAddress(X509Certificate cert) throws InvalidNameException
	{
		return getCertificateSubjectField(cert, "EMAILADDRESS");
	}

	public static String getCertificateCommonName(X509Certificate cert) throws InvalidNameException
	{
		return getCertificateSubjectField(cert, "CN");
	}

	public static String getFirefoxDbKey(X509Certificate cert) throws CertificateEncodingException, IOException
	{
		final int intBytes = 4; // 32 bit integers are always 4 bytes
		final String twoSpaces = "  ";
		final Base64 base64 = new Base64(64, twoSpaces.getBytes()); // base64 encoding and use two spaces instead of one newline

		// BigInteger.toByteArray is two's complement, so a serial with its top bit set gets a
		// leading zero byte.
		byte[] serialNum = cert.getSerialNumber().toByteArray();
		byte[] issuerDN = cert.getIssuerX500Principal().getEncoded();
		
		// Four 4-byte ints plus the serial and issuer bytes; for example, a 9-byte serial and a
		// 60-byte issuer give 16 + 9 + 60 = 85 bytes.
		int len = intBytes * 4 + serialNum.length + issuerDN.length;

		byte[] buf = new byte[len];
		ByteBuffer bb = ByteBuffer.wrap(buf);

		// ByteBuffer writes big-endian by default: two zero ints, then the serial length and the
		// issuer length.
		bb.putInt(0, 0);
		bb.putInt(intBytes, 0);
		bb.putInt(intBytes * 2, serialNum.length);		// serial num length
		bb.putInt(intBytes * 3, issuerDN.length);	// issuer length
		
		System.arraycopy(serialNum, 0, buf, intBytes * 4, serialNum.length);
		System.arraycopy(issuerDN, 0, buf, intBytes * 4 + serialNum.length, issuerDN.length);

		// Lines break every 64 characters with two spaces as the separator, and trim removes
		// surrounding whitespace from the result.
		return base64.encodeAsString(buf).trim();
	}

	public static boolean isCertificateAdded(InputStream inputStream) throws FileNotFoundException, CertificateException, IOException, InterruptedException, InvalidNameException, NoSuchAlgorithmException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The stream is read but not closed here, so closing it is the caller's job.
		X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);

		// && stops early, so later checks run only while the earlier ones pass.
		return isSystemCertAdded(cert) && isFirefoxCertificateOverrideAdded(cert) && isLoopbackExemptContainerAdded();
	}
	
	public static X509Certificate loadCertificate(File certificateFile) throws FileNotFoundException, CertificateException, IOException {
		FileInputStream ifs = new FileInputStream(certificateFile);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try {
			X509Certificate cert = (X509Certificate) cf.generateCertificate(ifs);
			return cert;
		} finally {
			// Closed even when parsing throws.
			ifs.close();
		}
	}
	

	public static boolean addCertificate(File certificateFile, int port) throws FileNotFoundException, CertificateException, IOException, InterruptedException, InvalidNameException, NoSuchAlgorithmException
	{
		boolean status = true;

		X509Certificate cert = loadCertificate(certificateFile);
		
		// Each place is changed only when its check reports the entry missing, so repeated calls
		// add nothing twice.
		if (!isSystemCertAdded(cert))
		{
			// The call comes before && status, so this step runs even after an earlier failure.
			status = addSystemCert(certificateFile, cert) && status;
		}

		if (!isFirefoxCertificateOverrideAdded(cert))
		{
			status = addFirefoxCertificateOverride(cert, port) && status;
		}
		
		if (!isLoopbackExemptContainerAdded())
		{
			status = addLoopbackExemptContainer() && status;
		}

		return status;
	}

	public static boolean deleteCertificate(File certificateFile) throws FileNotFoundException, CertificateException, IOException, InterruptedException, InvalidNameException, NoSuchAlgorithmException
	{
		X509Certificate cert = loadCertificate(certificateFile);
		
		boolean status = true;
		// The loopback exemption is left in place; only the system store entry and the override
		// lines are removed.
		if (isSystemCertAdded(cert))
		{
			status = deleteSystemCert(cert) && status;
		}

		if (isFirefoxCertificateOverrideAdded(cert))
		{
			status = deleteFirefoxCertificateOverride(cert) && status;
		}

		return status;
	}
}
