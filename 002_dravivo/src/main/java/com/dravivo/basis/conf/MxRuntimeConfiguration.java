package com.dravivo.basis.conf;

/**
 * The runtime's settings for its storage.
 */
public interface MxRuntimeConfiguration {

	/**
	 * Whether deleting a file document deletes its content from the file storage too.
	 */
	boolean performDeleteFromStorage();
}
