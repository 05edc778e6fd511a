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
        String msg = this.message;
        if(msg == null) msg = "Unknown error";
        return msg;
    }
}
