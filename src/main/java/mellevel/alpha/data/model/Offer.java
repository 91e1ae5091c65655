/*
 * Holds one offer row. The constructor copies every column from the cursor's current row, and
 * getContent writes the same columns back under the same OfferDbHandler names, so adding a column
 * means changing both places. Only some fields have getters; the rest travel only through
 * getContent.
 */
package mellevel.alpha.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import mellevel.alpha.data.OfferDbHandler;

/**
 * One row of the offer table.
 */
public class Offer extends BaseModel {
    private String name, thumbnail, cover, brandColor, instruction, packageName, hotText;
    /**
     * isHot stays the int stored in the table rather than becoming a boolean, and is written back
     * unchanged.
     */
    private int sortOrder, isHot;

    /**
     * Reads the cursor's current row without moving it, so the query must select every column read
     * here, _id included.
     */
    public Offer(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_NAME));
        thumbnail = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_THUMBNAIL));
        cover = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_COVER));
        brandColor = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_BRAND_COLOR));
        instruction = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_INSTRUCTION));
        packageName = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_PACKAGE_NAME));
        sortOrder = cursor.getInt(cursor.getColumnIndex(OfferDbHandler.COL_SORT_ORDER));
        isHot = cursor.getInt(cursor.getColumnIndex(OfferDbHandler.COL_IS_HOT));
        hotText = cursor.getString(cursor.getColumnIndex(OfferDbHandler.COL_HOT_TEXT));
    }

    public String getBrandColor() {
        return brandColor;
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        // Left out for inserts and for updates by URI, where the id comes from the provider or
        // from the path.
        if (withId) values.put("_id", id);
        values.put(OfferDbHandler.COL_NAME, name);
        values.put(OfferDbHandler.COL_THUMBNAIL, thumbnail);
        values.put(OfferDbHandler.COL_COVER, cover);
        values.put(OfferDbHandler.COL_BRAND_COLOR, brandColor);
        values.put(OfferDbHandler.COL_INSTRUCTION, instruction);
        values.put(OfferDbHandler.COL_PACKAGE_NAME, packageName);
        values.put(OfferDbHandler.COL_SORT_ORDER, sortOrder);
        values.put(OfferDbHandler.COL_IS_HOT, isHot);
        values.put(OfferDbHandler.COL_HOT_TEXT, hotText);
        return values;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
