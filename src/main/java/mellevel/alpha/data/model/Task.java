/*
 * Holds one task row and round-trips it. The constructor copies each column, by its literal name,
 * from the cursor's current row, and getContent writes the same names back, so both lists must
 * stay in step with the table. usedTime is the one field that can change after construction: a
 * caller sets it, and the row is saved through the values getContent returns.
 */
package mellevel.alpha.data.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the task table. Type 1 is an install, type 2 a use of the installed app; status 0 is
 * pending and 2 completed. Times are in seconds.
 */
public class Task extends BaseModel {
    private long offerId;
    /**
     * sessionStartTime stays the stored text and is never parsed here.
     */
    private String name, error, instruction, url, sessionStartTime;
    /**
     * useTime is the seconds of use the task asks for and usedTime the seconds counted so far;
     * order maps to the _order column.
     */
    private int type, status, sessionTimeout, useTime, usedTime, order;
    private float amount;

    public Task(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        offerId = cursor.getLong(cursor.getColumnIndex("offer_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        amount = cursor.getFloat(cursor.getColumnIndex("amount"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        error = cursor.getString(cursor.getColumnIndex("error"));
        instruction = cursor.getString(cursor.getColumnIndex("instruction"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        sessionTimeout = cursor.getInt(cursor.getColumnIndex("session_timeout"));
        sessionStartTime = cursor.getString(cursor.getColumnIndex("session_start_time"));
        useTime = cursor.getInt(cursor.getColumnIndex("use_time"));
        usedTime = cursor.getInt(cursor.getColumnIndex("used_time"));
        order = cursor.getInt(cursor.getColumnIndex("_order"));
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) values.put("_id", id);
        values.put("offer_id", offerId);
        values.put("name", name);
        values.put("type", type);
        values.put("amount", amount);
        values.put("status", status);
        values.put("error", error);
        values.put("instruction", instruction);
        values.put("url", url);
        values.put("session_timeout", sessionTimeout);
        values.put("session_start_time", sessionStartTime);
        values.put("use_time", useTime);
        values.put("used_time", usedTime);
        values.put("_order", order);
        return values;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getName() {
        return name;
    }

    public long getOfferId() {
        return offerId;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public int getUseTime() {
        return useTime;
    }

    public boolean isTypeInstall() {
        return type == 1;
    }

    /**
     * True for install (1) and use (2) tasks; any other type value gives false.
     */
    public boolean isTypeInstallOrUse() {
        return type == 1 || type == 2;
    }

    /**
     * Changes only this object; the row changes when getContent's values are written back to the
     * table.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }
}
