/*
 * Declares no members, so an implementing class supplies no methods.
 */
package app.widget.text.format;

public interface Formatter {
}
