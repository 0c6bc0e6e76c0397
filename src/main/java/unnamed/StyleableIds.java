/*
 * Attribute index constants for CircleImageView. Each index equals that attribute's position in
 * the array: border_width 0, border_color 1, border_overlay 2.
 */
package unnamed;

import in.opinionated.app.R;

public final class StyleableIds {

    public static final class CircleImageViewStyleable {
        public static final int CircleImageView_border_color = 1;
        public static final int CircleImageView_border_overlay = 2;
        public static final int CircleImageView_border_width = 0;
        public static final int[] CircleImageView = { R.attr.border_width, R.attr.border_color, R.attr.border_overlay };
    }
}
