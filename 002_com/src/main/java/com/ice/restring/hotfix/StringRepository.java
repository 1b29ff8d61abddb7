package com.ice.restring.hotfix;

import java.util.Map;

/**
 * Provide String data repository.
 *
 */
interface StringRepository {

    /**
     * Replace all strings with a new one.
     */
    void setStrings(String lang, Map<String, String> newData);

    /**
     * Set new string to its new id.
     *
     * @param lang    Locale name.
     */
    void setString(String lang, String keyName, String newStr);

    /**
     * Get stored new string
     */
    String getString(String lang, String keyName);

    /**
     * Return the map of key-string
     */
    Map<String, String> getStrings(String lang);

    /**
     * Wipe out all data
     */
    void clear();
}
