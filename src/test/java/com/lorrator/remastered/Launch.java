/*
 * Starts MainActivity through Robolectric the way a home-screen launch would, then prints a text
 * picture of what is on top. The order is the latest showing dialog with its title, message and
 * visible buttons, else a page covering the WebView, else the URL the WebView last loaded. After
 * create, start, resume and visible it drains the main looper, so work the activity posted during
 * startup has run before anything is read. cover, texts and find are static so that
 * MainActivityTest reads the screen the same way.
 */
package com.lorrator.remastered;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher would, with Robolectric as its Android host, and prints what the
 * screen shows. With -Dserver=URL it answers the first-run dialog and taps Connect.
 * Run: mvn -q test -Dtest=Launch [-Dserver=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher)
                .create().start().resume().visible().get();
        // Without draining the main looper, posted startup work such as showing a dialog would not
        // have run yet and the printout could miss it.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);

        String server = System.getProperty("server");
        // getLatestDialog can return a dialog that is already dismissed, so isShowing is checked
        // too; the cast assumes the latest dialog is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (server != null && dialog != null && dialog.isShowing()) {
            System.out.println("> server: " + server + ", tap " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            // With a null text, find returns the first EditText found depth-first; a dialog
            // without one gives null here and setText throws.
            find(shadowOf(dialog).getView(), EditText.class, null).setText(server);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
    }

    private static void print(MainActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            if (shadowOf(dialog).getMessage() != null) System.out.println("  " + shadowOf(dialog).getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + dialog.getButton(which).getText() + "]");
                }
            }
            // A showing dialog hides everything beneath it from the printout.
            return;
        }
        View cover = cover(activity);
        if (!(cover instanceof WebView)) {
            System.out.print("Page:\n" + texts(cover));
            return;
        }
        System.out.println("WebView loads: " + shadowOf((WebView) cover).getLastLoadedUrl());
    }

    /** The topmost view over the game: the WebView, or a page that covers it. */
    static View cover(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // The last child of the root is drawn on top, so it is either the WebView itself or a page
        // laid over it; an empty root gives null, which texts prints as nothing.
        return root.getChildAt(root.getChildCount() - 1);
    }

    /** The texts that a view and its children show, one a line. */
    static String texts(View view) {
        // A TextView, which includes Button and EditText, counts as a leaf: its text is returned
        // and its children are not searched.
        if (view instanceof TextView) return "  " + ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The first view of the type in the tree, and with the text where one is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // The cast to TextView only runs when a text is given, so a non-null text with a type that
        // is not a TextView throws ClassCastException. Search is depth-first with the parent
        // first, so find(page, TextView.class, "Retry") also matches a Button labelled Retry.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
