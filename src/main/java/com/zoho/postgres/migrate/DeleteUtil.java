package com.zoho.postgres.migrate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Deletes files and directory trees.
 */
public class DeleteUtil {

    private DeleteUtil() {
    }

    /**
     * Deletes the file, or the directory with everything below it, children first. A path that does
     * not exist is left alone. Links are deleted, not followed.
     *
     * @throws UncheckedIOException when an entry cannot be deleted
     */
    public static void delete(Path path) {
        // A missing path returns quietly; checking without following links keeps a dangling link
        // from counting as missing, so it is still deleted.
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts every path after the paths below it, so each directory is already
            // empty when its turn comes.
            paths.sorted(Comparator.reverseOrder()).forEach(entry -> {
                try {
                    Files.delete(entry);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
