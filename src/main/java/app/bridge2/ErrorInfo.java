/*
 * Holds an error's source, numeric code and, when a throwable is given, its class name and
 * message; getDetail and toString turn these into readable text.
 */
package app.bridge2;

public class ErrorInfo {
    private String source;
    private int code;
    private String exceptionType;
    private String message;

    public ErrorInfo(String source, int code, Throwable throwable) {
        this.source = source;
        this.code = code;

        if (null != throwable) {
            exceptionType = throwable.getClass().getName();
            message = throwable.getMessage();
        }
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return null == message ? source : String.format("%s: %s", source, message);
    }

    @Override
    public String toString() {
        // Without a throwable, new ErrorInfo("load", 5, null) prints as "5 null load".
        return String.format("%s %s %s", getCode(), getExceptionType(), getDetail());
    }
}
