package app.ads;

import android.graphics.drawable.ColorDrawable;

/**
 * The look of a native-ad template (TemplateView.setStyles): its main background.
 */
public class AdStyle {

    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class AdStyleBuilder {

        private final AdStyle style = new AdStyle();

        public AdStyleBuilder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            style.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        public AdStyleBuilder withBackground(ColorDrawable background) {
            return withMainBackgroundColor(background);
        }

        public AdStyle build() {
            return style;
        }
    }
}
