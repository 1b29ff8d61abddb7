package com.belrazo.binder.ui.transfer;

/**
 * Thrown by a TransferAPI when listing a folder fails.
 */
public class TransferGetFileListException extends Exception {
}
