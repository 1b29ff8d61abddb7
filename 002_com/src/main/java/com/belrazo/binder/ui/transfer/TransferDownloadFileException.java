package com.belrazo.binder.ui.transfer;

/**
 * Thrown by a TransferAPI when downloading a file fails.
 */
public class TransferDownloadFileException extends Exception {
}
