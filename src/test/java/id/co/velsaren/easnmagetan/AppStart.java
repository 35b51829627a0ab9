package id.co.velsaren.easnmagetan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app from its launcher activity under Robolectric against the portal's
 * stand-in, as a user would, and prints what each screen shows.
 * mvn -q test -Dtest=AppStart -Dnip=NIP -Dpassword=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int[] LISTS = {R.id.listViewJabatan, R.id.listViewPangkat, R.id.listViewGaji, R.id.listViewPendidikan};

    @Test
    public void run() throws Exception {
        Driver.begin();
        Activity login = Driver.login(System.getProperty("nip", ""), System.getProperty("password", ""));
        System.out.println("Launcher MainActivity opened " + login.getIntent().getComponent().getShortClassName());
        screenshot(login, "login");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            System.out.println("Still at login.");
            return;
        }

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Driver.settle();
        System.out.println("Login opened " + next.getComponent().getShortClassName());
        System.out.println("Header: " + Driver.header(main));
        File photo = Driver.savedPhoto();
        System.out.println("Photo shown: " + (((ImageView) main.findViewById(R.id.imageViewFoto)).getDrawable() != null)
                + "; saved: " + photo + " (" + photo.length() + " bytes)");

        TabLayout tabLayout = main.findViewById(R.id.tabLayoutMain);
        for (int i = 0; i < LISTS.length; i++) {
            Driver.tapTab(main, i);
            System.out.println("Tab " + tabLayout.getTabAt(i).getText() + ":");
            for (String row : Driver.rows((ListView) main.findViewById(LISTS[i]))) {
                System.out.println("  " + row);
            }
            screenshot(main, "tab-" + tabLayout.getTabAt(i).getText());
        }

        main.findViewById(R.id.imgButtonLogout).performClick();
        System.out.println("Logout opened " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName()
                + "; nip and token gone: " + !(Driver.preferences().contains("nip") || Driver.preferences().contains("token")));
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        Driver.settle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
