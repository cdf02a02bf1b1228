package calvera.app.api2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import calvera.app.R;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.DataRecord;
import calvera.app.database.data.OfferTask;
import calvera.app.earnings.UserProfile;
import calvera.app.util.AppUsageHelper;
import calvera.app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns API responses into content provider rows and app preferences. JSON errors are passed to
 * trackException instead of being thrown, so callers get defaults or partial results.
 */
public class OfferSyncHandler {

    private static String logTag = OfferSyncHandler.class.getSimpleName();

    private Context context;

    /**
     * context stays null with this constructor. Anything that inserts, queries or resolves task
     * strings needs the other constructor.
     */
    public OfferSyncHandler() {
    }

    public OfferSyncHandler(Context context) {
        this.context = context;
    }

    /**
     * Maps a parsed task to task table columns, with the offer reference supplied by the caller.
     */
    private ContentValues taskValues(String offerId, OfferTask task) {
        ContentValues values = new ContentValues();
        values.put("offerId", offerId);
        values.put("taskId", task.getTaskId());
        values.put("name", task.getName());
        values.put("amount", task.getAmount());
        values.put("instruction", task.getInstruction());
        values.put("click_action", task.getClickAction());
        values.put("type", task.getType());
        values.put("status", task.getStatus());
        values.put("duration", task.getDuration());
        values.put("keep_app_duration", task.getKeepAppDuration());

        // Without an expiry the column is written explicitly as NULL, so the stored row never
        // carries a stale time.
        if (task.hasExpiry()) {
            values.put("expiry_time", task.getExpiryTime());
        }
        else {
            values.putNull("expiry_time");
        }

        values.put("progress", task.getProgress());
        return values;
    }

    /**
     * Get Package Name from JSON object
     * @param offer JSON Object
     * @return Package Name
     */
    private String getPackageName(JSONObject offer) {
        // Returns an empty string when the key is absent or cannot be read.
        String packageName = "";
        try {
            if (AppUtils.hasValue(offer, "package_name")) {
                packageName = offer.getString("package_name");
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        return packageName;
    }

    /**
     * Builds OfferTask objects from the offer's "tasks" array in the same order. Instructions and
     * click actions start from the resources for the task type.
     */
    private OfferTask[] parseTasks(JSONObject offer) {
        try {
            // Stays null when the offer has no "tasks" key. A JSONException partway through the
            // array returns the array with the remaining slots still null. In saveOffers, a null
            // array or null slot throws inside the per-offer try, so the rest of that offer's
            // tasks are not stored.
            OfferTask[] tasks = null;

            try {
                if (AppUtils.hasValue(offer, "tasks")) {
                    JSONArray taskArray = offer.getJSONArray("tasks");
                    tasks = new OfferTask[taskArray.length()];
                    for (int j = 0; j < taskArray.length(); j++) {
                        JSONObject taskObject = (JSONObject) taskArray.get(j);
                        String taskId = "";
                        String taskName = "";
                        String taskInstruction = "";
                        String taskClickAction = "";
                        // -1 marks an unrecognised or missing type. Known names map to
                        // install_and_use = 0, write_review = 1, refer_app = 2 and
                        // refer_write_review = 3. Type 0 is what saveOffers skips for installed
                        // apps, and type 1 is the only one given an expiry.
                        int taskType = -1;
                        int taskDuration = 0;
                        // Defaults to 10 when the server omits it. The key name says the value is
                        // in minutes, unlike "duration", which is used as seconds.
                        long taskKeepAppDuration = 10;
                        int taskAmount = 0;

                        String expiryTime = null;

                        if (AppUtils.hasValue(taskObject, "id")) {
                            taskId = taskObject.getString("id");
                        }
                        if (AppUtils.hasValue(taskObject, "name")) {
                            taskName = taskObject.getString("name");
                        }
                        if (AppUtils.hasValue(taskObject, "amount")) {
                            taskAmount = taskObject.getInt("amount");
                        }
                        if (AppUtils.hasValue(taskObject, "type")) {
                            String taskTypeName = taskObject.getString("type");
                            if (taskTypeName.equalsIgnoreCase("install_and_use")) {
                                taskType = 0;
                                taskInstruction = context.getString(R.string.default_install_instruction);
                                taskClickAction = context.getString(R.string.default_install_click_action);
                            }
                            else if (taskTypeName.equalsIgnoreCase("write_review")) {
                                taskType = 1;
                                taskInstruction = context.getString(R.string.default_review_instruction);
                                taskClickAction = context.getString(R.string.default_review_click_action);
                            }
                            else if (taskTypeName.equalsIgnoreCase("refer_write_review")) {
                                taskType = 3;
                                taskInstruction = context.getString(R.string.default_refer_review_instruction);
                                taskClickAction = context.getString(R.string.default_refer_review_click_action);
                            }
                            else if (taskTypeName.equalsIgnoreCase("refer_app")) {
                                taskType = 2;
                                taskInstruction = context.getString(R.string.default_refer_instruction);
                                taskClickAction = context.getString(R.string.default_refer_click_action);
                            }
                        }
                        // Server text replaces the type's default only when it is non-empty. An
                        // empty or absent value keeps the default, which is itself empty for an
                        // unknown type.
                        if (AppUtils.hasValue(taskObject, "instruction")) {
                            String tempTaskInstruction = taskObject.getString("instruction");
                            if (!tempTaskInstruction.isEmpty()) {
                                taskInstruction = tempTaskInstruction;
                            }
                        }
                        if (AppUtils.hasValue(taskObject, "click_action")) {
                            String tempTaskClickAction = taskObject.getString("click_action");
                            if (!tempTaskClickAction.isEmpty()) {
                                taskClickAction = tempTaskClickAction;
                            }
                        }
                        if (AppUtils.hasValue(taskObject, "duration")) {
                            taskDuration = taskObject.getInt("duration");
                        }
                        if (AppUtils.hasValue(taskObject, "keep_app_duration_in_min")) {
                            taskKeepAppDuration = taskObject.getInt("keep_app_duration_in_min");
                        }
                        // Only write-review tasks with a duration get an expiry time
                        if (taskType != -1 && taskDuration != 0) {
                            if (taskType == 1) {
                                // Duration is taken as seconds and turned into milliseconds from
                                // now. For example, a duration of 3600 gives an expiry one hour
                                // after this parse.
                                Date endDate = new Date(new Date().getTime() + (long) taskDuration * 1000);
                                expiryTime = AppUtils.formatDate(endDate);
                            }
                        }

                        boolean taskCompleted = false;
                        if (AppUtils.hasValue(taskObject, "completed")) {
                            taskCompleted = taskObject.getBoolean("completed");
                        }

                        OfferTask task = new OfferTask();
                        task.setTaskId(taskId);
                        task.setName(taskName);
                        task.setAmount(taskAmount);
                        task.setInstruction(taskInstruction);
                        task.setClickAction(taskClickAction);
                        task.setType(taskType);
                        task.setDuration(taskDuration);
                        task.setKeepAppDuration(taskKeepAppDuration);

                        // hasExpiry mirrors whether expiryTime was set, and taskValues relies on
                        // it to choose between the formatted time and NULL.
                        if (expiryTime == null) {
                            task.setHasExpiry(false);
                        }
                        else {
                            task.setHasExpiry(true);
                        }

                        task.setExpiryTime(expiryTime);

                        // Status 4 is the completed marker that saveOffers checks in order to skip
                        // the task. Tasks not marked completed keep whatever status OfferTask
                        // starts with.
                        if (taskCompleted) {
                            task.setStatus(4); // completed
                        }
                        tasks[j] = task;
                    } // tasks loop
                }
            } catch (JSONException jsonEx) {
                MyApplication.getInstance().trackException(jsonEx);
            }

            return tasks;
        } finally {
        }
    }

    /**
     * For each offer, stores one offer row and one task row per task that is kept. Completed
     * tasks, and install tasks for apps already on the device, are left out; an offer with no
     * task kept gets no row. The offer insert repeats for each kept task and merges into the
     * same row, since offerId is unique.
     */
    public void saveOffers(JSONObject result) {
        try {

            // A missing "offers" key throws here, so nothing is stored and observers are not
            // notified.
            JSONArray offerArray = result.getJSONArray("offers");
            AppUsageHelper appUsageHelper = new AppUsageHelper(context);
            List<String> installedApps = appUsageHelper.getInstalledPackageNames();
            if (offerArray.length() == 0) {
                AppDatabase.getInstance(context).notifyDataChanged();
            }

            for (int i = 0; i < offerArray.length(); i++) {

                // JSON null entries in the offers array are skipped rather than cast.
                if (offerArray.get(i) != JSONObject.NULL) {
                    JSONObject offerObject = (JSONObject) offerArray.get(i);
                    ContentValues offerValues = offerToValues(offerObject);

                    // A failure while parsing or storing one offer is reported, and the loop
                    // continues with the next offer.
                    try {
                        OfferTask[] tasks = parseTasks(offerObject);

                        for (int j = 0; j < tasks.length; j++) {

                            OfferTask task = tasks[j];
                            // Skip install tasks for apps that are already installed
                            if (installedApps.contains(getPackageName(offerObject))
                                    && task.getType() == 0) {
                                continue;
                            }
                            // Skip completed tasks
                            if (task.getStatus() == 4) {
                                continue;
                            }

                            Uri offerUri = context.getContentResolver().insert(AppContentProvider.offerUri, offerValues);
                            // The task row's offerId is the second path segment of the URI that
                            // the offer insert returns, not the "id" from the JSON, so tasks link
                            // to the offer's local row.
                            ContentValues taskValues = taskValues(offerUri.getPathSegments().get(1), task);
                            Uri taskUri = context.getContentResolver().insert(AppContentProvider.taskUri, taskValues);

                            try {
                                taskUri.getPathSegments().get(1);
                                if (task.getStatus() == 4) {
                                    offerValues.put("status", 1);
                                    context.getContentResolver().update(offerUri, offerValues, null, null);
                                }
                            } catch (Exception e) {
                                MyApplication.getInstance().trackException(e);
                            }

                        } /* task loop */

                    } catch (Exception e) {
                        MyApplication.getInstance().trackException(e);
                    }

                }
            } /* offer loop */
            // Observers are notified once after all offers, whether or not any row was inserted.
            AppDatabase.getInstance(context).notifyDataChanged();
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }

    }

    /**
     * Prefs are left untouched when "wallet_balance" is absent.
     */
    public void saveWalletBalance(JSONObject result) {
        try {
            if (AppUtils.hasValue(result, "wallet_balance")) {
                int walletBalance = result.getInt("wallet_balance");
                MyApplication.getInstance().getPrefs().setWalletBalance(walletBalance);
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public ContentValues offerToValues(JSONObject offerObject) {
        try {
            String idStr = "";
            String nameStr = "";
            String categoryStr = "";
            String fullDescriptionStr = "";
            String instructionsStr = "";
            int sortOrder = 0;
            String thumbnail = "";
            String banners = "";
            String category = "";
            int status = 0;
            String amount = "";
            String name = "";
            String size = "";
            String rating = "";
            String playstoreUrl = "";
            String packageName = "";
            // Session timeout defaults to 5 when the server sends none.
            int sessionTimeout = 5;

            String channelName = "";
            boolean isAffiliate = false;
            // Fields are read in order inside one try. A JSONException stops reading, and every
            // later field keeps its default, yet the partly filled values are still returned.
            try {
                if (AppUtils.hasValue(offerObject, "id")) {
                    idStr = offerObject.getString("id");
                }
                if (AppUtils.hasValue(offerObject, "name")) {
                    nameStr = offerObject.getString("name");
                }
                // "category" is read twice: once as smallDescription and once as category, so both
                // columns get the same text. "name" is likewise stored as both title and appName.
                if (AppUtils.hasValue(offerObject, "category")) {
                    categoryStr = offerObject.getString("category");
                }
                if (AppUtils.hasValue(offerObject, "full_description")) {
                    fullDescriptionStr = offerObject.getString("full_description");
                }
                if (AppUtils.hasValue(offerObject, "detailed_instructions")) {
                    instructionsStr = offerObject.getString("detailed_instructions");
                }
                if (AppUtils.hasValue(offerObject, "sort_order")) {
                    sortOrder = offerObject.getInt("sort_order");
                }
                if (AppUtils.hasValue(offerObject, "thumbnail_url")) {
                    thumbnail = offerObject.getString("thumbnail_url");
                }
                if (AppUtils.hasValue(offerObject, "category")) {
                    category = offerObject.getString("category");
                }

                // "A" maps to 0 and "I" maps to 2. Any other status, or none, leaves the default
                // of 0.
                if (AppUtils.hasValue(offerObject, "status")) {
                    String offerStatus = offerObject.getString("status");
                    if (offerStatus.equalsIgnoreCase("A")) {
                        status = 0;
                    }
                    else if (offerStatus.equalsIgnoreCase("I")) {
                        status = 2;
                    }
                }
                if (AppUtils.hasValue(offerObject, "amount")) {
                    amount = offerObject.getString("amount");
                }
                if (AppUtils.hasValue(offerObject, "name")) {
                    name = offerObject.getString("name");
                }
                if (AppUtils.hasValue(offerObject, "size")) {
                    size = offerObject.getString("size");
                }
                if (AppUtils.hasValue(offerObject, "rating")) {
                    rating = offerObject.getString("rating");
                }
                if (AppUtils.hasValue(offerObject, "playstore_url")) {
                    playstoreUrl = offerObject.getString("playstore_url");
                }
                if (AppUtils.hasValue(offerObject, "package_name")) {
                    packageName = offerObject.getString("package_name");
                }
                if (AppUtils.hasValue(offerObject, "session_timeout")) {
                    sessionTimeout = offerObject.getInt("session_timeout");
                }
                else {
                    sessionTimeout = 5;
                }
                if (AppUtils.hasValue(offerObject, "banner_url")) {
                    banners = offerObject.getString("banner_url");
                }
                if (AppUtils.hasValue(offerObject, "channel_name")) {
                    channelName = offerObject.getString("channel_name");
                }
                if (AppUtils.hasValue(offerObject, "is_affiliate")) {
                    isAffiliate = offerObject.getBoolean("is_affiliate");
                }

            } catch (JSONException jsonEx) {
                MyApplication.getInstance().trackException(jsonEx);
            }

            ContentValues values = new ContentValues();
            values.put("offerId", idStr);
            values.put("title", nameStr);
            values.put("thumbnail", thumbnail);
            values.put("smallDescription", categoryStr);
            values.put("fullDescription", fullDescriptionStr);
            values.put("detailedInstructions", instructionsStr);
            values.put("sortOrder", sortOrder);
            values.put("banners", banners);
            values.put("pushChannelName", channelName);
            values.put("category", category);

            values.put("amount", amount);
            values.put("status", status);
            values.put("appName", name);
            values.put("appSize", size);
            values.put("appRating", rating);
            values.put("appPlayStoreUrl", playstoreUrl);
            values.put("appPackageName", packageName);
            values.put("sessionTimeout", sessionTimeout);

            values.put("isAffiliate", isAffiliate);
            return values;
        } finally {
        }
    }

    /**
     * Earnings and recharges share one list, earnings first. The recharge flag tells them apart:
     * false for earnings, true for recharges.
     */
    public List<UserProfile> parseEarnings(JSONObject result) {
        List<UserProfile> earnings = new ArrayList<>();

        try {
            // A missing "earnings" array returns an empty list, and recharges are then not read.
            JSONArray earningsArray = result.getJSONArray("earnings");
            for (int i = 0; i < earningsArray.length(); i++) {
                JSONObject earningsObject = earningsArray.getJSONObject(i);

                String title = "";
                String thumbnail = "";
                String amount = "";
                String timestamp = "";

                UserProfile userProfile = new UserProfile();

                if (AppUtils.hasValue(earningsObject, "title")) {
                    title = earningsObject.getString("title");
                }
                if (AppUtils.hasValue(earningsObject, "thumbnail")) {
                    thumbnail = earningsObject.getString("thumbnail");
                }
                if (AppUtils.hasValue(earningsObject, "amount")) {
                    amount = earningsObject.getString("amount");
                }
                if (AppUtils.hasValue(earningsObject, "timestamp")) {
                    timestamp = earningsObject.getString("timestamp");
                }
                userProfile.setTitle(title);
                userProfile.setAmount(amount);
                userProfile.setThumbnail(thumbnail);
                userProfile.setTimestamp(timestamp);
                userProfile.setRecharge(false);
                earnings.add(userProfile);
            }
            // A missing "recharges" array throws here. The earnings already added are still
            // returned.
            JSONArray rechargesArray = result.getJSONArray("recharges");
            for (int i = 0; i < rechargesArray.length(); i++) {
                JSONObject rechargeObject = rechargesArray.getJSONObject(i);

                String title = "";
                String thumbnail = "";
                String amount = "";
                String timestamp = "";

                UserProfile userProfile = new UserProfile();

                if (AppUtils.hasValue(rechargeObject, "title")) {
                    title = rechargeObject.getString("title");
                }
                if (AppUtils.hasValue(rechargeObject, "thumbnail")) {
                    thumbnail = rechargeObject.getString("thumbnail");
                }
                if (AppUtils.hasValue(rechargeObject, "amount")) {
                    amount = rechargeObject.getString("amount");
                }
                if (AppUtils.hasValue(rechargeObject, "timestamp")) {
                    timestamp = rechargeObject.getString("timestamp");
                }
                userProfile.setTitle(title);
                userProfile.setAmount(amount);
                userProfile.setThumbnail(thumbnail);
                userProfile.setTimestamp(timestamp);
                userProfile.setRecharge(true);
                earnings.add(userProfile);
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }

        return earnings;
    }

    public void saveAboutUs(JSONObject result) {
        try {
            // An absent field stores an empty string, which replaces the earlier text.
            String aboutUs = "";
            if (AppUtils.hasValue(result, "about_us")) {
                aboutUs = result.getString("about_us");
            }
            DataRecord data = new DataRecord();
            data.setKey("about_us");
            data.setData(aboutUs);
            // The cursor is only used to see whether a row with this key exists. Deleting it
            // before inserting leaves a single "about_us" row.
            Cursor dataCursor = context.getContentResolver().query(AppContentProvider.rawdataUri,
                    DataRecord.COLUMNS,
                    "key = ?",
                    new String[] {"about_us"},
                    null);

            if (dataCursor != null && dataCursor.getCount() > 0) {
                dataCursor.close();
                context.getContentResolver().delete(AppContentProvider.rawdataUri,
                        "key = ?",
                        new String[] {"about_us"});
            }
            else if (dataCursor != null) {
                dataCursor.close();
            }

            context.getContentResolver().insert(AppContentProvider.rawdataUri, data.toContentValues(false));
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public void saveFaqs(JSONObject result) {
        try {
            // As with about_us, an absent "faqs" field replaces the stored text with an empty
            // string.
            String faqs = "";
            if (AppUtils.hasValue(result, "faqs")) {
                faqs = result.getString("faqs");
            }
            DataRecord data = new DataRecord();
            data.setKey("faqs");
            data.setData(faqs);

            Cursor dataCursor = context.getContentResolver().query(AppContentProvider.rawdataUri,
                    DataRecord.COLUMNS,
                    "key = ?",
                    new String[] {"faqs"},
                    null);
            if (dataCursor != null && dataCursor.getCount() > 0) {
                dataCursor.close();
                context.getContentResolver().delete(AppContentProvider.rawdataUri,
                        "key = ?",
                        new String[] {"faqs"});
            }
            else if (dataCursor != null) {
                dataCursor.close();
            }

            context.getContentResolver().insert(AppContentProvider.rawdataUri, data.toContentValues(false));
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public void saveTermsAndConditions(JSONObject result) {
        try {
            // The response key is "terms_conditions", but the row is stored under the key "tnc".
            String tnc = "";
            if (AppUtils.hasValue(result, "terms_conditions")) {
                tnc = result.getString("terms_conditions");
            }
            DataRecord data = new DataRecord();
            data.setKey("tnc");
            data.setData(tnc);
            Cursor dataCursor = context.getContentResolver().query(AppContentProvider.rawdataUri,
                    DataRecord.COLUMNS,
                    "key = ?",
                    new String[] {"tnc"},
                    null);
            if (dataCursor != null && dataCursor.getCount() > 0) {
                dataCursor.close();
                context.getContentResolver().delete(AppContentProvider.rawdataUri,
                        "key = ?",
                        new String[] {"tnc"});
            }
            else if (dataCursor != null) {
                dataCursor.close();
            }
            context.getContentResolver().insert(AppContentProvider.rawdataUri, data.toContentValues(false));
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public void saveReferralData(JSONObject result) {
        // The whole response is stored as JSON text rather than a single field.
        String referralData = result.toString();
        DataRecord data = new DataRecord();
        data.setKey("referral_data");
        data.setData(referralData);
        // Same delete-then-insert as the other keyed records, so only the latest referral data is
        // kept.
        Cursor dataCursor = context.getContentResolver().query(AppContentProvider.rawdataUri,
                DataRecord.COLUMNS,
                "key = ?",
                new String[] {"referral_data"},
                null);
        if (dataCursor != null && dataCursor.getCount() > 0) {
            dataCursor.close();
            context.getContentResolver().delete(AppContentProvider.rawdataUri,
                    "key = ?",
                    new String[] {"referral_data"});
        }
        else if (dataCursor != null) {
            dataCursor.close();
        }
        context.getContentResolver().insert(AppContentProvider.rawdataUri, data.toContentValues(false));
    }

    public void updateWalletBalance(JSONObject result) {
        // Starts from the stored balance, so a response without "wallet_balance" writes the same
        // value back.
        int walletBalance = MyApplication.getInstance().getPrefs().getWalletBalance();
        try {
            if (AppUtils.hasValue(result, "wallet_balance")) {
                walletBalance = result.getInt("wallet_balance");
            }
            MyApplication.getInstance().getPrefs().setWalletBalance(walletBalance);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public void saveUpdateStatus(JSONObject jsonResponse) {
        try {
            // Update flags sit under "data". Each flag defaults to false and the message to null
            // when absent.
            JSONObject resultObject = jsonResponse.getJSONObject("data");
            boolean isEnableOptionalUpdate = false;
            if (AppUtils.hasValue(resultObject, "update")) {
                isEnableOptionalUpdate = resultObject.getBoolean("update");
            }
            boolean isForceUpdate = false;
            if (AppUtils.hasValue(resultObject, "force_update")) {
                isForceUpdate = resultObject.getBoolean("force_update");
            }
            String updateMessage = null;
            if (AppUtils.hasValue(resultObject, "message")) {
                updateMessage = resultObject.getString("message");
            }
            MyApplication.getInstance().getPrefs().setUpdateInfo(isEnableOptionalUpdate, isForceUpdate, updateMessage);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    public void saveSocialTaskInfo(JSONObject jsonResponse) {
        try {
            // Absent info leaves the previously stored value. Otherwise the array is kept as JSON
            // text.
            if (AppUtils.hasValue(jsonResponse, "social_task_info")) {
                JSONArray resultArray = jsonResponse.getJSONArray("social_task_info");
                MyApplication.getInstance().getPrefs().setSocialTaskInfo(resultArray.toString());
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

}
