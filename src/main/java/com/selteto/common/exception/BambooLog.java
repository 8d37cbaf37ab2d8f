package com.selteto.common.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error log waiting to be uploaded to /log/error. Two logs with the same four values are
 * equal, so LoggerStorage never queues the same log twice when it reloads its file.
 * <p>
 * The title becomes the tag, the description the module and the error text the log body, e.g.
 * ("Advert", EXCEPTION, "trackSdkModuleVersions", stack trace).
 */
public class BambooLog {

    private static final String KEY_TAG = "tag";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MODEL = "model";
    private static final String KEY_LOGS = "logs";

    private final String tag;
    private final ErrorReporter.ErrorType errorType;
    private final String model;
    private final String logs;

    /**
     * Null texts are kept as "", and a null type as ERROR, so a log read back from its
     * serialization equals the original.
     */
    public BambooLog(String title, ErrorReporter.ErrorType type, String description, String error) {
        this.tag = title == null ? "" : title;
        this.errorType = type == null ? ErrorReporter.ErrorType.ERROR : type;
        this.model = description == null ? "" : description;
        this.logs = error == null ? "" : error;
    }

    /**
     * Reads back one line written by {@link #serialization()}. Never returns null: a line that is
     * not a serialized log is kept whole as the log text of an ERROR log, so it is still uploaded.
     */
    public static BambooLog create(String line) {
        if (line == null) {
            return new BambooLog("", ErrorReporter.ErrorType.ERROR, "", "");
        }
        try {
            JSONObject json = new JSONObject(line);
            return new BambooLog(
                    json.optString(KEY_TAG, ""),
                    parseType(json.optString(KEY_TYPE, "")),
                    json.optString(KEY_MODEL, ""),
                    json.optString(KEY_LOGS, ""));
        } catch (JSONException e) {
            return new BambooLog("", ErrorReporter.ErrorType.ERROR, "", line);
        }
    }

    private static ErrorReporter.ErrorType parseType(String name) {
        for (ErrorReporter.ErrorType type : ErrorReporter.ErrorType.values()) {
            if (type.name().equals(name)) return type;
        }
        return ErrorReporter.ErrorType.ERROR;
    }

    /**
     * A single line of JSON: line breaks in the texts, such as in a stack trace, are escaped.
     */
    public String serialization() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TAG, tag);
            json.put(KEY_TYPE, errorType.name());
            json.put(KEY_MODEL, model);
            json.put(KEY_LOGS, logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getTag() {
        return tag;
    }

    public ErrorReporter.ErrorType getErrorType() {
        return errorType;
    }

    public String getModel() {
        return model;
    }

    public String getLogs() {
        return logs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BambooLog)) return false;
        BambooLog other = (BambooLog) o;
        return tag.equals(other.tag)
                && errorType == other.errorType
                && model.equals(other.model)
                && logs.equals(other.logs);
    }

    @Override
    public int hashCode() {
        int result = tag.hashCode();
        result = 31 * result + errorType.name().hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + logs.hashCode();
        return result;
    }
}
