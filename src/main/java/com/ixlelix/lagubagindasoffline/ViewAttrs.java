package com.ixlelix.lagubagindasoffline;

/**
 * The styleable attribute sets of the app's custom views.
 */
final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    static final class StyleableAttrs
    {
        /**
         * adjust (0), heightRatio (1), referenceView (2), widthRatio (3), as res/values/attrs.xml
         * declares them.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs()
        {
        }
    }
}
