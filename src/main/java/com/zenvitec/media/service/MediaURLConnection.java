/*
 * Base class for the media service requests, extending NsCollaboURLConnection with a product-name
 * header and helpers that add text and file parts to multipart form bodies. Subclasses fill a
 * MultipartEntity through addContent and send it with the inherited postRequest or getRequest.
 */
package com.zenvitec.media.service;

import com.zenvitec.ns.service.NsCollaboURLConnection;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

//--------------------------------------------------------------------------
class MediaURLConnection extends NsCollaboURLConnection {
    /**
     * Shared UTF-8 charset for every text part and for the subclasses' STRICT entities.
     */
    protected static Charset _utf8 = Charset.forName("UTF-8");

    public MediaURLConnection(MediaBgTask bgTask) {
        super(bgTask);
    }

    /**
     * Every request carries productName as a header, in addition to the form field that the
     * subclasses send.
     */
    @Override
    //----------------------------------------------------------------------------------------------
    protected void addFieldToRequestHeader(HttpUriRequest request) {
        request.addHeader("productName", "Android-Draw-G-Kigyo");
    }

    //----------------------------------------------------------------------------------------------
    protected static void addContent(MultipartEntity bodyData, String name, String text) throws UnsupportedEncodingException {
        StringBody sc;
        // StringBody declares UnsupportedEncodingException, which is why every subclass catches it
        // around addContent.
        sc = new StringBody(text, "text/plain", _utf8);
        FormBodyPart fbp = new FormBodyPart(name, sc);
        bodyData.addPart(fbp);
    }

    //----------------------------------------------------------------------------------------------
    protected static void addContent(MultipartEntity bodyData, String name, File file, String contentType) {
        FileBody sc;
        // The file is wrapped with the given content type; nothing here checks that it exists.
        sc = new FileBody(file, contentType);
        FormBodyPart fbp = new FormBodyPart(name, sc);
        bodyData.addPart(fbp);
    }
}
