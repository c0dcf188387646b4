package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;

/**
 * The version of a library, compared part by part on its dots ("1.10" is above "1.9"). A library
 * without a version holds the empty version, which is below every other.
 */
public class LibraryVersion implements Comparable<LibraryVersion> {

  private final String _version;

  public LibraryVersion() {
    this(null);
  }

  public LibraryVersion(String version) {
    // Null or blank becomes "", so an empty version has no parts and is below every other.
    _version = StringUtil.isNullOrEmpty(version, true) ? "" : version.trim();
  }

  public boolean isEmpty() {
    return _version.isEmpty();
  }

  @Override
  public int compareTo(LibraryVersion other) {
    String[] mine = _version.isEmpty() ? new String[0] : _version.split("\\.");
    String[] theirs = other._version.isEmpty() ? new String[0] : other._version.split("\\.");
    for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
      // A missing part is below any present one, so "1.2" is below "1.2.0".
      if (i >= mine.length) {
        return -1;
      }
      if (i >= theirs.length) {
        return 1;
      }
      int c = comparePart(mine[i], theirs[i]);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static int comparePart(String a, String b) {
    if (a.matches("\\d+") && b.matches("\\d+")) {
      // BigInteger keeps long numeric parts from overflowing.
      return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
    }
    // Parts that are not all digits compare as text, so "1.a" is above "1.9".
    return a.compareTo(b);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LibraryVersion && compareTo((LibraryVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    // Leading zeros of numeric parts are dropped so versions equal by compareTo hash alike:
    // "01.002" hashes as "1.2".
    return _version.replaceAll("(^|\\.)0+(\\d)", "$1$2").hashCode();
  }

  @Override
  public String toString() {
    return _version;
  }
}
