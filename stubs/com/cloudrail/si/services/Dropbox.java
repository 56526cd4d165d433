/* Stand-in for the cloud sign-in library's Dropbox service: files kept in a local folder on this machine. */
package com.cloudrail.si.services;

import android.content.Context;

import java.io.File;

public class Dropbox extends LocalFolderStorage {

    public Dropbox(Context context, String appKey, String appSecret, String redirectUri, String state) {
        // Ignores the app credentials and redirect that CloudRail's Dropbox signs in with.
        super("Dropbox");
    }

    /** The local folder this stand-in keeps Dropbox files in (java.io.tmpdir/cloud-standin/Dropbox). For tests and hosts. */
    public static File standInFolder() {
        return folderOf("Dropbox");
    }
}
