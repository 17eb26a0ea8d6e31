/*
 * Wraps a signal string as an Android Uri and, when its scheme is mln, exposes its path as an
 * action and its query as decoded name/value pairs. create is the lenient entry point, falling
 * back to a shared unknown instance on bad input; the scheme check is computed once and cached,
 * and parameters are re-parsed from the query on each getParameters call.
 */
package com.obdaro.android.mln.web.signals;

import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Processes supplied signals for native applications to process
 */
public class PreSignal {

  //region Constants

  public static final String MLN_SCHEME = "mln";
  public static PreSignal UNKNOWN_PRESIGNAL = new UnknownPreSignal();

  //endregion

  //region Member vars

  private boolean checkedUri   = false;
  private boolean isMLNSignal  = false;
  private Uri     uri;
  private Map<String, String> params;

  //endregion Member vars

  //region Builder

  public static PreSignal create(String urlOrTag) {
    // Any string that java.net.URI rejects leaves this shared fallback, whose isMLNSignal is
    // false.
    PreSignal result = UNKNOWN_PRESIGNAL;
    try {
      URI uri = URI.create(urlOrTag);
      result = new PreSignal(uri);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * @param url the signal URI
   */
  public PreSignal(URI url) {
    Preconditions.checkNotNull(url);
    uri = Uri.parse(url.toString());
    params = ImmutableMap.of();
  }
  //endregion

  //region Getters / Setters

  public Optional<Uri> getUri() {
    return Optional.fromNullable(uri);
  }

  public Optional<String> getAction() {
    return isMLNSignal() ? Optional.of(uri.getPath()) : Optional.<String>absent();
  }

  public Map<String, String> getParameters() {
    if(isMLNSignal()) {
      // Non-mln signals skip parsing and return the empty map set in the constructor.
      parseParams(uri.getQuery());
    }
    return params;
  }

  //endregion

  public boolean isMLNSignal(){
    if (!checkedUri){
      isMLNSignal = MLN_SCHEME.equals(uri.getScheme()); // mln://ad://12221
      checkedUri = true;
    }
    return isMLNSignal;
  }

  private void parseParams(String query){
    final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    if(!Strings.isNullOrEmpty(query)) {
      // Pairs may be split by & or ;, and StringTokenizer drops empty tokens, so a=1&&b;c=x%20y
      // gives a=1, b=empty string, c=x y.
      final StringTokenizer st = new StringTokenizer(query.toString(), "&;");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        final int sep = token.indexOf('=');
        try {
          String name = sep == -1 ? token : token.substring(0, sep);
          String value = sep == -1 ? null : token.substring(sep + 1);
          name = URLDecoder.decode(name, "UTF-8");
          value = value != null ? URLDecoder.decode(value, "UTF-8") : "";
          // A name repeated in the query makes build below throw IllegalArgumentException, as
          // Guava's ImmutableMap rejects duplicate keys.
          builder.put(name, value);
        } catch (UnsupportedEncodingException ex){
          throw new RuntimeException(ex);
        }
      }
    }

    params = builder.build();
  }

  public static class UnknownPreSignal extends PreSignal {
    public UnknownPreSignal() {
      super(URI.create("mln://local/unknown"));
    }
    @Override
    public boolean isMLNSignal() {
      return false;
    }
  }
}
