/*
 * Holds library feature switches behind a lazily created singleton: the store and download-style
 * queries are fixed at false, and hasDownload reports whether a page's type entry marks it as a
 * download page.
 */
package com.zenvitec.ui.library;

import com.zenvitec.lb.LbConstants;

import java.util.List;
import java.util.Map;

public class LibraryConstants {

    private static LibraryConstants s_instance;

    public static boolean IS_OVER_PIGEON = true;
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static LibraryConstants getInstance() {

        if (s_instance == null) {
            s_instance = new LibraryConstants();
        }

        return s_instance;
    }
    
    /**
     * Whether the store is used; always false.
     */
    public boolean useStore() {
    	return false;
    }
    
    /**
     * Whether the download button style is shown; always false.
     */
    public boolean showDownloadStyle() {
    	return false;
    }
    
    /**
     * Returns true only when pageDic maps "type" to LbPageType_DOWNLOAD; a missing key, a null
     * value or a value of another class gives false. pageDic must be non-null.
     */
    public boolean hasDownload(Map<String, Object> pageDic) {
        boolean hasDownload = false;
        Object type = pageDic.get("type");
        if ((type instanceof LbConstants.LbPageType) &&
        	(LbConstants.LbPageType) type == LbConstants.LbPageType.LbPageType_DOWNLOAD) {
        	hasDownload = true;
        }
        return hasDownload;
    }
    
    /**
     * Always returns false, whatever the list holds.
     */
    public boolean hasDownload(List<Object> libraryPageDataArray) {
    	return false;
    }
    
    
}
