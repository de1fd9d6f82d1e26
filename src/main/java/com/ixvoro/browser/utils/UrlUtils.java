/*
 * Static string helpers for the browser's address handling: spotting input that looks like a web
 * address, building a search URL from stored search-engine settings, adding a default scheme,
 * matching the mobile-view site list, pulling a file name out of a download URL, and
 * percent-encoding only the multi-byte characters of a URL.
 */
package com.ixvoro.browser.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.log.StatisticsUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

public class UrlUtils {

    /**
     * 判断输入地址是否为网址
     */
    public static boolean isUrl(String url) {
        // A null url throws NullPointerException on equals(); it is caught below and the result is
        // false.
        try {
            if (url.equals("about:blank") || url.equals("about:start")) {
                return true;
            }
            String strPattern = "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
            return url.matches(strPattern);
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getSearchUrl(Context context, String searchTerms) {
        String currentSearchUrl;
        // An empty "searchurl" preference means no engine was picked, so the Baidu constant is
        // used. Otherwise the URL and title come from the group-20 keys.
        String result = SPUtil.getInstant(context).getString("searchurl", "");
        if (result.equals("")) {
            currentSearchUrl = Constants.URL_SEARCH_BAIDU;
            // 百度搜索统计
            StatisticsUtil.addSearchEvent("\u767e\u5ea6", searchTerms);
        } else {
            currentSearchUrl = SPUtil.getInstant(context).getString("MODE_DATE_LINKURL1MODE_DATE_GROUP20",
                    Constants.URL_SEARCH_BAIDU);
            StatisticsUtil.addSearchEvent(SPUtil.getInstant(context).getString("MODE_DATE_TITLE1MODE_DATE_GROUP20", ""), searchTerms);
            // If the stored URL is empty, the code falls back to Baidu and logs a second search
            // event after the one already sent with the stored title.
            if (TextUtils.isEmpty(currentSearchUrl)) {
                currentSearchUrl = Constants.URL_SEARCH_BAIDU;
                StatisticsUtil.addSearchEvent("\u767e\u5ea6", searchTerms);
            }
        }
        // The terms are appended as they are, with no encoding, so the stored prefix must end
        // where the query value starts.
        return currentSearchUrl + searchTerms;
    }

    /**
     * 加载url 时，做一些处理。如添加 "http://"
     *
     * @param url a String before check.
     * @return the url finally show.
     */
    public static String checkUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://")
                && !url.startsWith("https://") && !url.startsWith("file://")
                && !url.startsWith("about:blank") && !url.startsWith("about:start")) {
            return "http://" + url;
        } else {
            return url;
        }
    }

    /**
     * 检测该url是否在移动视图模式列表以内
     *
     * @param context
     * @param exUrl   为切换为移动视图后的url
     * @return
     */
    public static boolean checkInMobileViewUrlList(Context context, String exUrl) {
        boolean inMobileViewUrlList = false;
        if (exUrl != null) {
            Iterator<String> iter = Controller.getInstance().getMobileViewUrlList(context).iterator();
            // This is a substring test, not a host match, and the loop stops at the first list
            // entry found inside exUrl. A null exUrl gives false.
            while (iter.hasNext() && !inMobileViewUrlList) {
                if (exUrl.contains(iter.next())) {
                    inMobileViewUrlList = true;
                }
            }
        }
        return inMobileViewUrlList;
    }

    public static String getFileNameFromUrl(String url) {
        String mFileName = null;
        String newUrl = URLDecoder.decode(url);
        mFileName = newUrl.substring(newUrl.lastIndexOf("/") + 1);

        int index = mFileName.indexOf("?");
        if (index != -1) {
            mFileName = mFileName.substring(0, index);
        }

        if (!mFileName.contains(".") && index != -1) {
            // This skips past the last slash and the "?" to get the query, "id=1&file=a.apk" in
            // the example above. The first parameter value that contains a dot, "a.apk", becomes
            // the name.
            String newName = newUrl.substring(newUrl.lastIndexOf("/") + 1 + index + 1);
            String[] subStrs = newName.split("&");
            for (String s : subStrs) {
                String[] filed = s.split("=");
                if (filed.length >= 2) {
                    if (filed[1].contains(".")) {
                        mFileName = filed[1];
                        break;
                    }
                }
            }
        }

        return mFileName;
    }

    public static String urlEncode(String url) {
        int startIndex = -1;
        StringBuffer urlBuffer = new StringBuffer();

        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // A character that takes more than one byte in the default charset starts or extends a
            // run. Each run is encoded as a whole when the next single-byte character ends it, so
            // "x/é?" becomes "x/%C3%A9?" under UTF-8.
            if (new String(new char[]{c}).getBytes().length > 1) {
                if (startIndex == -1) {
                    startIndex = i;
                }
            } else {
                if (startIndex == -1) {
                    urlBuffer.append(c);
                } else {
                    urlBuffer.append(URLEncoder.encode(url.substring(startIndex, i)));
                    urlBuffer.append(c);
                    startIndex = -1;
                }
            }
        }
        // A run still open at the end of the string is encoded here.
        if (startIndex != -1) {
            urlBuffer.append(URLEncoder.encode(url.substring(startIndex, url.length())));
        }
        return urlBuffer.toString();
    }
}
