package com.belrazo.binder.ui.transfer;

/**
 * Thrown by a TransferAPI when getting a thumbnail fails.
 */
public class TransferGetThumbnailException extends Exception {
}
