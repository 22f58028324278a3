/*
 * Serves shared files by position in a flat list: matches() and handler() each rebuild that list
 * from ShareList and resolve the index in the URI against it. The index numbering is the same one
 * ShareListHandler uses for its links, and both rebuild the list on every call. A link therefore
 * points at the same file only while ShareList and its folders stay the same between the page and
 * the download. The response is a 200 header with the size and a UTF-8 filename, then the raw
 * bytes.
 */
package com.ixvatia.micro_server;

import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Route "/download/n": the n-th file of getFiles(), sent whole as an attachment under its name.
 */
public class DownloadHandler implements ResUriHandler {
    public static final String PREFIX = "/download/";

    /** The files in ShareList, a chosen folder giving every file below it. */
    public static List<File> getFiles() {
        List<File> files = new ArrayList<File>();
        for (FileInfo info : ShareList.getShareInfos()) {
            addFile(files, new File(info.filePath));
        }
        return files;
    }

    /**
     * listFiles() returns null for anything that is not a readable directory, and only regular
     * files are then added. Directories recurse, so an empty folder adds nothing, and entries
     * follow listFiles order, which File does not sort.
     */
    private static void addFile(List<File> files, File file) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                files.add(file);
            }
        } else {
            for (File child : children) {
                addFile(files, child);
            }
        }
    }

    /** The file a URI names, or null when it names none. */
    private static File getFile(String uri) {
        if (uri.startsWith(PREFIX)) {
            List<File> files = getFiles();
            try {
                // "/download/3" parses to 3; "/download/" parses an empty string and throws,
                // giving null; "/download/-1" parses but fails the range check.
                int index = Integer.parseInt(uri.substring(PREFIX.length()));
                return index >= 0 && index < files.size() ? files.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean matches(String uri) {
        return getFile(uri) != null;
    }

    @Override
    public void handler(Request request) {
        File file = getFile(request.getUri());
        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = request.getOutputStream();
            // URLEncoder turns a space into "+", which a percent-encoded filename* would show as a
            // literal plus, so "my file.txt" becomes "my%20file.txt".
            String name = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            MicroServer.writeHead(out, "200 OK", "application/octet-stream", file.length(),
                    "Content-Disposition: attachment; filename*=UTF-8''" + name + "\r\n");
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1, so the body matches the file.length()
            // announced in the header only if the file is unchanged meanwhile.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
    }
}
