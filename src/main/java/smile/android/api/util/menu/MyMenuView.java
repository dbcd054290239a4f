/*
 * The body of a MyMenu dialog: a column of rows built from the item values. Each row is tagged
 * with its MenuItemValue, whose index is set to the row's position, and a click on it goes to the
 * listener. An extra label (text or view) sits above the rows, and withBottom adds a closing row.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

public class MyMenuView extends TableLayout {
	private final boolean withTransparentItems;
	private final List<MenuItemValue> itemLabels = new ArrayList<>();
	private final List<View> extraLabels = new ArrayList<>();
	private boolean isTextCentreAlignment;
	private boolean withBottom;
	private boolean withMargin = true;
	private int itemType = MyMenuItem.MENU_ITEM_WITHOUT_BORDER;
	private View.OnClickListener onItemClickListener;

	public MyMenuView(Context context, boolean withTransparentItems) {
		super(context);
		this.withTransparentItems = withTransparentItems;
		setStretchAllColumns(true);
	}

	public MyMenuView setItemLabels(List<MenuItemValue> itemLabels) {
		this.itemLabels.addAll(itemLabels);
		return this;
	}

	public MyMenuView setTextCentreAlignment(boolean isTextCentreAlignment) {
		this.isTextCentreAlignment = isTextCentreAlignment;
		return this;
	}

	public MyMenuView withBottom(boolean withBottom) {
		this.withBottom = withBottom;
		return this;
	}

	public MyMenuView withMargin(boolean withMargin) {
		this.withMargin = withMargin;
		return this;
	}

	public MyMenuView setItemType(int itemType) {
		this.itemType = itemType;
		return this;
	}

	public MyMenuView setOnItemClickListener(View.OnClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		return this;
	}

	public MyMenuView addExtraLabel(String label) {
		MyMenuExtraLabel extraLabel = new MyMenuExtraLabel(getContext());
		extraLabel.setItemValue(new MenuItemValue(label));
		extraLabels.add(extraLabel);
		return this;
	}

	public MyMenuView addExtraLabel(View view) {
		extraLabels.add(view);
		return this;
	}

	public MyMenuView build(IClose close) {
		return build(close, null);
	}

	/** dialogView, when given, goes above the rows. */
	public MyMenuView build(IClose close, View dialogView) {
		removeAllViews();
		for (View label : extraLabels) addView(label);
		if (dialogView != null) addView(dialogView);
		int type = withTransparentItems ? MyMenuItem.MENU_ITEM_TRANSPARENT : itemType;
		for (int i = 0; i < itemLabels.size(); i++) {
			MenuItemValue value = itemLabels.get(i);
			value.setIndex(i);
			MyMenuItem item = new MyMenuItem(getContext(), type, value.getCustomItemColor());
			item.setItemValue(value);
			item.setTextCentreAlignment(isTextCentreAlignment);
			if (!withMargin) ((MarginLayoutParams) item.getLayoutParams()).setMargins(0, 0, 0, 0);
			item.setOnClickListener(v -> {
				if (onItemClickListener != null) onItemClickListener.onClick(v);
			});
			addView(item);
		}
		if (withBottom) {
			MyMenuIBottom bottom = new MyMenuIBottom(getContext(), close);
			bottom.setItemValue(new MenuItemValue(getContext().getString(android.R.string.cancel)));
			bottom.setOnClickListener(v -> close.close());
			addView(bottom);
		}
		return this;
	}
}
