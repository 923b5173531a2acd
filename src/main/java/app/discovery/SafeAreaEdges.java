/*
 * Holds four inset sizes, one per screen edge, as an immutable value with field-wise equality, a
 * hash code and a readable string.
 */
package app.discovery;

public final class SafeAreaEdges {

  public final int left;


  public final int top;


  public final int right;


  public final int bottom;

  public SafeAreaEdges(

      final int left,

      final int top,

      final int right,
      final int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * Equality needs the other object to be a SafeAreaEdges and then compares left, top, right and
   * bottom in that order.
   */
  @Override public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SafeAreaEdges)) {
      return false;
    }
    final var that = (SafeAreaEdges) obj;
    if (this.left != that.left) {
      return false;
    }
    if (this.top != that.top) {
      return false;
    }
    if (this.right != that.right) {
      return false;
    }
    if (this.bottom != that.bottom) {
      return false;
    }
    return true;
  }

  /**
   * Folds the four edges with a 31 multiplier. For example, edges 1, 2, 3, 4 give
   * ((1*31+2)*31+3)*31+4 = 31810.
   */
  @Override public final int hashCode() {
    var result = Integer.hashCode(this.left);
    result = 31 * result + Integer.hashCode(this.top);
    result = 31 * result + Integer.hashCode(this.right);
    result = 31 * result + Integer.hashCode(this.bottom);
    return result;
  }

  @Override public final String toString() {
    final var sb = new StringBuilder("SafeAreaEdges(");
    sb.append("left=").append(this.left);
    sb.append(", top=").append(this.top);
    sb.append(", right=").append(this.right);
    sb.append(", bottom=").append(this.bottom);
    sb.append(')');
    return sb.toString();
  }
}
