/*
 * Validates a new password: it must be at least six characters long and contain at least two of
 * four character classes (digit, lowercase letter, uppercase letter, listed symbol). Each class is
 * tested with a whole-string regex match. The two-argument overload also rejects a password that
 * equals the old one or is the old one reversed. It skips those two checks when the old password
 * is null or empty.
 */
package com.obtenor.draw.activity;

public class CheckPassword {

    /**
     * Each pattern is wrapped in .* because String.matches must match the whole string, so this
     * way a class counts when it appears anywhere in the password.
     */
    public static final String REG_NUMBER = ".*\\d+.*";
    public static final String REG_LOWERCASE = ".*[a-z]+.*";
    public static final String REG_UPPERCASE = ".*[A-Z]+.*";
    public static final String REG_SYMBOL = ".*[~!@#$%^&*()_+|<>,.?/:;'\\[\\]{}\"]+.*";

    public static boolean checkPasswordRule(String oldPassword, String password) {
        if (password == null || password.length() < 6) {
            return false;
        }

        int count = 0;

        boolean containsNumber = password.matches(REG_NUMBER);
        if (containsNumber) {
            ++count;
        }
        boolean containsLowercase = password.matches(REG_LOWERCASE);
        if (containsLowercase) {
            ++count;
        }
        boolean containsUppercase = password.matches(REG_UPPERCASE);
        if (containsUppercase) {
            ++count;
        }
        boolean containsSymbol = password.matches(REG_SYMBOL);
        if (containsSymbol) {
            ++count;
        }
        // Example: "abcdef" scores 1 (lowercase only) and is rejected, while "abcde1" scores 2 and
        // passes.
        if (count < 2) {
            return false;
        }
        if (oldPassword == null || oldPassword.isEmpty()) {
            return true;
        }

        char []chNew = password.toCharArray();
        char []chOld = oldPassword.toCharArray();
        int nLengthNew = chNew.length;
        int nLengthOld = chOld.length;

        if (password.equals(oldPassword)) {
            return false;
        }
        // A reversal can only match at equal length. For example, old "abc123" and new "321cba"
        // agree at every k, so the new one is rejected.
        if (nLengthNew == nLengthOld) {
            // the new password must not be the old one reversed
            boolean palindromeNumber = true;
            for (int k = 0; k < nLengthNew; k++) {
                if ((chNew[k] != chOld[nLengthNew - k - 1])) {
                    palindromeNumber = false;
                    break;
                }
            }

            if (palindromeNumber) {
                return false;
            }
        }

        return true;
    }

    public static boolean checkPasswordRule(String password) {
        if (password == null || password.length() < 6) {
            return false;
        }

        int count = 0;

        boolean containsNumber = password.matches(REG_NUMBER);
        if (containsNumber) {
            ++count;
        }
        boolean containsLowercase = password.matches(REG_LOWERCASE);
        if (containsLowercase) {
            ++count;
        }
        boolean containsUppercase = password.matches(REG_UPPERCASE);
        if (containsUppercase) {
            ++count;
        }
        boolean containsSymbol = password.matches(REG_SYMBOL);
        if (containsSymbol) {
            ++count;
        }
        if (count < 2) {
            return false;
        }

        return true;
    }
}
