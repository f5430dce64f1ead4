package com.zoho.platformai.ai.model;

import java.io.File;

/**
 * Mutable file: the local file, size and name to upload, and the id, time and status the vendor
 * gives back.
 */
public class AIFileImpl implements AIFile {

	private String id;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long created_time;
	private String status;
	private File file;
	/**
	 * Boxed, so an unknown size stays null and is told apart from an empty file of size 0.
	 */
	private Long size;
	private String name;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public long getCreated_time() {
		return created_time;
	}

	public void setCreated_time(long created_time) {
		this.created_time = created_time;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
