/*
 * Constant holders for the cloud messaging: Stated holds result states, Code holds numeric request
 * codes, and Fun holds function names that mirror the Sender operations, such as LOGIN, PAY and
 * TA_EVENT.
 */
package com.welnevia.cloud;

public class Type {

    /**
     * Result states as consecutive ints from zero.
     */
    public static class Stated {
        public static final int
                SUCCESS = 0,
                CANCEL = 1,
                FAILED = 2;
    }

    /**
     * Request codes run from 1 to 5, and none uses zero.
     */
    public static class Code {
        public static final int
                NOTIFY_CLICK = 0x01,
                NOTIFY_TOKEN = 0x02,
                GET_PROPERTIES = 0x03,
                IS_LOGIN = 0x04,
                GET_DEVICE_LEVEL = 0x05;
    }

    /**
     * Each constant's value is identical to its own name, so a name read from a message matches
     * the constant directly. INITIATIVE_SENDER, OTHER and ALREADY_START have no Sender method of a
     * matching name.
     */
    public static class Fun {
        public static final String
                INITIATIVE_SENDER = "INITIATIVE_SENDER",
                OTHER = "OTHER",
                INIT = "INIT",
                ALREADY_START = "ALREADY_START",
                LOGIN = "LOGIN",
                LOGOUT = "LOGOUT",
                PAY = "PAY",
                USER_CENTER = "USER_CENTER",
                EXIT = "EXIT",
                SHOW_NOTIFICATION = "SHOW_NOTIFICATION",
                CANCEL_NOTIFICATION = "CANCEL_NOTIFICATION",
                DEVICE_NOTCH = "DEVICE_NOTCH",
                TA_EVENT = "TA_EVENT",
                TA_LOGIN = "TA_LOGIN",
                TA_LOGOUT = "TA_LOGOUT",
                SET_BB_SUPER_PROPERTIES = "SET_BB_SUPER_PROPERTIES",
                TA_USER_SET = "TA_USER_SET",
                TA_USER_SET_ONCE = "TA_USER_SET_ONCE",
                TA_USER_ADD = "TA_USER_ADD",
                TA_USER_APPEND = "TA_USER_APPEND",
                TA_USER_UNIQ_APPEND = "TA_USER_UNIQ_APPEND",
                TA_USER_UNSET = "TA_USER_UNSET",
                TA_USER_DELETE = "TA_USER_DELETE",
                SET_ROLE_INFO = "SET_ROLE_INFO",
                CUSTOM_SERVER = "CUSTOM_SERVER",
                OPEN_APP_STORE = "OPEN_APP_STORE",
                APP_STORE_COMMENT = "APP_STORE_COMMENT",
                ACCEPT_AGREEMENT = "ACCEPT_AGREEMENT",
                GET_EXTEND = "GET_EXTEND",
                OPEN_PAGE = "OPEN_PAGE";
    }

}
