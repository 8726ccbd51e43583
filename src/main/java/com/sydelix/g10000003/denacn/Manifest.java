/*
 * Holds the permission name string this package declares for C2D messages.
 */
package com.sydelix.g10000003.denacn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.sydelix.g10000003.denacn.permission.C2D_MESSAGE";
  }
}
