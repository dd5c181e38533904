/*
 * Turns a drawn pattern into a fixed-length fingerprint: one byte per cell in drawing order,
 * hashed with SHA-1 and written as 40 hex characters.
 */
package incredible.apps.applock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    private LockPatternUtils() {
    }

    /**
     * SHA-1 of the cell indices (row * 3 + column, one byte each), as lower-case hex.
     */
    public static String patternToSha1(List<BaseLockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            BaseLockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff formats each byte as 00 to ff, so a negative byte such as -1
                // prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this checked case is rethrown as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
