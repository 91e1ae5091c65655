/*
 * TaskDbHandler implements these as content provider calls on the row with the model's id.
 */
package mellevel.alpha.data;

import mellevel.alpha.data.model.BaseModel;

/**
 * Single-model access that each table's handler gives.
 */
public abstract class BaseDbHandler {

    public abstract void delete(BaseModel model);

    public abstract BaseModel get(long id);

    public abstract void insert(BaseModel model);

    public abstract void update(BaseModel model);
}
