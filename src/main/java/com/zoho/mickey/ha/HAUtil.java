/*
 * Holds static helpers for a two-node high-availability setup. At class load it reads the HA
 * configuration and the replication properties, and from them it derives the peer's remote install
 * path. It copies files and directories between the nodes, using robocopy on Windows and rsync
 * over ssh elsewhere. Every copy goes through copyData, which builds the command for the OS, runs
 * it from the server's bin directory and turns bad exit codes into exceptions. Requests aimed at
 * the peer, such as property changes, restart or shutdown, are written as HAProperties rows tagged
 * with the peer IP. The peer IP and the file-sync configuration are looked up on first use and
 * cached in shared static state.
 */
package com.zoho.mickey.ha;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.internal.PasswordProvider;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.robocopy.RobocopyUtility;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class HAUtil {

	private static final Logger LOG= Logger.getLogger(HAUtil.class.getName());
	
	/**
	 * Computed once at class load. It picks the separator swap in getList, the share-name logic
	 * and the copy command branches.
	 */
	private static boolean  isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
	
	/**
	 * Empty off Windows, so the robocopy and PowerShell paths below become relative and mean
	 * something only on Windows.
	 */
	public static final String SYSTEM_ROOT =  OSUtil.isWindows() ? System.getenv("SystemRoot") : "" ;
	
    private static final String ROBOCOPY_PATH = Paths.get(SYSTEM_ROOT, "System32", "ROBOCOPY.exe").toString();
    
    private static final String POWERSHELL_PATH = Paths.get(SYSTEM_ROOT, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString();
	/**
	 * Assigned once in the static block and shared by every caller. getPeerIP fills in its peer IP
	 * later if it was not configured.
	 */
	private static final HAConfig HA_CONFIG;
	
	/**
	 * Cache for getFileSyncConfig. After the first build it is never rebuilt, so later edits to
	 * the replication file are not picked up.
	 */
	private static FileSyncConfig fileSyncConfig = null;
	
	public static final String HA_ACTION = "HA_ACTION";
	
	public static final Path PEM_FILE_PATH = Paths.get(AppResources.SERVER_HOME, "conf", "ha", "auth.pem");

	
	public enum ACTION {
		RESTART_HA,
		SHUTDOWN_HA, 
		IGNORE
	}
	
	/**
	 * Set by the static block. It is the server home for "default", the part after the share name
	 * on Windows, or the raw configured directory elsewhere.
	 */
	private static String REMOTE_PATH;
	
	/**
	 * Both steps rethrow as RuntimeException, so a bad configuration makes class initialization
	 * fail with ExceptionInInitializerError, and any later use of the class throws
	 * NoClassDefFoundError.
	 */
	static
	{
		try {
			Properties props = FileUtils.readPropertyFile(HAHelper.haConfFile());
			
			HA_CONFIG = new HAConfig();
			HA_CONFIG.initialize(props);
		}
		catch (Exception exception)
		{
			LOG.log(Level.SEVERE, "Exception occurred while initializing HA Config.");
			throw new RuntimeException("Exception occurred while initializing HA Config.", exception);
		}
		
		try
		{
			HAConfig haConfig = getHAConfig();
			Properties replProps = FileUtils.readPropertyFile(new File(haConfig.replConf()));

			String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default");
			// For example, on Windows "share\app\server" gives "app\server", because the first
			// segment is the share name that getShareName returns, while "share" alone gives an
			// empty path.
			if(remoteInstallationDir.equals("default"))
			{			
				REMOTE_PATH = AppResources.SERVER_HOME;
			}
			else if(isWindows)
			{
				if(remoteInstallationDir.contains(File.separator))
				{
					int index = remoteInstallationDir.indexOf(File.separator);
					REMOTE_PATH =  remoteInstallationDir.substring(index +1);
				}
				else
				{
					REMOTE_PATH = "";
				}
			}
			else
			{
				REMOTE_PATH = remoteInstallationDir;
			}
		}
		catch (Exception exception)
		{
			LOG.log(Level.SEVERE, "Exception occurred while getting remotePath.");
			throw new RuntimeException("Exception occurred while getting remotePath ", exception);

		}
	}
	
	public static boolean isWindows()
	{
		return isWindows;
	}
	
	/**
	 * Walks every interface and keeps overwriting the result, so it returns the last non-loopback
	 * IPv4 address that is not publicIP, or null when none matches.
	 */
	public static String getIPAddr(String publicIP) {
        String ipaddr= null;
        try {
            Enumeration <NetworkInterface> networkInterfaces= NetworkInterface.getNetworkInterfaces();
            while(networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface= networkInterfaces.nextElement();
                Enumeration <InetAddress> addresses= networkInterface.getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress addr= addresses.nextElement();
                    if(!addr.isLoopbackAddress() && addr instanceof Inet4Address && !addr.getHostAddress().equals(publicIP)) {
                        ipaddr= addr.getHostAddress();
                    }
                }
            }
            return ipaddr;
        } catch(Exception e) {
        	LOG.log(Level.SEVERE, e.getMessage());
        	throw new RuntimeException("Error in obtaining IP address",e);
        }
	}
	
	public static List<String> getList (String prefix, String prop)
	{
		return getList(prefix, prop, StringUtils.EMPTY);
	}
	
	/**
	 * Splits prop on commas, drops blank entries and wraps each one in prefix and suffix. For
	 * example, on Windows with empty prefix and suffix, "a/b,,c" gives ["a\b", "c"]. The trim
	 * applies to the joined string, so with a prefix any space after a comma stays inside the
	 * entry.
	 */
	public static List<String> getList (String prefix, String prop, String suffix)
	{
		if(prop == null)
		{
			throw new IllegalArgumentException("Property to be splitted cannot be null");
		}
		List<String> list = new ArrayList<String>();
		String parts[]= prop.split(",");
		// The foreign separator is swapped for the local one: "/" becomes "\" on Windows, and "\"
		// becomes "/" elsewhere.
		String separator = isWindows ? "/" : "\\";
		for(String entry : parts)
		{
			if(entry.trim().length() > 0)
			{
				entry = entry.replace(separator, File.separator);
				list.add((prefix+entry+suffix).trim());
			}
		}
		return list;
	}
	
	/**
	 * Unlike Properties.getProperty, this treats a missing key as a configuration error and throws
	 * instead of returning null.
	 */
	public static String getValue(Properties props, String property)
	{
		String val = props.getProperty(property);
		if(val == null)
		{
			throw new IllegalArgumentException("The Mandatory property "+property + " is not configured or null");
		}
		return val;
	}
	
	public static boolean isHAEnabled()
	{
		return HAHelper.isHAEnabled();
	}
	
	public static boolean isDataBaseHAEnabled()
	{
		return HAHelper.isDataBaseHAEnabled();
	}
	
	/**
	 * Support is judged only by whether PowerShell's Get-SmbShare exits with 0. Any other exit
	 * value means false, while a failure to start the process propagates as an exception.
	 */
	public static boolean isWinShareEncryptionSupported() throws Exception 
	{
		if(!isWindows) {
			return false;
		}
		List<String> isEncryptionSupported = new ArrayList<String>();
		isEncryptionSupported.add(POWERSHELL_PATH);
		isEncryptionSupported.add("-Command");
		isEncryptionSupported.add("\"Get-SmbShare\"");
		
		if(executePowerShellCommand(isEncryptionSupported, LOG) != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Off Windows this returns false without touching the file-sync configuration. On Windows it
	 * builds that configuration if it is not cached yet, which may resolve the peer IP.
	 */
	public static boolean encryptWindowsShare(String shareName) throws Exception
	{
		if(!isWindows) {
			return false;
		}
		return RobocopyUtility.encryptWindowsShare(shareName, getFileSyncConfig());
	}
	
	/**
	 * Runs the given command and returns its exit value, or -1 if it could not be run.
	 */
	public static int executeCommand(List<String> cmds, Logger out)
	{
		Process process = null;
		try 
		{
			ProcessBuilder pb = new ProcessBuilder(cmds);
			process = pb.start();
			RelationalAPI.getInstance().getDBAdapter().getDBInitializer().dump(process, out);
			// waitFor blocks until the child exits, so the exitValue call that follows cannot
			// throw IllegalThreadStateException.
			out.log(Level.INFO, "Process waitFor Returns :: [{0}]",process.waitFor());
			int exitValue = process.exitValue();
			out.log(Level.INFO, "Process exit value :: [{0}]",exitValue);
			return exitValue;
		} 
		catch (Exception e) 
		{
			LOG.log(Level.SEVERE, "Exception occurred while executing command", e);
			return -1;			
		}
		finally
		{
			if(process != null)
			{
				// Runs on success and on failure. On the error path it stops a child that may
				// still be running.
				process.destroy();
			}
		}
	}
	
	/**
	 * Same flow as executeCommand, but start and wait failures propagate to the caller instead of
	 * becoming -1.
	 */
	private static int executePowerShellCommand(List<String> cmds, Logger out) throws IOException, InterruptedException {

		Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmds);
			process = pb.start();
			// Closing the child's standard input gives it end-of-input at once rather than leaving
			// it waiting on a pipe that never gets data.
			process.getOutputStream().close();
			RelationalAPI.getInstance().getDBAdapter().getDBInitializer().dump(process, out);
			out.log(Level.INFO, "Process waitFor Returns :: [{0}]", process.waitFor());
			int exitValue = process.exitValue();
			out.log(Level.INFO, "Process exit value :: [{0}]", exitValue);
			return exitValue;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	public static HAConfig getHAConfig()
			throws Exception {
		return HA_CONFIG;
	}
	
	/**
	 * Built once and cached. The machine name comes from getPeerIP, which may ask DBUtil for the
	 * other node. Windows gets a robocopy configuration and other systems an rsync configuration
	 * that uses PEM_FILE_PATH.
	 */
	public static FileSyncConfig getFileSyncConfig() throws Exception {
		
		if(fileSyncConfig != null) {
			return fileSyncConfig;
		}
		HAConfig haConfig = getHAConfig();
		String peerIP = getPeerIP();
		Properties replProps = FileUtils.readPropertyFile(new File(haConfig.replConf()));	
		boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
		String sharename= replProps.getProperty("repl.sharename");
		String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default");
		
		FileSyncConfig.Builder  builder= FileSyncConfig.builder().machineName(peerIP);
		
		if(isWindows())
		{
			RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
			robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
			robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
			robocopyBuilder.useCredentials(useCredentials);
			
			if(useCredentials) {
				
				String username = replProps.getProperty("repl.username");
				// The username must be present, since validateCredential rejects null. The share
				// name is optional but must not contain quotes.
				if(!validateCredential(username) || (sharename != null && !validateCredential(sharename))) {
					throw new HAException(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, "userName or share name has invalid characters");
				}
				
				LOG.log(Level.INFO, "Initializing Password provider");
				// The provider class is named by repl.passwordprovider, falls back to
				// DefaultPasswordProvider, and is loaded through the thread's context class
				// loader. A wrong name fails here with ClassNotFoundException.
				PasswordProvider passwordProvider = (PasswordProvider)Thread.currentThread().getContextClassLoader().loadClass(replProps.getProperty("repl.passwordprovider","com.zoho.mickey.ha.DefaultPasswordProvider")).newInstance();
				robocopyBuilder.passwordProvider(passwordProvider);			
				robocopyBuilder.shareName(sharename);	
				robocopyBuilder.username(replProps.getProperty("repl.username"));
				robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32")));
			}
			else  {				
				// Without an explicit share, the first segment of the remote install directory is
				// used. For example, "share\app" gives "share".
				if(sharename == null)
				{
					robocopyBuilder.shareName( getShareName(remoteInstallationDir));
				}		
				else
				{
					robocopyBuilder.shareName(sharename);
				}
			}
			builder.config(robocopyBuilder.build());
		}
		else
		{
			// Only the username, the credential flag and the PEM path are passed to rsync. Share
			// name and thread count apply only to robocopy.
			RsyncConfig rsyncConfig = RsyncConfig.builder().
											username(replProps.getProperty("repl.username")).
											useCredentials(Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"))).
											pemFilePath(String.valueOf(PEM_FILE_PATH)).
											build();
			builder = builder.config(rsyncConfig);
		}
		fileSyncConfig = builder.build();
		return fileSyncConfig; 
	}
	
	public static String getRemotePath() throws Exception 
	{
		return REMOTE_PATH;
	}
	
	/**
	 * Returns the text before the first separator, or the whole value when it has none. It is only
	 * valid on Windows and throws elsewhere.
	 */
	protected static String getShareName(String remoteInstallationDir)
	{
		if (isWindows)
		{
			if (remoteInstallationDir.contains(File.separator))
			{
				int index = remoteInstallationDir.indexOf(File.separator);
				String sharename = remoteInstallationDir.substring(0, index);
				return sharename;
			}
			else
			{
				return remoteInstallationDir;
			}
		}
		throw new RuntimeException("Sharename is not used in Linux environment.");
	}
	
	/**
	 * Only the node in MASTER mode may write. Each property becomes its own HAProperties row with
	 * KEY, VALUE and the peer IP, and all rows are added in one DataAccess.add call.
	 */
	public static void updateSecondaryHAConfig(Properties properties)throws Exception{
		if(!HAImpl.getCurrentMode().equals(HA.Mode.MASTER.toString())) {
			throw new Exception("current server is not running as application server!! HAConfig of peer server can only be changed when current server runs as primary");
		}
		DataObject dobj = new WritableDataObject();
		for(Object key:properties.keySet())
		{
			Row haProp = new Row("HAProperties");
			haProp.set("KEY",key);
			haProp.set("VALUE",properties.get(key));
			haProp.set("IP", getPeerIP());
			dobj.addRow(haProp);
			
		}
		DataAccess.add(dobj);
		
    }
	
	/**
	 * Writes a single HAProperties row whose KEY is HA_ACTION and whose VALUE is RESTART_HA,
	 * addressed to the peer IP.
	 */
	public static void restartSecondaryServer() throws Exception{
		if(!HAImpl.getCurrentMode().equals(HA.Mode.MASTER.toString())) {
			throw new Exception("current server is not running as application server!! HAConfig of peer server can only be changed when current server runs as primary");
		}
		DataObject dobj = new WritableDataObject();
		Row haProp = new Row("HAProperties");
		haProp.set("KEY",HA_ACTION);
		haProp.set("VALUE",ACTION.RESTART_HA);
		haProp.set("IP", getPeerIP());
		dobj.addRow(haProp);
		DataAccess.add(dobj);
    }
	
	/**
	 * Like restartSecondaryServer, but the stored action is SHUTDOWN_HA.
	 */
	public static void shutDownSecondaryServer() throws Exception{
		if(!HAImpl.getCurrentMode().equals(HA.Mode.MASTER.toString())) {
			throw new Exception("current server is not running as application server!! HAConfig of peer server can only be changed when current server runs as primary");
		}
		DataObject dobj = new WritableDataObject();
		Row haProp = new Row("HAProperties");
		haProp.set("KEY",HA_ACTION);
		haProp.set("VALUE",ACTION.SHUTDOWN_HA);
		haProp.set("IP", getPeerIP());
		dobj.addRow(haProp);
		DataAccess.add(dobj);
    }
	
	/**
	 * The peer IP is looked up once through DBUtil and stored in the shared HAConfig, so every
	 * later call reuses it.
	 */
	private static String getPeerIP() throws Exception {
		if(getHAConfig().getPeerIP() == null) {
			getHAConfig().setPeerIP(DBUtil.getOtherNodeIP(false));
		}
		return getHAConfig().getPeerIP();	
	}
	
	public static void pushFile(HAConfig config, String fileName) throws Exception{
		HAUtil.pushFile(config, fileName, FileUtils.readPropertyFile(new File(config.replConf())));
	}
	
	/**
	 * fileName is relative to the server home. On Windows it is split at its last separator, for
	 * example "conf\a.props" into dir "conf" and file "a.props", because robocopy takes a source
	 * directory plus a file filter.
	 */
	public static void pushFile(HAConfig config, String fileName, Properties replicationProperties) throws Exception{
		
		String dirName = "";
		//Extracting the dirName and extract actual fileName from the fileName.
		String fileToPush = fileName;
		if (fileName.contains(File.separator)) 
		{
			int index = fileName.lastIndexOf(File.separator);
			dirName = fileName.substring(0,index);	
			fileToPush = fileName.substring(index+1);
		}
		boolean isWindows = isWindows();
		String remoteInstallationDir = replicationProperties.getProperty("repl.remoteinstallationDir");
		String userName = replicationProperties.getProperty("repl.username");
		// The remote directory and user are pasted into quoted command arguments, so any value
		// holding a quote is rejected before a command is built.
		if(!validateCredential(remoteInstallationDir) || (userName != null && !validateCredential(userName))) {
			throw new HAException(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, "userName or remote installation directory has invalid characters");
		}
		if(isWindows)
		{
			// For example, this copies "..\conf", filtered to "a.props", to
			// "\\peer\remoteDir\conf". The ".." resolves against the bin working directory that
			// copyData sets.
			copyData(config, "..\\"+dirName,fileToPush,"\\\\"+config.getPeerIP()+"\\"+remoteInstallationDir+"\\"+dirName, replicationProperties);
		} 
		else 
		{
			// rsync gets the full path instead, for example '../conf/a.props' to
			// "user"@peer:'home/conf/a.props'. The home is SERVER_HOME when the directory is
			// "default", and the user prefix is omitted when no username is configured.
			copyData(config, "'../"+fileName+"'",null,(userName == null ? "" : "\""+userName+"\"@")+config.getPeerIP()+":'"+("default".equals(remoteInstallationDir) ? AppResources.SERVER_HOME : remoteInstallationDir)+"/"+fileName+"'", replicationProperties);
		}
	}
	
	/**
	 * Mirror of pushFile that copies a whole directory from the peer. With no file name, copyData
	 * adds /E on Windows.
	 */
	public static void pullDirectory(HAConfig config, String sourceDirectoryInPeerMachine,String destinationDirInCurrentMachine) throws Exception{
		Properties  replProps = FileUtils.readPropertyFile(new File(config.replConf()));
		
		if(isWindows())
		{
			copyData(config, "\\\\"+config.getPeerIP()+"\\"+replProps.getProperty("repl.remoteinstallationDir")+"\\"+sourceDirectoryInPeerMachine,null,"..\\"+destinationDirInCurrentMachine,replProps);
		} 
		else 
		{
			// The trailing "/" makes rsync copy the directory's contents into the destination
			// rather than nesting the directory itself. An empty source targets the remote home
			// root.
			sourceDirectoryInPeerMachine = StringUtils.isEmpty(sourceDirectoryInPeerMachine)  ? StringUtils.EMPTY : sourceDirectoryInPeerMachine +"/";
			copyData(config, (replProps.getProperty("repl.username") == null ? "" : "\""+replProps.getProperty("repl.username")+"\"@")+config.getPeerIP()+":'"+("default".equals(replProps.getProperty("repl.remoteinstallationDir")) ? AppResources.SERVER_HOME : replProps.getProperty("repl.remoteinstallationDir"))+"/"+sourceDirectoryInPeerMachine+"'",null,"../"+destinationDirInCurrentMachine,replProps);
		}
    }
	
	/**
	 * On Windows with credentials it first maps the peer share using net use, then runs robocopy.
	 * Elsewhere it writes the rsync command into sync.sh and runs it with sh. Both run from
	 * SERVER_HOME/bin, and a failing exit value becomes an exception.
	 */
	private static void copyData(HAConfig config , String source, String fileName,String destination,Properties replProps) throws Exception{
		Process p = null;
		int exitValue = 0;
		List<String> commandList = new ArrayList<String>();
		boolean isWindows = isWindows();
		File syncFile = null;
		Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
		String shareName = replProps.getProperty("repl.sharename");
		if(shareName != null && !validateCredential(shareName)) {
			throw new HAException(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, "share name has invalid characters");
		}
		if(isWindows)
		{
			if(useCredentials)
			{
				//username and machinename should not contain (") or (')
				String netusePrefix = null;
				String userName = replProps.getProperty("repl.username");
				// repl.password is mandatory when credentials are used, and it is stored
				// encrypted. It is decrypted only to build the net use argument.
				String password = CryptoUtil.decrypt(HAUtil.getValue(replProps,"repl.password"));
			
				if(!validateCredential(userName) || (config.getPeerIP() != null && !validateCredential(config.getPeerIP()))) {
					throw new HAException(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, "userName or machine name has invalid characters");
				}
				commandList.add("cmd");
				commandList.add("/c");
				commandList.add("net");
				commandList.add("use");
				commandList.add("\\\\"+config.getPeerIP()+"\\"+shareName);
				commandList.add("/user:"+userName);
				// Inner double quotes are doubled so that cmd keeps a password containing quotes
				// as one argument.
				commandList.add("\""+sanitizeCredential(password)+"\"");
				executeCommand(commandList, LOG);
			}
			// Starts a fresh list so that none of the net use arguments leak into the robocopy
			// command.
			commandList = new ArrayList<String>();
			commandList.add("cmd");
			commandList.add("/c");
			commandList.add(ROBOCOPY_PATH);
			commandList.add(source);
			commandList.add(destination);
			// /E (copy subdirectories, including empty ones) is used only for directory copies. A
			// file copy passes the file name after /tee as a filter.
			if(fileName == null) {
				commandList.add("/E");
			}
			commandList.add("/tee");
			if(fileName != null) {
				commandList.add(fileName);
			}
			// /R:0 /W:0 turn off retries and waits, so a locked or missing file fails at once
			// instead of blocking the sync.
			commandList.add("/R:0");
			commandList.add("/W:0");
		} 
		else 
		{
			List<String> linuxCommandList  = new ArrayList<String>();
			linuxCommandList.add("rsync");
			linuxCommandList.add("-aHAXxv");
			linuxCommandList.add("--numeric-ids");
			linuxCommandList.add("--progress");
			linuxCommandList.add("-e");
			if(useCredentials)
			{
				if(!PEM_FILE_PATH.toFile().exists()) 
				{
					throw new HAException(HAErrorCode.PEM_FILE_DOES_NOT_EXIST, "PEM file to authenticate with peer server does not exist");
				}
				// With credentials, ssh authenticates with the PEM key, and the copy is refused
				// earlier if that file is absent.
				linuxCommandList.add("\"ssh -i \""+PEM_FILE_PATH.toAbsolutePath()+"\" -T -c aes128-ctr -o Compression=no -x\"");
			} 
			else 
			{
				linuxCommandList.add("\"ssh -T -c aes128-ctr -o Compression=no -x\"");
			}
			linuxCommandList.add(source);
			linuxCommandList.add(destination);
			LOG.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);
			syncFile = Paths.get( AppResources.SERVER_HOME, "sync.sh").toFile();
			// The old file is deleted first because a RandomAccessFile opened in "rw" mode does
			// not truncate, so leftover bytes from a longer earlier command would remain.
			FileUtils.deleteFile(syncFile);

			try(RandomAccessFile f = new RandomAccessFile(syncFile.getAbsolutePath(), "rw"))
			{
				for(String cmd : linuxCommandList)
				{
					f.write(cmd.toString().getBytes());
					f.write(" ".getBytes());
				}
			}
			// Running through sh lets the shell parse the quoted -e argument and the quoted paths.
			// Passed straight to ProcessBuilder, the quotes would stay literal.
			commandList.add("sh");
			commandList.add(syncFile.getAbsolutePath());
			LOG.log(Level.INFO, "Command to be executed ::: {0}", commandList);
			
		}
		LOG.info("robcopy command to be executed"+commandList);
		try
		{
			LOG.log(Level.INFO, "Command to be executed ::: {0}", commandList);
			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			// Relative sources and destinations such as "..\conf" or "../conf" depend on this
			// working directory, which makes them resolve against SERVER_HOME.
			processBuilder.directory(Paths.get( AppResources.SERVER_HOME, "bin").toFile());
			p = processBuilder.start();
			RelationalAPI.getInstance().getDBAdapter().getDBInitializer().dump(p, LOG);
			p.waitFor();
			exitValue = p.exitValue();
			if(isWindows)
			{
				// Robocopy exit values 0 to 7 mean the copy went through. Values 8 to 16 are
				// reported as mirroring errors, and values above 17 as script errors.
				if(exitValue > 7 && exitValue < 17)
				{
					throw new Exception("Error in mirroring Files. ErrorCode :[ "+exitValue+" ]");
				}	
				if(exitValue > 17)
				{
					throw new Exception("Error in executing script. ErrorCode :[ "+exitValue+" ]");
				}		
			} 
			else 
			{
				if(exitValue != 0)
				{
					throw new Exception("Error in mirroring Files. ErrorCode :[ "+exitValue+" ]");
				}	
			}
			LOG.info("pulling completed. ExitValue :[ "+exitValue+" ]");
			// Disconnects the share mapping made by net use before the copy.
			if(useCredentials && isWindows) {
				commandList = new ArrayList<String>();
				commandList.add("cmd");
				commandList.add("/c");
				commandList.add("net");
				commandList.add("use");
				commandList.add("\\\\"+config.getPeerIP()+"\\"+shareName);
				commandList.add("/d");
				executeCommand(commandList, LOG);
			}
		}
		finally
		{
			// sync.sh is removed whether the copy succeeds or fails, so a stale script is never
			// run later.
			if(!isWindows)
			{
				FileUtils.deleteFile(syncFile);
			}
			if(p != null)
			{
				p.destroy();
			}
		}
	}
	
	/**
	 * Only tests whether the share can be mapped with these credentials. Every failure, including
	 * bad characters or a nonzero exit, is logged and returns false.
	 */
	public static boolean checkNetUseCommand(String machineName, String shareName, String userName, String password) {
		List<String> commandList = new ArrayList<String>();
		try {
			LOG.log(Level.INFO, "checking net use command");
			commandList.add("cmd");
			commandList.add("/c");
			commandList.add("net");
			commandList.add("use");		
			commandList.add("\\\\"+machineName+"\\"+shareName);
			commandList.add("/user:"+userName);			
			commandList.add("\""+sanitizeCredential(password)+"\"");
			
			if(!validateCredential(userName) || (machineName != null && !validateCredential(machineName)) || (shareName != null && !validateCredential(shareName))) 
			{
				throw new HAException(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, "userName or machine name or share name has invalid characters");
			}
			if(executeCommand(commandList, LOG) !=0) 
			{
				throw new Exception("NET USE command execution failed");
			}
			LOG.log(Level.INFO, "net use command execution is successful");
			return true;
		} 
		catch(Throwable t) 
		{
			LOG.log(Level.SEVERE,"Exception occurred while checking net use command :: ",t);
			return false;
		} 
		finally 
		{
			LOG.log(Level.INFO, "Deleting net use login");
			commandList = new ArrayList<String>();
			commandList.add("cmd");
			commandList.add("/c");
			commandList.add("net");
			commandList.add("use");		
			commandList.add("\\\\"+machineName+"\\"+shareName);
			commandList.add("/d");			
			executeCommand(commandList, LOG);
		}
	}
	
	/**
	 * Doubles each double quote for cmd. For example, ab"c becomes ab""c.
	 */
	public static String sanitizeCredential(String credential) {
		if(credential.contains("\"")) {
			credential = credential.replace("\"", "\"\"");
		}
		return credential;
	}

	public static boolean validateCredential(@NonNull String credential) {
		return !(credential.contains("\"") || credential.contains("'"));
	}
}
