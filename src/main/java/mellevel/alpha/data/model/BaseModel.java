/*
 * Abstract base for table rows that are read from a cursor, passed between components as
 * Serializable intent extras, and turned back into ContentValues by each subclass.
 */
package mellevel.alpha.data.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A table row that travels in intents and goes back to the provider as ContentValues.
 */
public abstract class BaseModel implements Serializable {
    protected long id;

    public long getId() {
        return id;
    }

    /**
     * The row's columns; "_id" only when withId, as an update by URI carries it in the path.
     */
    public abstract ContentValues getContent(boolean withId);
}
