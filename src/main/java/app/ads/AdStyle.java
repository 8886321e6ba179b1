/*
 * Builds a native template style through a nested builder: the builder keeps the chosen background
 * drawable, and build passes it to the parent style. The constructor is private, so the builder is
 * the only way to get a style.
 */
package app.ads;

import android.graphics.drawable.ColorDrawable;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

/**
 * The look of a native-ad template (TemplateView.setStyles): its main background.
 */
public class AdStyle extends NativeTemplateStyle {

    private AdStyle(ColorDrawable mainBackgroundColor) {
        super(mainBackgroundColor);
    }

    public static class AdStyleBuilder {

        private ColorDrawable mainBackgroundColor;

        public AdStyleBuilder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            this.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        /**
         * Same as withMainBackgroundColor; whichever setter runs last wins.
         */
        public AdStyleBuilder withBackground(ColorDrawable background) {
            return withMainBackgroundColor(background);
        }

        public AdStyle build() {
            return new AdStyle(mainBackgroundColor);
        }
    }
}
