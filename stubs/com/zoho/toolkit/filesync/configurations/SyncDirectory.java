// Stand-in for the file sync toolkit's directory entry: a path relative to the sync's source and
// destination ("" for the whole tree), optionally limited to some files of it, and directories and
// files (relative to it, '*' patterns allowed) to leave out.
package com.zoho.toolkit.filesync.configurations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SyncDirectory {

    private final String name;
    private final List<String> includeFileList;
    private final List<String> excludeDirList;
    private final List<String> excludeFileList;

    private SyncDirectory(Builder builder) {
        this.name = builder.name;
        this.includeFileList = toList(builder.includeFileList);
        this.excludeDirList = toList(builder.excludeDirList);
        this.excludeFileList = toList(builder.excludeFileList);
    }

    private static List<String> toList(String[] entries) {
        return entries == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(entries));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    public List<String> includeFileList() {
        return includeFileList;
    }

    public List<String> excludeDirList() {
        return excludeDirList;
    }

    public List<String> excludeFileList() {
        return excludeFileList;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {

        private String name;
        private String[] includeFileList;
        private String[] excludeDirList;
        private String[] excludeFileList;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder includeFileList(String[] includeFileList) {
            this.includeFileList = includeFileList;
            return this;
        }

        public Builder excludeDirList(String[] excludeDirList) {
            this.excludeDirList = excludeDirList;
            return this;
        }

        public Builder excludeFileList(String[] excludeFileList) {
            this.excludeFileList = excludeFileList;
            return this;
        }

        public SyncDirectory build() {
            if (name == null) {
                throw new IllegalStateException("Directory name is required");
            }
            return new SyncDirectory(this);
        }
    }
}
