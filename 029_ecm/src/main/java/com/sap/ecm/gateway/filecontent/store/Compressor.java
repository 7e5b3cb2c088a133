package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.filecontent.RewindableInputStream;

import java.util.Locale;

/**
 * Decides from the declared mime type alone whether content is worth compressing; formats that are
 * already compressed are excluded.
 */
public class Compressor {

  public boolean toBeCompressed(RewindableInputStream content) {
    return isCompressible(content.getMimeType());
  }

  /**
   * Returns whether content having the provided <code>type</code>
   * should be compressed by this implementation
   * @param type the mime type of the content
   * @return <code>true</code> when content having the provided
   * <code>type</code> should be compressed by this implementation
   */
  public boolean isCompressible(String type) {
    // A missing type means no compression rather than a guess.
    if (type == null) {
      return false;
    }
    // Parameters, case and surrounding whitespace are dropped, so "Application/ZIP; charset=x"
    // matches "application/zip".
    final String strictType = normalize(type);
    return !(isArchive(strictType)
          || isCompressedMedia(strictType)
          || isCompressedModel(strictType)
          || isZip(strictType)
          || strictType.equals("application/x-gzip"));
  }

  /**
   * Normalizes mime type
   * @param type a mime type
   * @return a normalized mime type
   */
  private String normalize(String type) {
    // remove parameters
    int mark = type.indexOf(';');
    // Only the part before the first ';' is kept; a type with no ';' is used as given.
    String strictType = (mark == -1 ? type : type.substring(0,mark));
    // remove whitespace and force lowercase
    strictType = strictType.toLowerCase(Locale.ENGLISH).trim();
    return strictType;
  }
  
  private boolean isArchive(String strictType) {
    return (strictType.equals("application/x-stuffit")
        || strictType.equals("application/x-rar-compressed")
        || strictType.equals("application/x-deb"));
  }

  private boolean isCompressedMedia(String strictType) {
    return isCompressedImage(strictType)
        || isCompressedAudio(strictType)
        || isCompressedVideo(strictType)
        || isMediaContainer(strictType);
  }

  private boolean isCompressedImage(String strictType) {
    // Every image type except the two listed counts as compressed.
    return (strictType.startsWith("image/")
        // SVG is XML text and therefore not compressed
        && !strictType.equals("image/svg+xml")
        // GIMP images are not treated as compressed either
        && !strictType.equals("image/x-xcf"));
  }

  private boolean isCompressedAudio(String strictType) {
    // Prefix "audio/l" also excludes any other type starting with that letter, not only L16 and
    // L20.
    return (strictType.startsWith("audio/")
        && !strictType.startsWith("audio/l") // linear L16, L20
        && !strictType.equals("audio/vnd.wave")); // coded in LPCM
  }

  private boolean isCompressedVideo(String strictType) {
    // all video types are treated as already compressed
    return strictType.startsWith("video/");
  }

  private boolean isMediaContainer(String strictType) {
    return (strictType.equals("application/ogg")
        || strictType.equals("application/x-shockwave-flash"));
  }

  private boolean isCompressedModel(String strictType) {
    return strictType.equals("model/x3d+binary");
  }

  /**
   * Matched by prefix, so every OpenDocument and Office Open XML subtype is treated as a ZIP and
   * left uncompressed.
   */
  private boolean isZip(String strictType) {
    // ZIP files and document formats that are stored as ZIP containers
    return (strictType.equals("application/zip") || strictType.startsWith("application/vnd.oasis.opendocument.")
        || strictType.startsWith("application/vnd.openxmlformats-officedocument."));
  }

}
