/*
 * Builds the HTML index page from DownloadHandler.getFiles(), one list item per file. Each item
 * links to PREFIX plus the file's position, and DownloadHandler resolves that position against a
 * freshly rebuilt list. Names are HTML-escaped and sizes are formatted by Utils.convertStorage.
 */
package com.ixvatia.micro_server;

import android.text.TextUtils;

import com.ixvatia.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Route "/": the page template with "{files}" replaced by the shared files, each linked to its
 * download and followed by its size.
 */
public class ShareListHandler implements ResUriHandler {
    private String mTemplate;

    public ShareListHandler(String template) {
        mTemplate = template;
    }

    @Override
    public boolean matches(String uri) {
        return "/".equals(uri);
    }

    @Override
    public void handler(Request request) {
        StringBuilder rows = new StringBuilder();
        List<File> files = DownloadHandler.getFiles();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // The link text is escaped, but the href is only the numeric index, so no file name
            // ever appears in a URL.
            rows.append("<li><a href=\"").append(DownloadHandler.PREFIX).append(i).append("\">")
                    .append(TextUtils.htmlEncode(file.getName())).append("</a> ")
                    .append(Utils.convertStorage(file.length())).append("</li>\n");
        }
        try {
            // Content-Length must be the UTF-8 byte count, not the character count, so a name like
            // "résumé" adds its extra bytes.
            byte[] page = mTemplate.replace("{files}", rows).getBytes("UTF-8");
            OutputStream out = request.getOutputStream();
            MicroServer.writeHead(out, "200 OK", "text/html; charset=utf-8", page.length, null);
            out.write(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        mTemplate = null;
    }
}
