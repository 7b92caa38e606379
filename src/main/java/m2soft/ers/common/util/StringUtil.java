package m2soft.ers.common.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    // The pieces between the separators; empty pieces are dropped.
    public static String[] split(String s, char separator) {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    pieces.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return pieces.toArray(new String[pieces.size()]);
    }

    // Reads the bytes of s in charset from as charset to.
    public static String encode(String s, String from, String to) throws UnsupportedEncodingException {
        return new String(s.getBytes(from), to);
    }

    // The first value that is neither null nor empty.
    public static String takeValid(String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].equals("")) {
                return values[i];
            }
        }
        return null;
    }
}
