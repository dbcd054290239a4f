package smile.android.api.util.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The profile's menus: the title row first, a row's click gives its value and position, the bottom row closes. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuTest {

    private static MyMenuView find(View view) {
        if (view instanceof MyMenuView) return (MyMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MyMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void clickedRowGivesItsValueAndIndexAndBottomRowCloses() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        List<MenuItemValue> clicked = new ArrayList<>();
        MyMenu menu = MyMenu.getInstance(controller.get()).setMenuTitleLabel(new MenuItemValue("Phone number", "+15550100"))
                .setItemTitles(Arrays.asList(new MenuItemValue("Create contact"), new MenuItemValue("Add to existing")))
                .withBottom(true)
                .setOnItemClickListener(v -> clicked.add((MenuItemValue) v.getTag()))
                .build().show();
        MyMenuView view = find(menu.getAlertDialog().getWindow().getDecorView());

        assertEquals(4, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof MyMenuTitle);
        assertEquals("+15550100", ((MyMenuTitle) view.getChildAt(0)).getTvTitle().getText().toString());
        view.getChildAt(2).performClick();
        assertEquals("Add to existing", clicked.get(0).getTitle());
        assertEquals(1, clicked.get(0).getIndex());

        view.getChildAt(3).performClick();
        assertFalse(menu.getAlertDialog().isShowing());
        assertEquals(1, clicked.size());
        controller.pause().stop().destroy();
    }
}
