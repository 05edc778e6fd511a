/*
 * Exception with a fixed message for denied notification permission; INSTANCE is one shared,
 * preallocated object for callers to reuse.
 */
package so.clix.utils.exceptions;

public final class NotificationDeniedException extends AppException {
    public static final NotificationDeniedException INSTANCE = new NotificationDeniedException();
    public NotificationDeniedException() {
        super("Notification permission denied.");
    }
}
