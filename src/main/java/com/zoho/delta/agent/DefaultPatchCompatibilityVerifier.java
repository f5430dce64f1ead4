/*
 * Checks patch files against the metadata in a patches.props file kept in the same folder as the
 * patches. The metadata list is read lazily, once per instance, and then shared by all three
 * interface methods. verifyPatch compares the file's SHA-512 checksum with the listed one. On a
 * mismatch it moves the file aside, downloads it again through a proxy provider loaded by class
 * name, and checks it once more. isHotSwappablePatch never loads the metadata itself, so
 * verifyPatch or getPatchesOrdered must run first on the same instance, or the lookup throws
 * NO_ENTRY_FOUND_FOR_FILENAME.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchesCompatibilityVerifier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * <b>DefaultPatchCompatibilityVerifier</b> class is the default implementation of <b>PatchesCompatibilityVerifier</b> interface.
 * This class is used to verify the patches, for example checksum verification of patches against the entries in <b>patches.props</b>.
 * A patch whose checksum does not match is downloaded again.
 */


public class DefaultPatchCompatibilityVerifier implements PatchesCompatibilityVerifier {
	
	/**
	 * An empty list means the metadata is not loaded yet; once filled, it is reused for the life
	 * of the instance.
	 */
	private List<PatchInfo> patchInfoList = new ArrayList<>();
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	
	/**
	 * Takes the text after the last platform separator, so "/p/x.ppm" gives "x.ppm"; with no
	 * separator, lastIndexOf returns -1, the start index becomes 0 and the whole string is
	 * returned.
	 */
	private String getFileName(Path ppmPath) {
		int lastIndex = ppmPath.toString().lastIndexOf(File.separator) + 1;
		return ppmPath.toString().substring(lastIndex);
	}
	
	/**
	 * Matches the first entry whose file name is exactly equal, case included, and throws instead
	 * of returning null.
	 */
	private PatchInfo getPatchInfo(String fileName) {
		PatchInfo patchInfo = patchInfoList.stream().filter((patch) -> patch.getFileName().equals(fileName)).findFirst().orElse(null);
		if(patchInfo != null)
		{
			return patchInfo;
		}
		throw new DeltaAgentException(DeltaAgentException.NO_ENTRY_FOUND_FOR_FILENAME, "No appropriate entry found for the filename ".concat(fileName).concat(" in patches.props file"));
	}
	
	/**
	 * Reads only while the list is empty; on an IOException the list stays empty, so the next
	 * getPatchInfo call throws.
	 */
	private void loadPatchInfo(String patchesFolderPath) {
		if(patchInfoList.isEmpty()) {
			File file = new File(patchesFolderPath + File.separator + "patches.props");
			try {
				patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean isHotSwappablePatch(Path ppmPath) {
		// A patches.cp file next to the patch makes it non-hot-swappable before any metadata
		// lookup, so no lookup exception can occur in that case.
		if(Files.exists(Paths.get(ppmPath.getParent().toString(), "patches.cp"))) {
			return false;
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
        return patchInfo.isHotSwapped();
	}

	@Override
	public void verifyPatch(Path ppmPath) {
		try
		{
			// Containers are skipped, and an IOException here also ends verification without
			// throwing.
			if(UpdateManagerUtil.isContainerOfPatches(ppmPath.toString())) {
				LOGGER.log(Level.WARNING, "The given patch is Container of Patch, Hence skipping patch verification");
				return;
			}
		}
		catch(IOException io)
		{
			LOGGER.log(Level.SEVERE, io.getMessage(), io);
			return;
		}
	    try {
	    	// The patch's parent folder is the one expected to hold patches.props.
	    	loadPatchInfo(ppmPath.getParent().toFile().getCanonicalPath());
		} catch (IOException e1) {
			LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		
		File file = ppmPath.toFile();
		String fileCheckSum = null;
		try {
			fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e.getMessage());
		}
		
		// A plain string comparison, so the stored checksum must match the computed text exactly,
		// letter case included.
		if(fileCheckSum.equals(patchInfo.getCheckSum())) {
			LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
		}
		else {
			LOGGER.log(Level.INFO, "Checksum verification failed for the patch : {0}, patch will be re-downloaded and applied", file.getName());
			// Keeps the current file under a ".old" name so it can be put back if the new download
			// fails.
			File oldFile = new File(file.toString().concat(".old"));
			file.renameTo(oldFile);
			ProxyProvider proxyProvider = null;
			try {
	            // The provider class is loaded through the thread's context class loader and needs
	            // a no-argument constructor.
	            String proxyClass = DeltaAgentUtil.loadProperties(false).getProperty("proxyprovider.class","com.zoho.delta.agent.DefaultProxyProvider");
	            if(proxyClass!=null && !proxyClass.trim().isEmpty())
	            proxyProvider = (ProxyProvider) Thread.currentThread().getContextClassLoader().loadClass(proxyClass).getDeclaredConstructor().newInstance();
			} 
			catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e1) {
	             throw new DeltaAgentException(DeltaAgentException.UNDEFINED_ERROR, e1);
	        }
			try {
				DeltaAgentUtil.downloadPatches(ppmPath.getParent(), Collections.singletonList(patchInfo), 1, proxyProvider);
			} catch(Exception io) {
				// Restores the original file before reporting the failed download.
				oldFile.renameTo(file);
				throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", io);
			}
			// The old copy is removed only after a download that did not throw.
			oldFile.delete();
			try {
				fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
			} catch (IOException | NoSuchAlgorithmException e) {
				throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e.getMessage());
			}
			// A second mismatch is final; no further download is tried.
			if(!fileCheckSum.equals(patchInfo.getCheckSum())) {
				throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, "Checksum validation failed for the patch : ".concat(file.getName()));
			}
			LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
		}
	}

	@Override
	public List<String> getPatchesOrdered(Path ppmPath, List<String> patchList) {
		try {
			// Unlike verifyPatch, this treats ppmPath itself as the folder that holds
			// patches.props.
			loadPatchInfo(ppmPath.toFile().getCanonicalPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return Collections.emptyList();
		}
		// Keeps the order of patches.props and drops names not in patchList, so entries [a, b, c]
		// with patchList [c, a] give [a, c].
		List<String> patchInfoClonedList = patchInfoList.stream().map(PatchInfo::getFileName).collect(Collectors.toList());
		patchInfoClonedList.retainAll(patchList);
		return patchInfoClonedList;
	}
}
