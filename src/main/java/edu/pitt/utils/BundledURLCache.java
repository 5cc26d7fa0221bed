/*
 * Maps request URLs to files bundled with the app, using rules read from an XML resource. The
 * constructor walks the pull-parser events and builds a file rule for each file element, matched
 * by last path segment, or a path rule for each path element, matched by a glob-like pattern. A
 * rule is kept only if it is complete when its end tag arrives. getBundledFileInfo tries the kept
 * rules in document order and returns the first hit as a BundledItem that carries a path and a
 * MIME type.
 */
package edu.pitt.utils;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BundledURLCache
{
    private List<BundledItemInfo> files;

    //constructors
    public BundledURLCache(XmlPullParser xmlResourceParser)
    {
        // Holds the rule whose element is open; child tags fill it in, and the closing file or
        // path tag keeps or drops it.
        BundledItemInfo currentInfo = null;

        try
        {
            int eventType = xmlResourceParser.next();

            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        files = new ArrayList<>();
                        break;

                    case XmlPullParser.END_TAG:
                        String tagName = xmlResourceParser.getName();

                        if(tagName.equals("file") || tagName.equals("path"))
                        {
                            // A rule lacking a mimeType, or lacking its fileName or a compiled
                            // pattern, is discarded silently; for example, a file element with
                            // only a fileName child is dropped.
                            boolean shouldSkip = (currentInfo == null || !currentInfo.isValid());
                            if(!shouldSkip)
                            {
                                files.add(currentInfo);
                            }

                            // Cleared after every closing file or path tag, whether or not the
                            // rule was kept.
                            currentInfo = null;
                        }
                        break;

                    case XmlPullParser.START_TAG:
                        String name = xmlResourceParser.getName();

                        if(name.equals("file"))
                        {
                            currentInfo = new BundledFileInfo();
                        }
                        else if(name.equals("path"))
                        {
                            currentInfo = new BundledPathInfo();
                        }
                        else if(name.equals("fileName") && currentInfo != null)
                        {
                            ((BundledFileInfo) currentInfo).fileName = xmlResourceParser.nextText();
                        }
                        else if(name.equals("pattern"))
                        {
                            ((BundledPathInfo) currentInfo).setPattern(xmlResourceParser.nextText());
                        }
                        else if(name.equals("mimeType") && currentInfo != null)
                        {
                            currentInfo.mimeType = xmlResourceParser.nextText();
                        }
                        break;
                }

                eventType = xmlResourceParser.next();
            }
        }
        catch(XmlPullParserException e)
        {
            // A parse or read error stops the walk, but rules added before it are kept.
            Log.e("BundledURLCache", "Error parsing file", e);
        }
        catch(IOException e)
        {
            Log.e("BundledURLCache", "Error reading file", e);
        }
    }

    //utility methods
    synchronized public BundledItem getBundledFileInfo(String url)
    {
        try
        {
            // Rules are tried in XML order, so an earlier rule wins when several match. A
            // malformed URL, or a URL that no rule matches, yields null after logging.
            URL theURL = new URL(url);

            for(BundledItemInfo info : files)
            {
                BundledItem result = info.getBundledItem(theURL);
                if(result != null)
                {
                    return result;
                }
            }

            Log.d("BundledURLCache", "not found locally: " + url);
        }
        catch(MalformedURLException e)
        {
            Log.d("BundledURLCache", "invalid file name", e);
        }

        return null;
    }

    public class BundledItem
    {
        private String path;
        private String mimeType;

        private BundledItem(String path, String mimeType)
        {
            // Removes every "/scripts/" or "/Scripts/" segment; for example, "/Scripts/main.js" is
            // stored as "main.js".
            this.path = path.replaceAll("/[Ss]cripts/", "");
            this.mimeType = mimeType;
        }

        public String getPath()
        {
            return path;
        }

        public String getMimeType()
        {
            return mimeType;
        }
    }

    //nested classes
    private abstract class BundledItemInfo
    {
        String mimeType;

        protected boolean isValid()
        {
            return (mimeType != null);
        }

        //abstract methods
        abstract BundledItem getBundledItem(URL url);
    }

    private class BundledFileInfo extends BundledItemInfo
    {
        String fileName;

        @Override
        protected boolean isValid()
        {
            // A file rule needs both a MIME type and a file name.
            return super.isValid() && fileName != null;
        }

        @Override
        BundledItem getBundledItem(URL url)
        {
            // "/".split("/") gives an empty array, which the length check guards against;
            // "/js/App.js" gives ["", "js", "App.js"].
            String[] segments = url.getPath().split("/");

            if(segments.length > 0)
            {
                String lastSegment = segments[segments.length - 1];
                // The comparison ignores case and any directories, so "/x/app.JS" matches a rule
                // for "App.js".
                if(lastSegment.equalsIgnoreCase(fileName))
                {
                    Log.d("BundledURLCache", "locally found: " + lastSegment);

                    return new BundledItem(url.getPath(), this.mimeType);
                }
            }

            return null;
        }
    }

    private class BundledPathInfo extends BundledItemInfo
    {
        private Pattern globRegex = null;

        void setPattern(String pattern)
        {
            // Turns the glob into a regex: dots become literal, and each "*" or "**" becomes
            // "(?:.*)", so both forms can cross slashes.
            String regex = pattern.replace(".", "\\.");
            regex = regex.replaceAll("\\*\\*?", "(?:.*)");

            try
            {
                globRegex = Pattern.compile(regex);
            }
            catch(PatternSyntaxException ex)
            {
                // On a bad pattern globRegex stays null, so isValid rejects the rule and it is
                // never added.
                Log.e(Common.generateTag("BundledURLCache"), regex, ex);
            }
        }

        @Override
        protected boolean isValid()
        {
            return super.isValid() && this.globRegex != null;
        }

        @Override
        BundledItem getBundledItem(URL url)
        {
            BundledItem result = null;
            String path = url.getPath();
            Matcher m = this.globRegex.matcher(path);

            if(m.matches())
            {
                Log.d(Common.generateTag("BundledURLCache"), "locally found: " + path);

                result = new BundledItem(path, this.mimeType);
            }

            return result;
        }
    }
}
