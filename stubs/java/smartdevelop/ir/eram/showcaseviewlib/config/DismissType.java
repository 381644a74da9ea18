// Stand-in for the GuideView showcase library's config.DismissType (mreram/ShowCaseView): small
// working stand-in.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    /** a tap outside the message */
    outside,
    /** any tap */
    anywhere,
    /** a tap on the target view */
    targetView
}
