/*
 * Plain holder pairing a user name, controller and scene ID with Base64 text, a second temporary
 * Base64 string and a length kept as text. Nothing here persists or validates the values.
 */
package cn.fennenia.iot.model;

public class BitmapBase64 {
    private String username;
    private String controller;
    private String base64;
    private String sceneID;
    private String tempBase64;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getSceneID() {
        return sceneID;
    }

    public void setSceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getTempBase64() {
        return tempBase64;
    }

    public void setTempBase64(String tempBase64) {
        this.tempBase64 = tempBase64;
    }

    /**
     * Kept as a String, not a number, and never compared with the Base64 text's length.
     */
    private String len;

    public String getLen() {
        return len;
    }

    public void setLen(String len) {
        this.len = len;
    }

    /**
     * Joins fields with no separator before each label; for example, username a and controller b
     * give username=acontroller=b. It leaves out tempBase64 and len. Because it does not override
     * toString, string concatenation will not call it.
     */
    public String tostring(){
        return "username="+username+"controller="+controller+"sceneID="+sceneID+"base64="+base64;
    }

}
