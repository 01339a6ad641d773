/*
 * Exercises the profile editing flow from the list: the duplicate dialog that appears when the
 * editor answers 2, the VPNPreferences editor it opens, and how the list reacts to the editor's
 * result. The ProfileManager singleton and serverData are cleared before every test so the one
 * imported USL profile is rebuilt fresh. Results are passed back to MainActivity by hand through
 * receiveResult, since Robolectric does not run the started editor on its own.
 */
package com.sylenia.ultrasoftvpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sylenia.ultrasoftvpn.AppHost;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.FileSelect;
import com.sylenia.ultrasoftvpn.activities.MainActivity;
import com.sylenia.ultrasoftvpn.activities.VPNPreferences;
import com.sylenia.ultrasoftvpn.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditorTest {
    private MainActivity main;
    private ProfileListFragment list;

    @Before
    public void startFromPlayStore() throws Exception {
        // ProfileManager keeps its profiles in a static instance; clearing it makes the next get
        // reload them instead of reusing another test's list.
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        ProfileListFragment.serverData = null;
        main = AppHost.startFromPlayStore("127.0.0.1", new HashMap<String, String>());
        list = (ProfileListFragment) main.getFragmentManager().getFragments().get(0);
    }

    /** The editor answers 2 for the listed profile: the dialog offers a copy of it. */
    private AlertDialog duplicateDialog() {
        VpnProfile listed = (VpnProfile) list.getListAdapter().getItem(0);
        // Result code 2 with the listed profile's UUID asks the list to offer a copy of that
        // profile.
        list.onActivityResult(0, 2, new Intent().putExtra("com.sylenia.ultrasoftvpn.profileUUID", listed.getUUID().toString()));
        AppHost.runLoopers(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.runLoopers(100);
    }

    /**
     * Takes the next activity started for a result and checks it is of the expected class, so a
     * wrong target fails here.
     */
    private ShadowActivity.IntentForResult nextStarted(Class<? extends Activity> activity) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void aCopyIsEditedSavedAndListed() throws Exception {
        AlertDialog dialog = duplicateDialog();
        assertEquals("Duplicate profile USL", shadowOf(dialog).getTitle().toString());
        // The dialog's input holds the proposed name, "Copy of " plus the original name.
        assertEquals("Copy of USL", ((EditText) shadowOf(dialog).getView()).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting adds the copy to the list at once, before the editor runs.
        assertEquals(2, list.getListAdapter().getCount());

        ShadowActivity.IntentForResult editorStart = nextStarted(VPNPreferences.class);
        VPNPreferences editor = Robolectric.buildActivity(VPNPreferences.class, editorStart.intent).setup().get();
        assertEquals(main.getString(R.string.edit_profile_title), editor.getTitle().toString());
        assertTrue(editor.findViewById(R.id.pager).isShown());
        AllowedAppsFragment apps = (AllowedAppsFragment) editor.getFragmentManager().getFragments().get(0);
        ListView appList = (ListView) apps.getView();
        assertTrue(appList.getCount() > 0);
        // Clicking the first app marks it as allowed, which the last assertion finds saved on the
        // copy.
        appList.performItemClick(null, 0, 0);

        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's RESULT_OK and result intent go back to the activity that started it.
        shadowOf(main).receiveResult(editorStart.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppHost.runLoopers(100);
        // The copy is listed before the original.
        assertEquals("[Copy of USL, USL]", String.valueOf(listed()));

        String copyUUID = editorStart.intent.getStringExtra("com.sylenia.ultrasoftvpn.profileUUID");
        // Clearing the singleton forces the copy to be read back from storage, proving the allowed
        // app was saved and not just held in memory.
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        assertEquals(1, ProfileManager.get(main, copyUUID).allowedApps.size());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void anEditorForAGoneProfileAnswersOneAndTheListDropsIt() throws Exception {
        click(duplicateDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent saved = nextStarted(VPNPreferences.class).intent;
        shadowOf(main).receiveResult(saved, Activity.RESULT_OK, saved);
        AppHost.runLoopers(100);
        click(duplicateDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, list.getListView().getChildCount());
        ShadowActivity.IntentForResult editorStart = nextStarted(VPNPreferences.class);
        String copyUUID = editorStart.intent.getStringExtra("com.sylenia.ultrasoftvpn.profileUUID");
        // The copy is removed before its editor opens, so the editor finds no profile for its
        // UUID.
        ProfileManager.getInstance(main).removeProfile(main, ProfileManager.get(main, copyUUID));

        ActivityController<VPNPreferences> editor = Robolectric.buildActivity(VPNPreferences.class, editorStart.intent).setup();
        editor.pause().stop().destroy();
        // An editor whose profile is gone finishes with result code 1.
        assertEquals(1, shadowOf(editor.get()).getResultCode());
        shadowOf(main).receiveResult(editorStart.intent, 1, shadowOf(editor.get()).getResultIntent());
        AppHost.runLoopers(100);
        // With result 1 the list drops the gone copy, leaving the first copy and the original.
        assertEquals("[Copy of USL, USL]", String.valueOf(listed()));
    }

    @Test
    public void aNameInUseIsRefusedAndImportStartsTheConfigImport() throws Exception {
        // Typing the original name into the dialog makes the copy's name clash with USL.
        AlertDialog dialog = duplicateDialog();
        ((EditText) shadowOf(dialog).getView()).setText("USL");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The clash is refused with a toast and no profile is added, either in the manager or in
        // the list.
        assertEquals(main.getString(R.string.duplicate_profile_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ProfileManager.getInstance(main).getProfiles().size());
        assertEquals(1, list.getListAdapter().getCount());

        // The neutral button starts the config import through FileSelect instead of making a copy.
        click(duplicateDialog(), AlertDialog.BUTTON_NEUTRAL);
        nextStarted(FileSelect.class);
    }

    /**
     * Collects the adapter's entries as text so the order can be compared as one string.
     */
    private java.util.List<String> listed() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(list.getListAdapter().getItem(i).toString());
        }
        return names;
    }
}
