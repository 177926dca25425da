/*
 * Tests the Play Games connect dialog on a Robolectric activity. open() builds and shows it with a
 * listener that appends each callback's name to calls. The tests then check the content text,
 * whether the change button is shown, and that every action reports exactly once and dismisses the
 * dialog. Views are found by resource name through view(), so the names must match the layout's
 * ids as spelled.
 */
package com.evraren.playgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evraren.api.SelvasString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelvasConnectPlayGamesDialogTest {
    /**
     * Records callbacks in order. The loop test clears it between dialogs so that each check sees
     * only its own dialog's call.
     */
    private final StringBuilder calls = new StringBuilder();

    private SelvasConnectPlayGamesDialog open(String account, int accountCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelvasConnectPlayGamesDialog dialog = new SelvasConnectPlayGamesDialog(activity, account, accountCount,
                new SelvasConnectPlayGamesDialog.SelvasConnectPlayGamesDialogListener() {
                    @Override public void onLoad() { calls.append("load;"); }
                    @Override public void onChange() { calls.append("change;"); }
                    @Override public void onCancel() { calls.append("cancel;"); }
                });
        dialog.show();
        return dialog;
    }

    private static View view(SelvasConnectPlayGamesDialog dialog, String name) {
        // The id is looked up at run time in the context's package, so a name not in the layout
        // gives id 0 and a null view.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void loadShowsTheAccountReportsOnceAndCloses() {
        SelvasConnectPlayGamesDialog dialog = open("player@example.com", 2);
        // With an account, the content is string 27 formatted with the account name, and with two
        // accounts the change button is shown.
        assertEquals(String.format(SelvasString.getString(27), "player@example.com"),
                ((TextView) view(dialog, "se_connect_play_games_dialog_content")).getText().toString());
        assertEquals(View.VISIBLE, view(dialog, "se_connect_paly_games_dialog_change_btn").getVisibility());
        view(dialog, "se_connect_paly_games_dialog_load_btn").performClick();
        assertEquals("load;", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutAnAccountAndBelowTwoAccountsTheTextChangesAndChangeIsHidden() {
        // With no account the content is string 28 unformatted, and with only one account the
        // change button is gone.
        SelvasConnectPlayGamesDialog dialog = open(null, 1);
        assertEquals(SelvasString.getString(28), ((TextView) view(dialog, "se_connect_play_games_dialog_content")).getText().toString());
        assertEquals(View.GONE, view(dialog, "se_connect_paly_games_dialog_change_btn").getVisibility());
    }

    @Test
    public void changeCancelAndBackEachReportOnceAndClose() {
        // A null entry stands for the back key, which is expected to report cancel just like the
        // cancel button.
        String[] buttons = {"se_connect_paly_games_dialog_change_btn", "se_connect_paly_games_dialog_cancel_btn", null};
        String[] expected = {"change;", "cancel;", "cancel;"};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared each round so the assertion sees only this round's callback.
            calls.setLength(0);
            SelvasConnectPlayGamesDialog dialog = open("player@example.com", 3);
            if (buttons[i] != null) view(dialog, buttons[i]).performClick(); else dialog.onBackPressed();
            assertEquals(expected[i], calls.toString());
            assertFalse(dialog.isShowing());
        }
    }
}
