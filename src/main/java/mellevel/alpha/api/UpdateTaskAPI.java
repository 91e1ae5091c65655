/*
 * The task's id and used time are read when call() runs, not when the object is built. The
 * returned status is written into the task's row and the wallet into preferences before success is
 * reported.
 */
package mellevel.alpha.api;

import android.content.Context;

import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a task's use time; the server answers with the task's status and the wallet.
 */
public class UpdateTaskAPI extends BaseAPI {
    private final Context context;
    private final Task task;

    public UpdateTaskAPI(Context context, Task task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public void call() {
        Map<String, String> params = new HashMap<>();
        params.put("task_id", task.getId() + "");
        params.put("used_time", task.getUsedTime() + "");
        post(EndPoints.UPDATE_TASK_API, params);
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        // Once the status is no longer 0, TaskDbHandler.getUsageTasks stops returning this task.
        TaskDbHandler.getInstance(context).updateStatus(task.getId(), response.getInt("status"));
        MyApplication.getInstance().getPrefManager().setWalletAmount((float) response.getDouble("wallet"));
        if (apiListener != null) apiListener.onSuccessful();
    }
}
