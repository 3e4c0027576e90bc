/*
 * Stores lists of BitmapBase64 records as XML and reads them back. Both XmlFileCreator overloads
 * write a Bitmaps root with one bitmap element per record, an optional len attribute and username,
 * controller, sceneid, base64 and tempbase64 children; parser walks such a file with a pull parser
 * and rebuilds one record per bitmap element. The writers log their failures and return nothing,
 * while parser throws its parse and IO errors to the caller. The first writer targets a gsiot
 * folder on external storage, the second a path the caller supplies.
 */
package cn.fennenia.iot.util;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import cn.fennenia.iot.model.BitmapBase64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class GSBitmapUtils {

    /**
     * Returns null when the file does not exist and an empty list when it has no bitmap elements;
     * the stream is closed however parsing ends.
     */
    public static List<BitmapBase64> parser (String xmlPath) throws XmlPullParserException, IOException {
        File xmlFile = new File(xmlPath);
        List<BitmapBase64> BitmapBase64s = null;
        if (xmlFile.exists()) {

            InputStream slideInputStream = new FileInputStream(xmlPath);
            try {

            XmlPullParserFactory pullPaser = XmlPullParserFactory.newInstance();
            // With namespace awareness on, an unprefixed attribute has the empty namespace, which
            // is why len is looked up with "".
            pullPaser.setNamespaceAware(true);
            XmlPullParser xpp = pullPaser.newPullParser();

            xpp.setInput(slideInputStream, "UTF-8");
            BitmapBase64 base64 = null;
            BitmapBase64s = new ArrayList<BitmapBase64>();
            // The loop tests the current event, so it stops right after next() returns
            // END_DOCUMENT.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                int eventType = xpp.next();
                // getName is null for text events, but it is only dereferenced in the START_TAG
                // and END_TAG branches, where it is set.
                String tmp = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // A bitmap start tag opens a new record; len is null when the attribute is
                    // absent, since the writers omit it for empty values.
                    if (tmp.equals("bitmap")) {
                        base64 = new BitmapBase64();
                        base64.setLen(xpp.getAttributeValue("", "len"));
                    }
                    // Children are filled into the open record, so they must appear inside a
                    // bitmap element; nextText reads their text and leaves the parser on the
                    // child's end tag, and children may come in any order.
                    if (tmp.equals("username")) {
                        base64.setUsername(xpp.nextText());
                    } else if (tmp.equals("sceneid")) {
                        base64.setSceneID(xpp.nextText());
                    } else if (tmp.equals("controller")) {
                        base64.setController(xpp.nextText());
                    } else if (tmp.equalsIgnoreCase("base64")) {
                        base64.setBase64(xpp.nextText());
                    } else if (tmp.equals("tempbase64")) {
                        base64.setTempBase64(xpp.nextText());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // A record is added only when its end tag is reached, and the reference is
                    // cleared so the next bitmap starts a fresh record.
                    if (tmp.equals("bitmap")) {
                        BitmapBase64s.add(base64);
                        base64 = null;
                    }
                }
            }

            } finally {
            if (slideInputStream != null) {
                slideInputStream.close();
            }
            }
        }

        return BitmapBase64s;
    }



    /**
     * Writes data to gsiot/Name.xml under the external storage root; errors are logged, not
     * thrown.
     */
    public static void XmlFileCreator(List<BitmapBase64> data,String Name){
        File sdcard = Environment.getExternalStorageDirectory();

        File directory = new File(sdcard + "/gsiot/");
        if (!directory.exists()) {
            // mkdir creates only the gsiot folder itself, so the storage root must already exist.
            directory.mkdir();
        }

        File newxmlfile = new File(sdcard + "/gsiot/" + Name +".xml");
        try{
            if(!newxmlfile.exists()){
                newxmlfile.createNewFile();
            }
        }catch(IOException e){
            Log.e("IOException","exception in createNewFile() method");
        }
        //we have to bind the new file with a FileOutputStream
        FileOutputStream fileos = null;
        try {
            // Opening the stream truncates an existing file, so old records are replaced rather
            // than merged with the new ones.
            fileos = new FileOutputStream(newxmlfile);
        }catch(FileNotFoundException e){
            Log.e("FileNotFoundException","can't create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try{
            serializer.setOutput(fileos, "UTF-8");
            // Passing null keeps the encoding given to setOutput, and true marks the document
            // standalone.
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Bitmaps");

            for(BitmapBase64 bitmap:data ){
                serializer.startTag(null, "bitmap");
                // len is written only when non-empty, so parser returns null for it rather than
                // "".
                if(bitmap.getLen() != null && bitmap.getLen().equals("") == false) {
                    serializer.attribute("", "len", bitmap.getLen());
                }

                // username, controller and sceneid are written as the record holds them, with no
                // null substitution, unlike the two base64 fields below.
                serializer.startTag(null, "username");
                serializer.text(bitmap.getUsername());
                serializer.endTag(null, "username");

                serializer.startTag(null, "controller");
                serializer.text(bitmap.getController());
                serializer.endTag(null, "controller");

                serializer.startTag(null, "sceneid");
                serializer.text(bitmap.getSceneID());
                serializer.endTag(null, "sceneid");

                serializer.startTag(null, "base64");
                // A null image string is written as an empty element, which parser reads back as
                // "" rather than null.
                if (bitmap.getBase64() == null) {
                    serializer.text("");
                } else {
                    serializer.text(bitmap.getBase64());
                }
                serializer.endTag(null, "base64");

                serializer.startTag(null, "tempbase64");
                if (bitmap.getTempBase64() == null) {
                    serializer.text("");
                } else {
                    serializer.text(bitmap.getTempBase64());
                }
                serializer.endTag(null, "tempbase64");


                serializer.endTag(null, "bitmap");
            }

            serializer.endTag(null, "Bitmaps");
            serializer.endDocument();
            serializer.flush();
            // The stream is also closed in the finally block when a write fails.
            fileos.close();
        }catch(Exception e){
            Log.e("Exception","error occurred while creating xml file");
        } finally {
            if (fileos != null) {
                try { fileos.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Same output as the two-argument overload but into localPath, which is joined to Name with no
     * separator: localPath "a/b/" and Name "scene" give "a/b/scene.xml", while "a/b" gives
     * "a/bscene.xml", outside the directory created below.
     */
    public static void XmlFileCreator(List<BitmapBase64> data, String Name, String localPath) {
        File directory = new File(localPath);
        if (!directory.exists()) {
            // Only the last folder of localPath is created; its parents must already exist.
            directory.mkdir();
        }

        File newxmlfile = new File(localPath + Name + ".xml");
        try {
            if (!newxmlfile.exists()) {
                newxmlfile.createNewFile();
            }
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");
        }
        //we have to bind the new file with a FileOutputStream
        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(newxmlfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Bitmaps");

            for (BitmapBase64 bitmap : data) {
                serializer.startTag(null, "bitmap");
                if (bitmap.getLen() != null && bitmap.getLen().equals("") == false) {
                    serializer.attribute("", "len", bitmap.getLen());
                }

                serializer.startTag(null, "username");
                serializer.text(bitmap.getUsername());
                serializer.endTag(null, "username");

                serializer.startTag(null, "controller");
                serializer.text(bitmap.getController());
                serializer.endTag(null, "controller");

                serializer.startTag(null, "sceneid");
                serializer.text(bitmap.getSceneID());
                serializer.endTag(null, "sceneid");

                serializer.startTag(null, "base64");
                String base64 = bitmap.getBase64();
                if (base64 == null) {
                    base64 = "";
                }
                serializer.text(base64);
                serializer.endTag(null, "base64");

                serializer.startTag(null, "tempbase64");
                String tempBase64 = bitmap.getTempBase64();
                if (tempBase64 == null) {
                    tempBase64 = "";
                }
                serializer.text(tempBase64);
                serializer.endTag(null, "tempbase64");

                serializer.endTag(null, "bitmap");
            }

            serializer.endTag(null, "Bitmaps");
            serializer.endDocument();
            serializer.flush();
            fileos.close();
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file");
        } finally {
            if (fileos != null) {
                try { fileos.close(); } catch (IOException e) { }
            }
        }
    }

}
