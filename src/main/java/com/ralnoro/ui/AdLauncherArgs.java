/*
 * Reads the arguments once, left to right. The two flags set booleans; a value option takes the
 * next argument as its value, and that argument is skipped. Values are kept by the option itself,
 * dash included, so a repeated option keeps its last value. Matching is exact and case-sensitive.
 */
package com.ralnoro.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The command line: the flags -batch and -autologin, and the options that take a value. An
 * option that is absent reads as "".
 */
public class AdLauncherArgs {
    private static final List<String> VALUE_ARGS = Arrays.asList("-command", "-adid", "-orderid",
            "-deliverymethod", "-userid", "-groupid", "-stationid");

    private boolean batch = false;
    private boolean autoLogin = false;
    private final HashMap<String, String> values = new HashMap<String, String>();

    /**
     * An unknown argument, or an option without its value, throws IllegalArgumentException.
     */
    public AdLauncherArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-batch")) {
                batch = true;
            } else if (args[i].equals("-autologin")) {
                autoLogin = true;
            } else if (VALUE_ARGS.contains(args[i]) && i + 1 < args.length) {
                values.put(args[i], args[++i]);
            } else {
                throw new IllegalArgumentException("Invalid argument: " + args[i]);
            }
        }
    }

    private String get(String name) {
        String value = values.get(name);
        return value == null ? "" : value;
    }

    public boolean isBatch() {
        return batch;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getCommand() {
        return get("-command");
    }

    public String getAdId() {
        return get("-adid");
    }

    public String getOrderId() {
        return get("-orderid");
    }

    public String getDeliveryMethod() {
        return get("-deliverymethod");
    }

    public String getUserId() {
        return get("-userid");
    }

    public String getGroupId() {
        return get("-groupid");
    }

    public String getStationId() {
        return get("-stationid");
    }
}
