/*
 * Builds a calculator screen entirely in code: a title, a one-line display that shrinks its text
 * to fit, and a five-row keypad. Every key press goes to the Calculator through pressForUnlock.
 * When that returns a non-null string, the caller's predicate is asked about it, and if it
 * accepts, the calculator is reset. The display is redrawn after every press, and clear() lets the
 * owner reset it from outside.
 */
package app.selvifen.dating;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Predicate;

/** Calculator keypad whose input is also checked as an unlock code. */
final class CalculatorPanel extends LinearLayout {
    /**
     * Package-visible. It is the panel background and also the text colour of the "=" key, so that
     * label matches the panel.
     */
    static final int BACKGROUND = Color.rgb(31, 45, 54);

    /**
     * These labels are also the strings sent to the calculator and matched in keyBackground and
     * accessibleName, so a change here must be made in those switches too. The minus key is the
     * Unicode minus sign, not a hyphen. The last row has three keys, and the zero key gets weight
     * 2 so the row still spans four units: 2+1+1 = 4.
     */
    private static final String[][] KEYS = {
            {"AC", "±", "%", "÷"},
            {"7", "8", "9", "×"},
            {"4", "5", "6", "−"},
            {"1", "2", "3", "+"},
            {"0", ".", "="}
    };

    private final Calculator calculator = new Calculator();
    private final TextView display;

    /**
     * The predicate receives each non-null candidate from pressForUnlock. Returning true clears
     * the input.
     */
    CalculatorPanel(Context context, Predicate<String> unlock) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(18), dp(12), dp(18), dp(18));
        setBackgroundColor(BACKGROUND);

        TextView title = new TextView(context);
        title.setText(R.string.calculator_name);
        title.setTextColor(Color.rgb(185, 209, 211));
        title.setTextSize(15);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(36)));

        display = new TextView(context);
        display.setGravity(Gravity.END | Gravity.BOTTOM);
        display.setTypeface(Typeface.MONOSPACE);
        display.setTextColor(Color.rgb(238, 246, 245));
        // Together with one max line, text shrinks in 1 sp steps from 64 down to 21 sp rather than
        // wrapping long numbers.
        display.setAutoSizeTextTypeUniformWithConfiguration(
                21, 64, 1, TypedValue.COMPLEX_UNIT_SP
        );
        display.setMaxLines(1);
        display.setPadding(dp(12), 0, dp(12), dp(18));
        display.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The polite live region makes screen readers announce each new result without
        // interrupting.
        display.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        // The title has a fixed 36dp height. The rest is split by weight between the display (2)
        // and the five key rows (1 each), so the display gets 2/7 of it.
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 2));
        // Called before the keys exist so the initial calculator state is shown at once.
        updateDisplay();

        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            for (String key : row) {
                Button button = new Button(context);
                button.setAllCaps(false);
                button.setText(key);
                button.setTextSize(24);
                // The four minimum-size resets and the zero padding let each button shrink to its
                // weighted cell, instead of forcing the row to the default button size.
                button.setMinWidth(0);
                button.setMinHeight(0);
                button.setMinimumWidth(0);
                button.setMinimumHeight(0);
                button.setPadding(0, 0, 0, 0);
                button.setContentDescription(accessibleName(key));
                button.setTextColor("=".equals(key) ? BACKGROUND : Color.rgb(240, 247, 247));
                button.setStateListAnimator(null);
                button.setBackground(keyBackground(key));
                LayoutParams lp = new LayoutParams(
                        0, LayoutParams.MATCH_PARENT, row.length == 3 && "0".equals(key) ? 2 : 1
                );
                lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                line.addView(button, lp);
                button.setOnClickListener(v -> {
                    String secret = calculator.pressForUnlock(key);
                    // The reset happens before updateDisplay, so accepted input disappears from
                    // the screen. A rejected candidate stays visible.
                    if (secret != null && unlock.test(secret)) calculator.reset();
                    updateDisplay();
                });
            }
        }
    }

    void clear() {
        calculator.reset();
        updateDisplay();
    }

    private void updateDisplay() {
        // Only the shown text uses a decimal comma; the calculator keeps '.' internally.
        display.setText(calculator.display().replace('.', ','));
    }

    private RippleDrawable keyBackground(String key) {
        int color;
        switch (key) {
            case "=": color = Color.rgb(155, 219, 209); break;
            // This label has no statement, so it falls through to the next group, and operators
            // share one colour with AC, ± and %.
            case "+", "−", "×", "÷":
            case "AC", "±", "%":
                color = Color.rgb(55, 80, 90); break;
            default: color = Color.rgb(45, 63, 74); break;
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(22));
        shape.setColor(color);
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null);
    }

    /**
     * Labels for screen readers. Digits fall to the default and are read as themselves, and "." is
     * named as the comma the display shows.
     */
    private static String accessibleName(String key) {
        return switch (key) {
            case "AC" -> "Очистить";
            case "±" -> "Сменить знак";
            case "%" -> "Процент";
            case "÷" -> "Разделить";
            case "×" -> "Умножить";
            case "−" -> "Вычесть";
            case "+" -> "Сложить";
            case "=" -> "Равно";
            case "." -> "Запятая";
            default -> key;
        };
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, at density 2.75, dp(18) is 49.5, which
        // rounds to 50 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
