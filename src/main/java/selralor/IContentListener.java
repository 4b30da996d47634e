/*
 * Supplies value cells with their text size and a row's up/down flag.
 */
package selralor;

public interface IContentListener {
    float getValFontSize();
    int getUpDownFlag(int row);
}
