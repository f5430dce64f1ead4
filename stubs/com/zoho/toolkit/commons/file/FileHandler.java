/*
 * Stand-in for the toolkit's file operations contract (com.zoho.toolkit.commons.file.FileHandler),
 * outside code that no registry serves. Failures surface as UncheckedIOException. Only the members this
 * project calls are here.
 */
package com.zoho.toolkit.commons.file;

import java.nio.file.Path;

public interface FileHandler {

    /** Deletes a file, or a folder with everything in it; a missing path is left alone. */
    void delete(Path path);

    /** Moves a file or folder, replacing a file at the target. */
    void move(Path source, Path target);

    /** Copies the file into the folder, creating the folder and replacing a file of that name. */
    void copyIntoDirectory(Path file, Path directory);
}
