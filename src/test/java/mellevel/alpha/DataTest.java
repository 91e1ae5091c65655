/*
 * Checks the data layer against a live Robolectric database: offers and tasks are written through
 * OfferDbHandler, TaskDbHandler and the content provider's bulk insert, then read back, changed
 * and deleted. Meanwhile the shadow content resolver records which URIs were notified. The offer
 * and task helpers build the column sets every test stores. storeTasks sends tasks through the
 * resolver rather than a handler, so the provider's routing is covered too. Further tests cover
 * the usage-task query, the stored token, rebuilding the database, clearing user data and sync
 * settings.
 */
package mellevel.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import mellevel.alpha.api.OffersAPI;
import mellevel.alpha.data.AppContentProvider;
import mellevel.alpha.data.ConfigDbHandler;
import mellevel.alpha.data.DatabaseHandler;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.util.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class DataTest extends AppTestCase {

    /**
     * Builds an offer row with the given id, package and sort order; every other column gets a
     * fixed filler value, and the name comes from the id, so offer(1, ...) is named "Offer 1".
     */
    private static ContentValues offer(long id, String packageName, int sortOrder) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", "Offer " + id);
        values.put("thumbnail", "t");
        values.put("cover", "c");
        values.put("brand_color", "#000000");
        values.put("instruction", "i");
        values.put("package_name", packageName);
        values.put("sort_order", sortOrder);
        return values;
    }

    /**
     * Builds a task row in which type, _order, status and use_time are what the tests vary, while
     * amount stays fixed at 2.5. With parameters id, offer, type, order, status and use time,
     * task(11, 1, 2, 1, 0, 10) is a type 2 task of offer 1 with order 1, status 0 and a use time
     * of 10.
     */
    private static ContentValues task(long id, long offerId, int type, int order, int status, int useTime) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("offer_id", offerId);
        values.put("name", "Task " + id);
        values.put("type", type);
        values.put("amount", 2.5);
        values.put("status", status);
        values.put("instruction", "i");
        values.put("url", "u");
        values.put("use_time", useTime);
        values.put("_order", order);
        return values;
    }

    /**
     * Goes through the content resolver and URI_TASK, so the provider itself must route the bulk
     * insert to the task table.
     */
    private void storeTasks(ContentValues... tasks) {
        app.getContentResolver().bulkInsert(AppContentProvider.URI_TASK, tasks);
    }

    private List<Long> ids(List<Task> tasks) {
        List<Long> ids = new ArrayList<>();
        for (Task task : tasks) ids.add(task.getId());
        return ids;
    }

    /**
     * Collects every URI the shadow resolver has seen notified since the test began; the
     * assertions only check membership, not order or count.
     */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notifiedUri : shadowOf(app.getContentResolver()).getNotifiedUris())
            uris.add(notifiedUri.uri);
        return uris;
    }

    @Test
    public void offersAndTasksGoInComeBackUpdateAndDeleteWithNotifications() {
        OfferDbHandler offers = OfferDbHandler.getInstance(app);
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        offers.bulkInsert(new ContentValues[]{offer(1, "a.b", 1), offer(2, "c.d", 5)});
        // Task 12 belongs to offer 1 and is used below to show that deleting the offer also
        // removes its tasks; task 21 belongs to offer 2.
        storeTasks(task(11, 1, 2, 1, 0, 10), task(12, 1, 1, 1, 0, 10), task(13, 1, 3, 0, 0, 0), task(21, 2, 1, 0, 0, 5));
        assertTrue(notified().contains(AppContentProvider.URI_OFFER));

        // The cast is needed because get returns a general type; an unknown id gives null, as the
        // deletions below rely on.
        assertEquals("Offer 1", ((Offer) offers.get(1)).getName());
        assertEquals(2, offers.fromPackageName("c.d").getId());
        assertNull(offers.fromPackageName("x.y"));
        assertEquals(Uri.parse("content://mellevel.alpha.provider/offer"), AppContentProvider.URI_OFFER);
        // Offer 2 has sort_order 5 and offer 1 has 1, so expecting offer 2 in the first row means
        // getAll lists the higher sort_order first.
        android.database.Cursor all = offers.getAll();
        all.moveToFirst();
        assertEquals(2, new Offer(all).getId());
        all.close();
        // Task 13 has _order 0 and comes first; 12 and 11 share _order 1, and the expected result
        // puts 12 (type 1) before 11 (type 2).
        assertEquals(java.util.Arrays.asList(13L, 12L, 11L), ids(offers.getTasks(1)));
        assertEquals(2, tasks.getOffer((Task) tasks.get(21)).getId());

        Task task = (Task) tasks.get(11);
        task.setUsedTime(7);
        // update writes the locally kept used time back, so the read that follows must return 7.
        tasks.update(task);
        assertEquals(7, ((Task) tasks.get(11)).getUsedTime());
        tasks.updateStatus(11, 2);
        assertEquals(2, ((Task) tasks.get(11)).getStatus());
        // Changing one task's status is expected to notify a URI ending in that task's id.
        assertTrue(notified().contains(Uri.parse("content://mellevel.alpha.provider/task/11")));

        // Deleting offer 1 must remove its tasks as well, which the null for task 12 checks. Task
        // 11 is then stored again from the object still held in memory and keeps its used time of
        // 7.
        offers.delete(offers.get(1));
        assertNull(offers.get(1));
        assertNull(tasks.get(12));
        tasks.delete(tasks.get(21));
        assertNull(tasks.get(21));
        tasks.insert(task);
        assertEquals(7, ((Task) tasks.get(11)).getUsedTime());
    }

    @Test
    public void bulkInsertAddsNewRowsAndUpdatesKnownOnesKeepingLocalProgress() {
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "a.b", 1)});
        storeTasks(task(11, 1, 1, 0, 0, 30));
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        Task task = (Task) tasks.get(11);
        task.setUsedTime(12);
        tasks.update(task);

        // The second batch repeats task 11 with status 2 and adds task 12; the known row must take
        // the new status while keeping the used time of 12 recorded locally.
        storeTasks(task(11, 1, 1, 0, 2, 30), task(12, 1, 2, 1, 0, 60));
        // Sending offer 1 again with a new package name is expected to update that row in place
        // rather than add a second one.
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "a.b.renamed", 1)});
        assertEquals(2, ((Task) tasks.get(11)).getStatus());
        assertEquals(12, ((Task) tasks.get(11)).getUsedTime());
        assertEquals(60, ((Task) tasks.get(12)).getUseTime());
        assertEquals("a.b.renamed", OfferDbHandler.getInstance(app).fromPackageName("a.b.renamed").getPackageName());
    }

    @Test
    public void usageTasksArePendingInstallOrUseTasksWithTimeLeft() {
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "a.b", 1)});
        // Only tasks 1 and 2 qualify: tasks 3 and 4 have types 3 and 7, task 5 has status 2, and
        // task 6 has a use time of zero.
        storeTasks(task(1, 1, 1, 0, 0, 30), task(2, 1, 2, 1, 0, 60), task(3, 1, 3, 2, 0, 60),
                task(4, 1, 7, 3, 0, 60), task(5, 1, 1, 4, 2, 30), task(6, 1, 2, 5, 0, 0));
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        assertEquals(java.util.Arrays.asList(1L, 2L), ids(tasks.getUsageTasks()));

        Task install = (Task) tasks.get(1), use = (Task) tasks.get(2), review = (Task) tasks.get(3);
        assertTrue(install.isTypeInstall() && install.isTypeInstallOrUse());
        assertTrue(!use.isTypeInstall() && use.isTypeInstallOrUse());
        assertFalse(review.isTypeInstall() || review.isTypeInstallOrUse());

        // A used time equal to the use time of 30 leaves no time, so task 1 drops out and only
        // task 2 remains.
        install.setUsedTime(30);
        tasks.update(install);
        assertEquals(java.util.Arrays.asList(2L), ids(tasks.getUsageTasks()));
    }

    @Test
    public void configKeepsTheDbToken() {
        ConfigDbHandler config = ConfigDbHandler.getInstance(app);
        // No token is stored at first, and a second set replaces the first value.
        assertNull(config.getDbToken());
        config.setDbToken("first");
        config.setDbToken("second");
        assertEquals("second", config.getDbToken());
    }

    @Test
    public void databaseIsRebuiltEmptyWhenItsKeyNoLongerOpensItOrItsVersionChanges() throws Exception {
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "a.b", 1)});
        // After the UUID changes and the app restarts, the earlier offer is expected to be gone,
        // while new writes still work.
        app.getPrefManager().setUUID("another-device");
        startApp();
        assertNull(OfferDbHandler.getInstance(app).get(1));
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(2, "c.d", 1)});
        assertEquals(2, OfferDbHandler.getInstance(app).get(2).getId());

        // Raising the stored version and closing the handler makes the next start reopen the file
        // and meet a version it does not expect, which must empty the database again.
        DatabaseHandler.getInstance(app).getWritableDatabase().setVersion(4);
        DatabaseHandler.getInstance(app).close();
        startApp();
        assertNull(OfferDbHandler.getInstance(app).get(2));
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(3, "e.f", 1)});
        // This restart changes neither the UUID nor the version, so offer 3 must survive; the
        // rebuild happens only in the two cases above.
        DatabaseHandler.getInstance(app).close();
        startApp();
        assertEquals(3, OfferDbHandler.getInstance(app).get(3).getId());
    }

    @Test
    public void clearUserDataKeepsFourPreferencesAndEmptiesTheDatabase() throws Exception {
        signIn();
        PrefManager prefs = app.getPrefManager();
        prefs.setMobileNumber("9876543210");
        prefs.setReferrerCode("ML1");
        prefs.setGcmToken("gcm");
        String uuid = prefs.getUUID();
        prefs.setWalletAmount(3f);
        prefs.setReferralCode("code");
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "a.b", 1)});
        storeTasks(task(11, 1, 1, 0, 0, 30));

        // The offers request starts before the clearing, so its answer may arrive afterwards; the
        // fixed three second wait gives both time to finish before anything is checked.
        new OffersAPI(app).call();
        app.clearUserData();
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() >= end);
        // Mobile number, referrer code, GCM token and UUID survive the clearing, while the wallet
        // resets to zero and the referral code to null.
        assertEquals("9876543210", prefs.getMobileNumber());
        assertEquals("ML1", prefs.getReferrerCode());
        assertEquals("gcm", prefs.getGcmToken());
        assertEquals(uuid, prefs.getUUID());
        assertEquals(0f, prefs.getWalletAmount(), 0);
        assertNull(prefs.getReferralCode());
        assertTrue(OfferDbHandler.getInstance(app).getOffersPackages().isEmpty());
        assertNull(TaskDbHandler.getInstance(app).get(11));
    }

    @Test
    public void syncIsSetAutomaticAndRequestedForTheAccount() throws Exception {
        signIn();
        Account account = app.getAccountUtil().getAccount();
        app.getSyncUtil().setSyncSettings();
        app.getSyncUtil().syncNow();
        assertTrue(ContentResolver.getSyncAutomatically(account, "mellevel.alpha.provider"));
        // Exactly one request is expected, so setSyncSettings must not request a sync itself and
        // syncNow must request once.
        assertEquals(1, ShadowContentResolver.getStatus(account, "mellevel.alpha.provider").syncRequests);
    }
}
