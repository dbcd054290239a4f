/*
 * Builds one menu row styled by item type: label and title text sizes and colors, margins, a fixed
 * height from menu_item_height, and a background drawable. MENU_ITEM_WITH_BLUE_BORDER uses
 * menu_item_selector as it is. Every other type uses menu_item_background with its shapeColor
 * layer tinted. setTextCentreAlignment can later switch the label to centered, full-width text.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuItem extends MyMenuItemBase {
    /**
     * Item type codes read by this constructor and by MyMenu.
     */
    public static int MENU_ITEM_TRANSPARENT = 2;
    public static int MENU_ITEM_WITHOUT_BORDER = 0;
    public static int MENU_ITEM_WITH_BLUE_BORDER = 1;
    private int customColor = -1;

    public MyMenuItem(Context context, int itemType, int color) {
        super(context);
        super.getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The label is white only for MENU_ITEM_WITHOUT_BORDER; every other type uses item_title.
        super.getTvLabel().setTextColor(ContextCompat.getColor(context, itemType == MENU_ITEM_WITHOUT_BORDER ? R.color.white : R.color.item_title));
        super.getTvTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        super.getTvTitle().setTextColor(ContextCompat.getColor(context, R.color.item_subject));

        int itemHeight = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_height);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1.0f
        );
        layoutParams.leftMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
        layoutParams.rightMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
        layoutParams.topMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
        layoutParams.bottomMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);

        // The height is set on the params and as the minimum height, so the row stays
        // menu_item_height tall despite WRAP_CONTENT.
        super.setLayoutParams(layoutParams);
        super.getLayoutParams().height = itemHeight;
        super.setMinimumHeight(itemHeight);

        int topBottom = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding_);

        super.setPadding(0, topBottom, 0, topBottom);

        // One params object is shared by label and title, so both get the same menu_item_padding
        // side margins.
        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1.0f
        );
        tableRowLayoutParams.leftMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
        tableRowLayoutParams.rightMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
        super.getTvLabel().setLayoutParams(tableRowLayoutParams);
        super.getTvLabel().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        super.getTvTitle().setLayoutParams(tableRowLayoutParams);
        super.getTvTitle().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        Drawable background = ContextCompat.getDrawable(context, itemType == MENU_ITEM_WITH_BLUE_BORDER ? R.drawable.menu_item_selector : R.drawable.menu_item_background);

        if (itemType != MENU_ITEM_WITH_BLUE_BORDER) {
            // A color of -1 falls back to notification_call_act; color is a color resource ID
            // resolved through ContextCompat.getColor.
            if(color == -1) color = R.color.notification_call_act;
            if (color != -1) {
                // Assumes a non-null background is a LayerDrawable; only its shapeColor layer is
                // tinted, and a missing layer leaves the background untinted.
                GradientDrawable gradientDrawable = background != null ? (GradientDrawable) ((LayerDrawable) background.mutate()).findDrawableByLayerId(R.id.shapeColor) : null;

                if (gradientDrawable != null) {
                    gradientDrawable.setColor(ContextCompat.getColor(context, color));
                }
            }
        }

        super.setBackground(background);

        super.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when true; false leaves the start-aligned layout set by the constructor.
     */
    public void setTextCentreAlignment(boolean isTextCentreAlignment){
        if(isTextCentreAlignment) {
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f
            );
            super.getTvLabel().setLayoutParams(tableRowLayoutParams);
            super.getTvLabel().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            super.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Defaults to a borderless item with the fallback color.
     */
    public MyMenuItem(Context context) {
        this(context, MENU_ITEM_WITHOUT_BORDER, -1);
    }
}
