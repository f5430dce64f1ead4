package com.zoho.delta.agent;

import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.util.HotSwapAgent;

public class HotSwapUpdaterUtil {

    private final static Logger LOGGER = DeltaAgentUtil.getLogger();
    private final static FileHandler HANDLER = new NIOHandler();
    
    /**
     * Synchronized with loadOriginalClasses so patching and reverting never overlap on the same
     * classes or directory.
     */
    private static synchronized void loadPatches(boolean reload, Path hotswapDirectory) throws Exception {
        if(!Files.isDirectory(hotswapDirectory)) {
            LOGGER.log(Level.SEVERE, "Directory {0} does not exists.", hotswapDirectory);
            return;
        }
        List<Path> fjars;
        try (Stream<Path> fileStream = Files.list(hotswapDirectory)) {
            fjars = fileStream
                    .filter(file -> Files.isRegularFile(file))
                    .filter(candidate -> candidate.toString().endsWith(".fjar"))
                    .collect(Collectors.toList());
         }
        
        if(fjars.isEmpty()) {
            LOGGER.log(Level.SEVERE, "No fjars to load.");
            return;
        }
        
        LOGGER.log(Level.INFO, "Going to update jars {0}.", fjars);
        Path originalClassesDir = hotswapDirectory.resolve("original");
        if(!Files.exists(originalClassesDir)) {
            Files.createDirectory(originalClassesDir);
        }
        String classCopyDir = originalClassesDir.toAbsolutePath().toString();
        // This pool reads the classes now running, used to save their bytecode; the bare pool
        // below reads only the fjars, so patched bytes never come from the JVM.
        ClassPool currentClassPool = new ClassPool(ClassPool.getDefault()); 
        currentClassPool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));

        ClassPool classPool = new ClassPool();
        Map<String, JarEntry> classMap = new HashMap<>();
        //this boolean value is used for to identity whether a fjar file has been
        //skipped or not when tomcat class is not available while applying patch
        boolean isTomcatClassSkipped = false;
        //this map is used to store tomcat managed webapp path as key and set of classes in that
        //particular tomcat managed webapps.
        //Key - /tmp/tomcat/9080/webapps/delta experiments/
        //Value - Set of classes 
        Map<String, Set<String>> classVsPath = new HashMap<>();
        for(Path fjar : fjars) {
            File fjarFile = fjar.toFile();
            // Every fjar goes on the patch pool's path, which is looked up by class name only; a
            // class held by several fjars is cached below from the entry classMap picks.
            classPool.appendClassPath(new JarClassPath(fjarFile));
            try(JarFile jarfile = new JarFile(fjarFile)) {
                Enumeration<JarEntry> iterator = jarfile.entries();
                while(iterator.hasMoreElements()) {
                    JarEntry entry = iterator.nextElement();
                    String className = entry.getName();
                    if(isClass(className)) {
                        className = mapToClassName(className);
                        Path fJarPath = fjarFile.toPath().getFileName();
                        //if the tomcat class is not available then skip the tomcat class without applying.
                        //apply only if the class exists.
                        if(!isTomcatClassLoaded(fJarPath, className, classVsPath)) {
							// A skipped class never reaches classMap, so it is neither saved nor
							// redefined.
							isTomcatClassSkipped = true;
							LOGGER.log(Level.INFO, "Tomcat Class {0} is not found.", className);
							continue;
                        }
                        if(!classMap.containsKey(className)) {
                            classMap.put(className, entry);
                            continue;
                        }
                        // When several fjars hold the same class, the entry with the newest
                        // modification time wins and its bytes replace the pool's copy; on equal
                        // times the first fjar listed keeps it, and list order is not fixed by the
                        // file system.
                        if(entry.getLastModifiedTime().compareTo(classMap.get(className).getLastModifiedTime()) > 0) {
                            classMap.replace(className, entry);
                            classPool.makeClass(jarfile.getInputStream(entry));
                        }
                    }
                } 
            } 
        }
        // The touch file is removed before every run so a stale status from an earlier run never
        // survives a run that skips nothing.
        Path touchFile = Paths.get(hotswapDirectory.toString(), "tomcat_class_hotswap.status");
        //if a previous touch file exists but this time if all the classes are
        //hotswapped properly, then delete the touch file.
        Files.deleteIfExists(touchFile);
        LOGGER.log(Level.INFO, "Tomcat skipped touch file status {0}", Files.exists(touchFile));
        for(String className : classMap.keySet()) {
            LOGGER.log(Level.WARNING, "Going to load {0}.", className);
            if(!classVsPath.isEmpty()) {
				for(String path1 : classVsPath.keySet()) {
					// Webapp loaders are appended once per class in the loop, so the pool gathers
					// duplicate entries as the class count grows.
					currentClassPool.appendClassPath(new LoaderClassPath(DAHotSwapContextListener.classLoaders.get(path1)));
				}
            }
            // Loading through the owning loader matters, because the same name under another
            // loader is a different Class object and redefine would hit the wrong one.
            Class<?> currentClass = getClassLoader(className, classVsPath, currentClassPool).loadClass(className);
            if (currentClass == null) {
                throw new RuntimeException("Unable to fetch class :: " + className + " from the JVM.");
            }
            if(!reload || !Files.exists(Paths.get(classCopyDir, className.replace('.', File.separatorChar) + ".class"))) {
                // A first load saves the running bytecode to "original"; a reload saves it only for
                // a class with no saved original, as the others already run patched bytecode.
                currentClassPool.get(className).writeFile(classCopyDir);
            }
            // Each class is redefined on its own, so a failure partway leaves earlier classes
            // patched and later ones untouched, and the touch file below is not written.
            HotSwapAgent.redefine(currentClass, classPool.get(className));
            LOGGER.log(Level.INFO,"Loaded all jars");
        }
        if(isTomcatClassSkipped) {
            Properties hotSwapProps = new Properties();
            // SKIPPED means no class at all was applied, PARTIAL means some were applied and at
            // least one was skipped because its webapp class was missing.
            hotSwapProps.setProperty("hotswap", classMap.isEmpty() ? String.valueOf(HotSwapStatus.SKIPPED) : String.valueOf(HotSwapStatus.PARTIAL));
            LOGGER.log(Level.INFO, "Creating tomcat class skipped touch file :: {0}", touchFile.toFile().createNewFile());
            try(OutputStream fos = Files.newOutputStream(touchFile)) {
                hotSwapProps.store(fos, "Touch file with hotswap property");
            }
        }
    }
    
    //this method returns the class loader from the list of class loaders
    //if the class is from a tomcat managed webapp then appropriate tomcat webapp class loader will be returned
    //else current thread context class loader will be returned.
    private static ClassLoader getClassLoader(String className, Map<String, Set<String>> classVsPath, ClassPool currentClassPool){
		if(!classVsPath.isEmpty()) {
			for(String key : classVsPath.keySet()) {
				Set<String> classes = classVsPath.get(key);
				if(classes.contains(className)) {
					return DAHotSwapContextListener.classLoaders.get(key);	
				}
			}
		}
		return Thread.currentThread().getContextClassLoader();
    }
    
    //this method is used to identify whether a particular class belongs to a 
    //tomcat managed webapp or a non-tomcat jar.
    //this method also validates whether the class will be allowed for hotswapping
    private static boolean isTomcatClassLoaded(Path fJar, String className, Map<String,Set<String>> classVsPath) throws Exception {
        Map<String, ClassLoader> classLoaderMap = DAHotSwapContextListener.classLoaders;
        LOGGER.log(Level.FINE, "ClassLoaderMap :: {0}", classLoaderMap);
        for(String path : classLoaderMap.keySet()) {
            Path jarFile = Paths.get(path);
            if(Files.exists(jarFile) && Files.isDirectory(jarFile)) {
				File[] jars = jarFile.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
                if(jars != null) {
					for(File file: jars) {
						// The fjar must share its base name with a webapp jar, so "x.fjar" matches
						// only "x.jar", and the class must also load, with static init, through
						// that webapp's loader.
						if(file.getName().equals(fJar.toString().replace(".fjar", ".jar")) && loadClass(className, jarFile.toString())) {
							// Records the webapp directory that owns the class so getClassLoader
							// later redefines it through that webapp's loader and not the context
							// loader.
							classVsPath.computeIfAbsent(jarFile.toString(), key -> new HashSet<String>()).add(className);
							return true;
						}
					} 
                }
            }
        }
        // A class that no webapp jar claims is still accepted if the context loader can see it, or
        // if the tomcat check reports tomcat is up; it is rejected only when both fail.
        return tryLoadingClass(className, Thread.currentThread().getContextClassLoader(), false) || !DeltaAgentUtil.isTomcatDown();
    }
    
    private static boolean loadClass(String className, String path) {
        return tryLoadingClass(className, DAHotSwapContextListener.classLoaders.get(path), true);
    }
    
    private static boolean tryLoadingClass(String className, ClassLoader loader, boolean init) {
		if(loader != null) {
			try {
				Class.forName(className, init, loader);
				LOGGER.log(Level.INFO, "Class {0} is loaded successfully.", className);
				return true;
			}
			catch(ClassNotFoundException cfe) {
				LOGGER.log(Level.INFO, "Class {0} is not present.", className);
				return false;
			}
		}
		return false;
	
	}
    
    /**
     * Turns an entry or relative path into a binary name, for example "a/b/C.class" becomes
     * "a.b.C"; both slash kinds are handled so Windows paths work as well.
     */
    private static String mapToClassName(String className) {
        //removing .class part
        className = isClass(className) ? className.substring(0, className.length() - ".class".length()) : className;
        //change file separator to class separator
        className = className.replace('/','.');
        className = className.replace('\\','.');
        return className;
    }
    
    private static boolean isClass(String className) {
        return className.endsWith(".class");
    }
    
    static class JarClassPath implements ClassPath {
        List<String> jarfileEntries;
        String jarfileURL;

        JarClassPath(File fjarFile)  throws IOException {
            // The URL is decoded so escapes such as "%20" become plain characters before being put
            // inside the "jar:" URL built in find.
            this.jarfileURL = URLDecoder.decode(fjarFile.getCanonicalFile().toURI().toURL().toExternalForm(), "UTF-8");
            try(JarFile jarfile = new JarFile(fjarFile)) {
                this.jarfileEntries = new ArrayList<>();
                for(JarEntry je : Collections.list(jarfile.entries())) {
                    String entryName = je.getName();
                    if(HotSwapUpdaterUtil.isClass(entryName)) {
                        this.jarfileEntries.add(entryName);
                    }
                }
            }
        }

        @Override
        public InputStream openClassfile(String classname) throws NotFoundException {
            URL jarURL = find(classname);
            if (null != jarURL) {
                try {
                    URLConnection con = jarURL.openConnection();
                    // Caching is off so a rewritten fjar at the same path is read fresh and not
                    // served from a cached jar.
                    con.setUseCaches(false);
                    return con.getInputStream();
                }
                catch (IOException e) {
                    throw new NotFoundException("broken jar file?: " + classname);
                }
            }
            // Returning null tells the pool this path lacks the class, so lookup moves on to other
            // paths.
            return null;
        }

        @Override
        public URL find(String classname) {
            // Class names become jar entry names, for example "a.b.C" becomes "a/b/C.class"; a
            // nested class "a.b.C$D" becomes "a/b/C$D.class".
            String jarname = classname.replace('.', '/') + ".class";
            if(jarfileEntries.contains(jarname)) {
                try {
                    return new URL(String.format("jar:%s!/%s", jarfileURL, jarname));
                }
                catch(MalformedURLException e) {
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                    return null;
                }

            }
            return null;
        }

        @Override
        public String toString() {
            return this.jarfileURL == null ? "<null>" : this.jarfileURL;
        }
    }
    
    /*
        classesToLoad parameter is used to revert the given set of classes;
        if none are given, all saved original classes are reverted
    */
    public static synchronized void loadOriginalClasses(Path hotswapDirectory, String... classesToLoad) throws Exception {
        Path originalClassesDir = hotswapDirectory.resolve("original");
        if(!Files.isDirectory(originalClassesDir)) {
            LOGGER.log(Level.SEVERE, "Directory {0} does not exists.", originalClassesDir);
            return;
        }
        
        String originalDir = originalClassesDir.toAbsolutePath().toString();
        ClassPool classPool = new ClassPool(ClassPool.getDefault());
        classPool.appendClassPath(originalDir);
        List<Path> classes = new ArrayList<>();
        boolean revertAll = false;
        if(classesToLoad.length > 0) {
             try(Stream<Path> pathStream = Files.walk(originalClassesDir)) {
                 List<String> classesInDir = 
                         pathStream
                        .map(Path::toString)
                        .filter( s -> isClass(s.trim()))
                        .collect(Collectors.toList());
                 for(String thisClass : classesToLoad) {
                     // Names given must match the full path strings from the walk, so a plain
                     // class name never matches and that class is silently not reverted.
                     if(classesInDir.contains(thisClass.trim())) {
                         classes.add(Paths.get(thisClass.trim()));
                     }
                 }
            }
        }
        else {
           try(Stream<Path> pathStream = Files.walk(originalClassesDir)) {
                classes.addAll(
                        pathStream
                       .filter( path -> isClass(path.toString().trim()))
                       .collect(Collectors.toList())
                   ); 
            }
           revertAll = true;
        }
        LOGGER.log(Level.INFO, "Classes to be reverted :{0}.", classes.size());
        for(Path classFile : classes) {
            // Cutting the directory prefix and its separator leaves a relative path, for example
            // ".../original/a/b/C.class" gives "a/b/C.class".
            String className = classFile.toAbsolutePath().toString().substring(originalDir.length()+1);          
            className = mapToClassName(className);
            LOGGER.log(Level.INFO, "Reverting the class : {0}", className);
            // As in loadPatches, a recorded webapp loader that loads the class is used, so a
            // webapp's own class is the one reverted; without one, the context loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for(ClassLoader webappLoader : DAHotSwapContextListener.classLoaders.values()) {
                if(tryLoadingClass(className, webappLoader, false)) {
                    loader = webappLoader;
                    break;
                }
            }
            Class<?> currentClass = loader.loadClass(className);
            HotSwapAgent.redefine(currentClass, classPool.get(className));
            // Single reverts delete each saved file so it is not reverted again; a full revert
            // deletes the whole directory below.
            if(!revertAll) {
                 HANDLER.delete(classFile);
            }
        }
        try(Stream<Path> pathStream = Files.walk(originalClassesDir)) {
            // The directory goes after a full revert, or once no saved class remains, so later
            // first loads save fresh originals.
            if(revertAll || pathStream.noneMatch(path -> isClass(path.toString().trim()))) {
                HANDLER.delete(Paths.get(originalDir));
            }
        }
    }
    
    public static void reloadPatches(Path hotSwapDir) throws Exception {
        // The originals saved by the first load are kept: a reload saves only the classes that
        // have none, so the saved files keep the bytecode from before the patch.
        loadPatches(true, hotSwapDir);
    }
    
    public static void loadPatches(Path hotSwapDir) throws Exception {
        loadPatches(false, hotSwapDir);
    }
}
