/*
 * Holds three integers and a set of hosts as an immutable value object with field-by-field
 * equality, a hash code and a readable string form.
 */
package app.discovery;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class LocalSubnet {

  public final int first;


  public final int second;


  public final int third;


  public final Set ownHosts;

  public LocalSubnet(

      final int first,

      final int second,

      final int third,
      final Set ownHosts) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.ownHosts = ownHosts;
  }

  /**
   * Two instances are equal only when all three integers match and the host sets are equal under
   * Intrinsics.areEqual, which also accepts null on either side.
   */
  @Override public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LocalSubnet)) {
      return false;
    }
    final var that = (LocalSubnet) obj;
    if (this.first != that.first) {
      return false;
    }
    if (this.second != that.second) {
      return false;
    }
    if (this.third != that.third) {
      return false;
    }
    if (!Intrinsics.areEqual(this.ownHosts, that.ownHosts)) {
      return false;
    }
    return true;
  }

  /**
   * Folds the fields in declaration order with the usual 31 multiplier. ownHosts must be non-null
   * here, because its hashCode is called directly.
   */
  @Override public final int hashCode() {
    var result = Integer.hashCode(this.first);
    result = 31 * result + Integer.hashCode(this.second);
    result = 31 * result + Integer.hashCode(this.third);
    result = 31 * result + this.ownHosts.hashCode();
    return result;
  }

  @Override public final String toString() {
    final var sb = new StringBuilder("LocalSubnet(");
    sb.append("first=").append(this.first);
    sb.append(", second=").append(this.second);
    sb.append(", third=").append(this.third);
    sb.append(", ownHosts=").append(this.ownHosts);
    sb.append(')');
    return sb.toString();
  }
}
