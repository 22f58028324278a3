/*
 * Serves a browser-to-phone transfer page over HTTP and stores the files uploaded from it. serve
 * passes each request to dispatcher, which maps the URI either to a bundled asset or, for
 * /upload_files, to dailUpload. dailUpload parses a POST or PUT body through NanoHTTPD and reports
 * progress to the IUploadProgress given at construction. It then copies each temporary upload into
 * Constant.APPFOLDER, asks MediaScanner to scan it, and passes its name and final path to the
 * IReceiveNameListener. Any request that produces no response becomes a 500 reply in serve.
 */
package com.ixvatia.httpreceive;

import android.text.TextUtils;
import android.util.Log;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.server.NanoHTTPD;
import com.ixvatia.server.NanoHTTPD.Response.Status;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.FileUtil;
import com.ixvatia.tools.MediaScanner;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpReciveServer extends NanoHTTPD {

    public interface IReceiveNameListener {
        /**
         * Called once for each stored upload, with the name the client sent and the absolute path
         * of the copy.
         */
        public void receiveName(String fileName, String filePath);
    }

    private IUploadProgress mProgressListener;

    private IReceiveNameListener mNameListener;

    public HttpReciveServer(int port, IUploadProgress upprogress, IReceiveNameListener namelistener) {
        super(port);
        mProgressListener = upprogress;
        mNameListener = namelistener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        try {
            response = dispatcher(session);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response == null) {
            response = new Response(Status.INTERNAL_ERROR, "text/html", "error");
        }
        return response;
    }

    private Response dispatcher(IHTTPSession session) throws IOException {
        // Exact matches are tested before suffix matches, so "/" and "/favicon.ico" never reach
        // the .css or .js branches. The URI keeps its leading slash, so "/css/a.css" opens the
        // asset "webreceive/css/a.css".
        String path = session.getUri();
        Response response = null;
        if (TextUtils.equals(path, "/")) {
            MobclickAgent.onEvent(IxvaTiaApplication.getInstance(), "BROWSER2PHONE_CONNECT");
            InputStream is = IxvaTiaApplication.getInstance().getAssets().open("webreceive/index.html");
            response = new Response(Status.OK, "text/html", is);
        } else if (TextUtils.equals(path, "/favicon.ico")) {
            InputStream is = IxvaTiaApplication.getInstance().getAssets().open("ixvatia_logo.png");
            response = new Response(Status.OK, "image/png", is);
        } else if (path.endsWith(".css")) {
            InputStream is = IxvaTiaApplication.getInstance().getAssets().open("webreceive" + path);
            response = new Response(Status.OK, "text/css", is);
        } else if (path.endsWith(".js")) {
            InputStream is = IxvaTiaApplication.getInstance().getAssets().open("webreceive" + path);
            response = new Response(Status.OK, "text/js", is);
        } else if (TextUtils.equals(path, "/upload_files")) {
            response = dailUpload(session);
        }
        return response;
    }

    private Response dailUpload(IHTTPSession session) {
        // Returns null for any method other than POST or PUT, and when no "file_name" parameter is
        // present.
        Method method = session.getMethod();
        Map<String, List<String>> files = new HashMap<String, List<String>>();
        if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            try {
                Map<String, List<String>> params = new HashMap<String, List<String>>();
                // parseBody fills files with temporary file paths and params with form values,
                // both keyed by field name. The loop pairs the i-th temporary path with the i-th
                // name, so both lists under "file_name" must have the same order and length.
                session.parseBody(files, params, mProgressListener);
                for (Map.Entry<String, List<String>> param : params.entrySet()) {
                    String paramsKey = param.getKey();
                    if (TextUtils.equals(paramsKey, "file_name")) {
                        List<String> tmpFilePathList = files.get(paramsKey);
                        List<String> fileNameList = params.get(paramsKey);
                        for (int i = 0; i < tmpFilePathList.size(); i++) {
                            String tmpFilePath = tmpFilePathList.get(i);
                            String fileName = fileNameList.get(i);
                            File tmpFile = new File(tmpFilePath);
                            // Keep only the last path segment so uploads stay inside the app folder
                            File targetFile = new File(Constant.APPFOLDER + new File(fileName).getName());
                            FileUtil.copyFile(tmpFile, targetFile);
                            MediaScanner.INSTANCE.scannFile(targetFile.getAbsolutePath());
                            mNameListener.receiveName(fileName, targetFile.getAbsolutePath());
                        }
                        // Once every file under the key has been stored, the index page is sent
                        // again so the browser shows the form.
                        MobclickAgent.onEvent(IxvaTiaApplication.getInstance(), "BROWSER2PHONE_CONNECT");
                        InputStream is = IxvaTiaApplication.getInstance().getAssets().open("webreceive/index.html");
                        return new Response(Status.OK, "text/html", is);
                    }

                }
            } catch (IOException e) {
                Log.d("gggl", e.getMessage());
                return new Response(Status.INTERNAL_ERROR, "text/plain", "500 Internal Error");
            } catch (ResponseException e) {
                Log.d("gggl", e.getMessage());
                return new Response(Status.INTERNAL_ERROR, "text/plain", "500 Internal Error");
            }
        }
        return null;
    }

}
