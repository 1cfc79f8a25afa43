/*
 * Drives the convention programme screen under Robolectric against a backend started for each
 * test, opening it by its internal URL and waiting until Saturday's first slot shows. The tests
 * switch the day, search, filter to favourites, check reminder alarms and open a slot's article.
 * The helpers listed and row poll the list adapter and the recycler's bound view holders until the
 * expected state appears. Tests that mark a favourite or turn reminders off undo it at their end,
 * so later tests start from the seeded programme.
 */
package com.belsatro.sdk.activity.convention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteType;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.studio.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The programme of belsatro://convention/convention-summer (seed: 3 slots on Saturday, 2 on Sunday). */
@RunWith(RobolectricTestRunner.class)
public class ConventionTest {

    /**
     * Kept as a controller, not only as the activity, so the reminder test can pause and resume
     * the screen.
     */
    private ActivityController<BelsatroScreenActivity> screen;
    private View root;

    @Before
    public void openProgramme() throws Exception {
        // The order matters here: the backend is started first, then the app, and only then the
        // programme screen is built.
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        screen = Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick
                .internalUrl("belsatro://convention/convention-summer").makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup();
        root = screen.get().getWindow().getDecorView();
        // Every test starts only after the first Saturday slot is on screen, which means the
        // programme has loaded; the wait gives up after 15 seconds.
        AppStart.idleUntil(() -> AppStart.shownTexts(root).contains("Opening ceremony"), 15_000);
    }

    /** The titles of the slots in the list, once it holds expected of them (and what arrives late). */
    private List<String> listed(int expected) throws Exception {
        ConventionListAdapter adapter = ((BelsatroConventionListView) root.findViewById(R.id.belsatro_convention_list_view)).adapter;
        List<String> titles = new ArrayList<>();
        // The check clears and refills titles on each poll, so the returned list holds the latest
        // read rather than an accumulation of all polls.
        AppStart.Check count = () -> {
            titles.clear();
            for (int i = 0; i < adapter.getRealItemCount(); i++) titles.add(((BelsatroTimeSlotData) adapter.getItem(i)).getTitle());
            return titles.size() == expected;
        };
        AppStart.idleUntil(count, 5_000);
        // This check is never true, so it always idles the full 500 ms after the count first
        // matched; slots that arrive late still get in before the titles are returned.
        AppStart.idleUntil(() -> false, 500);
        count.done();
        return titles;
    }

    /** The list row of the slot with this title, once it is bound and shows its favourite status. */
    private TimeSlotVH row(String title) throws Exception {
        RecyclerView recycler = root.findViewById(R.id.convention_list_recycler);
        List<TimeSlotVH> found = new ArrayList<>();
        // Only children the recycler currently has are searched, and a holder counts only once its
        // slot is bound and its favourite status is known, so a click acts on a known state.
        AppStart.idleUntil(() -> {
            // The found.isEmpty() condition stops the scan at the first matching row.
            for (int i = 0; found.isEmpty() && i < recycler.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
                if (holder instanceof TimeSlotVH && ((TimeSlotVH) holder).timeSlot != null && ((TimeSlotVH) holder).favouriteView.isFavourite() != null
                        && title.equals(((TimeSlotVH) holder).timeSlot.getTitle())) found.add((TimeSlotVH) holder);
            }
            return !found.isEmpty();
        }, 5_000);
        // If no row matched within 5 seconds and the wait returns anyway, get(0) throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }

    private void showList() throws Exception {
        // The change button toggles between views, so it is clicked only when the list is hidden;
        // clicking it while the list is shown would hide it again.
        if (!root.findViewById(R.id.belsatro_convention_list_view).isShown()) root.findViewById(R.id.belsatro_convention_change_button).performClick();
    }

    @Test
    public void theListShowsTheSelectedDaysSlots() throws Exception {
        // Day tabs and location names are checked before the list is shown, so they are visible in
        // the starting view.
        assertTrue(AppStart.shownTexts(root).containsAll(List.of("Saturday", "Sunday", "Main stage", "Park tent")));
        showList();
        assertEquals(List.of("Opening ceremony", "Picnic", "Evening concert"), listed(3));

        // Finds the text view reading "Sunday" and clicks its parent, the day tab, not the text
        // view itself.
        AppStart.walk(root, view -> {
            if (view instanceof TextView && "Sunday".contentEquals(((TextView) view).getText())) ((View) view.getParent()).performClick();
        });
        assertEquals(List.of("Morning yoga", "Closing party"), listed(2));
    }

    @Test
    public void searchListsOnlyTheMatchingSlots() throws Exception {
        // Search is reached from its own button, not from the list toggle.
        root.findViewById(R.id.convention_search_button).performClick();
        EditText term = root.findViewById(R.id.search_view_edit_text);
        term.setText("music");
        // "music" matches one Saturday slot and one Sunday slot, so the search covers both days;
        // the titles are compared as a set because their order is not asserted.
        assertEquals(Set.of("Evening concert", "Closing party"), new HashSet<>(listed(2)));
        term.setText("juggling");
        assertEquals(List.of(), listed(0));
    }

    @Test
    public void favouritesOnlyListsTheFavouriteSlots() throws Exception {
        showList();
        // Waits for Saturday's three slots before looking for a row to mark.
        listed(3);
        row("Opening ceremony").favouriteView.performClick();
        root.findViewById(R.id.convention_favourites_only_button).performClick();
        assertEquals(List.of("Opening ceremony"), listed(1));

        // Turns the filter off and unmarks the slot, so the favourite does not carry into other
        // tests.
        root.findViewById(R.id.convention_favourites_only_button).performClick();
        row("Opening ceremony").favouriteView.performClick();
    }

    @Test
    public void aFavouriteOfSaturdayIsNotListedOnSundayWithFavouritesOnly() throws Exception {
        // A slot's favourite is stored under its article's key ("article-programme-opening", the
        // key the last test reads from the opening slot). Here it is set straight in the database
        // before the list is shown.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroFavouriteData.toggleFavourite(realm, BelsatroFavouriteType.ARTICLE, "article-programme-opening", true);
        }).runTransactionSync();
        showList();
        listed(3);
        AppStart.walk(root, view -> {
            if (view instanceof TextView && "Sunday".contentEquals(((TextView) view).getText())) ((View) view.getParent()).performClick();
        });
        listed(2);
        root.findViewById(R.id.convention_favourites_only_button).performClick();
        // The result is kept, and the assertion is left to the end, so the filter and the
        // favourite are undone before a failing assertion could stop the test.
        List<String> sunday = listed(0);

        root.findViewById(R.id.convention_favourites_only_button).performClick();
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroFavouriteData.toggleFavourite(realm, BelsatroFavouriteType.ARTICLE, "article-programme-opening", false);
        }).runTransactionSync();
        assertEquals("Saturday's favourite left out on Sunday", List.of(), sunday);
    }

    @Test
    public void aFavouriteSlotIsRemindedBeforeItStartsUntilRemindersAreTurnedOff() throws Exception {
        showList();
        TimeSlotVH opening = row("Opening ceremony");
        opening.favouriteView.performClick();
        // The alarm is looked for only after the screen is paused. The test then waits up to 5
        // seconds for it to be scheduled.
        screen.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        AppStart.idleUntil(() -> !alarms.getScheduledAlarms().isEmpty(), 5_000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm goes off 15 minutes (900,000 ms) before the slot starts; for a slot at 10:00
        // it fires at 9:45.
        assertEquals(opening.timeSlot.getStart().getTime() - 15 * 60_000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        // Resumed so the notification settings can be opened; unchecking them and pausing again
        // must remove the scheduled alarm.
        screen.resume();
        root.findViewById(R.id.convention_notification_button).performClick();
        ((CheckBox) root.findViewById(R.id.convention_notification_settings_enable_checkbox)).setChecked(false);
        screen.pause();
        AppStart.idleUntil(() -> alarms.getScheduledAlarms().isEmpty(), 5_000);
        assertEquals(0, alarms.getScheduledAlarms().size());

        ((CheckBox) root.findViewById(R.id.convention_notification_settings_enable_checkbox)).setChecked(true);
        // Turns reminders back on and unmarks the slot, so later tests start with reminders
        // enabled and no favourite.
        opening.favouriteView.performClick();
    }

    @Test
    public void tappingASlotOpensItsArticle() throws Exception {
        showList();
        row("Opening ceremony").clickView.performClick();
        // Robolectric does not launch started activities; it records the intent, and the intent is
        // read back here.
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("article", article.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE));
        // The opening slot links to the article "article-programme-opening", the same key the
        // favourites test stores.
        assertEquals("article-programme-opening", article.getStringExtra("intent_article_key"));
    }
}
