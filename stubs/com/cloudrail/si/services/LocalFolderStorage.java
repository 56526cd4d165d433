/* Stand-in for the cloud services' common storage: files kept in a local folder on this machine. */
package com.cloudrail.si.services;

import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Login always succeeds. The session is the text "stand-in-session:&lt;service&gt;". Files live
 * under java.io.tmpdir/cloud-standin/&lt;service&gt;/, at the path given.
 */
abstract class LocalFolderStorage implements CloudStorage {

    private static final String SESSION_PREFIX = "stand-in-session:";

    private final String service;
    private boolean loggedIn;

    LocalFolderStorage(String service) {
        this.service = service;
    }

    /** The folder a service's files are kept in. */
    static File folderOf(String service) {
        // Files go to a folder under the Java temp directory, so nothing reaches a cloud service.
        return new File(System.getProperty("java.io.tmpdir"), "cloud-standin" + File.separator + service);
    }

    @Override
    public void login() {
        // Only sets a flag, while CloudRail's services sign in through OAuth in a browser or web
        // view.
        loggedIn = true;
    }

    @Override
    public String saveAsString() {
        if (!loggedIn)
            throw new IllegalStateException("Not signed in to " + service);
        // This is a fixed text, while CloudRail saves the service's tokens and state.
        return SESSION_PREFIX + service;
    }

    @Override
    public void loadAsString(String savedState) throws ParseException {
        if (!(SESSION_PREFIX + service).equals(savedState))
            throw new ParseException("Not a saved " + service + " session");
        loggedIn = true;
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) {
        if (!loggedIn)
            login();
        File file = fileOf(path);
        if (file.exists() && !overwrite)
            throw new IllegalStateException("File already exists: " + path);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new UncheckedIOException(new IOException("Cannot create folder for " + path));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                }
                if (size >= 0 && total != size)
                    throw new IOException("Expected " + size + " bytes for " + path + ", got " + total);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream download(String path) {
        if (!loggedIn)
            login();
        File file = fileOf(path);
        if (!file.isFile())
            throw new IllegalArgumentException("File not found: " + path);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The local file of a path; a path that leaves the service's folder is refused. */
    private File fileOf(String path) {
        if (path == null || !path.startsWith("/") || path.length() < 2)
            throw new IllegalArgumentException("Invalid path: " + path);
        try {
            File root = folderOf(service).getCanonicalFile();
            File file = new File(root, path.substring(1)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator))
                throw new IllegalArgumentException("Invalid path: " + path);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
