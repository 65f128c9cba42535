/*
 * Routes a ServiceError to the ErrorHandler given at construction by rethrowing it and catching
 * each subclass in turn.
 */
package com.zenbenex.cbline.domain;

public class ErrorProcessor implements ErrorListener {

    private ErrorHandler errorHandler = null;

    public ErrorProcessor(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void onError(ErrorListener.ServiceError error) {
        // Every subclass is caught before the ServiceError fallback, which sends any other kind to
        // onUnknownError with its message. finally then calls onFinallyError on every route,
        // including when error is null and throw raises an uncaught NullPointerException.
        try {
            throw error;
        } catch (ErrorListener.APIError e) {
            errorHandler.onAPIError(e.getError());
        } catch (ErrorListener.ParseError e) {
            errorHandler.onParseError();
        } catch (ErrorListener.ConnectionError e) {
            errorHandler.onConnectionError();
        } catch (ErrorListener.TimeoutError e) {
            errorHandler.onTimeoutError();
        } catch (ErrorListener.ServerError e) {
            errorHandler.onServerError();
        } catch (ErrorListener.UnknownError e) {
            errorHandler.onUnknownError(e.getMessage());
        } catch (ErrorListener.ServiceError e) {
            errorHandler.onUnknownError(e.getMessage());
        } finally {
            errorHandler.onFinallyError();
        }
    }

}
