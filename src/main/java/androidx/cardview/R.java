package androidx.cardview;

public final class R {

  private R() {}

  public static final class attr {
    /**
     * Background color for CardView.
     *
     * <p>May be a color value, in the form of <code>"#<i>rgb</i>"</code>, <code>"#<i>argb</i>"
     * </code>, <code>"#<i>rrggbb</i>"</code>, or <code>"#<i>aarrggbb</i>"</code>.
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int cardBackgroundColor = 0x7f040078;
    /**
     * Corner radius for CardView.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     */
    public static final int cardCornerRadius = 0x7f040079;
    /**
     * Default CardView elevation.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int cardElevation = 0x7f04007a;
    /**
     * Maximum CardView elevation.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int cardMaxElevation = 0x7f04007b;
    /**
     * Add padding to CardView on v20 and before to prevent intersections between the Card content
     * and rounded corners.
     *
     * <p>Must be a boolean value, either &quot;<code>true</code>&quot; or &quot;<code>false
     * </code>&quot;.
     */
    public static final int cardPreventCornerOverlap = 0x7f04007c;
    /**
     * Add padding in API v21+ as well to have the same measurements with previous versions.
     *
     * <p>Must be a boolean value, either &quot;<code>true</code>&quot; or &quot;<code>false
     * </code>&quot;.
     */
    public static final int cardUseCompatPadding = 0x7f04007d;
    public static final int cardViewStyle = 0x7f04007e;
    /**
     * Inner padding between the edges of the Card and children of the CardView.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int contentPadding = 0x7f0400c2;
    /**
     * Bottom padding between the edges of the Card and children of CardView.
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int contentPaddingBottom = 0x7f0400c3;
    /**
     * Left padding between the edges of the Card and children of CardView.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int contentPaddingLeft = 0x7f0400c4;
    /**
     * Right padding between the edges of the Card and children of CardView.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int contentPaddingRight = 0x7f0400c5;
    /**
     * Top padding between the edges of the Card and children of CardView.
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * &quot;<code>14.5sp</code>&quot;. Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimetres).
     *
     * <p>May be a reference to another resource, in the form <code>"@[<i>package</i>:]<i>type</i>:
     * <i>name</i>"</code> or <code>"@[<i>package</i>:]<i>type</i>/<i>name</i>"</code> or a theme
     * attribute in the form <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code> or <code>
     * "?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
     */
    public static final int contentPaddingTop = 0x7f0400c6;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060054;
    public static final int cardview_light_background = 0x7f060055;
    public static final int cardview_shadow_end_color = 0x7f060056;
    public static final int cardview_shadow_start_color = 0x7f060057;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f07007a;
    public static final int cardview_default_elevation = 0x7f07007b;
    public static final int cardview_default_radius = 0x7f07007c;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f100015;
    public static final int CardView = 0x7f1000d4;
    public static final int CardView_Dark = 0x7f1000d5;
    public static final int CardView_Light = 0x7f1000d6;

    private style() {}
  }

  public static final class styleable {
    public static final int CardView_android_minHeight = 0x00000001;
    public static final int CardView_android_minWidth = 0x00000000;
    public static final int CardView_cardBackgroundColor = 0x00000002;
    public static final int CardView_cardCornerRadius = 0x00000003;
    public static final int CardView_cardElevation = 0x00000004;
    public static final int CardView_cardMaxElevation = 0x00000005;
    public static final int CardView_cardPreventCornerOverlap = 0x00000006;
    public static final int CardView_cardUseCompatPadding = 0x00000007;
    public static final int CardView_contentPadding = 0x00000008;
    public static final int CardView_contentPaddingBottom = 0x00000009;
    public static final int CardView_contentPaddingLeft = 0x0000000a;
    public static final int CardView_contentPaddingRight = 0x0000000b;
    public static final int CardView_contentPaddingTop = 0x0000000c;

    /**
     * Attributes that can be used with a CardView.
     *
     * <p>Includes the following attributes:
     *
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CardView_android_minWidth android_minWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_android_minHeight android_minHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_cardBackgroundColor cardBackgroundColor}</code></td><td>Background color for CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardCornerRadius cardCornerRadius}</code></td><td>Corner radius for CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardElevation cardElevation}</code></td><td>Default CardView elevation.</td></tr>
     * <tr><td><code>{@link #CardView_cardMaxElevation cardMaxElevation}</code></td><td>Maximum CardView elevation.</td></tr>
     * <tr><td><code>{@link #CardView_cardPreventCornerOverlap cardPreventCornerOverlap}</code></td><td>Add padding to CardView on v20 and before to prevent intersections between the Card content and rounded corners.</td></tr>
     * <tr><td><code>{@link #CardView_cardUseCompatPadding cardUseCompatPadding}</code></td><td>Add padding in API v21+ as well to have the same measurements with previous versions.</td></tr>
     * <tr><td><code>{@link #CardView_contentPadding contentPadding}</code></td><td>Inner padding between the edges of the Card and children of the CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingBottom contentPaddingBottom}</code></td><td>Bottom padding between the edges of the Card and children of CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingLeft contentPaddingLeft}</code></td><td>Left padding between the edges of the Card and children of CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingRight contentPaddingRight}</code></td><td>Right padding between the edges of the Card and children of CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingTop contentPaddingTop}</code></td><td>Top padding between the edges of the Card and children of CardView.</td></tr>
     * </table>
     *
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f040078, 0x7f040079, 0x7f04007a,
      0x7f04007b, 0x7f04007c, 0x7f04007d, 0x7f0400c2, 0x7f0400c3,
      0x7f0400c4, 0x7f0400c5, 0x7f0400c6
    };

    private styleable() {}
  }
}
