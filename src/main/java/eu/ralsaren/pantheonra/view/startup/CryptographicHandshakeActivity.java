package eu.ralsaren.pantheonra.view.startup;

/** The strength rule for a new account password: it needs at least one letter and one digit. */
public final class CryptographicHandshakeActivity {

    public static boolean checkPasswordStrength(String password) {
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            letter |= Character.isLetter(password.charAt(i));
            digit |= Character.isDigit(password.charAt(i));
        }
        return letter && digit;
    }
}
