/*
 * Defines the failure types that reach onError, all derived from ServiceError so one callback
 * receives every kind. APIError wraps a domain Error and UnknownError keeps the caller's message.
 * The other types carry fixed messages such as "Parse error". ErrorProcessor turns each kind into
 * the matching ErrorHandler callback.
 */
package com.zenbenex.cbline.domain;

public interface ErrorListener {

    void onError(ServiceError error);

    /**
     * Extends Throwable rather than Exception, which makes it a checked type that has to be
     * declared or caught.
     */
    public class ServiceError extends Throwable{
        public ServiceError(String message) {
            super(message);
        }
    }

    public class APIError extends ServiceError{
        private Error error;

        public APIError(Error error) {
            super("API error");
            this.error = error;
        }

        public Error getError() {
            return error;
        }
    }

    public class ParseError extends ServiceError{
        public ParseError() {
            super("Parse error");
        }
    }

    public class ConnectionError extends ServiceError{
        public ConnectionError() {
            super("Connection error");
        }
    }

    public class TimeoutError extends ServiceError{
        public TimeoutError() {
            super("Timeout error");
        }
    }

    public class ServerError extends ServiceError{
        public ServerError() {
            super("Server error");
        }
    }

    /**
     * Inside this interface and its implementors, the simple name UnknownError means this class,
     * not java.lang.UnknownError.
     */
    public class UnknownError extends ServiceError{

        public UnknownError(String message) {
            super(message);
        }
    }
}
