/*
 * An unchecked exception that adds nothing to RuntimeException beyond its type.
 */
package app.widget;

public class DialogNotDismissedException extends RuntimeException {
}
