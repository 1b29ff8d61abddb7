package com.belrazo.isdk.core;

/**
 * Turns a file path or content URI into a raw file descriptor number, given as a decimal string.
 */
public interface FileDescriptorParser {
    String parse(String filePath);
}
