/*
 * Parses one spec file into HeaderLines keyed by keyword and resolves each line's value against a
 * MetaDataSet. Blank and # lines are skipped; every other trimmed line must match KEYWORD TYPE
 * REQUIRED SOURCE [FORMAT] in full. A quoted SOURCE is a constant; an unquoted one is a metadata
 * name whose ${name:default} parts are filled from system properties once, at load, while its
 * ${key} parts are filled from metadata on every getValue call.
 */
package org.galvirio.ccs.utilities.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The headers of one spec file, one a line: {@code KEYWORD TYPE REQUIRED SOURCE [FORMAT]}, where SOURCE
 * is a constant in double quotes or a metadata name.
 */
public class HeaderSpecification {

    public enum DataType { String, Integer, Float }

    /**
     * REQUIRED must be exactly true or false, a quoted source may hold spaces but no quote, and
     * group 5 is null when FORMAT is absent; OBJECT String true "dark frame" gives source "\"dark
     * frame\"" and no format.
     */
    private static final Pattern LINE =
            Pattern.compile("(\\S+)\\s+(\\S+)\\s+(true|false)\\s+(\"[^\"]*\"|\\S+)(?:\\s+(\\S+))?");
    /** An innermost ${name} or ${name:default}. */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^${}:]+)(?::([^${}]*))?\\}");
    /** An innermost ${key}. */
    private static final Pattern KEY = Pattern.compile("\\$\\{([^${}]+)\\}");

    /**
     * Keeps spec-file order; a repeated keyword replaces the earlier line but keeps its first
     * position.
     */
    private final Map<String, HeaderLine> headers = new LinkedHashMap<>();

    HeaderSpecification(String name, BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher m = LINE.matcher(line);
            // A non-matching line and an unknown or miscased TYPE, which makes valueOf throw, are
            // both rethrown with the spec name and the line.
            try {
                if (!m.matches()) {
                    throw new IllegalArgumentException("Expected KEYWORD TYPE REQUIRED SOURCE [FORMAT]");
                }
                headers.put(m.group(1), new HeaderLine(m.group(1), DataType.valueOf(m.group(2)),
                        Boolean.parseBoolean(m.group(3)), m.group(4), m.group(5)));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Spec " + name + " has a bad line: " + line, e);
            }
        }
    }

    public HeaderLine getHeader(String keyword) {
        return headers.get(keyword);
    }

    public Collection<HeaderLine> getHeaders() {
        return headers.values();
    }

    public Collection<HeaderLine> getRequiredHeaders() {
        // Builds a new list on each call, in spec-file order.
        return headers.values().stream().filter(h -> h.required).collect(Collectors.toList());
    }

    /** One header: where its value comes from and how it is typed. */
    public static class HeaderLine {

        private final String keyword;
        private final DataType dataType;
        private final boolean required;
        /**
         * True when SOURCE is unquoted, i.e. a metadata name rather than a constant.
         */
        private final boolean expression;
        /** The constant's text, or the metadata name with its properties replaced. */
        private final String source;
        private final String format;

        HeaderLine(String keyword, DataType dataType, boolean required, String source, String format) {
            this.keyword = keyword;
            this.dataType = dataType;
            this.required = required;
            this.expression = !source.startsWith("\"");
            // LINE only accepts a quoted source that ends in a quote, so substring strips exactly
            // the two quotes.
            this.source = expression ? replaceProperties(source) : source.substring(1, source.length() - 1);
            this.format = format;
        }

        /** Replaces each ${name} and ${name:default} by the system property name, else by its default. */
        private static String replaceProperties(String metaName) {
            // Names and defaults exclude $ { and }, so only innermost forms match, in one pass;
            // with no property cam, "${cam:R22}_Time" becomes "R22_Time" while "${cam}_Time" stays
            // as written.
            Matcher m = PROPERTY.matcher(metaName);
            StringBuilder result = new StringBuilder();
            while (m.find()) {
                String value = System.getProperty(m.group(1), m.group(2));
                // quoteReplacement keeps $ or \ in a property value literal instead of being read
                // as group references.
                m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            return m.appendTail(result).toString();
        }

        public String getKeyword() {
            return keyword;
        }

        public DataType getDataType() {
            return dataType;
        }

        /** The metadata name, or null for a constant. */
        public String getMetaName() {
            return expression ? source : null;
        }

        public boolean isExpression() {
            return expression;
        }

        String getFormat() {
            return format;
        }

        /**
         * The constant, or the metadata value at the meta name once each ${key} in it, innermost first,
         * is replaced by the value of key; typed as the line's DataType. A missing value gives
         * "Undefined" on a String line and null on the others.
         */
        public Object getValue(MetaDataSet mds) {
            Object value = source;
            if (expression) {
                StringBuilder key = new StringBuilder(source);
                // The matcher is rebuilt after each change because key has changed; with metadata
                // b=1, "${a${b}}" first becomes "${a1}" and then the value of a1.
                for (Matcher m = KEY.matcher(key); m.find(); m = KEY.matcher(key)) {
                    Object part = mds.getValue(m.group(1));
                    // Any missing part ends the lookup with the missing-value result.
                    if (part == null) {
                        return missing();
                    }
                    key.replace(m.start(), m.end(), part.toString());
                }
                value = mds.getValue(key.toString());
            }
            if (value == null) {
                return missing();
            }
            switch (dataType) {
                case Integer:
                    // Numbers convert directly, so 2.9 truncates to 2; other values are parsed
                    // from their text, so "2.5" here throws NumberFormatException.
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
                case Float:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
                default:
                    // String lines take toString of whatever value is held.
                    return value.toString();
            }
        }

        private Object missing() {
            return dataType == DataType.String ? "Undefined" : null;
        }
    }
}
