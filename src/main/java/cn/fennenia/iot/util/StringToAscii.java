/*
 * Turns a string into the concatenated hexadecimal values of its bytes. toHex recurses on n/16,
 * and toHexUtil renders each digit.
 */
package cn.fennenia.iot.util;

/**
 * 字符转为Ascii 码
 */
public class StringToAscii {
	
	/**
	 * 10机制转为16进制
	 */
	private static String toHexUtil(int n) {
        String rt = "";
        // Maps 10 to 15 onto A to F; the default appends n in decimal, so only inputs 0 to 15 give
        // a single digit.
        switch (n) {
        case 10: 
            rt += "A";
            break;
        case 11: 
            rt += "B";
            break;
        case 12: 
            rt += "C";
            break;
        case 13: 
            rt += "D";
            break;
        case 14: 
            rt += "E";
            break;
        case 15: 
            rt += "F";
            break;
        default: 
            rt += n;
        }
        return rt;
    }
	
	/** 
     * 十进制转换为十六进制 
     */  
    public static String toHex(int n) {
        StringBuilder sb = new StringBuilder();
        // Values below 16 are the base case. Example: 200 gives toHex(12) = "C" followed by 200 %
        // 16 = 8, so "C8".
        if (n / 16 == 0) {
            return toHexUtil(n);
        } else {
            String t = toHex(n / 16);
            int nn = n % 16;
            sb.append(t).append(toHexUtil(nn));
        }
        return sb.toString();
    }
    
    /**
     * 解析字符串Ascii
     */
    public static String parseAscii(String str){
        StringBuilder sb = new StringBuilder();
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {
            // The mask turns a signed byte into 0 to 255. Values are not zero-padded, so byte 10
            // gives "A"; "A" (65) gives "41".
            sb.append(toHex(bs[i] & 0xFF));
        } 
       return sb.toString();
    }

}
