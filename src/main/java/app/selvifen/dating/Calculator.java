/*
 * A four-function calculator that doubles as a hidden PIN entry: type 4 to 8 digits, then press %
 * exactly five times in a row, and pressForUnlock returns those digits. press keeps the display as
 * a string, a pending left operand and operator, and a fresh flag meaning the next digit starts a
 * new number. Arithmetic runs in BigDecimal at 34 digits, and results are shown rounded to 16. Any
 * arithmetic or parse error resets the state and shows the ERROR text.
 */
package app.selvifen.dating;

import java.math.BigDecimal;
import java.math.MathContext;

final class Calculator {
    private static final MathContext PRECISION = MathContext.DECIMAL128;
    private static final String ERROR = "Ошибка";
    private static final int UNLOCK_PERCENT_PRESSES = 5;

    private String value;
    private BigDecimal previous;
    private String operation;
    private boolean fresh;
    /**
     * Stays true from reset until a key other than a digit or AC is pressed, so only digits typed
     * straight after a reset can form a PIN.
     */
    private boolean pinEntry;
    private String pendingPin;
    private int percentPresses;

    Calculator() {
        reset();
    }

    String display() {
        return value.isEmpty() ? "0" : value;
    }

    String pinCandidate() {
        // After AC, "1234" is a candidate, while "123" or "12.3" gives null.
        return pinEntry && value.matches("[0-9]{4,8}") ? value : null;
    }

    void reset() {
        value = "";
        previous = null;
        operation = null;
        fresh = false;
        pinEntry = true;
        pendingPin = null;
        percentPresses = 0;
    }

    /**
     * The candidate is taken at the first % because press then divides the display by 100 and ends
     * PIN entry. The count stops at six, so a sixth press or later returns null, and any other key
     * clears the sequence. Example: 2580 then five presses of % shows 25.8, 0.258 and so on, and
     * the fifth press returns "2580".
     */
    String pressForUnlock(String key) {
        if ("%".equals(key)) {
            if (percentPresses == 0) pendingPin = pinCandidate();
            percentPresses = Math.min(UNLOCK_PERCENT_PRESSES + 1, percentPresses + 1);
        } else {
            pendingPin = null;
            percentPresses = 0;
        }
        press(key);
        return percentPresses == UNLOCK_PERCENT_PRESSES ? pendingPin : null;
    }

    void press(String key) {
        if (key.matches("[0-9]")) {
            beginDigitEntry();
            // Entry is capped at 18 characters, and further digits are dropped.
            if (value.length() < 18) value += key;
            return;
        }
        if ("AC".equals(key)) {
            reset();
            return;
        }
        // Any key other than a digit or AC ends PIN entry.
        pinEntry = false;
        try {
            switch (key) {
                case "." -> {
                    beginDigitEntry();
                    if (!value.contains(".")) value = (value.isEmpty() ? "0" : value) + ".";
                    pinEntry = false;
                }
                case "\u00b1" -> value = format(number().negate());
                case "%" -> value = format(number().movePointLeft(2));
                case "+", "\u2212", "\u00d7", "\u00f7" -> {
                    // Chaining: 2 + 3 × shows 5 with × pending. Right after an operator, fresh is
                    // set, so a second operator only replaces the first.
                    if (!fresh && operation != null) value = format(resolve());
                    previous = number();
                    operation = key;
                    fresh = true;
                }
                case "=" -> {
                    value = format(resolve());
                    previous = null;
                    operation = null;
                    fresh = true;
                }
                default -> {
                }
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // Reached, for example, when dividing by 0, or when pressing ± while the error text is
            // shown, because it cannot be parsed.
            reset();
            value = ERROR;
            pinEntry = false;
        }
    }

    private void beginDigitEntry() {
        // After an error, or after = (fresh with no operator), a digit starts a whole new
        // calculation; after an operator it only clears the display for the second operand.
        if (ERROR.equals(value) || fresh && operation == null) reset();
        if (fresh) {
            value = "";
            fresh = false;
        }
    }

    private BigDecimal number() {
        // An empty value parses as 0, and a trailing "5." parses as 5.
        return new BigDecimal(display(), PRECISION);
    }

    private BigDecimal resolve() {
        BigDecimal current = number();
        if (operation == null) return current;
        return switch (operation) {
            case "+" -> previous.add(current, PRECISION);
            case "\u2212" -> previous.subtract(current, PRECISION);
            case "\u00d7" -> previous.multiply(current, PRECISION);
            // Division is rounded to the context, so 1 ÷ 3 does not throw; only a zero divisor
            // does.
            case "\u00f7" -> previous.divide(current, PRECISION);
            default -> current;
        };
    }

    private static String format(BigDecimal number) {
        // Example: 1 ÷ 3 shows "0.3333333333333333" as plain text, while 10^20 has 21 plain
        // characters and is shown as "100E+18".
        BigDecimal rounded = number.round(MathContext.DECIMAL64).stripTrailingZeros();
        String fixed = rounded.toPlainString();
        return fixed.length() > 19 ? rounded.toEngineeringString() : fixed;
    }
}
