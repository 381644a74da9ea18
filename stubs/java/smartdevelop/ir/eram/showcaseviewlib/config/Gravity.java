// Stand-in for the GuideView showcase library's config.Gravity (mreram/ShowCaseView): small working
// stand-in.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    /** the message goes below the target, or above it when the target is in the lower half */
    auto,
    /** the message goes in the middle of the screen */
    center
}
