/* Stand-in for the cloud sign-in library's storage interface. */
package com.cloudrail.si.interfaces;

import com.cloudrail.si.exceptions.ParseException;

import java.io.InputStream;

/**
 * Declares far fewer methods than CloudRail's interface, which can also list, move and delete
 * files.
 */
public interface CloudStorage {

    /** Signs in. */
    void login();

    /** The session as text that {@link #loadAsString(String)} takes back. */
    String saveAsString();

    /** Restores a session saved by {@link #saveAsString()}; other text throws ParseException. */
    void loadAsString(String savedState) throws ParseException;

    /** Stores the stream's bytes under the path; an existing file is replaced only when overwrite is true. */
    void upload(String path, InputStream stream, long size, boolean overwrite);

    /** The bytes stored under the path; a missing file throws. */
    InputStream download(String path);
}
