package com.pririlix.sunsurveyorcore.storage;

/** The saved locations could not be read or written. */
public class StorageException extends Exception {

	public StorageException(Throwable cause) {
		super(cause);
	}
}
