/*
 * Bundles a file with its name, size and form field name, plus a content type set after
 * construction.
 */
package com.zoho.platformai.ai.connection;

import java.io.File;

public class FileData {
    private String fileName;
    private File file;
    /**
     * Boxed Long, but it is always filled from the constructor's primitive long, so the unboxing
     * in getFileSize never meets null.
     */
    private Long fileSize;
    private String fieldName;
    private String contentType;

    public FileData(String fileName, File file, long fileSize, String fieldName) {
        this.fileName = fileName;
        this.file = file;
        this.fileSize = fileSize;
        this.fieldName = fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Content type stays null until set here; returning this allows chaining after the
     * constructor.
     */
    public FileData setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
}
