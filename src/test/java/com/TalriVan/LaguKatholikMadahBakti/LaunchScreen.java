/*
 * Starts one launcher activity of the app under Robolectric, with native graphics at xxhdpi. It
 * prints the activity's title, track rows and controls, and saves a 1080 by 1920 PNG of its
 * window. launch queries the package manager for MAIN/LAUNCHER entries, picks one and starts it
 * through an activity controller. It lets AppHost run the services before reading any views, and
 * print walks the view tree recursively for the text output.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, as a launcher does (see README): resolves the MAIN/LAUNCHER
 * activities from the manifest, starts the one named by -Dscreen (default: the first), brings it
 * to resumed, prints what it shows and writes a picture of its window to target/. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        // The screen property names a class by its simple name. The default "" makes the suffix
        // ".", which no class name ends with, so the first entry stays chosen. If several names
        // match, the last one in the list wins.
        String wanted = System.getProperty("screen", "");
        ResolveInfo chosen = launchers.get(0);
        for (ResolveInfo info : launchers) {
            System.out.println("launcher entry: " + info.activityInfo.name);
            if (info.activityInfo.name.endsWith("." + wanted)) {
                chosen = info;
            }
        }
        Intent intent = new Intent(main).setClassName(host.app, chosen.activityInfo.name);
        // The chosen class must be loadable in the test classpath and be an Activity; otherwise
        // forName or asSubclass throws.
        Class<? extends Activity> type = Class.forName(chosen.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the services the screen started finish their work, so the list and controls are
        // filled before they are printed.
        host.pump();

        System.out.println("screen: " + chosen.activityInfo.name);
        System.out.println("title: " + activity.getTitle());
        System.out.println("tracks:");
        print(activity.findViewById(R.id.recycler), R.id.row_title, "  - ");
        System.out.println("controls:");
        View controls = activity.findViewById(R.id.music_controls);
        print(controls, View.NO_ID, "  ");

        View window = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 1080 by 1920 pixels, so the drawing has
        // a fixed size whatever the shadow display reports.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The file is named after the class's simple name, e.g. "Audio349853.png" for a class
        // ending in ".Audio349853". The target folder is resolved against the working directory
        // and must already exist.
        File png = new File("target", chosen.activityInfo.name.substring(chosen.activityInfo.name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** Prints the visible texts and labelled controls under view (only the ids given, unless NO_ID). */
    private static void print(View view, int id, String prefix) {
        // An invisible view hides its whole subtree, so nothing beneath it is printed.
        if ((view == null) || (view.getVisibility() != View.VISIBLE)) {
            return;
        }
        // With a given id, only TextViews of that id print. With NO_ID, every visible TextView
        // prints, and other views with a content description print it in brackets.
        if (view instanceof TextView && ((id == View.NO_ID) || (view.getId() == id))) {
            System.out.println(prefix + ((TextView) view).getText());
        } else if ((id == View.NO_ID) && (view.getContentDescription() != null)) {
            System.out.println(prefix + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                print(group.getChildAt(i), id, prefix);
            }
        }
    }
}
