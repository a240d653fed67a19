/*
 * Exposes one custom permission name as a string constant, nested in a permission class.
 */
package com.talnelin.camel;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.talnelin.camel.permission.JPUSH_MESSAGE";
  }
}
