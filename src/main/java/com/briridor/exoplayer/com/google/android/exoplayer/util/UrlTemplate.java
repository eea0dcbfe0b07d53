package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A DASH SegmentTemplate url template. Identifiers $RepresentationID$, $Number$, $Bandwidth$ and
 * $Time$ are replaced when a url is built, and $$ stands for a single $. Number, Bandwidth and
 * Time may carry a width format, e.g. $Number%05d$ gives 00042 for segment 42. Any other text
 * between dollar signs is kept as written.
 */
public final class UrlTemplate {

  private static final String REPRESENTATION = "RepresentationID";
  private static final String NUMBER = "Number";
  private static final String BANDWIDTH = "Bandwidth";
  private static final String TIME = "Time";
  private static final String DEFAULT_FORMAT = "%01d";

  /**
   * Literal text and identifiers alternate: urlPieces has one more entry than identifiers.
   */
  private final List<String> urlPieces;
  private final List<String> identifiers;
  private final List<String> formats;

  private UrlTemplate(List<String> urlPieces, List<String> identifiers, List<String> formats) {
    this.urlPieces = urlPieces;
    this.identifiers = identifiers;
    this.formats = formats;
  }

  /**
   * Compile a template.
   *
   * @param template The template, e.g. "seg-$RepresentationID$-$Number%05d$.m4s".
   * @return The compiled template.
   */
  public static UrlTemplate compile(String template) {
    List<String> urlPieces = new ArrayList<String>();
    List<String> identifiers = new ArrayList<String>();
    List<String> formats = new ArrayList<String>();
    StringBuilder literal = new StringBuilder();
    int position = 0;
    while (position < template.length()) {
      int dollar = template.indexOf('$', position);
      int closingDollar = dollar == -1 ? -1 : template.indexOf('$', dollar + 1);
      if (closingDollar == -1) {
        literal.append(template, position, template.length());
        break;
      }
      literal.append(template, position, dollar);
      String identifier = template.substring(dollar + 1, closingDollar);
      position = closingDollar + 1;
      if (identifier.length() == 0) {
        literal.append('$');
        continue;
      }
      String format = DEFAULT_FORMAT;
      int formatStart = identifier.indexOf("%0");
      if (formatStart != -1) {
        format = identifier.substring(formatStart);
        if (!format.endsWith("d")) {
          format += "d";
        }
        identifier = identifier.substring(0, formatStart);
      }
      if (identifier.equals(REPRESENTATION) || identifier.equals(NUMBER)
          || identifier.equals(BANDWIDTH) || identifier.equals(TIME)) {
        urlPieces.add(literal.toString());
        literal.setLength(0);
        identifiers.add(identifier);
        formats.add(format);
      } else {
        literal.append(template, dollar, closingDollar + 1);
      }
    }
    urlPieces.add(literal.toString());
    return new UrlTemplate(urlPieces, identifiers, formats);
  }

  /**
   * Build a url from the template.
   *
   * @param representationId The representation identifier.
   * @param segmentNumber The segment number.
   * @param bandwidth The bandwidth.
   * @param time The start time of the segment, in the timescale of the template.
   * @return The url.
   */
  public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
    StringBuilder url = new StringBuilder();
    for (int i = 0; i < identifiers.size(); i++) {
      url.append(urlPieces.get(i));
      String identifier = identifiers.get(i);
      if (identifier.equals(REPRESENTATION)) {
        url.append(representationId);
      } else if (identifier.equals(NUMBER)) {
        url.append(String.format(Locale.US, formats.get(i), segmentNumber));
      } else if (identifier.equals(BANDWIDTH)) {
        url.append(String.format(Locale.US, formats.get(i), bandwidth));
      } else {
        url.append(String.format(Locale.US, formats.get(i), time));
      }
    }
    url.append(urlPieces.get(identifiers.size()));
    return url.toString();
  }

}
