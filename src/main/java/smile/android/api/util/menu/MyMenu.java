/*
 * Builds and shows a popup menu. Chained setters collect labels, options and a click listener.
 * build turns them into a MyMenuView inside an AlertDialog, and show displays it. build must run
 * before show, dismiss or close: show and dismiss do nothing without it, and close requires it.
 * The menu passes itself to MyMenuView.build as an IClose.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.client.Foreground;

public class MyMenu implements IClose {
    private final List<MenuItemValue> itemLabels = new ArrayList<>();
    private final Context context;
    /**
     * Always false; passed to the MyMenuView constructor.
     */
    private final boolean withTransparentItems = false;
    private boolean withBottom = false;
    private boolean withMargin = true;
    private boolean isTextCentreAlignment = false;
    private int itemType = MyMenuItem.MENU_ITEM_WITHOUT_BORDER;
    private String extraLabel;
    private View extraLabelView;
    private MenuItemValue menuTitleLabel;
    private View.OnClickListener onItemClickListener;
    private AlertDialog alertDialog;

    private MyMenu(Context context) {
        // A currently resumed activity takes precedence over the given context, so the dialog uses
        // an activity context when one exists.
        this.context = Foreground.currentResumedActivity != null ? Foreground.currentResumedActivity : context;
    }

    public static MyMenu getInstance(Context context) {
        return new MyMenu(context);
    }

    public MyMenu setItemType(int itemType) {
        this.itemType = itemType;
        return this;
    }

    public MyMenu addExtraLabel(View view) {
        this.extraLabelView = view;
        return this;
    }

    public MyMenu addExtraLabel(String label) {
        this.extraLabel = label;
        return this;
    }

    public MyMenu withBottom(boolean b) {
        this.withBottom = b;
        return this;
    }

    public MyMenu withMargin(boolean b) {
        this.withMargin = b;
        return this;
    }

    /**
     * Appends to labels already set rather than replacing them.
     */
    public MyMenu setItemTitles(List<MenuItemValue> itemLabels) {
        this.itemLabels.addAll(itemLabels);
        return this;
    }

    public MyMenu setMenuTitleLabel(MenuItemValue label) {
        this.menuTitleLabel = label;
        return this;
    }

    public MyMenu setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public MyMenu setTextCentreAlignment(boolean isTextCentreAlignment) {
        this.isTextCentreAlignment = isTextCentreAlignment;
        return this;
    }

    public MyMenu build() {
        return build(false);
    }

    /**
     * With addDialogVIew true, extraLabelView goes to view.build instead of addExtraLabel; a
     * string extra label is added either way.
     */
    public MyMenu build(boolean addDialogVIew) {
        MyMenuView view = new MyMenuView(context, withTransparentItems).setItemLabels(itemLabels)
                .setTextCentreAlignment(isTextCentreAlignment)
                .withBottom(withBottom)
                .withMargin(withMargin)
                .setItemType(itemType)
                .setOnItemClickListener(onItemClickListener);
        if (extraLabel != null) {
            view.addExtraLabel(extraLabel);
        }
        if (extraLabelView != null && !addDialogVIew) {
            view.addExtraLabel(extraLabelView);
        }
        if (addDialogVIew) {
            view.build(this, extraLabelView);
        } else {
            view.build(this);
        }
        // Inserted at index 0 after build, so the title sits above the items.
        if (menuTitleLabel != null) {
            MyMenuTitle menuTitle = new MyMenuTitle(context);
            menuTitle.setItemValue(menuTitleLabel);
            view.addView(menuTitle, 0);
        }

        // Each build creates a new dialog and replaces the previous reference.
        alertDialog = new AlertDialog.Builder(context, R.style.APIAppCompatAlertDialogStyle).setView(view).create();

        alertDialog.setCanceledOnTouchOutside(true);

        return this;
    }

    public MyMenu show() {
        if (alertDialog != null) {
            alertDialog.show();

            // Copies the current window attributes so only width and height change, sizing the
            // window to its content.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            alertDialog.getWindow().setAttributes(layoutParams);
        }

        return this;
    }

    public void dismiss() {
        if (alertDialog != null) alertDialog.dismiss();
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Requires build to have run, since alertDialog is used directly.
     */
    @Override
    public void close(){
        alertDialog.dismiss();
    }
}
