/* Stand-in for the cloud sign-in library's Google Drive service: files kept in a local folder on this machine. */
package com.cloudrail.si.services;

import android.content.Context;

import java.io.File;

public class GoogleDrive extends LocalFolderStorage {

    public GoogleDrive(Context context, String clientId, String clientSecret, String redirectUri, String state) {
        // Ignores the client credentials and redirect that CloudRail's Google Drive signs in with.
        super("GoogleDrive");
    }

    /** The stand-in's sign-in has no browser step, so the choice of sign-in flow changes nothing. */
    public void useAdvancedAuthentication() {
    }

    /** The local folder this stand-in keeps Google Drive files in (java.io.tmpdir/cloud-standin/GoogleDrive). For tests and hosts. */
    public static File standInFolder() {
        return folderOf("GoogleDrive");
    }
}
