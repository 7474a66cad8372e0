package com.ixtavio.cmn.func.download.core;

/** A download failure with its code; pause (103) and cancel (104) travel as one too. */
public class DownloadException extends RuntimeException {
    private int errorCode;
    private String errorMessage;

    public DownloadException(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public DownloadException(int errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Folds the failure into the generic network error code. */
    public void reset() {
        // Only the code changes; the message stays as it was.
        errorCode = 20001;
    }

    public void setMessage(String message) {
        errorMessage = message;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
