/*
 * Checked exception that carries only a message.
 */
package cn.alvarex.util;

public class UploadMoreException extends Exception {
    public UploadMoreException(String s) {
        super(s);
    }
}
