/*
 * Decides whether a log entry passes a set of criteria: a level ceiling, allowed modules, allowed
 * files and case-insensitive logic-tag substrings. An entry must pass every active criterion, and
 * an empty set or a zero level turns that criterion off. The Builder normalizes and collects the
 * values, and the constructor copies them into unmodifiable sets, so later Builder calls don't
 * change a built filter. matches reads the fields from a Tag, while matchesRecord takes them as
 * separate strings and applies the same checks in the same order.
 */
package com.selteto.common.util.log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class SDKLogFilter {
    private final Set<String> modules;
    private final Set<String> files;
    private final Set<String> logicTagContains;
    private final int minLevel;

    private SDKLogFilter(Builder builder) {
        this.modules = immutableCopy(builder.modules);
        this.files = immutableCopy(builder.files);
        this.logicTagContains = immutableCopy(builder.logicTagContains);
        this.minLevel = builder.minLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    boolean matches(int level, SDKLog.Tag tag, String content) {
        // A minLevel of 0 means no level limit. Otherwise higher numbers are rejected, so with
        // minLevel 3 an entry at level 4 fails and one at level 2 passes.
        if (minLevel > 0 && level > minLevel) {
            return false;
        }
        if (!modules.isEmpty() && !modules.contains(SDKLog.normalizeModule(tag.getModule()))) {
            return false;
        }
        if (!files.isEmpty() && !files.contains(normalizeFile(tag.getFile()))) {
            return false;
        }
        // Patterns are stored lowercased, so lowercasing the tag in containsAny makes the
        // substring test case-insensitive. A null tag fails whenever any pattern is set.
        return logicTagContains.isEmpty() || containsAny(tag.getLogicTag(), logicTagContains);
    }

    boolean matchesRecord(int level, String module, String file, String logicTag) {
        if (minLevel > 0 && level > minLevel) {
            return false;
        }
        if (!modules.isEmpty() && !modules.contains(SDKLog.normalizeModule(module))) {
            return false;
        }
        if (!files.isEmpty() && !files.contains(normalizeFile(file))) {
            return false;
        }
        return logicTagContains.isEmpty() || containsAny(logicTag, logicTagContains);
    }

    private static boolean containsAny(String value, Set<String> contains) {
        if (value == null) {
            return false;
        }
        // Locale.US keeps lowercasing the same as in the Builder, whatever the device locale is.
        String lowerCaseValue = value.toLowerCase(Locale.US);
        for (String contain : contains) {
            if (lowerCaseValue.contains(contain)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> immutableCopy(Set<String> source) {
        // All empty criteria share the one immutable empty set.
        if (source.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(source));
    }

    private static String normalizeFile(String file) {
        // The Builder and the match checks both use this, so stored and compared file names are
        // normalized alike.
        return SDKLog.stripFileExtension(file).toLowerCase(Locale.US);
    }

    public static final class Builder {
        private final Set<String> modules = new LinkedHashSet<>();
        private final Set<String> files = new LinkedHashSet<>();
        private final Set<String> logicTagContains = new LinkedHashSet<>();
        private int minLevel = 0;

        public Builder addModule(String module) {
            String value = SDKLog.normalizeModule(module);
            // Blank input is dropped, so it cannot switch on module filtering.
            if (value.length() > 0) {
                modules.add(value);
            }
            return this;
        }

        public Builder addFile(String file) {
            String value = normalizeFile(file);
            if (value.length() > 0) {
                files.add(value);
            }
            return this;
        }

        public Builder addLogicTagContains(String value) {
            if (value != null) {
                String normalized = value.trim().toLowerCase(Locale.US);
                if (normalized.length() > 0) {
                    logicTagContains.add(normalized);
                }
            }
            return this;
        }

        public Builder setMinLevel(int level) {
            // Clamps the level to the range from SDKLog.NONE to SDKLog.VERBOSE.
            this.minLevel = Math.max(SDKLog.NONE, Math.min(SDKLog.VERBOSE, level));
            return this;
        }

        public SDKLogFilter build() {
            return new SDKLogFilter(this);
        }
    }
}
