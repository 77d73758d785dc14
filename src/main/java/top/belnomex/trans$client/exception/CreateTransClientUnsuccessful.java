package top.belnomex.trans$client.exception;

public class CreateTransClientUnsuccessful extends RuntimeException{

    public CreateTransClientUnsuccessful() {
        super();
    }

    public CreateTransClientUnsuccessful(String message) {
        super(message);
    }

    public CreateTransClientUnsuccessful(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTransClientUnsuccessful(Throwable cause) {
        super(cause);
    }

    protected CreateTransClientUnsuccessful(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
