/*
 * Installs and undoes runtime class redefinition from a patch archive, working in a per-archive
 * directory under home/patches/hotswap that is named after the archive. applyHotswap pulls the
 * archive's .ujar entries into home/patchtemp/jarpatch, renames them to .fjar, copies them into
 * that directory and hands the directory to HotSwapUpdaterUtil.loadPatches. If that fails, revert
 * reloads the original classes. loadHotSwapHandlerClassFromPatch swaps in the handler's dependent
 * classes listed in inf.xml and, on success, leaves the hotswap file renamed with a .old suffix.
 * cleanup removes the temp tree and the .fjar files recorded by applyHotswap, and if the .old file
 * exists it moves it back and reverts the classes listed from it.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.util.JarFileUtil;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.tools.util.UpgradeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HotSwapInstaller 
{
	/**
	 * Installation root; patchtemp and patches/hotswap are resolved beneath it.
	 */
	private final String home_dir ;
	private final File ppmFile;
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	/**
	 * Per-archive working directory, e.g. home "/opt/app" with archive "fix.ppm" gives
	 * /opt/app/patches/hotswap/fix.ppm.
	 */
	private final Path hotswapDirectory; 
	
	private final FileHandler handler;
	/**
	 * Holds the .fjar files found by the last applyHotswap; cleanup deletes them and empties the
	 * list, so it stays empty until applyHotswap reaches its listing step.
	 */
	private List<File> fJarsList = new ArrayList<>(1);
	
	private static final String FJAR = ".fjar";
	private static final String UJAR = ".ujar";
	
	public HotSwapInstaller(String home_dir, File ppmFile) 
	{
		this.home_dir = home_dir;
		// Only the archive's file name is used, so two archives with the same name in different
		// folders share one directory.
		this.hotswapDirectory = Paths.get(home_dir,"patches","hotswap",ppmFile.getName());
		this.ppmFile = ppmFile;
		this.handler = new NIOHandler();
	}
	
	public void cleanup() 
	{
		LOGGER.log(Level.INFO, "Cleaning up the temp directories");
		// Removes the whole temp tree, including the jarpatch folder that extractUjarFile fills.
		handler.delete( Paths.get(home_dir +File.separator + "patchtemp" ));
		
		if( !fJarsList.isEmpty() ) 
		{			
			for( File f: fJarsList ) 
			{
				LOGGER.log( Level.INFO, "File : {0} deleted success" , f.toPath() );
				handler.delete(f.toPath());
			}
			fJarsList.clear();
		}
		
		// Verify whether the backup file exists in the hotswap directory
		Path originalFilePath = hotswapDirectory.resolve(PatchUpdaterUtil.hotswapFile.concat(".old") );
		Path restoredFilePath = hotswapDirectory.resolve(PatchUpdaterUtil.hotswapFile);
		if( Files.exists( originalFilePath ) ) 
		{
			// The backup is moved back to its normal name before listing, so the classes are read
			// from the restored file, which is then left in place.
			handler.move(originalFilePath, restoredFilePath);
			try {
				// Errors from reading the file are only logged, so cleanup does not throw from
				// this step.
				List<String> hotswappedClasses = PatchUpdaterUtil.getClassFilesFromFjars(Arrays.asList(restoredFilePath.toFile()), hotswapDirectory, FJAR);				
				revert( hotswappedClasses );				
			} catch (IOException e) {
				LOGGER.log( Level.SEVERE, e.getMessage(), e );
			}
		}
	}
	
	/**
	 * Order matters: extract, rename, copy into the hotswap directory, and only then list the
	 * .fjar files there. If the swap fails, the classes are reverted and the original exception
	 * is rethrown.
	 */
	public List<String> applyHotswap() throws Exception
	{
		// Throws if the archive can't be read, so nothing is swapped in that case.
		extractUjarFile(ppmFile,Paths.get(home_dir,"patchtemp", "jarpatch"));
		Path fjarFileLoc = Paths.get(home_dir,"patchtemp","jarpatch");
		replaceFjars(fjarFileLoc);
		
		// Lists the whole directory, so .fjar files left there by earlier runs of the same archive
		// are included and are later deleted by cleanup.
		fJarsList = PatchUpdaterUtil.getFilesWithExtension( hotswapDirectory, FJAR );
		List<String> hotswapClasses = PatchUpdaterUtil.getClassFilesFromFjars( fJarsList, hotswapDirectory, FJAR );
		
		try {			
			initiateHotswap();
		} catch (Exception | NoClassDefFoundError e) {
			revert( hotswapClasses );			
			throw e;
		}
		
		// The offset 9 is the length of "original" plus one separator, so
		// "tmp/original/com/A.class" yields "com/A.class".
		LOGGER.log( Level.INFO ,"Classes hotswapped : {0}", hotswapClasses.stream().map(className ->  className.substring(className.indexOf("original" + File.separator) + 9)).collect(Collectors.toList()));
		
		return hotswapClasses;
	}
	
	public void revert( List<String> hotswappedClassFiles ) 
	{
		// An empty list does nothing, not even a log line.
		if( !hotswappedClassFiles.isEmpty() ) 
		{
			LOGGER.log( Level.INFO , "Going to revert HotSwapped classes :{0}.", hotswappedClassFiles.stream().map(className ->  className.substring(className.indexOf("original" + File.separator) + 9)).collect(Collectors.toList()));
			try 
			{ 
				// Failures while reloading are logged and swallowed, so callers such as
				// applyHotswap still rethrow their own error.
				HotSwapUpdaterUtil.loadOriginalClasses( hotswapDirectory, hotswappedClassFiles.toArray( new String[0] )  );
				LOGGER.log( Level.INFO , "Hotswapped classes reverted" );
			} 
			catch ( Exception ex ) 
			{
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex );
			}		
		}
	}
	
	/**
	 * Used to initiate the redefinition of the classes in the JVM
	 * @throws Exception
	 */
	private void initiateHotswap() throws Exception 
	{
        try 
        {
			// Redefines the classes found in the directory; an error is logged here and passed up
			// unchanged.
			HotSwapUpdaterUtil.loadPatches( hotswapDirectory );
		} 
        catch( Exception| NoClassDefFoundError e ) 
        {
        	LOGGER.log( Level.WARNING,  "Error occurred when loading fjars using java Hotswap agent." , e );
        	throw e;
		}
    }
	
	private void replaceFjars(Path fjarFileLoc)
    {
		if (Files.exists(fjarFileLoc)) 
        {
			// If listing fails, the list stays empty, so no file is renamed or copied and the
			// method returns normally.
			List<File> fjarsList = new ArrayList<>();
			try {
				fjarsList = PatchUpdaterUtil.getFilesWithExtension(fjarFileLoc, UJAR);
			} catch (IOException e) {
				LOGGER.log( Level.SEVERE, e.getMessage(), e );
			}
			for( File ujarFile : fjarsList ) 
			{
				// Renames the extracted file in place, e.g. patchtemp/jarpatch/a.ujar to
				// patchtemp/jarpatch/a.fjar, before copying that renamed file into the hotswap
				// directory.
				Path createPath = new File(ujarFile.getPath().replace(UJAR, FJAR)).toPath();
				handler.move(ujarFile.toPath(), createPath);
				handler.copyIntoDirectory(createPath, hotswapDirectory);
			}
			
        } 
		else
        {
        	LOGGER.log( Level.WARNING, "Unable to find the file path {0}.", fjarFileLoc.toString() );
        }
    }
	
	 /**
	  * Extracts only entries ending in .ujar. Any error is logged and rethrown, so applyHotswap
	  * fails before any class is swapped.
	  */
	 private static void extractUjarFile( File jarFilePath ,Path destDir) throws IOException
	    {
	        // Collects entry names only; extraction happens in one call after the scan.
	        ArrayList<String> filesList = new ArrayList<>();
	        try (JarFile jarFile = new JarFile( jarFilePath ))
	        {
	            Enumeration<? extends JarEntry> jarEntries = jarFile.entries();
	            while (jarEntries.hasMoreElements()) 
	            {
	                JarEntry je = jarEntries.nextElement();
	                // Matching is on the entry name's suffix, so entries inside subfolders of the
	                // archive are included too.
	                if (je.getName().endsWith(UJAR)) 
	                {
	                    filesList.add(je.getName());
	                }
	            }
	            JarFileUtil.extractJarFile( String.valueOf(jarFilePath), filesList , destDir.toFile() );
	        }
	        catch(Exception ex)
	        {
	        	LOGGER.log( Level.SEVERE, ex.getMessage(), ex );
	        	throw ex;
	        }
	    }
	 
		public void loadHotSwapHandlerClassFromPatch( String patchName ) throws Exception 
		{	
			// The archive's inf.xml lists the classes the handler depends on; a missing or empty
			// list stops the method here before any file is touched.
			XmlData infXmlData = UpdateManagerUtil.getInfXmlData( ppmFile.toString() );
			Path hotswapFile = hotswapDirectory.resolve( PatchUpdaterUtil.hotswapFile );
			
			List<String> dependentClassesList = infXmlData.getHotSwapHandlerDependents();
			
			if ( dependentClassesList == null || dependentClassesList.isEmpty() )
			{
				throw new Exception( "HotSwap listener dependent classpath should be included in inf.xml." );
			}
			
			// Extract the handler's dependent classes from the patch into the hotswap file
			try ( ZipFile patchZip = new ZipFile( ppmFile.toString() ) )
			{				
				for ( String dependentFile : dependentClassesList )
				{
					// Entry names must match the inf.xml paths exactly; the first missing one
					// aborts the method, possibly after earlier entries were already extracted.
					ZipEntry zipEntry = patchZip.getEntry( dependentFile );
					if (zipEntry != null )
					{
						try(InputStream fileInputStream = patchZip.getInputStream(zipEntry) ){
							// Every dependent is passed the same target path, the hotswap file.
							UpgradeUtil.extractFileFromPatch( fileInputStream , hotswapFile.toString() );						
						}
					}
					else
					{
						throw new Exception( "Dependent file " + dependentFile + " is missing in the patch " + patchName );
					}
				}
			}				
			
			try {
				initiateHotswap();
				// once done, rename the hotswap file to its backup name
				LOGGER.log(Level.INFO, "HotSwapHandlerImpl available in the PPM is HotSwapped successfully.");
				Path originalFilePath = hotswapDirectory.resolve(PatchUpdaterUtil.hotswapFile.concat(".old") );
				// The .old name marks a successful handler swap; cleanup looks for it to move the
				// file back and revert those classes.
				handler.move( hotswapFile, originalFilePath);
			} 
			catch (Exception e) 
			{
				// Any exception from the swap or the rename ends here and is rethrown with the
				// patch name in its message.
				throw new Exception( "Error occurred when trying to Hotswap HotswapHandler class present in ppm at runtime for the patch " + patchName +" caused by :" + e );
			}
		}
}
