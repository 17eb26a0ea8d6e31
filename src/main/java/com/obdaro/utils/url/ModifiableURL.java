/*
 * Splits an absolute URL into a base (scheme, host and path), a list of query parameters and a
 * fragment, lets callers fill placeholders and append parameters, then joins the pieces in
 * toString. Parameters keep their raw input text until changed, so untouched ones come out exactly
 * as they went in. Values are decoded only to search for a placeholder and are re-encoded when
 * replaced. Instances are mutable, and each modifying method returns the same object for chaining.
 */
package com.obdaro.utils.url;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A URL whose query parameters can be filled in and extended.
 * Templates such as {@code http://host/ad.php?cat=_CATEGORY_ID_&lat=_LATITUDE_} get their
 * placeholders replaced by {@link #replaceFirstMatchingValue(String, String)} and extra
 * parameters appended by {@link #addParam(String, String)}.
 * The parts that are not touched keep their original (encoded) form.
 */
public class ModifiableURL {
    public static final String TAG = ModifiableURL.class.getSimpleName();

    /**
     * Needs a scheme, "://" and a non-empty host free of '/', '?', '#' and whitespace; anything
     * may follow. It is matched after the query and fragment are removed.
     */
    private static final Pattern SCHEME_AND_HOST = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://[^/?#\\s]+.*$");
    private static final String UTF_8 = "UTF-8";

    /**
     * Not final, because a placeholder found in the path is replaced in place.
     */
    private String base;
    private final List<Param> params;
    private final String fragment;

    private ModifiableURL(String base, List<Param> params, String fragment) {
        this.base = base;
        this.params = params;
        this.fragment = fragment;
    }

    /**
     * @return the parsed url, or null if the string is not an absolute url
     */
    public static ModifiableURL parse(String url) {
        ModifiableURL result = null;
        if (!Strings.isNullOrEmpty(url)) {
            String working = url.trim();
            String fragment = null;
            final int hashIndex = working.indexOf('#');
            if (hashIndex >= 0) {
                fragment = working.substring(hashIndex + 1);
                working = working.substring(0, hashIndex);
            }
            String query = null;
            // Only the first '?' splits; any later '?' stays inside the query text.
            final int queryIndex = working.indexOf('?');
            if (queryIndex >= 0) {
                query = working.substring(queryIndex + 1);
                working = working.substring(0, queryIndex);
            }
            // A base that is not absolute, such as "/path" or "h/p", leaves the result null
            // instead of throwing.
            if (SCHEME_AND_HOST.matcher(working).matches()) {
                final List<Param> params = Lists.newArrayList();
                if (!Strings.isNullOrEmpty(query)) {
                    // Empty pairs from "a=1&&b=2" are skipped, so toString drops the doubled '&'.
                    for (String pair : query.split("&")) {
                        if (!pair.isEmpty()) {
                            params.add(Param.fromRaw(pair));
                        }
                    }
                }
                result = new ModifiableURL(working, params, fragment);
            }
        }
        return result;
    }

    public static Optional<ModifiableURL> tryParse(String url) {
        return Optional.fromNullable(parse(url));
    }

    /**
     * Replaces the placeholder in the first query parameter value that contains it. When no
     * parameter holds it, the first occurrence in the path is replaced instead.
     *
     * @return this url
     */
    public ModifiableURL replaceFirstMatchingValue(String placeholder, String value) {
        // An empty placeholder throws IllegalArgumentException, and a null value is treated as
        // empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(placeholder));
        final String replacement = Strings.nullToEmpty(value);
        boolean replaced = false;
        for (Param param : params) {
            final String decoded = param.getValue();
            // Only the first parameter holding the placeholder changes, but String.replace
            // replaces every occurrence inside it. For example, cat=_CATEGORY_ID_ with "a b"
            // becomes cat=a+b once setValue encodes it.
            if (decoded != null && decoded.contains(placeholder)) {
                param.setValue(decoded.replace(placeholder, replacement));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            // Searches the whole base, scheme and host included, and replaces only the first
            // occurrence. URLEncoder writes a space as '+' and a literal '+' as %2B, so swapping
            // '+' for %20 fixes only spaces: "a b" becomes "a%20b".
            final int index = base.indexOf(placeholder);
            if (index >= 0) {
                base = base.substring(0, index)
                        + encode(replacement).replace("+", "%20")
                        + base.substring(index + placeholder.length());
            }
        }
        return this;
    }

    /**
     * Appends a query parameter.
     *
     * @return this url
     */
    public ModifiableURL addParam(String name, String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        // The name must be non-empty, and both parts are encoded; a null value gives the bare name
        // with no '='.
        params.add(Param.create(name, value));
        return this;
    }

    @Override
    public String toString() {
        // Parts are joined as base, then '?' and the parameters, then '#' and the fragment; an
        // empty parameter list adds no '?'.
        final StringBuilder builder = new StringBuilder(base);
        if (!params.isEmpty()) {
            builder.append('?');
            // Joiner writes each Param through its toString, so unchanged parameters keep their
            // raw text.
            Joiner.on('&').appendTo(builder, params);
        }
        if (fragment != null) {
            builder.append('#').append(fragment);
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is rethrown
            // unchecked.
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed escapes such as "%zz" make URLDecoder throw IllegalArgumentException;
            // returning the raw text lets placeholder matching still work.
            return value;
        }
    }

    /**
     * One query parameter, kept in its raw form until its value is changed.
     */
    private static class Param {
        private final String rawName;
        private String rawValue;

        private Param(String rawName, String rawValue) {
            this.rawName = rawName;
            this.rawValue = rawValue;
        }

        static Param fromRaw(String pair) {
            // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". "flag" gives a
            // null value while "flag=" gives an empty one, and toString reproduces each form.
            final int equals = pair.indexOf('=');
            return equals < 0
                    ? new Param(pair, null)
                    : new Param(pair.substring(0, equals), pair.substring(equals + 1));
        }

        static Param create(String name, String value) {
            return new Param(encode(name), value == null ? null : encode(value));
        }

        String getValue() {
            // Decodes on every read and leaves rawValue untouched.
            return rawValue == null ? null : decode(rawValue);
        }

        void setValue(String value) {
            // After a change the stored form is fully encoded, so characters that were left bare
            // in the input may now come out escaped.
            rawValue = encode(value);
        }

        @Override
        public String toString() {
            return rawValue == null ? rawName : rawName + "=" + rawValue;
        }
    }
}
