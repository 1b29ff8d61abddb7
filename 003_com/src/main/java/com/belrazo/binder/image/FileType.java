package com.belrazo.binder.image;

/**
 * The scheme a local resource is loaded under: wrap turns a path into the uri the image loaders
 * take, getPath turns such a uri back into its path.
 */
public enum FileType {
    FILE("file://");

    private final String prefix;

    FileType(String prefix) {
        this.prefix = prefix;
    }

    /** The uri for a path; a value that already starts with the prefix is returned as it is. */
    public String wrap(String path) {
        if (path == null || path.startsWith(prefix)) {
            return path;
        }
        return prefix + path;
    }

    /** The path inside a uri of this type; a plain path is returned as it is. */
    public String getPath(String uri) {
        if (uri != null && uri.startsWith(prefix)) {
            return uri.substring(prefix.length());
        }
        return uri;
    }
}
