/*
 * Declares the app's custom push-message permission name as a constant string.
 */
package com.calravia.smp;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.calravia.smp.permission.JPUSH_MESSAGE";
  }
}
