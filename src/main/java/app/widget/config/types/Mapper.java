/*
 * Declares no members, so an implementing class supplies no methods.
 */
package app.widget.config.types;

public interface Mapper {
}
