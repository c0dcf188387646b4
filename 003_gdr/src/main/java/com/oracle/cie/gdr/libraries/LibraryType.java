package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * The kinds of library, as named in the type attribute of a library definition. A jar library
 * holds the contents of its exploded entries; a manifest library only references its entries in
 * the Class-Path of its manifest; a library of type none is never built on its own.
 */
public enum LibraryType {

  /**
   * Type none shares the jar handler.
   */
  none(JarLibraryHandler.class.getName()),
  jar(JarLibraryHandler.class.getName()),
  manifest(ManifestLibraryHandler.class.getName());

  /**
   * Held as a class name, so each getHandler call makes a new instance by reflection.
   */
  private final String _handlerClass;

  LibraryType(String handlerClass) {
    _handlerClass = handlerClass;
  }

  /**
   * The type of that name; a missing name is a jar library.
   */
  public static LibraryType getLibraryType(String type) {
    if (StringUtil.isNullOrEmpty(type, true)) {
      return jar;
    }
    // The name is trimmed but its case must match: "JAR" throws IllegalArgumentException.
    return valueOf(type.trim());
  }

  public boolean isNone() {
    return this == none;
  }

  public boolean isManifest() {
    return this == manifest;
  }

  /**
   * A new handler of this type (handlers keep the home and mode of one operation).
   */
  public LibraryHandler getHandler() throws ClassNotFoundException, NoSuchMethodException,
      InvocationTargetException, IllegalAccessException, InstantiationException {
    return (LibraryHandler) Class.forName(_handlerClass).getDeclaredConstructor().newInstance();
  }
}
