/*
 * Hides a string by inserting random hex pieces of a UUID at up to three random positions and
 * appending a suffix that records where they went; a second method reverses this. It also derives
 * a 16-character digest from the middle of a lowercase hex MD5. decryptionPassword only undoes the
 * exact layout encryptionPassword builds: the original with inserts, a two-digit swap index,
 * five-digit records, then _ and a two-digit count.
 */
package cn.fennenia.iot.system;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class GSEncryptionAndDecryption {
    public static String encryptionPassword(String str_password_md5) {
        if (str_password_md5 == null || str_password_md5.equals("")) {
            return "";
        }

        ArrayList<String> marr_row = new ArrayList<String>();
        ArrayList<String> marr_result = new ArrayList<String>();

        for (int i = 0; i < str_password_md5.length(); i++) {
            marr_row.add(String.format("%d", i));
        }

        // Picks up to three insertion positions, fewer for shorter input; a one-character input
        // gets a single position.
        int num = Math.min(3, str_password_md5.length());
        Random random = new Random();
        while (num > 0) {
            int x = random.nextInt(marr_row.size());
            String str_check = marr_row.get(x);
            // Positions above 99 are never chosen, because each record stores a position in two
            // digits.
            if (Integer.parseInt(str_check) <= 99) {
                if (marr_result.size() == 0) {
                    marr_result.add(marr_row.get(x));
                } else {
                    // Keeps marr_result in descending order: [5] plus 2 gives [5, 2], and adding 7
                    // gives [7, 5, 2]. Inserting at the highest position first leaves the lower
                    // positions unshifted.
                    for (int i = marr_result.size() - 1; i >= 0; i--) {
                        if (Integer.parseInt(marr_result.get(i)) > Integer
                                .parseInt(str_check)) {
                            marr_result.add(i + 1, str_check);
                            break;
                        } else if (i == 0) {
                            marr_result.add(0, str_check);
                            break;
                        }
                    }
                }

                marr_row.remove(x);
                --num;
            }
        }

        final UUID uuid = UUID.randomUUID();
        final String uuidString = uuid.toString().replaceAll("-", "");

        // A UUID without dashes has 32 hex characters, so three positions get pieces of 10, 10 and
        // the remaining 12.
        int length = uuidString.length() / (marr_result.size());

        int beginRow = 0;
        for (int i = 0; i < marr_result.size(); i++) {
            String str_add;
            if (i == marr_result.size() - 1) {
                str_add = uuidString.substring(beginRow);
            } else {
                str_add = uuidString.substring(beginRow, beginRow + length);

            }

            if (str_add.length() > 99) {
                str_add = str_add.substring(0, 99);
            }

            int x = Integer.parseInt(marr_result.get(i));
            str_password_md5 = String.format("%s%s%s", str_password_md5.substring(0, x), str_add, str_password_md5.substring(x));
            marr_result.remove(i);

            int row_x = 0;
            // The record's end is position plus piece length, stored as two digits plus a hundreds
            // flag; position 7 with a 10-character piece becomes 17070.
            int row_y = x + str_add.length();

            if (row_y > 99) {
                row_y = row_y - 100;
                row_x = 1;
            }

            marr_result.add(i, String.format("%02d%02d%d", row_y, x, row_x));
            beginRow += length;
        }

        // A random record is swapped into first place and its index is prepended as two digits,
        // such as 02; _03 then states the record count.
        int x = random.nextInt(marr_result.size());
        if (x != 0) {
            String str_exchange = marr_result.get(x);
            marr_result.set(x, marr_result.get(0));
            marr_result.set(0, str_exchange);
        }
        marr_result.add(String.format("_%02d", marr_result.size()));
        marr_result.add(0, String.format("%02d", x));

        for (int i = 0; i < marr_result.size(); i++) {
            str_password_md5 += marr_result.get(i);
        }

        return str_password_md5;
    }

    public static String decryptionPassword(String password) {
        if (password == null || password.equals("")) {
            return "";
        }

        String[] arr_num = password.split("_");
        if (arr_num.length == 0) {
            return "";
        }

        ArrayList<String> marr_result = new ArrayList<String>();

        // The count after the last _ sizes the tail: 2 swap digits, 5 per record and 3 for _NN, so
        // three records take 20 characters.
        int num = Integer.parseInt(arr_num[arr_num.length - 1]);
        String str_check = password.substring(password.length() - 5 - (num * 5));

        String password1 = password.substring(0, password.length() - 5 - (num * 5));

        int x = Integer.parseInt(str_check.substring(0, 2));

        String arr_password = str_check.substring(0, str_check.length() - 3);

        str_check = arr_password.substring(2);

        while (str_check.length() > 0) {
            marr_result.add(str_check.substring(0, 5));
            str_check = str_check.substring(5, str_check.length());
        }

        // Undoes the swap so the records are back in descending position order.
        if (x != 0) {
            String str_exchange = marr_result.get(x);
            marr_result.set(x, marr_result.get(0));
            marr_result.set(0, str_exchange);
        }

        // Pieces are removed from the lowest position up, the reverse of insertion order, so each
        // record's indexes match the string at that point; 17070 removes 10 characters starting at
        // index 7.
        for (int i = marr_result.size() - 1; i >= 0; i--) {
            String str_num = marr_result.get(i);

            int value_length = Integer.parseInt(str_num.substring(0, 2));
            int value_row = Integer.parseInt(str_num.substring(2, 4));
            int value_flag = Integer.parseInt(str_num.substring(4, 5));

            value_length = (value_flag * 100 + value_length) - value_row;

            password1 = password1.substring(0, value_row) + password1.substring(value_row + value_length);
        }
        return password1;
    }

    // md5加密算法
    public static String MD5Encryption(String mPassword) {
        if (mPassword == null || mPassword.equals("")) {
            return "";
        }
        // The 32-character hex digest is cut to its middle 16 characters, indexes 8 to 23, and
        // then passed through exChange.
        return exChange(md5(mPassword).substring(8, 24));
    }

    public static String md5(String s) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads bytes below 0x10 so each byte gives two hex digits; 0x0a gives 0a, not a.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    public static String exChange(String str) {
        for (int i = 0; i < str.length(); i++) {
            String cc = str.substring(i, i + 1);
            // Any character that differs from its lowercase form is replaced in place, so the
            // result is fully lowercase and keeps its length.
            if (!cc.equals(cc.toLowerCase())) {
                str = str.substring(0, i) + cc.toLowerCase() + str.substring(i + 1);
            }
        }

        return str;
    }

}
