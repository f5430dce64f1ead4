/*
 * Checks whether a patch archive can be hot-swapped, collects class and extension-matched files,
 * and verifies that downloaded patches are still listed by the resource site. isHotSwappable
 * compares archive entries with class path prefixes built from conf/classpath.conf plus custom
 * directories from agent properties. validatePatchReliability reads patches/patches.props. If a
 * local entry is absent from the remote list, it stops the scheduler timer, reverts hot-swapped
 * patches in reverse order, deletes the patches folder, publishes an abort status and throws.
 * isPatchesReliable turns that check into a boolean.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchUpdaterUtil {

	protected static String hotswapFile = "hotswap.fjar";

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    //Checks if the ppm file is hot swappable
    public static boolean isHotSwappable(final File ppmFile) throws  Exception{

        final XmlData infXmlData = UpdateManagerUtil.getInfXmlData(ppmFile.toString());
        // An archive whose inf data names no hot swap handler is never hot-swappable, and the
        // archive is not opened.
        if (infXmlData.getHotSwapHandler() == null){
            return false;
        }
        try(final ZipFile zipFilePPM = new ZipFile(ppmFile)){
            // Entry names are trimmed before any prefix or suffix test.
            final List<String> zipEntryList = zipFilePPM.stream().map(ZipEntry::getName).map(String::trim).collect(Collectors.toList());
            final List<String> classPathEntryList = readClassPathConf();
            //Predicate to check if an entry of zip belongs to the tomcat class path
            Predicate<String> classPathEntryCheck = zipEntry -> classPathEntryList.stream().anyMatch(s->zipEntry.startsWith(s) && !zipEntry.endsWith("/"));
            //Checks if jars belonging to the tomcat class path have ujar support and if their direct parent folder belongs to tomcat class path.
            return zipEntryList.stream().filter(classPathEntryCheck).allMatch(zipEntry -> zipEntry.endsWith(".ujar")) && new HashSet<>(classPathEntryList).containsAll(zipEntryList.stream().filter(s->s.endsWith("ujar")).map(s->s.replace(s.substring(s.lastIndexOf("/")), "")).collect(Collectors.toList()));
        }
    }

    /**
     * Collects every value of classpath.conf, trimmed and with keys ignored, plus any custom
     * directory that no value already starts with.
     */
    private static List<String> readClassPathConf() throws  IOException{
        Properties prop = new Properties();
        Set<String> customEntries = getCustomTomcatFolders();
        List<String> classPathEntries = new ArrayList<>();
        // A snapshot used for matching while customEntries shrinks, so each value is tested
        // against all custom directories.
        List<String> clonedTomcatList = new ArrayList<>(customEntries);
        try (final InputStream is = Files.newInputStream(Paths.get(Paths.get(DeltaAgentUtil.server_home, "conf", "classpath.conf").toString()))) {
            prop.load(is);
            Enumeration<?> enumeration = prop.elements();
            while (enumeration.hasMoreElements()) {

                final String str = ((String) enumeration.nextElement()).trim();

                if(!customEntries.isEmpty() && clonedTomcatList.stream().anyMatch(str::startsWith)){

                    // A custom directory is dropped once a conf value starts with it. For example,
                    // the value "lib/ext" removes the custom entry "lib" so it is not added twice.
                    customEntries.removeIf(str::startsWith);
                }

                classPathEntries.add(str);
            }
        }
        if(!customEntries.isEmpty()){

            classPathEntries.addAll(customEntries);
        }
        return classPathEntries;
    }

    private static Set<String> getCustomTomcatFolders() {

        // Reads agent properties; "tomcat.hotswap.dirs" holds comma-separated directories. Parts
        // are not trimmed, so "a, b" yields " b". A missing or blank value gives an empty set.
        final OrderedProperties properties = DeltaAgentUtil.loadProperties(true);
        String key = "tomcat.hotswap.dirs";

        Set<String> customFolders = new HashSet<>();

        if (properties != null) {

            String value = properties.getProperty(key, "");

            if (value != null && !value.trim().isEmpty()) {

                String[] folders = value.split(",");
                customFolders.addAll(Arrays.asList(folders));

            }
        }

        return customFolders;

    }

    /**
     * Only files whose path ends with the extension are opened as jars. Each .class entry is
     * mapped to its path under hotswapDirectory/original with separators converted. For example,
     * "com/x/A.class" with directory /h becomes /h/original/com/x/A.class on Unix.
     */
    protected static List<String> getClassFilesFromFjars(List<File> fjars, Path hotswapDirectory, String extension) throws  IOException{

        final List<String> classFileList = new ArrayList<>();

        for(final File fjarFile : fjars){

            if(fjarFile.toString().endsWith(extension)){

                try(final JarFile jarFile = new JarFile(fjarFile)){

                    Enumeration<? extends JarEntry> jarEntry = jarFile.entries();

                    while (jarEntry.hasMoreElements()){

                        JarEntry je = jarEntry.nextElement();

                        if(je.getName().endsWith(".class")){

                            classFileList.add(hotswapDirectory+ File.separator+"original"+File.separator+je.getName().replace("/", File.separator));
                        }
                    }
                }
            }
        }
        return classFileList;
	}

    protected static List<File> getFilesWithExtension(Path srcPath, String extension)throws IOException {

        // Walks every depth below srcPath and keeps regular files only. The try closes the stream
        // and its directory handles.
        try (final Stream<Path> pathStream = Files.find(srcPath, Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isRegularFile())) {

            return pathStream.filter(path -> path.toString().endsWith(extension)).map(Path::toFile).collect(Collectors.toList());

        }

	}

    protected static void validatePatchReliability(List<PatchInfo> resourcePatchInfoList) throws Exception{
        final File file = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
        List<PatchInfo> patchInfoList=new ArrayList<>();
        try{
            // If reading fails, the empty list stays in place and containsAll below is then
            // trivially true, so nothing is aborted.
            patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
        }
        catch(IOException e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        // Every locally recorded patch must be in the remote list, with membership decided by
        // PatchInfo equality in a HashSet.
        if (!new HashSet<>(resourcePatchInfoList).containsAll(patchInfoList)){

            TaskScheduler task = TaskScheduler.getInstance();
            if(task!=null){
                // Stopped first so that no scheduled installation runs while patches are reverted
                // and deleted.
                task.shutDownTimer();
            }

            final String message = "Patch Installation aborted as one of the PPM downloaded earlier was found to be unreliable. Service pack file(s) present in patches folder will not be applied.";
            // Keeps only patches with a recorded hot swap status other than SKIPPED. The reverse
            // makes later-recorded patches revert first.
            final List<PatchInfo> hotSwappedPatches = patchInfoList.stream().filter(patchInfo -> patchInfo.getHotSwapStatus()!=null && patchInfo.getHotSwapStatus() != HotSwapStatus.SKIPPED).collect(Collectors.toList());
            Collections.reverse(hotSwappedPatches);

            for(final PatchInfo patchInfo : hotSwappedPatches){
                LOGGER.log(Level.INFO,"Going to revert HotSwapped patch : {0}.",patchInfo.getFileName());
                Path hotswapDir = Paths.get(file.getParent(),"hotswap",patchInfo.getFileName());
                HotSwapUpdaterUtil.loadPatches(hotswapDir);
                // The handler is loaded through the current thread's context class loader after
                // the patch classes are loaded. Revert then runs in a fixed order: post-invoke
                // revert, original classes loaded, then pre-invoke revert.
                HotSwapHandler hotSwapHandler = (HotSwapHandler) Thread.currentThread().getContextClassLoader().loadClass(HotSwapHandlerImpl.class.getName()).getDeclaredConstructor().newInstance();
                hotSwapHandler.revertPostInvoke(null);
                HotSwapUpdaterUtil.loadOriginalClasses(hotswapDir,patchInfo.getHotSwappedClasses().toArray(new String[0]));
                hotSwapHandler.revertPreInvoke(null);
                LOGGER.log(Level.INFO,"HotSwapped classes reverted.");
                PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_REVERTED);
                patchStatus.setMessage("patch : "+patchInfo.getFileName()+" HotSwap reverted successfully.");
                patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                DeltaAgentUtil.publish(patchStatus);
            }
            final FileHandler handler = new NIOHandler();
            // Deletes the parent of patches.props, which is the whole patches folder including the
            // hotswap directories. This must happen after the reverts, which read from it.
            handler.delete(file.toPath().getParent());
            LOGGER.log(Level.INFO,"patches folder deleted.");
			PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED);
			patchStatus.setMessage(message);
			DeltaAgentUtil.publish(patchStatus);

			// The throw lets callers stop. In PatchInstallerTask it ends the run without
			// rescheduling.
			throw new Exception(message);
        }

	}

    public static boolean isPatchesReliable(List<PatchInfo> resourcePathInfo){
        try{
            Path patches = Paths.get(DeltaAgentUtil.server_home,"patches");
            // The listing is taken before validation. True requires that validation passes and
            // that the folder exists with at least one entry. Any exception gives false after
            // logging.
            File[] patchesFolder = patches.toFile().listFiles();
            validatePatchReliability(resourcePathInfo);
            return Files.exists(patches) && patchesFolder != null && patchesFolder.length>0;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
}
