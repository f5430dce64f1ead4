// Stand-in for the framework's file helpers: copy a file, copy a directory tree, move a directory,
// delete a file or tree, read a properties file.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());
    private static final int MOVE_ATTEMPTS = 3;

    /**
     * Copies the file over the destination, creating the destination's parent directories.
     */
    public static void copyFile(File source, File destination) throws IOException {
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies the directory tree into the destination, keeping file attributes and links.
     */
    public static void copyDirectory(File source, File destination) throws IOException {
        Path sourcePath = source.toPath();
        Path destinationPath = destination.toPath();
        try (Stream<Path> paths = Files.walk(sourcePath)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = destinationPath.resolve(sourcePath.relativize(path).toString());
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }

    /**
     * Moves the directory to the destination, which must not exist yet; its parent is created.
     * A rename is tried a few times, a second apart; when the destination is on another file
     * system the tree is copied and the source deleted. Returns false when the move fails.
     */
    public static boolean moveDirectoryWithRetry(File source, File destination) {
        if (!source.exists() || destination.exists()) {
            LOGGER.log(Level.SEVERE, "Cannot move {0} to {1}: source missing or destination present", new Object[]{source, destination});
            return false;
        }
        for (int attempt = 1; attempt <= MOVE_ATTEMPTS; attempt++) {
            try {
                Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
                if (Files.getFileStore(source.toPath()).equals(Files.getFileStore(destination.getAbsoluteFile().getParentFile().toPath()))) {
                    Files.move(source.toPath(), destination.toPath());
                } else {
                    copyDirectory(source, destination);
                    deleteTree(source.toPath());
                }
                return true;
            } catch (IOException | UncheckedIOException e) {
                LOGGER.log(Level.WARNING, "Attempt " + attempt + " to move " + source + " to " + destination + " failed", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The properties of the file (java.util.Properties syntax).
     */
    public static Properties readPropertyFile(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Deletes the file, or the directory with its contents; null or a missing file is ignored.
     * Returns false when something could not be deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        try {
            deleteTree(file.toPath());
            return true;
        } catch (IOException | UncheckedIOException e) {
            LOGGER.log(Level.WARNING, "Cannot delete " + file, e);
            return false;
        }
    }

    private static void deleteTree(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder()).forEach(entry -> {
                try {
                    Files.delete(entry);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
