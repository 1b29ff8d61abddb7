package com.belrazo.binder.resource;

/**
 * Resource request type
 *
 */
enum ResourceType {
	/**
	 * Download type
	 */
	RESOURCE_DOWNLOAD,
	/**
	 * Upload type
	 */
	RESOURCE_UPLOAD,
	/**
	 * Multi part upload type
	 */
	RESOURCE_UPLOAD_MULTIPART,
	/**
	 * Immediate upload type
	 */
	RESOURCE_UPLOAD_IMMEDIATELY
}
