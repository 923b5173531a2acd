/*
 * Immutable holder of four integer insets (left, top, right, bottom), compared field by field.
 */
package app.discovery;

public final class ContentPadding {
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public ContentPadding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentPadding)) {
            return false;
        }
        ContentPadding contentPadding = (ContentPadding) obj;
        return this.left == contentPadding.left && this.top == contentPadding.top && this.right == contentPadding.right && this.bottom == contentPadding.bottom;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode(x) is x itself. For left=1, top=2, right=3, bottom=4 the result is
        // ((1*31+2)*31+3)*31+4 = 31810.
        return Integer.hashCode(this.bottom) + ((Integer.hashCode(this.right) + ((Integer.hashCode(this.top) + (Integer.hashCode(this.left) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Prints all four values in constructor order.
        return "ContentPadding(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
