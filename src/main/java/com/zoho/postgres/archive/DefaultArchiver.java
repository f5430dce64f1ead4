package com.zoho.postgres.archive;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Extracts a zip archive with the JDK's zip file system. Unix permissions stored in the archive
 * are applied to the extracted files, so the PostgreSQL binaries stay executable.
 */
public class DefaultArchiver implements Archiver {

    private static final Logger LOGGER = Logger.getLogger(DefaultArchiver.class.getName());

    @Override
    public void unzip(String archive, String destination) throws IOException {
        // Absolute and normalized, so the startsWith check below compares paths of the same form.
        Path destinationDir = Paths.get(destination).toAbsolutePath().normalize();
        Files.createDirectories(destinationDir);
        LOGGER.log(Level.INFO, "Extracting {0} to {1}", new Object[]{archive, destinationDir});
        // The jar: scheme on the absolute file URI makes FileSystems open the file with the zip
        // file system provider.
        URI uri = URI.create("jar:" + Paths.get(archive).toAbsolutePath().toUri());
        // With an empty default, entries stored without Unix permissions report none, so only
        // permissions really present in the archive are applied.
        Map<String, Object> env = new HashMap<>();
        // Lets the zip file system report POSIX attributes for its entries, which applyPermissions
        // reads.
        env.put("enablePosixFileAttributes", "true");
        env.put("defaultPermissions", Collections.<PosixFilePermission>emptySet());
        try (FileSystem zipFs = FileSystems.newFileSystem(uri, env);
             Stream<Path> entries = Files.walk(zipFs.getPath("/"))) {
            // Directory permissions are applied last, so a read-only directory can still be
            // filled first.
            Map<Path, Path> directories = new LinkedHashMap<>();
            // The root entry itself maps to the destination directory.
            for (Path entry : (Iterable<Path>) entries::iterator) {
                // Relativizing against the zip root and going through a string moves the name
                // across file systems, because a zip Path cannot be resolved against a
                // default-file-system Path.
                Path target = destinationDir.resolve(zipFs.getPath("/").relativize(entry).toString()).normalize();
                // An entry such as "../x" would land outside the destination.
                if (!target.startsWith(destinationDir)) {
                    throw new IOException("Archive entry " + entry + " is outside the destination directory");
                }
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(target);
                    directories.put(entry, target);
                } else {
                    // The parent directory is created here too, so files are placed even when
                    // their directory has no entry of its own.
                    Files.createDirectories(target.getParent());
                    // REPLACE_EXISTING lets a repeat extraction overwrite earlier files instead of
                    // failing.
                    Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
                    applyPermissions(entry, target);
                }
            }
            // LinkedHashMap keeps walk order, so directories get their permissions in the order
            // they were created.
            for (Map.Entry<Path, Path> directory : directories.entrySet()) {
                applyPermissions(directory.getKey(), directory.getValue());
            }
        }
    }

    private void applyPermissions(Path entry, Path target) throws IOException {
        PosixFileAttributeView targetView = Files.getFileAttributeView(target, PosixFileAttributeView.class);
        // On file systems without POSIX support, permissions are skipped and no error is raised.
        if (targetView == null) {
            return;
        }
        PosixFileAttributes entryAttributes = Files.readAttributes(entry, PosixFileAttributes.class);
        Set<PosixFilePermission> permissions = entryAttributes.permissions();
        // Entries written without Unix attributes keep the permissions the file was created with.
        if (!permissions.isEmpty()) {
            targetView.setPermissions(permissions);
        }
    }
}
