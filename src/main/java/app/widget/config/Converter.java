/*
 * Declares no members, so an implementing class supplies no methods.
 */
package app.widget.config;

public interface Converter {
}
