/*
 * Base for checked exceptions that keeps the message in a public field, which the final getMessage
 * and toString both return.
 */
package so.clix.utils.exceptions;

public abstract class AppException extends Exception {
    public final String message;
    public AppException(String message){
        super(message);
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
    @Override
    public final String toString(){
        // A null message prints as the fallback text here, while getMessage still returns null.
        return this.message != null ? this.message : "Unknown error";
    }
}
