/*
 * Exception with a fixed invalid-URL message; INSTANCE lets callers throw one shared object
 * without constructing another.
 */
package so.clix.utils.exceptions;

public final class InvalidUrlException extends AppException {
    public static final InvalidUrlException INSTANCE = new InvalidUrlException();
    public InvalidUrlException(){
        super("The provided URL is invalid.");
    }
}
